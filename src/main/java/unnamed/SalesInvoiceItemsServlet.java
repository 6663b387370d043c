/*
 * Builds a paged report of sold invoice line items, or the search form that requests it. Which one
 * depends on rpMode. In report modes, renderPage checks access, gathers request filters into a map
 * and hands the map to SqlBuilder for the SELECT. It then appends ordering and paging, and streams
 * each row into one shared StringBuilder as an HTML table (rpMode 1) or XML (rpMode 2), summing
 * quantity, amount and discount per currency in CurrencyTotals. Whatever any branch wrote to the
 * buffer goes, with rpMode, to ApplicationHelper.renderPage at the end. escapeMarkup
 * entity-encodes database text before it is placed in markup or attributes.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp-suffixed path map to this class, so either URL reaches the same
 * renderPage.
 */
@WebServlet(name = "Sales_InvoiceViewItems_Pro", urlPatterns = { "/Sales_InvoiceViewItems_Pro", "/Sales_InvoiceViewItems_Pro.jsp" })
public class SalesInvoiceItemsServlet extends ApplicationServlet {

    // Dispatches on rpMode. Values 1, 2 and 3 run the filtered query, 4 and 5 add nothing, and any
    // other value builds the search form. Every path falls through to the single
    // ApplicationHelper.renderPage call at the bottom, which receives the buffer and the mode. In
    // mode 3 the query runs and totals are summed, but none of the mode-1 or mode-2 output
    // branches append anything.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, DbConnection conn, final UserSession session) {
        // Set only after the del parameter is present and the extra "220" access check has run. It
        // is then passed to the query builder, added to print links, forces canReverse to "0" and
        // adds DELETED to the page title.
        boolean del = false;
        // These are left unassigned here and set only in the branch that uses them.
        // fkeyUnregistered holds the Supplied filter value in the report branch, but the Supplied
        // select markup in the form branch. temp and divid are used only by the form.
        String startDate, stopDate, startTime, stopTime, dat, fkeyUnregistered, temp, divid;
        String wareHouse, wareHouseID, Qty, custID, userID, productID, unitPrice, note, invoiceID;

        // The request-level check runs first for every mode. The "13" check follows, and the "220"
        // check is added only when del is requested, so viewing deleted items needs one more grant
        // than the normal view.
        ApplicationHelper.checkAccess(request, response, session, conn);

        ApplicationHelper.checkAccess(request, session, conn, "13", true);
        if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "del"))) {
            ApplicationHelper.checkAccess(request, session, conn, "220", true);
            del = true;
        }

        // The script name is used as the form action and is passed to the attribute pickers, so
        // the form posts back to this same mapping.
        String aURL = ApplicationHelper.getScriptName(request);

        // buffer collects all output for every mode. details carries the StockID filter in the
        // report branch.
        StringBuilder buffer = new StringBuilder();
        String details = "";

        // Selects the output kind. See the dispatch described on renderPage.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
        case 1:
        case 2:
        case 3: {

            // Normalises the flag: only an exact 1 turns custom-field columns on. For example, 2
            // or an empty value gives 0.
            int showinvaddfield = ApplicationHelper.getIntParam(request, "showinvaddfield") == 1 ? 1 : 0;

            // read the search parameters
            startDate = ApplicationHelper.getStartDate(request, session);
            // The four date/time bounds come from the request or session. They may be blanked
            // below when dates are to be ignored.
            stopDate = ApplicationHelper.getStopDate(request, session);
            startTime = ApplicationHelper.getStartDateTime(request, session);
            stopTime = ApplicationHelper.getStopDateTime(request, session);
            // The default location is added to the filter map alongside session.locationIds. Both
            // keys can be present at once.
            String LocationID = ApplicationHelper.getDefaultLocationId(request, session, conn);
            // When the option is 1, each amount is multiplied by the row's ToGCRate and summed
            // into a single bucket 0. Any other value keeps each row's own currency with rate 1.
            int currTypeOption = ApplicationHelper.getCurrencyOption(request);
            ApplicationHelper.getExtraColumns(currTypeOption);

            // Each filter starts empty and is replaced only when the matching request parameter
            // passes hasValue. dat defaults to "DateTime", so the date range applies to the value
            // date unless DateObject says otherwise.
            wareHouse = "";
            wareHouseID = "";
            Qty = "";
            custID = "";
            invoiceID = "";
            userID = "";
            productID = "";
            unitPrice = "";
            note = "";
            dat = "DateTime";
            String suppID = "";
            String categID = "";
            String classID = "";
            String currency = "";
            String Paid = "";

            // DateObject overrides the default column only when the parameter is present. The form
            // offers DateTime, DateTimeWritten or -1.
            if (ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "DateObject"))) {
                dat = ApplicationHelper.getParamString(request, "DateObject");
            }

            // "-1" is the form's None/Ignore Date choice. It blanks all four bounds before they
            // reach the filter map, although DateObject itself is still added as "-1".
            if (dat.equalsIgnoreCase("-1")) {
                startDate = "";
                stopDate = "";
                startTime = "";
                stopTime = "";
            }
            // WareHouse and WareHouseID are read independently, and both can end up in the filter
            // map together.
            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "WareHouse"))) {
                wareHouse = ApplicationHelper.getParamString(request, "WareHouse");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "WareHouseID"))) {
                wareHouseID = ApplicationHelper.getParamString(request, "WareHouseID");
            }

            // This value can be overwritten below by "0" when a walk-in name is given.
            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "CustomerID"))) {
                custID = ApplicationHelper.getParamString(request, "CustomerID");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "InvoiceID"))) {
                invoiceID = ApplicationHelper.getParamString(request, "InvoiceID");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Currency"))) {
                currency = ApplicationHelper.getParamString(request, "Currency");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "ProductID"))) {
                productID = ApplicationHelper.getParamString(request, "ProductID");
            }

            // The StockID parameter is stored in details, but it still goes into the map under the
            // key StockID.
            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "StockID"))) {
                details = ApplicationHelper.getParamString(request, "StockID");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "UserID"))) {
                userID = ApplicationHelper.getParamString(request, "UserID");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Note"))) {
                note = ApplicationHelper.getParamString(request, "Note");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Qty"))) {
                Qty = ApplicationHelper.getParamString(request, "Qty");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "UnitPrice"))) {
                unitPrice = ApplicationHelper.getParamString(request, "UnitPrice");
            }

            // Supplied is kept in fkeyUnregistered. The form sends '', '1' or '0' for it, and an
            // empty value leaves it blank here.
            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Supplied"))) {
                fkeyUnregistered = ApplicationHelper.getParamString(request, "Supplied");
            } else {
                fkeyUnregistered = "";
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "SupplierID"))) {
                suppID = ApplicationHelper.getParamString(request, "SupplierID");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "CategoryID"))) {
                categID = ApplicationHelper.getParamString(request, "CategoryID");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "ClassID"))) {
                classID = ApplicationHelper.getParamString(request, "ClassID");
            }

            // The Paid select in the form sends '', '1' or '0'. Only a value passing hasValue is
            // taken.
            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Paid"))) {
                Paid = ApplicationHelper.getParamString(request, "Paid");
            }
            String anonymousName = "";
            boolean isAnonymous = false;
            // A walk-in name replaces any CustomerID with "0" and sets isAnonymous for the query
            // builder. Rows with customer 0 later render as plain text rather than a customer
            // link.
            if (ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "AnonymousName"))) {
                anonymousName = ApplicationHelper.getParamString(request, "AnonymousName");
                custID = "0";
                isAnonymous = true;
            }

            // Only values passing isPresent become filters, so each key appears at most once. A
            // later put with the same key replaces the earlier value; the UserID override below
            // relies on this.
            Map<String, String> selectDetails = new HashMap<String, String>();
            if (ApplicationHelper.isPresent(invoiceID)) selectDetails.put("InvoiceID", invoiceID);
            if (ApplicationHelper.isPresent(custID)) selectDetails.put("CustomerID", custID);
            if (ApplicationHelper.isPresent(anonymousName)) selectDetails.put("AnonymousName", anonymousName);
            if (ApplicationHelper.isPresent(fkeyUnregistered)) selectDetails.put("Supplied", fkeyUnregistered);
            if (ApplicationHelper.isPresent(suppID)) selectDetails.put("SupplierID", suppID);
            if (ApplicationHelper.isPresent(LocationID)) selectDetails.put("LocationID", LocationID);
            if (ApplicationHelper.isPresent(session.locationIds)) selectDetails.put("LocationIDs", session.locationIds);
            if (ApplicationHelper.isPresent(details)) selectDetails.put("StockID", details);
            if (ApplicationHelper.isPresent(userID)) selectDetails.put("UserID", userID);
            if (ApplicationHelper.isPresent(productID)) selectDetails.put("ProductID", productID);
            if (ApplicationHelper.isPresent(note)) selectDetails.put("Note", note);
            if (ApplicationHelper.isPresent(currency)) selectDetails.put("Currency", currency + "");
            if (ApplicationHelper.isPresent(Qty)) selectDetails.put("Qty", Qty);
            if (ApplicationHelper.isPresent(unitPrice)) selectDetails.put("UnitPrice", unitPrice);
            if (ApplicationHelper.isPresent(wareHouse)) selectDetails.put("WareHouse", wareHouse);
            if (ApplicationHelper.isPresent(wareHouseID)) selectDetails.put("WareHouseID", wareHouseID);
            if (ApplicationHelper.isPresent(startDate)) selectDetails.put("startDate", startDate);
            if (ApplicationHelper.isPresent(stopDate)) selectDetails.put("stopDate", stopDate);
            // dat is put even when it is "-1", so the query builder can see the ignore-date choice
            // as well as the missing bounds.
            if (ApplicationHelper.isPresent(dat)) selectDetails.put("DateObject", dat);
            if (ApplicationHelper.isPresent(startTime)) selectDetails.put("startTime", startTime);
            if (ApplicationHelper.isPresent(stopTime)) selectDetails.put("stopTime", stopTime);
            if (ApplicationHelper.isPresent(categID)) selectDetails.put("CategoryID", categID);
            if (ApplicationHelper.isPresent(classID)) selectDetails.put("ClassID", classID);
            if (ApplicationHelper.isPresent(Paid)) selectDetails.put("Paid", Paid);

            // Without permission 244, the UserID filter is forced to the session user and replaces
            // any requested UserID. For example, a request for UserID 7 made by user 12 is
            // filtered on 12.
            if (!session.hasPermission(244)) {
                selectDetails.put("UserID", session.getUserId() + "");
            }

            // Supplies the select-column list and the limit clause used to page the query.
            QueryParts queryParts = ApplicationHelper.createPaging(request, session);

            String strQuery;
            // With custom fields on, the first builder flag is true and the custom-field SQL is
            // appended straight after. Both must come before the ORDER BY and limit added below.
            if (showinvaddfield != 0) {
                strQuery = "SELECT " + queryParts.getColumns() +
                           SqlBuilder.invoiceProductItemsQuery(true, true, isAnonymous, del, selectDetails);
                String custFldQuery = ApplicationHelper.buildCustomFieldQuery("invoice", 4, null, request, buffer, session, conn);
                strQuery += custFldQuery;
            } else {
                strQuery = "SELECT " + queryParts.getColumns() +
                           SqlBuilder.invoiceProductItemsQuery(false, true, isAnonymous, del, selectDetails);
            }

            // ORDER BY must precede the limit text for valid SQL. Ordering on ID keeps the rows
            // split consistently across pages.
            strQuery += " order by `ID` asc";
            strQuery += " " + queryParts.limit;

            // pt counts rows read on this page. It becomes the SN of each XML row and the Total
            // Records figure.
            final QueryResult result = conn.executeQuery(strQuery);
            int i = 0;
            int pt = 0;
            // canReverse is "1" only with permission 149 and is forced back to "0" for
            // deleted-item views. It is reported only in the XML preamble.
            final boolean canReverseTrans = session.hasPermission(149);
            String canReverse = "0";
            if (canReverseTrans) canReverse = "1";
            // Hidden Supplied in the session drops the Sup header and cells, and reports
            // CanViewSupplied as 0 in XML.
            String viewsuplied = "1";
            if (session.getSuppliedHidden() == 1)
                viewsuplied = "0";
            if (del) canReverse = "0";
            // Receives the complete query text, including its limit clause, together with the
            // paging state.
            ApplicationHelper.countTotalRows(session, conn, queryParts, strQuery);
            boolean hasCustFields = false;
            String[] custFldNames = null;
            String[] custFldTypes = null;

            // Custom-field columns need both the showinvaddfield flag and this check. With the
            // flag off, hasCustFields stays false and the name and type arrays stay null.
            if (showinvaddfield != 0)
                hasCustFields = ApplicationHelper.isCustFieldFlagged("invoice", 55, null, request, buffer, session, conn);

            // The header order here must match the row cells written inside the loop. Optional
            // columns (Sup, Discount with %, the two attribute columns) are controlled by the same
            // conditions in both places, so columns stay aligned.
            if (rpMode == 1) {
                ApplicationHelper.appendHtml(buffer, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >");
                ApplicationHelper.appendHtml(buffer, "<thead>");
                ApplicationHelper.appendHtml(buffer, "<tr>"); //print header
                ApplicationHelper.appendHtml(buffer, "<th class=\"notaggregateable\" st=\"1\" >" + ApplicationHelper.translate(session, session.getInvoiceLabel()) + " ID" + "</th>");
                ApplicationHelper.appendHtml(buffer, "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustomerLabel()) + "</th>");
                ApplicationHelper.appendHtml(buffer, "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + "</th>");
                ApplicationHelper.appendHtml(buffer, ((viewsuplied.equals("1")) ? "<th title=\"" + ApplicationHelper.translate(session, "Supplied") + "\" st=\"0\" >" + ApplicationHelper.translate(session, "Sup") + "</th>" : ""));
                ApplicationHelper.appendHtml(buffer, "<th title=\"" + ApplicationHelper.translate(session, "Paid") + "\" st=\"0\">PD</th>");
                ApplicationHelper.appendHtml(buffer, "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>");
                ApplicationHelper.appendHtml(buffer, "<th st=\"0\">" + session.getNoteLabel() + "</th>");
                ApplicationHelper.appendHtml(buffer, "<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(session, "Qty") + "</th>");
                // The discount setting adds two headers, Discount and %, matching the two cells
                // written per row.
                ApplicationHelper.appendHtml(buffer, ((session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1) ? "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Discount") + "</th><th st=\"1\">%</th>" : ""));
                ApplicationHelper.appendHtml(buffer, "<th st=\"2\">" + ApplicationHelper.translate(session, "Unit Price") + "</th>");
                ApplicationHelper.appendHtml(buffer, "<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(session, "Amount") + "</th>");
                ApplicationHelper.appendHtml(buffer, "<th st=\"1\">" + ApplicationHelper.translate(session, "Stock") + " ID</th>");
                ApplicationHelper.appendHtml(buffer, "<th title=\"" + ApplicationHelper.translate(session, session.getProductLabel()) + " ID\" st=\"1\">PID</th>");
                ApplicationHelper.appendHtml(buffer, "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>");

                ApplicationHelper.appendHtml(buffer, "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session, "Date/Time Written") + "</th>");
                ApplicationHelper.appendHtml(buffer, "<th title=\"" + ApplicationHelper.translate(session, "Written By") + "\" st=\"1\" >UID</th>");
                // The attributes setting adds the Category and Class columns, labelled with the
                // session's attribute labels.
                ApplicationHelper.appendHtml(buffer, ((session.getSettingInt("UseProductsAttributes") == 1) ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getAttr1Label()) + "</th><th st=\"0\">" + ApplicationHelper.translate(session, session.getAttr2Label()) + "</th> \n" : ""));
                ApplicationHelper.appendHtml(buffer, "<th title=\"" + ApplicationHelper.translate(session, session.getSupplierLabel()) + " ID\" st=\"0\">SID</th>");
                ApplicationHelper.appendHtml(buffer, "");

                // Row 0 of the layout holds the field names and row 1 their type codes. They are
                // fetched only here, which is the only mode that reads them in the loop.
                if (hasCustFields) {
                    String[][] custFieldInfo = ApplicationHelper.getCustFieldLayoutFor("invoice", 52, null, request, buffer, session, conn);
                    custFldNames = custFieldInfo[0];
                    custFldTypes = custFieldInfo[1];
                }
                ApplicationHelper.appendHtml(buffer, "</tr></thead><tbody>");
            }

            String buf1 = "";
            // The XML preamble carries paging data and settings flags before any Result element.
            // The del element is empty when not viewing deleted items.
            if (rpMode == 2) {
                buf1 += "<data>";
                buf1 += "" + ApplicationHelper.pageNavXml(session, conn, queryParts, strQuery);
                buf1 += "<SD>" + session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") + "</SD>";
                buf1 += "<PA>" + session.getSettingInt("UseProductsAttributes") + "</PA>";
                buf1 += "<CanRevertTransactions>" + canReverse + "</CanRevertTransactions>";
                buf1 += "<CanViewSupplied>" + viewsuplied + "</CanViewSupplied>";
                buf1 += "<del>" + ((del) ? "1" : "") + "</del>";

                ApplicationHelper.appendHtml(buffer, buf1);
            }
            // One accumulator per currency index, created the first time that index appears.
            final Map<Integer, CurrencyTotals> currMap = new HashMap<>();
            CurrencyTotals currTaps = null;

            // Each row adds to its currency totals in every report mode, including 3. Output is
            // then written only for mode 1 or mode 2.
            while (result.next()) {
                if (i == 1) i = 0;
                else i = 1;
                pt++;

                String CanRev = "0";
                int currTypeIndex = 0;
                float exchRate = 1;

                // With option 1 all rows share index 0 and their ToGCRate. Otherwise the row's
                // Currency column is the key and exchRate stays 1.
                switch (currTypeOption) {
                case 1:
                    currTypeIndex = 0;
                    exchRate = result.getFloatByLabel("ToGCRate");
                    break;
                default://origin currency
                    currTypeIndex = result.getInt("Currency");
                    break;
                }

                // For example, rows with currencies 1, 1 and 2 produce two accumulators, and the
                // first accumulator receives two rows.
                currTaps = currMap.get(currTypeIndex);
                if (currTaps == null) {
                    currTaps = new CurrencyTotals(currTypeIndex);
                    currMap.put(currTypeIndex, currTaps);
                }

                // Slot 1 sums quantity, slot 2 sums the Amount column, and slot 3 sums
                // ItemDiscount × Qty; slots 2 and 3 are scaled by exchRate. For example, Qty 4,
                // ItemDiscount 0.25 and rate 2 add 2.0 to slot 3.
                currTaps.add(1, result.getDoubleByLabel("Qty"));
                currTaps.add(2, result.getDoubleByLabel("Amount") * exchRate);
                currTaps.add(3, (result.getDoubleByLabel("ItemDiscount") * result.getDoubleByLabel("Qty")) * exchRate);

                if (rpMode == 1) {

                    ApplicationHelper.appendHtml(buffer, "<tr>"); //print id
                    // The print link passes del as "1" or as empty, so the printer opens the same
                    // deleted or live view.
                    ApplicationHelper.appendHtml(buffer, "<td>" + "<a onclick=\"loadPrintPop(\'Sales_InvoicePrinter.jsp?_durl=1&ID=" + result.getString("InvoiceID") + "&rto=1&del=" + ((del) ? "1" : "") + "','Print " + session.getInvoiceLabel() + ":" + result.getString("InvoiceID") + "\')\" title=\"View Details/Print  ID:" + result.getString("InvoiceID") + "\">" + "" + result.getString("InvoiceID") + "" + "</a>" + "</td>");
                    // Customer 0, used for walk-ins, shows as "0 : name" without a link. Any other
                    // ID links to the customer details.
                    ApplicationHelper.appendHtml(buffer, "<td>" + ((result.getInt("CustomerID") == 0) ? result.getString("CustomerID") + " : " + escapeMarkup(result.getString("CustomerNameMerged")) : "<a href=\"Cust_Details.jsp?_durl=1&ID=" + result.getString("CustomerID") + "\" title=\"" + ApplicationHelper.translate(session, "Details of") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " with ID:" + result.getString("CustomerID") + "\">" + escapeMarkup(result.getString("CustomerNameMerged")) + "</a>") + "</td>");
                    // The date and time columns are joined with a space before formatting. The
                    // same pattern is used for DateTimeWritten.
                    ApplicationHelper.appendHtml(buffer, "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeFormat(), result.getString("DateTime") + " " + result.getString("DateTime_")) + "</td>");
                    ApplicationHelper.appendHtml(buffer, ((viewsuplied.equals("1")) ? "<td>" + ((result.getInt("Supplied") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Supplied\" alt=\"1\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"0\"/>") + "</td>" : ""));
                    ApplicationHelper.appendHtml(buffer, "<td>" + ((result.getInt("Paid") == 1) ? "<i class=\"taskicon green fa fa-check \" title=\"Yes\"  alt=\"Yes\"/>" : "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"  alt=\"No\"/>") + "</td>");
                    ApplicationHelper.appendHtml(buffer, "<td>" + escapeMarkup(result.getString("Product")) + "</td>\t\n");
                    ApplicationHelper.appendHtml(buffer, "<td>" + escapeMarkup(result.getString("Note")) + "</td>\t\n");
                    ApplicationHelper.appendHtml(buffer, "<td>" + ApplicationHelper.formatQuantity(result.getDoubleByLabel("Qty"), result.getString("Measure")) + "</td>");
                    // Writes two cells, matching the two discount headers. The discount is
                    // ItemDiscount × Qty × rate, the same value added to slot 3.
                    ApplicationHelper.appendHtml(buffer, (session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + ApplicationHelper.formatCurrency((result.getDoubleByLabel("ItemDiscount") * result.getDoubleByLabel("Qty")) * exchRate, session.getCurrencySymbol(currTypeIndex)) + "</td>" + "<td>" + ApplicationHelper.formatNumber(result.getDouble("DPercent")) + "</td>" : ""));

                    ApplicationHelper.appendHtml(buffer, "<td>" + ApplicationHelper.formatCurrency((result.getDoubleByLabel("UnitPriceE")) * exchRate, session.getCurrencySymbol(currTypeIndex)) + "</td>");
                    // The row amount is UnitPriceE × Qty × rate. For example, 2.50 × 4 × 1 gives
                    // 10.00.
                    ApplicationHelper.appendHtml(buffer, "<td>" + ApplicationHelper.formatCurrency((result.getDoubleByLabel("UnitPriceE") * result.getDoubleByLabel("Qty")) * exchRate, session.getCurrencySymbol(currTypeIndex)) + "</td>");

                    ApplicationHelper.appendHtml(buffer, "<td>" + "<a href=\"StockCard.jsp?_durl=1&ID=" + result.getString("StockID") + "\" title=\"View Stock Card/History\">" + "" + result.getString("StockID") + "" + "</a>" + "</td>");
                    ApplicationHelper.appendHtml(buffer, "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID=" + result.getString("ProductID") + "\" title=\"Details of Product with ID:" + result.getString("ProductID") + "\">" + "" + result.getString("ProductID") + "" + "</a>" + "</td>");
                    ApplicationHelper.appendHtml(buffer, "<td>" + escapeMarkup(result.getString("WareHouse")) + "</td>");
                    ApplicationHelper.appendHtml(buffer, "<td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeFormat(), result.getString("DateTimeWritten") + " " + result.getString("DateTimeWritten_")) + "</td>");

                    // Shows the raw user ID followed by the name the session resolves for it.
                    ApplicationHelper.appendHtml(buffer, "<td>" + result.getString("UserID") + " : " + escapeMarkup(session.getUserName(result.getInt("UserID"))) + "</td>");
                    ApplicationHelper.appendHtml(buffer, ((session.getSettingInt("UseProductsAttributes") == 1) ? "<td>" + escapeMarkup(result.getString("Category")) + "</td><td>" + escapeMarkup(result.getString("Class")) + "</td>" : ""));
                    ApplicationHelper.appendHtml(buffer, "<td>" + "<a  href=\"Supp_Details.jsp?_durl=1&ID=" + result.getString("SupplierID") + "\" title=\"Details of " + session.getSupplierLabel() + " with ID:" + result.getString("SupplierID") + "\">" + "" + result.getString("SupplierID") + "" + "</a>" + "</td>\t");

                    ApplicationHelper.appendHtml(buffer, "");
                    // One cell is written per custom field, in layout order, after the fixed
                    // columns. This matches the custom-field headers produced when the layout was
                    // fetched.
                    if (hasCustFields) {
                        int q = ApplicationHelper.countColumns(custFldNames);
                        for (int z = 0; z < q; z++) {
                            String _txt = "";
                            // Type codes select the formatting. "4" is a date, "3" a date-time,
                            // "1" a two-decimal number, "2" a yes/no flag and "5" a three-state
                            // status; any other code is escaped text.
                            switch (custFldTypes[z]) {
                            case "4":
                                _txt = ApplicationHelper.formatDate(session.dateFormat, session.getTimeFormat(), result.getString(custFldNames[z]));
                                break;
                            case "3":
                                String datevals = result.getString(custFldNames[z]);
                                // Type 3 also passes the row's DateTimeWritten_ time to the
                                // formatter together with the field value.
                                _txt = ApplicationHelper.formatDateTimeValues(session.dateFormat, session.getTimeFormat(), datevals, result.getString("DateTimeWritten_"));
                                break;
                            case "1":
                                _txt = ApplicationHelper.formatDecimal(result.getDoubleByLabel(custFldNames[z]), 2);
                                break;
                            case "2":
                                _txt = result.getString(custFldNames[z]);
                                // This loop runs only inside the mode-1 branch, so the icon
                                // replacement always applies here. A value of "1" shows a check
                                // and anything else a cross.
                                if (rpMode == 1) {
                                    if (_txt.equals("1")) {
                                        _txt = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    } else {
                                        _txt = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                    }
                                }
                                break;
                            // "1" means completed, "0" in progress, and any other value, including
                            // empty, shows as not yet.
                            case "5":
                                _txt = result.getString(custFldNames[z]);
                                if (rpMode == 1) {
                                    if (_txt.equals("1")) {
                                        _txt = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                    } else {
                                        if (_txt.equals("0")) {
                                            _txt = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                        } else {
                                            _txt = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                        }
                                    }
                                }
                                break;
                            default:
                                _txt = escapeMarkup(result.getString(custFldNames[z]));
                                break;
                            }
                            if (rpMode == 1) {
                                // The header and type attributes carry each field's name and code
                                // alongside its cell.
                                ApplicationHelper.appendHtml(buffer, "<td header=\"" + custFldNames[z] + "\" type=\"" + custFldTypes[z] + "\" >" + _txt + "</td>");
                            }
                        }
                    }
                    ApplicationHelper.appendHtml(buffer, "</tr>");
                }

                // Each row becomes one self-closing Result element. SN is the 1-based position of
                // the row on this page.
                if (rpMode == 2) {
                    String buf = "";
                    buf = "<Result SN=\"" + pt + "\" " + "ID=\"" + result.getString("ID") + "\" " + "Supplied=\"" + result.getInt("Supplied") + "\" " + "Paid=\"" + result.getInt("Paid") + "\" ";
                    buf += "CustomerID=\"" + result.getString("CustomerID") + "\" " + "CustomerName=\"" + escapeMarkup(result.getString("CustomerNameMerged")) + "\" " + "InvoiceID=\"" + result.getString("InvoiceID") + "\" " + "StockID=\"" + result.getString("StockID") + "\" ";
                    buf += "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeFormat(), result.getString("DateTime") + " " + result.getString("DateTime_")) + "\" ";
                    buf += "DateTimeWritten=\"" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeFormat(), result.getString("DateTimeWritten") + " " + result.getString("DateTimeWritten_")) + "\" ";
                    buf += "ProductID=\"" + result.getString("ProductID") + "\" ";
                    buf += "Measure=\" " + escapeMarkup(result.getString("Measure")) + "\" ";
                    buf += "Note=\"" + escapeMarkup(result.getString("Note")) + "\" ";

                    // Unlike the HTML cell, Qty here is a plain two-decimal number, without the
                    // measure formatting.
                    buf += "Product=\"" + escapeMarkup(result.getString("Product")) + "\" " + "Qty=\"" + ApplicationHelper.formatDecimal(result.getDoubleByLabel("Qty"), 2) + "\" " + "CanRevert=\"" + CanRev + "\" " + "WareHouse=\"" + escapeMarkup(result.getString("WareHouse")) + "\" " + "UserID=\"" + result.getString("UserID") + " : " + escapeMarkup(session.getUserName(result.getInt("UserID"))) + "\" ";
                    buf += "CategoryID=\"" + result.getString("CategoryID") + "\" " + "ClassID=\"" + result.getString("ClassID") + "\" " + "Category=\"" + escapeMarkup(result.getString("Category")) + "\" " + "Class=\"" + escapeMarkup(result.getString("Class")) + "\" " + "SupplierID=\"" + result.getString("SupplierID") + "\" " + "Currency=\"" + session.getCurrencySymbol(currTypeIndex) + " \" \n";

                    // Every money attribute is scaled by exchRate. As in HTML, Amount is
                    // UnitPriceE × Qty × rate.
                    buf += "Discount=\"" + ApplicationHelper.formatDecimal(result.getDoubleByLabel("ItemDiscount") * result.getDoubleByLabel("Qty") * exchRate, 2) + "\" " + "UnitPrice=\"" + ApplicationHelper.formatDecimal(result.getDoubleByLabel("UnitPrice") * exchRate, 2) + "\" " + "UnitPriceE=\"" + ApplicationHelper.formatDecimal(result.getDoubleByLabel("UnitPriceE") * exchRate, 2) + "\" " + "UnitPriceA=\"" + ApplicationHelper.formatDecimal(result.getDoubleByLabel("UnitPriceA") * exchRate, 2) + "\" " + "Amount=\"" + ApplicationHelper.formatDecimal((result.getDoubleByLabel("UnitPriceE"))
                            * result.getDoubleByLabel("Qty") * exchRate, 2) + "\" ";

                    buf += "/>\t";
                    ApplicationHelper.appendHtml(buffer, buf);
                }

            }
            // The result is closed before the footers and totals are written. The accumulators
            // already hold everything the totals need.
            result.close();
            // The footer adds page navigation and a Total Records line equal to pt, the number of
            // rows read.
            if (rpMode == 1) ApplicationHelper.appendHtml(buffer, "</tbody></table>" + "</div>" + ApplicationHelper.pageNavHtml(session, conn, queryParts, strQuery) + ApplicationHelper.buildTotalsHeader(session, queryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber(pt)));
            // Total Records in XML carries an empty Currency, since it counts rows rather than
            // money.
            if (rpMode == 2) ApplicationHelper.appendHtml(buffer, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber(pt) + "\"/>");

            // One block of Sum lines is written per currency bucket. HashMap iteration order is
            // unspecified, so with several currencies the block order is not fixed. With option 1
            // there is only bucket 0.
            currMap.forEach((integer, currTaps1) -> {
                if (rpMode == 1) ApplicationHelper.appendHtml(buffer, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatDecimal(currTaps1.getTotal(1), 2)));
                if (rpMode == 1) ApplicationHelper.appendHtml(buffer, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatCurrency(currTaps1.getTotal(2), session.getCurrencySymbol(currTaps1.getCurrencyIndex()))));
                if (rpMode == 1 && session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
                    ApplicationHelper.appendHtml(buffer, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session, "Sum (Discount)"), ApplicationHelper.formatCurrency(currTaps1.getTotal(3), session.getCurrencySymbol(currTaps1.getCurrencyIndex()))));
                // XML quantity totals carry no Currency attribute; the amount and discount totals
                // do.
                if (rpMode == 2) ApplicationHelper.appendHtml(buffer, "<Totals " + "" + "   Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatDecimal(currTaps1.getTotal(1), 2) + "\" />");
                if (rpMode == 2)
                    ApplicationHelper.appendHtml(buffer, "<Totals " + "" + "   Name=\"Sum (Amount)\" " + " Currency=\"" + session.getCurrencySymbol(currTaps1.getCurrencyIndex()) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(currTaps1.getTotal(2), 2) + "\"/> \n");
                if (rpMode == 2 && session.getSettingInt("CustomersCanGetDiscountDuringInvoicing") == 1)
                    ApplicationHelper.appendHtml(buffer, "<Totals " + "" + "   Name=\"Sum (Discount)\" " + " Currency=\"" + session.getCurrencySymbol(currTaps1.getCurrencyIndex()) + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(currTaps1.getTotal(3), 2) + "\"/> \n");
                // Each accumulator is cleared once its totals have been written, and the map is
                // emptied afterwards.
                currTaps1.reset();
                currTaps1 = null;
            });
            currMap.clear();
            // Closes the root element opened in the XML preamble.
            if (rpMode == 2) ApplicationHelper.appendHtml(buffer, "</data>");
        }
        break;
        // Modes 4 and 5 add nothing, so renderPage receives an empty buffer.
        case 4:
        case 5:
            break;
        default: {

            // The autosubmit value is "1" when the request carried autosubmit and empty otherwise.
            ApplicationHelper.appendFormHeader(buffer, session, aURL, new String[]{
                    "autosubmit",
                    ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "autosubmit")) ? "1" : ""
            });
            // When invoice custom fields are flagged, the standard inputs go in a left column. The
            // columns opened here are closed, and a right column added, at the end of the form.
            boolean hasCustFields = ApplicationHelper.isCustFieldFlagged("invoice", 22, null, request, buffer, session, conn);
            if (hasCustFields) {
                ApplicationHelper.appendHtml(buffer, "<div class=\"col-xs-12\">");
                ApplicationHelper.appendHtml(buffer, "<div class='addfieldsearchdivs col-sm-6 hideonprint'>");
            }
            // The hidden del field carries the deleted-items view into the report request.
            ApplicationHelper.appendHtml(buffer, "" + ((del) ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
            ApplicationHelper.appendSearchFields(request, buffer, session);

            String tempCol = "";
            String tempVal = "DateTime";
            // The radios preselect the requested DateObject, falling back to DateTime. The -1
            // option is never preselected.
            if (ApplicationHelper.isPresent(ApplicationHelper.getParamValue(request, "DateObject"))) {
                tempVal = ApplicationHelper.getParamString(request, "DateObject");
            }
            temp = "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (ApplicationHelper.isSelected(tempVal, "DateTime") ? "checked" : "") + "    />" + ApplicationHelper.translate(session, "Value") + " " + ApplicationHelper.translate(session, "Date") + "  " +
                   "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\" " + (ApplicationHelper.isSelected(tempVal, "DateTimeWritten") ? "checked" : "") + " />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n" +
                   " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + ApplicationHelper.translate(session, "None") + "/" + ApplicationHelper.translate(session, "Ignore") + " " + ApplicationHelper.translate(session, "Date") + " \n" +
                   "";
            tempCol = ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use");
            ApplicationHelper.appendFieldRow(buffer, session, tempCol, temp);

            // Each input is prefilled from the matching request parameter, or left empty when that
            // parameter lacks a value.
            ApplicationHelper.writeCurrencySelect(buffer, session, ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Currency")) ? ApplicationHelper.getParamString(request, "Currency") : "");
            ApplicationHelper.appendLocationSelect(buffer, session, ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "LocationID")) ? ApplicationHelper.getParamString(request, "LocationID") : "");
            ApplicationHelper.appendPicker(buffer, session, "warehousepicker", "WareHouseID", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "WareHouseID")) ? ApplicationHelper.getParamString(request, "WareHouseID") : "", ApplicationHelper.translate(session, session.getWarehouseLabel()), new String[0]);
            ApplicationHelper.appendPicker(buffer, session, "customerpicker", "CustomerID", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "CustomerID")) ? ApplicationHelper.getParamString(request, "CustomerID") : "", ApplicationHelper.translate(session, session.getCustomerLabel()) + "-ID", new String[0]);
            ApplicationHelper.appendTextInputWithValue(buffer, session, "AnonymousName", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "AnonymousName")) ? ApplicationHelper.getParamString(request, "AnonymousName") : "", ApplicationHelper.translate(session, "Walk-In") + " " + ApplicationHelper.translate(session, session.getPersonLabel()));
            ApplicationHelper.appendTextInputWithValue(buffer, session, "InvoiceID", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "InvoiceID")) ? ApplicationHelper.getParamString(request, "InvoiceID") : "", ApplicationHelper.translate(session, session.getInvoiceLabel()) + "-ID");
            ApplicationHelper.appendPicker(buffer, session, "productpicker", "ProductID", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "ProductID")) ? ApplicationHelper.getParamString(request, "ProductID") : "", ApplicationHelper.translate(session, session.getProductLabel()), new String[0]);
            ApplicationHelper.appendTextInputWithValue(buffer, session, "StockID", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "StockID")) ? ApplicationHelper.getParamString(request, "StockID") : "", ApplicationHelper.translate(session, "Stock") + "-ID");
            ApplicationHelper.appendTextInputWithValue(buffer, session, "Note", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Note")) ? ApplicationHelper.getParamString(request, "Note") : "", ApplicationHelper.translate(session, session.getNoteLabel()));
            // The attribute inputs appear only when product attributes are on, matching the
            // Category and Class report columns.
            if (session.getSettingInt("UseProductsAttributes") == 1) {
                ApplicationHelper.appendAttributePicker(buffer, aURL, session);
                ApplicationHelper.appendAttributeInput(buffer, aURL, session);
            }
            ApplicationHelper.appendTextInputWithValue(buffer, session, "Qty", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Qty")) ? ApplicationHelper.getParamString(request, "Qty") : "", ApplicationHelper.translate(session, "Qty"));
            // This select always starts at Any. Its values "", "1" and "0" feed the Paid filter.
            temp = "<select class=\"form-control\" name=\"Paid\" ><option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option><option value=\"1\">" + ApplicationHelper.translate(session, "YES") + "</option><option value=\"0\">" + ApplicationHelper.translate(session, "Pending") + "</option></select>";
            ApplicationHelper.appendFieldRow(buffer, session, ApplicationHelper.translate(session, "Paid"), temp);
            // The Supplied filter is hidden, not removed, when the session hides Supplied. It
            // therefore still posts its Any value.
            divid = "<div style=\"" + ((session.getSuppliedHidden() == 1) ? "display:none;" : "") + "\">";
            ApplicationHelper.appendHtml(buffer, divid);
            fkeyUnregistered = "<select class=\"form-control\" name=\"Supplied\"  ><option value='' >" + ApplicationHelper.translate(session, "Any") + "</option><option value='1' >" + ApplicationHelper.translate(session, "YES") + "</option><option value='0'>" + ApplicationHelper.translate(session, "NO") + "</option></select>";
            ApplicationHelper.appendFieldRow(buffer, session, ApplicationHelper.translate(session, "Supplied"), fkeyUnregistered);
            ApplicationHelper.appendHtml(buffer, "</div>");

            ApplicationHelper.appendTextInputWithValue(buffer, session, "UnitPrice", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "UnitPrice")) ? ApplicationHelper.getParamString(request, "UnitPrice") : "", ApplicationHelper.translate(session, "Unit Price"));
            ApplicationHelper.appendPicker(buffer, session, "supplierpicker", "SupplierID", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "SupplierID")) ? ApplicationHelper.getParamString(request, "SupplierID") : "", ApplicationHelper.translate(session, session.getSupplierLabel()), new String[0]);
            ApplicationHelper.appendPicker(buffer, session, "userpicker", "UserID", ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "UserID")) ? ApplicationHelper.getParamString(request, "UserID") : "", ApplicationHelper.translate(session, session.getUserLabel()) + "-ID", new String[0]);

            if (hasCustFields) {
                // The hidden showinvaddfield=1 makes the report request include custom-field
                // columns. The left column is then closed and a right column opened for the
                // custom-field inputs.
                ApplicationHelper.appendHtml(buffer, "<input type='hidden' name='showinvaddfield' value='1'/>");
                ApplicationHelper.appendHtml(buffer, "</div>");
                ApplicationHelper.appendHtml(buffer, "<div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                ApplicationHelper.renderCustomFields("invoice", 2, null, request, buffer, session, conn);
                ApplicationHelper.appendHtml(buffer, "</div>");
                ApplicationHelper.appendHtml(buffer, "</div>");
            }
            ApplicationHelper.appendSearchFooter(buffer, session, aURL);
        }
        }
        // Every mode ends here. The title gains DELETED when del is set.
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translate(session, " View") + " " + ((del) ? " " + ApplicationHelper.translate(session, "DELETED") + " " : "") + " " + ApplicationHelper.translate(session, "Sold Products"), buffer, rpMode);
    }

    @Override
    public String getServletInfo() {
        // Returns a fixed description string for the servlet.
        return "Sales_InvoiceViewItems";
    }

    // Replaces the five markup-significant characters with entities. For example, Tom & "Jo"
    // becomes Tom &amp; &quot;Jo&quot;. A null input returns null, which string concatenation then
    // writes as "null".
    private static String escapeMarkup(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
}
