/*
 * Serves a client resource named by the ID parameter after an access check, looking first under
 * ClientRes and then under products in the configured ClientResPath. Optional request flags add
 * cache headers and a content type before the file is written. A missing or non-file target gets a
 * 404.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.File;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class getClientRes
 */
@WebServlet(name = "getClientRes", urlPatterns = {
    "/getClientRes",
    "/getClientRes.jsp"
})
public class ClientResServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);
        String fileName = ApplicationHelper.sanitizePath(ApplicationHelper.getRawParam(request, "ID"));
        File file = new File(session.config.getProperty("ClientResPath") + "/ClientRes/" + fileName);
        // products is tried only when nothing of that name exists under ClientRes; a directory
        // with that name under ClientRes stops the fallback and then fails isFile.
        if (!file.exists()) {
            file = new File(session.config.getProperty("ClientResPath") + "/products/" + fileName);
        }

        if (ApplicationHelper.isNotEmpty(fileName)
                && file.exists() && file.isFile()) {
            // Both cache flags may be set at once; the chl call runs after the ch call, and the
            // two differ only in their first argument, 31 versus 7.
            if (ApplicationHelper.isFlagSet(ApplicationHelper.getParam(request, "ch"))) {
                ApplicationHelper.setCacheDuration(response, 31, 24, 60);
            }
            if (ApplicationHelper.isFlagSet(ApplicationHelper.getParam(request, "chl"))) {
                ApplicationHelper.setCacheDuration(response, 7, 24, 60);
            }
            // The ctype value serves twice: isFlagSet decides whether to apply it, and the same
            // string then becomes the content type.
            if (ApplicationHelper.isFlagSet(ApplicationHelper.getParam(request, "ctype"))) {
                response.setContentType(ApplicationHelper.getParam(request, "ctype"));
            }
            ApplicationHelper.writeFile(response.getWriter(), file);
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    public String getServletInfo() {
        return "getClientRes";
    }

}
