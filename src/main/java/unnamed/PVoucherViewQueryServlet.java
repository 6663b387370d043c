/*
 * Supplies the payment-voucher list query to BaseQueryServlet: renderQuery applies the permission
 * check and delegates with this report's fixed id, script name and title. buildQuery produces the
 * SQL scoped to the request's location and the user's location set, and buildColumns describes the
 * result columns in display order. The ExpenseEditLimit setting and location keys match those used
 * by the breakdown page.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*PVoucher_View_Query*/
@WebServlet(name = "PVoucher_View_Query", urlPatterns = {"/PVoucher_View_Query", "/PVoucher_View_Query.jsp"})
public class PVoucherViewQueryServlet extends BaseQueryServlet {

    @Override
    public String renderQuery(HttpServletRequest req, HttpServletResponse resp, StringBuilder html, DbConnection conn, UserSession session, int rcmode,
            String filter, String xtraCondition, String ignored1, String ignored2) {
        // id, scriptname and rpTitle are fixed for this report and forwarded to the base call;
        // rcmode, filter and xtraCondition are not passed on.
        int id = 28;
        String scriptname = "PVoucher_View_Query";
        String rpTitle = "View Payment Vouchers";

        ApplicationHelper.checkAccess(req, session, conn, "158", true);
        return super.renderQuery(req, resp, html, conn, session, id, scriptname, rpTitle, ignored1, ignored2);
    }

    @Override
    public String buildQuery(HttpServletRequest req, StringBuilder html, DbConnection conn, UserSession session, String filter) {
        String locid = ApplicationHelper.getDefaultLocationId(req, session, conn);
        Map<String, String> wheres = new HashMap<>();
        if (ApplicationHelper.hasText(locid)) {
            wheres.put("LocationID", locid);
        }
        if (ApplicationHelper.hasText(session.locationIds)) {
            wheres.put("LocationIDs", session.locationIds);
        }
        wheres.put("orderby", "1");
        // The builder's text is prefixed with SELECT, so it must start with the column list;
        // orderby is always "1", and the location keys are added only when they have text.
        return "SELECT " + SqlBuilder.pvoucherListQuery(session.getConfig("ExpenseEditLimit"), wheres);
    }

    @Override
    public List<ColumnDef> buildColumns(DbConnection conn, UserSession session, String rcmode) {
        List<ColumnDef> out = new ArrayList<>();
        // Columns appear in this order, each given a result column name, a heading and a type
        // code; the supplier, party and location headings take their labels from the session, and
        // the party column name itself is read from it too.
        out.add(new ColumnDef("ID", "ID", "N"));
        out.add(new ColumnDef("Date", "Value Date", "D"));
        out.add(new ColumnDef("DateRegistered", "Date Written", "D"));
        out.add(new ColumnDef("DateRegistered_", "Time Written", "DT"));
        out.add(new ColumnDef("Currency", "Currency", "T"));
        out.add(new ColumnDef("Amount", "Amount", "NS"));
        out.add(new ColumnDef("SupplierID", session.getSupplierLabel() + "-ID", "N"));
        out.add(new ColumnDef(session.getPartyIdColumn(), session.getPartyLabel() + "-ID", "N"));
        out.add(new ColumnDef("Mode", "Mode", "N"));
        out.add(new ColumnDef("PaymentMadeBy", "PaymentMadeBy", "T"));
        out.add(new ColumnDef("Receiver", "Receiver", "T"));
        out.add(new ColumnDef("Purpose", "Purpose", "T"));
        out.add(new ColumnDef("CategoryID", "CategoryID", "N"));
        out.add(new ColumnDef("Category", "Category", "T"));
        out.add(new ColumnDef("SubCategoryID", "SubCategoryID", "N"));
        out.add(new ColumnDef("SubCategory", "SubCategory", "T"));
        out.add(new ColumnDef("BankAccID", "BankAccount-ID", "N"));
        out.add(new ColumnDef("BankInfo", "Bank Info", "T"));
        out.add(new ColumnDef("Approved", "Approved", "B"));
        out.add(new ColumnDef("ApprovedBy", "Approved By", "N"));
        out.add(new ColumnDef("DateApproved", "Date Approved", "DT"));
        out.add(new ColumnDef("Comment", "Comment", "T"));
        out.add(new ColumnDef("LocationID", session.getLocationLabel() + "ID", "N"));
        out.add(new ColumnDef("UserID", "Reg By", "N"));
        return out;
    }

    @Override
    public String getServletInfo() {
        return "PVoucher_View_Query";
    }

}
