/*
 * Returns a small fixed HTML page whose html element names the manifest login.appcache, with
 * headers asking clients to cache it for one year.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "appcache", urlPatterns = "/appcache.html")
public class AppCacheServlet extends ApplicationServlet {

    /**
     * Lombok's SneakyThrows lets the IOException from getWriter propagate without a throws clause.
     */
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setCacheOneYear(response);
        ApplicationHelper.writeOutput(response.getWriter(), "<html manifest=\"login.appcache\">\n<body>Empty content</body></html>");
    }

    /**
     * Returns a short description of the servlet.
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "login form";
    }

}
