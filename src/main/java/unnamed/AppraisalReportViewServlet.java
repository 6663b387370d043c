/*
 * Serves the appraisal report search and list page, switching on the rpMode request value. Modes 1
 * to 3 build one SQL query from whichever filter parameters are non-empty. Mode 1 renders the
 * matching rows as an HTML table with a link to each report's detail page, and mode 2 as a data
 * element with one Result element per row. Mode 3 runs the query but adds no output. Modes 4 and 5
 * add nothing, and any other value renders the search form whose field names are the parameters
 * that modes 1 to 3 read.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The page is reachable under both the bare name and a .jsp name.
 */
@WebServlet(name = "Appraisal_Report_View", urlPatterns = {"/Appraisal_Report_View", "/Appraisal_Report_View.jsp"})
public class AppraisalReportViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "542", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // rpMode selects the output; modes 1, 2 and 3 share the query and row loop, and only the
        // rpMode checks inside it decide what is emitted.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String Precis = null;
                String Description = null;
                String Doc1 = null;
                String Doc2 = null;
                String _Response = null;
                String BringUpDate = null;

                // The start and stop dates reach the SQL only when a date column is chosen through
                // DateObject.
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String HappenedOn = null;
                // DateObject holds a column name of appraisal_r, From or To from the search form's
                // radio group, and empty means no date filter.
                String dateParameter = (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "DateObject"))) ? ApplicationHelper.getRequestParamValue(request, "DateObject")
                        : "";
                // A missing parameter becomes "", which the isNonEmpty checks below treat as "no
                // filter".
                String RID = (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "RID"))) ? ApplicationHelper.getRequestParamValue(request, "RID") : "";
                String AID = (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "AID"))) ? ApplicationHelper.getRequestParamValue(request, "AID") : "";
                String DeptID = (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "DeptID"))) ? ApplicationHelper.getRequestParamValue(request, "DeptID") : "";
                String Title = (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Title"))) ? ApplicationHelper.getRequestParamValue(request, "Title") : "";
                String StaffID = (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "StaffID"))) ? ApplicationHelper.getRequestParamValue(request, "StaffID") : "";
                String SStaffID = (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "SStaffID"))) ? ApplicationHelper.getRequestParamValue(request, "SStaffID") : "";
                // The base query joins each report to its form and department and adds no filter
                // of its own, so with every parameter empty all joined reports are listed.
                String sqlcommand = "select `appraisal_r`.*,`appraisals`.`Title`, `depts`.`Name` as `Depts` from `appraisals`,`appraisal_r`,`depts` where `appraisals`.`AID`=`appraisal_r`.`AID` and `appraisals`.`DeptID`=`depts`.`ID`";
                //where the filter begins
                if (ApplicationHelper.isNonEmpty(AID)) {
                    // Every non-empty filter adds one AND clause, so all supplied filters must
                    // match together.
                    sqlcommand += " and `appraisals`.`AID`='" + escapeSql(AID) + "'";
                }
                if (ApplicationHelper.isNonEmpty(RID)) {
                    sqlcommand += " and `appraisal_r`.`RID`='" + escapeSql(RID) + "'";
                }
                if (ApplicationHelper.isNonEmpty(DeptID)) {
                    sqlcommand += " and `appraisals`.`DeptID`='" + escapeSql(DeptID) + "'";
                }
                if (ApplicationHelper.isNonEmpty(Title)) {
                    // Title is a substring match: Title=Annual becomes like '%Annual%'. escapeSql
                    // leaves % and _ alone, so those characters typed in the filter act as LIKE
                    // wildcards.
                    sqlcommand += " and `appraisals`.`Title` like '%" + escapeSql(Title) + "%'";
                }
                if (ApplicationHelper.isNonEmpty(StaffID)) {
                    sqlcommand += " and `appraisal_r`.`StaffID`='" + escapeSql(StaffID) + "'";
                }
                if (ApplicationHelper.isNonEmpty(SStaffID)) {
                    sqlcommand += " and `appraisal_r`.`SStaffID`='" + escapeSql(SStaffID) + "'";
                }
                if (ApplicationHelper.isNonEmpty(dateParameter)) {
                    // The column name is backtick-quoted, and the range is inclusive at both ends.
                    // Example: DateObject=To filters on `appraisal_r`.`To` BETWEEN the start and
                    // stop dates.
                    sqlcommand += " and `appraisal_r`.`" + escapeIdentifier(dateParameter) + "` BETWEEN '" + escapeSql(String.valueOf(startDate)) + "' AND '" + escapeSql(String.valueOf(stopDate)) + "'";
                }
                QueryResult rs = db.query(sqlcommand);
                
                //generate the data contents
                
                int count = 0;
                int classNum = 0;
                // Mode 1 opens the table and its header here; the rows below fill tbody, and the
                // closing tags are added after the loop.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>" 
                            + "<th  st=\"0\">Form ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getDepartmentLabel()) + "</th>    \n"
                            + "<th  st=\"0\">Title</th>" 
                            + "<th class=\"aggdate\" st=\"3\">" + ApplicationHelper.translate(session, "From") + "</th>" 
                            + "<th class=\"aggdate\" st=\"3\">" + ApplicationHelper.translate(session, "To") + "</th>" 
                            + "<th st=\"5\">" + ApplicationHelper.translate(session, session.getStaffLabel()) + "</th>"
                            + "<th st=\"5\">" + ApplicationHelper.translate(session, "Supervisor") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }
                // Mode 2 wraps the rows in a data element instead of a table.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(html, "<data>");
                }
                while (rs.next()) {

                    if (classNum == 1) {
                        classNum = 0;
                    } else {
                        classNum = 1;
                    }
                    // count is 1-based. It becomes the SN attribute of each mode 2 row and the
                    // mode 1 record total.
                    count++;
                    
                    if (rpMode == 1) {
                        // The link passes RID as ID to the detail page, which reads that parameter
                        // to load one report. Titles and department names go through escapeHtml;
                        // the numeric IDs do not.
                        ApplicationHelper.appendHtml(html, "<tr>"
                                + "<td>" + rs.getString("RID")
                                + "<a href=\"Appraisal_Report_ViewDetails.jsp?_durl=1&ID=" + rs.getString("RID") + "\" "
                                + " title=\"Report " + rs.getString("RID") + " : " + ApplicationHelper.escapeHtml(rs.getString("Title")) + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + "</td>"
                                + "<td>" + rs.getString("AID") + "</td>\t\n"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Depts")) + "</td>\t\n"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Title")) + "</td>"
                                + "<td>" + ApplicationHelper.formatDate(session.locale, session.getDateFormat(), rs.getString("From")) + "</td>\t\n"
                                + "<td>" + ApplicationHelper.formatDate(session.locale, session.getDateFormat(), rs.getString("To")) + "</td>\t\n"
                                + "<td>" + rs.getString("StaffID") + " : " + session.getStaffName(rs.getInt("StaffID")) + "</td>"
                                + "<td>" + rs.getString("SStaffID") + " : " + session.getStaffName(rs.getInt("SStaffID")) + "</td>"
                                + "</tr>"
                        );
                    }
                    if (rpMode == 2) {
                        // Mode 2 writes From and To as stored, while mode 1 formats them with the
                        // session's locale and date format.
                        ApplicationHelper.appendHtml(html, "<Result "
                                + "SN=\"" + count + "\" "
                                + "RID=\"" + rs.getString("RID") + "\" "
                                + "AID=\"" + rs.getString("AID") + "\" "
                                + "Title=\"" + ApplicationHelper.escapeHtml(rs.getString("Title")) + "\" "
                                + "Depts=\"" + ApplicationHelper.escapeHtml(rs.getString("Depts")) + "\" "
                                + "From=\"" + rs.getString("From") + "\" "
                                + "To=\"" + rs.getString("To") + "\" "
                                + "StaffID=\"" + rs.getString("StaffID") + "\" "
                                + "SStaffID=\"" + rs.getString("SStaffID") + "\" "
                                + " />\t");
                    }
                }
                rs.close();
                if (rpMode == 1) {

                    ApplicationHelper.appendHtml(html, "</tbody></table></div>");
                    // Only mode 1 shows the total under the table; mode 2 carries the count only
                    // through the SN values.
                    ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatDecimal((double) count)));
                }
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(html, "</data>");
                }
                break;
                
            // Modes 4 and 5 leave html empty, and renderPage still runs with that empty body.
            case 4:
            case 5:
                break;
                
            // Each field name here (AID, DeptID, Title, RID, StaffID, SStaffID, DateObject) is a
            // request parameter that modes 1 to 3 read as a filter.
            default:
                ApplicationHelper.writeSearchBox(html, session, scriptName, new String[]{});
                ApplicationHelper.appendTextField(html, session, "AID", "", ApplicationHelper.translate(session, "Appraisal Form ID"));
                ApplicationHelper.appendDeptSelect(html, session);
                ApplicationHelper.appendLabeledField(html, session, "Title", ApplicationHelper.translate(session, "Form Title"));
                ApplicationHelper.appendTextField(html, session, "RID", "", ApplicationHelper.translate(session, "Appraisal Report ID"));
                ApplicationHelper.appendStaffPicker(html, session, "staffpicker", "StaffID", "", ApplicationHelper.translate(session, session.getStaffLabel()), new String[]{});
                ApplicationHelper.appendStaffPicker(html, session, "staffpicker", "SStaffID", "", ApplicationHelper.translate(session, "Supervisor"), new String[]{});
                
                //choice of the date field to filter on; the date range stays hidden until one is picked
                ApplicationHelper.appendRadioGroup(html, session,
                        ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"From\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\"     />"
                        + "Period-From &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"To\" onclick=\"$('#" + scriptName + "dateparameter').show('slow')\"   />"
                        + "Period-To &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" onclick=\"$('#" + scriptName + "dateparameter').hide()\" checked  />"
                        + "None/Ignore \n" + "\t\t\n"
                );
                // The date range sits in a hidden div whose id is built from scriptName, the id
                // the radio buttons' onclick handlers show or hide. With None/Ignore checked by
                // default, DateObject is empty and the dates are ignored.
                ApplicationHelper.appendHtml(html, "<div id=\"" + scriptName + "dateparameter\"  style='display:none;'>   \n");
                ApplicationHelper.appendEmptyDateRange(html, session);
                ApplicationHelper.appendHtml(html, "</div>");
                ApplicationHelper.appendDateParameter(html, session, scriptName);
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Appraisal Forms"), html, rpMode);
    }

    // escapes a value placed inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // A value of O'Brien becomes O''Brien and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // escapes a name placed inside a backtick-quoted SQL identifier
    private static String escapeIdentifier(String value) {
        // A name a`b becomes a``b, so it stays one backtick-quoted identifier.
        return value.replace("`", "``");
    }

    @Override
    public String getServletInfo() {
        return "Appraisal_Report_View";
    }
}
