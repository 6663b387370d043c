/*
 * Builds a customer's ledger (statement of account) for a date range as an HTML table, XML or
 * JSON, or shows the form used to request it. renderPage reads the request, dispatches on rpMode,
 * and collects every mode's output in one StringBuilder that it hands to
 * ApplicationHelper.renderPage at the end. For modes 1 to 3 it calls writeLedgerRows and can also
 * mail the result. writeLedgerRows and writeLedgerSummary both combine invoices, receipts, credit
 * and debit journals and payment vouchers for one customer in a single UNION query. Each takes its
 * opening balance from the record linked to the earliest row, rewinds the result and walks it to
 * build rows and totals. sqlLiteral quotes the customer ID before it is embedded in those queries.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * JDBC Servlet : Cust_Ledger
 */
@WebServlet(name = "Cust_Ledger", urlPatterns = { "/Cust_Ledger", "/Cust_Ledger.jsp" })
public class CustomerLedgerServlet extends ApplicationServlet {

    // Both access checks run before any parameter is read. Every branch only appends to sb, and
    // the single renderPage call at the end outputs it, so modes 4 and 5 produce a page with an
    // empty body.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection mSql, UserSession gObj) {


        ApplicationHelper.checkAccess(request, response, gObj, mSql);
        ApplicationHelper.checkAccess(request, gObj, mSql, "5", true);
        // pgname is the form target and also forms the element id pgname + "datatarget" that the
        // customer picker's script empties.
        String pgname = ApplicationHelper.getScriptName(request);

        StringBuilder sb = new StringBuilder();
        // rpMode 1 gives an HTML table, 2 gives XML and 3 gives JSON, all written by
        // writeLedgerRows; 4 and 5 add nothing; any other value, including a missing one, shows
        // the search form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                // An empty customer ID is rejected with a ValidationException that names the
                // configured customer term, before any query runs.
                String ID = ApplicationHelper.getParam(request, "CustomerID");

                QueryResult mEmail = null;

                if (ApplicationHelper.isEmpty(ID)) {
                    throw new ValidationException(gObj.getCustomerTerm() + " not specified");
                } else {
                    String sdayf = "";
                    String sdayt = "";

                    // The start and stop strings go unchanged into the SQL date bounds, the mail
                    // subject and the summary table.
                    String sdayf_ = ApplicationHelper.getStartDate(request, gObj);
                    String sdayt_ = ApplicationHelper.getStopDate(request, gObj);
                    // UTD 0 is used when the parameter is absent: it filters and sorts by entry or
                    // last-edited dates, and it adds the Balance column and the brought-forward
                    // row. UTD 1 filters and sorts by transaction dates and omits both.
                    int UTD = ApplicationHelper.getIntParamOrZero(request, "UTD");
                    // Each flag is true only when its parameter equals exactly 1; the form's
                    // checkboxes submit 1 or 0.
                    boolean showeachcurrency = ApplicationHelper.getIntParam(request, "showeachcurrency") == 1;
                    boolean showinvoiceitems = ApplicationHelper.getIntParam(request, "showinvoiceitems") == 1;
                    // With onlyNotEmpty false, a period with no transactions still produces a
                    // ledger. A false result here means the customer row was not found or not
                    // visible to the user; a warning has then already been appended and no mail is
                    // sent.
                    if (writeLedgerRows(mSql, gObj, sb, rpMode, ID, sdayf_, sdayt_, UTD, showeachcurrency, showinvoiceitems, false)) {
                        // The email lookup and its next() call sit outside the try below. Only
                        // failures from building the mail body onward are caught and printed.
                        if (ApplicationHelper.getIntParam(request, "SendToMail") == 1) {
                            mEmail = mSql.query(" select `" + "Email" + "` from `customers`  where  `ID`=" + sqlLiteral(ID));
                            mEmail.next();
                            String email = mEmail.getString("Email");
                            int NotificationID = 0;
                            // The subject carries the raw start and stop strings exactly as they
                            // were read from the request.
                            String subject = "Ledger/Statement of account between " + sdayf_ + " and "
                                    + sdayt_;

                            String Title = gObj.getCustomerTerm() + " Ledger/Statement of Account";
                            // Any exception while building, saving or queuing the mail is printed
                            // to standard output and swallowed, so the ledger page still renders
                            // afterwards.
                            try {
                                StringBuilder data = new StringBuilder();
                                // The mail body is self-contained HTML. The stylesheet file's
                                // contents are inlined in a style element, followed by the company
                                // name, an optional subtitle, a rule and the title, then the
                                // ledger markup.
                                ApplicationHelper.appendHtml(data,"<style  type=\"text/css\" >");
                                ApplicationHelper.appendCssFile(data,"res/css/mailinvoice.css", true, gObj.rootPath);
                                ApplicationHelper.appendHtml(data,"</style>");
                                ApplicationHelper.appendHtml(data,"<h1 style=\"margin:0; padding:0;text-align:center;\" >" + gObj.getCompanyName() + "</h1>");
                                if (ApplicationHelper.hasValue(gObj.getCompanySubtitle())) {
                                    ApplicationHelper.appendHtml(data,"<h3 style=\"margin:0; padding:0;text-align:center;\"><em>(" + gObj.getCompanySubtitle() + ")</em></h3> ");
                                }
                                ApplicationHelper.appendHtml(data,"<hr/> ");
                                ApplicationHelper.appendHtml(data,"<h2 style=\"margin:0; padding:0;text-align:left;\">" + Title + "</h2> ");
                                // This copies whatever sb holds for the current rpMode into the
                                // mail body. sb itself is still rendered on the page afterwards.
                                data.append(sb);
                                if (gObj.showHeader()) {
                                    data.append(ApplicationHelper.poweredByFooter(gObj));
                                }

                                if (gObj.keepTempFiles) {
                                    // The file name is built from the title with spaces removed
                                    // and slashes turned into underscores, plus the ID and a
                                    // random number from 0 to 1000000. For example, with the
                                    // customer term "Customer", the title "Customer
                                    // Ledger/Statement of Account" becomes
                                    // "CustomerLedger_StatementofAccount_<ID>_<n>.html".
                                    String pFN = ApplicationHelper.resolvePath( gObj.rootPath, "tmp/") + "/" + Title.replace(" ", "").replace("/", "_") + "_" + ID + "_" + Math.round(Math.random() * 1000000) + ".html";

                                    ApplicationHelper.writeTextFile(pFN, data.toString());
                                    System.out.println("EMAIl  background job: " + email + "\n" + "Subject:" + subject + "\n Filepath:" + pFN);
                                }
                                // The queued body is the same string that was written to the
                                // temporary file.
                                ApplicationHelper.queueEmail(mSql, gObj, 0, email, subject, data.toString(), null,true);

                            } catch (Exception ex) {
                                ex.printStackTrace(System.out);
                            }
                        }
                    }

                }
                break;
            }
            // Modes 4 and 5 deliberately append nothing.
            case 4:
            case 5:
                break;
            default: {//display search form
                ApplicationHelper.writeSearchBox(sb, gObj, pgname, new String[]{});//default search

                // An optional ID parameter preselects that customer in the picker; otherwise the
                // picker starts with an empty ID.
                String ID = "";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getOptionalParam(request, "ID"))) {
                    ID = ApplicationHelper.getOptionalParam(request, "ID");
                }
                ApplicationHelper.writeCustomerPickerWithIds(sb, gObj, mSql, pgname, true, true, " $('#"+pgname+"datatarget').empty();", ID);
                
                // The per-currency checkbox is offered only when more than one currency is
                // configured, which matches the condition writeLedgerRows checks before drawing
                // currency columns.
                if (gObj.hasMultipleCurrencies()) {
                    ApplicationHelper.appendCheckbox(sb,gObj, "showeachcurrency", "1", "0", true, "Show each transacted currency column", null, new String[]{});
                }
                ApplicationHelper.appendCheckbox(sb,gObj, "showinvoiceitems", "1", "0", false, "Show " + gObj.getInvoiceTerm() + " items inline", null, new String[]{});
                ApplicationHelper.appendCheckbox(sb,gObj, "SendToMail", "1", "0", false, "Send the ledger to the " + gObj.getCustomerTerm() + " email", null, new String[]{});
                ApplicationHelper.appendSeparator(sb, gObj);
                // The radio pair submits UTD. Entry Date (0) is checked by default, matching the
                // default of getIntParamOrZero.
                ApplicationHelper.appendFieldRow(sb,gObj, ApplicationHelper.translate(gObj,"Date") + " " + ApplicationHelper.translate(gObj,"parameter") + " " + ApplicationHelper.translate(gObj,"to") + " " + ApplicationHelper.translate(gObj,"use"), "<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"0\"  checked    />" + ApplicationHelper.translate(gObj, "Entry Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"UTD\" value=\"1\"  />" + ApplicationHelper.translate(gObj,"Transaction Date"));

                ApplicationHelper.appendSubmitButton(sb,gObj, pgname, ApplicationHelper.translate(gObj,"Get Ledger"));
                break;
            }

        }
        // The page title joins the customer term, "'s " and the translated word "Ledger".
        ApplicationHelper.renderPage(request, response, mSql, gObj, "" + gObj.getCustomerTerm() + "'s " + ApplicationHelper.translate(gObj,"Ledger"), sb, rpMode);

    }

    // Writes one customer's ledger into sb in the format chosen by rpMode: 1 gives HTML, 2 gives
    // XML and 3 gives JSON; any other value runs the queries but writes nothing. It returns true
    // once output is written. It returns false when the customer row is not found or not visible
    // (a warning is appended), or when onlyNotEmpty is set and the period has no rows (nothing is
    // appended). With onlyNotEmpty set, a non-empty HTML ledger is also wrapped in its own
    // bordered div, so a caller can stack several customers.
    public boolean writeLedgerRows(DbConnection mSql, UserSession gObj, StringBuilder sb,int rpMode, String ID,String sdayf, String sdayt_, int UTD, boolean showeachcurrency, boolean showinvoiceitems, boolean onlyNotEmpty) {

        // The ID is quoted once and the same literal is reused in every customer filter below.
        String idLiteral = sqlLiteral(ID);
        String customersql = " select * from `customers`  where  `ID`=" + idLiteral;

        if (!gObj.hasPrivilege(80)) {//View Only your Own

            // Without privilege 80, the customer must also belong to the current user. Otherwise
            // mCust is empty, and the same not-allowed warning covers both unknown IDs and other
            // users' customers.
            customersql += " and `UserID`=" + gObj.getUserId();
        }
        // mCust stays open until the end because its columns are read again for the details table
        // and the JSON trailer.
        QueryResult mCust = mSql.query(customersql);
        if (mCust.next()) {

            // BBForward and bfdescription keep their empty values unless the earliest row links to
            // a record through LTID.
            double BBForward = 0.0;

            String bfdescription = "";

            // ttl1 is only created in HTML mode with per-currency columns. Every later use sits
            // behind the same rpMode and currency conditions, so it is never read while still
            // null.
            Map<Integer,CurrencyTotals> ttl1 = null;

            // Five sources are tagged with Type: 1 invoice, 2 receipt, 3 credit journal (journals
            // Type '1'), 4 debit journal (journals Type '0'), and 5 payment voucher with
            // SupplierJournalID 0. Debit and Credit are converted with ToGCRate, while DAmount
            // keeps the amount in the row's own Currency. The invoice and receipt upper bounds get
            // " 23:59:59" appended, so with stop E they reach 'E 23:59:59' while the others stop
            // at 'E'. Rows sort by date, then time, then Type, so rows sharing a timestamp come
            // out in a fixed order.
            QueryResult mtr = mSql.query(" select * from ( "

                    + " select `LTID`,`LTType`, 1 as `Type`, 'Sales_InvoicePrinter.jsp' as `Details`,Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_` , Date(`DateLastEdited`) as `EDate`,`DateTime` as `TDate`, concat('" + gObj.getInvoiceTerm() + "', ' ') as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` , (`Total`+`Vat`) as `DAmount`,0 as `IsCredit`,`Currency` "
                    + " from `invoice` where `CustomerID`= " + idLiteral + " and " + (UTD == 1 ? "`DateTime`" : "`DateLastEdited`") + " BETWEEN '" + sdayf + "'  and '" + sdayt_ + " 23:59:59'"
                    + " Union "
                    + " select `LTID`,`LTType`, 2 as `Type`,  'Sales_ReceiptPrinter.jsp' as `Details`, Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, Date(`DateLastEdited`) as `EDate`,`DateTime` as `TDate`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' )'),CONCAT('Payment Reciept( ',' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` , `Amount` as `DAmount`,1 as `IsCredit`,`Currency`"
                    + " from `receipts` where `CustomerID`= " + idLiteral + " and " + (UTD == 1 ? "`DateTime`" : "`DateLastEdited`") + " BETWEEN '" + sdayf + "'  and '" + sdayt_ + " 23:59:59'"
                    + " Union "
                    + " select `LTID`,`LTType`, 3 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`,`DateTime`,`DateTime_`, `DateTime` as `EDate`,`Date` as `TDate`, CONCAT('Credit " + gObj.getJournalTerm() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,1 as `IsCredit`,`Currency` "
                    + " from `journals` where `Type`='1' and  `CustomerID`= " + idLiteral + " and " + (UTD == 1 ? "`Date`" : "`DateTime`") + " BETWEEN '" + sdayf + "'  and '" + sdayt_ + "'"
                    + " Union "
                    + " select `LTID`,`LTType`, 4 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`,`DateTime_`, `DateTime` as `EDate`,`Date` as `TDate`,  CONCAT('Debit " + gObj.getJournalTerm() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
                    + " from `journals` where `Type`='0' and  `CustomerID`= " + idLiteral + " and " + (UTD == 1 ? "`Date`" : "`DateTime`") + " BETWEEN '" + sdayf + "'  and '" + sdayt_ + "'"
                    + " Union "
                    + " select `LTID`,`LTType`, 5 as `Type`,  'PVoucher_Printer.jsp' as `Details`, `DateRegistered` as `DateTime`,`DateRegistered_` as `DateTime_`, `DateRegistered` as `EDate`, `Date` as `TDate`, CONCAT('Payment Voucher: ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance`, `Amount` as `DAmount`,0 as `IsCredit`,`Currency` "
                    + " from `pvoucher` where `CustomerID`= " + idLiteral + " and `SupplierJournalID`=0 and " + (UTD == 1 ? "`Date`" : "`DateRegistered`") + " BETWEEN '" + sdayf + "'  and '" + sdayt_ + "'"
                    + " ) as `Data` order by `Data`." + (UTD == 1 ? "`TDate`" : "`DateTime`") + " ASC,`Data`.`DateTime_` ASC,`Data`.`Type` ASC");

                // sn counts real transactions only; the brought-forward row is written with SN 0.
                int sn = 0, row_c = 0;

                double dl = 0.0;
                // cls is set while BBForward is still 0, and it later takes each row's Balance.
                // With no rows, BBForward also stays 0, so the carried-down figure is 0 in both
                // cases.
                double cl = 0.0, cls = BBForward;

                // The row count is read before any next() call. It is used only for the
                // onlyNotEmpty exit, which returns before anything has been appended.
                int rowcount=mtr.getRowCount();

                if (onlyNotEmpty && rowcount <= 0) {
                    return false;
                }

                // The header has four fixed columns, then two per non-zero currency when that
                // option is on, then Debit, Credit and, only when UTD is 0, Balance. Body rows and
                // the footer follow the same layout.
                if (rpMode == 1) {
                    if (onlyNotEmpty) {
                        ApplicationHelper.appendHtml(sb,"<div class=\"clearfix mb10 mt10 bordered\">");
                    }
                    ApplicationHelper.appendHtml(sb,"<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >" + "<thead>" + "<tr>" + "<th st=\"3\">" + ApplicationHelper.translate(gObj,"Entry Date") + "</th>" + "<th st=\"3\">" + ApplicationHelper.translate(gObj,"Transaction Date") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(gObj,"Description") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(gObj,"Ref No") + "</th>");
                    if (showeachcurrency && gObj.hasMultipleCurrencies()) {
                        ttl1 = new HashMap<Integer,CurrencyTotals>();
                        for (CurrencyColumn ccl : gObj.currencyColumns) {
                            // Currency id 0 is skipped here and in every later currency loop, so
                            // the header, body and footer always have matching column counts.
                            if(ccl.getCurrencyId() == 0){
                                 continue;
                            }
                            ApplicationHelper.appendHtml(sb,"<th st=\"2\" class='remove_c_ifempty'>" + ccl.getCurrencyName() + " (Debit)</th>");
                            ApplicationHelper.appendHtml(sb,"<th st=\"2\" class='remove_c_ifempty'>" + ccl.getCurrencyName() + " (Credit)</th>");
                        }
                    }

                    ApplicationHelper.appendHtml(sb,"<th st=\"2\">" + ApplicationHelper.translate(gObj,"Debit") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(gObj,"Credit") + "</th>" + (UTD == 0 ? "<th st=\"2\">" + ApplicationHelper.translate(gObj,"Balance") + "</th>" : "")
                            + "</tr>" + "</thead>" + "<tbody>");
                }

                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(sb,"<data>");
                }
                if (rpMode == 3) {
                   // The JSON is built by hand. This opens the object and the records array, which
                   // are closed at the end, so every record appended in between must add its own
                   // comma correctly.
                   ApplicationHelper.appendHtml(sb,"{\"status\":\"1\",\"Currency\":\"" + gObj.getCurrencyCode() + "\" " + ",\"CurrencySymbol\":\"" + gObj.getCurrencySymbol() + "\" " + ",\"records\":[");
                }

                // The earliest row in the sorted result, if its LTID is positive, points through
                // LTID and LTType to another record. That record's stored CurrentBal becomes the
                // opening balance, and its date goes into the description.
                if (mtr.next() && mtr.getInt("LTID") > 0) {

                    int ltid = mtr.getInt("LTID");
                    int ltype = mtr.getInt("LTType");
                    String tablename = "";
                    String datecolumn = "DateTime";

                    // LTType codes map to tables as 1 invoice, 2 receipts, 3 journals and 10
                    // pvoucher, each with its own date column. These codes differ from the Type
                    // tags in the union, where payment vouchers are 5.
                    switch (ltype) {
                        case 1:
                            tablename = "invoice";
                            datecolumn = "DateLastEdited";
                            break;
                        case 2:
                            tablename = "receipts";
                            datecolumn = "DateLastEdited";
                            break;
                        case 3:
                            tablename = "journals";
                            datecolumn = "DateTime";
                            break;
                        case 10:
                            tablename = "pvoucher";
                            datecolumn = "DateRegistered";
                            break;

                    }

                    // The lookup also filters on the customer, so only a record belonging to the
                    // same customer can supply the opening balance.
                    QueryResult mbal = mSql.query("select  `CurrentBal`,Date(`" + datecolumn + "`) as `Date` from `" + tablename + "` where `ID`=" + ltid + " and `CustomerID`= " + idLiteral);
                    mbal.next();

                    BBForward = mbal.getDouble("CurrentBal");

                    bfdescription = "Balance Brought Forward from " + mbal.getString("Date");

                    mbal.close();
                }

                // The rewind is needed because the opening-balance check consumed the first row.
                // Without it, the earliest transaction would be missing from the rows and the
                // totals.
                mtr.beforeFirst();

                // The brought-forward row exists only in entry-date mode, since with UTD 1 there
                // is no Balance column to hold it.
                if (UTD == 0) {
                      String trclass = (BBForward < 0 ? "red" : "green");

                    if (rpMode == 1) {
                        // The HTML brought-forward row leaves the date and reference cells, every
                        // currency pair and the debit and credit cells empty, and puts BBForward
                        // in the Balance column.
                        ApplicationHelper.appendHtml(sb,"<tr>" + "<td></td>" + "<td></td>" + "<td>" + bfdescription + "</td>"
                                + "\t          <td></td>");

                        if (showeachcurrency && gObj.hasMultipleCurrencies()) {

                            for (CurrencyColumn ccl : gObj.currencyColumns) {

                            if(ccl.getCurrencyId() == 0){
                                 continue;
                            }
                                ApplicationHelper.appendHtml(sb,"<td/><td/>");

                            }
                        }
                        ApplicationHelper.appendHtml(sb,"\t\t  <td class=\"red\"></td> \n"
                                + "<td class=\"green\"></td> \n"
                                + "<td class=\"" + trclass + "\">" + ApplicationHelper.formatAmount(BBForward,gObj.getCurrencySymbol()) + "</td>   " + "</tr>");
                    }

                    if (rpMode == 2) {
                        // The XML brought-forward row uses SN 0 and fills only Description,
                        // Balance and class.
                        ApplicationHelper.appendHtml(sb,"<Result SN=\"" + sn + "\" " + "Details=\"" + "\" \n"
                                + "EntryDate=\"" + "\" \n" + "Date=\"" + "\" \n" + "Description=\"" + bfdescription + "\" " + "RefNo=\"" + "\" \n" + "Debit=\"" + "\" \n" + "Credit=\"" + "\"\n" + "Balance=\"" + ApplicationHelper.formatDecimal(BBForward, 2) + "\" " + "class=\"" + trclass + "\" " + "/>\t");

                    }
                    if (rpMode == 3) {
                        // This record is always the first in the array, so it is written without a
                        // leading comma.
                        ApplicationHelper.appendHtml(sb,"{\"SN\":\"" + sn + "\" " + ",\"EntryDate\":\"" + "\" \n" + ",\"Date\":\"" + "\" \n" + ",\"Description\":\"" + bfdescription + "\" " + ",\"RefNo\":\"" + "\" \n" + ",\"Debit\":\"" + "\" \n" + ",\"Credit\":\"" + "\"\n" + ",\"Balance\":\"" + ApplicationHelper.formatDecimal(BBForward, 2) + "\" " + "}");
                    }

                }
                // Each row adds to the debit and credit totals and replaces cls with its own
                // stored balance.
                while (mtr.next()) {
                    if (row_c == 1) {
                        row_c = 0;
                    } else {
                        row_c = 1;
                    }
                    sn++;
                    // Totals are summed in the base currency. For example, an invoice with Total
                    // 100, Vat 15 and ToGCRate 2 adds 230 to dl, while its DAmount stays 115.
                    cl += mtr.getDouble("Credit");
                    dl += mtr.getDouble("Debit");
                    // The balance is the value stored on the row, not one recomputed from dl and
                    // cl, so the column shows the database's running balance.
                    cls = mtr.getDouble("Balance");

                    String trclass = (cls < 0 ? "red" : "green");

                    if (rpMode == 1) {
                        // Both date cells take their time from DateTime_, the entry time,
                        // including the transaction-date cell.
                        ApplicationHelper.appendHtml(sb,"<tr>" + "<td>" + ApplicationHelper.formatDateTime(gObj.dateFormat,gObj.getTimeFormat(),mtr.getString("EDate"), mtr.getString("DateTime_")) + "</td>" + "<td>" + ApplicationHelper.formatDateTime(gObj.dateFormat,gObj.getTimeFormat(),mtr.getString("TDate"), mtr.getString("DateTime_")) + "</td>" + "<td>" + ApplicationHelper.escapeHtml(mtr.getString("Description")));

                        // invoice items are listed inside the description cell
                        if (showinvoiceitems && mtr.getInt("Type") == 1) {
                            // Invoice items are found by using RefNo as InvoiceID: products
                            // through productsitems and stocks, then services. Each item goes on
                            // its own line as "name note / quantity". Services pass an empty
                            // Measure to formatQuantity.
                            QueryResult mr = mSql.query("select `products`.`Name`,`products`.`Measure`,`Note`,`Qty` from `productsitems`,`stocks` ,`products` where `InvoiceID`=" + mtr.getString("RefNo") + " and `productsitems`.`StockID` = `stocks`.`ID`" + " and `stocks`.`PID` = `products`.`ID`");
                            while (mr.next()) {
                                ApplicationHelper.appendHtml(sb,"<br/>" + mr.getString("Name") + " " + mr.getString("Note") + " / " + ApplicationHelper.formatQuantity(mr.getDouble("Qty"), mr.getString("Measure")));
                            }
                            mr = mSql.query("select `services`.`Name`,'' as `Measure`,`Note`,`Qty` from `servicesitems`,`services` where `InvoiceID`=" + mtr.getString("RefNo") + " and `servicesitems`.`ServiceID` = `services`.`ID`");
                            while (mr.next()) {
                                ApplicationHelper.appendHtml(sb,"<br/>" + mr.getString("Name") + " " + mr.getString("Note") + " / " + ApplicationHelper.formatQuantity(mr.getDouble("Qty"), mr.getString("Measure")));
                            }
                        }

                        // With useDetailLinks, the reference becomes a link to
                        // transactiondetails/<Type>/<RefNo>. Otherwise it opens a popup of the
                        // row's Details page with ?ID=<RefNo>&rto=1.
                        ApplicationHelper.appendHtml(sb,"</td>" + "\t          <td>" + ( gObj.useDetailLinks ? "<a href=\"./transactiondetails/" + mtr.getString("Type") + "/" + mtr.getString("RefNo") + "\" >" + mtr.getString("RefNo") + "</a>" : "<a onclick=\"loadPrintPop('" + mtr.getString("Details") + "?ID=" + mtr.getString("RefNo") + "&rto=1','"+ApplicationHelper.translate(gObj,"Transaction Details")+":" + mtr.getString("RefNo") + "')\"" + "title=\"" + ApplicationHelper.translate(gObj,"View Transaction Details") + ": ID=" + mtr.getString("RefNo") + "\" " + " >" + mtr.getString("RefNo") + "</a>") + "</td>");

                        if (showeachcurrency && gObj.hasMultipleCurrencies()) {

                            for (CurrencyColumn ccl : gObj.currencyColumns) {
                            if(ccl.getCurrencyId() == 0){
                                 continue;
                            }
                                // Only the column pair of the row's own currency gets a value,
                                // placed under debit or credit by IsCredit; every other currency
                                // gets an empty pair. For example, a receipt of 50 in currency 3
                                // fills currency 3's credit cell and adds 50 to slot 2 of ttl1's
                                // entry for 3.
                                if (mtr.getInt("Currency") == ccl.getCurrencyId()) {
                                    ApplicationHelper.appendHtml(sb,"<td class=\"red\">" + (mtr.getInt("IsCredit") == 0 ? ApplicationHelper.formatAmount(mtr.getDouble("DAmount"), gObj.getCurrencyFormat(mtr.getInt("Currency"))) : "") + "</td>"
                                            + "<td class=\"green\">" + (mtr.getInt("IsCredit") == 1 ? ApplicationHelper.formatAmount(mtr.getDouble("DAmount"), gObj.getCurrencyFormat(mtr.getInt("Currency"))) : "") + "</td>");

                                    CurrencyTotals cl1 = ttl1.get(mtr.getInt("Currency"));
                                    if (cl1 == null) {
                                        cl1 = new CurrencyTotals(mtr.getInt("Currency"));
                                        ttl1.put(mtr.getInt("Currency"), cl1);
                                    }
                                    // Slot 1 accumulates debits and slot 2 credits; the footer
                                    // reads the same slots back.
                                    if (mtr.getInt("IsCredit") == 0) {
                                        cl1.addAmount(1, mtr.getDouble("DAmount"));
                                    } else {
                                        cl1.addAmount(2, mtr.getDouble("DAmount"));
                                    }

                                } else {
                                    ApplicationHelper.appendHtml(sb,"<td/><td/>");
                                }
                            }
                        }

                        // The base-currency Debit and Credit are always shown; Balance is shown
                        // only when UTD is 0, coloured red when negative.
                        ApplicationHelper.appendHtml(sb,"\t\t  <td class=\"red\">" + ApplicationHelper.formatAmount(mtr.getDouble("Debit"),gObj.getCurrencySymbol()) + "</td> \n" + "<td class=\"green\">" + ApplicationHelper.formatAmount(mtr.getDouble("Credit"),gObj. getCurrencySymbol()) + "</td> \n" + (UTD == 0 ? "<td class=\"" + trclass + "\">" + ApplicationHelper.formatAmount(mtr.getDouble("Balance"),gObj.getCurrencySymbol()) + "</td>   " : "") + "</tr>");
                    }

                    if (rpMode == 2) {
                        // Each XML Result escapes its Description and omits the Balance attribute
                        // when UTD is 1.
                        ApplicationHelper.appendHtml(sb,"<Result SN=\"" + sn + "\" " + "Details=\"" + mtr.getString("Details") + "\" " + "EntryDate=\"" + mtr.getString("EDate") + "\" " + "Date=\"" + mtr.getString("TDate") + "\" " + "Description=\"" + ApplicationHelper.escapeHtml(mtr.getString("Description")) + "\" " + "RefNo=\"" + mtr.getString("RefNo") + "\" " + "Debit=\"" + ApplicationHelper.formatDecimal(mtr.getDouble("Debit"), 2) + "\" " + "Credit=\"" + ApplicationHelper.formatDecimal(mtr.getDouble("Credit"), 2) + "\" " + (UTD == 0 ? "Balance=\"" + ApplicationHelper.formatDecimal(mtr.getDouble("Balance"), 2) + "\" " : "") + "class=\""
                                + trclass + "\" " + "/>\t");

                    }
                    if (rpMode == 3) {
                        // A comma is needed before every record except the first one in the array.
                        // With UTD 0 the brought-forward record came first, so every transaction
                        // gets a comma. With UTD 1, sn 1 gets none and sn 2 onward get one.
                        ApplicationHelper.appendHtml(sb,(UTD == 0 || sn > 1 ? "," : "") + "{\"SN\":\"" + sn + "\" " + ",\"EntryDate\":\"" + mtr.getString("EDate") + "\" " + ",\"Date\":\"" + mtr.getString("TDate") + "\" " + ",\"Description\":\"" + ApplicationHelper.escapeJson(mtr.getString("Description")) + "\" " + ",\"RefNo\":\"" + mtr.getString("RefNo") + "\" " + ",\"Debit\":\"" + ApplicationHelper.formatDecimal(mtr.getDouble("Debit"), 2) + "\" " + ",\"Credit\":\"" + ApplicationHelper.formatDecimal(mtr.getDouble("Credit"), 2) + "\" " + (UTD == 0 ? ",\"Balance\":\"" + ApplicationHelper.formatDecimal(mtr.getDouble("Balance"), 2) + "\" " : "") + "}");

                    }
                }

                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb,"</tbody>");
                    // A footer is written only when per-currency columns exist; base totals
                    // otherwise appear only in the summary table below.
                    if (showeachcurrency && gObj.hasMultipleCurrencies()) {
                        ApplicationHelper.appendHtml(sb,"<tfoot><tr>");

                        // These four empty cells line up under the date, date, description and
                        // reference columns.
                        ApplicationHelper.appendHtml(sb,"<th/><th/><th/><th/>");
                        for (CurrencyColumn ccl : gObj.currencyColumns) {
                            if(ccl.getCurrencyId() == 0){
                                 continue;
                            }
                            // A currency with no rows gets a fresh CurrencyTotals, so its columns
                            // still receive two footer cells.
                            CurrencyTotals cl1 = ttl1.get(ccl.getCurrencyId());
                            if (cl1 == null) {
                                cl1 = new CurrencyTotals(ccl.getCurrencyId());
                            }

                            ApplicationHelper.appendHtml(sb,"<th class=\"red\">" + ApplicationHelper.formatAmount(cl1.getTotal(1), gObj.getCurrencyFormat(ccl.getCurrencyId())) + "</th>");

                            ApplicationHelper.appendHtml(sb,"<th class=\"green\">" + ApplicationHelper.formatAmount(cl1.getTotal(2), gObj.getCurrencyFormat(ccl.getCurrencyId())) + "</th>");

                        }
                        // The trailing empty cell when UTD is 0 fills the Balance column.
                        ApplicationHelper.appendHtml(sb,"<th class=\"red\">" + ApplicationHelper.formatAmount(dl,gObj.getCurrencySymbol()) + "</th>" + "<th class=\"green\">" + ApplicationHelper.formatAmount(cl,gObj.getCurrencySymbol()) + "</th>" + (UTD == 0 ? "<th/>" : "") + "</tr></tfoot>");
                    }

                    ApplicationHelper.appendHtml(sb,"" + "</table></div>");

                    // This colour follows the customer's stored current balance, not the period's
                    // carried-down figure.
                    String trclass = (mCust.getDouble("CurrentBal") < 0 ? "red" : "green");
                    // The left table shows customer details. The right table shows the period, the
                    // brought-forward balance (only when non-zero and UTD is 0), the transaction
                    // count sn, the debit and credit totals, and cls as the balance carried down.
                    ApplicationHelper.appendHtml(sb,"<div class=\"row\"><div class=\"col-sm-6\" >"
                            + "<table class=\"table table-condensed table-striped table-hover\" >"
                            + "<tr>" + "<td>" + ApplicationHelper.translate(gObj, gObj.getCustomerTerm()) + "-ID" + ":</td>" + "<td>"
                            + mCust.getString("ID") + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(gObj, gObj.getNameLabel()) + " :</td>" + "<td>"
                            + ApplicationHelper.formatTitle(mCust.getString("Title")) + " " + mCust.getString("FirstName") + " " + mCust.getString("LastName") + "</td>" + "</tr>"
                            + "<tr>" + "<td>" + ApplicationHelper.translate(gObj, gObj.getCompanyLabel()) + ":</td>" + "<td>"
                            + mCust.getString("CompanyName") + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(gObj, "Address") + ":</td>" + "<td>"
                            + mCust.getString("Address") + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(gObj, "Mobile Number") + ": </td>" + "<td>"
                            + mCust.getString("MobileNumber") + "</td>" + "</tr>" 
                            + "<tr>" + "<td>" + ApplicationHelper.translate(gObj, "Current Balance") + ": </td>" + "<td class='"+trclass+"'>"
                            + ApplicationHelper.formatAmount(mCust.getDouble("CurrentBal"),gObj.getCurrencySymbol()) + "</td>" + "</tr>"               
                            + "" + "</table></div><div class=\"col-sm-6\" >"+
                            "          <table class=\"table table-condensed table-striped table-hover\" >"
                            + "<tr>" + "<td    >" + ApplicationHelper.translate(gObj,"Duration of time") + ":</td>" + "<td class=\"bold\" >" + sdayf
                            + "  TO  " + sdayt_ + "</td>" + "</tr>" + (BBForward != 0 && UTD == 0 ? "             <tr>"
                            + "<td>" + ApplicationHelper.translate(gObj,"Balance Brought Forward") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(BBForward,gObj.getCurrencySymbol()) + "</td>" + "</tr>" : "")
                            + "<tr>" + "<td    >" + ApplicationHelper.translate(gObj,"Total Transactions") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatCount(sn)+ "</td>"
                            + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(gObj,"Total Debit") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(dl,gObj. getCurrencySymbol()) + "</td>" + "</tr>" + "<tr>" + "<td>" + ApplicationHelper.translate(gObj,"Total Credit") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(cl,gObj. getCurrencySymbol()) + "</td>" + "</tr>" + (UTD == 0 ? "<tr>" + "<td>" + ApplicationHelper.translate(gObj,"Balance Carried Down") + ":</td>" + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(cls,gObj.getCurrencySymbol()) + "</td>" + "</tr>" : "") + "</table>" 
                            + "</div></div>");
                    
                    // This closes the wrapper div opened before the table when onlyNotEmpty is
                    // set.
                    if (onlyNotEmpty) {
                        ApplicationHelper.appendHtml(sb,"</div>");
                    }

                }

                if (rpMode == 2) {
                    // The XML Totals element closes the <data> opened earlier. The brought-forward
                    // and carried-down attributes appear only when UTD is 0.
                    ApplicationHelper.appendHtml(sb,"<Totals \n" + (UTD == 0 ? "baalancebroughtforward=\"" + ApplicationHelper.formatDecimal(BBForward, 2) + "\" " : "") + "TotalTransactions=\"" + ApplicationHelper.formatCount(sn) + "\" " + "      TotalDebit=\"" + ApplicationHelper.formatDecimal(dl, 2) + "\" " + "      TotalCredit=\"" + ApplicationHelper.formatDecimal(cl, 2) + "\" " + (UTD == 0 ? "      BalanceC_O=\"" + ApplicationHelper.formatDecimal(cls, 2) + "\" " : "") + " />" + "</data>");

                }
                if (rpMode == 3) {
                    // recordcount includes the brought-forward record when UTD is 0. Three
                    // transactions give "4" with UTD 0 and "3" with UTD 1.
                    ApplicationHelper.appendHtml(sb,"],\"recordcount\":\"" + ApplicationHelper.formatCount(sn + (UTD == 0 ? 1 : 0)) + "\" " + ",\"startdate\":\"" + sdayf + "\" " + ",\"stopdate\":\"" + sdayt_ + "\" " + (UTD == 0 ? ",\"baalancebroughtforward\":\"" + ApplicationHelper.formatDecimal(BBForward, 2) + "\" " : "") + ",\"totaldebit\":\"" + ApplicationHelper.formatDecimal(dl, 2) + "\" " + ",\"totalcredit\":\"" + ApplicationHelper.formatDecimal(cl, 2) + "\" " + (UTD == 0 ? ",\"balancec_d\":\"" + ApplicationHelper.formatDecimal(cls, 2) + "\" " : "") + ",\"customerid\":\"" + mCust.getString("ID") + "\" " + ",\"customername\":\"" + ApplicationHelper.escapeJson(ApplicationHelper.formatTitle(mCust.getString("Title")) + " " + mCust.getString("FirstName") + " " + mCust.getString("LastName")) + "\" " + ",\"companyname\":\"" + ApplicationHelper.escapeJson(String.valueOf(mCust.getString("CompanyName"))) + "\" " + "}");

                }

                mtr.close();
                mCust.close();
                return true;


        } else {
            // The message is set on the session first, and the warning helper then renders it into
            // sb.
            gObj.setMessage("You are not allowed to view info for the specified record");
            ApplicationHelper.appendWarningMessage(sb, gObj, null);
        }

        return false;
    }

    // Reduces one customer's activity to a single summary row of opening balance, per-type totals
    // and closing balance. Dates always refer to entry or last-edited columns, never to
    // transaction dates. rpMode 1 appends only a table row, and the surrounding table is not
    // written here. rpMode 2 appends a Result element; any other mode appends nothing. nm is
    // inserted unchanged into the link text and the CName attribute.
    public void writeLedgerSummary(DbConnection mSql, UserSession gObj, StringBuilder sb, int rpMode, String ID,String nm, String sdayf, String sdayt_) {

        String defC = gObj.getCurrencyCode();
        String idLiteral = sqlLiteral(ID);

        double BBForward = 0.0;

        String bfdescription = "";
        // This is the same five-source union without the currency, Details and IsCredit columns.
        // Its filter and sort use only the entry or last-edited columns.
        QueryResult mtr = mSql.query(" select * from (  select `LTID`,`LTType`, 1 as `Type`,  Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, Date(`DateLastEdited`) as `EDate`, `DateTime` as `TDate`, concat('" + gObj.getInvoiceTerm() + "', ' ') as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                + " from `invoice` where `CustomerID`= " + idLiteral + " and `DateLastEdited` BETWEEN '" + sdayf + "'  and '" + sdayt_ + " 23:59:59'"
                + " Union "
                + " select `LTID`,`LTType`, 2 as `Type`,  Date(`DateLastEdited`) as `DateTime`,Time(`DateLastEdited`) as `DateTime_`, Date(`DateLastEdited`) as `EDate`, `DateTime` as `TDate`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' )'),CONCAT('Payment Reciept( ',' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                + " from `receipts` where `CustomerID`= " + idLiteral + " and `DateLastEdited` BETWEEN '" + sdayf + "'  and '" + sdayt_ + " 23:59:59'"
                + " Union "
                + " select `LTID`,`LTType`, 3 as `Type`, `DateTime`,`DateTime_`, `DateTime` as `EDate` , `Date` as `TDate`, CONCAT('Credit " + gObj.getJournalTerm() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                + " from `journals` where `Type`='1' and  `CustomerID`= " + idLiteral + " and `DateTime` BETWEEN '" + sdayf + "'  and '" + sdayt_ + "'"
                + " Union "
                + " select `LTID`,`LTType`, 4 as `Type`,  `DateTime`,`DateTime_`, `DateTime` as `EDate`, `Date` as `TDate`,  CONCAT('Debit " + gObj.getJournalTerm() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                + " from `journals` where `Type`='0' and  `CustomerID`= " + idLiteral + " and `DateTime` BETWEEN '" + sdayf + "'  and '" + sdayt_ + "'"
                + " Union "
                + " select `LTID`,`LTType`, 5 as `Type`,  `DateRegistered` as `DateTime`,`DateRegistered_` as `DateTime_`, `DateRegistered` as `EDate`, `Date` as `TDate`, CONCAT('Payment Voucher: ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                + " from `pvoucher` where `CustomerID`= " + idLiteral + " and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + sdayf + "'  and '" + sdayt_ + "'"
                + " ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`DateTime_` ASC,`Data`.`Type` ASC");

        int sn = 0, row_c = 0;

        // The opening balance is derived exactly as in writeLedgerRows, from the record linked to
        // the earliest row.
        if (mtr.next() && mtr.getInt("LTID") > 0) {

            int ltid = mtr.getInt("LTID");
            int ltype = mtr.getInt("LTType");
            String tablename = "";
            String datecolumn = "DateTime";

            switch (ltype) {
                case 1:
                    tablename = "invoice";
                    datecolumn = "DateLastEdited";
                    break;
                case 2:
                    tablename = "receipts";
                    datecolumn = "DateLastEdited";
                    break;
                case 3:
                    tablename = "journals";
                    datecolumn = "DateTime";
                    break;
                case 10:
                    tablename = "pvoucher";
                    datecolumn = "DateRegistered";
                    break;

            }

            QueryResult mbal = mSql.query("select  `CurrentBal`,Date(`" + datecolumn + "`) as `Date` from `" + tablename + "` where `ID`=" + ltid + " and `CustomerID`= " + idLiteral);
            mbal.next();

            BBForward = mbal.getDouble("CurrentBal");

            bfdescription = "Balance Brought Forward from " + mbal.getString("Date");

            mbal.close();
        }

        // The rewind lets the totals loop include the first row that the opening-balance check
        // consumed.
        mtr.beforeFirst();

        // Each total collects one Type: invoice and debit journal and voucher debits, receipt and
        // credit journal credits.
        double invoiceTotal = 0.0, receiptTotal = 0.0, cjTotal = 0.0, djTotal = 0.0, pvTotal = 0.0;

        // Unlike writeLedgerRows, cls here starts from the already-looked-up BBForward and ends as
        // the last row's stored balance.
        double cls = BBForward;

        while (mtr.next()) {

            switch (mtr.getInt("Type")) {

                case 1:
                    invoiceTotal += mtr.getDouble("Debit");
                    break;
                case 2:
                    receiptTotal += mtr.getDouble("Credit");
                    break;
                case 3:
                    cjTotal += mtr.getDouble("Credit");
                    break;
                case 4:
                    djTotal += mtr.getDouble("Debit");
                    break;
                case 5:
                    pvTotal += mtr.getDouble("Debit");
                    break;

            }

            cls = mtr.getDouble("Balance");
        }
        // A row is written only when some total is positive. A customer whose totals are all zero
        // or negative produces no output.
        if (invoiceTotal > 0.0 || receiptTotal > 0.0 || cjTotal > 0.0 || djTotal > 0.0 || pvTotal > 0.0) {
            if (rpMode == 1) {
                // The cells are, in order: ID, name linking to the customer details page, opening
                // balance, invoices, receipts, credit journals, debit journals, payment vouchers
                // and closing balance.
                ApplicationHelper.appendHtml(sb,"<tr>"
                        + "<td>" + ID + "</td>"
                        + "<td>" + "<a href=\"Cust_Details.jsp?_durl=1&ID=" + ID + "\" title=\"" + ApplicationHelper.translate(gObj,"Details of") + " "+ApplicationHelper.translate(gObj, gObj.getCustomerTerm())+" with ID:" + ID + "\">" + nm + "</a></td>"
                        + "<td>" + ApplicationHelper.formatAmount(BBForward,gObj. getCurrencySymbol()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(invoiceTotal,gObj. getCurrencySymbol()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(receiptTotal,gObj. getCurrencySymbol()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(cjTotal,gObj. getCurrencySymbol()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(djTotal,gObj. getCurrencySymbol()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(pvTotal,gObj. getCurrencySymbol()) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(cls,gObj. getCurrencySymbol()) + "</td>" + "</tr>");
            }

            if (rpMode == 2) {
                // The XML attributes mirror the HTML cells, with amounts formatted to two
                // decimals.
                ApplicationHelper.appendHtml(sb,"<Result "
                        + "\nCID=\"" + ID + "\" "
                        + "CName=\"" + nm + "\" "
                        + "OpeningBalance=\"" + ApplicationHelper.formatDecimal(BBForward, 2) + "\" "
                        + "TInvoice=\"" + ApplicationHelper.formatDecimal(invoiceTotal, 2) + "\" "
                        + "TReceipt=\"" + ApplicationHelper.formatDecimal(receiptTotal, 2) + "\" "
                        + "TCJournal=\"" + ApplicationHelper.formatDecimal(cjTotal, 2) + "\" "
                        + "TDJournal=\"" + ApplicationHelper.formatDecimal(djTotal, 2) + "\" "
                        + "TPVoucher=\"" + ApplicationHelper.formatDecimal(pvTotal, 2) + "\" "
                        + "ClosingBalance=\"" + ApplicationHelper.formatDecimal(cls, 2) + "\" " + "/>\t");

            }
        }

        mtr.close();
    }

    // A null value becomes the unquoted SQL NULL. Otherwise each backslash and each single quote
    // is doubled and the result is wrapped in single quotes, so a'b\c becomes 'a''b\\c'.
    private static String sqlLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Cust_Ledger";
    }
}
