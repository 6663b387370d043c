/*
 * Lists memos sent by the current user from the messagesent table, following the same mode scheme
 * as the received-memo list. Modes 1–3 run one filtered, paged query: mode 1 renders an HTML table
 * and mode 2 renders XML Result rows with a Totals element for export. Mode 3 produces no output,
 * and modes 4 and 5 do nothing. Any other rpMode renders the filter form for receiver text,
 * subject, date range and Ignore Date, whose fields drive the query.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "IMail_sent", urlPatterns = { "/IMail_sent", "/IMail_sent.jsp" })
public class MailSentListServlet extends ApplicationServlet
{
@Override
public void renderPage(HttpServletRequest request,HttpServletResponse response,DbConnection connection, UserSession session)
{
		ApplicationHelper.checkAccess(request, response, session, connection);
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
				
				// Filters that were not provided become empty strings, so their SQL conditions are
				// skipped.
				String 
				receiverID=ApplicationHelper.isProvided(ApplicationHelper.getRawParam(request,"ReceiverIDS"))?ApplicationHelper.getParam(request,"ReceiverIDS"):"",
				subject=ApplicationHelper.isProvided(ApplicationHelper.getRawParam(request,"Subject"))?ApplicationHelper.getParam(request,"Subject"):"";
				// The paging object's select prefix and suffix shape the query. The same suffixed
				// query is given to the navigation helpers so their page links match these rows.
				QueryParts paging=ApplicationHelper.createPaging(request,session);
				// EXECUTE QUERY TO GET CONTENT
				String strSqlCmd= "SELECT "+paging.getSelectPrefix()+"* FROM `messagesent` where `SenderID`="+ session.getUserId()+ "";
				// ReceiverIDS holds the stored receiver text, so this filter is a substring match;
				// typing part of one receiver matches any memo whose list contains it.
				if(ApplicationHelper.hasText(receiverID))
				   strSqlCmd+=" and  `ReceiverIDS` LIKE '%"+receiverID+"%'";
				if(ApplicationHelper.hasText(subject))
			       strSqlCmd+=" and   `Subject` LIKE '%"+subject+"%' ";
				// The DateTime range applies unless the nodate checkbox was posted with a value.
				if(ApplicationHelper.isBlank(ApplicationHelper.getRawParam(request, "nodate")))
				   strSqlCmd+=" and   `DateTime` BETWEEN '"+startDate+"' and '"+stopDate+"'";
				String modSqlCmd=strSqlCmd+" "+paging.sqlSuffix;
				QueryResult h_rs=connection.executeQuery(modSqlCmd);
				// rowCount counts only the rows returned by the paged query, and it feeds both the
				// HTML total and the XML TotalMemos value.
				int 
				 rowCount=0,
				 gRI=0;
				if(formMode==1) // A REPORT IS BEING GENERATED
					ApplicationHelper.appendHtml(pageContent, new StringBuilder()
            .append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >")
            .append("<thead><tr>")
						.append("<th  st=\"1\">").append(ApplicationHelper.localize(session,"Receivers-ID")).append("</th>")
						.append("<th  st=\"0\">").append(ApplicationHelper.localize(session,"Subject")).append("</th>")
						.append("<th  class=\"aggdate\" st=\"4\">").append(ApplicationHelper.localize(session,"Date/Time")).append("</th>")
            .append("</thead>")
						.append("<tbody>").toString());
					
				if(formMode==2)//EXCEL IS BEING GENERATED
					ApplicationHelper.appendHtml(pageContent,"<data>"+ApplicationHelper.pageNavXml(session,connection,paging,modSqlCmd));
                while(h_rs.next())
                {
                	
                	if(gRI==1) {gRI=0;}
                	else{gRI=1;}
                    rowCount++;
                    // The receiver list is shown truncated to 50, and each subject links to
                    // IMail_sentdetails.jsp with the row's ID for the full view.
                    if(formMode==1 ) // a report is being generated
                    ApplicationHelper.appendHtml(pageContent,new StringBuilder()
                    .append("<tr><td>").append(ApplicationHelper.escapeHtml(ApplicationHelper.truncateText(h_rs.getString("ReceiverIDS"),0,50))).append("</td>")
                    .append("<td><span class=\"showonprint\">").append(ApplicationHelper.escapeHtml(h_rs.getString("Subject"))).append("</span> <a class=\"hideonprint\" href=\"IMail_sentdetails.jsp?_durl=1&ID=")
                    .append(h_rs.getString("ID")).append("\" >").append(ApplicationHelper.escapeHtml(h_rs.getString("Subject"))).append("</a></td>")
                    .append("<td>").append(ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(),h_rs.getString("DateTime")+" "+h_rs.getString("DateTime_"))).append("</td>")
                	.append("</tr>").toString());
	                 
                    // XML attribute values are escaped, and ReceiverIDS and Subject are truncated
                    // with limits 50 and 70, matching the table columns.
                    if(formMode==2) // excel is being generated
                    ApplicationHelper.appendHtml(pageContent,
                    "<Result SN=\""+rowCount+"\" "+
                    "\t\t\t\t\tID=\""+h_rs.getString("ID")+"\" "+
                    "\t\t\t\t\tReceiverIDS=\""+ApplicationHelper.escapeHtml(ApplicationHelper.truncateText(h_rs.getString("ReceiverIDS"),0,50))+"\" "+
                    "\t\t\t\t\tDateTime=\""+ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(),h_rs.getString("DateTime")+" "+h_rs.getString("DateTime_"))+"\" "+
                    "\t\t\t\t\tSubject=\""+ApplicationHelper.escapeHtml(ApplicationHelper.truncateText(h_rs.getString("Subject"),0,70))+"\" "+
                    "\t\t\t\t\t\n"+
                    "\t\t\t\t/>\t");
                    
                }
                // The table is closed before the page navigation and the record total are
                // appended.
                if(formMode==1) // A REPORT HAS BEEN GENERATED				
                    {
                    	ApplicationHelper.appendHtml(pageContent, "</tbody></table></div>");
                    	ApplicationHelper.appendHtml(pageContent, ApplicationHelper.pageNavHtml(session,connection,paging,modSqlCmd));                   	
                      ApplicationHelper.appendHtml(pageContent, ApplicationHelper.formatTotalsHeader(session,paging,ApplicationHelper.localize(session,"Total")+" "+ApplicationHelper.localize(session,"Records"),ApplicationHelper.formatCount((double) rowCount)));
                    }
               
                if(formMode==2)//Excel has been generated
                ApplicationHelper.appendHtml(pageContent,
                "<Totals TotalMemos=\""+ApplicationHelper.formatCount((double) rowCount)+" \"/>"+
                "</data>");
                h_rs.close();
                
                			
			}
			break;
            case 4:
            case 5:
				break;
				
			default:
        {
		// The ReceiverIDS, Subject and nodate inputs are the parameters that the modes 1–3 query
		// reads back.
		ApplicationHelper.writeFormPrefix(pageContent,session,scriptName);
	 
	 ApplicationHelper.writeTextInput(pageContent,session,"ReceiverIDS",ApplicationHelper.localize(session,"Receiver")+"-ID");
	 ApplicationHelper.writeTextInput(pageContent,session,"Subject",ApplicationHelper.localize(session,"Subject"));
	 	ApplicationHelper.writeEmptyDateRange(pageContent,session);
	 	 ApplicationHelper.writeCheckbox(pageContent,session,"nodate", "1", "",false,ApplicationHelper.localize(session,"Ignore Date"),null);
		 	 ApplicationHelper.writeFormScripts(pageContent,session,scriptName);
 	}
	}
ApplicationHelper.renderPage(request,response,connection,session, ApplicationHelper.localize(session,"View Sent Memos"),pageContent,formMode);
}
@Override
public String getServletInfo()
{
return "IMail_sent";
}
}
