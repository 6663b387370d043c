/*
 * Renders a read-only HTML summary of one supplier record, chosen by the ID request parameter.
 * renderPage runs session and privilege checks, loads the row through
 * SqlBuilder.supplierRecordQuery, appends table rows to one StringBuilder and hands that buffer to
 * ApplicationHelper.writePage together with the rpMode value. rpMode values 1 to 5 skip the
 * lookup, so writePage then receives an empty buffer; any other value builds the details. Some
 * rows depend on a session setting, and the credit rows depend on the boolean returned by a second
 * privilege check.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_Details", urlPatterns = {"/Supp_Details", "/Supp_Details.jsp"})
public class SupplierDetailsServlet extends ApplicationServlet {

    public SupplierDetailsServlet() {
        super();
    }

    // Session and privilege checks run before any parameter is read or any query is issued. The
    // privilege codes are passed as one comma-separated string, and here the trailing argument is
    // true and the result is ignored, unlike the credit-row check further down, which passes false
    // and branches on the returned boolean.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection c, UserSession session) {
        ApplicationHelper.checkSession(request, response, session, c);
        ApplicationHelper.checkModulePrivilege(request, session, c, "107,108", true);
        String myurl = ApplicationHelper.getScriptName(request);

        String datasql = "";

        StringBuilder info = new StringBuilder();

        int mode = ApplicationHelper.getIntParam(request, "rpMode");

        // Modes 1 to 5 reach a bare break and produce no body; only the default branch queries the
        // database and renders.
        switch (mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:

                //FIELDS
                String RecordID = ApplicationHelper.getStringParam(request, "ID");

                // The ID goes in by name because supplierRecordQuery takes a map of named values;
                // its result is appended after "SELECT ", so the builder supplies the column list
                // and everything that follows.
                Map<String, String> vMap = new HashMap<String, String>();
                vMap.put("ID", RecordID);

                QueryResult rs = c.executeQuery("SELECT " + SqlBuilder.supplierRecordQuery(vMap));
                // The cursor has to be advanced once before getString can read the row's columns.
                rs.next();

                ApplicationHelper.appendHtml(info, "<table class=\"table table-condensed table-striped\"><tr>    <td>ID:</td>    "
                        + "<td><span >   " + rs.getString("ID") + "</span></td>"
                        + "</tr>"
                );

                // The location row appears only when the setting is exactly 1, and its label uses
                // the session's location name, so a location name "Branch" gives the label "Branch
                // ID:".
                if (session.getIntSetting("SupplierAttachedToLocation") == 1) {
                    ApplicationHelper.appendHtml(info, "<tr>    <td>" + session.getLocationName() + " ID:</td>"
                            + "    <td><span >   " + rs.getString("LocationID") + "</span></td>"
                            + "</tr>");
                }

                ApplicationHelper.appendHtml(info, "<tr>    "
                        + "<td>" + ApplicationHelper.translate(session, "Status") + ": </td>"
                        + "    <td><span >"
                );
                // A status that matches 1 prints Enabled; every other value, including an empty
                // one, prints Disabled.
                if (ApplicationHelper.matchesStatus(rs.getString("Status"), 1)) {
                    ApplicationHelper.appendHtml(info, "Enabled");
                } else {
                    ApplicationHelper.appendHtml(info, "Disabled");
                }

                // Free-text fields pass through escapeHtml. Phone, mobile and email become links
                // to User_SMS.jsp or User_Mail.jsp with the value as the To parameter, but only
                // when the value is non-empty; an empty MobileNumber leaves an empty span. The
                // credit limit, current balance and last transaction rows appear only when the
                // privilege check returns true, and the amounts are formatted with the session's
                // currency symbol. The last part opens the "Additional Information" table that the
                // custom-field rows fill.
                ApplicationHelper.appendHtml(info, "</span>     "
                        + "</td></tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Contact Name") + ": </td>"
                        + "    <td><span >   " + ApplicationHelper.escapeHtml(rs.getString("ContactName")) + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Company Name") + ": </td>"
                        + "    <td><span >   " + ApplicationHelper.escapeHtml(rs.getString("CompanyName")) + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Address") + ": </td>"
                        + "    <td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Address")) + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "State/Region") + ": </td>"
                        + "    <td><span >   " + ApplicationHelper.escapeHtml(rs.getString("State_Region")) + "</span> </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Country") + ": </td>"
                        + "    <td><span >  " + ApplicationHelper.escapeHtml(rs.getString("Country")) + "</span> </td>"
                        + "</tr>"
                        + "\t\t\t\t      "
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Phone Number") + ": </td>"
                        + "    <td><span >" + (!rs.getString("PhoneNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + ApplicationHelper.escapeHtml(rs.getString("PhoneNumber")) + "\" title=\"Send SMS\">" + ApplicationHelper.escapeHtml(rs.getString("PhoneNumber")) + "</a>" : "") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>"
                        + "    <td><span >" + (!rs.getString("MobileNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + ApplicationHelper.escapeHtml(rs.getString("MobileNumber")) + "\" title=\"Send SMS\">" + ApplicationHelper.escapeHtml(rs.getString("MobileNumber")) + "</a>" : "") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Email") + ": </td>"
                        + "    <td><span >  " + (!rs.getString("Email").isEmpty() ? "<a href=\"User_Mail.jsp?To=" + ApplicationHelper.escapeHtml(rs.getString("Email")) + "\" title=\"Send Email\">" + ApplicationHelper.escapeHtml(rs.getString("Email")) + "</a>" : "") + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Website") + ": </td>"
                        + "    <td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Website")) + "</span>     </td>"
                        + "</tr>"
                        + "<tr>    <td>&nbsp;</td>"
                        + "    <td>&nbsp;</td>"
                        + "</tr>"
                        + "" + (ApplicationHelper.checkModulePrivilege(request, session, c, "246", false) ? ("<tr>    <td>" + ApplicationHelper.translate(session, "Credit Limit") + ": </td>"
                        + "    <td><span >   " + ApplicationHelper.formatCurrency(rs.getDouble("CreditLimit"), session.getCurrencySymbol()) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Current Balance") + ": </td>"
                        + "    <td><span >   " + ApplicationHelper.formatCurrency(rs.getDouble("SCurrentBal"), session.getCurrencySymbol()) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Last Transaction Date") + ": </td>"
                        + "    <td><span >   " + rs.getString("LastTransDate") + "</span>     </td>"
                        + "</tr>") : "")
                        + "<tr>    <td>" + ApplicationHelper.translate(session, "Date Registered") + ": </td>"
                        + "    <td><span >   " + rs.getString("DateReg") + "</span>     </td>"
                        + "</tr>"
                        + "</table>  \n"

                        + "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Additional Information") + "</h3>"
                        + "     <table class=\"table table-condensed table-striped\" >"
                );

                // Custom-field rows must be written between the table opened at the end of the
                // previous block and the closing tag appended next, because they land inside that
                // table.
                ApplicationHelper.renderCustomFields("suppliers", 3, rs, request, info, session, c);

                ApplicationHelper.appendHtml(info, "     </table>        ");

                // The result is closed only after renderCustomFields, which still reads from rs.
                rs.close();

                break;
        }

        //output
        String title = ApplicationHelper.translate(session, session.getEntityName() + "'s Details");
        // The whole "<entity>'s Details" phrase is translated as one string. writePage gets the
        // buffer in every mode, including the empty buffer from modes 1 to 5.
        ApplicationHelper.writePage(request, response, c, session, title, info, mode);
    }

    @Override
    public String getServletInfo() {
        return "Supp_Details";
    }

}
