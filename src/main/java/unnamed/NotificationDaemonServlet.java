package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

@WebServlet(name = "NotificationDaemon", urlPatterns = {"/NotificationDaemon",  "/NotificationDaemon.jsp" })
public class NotificationDaemonServlet extends ApplicationServlet{

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccessWithLevel(request, response, session, db, 3, false);
        // Without privilege 145 the method returns before any headers or body are written here, so
        // no JSON array is sent.
        if(!session.hasPrivilege(145)) return;
        
        ApplicationHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        int nbMinutes=3, totalRecords=0;
        JSONObject jo;
        JSONArray output= new JSONArray();   
        QueryResult res;
        //find recorded notifications
        String sql="SELECT * FROM `notificationqueue` where  `UserID`="+session.getUserId()+" ";
        res = db.query(sql+" and   `CreatedTime` >=Date_SUB(UTC_TIMESTAMP(),interval 12 HOUR) order by  `CreatedTime` desc ");

        if(res.getColumnTotal()>0){
            while(res.next()){
                totalRecords++;
                jo= new JSONObject(); 
                jo.put("type", "noti"); 
                // When isPresent rejects DetailsLink, the link becomes an empty string, so every
                // entry still has a link field.
                jo.put("link", (ApplicationHelper.isPresent(res.getString("DetailsLink"))?res.getString("DetailsLink"):"")); 
                jo.put("data", res.getString("Message")); 
                output.put(jo); 
            }
            res.release();
        }
      
        //check todo for user  
        sql="SELECT  `Todo` FROM `todo` where  `UserID`='"+session.getUserId()+"' and `DateDone` is null ";
        sql+="and   `Date` >= Date_SUB(UTC_TIMESTAMP(),interval "+nbMinutes+" minute) and `Date` <= Date_ADD(UTC_TIMESTAMP(),interval "+nbMinutes+" minute) ";
        res = db.query(sql+" order by   `Date` DESC");
        if(res.getColumnTotal()>0){
            while (res.next()) { 
                totalRecords++;
                jo=new JSONObject(); 
                jo.put("type", "todo");
                jo.put("link", "");
                jo.put("data", res.getString("todo"));
                output.put(jo); 
            }
            res.release();          
        }

        //check user announcements
       sql = "SELECT `Subject`, `Body` FROM `userannouncements` where  `ShowFrom`>= Date_SUB(UTC_TIMESTAMP(),interval "+nbMinutes+" minute) ";
       sql+=" and `ShowFrom`<= UTC_TIMESTAMP() ";
        res = db.query(sql+" order by   `LastUpdate` DESC");
        if(res.getColumnTotal()>0){
            while (res.next()) { 
                totalRecords++;
                jo=new JSONObject(); 
                jo.put("type", "ann");
                jo.put("link", ""); 
                jo.put("data", "ANNOUNCEMENT: "+res.getString("Subject")+ "<br/>"+res.getString("Body"));
                output.put(jo); 
            }
             res.release();
        }
        //find who was assigned appointment
        if(session.getRole()==1 && session.hasPrivilege(164)){
            Map<String, String> whereClauseField = new HashMap();
            whereClauseField.put("StaffID", session.getStaffId()+"");
            sql="SELECT "+SqlBuilder.staffAppointmentsQuery(whereClauseField);
            // Only appointments on today's UTC date are included, with times from now up to 6
            // minutes ahead (for example 14:00 to 14:06), ordered earliest first.
            res = db.query(sql+" and  `DateAppointment`=UTC_DATE() "
                    + "and `DateAppointment_` between  UTC_TIME() and Date_ADD(UTC_TIME(),interval "+(nbMinutes*2)+" minute)"
                    + " order by   `DateAppointment_` ASC");
            if(res.getColumnTotal()>0){

                while (res.next()) { 
                    totalRecords++;
                    String msg=res.getString("Service")+" for "+res.getString("CustomerName")+" by "
                                    +ApplicationHelper.formatTime(session.dateFormat, res.getString("DateAppointment_"));
                    jo=new JSONObject(); 
                    jo.put("type", "noti");
                    // The link opens the booking details page for the appointment's ID.
                    jo.put("link", "ServiceBooking_Details.jsp?_durl=1&ID="+res.getString("ID")+""); 
                    jo.put("data", msg );
                    output.put(jo);
                } 
                res.release();          
            }
        }
        // This delete runs after all reads, so the queued rows just returned are removed. Because
        // the two conditions are joined with OR, it also removes every user's queued rows older
        // than 24 hours.
        db.executeStatement("delete FROM `notificationqueue` where `UserID`="
            +session.getUserId()+" OR  `CreatedTime` <=Date_SUB(UTC_TIMESTAMP(),interval 24 HOUR)");
        
        ApplicationHelper.setJsonHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        PrintWriter out1 = response.getWriter();
        ApplicationHelper.printLine(out1, output.toString()); 
    }       

    @Override
    public String getServletInfo() {
        return "NotificationDaemon";
    }
                        
}
