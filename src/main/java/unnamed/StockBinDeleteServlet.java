/*
 * Returns a bin stock entry to its main stock record. Any rpMode other than 1 to 5 loads the bin
 * row by ID and shows a read-only confirmation form. Submitting that form with revert set and
 * rpMode 4 or 5 adds the bin quantity back to the stock row's UnitsInStock, deletes the bin row
 * and removes the journal entries filed under source 24 for that bin ID, all in one transaction.
 * Users whose type is not 1 only reach bin rows in their own location, because their LocationID is
 * added to every lookup filter.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**Return Bin stock to main stock record
 *
 */
@WebServlet(name = "StockBinDel", urlPatterns = { "/StockBinDel", "/StockBinDel.jsp" })
public class StockBinDeleteServlet extends ApplicationServlet {

	@Override
	@SneakyThrows
    public void renderPage(
		HttpServletRequest request,
		HttpServletResponse response,
		DbConnection db,
		UserSession session) {

		// Both access checks run before rpMode is read, so they apply to the confirmation view as
		// well as to the delete itself.
		WebUtil.checkAccess(request,response,session,db);
		WebUtil.checkAccess(request,session, db,"199",true);
		String scriptName  = WebUtil.getScriptName(request);
		String query = "";
		StringBuilder html = new StringBuilder();

            int rpMode=WebUtil.getIntParameter(request, "rpMode");

			// rpMode 1 to 3 append nothing, so the page is output with an empty body. 4 and 5
			// perform the deletion, and every other value falls to the confirmation form.
			switch (rpMode) {
				case 1:
				case 2:
				case 3: {


					break;
				}
                case 4:
                case 5: {
					try {
						// The deletion runs only when the revert flag is true. Without it the
						// block breaks out and an empty page is output. The confirmation form
						// always posts revert=1.
						if(WebUtil.isTrueValue(WebUtil.getParameter(request, "revert"))){
							WebUtil.initRequest(request, db, session);
							int binID =WebUtil.getIdParameter(request, "ID");
							if(WebUtil.isInvalidId(binID)){
								throw new ValidationException("Bin Stock Record Not Found");
							}
							Map filterValues = new HashMap();
							filterValues.put("ID",binID + "");
							// User type 1 sees bin rows from any location. For other users a
							// record in another location looks not found.
							if (session.getUserType() != 1){
								filterValues.put("LocationID",session.getLocationId() + "");
							}
                            query = "SELECT " + StockQueries.buildBinSelectWhere(filterValues);
							QueryResult result = db.executeQuery(query);

							// A missing record is detected by the ID column being empty, not by
							// the result of next().
							result.next();
							if (WebUtil.isEmpty(result.getString("ID"))) {

								throw new ValidationException("The Specified Bin Stock Record Not Found");
							}
                            int stockID =result.getInt("StockID");
					        // Everything from here to commit is one transaction. Any exception
					        // before the commit is caught below and rolled back, so stock, bin and
					        // journal change together or not at all.
					        db.beginTransaction();

							// The bin quantity is added back: UnitsInStock 7 with a bin Qty of 3
							// becomes 10. DateOfChange is set to the date part of the bin row's
							// DateTime, not to the current date.
							query = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+(" + result.getDouble("Qty") + ") "+
									",`DateOfChange`=date('" + result.getString("DateTime") + "')" +
									" WHERE `ID` =" + stockID + " ";
						    db.executeUpdate(query);

							query = "delete from  `stocks_bin` where `ID`=" + binID;
							db.executeUpdate(query);

							//delete prev entries
							AccountingUtil.deleteJournalBySource(db, session, 0, binID, 24);

							WebUtil.recordRequest(request, db, session);

							// A false commit is turned into a ValidationException, so the catch
							// below rolls back and shows the database's message.
							if (db.commit()){
							}else{
								throw new ValidationException(db.getErrorMessage());
							}

							// Logging and the status message run only after a successful commit.
							// They use the bin row that was read before it was deleted.
							WebUtil.logActivity(request, session, db, WebUtil.translate(session,"Deleted") + " " +  WebUtil.translate(session,
									"Stock") + " " + WebUtil.translate(session,"in")  + " "
									+ WebUtil.translate(session,"Bin")  + " ID:" + binID
									+ " "+ WebUtil.translate(session,session.getItemLabel())+": " + result.getString("Product")
									+ " " + WebUtil.translate(session,"of") + " " + WebUtil.translate(session,"Stock") + " "+WebUtil.translate(session,"Record") + ": " + stockID  + "" );
							session.setStatusMessage("Deleted: Stock in Bin ID:" + binID + " " + session.getItemLabel()+
									":" + result.getString("Product") + " of  Stock Record: " +
								stockID + "");
						}
						break;
					} catch(SQLException ex) {
						// SQL errors go to the shared handler before the rollback. Any other
						// failure, including validation, becomes the session error message.
						WebUtil.handleSqlError(db.getConnection(),ex,session,getServletInfo());
						db.rollback();
						break;
					} catch (Exception ex) {
						session.setErrorMessage(ex.getMessage());
						db.rollback();
						break;
					}

				}
				default: {
					// In this view the ID is only checked for emptiness, and the location filter
					// still applies to the lookup.
					String binID = WebUtil.getParameterOrEmpty(request, "ID");
					if(WebUtil.isEmpty(binID)){
						throw  new ValidationException("Bin Stock Record Not Found");
					}
					Map filterValues = new HashMap();
					filterValues.put("ID",binID);
					if (session.getUserType() != 1){
						filterValues.put("LocationID",session.getLocationId() + "");
					}
                    query = "SELECT " + StockQueries.buildBinSelectWhere(filterValues);
					QueryResult result = db.executeQuery(query);

					result.next();
					if (WebUtil.isEmpty(result.getString("ID"))){

						throw new ValidationException("The Specified Bin Stock Record Not Found");
					}

                    // The read-only ID input and the hidden revert=1 field appended below are what
                    // the delete branch reads back, so the record that gets deleted is the one
                    // shown.
                    WebUtil.appendHtml(html,"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >"
							+"<div class=\"callout callout-info\">" + WebUtil.translateCaption(session,
									"NOTE: This will delete the Item form Bin and return the Qty back to its Stock Record") + "</div>");
					WebUtil.appendHiddenFields(html,scriptName,  session);

                    String isAsset = "";
					if (result.getInt("IsAsset")==1){
						isAsset ="Yes";
					}else{
						isAsset="No";
					}
					WebUtil.appendHtml(html," \n" +
							"<table class=\"table table-condensed table-striped\" ><tr><td>ID:" + "</td><td><input type=\"text\""
							+"  name=\"ID\" value=\""+ result.getString("ID") + "\" readonly   /></td></tr>" +
							"<tr><td>"+ WebUtil.translateCaption(session,"Stock ID") +": </td><td>"+
							result.getString("StockID")+ "</td></tr>" +
							"<tr><td>"+session.getItemLabel()+":</td><td>"+ WebUtil.escapeHtml(result.getString("Product")) +"</td></tr>" +
							"<tr><td>"+ WebUtil.translateCaption(session,"Unit Cost Price") +": </td><td>"+
										WebUtil.formatCurrency(result.getDouble("UnitCostPrice"),session.getCurrencyCode(result.getInt("Currency"))) +"</td></tr>" +
						"<tr><td>"+ session.getWarehouseLabel() +":</td><td>"+ WebUtil.escapeHtml(result.getString("WareHouse")) +"</td>"+
											"</tr>"+
							"<tr><td>"+session.getSupplierLabel()+":</td><td>"+ WebUtil.escapeHtml(result.getString("Supplier")) +"</td></tr>" +
							"<tr><td>"+session.getLocationLabel()+":</td><td>" + WebUtil.escapeHtml(result.getString("OfficeLocation")) +
								"</td></tr>" +
							"<tr><td>"+ WebUtil.translateCaption(session,"Qty") +": </td><td>"+
										WebUtil.formatNumber(result.getDouble("Qty"),2)+"</td></tr>"+
							"<tr><td>"+ WebUtil.translateCaption(session,"Remarks") +": </td><td>"+
										WebUtil.escapeHtml(result.getString("Remarks"))+"</td></tr>"+
						 "</table> \n");
					WebUtil.appendHtml(html,"     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
								+ "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\" "
								 +"   /></form>");


					break;
				}
			}

		WebUtil.outputPage(request, response, db, session,WebUtil.translateCaption(session,"Delete") + " " + session.getWarehouseLabel() + " " + WebUtil.translateCaption(session,"Bin Stock Item"), html, rpMode);
	}

	@Override
    public String getServletInfo() {
		return "StockBinDel";
	}
}
