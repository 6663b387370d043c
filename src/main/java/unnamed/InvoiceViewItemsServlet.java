/*
 * Builds a page that lists invoice line items, either as a search form or as filtered results.
 * renderPage checks access and permissions first, then switches on the rpMode parameter. Modes 1
 * to 3 build one SQL query from the request filters, fetch a page of rows and total quantity,
 * amount and discount per currency. Mode 1 writes an HTML table, mode 2 writes XML, modes 4 and 5
 * write nothing, and any other value writes the search form whose fields feed modes 1 to 3. All
 * output goes into one StringBuilder, which is handed with rpMode to ApplicationHelper.renderPage
 * at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns, one plain and one ending in .jsp, reach the same servlet, so links built
 * elsewhere with either form land here.
 */
@WebServlet(name = "Sales_InvoiceViewItems", urlPatterns = {"/Sales_InvoiceViewItems", "/Sales_InvoiceViewItems.jsp"})
public class InvoiceViewItemsServlet extends ApplicationServlet {

    // Runs as one linear pass: access and permission checks, the mode switch that fills sb, then a
    // single renderPage call that receives the title, sb and iRP. Nothing is written to the
    // response before that last call, so every branch must only append to sb.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // checkAccess runs before any permission check, and permission "13" is needed for every
        // mode, including the empty modes 4 and 5.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "13", true);

        boolean deleted = false;

        // Any non-empty del parameter switches the page into deleted mode. This needs the extra
        // permission "220". The flag then reaches the query builder, the print links, the XML
        // header, the hidden form field and the page title.
        if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "del"))) {
            ApplicationHelper.checkPermission(request, session, db, "220", true);
            deleted = true;
        }

        // scriptName is used only by the search-form branch, for its header, footer and the
        // product-attribute block.
        String scriptName = ApplicationHelper.getScriptName(request);
        String sSearchCriteria = "";

        StringBuilder sb = new StringBuilder();

        // rpMode picks the output: 1 is an HTML table, 2 is XML, 3 runs the query and totals but
        // appends nothing, 4 and 5 do nothing, and anything else falls to the search form.
        int iRP = ApplicationHelper.getIntParam(request, "rpMode");

        switch (iRP) {
            case 1:
            case 2:
            case 3: {

//Construct search criteria
                boolean custfields = false;

                // showinvaddfield=1 comes from the hidden input the search form writes when custom
                // fields are enabled. It switches on the extended query and the custom-field
                // columns.
                if (ApplicationHelper.getIntParam(request, "showinvaddfield") == 1) {
                    custfields = true;
                }

                // Dates and times come from getStartDate and its siblings using both request and
                // session. They are blanked below when the user chose to ignore dates.
                String startDate = ApplicationHelper.getStartDate(request, session);
                String stopDate = ApplicationHelper.getStopDate(request, session);
                String startTime = ApplicationHelper.getStartDateTime(request, session);
                String stopTime = ApplicationHelper.getStopDateTime(request, session);
                int iCurrency = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(iCurrency);
                String locationId = ApplicationHelper.getDefaultLocationId(request, session, db);
                String CustomValue = "";
                String BeforeValue = "";
                String AfterValue = "";
                String SCustomValue = "";
                String SBeforeValue = "";
                String SAfterValue = "";
                String sDateQueryParam = "DateTime";

                // DateObject names the date column to filter on and defaults to DateTime. The
                // form's radio buttons send DateTime, DateTimeWritten or -1.
                if (ApplicationHelper.hasText(ApplicationHelper.findParam(request, "DateObject"))) {
                    sDateQueryParam = ApplicationHelper.readParam(request, "DateObject");
                }

                // The value -1 (the form's None/Ignore option) blanks all four date strings, so
                // none of the date keys are added to params below. DateObject itself is still
                // added with the value -1.
                if (sDateQueryParam.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }

                String customerID = "";
                String invoiceID = "";
                String currency = "";
                String serviceID = "";
                String vcSearchNote = "";
                String qty = "";
                String userID = "";
                String unitPrice = "";
                String supplied = "";
                String categoryID = "";
                String paid = "";

                // Each filter is read only when isSet reports the parameter as present. Otherwise
                // it stays an empty string and is later left out of params by the hasText checks.
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "CustomerID"))) {
                    customerID = ApplicationHelper.readParam(request, "CustomerID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "InvoiceID"))) {
                    invoiceID = ApplicationHelper.readParam(request, "InvoiceID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Currency"))) {
                    currency = ApplicationHelper.readParam(request, "Currency");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "ServiceID"))) {
                    serviceID = ApplicationHelper.readParam(request, "ServiceID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Note"))) {
                    vcSearchNote = ApplicationHelper.readParam(request, "Note");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Qty"))) {
                    qty = ApplicationHelper.readParam(request, "Qty");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "UserID"))) {
                    userID = ApplicationHelper.readParam(request, "UserID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "UnitPrice"))) {
                    unitPrice = ApplicationHelper.readParam(request, "UnitPrice");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Supplied"))) {
                    supplied = ApplicationHelper.readParam(request, "Supplied");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "CategoryID"))) {
                    categoryID = ApplicationHelper.readParam(request, "CategoryID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Paid"))) {
                    paid = ApplicationHelper.readParam(request, "Paid");
                }

                boolean anonimous = false;

                String custom = "";
                String anonymousName = "";

                // A walk-in name overrides any CustomerID parameter. customerID becomes "0" and
                // the anonymous flag changes the query shape, so rows are matched by name against
                // customer 0. Those rows later render without a customer link.
                if (ApplicationHelper.hasText(ApplicationHelper.findParam(request, "AnonymousName"))) {
                    anonymousName = ApplicationHelper.readParam(request, "AnonymousName");
                    customerID = "0";
                    anonimous = true;
                }

                // params carries only the filters that have text. The key names are what
                // SqlBuilder.invoiceServiceItemsQuery reads, so a renamed key silently stops
                // filtering.
                Map params = new HashMap();

                if (ApplicationHelper.hasText(invoiceID)) {
                    params.put("InvoiceID", invoiceID);
                }
                if (ApplicationHelper.hasText(customerID)) {
                    params.put("CustomerID", customerID);
                }
                if (ApplicationHelper.hasText(anonymousName)) {
                    params.put("AnonymousName", anonymousName);
                }
                if (ApplicationHelper.hasText(supplied)) {
                    params.put("Supplied", supplied);
                }
                if (ApplicationHelper.hasText(locationId)) {
                    params.put("LocationID", locationId);
                }
                // The session's location list is added alongside the single default location, so
                // both restrictions reach the query builder when present.
                if (ApplicationHelper.hasText(session.locationIds)) {
                    params.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasText(userID)) {
                    params.put("UserID", userID);
                }
                if (ApplicationHelper.hasText(serviceID)) {
                    params.put("ServiceID", serviceID);
                }
                if (ApplicationHelper.hasText(vcSearchNote)) {
                    params.put("Note", vcSearchNote);
                }
                if (ApplicationHelper.hasText(currency)) {
                    params.put("Currency", currency + "");
                }
                if (ApplicationHelper.hasText(qty)) {
                    params.put("Qty", qty);
                }
                if (ApplicationHelper.hasText(unitPrice)) {
                    params.put("UnitPrice", unitPrice);
                }
                if (ApplicationHelper.hasText(startDate)) {
                    params.put("startDate", startDate);
                }
                if (ApplicationHelper.hasText(stopDate)) {
                    params.put("stopDate", stopDate);
                }
                // sDateQueryParam always has a value here, either the default DateTime, the
                // request value or -1, so DateObject is the one date key present whenever hasText
                // accepts it.
                if (ApplicationHelper.hasText(sDateQueryParam)) {
                    params.put("DateObject", sDateQueryParam);
                }
                if (ApplicationHelper.hasText(startTime)) {
                    params.put("startTime", startTime);
                }
                if (ApplicationHelper.hasText(stopTime)) {
                    params.put("stopTime", stopTime);
                }
                if (ApplicationHelper.hasText(categoryID)) {
                    params.put("CategoryID", categoryID);
                }
                if (ApplicationHelper.hasText(paid)) {
                    params.put("Paid", paid);
                }

                // without this permission the user only sees own items
                if (!session.hasPermission(244)) {

                    // HashMap.put replaces any UserID taken from the request, so a user without
                    // permission 244 cannot widen the filter through the UserID parameter.
                    String UserID_ = session.getUserId() + "";
                    params.put("UserID", UserID_);
                }
                // createPaging supplies both the select modifiers placed right after SELECT and
                // the limit clause appended last. The two must come from the same QueryParts so
                // that counting and paging agree.
                QueryParts queryParts = ApplicationHelper.createPaging(request, session);

                String baseSQL = "";

                // With custom fields, the query builder gets true as its first flag and the
                // custom-field query text for aggregate "invoice" is appended.
                // buildCustomFieldQuery also receives sb and the request.
                if (custfields) {

                    baseSQL = "SELECT " + queryParts.getSelectModifiers()
                            + SqlBuilder.invoiceServiceItemsQuery(true, true, anonimous, deleted, params);
                    baseSQL += ApplicationHelper.buildCustomFieldQuery("invoice", 4,
                            null, request, sb, session, db);

                } else {

                    baseSQL = "SELECT " + queryParts.getSelectModifiers()
                            + SqlBuilder.invoiceServiceItemsQuery(false, true, anonimous, deleted, params);
                }

                // Rows are ordered by ID ascending before the limit clause is applied, so pages
                // are cut from a stable order.
                String orderby = " order by `ID` asc";
                String querystring = baseSQL + orderby;
                String fullQueryString = querystring + " " + queryParts.limitClause;
                // The whole limited query is opened at once, and rs is walked forward once in the
                // row loop below.
                QueryResult rs = db.openQuery(fullQueryString);
                int i = 0;
                boolean alt = false;

                // canRevert is true only when the user has permission 149 and the page is not in
                // deleted mode. It is emitted only in the XML header.
                boolean arrangeTransactions = session.hasPermission(149);
                boolean canRevert = false;
                boolean canViewSupplied = true;

                if (arrangeTransactions) {
                    canRevert = true;
                }
                // getRenderedHidden()==1 hides the Rendered (Ren) column in HTML, reports
                // CanViewSupplied=0 in XML and hides the Supplied filter on the form.
                if (session.getRenderedHidden() == 1) {
                    canViewSupplied = false;
                }

                if (deleted) {
                    canRevert = false;
                }

                // countRecords receives the same full query string, limit clause included, that
                // the rows were read with. pageNavHtml and pagingXml receive it too.
                ApplicationHelper.countRecords(session, db, queryParts, fullQueryString);

                String[][] cuFLayout;
                String[][] cuFParams = null;

                boolean viewHeader = false;

                // viewHeader can only become true when custom fields were requested. It gates both
                // the custom header cells and the per-row custom cells in HTML mode.
                if (custfields) {
                    viewHeader = ApplicationHelper.isCustFieldFlagged("invoice", 55,
                            null, request, sb, session, db);
                }

                if (iRP == 1) {

                    // The header columns must stay in step with the row cells written in the loop.
                    // Ren depends on canViewSupplied, Discount and % on
                    // CustomersCanGetDiscountDuringInvoicing, and the category column on
                    // UseProductsAttributes. The same conditions appear in each place.
                    ApplicationHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">" + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th>"
                            + (canViewSupplied ? "<th title=\"" + ApplicationHelper.translate(session, "Rendered") + "\" st=\"0\">Ren</th>" : "") + "<th title=\"" + ApplicationHelper.translate(session, "Paid") + "\" st=\"0\">PD</th>  \n"
                            + ""
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
                            + "<th st=\"0\">" + session.getNoteLabel() + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Qty") + "</th>"
                            + ((session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Discount") + "</th>"
                                    + "<th st=\"1\">%</th>" : "") + "<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>"
                            + "<th title=\"" + ApplicationHelper.translate(session, session.getServiceLabel()) + "\" st=\"1\">SID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time Written") + "</th>"
                            + "<th title=\"" + ApplicationHelper.translate(session, "Written By") + "\" st=\"1\">UID</th>"
                            + ((session.getIntSetting("UseProductsAttributes") == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCategoryLabel()) + "</th>" : "") + "");

                    if (viewHeader) {
                        // getCustFieldLayoutFor receives sb along with the layout id 52. Its
                        // returned array is kept in cuFParams: row 0 holds column names read from
                        // rs, and row 1 holds their type codes.
                        cuFLayout = ApplicationHelper.getCustFieldLayoutFor("invoice", 52,
                                null, request, sb, session, db);

                        cuFParams = cuFLayout;
                    }
                    // The header row is closed only after any custom-field header cells have been
                    // appended, so custom cells sit after the fixed columns.
                    ApplicationHelper.appendHtml(sb, "</tr></thead><tbody>");
                }

                if (iRP == 2) {

                    // The XML root opens with the paging data and echoes the flags a client needs
                    // to lay out rows. SD and PA carry the two settings, and del is "1" or empty.
                    ApplicationHelper.appendHtml(sb, "<data>" + ApplicationHelper.pagingXml(session, db, queryParts, fullQueryString) + "<SD>" + session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") + "</SD>"
                            + "<PA>" + session.getIntSetting("UseProductsAttributes") + "</PA>"
                            + "<CanRevertTransactions>" + (canRevert ? "1" : "0") + "</CanRevertTransactions>"
                            + "<CanViewSupplied>" + ((canViewSupplied) ? "1" : "0") + "</CanViewSupplied>"
                            + "<del>" + (deleted ? "1" : "") + "</del>" + "");
                }

                // totals maps a currency code to a CurrencyTotals accumulator. Slot 1 holds
                // quantity, slot 2 amount and slot 3 discount; the totals loop reads them back
                // with get(1) to get(3).
                Map totals = new HashMap();

                while (rs.next()) {

                    // alt flips once per row, so it is true on the 1st, 3rd, 5th row and false on
                    // the even ones.
                    if (alt == true) {
                        alt = false;
                    } else {
                        alt = true;
                    }

                    // i counts rows read from the limited query, so it is the number of rows on
                    // this page. It serves as the XML serial number and as the Total Records
                    // value.
                    i = i + 1;

                    int rowCanRevert = 0;
                    float CurrencyRate = 1.0F;
                    int Currency = 0;
                    // With currency option 1, every amount is multiplied by the row's ToGCRate and
                    // Currency stays 0, so all rows fall into one bucket. With any other option
                    // the rate stays 1 and rows are bucketed by their own Currency column.
                    switch (iCurrency) {
                        case 1:
                            CurrencyRate = rs.floatValue("ToGCRate");
                            break;
                        default:
                            Currency = rs.getInt("Currency");

                    }
                    // totals.get autoboxes Currency to an Integer, matching the Integer.valueOf
                    // key used by put, so each currency gets exactly one accumulator.
                    CurrencyTotals top = (CurrencyTotals) totals.get(Currency);
                    if (top == null) {
                        top = new CurrencyTotals(Currency);
                        totals.put(Integer.valueOf(Currency), top);
                    }

                    // Example with Qty 2, UnitPriceE 10, ItemDiscount 0.5 and rate 1.5: quantity
                    // adds 2, amount adds 10*2*1.5=30 and discount adds 0.5*2*1.5=1.5. The table's
                    // Amount and Discount cells use the same formulas.
                    top.add(1, rs.doubleValue("Qty"));
                    top.add(2, rs.doubleValue("UnitPriceE") * rs.doubleValue("Qty") * CurrencyRate);
                    top.add(3, rs.doubleValue("ItemDiscount") * rs.doubleValue("Qty") * CurrencyRate);

                    if (iRP == 1) {

                        // Rows with CustomerID 0 show the ID and escaped merged name as plain
                        // text. Other rows link to the customer details page. Dates are built by
                        // joining the date column and its underscore-suffixed partner with a space
                        // before formatting.
                        ApplicationHelper.appendHtml(sb, "<tr>"
                                + "<td><a  onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + rs.getString("InvoiceID") + "&rto=1" + "&del=" + (deleted ? "1" : "") + "','Print " + session.getInvoiceLabel() + ":" + rs.getString("InvoiceID") + "')\" "
                                + "title=\"View Details/Print ID:" + rs.getString("InvoiceID") + "\">" + "" + rs.getString("InvoiceID") + "</a>"
                                + "</td>"
                                + "<td>" + ((rs.getInt("CustomerID") == 0) ? rs.getString("CustomerID") + " : " + escapeText(rs.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " with ID:" + rs.getString("CustomerID") + "\">" + escapeText(rs.getString("CustomerNameMerged")) + "</a>") + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + ((canViewSupplied) ? "<td>" + (rs.getInt("Supplied") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Rendered\" alt=\"1\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>")
                                + "</td>" : "")
                                + "<td>" + (rs.getInt("Paid") == 1 ? "<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>")
                                + "</td>"
                                + "<td>" + escapeText(rs.getString("Service")) + "</td>\n"
                                + "<td>" + escapeText(rs.getString("Note")) + "</td>\n"
                                + "<td>" + ApplicationHelper.formatCount(rs.doubleValue("Qty")) + "</td>"
                                + ((session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<td>" + ApplicationHelper.formatMoney(rs.doubleValue("ItemDiscount") * rs.doubleValue("Qty") * CurrencyRate, session.getCurrencySymbol(Currency)) + "</td>"
                                        + "<td>" + ApplicationHelper.formatCount(rs.getDouble("DPercent")) + "</td>" : "")
                                + "<td>" + ApplicationHelper.formatMoney(rs.doubleValue("UnitPriceE") * CurrencyRate, session.getCurrencySymbol(Currency)) + "</td>"
                                + "<td>" + ApplicationHelper.formatMoney(rs.doubleValue("UnitPriceE") * rs.doubleValue("Qty") * CurrencyRate, session.getCurrencySymbol(Currency)) + "</td>"
                                + "<td>" + rs.getString("ServiceID") + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + escapeText(session.getUserName(rs.getInt("UserID"))) + "</td>"
                                + ((session.getIntSetting("UseProductsAttributes") == 1) ? "<td>" + escapeText(rs.getString("Category")) + "</td>" : "")
                                + "");

                        if (viewHeader) {
                            // Each custom column is read from rs by the name in cuFParams[0][x]
                            // and rendered according to the type code in cuFParams[1][x]. The
                            // cell's header and type attributes repeat both values.
                            int fieldCount = ApplicationHelper.getFieldCount(cuFParams[0]);

                            for (int x = 0; x < fieldCount; x++) {
                                String sCustFields = "";
                                String fieldType = cuFParams[1][x];

                                switch (fieldType) {
                                    //numbers
                                    case "1":
                                        sCustFields = ApplicationHelper.formatDecimal(rs.doubleValue(cuFParams[0][x]), 2);
                                        break;

                                    //DATE TIME
                                    case "3":
                                        // Date-time custom fields take their date from the custom
                                        // column but their time from DateTimeWritten_, the
                                        // written-time column of the row.
                                        sCustFields = ApplicationHelper.formatDateTimePair(session.dateFormat, session.getTimeZone(), rs.getString(cuFParams[0][x]), rs.getString("DateTimeWritten_"));
                                        break;

                                    //DATE
                                    case "4":
                                        sCustFields = ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString(cuFParams[0][x]));
                                        break;

                                    //yes/no
                                    case "2":
                                        sCustFields = rs.getString(cuFParams[0][x]);
                                        if (iRP == 1) {
                                            // Yes/no fields render a check icon only for the exact
                                            // string "1". Any other value, including "0", renders
                                            // the cross icon.
                                            if (sCustFields.equals("1")) {
                                                sCustFields = "<i class=\"taskicon fa fa-check \" alt=\"" + 1 + "\" />";
                                            } else {
                                                sCustFields = "<i class=\"taskicon fa fa-times-circle \" alt=\"" + 0 + "\" />";
                                            }
                                        }
                                        break;

                                    //status
                                    case "5":
                                        sCustFields = rs.getString(cuFParams[0][x]);
                                        if (iRP == 1) {
                                            // Status fields map "1" to a completed icon and "0" to
                                            // an in-progress icon. Every other value falls to the
                                            // "Not Yet" icon.
                                            if (sCustFields.equals("1")) {

                                                sCustFields = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                            } else {

                                                if (sCustFields.equals("0")) {
                                                    sCustFields = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";

                                                } else {
                                                    sCustFields = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                                }

                                            }
                                        }
                                        break;

                                    // Custom field types other than 1 to 5 are written as escaped
                                    // text.
                                    default:
                                        sCustFields = escapeText(rs.getString(cuFParams[0][x]));
                                }
                                if (iRP == 1) {
                                    ApplicationHelper.appendHtml(sb, "<td header=\"" + cuFParams[0][x] + "\" type=\"" + cuFParams[1][x] + "\" >" + sCustFields + "</td>");
                                }
                            }
                        }

                        // The row closes after the custom cells, so with viewHeader each row has
                        // the same cell count as the header.
                        ApplicationHelper.appendHtml(sb, "</tr>");
                    }
                    if (iRP == 2) {

                        // XML rows carry raw decimals at two places with no currency symbol. The
                        // symbol goes separately in the Currency attribute with a trailing space.
                        // SN is the running row number i.
                        ApplicationHelper.appendHtml(sb, "<Result SN=\"" + i + "\" " + "ID=\"" + rs.getString("ID") + "\" "
                                + "Supplied=\"" + rs.getInt("Supplied") + "\" "
                                + "Paid=\"" + rs.getInt("Paid") + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + escapeText(rs.getString("CustomerNameMerged")) + "\" "
                                + "InvoiceID=\"" + rs.getString("InvoiceID") + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "\" "
                                + "ServiceID=\"" + rs.getString("ServiceID") + "\" "
                                + "Note=\"" + escapeText(rs.getString("Note")) + "\" "
                                + "Service=\"" + escapeText(rs.getString("Service")) + "\" "
                                + "Qty=\"" + ApplicationHelper.formatDecimal(rs.doubleValue("Qty"), 2) + "\" "
                                + "CanRevert=\"" + rowCanRevert + "\" "
                                + "UserID=\"" + rs.getString("UserID") + " : " + escapeText(session.getUserName(rs.getInt("UserID"))) + "\" "
                                + "CategoryID=\"" + escapeText(rs.getString("CategoryID")) + "\" "
                                + "Category=\"" + escapeText(rs.getString("Category")) + "\" "
                                + "Currency=\"" + session.getCurrencySymbol(Currency) + " \" " + "\n"
                                + "Discount=\"" + ApplicationHelper.formatDecimal(rs.doubleValue("ItemDiscount") * rs.doubleValue("Qty") * CurrencyRate, 2) + "\" "
                                + "UnitPrice=\"" + ApplicationHelper.formatDecimal(rs.doubleValue("UnitPrice") * CurrencyRate, 2) + "\" "
                                + "UnitPriceE=\"" + ApplicationHelper.formatDecimal(rs.doubleValue("UnitPriceE") * CurrencyRate, 2) + "\" "
                                + "UnitPriceA=\"" + ApplicationHelper.formatDecimal(rs.doubleValue("UnitPriceA") * CurrencyRate, 2) + "\" "
                                + "Amount=\"" + ApplicationHelper.formatDecimal(rs.doubleValue("UnitPriceE") * rs.doubleValue("Qty") * CurrencyRate, 2) + "\" "
                                + "/>\t");
                    }
                }
                // The result is released once all rows are read and before the totals are written.
                // Nothing below touches rs.
                rs.release();

                if (iRP == 1) {
                    ApplicationHelper.appendHtml(sb, "</tbody></table></div>");
                    // Page navigation and the totals header come after the closed table. The Total
                    // Records figure is i, the row count of this page.
                    ApplicationHelper.appendHtml(sb, ApplicationHelper.pageNavHtml(session, db, queryParts, fullQueryString));
                    ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(session, queryParts,
                            ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatCount(i)));
                }

                if (iRP == 2) {
                    // In XML mode, the record total is written as a Totals element with an empty
                    // Currency attribute, ahead of the per-currency totals.
                    ApplicationHelper.appendHtml(sb, "<Totals Currency=\"" + "" + "\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatCount(i) + "\"/>");
                }

                // Each currency bucket writes its Sum (Qty) and Sum (Amount) totals, plus Sum
                // (Discount) when discounts are enabled. Buckets come out in HashMap iteration
                // order, which Java does not guarantee to be ascending by currency code.
                totals.forEach((BiConsumer<Integer, CurrencyTotals>) (k, top) -> {
                    if (iRP == 1) {
                        ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsRow(session,
                                ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatDecimal(top.get(1), 2)));
                        ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsRow(session,
                                ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatMoney(top.get(2), session.getCurrencySymbol(top.getCurrency()))));
                        if (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsRow(session,
                                    ApplicationHelper.translate(session, "Sum (Discount)"), ApplicationHelper.formatMoney(top.get(3), session.getCurrencySymbol(top.getCurrency()))));
                        }
                    }
                    if (iRP == 2) {
                        ApplicationHelper.appendHtml(sb, "<Totals    Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatDecimal(top.get(1), 2) + "\" />"
                                + "<Totals    Name=\"Sum (Amount)\" " + " Currency=\"" + session.getCurrencySymbol(top.getCurrency()) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(top.get(2), 2) + "\"/> \n"
                        );

                        if (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1) {
                            ApplicationHelper.appendHtml(sb, "<Totals    Name=\"Sum (Discount)\"  Currency=\"" + session.getCurrencySymbol(top.getCurrency()) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(top.get(3), 2) + "\"/> \n");
                        }
                    }
                    // Each accumulator is reset after its values are written, and the map is
                    // cleared afterwards, so no totals outlive this request.
                    top.reset();
                    top = null;
                }
                );
                totals.clear();
                totals = null;

                if (iRP == 2) {
                    // The XML root opened with the paging data is closed only after all Result and
                    // Totals elements, so every mode-2 append must come before this line.
                    ApplicationHelper.appendHtml(sb, "</data>");
                }

                break;
            }
            // Modes 4 and 5 append nothing, so renderPage receives an empty sb for them.
            case 4:
            case 5:
                break;
            // The search form is written for any mode other than 1 to 5. Its field names match the
            // parameters the listing branch reads, so submitting it with a listing mode runs the
            // query.
            default: {

                ApplicationHelper.appendPageHeader(sb, session, scriptName, new String[0]);

                String aggregate = "invoice";
                // Custom-field searching is offered only when isCustFieldFlagged reports true for
                // aggregate invoice with id 22. That choice controls the two-column layout and the
                // showinvaddfield flag.
                boolean custfields = ApplicationHelper.isCustFieldFlagged(aggregate, 22,
                        null, request, sb, session, db);

                if (custfields) {

                    ApplicationHelper.appendHtml(sb, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }

                // The hidden del field keeps deleted mode when the form is submitted again.
                // Without it the result view would drop the deleted flag and its permission check.
                ApplicationHelper.appendHtml(sb, "" + ((deleted == true) ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                ApplicationHelper.writeFormHeader(sb, session);

                String sDateQueryParam = "DateTime";

                if (ApplicationHelper.hasText(ApplicationHelper.findParam(request, "DateObject"))) {
                    sDateQueryParam = ApplicationHelper.readParam(request, "DateObject");
                }

                // The None/Ignore radio sends -1, which the listing branch uses to blank all
                // dates. It is never pre-checked, unlike the two column choices.
                ApplicationHelper.appendRow(sb, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (ApplicationHelper.matchesValue(sDateQueryParam, "DateTime") ? "checked" : "") + "    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  "
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" " + (ApplicationHelper.matchesValue(sDateQueryParam, "DateTimeWritten") ? "checked" : "") + " />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + ApplicationHelper.translate(session, "None") + "/" + ApplicationHelper.translate(session, "Ignore") + " " + ApplicationHelper.translate(session, "Date") + " \n");

                String vcCurrency = "";

                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Currency"))) {
                    vcCurrency = ApplicationHelper.readParam(request, "Currency");
                }

                ApplicationHelper.writeCurrencySelect(sb, session, vcCurrency);
                ApplicationHelper.writeLocationPicker(sb, session);

                String userID = "";
                String custmeta = "";
                String qty = "";
                String vcSearchNote = "";

                // Previous filter values are read back from the request and passed to each picker
                // or text field, so a returning search keeps its inputs filled.
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "CustomerID"))) {
                    custmeta = ApplicationHelper.readParam(request, "CustomerID");
                }
                ApplicationHelper.writePicker(sb, session, "customerpicker", "CustomerID", custmeta, ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[0]);

                String vcName = "";

                // The walk-in name field sets AnonymousName, which in the listing branch forces
                // CustomerID to 0.
                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "AnonymousName"))) {
                    vcName = ApplicationHelper.readParam(request, "AnonymousName");
                }

                ApplicationHelper.writeTextField(sb, session, "AnonymousName", vcName, ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getClientLabel()));

                String invoiceID = "";

                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "InvoiceID"))) {
                    invoiceID = ApplicationHelper.readParam(request, "InvoiceID");
                }

                ApplicationHelper.writeTextField(sb, session, "InvoiceID", invoiceID, ApplicationHelper.translate(session, session.getInvoiceLabel()) + "-ID");
                String serviceID = "";

                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "ServiceID"))) {
                    serviceID = ApplicationHelper.readParam(request, "ServiceID");
                }

                ApplicationHelper.writePicker(sb, session, "servicepicker", "ServiceID", serviceID,
                        ApplicationHelper.translate(session, session.getServiceLabel()) + "-ID", new String[0]);

                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Note"))) {
                    vcSearchNote = ApplicationHelper.readParam(request, "Note");
                }

                ApplicationHelper.writeTextField(sb, session, "Note", vcSearchNote, ApplicationHelper.translate(session, session.getServiceLabel()) + " " + ApplicationHelper.translate(session, session.getNoteLabel()));

                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.writeProductAttributes(sb, scriptName, session);
                }

                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "Qty"))) {
                    qty = ApplicationHelper.readParam(request, "Qty");
                }

                ApplicationHelper.writeTextField(sb, session, "Qty", qty, ApplicationHelper.translate(session, "Qty"));

                // The empty first option sends an empty Paid value, which leaves Paid out of
                // params and so applies no paid filter.
                ApplicationHelper.appendRow(sb, session, ApplicationHelper.translate(session, "Paid"),
                        "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option><option value=\"1\">" + ApplicationHelper.translate(session, "YES") + "</option>"
                        + "<option value=\"0\">" + ApplicationHelper.translate(session, "Pending") + "</option></select>");

                // The Supplied filter is wrapped in a div hidden with display:none when
                // getRenderedHidden()==1, matching the hidden Ren column in the listing.
                ApplicationHelper.appendHtml(sb, "<div style=\"" + ((session.getRenderedHidden() == 1) ? "display:none;" : "") + "\">");

                ApplicationHelper.appendRow(sb, session, ApplicationHelper.translate(session, "Rendered"),
                        "<select class=\"form-control\" name=\"Supplied\"  >"
                        + "<option value='' >" + ApplicationHelper.translate(session, "Any") + "</option><option value='1' >" + ApplicationHelper.translate(session, "YES") + "</option>"
                        + "<option value='0'>" + ApplicationHelper.translate(session, "NO") + "</option></select>");

                ApplicationHelper.appendHtml(sb, "</div>");

                String unitPrice = "";

                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "UnitPrice"))) {
                    unitPrice = ApplicationHelper.readParam(request, "UnitPrice");
                }

                ApplicationHelper.writeTextField(sb, session, "UnitPrice", unitPrice, ApplicationHelper.translate(session, "Unit Price"));

                if (ApplicationHelper.isSet(ApplicationHelper.findParam(request, "UserID"))) {
                    userID = ApplicationHelper.readParam(request, "UserID");
                }

                ApplicationHelper.writePicker(sb, session, "userpicker", "UserID", userID, ApplicationHelper.translate(session, session.getUserLabel()) + "-ID", new String[0]);

                // Closes the first column, emits showinvaddfield=1 so the listing turns on custom
                // fields, and opens the second column for the custom-field inputs written with id
                // 2.
                if (custfields) {
                    ApplicationHelper.appendHtml(sb, "<input type='hidden' name='showinvaddfield' value='1'/></div>"
                            + "<div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    ApplicationHelper.writeCustFieldSearchInputs(aggregate, 2, null, request, sb, session, db);
                    ApplicationHelper.appendHtml(sb, "</div></div>");
                }

                ApplicationHelper.writePageFooter(sb, session, scriptName);
                break;
            }
        }

        // The title reads View, then DELETED when in deleted mode, then Rendered and the session's
        // service label with an s. iRP is passed on, along with the title and sb.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + ((deleted == true) ? " " + ApplicationHelper.translate(session, "DELETED") + " " : "") + " " + ApplicationHelper.translate(session, "Rendered") + " " + session.getServiceLabel() + "s", sb, iRP);
    }

    // Replaces &, <, >, double and single quotes with entities so that row text can sit inside
    // element content and quoted attributes. For example a<b & "c" becomes a&lt;b &amp;
    // &quot;c&quot;. A null value passes through String.valueOf and is written as the text null.
    private static String escapeText(String value) {
        String s = String.valueOf(value);
        StringBuilder out = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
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

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the same string as the servlet name in the WebServlet annotation.
        return "Sales_InvoiceViewItems";
    }

}
