/*
 * Renders the email-transaction page away from the request thread. It opens its own database
 * connection for the session and has the owning servlet invoke EmailTransactionServlet with the
 * supplied parameters and a buffered response. It commits, then closes the connection in a finally
 * block; any failure is printed to standard output and not rethrown.
 */
package unnamed;

import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class EmailTransactionTask implements Runnable
{

	final UserSession context;
	final HttpServletRequest request;
	final TreeMap params;
	final HttpServletResponse response;
	final PVoucherWriteServlet owner;

	EmailTransactionTask(PVoucherWriteServlet owner, UserSession context, HttpServletRequest request, TreeMap params, HttpServletResponse response)
	{
		this.owner = owner;
		this.context = context;
		this.request = request;
		this.params = params;
		this.response = response;
	}

	@Override
	public void run()
	{
		try
		{
			DbConnection db = ApplicationHelper.openConnection(context);
			try
			{
				owner.invokeServlet(new InternalRequest(request, params), new BufferedResponse(response), db, context, "/emailtransaction.jsp", EmailTransactionServlet.class);
				db.commit();
			} finally
			{
				db.close();
			}
		} catch (Exception ex)
		{
			ex.printStackTrace(System.out);

		}
	}
}
