/*
 * Lets an administrator view and change one service's registered-customer price reduction, kept in
 * the RCustomerPrice column of the services table. When rpMode matches no case, the request loads
 * the row by ID and renders a form holding the current value. That form posts back with rpMode 5
 * and save2 set, which routes it to the save branch; that branch writes the submitted value and
 * logs the edit. Every path ends by handing the HTML gathered in msgbox to the shared page
 * renderer.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="Admin_ServPriceRCustomerEdit",urlPatterns={"/Admin_ServPriceRCustomerEdit","/Admin_ServPriceRCustomerEdit.jsp"})
public class AdminServPriceRCustomerEdit extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {
        // Two access checks run before any parameter is read; the second passes "1" and true to
        // the helper's other overload.
        ApplicationHelper.checkAccess(request, response, userSession, db);
        ApplicationHelper.checkAccess(request, userSession, db, "1", true);
        String ID = ApplicationHelper.getParam(request, "ID");
// A blank ID falls back to the SUID parameter, so the record can be addressed by either name.
ID=(ApplicationHelper.isBlank(ID))?ApplicationHelper.getFallbackParam(request, "SUID"):ID;
        String ScriptName = ApplicationHelper.getScriptName(request);
        String hidstr = "";
        StringBuilder msgbox = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 fall through to an empty break and add nothing to msgbox, and mode 4 falls
        // through into mode 5, so both can save; any other value shows the edit form.
        switch (rpMode) {
            case 1:
               
            case 2:
                
            case 3: 
                 
                break;
            case 4:
                
            case 5: 
                
		 
                // Saving needs both the AllowRCustomerPrice setting at 1 and a non-empty save2
                // field; if either is missing, this mode adds nothing to msgbox.
                if (userSession.getIntSetting("AllowRCustomerPrice") == 1 && ApplicationHelper.hasValue(ApplicationHelper.getFormValue(request, "save2"))) {
												   
                     
                    try {
                        String Value = ApplicationHelper.getFallbackParam(request, "RCustomerPrice");
                        // The submitted value is passed through replaceChar twice, first with ':'
                        // and then with ','.
                        Value=ApplicationHelper.replaceChar( ApplicationHelper.replaceChar(Value,':'),',');
                        // Both the value and the ID are escaped before being placed inside
                        // single-quoted literals, so a value such as a'b is sent as a''b.
                        db.executeUpdate("UPDATE `services` SET  `RCustomerPrice` ='" + escapeSql(Value) + "'" + " WHERE `ID` ='" + escapeSql(ID) + "'  ");
                        ApplicationHelper.logActivity(request, userSession, db, ApplicationHelper.translateWord(userSession, "Edited") + " Registered " + userSession.getCustomerLabel() + " " + ApplicationHelper.translateWord(userSession, "price") + "  " + ApplicationHelper.translateWord(userSession, "for") + " " + userSession.getServiceLabel() + " " + ApplicationHelper.translateWord(userSession, "with") + " ID:" + ID);
                        userSession.setMessage(ApplicationHelper.translate(userSession, "Registered " + userSession.getCustomerLabel() + " price  rate saved"));
                        
                    } catch (SQLException ex) {
                        // Database failures go to the shared error handler along with this
                        // servlet's info string; any other exception only sets its message as the
                        // session error.
                        ApplicationHelper.handleError(db.getWriter(), ex, userSession, getServletInfo());  
                    } catch (Exception ex) {
                        userSession.setError(ex.getMessage());
                    }
                    // Runs after success or failure alike, so whichever of the session message or
                    // error was set is shown.
                    ApplicationHelper.appendAlerts(msgbox, userSession, null);

                }
                break;
            default:

                // The hidden rpMode of 5 makes the submitted form land in the save branch above.
                ApplicationHelper.appendHiddenFields(msgbox, userSession, ScriptName, new String[]{"rpMode", "5", "action", "Admin_ServPriceRCustomerEdit.jsp"});

                String SQLQry = "select * from `services` where `ID`='" + escapeSql(ID) + "'";

                QueryResult rs = db.executeQuery(SQLQry);

                // With no matching row the page shows only the not-found alert and skips the form.
                if (!rs.next()) {
                    userSession.setError(ApplicationHelper.translate(userSession, "Record") + "  " + ApplicationHelper.translate(userSession, "not found"));
                    ApplicationHelper.appendAlerts(msgbox, userSession, null);
                    break;
                }
                ApplicationHelper.appendHtml(msgbox, "       <table  class=\"table table-condensed table-striped\"   >");
                ApplicationHelper.appendHtml(msgbox, "<tr><td>ID:</td><td>" + rs.getString("ID") + "</td></tr>");                                                                          
                ApplicationHelper.appendHtml(msgbox, "<tr><td>" + ApplicationHelper.translate(userSession, "Name") + ":</td><td>" + escapeHtml(rs.getString("Name")) + "</td></tr>");
                ApplicationHelper.appendHtml(msgbox, "<tr><td>" + ApplicationHelper.translate(userSession, "Price") + ":</td><td>" + userSession.getCurrencySymbol() + " " + ApplicationHelper.formatNumber( rs.getDouble("Price"),2)+ "</td></tr>");
                // The field name RCustomerPrice matches what the save branch reads, and the
                // current value is HTML-escaped so a quote in it cannot end the attribute.
                ApplicationHelper.appendHtml(msgbox, "<tr><td>Registered " + userSession.getCustomerLabel() + " Price Reduction( + - % )</td><td><input name=\"RCustomerPrice\" value=\"" + escapeHtml(rs.getString("RCustomerPrice")) + "\" required /></td></tr>");
                ApplicationHelper.appendHtml(msgbox, "</table>");
                // The hidden ID sends the same record key back, so the UPDATE targets the row
                // shown here; save2 with value 1 satisfies the save condition.
                ApplicationHelper.appendHtml(msgbox, "<input type=\"hidden\" name=\"ID\" value=\"" + escapeHtml(ID) + "\" />" + "<input type=\"hidden\" name=\"PID\" value=\"" + escapeHtml(rs.getString("PID")) + "\" />"
                        + "<input name=\"save2\" id=\"" + ScriptName + "saveoption\" type=\"hidden\" value=\"1\" />");
                ApplicationHelper.appendSubmitButton(msgbox, userSession, ScriptName, "<input form=\"" + ScriptName + "regeditform\" class=\"btn btn-primary pull-right\" onclick=\"$$('" + ScriptName + "saveoption').value='1'\"  type=\"submit\" value=\"" + ApplicationHelper.translate(userSession, "Save  price") + "\" />");
                rs.close();
                break;
        }
        // Called on every path, so the page title and any collected output are rendered even when
        // a mode added nothing.
        ApplicationHelper.renderPage(request, response, db, userSession, userSession.getServiceLabel() + ApplicationHelper.translate(userSession, "Registered " + userSession.getCustomerLabel() + "  Price "), msgbox, rpMode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes and single quotes are each doubled, so it's\ becomes it''s\\; null is
        // returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a text value for use inside HTML content or a quoted attribute
    private static String escapeHtml(String value) {
        // The ampersand is replaced first so the entities added by the later replacements are not
        // encoded again; a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        return value == null ? null : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        // This string is passed to the error handler when a save fails with a database error.
        return "Prod_View";
    }

}
