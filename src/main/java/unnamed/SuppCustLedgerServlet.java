/*
 * Builds a combined running ledger for one supplier and one customer over a date range, as an HTML
 * table when rpMode is 1 or as XML when it is 2, and shows a selection form for any mode other
 * than 1 to 5. Modes 1, 2 and 3 share one path. It checks that both records can be found, with the
 * customer limited to the current user unless a permission is held. It then sums a brought-forward
 * balance from the latest earlier transaction on each side and merges supplier journals, vouchers,
 * invoices, receipts and customer journals into one date-ordered list. It walks that list, keeping
 * a running balance and totals. All output is gathered in one StringBuilder that is passed to
 * ApplicationHelper.renderPage at the end.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

/**
 *  Combine The supplier and Customer ledgers to view contract summary
 */
@WebServlet(name = "Supp_Cust_Ledger", urlPatterns = {"/Supp_Cust_Ledger", "/Supp_Cust_Ledger.jsp"})

public class SuppCustLedgerServlet extends ApplicationServlet {
     
    // Entry point for every request to either URL pattern; @SneakyThrows lets the checked
    // exceptions from the query and validation calls leave the method without a throws clause.
    @Override
    @SneakyThrows
     public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  
    {         
        // Login is checked before any parameter is read, so an anonymous request never reaches the
        // queries below.
        ApplicationHelper.checkLogin(request, response, session, db);
 
        // Access check for this page, run with the given access code and the flag set to true; it
        // runs before the mode is looked at, so it covers both the form and the report modes.
        ApplicationHelper.checkAccess(request, session, db, "246", true);
      
        // The script name is used only by the form branch, for the hidden fields, the submit
        // button and the id of the result target that the pickers clear.
        String scriptname = ApplicationHelper.getScriptName(request);
                  
        String pageTitle = "";
        StringBuilder response_str = new StringBuilder();
        // rpMode selects the branch below: 1 gives the HTML report, 2 gives the XML report, 3 runs
        // the same queries, 4 and 5 append nothing, and any other value, including a missing
        // parameter if getIntParam returns 0 for it, shows the form.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
            switch (mode) {
                //Check that the supplier and customer are valid.
                case 1:
                // Cases 1, 3 and 2 fall through to one shared body, so each `if (mode == …)` check
                // further down decides which markup, if any, is added.
                case 3:
                case 2:
                    String SupplierID = ApplicationHelper.getParam(request, "SupplierID");
                    String CustomerID = ApplicationHelper.getParam(request, "CustomerID");

                    // A blank ID stops the request with a ValidationException whose text uses the
                    // session's own label for a supplier or customer, before any SQL is built.
                    if (ApplicationHelper.isBlankParam(SupplierID)) throw new ValidationException(session.getSupplierLabel() + " not specified");
                    if (ApplicationHelper.isBlankParam(CustomerID)) throw new ValidationException(session.getCustomerLabel() + " not specified");

                    // The IDs are placed inside quoted SQL literals
                    SupplierID = escapeSql(SupplierID);
                    // Both IDs must be escaped before they are put into the queries below, because
                    // each query places them between single quotes.
                    CustomerID = escapeSql(CustomerID);
                                
                    // The supplier lookup only checks that the record exists; it has no user
                    // filter like the customer lookup has.
                    String sql_ = " select * from `suppliers`  where  `ID`='" +  SupplierID + "'";  
                    QueryResult ds_ = null; 
                    ds_= db.query(sql_);
                    
                    // Calling next() here also leaves ds_ on the supplier row, which the mode 1
                    // detail panel reads near the end. When there is no row, a message goes into
                    // the reply and the method returns without calling renderPage.
                    if (!ds_.next()) {
                          session.setMessage("You are not allowed to view info for the specified record");
                          ApplicationHelper.appendReply(response_str, session, null);
                          return;
                    }
                               
                          sql_= " select * from `customers`  where  `ID`='" +  CustomerID + "'";  
                       
                          // Without permission 80, the customer must belong to the logged-in user,
                          // so a customer owned by someone else gives the same "not allowed" reply
                          // as a missing one.
                          if (!session.hasPermission(80)) {
                              sql_ = sql_ + " and `UserID`=" + session.getUserId();
                          }                       
                          QueryResult cust_ = db.query(sql_);
                          // As with the supplier, next() leaves cust_ on its row for the later
                          // detail panel, and a failed lookup returns early.
                          if (!cust_.next()) {
                                session.setMessage("You are not allowed to view info for the specified record");
                                ApplicationHelper.appendReply(response_str, session, null);
                                return;
                          }
                                    
                            String txt = "";
                            String typ = "";
                            // The start and stop dates come from the request or the session
                            // through ApplicationHelper. They are escaped below for SQL, and the
                            // raw values are shown in the mode 1 summary.
                            String FromDate = ApplicationHelper.getStartDate(request, session);

                            String ToDate = ApplicationHelper.getStopDate(request, session);
                            // The dates are placed inside quoted SQL literals as well
                            String From = escapeSql(FromDate);
                            // From is the boundary for two things: rows before it make up the
                            // brought-forward balance, and rows from it to To, inclusive, make up
                            // the period listing.
                            String To = escapeSql(ToDate);
                            //First get the supplier ledger summary.
                            // Brought Forward 
                             double Balance = 0;    

                             String date =""; 
                             String Date_=""; 
                             // Supplier side of the brought-forward balance. It unions credit
                             // journals (Type 1), debit journals (Type 0) and payment vouchers not
                             // tied to a supplier journal, all dated before From. It then keeps
                             // only the newest row and uses its stored SCurrentBal rather than
                             // adding up amounts. Amounts are converted with ToGCRate, but only
                             // Balance and Date are read from this result.
                             String SQL = " select * from (  select `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `SCurrentBal` as `Balance`  from `supp_journals` where `Type`='1' and  `SupplierID`= '" + SupplierID + "'  and `DateTime` <'" +  From + "' " +
                                        " Union " +
                                        " select `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                        + " from `supp_journals` where `Type`='0' and  `SupplierID`= '" +   SupplierID + "'  and `DateTime` <'" +  From + "' " +
                                        " Union " +      
                                        " select TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` " +
                                        " from `pvoucher` where `SupplierID`= '" + SupplierID + "' and `SupplierJournalID`=0 and `DateRegistered` < '" + From + "' " +
                                        " ) as `Data` order by `Data`.`DateTime` DESC limit 1";       

                            QueryResult bal_ = db.query(SQL);
                            // If the supplier has nothing before From, Balance stays 0 and Date_
                            // stays empty, and the date choice below depends on that.
                            if (db.countRows(bal_) > 0) {

                                bal_.next();                        
                                // The balance read here is the running balance stored on that
                                // transaction, so it is taken to already include all earlier
                                // supplier activity.
                                Balance = bal_.getDoubleByLabel("Balance");

                                txt = "Balance Brought Forward from " + bal_.getString("Date");
                                Date_ = bal_.getString("Date");  
                            } 
                            bal_.close();  
                            
                            
                            //For the customer
                            double CBalance = 0;    
                             
                            String Date_1=""; 
                            // Customer side of the brought-forward balance. It unions invoices
                            // (Debit is Total plus Vat), receipts, credit and debit journals, and
                            // payment vouchers for the customer, all before From. Ties on DateTime
                            // go to the higher Type number, so a voucher (5) wins over an invoice
                            // (1) that has the same timestamp.
                            String SQL_ = " select * from (  select 1 as `Type`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, '" + session.getInvoiceLabel() + "' as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `invoice` where `CustomerID`= '" + CustomerID + "'" +          "   and `DateLastEdited` <'" + From+ "' " +
                                        " Union " +

                                        " select 2 as `Type`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,')'),CONCAT('Reciept(Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` " +
                                        " from `receipts` where `CustomerID`= '" + CustomerID + "'" +          "   and `DateLastEdited` <'" +From+ "' " +
                                        " Union " +    
                                        " select 3 as `Type`,`DateTime`, Date(`DateTime`) as `Date`, CONCAT('Credit " +session.getJournalLabel() +  ": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                       + " from `journals` where `Type`='1' and  `CustomerID`= '" +  CustomerID + "'" +  "  and `DateTime` <'" + From+ "' " +
                                        " Union " +    
                                        " select 4 as `Type`, `DateTime`, Date(`DateTime`) as `Date`,  CONCAT('Debit " +session.getJournalLabel() +": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `journals` where `Type`='0' and  `CustomerID`= '" + CustomerID + "'" +          "   and `DateTime` <'" + From+ "' " +
                                        " Union " +   
                                        " select 5 as `Type`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `pvoucher` where `CustomerID`= '" + CustomerID + "' and `SupplierJournalID`=0 and `DateRegistered` < '" + From + "' " +
                                        " ) as `Data` order by `Data`.`DateTime` DESC ,`Data`.`Type` DESC limit 1";       

                            QueryResult bal_1 = db.query(SQL_);
                            // As on the supplier side, no earlier customer activity leaves
                            // CBalance at 0 and Date_1 empty.
                            if (db.countRows(bal_1) > 0) {

                                bal_1.next();                        
                                CBalance = bal_1.getDoubleByLabel("Balance");

                                txt = "Balance Brought Forward from " + bal_1.getString("Date");
                                Date_1 = bal_1.getString("Date");  
                            } 
                            // Both brought-forward result sets are closed here; only their
                            // balances and dates are carried forward.
                            bal_1.close();  

                    // The two stored balances are added to give one opening figure. For example, a
                    // supplier balance of 150 and a customer balance of -40 give a combined 110.
                    double Balance_ = Balance + CBalance;
                    String Date__ = "";
                    // Picks the date shown as the brought-forward date. If the customer has no
                    // date, the supplier date is used, even when it is empty. If both exist and
                    // the customer date is after the supplier date, the earlier supplier date is
                    // used. Otherwise the customer date is used. When both are empty the result is
                    // an empty string.
                    if (Date_1.isEmpty() || (!Date_.isEmpty() && DateUtils.isAfter(Date_1, Date_))) {
                        Date__ = Date_;
                    } else {
                         Date__ = Date_1;
                    }
                    // This text is what the opening row shows in both output formats. It replaces
                    // whatever the two lookups set txt to.
                    txt = "Balance Brought Forward from " + Date__;
                      
                            // Period listing for From to To. BETWEEN includes both ends. The rows
                            // are supplier credit journals (Type -1), supplier debit journals (0),
                            // supplier vouchers (-2), and customer invoices, receipts, credit and
                            // debit journals and vouchers (1 to 5). Details names the printer page
                            // that the reference link opens. Sorting by DateTime and then Type
                            // puts supplier rows before customer rows that share a timestamp.
                            SQL = " select * from (  select -1 as `Type`, 'Supp_JournalPrinter.jsp' as `Details`,`DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `SCurrentBal` as `Balance`  from `supp_journals` where `Type`='1' and  `SupplierID`= '" + SupplierID + "' and `DateTime` BETWEEN '" +  From + "'  and '" +  To + "'" +
                                        " Union " +
                                        " select 0 as `Type`, 'Supp_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`, concat(`Date`,' ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` "
                                        + " from `supp_journals` where `Type`='0' and  `SupplierID`= '" +   SupplierID + "' and `DateTime` BETWEEN '" +  From + "'  and '" +  To + "'" +
                                        " Union " +      
                                        " select -2 as `Type`, 'PVoucher_Printer.jsp' as `Details`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `SCurrentBal` as `Balance` " +
                                        " from `pvoucher` where `SupplierID`= '" + SupplierID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + From + "'  and '" + To + "'" +
                                        " Union " +
                                        " select 1 as `Type`, 'Sales_InvoicePrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`, concat('" + session.getInvoiceLabel() + "', ' on: ',`DateTime`) as `Description`, `ID` as `RefNo`, (`Total`+`Vat`)*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `invoice` where `CustomerID`= '" + CustomerID + "' and `DateLastEdited` BETWEEN '" + From + "' and '" + To + "'" +
                                        " Union " +
                                        " select 2 as `Type`,  'Sales_ReceiptPrinter.jsp' as `Details`, `DateLastEdited` as `DateTime`, Date(`DateLastEdited`) as `Date`,if(`BankAccID` is Null or `BankAccID`=0,CONCAT('Payment Receipt (',`Purpose`,' on: ',`DateTime`,' )'),CONCAT('Reciept( on: ',`DateTime`,' Paid to Bank ',ifnull(`BankDate`,''),' : ',`Purpose`,')')) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `receipts` where `CustomerID`= '" + CustomerID + "' and `DateLastEdited` BETWEEN '" + From + "' and '" + To + "'" +
                                        " Union " +
                                        " select 3 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`, CONCAT('Credit " + session.getJournalLabel() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, 0 as `Debit`,  `Amount`*`ToGCRate` as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `journals` where `Type`='1' and  `CustomerID`= '" + CustomerID + "' and `DateTime` BETWEEN '" + From + "'  and '" + To + "'" +
                                        " Union " +
                                        " select 4 as `Type`,  'Sales_JournalPrinter.jsp' as `Details`, `DateTime`, Date(`DateTime`) as `Date`,  CONCAT('Debit " + session.getJournalLabel() + ": ',`Remarks`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `journals` where `Type`='0' and  `CustomerID`= '" + CustomerID + "' and `DateTime` BETWEEN '" + From + "'  and '" + To + "'" +
                                        " Union " +
                                        " select 5 as `Type`, 'PVoucher_Printer.jsp' as `Details`, TIMESTAMP(concat(`DateRegistered`,' ',`DateRegistered_`)) as `DateTime`, `DateRegistered` as `Date`,  CONCAT('Payment Voucher: on ',`Date`,' ',`Purpose`) as `Description`, `ID` as `RefNo`, `Amount`*`ToGCRate` as `Debit`,  0 as  `Credit`, `CurrentBal` as `Balance` "
                                        + " from `pvoucher` where `CustomerID`= '" + CustomerID + "' and `SupplierJournalID`=0 and `DateRegistered` BETWEEN '" + From + "'  and '" + To + "'" +
                                        " ) as `Data` order by `Data`.`DateTime` ASC, `Data`.`Type` ASC";                    

                            // row counts the listed transactions and becomes the SN attribute and
                            // the Total Transactions figure. cl switches between 0 and 1 on each
                            // row.
                            int row = 0;
                            int cl = 0;
                            // dbt and cdt add up the period's debits and credits. cob holds the
                            // balance carried down, which stays equal to the opening balance when
                            // the period has no rows.
                            double dbt = 0.0, cdt=0.0, cob = 0.0;

                            // From here on, Balance is the combined running balance, starting at
                            // the summed brought-forward figure rather than at the supplier's own
                            // figure.
                            Balance = Balance_;
                            cob = Balance;        

                            QueryResult ds = db.query(SQL);

                            // Mode 1 opens a sortable, scrollable table. The st attributes on the
                            // header cells are passed through to the table sorter unchanged.
                            if (mode==1){
                           ApplicationHelper.append(response_str, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                                        + "<thead>"
                                        + "<tr>"
                                        + "<th st=\"3\">" + ApplicationHelper.translate(session , "Date") + "</th>"
                                        + "<th st=\"0\">" + ApplicationHelper.translate(session , "Description") + "</th>"
                                        + "<th st=\"0\">" + ApplicationHelper.translate(session , "Ref No") + "</th>"
                                        + "<th st=\"2\">" + ApplicationHelper.translate(session , "Debit") + "</th>"
                                        + "<th st=\"2\">" + ApplicationHelper.translate(session , "Credit") + "</th>"
                                        + "<th st=\"2\">" + ApplicationHelper.translate(session , "Balance") + "</th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody>");
                         }

                            // Mode 2 wraps every Result element and the closing Totals element in
                            // a single data root.
                            if (mode ==2) {
                                ApplicationHelper.append(response_str, "<data>");
                            }

                            // The opening row appears only when the combined balance is not zero;
                            // a zero balance adds no row at all. It is coloured red when negative
                            // and green otherwise.
                            if (Balance != 0) {       
                                String clss = "green";
                                if (Balance < 0) {
                                    clss = "red";
                                } 
                            
                                if (mode ==1){
                                ApplicationHelper.append(response_str, "<tr><td></td><td>" +  txt + "</td>"                          
                                        + "\t          <td></td>"
                                        + "\t\t  <td class=\"red\"></td> \n"
                                        + "<td class=\"green\"></td> \n"  
                                        + "<td class=\"" + clss +"\">" + ApplicationHelper.formatAmount(Balance, session.getCurrency())  + "</td>   " 
                                        + "</tr>");}

                                // In the XML opening row, SN is 0 because no period row has been
                                // read yet, and Date, RefNo, Debit and Credit are left empty.
                                if (mode ==2) {
                                    ApplicationHelper.append(response_str, "<Result SN=\"" +   row + "\" "
                               + "Date=\"" + "" + "\" \n"
                               + "Description=\"" + txt + "\" "                          
                               + "RefNo=\"" + "" + "\" \n"
                               + "Debit=\"" + "" + "\" \n"
                               + "Credit=\"" + "" + "\"\n"
                                        + "Currency=\" " + session.getCurrency() + "\" "                          
                               + "Balance=\"" +  ApplicationHelper.formatNumber(Balance)+ "\" "
                               + "class=\"" + clss +"\" "                   
                                        + "/>\t");
                                }
                            }

                            // Each period row changes the running balance by credit minus debit.
                            // For example, an opening balance of 110 followed by a debit of 30 and
                            // then a credit of 5 gives 80 and then 85.
                            while (ds.next()) {
                                if ((cl % 2) == 1) {
                                    cl = 0;
                                } else {
                                    cl = 1;
                                }
                                row++;
                                String clas = "green";

                                // Totals are summed before the balance update, from the same
                                // Credit and Debit columns, so Total Credit minus Total Debit
                                // always equals the carried-down balance minus the opening
                                // balance.
                                cdt = cdt + ds.getDoubleByLabel("Credit");
                                dbt = dbt + ds.getDoubleByLabel("Debit");

                                Balance = (Balance + ds.getDoubleByLabel("Credit"))
                                        - ds.getDoubleByLabel("Debit");
                                cob = Balance;
                                // Only the balance cell's colour depends on its sign; in the HTML
                                // rows the debit cells are always red and the credit cells always
                                // green.
                                if (cob < 0) {
                                    clas = "red";
                                }  
                                if (mode ==1){
                                ApplicationHelper.append(response_str, "<tr><td>" + ds.getString("Date") + "</td>"
                                        + "<td>" + ApplicationHelper.escapeHtml(ds.getString("Description")) + "</td>"                          
                                        + "\t          <td>" + (ds.getString("Details").isEmpty()?ds.getString("RefNo"):"<a onclick=\"loadPrintPop('" + ds.getString("Details") + "?ID=" + ds.getString("RefNo")  + "&rto=1','" + ApplicationHelper.translate(session,"Transaction Details") + ":" + ds.getString("RefNo") +"')\"" 
                                                + "title=\"" + ApplicationHelper.translate(session,"View Transaction Details") + ": ID=" + ds.getString("RefNo") + "\" "                                               
                                                + " >" + ds.getString("RefNo") + "</a>" ) + "</td>"
                                        + "\t\t  <td class=\"red\">" + ApplicationHelper.formatAmount(ds.getDoubleByLabel("Debit"),session.getCurrency()) + "</td> \n"
                                        + "<td class=\"green\">" + ApplicationHelper.formatAmount(ds.getDoubleByLabel("Credit"),session.getCurrency()) + "</td> \n"
                                        + "<td class=\"" + clas +"\">" + ApplicationHelper.formatAmount(Balance,session.getCurrency())  + "</td>   "                          
                                        + "</tr>");}
                                
                               // In the XML rows the description is passed through escapeXml and
                               // the amounts through formatNumber, and Details is included so the
                               // client can build its own link.
                               if (mode ==2) {
                                    ApplicationHelper.append(response_str, "<Result SN=\"" +   row + "\" "
                                        + "Details=\"" + ds.getString("Details") + "\" "
                                        + "Date=\"" + ds.getString("Date") + "\" "
                                        + "Description=\"" + ApplicationHelper.escapeXml(ds.getString("Description")) + "\" "                          
                                        + "RefNo=\"" + ds.getString("RefNo") + "\" "
                                        + "Debit=\"" + ApplicationHelper.formatNumber(ds.getDoubleByLabel("Debit")) + "\" "
                                        + "Credit=\"" + ApplicationHelper.formatNumber(ds.getDoubleByLabel("Credit")) + "\" "
                                         + "Currency=\" " + session.getCurrency() + "\" "                          
                                        + "Balance=\"" +  ApplicationHelper.formatNumber(Balance)+ "\" "
                                        + "class=\"" + clas +"\" "
                                        + "/>\t");
                               }
                            }
                    // The period result set is released after the loop; the supplier and customer
                    // cursors opened earlier stay open because the summary still reads from them.
                    ds.dispose();
                    // The mode 1 footer has three panels: the supplier row, the customer row, and
                    // a summary with the date range, an optional brought-forward line, the
                    // transaction count, the debit and credit totals, and the carried-down
                    // balance.
                    if (mode ==1){                          
                        ApplicationHelper.append(response_str, "</tbody></table></div>");

                         //Append Report text
                        ApplicationHelper.append(response_str, "<div class=\"col-sm-4\" >"
                                + "          <table class=\"table table-condensed table-striped table-hover\" ><tr><td>"+ ApplicationHelper.translate(session , session.getSupplierLabel() ) + "-ID" + ":</td>"
                                + "<td>" +  ds_.getString("ID") + "</td>"
                                + "</tr>"    
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Contact Name") + " :</td>"
                                + "<td>" + ds_.getString("ContactName") + "</td>"
                                + "</tr>"                           
                                + "<tr>"
                                + "<td>"+ ApplicationHelper.translate(session, "Company Name") + ":</td>"
                                + "<td>" + ds_.getString("CompanyName") + "</td>"
                                + "</tr>"                          
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Address") + ":</td>"
                                + "<td>" +  ds_.getString("Address") + "</td>"
                                + "</tr>"               
                                + "<tr>"
                                 + "<td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>"
                                + "<td>" + ds_.getString("MobileNumber") + "</td>"
                                + "</tr>"
                                + "</table>"
                                + "</div>"
                                + "<div class=\"col-sm-4\" >"
                                + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, session.getCustomerLabel() ) + "-ID" + ":</td>"
                                + "<td>" + cust_.getString("ID") + "</td>"
                                + "</tr>"    
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, session.getCustomerNameLabel()) + " :</td>"
                                + "<td>" + ApplicationHelper.toDisplay(cust_.getString("Title")) + " " + cust_.getString("FirstName") + " " + cust_.getString("LastName") + "</td>"
                                + "</tr>"                           
                                + "<tr>"
                                + "<td>"+ ApplicationHelper.translate(session, session.getCustomerCompanyLabel()) + ":</td>"
                                + "<td>" +   cust_.getString("CompanyName") + "</td>"
                                + "</tr>"                          
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Address") + ":</td>"
                                + "<td>" + cust_.getString("Address") + "</td>"
                                + "</tr>"               
                                + "<tr>"
                                 + "<td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>"
                                + "<td>" + cust_.getString("MobileNumber") + "</td>"
                                + "</tr>"
                                + "</table>"
                                + "</div>"
                                + "<div class=\"col-sm-4\" >"
                                + "          <table class=\"table table-condensed table-striped table-hover\" >"
                                + "<tr>"
                                + "<td    >" + ApplicationHelper.translate(session , "Duration of time") + ":</td>"
                                + "<td class=\"bold\" >" + FromDate + "  TO  "+ ToDate + "</td>"
                                + "</tr>"                         
                                + ((Balance_ != 0 )? "             <tr><td>" + ApplicationHelper.translate(session , "Balance Brought Forward") + ":</td>"
                                + "<td class=\"bold\" >" +  ApplicationHelper.formatAmount(Balance_, session.getCurrency())  + "</td>"
                                + "</tr>" :"")

                                + "<tr>"
                                + "<td    >" + ApplicationHelper.translate(session , "Total Transactions") + ":</td>"
                                + "<td class=\"bold\" >" + ApplicationHelper.formatNumber(row) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session , "Total Debit") + ":</td>"
                                + "<td class=\"bold\" >" +  ApplicationHelper.formatAmount(dbt, session.getCurrency())  + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session , "Total Credit") + ":</td>"
                                + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(cdt, session.getCurrency()) + "</td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session , "Balance Carried Down") + ":</td>"
                                + "<td class=\"bold\" >" + ApplicationHelper.formatAmount(cob, session.getCurrency()) + "</td>"
                                + "</tr>"
                                + "</table>"
                                + "</div>"); 
                    }         

                            // The XML totals repeat the summary figures. The brought-forward
                            // balance uses formatNumber, while the debit, credit and carried-down
                            // figures use formatFixed with two decimals. Clients read the
                            // attribute names exactly as written, including baalancebroughtforward
                            // and BalanceC_O.
                            if (mode ==2) {
                              ApplicationHelper.append(response_str, "<Totals \n   "  
                             + "\t\tbaalancebroughtforward=\"" + ApplicationHelper.formatNumber(Balance_) + "\" "
                             + "   \t\tTotalTransactions=\"" + ApplicationHelper.formatNumber(row) + "\" "
                             + "TotalDebit=\"" + ApplicationHelper.formatFixed(dbt,2) + "\" "
                             + "TotalCredit=\"" + ApplicationHelper.formatFixed(cdt,2)+ "\" "
                             + "BalanceC_O=\"" +ApplicationHelper.formatFixed(cob,2)+ "\" "
                             + "Currency=\"" + session.getCurrency() + "\" "                          
                             + "   \n"
                             + "   />"
                             + "</data>");  

                        // The supplier and customer cursors are disposed here, inside the mode 2
                        // branch, once the report has been written.
                        ds_.dispose();  
                        cust_.dispose();
                    }
                    break;
                    
                    case 4:
                    case 5:    
                    
                    break;
                // The form branch: hidden fields with no extra values, a supplier picker and a
                // customer picker, start and stop date inputs, and a submit button labelled "Get
                // Ledger".
                default:
                                                 
                        ApplicationHelper.writeHiddenFields(response_str, session, scriptname, new String [] { });  

                       // Each picker's onchange callback empties the element with id scriptname
                       // plus "datatarget", so a report already shown is cleared as soon as either
                       // party changes.
                       ApplicationHelper.writePicker(response_str, session, "supplierpicker", "SupplierID", ApplicationHelper.translate(session , session.getSupplierLabel()) + "-ID",  new String []{"onchangecallback", "$('#" + scriptname + "datatarget" + "').empty();"});
                       ApplicationHelper.writePicker(response_str, session, "customerpicker", "CustomerID", ApplicationHelper.translate(session , session.getCustomerLabel()) + "-ID",  new String []{"onchangecallback", "$('#" + scriptname + "datatarget" + "').empty();"});

                        // These date inputs are expected to supply the values that getStartDate
                        // and getStopDate read when the report is requested.
                        ApplicationHelper.addDateRangeInputs(response_str, session);
                  
                      ApplicationHelper.writeSubmitButton(response_str, session, scriptname, ApplicationHelper.translate(session , "Get Ledger")
                      );
                                       
               break;
                }
               // The title is built from the session's supplier and customer labels and is
               // translated when the page is rendered.
               pageTitle = session.getSupplierLabel() + "-" + session.getCustomerLabel() + " Contract Ledger";
              
               // Every branch that does not return early ends here, and mode is passed along with
               // the gathered markup so the rendering can vary by mode.
               ApplicationHelper.renderPage(request, response, db, session,   ApplicationHelper.translate(session , pageTitle), response_str, mode);
    }
   
    // Returns the same name used in the servlet annotation.
    @Override
    public String getServletInfo() {
        return "Supp_Cust_Ledger";
    }

    // Keeps backslashes and quotes in a value from ending a quoted SQL literal
    private static String escapeSql(String value) {
        // Every backslash is doubled and every single quote is doubled. For example, O'Brien
        // becomes O''Brien and a\b becomes a\\b, so the value stays inside the quotes it is placed
        // in.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

}
