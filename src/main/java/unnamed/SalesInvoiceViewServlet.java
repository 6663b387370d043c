/*
 * Lists stored sales records of one kind, such as quotes awaiting conversion, and renders them as
 * an HTML table, an XML document or a JSON object, or renders the search form that feeds the
 * listing. The request parameter rpMode picks the branch, and every branch writes into one
 * StringBuilder that is handed to ApplicationHelper.renderPage at the end. The listing branch
 * reads filters from the request and the session into a parameter map, builds the SQL from
 * SqlBuilder and ApplicationHelper pieces, and walks the result once. Each row is emitted in the
 * chosen format and its amounts are added to per-currency totals, which are printed after the
 * rows. In HTML mode the page also carries a small script and a hidden form that send ticked rows
 * to Sales_InvoiceWrite.jsp for conversion.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists Sales_PInvoiceView records as HTML, XML or JSON depending on rpMode, or renders the search form.
 */
@WebServlet(name = "Sales_PInvoiceView", urlPatterns = { "/Sales_PInvoiceView", "/Sales_PInvoiceView.jsp" })
public class SalesInvoiceViewServlet extends ApplicationServlet {

    // Builds the whole response body for one request. rpMode 1, 2 and 3 produce the HTML, XML and
    // JSON listings, 4 and 5 add nothing, and any other value renders the search form. The page is
    // always passed to ApplicationHelper.renderPage afterwards, whichever branch ran.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession session) {
        // Both access checks run before any parameter is read or any query is built; the second
        // passes the code "15" with a true flag, and how it is judged lies inside
        // ApplicationHelper.
        ApplicationHelper.checkAccess(request, response, session, dbConn);
        ApplicationHelper.checkAccess(request, session, dbConn, "15", true);

        // The script name prefixes the JavaScript function and the element ids of the conversion
        // form written at the end of HTML mode. The row checkboxes call that prefixed function, so
        // both must be built from this same value.
        String scriptName = ApplicationHelper.getScriptName(request);
        String blank = "";
        // Collects output for every mode; the custom-field helpers below also receive it and can
        // write into it directly.
        StringBuilder sb = new StringBuilder();
        // Only 1 to 5 have their own branches; any other value, including whatever getIntParam
        // yields for a missing parameter, falls to the search form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String __s;
        switch (rpMode) {
        case 1:
        case 2:
        case 3:
            // The start and stop dates and date-times come from the request or the session; each
            // bound becomes a filter only if it is non-blank.
            __s = ApplicationHelper.getStartDate(request, session);
            String __e = ApplicationHelper.getStopDate(request, session);
            String startDateTime = ApplicationHelper.getStartDateTime(request, session);
            String stopDateTime = ApplicationHelper.getStopDateTime(request, session);
            // A currency option of 1 converts every amount by the row's ToGCRate into the session
            // currency. Any other value keeps each row in its own currency and groups totals per
            // currency.
            int currency = ApplicationHelper.getCurrencyOption(request);
            ApplicationHelper.getExtraColumns(currency);
            // Location filter picked from the request and session; it is added under the key
            // LocationID, separate from the session's own LocationIDs.
            String locationIDs = ApplicationHelper.getLocationFilter(request, session, dbConn);
            // Empty defaults mean an absent parameter adds no filter, because only non-blank
            // values reach the parameter map below.
            String ID = "";
            String CustomerID = "";
            String Currency = "";
            String Total = "";
            String Vat = "";
            String UserID = "";
            String Notes = "";
            String OF_ID = "";
            String AnonymousName = "";

            // isPresent only checks that the parameter was sent. A sent but blank value is still
            // copied here and then dropped by the isNonBlank checks that build the map.
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID"))) {
                ID = ApplicationHelper.getParam(request, "ID");
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "CustomerID"))) {
                CustomerID = ApplicationHelper.getParam(request, "CustomerID");
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Currency"))) {
                Currency = ApplicationHelper.getParam(request, "Currency");
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Total"))) {
                Total = ApplicationHelper.getParam(request, "Total");
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Vat"))) {
                Vat = ApplicationHelper.getParam(request, "Vat");
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "UserID"))) {
                UserID = ApplicationHelper.getParam(request, "UserID");
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Notes"))) {
                Notes = ApplicationHelper.getParam(request, "Notes");
            }
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "OF_ID"))) {
                OF_ID = ApplicationHelper.getParam(request, "OF_ID");
            }
            // Anonymous tells the list query to match walk-in records by name rather than by
            // customer.
            boolean Anonymous = false;
            String Anon = "";
            // A non-blank walk-in name overrides any customer filter. For example, CustomerID=12
            // together with AnonymousName=Smith searches with CustomerID "0" plus the name.
            if (ApplicationHelper.isNonBlank(ApplicationHelper.getRawParam(request, "AnonymousName"))) {
                AnonymousName = ApplicationHelper.getParam(request, "AnonymousName");
                CustomerID = "0";
                Anonymous = true;
            }

            // Keys in this map are read by SqlBuilder.pInvoiceListQuery to add the matching
            // conditions. An entry is only added when its value is non-blank, so a missing key
            // means no filter on that column.
            java.util.Map<String, Object> sparams = new java.util.HashMap<String, Object>();
            if (ApplicationHelper.isNonBlank(ID)) {
                sparams.put("ID", ID);
            }
            if (ApplicationHelper.isNonBlank(CustomerID)) {
                sparams.put("CustomerID", CustomerID);
            }
            if (ApplicationHelper.isNonBlank(AnonymousName)) {
                sparams.put("AnonymousName", AnonymousName);
            }
            // The request's location choice and the session's location list go in under different
            // keys, so both restrictions can apply together.
            if (ApplicationHelper.isNonBlank(locationIDs)) {
                sparams.put("LocationID", locationIDs);
            }
            if (ApplicationHelper.isNonBlank(session.locationIds)) {
                sparams.put("LocationIDs", session.locationIds);
            }
            if (ApplicationHelper.isNonBlank(Total)) {
                sparams.put("Total", Total);
            }
            if (ApplicationHelper.isNonBlank(Vat)) {
                sparams.put("Vat", Vat);
            }
            if (ApplicationHelper.isNonBlank(UserID)) {
                sparams.put("UserID", UserID);
            }
            if (ApplicationHelper.isNonBlank(Notes)) {
                sparams.put("Notes", Notes);
            }
            if (ApplicationHelper.isNonBlank(OF_ID)) {
                sparams.put("OF_ID", OF_ID);
            }
            if (ApplicationHelper.isNonBlank(Currency)) {
                sparams.put("Currency", Currency + "");
            }
            // The date bounds use the keys startDate/stopDate and the date-times use
            // startTime/stopTime; any combination may be present.
            if (ApplicationHelper.isNonBlank(__s)) {
                sparams.put("startDate", __s);
            }
            if (ApplicationHelper.isNonBlank(__e)) {
                sparams.put("stopDate", __e);
            }
            if (ApplicationHelper.isNonBlank(startDateTime)) {
                sparams.put("startTime", startDateTime);
            }
            if (ApplicationHelper.isNonBlank(stopDateTime)) {
                sparams.put("stopTime", stopDateTime);
            }

            // without privilege 244 only the user's own records are listed
            if (!session.hasPrivilege(244)) {
                // This put replaces any UserID taken from the request, because a HashMap keeps
                // only the last value for a key.
                sparams.put("UserID", session.getUserId() + "");
            }

            // QueryParts supplies the select list and the limit clause. The same object is passed
            // to the row counter and the page navigation helpers, so they all describe the same
            // page.
            QueryParts queryParts = ApplicationHelper.getQueryParts(request, session);
            String q = "SELECT " + queryParts.getSelect();
            // The InvoiceRevertionLimit setting and the anonymous flag go to the list query along
            // with the filters; the text it returns follows directly after the select list.
            q += SqlBuilder.pInvoiceListQuery(session.getSetting("InvoiceRevertionLimit"), Anonymous, sparams);

            // FULL QUERY
            q += ApplicationHelper.buildCustomFieldQuery("invoicep", 4, null, request, sb, session, dbConn);
            // The ordering must come after the custom-field part and before the limit clause,
            // because the limit has to be the last clause of the statement.
            q += " order by `ID` asc";
            q += " " + queryParts.limit;

            QueryResult r = dbConn.executeQuery(q);
            // Privilege 149 allows the cancel link and privilege 230 allows the edit link; the
            // local flags revertable and cedit carry these into the row loop.
            boolean revert = session.hasPrivilege(149);
            boolean canEdit = session.hasPrivilege(230);
            boolean revertable = false;
            boolean cedit = false;
            if (revert) {
                revertable = true;
            }

            if (canEdit) {
                cedit = true;
            }

            // A read-only session loses both links whatever its privileges, so no row can show
            // edit or cancel actions.
            if (session.readOnly) {
                revertable = false;
                canEdit = false;
                revertable = false;
                cedit = false;
            }

            // i counts emitted rows. It becomes each record's SN, the record count after the loop,
            // and it decides whether a JSON record needs a leading comma.
            int i = 0;
            int odd = 0;

            // The total row count is taken from the same query text, including its filters, so the
            // page navigation matches the listing.
            ApplicationHelper.countTotalRows(session, dbConn, queryParts, q);

            String[] fields = null;
            String[] fieldTypes = null;
            boolean hasFields = false;
            // Whether custom columns exist is asked once with code 55. Each output mode then
            // fetches its own layout with its own code, 52, 51 or 50.
            hasFields = ApplicationHelper.isCustFieldFlagged("invoicep", 55, null, request, sb, session, dbConn);
            // The header cells must follow the order of the row cells: ID, date/time, valid till,
            // customer, then three amount columns with tax or one without, then the optional
            // discount and percent, the optional location, the user, the notes, the conversion
            // column, and finally the custom fields.
            if (rpMode == 1) {
                ApplicationHelper.appendHtml(sb,
                        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead><tr>"
                                + "<th class=\"notaggregateable\" st=\"1\" >ID</th>" + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time")
                                + "</th>" + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Valid Till") + "</th>"

                                + "<th st=\"0\" >" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th>"
                                + (session.getSettingInt("TaxEnabled") == 1 ? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Total") + "</th>"
                                        + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "VAT") + "</th>"
                                        + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Total & VAT") + "</th>" + ""
                                        : "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Total") + "</th>")

                                + (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                        ? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Discount") + "</th>"
                                                + "<th st=\"1\">%</th>" + ""
                                        : "")

                                + (session.getLocationMode() == 1
                                        ? "<th title='" + ApplicationHelper.translate(session, session.getLocationLabel()) + "' st=\"1\">"
                                                + ApplicationHelper.translate(session, "Loc") + "</th>" + ""
                                        : "")

                                + "<th st=\"5\" >" + ApplicationHelper.translate(session, session.getUserLabel()) + "-ID</th>"
                                + "<th st=\"0\" >" + ApplicationHelper.translate(session, "Notes") + "</th>" + "<th st=\"0\" >" + session.getConvertLabel()
                                + "-ID</th>" + "");

                // fields and fieldTypes stay null when there are no custom columns; the row loop
                // only reads them under the same hasFields check.
                if (hasFields) {
                    String[][] cellsPartial = ApplicationHelper.getCustFieldLayoutFor("invoicep", 52, null, request, sb, session, dbConn);
                    fields = cellsPartial[0];
                    fieldTypes = cellsPartial[1];
                }
                // The custom-field layout call comes before the header row is closed, since that
                // helper also receives sb.
                ApplicationHelper.appendHtml(sb, "</tr></thead><tbody>");
            }

            if (rpMode == 2) {
                // The XML root opens with the page navigation and two flags, Tax for the
                // TaxEnabled setting and MO for the location mode, so a client can tell which
                // amount and location fields apply.
                ApplicationHelper.appendHtml(sb, "<data>" + ApplicationHelper.pageNavXml(session, dbConn, queryParts, q) + "<Tax>" + session.getSettingInt("TaxEnabled") + "</Tax>"
                        + "<MO>" + session.getLocationMode() + "</MO>");
                if (hasFields) {
                    String[][] cellsPartial = ApplicationHelper.getCustFieldLayoutFor("invoicep", 51, null, request, sb, session, dbConn);
                    fields = cellsPartial[0];
                    fieldTypes = cellsPartial[1];
                }
            }

            if (rpMode == 3) {
                // The JSON object opens with status "1" and the navigation fields, then starts the
                // records array that the row loop fills.
                ApplicationHelper.appendHtml(sb, "{" + "\"status\":" + "\"1\"," + ApplicationHelper.pageNavJson(session, dbConn, queryParts, q) + "," + "\"records\":[");
                if (hasFields) {
                    String[][] cellsPartial = ApplicationHelper.getCustFieldLayoutFor("invoicep", 50, null, request, sb, session, dbConn);
                    fields = cellsPartial[0];
                    fieldTypes = cellsPartial[1];
                }
            }

            // Totals are grouped by currency id. In converted mode every row uses the id 0 and
            // lands in one group; otherwise each row's own currency gets its own group.
            java.util.Map<Integer, CurrencyTotals> currencyTotals = new java.util.HashMap<Integer, CurrencyTotals>();

            // Each pass emits one record in the selected format and adds its amounts to a currency
            // group; the pieces of a record are appended in several steps below.
            while (r.next()) {
                if (odd == 1) {
                    odd = 0;
                } else {
                    odd = 1;
                }
                i++;
                boolean tr;
                // Cancel is offered when revert is allowed, the row's Editable is 1, and the row's
                // location equals the session location or the user id is 1. For example, user 1 at
                // location 3 may cancel an editable row from location 7, but any other user there
                // may not.
                if (revertable && (r.getInt("Editable") == 1) && ((r.getInt("LocationID") == session.getLocationId()) || (session.getUserId() == 1))) {
                    tr = true;
                } else {
                    tr = false;
                }

                boolean edit;
                // Edit is stricter than cancel: it needs the row's location to match the session
                // location, with no exception for user 1.
                if (cedit && (r.getInt("Editable") == 1) && (r.getInt("LocationID") == session.getLocationId())) {
                    edit = true;
                } else {
                    edit = false;
                }
                if (rpMode == 1) {
                    // ID cell with the action icons. The print link is hidden in read-only
                    // sessions. The convert link only appears while InvoiceID is 0, and the edit
                    // and cancel links follow the per-row flags. The customer cell links to the
                    // customer only when the session is not read-only and CustomerID is non-zero;
                    // otherwise it shows the id and the name as text.
                    ApplicationHelper.appendHtml(sb, "<tr>" + "<td>" + r.getString("ID")
                            + (session.readOnly ? "" : "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + r.getString("ID") + "&type=p','Print "
                                    + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " :" + r.getString("ID") + "') \" title=\""
                                    + ApplicationHelper.translate(session, "View Details/Print") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel())
                                    + " ID:" + r.getString("ID") + "\"><i class=\"taskicon fa fa-print\"/></a>" + (r.getInt("InvoiceID") == 0
                                            ? "<a href=\"Sales_InvoiceWrite.jsp?_cs=1&ID=" + r.getString("ID") + "&Currency=" + r.getString("Currency")
                                                    + "&CustomerID=" + r.getString("CustomerID") + "&CustomerIDA=" + r.getString("CustomerIDA") + "\" title=\""
                                                    + ApplicationHelper.translate(session, "Convert") + " "
                                                    + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + r.getString("ID") + " "
                                                    + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, session.getConvertLabel())
                                                    + "\"><i class=\"taskicon glyphicon glyphicon-tag\"/></a>"
                                            : ""))
                            + (edit ? ("<a href=\"Sales_PInvoiceEdit.jsp?t=1&ID=" + r.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit ")
                                    + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + r.getString("ID")
                                    + "\"><i class=\"taskicon fa fa-pencil\"/></a>") : "")
                            + (tr ? ("<a href=\"Cust_TransRevert2.jsp?t=1&ID=" + r.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Cancel")
                                    + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID:" + r.getString("ID")
                                    + "\"><i class=\"taskicon red fa fa-times\"/></a>") : "")
                            + "</td>"

                            + "<td>" + ApplicationHelper.formatDateTime(session.dateFormatter, session.getLocale(),
                                    r.getString("DateTime") + " " + r.getString("DateTime_"))
                            + "</td>"
                            + "<td>" + ApplicationHelper.formatDate(session.dateFormatter, session.getLocale(), r.getString("QValidTo"), r.getString("DateTime_"))
                            + "</td>"
                            + "<td>" + (!session.readOnly && (r.getInt("CustomerID") != 0)
                                    ? "<a href=\"Cust_Details.jsp?_durl=1&ID=" + r.getString("CustomerID") + "\" title=\""
                                            + ApplicationHelper.translate(session, "View Details of ") + " "
                                            + ApplicationHelper.translate(session, session.getCustomerLabel()) + " ID:" + r.getString("CustomerID") + "\">"
                                            + ApplicationHelper.escapeHtml(r.getString("CustomerNameMerged")) + "</a>"
                                    : r.getString("CustomerID") + " : " + ApplicationHelper.escapeHtml(r.getString("CustomerNameMerged")))
                            + "</td>"
                            + ""
                    );
                }

                if (rpMode == 2) {
                    // Opens a Result element but leaves its start tag open. The amount attributes
                    // and the InvoiceID, LocationID, UserID, CanRevert and Notes attributes are
                    // appended later, and that later step finally writes the closing ">".
                    ApplicationHelper.appendHtml(sb, "<Result SN=\"" + i + "\" " + "ID=\"" + r.getString("ID") + "\" " + "DateTime=\""
                            + ApplicationHelper.formatDateTime(session.dateFormatter, session.getLocale(), r.getString("DateTime") + " " + r.getString("DateTime_"))
                            + "\" " + "QValidTo=\""
                            + ApplicationHelper.formatDate(session.dateFormatter, session.getLocale(), r.getString("QValidTo"), r.getString("DateTime_")) + "\" "
                            + "CustomerID=\"" + r.getString("CustomerID") + "\" " + "CustomerName=\"" + ApplicationHelper.escapeHtml(r.getString("CustomerNameMerged")) + "\" ");
                }

                if (rpMode == 3) {
                    // Every record after the first starts with a comma, so the array stays valid
                    // JSON without a trailing separator. The object is closed with "}" at the end
                    // of the pass.
                    ApplicationHelper.appendHtml(sb, (i == 1 ? "" : ",") + "{" + "\"SN\":\"" + i + "\" " + ",\"ID\":\"" + r.getString("ID") + "\" " + ",\"DateTime\":\""
                            + ApplicationHelper.formatDateTime(session.dateFormatter, session.getLocale(), r.getString("DateTime") + " " + r.getString("DateTime_"))
                            + "\" " + ",\"QValidTo\":\""
                            + ApplicationHelper.formatDate(session.dateFormatter, session.getLocale(), r.getString("QValidTo"), r.getString("DateTime_")) + "\" "
                            + ",\"CustomerID\":\"" + r.getString("CustomerID") + "\" " + ",\"CustomerName\":\""
                            + ApplicationHelper.escapeJson(r.getString("CustomerNameMerged")) + "\" ");
                }

                // Defaults for a row: the group id 0 and a rate of 1. Converted mode keeps the id
                // 0 and stores the row's rate; the other mode keeps the rate 1 and stores the
                // row's currency.
                int invoiceCurrency = 0;
                float invoiceGcRate = 1;
                switch (currency) {
                case 1:
                    if (rpMode == 1) {
                        // With tax enabled, the Total column shows Total_Vat when VatInclusive is
                        // 1 and Total otherwise, then VAT and Total_Vat, each multiplied by
                        // ToGCRate. For example, Total 100, VAT 20, Total_Vat 120 at rate 0.5
                        // shows 50, 10 and 60. Without tax only Total_Vat is shown.
                        ApplicationHelper.appendHtml(sb,
                                (session.getSettingInt("TaxEnabled") == 1
                                        ? "<td>"
                                                + ApplicationHelper.formatMoney(
                                                        (r.getInt("VatInclusive") == 1 ? r.getDoubleByLabel("Total_Vat")
                                                                : r.getDoubleByLabel("Total")) * r.getFloatByLabel("ToGCRate"),
                                                        session.getCurrencyCode())
                                                + "</td>" + "<td>" + ApplicationHelper.formatMoney(r.getDoubleByLabel("Vat") * r.getFloatByLabel("ToGCRate"),
                                                        session.getCurrencyCode())
                                                + "</td>"

                                                + "<td>"
                                                + ApplicationHelper.formatMoney(r.getDoubleByLabel("Total_Vat") * r.getFloatByLabel("ToGCRate"),
                                                        session.getCurrencyCode())
                                                + "</td>"
                                        : "<td>" + ApplicationHelper
                                                .formatMoney(r.getDoubleByLabel("Total_Vat") * r.getFloatByLabel("ToGCRate"), session.getCurrencyCode()) + "</td>")

                                        + (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                                ? ("<td>"
                                                        + ApplicationHelper.formatMoney(r.getDoubleByLabel("Discount") * r.getFloatByLabel("ToGCRate"),
                                                                session.getCurrencyCode())
                                                        + "</td>" + "<td>" + ApplicationHelper.formatNumber(r.getDouble("DPercent")) + "</td>")
                                                : "")
                                        + "");
                    }
                    if (rpMode == 2) {
                        // XML and JSON get plain numbers with two decimals rather than formatted
                        // money, plus the session currency code as a separate attribute.
                        ApplicationHelper.appendHtml(sb, "Currency=\"" + session.getCurrencyCode() + "\" " + "Total=\""
                                + ApplicationHelper.formatDecimal(
                                        (r.getInt("VatInclusive") == 1 ? r.getDoubleByLabel("Total_Vat") : r.getDoubleByLabel("Total")) * r.getFloatByLabel("ToGCRate"),
                                        2)
                                + "\" " + "Vat=\"" + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Vat") * r.getFloatByLabel("ToGCRate"), 2) + "\" "
                                + "Discount=\"" + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Discount") * r.getFloatByLabel("ToGCRate"), 2) + "\" "
                                + "Total_Vat=\"" + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Total_Vat") * r.getFloatByLabel("ToGCRate"), 2) + "\" ");
                    }
                    if (rpMode == 3) {
                        ApplicationHelper.appendHtml(sb, ",\"Currency\":\"" + session.getCurrencyCode() + "\" " + ",\"Total\":\""
                                + ApplicationHelper.formatDecimal(
                                        (r.getInt("VatInclusive") == 1 ? r.getDoubleByLabel("Total_Vat") : r.getDoubleByLabel("Total")) * r.getFloatByLabel("ToGCRate"),
                                        2)
                                + "\" " + ",\"Vat\":\"" + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Vat") * r.getFloatByLabel("ToGCRate"), 2) + "\" "
                                + ",\"Discount\":\"" + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Discount") * r.getFloatByLabel("ToGCRate"), 2) + "\" "
                                + ",\"Total_Vat\":\""
                                + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Total_Vat") * r.getFloatByLabel("ToGCRate"), 2) + "\" ");
                    }

                    // The same rate is kept so that the totals below add the converted figures
                    // shown in the row.
                    invoiceGcRate = r.getFloatByLabel("ToGCRate");
                    break; // case1

                default:
                    if (rpMode == 1) {
                        // Amounts stay in the row's own currency and are formatted with that
                        // currency's code, so rows in different currencies never mix in one
                        // figure.
                        ApplicationHelper.appendHtml(sb,
                                (session.getSettingInt("TaxEnabled") == 1
                                        ? "<td>" + ApplicationHelper.formatMoney(r.getInt("VatInclusive") == 1 ? r.getDoubleByLabel("Total_Vat") : r.getDoubleByLabel("Total"),
                                                session.getCurrencyCodeById(r.getInt("Currency"))) + "</td>" + "<td>"
                                                + ApplicationHelper.formatMoney(r.getDoubleByLabel("Vat"), session.getCurrencyCodeById(r.getInt("Currency"))) + "</td>"

                                                + "<td>"
                                                + ApplicationHelper.formatMoney(r.getDoubleByLabel("Total_Vat"), session.getCurrencyCodeById(r.getInt("Currency")))
                                                + "</td>"
                                        : "<td>" + ApplicationHelper
                                                .formatMoney(r.getDoubleByLabel("Total_Vat"), session.getCurrencyCodeById(r.getInt("Currency"))) + "</td>")
                                        + (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1
                                                ? ("<td>"
                                                        + ApplicationHelper.formatMoney(r.getDoubleByLabel("Discount"), session.getCurrencyCodeById(r.getInt("Currency")))
                                                        + "</td>" + "<td>" + ApplicationHelper.formatNumber(r.getDouble("DPercent")) + "</td>")
                                                : "")
                                        + "");
                    }
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(sb, "Currency=\"" + session.getCurrencyCodeById(r.getInt("Currency")) + "\" " + "Total=\""
                                + ApplicationHelper.formatDecimal(r.getInt("VatInclusive") == 1 ? r.getDoubleByLabel("Total_Vat") : r.getDoubleByLabel("Total"), 2) + "\" "
                                + "Vat=\"" + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Vat"), 2) + "\" " + "Discount=\""
                                + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Discount"), 2) + "\" " + "Total_Vat=\""
                                + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Total_Vat"), 2) + "\" ");
                    }
                    if (rpMode == 3) {
                        ApplicationHelper.appendHtml(sb, ",\"Currency\":\"" + session.getCurrencyCodeById(r.getInt("Currency")) + "\" " + ",\"Total\":\""
                                + ApplicationHelper.formatDecimal(r.getInt("VatInclusive") == 1 ? r.getDoubleByLabel("Total_Vat") : r.getDoubleByLabel("Total"), 2)
                                + "\" " + ",\"Vat\":\"" + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Vat"), 2) + "\" " + ",\"Discount\":\""
                                + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Discount"), 2) + "\" " + ",\"Total_Vat\":\""
                                + ApplicationHelper.formatDecimal(r.getDoubleByLabel("Total_Vat"), 2) + "\" ");
                    }

                    // Each row's currency becomes its totals group, while the rate stays 1.
                    invoiceCurrency = r.getInt("Currency");
                    break; // def
                }

                if (rpMode == 1) {
                    // The location cell only appears in location mode 1, matching the header. A
                    // record with InvoiceID 0 gets a checkbox that passes its ID, CustomerID and
                    // Currency to the prefixed script function; otherwise the column shows the
                    // InvoiceID it was converted to.
                    ApplicationHelper.appendHtml(sb, (session.getLocationMode() == 1 ? ("<td>" + r.getString("LocationID") + " : " + r.getString("OfficeLocation") + "</td>") : "")
                            + "<td>" + r.getString("UserID") + " : " + session.getUserName(r.getInt("UserID")) + "</td>" + "<td>"
                            + ApplicationHelper.escapeHtml(r.getString("Notes")) + "</td>" + "<td>"
                            + (r.getInt("InvoiceID") == 0
                                    ? "<input class=\" acc\" cbig=\"1\" type=\"checkbox\" onchange=\"" + scriptName + "P_TO_Invoice_update(this.checked,"
                                            + r.getString("ID") + "," + r.getString("CustomerID") + "," + r.getString("Currency") + ")\"  />"
                                    : r.getString("InvoiceID"))
                            + "</td>"
                            + ""
                    );
                }

                if (rpMode == 2) {
                    // This block ends the Result start tag with ">" followed by a tab; CanRevert
                    // reports the same cancel flag that controls the HTML link.
                    ApplicationHelper.appendHtml(sb, "InvoiceID=\"" + r.getString("InvoiceID") + "\" " + "LocationID=\"" + r.getString("LocationID") + " : " + r.getString("OfficeLocation")
                            + "\" " + "UserID=\"" + r.getString("UserID") + " : " + session.getUserName(r.getInt("UserID")) + "\" " + "CanRevert=\"" + (tr ? 1 : 0)
                            + "\" " + "Notes=\"" + ApplicationHelper.escapeHtml(r.getString("Notes")) + "\" " + ">" + "\t");
                }

                if (rpMode == 3) {
                    // These fields complete the JSON record; custom fields may still follow before
                    // the record is closed.
                    ApplicationHelper.appendHtml(sb, ",\"InvoiceID\":\"" + r.getString("InvoiceID") + "\" " + ",\"LocationID\":\"" + r.getString("LocationID") + " : "
                            + r.getString("OfficeLocation") + "\" " + ",\"UserID\":\"" + r.getString("UserID") + " : " + session.getUserName(r.getInt("UserID")) + "\" "
                            + ",\"Notes\":\"" + ApplicationHelper.escapeJson(r.getString("Notes")) + "\" ");
                }

                // A group is created the first time its currency id is seen.
                CurrencyTotals ct = currencyTotals.get(invoiceCurrency);
                if (ct == null) {
                    ct = new CurrencyTotals(invoiceCurrency);
                    currencyTotals.put(invoiceCurrency, ct);
                }

                // Slots used by the totals output: 1 holds Total (Total_Vat when VatInclusive is
                // 1), 2 holds VAT, 3 holds Total_Vat and 4 holds Discount, each multiplied by the
                // row's rate. In converted mode, rows of 100 at rate 0.5 and 40 at rate 2 give
                // slot 1 a sum of 130.
                ct.add(1, (r.getInt("VatInclusive") == 1 ? r.getDoubleByLabel("Total_Vat") : r.getDoubleByLabel("Total")) * invoiceGcRate);
                ct.add(2, r.getDoubleByLabel("Vat") * invoiceGcRate);
                ct.add(3, r.getDoubleByLabel("Total_Vat") * invoiceGcRate);
                ct.add(4, r.getDoubleByLabel("Discount") * invoiceGcRate);

                if (hasFields) {
                    // The number of custom columns comes from the layout names; fieldTypes is
                    // indexed in step with fields.
                    int fLen = ApplicationHelper.countFields(fields);
                    for (int col = 0; col < fLen; col++) {
                        String Output = "";
                        // Type "1" gives two decimals and "2" a flag shown as a tick or cross in
                        // HTML. Type "3" is a date formatted with DateTimeWritten_, "4" is a day,
                        // and "5" is a three-state status icon in HTML. The XML and JSON modes
                        // keep the raw flag and status values. Any other type is escaped as HTML,
                        // except in JSON, where the raw text is escaped once when it is written
                        // out.
                        switch (fieldTypes[col]) {
                        case "1":
                            Output = (ApplicationHelper.formatDecimal(r.getDoubleByLabel(fields[col]), 2));
                            break;
                        case "2":
                            Output = r.getString(fields[col]);
                            if (rpMode == 1) {
                                if (Output.equals("1")) {
                                    Output = ("<i class=\"taskicon fa fa-check \" alt=\"1\" />");
                                } else {
                                    Output = ("<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />");
                                }
                            }
                            break; // bool
                        case "3":
                            Output = ApplicationHelper.formatDate(session.dateFormatter, session.getLocale(), r.getString(fields[col]), r.getString("DateTimeWritten_"));
                            break;
                        case "4":
                            Output = ApplicationHelper.formatDay(session.dateFormatter, session.getLocale(), r.getString(fields[col]));
                            break;
                        case "5":
                            Output = r.getString(fields[col]);
                            if (rpMode == 1) {
                                if (Output.equals("1")) {
                                    Output = ("<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />");
                                } else if (Output.equals("0")) {
                                    Output = ("<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />");
                                } else {
                                    Output = ("<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />");
                                }
                            }
                            break;
                        default:
                            Output = rpMode == 3 ? r.getString(fields[col]) : ApplicationHelper.escapeHtml(r.getString(fields[col]));
                            break;
                        }
                        if (rpMode == 1) {
                            // Each custom cell carries the column name and type code as
                            // attributes; in XML it becomes an AFD child element, which is why the
                            // Result start tag must already be closed.
                            ApplicationHelper.appendHtml(sb, "<td header=\"" + fields[col] + "\" type=\"" + fieldTypes[col] + "\" >" + Output + "</td>");
                        }
                        if (rpMode == 2) {
                            ApplicationHelper.appendHtml(sb, "<AFD dt=\"" + fieldTypes[col] + "\">" + Output + "</AFD>");
                        }
                        if (rpMode == 3) {
                            ApplicationHelper.appendHtml(sb, ",\"" + fields[col] + "\":\"" + ApplicationHelper.escapeJson(Output) + "\" ");
                        }
                    }
                }

                // Closes the record in the matching format: the table row, the Result element
                // followed by a tab, or the JSON object.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb, "</tr>");
                }
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(sb, "</Result>" + "\t");
                }
                if (rpMode == 3) {
                    ApplicationHelper.appendHtml(sb, "}");
                }
            }
            // The result is closed once all rows are read, before the totals are written.
            r.close();
            if (rpMode == 1) {
                ApplicationHelper.appendHtml(sb, "</tbody></table></div>");
                // The page navigation and the record count come after the table; the count is the
                // rows on this page, not the full total.
                ApplicationHelper.appendHtml(sb, ApplicationHelper.pageNavHtml(session, dbConn, queryParts, q));
                ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, queryParts,
                        ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(i)));
            }
            if (rpMode == 2) {
                // The XML record count is written as a Totals element with an empty currency,
                // ahead of the per-currency sums.
                ApplicationHelper.appendHtml(sb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber(i) + "\"/>");
            }

            if (rpMode == 3) {
                // The records array is closed here. The per-currency sums that follow become
                // further keys of the same top-level object, which the final "}" closes.
                ApplicationHelper.appendHtml(sb, "]," + "\"recordcount\":\"" + i + "\" ");
            }

            // The groups come from a HashMap, so the order in which currencies are printed is not
            // fixed. With tax enabled, HTML shows slots 1, 2 and 3; without tax, "Sum (Total)"
            // shows slot 3, which matches the single Total_Vat column. The discount sum is only
            // added when discounts are enabled.
            currencyTotals.forEach((cID, ct) -> {
                if (rpMode == 1) {
                    if (session.getSettingInt("TaxEnabled") == 1) {
                        ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (Total)"),
                                ApplicationHelper.formatMoney(ct.getAmount(1), session.getCurrencyCodeById(ct.getCurrency()))));
                        ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (VAT)"),
                                ApplicationHelper.formatMoney(ct.getAmount(2), session.getCurrencyCodeById(ct.getCurrency()))));
                        ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (Total & VAT)"),
                                ApplicationHelper.formatMoney(ct.getAmount(3), session.getCurrencyCodeById(ct.getCurrency()))));
                    } else {
                        ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (Total)"),
                                ApplicationHelper.formatMoney(ct.getAmount(3), session.getCurrencyCodeById(ct.getCurrency()))));
                    }

                    if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                        ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (Discount)"),
                                ApplicationHelper.formatMoney(ct.getAmount(4), session.getCurrencyCodeById(ct.getCurrency()))));
                    }
                }
                if (rpMode == 2) {
                    // XML always writes the three sums for a group, whatever the tax setting, each
                    // with two decimals and the currency code.
                    ApplicationHelper.appendHtml(sb, "<Totals " + "   Name=\"Sum (Total)\"  Currency=\"" + session.getCurrencyCodeById(ct.getCurrency()) + " \"" + " Value=\""
                            + ApplicationHelper.formatDecimal(ct.getAmount(1), 2) + "\"/> \n" + "<Totals " + "   Name=\"Sum (Vat)\" " + " Currency=\""
                            + session.getCurrencyCodeById(ct.getCurrency()) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(ct.getAmount(2), 2) + "\"/> \n"
                            + "<Totals " + "   Name=\"Sum (Total & Vat)\" " + " Currency=\"" + session.getCurrencyCodeById(ct.getCurrency()) + " \"" + " Value=\""
                            + ApplicationHelper.formatDecimal(ct.getAmount(3), 2) + "\"/> \n");
                }
                if (rpMode == 3) {
                    // JSON keys carry the currency id as a suffix so groups don't collide. For
                    // example, currency 2 yields Sum_Total_2, Sum_Vat_2 and Sum_Total_Vat_2, and
                    // Sum_Discount_2 when discounts are enabled.
                    ApplicationHelper.appendHtml(sb, ",\"Sum_Total_" + ct.getCurrency() + "\":" + "\""
                            + ApplicationHelper.formatMoney(ct.getAmount(1), session.getCurrencyCodeById(ct.getCurrency())) + "\" " + ",\"Sum_Vat_" + ct.getCurrency()
                            + "\":" + "\"" + ApplicationHelper.formatMoney(ct.getAmount(2), session.getCurrencyCodeById(ct.getCurrency())) + "\" "
                            + ",\"Sum_Total_Vat_" + ct.getCurrency() + "\":" + "\""
                            + ApplicationHelper.formatMoney(ct.getAmount(3), session.getCurrencyCodeById(ct.getCurrency())) + "\" ");
                    if (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) {
                        ApplicationHelper.appendHtml(sb, ",\"Sum_Discount_" + ct.getCurrency() + "\":" + "\""
                                + ApplicationHelper.formatMoney(ct.getAmount(4), session.getCurrencyCodeById(ct.getCurrency())) + "\" ");
                    }
                }
                ct.clear();
                ct = null;
            });
            currencyTotals.clear();
            currencyTotals = null;

            // Closes the XML root and the JSON object opened before the row loop; both must come
            // after the totals, which are written inside them.
            if (rpMode == 2) {
                ApplicationHelper.appendHtml(sb, "</data>");
            }
            if (rpMode == 3) {
                ApplicationHelper.appendHtml(sb, "}");
            }
            if (rpMode == 1) {
                // The script keeps a list of ticked IDs in the hidden ID field, each wrapped in
                // commas. Ticking 5 and then 7 gives ",5,,7,", and unticking 5 leaves ",7,". The
                // last ticked row overwrites the customer and currency fields. The form is hidden
                // while the list is empty and posts to Sales_InvoiceWrite.jsp with _cs=1.
                ApplicationHelper.appendHtml(sb, "<script>" +

                "                     function " + scriptName + "P_TO_Invoice_update(isticked,val,cid,currency)\n" + "                    {\n"
                        + "                     $$('" + scriptName + "P_TO_InvoiceCustomerID').value=cid;\n" + "                     $$('" + scriptName
                        + "P_TO_Currency').value=currency;\n" + "                     if(isticked) $$('" + scriptName
                        + "P_TO_Invoice').value+=\",\"+val+\",\";\n" + "                     else $$('" + scriptName
                        + "P_TO_Invoice').value=$$('" + scriptName + "P_TO_Invoice').value.replace(\",\"+val+\",\",\"\");\n"

                        + "                     if($$$('" + scriptName + "P_TO_Invoice')==\"\") $(\"#" + scriptName + "P_TO_Invoice_form\").hide();\n"
                        + "                     else $(\"#" + scriptName + "P_TO_Invoice_form\").show();\n" + "                    }\n"
                        + "</script>" +

                        "<form method=\"post\" \n" + "   id=\"" + scriptName + "P_TO_Invoice_form\" " + "   action=\"Sales_InvoiceWrite.jsp\" "
                        + "dataType=\"html\" " + "targetcontainer=\"1\" " + "loadincurrentpage=\"1\" " + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"
                        + "<input type=\"hidden\" name=\"_cs\" value=\"1\" />" + "<input type=\"hidden\" id=\"" + scriptName + "P_TO_Invoice\" name=\"ID\"  />"
                        + "<input type=\"hidden\" id=\"" + scriptName + "P_TO_InvoiceCustomerID\" name=\"CustomerID\" />" + "<input type=\"hidden\" id=\"" + scriptName
                        + "P_TO_Currency\" name=\"Currency\"  />"
                        + "<h3 class=\"view_totals pull-right\">" + ApplicationHelper.translate(session, "With Selected/Checked") + ": <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Convert to "
                        + session.getConvertLabel() + "\" /></h3>" + "</form>");
            }
            break; // case print;
        // Modes 4 and 5 add nothing to the body, but the page is still rendered below with an
        // empty body.
        case 4:
        case 5:
            break;
        default:

            // SEARCH FILTER FORM

            ApplicationHelper.writeHiddenFields(sb, session, scriptName, new String[] { "autosubmit",
                    ((ApplicationHelper.isNonBlank(ApplicationHelper.getRawParam(request, "autosubmit"))) ? "1" : "") });
            // When custom search fields exist, the form is split into two columns, standard
            // filters on the left and custom fields on the right; the matching closing tags follow
            // the last standard field.
            boolean hasCF = ApplicationHelper.isCustFieldFlagged("invoicep", 22, null, request, sb, session, dbConn);
            if (hasCF) {
                ApplicationHelper.appendHtml(sb, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
            }
            // The shared filters are written first, then the currency and location selects, each
            // preselected from the request value if one was sent.
            ApplicationHelper.appendFilters(request, sb, session);

            ApplicationHelper.writeCurrencySelect(sb, session, (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Currency"))) ? ApplicationHelper.getParam(request, "Currency") : "");

            ApplicationHelper.writeLocationSelect(sb, session, (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "LocationID"))) ? ApplicationHelper.getParam(request, "LocationID") : "");

            // Each input is prefilled with its parameter only when that parameter was sent, so a
            // resubmitted search keeps its values.
            ApplicationHelper.writeInputField(sb, session, "ID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID"))) ? ApplicationHelper.getParam(request, "ID") : "", ApplicationHelper.translate(session, session.getInvoiceLabel()) + "-ID");

            ApplicationHelper.writePicker(sb, session, "customerpicker", "CustomerID",
                    (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "CustomerID"))) ? ApplicationHelper.getParam(request, "CustomerID") : "",
                    ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID");
            ApplicationHelper.writeInputField(sb, session, "AnonymousName",
                    (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "AnonymousName"))) ? ApplicationHelper.getParam(request, "AnonymousName") : "",
                    ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getAnonymousLabel()));

            ApplicationHelper.writeInputField(sb, session, "Total", (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Total"))) ? ApplicationHelper.getParam(request, "Total") : "", ApplicationHelper.translate(session, "Total"));

            ApplicationHelper.writePicker(sb, session, "userpicker", "UserID", (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "UserID"))) ? ApplicationHelper.getParam(request, "UserID") : "",
                    ApplicationHelper.translate(session, session.getUserLabel()) + "-ID");

            ApplicationHelper.writeInputField(sb, session, "Notes", (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Notes"))) ? ApplicationHelper.getParam(request, "Notes") : "", ApplicationHelper.translate(session, "Notes"));

            ApplicationHelper.writeInputField(sb, session, "OF_ID", "", ApplicationHelper.translate(session, "Offline ID"));

            if (hasCF) {
                ApplicationHelper.appendHtml(sb, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                // Custom search fields are rendered with code 2 inside the right-hand column.
                ApplicationHelper.renderCustomFields("invoicep", 2, null, request, sb, session, dbConn);
                ApplicationHelper.appendHtml(sb, "</div></div>");
            }

            // The form's scripts are written with the same script name used for the hidden fields
            // above.
            ApplicationHelper.writeScripts(sb, session, scriptName);
            break;
        } // rp mode
        // Runs after every branch, so each mode goes through the same page wrapper with the title
        // "View" plus the pluralised record label.
        ApplicationHelper.renderPage(request, response, dbConn, session,
                ApplicationHelper.translate(session, "View") + " " + session.getInvoiceLabel() + "s", sb, rpMode);
    }

    // Returns the same name the servlet is registered under in its annotation.
    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceView";
    }
}
