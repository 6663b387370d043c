/*
 * Serves files from ClientRes/open under ClientResPath, named by the path after /res/open/. A
 * cache header is added only when ch is set, and empty names or non-files get a 404.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.File;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "getClientOpen", urlPatterns = "/res/open/*")
public class OpenClientResServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
        String fileName = ApplicationHelper.sanitizePath(ApplicationHelper.afterFirst(request.getPathInfo(), '/'));
        File file = new File(session.config.getProperty("ClientResPath") + "/ClientRes/open/" + fileName);

        if (ApplicationHelper.isNotEmpty(fileName)
                && file.isFile()) {
            if (ApplicationHelper.isFlagSet(ApplicationHelper.getParam(request, "ch"))) {
                // The only cache option here passes 1 as the first argument, against 31 or 7 in
                // ClientResServlet.
                ApplicationHelper.setCacheDuration(response, 1, 24, 60);
            }
            ApplicationHelper.writeFile(response.getWriter(), file);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    public String getServletInfo() {
        return "getClientOpen";
    }

}
