/*
 * Lists expense records for a chosen period and set of filters, or renders the search form used to
 * choose those filters. The request parameter rpMode picks the branch. Modes 1 to 3 read the
 * filter parameters into a key/value map, add session-based limits, and build and run one query
 * through SqlBuilder.expenseQuery and getSortParts. Mode 1 writes the rows as an HTML table and
 * mode 2 as XML elements, and both add record and per-currency totals. In mode 1 a batch approval
 * form is appended when the user may approve. Every branch collects its markup in one
 * StringBuilder that is handed to ApplicationHelper.renderPage at the end.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves both the plain path and the .jsp-style path, so links such as Fin_ExpenseView.jsp reach
 * the same handler; renderPage is the override that builds the page.
 */
@WebServlet(name = "Fin_ExpenseView", urlPatterns = {"/Fin_ExpenseView", "/Fin_ExpenseView.jsp"})
public class ExpenseViewServlet2 extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, final DbConnection db, final UserSession session) {
        // Both access checks run before anything is appended to the output, so a rejected request
        // never starts building the listing.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModuleAccess(request, session, db, "11", true);

        // The script name prefixes the generated JavaScript function names, the checkbox CSS class
        // and the element ids of the batch form, which ties each checkbox's onchange handler to
        // this page's own hidden field and form.
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder outputSb = new StringBuilder();
        // Values 1, 2 and 3 share the query branch, 4 and 5 add nothing, and any other value,
        // including an absent parameter if the helper yields such a value, falls to the search
        // form.
        final int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                String startDate, stopDate;

                startDate = ApplicationHelper.getStartDate(request, session);
                stopDate = ApplicationHelper.getStopDate(request, session);

                // The location here comes from the helper, not straight from the LocationID
                // parameter that the search form posts, and it becomes the LocationID filter
                // below.
                final String defaultLocationId = ApplicationHelper.getDefaultLocationId(request, session, db);

                // Currency option 1 converts each amount by the row's ToGCRate into the session
                // currency, and any other value keeps the row's own currency; the same value
                // decides how totals are grouped further down.
                int currencyMode = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(currencyMode);
                QueryParts queryParts;

                String fundedFrom = null;
                String beneficiary = null;
                String purpose = null;


                String id_ = null;
                String categoryid = null;
                String subcategoryid = null;
                String registeredBy_ = null;

                String status = null;

                // DateTime is the date column used when no DateObject is posted, matching the
                // radio button the search form checks by default.
                String dateobject = "DateTime";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "DateObject"))) {
                    dateobject = ApplicationHelper.getStringParam(request, "DateObject");
                }
                // The search form's None/Ignore choice posts -1, and blanking both dates makes the
                // hasValue checks below leave startDate and stopDate out of the filter map, while
                // DateObject itself is still put as -1.
                if (dateobject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                }
                // Each optional filter is normalised to an empty string when the parameter is
                // absent, so that the hasValue tests below can drop it without a null check.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ID"))) {
                    id_ = ApplicationHelper.getStringParam(request, "ID");
                } else {
                    id_ = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Purpose"))) {
                    purpose = ApplicationHelper.getStringParam(request, "Purpose");
                } else {
                    purpose = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "UserID"))) {
                    registeredBy_ = ApplicationHelper.getStringParam(request, "UserID");
                } else {
                    registeredBy_ = "";
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "CategoryID"))) {
                    categoryid = ApplicationHelper.getStringParam(request, "CategoryID");
                } else {
                    categoryid = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "SubCategoryID"))) {
                    subcategoryid = ApplicationHelper.getStringParam(request, "SubCategoryID");
                } else {
                    subcategoryid = "";
                }

                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "FundFrom"))) {
                    fundedFrom = ApplicationHelper.getStringParam(request, "FundFrom");
                } else {
                    fundedFrom = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Beneficiary"))) {
                    beneficiary = ApplicationHelper.getStringParam(request, "Beneficiary");
                } else {
                    beneficiary = "";
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Status"))) {
                    status = ApplicationHelper.getStringParam(request, "Status");
                } else {
                    status = "";
                }
                // Only filters that hold a value are put into this map, so the lack of a key is
                // how an unused filter reaches SqlBuilder.expenseQuery; the map is also given the
                // sort flag before the query is built.
                final Map<String, String> searchStringToTable = new HashMap<>();
                if (ApplicationHelper.hasValue(id_)) {
                    searchStringToTable.put("ID", id_);
                }

                if (ApplicationHelper.hasValue(categoryid)) {
                    searchStringToTable.put("CategoryID", categoryid);
                }
                if (ApplicationHelper.hasValue(subcategoryid)) {
                    searchStringToTable.put("SubCategoryID", subcategoryid);
                }
                // The single default location and the session's list of allowed locations are
                // passed under separate keys, and both can be present at once.
                if (ApplicationHelper.hasValue(defaultLocationId)) {
                    searchStringToTable.put("LocationID", defaultLocationId);
                }
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    searchStringToTable.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasValue(status)) {
                    // The Status parameter is passed to the query builder under the key Approved,
                    // matching the Approved column that the rows show.
                    searchStringToTable.put("Approved", status);
                }
                if (ApplicationHelper.hasValue(registeredBy_)) {
                    searchStringToTable.put("UserID", registeredBy_);
                }
                if (ApplicationHelper.hasValue(fundedFrom)) {
                    searchStringToTable.put("FundFrom", fundedFrom);
                }
                if (ApplicationHelper.hasValue(beneficiary)) {
                    searchStringToTable.put("Beneficiary", beneficiary);
                }
                if (ApplicationHelper.hasValue(purpose)) {
                    searchStringToTable.put("Purpose", purpose);
                }

                if (ApplicationHelper.hasValue(startDate)) {
                    searchStringToTable.put("startDate", startDate);
                }
                if (ApplicationHelper.hasValue(stopDate)) {
                    searchStringToTable.put("stopDate", stopDate);
                }
                if (ApplicationHelper.hasValue(dateobject)) {
                    searchStringToTable.put("DateObject", dateobject);
                }

                // without this permission only the user's own expenses are listed
                if (!session.hasPermission(244)) {
                    // This put runs after the UserID filter above and replaces it, so without the
                    // permission any UserID sent by the client is ignored; concatenating with an
                    // empty string turns the numeric id into the String the map needs.
                    searchStringToTable.put("UserID", session.getUserId() + "");
                }

                // The bank account labels are loaded only for the HTML table and only for
                // unrestricted sessions, giving entries such as 42 -> "AccNumber - BankName -
                // AccName". Otherwise the map stays null, and the row code reads it only under the
                // same rpMode 1 and not-restricted conditions.
                Map<Integer, String> bankDescrption = null;
                if (rpMode == 1 && !session.restricted) {
                    QueryResult stmt = db.query("SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ");
                    bankDescrption = new HashMap<Integer, String>();
                    while (stmt.next()) {
                        bankDescrption.put(stmt.getInt("ID"), stmt.getString("AccNumber") + " - " + stmt.getString("BankName") + " - " + stmt.getString("AccName"));
                    }
                    // The lookup result is closed before the main query opens its own result with
                    // the same variable name in a wider scope.
                    stmt.close();
                }
                // The sort flag is put last, after every filter, just before the map is turned
                // into SQL.
                searchStringToTable.put("orderby", "1");
                // The final SQL is "SELECT " plus the sort helper's column list, then the expense
                // query text for the filters and edit limit, then a space and the helper's
                // fromClause, in that order.
                queryParts = getSortParts(request, session);
                final String selectColumns = "SELECT " + queryParts.getSelectColumns();
                final String queryStr = selectColumns + SqlBuilder.expenseQuery(session.getSetting("ExpenseEditLimit"), searchStringToTable);
                final String query = queryStr + " " + queryParts.fromClause;

                QueryResult stmt = db.query(query);
                String editable;
                // The value of temp starts as the account-wide revert flag that the XML header
                // reports, and inside the loop it is recomputed per row as that row's revert flag.
                int cc = 0, recordCount = 0, temp;
                temp = 0;
                boolean canUpdateSelectedByOther = session.hasPermission(203);
                if (canUpdateSelectedByOther) {
                    temp = 1;
                }
                // The header columns must line up with the cells that each row appends in three
                // pieces further down. The Loc column appears only when location mode is 1, and
                // the four approval columns only when approval mode is 0, under the same
                // conditions as the matching cells.
                if (rpMode == 1) {
                    appendHtml(outputSb, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th>"
                            + "<th st=\"3\">" + translate(session, "Date") + "</th>"
                            + "<th st=\"4\">" + translate(session, "Date Written") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + translate(session, "Amount") + "</th>"
                            + "             <th st=\"0\">" + translate(session, "Source") + "</th>"
                            + "<th st=\"1\" >" + translate(session, "Bank Account") + "</th>"
                            + "<th st=\"0\">" + translate(session, "Category") + "</th>"
                            + "<th st=\"0\">" + translate(session, "Beneficiary") + "</th>"
                            + "<th st=\"0\">" + translate(session, "Purpose") + "</th>"
                            + "<th st=\"5\">" + translate(session, "Reg. By") + "</th>"
                            + (session.getLocationMode() == 1 ? "<th title='" + translate(session, session.getLocationLabel()) + "' st=\"1\">" + translate(session, "Loc") + "</th>" + "" : "")
                            + (session.getApprovalMode() == 0 ? "<th st=\"0\">" + translate(session, "Status") + "</th>"
                                    + "<th st=\"1\">" + translate(session, "App. By") + "</th>"
                                    + "<th st=\"3\">" + translate(session, "Date Approved") + "</th>"
                                    + "<th st=\"0\">" + translate(session, "Comment") + "</th>"
                                    + "" : "")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                // The XML root carries the paging data and three flags ahead of the Result
                // elements: the revert permission as 0 or 1, the location mode and the approval
                // mode.
                if (rpMode == 2) {
                    appendHtml(outputSb, "<data>"
                            + pageNavXml(session, db, queryParts, query)
                            + "<CanRevertTransactions>" + temp + "</CanRevertTransactions>"
                            + "<MO>" + session.getLocationMode() + "</MO>"
                            + "<AA>" + session.getApprovalMode() + "</AA>");
                }
                boolean canUpdateSelectedByMe = session.hasPermission(186);
                // Approval mode 1 both keeps approved rows editable, through the check inside the
                // loop, and turns off the approval checkboxes, since canApprove needs approval
                // mode other than 1 as well as the permission.
                boolean canUpdateSelectedByAdmin = session.getApprovalMode() == 1;
                boolean canApprove = false;
                if (session.hasPermission(200) && !canUpdateSelectedByAdmin) {
                    canApprove = true;
                }
                Map<Integer, CurrencyTotals> amountCurrency = new HashMap<Integer, CurrencyTotals>();
                // Each row is written in three steps: the ID and date cells or attributes, the
                // amount, and then the rest of the cells or the closing of the element. Along the
                // way its amount is added to a per-currency total.
                while (stmt.next()) {
                    if (cc == 1) {
                        cc = 0;
                    } else {
                        cc = 1;
                    }
                    recordCount++;
                    // A row can be cancelled only with the permission, only when the row's
                    // Editable column is 1, and only when it belongs to the session's location or
                    // the session user id is 1.
                    if (canUpdateSelectedByOther && (stmt.getInt("LocationID") == session.getLocationId() || session.getUserId() == 1) && stmt.getInt("Editable") == 1) {
                        temp = 1;
                    } else {
                        temp = 0;
                    }
                    // Editability starts true only for the user's own rows with Editable = 1 and
                    // the permission; the next two rules can only clear it. For example, an own
                    // row with Editable 1 and Approved 1 under approval mode 0 ends up as "0", and
                    // so does any row with FundFrom 1.
                    if (canUpdateSelectedByMe && stmt.getInt("Editable") == 1 && stmt.getInt("UserID") == session.getUserId()) {
                        editable = "1";
                    } else {
                        editable = "0";
                    }
                    if (!canUpdateSelectedByAdmin && stmt.getInt("Approved") != 0) {
                        editable = "0";
                    }
                    // bank funded expenses are not editable
                    if (stmt.getInt("FundFrom") == 1) {
                        editable = "0";
                    }

                    // The first part of the row is the ID cell with a details link, an edit link
                    // only when editable is "1" and a cancel link only when temp is 1, followed by
                    // the value date and the written date cells; the amount cell comes from the
                    // currency switch below.
                    if (rpMode == 1) {
                        appendHtml(outputSb, "<tr><td>" + stmt.getString("ID")
                                + "<a href=\"Fin_ExpenseViewDetails.jsp?_durl=1&ID=" + stmt.getString("ID") + "\" "
                                + " title=\"Details of  Expense with ID:" + stmt.getString("ID") + "\" "
                                + "            ><i class=\"taskicon fa fa-info-circle\"/></a>"
                                + (editable.equals("1") ? "<a href=\"Fin_ExpensesEdit.jsp?_durl=1&ID=" + stmt.getString("ID") + "\" " + " title=\"Edit Expense with ID:" + stmt.getString("ID") + "\" " + "            ><i class=\"taskicon fa fa-pencil\"/></a>" : "")
                                + (temp == 1 ? "<a href=\"Fin_ExpenseTransRevert.jsp?t=1&ID=" + stmt.getString("ID") + "\" " + " title=\"Cancel this record\"" + "            ><i class=\"taskicon red fa fa-times \"  /></a>" : "")
                                + "</td>"
                                + "\t\t<td>" + formatDateTime(session.dateFormat, session.getTimeZone(), stmt.getString("DateTime"), stmt.getString("DateTimeRegistered_")) + "</td>\t\n"
                                + "<td>" + formatDate(session.dateFormat, session.getTimeZone(), stmt.getString("DateTimeRegistered") + " " + stmt.getString("DateTimeRegistered_")) + "</td>\t\t\t\n"
                                + ""
                        );
                    }
                    // The Result element is left open here so that the currency switch can add the
                    // Currency and Amount attributes; it is closed at the end of the loop body.
                    // The free-text attributes go through escapeMarkup so that quotes cannot end
                    // an attribute early.
                    if (rpMode == 2) {
                        appendHtml(outputSb, "<Result SN=\"" + (recordCount) + "\" "
                                + "ID=\"" + stmt.getString("ID") + "\" "
                                + "Date=\"" + formatDateTime(session.dateFormat, session.getTimeZone(), stmt.getString("DateTime"), stmt.getString("DateTimeRegistered_")) + "\" "
                                + "DateTimeRegistered=\"" + formatDate(session.dateFormat, session.getTimeZone(), stmt.getString("DateTimeRegistered") + " " + stmt.getString("DateTimeRegistered_")) + "\" "
                                + "OfficeLocation=\"" + escapeMarkup(stmt.getString("OfficeLocation")) + "\" "
                                + "LocationID=\"" + stmt.getString("LocationID") + "\" "
                                + "SubCategory=\"" + escapeMarkup(stmt.getString("SubCategory")) + "\" "
                                + "UserID=\"" + stmt.getString("UserID") + ": " + session.getUserName(stmt.getInt("UserID")) + "\" "
                                + "FundFrom=\"" + stmt.getString("FundFrom") + "\" "
                                + "Beneficiary=\"" + escapeMarkup(stmt.getString("Beneficiary")) + "\" "
                                + "Purpose=\"" + escapeMarkup(stmt.getString("Purpose")) + "\" "
                                + "Editable=\"" + editable + "\" "
                                + "CanRevert=\"" + temp + "\" "
                                + "Approved=\"" + stmt.getString("Approved") + "\" "
                                + "ApprovedBy=\"" + stmt.getString("ApprovedBy") + "\" "
                                + "DateApproved=\"" + formatDate(session.dateFormat, session.getTimeZone(), stmt.getString("DateApproved")) + "\" "
                                + "Comment=\"" + escapeMarkup(stmt.getString("Comment")) + "\" "
                                + "");
                    }
                    // These defaults cover the non-converting case only partly: currency id 0 is
                    // used as the single bucket when converting, and rate 1.0 leaves amounts
                    // unchanged otherwise.
                    int currencyId = 0;
                    float rate = 1.0F;
                    switch (currencyMode) {
                        // When converting, the shown amount and the total use Amount times
                        // ToGCRate, and every row goes into bucket 0. For example, Amount 100 at
                        // rate 0.5 shows and adds 50 in the session currency.
                        case 1:
                            if (rpMode == 1) {
                                appendHtml(outputSb, "<td>" + formatCurrency(stmt.getDouble("Amount") * stmt.getFloat("ToGCRate"), session.getCurrencyCode()) + "</td>" + "");
                            }
                            if (rpMode == 2) {
                                appendHtml(outputSb, "Currency=\"" + session.getCurrencyCode() + "\" "
                                        + "Amount=\"" + formatAmount(stmt.getDouble("Amount") * stmt.getFloat("ToGCRate"), 2) + "\" ");
                            }
                            rate = stmt.getFloat("ToGCRate");
                            break;
                        // Without conversion, the amount is shown in the row's own currency, and
                        // the row's Currency id chooses the totals bucket, so mixed currencies
                        // give one totals line each.
                        default:
                            if (rpMode == 1) {
                                appendHtml(outputSb, "<td>" + formatCurrency(stmt.getDouble("Amount"), session.getCurrencyName(stmt.getInt("Currency"))) + "</td>" + "");
                            }
                            if (rpMode == 2) {
                                appendHtml(outputSb, "Currency=\"" + session.getCurrencyName(stmt.getInt("Currency")) + "\" "
                                        + "Amount=\"" + formatAmount(stmt.getDouble("Amount"), 2) + "\" ");
                            }
                            currencyId = stmt.getInt("Currency");
                            break;
                    }
                    // The bucket for the currency is fetched or created on first use, so only
                    // currencies that really occur get a totals line.
                    CurrencyTotals total = amountCurrency.get(currencyId);
                    if (total == null) {
                        total = new CurrencyTotals(currencyId);
                        amountCurrency.put(currencyId, total);
                    }
                    // Slot 2 of CurrencyTotals holds the running amount, and the totals output
                    // below reads the same slot through getAmount(2).
                    total.addAmount(2, stmt.getDouble("Amount") * rate);
                    if (rpMode == 1) {
                        // FundFrom 1 shows BANK, 0 shows CASH, and any other value shows
                        // PREPAYMENT. The bank label is looked up only when unrestricted and
                        // BankAccID is above 0. The category shows once when it equals the
                        // subcategory ignoring case, and as "Category - SubCategory" otherwise. In
                        // the approval cell, 1 gets a check icon, -1 a cross, and 0 a pending icon
                        // plus, with canApprove, a checkbox whose onchange feeds the generated
                        // update function.
                        appendHtml(outputSb, "\t\t<td>" + (stmt.getInt("FundFrom") == 1 ? translate(session, "BANK") : ((stmt.getInt("FundFrom") == 0 ? translate(session, "CASH") : translate(session, "PREPAYMENT")))) + "</td>" + "<td>" + (!session.restricted && stmt.getInt("BankAccID") > 0 ? bankDescrption.get(stmt.getInt("BankAccID")) : "") + "</td>" + "<td>" + (stmt.getString("Category").equalsIgnoreCase(stmt.getString("SubCategory")) ? stmt.getString("Category") : stmt.getString("Category") + " - " + stmt.getString("SubCategory")) + "</td>"
                                + "<td>" + escapeMarkup(stmt.getString("Beneficiary")) + "</td>"
                                + "<td>" + escapeMarkup(stmt.getString("Purpose")) + "</td>"
                                + "<td>" + stmt.getString("UserID") + ": " + session.getUserName(stmt.getInt("UserID")) + "</td>"
                                + (session.getLocationMode() == 1 ? "<td>" + stmt.getString("LocationID") + " : " + stmt.getString("OfficeLocation") + "</td>" + "" : "")
                                + ((session.getApprovalMode() == 0) ? "<td>"
                                        + ((stmt.getInt("Approved") == 1) ? "<i class=\"taskicon green fa fa-check \" alt=\"Approved\"/>" : "")
                                        + ((stmt.getInt("Approved") == 0) ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" />" + (canApprove ? "<input class=\"" + scriptName + "expenseapprover acc\" value=\"" + stmt.getString("ID") + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"" + scriptName + "ExpenditureIDS_update(this.checked,this.value)\"  />" : "") : "")
                                        + ((stmt.getInt("Approved") == -1) ? "<i class=\"taskicon red fa fa-times-circle \"  />" : "")
                                        + "</td>"
                                        + "                   <td>" + stmt.getString("ApprovedBy") + "</td>"
                                        + "<td>" + formatDate(session.dateFormat, session.getTimeZone(), stmt.getString("DateApproved")) + "</td>"
                                        + "<td>" + escapeMarkup(stmt.getString("Comment")) + "</td>"
                                        + "" : "")
                                + "</tr>");
                    }
                    // This closes the Result element that was opened before the amount attributes,
                    // so every row in mode 2 is one self-closing element.
                    if (rpMode == 2) {
                        appendHtml(outputSb, " />\t");
                    }
                }
                stmt.close();

                // The paging controls and the record count follow the closed table, and the count
                // covers only the rows returned by this query.
                if (rpMode == 1) {
                    appendHtml(outputSb, "</tbody></table></div>");
                    appendHtml(outputSb, pageNavHtml(session, db, queryParts, query));
                    appendHtml(outputSb, buildTotalsHeader(session, queryParts, translate(session, "Total") + " " + translate(session, "Records"), formatNumber(recordCount)));
                }
                if (rpMode == 2) {
                    appendHtml(outputSb, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + formatNumber(recordCount) + "\"/>");
                }
                // One totals entry is written per currency bucket in HashMap iteration order, so
                // the order of the lines is not fixed. Each bucket is reset after its amount has
                // been written out.
                amountCurrency.forEach((curId, vdp) -> {
                    if (rpMode == 1) {
                        appendHtml(outputSb, buildTotalsLine(session, translate(session, "Total"), formatCurrency(vdp.getAmount(2), session.getCurrencyName(vdp.getCurrencyId()))));
                    }
                    if (rpMode == 2) {
                        appendHtml(outputSb, "<Totals    Name=\"Total\"  Currency=\"" + session.getCurrencyName(vdp.getCurrencyId()) + "\" "
                                + " Value=\"" + formatAmount(vdp.getAmount(2), 2) + "\"/> \n");
                    }
                    vdp.reset();
                    vdp = null;
                });
                // Emptying the map after output leaves no buckets behind once the totals have been
                // written.
                amountCurrency.clear();
                if (rpMode == 2) {
                    appendHtml(outputSb, "</data>");
                }
                // The JavaScript keeps the selected IDs in the hidden field as comma-wrapped
                // tokens: ticking 7 then 9 gives ",7,,9,", and unticking 7 removes ",7," to leave
                // ",9,". The batch form is shown or hidden from the field's value. The check-all
                // and uncheck-all links set every approver checkbox and route each through the
                // same update function.
                if (rpMode == 1 && canApprove) {
                    appendHtml(outputSb, "<script>"
                            + "                     function " + scriptName + "ExpenditureIDS_update(isticked,val)\n"
                            + "                    {\n"
                            + "                     if(isticked) $$('" + scriptName + "ExpenditureIDS').value+=\",\"+val+\",\";\n"
                            + "                     else $$('" + scriptName + "ExpenditureIDS').value=$$('" + scriptName + "ExpenditureIDS').value.replace(\",\"+val+\",\",\"\");\n"
                            + "                     if($$$('" + scriptName + "ExpenditureIDS')==\"\") $(\"#" + scriptName + "ExpenditureIDS_form\").hide();\n"
                            + "                     else $(\"#" + scriptName + "ExpenditureIDS_form\").show();\n"
                            + "                    }\n"
                            + "  function " + scriptName + "grantall()\n"
                            + " {\n"
                            + " $('." + scriptName + "expenseapprover').each(function(){ this.checked=true; " + scriptName + "ExpenditureIDS_update(true,this.value);});\n"
                            + " }\n"
                            + " function " + scriptName + "denyall()\n"
                            + " {\n"
                            + " $('." + scriptName + "expenseapprover').each(function(){ this.checked=false; " + scriptName + "ExpenditureIDS_update(false,this.value);});\n"
                            + " }\n"
                            + "</script>"
                            + "<p style='float:right;'> <a onclick=\"" + scriptName + "grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a> &nbsp;&nbsp;&nbsp; <a onclick=\"" + scriptName + "denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>"
                            + "<form method=\"post\" \n"
                            + "   id=\"" + scriptName + "ExpenditureIDS_form\" "
                            + "   action=\"Fin_ExpenseBatchUpdate.jsp\" "
                            + "   rpMode=\"5\" "
                            + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"
                            + "");
                    // The form's hidden fields are written between the form's opening tag and the
                    // hidden ExpenditureIDS input that the script fills.
                    writeHiddenFields(outputSb, scriptName, session);
                    appendHtml(outputSb, "<hr/>"
                            + "<input type=\"hidden\" id=\"" + scriptName + "ExpenditureIDS\" name=\"ExpenditureIDS\" style=\"display:none\" />"
                            + "<h3 class=\"view_totals\">" + translate(session, "With Selected/Checked") + "</h3>");
                    // The batch action posts Type as 1 for approve or -1 for cancel, the same
                    // values the approval column uses for approved and canceled rows.
                    appendFieldRow(outputSb, session, "Approve/Cancel",
                            "<select name=\"Type\" class=\"form-control\">"
                            + "<option value=\"1\">" + translate(session, "Approve") + "</option>"
                            + "<option value=\"-1\">" + translate(session, "Cancel") + "</option>"
                            + "</select>");
                    // The comment box is limited to 150 characters over 3 rows and starts empty.
                    appendTextArea(outputSb, session, "Comment", "", translate(session, "Write your Comment"), null, true, new String[]{"rows", "3", "maxlength", "150"});
                    appendHtml(outputSb, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  \n<hr/></form>");
                }
                break;
            // Modes 4 and 5 add nothing of their own and go straight to the shared page render
            // with an empty buffer.
            case 4:
            case 5:
                break;

            // The search form posts fields named DateObject, ID, FundFrom, Beneficiary, Purpose,
            // UserID and Status, which are the same parameters that the query branch reads.
            default:
                // The autosubmit option is "1" when the request carries any autosubmit value and
                // an empty string otherwise.
                writeSearchBox(outputSb, session, scriptName, new String[]{"autosubmit", (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "autosubmit")) ? "1" : "")});
                ApplicationHelper.appendDateFilters(request, outputSb, session);
                // The three radio values are the date column names DateTime and
                // DateTimeRegistered, and -1, which the query branch turns into "no date bounds".
                // DateTime is always the pre-checked option.
                appendFieldRow(outputSb, session, translate(session, "Date") + " " + translate(session, "parameter") + " " + translate(session, "to") + " " + translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"
                        + translate(session, "Value") + " " + translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeRegistered\"  />"
                        + translate(session, "Date") + " " + translate(session, "Written") + " \n"
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + translate(session, "None") + "/" + translate(session, "Ignore") + " " + translate(session, "Date") + " \n" + ""
                        + "\t\t\n");
                writeFilterFields(outputSb, session, scriptName);
                writeLocationField(outputSb, session, isPresent(ApplicationHelper.getParameter(request, "LocationID")) ? getStringParam(request, "LocationID") : "");

                writeTextField(outputSb, session, "ID", "ID");
                // The "Any" option posts an empty FundFrom, which the query branch drops from the
                // filter map. The previously chosen value is marked selected by comparing the
                // integer parameter with 0 and with 1.
                appendFieldRow(outputSb, session, translate(session, "Source"),
                        "<select class=\"form-control\" name=\"FundFrom\"><option value=\"\">" + translate(session, "Any") + "</option>"
                        + "<option value=\"0\" " + (isPresent(ApplicationHelper.getParameter(request, "FundFrom")) && getIntParam(request, "FundFrom") == 0 ? "selected" : "") + ">" + translate(session, "CASH") + "</option>"
                        + "<option value=\"1\" " + (isPresent(ApplicationHelper.getParameter(request, "FundFrom")) && getIntParam(request, "FundFrom") == 1 ? "selected" : "") + ">" + translate(session, "BANK") + "</option>"
                        + "     </select>");

                ApplicationHelper.appendTextInputWithValue(outputSb, session, "Beneficiary", isPresent(ApplicationHelper.getParameter(request, "Beneficiary")) ? getStringParam(request, "Beneficiary") : "", translate(session, "Beneficiary"));

                ApplicationHelper.appendTextInputWithValue(outputSb, session, "Purpose", isPresent(ApplicationHelper.getParameter(request, "Purpose")) ? getStringParam(request, "Purpose") : "", translate(session, "Purpose"));
                // The user picker posts UserID, which the query branch applies only when the
                // session has the permission that allows viewing other users' expenses.
                ApplicationHelper.appendUserPicker(outputSb, session, "userpicker", "UserID", isPresent(ApplicationHelper.getParameter(request, "UserID")) ? getStringParam(request, "UserID") : "", translate(session, "Registered By") + "(" + translate(session, session.getIdLabel()) + "-ID)", new String[0]);

                // The status filter is offered only when approval mode is 0, the same condition
                // under which the table shows the approval columns. Its values 1, 0 and -1 match
                // the Approved states drawn in the rows.
                if (session.getApprovalMode() == 0) {
                    appendFieldRow(outputSb, session, translate(session, "Approval Status"), "<select class=\"form-control\" name=\"Status\"> "
                            + "\t        <option value=\"\">" + translate(session, "Any") + "</option>"
                            + "<option value=\"1\" " + (isPresent(ApplicationHelper.getParameter(request, "Status")) && getIntParam(request, "Status") == 1 ? " selected" : "") + " >" + translate(session, "Approved") + "</option>"
                            + "<option value=\"0\" " + (isPresent(ApplicationHelper.getParameter(request, "Status")) && getIntParam(request, "Status") == 0 ? " selected" : "") + " >" + translate(session, "Pending") + "</option>"
                            + "<option value=\"-1\"   " + (isPresent(ApplicationHelper.getParameter(request, "Status")) && getIntParam(request, "Status") == -1 ? " selected" : "") + "  >" + translate(session, "Canceled") + "</option>"
                            + "     </select>");
                }


                appendLocationPicker(outputSb, session, db, scriptName);

                writeFormFields(outputSb, session, scriptName);
                break;
        }
        // Every branch ends here, where the collected markup, the translated page title and rpMode
        // go to the shared renderer, which gets rpMode to decide how to present HTML or XML
        // output.
        ApplicationHelper.renderPage(request, response, db, session, translate(session, "View Expenses"), outputSb, rpMode);
    }

    // Replaces the five characters that are special in HTML and XML attributes with entities, for
    // example "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;"; a null input returns null, and the
    // builder is sized to the input length as a starting capacity.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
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

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Fin_ExpenseView";
    }
}
