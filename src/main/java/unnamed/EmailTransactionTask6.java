/*
 * Renders /emailtransaction.jsp in the background through the owning servlet's invokeServlet,
 * wrapping the captured request with the given parameter map and wrapping the response in a
 * BufferedResponse. It opens its own database connection from the session and closes it in
 * finally. Any exception is printed to standard output and does not propagate.
 */
package unnamed;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask6 implements Runnable {

    final UserSession context;
    final HttpServletRequest request;
    /**
     * SupplierJournalBulkServlet builds this map with the keys a and ID, each mapped to a
     * one-element String array.
     */
    final TreeMap params;
    final HttpServletResponse response;
    final SupplierJournalBulkServlet owner;

    EmailTransactionTask6(SupplierJournalBulkServlet owner, UserSession context,
            HttpServletRequest request, TreeMap params, HttpServletResponse response) {
        this.owner = owner;
        this.context = context;
        this.request = request;
        this.params = params;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            DbConnection odb = ApplicationHelper.openDb(context);
            try {
                this.owner.invokeServlet(new InternalRequest(request, params),
                        new BufferedResponse(response), odb, context, "/emailtransaction.jsp",
                        EmailTransactionServlet.class);
            } finally {
                odb.closeConnection();
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    }
}
