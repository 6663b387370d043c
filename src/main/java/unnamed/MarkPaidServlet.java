/*
 * Lets a permitted user mark a pending online payment as paid by hand, then open the store-front
 * page that finishes the order. With no rpMode from 1 to 5, renderPage looks up the payment named
 * by the "on" parameter and shows a form carrying rpMode 5, but only if that payment is still
 * unpaid and uses gateway 1 or 2. Submitting the form comes back with rpMode 5, which updates the
 * row and leaves a success or error message on the session. Each path ends in the shared page
 * renderer with the HTML gathered in out.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SF_bankmarkpaid", urlPatterns = {"/SF_bankmarkpaid", "/SF_bankmarkpaid.jsp"})
public class MarkPaidServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access and permission are checked before any parameter is read or any query runs.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "256", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String fd = "";
        StringBuilder out = new StringBuilder();

        // Values 4 and 5 apply the change; values outside 1 to 5 fall to the default branch and
        // show the form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3: {

            }
            break;
            case 4:
            case 5: {
                try {
                    // Any exception raised here is caught below, so the update is skipped.
                    ApplicationHelper.verifyFormSubmission(request, db, session);
                    final int on = ApplicationHelper.getIntParam(request, "on");
                    final String lid = ApplicationHelper.getParamValue(request, "lid");
                    // The 50 and 150 character limits match the maxlength values the form sets on
                    // these two fields.
                    final String gw_txid = ApplicationHelper.getTrimmedParam(request, "gw_txid", 50);
                    final String gw_message = ApplicationHelper.getTrimmedParam(request, "gw_message", 150);
                    // `Status`=0 in the WHERE clause makes the update change only an order that is
                    // still unpaid. A repeated submission for the same SN therefore matches no row
                    // and ends in the exception below.
                    int updatedCount = db.executeUpdate("update `online_payments` set    `Status`=1 , `gw_status`='SUCCESSFUL', `gw_txid`='" + ApplicationHelper.escapeSql(gw_txid) + "'" + ", `gw_message`='" + ApplicationHelper.escapeSql(gw_message) + "' "
                            + " where `Status`=0 and `SN`=" + on + "");
                    // Zero rows means the SN does not exist or the order is no longer at Status 0.
                    // Either case becomes an error message through the generic catch.
                    if (updatedCount <= 0) {
                        throw new Exception("Could not update record");

                    }
                    // lid comes from the form's read-only field, not from the updated row. For
                    // example, lid 3 and on 17 give <base>/s/3/pay_finished?orderid=17.
                    String baseurl = ApplicationHelper.getBaseUrl(request) + "/s/" + lid + "/";
                    String custom_url = baseurl + "pay_finished?orderid=" + on;

                    // The embedded script opens the order page in a new tab. The anchor is the
                    // fallback for when that tab does not open.
                    session.setSuccessMessage("Order marked as paid . The page to process it is opened in a new tab. <script>window.open('" + custom_url + "')</script>" + " if new tab did not open <a target='blank' href='" + custom_url + "'>Click here</a>");
                } catch (SQLException e) {
                    // Database failures go to closeOutput with the connection's log and the
                    // servlet name. Any other failure only sets its message as the error.
                    ApplicationHelper.closeOutput(db.getLog(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setErrorMessage(e.getMessage());
                }
                // Runs after both the success path and the failure path.
                ApplicationHelper.appendReply(out, session, null);

            }
            break;
            default: {
                final int on = ApplicationHelper.getIntParam(request, "on");
                // These are the same conditions the payments list uses to show its Mark Paid link:
                // Status 0 and gw_no 1 or 2. At most one row is read.
                QueryResult rs = db.query("SELECT * from `online_payments` where `Status`=0 and (`gw_no`=1 or `gw_no`=2) and `SN`='" + on + "' limit 1");

                if (rs.next()) {
                    ApplicationHelper.writeResponseForm(out, session, scriptName, new String[]{"rpMode", "5"});
                    // Both read-only fields send on and lid back with the rpMode 5 submission.
                    ApplicationHelper.appendReadonlyTextInput(out, session, "on", on + "", ApplicationHelper.localize(session, "Order") + " Number");
                    ApplicationHelper.appendReadonlyTextInput(out, session, "lid", rs.getString("LocationID"), ApplicationHelper.localize(session, "Store-Front") + " Number");
                    ApplicationHelper.appendTextInputMaxLength(out, session, "gw_txid", "", ApplicationHelper.localize(session, "Reference Number( Teller No, Transaction ID)"), 50);
                    ApplicationHelper.appendTextareaInput(out, session, "gw_message", "", ApplicationHelper.localize(session, "Payment Info/Desc"), null, false, new String[]{"rows", "2", "maxlength", "150"});
                    rs.close();
                    ApplicationHelper.appendCancelSubmitButtons(out, session, scriptName);
                } else {
                    session.setErrorMessage(ApplicationHelper.localize(session, "Record") + "  " + ApplicationHelper.localize(session, "not found"));
                    rs.close();
                }
            }

        }
        // The same rpMode is passed on to the renderer for every branch.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.localize(session, "Mark") + " " + ApplicationHelper.localize(session, "Order as Paid"), out, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This name is also passed to closeOutput when an SQL error is reported.
        return "SF_bankmarkpaid";
    }
}
