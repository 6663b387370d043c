/*
 * Shows and saves the edit form for one discount voucher in the `dvoucher` table. With rpMode 4 or
 * 5, the code reads the posted fields, requires a non-blank discount, and runs an insert when SN
 * is 0 or an update when SN is positive; it then logs the change and reports the result through
 * session messages. Values 1 to 3 do nothing. Any other value loads the record named by SN, or
 * nothing for a new voucher, and writes a form that posts back with rpMode 5. Users without access
 * 35 can load and update only vouchers for their own location or location 0.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialDiscount_Voucher_Edit", urlPatterns = {"/SpecialDiscount_Voucher_Edit", "/SpecialDiscount_Voucher_Edit.jsp"})
public class SpecialDiscountVoucherEditServlet extends ApplicationServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // Access and permission are checked before any request parameter is read or any query
        // runs.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkPermission(request, session, conn, "193", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder vOut = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            // Case 4 has no break, so it falls through into the save logic of case 5.
            case 4:

            case 5:
                try {
                    int sn;
                    String locId, code, discount, desc, validTill;
                    int minimumAmount, status;
                    ApplicationHelper.prepareRequest(request, conn, session);
                    locId = ApplicationHelper.getLocationParam(request, session, conn);
                    // A missing or empty location is stored as "0", which the listing shows as
                    // "ALL".
                    if (locId == null || locId.isEmpty()) {
                        locId = "0";
                    }
                    sn = ApplicationHelper.getIntParam(request, "SN");
                    status = ApplicationHelper.getIntParam(request, "Status");
                    // A new voucher is always saved with Status 1, whatever was posted; the form
                    // shows the Status checkbox only for existing records.
                    if (sn == 0) {
                        status = 1;
                    }
                    code = ApplicationHelper.getStringParam(request, "Code");
                    discount = ApplicationHelper.getStringParam(request, "Discount");
                    // The thrown ValidationException lands in the generic catch below: its message
                    // becomes the session error and no statement runs.
                    if (ApplicationHelper.isBlank(discount)) {
                        throw new ValidationException("Discount value cannot be empty");
                    }
                    minimumAmount = ApplicationHelper.getIntParam(request, "MinimumAmount");
                    desc = ApplicationHelper.getStringParam(request, "Desc");
                    validTill = ApplicationHelper.getDateParam(request, session, "ValidTill");
                    String query;
                    // For users without access 35, the location filter is appended to the WHERE
                    // clause. An update aimed at another location's voucher therefore matches no
                    // row.
                    if (sn > 0) {
                        query = "update `dvoucher` "
                                + " set"
                                + "`LocationID`=?,"
                                + "`Status`=?,"
                                + "`Discount`=?,"
                                + "`MinimumAmount`=?,"
                                + "`Desc`=?,"
                                + "`Code`=?,"
                                + "`ValidTill`=?"
                                + " where `SN`=?"
                                + (!session.hasAccess(35) ? " and (`LocationID`=" + session.getLocationId() + " OR `LocationID`=0)" : "");
                    } else {
                        // Uses MySQL's "insert ... set" form, so placeholders 1 to 7 bind the same
                        // columns in the same order as in the update.
                        query = "insert into `dvoucher` "
                                + " set"
                                + "`LocationID`=?,"
                                + "`Status`=?,"
                                + "`Discount`=?,"
                                + "`MinimumAmount`=?,"
                                + "`Desc`=?,"
                                + "`Code`=?,"
                                + "`ValidTill`=?";
                    }
                    // Generated keys are requested for both statements but read only after an
                    // insert. Placeholder 8 exists only in the update, which is why it is bound
                    // conditionally below.
                    try (PreparedStatement ps = conn.getConnection().prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                        ps.setString(1, locId);
                        ps.setInt(2, status);
                        ps.setString(3, discount);
                        ps.setInt(4, minimumAmount);
                        ps.setString(5, desc);
                        ps.setString(6, code);
                        ps.setString(7, validTill);
                        if (sn > 0) {
                            ps.setInt(8, sn);
                        }
                        ps.executeUpdate();
                        // After an insert, sn is replaced by the new key so the log line and
                        // message show the real SN. If no key comes back, sn stays 0.
                        if (sn == 0) {
                            try (ResultSet keys = ps.getGeneratedKeys()) {
                                if (keys.next()) {
                                    sn = keys.getInt(1);
                                }
                            }
                        }
                    }

                    // These run only if the statement succeeded; any exception skips straight to a
                    // catch block.
                    ApplicationHelper.recordChange(request, conn, session);
                    ApplicationHelper.logActivity(request, session,conn, ApplicationHelper.translateWord(session, "Updated") + " Discount Voucher " + ApplicationHelper.translateWord(session, "with") + " SN:" + sn);
                    session.addMessage("Specified  Discount Voucher with SN:" + (sn) + " Updated");
                } catch (SQLException ex) {
                    // A database error is passed to logError with this servlet's info name. Unlike
                    // the generic catch, it does not set a session error.
                    ApplicationHelper.logError(conn.getConnection(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }
                // Writes the outcome left in the session (success message or error) into the
                // buffer on every save path.
                ApplicationHelper.appendStatusMessage(vOut, session, null);
                break;
            default:
                // An SN of 0 or less skips the lookup and leaves rs null, so every field below
                // falls back to its blank or default value for a new voucher.
                int sn = ApplicationHelper.getIdParam(request, "SN");
                QueryResult rs = null;
                if (sn > 0) {
                    String strSql = "SELECT * FROM `dvoucher` where  `SN`="
                            + (sn)
                            + (!session.hasAccess(35) ? " and (`LocationID`=" + session.getLocationId() + " OR `LocationID`=0)" : "");
                    rs = conn.executeQuery(strSql);
                    // If no row matches, including a row hidden by the location filter, the code
                    // sets an error, closes the result and breaks before any form field is
                    // written.
                    if (!rs.next()) {
                        session.setError((ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found")));
                        rs.close();
                        break;
                    }
                }
                // The hidden rpMode of 5 sends the submitted form into the save branch above.
                ApplicationHelper.writeHiddenFields(vOut, session, scriptName, new String[]{
                    "rpMode", "5"});
                // The read-only SN field and the Status checkbox are shown only when an existing
                // record was loaded.
                if (rs != null) {
                    ApplicationHelper.appendReadonlyTextInputWithId(vOut, session, "SN",
                            rs != null ? rs.getString("SN") : "", ApplicationHelper.translate(session, "Discount Voucher") + " SN", scriptName + "_SN");
                    ApplicationHelper.appendCheckboxWithScript(vOut, session, "Status", "1",
                            "0", rs != null ? rs.getInt("Status") == 1 : true,
                            ApplicationHelper.translate(session, "Status") + "(" + ApplicationHelper.translate(session, "enable") + "/"
                            + ApplicationHelper.translate(session, "disable") + ")", null, new String[0]);
                }
                // Discount and Code are required and capped at 10 characters; Desc below is
                // optional and capped at 100.
                ApplicationHelper.appendRequiredTextInputMaxLength(vOut, session, "Discount",
                        rs != null ? rs.getString("Discount") : "",
                        ApplicationHelper.translate(session, "Discount (direct amount or %)"), 10);
                ApplicationHelper.appendRequiredTextInputMaxLength(vOut, session, "Code",
                        rs != null ? rs.getString("Code") : "",
                        ApplicationHelper.translate(session, "Code"), 10);
                ApplicationHelper.appendTextInputMaxLength(vOut, session, "Desc",
                        rs != null ? rs.getString("Desc") : "",
                        ApplicationHelper.translate(session, "Description"), 100);
                ApplicationHelper.appendLocationSelectWithHandler(vOut, session,
                        rs != null ? rs.getString("LocationID") : "", null, "");
                // A new voucher starts at 0.0; the save branch reads this field back with
                // getIntParam.
                ApplicationHelper.appendNumberGroup(vOut, session, "MinimumAmount",
                        rs != null ? rs.getDouble("MinimumAmount") : 0.0,
                        session.getCurrencySymbol(),
                        ApplicationHelper.translate(session, "Minimum Amount"), false,
                        scriptName, new String[0]);
                // The stored ValidTill is converted to input form using the session time zone; a
                // new voucher starts empty.
                ApplicationHelper.appendDateField(vOut, session, "ValidTill",
                        rs != null ? ApplicationHelper.formatDateInput(session.timeZone, rs.getString("ValidTill"), "") : "",
                        "", ApplicationHelper.translate(session, "Valid Till"), true);
                ApplicationHelper.writeSaveButtons(vOut, session, scriptName);
                // The result set stays open until every field has read from it, and is closed only
                // when a record was loaded.
                if (rs != null) {
                    rs.close();
                }
                break;

        }
        ApplicationHelper.renderFormPage(request, response, conn, session, ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, "Discount Voucher"), vOut, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "SpecialDiscount_Voucher_Edit";
    }
}
