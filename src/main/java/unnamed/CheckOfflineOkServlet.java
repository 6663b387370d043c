/*
 * After an access check, builds a small test page with two links that open offline invoice and
 * receipt print test pages, a text area with id console_log, and an inline script taken from
 * res/js/testofflne.js. The page is assembled in one StringBuilder and written once at the end,
 * after the HTML and no-cache headers are set.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "checkofflineok", urlPatterns = {"/checkofflineok",  "/checkofflineok.jsp" })
public class CheckOfflineOkServlet extends ApplicationServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response); 
        
        StringBuilder html= new StringBuilder();
        ApplicationHelper.appendHtml(html,"<h3>"+session.appTitle+"</h3>");
        ApplicationHelper.appendHtml(html,"<div >"
                + "<a onclick='pU.testLoadPrintPopManual2();'>Open Offline Invoice Print-Test-Page</a><br/>"
                + "<a onclick='pU.testLoadPrintPopManual();'>Open Offline Receipt Print-Test-Page</a>"
                + "</div>");
        ApplicationHelper.appendHtml(html,"<textarea rows=\"20\" id=\"console_log\" class=\"messageview\" style=\"background-color:#fff; width:98%;\"></textarea>");
        ApplicationHelper.appendHtml(html,"<script>");
        // appendScriptFile is called between the opening and closing script tags, so whatever it
        // appends ends up inside a script element.
        ApplicationHelper.appendScriptFile(html, "res/js/testofflne.js",true,session.language);
        ApplicationHelper.appendHtml(html,"</script>");
        
        ApplicationHelper.printHtml(response.getWriter(), html);
    }

    @Override
    public String getServletInfo() { return "checkofflineok"; }
    
}
