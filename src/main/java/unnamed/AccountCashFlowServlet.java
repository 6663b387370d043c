/*
 * Builds an HTML cash flow statement for a date range, or the form that asks for that range,
 * depending on the integer rpMode request parameter. After the access and permission checks, modes
 * 1 to 3 resolve the start and end dates, cap the end at today and reject a start that is not
 * before the end. They then start from net income and add or subtract balances from the inherited
 * computeAccountBalances and computeSingleAccountBalances helpers into a running operating total,
 * which feeds the net change in cash and the closing cash rows. Modes 4 and 5 write nothing, any
 * other mode draws the input form, and after the switch ApplicationHelper.renderPage wraps
 * whatever rpt holds.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the servlet path and the .jsp path reach this class, so links that use either form render
 * the same report.
 */
@WebServlet(name = "Account_CashFlow", urlPatterns = {"/Account_CashFlow", "/Account_CashFlow.jsp"})
public class AccountCashFlowServlet extends AccountingUtil {

    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse resp, DbConnection c, UserSession usr) {
        // Both checks run before anything is appended to rpt, so a denied user gets no report
        // content.
        ApplicationHelper.checkAccess(req, resp, usr, c);
        ApplicationHelper.checkPermission(req, usr, c, "512", true);

        //Variable and data initialization
        String ScriptName = ApplicationHelper.getScriptName(req);
        StringBuilder rpt = new StringBuilder();
        // The mode chosen here picks the switch branch below and is also handed to renderPage at
        // the end.
        int rm = ApplicationHelper.getIntParameter(req, "rpMode");

        switch (rm) {
            case 1:
            case 2:
            case 3:
                String rw = "";
                String StartDate = null, EndDate = null, Period = null;
                StartDate = ApplicationHelper.getStartDate(req, usr);
                EndDate = ApplicationHelper.getStopDate(req, usr);

                // When the session's de list has more than one entry, the stopDate parameter
                // replaces the end date, and the start becomes one day after the entry that
                // follows it in the list. For example, with de = [d0, d1, d2] and stopDate d0,
                // StartDate becomes d1 plus one day.
                if (usr.de.size() > 1) {
                    EndDate = ApplicationHelper.getStringParam(req, usr, "stopDate");
                    // If EndDate is not in the list, indexOf gives -1, so index 0 is used and the
                    // start comes from the first entry.
                    StartDate = DateUtils.addDays(usr.de.get(usr.de.indexOf(EndDate) + 1), 1, c);
                }

                String TodayA = ApplicationHelper.getToday();

                //Never report beyond today
                if (DateUtils.compareDates(TodayA, EndDate)) {
                    EndDate = TodayA;
                }

                // On an inverted range the error alert is the only output, and break skips the
                // header and table entirely.
                if (DateUtils.compareDates(EndDate, StartDate)) {
                    usr.setErrorMessage("Period's startdate should be less than its end date");
                    ApplicationHelper.appendErrorAlert(rpt, usr);
                    break;
                }

                //Build Financial Statement Header
                Period = ApplicationHelper.getParameterValue(req, "Description");
                int serialno = 0;
                // The table has three columns: a label, a line amount in the middle, and subtotals
                // on the right.
                ApplicationHelper.appendHtml(rpt, ""
                        + "<h3 class='underline'>" + ApplicationHelper.localizeText(usr, "Period") + ": " + escapeHtml(Period) + " <em>" + escapeHtml(StartDate) + " to " + escapeHtml(EndDate) + "</em></h3>" 
                        + "<div  class=\"scrolldiv table-responsive\">"
                        + "<table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
                        + "<tbody>");

                //Operating activities: net income, adjusted for non cash items and changes in working capital
                double NetCashFlowA = 0;
                // Net income seeds the operating total, and each adjustment below moves that total
                // before its row is considered.
                double NetIncome = computeNetIncome(null, c, usr, StartDate, EndDate, false);
                NetCashFlowA += NetIncome;

                rw = "<tr><td class='bold2' colspan='3' >" + ApplicationHelper.localizeText(usr, "Cash Flow from Operating Activities") + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                // Each row is printed only when its amount is non-zero, but the amount is added to
                // the total either way.
                if (NetIncome != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Net Income") + ": </td><td class='bold'>" + ApplicationHelper.formatAmount(NetIncome, usr.getSession()) + "</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }

                //<<<<<<<Non Cash expenses Adjustments>>>>>>>>>>> 
                //Depreciation expense for the period

                double NonCash = computeAccountBalances(1, c, 20, StartDate, EndDate)[0];
                NetCashFlowA += NonCash;

                if (NonCash != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Depreciation Expense") + ": </td><td class='bold'>" + ApplicationHelper.formatAmount(NonCash, usr.getSession()) + "</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }

                //Amortization expense for the period
                NonCash = computeAccountBalances(1, c, 21, StartDate, EndDate)[0];
                NetCashFlowA += NonCash;

                if (NonCash != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Amortization Expense") + ": </td><td class='bold'>" + ApplicationHelper.formatAmount(NonCash, usr.getSession()) + "</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }
                
                
                //Loss on sales of fixed assets
                NonCash = computeSingleAccountBalances(1, c, 20, StartDate, EndDate)[0];
                NetCashFlowA += NonCash;

                if (NonCash != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Loss on Disposal of Assets") + ": </td><td class='bold'>" + ApplicationHelper.formatAmount(NonCash, usr.getSession()) + "</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }

                
                //Gain on sales of fixed assets
                NonCash = computeSingleAccountBalances(1, c, 19, StartDate, EndDate)[0];
                // This amount is subtracted rather than added, and its row shows it in parentheses
                // to match.
                NetCashFlowA -= NonCash;

                if (NonCash != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Gain on Disposal of Assets") + ": </td><td class='bold'>(" + ApplicationHelper.formatAmount(NonCash, usr.getSession()) + ")</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }

                //Change in Account Receivable
                double TempBal = computeAccountBalances(1, c, 4, StartDate, EndDate)[0];
                // The receivable, current asset and prepayment amounts are subtracted, while
                // payables and current liabilities are added. For example, net income 1000,
                // depreciation 200, receivables 300 and payables 100 give 1000 + 200 - 300 + 100 =
                // 1000.
                NetCashFlowA -= TempBal;

                if (TempBal != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Change in  Receivables") + ": </td><td class='bold'>(" + ApplicationHelper.formatAmount(TempBal, usr.getSession()) + ")</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }

                //Change in Current Assets
                TempBal = computeAccountBalances(1, c, 2, StartDate, EndDate)[0];
                NetCashFlowA -= TempBal;

                if (TempBal != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Change in  Current Assets") + ": </td><td class='bold'>(" + ApplicationHelper.formatAmount(TempBal, usr.getSession()) + ")</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }
                
                
                //Change in Prepayments
                TempBal = computeAccountBalances(1, c, 5, StartDate, EndDate)[0];
                NetCashFlowA -= TempBal;

                if (TempBal != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Change in Prepayments") + ": </td><td class='bold'>(" + ApplicationHelper.formatAmount(TempBal, usr.getSession()) + ")</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }
                
                //Change in Account Payable
                TempBal = computeAccountBalances(1, c, 7, StartDate, EndDate)[0];
                NetCashFlowA += TempBal;

                if (TempBal != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Change in Payables") + ": </td><td class='bold'>" + ApplicationHelper.formatAmount(TempBal, usr.getSession()) + "</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }


                //Change in Current Liabilities
                TempBal = computeAccountBalances(1, c, 8, StartDate, EndDate)[0];
                NetCashFlowA += TempBal;

                if (TempBal != 0) {
                    rw = "<tr><td class='in20'>" + ApplicationHelper.localizeText(usr, "Change in Current Liabilities") + ": </td><td class='bold'>" + ApplicationHelper.formatAmount(TempBal, usr.getSession()) + "</td><td></td></tr>";
                    ApplicationHelper.appendHtml(rpt, rw);
                }

                // The operating subtotal goes in the right-hand column, with a top border drawn on
                // the middle cell above it.
                rw = "<tr><td class='in10'>" + ApplicationHelper.localizeText(usr, "Net Cash Flow from Operating Activities") + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >" + ApplicationHelper.formatAmount(NetCashFlowA, usr.getSession()) + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                //END of Operating Cash flow
                
                //************************Cash Flow from Investing Activities*********************************
                double InvestingCashFlowA = 0;

                rw = "<tr><td class='bold2' colspan='3' >" + ApplicationHelper.localizeText(usr, "Cash Flow from Investing Activities") + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                rw = "<tr><td class='in10'>" + ApplicationHelper.localizeText(usr, "Net Cash Flow from Investing Activities") + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >" + ApplicationHelper.formatAmount(InvestingCashFlowA, usr.getSession()) + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                // Like the investing total, this stays zero when it is printed and when it is
                // summed below.
                double FinancingCashFlowA = 0;

                rw = "<tr><td class='bold2' colspan='3' >" + ApplicationHelper.localizeText(usr, "Cash Flow from Financing Activities") + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                rw = "<tr><td class='in10'>" + ApplicationHelper.localizeText(usr, "Net Cash Flow from Financing Activities") + ": </td><td style='border-top: 2px solid #000;'></td><td class='bold bold2' >" + ApplicationHelper.formatAmount(FinancingCashFlowA, usr.getSession()) + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                //ChangeInCashA Will contain value of operating + Investment + Financing cash flows
                double ChangeInCashA = 0;
                // The net change in cash is the sum of the three section totals. With the two zero
                // totals above, it equals the operating figure.
                ChangeInCashA += NetCashFlowA;
                ChangeInCashA += InvestingCashFlowA;
                ChangeInCashA += FinancingCashFlowA;

                rw = "<tr><td colspan='2' class='bold2'>" + ApplicationHelper.localizeText(usr, "Net Change in Cash") + ": </td><td class='bold bold2' style='border-top: 2px solid #000;'>" + ApplicationHelper.formatAmount(ChangeInCashA, usr.getSession()) + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                //Display beginning and Ending cash and cash equivalents
                double cashbalances[]= computeAccountBalances(0, c, 6, StartDate, EndDate);

                rw = "<tr><td colspan='2' class='bold2'>" + ApplicationHelper.localizeText(usr, "Begining Balance of Cash and cash equivalents") + ": </td><td class='bold bold2' >" + ApplicationHelper.formatAmount(cashbalances[1], usr.getSession()) + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                rw = "<tr><td colspan='2' class='bold2'>" + ApplicationHelper.localizeText(usr, "Ending Balance of Cash and cash equivalents") + ": </td><td class='bold bold2' style='border-top: 2px solid #000;' >" + ApplicationHelper.formatAmount(cashbalances[2], usr.getSession()) + "</td></tr>";
                ApplicationHelper.appendHtml(rpt, rw);

                // This closes the tbody, table and scrolling div that were opened with the header.
                ApplicationHelper.appendHtml(rpt, "</tbody></table></div>");
                break;
            case 4:
            // Modes 4 and 5 leave rpt empty, so renderPage gets an empty body.
            case 5:
                break;
            default:
                // Any mode other than 1 to 5, including an absent rpMode, draws the form that
                // collects the period and its description.
                ApplicationHelper.writeFormHeader(rpt, usr, ScriptName, new String[]{});
                writePeriodHeader(rpt, c, usr);
                // The placeholder shows the current calendar year minus one, taken from a new
                // GregorianCalendar, followed by "Fiscal Year".
                ApplicationHelper.writeFlaggedInput(rpt,usr, true, ApplicationHelper.localizeText(usr, "Period Description"), new String[]{"name", "Description", "value", "", "placeholder", "e.g " + ((new GregorianCalendar()).get(Calendar.YEAR) - 1) + " Fiscal Year"});
                ApplicationHelper.writeReportFooter(rpt, usr, ScriptName);
                break;
        }
        // Every branch that finishes the switch ends here, and the title is built from two
        // localized words.
        ApplicationHelper.renderPage(req, resp, c, usr, ApplicationHelper.localizeText(usr, "View") + " " + ApplicationHelper.localizeText(usr, "Cash Flow Statement"), rpt, rm);
    }

    //Encodes plain text for output inside HTML content
    private static String escapeHtml(String value) {
        // A null input comes back as null rather than an empty string.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            // Only these five characters change. For example, "A&B <x>" becomes "A&amp;B
            // &lt;x&gt;", and all other characters are copied as they are.
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // The returned text matches the name given in @WebServlet.
        return "Account_CashFlow";
    }
}
