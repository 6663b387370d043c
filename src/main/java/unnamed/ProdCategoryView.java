/*
 * Lists categories as a paged, searchable report and links each one to the edit page. With no
 * recognised rpMode it renders a search form with CategoryID, Status and Name fields. Modes 1 to 3
 * query the categories table using whichever of those filters were supplied, plus the user's
 * location. Mode 1 writes an HTML table with an edit link on each row, mode 2 writes XML Result
 * elements between paging info and a Totals element, and mode 3 runs the query but writes nothing.
 * The edit link sends CategoryID to Prod_CatEdit.jsp, whose form branch reads that same parameter.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_CatView", urlPatterns = {
"/Prod_CatView", "/Prod_CatView.jsp"})
public class ProdCategoryView extends ApplicationServlet {

   @Override
   public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession user) {

        //Security Check
        ApplicationHelper.checkAccess(request, response, user, db);
        // Unlike the edit page, any one of the listed permissions is enough to view.
        ApplicationHelper.checkAnyPermission(request, user, db, "207,208", true);
        //Get Request Variables
        String page = ApplicationHelper.getScriptName(request);
        StringBuilder content = new StringBuilder();

        //    Behavior of page is dictated by action code   
        int actionCode = ApplicationHelper.getIntParam(request, "rpMode");

        //handle code 
        switch (actionCode) {

            //---------    generate report content   
            case 1:
            case 2:
            // The three listing modes share one query and differ only in the output they write.
            case 3:

            {
                // A location filter applies only to users with locations. When it stays empty no
                // location clause is added, and rows of every location are listed.
                String LocationID = "";
                if (user.hasLocations()) {
                    LocationID = ApplicationHelper.getLocationId(request, user, db, "-1");
                }

                // Each search value falls back to an empty string, which adds no clause below.
                String CategoryID = ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "CategoryID")) ? ApplicationHelper.getParamValue(request, "CategoryID") : "";


                String Name = ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "";

                String Status = ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "Status")) ? ApplicationHelper.getParamValue(request, "Status") : "";


                // The paging parts supply the prefix placed after SELECT and the limit clause
                // appended at the end.
                QueryParts qparts = ApplicationHelper.createPaging(request, user);

                // The fixed CategoryID>0 condition leaves out IDs of zero or below and lets each
                // filter join with " and".
                String query = "SELECT " + qparts.getSelectPrefix() + "* FROM `categories` where   `CategoryID`>0";
                if (ApplicationHelper.isNotEmpty(CategoryID)) {
                    query += " and   `CategoryID` = '" + CategoryID + "' ";
                }

                if (ApplicationHelper.isNotEmpty(Status)) {
                    // The search form's Any option sends an empty Status, which skips this clause.
                    // 1 or 0 limits the list to enabled or disabled rows.
                    query += " and   `Status` = '" + Status + "' ";
                }


                if (ApplicationHelper.isNotEmpty(Name)) {
                    // LIKE search for not required fields   
                    query += " and   `Name` LIKE '%" + Name + "%' ";
                }
                // With CategoryID 5, no Status, Name "tea" and LocationID 2 the query reads ...
                // where `CategoryID`>0 and `CategoryID` = '5' and `Name` LIKE '%tea%' and
                // (`LocationID`='2' OR `LocationID`=0 ), followed by the limit. Rows saved with
                // LocationID 0 therefore appear under every location.
                if (ApplicationHelper.isNotEmpty(LocationID)) {
                    query += " and (`LocationID`='" + LocationID + "' OR `LocationID`=0 )";
                }

                //add the paging parameters like start is appended to the query
                query += " " + qparts.limit;

                //run query    
                QueryResult rs = db.query(query);

                //row counter
                int SN = 0;

                //header for preview
                if (actionCode == 1) {
                    // The location header column is added on the same hasLocations test as the
                    // location cell in each row, so the columns stay aligned.
                    ApplicationHelper.appendHtml(content, "" + "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(user, user.getCategoryName()) + " ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(user, "Status") + "</th>"

                            + "<th st=\"0\">" + ApplicationHelper.translate(user, "Name") + "</th>"
                            + (user.hasLocations() ? "<th  title=\"" + ApplicationHelper.translate(user, user.getLocationLabel()) + " -ID\" st=\"0\">" + ApplicationHelper.translate(user, "LID") + "</th>" : "")
                            + "</tr>" + "</thead>" + "<tbody>");
                }

                // The data element is opened with the paging XML before any Result, and it is
                // closed together with the Totals element.
                if (actionCode == 2) {
                   //generate the report header info 
                    ApplicationHelper.appendHtml(content, "<data>"+ApplicationHelper.pageNavXml(user, db, qparts, query));
                }

                // SN counts only the rows of this page and numbers the XML results from 1.
                while (rs.next()) {
                   
                    SN++;
                    if (actionCode == 1) {

                        // The ID cell carries a pencil link to Prod_CatEdit.jsp with the row's
                        // CategoryID. Status shows a check for 1 and a cross for any other value.
                        // A LocationID of 0 leaves the location cell empty, and any other value is
                        // shown as the name getLocationName returns.
                        ApplicationHelper.appendHtml(content, "" + "<tr><td>" + rs.getString("CategoryID") + 
                            "<a href=\"Prod_CatEdit.jsp?_durl=1&CategoryID=" + rs.getString("CategoryID") + "\" "
                                + "title=\"" + ApplicationHelper.translate(user, "Edit") + " " + ApplicationHelper.translate(user, user.getCategoryName()) + " with ID:" + rs.getString("CategoryID") + "\">"
                                + "<i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "<td>"
                                + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"

                                + "<td>" + rs.getString("Name") + "</td>"
                                + (user.hasLocations() ? "<td>" + ((rs.getInt("LocationID") != 0) ? user.getLocationName(rs.getInt("LocationID")) : "") + "</td>" : "")
                                + "</tr>");
                    }
                    // The XML rows carry only the ID and Name, not the status or location.
                    if (actionCode == 2) {

                        ApplicationHelper.appendHtml(content,
                                "" + "<Result SN=\"" + SN + "\" "
                                + "\tCategoryID=\"" + 
                                rs.getString("CategoryID") 
                                + "\" "
                                + "\tName=\"" + 
                                rs.getString("Name") 
                                + "\" " + "/>\t\n"
                                + "");
                    }


                }
                
                if (actionCode == 1) {
                    ApplicationHelper.appendHtml(content, ""
                            + "</tbody></table></div>");
                    // pageNavHtml receives the full query, including its limit clause.
                    ApplicationHelper.appendHtml(content, ApplicationHelper.pageNavHtml(user, db, qparts, query));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(user, qparts, ApplicationHelper.translate(user, "Total") + " " + ApplicationHelper.translate(user, "Records"), ApplicationHelper.formatNumber(SN)));
                }

                //summary row for totals
                if (actionCode == 2) {
                    // The total is SN, the rows on this page, under the attribute name
                    // TotalCategory; the popup uses TotalRecords instead.
                    ApplicationHelper.appendHtml(content, "" + "<Totals TotalCategory=\"" + (ApplicationHelper.formatNumber(SN)) + "\"/>" + "</data>");
                }

                //close the record set
                rs.release();

                break;
            }

            case 4:
            case 5: {
                break;
            }

            //------ DEFAULT CASE -- a full GUI page --     
            default: {
               
                // The search form opens with no extra name/value pairs.
                ApplicationHelper.appendSearchFormOpen(content, user, page, new String[]{});

                // Each search field is prefilled from the request, so a reloaded form keeps the
                // last search.
                ApplicationHelper.appendSearchField(content, user, "CategoryID", ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "CategoryID")) ? ApplicationHelper.getParamValue(request, "CategoryID") : "", ApplicationHelper.translate(user, user.getCategoryName()) + "-ID");

                //preselect "Enabled" when the setting "HideDisabledRecordsinViews" is 1
                ApplicationHelper.appendLabeledField(content,
                        user,
                        ApplicationHelper.translate(user, "Status"),
                        "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + ApplicationHelper.translate(user, "Any") + "</option>"
                        + "     <option value=\"1\" " + (user.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >"
                        + ApplicationHelper.translate(user, "Enabled") + "</option>"
                        + "     <option value=\"0\"  >" + ApplicationHelper.translate(user, "Disabled") + "</option>"
                        + "</select>");


				 ApplicationHelper.appendSearchField(content, user, "Name", ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "", ApplicationHelper.translate(user, "Name"));



                // The footer closes the search form that appendSearchFormOpen opened.
                ApplicationHelper.appendFormFooter(content, user, page);

                break;
            }

        }

        //write Page to the client
        ApplicationHelper.writePage(request, response, db, user, ApplicationHelper.translate(user, "View Item") + " " + user.getCategoryName(), content, actionCode);
    }
  @Override
    public String getServletInfo() {
        return "Prod_CatView";
    }

}
