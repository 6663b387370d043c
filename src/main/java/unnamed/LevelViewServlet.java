/*
 * Lists `level` rows with optional filters, selected by rpMode. The default mode shows a search
 * form for ID, description and grade, pre-filled from the request. Modes 1 to 3 build one paged
 * SELECT from whichever filters are present. Mode 1 renders an HTML table with an edit link per
 * row plus page navigation and totals. Mode 2 emits an XML <data> block with one Result element
 * per row.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Level simple listing servlet, filtered by any or no criteria provided
 */
@WebServlet(name = "Admin_LevelView", urlPatterns = {"/Admin_LevelView", "/Admin_LevelView.jsp"})
public class LevelViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        // check permissions...
        ApplicationHelper.checkAccess(request, response, user, db);
        // Both checks run first, so the search form and the results are gated alike.
        ApplicationHelper.checkPermission(request, user, db, "30", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String qsFilter = "";
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // A filter is used only when its raw parameter is present. Otherwise it becomes
                // "", which hasValue below treats as no filter.
                String vID = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getParam(request, "ID") : "";
                String vDescription = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Description")) ? ApplicationHelper.getParam(request, "Description") : "";
                String vGrade = ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Grade")) ? ApplicationHelper.getParam(request, "Grade") : "";
                // Paging...
                QueryParts pgparts = ApplicationHelper.createPaging(request, user);
                // The always-true "1>0" lets every filter be appended as " and ...". The paging
                // prefix is placed directly before the column list.
                String qryCols = "SELECT " + pgparts.getSelectPrefix() + "* FROM `level` where   1>0";
                // ID is matched exactly, while Description and Grade match any substring. For
                // example, Grade=B alone gives "... where 1>0 and `Grade` LIKE '%B%' order by `ID`
                // DESC", followed by the limit clause.
                if (ApplicationHelper.hasValue(vID)) {
                    qryCols = qryCols + " and   `ID` = '" + sqlEscape(vID) + "' ";
                }
                if (ApplicationHelper.hasValue(vDescription)) {
                    qryCols = qryCols + " and   `Description` LIKE '%" + sqlEscape(vDescription) + "%' ";
                }
                if (ApplicationHelper.hasValue(vGrade)) {
                    qryCols = qryCols + " and   `Grade` LIKE '%" + sqlEscape(vGrade) + "%' ";
                }
                qryCols = qryCols + " order by `ID` DESC";
                // The limit clause comes last, so the query returns only the current page, and
                // rowCount counts only those rows.
                qryCols = qryCols + " " + pgparts.limitClause;
                QueryResult qrLevels = db.query(qryCols);
                int rowCount = 0;
                // Mode 1 builds an HTML table, and mode 2 builds XML. Mode 3 runs the query but
                // appends nothing.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.label(user, "Description") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.label(user, "Grade") + "</th>"
                            + "             <th st=\"2\">" + ApplicationHelper.label(user, "Gross Annual Salary") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.label(user, "Basic Salary") + "</th>"
                            + "</tr></thead><tbody>");
                }

                if (rpMode == 2) {
                    // Page navigation receives the full query string, including the limit clause,
                    // and is written first inside <data>.
                    ApplicationHelper.appendHtml(sb, "<data>" + ApplicationHelper.pageNavXml(user, db, pgparts, qryCols));
                }

                while (qrLevels.next()) {
                    rowCount++;
                    if (rpMode == 1) {
                        // The edit link passes the row's ID to the edit page, whose form branch
                        // reads it to load the level.
                        ApplicationHelper.appendHtml(sb, "<tr><td>" + qrLevels.getString("ID")
                                + "<a href=\"Admin_LevelEdit.jsp?_durl=1&ID=" + qrLevels.getString("ID") + "\" title=\"" + ApplicationHelper.label(user, "Edit") + " " + ApplicationHelper.label(user, "Level") + " with " + "ID:" + qrLevels.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                + "</td>"
                                + "\t\t\t\t<td>" + ApplicationHelper.escapeHtml(qrLevels.getString("Description")) + "</td>"
                                + "\t\t\t\t<td>" + ApplicationHelper.escapeHtml(qrLevels.getString("Grade")) + "</td>"
                                + "<td>" + user.getCurrency() + " " + ApplicationHelper.formatAmount(qrLevels.getDouble("GrossAnnualSalary"), 2) + "</td>"
                                + "<td>" + user.getCurrency() + " " + ApplicationHelper.formatAmount(qrLevels.getDouble("BasicSalary"), 2) + "</td>"
                                + "             "
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                        // SN is the running position within the current page, starting at 1. Text
                        // attributes are HTML-escaped, and salaries are prefixed with the session
                        // currency and formatted to 2 decimals.
                        ApplicationHelper.appendHtml(sb, "<Result SN=\"" + rowCount + "\" "
                                + "\tID=\"" + qrLevels.getString("ID") + "\" "
                                + "\tDescription=\"" + ApplicationHelper.escapeHtml(qrLevels.getString("Description")) + "\" "
                                + "\tGrade=\"" + ApplicationHelper.escapeHtml(qrLevels.getString("Grade")) + "\" "
                                + "\tGrossAnnualSalary=\"" + user.getCurrency() + " " + ApplicationHelper.formatAmount(qrLevels.getDouble("GrossAnnualSalary"), 2) + "\" "
                                + "\tBasicSalary=\"" + user.getCurrency() + " " + ApplicationHelper.formatAmount(qrLevels.getDouble("BasicSalary"), 2) + "\" "
                                + "/>\t\n");
                    }
                }

                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(sb, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(sb, ApplicationHelper.pageNavHtml(user, db, pgparts, qryCols));
                    // The "Total Records" figure is rowCount, the number of rows returned for this
                    // page.
                    ApplicationHelper.appendHtml(sb, ApplicationHelper.buildTotalsHeader(user, pgparts, ApplicationHelper.label(user, "Total") + " " + ApplicationHelper.label(user, "Records"), ApplicationHelper.toDisplayString(rowCount)));
                }

                if (rpMode == 2) {
                    // Closes the <data> element opened before the rows, after appending the row
                    // count.
                    ApplicationHelper.appendHtml(sb, "<Totals TotalLevels=\"" + ApplicationHelper.toDisplayString(rowCount) + "\"/>"
                            + "</data>");
                }
                qrLevels.close();
                break;
            case 4:
            case 5:
                break;
            default:
                ApplicationHelper.writeSearchFormHeader(sb, user, scriptName);

                // The search fields keep the submitted values, so the form can be shown again
                // pre-filled.
                ApplicationHelper.writeTextField(sb, user, "ID", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "ID")) ? ApplicationHelper.getParam(request, "ID") : "", ApplicationHelper.label(user, "Level") + "-ID");

                ApplicationHelper.writeTextField(sb, user, "Description", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Description")) ? ApplicationHelper.getParam(request, "Description") : "", ApplicationHelper.label(user, "Description"));

                ApplicationHelper.writeTextField(sb, user, "Grade", ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Grade")) ? ApplicationHelper.getParam(request, "Grade") : "", ApplicationHelper.label(user, "Grade"));

                ApplicationHelper.writeFooter(sb, user, scriptName);
                break;
        }

        // Runs for every mode. Modes 4 and 5 reach it with an empty body.
        ApplicationHelper.renderPage(request, response, db, user, ApplicationHelper.label(user, "View Level"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Admin_LevelView";
    }

    // Doubles backslashes and single quotes before a value is placed inside a quoted SQL literal
    // or LIKE pattern. Null stays null.
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

}
