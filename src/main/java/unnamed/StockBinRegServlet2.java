/*
 * Moves a quantity of stock from a main stock record into a bin. The default mode loads the stock
 * row by ID or SUID and shows a transfer form that posts rpMode 4, with account pickers for source
 * 24. rpMode 4 or 5 validates SUID, Remarks and Qty and checks that the stock holds enough units.
 * In one transaction it then subtracts the units, inserts a bin row that copies the stock row's
 * cost, currency and rate, and creates a split journal entry for the value. After the commit the
 * transfer is logged and users are notified. Users without permission 102 see only stock in their
 * own location.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**Move Damaged stock from main stock record to bin
 *
 */
@WebServlet(name = "StockBinReg", urlPatterns = { "/StockBinReg", "/StockBinReg.jsp" })
public class StockBinRegServlet2 extends ApplicationServlet {

	@Override
    public void renderPage(
		HttpServletRequest request,
		HttpServletResponse response,
		DbConnection db,
		UserSession session) {

		WebUtil.checkAccess(request,response,session,db);
		WebUtil.checkAccess(request,session, db,"199",true);
		String scriptName  = WebUtil.getScriptName(request);
		String query = "";
		StringBuilder html = new StringBuilder();

		int rpMode = WebUtil.getIntParameter(request, "rpMode");

		switch (rpMode) {
			case 1:
			case 2:
			case 3: {
				break;
			}

			case 4:
			case 5: {

				try {
					WebUtil.initRequest(request, db, session);
							String stockID = WebUtil.getParameterOrNull(request,"SUID");
					String remarks = WebUtil.getParameterOrNull(request, "Remarks");
					// New bin rows always start with IsAsset 0. The edit servlet can change that
					// value later.
					String isAsset ="0";
					double qty = WebUtil.getDoubleParameter(request, "Qty");
					if (WebUtil.isEmpty(stockID) || !WebUtil.isPositiveId(stockID)){
						throw new ValidationException("Stock Record Not Found");
					}
					if (WebUtil.isEmpty(remarks)){
						throw new ValidationException("Remarks not provided");
					}
					// A zero or negative quantity is rejected before any lookup.
					if (qty <=0){
						throw new ValidationException("Quantity to be transferred not provided");
					}

					Map filterValues = new HashMap();
					// This repeats the positive-id check above, so StockID is always in the filter
					// by this point.
					if (WebUtil.isPositiveId(stockID)){
						filterValues.put("StockID",stockID  );
					}

					// Permission 102 lifts the location restriction. Without it, a stock row in
					// another location looks not found.
					if (!session.hasPermission(102)){
						filterValues.put("LocationID",session.getLocationId() + "");
					}

					query = "SELECT " + StockQueries.buildStockSelectWhere(filterValues);
					QueryResult result = db.executeQuery(query);
				    result.next();
				    if (WebUtil.isEmpty(result.getString("ID"))){
						throw new ValidationException("The Specified Stock Record Not Found");
				    }

					// With 10 units in stock, a Qty of 12 gives -2 and is rejected. A Qty of
					// exactly 10 is allowed and empties the stock row.
					if (result.getDouble("UnitsInStock") - qty <0) {
						throw new ValidationException("The Specified Stock does not have up to the specified Quantity:"
								+ qty + " for transfer. It has: " + result.getString("UnitsInStock") + " Units");
					}

						// The stock decrement, the bin insert and the journal entry are committed
						// together below.
						db.beginTransaction();
					query = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + qty + " " +
							" WHERE `ID` =" + stockID + " ";
                    db.executeUpdate(query);

					// The bin row copies UnitCostPrice, Currency and ToGCRate from the stock row,
					// so it keeps the values in force at the time of transfer.
					query = "INSERT INTO `stocks_bin` set `ID` =seq_next_val('stocks_bin')"
							+ ",`StockID`= '" + stockID + "'"
							+ ",`DateTime`=UTC_TIMESTAMP() "
							+ ",`DateTime_`=UTC_TIMESTAMP() "
							+ ",`Qty`= '" + qty + "'"
							+ ",`UnitCostPrice`='" + result.getString("UnitCostPrice") + "'"
							+ ",`Currency`='" + result.getInt("Currency") + "'"
							+ ", `ToGCRate` ='" + result.getString("ToGCRate") + "'"
							+ ",`IsAsset` ='"+isAsset+"'"
							+ ",`Remarks`= '" + escapeSql(remarks) + "'"
							+ ",`UserID`='" + session.getUserId() + "'";
					db.executeUpdate(query);

					// accounting
					int journalID = db.getLastInsertId();
					// The amount is qty × UnitCostPrice × ToGCRate, so 4 units at 2.50 with a rate
					// of 1.2 gives 12.0. Source 24 is the code the delete servlet uses to remove
					// these entries when the bin row is returned to stock.
					AccountingUtil.createSplitJournalEntry(
							request,
							db,
							session,
							journalID,
							24,
							qty * result.getDouble("UnitCostPrice") * result.getDouble("ToGCRate"),
							WebUtil.getToday(),
							WebUtil.translate(session,"Damaged Stock Transfered to Bin")+" "
									+ WebUtil.translate(session,"with")
									+ " ID:"+journalID
					);

					WebUtil.recordRequest(request, db, session);
					// A failed commit is raised as a ValidationException that carries the database
					// message.
					if (db.commit()){
					} else {
						throw new ValidationException(db.getErrorMessage());
					}
					// The message is built once and shared by the activity log and the
					// notification sent with code 14.
					String logMessage=WebUtil.translate(session,"Transferred")+ " "+ qty + " "
							+ WebUtil.translate(session,"units") + " " + WebUtil.translate(session,"of")
							+ " " + result.getString("Product") + " "
							+ WebUtil.translate(session,"from")+ " " + WebUtil.translate(session,"Stock")
							+ " " + WebUtil.translate(session,"Record")+": " + stockID +  " "
							+ WebUtil.translate(session,"to")+" " + WebUtil.translate(session,"Bin");
					WebUtil.logActivity(request, session, db, logMessage);

					WebUtil.notifyUsers(session,db, 14,logMessage);


					session.setStatusMessage("" + "Transferred: " +qty+" Units "+"of :" + result.getString("Product") +" from Stock Record:" + stockID + " To Bin" );

				} catch (SQLException ex) {
					WebUtil.handleSqlError(db.getConnection(),ex,session,getServletInfo());

				} catch (Exception ex) {
					session.setErrorMessage(ex.getMessage());
					WebUtil.logError(session,query);
				}
				WebUtil.appendReply(html, session, null);

				break;
			}
			default: {
				// The stock id comes from ID when that is non-empty, otherwise from SUID, the
				// field this form itself posts.
				String stockID = WebUtil.getParameterOrEmpty(request, "ID");
				if(WebUtil.isEmpty(stockID)){
						stockID = WebUtil.getParameterOrNull(request,"SUID");
				}
				Map filterValues = new HashMap();

				// Unlike the save branch, this view puts StockID into the filter without an id
				// check.
				filterValues.put("StockID",stockID  );

				if (!session.hasPermission(102)){
							filterValues.put("LocationID",session.getLocationId() + "");
				}

				query = "SELECT " + StockQueries.buildStockSelectWhere(filterValues);
				QueryResult result =db.executeQuery(query);
				result.next();

					// Permission 243 controls only whether the unit cost price row is shown. The
					// selling price is always shown.
					int canShowBP=0;//see cost
					if (session.hasPermission(243)){
						canShowBP=1;
					}

				WebUtil.writeResponseForm(html,session,scriptName,new String[]{"rpMode","4"});
				WebUtil.appendHtml(html,"<div class=\"callout callout-info\">"+session.getWarehouseLabel() + " Bin stores Stock that are either Damaged, Spoilt, Un-sellable, to be Repaired, to be returned to Factory/Manufacturer, to be Recycled  etc.</div>");
				WebUtil.appendHtml(html,"<table class=\"table table-condensed table-striped\"><tbody>" +
						"<tr><td>"+ session.getSupplierLabel() +"</td><td>"+ WebUtil.escapeHtml(result.getString("Supplier")) +"</td></tr>"+
						"<tr><td>" + session.getItemLabel()+"</td><td>"+ WebUtil.escapeHtml(result.getString("Product")) +"</td></tr>"+
						"<tr><td>"+ WebUtil.translateCaption(session,"Units In Stock") +"</td><td>"+WebUtil.formatNumber(result.getDouble("UnitsInStock"),2) +"</td></tr>"+
						((canShowBP==1)
								?"<tr><td>"+ WebUtil.translateCaption(session,"Unit Cost Price") +"</td><td>"+session.getCurrencyCode(result.getInt("Currency")) +" "+
                                     WebUtil.formatNumber(result.getDouble("UnitCostPrice"),2) +"</td></tr>":"")+
						"<tr><td>"+ WebUtil.translateCaption(session,"Selling Price") +"</td><td>"+session.getCurrencyCode(result.getInt("Currency")) +" "+
								WebUtil.formatNumber(result.getDouble("SellingPrice"),2)+"</td></tr>"+
						"<tr><td>"+ session.getWarehouseLabel() +"</td><td>"+ WebUtil.escapeHtml(result.getString("WareHouse")) +"</td></tr>"+
						"<tr><td>"+ session.getLocationLabel()+"</td><td>" + WebUtil.escapeHtml(result.getString("OfficeLocation")) +"</td></tr>"+
						"</tbody>"+
						"</table>");

				WebUtil.appendHtml(html,"<hr class=\"clear\" width=\"100%\" />");
				// The stock id is carried as SUID, which is the parameter the save branch reads.
				WebUtil.appendFieldWithId(html,session,"SUID",result.getString("ID") , "Stock ID",scriptName +"_ID");
				WebUtil.appendDecimalField(html,session,"Qty","",WebUtil.translateCaption(session,"Quantity to transfer"),true);
				WebUtil.appendTextareaField(html,session,"Remarks","",WebUtil.translateCaption(session,"Remarks"),null,true,new String[]{"rows","2","maxlength","250"});
				// The account pickers use source 24, the same code the save branch passes to the
				// journal entry.
				AccountingUtil.writeAccountPickers(html, session, db, scriptName, 24 );
				WebUtil.appendSubmitButtons(html, session, scriptName);
				break;
			}
		}

		WebUtil.outputPage(request, response, db, session, WebUtil.translateCaption(session, "Transfer Stock to " + session.getWarehouseLabel() + "  Bin"), html, rpMode);
	}

	private static String escapeSql(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
    public String getServletInfo() {
		return "StockBinReg";
	}
}
