/*
 * Serves the service picker popup in a form chosen by the rpMode request parameter. rpMode 1
 * returns an HTML table of matching services, rpMode 2 returns the same rows as XML with paging
 * data, and rpMode 3 runs the search but writes no table or XML of its own. rpModes 4 and 5 add
 * nothing, and any other value writes the search form and picker scripts. For rpModes 1 to 3, the
 * ID, Price, Name, Description and location parameters become a criteria map; the statement built
 * from it is extended with custom-field conditions and a paging limit, and the rows are streamed
 * into one StringBuilder that ApplicationHelper.renderPage receives at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServPopJS", urlPatterns = {"/Admin_ServPopJS", "/Admin_ServPopJS.jsp"})
public class ServicePopupServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access is checked before any parameter is read or any query is run.
        ApplicationHelper.checkAccess(request, response, session, db);
        String scriptName = ApplicationHelper.getScriptName(request);
        String sqlt = "";
        StringBuilder html = new StringBuilder();
        // rpMode picks the output form. Values 1, 2 and 3 share the search branch, and the rpMode
        // checks inside it decide whether HTML, XML or nothing is written.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String LocationIDOpt = "";
                // The location filter is read only when the session uses locations, and "-1" is
                // passed to getLocationId as its default.
                if (session.usesLocations()) {
                    LocationIDOpt = ApplicationHelper.getLocationId(request, session, db, "-1");
                }
                String SUID = "";
                // Each of the four search parameters is read the same way: its value if isProvided
                // accepts it, otherwise an empty string. An empty value adds no condition below.
                if (ApplicationHelper.isProvided(ApplicationHelper.getParameter(request, "ID"))) {
                    SUID = ApplicationHelper.getParameterValue(request, "ID");
                } else {
                    SUID = "";
                }
                String Price = "";
                if (ApplicationHelper.isProvided(ApplicationHelper.getParameter(request, "Price"))) {
                    Price = ApplicationHelper.getParameterValue(request, "Price");
                } else {
                    Price = "";
                }
                String Name = "";
                if (ApplicationHelper.isProvided(ApplicationHelper.getParameter(request, "Name"))) {
                    Name = ApplicationHelper.getParameterValue(request, "Name");
                } else {
                    Name = "";
                }
                String Description = "";
                if (ApplicationHelper.isProvided(ApplicationHelper.getParameter(request, "Description"))) {
                    Description = ApplicationHelper.getParameterValue(request, "Description");
                } else {
                    Description = "";
                }


                // "Status" is always set to "1", so every search carries that condition. The other
                // keys are added only when their value is non-empty, and the whole map is handed
                // to SqlBuilder.serviceSearchQuery.
                Map criteria = new HashMap();
                criteria.put("Status", "1");
                if (ApplicationHelper.hasValue(SUID)) {
                    criteria.put("ID", SUID);
                }
                if (ApplicationHelper.hasValue(Price)) {
                    criteria.put("Price", Price);
                }
                if (ApplicationHelper.hasValue(Name)) {
                    criteria.put("Name", Name);
                }
                if (ApplicationHelper.hasValue(Description)) {
                    criteria.put("Description", Description);
                }

                if (ApplicationHelper.hasValue(LocationIDOpt)) {
                    criteria.put("LocationIDOpt", LocationIDOpt);
                }

                // The paging parts supply both ends of the statement. The select prefix goes right
                // after SELECT, then come the search query and the custom-field conditions, and
                // the limit clause goes last.
                QueryParts pagingParts = ApplicationHelper.createPaging(request, session);
                String sqlPart = "SELECT " + pagingParts.selectPrefix();

                sqlt = sqlPart + SqlBuilder.serviceSearchQuery(criteria);
                //add support for custom fields search
                sqlt += ApplicationHelper.buildCustomFieldQuery("services", 4, null, request, html, session, db);
                // The limit must be appended after all conditions, since it closes the statement.
                sqlt += " " + pagingParts.limitClause;
                QueryResult records = db.query(sqlt);
                // Sn counts the rows written on this page. It becomes the serial number of each
                // XML Result and the figure in the totals.
                int Sn = 0;
                // countTotalRows gets the finished statement, limit included, along with the same
                // pagingParts that the page navigation calls below receive.
                ApplicationHelper.countTotalRows(session, db, pagingParts, sqlt);
                // Both arrays stay null unless the popup flag is set and rpMode is 1 or 2. The
                // per-row loops that index them run only under that same flag.
                String[] colfieldnames = null;
                String[] coltypes = null;
                // The flag is checked once with the code 55, and its result drives both the layout
                // lookup and the extra cells in each row.
                boolean ispopup_flag_present = ApplicationHelper.isCustFieldFlagged("services", 55, null, request, html, session, db);//for popup

                // The HTML header has fixed ID, Name and Price columns, each carrying an st
                // attribute.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover servicepoptable\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.localizeLabel(session, "Name") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.localizeLabel(session, "Price") + "</th>");

                    if (ispopup_flag_present) {//for popup
                        // The layout comes back as two parallel arrays: index 0 holds the column
                        // names and index 1 holds their types.
                        String[][] tmp = ApplicationHelper.getCustFieldLayoutFor("services", 52, null, request, html, session, db);//for popup
                        colfieldnames = tmp[0];
                        coltypes = tmp[1];
                    }
                    // The location header is written under the same usesLocations test as the
                    // location cell in each row, so the header and the rows have the same number
                    // of columns.
                    ApplicationHelper.appendHtml(html, ""
                            + (session.usesLocations() ? "<th  title=\"" + ApplicationHelper.localizeLabel(session, session.getLocationLabel()) + " -ID\" st=\"0\">" + ApplicationHelper.localizeLabel(session, "LID") + "</th>" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML output opens with <data> and the page navigation before any Result
                    // element.
                    ApplicationHelper.appendHtml(html, ""
                            + "<data>" + ApplicationHelper.pageNavXml(session, db, pagingParts, sqlt));
                    if (ispopup_flag_present) {
                        // The XML output asks for its layout with 51, whereas the HTML output uses
                        // 52.
                        String[][] tmp = ApplicationHelper.getCustFieldLayoutFor("services", 51, null, request, html, session, db);
                        colfieldnames = tmp[0];
                        coltypes = tmp[1];
                    }
                }

                // Sn is incremented before the row is written, so the first row gets serial number
                // 1.
                while (records.next()) {
                    Sn++;
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(html, ""
                                + "<tr onclick=\"pU.servicepicker.setSelectedValue_Hide(this)\" class=\"link R_" + records.getString("ID") + "\">"
                                + "        \t\t <td>" + records.getString("ID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(records.getString("Name")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(records.getAmount("Price"), session.getCurrency()) + "</td>");

                        if (ispopup_flag_present) {
                            int colfieldnames_len = ApplicationHelper.getArrayLength(colfieldnames);
                            // The same index i reads both colfieldnames and coltypes, so the two
                            // arrays are expected to have equal length.
                            for (int i = 0; i < colfieldnames_len; i++) {
                                String colvalue = "";
                                // DATETIME values are reformatted with the session's date format
                                // and time zone; values of any other type are used as stored.
                                if (ApplicationHelper.isType(coltypes[i], "DATETIME")) {
                                    colvalue = ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), records.getString(colfieldnames[i]));
                                } else {
                                    colvalue = records.getString(colfieldnames[i]);
                                }
                                String val = ApplicationHelper.escapeHtml(colvalue);
                                // A BOOL column shows a check icon only for the exact string "1";
                                // any other value, an empty one included, shows the times-circle
                                // icon in place of the escaped text.
                                if (coltypes[i].equals("BOOL")) {
                                    if (colvalue.equals("1")) {
                                        val = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    } else {
                                        val = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                                    }
                                }
                                // Each extra cell carries its column name and type as attributes.
                                ApplicationHelper.appendHtml(html, "<td header=\"" + colfieldnames[i] + "\" type=\"" + coltypes[i] + "\" >" + val + "</td>");
                            }
                        }
                        ApplicationHelper.appendHtml(html, ""
                                + (session.usesLocations() ? "<td>" + (records.getInt("LocationID") != 0 ? records.getString("LocationID") : "") + "</td>" : "")
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // Name and Description go through escapeXml. The ID, Price, Currency and
                        // script name are inserted into the Result attributes as they are.
                        ApplicationHelper.appendHtml(html, ""
                                + "<Result SN=\"" + Sn + "\" "
                                + "Scriptname=\"" + scriptName + "\" "
                                + "ID=\"" + records.getString("ID") + "\" "
                                + "Currency=\" " + session.getCurrency() + "  \" \n"
                                + "Price=\"" + records.getString("Price") + "\" "
                                + "Name=\"" + ApplicationHelper.escapeXml(records.getString("Name")) + "\" "
                                + "Description=\"" + ApplicationHelper.escapeXml(records.getString("Description")) + "\" "
                                + ">");
                        if (ispopup_flag_present) {
                            int colfieldnames_len = ApplicationHelper.getArrayLength(colfieldnames);
                            for (int i = 0; i < colfieldnames_len; i++) {
                                String colvalue = "";
                                if (ApplicationHelper.isType(coltypes[i], "DATETIME")) {
                                    colvalue = ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), records.getString(colfieldnames[i]));
                                } else {
                                    colvalue = records.getString(colfieldnames[i]);
                                }
                                // In XML, BOOL columns get no icon: every custom value is written
                                // as escaped text inside an AFD element.
                                ApplicationHelper.appendHtml(html, "<AFD header=\"" + colfieldnames[i] + "\" type=\"" + coltypes[i] + "\">" + ApplicationHelper.escapeXml(colvalue) + "</AFD>");
                            }
                        }
                        ApplicationHelper.appendHtml(html, ""
                                + "</Result>\t");
                    }
                }
                if (rpMode == 1) {
                    // The table is closed before the page navigation and the totals are added. The
                    // total is Sn, the number of rows on this page: for example, 25 rows gives
                    // "Total Records" with formatNumber(25.0).
                    ApplicationHelper.appendHtml(html, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(html, ApplicationHelper.pageNavHtml(session, db, pagingParts, sqlt));
                    ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsHeader(session, pagingParts, ApplicationHelper.localizeLabel(session, "Total") + " " + ApplicationHelper.localizeLabel(session, "Records"), ApplicationHelper.formatNumber((double) Sn)));
                }
                if (rpMode == 2) {
                    // The XML totals also report Sn, and the element closes the <data> opened
                    // before the loop.
                    ApplicationHelper.appendHtml(html, "<Totals TotalServices=\" " + ApplicationHelper.formatNumber((double) Sn) + "\"/>"
                            + "</data>");
                }
                // The result set is closed only after the loop has read every row.
                records.closeQuietly();
                break;
            }
            // rpModes 4 and 5 leave html empty, but renderPage is still called below.
            case 4:
            case 5:
                break;
            default: {
                // The picker scripts target Admin_ServPopJS.jsp, one of this servlet's own URL
                // patterns, so the popup's later requests come back here.
                ApplicationHelper.writePickerScripts(html, session, "servicepicker", "servicepop", "Admin_ServPopJS.jsp");
                // When fields are flagged (checked with 22), the form is split into two columns:
                // the built-in search fields on the left and the custom fields on the right.
                boolean containsPopupFlaggedFlds = ApplicationHelper.isCustFieldFlagged("services", 22, null, request, html, session, db);
                if (containsPopupFlaggedFlds) {
                    ApplicationHelper.appendHtml(html, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
                }
                // The search field names ID, Price, Name and Description match the parameters read
                // in the search branch.
                ApplicationHelper.appendSearchField(html, session, "ID", ApplicationHelper.localizeLabel(session, session.getServiceLabel()) + "-ID");
                ApplicationHelper.appendSearchField(html, session, "Price", ApplicationHelper.localizeLabel(session, "Price"));
                ApplicationHelper.appendSearchField(html, session, "Name", ApplicationHelper.localizeLabel(session, "Name"));
                ApplicationHelper.appendSearchField(html, session, "Description", ApplicationHelper.localizeLabel(session, "Description"));

                if (session.usesLocations()) {
                    // The location filter appears under the same usesLocations test that decides
                    // whether the search branch reads a location.
                    ApplicationHelper.appendLocationFilter(html, session);
                }
                if (containsPopupFlaggedFlds) {
                    ApplicationHelper.appendHtml(html, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    ApplicationHelper.renderCustomFields("services", 2, null, request, html, session, db);
                    ApplicationHelper.appendHtml(html, "</div></div>");
                }
                ApplicationHelper.appendPopupFooter(html, session);
                break;
            }
        }
        // The page title is localizeLabel applied to an empty string; rpMode and 1 are passed
        // through to the shared renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localizeLabel(session, ""), html, rpMode, 1);
    }

    @Override
    public String getServletInfo() {
        return "Cust_Pop";
    }
}
