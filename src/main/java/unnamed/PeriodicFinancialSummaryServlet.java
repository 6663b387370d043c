/*
 * Builds the periodic financial summary page: a search form, the summary produced by another
 * servlet, and scripts that chart that summary or load details on request. Only the default mode
 * produces markup. The markup is appended in a fixed order so that the embedded summary lands
 * inside the data target div, where the chart script later looks for its table. Two functions are
 * defined on pU.ps.<p>, one wired to the Get Details button and one to Show Chart.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Reports_PeriodicFsummary",
        urlPatterns ={ "/Reports_PeriodicFsummary" ,"/Reports_PeriodicFsummary.jsp"}
)
public class PeriodicFinancialSummaryServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
        // Same login and privilege "52" check as the location comparison report.
        ApplicationHelper.checkLogin(request, response, session, connection);
        ApplicationHelper.checkAccess(request, session, connection, "52", true);

        // p prefixes every element id and the pU.ps namespace; the ids used in the buttons and
        // scripts below must agree.
        String p = ApplicationHelper.getScriptName(request);

        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        // Modes 1 to 5 write nothing, so the page renders with an empty body.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;

            default:
                // startDetails hides the Get Details button, reveals the details holder and posts
                // the start and stop dates, picked user, selected location and _noUI=1 to
                // Reports_PeriodicFsummaryDetails.jsp. The returned HTML replaces the holder's
                // content, is scrolled into view and initialised, and only then is the button
                // shown again. The form opened at the end of this string stays open until the
                // buttons are written.
                ApplicationHelper.appendHtml(html , ("" +
                                "<script type=\"text/javascript\">" +
                                "      pU.ps." + p + ".startDetails=function()" + "	{\n" +
                                "                       $('#" + p + "detailb').hide();\n" +
                                "	$('#" + p + "detailsholder').removeClass('hide');\n"
                                + "	\n"
                                + "	//alert(sDate+ \" \"+eDate);\n"
                                + "	\n"
                                + "	\n"
                                + "\t\t\tvar obj={\t\t\t\n"
                                + "		startDate:$('#" + p + "form1').find(\"input[startDate='1']\").val(),\n"
                                + "		stopDate:$('#" + p + "form1').find(\"input[stopDate='1']\").val(),\n"
                                + "       UserID:$$$('" + p + "UserID'),\n"
                                + "_noUI:1,\n"
                                + "					LocationID:$('#" + p + "form1').find(\".LocationID\").val(),\n" +
                                "     \n"
                                + "			};\n"
                                + "	 \n"
                                + "	 \n"
                                + "  $.post(\"Reports_PeriodicFsummaryDetails.jsp\", obj,\n"
                                + "		function(data){\n"
                                + "			//alert(data);\n"
                                + "			$('#" + p + "detailsholder').html(data)[0].scrollIntoView(true);\n"
                                + "			pU.init_form_url(\"#" + p + "detailsholder\");\n"

                                + "                       $('#" + p + "detailb').show();\n"
                                + "						\n" + "		},'html'  );\n"
                                + "	" + "\n"
                                + "	}\n"
                                + "	" + "\n"
                                + "</script>"

                                + "<div >"
                                + "<form class=\"datasearchform form-horizontal\"  method=\"post\" " +
                                "   id=\"" + p + "form1\" target=\"#" + p + "datatarget\"  action=\"Dash_PFinSummary.jsp\">"
                                + "    \n"));

                // startDetails finds its values through the input[startDate='1'],
                // input[stopDate='1'] and .LocationID selectors inside the form, so the inputs
                // written here must carry those markers.
                ApplicationHelper.writeDateRange(html , session);

                ApplicationHelper.writeLocationSelect(html , session);


                // The picker is preselected with the UserID parameter when one was sent, else left
                // empty; its id p + "UserID" is what startDetails reads.
                ApplicationHelper.writeUserPicker(html, session,
                        "userpicker",
                        "UserID",
                        (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "UserID")) ? ApplicationHelper.getParamValue(request, "UserID") : ""),
                        ApplicationHelper.translate(session,session.getUserName()),
                        new String[]{
                                "id" ,  p + "UserID"
                        });

                ApplicationHelper.appendHtml(html , ("" +
                        "<input  type=\"hidden\" name=\"ht\" value=\"1\"" +
                        "/>" 

                        + "     <input  type=\"hidden\" name=\"t\" value=\"1\"/>"
                        + "     <input  type=\"hidden\" name=\"tsort\" " + "value=\"1\"/>"
                        + ""));

                // Fetch Data empties the chart and details areas before the form submits, so
                // output from a previous range is cleared. This string closes the form and ends by
                // opening the data target div.
                ApplicationHelper.appendHtml(html , ("" + "<div class=\"pull-right\">" +
                        " <input type=\"submit\" onclick=\"$('#" + p + "charttarget').empty();$('#" + p + "detailsholder').empty();\"" + " class=\"btn btn-primary\"" + " value=\"Fetch Data\" />"
                        + "    <input type=\"button\" class=\"btn btn-primary\"" + " value=\"Show Chart\"" + " onclick=\"pU.ps." + p + ".loadperiodicchat()\" /> "
                        + " <input type=\"Button\" class=\"btn btn-primary\"" + " id=\"" + p + "detailb\"" + " value=\"Get Details\"" + "  onclick=\"pU.ps." + p + ".startDetails()\"/>"

                        + "</div>"

                        + "</form>"
                        + "</div>"

                        + "    "
                        + "       " + "<div class=\"datatarget\"" + "  id=\"" + p + "datatarget\">"));

                // The _noUI attribute is set on the shared request before the nested call, and
                // FinancialSummaryServlet output is captured in a BufferedResponse so it can be
                // spliced into html instead of reaching the client directly.
                request.setAttribute("_noUI", "1");
                BufferedResponse bufferedResponse = new BufferedResponse(response);
                invokeServlet(request, bufferedResponse, connection, session, "/Dash_DFinSummary.jsp",
                        FinancialSummaryServlet.class);

                // Appended while the data target div is still open, so the initial summary table
                // sits where loadperiodicchat looks for it.
                ApplicationHelper.appendHtml(html , bufferedResponse.getContent());

                // Closes the data target and adds a hidden chart target. loadperiodicchat unhides
                // and empties it, then charts the first data target table at 96% of the parent
                // width, never under 700, and 500 high: a 900 pixel parent gives w = 864.
                ApplicationHelper.appendHtml(html , "" + "</div>"
                        + "      \n"
                        + "      \n"
                        + "      \n" + "<div " + " class=\"scrolldiv table-responsive\">"
                        + "       <div " + "id=\"" + p + "charttarget\" " + "class=\"hide datatarget\"></div>"
                        + "</div> \n"
                        
                        
                        + "       <script type=\"text/javascript\">"
                        + "      pU.ps." + p + ".loadperiodicchat=function()" + "	{\n"
                        + "						   $('#" + p + "charttarget').removeClass('hide').empty();\n"
                        + "\t\t\t\t\t\t   \n"
                        + " var w=filter($('#" + p + "charttarget').parent().css('width'))*0.96;"

                        + " if(w<700) w=700;"
                        + "var h=500;"

                        + " var t=$('table',$('#" + p + "datatarget')).eq(0);"
                        + "				drawTFSChart(" + ""
                        + "				t"
                        + "				,'" + p + "charttarget'"
                        + "				,w"
                        + "				,h"
                        + "				,'Periodic Financial Summary'" + ""
                        + "				);\n" + "}\n"
                        + "	</script>" + "      \n"
                        
                        
                        
                        + "       <div class=\"clear\"><br/></div>" + ""
                        + "       <div id=\"" + p + "detailsholder\"" + " class=\"hide scrolldiv\">"
                        + "       </div>"
                        + "");

                break;

        }
        // All modes share this render call and title.
        ApplicationHelper.renderPage(request, response, connection, session, ApplicationHelper.translate(session,"Periodic Financial Summary"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Reports_PeriodicFsummary";
    }

}// class
