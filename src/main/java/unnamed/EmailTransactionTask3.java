/*
 * Renders one invoice's printable form in the background and passes it to the handler registered
 * as EmailTransactionServlet at /emailtransaction.jsp. The constructor captures the owning
 * servlet, session, invoice id, request and response. run opens its own database connection and
 * builds a parameter map that points at Sales_InvoicePrinter.jsp with type p. It invokes the owner
 * into a BufferedResponse, commits, and closes the connection in a finally block. Any exception is
 * printed and swallowed, so the caller never sees it.
 */
package unnamed;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask3 implements Runnable {

        final UserSession app;
        final int invoiceId;
        final HttpServletResponse response;
        final HttpServletRequest request;
        final InvoicePWriteServlet owner;

        EmailTransactionTask3(InvoicePWriteServlet p, UserSession y, int i, HttpServletResponse response, HttpServletRequest request) {
            owner = p;
            app = y;
            invoiceId = i;
            this.response = response;
            this.request = request;
        }

        @Override
        public void run() {
        try {
            DbConnection db = ApplicationHelper.openConnection(app);
            try {
                Map<String, String[]> map = new TreeMap<String,String[]>();
                map.put("a", new String[]{"Sales_InvoicePrinter.jsp"});
                map.put("ID", new String[]{invoiceId + ""});
                map.put("type", new String[]{"p"});
                map.put("_pp", new String[]{"1"});
                BufferedResponse wrapper = new BufferedResponse(response);
                owner.invokeServlet(new InternalRequest(request, map), wrapper, db, app, "/emailtransaction.jsp", EmailTransactionServlet.class);
                if (app.debugMode) {
                        System.out.println(wrapper);
                }
                db.commit();
            } finally {
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
