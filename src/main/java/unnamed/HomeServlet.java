/*
 * Produces the home dashboard: a script that, when the page is ready, adds gadgets for the user's
 * saved queries, selected dashboards and budgets, or else flags auto-loaded modules. renderPage
 * may first switch the session's location and reload its preferences, then collects all script
 * text in one builder. With _noUI=1 that script is written on its own and runs at once; otherwise
 * it is embedded in the full page layout.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Home", urlPatterns = {
    "/home",
    "/home.jsp"
})
public class HomeServlet extends ApplicationServlet {


    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);

        StringBuilder options = new StringBuilder();
        // _noUI decides both whether the script calls onreadyfunction itself and whether the
        // output is bare script or a full page.
        final int _noUI = ApplicationHelper.getIntParam(request, "_noUI");
        ApplicationHelper.appendText(options,
                "");
        final boolean is_force_offlinecache = ApplicationHelper.getIntParam(request, "_forofflinecache") == 1; 

        // When session.responseCommitted is set, the method stops before any query or write.
        if (session.responseCommitted) {
            return;
        }
        // Roaming needs both permission 523 and the LocationRoamingAllowed preference at 1, and
        // _rlid must also be above 0.
        if (session.hasPermission(523) && session.getIntPref("LocationRoamingAllowed") == 1) {
            if (ApplicationHelper.getIntParam(request, "_rlid") > 0) {
                session.setLocationId(ApplicationHelper.getIntParam(request, "_rlid"));
                // Both the session's config row and row 1 can match; descending order with limit 1
                // keeps the higher ID, e.g. ConfigID 4 picks row 4, or row 1 when no row 4 exists.
                QueryResult rs = db.query(" select * from  `companypref` where `ConfigID`=" + session.getConfigId() + " OR `ConfigID`=1 order by `ConfigID` desc limit 1");
                rs.first();
                session.loadPreferences(rs);
                rs.release();
                // These are set after loadPreferences, so they override whatever the loaded row
                // holds.
                session.setPref("WareHouseID", 0);
                session.setPref("PartlyWorkOffline", 0);
            }
        }

        //auto launched modules from user manage
        if (ApplicationHelper.getIntParam(request, "_autoloadm") == 1) {
            // With auto-load on, no gadgets are added and onreadyfunction is never defined; the
            // flag script is added only when modules exist.
            if (!session.getAutoloadModules().isEmpty()) {
                ApplicationHelper.appendText(options, "<script> pU.doautolaodedmodule=true;</script>");
            }
        } else {
            int menuinserted = 0;
            String printable = ApplicationHelper.toJsFlag(session.getPrintableSetting());
             
            ApplicationHelper.appendText(options, "<script> pU.onreadyfunction=function(){");
            // Mode 0 rows come from customquery with their own DS and path; Mode 1 rows come from
            // customquery_m with DS -1 and path DataQueryBaseM. DS 0 joins the parameters with
            // '&', any other DS with '?', so a Mode 1 row with ID 7 gets
            // DataQueryBaseM?action=4&qid1=7&_noUI=1.
            QueryResult rs = db.query("SELECT 0 as `Mode`,"
                    + "`DS`      ,`ID`,`Type`,`ModulePath`,`Description` FROM `customquery` WHERE  `Type`=1 and `UID`=" + session.getUserId() + "   "
                    + " union SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath`,`Description` FROM `customquery_m` WHERE  `Type`=1 and `UID`=" + session.getUserId() + " ");
            while (rs.next()) {
                
                // menuinserted counts every gadget added from all three sources.
                menuinserted++;
                ApplicationHelper.appendText(options, "pU.addDashGadget(1,'fa fa-table','" + rs.getString("ModulePath") + (rs.getInt("DS") == 0 ? "&" : "?") + "action=4&qid" + rs.getString("Mode") + "=" + rs.getString("ID") + "&_noUI=1',\"" + ApplicationHelper.escapeJs(rs.getString("Description")) + "\" " + ",{" + "printable:" + printable + "" + " }" + ");\n");
            }
            rs.release();
            // Skipped when getDashboardIds is null or empty; otherwise its text is placed directly
            // in the IN list.
            if (!ApplicationHelper.nullToEmpty(session.getDashboardIds()).isEmpty()) {
                rs = db.query("SELECT * FROM `" + session.sharedDatabase + "`.`dashboards` WHERE `url` is not null and  `ID` in (" + session.getDashboardIds() + ") order by `ID` ASC  ");
                while (rs.next()) {
                    // The query already drops null Url; this check also drops empty ones, which
                    // then do not count toward menuinserted.
                    if (rs.getString("Url").isEmpty()) {
                        continue;
                    }
                    menuinserted++;
                    ApplicationHelper.appendText(options, "pU.addDashGadget(" + rs.getString("Widness") + ",'" + rs.getString("Icon") + "','" + rs.getString("Url") + "',\"" + (ApplicationHelper.formatTitle(session, session.localize(rs.getString("Title")))) + "\" " + ",{" + "printable:" + printable + "" + " }" + ");\n");
                }
                rs.release();
            }

            // Either permission 62 or 63 enables budget gadgets; lid is resolved with "63", and
            // when it is empty no location filter is added.
            if (session.hasPermission(62) || session.hasPermission(63)) {
                String lid=ApplicationHelper.resolveLocationId(request,session,db,"63");
                QueryParts rq = ApplicationHelper.createPaging(request, session);
                String sql = "SELECT " + rq.getSelectColumns() + SqlBuilder.budgetFromClause();
                sql += " and `ShowDashBaord`=1";
                if (ApplicationHelper.isNotEmpty(lid)) {
                    sql += " and  `LocationID` = '" +  lid + "'";
                }
                rs = db.query(sql);
                while (rs.next()) {
                    menuinserted++;
                    ApplicationHelper.appendText(options, "pU.addDashGadget(1,'fa fa-calculator','Fin_BudgetPrinter.jsp?_durl=1&ID=" + rs.getString("ID") + "',\"" + ApplicationHelper.escapeJs(rs.getString("Description")) + "\" " + ",{" + "printable:" + printable + "" + " }" + ");\n");
                }
                rs.release();
            }

            // When no gadget was added, or _forofflinecache is 1, the script also shows the menu
            // on the dashboard.
            if (menuinserted == 0 || is_force_offlinecache) {
                ApplicationHelper.appendText(options, " pU.showmenuondashbaord();");
            }

            // Closes the onreadyfunction body; only in _noUI mode does the script also call it
            // right away.
            ApplicationHelper.appendText(options, " };" + (_noUI == 1 ? "pU.onreadyfunction();" : "") + "</script>");

        }

        if (_noUI == 1) {
            ApplicationHelper.setHtmlHeaders(response);
            ApplicationHelper.setCache5Minutes(response);
            ApplicationHelper.writeContent(response.getWriter(), options);
        } else {
            String ws = "";
            // ws is empty, so formatTitle receives an empty title.
            ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.formatTitle(session, ws), options);
        }

    }

    @Override
    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }
}
