/*
 * Shows one expense record and, for reviewers, records its approval. When save2 is present, the
 * request is verified and the record is re-read under owner and location restrictions. A pending
 * record is then updated with the chosen approval value, approver and comment inside a
 * transaction, and failures go to the session error message. Rendering then reloads the record by
 * ID, fails with "Record not Found" if it is not visible, and builds a details table. The edit
 * link and the approval section depend on ownership, access level and privileges, and the approval
 * form carries the hidden fields that trigger the update branch.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_ExpenseViewDetails", urlPatterns = {"/Fin_ExpenseViewDetails", "/Fin_ExpenseViewDetails.jsp"})
public class ExpenseViewDetailsServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        // Access code "11" is the same code the expense query servlet checks for the listing.
        ApplicationHelper.checkAccess(request, session, db, "11", true);
        //---------------------parameters processing ---------------
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        /*
         * Save  & Submit action
         */
        if (ApplicationHelper.isNonBlank(ApplicationHelper.getRawParam(request, "save2"))) {
            // The update runs before the display code, so the page rendered afterwards shows the
            // new approval state. If verifyRequest throws, the generic catch below turns the
            // exception into the session error message.
            try {
                //verify the submitted request
                ApplicationHelper.verifyRequest(request, db, session);
                //read the submitted parameters
                String ID = ApplicationHelper.getTrimmedParam(request, "ID");
                String comment = ApplicationHelper.getTrimmedParam(request, "Comment");
                // Type holds the form's select value, 1 for approve or -1 for cancel, and is
                // written unchanged into Approved.
                String approval = ApplicationHelper.getTrimmedParam(request, "Type");
                    //  construct query
                Map<String,String> conditionAndParams = new HashMap<String,String>();
                conditionAndParams.put("ID", ID);
                if (!session.hasPrivilege(244)) {
                    conditionAndParams.put("UserID", session.getUserId() + "");
                }

                //verify permission
                if (!session.hasPrivilege(35)) {
                    // Unlike the display lookup further down, the update lookup also restricts to
                    // the session's location when privilege 35 is missing, so an update needs the
                    // record to pass both filters.
                    conditionAndParams.put("LocationID", session.getLocationId() + "");
                }
                //------------------------------
                    //execute query
                //------------------------------
                QueryResult qry = db.query("SELECT " + SqlBuilder.expenseQuery(session.getConfigValue("ExpenseEditLimit"), conditionAndParams));
                qry.next();// next record
                // Privilege 200 and a pending record (Approved 0) are both required, so an
                // approved or cancelled record is left unchanged even if the form is submitted
                // again.
                if (session.hasPrivilege(200) && qry.getInt("Approved") == 0) {

                    db.beginTransaction();
                    // Save changes actual update
                    try (PreparedStatement ps = db.getConnection().prepareStatement("UPDATE `expensies` SET `Approved` = ? ,"
                            + "`DateApproved` = UTC_TIMESTAMP() ,"
                            + "`ApprovedBy` = ?,"
                            + "`Comment` = ? "
                            + " where `expensies`.`ID` = ?  ")) {
                        // DateApproved is stamped by the database with UTC_TIMESTAMP(), not with a
                        // time supplied by the application.
                        ps.setString(1, approval);
                        ps.setString(2, session.getUserId() + "");
                        ps.setString(3, comment);
                        // The row is updated by the ID read back from the restricted lookup, not
                        // by the raw parameter.
                        ps.setString(4, qry.getString("ID"));
                        ps.executeUpdate();
                    }
                    ApplicationHelper.saveChanges(request, db, session);

                    // A database error reported by isSuccess becomes a ValidationException, which
                    // the generic catch turns into the session error message; only on success are
                    // the activity log and status message written.
                    if (!db.isSuccess()) {
                        throw new ValidationException(db.getError());
                    } else {
                        ApplicationHelper.saveChanges(request, db, session);
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePlain(session, "Approved") + " " + ApplicationHelper.translatePlain(session, "Expense") + " " + ApplicationHelper.translatePlain(session, "with") + " ID:" + ID);
                        String Activity = "";
                        // Only an exact "1" counts as approval; any other Type value, including
                        // -1, gets the cancellation wording.
                        if (ApplicationHelper.matchesValue(approval, "1")) {
                            Activity = "Approved";
                        } else {
                            Activity = "Cancled";
                        }
                        session.setStatusMessage("Expense with id:" + ID + " " + Activity);
                    }
                }//end if there is a permission
                qry.release();
            } catch (SQLException sqle) {
                // SQL errors are logged under this servlet's info name, other exceptions only set
                // the error message, and in both cases rendering continues below.
                ApplicationHelper.logError(db.getConnection(), sqle, session, this.getServletInfo());

            } catch (Exception e) {
                session.setErrorMessage(e.getMessage());
            }
        }//end if action is submit

        // The display lookup restricts only by owner when privilege 244 is missing; it does not
        // filter by location.
        String ID = ApplicationHelper.getParam(request, "ID");
        //  construct query
        String query = "";
        Map<String,String> conditionAndParams = new HashMap<String,String>();
        conditionAndParams.put("ID", ID);
        if (!session.hasPrivilege(244)) {
            conditionAndParams.put("UserID", session.getUserId() + "");
        }
        //execute query
        query = "SELECT " + SqlBuilder.expenseQuery(session.getConfigValue("ExpenseEditLimit"), conditionAndParams);
        QueryResult qry = db.query(query);
        // An ID that matches nothing, or that belongs to another user when privilege 244 is
        // missing, stops rendering with a ValidationException after the result is released.
        if (!qry.next()) {
            qry.release();
            throw new ValidationException("Record not Found");
        }

        // have_permission is 1 only for access level 1, and that value hides the edit link below.
        int have_permission = session.getAccessLevel() == 1 ? 1 : 0;
        ApplicationHelper.appendHtml(sb, "<table class=\"table table-condensed table-striped\" >       "
                + "\t\n"
                + "<tr><td>" + ApplicationHelper.translate(session, "Expense ID") + ": </td>"
                + "<td><span >   " + qry.getString("ID") + "</span>");
        // The edit link appears only when the record is editable, belongs to the current user, the
        // user's access level is not 1 and the record is still pending.
        if (qry.getInt("Editable") == 1 && qry.getInt("UserID") == session.getUserId() && have_permission == 0
                && qry.getInt("Approved") == 0) {
            ApplicationHelper.appendHtml(sb, "<a href=\"Fin_ExpensesEdit.jsp?_durl=1&ID=" + qry.getString("ID") + "\">"
                    + "    Edit Expense data"
                    + "</a>");
        }
        // The amount always shows two decimals, unlike the breakdown page, which uses the
        // session's decimal places. Fund code 0 shows CASH, 1 shows BANK and any other value shows
        // PREPAYMENT. Dates use the session's date format and time zone.
        ApplicationHelper.appendHtml(sb, "</td></tr>"
                + "    \n"
                + "    \n"
                + "<tr><td>" + ApplicationHelper.translate(session, "Amount:  ") + "</td>"
                + "<td><span >   " + session.getCurrencyCode(qry.getInt("Currency")) + " " +
                ApplicationHelper.formatNumber(qry.getDouble("Amount"), 2) + "</span></td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Source of fund") + ": </td>"
                + "<td><span >" + (qry.getInt("FundFrom") == 0 ? "CASH" : (qry.getInt("FundFrom") == 1 ? "BANK" : "PREPAYMENT")) + "</span></td>"
                + "    </tr>    \n"
                + "    \n"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Date of Expense") + ": </td>"
                + "<td><span >   " +
                ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), qry.getString("DateTime"), qry.getString("DateTimeRegistered_")) + "</span></td>"
                + "    </tr>    \n"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Date/Time Registered") + ": </td>"
                + "<td><span >   " + ApplicationHelper.formatDateTimeRegistered(session.dateFormat, session.getTimeZone(), qry.getString("DateTimeRegistered") + " " + qry.getString("DateTimeRegistered_")) + "</span></td>"
                + "    </tr>     \n"
                + "   \n"
                + "     <tr>"
                + "       <td>Location ID:\n"
                + "       </td>"
                + "       <td>"
                + "<span >  " + qry.getString("OfficeLocation") + "</span>   \n"
                + "       </td>"
                + "     </tr>"
                + "    <tr>"
                + "<td>Category:\n"
                + "</td>"
                + "<td><span >   " + qry.getString("Category") + "</span></td>"
                + "</tr>     \n"
                + "<tr>"
                + "<td>SubCategory:\n"
                + "</td>"
                + "<td><span >   " + qry.getString("SubCategory") + "</span></td>"
                + "    </tr>"
                + "    \t      \n"
                + "<tr>"
                + "<td>Registered By:\n"
                + "</td>"
                + "<td><span > \n");
        // The registrar is shown as "id::name", the same format used for the approver below.
        ApplicationHelper.appendHtml(sb, qry.getString("UserID") + "::" + session.getUserNameById(qry.getInt("UserID")));
        ApplicationHelper.appendHtml(sb, "</span> \n</td>"
                + "    </tr><tr><td>Beneficiary:\n"
                + "</td><td><span>   " + qry.getString("Beneficiary") + "</span></td>"
                + "    </tr>"
                + "<tr>"
                + "<td>Purpose:\n"
                + "</td>"
                + "<td><span>   " + qry.getString("Purpose") + "</span></td>"
                + "    </tr>");
        // The whole approval section is written only for access level 0.
        if (session.getAccessLevel() == 0) {
            ApplicationHelper.appendHtml(sb, "<tr><td>" + ApplicationHelper.translate(session, "Approval Status") + ": </td> <td>");
            if (qry.getInt("Approved") == 1) {
                ApplicationHelper.appendHtml(sb, "<i class=\"taskicon green fa fa-check \" title=\"Approved\"/>");
            } else if (qry.getInt("Approved") == -1) {
                ApplicationHelper.appendHtml(sb, "<i class=\"taskicon red fa fa-times-circle \" title=\"Canceled\" />");
            } else {
                ApplicationHelper.appendHtml(sb, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Pending\"/>");
            }
            ApplicationHelper.appendHtml(sb, "\t\t</td> </tr>"
                    + "<tr><td>" + ApplicationHelper.translate(session, "ApprovedBy") + ": </td> <td>");
            // An ApprovedBy of 0 or less leaves the cell empty.
            if (qry.getInt("ApprovedBy") > 0) {
                ApplicationHelper.appendHtml(sb, qry.getString("ApprovedBy") + "::" + session.getUserNameById(qry.getInt("ApprovedBy")));
            }
            ApplicationHelper.appendHtml(sb, "</td> </tr>"
                    + "<tr><td>");
            // For a pending record this label stays empty, while the date cell is still written.
            if (qry.getInt("Approved") == -1) {
                ApplicationHelper.appendHtml(sb, "Date Canceled:");
            } else if (qry.getInt("Approved") == 1) {
                ApplicationHelper.appendHtml(sb, "Date Approved:");
            }
            ApplicationHelper.appendHtml(sb, "            </td> <td>"
                    + ApplicationHelper.formatDateValue(qry.getString("DateApproved")) + "</td> </tr>"
                    + "<tr><td>" + ApplicationHelper.translate(session, "Comment") + ": </td><td>\n");
            // The form appears under the same privilege 200 and pending condition that the update
            // branch checks again on submission, so hiding the form is not the only gate.
            if (session.hasPrivilege(200) && qry.getInt("Approved") == 0) {
                ApplicationHelper.appendHtml(sb, "\t<form    method=\"post\" targetcontainer=\"1\" >");
                ApplicationHelper.writeFormStart(sb, scriptName, session);
                // The hidden ID and save2 fields send the submission into the update branch at the
                // top of this method.
                ApplicationHelper.appendHtml(sb, "  \t<input name=\"ID\" type=\"hidden\" value=\"" + qry.getString("ID") + "\" />"
                        + "<input name=\"save2\" type=\"hidden\" value=\"1\" />"
                        + "    \n");
                ApplicationHelper.appendHtml(sb, "<label>Approve/Cancel\n");
                ApplicationHelper.appendHtml(sb, "<select name=\"Type\" class=\"form-control\">");
                ApplicationHelper.appendHtml(sb, "<option value=\"1\">" + ApplicationHelper.translate(session, "Approve") + "</option>");
                ApplicationHelper.appendHtml(sb, "<option value=\"-1\">" + ApplicationHelper.translate(session, "Cancel") + "</option>");
                ApplicationHelper.appendHtml(sb, "</select></label>");
                // The comment box is three rows with a 150-character limit.
                ApplicationHelper.appendCommentField(sb, session, "Comment", "", ApplicationHelper.translate(session, "Write your Comment"), null, true, "rows", "3", "maxlength", "150");
                ApplicationHelper.appendHtml(sb, "<p> <input  class=\"btn btn-primary\" type=\"submit\" value=\"Submit\" /></p></form>\t\t   \n");
            } else {
                ApplicationHelper.appendHtml(sb, qry.getString("Comment"));
            }
            ApplicationHelper.appendHtml(sb, "\t</td> </tr>");
        }
        ApplicationHelper.appendHtml(sb, "</table> \n");

        // The result set stays open through rendering and is released only after every field has
        // been read.
        qry.release();
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View Selected Expense Details"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to logError when an SQL error is caught in the update branch.
        return "Fin_ExpenseViewDetails";
    }
}
