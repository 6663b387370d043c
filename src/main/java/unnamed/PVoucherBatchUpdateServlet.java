/*
 * Applies one approval status in bulk to a comma-separated list of payment vouchers. renderPage
 * acts only when rpMode is 4 or 5. It reads the IDs, the status and a comment from the request,
 * selects the matching vouchers through SqlBuilder.pvoucherListQuery, and updates and logs each
 * one whose Approved column is still zero. It then commits and reports either the success text or
 * the error through the session. For any other rpMode it only outputs the page with an empty body.
 * quoteLiteral escapes the two free-text values before they are spliced into the UPDATE statement.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/PVoucher_BatchUpdate", "/PVoucher_BatchUpdate.jsp"}, name = "PVoucher_BatchUpdate")
public class PVoucherBatchUpdateServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection conn, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, conn);

        ApplicationHelper.checkPrivilege(request, session, conn, "226", true);

        ApplicationHelper.getScriptName(request);
        StringBuilder htmlOut = new StringBuilder();
        // rpMode selects the action; only 4 and 5 run the batch, and every other value falls
        // through to plain page output.
        int rpMode =
                ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5: {
                try {
                    ApplicationHelper.beginTransaction(request, conn, session);
                    // Doubled commas left by empty entries are collapsed, so "3,,7" becomes "3,7";
                    // normalizeList then tidies the list, and a blank result stops the batch
                    // before any query runs.
                    String rids =
                            ApplicationHelper.getParameterValue(request, "PVoucherIDS").replace(",,", ",");
                    rids = ApplicationHelper.normalizeList(rids, ',');
                    if (ApplicationHelper.isBlank(rids)) {
                        throw new ValidationException("No Payment Voucher record was specified");
                    }
                    String Comment =
                            ApplicationHelper.getParameterValue(request, "Comment");
                    String ApprStatus =
                            ApplicationHelper.getParameterValue(request, "Type");
                    String statusName = "";
                    // Only the exact value "1" gets the approved label used in the log and the
                    // message; any other Type value, including an empty one, gets the other label,
                    // while the raw value is still what is written to Approved.
                    if (ApplicationHelper.isEqual(ApprStatus, "1")) {
                        statusName = "Approved";
                    } else {
                        statusName = "Cancled";
                    }
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("IDs", rids);
                    // Users without access 35 are limited to vouchers of their own location
                    // through the LocationID filter; users with it may update vouchers at any
                    // location.
                    if (!session.hasAccess(35)) {
                        map.put("LocationID", session.getLocationId() + "");
                    }

                    // The builder's text is prefixed with SELECT here, so it supplies everything
                    // after that keyword; the ExpenseEditLimit setting is passed through to it.
                    QueryResult res = conn.executeQuery("SELECT " + SqlBuilder.pvoucherListQuery(session.getSetting("ExpenseEditLimit"), map));

                    conn.begin();
                    while (res.next()) {
                        // only vouchers not yet approved are updated
                        if (res.getInt("Approved") == 0) {
                            // Comment and status pass through quoteLiteral, while the ID is taken
                            // from the query result; DateApproved uses the database UTC clock and
                            // ApprovedBy the current user.
                            conn.executeUpdate("UPDATE `pvoucher` SET `Approved` = '" + quoteLiteral(ApprStatus) + "' ,"
                                    + "`DateApproved` = UTC_TIMESTAMP() ,"
                                    + "`ApprovedBy` = '" + session.getUserId() + "',"
                                    + "`Comment` = '" + quoteLiteral(Comment) + "' "
                                    + " where `pvoucher`.`ID` ='" + res.getString("ID") + "'  ");
                            ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.translateForLog(session, statusName) + " " + ApplicationHelper.translateForLog(session, "Payment Voucher") + " " + ApplicationHelper.translateForLog(session, "with") + " ID:" + res.getString("ID"));
                        }
                    }
                    res.closeQuery();

                    ApplicationHelper.commitTransaction(request, conn, session);
                    // A failed commit is turned into a ValidationException, so the catch below
                    // stores it as the session error in place of the success message.
                    if (!conn.isOk()) {
                        throw new ValidationException(conn.getErrorMessage());
                    } else {
                        session.setMessage(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, "Payment Voucher") + " " + ApplicationHelper.translate(session, "updated") + " " + ApplicationHelper.translate(session, "to") + ": " + ApplicationHelper.translate(session, statusName));
                    }
                } catch (SQLException sqle) {
                    // SQL errors are only written to the log writer; no session error is set for
                    // them.
                    ApplicationHelper.logError(conn.getLogWriter(), sqle, session, this.getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }
                break;
            }
            default:
                break;
        }
        String PageTitle = ApplicationHelper.translate(session, "");
        ApplicationHelper.outputPage(request, response, conn, session, PageTitle, htmlOut, rpMode);
    }

    // Backslashes are doubled first, so the backslash added for a NUL character is not doubled
    // again; single quotes are then doubled, turning O'Brien\x into O''Brien\\x. A null input
    // returns null.
    private static String quoteLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
    }

    @Override
    public String getServletInfo() {
        return "PVoucher_BatchUpdate";
    }
}
