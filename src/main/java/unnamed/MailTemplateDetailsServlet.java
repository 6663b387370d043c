/*
 * Shows one e-mail template owned by the signed-in user. With a getbody parameter the buffer holds
 * only the contents of the template's stored file; otherwise it holds a details table with
 * creation time, ID, name, and Edit and Use links. Both branches look the template up by ID
 * together with the user's ID as SenderID. Modes 1 to 5 produce no content.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_Details", urlPatterns = {"/User_MailTemplate_Details","/User_MailTemplate_Details.jsp"})
public class MailTemplateDetailsServlet extends ApplicationServlet {
@Override
public void renderPage(HttpServletRequest request, HttpServletResponse response,
                               DbConnection db, UserSession session) {
    ApplicationHelper.checkAccess(request, response, session, db);
    ApplicationHelper.checkModulePrivilege(request,session, db, "82", true);
    ApplicationHelper.getScriptName(request);
    String title = ApplicationHelper.translate(session, "Email Template Details");
    StringBuilder buf = new StringBuilder();
    int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
   switch(rpMode)
  {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5: break;
    default:

    
		 // Only the presence of getbody selects the raw-body branch; its value is not used.
		 if (!(ApplicationHelper.isMissing(ApplicationHelper.getRawParam(request, "getbody")))) {
			String Rid =  ApplicationHelper.getParamValue(request, "ID");
			QueryResult results = db.query("SELECT * FROM `mailtemplate` where `SenderID`=" + session.getUserId() + " and `ID`=?", Rid);
			results.next();
			// Path is relative and is joined to ClientResPath plus "/ClientRes/", the folder the
			// create servlet writes template files into.
			ApplicationHelper.appendFileContents(buf, session.settings.getProperty("ClientResPath") + "/ClientRes/" + results.getString("Path") );
			results.close();
			}
		else
		{

			String itemID =  ApplicationHelper.getParamValue(request, "ID");
			QueryResult results = db.query("SELECT * FROM `mailtemplate` where `SenderID`=" + session.getUserId() + " and `ID`=?", itemID);
			results.next();

			ApplicationHelper.appendHtml(buf,
				"<table class=\"table\" ><tr><td>" + ApplicationHelper.translate(session, "Date/Time Created") + ": " + "</td>"
				+ "<td><span >   " + results.getString("DateTime") + "</span>"
				+ "   <a href=\"User_MailTemplate_Edit.jsp?_durl=1&ID=" + results.getString("ID") + " \" title=\"Edit this template\">"
				+ ApplicationHelper.translate(session, "Edit") + "</a> "
				+ "<a href=\"User_Mail.jsp?TID=" + results.getString("ID") + "&Subject=" + ApplicationHelper.encodeForUrl(results.getString("Name")) + " \" title=\"Use this template\">"
				+ ApplicationHelper.translate(session, "Use") + "</a> "
				+ "</td>"

				+ "</tr>"
				+ "<tr>" + "<td>ID:</td>" + "<td><span >   " + results.getString("ID") + "</span>" + "</td>"

				  + "</tr>"

				+ "<tr class=\"od\">" + "<td>" + ApplicationHelper.translate(session, "Name") + ": " + "</td>"
				+ "<td>" + "<span >   " + ApplicationHelper.escapeHtml(results.getString("Name")) + "</span>"
				+ "</td>"

				+ "</tr>"

				+ "<tr>" + "<td>" + ApplicationHelper.translate(session, "Body") + ": " + "</td>"
				+ "<td>" + "<div  class=\"messageview\">"
				+ "</div>"
				+ "</td>"

				+ "</tr></table>");

			results.close();

		}

      
    break;
  }
    ApplicationHelper.renderPage(request, response, db, session,title, buf, rpMode);
}

@Override
public String getServletInfo()
  {
    return "IMail_sentdetails";
  }
}
