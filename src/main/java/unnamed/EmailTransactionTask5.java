/*
 * Renders the supplier transaction e-mail page off the request thread. run opens its own database
 * connection and replays the request through the owning servlet against "/emailtransaction.jsp",
 * using the supplied parameter map and a buffered response. It then commits and closes the
 * connection.
 */
package unnamed;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask5 implements Runnable {

	final UserSession session;

	final HttpServletRequest request;

	final TreeMap params;

	final HttpServletResponse response;

	final SupplierJournalWriteServlet servlet;

	EmailTransactionTask5(SupplierJournalWriteServlet owner, UserSession session2, HttpServletRequest request2,
			TreeMap params2, HttpServletResponse response2) {
		this.servlet = owner;
		this.session = session2;
		this.request = request2;
		this.params = params2;
		this.response = response2;
	}

	@Override
	public void run() {
		// Any failure, including one from commit or close, is only printed to standard output and
		// nothing is reported back to the code that queued the task.
		try {
			DbConnection db = ApplicationHelper.createDbConnection(session);
			try {
				servlet.invokeServlet(new InternalRequest(request, params), new BufferedResponse(response), db, session,
						"/emailtransaction.jsp", EmailTransactionServlet.class);
				db.commit();
			} finally {
				db.close();
			}
		} catch (Exception e1) {
			e1.printStackTrace(System.out);
		}
	}
}
