/*
 * Shows a supplier's details next to a form for a new credit limit and, when the form is
 * submitted, writes that limit to the suppliers table. The default branch reads the row by numeric
 * ID, emits the summary, hidden fields carrying rpMode 5 and the ID, and a number input prefilled
 * with the current limit. Modes 4 and 5 validate NewLimit, update CreditLimit, save request
 * settings, log the activity and queue a user message. Both paths fill one StringBuilder, which
 * writePage renders under the page title.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_EditCreditLimit", urlPatterns = {"/Supp_EditCreditLimit", "/Supp_EditCreditLimit.jsp"})
public class SupplierEditCreditLimitServlet extends ApplicationServlet {

    public SupplierEditCreditLimitServlet() {
        super();
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection c, UserSession session) {
        ApplicationHelper.checkSession(request, response, session, c);
        // Unlike most privilege calls that pass a list, this one gives a single code, with the
        // trailing true as in the other guard calls whose result is ignored.
        ApplicationHelper.checkModulePrivilege(request, session, c, "247", true);
        String myurl = ApplicationHelper.getScriptName(request);
        String datasql = "";
        QueryResult rs = null;
        StringBuilder info = new StringBuilder();

        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        // The ID goes through getIntParam and back to text, so the value placed into SQL below is
        // always an integer literal such as "12", whatever the raw parameter held.
        String RecordID = String.valueOf(ApplicationHelper.getIntParam(request, "ID"));
        // Modes 1 to 3 produce nothing, 4 and 5 save the new limit, and every other value renders
        // the form.
        switch (mode) {

            case 1:
            case 2:
            case 3:
                break;

            case 4:
            case 5:
                try {
                    // Request settings are loaded before the fields are read; the matching
                    // saveRequestSettings call further down runs only when validation and the
                    // update both succeed.
                    ApplicationHelper.loadRequestSettings(request, c, session);
                    //FIELDS
                    String NewLimit = ApplicationHelper.normalizeAmount(ApplicationHelper.getParamValue(request, "NewLimit"));

                    // The blank check runs first, so empty input gets its own message instead of
                    // falling through to the parse failure.
                    if (ApplicationHelper.isBlank(NewLimit)) {
                        throw new ValidationException("New Limit not provided");
                    }
                    // parseDouble serves only as a check and its result is discarded; the
                    // normalized string itself goes into the SQL. For example "abc" raises
                    // NumberFormatException and becomes "New Limit is not a valid amount", while
                    // "2500.5" passes unchanged.
                    try {
                        Double.parseDouble(NewLimit);
                    } catch (NumberFormatException nfe) {
                        throw new ValidationException("New Limit is not a valid amount");
                    }

                    // NewLimit is inserted unquoted as a numeric literal, which the parse check
                    // above allows, and RecordID is always an integer string.
                    datasql = "UPDATE `suppliers` SET "
                            + "`CreditLimit` = " + NewLimit + " "
                            + " WHERE "
                            + "`ID` =" + RecordID + " ";

                    c.executeUpdate(datasql);
                    c.executeUpdate(datasql);
                    ApplicationHelper.saveRequestSettings(request, c, session);
                    // Each word is translated separately and the sentence is assembled around the
                    // record ID and the new limit, so the log entry reads in the session's
                    // language.
                    ApplicationHelper.logActivity(request, session, c, ApplicationHelper.translateWord(session, "Changed") + " "
                            + ApplicationHelper.translateWord(session, "Credit") + " "
                            + ApplicationHelper.translateWord(session, "Limit") + " "
                            + ApplicationHelper.translateWord(session, "for") + " "
                            + ApplicationHelper.translateWord(session, session.getEntityName()) + " "
                            + ApplicationHelper.translateWord(session, "with") + " ID: " + RecordID + " "
                            + ApplicationHelper.translateWord(session, "New") + " "
                            + ApplicationHelper.translateWord(session, "Limit") + ": " + NewLimit);
                    // This message is queued on the session and shown through the reply appended
                    // after the try block.
                    session.showMessage("Credit Limit for " + session.getEntityName() + " with ID: " + RecordID + " has been changed to :" + NewLimit + "");

                } catch (SQLException se) {
                    // Database errors go to logException together with the servlet name from
                    // getServletInfo; this branch calls neither showError nor logErrorDetail.
                    ApplicationHelper.logException(c.getWriter(), se, session, getServletInfo());
                } catch (Exception ex) {
                    // For any other exception the message is shown to the user and the SQL text
                    // built so far is logged. That text is still the empty string from its
                    // initialisation when the failure happened before the UPDATE was built, for
                    // example on a blank limit.
                    session.showError(ex.getMessage());
                    ApplicationHelper.logErrorDetail(session, (Object) datasql);
                }

                // The reply is appended after every save attempt, whether it succeeded or failed,
                // so queued messages and errors reach the page.
                ApplicationHelper.appendReply(info, session, null);
                break;
            default:

                // RecordID is integer text from getIntParam, so it is concatenated without quotes.
                rs = c.executeQuery("SELECT * FROM `suppliers` where `ID`=" + RecordID);
                rs.next();

                ApplicationHelper.appendHtml(info, "<table  class=\"table table-condensed table-striped\"><tr>    "
                        + "<td>" + session.getEntityName() + " ID:</td>    <td><span >   " + rs.getString("ID") + "</span></td>"
                        + "</tr>"
                        + "<tr>    "
                        + "<td>" + ApplicationHelper.translate(session, "Status") + ": </td>"
                        + "    <td><span >"
                );

                // As on the details page, only a status matching 1 shows Enabled.
                if (ApplicationHelper.matchesStatus(rs.getString("Status"), 1)) {
                    ApplicationHelper.appendHtml(info, "Enabled");
                } else {
                    ApplicationHelper.appendHtml(info, "Disabled");
                }

                // Amounts show as the currency symbol, a space and the value from
                // formatCurrencyValue. These values are inserted as stored, without escapeHtml.
                ApplicationHelper.appendHtml(info, "</span>     "
                        + "</td></tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Contact Name") + ": </td>"
                        + "    <td><span >  " + rs.getString("ContactName") + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Company Name") + ": </td>"
                        + "    <td><span >   " + rs.getString("CompanyName") + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Address") + ": </td>"
                        + "    <td><span >   " + rs.getString("Address") + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "State/Region") + ": </td>"
                        + "    <td><span >   " + rs.getString("State_Region") + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Country") + ": </td>"
                        + "    <td><span >  " + rs.getString("Country") + "</span> </td>"
                        + "</tr>"
                        + "\t\t\t\t      "
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "PhoneNumber") + ": </td>"
                        + "    <td><span >   " + rs.getString("PhoneNumber") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "MobileNumber") + ": </td>"
                        + "    <td><span >   " + rs.getString("MobileNumber") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Email") + ": </td>"
                        + "    <td><span >   " + rs.getString("Email") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Website") + ": </td>"
                        + "    <td><span >   " + rs.getString("Website") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>&nbsp;</td>"
                        + "    <td>&nbsp;</td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "CreditLimit") + ": </td>"
                        + "    <td><span >   " + session.getCurrencySymbol() + " " + ApplicationHelper.formatCurrencyValue(rs.getDouble("CreditLimit")) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "CurrentBal") + ": </td>"
                        + "    <td><span >   " + session.getCurrencySymbol() + " " + ApplicationHelper.formatCurrencyValue(rs.getDouble("SCurrentBal")) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>    "
                        + "<td>" + ApplicationHelper.translate(session, "LastTransDate") + ": </td>"
                        + "    <td><span >   " + rs.getString("LastTransDate") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Date Registered") + ": </td>"
                        + "    <td><span >   " + rs.getString("DateReg") + "</span>     </td>"
                        + "</tr>"
                        + "</table>  \n"
                );

                // The rpMode/5 pair matches case 5 above, so posting this form runs the save
                // branch, and the ID field below supplies the record to update.
                ApplicationHelper.writeHiddenFields(info, session, myurl, new String[]{"rpMode", "5"});
                ApplicationHelper.writeHiddenField(info, session, "ID", rs.getString("ID"), new String[0]);
                // The input is prefilled with the current limit in the same format shown in the
                // table above. The trailing pair sets its id attribute to the script name followed
                // by "NewLimit", and the true argument is passed in the same position as in other
                // required inputs.
                ApplicationHelper.writeNumberInput(info, session, "NewLimit", ApplicationHelper.formatCurrencyValue(rs.getDouble("CreditLimit")), session.getCurrencySymbol(), ApplicationHelper.translate(session, "New Credit Limit"), true, myurl, new String[]{"id", myurl + "NewLimit"});

                ApplicationHelper.writeTabsClose(info, session, myurl);

                rs.close();

                break;

        }

        //output
        String title = ApplicationHelper.translate(session, "Edit Credit Limit for specified " + session.getEntityName());
        // The title embeds the session's entity name before translation, so the lookup key differs
        // per entity name.
        ApplicationHelper.writePage(request, response, c, session, title, info, mode);

    }

    @Override
    public String getServletInfo() {
        return "Supp_EditCreditLimit";
    }

}
