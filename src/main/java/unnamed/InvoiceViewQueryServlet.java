/*
 * Supplies the invoice list for the parent query servlet's page. The rendering override checks
 * access and swaps in a fixed module number, download name and caption before calling the parent.
 * The SQL builder adds location and user filters to the shared invoice view query, then appends
 * custom-field SQL. The column list gives fixed invoice fields followed by the custom fields
 * marked for viewing.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceView_Query", urlPatterns = {"/Sales_InvoiceView_Query", "/Sales_InvoiceView_Query.jsp"})
public class InvoiceViewQueryServlet extends BaseQueryServlet {

    // The incoming rpMode, action and caption are not forwarded. The parent call gets the fixed
    // module number 5, the download name and a caption built from the invoice label in their
    // places.
    @Override
    public String renderQuery(HttpServletRequest httpRequest, HttpServletResponse httpResponse,
        StringBuilder sOUTPUT, DbConnection oConn, UserSession oUser, int rpMode,
        String action, String caption, String orderField, String sort) {

        final int sourceModule = 5;
        String downloadName = "Sales_InvoiceView_Query";
        String queryCaption = "View " + oUser.getInvoiceLabel();
        ApplicationHelper.checkAccess(httpRequest, oUser, oConn, "13", true);

        return super.renderQuery(httpRequest,
            httpResponse,
            sOUTPUT, oConn,
            oUser,
            sourceModule,
            downloadName, queryCaption, orderField, sort
        );
    }

    @Override
    public String buildSqlQuery(HttpServletRequest httpRequest, StringBuilder sOUTPUT, DbConnection oConn, UserSession oUser, String orderField) {
        // Uses the same location and user filters as the other invoice views, but no dates. These
        // are the default location, the user's location list and, without privilege 244, the
        // user's ID; empty values leave their keys out.
        String defaultLocationId = ApplicationHelper.getDefaultLocationId(httpRequest, oUser, oConn);
        Map<String, String> params = new HashMap<>();
        if (ApplicationHelper.isNotEmpty(defaultLocationId)) {
            params.put("LocationID", defaultLocationId);
        }
        if (ApplicationHelper.isNotEmpty(oUser.locationIds)) {
            params.put("LocationIDs", oUser.locationIds);
        }
        if (!oUser.hasPrivilege(244)) {
            params.put("UserID", oUser.getUserId() + "");
        }
        String sql = "" + "SELECT " + SqlBuilder.invoiceQueryViewQuery(oUser.getSetting("InvoiceRevertionLimit"), false, false, params);
        // Custom invoice-field SQL from the shared helper is appended to the builder's output. The
        // helper also receives the request and the output buffer.
        sql = sql + ApplicationHelper.buildCustomFieldQuery("invoice", 4, null, httpRequest, sOUTPUT, oUser, oConn);
        return sql;
    }

    @Override
    public List<ColumnDef> listColumns(DbConnection oConn, UserSession oUser, String orderField) {
        // Nineteen fixed columns, each with a source field, a display label and a type code.
        // Customer and location labels come from the user's settings.
        List<ColumnDef> NC = new ArrayList<>();
        {
            NC.add(new ColumnDef("ID", "ID", "N"));
            NC.add(new ColumnDef("Supplied", "Supplied", "B"));
            NC.add(new ColumnDef("DateTime", "Value Date", "D"));
            NC.add(new ColumnDef("DPaymentDue", "Payment Due Date", "D"));
            NC.add(new ColumnDef("DateTimeWritten", "Date Written", "D"));
            NC.add(new ColumnDef("DateTimeWritten_", "Time Written", "DT"));
            NC.add(new ColumnDef("CustomerID", oUser.getCustomerLabel() + " ID", "N"));
            NC.add(new ColumnDef("CustomerName", oUser.getCustomerLabel() + " Name", "T"));
            NC.add(new ColumnDef("Currency", "Currency", "T"));
            NC.add(new ColumnDef("Paid", "Amount Paid", "NS"));
            NC.add(new ColumnDef("Total", "Total", "NS"));
            NC.add(new ColumnDef("Vat", "Vat", "NS"));
            NC.add(new ColumnDef("Discount", "Discount", "NS"));
            NC.add(new ColumnDef("Total_Vat", "Total Plus Vat", "NS"));
            NC.add(new ColumnDef("ReceiptID", "Receipt ID", "N"));
            NC.add(new ColumnDef("ReceiptID2", "Receipt ID2", "N"));
            NC.add(new ColumnDef("LocationID", oUser.getLocationLabel() + " ID", "N"));
            NC.add(new ColumnDef("UserID", "Wriiten By", "N"));
            NC.add(new ColumnDef("Notes", "Notes", "T"));

        }
        // Custom invoice fields flagged ShowView=1 follow the fixed columns, ordered by type name.
        // Each one uses its field name as both source and label.
        final String sql = "SELECT `FieldName`,`DataType` FROM `invoice_cust_fields` where `ShowView`=1 "
            + "  order by `DataType` asc";
        QueryResult oCFRS = oConn.query(sql);
        while (oCFRS.next()) {
            // Stored type names map case-insensitively to the codes used above: VARCHAR and TEXT
            // to T, NUMBER to N, DATE to D, DATETIME to DT. Any other name passes through
            // unchanged. A mapped value never matches a later test; for example DATE becomes D,
            // which is not DATETIME.
            String dataType = oCFRS.getString("DataType");
            if (dataType.equalsIgnoreCase("VARCHAR")) {
                dataType = "T";
            }
            if (dataType.equalsIgnoreCase("TEXT")) {
                dataType = "T";
            }
            if (dataType.equalsIgnoreCase("NUMBER")) {
                dataType = "N";
            }
            if (dataType.equalsIgnoreCase("DATE")) {
                dataType = "D";
            }
            if (dataType.equalsIgnoreCase("DATETIME")) {
                dataType = "DT";
            }

            NC.add(new ColumnDef(oCFRS.getString("FieldName"), oCFRS.getString("FieldName"), dataType));
        }
        return NC;
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceView_Query";
    }
}
