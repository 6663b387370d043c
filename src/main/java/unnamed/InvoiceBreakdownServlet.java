/*
 * Renders an invoice breakdown page whose content depends on the rpMode request parameter. The
 * default branch builds a form with a date-column radio choice, a user picker, a chart container
 * and a script. That script, when called, turns each table inside the page's data target into a
 * pie chart. Modes 1 to 3 gather a date range, location, date column and optional user into one
 * filter map, run four grouped sum queries over that filter, and append each result as an HTML
 * table. Modes 4 and 5 add nothing, and every mode hands the builder to the shared page renderer.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewBreakdown", urlPatterns = {"/Sales_InvoiceViewBreakdown", "/Sales_InvoiceViewBreakdown.jsp"
})
public class InvoiceBreakdownServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection connection, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, connection);
        ApplicationHelper.checkAccess(request, session, connection, "146", true);

        String pageUrl = ApplicationHelper.getScriptName(request);

        String link = "";
        StringBuilder writer = new StringBuilder();

        // Any value other than 1 to 5 falls to the default branch, which builds the form and chart
        // shell rather than the data tables.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String LocationID = ApplicationHelper.getDefaultLocationId(request, session, connection);

                // Only the two column names DateTime and DateTimeWritten are accepted from the
                // request, and anything else keeps DateTime. This matters because dateField is
                // concatenated into the hour query as part of a column name.
                String dateField = "DateTime";
                if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParamValue(request, "DateObject"))) {
                    String requestedField = ApplicationHelper.getParam(request, "DateObject");
                    if ("DateTime".equals(requestedField) || "DateTimeWritten".equals(requestedField)) {
                        dateField = requestedField;
                    }
                }

                String userid = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "UserID"))) {
                    userid = ApplicationHelper.getParam(request, "UserID");
                }
                // One filter map feeds all four queries, so every table covers the same invoices.
                // Each key is added only when its value is non-empty, so an absent filter is left
                // out of the map rather than passed as blank.
                Map param = new HashMap<>();
                if (ApplicationHelper.isNonEmpty(LocationID)) {
                    param.put("LocationID", LocationID);
                }

                if (ApplicationHelper.isNonEmpty(session.locationIds)) {
                    param.put("LocationIDs", session.locationIds);
                }

                if (ApplicationHelper.isNonEmpty(startDate)) {
                    param.put("startDate", startDate);
                }

                if (ApplicationHelper.isNonEmpty(stopDate)) {
                    param.put("stopDate", stopDate);
                }

                // dateField starts as DateTime and can only be replaced by another non-empty name,
                // so DateObject always ends up in the map.
                if (ApplicationHelper.isNonEmpty(dateField)) {
                    param.put("DateObject", dateField);
                }

                if (ApplicationHelper.isNonEmpty(userid)) {
                    param.put("UserID", userid);
                }

                // When module 244 is not enabled, UserID is overwritten with the session's own
                // user id. This replaces any UserID taken from the request just above.
                if (!session.isModuleEnabled(244)) {
                    param.put("UserID", session.getUserId() + "");
                }

                QueryResult q;
                // The start and stop dates are reformatted for use in a URL. They form a
                // drill-down link to Sales_InvoiceView.jsp with autosubmit=1, and each location or
                // user row then appends its own id to it.
                String sdate = ApplicationHelper.formatDateForUrl(session.dateFormat, startDate, "");
                String edate = ApplicationHelper.formatDateForUrl(session.dateFormat, stopDate, "");
                link = "Sales_InvoiceView.jsp?autosubmit=1&startDate=" + sdate + "&stopDate=" + edate;
                ApplicationHelper.appendHtml(writer, ""
                        + "<h3 >" + session.getInvoiceLabel() + " between " + startDate + " and " + stopDate + "</h3>");
                /*
                 * breakdown by location
                 */
                String query2 = "SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `data`,`invoice`.`LocationID` "
                        + SqlBuilder.invoiceBreakdownFrom(false, session.getSetting("InvoiceRevertionLimit"), false, false, param) + " group by `LocationID` ";
                // The location query built just above sums (Total+Vat)*ToGCRate per LocationID,
                // using the FROM clause SqlBuilder produces from the revert-limit setting and the
                // filter map.
                ApplicationHelper.appendHtml(writer, ""
                        + "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by " + session.getLocationLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + session.getLocationLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");

                // Each row's LocationID is used twice: once to look up the display name and once
                // to extend the drill-down link.
                q = connection.query(query2);
                while (q.next()) {
                    String details_link = link + "&LocationID=" + q.getInt("LocationID");
                    ApplicationHelper.appendHtml(writer, "" + "<tr><td>" + session.getLocationName(q.getInt("LocationID")) + "</td><td><a href='" + details_link + "' title='View Details'>" + ApplicationHelper.formatCurrency(q.getString("data"), session.getCurrencySymbol()) + "</a></td></tr>");
                }
                // q is closed before being reassigned to the next query, so each result set is
                // released before the following one opens.
                q.close();
                ApplicationHelper.appendHtml(writer, "" + "</tbody>    </table></div>");
                //breackdown of users
                query2 = "SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `data`,`invoice`.`UserID` "
                        + SqlBuilder.invoiceBreakdownFrom(false, session.getSetting("InvoiceRevertionLimit"), false, false, param) + " group by `UserID` ";
                // The user table uses the same FROM clause and filter as the location table,
                // grouped by UserID instead.
                ApplicationHelper.appendHtml(writer, ""
                        + "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by " + session.getUserLabel() + "-Registration</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + session.getUserLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                q = connection.query(query2);
                while (q.next()) {
                    // The user row's link carries UserID, so following it opens the invoice list
                    // for that user within the same date range.
                    String details_link = link + "&UserID=" + q.getInt("UserID");
                    ApplicationHelper.appendHtml(writer, "" + "<tr><td>" + session.getUserName(q.getInt("UserID")) + "</td><td><a href='" + details_link + "' title='View Details'>" + ApplicationHelper.formatCurrency(q.getString("data"), session.getCurrencySymbol()) + "</a></td></tr>");
                }
                q.close();
                ApplicationHelper.appendHtml(writer, "" + "</tbody>    </table></div>");
                //breackdown of time of transaction
                query2 = "SELECT sum((`Total`+`Vat`)*`ToGCRate`) as `data`,HOUR(`invoice`.`" + dateField + "_`) as `Hour` "
                        + SqlBuilder.invoiceBreakdownFrom(false, session.getSetting("InvoiceRevertionLimit"), false, false, param) + " group by `Hour` ";
                // The hour query groups on HOUR of the chosen date column with a trailing
                // underscore, for example DateTime_ when DateTime was selected.
                ApplicationHelper.appendHtml(writer, ""
                        + "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + " by Hour of Transaction</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>Hour</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                q = connection.query(query2);
                // The text before the first colon of session.dateFormat is parsed by
                // parseHourOffset into an hour count, which is added to every grouped hour below.
                int hourOffset = ApplicationHelper.parseHourOffset(session.dateFormat.split(":")[0]);
                while (q.next()) {
                    int l = q.getInt("Hour") + hourOffset; // hour is returned in the +0" timezone
                    // Converts the shifted hour to a 12-hour label. For example, 9 gives 9AM, 12
                    // gives 12PM and 15 gives 15%12=3, so 3PM. Hour rows carry no drill-down link.
                    ApplicationHelper.appendHtml(writer, "" + "<tr><td>"
                            + ((l > 11) ? ((l > 12 ? l % 12 : l) + "PM") : (l + "AM")) + "</td><td>" + ApplicationHelper.formatCurrency(q.getString("data"), session.getCurrencySymbol()) + "</td></tr>");
                }
                q.close();
                ApplicationHelper.appendHtml(writer, "" + "</tbody>    </table></div>");
                //breackdown of product category
                query2 = "SELECT sum(`AmountGlobal`) as `data`, `CategoryID` from " + SqlBuilder.invoiceItemsByCategoryFrom(param) + " group by `CategoryID` ";
                // The category section sums AmountGlobal per CategoryID from the invoice-items
                // FROM clause, using the same filter map.
                ApplicationHelper.appendHtml(writer, ""
                        + "<div ><h3 class=\"underline\">Distribution of " + session.getInvoiceLabel() + "-Items by " + session.getCategoryLabel() + "</h3>"
                        + "<table class=\" table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr><th>" + session.getCategoryLabel() + "</th><th>Amount</th></tr>"
                        + "</thead>"
                        + "<tbody>");
                q = connection.query(query2);
                QueryResult rc;
                while (q.next()) {
                    // Each grouped category row triggers one extra lookup for its Name in
                    // categories, so a report with many categories runs that many extra queries.
                    rc = connection.query("SELECT `Name` FROM `categories` where `CategoryID`=" + q.getInt("CategoryID"));
                    rc.next();
                    String categoryName = rc.getString("Name");
                    rc.close();
                    ApplicationHelper.appendHtml(writer, "" + "<tr><td>" + categoryName
                            + "</td><td>" + ApplicationHelper.formatCurrency(q.getString("data"), session.getCurrencySymbol()) + "</td></tr>");
                }
                q.close();
                ApplicationHelper.appendHtml(writer, "" + "</tbody>    </table></div>");
                // Ends the data modes so the shared renderer below receives only the four tables.
                break;

            // Modes 4 and 5 leave the builder empty, so the renderer is called with no body
            // content.
            case 4:
            case 5:
                break;

            default:
                // The includes register a callback named pU.ps.<pageUrl>.drawchart, which is the
                // function defined by the script appended at the end of this branch.
                ApplicationHelper.appendScriptIncludes(writer, session, pageUrl, new String[]{"callback", "pU.ps." + pageUrl + ".drawchart"});
                ApplicationHelper.appendFormHeader(writer, session);
                ApplicationHelper.appendFormFooter(writer, session);

                // The two radio values match the whitelist checked in the data modes. DateTime is
                // checked by default.
                ApplicationHelper.appendFormField(writer, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"), ""
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n");

                // The picker is prefilled with any UserID already on the request, so the choice
                // survives a page reload.
                ApplicationHelper.appendUserPicker(writer, session, "userpicker", "UserID", (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "UserID")) ? ApplicationHelper.getParam(request, "UserID") : ""), ApplicationHelper.translate(session, session.getUserLabel()) + "-ID");

                ApplicationHelper.appendChartContainer(writer, session, pageUrl);


                // The chart width is 96% of the enclosing .mdicell-body (or .content when
                // pU.isbhtml), with a floor of 700, and the height is fixed at 500. For example, a
                // 1000px container gives 960, while 600px gives 576, which is raised to 700. Each
                // table gets a numbered chart_N div appended to its parent and drawn by
                // drawPieChart.
                ApplicationHelper.appendHtml(writer, ""
                        + "                       <script>   pU.ps." + pageUrl + ".drawchart=function()\n"
                        + "\t{"
                        + "var par=$('#" + pageUrl + "charttarget');\n"
                        + "var ccc='.mdicell-body';"
                        + "if(pU.isbhtml) ccc='.content';"
                        + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
                        + " if(w<700) w=700;"
                        + "var h=500;"
                        + " var chartc=0;"
                        + "$('table',$('#" + pageUrl + "datatarget')).each(function(){"
                        + "  chartc++;"
                        + "  var tab_=$(this);"
                        + "  var tt='';"
                        + "tab_.parent().append('<div id=\"" + pageUrl + "chart_'+chartc+'\"></div>');\n"
                        + "drawPieChart(tab_,'" + pageUrl + "chart_'+chartc,w,h,tt);"
                        + "});\n"
                        + "\t}"
                        + "</script>    \n");
                break;
        }

        // rpMode is passed along so the renderer receives the same mode that chose the content
        // above.
        ApplicationHelper.renderPage(request, response, connection, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " Breakdown ", writer, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns the same name the servlet is registered under.
        return "Sales_InvoiceViewBreakdown";
    }
}
