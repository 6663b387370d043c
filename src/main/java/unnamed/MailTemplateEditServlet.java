/*
 * Edits a saved e-mail template. The default mode loads the user's template by ID into a form with
 * a read-only ID, the name and a textarea filled from the template's file, posting back with
 * rpMode 5. Modes 4 and 5 overwrite that same file with the submitted body and update only the
 * name in mailtemplate, so Path and DateTime keep their created values. Modes 1 to 3 render
 * nothing.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_Edit", urlPatterns = {"/User_MailTemplate_Edit","/User_MailTemplate_Edit.jsp"})
public class MailTemplateEditServlet extends ApplicationServlet {
 @Override
 public void renderPage(HttpServletRequest request, HttpServletResponse response,
                               DbConnection db, UserSession session) 
  {
  ApplicationHelper.checkAccess(request, response, session, db);
  ApplicationHelper.checkModulePrivilege(request,session, db, "82", true);
  String scriptName = ApplicationHelper.getScriptName(request);
  String title = ApplicationHelper.translate(session, "Edit E-Mail Template");
  StringBuilder buf = new StringBuilder();
  int rpMode =  ApplicationHelper.getRpMode(request,"rpMode");


  switch(rpMode)
  {
    case 1:
    case 2:
    case 3:

    break;
    case 4:
    case 5:
      //fall through
     try
      {


  // The request is verified before input is read; recordSubmission runs only after the file write
  // and the update both succeed.
  ApplicationHelper.verifyRequest(request,db,session);

	String Rid = ApplicationHelper.getParam(request, "ID");
	String name =  ApplicationHelper.getParam(request, "Name");
        String body = ApplicationHelper.getBodyParam(request, "body");

	// ID, Name and body are all required; otherwise the ValidationException message ends up as a
	// session error.
	if (ApplicationHelper.isMissing(Rid) || ApplicationHelper.isMissing(name)  || ApplicationHelper.isMissing(body)) 
		 throw new ValidationException ("Either  ID or Body or Name not provided");

	
	String pathFile = session.settings.getProperty("ClientResPath") + "/ClientRes/";

	// Restricting the lookup to the current SenderID means the Path written below comes from one
	// of this user's own templates.
	QueryResult results = db.query("SELECT * FROM `mailtemplate` where `SenderID`=" + session.getUserId() + " and `ID`='" + ApplicationHelper.escapeSql(Rid) + "'");
	results.next();
	 // The file is rewritten before the name update, reusing the stored relative path.
	 ApplicationHelper.writeTextFile(pathFile + results.getString("Path"), body);

	 db.execute("update  `mailtemplate` set "
	+ " `Name`= '" + ApplicationHelper.escapeSql(name) + "' where `SenderID`=" + session.getUserId() + " and `ID`='" + ApplicationHelper.escapeSql(Rid) + "'");

	ApplicationHelper.recordSubmission(request, db, session); 
     	 session.addMessage("Email Template with name: " + " '" + name + "'" + "<br/> Saved");
     }
  catch(SQLException ex)
   {
      ApplicationHelper.handleSqlError(db.getDebugInfo(), ex, session, getServletInfo());
     }
     catch(Exception ex)
     {session.addError(ex.getMessage());}


      ApplicationHelper.appendReply(buf, session, null);
    break;

    default:
    {
	String itemID =  ApplicationHelper.getParam(request, "ID");
	QueryResult results = db.query("SELECT * FROM `mailtemplate` where `SenderID`=" + session.getUserId() + " and `ID`='" + ApplicationHelper.escapeSql(itemID) + "'");
	results.next();

      // Hidden rpMode 5 routes the submitted form to the save branch.
      ApplicationHelper.appendHiddenModeFields(buf,session, scriptName, new String[]{"rpMode",
        "5"});

	ApplicationHelper.appendReadonlyField(buf,session, "ID", results.getString("ID"), "ID");

	ApplicationHelper.appendTextField(buf,session, "Name",
          results.getString("Name"), ApplicationHelper.translate(session, "Template Name"));

     ApplicationHelper.appendHtml(buf, "<textarea id=\"" + scriptName
                  + "body\" class=\"htmleditable\" name=\"body\"  >");
	

     // The file contents are escaped as HTML content so that markup in the body shows as textarea
     // text instead of ending the element early.
     ApplicationHelper.appendHtml(buf,ApplicationHelper.escapeHtmlContent( ApplicationHelper.readTextFile(session.settings.getProperty("ClientResPath") + "/ClientRes/" + results.getString("Path"))));
	

     ApplicationHelper.appendHtml(buf, "</textarea>");
    
	 ApplicationHelper.appendFormFooter(buf, session, scriptName);
    break;
    }
  }
  ApplicationHelper.renderPage(request,response,db,session,title,buf, rpMode); 
}

@Override
public String getServletInfo()
  {
    return "IMail_compose";
  }
  }
