/*
 * Cancels a whole raw-material stock intake batch identified by BatchID. With no recognised rpMode
 * it renders the batch printout and a Cancel/Revert form. Posting that form with rpMode 4 and
 * revert=1 takes each intake row's quantity back off its stock master, deletes the intake rows,
 * the batch header and the journals sourced from them, and reverts any linked supplier journal and
 * payment voucher through nested servlet calls. The servlet can itself run nested: the request
 * attributes ign_pre_called_amodule and TransactionCommit turn off its own transaction handling
 * and logging, and it then reports the outcome to its caller in the TransactionSuccess attribute.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RawM_StockIntakeDelBatch.jsp
 * 
 */
@WebServlet(name = "RawM_StockIntakeDelBatch", urlPatterns = { "/RawM_StockIntakeDelBatch", "/RawM_StockIntakeDelBatch.jsp" })
public class StockIntakeBatchDeleteServlet extends ApplicationServlet {

		// Dispatches on rpMode. Modes 1 to 3 add nothing, 4 and 5 perform the deletion, and any
		// other value builds the confirmation view. Every path that doesn't throw ends in
		// ApplicationHelper.renderPage.
		@Override
		public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
				try {
						ApplicationHelper.checkAccess(request, response, session, db);
						boolean commitTransaction;
						boolean isParent = true;
						// A caller that runs this servlet as a sub-step sets
						// ign_pre_called_amodule to true. isParent then becomes false and is
						// passed as both flags of the module check.
						if (ApplicationHelper.isPresent(request.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.asBoolean(request.getAttribute("ign_pre_called_amodule"))) {
								isParent = false;
						}
						ApplicationHelper.checkModuleAccess(request, session, db, "222", isParent, isParent);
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
										// By default this call owns the transaction. A nested
										// caller passes TransactionCommit=false, which leaves
										// prepareRevert, beginTransaction, saveChanges, logging
										// and the notice to that caller; the outcome is then
										// reported through TransactionSuccess instead.
										commitTransaction = true;
										if (ApplicationHelper.isPresent(request.getAttribute("TransactionCommit"))) {
												commitTransaction = ApplicationHelper.asBoolean(request.getAttribute("TransactionCommit"));
										}
										try {
												// Without revert=1 nothing changes. In nested mode
												// such a call still ends with TransactionSuccess set
												// to true.
												if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "revert"))) {
														if (commitTransaction) {
																ApplicationHelper.prepareRevert(request, db, session);
														}
														int code = ApplicationHelper.getIntValue(request, "BatchID");
														Map<String, String> params = new HashMap<String, String>();
														params.put("BatchID", code + "");
														params.put("Editable", "1");
														// Users who lack access 124 and whose role level
														// isn't 1 only find batches at their own location. A
														// batch elsewhere is therefore treated like a
														// missing one.
														if (!session.hasAccess(124) && session.getRoleLevel() != 1) {
																params.put("LocationID", "" + session.getLocationID());
														}
														String qry;
														// Fetches the batch's intake rows, filtered by
														// BatchID, Editable=1, the optional LocationID and
														// the StockIntakeEditLimit setting. If no row comes
														// back, the batch is missing, at another location or
														// past the edit limit, and the call throws before
														// anything is changed.
														QueryResult rs = db.query("SELECT " + SqlBuilder.rawMaterialIntakeBatchQuery(session.getSetting("StockIntakeEditLimit"), params));
														if (!rs.next()) {
																rs.release();
																throw new ValidationException(session.getItemName() + " " + session.getRecordName() + " record:" + code + " not found or its no longer editable");
														}
														// Batch-level fields are read from the first row
														// before the result is rewound. The ref number is
														// used only in the log and audit text.
														String batchId = rs.getString("BatchRefNo");
														int journalID = rs.getInt("JournalID");
														int pVoucherID = rs.getInt("PVoucherID");
														// Only ignorestockbal=1 lets the deletion go ahead
														// once stock has been used. Any other value is
														// treated as 0.
														int forceDELETE = ApplicationHelper.getIntValue(request, "ignorestockbal");
														if (forceDELETE == 1) {
																forceDELETE = 1;
														} else {
																forceDELETE = 0;
														}
														// The transaction opens only after the existence
														// check, so a missing batch throws before any
														// transaction has begun.
														if (commitTransaction) {
																db.beginTransaction();
														}
														// Rewinds because the existence check already
														// consumed the first row. Without this, that row's
														// stock would not be reversed.
														rs.beforeFirst();
														while (rs.next()) {
																int stockID = rs.getInt("StockID");
																int isLastSID = 0;
																int batchSite = rs.getInt("ID");
																qry = "select * from `stocks_rawm` where `ID`=" + stockID;
																QueryResult rlst = db.query(qry);
																if (!rlst.next()) {
																		rlst.release();
																		rs.release();
																		throw new ValidationException("The Associated Stock Record Not Found");
																}
																// The row is the stock master's latest intake when
																// the row ID equals LastSID. In that case the
																// master's last-intake pointer and date are cleared,
																// and DateOfChange is not set.
																if (ApplicationHelper.idsMatch(batchSite, rlst.getInt("LastSID"))) {
																		isLastSID = 1;
																}
																double unitsInStock = rlst.getDoubleValue("UnitsInStock");
																rlst.release();
																double newAmount = 0;
																newAmount = rs.getDoubleValue("Qty");
																// Blocks taking back more units than the stock still
																// holds. For example, Qty 10 against UnitsInStock 8
																// gives 2 > 0, so the whole batch is refused unless
																// ignorestockbal=1. Otherwise Qty is negated, and
																// the UPDATE below adds -10.0.
																if ((newAmount - unitsInStock) > 0 && forceDELETE == 0) {
																		rs.release();
																		throw new ValidationException("Some part of the " + session.getItemName() + " in that " + session.getWarehouseLabel() + " has been used and thus the " + session.getRecordName() + " can not be deleted");
																} else {
																		newAmount = -newAmount;
																}
																//update the stock master
																String sql = "";
																if (isLastSID == 0) {
																		sql = "UPDATE `stocks_rawm` SET ";
																		sql += "`UnitsInStock` =`UnitsInStock`+(" + newAmount + "),";
																		sql += "`DateOfChange`=date('" + rs.getString("DateRegistered") + "')";
																} else {
																		sql = "UPDATE `stocks_rawm` SET ";
																		sql += "`UnitsInStock` =`UnitsInStock`+(" + newAmount + "),";
																		sql += "`LastSID` = NULL,";
																		sql += "`LastStockDate` = NULL";
																}
																sql += " WHERE `ID` =" + stockID + " ";
																// Runs once for each row, before the next row is
																// read. Right after its stock update, each row's own
																// journals (source 16, keyed on the row ID) are
																// removed.
																db.execute(sql);
																//remove the journals
																AccountingUtil.deleteJournalBySource(db, session, 0, batchSite, 16);
														}
														// Intake rows are deleted first, then the batch
														// header whose ID_ equals the BatchID, and then the
														// journals sourced from the batch itself under 45
														// and 49.
														rs.release();
														//delete the transactions
														db.execute("delete from `stockintakes_rawm`   WHERE `BatchID` =" + code + " ");
														String selectCount = "";
														selectCount = "delete  from `stockintakes_rawm_b` where `ID_`=" + code + "";
														db.execute(selectCount);
														//remove the journals
														AccountingUtil.deleteJournalBySource(db, session, 0, code, 45);
														//remove the creditor journal
														AccountingUtil.deleteJournalBySource(db, session, 0, code, 49);
														// A linked supplier journal is reverted only when
														// JournalID is positive and the journal row still
														// exists. A missing journal is skipped without
														// error.
														if (journalID > 0) {
																qry = "SELECT `ID` from  `supp_journals` where `ID`=" + journalID + "";
																QueryResult c = db.query(qry);
																if (c.next()) {
																		// Runs the supplier-journal revert servlet nested.
																		// It passes TransactionCommit false and
																		// ign_pre_called_amodule true, the same attributes
																		// this servlet honours when it is nested, and reads
																		// the result back from TransactionSuccess. Its page
																		// output goes into a BufferedResponse that is never
																		// shown.
																		InternalRequest req = new InternalRequest(request, null);
																		ApplicationHelper.logDebug(session, "calling for deletion of supp journal");
																		req.setAttribute("ign_pre_called_amodule", true);
																		req.setAttribute("TransactionCommit", false);
																		req.setAttribute("ID_", journalID);
																		req.setAttribute("Reason", session.getItemName() + "-" + session.getRecordName() + " Cancled/Deleted");
																		req.setAttribute("revertjournal", "true");
																		req.setAttribute("nosavedeleted", "true");
																		invokeServletQuietly(req, new BufferedResponse(), db, session, "/Supp_TransRevert6.jsp", SuppTransactionRevertPage.class);
																		// A missing or false TransactionSuccess fails the
																		// whole deletion. In top-level mode the exception is
																		// handled by the catch below.
																		boolean transactionSuccess = ApplicationHelper.asBoolean(req.getAttribute("TransactionSuccess"));
																		ApplicationHelper.logDebug(session, "Transaction Status:" + transactionSuccess);
																		if (!transactionSuccess) {
																				c.release();
																				throw new ValidationException("The associated supplier journal could not be reverted");
																		}
																}
																c.release();
														}
														// Uses the same pattern for a linked payment
														// voucher, delegated to the voucher delete servlet
														// with revertpvoucher set instead of revertjournal.
														if (pVoucherID > 0) {
																qry = "SELECT `ID` from  `pvoucher` where `ID`=" + pVoucherID + "";
																QueryResult c = db.query(qry);
																if (c.next()) {
																		InternalRequest req = new InternalRequest(request, null);
																		ApplicationHelper.logDebug(session, "calling for deletion of paymentvoucher");
																		req.setAttribute("ign_pre_called_amodule", true);
																		req.setAttribute("TransactionCommit", false);
																		req.setAttribute("ID_", pVoucherID);
																		req.setAttribute("Reason", session.getItemName() + "-" + session.getRecordName() + " Cancled/Deleted");
																		req.setAttribute("revertpvoucher", "true");
																		req.setAttribute("nosavedeleted", "true");
																		invokeServletQuietly(req, new BufferedResponse(), db, session, "/PVoucher_Del.jsp", PVoucherDelServlet.class);
																		boolean transactionSuccess = ApplicationHelper.asBoolean(req.getAttribute("TransactionSuccess"));
																		ApplicationHelper.logDebug(session, "Transaction Status:" + transactionSuccess);
																		if (!transactionSuccess) {
																				c.release();
																				throw new ValidationException("The associated payment voucher could not be deleted");
																		}
																}
																c.release();
														}
														// Only the owning call finishes the work. An error
														// recorded on the connection is turned into a
														// ValidationException so that its message reaches
														// the user.
														if (commitTransaction) {
																ApplicationHelper.saveChanges(request, db, session);
																if (!db.isOk()) {
																		throw new ValidationException(db.getError());
																}
														}
														// The activity log, audit entry 28 and the notice
														// are written only by the owning call, so a nested
														// run leaves no log entry of its own.
														if (commitTransaction) {
																ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Deleted") + " " + ApplicationHelper.translate(session, session.getItemName()) + " " + session.getRecordName() + " "
																				+ ApplicationHelper.translate(session, "with") + " BatchID:" + code + " " + ApplicationHelper.translate(session, "Batch/Ref") + ":" + batchId + "");
																ApplicationHelper.recordAudit(session, db, 28, ApplicationHelper.translate(session, "Deleted") + " " + ApplicationHelper.translate(session, session.getItemName()) + " "
																				+ session.getRecordName() + " " + ApplicationHelper.translate(session, "with") + " BatchID: " + code + " " + ApplicationHelper.translate(session, "Batch/Ref") + ": " + batchId + "");
																session.addNotice(session.getItemName() + " " + session.getRecordName() + " with BatchID: '" + code + "'  Deleted");
														}
												}
										} catch (SQLException e) {
												// SQL errors are logged. A nested call also sets
												// TransactionSuccess to false and rethrows so that
												// its caller fails too. A top-level call goes on to
												// render the page.
												ApplicationHelper.logError(db.getLogWriter(), e, session, getServletInfo());
												if (!commitTransaction) {
														request.setAttribute("TransactionSuccess", false);
														throw e;
												}
										} catch (Exception e) {
												// Other errors, including the ValidationExceptions
												// above, put their message on the session for
												// display. In the nested case the call again flags
												// failure and rethrows.
												ApplicationHelper.logException(e, session);
												session.setErrorMessage(e.getMessage());
												if (!commitTransaction) {
														request.setAttribute("TransactionSuccess", false);
														throw e;
												}
										}
										// In nested mode every failure has been rethrown by now,
										// so reaching this line means the run succeeded.
										if (!commitTransaction) {
												request.setAttribute("TransactionSuccess", true);
										}
										break;
								default:
										// Confirmation view. An empty BatchID stops here, and the
										// ValidationException propagates out of renderPage through
										// sneakyThrow.
										String code = ApplicationHelper.getStringParam(request, "BatchID");
										if (ApplicationHelper.isNullOrEmpty(code)) {
												throw new ValidationException(" Record Not Found");
										}
										//fill details
										BufferedResponse res = new BufferedResponse(response);
										// Embeds the batch printout from the printer servlet,
										// rendered into a BufferedResponse that wraps the real
										// response. It then appends a form that posts rpMode 4
										// with revert=1 back to this page, which reaches the
										// delete branch.
										invokeServlet(request, res, db, session, "/RawM_StockIntakePrinter.jsp", StockIntakePrinterServlet.class);
										ApplicationHelper.appendHtml(material, res.getContent());
										ApplicationHelper.appendHtml(
														material,
														"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
										ApplicationHelper.appendScript(material, uri, session);
										// The BatchID comes straight from the request, so it is
										// HTML-escaped before it goes into the attribute value.
										ApplicationHelper.appendHtml(
														material,
														"<input  type=\"hidden\" name=\"BatchID\" value=\"" + escapeHtml(code) + "\"/>"
																		+ "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
																		+ "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Cancel/Revert\"    />"
																		+ "</form>");
										break;
						}
						// In modes 1 to 5 material is still empty, so only the title and rpMode
						// reach the page.
						ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, "Cancel  Batch " + session.getItemName() + "-" + session.getRecordName() + ""), material, rpMode);
				} catch (Throwable thrown) {
						// Every Throwable, checked or not, leaves unchanged, so
						// ValidationException and SQLException reach the caller as thrown.
						throw sneakyThrow(thrown);
				}
		}

		@Override
		public String getServletInfo() {
				// This is the name passed to the SQL error log in the catch above.
				return "RawM_StockIntakeDelBatch";
		}

		// Replaces the five HTML-special characters with entities and copies all other characters
		// unchanged; for example, a"<b becomes a&quot;&lt;b. value must not be null, since its
		// length is read first.
		private static String escapeHtml(String value) {
				StringBuilder out = new StringBuilder(value.length());
				for (char ch : value.toCharArray()) {
						switch (ch) {
								case '&':
										out.append("&amp;");
										break;
								case '<':
										out.append("&lt;");
										break;
								case '>':
										out.append("&gt;");
										break;
								case '"':
										out.append("&quot;");
										break;
								case '\'':
										out.append("&#39;");
										break;
								default:
										out.append(ch);
						}
				}
				return out.toString();
		}

		// rethrows checked exceptions without declaring them
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
				// T is inferred as an unchecked type at the call site, so no throws clause is
				// needed. The RuntimeException return type only lets callers write throw
				// sneakyThrow(...); the method never returns normally.
				throw (T) thrown;
		}
}
