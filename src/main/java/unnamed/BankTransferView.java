/*
 * Lists bank-to-bank fund transfers after session and access checks, and picks its output from the
 * integer rpMode request parameter. Modes 1 to 3 collect the request filters into a map and pass
 * it to SqlBuilder.bankTransferQuery, wrapped with paging columns and a limit clause. They then
 * walk the rows and build per-currency totals as they go: mode 1 writes an HTML table and mode 2
 * writes XML under a data root. Modes 4 and 5 add nothing, and any other mode writes the search
 * form, whose field names are the parameters modes 1 to 3 read. Every branch ends by passing the
 * builder and mode to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path map to this one servlet, so links written either way reach
 * it.
 */
@WebServlet(name = "Fin_BankTransferView", urlPatterns = {"/Fin_BankTransferView", "/Fin_BankTransferView.jsp"})
public class BankTransferView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession userSession) {
        ApplicationHelper.validateSession(request, response, userSession, connection);
        ApplicationHelper.checkAccess(request, userSession, connection, "119", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();
        QueryParts queryParts;
        String sql;
        QueryResult rs;

        // Only 1 to 5 have their own cases; every other value falls to default and shows the
        // search form.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (mode) {

            case 1:
            case 2:
            case 3:
                String startDate = ApplicationHelper.getStartDate(request, userSession);
                String stopDate = ApplicationHelper.getStopDate(request, userSession);
                String Amount = null, Notes = null, Currency = null, UserID = null, BankAccID = null, ID = null, RefNo = "";

                // The date column defaults to DateTransfered, which matches the radio button
                // checked by default on the search form; DateObject can also select DateTime or
                // -1.
                String dateObject = "DateTransfered";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getParamValue(request, "DateObject");
                }

                // "-1" means the date filter is ignored
                if (dateObject.equalsIgnoreCase("-1")) {
                    // With both dates blank, the hasValue checks below leave startDate and
                    // stopDate out of the map, but DateObject is still added as "-1".
                    startDate = "";
                    stopDate = "";
                }

                //Variables to hold Field value
                ID = ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "";
                UserID = ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "UserID")) ? ApplicationHelper.getParamValue(request, "UserID") : "";
                Currency = ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Currency")) ? ApplicationHelper.getParamValue(request, "Currency") : "";
                Amount = ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Amount")) ? ApplicationHelper.getParamValue(request, "Amount") : "";
                Notes = ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Notes")) ? ApplicationHelper.getParamValue(request, "Notes") : "";
                BankAccID = ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "BankAccID")) ? ApplicationHelper.getParamValue(request, "BankAccID") : "";
                RefNo = ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "RefNo")) ? ApplicationHelper.getParamValue(request, "RefNo") : "";

                // The location filter comes from the helper, which gets both request and session,
                // so it is not only the raw LocationID parameter.
                String locationID = ApplicationHelper.getLocationFilter(request, userSession, connection);

                // Only filters that hold a value are added, so an unused filter is absent from the
                // map rather than present as an empty string.
                Map queryParams = new HashMap();
                if (ApplicationHelper.hasValue(ID)) {
                    queryParams.put("ID", ID);
                }
                if (ApplicationHelper.hasValue(BankAccID)) {
                    queryParams.put("BankAccID", BankAccID);
                }
                if (ApplicationHelper.hasValue(locationID)) {
                    queryParams.put("LocationID", locationID);
                }
                // The session's own location list is passed as well, separately from any single
                // location chosen in the request.
                if (ApplicationHelper.hasValue(userSession.locationIds)) {
                    queryParams.put("LocationIDs", userSession.locationIds);
                }
                if (ApplicationHelper.hasValue(Amount)) {
                    queryParams.put("Amount", Amount);
                }
                if (ApplicationHelper.hasValue(UserID)) {
                    queryParams.put("UserID", UserID);
                }
                if (ApplicationHelper.hasValue(Notes)) {
                    queryParams.put("Notes", Notes);
                }
                if (ApplicationHelper.hasValue(RefNo)) {
                    queryParams.put("RefNo", RefNo);
                }
                if (ApplicationHelper.hasValue(Currency)) {
                    queryParams.put("Currency", Currency + "");
                }
                if (ApplicationHelper.hasValue(startDate)) {
                    queryParams.put("startDate", startDate);
                }
                if (ApplicationHelper.hasValue(stopDate)) {
                    queryParams.put("stopDate", stopDate);
                }
                if (ApplicationHelper.hasValue(dateObject)) {
                    queryParams.put("DateObject", dateObject);
                }
                // Without permission 244 only the user's own transfers are listed
                if (!userSession.hasPermission(244)) {
                    // Runs after the request's UserID was stored, so it replaces it: a user with
                    // id 12 who lacks permission 244 and asks for UserID=7 still gets "12" in the
                    // map.
                    queryParams.put("UserID", userSession.getUserId() + "");

                }

                // Ordering is always requested as "1", whatever the request holds.
                queryParams.put("orderby", "1");

                // Paging supplies both the select column list placed after SELECT and the limit
                // clause added after the query, so these two parts must stay in this order around
                // the builder's SQL.
                queryParts = ApplicationHelper.createPaging(request, userSession);
                // The BankTransRevertionLimit setting is passed through to the query builder
                // together with the filter map.
                sql = "SELECT " + queryParts.getSelectColumns() + SqlBuilder.bankTransferQuery(userSession.getSetting("BankTransRevertionLimit"), queryParams);
                sql = sql + " " + queryParts.limitClause;
                rs = connection.runQuery(sql);

                int count = 0, matches = 0;
                int bgcolor = 0;
                boolean edit = false;
                // Permission 204 is the first condition of every per-row revert link and sets the
                // XML CanRevertTransactions flag.
                edit = userSession.hasPermission(204);

                // The location header is added only when getMultiOutlet() is 1, and each row adds
                // its location cell under the same condition, so header and cell counts stay
                // equal.
                if (mode == 1) {//TABLE MODE
                    ApplicationHelper.appendHtml(builder, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" >ID</th>"
                            + "<th st=\"3\">" + ApplicationHelper.translate(userSession, "Date") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Type") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "IN/OUT") + " ID</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(userSession, "Amount") + "</th>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(userSession, "Bank Account") + " ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Bank Name") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Account Number") + "</th> "
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "RefNo") + "</th>"
                            + "<th st=\"5\">" + ApplicationHelper.translate(userSession, userSession.getUserLabel()) + " ID</th>"
                            + "<th st=\"4\">" + ApplicationHelper.translate(userSession, "Date/Time") + " " + ApplicationHelper.translate(userSession, "Registered") + "</th>"
                            + (userSession.getMultiOutlet() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(userSession, userSession.getLocationLabel()) + " ID</th>" : "")
                            + "<th st=\"0\">" + ApplicationHelper.translate(userSession, "Notes") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");

                }

                //BEGIN XML BUILD
                if (mode == 2) {
                    // The page navigation XML gets the finished SQL, including its limit clause,
                    // together with the paging parts.
                    ApplicationHelper.appendHtml(builder, "<data>");
                    ApplicationHelper.appendHtml(builder,
                            ApplicationHelper.pageNavXml(userSession,
                                    connection, queryParts, sql));

                    int deleteTrans = 0;

                    if (edit) {
                        deleteTrans = 1;
                    }
                    // Written as 1 or 0 from permission 204 alone, before any row is read.
                    ApplicationHelper.appendHtml(builder, "<CanRevertTransactions>" + deleteTrans + "</CanRevertTransactions>");
                    ApplicationHelper.appendHtml(builder, "<MO>" + userSession.getMultiOutlet() + "</MO>");
                }

                boolean canEditField = false;
                boolean canDeleteRow = false;
                HashMap<Integer, CurrencyTotals> totals = new HashMap<>();
                // The rows from the single paged query feed the table or XML output and the
                // currency totals in the same pass.
                while (rs.next()) {

                    if (bgcolor == 1) {
                        bgcolor = 0;
                    } else {
                        bgcolor = 1;
                    }
                    // count starts at 0 and is raised before output, so the first row gets SN 1
                    // and the final value is the record total written after the loop.
                    count++;
                    matches = 0;

                    // A transfer can be reverted from its own location, or by user 1
                    canDeleteRow = edit && (rs.getInt("LocationID") == userSession.getLocationId() || userSession.getUserId() == 1) && rs.getInt("Editable") == 1;
                    // Editing needs only an Editable row written by the current user, with no
                    // permission check: user 5 may edit an Editable row with UserID 5, even
                    // without permission 204.
                    canEditField = rs.getInt("Editable") == 1 && rs.getInt("UserID") == userSession.getUserId();

                    if (mode == 1) {
                        // A revert icon linking to Fin_BankTransferDel.jsp with _durl=1 and the
                        // row ID is appended after the ID only when canDeleteRow holds. Type 0
                        // shows as IN and every other value as OUT.
                        ApplicationHelper.appendHtml(builder, "<tr>"
                                + "<td>" + rs.getString("ID") + (canDeleteRow == true ? "<a href=\"Fin_BankTransferDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                        + " title=\"" + ApplicationHelper.translate(userSession, "Cancel") + " " + ApplicationHelper.translate(userSession, "this") + " " + ApplicationHelper.translate(userSession, "record") + "\" "
                                        + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>"
                                + "\t\t<td>" + ApplicationHelper.formatTransferDate(userSession.dateFormat, userSession.getTimeZone(), rs.getString("DateTransfered"), rs.getString("DateTime_")) + "</td>\t\n"
                                + "<td>" + (rs.getInt("Type") == 0 ? "IN" : "OUT") + "</td>\t\n"
                                + "<td>" + rs.getString("INOUTID") + "</td>"
                                + "\t\t<td>" + ApplicationHelper.formatAmountWithCurrency(rs.getNumber("Amount"), userSession.getCurrencyName(rs.getInt("Currency"))) + "</td>"
                                + "\t\t<td>" + rs.getString("BankAccID") + " : " + escapeMarkup(rs.getString("AccName")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("BankName")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("AccNumber")) + "</td>"
                                + "<td>" + escapeMarkup(rs.getString("RefNo")) + "</td>"
                                + "<td>" + rs.getString("UserID") + ": " + escapeMarkup(userSession.getUserName(rs.getInt("UserID"))) + "</td>"
                                + "<td>" + ApplicationHelper.formatDateTimeValue(userSession.dateFormat, userSession.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + (userSession.getMultiOutlet() == 1 ? "<td>" + rs.getString("LocationID") + "</td>" : "")
                                + "<td>" + escapeMarkup(rs.getString("Notes")) + "</td>"
                                + "</tr>");
                    }

                    //BEGIN XML BUILD
                    if (mode == 2) {
                        // Unlike the table, Amount here is a plain formatted number with the
                        // currency name in its own attribute, and Editable and CanRevert are sent
                        // as 1 or 0 so the client can decide per row.
                        ApplicationHelper.appendHtml(builder, "<Result SN=\"" + count + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "DateTransfered=\"" + ApplicationHelper.formatTransferDate(userSession.dateFormat, userSession.getTimeZone(), rs.getString("DateTransfered"), rs.getString("DateTime_")) + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDateTimeValue(userSession.dateFormat, userSession.getTimeZone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                                + "Currency=\"" + userSession.getCurrencyName(rs.getInt("Currency")) + "\" "
                                + "Amount=\"" + ApplicationHelper.formatNumber(rs.getNumber("Amount")) + "\" "
                                + "BankAccID=\"" + rs.getString("BankAccID") + "\" "
                                + "BankName=\"" + escapeMarkup(rs.getString("BankName")) + "\" "
                                + "AccName=\"" + escapeMarkup(rs.getString("AccName")) + "\" "
                                + "AccNumber=\"" + escapeMarkup(rs.getString("AccNumber")) + "\" "
                                + "AccType=\"" + escapeMarkup(rs.getString("AccType")) + "\" "
                                + "RefNo=\"" + escapeMarkup(rs.getString("RefNo")) + "\" "
                                + "Type=\"" + (rs.getInt("Type") == 0 ? "IN" : "OUT") + "\" "
                                + "INOUTID=\"" + rs.getString("INOUTID") + "\" "
                                + "UserID=\"" + rs.getString("UserID") + ": " + escapeMarkup(userSession.getUserName(rs.getInt("UserID"))) + "\" "
                                + "LocationID=\"" + rs.getString("LocationID") + "\" "
                                + "Notes=\"" + escapeMarkup(rs.getString("Notes")) + "\" " + "Editable=\"" + (canEditField == true ? 1 : 0) + "\" "
                                + "CanRevert=\"" + (canDeleteRow == true ? 1 : 0) + "\" "
                                + "/>\t");
                    }
                    //END XML BUILD

                    CurrencyTotals currencyValue = null;
                    // localCurrency stays 1, so each amount is added to its total unchanged.
                    float localCurrency = 1;
                    int startPos = 0;
                    int usedCurrency = rs.getInt("Currency");
                    // Totals are keyed by the integer currency code and created the first time
                    // that code appears. For example, rows in currency 1 for 100 and 50 and in
                    // currency 2 for 20 leave two entries, 150 and 20.
                    currencyValue = totals.get(usedCurrency);

                    if (currencyValue == null) {
                        currencyValue = new CurrencyTotals(usedCurrency);
                        totals.put(usedCurrency, currencyValue);
                    }
                    currencyValue.add(2, rs.getNumber("Amount") * localCurrency);

                }//end while
                // The result is released once every row is read, before the totals are written,
                // since the totals need only the map.
                rs.release();

                if (mode == 1) {
                    ApplicationHelper.appendHtml(builder, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(builder, ApplicationHelper.pageNavHtml(userSession, connection, queryParts, sql));
                    // The record count is the number of rows on this page, since the query carried
                    // the paging limit clause.
                    ApplicationHelper.appendHtml(builder, ApplicationHelper.buildRecordCountRow(userSession, queryParts, ApplicationHelper.translate(userSession, "Total") + " " + ApplicationHelper.translate(userSession, "Records"), ApplicationHelper.formatNumber((double) count)));
                }

                if (mode == 2) {
                    // The record-count entry has an empty Currency, which sets it apart from the
                    // per-currency Total entries that follow.
                    ApplicationHelper.appendHtml(builder, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber((double) count) + "\"/>");
                }

                // HashMap iteration order is not defined, so the currency totals may appear in any
                // order. mode can be read inside the lambda because it is never reassigned.
                totals.forEach((Integer t, CurrencyTotals v) -> {
                    if (mode == 1) {
                        ApplicationHelper.appendHtml(builder, ApplicationHelper.buildTotalRow(userSession, ApplicationHelper.translate(userSession, "Total"), ApplicationHelper.formatAmountWithCurrency(v.getTotal(2), userSession.getCurrencyName(v.getCurrency()))));
                    }
                    if (mode == 2) {
                        // XML totals use two fixed decimals, while the table uses the
                        // currency-aware amount format.
                        ApplicationHelper.appendHtml(builder, "<Totals    Name=\"Total\"  Currency=\"" + userSession.getCurrencyName(v.getCurrency()) + "\" "
                                + " Value=\"" + ApplicationHelper.formatFixed(v.getTotal(2), 2) + "\"/> \n");
                    }
                    // Each total is reset after it is written and the map is cleared afterwards,
                    // so no sum carries over.
                    v.reset();
                    v = null;
                });

                totals.clear();
                totals = null;

                // Closes the data root opened before the rows, so in mode 2 the navigation, rows
                // and totals all sit inside it.
                if (mode == 2) {
                    ApplicationHelper.appendHtml(builder, "</data>");
                }

                break;

            // Modes 4 and 5 leave the builder empty before the common renderPage call.
            case 4:
            case 5:
                break;
            default:
                // The autosubmit flag is passed on as "1" when the parameter has a value,
                // otherwise as an empty string.
                ApplicationHelper.writeSearchForm(builder, userSession, scriptName, new String[]{"autosubmit", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "autosubmit")) ? "1" : ""});
                //FOR MULTI OUTLET
                ApplicationHelper.writeLocationPicker(
                        builder, userSession, ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "LocationID"))
                        ? ApplicationHelper.getParamValue(request, "LocationID") : "");

                // The date filters written here are read back by getStartDate and getStopDate in
                // modes 1 to 3.
                ApplicationHelper.writeDateFilters(request, builder, userSession);

                // The three DateObject values, DateTransfered, DateTime and -1, are the values the
                // listing branch tests for, where -1 clears both dates.
                ApplicationHelper.appendRadioSection(builder, userSession, ApplicationHelper.translate(userSession, "Date")
                        + " " + ApplicationHelper.translate(userSession, "parameter") + " "
                        + ApplicationHelper.translate(userSession, "to") + " " + ApplicationHelper.translate(userSession, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  checked    />"
                        + ApplicationHelper.translate(userSession, "Value") + " " + ApplicationHelper.translate(userSession, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;"
                        + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  />"
                        + ApplicationHelper.translate(userSession, "Date") + " "
                        + ApplicationHelper.translate(userSession, "Written") + " \n"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  />"
                        + ApplicationHelper.translate(userSession, "None") + "/" + ApplicationHelper.translate(userSession, "Ignore") + " "
                        + ApplicationHelper.translate(userSession, "Date") + "");

                // Each field is prefilled from the request parameter of the same name, so a search
                // reopened from a listing shows its last filters.
                ApplicationHelper.appendTextField(builder, userSession, "ID",
                        ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "ID"))
                        ? ApplicationHelper.getParamValue(request, "ID") : "", "ID");

                ApplicationHelper.appendCurrencyPicker(builder, userSession, ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Currency"))
                        ? ApplicationHelper.getParamValue(request, "Currency") : "");

                ApplicationHelper.appendTextField(builder, userSession, "Amount",
                        ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Amount"))
                        ? ApplicationHelper.getParamValue(request, "Amount") : "", ApplicationHelper.translate(userSession, "Amount"));

                // The bank account and user pickers post BankAccID and UserID, the names the
                // listing branch reads into its filter map.
                ApplicationHelper.appendPicker(builder, userSession, "bankaccountpicker", "BankAccID",
                        ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "BankAccID"))
                        ? ApplicationHelper.getParamValue(request, "BankAccID") : "",
                        ApplicationHelper.translate(userSession, "Bank Account") + "-ID", new String[0]
                );

                ApplicationHelper.appendTextField(builder, userSession, "RefNo",
                        ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "RefNo"))
                        ? ApplicationHelper.getParamValue(request, "RefNo") : "",
                        ApplicationHelper.translate(userSession, "Ref No"));

                ApplicationHelper.appendPicker(builder, userSession, "userpicker", "UserID",
                        ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "UserID"))
                        ? ApplicationHelper.getParamValue(request, "UserID") : "",
                        ApplicationHelper.translate(userSession, userSession.getUserLabel()) + "-ID", new String[0]);

                ApplicationHelper.writeSubmitFooter(builder, userSession, scriptName);

                break;

        } // end switch
        // Called for every branch with the translated page title, the builder and the mode, so
        // empty branches still produce a page.
        ApplicationHelper.renderPage(request, response, connection, userSession,
                ApplicationHelper.translate(userSession, "View") + " " + ApplicationHelper.translate(userSession, "Bank to Bank") + " "
                + ApplicationHelper.translate(userSession, "Fund") + " " + ApplicationHelper.translate(userSession, "Transfers"), builder, mode);
    }

    // Returns null for null. Otherwise it replaces the five characters & < > " and ' with
    // entities, so "A&B <x>" becomes "A&amp;B &lt;x&gt;", which fits both HTML cell text and the
    // quoted XML attributes above.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        return "Fin_BankTransferView";
    }

}
