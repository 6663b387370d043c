/*
 * Configures the generic query-listing base for suppliers. buildPage runs an access check and
 * delegates with a fixed page ID, name and title. buildQuery supplies the supplier select,
 * optionally limited to one location, followed by custom-field query text. listFields describes
 * the result columns: fixed supplier columns, balance columns only for users holding a permission,
 * and one column per custom field.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_View_Query", urlPatterns = {"/Supp_View_Query"
    , "/Supp_View_Query.jsp"
    })
public class SuppViewQueryPage extends BaseQueryServlet
{

    @Override
    public String buildPage(final HttpServletRequest request, final HttpServletResponse response, final StringBuilder body, final DbConnection db, final UserSession session, final int rpMode, final String htmlname, final String htmltitle, final String htmlRef, final String poststat)
    {
        // The incoming rpMode, htmlname and htmltitle are replaced by these fixed values when
        // delegating to the base.
        final int pageId = 24;
        final String pageIdName = "Supp_View_Query";
        final String pageTitle = "View " + session.getTransactionLabel();

        ApplicationHelper.checkAccess(request, session, db, "108", true);
        return super.buildPage(request, response, body, db, session, pageId, pageIdName, pageTitle, htmlRef, poststat);
    }

    @Override
    public String buildQuery(final HttpServletRequest request, final StringBuilder body, final DbConnection db, final UserSession session, final String cond)
    {

        String Location_ID = "";
        // Filters by location only when SupplierAttachedToLocation is 1 and a non-empty default
        // location comes back. Otherwise all suppliers are listed.
        if (session.getSettingInt("SupplierAttachedToLocation") == 1)
        {
            Location_ID = ApplicationHelper.getDefaultLocationId(request, session, db);
        }
        final Map<String, String> myquerydisplay = new HashMap<String, String>();
        if (ApplicationHelper.isNotEmpty(Location_ID))
        {
            myquerydisplay.put("LocationID", Location_ID);
        }

        String querystr = "SELECT " + SqlBuilder.supplierListQuery(myquerydisplay);
        // Custom-field query text is appended directly after the supplier select. The helper also
        // receives request and body.
        querystr = querystr + ApplicationHelper.buildCustomFieldQuery("suppliers", 4, null, request, body, session, db);

        return querystr;
    }

    @Override
    public List<ColumnDef> listFields(final DbConnection db, final UserSession session, final String qureyact)
    {
        final List<ColumnDef> loopList = new ArrayList<ColumnDef>();

        // Each entry is a column name, a display label and a type code. The codes match those the
        // custom-field mapping below produces.
        loopList.add(new ColumnDef("ID", "ID", "N"));
        loopList.add(new ColumnDef("LocationID", session.getLocationName() + " ID", "N"));
        loopList.add(new ColumnDef("DateReg", "Date/Time", "DT"));

        loopList.add(new ColumnDef("Status", "Status", "B"));
        loopList.add(new ColumnDef("ContactName", "Contact Name", "T"));
        loopList.add(new ColumnDef("CompanyName", "Company Name", "T"));
        loopList.add(new ColumnDef("MobileNumber", "Mobile Number", "T"));
        loopList.add(new ColumnDef("Email", "Email", "T"));
        loopList.add(new ColumnDef("Address", "Address", "T"));
        loopList.add(new ColumnDef("State_Region", "State/Region", "T"));
        loopList.add(new ColumnDef("Country", "Country", "T"));

        // Permission 246 decides whether last-transaction date, current balance and credit limit
        // appear.
        if (session.hasPermission(246))
        {
            loopList.add(new ColumnDef("LastTransDate", "Last Transaction Date", "D"));
            loopList.add(new ColumnDef("SCurrentBal", "Current Balance", "N"));
            loopList.add(new ColumnDef("CreditLimit", "Credit Limit", "N"));
        }

        // custom fields
        QueryResult customFields = db.query("SELECT `FieldName`,`DataType` FROM `suppliers_cust_fields`  order by `DataType` asc");
        while (customFields.next())
        {
            // DataType is matched case-insensitively. VARCHAR and TEXT become T, NUMBER becomes N,
            // DATE becomes D and DATETIME becomes DT. Any other value is passed through unchanged
            // as the type code.
            String ftype = customFields.getString("DataType");
            if (ftype.equalsIgnoreCase("VARCHAR"))
            {
                ftype = "T";
            }
            if (ftype.equalsIgnoreCase("TEXT"))
            {
                ftype = "T";
            }

            if (ftype.equalsIgnoreCase("NUMBER"))
            {
                ftype = "N";
            }
            if (ftype.equalsIgnoreCase("DATE"))
            {
                ftype = "D";
            }
            if (ftype.equalsIgnoreCase("DATETIME"))
            {
                ftype = "DT";
            }

            // The field name serves as both the column name and its label.
            loopList.add(new ColumnDef(customFields.getString("FieldName"), customFields.getString("FieldName"), ftype));
        }
        customFields.release();
        return loopList;
    }

    @Override
    public String getServletInfo()
    {
        return "Servlet/Page Supp_View_Query";
    } // getServletInfo ()

}
