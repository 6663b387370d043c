/*
 * Lists the current user's saved custom queries from two tables and can delete one of them first.
 * When the request carries a "del" flag, render removes the row given by ID from the table chosen
 * by Mode, limited to the user's own UID. It then reads both tables through one union query and
 * writes a table with a manage link and a delete link per row. The delete link points back at this
 * servlet, so a delete followed by the listing happens within one request.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * defines servlet Query_View
 *
 */
@WebServlet(name = "Query_View", urlPatterns = {"/Query_View", "/Query_View.jsp"})

public class CustomQueryView extends BaseQueryServlet {

 // Fills sb with the listing and returns the page title; most of the incoming parameters are not
 // read here.
 @Override
 public String render(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnection db, UserSession user, int Mode, String _sb2_selection, String _sb2_criteria, String _sb2_head, String _customcols) {

  String sb2 = "";
  // The delete runs before the listing query, so a removed row no longer appears in the table
  // built below.
  if (ApplicationHelper.isTrue(ApplicationHelper.getRequestParam(request, "del"))) {
   try {
    String sql = "";
    String Id = ApplicationHelper.getRequestString(request, "ID");
    // the ID goes straight into the statement, so only a plain number is accepted
    Id = String.valueOf(Long.parseLong(Id.trim()));

    // Mode 0 targets `customquery` and any other value targets `customquery_m`, matching the Mode
    // column that the union query below gives each row.
    if (ApplicationHelper.getRequestInt(request, "Mode") == 0) {
     sql = "delete from  `customquery` where `UID`=" + user.getUserId() + " and `ID`=" + Id;
    } else {
     sql = "delete from  `customquery_m` where `UID`=" + user.getUserId() + " and `ID`=" + Id;
    }

    // The `UID` condition limits a delete to the current user's rows; an ID owned by someone else
    // matches nothing.
    db.execute(sql);
    user.setMessage(" Custom Query with ID: " + Id + "  Deleted ");

   } catch (SQLException ex) {
    ApplicationHelper.logException(db.getConnection(), ex, user, getServletInfo());
   } catch (Exception ex) {
    // A non-numeric ID such as "12abc" makes Long.parseLong throw NumberFormatException, which
    // lands here as a user error, and nothing is deleted.
    user.setError(ex.getMessage());
   }
  }
  // Rows from `customquery` get Mode 0 with their own DS and ModulePath. Rows from `customquery_m`
  // get Mode 1, DS '-1' and the fixed path 'DataQueryBaseM'.
  QueryResult rs = db.executeQuery("select * from (select 0 as `Mode`,"
          + "      `DS`,`ID`,`Type`,`ModulePath`,`Description` from `customquery` where `UID`=" + user.getUserId() + " union  "
          + "select 1 as `Mode`,'-1' as `DS`,`ID`,`Type`, 'DataQueryBaseM' as `ModulePath`,`Description` from `customquery_m` where `UID`=" + user.getUserId() + " "
          + ") as `datatable` order by `Type` asc");

  ApplicationHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\"><thead>"
          + "<tr>"
          + "<th>S/N</th>"
          + "<th>" + ApplicationHelper.translate(user, "Type") + "</th>"
          + "<th>" + ApplicationHelper.translate(user, "Description") + "</th>"
          + "</tr>"
          + "</thead><tbody>");
  int count = 0;

  while (rs.next()) {

   count++;

   // The manage link joins its parameter with "&" when DS is 0 and with "?" otherwise. A Mode 1
   // row with ID 7 gives "DataQueryBaseM?qid1=7", while a Mode 0 row with DS 0 and ID 12 gives its
   // ModulePath followed by "&qid0=12".
   ApplicationHelper.appendHtml(sb, "<tr>"
           + "<td>" + count + "<a title=\"Manage Custom Query\" href=\"" + escapeHtml(rs.getString("ModulePath")) + (rs.getInt("DS") == 0 ? "&" : "?") + "qid" + escapeHtml(rs.getString("Mode")) + "=" + escapeHtml(rs.getString("ID")) + "\"><i class=\"taskicon fa fa-info-circle\"/></a> "
           + "<a title=\"Delete This Custom Query\" href=\"Query_View.jsp?del=1&Mode=" + escapeHtml(rs.getString("Mode")) + "&ID=" + escapeHtml(rs.getString("ID")) + "\"><i class=\"taskicon red fa fa-times \" /></a></td>"
           + "<td>" + (rs.getInt("Type") == 0 ? "General View" : " Dash Board Gadget") + "</td>"
           + "<td>" + escapeHtml(rs.getString("Description")) + "</td>"
           + "</tr>");
  }

  ApplicationHelper.appendHtml(sb, "</tbody></table></div><h2 " + " class=\"redcolor view_totals\">Total Records: " + ApplicationHelper.formatNumber((double) count) + "</h3>");
  return "Manage  Queries/Reports";
 }

 // Replaces &, <, >, " and ' with entities and leaves other characters as they are, so `a<b & "c"`
 // becomes `a&lt;b &amp; &quot;c&quot;`. Null input returns null.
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
  return "Query_View";
 }
 }
