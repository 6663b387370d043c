/*
 * Lists the current user's scheduled SMS records as an HTML table and handles deleting one of
 * them, after an access check and a check of module privilege 212. Only the default rpMode branch
 * does any work. It first deletes the record named by ID when a del parameter is given, then
 * queries and renders the user's schedules, with a delete link back to this page on each row. The
 * table goes to ApplicationHelper.renderPage with the translated title and rpMode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_SMS_ViewSchedules", urlPatterns = {"/User_SMS_ViewSchedules", "/User_SMS_ViewSchedules.jsp"})
public class ViewSchedulesServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db); 
        ApplicationHelper.checkModulePrivilege(request, session, db,"212",true);
        ApplicationHelper.getScriptName(request);
        String dataID= "";
        StringBuilder html= new StringBuilder();
        // rpMode values 1 to 5 fall into empty cases, so for those values the page is rendered
        // with an empty body.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String sql="";
        
        switch(rpMode){
            case 1:
            break;
            case 2:
            break;
            case 3:
            break;
            case 4:
            break;
            case 5:
            break;
            default: 
                 if(ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "del"))){
                try {
                    dataID = ApplicationHelper.getStringParam(request, "ID");
                     // The delete is limited to the session user's own rows, so an ID that belongs
                     // to another user removes nothing; the confirmation message is still added
                     // whenever no exception is thrown.
                     db.executeUpdate(" delete from `smsschedules` where `UserID`="+session.getUserId()+" and `ID` ='"+ escapeSqlString(dataID) +"'");
                    session.addMessage("Scheduled SMS with id:" + dataID+ " deleted");

                } catch (SQLException e) {
                    ApplicationHelper.logError(db.getErrorLog(), e, session, getServletInfo());

                } catch (Exception e) {
                        session.addError(e.getMessage());
                }              

                }

           // Newest schedules come first, ordered by descending ID.
           sql="select * from `smsschedules` where `UserID`="+session.getUserId()+" order by `ID` desc  ";
            QueryResult res=db.query(sql);
            ApplicationHelper.appendHtml(html,"<table class=\"table table-condensed table-striped\">"
                       + "<thead><tr><th>S/N</th>"
                       + "<th>"+ApplicationHelper.translate(session, "Description")+"</th>"
                       + "<th>"+ApplicationHelper.translate(session, "Schedule DateTime")+"</th>"
                       + "<th>"+ApplicationHelper.translate(session, "Frequency")+"</th>"
                       + "<th>"+ApplicationHelper.translate(session, "Message")+"</th>"
                       + "<th>"+ApplicationHelper.translate(session, "Reciever")+"</th>"
                       + "<th>"+ApplicationHelper.translate(session, "Last Executed")+"</th>"
                       + "</tr>"
                       + "</thead><tbody>");
            // i numbers the rows from 1 for the S/N column.
            int i=0;
                        
       while(res.next()){
            i++;       
             // The frequency cell lists only the present fields among Min, Hou, Day, WeD and Mon;
             // for example, Min 30 and Hou 2 give Minutes: 30 followed by Hours: 2. When ToField
             // is present, the receiver shows as Field: {name} instead of the To value.
             ApplicationHelper.appendHtml(html,"<tr><td>"+i+"<a title=\"Delete Schedule Record\" "
                    + "href=\"User_SMS_ViewSchedules.jsp?del=1&ID="+ res.getString("ID") +"\">"
                    + "<img alt=\"Del\" src=\"res/img/no.gif\" class=\"taskicon\"></a></td>" 
                    + "<td>"+ ApplicationHelper.escapeHtml(res.getString("Description"))+"</td>"
                    + "<td>"+ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZoneId(), res.getString("ScheduleDateTime"))+"</td>"
                    + "<td>"+(ApplicationHelper.isPresent(res.getString("Min"))?"<br/>Minutes: "+res.getString("Min"):"")+
                             (ApplicationHelper.isPresent(res.getString("Hou"))?"<br/>Hours: "+res.getString("Hou"):"")+
                             (ApplicationHelper.isPresent(res.getString("Day"))?"<br/>Days: "+res.getString("Day"):"")+
                             (ApplicationHelper.isPresent(res.getString("WeD"))?"<br/>Week Days: "+res.getString("WeD"):"")+
                             (ApplicationHelper.isPresent(res.getString("Mon"))?"<br/>Months: "+res.getString("Mon"):"")+"</td>"
                    + "<td>"+ApplicationHelper.escapeHtml(res.getString("Message"))+"</td>"
                    + "<td>"+ (ApplicationHelper.isPresent(res.getString("ToField"))?"Field: {"+res.getString("ToField")+"}":res.getString("To")) +"</td>"
                    + "<td>"+ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZoneId(), res.getString("DateTimeLastExecuted"))+"</td>"
                    + "</tr>");
        }
        ApplicationHelper.appendHtml(html,"</tbody></table>");
        
        break;
       }
        
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,"View Scheduled SMS"), html, rpMode);
    }    

    @Override
    public String getServletInfo() {
        return "User_SMS_ViewSchedules";
    } 

    // Doubles backslashes and single quotes so the ID can sit inside the quoted SQL literal; for
    // example, a'b becomes a''b. A null input is returned unchanged.
    private static String escapeSqlString(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
}
