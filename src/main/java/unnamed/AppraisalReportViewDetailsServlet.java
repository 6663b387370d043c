/*
 * Renders the full detail page for one appraisal report, chosen by the ID request parameter. One
 * query reads the report header joined with its form and department. Two queries read the section
 * 1 and section 2 answers, and one reads the goals rows. Each answer row adds a heading row when
 * its heading changes, plus a question row whose final rating is the mean of the self and
 * supervisor scores. Those means are summed per section for a closing summary table, and the
 * finished HTML goes to ApplicationHelper.renderPage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The report list page links to the .jsp pattern and passes the report's RID in the ID parameter.
 */
@WebServlet(name = "Appraisal_Report_ViewDetails", urlPatterns = {"/Appraisal_Report_ViewDetails","/Appraisal_Report_ViewDetails.jsp"})
public class AppraisalReportViewDetailsServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "542", true);
        ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        // Nothing in this method branches on rpMode; it is only passed on to renderPage at the
        // end.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // RID must be non-null, because escapeSql calls replace on it directly.
        String RID = ApplicationHelper.getRequestParamValue(request, "ID");
        // The implicit inner join drops a report whose form row or department row has no match.
        QueryResult rs = db.query("select `appraisals`.*,`appraisal_r`.`RID`,`appraisal_r`.`StaffID`,`appraisal_r`.`SStaffID`,`appraisal_r`.`From`,`appraisal_r`.`To`, `depts`.`Name` as `Depts` from `appraisals`,`appraisal_r`,`depts` where `appraisals`.`AID`=`appraisal_r`.`AID` and `appraisals`.`DeptID`=`depts`.`ID` and `appraisal_r`.`RID`='"
                + escapeSql(RID) + "'");
        // Only the first matching row is read. The same rs supplies the titles and preambles of
        // all three sections and the summary, so it stays open until the summary table is built.
        rs.next();
        ApplicationHelper.appendHtml(html, "<h3 class='center'>" + rs.getString("Title") + "</h3>");
        ApplicationHelper.appendHtml(html, "<h5 class='center'>" + rs.getString("Depts") + " " + session.getDepartmentLabel() + "</h5>");
        ApplicationHelper.appendHtml(html, "<table class=\"table table-condensed table-striped\">"
                + "<tr><td>" + ApplicationHelper.translate(session, "Appraisal Report ID") + ": </td><td>" + rs.getString("RID") + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translate(session, "Appraisal Form ID") + ": </td><td>" + rs.getString("AID") + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translate(session, session.getStaffLabel()) + ": </td><td>" + session.getStaffName(rs.getInt("StaffID")) + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translate(session, "Supervisor") + ": </td><td>" + session.getStaffName(rs.getInt("SStaffID")) + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translate(session, "Review Period") + ": </td><td>" + ApplicationHelper.formatDate(session.locale, session.getDateFormat(), rs.getString("From")) + " - " + ApplicationHelper.formatDate(session.locale, session.getDateFormat(), rs.getString("To")) + "</td></tr>"
                + "</table>"
                + "<div class=\"messageview\">" + rs.getString("Preamble") + "</div>"
                + "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Section 1") + ": " + rs.getString("Section1Title") + "</h3>"
                + "<div class=\"messageview\">" + rs.getString("Section1Preamble") + "</div>"
                + "<table class=\"table table-condensed table-striped\">"
                + "<tr><th>" + rs.getString("Section1Title") + "</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>"
        );
        // grandTotal sums each section 1 question's final rating, and count counts those questions
        // for the average in the summary.
        double grandTotal = 0;
        int count = 0;
        // The query has no ORDER BY, so heading grouping below follows whatever order the database
        // returns the rows in.
        QueryResult rs2 = db.query("select `appraisal_q`.*,`appraisal_r_a`.`A`,`appraisal_r_a`.`SA` from `appraisal_q`,`appraisal_r_a` where `appraisal_q`.`QID`=`appraisal_r_a`.`QID` and `RID`='" + escapeSql(RID) + "' and `Section`=1");
        String lastHeading = "";
        int classCount = 0;
        while (rs2.next()) {
            count++;
            // Dividing by 2.0 keeps half points: A=3 and SA=4 add 3.5, not 3.
            grandTotal += (rs2.getInt("A") + rs2.getInt("SA")) / 2.0;
            // The comparison ignores case, so "Skills" followed by "SKILLS" stays under one
            // heading. A heading that appears again after a different one is printed again.
            if (!lastHeading.equalsIgnoreCase(rs2.getString("HeadingTitle"))) {
                lastHeading = rs2.getString("HeadingTitle");
                ApplicationHelper.appendHtml(html, "<tr><td>" + lastHeading + "</td> <td></td><td></td><td></td></tr>");
                // classCount is set to 1 and never reset, so every question after the first
                // heading row gets the in20 class. Questions that come while the heading is still
                // blank get an empty class.
                classCount = 1;
            }
            ApplicationHelper.appendHtml(html, "<tr><td class='" + ((classCount == 1) ? "in20" : "") + "'>" + rs2.getString("Question") + "</td> <td>" + rs2.getString("A") + "</td><td>" + rs2.getString("SA") + "</td><td>" + ApplicationHelper.formatDecimal((rs2.getInt("A") + rs2.getInt("SA")) / 2.0) + "</td></tr>"
            );

        }
        rs2.close();
        ApplicationHelper.appendHtml(html, "</table>");

        // Section 2 repeats the section 1 layout, reusing the header row still held in rs.
        ApplicationHelper.appendHtml(html, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Section 2") + ": " + rs.getString("Section2Title") + "</h3>"
                + "<div class=\"messageview\">" + rs.getString("Section2Preamble") + "</div>"
                + "<table class=\"table table-condensed table-striped\">"
                + "<tr><th>" + rs.getString("Section2Title") + "</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>"
        );
        // The section 2 totals are kept apart from section 1 so the summary can show each section
        // separately.
        double grandTotal2 = 0;
        int count2 = 0;
        QueryResult rs3 = db.query("select `appraisal_q`.*,`appraisal_r_a`.`A`,`appraisal_r_a`.`SA` from `appraisal_q`,`appraisal_r_a` where `appraisal_q`.`QID`=`appraisal_r_a`.`QID` and `RID`='" + escapeSql(RID) + "' and `Section`=2");
        String lastHeading2 = "";
        int classCount2 = 0;
        while (rs3.next()) {
            count2++;
            grandTotal2 += (rs3.getInt("A") + rs3.getInt("SA")) / 2.0;
            if (!lastHeading2.equalsIgnoreCase(rs3.getString("HeadingTitle"))) {
                lastHeading2 = rs3.getString("HeadingTitle");
                ApplicationHelper.appendHtml(html, "<tr><td>" + lastHeading2 + "</td> <td></td><td></td><td></td></tr>");
                classCount2 = 1;
            }
            ApplicationHelper.appendHtml(html, "<tr><td class='" + ((classCount2 == 1) ? "in20" : "") + "'>" + rs3.getString("Question") + "</td> <td>" + rs3.getString("A") + "</td><td>" + rs3.getString("SA") + "</td><td>" + ApplicationHelper.formatDecimal((rs3.getInt("A") + rs3.getInt("SA")) / 2.0) + "</td></tr>"
            );

        }
        rs3.close();
        ApplicationHelper.appendHtml(html, "</table>");

        ApplicationHelper.appendHtml(html, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Section 3") + ": " + rs.getString("Section3Title") + "</h3>"
                + "<div class=\"messageview\">" + rs.getString("Section3Preamble") + "</div>"
                + "<table class=\"table table-condensed table-striped\"><tr><th>GOALS/PURPOSE</th> <th>PRIORITY</th><th>TARGET DATES</th></tr>"
        );
        // Goal rows are printed as stored, one table row each, and take no part in any total.
        QueryResult rs4 = db.query("select `appraisal_r_dg`.* from `appraisal_r_dg` where `RID`='" + escapeSql(RID) + "'");
        while (rs4.next()) {
            ApplicationHelper.appendHtml(html, "<tr><td>" + rs4.getString("Goal") + "</td> <td>" + rs4.getString("Priority") + "</td><td>" + rs4.getString("TargetDates") + "</td></tr>"
            );
        }
        rs4.close();
        ApplicationHelper.appendHtml(html, "</table>");
        // Averages divide by the question count, with 0 replaced by 1 so an empty section shows 0
        // instead of NaN. Example: final ratings 3.5, 4 and 2.5 give a total of 10 and an average
        // of 10/3.
        ApplicationHelper.appendHtml(html, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "OVERALL PERFORMANCE RATING") + "</h3>"
                + "<table class=\"table table-condensed table-striped\"><tr><th></th><th>TOTAL RATING</th><th>Average RATING</th></tr>"
                + "<tr><td>" + ApplicationHelper.translate(session, "Section 1") + ": " + rs.getString("Section1Title") + "</td><td>" + ApplicationHelper.formatDecimal(grandTotal) + "</td><td>" + ApplicationHelper.formatDecimal(grandTotal / ((count == 0) ? 1 : count)) + "</td></tr>"
                + "<tr><td>" + ApplicationHelper.translate(session, "Section 2") + ": " + rs.getString("Section2Title") + "</td><td>" + ApplicationHelper.formatDecimal(grandTotal2) + "</td><td>" + ApplicationHelper.formatDecimal(grandTotal2 / ((count2 == 0) ? 1 : count2)) + "</td></tr>"
                + "</table>"
        );
        // This is the last read of the header row, so it is closed only here.
        rs.close();
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Appraisal Report Details"), html, rpMode);

    }

    // escapes a value placed inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // A value of O'Brien becomes O''Brien and a\b becomes a\\b, so neither can end the quoted
        // literal early.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Appraisal_Report_ViewDetails";
    }

}
