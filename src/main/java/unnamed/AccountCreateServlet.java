/*
 * Creates a general ledger account from a submitted form, or draws that form, depending on the
 * integer rpMode parameter. The default mode writes hidden fields that set rpMode to 4, an account
 * type select filled from the accounttypes table, and Code and Name text fields. Modes 4 and 5
 * require a non-blank code and name, insert a row into accounts with each value passed through
 * escapeSql, then log the new ID and set a success message. Errors become error messages, alerts
 * are written, and renderPage wraps the result.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Create", urlPatterns = {"/Account_Create", "/Account_Create.jsp"})
public class AccountCreateServlet extends AccountingUtil {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnection c, UserSession usr) {
        ApplicationHelper.checkAccess(req, resp, usr, c);
        ApplicationHelper.checkPermission(req, usr, c, "509", true);

        String ScriptName = ApplicationHelper.getScriptName(req);
        StringBuilder rpt = new StringBuilder();

        // Modes 1 and 2 leave rpt empty.
        int rm = ApplicationHelper.getIntParameter(req, "rpMode");

        switch (rm) {
            case 1:
            case 2:
                break;
            case 4:
            case 5:
                try {
                    ApplicationHelper.prepareRequest(req, c, usr);
                    String AccountCode, AccountName, AccountType;
                    AccountCode = ApplicationHelper.getParameterValue(req, "Code");
                    AccountName = ApplicationHelper.getParameterValue(req, "Name");
                    AccountType = ApplicationHelper.getParameterValue(req, "AccountType");
                    // Only Code and Name are checked for blanks here. Either failure throws
                    // ValidationException, which the generic catch below turns into an error
                    // message.
                    if (ApplicationHelper.isBlank(AccountCode)) {
                        throw new ValidationException(ApplicationHelper.localizeText(usr, "Code") + " " + ApplicationHelper.localizeText(usr, "not provided"));
                    }
                    if (ApplicationHelper.isBlank(AccountName)) {
                        throw new ValidationException(ApplicationHelper.localizeText(usr, "Name") + " " + ApplicationHelper.localizeText(usr, "not provided"));
                    }
                    // `ID` is set to NULL, and the new key is read right after the insert through
                    // getLastInsertId on the same connection.
                    c.executeUpdate("INSERT INTO `accounts` set "
                            + "`ID` = NULL"
                            + ",`Code` ='" + escapeSql(AccountCode) + "'"
                            + ",`Name` ='" + escapeSql(AccountName) + "'"
                            + ",`AccountType` ='" + escapeSql(AccountType) + "'");
                    int ID = c.getLastInsertId();
                    ApplicationHelper.recordSubmission(req, usr, c);
                    ApplicationHelper.logActivity(req, usr, c, ApplicationHelper.getLogText(usr, "Registered") + " " + ApplicationHelper.getLogText(usr, "General Account") + " " + ApplicationHelper.getLogText(usr, "with") + " ID:" + ID);
                    // The message carries a script that refreshes the accountpicker popup so it
                    // lists the new account.
                    usr.setSuccessMessage(ApplicationHelper.localizeText(usr, "General account") + " " + ApplicationHelper.localizeText(usr, "with") + " ID: " + ID + " " + ApplicationHelper.localizeText(usr, "registered") + "<script> pU.refreshPop('accountpicker');</script>");
                } catch (SQLException ex) {
                    // SQL failures go to handleException with this servlet's name, while every
                    // other exception only sets its message as the error text.
                    ApplicationHelper.handleException(c.getConnection(), ex, usr, getServletInfo());
                } catch (Exception ex) {
                    usr.setErrorMessage(ex.getMessage());
                }
                // Alerts are written whether the insert succeeded or failed, so the response
                // always carries the outcome.
                ApplicationHelper.writeAlerts(rpt, usr, null);
                break;
            default:
                // The hidden rpMode of 4 makes submitting this form run the insert branch above.
                String[] cmd = {"rpMode", "4"};
                ApplicationHelper.writeHiddenFields(rpt, usr, ScriptName, cmd);

                //Select type
                ApplicationHelper.writeFieldLabel(rpt, usr, ApplicationHelper.localizeText(usr, "Account Type"));
                ApplicationHelper.appendHtml(rpt, "<select class=\"form-control\" required name=\"AccountType\" >");
                // Types are listed by BaseType, with TypeID as each option's value and TypeName as
                // its text; the result set is closed after the loop.
                QueryResult rs = c.executeQuery("SELECT * FROM `accounttypes` order by `BaseType` asc");
                while(rs.next()) {
                ApplicationHelper.appendHtml(rpt, "<option value=\"" + rs.getString("TypeID") + "\">" + rs.getString("TypeName") + "</option>");
                }
                rs.close();
                ApplicationHelper.appendHtml(rpt, "</select>");
                ApplicationHelper.writeFormGroupEnd(rpt, usr);

                // The Code field is limited to 10 characters in the form.
                ApplicationHelper.writeTextFieldMaxLength(rpt, usr, "Code", "", ApplicationHelper.localizeText(usr, "Code"), 10);
                ApplicationHelper.writeTextField(rpt, usr, "Name", "", ApplicationHelper.localizeText(usr, "Name"));
                ApplicationHelper.writeFormFooterScripts(rpt, usr, ScriptName);
                break;
        }
        ApplicationHelper.renderPage(req, resp, c, usr, ApplicationHelper.localizeText(usr, "Create") + " " + ApplicationHelper.localizeText(usr, "General Account"), rpt, rm);
    }

    //Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSql(String value) {
        // A null input is returned as null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled and then single quotes are doubled. For example, it's becomes
        // it''s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name is also what the SQL exception handler above receives through getServletInfo.
        return "Account_Create";
    }
}
