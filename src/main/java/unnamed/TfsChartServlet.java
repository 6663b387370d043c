/*
 * Builds a dashboard panel with a Chart tab and a Data tab for one of three financial summaries,
 * chosen by the "a" parameter. A location dropdown reloads the panel with the same "a" value. The
 * chosen summary servlet runs against a buffered response, with the _noUI attribute set on the
 * shared request, and its HTML becomes the Data tab. A script then waits 500 ms, reads the first
 * table in the Data tab and passes it to drawTFSChart to draw into the chart target.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_TFSChart", urlPatterns = {"/Dash_TFSChart", "/Dash_TFSChart.jsp"})
public class TfsChartServlet extends ApplicationServlet {
    
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  {
        // Access is checked with level 2 before anything is rendered.
        ApplicationHelper.checkAccess(request, response, session, db, 2);
        // Variable declarations and initialization
        StringBuilder response1=new StringBuilder(); 
        String sql=""; 
        String scriptName=ApplicationHelper.getScriptName(request); 
        String a=ApplicationHelper.getStringParam(request, "a"); 
        // The value of "a" is URL-encoded before it goes into the reload URL, so a value such as
        // "x&y" stays one parameter as "x%26y".
        ApplicationHelper.appendLocationSelect(response1,session,ApplicationHelper.getDefaultLocationId(request, session, db),
          null,"pU.getData(this,'Dash_TFSChart.jsp?a="+encodeQueryValue(a)+"&LocationID='+this.value); ");
        ApplicationHelper.appendHtml(response1,"<div class='clear mb10'></div>");
        // Every tab and target id is prefixed with scriptName, which ties the tab links, the chart
        // target and the later script to this panel's own elements.
        ApplicationHelper.appendHtml(response1,"<div class=\"nav-tabs-custom\" style=\"margin-bottom: 0px;\"><ul class=\"nav nav-tabs pull-right \">"+
        "<li class=\"active\"><a class=\"noaclickevent\" href=\"#"+scriptName+"tfs-chart\"  data-toggle=\"tab\">"+ApplicationHelper.translate(session,"Chart")+"</a></li>"+
        "<li><a class=\"noaclickevent\" href=\"#"+scriptName+"tfs-data\" data-toggle=\"tab\">"+ApplicationHelper.translate(session,"Data")+"</a></li>"+
        "    </ul>"+
        "<div class=\"tab-content no-padding\" >"+
        "<div id=\""+scriptName+"tfs-chart\" class=\"tab-pane active\" >"+
        "<div  class=\"scrolldiv table-responsive\">"+
        "<div id=\""+scriptName+"charttarget\" class=\"datatarget\"></div>"+ 
        "</div>"+
        "</div>"+
        "<div id=\""+scriptName+"tfs-data\" class=\"tab-pane\" >");
        // Render specific report servlet
        request.setAttribute("_noUI", "1");
        // The inner servlet writes into this buffer rather than to the client, so its output can
        // be placed inside the Data tab.
        BufferedResponse innerResp=new BufferedResponse(response);
        // Only the three listed page names invoke a servlet; any other value leaves the Data tab
        // empty, and the chart script then finds no table.
        switch (a) {
            case "Dash_DFinSummary.jsp":
                invokeServlet(request,innerResp,db,session,"/Dash_DFinSummary.jsp",FinancialSummaryServlet.class); 
                break;
            case "Dash_WklyFinSummary.jsp":
                invokeServlet(request,innerResp,db,session,"/Dash_WklyFinSummary.jsp",WeeklyFinSummaryServlet.class); 
                break;
            case "Dash_MnthlyFinSummary.jsp":
                invokeServlet(request,innerResp,db,session,"/Dash_MnthlyFinSummary.jsp",MonthlyFinSummaryServlet.class); 
                break;
            default:
                break;
        }
        ApplicationHelper.appendHtml(response1,innerResp.getContent());
        // The three closing tags end the Data pane, the tab content and the outer tab container.
        // The chart width is 96% of the enclosing .uiblockcell-body width with a floor of 700, so
        // 1000px gives 960 and 600px gives 700; the height is fixed at 400.
        ApplicationHelper.appendHtml(response1,"</div></div></div>"+
        "<script> setTimeout( function () {  \n"+
        " var w=filter($('#"+scriptName+"charttarget').parents('.uiblockcell-body').eq(0).css('width'))*0.96;"+
        " if(w<700) w=700;"+
        "var h=400;"+
        " var t=$('table',$('#"+scriptName+"tfs-data')).eq(0);"+
        " drawTFSChart(\n"+
        "            t\n"+
        "            ,'"+scriptName+"charttarget'\n"+
        "            ,w\n"+
        "            ,h\n"+
        "            ,''\n"+
        "            );  "+
        "}, 500 );\n"+
        "</script>"); 
        // Write output and set headers
        ApplicationHelper.setHtmlHeaders(response);
        // Caching is applied only when the session enables it, after the HTML headers are set.
        if(session.useCache) ApplicationHelper.setCache5Minutes(response); 
        ApplicationHelper.writeOutput(response.getWriter(),response1);
    }

    // Encodes a value for use as a URL query parameter
    private static String encodeQueryValue(String value) {
        // Null becomes an empty string; UTF-8 is a charset every Java runtime must support, so the
        // catch branch returning "" is not reached in practice.
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public String getServletInfo() {
        return "Dash_TFSChart";
    }
}
