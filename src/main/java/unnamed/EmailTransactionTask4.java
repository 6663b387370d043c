/*
 * Runs as a Runnable that renders the email-transaction page for one receipt ID on its own
 * database connection, outside the request thread. It builds a two-entry parameter map and wraps
 * the caller's request and response. It then passes them, the connection and the session to the
 * owner's invokeServlet along with a path and EmailTransactionServlet's class. The connection is
 * closed in every case, and any exception is printed to standard output rather than thrown out of
 * run().
 */
package unnamed;

import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask4 implements Runnable {

    final UserSession userInfo;
    final int motherId;
    final HttpServletResponse response;
    final HttpServletRequest request;
    final ReceiptWriteServlet owner;

    EmailTransactionTask4(final ReceiptWriteServlet owner, final UserSession userInfo, final int motherId, final HttpServletResponse response, final HttpServletRequest request) {
        this.owner = owner;
        this.userInfo = userInfo;
        this.motherId = motherId;
        this.response = response;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            final DbConnection mycon = ApplicationHelper.openConnection(userInfo);
            try {
                final BufferedResponse wrapper;
                final Map<String, String[]> originalParams;
                // TreeMap keeps the parameter names in sorted order.
                originalParams = new TreeMap<>();
                originalParams.put("a", new String[]{"Sales_ReceiptPrinter.jsp"});
                // Appending to an empty string gives the decimal ID, so 42 becomes "42".
                originalParams.put("ID", new String[]{motherId + ""});
                wrapper = new BufferedResponse(response);
                final InternalRequest httprequest = new InternalRequest(request, originalParams);
                owner.invokeServlet(httprequest, wrapper, mycon, userInfo, "/emailtransaction.jsp", EmailTransactionServlet.class);
                if (userInfo.debug) {
                    // Prints the BufferedResponse's toString, only for sessions with debug set.
                    System.out.println(wrapper);
                }

            } finally {
                // Reached whether or not invokeServlet returns normally. An exception then goes on
                // to the catch, which prints the stack trace.
                mycon.close();
            }
        } catch (Exception ex) {
            // Anything thrown while opening, invoking or closing ends here, so a failed email
            // leaves no trace beyond this stack trace.
            ex.printStackTrace(System.out);
        }
    }
}
