/*
 * Renders one payslip as a standalone HTML response. After the access checks it asks buildPayslip
 * for the slip named by the ID request parameter and appends any session errors. It then writes
 * the result directly with HTML and 30-minute cache headers instead of going through the shared
 * page renderer.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollPrintSlip", urlPatterns = {"/Fin_PayRollPrintSlip","/Fin_PayRollPrintSlip.jsp"})
public class PayRollPrintSlipServlet extends PayslipServlet {

    // @SneakyThrows lets checked exceptions, such as the IOException getWriter can throw, escape
    // without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession) {

        ApplicationHelper.checkAccess(request, response, userSession, connection);
        ApplicationHelper.checkAccess(request, userSession, connection, "506",true);

        StringBuilder customPage = new StringBuilder();

            ApplicationHelper.appendHtml(customPage,buildPayslip(connection, userSession, ApplicationHelper.getStringParam(request, "ID"), false));
            ApplicationHelper.appendErrorAlert(customPage, userSession);

        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setCache30Minutes(response);
        ApplicationHelper.writeOutput(response.getWriter() , customPage);

    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollPrintSlip";
    }

}
