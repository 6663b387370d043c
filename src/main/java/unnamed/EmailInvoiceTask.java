/*
 * Sends one invoice by email as a Runnable, and nothing happens until run is called. The
 * constructor only stores the servlet, user, invoice ID, request and response. run opens its own
 * database connection for that user and builds a synthetic request whose parameters point at the
 * invoice printer page for this invoice. It then passes that request, with a buffered response, to
 * the servlet's invokeServlet for the email-transaction page.
 */
package unnamed;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailInvoiceTask implements Runnable {

    final SalesInvoiceWriteServlet dispatcher;
    final UserSession user;
    final int invoiceId;
    final HttpServletResponse response;
    final HttpServletRequest request;

    EmailInvoiceTask(SalesInvoiceWriteServlet dispatcher, UserSession user,
        int invoiceId, HttpServletResponse response, HttpServletRequest request
    ) {
        this.dispatcher = dispatcher;
        this.user = user;
        this.invoiceId = invoiceId;
        this.response = response;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            // The connection is opened here rather than passed in, and the finally block closes it
            // whatever the dispatch does.
            DbConnection db = ApplicationHelper.openConnection(user);
            try {
                TreeMap<String, String[]> map = new TreeMap<>();
                map.put("a", new String[]{"Sales_InvoicePrinter.jsp"});
                map.put("ID", new String[]{invoiceId + ""});
                map.put("_pp", new String[]{"1"});

                // The page renders into this wrapper, not straight to the client. In debug mode
                // the captured output is printed to standard out.
                BufferedResponse conWrapper = new BufferedResponse(response);

                dispatcher.invokeServlet(new InternalRequest(request, map), conWrapper, db, user, "/emailtransaction.jsp", EmailTransactionServlet.class);
                if (user.debugMode) {
                    System.out.println(conWrapper);
                }
            } finally {
                db.close();
            }
        } catch (Exception ex) {
            // run cannot throw checked exceptions, so every failure, including opening the
            // connection, ends here as a stack trace.
            ex.printStackTrace(System.out);
        }
    }
}
