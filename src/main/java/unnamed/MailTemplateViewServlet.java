/*
 * Lists the signed-in user's e-mail templates with an optional name filter. The default mode
 * renders a search form; mode 1 returns an HTML table with details, edit and send links plus page
 * navigation and a total; mode 2 returns the same rows as an XML-like data block with navigation
 * and a Totals count; mode 3 runs the query and emits nothing. The paging object from createPaging
 * supplies both the select-field prefix and the trailing paging clause, and the finished SQL is
 * also passed to the navigation helpers.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "User_MailTemplate_View", urlPatterns = {"/User_MailTemplate_View","/User_MailTemplate_View.jsp"})
public class MailTemplateViewServlet extends ApplicationServlet {
   @Override
   public void renderPage(HttpServletRequest request, HttpServletResponse response,
                               DbConnection db, UserSession session) 
  {
  ApplicationHelper.checkAccess(request, response, session, db);
  ApplicationHelper.checkModulePrivilege(request,session, db, "82",true);
  String scriptName = ApplicationHelper.getScriptName(request);
  String title = ApplicationHelper.translate(session, "View E-Mail Templates");
  StringBuilder buf = new StringBuilder();
  int rpMode =  ApplicationHelper.getRpMode(request,"rpMode");

  String sql;
  switch(rpMode)
  {
    case 1:
    case 2:
    case 3:
    {


  String Name  = null;
	
   // The filter is read only when the raw Name parameter has a value; otherwise Name is empty and
   // no LIKE condition is added.
   if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Name")))
       Name = ApplicationHelper.getParamValue(request, "Name");
    else
      Name = "";

      final QueryParts paging = ApplicationHelper.createPaging(request,session);
	// getSelectFields() is placed directly before "*", so whatever prefix it returns joins the
	// column list.
	sql = "SELECT " + paging.getSelectFields() + "* FROM `mailtemplate` where `SenderID`=" + session.getUserId() + "" ;
      if(ApplicationHelper.isPresent(Name))
        sql = sql + " and   `Name` LIKE '%" + ApplicationHelper.escapeSql(Name) + "%' ";

    // The paging clause is appended last, after the SenderID condition and any name filter.
    sql = sql + " " + paging.pagingClause;

    QueryResult results = db.query(sql);
    int count = 0;
    int row_number = 0;

    if (rpMode == 1)
    {ApplicationHelper.appendHtml(buf, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
		+ "<th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
		+ "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th>"
		+ "<th st=\"0\"></th>"
		+ "</tr></thead><tbody>");
  } 

    if (rpMode == 2)
    {ApplicationHelper.appendHtml(buf, "<data>" + ApplicationHelper.pageNavXml(session,db, paging,sql));}


    while(results.next())
    {
      if(row_number == 1) {row_number = 0;}else{row_number=1;}
      // count numbers the rows returned by this query; it gives each Result its SN and becomes the
      // figure in the totals.
      count ++;
      if (rpMode == 1)
      {
	ApplicationHelper.appendHtml(buf, "<tr>"
	+ "<td>"
	     + results.getString("ID")
	   + "<a href=\"User_MailTemplate_Details.jsp?_durl=1&ID=" + results.getString("ID") + "\" "
	 + " title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, "Template") + " with ID:" + results.getString("ID") +"\">"
	+ "<i class=\"taskicon fa fa-info-circle\"/>" + "</a>"
	 + "<a href=\"User_MailTemplate_Edit.jsp?_durl=1&ID=" + results.getString("ID") + "\" "
	 + " title=\"" + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, "Template") + " with ID:" + results.getString("ID") +"\">"
	+ "<i class=\"taskicon fa fa-pencil\"/>" + "</a>"
	+ "</td>"
	+ "<td>" + ApplicationHelper.escapeHtml(results.getString("Name")) +"</td>");
	ApplicationHelper.appendHtml(buf,
	"<td>" + ApplicationHelper.formatDateTime(session.locale, session.getTimeZone(), results.getString("DateTime")) +"</td>"
	+ "<td>"
	+ "<a href=\"User_Mail.jsp?TID=" + results.getString("ID") + "&Subject=" + ApplicationHelper.encodeForUrl(results.getString("Name")) + "\" "
	 + " title=\"" + ApplicationHelper.translate(session, "Send EMail using") + " " + ApplicationHelper.translate(session, "Template") + " with ID:" + results.getString("ID") +"\">"
	+ "Send Email using this" + "</a>"
	+ "</td>"
	+ "</tr>");
	}
      if (rpMode == 2)
        ApplicationHelper.appendHtml(buf, "<Result SN=\"" + count + "\" "      +

          
	"\t\t\t\t\tID=\"" + results.getString("ID") + "\" " +
          "\t\t\t\t\tDateTime=\"" + ApplicationHelper.formatDateTime(session.locale,session.getTimeZone(),results.getString("DateTime")) + "\" " +
	"\t\t\t\t\tName=\"" + ApplicationHelper.escapeXml(ApplicationHelper.truncate(results.getString("Name"),0,70)) + "\" " +
          "\t\t\t\t\t\n" +
          "\t\t\t\t/>\t"
        );
    }
    if (rpMode == 1)
    {
      ApplicationHelper.appendHtml(buf, "</tbody></table></div>");
      ApplicationHelper.appendHtml(buf, ApplicationHelper.pageNavHtml(session,db, paging,sql));
      // The total label is built from two translated words, with count formatted as a number.
      ApplicationHelper.appendHtml(buf, ApplicationHelper.buildTotalsHeader(session,paging,ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"),
                                                                       ApplicationHelper.formatNumber( count)));
    }
    if (rpMode == 2)
    {
      ApplicationHelper.appendHtml(buf, "<Totals TotalTemps=\"" + ApplicationHelper.formatNumber(count)   +
        " \"/>" +
        "</data>");
    }
    results.close();
  }// case
  break;
    case 4:
    case 5:
    break;
    default:
      // The search form starts with no extra hidden fields; its submit fields come from
      // appendFormFields.
      ApplicationHelper.appendFormHeader(buf,session, scriptName, new String[0]);
      
      ApplicationHelper.appendNamedTextField(buf,session, "Name",
          (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Name"))?
               ApplicationHelper.getParamValue(request, "Name"):""),  
                ApplicationHelper.translate(session, "Template Name")); 
      ApplicationHelper.appendFormFields(buf,session,scriptName);
    break;
  }
  ApplicationHelper.renderPage(request,response,db,session,title,buf, rpMode); 
}

@Override
public String getServletInfo()
  {
    return "IMail_sent";
  }
}
