/*
 * Exposes the same bank transfers through BaseQueryServlet, filtered only by location scope and
 * the user restriction, not by the view's search fields. renderPage sets the field count, query id
 * and translated title, checks access code "119", then hands over to the base class.
 * buildSelectQuery returns SELECT followed directly by SqlBuilder.bankTransferQuery output, with
 * no paging column list. defineColumns names the result columns with a label and type code each.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankTransferView_Query", urlPatterns = {"/Fin_BankTransferView_Query", "/Fin_BankTransferView_Query.jsp",})
public class BankTransferViewQuery extends BaseQueryServlet {

    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder builder, DbConnection connection, UserSession session, int fieldCount, String queryId, String querytitle, String title, String groupby) {
        // The fieldCount, queryId and querytitle passed in are overwritten here, so caller values
        // for them have no effect; title and groupby pass through unchanged.
        fieldCount = 21;
        queryId = "Fin_BankTransferView_Query";
        querytitle = ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "Bank To Bank") + " " + ApplicationHelper.translate(session, "Fund Transfers");
        ApplicationHelper.checkAccess(request, session, connection, "119", true);
        return super.renderPage(request, response, builder, connection, session, fieldCount, queryId, querytitle, title, groupby);
    }

    @Override
    public String buildSelectQuery(HttpServletRequest request, StringBuilder estr, DbConnection connection, UserSession session, String querytitle) {
        // The only filters are the location filter and the session's location list; the view's
        // date, amount, reference and account filters are not read here.
        String locationID = ApplicationHelper.getLocationFilter(request, session, connection);
        Map queryParams = new HashMap();
        if (ApplicationHelper.hasValue(locationID)) {
            queryParams.put("LocationID", locationID);
        }
        if (ApplicationHelper.hasValue(session.locationIds)) {
            queryParams.put("LocationIDs", session.locationIds);
        }
        // A user without permission 244 sees only their own transfers, as in the view servlet.
        if (!session.hasPermission(244)) {
            queryParams.put("UserID", session.getUserId() + "");
        }
        queryParams.put("orderby", "1");
        // Ordering "1" and the BankTransRevertionLimit setting are passed just as the view servlet
        // passes them.
        return "SELECT " + SqlBuilder.bankTransferQuery(session.getSetting("BankTransRevertionLimit"), queryParams);

    }

    @Override
    public List<ColumnDef> defineColumns(DbConnection connection, UserSession userSession, String querytitle) {
        // Each key names a result column that the view servlet also reads, with a translated label
        // and a type code; Amount alone has NS.
        List<ColumnDef> columns = new ArrayList<>();
        columns.add(new ColumnDef("ID", "ID", "N"));
        columns.add(new ColumnDef("DateTime", ApplicationHelper.translate(userSession, "Date"), "D"));
        columns.add(new ColumnDef("DateTime_", ApplicationHelper.translate(userSession, "Time"), "DT"));
        columns.add(new ColumnDef("DateTransfered", ApplicationHelper.translate(userSession, "Date") + " " + ApplicationHelper.translate(userSession, "Transfered"), "D"));
        columns.add(new ColumnDef("Currency", ApplicationHelper.translate(userSession, "Currency"), "N"));
        columns.add(new ColumnDef("Amount", ApplicationHelper.translate(userSession, "Amount"), "NS"));
        columns.add(new ColumnDef("RefNo", ApplicationHelper.translate(userSession, "Ref No"), "T"));
        columns.add(new ColumnDef("Notes", ApplicationHelper.translate(userSession, "Notes"), "T"));
        columns.add(new ColumnDef("Type", ApplicationHelper.translate(userSession, "Type") + " " + ApplicationHelper.translate(userSession, "In/Out"), "N"));
        columns.add(new ColumnDef("INOUTID", ApplicationHelper.translate(userSession, "IN/OUT") + " ID", "N"));
        columns.add(new ColumnDef("BankAccID", ApplicationHelper.translate(userSession, "Bank Account") + " ID", "N"));
        columns.add(new ColumnDef("BankName", ApplicationHelper.translate(userSession, "Bank Name"), "T"));
        columns.add(new ColumnDef("AccName", ApplicationHelper.translate(userSession, "Account Name"), "T"));
        columns.add(new ColumnDef("AccNumber", ApplicationHelper.translate(userSession, "Account Number"), "T"));
        columns.add(new ColumnDef("AccType", ApplicationHelper.translate(userSession, "Account Type"), "T"));
        columns.add(new ColumnDef("LocationID", ApplicationHelper.translate(userSession, userSession.getLocationLabel()) + " ID", "N"));
        columns.add(new ColumnDef("UserID", ApplicationHelper.translate(userSession, "Wriiten By"), "N"));
        return columns;
    }

    @Override
    public String getServletInfo() {
        return "Fin_BankTransferView_Query";
    }

}
