/*
 * Renders the current user's petty cash dashboard panel. It has two links that reload the panel
 * for today or for the week so far, a balance summary, and a container into which a ledger
 * endpoint is loaded for the chosen date range. By default the start and stop dates are both
 * today. With the wk parameter, the start moves back to this week's Monday, computed through two
 * database queries. The summary query is built by SqlBuilder for the user's ID, and only its first
 * row is shown.
 */
package unnamed;

import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_PettyCash", urlPatterns = {
        "/Dash_PettyCash",
"/Dash_PettyCash.jsp"})
public class PettyCashServlet extends ApplicationServlet {

    @Override
    @SneakyThrows

    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        
        
        ApplicationHelper.checkAccess(request, response, session, conn, 2);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "502", false, false);
        StringBuilder outp=new StringBuilder();String scriptname = "";
        String scriptName = ApplicationHelper.getScriptName(request);
        
        // Both ends of the range start as today; only the start can move.
        String startDate=ApplicationHelper.getToday();
        String stopDate=startDate;
        
        if(ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "wk"))){
            // The database's DAYOFWEEK supplies the weekday of today's date.
            QueryResult rs=conn.query("SELECT DAYOFWEEK('"+stopDate+"') as `data`");           
            rs.next();
            
            // convert DAYOFWEEK (1 = Sunday) to days since Monday
            int q=rs.getInt("data");
            // Maps each weekday to the number of days back to Monday. Wednesday (4) gives 2 and
            // Monday (2) gives 0. Sunday (1) gives 6, so Sunday belongs to the week that began the
            // previous Monday.
            switch(q){
                case 1:
                    q=6;
                    break;
                case 2:
                    q=0;
                    break;
                case 3:
                    q=1;
                    break;
                case 4:
                    q=2;
                    break;
                 case 5:
                    q=3;
                    break;
                case 6:
                    q=4;
                    break;
                case 7:
                    q=5;
                    break;
            }
            
             // Subtracts those days from today. On a Wednesday, for example, startDate becomes the
             // Monday two days earlier, while stopDate stays today.
             rs=conn.query("SELECT DATE_SUB('"+stopDate+"', INTERVAL "+q+" DAY) as `data`");           
            rs.next();
            
            startDate=rs.getString("data");            
        }
        // Each link reloads this endpoint, the first with wk=1, and returns false so the anchor's
        // default action does not run.
        ApplicationHelper.appendHtml(outp,"<p ><a   onclick=\"pU.getData(this,'Dash_PettyCash.jsp?wk=1');return false;\" class=\"noaclickevent\" >" + ApplicationHelper.translate(session,"This Week") + "</a>" + "<a   onclick=\"pU.getData(this,'Dash_PettyCash.jsp');return false;\" class=\"noaclickevent\" style=\"margin-left:20px; margin-right:10px;\">" + ApplicationHelper.translate(session,"Today") + "</a>" + "</p>"                );
        
        Map<String,String> p=new HashMap<>();
        // The summary is restricted to the logged-in user's ID, passed as a string.
        p.put("UID", session.getUserId()+"");
        
        QueryResult rs=conn.query("SELECT "+SqlBuilder.pettyCashAccountsSql(p));
        
        // With no row, no summary table is written and only the ledger container follows.
        if(rs.next()){
            ApplicationHelper.appendHtml(outp,"<table class=\"table table-condensed table-striped\"><tbody><tr><td>" + ApplicationHelper.translate(session,"Last Transaction Date") + ": </td> <td><span >   "
                                    + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("LastTransDate")) + "</span> </td> </tr>     \n" + "<tr><td>" + ApplicationHelper.translate(session,"Current Balance") + ": </td> <td><span >  " + session.getCurrencyCode() + " " + ApplicationHelper.formatNumber(rs.getDecimal("CurrentBal"), 2)
                                    + "</span> </td> </tr>     \n" + "</tbody>" + "</table>");
        }        
        
        
        // The ledger is fetched for the same user ID and date range. Its container id joins the
        // empty scriptname with the request's script name.
        ApplicationHelper.appendHtml(outp,"<div id=\"" + scriptname + scriptName + "ledgercontents\" class=\"datatarget\" ></div>" + "<script> pU.geturl('Fin_PettyCashLedger.jsp?rpMode=1&getdata=1&ID=" + session.getUserId() + "&stopDate="+stopDate+"&startDate="+startDate+"','" + scriptname + scriptName + "ledgercontents')</script>");
        // The five-minute cache applies only when the session has cacheOutput set.
        ApplicationHelper.setHtmlHeaders(response);
        if (session.cacheOutput) {
            ApplicationHelper.setCache5Minutes(response);//set cache control
        }
        ApplicationHelper.writeOutput(response.getWriter(),outp);
    }

    @Override
    public String getServletInfo() {
        return "Dash_PettyCash";
    }
}
