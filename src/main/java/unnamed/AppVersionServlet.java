/*
 * Answers a request with the application's version as a single line of text, built from three
 * version fields on the session object that the base servlet passes to renderPage.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "appversion", urlPatterns = {"/appversion",  "/appversion.jsp" })
public class AppVersionServlet extends ApplicationServlet{
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
       PrintWriter out = response.getWriter(); 
       // The format is major:minor.build, so major 2, minor 5 and build 31 print as 2:5.31.
       ApplicationHelper.printLine(out, session.majorVersion+":"+session.minorVersion+"."+session.buildVersion );
    }
    
    @Override
    public String getServletInfo() {
        return "appversion Page for the applcation";
    }
}
