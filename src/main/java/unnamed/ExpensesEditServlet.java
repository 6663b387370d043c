/*
 * Edits one existing expense record through a single servlet entry point that branches on the
 * rpMode request parameter. Modes 4 and 5 read and validate the posted fields and re-fetch the
 * record for the current user through SqlBuilder.expenseQuery. If the record is still editable,
 * the user is an admin or the record is unapproved, and it is not bank funded, the code rewrites
 * the expensies row inside a transaction, adjusts the matching accounting journal amount, saves
 * the session, then logs and notifies. Any other mode above 3 renders a form pre-filled from the
 * same query, and that form posts back with rpMode 5. Modes 1 to 3 build no content, and every
 * mode ends by rendering the builder through ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpensesEdit", urlPatterns = {"/Fin_ExpensesEdit", "/Fin_ExpensesEdit.jsp"})
public class ExpensesEditServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both access checks run ahead of the rpMode switch, so they cover the update branch and
        // the form branch alike.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "186",true);
        final String link = ApplicationHelper.getScriptName(request);
        final StringBuilder builder = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            // Modes 1 to 3 leave the builder empty, so only the page frame is rendered.
            case 1:
            case 2:
            case 3:
            {

            }
            break;
            case 4:
            case 5:
                // A SQLException is logged under getServletInfo(), and any other exception,
                // including each ValidationException below, becomes a session error. In both cases
                // execution falls through to appendReply.
                try {
                    ApplicationHelper.prepareRequest(request, db, session);
                    final String ID = ApplicationHelper.getStringParam(request, "ID");
                    String DateTime = ApplicationHelper.getDateTimeParam(request, session, "DateTime");
                    // DateTimeOld comes from the hidden field that the form branch always writes.
                    // It serves as the fallback date for users without privilege 47.
                    final String DateTimeOld = ApplicationHelper.getDateTimeParam(request, session, "DateTimeOld");
                    String CategoryID = ApplicationHelper.getStringParam(request, "CategoryID");
                    String SubCategoryID = ApplicationHelper.getStringParam(request, "SubCategoryID");
                    final String Beneficiary = ApplicationHelper.getStringParam(request, "Beneficiary");
                    final double Amount = ApplicationHelper.getDoubleParam(request, "Amount");
                    int Currency = ApplicationHelper.getIntParam(request, "Currency");
                    if (ApplicationHelper.isMissing(Currency)) {
                        throw new ValidationException("Transaction Currency  not provided");
                    }
                    final String Purpose = ApplicationHelper.getStringParam(request, "Purpose");
                    // This is the first of two overrides. At this point the submitted date is
                    // replaced with the form's old value, and once the row is loaded it is
                    // replaced again with the stored value.
                    if (!session.hasPrivilege(47)) {
                        DateTime = DateTimeOld;
                    }

                    // A zero or negative amount such as -5 is rejected the same way as a missing
                    // one.
                    if (ApplicationHelper.isMissing(Amount) || Amount <= 0) {
                        throw new ValidationException("Amount not provided");
                    }
                    // The rate parameter name carries the currency code as a suffix, so Currency 3
                    // reads the parameter ToGCRate3.
                    final double ToGCRate = ApplicationHelper.getDoubleParam(request, "ToGCRate" + Currency);
                    if (ApplicationHelper.isBlank(ID) || ApplicationHelper.isBlank(Purpose)) {
                        throw new ValidationException("Either ID or Purpose  not provided");
                    }

                    // A category without a subcategory is rejected here, whereas the registration
                    // servlet silently zeroes both in that case.
                    if (ApplicationHelper.isBlank(SubCategoryID) && ApplicationHelper.hasValue(CategoryID)) {
                        throw new ValidationException("Category Selected but the corresponding subcategry not selected");
                    }

                    // A blank category resets both IDs to "0", which also discards any subcategory
                    // sent without a category.
                    if (ApplicationHelper.isBlank(CategoryID)) {
                        SubCategoryID = "0";
                        CategoryID = "0";
                    }

                    if (DateUtils.isAfter(ApplicationHelper.getTodayDate(), DateTime)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Specified date is in the future"));
                    }

                    //fetch expense details
                    Map<Object, Object> params = new HashMap<Object, Object>();
                    // The lookup is limited to this ID, the current user and editable rows, with
                    // the ExpenseEditLimit setting passed in as well. The form branch builds
                    // exactly the same filter.
                    params.put("ID", ID);
                    params.put("UserID", session.getUserId() + "");
                    params.put("Editable", "1");
                    QueryResult rs = db.query("SELECT " + SqlBuilder.expenseQuery(session.getSetting("ExpenseEditLimit"), params));
                    boolean isAdmin = session.getRole() == 1;
                    // An update needs a matching row, and that row must be unapproved unless the
                    // user has role 1. Otherwise the not-found or not-editable error is shown.
                    if (rs.next() && (isAdmin || rs.getInt("Approved") == 0)) {
                        // The result set is released before the throw because the catch blocks do
                        // not release it.
                        if (rs.getInt("FundFrom") == 1) {
                            rs.release();
                            throw new ValidationException("Expense using funds from Bank, cannot be edited");
                        }
                        // The transaction begins only after every rejection check, so a rejected
                        // edit never opens one.
                        db.begin();
                        rs.getInt("LocationID");
                        if (!session.hasPrivilege(47)) {
                            // Without privilege 47, the stored date wins, which keeps the
                            // expenditure date unchanged.
                            DateTime = rs.getString("DateTime");//date of expenditure is only editable with privilege 47
                        }

                        // FundFrom comes from the stored row, not the request, so the update
                        // writes back the value that is already there.
                        final int FundFrom = rs.getInt("FundFrom");

                        // Text values go through escapeSql, while numeric values are concatenated
                        // directly.
                        db.execute("update `expensies`  set" + "`Currency`='" + Currency + "'," + "`ToGCRate`='" + ToGCRate + "'," + "`Beneficiary`='" + escapeSql(Beneficiary) + "',"
                                + "`FundFrom`='" + FundFrom + "'," + "`DateTime`='" + escapeSql(DateTime) + "'," + "`Amount`='" + Amount + "' ," + "`Purpose`='" + escapeSql(Purpose) + "' ,"
                                + "`CategoryID`='" + escapeSql(CategoryID) + "'," + "`SubCategoryID`='" + escapeSql(SubCategoryID) + "'" + " where `ID`='" + escapeSql(ID) + "'");

                        //updates the accounting transaction, journal type depends on the source of funds
                        int accountingJournalType = 1;
                        // FundFrom 0 maps to journal type 1 and FundFrom 2 to type 54, and any
                        // other value keeps the initial 1. FundFrom 1 never reaches this point
                        // because it was rejected at the earlier check.
                        switch (FundFrom) {
                            case 0:
                                accountingJournalType = 1;
                                break;
                            case 1:
                                accountingJournalType = 2;
                                break;
                            case 2:
                                accountingJournalType = 54;
                                break;
                        }

                        // The journal amount is converted with the posted rate: for example,
                        // Amount 100 with ToGCRate 1.5 posts 150.
                        AccountingUtil.updateJournalAmount(db, session, ApplicationHelper.parseId(ID), accountingJournalType, (Amount * ToGCRate), DateTime);

                        //commit changes
                        ApplicationHelper.saveSession(request, db, session);
                        // The database status is checked after saveSession, and a failure surfaces
                        // as a session error through the generic catch.
                        if (!db.isSuccess()) {
                            throw new ValidationException(db.getErrorMessage());
                        }
                        //log activity
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Edited") + " "
                            + ApplicationHelper.localize(session, "Expense") + " " + ApplicationHelper.localize(session, "with") + " ID:" + ID);

                        //notify
                        ApplicationHelper.notifyUsers(session, db, 8, ApplicationHelper.localize(session, "Edited") + " "
                                + ApplicationHelper.localize(session, "Expense") + " " + ApplicationHelper.localize(session, "with") + " ID:" + ID + " "
                                + ApplicationHelper.localize(session, "Amount") + ": " + session.getCurrencySymbol(Currency) + Amount, "", Purpose);

                        session.showMessage("Expense with ID: " + ID + "  Updated");
                    } else {
                        session.showError("Expense Item Not Found or no longer editable or can only be edited by the " + session.getUserLabel() + "that registered it");
                    }
                    // This release is reached on both the updated path and the not-found path, but
                    // not on the thrown path.
                    rs.release();
                } catch (SQLException sqlException) {
                    ApplicationHelper.logSqlError(db.getErrorLog(), sqlException, session, getServletInfo());
                } catch (Exception exception) {
                    session.showError(exception.getMessage());
                }
                ApplicationHelper.appendReply(builder, session, null);
                break;
            default:
                // A missing ID is handled by getRequiredParam before any query runs.
                final String ID = ApplicationHelper.getRequiredParam(request, "ID");
                Map<Object, Object> params = new HashMap<Object, Object>();
                params.put("ID", ID);
                params.put("UserID", session.getUserId() + "");
                params.put("Editable", "1");
                // The form is shown only when the update branch would accept the same record,
                // because it uses the same query and the same admin or unapproved test.
                QueryResult rs = db.query("SELECT " + SqlBuilder.expenseQuery(session.getSetting("ExpenseEditLimit"), params));
                boolean isAdmin = session.getRole() == 1;
                if (rs.next() && (isAdmin || rs.getInt("Approved") == 0)) {
                    // The break leaves the switch with the builder still empty, so the page
                    // renders just this error.
                    if (rs.getInt("FundFrom") == 1) {
                        session.showError("Expense using funds from Bank, cannot be edited");
                        rs.release();
                        break;
                    }
                    // The form posts back with rpMode 5, which routes the submission into the
                    // update branch.
                    ApplicationHelper.writeResponseForm(builder, session, link, new String[]{"rpMode", "5"});
                    ApplicationHelper.writeHiddenField(builder, session, "ID", rs.getString("ID"), "ID");
                    // The date field appears only with privilege 47, matching the update branch,
                    // which ignores a submitted date without that privilege.
                    if (session.hasPrivilege(47)) {
                        ApplicationHelper.appendDateTimeField(builder, session, "DateTime",
                                ApplicationHelper.formatDateTime(session.dateSettings, rs.getString("DateTime"), rs.getString("DateTimeRegistered_")),
                                ApplicationHelper.formatDate(session.dateSettings, rs.getString("DateTimeRegistered_")),
                                ApplicationHelper.translate(session, "Date of Expenditure"), true);
                    }
                    ApplicationHelper.appendHtml(builder, "<input type=\"hidden\" name=\"DateTimeOld\" value=\""
                            + ApplicationHelper.formatDateTime(session.dateSettings, rs.getString("DateTime"), rs.getString("DateTimeRegistered_")) + "\" />");
                    ApplicationHelper.writeCategoryPickers(builder, session, db, link, ApplicationHelper.translate(session, "Fund"),
                            rs.getString("CategoryID"), rs.getString("SubCategoryID"));
                    // Both currency helpers receive the stored rate as a float, while the update
                    // branch parses the posted rate as a double.
                    ApplicationHelper.writeCurrencyAmount(builder, session, link, rs.getInt("Currency"), rs.getFloat("ToGCRate"), true, true);
                    ApplicationHelper.writeToGcRateValue(builder, session, link, rs.getInt("Currency"), rs.getFloat("ToGCRate"));
                    ApplicationHelper.writeAmountField(builder, session, "Amount", rs.getFormattedNumber("Amount"), session.getCurrencySymbol(rs.getInt("Currency")),
                            ApplicationHelper.translate(session, "Amount"), true, link,new String[]{"id",link+"Amount"});
                    ApplicationHelper.appendTextInputRow(builder, session, "Beneficiary", rs.getString("Beneficiary"), ApplicationHelper.translate(session, "Beneficiary"));
                    ApplicationHelper.appendTextArea(builder, session, "Purpose", rs.getString("Purpose"), ApplicationHelper.translate(session, "Purpose"), null, true, new String[]{"maxlength", "500","rows","3"});
                    ApplicationHelper.appendFormEnd(builder, session, link);
                } else {
                    session.showError("Expense Item Not Found or no longer editable" + " or can only be edited by the " + session.getUserLabel()
                            + "that registered it");
                }
                rs.release();
        }
        // The page title is translated, and rpMode is passed through to the shared renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Edit Selected Expenditure"), builder, rpMode);

    }

    @Override
    public String getServletInfo() {
        // This name labels SQL error logs in the catch block of renderPage.
        return "Fin_ExpensesEdit";
    }

    /**
     * Escapes a value for use inside a quoted SQL string literal.
     */
    private static String escapeSql(String value) {
        // Backslashes are doubled and single quotes are doubled, so O'Brien becomes O''Brien and
        // a\b becomes a\\b. A null value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
