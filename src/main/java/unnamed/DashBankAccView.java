/*
 * Writes a dashboard table of bank accounts whose `Status` is 1, showing balance with currency
 * code, account number and bank name. Rows come newest ID first and are striped with alternating
 * classes. The result set is released before the headers are set and the buffered HTML is flushed.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * defines servlet Dash_BankAccView
 *
 */
@WebServlet(name = "Dash_BankAccView", urlPatterns = {"/Dash_BankAccView", "/Dash_BankAccView.jsp"})
public class DashBankAccView extends ApplicationServlet {

 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {

  ApplicationHelper.checkAccess(request, response, user, db, 2);
  ApplicationHelper.checkModulePrivilege(request, user, db, "7", false, false);
  StringBuilder sb = new StringBuilder();

  String sb2 = "";
  ApplicationHelper.getScriptName(request);

  ApplicationHelper.appendHtml(sb, "<table class=\" table table-condensed table-striped table-hover\" > "
          + " \t<thead><tr>"
          + "<th>" + ApplicationHelper.translate(user, "Balance") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Acc Number") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Bank Name") + "</th>"
          + "</tr>"
          + "</thead>"
          + "<tbody>");;
  // Ordering by `ID` DESC puts the most recently added accounts at the top.
  QueryResult rs = db.executeQuery("SELECT * FROM `bankacc` where `Status`=1  order by `ID` DESC");
  int count = 0;
  boolean odd = false;
  // odd flips before each row is written, so the first row gets "even", the second gets "odd", and
  // so on.
  String[] _colors = new String[]{"odd", "even"};
  while (rs.next()) {
   odd = !odd;
   count++;
   ApplicationHelper.appendHtml(sb, "<tr class=\"" + _colors[odd ? 1 : 0] + "\">"
           + "<td>" + user.getCurrencyCode(rs.getInt("Currency")) + " " + ApplicationHelper.formatNumber(rs.getDouble("CurrentBal")) + "</td>"
           + "<td>" + escapeHtml(rs.getString("AccNumber")) + "</td>"
           + "<td>" + escapeHtml(rs.getString("BankName")) + "</td>\t\t "
           + "\n"
           + "\t\t   </tr>");
  }
  // The result set is released after the loop has read every row and before the response is
  // written.
  rs.release();
  ApplicationHelper.appendHtml(sb, "</tbody>"
  + "    </table>");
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
  return "Dash_BankAccView";
 }
 }
