/*
 * Moves stock between two stock records, typically to convert a quantity held in one unit into
 * another. Modes 4 and 5 handle a submitted form: they read both stock IDs, quantities and units,
 * reject identical IDs, and look up both records, limited to the session's location unless the
 * session has permission 102. They then subtract from the source and add to the destination,
 * writing one `stocks_adj` log row for each change. Any other mode outside 1–5 renders the two-row
 * entry form and the script that fills it from an item picker.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
name = "StockAdjQtyConversion",
urlPatterns = {"/StockAdjQtyConversion", "/StockAdjQtyConversion.jsp"}
)
public class StockAdjQtyConversionServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "262", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder pagebuffer = new StringBuilder();
		// Dispatch on rpMode: 1–3 build no body, 4–5 process a submission, and any other value
		// draws the entry form.
		int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:
				StringBuilder datastore = new StringBuilder();
				try {
					ApplicationHelper.prepareRequest(request, db, session);
					
					int stockIdF = ApplicationHelper.getIntParam(request, "StockIDF");
					int stockIdT = ApplicationHelper.getIntParam(request, "StockIDT");
					double Qt = ApplicationHelper.getDoubleParam(request, "QtyF");
					double QtTo = ApplicationHelper.getDoubleParam(request, "QtyT");
					String UMF = ApplicationHelper.getUnitParam(request, "UMF");
					String UMT = ApplicationHelper.getUnitParam(request, "UMT");
					String remarks = "";
					
					// Rejected before any query runs; for example, StockIDF=7 and StockIDT=7 stop
					// here.
					if(stockIdF==stockIdT){
						throw new ValidationException(ApplicationHelper.translate(session, "Source and destination StockID cannot be the same"));
					}
					
					// The map keys are column filters consumed by SqlBuilder.stockRecordQuery.
					// LocationID is added only when the session lacks permission 102, so such
					// users can only reach stock in their own location.
					Map _wherevs;
					_wherevs = new HashMap();
					_wherevs.put("StockID", stockIdF+"");
					if (!session.hasPermission(102)) {
						_wherevs.put("LocationID", session.getLocationId()+"");}
					
					QueryResult _rs = db.executeQuery(
					"SELECT " + 
					SqlBuilder.stockRecordQuery(_wherevs));
					// Existence is judged from whether the ID column read after next() is empty,
					// not from next()'s return value.
					_rs.next();
					if(ApplicationHelper.isEmpty(_rs.getString("ID"))){
						throw new ValidationException("The Specified Source Stock Record Not Found");
					}
					
					// A fresh map is built so the source StockID filter does not carry over into
					// the destination lookup.
					_wherevs = new HashMap();
					_wherevs.put("StockID", stockIdT+"");
					if (!session.hasPermission(102)) {
						_wherevs.put("LocationID", session.getLocationId()+"");}
					
					QueryResult _rsTo = db.executeQuery(
					"SELECT " + 
					SqlBuilder.stockRecordQuery(_wherevs));
					_rsTo.next();
					if(ApplicationHelper.isEmpty(_rsTo.getString("ID"))){
						throw new ValidationException("The Specified Destination Stock Record Not Found");
					}
					
					// subtract from the source stock and add to the destination stock, logging an adjustment for each
					db.beginTransaction();
					
					// Built once and reused in both log rows and the success message. For example,
					// 5.0 kg from stock 3 into 5000.0 g in stock 4 gives "Conversion of 5.0kg in
					// StockID:3 to 5000.0g in StockID:4"; doubles always print with a decimal
					// point.
					remarks = ("Conversion of "+Qt+""+UMF+" in StockID:"+stockIdF+" to "+QtTo+UMT+" in StockID:"+stockIdT);
					
					// Qt and QtTo are applied as entered; no ratio between the two units is
					// computed here.
					db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-("+Qt+") "+
									" WHERE `ID` ="+stockIdF+" ");
					// Type '1' marks a subtraction, as the adjustment view reads it. UnitsInStock
					// stores the value read before the update, which the view shows as the
					// before-adjustment figure. Backslashes are escaped before quotes; the reverse
					// order would double the backslash added in front of each quote.
					db.executeUpdate(
									"INSERT INTO `stocks_adj` set "+
									"`ID` =seq_next_val('stocks_adj')"+
									",`StockID`= '"+stockIdF+"'"+","+
									"`Type`= '1'"+","+
									"`DateTime`=UTC_TIMESTAMP() "+","+
									"`DateTime_`=UTC_TIMESTAMP() "+","+
									"`Qty`= '"+Qt+"'"+","+
									"`Remarks`= '"+remarks.replace("\\", "\\\\").replace("'", "\\'")+"'"+","+
									"`UserID`='"+session.getUserId()+"'"+","+
									"`UnitsInStock`= '"+_rs.getDouble("UnitsInStock")+"'"+""
								);
					
					db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+("+QtTo+") "+
									" WHERE `ID` ="+stockIdT+" ");
					// Type '0' marks an addition. The logged UnitsInStock comes from _rsTo, which
					// is why that result stays open until here.
					db.executeUpdate(
									"INSERT INTO `stocks_adj` set "+
									"`ID` =seq_next_val('stocks_adj')"+
									",`StockID`= '"+stockIdT+"'"+","+
									"`Type`= '0'"+","+
									"`DateTime`=UTC_TIMESTAMP() "+","+
									"`DateTime_`=UTC_TIMESTAMP() "+","+
									"`Qty`= '"+QtTo+"'"+","+
									"`Remarks`= '"+remarks.replace("\\", "\\\\").replace("'", "\\'")+"'"+","+
									"`UserID`='"+session.getUserId()+"'"+","+
									"`UnitsInStock`= '"+_rsTo.getDouble("UnitsInStock")+"'"+""
								);
					
					_rs.close();
					_rsTo.close();
					// finishRequest runs after all four statements; only then is db.isSuccessful
					// consulted.
					ApplicationHelper.finishRequest(request, db, session);
					
					// On success, the activity is logged, a message is queued and datastore is
					// filled. On failure, the database error becomes a ValidationException that
					// the generic catch below shows to the user.
					if (db.isSuccessful()) {
						ApplicationHelper.logActivity(request, session, db, remarks);
						
						session.showMessage(remarks+ "  registered");
						ApplicationHelper.appendStockItems(db, session, request, datastore);
					} else throw new ValidationException(db.getErrorMessage()); 
				} catch (SQLException ex) {
					ApplicationHelper.handleSqlError(db.getConnection(), ex, session,getServletInfo());
				} catch (Exception exc) {	session.showError(exc.getMessage());
				}
				// Runs after both success and failure; on failure, datastore is still empty.
				ApplicationHelper.appendReply(pagebuffer, session, datastore.toString());
				break;
			default:
				// The hidden rpMode=4 field sends the submitted form back into the processing
				// branch above.
				ApplicationHelper.writeEditFormHeader(pagebuffer, session, scriptName, new String[] {"rpMode","4"} );
				// The input names StockIDF, QtyF, UMF, StockIDT, QtyT and UMT must match the
				// parameters read in mode 4. The ID and unit inputs are readonly and are filled
				// only by the picker callback.
				ApplicationHelper.appendHtml(pagebuffer,
						"<div class=\"scrolldiv table-responsive\">"+
           "       <table class=\"table table-condensed table-striped\"><thead><tr><th class='hide'>Stock-ID</th><th>Description</th><th>Units In Stock</th><th></th><th>Qty</th><th class='hide'></th></tr></thead><tbody>"+
           "<tr class=\"item\" ><td class='hide'><input class=\"inlineeditor2\" readonly  name=\"StockIDF\" required=\"required\"></td><td class=\"link keydivfocused\" onclick=\"pU.ps."+scriptName+".showItemSelector(this)\"><input class=\"hidden-accessible\" popupcallback=\"pU.ps."+scriptName+".updatecart\"><span>Click to select the source item</span></td><td></td><td>Subtract</td><td><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" name=\"QtyF\" required=\"required\"><span></span></td><td class='hide'><input readonly  name=\"UMF\"></td></tr>"+
           "<tr class=\"item\" ><td class='hide'><input class=\"inlineeditor2\" readonly  name=\"StockIDT\" required=\"required\"></td><td class=\"link keydivfocused\" onclick=\"pU.ps."+scriptName+".showItemSelector(this)\"><input class=\"hidden-accessible\" popupcallback=\"pU.ps."+scriptName+".updatecart\"><span>Click to select the destination item</span></td><td></td><td>Add</td><td><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" name=\"QtyT\" required=\"required\"><span></span></td><td class='hide'><input readonly  name=\"UMT\"></td></tr>"+
           ""+
		   "</tbody></table></div>");
		   
		   ApplicationHelper.appendHtml(pagebuffer,"<script type=\"text/javascript\">");
		   String idpath = "";
		   
		   // The shared picker is created only if pU does not already have one. showItemSelector
		   // records the clicked row, clears and re-filters the picker, then opens it bound to
		   // that cell's hidden input. updatecart copies picker cell 3 into the stock ID, cell 0
		   // into the description, cell 4 into units in stock, and cell 7 into both the unit label
		   // and the hidden unit input.
		   ApplicationHelper.appendHtml(pagebuffer,"if(!pU[\"invoiceitempoppicker\"])        "+
           "{        "+
           "pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        }"+
           ""+
		   "pU.ps."+scriptName+".activerow=null;\n"+
		   "pU.ps."+scriptName+".showItemSelector=function(td)\n"+
		   "{\n"+
		   "pU.ps."+scriptName+".activerow=$(td).parent();"+
		   "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"+
		   "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"+
		   "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"+
		   "};\n"+
           " pU.ps."+scriptName+".updatecart=function(active_element,tr_)\n"+
           "{\n"+
           "var tr=$(tr_);"+
           " var actrowc=pU.ps."+scriptName+".activerow.children('td');\n"+
           " var datarowc=tr.children('td');\n"+
		   " actrowc.eq(0).children().eq(0).val(datarowc[3].innerHTML);//StockID\n"+
		   " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"+
		   " actrowc[2].innerHTML=datarowc[4].innerHTML;//units in stock\n"+
		   "actrowc.eq(4).children().eq(1).text(datarowc[7].innerHTML);        "+
		   "actrowc.eq(5).children().eq(0).val(datarowc[7].innerHTML);        "+
		   "actrowc=datarowc=null;\n"+
		   "}\n"+
		   "</script> \n");
		   
		   ApplicationHelper.writeTableScripts(pagebuffer, session, scriptName);
		 break;  
		}
		// Every mode ends here, including the empty modes 1–3.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Do Stock Qty Conversion/Adjustment"), pagebuffer, rpMode);

    }

    // This name is also passed to handleSqlError when a SQL error is reported.
    @Override
    public String getServletInfo() {
        return "StockAdjQtyConversion";
    }
}
