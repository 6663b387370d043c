/*
 * Serves the account picker popup. For rpMode 1, 2 or 3 it looks up status-1 accounts joined to
 * their types, optionally narrowed by ID, Code and Name, and writes them as an HTML table (mode 1)
 * or XML Result elements (mode 2). Mode 3 runs the query but adds no markup, and modes 4 and 5 add
 * nothing. Any other mode writes the popup shell: the filter inputs and two client-side helper
 * functions. All output builds up in one StringBuilder, which goes to outputPopupPage together
 * with rpmode.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_PopJS", urlPatterns = {"/Account_PopJS", "/Account_PopJS.jsp"})

public class AccountPopServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbcon, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, dbcon);

        String scriptname = ApplicationHelper.getScriptName(request);

        // Empty defaults leave a filter out: each WHERE clause below is added only when isNotBlank
        // holds for its value.
        String sID = "", sCode = "", sName = "";

        StringBuilder str = new StringBuilder();

        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");

        // Case 4 falls into case 5 and both leave str empty. Cases 1 and 2 fall into the block of
        // case 3, which then checks rpmode to choose the output format.
        switch (rpmode) {

            case 4:

            case 5:
                break;

            case 1:

            case 2:
            case 3: {
                // Presence is tested on the raw parameter, but the stored value is the decoded
                // one.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID"))) {
                    sID = ApplicationHelper.getDecodedParam(request, "ID");
                }
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Code"))) {
                    sCode = ApplicationHelper.getDecodedParam(request, "Code");
                }
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Name"))) {
                    sName = ApplicationHelper.getDecodedParam(request, "Name");
                }

                // createPaging supplies the select prefix and the limit clause. The finished str1
                // is later passed to pageNavXml or pageNavHtml, so it must hold every condition
                // before those calls.
                QueryParts qryParts = ApplicationHelper.createPaging(request, session);
                // The join on AccountType = TypeID is what makes the TypeName and BaseType columns
                // readable on each row.
                String str1 = "SELECT " + qryParts.getSelectPrefix() + "* FROM `accounts`,`accounttypes` where  `Status`=1 "
                        + "and `accounts`.`AccountType`=`accounttypes`.`TypeID`";

                if (ApplicationHelper.isNotBlank(sID)) {
                    // ID must match exactly, while Code and Name below are wrapped in % on both
                    // sides, so Code "10" also matches "A100". escapeSql turns a value such as
                    // O'Neil into O''Neil before it is placed inside the quotes.
                    str1 += " and   `ID` = '" + escapeSql(sID) + "' ";
                }

                if (ApplicationHelper.isNotBlank(sCode)) {
                    str1 += " and   `Code` LIKE '%" + escapeSql(sCode) + "%' ";
                }

                if (ApplicationHelper.isNotBlank(sName)) {
                    str1 += " and   `Name` LIKE '%" + escapeSql(sName) + "%' ";
                }

                // The limit clause goes last so that it follows every WHERE condition.
                str1 += " " + qryParts.limitClause;
                QueryResult qry = dbcon.executeQuery(str1);
                // sn counts only the rows of this page. It numbers the XML results and fills the
                // totals.
                int sn = 0;

                if (rpmode == 1) {
                    // The five header cells match the five cells of each row below. The BaseType
                    // column is hidden but still carries the value in every row.
                    ApplicationHelper.appendHtml(str, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover accountpoptable\" >"
                                    + "<thead><tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(session, "Code") + "</th>"
                                    + "<th st=\"0\">" + ApplicationHelper.translate(session, "Type") + "</th>"
                                            + "<th st=\"0\" class=\"hide\">" + ApplicationHelper.translate(session, "BaseType") + "</th>"
                                    + "</tr>"
                                    + "</thead>"
                                    + "<tbody>");
                }

                if (rpmode == 2) {
                    ApplicationHelper.appendHtml(str, "<data>" + ApplicationHelper.pageNavXml(session, dbcon, qryParts, str1));
                }

                while (qry.next()) {
                    sn = sn + 1;

                    if (rpmode == 1) {
                        // Clicking a row hands it to pU.accountpicker.setSelectedValue_Hide. The
                        // R_ plus ID class tags each row with its account ID.
                        ApplicationHelper.appendHtml(str, "<tr onclick=\"pU.accountpicker.setSelectedValue_Hide(this)\" class=\"link R_" + escapeHtml(qry.getString("ID")) + "\">"
                                        + "<td>" + escapeHtml(qry.getString("ID")) + "</td>"
                                        + "<td>" + escapeHtml(qry.getString("Name")) + "</td>"
                                        + "<td>" + escapeHtml(qry.getString("Code")) + "</td>"
                                        + "<td>" + escapeHtml(qry.getString("TypeName")) + "</td>"
                                        + "<td class='hide'>" + escapeHtml(qry.getString("BaseType")) + "</td>"
                                        + "</tr>");
                    }

                    if (rpmode == 2) {
                        // Each result carries its running number, the script name and the escaped
                        // account fields as attributes.
                        ApplicationHelper.appendHtml(str, "<Result SN=\"" + sn + "\" " + "Scriptname=\"" + scriptname
                                        + "\" " + "ID=\"" + escapeHtml(qry.getString("ID")) + "\" " + "Type=\"" + escapeHtml(qry.getString("TypeName"))
                                        + "\" " + "BaseType=\"" + escapeHtml(qry.getString("BaseType")) + "\" "
                                        + "Code=\"" + escapeHtml(qry.getString("Code")) + "\" "
                                        + "Name=\"" + escapeHtml(qry.getString("Name")) + "\" "
                                        + " \t\t\t\t/>\t");
                    }
                }

                if (rpmode == 1) {
                    ApplicationHelper.appendHtml(str, "</tbody></table></div>");
                    // Page navigation and the record-count header follow the closed table.
                    ApplicationHelper.appendHtml(str, ApplicationHelper.pageNavHtml(session, dbcon, qryParts, str1));
                    ApplicationHelper.appendHtml(str, ApplicationHelper.buildTotalsHeader(session, qryParts,
                            ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"),
                            ApplicationHelper.formatNumber(sn)));
                }

                if (rpmode == 2) {
                    // TotalAccounts holds the formatted sn, the count for this page, and the
                    // closing data tag ends the XML opened earlier.
                    ApplicationHelper.appendHtml(str, "<Totals TotalAccounts=\" " + ApplicationHelper.formatNumber(sn) + "\"/>" + "</data>");
                }

                // The result is closed only after the loop and the totals that depend on sn are
                // done.
                qry.close();

            }
            break;

            default:
                ApplicationHelper.writePopupHeader(str, session, "accountpicker", "accountpop", "Account_PopJS.jsp");
                // The ID filter label combines the translated session key prefix with "-ID".
                ApplicationHelper.writeFilterInput(str, session, "ID", ApplicationHelper.translate(session, session.getKeyPrefix()) + "-ID");
                ApplicationHelper.writeFilterInput(str, session, "Code", ApplicationHelper.translate(session, "Code"));
                ApplicationHelper.writeFilterInput(str, session, "Name", ApplicationHelper.translate(session, "Name"));

                // ga_sAS clears the filters, shows the picker for the first input in the clicked
                // cell, then puts basetype into filter input 3 and fires keyup to apply it.
                // ga_s_clear empties filter inputs 1 to 3 and leaves input 0 as it is.
                ApplicationHelper.appendHtml(str, "<script type=\"text/javascript\">"
                                + "function ga_sAS(td,basetype)\n"
                                + "{\n"
                                + "ga_s_clear();"
                                + "pU.accountpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                                + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(3).val(basetype).keyup();}\n"
                                + "function ga_s_clear()\n"
                                + "{\n"
                                + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).val('');"
                                + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(2).val('');"
                                + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(3).val('');}\n"
                                + "</script>");
                ApplicationHelper.writePageFooter(str, session);
                break;
        }

        // The trailing 1 and rpmode go with the buffer to the popup output, with the translated
        // empty string as title.
        ApplicationHelper.outputPopupPage(request, response, dbcon, session, ApplicationHelper.translate(session, ""), str, rpmode, 1);
    }

    // Escapes a value for use inside a quoted SQL literal.
    private static String escapeSql(String value) {
        // A null value is returned as null, but callers here pass only non-blank values.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes, so a\'b becomes a\\''b.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // Encodes a text value for use in HTML or XML content and attributes.
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // & is replaced first so the entities added afterwards are not escaped again: "<a&b>"
        // becomes "&lt;a&amp;b&gt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    public String getServletInfo() {
        return "Cust_Pop";
    }
}
