/*
 * Shows the announcements that are active now for the user's company as a Subject/Message table.
 * Only rows whose LocationID is 0 or the company id, and whose UTC show window contains the
 * current time, are listed, with the latest update first. The table is written only when the
 * result reports columns, and the result is released in either case.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * defines servlet Dash_CoyAnnounce
 *
 */
@WebServlet(name = "Dash_CoyAnnounce", urlPatterns = {"/Dash_CoyAnnounce", "/Dash_CoyAnnounce.jsp"})
public class DashCoyAnnounce extends ApplicationServlet {

 public DashCoyAnnounce() {
 }

 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {

  ApplicationHelper.checkAccess(request, response, user, db, 2);
  StringBuilder sb = new StringBuilder();

  String sb2 = "";
  ApplicationHelper.getScriptName(request);
  // Both ends of the window are inclusive: a row with ShowFrom equal to ShowTo is shown only at
  // that exact UTC instant.
  String sql = "SELECT `Subject`, `Body` FROM `userannouncements` where (`LocationID`=0 OR `LocationID`=" + user.getCompanyId() + ") and `ShowFrom`<=UTC_TIMESTAMP() and UTC_TIMESTAMP()<=`ShowTo` ";
  QueryResult rs = db.executeQuery(sql + " order by  "
          + " `LastUpdate` DESC");
  int count = 0;

  boolean odd = false;
  String[] _colors = new String[]{"odd", "even"};
  // When getColumnTotal is 0, no table is written and the response body is empty.
  if (rs.getColumnTotal() > 0) {
   ApplicationHelper.appendHtml(sb, "<table "
           + "  class=\"table table-condensed table-striped table-hover\" >"
           + "     <thead><tr>"
           + "<th>" + ApplicationHelper.translate(user, "Subject") + "</th>"
           + "<th>" + ApplicationHelper.translate(user, "Message") + "</th>"
           + "</tr>"
           + "</thead>"
           + "<tbody>");;

   while (rs.next()) {
    odd = !odd;
    count++;
    // odd flips before each row, so the first row is classed "even" and the second "odd".
    ApplicationHelper.appendHtml(sb, "<tr class=\"" + _colors[odd ? 1 : 0] + "\">"
            + "     <td>" + escapeHtml(rs.getString("Subject")) + "</td>"
            + "<td>" + escapeHtml(rs.getString("Body")) + "</td>"
            + "\t   </tr>");
   }
   ApplicationHelper.appendHtml(sb, "</tbody>"
           + "    </table>");
  }
  // release sits outside the if, so the result set is released whether or not a table was written.
  rs.release();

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
  return "Dash_SchoolAnnounce";
 }
 }
