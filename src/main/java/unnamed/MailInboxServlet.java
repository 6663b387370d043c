/*
 * Lists memos received by the current user from the message table. Modes 1–3 build one filtered,
 * paged query: mode 1 writes an HTML sortable table, mode 2 writes XML Result rows with a Totals
 * element for spreadsheet export, and mode 3 runs the query but adds no output. Modes 4 and 5 do
 * nothing, and any other value renders the filter form (sender picker, subject, date range and
 * Ignore Date checkbox) whose fields feed the query. ApplicationHelper.renderPage wraps the
 * collected content.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_view", urlPatterns = { "/IMail_view", "/IMail_view.jsp" })
public class MailInboxServlet extends ApplicationServlet
{
@Override
public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection connection, UserSession session)
{
		ApplicationHelper.checkAccess(request, response, session, connection);
  // Access code 46 is the same code the sent-memo pages check.
  ApplicationHelper.checkAccess(request, session, connection,"46",true);
	String
	  scriptName=ApplicationHelper.getScriptName(request),    
		html="";
	StringBuilder pageContent= new StringBuilder();
			
	int
		formMode=ApplicationHelper.getIntParam(request,"rpMode");
	switch(formMode)
	{
		case 1:
		case 2:
		case 3:
					// GET PARAMETERS				
				// PROCESS REQUEST VALUES FOR STRING VARIABLES
			// ATTEMPT SQL COMMAND
			{
				String 
				   startDate=ApplicationHelper.getStartDate(request, session),                    				  
  				  stopDate=ApplicationHelper.getStopDate(request, session);
				
				Object 
					contentCount = null, 
			        reportTotalRecordsWithoutPaging=null;
				
				// Filters that were not provided become empty strings, so the matching conditions
				// below are left out.
				String 
				SenderID=ApplicationHelper.isProvided(ApplicationHelper.getRawParam(request,"SenderID"))?ApplicationHelper.getParam(request,"SenderID"):"",
				subject=ApplicationHelper.isProvided(ApplicationHelper.getRawParam(request,"Subject"))?ApplicationHelper.getParam(request,"Subject"):"";
				// The paging object supplies a select prefix and an SQL suffix. The suffixed query
				// is also passed to the navigation helpers, so they page through the same result
				// set.
				QueryParts paging=ApplicationHelper.createPaging(request,session);
				// EXECUTE QUERY TO GET CONTENT
				String strSqlCmd= "SELECT "+paging.getSelectPrefix()+"* FROM `message` where `ReceiverID`="+ session.getUserId()+ "";
				if(ApplicationHelper.hasText(SenderID))
				   strSqlCmd+=" and  `SenderID` = '"+SenderID+"'";
				// The subject filter is a substring match using LIKE with wildcards on both sides.
				if(ApplicationHelper.hasText(subject))
			       strSqlCmd+=" and   `Subject` LIKE '%"+subject+"%' ";
				// The date range applies unless the nodate checkbox was posted with a value.
				if(ApplicationHelper.isBlank(ApplicationHelper.getRawParam(request, "nodate")))
				   strSqlCmd+=" and   `DateTime` BETWEEN '"+startDate+"' and '"+stopDate+"'";
				String modSqlCmd=strSqlCmd+" "+paging.sqlSuffix;
				QueryResult h_rs=connection.executeQuery(modSqlCmd);
				// rowCount counts the rows returned by the paged query, so the totals show this
				// page's rows.
				int 
				 rowCount=0,
				 gRI=0;
				if(formMode==1) // A REPORT IS BEING GENERATED
					ApplicationHelper.appendHtml(pageContent,  new StringBuilder()
            .append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >")
            .append("<thead><tr>")
						.append("<th  st=\"0\">").append(ApplicationHelper.localize(session,"Subject")).append("</th>")
						.append("<th  class=\"aggdate\" st=\"4\">").append(ApplicationHelper.localize(session,"Date/Time")).append("</th>")
						.append("<th  st=\"0\">").append(ApplicationHelper.localize(session,"Sender")).append("</th>")
            .append("</tr>")
            .append("</thead>")
						.append("<tbody>").toString());
					
				if(formMode==2)//EXCEL IS BEING GENERATED
					ApplicationHelper.appendHtml(pageContent,"<data>"+ApplicationHelper.pageNavXml(session,connection,paging,modSqlCmd));
                while(h_rs.next())
                {
                	
                	if(gRI==1) {gRI=0;}
                	else{gRI=1;}
                    rowCount++;
				   
                    
                    // A Status of 0 adds the munread class to the link. Each subject links to
                    // IMail_inboxdetails.jsp with the row's ID, and a separate copy of the subject
                    // appears only on print.
                    if(formMode==1 ) // a report is being generated
                    ApplicationHelper.appendHtml(pageContent, new StringBuilder()
                    .append("<tr><td><span class=\"showonprint\">").append(ApplicationHelper.escapeHtml(h_rs.getString("Subject"))).append("</span> <a class=\"hideonprint ")
											.append(h_rs.getInt("Status")==0?"munread":"").append("\" href=\"IMail_inboxdetails.jsp?_durl=1&ID=")
                    .append(ApplicationHelper.escapeHtml(h_rs.getString("ID"))).append("\" >").append(ApplicationHelper.escapeHtml(h_rs.getString("Subject"))).append("</a></td>")
                    .append("<td>").append(ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(),h_rs.getString("DateTime")+" "+h_rs.getString("DateTime_"))).append("</td>")
                    .append("<td>").append(ApplicationHelper.escapeHtml(h_rs.getString("SenderID"))).append(" : ").append(ApplicationHelper.escapeHtml(h_rs.getString("Name")))	.append("</td>")
                		.append("</tr>").toString());      
	                 
                    // The XML attributes are HTML-escaped, and the Name and Subject values are
                    // passed through truncateText with limits 15 and 70.
                    if(formMode==2) // excel is being generated
                    ApplicationHelper.appendHtml(pageContent,"<Result SN=\""+rowCount+"\" "+
                    "\t\t\t\t\tID=\""+h_rs.getString("ID")+"\" "+
										"\t\t\t\t\tStatus=\""+h_rs.getString("Status")+"\" "+
										"\t\t\t\t\tSenderID=\""+ApplicationHelper.escapeHtml(h_rs.getString("SenderID"))+"\" "+
										"\t\t\t\t\tName=\""+ApplicationHelper.escapeHtml(ApplicationHelper.truncateText(h_rs.getString("Name"),0,15))+"\" "+
                    "\t\t\t\t\tDateTime=\""+ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(),h_rs.getString("DateTime")+" "+h_rs.getString("DateTime_"))+"\" "+
                    "\t\t\t\t\tSubject=\""+ApplicationHelper.escapeHtml(ApplicationHelper.truncateText(h_rs.getString("Subject"),0,70))+"\" "+
                    "\t\t\t\t\t\n"+
                    "\t\t\t\t/>\t");
                    
                }
                // The table is closed before the page navigation and the total line are appended.
                if(formMode==1) // A REPORT HAS BEEN GENERATED				
                    {
                    	ApplicationHelper.appendHtml(pageContent, "</tbody></table></div>");
                    	ApplicationHelper.appendHtml(pageContent, ApplicationHelper.pageNavHtml(session,connection,paging,modSqlCmd));                    	
                      ApplicationHelper.appendHtml(pageContent, ApplicationHelper.formatTotalsHeader(session,paging,ApplicationHelper.localize(session,"Total")+" "+ApplicationHelper.localize(session,"Records"),ApplicationHelper.formatCount((double) rowCount)));
                    }
              
                if(formMode==2)//Excel has been generated
                ApplicationHelper.appendHtml(pageContent,
                "<Totals TotalMemos=\""+ApplicationHelper.formatCount((double) rowCount)+"\"/>"+
                "</data>"
                );
                h_rs.close();
                
                			
			}
			break;
            case 4:
            case 5:
				break;
				
			default:
        {
		// The form field names SenderID, Subject and nodate are the request parameters that the
		// modes 1–3 query reads back.
		ApplicationHelper.writeFormPrefix(pageContent,session,scriptName);
	 ApplicationHelper.writePicker(pageContent,session,"userpicker","SenderID",ApplicationHelper.localize(session,"Sender"));
	 ApplicationHelper.writeTextInput(pageContent,session,"Subject",ApplicationHelper.localize(session,"Subject"));
	 	ApplicationHelper.writeEmptyDateRange(pageContent,session);
	 	 ApplicationHelper.writeCheckbox(pageContent,session,"nodate", "1", "",false,ApplicationHelper.localize(session,"Ignore Date"),null);
		 	 ApplicationHelper.writeFormScripts(pageContent,session,scriptName);
 	}
	}
ApplicationHelper.renderPage(request,response,connection,session, ApplicationHelper.localize(session,"View Received Memos"),pageContent,formMode);
}
@Override
public String getServletInfo()
{
return "IMail_view";
}
}
