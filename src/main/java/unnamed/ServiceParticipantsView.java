/*
 * Builds a report of service participants on invoices and returns it as a filter form, an HTML
 * table or an XML document, depending on the rpMode request parameter. renderPage first checks
 * access and module privileges. In the default mode it writes a filter form whose field names
 * match the parameters read back in modes 1 to 3. In modes 1 to 3 it gathers those parameters into
 * a filter map, lets SqlBuilder turn the map into a paged query, and streams each row as a table
 * row or a Result element while summing allocations per currency in CurrencyTotals. All output
 * collects in one StringBuilder, which is handed with rpMode to ApplicationHelper.renderPage, and
 * encodeMarkup escapes database text before it goes into markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path map to this servlet, so links that use either form reach
 * the same report.
 */
@WebServlet(name = "Sales_ServiceParticipantsView", urlPatterns = {"/Sales_ServiceParticipantsView",
        "/Sales_ServiceParticipantsView.jsp"})
public class ServiceParticipantsView extends ApplicationServlet {
    // Called once per request with the open database connection and user session. Whatever mode is
    // chosen, control always ends at the single ApplicationHelper.renderPage call at the bottom,
    // which receives the built body.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {
        // The access check comes before any request parameter is read or any markup is built.
        ApplicationHelper.checkAccess(request, response, session, db);

        // Comma-separated privilege ids handed to the module check. Privilege 40 is tested again
        // further down: without it, the staff filter is forced to the current user.
        String permitedPrivilegeids = "40,41";
        ApplicationHelper.checkModulePrivilege(request, session, db, permitedPrivilegeids, true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String sub_title = "";

        // Every filter value starts empty. Only values that are still non-empty after parsing are
        // put into the filter map, so an empty value means no condition on that field.
        String location = "";
        String customerid = "";
        String invoiceid = "";
        String currency = "";
        String serviceid = "";
        String note = "";
        String staffid = "";
        String staffids = "";
        String paid = "";
        String anonymousname = "";
        String supplied = "";
        //default percentage for the partial allocation column
        float percentallocation = 30.0f;

        // Holds the whole response body for every mode (form HTML, table HTML or XML). Nothing is
        // written to the response directly.
        StringBuilder pagebody = new StringBuilder();
        //1 = html table, 2 = xml, 3 = query only, 4 and 5 = nothing, anything else = filter form
        int rpmode = ApplicationHelper.getIntParameter(request, "rpMode");

        // The default branch comes first, but it ends with break, so there is no fall-through into
        // cases 4 and 5.
        switch (rpmode) {
        default:

            // The autosubmit pair carries "1" only when the incoming request had a non-empty
            // autosubmit parameter, and "" otherwise, so the flag survives a round trip through
            // the form.
            ApplicationHelper.beginForm(pagebody, session, scriptName,
                    new String[]{"autosubmit",
                        (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request,
                                "autosubmit")) ? "1" : "")});
            ApplicationHelper.appendDateRangeFields(request, pagebody, session);

            // With no DateObject submitted, the first radio (DateTime) is pre-checked. For
            // example, DateObject=DateTimeWritten checks the second radio instead.
            String datetimetype = "DateTime";

            if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject")))
                datetimetype = ApplicationHelper.readParameter(request, "DateObject");

            // The row label is four separately translated words joined by spaces. The radio values
            // DateTime, DateTimeWritten and -1 are the same strings the report branch compares
            // against.
            ApplicationHelper.appendFormRow(pagebody, session, ApplicationHelper.translate(session, "Date") + " "
                    + ApplicationHelper.translate(session, "parameter") + " "
                    + ApplicationHelper.translate(session, "to") + " "
                    + ApplicationHelper.translate(session, "use"), ("<input rbig=\"1\" type=\"radio\""
                            + " name=\"DateObject\" value=\"DateTime\"  "
                            + (ApplicationHelper.isEqual(datetimetype, "DateTime") ? "checked" : "") + "    />"
                            + ApplicationHelper.translate(session, "Value") + " "
                            + ApplicationHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                            + "<input rbig=\"1\" type=\"radio\""
                            + " name=\"DateObject\" value=\"DateTimeWritten\" "
                            + (ApplicationHelper.isEqual(datetimetype, "DateTimeWritten") ? "checked" : "") + " />"
                            + ApplicationHelper.translate(session, "Date") + " "
                            + ApplicationHelper.translate(session, "Written") + " \n"
                            + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\""
                            + " name=\"DateObject\" value=\"-1\"  /> "
                            + ApplicationHelper.translate(session, "None") + "/" + ApplicationHelper.translate(session, "Ignore") + " "
                            + ApplicationHelper.translate(session, "Date") + " \n"));

            // Each picker and text field is prefilled with the submitted value, or "" when the
            // parameter is absent, so a re-rendered form keeps the user's earlier choices.
            ApplicationHelper.appendCurrencyPicker(pagebody, session, (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Currency"))
                            ? ApplicationHelper.readParameter(request, "Currency") : ""));

            ApplicationHelper.appendLocationPicker(pagebody, session, (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "LocationID"))
                            ? ApplicationHelper.readParameter(request, "LocationID") : ""));

            ApplicationHelper.appendPicker(pagebody, session, "customerpicker", "CustomerID",
                    (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "CustomerID"))
                        ? ApplicationHelper.readParameter(request, "CustomerID") : ""),
                    ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[0]);
            // In report modes, a non-empty walk-in name replaces any chosen customer with customer
            // id 0 and switches the query into its walk-in form.
            ApplicationHelper.appendTextField(pagebody, session, "AnonymousName",
                    (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "AnonymousName"))
                        ? ApplicationHelper.readParameter(request, "AnonymousName") : ""),
                    ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getClientLabel()));

            ApplicationHelper.appendTextField(pagebody, session, "InvoiceID",
                    (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "InvoiceID"))
                        ? ApplicationHelper.readParameter(request, "InvoiceID") : ""),
                    ApplicationHelper.translate(session, session.getInvoiceLabel()) + "-ID");

            ApplicationHelper.appendPicker(pagebody, session, "servicepicker", "ServiceID",
                    (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "ServiceID"))
                        ? ApplicationHelper.readParameter(request, "ServiceID") : ""),
                    ApplicationHelper.translate(session, session.getServiceLabel()) + "-ID", new String[0]);
            ApplicationHelper.appendTextField(pagebody, session, "Note",
                    (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Note"))
                        ? ApplicationHelper.readParameter(request, "Note") : ""),
                    ApplicationHelper.translate(session, session.getServiceLabel())
                    + ApplicationHelper.translate(session, " Name/Description"));

            // The "Any" option submits an empty value, which never reaches the filter map. Only
            // "1" or "0" becomes a Paid condition.
            ApplicationHelper.appendFormRow(pagebody, session, ApplicationHelper.translate(session, "Paid"),
                    "<select class=\"form-control\" name=\"Paid\" >"
                        + "<option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>"
                        + "<option value=\"1\">" + ApplicationHelper.translate(session, "YES") + "</option>"
                        + "<option value=\"0\">" + ApplicationHelper.translate(session, "Pending") + "</option>"
                        + "</select>");

            //Rendered
            ApplicationHelper.append(pagebody,
                    ("<div style=\"" + (session.getHideRendered() == 1 ? "display:none;" : "") + "\">"));
            // Wrapped in a div that is hidden when the session hides rendered status. The Supplied
            // select still exists in the form either way.
            ApplicationHelper.appendFormRow(pagebody, session, ApplicationHelper.translate(session, "Rendered"),
                    "<select class=\"form-control\"  name=\"Supplied\"  >"
                        + "<option value='' >" + ApplicationHelper.translate(session, "Any") + "</option>"
                        + "<option value='1' >" + ApplicationHelper.translate(session, "YES") + "</option>"
                        + "<option value='0'>" + ApplicationHelper.translate(session, "NO") + "</option></select>");
            // In self mode, hidden StaffID and self fields are written. When the form is
            // submitted, the report stays restricted to the current user and the staff
            // multi-picker is left out.
            ApplicationHelper.append(pagebody, "</div>"
                    + (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "self"))
                        ? ("<input name=\"StaffID\" type=\"hidden\" value=\"" + session.getUserId() + "\" />"
                            + "<input name=\"self\" type=\"hidden\" value=\"1\" />") : ""));

            // The staff multi-picker appears only when self is absent, and it posts a StaffIDs
            // list that is kept apart from the single StaffID.
            if (ApplicationHelper.isEmpty(ApplicationHelper.getParameter(request, "self")))
                ApplicationHelper.appendMultiPicker(pagebody, session, "staffpicker", "StaffIDs", "",
                    ApplicationHelper.translate(session, session.getStaffLabel()), false, new String[0]);

            // Left blank, this field is skipped in the report branch and the default 30 percent
            // applies.
            ApplicationHelper.appendTextField(pagebody, session, "PercentAllocation", "",
                    ApplicationHelper.translate(session, "Percent Allocation") + " %");


            // Closes the form begun above. The same scriptName is used, so submission returns to
            // this servlet.
            ApplicationHelper.endForm(pagebody, session, scriptName);
            break;
        // Modes 4 and 5 add nothing to the body, so renderPage receives an empty StringBuilder.
        case 4:
        case 5:
            break;
        case 1:
        case 2:
        case 3:
            // Start and stop dates come from the helper. They are cleared below when the user
            // picks the ignore-date option.
            String startdate = ApplicationHelper.getStartDate(request, session);
            String stopdate = ApplicationHelper.getStopDate(request, session);
            // Currency option 1 makes each row use its ToGCRate as a conversion rate and pools all
            // rows into one total. Any other value keeps each row in its own currency.
            int currencyopt = ApplicationHelper.getCurrencyOption(request);
            ApplicationHelper.getExtraColumns(currencyopt);
            // The default location id goes into the filter map unless self mode clears it.
            String locationopt = ApplicationHelper.getDefaultLocationId(request, session, db);

            String datetype = "DateTime";

            if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "DateObject")))
                datetype = ApplicationHelper.readParameter(request, "DateObject");
            // The value -1 drops both dates, so neither startDate nor stopDate enters the filter
            // map. DateObject itself is still passed on as "-1".
            if (datetype.equalsIgnoreCase("-1")) {
                startdate = "";
                stopdate = "";
            }

            //filter parameters
            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "CustomerID")))
                customerid = ApplicationHelper.readParameter(request, "CustomerID");
            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "InvoiceID")))
                invoiceid = ApplicationHelper.readParameter(request, "InvoiceID");
            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Currency")))
                currency = ApplicationHelper.readParameter(request, "Currency");
            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "ServiceID")))
                serviceid = ApplicationHelper.readParameter(request, "ServiceID");
            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Note")))
                note = ApplicationHelper.readParameter(request, "Note");
            // The order of these steps decides the staff filter. The requested StaffID comes
            // first, lack of privilege 40 then replaces it with the user's id, and self mode
            // forces it again and drops the location filter. For example, user 17 without
            // privilege 40 who submits StaffID=5 gets StaffID=17.
            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "StaffID")))
                staffid = ApplicationHelper.readParameter(request, "StaffID");
            if (!session.hasPrivilege(40))
                staffid = session.getUserId() + "";
            if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "self"))) {//self: restrict to the current user
                staffid = session.getUserId() + "";
                locationopt = "";//disregard location
            }

            // StaffIDs from the multi-picker is passed through separately. It is not narrowed by
            // the privilege 40 or self rules that apply to StaffID.
            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "StaffIDs")))
                staffids = ApplicationHelper.readParameter(request, "StaffIDs");

            // Parsed as a float only when non-empty. For example, "50" gives 50.0, which then
            // drives both the extra column and the first total slot.
            if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "PercentAllocation")))
                percentallocation = ApplicationHelper.getFloatParameter(request, "PercentAllocation");

            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Supplied")))
                supplied = ApplicationHelper.readParameter(request, "Supplied");

            if (ApplicationHelper.isNotNull(ApplicationHelper.getParameter(request, "Paid")))
                paid = ApplicationHelper.readParameter(request, "Paid");

            int isnew = 0;


            // A walk-in name overrides any submitted CustomerID with "0" and sets isnew, which
            // reaches serviceParticipantsQuery as a boolean. So the customer filter becomes id 0
            // along with the AnonymousName filter.
            if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "AnonymousName"))) {
                anonymousname = ApplicationHelper.readParameter(request, "AnonymousName");
                customerid = "0";
                isnew = 1;
            }


            // Maps the filter keys to their values for SqlBuilder. Each key is added only when its
            // value is non-empty, so an absent key means the query applies no condition for it.
            Map<String, String> filterparams = new HashMap<>();

            if (ApplicationHelper.isNotEmpty(invoiceid))
                filterparams.put("InvoiceID", invoiceid);

            if (ApplicationHelper.isNotEmpty(customerid))
                filterparams.put("CustomerID", customerid);
            if (ApplicationHelper.isNotEmpty(anonymousname))
                filterparams.put("AnonymousName", anonymousname);
            //rendered
            if (ApplicationHelper.isNotEmpty(supplied))
                filterparams.put("Supplied", supplied);

            if (ApplicationHelper.isNotEmpty(locationopt))
                filterparams.put("LocationID", locationopt);


            // The session's location list is added next to the single LocationID. Self mode clears
            // only LocationID, so this list still applies there.
            if (ApplicationHelper.isNotEmpty(session.locationIds))
                filterparams.put("LocationIDs", session.locationIds);

            if (ApplicationHelper.isNotEmpty(staffid))
                filterparams.put("StaffID", staffid);

            if (ApplicationHelper.isNotEmpty(staffids))
                filterparams.put("StaffIDs", staffids);

            if (ApplicationHelper.isNotEmpty(serviceid))
                filterparams.put("ServiceID", serviceid);

            if (ApplicationHelper.isNotEmpty(note))
                filterparams.put("Note", note);

            if (ApplicationHelper.isNotEmpty(currency))
                filterparams.put("Currency", currency + "");

            if (ApplicationHelper.isNotEmpty(startdate))
                filterparams.put("startDate", startdate);

            if (ApplicationHelper.isNotEmpty(stopdate))
                filterparams.put("stopDate", stopdate);

            if (ApplicationHelper.isNotEmpty(datetype))
                filterparams.put("DateObject", datetype);

            if (ApplicationHelper.isNotEmpty(paid))
                filterparams.put("Paid", paid);


            // The paging helper supplies both the select column list and the paging clause that
            // frames the query.
            QueryParts queryparts = ApplicationHelper.createPaging(request, session);
            String sqlfinal = "";
            String sqlselects = queryparts.getSelectColumns();

            // sqlfinal is still empty here, so the statement is "SELECT " plus the paging columns,
            // the body from serviceParticipantsQuery, and then the paging clause. The
            // InvoiceRevertionLimit setting is passed through unchanged.
            sqlfinal = "SELECT " + sqlselects + sqlfinal
                    + SqlBuilder.serviceParticipantsQuery(session.getSetting("InvoiceRevertionLimit"), isnew == 1, filterparams);
            sqlfinal += " " + queryparts.pagingClause;

            // The result is read row by row below and closed after the loop, before any totals are
            // written.
            QueryResult sqlr = db.executeQuery(sqlfinal);
            int iseven = 0;
            int count = 0;
            // Privilege 150 is only the first condition for offering edit links. Each row also has
            // to pass the location and Editable checks inside the loop.
            int canrevert = session.hasPrivilege(150) ? 1 : 0;
            // Drops the Ren column from both the HTML header and its row cells, and is reported as
            // CanViewSupplied in XML. The header and row conditions must stay in step, or the
            // columns shift.
            int canviewsupplied = 1;

            if (session.getHideRendered() == 1)
                canviewsupplied = 0;

            // Writes the opening markup by mode: mode 1 opens the table and header row, and mode 2
            // opens the data element with paging and permission flags. Mode 3 writes no header and
            // no rows.
            switch (rpmode) {
            case 1:
                ApplicationHelper.append(pagebody,
                        "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                        + "<thead><tr>    <th class=\"notaggregateable\" st=\"1\">"
                        + ApplicationHelper.translate(session, "SN") + "</th>"
                        + "<th  st=\"1\">" + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th>"
                        + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th>"
                        + (canviewsupplied == 1
                            ? ("<th title=\"" + ApplicationHelper.translate(session, "Rendered") + "\" st=\"0\">Ren</th>") : "")
                        + "<th title=\"" + ApplicationHelper.translate(session, "Has Been Paid For") + "\" st=\"0\">PD</th>  \n"
                        + "<th st=\"5\">" + ApplicationHelper.translate(session, "Item ID/Description") + "</th>"
                        + "<th st=\"1\" title=\"" + ApplicationHelper.translate(session, session.getServiceLabel()) + " ID\">SID</th>  "
                        + "<th st=\"1\" title=\"" + ApplicationHelper.translate(session, "No of participants") + "\">"
                            + ApplicationHelper.translate(session, "NP") + "</th>  "
                        + (percentallocation > 0
                            ? ("<th class=\"aggregateable\" st=\"2\">" + percentallocation
                                + "% " + ApplicationHelper.translate(session, "Allocation") + "</th>") : "")
                        + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Allocation") + "</th>"
                        + "<th class=\"aggregateable\" st=\"2\">"
                            + ApplicationHelper.translate(session, "Item Amount") + "</th>"
                        + "<th  st=\"5\">" + ApplicationHelper.translate(session, session.getStaffLabel())
                            + " ID/" + ApplicationHelper.translate(session, "Name") + "</th>"
                        + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "DateTime Written") + "</th>"
                        + "</tr>" + "</thead>" + "<tbody>");
                break;
            // The XML header repeats the permission flags and the percentage so a client can
            // decide which columns and actions to show without the HTML header.
            case 2:
                ApplicationHelper.append(pagebody, "<data>"
                        + ApplicationHelper.buildXmlPaging(session, db, queryparts, sqlfinal)
                        + "<CanRevertTransactions>" + canrevert + "</CanRevertTransactions>"
                        + "<CanViewSupplied>" + canviewsupplied + "</CanViewSupplied>"
                        + "<PercentAllocation>" + percentallocation + "</PercentAllocation>");

                break;
            }

            // Maps a currency key to its running allocation totals. The key is 0 for every row
            // when rates convert to one currency, and the row's own Currency otherwise.
            Map<Integer, CurrencyTotals> currencysum = new HashMap<>();
            while (sqlr.next())
            {

                if (iseven == 1)
                    iseven = 0;
                else
                    iseven = 1;


                // count is the 1-based position on the current page. It fills the SN column and
                // gives the total record count after the loop.
                count++;//now count is row no
                int responsestatus = 0;
                boolean canreverttransaction = false;
                // Editing is offered only when privilege 150 is held, the row belongs to the
                // session's location or the user has the admin flag, and the row's Editable flag
                // is 1.
                if (canrevert == 1)
                    if ((sqlr.getInt("LocationID") == session.getLocationId() || session.getAdminFlag() == 1)
                        && sqlr.getInt("Editable") == 1)
                            canreverttransaction = true;

                // The rate stays 1 unless currency option 1 is used. In that case lookupcurrency
                // stays 0, so the converted amounts from every row share one bucket.
                int lookupcurrency = 0;
                float rate = 1;
                switch (currencyopt) {
                case 1:
                    rate = sqlr.getFloat("ToGCRate");
                    break;

                default://record currency

                    lookupcurrency = sqlr.getInt("Currency");
                    break;
                }
                // Finds the row's bucket or creates it, so each currency key has exactly one
                // CurrencyTotals.
                CurrencyTotals ctotal = currencysum.get(lookupcurrency);
                if (ctotal == null) {
                    ctotal = new CurrencyTotals(lookupcurrency);
                    currencysum.put(lookupcurrency, ctotal);
                }
                //accumulate allocation totals
                ctotal.add(1, (percentallocation / 100.0f) * sqlr.getDecimal("Allocation") * rate);
                // Slot 1 holds the percentage share and slot 2 the full converted allocation. For
                // example, allocation 200 at rate 1 and 30 percent adds 60 to slot 1 and 200 to
                // slot 2.
                ctotal.add(2, sqlr.getDecimal("Allocation") * rate);

                if (rpmode == 1) {
                    // One table row per result row. Its cells match the header, including the
                    // conditional Ren and percent-allocation columns, and free text is escaped
                    // with encodeMarkup.
                    ApplicationHelper.append(pagebody, "<tr>"
                            //SN
                            + "<td>" + count + "</td>"
                            //InvoiceID
                            + "\t\t\t     <td>"
                            + "<a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1"
                            + "&ID=" + sqlr.getString("InvoiceID") + "&rto=1"
                            + "','Print " + session.getInvoiceLabel() + ":" + sqlr.getString("InvoiceID")
                            + "')\"" + " title=\"View Details/Print ID:" + sqlr.getString("InvoiceID")
                            + "\">" + "" + sqlr.getString("InvoiceID") + "</a>"
                            + (canreverttransaction
                                ? ("<a href=\"Sales_ServiceParticipantsRegister.jsp?edit=1&ID=" + sqlr.getString("InvoiceID")
                                    + "\" title=\"Edit the participants entry for this  " + session.getInvoiceLabel()
                                    + "\" >" + "<i class=\"taskicon fa fa-pencil\"/>"
                                    + "                                    </a>") : "")
                            + "</td>"
                            //CustomerID
                            + "<td>"
                            + ((sqlr.getInt("CustomerID") == 0)
                                ? (sqlr.getString("CustomerID") + " : " + encodeMarkup(sqlr.getString("CustomerNameMerged")))
                                : ("<a href=\"Cust_Details.jsp?_durl=1&ID=" + sqlr.getString("CustomerID")
                                    + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " with ID:" + sqlr.getString("CustomerID")
                                    + "\">" + encodeMarkup(sqlr.getString("CustomerNameMerged"))
                                    + "</a>"))
                            + "</td>"
                            //DateTime
                            + "<td>"
                            + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(),
                                sqlr.getString("DateTime"), sqlr.getString("DateTimeWritten_"))
                            + "</td>"
                            + ((canviewsupplied == 1)
                                ? ("<td>" + ((sqlr.getInt("Supplied") == 1)
                                ? "<i class=\"taskicon green fa fa-check \" title=\"Rendered\" alt=\"1\"/>"
                                : ("<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>"))
                                + "</td>") : "")
                            //Paid
                            + "<td>"
                            + ((sqlr.getInt("Paid") == 1)
                                ? "<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>"
                                : ("<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>")) + "</td>"
                            //InvoiceItemID,service and note
                            + "<td>" + sqlr.getString("ID") + " : " + encodeMarkup(sqlr.getString("Service")) + " " + encodeMarkup(sqlr.getString("Note")) + "</td>" + "\t   "
                            //ServiceID
                            + "<td>" + sqlr.getString("ServiceID") + "</td>" + "\t   "
                            + "<td>" + sqlr.getString("Participants") + "</td>" + "\t   "
                            //percent alloc
                            + (percentallocation > 0
                                ? ("<td>" + ApplicationHelper.formatAmount(percentallocation / 100.0f * sqlr.getDecimal("Allocation") * rate,
                                    session.getCurrencySymbol(lookupcurrency)) + "</td>") : "") + "<td>"
                            + ApplicationHelper.formatAmount(sqlr.getDecimal("Allocation") * rate, session.getCurrencySymbol(lookupcurrency)) + "</td>" + "<td>"
                            + ApplicationHelper.formatAmount(sqlr.getDecimal("Amount") * rate, session.getCurrencySymbol(lookupcurrency)) + "</td>" + "<td>"
                            //ParticipantID
                            + "<a"
                            + " href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + sqlr.getString("ParticipantID")
                            + "\" "
                            + " title=\"Details of " + session.getStaffLabel() + " with ID:" + sqlr.getString("ParticipantID")
                            + "\" "
                            + ">"
                            + "                    "
                            + sqlr.getString("ParticipantID") + " : " + encodeMarkup(sqlr.getString("StaffName"))
                            + "</a>" + "\t\t</td>"
                            + "<td>"
                            + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(),
                                (sqlr.getString("DateTimeWritten") + " " + sqlr.getString("DateTimeWritten_")))
                            + "</td>" + "</tr>");
                }


                // Each row becomes one Result element whose attributes carry the same values as
                // the HTML cells. Amounts are formatted to two decimals without a currency symbol,
                // which goes in a separate Currency attribute.
                if (rpmode == 2) {
                    ApplicationHelper.append(pagebody,   "<Result "
                            + "SN=\"" + count + "\" "
                            + "SID=\"" + sqlr.getString("ID") + "\" "
                            + "Supplied=\"" + sqlr.getInt("Supplied") + "\" "
                            + "Paid=\"" + sqlr.getInt("Paid") + "\" "
                            + "CustomerID=\"" + sqlr.getString("CustomerID") + "\" "
                            + "CustomerName=\"" + encodeMarkup(sqlr.getString("CustomerNameMerged")) + "\" "
                            + "InvoiceID=\"" + sqlr.getString("InvoiceID") + "\" "
                            + "DateTime=\""
                            + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(),
                                sqlr.getString("DateTime"), sqlr.getString("DateTimeWritten_"))
                            + "\" "
                            + "DateTimeWritten=\""
                            + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(),
                                (sqlr.getString("DateTimeWritten") + " " + sqlr.getString("DateTimeWritten_")))
                            + "\" "
                            + "ServiceID=\"" + sqlr.getString("ServiceID") + "\" "
                            + "Note=\"" + encodeMarkup(sqlr.getString("Note")) + "\" "
                            + "Service=\"" + encodeMarkup(sqlr.getString("Service")) + "\" "
                            + "Qty=\"" + ApplicationHelper.formatDecimal(sqlr.getDecimal("Qty"), 2) + "\" "
                            + "CanRevert=\"" + (canreverttransaction ? 1 : 0) + "\" "
                            + "ParticipantID=\"" + sqlr.getString("ParticipantID") + "\" "
                            + "Participants=\"" + sqlr.getString("Participants") + "\" " + "StaffName=\"" + encodeMarkup(sqlr.getString("StaffName"))
                            + "\" " + "Currency=\""
                            + session.getCurrencySymbol(lookupcurrency) + " \" \n"
                            + "Allocation=\""
                            + ApplicationHelper.formatDecimal(sqlr.getDecimal("Allocation") * rate, 2) + "\" " + "PercentAllocation=\""
                            + ApplicationHelper.formatDecimal((percentallocation / 100.0f) * sqlr.getDecimal("Allocation") * rate, 2) + "\" "
                            + "Amount=\""
                            + ApplicationHelper.formatDecimal(sqlr.getDecimal("Amount") * rate, 2) + "\" " + "/>\t");
                }
            }

            // The result is closed here. The totals below come only from currencysum, not from the
            // database.
            sqlr.close();//releases the result
            // Because the query carries the paging clause, count is the number of rows on this
            // page, and that is what the total records line shows.
            if (rpmode == 1) {
                ApplicationHelper.append(pagebody, "</tbody></table></div>");
                ApplicationHelper.append(pagebody, ApplicationHelper.buildPaging(session, db, queryparts, sqlfinal));
                ApplicationHelper.append(pagebody, (ApplicationHelper.buildSummaryRow(session, queryparts, ApplicationHelper.translate(session, "Total")
                        + " " + ApplicationHelper.translate(session, "Records"),
                        ApplicationHelper.formatNumber((double) count))));
            }
            // The record count total has an empty Currency attribute, which sets it apart from the
            // per-currency allocation totals written next.
            if (rpmode == 2) {
                ApplicationHelper.append(pagebody, "<Totals Currency=\"\""
                        + " Name=\"Total Records\""
                        + " Value=\"" + ApplicationHelper.formatNumber((double) count) + "\"/>");
            }
            // The lambda below can capture only effectively final locals. percentallocation may be
            // reassigned from the request, so a final copy is taken.
            final float percentallocationfinal = percentallocation;
            // HashMap iteration order is unspecified, so the order of per-currency total lines can
            // vary between requests.
            currencysum.forEach((currencyId, entry) -> {
                if (rpmode == 1) {
                    // The percentage sum line is written only when the percentage column was
                    // shown, matching the HTML header. The XML branch always writes both totals.
                    if (percentallocationfinal > 0)
                        ApplicationHelper.append(pagebody,
                            (ApplicationHelper.buildSummaryLine(session, ApplicationHelper.translate(session, "Sum")
                                    + " (" + percentallocationfinal
                                    + "% " + ApplicationHelper.translate(session, "Allocation") + ")",
                                    ApplicationHelper.formatAmount(entry.getTotal(1), session.getCurrencySymbol(entry.getCurrency())))));
                    ApplicationHelper.append(pagebody,
                            (ApplicationHelper.buildSummaryLine(session, ApplicationHelper.translate(session, "Sum")
                                    + " (" + ApplicationHelper.translate(session, "Allocation") + ")",
                                    ApplicationHelper.formatAmount(entry.getTotal(2), session.getCurrencySymbol(entry.getCurrency())))));
                }
                if (rpmode == 2) {
                    ApplicationHelper.append(pagebody,
                            "<Totals    Name=\"Sum (" + percentallocationfinal + " %Allocation)\" "
                             + " Currency=\"" + session.getCurrencySymbol(entry.getCurrency()) + " \""
                             + " Value=\"" + ApplicationHelper.formatDecimal(entry.getTotal(1), 2) + "\"/> \n"
                             + "<Totals    Name=\"Sum (Allocation)\" "
                             + " Currency=\"" + session.getCurrencySymbol(entry.getCurrency()) + " \""
                             + " Value=\"" + ApplicationHelper.formatDecimal(entry.getTotal(2), 2) + "\"/> \n");
                }

                // The entry is cleared only after both its totals have been written for the
                // current mode.
                entry.clear();
                entry = null;
            });
            // The map is emptied after all currency totals have been emitted.
            currencysum.clear();
            currencysum = null;

            // Closes the data element opened in the mode 2 header. Mode 1 closed its table
            // earlier, and mode 3 opened nothing.
            if (rpmode == 2) {

                ApplicationHelper.append(pagebody, "</data>");
            }


            break;
        }
        // The title reads "View My … Participation" in self mode and "View Rendered …
        // Participants" otherwise. rpmode is passed along with the body so the helper gets the
        // mode that chose the output form.
        ApplicationHelper.renderPage(request, response, db, session,
                (ApplicationHelper.translate(session, "View") + " "
                    + (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "self"))
                    ? (ApplicationHelper.translate(session, "My") + " "
                        + session.getServiceLabel() + " " + ApplicationHelper.translate(session, "Participation"))
                    : (ApplicationHelper.translate(session, "Rendered") + " " + session.getServiceLabel() + " "
                        + ApplicationHelper.translate(session, "Participants")))), pagebody, rpmode);
    }


    // Escapes the five characters special in HTML and XML, so values are safe in element text and
    // in single- or double-quoted attributes. For example, A&B "x" becomes A&amp;B &quot;x&quot;.
    // A null input becomes the text "null" through String.valueOf.
    private static String encodeMarkup(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
        // Returns the same string as the servlet's annotated name.
        return "Sales_ServiceParticipantsView";
    }
}
