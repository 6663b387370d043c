/*
 * Supplies the query-report form of the bank withdrawal view by filling in what
 * BaseQueryServlet.renderPage is given: a column count, a report name, a translated title, the SQL
 * text and the column list. renderPage checks permission "37" and then delegates to the base
 * class. buildQuery collects location and user filters into a map and has SqlBuilder produce the
 * text that follows "SELECT ". buildColumns declares each result column with a heading and a type
 * code. The filter keys and the forced UserID rule match those in the HTML/XML view servlet, so
 * the two produce the same rows only while they are kept alike.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankWithdrawView_Query", urlPatterns = {"/Fin_BankWithdrawView_Query", "/Fin_BankWithdrawView_Query.jsp"})
public class BankWithdrawViewQueryServlet extends BaseQueryServlet {

    @Override
    public String renderPage(HttpServletRequest request, HttpServletResponse response, StringBuilder out, DbConnection db, UserSession session, int viewMode, String mode, String lastModified, String extraParam, String extraContent) {
        final int totalColumns = 22;
        final String filename = "Fin_BankWithdrawView_Query";
        // The singular phrase "Bank Withdrawal" is translated and a plain "s" is appended after
        // it, so the plural is formed outside the translation.
        final String title = ReportHelper.translate(session, "View") + " " + ReportHelper.translate(session, "Bank Withdrawal") + "s";

        // Uses the same permission code "37" as the Fin_BankWithdrawView servlet, so both entry
        // points to this report are checked against the same permission.
        ReportHelper.checkPermission(request, session, db, "37", true);

        return super.renderPage(request, response, out, db, session, totalColumns, filename, title, extraParam, extraContent);
    }

    @Override
    public String buildQuery(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession session, String extraParam) {
        String LocationID = "0";

        // The location filter comes from getLocationParam, which receives the request, session and
        // database, and its result replaces the "0" default. The LocationID key is added only when
        // hasValue accepts that result.
        LocationID = ReportHelper.getLocationParam(request, session, db);
        Map<String, String> params = new HashMap<>();
        if (ReportHelper.hasValue(LocationID)) {
            params.put("LocationID", LocationID);
        }

        // session.locationIds travels under its own LocationIDs key, so a single location and a
        // list of locations can both reach SqlBuilder together.
        if (ReportHelper.hasValue(session.locationIds)) {
            params.put("LocationIDs", session.locationIds);
        }

        // without permission 244 only the user's own withdrawals are listed
        if (!session.hasPermission(244)) {
            // Appending an empty string turns the numeric user ID into text, because the map holds
            // only strings.
            params.put("UserID", session.getUserId() + "");
        }

        // The orderby key is set on every call, whatever the request holds.
        params.put("orderby", "1");

        // The BankTransRevertionLimit setting is passed along with the filters. The builder
        // returns the text after the keyword, so "SELECT " is added here.
        return "SELECT " + SqlBuilder.buildBankWithdrawQuery(session.getSetting("BankTransRevertionLimit"), params);
    }

    @Override
    public List<ColumnDef> buildColumns(DbConnection db, UserSession session, String extraParam) {
        // Each ColumnDef pairs a result-set column name with a translated heading and a type code
        // such as N, D, DT, NS or T. The names are the same ones the view servlet reads from the
        // same query.
        List<ColumnDef> cols = new ArrayList<>();
        cols.add(new ColumnDef("ID", "ID", "N"));
        cols.add(new ColumnDef("DateTime", ReportHelper.translate(session, "Date"), "D"));
        cols.add(new ColumnDef("DateTime_", ReportHelper.translate(session, "Time"), "DT"));
        cols.add(new ColumnDef("DateWithDrawn", ReportHelper.translate(session, "Date") + " " + ReportHelper.translate(session, "WithDrawn"), "D"));
        cols.add(new ColumnDef("Currency", ReportHelper.translate(session, "Currency"), "N"));
        cols.add(new ColumnDef("Amount", ReportHelper.translate(session, "Amount"), "NS"));
        cols.add(new ColumnDef("RefNo", ReportHelper.translate(session, "Ref No"), "T"));
        cols.add(new ColumnDef("Notes", ReportHelper.translate(session, "Notes"), "T"));
        cols.add(new ColumnDef("Beneficiary", ReportHelper.translate(session, "Beneficiary"), "T"));
        cols.add(new ColumnDef("BankAccID", ReportHelper.translate(session, "Bank Account") + " ID", "N"));
        cols.add(new ColumnDef("BankName", ReportHelper.translate(session, "Bank Name"), "T"));
        cols.add(new ColumnDef("AccName", ReportHelper.translate(session, "Account Name"), "T"));
        cols.add(new ColumnDef("AccNumber", ReportHelper.translate(session, "Account Number"), "T"));
        cols.add(new ColumnDef("AccType", ReportHelper.translate(session, "Account Type"), "T"));
        // The translated location label is followed directly by "ID" with no space between them.
        cols.add(new ColumnDef("LocationID", ReportHelper.translate(session, session.getLocationLabel()) + "ID", "N"));
        cols.add(new ColumnDef("UserID", ReportHelper.translate(session, "Wriiten By"), "N"));
        return cols;
    }

    @Override
    public String getServletInfo() {
        return "Fin_BankWithdrawView_Query";
    }
}
