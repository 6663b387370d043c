/*
 * Lists sales invoices for the signed-in user, either as a filter form or as a report in one of
 * three formats picked by the rpMode request parameter. In report modes, request filters and
 * session limits are gathered into a key/value map that SqlBuilder turns into the query. The query
 * is paged, and each row is written into one shared StringBuilder as an HTML table row, an XML
 * Result element or a JSON object, with action links or flags that depend on permissions. Money
 * amounts are also summed per currency in CurrencyTotals objects and written as totals after the
 * rows. Every path ends with ApplicationHelper.outputPage sending that buffer.
 */
package unnamed;

import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps the servlet to both the bare path and the same path ending in .jsp, so links and forms that
 * still point at the .jsp name reach this class.
 */
@WebServlet(name = "Sales_InvoiceView", urlPatterns = {"/Sales_InvoiceView", "/Sales_InvoiceView.jsp"})
public class InvoiceViewServlet extends ApplicationServlet {

    // Runs the session and permission checks first, then branches once on rpMode: modes 1 to 3
    // share one query and one row loop, modes 4 and 5 add nothing, and any other value draws the
    // filter form. All output goes into the local buffer str, which is handed to outputPage at the
    // end together with rpMode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection con, UserSession session) {
        // The session is checked before any access code, because checkAccess reads permissions
        // from that session; the base access code "13" is checked on every request, whatever the
        // mode.
        ApplicationHelper.checkSession(request, response, session, con);
        ApplicationHelper.checkAccess(request, session, con, "13", true);
        // Held as 0 or 1 rather than a boolean. It is passed to SqlBuilder as deleted == 1, is
        // carried into the print links and the filter form's hidden input, and adds DELETED to the
        // page title.
        int deleted = 0;
        // Viewing deleted invoices needs its own permission
        if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "del"))) {
            ApplicationHelper.checkAccess(request, session, con, "220", true);
            deleted = 1;
        }
        // Only the filter form branch uses this, for the form header and footer, so the form posts
        // back to the same script path it was served from.
        String scriptName = ApplicationHelper.getScriptName(request);
        // Single output buffer for the whole request. The custom-field helpers also receive it, so
        // anything they write lands in place among the rows and headers built here.
        StringBuilder str = new StringBuilder();

        // 1 = HTML table, 2 = XML, 3 = JSON, anything else shows the filter form
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Cases 1, 2 and 3 fall through into one block, so the query, permission flags and totals
        // are built the same way, and only the output statements check rpMode.
        switch(rpMode)
        {
            case 1:
            case 2:
            case 3:
            {

                // Date and time bounds come from the request with session fallbacks inside
                // ApplicationHelper. The four values are adjusted below according to which date
                // column the user picked.
                String sDate = ApplicationHelper.getStartDate(request, session);
                String eDate = ApplicationHelper.getStopDate(request, session);
                String sTime = ApplicationHelper.getStartDateTime(request, session);
                String eTime = ApplicationHelper.getStopDateTime(request, session);
                String sLocationID = ApplicationHelper.getLocationFilter(request, session, con);
                // currencyMode drives the switch inside the row loop: 1 converts every amount with
                // the row's ToGCRate and shows the session currency symbol, any other value keeps
                // each invoice in its own currency.
                int currencyMode = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currencyMode);

                // Which date column the bounds apply to. It stays DateTime unless a DateObject
                // parameter has a value; the form offers DateTime, DateTimeWritten, DPaymentDue
                // and -1.
                String dtoption = "DateTime";
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "DateObject"))) {
                    dtoption = ApplicationHelper.getParamValue(request, "DateObject");
                }
                // The "ignore date" choice blanks all four bounds, so the date and time keys are
                // added to the map only if hasValue accepts those blanks.
                if (dtoption.equalsIgnoreCase("-1")) {
                    sDate = "";
                    eDate = "";
                    sTime = "";
                    eTime = "";
                }
                // A due date is matched on its day only, so the time bounds are dropped while the
                // day bounds stay. For example, a filter from one morning to the next evening
                // becomes those two whole days.
                if (dtoption.equalsIgnoreCase("DPaymentDue")) {
                    sTime = "";
                    eTime = "";
                }
                // Each optional filter follows the same pattern: isSet on the raw parameter, then
                // getParamValue for the value, with an empty string as the default. Only the ones
                // that pass hasValue reach the query map below.
                String ID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "ID"))) {
                    ID = ApplicationHelper.getParamValue(request, "ID");
                }
                String customerID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "CustomerID"))) {
                    customerID = ApplicationHelper.getParamValue(request, "CustomerID");
                }
                String Currency = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Currency"))) {
                    Currency = ApplicationHelper.getParamValue(request, "Currency");
                }
                String Total = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Total"))) {
                    Total = ApplicationHelper.getParamValue(request, "Total");
                }
                String Vat = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Vat"))) {
                    Vat = ApplicationHelper.getParamValue(request, "Vat");
                }
                String UserID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "UserID"))) {
                    UserID = ApplicationHelper.getParamValue(request, "UserID");
                }
                String Supplied = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Supplied"))) {
                    Supplied = ApplicationHelper.getParamValue(request, "Supplied");
                }
                String Notes = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Notes"))) {
                    Notes = ApplicationHelper.getParamValue(request, "Notes");
                }
                String Paid = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Paid"))) {
                    Paid = ApplicationHelper.getParamValue(request, "Paid");
                }
                String PRegistered = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "PRegistered"))) {
                    PRegistered = ApplicationHelper.getParamValue(request, "PRegistered");
                }
                String OF_ID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "OF_ID"))) {
                    OF_ID = ApplicationHelper.getParamValue(request, "OF_ID");
                }

                // is_anonymous is passed to SqlBuilder with the map, and cust_anonymous becomes
                // the AnonymousName key.
                boolean is_anonymous = false;
                String cust_anonymous = "";
                // Walk-in customers are stored with customer ID 0
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "AnonymousName"))) {
                    cust_anonymous = ApplicationHelper.getParamValue(request, "AnonymousName");
                    // Any CustomerID sent in the same request is overwritten here, so a walk-in
                    // name search always pairs with customer 0.
                    customerID = "0";
                    is_anonymous = true;
                }

                // The key names put here are the names SqlBuilder.invoiceListQuery receives, and a
                // key is added only when its value passes hasValue. For example, a request with
                // ID=15 and Paid=0 and the default date option yields ID, Paid,
                // DateObject=DateTime, any date bounds and any session location list.
                HashMap<String, String> map = new HashMap<>();
                if (ApplicationHelper.hasValue(ID)) {
                    map.put("ID", ID);
                }
                if (ApplicationHelper.hasValue(customerID)) {
                    map.put("CustomerID", customerID);
                }
                if (ApplicationHelper.hasValue(cust_anonymous)) {
                    map.put("AnonymousName", cust_anonymous);
                }
                if (ApplicationHelper.hasValue(Supplied)) {
                    map.put("Supplied", Supplied);
                }
                if (ApplicationHelper.hasValue(sLocationID)) {
                    map.put("LocationID", sLocationID);
                }
                // This comes from the session, not the request, so the location list set for the
                // user is applied even when the form sends no location filter.
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    map.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasValue(Total)) {
                    map.put("Total", Total);
                }
                if (ApplicationHelper.hasValue(Vat)) {
                    map.put("Vat", Vat);
                }
                if (ApplicationHelper.hasValue(UserID)) {
                    map.put("UserID", UserID);
                }
                if (ApplicationHelper.hasValue(Notes)) {
                    map.put("Notes", Notes);
                }
                if (ApplicationHelper.hasValue(Paid)) {
                    map.put("Paid", Paid);
                }
                if (ApplicationHelper.hasValue(OF_ID)) {
                    map.put("OF_ID", OF_ID);
                }
                if (ApplicationHelper.hasValue(PRegistered)) {
                    map.put("PRegistered", PRegistered + "");
                }
                if (ApplicationHelper.hasValue(Currency)) {
                    map.put("Currency", Currency + "");
                }
                if (ApplicationHelper.hasValue(sDate)) {
                    map.put("startDate", sDate + "");
                }
                if (ApplicationHelper.hasValue(eDate)) {
                    map.put("stopDate", eDate + "");
                }
                if (ApplicationHelper.hasValue(dtoption)) {
                    map.put("DateObject", dtoption);
                }
                if (ApplicationHelper.hasValue(sTime)) {
                    map.put("startTime", sTime + "");
                }
                if (ApplicationHelper.hasValue(eTime)) {
                    map.put("stopTime", eTime + "");
                }

                // Without permission 244 the user sees only their own invoices. Because
                // HashMap.put replaces an existing key, this also overrides any UserID the request
                // asked for.
                if (!session.hasPermission(244)) {
                    map.put("UserID", session.getUserId() + "");
                }
                // createPaging supplies both the column list for SELECT and the LIMIT text, so the
                // selected columns and the page window come from one object that the page
                // navigation helpers later receive again.
                QueryParts queryParts = ApplicationHelper.createPaging(request, session);
                String querycols = queryParts.getSelectList();

                // The SELECT prefix and column list are joined here with the remainder returned by
                // SqlBuilder, which gets the InvoiceRevertionLimit setting, the walk-in flag, the
                // deleted flag and the filter map.
                String basequery = "SELECT " + querycols + SqlBuilder.invoiceListQuery(session.getSetting("InvoiceRevertionLimit"),is_anonymous, deleted == 1, map);

                // Conditions for custom invoice fields are appended after the builder's text, so
                // they must come before ORDER BY and LIMIT, which are added next in that order as
                // SQL requires.
                basequery += ApplicationHelper.buildCustFieldQuery("invoice", 4, null, request, str, session, con);
                basequery += " order by `ID` asc";
                basequery += " " + queryParts.limitClause;
                // The result is read row by row in the loop below and closed once the loop ends,
                // before the totals are written.
                QueryResult query = con.executeQuery(basequery);

                // count numbers the rows from 1. It supplies the SN value, tells the JSON writer
                // whether a comma is needed, and is the Total Records figure after the loop.
                int count = 0;
                boolean moreThanOnePage = false;

                int cntr = 0;
                // Permission 149 (allowEdit) later gates the cancel link (canRevert), and
                // permission 150 (allowLocationEdit) gates the edit link (canEdit). The per-row
                // rules below pair them that way.
                boolean allowEdit = session.hasPermission(149);
                boolean allowLocationEdit = session.hasPermission(150);
                // canEdit and canRevert are reset for every row in the loop. Declaring them here
                // only keeps them visible to the row code.
                boolean canEdit = false, canRevert = false, canSupply = false;
                boolean marksup = false;
                boolean markRegPart = false;
                if (allowEdit) {
                    marksup = true;
                }
                if (allowLocationEdit) {
                    markRegPart = true;
                }
                boolean editable = false;
                // allowReceipt shows the receipt and mark-paid links for unpaid rows, the two
                // supply flags control the mark-as-supplied link, and allowHistory controls the
                // edit-history link.
                boolean allowReceipt = session.hasPermission(16);
                boolean allowSupply = session.hasPermission(192);
                // hasAnyPermission with "192,193" is true for either code, so a holder of 192 has
                // both supply flags set.
                boolean allowLocationSupply = session.hasAnyPermission("192,193");
                boolean allowHistory = session.hasPermission(220);
                // A restricted session loses every action flag here. The row code separately hides
                // the print link and the customer details link for such sessions.
                if (session.restricted) {
                    allowEdit = false;
                    allowLocationEdit = false;
                    marksup = false;
                    markRegPart = false;
                    allowReceipt = false;
                    allowSupply = false;
                    allowLocationSupply = false;
                    allowHistory = false;
                }
                // canSupply is only the page-level flag sent as CanMarkSupplied in XML. The
                // per-row link uses canSuppliedHere instead.
                canSupply = false;
                boolean canViewSupplied = true;
                if (allowSupply || allowLocationSupply) { 
                    canSupply = true;
                }
                // Supplied mode 1 hides the supplied column in HTML and reports CanViewSupplied 0
                // in XML. The filter form hides its supplied selector under the same setting.
                if (session.getSuppliedMode() == 1) {
                    canViewSupplied = false;
                }
                // Deleted invoices get no supply action at page level. The row loop clears its own
                // row flags for the same case.
                if (deleted == 1) {
                    editable = false;
                    canSupply = false;
                }

                // Called after the page query has run, with the same query text and paging parts,
                // so the row total reported by the navigation helpers matches the filters used for
                // the rows.
                ApplicationHelper.countTotalRows(session, con, queryParts, basequery);

                // CF holds the custom field column names and CFdt holds their type codes, index
                // for index. They stay null unless custom fields are flagged, and the row loop
                // reads them only in that case.
                String[] CF = null;
                String[] CFdt = null;
                boolean isCustFields = ApplicationHelper.isCustFieldFlagged("invoice", 55, null, request, str, session, con);
                // Header cells are built in the same order the row code appends cells: ID,
                // Date/Time, optional Sup, customer, one or three amount columns depending on
                // TaxEnabled, Paid, optional Discount and %, optional location, user, due date,
                // date written, notes, optional PR, then custom fields. Any change here needs the
                // same change in the row cells.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(str, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead"
                            + "><tr"
                            + "><th class=\"notaggregateable\" st=\"1\" >ID</th"
                            + "><th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th"
                            + ">" + (canViewSupplied ? "<th title=\"" + ApplicationHelper.translate(session, "Supplied") + "\" st=\"0\">" + ApplicationHelper.translate(session, "Sup") + "</th>" : "") + ""
                            + "<th st=\"0\" >" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th"
                            + ">" + (session.getSettingFlag("TaxEnabled") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Total") + "</th><th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "VAT") + "</th"
                            + "><th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Total & VAT") + "</th>" + "" : "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Total") + "</th>") + ""
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Paid") + "</th"
                            + ">" + (session.getSettingFlag("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Discount") + "</th><th st=\"1\">%</th>" + "" : "") + ""
                            + (session.getShowLocation() == 1 ? "<th title='" + ApplicationHelper.translate(session, session.getLocationLabel()) + "' st=\"1\">" + ApplicationHelper.translate(session, "Loc") + "</th>" + "" : "") + ""
                            + "<th st=\"5\" >" + ApplicationHelper.translate(session, session.getUserLabel()) + "-ID</th"
                            + "><th class=\"aggdate\" st=\"4\" >" + ApplicationHelper.translate(session, "Due Date") + "</th><th class=\"aggdate\" st=\"4\" >" + ApplicationHelper.translate(session, "DateTime Written") + "</th><th st=\"0\" >" + ApplicationHelper.translate(session, "Notes") + "</th>"
                            + (session.getSettingFlag("TrackServiceParticipants") == 1 ? "<th  st=\"0\" title='" + ApplicationHelper.translate(session, "Participants Registered") + "'>" + ApplicationHelper.translate(session, "PR") + "</th>" + "" : "") + ""
                            + "");
                    if (isCustFields) {
                        // The layout call returns names at index 0 and type codes at index 1. It
                        // also receives str, so whatever it writes falls after the fixed headers
                        // and before the header row closes.
                        String[][] CFdata = ApplicationHelper.getCustFieldLayoutFor("invoice", 52, null, request, str, session, con);
                        CF = CFdata[0];
                        CFdt = CFdata[1];
                    }

                    ApplicationHelper.appendHtml(str, "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    // Opens the XML root with page navigation and flags the client needs to choose
                    // columns and actions: supply permission, supplied visibility, tax, location
                    // display, discount, participant tracking, and del as "1" or empty.
                    ApplicationHelper.appendHtml(str, "<data>" + ApplicationHelper.pageNavXml(session, con, queryParts, basequery) + "<CanMarkSupplied>" + (canSupply == true ? "1" : "0") + "</CanMarkSupplied>" + "<CanViewSupplied>" + (canViewSupplied == true ? "1" : "0") + "</CanViewSupplied>" + "<Tax>" + session.getSettingFlag("TaxEnabled") + "</Tax>"
                            + "<MO>" + session.getShowLocation() + "</MO>" + "<SD>" + session.getSettingFlag("CustomersCanGetDiscountDuringInvoicing") + "</SD>" + "<SP>" + session.getSettingFlag("TrackServiceParticipants") + "</SP>" + "<del>" + (deleted == 1 ? "1" : "") + "</del>" + "");
                    if (isCustFields) {
                        String[][] CFdata = ApplicationHelper.getCustFieldLayoutFor("invoice", 51, null, request, str, session, con);
                        CF = CFdata[0];
                        CFdt = CFdata[1];
                    }
                }
                if (rpMode == 3) {
                    // Opens the JSON object and its records array. The array is closed after the
                    // loop and the object after the totals, so any early exit between them would
                    // leave broken JSON.
                    ApplicationHelper.appendHtml(str, "{\"status\":\"1\"," + ApplicationHelper.pageNavJson(session, con, queryParts, basequery)
                            + ",\"records\":[");
                    if (isCustFields) {
                        String[][] CFdata = ApplicationHelper.getCustFieldLayoutFor("invoice", 50, null, request, str, session, con);
                        CF = CFdata[0];
                        CFdt = CFdata[1];
                    }
                }
                // Running sums per currency (key 0 when amounts are converted)
                HashMap<Integer, CurrencyTotals> table = new HashMap<>();
                while (query.next()) {
                    if (cntr == 1) {
                        cntr = 0;
                    } else {
                        cntr = 1;
                    }
                    count++;
                    // The mark-as-supplied link needs an unsupplied invoice plus either the
                    // general supply permission or the location permission with the invoice at the
                    // user's location. For example, with only location rights, session location 3
                    // and an unsupplied invoice at location 3 gives true, while location 4 gives
                    // false.
                    boolean canSuppliedHere = false;
                    if (allowSupply && query.getInt("Supplied") == 0) {
                        canSuppliedHere = true;
                    } else if (allowLocationSupply && query.getInt("LocationID") == session.getLocationId() && query.getInt("Supplied") == 0) {
                        canSuppliedHere = true;
                    }
                    // Cancelling needs permission 149, an invoice marked Editable 1, and either
                    // the user's own location or user ID 1, which skips the location match.
                    if (allowEdit && query.getInt("Editable") == 1 && (query.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1)) {
                        canRevert = true;
                    } else {
                        canRevert = false;
                    }
                    // Editing needs permission 150 and Editable 1 at the user's own location, with
                    // no exception for any user ID.
                    if (allowLocationEdit && query.getInt("Editable") == 1 && query.getInt("LocationID") == session.getLocationId()) {
                        canEdit = true;
                    } else {
                        canEdit = false;
                    }
                    // Rows shown in the deleted view never get edit, cancel or supply actions,
                    // whatever the permissions above allowed.
                    if(deleted==1){
                        canEdit = false;
                        canRevert = false;
                        canSuppliedHere = false;
                    }
                    if (rpMode == 1) {
                        // Writes the leading cells. The print link carries the deleted flag so the
                        // printer opens the same record set. The history link appears only when
                        // Notes contains "Edited". DateTime and DateTime_ are joined with a space
                        // before formatting. Walk-in rows (CustomerID 0) and restricted sessions
                        // show the customer as plain "id : name" text instead of a details link.
                        ApplicationHelper.appendHtml(str, "<tr><td>" + query.getString("ID") + (session.restricted ? "" : "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + query.getString("ID") + "&rto=1&del="+(deleted==1?"1":"")+"','Print " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " :" + query.getString("ID") + "') \" title=\"" + ApplicationHelper.translate(session, "View Details/Print") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\"><i class=\"taskicon fa fa-print\"/></a>")
                                + (canEdit ? "<a href=\"Sales_InvoiceEdit.jsp?t=1&ID=" + query.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit ") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "") + ""
                                + (canRevert ? "<a href=\"Cust_TransRevert3.jsp?t=1&ID=" + query.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Cancel") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\"><i class=\"taskicon red fa fa-times\"/></a>" : "")
                                + (allowHistory && query.getString("Notes").contains("Edited") ? "<a href=\"Sales_InvoiceViewHistory.jsp?t=1&ID=" + query.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "History of Edits on") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\"><i class=\"taskicon fa fa-history\"/></a>" : "") + ""
                                + "</td>" + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getLocale(), query.getString("DateTime") + " " + query.getString("DateTime_")) + "</td>" + ""
                                + (canViewSupplied ? "<td>" + (query.getInt("Supplied") == 1 ? ("<i class=\"taskicon green fa fa-check \" alt=\"1\"/>") : ("<i class=\"taskicon  pending fa fa-exclamation-triangle \" alt=\"0\"/>" + (canSuppliedHere ? "<a href=\"Sales_InvoiceWritesupp.jsp?t=1&ID=" + query.getString("ID") + "\" onclick=\"return confirm('Are you sure you want to mark it as supplied?')\" title=\"" + ApplicationHelper.translate(session, "Mark as Supplied") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\"><i class=\"taskicon green fa fa-check-square-o\"/></a>" : ""))) + "</td>" : "") + ""
                                + "<td>" + (session.restricted || query.getInt("CustomerID") == 0 ? query.getString("CustomerID") + " : "+ApplicationHelper.escapeText(query.getString("CustomerNameMerged")):"<a href=\"Cust_Details.jsp?_durl=1&ID=" + query.getString("CustomerID") + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " with ID:" + query.getString("CustomerID") + "\">" + ApplicationHelper.escapeText(query.getString("CustomerNameMerged")) + "</a>") + "</td>" + "" + "" + "");
                    } else if (rpMode == 2) {
                        // The Result start tag is left without its closing bracket so the currency
                        // branch can add amount attributes. The bracket is written after that, and
                        // custom fields follow as AFD child elements before </Result>.
                        ApplicationHelper.appendHtml(str, ("<Result"
                                + " SN=\"" + count + "\" "
                                + "ID=\"" + query.getString("ID") + "\" "
                                + "Supplied=\"" + query.getInt("Supplied") + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getLocale(), query.getString("DateTime") + " " + query.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getLocale(), query.getString("DateTimeWritten") + " " + query.getString("DateTimeWritten_")) + "\" "
                                + "DPaymentDue=\"" + ApplicationHelper.formatDueDate(session.dateFormat, session.getLocale(), query.getString("DPaymentDue"), query.getString("DateTimeWritten_")) + "\" "
                                + "CustomerID=\"" + query.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + ApplicationHelper.escapeText(query.getString("CustomerNameMerged")) + "\" "
                                + "CanEdit=\"" + (canEdit == true ? 1 : 0) + "\" "
                                + "CanRevert=\"" + (canRevert == true ? 1 : 0) + "\" "
                                + "CanSupply=\"" + (canSuppliedHere == true ? 1 : 0) + "\" "
                                + "PR=\"" + query.getString("SRPartReg") + "\" "
                                + "LocationID=\"" + query.getString("LocationID") + " : " + query.getString("OfficeLocation") + "\" "
                                + "UserID=\"" + query.getString("UserID") + " : " + session.getUserName(query.getInt("UserID")) + "\" "
                                + "Notes=\"" + ApplicationHelper.escapeText(query.getString("Notes")) + "\" "
                                + ""));

                    } else if (rpMode == 3) {
                        // A leading comma is written for every object after the first, so row 1
                        // starts with "{" and row 2 with ",{". The object stays open for the
                        // amount and custom field entries and is closed at the end of the
                        // iteration.
                        ApplicationHelper.appendHtml(str, (((count == 1) ? "" : ",") + "{"
                                + "\"SN\":\"" + count + "\" "
                                + ",\"ID\":\"" + query.getString("ID") + "\" "
                                + ",\"Supplied\":\"" + query.getInt("Supplied") + "\" "
                                + ",\"DateTime\":\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getLocale(), query.getString("DateTime") + " " + query.getString("DateTime_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getLocale(), query.getString("DateTimeWritten") + " " + query.getString("DateTimeWritten_")) + "\" "
                                + ",\"DPaymentDue\":\"" + ApplicationHelper.formatDueDate(session.dateFormat, session.getLocale(), query.getString("DPaymentDue"), query.getString("DateTimeWritten_")) + "\" "
                                + ",\"CustomerID\":\"" + query.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + ApplicationHelper.escapeJson(query.getString("CustomerNameMerged")) + "\" "
                                + ",\"LocationID\":\"" + query.getString("LocationID") + " : " + query.getString("OfficeLocation") + "\" "
                                + ",\"UserID\":\"" + query.getString("UserID") + " : " + session.getUserName(query.getInt("UserID")) + "\" "
                                + ",\"Notes\":\"" + ApplicationHelper.escapeJson(query.getString("Notes")) + "\" "
                                + ""));
                    }

                    // These defaults mean that, without conversion, totals are keyed by the row's
                    // own Currency value at rate 1. With conversion every row is keyed 0 and
                    // scaled by its ToGCRate; a row Total of 100 with ToGCRate 0.5 adds 50.
                    int totalsCurrency = 0;
                    float toGCrate = 1.0F;
                    switch (currencyMode) {
                        case 1: {
                            // Amounts converted to the general currency
                            if (rpMode == 1) {
                                // With tax enabled there are three cells: the net column shows
                                // Total_Vat when VatInclusive is 1 and Total otherwise, then VAT,
                                // then Total_Vat. Without tax one cell shows Total_Vat. An unpaid
                                // row with receipt permission shows links instead of an amount,
                                // and every amount is multiplied by ToGCRate and printed with the
                                // session symbol.
                                ApplicationHelper.appendHtml(str, (session.getSettingFlag("TaxEnabled") == 1 ? "<td>" + ApplicationHelper.formatCurrency((query.getInt("VatInclusive") == 1 ? query.getDoubleByLabel("Total_Vat") : query.getDoubleByLabel("Total")) * query.getFloatByLabel("ToGCRate"), session.getCurrencySymbol()) + "</td>" + "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Vat") * query.getFloatByLabel("ToGCRate"), session.getCurrencySymbol()) + "</td>" + "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Total_Vat") * query.getFloatByLabel("ToGCRate"), session.getCurrencySymbol()) + "</td>" + "" : "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Total_Vat") * query.getFloatByLabel("ToGCRate"), session.getCurrencySymbol()) + "</td>") + "<td>" + ((query.getInt("Paid") == 0 && allowReceipt) ? "<a href=\"Sales_ReceiptWriteInvoice.jsp?_durl=1&ID=" + query.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Write Receipt for ") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\">" + ApplicationHelper.translate(session, "Write-Receipt") + "</a>" + " <a href=\"Sales_ReceiptMarkInvoiceAsPaid.jsp?_durl=1&ID=" + query.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Mark Paid ") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\">" + ApplicationHelper.translate(session, "Mark-Paid") + "</a>" : ApplicationHelper.formatCurrency(query.getDoubleByLabel("Paid") * query.getFloatByLabel("ToGCRate"), session.getCurrencySymbol())) + "</td>" + (session.getSettingFlag("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Discount") * query.getFloatByLabel("ToGCRate"), session.getCurrencySymbol()) + "</td>" + "<td>" + ApplicationHelper.formatNumber(query.getDouble("DPercent")) + "</td>" + "" : "") + "");
                            }
                            if (rpMode == 2) {
                                // XML amounts are plain numbers with two decimals, so the Currency
                                // attribute is the only place the session symbol appears.
                                ApplicationHelper.appendHtml(str, (""
                                        + "Currency=\"" + session.getCurrencySymbol() + "\" "
                                        + "Paid=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Paid") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + "Total=\"" + ApplicationHelper.formatDecimal((query.getInt("VatInclusive") == 1 ? query.getDoubleByLabel("Total_Vat") : query.getDoubleByLabel("Total")) * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + "Vat=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Vat") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + "Discount=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Discount") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + "Total_Vat=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Total_Vat") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + ""));
                            }
                            if (rpMode == 3) {
                                ApplicationHelper.appendHtml(str, (""
                                        + ",\"Currency\":\"" + session.getCurrencySymbol() + "\" "
                                        + ",\"Paid\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Paid") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + ",\"Total\":\"" + ApplicationHelper.formatDecimal((query.getInt("VatInclusive") == 1 ? query.getDoubleByLabel("Total_Vat") : query.getDoubleByLabel("Total")) * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + ",\"Vat\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Vat") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + ",\"Discount\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Discount") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + ",\"Total_Vat\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Total_Vat") * query.getFloatByLabel("ToGCRate"), 2) + "\" "
                                        + ""));
                            }
                            // The rate is stored after output so the accumulation below scales by
                            // the same ToGCRate the displayed values used. totalsCurrency stays 0
                            // on this path.
                            toGCrate = query.getFloatByLabel("ToGCRate");
                            break;
                        }
                        default: {
                            if (rpMode == 1) {
                                // Same cell layout as the converted case, but amounts are unscaled
                                // and each is formatted with the currency code looked up from the
                                // row's own Currency column.
                                ApplicationHelper.appendHtml(str, (session.getSettingFlag("TaxEnabled") == 1 ? "<td>" + ApplicationHelper.formatCurrency(query.getInt("VatInclusive") == 1 ? query.getDoubleByLabel("Total_Vat") : query.getDoubleByLabel("Total"), session.getCurrencyCode(query.getInt("Currency"))) + "</td>" + "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Vat"), session.getCurrencyCode(query.getInt("Currency"))) + "</td>" + "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Total_Vat"), session.getCurrencyCode(query.getInt("Currency"))) + "</td>" + "" : "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Total_Vat"), session.getCurrencyCode(query.getInt("Currency"))) + "</td>") + "<td>" + ((query.getInt("Paid") == 0 && allowReceipt) ? "<a href=\"Sales_ReceiptWriteInvoice.jsp?_durl=1&ID=" + query.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Write Receipt for ") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\">" + ApplicationHelper.translate(session, "Write-Receipt") + "</a>" + " <a href=\"Sales_ReceiptMarkInvoiceAsPaid.jsp?_durl=1&ID=" + query.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Mark Paid ") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\">" + ApplicationHelper.translate(session, "Mark-Paid") + "</a>" : ApplicationHelper.formatCurrency(query.getDoubleByLabel("Paid"), session.getCurrencyCode(query.getInt("Currency")))) + "</td>" + (session.getSettingFlag("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + ApplicationHelper.formatCurrency(query.getDoubleByLabel("Discount"), session.getCurrencyCode(query.getInt("Currency"))) + "</td>" + "<td>" + ApplicationHelper.formatNumber(query.getDouble("DPercent")) + "</td>" + "" : "") + "");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.appendHtml(str, (""
                                        + "Currency=\"" + session.getCurrencyCode(query.getInt("Currency")) + "\" "
                                        + "Paid=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Paid"), 2) + "\" "
                                        + "Total=\"" + ApplicationHelper.formatDecimal(query.getInt("VatInclusive") == 1 ? query.getDoubleByLabel("Total_Vat") : query.getDoubleByLabel("Total"), 2) + "\" "
                                        + "Vat=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Vat"), 2) + "\" "
                                        + "Discount=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Discount"), 2) + "\" "
                                        + "Total_Vat=\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Total_Vat"), 2) + "\" "
                                        + ""));
                            }
                            if (rpMode == 3) {
                                ApplicationHelper.appendHtml(str, (""
                                        + ",\"Currency\":\"" + session.getCurrencyCode(query.getInt("Currency")) + "\" "
                                        + ",\"Paid\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Paid"), 2) + "\" "
                                        + ",\"Total\":\"" + ApplicationHelper.formatDecimal(query.getInt("VatInclusive") == 1 ? query.getDoubleByLabel("Total_Vat") : query.getDoubleByLabel("Total"), 2) + "\" "
                                        + ",\"Vat\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Vat"), 2) + "\" "
                                        + ",\"Discount\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Discount"), 2) + "\" "
                                        + ",\"Total_Vat\":\"" + ApplicationHelper.formatDecimal(query.getDoubleByLabel("Total_Vat"), 2) + "\" "
                                        + ""));
                            }
                            // Sets the totals key to the invoice's currency, so mixed-currency
                            // pages get one CurrencyTotals per currency rather than one
                            // meaningless sum.
                            totalsCurrency = query.getInt("Currency");
                            break;
                        }
                    }

                    if (rpMode == 1) {
                        // Trailing fixed cells follow the header order. In the participants cell,
                        // SRPartReg 1 shows a check, -1 leaves the cell empty, and any other value
                        // offers the registration link.
                        ApplicationHelper.appendHtml(str, (""
                                + (session.getShowLocation() == 1 ? "<td>" + query.getString("LocationID") + " : " + query.getString("OfficeLocation") + "</td>" + "" : "") + ""
                                + "<td>" + query.getString("UserID") + " : " + session.getUserName(query.getInt("UserID")) + "</td>"
                                + "<td>" + ApplicationHelper.formatDueDate(session.dateFormat, session.getLocale(), query.getString("DPaymentDue"), query.getString("DateTimeWritten_")) + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getLocale(), query.getString("DateTimeWritten") + " " + query.getString("DateTimeWritten_")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeText(query.getString("Notes")) + "</td>"
                                + (session.getSettingFlag("TrackServiceParticipants") == 1 ? "<td>" + (query.getInt("SRPartReg") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                        : (query.getInt("SRPartReg") == -1 ? ""
                                                : "<a href=\"Sales_ServiceParticipantsRegister.jsp?_durl=1&ID=" + query.getString("ID") + "\"  title=\"" + ApplicationHelper.translate(session, "Register Service Participants for") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + query.getString("ID") + "\"><i class=\"taskicon pending fa fa-exclamation-triangle\" alt=\"Pending\"/> Reg</a>")) + "</td>" + "" : "") + ""
                                + ""));
                    }//REPORT MODE
                    if (rpMode == 2) {
                        // Closes the Result start tag, which has been left open since the row
                        // began.
                        ApplicationHelper.appendHtml(str, ("" + ">"));
                    }
                    // One CurrencyTotals per key is created on first use. Slots hold 1 net total
                    // (Total_Vat when VAT-inclusive), 2 paid, 3 discount, 4 VAT and 5 total with
                    // VAT. Two rows in currency 2 with net totals 10 and 20 leave 30 in slot 1 of
                    // key 2.
                    CurrencyTotals trow = table.get(totalsCurrency);
                    if(null==trow){trow= new CurrencyTotals(totalsCurrency);table.put(totalsCurrency,trow);}
                    trow.add(1, ((query.getInt("VatInclusive") == 1 ? query.getDoubleByLabel("Total_Vat") : query.getDoubleByLabel("Total")) * toGCrate));
                    trow.add(2, query.getDoubleByLabel("Paid") * toGCrate);
                    trow.add(3, query.getDoubleByLabel("Discount") * toGCrate);
                    trow.add(4, query.getDoubleByLabel("Vat") * toGCrate);
                    trow.add(5, query.getDoubleByLabel("Total_Vat") * toGCrate);
                    // Custom field values are written in CF order after the fixed columns.
                    // lengthOf(CF) bounds the loop, and CFdt must have at least as many entries
                    // because it is read at the same index.
                    if (isCustFields) {
                        int c = ApplicationHelper.lengthOf(CF);
                        for (int i = 0; i < c; i++) {
                            String CFval2 = "";
                            // Type codes select the formatting: "1" two-decimal number, "2" yes/no
                            // icon in HTML, "3" due-date formatting with the row's
                            // DateTimeWritten_ time, "4" plain date, "5" three-state icon in HTML.
                            // Anything else is HTML-escaped, except in JSON.
                            switch (CFdt[i]) {
                                case "1": {
                                    CFval2 = ApplicationHelper.formatDecimal(query.getDoubleByLabel(CF[i]), 2);
                                    break;
                                }
                                case "2": {
                                    // Only HTML gets icons. XML and JSON keep the raw stored
                                    // value, so clients see the same "1" or "0" the database
                                    // holds.
                                    CFval2 = query.getString(CF[i]);
                                    if (rpMode == 1) {
                                        if (CFval2.equals("1")) {
                                            CFval2 = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        } else {
                                            CFval2 = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                        }
                                    }
                                    break;
                                }
                                case "3": {
                                    CFval2 = ApplicationHelper.formatDueDate(session.dateFormat, session.getLocale(), query.getString(CF[i]), query.getString("DateTimeWritten_"));
                                    break;
                                }
                                case "4": {
                                    CFval2 = ApplicationHelper.formatDate(session.dateFormat, session.getLocale(), query.getString(CF[i]));
                                    break;
                                }
                                case "5": {
                                    CFval2 = query.getString(CF[i]);
                                    if (rpMode == 1) {
                                        // "1" shows completed, "0" in progress, and every other
                                        // value, including empty, shows the not-yet icon.
                                        if (CFval2.equals("1")) {
                                            CFval2 = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                        } else if (CFval2.equals("0")) {
                                            CFval2 = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                        } else {
                                            CFval2 = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    // JSON values stay unescaped here because every JSON custom
                                    // value passes through escapeJson when written, and
                                    // HTML-escaping first would put entities into the JSON text.
                                    CFval2 = rpMode == 3 ? query.getString(CF[i]) : ApplicationHelper.escapeHtml(query.getString(CF[i]));
                                    break;
                                }
                            }
                            if (rpMode == 1) {
                                // Each cell carries the field name and type code as attributes,
                                // matching the custom headers written after the fixed header
                                // cells.
                                ApplicationHelper.appendHtml(str, "<td header=\"" + CF[i] + "\" type=\"" + CFdt[i] + "\" >" + CFval2 + "</td>");
                            }
                            if (rpMode == 2) {
                                ApplicationHelper.appendHtml(str, "<AFD dt=\"" + CFdt[i] + "\">" + CFval2 + "</AFD>");
                            }
                            if (rpMode == 3) {
                                ApplicationHelper.appendHtml(str, (",\"" + CF[i] + "\":\"" + ApplicationHelper.escapeJson(CFval2) + "\" "));
                            }
                        }
                    }//IS CUST FIELDS
                    // Closes the row in each format. In JSON this ends the object opened with the
                    // leading comma logic.
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(str, "</tr>");
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(str, ("</Result>\t"));
                    }
                    if (rpMode == 3) {
                        ApplicationHelper.appendHtml(str, ("}"));
                    }
                }
                // The result is closed before the totals are written, since nothing after the loop
                // reads it.
                query.close();
                // HTML puts page navigation after the table and then a totals block that starts
                // with the record count of this page.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(str, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(str, ApplicationHelper.pageNavHtml(session, con, queryParts, basequery));
                    ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber((double) count)));
                }
                if (rpMode == 2) {
                    // The record count is written as a Totals element with an empty Currency,
                    // before the per-currency Totals elements.
                    ApplicationHelper.appendHtml(str, ("<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber((double) count) + "\"/>"));
                }
                if (rpMode == 3) {
                    // Closes the records array. The surrounding object stays open so the
                    // per-currency sums can be added as more keys.
                    ApplicationHelper.appendHtml(str, "],\"recordcount\":\"" + count + "\" ");
                }

                // Totals per currency
                table.forEach((k, x) -> {
                if (rpMode == 1) {
                    // With tax on, three sums are shown: slot 1 (net), slot 4 (VAT) and slot 5
                    // (with VAT). With tax off the single Sum (Total) line uses slot 5, matching
                    // the single amount column, which shows Total_Vat.
                    if (session.getSettingFlag("TaxEnabled") == 1) {
                    ApplicationHelper.appendHtml(str,ApplicationHelper.buildTotalsLine(session, ApplicationHelper.translate(session, "Sum (Total)"), ApplicationHelper.formatCurrency(x.get(1), session.getCurrencyCode(x.getCurrency()))));
                    ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsLine(session, ApplicationHelper.translate(session, "Sum (VAT)"), ApplicationHelper.formatCurrency(x.get(4), session.getCurrencyCode(x.getCurrency()))));
                    ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsLine(session, ApplicationHelper.translate(session, "Sum (Total & VAT)"), ApplicationHelper.formatCurrency(x.get(5), session.getCurrencyCode(x.getCurrency()))));
                     }else {ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsLine(session, ApplicationHelper.translate(session, "Sum (Total)"), ApplicationHelper.formatCurrency(x.get(5), session.getCurrencyCode(x.getCurrency()))));}
                    ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsLine(session, ApplicationHelper.translate(session, "Sum (Paid)"), ApplicationHelper.formatCurrency(x.get(2), session.getCurrencyCode(x.getCurrency()))));
                    // In HTML the discount sum is skipped when it is exactly zero. XML and JSON
                    // write it whenever the discount setting is on.
                    if (session.getSettingFlag("CustomersCanGetDiscountDuringInvoicing") == 1 && x.get(3) != 0) {
                        ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsLine(session, ApplicationHelper.translate(session, "Sum (Discount)"), ApplicationHelper.formatCurrency(x.get(3), session.getCurrencyCode(x.getCurrency()))));
                    }
                 }
                if (rpMode == 2) {
                    // Writes four Totals elements per currency. Values are two-decimal numbers and
                    // the currency code goes in a separate attribute.
                    ApplicationHelper.appendHtml(str, "<Totals    Name=\"Sum (Total)\"  "+("Currency=\"" + session.getCurrencyCode(x.getCurrency()) + " \"") + " Value=\"" +ApplicationHelper.formatDecimal(x.get(1), 2) + "\"/> \n" + "" + "<Totals    Name=\"Sum (Vat)\" "+(" Currency=\"" +session.getCurrencyCode(x.getCurrency())+ " \"") +" Value=\"" + ApplicationHelper.formatDecimal(x.get(4), 2) + "\"/> \n" + "" + "<Totals    Name=\"Sum (Total & Vat)\" " + (" Currency=\"" +session.getCurrencyCode(x.getCurrency())+" \"")+" Value=\"" + ApplicationHelper.formatDecimal(x.get(5), 2) + "\"/> \n"
                            + "<Totals    Name=\"Sum (Paid)\" "+(" Currency=\"" +session.getCurrencyCode(x.getCurrency())+ " \"" )+" Value=\"" + ApplicationHelper.formatDecimal((x.get(2)), 2) + "\"/> \n" + "");
                    if (session.getSettingFlag("CustomersCanGetDiscountDuringInvoicing") == 1) {
                        ApplicationHelper.appendHtml(str, "<Totals    Name=\"Sum (Discount)\"  "+("Currency=\"" +session.getCurrencyCode(x.getCurrency())+ " \"")+" Value=\"" + ApplicationHelper.formatDecimal(x.get(3), 2) + "\"/> \n" + "");
                    }
                }
                if (rpMode == 3) {
                   // Key names end with the totals key, so converted reports get names like
                   // Sum_Total_0 and a currency-2 group gets Sum_Total_2. Unlike the row fields,
                   // these values go through formatCurrency.
                   ApplicationHelper.appendHtml(str, ",\"Sum_Total_"+x.getCurrency()+"\":\"" + ApplicationHelper.formatCurrency(x.get(1), session.getCurrencyCode(x.getCurrency())) + "\" " + ",\"Sum_Vat_"+x.getCurrency()+"\":\"" + ApplicationHelper.formatCurrency(x.get(4), session.getCurrencyCode(x.getCurrency())) + "\" " + ",\"Sum_Total_Vat_"+x.getCurrency()+"\":\"" + ApplicationHelper.formatCurrency(x.get(5), session.getCurrencyCode(x.getCurrency())) + "\" " + ",\"Sum_Paid_"+x.getCurrency()+"\":\"" + ApplicationHelper.formatCurrency(x.get(2), session.getCurrencyCode(x.getCurrency())) + "\" "  + "");
                    if (session.getSettingFlag("CustomersCanGetDiscountDuringInvoicing") == 1) {
                        ApplicationHelper.appendHtml(str, ",\"Sum_Discount_"+x.getCurrency()+"\":\"" + ApplicationHelper.formatCurrency(x.get(3), session.getCurrencyCode(x.getCurrency())) + "\" " + "");
                    }
                }
                // finish is called only after all of this currency's lines have been written.
                x.finish();
                x=null;
                });
                table.clear();
                table=null;
                // Closes the XML root opened before the rows.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(str, ("</data>"));
                }
                if (rpMode == 3) {
                    // Closes the top-level JSON object opened with status and navigation.
                    ApplicationHelper.appendHtml(str, ("}"));
                }

                break;
            }
            // These modes add nothing to the buffer, but the page is still sent through outputPage
            // with the given rpMode.
            case 4:
            case 5:
                break;
            default: {
                // The form header gets an autosubmit pair set to "1" when the request had a
                // non-empty autosubmit value, so that choice survives into the form.
                ApplicationHelper.writeFilterHeader(str, session, scriptName,new String[]{"autosubmit",(ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "autosubmit"))?"1":"")});

                // When custom fields exist, the standard filters go in a left column and the
                // custom field inputs in a right one. The extra wrappers opened here are closed
                // after the custom fields are drawn.
                boolean isCustFields = ApplicationHelper.isCustFieldFlagged("invoice", 22, null, request, str, session, con);

                if (isCustFields) {
                    ApplicationHelper.appendHtml(str, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                // Keeps the deleted view across submission. The del parameter is what sets deleted
                // and triggers the extra access check.
                ApplicationHelper.appendHtml(str, "" + (deleted == 1 ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : "") + "");
                ApplicationHelper.appendHiddenFilters(request, str, session);

                // The radio values are the ones the report branch tests: -1 clears all date bounds
                // and DPaymentDue clears only the times. DateTime is always the pre-checked
                // option, whatever the request sent.
                ApplicationHelper.writeFilterSelect(str, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n" + " &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DPaymentDue\"  />" + ApplicationHelper.translate(session, "Due-Date") + " \n" + " &nbsp;&nbsp;&nbsp;&nbsp;" + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + ApplicationHelper.translate(session, "None") + "/" + ApplicationHelper.translate(session, "Ignore") + " " + ApplicationHelper.translate(session, "Date") + " \n");
                // Text and picker filters are refilled from the request with the same isSet and
                // getParamValue pattern the report branch uses, so a resubmitted form keeps its
                // values.
                String sCurrency = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Currency")) ? ApplicationHelper.getParamValue(request, "Currency") : "");
                ApplicationHelper.writeCurrencySelect(str, session, sCurrency);
                String sLocationID = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "LocationID")) ? ApplicationHelper.getParamValue(request, "LocationID") : "");
                ApplicationHelper.writeLocationSelect(str, session, sLocationID);
                String sID = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "");
                ApplicationHelper.writeTextField(str, session, "ID", sID, ApplicationHelper.translate(session, session.getInvoiceLabel()) + "-ID");
                String sCustomerID = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "CustomerID")) ? ApplicationHelper.getParamValue(request, "CustomerID") : "");
                ApplicationHelper.writePickerField(str, session, "customerpicker", "CustomerID", sCustomerID, ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[]{});
                String anonymousName = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "AnonymousName")) ? ApplicationHelper.getParamValue(request, "AnonymousName") : "");
                ApplicationHelper.writeTextField(str, session, "AnonymousName", anonymousName, ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getAnonymousLabel()));
                String sTotal = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Total")) ? ApplicationHelper.getParamValue(request, "Total") : "");
                ApplicationHelper.writeTextField(str, session, "Total", sTotal, ApplicationHelper.translate(session, "Total"));
                // Paid offers 1, 0 and -1 with an empty "Any" first. These selects are not preset
                // from the request, so they show "Any" on every draw.
                ApplicationHelper.writeFilterSelect(str, session, ApplicationHelper.translate(session, "Paid"), "<select class=\"form-control\"  name=\"Paid\"  >" + "<option value=''>" + ApplicationHelper.translate(session, "Any") + "</option>" + "<option value='1' >" + ApplicationHelper.translate(session, "Fully") + "</option>" + "<option value='0' >" + ApplicationHelper.translate(session, "Partly") + "</option>" + "<option value='-1' >" + ApplicationHelper.translate(session, "Pending") + "</option>" + "</select> ");
                // When participant tracking is off the selector is hidden with CSS, but it stays
                // in the form and submits its empty default.
                ApplicationHelper.appendHtml(str, "<div style=\""+(session.getSettingFlag("TrackServiceParticipants") == 0?"display:none;":"")+"\">");
                ApplicationHelper.writeFilterSelect(str, session, ApplicationHelper.translate(session, "Participants Registered"), "<select class=\"form-control\"  name=\"PRegistered\"  >" + "<option value=''>" + ApplicationHelper.translate(session, "Any") + "</option>" + "<option value='1' >" + ApplicationHelper.translate(session, "Yes") + "</option>" + "<option value='0' >" + ApplicationHelper.translate(session, "Pending") + "</option>" + "</select> ");
                ApplicationHelper.appendHtml(str, "</div>");
                // Hidden under supplied mode 1, the same setting that hides the supplied column in
                // the report.
                ApplicationHelper.appendHtml(str, "<div style=\""+(session.getSuppliedMode()==1?"display:none;":"")+"\">");
                ApplicationHelper.writeFilterSelect(str, session, ApplicationHelper.translate(session, "Supplied"), "<select class=\"form-control\"  name=\"Supplied\"  >" + "<option value=''>" + ApplicationHelper.translate(session, "Any") + "</option>" + "<option value='1' >" + ApplicationHelper.translate(session, "Yes") + "</option>" + "<option value='0' >" + ApplicationHelper.translate(session, "No") + "</option>" + "</select> ");
                ApplicationHelper.appendHtml(str, "</div>");
                String sUserID = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "UserID")) ? ApplicationHelper.getParamValue(request, "UserID") : "");
                ApplicationHelper.writePickerField(str, session, "userpicker", "UserID", sUserID, ApplicationHelper.translate(session, session.getUserLabel()) + "-ID", new String[]{});
                String sNotes = (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Notes")) ? ApplicationHelper.getParamValue(request, "Notes") : "");
                ApplicationHelper.writeTextField(str, session, "Notes", sNotes, ApplicationHelper.translate(session, "Notes"));

                // The offline ID field always starts empty, unlike the other text filters.
                ApplicationHelper.writeTextField(str, session, "OF_ID", "", ApplicationHelper.translate(session, "Offline ID"));

                if (isCustFields) {
                    ApplicationHelper.appendHtml(str, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    ApplicationHelper.renderCustomFields("invoice", 2, null, request, str, session, con);
                    ApplicationHelper.appendHtml(str, "</div></div>");
                }
                ApplicationHelper.writeFilterFooter(str, session, scriptName);
                break;
            }
        }//switch         
        // Every mode ends here. The title inserts DELETED for the deleted view, and rpMode lets
        // outputPage handle the HTML, XML, JSON and form results.
        ApplicationHelper.outputPage(request, response, con, session, ApplicationHelper.translate(session, "View  "+(deleted==1?" DELETED ":"")+" " + session.getInvoiceLabel() + "s"), str, rpMode);
    }
    // Returns the same name the servlet is registered under in its annotation.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceView";
    }

}
