/*
 * Edits the quantity, asset flag and remarks of a bin stock entry while keeping its linked stock
 * record balanced. The default mode loads the bin row and shows an edit form that posts rpMode 5.
 * rpMode 4 or 5 validates the input, reloads the bin row and its stock row, and moves only the
 * difference between the new and old bin quantity between them, inside one transaction. Lookups
 * are limited to the session location unless the user type is 1. The save path's reply is appended
 * from the session messages that the try block sets.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**Edit Bin stock record
 *
 */
@WebServlet(name = "StockBinEdit", urlPatterns = { "/StockBinEdit", "/StockBinEdit.jsp" })
public class StockBinEditServlet2 extends ApplicationServlet {

	@Override
	@SneakyThrows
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

			int rpMode=WebUtil.getIntParameter(request, "rpMode");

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
                        String recID = WebUtil.getParameterOrNull(request, "ID");
                        String remarks = WebUtil.getParameterOrNull(request, "Remarks");
                        String isAsset =WebUtil.getParameterOrNull(request, "IsAsset");
                        double qty = WebUtil.getDoubleParameter(request, "Qty");
                        // ID must be a positive id, Remarks must be non-empty and Qty must be
                        // above zero. Because a zero quantity is rejected, a bin entry cannot be
                        // emptied here.
                        if (WebUtil.isEmpty(recID) || !WebUtil.isPositiveId(recID)){
							throw new ValidationException("Stock Record Not Found");
						}
						if (WebUtil.isEmpty(remarks)){
							throw new ValidationException("Remarks not provided");
						}
						if (qty <= 0){
							throw new ValidationException("Quantity  not provided");
						}

						Map filterValues = new HashMap();
						filterValues.put("ID",recID + "");
						if (session.getUserType() != 1){
							filterValues.put("LocationID",session.getLocationId() + "");
						}

                        query = "SELECT " + StockQueries.buildBinSelectWhere(filterValues);
						QueryResult result = db.executeQuery(query);
						result.next();
						if (WebUtil.isEmpty(result.getString("ID"))){
							throw new ValidationException("The Specified Bin Stock Record Not Found");
                        }
                        int stockId =result.getInt("StockID");

						 //check current prev stock
						Map filterValues1 = new HashMap();

						// StockID is added to the stock filter only when the bin row holds a valid
						// id.
						if (WebUtil.isValidId(stockId)){
							filterValues1.put("StockID", stockId +"");
						}
						if (session.getUserType() != 1){
							filterValues1.put("LocationID",session.getLocationId() + "");
						}

						query = "SELECT " + StockQueries.buildStockSelectWhere(filterValues1);
						QueryResult stock = db.executeQuery(query);
						stock.next();
						if (WebUtil.isEmpty(stock.getString("ID"))){

							throw new ValidationException("The Specified Stock Record Not Found");
						}

						// addQty is the requested change. With 3 in the bin, a new Qty of 5 gives
						// 2 more to take from stock. A new Qty of 1 gives -2, which returns 2
						// units to stock.
						double addQty =qty-result.getDouble("Qty");

						// Only an increase is checked against stock. For example, 1.5 units in
						// stock and an addQty of 2 leaves -0.5 and is rejected. A decrease needs
						// no check.
						if (addQty > 0 && (stock.getDouble("UnitsInStock") - addQty) < 0) {
							throw new ValidationException(""
									+ "The Specified Stock does not have up to the specified additional Quantity:"
                                + addQty + " for transfer. It has: " + stock.getString("UnitsInStock") + " Units");
						}

						db.beginTransaction();
						// With no change in quantity the stock row is left untouched, and only the
						// bin row's flag and remarks are rewritten.
						if (addQty !=0){
						// Subtracting a negative addQty adds units back to stock. DateOfChange
						// takes the date part of the bin row's DateTime.
						query = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-(" + addQty + ") "+
									",`DateOfChange`=date('" + result.getString("DateTime") + "')" +
									" WHERE `ID` =" + stockId + " ";
						db.executeUpdate(query);
						}
						// Adding addQty to the stored Qty leaves the bin holding exactly the
						// requested quantity, for example 3 + 2 = 5.
						query = "update `stocks_bin` set `Qty`=`Qty`+(" +addQty +")"+
								",`IsAsset` ='" + escapeSql(isAsset) + "'" +
								",`Remarks`= '" + escapeSql(remarks) + "'"+
								" where `ID`=" +recID;
						db.executeUpdate(query);

						WebUtil.recordRequest(request, db, session);

						// A failed commit is raised as a ValidationException that carries the
						// database message.
						if (db.commit()){
						}else{
							throw new ValidationException(db.getErrorMessage());
						}

						WebUtil.logActivity(request, session, db, WebUtil.translate(session,"Edited")
							+ " " + WebUtil.translate(session,"Stock") + " " + WebUtil.translate(session,"in") + " " +
								WebUtil.translate(session,"Bin") + " ID:" + recID +" , "
							+ result.getString("Product") + " " + WebUtil.translate(session,"of")+  " "
								+ WebUtil.translate(session,"Stock") +" "+WebUtil.translate(session,"Record")+": " + stockId + "" );
						session.setStatusMessage("Edited: Stock in Bin ID:" + recID + " , "+ result.getString("Product") +" of  Stock Record:" + stockId + "");

					} catch (SQLException ex) {
						// Errors become session messages, and appendReply below writes the reply
						// from the session in both the success and the failure case.
						WebUtil.handleSqlError(db.getConnection(),ex,session,getServletInfo());

					} catch (Exception ex) {
						session.setErrorMessage(ex.getMessage());
						// The last query text is logged with the error, which shows how far the
						// save got.
						WebUtil.logError(session,query);
					}
					WebUtil.appendReply(html, session, null);

					break;
				}
				default: {
                    // The ID is used as given. An unknown ID finds no row and ends in the
                    // exception at the bottom of this block.
                    String recID = WebUtil.getParameterOrEmpty(request, "ID");

					Map filterValues = new HashMap();
					filterValues.put("ID",recID + "");
					if (session.getUserType() != 1){
						filterValues.put("LocationID",session.getLocationId() + "");
					}

                    query = "SELECT " + StockQueries.buildBinSelectWhere(filterValues);
					QueryResult result = db.executeQuery(query);

					if (result.next() && !WebUtil.isEmpty(result.getString("ID"))){
						// The form posts back rpMode 5, which is the save branch.
						WebUtil.writeResponseForm(html,session,scriptName,new String[]{"rpMode","5"});
						WebUtil.appendHtml(html,"<table class=\"table table-condensed table-striped\"><tbody>" +
								"<tr><td>"+ WebUtil.translateCaption(session,"Stock ID") +"</td><td>"+ result.getString("StockID")+ "</td></tr>"+
								"<tr><td>"+ session.getItemLabel() +"</td><td>"+ WebUtil.escapeHtml(result.getString("Product")) +"</td></tr>"+
								"<tr><td>"+ session.getSupplierLabel() +"</td><td>"+ WebUtil.escapeHtml(result.getString("Supplier")) +"</td></tr>"+
								"<tr><td>"+ session.getWarehouseLabel() +"</td><td>"+ WebUtil.escapeHtml(result.getString("WareHouse")) +"</td></tr>"+
								"<tr><td>"+ session.getLocationLabel()+"</td><td>" + WebUtil.escapeHtml(result.getString("OfficeLocation")) +"</td></tr>"+
								"</tbody>"+
								"</table>");
						String isAssetChecked = "";
						String isLiabilityChecked="";
						// The stored IsAsset value decides which radio button starts checked: 1
						// selects asset, and any other value selects liability.
						if (result.getInt("IsAsset")==1){
							isAssetChecked ="checked";
						}else{
							isLiabilityChecked="checked";
						}

						WebUtil.appendHtml(html,"      <hr class=\"clear\" width=\"100%\" />\n");
						WebUtil.appendFieldWithId(html,session,"ID",result.getString("ID"), "Record ID",scriptName +"_ID");
						// Qty is prefilled with the current bin quantity to 2 decimals, and the
						// save branch computes its difference from the stored value.
						WebUtil.appendDecimalField(html,session,"Qty",WebUtil.formatNumber(result.getDouble("Qty"),2),WebUtil.translateCaption(session,"Quantity to transfer"),true);
					    WebUtil.appendLabeledField(html,session,"Stock Value","     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\" value=\"1\" " +
								  isAssetChecked + " />Is Asset(Can still be sold later)\n" +
                                "     <br/>\n" +
                                "     <input name=\"IsAsset\"   rbig=\"1\" type=\"radio\"  value=\"0\" " +
								  isLiabilityChecked + " />Is Liability(Totally Damaged)\n");
						WebUtil.appendTextareaField(html,session,"Remarks",result.getString("Remarks"), WebUtil.translateCaption(session,"Remarks"),null,true,new String[]{"rows","2","maxlength","250"});
						WebUtil.appendSubmitButtons(html, session, scriptName);
						// The break is reached only when a row was found. Otherwise control falls
						// to the throw below.
						break;
					}
					throw  new ValidationException("The Specified Bin Stock Record Not Found");
				}
			}

		WebUtil.outputPage(request, response, db, session,WebUtil.translateCaption(session,"Edit") + " " + session.getWarehouseLabel() +"  " + WebUtil.translateCaption(session,"Bin Stock Item"), html, rpMode);
	}

	// Fits a value inside a single-quoted SQL literal by doubling backslashes and escaping single
	// quotes, so it's becomes it\'s. Because of String.valueOf, a null value is written as the
	// text null.
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
    public String getServletInfo() {
		return "StockBinEdit";
	}
}
