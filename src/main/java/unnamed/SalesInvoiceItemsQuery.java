/*
 * Serves a query-style listing of invoice service items by overriding three hooks of
 * BaseQueryServlet. render forces report mode 6, this query's own name and a title built from the
 * session's service label, runs an access check, then hands everything to the base class.
 * buildQuery supplies the SQL text, filtered by the session's locations and, for users without
 * privilege 244, by the session's own user id. getColumns supplies the column definitions, with
 * headers taken from the session's configurable labels.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewItems_Query", urlPatterns = {"/Sales_InvoiceViewItems_Query", "/Sales_InvoiceViewItems_Query.jsp"})
public class SalesInvoiceItemsQuery extends BaseQueryServlet {

    @Override
    public String render(HttpServletRequest request, HttpServletResponse response, StringBuilder builder, DbConnection connection, UserSession user, int rpMode, String queryName, String title, String sortFld, String sortOrd) {
        // The rpMode passed in is ignored, so this page always renders in mode 6 whatever the
        // request asked for.
        int defaultRpMode = 6;
        String defaultQueryName = "Sales_InvoiceViewItems_Query";
        String defaultTitle = "Rendered " + user.getServiceLabel();
        // The access check runs before super.render, so no query is built or output produced ahead
        // of it.
        ApplicationHelper.checkAccess(request, user, connection, "13", true);
        // The caller's rpMode, queryName and title are replaced by the defaults above; only the
        // sort field and order pass through unchanged.
        return super.render(request, response, builder, connection, user, defaultRpMode, defaultQueryName, defaultTitle, sortFld, sortOrd);

    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder builder, DbConnection connection, UserSession user, String permission) {
        String defaultLocationId = ApplicationHelper.getDefaultLocationId(request, user, connection);
        Map<String, String> parameters = new HashMap<>();
        // Filter keys are added only for non-empty values, so an empty default location adds no
        // LocationID entry.
        if (ApplicationHelper.isNotEmpty(defaultLocationId)) {
            parameters.put("LocationID", defaultLocationId);
        }
        if (ApplicationHelper.isNotEmpty(user.locationIds)) {
            parameters.put("LocationIDs", user.locationIds);
        }
        // Users lacking privilege 244 get a UserID entry holding their own id, which ties the
        // listing to their own sales.
        if (!user.hasPrivilege(244)) {
            parameters.put("UserID", user.getUserId() + "");
        }
        parameters.put("orderby", "1");
        // The builder's text is prefixed with "SELECT ", so what it returns has to start at the
        // column list.
        return "SELECT " + SqlBuilder.invoiceServiceItemsQueryView(false, false, parameters);
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection connection, UserSession user, String permission) {
        // Each ColumnDef holds a result field name, a header text and a type code, and the list
        // order is the order the columns are returned in.
        List<ColumnDef> list = new ArrayList<>();
        list.add(new ColumnDef("ID", "ID", "N"));
        list.add(new ColumnDef("InvoiceID", "InvoiceID", "N"));
        list.add(new ColumnDef("ServiceID", user.getServiceLabel() + " ID", "N"));
        list.add(new ColumnDef("Supplied", "Rendered", "B"));
        list.add(new ColumnDef("DateTime", "Value Date", "D"));
        list.add(new ColumnDef("DateTimeWritten", "Date Written", "D"));
        // DateTimeWritten_ is a separate field from DateTimeWritten and carries its own type code,
        // so the written timestamp can appear twice, as a date and as a time.
        list.add(new ColumnDef("DateTimeWritten_", "Time Written", "DT"));
        list.add(new ColumnDef("CustomerID", user.getCustomerLabel() + " ID", "N"));
        list.add(new ColumnDef("CustomerName", user.getCustomerLabel() + " Name", "T"));
        list.add(new ColumnDef("Service", user.getServiceLabel(), "T"));
        list.add(new ColumnDef("Note", "Note", "T"));
        list.add(new ColumnDef("Qty", "Qty", "NS"));
        list.add(new ColumnDef("UnitPriceA", "Unit Price", "NF"));
        list.add(new ColumnDef("ItemDiscount", "Discount", "NF"));
        list.add(new ColumnDef("UnitPriceE", "Unit Sold Price", "NF"));
        list.add(new ColumnDef("Amount", "Amount", "NS"));
        list.add(new ColumnDef("Currency", "Currency", "T"));
        list.add(new ColumnDef("Paid", "Paid", "B"));
        list.add(new ColumnDef("LocationID", user.getLocationLabel() + " ID", "N"));
        list.add(new ColumnDef("UserID", "Wriiten By", "N"));
        list.add(new ColumnDef("CategoryID", user.getCategoryLabel() + "-ID", "N"));
        return list;
    }

    @Override
    public String getServletInfo() {
        // Returns the same string used as the servlet name and as the default query name.
        return "Sales_InvoiceViewItems_Query";
    }
}
