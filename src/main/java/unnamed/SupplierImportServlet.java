/*
 * Configures the generic import page for suppliers. onPageStart stores the target tables and a
 * description in session options before delegating to BaseImportServlet. getAllColumns offers
 * twelve fixed columns followed by one column per row of suppliers_cust_fields. importRow receives
 * newID and the source row, and turns a non-zero imported current balance into an opening-balance
 * journal entry by invoking SupplierJournalWriteServlet in-process through an InternalRequest.
 */
package unnamed;

import lombok.SneakyThrows;

import static unnamed.ApplicationHelper.*;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Create_Import", urlPatterns = {"/Supp_Create_Import", "/Supp_Create_Import.jsp"})
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10,      // 10MB
        maxRequestSize = 1024 * 1024 * 50)   // 50MB
public class SupplierImportServlet extends BaseImportServlet {

    @Override
    public void onPageStart(HttpServletRequest request, HttpServletResponse response, StringBuilder info, DbConnection connection, UserSession session) {

        // The options are set before checkAccess and super.onPageStart, so they are already in the
        // session when the base class's start logic runs.
        session.setOption("db_import_targettable", "`suppliers`");
        session.setOption("db_import_targettable2", "`suppliers_cust`");

        session.setOption("db_import_desc", session.getEntityName());

        ApplicationHelper.checkAccess(request, session, connection, "107", true);
        super.onPageStart(request, response, info, connection, session);
    }

    @Override
    public void renderBody(HttpServletRequest request, HttpServletResponse response, StringBuilder info, DbConnection connection, UserSession session) {
        renderImportForm(request, response, info, connection, session);
    }

    @Override
    public ArrayList<ImportColumn> getAllColumns(DbConnection connection, UserSession session) {
        // Standard columns come first and custom columns are appended after them in query order,
        // which fixes the order of the column list.
        ArrayList<ImportColumn> allColumns = getStandardColumns(connection, session);
        ArrayList<ImportColumn> customColumns = getCustomColumns(connection, session);
        customColumns.forEach(customColumn -> {
            allColumns.add(customColumn);
        });
        return allColumns;
    }

    @Override
    public ArrayList<ImportColumn> getCustomColumns(DbConnection connection, UserSession session) {
        ArrayList<ImportColumn> customColumns = new ArrayList<>();
        // Custom fields are listed in DataType order. A VARCHAR type, in any letter case, is
        // relabelled "Text" to match the standard columns, and other types pass through unchanged.
        // Each field name serves as both column name and label.
        QueryResult customFields = connection.executeQuery("SELECT `FieldName`,`DataType` FROM `suppliers_cust_fields`   order by `DataType` asc");
        while (customFields.next()) {
            String DataType = customFields.getString("DataType");
            if (DataType.equalsIgnoreCase("VARCHAR")) {
                DataType = "Text";
            }
            customColumns.add(new ImportColumn(this, customFields.getString("FieldName"), customFields.getString("FieldName"), DataType));
        }
        customFields.close();
        return customColumns;
    }

    @Override
    public ArrayList<ImportColumn> getStandardColumns(DbConnection connection, UserSession session) {
        ArrayList<ImportColumn> defaultColumns = new ArrayList<>();

        // The first three columns carry a length and a true flag; the lengths 50, 150 and 150
        // match the caps the edit servlet applies to the same fields.
        defaultColumns.add(new ImportColumn(this, "ContactName", "Contact Name", "Text", "50", true));
        defaultColumns.add(new ImportColumn(this, "CompanyName", "Company Name", "Text", "150", true));
        defaultColumns.add(new ImportColumn(this, "Address", "Address", "Text", "150", true));
        defaultColumns.add(new ImportColumn(this, "State_Region", "State_Region", "Text"));
        defaultColumns.add(new ImportColumn(this, "Country", "Country", "Text"));
        defaultColumns.add(new ImportColumn(this, "MobileNumber", "Mobile Number", "Text"));
        defaultColumns.add(new ImportColumn(this, "PhoneNumber", "Phone Number", "Text"));
        defaultColumns.add(new ImportColumn(this, "Email", "Email Address", "Text"));
        defaultColumns.add(new ImportColumn(this, "Website", "Website", "Text"));
        defaultColumns.add(new ImportColumn(this, "SCurrentBal", "Current Balance", "Number"));
        defaultColumns.add(new ImportColumn(this, "CreditLimit", "Credit Limit", "Number"));
        defaultColumns.add(new ImportColumn(this, "DateReg", "Date Registered", "Date (YYYY-MM-DD)"));
        return defaultColumns;
    }

    // @SneakyThrows lets checked exceptions from the query and invocation calls escape without a
    // throws clause.
    @Override
    @SneakyThrows
    public void importRow(HttpServletRequest request, DbConnection connection, UserSession session, int newID, QueryResult rs) {
        // The request value names the source column mapped to SCurrentBal, and that column's cell
        // in the current row is parsed as the amount.
        String CurrentBalance = ApplicationHelper.getRequestValue(request, "SCurrentBal");
        double Balance = ApplicationHelper.parseAmount(rs.getString(CurrentBalance));

        // A zero balance needs no journal entry, so the stored balance is left as imported.
        if (Balance != 0) {
            connection.executeUpdate("update "
                    + "`suppliers` "
                    + "set `SCurrentBal`=0 "
                    + " where  `ID`='" + newID + "'");  //reset balance to 0 then create journal

            // The sign picks the entry type and the amount is always sent positive: 100 gives type
            // 1 and amount 100, while -250 gives type 0 and amount 250.
            int type = 0;
            if (Balance > 0) {
                type = 1;
            } else {
                Balance = Balance * -1;
            }

            // The internal request carries what the journal servlet reads: rpMode 4, the new
            // supplier ID, the amount, the base currency, the remark "Opening Balance", the type
            // and today's date. TransactionCommit is set to false only for the duration of the
            // call and removed afterwards.
            InternalRequest jReq = new InternalRequest(request, null);
            jReq.setAttribute("TransactionCommit", false);
            jReq.setAttribute("rpMode", 4);
            jReq.setAttribute("directjounaltentry", "1");
            jReq.setAttribute("SupplierID", newID);
            jReq.setAttribute("Amount", Balance);
            jReq.setAttribute("Currency", session.getBaseCurrencyId());
            jReq.setAttribute("Remarks", "Opening Balance");
            jReq.setAttribute("Type", type);
            jReq.setAttribute("PatchSeconds", "true");
            jReq.setAttribute("Date", ApplicationHelper.getToday());
            BufferedResponse irsp = new BufferedResponse();
            // The journal servlet's output goes into a BufferedResponse, so none of it reaches the
            // import page.
            invokeServletQuietly(jReq, irsp, connection, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class);
            jReq.removeAttribute("TransactionCommit");
        }

    }
}
