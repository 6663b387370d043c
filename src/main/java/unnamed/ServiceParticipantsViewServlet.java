/*
 * Defines a paged query view of service participants for the base query servlet. renderQueryPage
 * sets a 20-record limit, the view name and a title built from the session's service label, checks
 * access, then hands off to the parent's overload. buildQuery supplies the SQL, filtered by
 * location and carrying an orderby entry of 1. getColumns lists the result columns with display
 * labels and type codes.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ServiceParticipantsView_Query", urlPatterns = {
	"/Sales_ServiceParticipantsView_Query",
	"/Sales_ServiceParticipantsView_Query.jsp"})
public class ServiceParticipantsViewServlet extends BaseQueryServlet {

	@Override
	public String renderQueryPage(final HttpServletRequest request,
			final HttpServletResponse response, final StringBuilder _js, final DbConnection db,
			final UserSession s, int reportMode, String srcCol, final String _title,
			final String _bc, final String _closeParent) {

		// Record limit passed on to the parent's renderQueryPage in place of the reportMode and
		// srcCol arguments this overload receives.
		int recordLimit = 20;
		final String viewName = "Sales_ServiceParticipantsView_Query";
		final String queryTitle;
		// The title uses the session's service label, so it follows whatever name the session
		// gives to services.
		queryTitle = "Rendered " + s.getServiceLabel() + " Participants";
		ApplicationHelper.checkAccess(request, s, db, "40", true);

		return super.renderQueryPage(request, response, _js, db, s, recordLimit, viewName,
				queryTitle, _bc, _closeParent);

	}

	@Override
	public String buildQuery(HttpServletRequest request, StringBuilder _js, DbConnection db,
			UserSession s, String orderBy) {
		String locationID = ApplicationHelper.getDefaultLocationId(request, s, db);

		Map<String, String> map = new HashMap<String, String>();
		// LocationID and LocationIDs are added only when non-empty, the same way as in the sales
		// summary's filter map; orderby is always set.
		if (ApplicationHelper.notEmpty(locationID)) {
			map.put("LocationID", locationID);
		}
		if (ApplicationHelper.notEmpty(s.locationIds)) {
			map.put("LocationIDs", s.locationIds);
		}
		map.put("orderby", "1");
		// The returned text starts with SELECT; everything after it, column list included, comes
		// from SqlBuilder with the InvoiceRevertionLimit flag.
		return "SELECT " + SqlBuilder.serviceParticipantsQuery(s.getFlag("InvoiceRevertionLimit"),
				false, map);

	}

	@Override
	public List<ColumnDef> getColumns(DbConnection db, UserSession s, String viewName) {
		List<ColumnDef> columns = new ArrayList<ColumnDef>();
		// c is the type code shared by the ID and count columns; the other columns use T, D, B, NS
		// or NF.
		String c = "N";

		columns.add(new ColumnDef("ParticipationID", "Record ID", c));
		// Labels naming entities come from the session, so they follow its staff, service,
		// customer and location labels.
		columns.add(new ColumnDef("ParticipantID", s.getStaffLabel() + " ID", c));
		columns.add(new ColumnDef("StaffName", s.getStaffLabel() + " Name", "T"));
		columns.add(new ColumnDef("Participants", "Participants", c));

		columns.add(new ColumnDef("DateTime", "Value Date", "D"));
		columns.add(new ColumnDef("DateTimeWritten", "Date Time Written", "D"));

		columns.add(new ColumnDef("InvoiceID", "InvoiceID", c));
		columns.add(new ColumnDef("Supplied", "Rendered", "B"));

		columns.add(new ColumnDef("ServiceID", s.getServiceLabel() + " ID", c));
		columns.add(new ColumnDef("Service", s.getServiceLabel(), "T"));
		columns.add(new ColumnDef("Note", "Note", "T"));
		columns.add(new ColumnDef("Qty", "Qty", "NS"));
		columns.add(new ColumnDef("UnitPriceE", "Unit Sold Price", "NF"));

		columns.add(new ColumnDef("Allocation", "Allocation", "NS"));
		columns.add(new ColumnDef("Amount", "Amount", "NS"));
		columns.add(new ColumnDef("Currency", "Currency", "T"));
		columns.add(new ColumnDef("Paid", "Paid", "B"));

		columns.add(new ColumnDef("CustomerID", s.getCustomerLabel() + " ID", c));
		columns.add(new ColumnDef("CustomerName", s.getCustomerLabel() + " Name",
				"T"));

		columns.add(new ColumnDef("LocationID", s.getLocationLabel() + " ID", c));
		return columns;

	}

	@Override
	public String getServletInfo() {
		return "Sales_ServiceParticipantsView_Query";
	}
}
