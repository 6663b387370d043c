/*
 * Shows one profit and loss statement for a date range and requires permission "511". The range
 * comes from the request, or from the session period list when it has more than one entry. Today's
 * date caps the stop date, and the range is rejected when DateUtil._AS_after(stopDate, startDate)
 * holds. A summary is built first, and when it reports zero net profit the full table is written
 * instead. Any other mode writes the filter form with the period header.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_ProfitLoss", urlPatterns = {"/Account_ProfitLoss", "/Account_ProfitLoss.jsp"})

public class AccountProfitLossServlet extends AccountingUtil {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbcon, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, dbcon);
        ApplicationHelper.checkPermission(request, session, dbcon, "511", true);

        String scriptname = ApplicationHelper.getScriptName(request);

        StringBuilder str = new StringBuilder();
        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpmode) {

            case 4:

            case 5:
                break;

            case 1:

            case 2:
            case 3: {
                // These request-based dates stand unless the period list has more than one entry.
                String startDate = ApplicationHelper.getStartDate(request, session), stopDate = ApplicationHelper.getStopDate(request, session);

                if (session.periods.size() > 1) {
                    stopDate = ApplicationHelper.getDateParam(request, session, "stopDate");

                    // The start date comes from the entry after the chosen stop date. If stopDate
                    // is not in the list, indexOf gives -1 and entry 0 is used. If it is the last
                    // entry, get throws IndexOutOfBoundsException.
                    startDate = DateUtil._AS_(session.periods.get(1+session.periods.indexOf(stopDate)), 1, dbcon);
                }

                String td = ApplicationHelper.getToday();

                if (DateUtil._AS_after(td, stopDate)) {
                    stopDate = td;
                }

                // In this order of arguments the check fails the request, records an error, shows
                // the alert and skips the report.
                if (DateUtil._AS_after(stopDate, startDate)) {
                    session.addError("Period's startdate should be less than its end date");
                    ApplicationHelper.appendErrorAlert(str, session);
                    break;
                }

                boolean concise = ApplicationHelper.getIntParam(request, "ShowAccounts") == 1;

                ApplicationHelper.appendHtml(str, "<h3 class='underline'>"
                        + ApplicationHelper.translate(session, "Period") + ":  <em>" + startDate
                        + " to " + stopDate + "</em></h3>");

                // The summary goes into its own builder so it can be dropped without touching the
                // heading already in str.
                StringBuilder str1 = new StringBuilder();

                double netprofit = writeProfitAndLossSummary(str1, dbcon, session, startDate, stopDate, concise);

                // An exact zero from the summary replaces it with the full table. Any other value,
                // however small, keeps the summary.
                if (netprofit == 0) {

                    str1 = new StringBuilder();

                    writeProfitAndLossTable(str1, dbcon, session, startDate, stopDate, concise, true);

                }

                // Whichever of summary or table survived is copied into the page buffer after the
                // heading.
                ApplicationHelper.appendBuilder(str, str1);
            }
            break;

            default:
                ApplicationHelper.writeFilters(str, session, scriptname);
                writePeriodHeader(str, dbcon, session);
                ApplicationHelper.writeShowAccountsCheckbox(str, session, "ShowAccounts", "1", "0",
                        false, "Show Individual Accounts", null);
                ApplicationHelper.writeFooter(str, session, scriptname);
                break;
        }

        ApplicationHelper.outputPage(request, response, dbcon, session, ApplicationHelper.translate(session, "View") + " "
                + ApplicationHelper.translate(session, "Profit and Loss Statement"), str, rpmode);
    }

    @Override
    public String getServletInfo() {
        return "Account_ProfitLoss";
    }
}
