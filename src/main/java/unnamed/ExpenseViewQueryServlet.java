/*
 * Supplies the SQL and the column layout of the expense listing to the shared report logic in
 * BaseQueryServlet. renderQueryPage checks access code "11" and then delegates to the superclass.
 * buildSelectQuery builds the select from location filters, an owner restriction and an order
 * flag. getColumns pairs each result column with a header and a type code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpenseView_Query", urlPatterns = { "/Fin_ExpenseView_Query", "/Fin_ExpenseView_Query.jsp" })
public class ExpenseViewQueryServlet extends BaseQueryServlet {

    @Override
    public String renderQueryPage(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnection db, UserSession session, int step, String src, String operation, String where, String orderby) {
        int locationMode = 10;
        String servletName = "Fin_ExpenseView_Query";
        String includestartDate = "View Expenses";
        ApplicationHelper.checkAccess(request, session, db, "11", true);
        // The incoming step, src and operation arguments are not passed on; the fixed location
        // mode 10, the servlet name and the page title take their positions.
        return super.renderQueryPage(request, response, sb, db, session, locationMode, servletName, includestartDate, where, orderby);
    }

    @Override
    public String buildSelectQuery(HttpServletRequest request, StringBuilder sb, DbConnection db, UserSession session, String RPYearField) {
        String locationID = ApplicationHelper.getDefaultLocationId(request, session, db);
        //------Begin processing conditions-----------------------
        Map<String,String> conditionAndParams = new HashMap<String,String>();
        if (ApplicationHelper.hasValue(locationID)) {
            conditionAndParams.put("LocationID", locationID);
        }
        if (ApplicationHelper.hasValue(session.locationIds)) {
            conditionAndParams.put("LocationIDs", session.locationIds);
        }
        // Without privilege 244 only the current user's expenses are listed, the same owner
        // restriction the details page applies.
        if (!session.hasPrivilege(244)) {
            conditionAndParams.put("UserID", session.getUserId() + "");
        }
        // The orderby flag "1" goes to SqlBuilder.expenseQuery together with the filters.
        conditionAndParams.put("orderby", "1");
        //-----end proccessing-----------
        return "SELECT " + SqlBuilder.expenseQuery(session.getConfigValue("ExpenseEditLimit"), conditionAndParams);
    }

    /**
     * Returns the column definitions of the tabular report.
     *
     * @param db
     * @param session
     * @param RPYearField
     * @return  list of definitions
     */
    @Override
    public List<ColumnDef> getColumns(DbConnection db, UserSession session, String RPYearField) {
        List<ColumnDef> v = new ArrayList<ColumnDef>();
        
        // The first argument of each entry names a column of the expenseQuery result, such as
        // DateTimeRegistered_, which the details page also reads; the second is the header text.
        v.add(new ColumnDef("ID", "ID", "N"));
        v.add(new ColumnDef("DateTime", "Value Date", "D"));
        v.add(new ColumnDef("DateTimeRegistered", "Date Written", "D"));
        v.add(new ColumnDef("DateTimeRegistered_", "Time Written", "DT"));
        v.add(new ColumnDef("Currency", "Currency", "T"));
        v.add(new ColumnDef("Amount", "Amount", "NS"));
         v.add(new ColumnDef("FundFrom", "Source", "N"));
         v.add(new ColumnDef("Beneficiary", "Beneficiary","T" ));
         v.add(new ColumnDef("Purpose", "Purpose","T" ));
         v.add(new ColumnDef("CategoryID", "CategoryID","N" ));
         
         v.add(new ColumnDef("Category", "Category","T" ));
         v.add(new ColumnDef("SubCategoryID", "SubCategoryID","N" ));
         v.add(new ColumnDef("SubCategory", "SubCategory","T" ));
         v.add(new ColumnDef("Approved", "Approved","B" ));
         v.add(new ColumnDef("ApprovedBy", "Approved By","N" ));
         v.add(new ColumnDef("DateApproved", "Date Approved","DT" ));
         v.add(new ColumnDef("Comment", "Comment","T" ));
         // The location header is the session's location label followed by "ID".
         v.add(new ColumnDef("LocationID", session.getLocationLabel()+"ID","N" ));
         v.add(new ColumnDef("UserID", "Wriiten By","N" ));

        return v;
    }

    @Override
    public String getServletInfo() {
        return "Fin_ExpenseView_Query";
    }

}
