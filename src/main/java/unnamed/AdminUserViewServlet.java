/*
 * Lists users for administration. With no recognised rpMode it writes a search form. With rpMode 1
 * or 2 it builds a filter map from the submitted fields, runs one paged query from
 * SqlBuilder.userListQuery ordered by UID, and writes the rows as an HTML table or as XML.
 * Depending on the session and settings, the table adds details and edit links, SMS and mail links
 * per row, an access-time column when TimeRestrictedAccess is 1, and bulk SMS and mail forms
 * carrying the UIDs shown. All text collects in one StringBuilder, which
 * ApplicationHelper.renderPage receives with rpMode at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map here.
 */
@WebServlet(name = "Admin_UserView", urlPatterns = {"/Admin_UserView", "/Admin_UserView.jsp"})
public class AdminUserViewServlet extends ApplicationServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn,
                           UserSession session) {

        // The access check and then the module privilege check both run before the form or the
        // query is produced.
        ApplicationHelper.checkAccess(request, response, session, dbConn);

        ApplicationHelper.checkModulePrivilege(request, session, dbConn, "21,152", true);

        String pageTitle;
        String scriptName = ApplicationHelper.getScriptName(request);

        String executionError = "";
        StringBuilder builder = new StringBuilder();
        // As in the popup: 1 gives the HTML table, 2 gives XML, 3 only counts rows, 4 and 5 write
        // nothing, and any other value shows the form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            default: {
                //Display the Form
                ApplicationHelper.writeFormStart(builder, session, scriptName, new String[0]);
                ApplicationHelper.writeFormField(builder, session, "ID", ApplicationHelper.translate(session, "ID"));
                ApplicationHelper.writeFormField(builder, session, "StaffID", ApplicationHelper.translate(session, session.getStaffLabel()) + "-ID");
                ApplicationHelper.writeFormField(builder, session, "Achievements", ApplicationHelper.translate(session, "Achievements"));
                // The empty "Any" option leaves Status blank, and then no Enabled filter is set.
                // Choosing 1 or 0 puts that value under the key Enabled.
                ApplicationHelper.writeFormSelect(builder, session, ApplicationHelper.translate(session, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>"
                        + "    <option value=\"1\" >" + ApplicationHelper.translate(session, "Enabled") + "</option>"
                        + "    <option value=\"0\" >" + ApplicationHelper.translate(session, "Disabled") + "</option>"
                        + "</select>");
                // The "21" here must match the value getLocationId receives when results are read.
                ApplicationHelper.writeLocationPicker(builder, session, "21");
                ApplicationHelper.writeDeptPicker(builder, session);

                ApplicationHelper.writeFormField(builder, session, "MobileNumber", ApplicationHelper.translate(session, "Mobile Number"));
                ApplicationHelper.writeFormField(builder, session, "FirstName", ApplicationHelper.translate(session, "First Name"));
                ApplicationHelper.writeFormField(builder, session, "LastName", ApplicationHelper.translate(session, "Last Name"));
                ApplicationHelper.writeFormField(builder, session, "ExMail", ApplicationHelper.translate(session, "EMail"));
                ApplicationHelper.writeFormTail(builder, session, scriptName);
                //Display Form End
                break;
            }
            case 1:
            case 2:
            case 3:
                //Generate Result-Set
                String status = "";
                // The location is resolved on every search, even when every form field is blank.
                String locationID = ApplicationHelper.getLocationId(request, session, dbConn, "21");
                String deptID = "";
                String id = "";
                String staffid = "";
                String mobileNumber = "";
                String firstName = "";
                String lastName = "";
                String email = "";
                // Each field is read only when its raw parameter is non-empty, then re-read
                // trimmed. A blank field stays "" and never becomes a key.
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "ID")))
                    id = ApplicationHelper.getRequestParamTrimmed(request, "ID");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "StaffID")))
                    staffid = ApplicationHelper.getRequestParamTrimmed(request, "StaffID");

                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "Status")))
                    status = ApplicationHelper.getRequestParamTrimmed(request, "Status");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "DeptID")))
                    deptID = ApplicationHelper.getRequestParamTrimmed(request, "DeptID");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "MobileNumber")))
                    mobileNumber = ApplicationHelper.getRequestParamTrimmed(request, "MobileNumber");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "FirstName")))
                    firstName = ApplicationHelper.getRequestParamTrimmed(request, "FirstName");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "LastName")))
                    lastName = ApplicationHelper.getRequestParamTrimmed(request, "LastName");
                if (ApplicationHelper.isNonEmptyParam(ApplicationHelper.getRequestParam(request, "ExMail")))
                    email = ApplicationHelper.getRequestParamTrimmed(request, "ExMail");

                // Search filters for the WHERE clause
                Map<String, String> map1 = new HashMap<>();
                // The keys are the names userListQuery reads. They mostly match the form names,
                // except ID, which maps to UID, and Status, which maps to Enabled.
                if (ApplicationHelper.isNonEmpty(id))
                    map1.put("UID", id);
                if (ApplicationHelper.isNonEmpty(staffid))
                    map1.put("StaffID", staffid);
                if (ApplicationHelper.isNonEmpty(status))
                    map1.put("Enabled", status);
                if (ApplicationHelper.isNonEmpty(locationID))
                    map1.put("LocationID", locationID);
                // The session's location list is added whenever it is non-empty, whatever the form
                // holds.
                if (ApplicationHelper.isNonEmpty(session.locationIds))
                    map1.put("LocationIDs", session.locationIds);
                if (ApplicationHelper.isNonEmpty(deptID))
                    map1.put("DeptID", deptID);
                if (ApplicationHelper.isNonEmpty(firstName))
                    map1.put("FirstName", firstName);
                if (ApplicationHelper.isNonEmpty(lastName))
                    map1.put("LastName", lastName);
                if (ApplicationHelper.isNonEmpty(email))
                    map1.put("ExMail", email);
                if (ApplicationHelper.isNonEmpty(mobileNumber))
                    map1.put("MobileNumber", mobileNumber);

                // The report object supplies the select fields and the limit clause. It is passed
                // again to navigation and to the totals line.
                QueryParts report = ApplicationHelper.createPaging(request, session);

                String sql = "SELECT " + report.getSelectFields() + SqlBuilder.userListQuery(map1);

                // Ordering by UID before the limit keeps each page's rows the same across
                // requests.
                sql += " order by `UID` ASC";
                String finalQuery = sql + " " + report.limitClause;

                QueryResult rs = dbConn.executeQuery(finalQuery);
                // tcnt counts only this page's rows, because the query carries the limit.
                int tcnt = 0;
                // The list starts at "-1" and each UID is appended after a comma. For example,
                // rows with UIDs 5 and 9 give "-1,5,9".
                StringBuilder userIds = new StringBuilder("-1");
                // Header cells must line up with the row cells. The location column depends on
                // display mode 1 and the Access Time column on setting TimeRestrictedAccess being
                // 1, and each row applies the same two tests.
                if (rpMode == 1) {
                    ApplicationHelper.appendOutput(builder, "<div  class=\"scrolldiv table-responsive\">" +
                            "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Status") + "</th>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(session, session.getStaffLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Designation") + "</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getDeptLabel()) + "</th>"
                            + ((session.getLocationDisplayMode() == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getLocationLabel()) + "</th>" : "")
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Mobile Number") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "EMail") + "</th>"
                            + (session.getSettingValue("TimeRestrictedAccess") == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, "Access Time") + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");

                } else if (rpMode == 2) {
                    // The XML root opens with navigation, then MO holding the location display
                    // mode and AT holding the TimeRestrictedAccess setting.
                    ApplicationHelper.appendOutput(builder, "<data>" + ApplicationHelper.pageNavXml(session, dbConn, report, finalQuery)
                            + "<MO>" + session.getLocationDisplayMode() + "</MO><AT>" + session.getSettingValue("TimeRestrictedAccess") + "</AT>");
                }
                // These depend only on the session, so they are computed once before the loop.
                // Edit links need module 20 or 22, and details links need privilege 24.
                boolean showUserEdit = (session.hasAnyModule("20,22")) ? true : false;
                boolean showUserDetail = (session.hasPrivilege(24)) ? true : false;
                while (rs.next()) {
                    tcnt++;

                    // Reset for each row, so one row's days never carry into the next.
                    String stimedays = "";
                    // AccessDays is read only when the setting is 1. Each comma-separated token
                    // goes through getDayIndex, whose result must lie in 0 to 6 to index dayNames.
                    // For example, indexes 0 and 4 give "Mon,Fri,", with the trailing comma kept.
                    if (session.getSettingValue("TimeRestrictedAccess") == 1) {
                        String dayNames[] = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
                        String dayList[];
                        String times = rs.getString("AccessDays");
                        // A null or empty AccessDays leaves stimedays as "".
                        if ((times != null) && !times.isEmpty()) {
                            dayList = times.split(",");
                            for (String day : dayList) {
                                stimedays += dayNames[ApplicationHelper.getDayIndex(day)] + ",";
                            }
                        }
                    }
                    if (rpMode == 1) {
                        // UIDs are collected only in mode 1, because only the table output carries
                        // the bulk forms that use them.
                        userIds.append("," + rs.getString("UID"));
                        // The first cell holds the UID, then a details link when showUserDetail is
                        // set, then an edit link when showUserEdit is set and the UID is not 1.
                        // The mobile and mail cells link only when those values are non-empty.
                        // Under the access setting, UID 1 gets an empty access cell. Other UIDs
                        // show their start and end times formatted in the session time zone,
                        // followed by stimedays.
                        ApplicationHelper.appendOutput(builder, "<tr><td>" + escapeMarkup(rs.getString("UID"))
                                + ((showUserDetail == true) ? "<a href=\"Admin_UserDetails.jsp?_durl=1&ID=" + escapeMarkup(rs.getString("UID")) + "\" title=\""
                                        + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getUserLabel()) + " with ID:" + escapeMarkup(rs.getString("UID")) + "\"><i class=\"taskicon fa fa-info-circle\"/></a>" : "")
                                + (((showUserEdit == true) & (rs.getInt("UID") != 1)) ? "<a href=\"Admin_UserEdit.jsp?_durl=1&ID=" + escapeMarkup(rs.getString("UID")) + "\" title=\""
                                        + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, session.getUserLabel()) + " with ID:" + escapeMarkup(rs.getString("UID")) + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + "</td>"
                                + "<td>" + ((rs.getInt("Enabled") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                                + "<td>"
                                + "<a" + " href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + escapeMarkup(rs.getString("StaffID")) + "\" "
                                + " title=\"Details of " + session.getStaffLabel() + " with ID:" + escapeMarkup(rs.getString("StaffID")) + "\" "
                                + ">"
                                + "                    " + escapeMarkup(rs.getString("StaffID")) + ":" + escapeMarkup(rs.getString("Title"))
                                + " " + escapeMarkup(rs.getString("FirstName")) + " " + escapeMarkup(rs.getString("LastName"))
                                + "</a>"
                                + "\t\t</td>"
                                + "<td>" + escapeMarkup(rs.getString("Designation")) + "<xsl:value-of select=\"@Designation\"/></td>"
                                + "<td>" + escapeMarkup(rs.getString("Depts")) + "<xsl:value-of select=\"@Dept\"/></td>"
                                + ((session.getLocationDisplayMode() == 1) ? "<td>" + escapeMarkup(rs.getString("OfficeLocation")) + "</td>\t\n" : "")
                                + "<td>" + (ApplicationHelper.isNonEmptyParam(rs.getString("MobileNumber")) ? "<a href=\"User_SMS.jsp?To=" + escapeMarkup(rs.getString("MobileNumber")) + "\" "
                                        + "title=\"Send SMS to " + session.getUserLabel() + " with ID:" + escapeMarkup(rs.getString("UID")) + " : " + escapeMarkup(rs.getString("FirstName")) + " " + escapeMarkup(rs.getString("LastName")) + " \">" + escapeMarkup(rs.getString("MobileNumber")) + "</a>" : "") + "\t\t</td>\t\n"
                                + "<td>" + (ApplicationHelper.isNonEmptyParam(rs.getString("ExMail")) ? "<a href=\"User_Mail.jsp?To=" + escapeMarkup(rs.getString("ExMail")) + "\" "
                                        + "title=\"Send Mail to " + session.getUserLabel() + " with ID:" + escapeMarkup(rs.getString("UID")) + " : " + escapeMarkup(rs.getString("FirstName")) + " " + escapeMarkup(rs.getString("LastName")) + " \">" + escapeMarkup(rs.getString("ExMail")) + "</a>" : "") + "\t\t</td>\t\t\n"
                                + (session.getSettingValue("TimeRestrictedAccess") == 1 ? "<td>" + ((rs.getInt("UID") == 1) ? "" : ApplicationHelper.formatTime(session.timeZone, rs.getString("AccessStartTime")) + " - " + ApplicationHelper.formatTime(session.timeZone, rs.getString("AccessEndTime")) + " " + stimedays) + "</td>" : "")
                                + "</tr>");
                    }
                    // Each Result element's SN is the row's 1-based position on the page. The
                    // access times here are the raw column values, not formatted through the time
                    // zone as in the table.
                    if (rpMode == 2) {

                        // CanEdit reflects showUserEdit alone, so the UID 1 exception applied to
                        // table links is not applied in this attribute.
                        ApplicationHelper.appendOutput(builder, "<Result SN=\"" + tcnt + "\" "
                                + "ID=\"" + escapeMarkup(rs.getString("UID")) + "\" "
                                + "StaffID=\"" + escapeMarkup(rs.getString("StaffID")) + "\" "
                                + "Status=\"" + escapeMarkup(rs.getString("Enabled")) + "\" "
                                + "Location=\"" + escapeMarkup(rs.getString("OfficeLocation")) + "\" "
                                + "Dept=\"" + escapeMarkup(rs.getString("Depts")) + "\" "
                                + "Designation=\"" + escapeMarkup(rs.getString("Designation")) + "\" "
                                + "MobileNumber=\"" + escapeMarkup(rs.getString("MobileNumber")) + "\" "
                                + "Title=\"" + escapeMarkup(rs.getString("Title")) + "\" "
                                + "FirstName=\"" + escapeMarkup(rs.getString("FirstName")) + "\" "
                                + "LastName=\"" + escapeMarkup(rs.getString("LastName")) + "\" "
                                + "ExMail=\"" + escapeMarkup(rs.getString("ExMail")) + "\" "
                                + ((session.getSettingValue("TimeRestrictedAccess") == 1) ? "AccessTime=\"" + ((rs.getInt("UID") == 1) ? "" : escapeMarkup(rs.getString("AccessStartTime")) + " - " + escapeMarkup(rs.getString("AccessEndTime")) + " " + stimedays) + "\" " : "")
                                + "CanEdit=\"" + (showUserEdit ? 1 : 0) + "\" "
                                + "CanViewDetails=\"" + (showUserDetail ? 1 : 0) + "\" "
                                + "/>\t");
                    }
                }
                // Navigation and the totals line follow the closed table and use the same report
                // and finalQuery.
                if (rpMode == 1) {
                    ApplicationHelper.appendOutput(builder, ""
                            + "</tbody>"
                            + "</table></div>");

                    ApplicationHelper.appendOutput(builder, ApplicationHelper.pageNavHtml(session, dbConn, report, finalQuery));
                    ApplicationHelper.appendOutput(builder, ApplicationHelper.buildTotalsHeader(session, report, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(tcnt)));
                    // A length above 2 means at least one UID was appended after "-1". With no
                    // rows the text stays "-1", of length 2, and both forms are left out. With one
                    // row, "-1,7" passes the test.
                    if (userIds.length() > 2) {
                        // Two forms post To=SELECTEDUSERS and the collected UID list, in a hidden
                        // textarea named IDS, one to the SMS page and one to the mail page.
                        ApplicationHelper.appendOutput(builder, "<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDUSERS\" /><textarea  name=\"IDS\" style=\"display:none\" >" + userIds + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />"
                                + "             </form>"
                                + "             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">"
                                + "<input type=\"hidden\" name=\"To\" value=\"SELECTEDUSERS\" />"
                                + "<textarea  name=\"IDS\" style=\"display:none\" >" + userIds + "</textarea>"
                                + "<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />"
                                + "             </form>");
                    }
                }

                if (rpMode == 2) {

                    // The Totals element closes the data root opened before the loop.
                    ApplicationHelper.appendOutput(builder, "<Totals TotalUsers=\"" + ApplicationHelper.formatNumber(tcnt) + "\"/>" + "</data>");
                }
                // The result is closed only after every row has been read.
                rs.close();
                break;
            case 4:
            case 5:
                break;
        }
        // The title is the translated word View, then the session's user label, then a plain "s".
        pageTitle = ApplicationHelper.translate(session, "View") + " " + session.getUserLabel() + "s";
        ApplicationHelper.renderPage(request, response, dbConn, session, pageTitle, builder, rpMode);
    }

    // Replaces the five markup-special characters with entities. For example a<"b' becomes
    // a&lt;&quot;b&#39;. A null value is returned as null, and string concatenation then prints it
    // as the text "null".
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        // Each character is visited once, so an ampersand that is already part of an entity is
        // escaped again.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserView";
    }

}
