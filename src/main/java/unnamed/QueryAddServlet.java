/*
 * Shows a single-select form of data sources for building a query and redirects to the path stored
 * as the chosen option's value. With module 44 access, each shared-database table the user may see
 * maps to CustomModule_Records_Query with its ID as SDID. Rows of cquery_datasource whose MID
 * matches the allowed module IDs map to their ModulePath column.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Query_Add", urlPatterns = {"/Query_Add", "/Query_Add.jsp"})
public class QueryAddServlet extends BaseQueryServlet {

    @Override
    public String renderForm(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnection db, UserSession session, int rpMode, String xs, String xt, String regformId, String rgValue) {
        String formTitle = "";
        if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "ModulePath"))) {

            String selectedModule = ApplicationHelper.getParam(request, "ModulePath");
            // The placeholder option posts an empty value, which skips the redirect and redraws
            // the form. A chosen value such as CustomModule_Records_Query?SDID=12 redirects to
            // /CustomModule_Records_Query?SDID=12.
            if (ApplicationHelper.isNotEmpty(selectedModule)) {
                ApplicationHelper.redirectTo(request, response, "/" + selectedModule);
                ApplicationHelper.writeResponse(response, output);
                return formTitle;

            }

        }
        ApplicationHelper.appendHtml(output, "<form method=\"post\"     action=\"Query_Add.jsp\" rpMode=\"4\"  id=\"" + regformId + "regeditform\" targetcontainer=\"1\" >");
        ApplicationHelper.writeHiddenIdInput(output, regformId, session);

        ApplicationHelper.appendHtml(output, "<label><select name=\"ModulePath\" ><option value=\"\" >" + ApplicationHelper.translate(session, "Select datasource") + "</option>");
        String options = "";
        if (session.hasModuleAccess(44)) {
            String sql = "SELECT * FROM `shareddatabase` where  1 >0";
            sql += " and (`LocationID`=" + session.getLocationIdValue() + " OR `LocationID`=0)";
            // Uses the same visibility rule as the joined-query form. The location must be the
            // session's or 0, and the comma-wrapped UserIDS list must be null or hold the user ID
            // as a whole item.
            QueryResult sUsers = db.query(sql + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + session.getUserId() + ",%' )");
            while (sUsers.next()) {
                options += "<option value=\"CustomModule_Records_Query?SDID=" + sUsers.getString("ID") + "\" >" + sUsers.getString("Description") + "</option>";
            }
            sUsers.close();

        }
        // The session keeps allowed module IDs separated by colons; converted to commas, they are
        // matched against each data source's MID.
        String moduleIDs = ApplicationHelper.replaceText(":", ",", session.getAllowedModuleIds());
        QueryResult queries = db.query("SELECT * FROM `" + session.databaseName + "`.`cquery_datasource`   order by `ID` ASC  ");
        while (queries.next()) {
            if (ApplicationHelper.listContains(queries.getString("MID"), moduleIDs)) {
                String qrpDescription = session.localizeText(queries.getString("Description"));
                options += "<option value=\"" + queries.getString("ModulePath") + "\" >" + qrpDescription + "</option>";
            }
        }
        ApplicationHelper.appendHtml(output, options);
        queries.close();
        ApplicationHelper.appendHtml(output, "</select></label>"
                + "<div class=\"\"><input type=\"submit\" class=\"btn btn-primary \"  value=\"Compose\"    /></div></form>");
        formTitle = "Create Query/Report";

        return formTitle;
    }

    @Override
    public String getServletInfo() {
        return "Query_Add";
    }
}
