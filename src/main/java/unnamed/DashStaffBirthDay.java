/*
 * Lists active staff whose birthday falls today, then those with a birthday this month, as two
 * separate tables. One parameter map carries the status, the location filters and today's
 * month-day and month strings, and that same map feeds both SqlBuilder queries. Each table is
 * written only when its query returns rows, with alternating row classes and a count in the
 * footer. Names link to the staff details page only for users who hold privilege 175.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_StaffBirthDay", urlPatterns = {"/Dash_StaffBirthDay", "/Dash_StaffBirthDay.jsp"})
public class DashStaffBirthDay extends ApplicationServlet {

    public DashStaffBirthDay() {
    }

    // Runs the today query and then the month query. The two sections share the parameter map, the
    // privilege flag and the row-class array.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession userSession) {
        QueryResult rsData;
        String strSql, strHtml;
        ApplicationHelper.checkAccess(request, response, userSession, dbConnection, 2);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConnection, "173", false, false);
        final StringBuilder out = new StringBuilder();
        final String FX = "";
        ApplicationHelper.getScriptName(request);
        String strLocId1;
        int iStaffs = 0, iStaffsMonth = 0;
        strLocId1 = ApplicationHelper.getDefaultLocationId(request, userSession, dbConnection);
        final Map qryItems = new HashMap();
        // Status "1" is always in the map, so both queries receive it whatever the location
        // settings are.
        qryItems.put("Status", "1");
        if (ApplicationHelper.hasValue(strLocId1)) {
            qryItems.put("LocationID", strLocId1);
        }
        if (ApplicationHelper.hasValue(userSession.locationIds)) {
            qryItems.put("LocationIDs", userSession.locationIds);
        }
        //special params
        qryItems.put("MonthDay", ApplicationHelper.formatToday("MM-dd"));
        qryItems.put("Month", ApplicationHelper.formatToday("MM"));
        // The privilege is read once and used for both tables.
        final boolean canViewStaffDetails = userSession.hasPrivilege(175);
        int iItem;
        // The array is indexed by iItem, which alternates between 0 and 1 for each row.
        final String strRC[] = {"odd", "even"}; //row colors

        //today
        strSql = "SELECT " + SqlBuilder.staffBirthdayTodayQuery(qryItems);
        iStaffs = 0;
        iItem = 0;
        rsData = dbConnection.query(strSql);
        // When the today query returns no rows, neither the heading nor the table is written for
        // this section.
        if (rsData.getRowCount() > 0) {
            ApplicationHelper.appendHtml(out, "<h3 class=\"left\">" + ApplicationHelper.translate(userSession, "Today") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "   \t<thead>"
                    + "       <tr>"
                    + "<th>" + ApplicationHelper.translate(userSession, "Name") + "</th>"
                    + "<th>" + ApplicationHelper.translate(userSession, "Dept") + "</th>"
                    + "       </tr>"
                    + "       </thead>"
                    + "       <tbody>"
            );
            while (rsData.next()) {
                // iItem starts at 0 and flips before each row is written, so the first row gets
                // "even", the second "odd", and so on.
                if (iItem == 1) {
                    iItem = 0;
                } else {
                    iItem = 1;
                }
                iStaffs++;
                // The linked name is built first and replaced with the plain name when the user
                // lacks privilege 175.
                strHtml = "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" + rsData.getString("ID") + "' title='View Info'>" + rsData.getString("FullName") + "</a>";
                if (!canViewStaffDetails) {
                    strHtml = rsData.getString("FullName");
                }
                ApplicationHelper.appendHtml(out, "<tr class=\"" + strRC[iItem] + "\">"
                        + "<td>" + strHtml + "</td>"
                        + "<td>" + rsData.getString("Depts") + "</td>"
                        + "\t\t   </tr>"
                );
            }
            rsData.close();
            // The footer total is the number of rows counted in the loop.
            ApplicationHelper.appendHtml(out, "</tbody>   \t<tfoot>"
                    + "       <tr><th>" + ApplicationHelper.translate(userSession, "Total") + "</th>"
                    + "<th>" + iStaffs + "</th>"
                    + "       </tr>"
                    + "       </tfoot>     </table>"
            );
        }

        //monthly
        iItem = 0;
        // The month query reuses the same map, including the month value put earlier.
        strSql = "SELECT " + SqlBuilder.staffBirthdayMonthQuery(qryItems);
        rsData = dbConnection.query(strSql);
        // iItem was reset just above, so this table's first row also gets "even".
        iStaffsMonth = 0;
        if (rsData.getRowCount() > 0) {

            ApplicationHelper.appendHtml(out, "<h3 class=\"left\">" + ApplicationHelper.translate(userSession, "This Month") + "</h3>"
                    + "<table class=\" table table-condensed table-striped table-hover\" >"
                    + "   \t<thead>"
                    + "       <tr>"
                    + "<th>" + ApplicationHelper.translate(userSession, "Date") + "</th>"
                    + "<th>" + ApplicationHelper.translate(userSession, "Name") + "</th>"
                    + "<th>" + ApplicationHelper.translate(userSession, "Dept") + "</th>"
                    + "       </tr>"
                    + "       </thead>"
                    + "       <tbody>"
            );

            while (rsData.next()) {
                if (iItem == 1) {
                    iItem = 0;
                } else {
                    iItem = 1;
                }
                iStaffsMonth++;
                strHtml = "<a href='Admin_StaffDetails.jsp?_durl=1&ID=" + rsData.getString("ID") + "' title='View Info'>" + rsData.getString("FullName") + "</a>";
                if (!canViewStaffDetails) {
                    strHtml = rsData.getString("FullName");
                }
                // The month table adds a Date column taken from DayOfBirth ahead of the name.
                ApplicationHelper.appendHtml(out, "<tr class=\"" + strRC[iItem] + "\">"
                        + "<td>" + rsData.getString("DayOfBirth") + "</td>"
                        + "<td>" + strHtml + "</td>"
                        + "<td>" + rsData.getString("Depts") + "</td>"
                        + "\t\t   </tr>"
                );
            }
            rsData.close();
            ApplicationHelper.appendHtml(out, "</tbody>   \t<tfoot>"
                    + "       <tr><th>" + ApplicationHelper.translate(userSession, "Total") + "</th>"
                    + "<th colspan=\"2\" >" + iStaffsMonth + "</th>"
                    + "       </tr>"
                    + "       </tfoot>     </table>"
            );
        }
        ApplicationHelper.setHtmlHeaders(response);
        if (userSession.printMode) {
            ApplicationHelper.setCache5Minutes(response);
        }
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    @Override
    public String getServletInfo() {
        return "Dash_StaffBirthDay";
    }
}
