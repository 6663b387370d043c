/*
 * Runs one deferred servlet call: it opens its own database connection from the session, has the
 * given JournalWriteServlet invoke EmailTransactionServlet for /emailtransaction.jsp with the
 * prepared parameters, commits, and closes the connection in a finally block.
 */
package unnamed;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask2 implements Runnable {

    final UserSession session;
    final HttpServletRequest request;
    final TreeMap params;
    final HttpServletResponse response;
    final JournalWriteServlet servlet;

    EmailTransactionTask2(JournalWriteServlet servlet, UserSession session, HttpServletRequest request, TreeMap params, HttpServletResponse response) {
        this.servlet = servlet;
        this.session = session;
        this.request = request;
        this.params = params;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            DbConnection db3 = ApplicationHelper.openConnection(session);
            try {
                // Any failure, including the commit, is only printed to standard output, so the
                // request that scheduled the task never sees it.
                servlet.invokeServlet(new InternalRequest(request, params), new BufferedResponse(response), db3, session, "/emailtransaction.jsp", EmailTransactionServlet.class);
                db3.commit();
            } finally {
                db3.close();
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }

    }
}
