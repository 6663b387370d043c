/*
 * Renders the visual invoice-writing page once access and permission "12" have been checked,
 * provided previous balances are closed. If they are not, the translated "SpecialException"
 * setting becomes the session error and the method returns without rendering. Otherwise the
 * invoice form, its script and the extra fields for "invoice" are appended to one buffer and
 * rendered under the title "Write" plus the action label.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceWriteVisual", urlPatterns = {"/Sales_InvoiceWriteVisual", "/Sales_InvoiceWriteVisual.jsp"})
public class SalesInvoiceWriteVisualServlet extends VisualInvoiceWriter {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "12", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String page = "";
        StringBuilder html = new StringBuilder();
        // The login mode for the render comes from the "rpMode" request parameter.
        int loginRequired = ApplicationHelper.getIntParam(request, "rpMode");

        if (!WeeklyBalanceCheck.checkPreviousBalancesClosed(request, html, db, session))
        {
            session.setError(session.translate(session.getSetting("SpecialException")));
            // Returning here skips renderPage entirely.
            return;
        }

        this.writeVisualInvoice(request, html, db, session, scriptName, true);

        this.renderScript(request, html, session, db, scriptName, true);

        this.renderExtraFields(request, html, session, db, scriptName, "invoice");



        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Write " + session.getActionLabel()), html, loginRequired);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceWriteVisual";
    }
}
