/*
 * Lists bank lodgement records, or shows the filter form that drives that list, depending on the
 * integer rpMode request parameter. Modes 1, 2 and 3 read the filter parameters and put the
 * present ones into a map, which SqlBuilder.bankedCashQuery turns into SQL; the paging QueryParts
 * from createPaging wrap that SQL before it runs. Mode 1 appends an HTML table with per-currency
 * totals and, for approvers, a batch approve/cancel form; mode 2 appends the same rows as XML;
 * mode 3 runs the query and loop but appends no markup of its own. Modes other than 1 to 5 append
 * the filter form, and every mode ends by passing the buffer to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns are mapped, so a request for the plain name and one for the same name ending in
 * .jsp both reach this servlet.
 */
@WebServlet(
        name = "Fin_BankedCashView",
        urlPatterns = {"/Fin_BankedCashView", "/" + "Fin_BankedCashView" + ".jsp"}
)
public class BankedCashViewServlet extends ApplicationServlet {

    // Builds all output into one StringBuilder and hands it to ApplicationHelper.renderPage at the
    // end, so nothing is written to the response directly from this method.
    @SuppressWarnings("LocalVariableHidesLocalVariable")
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both checks run before any parameter is read or any query is built; the module argument
        // "9" and the flag true are passed through unchanged.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "9", true);

        // The script name is prefixed to every generated JavaScript function, CSS class and
        // element id below, so the markup and the script refer to the same names.
        String script_name = ApplicationHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        // Values 1, 2 and 3 take the query branch, 4 and 5 take neither branch and leave the
        // buffer empty, and any other value takes the filter-form branch.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String sql2, sql;
        QueryParts qp;
        QueryResult rs;
        int rec_count = 0;
        int editable, can_revert;
        // Set to 1 further down only when the session holds permission 204; per row it is narrowed
        // again into can_revert_row.
        can_revert = 0;
        if (rpMode == 1 || rpMode == 2 || rpMode == 3) {

            // These two dates are sent to the query builder only when they are present, and they
            // are blanked below when the date column is "-1".
            String startDate = ApplicationHelper.getStartDate(request, session);
            String stopDate = ApplicationHelper.getStopDate(request, session);

            String ID = null;
            String UserID = null;
            String amt = null, n = null, BankAccID = null, RefNo = null, BankBranch = null, Status = null, RegBy = null, LocationID = null, Currency = null, Depositor = null;
            String query = "";
            String q = null;
            String lgn = ApplicationHelper.readParam(request, "Depositor");
            String ntw = ApplicationHelper.readParam(request, "Notes");
            // DateCashReceived is the default column for the date range, matching the radio button
            // that the filter form pre-checks.
            String dateObject = "DateCashReceived";
            if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "DateObject"))) {
                dateObject = ApplicationHelper.getParamValue(request, "DateObject");
            }
            // "-1" means the date range is ignored
            if (dateObject.equalsIgnoreCase("-1")) {
                startDate = "";
                stopDate = "";
            }
            // Each filter below becomes the request value when one is given and an empty string
            // otherwise, so none of these locals is null from here on.
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "ID"))) {
                ID = ApplicationHelper.getParamValue(request, "ID");
            } else {
                ID = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "UserID"))) {
                UserID = ApplicationHelper.getParamValue(request, "UserID");
            } else {
                UserID = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "RegBy"))) {
                RegBy = ApplicationHelper.getParamValue(request, "RegBy");
            } else {
                RegBy = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Depositor"))) {
                Depositor = ApplicationHelper.getParamValue(request, "Depositor");
            } else {
                Depositor = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Currency"))) {
                Currency = ApplicationHelper.getParamValue(request, "Currency");
            } else {
                Currency = "";
            }


            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Amount"))) {
                amt = ApplicationHelper.getParamValue(request, "Amount");
            } else {
                amt = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Notes"))) {
                n = ApplicationHelper.getParamValue(request, "Notes");
            } else {
                n = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "BankAccID"))) {
                BankAccID = ApplicationHelper.getParamValue(request, "BankAccID");
            } else {
                BankAccID = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "BankBranch"))) {
                BankBranch = ApplicationHelper.getParamValue(request, "BankBranch");
            } else {
                BankBranch = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "RefNo"))) {
                RefNo = ApplicationHelper.getParamValue(request, "RefNo");
            } else {
                RefNo = "";
            }
            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Status"))) {
                Status = ApplicationHelper.getParamValue(request, "Status");
            } else {
                Status = "";
            }
            // The location filter comes from getDefaultLocationId with the request, session and
            // database, not from reading the LocationID parameter here.
            LocationID = ApplicationHelper.getDefaultLocationId(request, session, db);


            // Only filters that are present get a key, so a blank filter adds nothing to the map,
            // and bankedCashQuery receives only the conditions the user actually gave.
            Map map = new HashMap();
            if (ApplicationHelper.isPresent(ID)) {
                map.put("ID", ID);
            }
            if (ApplicationHelper.isPresent(BankAccID)) {
                map.put("BankAccID", BankAccID);
            }

            if (ApplicationHelper.isPresent(LocationID)) {
                map.put("LocationID", LocationID);
            }
            // The session's location id list goes in under its own key next to the single
            // LocationID, so both can reach the query builder.
            if (ApplicationHelper.isPresent(session.locationIds)) {
                map.put("LocationIDs", session.locationIds);
            }
            if (ApplicationHelper.isPresent(amt)) {
                map.put("Amount", amt);
            }
            if (ApplicationHelper.isPresent(UserID)) {
                map.put("UserID", UserID);
            }
            if (ApplicationHelper.isPresent(RegBy)) {
                map.put("RegBy", RegBy);
            }
            if (ApplicationHelper.isPresent(n)) {
                map.put("Notes", n);
            }
            if (ApplicationHelper.isPresent(RefNo)) {
                map.put("RefNo", RefNo);
            }
            if (ApplicationHelper.isPresent(BankBranch)) {
                map.put("BankBranch", BankBranch);
            }
            if (ApplicationHelper.isPresent(Depositor)) {
                map.put("Depositor", Depositor);
            }

            // The Status form value (1, 0 or -1 from the approval select) is stored under the key
            // "Approved", the same name as the column the row loop reads.
            if (ApplicationHelper.isPresent(Status)) {
                map.put("Approved", Status);
            }
            if (ApplicationHelper.isPresent(Currency)) {
                map.put("Currency", Currency + "");
            }
            if (ApplicationHelper.isPresent(startDate)) {
                map.put("startDate", startDate);
            }
            if (ApplicationHelper.isPresent(stopDate)) {
                map.put("stopDate", stopDate);
            }
            // dateObject is never null here; when it is "-1" it is still passed, while the two
            // date keys were left out because the dates were blanked.
            if (ApplicationHelper.isPresent(dateObject)) {
                map.put("DateObject", dateObject);
            }
            // without this permission only the user's own records are listed
            if (!session.hasPermission(244)) {
                // Map.put replaces any RegBy set above: a user with id 17 who asks for RegBy=5
                // without the permission still gets the key set to "17".
                map.put("RegBy", session.getUserId() + "");
            }
            // The "orderby" key is always set to "1", whatever filters were given.
            map.put("orderby", "1");
            // The SQL is "SELECT " + the paging select clause + the builder's text + " " + the
            // paging fromClause; the same string is later given to the page navigation helpers.
            qp = ApplicationHelper.createPaging(request, session);
            // The BankTransRevertionLimit setting is handed to the query builder together with the
            // filter map.
            sql2 = "SELECT " + qp.selectClause() + SqlBuilder.bankedCashQuery(session.getSetting("BankTransRevertionLimit"), map);

            sql = sql2 + " " + qp.fromClause;

            // The result is read once in the loop below and closed before the totals and
            // navigation are appended.
            rs = db.executeQuery(sql);
            int rn = 0;
            int total = 0;
            can_revert = 0;
            // can_revert is the page-wide gate; a row can only get a cancel link when this is 1.
            if (session.hasPermission(204)) {
                can_revert = 1;
            }
            // Auto-approval counts as on only when the setting is exactly 1; has_bl (permission
            // 228 with auto-approval off) controls the approval checkboxes and the batch form.
            boolean bankLodgementAutoApproved_setting = session.getSettingInt("BankLodgementAutoApproved") == 1;
            boolean has_bl = session.hasPermission(228) && !bankLodgementAutoApproved_setting;
            if (rpMode == 1) {

                // The header cells must line up with the row cells built in the loop: the location
                // column and the four approval columns are added under the same conditions in both
                // places.
                ApplicationHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                        + "<tr>"
                        + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                        + "<th st=\"3\">" + ApplicationHelper.translate(session, "Date Deposited") + "</th>"
                        + "<th st=\"3\">" + ApplicationHelper.translate(session, "Date Received") + "</th>"
                        + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Amount") + "</th>"
                        + "<th st=\"1\">" + ApplicationHelper.translate(session, "Bank Account") + " ID</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Bank Name") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Bank Branch") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Account Number") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "RefNo") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Depositor") + "</th>"
                        + "<th st=\"5\">" + ApplicationHelper.translate(session, session.getEntityLabel()) + " ID" + "</th>"
                        + "<th st=\"4\">" + ApplicationHelper.translate(session, "Date/Time") + " " + ApplicationHelper.translate(session, "Registered") + "</th>"
                        + (session.getLocationMode() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getLocationLabel()) + " ID</th>" : "")
                        + "                   <th st=\"0\">" + ApplicationHelper.translate(session, "Notes") + "</th>"
                        + (session.getSettingInt("BankLodgementAutoApproved") == 0 ? "<th st=\"0\">" + ApplicationHelper.translate(session, "Status") + "</th>"
                                + "<th st=\"1\">" + ApplicationHelper.translate(session, "App. By") + "</th>"
                                + "<th st=\"3\">" + ApplicationHelper.translate(session, "Date Approved") + "</th>"
                                + "<th st=\"0\">" + ApplicationHelper.translate(session, "Comment") + "</th>" : "")
                        + ""
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
            }

            // Opens the XML root that is closed after the totals; the page navigation XML is built
            // from the same SQL as the rows.
            if (rpMode == 2) {
                ApplicationHelper.appendHtml(out, "<data>" + ApplicationHelper.pageNavXml(session, db, qp, sql) + "<CanRevertTransactions>" + can_revert + "</CanRevertTransactions><MO>" + session.getLocationMode() + "</MO>");
            }
            // One CurrencyTotals per distinct currency id in the rows, created the first time that
            // id is seen.
            Map<Integer, CurrencyTotals> CR = new HashMap<>();
            while (rs.next()) {
                // rec_count gives the running serial number for the XML rows and, after the loop,
                // the record total for this page.
                rec_count++;
                rn = 0;
                int can_revert_row = 0;
                // A row can be cancelled only with permission 204, an Editable flag of 1, and
                // either a record location equal to the session location or a session user id of
                // 1; for example, user 3 at location 2 gets no cancel link on a location-5 record,
                // but user 1 does.
                if (can_revert == 1 && (rs.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1) && rs.getInt("Editable") == 1) {
                    can_revert_row = 1;
                }
                // Editing needs the row's Editable flag to be 1 and the row's RegBy to equal the
                // current user.
                editable = rs.getInt("Editable") == 1 && rs.getInt("RegBy") == session.getUserId() ? 1 : 0;
                // BANK LODGEMENT AUTO APPROVED
                if (bankLodgementAutoApproved_setting == false && rs.getInt("Approved") != 0) {
                    editable = 0;
                }
                if (rpMode == 1) {
                    // Appends one table row: the ID cell carries the edit link when editable is 1
                    // and the cancel link to Fin_BankedCashDel when can_revert_row is 1. The
                    // approval cell shows a check for 1, a warning icon for 0, or a cross for -1,
                    // and for pending rows with has_bl a checkbox whose change handler passes the
                    // record ID to the BLODGEMENTIDS_update script.
                    ApplicationHelper.appendHtml(out, "<tr><td>" + rs.getString("ID") + ((editable == 1) ? "<a href=\"Fin_BankedCashEdit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                            + " title=\"" + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, "Bank Lodgement") + " " + ApplicationHelper.translate(session, "with") + " ID:" + rs.getString("ID") + "\" "
                            + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                            + ((can_revert_row == 1) ? "<a href=\"Fin_BankedCashDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" "
                                    + " title=\"" + ApplicationHelper.translate(session, "Cancel") + " " + ApplicationHelper.translate(session, "this") + " " + ApplicationHelper.translate(session, "record") + "\" "
                                    + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "") + "</td>"
                            + "\t\t<td>" + ApplicationHelper.formatDateRange(session.dateStyle, session.getDateFormat(), rs.getString("DateDeposited"), rs.getString("DateTime_")) + "</td>\t\n"
                            + "\t\t<td>" + ApplicationHelper.formatDateRange(session.dateStyle, session.getDateFormat(), rs.getString("DateCashReceived"), rs.getString("DateTime_")) + "</td>\t\n"
                            + "\t\t<td>" + ApplicationHelper.formatAmountCurrency(rs.getDouble("Amount"), session.getCurrencyCode(rs.getInt("Currency"))) + "</td>"
                            + "\t\t<td>" + rs.getString("BankAccID") + " : " + escapeText(rs.getString("AccName")) + "</td>"
                            + "<td>" + escapeText(rs.getString("BankName")) + "</td>"
                            + "<td>" + escapeText(rs.getString("BankBranch")) + "</td>"
                            + "<td>" + escapeText(rs.getString("AccNumber")) + "</td>"
                            + "<td>" + escapeText(rs.getString("RefNo")) + "</td>"
                            + "<td>" + escapeText(rs.getString("Depositor")) + "</td>"
                            + "<td>" + rs.getString("UserID") + ": " + session.getUserName(rs.getInt("UserID")) + "</td>"
                            + "<td>" + ApplicationHelper.formatDateTime(session.dateStyle, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                            + (session.getLocationMode() == 1 ? "<td>" + rs.getString("LocationID") + "</td>" : "")
                            + "<td>" + escapeText(rs.getString("Notes")) + "</td>"
                            + (session.getSettingInt("BankLodgementAutoApproved") == 0 ? "<td>"
                                    + ((rs.getInt("Approved") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>" : "")
                                    + ((rs.getInt("Approved") == 0) ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" />"
                                            + (has_bl ? "<input class=\"" + script_name + "bankcashapprover acc\" value=\"" + rs.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"" + script_name + "BLODGEMENTIDS_update(this.checked,this.value)\"  />" : "")
                                            + "                          </a>             " : "")
                                    + ((rs.getInt("Approved") == -1) ? "<i class=\"taskicon red fa fa-times-circle \"  />" : "") + "</td>"
                                    + "                   <td>" + rs.getString("ApprovedBy") + "</td>"
                                    + "<td>" + ApplicationHelper.formatDateTime(session.dateStyle, session.getDateFormat(), rs.getString("DateApproved")) + "</td>"
                                    + "<td>" + escapeText(rs.getString("Comment")) + "</td>" : "")
                            + ""
                            + "</tr>");
                }
                // One Result element per row; SN counts from 1, and Amount is formatted without a
                // currency because the currency code has its own attribute.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(out, "<Result SN=\"" + rec_count + "\" "
                            + "ID=\"" + rs.getString("ID") + "\" "
                            + "DateDeposited=\"" + ApplicationHelper.formatDateRange(session.dateStyle, session.getDateFormat(), rs.getString("DateDeposited"), rs.getString("DateTime_")) + "\" "
                            + "DateCashReceived=\"" + ApplicationHelper.formatDateRange(session.dateStyle, session.getDateFormat(), rs.getString("DateCashReceived"), rs.getString("DateTime_")) + "\" "
                            + "DateTime=\"" + ApplicationHelper.formatDateTime(session.dateStyle, session.getDateFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "\" "
                            + "Currency=\"" + session.getCurrencyCode(rs.getInt("Currency")) + "\" "
                            + "Amount=\"" + ApplicationHelper.formatAmount(rs.getDouble("Amount")) + "\" "
                            + "BankAccID=\"" + rs.getString("BankAccID") + "\" "
                            + "BankName=\"" + escapeText(rs.getString("BankName")) + "\" "
                            + "AccName=\"" + escapeText(rs.getString("AccName")) + "\" "
                            + "AccNumber=\"" + escapeText(rs.getString("AccNumber")) + "\" "
                            + "AccType=\"" + escapeText(rs.getString("AccType")) + "\" "
                            + "BankBranch=\"" + escapeText(rs.getString("BankBranch")) + "\" "
                            + "RefNo=\"" + escapeText(rs.getString("RefNo")) + "\" "
                            + "Depositor=\"" + escapeText(rs.getString("Depositor")) + "\" "
                            + "UserID=\"" + rs.getString("UserID") + ": " + session.getUserName(rs.getInt("UserID")) + "\" "
                            + "LocationID=\"" + rs.getString("LocationID") + "\" "
                            + "Notes=\"" + escapeText(rs.getString("Notes")) + " Reg. By:" + rs.getString("RegBy") + "\" "
                            + "Editable=\"" + editable + "\" "
                            + "CanRevert=\"" + can_revert_row + "\" "
                            + "Approved=\"" + rs.getString("Approved") + "\" "
                            + "ApprovedBy=\"" + rs.getString("ApprovedBy") + "\" "
                            + "DateApproved=\"" + ApplicationHelper.formatDateTime(session.dateStyle, session.getDateFormat(), rs.getString("DateApproved")) + "\" "
                            + "Comment=\"" + escapeText(rs.getString("Comment")) + "\" "
                            + "/>\t");
                }
                // r is always 1, so each total is the plain sum of the row amounts.
                double r = 1;
                // accumulate the amount per currency
                int currency = rs.getInt("Currency");
                // Creating the entry on first sight means currencies with no rows get no totals
                // line.
                CurrencyTotals currencyTotals = CR.get(currency);
                if (currencyTotals == null) {
                    currencyTotals = new CurrencyTotals(currency);
                    CR.put(currency, currencyTotals);
                }
                // Slot 2 is the same slot read back by t.get(2); for rows of 100 and 50 in
                // currency 1 and 20 in currency 2, the map ends with 150 for currency 1 and 20 for
                // currency 2.
                currencyTotals.add(2, rs.getDouble("Amount") * r);
            }
            // Closed before the navigation helpers, which take the SQL string and not this result.
            rs.close();
            if (rpMode == 1) {
                ApplicationHelper.appendHtml(out, "</tbody></table></div>");
                ApplicationHelper.appendHtml(out, ApplicationHelper.pageNavHtml(session, db, qp, sql));
                // The record total is the number of rows read on this page, not a count from the
                // database.
                ApplicationHelper.appendHtml(out, ApplicationHelper.buildTotalsHeader(session, qp, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatAmount(rec_count)));
            }

            if (rpMode == 2) {
                // The record-count entry has an empty Currency, which sets it apart from the
                // per-currency Totals elements that follow.
                ApplicationHelper.appendHtml(out, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatAmount(rec_count) + "\"/>");
            }

            // HashMap iteration order is not defined, so the per-currency totals can come out in
            // any order. In mode 1 each entry adds an HTML totals row; in mode 2 it adds a Totals
            // element rounded to 2 decimals.
            CR.forEach((Integer id, CurrencyTotals t) -> {
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(out, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Total"), ApplicationHelper.formatAmountCurrency(t.get(2), session.getCurrencyCode(t.getCurrencyId()))));
                }

                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(out, "<Totals    Name=\"Total\"  Currency=\"" + session.getCurrencyCode(t.getCurrencyId()) + "\" " + " Value=\"" + ApplicationHelper.formatDecimal(t.get(2), 2) + "\"/> \n");
                }
                // Setting t to null only clears the lambda parameter; the map itself is emptied by
                // the clear call after the loop.
                t.reset();
                t = null;
            });

            CR.clear();
            CR = null;

            // Closes the data element opened before the rows, so the XML holds the navigation,
            // flags, rows and totals in that order.
            if (rpMode == 2) {
                ApplicationHelper.appendHtml(out, "    </data>");
            }
            // BLODGEMENTIDS_update adds ",id," to the hidden field on tick and removes it on
            // untick, then shows the form only while the field is non-empty; ticking 7 and then 9
            // gives ",7,,9,", and unticking 7 leaves ",9,". grantall and denyall run the same
            // update for every checkbox with the bankcashapprover class. The form posts to
            // Fin_BankedCash_BatchUpdate.jsp and starts hidden.
            if (rpMode == 1 && has_bl) {
                ApplicationHelper.appendHtml(out, "<script>             "
                        + "        function " + script_name + "BLODGEMENTIDS_update(isticked,val)\n"
                        + "                    {\n"
                        + "                     if(isticked) $$('" + script_name + "BLODGEMENTIDS').value+=\",\"+val+\",\";\n"
                        + "                     else $$('" + script_name + "BLODGEMENTIDS').value=$$('" + script_name + "BLODGEMENTIDS').value.replace(\",\"+val+\",\",\"\");\n"
                        + "                     if($$$('" + script_name + "BLODGEMENTIDS')==\"\") $(\"#" + script_name + "BLODGEMENTIDS_form\").hide();\n"
                        + "                     else $(\"#" + script_name + "BLODGEMENTIDS_form\").show();\n"
                        + "                    }\n"
                        + "  function " + script_name + "grantall()\n"
                        + " {\n"
                        + " $('." + script_name + "bankcashapprover').each(function(){ this.checked=true; " + script_name + "BLODGEMENTIDS_update(true,this.value);});\n"
                        + " }\n"
                        + " function " + script_name + "denyall()\n"
                        + " {\n"
                        + " $('." + script_name + "bankcashapprover').each(function(){ this.checked=false; " + script_name + "BLODGEMENTIDS_update(false,this.value);});\n"
                        + " }\n"
                        + "</script>"
                        + "<p style='float:right;'> "
                        + "<a onclick=\"" + script_name + "grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a> &nbsp;&nbsp;&nbsp; "
                        + "<a onclick=\"" + script_name + "denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>"
                        + "<form method=\"post\" \n"
                        + "   id=\"" + script_name + "BLODGEMENTIDS_form\" "
                        + "   action=\"Fin_BankedCash_BatchUpdate.jsp\" "
                        + "   rpMode=\"5\" "
                        + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"
                        + "");
                // The batch hidden fields are written inside the form opened above, so they are
                // sent with the selected IDs.
                ApplicationHelper.appendBatchHiddenFields(out, script_name, session);
                // The hidden input's id matches the one the script edits, and its name
                // BLODGEMENTIDS is what the form sends as the comma-wrapped ID list.
                ApplicationHelper.appendHtml(out, "<hr/><input type=\"hidden\" id=\"" + script_name + "BLODGEMENTIDS\" name=\"BLODGEMENTIDS\" style=\"display:none\" /><h3 class=\"view_totals\">" + ApplicationHelper.translate(session, "With Selected/Checked") + "</h3>");

                // Type uses 1 for approve and -1 for cancel, the same values the Approved column
                // shows as approved and canceled.
                ApplicationHelper.appendLabeledOptions(out, session, "Approve/Cancel", "<select name=\"Type\" class=\"form-control\"><option value=\"1\">" + ApplicationHelper.translate(session, "Approve") + "</option>"
                        + "<option value=\"-1\">" + ApplicationHelper.translate(session, "Cancel") + "</option>"
                        + "</select>");
                // The comment box is limited to 3 rows and 150 characters by its attributes.
                ApplicationHelper.appendTextarea(out, session, "Comment", "", ApplicationHelper.translate(session, "Write your Comment"), null, true,
                        new String[]{"rows", "3", "maxlength", "150"});
                // Closes the form opened in the script block, so the submit button sends the type,
                // comment, hidden fields and ID list together.
                ApplicationHelper.appendHtml(out, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n<hr/></form>");
            }
        } else if (rpMode != 4 && rpMode != 5) {
            // The filter form is built here; autosubmit is sent back as "1" when the request
            // carried it, and as an empty value otherwise.
            ApplicationHelper.appendHiddenInputs(out, session, script_name, new String[]{"autosubmit", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "autosubmit")) ? "1" : ""});
            ApplicationHelper.appendDateObjectField(request, out, session);
            // The radio values are the date columns the query branch accepts, plus "-1", which
            // blanks the date range there; DateCashReceived is pre-checked to match the default.
            ApplicationHelper.appendLabeledOptions(out, session, ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "parameter") + " " + ApplicationHelper.translate(session, "to") + " " + ApplicationHelper.translate(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateDeposited\"      />"
                    + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Deposited")
                    + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateCashReceived\" checked />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Cash-Received")
                    + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  />" + ApplicationHelper.translate(session, "Date") + " " + ApplicationHelper.translate(session, "Written") + " \n"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> "
                    + ApplicationHelper.translate(session, "None") + "/"
                    + ApplicationHelper.translate(session, "Ignore") + " "
                    + ApplicationHelper.translate(session, "Date") + " \n");

            // Each filter is pre-filled from the request, so a form shown again after a search
            // keeps what the user typed.
            ApplicationHelper.appendLocationFilter(out, session, ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "LocationID")) ? ApplicationHelper.getParamValue(request, "LocationID") : "");

            ApplicationHelper.appendTextFilter(out, session, "ID", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "", "ID");
            // The status select appears only when the auto-approval setting is 0, and the option
            // matching the request's Status is marked selected.
            if (session.getSettingInt("BankLodgementAutoApproved") == 0) {
                ApplicationHelper.appendLabeledOptions(out, session, ApplicationHelper.translate(session, "Approval Status"), "<select class=\"form-control\" name=\"Status\"> \t        <option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>"
                        + "<option value=\"1\" "
                        + (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Status"))
                                && ApplicationHelper.getIntParamValue(request, "Status") == 1 ? " selected" : "")
                        + " >" + ApplicationHelper.translate(session, "Approved") + "</option>"
                        + "<option value=\"0\" "
                        + (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Status"))
                                && ApplicationHelper.getIntParamValue(request, "Status") == 0 ? " selected" : "") + " >"
                        + ApplicationHelper.translate(session, "Pending") + "</option>"
                        + "<option value=\"-1\"   "
                        + (ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Status"))
                                && ApplicationHelper.getIntParamValue(request, "Status") == -1 ? " selected" : "")
                        + "  >" + ApplicationHelper.translate(session, "Canceled") + "</option>"
                        + "     </select>");
            }

            ApplicationHelper.appendTextFilter(out, session, "Depositor", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Depositor")) ? ApplicationHelper.getParamValue(request, "Depositor") : "", ApplicationHelper.translate(session, "Depositor"));
            ApplicationHelper.appendTextFilter(out, session, "Notes", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Notes")) ? ApplicationHelper.getParamValue(request, "Notes") : "", ApplicationHelper.translate(session, "Notes"));
            ApplicationHelper.appendCurrencyFilter(out, session, ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Currency")) ? ApplicationHelper.getParamValue(request, "Currency") : "");

            ApplicationHelper.appendTextFilter(out, session, "Amount", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "Amount")) ? ApplicationHelper.getParamValue(request, "Amount") : "", ApplicationHelper.translate(session, "Amount"));

            // The bank account and registered-by fields use pickers, each named after the request
            // parameter it fills.
            ApplicationHelper.appendAccountPicker(out, session, "bankaccountpicker", "BankAccID", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "BankAccID")) ? ApplicationHelper.getParamValue(request, "BankAccID") : "", ApplicationHelper.translate(session, "Bank Account") + "-ID", new String[0]);

            ApplicationHelper.appendTextFilter(out, session, "BankBranch", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "BankBranch")) ? ApplicationHelper.getParamValue(request, "BankBranch") : "", ApplicationHelper.translate(session, "BankBranch"));

            ApplicationHelper.appendTextFilter(out, session, "RefNo", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "RefNo")) ? ApplicationHelper.getParamValue(request, "RefNo") : "", ApplicationHelper.translate(session, "Ref No"));
            ApplicationHelper.appendAccountPicker(out, session, "userpicker", "RegBy", ApplicationHelper.isNonEmpty(ApplicationHelper.getParam(request, "RegBy")) ? ApplicationHelper.getParamValue(request, "RegBy") : "", ApplicationHelper.translate(session, "Registered By"), new String[0]);
            ApplicationHelper.appendBatchScript(out, session, script_name);

        }

        // Every mode reaches this call, including 4 and 5, for which the buffer is still empty;
        // rpMode is passed on with the translated page title.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "Bank Lodgments"), out, rpMode);
    }

    // Returns the same name that the servlet annotation declares.
    @Override
    public String getServletInfo() {
        return "Fin_BankedCashView";
    }

    // Replaces &, <, >, double and single quote with entities, so the result can go into element
    // text or into attributes quoted either way; for example Tom & "Jo" becomes Tom &amp;
    // &quot;Jo&quot;. A null input yields the text "null", as plain concatenation would, and the
    // extra 16 characters of capacity leave room for a few entities before the buffer grows.
    private static String escapeText(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
}
