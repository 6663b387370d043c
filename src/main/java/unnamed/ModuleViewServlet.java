/*
 * Lists the tables recorded in the shareddatabase catalog, after session and access checks for
 * module 43. The rpMode parameter picks the output: mode 1 gives an HTML table with per-row action
 * links, mode 2 gives an XML document for the same rows, and modes 4 and 5 add nothing. Any other
 * value shows a filter form. That form's ID and Description filters come back as request
 * parameters that narrow the query. Whatever the output buffer holds then goes to
 * ApplicationHelper.renderPage with the chosen mode.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "CustomModule_View", urlPatterns = {"/CustomModule_View", "/CustomModule_View.jsp"})
public class ModuleViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both checks run before any parameter is read. The access check uses the same module 43
        // that hasModuleAccess tests below for the edit links.
        ApplicationHelper.checkSession(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "43", true);
        String myScript = ApplicationHelper.getScriptName(request);
        String headLess = "";
        StringBuilder output = new StringBuilder();

        // Modes 4 and 5 leave the output empty, modes 1 to 3 run the catalog query, and every
        // other value falls to the filter form in the default branch.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:
                break;
            case 1:
            case 2:
            case 3: {
                String sql = "";
                String filtersql = null;
                String SQLcriteria = null;
                String MIDs = "";
                // The ID and Description parameters are read only when a raw value is present.
                // Missing ones stay empty and their SQL conditions are skipped.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParam(request, "ID"))) {
                    MIDs = ApplicationHelper.getParam(request, "ID");
                }
                String sDescription = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParam(request, "Description"))) {
                    sDescription = ApplicationHelper.getParam(request, "Description");
                }
                String LIDs = "";
                // Under location mode 1 the listing is limited to the location from getLocationId.
                // It receives -1 as its default, the same value the location filter in the form is
                // written with.
                if (session.getLocationMode() == 1) {
                    LIDs = ApplicationHelper.getLocationId(request, session, db, "-1");
                }
                QueryParts qp = ApplicationHelper.createPaging(request, session);
                // The always-true 1 >0 lets each optional filter start with "and", whichever of
                // them apply. For example, ID 7 with Description inv adds and `ID` = '7' and
                // `Description` LIKE '%inv%', followed by the paging order clause.
                sql = "SELECT " + qp.getSelectPrefix() + "* FROM `shareddatabase` where  1 >0";
                if (ApplicationHelper.isNotEmpty(MIDs)) {
                    sql += " and   `ID` = '" + MIDs + "' ";
                }
                if (ApplicationHelper.isNotEmpty(LIDs)) {
                    sql += " and  `LocationID` = '" + LIDs + "'";
                }
                if (ApplicationHelper.isNotEmpty(sDescription)) {
                    sql += " and   `Description` LIKE '%" + sDescription + "%' ";
                }

                sql += " " + qp.orderClause;

                QueryResult dsRows = db.query(sql);
                int counter = 0;

                int tRowShade = 0;
                // Module 43 access turns on the edit, structure, export, empty and delete links in
                // the HTML rows. It is reported as CanModifyStructure 1 or 0 in the XML.
                int editPerm = session.hasModuleAccess(43) ? 1 : 0;
                // The header columns must match the cells appended per row; the location column
                // appears in both only under location mode 1.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th  st=\"0\">" + ApplicationHelper.translate(session, "Actions") + "</th>"
                            + "<th  class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Assigned Users") + "</th>"
                            + (session.getLocationMode() == 1 ? "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getUnitLabel()) + "</th>" : "")
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "DateTime Created") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML root opens here and is closed after the totals. Paging information
                    // comes from pageNavXml for the same SQL string.
                    ApplicationHelper.appendHtml(output, "<data>"
                            + ApplicationHelper.pageNavXml(session, db, qp, sql)
                            + "<MO>" + session.getLocationMode() + "</MO>"
                            + "<CanModifyStructure>" + editPerm + "</CanModifyStructure>");
                }
                while (dsRows.next()) {

                    if (tRowShade == 1) {
                        tRowShade = 0;
                    } else {
                        tRowShade = 1;
                    }

                    // counter numbers the rows from 1 and becomes the total reported after the
                    // loop.
                    counter++;
                    if (rpMode == 1) {
                        // The export, empty and delete links target CustomModule_SuperTask with
                        // action 2, 3 and 4. Export opens in a new window. Empty and delete ask
                        // for confirmation, then load through pU.load_atag_ with rpMode 4; the
                        // return false stops the browser from following the link. A LocationID of
                        // 0 is shown as an empty cell.
                        ApplicationHelper.appendHtml(output, "<tr><td>                 \t <a href=\"CustomModule_Records.jsp?TableID=" + dsRows.getString("ID") + "\" title=\"Go to " + ApplicationHelper.escapeHtml(dsRows.getString("Description")) + " \">"
                                + "<i class=\"taskicon fa fa-table\"/>"
                                + "                         </a>"
                                + (editPerm == 1
                                ? "<a                        href=\"CustomModule_Edit.jsp?TableID=" + dsRows.getString("ID") + "\"   "
                                + "                       title=\"Edit Module: " + dsRows.getString("ID") + "-" + ApplicationHelper.escapeHtml(dsRows.getString("Description")) + "\" "
                                + ">"
                                + "<i class=\"taskicon  fa fa-pencil \" />"
                                + "                         </a>"
                                + "<a "
                                + "                       href=\"CustomModule_StructureEdit.jsp?TableID=" + dsRows.getString("ID") + "\"   "
                                + "                       title=\"Add/Remove Fields: " + dsRows.getString("ID") + "-" + ApplicationHelper.escapeHtml(dsRows.getString("Description")) + "\" "
                                + ">"
                                + "<i class=\"taskicon fa fa-gears \" />"
                                + "                         </a>"
                                + "                     <a class='noaclickevent' target='_blank'"
                                + "             onclick=\"return confirm('Are you sure you want to EXPORT the data in this Table?');\""
                                + "                       href=\"CustomModule_SuperTask.jsp?action=2&TableID=" + dsRows.getString("ID") + "\"   "
                                + "                       title=\"Export All Data From Table: " + dsRows.getString("ID") + "-" + ApplicationHelper.escapeHtml(dsRows.getString("Description")) + "\" "
                                + ">"
                                + "<i class=\"taskicon fa fa-download\" />"
                                + "                         </a>"
                                + "                         <a"
                                + " class='noaclickevent'"
                                + "             onclick=\"if(confirm('Are you sure you want to EMPTY this Table? Action can not be reverted')) pU.load_atag_(this,{});  return false;\""
                                + "                       href=\"CustomModule_SuperTask.jsp?rpMode=4&action=3&TableID=" + dsRows.getString("ID") + "\"   "
                                + "                       title=\"Delete all records in  table: " + dsRows.getString("ID") + "-" + ApplicationHelper.escapeHtml(dsRows.getString("Description")) + "\" "
                                + " >"
                                + "<img class=\"taskicon\" src=\"res/img/ico_deletedata.gif\" alt=\"Empty Table\" />"
                                + "                "
                                + "                         </a>"
                                + "                         <a"
                                + " class='noaclickevent' "
                                + "             onclick=\" if(confirm('Are you sure you want to DELETE completely this Table? Action can not be reverted'))  pU.load_atag_(this,{}); return false;\""
                                + "                       href=\"CustomModule_SuperTask.jsp?rpMode=4&action=4&TableID=" + dsRows.getString("ID") + "\"   "
                                + "                       title=\"Delete/Remove  Table: " + dsRows.getString("ID") + "-" + ApplicationHelper.escapeHtml(dsRows.getString("Description")) + "\" "
                                + ">"
                                + "<img class=\"taskicon\" src=\"res/img/ico_deletedb.gif\" alt=\"Del\" />"
                                + "                         </a>"
                                + "       " : "")
                                + "                     </td>"
                                + "<td>" + dsRows.getString("ID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(dsRows.getString("Description")) + "</td>"
                                + "<td>" + dsRows.getString("UserIDS") + "</td>"
                                + (session.getLocationMode() == 1 ? "                      <td>" + (dsRows.getInt("LocationID") == 0 ? "" : dsRows.getString("LocationID")) + "</td>" : "")
                                + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), dsRows.getString("DateCreated")) + "</td>"
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Each row becomes one Result element whose SN is the running counter. A
                        // LocationID of 0 is written as an empty attribute, as in the HTML cell.
                        ApplicationHelper.appendHtml(output, "<Result SN=\"" + counter + "\" "
                                + "ID=\"" + dsRows.getString("ID") + "\" "
                                + "DateCreated=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), dsRows.getString("DateCreated")) + "\" "
                                + "Description=\"" + dsRows.getString("Description") + "\" "
                                + "UserIDS=\"" + dsRows.getString("UserIDS") + "\" "
                                + "LocationID=\"" + (dsRows.getInt("LocationID") == 0 ? "" : dsRows.getString("LocationID")) + "\" "
                                + "/>\t");
                    }
                }
                dsRows.close();
                // In HTML mode the rows are followed by paging links and a totals header showing
                // the number of rows listed.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(output, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(output, ApplicationHelper.pageNavHtml(session, db, qp, sql));
                    ApplicationHelper.appendHtml(output, ApplicationHelper.buildTotalsHeader(session, qp, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Modules"), ApplicationHelper.toStringOrEmpty((double) counter)));

                }
                if (rpMode == 2) {
                    // The totals element carries the same row count, and the data element opened
                    // before the loop is closed here.
                    ApplicationHelper.appendHtml(output, "<Totals TotalTable=\"" + counter + "\"/>");
                    ApplicationHelper.appendHtml(output, "</data>");

                }

            }
            break;

            default: {
                // The form posts back to this script. Its ID and Description text filters supply
                // the parameters read in modes 1 to 3, and the location filter is added only under
                // location mode 1.
                ApplicationHelper.writeFilters(output, session, myScript);
                if (session.getLocationMode() == 1) {
                    ApplicationHelper.writeLocationFilter(output, session, "", "-1");
                }
                ApplicationHelper.writeTextFilter(output, session, "ID", ApplicationHelper.translate(session, "Module") + "-ID");
                ApplicationHelper.writeTextFilter(output, session, "Description", ApplicationHelper.translate(session, "Name"));

                ApplicationHelper.writeSearchForm(output, session, myScript);
            }
        }

        // Every mode ends here, so modes 4 and 5 pass an empty buffer to the page renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Database Tables"), output, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "CustomModule_View";
    }
}
