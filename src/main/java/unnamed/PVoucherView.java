/*
 * Serves the payment voucher listing page, choosing its output from the rpMode request parameter.
 * For modes 1, 2 and 3, renderPage reads optional filter parameters into a map, builds one SQL
 * query from them with SqlBuilder and the date-range parts, and walks the result once. Each
 * voucher becomes an HTML table row or an XML Result element in a shared StringBuilder, while
 * amounts are summed per currency. In HTML mode, users with approval rights also get a script and
 * a batch approve/cancel form tied to per-row checkboxes. Modes other than 1 to 5 write the filter
 * form, and the finished buffer goes to PageUtils.renderPage.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import static unnamed.PageUtils.*;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers both the bare path and the .jsp path, so links written as PVoucher_View.jsp
 * reach this class as well.
 */
@WebServlet (name = "PVoucher_View", urlPatterns = { "/PVoucher_View", "/PVoucher_View.jsp" })
public class PVoucherView extends ApplicationServlet
{

    // The whole page body is built into c before one call to PageUtils.renderPage at the end;
    // every branch only appends, so the order of appends below is the order of the output.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
    {
        // Access is checked before any request parameter is read or any query is built.
        checkAccess(request, response, session, db);
        checkAccess(request, session, db, "158", true);

        // The script name prefixes element ids, CSS classes and JavaScript function names written
        // below, so the row checkboxes, the script and the batch form all refer to the same
        // prefixed names.
        String prefix = getScriptName(request);
        StringBuilder c = new StringBuilder();
        // rpMode selects the output: 1 renders the HTML table, 2 renders XML, anything else shows the filter form
        int rpMode = getIntParam(request, "rpMode");
        // Modes 1, 2 and 3 share one case: all three read the filters and run the query, but only
        // 1 and 2 append table or XML text; 4 and 5 append nothing.
        switch (rpMode)
        {
        case 2:
        case 1:
        case 3:

            String d1 = getStartDate(request, session);
            String d2 = getStopDate(request, session);
            String lid = getDefaultLocationId(request, session, db);
            int currencyOption = getCurrencyOption(request);
            getExtraColumns(currencyOption);

            String pmodec = null;
            String customer_id, supplier_id, purpose, userpicker, pmode, categorypick, subcategory, receiver, approved;
            // DateObject names which date the query filters on; it defaults to Date, and the
            // filter form offers Date, DateRegistered or -1.
            String DateObject = "Date";

            if (isNotBlank(getParam(request, "DateObject")))
                DateObject = getParamValue(request, "DateObject");

            // With -1 the dates become empty, so the isNotBlank checks further down leave
            // startDate and stopDate out of the filter map, while DateObject itself still goes in
            // as -1.
            if (DateObject.equalsIgnoreCase("-1"))
            {
                d1 = "";
                d2 = "";
            }

            // Each optional filter below falls back to an empty string when its parameter is not
            // set, and empty values are left out of filterfields later.
            if (isSet(getParam(request, "SupplierID")))
                supplier_id = getParamValue(request, "SupplierID");
            else
                supplier_id = "";

            // The customer parameter name comes from the session; the same name is used for the
            // form's customer picker and for reading the customer column of each row.
            if (isSet(getParam(request, session.getCustomerIdField())))
                customer_id = getParamValue(request, session.getCustomerIdField());
            else
                customer_id = "";

            if (isSet(getParam(request, "Purpose")))
                purpose = getParamValue(request, "Purpose");
            else
                purpose = "";

            if (isSet(getParam(request, "UserID")))
                userpicker = getParamValue(request, "UserID");
            else
                userpicker = "";

            if (isSet(getParam(request, "Mode")))
                pmode = getParamValue(request, "Mode");
            else
                pmode = "";

            // PMode is reduced to a comparison suffix: 0 gives =0 and any other number gives =!0.
            // When PMode is absent, pmodec stays null rather than empty.
            if (isSet(getParam(request, "PMode")))
            {
                if (getParamInt(request, "PMode") == 0)
                {
                    pmodec = "=0";
                }
                else
                {
                    pmodec = "=!0";
                }
            }
            if (isSet(getParam(request, "CategoryID")))
                categorypick = getParamValue(request, "CategoryID");
            else
                categorypick = "";
            if (isSet(getParam(request, "SubCategoryID")))
                subcategory = getParamValue(request, "SubCategoryID");
            else
                subcategory = "";
            if (isSet(getParam(request, "Receiver")))
                receiver = getParamValue(request, "Receiver");
            else
                receiver = "";

            if (isSet(getParam(request, "Status")))
                approved = getParamValue(request, "Status");
            else
                approved = "";

            // Only non-blank filters are added, so pvoucherListQuery receives just the keys the
            // user set, plus the fixed CustomerID_Field and orderby entries.
            Map<String, String> filterfields = new HashMap<String, String>();
            if (isNotBlank(lid))
                filterfields.put("LocationID", lid);

            // The session's location list is passed alongside the single chosen location id, as a
            // separate key.
            if (isNotBlank(session.locationIds))
                filterfields.put("LocationIDs", session.locationIds);

            if (isNotBlank(categorypick))
                filterfields.put("CategoryID", categorypick);

            if (isNotBlank(subcategory))
                filterfields.put("SubCategoryID", subcategory);

            if (isNotBlank(userpicker))
                filterfields.put("UserID", userpicker);

            if (isNotBlank(supplier_id))
                filterfields.put("SupplierID", supplier_id);

            if (isNotBlank(customer_id))
                filterfields.put("CustomerID", customer_id);
            // Added unconditionally, unlike the other keys, so the query builder is always told
            // which column holds the customer id.
            filterfields.put("CustomerID_Field", session.getCustomerIdField());

            if (isNotBlank(pmode))
                filterfields.put("Mode", pmode);

            if (isNotBlank(pmodec))
                filterfields.put("PMode", pmodec);

            if (isNotBlank(receiver))
                filterfields.put("Receiver", receiver);

            if (isNotBlank(approved))
                filterfields.put("Approved", approved);

            if (isNotBlank(purpose))
                filterfields.put("Purpose", purpose);

            if (isNotBlank(d1))
                filterfields.put("startDate", d1);

            if (isNotBlank(d2))
                filterfields.put("stopDate", d2);

            if (isNotBlank(DateObject))
                filterfields.put("DateObject", DateObject);

            // banks stays null unless this is HTML output outside multi-branch mode; the row code
            // reads it only under the same two conditions, because the bank cell is written only
            // in mode 1 and left empty when multiBranch is set.
            Map<Integer, String> banks = null;
            if (rpMode == 1 && !session.multiBranch) //no multi-branch
            {
                QueryResult rs = db.query("SELECT `ID`, `BankName`,`AccName`,`AccNumber` FROM `bankacc` ");
                banks = new HashMap<Integer, String>();
                while (rs.next())
                {
                    // Each account is keyed by its ID and labelled as account number, bank name
                    // and account name joined by " - ".
                    banks.put(rs.getInt("ID"),
                        rs.getString("AccNumber") + " - " + rs.getString("BankName") + " - " + rs.getString("AccName"));
                }
                rs.close();
            }

            // orderby is fixed at 1 for every request, whatever filters are set.
            filterfields.put("orderby", "1");
            QueryParts dateparts = getDateRangeParts(request, session);

            // The date-range columns are placed before the list query's text, and the tail from
            // the same dateparts object is appended after it; allSQL is also what the page
            // navigation helpers receive.
            String strSQL = "SELECT " + dateparts.getColumns() + SqlBuilder.pvoucherListQuery(session.getSettingValue("ExpenseEditLimit"), filterfields);
            String allSQL = strSQL + " " + dateparts.tail;
            QueryResult rs = db.query(allSQL);


            // i counts the rows written and supplies the XML SN attribute and the Total Records
            // figure; tbl_toggle flips between 0 and 1 on each row.
            int i = 0, tbl_toggle = 0;
            if (rpMode == 1 )
            {
                String mtable = "";


                mtable += "<div  class=\"scrolldiv table-responsive\">";
                mtable += "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >";

                // Header cells follow the order in which each row appends its cells: ID, the two
                // dates, Amount (written inside the currency switch), Mode through Reg. By, the
                // optional location column, then the optional four approval columns. Changing one
                // side without the other shifts the columns.
                mtable += "<thead><tr>";
                mtable += "<th class=\"notaggregateable\" st=\"1\">" + "ID" + "</th>";
                mtable += "<th st=\"3\">" + translate(session, "Date") + "</th>";
                mtable += "<th st=\"4\">" + translate(session, "Date Written") + "</th>";

                mtable += "<th class=\"aggregateable\" st=\"2\">" + translate(session, "Amount") + "</th>";
                mtable += "<th st=\"0\">" + translate(session, "Mode") + "</th>";
                mtable += "<th st=\"1\" >" + translate(session, "Bank Account") + "</th>";
                mtable += "<th st=\"0\">" + translate(session, "Category") + "</th>";
                mtable += "<th st=\"0\">" + translate(session, "Payment Made By") + "</th>";
                mtable += "<th st=\"0\">" + translate(session, "Receiver") + "</th>";
                mtable += "<th st=\"0\">" + translate(session, "Purpose") + "</th>";
                mtable += "<th st=\"5\">" + translate(session, "Reg. By") + "</th>";
                // The location column appears only when multi-location mode is 1, and the row code
                // tests the same setting before writing its location cell.
                mtable += session.getMultiLocationMode() == 1
                    ? ("<th title='" + translate(session, session.getLocationLabel()) + "' st=\"1\">" + translate(session,
                        "Loc") + "</th>") : "";
                // The four approval columns appear only when PVoucherAutoApproved is 0, the same
                // condition that guards each row's approval cells.
                mtable += session.getIntSetting("PVoucherAutoApproved") == 0 ? ""
                    + "<th st=\"0\">" + translate(session, "Status") + "</th>"
                    + "<th st=\"1\">" + translate(session, "App. By") + "</th>"
                    + "<th st=\"3\">" + translate(session, "Date Approved") + "</th>"
                    + "<th st=\"0\">" + translate(session, "Comment") + "</th>"
                    + "" : "";
                mtable += "</tr>";
                mtable += "</thead>";
                mtable += "<tbody>";
                appendHtml(c, mtable);
            }
            if (rpMode == 2)
            {
                // The XML output opens a data element holding page navigation for the same SQL and
                // the multi-location mode in MO; it is closed after the totals.
                appendHtml(c, "<data>" + pageNavXml(session, db, dateparts, allSQL) + "<MO>" + session.getMultiLocationMode() + "</MO>");
            }
            int i_edit = 0;
            // Approval checkboxes need right 226 and a PVoucherAutoApproved value other than 1.
            int autoAppoved = session.getIntSetting("PVoucherAutoApproved") == 1 ? 1 : 0;
            int i_approve = 0;
            if (session.hasRight(226) && autoAppoved == 0)
            {
                i_approve = 1;
            }

            // Right 159 allows cancelling; each row narrows this further through Editable and its
            // location when computing i_del.
            if (session.hasRight(159))
            {
                i_edit = 1;
            }
            // Totals are keyed by currency id; in converted mode every row lands under key 0.
            Map<Integer, CurrencyTotals> totalsByCurrency = new HashMap<>();
            while (rs.next())
            {
                if (tbl_toggle == 1)
                {
                    tbl_toggle = 0;
                }
                else
                {
                    tbl_toggle = 1;
                }
                i++;
                // the voucher may be cancelled by an editor of its own location, or by one who sees all locations
                int i_del = i_edit == 1 && rs.getInt("Editable") == 1 && (rs.getInt("LocationID") == session.getLocationId()
                    || session.isAllLocations()) ? 1 : 0;




                //----------------------------------------------------------------------
                // OUTPUT ROWS
                //----------------------------------------------------------------------

                if (rpMode == 1) //html - bootstrap
                {
                    // The HTML row starts with the ID, print link, optional cancel link and the
                    // two date cells. The amount cell comes from the currency switch, and the
                    // remaining cells come after it.
                    String otr = "<tr>";
                    // The print link opens PVoucher_Printer.jsp for this ID in a popup; the cancel
                    // link to PVoucher_Del.jsp is added only when i_del is 1.
                    otr += "<td>" + rs.getString("ID") + ""
                        + "<a  onclick=\"loadPrintPop('PVoucher_Printer.jsp?_durl=1&ID=" + rs.getString("ID") + "','" + "Print Payment Voucher" + ":" + rs.getString("ID") + "')\" title=\"" + translate(session, "Print Payment Voucher") + " with ID:" + rs.getString("ID") + "\">"
                        + "<i class=\"taskicon fa fa-print\"  />"
                        + "                         </a>"
                        + ((i_del != 1) ? "" : ("                   <a href=\"PVoucher_Del.jsp?t=1&ID=" + rs.getString("ID") + "\" title=\"" + translate(session, "Cancel this Payment Voucher") + "\">"
                        + "                   <i class=\"taskicon red fa fa-times \"  />" + "                   </a>"))
                        + "</td>";

                    // The first date cell combines Date with the registration time; the second
                    // joins DateRegistered and DateRegistered_ into one date-time.
                    otr += "\t\t<td>" + formatDateRange(session.m, session.getTimeFormat(), rs.getString("Date"), rs.getString("DateRegistered_")) + "</td>\t\n";
                    otr += "<td>" + formatDateTime(session.m, session.getTimeFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "</td>\t\t\t\n";
                    appendHtml(c, otr);
                }
                if (rpMode == 2) //xml
                {
                    // The Result element is opened here and left unclosed: the currency switch
                    // adds the Currency and Amount attributes, and the self-closing tag is
                    // appended after the remaining columns.
                    String otr = "<Result SN=\"" + i + "\" ";
                    otr += "ID=\"" + rs.getString("ID") + "\" ";
                    otr += "Date=\"" + formatDateRange(session.m, session.getTimeFormat(), rs.getString("Date"), rs.getString("DateRegistered_")) + "\" ";
                    otr += "DateRegistered=\"" + formatDateTime(session.m, session.getTimeFormat(), rs.getString("DateRegistered") + " " + rs.getString("DateRegistered_")) + "\" ";
                    // Free-text fields pass through encodeText, so quotes and angle brackets in
                    // them are written as entities inside the attribute, while ids and flags are
                    // written as returned.
                    otr += "OfficeLocation=\"" + encodeText(rs.getString("OfficeLocation")) + "\" ";
                    otr += "LocationID=\"" + rs.getString("LocationID") + "\" ";
                    otr += "PaymentMadeBy=\"" + encodeText(rs.getString("PaymentMadeBy")) + "\" ";
                    otr += "UserID=\"" + rs.getString("UserID") + ": " + encodeText(session.getUserName(rs.getInt("UserID"))) + "\" ";
                    otr += "Mode=\"" + rs.getString("Mode") + "\" ";
                    otr += "SubCategory=\"" + encodeText(rs.getString("SubCategory")) + "\" ";
                    otr += "Receiver=\"" + encodeText(rs.getString("Receiver")) + "\" ";
                    otr += "Purpose=\"" + encodeText(rs.getString("Purpose")) + "\" ";
                    otr += "Deletable=\"" + i_del + "\" ";
                    otr += "Approved=\"" + rs.getString("Approved") + "\" ";
                    otr += "ApprovedBy=\"" + encodeText(rs.getString("ApprovedBy")) + "\" ";
                    otr += "DateApproved=\"" + formatDateTime(session.m, session.getTimeFormat(), rs.getString("DateApproved")) + "\" ";
                    otr += "Comment=\"" + encodeText(rs.getString("Comment")) + "\" ";
                    appendHtml(c, otr);
                }
                // currency and rate feed the running totals: converted mode keeps currency 0 and
                // takes the row's ToGCRate, while the original mode keeps rate 1 and takes the
                // row's Currency.
                int currency = 0;
                float rate = 1;
                switch (currencyOption)
                {
                // Example: an Amount of 100 with ToGCRate 1.5 prints 150 under the session
                // currency code and adds 150 to the total under key 0.
                case 1: // converted with ToGCRate

                    if (rpMode == 1) //html - bootstrap
                    {
                        String otr = "<td>" + formatCurrency(rs.getDouble("Amount") * rs.getFloat("ToGCRate"),
                            session.getCurrencyCode()) + "</td>" + "";
                        appendHtml(c, otr);
                    }
                    if (rpMode == 2) //xml
                    {
                        String otr = "Currency=\"" + session.getCurrencyCode() + "\" ";
                        otr += "Amount=\"" + formatDecimal(rs.getDouble("Amount") * rs.getFloat("ToGCRate"), 2) + "\" ";
                        appendHtml(c, otr);
                    }
                    rate = rs.getFloat("ToGCRate");
                    break;

                // Any currencyOption other than 1 shows the stored amount under the name of the
                // row's own currency.
                default: // Original Currency
                    if (rpMode == 1) //html - bootstrap
                    {
                        String otr = "<td>" + formatCurrency(rs.getDouble("Amount"),
                            session.getCurrencyName(rs.getInt("Currency"))) + "</td>" + "";
                        appendHtml(c, otr);
                    }
                    if (rpMode == 2) //xml
                    {
                        String otr = "Currency=\"" + session.getCurrencyName(rs.getInt("Currency")) + "\" ";
                        otr += "Amount=\"" + formatDecimal(rs.getDouble("Amount"), 2) + "\" ";
                        appendHtml(c, otr);
                    }


                    currency = rs.getInt("Currency");
                }
                // The first row of a currency creates its totals entry, and later rows add to it.
                // Example in original-currency mode: rows of 100 and 40 in currency 3 and 25 in
                // currency 5 give totals of 140 for 3 and 25 for 5.
                CurrencyTotals totals = totalsByCurrency.get(currency);
                if (totals == null)
                {
                    totals = new CurrencyTotals(currency);
                    totalsByCurrency.put(currency, totals);
                }
                // Slot 2 of the totals holds the amount; the same slot is read when the totals are
                // written after the loop.
                totals.add(2, rs.getDouble("Amount") * rate);

                // Remaining columns
                if (rpMode == 1) //html - bootstrap
                {
                    // Mode 0 shows CASH, 1 shows BANK TRANSFER and any other value shows CHEQUE,
                    // matching the 0, 1 and 2 options in the filter form.
                    String otr = "<td>" + ((rs.getInt("Mode") == 0) ? translate(session, "CASH") : (rs.getInt(
                        "Mode") == 1) ? translate(session, "BANK TRANSFER") : "CHEQUE") + "</td>";
                    // The bank cell is empty in multi-branch mode or when BankAccID is 0 or
                    // negative; otherwise its label comes from the banks map loaded before the
                    // query.
                    otr += "<td>" + (session.multiBranch || rs.getInt("BankAccID") <= 0 ? "" : banks.get(
                        rs.getInt("BankAccID"))) + "</td>";
                    // When category and subcategory are equal ignoring case, only one is shown;
                    // otherwise they are joined as Category - SubCategory.
                    otr += "<td>" + (rs.getString("Category").equalsIgnoreCase(rs.getString("SubCategory"))
                        ? encodeText(rs.getString("Category")) : encodeText(rs.getString("Category")) + " - " + encodeText(rs.getString("SubCategory")))
                        + "</td>";
                    otr += "<td>" + encodeText(rs.getString("PaymentMadeBy")) + "</td>";
                    // A positive SupplierID makes the receiver a link to the supplier's details;
                    // otherwise the link goes to the customer details, using the id read from the
                    // session's customer id column.
                    otr += "<td>" + (rs.getInt("SupplierID") > 0
                        ? "<a  href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\""
                            + translate(session, session.getSupplierLabel()) + " " + translate(session, "Details with")
                            + " ID:" + rs.getString("SupplierID")
                            + "\">"
                        : ("<a href=\"Cust_Details.jsp?_durl=1&ID=" + rs.getString(session.getCustomerIdField())
                            + "\" title=\"Details of " + session.getCustomerLabel() + " with ID:"
                            + rs.getString(session.getCustomerIdField()) + "\">")) + ""
                        + encodeText(rs.getString("Receiver")) + "</a>" + "</td>";
                    otr += "<td>" + encodeText(rs.getString("Purpose")) + "</td>";
                    otr += "<td>" + rs.getString("UserID") + ": " + encodeText(session.getUserName(rs.getInt("UserID"))) + "</td>";
                    otr += session.getMultiLocationMode() == 1
                        ? ("<td>" + rs.getString("LocationID") + " : " + encodeText(rs.getString("OfficeLocation")) + "</td>" + "")
                        : "";
                    // Approved 1 shows a check. Approved 0 shows a pending icon and, for
                    // approvers, a checkbox whose value is the voucher ID and whose handler is the
                    // prefixed function emitted after the table. Approved -1 shows a cancelled
                    // icon.
                    otr += session.getIntSetting("PVoucherAutoApproved") == 0 ? ""
                        + "<td>" + ((rs.getInt("Approved") == 1)
                            ? "<i class=\"taskicon green fa fa-check \"" + " alt=\"Approved\"" + "/>" : "")
                        + ((rs.getInt("Approved") == 0)
                            ? "<i class=\"taskicon pending fa fa-exclamation-triangle\" />" + ((i_approve == 1)
                                ? ("<input class=\"" + prefix + "pvoucherapprover acc\" value=\"" + rs.getString("ID")
                                    + "\"  cbig=\"1\" type=\"checkbox\" onchange=\"" + prefix
                                    + "PVoucherIDS_update(this.checked,this.value)\"  />") : "")
                            + "                          </a>             "
                            : "")
                        + ((rs.getInt("Approved") == -1)
                            ? "<i class=\"taskicon red fa fa-times-circle \"  />" : "") + ""
                        + "</td>"
                        + "                   <td>" + encodeText(rs.getString("ApprovedBy")) + "</td>"
                        + "<td>" + formatDateTime(session.m, session.getTimeFormat(), rs.getString("DateApproved")) + "</td>"
                        + "<td>" + encodeText(rs.getString("Comment")) + "</td>"
                        + "" : "";
                    appendHtml(c, otr);
                    otr = "</tr>";
                    appendHtml(c, otr);
                }
                if (rpMode == 2) // xml
                {
                    // Closes the Result element opened at the start of this row.
                    appendHtml(c, " />\t");
                }
            }
            rs.close();

            if (rpMode == 1) //html - bootstrap
            {
                // After the rows, the table is closed and followed by page navigation and the
                // record count.
                appendHtml(c, "</tbody></table></div>");

                appendHtml(c, pageNavHtml(session, db, dateparts, allSQL));
                appendHtml(c,
                    buildTotalsHeader(session, dateparts, translate(session, "Total") + " " + translate(session,
                        "Records"),
                        formatNumber(i)));
            }
            if (rpMode == 2) //xml
            {
                appendHtml(c, "<Totals Currency=\"" + "" + "\" Name=\"Total Records\" Value=\""
                    + formatNumber(i) + "\"/>");
            }
            // Each currency's total is written as an HTML header or an XML Totals element; HashMap
            // iteration gives no fixed order among currencies. Each entry is reset after output
            // and the map is cleared.
            totalsByCurrency.forEach((currency, totals1) ->
            {
                if (rpMode == 1) //html - bootstrap
                {
                    appendHtml(c,
                        buildTotalsHeader(session, translate(session, "Total"), formatCurrency(totals1.getTotal(2),
                            session.getCurrencyName(totals1.getCurrencyId()))));
                }
                if (rpMode == 2) //xml
                {
                    appendHtml(c,
                        "<Totals" + "    Name=\"Total\" " + " Currency=\""
                            + session.getCurrencyName(totals1.getCurrencyId())
                            + "\" " + " Value=\"" + formatDecimal(totals1.getTotal(2), 2) + "\"/> \n");
                }
                totals1.reset();
                totals1 = null;
            });
            totalsByCurrency.clear();
            // Closes the data element opened before the rows.
            if (rpMode == 2) //xml
                appendHtml(c, "</data>");
            // The batch approval block is written only for HTML output when the user may approve.
            if (rpMode == 1 && i_approve == 1)
            {
                // PVoucherIDS holds the ticked ids, each wrapped in commas. Ticking 5 then 7 gives
                // ,5,,7,; unticking 5 removes the first ,5, and leaves ,7,. The form starts
                // hidden, is hidden again when the lookup yields an empty string and is shown
                // otherwise. grantall and denyall tick or untick every prefixed checkbox through
                // the same function.
                appendHtml(c,
                    "<script> "
                        + "                    function " + prefix + "PVoucherIDS_update(isticked,val)\n"
                        + "                    {\n"
                        + "                     if(isticked) $$('" + prefix + "PVoucherIDS').value+=\",\"+val+\",\";\n"
                        + "                     else $$('" + prefix + "PVoucherIDS').value=$$('"
                        + prefix + "PVoucherIDS').value.replace(\",\"+val+\",\",\"\");\n"
                        + "                     if($$$('" + prefix + "PVoucherIDS')==\"\") $(\"#"
                        + prefix
                        + "PVoucherIDS_form\").hide();\n"
                        + "                     else $(\"#" + prefix + "PVoucherIDS_form\").show();\n"
                        + "                    }\n"
                        + "  function " + prefix + "grantall()\n"
                        + " {\n"
                        + " $('." + prefix + "pvoucherapprover').each(function(){ this.checked=true; "
                        + prefix + "PVoucherIDS_update(true,this.value);});\n"
                        + " }\n"
                        + "  function " + prefix + "denyall()\n"
                        + " {\n"
                        + " $('." + prefix + "pvoucherapprover').each(function(){ this.checked=false; "
                        + prefix + "PVoucherIDS_update(false,this.value);});\n"
                        + " }\n"
                        + "" + "</script>"
                        + "<p style='float:right;'> <a onclick=\"" + prefix + "grantall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\" checked=\"checked\" disabled=\"disabled\" />Check All</a> &nbsp;&nbsp;&nbsp; <a onclick=\""
                        + prefix + "denyall()\" ><input  cbig=\"1\" type=\"checkbox\" class=\"inline\"  disabled=\"disabled\" />Uncheck All</a></p>" + ""
                        + "<form method=\"post\" \n"
                        + "   id=\"" + prefix + "PVoucherIDS_form\" "
                        + "   action=\"PVoucher_BatchUpdate.jsp\" " + "   rpMode=\"5\" "
                        + "  class=\"noformupdatedcheck  selected_record_form hideonprint m10\" style=\"display:none;\">"
                        + ""
                );
                // Hidden session fields are written inside the form opened above, before the
                // hidden PVoucherIDS input that the script fills in.
                writeHiddenSession(c, prefix, session);
                appendHtml(c, "<hr/>"
                    + "<input type=\"hidden\" id=\"" + prefix + "PVoucherIDS\" "
                    + "name=\"PVoucherIDS\" " + "style=\"display:none\" />"
                    + "<h3 class=\"view_totals\">"
                    + translate(
                    session,
                    "With Selected/Checked")
                    + "</h3>");

                // Type 1 approves and -1 cancels the selected vouchers, the same values the Status
                // filter uses for Approved and Canceled.
                writeField(c, session, "Approve/Cancel",
                    "<select name=\"Type\" class=\"form-control\">"
                        + "<option value=\"1\">" + translate(session,
                        "Approve") + "</option>"
                        + "<option value=\"-1\">" + translate(session,
                        "Cancel") + "</option>"
                        + "</select>");
                // The comment textarea has 3 rows and a maxlength of 150.
                writeTextareaField(c, session, "Comment", "",

                    translate(session, "Write your Comment"), null, true, "rows", "3", "maxlength", "150");

                // The submit button and closing tag end the form opened above, which posts Type,
                // Comment and PVoucherIDS to PVoucher_BatchUpdate.jsp.
                appendHtml(c, "<label class='pull-right'> <input name=\"\" class=\"btn btn-primary\" type=\"submit\" value=\"Batch Update\" /></label>  "
                    + "\n<hr/></form>");

            }

            break;

        default:
            // The filter fields use the parameter names the listing branch reads: DateObject,
            // Status, Mode, SupplierID, the customer id field, Receiver, Purpose and UserID.
            // autosubmit is passed as 1 when that parameter is non-blank.
            writeFormHeader(c, session, prefix,
                "autosubmit", isNotBlank(getParam(request, "autosubmit")) ? "1" : "");

            writeHiddenFields(request, c, session);
            // The Date radio is checked on every display, whatever DateObject the request held;
            // choosing -1 makes the listing ignore the dates.
            writeField(c, session, translate(session, "Date") + " " + translate(session, "parameter") + " " + translate(session, "to") + " " + translate(session, "use"),
                ""
                    + "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"Date\" "
                    + " checked " + "   />" + translate(session, "Value") + " " + translate(session, "Date") + ""
                    + " " + " &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" "
                    + "value=\"DateRegistered\" " + " />" + translate(session, "Date") + " " + translate(
                    session, "Written") + " \n"
                    + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\" "
                    + " /> "
                    + translate(session, "None") + "/" + translate(session, "Ignore") + " " + translate(session,
                    "Date") + " \n"

                    + "\t\t\n"

            );
            writeDateFields(c, session, prefix);
            writeLocationSelect(c, session,
                isSet(getParam(request, "LocationID")) ? getParamValue(request, "LocationID") : "");

            // The Status filter is offered only when PVoucherAutoApproved is 0; each option is
            // marked selected when the request's Status equals its value.
            if (session.getIntSetting("PVoucherAutoApproved") == 0)
                writeField(c, session, translate(session, "Approval Status"),
                    "<select class=\"form-control\" name=\"Status\"> " + "\t        <option value=\"\">" + translate(
                        session,
                        "Any") + "</option>"
                        + "<option value=\"1\" " + ((isSet(getParam(request, "Status")) && getParamInt(request,
                        "Status") == 1) ? " selected" : "") + " >" + translate(session,
                        "Approved") + "</option>"
                        + "<option value=\"0\" " + ((isSet(getParam(request, "Status")) && getParamInt(request,
                        "Status") == 0) ? " selected" : "") + " >" + translate(session,
                        "Pending") + "</option>"
                        + "<option value=\"-1\"   " + ((isSet(getParam(request, "Status")) && getParamInt(
                        request,
                        "Status") == -1) ? " selected" : "") + "  >" + translate(session,
                        "Canceled") + "</option>"
                        + "     </select>"
                );
            // Options 0, 1 and 2 match the CASH, BANK TRANSFER and CHEQUE mapping in the rows; the
            // option equal to the request's Mode is preselected.
            writeField(c, session, translate(session, "Payment Mode"),
                "<select class=\"form-control\" name=\"Mode\">" + "<option value=\"\">" + translate(session,
                    "Any") + "</option>"
                    + "<option value=\"0\" " + (isSet(getParam(request, "Mode")) && getParamInt(request,
                    "Mode") == 0 ? "selected" : "") + ">" + translate(session, "CASH") + "</option>"
                    + "<option value=\"1\" " + (isSet(getParam(request, "Mode")) && getParamInt(request,
                    "Mode") == 1 ? "selected" : "") + ">" + translate(session, "BANK TRANSFER") + "</option>"
                    + "<option value=\"2\" " + (isSet(getParam(request, "Mode")) && getParamInt(request,
                    "Mode") == 2 ? "selected" : "") + ">" + translate(session, "CHEQUE") + "</option>"
                    + "     </select>");

            // Pickers and text fields are prefilled from the request when their parameter is set,
            // so a redisplayed form keeps the earlier choices.
            writePicker(c, session, "supplierpicker", "SupplierID",
                isSet(getParam(request, "SupplierID")) ? getParamValue(request, "SupplierID") : "",
                translate(session, session.getSupplierLabel()));
            writePicker(c, session, session.getCustomerPickerName(), session.getCustomerIdField(),
                isSet(getParam(request, session.getCustomerIdField())) ? getParamValue(request, session.getCustomerIdField()) : "",
                translate(session, session.getCustomerLabel()));

            writeTextField(c, session, "Receiver",
                (isSet(getParam(request, "Receiver")) ? getParamValue(request, "Receiver") : ""),
                translate(session, "Receiver"));

            writeTextField(c, session, "Purpose",
                (isSet(getParam(request, "Purpose")) ? getParamValue(request, "Purpose") : ""),
                translate(session, "Purpose"));
            writePicker(c, session, "userpicker", "UserID",
                isSet(getParam(request, "UserID")) ? getParamValue(request, "UserID") : "",
                translate(session, "Prepared By") + "(" + translate(session, session.getUserLabel()) + "-ID)");

            writeRecordFilter(c, session, db, prefix);
            writeRowEnd(c, session, prefix);
            break;
        // Modes 5 and 4 append nothing, so the page renderer receives an empty body.
        case 5:
            break;
        case 4:
            break;
        }


        // The finished buffer, the translated title and the mode go to the shared page renderer in
        // one call.
        PageUtils.renderPage(request, response, db, session, translate(session, "View Payment Vouchers"), c, rpMode);


    }

    // Replaces the five characters that can open a tag, start an entity or close a quoted
    // attribute. For example, a<"b" becomes a&lt;&quot;b&quot;. Each character is handled once, so
    // existing text "&amp;" becomes "&amp;amp;". Null is returned as null.
    private static String encodeText(String s)
    {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++)
        {
            char ch = s.charAt(k);
            switch (ch)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Returns the same name the servlet is registered under.
    @Override
    public String getServletInfo()
    {
        return "PVoucher_View";
    }
}
