/*
 * Writes a sales invoice from a posted cart, or renders the page used to build one. renderPage
 * switches on rpMode. Modes 4 and 5 resolve the customer, parse the newline-separated item fields
 * and recompute unit prices from stored stock and service prices. They then cross-check totals and
 * VAT against the client's figures and open one database transaction for the invoice, item rows,
 * stock and material consumption, balance change, journals, receipts, commission and loyalty
 * points. The invoice notifications, invoice email and SMS, and the reply follow only a successful
 * commit; the default mode renders the form, and every mode ends in the shared page render.
 * quoteLiteral and toIdList prepare values spliced into SQL text.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet answering both the plain and the .jsp-suffixed path; it supplies renderPage and
 * getServletInfo and calls the inherited insertReceipt, applyPointsDiscount, addCreditCommission
 * and render helpers.
 */
@WebServlet(name = "Sales_InvoiceWrite", urlPatterns = {"/Sales_InvoiceWrite", "/Sales_InvoiceWrite.jsp"})
public class SalesInvoiceWriteServlet extends InvoiceWriteBase {

    // Single entry point for every rpMode. Modes 4 and 5 write an invoice inside the try block,
    // modes 1 to 3 do nothing here, and any other value renders the entry form. All paths fall
    // through to the final ApplicationHelper.renderPage call with the same scriptbuilder, so
    // anything helpers appended during validation or writing reaches the page.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Day difference between today (UTC) and a requested transaction date; a positive value
        // marks the invoice as backdated.
        int direct;
        String direction;
        String additionalScript;
        int customerid;
        // Comma list of stock IDs on the invoice, always starting with a leading 0 so the SQL IN
        // list built from it is never empty.
        String stocksids;
        // The script name is set first and read back by getScriptName into direction, which is
        // later passed to receipts and the form renderers; access is checked against code "12"
        // with the flag true before any mode is handled.
        ApplicationHelper.setScriptName(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "12", true);
        direction = ApplicationHelper.getScriptName(request);
        additionalScript = "";
        // Shared output buffer: the weekly balance check, customer creation, custom fields,
        // receipts and the form renderers all append to it, and it is handed to the final page
        // render.
        StringBuilder scriptbuilder = new StringBuilder();
        // Request mode selecting the branch: 4 and 5 write an invoice, 1 to 3 only render the
        // page, every other value builds the entry form.
        int dr = ApplicationHelper.getIntParam(request, "rpMode");
        switch (dr) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Holds the transaction reply (ID, timestamps, stock and balance snapshots); it is
                // filled only after a successful commit, so after any failure an empty string is
                // appended to the script.
                StringBuilder replyBuilder = new StringBuilder();

                // Every validation failure throws ValidationException; the generic catch turns its
                // message into the session error, so the order of the checks decides which message
                // the user sees first.
                try {
                    ApplicationHelper.loadRequestSettings(request, db, session);

                    // The weekly balance check runs before any customer, price or stock lookup;
                    // failing it aborts with the SpecialException setting as the message.
                    if (!WeeklyBalanceCheck.checkPreviousBalancesClosed(request, scriptbuilder, db, session)) {
                        throw new ValidationException(session.getSetting("SpecialException"));
                    }

                    // The record limit for the invoice table is enforced before any row is
                    // prepared.
                    ApplicationHelper.enforceRecordLimit2(db, session, "`invoice`", session.getInvoiceLabel());

                    // offlineid is inserted unquoted into the invoice INSERT, so it becomes either
                    // a quoted literal or the SQL keyword NULL. offlineSync is true only when an
                    // offline id is present and _offlinesync is non-blank; it later skips both the
                    // server-side price recomputation and the total cross-check.
                    boolean offlineSync = false;
                    String offlineid = ApplicationHelper.getStringParam(request, "offlineid");
                    if (ApplicationHelper.hasValue(offlineid)) {
                        offlineid = quoteLiteral(offlineid);
                        offlineSync = ApplicationHelper.hasValue(ApplicationHelper.getTrimmedParam(request, "_offlinesync"));
                    } else {
                        offlineid = "NULL";
                    }

                    // Both values are spliced into SQL as expressions, so the default is the
                    // function call itself and any explicit date must carry its own quotes.
                    // transdate feeds the DateTime columns and LastTransDate; thedate feeds
                    // journal dates, receipts, commission and the backdated message.
                    String transdate = "UTC_TIMESTAMP()";
                    String thedate = "UTC_TIMESTAMP()";
                    boolean backdated = false;

                    // With permission 151 a TransDate is kept only if it lies in the past.
                    // Example: a TransDate two days before today gives Diff 2, so the invoice is
                    // backdated and thedate becomes that date; a Diff of 0 or less falls back to
                    // UTC_TIMESTAMP() and leaves thedate as the function call.
                    if (session.hasPermission(151) && ApplicationHelper.hasValue(ApplicationHelper.getDateParam(request, "TransDate"))) {
                        transdate = "'" + ApplicationHelper.getFormattedDate(request, session, "TransDate") + "'";
                        QueryResult daysdif = db.query("select DATEDIFF(UTC_DATE()," + transdate + ") as `Diff` , Date(" + transdate + ") as `TransDate`");
                        // Initial value only; the query result replaces it, and an empty result
                        // throws instead.
                        direct = 1;
                        if (daysdif.next()) {
                            direct = daysdif.getInt("Diff");
                        } else {
                            throw new ValidationException("Date Difference  record not found");
                        }
                        if (direct > 0) {
                            backdated = true;
                            thedate = daysdif.getString("TransDate");
                        } else {
                            transdate = "UTC_TIMESTAMP()";
                        }
                        daysdif.close();
                    }

                    // An offline sync without permission 151 takes the _offline_rtime value as the
                    // transaction time and its date as thedate, but does not set backdated, so no
                    // Back-Dated note, message part or notification follows.
                    if (!session.hasPermission(151) && offlineSync && ApplicationHelper.hasValue(ApplicationHelper.getDateParam(request, "_offline_rtime"))) {
                        transdate = "'" + ApplicationHelper.getFormattedDate(request, session, "_offline_rtime") + "'";
                        QueryResult daysdif = db.query("select DATEDIFF(UTC_DATE()," + transdate + ") as `Diff` , Date(" + transdate + ") as `TransDate`");
                        daysdif.next();
                        thedate = daysdif.getString("TransDate");
                        daysdif.close();
                    }

                    // When automatic supply is off, the Supplied flag decides whether goods leave
                    // stock now; supplied 0 sets stockcheck false, which skips both negative-stock
                    // checks and the stock decrement when rows are written, and triggers the
                    // pending-supply notification.
                    boolean stockcheck = true;
                    int supplied = 1;
                    if (session.getAutoSupply() == 0) {
                        supplied = ApplicationHelper.getFlagParam(request, "Supplied");
                        stockcheck = supplied == 1;
                    }

                    // Written to each product row's WHApproved column: 0 when the session requires
                    // warehouse approval, otherwise 1.
                    int whstatus = 1;
                    if (session.getWarehouseApprovalRequired() == 1) {
                        whstatus = 0;
                    }

                    // Contact details used by SMS, email, journal descriptions and commission;
                    // walk-in sales take them from the secondary customer record, account sales
                    // from the customers row read later.
                    String email = "";
                    String mobile = "";
                    String contactName = "";
                    int ltid;
                    int ltypeid;
                    double pointBal;
                    int commision;
                    int referedby;
                    double custCBal, debtorLimit;
                    int canReceiveSMS;
                    int canReceiveEmail;

                    // customertype 0 means a walk-in sale: the account ID is forced to "0" and the
                    // buyer is identified by CustomerIDA instead, either an existing customers1
                    // row or a new one built from the NewCustomer fields.
                    String customerid_ = ApplicationHelper.getStringParam(request, "CustomerID");
                    int customerType = ApplicationHelper.getIntValue(request, "customertype");
                    String customeridA = "0";
                    if (customerType == 0) {
                        customerid_ = "0";

                        if (ApplicationHelper.hasValue(ApplicationHelper.getStringParam(request, "CustomerIDA"))) {
                            customeridA = ApplicationHelper.getStringParam(request, "CustomerIDA");
                            // An unknown CustomerIDA is not rejected here; the contact fields
                            // simply stay empty.
                            QueryResult customer = db.query("select * from `customers1` where `ID`=" + quoteLiteral(customeridA) + " limit 1");
                            if (customer.next()) {
                                mobile = customer.getString("Mobile");
                                contactName = customer.getString("Name");
                                email = customer.getString("Email");
                            }
                            customer.close();
                        } else {
                            // Fields are cut to 50, 250, 20 and 40 characters before they reach
                            // findOrCreateCustomer; only the name is required.
                            String name = ApplicationHelper.getTruncatedParam(request, "NewCustomerName", 50);
                            String address = ApplicationHelper.getTruncatedParam(request, "NewCustomerAddress", 250);
                            String mobileNo = ApplicationHelper.getTruncatedParam(request, "NewCustomerMobile", 20);
                            String emailAddress = ApplicationHelper.getTruncatedParam(request, "NewCustomerEmail", 40);
                            if (ApplicationHelper.isBlank(name)) {
                                throw new ValidationException(ApplicationHelper.translate(session, "At least the name of the new") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "should be provided"));
                            } else {
                                // The returned identifier becomes CustomerIDA on the invoice and
                                // receipts, and the typed mobile, name and email become the
                                // contact details.
                                customeridA = ApplicationHelper.findOrCreateCustomer(request, scriptbuilder, session, db, name, address, mobileNo, emailAddress);
                                mobile = mobileNo;
                                contactName = name;
                                email = emailAddress;
                            }

                        }

                    } else if (customerid_.length() > 3 && customerid_.substring(0, 2).equals("OF")) {
                        // IDs beginning with "OF" and longer than three characters are resolved to
                        // a server ID through the OF_ID column; exactly one match is required, so
                        // none or several matches reject the invoice.
                        QueryResult ofcustomers = db.query("select `ID` from `customers` where `OF_ID`=" + quoteLiteral(customerid_));
                        if (ofcustomers.getRowCount() == 1) {
                            ofcustomers.next();
                            customerid_ = ofcustomers.getString("ID");
                        } else {
                            throw new ValidationException(ApplicationHelper.translate(session, "Could not find") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, " with specified offline") + " ID:" + ApplicationHelper.escapeHtml(customerid_));
                        }

                        ofcustomers.close();
                    }

                    // Numeric form used for the customerid > 0 tests (walk-in is 0); the string
                    // customerid_ is what goes into SQL and messages.
                    customerid = ApplicationHelper.parseInt(customerid_); // getting account from the selected customer value

                    // Loaded from the customer record during price recalculation and used only by
                    // the discount-level pricing rule.
                    float PriceDiscountPercent = 0;

                    // Accumulates cost of goods in the global currency: unit cost times the
                    // stock's ToGCRate times sold plus free units.
                    double COGS = 0;

                    // Session VAT settings apply unless the request supplies VatRate or
                    // VatInclusive, in which case the request values override them for this
                    // invoice only.
                    float vatrate = session.vatRate;
                    int vatinclusive = session.vatInclusive;

                    if (ApplicationHelper.hasValue(ApplicationHelper.getDateParam(request, "VatRate"))) {
                        vatrate = ApplicationHelper.getFloatParam(request, "VatRate");
                    }

                    if (ApplicationHelper.hasValue(ApplicationHelper.getDateParam(request, "VatInclusive"))) {
                        vatinclusive = ApplicationHelper.getFlagParam(request, "VatInclusive");
                    }

                    int currency;
                    double taxableTotal = 0;
                    double WHtax = 0;
                    double billVat = 0;
                    double totalAmount = 0;
                    double discount = 0;

                    // The invoice-level discount is read only when discounts are enabled and
                    // permission 42 is held; otherwise it stays 0.
                    if (session.getDiscountsEnabled() == 1 && session.hasPermission(42)) {
                        discount = ApplicationHelper.getDoubleParam(request, "Discount");
                    }

                    // Client-side figures: WHTax is used as sent, while Vat and Total are compared
                    // with the server's calculation and then replaced by it.
                    double WhtAmount = ApplicationHelper.getDoubleParam(request, "WHTax");

                    double VatAmount = ApplicationHelper.getDoubleParam(request, "Vat");

                    double totAmount = ApplicationHelper.getDoubleParam(request, "Total");

                    double theTotAmount = ApplicationHelper.getDoubleParam(request, "TheTotal");

                    // When TheTotal is missing or zero it is derived from Total. Example:
                    // VAT-inclusive Total 118 with Vat 18 and no discount gives 100; VAT-exclusive
                    // Total 100 with discount 5 gives 95.
                    if (theTotAmount == 0) {
                        if (vatinclusive == 1) {
                            theTotAmount = totAmount - VatAmount - discount;
                        } else {
                            theTotAmount = totAmount - discount;
                        }
                    }

                    double paidFull = ApplicationHelper.getDoubleParam(request, "Paid");
                    double paidFullCASH = ApplicationHelper.getDoubleParam(request, "PaidCASH");
                    double paidFullBANK = ApplicationHelper.getDoubleParam(request, "PaidBANK");

                    double changeFull = ApplicationHelper.getDoubleParam(request, "Change");

                    // Net amount kept from the customer. Example: Paid 200 and Change 82 give 118.
                    double NetPaidFull = paidFull - changeFull;

                    // With in-invoice payments disabled, the net payment and change become 0, so
                    // no receipt is created and the walk-in exact-payment rule does not apply.
                    if (session.getIntSetting("CustomersMakePaymentsDuringInvoicing") == 0) {
                        changeFull = 0;
                        NetPaidFull = 0;
                    }

                    // PointValueUsed must be 1 for either loyalty-point block, redemption or
                    // accrual, to run.
                    int pointsUsed = ApplicationHelper.getIntValue(request, "PointValueUsed");

                    //receive the number of items
                    int items = ApplicationHelper.getIntValue(request, "Items");

                    // ItemsData is decoded and then split on newlines into one flat list holding
                    // every field of every row in order.
                    String itemsdata = ApplicationHelper.decodeItems(ApplicationHelper.getRawParam(request, "ItemsData"));

                    //receive the type of currency
                    currency = ApplicationHelper.getIntValue(request, "Currency");

                    //string currency name
                    String currencyname = ApplicationHelper.getStringParam(request, "CurrencyName");

                    // A currency name, when present, overrides the numeric Currency parameter.
                    if (ApplicationHelper.hasValue(currencyname)) {
                        currency = session.getCurrencyIdByName(currencyname);
                    }

                    // Receive the GC Rate
                    float rate = ApplicationHelper.getToGcRate(request, session, currency);

                    ////Receiving the customer ID
                    if (ApplicationHelper.isBlank(customerid_)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "No " + session.getCustomerLabel() + " Selected "));
                    }

                    // Spliced unquoted into the INSERT, so a date is wrapped in quotes and an
                    // absent one becomes SQL NULL.
                    String paymentdue = ApplicationHelper.getFormattedParam(request, session, "DPaymentDue");
                    if (ApplicationHelper.hasValue(paymentdue)) {
                        paymentdue = "'" + paymentdue + "'";
                    } else {
                        paymentdue = "NULL";
                    }

                    String note = ApplicationHelper.getStringParam(request, "Notes");

                    // Backdated invoices get a translated Back-Dated prefix on their notes.
                    if (backdated) {
                        note = ApplicationHelper.translatePlain(session, "Back-Dated") + " " + note;
                    }

                    ////Receiving Quotation ID
                    String quotation = ApplicationHelper.getStringParam(request, "QuotationIDs");

                    ////Receive the CatID & subcatid
                    String categoryidr = ApplicationHelper.sanitize(ApplicationHelper.getRawParam(request, "CategoryID"));
                    // Category and subcategory are replaced together by the defaults 23 and 39
                    // when either is blank, so a half-filled pair is never stored.
                    String subcategoryidr = ApplicationHelper.sanitize(ApplicationHelper.getRawParam(request, "SubCategoryID"));

                    //fall back to the default category and subcategory
                    if (ApplicationHelper.isBlank(categoryidr) || ApplicationHelper.isBlank(subcategoryidr)) {
                        categoryidr = "23";
                        subcategoryidr = "39";
                    }

                    ////Items
                    HashMap itemsmap = new HashMap();
                    // nfldlen is the number of fields per row, found by dividing the field count
                    // by Items: 27 fields for 3 items gives 9. Every array is sized to the row
                    // count. An Items value of 0 makes the integer division throw
                    // ArithmeticException, which the generic catch reports.
                    String[] itmdata = ApplicationHelper.split("\n", itemsdata);
                    int fieldIndex = 0;
                    int nlen = ApplicationHelper.countItems(itmdata);
                    int nfldlen = nlen / items;
                    String[] itmtypes = new String[nlen / nfldlen];
                    int[] itmids = new int[nlen / nfldlen];
                    double[] qtys = new double[nlen / nfldlen];
                    double[] unitprices = new double[nlen / nfldlen];
                    double[] unitpricesc = new double[nlen / nfldlen];
                    double[] itemdiscounts = new double[nlen / nfldlen];
                    String[] notes = new String[nlen / nfldlen];
                    String[] taxables = new String[nlen / nfldlen];
                    // ss is the row index, advanced once per row while n steps through the flat
                    // list by nfldlen.
                    int ss = -1;
                    for (int n = 0; n < nlen; n += nfldlen) {
                        ss++;
                        fieldIndex = 0;
                        // Row field order: type, stock or service ID, a multiplier present only in
                        // 9-field rows, quantity, unit price, taxable flag, second unit price,
                        // item discount and note.
                        itmtypes[ss] = ApplicationHelper.sanitize(itmdata[n + fieldIndex]);
                        fieldIndex++;
                        //receive the product id and the quantity
                        itmids[ss] = ApplicationHelper.parseInt(ApplicationHelper.sanitize(itmdata[n + fieldIndex]));
                        int spid = 1;
                        // The ninth field scales the row: quantity is multiplied and both prices
                        // are divided by it, with 0 treated as 1. Example: multiplier 12, quantity
                        // 2 and price 240 become quantity 24 at 20 each.
                        if (nfldlen == 9) {
                            fieldIndex++;
                            spid = ApplicationHelper.parseInt(ApplicationHelper.sanitize(itmdata[n + fieldIndex]));
                            if (spid == 0) {
                                spid = 1;
                            }
                        }

                        fieldIndex++;
                        qtys[ss] = ApplicationHelper.parseDouble(ApplicationHelper.sanitize(itmdata[n + fieldIndex]))*spid;
                        fieldIndex++;
                        unitprices[ss] = ApplicationHelper.parseDouble(ApplicationHelper.sanitize(itmdata[n + fieldIndex]))/spid;
                        fieldIndex++;
                        taxables[ss] = ApplicationHelper.sanitize(itmdata[n + fieldIndex]);
                        fieldIndex++;
                        unitpricesc[ss] = ApplicationHelper.parseDouble(ApplicationHelper.sanitize(itmdata[n + fieldIndex]))/spid;
                        fieldIndex++;
                        itemdiscounts[ss] = ApplicationHelper.parseDouble(ApplicationHelper.sanitize(itmdata[n + fieldIndex]));

                        fieldIndex++;
                        notes[ss] = ApplicationHelper.sanitize(itmdata[n + fieldIndex]);

                        //clean the notes, using underscores as the replacement character
                        notes[ss] = ApplicationHelper.replaceChars(notes[ss], '_');
                        if (notes[ss].length() > 249) {
                            notes[ss] = ApplicationHelper.substring(notes[ss], 0, 249);
                        }

                        // A zero or negative quantity, checked after the multiplier, rejects the
                        // whole invoice; only rows that pass are entered in itemsmap.
                        if (qtys[ss] <= 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Quantity not provided for one of the items"));
                        } else {

                            HashMap omap = new HashMap();
                            omap.put("UnitPrice", unitprices[ss]);
                            omap.put("Qty", qtys[ss]);
                            itemsmap.put(itmtypes[ss] + "_" + itmids[ss], omap);

                        }//end if quantity is <= 0
                    }//end for number of items

                    // Number of rows, used as the bound of every later per-row loop.
                    int ftlen_ = itmids.length;
                    // item discounts only apply when discounts are enabled and permitted
                    if (session.getDiscountsEnabled() != 1 || !session.hasPermission(42)) {
                        for (int k = 0; k < ftlen_; k++) {
                            itemdiscounts[k] = 0;
                        }
                    }

                    // Item discounts and the invoice discount are exclusive: any positive item
                    // discount sets the invoice discount to 0.
                    boolean hasItemDiscount = false;
                    for (int s = 0; s < ftlen_; s++) {
                        if (itemdiscounts[s] > 0) {
                            hasItemDiscount = true;
                            break;
                        }
                    }

                    if (hasItemDiscount) {
                        discount = 0;
                    }
                    //split the items into stock and service IDs
                    stocksids = "0";
                    String servicesids = "0";
                    for (int k = 0; k < ftlen_; k++) {
                        if (ApplicationHelper.hasValue(itmtypes[k], "1")) {
                            stocksids += "," + itmids[k];
                        } else {
                            servicesids += "," + itmids[k];
                        }
                    }

                    // Loads every listed stock with selling and cost prices converted to the
                    // global currency; when users are attached to warehouses the query also
                    // receives the user ID.
                    if (!stocksids.equalsIgnoreCase("0")) {
                        HashMap mapuser = new HashMap();
                        mapuser.put("StockIDs", stocksids);
                        if (session.getIntSetting("UsersAttachedToWareHouse") == 1) {
                            mapuser.put("AllowedUserID", session.getUserId() + "");
                        }
                        //get the product record
                        QueryResult product = db.query("select `SellingPrice`*`ToGCRate` as `SellingPriceGlobal` ,`UnitCostPrice`*`ToGCRate` as `UnitCostPriceGlobal` , "
                                + SqlBuilder.invoiceStocksQuery(mapuser));
                        while (product.next()) {
                            //check product warehouse location
                            if (product.getInt("LocationID") != session.getLocationId()) {
                                throw new ValidationException(ApplicationHelper.translate(session, "The specified stock record is not in your location"));
                            } else {
                                HashMap exItem = ((HashMap) itemsmap.get("1_" + product.getInt("ID")));
                                //check the quantity won't make the product to be in negative stock
                                if (stockcheck && (product.getDouble("UnitsInStock") - ApplicationHelper.parseDouble(exItem.get("Qty").toString())) < 0) {
                                    throw new ValidationException("The Specified Stock ID: " + product.getInt("ID") + " " + session.getProductLabel() + ": " + product.getString("Product") + " in " + session.getWarehouseLabel() + ": "
                                            + product.getString("WareHouse") + " "
                                            + "does not have up to the specified"
                                            + " Quantity:" + exItem.get("Qty").toString()
                                            + " It has: " + ApplicationHelper.formatDecimal(product.getDouble("UnitsInStock"), 2) + " Units");
                                }

                                // check that the sold price is not below the cost price
                                if (session.getIntSetting("CheckPreventSellingBelowCost") == 1 && (ApplicationHelper.parseDouble(exItem.get("UnitPrice").toString()) * rate) < product.getDouble("UnitCostPriceGlobal")) {
                                    throw new ValidationException("The given Selling Price for Stock ID: " + product.getInt("ID") + " " + session.getProductLabel() + ": " + product.getString("Product") + " is below its Cost price");
                                }

                                //add the values
                                exItem.put("PID", product.getInt("PID"));
                                exItem.put("SellingPrice", product.getDouble("SellingPriceGlobal"));
                                exItem.put("PriceVariations", product.getString("PriceVariations"));
                                exItem.put("SDiscount", product.getString("SDiscount"));

                                exItem.put("RCustomerPrice", product.getString("RCustomerPrice"));

                            }//end checking if the product is in the specified location

                        }//end looping through each goods in the list of requests

                    }//end if the products are not empty
                    // Prices are recalculated on the server unless the user has permission 112 or
                    // the request is an offline sync; in those cases the client's unit prices are
                    // kept and the totals are not cross-checked.
                    if (!session.hasPermission(112) && !offlineSync) {
                        if (!servicesids.equalsIgnoreCase("0")) {
                            //get the service records
                            QueryResult sservice = db.query("SELECT * FROM `services` where   `Status`=1 and   `ID` in (" + servicesids + ") ");
                            while (sservice.next()) {
                                HashMap exItem = ((HashMap) itemsmap.get("0_" + sservice.getInt("ID")));
                                exItem.put("SellingPrice", sservice.getDouble("Price"));
                                exItem.put("PriceVariations", sservice.getString("PriceVariations"));
                                exItem.put("SDiscount", sservice.getString("SDiscount"));

                                exItem.put("RCustomerPrice", sservice.getString("RCustomerPrice"));

                            }

                        }

                        // Customer-specific adjustments keyed by "p" plus a product ID or "s" plus
                        // a service ID, parsed from a comma list of key:value pairs such as
                        // "p5:10%,s3:-2"; entries without a colon are skipped.
                        Map customerPrice = new HashMap();
                        if (customerid > 0 && session.getIntSetting("CustomersCanProdSpecDiscRate") == 1) {
                            // Read only for account customers when product-specific customer rates
                            // are enabled; the same query supplies the customer's discount-level
                            // percentage.
                            QueryResult customerDiscounts = db.query("SELECT `PriceDiscountPercent`,`SDiscount` FROM `customers` where `ID`=" + quoteLiteral(customerid_) + " ");
                            customerDiscounts.next();
                            String sdiscount = customerDiscounts.getString("SDiscount");
                            PriceDiscountPercent = customerDiscounts.getFloat("PriceDiscountPercent");
                            customerDiscounts.close();

                            if (ApplicationHelper.hasValue(sdiscount)) {
                                String[] sdis = sdiscount.split(",");
                                int nsdis = ApplicationHelper.countItems(sdis);
                                for (int k = 0; k < nsdis; k++) {
                                    String[] r = sdis[k].split(":");
                                    if (r.length > 1) {
                                        customerPrice.put(r[0], r[1]);
                                    }
                                }

                            }
                        }

                        //recalculate the unit prices from the stored prices
                        for (int o = 0; o < ftlen_; o++) {
                            int stockproductid = itmids[o];
                            if (ApplicationHelper.hasValue(itmtypes[o], "1")) { //if a goods value is found
                                //get the product record using the stock id
                                HashMap exItem = ((HashMap) itemsmap.get("1_" + stockproductid));

                                double sellingPrice = ApplicationHelper.parseDouble(exItem.get("SellingPrice").toString());
                                String pid = exItem.get("PID").toString();
                                String sdisc = exItem.get("SDiscount").toString() + "";
                                String pricevariations = exItem.get("PriceVariations").toString() + "";
                                String rcsprice = exItem.get("RCustomerPrice").toString() + "";

                                // Applies the stored customer price adjustment: values containing
                                // % are added as a percentage of the selling price, others as an
                                // amount, then rounded to the session's price decimals. Example:
                                // selling price 100 with a percentage read as 10 gives 110; an
                                // amount of -5 gives 95.
                                if (customerid > 0 && session.getIntSetting("AllowRCustomerPrice") == 1 && !rcsprice.isEmpty()) {

                                    if (rcsprice.contains("%")) {
                                        unitprices[o] = sellingPrice + sellingPrice * (ApplicationHelper.parseDouble(rcsprice) / 100.0);
                                        unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                    } else {
                                        unitprices[o] = sellingPrice + ApplicationHelper.parseDouble(rcsprice);
                                        unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                    }

                                } else if (session.getIntSetting("AllowSellingPriceVariation") == 1 && ApplicationHelper.hasValue(pricevariations)) {
                                    unitprices[o] *= rate;
                                } else {
                                    // Customer keys for stock use the product ID ("p" plus PID),
                                    // not the stock ID.
                                    if (customerid > 0 && customerPrice.containsKey("p" + pid)) {
                                        String perc = (String) customerPrice.get("p" + pid);

                                        if (perc.contains("%")) {
                                            unitprices[o] = sellingPrice + sellingPrice * (ApplicationHelper.parseDouble(perc) / 100.0);
                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                        } else {
                                            unitprices[o] = sellingPrice + ApplicationHelper.parseDouble(perc);
                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                        }
                                    } else {
                                        // Discount levels lower the selling price by the
                                        // customer's percentage. Example: 100 at 15 percent gives
                                        // 85.
                                        if (session.getIntSetting("AllowDiscountPriceLevels") == 1 && PriceDiscountPercent > 0) {

                                            unitprices[o] = sellingPrice - sellingPrice * (PriceDiscountPercent / 100.0F);
                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                        } else {

                                            // Wholesale tiers are minimum-quantity:reduction
                                            // pairs; every tier whose minimum the quantity reaches
                                            // overwrites the price in list order, so the last
                                            // matching tier wins. Example: "10:5,50:8" with
                                            // quantity 60 gives 95, then 92.
                                            if (session.getIntSetting("AllowWholeSalePriceSwitching") == 1 && !sdisc.isEmpty()) {

                                                unitprices[o] = ApplicationHelper.parseDouble(exItem.get("SellingPrice").toString());
                                                String[] s = sdisc.split(",");
                                                int len = ApplicationHelper.countItems(s);
                                                for (int m = 0; m < len; m++) {
                                                    String[] sd = s[m].split(":");
                                                    if (qtys[o] >= ApplicationHelper.parseDouble(sd[0])) {
                                                        if (sd[1].contains("%")) {
                                                            unitprices[o] = sellingPrice - sellingPrice * (ApplicationHelper.parseDouble(sd[1]) / 100.0);
                                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                                        } else {
                                                            unitprices[o] = sellingPrice - ApplicationHelper.parseDouble(sd[1]);
                                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // No rule applies, so the stored global selling
                                                // price is used.
                                                unitprices[o] = ApplicationHelper.parseDouble(exItem.get("SellingPrice").toString());
                                            }

                                        }
                                    }
                                }

                            } else {
                                //get the service record
                                HashMap exItem = ((HashMap) itemsmap.get("0_" + stockproductid));

                                double sellingPrice = ApplicationHelper.parseDouble(exItem.get("SellingPrice").toString());
                                String sdisc = exItem.get("SDiscount").toString() + "";
                                String pricevariations = exItem.get("PriceVariations").toString() + "";
                                String rcsprice = exItem.get("RCustomerPrice").toString() + "";

                                if (customerid > 0 && session.getIntSetting("AllowRCustomerPrice") == 1 && !rcsprice.isEmpty()) {
                                    if (rcsprice.contains("%")) {
                                        unitprices[o] = sellingPrice + sellingPrice * (ApplicationHelper.parseDouble(rcsprice) / 100.0);
                                        unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                    } else {
                                        unitprices[o] = sellingPrice + ApplicationHelper.parseDouble(rcsprice);
                                        unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                    }

                                } else if (session.getIntSetting("AllowSellingPriceVariation") == 1 && ApplicationHelper.hasValue(pricevariations)) {
                                    // As for stock, the client's price is scaled by rate so the
                                    // later conversion restores it.
                                    unitprices[o] *= rate;
                                } else {
                                    if (customerid > 0 && customerPrice.containsKey("s" + stockproductid)) {
                                        String perc = (String) customerPrice.get("s" + stockproductid);
                                        if (perc.contains("%")) {
                                            unitprices[o] = sellingPrice + sellingPrice * (ApplicationHelper.parseDouble(perc) / 100.0);
                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                        } else {
                                            unitprices[o] = sellingPrice + ApplicationHelper.parseDouble(perc);
                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                        }

                                    } else {
                                        if (session.getIntSetting("AllowDiscountPriceLevels") == 1 && PriceDiscountPercent > 0) {

                                            unitprices[o] = sellingPrice - sellingPrice * (PriceDiscountPercent / 100.0F);
                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                        } else {

                                            if (session.getIntSetting("AllowWholeSalePriceSwitching") == 1 && !sdisc.isEmpty()) {
                                                unitprices[o] = ApplicationHelper.parseDouble(exItem.get("SellingPrice").toString());
                                                String[] s = sdisc.split(",");
                                                int len = ApplicationHelper.countItems(s);
                                                for (int m = 0; m < len; m++) {
                                                    String[] sd = s[m].split(":");
                                                    if (qtys[o] >= ApplicationHelper.parseDouble(sd[0])) {
                                                        if (sd[1].contains("%")) {
                                                            unitprices[o] = sellingPrice - sellingPrice * (ApplicationHelper.parseDouble(sd[1]) / 100.0);
                                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                                        } else {
                                                            unitprices[o] = sellingPrice - ApplicationHelper.parseDouble(sd[1]);
                                                            unitprices[o] = ApplicationHelper.roundTo(unitprices[o], session.priceDecimals);
                                                        }
                                                    }
                                                }
                                            } else {
                                                unitprices[o] = ApplicationHelper.parseDouble(exItem.get("SellingPrice").toString());
                                            }

                                        }

                                    }
                                }

                            }

                        }
                        // Converts every price back to the invoice currency, rounded to 2 decimals
                        // regardless of the price-decimals setting. Example: global 150 at rate
                        // 1.5 gives 100.00.
                        for (int k = 0; k < ftlen_; k++) {
                            unitprices[k] = ApplicationHelper.roundTo(ApplicationHelper.asDouble(unitprices[k]) / rate, 2);
                        }
                        // unitpricesc keeps the price before item discounts; it is stored as
                        // UnitPriceA and is the base for spreading the invoice discount.
                        for (int k = 0; k < ftlen_; k++) {
                            unitpricesc[k] = unitprices[k];
                        }

                        // Item discounts are per unit: a price of 100 with item discount 7 becomes
                        // 93.
                        if (hasItemDiscount && session.getDiscountsEnabled() == 1) {
                            if (session.hasPermission(42)) {
                                for (int k = 0; k < ftlen_; k++) {
                                    if (itemdiscounts[k] != 0) {
                                        unitprices[k] = ApplicationHelper.asDouble(unitpricesc[k]) - itemdiscounts[k];
                                    }
                                }
                            }
                        }

                    }
                    //calculate the total price
                    for (int n = 0; n < ftlen_; n++) {
                        // Row totals use the final unit prices; only rows flagged "1" add to the
                        // taxable base. Example: 2 taxable units at 93 and 1 non-taxable at 50
                        // give total 236 and taxable 186.
                        totalAmount += qtys[n] * ApplicationHelper.asDouble(unitprices[n]);

                        if (ApplicationHelper.hasValue(taxables[n], "1")) {
                            taxableTotal += qtys[n] * ApplicationHelper.asDouble(unitprices[n]);
                        }
                    }
                    //round of the totalamount
                    totalAmount = Math.round(totalAmount * 100.0) / 100.0;
                    taxableTotal = Math.round(taxableTotal * 100.0) / 100.0;

                    //find the discounted amount based on the discount receive
                    totalAmount = totalAmount - discount;

                    // The invoice discount reduces both totals; the taxable base is clamped at 0
                    // but the total is not.
                    taxableTotal = taxableTotal - discount;
                    if (taxableTotal < 0) {
                        taxableTotal = 0;
                    }
                    //calculate the VAT amount

                    billVat = (Math.round(vatrate / 100.0F * taxableTotal * 100.0) / 100.0);
                    double VatPayment = 0;
                    double Totalbeforetax = 0;

                    // VatPayment is what the customer owes. Inclusive prices already contain VAT,
                    // so the net is total minus VAT; exclusive prices add it on top. Example:
                    // exclusive total 236 with VAT 33.48 owes 269.48.
                    if (vatinclusive == 1) {
                        VatPayment = totalAmount;
                        Totalbeforetax = totalAmount - billVat;
                    } else {
                        VatPayment = totalAmount + billVat;
                        Totalbeforetax = totalAmount;
                    }

                    // compare the calculated totals with the ones given by the client
                    if (!session.hasPermission(112) && !offlineSync) {
                        int calculatedTotal = (int) Math.round(Totalbeforetax);
                        int givenTotal = (int) Math.round(theTotAmount);
                        int calculatedVat = (int) Math.round(billVat);
                        int givenVat = (int) Math.round(VatAmount);

                        if ((givenTotal + givenVat) != (calculatedTotal + calculatedVat)) {

                            if (!(calculatedTotal == givenTotal && calculatedVat == givenVat)) {

                                throw new ValidationException(
                                        "Calculated Total: " + calculatedTotal
                                        + " ,Vat : " + calculatedVat
                                        + " is different from given Total: " + givenTotal
                                        + " ,Vat: " + givenVat + " <br/>" + ApplicationHelper.translate(session, "maybe the price of items has changed") + "<br/> You should reload the itemlist to get and use the updated prices");
                            }

                        }
                    }
                    // From here on the server figures replace the client's Total and Vat.
                    if (Totalbeforetax != totAmount) {
                        totAmount = Totalbeforetax;
                    }
                    if (billVat != VatAmount) {
                        VatAmount = billVat;
                    }
                    //spread the invoice discount over the items
                    if (!hasItemDiscount) {
                        if (discount > 0) {
                            double discountShare = discount / (totAmount + (vatinclusive * VatAmount) + discount);
                            for (int k = 0; k < ftlen_; k++) {
                                itemdiscounts[k] = ApplicationHelper.roundTo(discountShare * ApplicationHelper.asDouble(unitpricesc[k]), session.priceDecimals);

                            }
                        }
                    }

                    //walk-in customers must pay the exact amount
                    if (customerid_.equalsIgnoreCase("0")) {
                        if (((int) NetPaidFull != (int) VatPayment) && session.getIntSetting("CustomersMakePaymentsDuringInvoicing") == 1) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Walk In") + " " + session.getCustomerLabel() + " " + ApplicationHelper.translate(session, "should pay completely the exact specified amount") + ": " + VatPayment + "   " + ApplicationHelper.translate(session, "not") + ": " + NetPaidFull);
                        }
                    }

                    //debtor info
                    QueryResult debtor = db.query(" select `ID`,`CurrentBal`,`PointBal`,`ReferredBy`,`CommisionCount`,`CreditLimit`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers` "
                            + " where  `ID`=" + quoteLiteral(customerid_));

                    //Check if the record was not found
                    if (!debtor.next()) {
                        debtor.close();
                        throw new ValidationException("" + session.getCustomerLabel() + " Account Not Found for ID:" + ApplicationHelper.escapeHtml(customerid_));
                    }

                    canReceiveSMS = debtor.getInt("CanReceiveSMS");

                    // Walk-in sales keep contact details from the secondary record; account sales
                    // take them from this row.
                    if (!customerid_.equalsIgnoreCase("0")) {
                        email = debtor.getString("Email");
                        mobile = debtor.getString("MobileNumber");
                        contactName = debtor.getString("ContactName");
                    }

                    canReceiveEmail = debtor.getInt("CanReceiveEmail");
                    ltid = debtor.getInt("LTID");
                    ltypeid = debtor.getInt("LTType");
                    pointBal = debtor.getDouble("PointBal");
                    commision = debtor.getInt("CommisionCount");
                    referedby = debtor.getInt("ReferredBy");
                    custCBal = debtor.getDouble("CurrentBal");
                    debtorLimit = debtor.getDouble("CreditLimit");
                    debtor.close();

                    //convert the amounts to the global currency rate
                    double grossTotal = (totAmount + VatAmount) * rate;
                    double netTotal = totAmount * rate;
                    double vatTotal = VatAmount * rate;
                    double whtTotal = WhtAmount * rate;

                    // Balance after the invoice and before any payment: the gross amount is
                    // subtracted and withholding tax added back. Example: balance 0, gross 269.48
                    // and no WHT give -269.48.
                    double newCertBal = custCBal - grossTotal + whtTotal;

                    //enforce the credit limit
                    double balanceChange = (NetPaidFull - (Totalbeforetax + VatAmount - WhtAmount)) * rate;
                    if (session.getIntSetting("EnforceCreditLimitation") == 1) {
                        if (!customerid_.equals("0")) {
                            if ((balanceChange + custCBal) < debtorLimit) {
                                throw new ValidationException(ApplicationHelper.translate(session, "This transaction will exceed the") + " " + ApplicationHelper.translate(session, "credit limit of") + ": " + ApplicationHelper.formatMoney(debtorLimit, session.getGlobalCurrencySymbol()) + "  for " + session.getCustomerLabel() + ": " + customerid_ + " " + ApplicationHelper.translate(session, "so cannot be proccessed"));
                            }
                        }
                    }
                    // All writes from here to the commit run in one transaction.
                    db.beginTransaction();
                    // create the actual invoice
                    db.execute("INSERT INTO `invoice` (`ID`, `OF_ID`,`DateTime` ,`DateTime_` ,`Supplied`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`WHTax` ,`Discount`,`Paid`,`Change`,`CurrentBal` ,`UserID`,`LocationID`,`VatInclusive`,`VatRate`,`ToGCRate`,`CategoryID`,`SubCategoryID`,`Notes`,`LTID`,`LTType`,`DateTimeWritten`,`DateTimeWritten_`,`DPaymentDue`,`DateLastEdited`)"
                            + "VALUES (seq_next_val('invoice') ," + offlineid + ", " + transdate + " ," + transdate + " ,'" + supplied + "', " + quoteLiteral(customerid_) + "," + quoteLiteral(customeridA) + ", '" + currency + "','" + totAmount + "', '"
                            + VatAmount + "', '" + WhtAmount + "','" + discount + "','" + NetPaidFull + "','" + changeFull + "','" + newCertBal + "', '" + session.getUserId() + "', '" + session.getLocationId() + "'," + vatinclusive + ","
                            + vatrate + "," + rate + "," + categoryidr + "," + subcategoryidr + "," + quoteLiteral(note) + "," + ltid + "," + ltypeid + ",UTC_TIMESTAMP(),UTC_TIMESTAMP()," + paymentdue + ",UTC_TIMESTAMP())");

                    //receive the id that was created for the received invoice number
                    int invoicenumber = db.getLastInsertId();

                    // Every invoice gets a custom-fields row; values from getCustomFieldsSet are
                    // written to it only when non-empty.
                    db.execute("INSERT INTO `invoice_cust` (`__ID`) values ('" + invoicenumber + "' )");
                    String fld = ApplicationHelper.getCustomFieldsSet("invoice", -2, null, request, scriptbuilder, session, db);

                    if (ApplicationHelper.hasValue(fld)) {
                        db.execute("update `invoice_cust`  set " + fld + " where `__ID`=" + invoicenumber);
                    }
                    String description = "";

                    //update the customer balance
                    db.execute("update `customers` "
                            + "set `CurrentBal`=`CurrentBal` - '" + (grossTotal - whtTotal) + "',`LastTransDate`=Date(" + transdate + ") , `LTID`='" + invoicenumber + "',`LTType`='" + (1) + "' "
                            + "  where  `ID`=" + quoteLiteral(customerid_));

                    //prepare to create the receipt for debtor payment for this current invoice to be given to the debtor
                    int paytype = 1;

                    //receive the details of the invoice that was written just now
                    QueryResult newInvoice = db.query(" select `DateTime`,`DateTime_` from `invoice`  where  `ID`='" + invoicenumber + "'");
                    if (db.getRowCount(newInvoice) < 1) {
                        throw new ValidationException("Created Invoice Record Not Found");
                    }
                    newInvoice.next();

                    String dateTimeComb = newInvoice.getString("DateTime") + " " + newInvoice.getString("DateTime_");

                    // The consume helpers receive an accumulator whose value is then posted as the
                    // journal amount and reset to 0, so each entry carries only one call's value.
                    // Each usage header ID is created once per invoice, on first need.
                    Accumulator RawMaterialStatUSED = new Accumulator();
                    int RawMaterialUSEDID = 0;

                    Accumulator ProductStatUSED = new Accumulator();
                    int ProductStockUSEDID = 0;
                    //prepare to record the items into the items table
                    boolean rendered = false;
                    int rr = itmids.length;

                    // Only types "0" and "1" are written here; rows of any other type produce no
                    // item row.
                    for (int f = 0; f < rr; f++) {
                        if (ApplicationHelper.hasValue(itmtypes[f], "0")) { //if its a service
                            //check availableness
                            QueryResult findservice = db.query("select `ID`,`Price`,`Name` from `services` "
                                    + "where `ID`=" + itmids[f]);
                            if (db.getRowCount(findservice) > 0) {
                                findservice.next();
                                if (ApplicationHelper.isBlank(findservice.getString("ID"))) { //check if service was not found
                                    throw new ValidationException("The Specified Service Record Not Found");
                                }
                                String servicename = ApplicationHelper.sanitize(findservice.getString("Name")) + " ";
                                // Stores both the final unit price and the pre-discount price,
                                // with the row's item discount or discount share.
                                db.execute("INSERT INTO `servicesitems` "
                                        + "(`ID`,`InvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable`)"
                                        + "VALUES (seq_next_val('servicesitems'),'" + invoicenumber + "', '" + itmids[f] + "', '" + notes[f] + "', '" + qtys[f] + "','" + unitprices[f] + "', '" + unitpricesc[f] + "','" + itemdiscounts[f] + "','" + taxables[f] + "')");

                                // A short description is built only for invoices with fewer than 6
                                // rows; it is passed to receipts and the invoice SMS.
                                if (rr < 6) {
                                    description += (ApplicationHelper.hasValue(description) ? "," : " ") + servicename + notes[f];
                                }

                                rendered = true;

                                // Raw-material usage scales the service requirements by quantity
                                // over BaseQty. Example: BaseQty 2, quantity 6 and a requirement
                                // of 0.5 give 1.5 units consumed.
                                if (session.getRawMaterialsEnabled() == 1 && session.getIntSetting("MaterialUsageRenderedService") == 1) {

                                    QueryResult material = db.query("select * from `servicerequirements` where `ServiceID`=" + itmids[f]);
                                    if (material.next()) {
                                        double spproduct = 1;
                                        double theQtyUse = qtys[f] / material.getInt("BaseQty");
                                        String ids = material.getString("RIDs");
                                        String vals = material.getString("RQtys");

                                        String[] idds = ApplicationHelper.split(",", ids);
                                        String[] qds = ApplicationHelper.split(",", vals);

                                        // RIDs and RQtys are parallel comma lists whose entries
                                        // are paired by position.
                                        Map mapstring = new HashMap();
                                        for (int g = 0; g < idds.length; g++) {
                                            mapstring.put(idds[g], qds[g]);
                                        }

                                        if (RawMaterialUSEDID == 0) {
                                            RawMaterialUSEDID = ApplicationHelper.insertRawMaterialUsed(db, session, invoicenumber, session.getInvoiceLabel() + "-" + invoicenumber + "", dateTimeComb, "");
                                        }

                                        //record the raw materials used by the service
                                        QueryResult stocky = db.query("select * from `rawmaterials` where `ID` in (" + ids + ")");
                                        while (stocky.next()) {

                                            double theQty = theQtyUse * ApplicationHelper.parseDouble((String) mapstring.get(stocky.getString("ID")));
                                            int DetailID = ApplicationHelper.consumeRawMaterialStock(db, session, RawMaterialStatUSED, RawMaterialUSEDID, "", stocky.getString("ID"), theQty, stocky.getString("Name") + " for " + servicename + notes[f]);

                                            // Posts the consumption value as journal type 18,
                                            // dated by thedate.
                                            AccountingUtil.createJournalEntry(request, db, session, DetailID, 18, RawMaterialStatUSED.getValue(), ApplicationHelper.toDateOnly(thedate), ApplicationHelper.translatePlain(session, session.getRawMaterialLabel()) + " " + ApplicationHelper.translatePlain(session, "Usage") + " with ID:" + DetailID + " ref no:" + session.getInvoiceLabel() + "-" + invoicenumber);
                                            RawMaterialStatUSED.setValue(0.0);

                                        }
                                    }
                                }

                                //record the products used by the service
                                if (session.getStockUsageEnabled() == 1 && session.getIntSetting("ProductUsageRenderedService") == 1) {
                                    // Product usage mirrors the raw-material block with product
                                    // IDs and quantities, a stock-usage header and journal type
                                    // 35.
                                    QueryResult material = db.query("select * from `servicerequirementsprod` where `ServiceID`=" + itmids[f]);
                                    if (material.next()) {
                                        double spproduct = 1;
                                        double theQtyUse = qtys[f] / material.getInt("BaseQty");
                                        String ids = material.getString("PIDs");
                                        String vals = material.getString("PQtys");

                                        String[] idds = ApplicationHelper.split(",", ids);
                                        String[] qds = ApplicationHelper.split(",", vals);

                                        Map mapstring = new HashMap();
                                        for (int g = 0; g < idds.length; g++) {
                                            mapstring.put(idds[g], qds[g]);
                                        }

                                        if (ProductStockUSEDID == 0) {
                                            ProductStockUSEDID = ApplicationHelper.insertStockUsed(db, session, invoicenumber, session.getInvoiceLabel() + "-" + invoicenumber + "", dateTimeComb, "");
                                        }

                                        QueryResult stocky = db.query("select * from `products` where `ID` in (" + ids + ")");
                                        while (stocky.next()) {

                                            double theQty = theQtyUse * ApplicationHelper.parseDouble((String) mapstring.get(stocky.getString("ID")));
                                            int DetailID = ApplicationHelper.consumeProductStock(db, session, ProductStatUSED, ProductStockUSEDID, "", stocky.getString("ID"), theQty, stocky.getString("Name") + " for " + servicename + notes[f]);

                                            AccountingUtil.createJournalEntry(request, db, session, DetailID, 35, ProductStatUSED.getValue(), ApplicationHelper.toDateOnly(thedate), ApplicationHelper.translatePlain(session, session.getProductLabel()) + " " + ApplicationHelper.translatePlain(session, "Usage") + " with ID:" + DetailID + " ref no:" + session.getInvoiceLabel() + "-" + invoicenumber);
                                            ProductStatUSED.setValue(0.0);

                                        }
                                    }
                                }

                            } else {
                                throw new ValidationException("The Specified Service  Record ID:" + itmids[f] + " Not Found");
                            }
                        } else if (ApplicationHelper.hasValue(itmtypes[f], "1")) {//if its a stock
                            //get the whereclause
                            Map mapuser = new HashMap();
                            // Loads this row's stock restricted to the session location, and to
                            // the user when users are attached to warehouses.
                            if (session.getIntSetting("UsersAttachedToWareHouse") == 1) {
                                mapuser.put("AllowedUserID", session.getUserId() + "");
                            }
                            mapuser.put("StockID", itmids[f] + "");
                            mapuser.put("LocationID", "" + session.getLocationId());
                            //get the Stock record
                            QueryResult stock = db.query("SELECT " + SqlBuilder.invoiceStockQuery(mapuser));
                            if (db.getRowCount(stock) < 1) {
                                throw new ValidationException("The Specified Stock Record ID " + itmids[f] + " Not Found");
                            } else {
                                stock.next();
                            }

                            if (ApplicationHelper.isBlank(stock.getString("ID"))) {
                                throw new ValidationException("The Specified Stock Record Not Found");
                            }
                            //free items for "buy N get N free" offers
                            int freeitems = 0;
                            // Buy-N-get-N offers use a "buy:get" value with a colon between two
                            // parts; free units are whole multiples of buy in the truncated
                            // quantity. Example: "3:1" and quantity 7 give 2 free. A buy of 0 is
                            // treated as 1.
                            if (session.getIntSetting("BuyNXqtyGetNFree") == 1) {
                                if (!stock.getString("NXgetNFree").isEmpty()) {
                                    if (!stock.getString("NXgetNFree").endsWith(":") && !stock.getString("NXgetNFree").startsWith(":") && stock.getString("NXgetNFree").contains(":")) {
                                        String[] exp = stock.getString("NXgetNFree").split(":");
                                        int buy = ApplicationHelper.parseInt(exp[0]);
                                        int get = ApplicationHelper.parseInt(exp[1]);
                                        if (buy == 0) {
                                            buy = 1;
                                        }

                                        int bys = ((int) qtys[f] / buy);
                                        freeitems = bys * get;
                                    }
                                }
                            }
                            //check the quantity won't make the product to be in negative stock
                            if (stockcheck) {
                                // Stock is checked and decremented only when goods are supplied
                                // now, free units included. Example: 9 in stock, quantity 7 and 2
                                // free leave 0 and pass.
                                if ((stock.getDouble("UnitsInStock") - ApplicationHelper.asDouble(qtys[f])) - freeitems < 0) {
                                    throw new ValidationException("The Specified Stock ID: " + stock.getInt("ID") + " " + session.getProductLabel() + ": " + stock.getString("Product") + " in " + session.getWarehouseLabel() + ": "
                                            + stock.getString("WareHouse") + " "
                                            + "does not have up to the specified"
                                            + " Quantity:" + (qtys[f] + freeitems)
                                            + ". It has: " + stock.getString("UnitsInStock") + " Units");
                                } else {
                                    db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + (qtys[f] + freeitems) + " " + ",`LastSoldDate`=UTC_DATE()" + " WHERE `ID` =" + itmids[f] + " ");

                                    // The new level is computed from the value read before the
                                    // update; falling below ReOderLevel sends notification 41.
                                    double newUnits = (stock.getDouble("UnitsInStock") - ApplicationHelper.asDouble(qtys[f])) - freeitems;

                                    if (newUnits < stock.getInt("ReOderLevel")) {
                                        ApplicationHelper.notifyUsers(session, db, 41, "Units in stock:" + newUnits + " of " + "Stock-ID:" + stock.getInt("ID") + " " + session.getProductLabel() + ": "
                                                + stock.getString("Product") + " in " + session.getWarehouseLabel() + ": "
                                                + stock.getString("WareHouse") + "  is now below re-order level:" + stock.getInt("ReOderLevel"));
                                    }
                                }
                            }
                            // COGS grows in global currency for sold and free units, while the
                            // per-unit cost stored on the row is converted to invoice currency.
                            // Example: cost 10 with ToGCRate 1 at rate 1.5 stores about 6.67.
                            double stockcostprice = stock.getDouble("UnitCostPrice") * stock.getDouble("ToGCRate");
                            COGS += stockcostprice * (qtys[f] + freeitems);

                            stockcostprice /= rate;
                            String productname = ApplicationHelper.sanitize(stock.getString("Product")) + " ";

                            //record the sold stock items
                            db.execute("INSERT INTO `productsitems` "
                                    + "(`ID`,`WHApproved` ,`InvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )"
                                    + "VALUES (seq_next_val('productsitems'),'" + whstatus + "','" + invoicenumber + "','" + itmids[f] + "', '" + notes[f] + "', '" + qtys[f] + "' "
                                    + ", '" + unitprices[f] + "','" + stockcostprice + "', '" + unitpricesc[f] + "','" + itemdiscounts[f] + "','" + taxables[f] + "')");

                            // Free units get their own row at unit price 0, carrying the cost
                            // price.
                            if (freeitems > 0) {
                                db.execute("INSERT INTO `productsitems` "
                                        + "(`ID`,`WHApproved` ,`InvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitCostPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )"
                                        + "VALUES (seq_next_val('productsitems'),'" + whstatus + "','" + invoicenumber + "', '" + itmids[f] + "', '" + notes[f] + "', '" + freeitems + "', '0' "
                                        + ",'" + stockcostprice + "', '" + unitpricesc[f] + "','" + itemdiscounts[f] + "','" + taxables[f] + "')");
                            }

                            if (rr < 6) {
                                description += (ApplicationHelper.hasValue(description) ? "," : "") + productname + notes[f];
                            }
                        }

                    }//end looping through items

                    // Stores the invoice's cost of goods in invoice currency.
                    String cogs = "update `invoice` set `CostOfGoodsSold`=" + (COGS / rate) + " where `ID`=" + invoicenumber;
                    db.execute(cogs);

                    if (rendered && session.getIntSetting("TrackServiceParticipants") == 1) {
                        db.execute("update `invoice` set `SRPartReg`=0" + " where `ID`=" + invoicenumber);
                    }
                    //Update the Quotation ID information
                    if (ApplicationHelper.hasValue(quotation)) {
                        // Quotation IDs are reduced to integers by toIdList before being linked to
                        // this invoice.
                        db.execute("update `invoicep` set `InvoiceID`=" + invoicenumber
                                + " where `ID` in (" + toIdList(quotation) + ")");
                    }

                    //Create Journal Entries for the invoice
                    AccountingUtil.createSplitJournalEntry(request, db, session, invoicenumber, 3, netTotal - whtTotal, whtTotal, ApplicationHelper.toDateOnly(thedate), ApplicationHelper.translatePlain(session, session.getInvoiceLabel()) + " " + ApplicationHelper.translatePlain(session, "with") + " ID:" + invoicenumber + " Name:" + contactName);

                    // VAT and cost-of-goods journals are posted only when their amounts are
                    // positive.
                    if (vatTotal > 0) {
                        AccountingUtil.createJournalEntry(request, db, session, invoicenumber, 38, vatTotal, ApplicationHelper.toDateOnly(thedate), "Sales TAX/VAT on " + ApplicationHelper.translatePlain(session, session.getInvoiceLabel()) + " " + ApplicationHelper.translatePlain(session, "with") + " ID:" + invoicenumber + " Name:" + contactName);
                    }

                    if ((COGS) > 0) {
                        AccountingUtil.createJournalEntry(request, db, session, invoicenumber, 4, (COGS), ApplicationHelper.toDateOnly(thedate), "Cost of goods sold(Inventory) on " + ApplicationHelper.translatePlain(session, session.getInvoiceLabel()) + " " + ApplicationHelper.translatePlain(session, "with") + " ID:" + invoicenumber + " Name:" + contactName);
                    }

                    //create receipt for the transaction
                    int receiptID = 0;
                    int receiptID2 = 0;

                    // Receipts exist only for a positive net payment; the balance quoted in the
                    // invoice SMS then includes the payment in global currency.
                    if (NetPaidFull > 0) {
                        newCertBal += NetPaidFull * rate;

                        int pop = ApplicationHelper.getIntValue(request, "Poption");
                        // Option 2 splits the payment; the cash and bank parts must add up to the
                        // net payment after rounding, and a shortfall is rejected as well as an
                        // excess.
                        if (pop == 2 && ApplicationHelper.roundAmount(paidFullCASH + paidFullBANK) != ApplicationHelper.roundAmount(NetPaidFull)) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Amount paid to BANK/POS and CASH exceeds the total amount entered as paid"));
                        }
                        int nint = invoicenumber;
                        int nint2 = paytype;

                        if (pop != 2) {
                            // One receipt for the whole payment, passed a time one second after
                            // the invoice.
                            receiptID = insertReceipt(request, scriptbuilder, session, db, direction, 0, pop, "", invoicenumber, customerid_, customeridA, currency, NetPaidFull, nint, nint2, "ADDTIME(TIMESTAMP('" + dateTimeComb + "'),'00:00:01')", null, thedate, rate, session.getUserId() + "", description);
                        } else {
                            // split the payment into a cash receipt and a bank receipt
                            receiptID = insertReceipt(request, scriptbuilder, session, db, direction, 0, 0, "", invoicenumber, customerid_, customeridA, currency, paidFullCASH, nint, nint2, "ADDTIME(TIMESTAMP('" + dateTimeComb + "'),'00:00:01')", null, thedate, rate, session.getUserId() + "", description);
                            // The cash part is receipted first; the bank receipt passes the first
                            // receipt's ID and 2 where the single receipt passes the invoice
                            // number and pay type.
                            receiptID2 = insertReceipt(request, scriptbuilder, session, db, direction, 0, 1, "2", invoicenumber, customerid_, customeridA, currency, paidFullBANK, receiptID, 2, "ADDTIME(TIMESTAMP('" + dateTimeComb + "'),'00:00:01')", null, thedate, rate, session.getUserId() + "", description);
                        }
                    }

                    // Referral commission requires: commission enabled, an account customer
                    // referred by someone, a gross amount of at least CR_MinimumAmount, fewer
                    // commissions than CR_MaxFrequency (0 means no cap) and a CR_Commision other
                    // than "0".
                    if (session.getIntSetting("CR_Allowed") == 1) {//if commision is allowed
                        if (customerid > 0) {//if not walk in
                            if (!(referedby <= 0)) {//if the customer was referred by someone
                                if (grossTotal >= session.getIntSetting("CR_MinimumAmount")) { //greater than the minimum creditable amount
                                    if (session.getIntSetting("CR_MaxFrequency") == 0 || commision < session.getIntSetting("CR_MaxFrequency")) {
                                        if (!session.getSetting("CR_Commision").equals("0")) {//if commision is set
                                            addCreditCommission(request, response, db, session, 0, thedate, invoicenumber, grossTotal, referedby, customerid, commision, contactName);

                                        }

                                    }

                                }

                            }

                        }

                    }

                    // Points are redeemed only when a discount was given; applyPointsDiscount is
                    // called with -1 and the discount in global currency, and its return value
                    // becomes the point balance.
                    if (session.getIntSetting("PointAccuSystem") == 1 && pointsUsed == 1 && discount > 0) {//if point system is set

                        if (customerid > 0) {//if the account is not walk in
                            if ((pointBal > 0) && (pointBal >= session.getIntSetting("MinimumPointsRequired"))) {//if customerid has some points
                                pointBal = applyPointsDiscount(request, scriptbuilder, db, session, -1, invoicenumber, customerid, discount * rate, pointBal);

                                // PointToDiscountRate "a=b" means a points are worth b: value is
                                // points / a * b and used points are discount / b * a. Example:
                                // "100=5" makes 400 points worth 20 and a discount of 10 use 200
                                // points.
                                String[] exchang = session.getSetting("PointToDiscountRate").split("=");
                                int firstpart_ = ApplicationHelper.parseInt(exchang[0]);
                                int secondpart_ = ApplicationHelper.parseInt(exchang[1]);
                                double convPoint = pointBal / firstpart_ * secondpart_;

                                double usedPoint = (discount * rate) / secondpart_ * firstpart_;

                                // Sent before the commit; the redemption SMS quotes the
                                // pre-discount amount, VatPayment plus the discount.
                                if (session.getIntSetting("SendPointsEarnedSMS") == 1 && session.getSmsEnabled() == 1) {
                                    if (ApplicationHelper.parseInt(customerid_) > 0) { //means not a walkin customer
                                        if (canReceiveSMS == 1) {
                                            if (ApplicationHelper.isValidMobile(mobile)) {
                                                ApplicationHelper.sendSms(session, mobile, session.getSetting("PointsUsedSMS")
                                                        .replace("[CONTACTNAME]", contactName)
                                                        .replace("[AMOUNT]", ApplicationHelper.formatMoney(VatPayment + (discount), session.getCurrencySymbol(currency)))
                                                        .replace("[NEWPOINTS]", "")
                                                        .replace("[USEDPOINTS]", (usedPoint + ""))
                                                        .replace("[POINTBALANCE]", ApplicationHelper.formatPoints(pointBal))
                                                        .replace("[POINTBALANCEVALUE]", ApplicationHelper.formatMoney(convPoint, session.getGlobalCurrencySymbol()))
                                                        .replace("[COMPANYNAME]", session.getCompanyName()), 60);
                                            }
                                        }
                                    }
                                }

                                // The redemption email uses the same placeholders and needs a
                                // customer allowed to receive email with a valid address.
                                if (session.getIntSetting("SendPointsEarnedEMail") == 1 && session.getEmailEnabled() == 1) {
                                    if (ApplicationHelper.parseInt(customerid_) > 0) { //means not a walkin customer
                                        if (canReceiveEmail == 1) {
                                            if (ApplicationHelper.hasValue(email)) {
                                                if (SmtpMailer.isValidEmail(email)) {
                                                    String mailbody = (session.getSetting("PointsUsedEMail")
                                                            .replace("[CONTACTNAME]", contactName)
                                                            .replace("[AMOUNT]", ApplicationHelper.formatMoney(VatPayment + (discount), session.getCurrencySymbol(currency)))
                                                            .replace("[NEWPOINTS]", "")
                                                            .replace("[USEDPOINTS]", (usedPoint + ""))
                                                            .replace("[POINTBALANCE]", ApplicationHelper.formatPoints(pointBal))
                                                            .replace("[POINTBALANCEVALUE]", ApplicationHelper.formatMoney(convPoint, session.getGlobalCurrencySymbol()))
                                                            .replace("[COMPANYNAME]", session.getCompanyName()));

                                                    ApplicationHelper.sendEmail(session, email, session.getSetting("PointsUsedEMailSubject"), mailbody, 60);
                                                }
                                            }
                                        }
                                    }
                                }

                            }

                        }

                    }

                    // Accrual runs whenever points are enabled and PointValueUsed is 1, even after
                    // a redemption; applyPointsDiscount is called with 1 and the gross amount.
                    if ((session.getIntSetting("PointAccuSystem") == 1 && pointsUsed == 1)) {
                        if (customerid > 0) {//if the account is not walk in

                            //give the user gathered points
                            pointBal = applyPointsDiscount(request, scriptbuilder, db, session, 1, invoicenumber, customerid, grossTotal, pointBal);

                            //calculate gathered points value
                            String[] exchang = session.getSetting("InvoiceToPointRate").split("=");
                            // InvoiceToPointRate "a=b" gives b points per a of gross amount.
                            // Example: "100=1" on 269.48 gives 2.6948 points.
                            int firstpart = ApplicationHelper.parseInt(exchang[0]);
                            int secondpart = ApplicationHelper.parseInt(exchang[1]);
                            double gatheredPoints = (grossTotal / firstpart * secondpart);

                            //calculate accumulated points value
                            String[] exch = session.getSetting("PointToDiscountRate").split("=");
                            int firstpart_ = ApplicationHelper.parseInt(exch[0]);
                            int secondpart_ = ApplicationHelper.parseInt(exch[1]);
                            double convPoint = pointBal / firstpart_ * secondpart_;

                            // Earned-points SMS and email quote the amount owed and the newly
                            // gathered points.
                            if (session.getIntSetting("SendPointsEarnedSMS") == 1 && session.getSmsEnabled() == 1) {
                                if (ApplicationHelper.parseInt(customerid_) > 0) { //means not a walkin customer
                                    if (canReceiveSMS == 1) {
                                        if (ApplicationHelper.isValidMobile(mobile)) {
                                            ApplicationHelper.sendSms(session, mobile, session.getSetting("PointsEarnedSMS")
                                                    .replace("[CONTACTNAME]", contactName)
                                                    .replace("[AMOUNT]", ApplicationHelper.formatMoney(VatPayment, session.getCurrencySymbol(currency)))
                                                    .replace("[NEWPOINTS]", (gatheredPoints + ""))
                                                    .replace("[USEDPOINTS]", "")
                                                    .replace("[POINTBALANCE]", ApplicationHelper.formatPoints(pointBal))
                                                    .replace("[POINTBALANCEVALUE]", ApplicationHelper.formatMoney(convPoint, session.getGlobalCurrencySymbol()))
                                                    .replace("[COMPANYNAME]", session.getCompanyName()), 60);
                                        }
                                    }
                                }
                            }

                            if (session.getIntSetting("SendPointsEarnedEMail") == 1 && session.getEmailEnabled() == 1) {
                                if (ApplicationHelper.parseInt(customerid_) > 0) { //means not a walkin customer
                                    if (canReceiveEmail == 1) {
                                        if (ApplicationHelper.hasValue(email)) {
                                            if (SmtpMailer.isValidEmail(email)) {
                                                String mailbody = (session.getSetting("PointsEarnedEMail")
                                                        .replace("[CONTACTNAME]", contactName)
                                                        .replace("[AMOUNT]", ApplicationHelper.formatMoney(VatPayment, session.getCurrencySymbol(currency)))
                                                        .replace("[NEWPOINTS]", (gatheredPoints + ""))
                                                        .replace("[USEDPOINTS]", "")
                                                        .replace("[POINTBALANCE]", ApplicationHelper.formatPoints(pointBal))
                                                        .replace("[POINTBALANCEVALUE]", ApplicationHelper.formatMoney(convPoint, session.getGlobalCurrencySymbol()))
                                                        .replace("[COMPANYNAME]", session.getCompanyName()));

                                                ApplicationHelper.sendEmail(session, email, session.getSetting("PointsEarnedEMailSubject"), mailbody, 60);
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    }

                    // Records the form submission inside the transaction, before the commit.
                    ApplicationHelper.recordFormSubmission(request, db, session);
                    // Messages, notifications, the invoice email and SMS queueing and the reply
                    // follow only a successful commit; a failed commit throws with the database's
                    // last error.
                    if (db.commit()) { //commit everything written into the database

                        //Set the message to notify the user
                        String pop = ""
                                + ApplicationHelper.translatePlain(session, "Wrote") + " ";
                        // Log and notification text; the amount shown is total plus VAT in invoice
                        // currency.
                        if (backdated) {
                            pop += " " + ApplicationHelper.translatePlain(session, "Backdated") + " (" + thedate + ") ";
                        }
                        pop += ApplicationHelper.translatePlain(session, session.getInvoiceLabel())
                                + " " + ApplicationHelper.translatePlain(session, "with")
                                + " ID:" + invoicenumber
                                + " " + ApplicationHelper.translatePlain(session, "to")
                                + " " + ApplicationHelper.translatePlain(session, session.getCustomerLabel()) + ": " + customerid_
                                + " " + ApplicationHelper.translatePlain(session, "Amount") + ": " + ApplicationHelper.formatMoney((totAmount + VatAmount), session.getCurrencyFormat(currency));

                        ApplicationHelper.logActivity(request, session, db, pop);

                        // User message; HTML output adds print links for the invoice and for each
                        // receipt whose ID is positive.
                        session.setMessage(
                                ApplicationHelper.translate(session, session.getInvoiceLabel())
                                + " " + ApplicationHelper.translate(session, "with")
                                + " ID: " + invoicenumber
                                + " " + ApplicationHelper.translate(session, "written to")
                                + " " + session.getCustomerLabel()
                                + ": " + customerid_
                                + " " + ApplicationHelper.translate(session, "Amount") + ": " + ApplicationHelper.formatMoney((totAmount + VatAmount), session
                                .getCurrencyFormat(currency))
                                + (session.xmlOutput ? "" : ("<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=" + invoicenumber
                                + "\",\"Print " + session.getInvoiceLabel() + ":" + invoicenumber + "\"); return false;'>"
                                + ApplicationHelper.translate(session, "Open")
                                + " " + session.getInvoiceLabel()
                                + " " + ApplicationHelper.translate(session, "for print")
                                + " </a>"
                                + ((receiptID > 0) ? "<br/><a  onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + receiptID
                                + "\",\"Print Receipt:" + receiptID + "\"); return false;'>"
                                + ApplicationHelper.translate(session, "Open Receipt for print ")
                                + "</a>" : "")
                                + ((receiptID2 > 0) ? "<br/><a   onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + receiptID2
                                + "\",\"Print Second Receipt:" + receiptID2 + "\"); return false;'>"
                                + ApplicationHelper.translate(session, "Open second Receipt for print ")
                                + "</a>" : ""))));

                        // Print action handed to the notifications, beginning with a | separator.
                        String printAction = ("|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + invoicenumber + "','Print " + session.getInvoiceLabel() + ":" + invoicenumber
                                + "'); return false;");

                        //notify users about the new invoice
                        ApplicationHelper.notifyUsers(
                                session, db, 1, pop, printAction);

                        ///specify general notice for supply
                        if (!stockcheck) {
                            // Notification 2 flags invoices whose goods are not yet supplied;
                            // notification 3 follows only for backdated invoices.
                            ApplicationHelper.notifyUsers(
                                    session, db, 2, pop + " " + ApplicationHelper.translatePlain(session, "PENDING SUPPLIED STATUS") + "!", printAction);
                        }

                        if (backdated) {
                            ApplicationHelper.notifyUsers(
                                    session, db, 3, pop, printAction);
                        }

                        // The invoice email is queued as a task only when the customer accepts
                        // email, transactional email is on and the address is valid.
                        if (canReceiveEmail == 1) {
                            if (session.getEmailEnabled() == 1 && session.getIntSetting("EmailCustomerTransaction") == 1) {//if account can receive transactional email
                                if (ApplicationHelper.hasValue(email)) { //if the account email is provided
                                    if (SmtpMailer.isValidEmail(email)) { //if the account email is valid
                                        ApplicationHelper.queueEmail(new EmailInvoiceTask(this, session, invoicenumber, response, request));
                                    }
                                }
                            }
                        }

                        // Account customers get the SMSInvoice text with their new balance, or "0"
                        // when it is exactly zero; walk-ins get SMSInvoiceW when a mobile number
                        // is known, with balance 0.
                        if (ApplicationHelper.parseInt(customerid_) > 0) { //means not a walkin customer
                            if (canReceiveSMS == 1) {
                                //send the invoice SMS
                                ApplicationHelper.queueSms(session, mobile, session.getSetting("SMSInvoice")
                                        .replace("[CONTACTNAME]", contactName)
                                        .replace("[TRANSACTIONTYPE]", session.getInvoiceLabel())
                                        .replace("[TRANSACTIONID]", invoicenumber + "")
                                        .replace("[AMOUNT]", session.getCurrencySymbol(currency) + ApplicationHelper.formatDecimal(VatPayment, 2))
                                        .replace("[CUSTOMERID]", customerid_)
                                        .replace("[DESCRIPTION]", description)
                                        .replace("[AMOUNTPAID]", session.getCurrencySymbol(currency) + ApplicationHelper.formatDecimal(NetPaidFull, 2))
                                        .replace("Payment of " + session.getCurrencySymbol(currency) + " was made.", "")
                                        .replace("[CURRENTBALANCE]", ((newCertBal == 0 ? "0" : (session.getGlobalCurrencySymbol() + ApplicationHelper.formatDecimal((newCertBal), 2)))))
                                );
                            }
                        } else {
                            if (!mobile.isEmpty()) {
                                //send the invoice SMS to the walk-in customer
                                ApplicationHelper.queueSms(session, mobile, session.getSetting("SMSInvoiceW")
                                        .replace("[CONTACTNAME]", contactName)
                                        .replace("[TRANSACTIONTYPE]", session.getInvoiceLabel())
                                        .replace("[TRANSACTIONID]", invoicenumber + "")
                                        .replace("[AMOUNT]", session.getCurrencySymbol(currency) + ApplicationHelper.formatDecimal(VatPayment, 2))
                                        .replace("[CUSTOMERID]", customerid_)
                                        .replace("[DESCRIPTION]", description)
                                        .replace("[AMOUNTPAID]", session.getCurrencySymbol(currency) + ApplicationHelper.formatDecimal(NetPaidFull, 2))
                                        .replace("Payment of " + session.getCurrencySymbol(currency) + " was made.", "")
                                        .replace("[CURRENTBALANCE]", "0")
                                );
                            }
                        }

                        newInvoice.close();
                        //create output
                        if (session.xmlOutput) {
                            ApplicationHelper.appendTransactionId(replyBuilder, session, invoicenumber);
                        } else {
                            replyBuilder.append("<TransactionID ");
                            replyBuilder.append("val=\"" + (invoicenumber) + "\" ");
                            replyBuilder.append("DateTime=\"" + dateTimeComb + "\" ");
                            replyBuilder.append("UserID=\"" + session.getUserId() + "\" ");
                            replyBuilder.append(" />");

                            ApplicationHelper.appendStockItems(db, session, request, replyBuilder);
                            ApplicationHelper.appendCustomerBalances(db, session, request, replyBuilder);

                        }

                    } else {//else if the record was not written
                        throw new ValidationException(db.getLastError());
                    }

                } catch (SQLException ex) {
                    // Database errors go to closeOutput with this servlet's info; any other
                    // exception becomes the session error.
                    ApplicationHelper.closeOutput(db.getConnection(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }

                // Appended on success and failure alike; after a failure the reply is empty.
                ApplicationHelper.appendReply(scriptbuilder, session, replyBuilder.toString());

                break;
            default:
                // Entry-form mode: blocked by the weekly balance check, otherwise the script, form
                // and cart script are rendered into the shared builder.
                if (!WeeklyBalanceCheck.checkPreviousBalancesClosed(request, scriptbuilder, db, session)) {
                    session.setError(session.getSetting("SpecialException"));
                } else {
                    renderScript(request, scriptbuilder, session, db, direction, true);
                    renderForm(request, scriptbuilder, session, db, direction, true);
                    renderCartScript(request, scriptbuilder, session, db, direction, true);
                }
                break;
        }

        // Every mode ends here, titled Write plus the invoice label, with the mode passed through.
        ApplicationHelper.renderPage(request, response, db, session,
                ApplicationHelper.translate(session, "Write") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()), scriptbuilder, dr);

    }

    // Quotes a value as an SQL string literal: backslashes are doubled, then single quotes.
    // Example: it's becomes 'it''s'. A null value throws NullPointerException.
    private static String quoteLiteral(String value) {
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // Rebuilds a comma list by trimming each part and passing it through
    // ApplicationHelper.parseInt, so "4, 9" becomes "4,9".
    private static String toIdList(String ids) {
        StringBuilder list = new StringBuilder();
        for (String id : ids.split(",")) {
            if (list.length() > 0) {
                list.append(',');
            }
            list.append(ApplicationHelper.parseInt(id.trim()));
        }
        return list.toString();
    }

    // Identifier passed to closeOutput when a database error occurs.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceWrite";
    }
}
