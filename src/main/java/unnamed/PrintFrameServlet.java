/*
 * Answers with an HTML fragment: a div holding an iframe that loads the url parameter, marked
 * printable. The sanitized url also supplies the element ids, and the optional css parameter
 * becomes the div's inline style. Two private helpers shape the values before they are written
 * into attributes.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Writes an iframe wrapper around the given URL for printing.
 */
@WebServlet(name = "printFrame", urlPatterns = {"/printFrame", "/printFrame.jsp"})
public class PrintFrameServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        String id, css;
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setCache30Minutes(response);
        PrintWriter out = response.getWriter();
        
        // The id is the sanitized url wrapped in underscores. The iframe uses the same id plus
        // "__2", and the id is also sent to the frame as hookid.
        id=ApplicationHelper.sanitizeId(ApplicationHelper.getParameter(request, "url"));
        id="_"+id+"_";
        css="";
        // When css is absent or empty, no style attribute is written.
        if(ApplicationHelper.isNonEmpty(ApplicationHelper.getParameter(request, "css"))){ css=ApplicationHelper.getParameter(request, "css");}                
        // hookid is joined with '&', so the frame address is expected to carry a query string
        // already.
        ApplicationHelper.writeOutput(out, "<div id=\"" + id + "\" class=\"myIframe\" "+((!css.isEmpty())?"style='" +escapeQuotes(css)+"'":"")+" > \n"                
                + "<iframe printable=\"1\" id=\"" + id + "__2\" name=\"" + id + "__2\"  src=\"" + escapeQuotes(frameSource(ApplicationHelper.getParameter(request, "url"))) + "&hookid=" + id + "\" >"
                + "</iframe>"
                + "</div>            \n");
    }

    // Keeps request values from breaking out of the HTML attribute they are written into
    private static String escapeQuotes(String value) {
        // & is replaced first so the entities added by the later replacements are not escaped
        // again: a"b becomes a&quot;b.
        return value == null ? null : value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Accepts relative addresses and http(s) addresses as the frame source
    private static String frameSource(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        int colon = trimmed.indexOf(':');
        if (colon >= 0) {
            String head = trimmed.substring(0, colon);
            if (head.indexOf('/') < 0 && head.indexOf('?') < 0 && head.indexOf('#') < 0
                    && !head.equalsIgnoreCase("http") && !head.equalsIgnoreCase("https")) {
                return "";
            }
        }
        // The untrimmed url is returned; trimming only feeds the check.
        return url;
    }

    @Override
    public String getServletInfo() {
        return "printFrame";
    }
}
