/*
 * Renders a two-column table of totals: what customers and suppliers owe and are owed, plus
 * product and raw-material stock values. Six aggregate queries run one after another, each reusing
 * rs and reading its single row into a local total. Label and value rows are then appended, built
 * from localized words, session labels and the session currency symbol. The two stock rows appear
 * only when the session reports the matching stock feature as 1, although both stock queries
 * always run. Headers are set after the table is built, with a five-minute cache when the session
 * enables it.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_GenFinSummary", urlPatterns = {"/Dash_GenFinSummary", "/Dash_GenFinSummary.jsp"})
public class FinSummaryServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // This checkAccess call passes no numeric level, unlike the call in the expense list.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "86", false, false);

        StringBuilder sb = new StringBuilder();
        String html = "";
        ApplicationHelper.getScriptName(request);
        QueryResult rs;

        // Both header cells are empty. Each body row puts a label in the first column and a
        // formatted amount in the second.
        ApplicationHelper.appendHtml(sb, "\t\t<table  class=\"table table-condensed table-striped table-hover\"   >  \n"
                + "<thead>  \t <tr>\t\t\t\t\n"
                + "<th></th><th></th></tr> \n"
                + "</thead><tbody>");

        double OmvalueIn = 0;
        double OmvalueOut = 0;
        double stockValue = 0;

        double pointsValueIn = 0;
        double pointsValueOut = 0;

        double customerPay = 0;
        double customerCredit = 0;
        double rawStockValue = 0;
        double supplierPay = 0;
        double supplierCredit = 0;

        //--------------------------------------------------#CUSTOMER PAY (Customers Debt)-----------------------------------------------------------------------		        
        rs = db.executeQuery(" select ifnull(sum(abs(`CurrentBal`)),0) as `CustomerPay` from `customers` where   `CurrentBal` < 0");
        // An aggregate with no GROUP BY returns exactly one row, so a single next() reaches it,
        // and ifnull gives 0 when no balance matches. For customer balances of -50, -20 and 30,
        // CustomerPay is 70.
        rs.next();
        customerPay = rs.getDouble("CustomerPay");

        //--------------------------------------------------#SUPPLIER PAY (Suppliers Debt)-----------------------------------------------------------------------
        rs = db.executeQuery(" select ifnull(sum(abs(`SCurrentBal`)),0) as `SupplierPay` from `suppliers` where   `SCurrentBal` < 0 ");
        rs.next();
        // Supplier balances use the same sign split on SCurrentBal: the sum of the absolute values
        // of the negative balances.
        supplierPay = rs.getDouble("SupplierPay");

        //--------------------------------------------------#CUSTOMER CREDIT (Customers Owed)-----------------------------------------------------------------------		        
        rs = db.executeQuery(" select ifnull(sum(abs(`CurrentBal`)),0) as `CustomerCredit` from `customers` where   `CurrentBal` > 0 ");
        rs.next();
        // The same balances of -50, -20 and 30 give CustomerCredit 30, since only positive
        // balances count here.
        customerCredit = rs.getDouble("CustomerCredit");

        //--------------------------------------------------#SUPPLIER CREDIT (Suppliers Owed)-----------------------------------------------------------------------
        rs = db.executeQuery(" select ifnull(sum(abs(`SCurrentBal`)),0) as `SupplierCredit` from `suppliers` where   `SCurrentBal` > 0 ");
        rs.next();
        // Sums the positive supplier balances, mirroring the customer credit query.
        supplierCredit = rs.getDouble("SupplierCredit");

        //-------------------------------------------#Total Stock-----------------------------------------------------------			
        rs = db.executeQuery("SELECT ifnull(sum(`stocks`.`UnitCostPrice`*`stocks`.`UnitsInStock`*`stocks`.`ToGCRate`),0) as `StockValue`  , " + SqlBuilder.productStockCountQuery(null));
        // Each stock line contributes unit cost times units in stock times ToGCRate. For example,
        // cost 2.5, 4 units and rate 1.0 add 10. productStockCountQuery(null) supplies the text
        // after the comma.
        rs.next();
        stockValue = rs.getDouble("StockValue");
        //-------------------------------------------#Total Raw Material Stock-----------------------------------------------------------	
        rs = db.executeQuery("SELECT ifnull(sum(`stocks_rawm`.`UnitCostPrice`*`stocks_rawm`.`UnitsInStock`*`stocks_rawm`.`ToGCRate`),0) as `StockValue`  , " + SqlBuilder.rawMaterialStockCountQuery(null));
        rs.next();
        // The raw-material query reuses the StockValue alias, so the same column name is read
        // here.
        rawStockValue = rs.getDouble("StockValue");

        String dynCurrency = "";
        // A single currency symbol is used for every amount in the table.
        dynCurrency = session.getCurrencySymbol();

        // Customer labels get a literal "s" appended to form the plural. This row pairs the
        // positive-balance total with the "been owed" wording.
        ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.localize(session, "Total") + " " + session.getCustomerLabel() + "s " + ApplicationHelper.localize(session, "Credit") + "("
                + session.getCustomerLabel() + "s " + ApplicationHelper.localize(session, "been owed") + "):</td><td>");
        ApplicationHelper.appendHtml(sb, ApplicationHelper.formatQuantityWithUnits(customerCredit, dynCurrency));
        ApplicationHelper.appendHtml(sb, "</td></tr>");

        ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.localize(session, "Total") + " " + session.getCustomerLabel() + "s " + ApplicationHelper.localize(session, "Debit") + " ("
                + session.getCustomerLabel() + "s  " + ApplicationHelper.localize(session, "owing") + "):</td><td>");
        // customerPay is built from absolute values, so Math.abs leaves it unchanged and the row
        // always shows a non-negative amount.
        ApplicationHelper.appendHtml(sb, ApplicationHelper.formatQuantityWithUnits(Math.abs(customerPay), dynCurrency));
        ApplicationHelper.appendHtml(sb, "</td></tr>");
        
        // Supplier rows use the supplier label as it stands, with no "s" appended.
        ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.localize(session, "Total") + " " + session.getSupplierLabel() + " " + ApplicationHelper.localize(session, "Credit") + "("
                + session.getSupplierLabel() + " " + ApplicationHelper.localize(session, "been owed") + "):</td><td>");
        ApplicationHelper.appendHtml(sb, ApplicationHelper.formatQuantityWithUnits(supplierCredit, dynCurrency));
        ApplicationHelper.appendHtml(sb, "</td></tr>");

        ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.localize(session, "Total") + " " + session.getSupplierLabel() + " " + ApplicationHelper.localize(session, "Debit") + "("
                + session.getSupplierLabel() + " " + ApplicationHelper.localize(session, "owing") + "):</td><td>");
        // Like customerPay, supplierPay is already non-negative, so Math.abs leaves the shown
        // amount as queried.
        ApplicationHelper.appendHtml(sb, ApplicationHelper.formatQuantityWithUnits(Math.abs(supplierPay), dynCurrency));
        ApplicationHelper.appendHtml(sb, "</td></tr>");

        // The product stock row appears when either stock flag equals 1. The value was queried in
        // any case.
        if (session.hasProductStock() == 1 || session.hasAltProductStock()==1) {
            ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.localize(session, "Total Stock Value") + ":</td><td>");
            ApplicationHelper.appendHtml(sb, ApplicationHelper.formatQuantityWithUnits(stockValue, dynCurrency));
            ApplicationHelper.appendHtml(sb, "</td></tr>");
        }
        
        // The raw-material row appears only when the session reports raw-material stock as 1.
        if (session.hasRawMaterialStock() == 1) {
            ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.localize(session,"Total") + " " + session.getRawMaterialLabel() + " " + ApplicationHelper.localize(session, "Stock Value") + ":</td><td>");
            ApplicationHelper.appendHtml(sb, ApplicationHelper.formatQuantityWithUnits(rawStockValue, dynCurrency));
            ApplicationHelper.appendHtml(sb, "</td></tr>");
        }

        ApplicationHelper.appendHtml(sb, "</tbody>    </table>  \n");

        // Headers are sent after the full table is built. Caching is added only when the session
        // allows it.
        ApplicationHelper.setHtmlHeaders(response);
        if (session.cacheEnabled) {
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), sb);
    }

    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummaryDetails";
    }

}
