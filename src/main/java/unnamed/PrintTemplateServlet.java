/*
 * Serves a print template from ClientRes/PrintTemplates under ClientResPath, named by the raw ID
 * parameter. The file is sent only when the name is not empty and resolves to a regular file. The
 * ch and ctype parameters can add a cache header and a content type, and anything else gets a 404.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.File;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "getClientPrintTemplate", urlPatterns = {
    "/getClientPrintTemplate",
    "/getClientPrintTemplate.jsp"
})
public class PrintTemplateServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
        String fileName = ApplicationHelper.sanitizePath(ApplicationHelper.getRawParam(request, "ID"));
        // No fallback folder is tried, so the name must exist directly in PrintTemplates.
        File file = new File(session.config.getProperty("ClientResPath") + "/ClientRes/PrintTemplates/" + fileName);
        if (ApplicationHelper.isNotEmpty(fileName)
                && file.isFile()) {
            if (ApplicationHelper.isFlagSet(ApplicationHelper.getParam(request, "ch"))) {
                ApplicationHelper.setCacheDuration(response, 1, 24, 60);
            }
            // As in ClientResServlet, the ctype value both gates and becomes the content type; it
            // is applied after the cache header.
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
        return "getClientPrintTemplate";
    }

}
