/*
 * Servlet that sets up a customer import and supplies its per-row hooks. configureImport stores
 * the target tables and a description in the session, checks access, then hands off to the base
 * import servlet. getFields builds the column list from a fixed set of standard fields followed by
 * custom fields read from customers_cust_fields. After a row is stored, setOpeningBalance moves
 * any non-zero imported balance out of the customers row and into a journal entry written by an
 * internal include of the journal-write servlet.
 */
package unnamed;

import lombok.SneakyThrows;

import static unnamed.ApplicationHelper.*;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Under the servlet spec, an upload larger than the threshold is written to disk instead of kept
 * in memory, and a file or request over its limit is rejected.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
maxFileSize = 1024 * 1024 * 10, // 10MB
maxRequestSize = 1024 * 1024 * 50)
// 50MB
@WebServlet(name = "Cust_Create_Import", urlPatterns = { "/Cust_Create_Import", "/Cust_Create_Import.jsp" })
public class CustomerImport extends BaseImportServlet
{
	@Override
	public void configureImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db, UserSession mSession)
	{

		// The table names are stored already backtick-quoted.
		mSession.setValue("db_import_targettable", "`customers`");
		mSession.setValue("db_import_targettable2", "`customers_cust`");
		mSession.setValue("db_import_desc", mSession.getCustomersTitle());
		// The access check runs after the session values are set and before the base configuration
		// runs.
		ApplicationHelper.checkAccess(request, mSession, db, "3", true);
		super.configureImport(request, response, html, db, mSession);

	}

	@Override
	public void runImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection mDb, UserSession mSession)
	{

		processImport(request, response, html, mDb, mSession);
	}

	@Override
	public ArrayList<ImportColumn> getFields(DbConnection mDb, UserSession mSession)
	{
		// Standard fields come first and custom fields are appended after them, so custom columns
		// always follow the fixed ones.
		ArrayList<ImportColumn> columns = getStandardFields(mDb, mSession);
		ArrayList<ImportColumn> custFileds = getCustomFields(mDb, mSession);
		custFileds.forEach((x) -> {
			columns.add(x);
		});

		return columns;
	}

	@Override
	public ArrayList<ImportColumn> getCustomFields(DbConnection mDb, UserSession mSession)
	{
		ArrayList<ImportColumn> columns = new ArrayList<ImportColumn>();
		// Sorting by DataType groups the custom columns by type rather than by name.
		QueryResult custFields = mDb.executeQuery("SELECT `FieldName`,`DataType` FROM `customers_cust_fields`   order by `DataType` asc");
		while (custFields.next())
		{
			String RowDataType = custFields.getString("DataType");
			// Only VARCHAR is renamed to Text, to match the type label the standard fields use.
			// Any other DataType passes through unchanged.
			if (RowDataType.equalsIgnoreCase("VARCHAR"))
			{
				RowDataType = "Text";
			}
			// FieldName serves as both the column name and its label.
			columns.add(new ImportColumn(this, custFields.getString("FieldName"), custFields.getString("FieldName"), RowDataType));

		}

		return columns;

	}

	@Override
	public ArrayList<ImportColumn> getStandardFields(DbConnection mDb, UserSession mSession)
	{
		ArrayList<ImportColumn> columns = new ArrayList<ImportColumn>();
		columns.add(new ImportColumn(this, "Title", "Title", "Text", "20"));

		columns.add(new ImportColumn(this, "Sex", "Sex/Gender", "Text( M or F)"));
		columns.add(new ImportColumn(this, "FirstName", "FirstName", "Text", "20", true));
		columns.add(new ImportColumn(this, "MiddleName", "MiddleName", "Text", "20"));
		columns.add(new ImportColumn(this, "LastName", "LastName", "Text", "20", true));
		columns.add(new ImportColumn(this, "CompanyName", mSession.getCompanyNameLabel(), "Text", "150", true));
		columns.add(new ImportColumn(this, "Address", "Address", "Text", "200", true));
		columns.add(new ImportColumn(this, "State_Region", "State/Region", "Text", "20"));
		columns.add(new ImportColumn(this, "Country", "Country", "Text", "4"));
		columns.add(new ImportColumn(this, "MobileNumber", "Mobile Number", "Text", "20", true));
		columns.add(new ImportColumn(this, "PhoneNumber", "Phone Number", "Text", "20"));
		columns.add(new ImportColumn(this, "Email", "Email Address", "Text", "40"));
		columns.add(new ImportColumn(this, "Website", mSession.getWebsiteLabel(), "Text", "40"));
		columns.add(new ImportColumn(this, "CreditLimit", "CreditLimit", "Number"));
		columns.add(new ImportColumn(this, "CurrentBal", "Current Balance", "Number"));
		// PointBal is offered only when PointAccuSystem is exactly 1.
		if (mSession.getIntSetting("PointAccuSystem") == 1)
		{
			columns.add(new ImportColumn(this, "PointBal", "Points Balance", "Number"));
		}

		columns.add(new ImportColumn(this, "DateReg", "Date Registered", "Date(YYYY-MM-DD)"));
		columns.add(new ImportColumn(this, "DateOfBirth", "Date Of Birth", "Date(YYYY-MM-DD)"));
		columns.add(new ImportColumn(this, "UserID", "Registerd By", "Number"));
		columns.add(new ImportColumn(this, "LocationID", mSession.getLocationLabel() + "-ID", "Number"));
		return columns;

	}

	// Moves a non-zero imported balance into an opening-balance journal entry
	@Override
	@SneakyThrows
	public void setOpeningBalance(HttpServletRequest request, DbConnection db, UserSession mSession, int recordID, QueryResult row)
	{
		// The value is read from whichever source column the request maps to CurrentBal.
		double openingBalance = ApplicationHelper.toDouble(row.getString(ApplicationHelper.getMappedColumn(request, "CurrentBal")));
		if (openingBalance != 0)
		{

			// The stored balance is zeroed so that the journal entry, not the customer row,
			// carries the amount.
			db.executeUpdate("update `customers` set `CurrentBal`=0  where  `ID`='" + recordID + "'");
			int rpMode = 0;
			// The sign picks the Type: 300 gives Amount 300 with Type 1, and -250 becomes Amount
			// 250 with Type 0.
			if (openingBalance > 0)
				rpMode = 1;
			else
				openingBalance = (openingBalance *= -1);

			InternalRequest iReq = new InternalRequest(request, null);
			iReq.setAttribute("TransactionCommit", false);

			iReq.setAttribute("rpMode", 4);
			iReq.setAttribute("directjounaltentry", "1");
			iReq.setAttribute("CustomerID", recordID);
			iReq.setAttribute("Amount", openingBalance);
			iReq.setAttribute("Currency", mSession.getBaseCurrencyId());
			iReq.setAttribute("Remarks", "Opening Balance");
			iReq.setAttribute("Type", rpMode);
			iReq.setAttribute("PatchSeconds", "true");
			// The entry is dated with the current date, not with the imported DateReg.
			iReq.setAttribute("Date", ApplicationHelper.getCurrentDate());

			// The included servlet's output is captured in a BufferedResponse and never reaches
			// the client response.
			includeServlet(iReq, new BufferedResponse(), db, mSession, "/Sales_JournalWrite.jsp", JournalWriteServlet.class);
			// TransactionCommit is removed only after the include has returned.
			iReq.removeAttribute("TransactionCommit");

		}

	}

}
