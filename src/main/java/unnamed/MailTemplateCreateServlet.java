/*
 * Shows a form for a new e-mail template and, when submitted in rpMode 4 or 5, saves the body as a
 * text file in the ClientRes folder under ClientResPath and inserts a mailtemplate row holding the
 * name and the file's relative name. The default mode builds the form, whose hidden fields post
 * back with rpMode 4. Modes 1 to 3 render nothing before the shared page rendering.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_Create", urlPatterns = {"/User_MailTemplate_Create","/User_MailTemplate_Create.jsp"})
public class MailTemplateCreateServlet extends ApplicationServlet {

@Override
public void renderPage(HttpServletRequest request, HttpServletResponse response,
                               DbConnection db, UserSession session) 
  {
  ApplicationHelper.checkAccess(request, response, session, db);
  ApplicationHelper.checkModulePrivilege(request,session, db, "82", true);
  String scriptName = ApplicationHelper.getScriptName(request);
  String title = ApplicationHelper.translate(session, "Create E-Mail Templates");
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


  // The request is verified before any input is read, and recordSubmission runs only after both
  // the file write and the insert succeed.
  ApplicationHelper.verifyRequest(request,db,session);

	String name =  ApplicationHelper.getParam(request, "Name");
        String body = ApplicationHelper.getBodyParam(request, "body");

	if (ApplicationHelper.isMissing(name)  || ApplicationHelper.isMissing(body)) 
		 throw new ValidationException ("Either  Body, or Name not provided");

	
	String pathFile = session.settings.getProperty("ClientResPath") + "/ClientRes/";
	// File name is user ID, underscore, file stamp and a rounded random number from 0 to 10000;
	// e.g. user 42 with draw 3817 gives "42_" + stamp + "3817.txt".
	String path = session.getUserId() + "_" +
				ApplicationHelper.getFileStamp() + Math.round((Math.random() * 10000)) + ".txt";

	 ApplicationHelper.writeTextFile(pathFile + path, body);

	 // Only the relative name goes into the row; readers rebuild the full path from ClientResPath
	 // plus "/ClientRes/".
	 db.execute("INSERT INTO `mailtemplate` "
	+ "(`DateTime`,`SenderID`,  `Name`, `Path`) VALUES "
	+ "(UTC_TIMESTAMP(),'" + session.getUserId() + "', '" + ApplicationHelper.escapeSql(name) + "','" + path + "')");


	ApplicationHelper.recordSubmission(request, db, session); 
     	 session.addMessage("Email Template with name: " + " '" + name + "'" + "<br/> Created");
     }
  catch(SQLException ex)
   {
      ApplicationHelper.handleSqlError(db.getDebugInfo(), ex, session, getServletInfo());
     }
     catch(Exception ex)
     {session.addError(ex.getMessage());}


      // Whatever message or error the session gathered above is appended as the reply.
      ApplicationHelper.appendReply(buf, session, null);
    break;

    default:

      ApplicationHelper.appendHiddenModeFields(buf,session, scriptName, new String[]{"rpMode",
        "4"});

	
 // Name is prefilled from an earlier request value when one was sent.
 ApplicationHelper.appendTextField(buf,session, "Name",
          (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Name"))?
               ApplicationHelper.getParamValue(request, "Name"):""),
                ApplicationHelper.translate(session, "Template Name"));

     ApplicationHelper.appendHtml(buf, " \n<textarea id=\"" + scriptName
                  + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>");

      ApplicationHelper.appendFormFooter(buf, session, scriptName);
    break;
  }
  ApplicationHelper.renderPage(request,response,db,session,title,buf, rpMode); 
}

@Override
public String getServletInfo()
  {
    return "IMail_compose";
  }
  }
