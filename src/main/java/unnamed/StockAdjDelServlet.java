/*
 * Shows one stock-adjustment record and, on confirmation, reverses it. The default branch looks
 * the record up through the editable-adjustment query, filtered to the user's location unless the
 * user ID is 1, and renders a confirmation form carrying the ID and revert=1. Modes 4 and 5 with
 * revert repeat the lookup and check that the stock can absorb the reversal. Then, in a
 * transaction, they undo the quantity, delete the adjustment row and its source-23 journal
 * entries, and log and notify. Modes 1 to 3 add nothing to the page.
 */
package unnamed;

import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "StockAdjDel", urlPatterns = {"/StockAdjDel", "/StockAdjDel.jsp"})
public class StockAdjDelServlet extends ApplicationServlet 
{
 
	// With @SneakyThrows, checked exceptions from the queries propagate without being declared;
	// the method has no catch of its own.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
	{
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkPermission(request, session, db, "197", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		String sql = "";
		StringBuilder html = new StringBuilder();
		int rpMode = ApplicationHelper.getIntParameter(request,"rpMode");
		
		switch (rpMode)
		{
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5:
			{
				// Only a post carrying the hidden revert field from the confirmation form reaches
				// the reversal.
				if(ApplicationHelper.isPresent(ApplicationHelper.getParameter(request,"revert"))) 
				{
					ApplicationHelper.verifySession(request, db, session);	
					int ID=ApplicationHelper.getRequestInt(request,"ID");
					if(ApplicationHelper.isZeroOrNull(ID)) throw new ValidationException("Adjustment Stock Record Not Found"); 
					HashMap<String,String> filter=new HashMap<>();
					filter.put("ID", ID+"");
					// The Editable filter, together with the StockIntakeEditLimit setting, decides
					// whether a record can still be reversed; a record outside it is reported as
					// not found or no longer reversible.
					filter.put("Editable", "1");
					if(session.getUserId()!=1)
						filter.put("LocationID", ""+session.getLocationId());
						QueryResult rs=db.query("SELECT " + SqlBuilder.editableStockAdjustmentQuery(session.getSettingValue("StockIntakeEditLimit"),filter));
					rs.next();
					if(ApplicationHelper.isEmpty(rs.getString("ID"))) throw new ValidationException("The Specified Stock-Adjustment Record Not Found or its no longer reversable");
					int StockID=rs.getInt("StockID");
					int Type=rs.getInt("Type");
					double Qty=rs.getDouble("Qty");
					double Qty_=Qty;
					// Qty_ undoes the original change: a Type 0 addition of 5 becomes -5, while a
					// Type 1 subtraction of 5 becomes +5.
					if(Type==0) Qty_*=-1;
					QueryResult stockRs=db.query("select `UnitsInStock` from `stocks` where `ID`="+StockID);
					stockRs.next();
					// With 3 units now in stock and an original addition of 5, 3 - 5 = -2, so the
					// reversal is refused because those units have since left the stock.
					if((stockRs.getDouble("UnitsInStock")+Qty_)<0) throw new ValidationException("Some part of the product in that stock/" + session.getWarehouseLabel() + " has been either sold or transfered and thus stock-adjustment cannot be deleted");
					stockRs.advance();
					stockRs=null;
					// The transaction opens only after every check has passed.
					db.beginTransaction();
					// DateOfChange is set to the date of the adjustment being reversed, taken from
					// its DateTime.
					db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+("+Qty_+") "+
					",`DateOfChange`=date('"+rs.getString("DateTime")+"')"+
					" WHERE `ID` ="+StockID+" ");
					db.execute("delete from  `stocks_adj` where `ID`="+ID);
					// The journal entries are removed by source ID and type 23, matching what
					// StockAdjBulk created for this adjustment.
					AccountingUtil.deleteJournalBySource(db,session,0,ID, 23);
					ApplicationHelper.saveSettings(request, db, session);
					// Any failed statement on the connection surfaces as a ValidationException
					// with the database's message.
					if(db.isSuccess() == false)
						throw new ValidationException(db.getErrorMessage());
					String msgx= ApplicationHelper.getLabelText(session, "Deleted")+" "+ApplicationHelper.getLabelText(session, "Stock")+"-"+ApplicationHelper.getLabelText(session, "Adjustment")+" "+ApplicationHelper.getLabelText(session, "Record")+" ID:"+ID+" Qty: "+Qty+" "+
					ApplicationHelper.getLabelText(session, session.getProductLabel())+": "+rs.getString("Product")+
					" "+ApplicationHelper.getLabelText(session, "of")+" "+ApplicationHelper.getLabelText(session, "Stock")+" "+ApplicationHelper.getLabelText(session, "Record")+": "+StockID+"";	
					ApplicationHelper.logActivity(request,session, db,msgx);					
					ApplicationHelper.notifyUsers(session, db, 18, msgx);					
					session.setInfoMessage("Deleted: Stock-Adjustment Record ID:" + ID + " " + session.getProductLabel() + ":"+ rs.getString("Product") + " of  Stock Record: " + StockID + "" );
					
				}
				break;	
			}
			default:
			{
				String ProdID = ApplicationHelper.getParameterValue(request,"ID");
				if(ApplicationHelper.isEmpty(ProdID))
					throw new ValidationException("Stock-Adjustment Record Not Found"); 
				HashMap<String,String> filter=new HashMap<>();
				filter.put("ID", ProdID);
				filter.put("Editable", "1");
				if(session.getUserId()!=1)
					filter.put("LocationID", ""+session.getLocationId());
				QueryResult rs=db.query("SELECT " + SqlBuilder.editableStockAdjustmentQuery(session.getSettingValue("StockIntakeEditLimit"),filter));
				rs.next();
				if(ApplicationHelper.isEmpty(rs.getString("ID"))) throw new ValidationException("The Specified Stock-Adjustment Not Found or its no longer reversable");
				// The form posts rpMode 4, and its hidden revert field is what sends the post into
				// the reversal branch.
				ApplicationHelper.appendHtml(html, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
				ApplicationHelper.writeHiddenFields(html, scriptName, session);
				String Type = "";
				// Type 1 is shown as a deduction and any other value as an addition, the same
				// convention the bulk servlet uses when it signs quantities.
				if(rs.getInt("Type")==1)
					Type = "Deducted Specified Qty";
				else
					Type = "Added Specified Qty";

				ApplicationHelper.appendHtml(html, " \n"				
				+ "<table class=\"table table-condensed table-striped\" ><tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\""+rs.getString("ID")+"\" readonly   /></td></tr>"
				+ "<tr><td>"+ ApplicationHelper.translate(session, "Stock ID")+": </td><td>"+rs.getString("StockID")+"</td></tr>"
				+ "<tr><td>"+session.getProductLabel()+":</td><td>"+ApplicationHelper.escapeHtml(rs.getString("Product"))+"</td></tr>"
				+ "<tr><td>"+session.getWarehouseLabel()+":</td><td>"+ApplicationHelper.escapeHtml(rs.getString("WareHouse"))+"</td></tr>"
				+ "<tr><td>"+session.getOfficeLabel()+":</td><td>"+ApplicationHelper.escapeHtml(rs.getString("OfficeLocation"))+"</td></tr>"
				+ "<tr><td>"+ ApplicationHelper.translate(session, "Qty")+": </td><td>"+ApplicationHelper.formatDecimal(rs.getDouble("Qty"),2)+"</td></tr>"
				+ "<tr><td>"+ ApplicationHelper.translate(session, "Adjustment Type")+": </td><td>"+Type+"</td></tr>"
				+ "<tr><td>"+ApplicationHelper.translate(session,"Remarks")+": </td><td>"+ApplicationHelper.escapeHtml(rs.getString("Remarks"))+"</td></tr>"
				+ "</table> \n"		
				
				);	
				ApplicationHelper.appendHtml(html, "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/><input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    /></form>");
				break;
			}
		}
		ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Delete  Stock-Adjustment Record and revert its quantity in the stock"), html, rpMode);
	  }

    @Override
    public String getServletInfo() {
        return "StockAdjDel";
    }
}
