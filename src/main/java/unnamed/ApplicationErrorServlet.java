/*
 * Shows an application error page made of a fixed heading followed by whatever message is stored
 * under the ErrorMsg attribute of the application context.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "ApplicationError", urlPatterns = {"/ApplicationError", "/ApplicationError.jsp"})

public class ApplicationErrorServlet extends ApplicationServlet{
    @Override
    @SneakyThrows
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {	
        // The message comes from context-level state rather than from this request; when
        // getAttribute returns null, string concatenation appends the text null after the heading.
        ApplicationHelper.printLine(response.getWriter(), "<h3 class=\" name underline\">APPLICATION ERROR</h3><br/>"+ appContext().getAttribute("ErrorMsg"));	
	}


            @Override
            public String getServletInfo() {
                    return "About Page for the applcation";
            }

}
