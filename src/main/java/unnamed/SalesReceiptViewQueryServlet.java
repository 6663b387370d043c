/*
 * Configures a receipt listing on top of BaseQueryServlet by overriding three hooks.
 * renderQueryPage checks access and calls the base version with fixed settings. buildSelectQuery
 * builds the receipt SQL from location and user filters, and getColumns lists the result columns,
 * each with a display label and a type code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptView_Query", urlPatterns = {"/Sales_ReceiptView_Query", "/Sales_ReceiptView_Query.jsp"})
public class SalesReceiptViewQueryServlet extends BaseQueryServlet {

    // Passes its own column count, form name and header title to the base class in place of the
    // rpmode, scriptName and title it receives.
    @Override
    public String renderQueryPage(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder htmlHead, final DbConnection mycon, final UserSession userInfo, final int rpmode, final String scriptName, final String title, final String rHtml, final String fHtml) {
        final int tcolumns = 8;
        final String formname = "Sales_ReceiptView_Query";
        final String headerTitle = "View Receipts";
        // Uses the same access code "17" as the payment-method report, checked before the base
        // page is built.
        ApplicationHelper.checkAccess(request, userInfo, mycon, "17", true);
        return super.renderQueryPage(request, response, htmlHead, mycon, userInfo, tcolumns, formname, headerTitle, rHtml, fHtml);
    }

    @Override
    public String buildSelectQuery(final HttpServletRequest request, final StringBuilder htmlHead, final DbConnection mycon, final UserSession userInfo, final String rpmode) {
        final String location = ApplicationHelper.getDefaultLocationId(request, userInfo, mycon);
        final Map<String, String> fields = new HashMap<>();
        if (ApplicationHelper.isNonEmpty(location)) {
            fields.put("LocationID", location);
        }
        if (ApplicationHelper.isNonEmpty(userInfo.locationIds)) {
            fields.put("LocationIDs", userInfo.locationIds);
        }
        if (!userInfo.hasPermission(244)) {
            fields.put("UserID", userInfo.getUserId() + "");
        }
        fields.put("orderby", "1");
        return "SELECT " + SqlBuilder.receiptQueryViewQuery(userInfo.getSetting("ReceiptRevertionLimit"), false, false, fields);
    }

    @Override
    public List<ColumnDef> getColumns(final DbConnection mycon, final UserSession userInfo, final String rpmode) {
        final List<ColumnDef> cdef = new ArrayList<>();
        cdef.add(new ColumnDef("ID", "ID", "N"));
        cdef.add(new ColumnDef("DateTime", "Value Date", "D"));
        cdef.add(new ColumnDef("DateTimeWritten", "Date Written", "D"));
        cdef.add(new ColumnDef("DateTimeWritten_", "Time Written", "DT"));
        cdef.add(new ColumnDef("CustomerID", userInfo.getCustomerLabel() + " ID", "N"));
        cdef.add(new ColumnDef("CustomerName", userInfo.getCustomerLabel() + " Name", "T"));
        cdef.add(new ColumnDef("Currency", "Currency", "T"));
        cdef.add(new ColumnDef("Amount", "Amount", "NS"));
        cdef.add(new ColumnDef("PaymentMode", "Payment Mode", "N"));
        cdef.add(new ColumnDef("Purpose", "Purpose", "T"));
        cdef.add(new ColumnDef("CategoryID", "CategoryID", "N"));
        cdef.add(new ColumnDef("Category", "Category", "T"));
        cdef.add(new ColumnDef("SubCategoryID", "SubCategoryID", "N"));
        cdef.add(new ColumnDef("SubCategory", "SubCategory", "T"));
        cdef.add(new ColumnDef("BankAccID", "BankAccID", "N"));
        cdef.add(new ColumnDef("BankBranch", "BankBranch", "T"));
        cdef.add(new ColumnDef("RefNo", "RefNo", "T"));
        cdef.add(new ColumnDef("BankPType", "Payment Type", "N"));
        cdef.add(new ColumnDef("LocationID", userInfo.getLocationLabel() + " ID", "N"));
        cdef.add(new ColumnDef("UserID", "Wriiten By", "N"));
        return cdef;
    }

    @Override
    public String getServletInfo() {
        return "Sales_ReceiptView_Query";
    }
}
