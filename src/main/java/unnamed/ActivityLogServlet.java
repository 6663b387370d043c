/*
 * Renders a filterable activity-log report in one of three shapes, chosen by the rpMode request
 * parameter: a search form, an HTML table (mode 1) or an XML data fragment (mode 2). Modes 1 and 2
 * share one path. Request parameters become a filter map, SqlBuilder turns that map into the tail
 * of the statement, and the paging object supplies the column list and ORDER BY. Each row is then
 * written in the chosen format. Every branch only fills the StringBuilder, and the shared
 * renderPage call at the end sends it along with rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so links written against either URL
 * reach the same code.
 */
@WebServlet(
  name = "WebPortal_Activitylog",
  urlPatterns = {"/WebPortal_Activitylog", "/WebPortal_Activitylog.jsp"}
)
public class ActivityLogServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection con, UserSession userSession) {
        // The access and module checks run before the switch, so every mode is gated, including
        // the empty form.
        ApplicationHelper.checkAccess(request, response, userSession, con);
        ApplicationHelper.checkModulePrivilege(request, userSession, con, "41", true);

        String scriptLoc = ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        // Any value other than 1 or 2, including a missing parameter, falls into the default
        // branch and builds the search form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        // qp stays null in the form branch; only the data branch creates paging.
        QueryParts qp = null;

        switch (rpMode) {
            // Case 2 falls through into case 1, so both formats share the filter and query
            // building; the rpMode == 1 and rpMode == 2 tests below choose the markup.
            case 2: // XML data
            case 1: // HTML table
                {
                    // The date bounds come from the request with the session passed in; each is
                    // added to the filters only when isSet accepts it.
                    String startingDate = ApplicationHelper.getStartDate(request, userSession);
                    String endingDate = ApplicationHelper.getStopDate(request, userSession);

                    // Each optional filter tests the raw parameter for presence and then takes the
                    // value from getParam. A missing parameter becomes "", and the isSet checks
                    // below then keep it out of the map.
                    String CustomerID = ApplicationHelper.isPresent(ApplicationHelper.getParamRaw(request, "CustomerID")) ? ApplicationHelper.getParam(request, "CustomerID") : "";
                    String Event = ApplicationHelper.isPresent(ApplicationHelper.getParamRaw(request, "Event")) ? ApplicationHelper.getParam(request, "Event") : "";
                    String IP = ApplicationHelper.isPresent(ApplicationHelper.getParamRaw(request, "IP")) ? ApplicationHelper.getParam(request, "IP") : "";
                    String SystemName = ApplicationHelper.isPresent(ApplicationHelper.getParamRaw(request, "SystemName")) ? ApplicationHelper.getParam(request, "SystemName") : "";
                    // Only keys put here reach portalActivityLogQuery, so a filter the user left
                    // empty is absent from the map rather than present with an empty value.
                    Map<String, String> filters = new HashMap<>();

                    if (ApplicationHelper.isSet(startingDate)) {
                        filters.put("startDate", startingDate);
                    }
                    if (ApplicationHelper.isSet(endingDate)) {
                        filters.put("stopDate", endingDate);
                    }
                    if (ApplicationHelper.isSet(CustomerID)) {
                        filters.put("CustomerID", CustomerID);
                    }
                    if (ApplicationHelper.isSet(Event)) {
                        filters.put("Event", Event);
                    }
                    if (ApplicationHelper.isSet(IP)) {
                        filters.put("IP", IP);
                    }
                    if (ApplicationHelper.isSet(SystemName)) {
                        filters.put("SystemName", SystemName);
                    }

                    // The orderby entry is always "1", whatever the request holds.
                    filters.put("orderby", "1");

                    // Paging is built from the request and session and supplies both getColumns()
                    // for the SELECT list and the orderBy text appended after the filters.
                    qp = ApplicationHelper.createPaging(request, userSession);

                    // The statement is built as "SELECT " + paging columns + builder output, then
                    // a space and the orderBy; no separator is added between the columns and the
                    // builder output.
                    String query = "SELECT " + qp.getColumns() + SqlBuilder.portalActivityLogQuery(filters);
                    query += " " + qp.orderBy;

                    QueryResult rs = con.query(query);
                    // i counts the rows read by this request. It becomes the SN attribute of each
                    // XML row and the total written after the loop.
                    int i = 0;

                    // The header columns are in the same order as the cells each row writes below:
                    // ID, date, finish time, customer, IP, event, browser/system. The customer
                    // header uses the session's translated customer label.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\">"
                          + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                          + "<thead><tr><th  st=\"1\">ID</th>"
                          + "<th  class=\"aggdate\" st=\"3\">" + ApplicationHelper.translate(userSession, "Date") + "</th>"
                          + "<th  class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(userSession, "Finish Time") + "</th>"
                          + "<th  st=\"5\">" + ApplicationHelper.translate(userSession, userSession.getCustomerLabel()) + "</th>"
                          + "<th  st=\"0\">IP</th>"
                          + "<th  st=\"0\">" + ApplicationHelper.translate(userSession, "Event") + "</th>"
                          + "<th  st=\"0\">" + ApplicationHelper.translate(userSession, "Browser/System") + "</th>"
                          + "</tr>"
                          + "</thead>"
                          + "<tbody>");
                    }
                    // The XML output opens <data> and places the page navigation first, computed
                    // from the same paging object and query string.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(html, "<data>"
                          + ApplicationHelper.pageNavXml(userSession, con, qp, query));
                    }

                    // Privilege 252 is read once, before the loop. It decides both whether the
                    // HTML customer cell links to Cust_Details.jsp and the CanViewDetails flag
                    // ("1" or "0") on each XML row.
                    boolean showCustomerDetailsLink = false;
                    String canViewCustomerDetails = "0";
                    if (userSession.hasPrivilege(252)) {
                        showCustomerDetailsLink = true;
                        canViewCustomerDetails = "1";
                    }

                    // Each row is appended only in the format that matches rpMode. Text columns
                    // pass through escapeHtml, while ID, the formatted times and Duration are
                    // concatenated as returned.
                    while (rs.next()) {
                        i++;

                        if (rpMode == 1) {
                            // The date cell combines DateTime and FinishTime through
                            // formatDateTime with the session's time zone and date format; the
                            // next cell formats FinishTime alone.
                            ApplicationHelper.appendHtml(html,
                              "<tr>"
                              + "<td>" + rs.getString("ID") + "</td>"
                              + "<td>" + ApplicationHelper.formatDateTime(userSession.timeZone, userSession.getDateFormat(), rs.getString("DateTime"), rs.getString("FinishTime")) + "</td>"
                              + "<td>" + ApplicationHelper.formatTime(userSession.timeZone, rs.getString("FinishTime")) + "</td>"
                              + "<td>" + (!showCustomerDetailsLink ? ApplicationHelper.escapeHtml(rs.getString("CustomerID")) + ":" + ApplicationHelper.escapeHtml(rs.getString("CustomerName")) : "<a href='Cust_Details.jsp?_durl=1&ID=" + ApplicationHelper.escapeHtml(rs.getString("CustomerID")) + "' title='Details of " + userSession.getCustomerLabel() + " with ID=" + ApplicationHelper.escapeHtml(rs.getString("CustomerID")) + "'>"
                              + ApplicationHelper.escapeHtml(rs.getString("CustomerID")) + ":" + ApplicationHelper.escapeHtml(rs.getString("CustomerName")) + "</a>") + "</td>"
                              + "<td>" + ApplicationHelper.escapeHtml(rs.getString("IP")) + "</td>"
                              + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Event")) + "</td>    "
                              + "<td>" + ApplicationHelper.escapeHtml(rs.getString("SystemName")) + "</td>    "
                              + "</tr>");
                        }

                        // SN is the running count i, so the first row of every response gets
                        // SN="1". Duration appears only in the XML form, not in the table.
                        if (rpMode == 2) {
                            ApplicationHelper.appendHtml(html, "<Result "
                              + "SN=\"" + i + "\"\n"
                              + "ID=\"" + rs.getString("ID") + "\" \n"
                              + "Date=\"" + ApplicationHelper.formatDateTime(userSession.timeZone, userSession.getDateFormat(), rs.getString("DateTime"), rs.getString("FinishTime")) + "\" \n"
                              + "FinishTime=\"" + ApplicationHelper.formatTime(userSession.timeZone, rs.getString("FinishTime")) + "\" \n"
                              + "Duration=\"" + rs.getString("Duration") + "\" \n"
                              + "CustomerID=\"" + ApplicationHelper.escapeHtml(rs.getString("CustomerID")) + "\" \n"
                              + "CustomerName=\"" + ApplicationHelper.escapeHtml(rs.getString("CustomerName")) + "\" \n"
                              + "IP=\"" + ApplicationHelper.escapeHtml(rs.getString("IP")) + "\" \n"
                              + "SystemName=\"" + ApplicationHelper.escapeHtml(rs.getString("SystemName")) + "\" \n"
                              + "Event=\"" + ApplicationHelper.escapeHtml(rs.getString("Event")) + "\" \n"
                              + "CanViewDetails=\"" + canViewCustomerDetails + "\"\n"
                              + "/>\t");
                        }

                    }
                    // After the rows, the table is closed, followed by the page navigation and a
                    // totals header. Its count is i, the number of rows this query returned.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(html, "</tbody></table></div>");
                        ApplicationHelper.appendHtml(html, ApplicationHelper.pageNavHtml(userSession, con, qp, query));
                        ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsHeader(userSession, qp, ApplicationHelper.translate(userSession, "Total Records"), ApplicationHelper.formatCount((double) i)));
                    }

                    // The XML totals carry the same count as TotalEvents and close the <data>
                    // element opened before the loop.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(html, "<Totals "
                          + "TotalEvents=\"" + ApplicationHelper.formatCount((double) i)
                          + "\"/>"
                          + "</data>");
                    }
                    rs.close();
                    break;
                }
            // The form's input names CustomerID, IP, SystemName and Event are the parameters the
            // data branch reads, and the empty date range provides the start and stop bounds.
            default:

                ApplicationHelper.writeFilterForm(html, userSession, scriptLoc, new String[]{});
                ApplicationHelper.addEmptyDateRange(html, userSession);
                ApplicationHelper.appendPicker(html, userSession, "studentpicker", "CustomerID", ApplicationHelper.translate(userSession, userSession.getCustomerLabel()) + "-ID", new String[]{});
                ApplicationHelper.appendTextInput(html, userSession, "IP", "IP");
                ApplicationHelper.appendTextInput(html, userSession, "SystemName", ApplicationHelper.translate(userSession, "Browser/System"));
                ApplicationHelper.appendTextInput(html, userSession, "Event", ApplicationHelper.translate(userSession, "Event"));

                // The table scripts are written with scriptLoc, the same script name the filter
                // form was opened with.
                ApplicationHelper.writeTableScripts(html, userSession, scriptLoc);
        }

        // The title is "View <customer label> Activity Log", with each piece translated
        // separately; the rpMode is passed through with the built content.
        ApplicationHelper.renderPage(request, response, con, userSession, ApplicationHelper.translate(userSession, "View") + " " + ApplicationHelper.translate(userSession, userSession.getCustomerLabel()) + " " + ApplicationHelper.translate(userSession, "Activity Log"), html, rpMode);

    }

    // Returns the same string as the annotation's name.
    @Override
    public String getServletInfo() {
        return "WebPortal_Activitylog";
    }

}
