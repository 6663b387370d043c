/*
 * Lists every row of the `currency` table as an HTML table, with an Add link above it and an edit
 * link in each row that leads to the edit page. Only the default branch produces content, so modes
 * 1 to 5 render an empty page body through writePage.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Admin_Sett_Currency Currency List
 *
 */
@WebServlet(
    name = "Admin_Sett_Currency",
    urlPatterns = {"/Admin_Sett_Currency","/Admin_Sett_Currency.jsp"}
)
public class CurrencyListServlet extends ApplicationServlet
{
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession)
    {
        ApplicationHelper.checkLogin(request, response, userSession, connection);
        ApplicationHelper.checkAccess(request, userSession, connection, "77", true);

        String targetScript = ApplicationHelper.getScriptName(request);
        StringBuilder areaContent = new StringBuilder();
        final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch(rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
            String qry;
            int RCount = 0;
            // The add=1 parameter opens the edit page in add mode.
            ApplicationHelper.appendHtml(areaContent, "<h3><a href='Admin_Sett_CurrencyEdit.jsp?add=1'>" + ApplicationHelper.translateField(userSession, "Add Currency") + "</a></h3>");
            // sql query
            qry = "select * from `currency` order by `ID` asc  ";
            QueryResult currencyResults = connection.executeQuery(qry);
            ApplicationHelper.appendHtml(areaContent, "<table class=\"table table-condensed table-striped\"><thead><tr><th>ID</th><th>ISO-" + ApplicationHelper.translateField(userSession, "Name") + "</th>"
                    + "<th>" + ApplicationHelper.translateField(userSession, "Word") + "</th>"
                    + "<th>" + ApplicationHelper.translateField(userSession, "Symbol") + "</th>"
                    + "<th>" + ApplicationHelper.translateField(userSession, "Country") + "</th>"
                    + "<th>" + ApplicationHelper.translateField(userSession, "Conversion") + " " + ApplicationHelper.translateField(userSession, "Rate") + "</th>"
                    + "</tr></thead><tbody>");
            while (currencyResults.next()) {
                RCount++;
                ApplicationHelper.appendHtml(areaContent, "<tr><td>" + currencyResults.getString("ID")
                        + "<a title=\""+ApplicationHelper.translateField(userSession, "Edit")+" "+ApplicationHelper.translateField(userSession, "Currency")+" "+ApplicationHelper.translateField(userSession, "Record")+"\" href=\"Admin_Sett_CurrencyEdit.jsp?_durl=1&ID="
                        + currencyResults.getString("ID")
                        + "\"><i class=\"taskicon fa fa-pencil\"/></a></td><td>"
                        + currencyResults.getString("Name") + "</td><td>"
                        + currencyResults.getString("Word") + "</td><td>"
                        + currencyResults.getString("HtmlEntity") + "</td><td>"
                        + currencyResults.getString("Country") + "</td><td>"
                        + (currencyResults.getInt("ID") != 0 
                                ? ("1 " + currencyResults.getString("Name") + " = "
                                + ApplicationHelper.formatDecimal(currencyResults.getFloat("ToGCRate"), 6) + " " + userSession.getBaseCurrency()) : "")
                        + "</td></tr>");
            }
            ApplicationHelper.appendHtml(areaContent, "</tbody></table>");
        }
        // writePage runs for every mode, including the modes that produce no content.
        ApplicationHelper.writePage(request, response, connection, userSession, ApplicationHelper.translateField(userSession, "Manage") + " " + ApplicationHelper.translateField(userSession, "Currencies") + " " + ApplicationHelper.translateField(userSession, "and") + " " + ApplicationHelper.translateField(userSession, "Conversion") + " " + ApplicationHelper.translateField(userSession, "Rates"), areaContent, rpMode, false);
    }

    // The name identifies this servlet.
    @Override
    public String getServletInfo()
    {
        return "Admin_Sett_Currency";
    }
}
