/*
 * Lists announcements as a sortable table, newest ShowFrom first. Each row carries an edit link to
 * Coy_EditAnnounce, and an "Add Announcement" link with ID=0 appears both above and below the
 * table. Without permission 35 the query returns only rows for the user's own location or for
 * LocationID 0. Modes 1 to 5 leave the body empty; only other rpMode values build the list.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Coy_ManAnnounce", urlPatterns = {"/Coy_ManAnnounce", "/Coy_ManAnnounce.jsp"})
public class ManageAnnounceServlet extends ApplicationServlet {

    @Override
    public String getServletInfo() {
        return "Coy_ManAnnounce";
    }

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession session) {
        ApplicationHelper.checkLogin(request, response, session, dbConnection);
        // Verify Access Permissions
        ApplicationHelper.checkAccess(request, session, dbConnection, "245", true);

        // The returned script name is discarded here; the links below use fixed page names
        // instead.
        ApplicationHelper.getScriptName(request);

        StringBuilder sbBuilder = new StringBuilder();  // Create Stringbuilder for page output

        // Check rpMode, and enforce a valid rpMode value
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;

            default:
                ApplicationHelper.appendHtml(sbBuilder, "<p class=\"left\"><a href=\"Coy_EditAnnounce.jsp?_durl=1&ID=0\">" + ApplicationHelper.translateCaption(session, "Add Announcement") + "</a></p>");

                StringBuilder sqlBuilder = new StringBuilder();
                // "where 1" is always true, so the optional location filter can be appended as an
                // " and ..." clause without checking whether a where clause already exists.
                sqlBuilder.append("select * from `userannouncements` where 1 ");
                if (!session.hasPermission(35)) { // Without permission 35, restrict to the user's location
                    sqlBuilder.append(" and (`LocationID`=").append(session.getLocationId()).append(" OR `LocationID`=0)");
                }
                // Rows are sorted by ShowFrom descending, so the latest start date comes first.
                sqlBuilder.append(" order by `ShowFrom` desc  ");

                QueryResult qRslt;
                qRslt = dbConnection.executeQuery(sqlBuilder.toString());

                // The header defines seven columns, and each row below writes exactly seven cells
                // in the same order.
                ApplicationHelper.appendHtml(sbBuilder, "<table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr><th>S/N</th><th>" + ApplicationHelper.translateCaption(session, "Last Updated") + "</th>"
                        + "<th>" + ApplicationHelper.translateCaption(session, "Show From") + "</th>"
                        + "<th>" + ApplicationHelper.translateCaption(session, "Show To") + "</th>"
                        + "<th>" + ApplicationHelper.translateCaption(session, "Subject") + "</th>"
                        + "<th>" + ApplicationHelper.translateCaption(session, "Content") + "</th>"
                        + "<th>" + session.getLocationLabel() + "</th>"
                        + "</tr></thead><tbody>");
                // srn numbers the rows from 1 for the S/N column and is unrelated to the record
                // ID.
                int srn = 0;

                while (qRslt.next()) {
                    srn++;
                    // Dates are formatted with the session date format and time zone, subject and
                    // body are HTML-escaped, and a LocationID of 0 leaves the location cell blank
                    // while a positive one is resolved through session.getLocationName.
                    ApplicationHelper.appendHtml(sbBuilder, "<tr><td>" + srn + "<a title=\"Edit Annoucement Record\" href=\"Coy_EditAnnounce.jsp?_durl=1"
                            + "&ID=" + qRslt.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                            + "<td>" + ApplicationHelper.formatDateValue(session.dateFormat, session.getTimeZone(), qRslt.getString("LastUpdate")) + "</td>"
                            + "<td>" + ApplicationHelper.formatDateValue(session.dateFormat, session.getTimeZone(), qRslt.getString("ShowFrom")) + "</td>"
                            + "<td>" + ApplicationHelper.formatDateValue(session.dateFormat, session.getTimeZone(), qRslt.getString("ShowTo")) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(qRslt.getString("Subject")) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(qRslt.getString("Body")) + "</td>"
                            + "<td>" + (qRslt.getInt("LocationID") > 0 ? session.getLocationName(qRslt.getInt("LocationID")) : "") + "</td>"
                            + "</tr>");

                }

                // The table is closed after the loop, so an empty result still produces a valid
                // table with only its header.
                ApplicationHelper.appendHtml(sbBuilder, "</tbody></table>");

                ApplicationHelper.appendHtml(sbBuilder, "<p class=\"left\"><a href=\"Coy_EditAnnounce.jsp?_durl=1&ID=0\">" + ApplicationHelper.translateCaption(session, "Add Announcement") + "</a></p>");

                break;

        }

        // Render the Page
        // ---------------
        ApplicationHelper.renderPage(request, response, dbConnection, session, ApplicationHelper.translateCaption(session, "Manage") + " " + session.getCompanyLabel() + " " + ApplicationHelper.translateCaption(session, "Notice Board"), sbBuilder, rpMode, false);
    }
}
