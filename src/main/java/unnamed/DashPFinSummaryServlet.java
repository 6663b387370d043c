/*
 * Renders a per-currency financial summary table for a date range, optionally limited to one user
 * and one location. renderPage first runs the access and module checks. It then reads the request
 * filters, turns them into quoted date literals and WHERE fragments, and splices those into one
 * SQL statement: an inner UNION computes each total from its own table, and an outer query sums
 * the branches per currency. Each result row becomes a table row whose cells link to detail pages
 * carrying the same filters, plus an unlinked cash balance. The HTML is built in a StringBuilder
 * and written only after the response headers are set.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the same path ending in .jsp reach this servlet, so links written either
 * way resolve here.
 */
@WebServlet(name = "Dash_PFinSummary", urlPatterns = {"/Dash_PFinSummary", "/Dash_PFinSummary.jsp"})
public class DashPFinSummaryServlet extends ApplicationServlet {

    // Lombok's SneakyThrows lets checked exceptions from the database and writer calls propagate
    // out of this method without a throws clause; because the page is written only at the end, a
    // failing query sends none of the table.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both checks run before any request filter is read or any SQL is built, so moving them
        // later would let the query run before access is decided.
        ApplicationHelper.checkAccess(request, response, session, db, 2);
        ApplicationHelper.checkModulePrivilege(request, session, db, "52", false, false);
                
        // Collects the whole page; nothing reaches the response until writeOutput at the end,
        // after the headers are set.
        StringBuilder sb=new StringBuilder();

        String Product="";
        String vendor="";
        String Supervisor="";
        String Operations="";
        String Requisitions="";
        String WorkOrder="";
        String ShopPackages="";   
        // Stays empty unless the request carries a UserID matching the pattern below; when empty,
        // no branch adds a user condition, because each one tests hasText first. The value goes in
        // unquoted, compared with UserID or, for journals, Issuedby. For example "-12" passes and
        // is used, while "12a" fails and leaves the filter off.
        String UserID="";
        // only numeric ids are put into the query
        if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "UserID"))
                && ApplicationHelper.getRequestParam(request, "UserID").matches("-?\\d+")){
            UserID=ApplicationHelper.getRequestParam(request, "UserID");
        }
        // Starts from the default location; when hasValue accepts the l parameter, its own value
        // is ignored and the session's company location id replaces the default.
        String LocationID= ApplicationHelper.getDefaultLocationId(request,session,db);
        if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "l"))){
            LocationID=session.getCompanyLocationId()+"" ;
        }
        // Only the presence of sd matters: it switches the first column from a hidden currency
        // cell to a visible Date column, in the header and in every row alike.
        int showDate=0;
        if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "sd"))){
            showDate=1;
        }
        // Empty when there is no location, otherwise a quoted LocationID equality; it is appended
        // to each of the four date clauses below, so every branch of the query shares one location
        // filter.
        String LocationAppend=ApplicationHelper.hasText(LocationID)?" and `LocationID`='"+LocationID+"'":"";
        String startDate = "", stopDate = "",   sDate= "",  sTime= "";
        String emptyDate = "";
        
        // The parameter is read only when present; any value isInvalidDate rejects is replaced
        // with today's date from getToday.
        if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "startDate"))){
            startDate=ApplicationHelper.getDateParam(request, session, "startDate");
        }
        if (ApplicationHelper.isInvalidDate(startDate)) {
            startDate = ApplicationHelper.getToday();
        }
        
        // Handled like the start date, then adjusted further below before it is quoted.
        if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "stopDate"))){
            stopDate=ApplicationHelper.getDateParam(request, session, "stopDate");
        }


        if (ApplicationHelper.isInvalidDate(stopDate)) {
            stopDate = ApplicationHelper.getToday();
        }
        
        // Working copies: a blank value or the literal text UTC_DATE() is replaced by getToday,
        // because once quoted below a function name would become a plain string literal instead of
        // a date.
        String vstartDate=startDate;
        String vstopDate=stopDate;
        if(ApplicationHelper.equalsOrBlank(startDate, "UTC_DATE()")) {  vstartDate= ApplicationHelper.getToday();}
        if(ApplicationHelper.equalsOrBlank(stopDate, "UTC_DATE()")) {  vstopDate= ApplicationHelper.getToday();}
        
        // Whenever DateUtils.isAfter reports today as after the stop date, the stop date becomes
        // today; the start date gets no such adjustment, so a range that began in the past is
        // stretched to end today.
        String toDate=ApplicationHelper.getToday();
        
        if(DateUtils.isAfter(toDate, vstopDate)){
            vstopDate=toDate;
        }
        // Quotes turn the dates into SQL string literals for the BETWEEN clauses; the loop later
        // strips them again to build the link parameters.
        startDate= "'"+vstartDate+"'" ;
        stopDate= "'"+vstopDate+"'" ;
        String DateAppend="";
        String DateCRAppend="";
        String DateWDAppend="";
        String DatePVAppend="";
        
        // The four clauses differ only in the date column: DateTime for quotations, invoices,
        // receipts, journals and expenses; DateCashReceived for banked cash; DateWithDrawn for
        // withdrawals; and Date for payment vouchers. BETWEEN includes both ends, and each clause
        // carries the location filter.
        DateAppend=" and `DateTime` BETWEEN "+startDate+" and "+stopDate+LocationAppend;
        DateCRAppend=" and `DateCashReceived` BETWEEN "+startDate+" and "+stopDate+LocationAppend;
        DateWDAppend=" and `DateWithDrawn` BETWEEN "+startDate+" and "+stopDate+LocationAppend;
        DatePVAppend=" and `Date` BETWEEN "+startDate+" and "+stopDate+LocationAppend;
        
            // The inner query is a UNION of thirteen SELECTs. Each is grouped by Currency and
            // fills exactly one of the thirteen total columns with its sum while the other twelve
            // stay zero. The outer query groups by Currency again and sums every column, yielding
            // one row per currency found in any branch. For example, invoices of 500 and receipts
            // of 300 in one currency arrive as two inner rows and leave as one row holding 500 and
            // 300. UNION matches columns by position, so a new total must sit at the same position
            // in every branch and in the outer select.
            String sql="\t\t\t "
                    + "select "
                    + "`Currency`\t\t\t"
                    + ",ifnull(sum( `Data`.`TotalQuotations` ),0) AS `TotalQuotations`\t\t\t"
                    + ",ifnull(sum( `Data`.`TotalInvoices` ),0) as `TotalInvoices`\t\t\t"
                    + ",ifnull(sum(`Data`.`TotalReceipts`),0) as `TotalReceipts`\t\t\t"
                    + ",ifnull(sum(`Data`.`TotalCashReceived`),0) AS `TotalCashReceived`\t\t\t"
                    + ",ifnull(sum(`Data`.`TotalPaidToBank`),0) AS `TotalPaidToBank`\t\t\t"
                    + ",ifnull(sum( `Data`.`TotalCreditJournals` ),0) as `TotalCreditJournals`\t\t\t"
                    + ",ifnull(sum(`Data`. `TotalDebitJournals` ),0) as `TotalDebitJournals`\t\t\t"
                    + ",ifnull(sum( `Data`.`TotalExpenses` ),0) as `TotalExpenses` "
                    + "\t\t\t,ifnull(sum( `Data`.`TotalExpensesBank` ),0) as `TotalExpensesBank` "
                    + "\t\t\t,ifnull(sum( `Data`.`TotalBankedCash`),0)  as `TotalBankedCash`"
                    + "\t\t\t\t,ifnull(sum( `Data`.`TotalBankWithdrawn`),0)  as `TotalBankWithdrawn`"
                    + "\t\t\t\t\t\t\t\t,ifnull(sum( `Data`.`TotalPVCash`),0)  as `TotalPVCash`"
                    + "\t\t\t\t,ifnull(sum( `Data`.`TotalPVBank`),0)  as `TotalPVBank`"
                    + "\t\t\t\t\t from ("
                    + "\t\t\t                      select "
                    + "                      `Currency`\t\t\t"
                    + ",ifnull(sum( `Total` + `Vat` ) ,0) AS `TotalQuotations` "
                    + "\t\t\t,0 AS `TotalInvoices`\t\t\t"
                    
                    + ",0 AS `TotalReceipts`\t\t\t"
                    + ",0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "    "
                    + ",0 AS `TotalBankWithdrawn`"
                    + "\t\t\t\t\t\t\t\t\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t\t\t\t"
                    + "FROM `invoicep`"
                    + "\t\t\twhere 1 >0 "
                    
                        +DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`\t\t"
                    + "\t\t\t"
                    + ""
                    + "                      union  select "
                    + "                      `Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,ifnull(sum( `Total` + `Vat` ),0) as `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "      \t\t,0 AS `TotalBankWithdrawn`"
                    
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank` "
                    
                    + "\t\t\tFROM `invoice`"
                    + "\t\t\twhere 1 >0 "
                         +DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`\t\t"
                    + "\t\t\t"
                    + ""
                    
                    + "\t\t\tunion  select "
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `receipts`"
                    + "\t\t\twhere 1 >0 "
                        +DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "" //Receipts
                    + "\t\t\tGROUP BY `Currency`\t\t\t"
                    + "\t\t\t"
                    + ""
                    
                    + "\t\t\tunion  select "
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `receipts`"
                    + "\t\t\twhere `PaymentMode`='0' "
                    + DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "" //Receipts
                    + "\t\t\tGROUP BY `Currency`\t\t\t"
                    + "\t\t\tunion  select "
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `receipts`"
                    + "\t\t\twhere `PaymentMode`='1' "
                        +DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + ""//Receipts
                    + "\t\t\tGROUP BY `Currency`\t\t\t"
                    + "\t\t\tunion SELECT "
                    + "\t\t\t\t\t\t"
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    
                    + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `journals`"
                    + "\t\t\tWHERE `Type`=1 "
                        +DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `Issuedby`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\t" //j
                    
                    + "\t\t\tunion SELECT "
                    + "\t\t\t\t\t"
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalDebitJournals`"
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `journals`"
                    + "\t\t\tWHERE `Type`=0 "
                        +DateAppend//j
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `Issuedby`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\t\t\t\t" //j
                    
                    + "\t\t\tunion SELECT "
                    + "\t\t\t\t\t"
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalExpenses`"
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `expensies`"
                    + "\t\t\twhere `Approved`=1 and `FundFrom`=0 " //e
                        +DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\tunion SELECT "
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalExpensesBank`"
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `expensies`" //e
                    + "\t\t\twhere `Approved`=1 and `FundFrom`=1 " 

                        +DateAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\t"
                    + "\t\t\tunion SELECT\t"
                    + "\t\t\t\t\t"
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses`"
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t, ifnull(sum( `Amount` ),0) as `TotalBankedCash`"
                    + "\t\t\t,0 AS `TotalBankWithdrawn` "
                    + "\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `bankedcash`"
                    + "\t\t\twhere `Approved`=1 and `FundSource`=0  "//b
                        +DateCRAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\t"
                    + "\t\t\tunion SELECT\t"
                    + "\t\t\t\t\t"
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived`"
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses`"
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash`"
                    + "\t\t\t,ifnull(sum( `Amount` ),0) as `TotalBankWithdrawn` "
                    + "\t\t\t"
                    + "\t\t\t,0 AS `TotalPVCash` "
                    + "  \t\t        ,0 AS `TotalPVBank`"
                    + "\t\t\t\t\t\t\t\t"
                    + "\t\t\tFROM `bankwithdraws`"
                    + "\t\t\twhere 1 >0 "
                        +DateWDAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + ""
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\tunion  select "
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived` "
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`"
                    
                    + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVCash`"
                    + "  \t\t        ,0 AS `TotalPVBank` "
                    + "\t\t\tFROM `pvoucher`" 
                    + "\t\t\twhere `Approved`=1 and `Mode`='0' "
                        +DatePVAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\t"
                    + "\t\t\tunion  select "
                    + "\t\t\t`Currency`"
                    + "\t\t\t,0 AS `TotalQuotations`"
                    + "\t\t\t,0 AS `TotalInvoices` "
                    + "\t\t\t,0 AS `TotalReceipts`"
                    + "\t\t\t,0 AS `TotalCashReceived` "
                    + "\t\t\t,0 AS `TotalPaidToBank`"
                    + "\t\t\t,0 AS `TotalCreditJournals` "
                    + "\t\t\t,0 AS `TotalDebitJournals` "
                    + "\t\t\t,0 AS `TotalExpenses` "
                    + "\t\t\t,0 AS `TotalExpensesBank` "
                    + "\t\t\t,0 AS `TotalBankedCash` "
                    + "\t\t\t,0 AS `TotalBankWithdrawn`\t\t\t"
                    
                    + "  \t\t        ,0 AS `TotalPVCash` "
                    + "\t\t\t,ifnull(sum( `Amount` ) ,0) AS `TotalPVBank`"
                    + "\t\t\tFROM `pvoucher`"
                    + "\t\t\twhere `Approved`=1 and `Mode`!='0' "
                        +DatePVAppend
                    +""
                    +(ApplicationHelper.hasText(UserID)?" and `UserID`="+UserID+"":"")
                    + "\t\t\tGROUP BY `Currency`"
                    + "\t\t\t"
                    + "\t\t\t"
                    + "\t\t\t"
                    + ") as `Data`"
                    
                    + " GROUP BY `Data`.`Currency`";

        // Plain UNION drops identical inner rows, but two branches can only coincide when each has
        // zero in its own column, so no total is lost. Branches without a fixed condition start
        // with where 1 >0 so every appended filter can begin with and.
        QueryResult qs=db.executeQuery(sql+"\t  ");
        // Opens the scrolling wrapper, the table and its header row; the header cells follow in
        // the same order as the body cells.
        ApplicationHelper.appendHtml(sb,"<div class=\"scrolldiv table-responsive\">"
                        + "<table class=\"table table-condensed table-striped table-hover \"   "
                        + " >"
                        + "<thead>"
                        + "<tr>");
        
        // A first header cell is emitted either way, so the header has as many columns as each
        // body row, which emits a matching first cell.
        if(showDate!=0){
            ApplicationHelper.appendHtml(sb, "<th>"+ApplicationHelper.getLabel(session, "Date")+"</th>");
        }else{
            ApplicationHelper.appendHtml(sb, "<th class='hide' ></th>");
        }
        
        // Header order must match the cell order in the loop: quotations, invoices, receipts, cash
        // received, paid to bank, credit and debit journals, cash and bank expenses, lodgements,
        // withdrawals, cash and bank payment vouchers, then the cash balance.
        ApplicationHelper.appendHtml(sb,"<th class='remove_c_ifempty'>"+session.getQuotationLabel()+"</th>"
                        + "<th class='remove_c_ifempty'>"+session.getInvoiceLabel()+"</th>"
                        + "<th class='remove_c_ifempty'>"+ApplicationHelper.getLabel(session, "Receipts")+"</th>"
                        + "<th class='remove_c_ifempty'>"+ApplicationHelper.getLabel(session, "Cash Received")+"</th>"
                        + "<th class='remove_c_ifempty'>"+ApplicationHelper.getLabel(session, "Paid To Bank")+"</th>"
                        + "<th class='remove_c_ifempty' title=\"Credit "+session.getJournalLabel()+"s\" "
                        + ">C. "+session.getJournalLabel()+"s</th>"
                        + "<th class='remove_c_ifempty' title=\"Debit "+session.getJournalLabel()+"s\" "
                        + ">D. "+session.getJournalLabel()+"s</th>"
                        + "<th class='remove_c_ifempty'>Expenses (Cash)</th>"
                        + "<th class='remove_c_ifempty'>Expenses (Bank)</th>"
                        + "<th class='remove_c_ifempty'  title=\"Bank Lodgements\">"+ApplicationHelper.getLabel(session, "Bank  Lodg.")+"</th>"
                        + "<th class='remove_c_ifempty' title=\"Bank Withdrawals\" >"+ApplicationHelper.getLabel(session, "Bank Withd.")+"</th>"
                      
                        + "  \n"
                            + "<th class='remove_c_ifempty'  title=\"Payment Voucher Cash\">"+ApplicationHelper.getLabel(session, "PVC")+"</th>"
                        + "<th class='remove_c_ifempty' title=\"Payment Voucher Bank\" >"+ApplicationHelper.getLabel(session, "PVB")+"</th>"
                        + "<th class='remove_c_ifempty'>"+ApplicationHelper.getLabel(session, "Cash Balance")+"</th>"
                        + "  \n"
                        + "</tr> </thead>"
                        + "<tbody>");
        
        
        int shows=0,class_odd =0; 
        // Each iteration reads one currency's summed totals; when no branch matches any rows, the
        // body stays empty and only the header is sent.
        while(qs.next()){
            if (class_odd == 1) {
                class_odd = 0;
            } else {
                class_odd = 1;
            }
           shows++;
           double CashBal=0;
           // Only cash-side figures enter the balance: cash received minus cash expenses, banked
           // cash and cash payment vouchers. For example, 1000 received, 200 expenses, 500 banked
           // and 100 in vouchers leave 200. Bank-side columns, quotations and invoices play no
           // part, and the result can be negative.
           CashBal=qs.getDouble("TotalCashReceived")- qs.getDouble("TotalExpenses")- qs.getDouble("TotalBankedCash") - qs.getDouble("TotalPVCash") ;
           double y=CashBal+0;

            String emptyDateView=ApplicationHelper.formatDate(session.dateFormat,emptyDate,"");
           
            ApplicationHelper.appendHtml(sb,"<tr class=\"trshown\">");
            if(showDate!=0){
            ApplicationHelper.appendHtml(sb,"<td>"+emptyDateView+"</td>");
            }else{
                // With the date column off, this hidden cell holds the row's currency code,
                // keeping the column count equal to the header's.
                ApplicationHelper.appendHtml(sb,"<td class='hide' >"+session.getCurrencyCode(qs.getInt("Currency"))+"</td>");
            }
         // Removes the quotes added for SQL so the link parameters carry bare dates.
         String  startDateView =startDate.replace("'", "")    ,
                stopDateView =stopDate.replace("'", "");
            
            // Dates go into the links in the session's date format, identical for every cell in
            // every row, so each link carries the range shown here.
            startDateView=ApplicationHelper.formatDate(session.dateFormat,startDateView,"");
            stopDateView=ApplicationHelper.formatDate(session.dateFormat,stopDateView,"");
            // Query-string pieces shared by most links: the row's numeric currency id, plus the
            // range, user and location filters; an empty UserID still yields an empty UserID
            // parameter.
            String Currency="&Currency="+qs.getInt("Currency");
            String ViewLocation="&startDate="+startDateView+"&stopDate="+stopDateView+"&UserID="+UserID+"&LocationID="+LocationID;
            String CurrencyText=session.getCurrencyCode(qs.getInt("Currency"));
                // Every cell links to a detail view with autosubmit=1 and the row's filters. Where
                // its query branch splits one table, the link adds a discriminator such as
                // PaymentMode for cash received and paid to bank, FundFrom for expenses, or PMode
                // for vouchers.
                ApplicationHelper.appendHtml(sb,"<td><a href='Sales_PInvoiceView.jsp?autosubmit=1"+Currency+""+ViewLocation+"' title='View Details'>"
                +ApplicationHelper.formatAmount(qs.getDouble("TotalQuotations"), CurrencyText)
                +"</a></td>");
               ApplicationHelper.appendHtml(sb,"<td><a href='Sales_InvoiceView.jsp?autosubmit=1"+Currency+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalInvoices"), CurrencyText)+"</a></td>");
           ApplicationHelper.appendHtml(sb,"<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+Currency+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalReceipts"), CurrencyText)+"</a></td>");
           ApplicationHelper.appendHtml(sb,"<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+Currency+"&PaymentMode=0"+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalCashReceived"), CurrencyText)+"</a></td>");
           ApplicationHelper.appendHtml(sb,"<td><a href='Sales_ReceiptView.jsp?autosubmit=1"+Currency+"&PaymentMode=1"+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalPaidToBank"), CurrencyText)+"</a></td>");
           // Journal links build their filters inline because their query branch filters on
           // Issuedby, so the user id is passed under that name, with Type=1 for credit and Type=0
           // for debit as in the query.
           ApplicationHelper.appendHtml(sb,"<td><a href='Sales_JournalView.jsp?autosubmit=1"+Currency+"&Type=1"+"&startDate="+startDateView+"&stopDate="+stopDateView+"&Issuedby="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalCreditJournals"), CurrencyText)+"</a></td>");
           ApplicationHelper.appendHtml(sb,"<td><a href='Sales_JournalView.jsp?autosubmit=1"+Currency+"&Type=0"+"&startDate="+startDateView+"&stopDate="+stopDateView+"&Issuedby="+UserID+"&LocationID="+LocationID+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalDebitJournals"), CurrencyText)+"</a></td>");
           
           
           ApplicationHelper.appendHtml(sb,"<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+Currency+"&FundFrom=0"+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalExpenses"), CurrencyText)+"</a></td>");
           ApplicationHelper.appendHtml(sb,"<td><a href='Fin_ExpenseView.jsp?autosubmit=1"+Currency+"&FundFrom=1"+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalExpensesBank"), CurrencyText)+"</a></td>");
           // Lodgement and withdrawal links carry only the shared currency, range, user and
           // location filters, with no extra discriminator.
           ApplicationHelper.appendHtml(sb,"<td><a href='Fin_BankedCashView.jsp?autosubmit=1"+Currency+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalBankedCash"), CurrencyText)+"</a></td>");
           ApplicationHelper.appendHtml(sb,"<td><a href='Fin_BankWithdrawView.jsp?autosubmit=1"+Currency+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalBankWithdrawn"), CurrencyText)+"</a></td>");
         
             ApplicationHelper.appendHtml(sb,"<td><a href='PVoucher_View.jsp?autosubmit=1"+Currency+"&PMode=0"+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalPVCash"), CurrencyText)+"</a></td>");
           ApplicationHelper.appendHtml(sb,"<td><a href='PVoucher_View.jsp?autosubmit=1"+Currency+"&PMode=1"+""+ViewLocation+"' title='View Details'>"+ApplicationHelper.formatAmount(qs.getDouble("TotalPVBank"), CurrencyText)+"</a></td>");
          // The balance has no link because it is derived from four columns rather than read from
          // one table.
          ApplicationHelper.appendHtml(sb,"<td>"+ApplicationHelper.formatAmount(CashBal, CurrencyText)+"</td>");
           ApplicationHelper.appendHtml(sb,"</tr>");
        }
            // Closes the table markup even when the loop produced no rows.
            ApplicationHelper.appendHtml(sb,"</tbody>"
                        + "</table>"
                        + "</div>");
            // The result set is closed once every row has been rendered, before the response is
            // written.
            qs.close();
        
        // Headers are set before getWriter and writeOutput, because headers set after the body is
        // committed may no longer take effect; the five-minute cache applies only when the
        // session's useCache flag is on.
        ApplicationHelper.setHtmlHeaders(response);
        if(session.useCache){ApplicationHelper.setCache5Minutes(response);}
        ApplicationHelper.writeOutput(response.getWriter(), sb);

    }

    @Override
    public String getServletInfo() {
        // Returns the same name the WebServlet annotation gives this servlet.
        return "Dash_PFinSummary";
    }

}
