/*
 * Serves the bank withdrawal list in a mode chosen by the rpMode parameter. Modes 1 and 2 run the
 * query and write an HTML table or an XML data document. Mode 3 falls into the same block. Modes 4
 * and 5 add nothing, and every other value writes the filter form. In the list modes, request
 * parameters are read into strings, copied into a map only when non-empty, and combined with
 * paging from createPaging to build the SQL through SqlBuilder.buildBankWithdrawQuery. Each row
 * gets edit and cancel links that depend on permission, location and ownership, and amounts are
 * summed per currency for the totals lines. After any branch, the buffer goes to
 * ReportHelper.renderPage with the title.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankWithdrawView", urlPatterns = {"/Fin_BankWithdrawView", "/Fin_BankWithdrawView.jsp"})
public class BankWithdrawViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access is checked first and then permission "37", the same code the query servlet uses,
        // before any parameter is read.
        ReportHelper.checkAccess(request, response, session, db);
        ReportHelper.checkPermission(request, session, db, "37", true);
        String scriptName = ReportHelper.getScriptName(request);

        StringBuilder out = new StringBuilder();

        // The number read from rpMode chooses the switch branch below. Cases 5 and 4 end in an
        // empty break, cases 3 and 2 fall into the block of case 1, and any other number shows the
        // filter form.
        int viewMode = ReportHelper.getRpMode(request, "rpMode");

        switch (viewMode) {


            // Cases 5 and 4 share the empty break, so these modes add nothing to out and go
            // straight to the final renderPage call.
            case 5:

            case 4:
                break;

            // Case 3 has no body and falls through with case 2 into the block of case 1. Every
            // write in that block tests viewMode for 1 or 2, so mode 3 runs the query and walks
            // the rows without writing any rows or totals.
            case 3:

            case 2: //XML Layout Here

            case 1: { //HTML  Layout Here
                String StartDate = ReportHelper.getStartDate(request, session);
                String StopDate = ReportHelper.getStopDate(request, session);
                String Exchange = null;
                String exchange_ = "";
                String Amount_ = null;
                String Amount_1 = null;
                String Amount_2 = null;

                // DateObject names the date column that the start and stop bounds apply to. It
                // defaults to DateWithDrawn, and the form's radio buttons send DateWithDrawn,
                // DateTime or -1.
                String DateObject = "DateWithDrawn";

                if (ReportHelper.hasValue(ReportHelper.getParam(request, "DateObject"))) {
                    DateObject = ReportHelper.getParamValue(request, "DateObject");
                }

                // The -1 choice means the dates are ignored. Both bounds are emptied before the
                // map is built, while DateObject still goes through its own hasValue test and can
                // be sent as "-1".
                if (DateObject.equalsIgnoreCase("-1")) {
                    StartDate = "";
                    StopDate = "";
                }

                // Each filter below starts as an empty string and takes the request value only
                // when hasText accepts the raw parameter, in which case getParamValue supplies the
                // value.
                String ID = "";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "ID"))) {
                    ID = ReportHelper.getParamValue(request, "ID");
                }

                String UserID = "";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "UserID"))) {
                    UserID = ReportHelper.getParamValue(request, "UserID");
                }

                String Currency = "";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "Currency"))) {
                    Currency = ReportHelper.getParamValue(request, "Currency");
                }

                String Amount = "";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "Amount"))) {
                    Amount = ReportHelper.getParamValue(request, "Amount");
                }

                String Notes = "";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "Notes"))) {
                    Notes = ReportHelper.getParamValue(request, "Notes");
                }

                String BankAccID = "";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "BankAccID"))) {
                    BankAccID = ReportHelper.getParamValue(request, "BankAccID");
                }

                String RefNo = "";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "RefNo"))) {
                    RefNo = ReportHelper.getParamValue(request, "RefNo");
                }

                String LocationID = "0";
                if (ReportHelper.hasText(ReportHelper.getParam(request, "LocationID"))) {
                    LocationID = ReportHelper.getParamValue(request, "LocationID");
                }

                // The LocationID placed in the map is the result of getLocationParam, which is
                // given the request, session and database, not the raw request value read just
                // above.
                LocationID = ReportHelper.getLocationParam(request, session, db);

                // Beneficiary is read with getParamText instead of the hasText/getParamValue pair
                // used for the other fields.
                String Beneficiary_ = ReportHelper.getParamText(request, "Beneficiary");

                // Only fields that pass hasValue become keys, so the builder receives only the
                // filters that were filled in. The date bounds go under startDate and stopDate.
                Map<String, String> params = new HashMap<>();

                if (ReportHelper.hasValue(ID)) {
                    params.put("ID", ID);
                }
                if (ReportHelper.hasValue(BankAccID)) {
                    params.put("BankAccID", BankAccID);
                }
                if (ReportHelper.hasValue(LocationID)) {
                    params.put("LocationID", LocationID);
                }
                // The session's location list is passed as LocationIDs next to any single
                // LocationID, as in the query servlet.
                if (ReportHelper.hasValue(session.locationIds)) {
                    params.put("LocationIDs", session.locationIds);
                }

                if (ReportHelper.hasValue(Amount)) {
                    params.put("Amount", Amount);
                }
                if (ReportHelper.hasValue(UserID)) {
                    params.put("UserID", UserID);
                }
                if (ReportHelper.hasValue(Notes)) {
                    params.put("Notes", Notes);
                }
                if (ReportHelper.hasValue(Beneficiary_)) {
                    params.put("Beneficiary", Beneficiary_);
                }
                if (ReportHelper.hasValue(RefNo)) {
                    params.put("RefNo", RefNo);
                }
                if (ReportHelper.hasValue(Currency)) {
                    params.put("Currency", Currency + "");
                }
                if (ReportHelper.hasValue(StartDate)) {
                    params.put("startDate", StartDate);
                }
                if (ReportHelper.hasValue(StopDate)) {
                    params.put("stopDate", StopDate);
                }
                if (ReportHelper.hasValue(DateObject)) {
                    params.put("DateObject", DateObject);
                }

                // without permission 244 only the user's own withdrawals are listed
                if (!session.hasPermission(244)) {
                    // This put comes after the UserID filter above. For a user without permission
                    // 244, it replaces any UserID entered in the form with that user's own ID.
                    params.put("UserID", session.getUserId() + "");
                }

                // The orderby key is set on every request, whatever filters were given.
                params.put("orderby", "1");

                // createPaging supplies the prefix placed right after SELECT and the limit clause
                // appended at the end. The full sql string is later passed to the page navigation
                // helpers as well.
                QueryParts query = ReportHelper.createPaging(request, session);

                String baseSql = "SELECT " + query.getSelectPrefix() + SqlBuilder.buildBankWithdrawQuery(session.getSetting("BankTransRevertionLimit"), params);
                String sql = baseSql + " " + query.limitClause;

                // The result is read forward with next() and closed once the loop ends.
                QueryResult rs = db.executeQuery(sql);
                int n = 0;
                String TrClass = "";
                String cls = "";
                boolean editbutton = false; //Edit Button
                boolean delbutton = false; //Del Button
                // Permission 204 is the first requirement for the cancel link on each row, and
                // CanRevertTrans carries the same answer as 0 or 1 for the XML header.
                boolean CanRevert = session.hasPermission(204);

                int CanRevertTrans = 0;
                int Protect = 0;

                if (CanRevert) {
                    CanRevertTrans = 1;
                }

                // The header cells here line up with the row cells written in the loop: ID, date,
                // amount, bank account, bank name, account number, ref no, beneficiary, user,
                // registered time, an optional location and notes. The location column appears
                // only when getLocationMode() is 1, so the header and the rows must use the same
                // test.
                if (viewMode == 1) {
                    ReportHelper.appendHtml(out,
                            "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th "
                            + "class=\"notaggregateable\" "
                            + ">"
                            + "ID"
                            + "</th>"
                            + "<th st=\"3\">" + ReportHelper.translate(session, "Date") + "</th>"
                            + //Date
                            "<th class=\"aggregateable\" st=\"2\">" + ReportHelper.translate(session, "Amount") + "</th>"
                            + //Amount
                            "<th st=\"1\">" + ReportHelper.translate(session, "Bank Account") + " ID</th>"
                            + //BankAccID
                            "<th st=\"0\">" + ReportHelper.translate(session, "Bank Name") + "</th>"
                            + //BankName
                            "<th st=\"0\">" + ReportHelper.translate(session, "Account Number") + "</th>"
                            + //AccNumber
                            " "
                            + "<th st=\"0\">" + ReportHelper.translate(session, "RefNo") + "</th>"
                            + //RefNo
                            "<th st=\"0\">" + ReportHelper.translate(session, "Beneficiary") + "</th>"
                            + //Beneficiary
                            "<th st=\"5\">" + ReportHelper.translate(session, session.getUserLabel()) + " ID" + "</th>"
                            + //UserID
                            "<th st=\"4\">" + ReportHelper.translate(session, "Date/Time") + " " + ReportHelper.translate(session, "Registered") + "</th>"
                            + //DateTime
                            ((session.getLocationMode() == 1) ? "<th st=\"0\">" + ReportHelper.translate(session, session.getLocationLabel()) + " ID</th>" : "")
                            + "                   <th st=\"0\">" + ReportHelper.translate(session, "Notes") + "</th>"
                            + //Notes
                            "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }

                // In XML mode the document opens with the page navigation from pageNavXml, the
                // revert flag and the location mode in MO. The closing </data> is written only
                // after all totals.
                if (viewMode == 2) {
                    ReportHelper.appendHtml(out, "<data>" + ReportHelper.pageNavXml(session, db, query, sql)
                            + "<CanRevertTransactions>" + CanRevertTrans + "</CanRevertTransactions><MO>" + (session.getLocationMode()) + "</MO>");
                }

                // Totals are kept per currency ID, and a CurrencyTotals object is created the
                // first time a currency appears. Slot 2 holds the amount sum.
                Map<Integer, CurrencyTotals> mapCurrencyTotals = new HashMap<>();

                while (rs.next()) {
                    if (TrClass == "active") {
                        TrClass = "";
                    } else {
                        TrClass = "active";
                    }
                    // n counts the rows returned. It numbers the XML Result elements from 1 in SN
                    // and gives the Total Records value.
                    n++;
                    // Both link flags are reset on every row, so one row's links never carry over
                    // to the next.
                    editbutton = false;
                    delbutton = false;
                    Protect = 0;

                    // The cancel link needs permission 204, a row with Editable = 1, and either a
                    // row location equal to the session's location or a session user ID of 1. For
                    // example, a user with 204 at location 3 gets the link on an editable row from
                    // location 3 but not on one from location 5, unless that user's ID is 1.
                    if (CanRevert && (rs.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1)
                            && // Can Revert
                            rs.getInt("Editable") == 1) {    // Editable

                        delbutton = true;
                    }

                    // The edit link needs only an editable row written by the current user and
                    // does not depend on permission 204, so a row can show edit, cancel, both or
                    // neither.
                    if (rs.getInt("Editable") == 1
                            && rs.getInt("UserID") == session.getUserId()) {
                        editbutton = true;
                    }

                    if (viewMode == 1) {
                        // Text columns go through escapeMarkup, while ID, BankAccID, UserID and
                        // LocationID are written as returned. The edit and cancel links point to
                        // the edit and delete pages with the row ID, and the date cell combines
                        // DateWithDrawn with DateTime_.
                        ReportHelper.appendHtml(out, "<tr>"
                                + "<td>"
                                + rs.getString("ID")
                                + (editbutton == true ? "<a href=\"Fin_BankWithdrawEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"" + ReportHelper.translate(session, "Edit") + " "
                                        + ReportHelper.translate(session,
                                                "Bank Withdrawal")
                                        + " " + ReportHelper.translate(session, "with")
                                        + " ID:"
                                        + rs.getString("ID")
                                        + "\" "
                                        + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + (delbutton == true ? "<a href=\"Fin_BankWithdrawDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"" + ReportHelper.translate(session, "Cancel") + " "
                                        + ReportHelper.translate(session, "this record")
                                        + "\" "
                                        + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "")
                                + "</td>"
                                + "\t\t<td>"
                                + ReportHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("DateWithDrawn"), rs.getString("DateTime_"))
                                + "</td>\t\n"
                                + "\t\t<td>"
                                + ReportHelper.formatAmount(rs.getDouble("Amount"), session.getCurrencyName(rs.getInt("Currency")))
                                + "</td>"
                                + "\t\t<td>"
                                + rs.getString("BankAccID") + " : " + escapeMarkup(rs.getString("AccName"))
                                + "</td>"
                                + "<td>"
                                + escapeMarkup(rs.getString("BankName"))
                                + "</td>"
                                + "<td>"
                                + escapeMarkup(rs.getString("AccNumber"))
                                + "</td>" + "<td>"
                                + escapeMarkup(rs.getString("RefNo"))
                                + "</td>"
                                + "<td>"
                                + escapeMarkup(rs.getString("Beneficiary"))
                                + "</td>"
                                + "<td>"
                                + rs.getString("UserID") + ": " + session.getUserName(rs.getInt("UserID"))
                                + "</td>"
                                + "<td>"
                                + ReportHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))
                                + "</td>"
                                + ((session.getLocationMode() == 1) ? "<td>" + rs.getString("LocationID") + "</td>" : "")
                                + "<td>"
                                + escapeMarkup(rs.getString("Notes"))
                                + "</td>"
                                + "</tr>");
                    }

                    // Each row becomes one self-closing Result element. Amount is written with
                    // formatNumber and the currency by name in its own attribute, and Editable and
                    // CanRevert repeat the two link flags as 1 or 0.
                    if (viewMode == 2) {
                        ReportHelper.appendHtml(out,
                                "<Result "
                                + "SN=\"" + n + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateWithDrawn=\"" + ReportHelper.formatDate(session.dateFormat, session.getTimeZone(), rs.getString("DateWithDrawn"), rs.getString("DateTime_")) + "\" "
                                + "DateTime=\"" + ReportHelper.formatDateTime(session.dateFormat, session.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "Currency=\"" + session.getCurrencyName(rs.getInt("Currency")) + "\" "
                                + "Amount=\"" + ReportHelper.formatNumber(rs.getDouble("Amount")) + "\" "
                                + "BankAccID=\"" + rs.getString("BankAccID") + "\" "
                                + "BankName=\"" + escapeMarkup(rs.getString("BankName")) + "\" "
                                + "AccName=\"" + escapeMarkup(rs.getString("AccName")) + "\" "
                                + "AccNumber=\"" + escapeMarkup(rs.getString("AccNumber")) + "\" "
                                + "AccType=\"" + escapeMarkup(rs.getString("AccType")) + "\" "
                                + "RefNo=\"" + escapeMarkup(rs.getString("RefNo")) + "\" "
                                + "UserID=\"" + rs.getString("UserID") + ": " + session.getUserName(rs.getInt("UserID")) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "Notes=\"" + escapeMarkup(rs.getString("Notes")) + "\" "
                                + "Beneficiary=\"" + escapeMarkup(rs.getString("Beneficiary")) + "\" "
                                + "Editable=\"" + (editbutton == true ? "1" : "0") + "\" "
                                + "CanRevert=\"" + (delbutton == true ? "1" : "0") + "\" "
                                + "/>\t");
                    }

                    int CELLVALUE = 0;

                    CELLVALUE = 0;
                    // With CurrencyRate at 1 the amount is added unchanged. Because totals are
                    // keyed by currency ID, amounts in different currencies are never added
                    // together. For example, rows of 100 and 50 in currency 1 and 20 in currency 2
                    // give totals of 150 and 20.
                    float CurrencyRate = 1f;
                    int CurrencyID = rs.getInt("Currency");

                    CurrencyTotals currencyTotal = mapCurrencyTotals.get(CurrencyID);
                    if (currencyTotal == null) {
                        currencyTotal = new CurrencyTotals(CurrencyID);
                        mapCurrencyTotals.put(CurrencyID, currencyTotal);
                    }
                    currencyTotal.add(2, rs.getDouble("Amount") * CurrencyRate);
                }

                rs.close();

                // After the rows, HTML mode closes the table and adds page navigation and the
                // count of rows read. The per-currency totals follow it.
                if (viewMode == 1) {
                    ReportHelper.appendHtml(out, "</tbody></table></div>");
                    ReportHelper.appendHtml(out, ReportHelper.pageNavHtml(session, db, query, sql));
                    ReportHelper.appendHtml(out, ReportHelper.buildPagedTotalsHeader(session, query, ReportHelper.translate(session, "Total") + " " + ReportHelper.translate(session, "Records"), ReportHelper.formatNumber((double) n)));
                }

                // XML mode writes the record count first, as a Totals element with an empty
                // Currency attribute.
                if (viewMode == 2) {
                    ReportHelper.appendHtml(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ReportHelper.formatNumber((double) n) + "\"/>");
                }

                // One totals line is written per currency that appeared in the rows, in HashMap
                // iteration order, so their order is not fixed. An empty result writes no currency
                // lines at all. Setting currencyTotals to null inside the lambda only clears the
                // lambda parameter.
                mapCurrencyTotals.forEach((Integer iCurrencyID, CurrencyTotals currencyTotals) -> {
                    if (viewMode == 1) {
                        ReportHelper.appendHtml(out, ReportHelper.buildTotalsHeader(session, ReportHelper.translate(session, "Total"), ReportHelper.formatAmount(currencyTotals.get(2), session.getCurrencyName(currencyTotals.getCurrencyId()))));
                    }
                    if (viewMode == 2) {
                        // The XML total is rounded to 2 places with formatDecimal, while HTML mode
                        // formats it with formatAmount and the currency name.
                        ReportHelper.appendHtml(out, "<Totals    Name=\"Total\"  " + "Currency=\"" + session.getCurrencyName(currencyTotals.getCurrencyId()) + "\" "
                                + " Value=\"" + ReportHelper.formatDecimal(currencyTotals.get(2), 2) + "\"/> \n");
                    }
                    currencyTotals.clear();
                    currencyTotals = null;
                });
                mapCurrencyTotals.clear();
                mapCurrencyTotals = null;

                if (viewMode == 2) {
                    ReportHelper.appendHtml(out, "</data>");
                }

                break;

            }

            // Any mode not handled above shows the filter form. Each field is filled from the
            // request so that a returned form keeps its values, and autosubmit is passed on as "1"
            // when the request has a value for it.
            default: {

                ReportHelper.writeFilters(out, session, scriptName, new String[]{"autosubmit", ReportHelper.hasValue(ReportHelper.getParam(request, "autosubmit")) ? "1" : ""});

                ReportHelper.writeLocationField(out, session, ReportHelper.hasText(ReportHelper.getParam(request, "LocationID")) ? ReportHelper.getParamValue(request, "LocationID") : "");

                ReportHelper.writeDateFilter(request, out, session);
                // The DateObject radio buttons always render with DateWithDrawn checked, whatever
                // the request held. Their values are the ones the list branch reads, and -1 clears
                // both date bounds.
                ReportHelper.writeRow(out, session,
                        ReportHelper.translate(session, "Date") + " " + ReportHelper.translate(session, "parameter") + " " + ReportHelper.translate(session, "to") + " " + ReportHelper.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateWithDrawn\" "
                        + " checked "
                        + "   />"
                        + ReportHelper.translate(session, "Value") + " " + ReportHelper.translate(session, "Date")
                        + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\" "
                        + " "
                        + "/>"
                        + ReportHelper.translate(session, "Date") + " " + ReportHelper.translate(session, "Written") + " \n"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\" "
                        + " "
                        + "/> "
                        + ReportHelper.translate(session, "None") + "/" + ReportHelper.translate(session, "Ignore") + " " + ReportHelper.translate(session, "Date") + " \n"
                        + "\t\t\n");

                ReportHelper.writeTextField(out, session, "ID", ReportHelper.hasText(ReportHelper.getParam(request, "ID")) ? ReportHelper.getParamValue(request, "ID") : "", "ID");
                ReportHelper.writeCurrencyField(out, session, ReportHelper.hasText(ReportHelper.getParam(request, "Currency")) ? ReportHelper.getParamValue(request, "Currency") : "");
                ReportHelper.writeTextField(out, session, "Amount", ReportHelper.hasText(ReportHelper.getParam(request, "Amount")) ? ReportHelper.getParamValue(request, "Amount") : "", ReportHelper.translate(session, "Amount"));
                // The bank account and user fields use named pickers with an empty option array,
                // and their current values come from the request in the same way as the text
                // fields.
                ReportHelper.writePicker(out, session, "bankaccountpicker", "BankAccID", ReportHelper.hasText(ReportHelper.getParam(request, "BankAccID")) ? ReportHelper.getParamValue(request, "BankAccID") : "", ReportHelper.translate(session, "Bank Account") + "-ID", new String[0]);
                ReportHelper.writeTextField(out, session, "RefNo", ReportHelper.hasText(ReportHelper.getParam(request, "RefNo")) ? ReportHelper.getParamValue(request, "RefNo") : "", ReportHelper.translate(session, "Ref No"));
                ReportHelper.writeTextField(out, session, "Beneficiary", ReportHelper.hasText(ReportHelper.getParam(request, "Beneficiary")) ? ReportHelper.getParamValue(request, "Beneficiary") : "", ReportHelper.translate(session, "Beneficiary"));
                ReportHelper.writeTextField(out, session, "Notes", ReportHelper.hasText(ReportHelper.getParam(request, "Notes")) ? ReportHelper.getParamValue(request, "Notes") : "", ReportHelper.translate(session, "Notes"));
                ReportHelper.writePicker(out, session, "userpicker", "UserID", ReportHelper.hasText(ReportHelper.getParam(request, "UserID")) ? ReportHelper.getParamValue(request, "UserID") : "", ReportHelper.translate(session, session.getUserLabel()) + "-ID", new String[0]);

                ReportHelper.writeFooter(out, session, scriptName);

            }

        }
        // Runs after every branch, including the empty modes 4 and 5, so the page is always
        // rendered with the translated title and whatever out holds.
        ReportHelper.renderPage(request, response, db, session, ReportHelper.translate(session, "View") + " " + ReportHelper.translate(session, "Bank Withdrawals") + "", out, viewMode);
    }

    // Escapes the five characters that are special in markup text and in quoted attributes. For
    // example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. A null value comes back as null, and
    // string concatenation prints it as "null".
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities make the result longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String getServletInfo() {
        // Returns the same name that the WebServlet annotation gives this servlet.
        return "Fin_BankWithdrawView";
    }

}
