/*
 * Renders the daily financial summary page: a filter form, the summary produced by running
 * FinancialSummaryServlet on the same request, a chart area and a details holder. Requests with
 * rpMode 1 to 5 skip all of this and reach writePage with an empty buffer. Show Chart draws from
 * the first table in the datatarget div that holds the embedded summary. Get Details posts the
 * chosen date, user and location to Reports_DailyFsummaryDetails.jsp and puts the returned panels
 * into the details holder.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(urlPatterns = {"/Reports_DailyFsummary", "/Reports_DailyFsummary.jsp"},
        name = "Reports_DailyFsummary")
public class DailyFinancialSummaryReport extends ApplicationServlet {
    /**
     * Renders the page
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection dbConnection, UserSession userSession) {
        ApplicationHelper.initRequest(request, response, userSession, dbConnection);
        ApplicationHelper.checkAccess(request, userSession, dbConnection, "51,52", true);

        String id = ApplicationHelper.createPageId(request);
        StringBuilder sb = new StringBuilder();

        // t keeps the rpMode value past the switch because writePage receives it on both paths.
        // For 1 to 5 nothing is appended, so the buffer handed over is empty.
        int t;
        switch (t = ApplicationHelper.getIntParameter(request, "rpMode")) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // startDetails hides the Get Details button, unhides the holder and posts the
                // filters. startDate and stopDate both read the same datepicker input, so the
                // details cover the single chosen day. UserID comes from $$$ on the element with
                // id "page id + UserID", the id handed to appendPicker below. The reply replaces
                // the holder's content, is scrolled into view and passed to pU.init_form_url, and
                // then the button is shown again.
                String js = "<script type=\"text/javascript\">"
                        + "      pU.ps." + id + ".startDetails=function()"
                        + "\t{\n"
                        + "\t$('#" + id + "detailb').hide();\n"
                        + "\t$('#" + id + "detailsholder').removeClass('hide');\n"
                        + "\t\n"
                        + "\t//alert(sDate+ \" \"+eDate);\n"
                        + "\t\n"
                        + "\t\n"
                        + "\t\tvar\tobj={\t\t\t\n"
                        + "                  startDate:$('#" + id + "form1').find(\"input[datepicker='1']\").val(),\n"
                        + "                  stopDate:$('#" + id + "form1').find(\"input[datepicker='1']\").val(),\n"
                        + "       UserID:$$$('" + id + "UserID'),\n"
                        + "t:1,\n"
                        + "_noUI:1,\n"
                        + "ht:true,\n"
                        + "\t\t\t\t\tsd:true,\n"
                        + "\t\t\t\t\thts:true,\n"
                        + "\t\t\t\t\ttsort:true,\n"
                        + "\t\t\t\t\tLocationID:$('#" + id + "form1').find(\".LocationID\").val(),\n"
                        + "     \n"
                        + "\t\t\t};\n"
                        + "\t \n"
                        + "\t \n"
                        + "  $.post(\"Reports_DailyFsummaryDetails.jsp\", obj,\n"
                        + "\t\tfunction(data){\n"
                        + "\t\t\t//alert(data);\n"
                        + "\t\t\t$('#" + id + "detailsholder').html(data)[0].scrollIntoView(true);\n"
                        + "\t\t\tpU.init_form_url(\"#" + id + "detailsholder\");\n"
                        + "                       $('#" + id + "detailb').show();\n"
                        + "\t\t\t\t\t\t\n"
                        + "\t\t},'html'  );\n"
                        + "\t\n"
                        + "\t}\n"
                        + "\t\n"
                        + "</script>";
                ApplicationHelper.append(sb, js + "<div >"
                        + "<form  class=\"datasearchform form-horizontal\" id=\"" + id
                        + "form1\" method=\"post\" target=\"#" + id
                        + "datatarget\"  action=\"Dash_DFinSummary.jsp\"  >");
                // Only users with permission 52 get the date field; without it, the datepicker
                // lookups in startDetails find no input.
                if (userSession.hasPermission(52)) {
                    ApplicationHelper.appendDateField(sb, userSession, "Date", ApplicationHelper.translate(userSession, "Select Date"));
                }
                ApplicationHelper.appendLocationFilter(sb, userSession);
                ApplicationHelper.appendPicker(sb, userSession, "userpicker", "UserID",
                        (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "UserID")) ? ApplicationHelper.getCleanParameter(request, "UserID") : ""),
                        ApplicationHelper.translate(userSession, userSession.getUserLabel()), new String[]{"id", id + "UserID"});

                // Hidden t, ht and tsort fields carry on form submission the same flags that are
                // set as request attributes for the embedded summary.
                ApplicationHelper.append(sb, "                                 <input  type=\"hidden\" name=\"ht\" value=\"1\"/> "
                        + "    <input  type=\"hidden\" name=\"t\" value=\"1\"/>"
                        + "     <input  type=\"hidden\" name=\"tsort\" value=\"1\"/>");

                // Fetch Data empties the chart and details areas before submitting, so output
                // built for earlier filters is not left beside new data. This append ends by
                // opening the datatarget div, which the embedded summary fills and the
                // next-but-one append closes.
                ApplicationHelper.append(sb, "                    <div class=\"pull-right\"> "
                        + "<input type=\"submit\" onclick=\" $('#" + id
                        + "charttarget').empty();"
                        + "$('#" + id + "detailsholder').empty();\" class=\"btn btn-primary\" value=\"Fetch Data\" />"
                        + " <input type=\"button\" class=\"btn btn-primary\" value=\"Show Chart\"  onclick=\"pU.ps." + id + ".loaddailychat()\" />"
                        + "     <input type=\"Button\" class=\"btn btn-primary\" "
                        + "id=\"" + id + "detailb\" value=\"Get Details\" "
                        + " onclick=\"pU.ps." + id + ".startDetails()\"/>"
                        + "</div>"
                        + "</form>"
                        + "</div>"
                        + "       <div class=\"datatarget\"   id=\"" + id + "datatarget\">");

                // Set before invokeServlet so the summary servlet, running on this same request,
                // sees these t, ht, tsort and _noUI values.
                request.setAttribute("t", 1);
                request.setAttribute("ht", 1);
                request.setAttribute("tsort", 1);
                request.setAttribute("_noUI", "1");

                // Render the summary servlet into a buffer and embed its output
                BufferedResponse bufferedResponse = new BufferedResponse(response);
                // BufferedResponse captures what the summary servlet writes instead of sending it
                // to the client, so getContent can place it inside the datatarget div at this
                // point.
                invokeServlet(request, bufferedResponse, dbConnection, userSession, "/Dash_DFinSummary.jsp", FinancialSummaryServlet.class);

                ApplicationHelper.append(sb, bufferedResponse.getContent());

                // loaddailychat unhides and empties the chart div, then sizes the chart at 0.96 of
                // the parent's width (as returned by filter), with a floor of 700 and a fixed
                // height of 500. A 1000px parent gives 960, while a 600px parent gives 576, which
                // is raised to 700. The chart data is the first table inside the datatarget div.
                ApplicationHelper.append(sb, "</div><div  class=\"scrolldiv table-responsive\">       <div id=\"" + id + "charttarget\" class=\"hide datatarget\"></div>"
                        + "</div> \n"
                        + "       <script type=\"text/javascript\">"
                        + "      pU.ps." + id + ".loaddailychat=function()"
                        + "\t{\n"
                        + "\t\t\t\t\t\t  // alert('called');\n"
                        + "\t\t\t\t\t\t   $('#" + id + "charttarget').removeClass('hide').empty();\n"
                        + " var w=filter($('#" + id + "charttarget').parent().css('width'))*0.96;"
                        + " if(w<700) w=700;" + "var h=500;"
                        + " var t=$('table',$('#" + id + "datatarget')).eq(0);"
                        + "\t\t\t\tdrawTFSChart("
                        + "\t\t\t\tt"
                        + "\t\t\t\t,'" + id + "charttarget'"
                        + "\t\t\t\t,w"
                        + "\t\t\t\t,h"
                        + "\t\t\t\t,'" + ("Daily Financial Summary ") + "'"
                        + "\t\t\t\t);\n"
                        + "\t\t\t\n"
                        + "\t}\n"
                        + "\t</script>"
                        + "       <div class=\"clear\"><br/></div>"
                        + "       <div id=\"" + id + "detailsholder\" class=\"hide scrolldiv\">"
                        + "       </div>");

                break;
        }

        ApplicationHelper.writePage(request, response, dbConnection, userSession, ApplicationHelper.translate(userSession, "Daily Financial Summary"), sb, t);
    }

    /**
     * Returns information about the Servlet
     */
    @Override
    public String getServletInfo() {
        // Matches the @WebServlet name.
        return "Reports_DailyFsummary";
    }
}
