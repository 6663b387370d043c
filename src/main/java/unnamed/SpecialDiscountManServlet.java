/*
 * Lists every special discount the user may see as a sortable HTML table, with a link under it to
 * add a new one. The rpMode request parameter picks the branch: values 1 to 5 leave the output
 * buffer empty, and any other value runs the query and builds the table. Rows are limited to the
 * user's own location plus location 0 unless session.hasAccess(35) is true. The buffer is then
 * handed to ApplicationHelper.renderPage together with a translated page title.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialDiscount_Man", urlPatterns = {"/SpecialDiscount_Man", "/SpecialDiscount_Man.jsp"})
public class SpecialDiscountManServlet extends ApplicationServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // Both checks run before any output is built; the permission check is passed the code
        // "193" and the flag true.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkPermission(request, session, conn, "193", true);
        ApplicationHelper.getScriptName(request);
        StringBuilder vOut = new StringBuilder();
        // Values 1 to 5 break out at once, so those requests render the page with an empty body.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // The always-true "where 1" lets the optional location filter start with "and".
                // For example, location 7 without access 35 gives "where 1 and (`LocationID`=7 OR
                // `LocationID`=0)"; with access 35 every row is returned.
                String quer = "select * from `special_discounts` where 1 "
                        + (!session.hasAccess(35) ? " and (`LocationID`="
                                + session.getLocationId() + " OR `LocationID`=0)" : "")
                        + "  ";
                QueryResult rs = conn.executeQuery(quer);
                ApplicationHelper.appendHtml(vOut,
                        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped  table-hover\">"
                        + "<thead><tr>"
                        + "<th>ID</th>" + "<th>" + ApplicationHelper.translate(session, "Status")
                        + "</th>" + "<th>" + ApplicationHelper.translate(session, "Last Updated")
                        + "</th>" + "<th>" + ApplicationHelper.translate(session, "Discount")
                        + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Description") + "</th>" + "<th>"
                        + session.getLocationLabel() + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Currency") + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Min Amount") + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Start Date") + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Stop Date") + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Start Time") + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Stop Time") + "</th>" + "</tr>"
                        + "</thead><tbody>");
                // dLen is a 1-based display counter, not the record ID; the first row shows 1
                // beside its edit icon.
                int dLen = 0;
                while (rs.next()) {
                    dLen++;
                    // Cells follow the header order. Status 1 shows a green check and any other
                    // value a red cross. A LocationID of 0 or less shows "ALL", and a Currency of
                    // -1 or less shows "Any". Date and time cells go through withDefault with the
                    // labels "Every Day", "None", "Every Time" and "None". The edit link carries
                    // the row's ID.
                    ApplicationHelper.appendHtml(vOut, "<tr>" + "<td>" + (dLen)
                            + "<a title=\"Edit Special Discount\" href=\""
                            + "SpecialDiscount_Edit.jsp?_durl=1&ID="
                            + rs.getString("ID")
                            + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + "</td>"
                            + "<td>" + (rs.getInt("Status") == 1
                                    ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                    : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
                            + "</td>" + "<td>"
                            + ApplicationHelper.formatDateTime(session.timeZone,
                                    session.getDateFormat(), rs.getString("LastUpdate"))
                            + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Discount")) + "</td>" + "<td>"
                            + ApplicationHelper.escapeHtml(rs.getString("Desc")) + "</td>" + "<td>"
                            + (rs.getInt("LocationID") > 0 ? session.getLocationName(rs.getInt("LocationID"))
                                    : "ALL")
                            + "</td>" + "<td>"
                            + (rs.getInt("Currency") > -1 ? session.getCurrencyName(rs.getInt("Currency")) : "Any") + "</td>" + "<td>"
                            + (rs.getString("MinimumAmount"))
                            + "</td>" + "<td>"
                            + ApplicationHelper.withDefault(ApplicationHelper.parseDate(session.getDateFormat(), rs.getString("StartDate")), "Every Day") + "</td>" + "<td>"
                            + ApplicationHelper.withDefault(ApplicationHelper.parseDate(session.getDateFormat(), rs.getString("StopDate")), "None") + "</td>" + "<td>"
                            + ApplicationHelper.withDefault(ApplicationHelper.parseTime(rs.getString("StartTime")), "Every Time")
                            + "</td>" + "<td>" + ApplicationHelper.withDefault(ApplicationHelper.parseTime(rs.getString("StopTime")), "None")
                            + "</td>" + "</tr>");
                }
                ApplicationHelper.appendHtml(vOut, "</tbody></table></div>");
                // The add link passes ID=0 rather than an existing row's ID.
                ApplicationHelper.appendHtml(vOut, "<p class=\"left\"><a href=\""
                        + "SpecialDiscount_Edit.jsp?_durl=1&ID=0\">"
                        + ApplicationHelper.translate(session, "Add Special Discount")
                        + "</a></p>");
                break;

        }
        // The title is built from two separately translated words, and rpMode and false are passed
        // along with the buffer.
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translate(session, "Manage") + " " + ApplicationHelper.translate(session, "Special Discounts"), vOut, rpMode, false);
    }

    // Returns the same name as the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "SpecialDiscount_Man";
    }
}
