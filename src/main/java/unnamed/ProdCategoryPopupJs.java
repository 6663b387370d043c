/*
 * Serves a picker popup of enabled categories. With no recognised rpMode it emits the popup script
 * registered as prodcategorypicker and search fields for ID and Name. Modes 1 to 3 query one page
 * of categories with Status 1 that belong to the user's current location or to location 0,
 * narrowed by an optional exact ID and a Name substring. Mode 1 writes an HTML table whose rows
 * call the picker when clicked, and mode 2 writes the same rows as XML Result elements between
 * paging info and a Totals element. Mode 3 runs the query but writes nothing, and modes 4 and 5 do
 * nothing.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This pop up lists the enabled categories from the database, so that one of
 * them can be selected.
 */
@WebServlet(name = "Prod_CatPopJS", urlPatterns = {
    "/Prod_CatPopJS", "/Prod_CatPopJS.jsp"})
public class ProdCategoryPopupJs extends ApplicationServlet {
    
    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db, UserSession user) {
        
        
        // Security Check
        ApplicationHelper.checkAccess(request, response, user, db);
        ApplicationHelper.getScriptName(request);
        StringBuilder content = new StringBuilder();
        
        // 1 to 3 list rows, 4 and 5 are no-ops, and any other value, including a missing one,
        // builds the popup shell.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // Each filter falls back to an empty string, and an empty filter adds no clause
                // below.
                String ID = ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "";
                String Name = ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "";
                // The paging parts supply both the prefix placed right after SELECT and the limit
                // clause appended last.
                QueryParts qparts = ApplicationHelper.createPaging(request, user);
                // The fixed Status=1 condition hides disabled categories and lets each optional
                // filter join with " and".
                String query = "SELECT " + qparts.getSelectPrefix() + "* FROM `categories` where   `Status`=1";
                if (ApplicationHelper.isNotEmpty(ID)) {
                    query += " and   `CategoryID` = '" + ID + "' ";
                }
                if (ApplicationHelper.isNotEmpty(Name)) {
                    query += " and   `Name` LIKE '%" + Name + "%' ";
                }
                // The location clause is always added, using the session's current location, so
                // rows saved with LocationID 0 appear under every location. With no ID, Name "tea"
                // and current location 3 the query reads ... where `Status`=1 and `Name` LIKE
                // '%tea%' and (`LocationID`='3' OR `LocationID`=0 ), followed by the limit.
                query += " and (`LocationID`='" + user.getCurrentLocationId() + "' OR `LocationID`=0 )";
                // The limit has to come after every condition, since it closes the statement.
                query += " " + qparts.limit;
                QueryResult qr = db.query(query);
                
                // SN counts only the rows of this page. It numbers the XML results from 1 and
                // supplies the totals.
                int SN = 0;
                
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(content, "" + "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover prodcategorypoptable\" >"
                            + "<thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(user, "Name") + "</th>"
                            + "</tr>" + "</thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    // The data element is opened together with the paging XML before any Result,
                    // and it is closed after the Totals element further down.
                    ApplicationHelper.appendHtml(content, "<data>"+ApplicationHelper.pageNavXml(user, db, qparts, query));
                    
                }
                while (qr.next()) {
                    SN++;
                    if (rpMode == 1) {
                        // A click hands the row element to the object named prodcategorypicker,
                        // the name the default branch registers through appendPopupScript. The
                        // first cell holds the ID and the second the Name.
                        ApplicationHelper.appendHtml(content, "" + "<tr onclick=\"pU.prodcategorypicker.setSelectedValue_Hide(this)\"  class=\"link \">"
                                
                                + "        \t\t <td>" + qr.getString("CategoryID") + "</td>"
                                + "<td>" + qr.getString("Name") + "</td>"
                                + "</tr>"
                                + "");
                    }
                    if (rpMode == 2) {
                        
                        ApplicationHelper.appendHtml(content,
                                "" +"<Result SN=\""+SN+"\" "
                                +"ID=\""+
                                (qr.getString("CategoryID"))+
                                "\" "+"Name=\""+
                                (qr.getString("Name"))+
                                "\" "+"/>"+
                                ("\t")+
                                ""
                        );
                        
                    }
                }
                // Released once the loop ends, because the footers below need only SN and the
                // paging parts.
                qr.release();
                
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(content, "" + "</tbody></table></div>");
                    ApplicationHelper.appendHtml(content, ApplicationHelper.pageNavHtml(user, db, qparts, query));
                    // The record total shown is SN, the number of rows on this page.
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(user, qparts, ApplicationHelper.translate(user, "Total") + " " + ApplicationHelper.translate(user, "Records"), ApplicationHelper.formatNumber(SN)));
                }
                
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(content,
                            "" +"<Totals TotalRecords=\""+(ApplicationHelper.formatNumber(SN))+
                             "  \"/>"+
                            ("</data>")+
                            ""
                    );
                }
                
                break;
            }
            
            
            case 4:
            case 5: {
                break;
            }
            
            
            default: {
                // The script, the two search fields and the footer are appended in this order to
                // make the popup shell. Its target Prod_CatPopJS.jsp is this servlet, which
                // answers the later listing requests.
                ApplicationHelper.appendPopupScript(content, user, "prodcategorypicker", "prodcategorypop", "Prod_CatPopJS.jsp");
                
                ApplicationHelper.appendPopupField(content, user, "ID", ApplicationHelper.translate(user, user.getCategoryName()) + "-ID");
                
                ApplicationHelper.appendPopupField(content, user, "Name", ApplicationHelper.translate(user, "Name"));
                
                ApplicationHelper.writePopupFooter(content, user);
                
                
                break;
            }
            
        }
        
        //write Page to the client
        ApplicationHelper.writePage(request, response, db, user, ApplicationHelper.translate(user, ""), content, rpMode, 1);
    }
    
    @Override
    public String getServletInfo() {
        return "Prod_CatPopJS";
    }
}
