/*
 * Adds or edits one row of the `currency` table. With no ID, the default branch renders a blank
 * form. With an ID, it loads that row into the form, which posts back with rpMode 5 along with the
 * ID and, in add mode, a hidden add flag. Modes 4 and 5 then INSERT or UPDATE the row and log the
 * change. The currency with ID 0 gets no rate field and is always saved with a rate of 1. In every
 * mode the page ends with writePage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Register/Edit Currency Page
 */
@WebServlet(
    name = "Admin_Sett_CurrencyEdit",
    urlPatterns = {"/Admin_Sett_CurrencyEdit","/Admin_Sett_CurrencyEdit.jsp"}
)
public class CurrencyEditServlet extends ApplicationServlet
{
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession)
    {
        ApplicationHelper.checkLogin(request, response, userSession, connection);
        ApplicationHelper.checkAccess(request, userSession, connection, "77", true);

        String targetScript = ApplicationHelper.getScriptName(request);
        StringBuilder areaContent = new StringBuilder();
        final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Add mode comes from the "add" parameter. The list page links with add=1, and the form
        // re-emits it as a hidden field so the posted save stays in add mode.
        boolean addMode = false;
        if (ApplicationHelper.isChecked(ApplicationHelper.getParamValue(request, "add"))) {
            addMode = true;
        }
        // These defaults fill the form when no ID is given. A new currency starts with a rate of
        // 1.
        String currencyName = "";
        String wrd = "";
        String html = "";
        String country = "";
        float toGCrate = 1;

        switch(rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    ApplicationHelper.prepareSettings(request, connection, userSession);
                    String qsql, qry;
                    // In add mode the ID is normally empty and is replaced by the generated key
                    // after the insert.
                    String id = ApplicationHelper.getParamOrEmpty(request, "ID");
                    qry = "";
                    String theName = ApplicationHelper.getParamOrEmpty(request, "Name");
                    String theWord = ApplicationHelper.getParamOrEmpty(request, "Word");
                    String theHTML = ApplicationHelper.getParamOrEmpty(request, "HtmlEntity");
                    String theCountry = ApplicationHelper.getParamOrEmpty(request, "Country");
                    // The currency with ID 0 keeps a rate of 1
                    float theRate = 1;
                    // For any ID other than "0", such as "7", the rate is read from ToGCRate.
                    if (!ApplicationHelper.isEqualTo(id, "0")) {
                        theRate = ApplicationHelper.getFloatParam(request, "ToGCRate");
                    }
                    if (addMode) {
                        // The float rate is appended through string conversion and quoted, so
                        // 0.0025f is written as '0.0025'.
                        qsql = "insert into `currency`  set"
                        + " `Name`='" + escapeSqlText(theName) + "' "
                        + ",`Word`='" + escapeSqlText(theWord) + "' "
                        + ",`HtmlEntity`='" + escapeSqlText(theHTML) + "' "
                        + ",`Country`='" + escapeSqlText(theCountry) + "' "
                        + ",`ToGCRate`='" + theRate + "' ";
                        connection.executeUpdate(qsql);
                        // The generated key is used so that the log entry and the success message
                        // name the new row.
                        id = connection.getLastInsertId() + "";
                    } else {
                        qsql = "update `currency`  set"
                        + " `Name`='" + escapeSqlText(theName) + "' "
                        + ",`Word`='" + escapeSqlText(theWord) + "' "
                        + ",`HtmlEntity`='" + escapeSqlText(theHTML) + "' "
                        + ",`Country`='" + escapeSqlText(theCountry) + "' "
                        + ",`ToGCRate`='" + theRate + "' "
                        + " where `ID`=" + Long.parseLong(id.trim()) + "";
                        connection.executeUpdate(qsql);
                        // Reset Session Re-login status
                        connection.executeUpdate("update `session` set `Widerelogin`=1 ");
                    }
                    ApplicationHelper.logPageView(request, connection, userSession);
                    ApplicationHelper.logActivity(request, userSession, connection, (addMode ? ApplicationHelper.translate(userSession, "Registered") : ApplicationHelper.translate(userSession, "Updated")) + " " + ApplicationHelper.translate(userSession, "Currency") + " " + ApplicationHelper.translate(userSession, "Record") + " " + ApplicationHelper.translate(userSession, "with") + " ID:" + id);
                    userSession.addSuccessMessage(ApplicationHelper.translateField(userSession, "Currency") + " " + ApplicationHelper.translateField(userSession, "Record") + " " + ApplicationHelper.translateField(userSession, "with") + " ID:" + id + " " + (addMode ? ApplicationHelper.translateField(userSession, "saved") : ApplicationHelper.translateField(userSession, "updated")));
                } catch (SQLException ex) {
                    // A database failure is only logged and queues no user message. Other
                    // exceptions surface their message to the user.
                    ApplicationHelper.logError(connection.getWriter(), ex, userSession, getServletInfo());
                } catch (Exception e) {
                    userSession.addErrorMessage(e.getMessage());
                }
                ApplicationHelper.appendReply(areaContent, userSession, null);
                break;
            default:
                String qry = "";
                // An absent or empty ID skips the lookup and leaves the blank defaults in place.
                String id = ApplicationHelper.getParamOrNull(request, "ID");
                if (id != null && !id.isEmpty()) 
                {
                    qry = "SELECT * FROM `currency` where  `ID`=" + Long.parseLong(id.trim());
                    QueryResult currencyResults = connection.executeQuery(qry);
                    // next() moves to the single matching row before its columns are copied into
                    // the form variables.
                    currencyResults.next();
                    currencyName = currencyResults.getString("Name");
                    wrd = currencyResults.getString("Word");
                    html = currencyResults.getString("HtmlEntity");
                    country = currencyResults.getString("Country");
                    toGCrate = currencyResults.getFloat("ToGCRate");
                    currencyResults.close();
                }
                ApplicationHelper.writeHiddenParams(areaContent, userSession, targetScript, new String[]{"rpMode", "5"});
                // The ID is echoed back so that the save branch knows which row to update.
                ApplicationHelper.appendHiddenField(areaContent, userSession, "ID", id);
                // The ISO name is limited to 3 characters. On blur it copies its value into the
                // span inside the rate row, so the label "1 XXX =" follows what was typed.
                ApplicationHelper.appendFlaggedInput(areaContent, userSession, true, "ISO-" + ApplicationHelper.translateField(userSession, "Name") + " ( " + ApplicationHelper.translateField(userSession, "e.g.") + " NGN )", new String[]{"name", "Name", "value", currencyName, "maxlength", "3", "onblur", "$('#" + targetScript + "Curname').text(this.value)"});
                ApplicationHelper.appendRequiredInputField(areaContent, userSession, "Word", wrd, ApplicationHelper.translateField(userSession, "Word") + " ( " + ApplicationHelper.translateField(userSession, "e.g.") + " " + ApplicationHelper.translateField(userSession, "Naira") + " )", 25);
                ApplicationHelper.appendRequiredInputField(areaContent, userSession, "HtmlEntity", html, ApplicationHelper.translateField(userSession, "Symbol") + "( " + ApplicationHelper.translateField(userSession, "e.g.") + " N )", 8);
                ApplicationHelper.appendRequiredInputField(areaContent, userSession, "Country", country, ApplicationHelper.translateField(userSession, "Country") + "( " + ApplicationHelper.translateField(userSession, "e.g.") + " Nigeria )", 20);
                // This matches the save branch: ID 0 gets no rate input, so its rate stays 1. For
                // other IDs the stored rate is printed with formatDecimal to 6 places, followed by
                // the session's base currency.
                if (!ApplicationHelper.isEqualTo(id, "0")) {
                    ApplicationHelper.appendHtmlField(areaContent, userSession, ApplicationHelper.translateField(userSession, "Conversion") + " " + ApplicationHelper.translateField(userSession, "Rate"),
                        "1  <span id=\"" + targetScript + "Curname\">" + ApplicationHelper.escapeHtml(currencyName)
                            + "</span> = <input name=\"ToGCRate\" required=\"required\"  type=\"text\" " + " value=\"" + ApplicationHelper.formatDecimal(toGCrate, 6) + "\"  />"
                            + "  "+userSession.getBaseCurrency());
                }
                // The add flag is re-emitted only in add mode. Without it, the posted form would
                // be saved as an update.
                ApplicationHelper.appendHtml(areaContent, (addMode ? "<input type='hidden' name='add' value='1'/>" : ""));

                ApplicationHelper.writeFooterScripts(areaContent, userSession, targetScript);
        }
        // The title starts with translated "Register" in add mode and "Edit" otherwise.
        ApplicationHelper.writePage(request, response, connection, userSession, (addMode ? ApplicationHelper.translateField(userSession, "Register") : ApplicationHelper.translateField(userSession, "Edit")) + " " + ApplicationHelper.translateField(userSession, "Currency") + " " + ApplicationHelper.translateField(userSession, "and") + " " + ApplicationHelper.translateField(userSession, "Conversion") + " " + ApplicationHelper.translateField(userSession, "Rate"), areaContent, rpMode, false);
    }

    // Backslashes and then single quotes are doubled, so a'b becomes a''b and a null input returns
    // null.
    private static String escapeSqlText(String value)
    {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // The name is used as the label when errors are logged.
    @Override
    public String getServletInfo()
    {
        return "Admin_Sett_CurrencyEdit";
    }
}
