/*
 * Builds a JSON array of active customers for the current user, with one object per row using
 * short keys and any flagged custom field values nested under "adf". The list can be narrowed by a
 * "lastupdate" Unix time, by the user's location when customers are tied to locations, and to the
 * user's own records when access 80 is missing. Access is checked first. The session supplies the
 * filters and the date format. The text is built in one StringBuilder and written once, after the
 * result set is closed.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_PopJS_offline", urlPatterns = {"/Cust_PopJS_offline", "/Cust_PopJS_offline.jsp"})
public class CustomerPopupServlet2 extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The session and access check runs before any query or output is built.
        ApplicationHelper.checkAccess(request, response, session, db);

        StringBuilder sb = new StringBuilder();
        ApplicationHelper.appendText(sb, "[");
        if (session.hasModule("4,80")) {
        }
        // last stays 0 when "lastupdate" is absent, and only a value above 0 adds the LastUpdate
        // clause, so 0 or less returns the full list.
        int last = 0;
        if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "lastupdate"))) {
            last = ApplicationHelper.getLastUpdate(request, "lastupdate");
        }
        String locationId = "";
        // With CustomerAttachedToLocation set to 1, only customers whose LocationID equals the
        // user's location are listed.
        if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
            locationId = session.getUserLocation() + "";

        }
        String userId1 = "";
        // Without access 80 the list is limited to rows whose UserID is the session user's id.
        if (!session.hasAccess(80)) {
            userId1 = session.getUserId() + "";
        }
        String[] fields = null;
        String[] fieldTypes = null;
        // fields and fieldTypes stay null unless module 33 has flagged custom fields, and they are
        // read only under this same flag further down.
        boolean hasCustomFields = ApplicationHelper.isAnyCustFieldFlagged(33, null, request, sb, session, db);
        if (hasCustomFields ) {
            // Row 0 holds the custom column names and row 1 their data types, matched by index.
            String[][] fieldMeta = ApplicationHelper.getCustFieldLayout(33, null, request, sb, session, db);
            fields = fieldMeta[0];
            fieldTypes = fieldMeta[1];
        }
        // The join pairs each customer with its customers_cust row through __ID and keeps only
        // Status 1 with ID above 0. customers_cust.* brings in the custom columns so they can be
        // read by name below.
        String sql = "SELECT `ID`," +
"TRIM(concat(`customers`.`Title`,' ',`customers`.`FirstName`,' ',`customers`.`MiddleName`,' ',`customers`.`LastName`)) as `CustName`," +
"`Address`,`State_Region`,`Country`,`CompanyName`,`MobileNumber`,`SDiscount`,`IADiscount`,`PriceDiscountPercent` ," +
" `customers_cust`.* FROM `customers` , `customers_cust` WHERE " +
" `customers`.`ID` = `customers_cust`.`__ID` and `Status`=1 and `ID`>0 ";
        if (last > 0) {
            sql += " and `LastUpdate`>=FROM_UNIXTIME(" + last + ")";
        }
        if (ApplicationHelper.hasValue(locationId)) {
            sql += " and `LocationID`=" + locationId;
        }
        if (ApplicationHelper.hasValue(userId1)) {
            sql += " and `UserID`=" + userId1;
        }
        QueryResult rs = db.query(sql);
        int index = 0;

        // index numbers the rows so the first object is preceded by a space and every later one by
        // a comma, leaving no trailing comma. No rows gives "[]".
        while (rs.next()) {
            index++;
            if (index != 1) {
                ApplicationHelper.appendText(sb, ",");
            } else {
                ApplicationHelper.appendText(sb, " ");
            }
            // Keys are i id, n full name, c company, m mobile, a address, sd, ia and pp. a joins
            // Address, State_Region and Country with single spaces, e.g. "12 Main St" + "Lagos" +
            // "NG" gives "12 Main St Lagos NG".
            ApplicationHelper.appendText(sb, "{"
                    + "\"i\":\"" + rs.getString("ID") + "\" "
                    + ",\"n\":\"" + ApplicationHelper.escapeJson(rs.getString("CustName")) + "\" "
                    + ",\"c\":\"" + ApplicationHelper.escapeJson(rs.getString("CompanyName")) + "\" "
                    + ",\"m\":\"" + ApplicationHelper.escapeJson(rs.getString("MobileNumber")) + "\" "
                    + ",\"a\":\"" + ApplicationHelper.escapeJson(rs.getString("Address") + " " + rs.getString("State_Region") + " " + rs.getString("Country")) + "\" "
                    + ",\"sd\":\"" + rs.getString("SDiscount") + "\" "
                    + ",\"ia\":\"" + rs.getString("IADiscount") + "\" "
                    + ",\"pp\":\"" + rs.getString("PriceDiscountPercent") + "\" "
            );
            if (hasCustomFields ) {
                ApplicationHelper.appendText(sb, ",\"adf\":{");
                int count = ApplicationHelper.countOf(fields);
                for (int i = 0; i < count; i++) {
                    String s = "";

                    String value;
                    // DATETIME custom values are reformatted with the session's date format and
                    // time zone. Other types are sent as stored.
                    if (ApplicationHelper.matches(fieldTypes[i], "DATETIME")) {
                        value = ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString(fields[i]));
                    } else {
                        value = rs.getString(fields[i]);
                    }
                    // A comma goes before every pair except the first, so "adf" stays a valid JSON
                    // object.
                    ApplicationHelper.appendText(sb, (i > 0 ? "," : "") + "\"" + ApplicationHelper.escapeJson(fields[i]) + "\""
                            + ":\"" + ApplicationHelper.escapeJson(value) + "\" ");
                }
                ApplicationHelper.appendText(sb, "}");
            }
            ApplicationHelper.appendText(sb, "}");
        }
        rs.close();
        ApplicationHelper.appendText(sb, "]");

        // Headers are set before getWriter is used to write the body.
        ApplicationHelper.setJsonHeaders(response);
        ApplicationHelper.writeOutput(response.getWriter(), sb);

    }

    @Override
    public String getServletInfo() {
        return "Cust_Pop";
    }

}
