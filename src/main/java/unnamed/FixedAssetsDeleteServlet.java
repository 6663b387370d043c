/*
 * Deletes one fixed asset and reverses its accounting entries in a single database transaction. It
 * first confirms that the asset exists and is not at Status 0. Users without privilege 35 can only
 * match assets at their own location. It then removes the asset row and the asset's journal
 * (source type 25). For each depreciation row it removes that row's journal (source type 26), then
 * deletes the depreciation rows and commits. Any failure becomes a session error message, and the
 * page is always rendered in mode 4.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_FixedAssetsDel",urlPatterns = {"/Fin_FixedAssetsDel","/Fin_FixedAssetsDel.jsp"})
public class FixedAssetsDeleteServlet extends ApplicationServlet{

	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dc, UserSession us) {
			ApplicationHelper.checkAccess(request,response,us,dc);
			ApplicationHelper.checkAccess(request,us,dc,"520",true);
			
			ApplicationHelper.getScriptName(request) ;
			StringBuilder sb=new StringBuilder();
			
			ApplicationHelper.getRpMode(request,"rpMode");
			
			// Fixed at 4 whatever the request carries, and passed to renderPage at the end.
			int rpMode=4;
			
			int id=0;
				try {
					
					
					
					String assetLocID;
					if(us.hasPrivilege(35)) assetLocID=ApplicationHelper.getRequestValue(request,"LocationID");
					
					else assetLocID = us.getLocationId()+"";
					
					if(ApplicationHelper.isEmpty(assetLocID)) assetLocID = us.getLocationId()+"";
					
					
					id=ApplicationHelper.getRequestInt(request,"ID");
					
					Map<String,String> map=new HashMap<>();					
					map.put("ID",id+"");
					// Narrowing the lookup to the user's own location means another location's ID
					// finds no row and is rejected by the check below.
					if(!us.hasPrivilege(35)) 	map.put("LocationID",""+us.getLocationId());
					
					QueryResult rs=dc.query("SELECT "+SqlBuilder.fixedAssetQuery(map));
					
					// Rejects a missing row, an empty ID, or Status 0, which the details page
					// shows as Disposed; the result is released before throwing.
					if(rs.next()==false||ApplicationHelper.isEmpty(rs.getString("ID"))||rs.getInt("Status")==0){
						
						rs.release();
						throw new ValidationException("Fixed Asset Record Not Found, Or you cannot delete this Fixed Asset Record");
					}
					rs.release();
					
					
					
					dc.beginTransaction();
					
					
					dc.update("delete from  `fixedassets`  where `ID`="+id);
					
					AccountingUtil.deleteJournalBySource(dc, us, 0, id, 25);
					
					
					// Depreciation rows must be read before they are deleted below, because each
					// row's JournalID is needed to reverse its journal.
					rs=dc.query("select * from `fixedassets_depre` where `AssetID`="+id);
					while(rs.next()){
						
						AccountingUtil.deleteJournalBySource(dc, us, rs.getInt("JournalID"), id, 26);
						
					}
										
					rs.release();
					
					
					dc.update("delete from `fixedassets_depre` where `AssetID`="+id);
					
					
					
					// A failed commit is turned into a ValidationException carrying the
					// connection's error message, which the generic catch puts on the session.
					if(dc.commit()==false){
						throw new ValidationException(dc.getErrorMessage());
					}
					
					ApplicationHelper.logActivity(request, us, dc,ApplicationHelper.localize(us,"Deleted")+" "+ApplicationHelper.localize(us,"Fixed")
							+" "+ApplicationHelper.localize(us,"Asset")
							+" "+ApplicationHelper.localize(us,"with")+" ID:"+id);
					
					 us.setSuccessMessage("Fixed Asset with ID: "+id+"  Deleted ");
				} catch (SQLException ex) {
					ApplicationHelper.handleSqlException(dc.getConnection(), ex,us,getServletInfo());
				}catch(Exception e){
					us.setErrorMessage(e.getMessage());
				}
			
			
			// sb stays empty, so the page reports the outcome only through the session's success
			// or error message.
			ApplicationHelper.renderPage(request, response, dc, us, ApplicationHelper.localizeCaption(us,"Delete  Fixed Asset"), sb,rpMode);
	}

	

	@Override
	public String getServletInfo() {
	return "Fin_FixedAssetsDel";
	}
}
