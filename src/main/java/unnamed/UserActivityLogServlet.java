/*
 * Lists user activity log entries with filters and paging. Modes 1 to 3 read filters from the
 * request and put each non-empty one into a map for `SqlBuilder.userActivityLogQuery`. They then
 * wrap that query with the select columns and clause from `createPaging`, run it once and write
 * each row as an HTML table row (mode 1), an XML `Result` element (mode 2) or a JSON record (mode
 * 3). Page navigation and a record count follow the rows. Any other mode builds the filter form.
 * The `TrackGeoLocation` setting controls both the `getgeo` query key and the extra geo column in
 * HTML.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_UserActivitylog", urlPatterns = {"/Admin_UserActivitylog","/Admin_UserActivitylog.jsp"})
public class UserActivityLogServlet extends ApplicationServlet {
	
    @Override
	public java.lang.String getServletInfo(){
        return "Admin_UserActivitylog";
    }
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both access checks run before any filter is read or any query runs. The second check
        // uses the fixed code "23" with a true flag.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "23", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder pagebuffer = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:         // HTML
            case 2:         // XML
            case 3:
				
            	String filterLocationID = ApplicationHelper.getDefaultLocationId(request, session, db);
                String filterStartDate = ApplicationHelper.getStartDate(request, session);
                String filterStopDate = ApplicationHelper.getStopDate(request, session);
                // Whether a filter is set is tested on `getParameter`, but its value is taken from
                // `getParam`. An unset filter becomes "" and so is left out of the map below.
                String filterUserID = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "UserID")) ? ApplicationHelper.getParam(request, "UserID") : "";
                String filterEvent = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Event")) ? ApplicationHelper.getParam(request, "Event") : "";
                String filterIP = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "IP")) ? ApplicationHelper.getParam(request, "IP") : "";
                String filterSystemName = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "SystemName")) ? ApplicationHelper.getParam(request, "SystemName") : "";
                
                Map<String, String> lmap = new HashMap<>();
                // Each filter goes into the map only when non-empty, so a missing filter places no
                // constraint on the query.
                if(ApplicationHelper.isNotEmpty(filterStartDate))lmap.put("startDate", filterStartDate);
                if(ApplicationHelper.isNotEmpty(filterStopDate))lmap.put("stopDate", filterStopDate);
                if(ApplicationHelper.isNotEmpty(filterLocationID))lmap.put("LocationID", filterLocationID);
                if(ApplicationHelper.isNotEmpty(session.locationIds))lmap.put("LocationIDs", session.locationIds);
                if(ApplicationHelper.isNotEmpty(filterUserID))lmap.put("UserID", filterUserID);
                if(ApplicationHelper.isNotEmpty(filterEvent))lmap.put("Event", filterEvent);
                if(ApplicationHelper.isNotEmpty(filterIP))lmap.put("IP", filterIP);
                if(ApplicationHelper.isNotEmpty(filterSystemName))lmap.put("SystemName", filterSystemName);
                // The same `TrackGeoLocation` value decides the geo header and the geo cell below,
                // so the HTML header and row column counts stay equal.
                if(session.getIntSetting("TrackGeoLocation")==1) lmap.put("getgeo", "1");
                
                // `orderby` is set to "1" for every query this page builds.
                lmap.put("orderby", "1");
                
                // The paging object supplies the leading select columns and the trailing clause:
                // "SELECT " + columns + base query + " " + `whereClause`.
                QueryParts lpo = ApplicationHelper.createPaging(request, session);
                String lquery = "SELECT "+lpo.getSelectColumns()+SqlBuilder.userActivityLogQuery(lmap);
                lquery += " "+ lpo.whereClause;
                QueryResult lrs = db.executeQuery(lquery);
                // `count` counts the rows written on this page. It numbers the XML and JSON
                // records and feeds every totals line.
                int count = 0;
                if(rpMode==1){

                    // The header cells must stay in the same order as the cells of each row below:
                    // ID, Date, Start Time, Finish Time, user, IP, Event, Browser/System, then the
                    // optional geo column.
                    ApplicationHelper.appendHtml(pagebuffer,  ""
                    		+ "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                    		+ "<thead>"
                    		+ "<tr>"
                    		+ "<th  class=\"aggregateable  aggregatecount\" st=\"1\">ID</th>"
                    		+ "<th  class=\"aggdate\" st=\"3\">"+ApplicationHelper.localize(session,"Date")+"</th>"
                    		
                    		+ "<th  class=\"aggdate\" st=\"4\">"+ApplicationHelper.localize(session,"Start Time")+"</th>"
                    		+ "<th  class=\"aggdate\" st=\"4\">"+ApplicationHelper.localize(session,"Finish Time")+"</th>"
                    		+ "  "
                    		+ "<th  st=\"5\">"+ApplicationHelper.localize(session,session.getUserLabel())+"</th>"
                    		+ "<th  st=\"0\">"+ApplicationHelper.localize(session,"IP")+"</th>"
                    		+ "<th  st=\"0\">"+ApplicationHelper.localize(session,"Event")+"</th>"
                    		+ "<th  st=\"0\">"+ApplicationHelper.localize(session,"Browser/System")+"</th>"
                    		+ ""+(
                			(session.getIntSetting("TrackGeoLocation")==1)?"<th  st=\"0\">"+ApplicationHelper.localize(session,"Geo Location")+"</th>":""
                			)+""
                			+ "</tr>"
                			+ "</thead>"
                			
                			+ "<tbody>"
                			+ ""
                			);
                }
                // XML output opens `<data>` and adds the page navigation worked out from the full
                // query; the element is closed after the loop.
                if(rpMode==2) ApplicationHelper.appendHtml(pagebuffer, ""+"<data>"+ApplicationHelper.pageNavXml(session, db, lpo, lquery));
                // JSON output opens an object with status, navigation and a `records` array; both
                // are closed after the loop.
                if(rpMode==3) ApplicationHelper.appendHtml(pagebuffer, "{\"status\":\"1\","+ApplicationHelper.pageNavJson(session, db, lpo, lquery)+",\"records\":[");
                // With privilege 24 the user cell becomes a link to `Admin_UserDetails.jsp` for
                // that UserID; without it the cell is plain `ID:Name` text. XML rows also carry
                // this flag as `CanViewDetails`.
                int canViewDetails=session.hasPrivilege(24)?1:0;
                while(lrs.next()){
                	// `count` is incremented before any mode check, so the first record gets SN 1
                	// in every mode.
                	count++;if(rpMode==1)
                     ApplicationHelper.appendHtml(pagebuffer,  ""
                        +"<tr>"
                        +"<td>"+lrs.getString("ID")+"</td>"
                        +"<td>"+ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(), lrs.getString("DateTime"), lrs.getString("StartTime"))+"</td>"
                        
                        +"<td>"+ApplicationHelper.formatTime(session.timeZone,lrs.getString("StartTime"))+"</td>"
                        +"<td>"+ApplicationHelper.formatTime(session.timeZone,lrs.getString("FinishTime"))+"</td>"
                        
                        +"<td>"+((canViewDetails==0)?
                    		(lrs.getString("UserID")+":"+ApplicationHelper.escapeHtml(lrs.getString("StaffName"))):
                    		("<a href='Admin_UserDetails.jsp?_durl=1&ID="+lrs.getString("UserID")+"' title='Details of "+session.getUserLabel()+" with ID="+lrs.getString("UserID")+"'>"+lrs.getString("UserID")+":"+ApplicationHelper.escapeHtml(lrs.getString("StaffName"))+"</a>")
                    		)+"</td>"
                        
                        +"<td>"+ApplicationHelper.escapeHtml(lrs.getString("IP"))+"</td>"
                        +"<td>"+lrs.getString("Event")+"</td>    "
                        +"<td>"+ApplicationHelper.escapeHtml(lrs.getString("SystemName"))+"</td>    "
                        + (
                			(session.getIntSetting("TrackGeoLocation")==1)?
							("<td>"+lrs.getString("AreaCity")+"</td>"+""): 	""
                		)
                        +"</tr>"
                    );
                    // XML rows carry `Duration` and `CanViewDetails`, which the HTML table does
                    // not show.
                    if(rpMode==2) ApplicationHelper.appendHtml(pagebuffer, ""
                    
                    +"<Result "
                    +"SN=\""+(count)+"\" "
                    +"ID=\""+lrs.getString("ID")+"\" "
                    
                    +"Date=\""+ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(), lrs.getString("DateTime"), lrs.getString("StartTime"))+"\" "
                    
                    +"StartTime=\""+ApplicationHelper.formatTime(session.timeZone,lrs.getString("StartTime"))+"\" "
                    +"FinishTime=\""+ApplicationHelper.formatTime(session.timeZone,lrs.getString("FinishTime"))+"\" "
                    +"Duration=\""+lrs.getString("Duration")+"\" "
                    
                    +"UserID=\""+lrs.getString("UserID")+"\" "
                    +"StaffName=\""+ApplicationHelper.escapeXml(lrs.getString("StaffName"))+"\" "
                    
                    +"IP=\""+lrs.getString("IP")+"\" "
                    +"SystemName=\""+lrs.getString("SystemName")+"\" "
                    +"Event=\""+lrs.getString("Event")+"\" "
                    +"CanViewDetails=\""+(canViewDetails)+"\" "
                    +"/>\t"
                    );
                    // A comma goes before every record except the first (`count==1`). Three rows
                    // therefore give `{…},{…},{…}` with no leading or trailing comma.
                    if(rpMode==3) ApplicationHelper.appendHtml(pagebuffer, ""
                    
                    +((count==1)?"":",")+"{"
                    +"\"SN\":\""+(count)+"\" "
                    +",\"ID\":\""+lrs.getString("ID")+"\" "
                    
                    +",\"Date\":\""+ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(), lrs.getString("DateTime"), lrs.getString("StartTime"))+"\" "
                    
                    +",\"StartTime\":\""+ApplicationHelper.formatTime(session.timeZone,lrs.getString("StartTime"))+"\" "
                    +",\"FinishTime\":\""+ApplicationHelper.formatTime(session.timeZone,lrs.getString("FinishTime"))+"\" "
                    +",\"Duration\":\""+lrs.getString("Duration")+"\" "
                    
                    +",\"UserID\":\""+lrs.getString("UserID")+"\" "
                    +",\"StaffName\":\""+ApplicationHelper.escapeText(lrs.getString("StaffName"))+"\" "
                    
                    +",\"IP\":\""+ApplicationHelper.escapeJson(lrs.getString("IP"))+"\" "
                    +",\"SystemName\":\""+ApplicationHelper.escapeJson(lrs.getString("SystemName"))+"\" "
                    +",\"Event\":\""+ApplicationHelper.escapeText(lrs.getString("Event"))+"\" "
                    
                    +"}"
                    );
                }
                // After the rows, HTML mode closes the table, then adds page navigation and a
                // "Total Records" header showing this page's count.
                if(rpMode==1){
                    ApplicationHelper.appendHtml(pagebuffer,  ""+(
                    		"</tbody></table></div>")
                   		);
                    ApplicationHelper.appendHtml(pagebuffer,  ApplicationHelper.pageNavHtml(session, db, lpo, lquery));
                    ApplicationHelper.appendHtml(pagebuffer,  ApplicationHelper.buildTotalsHeader(session, lpo, ApplicationHelper.localize(session,"Total Records"), ApplicationHelper.formatCount((double) count)));
                
                }
                // `TotalEvents` is the number of rows written on this page, formatted by
                // `formatCount`.
                if(rpMode==2) ApplicationHelper.appendHtml(pagebuffer,  ""
                    +"<Totals TotalEvents=\""+ApplicationHelper.formatCount((double) count)+"\"/>"
                    +"</data>");
                // Closes the `records` array and the object. `recordcount` holds the raw page
                // count.
                if(rpMode==3) ApplicationHelper.appendHtml(pagebuffer,  ""
                    +"],\"recordcount\":\""+(count)+"\" "
                    +"}"
                    );

                // The result set is closed once, after output in every mode.
                lrs.close();
                break;
            default:
            
				// Unlike the curve page, no callback arguments are passed to the chart scripts
				// here.
				ApplicationHelper.appendChartScripts(pagebuffer, session, scriptName, new String[0]);
				ApplicationHelper.appendEmptyDateRange(pagebuffer, session);
				ApplicationHelper.appendLocationFilter(pagebuffer, session);
                
                // Unlike the curve page, the picker is given no current UserID value.
                ApplicationHelper.appendUserPicker(pagebuffer, session, "userpicker", "UserID", ApplicationHelper.localize(session,session.getUserLabel())+"-ID", new String[0]);
                // The input names IP, SystemName and Event match the parameter names that modes 1
                // to 3 read.
                ApplicationHelper.appendFilterInput(pagebuffer, session, "IP", "IP");
                ApplicationHelper.appendFilterInput(pagebuffer, session, "SystemName", ApplicationHelper.localize(session,"Browser/System"));
                ApplicationHelper.appendFilterInput(pagebuffer, session, "Event", ApplicationHelper.localize(session,"Event"));
                ApplicationHelper.appendChartScript(pagebuffer, session, scriptName);
                
                break;
        }
        // The title joins the localized "View", the localized user label followed by "s", and the
        // localized "Activity Log".
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session,"View")+" "+ApplicationHelper.localize(session,session.getUserLabel())+"s "+ApplicationHelper.localize(session,"Activity Log"), pagebuffer, rpMode);
    }
}
