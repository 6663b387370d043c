/*
 * Searches and lists departments. The default mode renders a search form for ID, Name and
 * Functions, refilled from the current request. rpMode 1 runs the filtered, paged query and
 * returns an HTML table with edit links, page navigation and a row total. rpMode 2 returns the
 * same rows as an XML document, and rpMode 3 runs the query but appends nothing. Paging comes from
 * createPaging, whose select prefix and limit clause wrap the filtered query.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_DeptView", urlPatterns = {"/Admin_DeptView", "/Admin_DeptView.jsp"})
public class AdminDeptViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // The general session check runs first, then the check for code "28".
        ApplicationHelper.checkAccess(request, response, session, db);

        /////DEPARTMENT PAGE/////////////////////////////////////
        ApplicationHelper.checkAccess(request, session, db, "28", true);

        String P = ApplicationHelper.getScriptName(request);
        String sqlstr = "";
        StringBuilder reply = new StringBuilder();
        final int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1://HTML TABLE
            case 2://XML
            case 3:
                // A filter is taken only when its parameter is set; otherwise it stays empty and
                // adds no condition.
                String ID = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getRawParam(request, "ID") : "";
                String Name = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getRawParam(request, "Name") : "";
                String Functions = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Functions")) ? ApplicationHelper.getRawParam(request, "Functions") : "";

                QueryParts paging = ApplicationHelper.createPaging(request, session);
                // The always-true 1>0 lets each filter below be appended with a leading and,
                // whichever of the filters are present.
                String selectSql="SELECT " + paging.getSelectPrefix() + "* FROM `depts` where   1>0";

                if (ApplicationHelper.hasValue(ID)) {
                    selectSql += " and   `ID` = '" + sqlText(ID) + "%' ";

                }

                if (ApplicationHelper.hasValue(Name)) {
                    // Name is matched as a substring: a value of sal adds Name LIKE '%sal%' and
                    // matches Sales. Functions works the same way.
                    selectSql += " and   `Name` LIKE '%" + sqlText(Name) + "%' ";

                }

                if (ApplicationHelper.hasValue(Functions)) {
                    selectSql += " and   `Functions` LIKE '%" + sqlText(Functions) + "%' ";

                }
                
                // Rows come highest ID first, and the paging limit clause goes after the ordering.
                String pagedQuery=selectSql+" order by `ID` DESC";
                pagedQuery+=" "+paging.limitClause;
                QueryResult rs2 = db.query(pagedQuery);

                // i counts the rows on this page. It numbers the XML results and is reported as
                // the total.
                int i = 0;
                // The table header is opened here and closed after the loop, so the loop writes
                // only rows.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(reply, """
                                                        <div  class="scrolldiv table-responsive"><table class="advtablesorter table table-condensed table-striped table-hover" ><thead><tr><th st="1">ID</th><th st="0">"""
                            + ApplicationHelper.translate(session, "Name") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Functions") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }//Display PAGE
                if (rpMode == 2) {

                    // XML output opens a data root that holds the page navigation and a
                    // DepartmentLabel element; the root is closed after the totals.
                    ApplicationHelper.appendHtml(reply, "<data>" + ApplicationHelper.pageNavXml(session, db, paging, pagedQuery) + "<DepartmentLabel> " + session.getRecordName() + "</DepartmentLabel>");

                }//DISPLAY XML

                while (rs2.next()) {

                    i++;

                    if (rpMode == 1) {
                        // Each row links its ID to the edit page with that ID, and Name and
                        // Functions are passed through escapeHtml.
                        ApplicationHelper.appendHtml(reply, "<tr>"
                                + "<td>" + rs2.getString("ID")
                                + "<a href=\"Admin_DeptEdit.jsp?_durl=1&ID=" + rs2.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, session.getRecordName()) + " with ID:" + rs2.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                                + "\t\t\t\t<td>" + ApplicationHelper.escapeHtml(rs2.getString("Name")) + "</td>"
                                + "\t\t\t\t<td>" + ApplicationHelper.escapeHtml(rs2.getString("Functions")) + "</td>"
                                + "</tr>");
                    }

                    if (rpMode == 2) {
                        // SN is the running row number on this page, starting at 1.
                        ApplicationHelper.appendHtml(reply, "<Result SN=\"" + i + "\" "
                                + "ID=\"" + rs2.getString("ID") + "\" "
                                + "Name=\"" + ApplicationHelper.escapeHtml(rs2.getString("Name")) + "\" "
                                + "Functions=\"" + ApplicationHelper.escapeHtml(rs2.getString("Functions")) + "\" "
                                + "/>\t\n");
                    }
                }//END WHILE

                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(reply, "</tbody></table></div>");
                    // Navigation and totals are built from the same pagedQuery, so they match the
                    // rows just listed.
                    ApplicationHelper.appendHtml(reply, ApplicationHelper.pageNavHtml(session, db, paging, pagedQuery));
                    ApplicationHelper.appendHtml(reply, ApplicationHelper.buildTotalsHeader(session, paging, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber((double) i)));

                }//DISPLAY PAGE FOOTER

                if (rpMode == 2) {
                    // TotalDepts is the number of rows on this page, which the limit clause
                    // bounds, not the count of all matching rows.
                    ApplicationHelper.appendHtml(reply, "<Totals TotalDepts=\"" + i + "\"/>"
                            + "</data>");
                }//DISPLAY XML
                // The result is released after either output mode finishes, before leaving the
                // branch.
                rs2.release();
                break;
            case 4:

            case 5:

                break;
            default:
//HTML FORMAT RETURN
                ApplicationHelper.writeSearchFormFields(reply, session, P, new String[0]);
                ApplicationHelper.appendInputField(reply, session, "ID", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getRawParam(request, "ID") : "", ApplicationHelper.translate(session, session.getRecordName()) + "-" + "ID");
                ApplicationHelper.appendInputField(reply, session, "Name", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getRawParam(request, "Name") : "", ApplicationHelper.translate(session, "Name"));
                ApplicationHelper.appendInputField(reply, session, "Functions", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Functions")) ? ApplicationHelper.getRawParam(request, "Functions") : "", ApplicationHelper.translate(session, "Functions"));
                ApplicationHelper.writeSubmitRow(reply, session, P);
                break;
        }// END SWITCH DETERMINING FORM PROCESSING MODE & HTML FORM MODE


        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View " + session.getRecordName()), reply, rpMode);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Admin_DeptView";
    }

    // Doubles backslashes and single quotes for a quoted SQL literal; null gives an empty string.
    private static String sqlText(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

}// END  Admin_DEPT_VIEW
