/*
 * Serves a receipt listing that either draws a search form or runs a filtered receipt query and
 * writes the rows as an HTML table, XML or JSON, chosen by the rpMode request parameter.
 * renderPage first runs the access and privilege checks. In modes 1 to 3 it collects filter
 * parameters into a map and passes that map to SqlBuilder.receiptListQuery, wrapped with the
 * select columns and ordering from ApplicationHelper.createPaging. It then walks the result once,
 * writing each row and adding its amount into per-currency totals that are written after the rows.
 * One StringBuilder collects the form or the listing, and every branch ends by handing it with the
 * mode to ApplicationHelper.renderPage; escapeMarkup entity-encodes database text for the HTML and
 * XML output.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps the servlet to both the plain path and the .jsp-style path, so links that point at
 * Sales_ReceiptView.jsp reach this class; the name matches the string getServletInfo returns.
 */
@WebServlet(name = "Sales_ReceiptView", urlPatterns = {"/Sales_ReceiptView", "/Sales_ReceiptView.jsp"})
public class SalesReceiptView extends ApplicationServlet {

    // Writes the whole response body into buffer and passes it to ApplicationHelper.renderPage at
    // the end. rpMode selects the format: 1 is an HTML table, 2 is XML, 3 is JSON, 4 and 5 give an
    // empty body, and any other value gives the search form. The page title gains DELETED when del
    // is set.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession userSession) {
        // The access check and the module privilege check with code 17 run before any filter
        // parameter is read or any query is issued.
        ApplicationHelper.checkAccess(request, response, userSession, conn);
        ApplicationHelper.checkModulePrivilege(request, userSession, conn, "17", true);

        // deleted showing
        boolean del = false;
        // Any non-empty del parameter switches the page to deleted receipts and also requires
        // privilege code 221. del is later passed to the SQL builder, blanks every edit and cancel
        // link, zeroes the XML revert flag and changes the page title.
        if (ApplicationHelper.isNotEmpty(ApplicationHelper.requestParam(request, "del"))) {
            ApplicationHelper.checkModulePrivilege(request, userSession, conn, "221", true);
            del = true;
        }
        // scriptName is used only by the search form in the default branch, for its hidden fields,
        // its optional field block, its footer and the bank account picker id.
        String scriptName = ApplicationHelper.getScriptName(request);
        String HTMLString = "";
        // This single output buffer is shared by every branch, and the totals lambda appends to it
        // too. The lambda can capture it because the variable itself is never reassigned.
        StringBuilder buffer = new StringBuilder();

        // Modes 1, 2 and 3 share one query path and differ only in how the header, the rows, the
        // totals and the closing markup are written.
        int requestedOutputMode = ApplicationHelper.intParam(request, "rpMode");
        switch (requestedOutputMode) {
            case 1:
            case 2:
            case 3:
                // The date bounds come from session-aware helpers. They are blanked when
                // DateObject is -1, and only the non-empty ones are put into the search map.
                java.lang.String startDate = ApplicationHelper.getStartDate(request, userSession);
                java.lang.String stopDate = ApplicationHelper.getStopDate(request, userSession);
                java.lang.String startTime = ApplicationHelper.getStartDateTime(request, userSession);
                java.lang.String stopTime = ApplicationHelper.getStopDateTime(request, userSession);
                // The location filter comes from the helper's default location rather than
                // straight from a request parameter.
                java.lang.String locationID = ApplicationHelper.getDefaultLocationId(request, userSession, conn);
                // When currencyOption is 1, every amount is multiplied by the row's ToGCRate and
                // pooled under currency id 0. Any other value keeps each amount in its own
                // currency at rate 1.
                int currencyOption = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currencyOption);
                // customerJoin is set only by a walk-in name search, and it goes straight to the
                // SQL builder.
                boolean customerJoin = false;
                java.lang.String ID = "";
                java.lang.String userId = "";
                java.lang.String categoryId = "";
                java.lang.String subCategoryId = "";
                java.lang.String customerId = "";
                java.lang.String currency = "";
                java.lang.String amount = "";
                java.lang.String purpose = "";
                java.lang.String paymentMode = "";
                java.lang.String bankPType = "";
                java.lang.String bankAccId = "";
                java.lang.String bankBranch = "";
                java.lang.String refNo = "";
                java.lang.String ofId = "";
                java.lang.String anonymousName = "";
                // DateTime is the default date column, matching the radio button the search form
                // checks by default; the form also offers DateTimeWritten and -1.
                java.lang.String dateObject = "DateTime";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.rawParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.stringParam(request, "DateObject");
                }
                if (dateObject.equalsIgnoreCase("-1")) { // meaning do not use the date parameter
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }

                // Each filter is copied only when its parameter is present. Absent filters stay
                // empty strings and are left out of the search map below.
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "ID"))) {
                    ID = ApplicationHelper.stringParam(request, "ID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "UserID"))) {
                    userId = ApplicationHelper.stringParam(request, "UserID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "CategoryID"))) {
                    categoryId = ApplicationHelper.stringParam(request, "CategoryID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "SubCategoryID"))) {
                    subCategoryId = ApplicationHelper.stringParam(request, "SubCategoryID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "CustomerID"))) {
                    customerId = ApplicationHelper.stringParam(request, "CustomerID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "Currency"))) {
                    currency = ApplicationHelper.stringParam(request, "Currency");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "Amount"))) {
                    amount = ApplicationHelper.stringParam(request, "Amount");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "Purpose"))) {
                    purpose = ApplicationHelper.stringParam(request, "Purpose");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "PaymentMode"))) {
                    paymentMode = ApplicationHelper.stringParam(request, "PaymentMode");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "BankPType"))) {
                    bankPType = ApplicationHelper.stringParam(request, "BankPType");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "BankAccID"))) {
                    bankAccId = ApplicationHelper.stringParam(request, "BankAccID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "BankBranch"))) {
                    bankBranch = ApplicationHelper.stringParam(request, "BankBranch");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "RefNo"))) {
                    refNo = ApplicationHelper.stringParam(request, "RefNo");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "OF_ID"))) {
                    ofId = ApplicationHelper.stringParam(request, "OF_ID");
                }
                // A walk-in name overrides any CustomerID parameter by setting customerId to 0 and
                // customerJoin to true. For example, CustomerID=42 with AnonymousName=Ann searches
                // customer 0 plus the name, not customer 42.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.rawParam(request, "AnonymousName"))) {
                    anonymousName = ApplicationHelper.stringParam(request, "AnonymousName");
                    customerId = "0";
                    customerJoin = true;
                }

                // this is the search data container
                Map<java.lang.String, java.lang.String> search = new HashMap<>();
                // Only non-empty values become keys, so for any unused filter the SQL builder sees
                // a missing key rather than an empty string.
                if (ApplicationHelper.isNotEmpty(ID)) {
                    search.put("ID", ID);
                }
                if (ApplicationHelper.isNotEmpty(customerId)) {
                    search.put("CustomerID", customerId);
                }
                if (ApplicationHelper.isNotEmpty(subCategoryId)) {
                    search.put("SubCategoryID", subCategoryId);
                }
                if (ApplicationHelper.isNotEmpty(categoryId)) {
                    search.put("CategoryID", categoryId);
                }
                if (ApplicationHelper.isNotEmpty(anonymousName)) {
                    search.put("AnonymousName", anonymousName);
                }
                if (ApplicationHelper.isNotEmpty(locationID)) {
                    search.put("LocationID", locationID);
                }
                // The session's location id list goes in under its own key, next to the single
                // LocationID, so the builder can receive both.
                if (ApplicationHelper.isNotEmpty(userSession.locationIds)) { // check for location ids and add them
                    search.put("LocationIDs", userSession.locationIds);
                }
                if (ApplicationHelper.isNotEmpty(amount)) {
                    search.put("Amount", amount);
                }
                if (ApplicationHelper.isNotEmpty(paymentMode)) {
                    search.put("PaymentMode", paymentMode);
                }
                if (ApplicationHelper.isNotEmpty(userId)) {
                    search.put("UserID", userId);
                }
                if (ApplicationHelper.isNotEmpty(purpose)) {
                    search.put("Purpose", purpose);
                }
                if (ApplicationHelper.isNotEmpty(currency)) {
                    search.put("Currency", currency + "");
                }
                if (ApplicationHelper.isNotEmpty(bankPType)) {
                    search.put("BankPType", bankPType);
                }
                if (ApplicationHelper.isNotEmpty(bankAccId)) {
                    search.put("BankAccID", bankAccId);
                }

                if (ApplicationHelper.isNotEmpty(bankBranch)) {
                    search.put("BankBranch", bankBranch);
                }
                if (ApplicationHelper.isNotEmpty(refNo)) {
                    search.put("RefNo", refNo);
                }
                if (ApplicationHelper.isNotEmpty(ofId)) {
                    search.put("OF_ID", ofId);
                }
                if (ApplicationHelper.isNotEmpty(startDate)) {
                    search.put("startDate", startDate);
                }
                if (ApplicationHelper.isNotEmpty(stopDate)) {
                    search.put("stopDate", stopDate);
                }
                // The key still carries -1 when the date bounds were cleared above, so the builder
                // gets the choice even when no bounds are sent.
                if (ApplicationHelper.isNotEmpty(dateObject)) {
                    search.put("DateObject", dateObject);
                }
                if (ApplicationHelper.isNotEmpty(startTime)) {
                    search.put("startTime", startTime);
                }
                if (ApplicationHelper.isNotEmpty(stopTime)) {
                    search.put("stopTime", stopTime);
                }

                // This put runs after the request's UserID was stored, and HashMap.put replaces
                // the earlier value. A session without permission 244 is therefore always limited
                // to its own user id, whatever UserID the request sends.
                if (!userSession.hasPermission(244)) { // without this permission only the user's own receipts are shown
                    search.put("UserID", userSession.getUserId() + "");
                }

                //for bank selection
                Map<Integer, java.lang.String> bankAccMap = null;
                // Bank account labels are loaded only for the HTML table and only when the session
                // is not read-only. The row code tests readOnly before it calls bankAccMap.get,
                // and the map is null otherwise.
                if ((requestedOutputMode == 1) && !userSession.readOnly) {
                    QueryResult bankAccRs = conn.query("SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ");

                    bankAccMap = new HashMap<>();
                    while (bankAccRs.next()) {
                        // Each label reads as account number, bank name and account name joined by
                        // " - ", with every part escaped. The labels are keyed by account ID for
                        // the lookup in each row.
                        bankAccMap.put(bankAccRs.getInt("ID"), escapeMarkup(bankAccRs.getString("AccNumber")) + " - " + escapeMarkup(bankAccRs.getString("BankName")) + " - " + escapeMarkup(bankAccRs.getString("AccName")));
                    }
                    bankAccRs.close();
                }

                // The ordering code travels in the same map that carries the filters to the SQL
                // builder.
                search.put("orderby", "1"); // SQl BUILDER codes
                QueryParts query;

                // createPaging supplies the select column list and the order clause, and these
                // wrap the text from receiptListQuery. The receipt revert limit setting,
                // customerJoin, del and the search map all go to the builder.
                query = ApplicationHelper.createPaging(request, userSession);
                java.lang.String sql = "SELECT " + query.getSelectColumns() + SqlBuilder.receiptListQuery(userSession.getSetting("ReceiptRevertionLimit"), customerJoin, del, search);

                // canvassingSql, including its order clause, is the exact text given to all three
                // page-navigation helpers, so navigation counts the same query the rows come from.
                java.lang.String canvassingSql = sql + " " + query.orderClause;
                QueryResult rs = conn.query(canvassingSql);
                int recordCount = 0;
                // class_ alternates 1, 0, 1 and so on, one step per row, but it is not written
                // into any output.
                int class_ = 0;
                // Permission 149 lets the user cancel receipts and 229 lets them edit. A read-only
                // session loses both just below, whatever its permissions.
                boolean canRevert = userSession.hasPermission(149);
                boolean canEdit = userSession.hasPermission(229);

                // read only?
                int editable = 0;
                if (canEdit) {
                    editable = 1;
                }
                // Read-only wins over both permissions; it also hides the print link, the customer
                // link and the bank account column in the HTML rows.
                if (userSession.readOnly) {
                    canRevert = false;
                    canEdit = false;
                    editable = 0;
                }
                // canRevertTransactions is the page-level flag in the XML header. It is 1 only
                // when reverting is allowed, the session is not read-only and deleted receipts are
                // not being shown.
                int canRevertTransactions = 0;
                if (canRevert) {
                    canRevertTransactions = 1;
                }
                if (del) {
                    canRevertTransactions = 0;
                }
                // The HTML header must keep the same column count and order as each row written in
                // the loop. This includes the location column, which appears only when the module
                // mode is 1.
                if (requestedOutputMode == 1) {	// if the mode is HTML TD

                    ApplicationHelper.appendHtml(buffer,
                            "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"aggregateable  aggregatecount\" st=\"1\">ID</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(userSession, "Date/Time") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, userSession.getCustomerLabel()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(userSession, "Amount") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Purpose") + "</th>  "
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Payment Mode") + "</th>"
                            + "<th st=\"1\" >" + ApplicationHelper.translate(userSession, "Bank Account") + "</th>"
                            + "<th st=\"0\" >" + ApplicationHelper.translate(userSession, "Ref No") + "</th>"
                            + "<th st=\"5\">" + ApplicationHelper.translate(userSession, userSession.getUserLabel()) + "</th>  "
                            + (userSession.getModuleMode() == 1 ? "<th st=\"0\" >" + ApplicationHelper.translate(userSession, userSession.getLocationLabel()) + "</th>" : "")
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Category") + "</th>  "
                            + "<th class=\"aggdate\" st=\"4\" >"
                            + ApplicationHelper.translate(userSession, "Date/Time Written") + "</th> "
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );

                }
                // The XML root opens with page navigation and the page-level flags, before any
                // Result element is written.
                if (requestedOutputMode == 2) {	// if the mode is XML
                    ApplicationHelper.appendHtml(buffer, "<data>" + (ApplicationHelper.pageNavXml(userSession, conn, query, canvassingSql)) + "<CanRevertTransactions>" + canRevertTransactions + "</CanRevertTransactions>"
                            + "<MO>" + userSession.getModuleMode() + "</MO>"
                            + "<del>" + (del ? "1" : "") + "</del>");
                }
                if (requestedOutputMode == 3) { // if the mode is JSON
                    // The JSON object opens its records array here. The loop puts a comma before
                    // every record after the first, and the bracket is closed after the loop.
                    ApplicationHelper.appendHtml(buffer, "{\"status\":\"1\"," + (ApplicationHelper.pageNavJson(userSession, conn, query, canvassingSql)) + ",\"records\":[");
                }

                // Totals are keyed by currency id. With currencyOption 1 every row uses id 0, so
                // there is a single pooled total.
                Map<Integer, CurrencyTotals> currencies = new HashMap<>();
                CurrencyTotals mt;

                while (rs.next()) {
                    if (class_ == 1) {
                        class_ = 0;
                    } else {
                        class_ = 1;
                    }

                    recordCount++;

                    int revertable = 0;
                    // A row can be cancelled when the user may revert and the row's Editable
                    // column is 1, and the receipt is either at the session's location or the user
                    // id is 1.
                    if (canRevert && ((rs.getInt("LocationID") == userSession.getLocationId()) || (userSession.getUserId() == 1))) {
                        if (rs.getInt("Editable") == 1) {
                            revertable = 1;
                        }

                    }
                    // for editable
                    editable = 0;
                    // Editing needs the permission, Editable set to 1, the session's own location
                    // and a customer id above 0. Walk-in receipts with CustomerID 0 never get an
                    // edit link, and user id 1 has no location exception here, unlike the cancel
                    // rule.
                    if (canEdit) {
                        if (rs.getInt("Editable") == 1) {
                            if (rs.getInt("LocationID") == userSession.getLocationId()) {
                                if (rs.getInt("CustomerID") > 0) {
                                    editable = 1;
                                }
                            }
                        }
                    }

                    // if in deleted scope all these are wrong
                    if (del) {
                        editable = 0;
                        revertable = 0;
                    }

                    // init for base currency view
                    int currencyId = 0;
                    // ToGoldRate stays 1 unless currencyOption is 1, and in that case currencyId
                    // stays 0. For example, Amount 200 with ToGCRate 0.5 is shown and totalled as
                    // 100 under currency 0.
                    float ToGoldRate = 1;
                    switch (currencyOption) {
                        case 1:
                            ToGoldRate = rs.getFloat("ToGCRate");
                            break;
                        default:
                            currencyId = rs.getInt("Currency");
                            break;
                    }
                    // check if any of the currencies exists yet
                    mt = currencies.get(currencyId);
                    if (mt == null) {
                        mt = new CurrencyTotals(currencyId);
                        currencies.put(currencyId, mt);
                    }
                    // add the total value
                    mt.add(1, rs.getDouble("Amount") * ToGoldRate);

                    // Bank payment type codes 1 to 6 map to suffixes, and any other code leaves
                    // the suffix empty. So a bank row of type 2 shows BANK-Transfer and one of
                    // type 0 shows plain BANK, while any PaymentMode other than 1 shows CASH.
                    java.lang.String bankTypeString = "";
                    switch (rs.getInt("BankPType")) {
                        case 1:
                            bankTypeString = "-POS";
                            break;
                        case 2:
                            bankTypeString = "-Transfer";
                            break;
                        case 3:
                            bankTypeString = "-Deposit";
                            break;
                        case 4:
                            bankTypeString = "-Cheque";
                            break;
                        case 5:
                            bankTypeString = "-Others";
                            break;
                        case 6:
                            bankTypeString = "-Payment-Gateway";
                            break;
                    }

                    // A customer id of 0 shows as plain text instead of a details link. The
                    // category shows once when it equals the subcategory ignoring case, so Food
                    // and food give Food; otherwise the cell reads as category - subcategory.
                    if (requestedOutputMode == 1) {
                        // DateTime and DateTime_ are joined with a space and then formatted in the
                        // session's zone and date format; DateTimeWritten and DateTimeWritten_ are
                        // handled the same way in the last cell.
                        ApplicationHelper.appendHtml(buffer,
                                "<tr><td>"
                                + rs.getString("ID") + (userSession.readOnly ? "" : "<a  onclick=\"loadPrintPop('Sales_ReceiptPrinter.jsp?_durl=1&ID="
                                        + rs.getString("ID") + "&del=" + (del ? "1" : "") + "','Print Receipt:" + rs.getString("ID") + "')\"" + " title=\"" + ApplicationHelper.translate(userSession, "Print Payment Receipt") + " with ID:" + rs.getString("ID") + "\">"
                                        + "<i class=\"taskicon fa fa-print\"  />"
                                        + "                         </a>")
                                + (editable == 1 ? "<a href=\"Sales_ReceiptEdit.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(userSession, "Edit ") + " Receipt ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>" : "") + (revertable == 1 ? "                   <a href=\"Cust_TransRevert4.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(userSession, "Cancel this Receipt") + "\">" + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "                   </a>" : "") + "</td>"
                                + "\t\t<td>" + ApplicationHelper.formatDateTime(userSession.zone, userSession.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>" + ((userSession.readOnly || (rs.getInt("CustomerID") == 0)) ? (rs.getString("CustomerID") + " : " + escapeMarkup(rs.getString("CustomerNameMerged"))) : ("                     <a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString("CustomerID") + "\" title=\"Details of " + userSession.getCustomerLabel() + " with ID:" + rs.getString("CustomerID") + "\">" + escapeMarkup(rs.getString("CustomerNameMerged")) + "</a>"))
                                + "</td>\t\n"
                                + "\t\t<td>" + ApplicationHelper.formatMoney(rs.getDouble("Amount") * ToGoldRate, userSession.getCurrencyCode(currencyId)) + "</td>"
                                + "<td class='link'  onclick='pU.gueselinkpop($(this).text())'>" + escapeMarkup(rs.getString("Purpose")) + "</td>"
                                + "<td>" + ((rs.getInt("PaymentMode") == 1) ? "BANK" + bankTypeString : "CASH") + "</td>"
                                + "<td>" + ((userSession.readOnly || rs.getInt("BankAccID") <= 0) ? "" : bankAccMap.get(rs.getInt("BankAccID"))) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("RefNo")) + "</td>"
                                + "<td>" + rs.getString("UserID") + " : " + escapeMarkup(userSession.getUserName(rs.getInt("UserID"))) + "</td>"
                                + (userSession.getModuleMode() == 1 ? "<td>" + rs.getString("LocationID") + " : " + escapeMarkup(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + (rs.getString("Category").equalsIgnoreCase(rs.getString("SubCategory")) ? escapeMarkup(rs.getString("Category")) : (escapeMarkup(rs.getString("Category")) + " - " + escapeMarkup(rs.getString("SubCategory")))) + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTime(userSession.zone, userSession.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "</td>"
                                + "</tr>");

                    }
                    // XML rows put every field into attributes, with text escaped by escapeMarkup.
                    // SN is the running count starting at 1, and BankAccID is left empty when it
                    // is 0 or less.
                    if (requestedOutputMode == 2) {
                        ApplicationHelper.appendHtml(buffer, "<Result SN=\"" + recordCount + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTime(userSession.zone, userSession.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "DateTimeWritten=\"" + ApplicationHelper.formatDateTime(userSession.zone, userSession.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "\" "
                                + "CustomerID=\"" + rs.getString("CustomerID") + "\" "
                                + "CustomerName=\"" + escapeMarkup(rs.getString("CustomerNameMerged")) + "\" "
                                + "CanRevert=\"" + revertable + "\" "
                                + "Currency=\"" + userSession.getCurrencyCode(currencyId) + "\" "
                                + "Amount=\"" + ApplicationHelper.formatAmount(rs.getDouble("Amount") * ToGoldRate, 2) + "\" "
                                + "Purpose=\"" + escapeMarkup(rs.getString("Purpose")) + "\" "
                                + "PaymentMode=\"" + rs.getString("PaymentMode") + "\" "
                                + "BankPType=\"" + bankTypeString + "\" "
                                + "BankAccID=\"" + (rs.getInt("BankAccID") > 0 ? rs.getInt("BankAccID") : "") + "\" "
                                + "BankBranch=\"" + escapeMarkup(rs.getString("BankBranch")) + "\" "
                                + "RefNo=\"" + escapeMarkup(rs.getString("RefNo")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + " : " + userSession.getUserName(rs.getInt("UserID")) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + " : " + escapeMarkup(rs.getString("OfficeLocation")) + "\" "
                                + "Category=\"" + escapeMarkup(rs.getString("Category")) + "\" "
                                + "SubCategory=\"" + escapeMarkup(rs.getString("SubCategory")) + "\" "
                                + "/>\t");

                    }
                    // JSON rows escape their text with jsonEscape and write every value as a
                    // string, including SN and Amount. Amount goes through formatAmount with 2 as
                    // its precision argument, while the HTML row uses formatMoney with the
                    // currency code.
                    if (requestedOutputMode == 3) {
                        // recordCount has already been incremented for this row, so the first
                        // record (count 1) has no leading comma and every later record has one.
                        ApplicationHelper.appendHtml(buffer, (recordCount == 1 ? "" : ",") + "{"
                                + "\"SN\":\"" + recordCount + "\" "
                                + ",\"ID\":\"" + rs.getString("ID") + "\" "
                                + ",\"DateTime\":\"" + ApplicationHelper.formatDateTime(userSession.zone, userSession.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + ",\"DateTimeWritten\":\"" + ApplicationHelper.formatDateTime(userSession.zone, userSession.getDateFormat(), rs.getString("DateTimeWritten") + " " + rs.getString("DateTimeWritten_")) + "\" "
                                + ",\"CustomerID\":\"" + rs.getString("CustomerID") + "\" "
                                + ",\"CustomerName\":\"" + ApplicationHelper.jsonEscape(rs.getString("CustomerNameMerged")) + "\" "
                                + ",\"Currency\":\"" + userSession.getCurrencyCode(currencyId) + "\" "
                                + ",\"Amount\":\"" + ApplicationHelper.formatAmount(rs.getDouble("Amount") * ToGoldRate, 2) + "\" "
                                + ",\"Purpose\":\"" + ApplicationHelper.jsonEscape(rs.getString("Purpose")) + "\" "
                                + ",\"PaymentMode\":\"" + rs.getString("PaymentMode") + "\" "
                                + ",\"BankPType\":\"" + bankTypeString + "\" "
                                + ",\"BankAccID\":\"" + (rs.getInt("BankAccID") > 0 ? rs.getInt("BankAccID") : "") + "\" "
                                + ",\"BankBranch\":\"" + ApplicationHelper.jsonEscape(rs.getString("BankBranch")) + "\" "
                                + ",\"RefNo\":\"" + ApplicationHelper.jsonEscape(rs.getString("RefNo")) + "\" "
                                + ",\"UserID\":\"" + rs.getString("UserID") + " : " + ApplicationHelper.jsonEscape(userSession.getUserName(rs.getInt("UserID"))) + "\" "
                                + ",\"LocationID\":\"" + rs.getString("LocationID") + " : " + ApplicationHelper.jsonEscape(rs.getString("OfficeLocation")) + "\" "
                                + ",\"Category\":\"" + ApplicationHelper.jsonEscape(rs.getString("Category")) + "\" "
                                + ",\"SubCategory\":\"" + ApplicationHelper.jsonEscape(rs.getString("SubCategory")) + "\" "
                                + "}");
                    }
                }
                // The result set is closed before the totals are written, since the totals come
                // only from the currencies map filled during the loop.
                rs.close();
                if (requestedOutputMode == 1) {
                    ApplicationHelper.appendHtml(buffer, "</tbody>"
                            + "</table>"
                            + "</div>");
                    // In HTML the page navigation comes after the table, whereas XML and JSON put
                    // it at the start of their output.
                    ApplicationHelper.appendHtml(buffer, ApplicationHelper.pageNavHtml(userSession, conn, query, canvassingSql));

                    // totals header start
                    ApplicationHelper.appendHtml(buffer, ApplicationHelper.buildTotalsHeader(userSession, query, ApplicationHelper.translate(userSession, "Total") + " " + ApplicationHelper.translate(userSession, "Records"), ApplicationHelper.formatNumber(recordCount)));
                }
                // The XML record count total has an empty Currency attribute, which sets it apart
                // from the per-currency totals that follow.
                if (requestedOutputMode == 2) {
                    ApplicationHelper.appendHtml(buffer, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + (ApplicationHelper.formatNumber(recordCount)) + "\"/>");
                }
                if (requestedOutputMode == 3) {
                    // This closes the records array and adds the count. Each currency total then
                    // follows as its own key, and the closing brace comes last.
                    ApplicationHelper.appendHtml(buffer, "],\"recordcount\":\"" + recordCount + "\" ");
                }
                // HashMap iteration order is unspecified, so the currency totals can appear in any
                // order. Each total is written in the current mode's format; in JSON it uses a key
                // such as Total_0 for currency id 0.
                currencies.forEach((currency_, stats) -> {
                    if (requestedOutputMode == 1) {
                        ApplicationHelper.appendHtml(buffer, ApplicationHelper.buildTotalsHeader(userSession, ApplicationHelper.translate(userSession, "Total"), ApplicationHelper.formatMoney(stats.getTotal(1), userSession.getCurrencyCode(stats.getCurrency()))));
                    }
                    if (requestedOutputMode == 2) {
                        ApplicationHelper.appendHtml(buffer, "<Totals    Name=\"Total\" "
                                + " Currency=\"" + userSession.getCurrencyCode(stats.getCurrency()) + " \""
                                + " Value=\"" + ApplicationHelper.formatAmount(stats.getTotal(1), 2) + "\"/> " + "\n");
                    }
                    if (requestedOutputMode == 3) {
                        ApplicationHelper.appendHtml(buffer, ",\"Total_" + stats.getCurrency() + "\":\"" + ApplicationHelper.formatMoney(stats.getTotal(1), userSession.getCurrencyCode(stats.getCurrency())) + "\" ");
                    }
                    // Each CurrencyTotals is reset once its value has been written, and the map is
                    // cleared after the loop.
                    stats.reset();

                    stats = null;
                });
                currencies.clear();
                currencies = null;

                // The closing tag or brace is written only after all totals, so the totals sit
                // inside the XML root and the JSON object.
                if (requestedOutputMode == 2) {
                    ApplicationHelper.appendHtml(buffer, "</data>");
                }
                if (requestedOutputMode == 3) {
                    ApplicationHelper.appendHtml(buffer, "}");
                }

                break;
            // Modes 4 and 5 leave the buffer empty and go straight to the final render call with
            // their mode.
            case 4:
            case 5:
                break;
            default:
                // The default branch builds the search form. Its autosubmit hidden field is 1 only
                // when the incoming request carried a non-empty autosubmit.
                ApplicationHelper.writeHiddenFields(buffer, userSession, scriptName, new java.lang.String[]{"autosubmit", ApplicationHelper.isNotEmpty(ApplicationHelper.rawParam(request, "autosubmit")) ? "1" : ""});
                // Re-sending del=1 keeps the deleted-receipt scope, and with it the privilege 221
                // check, on the next submission.
                ApplicationHelper.appendHtml(buffer, (del ? "<input type=\"hidden\" name=\"del\" value=\"1\" />" : ""));
                ApplicationHelper.writeRequestFields(request, buffer, userSession);

                // The three DateObject choices are the values the listing branch handles: DateTime
                // (checked here), DateTimeWritten, and -1, which blanks all four date bounds.
                ApplicationHelper.writeSection(buffer, userSession, ApplicationHelper.translate(userSession, "Date") + " " + ApplicationHelper.translate(userSession, "parameter") + " " + ApplicationHelper.translate(userSession, "to") + " " + ApplicationHelper.translate(userSession, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
                        + ApplicationHelper.translate(userSession, "Value") + " " + ApplicationHelper.translate(userSession, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"
                        + ApplicationHelper.translate(userSession, "Date") + " " + ApplicationHelper.translate(userSession, "Written") + " \n"
                        + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                        + ApplicationHelper.translate(userSession, "None") + "/" + ApplicationHelper.translate(userSession, "Ignore") + " " + ApplicationHelper.translate(userSession, "Date") + " \n");
                // Each field is refilled from its incoming parameter when present and is empty
                // otherwise, so a resubmitted form keeps the user's filters.
                ApplicationHelper.writeCurrencySelect(buffer, userSession, (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "Currency")) ? ApplicationHelper.stringParam(request, "Currency") : ""));
                ApplicationHelper.writeLocationSelect(buffer, userSession, (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "LocationID")) ? ApplicationHelper.stringParam(request, "LocationID") : ""));
                ApplicationHelper.writeTextField(buffer, userSession, "ID", (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "ID")) ? ApplicationHelper.stringParam(request, "ID") : ""), ApplicationHelper.translate(userSession, "Receipt") + "-ID");
                ApplicationHelper.writePicker(buffer, userSession, "customerpicker", "CustomerID", (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "CustomerID")) ? ApplicationHelper.stringParam(request, "CustomerID") : ""), ApplicationHelper.translate(userSession, userSession.getCustomerLabel()) + "-ID", new java.lang.String[0]);
                // The walk-in name field feeds AnonymousName, which in the listing branch forces
                // CustomerID to 0.
                ApplicationHelper.writeTextField(buffer, userSession, "AnonymousName", (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "AnonymousName")) ? ApplicationHelper.stringParam(request, "AnonymousName") : ""), ApplicationHelper.translate(userSession, "Walk-In") + " " + ApplicationHelper.translate(userSession, userSession.getCustomerTerm()));
                ApplicationHelper.writeTextField(buffer, userSession, "Purpose", (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "Purpose")) ? ApplicationHelper.stringParam(request, "Purpose") : ""), ApplicationHelper.translate(userSession, "Purpose"));
                ApplicationHelper.writeTextField(buffer, userSession, "Amount", (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "Amount")) ? ApplicationHelper.stringParam(request, "Amount") : ""), ApplicationHelper.translate(userSession, "Amount"));
                ApplicationHelper.writeOptionalField(buffer, userSession, conn, scriptName);
                // payment mode
                ApplicationHelper.writeSection(buffer, userSession,
                        ApplicationHelper.translate(userSession, "Payment Mode"),
                        "<select class=\"form-control\" name=\"PaymentMode\"><option value=\"\">" + ApplicationHelper.translate(userSession, "Any") + "</option>"
                        + "<option value=\"0\" " + (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "PaymentMode")) && ApplicationHelper.equalsValue(ApplicationHelper.stringParam(request, "PaymentMode"), "0") ? " selected=\" selected\"" : "") + " >" + ApplicationHelper.translate(userSession, "CASH") + "</option>"
                        + "<option value=\"1\" " + (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "PaymentMode")) && ApplicationHelper.equalsValue(ApplicationHelper.stringParam(request, "PaymentMode"), "1") ? " selected=\" selected\"" : "") + "  >" + ApplicationHelper.translate(userSession, "BANK") + "</option>"
                        + "</select>"
                        + "</label>"
                );
                //*****************Bank Account*****************************************
                ApplicationHelper.writePicker(buffer, userSession, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(userSession, "Bank Account"), new java.lang.String[]{"id", scriptName + "BankAccID"});
                // The user picker fills UserID; for sessions without permission 244 the listing
                // replaces that value with the session's own user id.
                ApplicationHelper.writePicker(buffer, userSession, "userpicker", "UserID", (ApplicationHelper.isPresent(ApplicationHelper.rawParam(request, "UserID")) ? ApplicationHelper.stringParam(request, "UserID") : ""), ApplicationHelper.translate(userSession, userSession.getUserLabel()) + "-ID", new java.lang.String[0]);
                // The Offline ID field always starts empty, whereas the fields above are refilled
                // from the request.
                ApplicationHelper.writeTextField(buffer, userSession, "OF_ID", "", ApplicationHelper.translate(userSession, "Offline ID"));

                ApplicationHelper.writeFooter(buffer, userSession, scriptName);
                break;

        }

        // show to output according to the requested mode
        ApplicationHelper.renderPage(request, response, conn, userSession, ApplicationHelper.translate(userSession, "View") + " " + (del ? " " + ApplicationHelper.translate(userSession, "DELETED") + " " : "") + ApplicationHelper.translate(userSession, "Receipts"), buffer, requestedOutputMode);
    }

    // Returns the same name that the @WebServlet annotation declares.
    @Override
    public String getServletInfo() {
        return "Sales_ReceiptView";
    }

    // Entity-encodes the five markup-significant characters so that database text can go into HTML
    // content and attribute values. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
    private static java.lang.String escapeMarkup(java.lang.String value) {
        // The (Object) cast selects String.valueOf(Object), which returns the text null for a null
        // value, so a null column prints as null instead of throwing.
        java.lang.String text = String.valueOf((Object) value);
        // The builder's capacity starts at the input length and grows past it as escaped
        // characters are appended.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                // The ampersand has its own case, so entities already in the data are escaped
                // again rather than passed through: &lt; becomes &amp;lt;.
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append("&quot;");
                    break;
                // A single quote becomes the numeric entity &#39;, which also keeps it from ending
                // a single-quoted attribute.
                case '\'':
                    out.append("&#39;");
                    break;
                default:
                    out.append(c);
                    break;
            }
        }
        return out.toString();
    }

}
