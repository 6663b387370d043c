package unnamed;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Target_User_View: the sales target page of a user (Year, Month, UserID attributes): the user's invoiced sales of the month against its target */
@WebServlet(name = "Target_User_View", urlPatterns = {"/Target_User_View", "/Target_User_View.jsp"})
public class TargetUserView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "79", false, false);
        int userID = ApplicationHelper.getIntParam(request, "UserID");
        // without this permission a user only sees his own sales
        if (userID <= 0 || !session.hasPermission(244)) {
            userID = session.getUserId();
        }
        Map<String, String> map = new HashMap<>();
        map.put("UserID", userID + "");
        StringBuilder sb = new StringBuilder();
        appendTarget(sb, request, db, session, map);
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Sales Target"), sb, ApplicationHelper.getIntParam(request, "rpMode"));
    }

    /** the invoiced sales (with VAT, in the global currency) of the Year and Month of the request and of the map's UserID or LocationID, against the month's target where one is recorded */
    static void appendTarget(StringBuilder sb, HttpServletRequest request, DbConnection db, UserSession session, Map<String, String> map) {
        int year = ApplicationHelper.getIntParam(request, "Year");
        int month = ApplicationHelper.getIntParam(request, "Month");
        YearMonth ym = (year > 0 && month >= 1 && month <= 12) ? YearMonth.of(year, month) : YearMonth.now();
        map.put("Year", ym.getYear() + "");
        map.put("Month", ym.getMonthValue() + "");
        map.put("startDate", ym.atDay(1).toString());
        map.put("stopDate", ym.atEndOfMonth().toString());

        QueryResult rs = db.query("SELECT ifnull(sum((`Total`+`Vat`)*`ToGCRate`),0) as `Amount`" + SqlBuilder.invoiceBreakdownFrom(false, "", false, false, map));
        double sales = rs.next() ? rs.getDouble("Amount") : 0;
        rs.release();
        rs = db.query("SELECT" + SqlBuilder.salesTargetQuery(map));
        boolean hasTarget = rs.next();
        double target = hasTarget ? rs.getDouble("Amount") : 0;
        rs.release();

        String cs = session.getGlobalCurrencySymbol();
        ApplicationHelper.appendHtml(sb, "<h3>" + ApplicationHelper.translate(session, "Sales Target") + " " + ym + "</h3>"
                + "<table class=\" table table-condensed table-striped table-hover\" >"
                + "<thead><tr>"
                + "<th st=\"2\">" + ApplicationHelper.translate(session, "Target") + "</th>"
                + "<th st=\"2\">" + ApplicationHelper.translate(session, "Invoiced Sales") + "</th>"
                + "<th st=\"2\">" + ApplicationHelper.translate(session, "Achieved") + "</th>"
                + "</tr></thead><tbody><tr>"
                + "<td>" + (hasTarget ? ApplicationHelper.formatCurrency(target, cs) : ApplicationHelper.translate(session, "No target recorded")) + "</td>"
                + "<td>" + ApplicationHelper.formatCurrency(sales, cs) + "</td>"
                + "<td>" + (hasTarget && target > 0 ? ApplicationHelper.formatPercent(sales * 100 / target, "%") : "") + "</td>"
                + "</tr></tbody></table>");
    }
}
