/*
 * Reverts a raw material usage record. The default mode looks up the record, shows its details and
 * writes a Revert form that posts rpMode 4 with revert=1. Modes 4 and 5 act only when revert is
 * present: they look up the same record and, inside a transaction, delete it, add its quantity
 * back to its stock row, delete the batch header once the batch has no usage rows left, and delete
 * the linked journal entries. Errors in that path are logged and shown as the session error
 * message; anything else thrown is passed on unchecked through sneakyRethrow.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockUsageDel", urlPatterns = {"/RawM_StockUsageDel", "/RawM_StockUsageDel.jsp"})
public class StockUsageDelServlet extends ApplicationServlet {

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection pObjDBConn,
			UserSession session) {
		// The outer try catches every Throwable, including checked ones, so each one leaves
		// through sneakyRethrow.
		try {
			
			ApplicationHelper.checkAccess(request,response,session, pObjDBConn);
			ApplicationHelper.checkPermission(request, session, pObjDBConn, "128", true);
			String lstrPageName = ApplicationHelper.getScriptName(request);
			String lstrXMLS = "";

			StringBuilder out = new StringBuilder();
			int lintMode=ApplicationHelper.getIntParam(request, "rpMode");
			
			// Modes 1 to 3 write nothing, and the page renders with an empty body.
			switch (lintMode) {
				case 1:
				case 2:
				case 3:				
					break;
				case 4:		
				case 5:
				try {
					if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "revert"))){									
					// The submission is verified before any lookup or write and recorded only
					// after the writes, so the deletion steps sit between the two calls.
					ApplicationHelper.verifySubmission(request, pObjDBConn, session);
					String lstrID=ApplicationHelper.getParamValue(request, "ID");
					HashMap<String,String> searchCriteria=new HashMap<String,String>();
					// The lookup limits users without role 1 to their own location and asks for
					// editable records only, so a record outside these limits counts as not found.
					searchCriteria.put(  "StockUsageID", lstrID);
					if(session.getRole()!=1) {
						searchCriteria.put("LocationID", ""+session.getLocationId());
					} 					
					searchCriteria.put("Editable", "1");
					QueryResult rstData2 = pObjDBConn.executeQuery("SELECT "+SqlBuilder.rawMaterialUsageQuery(session.getSetting("StockIntakeEditLimit"), searchCriteria));
						
					// A missing row or a blank ID, and also any failure while reading the row,
					// becomes one ValidationException naming the record and the location label.
					// The inner empty-message exception is caught here and replaced.
					try {
						rstData2.next();
						if(ApplicationHelper.isBlank(rstData2.getString("ID")))
							throw new ValidationException("");
					} catch (Exception e) {
						throw new ValidationException( ApplicationHelper.translate(session, session.getMaterialLabel())+" Usage record:"+lstrID+" not found in your "+session.getLocationLabel()+"");
							
					}
					// The transaction starts only after the record has been found, so a not-found
					// error writes nothing.
					pObjDBConn.beginTransaction();
					// BatchID is read before the usage row is deleted, because the batch count
					// below needs it.
					int rintBatchID = rstData2.getInt("BatchID"); 
					int lintID = ApplicationHelper.toInt(lstrID);
					pObjDBConn.executeUpdate("delete from `rawmaterialsused`   WHERE `ID` ="+lintID+" ");
					// The used quantity goes back into stock. For example, a stock row with 10
					// units and a usage Qty of 3 ends with 13 in UnitsInStock.
					String lstrSQLL = "UPDATE `stocks_rawm` SET " 
							+"`UnitsInStock` = `UnitsInStock` + "+rstData2.getString("Qty")+"" ;
					pObjDBConn.executeUpdate(lstrSQLL+" WHERE `ID` ="+rstData2.getString("StockID")+" ");
					// The count runs after the delete, so the reverted row is not counted.
					QueryResult rstData3 = pObjDBConn.executeQuery("select count(*) as `data`   from `rawmaterialsused` where `BatchID`="+rintBatchID+"");
					rstData3.next();
					// the batch header goes once its last usage row is gone
					if(rstData3.getInt("data")==0) {
						pObjDBConn.executeUpdate("delete  from `rawmaterialsused_b` where `ID_`="+rintBatchID+"");
					}
					// Removes the journal entries linked to this usage ID, passing source type 18.
					AccountingUtil.deleteJournalBySource(pObjDBConn, session, 0, ApplicationHelper.toInt(lstrID), 18);
					ApplicationHelper.recordSubmission(request, pObjDBConn, session);
					if(!pObjDBConn.hasErrors())
						throw new ValidationException(pObjDBConn.getErrorMessage());								
					// The log entry and the notification are built from the values of the lookup
					// row read before the deletion.
					ApplicationHelper
					.logActivity(request, session, pObjDBConn,
							ApplicationHelper.translateForLog(session, "Deleted")+" "+ApplicationHelper.translateForLog(session, session.getMaterialLabel())+" "+ApplicationHelper.translateForLog(session, "usage")+" "+ApplicationHelper.translateForLog(session, "with")+" ID:"+lstrID+" "+
							ApplicationHelper.translateForLog(session, "Stock")+"-ID:"+rstData2.getString("StockID")+" "+
									ApplicationHelper.translateForLog(session, "in")+" "+ApplicationHelper.translateForLog(session, "Batch/Ref")+":"+rstData2.getString("BatchRefNo")
							+" "+ApplicationHelper.translateForLog(session, "Qty")+":"+rstData2.getString("Qty")
							+" "+ApplicationHelper.translateForLog(session, "Description")+":"+rstData2.getString("Note"));
					ApplicationHelper
					.notifyUsers(session, pObjDBConn,
							32,
							ApplicationHelper.translateForLog(session, "Deleted")+" "+
							ApplicationHelper.translateForLog(session, session.getMaterialLabel())+" "+ApplicationHelper.translateForLog(session, "usage")+" "+ApplicationHelper.translateForLog(session, "with")+" ID: "+lstrID+" "+
							ApplicationHelper.translateForLog(session, "Stock")+"-ID:"+rstData2.getString("StockID")+" "+
									ApplicationHelper.translateForLog(session, "in")+" "+ApplicationHelper.translateForLog(session, "Batch/Ref")+":"+rstData2.getString("BatchRefNo")
							+" "+ApplicationHelper.translateForLog(session, "Qty")+":"+rstData2.getString("Qty")
							+" "+ApplicationHelper.translateForLog(session, "Description")+":"+rstData2.getString("Note"));
					session.setSuccessMessage(session.getMaterialLabel()+" Usage with ID: '"+lstrID+"'  Deleted");			
					rstData3.close();
					}
				} catch (SQLException e) {
					 
					// SQL errors go to the error log with the connection. Other exceptions, such
					// as the not-found validation, are logged and their message is stored as the
					// session error for the rendered page.
					ApplicationHelper.logError(pObjDBConn.getConnection(),e, session, getServletInfo());
				}	
				catch (Exception e) {
					 ApplicationHelper.logException(e,session);
					 session.setErrorMessage(e.getMessage());
				}	
				break;
				default:

					// The default mode requires an ID. This branch is outside the inner try, so
					// its validation errors leave through the outer catch.
					String lstrID=ApplicationHelper.getParamValue(request, "ID");

					if(ApplicationHelper.isBlank(lstrID))
						throw new ValidationException(" Record Not Found");	
					HashMap<String,String> searchCriteria=new HashMap<String,String>();
					searchCriteria.put(  "StockUsageID", lstrID);
			      
					if(session.getRole()!=1) {
						searchCriteria.put("LocationID", ""+session.getLocationId());
					} 
					
					// Uses the same location and Editable limits as the revert path, so the
					// confirmation only shows records that the revert lookup would also find.
					searchCriteria.put("Editable", "1");
					QueryResult rstData2 = pObjDBConn.executeQuery("SELECT "+SqlBuilder.rawMaterialUsageQuery(session.getSetting("StockIntakeEditLimit"), searchCriteria));
					
					rstData2.next();
					if(ApplicationHelper.isBlank(rstData2.getString("ID")))
						throw new ValidationException("The Specified Record Not Found");
					
					ApplicationHelper.appendOutput(out, "<table class=\"table table-condensed table-striped\">"
							+ "<tbody>"
							+ "<tr><td>"+ApplicationHelper.translate(session, "Record ID")+": </td><td>"+rstData2.getString("ID")+"</td></tr>"
							+ "<tr><td>"+ApplicationHelper.translate(session, "Stock ID")+": </td><td>"+rstData2.getString("StockID")+"</td></tr>"
							+ "<tr><td>"+session.getMaterialLabel()+":</td><td>"+ApplicationHelper.escapeHtml(rstData2.getString("RawMaterial"))+"</td></tr>"
							+ "<tr><td>"+ApplicationHelper.translate(session, "Notes")+": </td><td>"+ApplicationHelper.escapeHtml(rstData2.getString("Note"))+"</td></tr>"							
							+ "<tr><td>"+ApplicationHelper.translate(session, "Batch/Ref-No")+": </td><td>"+ApplicationHelper.escapeHtml(rstData2.getString("BatchRefNo"))+"</td></tr>"								
							+ "<tr><td>"+ApplicationHelper.translate(session, "Date Purchased")+": </td><td>"+ApplicationHelper.formatDate(session.dateFormat, session.getLanguage(), rstData2.getString("DateTime")+" "+rstData2.getString("DateTime_"))+"</td></tr>"							
							+ "<tr><td>"+session.getWarehouseLabel()+":</td><td>"+ApplicationHelper.escapeHtml(rstData2.getString("WareHouse"))+"</td></tr>"							
							+ "<tr><td>"+session.getLocationLabel()+":</td><td>"+ApplicationHelper.escapeHtml(rstData2.getString("OfficeLocation"))+"</td></tr>"	
							+ "<tr><td>"+ApplicationHelper.translate(session, "Quantity")+": </td><td>"+	ApplicationHelper.formatDecimal(rstData2.getDouble("Qty"), 2)+"</td></tr>"	
							+ "</tbody>"
							+ "</table>");
					// The form posts rpMode 4 with the record ID and revert=1, which are exactly
					// what the revert branch checks for.
					ApplicationHelper.appendOutput(out, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
					ApplicationHelper.writeHiddenFields(out,  lstrPageName, session);
					ApplicationHelper.appendOutput(out, "<input  type=\"hidden\" name=\"ID\" value=\""+rstData2.getString("ID")+"\"/>"
							+"     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
							+"<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
							+"</form>");
					break;	
			}
			ApplicationHelper.renderPage(request,response,pObjDBConn,session,ApplicationHelper.translate(session, ""),out,lintMode);	
			} catch(Throwable FwExLocal)
			{
		   throw sneakyRethrow(FwExLocal);
			}
	}

	@Override
	public String getServletInfo() {
		return "RawM_StockUsageDel";
	}

	// rethrows checked exceptions unchanged without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
		// The unchecked cast is erased at run time, so the original throwable propagates as it is;
		// the RuntimeException return type lets callers write throw sneakyRethrow(...), so the
		// compiler treats that branch as ending.
		throw (T) thrown;
	}
}
