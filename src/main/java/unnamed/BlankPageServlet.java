/*
 * Serves a placeholder HTML page, cached for a week, whose script defines helpers for replacing
 * its content. writePage replaces the whole document, setHeadHtml replaces the head's inner HTML,
 * and putContent and setBodyHtml only log to the console.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "blankpage", urlPatterns = {"/blankpage.html"})
public class BlankPageServlet extends ApplicationServlet{

    // SneakyThrows lets the IOException from getWriter pass out without being declared.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setCacheOneWeek(response);

        // The whole page is built in one StringBuilder and written with a single writeOutput call
        // at the end.
        StringBuilder html = new StringBuilder();
        ApplicationHelper.appendHtml(html, """
               <!DOCTYPE html><html>
               <head>""");
        // writePage calls open, write and close in that order; close ends the written document so
        // the browser can finish parsing it.
        ApplicationHelper.appendHtml(html, "<script type=\"text/javascript\">"
                + "function writePage(content){console.log('Blankpage WritePage called');\n"
                + "document.open('text/html', 'replace');"
                + "document.write(content);"
                + "document.close();}"
                + "function putContent(pc){"
                + "console.log('Blankpage putContent called');\n"
                + "}"
                + "function setHeadHtml(content){console.log('Blankpage setHeadHTMLContent called');\n"
                + "document.getElementsByTagName(\"head\")[0].innerHTML=content;"
                + "}"
                + "function setBodyHtml(content){console.log('Blankpage setBodyHTMLContent called');\n"
                + "}"
                + "</script>"
                + "</head>"
                + "<body><p>This is a blank Page Intented for replacement</p>"
                + "</body></html>");
        ApplicationHelper.writeOutput(response.getWriter(), html);

    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "blankpage form";
    }
}
