/*
 * Renders the admin staff list page and chooses its output from the integer rpMode parameter.
 * Modes 1 to 3 read filter parameters, build and run a paged staff query, and count the fetched
 * rows. Mode 1 then writes an HTML table with per-row links, custom-field cells and forms to send
 * SMS or mail to the listed staff. Mode 2 writes an XML document of Result elements, and mode 3
 * writes no rows of its own. Modes 4 and 5 add nothing, and any other value writes the search
 * form. The result is then passed to the shared page renderer with a translated title; escapeHtml
 * encodes markup characters in database values before they are written out.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Admin_StaffView",
        urlPatterns = {"/Admin_StaffView", "/Admin_StaffView.jsp"}
)
/**
 * Renders the Staff list page for the admin section.
 */
public class StaffViewServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection localDb, UserSession userSession) {
        // Checks login status, module access and user module permissions
        ApplicationHelper.checkAccess(request, response, userSession, localDb);
        // Unlike the query servlet, the list page checks only modules 153 and 173; module 175 is
        // tested separately below to decide whether detail links are shown.
        ApplicationHelper.checkModulePrivilege(request, userSession, localDb, "153,173", true);
        String servletName = ApplicationHelper.getScriptName(request);
        StringBuilder sbResult = new StringBuilder();
        // Values 1, 2 and 3 take the query branch, 4 and 5 do nothing, and every other value falls
        // through to the default branch, which shows the search form.
        int actionFlag = ApplicationHelper.getIntParameter(request, "rpMode");
        // Every filter defaults to the empty string, so a parameter that is not sent fails the
        // isNotEmpty checks below and adds no filter.
        String id = "";
        String status = "";
        String deptId = "";
        String level = "";
        String mobileNumber = "";
        String firstName = "";
        String lastName = "";
        String exMail = "";
        switch (actionFlag) {
            case 1: // list mode
            case 2: // xml mode
            case 3: // Other
                Map<String, String> filterMap;
                String locationId1 = "";
                // Custom field details
                boolean hasCustomFields1 = false;
                String[] customFieldNames1 = null;
                String[] customFieldTypes1 = null;
                // Whether custom-field columns appear at all is decided once here, with flag code
                // 55. The names and types are loaded only later, inside the mode 1 and mode 2
                // blocks.
                hasCustomFields1 = ApplicationHelper.isCustFieldFlagged("staff", 55, null, request, sbResult, userSession, localDb);
                locationId1 = ApplicationHelper.getLocationId(request, userSession, localDb, "173");
                // Each filter is taken only when the raw request parameter has a value; otherwise
                // the empty default stays and the filter is skipped.
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "ID")))
                    id = ApplicationHelper.getParameter(request, "ID");
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "Status")))
                    status = ApplicationHelper.getParameter(request, "Status");
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "DeptID")))
                    deptId = ApplicationHelper.getParameter(request, "DeptID");
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "Level")))
                    level = ApplicationHelper.getParameter(request, "Level");
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "MobileNumber")))
                    mobileNumber = ApplicationHelper.getParameter(request, "MobileNumber");
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "FirstName")))
                    firstName = ApplicationHelper.getParameter(request, "FirstName");
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "LastName")))
                    lastName = ApplicationHelper.getParameter(request, "LastName");
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "ExMail")))
                    exMail = ApplicationHelper.getParameter(request, "ExMail");
                // Map keys match the request parameter names, plus LocationID from the location
                // lookup and LocationIDs from the session; SqlBuilder.staffQuery turns them into
                // the query's filter text.
                filterMap = new HashMap();
                if (ApplicationHelper.isNotEmpty(id))
                    filterMap.put("ID", id);
                if (ApplicationHelper.isNotEmpty(status))
                    filterMap.put("Status", status);
                if (ApplicationHelper.isNotEmpty(locationId1))
                    filterMap.put("LocationID", locationId1);
                if (ApplicationHelper.isNotEmpty(userSession.locationIds))
                    filterMap.put("LocationIDs", userSession.locationIds);
                if (ApplicationHelper.isNotEmpty(deptId))
                    filterMap.put("DeptID", deptId);
                if (ApplicationHelper.isNotEmpty(level))
                    filterMap.put("Level", level);
                if (ApplicationHelper.isNotEmpty(firstName))
                    filterMap.put("FirstName", firstName);
                if (ApplicationHelper.isNotEmpty(lastName))
                    filterMap.put("LastName", lastName);
                if (ApplicationHelper.isNotEmpty(exMail))
                    filterMap.put("ExMail", exMail);
                if (ApplicationHelper.isNotEmpty(mobileNumber))
                    filterMap.put("MobileNumber", mobileNumber);
                // QueryParts supplies both the select list placed after SELECT and the limit
                // clause used for paging, so the page size and offset come from this object.
                QueryParts queryParts = ApplicationHelper.getDateOrToday(request, userSession);
                final String staffColumnNames = queryParts.getSelectList();
                final String queryStringStart = "SELECT " + staffColumnNames;
                // The parts are joined in this order: SELECT, select list, staffQuery filter text,
                // custom-field fragment, ORDER BY ID, then the limit clause. ORDER BY has to come
                // before the limit clause for the paging to be valid SQL.
                String queryString = queryStringStart + SqlBuilder.staffQuery(filterMap);
                queryString = queryString + ApplicationHelper.buildCustomFieldQuery("staff", 4, null, request, sbResult, userSession, localDb);
                queryString = queryString + " order by `ID` ASC";
                queryString += " " + queryParts.limitClause;
                int staffCount = 0;
                QueryResult rsStaff; // Result set for staff query
                rsStaff = localDb.query(queryString);
                // The ID list starts as "-1", so the check further down for a length above 2 is
                // true only once at least one row ID has been added. For example, one row with ID
                // 7 gives "-1,7", which has length 4.
                long idForCurrent = -1;
                StringBuilder idsForPrinting = new StringBuilder().append(idForCurrent);
                // Total rows are counted from the same query text, and the page navigation below
                // uses that count, so the text must not change after this point.
                ApplicationHelper.countTotalRows(userSession, localDb, queryParts, queryString);
                // The layout call sits between the two header appends, so anything it adds to
                // sbResult falls after the EMail header and before the optional location header.
                // The row cells below follow the same order.
                if (actionFlag == 1) {
                    ApplicationHelper.appendHtml(sbResult,
                            "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" +
                                    "<thead>" +
                                    "<tr>" +
                                    "<th st=\"1\">ID</th>" +
                                    "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Status") + "</th>" +
                                    "<th st=\"2\">" + ApplicationHelper.translate(userSession, "Name") +
                                    "</th>" +
                                    "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Designation") +
                                    "</th>" +
                                    "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Level") + "</th>" +
                                    "<th  st=\"0\">" + userSession.getDeptLabel() + "</th>" +
                                    "<th st=\"0\">" +
                                    ApplicationHelper.translate(userSession, "Mobile Number") +
                                    "</th>" +
                                    "<th st=\"0\">" + ApplicationHelper.translate(userSession, "EMail") +
                                    "</th>" +
                                    "" + "");
                    if (hasCustomFields1) {
                        // Index 0 holds the custom field names and index 1 their type codes,
                        // matched by position; the row loops read both arrays with the same index.
                        // The HTML table uses layout code 52 and the XML uses 51.
                        String[][] custFieldInfo = ApplicationHelper.getCustFieldLayoutFor("staff", 52, null, request, sbResult, userSession, localDb);
                        customFieldNames1 = custFieldInfo[0];
                        customFieldTypes1 = custFieldInfo[1];
                    }
                    // The location header appears only when getShowLocation() is 1; the matching
                    // row cell further down uses the same test, so header and cell columns stay
                    // aligned.
                    ApplicationHelper.appendHtml(sbResult, "" +
                            (userSession.getShowLocation() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(userSession, userSession.getLocationLabel()) + "" + "</th>" : "") +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");
                }
                if (actionFlag == 2) {
                    // The XML root holds the page navigation and an MO element with the
                    // show-location flag, so the client can decide whether to display Location.
                    ApplicationHelper.appendHtml(sbResult, "<data>" + ApplicationHelper.pageNavXml(userSession, localDb, queryParts, queryString) + "<MO>" + userSession.getShowLocation() + "" + "</MO>");
                    if (hasCustomFields1) {
                        String[][] custFieldInfo = ApplicationHelper.getCustFieldLayoutFor("staff", 51, null, request, sbResult, userSession, localDb);
                        customFieldNames1 = custFieldInfo[0];
                        customFieldTypes1 = custFieldInfo[1];
                    }
                }
                // Both permission flags are computed once, before the loop, as 0 or 1. HTML rows
                // use them to decide which links to show, and XML rows send them as CanEdit and
                // CanViewDetails.
                final int canEditStaff = userSession.hasModules("172,174") ? 1 : 0;
                final int canViewStaffDetails = userSession.hasModule(175) ? 1 : 0;
                // staffCount is incremented for every fetched row in modes 1, 2 and 3, so it
                // counts only the rows on this page, not the total matches. In XML it also serves
                // as the 1-based SN attribute.
                while (rsStaff.next()) {
                    staffCount++;
                    if (actionFlag == 1) {
                        // Only HTML mode collects IDs, for the bulk SMS and mail forms written
                        // after the table.
                        idsForPrinting.append(",").append(rsStaff.getString("ID"));
                        // A Status of 1 shows a green check; any other value shows a red cross.
                        // The details and edit links appear only when the matching permission flag
                        // is 1.
                        ApplicationHelper.appendHtml(sbResult,
                                "<tr><td>\t" + rsStaff.getString("ID") + "" +
                                        (canViewStaffDetails == 1 ? "<a href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + rsStaff.getString("ID") + "\" title=\"Details of  " + userSession.getStaffLabel() + " with ID:" + rsStaff.getString("ID") + "\">" +
                                                "<i class=\"taskicon fa fa-info-circle\"/>" +
                                                "</a>" : "") +
                                        (canEditStaff == 1 ? "<a href=\"Admin_StaffEdit.jsp?_durl=1&ID=" + rsStaff.getString("ID") + "\" title=\"Edit " + userSession.getStaffLabel() + " with ID:" + rsStaff.getString("ID") + "\">" +
                                                "<i class=\"taskicon fa fa-pencil\"/></a>" : "") +
                                        "\t</td>" +
                                "       <td>" +
                                (rsStaff.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") +
                                "</td>" +
                                "<td>" +
                                escapeHtml(rsStaff.getString("Title"))
                                + " " + escapeHtml(rsStaff.getString("FirstName")) + " " + escapeHtml(rsStaff.getString("LastName")) + "</td>" +
                                "\t\t<td>" + escapeHtml(rsStaff.getString("Designation")) + "</td>\t\n" +
                                "   " +
                                "<td>" + escapeHtml(rsStaff.getString("LevelDescription")) + "</td>" +
                                "<td>" + escapeHtml(rsStaff.getString("Depts")) + "</td>" +
                                "<td>" +
                                (ApplicationHelper.isNotEmpty(rsStaff.getString("MobileNumber")) ? "<a href='User_SMS.jsp?To=" + escapeHtml(rsStaff.getString("MobileNumber")) + "' title=\"" + ApplicationHelper.translate(userSession, "Send SMS to") + " " + ApplicationHelper.translate(userSession, userSession.getStaffLabel()) + ": " + escapeHtml(rsStaff.getString("FirstName")) + " " + escapeHtml(rsStaff.getString("LastName")) + "\">" + escapeHtml(rsStaff.getString("MobileNumber")) + "</a>" : "") +
                                "</td>" +
                                "<td>" +
                                (ApplicationHelper.isNotEmpty(rsStaff.getString("ExMail")) ? "<a href='User_Mail.jsp?To=" + escapeHtml(rsStaff.getString("ExMail")) + "' title=\"" + ApplicationHelper.translate(userSession, "Send Mail to") + " " + ApplicationHelper.translate(userSession, userSession.getStaffLabel()) + ": " + escapeHtml(rsStaff.getString("FirstName")) + " " + escapeHtml(rsStaff.getString("LastName")) + "\">" + escapeHtml(rsStaff.getString("ExMail")) + "</a>" : "") +
                                "</td>" +
                                "" + "");
                        if (hasCustomFields1) {
                            // The loop runs over the count of names and reads the types array at
                            // the same index, so the two arrays from the layout call must have
                            // matching lengths.
                            int fieldCount = ApplicationHelper.countColumns(customFieldNames1);
                            for (int idx = 0; idx < fieldCount; ++idx) {
                                String cellText = "";
                                // Type codes choose the cell format. 4 is a formatted date string.
                                // 3 is a date value formatted with the row's DateTime column as an
                                // extra argument. 1 is a number with two decimals. 5 and 2 become
                                // icons, and anything else is escaped text.
                                switch (customFieldTypes1[idx]) {
                                    case "4":
                                        cellText = ApplicationHelper.formatDateString(userSession.dateFormat, userSession.getLocale(), rsStaff.getString(customFieldNames1[idx]));
                                        break;
                                    case "3":
                                        cellText = ApplicationHelper.formatDateValue(userSession.dateFormat, userSession.getLocale(), rsStaff.getString(customFieldNames1[idx]), ApplicationHelper.toDate(rsStaff.getString("DateTime")));
                                        break;
                                    case "1":
                                        cellText = ApplicationHelper.formatDecimal(rsStaff.getDouble(customFieldNames1[idx]), 2);
                                        break;
                                    case "5":
                                        cellText = rsStaff.getString(customFieldNames1[idx]);
                                        // A switch on a String throws NullPointerException when
                                        // the value is null. So a null custom-field value is
                                        // switched on as the empty string.
                                        switch (cellText == null ? "" : cellText) {
                                            case "0":
                                                cellText = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                                break;
                                            case "1":
                                                cellText = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                                break;
                                            default:
                                                cellText = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                                break;
                                        }
                                        break;
                                    case "2":
                                        cellText = rsStaff.getString(customFieldNames1[idx]);
                                        // Type 2 gives a check icon only for the exact string "1".
                                        // Any other value, null included, gives a cross icon.
                                        if ("1".equals(cellText)) {
                                            cellText = "<i class=\"taskicon fa fa-check \" alt=\"" + 1 + "\" />";
                                        } else {
                                            cellText = "<i class=\"taskicon fa fa-times-circle \" alt=\"" + 0 + "\" />";
                                        }
                                        break;
                                    default:
                                        cellText = escapeHtml(rsStaff.getString(customFieldNames1[idx]));
                                        break;
                                }
                                // The header and type attributes use the field name and type code
                                // as they are, without escaping.
                                ApplicationHelper.appendHtml(sbResult, "<td header=\"" + customFieldNames1[idx] + "\" type=\"" + customFieldTypes1[idx] + "\" >" + cellText + "" + "</td>");
                            }
                        }
                        // The location cell is added or left out by the same getShowLocation()
                        // test as the header, and then the row is closed.
                        ApplicationHelper.appendHtml(sbResult, (userSession.getShowLocation() == 1 ? "<td>" + escapeHtml(rsStaff.getString("OfficeLocation")) + "</td>" : "") +
                                "</tr>");
                    }
                    if (actionFlag == 2) {
                        // The string values in these attributes go through escapeHtml, which
                        // encodes double quotes, so they cannot break out of the attribute. ID and
                        // Status are inserted as they are, and a null column prints as the text
                        // null.
                        ApplicationHelper.appendHtml(sbResult, "<Result SN=\"" + (staffCount) + "" +
                                "\" " +
                                "ID=\"" + rsStaff.getString("ID") + "" + "\" " +
                                "Status=\"" + rsStaff.getString("Status") + "" + "\" " +
                                "Location=\"" + escapeHtml(rsStaff.getString("OfficeLocation")) + "" + "\" " +
                                "Dept=\"" + escapeHtml(rsStaff.getString("Depts")) + "" + "\" " +
                                "Level=\"" + escapeHtml(rsStaff.getString("LevelDescription")) + "" + "\" " +
                                "Designation=\"" + escapeHtml(rsStaff.getString("Designation")) + "" + "\" " +
                                "MobileNumber=\"" + escapeHtml(rsStaff.getString("MobileNumber")) + "" + "\" " +
                                "Title=\"" + escapeHtml(rsStaff.getString("Title")) + "" + "\" " +
                                "FirstName=\"" + escapeHtml(rsStaff.getString("FirstName")) + "" + "\" " +
                                "LastName=\"" + escapeHtml(rsStaff.getString("LastName")) + "" + "\" " +
                                "ExMail=\"" + escapeHtml(rsStaff.getString("ExMail")) + "" + "\" " +
                                "CanEdit=\"" + canEditStaff + "" + "\" " +
                                "CanViewDetails=\"" + canViewStaffDetails + "" + "\" " +
                                ">\t");
                        if (hasCustomFields1) {
                            int fieldCount = ApplicationHelper.countColumns(customFieldNames1);
                            for (int idx = 0; idx < fieldCount; ++idx) {
                                String cellText = "";
                                // Unlike the HTML table, the XML sends types 5 and 2 as the
                                // escaped raw value rather than icons. The dt attribute carries
                                // the type code so the client can format them itself.
                                switch (customFieldTypes1[idx]) {
                                    case "4":
                                        cellText = ApplicationHelper.formatDateString(userSession.dateFormat, userSession.getLocale(), rsStaff.getString(customFieldNames1[idx]));
                                        break;
                                    case "3":
                                        cellText = ApplicationHelper.formatDateValue(userSession.dateFormat, userSession.getLocale(), rsStaff.getString(customFieldNames1[idx]), ApplicationHelper.toDate(rsStaff.getString("DateTime")));
                                        break;
                                    case "1":
                                        cellText = ApplicationHelper.formatDecimal(rsStaff.getDouble(customFieldNames1[idx]), 2);
                                        break;
                                    case "5":
                                    case "2":
                                    default:
                                        cellText = escapeHtml(rsStaff.getString(customFieldNames1[idx]));
                                        break;
                                }
                                ApplicationHelper.appendHtml(sbResult, "<AFD dt=\"" + customFieldTypes1[idx] + "\">" + cellText + "</AFD>");
                            }
                        }
                        ApplicationHelper.appendHtml(sbResult, "</Result>\t");
                    }
                }
                // The table is closed after the loop even when no rows matched, so an empty page
                // still produces well-formed markup.
                if (actionFlag == 1) {
                    ApplicationHelper.appendHtml(sbResult, "</tbody></table></div>");
                }
                if (actionFlag == 1) {
                    // The totals header shows staffCount, the number of rows on this page, while
                    // the navigation uses the total counted earlier.
                    ApplicationHelper.appendHtml(sbResult, ApplicationHelper.pageNavHtml(userSession, localDb, queryParts, queryString));
                    ApplicationHelper.appendHtml(sbResult, ApplicationHelper.buildTotalsHeader(userSession, queryParts, ApplicationHelper.translate(userSession, "Total") + " " + ApplicationHelper.translate(userSession, "Records"), ApplicationHelper.formatCount((double) staffCount)));
                    // The forms are written only when at least one ID was added to "-1". Both
                    // forms post the same ID list with To set to SELECTEDSTAFF.
                    if (idsForPrinting.length() > 2) {
                        ApplicationHelper.appendHtml(sbResult, "" +
                                "<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">" +
                                "<input type=\"hidden\" name=\"To\" value=\"SELECTEDSTAFF\" /><textarea  name=\"IDS\" style=\"display:none\" >" + idsForPrinting + "" + "</textarea>" +
                                "<input type=\"submit\" value=\"" + "SEND SMS TO THESE RECORDS " + "" + "\" class=\"btn btn-primary\" />" +
                                "             </form>" +
                                "             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">" +
                                "<input type=\"hidden\" name=\"To\" value=\"SELECTEDSTAFF\" />" +
                                "<textarea  name=\"IDS\" style=\"display:none\" >" + idsForPrinting + "" + "</textarea>" +
                                "<input type=\"submit\" value=\"" + "SEND EMAIL TO THESE RECORDS" + "\" class=\"btn btn-primary\" />" +
                                "             </form>" +
                                "");
                    }
                }
                if (actionFlag == 2) {
                    // The Totals element also reports the per-page staffCount and closes the data
                    // root opened before the loop.
                    ApplicationHelper.appendHtml(sbResult, "<Totals TotalUsers=\"" + (ApplicationHelper.formatCount((double) staffCount)) + "\"/>" +
                            "</data>");
                }
                // The result is closed once both output modes have finished reading rows.
                rsStaff.close();
                break;
            // Modes 4 and 5 add no content, so the shared renderer receives an empty builder.
            case 4:
            case 5:
                break;
            default:
                // The default branch builds the search form whose field names match the parameters
                // read in the query branch.
                ApplicationHelper.writeSearchHeader(sbResult, userSession, servletName, new String[0]);
                boolean hasCustomFields2 = false;
                // Flag code 22 decides whether the form is split into two columns, with
                // custom-field inputs in the second one.
                hasCustomFields2 = ApplicationHelper.isCustFieldFlagged("staff", 22, null, request, sbResult, userSession, localDb);
                if (hasCustomFields2) {
                    ApplicationHelper.appendHtml(sbResult, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                ApplicationHelper.appendTextFilter(sbResult, userSession, "ID", ApplicationHelper.translate(userSession, userSession.getStaffLabel()) + "-ID");
                // "Any" sends an empty Status, which adds no status filter. "Enabled" is
                // preselected when the HideDisabledRecordsinViews setting is 1.
                ApplicationHelper.appendSelectField(sbResult, userSession, ApplicationHelper.translate(userSession, "Status"), "" +
                        "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + ApplicationHelper.translate(userSession, "Any") + "</option>" +
                        "<option value=\"1\" " + (userSession.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + ApplicationHelper.translate(userSession, "Enabled") + "</option>" +
                        "<option value=\"0\" >" + ApplicationHelper.translate(userSession, "Disabled") + "</option>" +
                        "</select>" +
                        "");
                // The picker uses module 173, the same code getLocationId uses when the query
                // branch reads the location filter.
                ApplicationHelper.writeLocationPicker(sbResult, userSession, "173");
                ApplicationHelper.writeDepartmentPicker(sbResult, userSession);
                ApplicationHelper.writeLevelPicker(sbResult, userSession);
                ApplicationHelper.appendTextFilter(sbResult, userSession, "MobileNumber", ApplicationHelper.translate(userSession, "Mobile Number"));
                ApplicationHelper.appendTextFilter(sbResult, userSession, "FirstName", ApplicationHelper.translate(userSession, "First Name"));
                ApplicationHelper.appendTextFilter(sbResult, userSession, "LastName", ApplicationHelper.translate(userSession, "Last Name"));
                ApplicationHelper.appendTextFilter(sbResult, userSession, "ExMail", ApplicationHelper.translate(userSession, "EMail"));
                // The divs opened earlier are closed only under the same hasCustomFields2
                // condition, so the tags stay balanced whichever way the flag is set.
                if (hasCustomFields2) {
                    ApplicationHelper.appendHtml(sbResult, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    ApplicationHelper.renderCustomFields("staff", 2, null, request, sbResult, userSession, localDb);
                    ApplicationHelper.appendHtml(sbResult, "</div></div>");
                }
                ApplicationHelper.writeSearchScripts(sbResult, userSession, servletName);
                break;
        }
        // The title reads as View, then the staff label, then "(s)". actionFlag is passed along so
        // the shared renderer knows which mode produced sbResult.
        ApplicationHelper.renderPage(request, response, localDb, userSession, ApplicationHelper.translate(userSession, "View") + " " + userSession.getStaffLabel() + "(s)", sbResult, actionFlag);
    }

    // Null comes back as null, and string concatenation then prints the text "null". Both quote
    // kinds are encoded, so the result can sit in single- or double-quoted attributes. For
    // example, O'Neil & Co becomes O&#39;Neil &amp; Co.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The initial capacity is the input length; the builder grows when entities make the
        // output longer.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                // Every other character, including non-ASCII characters, is copied unchanged.
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns the same name as the servlet annotation.
        return "Admin_StaffView";
    }
}
