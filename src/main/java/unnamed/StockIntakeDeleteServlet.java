/*
 * Deletes a single raw-material stock intake row identified by the ID parameter. With no
 * recognised rpMode it shows the row's details, a notice about the supplier journal and a Revert
 * form. Posting the form with rpMode 4 and revert=1 removes the row inside a transaction, takes
 * its quantity back off the stock master, repoints the master's last-intake data at the latest
 * remaining intake when needed, deletes the batch header once the batch has no rows left, and
 * removes the row's journals. Errors during the deletion are logged and shown through the session
 * rather than propagated.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RawM_StockIntakeDel.jsp
 * 
 */
@WebServlet(name = "RawM_StockIntakeDel", urlPatterns = { "/RawM_StockIntakeDel", "/RawM_StockIntakeDel.jsp" })
public class StockIntakeDeleteServlet extends ApplicationServlet {

		// Dispatches on rpMode. Modes 1 to 3 add nothing, 4 and 5 delete, and any other value
		// builds the confirmation view. The page is rendered at the end of every path that doesn't
		// throw.
		@Override
		public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
				try {
						ApplicationHelper.checkAccess(request, response, session, db);
						// This page has no nested mode. It always owns its transaction, its
						// logging and its notice.
						ApplicationHelper.checkModulePrivilege(request, session, db, "222", true);
						String uri = ApplicationHelper.getScriptName(request);
						String rpScreen = "";
						StringBuilder material = new StringBuilder();
						int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
						switch (rpMode) {
								case 1:
								case 2:
								case 3:
										//nothing
										break;
								case 4:
								case 5:
										try {
												if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "revert"))) {
														ApplicationHelper.prepareRevert(request, db, session);
														String code = "";
														code = ApplicationHelper.getStringParam(request, "ID");
														Map<String, String> params = new HashMap<String, String>();
														params.put("ID", code);
														params.put("Editable", "1");
														// Users who lack access 124 and whose role level
														// isn't 1 only find intakes at their own location.
														if (!session.hasAccess(124) && session.getRoleLevel() != 1) {
																params.put("LocationID", "" + session.getLocationID());
														}
														QueryResult rs = db.query("SELECT " + SqlBuilder.rawMaterialIntakeQuery(session.getSetting("StockIntakeEditLimit"), params));
														// Any failure here, whether no row came back or the
														// ID is empty, is caught and replaced by a single
														// not-found message naming the requested ID. The
														// inner ValidationException exists only to reach
														// that catch.
														try {
																rs.next();
																if (ApplicationHelper.isNullOrEmpty(rs.getString("ID"))) {
																		throw new ValidationException("");
																}
														} catch (Exception e) {
																throw new ValidationException(session.getItemName() + " " + session.getRecordName() + " record:" + code + " not found");
														}
														// The transaction starts after the lookup, so a
														// missing record throws before any transaction is
														// opened.
														db.beginTransaction();
														int journalID = 0;
														String batchId = rs.getString("BatchRefNo");
														int innerBatchID = rs.getInt("BatchID");
														String itemId = rs.getString("RawMaterial");
														//is it the last sid
														int isLastSID = 0;
														String qry = "select * from `stocks_rawm` where `ID`=" + rs.getInt("StockID");
														QueryResult rlst = db.query(qry);
														rlst.next();
														if (ApplicationHelper.isNullOrEmpty(rlst.getString("ID"))) {
																throw new ValidationException("The Associated Stock Record Not Found");
														}
														int stockID = rlst.getInt("ID");
														// The row is the stock master's latest intake when
														// its ID matches LastSID. This decides, further
														// down, whether the master's last-intake fields must
														// be recomputed.
														if (ApplicationHelper.isSameId(code, rlst.getString("LastSID"))) {
																isLastSID = 1;
														}
														double newAmount = 0;
														double currentStockBalance = rlst.getDoubleValue("UnitsInStock");
														double newBalance = 0;
														newAmount = rs.getDoubleValue("Qty");
														// There is no override here. Qty 10 against
														// UnitsInStock 8 gives 2 > 0, so the delete is
														// refused. Qty 10 against 12 passes, and newAmount
														// becomes -10.0 for the UPDATE.
														if ((newAmount - currentStockBalance) > 0) {
																throw new ValidationException("Some part of the " + session.getItemName() + " in that " + session.getWarehouseLabel() + " has been used and thus the " + session.getRecordName() + " can not be deleted");
														} else {
																newBalance = currentStockBalance - newAmount;
																newAmount = -newAmount;
														}
														// The row is deleted before the latest remaining
														// intake is looked up, so that query can't return
														// the row being removed.
														String sql = "delete from `stockintakes_rawm`   WHERE `ID` =" + rs.getInt("ID") + " ";
														db.execute(sql);
														String prevChanger = "";
														//latest remaining intake of this stock
														sql = "select `stockintakes_rawm`.*,`stockintakes_rawm_b`.* from `stockintakes_rawm`,`stockintakes_rawm_b` where `StockID`=" + stockID
																		+ " and  `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_`"
																		+ " order by `ID` desc limit 1 ";
														// Picks the highest-ID intake still recorded for
														// this stock, joined to its batch header for the
														// purchase date and supplier.
														QueryResult result2 = db.query(sql);
														String ntID;
														// A missing row or an empty ID leaves ntID empty.
														// The ValidationException thrown here is caught at
														// once and never reaches the user.
														try {
																result2.next();
																if (ApplicationHelper.isNullOrEmpty(result2.getString("ID"))) {
																		throw new ValidationException("No Previous " + session.getItemName() + " " + session.getRecordName() + " Found");
																}
																ntID = result2.getString("ID");
														} catch (Exception e) {
																ntID = "";
														}
														double currentbf = 0.0;
														if (ApplicationHelper.hasValue(ntID)) {
																currentbf = result2.getLong("Qty");
														}
														//update the stock master
														if (isLastSID == 0) {
																sql = "UPDATE `stocks_rawm` SET ";
																sql += "`UnitsInStock` =`UnitsInStock`+(" + newAmount + "),";
														} else if (ApplicationHelper.isNullOrEmpty(ntID)) {
																sql = "UPDATE `stocks_rawm` SET ";
																sql += "`UnitsInStock` =`UnitsInStock`+(" + newAmount + "),";
																sql += "`LastSID` = NULL,";
																sql += "`LastStockDate` = NULL";
														} else {
																sql = "UPDATE `stocks_rawm` SET ";
																sql += "`UnitsInStock` =`UnitsInStock`+(" + newAmount + "),";
																sql += "`UnitCostPrice` = " + result2.getDoubleValue("UnitCostPrice") + ",";
																sql += "`Currency` = '" + result2.getInt("Currency") + "',";
																sql += "`ToGCRate` = " + result2.getDoubleValue("ToGCRate") + ",";
																sql += "`LastSID` = '" + result2.getString("ID") + "',";
																sql += "`LastStockDate` = '" + result2.getString("DatePurchased") + "',";
																sql += "`SupplierID` = " + result2.getLong("SupplierID") + " ";
														}
														// The first branch ends with a comma, as in
														// "`UnitsInStock` =`UnitsInStock`+(-10.0),". That
														// comma is stripped here before WHERE is appended.
														sql = ApplicationHelper.stripTrailingChar(sql, ',');
														sql = sql + " WHERE `ID` =" + stockID + " ";
														db.execute(sql);
														//how many left
														String selectCount = "select count(*) as `data`   from `stockintakes_rawm` where `BatchID`=" + innerBatchID + "";
														QueryResult r = db.query(selectCount);
														r.next();
														if (r.getInt("data") == 0) {
																//delete the batch
																db.execute("delete  from `stockintakes_rawm_b` where `ID_`=" + innerBatchID + "");
														}
														//remove the journals
														AccountingUtil.deleteJournalBySource(db, session, 0, ApplicationHelper.toInt(code), 16);
														// The row's journals (source 16, keyed on the ID
														// parameter) are removed just before saveChanges. An
														// error recorded on the connection then becomes a
														// ValidationException.
														ApplicationHelper.saveChanges(request, db, session);
														if (!db.isOk()) {
																throw new ValidationException(db.getError());
														}
														// The log and audit text carry the stock ID, the
														// removed quantity (newAmount negated back to a
														// positive value) and the item name from
														// RawMaterial.
														String message = " " + ApplicationHelper.translate(session, "Stock") + "-ID: " + stockID + " " + ApplicationHelper.translate(session, "Qty") + ": " + (-newAmount) + " " + ApplicationHelper.translate(session, "Name") + ": " + itemId;
														ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Deleted") + " " + ApplicationHelper.translate(session, session.getItemName()) + " "
																		+ session.getRecordName() + " " + ApplicationHelper.translate(session, "with") + " ID:" + code + message + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "Batch/Ref") + ":"
																		+ batchId + "");
														ApplicationHelper.recordAudit(session, db, 28, ApplicationHelper.translate(session, "Deleted") + " " + ApplicationHelper.translate(session, session.getItemName()) + " " + session.getRecordName() + " "
																		+ ApplicationHelper.translate(session, "with") + " ID: " + code + message + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "Batch/Ref") + ": " + batchId + "");
														session.addNotice(session.getItemName() + " " + session.getRecordName() + " with ID: '" + code + "'  Deleted");
												}
										} catch (SQLException e) {
												ApplicationHelper.logError(db.getLogWriter(), e, session, getServletInfo());
										} catch (Exception e) {
												ApplicationHelper.logException(e, session);
												session.setErrorMessage(e.getMessage());
										}
										break;
								default:
										// Confirmation view. An empty ID throws out of renderPage.
										// Otherwise the row is looked up with the same filters as
										// the delete, so a row the delete would reject is also
										// reported as not found here.
										String code = "";
										code = ApplicationHelper.getStringParam(request, "ID");
										if (ApplicationHelper.isNullOrEmpty(code)) {
												throw new ValidationException(" Record Not Found");
										}
										//fill details
										Map<String, String> params = new HashMap<String, String>();
										params.put("ID", code);
										params.put("Editable", "1");
										if (!session.hasAccess(124) && session.getRoleLevel() != 1) {
												params.put("LocationID", "" + session.getLocationID());
										}
										QueryResult rs = db.query("SELECT " + SqlBuilder.rawMaterialIntakeQuery(session.getSetting("StockIntakeEditLimit"), params));
										rs.next();
										if (ApplicationHelper.isNullOrEmpty(rs.getString("ID"))) {
												throw new ValidationException("The Specified Record Not Found");
										}
										ApplicationHelper.appendHtml(
														material,
														"<table class=\"table table-condensed table-striped\">"
																		+ "<tbody>"
																		+ "<tr>"
																		+ "<td>"
																		+ ApplicationHelper.translateLabel(session, "Record ID")
																		+ ": </td><td>" + rs.getString("ID") + "</td>"
																		+ "</tr>"
																		+ "<tr><td>"
																		+ ApplicationHelper.translateLabel(session, "Stock ID")
																		+ ": </td><td>" + rs.getString("StockID") + "</td></tr>"
																		+ "<tr><td>"
																		+ session.getItemName()
																		+ ":</td><td>" + rs.getString("RawMaterial") + "</td></tr>"
																		+ "<tr><td>"
																		+ ApplicationHelper.translateLabel(session, "Batch/Ref-No")
																		+ ": </td><td>" + rs.getString("BatchRefNo") + "</td></tr>"
																		+ "<tr><td>"
																		+ ApplicationHelper.translateLabel(session, "Date Purchased")
																		+ ": </td><td>" + rs.getString("DatePurchased") + "</td></tr>"
																		+ "<tr><td>"
																		+ session.getWarehouseLabel()
																		+ ":</td><td>" + rs.getString("WareHouse") + "</td></tr>"
																		+ "<tr><td>"
																		+ session.getSupplierLabel()
																		+ ":</td><td>" + rs.getString("Supplier") + "</td></tr>"
																		+ "<tr><td>"
																		+ session.getOfficeLabel()
																		+ ":</td><td>" + rs.getString("OfficeLocation") + "</td></tr>"
																		+ "<tr><td>"
																		+ ApplicationHelper.translateLabel(session, "Quantity")
																		+ ": </td><td>" + ApplicationHelper.formatNumber(rs.getDoubleValue("Qty"), 2) + "</td></tr>"
																		+ "<tr><td>"
																		+ ApplicationHelper.translateLabel(session, "Remarks")
																		+ ": </td><td>" + rs.getString("Remarks") + "</td></tr>"
																		+ "</tbody>"
																		+ "</table>");
										// Tells the user that the supplier credit journal written
										// at intake time stays as it is. Unlike the batch servlet,
										// this delete removes no supplier journal.
										ApplicationHelper.appendHtml(material, "<div class=\"callout callout-info\">Note that the " + session.getSupplierLabel() + " CREDIT jounal entry  registered when this stock  was intaked will not be updated. To "
												+ "balance the " + session.getSupplierLabel() + "'s account, you may have to write a DEBIT or CREDIT  journal for the " + session.getSupplierLabel() + "</div>");
										ApplicationHelper.appendHtml(
														material,
														"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
										ApplicationHelper.appendScript(material, uri, session);
										// Posts rpMode 4 with revert=1 and the row's ID back to
										// this page, which then takes the delete branch above.
										ApplicationHelper.appendHtml(
														material,
														"<input  type=\"hidden\" name=\"ID\" value=\"" + rs.getString("ID") + "\"/>"
																		+ "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
																		+ "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
																		+ "</form>");
										break;
						}
						ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, ""), material, rpMode);
				} catch (Throwable thrown) {
						// Rethrows anything unchanged, including the not-found
						// ValidationExceptions from the confirmation view.
						throw sneakyThrow(thrown);
				}
		}

		@Override
		public String getServletInfo() {
				// This is the name passed to the SQL error log in the catch above.
				return "RawM_StockIntakeDel";
		}

		// rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
				// T is inferred as an unchecked type at the call site, so renderPage needs no
				// throws clause. The method always throws and never returns.
				throw (T) thrown;
		}
}
