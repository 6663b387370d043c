/*
 * Lists stored service product requirements, optionally filtered by service ID and service name.
 * Modes 1 to 3 build one paged query from SqlBuilder and the paging parts and run it. Mode 1
 * renders an HTML table with an edit link to the create page and a nested table of each service's
 * products. Mode 2 renders XML; mode 3 runs the query but writes no rows. Any other mode except 4
 * and 5 shows the search form, prefilled from the request.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the registered product requirements of services.
 */
@WebServlet(name = "ServiceReqProd_View", urlPatterns = {"/ServiceReqProd_View", "/ServiceReqProd_View.jsp"})
public class ServiceReqProdView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        // Access is granted when the user holds either of the module privileges 263 or 264.
        ApplicationHelper.checkAnyModulePrivilege(request, session, db, "263,264", true);
        String script = ApplicationHelper.getScriptName(request);
        String errorMessage = "";

        StringBuilder pageHtml = new StringBuilder();
        int RpMode = 0;

        RpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch(RpMode){
            case 1:
            case 2:
            case 3:
            {
                // Each filter is read only when present in the request; otherwise it is empty.
                String serviceID, serviceName;
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ServiceID"))) {
                    serviceID = ApplicationHelper.getRawStringParam(request, "ServiceID");
                } else {
                    serviceID = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Name"))) {
                    serviceName = ApplicationHelper.getRawStringParam(request, "Name");
                } else {
                    serviceName = "";
                }
                // Only non-empty filters go into the map, so an empty form lists every
                // requirement.
                Map<String, Object> conditions = new HashMap<>();
                if (ApplicationHelper.hasValue(serviceID)) {
                    conditions.put("ServiceID", serviceID);
                }
                if (ApplicationHelper.hasValue(serviceName)) {
                    conditions.put("Name", serviceName);
                }

                QueryParts paging = ApplicationHelper.createPaging(request, session);
                // The statement is the paging select part plus the requirements query for the
                // conditions, with the paging where clause appended after it.
                String statement = "SELECT " + paging.getSelectFrom() + SqlBuilder.serviceProductRequirementsQuery(conditions);
                QueryResult rst;
                statement += " " + paging.whereClause;
                rst = db.query(statement);
                int rowcount = 0;
                // The total is counted on the same statement that is run above, so it reflects the
                // same filters.
                ApplicationHelper.countTotalRows(session, db, paging, statement);
                if(RpMode==1) //web-view
                {
                    ApplicationHelper.appendHtml(pageHtml,new StringBuilder()
                        .append("<div  class=\"scrolldiv table-responsive\">")
                    .append("<table class=\"advtablesorter table table-condensed table-striped table-hover\" >")
                        .append("<thead>")
                    .append("<tr>").append("<th st=\"1\">").append(session.getServiceTerm()).
                                append(" ").append("ID").append("</th>  ")

                        .append("<th st=\"0\"> Name</th>             ")//ServiceName
                        .append("<th st=\"2\">").append(ApplicationHelper.translate(session,"Base Qty")).append("</th>") 
                        .append("<th st=\"0\">").append(session.getProductTerm()).append(" -Qty").append(" </th>")
                        .append("<th st=\"1\">").append(ApplicationHelper.translate(session,"Registered By")).append("</th>")
                        .append("<th st=\"4\"> Date/Time</th>")
                        .append("</tr>").append("</thead>")
                   .append("<tbody>").toString());
                }
                // The XML root opens with the page navigation data before any Result elements.
                if(RpMode==2)//xml
                    ApplicationHelper.appendHtml(pageHtml, "<data>"+ApplicationHelper.pageNavXml(session, db, paging, statement));

                // rowcount counts only the rows on this page. It feeds the XML SN attribute and
                // both totals.
                while (rst.next()) {
                    rowcount++;
                    if(RpMode==1) { //web-view
                       
                        ApplicationHelper.appendHtml(pageHtml, new StringBuilder()
                                .append("<tr>")
                                .append("<td>").append(rst.getString("ServiceID"))
                                //To Edit
                                .append("<a href=\"").append("ServiceReqProd_Create.jsp?ServiceID=").append(rst.getString("ServiceID"))
                                 .append("&BaseQty=").append(rst.getString("BaseQty"))
                                .append("\" title=\"Edit ")
                                .append(ApplicationHelper.translate(session, session.getServiceTerm()+" "+session.getProductTerm()
                                        +" Requirement  for "+session.getServiceTerm())).append(" ID:").append(rst.getString("ServiceID"))
                                .append("\"><i class=\"taskicon fa fa-pencil\"/></a>")
                                .append("</td>")
                                .append("<td>").append(ApplicationHelper.escapeHtml(rst.getString("Name"))).append("</td>")
                                .append("<td>").append(rst.getString("BaseQty")).append("</td>")
                                
                                //Sub Table
                               .append("<td>").toString());
                         ApplicationHelper.appendHtml(pageHtml, "       <table  class=\"table table-condensed table-striped\"   >"
                        + "       \t<tbody>")
                           
                            ;
                            // PIDs and PQtys are parallel comma lists, mapped by position as on
                            // the create page. For example, "12,7" with "2.0,0.5" gives 12→2.0 and
                            // 7→0.5.
                            String PID=rst.getString("PIDs");
                            String PQ=rst.getString("PQtys");
                            
                            QueryResult rst1;
                            String[] PIDA= ApplicationHelper.split(",", PID);
                            String[] PQA= ApplicationHelper.split(",", PQ);
                            int len2=0;
                            int len1=ApplicationHelper.arrayLength(PIDA);
                                   Map<String,String> PIDQ= new HashMap<String,String> ();
                                   for(int j=0;j<len1;j++)
                                   {
                                       PIDQ.put(PIDA[j], PQA[j]);
                                   }
                            
                                    String prodStatement ="select * from `products` where `ID` in ("+ PID+")";
                                    // Each service row runs its own products query. The products
                                    // appear in the order the database returns them.
                                    rst1 = db.query(prodStatement);
                                    while(rst1.next())
                                    {
                                       len2+=1;
                                    ApplicationHelper.appendHtml(pageHtml, new StringBuilder() 
                                            .append("<tr>")
                                            .append("<td>").append(ApplicationHelper.escapeHtml(rst1.getString("Name"))).append("</td>")
                                            .append("<td>").append(ApplicationHelper.formatQuantity(PIDQ.get(rst1.getString("ID")), 
                                                       rst1.getString("Measure")
                                                    )).append("</td>")                                   
                                            .append("</tr>\t\n").toString());
                                    }
                                    
                            // The nested result is released before the next service row opens a
                            // new one.
                            rst1.release();rst1=null;
                            ApplicationHelper.appendHtml(pageHtml, "</tbody></table>")
                                    ;
                       
                       // Closes the products cell, then shows the registering user as both the ID
                       // and the name.
                       ApplicationHelper.appendHtml(pageHtml, new StringBuilder() 
                                    .append("</td><td>").append(rst.getString("UserID")).append(" : ")
                                    .append(session.getUserName(rst.getInt("UserID")))
                                    .append("</td>")
                    
                                    .append("<td>").append( ApplicationHelper.formatDateTimeOrDefault(session.locale,session.getTimeZoneId(),rst.getString("DateTime"), ""))
                                    .append("</td>")

                                  .append("</tr>").toString());
                    }
                    // The XML rows carry the service columns only, not the product list.
                    if(RpMode==2)//xml
                         ApplicationHelper.appendHtml(pageHtml, new StringBuilder()
                                .append("<Result ")
                                .append("SN=\"").append(rowcount).append("\" ")
                                .append("ServiceID=\"").append(rst.getString("ServiceID")).append("\" ")
                                .append("Name=\"").append(ApplicationHelper.escapeXml(rst.getString("Name"))).append("\" ")
                                .append("DateTime=\"").append(ApplicationHelper.formatDateTime(session.locale, session.getTimeZoneId(), rst.getString("DateTime"))).append("\" ")
                                .append("BaseQty=\"").append(rst.getString("BaseQty")).append("\" ")
                               .append("UserID=\"").append(rst.getString("UserID")).append("\" ")
                               .append("/>\t").toString());
                }
                // The table, page navigation and totals are written only after the loop, so the
                // totals count only the rows shown.
                if(RpMode==1) { //web-view
                    ApplicationHelper.appendHtml(pageHtml, "</tbody></table></div>"); //close off the table
                    ApplicationHelper.appendHtml(pageHtml, ApplicationHelper.pageNavHtml(session, db, paging, statement));
                    ApplicationHelper.appendHtml(pageHtml, ApplicationHelper.buildTotalsHeader(session,paging,
                            ApplicationHelper.translate(session,"Total")+" "+ApplicationHelper.translate(session,"Records"), 
                            ApplicationHelper.formatCount(rowcount)
                    ));
                }
                if(RpMode==2)
                    ApplicationHelper.appendHtml(pageHtml, "<Totals TotalRecords=\""+ApplicationHelper.formatCount(rowcount)
                            +"\"/>"+ "</data>");
                // The outer result is released for modes 1 to 3 alike.
                rst.release();
                break;
            }
            // Modes 4 and 5 write nothing here.
            case 4:
            case 5:
                break;
            // Only the search form is written here; submitting its fields as ServiceID and Name
            // feeds the filters in the listing branch.
            default: {
                ApplicationHelper.writeSearchFormOpen(pageHtml, session, script, new String[]{});

                ApplicationHelper.appendPickerField(pageHtml, session, "servicepicker", "ServiceID",
                 ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ServiceID")) ? ApplicationHelper.getRawStringParam(request, "ServiceID") : ""
                 ,ApplicationHelper.translate(session,session.getServiceTerm()) , new String[]{});
                    
                ApplicationHelper.appendNameField(pageHtml, session, "Name", ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Name")) ? ApplicationHelper.getRawStringParam(request, "Name") : "", ApplicationHelper.translate(session, "Name"));
                ApplicationHelper.writeFooterScripts(pageHtml, session, script);
            }
        }

        // The page title reads "View" followed by the service and product terms and
        // "Requirements".
        ApplicationHelper.renderPage(request, response, db, session,
            ApplicationHelper.translate(session, "View") + " " + 
             session.getServiceTerm() +" "+ session.getProductTerm()+" "+ 
            ApplicationHelper.translate(session, "Requirements"),pageHtml, RpMode);
    }

    @Override
    public String getServletInfo() {
        return "ServiceReqProd_View";
    }
}
