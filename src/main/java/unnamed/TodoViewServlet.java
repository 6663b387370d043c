/*
 * Lists the current user's unfinished to-do items dated today by the database's UTC date, newest
 * first. Each item is shown as a table row with its time, its escaped text and a link to mark it
 * done. Output is buffered and written after the HTML headers and optional caching are set.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_TodoView", urlPatterns = {"/Dash_TodoView", "/Dash_TodoView.jsp"})
public class TodoViewServlet extends ApplicationServlet {
    
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  {
        ApplicationHelper.checkAccess(request, response, session, db, 2);
        // Access to this list requires privilege on module "48".
        ApplicationHelper.checkModulePrivilege(request, session, db,"48", false, false);
        // Variable declarations and initialization
        StringBuilder response1=new StringBuilder(); 
        String sql=""; 
        String scriptName=ApplicationHelper.getScriptName(request); 
        // Construct table headings
        ApplicationHelper.appendHtml(response1,"<table  class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\"  >"+
        "<thead>       <tr><th>"+ApplicationHelper.translate(session, "Time")+"</th>"+
        "<th colspan=\"2\" >"+ApplicationHelper.translate(session, "Task")+"</th>"+
        "       </tr>"+
        "</thead>"+
        "       <tbody>");
        // Rows are limited to the session user, items without a DateDone, and a Date whose day
        // equals UTC_DATE(). MySQL's '%r' format gives a 12-hour time such as "02:05:09 PM".
        sql="SELECT `ID`, DATE_FORMAT(`Date`,'%r') as `DateTime`, `Todo` FROM `todo` where  `UserID`='"+session.getUserId()+"'"
                +" and `DateDone` is null and   Date(`Date`) = UTC_DATE() ";
        // Execute the query and loop through records
        int i=0;
        int rowNo=0;
        String rowClass[]={"odd","even"};
        // Ordering is appended at query time, so the newest item of the day comes first.
        QueryResult rs = db.query(sql+" order by   `Date` DESC");
        // rowNo flips before each row, so rows alternate starting with "even".
        while (rs.next()) {
            if(rowNo==1){
                rowNo=0;
            }else{
                rowNo=1;
            } 
            i++;
            // Print table rows
            ApplicationHelper.appendHtml(response1,"<tr class=\""+rowClass[rowNo]+"\">"+
            "<td>"+(rs.getString("DateTime"))+"</td>"+
            "<td>"+ApplicationHelper.escapeHtml(rs.getString("Todo"))+"</td>"+
            "<td class=\"hideonprint\"><a href=\"User_TodoDone.jsp?_durl=1&ID="+rs.getString("ID")+"\">"+
            ApplicationHelper.translate(session, "Done ")+"</a></td>"+
		
            "\t   </tr>" );
        }
        rs.close();
        // Close the table and write outputs
        
        ApplicationHelper.appendHtml(response1,"</tbody>"+
        "     </table>");
        // Write output and set headers
        ApplicationHelper.setHtmlHeaders(response);
        // The five-minute cache header applies only when the session enables caching.
        if(session.useCache) ApplicationHelper.setCache5Minutes(response); 
        ApplicationHelper.writeOutput(response.getWriter(),response1);
    }
    
    @Override
    public String getServletInfo() {
        return "Dash_TodoView";
    }
}
