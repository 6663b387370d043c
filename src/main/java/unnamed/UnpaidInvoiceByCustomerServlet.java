/*
 * Renders a small HTML fragment with up to five of a customer's most recent unpaid or partly paid
 * invoices at the user's current location. A CustomerID starting with OF is first resolved to the
 * internal customer ID through the offline ID column. Failures in the lookup or query are caught,
 * stored as the user's error and shown as an alert in the same fragment. The fragment is written
 * directly, without the shared page wrapper, after HTML and no-cache headers are set.
 */
package unnamed;

import lombok.SneakyThrows;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceViewUnpaidByCustomer", urlPatterns = {"/Sales_InvoiceViewUnpaidByCustomer", "/Sales_InvoiceViewUnpaidByCustomer.jsp"})
public class UnpaidInvoiceByCustomerServlet extends ApplicationServlet {

    // SneakyThrows lets the IOException from getWriter escape without a throws clause. Errors
    // inside the try block never reach it, because they are caught and stored.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest httpRequest, HttpServletResponse httpResponse, DbConnection oConn, UserSession oUser) {
        ApplicationHelper.checkAccess(httpRequest, httpResponse, oUser, oConn, 5);
        ApplicationHelper.checkAccess(httpRequest, oUser, oConn, "13", false);
        String caption = "";
        StringBuilder sOUTPUT = new StringBuilder();
        try {
            String CustomerID = ApplicationHelper.getParameterValue(httpRequest, "CustomerID");

            // Only IDs longer than three characters starting with OF count as offline IDs. OF123
            // is looked up, while OF1 is used as given.
            if (CustomerID.length() > 3) {
                if (CustomerID.substring(0, 2).equals("OF")) {
                    // The ID goes into a quoted literal with backslashes and single quotes
                    // doubled.
                    QueryResult offlineCust = oConn.query("select `ID` from `customers` where `OF_ID`='" + CustomerID.replace("\\", "\\\\").replace("'", "''") + "'");
                    // Exactly one match is required. Zero or several matches release the result
                    // and raise a ValidationException, which the catch below turns into an alert.
                    if (offlineCust.count() == 1) {
                        offlineCust.next();
                        CustomerID = offlineCust.getString("ID");
                    } else {
                        offlineCust.release();
                        throw new ValidationException(ApplicationHelper.translate(oUser, "Could not find") + " " + ApplicationHelper.translate(oUser, oUser.getCustomerLabel()) + " " + ApplicationHelper.translate(oUser, " with specified offline ID:" + CustomerID));
                    }
                    offlineCust.release();
                }
            }

            // Unpaid means Paid is below Total plus Vat and at least one of the two receipt IDs is
            // 0; rows come newest-written first, at most 5. Amount is Total+Vat and Balance is
            // Amount minus Paid. For example, Total 100, Vat 16 and Paid 50 give Amount 116 and
            // Balance 66.
            String sql = "select `ID`, `DateTime`, `Currency`,(`Total`+`Vat`) as `Amount` ,`Paid`,(`Total`+`Vat`-`Paid`) as `Balance` from `invoice` where `CustomerID`='" + CustomerID.replace("\\", "\\\\").replace("'", "''") + "' and `LocationID`=" + oUser.getLocationId() + " and `Paid` < (`Total`+`Vat`) and (`ReceiptID`=0 OR `ReceiptID2`=0) order by `DateTimeWritten` desc limit 5";
            QueryResult RS = oConn.query(sql);
            // With no matching invoices nothing is appended, so the output holds only any alerts.
            if (RS.getRowCount() > 0) {
                ApplicationHelper.appendHtml(sOUTPUT, ("<h3>Most recent unpaid/partly paid " + oUser.getInvoiceLabel()
                        + " for the selected " + oUser.getCustomerLabel() + "</h3>"
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"table table-condensed table-striped table-hover\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + oUser.getInvoiceLabel() + "-ID</th>"
                        + "<th>" + ApplicationHelper.translate(oUser, "Date") + "</th>"
                        + "<th>" + oUser.getInvoiceLabel() + " " + ApplicationHelper.translate(oUser, "Amount") + "</th>"
                        + "<th>" + ApplicationHelper.translate(oUser, "Paid Amount") + "</th>"
                        + "<th>" + ApplicationHelper.translate(oUser, "Balance Topay") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"));
                while (RS.next()) {
                    // Each amount is formatted with the symbol of that invoice's own currency.
                    ApplicationHelper.appendHtml(sOUTPUT, ("<tr><td>" + RS.getString("ID") + "</td>"
                            + "<td>" + RS.getString("DateTime") + "</td>"
                            + "<td>" + ApplicationHelper.formatAmount(RS.getDouble("Amount"), oUser.getCurrencySymbol(RS.getInt("Currency"))) + "</td>"
                            + "<td>" + ApplicationHelper.formatAmount(RS.getDouble("Paid"), oUser.getCurrencySymbol(RS.getInt("Currency"))) + "</td>"
                            + "<td>" + ApplicationHelper.formatAmount(RS.getDouble("Balance"), oUser.getCurrencySymbol(RS.getInt("Currency"))) + "</td>"
                            + "</tr>"));
                }
                ApplicationHelper.appendHtml(sOUTPUT, ("</tbody></table></div>"));
            }
            RS.release();

        } catch (Exception ex) {
            // The message is kept on the user session rather than rethrown, so appendAlerts below
            // can show it.
            oUser.setError(ex.getMessage());
        }

        // Headers are set after the body is built but before getWriter is used, so they still
        // reach the response.
        ApplicationHelper.setHtmlHeaders(httpResponse);
        ApplicationHelper.setNoCacheHeaders(httpResponse);

        ApplicationHelper.appendAlerts(sOUTPUT, oUser);
        ApplicationHelper.writeOutput(httpResponse.getWriter(), sOUTPUT);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewUnpaidByCustomer";
    }

}
