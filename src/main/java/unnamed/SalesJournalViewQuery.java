/*
 * Offers the sales journal as a generic query page built on BaseQueryServlet. renderPage sets mode
 * 9, the page URL and a title, runs the "19" access check and then delegates to the base class.
 * buildQuery supplies the SQL, restricted only by location and excluding deleted entries.
 * buildColumns lists the result columns with headings and type codes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Sales_JournalView_Query",
        urlPatterns = {"/Sales_JournalView_Query",
            "/Sales_JournalView_Query.jsp"
        }
)
public class SalesJournalViewQuery extends BaseQueryServlet {

    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder contents, DbConnection db, UserSession session, int rpMode, String pageURL, String pageTitle, String toExport, String nof) {
        // The mode, URL and title passed in by the caller are replaced before delegation.
        rpMode = 9;
        pageURL = "Sales_JournalView_Query";
        pageTitle = "View " + session.getCustomerLabel() + " " + session.getJournalLabel() + "s";
        ReportHelper.checkAccess(request, session, db, "19", true);
        return super.renderPage(request, response, contents, db, session, rpMode, pageURL, pageTitle, toExport, nof);
    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder contents, DbConnection db, UserSession session, String oF) {
        String DefaultLocationId = ReportHelper.getDefaultLocationId(request, session, db);

        Map aFilter = new HashMap();

                if (ReportHelper.hasText(DefaultLocationId)) {
                    aFilter.put("LocationID", DefaultLocationId);
                }
                if (ReportHelper.hasText(session.allowedLocationIds)) {
                    aFilter.put("LocationIDs", session.allowedLocationIds);
                }

        aFilter.put("orderby", "1");
        
        // false excludes deleted entries; no dates, paging or other request criteria are applied,
        // only the location limits and the ordering.
        return ("SELECT " + SqlBuilder.salesJournalQuery(session.getSetting("JournalRevertionLimit"), false, aFilter));

    }

    @Override
    public List<ColumnDef> buildColumns(DbConnection db, UserSession session, String oF) {

        // Each ColumnDef takes a result column name, a heading and a type code; the customer and
        // location headings are built from the session's labels.
        List<ColumnDef> columns = new ArrayList<>();

        columns.add(new ColumnDef("ID", "ID", "N"));
        columns.add(new ColumnDef("Date", "Value Date", "D"));
        columns.add(new ColumnDef("DateTime", "Date Wriiten", "D"));
        columns.add(new ColumnDef("DateTime_", "Time", "DT"));
        columns.add(new ColumnDef("CustomerID", session.getCustomerLabel() + " ID", "N"));
        columns.add(new ColumnDef("CustomerName", session.getCustomerLabel() + " Name", "T"));
        columns.add(new ColumnDef("Currency", "Currency", "T"));
        columns.add(new ColumnDef("Amount", "Amount", "NS"));
        columns.add(new ColumnDef("Type", "Type", "N"));
        columns.add(new ColumnDef("Remarks", "Remarks", "T"));
        columns.add(new ColumnDef("LocationID", session.getLocationLabel() + " ID", "N"));
        columns.add(new ColumnDef("Issuedby", "Issued By", "N"));
        return columns;

    }

    @Override
    public String getServletInfo() {
        return "Sales_JournalView_Query";
    }
}
