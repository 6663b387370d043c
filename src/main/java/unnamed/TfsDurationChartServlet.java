/*
 * Builds a Chart/Data tabbed panel for a sales revenue and profit summary, adding a Duration
 * choice alongside the location choice. Both dropdowns reload the panel through pU.getData. Each
 * one reads the other's current value by element id, so changing one keeps the other. The summary
 * servlet named by "a" writes into a buffered response that becomes the Data tab. A delayed script
 * then charts the first table found there.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_TFSChart2", urlPatterns = {"/Dash_TFSChart2", "/Dash_TFSChart2.jsp"})
public class TfsDurationChartServlet extends ApplicationServlet {
    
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
        // The location dropdown is given the id scriptName+"LocationID", and its reload URL
        // appends the current value of the duration select read through $$$. The duration select
        // below looks up the location by that same id.
        ApplicationHelper.appendLocationSelectWithCallback(response1,session,ApplicationHelper.getDefaultLocationId(request, session, db),
                null,"pU.getData(this,'Dash_TFSChart2.jsp?a="+encodeQueryValue(a)+"&LocationID='+this.value+'&Duration='+"+
                "$$$('"+scriptName+"duration')); ",scriptName+"LocationID");
        // Duration picks the selected option: 0 is Today through 4 is This Year, so Duration=2
        // marks This Month. A value outside 0 to 4 marks none, and the browser then shows the
        // first option.
        int duration=ApplicationHelper.getIntParam(request, "Duration");
        
        // The duration select's onchange reloads with the encoded "a", the location read from the
        // location dropdown's id, and the new duration.
        ApplicationHelper.appendFormRow(response1,session,ApplicationHelper.translate(session,"Duration"),"<select  class=\"form-control\" id=\""+scriptName+"duration\" "+
                "onchange=\"pU.getData(this,'Dash_TFSChart2.jsp?a="+encodeQueryValue(a)+"&LocationID='+"+
                "$$$('"+scriptName+"LocationID')+'&Duration='+this.value); \">\n"+
                "<option value=\"0\" "+(duration==0?"selected":"")+">Today</option>\n"+
                "<option value=\"1\" "+(duration==1?"selected":"")+">This Week</option>\n"+
                "<option value=\"2\" "+(duration==2?"selected":"")+" >This Month</option>\n"+
                "<option value=\"3\" "+(duration==3?"selected":"")+">This Quarter</option>\n"+
                "<option value=\"4\" "+(duration==4?"selected":"")+">This Year</option>\n"+
                "</select>\n");
        
        ApplicationHelper.appendHtml(response1,"<div class='clear mb10'></div>");
        // Ids are prefixed with scriptName so the tab links, chart target and script below all
        // address this panel's elements.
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
        // The buffer captures the inner servlet's output so it can be inserted into the Data tab.
        BufferedResponse innerResp=new BufferedResponse(response);
        // Only Dash_SalesRevenueProfit.jsp invokes a servlet; any other "a" value leaves the Data
        // tab empty and the chart without a table.
        switch (a) {
            case "Dash_SalesRevenueProfit.jsp":
                invokeServlet(request,innerResp,db,session,"/Dash_SalesRevenueProfit.jsp",DashSalesRevenueProfit.class); 
                break;
            default:
                break;
        }
        ApplicationHelper.appendHtml(response1,innerResp.getContent());
        // Closes the Data pane, tab content and outer container, then after 500 ms draws the chart
        // at 96% of the enclosing block width (minimum 700) and a height of 400.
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
        // The caching header is added only when the session enables it.
        if(session.useCache) ApplicationHelper.setCache5Minutes(response); 
        ApplicationHelper.writeOutput(response.getWriter(),response1);
    }

    // Encodes a value for use as a URL query parameter
    private static String encodeQueryValue(String value) {
        try {
            // Null becomes an empty string before encoding; UTF-8 is always available in Java, so
            // the fallback to "" is not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    public String getServletInfo() {
        return "Dash_TFSChart2";
    }
}
