/*
 * Shows a multi-select form of data sources for building a joined query. Once two or more are
 * submitted, it redirects to DataQueryBaseM with their values joined by commas. With module 44
 * access the list includes the shared-database tables the user may see. It also includes rows of
 * cquery_datasource whose MID matches the allowed module IDs.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Query_AddM", urlPatterns = {"/Query_AddM", "/Query_AddM.jsp"})
public class QueryAddMultiServlet extends BaseQueryServlet {

    @Override
    public String renderForm(HttpServletRequest request, HttpServletResponse response, StringBuilder output, DbConnection db, UserSession session, int rpMode, String xs, String xt, String regformId, String rgValue) {
        String formTitle = "";

        if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "ModuleIDs[]"))) {

            String[] MID = null;
            MID = ApplicationHelper.getParamValues(request, "ModuleIDs[]");
            // A single selection does not redirect, and the form is drawn again. Two picks such as
            // 012 and 5 redirect to /DataQueryBaseM?DSIDS=012,5.
            if (MID != null && MID.length > 1) {
                String MIDS = ApplicationHelper.join(",", MID);
                ApplicationHelper.redirectTo(request, response, "/DataQueryBaseM?DSIDS=" + MIDS);
                formTitle = "Create Joined Query/Report";
                return formTitle;

            }

        }

        ApplicationHelper.appendHtml(output, "<form method=\"post\"     action=\"Query_AddM.jsp\" rpMode=\"4\"  id=\"" + regformId + "regeditform\" targetcontainer=\"1\" >");
        ApplicationHelper.writeHiddenIdInput(output, regformId, session);
        ApplicationHelper.appendHtml(output, "<h3>" + ApplicationHelper.translate(session, "Select 2 or more datasources") + "</h3>"
                + "<label>" + "<select class=\"select2\" name=\"ModuleIDs[]\" multiple ><option value=\"\" >" + ApplicationHelper.translate(session, "Select ") + "</option>");

        String options = "";
        if (session.hasModuleAccess(44)) {
            String sql = "SELECT * FROM `shareddatabase` where  1 >0";
            sql += " and (`LocationID`=" + session.getLocationIdValue() + " OR `LocationID`=0)";
            // Wrapping UserIDS in commas makes the LIKE match whole IDs only. For user 7, the list
            // 3,7 becomes ,3,7, and contains ,7, while a list 3,17 does not match. A null list
            // shows the table to every user, and tables at location 0 are included alongside the
            // session's own.
            QueryResult qDS = db.query(sql + " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%," + session.getUserId() + ",%' )");
            while (qDS.next()) {
                // Shared-database options carry the table ID with a leading 0, while the
                // data-source options below carry the bare ID.
                options += "<option value=\"0" + qDS.getString("ID") + "\" >" + qDS.getString("Description") + "</option>";
            }
            qDS.close();
        }

        // The session keeps allowed module IDs separated by colons; they are turned into a comma
        // list for listContains.
        String moduleIDs = ApplicationHelper.replaceText(":", ",", session.getAllowedModuleIds());
        QueryResult queries = db.query("SELECT * FROM `" + session.databaseName + "`.`cquery_datasource`   order by `ID` ASC  ");
        while (queries.next()) {
            if (ApplicationHelper.listContains(queries.getString("MID"), moduleIDs)) {
                String dsDescription = session.localizeText(queries.getString("Description"));
                options += "<option value=\"" + queries.getString("ID") + "\" >" + dsDescription + "</option>";
            }
        }

        ApplicationHelper.appendHtml(output, options);
        queries.close();
        ApplicationHelper.appendHtml(output, "</select></label>"
                + "<div class=\"\"><input type=\"submit\" class=\"btn btn-primary\"  value=\"Compose\"    /></div></form>");
        formTitle = "Create Joined Query/Report";

        return formTitle;
    }

    @Override
    public String getServletInfo() {
        return "Query_AddM";
    }
}
