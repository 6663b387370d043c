/*
 * Renders the visual entry page for writing a "p" invoice and writes no data itself. After the
 * access checks, it refuses with the configured SpecialException message while earlier weekly
 * balances are still open. Otherwise it appends the script, the visual invoice form and the
 * invoicep extra fields to the output, then renders the page.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_PInvoiceWriteVisual", urlPatterns = {"/Sales_PInvoiceWriteVisual", "/Sales_PInvoiceWriteVisual.jsp"})
public class InvoicePWriteVisualServlet extends VisualInvoiceWriter {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "14", true);

        String scriptName = ApplicationHelper.getScriptName(request);
        String messageCell = "";
        StringBuilder output = new StringBuilder();

        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");


        boolean balancesClosed = WeeklyBalanceCheck.checkPreviousBalancesClosed(request, output, db, session);
        // Returning here skips renderPage, so this method only sets the session error and renders
        // nothing.
        if (!balancesClosed) {
            session.setError(session.translate(session.getSetting("SpecialException")));
            return;
        }


        renderScript(request, output, session, db, scriptName, false);

        writeVisualInvoice(request, output, db, session, scriptName, false);
        renderExtraFields(request, output, session, db, scriptName, "invoicep");   

        
        ApplicationHelper.renderPage(request, response, db, session,ApplicationHelper.localizeText(session,"Write " + session.getDocumentName()), output, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "Sales_PInvoiceWriteVisual";
    }
}
