/*
 * Writes a dashboard table of the ten most recent banked-cash entries, which can be narrowed by
 * location. The location comes from the request and drives a picker that reloads the panel. The
 * location and the user's location list go into a filter map, which SqlBuilder turns into the
 * query together with a revert-limit setting. Each row shows bank, account, amount, an approval
 * icon, date, depositor, reference and user.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * defines servlet Dash_BankedCashView
 *
 */
@WebServlet(name = "Dash_BankedCash_View", urlPatterns = {"/Dash_BankedCash_View", "/Dash_BankedCash_View.jsp"})
public class DashBankedCashView extends ApplicationServlet {

 public DashBankedCashView() {
 }

 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
  //<editor-fold defaultstate="collapsed" desc="Check">
  ApplicationHelper.checkAccess(request, response, user, db, 2);
  ApplicationHelper.checkModulePrivilege(request, user, db, "9", false, false);

  //</editor-fold>
  StringBuilder sb = new StringBuilder();

  String sb2 = "";
  ApplicationHelper.getScriptName(request);
  String LocationID = "";
  //<editor-fold defaultstate="collapsed" desc="LocationWhere">
  LocationID = ApplicationHelper.getLocationParam(request, user, db);

  // Changing the picker reloads this panel through pU.getData with the chosen value as LocationID.
  ApplicationHelper.writeLocationPicker(sb, user, LocationID, null, "pU.getData(this,'Dash_BankedCash_View.jsp?LocationID='+this.value); ");

  //</editor-fold>
  ApplicationHelper.appendHtml(sb, "<div class='clear mb10'></div>");
  ApplicationHelper.appendHtml(sb, "<div class=\"table-responsive\"><table " + "  class=\"table table-condensed table-striped table-hover removeifemptybody\" >"
          + "<thead>"
          + "       <tr>"
          + "<th>" + ApplicationHelper.translate(user, "Bank Name") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Bank Account") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Amount") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Status") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Date") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Depositor") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "RefNo") + "</th>"
          + "<th>UID</th>"
          + "       </tr>"
          + "</thead>"
          + "       <tbody>");;

  // A filter key is added only when its value has text, so an empty location adds no location
  // condition to the query.
  Map map = new HashMap();
  if (ApplicationHelper.hasText(LocationID)) {
   map.put("LocationID", LocationID);
  }
  if (ApplicationHelper.hasText(user.locationIds)) {
   map.put("LocationIDs", user.locationIds);
  }
  // SqlBuilder returns the query without its leading SELECT, and the ordering and limit are added
  // below.
  String sql = "SELECT " + SqlBuilder.bankedCashDashQuery(user.getSetting("BankTransRevertionLimit"), map);

  // Descending `ID` with limit 10 keeps the ten highest IDs, newest first.
  QueryResult rs = db.executeQuery(sql + " order by `ID` desc limit 10 ");
  int count = 0;
  boolean odd = false;
  while (rs.next()) {
   odd = !odd;
   count++;
   ApplicationHelper.appendHtml(sb, "<tr><td>" + escapeHtml(rs.getString("BankName")) + "/" + escapeHtml(rs.getString("BankBranch")) + "</a></td>"
           + "<td>" + escapeHtml(rs.getString("BankAccID")) + " : " + escapeHtml(rs.getString("AccName")) + "</td>"
           + "<td>" + user.getCurrencyCode(rs.getInt("Currency")) + " " + ApplicationHelper.formatDecimal(rs.getDouble("Amount"), 2) + "</td>"
           + "<td>");
   // Approved 1 shows a green check and -1 a red cancel icon; any other value, such as 0, shows
   // the pending icon.
   if (rs.getInt("Approved") == 1) {
    ApplicationHelper.appendHtml(sb, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
   } else if (rs.getInt("Approved") == -1) {
    ApplicationHelper.appendHtml(sb, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
   } else {
    ApplicationHelper.appendHtml(sb, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
   }
   // formatDateTime takes both DateDeposited and DateTime_ together with the user's date format
   // and timezone.
   ApplicationHelper.appendHtml(sb, "</td><td>" + ApplicationHelper.formatDateTime(user.dateFormat, user.getTimezone(), rs.getString("DateDeposited"), rs.getString("DateTime_")) + "</td>"
           + "<td>" + escapeHtml(rs.getString("Depositor")) + "</td>"
           + "<td>" + escapeHtml(rs.getString("RefNo")) + "</td>"
           + "<td>" + escapeHtml(rs.getString("UserID")) + "</td>"
           + "       </tr>"
   );
  }
  rs.release();
  ApplicationHelper.appendHtml(sb, "</tbody>     </table></div>");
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
  return "Dash_BankedCash_View";
 }
 }
