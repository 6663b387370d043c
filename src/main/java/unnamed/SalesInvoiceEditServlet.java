/*
 * Lets a user reopen an editable sales invoice, change its items, tax, discount and payment, and
 * save it under the same invoice ID. renderPage checks access, loads the invoice through a
 * filtered editable-invoice query, rejects rows from another location, then branches on rpMode
 * while sharing the loaded row qr and one content buffer. Modes 4 and 5 save walk-in contact
 * details or, when revertinvoice is posted, run one database transaction: the old invoice and
 * receipts go to the revert servlets, then the invoice, items, stock, receipts, journals,
 * commission and points are rebuilt. Any mode outside 1 to 5 renders the edit form and a cart
 * script that packs rows into ItemsData for the save path, and every mode ends in writePage.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL forms reach this servlet. The generated form posts with rpMode 5, and the walk-in save
 * button calls the .jsp form with rpMode=5&savenameonly=1, so both land in the save branch below.
 */
@WebServlet(name = "Sales_InvoiceEdit", urlPatterns = {"/Sales_InvoiceEdit", "/Sales_InvoiceEdit.jsp"})
public class SalesInvoiceEditServlet extends InvoiceWriteBase {

    // Runs once per request for every mode. @SneakyThrows lets checked exceptions such as
    // SQLException leave without a throws clause. ValidationExceptions raised before the mode
    // switch or in the form branch therefore propagate out of this method. Those raised in the
    // save branch are caught there and turned into a session error.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access and the module privilege are checked before the invoice is queried, so both gates
        // apply to every request mode, including the save path.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "150", true);

        // The script name doubles as the form name. It prefixes every generated element id and
        // names the pU.ps.<formname> script object, so the server-built HTML and the client script
        // below must use this same value to find each other's elements.
        String fixedComponent_formname = ApplicationHelper.getScriptName(request);
        String fixedComponent_parent_modulestats = "";

        // Single output buffer for the request. The form branch appends HTML and script here, the
        // save branch appends its result element, and writePage at the end sends the buffer
        // whatever the mode.
        StringBuilder fixedComponent_Content = new StringBuilder();

        // ID of the invoice being edited. It is the key for the stored invoice lookup and, in the
        // form branch, for its product and service item rows.
        int fixedComponent_dataid = ApplicationHelper.getIntParameter(request, "ID");

        // Filter handed to SqlBuilder.editableInvoiceQuery. It always carries the invoice ID and
        // Editable set to 1. For users without privilege 244 it also carries the session user's ID
        // as a UserID filter.
        Map<String, String> data_map = new HashMap<String, String>();
        data_map.put("ID", fixedComponent_dataid + "");
        data_map.put("Editable", "1");
        if (!session.hasAccess(244)) {
            data_map.put("UserID", "" + session.getUserId());
        }

        // Computes Amount as (Total + Vat) * ToGCRate alongside the columns the builder selects;
        // Total 100, Vat 7.5 and rate 2 give 215. The InvoiceRevertionLimit setting goes to the
        // builder with the filter, so whether a row still counts as editable is decided inside
        // that query.
        QueryResult qr = db.query("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , " + SqlBuilder.editableInvoiceQuery(session.getSetting("InvoiceRevertionLimit"), false, false, data_map));
        // An empty result covers both a missing ID and a row the filter excludes. Both stop the
        // request with the same message before any mode runs.
        if (db.getRowCount(qr) <= 0) {
            throw new ValidationException(ApplicationHelper.translate(session, "Transaction Record not found or no longer editable"));
        }
        // Positions qr on its first row. qr stays open and is read by both branches; the save path
        // closes it only after a successful commit.
        qr.next();

        // Edits are limited to invoices recorded at the session's location. The message ends with
        // the translated location label.
        if (qr.getInt("LocationID") != session.getLocationId()) {
            throw new ValidationException(ApplicationHelper.translate(session, "The transaction did not occur in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()));
        }

        // rpMode selects the branch: 1 to 3 render nothing, 4 and 5 save, and any other value
        // draws the edit form.
        int fixedComponent_requestmode = ApplicationHelper.getRequestMode(request, "rpMode");

        switch (fixedComponent_requestmode) {
            // These modes fall through to writePage with an empty content buffer.
            case 1:
            case 2:
            case 3:
                break;

            // The edit form submits with rpMode 5; mode 4 takes the same save path.
            case 4:
            case 5: {
                // Result fragment returned to the client. It is filled only after a successful
                // commit, so on any failure appendResult below receives an empty string.
                String rto = "";
                // Failures in the save path are not rethrown. An SQLException is logged with the
                // servlet name. Any other exception, including each ValidationException, becomes
                // the session error. Either way execution continues to appendResult.
                try {
                    // The stored invoice's ID is reused as the primary key of the rebuilt invoice,
                    // so an edited invoice keeps its number.
                    int ID = qr.getInt("ID");
                    // CustomerID 0 marks a walk-in sale. Its contact details live in a separate
                    // record referenced by CustomerIDA.
                    int CustID = qr.getInt("CustomerID");
                    // CustomerIDA is bound into the rebuilt invoice row and passed to the walk-in
                    // update and to every receipt written below.
                    String CustIDA = qr.getString("CustomerIDA");

                    // Sent by the walk-in Save button together with the four NewCustomer fields,
                    // which are cut to 50, 250, 20 and 40 characters. For registered customers
                    // (CustID not 0) nothing is written, so for them this block only reads
                    // parameters.
                    if (ApplicationHelper.isSet(ApplicationHelper.getStringParam(request, "savenameonly"))) {

                        String custname = ApplicationHelper.getLimitedParam(request, "NewCustomerName", 50);
                        String custadd = ApplicationHelper.getLimitedParam(request, "NewCustomerAddress", 250);
                        String mobile = ApplicationHelper.getLimitedParam(request, "NewCustomerMobile", 20);
                        String email = ApplicationHelper.getLimitedParam(request, "NewCustomerEmail", 40);

                        if (CustID == 0) {
                            // A walk-in update needs at least a name; address, mobile and email
                            // may be empty.
                            if (ApplicationHelper.isEmpty(custname)) {
                                throw new ValidationException(ApplicationHelper.translate(session, "At least the name of the new") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "should be provided"));
                            }

                            // updateCustomer receives the walk-in record ID from CustomerIDA and
                            // reports success as a boolean. A false result becomes a
                            // ValidationException, and the notice below is then not added.
                            if (!ApplicationHelper.updateCustomer(request, fixedComponent_Content, session, db, CustIDA, custname, custadd, mobile, email)) {
                                throw new ValidationException(ApplicationHelper.translate(session, "Could not update Walkin") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "information"));
                            }

                            session.addNotice("Walkin " + session.getCustomerLabel() + " Name and Info Saved");
                        }

                    }
                    // The edit form always posts revertinvoice as a hidden field, so a normal
                    // submit rebuilds the invoice; the walk-in button's request carries only
                    // savenameonly. If both parameters are present, the name update runs first and
                    // the rebuild follows in the same request.
                    if (ApplicationHelper.isSet(ApplicationHelper.getStringParam(request, "revertinvoice"))) {

                        qr.getString("DateTime");
                        // userorg keeps the invoice's original author for the rebuilt invoice row.
                        // UserID starts as that same author and may be replaced below by the
                        // receipt's user or the session user before it is passed to insertReceipt.
                        String userorg = qr.getString("UserID");
                        String UserID = qr.getString("UserID");
                        String PayFor = "";
                        // OF_ID is concatenated straight into the INSERT, so it becomes either a
                        // quoted literal or the bare word NULL. A12 becomes 'A12', and an empty
                        // value becomes NULL.
                        String OfID = qr.getString("OF_ID");
                        String OfID2 = "NULL";
                        if (ApplicationHelper.isSet(OfID)) {
                            OfID2 = "'" + OfID + "'";
                        }

                        // TheDateTime keeps the bare date for journal entries. DateTime and
                        // DateTimeWritten are built as quoted 'date time' SQL literals by joining
                        // each date and time column pair with a space, ready for direct use in the
                        // INSERT.
                        String TheDateTime = qr.getString("DateTime");
                        String DateTime = "'" + qr.getString("DateTime") + " " + qr.getString("DateTime_") + "'";
                        String DateTimeWritten = "'" + qr.getString("DateTimeWritten") + " " + qr.getString("DateTimeWritten_") + "'";

                        // A TransDate parameter can move the transaction date. It is honoured only
                        // when present and valid, and only the converted value from getDateParam
                        // is placed into SQL.
                        String backdate_ = ApplicationHelper.getStringParam(request, "TransDate");
                        if (ApplicationHelper.isValid(backdate_) && ApplicationHelper.isSet(backdate_)) {
                            backdate_ = ApplicationHelper.getDateParam(request, session, "TransDate");
                            backdate_ = "'" + backdate_ + "'";
                            // DATEDIFF(UTC_DATE(), TransDate) is positive for past dates and
                            // negative for future ones. TransDate comes back as a plain date to
                            // replace TheDateTime.
                            QueryResult dd = db.query("select DATEDIFF(UTC_DATE()," + backdate_ + ") as `Diff` , Date(" + backdate_ + ") as `TransDate`");
                            if (db.getRowCount(dd) < 1) {
                                throw new ValidationException("Date Difference  record not found");
                            }
                            dd.next();
                            // Only today or earlier is accepted. A Diff of 3 (three days back) is
                            // applied; a Diff of -1 (tomorrow) is ignored without any error. Users
                            // without privilege 151 keep the original date in every case.
                            if (dd.getInt("Diff") >= 0) {
                                if (session.hasAccess(151)) {
                                    DateTime = backdate_;
                                    TheDateTime = dd.getString("TransDate");
                                }
                            }
                            dd.close();
                        }

                        // stock is only reduced when the items are marked as supplied
                        int reduceStock = 1;
                        int Supplied = 1;
                        // When the supplied setting is 0, the form's Supplied select decides both
                        // the stored Supplied flag and whether stock is reduced. With any other
                        // setting, items count as supplied and stock is reduced.
                        if (session.getSuppliedSetting() == 0) {
                            Supplied = ApplicationHelper.getIntParameter(request, "Supplied");
                            reduceStock = Supplied == 1 ? 1 : 0;
                        }
                        // Stored on every product item row. Book setting 1 saves rows with
                        // WHApproved 0; any other setting saves 1.
                        int WHApproved = 1;
                        int booksetting = session.getBookSetting();
                        if (booksetting == 1) {
                            WHApproved = 0;
                        }
                        double CostOfGoodsSold = 0;
                        // VAT rate and inclusiveness default to the session values. They are
                        // overridden only by non-empty VatRate and VatInclusive parameters, which
                        // the form posts from its VAT controls.
                        float vrate = session.defaultVatRate;
                        int vinclusive = session.defaultVatInclusive;

                        if (ApplicationHelper.isSet(ApplicationHelper.getStringParam(request, "VatRate"))) {
                            vrate = ApplicationHelper.getFloatParam(request, "VatRate");
                        }
                        if (ApplicationHelper.isSet(ApplicationHelper.getStringParam(request, "VatInclusive"))) {
                            vinclusive = ApplicationHelper.getIntParameter(request, "VatInclusive");
                        }
                        // Running sums filled by the item loop: one over all items' extended
                        // prices, one over taxable items only.
                        double Total_TaxedTotal = 0;
                        double ItemsTotal = 0;
                        double Discount = 0;

                        // The invoice-level discount is read only in discount mode 1 and for users
                        // with privilege 42. Otherwise it stays 0, so nothing is spread over items
                        // and the points-discount step below sees no discount.
                        if (session.getDiscountMode() == 1) {
                            if (session.hasAccess(42)) {//discount button
                                Discount = ApplicationHelper.getDoubleParam(request, "Discount");
                            }
                        }

                        // Total and Vat from the client are provisional; both are replaced further
                        // down by the server's own figures. Paid, PaidCASH and PaidBANK are taken
                        // as sent and checked against the computed amount later.
                        double Total = ApplicationHelper.getDoubleParam(request, "Total");
                        double WHTax = ApplicationHelper.getDoubleParam(request, "WHTax");

                        double Vat = ApplicationHelper.getDoubleParam(request, "Vat");
                        double Paid = ApplicationHelper.getDoubleParam(request, "Paid");
                        double PaidCASH = ApplicationHelper.getDoubleParam(request, "PaidCASH");
                        double PaidBANK = ApplicationHelper.getDoubleParam(request, "PaidBANK");

                        ApplicationHelper.getListParam(request, "Items");

                        // ItemsData is the newline-separated text built by the form's Validate
                        // script, eight lines per cart row. It is normalised before splitting.
                        String TheItems = ApplicationHelper.getRawParam(request, "ItemsData");
                        TheItems = ApplicationHelper.normalizeItems(TheItems);

                        // Currency and conversion rate come from the stored invoice, not the
                        // request. Every base-currency figure below is derived with this rate.
                        int CurrencyID = qr.getInt("Currency");
                        float ToGCRate = qr.getFloatValue("ToGCRate");

                        // New receipts are attributed to the user of the old receipt when there is
                        // one. If that receipt row is missing, UserID stays the invoice's original
                        // author. An invoice with no receipt uses the session user.
                        int ReceiptID = qr.getInt("ReceiptID");
                        if (ReceiptID > 0) {
                            QueryResult dd = db.query(" select `UserID` from `receipts`   where  `ID`='" + ReceiptID + "'");
                            if (dd.next()) {
                                UserID = dd.getString("UserID");
                            }
                            dd.close();
                        } else {
                            UserID = session.getUserId() + "";
                        }

                        // Value of the form's loyalty checkbox; only 1 triggers the points steps
                        // near the end.
                        int pointTouse = ApplicationHelper.getOptionParameter(request, "PointValueUsed");

                        // Rejects an invoice that has neither a registered customer ID nor a
                        // walk-in record ID.
                        if (ApplicationHelper.isMissingId(CustID) && ApplicationHelper.isNullOrZero(qr.getInt("CustomerIDA"))) {
                            throw new ValidationException("No " + session.getCustomerLabel() + " Selected ");
                        }

                        // Optional payment due date; when empty, the INSERT stores NULL for it.
                        String DPaymentDue = ApplicationHelper.getStringParamFor(request, session, "DPaymentDue");

                        // Each edit appends a stamp of the form ' Edited on:<date> by USER:<id>'
                        // to the stored notes, so repeated edits accumulate stamps.
                        String Notes = qr.getString("Notes") + " " + ApplicationHelper.localize(session, "Edited on") + ":" + ApplicationHelper.formatDateValue(session.dateFormat) + " " + ApplicationHelper.localize(session, "by USER") + ":" + session.getUserId();

                        //get category and subcategory ids
                        String categoryid = ApplicationHelper.clean(ApplicationHelper.getRawParam(request, "CategoryID"));
                        // Category and subcategory are replaced together by the fixed pair "23"
                        // and "39" when either one is empty, so a half-filled pair is never saved.
                        String subcategoryid = ApplicationHelper.clean(ApplicationHelper.getRawParam(request, "SubCategoryID"));

                        if (ApplicationHelper.isEmpty(categoryid) || ApplicationHelper.isEmpty(subcategoryid)) {
                            categoryid = "23";
                            subcategoryid = "39";
                        }

                        //split up the TheItems Vars to get ID, Quantities and Prices
                        String[] vals = ApplicationHelper.splitValues("\n", TheItems);

                        // Number of item values. The arrays below hold valscount / 8 rows, so 16
                        // values make 2 items.
                        int valscount = ApplicationHelper.countItems(vals);

                        int c = 0;
                        // Field order per item matches the form's Validate script: type, ID,
                        // quantity, net unit price after item discount, taxable flag, unit price
                        // before discount, item discount, and finally the note followed by an
                        // underscore.
                        int increment = 8;

                        String[] eType = new String[valscount / increment];
                        int[] ID_val = new int[valscount / increment];
                        double[] Qty = new double[valscount / increment];
                        double[] UnitPrice_r = new double[valscount / increment];

                        double[] UnitPriceA = new double[valscount / increment];
                        double[] ItemDiscount = new double[valscount / increment];

                        String[] Note = new String[valscount / increment];
                        String[] Taxable = new String[valscount / increment];

                        String sq;
                        c = -1;
                        // c starts at -1 and is incremented first, so the first pass writes row 0.
                        // run advances by one item, eight values, per pass.
                        for (int run = 0; run < valscount; run += increment) {
                            c++;
                            sq = ApplicationHelper.clean(vals[run]);
                            eType[c] = sq;
                            sq = ApplicationHelper.clean(vals[run + 1]);
                            // Type "0" is a service and "1" a stock item; the ID is a service ID
                            // or a stock ID accordingly.
                            ID_val[c] = ApplicationHelper.parseIntValue(sq);
                            sq = ApplicationHelper.clean(vals[run + 2]);
                            Qty[c] = ApplicationHelper.parseDoubleValue(sq);

                            sq = ApplicationHelper.clean(vals[run + 3]);
                            // UnitPrice_r is the net price the client computed (unit price minus
                            // per-unit discount) and drives all totals. UnitPriceA is kept as the
                            // list price for spreading the invoice discount.
                            UnitPrice_r[c] = ApplicationHelper.parseDoubleValue(sq);

                            sq = ApplicationHelper.clean(vals[run + 4]);
                            Taxable[c] = sq;

                            sq = ApplicationHelper.clean(vals[run + 5]);
                            UnitPriceA[c] = ApplicationHelper.parseDoubleValue(sq);

                            sq = ApplicationHelper.clean(vals[run + 6]);
                            ItemDiscount[c] = ApplicationHelper.parseDoubleValue(sq);

                            sq = ApplicationHelper.clean(vals[run + 7]);
                            Note[c] = sq;
                            // replaceChar is applied for the underscore the client appends after
                            // each note, and the note is then cut to 249 characters. The form
                            // itself limits notes to 240.
                            Note[c] = ApplicationHelper.replaceChar(Note[c], '_');
                            if (Note[c].length() > 249) {
                                Note[c] = ApplicationHelper.substring(Note[c], 0, 249);
                            }

                            // Totals use the net price. Two units at 50 taxable plus one at 30
                            // non-taxable give ItemsTotal 130 and Total_TaxedTotal 100.
                            ItemsTotal += (ApplicationHelper.normalizeQty(Qty[c])) * (ApplicationHelper.normalizeQty(UnitPrice_r[c]));

                            if (ApplicationHelper.isSameValue(Taxable[c], "1")) {
                                Total_TaxedTotal += (ApplicationHelper.normalizeQty(Qty[c])) * (ApplicationHelper.normalizeQty(UnitPrice_r[c]));
                            }

                            // A zero or negative quantity on any row aborts the whole save before
                            // anything is written.
                            if (Qty[c] <= 0) {
                                throw new ValidationException("" + ApplicationHelper.translate(session, "Quantity not provided for one of the items"));
                            }
                        }

                        // actual item count
                        int lencart = ID_val.length;
                        // Item discounts are wiped when the user may not give discounts. Any
                        // remaining positive item discount then switches off the invoice-level
                        // discount, so the two kinds are never applied together.
                        boolean hasItemDiscount = false;

                        if (session.getDiscountMode() != 1 || !session.hasAccess(42)) {
                            for (c = 0; c < lencart; c++) {
                                ItemDiscount[c] = 0;
                            }
                        }

                        for (c = 0; c < lencart; c++) {
                            if (ItemDiscount[c] > 0) {
                                hasItemDiscount = true;
                                break;
                            }
                        }

                        if (hasItemDiscount) {
                            Discount = 0;
                        }

                        // prepare invoice amount variables
                        double Total2 = ItemsTotal - Discount;
                        // VAT applies only to the taxable part minus the invoice discount, floored
                        // at zero. A discount of 30 on 20 taxable gives a base of 0, not -10.
                        double Total3 = Total_TaxedTotal - Discount;
                        if (Total3 < 0) {
                            Total3 = 0;
                        }

                        // VAT is rounded to two decimals. A rate of 7.5 on a base of 100 gives
                        // 7.5; on 33.33 it gives 2.49975, which rounds to 2.5.
                        double VatValue = Math.round(vrate / 100.0F * Total3 * 100.0) / 100.0;
                        double Amount;
                        double NetTotal;

                        // With Total2 100 and VatValue 7.5: inclusive pricing gives Amount 100 and
                        // NetTotal 92.5; exclusive gives Amount 107.5 and NetTotal 100. Total +
                        // Vat therefore equals Amount in both modes.
                        if (vinclusive == 1) {
                            Amount = Total2;//vat inclusive
                            NetTotal = Total2 - VatValue;//the sub total

                        } else {
                            Amount = Total2 + VatValue;//vat exclusive
                            NetTotal = Total2;//the sub total

                        }

                        // From here on, Total and Vat carry the server's recomputed sub total and
                        // VAT. These figures feed the invoice row, the balances and the journal
                        // entries.
                        if (NetTotal != Total) {
                            Total = NetTotal;//sub total
                        }

                        if (VatValue != Vat) {
                            Vat = VatValue;
                        }

                        // spread the invoice level discount over the items
                        if (!hasItemDiscount && Discount > 0) {
                            double TotalAll = Total + vinclusive * Vat + Discount;
                            double d = Discount / TotalAll;
                            for (c = 0; c < lencart; c++) {
                                ItemDiscount[c] = ApplicationHelper.roundTo((d * (ApplicationHelper.normalizeQty(UnitPriceA[c]))), session.decimalPlaces);
                            }
                        }

                        // A walk-in invoice that already had a receipt must be paid exactly in
                        // full; Amount 107.5 with Paid 100 is rejected.
                        if (CustID == 0 && Paid < Amount && ReceiptID > 0) {
                            throw new ValidationException("" + ApplicationHelper.translate(session, "Walk In") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "should pay completely the exact specified amount") + ": " + Amount + "   " + ApplicationHelper.translate(session, "not") + ": " + Paid);
                        }

                        // Reads the customer's balance and credit limit before the revert calls
                        // run.
                        QueryResult cust = db.query(" select `ID`,`CurrentBal`,`CreditLimit`,`LTID`,`LTType` from `customers`  where  `ID`='" + CustID + "'");
                        if (!cust.next()) {
                            throw new ValidationException(ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "Account not found for") + " ID:" + CustID);
                        }

                        double cbalance = cust.getDoubleValue("CurrentBal");
                        double climit = cust.getDoubleValue("CreditLimit");

                        // Balance with the old invoice backed out: the old Paid is subtracted and
                        // the old Total and Vat are added back. A balance of -107.5 from an unpaid
                        // invoice of 100 + 7.5 yields 0.
                        double cbalance_ = cbalance - (qr.getDouble("Paid")) + qr.getDouble("Total") + qr.getDouble("Vat");

                        // check to ensure credit limit is not exceeded
                        if (session.getSettingInt("EnforceCreditLimitation") == 1 && (CustID != 0) && (((Paid - (NetTotal + VatValue)) * ToGCRate) + (cbalance_) < climit)) {
                            throw new ValidationException(ApplicationHelper.translate(session, "This transaction will exceed the") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "credit limit of") + ": " + session.getCurrencyPrefix() + ApplicationHelper.formatNumber(climit, 2) + "  " + ApplicationHelper.translate(session, "so cannot be proccessed"));
                        }

                        // Passed to each invoked module as the ign_pre_called_amodule request
                        // attribute.
                        boolean ignamode = true;

                        // Everything from the revert calls to the final commit runs inside this
                        // one transaction. The invoked modules run with TransactionCommit set to
                        // false while it is open.
                        db.beginTransaction();

                        // The invoked module reads its flags from request attributes, so they are
                        // set right before the call. It shares this request, including its ID
                        // parameter.
                        ApplicationHelper.debugLog(session, "calling for deletion of entire invoice");
                        request.setAttribute("ign_pre_called_amodule", ignamode);
                        request.setAttribute("TransactionCommit", false);
                        request.setAttribute("nosavedeleted", "true");
                        // Runs CustomerTransRevertServlet in-process with a fresh BufferedResponse
                        // instead of this response. Its outcome is read back from the
                        // TransactionSuccess attribute, and a failure aborts the edit with the
                        // session's last error.
                        invokeModule(request, new BufferedResponse(), db, session, "/Cust_TransRevert3.jsp", CustomerTransRevertServlet.class);
                        if (!ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"))) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution") + " " + ApplicationHelper.translate(session, "for") + " " + ApplicationHelper.translate(session, session.getTransactionLabel()) + " " + ApplicationHelper.translate(session, "cancelation failed") + " -- " + session.getLastError());
                        }

                        // The old receipt is handed over only when the old invoice showed a
                        // payment. Its ID goes in ID_, with CheckEditableLImit set to false.
                        if (qr.getDouble("Paid") > 0) {
                            ApplicationHelper.debugLog(session, "calling for deletion of entire receipt");
                            request.setAttribute("ign_pre_called_amodule", ignamode);
                            request.setAttribute("CheckEditableLImit", false);
                            request.setAttribute("TransactionCommit", false);
                            request.setAttribute("ID_", qr.getString("ReceiptID"));
                            request.setAttribute("revertreceipt", "true");
                            request.setAttribute("nosavedeleted", "true");
                            invokeModule(request, new BufferedResponse(), db, session, "/Cust_TransRevert4.jsp", ReceiptRevertServlet.class);
                            if (!ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"))) {
                                throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution") + " " + ApplicationHelper.translate(session, "for") + " " + ApplicationHelper.translate(session, "receipt") + " " + ApplicationHelper.translate(session, "cancelation failed") + " -- " + session.getLastError());
                            }
                            // A second receipt ID exists for split cash and bank payments and is
                            // handed over the same way. Every attribute is set again because the
                            // same request object is reused between calls.
                            if (qr.getInt("ReceiptID2") > 0) {
                                ApplicationHelper.debugLog(session, "calling for deletion of entire second receipt");
                                request.setAttribute("ign_pre_called_amodule", ignamode);
                                request.setAttribute("CheckEditableLImit", false);
                                request.setAttribute("TransactionCommit", false);
                                request.setAttribute("ID_", qr.getString("ReceiptID2"));
                                request.setAttribute("revertreceipt", "true");
                                request.setAttribute("nosavedeleted", "true");
                                invokeModule(request, new BufferedResponse(), db, session, "/Cust_TransRevert4.jsp", ReceiptRevertServlet.class);
                                if (!ApplicationHelper.isTrue(request.getAttribute("TransactionSuccess"))) {
                                    throw new ValidationException(ApplicationHelper.translate(session, "Transfered execution") + " " + ApplicationHelper.translate(session, "for") + " " + ApplicationHelper.translate(session, "second") + " " + ApplicationHelper.translate(session, "receipt") + " " + ApplicationHelper.translate(session, "cancelation failed") + " -- " + session.getLastError());
                                }
                            }
                        }//end of entire existing receipt revert

                        // Customer details are read again after the invoked modules ran, so
                        // cbalance_orig reflects any balance change they made. ContactName is the
                        // company name when set, otherwise title plus first name.
                        QueryResult custInfo = db.query(" select `ID`,`CurrentBal`,`PointBal`,`ReferredBy`,`CommisionCount`,`CreditLimit`,`LTID`,`LTType`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName`  from `customers`  where  `ID`='" + CustID + "'");
                        if (!custInfo.next()) {
                            throw new ValidationException(ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "Account") + " " + ApplicationHelper.translate(session, "not found") + " " + ApplicationHelper.translate(session, "for") + " ID:" + CustID);
                        }

                        String CustName = custInfo.getString("ContactName");

                        // LTID and LTType are copied into the new invoice row. Points balance,
                        // commission count and referrer feed the points and commission steps after
                        // the journals.
                        int LTID = custInfo.getInt("LTID");
                        int LTType = custInfo.getInt("LTType");

                        double PointBal = custInfo.getDoubleValue("PointBal");
                        int commcount = custInfo.getInt("CommisionCount");
                        int refby = custInfo.getInt("ReferredBy");

                        double cbalance_orig = custInfo.getDoubleValue("CurrentBal");
                        custInfo.getDoubleValue("CreditLimit");

                        // Base-currency figures: with Total 100, Vat 7.5, WHTax 5 and rate 2,
                        // Amount_GC is 215, Total_GC 200, Vat_GC 15 and WHTax_GC 10.
                        double Amount_GC = (Total + Vat) * ToGCRate;
                        double Total_GC = Total * ToGCRate;
                        double Vat_GC = Vat * ToGCRate;
                        double WHTax_GC = WHTax * ToGCRate;

                        // Recreates the invoice under its old ID. The full 'date time' literal
                        // fills both DateTime and DateTime_, and likewise both written columns.
                        // CurrentBal stores the running balance after this invoice, cbalance_orig
                        // minus (Amount_GC - WHTax_GC): 0 - (215 - 10) gives -205. Walk-in ID,
                        // category pair, notes and due date are bound as parameters 1 to 5.
                        try (PreparedStatement invoiceInsert = db.getConnection().prepareStatement("INSERT INTO `invoice` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`Supplied`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`WHTax` ,`Discount`,`Paid`,`CurrentBal` ,`UserID`,`LocationID`,`VatInclusive`,`VatRate`,`ToGCRate`,`CategoryID`,`SubCategoryID`,`Notes`,`LTID`,`LTType`,`DateTimeWritten`,`DateTimeWritten_`,`DPaymentDue`,`DateLastEdited`)VALUES (" + ID + " ," + OfID2 + ", " + DateTime + " ," + DateTime + " ,'" + Supplied + "', '" + CustID + "',?, '" + CurrencyID + "','" + Total + "', '" + Vat + "', '" + WHTax + "','" + Discount + "','" + Paid + "','" + (cbalance_orig - (Amount_GC - WHTax_GC)) + "', '" + userorg + "', '" + session.getLocationId() + "'," + vinclusive + "," + vrate + "," + ToGCRate + ",?,?,?," + LTID + "," + LTType + "," + DateTimeWritten + "," + DateTimeWritten + ",?,UTC_TIMESTAMP())")) {
                            invoiceInsert.setString(1, CustIDA);
                            invoiceInsert.setString(2, categoryid);
                            invoiceInsert.setString(3, subcategoryid);
                            invoiceInsert.setString(4, Notes);
                            // An empty due date is stored as SQL NULL of type DATE rather than as
                            // an empty string.
                            if (ApplicationHelper.isSet(DPaymentDue)) {
                                invoiceInsert.setString(5, DPaymentDue);
                            } else {
                                invoiceInsert.setNull(5, Types.DATE);
                            }
                            invoiceInsert.executeUpdate();
                        }
                        // The customer's balance drops by the same net amount stored on the
                        // invoice. Its last-transaction pointers are set to this invoice with type
                        // 1, the same type later passed to the receipts.
                        int LTType_ = 1;
                        db.execute("update `customers` set `CurrentBal`=`CurrentBal` - '" + (Amount_GC - WHTax_GC) + "',`LTID`='" + ID + "',`LTType`='" + LTType_ + "'   where  `ID`='" + CustID + "'");

                        // Reloads the stored date and time, so DateTime becomes the plain unquoted
                        // 'date time' value. That value is used for usage records, the receipt
                        // timestamp and the result element.
                        QueryResult saved = db.query(" select `DateTime`,`DateTime_` from `invoice`  where  `ID`='" + ID + "'");
                        saved.next();
                        DateTime = saved.getString("DateTime") + " " + saved.getString("DateTime_");

                        // Raw-material and product usage vouchers are created on the first service
                        // that needs them and then shared by every later service on this invoice.
                        // The accumulators collect each consumption's value for its journal entry.
                        Accumulator autorawmatamount = new Accumulator();
                        int autorawmatjournalcode = 0;
                        Accumulator autoprodamount = new Accumulator();
                        int autoproductionjournalcode = 0;
                        int saleservice = 0;

                        int lencart2 = ID_val.length;
                        // Rows whose type is neither "0" nor "1" insert nothing and do not stop
                        // the save.
                        for (c = 0; c < lencart2; c++) {
                            if (ApplicationHelper.isSameValue(eType[c], "0")) {
                                //it is a service

                                QueryResult serviceRow = db.query("select `ID`,`Price`,`Name` from `services` where `ID`=" + ID_val[c]);
                                serviceRow.next();

                                // A missing service shows up as an empty ID after next(). The row
                                // is otherwise used only for its name.
                                if (ApplicationHelper.isEmpty(serviceRow.getString("ID"))) {
                                    throw new ValidationException("The Specified Service Record Not Found");
                                }

                                String StockItemName = ApplicationHelper.clean(serviceRow.getString("Name")) + " ";

                                // Each item row gets a new ID from seq_next_val. Quantities and
                                // prices are concatenated into the SQL, while note and taxable
                                // flag are bound.
                                try (PreparedStatement serviceItemInsert = db.getConnection().prepareStatement("INSERT INTO `servicesitems` (`ID`,`InvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES (seq_next_val('servicesitems'),'" + ID + "', '" + ID_val[c] + "', ?, '" + Qty[c] + "', '" + UnitPrice_r[c] + "', '" + UnitPriceA[c] + "','" + ItemDiscount[c] + "',?)")) {
                                    serviceItemInsert.setString(1, Note[c]);
                                    serviceItemInsert.setString(2, Taxable[c]);
                                    serviceItemInsert.executeUpdate();
                                }

                                // PayFor lists item names and notes only when the cart has fewer
                                // than 6 items. Items named Repair and Paint with empty notes give
                                // " Repair ,Paint ".
                                if (lencart2 < 6) {
                                    PayFor = PayFor + (ApplicationHelper.isSet(PayFor) ? "," : " ") + StockItemName + Note[c];
                                }

                                // Records that at least one service was sold, for the
                                // participant-tracking flag after the loop.
                                saleservice = 1;

                                // Services can consume raw materials when both material-usage
                                // settings are 1. servicerequirements supplies a base quantity and
                                // comma lists of material IDs and per-base quantities, which are
                                // paired by position.
                                if (session.getMaterialUsage() == 1 && (session.getSettingInt("MaterialUsageRenderedService") == 1)) {
                                    QueryResult sq2 = db.query("select * from `servicerequirements` where `ServiceID`=" + ID_val[c]);
                                    if (sq2.next()) {//service has requirements

                                        double RQtyA = 1;
                                        double RQtyBase = 0;
                                        double RQty = Qty[c];

                                        RQtyBase = sq2.getInt("BaseQty");
                                        // Scales the requirements by the sold quantity. Qty 3
                                        // against BaseQty 2 gives RQtyA 1.5, so a requirement of 4
                                        // units consumes 6.
                                        RQtyA = (1 * RQty) / RQtyBase;

                                        String RIDs = sq2.getString("RIDs");
                                        String RQtys = sq2.getString("RQtys");

                                        String[] idsplit = ApplicationHelper.splitValues(",", RIDs);
                                        String[] qtysplit = ApplicationHelper.splitValues(",", RQtys);
                                        Map qtysplitj = new HashMap();
                                        for (int ii = 0; ii < idsplit.length; ii++) {
                                            qtysplitj.put(idsplit[ii], qtysplit[ii]);
                                        }

                                        if (autorawmatjournalcode == 0) {
                                            // Created once per invoice and reused by every later
                                            // service. It is tied to the invoice ID and a label-ID
                                            // reference.
                                            autorawmatjournalcode = ApplicationHelper.insertRawMaterialUsed(db, session, ID, session.getTransactionLabel() + "-" + ID + "", DateTime, "");
                                        }

                                        QueryResult sq3 = db.query("select * from `rawmaterials` where `ID` in (" + RIDs + ")");
                                        int rowtotal;
                                        while (sq3.next()) {

                                            // Finds each material's per-base quantity by its ID
                                            // string in the map built above. The IDs in RIDs and
                                            // the IDs returned by the query must therefore match
                                            // as text.
                                            RQty = 1 * RQtyA * (ApplicationHelper.parseDoubleValue((String) qtysplitj.get(sq3.getString("ID"))));

                                            // consumeRawMaterialStock is handed the accumulator,
                                            // and the accumulator's total is then journaled under
                                            // code 18. The accumulator is reset afterwards, so
                                            // each entry carries one material's amount.
                                            rowtotal = ApplicationHelper.consumeRawMaterialStock(db, session, autorawmatamount, autorawmatjournalcode, "", sq3.getString("ID"), RQty, sq3.getString("Name") + " for " + StockItemName + Note[c]);

                                            AccountingUtil.createJournalEntry(request, db, session, rowtotal, 18, (autorawmatamount.total()), ApplicationHelper.formatDateOnly(TheDateTime), ApplicationHelper.localize(session, session.getMaterialLabel()) + " " + ApplicationHelper.localize(session, "Usage") + " with ID:" + rowtotal + " ref no:" + session.getTransactionLabel() + "-" + ID);
                                            autorawmatamount.set(0);
                                        }

                                    }
                                }//end of auto raw mat usage

                                // The same requirement expansion for products. It uses
                                // servicerequirementsprod with PIDs and PQtys, insertStockUsed for
                                // the voucher and journal code 35.
                                if (session.getProductUsage() == 1 && (session.getSettingInt("ProductUsageRenderedService") == 1)) {
                                    QueryResult sq2 = db.query("select * from `servicerequirementsprod` where `ServiceID`=" + ID_val[c]);
                                    if (sq2.next()) {//service has requirements

                                        double RQtyA = 1;
                                        double RQtyBase = 0;
                                        double RQty = Qty[c];

                                        RQtyBase = sq2.getInt("BaseQty");
                                        RQtyA = (1 * RQty) / RQtyBase;

                                        String RIDs = sq2.getString("PIDs");
                                        String RQtys = sq2.getString("PQtys");

                                        String[] idsplit = ApplicationHelper.splitValues(",", RIDs);
                                        String[] qtysplit = ApplicationHelper.splitValues(",", RQtys);
                                        Map qtysplitj = new HashMap();
                                        for (int ii = 0; ii < idsplit.length; ii++) {
                                            qtysplitj.put(idsplit[ii], qtysplit[ii]);
                                        }

                                        if (autoproductionjournalcode == 0) {
                                            autoproductionjournalcode = ApplicationHelper.insertStockUsed(db, session, ID, session.getTransactionLabel() + "-" + ID + "", DateTime, "");
                                        }

                                        QueryResult sq3 = db.query("select * from `products` where `ID` in (" + RIDs + ")");
                                        int rowtotal;
                                        while (sq3.next()) {

                                            RQty = 1 * RQtyA * (ApplicationHelper.parseDoubleValue((String) qtysplitj.get(sq3.getString("ID"))));

                                            rowtotal = ApplicationHelper.consumeProductStock(db, session, autoprodamount, autoproductionjournalcode, "", sq3.getString("ID"), RQty, sq3.getString("Name") + " for " + StockItemName + Note[c]);

                                            AccountingUtil.createJournalEntry(request, db, session, rowtotal, 35, (autoprodamount.total()), ApplicationHelper.formatDateOnly(TheDateTime), ApplicationHelper.localize(session, session.getProductLabel()) + " " + ApplicationHelper.localize(session, "Usage") + " with ID:" + rowtotal + " ref no:" + session.getTransactionLabel() + "-" + ID);
                                            autoprodamount.set(0);
                                        }

                                    }
                                }//end of auto product usage

                            } else if (ApplicationHelper.isSameValue(eType[c], "1")) {
                                // it is STOCK ITEMS

                                Map filter__ = new HashMap();
                                // Stock rows are looked up at the session's location. When
                                // UsersAttachedToWareHouse is 1 they are also limited to the user,
                                // so a stock row outside that filter is reported as not found.
                                if (session.getSettingInt("UsersAttachedToWareHouse") == 1) {
                                    filter__.put("AllowedUserID", session.getUserId() + "");
                                }
                                filter__.put("LocationID", session.getLocationId() + "");

                                filter__.put("StockID", ID_val[c] + "");

                                QueryResult stock = db.query("SELECT " + SqlBuilder.stockQuery(filter__));
                                stock.next();
                                if (ApplicationHelper.isEmpty(stock.getString("ID"))) {
                                    throw new ValidationException(ApplicationHelper.translate(session, "the specified") + " " + ApplicationHelper.translate(session, "stock record") + " " + ApplicationHelper.translate(session, "not found"));
                                }

                                // Availability is checked against the stock row as read before
                                // this item's update. With 10 units in stock, Qty 4 passes, while
                                // Qty 12 aborts the whole save with the product and warehouse
                                // named in the message.
                                if (reduceStock != 0) {
                                    double diff = stock.getDoubleValue("UnitsInStock") - (ApplicationHelper.normalizeQty(Qty[c]));
                                    if (diff < 0) {
                                        throw new ValidationException(ApplicationHelper.translate(session, "Stock") + " ID: " + stock.getInt("ID") + " " + ApplicationHelper.translate(session, session.getProductLabel()) + ": " + stock.getString("Product") + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + ": " + stock.getString("WareHouse") + " " + ApplicationHelper.translate(session, "does not have up to the specified Quantity") + ":" + Qty[c] + ". " + ApplicationHelper.translate(session, "It has") + ": " + stock.getString("UnitsInStock") + " " + ApplicationHelper.translate(session, "Units"));
                                    }
                                    //reduce the stock

                                    String mySQL = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + Qty[c] + " " + ",`DateOfChange`=date(" + DateTimeWritten + ")" + " WHERE `ID` =" + ID_val[c] + " ";
                                    // Subtracts the quantity and stamps DateOfChange with the date
                                    // part of the written time. This runs only when reduceStock is
                                    // set.
                                    db.execute(mySQL);

                                    //check the re-order level
                                    diff = stock.getDoubleValue("UnitsInStock") - (ApplicationHelper.normalizeQty(Qty[c]));

                                    if (diff < stock.getInt("ReOderLevel")) {
                                        ApplicationHelper.notifyUsers(session, db, 41, "Units in stock:" + diff + " of Stock-ID:" + stock.getInt("ID") + " " + session.getProductLabel() + ": " + stock.getString("Product") + " in " + session.getWarehouseLabel() + ": " + stock.getString("WareHouse") + "  is now below re-order level:" + stock.getInt("ReOderLevel"));
                                    }
                                }

                                // Cost of goods sold is kept in base currency. A unit cost of 10
                                // in a stock currency rated 2 is 20 in base; for an invoice rated
                                // 4, UnitCostA is 5 in invoice currency.
                                double UnitCost = stock.getDoubleValue("UnitCostPrice") * stock.getDoubleValue("ToGCRate");//operate in base currency
                                CostOfGoodsSold += UnitCost * Qty[c];

                                double UnitCostA = UnitCost / ToGCRate;

                                String StockItemName = ApplicationHelper.clean(stock.getString("Product")) + " ";

                                // The product item row stores the approval flag, the
                                // invoice-currency unit cost and both prices. Only the note and
                                // taxable flag are bound.
                                try (PreparedStatement productItemInsert = db.getConnection().prepareStatement("INSERT INTO `productsitems` (`ID`,`WHApproved` ,`InvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES (seq_next_val('productsitems'),'" + WHApproved + "','" + ID + "', '" + ID_val[c] + "', ?, '" + Qty[c] + "', '" + UnitPrice_r[c] + "','" + UnitCostA + "', '" + UnitPriceA[c] + "','" + ItemDiscount[c] + "',?)")) {
                                    productItemInsert.setString(1, Note[c]);
                                    productItemInsert.setString(2, Taxable[c]);
                                    productItemInsert.executeUpdate();
                                }
                                if (lencart2 < 6) {
                                    PayFor = PayFor + (ApplicationHelper.isSet(PayFor) ? "," : " ") + StockItemName + Note[c];
                                }

                            }
                        }//end of prod to invoiceitems

                        // CostOfGoodsSold is stored on the invoice in invoice currency, while the
                        // journal entry further down uses the base-currency sum.
                        db.execute("update `invoice` set `CostOfGoodsSold`=" + CostOfGoodsSold / ToGCRate + " where `ID`=" + ID);

                        // When services were sold and TrackServiceParticipants is 1, the rebuilt
                        // invoice gets SRPartReg 0.
                        if (saleservice != 0 && session.getSettingInt("TrackServiceParticipants") == 1) {
                            db.execute("update `invoice` set `SRPartReg`=0 where `ID`=" + ID);
                        }

                        // insert into receipt if money has been paid
                        if (Paid > 0) {

                            // Receipts point back to this invoice with type 1. The old receipt
                            // IDs, or 0 when absent, are passed to insertReceipt as the receipt
                            // IDs to write.
                            int OnDemandID = ID;
                            int OnDemandType = LTType_;
                            int ReceiptID_ = 0;
                            int ReceiptID2_ = 0;
                            if (qr.getInt("ReceiptID") > 0) {
                                ReceiptID_ = qr.getInt("ReceiptID");
                            }
                            if (qr.getInt("ReceiptID2") > 0) {
                                ReceiptID2_ = qr.getInt("ReceiptID2");
                            }

                            // Poption 2 splits payment into cash and bank, and the two parts must
                            // equal Paid after rounding. Paid 100 with 60 + 40 passes; 60 + 30 is
                            // rejected.
                            int Poption = ApplicationHelper.getOptionParameter(request, "Poption");

                            if (Poption == 2 && ApplicationHelper.roundAmount(PaidCASH + PaidBANK) != ApplicationHelper.roundAmount(Paid)) {
                                throw new ValidationException(ApplicationHelper.translate(session, "Amount paid") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "BANK/POS") + " " + ApplicationHelper.translate(session, "and") + " " + ApplicationHelper.translate(session, "CASH") + " " + ApplicationHelper.translate(session, "exceeds the total amount to be paid"));
                            }

                            int RCashReceiptsParent = 0;

                            // A single receipt uses the chosen payment mode. For a split, the cash
                            // receipt is written first with mode 0, and its returned value becomes
                            // the parent reference (type 2) of the bank receipt, written with mode
                            // 1 and suffix "2". Both receipts are timestamped one second after the
                            // invoice via ADDTIME.
                            if (Poption != 2) {
                                insertReceipt(request, fixedComponent_Content, session, db, fixedComponent_formname, ReceiptID_, Poption, "", ID, CustID + "", CustIDA, CurrencyID, Paid, OnDemandID, OnDemandType, "ADDTIME(TIMESTAMP('" + DateTime + "'),'00:00:01')", DateTimeWritten, TheDateTime, ToGCRate, UserID, PayFor);
                            } else//if both
                            {

                                RCashReceiptsParent = insertReceipt(request, fixedComponent_Content, session, db, fixedComponent_formname, ReceiptID_, 0, "", ID, CustID + "", CustIDA, CurrencyID, (PaidCASH), OnDemandID, OnDemandType, "ADDTIME(TIMESTAMP('" + DateTime + "'),'00:00:01')", DateTimeWritten, TheDateTime, ToGCRate, UserID, PayFor);

                                insertReceipt(request, fixedComponent_Content, session, db, fixedComponent_formname, ReceiptID2_, 1, "2", ID, CustID + "", CustIDA, CurrencyID, (PaidBANK), RCashReceiptsParent, 2, "ADDTIME(TIMESTAMP('" + DateTime + "'),'00:00:01')", DateTimeWritten, TheDateTime, ToGCRate, UserID, PayFor);

                            }

                        } //end of making receipt for paid amount

                        // The sales journal, code 3, splits the base-currency sale into the part
                        // net of withholding tax and the withholding tax itself; 200 with 10
                        // withheld posts 190 and 10. VAT (code 38) and cost of goods (code 4) are
                        // journaled only when positive.
                        AccountingUtil.createSplitJournalEntry(request, db, session, ID, 3, (Total_GC - WHTax_GC), WHTax_GC, TheDateTime, ApplicationHelper.localize(session, session.getTransactionLabel()) + " " + ApplicationHelper.localize(session, "with") + " ID:" + ID + " Name:" + CustName);
                        if (Vat_GC > 0) {
                            AccountingUtil.createJournalEntry(request, db, session, ID, 38, Vat_GC, TheDateTime, "Sales TAX/VAT on " + ApplicationHelper.localize(session, session.getTransactionLabel()) + " " + ApplicationHelper.localize(session, "with") + " ID:" + ID + " Name:" + CustName);
                        }

                        if (CostOfGoodsSold > 0) {
                            AccountingUtil.createJournalEntry(request, db, session, ID, 4, CostOfGoodsSold, TheDateTime, "Cost of goods sold(Inventory) on " + ApplicationHelper.localize(session, session.getTransactionLabel()) + " " + ApplicationHelper.localize(session, "with") + " ID:" + ID + " Name:" + CustName);
                        }

                        // Referral commission runs only when all of these hold: it is enabled, the
                        // customer is registered and was referred, the base amount reaches
                        // CR_MinimumAmount, the commission count is below CR_MaxFrequency (0
                        // meaning no cap), and CR_Commision is not "0". The old invoice's
                        // CR_JournalID is passed along.
                        if (session.getSettingInt("CR_Allowed") == 1 && CustID > 0) {
                            if (refby > 0) {

                                if ((Amount_GC) >= session.getSettingInt("CR_MinimumAmount")) {

                                    if (session.getSettingInt("CR_MaxFrequency") == 0 || (commcount < session.getSettingInt("CR_MaxFrequency"))) {

                                        if (!session.getSettingString("CR_Commision").equals("0")) {

                                            int JID = qr.getInt("CR_JournalID");

                                            addCreditCommission(request, response, db, session, JID, TheDateTime, ID, (Amount_GC), refby, CustID, commcount, CustName);
                                        }
                                    }
                                }
                            }
                        }

                        // With points enabled and PointValueUsed set to 1, a discount for a
                        // registered customer holding at least MinimumPointsRequired points is
                        // first passed with -1 and its base-currency value. The balance returned
                        // then goes into the second call, which passes 1 and the full base amount.
                        if (session.getSettingInt("PointAccuSystem") == 1) {
                            if (pointTouse == 1) {

                                if (Discount > 0 && CustID > 0 && PointBal > 0 && PointBal >= session.getSettingInt("MinimumPointsRequired")) {

                                    PointBal = applyPointsDiscount(request, fixedComponent_Content, db, session, -1, ID, CustID, (Discount * ToGCRate), PointBal);
                                }
                            }

                            if (pointTouse == 1) {

                                if (CustID > 0) {

                                    applyPointsDiscount(request, fixedComponent_Content, db, session, 1, ID, CustID, (Amount_GC), PointBal);
                                }
                            }

                        }

                        // Request flags are applied inside the transaction, before the commit.
                        ApplicationHelper.applyRequestFlags(request, db, session);

                        // A failed commit becomes a ValidationException. It is caught below and
                        // shown as the session error, and no result element is returned.
                        if (db.commit() == false) {
                            throw new ValidationException(db.getErrorMessage());
                        }

                        // The logged amount is NetTotal + VatValue with the invoice currency's
                        // symbol, the same figure used in the notice.
                        String val = ApplicationHelper.localize(session, "Edited") + " " + ApplicationHelper.localize(session, session.getTransactionLabel()) + " " + ApplicationHelper.localize(session, "with") + " ID:" + ID + " " + ApplicationHelper.localize(session, "for") + " " + ApplicationHelper.localize(session, session.getCustomerLabel()) + ": " + CustID + " " + ApplicationHelper.translate(session, "Amount") + ":" + session.getCurrencySymbol(CurrencyID) + (NetTotal + VatValue);
                        ApplicationHelper.logActivity(request, session, db, val);

                        String execaction;
                        // Notification 17 carries an action string that opens the invoice printer
                        // for this ID.
                        execaction = "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + ID + "','Print " + session.getTransactionLabel() + ":" + ID + "'); return false;";

                        ApplicationHelper.notifyUsersWithAction(session, db, 17, val, execaction);

                        session.addNotice(ApplicationHelper.translate(session, ApplicationHelper.translate(session, session.getTransactionLabel()) + " " + ApplicationHelper.translate(session, "with")) + " ID: " + ID + " " + ApplicationHelper.translate(session, "for") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + ": " + CustID + " " + ApplicationHelper.translate(session, "Amount") + ":" + session.getCurrencySymbol(CurrencyID) + (NetTotal + VatValue) + " " + ApplicationHelper.translate(session, "saved"));

                        // Result element read by the client after the post: <TransactionID val=ID
                        // DateTime=... UserID=... StaffName=... />. DateTime is the value as
                        // stored after the rebuild.
                        rto += "<TransactionID ";
                        rto += "val=\"" + ID + "\" ";
                        rto += "DateTime=\"" + DateTime + "\" ";
                        rto += "UserID=\"" + session.getUserId() + "\" ";
                        rto += "StaffName=\"" + session.getStaffName() + "\" ";
                        rto += " />";
                        // saved and qr are closed only on the success path.
                        saved.close();
                        qr.close();
                    }

                } catch (SQLException sqle) {
                    // getServletInfo supplies the name recorded with the SQL error.
                    ApplicationHelper.logSqlError(db.getConnection(), sqle, session, getServletInfo());
                } catch (Exception exception) {
                    session.setError(exception.getMessage());
                }
                // Runs after success and failure alike. On failure rto is empty and the session
                // error carries the message.
                ApplicationHelper.appendResult(fixedComponent_Content, session, rto);
                break;
            }

            // Renders the edit form for any mode outside 1 to 5.
            default: {
                String transformationNegativeAccess = "";
                String productsepitems = "";
                String SalesTaxesitems = "";
                String servicesitems = "";
                String receiptitems = "";

                // Receipt IDs and the fund pair come from the invoice. When a first receipt
                // exists, the pair is overwritten below by that receipt's own category values.
                int custid_ = qr.getInt("CustomerID");

                int receiptid_ = qr.getInt("ReceiptID");
                int receiptid2_ = qr.getInt("ReceiptID2");
                int JCategoryID = qr.getInt("CategoryID");
                int JSubCategoryID = qr.getInt("SubCategoryID");

                int CurrencyID = qr.getInt("Currency");

                // Reads the customer's name, contact data and the three discount settings that the
                // cart script uses for pricing.
                QueryResult salesman = db.query(" select `PriceDiscountPercent`,`IADiscount`,`SDiscount`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email` from `customers`   where  `ID`='" + custid_ + "'");
                salesman.next();
                String customername = salesman.getString("CustName");
                String custcompanyname = salesman.getString("CompanyName");
                String customeremail = salesman.getString("Email");
                String customercode = "";
                String title = ApplicationHelper.formatTitle(salesman.getString("Title"));
                // The mobile number is shown when valid, otherwise the landline.
                String phone = (ApplicationHelper.isValid(salesman.getString("MobileNumber")) ? salesman.getString("MobileNumber") : salesman.getString("PhoneNumber"));
                String address = salesman.getString("Address") + " " + salesman.getString("State_Region") + " " + salesman.getString("Country");
                String customerdiscount = salesman.getString("SDiscount");
                String customerdiscount_i = salesman.getString("IADiscount");
                String customerpisrate = salesman.getString("PriceDiscountPercent");

                salesman.close();

                // Defaults for an invoice without receipts: cash mode, no amounts and empty bank
                // details.
                double cash_dis = 0;
                double bank_dis = 0;
                int Poption_sp = 0;
                String bankbranch_dis = "";
                String refno_dis = "";
                String depositor_dis = "";
                String bankaccountid_dis = "";
                String bankdate_dis = "";

                int BankPayType_dis = 0;

                // The first receipt sets the payment mode shown and the cash amount. For a bank
                // receipt (mode 1), its bank details fill the bank section. A missing receipt
                // blocks editing with a request to delete and rewrite.
                if (receiptid_ > 0) {
                    QueryResult receipt = db.query(" select * from `receipts`   where  `ID`='" + receiptid_ + "'");
                    if (!receipt.next()) {
                        throw new ValidationException(ApplicationHelper.translate(session, "The Associated Receipt") + " " + ApplicationHelper.translate(session, "could not be found") + " " + ApplicationHelper.translate(session, "or") + " " + ApplicationHelper.translate(session, "it has been deleted") + ". " + ApplicationHelper.translate(session, "Thus") + " " + ApplicationHelper.translate(session, "you cannot edit this transaction") + ". " + ApplicationHelper.translate(session, "Delete and rewrite it."));
                    }

                    Poption_sp = receipt.getInt("PaymentMode");
                    cash_dis = receipt.getDoubleValue("Amount");
                    if (receipt.getInt("PaymentMode") == 1) {
                        BankPayType_dis = receipt.getInt("BankPType");
                        bankbranch_dis = receipt.getString("BankBranch");
                        refno_dis = receipt.getString("RefNo");
                        depositor_dis = receipt.getString("BankDepositor");
                        bankaccountid_dis = receipt.getString("BankAccID");
                        bankdate_dis = receipt.getString("BankDate");
                    }
                    JCategoryID = receipt.getInt("CategoryID");
                    JSubCategoryID = receipt.getInt("SubCategoryID");

                    receipt.close();
                }
                // A second receipt means a split payment. The mode becomes 2, its amount fills the
                // bank field, and its bank details replace any taken from the first receipt.
                if (receiptid2_ > 0) {
                    Poption_sp = 2;
                    QueryResult receipt = db.query(" select * from `receipts`   where  `ID`='" + receiptid2_ + "'");
                    if (!receipt.next()) {
                        throw new ValidationException(ApplicationHelper.translate(session, "The Associated Receipt") + " " + ApplicationHelper.translate(session, "could not be found") + " " + ApplicationHelper.translate(session, "or") + " " + ApplicationHelper.translate(session, "it has been deleted") + ". " + ApplicationHelper.translate(session, "Thus") + " " + ApplicationHelper.translate(session, "you cannot edit this transaction") + ". " + ApplicationHelper.translate(session, "Delete and rewrite it."));
                    }
                    bank_dis = receipt.getDoubleValue("Amount");
                    if (receipt.getInt("PaymentMode") == 1) {
                        BankPayType_dis = receipt.getInt("BankPType");
                        bankbranch_dis = receipt.getString("BankBranch");
                        refno_dis = receipt.getString("RefNo");
                        depositor_dis = receipt.getString("BankDepositor");
                        bankaccountid_dis = receipt.getString("BankAccID");
                        bankdate_dis = receipt.getString("BankDate");
                    }
                    receipt.close();
                }

                String bankaccountdetails_dis = "";
                // Picker caption: currency symbol, ':::', account number, a line break, bank name,
                // ':::' and account name.
                if (ApplicationHelper.isSet(bankaccountid_dis)) {
                    QueryResult bank = db.query(" select * from `bankacc`   where  `ID`='" + bankaccountid_dis + "'");
                    bank.next();
                    bankaccountdetails_dis = session.getCurrencySymbol(bank.getInt("Currency")) + ":::" + bank.getString("AccNumber") + "<br/>" + bank.getString("BankName") + ":::" + bank.getString("AccName");
                }

                boolean iswalkin = false;
                // For walk-in sales, the displayed name, email, phone and address come from the
                // customers1 record named by CustomerIDA, with company and title cleared. If that
                // record is missing, the customer-row values remain.
                if (ApplicationHelper.isWalkin(custid_, "0")) {
                    iswalkin = true;
                    //get walkin info
                    int custidA = qr.getInt("CustomerIDA");

                    QueryResult walkin = db.query("select * from `customers1`   where  `ID`='" + custidA + "'");
                    if (walkin.next()) {
                        customername = walkin.getString("Name");
                        customeremail = walkin.getString("Email");
                        phone = walkin.getString("Mobile");
                        address = walkin.getString("Address");
                        custcompanyname = "";
                        title = "";
                    }
                    walkin.close();
                }

                // Stored amounts used to seed the totals section of the form.
                double _total = qr.getDouble("Total");
                double _discount = qr.getDouble("Discount");
                double _vat = qr.getDouble("Vat");
                double _wHTax = qr.getDouble("WHTax");
                double _cost = 0;
                double _paid = qr.getDouble("Paid");

                // WareHouseMode decides below whether the barcode entry and warehouse selector
                // appear.
                int WareHouseMode = session.getWarehouseMode();
                int priceeditable = 0;
                ApplicationHelper.appendHtml(fixedComponent_Content, "<script type=\"text/javascript\">");
                // Amount_2 rebuilds the pre-discount sub total from the stored figures. Exclusive
                // Total 90 with Discount 10 gives 100; inclusive Total 92.5, Discount 0 and Vat
                // 7.5 also gives 100. Amount_ is the gross figure before discount.
                int vatinclusive_ = qr.getInt("VatInclusive");
                double Amount_ = 0;
                double Amount_2 = _total + _discount;

                if (vatinclusive_ == 1) {
                    Amount_2 += _vat;
                    Amount_ = Amount_2;//vat inclusive

                } else {
                    Amount_ = Amount_2 + _vat;//vat exclusive

                }
                // The rate shown is derived, not stored: Vat 7.5 over Amount_2 100 gives 7.5
                // percent, rounded to two places.
                double vatrate_ = ApplicationHelper.roundTo((_vat / Amount_2 * 100), 2);
                // Seeds the per-form script object with the VAT settings, the invoice and walk-in
                // flags, and the print callback that the form setup names as printpophandler.
                ApplicationHelper.appendHtml(fixedComponent_Content, "pU.ps." + fixedComponent_formname + ".VatRate=   " + vatrate_ + " ;\n" + "pU.ps." + fixedComponent_formname + ".VatInclusive=   " + vatinclusive_ + " ;\n" + "pU.ps." + fixedComponent_formname + ".isinvoice=true;\n" + "pU.ps." + fixedComponent_formname + ".iswalking=" + ApplicationHelper.jsBoolean(iswalkin) + ";" + " pU.ps." + fixedComponent_formname + ".callprint=function(InvoiceID)\n" + "{\n" + "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&ID=\"+InvoiceID,\"" + ApplicationHelper.translate(session, "Print") + " \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n" + "}\n");
                String priceediteJS = "";
                // priceeditable is 1 when the user lacks privilege 112, and price inputs are then
                // rendered readonly. With the privilege they carry the priceedited class instead,
                // which stops editQtyPrice from recalculating the price.
                priceeditable = session.hasAccess(112) ? 0 : 1;
                if (priceeditable == 1) {
                    priceediteJS = "readonly=\"readonly\"";
                }

                ApplicationHelper.appendHtml(fixedComponent_Content, "</script>");

                // rpMode 5 sends the submit to the save branch. The reset, validation and print
                // hooks point at functions defined in the cart script.
                ApplicationHelper.writeFormSetup(fixedComponent_Content, session, fixedComponent_formname, new String[]{
                    "rpMode", "5",
                    "onpostformreset", "pU.ps." + fixedComponent_formname + ".resetform",
                    "validator", "pU.ps." + fixedComponent_formname + ".Validate",
                    "printpophandler", "pU.ps." + fixedComponent_formname + ".callprint"

                });

                // Hidden revertinvoice=1 sends every submit into the rebuild. The hidden
                // customertype radios reflect the customer ID and gate the script's
                // customer-specific pricing. Contact inputs are editable only for walk-ins, whose
                // extra button posts them with savenameonly and then removes its own row. Hidden
                // spans carry the customer's discount settings for the script.
                ApplicationHelper.appendHtml(fixedComponent_Content, "<input type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
                        + "<input type=\"hidden\" name=\"InvoiceID\" id=\"" + fixedComponent_formname + "InvoiceID\" value=\"" + qr.getInt("ID") + "\"/>"
                        + "<input type=\"hidden\" name=\"CustomerID\" id=\"" + fixedComponent_formname + "CustomerID\" value=\"" + qr.getInt("CustomerID") + "\"/>"
                        + "<input style='display:none' id=\"" + fixedComponent_formname + "customertype1\"  rbig=\"1\" type=\"radio\" " + ((qr.getInt("CustomerID") > 0) ? "checked" : "") + " name=\"customertype\" value=\"1\"/>"
                        + "<input style='display:none' id=\"" + fixedComponent_formname + "customertype0\"  rbig=\"1\" type=\"radio\" " + ((qr.getInt("CustomerID") == 0) ? "checked" : "") + " name=\"customertype\"  value=\"0\"/>"
                        + "     <table class=\"table table-condensed table-striped\" >"
                        + "       <tbody>"
                        + "<tr><td>" + session.getTransactionLabel() + " ID:</td><td>" + qr.getInt("ID") + "</td></tr>"
                        + "<tr><td>" + session.getCustomerLabel() + " ID:</td><td>" + qr.getInt("CustomerID") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, session.getNameLabel()) + ":</td><td>" + custcompanyname + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, session.getCompanyLabel()) + ":</td><td><input " + (iswalkin == false ? "readonly" : "") + " type=\"text\" id=\"" + fixedComponent_formname + "NewCustomerName\" name=\"NewCustomerName\" value=\"" + title + " " + customername + "\" size=\"50\"/> </td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Email") + ":</td> <td><input " + (iswalkin == false ? "readonly" : "") + " type=\"text\" id=\"" + fixedComponent_formname + "NewCustomerEmail\" name=\"NewCustomerEmail\" value=\"" + customeremail + "\"/></td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Phone Number") + ":</td> <td><input " + (iswalkin == false ? "readonly" : "") + " type=\"text\" id=\"" + fixedComponent_formname + "NewCustomerMobile\" name=\"NewCustomerMobile\" value=\"" + phone + "\"/></td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Address") + ":</td><td><input " + (iswalkin == false ? "readonly" : "") + " type=\"text\" id=\"" + fixedComponent_formname + "NewCustomerAddress\" name=\"NewCustomerAddress\" value=\"" + address + "\" size=\"50\"/> </td> </tr>"
                        + ((iswalkin == true) ? "<tr><td></td><td><button class=\"btn btn-primary\" onclick=\"pU.load_pop_url('Sales_InvoiceEdit.jsp?rpMode=5&savenameonly=1&ID=" + fixedComponent_dataid + "&NewCustomerMobile='+$$$('" + fixedComponent_formname + "NewCustomerMobile')" + "+'&NewCustomerName='+$$$('" + fixedComponent_formname + "NewCustomerName')+'&NewCustomerAddress='+$$$('" + fixedComponent_formname + "NewCustomerAddress')+'&NewCustomerEmail='+$$$('" + fixedComponent_formname + "NewCustomerEmail'),'Save Updated Info'); $(this).parent().parent().remove()\">Save Walkin " + session.getCustomerLabel() + " Info</button>" + "</td></tr>" : "")
                        + "     <tr><td>" + ApplicationHelper.translate(session, "Date/Time") + ":</td><td>" + ApplicationHelper.formatDateTimeLocale(session.dateFormat, session.getLocale(), qr.getString("DateTime") + " " + qr.getString("DateTime_")) + "</td></tr>"
                        + "     <tr><td>" + ApplicationHelper.translate(session, "Date/Time") + " " + ApplicationHelper.translate(session, "Written") + ":</td><td>" + ApplicationHelper.formatDateTimeLocale(session.dateFormat, session.getLocale(), qr.getString("DateTimeWritten") + " " + qr.getString("DateTimeWritten_")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, session.getLocationLabel()) + " ID:</td><td>" + qr.getString("LocationID") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Amount") + ":</td><td>" + ApplicationHelper.formatMoney(qr.getDoubleValue("Amount"), session.getCurrencySymbol(qr.getInt("Currency"))) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, session.getStaffLabel()) + " ID:</td><td>" + qr.getString("UserID") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translate(session, "Notes") + "/" + ApplicationHelper.translate(session, "Remarks") + ":</td><td>" + qr.getString("Notes") + "</td></tr>"
                        + "<tr id=\"" + fixedComponent_formname + "customerinfolabel\"><td></td><td>"
                        + "<span class='hide SDiscount' val='" + customerdiscount + "'></span>"
                        + "<span class='hide IADiscount' val='" + customerdiscount_i + "'></span>"
                        + "<span class='hide PriceDiscountPercent' val='" + customerpisrate + "'></span>"
                        + "</td></tr>"
                        + "</tbody>"
                        + "</table>");

                ApplicationHelper.appendHtml(fixedComponent_Content, "<hr class=\"clear\" width=\"100%\" />");
                ApplicationHelper.appendHtml(fixedComponent_Content, "<div class=\"col-sm-6\" >");

                // Currency and rate controls are rendered from the stored values. The script
                // divides prices by getToGCRate for this form.
                ApplicationHelper.writeCurrencyAmount(fixedComponent_Content, session, fixedComponent_formname, qr.getInt("Currency"), qr.getFloat("ToGCRate"), true, true);

                ApplicationHelper.writeToGcRateFlag(fixedComponent_Content, session, fixedComponent_formname, qr.getInt("Currency"), qr.getFloat("ToGCRate"), true);

                // The transaction-date field appears only with privilege 151, the same privilege
                // the save path checks before applying TransDate.
                if (session.hasAccess(151)) {
                    ApplicationHelper.appendDateField(fixedComponent_Content, session, "TransDate", ApplicationHelper.formatDateTime(session.dateFormat, qr.getString("DateTime") + " " + qr.getString("DateTime_")), ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "Date/Time"), true);
                }

                // The due date starts from the stored DPaymentDue.
                ApplicationHelper.appendDateRow(fixedComponent_Content, session, "DPaymentDue", qr.getString("DPaymentDue"), "", ApplicationHelper.translate(session, "Payment Due Date"));

                ApplicationHelper.appendHtml(fixedComponent_Content, "</div>");

                ApplicationHelper.appendHtml(fixedComponent_Content, "<div class=\"col-sm-6\" >");

                //append warehouse id barcode input
                if ((WareHouseMode == 1 || WareHouseMode == 2) && session.hasAccess(53)) {
                    // Barcode or stock-ID entry appears in warehouse modes 1 and 2 for users with
                    // privilege 53. Enter or the + button calls selectsearchstockid, and with
                    // BarcodeScanner set to 1 the quantity starts at 1.
                    String Qty = "";
                    if (session.getSettingInt("BarcodeScanner") == 1) {
                        Qty = "1";
                    }

                    ApplicationHelper.appendLabeledRow(fixedComponent_Content, session, ApplicationHelper.translate(session, "Barcode /StockID"),
                            "<div class=\"input-group\" >"
                            + "     <input size=\"6\"  type=\"text\" id=\"" + fixedComponent_formname + "SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps." + fixedComponent_formname + ".selectsearchstockid($$('" + fixedComponent_formname + "SearchStockID'),$$('" + fixedComponent_formname + "Qtyf')); return false;})\" />"
                            + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + fixedComponent_formname + "SearchStockID')\"/>"
                            + "     Qty: <input size=\"5\"  type=\"text\" id=\"" + fixedComponent_formname + "Qtyf\" value=\"" + Qty + "\" class=\"numeric\"  />"
                            + "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps." + fixedComponent_formname + ".selectsearchstockid($$('" + fixedComponent_formname + "SearchStockID'),$$('" + fixedComponent_formname + "Qtyf')); return false;\"/>"
                            + "</div>");

                }
                //end of append warehouse id barcode input
                //+++ append warehousepicker

                if (session.getWarehouseMode() != 0) {
                    // Warehouse filter for the item picker. Choosing an entry calls
                    // togglewarehouse, which writes the ID to the picker form and resubmits it.
                    ApplicationHelper.appendSectionLabel(fixedComponent_Content, session, ApplicationHelper.translate(session, session.getWarehouseLabel()));
                    ApplicationHelper.appendHtml(fixedComponent_Content, "<select class=\"form-control\" onchange=\"pU.ps." + fixedComponent_formname + ".togglewarehouse(this.value)\" >"
                            + "<option value=''>" + ApplicationHelper.translate(session, "Any") + "</option>");

                    String sql = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='" + session.getLocationId() + "' ";
                    // When users are attached to warehouses, only warehouses with no user list, or
                    // whose comma list contains the user, are kept. Wrapping both sides in commas
                    // stops partial matches: UserIDS 3,15 becomes ,3,15, which does not match ,5,.
                    if (session.getSettingInt("UsersAttachedToWareHouse") == 1) {
                        sql += " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%," + session.getUserId() + ",%'  )";
                    }
                    String name = "";
                    QueryResult warehouses = db.query(sql);
                    while (warehouses.next()) {
                        name = "";
                        // The warehouse named by the WareHouseID setting is preselected.
                        if (session.getSettingInt("WareHouseID") == warehouses.getInt("ID")) {
                            name = "selected";
                        }
                        ApplicationHelper.appendHtml(fixedComponent_Content, "<option value='" + warehouses.getString("ID") + "' " + name + ">" + warehouses.getString("Name") + "</option>");
                    }
                    warehouses.close();
                    ApplicationHelper.appendHtml(fixedComponent_Content, "</select>");
                    ApplicationHelper.appendGroupClose(fixedComponent_Content, session);
                }
                ApplicationHelper.appendHtml(fixedComponent_Content, "</div>");

                //+++ end of append warehousepicker

                String display = "";
                // Discount columns are hidden in discount mode 0 and for users without privilege
                // 42. The save path also zeroes item discounts for users without that privilege.
                if (session.getDiscountMode() == 0 || !session.hasAccess(42)) {
                    display = " display:none; ";
                }

                //+++ append data-table2
                ApplicationHelper.appendHtml(fixedComponent_Content, "<hr class=\"clear\" width=\"100%\" />"
                        + "<div  class=\"scrolldiv table-responsive\">       "
                        + "<table class=\"table table-condensed table-striped SalesItems\"   id=\"" + fixedComponent_formname + "SalesItems\"   >"
                        + "       \t<thead>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Description") + "</th>"
                        + "<th style=\"" + (session.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" >" + session.getNotesLabel() + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Unit Price") + "</th>  "
                        + "<th style=\"" + display + "\">" + ApplicationHelper.translate(session, "Disc") + "</th>  "
                        + "<th style=\"" + display + "\">" + ApplicationHelper.translate(session, "Price") + "</th>  "
                        + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "       \t<tbody>"
                );

                //read the Invoiced Products into the data-table2
                Map ProductsInvoicedData = new HashMap();
                // Loads this invoice's product rows ordered by product ID. Each row has ten
                // visible cells, then nine hidden ones the script addresses by position: 10 item
                // ID, 11 base price, 12 type, 13 available units, 14 row number, 15 retail price,
                // 16 PSID, 17 wholesale rates, 18 taxable.
                ProductsInvoicedData.put("InvoiceID", fixedComponent_dataid + "");
                QueryResult items = db.query("SELECT " + SqlBuilder.productsItemsQuery("", ProductsInvoicedData) + "  order by   `ProductID` ASC");
                int count__ = 0;
                while (items.next()) {

                    count__ += 1;

                    // ssid and barcode attributes (R_1_<stock ID>, R_1_<barcode>) let a later scan
                    // of the same item add to this row. Hidden cell 13 is current stock plus this
                    // invoice's quantity, so 6 in stock with 4 invoiced allows 10 before the
                    // client warns. The discount box is left blank when the invoice used an
                    // invoice-level discount, since those item discounts were spread from it.
                    ApplicationHelper.appendHtml(fixedComponent_Content, "<tr class=\"item\" id=\"" + fixedComponent_formname + "item_" + count__ + "\" ssid=\"R_1_" + items.getString("StockID") + "\" barcode=\"R_1_" + items.getString("Barcode") + "\" >"
                            + "<td>" + count__ + "</td>"
                            + "<td class=\"link \" onclick=\"pU.ps." + fixedComponent_formname + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + fixedComponent_formname + ".updatecart\"/><span>" + items.getString("Product") + "</span></td>"
                            + "<td class=\" \"  style=\"" + (session.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + items.getString("Note") + "\" /></td>" + "<td>" + items.getString("WareHouse") + "</td>"
                            + "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"" + ApplicationHelper.formatNumber(items.getDoubleValue("Qty"), 2) + "\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span>" + (ApplicationHelper.isSet(items.getString("Measure")) ? " " + items.getString("Measure") : "") + "</span></td>"
                            + "<td class=\" \" ><input class=\"inlineeditor " + ((priceeditable == 0) ? "priceedited" : "") + "  valid1\" value=\"" + ApplicationHelper.formatNumber(items.getDoubleValue("UnitPriceA"), 2) + "\" " + priceediteJS + "  " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + display + "\" ><input " + (session.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + ((qr.getDoubleValue("Discount") > 0) ? "" : ApplicationHelper.formatFixed(items.getString("ItemDiscount"), 2)) + "\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + display + "\" >" + ApplicationHelper.formatNumber(items.getDoubleValue("UnitPrice"), 2) + "</td>"
                            + "<td>" + ApplicationHelper.formatNumber(((items.getDoubleValue("Qty"))) * ((items.getDoubleValue("UnitPrice"))), 2) + "</td>"
                            + "<td><a  onclick=\"pU.ps." + fixedComponent_formname + ".deletecartitem(" + count__ + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                            + "<td class=\"hide\">" + items.getString("StockID") + "</td>"
                            + "<td class=\"hide\">" + items.getString("UnitPriceA") + "</td>"
                            + "<td class=\"hide\">1</td>"
                            + "<td class=\"hide\">" + (items.getDoubleValue("UnitsInStock") + items.getDoubleValue("Qty")) + "</td>"
                            + "<td class=\"hide\">" + count__ + "</td>"
                            + "<td class=\"hide\">" + ApplicationHelper.formatNumber(items.getDoubleValue("SellingPrice"), 2) + "</td>"
                            + "<td class=\"hide\">" + items.getString("SDiscount") + "</td>"//PSID
                            + "<td class=\"hide\">" + items.getString("SDiscount") + "</td>"//Whole sale price Discount rates
                            + "<td class=\"hide\">" + items.getString("Taxable") + "</td>"//Taxable
                            + "</tr>\t\n");

                }

                //append the services provided to the data-table2
                QueryResult service = db.query("SELECT `servicesitems`.*,`services`.`Taxable`,`services`.`Name` as `Service` FROM `servicesitems`,`services` where  `servicesitems`.`ServiceID`=`services`.`ID` and `servicesitems`.`InvoiceID` = '" + fixedComponent_dataid + "' order by   `servicesitems`.`ServiceID` ASC");
                // Service rows follow the products, with ssid R_0_<service ID>, no warehouse, type
                // 0 and empty retail and rate cells. Their quantity editor passes false, so
                // neither price-level nor stock logic runs for them.
                while (service.next()) {

                    count__ += 1;
                    ApplicationHelper.appendHtml(fixedComponent_Content, "<tr class=\"item\" id=\"" + fixedComponent_formname + "item_" + count__ + "\" ssid=\"R_0_" + service.getString("ServiceID") + "\">"
                            + "<td>" + count__ + "</td>"
                            + "<td class=\"link \"  onclick=\"pU.ps." + fixedComponent_formname + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + fixedComponent_formname + ".updatecart\"/><span>" + service.getString("Service") + "</span></td>"
                            + "<td class=\" \"   style=\"" + (session.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + service.getString("Note") + "\" /></td>"
                            + "<td></td>"
                            + "<td class=\" \" ><input class=\"inlineeditor numeric valid1\" value=\"" + ApplicationHelper.formatNumber(service.getDoubleValue("Qty"), 2) + "\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/></td>"
                            + "<td class=\" \" ><input class=\"inlineeditor " + ((priceeditable == 0) ? "priceedited" : "") + " valid1\" value=\"" + ApplicationHelper.formatNumber(service.getDoubleValue("UnitPriceA"), 2) + "\"  " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + display + "\" ><input " + (session.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + ((qr.getDoubleValue("Discount") > 0) ? "" : ApplicationHelper.formatDiscount(service.getString("ItemDiscount"))) + "\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,false)\" /></td>"
                            + "<td style=\"" + display + "\" >" + ApplicationHelper.formatNumber(service.getDoubleValue("UnitPrice"), 2) + "</td>"
                            + "<td>" + ApplicationHelper.formatNumber((service.getDoubleValue("Qty")) * (service.getDoubleValue("UnitPrice")), 2) + "</td>"
                            + "<td><a  onclick=\"pU.ps." + fixedComponent_formname + ".deletecartitem(" + count__ + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
                            + "<td class=\"hide\">" + service.getString("ServiceID") + "</td>"
                            + "<td class=\"hide\">" + service.getString("UnitPriceA") + "</td>"
                            + "<td class=\"hide\">0</td>"
                            + "<td class=\"hide\">" + ((service.getDoubleValue("Qty") * 2.0)) + "</td>"
                            + "<td class=\"hide\">" + count__ + "</td>"
                            + "<td class=\"hide\"></td>"//Retail price
                            + "<td class=\"hide\"></td>"//PSID
                            + "<td class=\"hide\"></td>"//Whole sale price Discount rates
                            + "<td class=\"hide\">" + service.getString("Taxable") + "</td>"//Taxable
                            + "</tr>\t\n");
                }

                ApplicationHelper.appendHtml(fixedComponent_Content, "</tbody></table></div><hr class=\"clear\" width=\"100%\" />");

                // Hidden fields filled by the script: Items holds the row count, ItemsData the
                // packed cart and TheTotal the net sub total.
                ApplicationHelper.appendHiddenField(fixedComponent_Content, session, "Items", "", new String[]{
                    "id", fixedComponent_formname + "Items"
                });
                ApplicationHelper.appendHiddenField(fixedComponent_Content, session, "ItemsData", "", new String[]{
                    "id", fixedComponent_formname + "ItemsData"
                });
                ApplicationHelper.appendHiddenField(fixedComponent_Content, session, "TheTotal", "", new String[]{
                    "id", fixedComponent_formname + "TheTotal"
                });

                // The discount block is hidden only in discount mode 0; the privilege check
                // affects the table columns above.
                String discountDisplay = "";
                if (session.getDiscountMode() == 0) {
                    discountDisplay = " display:none; ";
                }

                //+++ end of append data-table2
                ApplicationHelper.appendMoneyField(fixedComponent_Content, session, "Total", Amount_2, session.getCurrencySymbol(CurrencyID), ApplicationHelper.translate(session, "Sub Total"), true
                        , (fixedComponent_formname)
                        , new String[]{
                            "id", fixedComponent_formname + "Total",
                            "readonly", "readonly"
                        });

                // This wrapper is the DiscountControlDiv that calcTotal_Vat hides whenever an item
                // carries its own discount.
                ApplicationHelper.appendHtml(fixedComponent_Content, "<div style=\"" + discountDisplay + "\" id=\"" + fixedComponent_formname + "DiscountControlDiv\">");
                // The loyalty checkbox posts PointValueUsed, which the save path checks before
                // running the points steps.
                if ((session.getSettingInt("PointAccuSystem") == 1)) {
                    ApplicationHelper.appendCheckbox(fixedComponent_Content, session, "PointValueUsed", "1", "0", true, "Allow Loyalty Points-Accumulation-Discount for this transaction", "pU.ps." + fixedComponent_formname + ".calcTotal_Vat(true)", new String[]{
                        "id", fixedComponent_formname + "PointValueUsed"
                    });
                }
                // Discount takes an amount and DiscountPercent a percentage, which calcTotal_Vat
                // converts against the sub total. Both are read-only when
                // DirectDiscountEntryAllowed is 0.
                ApplicationHelper.appendLabeledRow(fixedComponent_Content, session, ApplicationHelper.translate(session, "Discount"), "<div class=\"input-group\" >"
                        + "<input " + (session.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor2\"  name=\"Discount\"  type=\"text\" id=\"" + fixedComponent_formname + "Discount\"  value=\"" + _discount + "\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".calcTotal_Vat()\"  />"
                        + "<input " + (session.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + "  id=\"" + fixedComponent_formname + "DiscountPercent\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".calcTotal_Vat()\"  maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%"
                        + "</div>");
                ApplicationHelper.appendHtml(fixedComponent_Content, "</div>");

                // VAT controls are hidden when TaxEnabled is 0 but are still posted. Editing the
                // rate or mode updates the script object and recalculates.
                ApplicationHelper.appendHtml(fixedComponent_Content, "<div style=\"" + (session.getSettingInt("TaxEnabled") == 0 ? "display:none;" : "") + " \" >");
                ApplicationHelper.appendLabeledRow(fixedComponent_Content, session, ApplicationHelper.translate(session, "VAT"), "<div class=\"input-group\" ><span class=\"input-group-addon " + fixedComponent_formname + "tcurrency\">" + session.getCurrencySymbol(CurrencyID) + "</span>"
                        + "<input   name=\"Vat\" value=\"" + _vat + "\" type=\"text\" id=\"" + fixedComponent_formname + "Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:150px;margin-right:10px;margin-left:0;\" />"
                        + "<input   name=\"VatRate\"  type=\"text\" value=\"" + vatrate_ + "\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".VatRate=this.value;pU.ps." + fixedComponent_formname + ".calcTotal_Vat(true)\""
                        + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                        + "<select name=\"VatInclusive\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".VatInclusive=this.value;pU.ps." + fixedComponent_formname + ".calcTotal_Vat(true)\""
                        + " style=\"max-width:60px;margin-right:0;margin-left:2px;\">"
                        + "<option value='1' " + ((vatinclusive_ == 1) ? " selected " : "") + " >" + ApplicationHelper.translate(session, "Inclusive") + "</option>"
                        + "<option value='0' " + ((vatinclusive_ == 0) ? " selected " : "") + " >" + ApplicationHelper.translate(session, "Exclusive") + "</option>"
                        + "</select>"
                        + "</div>");

                ApplicationHelper.appendHtml(fixedComponent_Content, "</div>");

                // Withholding tax is posted as WHTax and hidden when WHTaxEnabled is 0.
                ApplicationHelper.appendHtml(fixedComponent_Content, "<div style=\"" + (session.getSettingInt("WHTaxEnabled") == 0 ? "display:none;" : "") + " \" >");
                ApplicationHelper.appendMoneyField(fixedComponent_Content, session, "WHTax", _wHTax, session.getCurrencySymbol(CurrencyID), ApplicationHelper.translate(session, "WithHolding Tax")
                        , (false)
                        , fixedComponent_formname
                        , new String[]{
                            "id", fixedComponent_formname + "WHTax"
                        });

                ApplicationHelper.appendHtml(fixedComponent_Content, "</div>");

                // ToPay starts as gross minus discount. In the exclusive example, Total 90, Vat
                // 6.75 and Discount 10, that is 106.75 - 10 = 96.75.
                ApplicationHelper.appendMoneyField(fixedComponent_Content, session, "ToPay", (Amount_ - _discount), session.getCurrencySymbol(CurrencyID), ApplicationHelper.translate(session, "Total"), true
                        , (fixedComponent_formname)
                        , new String[]{
                            "id", fixedComponent_formname + "ToPay",
                            "readonly", "readonly"
                        });

                // Amount Paid posts as Paid; for walk-ins the script keeps it equal to ToPay.
                ApplicationHelper.appendMoneyField(fixedComponent_Content, session, "Paid", _paid, session.getCurrencySymbol(CurrencyID), ApplicationHelper.translate(session, "Amount Paid"), true
                        , fixedComponent_formname
                        , new String[]{
                            "id", fixedComponent_formname + "Paid"
                        });
                // The split amounts are shown only when the stored payment was split.
                ApplicationHelper.appendHtml(fixedComponent_Content, "<div id=\"" + fixedComponent_formname + "SplitPayment\"  style=\"" + ((Poption_sp == 2) ? "" : "display:none") + "\">         ");

                // PaidCASH and PaidBANK start from the first and second receipt amounts. The save
                // path requires them to add up to Paid when Poption is 2.
                ApplicationHelper.appendMoneyField(fixedComponent_Content, session, "PaidCASH", cash_dis, session.getCurrencySymbol(CurrencyID), ApplicationHelper.translate(session, "Amount Paid") + " " + ApplicationHelper.translate(session, "in") + " " + ApplicationHelper.translate(session, "CASH")
                        , (false)
                        , fixedComponent_formname
                        , new String[]{
                            "id", fixedComponent_formname + "PaidCASH"
                        });

                ApplicationHelper.appendMoneyField(fixedComponent_Content, session, "PaidBANK", bank_dis, session.getCurrencySymbol(CurrencyID), ApplicationHelper.translate(session, "Amount Paid") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "BANK")
                        , (false)
                        , fixedComponent_formname
                        , new String[]{
                            "id", fixedComponent_formname + "PaidBANK"
                        });
                ApplicationHelper.appendHtml(fixedComponent_Content, "     </div>");
                // Poption values are 0 for cash, 1 for bank and 2 for both. Each radio shows or
                // hides the bank details and split sections to match.
                ApplicationHelper.appendLabeledRow(fixedComponent_Content, session, ApplicationHelper.translate(session, "Method of payment"),
                        "<span style=\"padding-left:20px;\"> "
                        + "\n    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + fixedComponent_formname + "Poption_0\" " + ((Poption_sp == 0) ? " checked=\"checked\" " : "")
                        + "" + " onchange=\"toggleHide('" + fixedComponent_formname + "bankinfodisplay','');toggleHide('" + fixedComponent_formname + "SplitPayment','')\"/>"
                        + "    " + ApplicationHelper.translate(session, "CASH") + "</span>"
                        + "<span style=\"padding-left:20px;\">"
                        + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + fixedComponent_formname + "Poption_1\" " + ((Poption_sp == 1) ? " checked=\"checked\" " : "")
                        + "" + " onchange=\"toggleShow('" + fixedComponent_formname + "bankinfodisplay','');toggleHide('" + fixedComponent_formname + "SplitPayment','')\"/>"
                        + "    " + ApplicationHelper.translate(session, "BANK") + "</span>"
                        + "<span style=\"padding-left:20px;\">"
                        + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"2\" id=\"" + fixedComponent_formname + "Poption_2\" " + ((Poption_sp == 2) ? " checked=\"checked\" " : "")
                        + "" + " onchange=\"toggleShow('" + fixedComponent_formname + "bankinfodisplay','');toggleShow('" + fixedComponent_formname + "SplitPayment','')\"/>"
                        + "    " + ApplicationHelper.translate(session, "BOTH") + "</span>");

                // Bank details are hidden for cash and prefilled from the receipt's bank fields.
                ApplicationHelper.appendHtml(fixedComponent_Content, "<div id=\"" + fixedComponent_formname + "bankinfodisplay\" style=\"" + ((Poption_sp == 0) ? " display:none " : "") + "\">");
                // The bank account picker preselects the receipt's account and shows the caption
                // built above.
                ApplicationHelper.appendPicker(fixedComponent_Content, session, "bankaccountpicker", "BankAccID", bankaccountid_dis, ApplicationHelper.translate(session, "Bank Account"), true, false, bankaccountdetails_dis, new String[]{
                    "id", fixedComponent_formname + "BankAccID",
                    "popupextrahint", fixedComponent_formname + "j6:d1"
                });

                // Payment type values 0 to 6 are listed with 6 before 5, and the stored BankPType
                // is preselected.
                ApplicationHelper.appendLabeledRow(fixedComponent_Content, session, ApplicationHelper.translate(session, "Payment Type"), "<select name=\"BankPType\" >"
                        + "<option value='0' " + ((BankPayType_dis == 0) ? "selected" : "") + " > </option>"
                        + "<option value='1' " + ((BankPayType_dis == 1) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "POS") + "</option>"
                        + "<option value='2' " + ((BankPayType_dis == 2) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Transfer") + "</option>"
                        + "<option value='3' " + ((BankPayType_dis == 3) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Deposit") + "</option>"
                        + "<option value='4' " + ((BankPayType_dis == 4) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Cheque") + "</option>"
                        + "<option value='6' " + ((BankPayType_dis == 6) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Payment-Gateway") + "</option>"
                        + "<option value='5' " + ((BankPayType_dis == 5) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Others") + "</option>"
                        + "</select>");

                ApplicationHelper.appendTextField(fixedComponent_Content, session, "BankBranch", bankbranch_dis, ApplicationHelper.translate(session, "Bank Branch"), (fixedComponent_formname + "BankBranch"), 20);

                // The bank date is shown with the invoice's written time of day.
                ApplicationHelper.appendDateRow(fixedComponent_Content, session, "BankDate", ApplicationHelper.formatDateTimeParts(session.dateFormat, bankdate_dis, qr.getString("DateTimeWritten_")), ApplicationHelper.formatTimeValue(session.dateFormat, qr.getString("DateTimeWritten_")), ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "of") + " " + ApplicationHelper.translate(session, "Bank Transaction"));

                ApplicationHelper.appendTextField(fixedComponent_Content, session, "BankDepositor", depositor_dis, ApplicationHelper.translate(session, "Payer") + "/" + ApplicationHelper.translate(session, "Depositor"), (fixedComponent_formname + "BankDepositor"), 40);

                ApplicationHelper.appendTextField(fixedComponent_Content, session, "RefNo", refno_dis, ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "RefNo"), (fixedComponent_formname + "RefNo"), 20);

                ApplicationHelper.appendHtml(fixedComponent_Content, "</div>");
                //end of display region

                ApplicationHelper.appendFundPicker(fixedComponent_Content, session, db, fixedComponent_formname, ApplicationHelper.translate(session, "Fund"), JCategoryID + "", JSubCategoryID + "");

                // The Supplied select is hidden when the supplied setting is 1, and in that case
                // the save path does not read it.
                ApplicationHelper.appendHtml(fixedComponent_Content, "<div style=\"" + ((session.getSuppliedSetting() == 1) ? "display:none;" : "") + "\">");
                ApplicationHelper.appendLabeledRow(fixedComponent_Content, session, ApplicationHelper.translate(session, "Items Supplied"), "<select  name=\"Supplied\" id=\"" + fixedComponent_formname + "Supplied\" >"
                        + "<option value='1' " + ((qr.getInt("Supplied") == 1) ? "selected" : "") + " >" + ApplicationHelper.translate(session, "YES") + "</option>"
                        + "<option value='0' " + ((qr.getInt("Supplied") == 0) ? "selected" : "") + ">" + ApplicationHelper.translate(session, "NO") + "</option>"
                        + "</select>");
                ApplicationHelper.appendHtml(fixedComponent_Content, "</div> ");

                ApplicationHelper.appendTextArea(fixedComponent_Content, session, "Reason", "", ApplicationHelper.translate(session, "Reason/Purpose for Editing"), null, true, new String[]{
                    "maxlength", "150",
                    "rows", "2"
                });

                // client side cart handling
                ApplicationHelper.appendHtml(fixedComponent_Content, "<script type=\"text/javascript\">if(!pU[\"invoiceitempoppicker\"])"
                        + "        {"
                        + "        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);"
                        + "        }if($$$('SaleItemPopShowStockOnly')==1) {            $$('SaleItemPopShowStockOnly').value='';            $('#invoiceitempop_form').submit();}" + "pU.ps." + fixedComponent_formname + ".activerow=null;\n"
                        + " pU.ps." + fixedComponent_formname + ".Validate=function()\n"
                        + "{\n"
                        + "\t\n"
                        + "\t\n"
                        + "\t\n"
                        //payment verification
                        + "      if($$('" + fixedComponent_formname + "Poption_2')) {\n"
                        + "      if($$('" + fixedComponent_formname + "Poption_2').checked) "
                        + " {"
                        + " if ($$$('" + fixedComponent_formname + "PaidCASH')==\"\" || $$$('" + fixedComponent_formname + "PaidCASH')==\"0\") {alert('" + ApplicationHelper.translate(session, "Both Payment Modes were selected") + " " + ApplicationHelper.translate(session, "so enter the amount paid in CASH") + " .');return false;}\n"
                        + " if ($$$('" + fixedComponent_formname + "PaidBANK')==\"\" || $$$('" + fixedComponent_formname + "PaidBANK')==\"0\") {alert('" + ApplicationHelper.translate(session, "Both Payment Modes were selected") + " " + ApplicationHelper.translate(session, "so enter the amount paid to BANK/POS") + ".');return false;}\n"
                        + " if (Math.round(100*(1*filter($$$('" + fixedComponent_formname + "PaidCASH'))+ 1*filter($$$('" + fixedComponent_formname + "PaidBANK')))) != Math.round(100*filter($$$('" + fixedComponent_formname + "Paid')))) {alert('" + ApplicationHelper.translate(session, "Amount paid") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "BANK/POS") + " " + ApplicationHelper.translate(session, "and") + " " + ApplicationHelper.translate(session, "CASH") + " " + ApplicationHelper.translate(session, "exceeds") + " " + ApplicationHelper.translate(session, "the total amount to be paid") + ".');return false;}\n"
                        + " }"
                        + "      }\n"
                        + "\t\n"
                        + "\t" + "var items=  $(\"#" + fixedComponent_formname + "SalesItems\").find(\"tr\")\n"
                        + "\t" + "var len=items.length;\n"
                        + "\t" + "var itemsdata=\"\";\n"
                        + "\t" + "var i=1;\n"
                        + "      var ItemsCount=0;"
                        + "\t" + "for(i=1;i<len;i++)//i=1 because of the table header it self\n"
                        + "\t" + "{\n"
                        + "\t\t" + "var sitem=$(items[i]).children();\n"
                        + "      if(sitem[10].innerHTML=='') continue;\n"
                        + "ItemsCount++; \n"
                        + " var UnitPriceA=filter($(sitem[5]).children().eq(0).val());"
                        + " var PDiscount=$(sitem[6]).children().eq(0).val();"
                        + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + session.decimalPlaces + ");" + " else PDiscount=todecimal(filter(PDiscount)," + session.decimalPlaces + ");"
                        + "\t\t" + "if(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                        + "\t\t" + "itemsdata+=sitem[12].innerHTML+\"\\n\";\n"
                        + "\t\t" + "itemsdata+=sitem[10].innerHTML+\"\\n\";\n"
                        + "\t\t" + "itemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n"
                        + "\t\t" + "itemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n"
                        + "\t\t" + "itemsdata+=sitem[18].innerHTML+\"\\n\";\n"
                        + "\t\t" + "itemsdata+=UnitPriceA+\"\\n\";\n"
                        + "\t\t" + "itemsdata+=PDiscount+\"\\n\";\n"
                        + "\t        itemsdata+=\"\" +$(sitem[2]).children().eq(0).val() + \"_\";\n"
                        + "\t" + "}\n"
                        + "$$('" + fixedComponent_formname + "Items').value=ItemsCount;"
                        + "$$('" + fixedComponent_formname + "ItemsData').value=itemsdata;"
                        + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "the cart is empty") + "'); return false;}"
                        + "   pU.ps." + fixedComponent_formname + ".labela=' " + session.getTransactionLabel().toUpperCase() + "';\n"
                        + "  if(pU.ps." + fixedComponent_formname + ".isinvoice==false) pU.ps." + fixedComponent_formname + ".labela=' " + session.getTransactionLabelShort().toUpperCase() + "'; \n"
                        + "\t" + "if(!confirm('" + ApplicationHelper.translate(session, "About to execute") + " " + ApplicationHelper.translate(session, "EDITED") + " '+pU.ps." + fixedComponent_formname + ".labela+' " + ApplicationHelper.translate(session, "Transaction") + " " + ApplicationHelper.translate(session, "of") + " " + ApplicationHelper.translate(session, "Amount") + ": '+getcomboattr($$('" + fixedComponent_formname + "CurrencyID'),'valuesymbol')+' '+$$$('" + fixedComponent_formname + "Total')" + "+'\\n " + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?'" + "       )) return false;\n"
                        + "return true;"
                        + "\t" + "\n"
                        + "}\n"
                        + " pU.ps." + fixedComponent_formname + ".editQtyPrice=function(ele,checklm)\n"
                        + "{\n"
                        + " var actrowc=$(ele).parent().parent().children('td');\n"
                        + " var tqty=filter($(actrowc[4]).children().eq(0).val());"
                        //check price level discount
                        + "if(checklm){"
                        + " if(  !$(actrowc[5]).children().eq(0).hasClass('priceedited'))" + "{"
                        + " var SDiscountUsed=false;\n"
                        + " var SDiscount='';\n"
                        + "if($$('" + fixedComponent_formname + "customertype1').checked && $$$('" + fixedComponent_formname + "CustomerID')>0) SDiscount=$('#" + fixedComponent_formname + "customerinfolabel span.SDiscount').attr('val')+'';\n"
                        + " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "
                        + "{"
                        + "       var PSID=actrowc[16].innerHTML ;"
                        + "       var spti1=SDiscount.split(',');\n"
                        + "       var $len=spti1.length;\n"
                        + "       var $i;\n"
                        + "      for($i=0;$i<$len;$i++)\n"
                        + "      {\n"
                        + "var data_=spti1[$i].split(':');\n"
                        + "if( data_[0]==PSID) "
                        + "{"
                        + "SDiscountUsed=true; "
                        + "var defaultprice=filter(actrowc[15].innerHTML);"
                        + " var newprice=todecimal(defaultprice+defaultprice*(data_[1]/100)," + session.decimalPlaces + ");"
                        + "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + fixedComponent_formname + "'),2));"
                        + " break;"
                        + "}\n"
                        + "       }\n"
                        + "}"
                        + "if(!SDiscountUsed)" + "{"
                        + "     var PriceDiscountPercent='';"
                        + "if($$('" + fixedComponent_formname + "customertype1').checked && $$$('" + fixedComponent_formname + "CustomerID')>0) PriceDiscountPercent=$('#" + fixedComponent_formname + "customerinfolabel span.PriceDiscountPercent').attr('val')+'';\n"
                        + "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) "
                        + "{"
                        + "   var defaultprice=filter(actrowc[15].innerHTML);"
                        + "     var newprice=defaultprice;"
                        + "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100)," + session.decimalPlaces + ");\n"
                        + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + fixedComponent_formname + "'),2));"
                        + "SDiscountUsed=true; "
                        + "}"
                        + "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + fixedComponent_formname + "'),2));"
                        + " }"
                        + "  if(!SDiscountUsed)" + "{"
                        + "  if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) "
                        + "{"
                        + "  var defaultprice=filter(actrowc[15].innerHTML);"
                        + "   var newprice=defaultprice;"
                        + "    var spti1=actrowc[17].innerHTML.split(',');\n"
                        + "     var $len=spti1.length;\n"
                        + "    var $i;\n"
                        + "      for($i=0;$i<$len;$i++)\n"
                        + " {\n"
                        + "     var data_=spti1[$i].split(':');\n"
                        + "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-defaultprice*(data_[1]/100)," + session.decimalPlaces + ");\n"
                        + " }\n"
                        + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + fixedComponent_formname + "'),2));"
                        + "}"
                        + "  else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + fixedComponent_formname + "'),2));"
                        + " }"
                        + "}"
                        + "}"
                        + "else {"
                        + "  $(actrowc[5]).children().eq(0).addClass('priceedited');"
                        + "}");
                // Continues editQtyPrice. With checklm set, a stock row (type 1) whose quantity
                // exceeds hidden cell 13 gets a warning but is not blocked. The net price is unit
                // price minus a per-unit discount, given as an amount or a percent (10% of 50
                // gives 5), and a discount above the price is cleared. Cell 7 gets the net price,
                // cell 8 the row total, then totals recalculate. selectsearchstockid adds a scan
                // to a matching row, otherwise fills the active row.
                ApplicationHelper.appendHtml(fixedComponent_Content, " if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps." + fixedComponent_formname + ".isinvoice==true){ alert('" + ApplicationHelper.translate(session, "Units in stock") + ": '+(filter(actrowc[13].innerHTML))+' " + ApplicationHelper.translate(session, "of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1)[0].innerHTML)+' \\n" + ApplicationHelper.translate(session, "is lesser than the specified  Qty") + ": '+tqty+'\\n" + ApplicationHelper.translate(session, "This transaction may not execute") + "!'); }\n"
                        + " var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());"
                        + " var PDiscount=0;"
                        + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + session.hasAccess(42) + "){\n"
                        + "  PDiscount=$(actrowc[6]).children().eq(0).val();"
                        + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + session.decimalPlaces + ");"
                        + " else PDiscount=todecimal(filter(PDiscount)," + session.decimalPlaces + ");"
                        + "}"
                        + "if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}"
                        + "var pricecalc=UnitPriceA-PDiscount;"
                        + "actrowc[7].innerHTML=pricecalc+'';\n"
                        + "actrowc[8].innerHTML= getcomboattr($$('" + fixedComponent_formname + "CurrencyID'),'valuesymbol')+' '+format( tqty*pricecalc) ;//Total\n"
                        + "\tpU.ps." + fixedComponent_formname + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + "pU.ps." + fixedComponent_formname + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + fixedComponent_formname + ".activerow=$(td).parent();"
                        + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
                        + "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
                        + "};\n"
                        + "  pU.ps." + fixedComponent_formname + ".focusneeder=function(){"
                        + "  if(!pU.AppClientMobile && $$('" + fixedComponent_formname + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + fixedComponent_formname + "SearchStockID').focus();\n"
                        + "};\n"
                        + "  pU.ps." + fixedComponent_formname + ".focusneeder2=function(){"
                        + " pU.ps." + fixedComponent_formname + ".focusneeder();\n"
                        + "};\n"
                        + "    window.onfocus = function () { \n"
                        + "    if(pU.ps." + fixedComponent_formname + ")   pU.ps." + fixedComponent_formname + ".focusneeder();\n"
                        + "      };\n"
                        + " pU.ps." + fixedComponent_formname + ".selectsearchstockid=function(ele,qty)"
                        + "{\n"
                        + "if(qty.value=='') {alert('Enter a quantity');$('#" + fixedComponent_formname + "Qtyf').focus();return false;}"
                        + "var dat=filterAlphaNumeric($(ele).val());\n"
                        + "dat=dat.toUpperCase();"
                        + "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + fixedComponent_formname + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "  exists=$(\"tr[ssid='R_0_\"+dat+\"']\",$('#" + fixedComponent_formname + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + fixedComponent_formname + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr[barcode='R_0_\"+dat+\"']\",$('#" + fixedComponent_formname + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr.bc_\"+dat,$('#" + fixedComponent_formname + "SalesItems'));"
                        + "if(exists.length>0) "
                        + "{"
                        + "  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);"
                        + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
                        + " qtyedito.blur();"
                        + "} "
                        + "else{"
                        + "pU.ps." + fixedComponent_formname + ".activerow.children('td').eq(4).children().eq(0).val(qty.value);"
                        + "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"
                        + "if(item.length==0) "
                        + "item=$('.invoiceitempoptable tr.R_0_'+dat);"
                        + "if(item.length==0) "
                        + "item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);"
                        + "if(item.length>0) "
                        + "{"
                        + "pU.ps." + fixedComponent_formname + ".updatecart(null,item);"
                        + "} "
                        + "else{"
                        + "var itemrow=pU.ps." + fixedComponent_formname + ".activerow;"
                        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + ApplicationHelper.translate(session, "Loading") + "...\");"
                        + "itemrow.children('td').eq(10).text(dat);\n"
                        + "$.ajax({"
                        + "    type: 'GET',"
                        + "    cache:false,"
                        + "   dataType :'xml',"
                        + "     url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype=" + session.getWarehouseMode() + "&SOSWUnits=1&BarcodeStockID='+dat,"
                        + "     success: function(data, textStatus)"
                        + "{"
                        + " var Result = data.getElementsByTagName('Result').item(0);"
                        + "if(Result==null){ "
                        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "No record found for Barcode  or StockID") + ": \"+dat);"
                        + "return;"
                        + "}"
                        + "itemrow.attr('ssid','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('ID'));\n"
                        + "itemrow.attr('barcode','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('Barcode'));\n"
                        + "var actrowc=itemrow.children('td');\n"
                        + "$(actrowc[4]).children().eq(1).text(Result.getAttribute('Measure'));"
                        + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                        + "var tqty=filter($(actrowc[4]).children().eq(0).val());"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                        + " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n"
                        + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + fixedComponent_formname + "CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + fixedComponent_formname + "')));//UnitPrice\n"
                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                        + "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n"
                        + "actrowc[8].innerHTML= getcomboattr($$('" + fixedComponent_formname + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + fixedComponent_formname + "')) ;//Total\n"
                        + " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n"
                        + " actrowc[11].innerHTML=Result.getAttribute('SellingPriceGlobal');//BaseUnitPrice\n"
                        + "actrowc[12].innerHTML=Result.getAttribute('Type');//Type\n"
                        + " actrowc[15].innerHTML=Result.getAttribute('SellingPriceGlobal');//reatil price\n"
                        + " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n"
                        + " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n"
                        + " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n"
                        + "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n"
                        + "$(actrowc[4]).children().eq(0).blur();\n"
                        + "},"
                        + "     error: function (XMLHttpreq, textStatus) {"
                        + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(session, "Barcode or StockID") + ": \"+dat+\" " + ApplicationHelper.translate(session, "Failed") + ":\"+textStatus);"
                        + "  }"
                        + "   });"
                        + "pU.ps." + fixedComponent_formname + ".addcartrow(false);"
                        + "} "
                        + "} "
                        + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                        + "ele.value='';\n"
                        + "ele.focus();\n"
                        + "}\n"
                        + " pU.ps." + fixedComponent_formname + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + "\t//update object\n"
                        + "pU.ps." + fixedComponent_formname + ".activerow.attr('ssid',tr.attr('sid'));\n"
                        + "pU.ps." + fixedComponent_formname + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                        + " var actrowc=pU.ps." + fixedComponent_formname + ".activerow.children('td');\n"
                        + " var datarowc=tr.children('td');\n"
                        + "var type=datarowc.eq(2).attr('type')*1;"
                        + "$(actrowc[4]).children().eq(1).text(datarowc[7].innerHTML);        "
                        + "if(type==1) {var aqty=datarowc[4].innerHTML*1; if(aqty>0 && aqty<1)$(actrowc[4]).children().eq(0).val(aqty);}//fractions\n"
                        + "else { var cur=actrowc.eq(4).children().eq(0).val(); if(cur=='')actrowc.eq(4).children().eq(0).val('1');}"
                        + "var tqty=filter($(actrowc[4]).children().eq(0).val());"
                        + " if(type==1 && tqty > (filter(datarowc[4].innerHTML))  && pU.ps." + fixedComponent_formname + ".isinvoice==true && UserPreferences['InvoicedItemsAutoSupplied']=='1'){ alert('UnitsInStock: '+(filter(datarowc[4].innerHTML))+' of Stock Item: '+unescape(datarowc[0].innerHTML)+' \\nis lesser than the specified  Qty: '+tqty+'\\n This transaction may not execute!'); return; }\n"
                        + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
                        + " actrowc[3].innerHTML=datarowc[5].innerHTML;//WareHouse\n"
                        + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + fixedComponent_formname + "CurrencyID'),'valuesymbol')+' '+format(filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + fixedComponent_formname + "')));//UnitPrice\n"
                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                        + "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n"
                        + "actrowc[8].innerHTML= getcomboattr($$('" + fixedComponent_formname + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + fixedComponent_formname + "')) ;//Total\n"
                        + " actrowc[10].innerHTML=datarowc[3].innerHTML;//Service/StockID\n"
                        + " actrowc[11].innerHTML=datarowc.eq(1).attr('spg');//BaseUnitPrice\n"
                        + "actrowc[12].innerHTML=type;//Type\n"
                        + " actrowc[15].innerHTML=datarowc.eq(1).attr('spg');//reatil price\n"
                        + " actrowc[16].innerHTML=datarowc[9].innerHTML;//PSID\n"
                        + " actrowc[17].innerHTML=datarowc[8].innerHTML;//Whole sale price Discount rates\n"
                        + " actrowc[18].innerHTML=datarowc[6].innerHTML;//Taxable\n"
                        + "if(type==1) actrowc[13].innerHTML=datarowc[4].innerHTML;//UnistInStock\n"
                        + " pU.ps." + fixedComponent_formname + ".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n"
                        + "actrowc=datarowc=null;\n"
                        + "}\n"
                        + " pU.ps." + fixedComponent_formname + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "\tvar len= $(\"#" + fixedComponent_formname + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + fixedComponent_formname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
                        + "if( textval!=''){"
                        + "\t" + "\n"
                        + " var rowlen=0;"
                        + " try{rowlen=1*$(\"#" + fixedComponent_formname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n"
                        + "  rowlen+=1;"
                        + "\t" + "\n"
                        + "\t//construct object\n"
                        + " var cartitemid='" + fixedComponent_formname + "item_'+rowlen;"
                        + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + " cartitem +='<td>'+len+'</td>';//S/N\n"
                        + " cartitem +='<td class=\"link \" onclick=\"pU.ps." + fixedComponent_formname + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + fixedComponent_formname + ".updatecart\"/><span>" + ApplicationHelper.translate(session, "Click to select an item") + "</span></td>';//Description\n"
                        + " cartitem +='<td class=\" \"  style=\"" + (session.getSettingInt("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" ><input class=\"inlineeditor\" maxlength=\"240\" /></td>';//Notes\n"
                        + " cartitem +='<td class=\" \" ></td>';//WareHouse\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"\" " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span></span></td>';//Qty\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor\"  " + priceediteJS + " " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n"
                        + " cartitem +='<td style=\"" + display + "\" ><input " + (session.getSettingInt("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor2\"  " + eventAttr + "=\"pU.ps." + fixedComponent_formname + ".editQtyPrice(this,false)\" /></td>';"
                        + " cartitem +='<td style=\"" + display + "\" ></td>';"
                        + " cartitem +='<td></td>';//Total\n"
                        + " cartitem +='<td><a  onclick=\"pU.ps." + fixedComponent_formname + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n"
                        + " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n"
                        + " cartitem +='<td class=\"hide\">0</td>';//Type\n"
                        + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
                        + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");
                // Hidden retail-price, PSID and wholesale-rate cells start empty and are filled by
                // updatecart or the barcode lookup. addcartrow appends a row only when the last
                // row already has an item ID in cell 10, so at most one empty row exists. The new
                // row is numbered from the last row's cell 14 plus one.
                ApplicationHelper.appendHtml(fixedComponent_Content, " cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n"
                        + " cartitem +='<td class=\"hide\"></td>';//PSID\n"
                        + " cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n");
                // calcTotal_Vat sums cell 8 into the sub total and taxable rows (cell 18 equal to
                // 1) into the VAT base. It subtracts the discount and computes VAT at rate/100 to
                // two decimals, and ToPay adds VAT only in exclusive mode. Any item discount
                // clears and hides the invoice discount, as the save path does. The closing
                // addcartrow call adds the first empty row on load.
                ApplicationHelper.appendHtml(fixedComponent_Content, " cartitem +='<td class=\"hide\"></td>';//Taxable\n"
                        + " cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + fixedComponent_formname + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + " }\n"
                        + "\tpU.ps." + fixedComponent_formname + ".sortcartitem();\n"
                        + "       pU.ps." + fixedComponent_formname + ".focusneeder();\n"
                        + "}\n"
                        + " pU.ps." + fixedComponent_formname + ".calcTotal_Vat=function(fromblur)\n"
                        + "{\n"
                        + "\tvar obj= $(\"#" + fixedComponent_formname + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;"
                        + " var Amount=0;\n"
                        + "  var AmountV=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\tAmount+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                        + "\t" + "if(1*filter($(obj[i]).children()[18].innerHTML)==1)\t" + "             AmountV+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                        + "\t}\n"
                        //Discount related
                        + "  $$('" + fixedComponent_formname + "Total').value=Amount;\n"
                        + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + session.hasAccess(42) + "){\n"
                        + "var itemspecificdiscount=false;"
                        + "for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "{\n"
                        + "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n"
                        + "}\n"
                        + "if(itemspecificdiscount)"
                        + "{"
                        + "$$('" + fixedComponent_formname + "DiscountPercent').value=''; \n"
                        + "$$('" + fixedComponent_formname + "Discount').value=''; \n"
                        + "$('#" + fixedComponent_formname + "DiscountControlDiv').addClass('hide');" + "}"
                        + "else{"
                        + "$('#" + fixedComponent_formname + "DiscountControlDiv').removeClass('hide');"
                        + "}"
                        + " var discountpercent=$$$('" + fixedComponent_formname + "DiscountPercent');\n"
                        + " if(discountpercent!=''){$$('" + fixedComponent_formname + "Discount').value=todecimal((discountpercent*1/100)*Amount ," + session.decimalPlaces + ");}        \n"
                        + " if(filter($$('" + fixedComponent_formname + "Discount').value)>Amount) $$('" + fixedComponent_formname + "Discount').value=0;\n"
                        + "}\n"
                        + " AmountV=AmountV-1*(filter($$('" + fixedComponent_formname + "Discount').value));\n"
                        + "if(AmountV<0) AmountV=0;\n"
                        //calculate sales vat
                        + "$$('" + fixedComponent_formname + "Vat').value=todecimal( (pU.ps." + fixedComponent_formname + ".VatRate/100)*AmountV ,2);\n"
                        + "  if(pU.ps." + fixedComponent_formname
                        + ".VatInclusive==1) \n"
                        + "  {\n"
                        + "  $$('" + fixedComponent_formname + "ToPay').value=$$$('" + fixedComponent_formname + "Total')-1*(filter($$('" + fixedComponent_formname + "Discount').value));\n"
                        + "  }\n"
                        + "  else\n"
                        + "  {\n"
                        + "\t$$('" + fixedComponent_formname + "ToPay').value= 1*$$('" + fixedComponent_formname + "Total').value+ $$('" + fixedComponent_formname + "Vat').value*1 -1*(filter($$('" + fixedComponent_formname + "Discount').value)) ;\n"
                        + "  }\n"
                        + "$$('" + fixedComponent_formname + "Total').value=format($$$('" + fixedComponent_formname + "Total'));"
                        + "$$('" + fixedComponent_formname + "Vat').value=format($$$('" + fixedComponent_formname + "Vat'));"
                        + "$$('" + fixedComponent_formname + "ToPay').value=format($$$('" + fixedComponent_formname + "ToPay'));"
                        + "       if( pU.ps." + fixedComponent_formname + ".iswalking && $$('" + fixedComponent_formname + "Paid')){ $$('" + fixedComponent_formname + "Paid').value=$$$('" + fixedComponent_formname + "ToPay');}"
                        + "  if(pU.ps." + fixedComponent_formname + ".VatInclusive==1) \n"
                        + "  {\n"
                        + " $$('" + fixedComponent_formname + "TheTotal').value= filter($$$('" + fixedComponent_formname + "Total'))-filter($$$('" + fixedComponent_formname + "Vat'))-1*(filter($$('" + fixedComponent_formname + "Discount').value));\n"
                        + "  }\n"
                        + "  else\n"
                        + "  {\n"
                        + " $$('" + fixedComponent_formname + "TheTotal').value= filter($$$('" + fixedComponent_formname + "Total'))-1*(filter($$('" + fixedComponent_formname + "Discount').value));\n"
                        + "  }\n"
                        + "pU.ps." + fixedComponent_formname + ".addcartrow(fromblur);"
                        + "}\n"
                        + "pU.ps." + fixedComponent_formname + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + fixedComponent_formname + "item_\"+ind).remove();\n"
                        + "\t" + "\n"
                        + "\tpU.ps." + fixedComponent_formname + ".calcTotal_Vat();\n"
                        + "\treturn false;\n"
                        + "}\n"

                        + " pU.ps." + fixedComponent_formname + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\" .item\",$(\"#" + fixedComponent_formname + "SalesItems\")).remove();\n"
                        + "\t$$('" + fixedComponent_formname + "Total').value=\"\";\n"
                        + "\t$$('" + fixedComponent_formname + "Vat').value=\"\";\n"
                        + "\t$$('" + fixedComponent_formname + "ToPay').value=\"\";\n"
                        + "      $$('" + fixedComponent_formname + "Paid').value=\"0\";\n"
                        + "      $$('" + fixedComponent_formname + "Discount').value=\"\";\n"
                        + "      $$('" + fixedComponent_formname + "DiscountPercent').value=\"\";\n"
                        + "     if($$('" + fixedComponent_formname + "PaidCASH')) $$('" + fixedComponent_formname + "PaidCASH').value=\"0\";\n"
                        + "     if($$('" + fixedComponent_formname + "PaidBANK')) $$('" + fixedComponent_formname + "PaidBANK').value=\"0\";\n"
                        + "   if($$('" + fixedComponent_formname + "Supplied'))   $$('" + fixedComponent_formname + "Supplied').value='1';\n"
                        + "pU.ps." + fixedComponent_formname + ".addcartrow();"
                        + "}\n"
                        + "  pU.ps." + fixedComponent_formname + ".togglewarehouse=function(wid){"
                        + "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n"
                        + "pU.ajaxAform($('#invoiceitempop_form'),'','');"
                        + "};\n"
                        + " pU.ps." + fixedComponent_formname + ".sortcartitem=function()\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + fixedComponent_formname + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\tobj.eq(i).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + fixedComponent_formname + ".activerow=obj.eq(len-1);"
                        + "};\n"
                        + "pU.ps." + fixedComponent_formname + ".addcartrow();\n"
                        + "\t\t\t\t  </script> \n");

                // Account pickers for codes 3, 38 and 4, the same codes the save path journals for
                // sales, VAT and cost of goods, plus 5 and 6.
                AccountingUtil.writeAccountPickers(fixedComponent_Content, session, db, fixedComponent_formname, 3, 38, 4, 5, 6);
                ApplicationHelper.appendFooter(fixedComponent_Content, session, fixedComponent_formname);
                break;
            }
        }//end of request mode

        // Every mode ends here with the buffered content, the page title 'Edit <transaction
        // label>' and the request mode. For modes 4 and 5 the buffer holds the result element.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, session.getTransactionLabel()), fixedComponent_Content, fixedComponent_requestmode, false);
    }

    // Name string recorded when SQL errors are logged from the save path.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceEdit";
    }

}
