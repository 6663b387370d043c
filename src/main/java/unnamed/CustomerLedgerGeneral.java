/*
 * Builds a ledger report covering many customers in one page. Modes 1 to 3 select customers with
 * Status 1 and can narrow them by the sign of their current balance and, without privilege 80, to
 * the current user's own customers. For each selected customer the report either adds one summary
 * row to a shared table through writeLedgerSummary or writes that customer's detailed lines
 * through writeLedgerRows; both methods are inherited. Modes 4 and 5 do nothing, and any other
 * mode builds the request form whose CustomerBalType and LedgerType selects feed modes 1 to 3.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Cust_LedgerGeneral", urlPatterns = {"/Cust_LedgerGeneral", "/Cust_LedgerGeneral.jsp"})
public class CustomerLedgerGeneral extends CustomerLedgerServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection globalConn, UserSession s) {
        ApplicationHelper.checkAccess(request, response, s, globalConn);
        // Access is checked for the session and then against code "5".
        ApplicationHelper.checkAccess(request, s, globalConn, "5", true);
        final String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder reply = new StringBuilder();
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String query = "";
                String queryCaption = "";
                // One date range is read here and applied to every customer in the loop.
                String startDate = ApplicationHelper.getStartDate(request, s);
                String endDate = ApplicationHelper.getStopDate(request, s);
                int balType = ApplicationHelper.getIntParameter(request, "CustomerBalType");//0:all- 1:debtor- 2:creditor
                int LedgerType = ApplicationHelper.getIntParameter(request, "LedgerType");//0:summary , 1:detailed
                // Each entry maps a column name to a value or to comparison text such as ">0";
                // SqlBuilder.customerListQuery turns the map into everything after the SELECT
                // keyword.
                Map criteria = new HashMap();
                criteria.put("Status", "1");
                // Type 2 keeps customers whose CurrentBal is above zero and type 1 those below
                // zero; 0 or any other value adds no balance filter, and a zero balance never
                // matches types 1 or 2.
                if (balType == 2) {//creditors
                    criteria.put("CurrentBal", ">0");
                }
                if (balType == 1) {//debtors
                    criteria.put("CurrentBal", "<0");
                }
                // Without privilege 80, the list is limited to customers whose UserID equals the
                // current user's ID.
                if (!s.hasPrivilege(80)) {
                    criteria.put("UserID", s.getUserId() + "");
                }
                query = "SELECT " + SqlBuilder.customerListQuery(criteria);
                QueryResult customersTable = globalConn.query(query);
                // The summary table is opened once before the loop and closed after it, so every
                // writeLedgerSummary row lands inside this one tbody.
                if (LedgerType == 0) {
                    ApplicationHelper.writeHtml(reply, "<div class=\"clearfix mb10\">"
                            + ApplicationHelper.translateCaption(s, "Duration of time") + ": " + startDate + "  TO  " + endDate + "</div>"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">" + ApplicationHelper.translateCaption(s, "ID") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translateCaption(s, "Name") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Opening Balance") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, s.getReferenceLabel()) + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Receipts") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Credit " + s.getCurrencyCode()) + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Debit " + s.getCurrencyCode()) + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Payment Voucher") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateCaption(s, "Closing Balance") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );

                }
                int z = 0;

                while (customersTable.next()) {
                    z++;
                    if (LedgerType == 0) {
                        // The name cell joins the company name and the contact name with a slash,
                        // e.g. CompanyName "Co" and CustName "Ann" give "Co/Ann".
                        writeLedgerSummary(globalConn, s, reply, rpMode, customersTable.getString("ID"), customersTable.getString("CompanyName") + "/" + customersTable.getString("CustName"), startDate, endDate);
                    } else {
                        // In detailed mode each customer's ledger is written one after another
                        // into the same reply; the trailing arguments 0, false, false and true are
                        // passed as they stand.
                        writeLedgerRows(globalConn, s, reply, rpMode, customersTable.getString("ID"), startDate, endDate, 0, false, false, true);
                    }
                }
                if (LedgerType == 0) {
                    ApplicationHelper.writeHtml(reply, "</tbody></table></div>");
                }
                break;
            case 4:
            case 5:
                // Modes 4 and 5 leave the reply empty; only the page frame is rendered.
                break;
            default:
                // The default branch builds the request form; the option values 0, 1 and 2 match
                // the balance types tested in modes 1 to 3.
                ApplicationHelper.writeSearchBox(reply, s, scriptName);
                ApplicationHelper.addEmptyDateRange(reply, s);
                String bTypeSelector = "<select class=\"form-control\"  name=\"CustomerBalType\"  >"
                        + "<option value='0'>" + ApplicationHelper.translateCaption(s, "All") + "</option>"
                        + "<option value='1' >" + ApplicationHelper.translateCaption(s, "Current Debtors") + "</option>"
                        + "<option value='2' >" + ApplicationHelper.translateCaption(s, "Current Creditors") + "</option>"
                        + "</select> ";
                ApplicationHelper.writeFormField(reply, s, ApplicationHelper.translateCaption(s, "Balance Type"), bTypeSelector);
                // Option 0 selects the summary table and 1 the detailed ledger; any value other
                // than 0 is treated as detailed.
                String rptTypeSelector = "<select class=\"form-control\"  name=\"LedgerType\"  >"
                        + "<option value='0' >" + ApplicationHelper.translateCaption(s, "Transaction Summary") + "</option>"
                        + "<option value='1' >" + ApplicationHelper.translateCaption(s, "Detailed Ledger") + "</option>"
                        + "</select> ";
                ApplicationHelper.writeFormField(reply, s, ApplicationHelper.translateCaption(s, "Ledger Type"), rptTypeSelector);
                // This warning is shown because modes 1 to 3 run one ledger call per selected
                // customer.
                ApplicationHelper.writeHtml(reply, "<div class=\"callout callout-info\"><p>" + ApplicationHelper.translateCaption(s, "This report could be very long , bulky and takes time to prepare.") + "</p></div>");
                ApplicationHelper.writeGetButton(reply, s, scriptName, ApplicationHelper.translateCaption(s, "Get Ledger"));
                break;

        }
        // Every mode ends here, so modes 4 and 5 also render the page frame with this title.
        ApplicationHelper.renderPage(
                request, response, globalConn, s, "General " + s.getCustomerLabel() + "'s " + ApplicationHelper.translateCaption(s, "Ledger"), reply, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Cust_LedgerGeneral";
    }

}
