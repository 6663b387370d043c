/*
 * A Runnable that renders the e-mail transaction page for a session. It opens its own connection
 * and invokes EmailTransactionServlet at /emailtransaction.jsp, wrapping the saved parameters in
 * an internal request and the response in a buffered one. It then commits and closes the
 * connection.
 */
package unnamed;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class PayrollEmailTask implements Runnable {

    final HttpServletResponse response;
    final HttpServletRequest request;
    final TreeMap params;
    final UserSession userInfo;
    final PaymentVoucherBulkServlet servlet;

    PayrollEmailTask( PaymentVoucherBulkServlet __servlet, UserSession __userInfo, HttpServletRequest __request, TreeMap __params, HttpServletResponse __response ) {
        servlet = __servlet;
        userInfo = __userInfo;
        request = __request;
        params = __params;
        response = __response;
    }

    @Override
    public void run() {
        DbConnection conn = null;
        try {
            conn = ApplicationHelper.getConnection(userInfo);
            // renders the e-mail transaction page on its own connection
            servlet.invokeServlet(new InternalRequest(request, params), new BufferedResponse(response), conn, userInfo, "/emailtransaction.jsp", EmailTransactionServlet.class);
            conn.commit();
        } catch (Exception ex) {
            // Failures are printed to standard output only and never rethrown, so the caller of
            // run sees no error.
            ex.printStackTrace(System.out);
        } finally {
            // The connection is closed only if getConnection succeeded.
            if (conn != null) conn.close();
        }
    }

}
