/*
 * Renders a dashboard fragment listing the ten payment vouchers with the highest IDs for the
 * chosen location. Changing the location select reloads this same endpoint with the new
 * LocationID. The location filters and the ExpenseEditLimit setting are passed to SqlBuilder,
 * which supplies the select list and conditions. Each row links to a print popup and decodes the
 * status and payment mode from integer codes. The HTML is written directly to the response with
 * optional cache headers.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_PVoucher_View", urlPatterns = {
        "/Dash_PVoucher_View",
"/Dash_PVoucher_View.jsp"})
public class PVoucherViewServlet extends ApplicationServlet {

    @Override
    @SneakyThrows

    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, conn, 2);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "158", false, false);
        StringBuilder outp=new StringBuilder();
        String scriptname = "";
        String scriptName = ApplicationHelper.getScriptName(request);
        String LocationID = ApplicationHelper.getDefaultLocationId(request, session, conn);
        // The select's change handler reloads this endpoint with only the new LocationID.
        ApplicationHelper.writeLocationSelect(outp, session, LocationID, null, "pU.getData(this,'Dash_PVoucher_View.jsp?LocationID='+this.value); ");        
        ApplicationHelper.appendHtml(outp,"<div class='clear mb10'></div>");

        ApplicationHelper.appendHtml(outp,"<div class=\"table-responsive\"><table   class=\"table table-condensed table-striped table-hover removeifemptybody\" ><thead>       <tr><th>" + ApplicationHelper.translate(session,"Purpose") + "</th>" + "<th>" + ApplicationHelper.translate(session,"Amount") + "</th>" + "<th>" + ApplicationHelper.translate(session,"Status") + "</th>" + "<th>" + ApplicationHelper.translate(session,"Date") + "</th>" + "<th>" + ApplicationHelper.translate(session,"Receiver") + "</th>" + "<th>" + ApplicationHelper.translate(session,"Mode") + "</th>" + "<th>UID</th>" + "       </tr>" + "</thead>" + "       <tbody>");

        // A key is added only when its value is present, so a missing location or location list
        // leaves the query without that filter.
        Map<String, String> filters = new HashMap<>();
        if (ApplicationHelper.isPresent(LocationID)) {
            filters.put("LocationID", LocationID);
        }
        if (ApplicationHelper.isPresent(session.locationIds)) {
            filters.put("LocationIDs", session.locationIds);
        }
        String strSQL = "SELECT " + SqlBuilder.paymentVoucherDashQuery(session.getSetting("ExpenseEditLimit"), filters);
        // Order and limit are appended after the built text, giving the ten highest IDs first.
        QueryResult rs = conn.query(strSQL +" order by `ID` desc limit 10 ");
        int ct = 0;
        int ctx = 0;

        while (rs.next()) {
            if (ctx == 1) {
                ctx = 0;
            } else {
                ctx = 1;
            }
            ct++;

            // The voucher ID feeds both the print popup URL and the link title. Purpose is
            // escaped, and Amount is shown with two decimals after the symbol for the row's own
            // Currency code.
            ApplicationHelper.appendHtml(outp,"<tr><td><a  onclick=\"loadPrintPop('PVoucher_Printer.jsp?_durl=1&ID=" + rs.getString("ID") + "','Print Payment Voucher:" + rs.getString("ID") + "')\" title=\"" + ApplicationHelper.translate(session,"Print Payment Voucher") + " with ID:" + rs.getString("ID") + "\">" + ApplicationHelper.escapeHtml(rs.getString("Purpose")) + "</a>" + "</td>" + "<td>" + session.getCurrencySymbol(rs.getInt("Currency")) + " " + ApplicationHelper.formatNumber(rs.getDecimal("Amount"), 2) + "</td>" + "<td>");
            // Approved 1 shows approved and -1 shows canceled. Any other value, for example 0,
            // shows pending.
            if (rs.getInt("Approved") == 1) {
                ApplicationHelper.appendHtml(outp,"<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (rs.getInt("Approved") == -1) {
                ApplicationHelper.appendHtml(outp,"<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                ApplicationHelper.appendHtml(outp,"<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            // The date cell combines Date and DateRegistered_. Mode 0 is cash, 1 is bank transfer,
            // and any other value, for example 2, prints CHEQUE.
            ApplicationHelper.appendHtml(outp,"</td><td>" + ApplicationHelper.formatDateRange(session.dateFormat, session.getTimeZone(), rs.getString("Date"), rs.getString("DateRegistered_")) + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Receiver")) + "</td>" + "<td>" + ((rs.getInt("Mode") == 0) ? (ApplicationHelper.translate(session,"CASH")) : ((rs.getInt("Mode") == 1) ? (ApplicationHelper.translate(session,"BANK TRANSFER")) : ("CHEQUE"))) + "</td>" + "<td>" + rs.getString("UserID") + "</td>" + "       </tr>");
        }
        rs.release();
        ApplicationHelper.appendHtml(outp,"</tbody>     </table></div>");

        // Headers are set after the whole body is built, and the five-minute cache applies only
        // when the session has cacheOutput set.
        ApplicationHelper.setHtmlHeaders(response);
        if (session.cacheOutput) {
            ApplicationHelper.setCache5Minutes(response);//set cache control
        }
        ApplicationHelper.writeOutput(response.getWriter(),outp);
    }

    @Override
    public String getServletInfo() {
        return "Dash_PVoucher_View";
    }
}
