/*
 * Lists walk-in customers from the customers1 table. The default mode renders a filter form with a
 * date range, an optional location select, and Name, Mobile and Address fields. Mode 1 returns an
 * HTML table with page navigation and a record total. Mode 2 returns the same rows as XML: a data
 * element with navigation, a CAL flag, one Result per row and a Totals element. Modes 4 and 5 add
 * nothing. Output is collected in sb and passed with rpMode to renderPage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_ViewWalkin", urlPatterns = {"/Cust_ViewWalkin", "/Cust_ViewWalkin.jsp"})
public class CustomerWalkinServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The general session check runs first, then the check on privilege "80" with the flag
        // true.
        ApplicationHelper.checkAccess(request, response, session, db);

        ApplicationHelper.checkAccess(request, session, db, "80", true);
        String id = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String lid = "";
                // The location filter is read only when CustomerAttachedToLocation is 1, so lid
                // stays empty otherwise and no LocationID clause is added.
                if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
                    lid = ApplicationHelper.getLocationFilter(request, session, db);
                }
                String name = "";
                String address = "";
                String mobile = "";
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                // Presence is tested on getParam, but the stored value comes from getRawParam. It
                // is passed through toSqlText only when placed into the LIKE clauses.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Name"))) {
                    name = ApplicationHelper.getRawParam(request, "Name");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Address"))) {
                    address = ApplicationHelper.getRawParam(request, "Address");
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Mobile"))) {
                    mobile = ApplicationHelper.getRawParam(request, "Mobile");
                }
                // paging supplies a column prefix placed before "*" and an order clause appended
                // after every filter. The same query is later given to the page navigation
                // builders.
                QueryParts paging = ApplicationHelper.createPaging(request, session);
                // Both date bounds are inclusive and inserted as returned by getStartDate and
                // getStopDate.
                String query = "SELECT " + paging.getSelectColumns() + "* FROM `customers1`  where " +
                        "  `DateTime`>= '" + startDate + "' and " +
                        "  `DateTime`<= '" + stopDate + "'";

                if (ApplicationHelper.hasValue(lid)) {
                    query += " and   `LocationID` ='" + lid + "' ";
                }
                if (ApplicationHelper.hasValue(name)) {
                    // LIKE '%...%' matches anywhere in the value, e.g. Name "ann" matches
                    // "Joanna".
                    query += " and   `Name` LIKE '%" + toSqlText(name) + "%' ";
                }
                if (ApplicationHelper.hasValue(address)) {
                    query += " and   `Address` LIKE '%" + toSqlText(address) + "%' ";
                }
                if (ApplicationHelper.hasValue(mobile)) {
                    query += " and   `Mobile` LIKE '%" + toSqlText(mobile) + "%' ";
                }


                // The order clause must come last, after all the AND conditions.
                query += " " + paging.orderClause;
                QueryResult r = db.query(query);
                // t counts the rows read. It supplies each row's SN and the final record total.
                int t = 0;
                int shade = 0;
                if (rpMode == 1) {
                    // The location column is added only when CustomerAttachedToLocation is 1,
                    // matching the optional first cell written for each row.
                    ApplicationHelper.appendText(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>" +
                            ((session.getIntSetting("CustomerAttachedToLocation") == 1) ? "<th st=\"0\">" + session.getLocationLabel() + "</th>" : "") +
                            "<th st=\"4\">" + ApplicationHelper.localizeCaption(session, "Date/Time") + "</th>" +
                            "<th st=\"0\">" + ApplicationHelper.localizeCaption(session, "Name") + "</th>" +
                            "<th st=\"0\">" + ApplicationHelper.localizeCaption(session, "Mobile Number") + "</th>" +
                            "<th st=\"0\">" + ApplicationHelper.localizeCaption(session, "Email") + "</th>" +
                            "<th st=\"0\">" + ApplicationHelper.localizeCaption(session, "Address") + "</th>" +
                            "</tr>" +
                            "</thead>" +
                            "<tbody>");
                }

                if (rpMode == 2) {
                    // CAL carries the CustomerAttachedToLocation setting so the XML reader knows
                    // whether LocationID is meaningful.
                    ApplicationHelper.appendText(sb, "<data>" + ApplicationHelper.pageNavXml(session, db, paging, query) + "" +
                            "<CAL>" + session.getIntSetting("CustomerAttachedToLocation") + "</CAL>");
                }

                while (r.next()) {
                    if (shade == 1) {
                        shade = 0;
                    } else {
                        shade = 1;
                    }
                    t = t + 1;
                    if (rpMode == 1) {
                        // Mobile and Email become links to User_SMS.jsp and User_Mail.jsp with the
                        // value as "To" when non-empty, and stay blank otherwise.
                        ApplicationHelper.appendText(sb, "<tr>" +
                                ((session.getIntSetting("CustomerAttachedToLocation") == 1) ? "<td>" + r.getString("LocationID") + "</td>" : "") +
                                "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), r.getString("DateTime")) + "</td>" +
                                "<td>" + ApplicationHelper.escapeHtml(r.getString("Name")) + "" +
                                "</td>" +
                                "<td>" + (ApplicationHelper.hasValue(r.getString("Mobile")) ? "<a href='User_SMS.jsp?To=" + r.getString("Mobile") + "' title='" + ApplicationHelper.localizeCaption(session, "Send SMS to Walking") + "-" + ApplicationHelper.localizeCaption(session, session.getEntityLabel()) + "'>" + r.getString("Mobile") + "</a>" : "") + "</td>" +
                                "<td>" + (ApplicationHelper.hasValue(r.getString("Email")) ? "<a href='User_Mail.jsp?To=" + r.getString("Email") + "' title='" + ApplicationHelper.localizeCaption(session, "Send Mail to Walking") + " " + ApplicationHelper.localizeCaption(session, session.getEntityLabel()) + "'>" + r.getString("Email") + "</a>" : "") + "</td>" +
                                "<td>" + ApplicationHelper.escapeHtml(r.getString("Address")) + "" +
                                "</td>" +
                                "</tr>");
                    }
                    if (rpMode == 2) {
                        // SN numbers rows from 1 in query order. All row data goes in attributes,
                        // with Name and Address HTML-escaped and DateTime in the session's format.
                        ApplicationHelper.appendText(sb, "<Result " +
                                "SN=\"" + t + "\" " +
                                "ID=\"" + r.getString("ID") + "\" " +
                                "LocationID=\"" + r.getString("LocationID") + "\" " +
                                "Name=\"" + ApplicationHelper.escapeHtml(r.getString("Name")) + "" +
                                "\" " +
                                "Address=\"" + ApplicationHelper.escapeHtml(r.getString("Address")) + "" +
                                "\" " +
                                "Mobile=\"" + r.getString("Mobile") + "" +
                                "\" " +
                                "Email=\"" + r.getString("Email") + "" +
                                "\" " +
                                "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), r.getString("DateTime")) + "\" " +
                                "" +
                                "\t\t\t\t" +
                                ">" +
                                "\t");
                        // Each Result is closed right away since it carries no child content.
                        ApplicationHelper.appendText(sb, "</Result>" +
                                "\t");
                    }
                }
                // The table is closed before the navigation and the total are appended beneath it.
                if (rpMode == 1) {
                    ApplicationHelper.appendText(sb, "</tbody></table></div>");
                }
                if (rpMode == 1) {
                    ApplicationHelper.appendText(sb, "" + ApplicationHelper.pageNavHtml(session, db, paging, query) + "");
                }
                if (rpMode == 1) {
                    // The total shown is t, the count of rows this query returned, e.g. 25 rows
                    // gives 25 formatted by formatNumber.
                    ApplicationHelper.appendText(sb, ApplicationHelper.buildTotalsHeader(session, paging, ApplicationHelper.localizeCaption(session, "Total") + " " + ApplicationHelper.localizeCaption(session, "Records"), ApplicationHelper.formatNumber((double) t)));
                }
                if (rpMode == 2) {
                    // The Totals element goes in before </data>, which closes the element opened
                    // before the rows.
                    ApplicationHelper.appendText(sb, "<Totals Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber((double) t) + "\"/>" + "</data>");
                }
                // The result set is closed only after every row has been written in either format.
                r.close();
                break;
            }
            // Modes 4 and 5 leave sb empty and go straight to renderPage.
            case 4:
            case 5:
                break;
            default: {

                ApplicationHelper.writeSearchBox(sb, session, id, new String[]{});

                ApplicationHelper.addEmptyRange(sb, session);

                if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
                    // The location select defaults to the user's own location.
                    ApplicationHelper.appendLocationSelect(sb, session, session.getUserLocation() + "", null, "");

                }
                ApplicationHelper.appendLabeledField(sb, session, "Name", ApplicationHelper.localizeCaption(session, "Name"));
                ApplicationHelper.appendLabeledField(sb, session, "Mobile", ApplicationHelper.localizeCaption(session, "Mobile Number"));
                ApplicationHelper.appendLabeledField(sb, session, "Address", ApplicationHelper.localizeCaption(session, "Address"));
                ApplicationHelper.writeChartInit(sb, session, id);
                break;
            }
        }
        // The title joins the localized "View Walking" with the plural entity label, e.g. "View
        // Walking- Customers".
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localizeCaption(session, "View Walking") + "- " + session.getEntityLabel() + "s", sb, rpMode);
    }

    // Backslashes are doubled and single quotes are doubled, e.g. O'Neil becomes O''Neil, so the
    // value stays inside its quoted LIKE pattern.
    private static String toSqlText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Cust_ViewWalkin";
    }
}
