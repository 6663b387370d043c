/*
 * Shows two customer birthday tables: birthdays today, then birthdays this month. One filter map
 * holds status 1, an optional owner restriction and today's month-day and month, and it feeds both
 * SqlBuilder queries. Each table has a row link to customer details and a footer with its row
 * count. count and odd are reset between the tables so the second one starts its striping and
 * total from zero.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * defines servlet Dash_CustomerBirthDay
 *
 */
@WebServlet(name = "Dash_CustomerBirthDay", urlPatterns = {"/Dash_CustomerBirthDay", "/Dash_CustomerBirthDay.jsp"})
public class DashCustomerBirthDay extends ApplicationServlet {

 public DashCustomerBirthDay() {
 }

 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
  //<editor-fold defaultstate="collapsed" desc="Check">
  ApplicationHelper.checkAccess(request, response, user, db, 2);
  // Both module ids in the comma-separated list are passed to a single privilege check.
  ApplicationHelper.checkModulesPrivilege(request, user, db, "4,80", false, false);
  //</editor-fold>
  StringBuilder sb = new StringBuilder();

  String sb2 = "";
  ApplicationHelper.getScriptName(request);
  //<editor-fold defaultstate="collapsed" desc="Map">
  Map map = new HashMap();
  map.put("Status", "1");
  // Without privilege 80, only customers whose UserID is the current user's id are listed.
  if (!user.hasPrivilege(80)) {
   map.put("UserID", user.getUserId() + "");
  }
  // The patterns produce values such as "03-15" for MonthDay and "03" for Month.
  map.put("MonthDay", ApplicationHelper.formatToday("MM-dd"));
  map.put("Month", ApplicationHelper.formatToday("MM"));

  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="Data">
  String[] _colors = new String[]{"odd", "even"};
  int count = 0;
  boolean odd = false;
  String sql = "SELECT " + SqlBuilder.customerBirthdayTodayQuery(map);
  QueryResult rs = db.executeQuery(sql);
  // The "Today" table is written only when the result reports fields; otherwise the page begins
  // with the month table.
  if (rs.getFieldCount() > 0) {

   ApplicationHelper.appendHtml(sb, "<h3 class=\"left\">" + ApplicationHelper.translate(user, "Today") + "</h3>"
           + "<table class=\" table table-condensed table-striped table-hover\" >"
           + "  \t<thead>"
           + "<tr>"
           + "<th>" + user.getCustomerLabel() + "</th>"
           + "<th>" + user.getCustomerNameLabel() + "</th>"
           + "</tr>"
           + "</thead>"
           + "<tbody>");;
   String link = "";
   while (rs.next()) {
    odd = !odd;
    count++;
    // Each name links to Cust_Details.jsp with the customer's ID, and the displayed name is
    // escaped.
    link = "<a href='Cust_Details.jsp?_durl=1&ID=" + rs.getString("ID") + "' title='View Info'>"
            + escapeHtml(rs.getString("FullName")) + "</a>";
    ApplicationHelper.appendHtml(sb, "<tr" + " class=\"" + _colors[odd ? 1 : 0] + "\">"
            + "<td>" + link + "</td>"
            + "<td>" + escapeHtml(rs.getString("ClassName")) + "</td>"
            + "\t\t   </tr>");
   }
   rs.release();
   // The footer total is the number of rows the loop wrote, counted in count.
   ApplicationHelper.appendHtml(sb, "</tbody>"
           + "  \t<tfoot><tr><th>" + ApplicationHelper.translate(user, "Total") + "</th>"
           + "<th>" + count + "</th>"
           + "</tr>"
           + "</tfoot>"
           + "    </table>");

  }
  // The reset gives the month table its own stripe order and total, so three rows today and five
  // this month show totals of 3 and 5.
  count = 0;
  odd = false;

  // birthdays later in this month
  sql = "SELECT " + SqlBuilder.customerBirthdayMonthQuery(map);
  rs = db.executeQuery(sql);
  if (rs.getFieldCount() > 0) {

   ApplicationHelper.appendHtml(sb, "<h3 class=\"left\">" + ApplicationHelper.translate(user, "This Month") + "</h3>"
           + "<table class=\" table table-condensed table-striped table-hover\" >"
           + "  \t<thead>"
           + "<tr>"
           + "<th>" + ApplicationHelper.translate(user, "Date") + "</th>"
           + "<th>" + user.getCustomerLabel() + "</th>"
           + "<th>" + user.getCustomerNameLabel() + "</th>"
           + "</tr>"
           + "</thead>"
           + "<tbody>");;
   String link = "";
   while (rs.next()) {
    odd = !odd;
    count++;
    link = "<a href='Cust_Details.jsp?_durl=1&ID=" + rs.getString("ID") + "' title='View Info'>"
            + escapeHtml(rs.getString("FullName")) + "</a>";

    // The month table adds a DayOfBirth column in front of the linked name and class.
    ApplicationHelper.appendHtml(sb, "<tr" + " class=\"" + _colors[odd ? 1 : 0] + "\">"
            + "<td>" + escapeHtml(rs.getString("DayOfBirth")) + "</td>"
            + "<td>" + link + "</td>"
            + "<td>" + escapeHtml(rs.getString("ClassName")) + "</td>"
            + "\t\t   </tr>");
   }
   rs.release();
   ApplicationHelper.appendHtml(sb, "</tbody>"
           + "  \t<tfoot><tr><th>" + ApplicationHelper.translate(user, "Total") + "</th>"
           + "<th colspan=\"2\" >" + count + "</th>"
           + "</tr>"
           + "</tfoot>"
           + "    </table>");

  }
  //</editor-fold>

  ApplicationHelper.setHtmlHeaders(response);
  if (user.cacheEnabled) {
   ApplicationHelper.setCache5Minutes(response);
  }
  ApplicationHelper.flushOutput(response.getWriter(), sb);

 }

 private static String escapeHtml(String value) {
  if (value == null) {
   return null;
  }
  StringBuilder out = new StringBuilder(value.length());
  for (int i = 0; i < value.length(); i++) {
   char c = value.charAt(i);
   switch (c) {
    case '&': out.append("&amp;"); break;
    case '<': out.append("&lt;"); break;
    case '>': out.append("&gt;"); break;
    case '"': out.append("&quot;"); break;
    case '\'': out.append("&#39;"); break;
    default: out.append(c);
   }
  }
  return out.toString();
 }

 @Override
 public String getServletInfo() {
  return "Dash_CustomerBirthDay";
 }
 }
