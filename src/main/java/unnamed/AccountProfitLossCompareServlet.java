/*
 * Shows profit and loss statements side by side, one column per accounting period, and requires
 * permission "511". For rpMode 1 to 3 it loads the session's period list and walks each adjacent
 * pair of entries. Entry i gives the stop date and entry i+1, passed through DateUtil._AS_, gives
 * the start date; for each pair it writes a heading and a table. Any other mode writes the filter
 * form with the Show Individual Accounts checkbox, and modes 4 and 5 write nothing.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_ProfitLossCompare", urlPatterns = {"/Account_ProfitLossCompare", "/Account_ProfitLossCompare.jsp"})


public class AccountProfitLossCompareServlet extends AccountingUtil {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbcon, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, dbcon);
        ApplicationHelper.checkPermission(request, session, dbcon, "511", true);
        String scriptname = ApplicationHelper.getScriptName(request);

        StringBuilder str = new StringBuilder();
        int rpmode = ApplicationHelper.getRpMode(request,  "rpMode");

        switch (rpmode) {

            case 4:

            case 5:
                break;

            case 1:

            case 2:
            case 3: {
                // ensurePeriodLoaded must run before session.periods is read on the next line.
                ensurePeriodLoaded(dbcon, session);

                // At least two entries are needed to form one pair. The break exits the switch
                // with str empty, so only the warning shows.
                if (session.periods.size() <= 1) {
                    session.addWarning("Accounting Periods not enabled, so no comparison doable");
                    break;
                }

                // A ShowAccounts value of 1 sets concise, which is passed on to the table writer.
                boolean concise = ApplicationHelper.getIntParam(request, "ShowAccounts") == 1;
                String startDate, stopDate;

                String td = ApplicationHelper.getToday();

                ApplicationHelper.appendHtml(str, "<div class=\"row\">");

                // Stopping at size - 1 keeps get(i + 1) in range: four entries give three columns.
                for (int i = 0; i < (session.periods.size() - 1); i++) {

                    stopDate = session.periods.get(i);
                    startDate = DateUtil._AS_(session.periods.get(i + 1), 1, dbcon);

                    // When DateUtil._AS_after(td, stopDate) holds, today's date takes the place of
                    // this period's stop date.
                    if (DateUtil._AS_after(td, stopDate)) {
                        stopDate = td;
                    }

                    ApplicationHelper.appendHtml(str, "<div class=\"col-sm-4 col-md-3\"><h3 class='underline'>"
                            + ApplicationHelper.translate(session, "Period") + ":  <em><b>" + startDate
                            + " to " + stopDate + "</b></em></h3>");

                    try {
                        // the table writer declares no SQLException; this keeps the catch clause legal
                        if (false) {
                            throw (SQLException) null;
                        }

                        writeProfitAndLossTable(str, dbcon, session, startDate,
                                stopDate, concise, true);
                    } catch (SQLException sqlex) {
                        // A logged failure still lets the closing div below run, so the grid stays
                        // balanced and later periods are still written.
                        ApplicationHelper.logError(dbcon.getConnection(), sqlex,
                                session, getServletInfo());
                    }

                    ApplicationHelper.appendHtml(str, "</div>");
                }

                ApplicationHelper.appendHtml(str, "</div>");
                break;
            }
            default:
                ApplicationHelper.writeFilters(str, session, scriptname);
                // Periods are also loaded in the form mode so the warning can appear before the
                // user submits.
                ensurePeriodLoaded(dbcon, session);

                if (session.periods.size() <= 1) {
                    session.addWarning("Accounting Periods not enabled, so no comparison doable");
                }

                ApplicationHelper.writeShowAccountsCheckbox(str, session, "ShowAccounts", "1", "0",
                        false, "Show Individual Accounts", null);

                ApplicationHelper.writeFooter(str, session, scriptname);
                break;
        }

        ApplicationHelper.outputPage(request, response, dbcon, session, ApplicationHelper.translate(session, "Compare ") + " "
                + ApplicationHelper.translate(session, "Profit and Loss Statement"), str, rpmode);
    }

    @Override
    public String getServletInfo() {
        return "Account_ProfitLossCompare";
    }
}
