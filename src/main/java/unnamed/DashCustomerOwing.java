/*
 * Shows the customers with a negative current balance, up to twenty, most negative first. Location
 * filtering and its picker apply only when the CustomerAttachedToLocation setting is 1. Users
 * without privilege 80 see only their own customers. The company-name column is present in both
 * header and rows but is hidden unless CustomerCoyNameUse is 1.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * defines servlet Dash_CustomerOwing
 *
 */
@WebServlet(name = "Dash_CustomerOwing", urlPatterns = {"/Dash_CustomerOwing", "/Dash_CustomerOwing.jsp"})
public class DashCustomerOwing extends ApplicationServlet {

 public DashCustomerOwing() {
 }

 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
  //<editor-fold defaultstate="collapsed" desc="Check">
  ApplicationHelper.checkAccess(request, response, user, db, 2);
  ApplicationHelper.checkModulePrivilege(request, user, db, "5", false, false);
  //</editor-fold>
  StringBuilder sb = new StringBuilder();

  String sb2 = "";
  ApplicationHelper.getScriptName(request);
  String LocationID = "";
  //<editor-fold defaultstate="collapsed" desc="LocationWhere">
  if (user.getSettingInt("CustomerAttachedToLocation") == 1) {
   LocationID = ApplicationHelper.getLocationParam(request, user, db);
   ApplicationHelper.writeLocationPicker(sb, user, LocationID, null, "pU.getData(this,'Dash_CustomerOwing.jsp?LocationID='+this.value); ");
   ApplicationHelper.appendHtml(sb, "<div class='clear mb10'></div>");
  }
  //</editor-fold>
  Map map = new HashMap();
  map.put("Status", "1");
  if (ApplicationHelper.hasText(LocationID)) {
   map.put("LocationID", LocationID);
  }
  if (!user.hasPrivilege(80)) {
   map.put("UserID", user.getUserId() + "");
  }

  // The value "<0" is passed as a comparison for SqlBuilder to apply to CurrentBal, so only
  // customers who owe are returned.
  map.put("CurrentBal", "<0");
  String sql = "SELECT " + SqlBuilder.customerListQuery(map);

  int count = 0;
  boolean odd = false;
  String[] _colors = new String[]{"odd", "even"};
  // Ascending order on negative balances puts the largest debts first: -500 comes before -20.
  // Limit 20 keeps only those first twenty.
  QueryResult rs = db.executeQuery(sql + " order by `CurrentBal` asc limit 20 ");
  if (rs.getFieldCount() > 0) {
   ApplicationHelper.appendHtml(sb, "<table class=\" table table-condensed table-striped table-hover\" >"
           + "  \t<thead><tr>"
           + "<th>" + user.getCustomerLabel() + "</th>"
           + "<th class='" + ((user.getSettingInt("CustomerCoyNameUse") == 1) ? "" : "hide") + "'>" + ApplicationHelper.translate(user, user.getCustomerNameLabel()) + "</th>"
           + "<th " + "st=\"3\" title='" + ApplicationHelper.translate(user, "Last Transaction Date") + "'>" + ApplicationHelper.translate(user, "LT Date") + "</th>"
           + "<th " + "st=\"2\">" + ApplicationHelper.translate(user, "Current Balance") + "</th>"
           + "<th " + "st=\"2\">" + ApplicationHelper.translate(user, "Credit Limit") + "</th>"
           + "</tr>"
           + "</thead>"
           + "<tbody>");;

   while (rs.next()) {
    odd = !odd;
    count++;
    // This panel escapes text through ApplicationHelper.escapeHtml, unlike the other panels, which
    // use their own local copy.
    ApplicationHelper.appendHtml(sb, "<tr" + " class=\"" + _colors[odd ? 1 : 0] + "\">"
            + "<td><a href='Cust_Details.jsp?_durl=1&ID=" + rs.getString("ID") + "' title='View Info'>"
            + ApplicationHelper.escapeHtml(rs.getString("CustName")) + "</a></td>"
            + "<td class='" + ((user.getSettingInt("CustomerCoyNameUse") == 1) ? "" : "hide") + "'>" + ApplicationHelper.escapeHtml(rs.getString("CompanyName")) + "</td>"
            + "<td>" + ApplicationHelper.escapeHtml(rs.getString("LastTransDate")) + "</td>"
            + "<td class='red'>" + ApplicationHelper.formatCurrency(rs.getDouble("CurrentBal"), user.getDecimalPlaces()) + "</td>"
            + "<td>" + ((rs.getDouble("CreditLimit") != 0) ? ApplicationHelper.formatCurrency(rs.getDouble("CreditLimit"), user.getDecimalPlaces()) : "") + "</td>"
            + "\t\t   </tr>");
   }
   // The result set is released inside the if, right after the rows are read.
   rs.release();
   ApplicationHelper.appendHtml(sb, "</tbody>"
           + "    </table>");
  }

  ApplicationHelper.setHtmlHeaders(response);
  if (user.cacheEnabled) {
   ApplicationHelper.setCache5Minutes(response);
  }
  ApplicationHelper.flushOutput(response.getWriter(), sb);

 }

 @Override
 public String getServletInfo() {
  return "Dash_CustomerOwing";
 }
 }
