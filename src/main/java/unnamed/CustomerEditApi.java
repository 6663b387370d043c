/*
 * Saves edits to an existing customer in request modes 4 and 5; every other mode renders the page
 * with an empty reply. Modes 4 and 5 read the posted fields and check them against required-field
 * and uniqueness settings held in the session. They then update the customers row and the
 * custom-field row keyed by the same ID. Each check throws ValidationException, which the outer
 * catch turns into a session error, so no update runs until every check has passed.
 * findOtherCustomerId serves the three uniqueness checks by looking for a different row that holds
 * the same column value.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_Edit_API", urlPatterns = {"/Cust_Edit_API",  "/Cust_Edit_API.jsp"})
public class CustomerEditApi extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection globalConn, UserSession s) {
        // Access is checked twice, first for the session and then against code "49", before any
        // parameter is read.
        ApplicationHelper.checkAccess(request, response, s, globalConn);
        ApplicationHelper.checkAccess(request, s, globalConn, "49", true);
        ApplicationHelper.getScriptName(request);
        StringBuilder reply = new StringBuilder();
        // Only modes 4 and 5 perform the update; any other value reaches the empty default branch,
        // and the page frame is still rendered below.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            default:

                break;
            case 4:
            case 5:
                try {
                    // Settings are loaded before validation, which reads the compulsory and
                    // uniqueness flags through s.getSettingInt.
                    ApplicationHelper.loadSettings(request, globalConn, s);
                    int pID = ApplicationHelper.getIntParameter(request, "ID");
                    // The numeric argument differs per field (20 for names, 150 for company, 250
                    // for address, 40 for email and website); State_Region and Country are read
                    // through getParam without one.
                    String title = ApplicationHelper.getStringParam(request, "Title", 20);
                    String firstName = ApplicationHelper.getStringParam(request, "FirstName", 20);
                    String middleName = ApplicationHelper.getStringParam(request, "MiddleName", 20);
                    String lastName = ApplicationHelper.getStringParam(request, "LastName", 20);
                    String coyName = ApplicationHelper.getStringParam(request, "CompanyName", 150);
                    // A null company name becomes empty text, so the CompanyName column is written
                    // as an empty string rather than null.
                    if (coyName == null) {
                        coyName = "";
                    }
                    String address = ApplicationHelper.getStringParam(request, "Address", 250);
                    String StateRegion = ApplicationHelper.getParam(request, "State_Region");
                    String Country = ApplicationHelper.getParam(request, "Country");
                    String phoneNumber = ApplicationHelper.getStringParam(request, "PhoneNumber", 20);
                    String mobile = ApplicationHelper.getStringParam(request, "MobileNumber", 20);
                    String email = ApplicationHelper.getStringParam(request, "Email", 40);
                    String sitename = ApplicationHelper.getStringParam(request, "Website", 40);
                    // The checks run in a fixed order and the first failure throws, so the user
                    // sees only that one message and neither update runs.
                    if (pID == 0) {
                        throw new ValidationException(s.getCustomerLabel() + " reference number was not provided");
                    }
                    if (ApplicationHelper.isEmpty(firstName)) {
                        throw new ValidationException(s.getContactLabel() + " not provided");
                    }
                    // A setting value of exactly 1 switches a rule on; any other value leaves the
                    // field optional.
                    if (s.getSettingInt("CustomerCoyNameCompulsory") == 1 && ApplicationHelper.isEmpty(coyName)) {
                        throw new ValidationException(s.getCompanyLabel() + " not provided");
                    }
                    if (s.getSettingInt("CustomerMobileNumberCompulsory") == 1 && ApplicationHelper.isEmpty(mobile)) {
                        throw new ValidationException("Mobile Number not provided");
                    }
                    // When mobile numbers are compulsory, a value that passed the emptiness check
                    // must also be at least 11 characters long, so a 10-character number is
                    // rejected here.
                    if (s.getSettingInt("CustomerMobileNumberCompulsory") == 1 && mobile.length() < 11) {
                        throw new ValidationException("Mobile Number not correctly provided");
                    }
                    if (s.getSettingInt("CustomerEmailCompulsory") == 1 && ApplicationHelper.isEmpty(email)) {
                        throw new ValidationException("Email address not provided");
                    }
                    // A title that arrived as the literal text "null", in any case, is treated
                    // like a real null; these name fields are blanked after validation and before
                    // they are bound to the update.
                    if (title == null || title.equalsIgnoreCase("null")) {
                        title = "";
                    }
                    if (firstName == null) {
                        firstName = "";
                    }
                    if (middleName == null) {
                        middleName = "";
                    }
                    if (lastName == null) {
                        lastName = "";
                    }
                    // Each uniqueness check runs only when its setting is 1 and the value has
                    // text. Because the query excludes pID, a customer can re-save their own
                    // unchanged number, email or company name.
                    if (s.getSettingInt("UniqueMobileNumbers") == 1 && ApplicationHelper.hasText(mobile)) {
                        String existingId = findOtherCustomerId(globalConn, "MobileNumber", pID, mobile);
                        if (existingId != null) {
                            throw new ValidationException("A record already exist with the given mobile-number Record-ID:" + existingId);
                        }
                    }
                    if (s.getSettingInt("UniqueCustomerEmails") == 1 && ApplicationHelper.hasText(email)) {
                        String existingId = findOtherCustomerId(globalConn, "Email", pID, email);
                        if (existingId != null) {
                            throw new ValidationException("A record already exist with the given Email Record-ID:" + existingId);
                        }
                    }
                    if (s.getSettingInt("UniqueCustomerCoyName") == 1 && ApplicationHelper.hasText(coyName)) {
                        String existingId = findOtherCustomerId(globalConn, "CompanyName", pID, coyName);
                        if (existingId != null) {
                            throw new ValidationException("A record already exist with the given " + s.getCompanyLabel() + " Record-ID:" + existingId);
                        }
                    }
                    // The twelve text columns are bound in the same order as the values array
                    // below, and ID takes the last placeholder.
                    String updateQry = "update `customers` "
                            + " set `Title`=?,"
                            + "`FirstName`=?,"
                            + "`MiddleName`=?,"
                            + "`LastName`=?,"
                            + "`Address`=?, "
                            + "`State_Region`= ?,"
                            + "`Country`= ?,"
                            + "`CompanyName`= ?, "
                            + "`PhoneNumber`=?, "
                            + "`MobileNumber`=?, "
                            + "`Email`=?,"
                            + "`Website`= ?";
                    String whereString = " where \t`ID`=?";
                    try (PreparedStatement ps = globalConn.getConnection().prepareStatement(updateQry + whereString)) {
                        String[] values = {title, firstName, middleName, lastName, address, StateRegion,
                            Country, coyName, phoneNumber, mobile, email, sitename};
                        // JDBC indexes start at 1, so values[0] (Title) binds to 1 and values[11]
                        // (Website) to 12; pID then takes values.length + 1 = 13.
                        for (int i = 0; i < values.length; i++) {
                            ps.setString(i + 1, values[i]);
                        }
                        ps.setInt(values.length + 1, pID);
                        ps.executeUpdate();
                    }
                    //now update the the custom fields
                    String updateQry2 = "update `customers_cust` "
                            + " set ";
                    // buildCustomFieldQuery returns the column assignments that follow "set" for
                    // the customers_cust table; the -2 and null arguments are passed as they
                    // stand.
                    String colstring = ApplicationHelper.buildCustomFieldQuery(-2, null, request, reply, s, globalConn);

                    String UpdateQry2 = updateQry2 + colstring;
                    // The custom-field row is matched on `__ID` using the same customer ID; pID is
                    // an int, so only its digits are joined into the text.
                    UpdateQry2 += " where `__ID`=" + pID;
                    // With no custom-field assignments the text would end in "set  where", so the
                    // second update runs only when colstring has text.
                    if (ApplicationHelper.hasText(colstring)) {
                        globalConn.execute(UpdateQry2);
                    }
                    // Activity is recorded and logged only after both updates have completed
                    // without an exception.
                    ApplicationHelper.recordActivity(request, globalConn, s);
                    ApplicationHelper.logActivity(request, s, globalConn, ApplicationHelper.translate(s, "Updated") + " " + ApplicationHelper.translate(s, s.getCustomerLabel()) + " " + ApplicationHelper.translate(s, "with") + " ID:" + pID);
                    s.showSuccess("" + s.getCustomerLabel() + " account with ID: " + pID + "  Saved");
                } catch (SQLException ex) {
                    ApplicationHelper.logError(globalConn.getConnection(), ex, s, this.getServletInfo());
                } catch (Exception ex) {
                    s.showError(ex.getMessage());
                }
                // Runs after success or failure, so the reply gets whichever success or error
                // message the session now holds.
                ApplicationHelper.appendReply(reply, s, null);
                break;
        }
        ApplicationHelper.renderPage(
                request, response, globalConn, s, ApplicationHelper.translateCaption(s, "Edit") + " " + s.getCustomerLabel(), reply, rpMode);

    }

    // Returns the ID of some customer other than id whose given column equals value, or null if
    // none exists; limit 1 reports only the first match. For example, with id 12 and an email held
    // by customers 12 and 40, it returns "40". The column name is joined into the SQL text, and
    // the callers here pass only MobileNumber, Email or CompanyName; id and value are bound as
    // parameters.
    private static String findOtherCustomerId(DbConnection conn, String column, int id, String value) throws SQLException {
        try (PreparedStatement ps = conn.getConnection().prepareStatement(
                "select `ID` from `customers` where  `ID`!=? and `" + column + "`=? limit 1")) {
            ps.setInt(1, id);
            ps.setString(2, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString("ID") : null;
            }
        }
    }

    // The same name is passed to logError when an update fails with SQLException.
    @Override
    public String getServletInfo() {
        return "Cust_Edit_API";
    }
}
