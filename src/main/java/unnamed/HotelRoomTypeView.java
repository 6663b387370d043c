/*
 * Lists `ht_room_type` rows, filtered by optional TypeSN, Name, Description and location, as an
 * HTML table (rpMode 1), XML (2) or JSON (3). Without a listing mode, it shows a filter form whose
 * fields keep the request's current values. The query starts as "where 1" and gains one "and"
 * clause for each non-empty filter. Text filters go through sqlText, and the location is bound as
 * a parameter. One loop over the rows writes the chosen format and counts rows in rowNo_n, which
 * then feeds the totals or record count. Access code "258" is checked before any mode runs.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/***** Class Representing Database Table 'ht_room_type' View Module *****/
@WebServlet(name = "Hotel_RType_View", urlPatterns = {"/Hotel_RType_View", "/Hotel_RType_View.jsp"})
public class HotelRoomTypeView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.initRequest(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "258", true);

        String reqParams = ApplicationHelper.getScriptName(request);

        int rpMode = 0;
        String pageTitle = "";
        StringBuilder htmlContent = new StringBuilder();

        rpMode = ApplicationHelper.getIntParameter(request, "rpMode"); //get rpMode parameter
        switch (rpMode) {
            // View Mode. Display HTML Table
            case 1:
            // All three listing modes share the filters and the query; they differ only in the
            // markup appended.
            case 2:
            case 3:
                String senderInfo = "";
                // locationID stays empty unless locations are enabled, and an empty value means no
                // location clause is added below.
                String locationID = "";
                // Normal Output header Table
                if (session.isLocationEnabled()) {
                    locationID = ApplicationHelper.getLocationId(request, session, db, "-1");//get location filter
                }

                // Each filter is taken from the raw parameter only when it is present; otherwise
                // it is an empty string and adds no clause.
                String typeSN_s = ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "TypeSN")) ? ApplicationHelper.getRawParam(request, "TypeSN") : "";
                String name_s = ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "Name")) ? ApplicationHelper.getRawParam(request, "Name") : "";
                String description_s = ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "Description")) ? ApplicationHelper.getRawParam(request, "Description") : "";

                // "where 1" is always true, so every filter can begin with " and" whether or not
                // an earlier one was added. With no filters, every row is returned.
                String s_ = "SELECT * FROM `ht_room_type` where 1";
                if (ApplicationHelper.hasValue(typeSN_s)) {
                    // TypeSN is compared as quoted text and must match exactly.
                    s_ += " and   `TypeSN` = '" + sqlText(typeSN_s) + "' ";
                }
                if (ApplicationHelper.hasValue(name_s)) {
                    // The value is wrapped in % on both sides, so it matches anywhere in the
                    // field; for example, "sui" matches "Deluxe suite".
                    s_ += " and   `Name` LIKE '%" + sqlText(name_s) + "%' ";
                }
                if (ApplicationHelper.hasValue(description_s)) {
                    s_ += " and   `Description` LIKE '%" + sqlText(description_s) + "%' ";
                }
                if (ApplicationHelper.hasValue(locationID)) {
                    // Rows for the chosen location are kept, together with rows whose LocationID
                    // is 0. The register and edit pages store 0 when the location is blank.
                    s_ += " and   (`LocationID` = ? or `LocationID` = 0) ";
                }

                // The location is passed as an argument only when the ? clause was added, so the
                // number of placeholders always matches the number of arguments.
                QueryResult rs_ = ApplicationHelper.hasValue(locationID) ? db.query(s_, locationID) : db.query(s_);
                int rowNo_n = 0;
                if (rpMode == 1) {//view table mode
                    // The LID column appears only when locations are enabled, matching the
                    // optional cell written for each row.
                    ApplicationHelper.appendHtml(htmlContent, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead><tr>             <th st=\"1\">TypeSN</th><th st=\"0\">" + ApplicationHelper.localizeCaption(session, "Name") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localizeCaption(session, "Description") + "</th>"
                            + "<th title=\"" + ApplicationHelper.localizeCaption(session, "Thumb nail") + "\" st=\"0\">" + ApplicationHelper.localizeCaption(session, "TN") + "</th>"
                            + (session.isLocationEnabled() ? "<th  title=\"" + ApplicationHelper.localizeCaption(session, session.getLocationLabel()) + " -ID\" st=\"0\">" + ApplicationHelper.localizeCaption(session, "LID") + "</th>" : "")                            
                            + "");
                    ApplicationHelper.appendHtml(htmlContent, "</tr></thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // <data> is the XML root, closed after the totals.
                    ApplicationHelper.appendHtml(htmlContent, "<data>");
                }
                if (rpMode == 3) {
                    // The JSON opening always reports status "1", even when no row matches.
                    ApplicationHelper.appendHtml(htmlContent, "{\"status\":\"1\",\"records\":[");
                } //Json case

                while(rs_.next()) {
                    // rowNo_n counts from 1. It serves as SN in XML and JSON and as the final
                    // total.
                    rowNo_n += 1;
                    if (rpMode == 1) {
                        // Each TypeSN cell links to Hotel_RType_Edit.jsp with _durl=1 and that
                        // TypeSN. Name and Description are XML-escaped before they are written.
                        ApplicationHelper.appendHtml(htmlContent, "<tr><td>" + rs_.getString("TypeSN") + "<a href=\"Hotel_RType_Edit.jsp?_durl=1&TypeSN=" + rs_.getString("TypeSN") + "\" title=\"" + ApplicationHelper.localizeCaption(session, "Edit") + " " + ApplicationHelper.localizeCaption(session, "Hotel Room-Type") + " with TypeSN:" + rs_.getString("TypeSN") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + "</td>"
                                + "<td>" + ApplicationHelper.escapeXml(rs_.getString("Name")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeXml(rs_.getString("Description")) + "</td>"
                                + "<td>" + (ApplicationHelper.isPresent(rs_.getString("ThumbImage")) ? "<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/" + ApplicationHelper.escapeXml(rs_.getString("ThumbImage")) + "\" />" : "") + "</td>"
                                + (session.isLocationEnabled() ? "<td>" + (rs_.getInt("LocationID") != 0 ? session.getLocationName(rs_.getInt("LocationID")) : "") + "</td>" : "")                                
                                + "");
                        ApplicationHelper.appendHtml(htmlContent, "</tr>");
                    }

                    if (rpMode == 2) {
                        // SN is the row's position; for example, the third row gets SN="3". The
                        // XML and JSON records carry no location.
                        ApplicationHelper.appendHtml(htmlContent, "<Result SN=\"" + rowNo_n + "\" "
                                + "TypeSN=\"" + rs_.getString("TypeSN") + "\" "
                                + "Name=\"" + ApplicationHelper.escapeXml(rs_.getString("Name")) + "\" "
                                + "Description=\"" + ApplicationHelper.escapeXml(rs_.getString("Description")) + "\" "
                                + "ThumbImage=\"" + ApplicationHelper.escapeXml(rs_.getString("ThumbImage")) + "\" "                                
                                + ">\t");

                        ApplicationHelper.appendHtml(htmlContent, "</Result>\t");
                    }
                    if (rpMode == 3) {
                        // A comma goes before every object except the first, so two rows give
                        // {...},{...} with no trailing comma.
                        ApplicationHelper.appendHtml(htmlContent, ((rowNo_n == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + (rowNo_n) + "\" "
                                + ",\"TypeSN\":\"" + rs_.getString("TypeSN") + "\" "
                                + ",\"Name\":\"" + ApplicationHelper.escapeJson(rs_.getString("Name")) + "\" "
                                + ",\"Description\":\"" + ApplicationHelper.escapeJson(rs_.getString("Description")) + "\" "
                                + ",\"ThumbImage\":\"" + ApplicationHelper.escapeJson(rs_.getString("ThumbImage")) + "\" "                                
                                + "");
                        ApplicationHelper.appendHtml(htmlContent, "}");
                    }
                }
                // The result is closed after the loop and before the totals, which need only
                // rowNo_n.
                rs_.close();
                // Closing View Header
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(htmlContent, "</tbody></table></div>");
                    // A totals header follows the table, holding the formatted row count.
                    ApplicationHelper.appendHtml(htmlContent, ApplicationHelper.buildTotalsHeader(session, (ApplicationHelper.localizeCaption(session, "Total") + " " + ApplicationHelper.localizeCaption(session, "Records")), ApplicationHelper.formatNumber(rowNo_n)));
                }
                if (rpMode == 2) {
                    // The TotalProducts attribute holds the number of rows listed.
                    ApplicationHelper.appendHtml(htmlContent, "<Totals "
                            + "TotalProducts=\"" + ApplicationHelper.formatNumber(rowNo_n) + "\""
                            + "/>"
                            + "</data>");
                }
                if (rpMode == 3) {
                    // recordcount is written as a string; for example, two rows give
                    // "recordcount":"2".
                    ApplicationHelper.appendHtml(htmlContent, "],\"recordcount\":\"" + rowNo_n + "\" "
                            + "}");
                }
                break;

            // The view has no submit action, so modes 4 and 5 produce an empty body.
            case 4:
                //Submit by POST
                break;

            case 5:
                //Submit by GET
                break;

            default:
                //Display Selection screen to pick view criteria
                ApplicationHelper.writeFormStart(htmlContent, session, reqParams, new String[0]);
                ApplicationHelper.writeFilterField(htmlContent, session, "TypeSN", 
                        ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "TypeSN")) ? ApplicationHelper.getRawParam(request, "TypeSN") : "", 
                        (ApplicationHelper.localizeCaption(session, "Hotel Room-Type") + " SN"));
                ApplicationHelper.writeFilterField(htmlContent, session, "Name", 
                        ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "Name")) ? ApplicationHelper.getRawParam(request, "Name") : "", 
                        ApplicationHelper.localizeCaption(session, "Name"));
                ApplicationHelper.writeFilterField(htmlContent, session, "Description", 
                        ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "Description")) ? ApplicationHelper.getRawParam(request, "Description") : "", 
                        ApplicationHelper.localizeCaption(session, "Description"));
                if (session.isLocationEnabled()) {
                    // The location select starts with no location chosen.
                    ApplicationHelper.writeLocationSelect(htmlContent, session, "", "-1");
                }
                ApplicationHelper.writeFooterScripts(htmlContent, session, reqParams);
                break;            
        }

        // The key "View " has a trailing space, and "Hotel Room-Type" is appended to the localised
        // text.
        pageTitle = ApplicationHelper.localizeCaption(session, "View ") + "Hotel Room-Type";
        ApplicationHelper.writePage(request, response, db, session, pageTitle, htmlContent, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Hotel_RType_View";
    }

    // Backslash becomes \\, a single quote becomes \' and NUL becomes \0; every other character
    // passes unchanged. For example, O'Hara becomes O\'Hara. The builder is sized for the input
    // plus 8 characters, and it grows further if needed.
    private static String sqlText(String value) {
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '\0':
                    sb.append("\\0");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
