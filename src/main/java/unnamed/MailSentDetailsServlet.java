/*
 * Shows one sent memo belonging to the current user. For any rpMode outside 1–5 it loads the
 * messagesent row matching the posted ID and the user's SenderID. It then renders the send time
 * with an Edit/Resend link to IMail_compose.jsp that carries the receivers, subject and body path,
 * followed by the receivers, the subject and the body read from a file under the ClientResPath
 * setting.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_sentdetails", urlPatterns = { "/IMail_sentdetails", "/IMail_sentdetails.jsp" })
public class MailSentDetailsServlet extends ApplicationServlet
{
@Override
public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection connection, UserSession session)
{
		ApplicationHelper.checkAccess(request, response, session, connection);
  ApplicationHelper.checkAccess(request, session, connection,"46",true);
	ApplicationHelper.getScriptName(request);
	String
		html="";
	StringBuilder pageContent= new StringBuilder();
			
	int
		formMode=ApplicationHelper.getIntParam(request,"rpMode");
	switch(formMode)
	{
		case 1:
		case 2:
		case 3:
        case 4:
        case 5:
				break;
        	
		default:
            {
               // The ID is parsed as a long and turned back into text, so " 42 " becomes "42",
               // while a non-numeric ID throws NumberFormatException here.
               String id= String.valueOf(Long.parseLong(ApplicationHelper.getParam(request,"ID").trim()));
/* create table contents view */ 				QueryResult data_table = connection.executeQuery("SELECT * FROM `messagesent` where `SenderID`="+ session.getUserId()+ "" + " and `ID`="+id+""); data_table.next(); 
ApplicationHelper.appendHtml(pageContent, new StringBuilder()
                .append("<table class=\"table table-condensed table-striped\" ><tr>")
                .append("<td>").append(ApplicationHelper.localize(session,"Date/Time Sent")).append(": </td>")
            	.append("<td>").append(ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(),data_table.getString("DateTime")+" "+data_table.getString("DateTime_")))
              .append("<a href=\"IMail_compose.jsp?RID=").append(ApplicationHelper.encodeForUrl(data_table.getString("ReceiverIDS")))
              .append("&Subject=").append(ApplicationHelper.encodeForUrl(data_table.getString("Subject")))
              .append("&Path=").append(ApplicationHelper.encodeForUrl(data_table.getString("Path")))
              .append(" \" title=\"Edit This Message\">").append(ApplicationHelper.localize(session,"Edit/Resend")).append("</a>       </td>")
            
				.append("</tr>").append("<tr>").append("<td>").append(ApplicationHelper.localize(session,"Receiver ID(S)")).append(": </td>")
				.append("<td>").append(ApplicationHelper.escapeHtml(data_table.getString("ReceiverIDS"))).append("\n")
				.append("</td>")
                .append("</tr>")
				.append("<tr class=\"od\">")
				.append("<td>").append(ApplicationHelper.localize(session,"Subject")).append(": </td>")
				.append("<td>").append(" ").append(ApplicationHelper.escapeHtml(data_table.getString("Subject"))).append("\n")
				.append("</td>")
                .append("</tr>")
				.append("<tr>").append("<td colspan='2'>")
				.append("<div  class=\"messageview\">").toString());
				   // The memo body is kept in a file rather than in the row; its path is the
				   // ClientResPath setting, then /ClientRes/, then the stored Path value.
				   String filepath = session.settings.getProperty("ClientResPath")+"/ClientRes/"+data_table.getString("Path");
                    ApplicationHelper.appendFileContents(pageContent,filepath);                  
                ApplicationHelper.appendHtml(pageContent,"</div>" + "</td>" + "</tr>"   + "</table>");
                data_table.close() ;
            }
		
	}
ApplicationHelper.renderPage(request,response,connection,session, ApplicationHelper.localize(session,"Sent Memo Details"),pageContent,formMode);
}
@Override
public String getServletInfo()
{
return "IMail_sentdetails";
}
}
