/*
 * Serves a file named by the path after /cres/ from the ClientRes folder under ClientResPath with
 * a cache header, or a 404 when the name is empty or is not a regular file.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.File;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class getItemStatic
 */
@WebServlet(name = "getItemStatic", urlPatterns = "/cres/*")
public class ItemStaticServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        String fileName = ApplicationHelper.sanitizePath(ApplicationHelper.afterFirst(request.getPathInfo(), '/'));
        File file = new File(session.config.getProperty("ClientResPath") + "/ClientRes/" + fileName);
        // There is no fallback folder; isFile alone rejects both directories and missing paths, so
        // no exists check is needed.
        if (ApplicationHelper.isNotEmpty(fileName)
                && file.isFile()) {
            // Same cache arguments as ItemImageServlet, applied to every file that is found.
            ApplicationHelper.setCacheDuration(response, 7, 24, 60);
            ApplicationHelper.writeFile(response.getWriter(), file);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    public String getServletInfo() {
        return "getItemStatic";
    }

}
