/*
 * Serves the customer picker popup, and the request parameter rpMode chooses what it produces.
 * Modes 1 and 2 turn the search parameters into a filter map, run one paged customer query and
 * write the matches as an HTML table (mode 1) or as XML (mode 2). Mode 3 runs the same query but
 * writes no rows, and modes 4 and 5 write nothing. Any other mode writes the search form and, when
 * the user holds permission 3, a hidden quick registration form whose JavaScript handler turns a
 * created customer into a one-row result table. Every branch fills one StringBuilder, which is
 * handed to ApplicationHelper.renderPage at the end.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Customer picker popup: search form, result list (HTML table or XML) and quick registration form.
 */
@WebServlet(name = "Cust_PopJS", urlPatterns = {"/Cust_PopJS", "/Cust_PopJS.jsp"})
public class CustomerPopupServlet extends ApplicationServlet {

    // Runs the access and module-privilege checks before anything else, then branches on rpMode.
    // The element ids and CSS classes written here (custpop_*, custpopsearchform,
    // customerpopcontents, R_<ID>) are shared with the client script, so renaming one means
    // changing both sides.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "4,80", false);
        // The script name prefixes client ids such as <scriptName>responsetarget and
        // <scriptName>PriceDiscountPercent, so the generated JavaScript can find the elements this
        // servlet writes.
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder htmlOut = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                // Modes 1 to 3 share the filter gathering and the query; only modes 1 and 2 write
                // output for the rows.
                String vCustID = "", vCustName = "", vCompanyName = "", vMobileNumber = "", vEmail = "", vAddress = "", vState_Region = "", vCountry = "", LocationID = "", vLastTransDate = "";
                // When customers are tied to locations, the location from loadSettings becomes a
                // filter, so the list only shows that location's customers.
                if (session.getSettingInt("CustomerAttachedToLocation") == 1) {
                    LocationID = ApplicationHelper.loadSettings(request, session, db);
                }
                // Each search parameter falls back to an empty string, and empty values are left
                // out of the filter map further down.
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "ID"))) {
                    vCustID = ApplicationHelper.getParamValue(request, "ID");
                } else {
                    vCustID = "";
                }
                String vCustIDs = "";
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "IDS"))) {
                    vCustIDs = ApplicationHelper.getParamValue(request, "IDS");
                } else {
                    vCustIDs = "";
                }
                // A single ID typed into the IDS field is moved to the exact ID filter. For
                // example, IDS=15 becomes ID=15 with IDS cleared, while IDS=15,16 stays a list
                // filter.
                if (ApplicationHelper.isNotEmpty(vCustIDs) && !vCustIDs.contains(",")) {
                    vCustID = vCustIDs;
                    vCustIDs = "";
                }

                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "CustName"))) {
                    vCustName = ApplicationHelper.getParamValue(request, "CustName");
                } else {
                    vCustName = "";
                }
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "CompanyName"))) {
                    vCompanyName = ApplicationHelper.getParamValue(request, "CompanyName");
                } else {
                    vCompanyName = "";
                }
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Address"))) {
                    vAddress = ApplicationHelper.getParamValue(request, "Address");
                } else {
                    vAddress = "";
                }
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "State_Region"))) {
                    vState_Region = ApplicationHelper.getParamValue(request, "State_Region");
                } else {
                    vState_Region = "";
                }
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Country"))) {
                    vCountry = ApplicationHelper.getParamValue(request, "Country");
                } else {
                    vCountry = "";
                }
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Email"))) {
                    vEmail = ApplicationHelper.getParamValue(request, "Email");
                } else {
                    vEmail = "";
                }
                String vWebsite;
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "Website"))) {
                    vWebsite = ApplicationHelper.getParamValue(request, "Website");
                } else {
                    vWebsite = "";
                }
                if (ApplicationHelper.hasParam(ApplicationHelper.getParam(request, "MobileNumber"))) {
                    vMobileNumber = ApplicationHelper.getParamValue(request, "MobileNumber");
                } else {
                    vMobileNumber = "";
                }
                // In hotel mode a room code overrides any ID given so far with that room's current
                // customer. Only rows with CurrentCustomerID above 0 match, and if none match
                // vCustID keeps its earlier value.
                if (session.getHotelFlag() == 1 && ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "HotelRoomCode"))) {
                    String vHotelRoomCode = ApplicationHelper.getParamValue(request, "HotelRoomCode");
                    // The room code is passed through quoteSqlString before it is joined into the
                    // SQL literal.
                    QueryResult ht_rrs = db.executeQuery("select `CurrentCustomerID` from `ht_rooms` where `RoomCode`='" + quoteSqlString(vHotelRoomCode) + "' and `CurrentCustomerID`>0");
                    if (ht_rrs.next()) {
                        vCustID = ht_rrs.getString("CurrentCustomerID");
                    }
                    ht_rrs.close();
                }
                /* check if user has global access */
                String _flag_uid = "";
                // Without permission 80 the current user's id is added as a UserID filter. With
                // it, no user filter is applied.
                if (!session.hasPermission(80)) {
                    _flag_uid = session.getUserId() + "";
                }

                // Status is always "1". Every other key is set only when its value is non-empty,
                // so SqlBuilder.customerListQuery receives just the filters that were actually
                // supplied.
                Map map = new HashMap();
                map.put("Status", "1");
                if (ApplicationHelper.isNotEmpty(vCustID)) {
                    map.put("ID", vCustID);
                }
                if (ApplicationHelper.isNotEmpty(vCustIDs)) {
                    map.put("IDS", vCustIDs);
                }
                if (ApplicationHelper.isNotEmpty(vCustName)) {
                    map.put("CustName", vCustName);
                }
                if (ApplicationHelper.isNotEmpty(vCompanyName)) {
                    map.put("CompanyName", vCompanyName);
                }
                if (ApplicationHelper.isNotEmpty(vAddress)) {
                    map.put("Address", vAddress);
                }
                if (ApplicationHelper.isNotEmpty(vState_Region)) {
                    map.put("State_Region", vState_Region);
                }
                if (ApplicationHelper.isNotEmpty(vCountry)) {
                    map.put("Country", vCountry);
                }
                if (ApplicationHelper.isNotEmpty(vEmail)) {
                    map.put("Email", vEmail);
                }
                if (ApplicationHelper.isNotEmpty(vWebsite)) {
                    map.put("Website", vWebsite);
                }
                if (ApplicationHelper.isNotEmpty(vMobileNumber)) {
                    map.put("MobileNumber", vMobileNumber);
                }
                if (ApplicationHelper.isNotEmpty(LocationID)) {
                    map.put("LocationID", LocationID);
                }

                if (ApplicationHelper.isNotEmpty(_flag_uid)) {
                    map.put("UserID", _flag_uid);
                }

                String pointValueA = "";
                int pointValueB = 1, pointValueC = 0;
                // With the point system on, a PointValue column is put in front of the customer
                // columns. The setting is split on "=" and both parts are read by index, so it
                // must have the form B=C. For example, "100=5" gives (`PointBal`/100)*5, and a
                // balance of 250 yields 12.5. Unparsable parts become 0.
                if (session.getSettingInt("PointAccuSystem") == 1) {
                    String ptdisc = session.getSetting("PointToDiscountRate");
                    String[] ptdisca = ptdisc.split("=");
                    pointValueB = ApplicationHelper.parseIntOrZero(ptdisca[0]);
                    pointValueC = ApplicationHelper.parseIntOrZero(ptdisca[1]);
                    pointValueA = "(`PointBal`/" + pointValueB + ")*" + pointValueC + " as `PointValue`,";
                }
                // Paging is derived from the request and session. Its limitClause is applied to
                // the inner query, and the whole param object goes to pageNavXml in mode 2.
                QueryParts param = ApplicationHelper.createPaging(request, session);
                //handle custom fields
                String sql = "SELECT " + pointValueA + SqlBuilder.customerListQuery(map);
                // The custom-field helper appends extra SQL to the query and may also write to
                // htmlOut.
                sql += ApplicationHelper.buildCustomFieldQuery(4, null, request, htmlOut, session, db);
                String orderby = " order by `ID` desc";
                sql += orderby;
                sql += " " + param.limitClause;
                // The inner query picks one page of the newest matches (ID descending plus limit),
                // and the outer select re-sorts only that page by name. With a page size of 20,
                // the 20 newest customers are shown alphabetically. Sorting by name before the
                // limit would pick different customers.
                sql = " select * from (" + sql + ") as `sub` order by `CustName` asc ";
                QueryResult r = db.executeQuery(sql);
                int cnt = 0;
                // These hold either an empty string or "hide", and are used directly as CSS
                // classes. Permission 5 shows the financial columns and permission 49 shows the
                // edit column. In XML they are sent as CanFinInfo and CanEdit.
                String iscstfinancialescapable = session.hasPermission(5) ? "" : "hide";
                String iscstefitable = session.hasPermission(49) ? "" : "hide";
                String[] table_fields = null;
                String[] table_types = null;
                // Flag 33 decides whether any extra custom columns are listed. The HTML table
                // takes its layout from code 32 and the XML from code 31. af[0] holds field names
                // and af[1] their types, as parallel arrays indexed together.
                boolean istablefieldable = ApplicationHelper.isAnyCustFieldFlagged(33, null, request, htmlOut, session, db);
                if (rpMode == 1) {
                    // The header cells are in the same order as the row cells written below, and
                    // the picker script reads the hidden cells by position, so the two must change
                    // together. The st attribute goes on each header for the client-side table
                    // sorter.
                    ApplicationHelper.appendHtml(htmlOut, "<div  class=\"scrolldiv table-responsive\"><table class=\"customerpoptable advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustNameLabel()) + "</th>"
                            + "<th st=\"0\" class='" + ((session.getSettingInt("CustomerCoyNameUse") == 1) ? "" : "hide") + "'>" + ApplicationHelper.translate(session, session.getCoyNameLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Mobile") + "</th><th st=\"3\" class='hide'>" + ApplicationHelper.translate(session, "Last TransDate") + "</th><th st=\"2\" class='" + iscstfinancialescapable + "'>" + ApplicationHelper.translate(session, "Current Balance") + "</th><th st=\"2\" class='hide'>" + ApplicationHelper.translate(session, "Credit Limit") + "</th><th st=\"0\" class='hide'>" + ApplicationHelper.translate(session, "Address") + "</th>"
                            + "<th st=\"0\" class='hide'>" + ApplicationHelper.translate(session, "P/SDiscount Rates") + "</th><th st=\"0\" class='hide'>" + ApplicationHelper.translate(session, "Point Value") + "</th><th st=\"0\" class='hide'>" + ApplicationHelper.translate(session, "Amount Discount Rates") + "</th><th st=\"0\" class='hide'>" + ApplicationHelper.translate(session, "Price Discount Rate") + "</th>");
                    if (istablefieldable) {
                        String[][] af = ApplicationHelper.getCustFieldLayout(32, null, request, htmlOut, session, db);
                        table_fields = af[0];
                        table_types = af[1];
                    }
                    ApplicationHelper.appendHtml(htmlOut, "<th st=\"0\" class='" + iscstefitable + "'></th>"
                            + "</tr></thead>" + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML root starts with the paging navigation built from the final SQL,
                    // followed by the two permission flags, so the client can hide columns just as
                    // the HTML table does.
                    ApplicationHelper.appendHtml(htmlOut, "<data>" + ApplicationHelper.pageNavXml(session, db, param, sql) + "<CanFinInfo>" + iscstfinancialescapable + "</CanFinInfo><CanEdit>" + iscstefitable + "</CanEdit>");
                    if (istablefieldable) {
                        String[][] af = ApplicationHelper.getCustFieldLayout(31, null, request, htmlOut, session, db);
                        table_fields = af[0];
                        table_types = af[1];
                    }

                }
                // indept is reset for every row. It is 1 only for a negative current balance,
                // which picks the red class in HTML and the Indept attribute in XML. A zero
                // balance counts as green.
                int indept = 0;
                while (r.next()) {
                    cnt++;

                    indept = 0;
                    if (r.getDouble("CurrentBal") < 0) {
                        indept = 1;
                    }
                    if (rpMode == 1) {
                        // Clicking a row hands it to the picker's setSelectedValue_Hide. The class
                        // R_<ID> marks the row by customer ID.
                        ApplicationHelper.appendHtml(htmlOut, "<tr onclick=\"pU.customerpicker.setSelectedValue_Hide(this)\" class=\"link R_" + r.getString("ID") + "\">"
                                + "<td>" + r.getString("ID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(r.getString("CustName")) + "</td>"
                                + "<td class='" + ((session.getSettingInt("CustomerCoyNameUse") == 1) ? "" : "hide") + "'>" + ApplicationHelper.escapeHtml(r.getString("CompanyName")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(r.getString("MobileNumber")) + "</td>"
                                + "<td style='display:none' class='" + iscstfinancialescapable + "'>" + r.getString("LastTransDate") + "</td>"
                                + "<td class='" + ((indept == 1) ? "red" : "green") + " " + iscstfinancialescapable + "'>" + ApplicationHelper.formatAmount(r.getDouble("CurrentBal"), session.getCurrencySymbol()) + "</td>"
                                + "<td style='display:none' class='" + iscstfinancialescapable + "'>" + ApplicationHelper.formatAmount(r.getDouble("CreditLimit"), session.getCurrencySymbol()) + "</td>"
                                + "<td style='display:none'>" + ApplicationHelper.escapeHtml(r.getString("Address")) + " " + ApplicationHelper.escapeHtml(r.getString("State_Region")) + " " + ApplicationHelper.escapeHtml(r.getString("Country")) + "</td>"
                                + "<td class='hide'>" + r.getString("SDiscount") + "</td>"
                                + "<td class='hide'>" + ((session.getSettingInt("PointAccuSystem") == 1) ? r.getDouble("PointValue") : "0") + "</td>"
                                + "<td class='hide'>" + r.getString("IADiscount") + "</td>"
                                + "<td class='hide'>" + r.getString("PriceDiscountPercent") + "</td>");
                        // Custom columns follow the fixed cells in layout order. DATETIME values
                        // are formatted with the session's date format and time zone, and other
                        // values are HTML-escaped.
                        if (istablefieldable) {

                            String v, z;
                            int ul = ApplicationHelper.arrayLength(table_fields);
                            for (int i = 0; i < ul; i++) {
                                v = "";
                                if (ApplicationHelper.isTypeOf(table_types[i], "DATETIME")) {
                                    v = ApplicationHelper.formatDate(session.dateFormat, session.getDateTimeZone(), r.getString(table_fields[i]));
                                } else {
                                    v = r.getString(table_fields[i]);
                                }
                                z = ApplicationHelper.escapeHtml(v);
                                // Boolean fields show a check icon for "1" and a cross icon for
                                // any other value, in place of the text.
                                if (table_types[i].equals("BOOL")) {
                                    if (v.equals("1")) {
                                        z = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                    } else {
                                        z = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                                    }
                                }
                                ApplicationHelper.appendHtml(htmlOut, "<td header=\"" + table_fields[i] + "\" type=\"" + table_types[i] + "\" >" + z + "</td>");
                            }

                        }
                        // The edit cell links to Cust_Edit.jsp for this ID and closes the row. It
                        // is hidden through iscstefitable when permission 49 is missing.
                        ApplicationHelper.appendHtml(htmlOut, "<td class='" + iscstefitable + "'>"
                                + "<a title='" + ApplicationHelper.translate(session, "Edit") + " " + ApplicationHelper.translate(session, session.getCustomerTerm()) + " ID: " + r.getString("ID") + "'  href='Cust_Edit.jsp?_durl=1&ID=" + r.getString("ID") + "'><i class=\"taskicon fa fa-pencil\"/></a>"
                                + "</td></tr>"
                        );
                    }// end list display
                    if (rpMode == 2) {
                        // Each match becomes one Result element. SN is the 1-based row counter,
                        // and string fields are escaped with escapeHtml.
                        ApplicationHelper.appendHtml(htmlOut, "<Result SN=\"" + cnt + "\" Indept=\"" + indept + "\" "
                                + "\t\t\t\t\tID=\"" + r.getString("ID") + "\" "
                                + "\t\t\t\t\tCustName=\"" + ApplicationHelper.escapeHtml(r.getString("CustName")) + "\" "
                                + "\t\t\t\t\tCompanyName=\"" + ApplicationHelper.escapeHtml(r.getString("CompanyName")) + "\" "
                                + "\t\t\t\t\tMobileNumber=\"" + ApplicationHelper.escapeHtml(r.getString("MobileNumber")) + "\" "
                                + ((iscstfinancialescapable.equals("")) ? ("\t\t\t\t\tLastTransDate=\"" + r.getString("LastTransDate") + "\" "
                                + "\t\t\t\t\tCurrency=\" " + session.getCurrencySymbol() + "\" "
                                + "\t\t\t\t\tCurrentBal=\"" + ApplicationHelper.formatDecimal(r.getDouble("CurrentBal"), 2) + "\" "
                                + "\t\t\t\t\tCreditLimit=\"" + ApplicationHelper.formatNumber(r.getDouble("CreditLimit")) + "\" ") : "") + "\t\t\t\t\tAddress=\"" + ApplicationHelper.escapeHtml(r.getString("Address")) + "\" "
                                + "\t\t\t\t\tState_Region=\"" + ApplicationHelper.escapeHtml(r.getString("State_Region")) + "\" "
                                + "\t\t\t\t\tCountry=\"" + ApplicationHelper.escapeHtml(r.getString("Country")) + "\" "
                                + "\t\t\t\t\tSDiscount=\"" + r.getString("SDiscount") + "\" "
                                + "\t\t\t\t\tIADiscount=\"" + r.getString("IADiscount") + "\" "
                                + "\t\t\t\t\tPriceDiscountPercent=\"" + r.getString("PriceDiscountPercent") + "\" "
                                + ((session.getSettingInt("PointAccuSystem") == 1) ? ("PointValue=\"" + r.getDouble("PointValue") + "\" ") : ("PointValue=\"0\"\n"))
                                + ">");
                        // Custom fields are written as AFD children that carry the field name and
                        // type. DATETIME values are formatted the same way as in the table.
                        if (istablefieldable) {
                            String v;
                            int ul = ApplicationHelper.arrayLength(table_fields);
                            for (int i = 0; i < ul; i++) {
                                v = "";
                                if (ApplicationHelper.isTypeOf(table_types[i], "DATETIME")) {
                                    v = ApplicationHelper.formatDate(session.dateFormat, session.getDateTimeZone(), r.getString(table_fields[i]));
                                } else {
                                    v = r.getString(table_fields[i]);
                                }
                                ApplicationHelper.appendHtml(htmlOut, "<AFD header=\"" + table_fields[i] + "\" type=\"" + table_types[i] + "\">" + v + "</AFD>");

                            }
                        }

                        ApplicationHelper.appendHtml(htmlOut, "</Result>\t");
                    }   // end xml display
                }
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(htmlOut, "</tbody></table></div>");
                }

                if (rpMode == 2) {
                    // TotalCustomers is cnt, the number of rows written on this page, not the
                    // number of matches across all pages.
                    ApplicationHelper.appendHtml(htmlOut, "<Totals TotalCustomers=\"" + ApplicationHelper.formatNumber(cnt) + "\"/></data>");
                }
                // Mode 3 reaches this point after counting the rows without writing them.
                r.close();
                break;
            // Modes 4 and 5 write nothing, so the final render call gets an empty buffer for them.
            case 4:
            case 5:

                break;
            // Any other rpMode, including a missing one read as 0 by getIntParam, writes the full
            // popup. The registration form comes first and the search form after it.
            default:
                //add section
                if (session.hasPermission(3)) {
                    // showcustregpop and hidecustregpop toggle the registration form and the
                    // element right after it. customercreateresetHandler reads the response in
                    // <scriptName>responsetarget. It takes customerid when status is 1, and
                    // transactionid when no customerid attribute is found.
                    ApplicationHelper.appendHtml(htmlOut, "<script> function showcustregpop()\n{ $('#custregpop').show().next().hide();}\n"
                            + "function hidecustregpop()\n{ $('#custregpop').hide().next().show();}\n"
                            + "function customercreateresetHandler()\n{var target=$('#" + scriptName + "responsetarget');\n"
                            + "var reply=target.find('reply');\n"
                            + "var status=reply.attr('status')*1;\n"
                            + "var nid='';\n"
                            + "if(status===1)  nid=target.find(\"customerid\").attr(\"val\");\n"
                            + "if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n"
                            + "if(nid && nid!=''){" + ((session.isCustomerPopupEnabled()) ? ("var value={i:nid,n:$$$('custpop_title')+' '+$$$('custpop_cname'),c:$$$('custpop_coyname'),m:$$$('custpop_mobile'),a:$$$('custpop_address'),sd:'',ia:'',pp:''};pU.db.customers.put(value);") : "")
                            + "target.empty();"
                            + "var tresponse='"
                            + "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"customerpoptable advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustNameLabel()) + "</th>"
                            + "<th st=\"0\" class=\"" + ((session.getSettingInt("CustomerCoyNameUse") == 1) ? "" : "hide") + "\">" + ApplicationHelper.translate(session, session.getCoyNameLabel()) + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Mobile") + "</th>"
                            + "<th st=\"3\" class=\"hide\">" + ApplicationHelper.translate(session, "Last TransDate") + "</th>"
                            + "<th st=\"2\" class=\"hide\">" + ApplicationHelper.translate(session, "Current Balance") + "</th>"
                            + "<th st=\"2\" class=\"hide\">" + ApplicationHelper.translate(session, "Credit Limit") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + ApplicationHelper.translate(session, "Address") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + ApplicationHelper.translate(session, "P/SDiscount Rates") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + ApplicationHelper.translate(session, "Point Value") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + ApplicationHelper.translate(session, "Amount Discount Rates") + "</th>"
                            + "<th st=\"0\" class=\"hide\">" + ApplicationHelper.translate(session, "Price Discount Rate") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                            + "<tr onclick=\"pU.customerpicker.setSelectedValue_Hide(this)\" class=\"link R_'+nid+'\">"
                            + "<td>'+nid+'</td>"
                            + "<td>'+$$$('custpop_title')+' '+$$$('custpop_cname')+'</td>"
                            + "<td class=\"" + ((session.getSettingInt("CustomerCoyNameUse") == 1) ? "" : "hide") + "\">'+$$$('custpop_coyname')+'</td>"
                            + "<td>'+$$$('custpop_mobile')+'</td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td style=\"display:none\" class=\"hide\"></td>"
                            + "<td style=\"display:none\">'+$$$('custpop_address')+'</td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "<td class=\"hide\"></td>"
                            + "</tr>"
                            + "</tbody>"
                            + "</table>"
                            + "</div>';\n"
                            + "$('#customerpopcontents').html(tresponse);\n"
                            + "$('#customerpopcontents table tbody tr').eq(0).click();"
                            + "$$('" + scriptName + "regeditform').reset();\n"
                            + "hidecustregpop();\n"
                            + "$('#custpopsearchform').parent().hide();"
                            + "}\n"
                            + "}\n"
                            + "\t</script>           "
                            + "<div id=\"custregpop\"  style='display:none; padding:10px; '>"
                            + "<h4 class=\"underline\">" + ApplicationHelper.translate(session, "Quick") + " " + ApplicationHelper.translate(session, session.getCustomerTerm()) + " " + ApplicationHelper.translate(session, "registration form") + "</h4>");
                    // These hidden parameters submit the form to Cust_Create.jsp with rpMode 4 and
                    // name the reset handler defined above. The names must match the JavaScript
                    // functions exactly.
                    ApplicationHelper.appendHiddenParams(htmlOut, session, scriptName, new String[]{"rpMode", "4",
                        "resetHandler", "customercreateresetHandler",
                        "action", "Cust_Create.jsp",
                        "onpostformreset", "hidecustregpop"
                    });
                    ApplicationHelper.appendHtml(htmlOut,"<div class=\"fixedscrolldiv\">");
                    // frompopJS=1 is sent with the registration form.
                    ApplicationHelper.appendHiddenField(htmlOut, session, "frompopJS", "1", new String[0]);
                    // The referrer field appears only when the CR_Allowed setting is 1, and its
                    // label asks for an ID or a mobile number.
                    if (session.getSettingInt("CR_Allowed") == 1) {
                        ApplicationHelper.appendTextField(htmlOut, session, "ReferredBy", "", ApplicationHelper.translate(session, "Referred By ( ID or MobileNumber )"));
                    }
                    // The level list comes from customer_dlevel, and each option carries its
                    // percent in a pcent attribute. On change, that percent is copied into the
                    // hidden PriceDiscountPercent field, so the form posts both the level ID and
                    // its percent. "None" sets 0.
                    if (session.getSettingInt("AllowDiscountPriceLevels") == 1) {
                        ApplicationHelper.appendLabel(htmlOut, session, ApplicationHelper.translate(session, "Price Discount Level"));
                        ApplicationHelper.appendHtml(htmlOut, "    <select class=\"form-control\" name=\"PriceDiscountLevel\" onchange=\"$('#" + scriptName + "PriceDiscountPercent').val(this.options[this.selectedIndex].attributes['pcent'].value)\">"
                                + "<option value=\"0\" pcent=\"0\">" + ApplicationHelper.translate(session, "None") + "</option>");
                        QueryResult subrs = db.executeQuery("select * from `customer_dlevel`");
                        while (subrs.next()) {
                            ApplicationHelper.appendHtml(htmlOut, "<option pcent=\"" + subrs.getString("PercentDiscount") + "\" value=\"" + subrs.getString("ID") + "\" >" + subrs.getString("Name") + "</option>");
                        }
                        subrs.close();
                        ApplicationHelper.appendHtml(htmlOut, "    </select> \t");
                        ApplicationHelper.appendDivClose(htmlOut, session);
                        // The hidden field gets the id that the select's onchange looks up, and
                        // starts at 0 to match the "None" option.
                        ApplicationHelper.appendHiddenField(htmlOut, session, "PriceDiscountPercent", "0",new String[]{"id",scriptName+"PriceDiscountPercent"});
                    }

                    // The custpop_title, custpop_cname, custpop_coyname, custpop_mobile and
                    // custpop_address ids are the ones the reset handler reads to build the new
                    // row.
                    ApplicationHelper.appendTextInputWithLength(htmlOut, session, "Title", "", ApplicationHelper.translate(session, "Title"),"custpop_title",20);


                    ApplicationHelper.appendRequiredTextField(
                            htmlOut, session, "CustName", "", "FirstName  MiddleName  LastName", ApplicationHelper.translate(session, session.getCustNameLabel()),"custpop_cname"
                    );

                    // The company field is required only when both company-name settings are 1.
                    if (session.getSettingInt("CustomerCoyNameUse") == 1) {
                        if (session.getSettingInt("CustomerCoyNameCompulsory") == 1) {
                            ApplicationHelper.appendRequiredTextInputWithLength(htmlOut, session, "CompanyName", "", ApplicationHelper.translate(session, session.getCoyNameLabel()),"custpop_coyname",150);
                        } else {
                            ApplicationHelper.appendTextInputWithLength(htmlOut, session, "CompanyName", "", ApplicationHelper.translate(session, session.getCoyNameLabel()),"custpop_coyname",150);
                        }
                    } else {
                        // When company names are unused, an empty hidden input still provides
                        // custpop_coyname, so the handler's lookup finds an element and yields an
                        // empty value.
                        ApplicationHelper.appendHtml(htmlOut, "<input type='hidden' value='' id='custpop_coyname' />");
                    }
                    // Mobile and email become required by their own settings, passed in as the
                    // last argument.
                    ApplicationHelper.appendMobileField(htmlOut, session, "MobileNumber", "", ApplicationHelper.translate(session, "Mobile Number"),"custpop_mobile", (session.getSettingInt("CustomerMobileNumberCompulsory") == 1));
                    ApplicationHelper.appendEmailField(htmlOut, session, "Email", "", ApplicationHelper.translate(session, "Email"),"custpop_email", (session.getSettingInt("CustomerEmailCompulsory") == 1));

                    ApplicationHelper.appendTextInputWithLength(htmlOut,session, "Address", "",ApplicationHelper.translate(session, "Address"),"custpop_address",250);

                    // custom fields
                    ApplicationHelper.renderCustomFields(11, null, request, htmlOut, session, db);

                    // dob
                    ApplicationHelper.appendDateField(htmlOut, session, "DateOfBirth", "", ApplicationHelper.translate(session, "Day/Month of Birth"), false,new String[]{});
                    ApplicationHelper.appendSelectField(htmlOut, session, ApplicationHelper.translate(session, "Gender"), "    <select name=\"Sex\" class=\"form-control\"><option value=\"\">" + ApplicationHelper.translate(session, "Select") + "</option>"
                            + "<option value=\"M\">" + ApplicationHelper.translate(session, "Male") + "</option>"
                            + "<option value=\"F\">" + ApplicationHelper.translate(session, "Female") + "</option>"
                            + "    </select> \t");

                    // The first closing tag ends the fixedscrolldiv opened earlier. The second,
                    // after the buttons, ends the custregpop container.
                    ApplicationHelper.appendHtml(htmlOut,"</div>");
                    ApplicationHelper.appendFormButtons(htmlOut, session,scriptName, ApplicationHelper.translate(session, "Cancel/Reset"), ApplicationHelper.translate(session, "Submit"));
                    ApplicationHelper.appendHtml(htmlOut,"</div>");
                }
                // Begin search section
                ApplicationHelper.appendPickerField(htmlOut, session, "customerpicker",
                        "customerpop", "Cust_PopJS.jsp",
                        ((session.hasPermission(3)) ? ("<a onclick=\"showcustregpop()\"><i class=\"fa fa-user-plus\"></i> " + ApplicationHelper.translate(session, "add new") + " " + ApplicationHelper.translate(session, session.getCustomerTerm()) + "</a>") : ""),
                        new String[]{"id", "custpopsearchform",
                            "noautopopsubmit", "1"
                        }
                );
                // Flag 22 decides whether custom search fields exist. If so, the standard fields
                // and the custom fields (code 2) are placed in two side-by-side columns.
                boolean istablefields = ApplicationHelper.isAnyCustFieldFlagged(22, null, request, htmlOut, session, db);
                if (istablefields) {
                    ApplicationHelper.appendHtml(htmlOut, "<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>");
                }
                // The location and room-code inputs appear only under the same settings that make
                // modes 1 to 3 read them.
                if (session.getSettingInt("CustomerAttachedToLocation") == 1) {
                    ApplicationHelper.appendLocationField(htmlOut, session, session.getLocationId() + "", null, "");
                }
                if (session.getHotelFlag() == 1) {
                    ApplicationHelper.appendSearchField(htmlOut, session, "HotelRoomCode", ApplicationHelper.translate(session, "Hotel Room-Number"));
                }
                // The search field names match the parameter names read in modes 1 to 3. The IDS
                // input accepts one ID or a comma-separated list.
                ApplicationHelper.appendSearchInput(htmlOut, session, "IDS", "", ApplicationHelper.translate(session, session.getCustomerTerm()) + "-ID(s)", "CustomerPopID");
                ApplicationHelper.appendSearchField(htmlOut, session, "CustName", ApplicationHelper.translate(session, session.getCustNameLabel()));
                if (session.getSettingInt("CustomerCoyNameUse") == 1) {
                    ApplicationHelper.appendSearchField(htmlOut, session, "CompanyName", ApplicationHelper.translate(session, session.getCoyNameLabel()));
                }
                ApplicationHelper.appendSearchField(htmlOut, session, "Address", ApplicationHelper.translate(session, "Address"));
                ApplicationHelper.appendSearchField(htmlOut, session, "Email", ApplicationHelper.translate(session, "Email"));
                ApplicationHelper.appendSearchField(htmlOut, session, "MobileNumber", ApplicationHelper.translate(session, "Mobile Number"));

                if (istablefields) {
                    ApplicationHelper.appendHtml(htmlOut, "</div><div class='addfieldsearchdivs col-sm-6' >");
                    ApplicationHelper.renderCustomFields(2, null, request, htmlOut, session, db);
                    ApplicationHelper.appendHtml(htmlOut, "</div></div>");
                }
                ApplicationHelper.appendPageEnd(htmlOut, session);
                break;
        }
        // Every branch passes its buffer through this single call with rpMode, so the chosen mode
        // also reaches the page renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, ""), htmlOut, rpMode, 1);

    }

    @Override
    public String getServletInfo() {
        return "Cust_Pop";
    }

    // Returns "" for null. Otherwise it copies the value, doubling each backslash and each single
    // quote and writing a NUL character as backslash-zero, so that O'Brien becomes O''Brien and
    // a\b becomes a\\b. No other characters change, and the caller still supplies the surrounding
    // quotes.
    private static String quoteSqlString(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("''");
                    break;
                case '\0':
                    sb.append("\\0");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
