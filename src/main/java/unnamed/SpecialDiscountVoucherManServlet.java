/*
 * Lists every discount voucher the user may see as a sortable HTML table, with an add link under
 * it. The rpMode request parameter picks the branch: values 1 to 5 leave the output buffer empty,
 * and any other value builds the listing. Users without access 35 see only vouchers for their own
 * location or location 0. Each row links to SpecialDiscount_Voucher_Edit.jsp with its SN, and the
 * result goes through ApplicationHelper.renderPage under a translated title.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialDiscount_Voucher_Man", urlPatterns = {"/SpecialDiscount_Voucher_Man", "/SpecialDiscount_Voucher_Man.jsp"})
public class SpecialDiscountVoucherManServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, conn);
        // Both checks run before any query; the permission check is passed the code "193" and the
        // flag true.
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
                // "where 1" is always true, so the optional location clause can begin with "and".
                // For location 4 without access 35 it reads "where 1 and (`LocationID`=4 OR
                // `LocationID`=0)".
                String quer = "select * from `dvoucher` where 1 "
                        + (!session.hasAccess(35) ? " and (`LocationID`="
                                + session.getLocationId() + " OR `LocationID`=0)" : "")
                        + "  ";
                QueryResult rs = conn.executeQuery(quer);
                ApplicationHelper.appendHtml(vOut,
                        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped  table-hover\">"
                        + "<thead><tr>"
                        + "<th>SN</th>" + "<th>" + ApplicationHelper.translate(session, "Status")
                        + "</th>" + "<th>" + ApplicationHelper.translate(session, "Valid Till")
                        + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Code") + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Discount") + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Min Amount") + "</th>" + "<th>"
                        + session.getLocationLabel() + "</th>" + "<th>"
                        + ApplicationHelper.translate(session, "Description") + "</th>" + "</tr>"
                        + "</thead><tbody>");
                // dLen numbers the rows from 1 for display only; the edit link uses the SN column.
                int dLen = 0;
                while (rs.next()) {
                    dLen++;
                    // Cells follow the header order. Status 1 shows a green check and any other
                    // value a red cross. ValidTill is formatted with the session time zone and
                    // date format, and a LocationID of 0 or less shows "ALL". Code, Discount and
                    // Desc are HTML-escaped.
                    ApplicationHelper.appendHtml(vOut, "<tr>" + "<td>" + (dLen)
                            + "<a title=\"Edit Discount Voucher\" href=\""
                            + "SpecialDiscount_Voucher_Edit.jsp?_durl=1&SN="
                            + (rs.getString("SN"))
                            + "\"><i class=\"taskicon fa fa-pencil\"/></a>" + "</td>"
                            + "<td>" + (rs.getInt("Status") == 1
                                    ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                    : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")
                            + "</td>" + "<td>"
                            + ApplicationHelper.formatDate(session.timeZone,
                                    session.getDateFormat(), rs.getString("ValidTill"))
                            + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>" + "<td>"
                            + ApplicationHelper.escapeHtml(rs.getString("Discount")) + "</td>" + "<td>"
                            + (rs.getString("MinimumAmount")) + "</td>" + "<td>"
                            + (rs.getInt("LocationID") > 0 ? session.getLocationName(rs.getInt("LocationID"))
                                    : "ALL")
                            + "</td>" + "<td>"
                            + ApplicationHelper.escapeHtml(rs.getString("Desc")) + "</td>" + "</tr>");
                }
                ApplicationHelper.appendHtml(vOut, "</tbody></table></div>");
                // With SN=0, the edit page's form branch skips the lookup and shows a blank form
                // for a new voucher.
                ApplicationHelper.appendHtml(vOut, "<p class=\"left\"><a href=\""
                        + "SpecialDiscount_Voucher_Edit.jsp?_durl=1&SN=0\">"
                        + ApplicationHelper.translate(session, "Add Discount Voucher")
                        + "</a></p>");
                break;

        }
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translate(session, "Manage") + " " + ApplicationHelper.translate(session, "Discount Vouchers"), vOut, rpMode, false);
    }

    // Returns the same name as the @WebServlet annotation.
    @Override
    public String getServletInfo() {
        return "SpecialDiscount_Voucher_Man";
    }

}
