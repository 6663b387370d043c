/*
 * Lists the signed-in user's scheduled e-mails as an HTML table, highest ID first, and deletes one
 * schedule when a del=1&ID link pointing back to this page is followed. Modes 1 to 5 produce no
 * content; only the default mode deletes and lists. Every mode finishes through
 * ApplicationHelper.renderPage with the translated title and the built buffer.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_Mail_ViewSchedules", urlPatterns = {"/User_Mail_ViewSchedules","/User_Mail_ViewSchedules.jsp"})
public class MailSchedulesViewServlet extends ApplicationServlet {

 @Override
 public void renderPage(HttpServletRequest request, HttpServletResponse response,
                               DbConnection db, UserSession session) {
    // The general access check and the module check for "82" both run before anything is read or
    // deleted.
    ApplicationHelper.checkAccess(request, response, session, db);
    ApplicationHelper.checkModuleAccess(request,session, db, "82", true);
    ApplicationHelper.getScriptName(request);
    String title = ApplicationHelper.translate(session, "View Scheduled E-Mail");

    StringBuilder buf = new StringBuilder();
    int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

    switch (rpMode) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
  break;
      default: {

	
		// Only the presence of a del value matters; the delete runs before the listing query, so
		// the removed row is already absent from the table rendered in the same response.
		if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "del"))) {
		try
		{String idp =  ApplicationHelper.getParam(request, "ID");
		// The UserID condition limits the delete to schedules owned by the current session's user.
		db.execute(" delete from `mailschedules` where `UserID`=" + session.getUserId() + " and `ID` ='" + idp + "'");
		session.addMessage("Scheduled E-Mail with id:" + idp + " deleted");
		}
		 catch(SQLException ex)
		{
		// SQL failures go to the shared SQL error handler and other failures become a session
		// error; in both cases the listing below still renders.
		ApplicationHelper.handleSqlError(db.getDebugInfo(), ex, session, getServletInfo());
		}
		catch(Exception ex)
		{session.addError(ex.getMessage());}
		}

     QueryResult results = db.query("select * from `mailschedules` where `UserID`=" + session.getUserId() + " order by `ID` desc  ");


	 ApplicationHelper.appendHtml(buf,"<table class=\"table table-condensed table-striped\">"
	+"<thead><tr><th>S/N</th><th>" + ApplicationHelper.translate(session, "Description")+"</th>"
	+"<th>" + ApplicationHelper.translate(session, "Schedule DateTime")+"</th>"
	+"<th>" + ApplicationHelper.translate(session, "Frequency")+"</th>"
	+"<th>" + ApplicationHelper.translate(session, "Subject")+"</th>"
	+"<th>" + ApplicationHelper.translate(session, "Message")+"</th>"
	+"<th>" + ApplicationHelper.translate(session, "Reciever")+"</th>"
	+"<th>" + ApplicationHelper.translate(session, "Last Executed")+"</th>"
	+"</tr>"
	+"</thead><tbody>");

	int count=0;

      while (results.next()) {count++;
	

	  // S/N is the 1-based row counter, followed by the delete link carrying this row's ID.
	  ApplicationHelper.appendHtml(buf,"<tr><td>"+count
	+"<a title=\"Delete Schedule Record\" href=\"User_Mail_ViewSchedules.jsp?del=1&ID="+results.getString("ID")+"\">"
	+"<img alt=\"Del\" src=\"res/img/no.gif\" class=\"taskicon\"></a></td>"
	+"<td>"+ApplicationHelper.escapeHtml(results.getString("Description"))+"</td>"
	+"<td>"+ApplicationHelper.formatDate(session.locale,session.getTimeZone(), results.getString("ScheduleDateTime"))+"</td>"

	+"<td>" 
	+(ApplicationHelper.isPresent(results.getString("Min")) ? "<br/>Minutes: "+results.getString("Min") : "")
	+(ApplicationHelper.isPresent(results.getString("Hou")) ? "<br/>Hours: "+results.getString("Hou") : "")
	+(ApplicationHelper.isPresent(results.getString("Day")) ? "<br/>Days: "+results.getString("Day") : "")
	+(ApplicationHelper.isPresent(results.getString("WeD")) ? "<br/>Week Days: "+results.getString("WeD") : "")
	+(ApplicationHelper.isPresent(results.getString("Mon")) ? "<br/>Months: "+results.getString("Mon") : "")
	+"</td>"

	+"<td>"+ApplicationHelper.escapeHtml(results.getString("Subject"))+"</td>"
	+"<td>"+ApplicationHelper.escapeHtml(results.getString("Message"))+"</td>"
	+"<td>" + ApplicationHelper.translate(session, "Field")+": {"+results.getString("ToField")+"}</td>"
	+"<td>"+ApplicationHelper.formatDate(session.locale,session.getTimeZone(), results.getString("DateTimeLastExecuted"))+"</td></tr>"
	);
    

}

 ApplicationHelper.appendHtml(buf,"</tbody></table>");
}
  break;
  }
  

  ApplicationHelper.renderPage(request, response, db, session,title, buf, rpMode);
    }

  @Override
  public String getServletInfo() {
    return "User_Mail_ViewSchedules";
  }

}
