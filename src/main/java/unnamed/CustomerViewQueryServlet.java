/*
 * Defines the customer listing for the generic query view in BaseQueryServlet. renderView checks
 * module privilege "4,80" and then hands off with the fixed query id 1 and its names. buildQuery
 * assembles the SELECT from SqlBuilder with owner and location filters plus module 4's custom
 * field fragment. getColumns lists the columns with one type code each: built-in fields, credit
 * fields when access 5 is present, every row of customers_cust_fields, and LocationID last.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_View_Query", urlPatterns = {"/Cust_View_Query", "/Cust_View_Query.jsp"})
public class CustomerViewQueryServlet extends BaseQueryServlet {
    @Override
    public String renderView(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnection db, UserSession session, int rpMode, String pgroup, String id, String file, String pid) {
        // qid 1 and tname are passed to the base renderView in place of the id and pgroup this
        // method receives.
        int qid = 1;
        String tname = "Cust_View_Query";
        String name = "View " + session.getEntityLabel();
        // Called with true before delegating, so the privilege check comes ahead of any view
        // output.
        ApplicationHelper.checkModulePrivilege(request, session, db, "4,80", true);
        return super.renderView(request, response, sb, db, session, qid, tname, name, file, pid);
    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder sb, DbConnection db, UserSession session, String pgroup) {
        String sql;
        String entityId="";
        String user = "";
        // Without access 80, a UserID filter holding the session user's id is put into params.
        if (!session.hasAccess(80)) {
            user = session.getUserId() + "";
        }
        // Only filters that have values are put into params. UserID and LocationID are the only
        // keys used.
        Map<String, Object> params = new HashMap<>();
        if (ApplicationHelper.hasValue(user)) {
            params.put("UserID", user);
        }
        if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
            entityId = "";
            // The location filter comes from the request and session and is added only when it is
            // non-empty.
            String lid = ApplicationHelper.getLocationFilter(request, session, db);
            if (ApplicationHelper.hasValue(lid)) {
                params.put("LocationID", lid);
            }
        }

        // "SELECT " is prefixed here, and module 4's custom field SQL is appended to whatever
        // customerListQuery returns.
        sql = "SELECT " + SqlBuilder.customerListQuery(params);
         sql +=ApplicationHelper.buildCustomFieldQuery(4, null, request, sb, session, db);
        return sql;
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection db, UserSession session, String pgroup) {
        // Type codes used: N number, T text, C, D date, DT date-time, B, and NS. Column order here
        // is display order.
        List fields = new ArrayList<>();
        fields.add(new ColumnDef("ID", "ID", "N"));
        fields.add(new ColumnDef("Title", "Title", "T"));
        fields.add(new ColumnDef("Sex", "Sex/Gender", "C"));
        fields.add(new ColumnDef("CustName", "Full " + session.getFullNameLabel(), "T"));
        fields.add(new ColumnDef("FirstName", "First Name", "T"));
        fields.add(new ColumnDef("MiddleName", "Middle Name", "T"));
        fields.add(new ColumnDef("LastName", "Last Name", "T"));
        fields.add(new ColumnDef("CompanyName", session.getCompanyLabel(), "T"));
        fields.add(new ColumnDef("Address", "Address", "T"));
        fields.add(new ColumnDef("State_Region", "State/Region", "T"));
        fields.add(new ColumnDef("Country", "Country", "T"));
        fields.add(new ColumnDef("MobileNumber", "Mobile Number", "T"));
        fields.add(new ColumnDef("PhoneNumber", "Phone Number", "T"));
        fields.add(new ColumnDef("Email", "Email Address", "T"));
        fields.add(new ColumnDef("Website", session.getWebsiteLabel(), "T"));
        fields.add(new ColumnDef("DateReg", "Date Registered", "DT"));
        fields.add(new ColumnDef("Status", "Status", "B"));
        fields.add(new ColumnDef("UserID", "Registerd By", "N"));
        fields.add(new ColumnDef("DateOfBirth", "Date Of Birth", "D"));
        fields.add(new ColumnDef("TodayIsBirthDay", "Today Is Birth Day", "B"));
        // Credit limit, current balance and last transaction date are listed only for users with
        // access 5.
        if (session.hasAccess(5)) {
            fields.add(new ColumnDef("CreditLimit", "Credit Limit", "N"));
            fields.add(new ColumnDef("CurrentBal", "Current Balance", "NS"));
            fields.add(new ColumnDef("LastTransDate", "Last Transaction Date", "D"));
        }
        // Each custom field becomes a column whose key and caption are both its FieldName.
        // DataType is matched case-insensitively: VARCHAR or TEXT to T, NUMBER to N, DATE to D,
        // DATETIME to DT. Any other type is kept unchanged, e.g. "datetime" becomes DT while
        // "BLOB" stays BLOB.
        QueryResult cf = db.query("SELECT `FieldName`,`DataType` FROM `customers_cust_fields`   order by `DataType` asc");
        while (cf.next()) {
            String type = cf.getString("DataType");
            if (type.equalsIgnoreCase("VARCHAR")) {
                type = "T";
            }
            if (type.equalsIgnoreCase("TEXT")) {
                type = "T";
            }
            if (type.equalsIgnoreCase("NUMBER")) {
                type = "N";
            }
            if (type.equalsIgnoreCase("DATE")) {
                type = "D";
            }
            if (type.equalsIgnoreCase("DATETIME")) {
                type = "DT";
            }

            fields.add(new ColumnDef(cf.getString("FieldName"), cf.getString("FieldName"), type));

        }
        // LocationID is always the last column, captioned with the location label plus "ID".
        fields.add(new ColumnDef("LocationID", session.getLocationLabel() + "ID", "N"));

        return fields;
    }
}
