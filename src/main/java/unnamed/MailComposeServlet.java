/*
 * Shows an email compose form and sends the mail it posts. With an rpMode outside 1–5 it builds a
 * multipart form (recipients, hidden IDS, subject, attachments, HTML body and, if enabled, a
 * choice of sending account) that posts back to User_Mail.jsp with rpMode 4. With rpMode 4 or 5 it
 * validates the submission and expands recipient keywords such as ALLCUSTOMERS, ALLUSERS or
 * ALLSTAFF into comma-separated addresses read from the database. It then hands everything to
 * ApplicationHelper.sendMail. Exceptions on the send path become session errors, and every path
 * except the mail-disabled early return ends in ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Multipart parsing is needed because the compose form posts attachments as attach[] file parts,
 * which getAttachments reads during the send.
 */
@WebServlet(name = "User_Mail", urlPatterns = { "/User_Mail", "/User_Mail.jsp" })
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
maxFileSize = 1024L * 1024L * 10L,      // 10MB
maxRequestSize = 1024L * 1024L * 50L)      // 50MB
public class MailComposeServlet extends ApplicationServlet
{
@Override
public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection connection, UserSession session)
{
		// The general access check runs first; the recipient branches below check single codes
		// from the privilege list (213, 216, 218) again before they read any addresses.
		ApplicationHelper.checkAccess(request, response, session, connection);
  ApplicationHelper.checkModulePrivilege(request, session, connection,"82,210,213,216,218",true);
	String
	  scriptName=ApplicationHelper.getScriptName(request),    
		html="";
	StringBuilder pageContent= new StringBuilder();
			
	int
		formMode=ApplicationHelper.getIntParam(request,"rpMode");
	// Any non-empty debug value skips the submission check, the success message and the activity
	// log. It also lets mail provider 5 show the form and forces rendering in mode 5 at the end.
	boolean
		isDebug=ApplicationHelper.hasText(ApplicationHelper.getRequestValue(request,"debug"));

    // When mail is disabled, only the alerts are written straight to the response and the method
    // returns, so renderPage is never called for this request.
    if(session.getMailEnabled()==0){session.showError("Email sending not enabled");
        ApplicationHelper.appendAlerts(pageContent,session);
        ApplicationHelper.writeResponse(response,pageContent);
        return;
    }
	// Modes 1–3 add nothing, modes 4 and 5 process a send, and every other value renders the
	// compose form.
	switch(formMode)
	{
		case 1:
		case 2:
		case 3:
				break;
			case 4:
			case 5:
       
			// Every failure inside this block, whether a validation error, a failed query or a
			// failed send, is caught below and shown as the session error message instead of
			// propagating.
			try{
			    // This is paired with recordSubmission after a successful send, and both are
			    // skipped in debug mode.
			    if(!isDebug)
			    ApplicationHelper.checkSubmission(request,connection,session);	
			// sendUsing stays 0 unless the SendUsing radio was posted. The form offers that radio
			// (0 default, 1 personal) only when the MailByUsersAcctEnabled setting is 1.
			int sendUsing=0;
			if(ApplicationHelper.isProvided(ApplicationHelper.getRawParam(request,"SendUsing"))){
				 sendUsing=ApplicationHelper.parseIntParam(request,"SendUsing");
			}
            // GET PARAMETERS				
            String
                    To = ApplicationHelper.getStringParam(request,("To")),
                    To_=To,
                    subject=ApplicationHelper.getStringParam(request,("Subject")),
                    body=ApplicationHelper.getHtmlParam(request,("body"));

                                        // To_ keeps the text exactly as posted, so the activity
                                        // log records the keyword rather than the expanded address
                                        // list that replaces To.
                                        if (ApplicationHelper.textEquals(To,"ALLCUSTOMERSGLOBALLY") || ApplicationHelper.textEquals(To,"ALLCUSTOMERS") || ApplicationHelper.textEquals(To,"SELECTEDCUSTOMERS")) // TO MULTIPLE CUSTOMERS ON SHOP AND CUSTOMERS ON OTHER SHOPS IF GLOBAL OPTION IS SET
                                        {
                                            ApplicationHelper.checkAccess(request,session,connection,"213",true);
                                            String ids= ApplicationHelper.getStringParam(request,"IDS");
                                            // SELECTED keywords require IDS. ALL keywords accept
                                            // IDS too, and are then narrowed to those records.
                                            if(ApplicationHelper.textEquals(To,"SELECTEDCUSTOMERS") && ApplicationHelper.isBlank(ids))
                                                throw new ValidationException("No records was specified");
                                            String sql="select distinct `Email` from `customers` where `CanReceiveEmail`=1";
                                            if(ApplicationHelper.hasText(ids))
                                            sql+=" and `ID` in ("+toIdList(ids)+")"; 
                                            // ALLCUSTOMERS is always limited to the session
                                            // location. ALLCUSTOMERSGLOBALLY spans all locations
                                            // only when the session has module 210; without it,
                                            // the filter is the same as for ALLCUSTOMERS.
                                            if(ApplicationHelper.textEquals(To,"ALLCUSTOMERS") || (ApplicationHelper.textEquals(To,"ALLCUSTOMERSGLOBALLY")&&!session.hasModule(210)))
                                            sql+=" and `LocationID`="+session.getLocation();
                                            // To customers
                                        QueryResult rs = connection.executeQuery(sql);
                                        String emails="";
                                        // Blank addresses are skipped, and DISTINCT in the query
                                        // removes repeats. For example, rows "a@x", "" and "b@y"
                                        // give "a@x,b@y".
                                        while (rs.next()){
                                            if(ApplicationHelper.isBlank(rs.getString("Email")))
                                            continue;
                                        if(emails.isEmpty())
                                            emails=rs.getString("Email");
                                        else
                                            emails+=","+rs.getString("Email");                                    
                                    }
                                        rs.close();                                       
                                        // The collected list replaces the keyword in To. If no row
                                        // had an address, the blank-recipient check below decides
                                        // the outcome.
                                        To=ApplicationHelper.joinList(emails,',');
                                    }
 									else  //individual
                                    if(ApplicationHelper.textEquals(To,"ALLWALKIN")) // TO ALL WALKIN CUSTOMERS ON A SHOP
 									{
                                        // No addresses are gathered for this keyword, so the
                                        // blank-recipient check below ends the request with a
                                        // validation error.
                                        To="";
 									}
                                else if (ApplicationHelper.textEquals(To,"ALLUSERS") || ApplicationHelper.textEquals(To,"SELECTEDUSERS")) // TO MULTIPLE SYSTEM USERS
 									{
                                        ApplicationHelper.checkAccess(request,session,connection,"216",true);
                                        String ids= ApplicationHelper.getStringParam(request,"IDS");
                                        if(ApplicationHelper.textEquals(To,"SELECTEDUSERS") && ApplicationHelper.isBlank(ids))
                                                throw new ValidationException("No records was specified");
                                            // The IDS filter is added inside the subquery on
                                            // users. The closing parenthesis is appended only when
                                            // the query runs, so both the Enabled and UID
                                            // conditions apply to the inner select.
                                            String sql="select distinct `ExMail` from `staff` where `ID` in ( select `StaffID` from `users` where `Enabled`=1";
                                        if(ApplicationHelper.hasText(ids))
                                            sql+=" and `UID` in ("+toIdList(ids)+")";
                                            QueryResult rs = connection.executeQuery(sql+")");
                                        String emails="";
                                        while (rs.next()){
                                        if(ApplicationHelper.isBlank(rs.getString("ExMail")))
                                            continue;
                                        if(emails.isEmpty())
                                            emails=rs.getString("ExMail");
                                        else
                                            emails+=","+rs.getString("ExMail");                                    
                                    }
                                        rs.close();                                                                          
                                        //RESET TO FIELD TO ENTIRE USERS INVOLVED
                                        To=ApplicationHelper.joinList(emails,',');
 									}
                                else if (ApplicationHelper.textEquals(To,"ALLSTAFF") || ApplicationHelper.textEquals(To,"SELECTEDSTAFF")) // TO MULTIPLE STAFF
 									{
                                        ApplicationHelper.checkAccess(request,session,connection,"218",true);
                                        String ids= ApplicationHelper.getStringParam(request,"IDS");
                                        if(ApplicationHelper.textEquals(To,"SELECTEDSTAFF") && ApplicationHelper.isBlank(ids))
                                                throw new ValidationException("No records was specified");
                                            // Only staff with Status 1 are included, and IDS is
                                            // matched against staff ID directly rather than
                                            // through users.
                                            String sql="select distinct `ExMail` from `staff` where `Status`=1 ";
                                        if(ApplicationHelper.hasText(ids))
                                            sql+=" and `ID` in ("+toIdList(ids)+")";
                                        QueryResult rs = connection.executeQuery(sql);
                                        String emails="";
                                        while (rs.next()){
                                        if(ApplicationHelper.isBlank(rs.getString("ExMail")))
                                            continue;
                                        if(emails.isEmpty())
                                            emails=rs.getString("ExMail");
                                        else
                                            emails+=","+rs.getString("ExMail");                                    
                                    }
                                        rs.close();                                       
                                        //RESET TO FIELD TO ENTIRE USERS INVOLVED
                                        To=ApplicationHelper.joinList(emails,',');
 									}
 									else// TO ADHOC EMAIL
									{
                                        
                                        // Newlines become commas, and two passes of replace
                                        // collapse runs of up to three commas. For example,
                                        // "a\n\n\nb" becomes "a,,,b", then "a,,b", then "a,b",
                                        // before normalizeList tidies the list.
                                        To=To.replace('\n',',').replace(",,",",").replace(",,",",");
                                        To=ApplicationHelper.normalizeList(To,',');
 									}
                                        
                                // Both a recipient list and a subject are required. A blank body
                                // is not an error; it is replaced by a div holding the localized
                                // EMPTY text.
                                if(ApplicationHelper.isBlank(To) || ApplicationHelper.isBlank(subject))
                                 throw new ValidationException("Either Subject or To not provided");
 								if(ApplicationHelper.isBlank(body))
                                body ="<div>"+ApplicationHelper.localize(session,"EMPTY")+"</div>" ;
 								boolean save=ApplicationHelper.parseIntParam(request,"CSSfiles")==1;
 									
								
                               // The attachments come from the attach[] file parts, and the
                               // provider comes from the session. A false return is turned into a
                               // ValidationException, so the catch below shows the connectivity
                               // hint.
                               if(!ApplicationHelper.sendMail(connection, session,sendUsing,To, subject,body,ApplicationHelper.getAttachments(request,session,"attach[]"),true,isDebug,session.getMailProvider(),pageContent))
                                  	throw new ValidationException("Error Sending Mail! Please ensure your Internet Connection or Mail Server is reachable and  Mail Login Credentials valid");
                               
                                    // Only in normal mode is the submission recorded, the success
                                    // message set and the send logged with the recipient text as
                                    // typed.
                                    if(!isDebug){
                                    ApplicationHelper.recordSubmission(request,connection,session);   
 										session.showMessage("Email with Subject:  '"+subject+"'<br/> Sent");
                                        ApplicationHelper.logActivity(request, session, connection, ApplicationHelper.localizeWord(session, "sent")+" "+ApplicationHelper.localizeWord(session, "mail")+" "+
                                                ApplicationHelper.localizeWord(session, "with")+" "+
                                                ApplicationHelper.localizeWord(session, "subject")+": "+subject+" "+ApplicationHelper.localizeWord(session, "to")+" "+To_);
                                    }
                                    // The session is saved after every successful send, including
                                    // in debug mode.
                                    ApplicationHelper.saveSession(session);
   						}
   
				catch(Exception e)
				{
					
				   session.showError(e.getMessage());
				}
				
            // The reply is appended whether the send succeeded or failed, so the message or error
            // set on the session reaches the page.
            ApplicationHelper.appendReply(pageContent,session,null);
			break;
				
			default:
    if(session.getMailEnabled()==0){
    session.showError("Email sending not enabled");
    break;
    }
    // Mail provider 5 may not use this form unless debug is set. The break leaves pageContent
    // without the form, and only the error remains.
    if(session.getMailProvider()==5 && !isDebug){
    session.showError("Specified Mail Provider is not allowed to be used for direct mails");
    break;
    }
        // The warning paragraph appears only when ApplicationHelper.internetAvailable is false;
        // otherwise an empty string is appended.
        ApplicationHelper.appendHtml(pageContent,(
        ApplicationHelper.internetAvailable?"":
        "<p  class=\"redcolor center\">"+ApplicationHelper.localize(session,"Ensure your Server is connected to the internet  before sending emails ")+"</p>")+
        "");
       
        // Both functions are stored under pU.ps.<scriptName>, so they are keyed by this page's
        // script name. Validate stops the post when the body textarea is empty, and resetform
        // clears the body and removes all attachment rows.
        ApplicationHelper.appendHtml(pageContent,
        "<script type=\"text/javascript\">" +
                " if(!pU.ps."+scriptName+") pU.ps."+scriptName+"={};"+
                " pU.ps."+scriptName+".Validate=function()\n" +
                "{\n" +
                " if ($$('"+scriptName+"body').value==\"\") {alert('Please Enter Message');return false;}\n" +
                "\treturn true;\n" +
                "}\n"+
                " pU.ps."+scriptName+".resetform=function()\n" +
                "{\n" +
                " $$('"+scriptName+"body').value='';$('#"+scriptName+"filaAttdiv').empty();" +
                "}\n" +
                "</script>");
            
        // The form posts rpMode 4 as multipart data to User_Mail.jsp and wires the Validate and
        // resetform functions defined above as its validator and reset hook.
        ApplicationHelper.writeFormStart(pageContent,session,scriptName,"rpMode","4","action","User_Mail.jsp","enctype","multipart/form-data","validator","pU.ps."+scriptName+".Validate","onpostformreset","pU.ps."+scriptName+".resetform");
        	
			// When this setting is not 1, no SendUsing field is posted, so the send falls back to
			// sendUsing 0.
			if(session.getSettingValue("MailByUsersAcctEnabled")==1)
				ApplicationHelper.appendCategoryPickerWithValue(pageContent,session,ApplicationHelper.localize(session,"Send using"),"<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"0\"/>"+ApplicationHelper.localize(session,"Default E-Mail")+" &nbsp;&nbsp;&nbsp;&nbsp;" +
				 "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"1\" checked />"+ApplicationHelper.localize(session,"Personal E-Mail")+"");
			// To, IDS and Subject are prefilled from the request, so a link can open the form
			// already addressed. The hidden IDS field carries the selection into the post, where
			// toIdList checks it.
			ApplicationHelper.writeFormField(pageContent,session,"To",ApplicationHelper.hasText(ApplicationHelper.getRawParam(request,"To"))?ApplicationHelper.getParam(request,"To"):"",ApplicationHelper.localize(session,"To(separated by comma or each on its own line)"),null,true,"rows","2");  
		  ApplicationHelper.appendHtml(pageContent,"<input  name=\"IDS\" type=\"hidden\" value=\""+(ApplicationHelper.hasText(ApplicationHelper.getRawParam(request,"IDS"))?ApplicationHelper.getParam(request,"IDS"):"")+"\" /> ");
			ApplicationHelper.writeFormField(pageContent,session,"Subject",ApplicationHelper.hasText(ApplicationHelper.getRawParam(request,"Subject"))?ApplicationHelper.getParam(request,"Subject"):"",ApplicationHelper.localize(session,"Subject"),null,true,"rows","1");
         
        // Each click appends a new attach[] file input with its own Remove link inside the
        // filaAttdiv container, which resetform empties.
        ApplicationHelper.appendCategoryPickerWithValue(pageContent,session,ApplicationHelper.localize(session,"Attach Files"),"<span class=\"link underline redcolor\" onclick=\"$('#"+scriptName+"filaAttdiv').append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline \\' onclick=\\'$(this).parent().remove()\\'>"+ApplicationHelper.localize(session,"Remove")+"</span></p>')\">"+ApplicationHelper.localize(session,"Attach File")+"</span>"+
        "<div id=\""+scriptName+"filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>");
       
        ApplicationHelper.appendHtml(pageContent,"<textarea id=\""+scriptName+"body\" class=\"htmleditable\" name=\"body\"  ></textarea>");
        
        ApplicationHelper.writeFormButtons(pageContent,session,scriptName,ApplicationHelper.localize(session,"Cancel/Reset"),ApplicationHelper.localize(session,"Send"));
			break;

	}
// Debug requests are always rendered in mode 5, whatever rpMode was posted.
if(isDebug)
  formMode=5;
ApplicationHelper.renderPage(request,response,connection,session, ApplicationHelper.localize(session,"Compose E-Mail"),pageContent,formMode);
}
// Turns the comma-separated IDS value into a list of plain numbers for the SQL IN clauses. Each
// part is trimmed, empty parts are skipped and each remaining part is parsed as a long and written
// back in canonical form. For example, " 12, 007," gives "12,7". A part such as "x" throws a
// ValidationException naming it, and input with no parts left throws "No records was specified".
private static String toIdList(String ids) throws ValidationException
{
    StringBuilder list = new StringBuilder();
    for (String part : ids.split(","))
    {
        String value = part.trim();
        if (value.isEmpty())
            continue;
        try
        {
            long n = Long.parseLong(value);
            if (list.length() > 0)
                list.append(',');
            list.append(n);
        }
        catch (NumberFormatException e)
        {
            throw new ValidationException("Invalid record ID: " + value);
        }
    }
    if (list.length() == 0)
        throw new ValidationException("No records was specified");
    return list.toString();
}
@Override
public String getServletInfo()
{
return "IMail_compose";
}
}
