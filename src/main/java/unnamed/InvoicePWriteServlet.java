/*
 * Writes a "p" invoice. rpMode 4 or 5 reads the posted header and items, validates them and
 * recomputes the totals, then inserts the header, custom-field and item rows after
 * beginTransaction. Modes 1 to 3 add nothing, and any other mode renders the entry form. ItemsData
 * is a newline-split flat token list, and dividing it by Items gives the fields per line. Parallel
 * arrays built from those tokens drive the gross, taxable, VAT and discount arithmetic, which
 * replaces the client's Total and Vat. Validation failures are thrown as ValidationException and
 * become the session error. A success may queue an EmailTransactionTask3 and replies with the new
 * transaction ID.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PInvoiceWrite", urlPatterns = {"/Sales_PInvoiceWrite", "/Sales_PInvoiceWrite.jsp"})
public class InvoicePWriteServlet extends InvoiceWriteBase {



    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // Both access checks run before the mode is read or any branch runs.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "14", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String messageCell = "";
        StringBuilder output = new StringBuilder();

        // rpMode picks the branch: 1 to 3 add nothing, 4 and 5 write the invoice, and any other
        // value renders the form. Every path ends in the same renderPage call.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
                break;
            case 2:

                break;
            case 3:
                break;
            // Modes 4 and 5 share this path. transactionOutput collects the reply, which is
            // appended after the try whether or not the write succeeded.
            case 4:
            case 5:
                
                StringBuilder transactionOutput = new StringBuilder();
                

                    // Any failure inside ends the write. An SQLException goes to logSqlError, and
                    // any other exception, including each ValidationException below, has its
                    // message stored as the session error.
                    try {
                        ApplicationHelper.prepareRequest(request, db, session);
                        // Writing is refused while an earlier weekly balance is still open, with
                        // the translated SpecialException setting as the message.
                        boolean balancesClosed = WeeklyBalanceCheck.checkPreviousBalancesClosed(request, output, db, session);
                        if (!balancesClosed) {
                            throw new ValidationException(session.translate(session.getSetting("SpecialException")));
                        }
                        //enforce numofrecords if table `invoicep`

                        ApplicationHelper.enforceRecordLimit2(db, session, "`invoicep`", session.getDocumentName());
                        //if synced will have an offline id
                        String offlineId = ApplicationHelper.getParam(request, "offlineid");
                        // offlineId1 is a ready SQL literal: either the bare word NULL or the
                        // escaped offline id in single quotes. The VALUES list splices it in
                        // without adding quotes.
                        String offlineId1 = "NULL";
                        if (ApplicationHelper.hasValue(offlineId)) {
                            offlineId1 = "'" + escapeSqlText(offlineId) + "'";
                        }

                        // email can come from the new-customer form here. For an existing customer
                        // it is replaced later from the customers row, and it decides whether the
                        // email task is queued.
                        String email = "";
                        String insertTable = "";
                        String insertParam = "";

                        String customerID = ApplicationHelper.getParam(request, "CustomerID");

                        // newCustomerId stays "0" for an existing customer and is stored in the
                        // CustomerIDA column.
                        String newCustomerId = "0";
                        int ct = ApplicationHelper.getIntParam(request, "customertype");
                        // customertype 0 means a new customer. CustomerID is forced to "0", and
                        // the found or created record's id goes to newCustomerId instead. Each
                        // field is cut to a fixed length, and only the name is required.
                        if (ct == 0) {
                            //new Customer
                            customerID = "0";
                            String NewCustomerName = ApplicationHelper.getLimitedParam(request, "NewCustomerName", 50);
                            String NewCustomerAddress = ApplicationHelper.getLimitedParam(request, "NewCustomerAddress", 250);
                            String NewCustomerMobile = ApplicationHelper.getLimitedParam(request, "NewCustomerMobile", 20);
                            email = ApplicationHelper.getLimitedParam(request, "NewCustomerEmail", 40);

                            if (ApplicationHelper.isBlank(NewCustomerName)) {
                                throw new ValidationException(ApplicationHelper.localizeText(session, "At least the name of the new") + " " + ApplicationHelper.localizeText(session, session.getCustomerLabel()) + " " + ApplicationHelper.localizeText(session, "should be provided"));
                            }
                            newCustomerId = ApplicationHelper.findOrCreateCustomer(request, output, session, db, NewCustomerName, NewCustomerAddress, NewCustomerMobile, email);

                        } else {
                            //resolve an offline customer ID to the stored one

                            if (customerID.length() > 3) {
                                // A customer ID longer than three characters that starts with "OF"
                                // is an offline reference, resolved through the OF_ID column. Zero
                                // matches and several matches are both rejected, with a hint to
                                // sync later.
                                if (customerID.substring(0, 2).equals("OF")) {
                                    String query = "select `ID` from `customers` where `OF_ID`='" + escapeSqlText(customerID) + "'";
                                    QueryResult rst = db.query(query);
                                    if (rst.getRowCount() == 1) {
                                        rst.next();
                                        customerID = rst.getString("ID");
                                    } else {
                                        throw new ValidationException(ApplicationHelper.localizeText(session,"Could not find") + " " + ApplicationHelper.localizeText(session,session.getCustomerLabel()) + " " + ApplicationHelper.localizeText(session,"with specified offline") + " ID:" + customerID + " " + ApplicationHelper.localizeText(session,"try sync later"));
                                    }
                                    rst.close();
                                }
                            }

                        }
                        
                        ////// Vat Rate
                                float vatRate = session.vatRate;
                                // The session's VAT rate and inclusive flag are defaults, replaced
                                // only when the request sends a non-empty VatRate or VatInclusive.
                                int vatInclusive = session.vatInclusive;

                                String vatRatex = ApplicationHelper.getParamValue(request, "VatRate");

                                if (ApplicationHelper.hasValue(vatRatex)) {
                                    vatRate = ApplicationHelper.getFloatParam(request, "VatRate");
                                }
                                vatRatex = ApplicationHelper.getParamValue(request, "VatInclusive");
                                if (ApplicationHelper.hasValue(vatRatex)) {
                                    vatInclusive = ApplicationHelper.getFlagParam(request, "VatInclusive");
                                }
                                double vatB4Disc = 0;
                                double vat = 0;
                                double discount = 0;
                                // The overall discount is read only in discount mode 1; in any
                                // other mode it stays 0.
                                if (session.getDiscountMode() == 1) {
                                    discount = ApplicationHelper.getDoubleParam(request, "Discount");
                                }
                                
                                // Total and Vat from the client are placeholders; both are
                                // overwritten below by values recomputed from the lines.
                                double total = ApplicationHelper.getDoubleParam(request, "Total");
                                double vatx = ApplicationHelper.getDoubleParam(request, "Vat");
                                double whTax = ApplicationHelper.getDoubleParam(request, "WHTax");
                                // Items is the line count and divides the token count to give
                                // fields per item. Zero makes that integer division throw, which
                                // the generic catch reports as the session error.
                                int items = ApplicationHelper.getIntParam(request, "Items");
                                
                                //ItemsData need to decode first
                                
                                String itemsData = ApplicationHelper.decodeValue(ApplicationHelper.getRawParam(request, "ItemsData"));
                                
                                // A non-empty CurrencyName wins over the numeric Currency and is
                                // mapped through getCurrencyId.
                                int currency = ApplicationHelper.getIntParam(request, "Currency");
                                String cname = ApplicationHelper.getParam(request, "CurrencyName");
                                
                                if (ApplicationHelper.hasValue(cname)) {
                                    currency = session.getCurrencyId(cname);
                                }
                                
                                // The rate is taken for the final currency and stored in the
                                // header's ToGCRate column.
                                float toGCRate = ApplicationHelper.getToGcRate(request, session, currency);
                                 // The new-customer branch has already set "0", so this only
                                 // rejects an existing-customer request with no CustomerID.
                                 if (ApplicationHelper.isBlank(customerID)) {
                                    throw new ValidationException("No " + session.getCustomerLabel() + " Selected ");
                                }
                                 
                                String qValidTo = ApplicationHelper.getDateParam(request, session, "QValidTo");
                                // Uses the same NULL-or-quoted literal pattern as offlineId1, so
                                // an empty date is stored as SQL NULL.
                                String qValidTo1 = "NULL";
                                    if (ApplicationHelper.hasValue(qValidTo)) {
                                    
                                    qValidTo1 = "'" + qValidTo + "'";
                                    }  
                                 
                                String notes = ApplicationHelper.getParam(request, "Notes");
                                 String[] groups = ApplicationHelper.splitText("\n", itemsData);
                                 
                                 //process the items
                                 double GrossTotal = 0;
                                 double TaxableTotal = 0;
                                    // fields is tokens divided by Items. For example, 18 tokens
                                    // with Items 2 gives 9 fields, so each line carries a
                                    // conversion factor; 16 tokens gives 8, and the factor is
                                    // skipped.
                                    int fields = ApplicationHelper.countTokens(groups) / items;
                                    
                                    // These parallel arrays are indexed by line. Their length is
                                    // tokens divided by fields, which equals Items when the tokens
                                    // split evenly.
                                    String[] item_type = new String[ ApplicationHelper.countTokens(groups)/fields];
                                    int[] item = new int[ ApplicationHelper.countTokens(groups)/fields];
                                    double[] qty = new double[ ApplicationHelper.countTokens(groups)/fields];
                                    double[] unit_price=new double[ ApplicationHelper.countTokens(groups)/fields];
                                    double[] unit_price_a=new double[ ApplicationHelper.countTokens(groups)/fields];
                                    double[] itemdiscount=new double[ ApplicationHelper.countTokens(groups)/fields];
                                    String[] itemnote =new String[ ApplicationHelper.countTokens(groups)/fields];
                                    String[] taxable =new String[ ApplicationHelper.countTokens(groups)/fields];
                                    
                                    int idp=-1;
                                    // Each pass reads one line's fields in order through _local:
                                    // type, item id, the optional conversion factor, quantity,
                                    // unit price, taxable flag, unit price A, item discount and
                                    // note.
                                    for (int idx = 0; idx < ApplicationHelper.countTokens(groups); idx += fields) {
                                        idp++;
                                    
                                        int _local = 0;
                                        item_type[idp] = ApplicationHelper.cleanToken(groups[idx + _local]);
                                        _local++;
                                        item[idp] = ApplicationHelper.parseInt(ApplicationHelper.cleanToken(groups[idx + _local]));
                                        
                                        int conversion_factor=1;
                                        if (fields == 9) {
                                            _local++;
                                            // The factor scales quantity up and both prices down,
                                            // so the line's value is unchanged: 2 at 120 with
                                            // factor 12 becomes 24 at 10. A factor of 0 is treated
                                            // as 1 so the prices are never divided by zero.
                                            conversion_factor = ApplicationHelper.parseInt(ApplicationHelper.cleanToken(groups[idx + _local]));
                                            if (conversion_factor == 0) {
                                                conversion_factor = 1;
                                            }
                                        }
                                        _local++;
                                        qty[idp] = ApplicationHelper.parseDouble(ApplicationHelper.cleanToken(groups[idx + _local])) * conversion_factor;
                                        _local++;
                                        unit_price[idp] = ApplicationHelper.parseDouble(ApplicationHelper.cleanToken(groups[idx + _local])) / conversion_factor;
                                        _local++;
                                        taxable[idp] = ApplicationHelper.cleanToken(groups[idx + _local]);
                                        _local++;
                                        unit_price_a[idp] = ApplicationHelper.parseDouble(ApplicationHelper.cleanToken(groups[idx + _local])) / conversion_factor;
                                        _local++;
                                        itemdiscount[idp] = ApplicationHelper.parseDouble(ApplicationHelper.cleanToken(groups[idx + _local]));
                                        _local++;
                                        itemnote[idp] = ApplicationHelper.cleanToken(groups[idx + _local]);
                                        
                                        // The note passes through replaceChar with '_' and is then
                                        // cut to 249 characters before it is stored.
                                        itemnote[idp]=ApplicationHelper.replaceChar(itemnote[idp],'_');
                                        
                                        if (itemnote[idp].length () > 249) {
                                            itemnote[idp]=ApplicationHelper.substring(itemnote[idp],0,249);
                                        }
                                        //prepare some totals
                                        GrossTotal=GrossTotal+ApplicationHelper.roundAmount(qty[idp])*ApplicationHelper.roundAmount(unit_price[idp]);
                                        // GrossTotal sums every line, while TaxableTotal sums only
                                        // lines whose flag is exactly "1". Both use rounded
                                        // quantity times rounded unit price, and TaxableTotal is
                                        // the VAT base.
                                        if (ApplicationHelper.valueEquals(taxable[idp], "1")) {
                                            TaxableTotal=TaxableTotal+ApplicationHelper.roundAmount(qty[idp])*ApplicationHelper.roundAmount(unit_price[idp]);
                                        }
                                        // A line with zero or negative quantity rejects the whole
                                        // request. The totals just added are local, and nothing
                                        // has been written yet.
                                        if (qty[idp] <= 0) {
                                            throw new ValidationException(ApplicationHelper.localizeText(session,"Quantity not provided for one of the items"));
                                        }
                                    }
                                    // creations is the number of parsed lines and bounds every
                                    // per-line loop below.
                                    int creations = item.length;
                                    
                                    // Per-line discounts survive only when discount mode is 1 and
                                    // the user holds permission 42. Failing either check zeroes
                                    // all of them.
                                    if (session.getDiscountMode() != 1) {
                                        //nullify discount
                                        for (int i = 0; i < creations; i++) {
                                            itemdiscount[i] = 0;
                                        }
                                    }
                                    if (!session.hasPermission(42)) {
                                        for (int i = 0; i < creations; i++) {
                                            itemdiscount[i] = 0;
                                        }
                                    }
                                    
                                    // Any positive line discount cancels the overall discount, so
                                    // the two kinds never apply together.
                                    boolean disc_used = false;
                                    for (int i = 0; i < creations; i++) {
                                        if (itemdiscount[i] > 0) {
                                            disc_used = true;
                                            break;
                                        }
                                    }
                                    if (disc_used) {
                                        discount = 0;
                                    }
                                    // The overall discount comes off both totals. TaxableTotal is
                                    // clamped at zero so the VAT computed from it cannot go
                                    // negative.
                                    GrossTotal = GrossTotal - discount;
                                    TaxableTotal=TaxableTotal-discount;
                                    if (TaxableTotal < 0) {
                                        TaxableTotal = 0;
                                    }
                                    // VAT is the rate applied to TaxableTotal, rounded to two
                                    // decimals: 16 on 1000 gives 160.00.
                                    vatB4Disc = (vatRate / 100.0F) * TaxableTotal;
                                    vatB4Disc = (double) Math.round(vatB4Disc * 100) / 100;
                                    double vatAfterDiscount = 0;
                                    
                                    double net = 0;
                                    // When VAT is inclusive, gross already contains it, so net is
                                    // gross minus VAT. The rate still applies to the full taxable
                                    // total: 16 on an inclusive 1160 gives VAT 185.60 and net
                                    // 974.40.
                                    if(vatInclusive==1){
                                        //vat should be first taken out
                                    net=GrossTotal-vatB4Disc;
                                    }
                                    else{
                                        net=GrossTotal;
                                    }
                                    // The client's Total and Vat are replaced by net and the
                                    // recomputed VAT, so the stored header follows from the lines.
                                    if(net!=total){
                                        total=net;
                                    }
                                    if(vatB4Disc!=vatx){
                                        vatx=vatB4Disc;
                                    }
                                    
                                    // An overall discount is spread over the lines as a ratio of
                                    // the pre-discount gross, which is net, plus VAT when
                                    // inclusive, plus the discount. For example, a discount of 100
                                    // on an exclusive net of 900 gives 0.1, so a unit price A of
                                    // 50 gets a line discount of 5, rounded to the session's
                                    // decimal places.
                                    if(disc_used==false && discount >0){
                                        //if discount provided as overall we need to spread it out
                                        double disc_rt=(discount/(total+(vatInclusive*vatx)+discount));
                                        for (int i = 0; i < creations; i++) {
                                            itemdiscount[i]=ApplicationHelper.roundTo((disc_rt*ApplicationHelper.roundAmount(unit_price_a[i])),session.decimalPlaces);
                                        }
                                    }
                                    
                                 // The transaction starts only after all parsing and validation,
                                 // so earlier rejections touch no table.
                                 db.beginTransaction();
                                  String query = " select `ID`,`Email`,`CanReceiveEmail` from `customers`  where  `ID`='" + escapeSqlText(customerID) + "'";
                                
                                    
                                    QueryResult rst = db.query(query);
                                    
                                    // The customer row must exist, including ID "0" for a new
                                    // customer; otherwise the request is rejected with Account Not
                                    // Found.
                                    if (rst.next()) {
                                        // Email is taken from the stored row only for an existing
                                        // customer. With ID "0", the address from the new-customer
                                        // form is kept.
                                        if (!customerID.equalsIgnoreCase("0")) {
                                            email = rst.getString("Email");
                                        }
                                        
                                        // CanReceiveEmail is one of the gates for queueing the
                                        // email task after a successful write.
                                        int customer_receive_email = rst.getInt("CanReceiveEmail");

                                    String paramList = "";
                                    String vals = "";
                                    // Columns and values are listed in the same order. ID is NULL
                                    // so the database assigns it, and both timestamps use
                                    // UTC_TIMESTAMP(). offlineId1 and qValidTo1 go in as
                                    // already-formed literals.
                                    paramList = "(`ID` ,`OF_ID`," +
                                                     "`DateTime` ," +
                                                     "`DateTime_`," +
                                                     "`QValidTo`," +
                                                     "`CustomerID` ," +
                                                     "`CustomerIDA` ," +
                                                     "`Currency`," +
                                                     "`Total`," +
                                                     "`Vat`," +
                                                     "`WHTax`," +
                                                     "`Discount` ," +
                                                     "`UserID`," +
                                                     "`LocationID`," +
                                                     "`VatInclusive`," +
                                                     "`VatRate`," +
                                                     "`ToGCRate`," +
                                                     "`Notes`)";

                                    vals = "VALUES (NULL ,"
                                            + offlineId1 + ", UTC_TIMESTAMP() ,"
                                            + "UTC_TIMESTAMP() ,"
                                            + qValidTo1 + ", "
                                            + "'" + escapeSqlText(customerID) + "',"
                                            + "'" + newCustomerId + "', "
                                            + "'" + currency + "',"
                                            + "'" + total + "', "
                                            + "'" + vatx + "', '" + whTax + "', "
                                            + "'" + discount + "',"
                                            + "'" + session.getUserId() + "', "
                                            + "'" + session.getLocationId() + "',"
                                            +vatInclusive +","
                                            +vatRate+","
                                            +toGCRate+","
                                            +"'"+escapeSqlText(notes)+"'"
                                            + ")";

                                    insertTable = "INSERT INTO `invoicep` " + paramList + vals;
                                    db.execute(insertTable);
                                    // lastId is the new header's key. It links the custom-field
                                    // row and every line, and it appears in the log text, alert,
                                    // notification, email task and reply.
                                    int lastId = db.getLastInsertId();

                                    
                                    // A companion invoicep_cust row keyed by __ID is always
                                    // created. The update that fills custom fields runs only when
                                    // buildCustomFieldQuery returns a non-empty SET list.
                                    paramList="(`__ID`) values ('"+lastId+"' )";
                                    db.execute("INSERT INTO `invoicep_cust` " + paramList);
                                    
                                    String addCols = "update `invoicep_cust`  set ";
                                    
                                    String xval = ApplicationHelper.buildCustomFieldQuery("invoicep", -2, null, request, output, session, db);
                                    String customFieldQuery = addCols + xval;
                                    customFieldQuery = customFieldQuery + " where `__ID`=" + lastId;
                                    if (ApplicationHelper.hasValue(xval)) {
                                        db.execute(customFieldQuery);
                                    }
                                    // The stored date and time are read back and joined with a
                                    // space for the TransactionID element.
                                    query = " select `DateTime`,`DateTime_`  from `invoicep`  where  `ID`='" + lastId + "'";
                                QueryResult lrst = db.query(query);
                                lrst.next();
                                String lastDateTime = lrst.getString("DateTime") + " " + lrst.getString("DateTime_");

                                // Type "0" lines go to servicesitemsp and type "1" lines to
                                // productsitemsp, each after its record is checked. Any other type
                                // inserts nothing.
                                int receipt_id = creations;
                                    //start the item list of the invoice
                                    for (int i = 0; i < receipt_id; i++) {
                                        if (ApplicationHelper.valueEquals(item_type[i], "0")) {
                                            query = "select `ID`,`Price`,`Name` from `services` where `ID`=" + item[i];
                                            rst = db.query(query);

                                            // A missing service, or one present with a blank ID,
                                            // rejects the request with ValidationException.
                                            if (db.countRows(rst) >= 1) {
                                                rst.next();
                                                if (ApplicationHelper.isBlank(rst.getString("ID"))) {
                                                    throw new ValidationException("The Specified Service Record Not Found");
                                                }

                                                // The values tuple is built first and then prefixed
                                                // with its column list. Note and taxable are
                                                // escaped, and the numbers go in as their Java
                                                // string form.
                                                paramList = "('"
                                                        + lastId + "', '"
                                                        + item[i] + "', '"
                                                        + escapeSqlText(itemnote[i]) + "', "
                                                        + "'" + qty[i] + "',"
                                                        + "'" + unit_price[i] + "', "
                                                        + "'" + unit_price_a[i] + "',"
                                                        + "'" + itemdiscount[i] +"',"
                                                        + "'"+escapeSqlText(taxable[i])+"'"
                                                        + ")";

                                                paramList = "(`PInvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )" + "VALUES " + paramList;

                                                db.execute("INSERT INTO `servicesitemsp` " + paramList);
                                            } else {
                                                throw new ValidationException("The Specified Service  Record ID:" + item[i] + " Not Found");
                                            }
                                        } else if (ApplicationHelper.valueEquals(item_type[i], "1")) {

                                            Map<String, String> whereMap = new HashMap<>();
                                        whereMap.put("StockID", "" + item[i]);
                                        whereMap.put("LocationID", ""+session.getLocationId());
                                        // The stock lookup SQL comes from SqlBuilder, filtered on
                                        // the line's StockID and the session's location.
                                        String select = "SELECT " + SqlBuilder.pInvoiceStockQuery(whereMap);



                                        rst = db.query(select);

                                            rst.next();
                                            // A blank ID in the stock row rejects the request.
                                            if (ApplicationHelper.isBlank(rst.getString("ID"))) {
                                                throw new ValidationException(ApplicationHelper.localizeText(session,"The Specified Stock Record Not Found"));
                                            }

                                            paramList = "('"
                                                    + lastId + "', '"
                                                    + item[i] + "', '"
                                                    + escapeSqlText(itemnote[i]) + "', "
                                                    + "'" + qty[i] + "',"
                                                    + "'" + unit_price[i] + "', "
                                                    + "'" + unit_price_a[i] + "',"
                                                    + "'" + itemdiscount[i] + "',"
                                                    + "'"+escapeSqlText(taxable[i])+"'"
                                                    + ")";

                                            paramList = "(`PInvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )" + "VALUES " + paramList;

                                            db.execute("INSERT INTO `productsitemsp` " + paramList);

                                        }
                                    }
                                    // The audit entry is recorded before isSuccessful is checked.
                                    ApplicationHelper.recordAudit(request, db, session);

                                    // On success the activity is logged, an alert and a
                                    // notification are set up, and the email may be queued.
                                    // Otherwise the database error message becomes a
                                    // ValidationException.
                                    if (db.isSuccessful()) {
                                        String tnx = ApplicationHelper.localizeWord(session,"Wrote") + " " + ApplicationHelper.localizeWord(session,session.getDocumentName()) + " " + ApplicationHelper.localizeWord(session,"with") + " ID:" + lastId + " " + ApplicationHelper.localizeWord(session,"to") + " " + ApplicationHelper.localizeWord(session,session.getCustomerLabel()) + ": " + customerID;

                                        ApplicationHelper.logActivity(request, session, db, tnx);

                                        // The alert amount is net plus VAT, and the print link is
                                        // added only when plainOutput is false.
                                        session.setAlertMessage("" + ApplicationHelper.localizeText(session,session.getDocumentName())+" "+ApplicationHelper.localizeText(session,"with")+" ID: " + lastId + " "+ApplicationHelper.localizeText(session,"written to") + " " + session.getCustomerLabel() + ": " + customerID + " "+ApplicationHelper.localizeText(session,"Amount")+":" + session.formatCurrency(currency) + (net + vatB4Disc) + (session.plainOutput ? "" : "<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=" + lastId + "&type=p\",\""+ApplicationHelper.localizeText(session,"Print")+" " + session.getDocumentName() + ":" + lastId + "\"); return false;'>"+ApplicationHelper.localizeText(session,"Open")+" " + session.getDocumentName() + " "+ApplicationHelper.localizeText(session,"for print")+" </a>"));
                                        //notify users and append the print action
                                        ApplicationHelper.notifyUsers(session, db, 35, tnx, "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + lastId + "&type=p','Print " + session.getDocumentName() + ":" + lastId + "'); return false;");

                                        //email the customer if the email preferences allow it
                                        if (customer_receive_email == 1 && session.getSendMode() == 1) {
                                            // Emailing needs CanReceiveEmail 1, send mode 1, the
                                            // EmailCustomerTransaction setting 1, and a non-empty
                                            // address that passes isValidEmail. The task is
                                            // submitted to run apart from this request, so its
                                            // outcome does not change the reply.
                                            if (session.getSettingInt("EmailCustomerTransaction") == 1) {
                                                if (ApplicationHelper.hasValue(email) && SmtpMailer.isValidEmail(email)) {
                                                    ApplicationHelper.submitTask(new EmailTransactionTask3(this, session, lastId, response, request));
                                                }
                                            }
                                        }

                                    } else {
                                        throw new ValidationException(db.getErrorMessage());
                                    }
                                    // plainOutput uses the helper's format. Otherwise a
                                    // self-closing TransactionID element carries the id, the
                                    // stored date and time, and the user.
                                    if (session.plainOutput) {
                                        ApplicationHelper.appendTransactionId(transactionOutput, session, lastId);
                                    } else {
                                        transactionOutput.append("<" + "TransactionID ");
                                        transactionOutput.append("val=\"" + lastId + "\" ");
                                        transactionOutput.append("DateTime=\"" + lastDateTime + "\" ");
                                        transactionOutput.append("UserID=\"" + session.getUserId() + "\" ");
                                        transactionOutput.append(" />");
                                    }
                                    lrst.close();
                                    } else {
                                        throw new ValidationException("" + session.getCustomerLabel() + " Account Not Found for ID:" + customerID);
                                    }

                    } catch (SQLException ex) {
                       // SQL errors go to logSqlError with this servlet's info string rather than
                       // to setError.
                       ApplicationHelper.logSqlError(db.getConnection(), ex, session, getServletInfo());
                    } catch (Exception e) {
                        session.setError(e.getMessage());
                    }
                // The reply is appended for every write attempt; after a failure,
                // transactionOutput is still empty.
                ApplicationHelper.appendReply(output, session, transactionOutput.toString());
                break;
            default:
                // The form path applies the same balance check. On failure it sets the error and
                // skips the form, yet the page is still rendered below.
                boolean balancesClosed = WeeklyBalanceCheck.checkPreviousBalancesClosed(request, output, db, session);
                if (!balancesClosed) {
                    session.setError(session.translate(session.getSetting("SpecialException")));
                    break;
                }
                // Script, form and cart script are appended in this order.
                renderScript(request, output, session, db, scriptName, false);
                renderForm(request, output, session, db, scriptName, false);
                renderCartScript(request, output, session, db, scriptName, false);

        }

        // Every mode reaches this single render, with the localized title and the collected
        // output.
        ApplicationHelper.renderPage(request, response, db, session,ApplicationHelper.localizeText(session,"Write") + " " + ApplicationHelper.localizeWord(session,session.getDocumentName()),  output, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceWrite";
    }

    // Backslashes are doubled before single quotes, so a\b becomes a\\b and O'Brien becomes
    // O''Brien; null is returned as null.
    private static String escapeSqlText(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
