/*
 * Lists the other users who currently count as online. A user counts as online when a session row
 * for them was updated within the session timeout, measured in UTC minutes. Each listed user is
 * joined to their staff record and department to show a name, designation and department. Each row
 * also carries a memo link addressed to that user. Output is buffered and written after the
 * headers.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_WhoIsOnline", urlPatterns = {"/Dash_WhoIsOnline", "/Dash_WhoIsOnline.jsp"})
public class WhoIsOnlineServlet extends ApplicationServlet {
    
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  {
        ApplicationHelper.checkAccess(request, response, session, db, 2);
        // Access to this list requires privilege on module "21".
        ApplicationHelper.checkModulePrivilege(request, session, db,"21", false, false);
        // Variable declarations and initialization
        StringBuilder response1=new StringBuilder(); 
        String sql=""; 
        String scriptName=ApplicationHelper.getScriptName(request); 
        // Construct table headings
        ApplicationHelper.appendHtml(response1,"<table class=\"table table-condensed table-striped table-hover advtablesorter  removeifemptybody\" >"+
        "   \t<thead>       <tr><th></th> "+    
        "    <th>"+session.getCompanyIdLabel()+"-ID</th>"+
        "     <th>"+ApplicationHelper.translate(session,"Name")+"</th>"+
        "    <th>"+ApplicationHelper.translate(session,"Designation")+"</th>"+
        "    <th>"+ApplicationHelper.translate(session,"Dept")+"</th>"+
        "       </tr>"+
        "       </thead>"+
        "       <tbody>");
        // Execute the query and loop through records
        int i=0;
        int rowNo=0;
        String rowClass[]={"odd","even"};
        // DISTINCT collapses identical rows, so a user with several recent session rows appears
        // once. The current user is excluded, and with a timeout of 20 only sessions updated in
        // the last 20 minutes count.
        QueryResult rs = db.query(
                sql="SELECT DISTINCT `session`.`UID`,`staff`.`Title`,`staff`.`FirstName`,`staff`.`LastName`,`staff`.`Designation`,`depts`.`Name` as `Depts`"
                + "FROM `session`,`users`,`staff`,`depts` where `session`.`UID`!='"+session.getUserId()+"' "
                + " and `users`.`StaffID`=`staff`.`ID` "
                + " and `users`.`UID`=`session`.`UID` "
                + " and `staff`.`DeptID`=`depts`.`ID` "
                +" and `session`.`LastUpdated` > DATE_SUB(UTC_TIMESTAMP(), INTERVAL "+session.getSessionTimeout()+" MINUTE)");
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
            "<td>");
            
            // The memo link passes the UID as RID. Title, first name and last name are each
            // escaped and joined with single spaces.
            ApplicationHelper.appendHtml(response1,"<a href=\"IMail_compose.jsp?RID="+rs.getString("UID")+"\" title=\"Send Memo\"><img class=\"taskicon\" src=\"res/img/imail.gif\" alt=\"Memo\"></a>"+
            "</td>"+
            "<td>"+rs.getString("UID")+"</td>"+
            "<td>"+ApplicationHelper.escapeHtml(rs.getString("Title"))+" "+ApplicationHelper.escapeHtml(rs.getString("FirstName"))+" "+ApplicationHelper.escapeHtml(rs.getString("LastName"))+"</td>"+ 		
            "<td>"+ApplicationHelper.escapeHtml(rs.getString("Designation"))+"</td>"+
            "<td>"+ApplicationHelper.escapeHtml(rs.getString("Depts"))+"</td>"); 
			
            // The row is closed in a separate append after its cells.
            ApplicationHelper.appendHtml(response1,"</tr>");
        }
        rs.close(); 
        // Close the table and write outputs
        ApplicationHelper.appendHtml(response1,"</tbody>"+
        "     </table>");
        // Write output and set headers
        ApplicationHelper.setHtmlHeaders(response);
        // The cache header is added only when the session enables caching, after the HTML headers.
        if(session.useCache) ApplicationHelper.setCache5Minutes(response); 
        ApplicationHelper.writeOutput(response.getWriter(),response1);
    }

    @Override
    public String getServletInfo() {
        return "Dash_BankAccView";
    }
}
