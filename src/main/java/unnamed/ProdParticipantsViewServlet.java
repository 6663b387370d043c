/*
 * Lists production participation records with filters, paging and optional cost figures. The
 * default mode renders a filter form whose fields feed the parameters read in modes 1 to 3. Those
 * modes collect the filters that have values into a map, let
 * SqlBuilder.productionParticipantsQuery build the select from the session's query template, and
 * wrap it with the paging prefix and limit from createPaging. Mode 1 writes an HTML table with
 * delete links for editable rows and page navigation, and mode 2 writes the same rows as XML
 * Result elements inside a data element.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * View  Production Participants
 */
@WebServlet(name = "ProdParticipants_View", urlPatterns = {"/ProdParticipants_View", "/ProdParticipants_View.jsp"})
public class ProdParticipantsViewServlet extends ApplicationServlet {

    // Checks access and the module privileges 238,239, then dispatches on rpMode. Modes 4 and 5
    // add nothing, and any value outside 1 to 5 renders the filter form.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "238,239", true);
        // read the script name from request
        final String thisScript = ApplicationHelper.getScriptName(request);
        String query = "";
        QueryResult res = null;
        final StringBuilder content = new StringBuilder();
        final int formMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (formMode) {
            case 1:
            case 2:
            case 3: {

                // The date range and default location come from helpers that take both request and
                // session; each is added to the filters only if it has a value.
                final String datestart = ApplicationHelper.getStartDate(request, session);
                final String datestop = ApplicationHelper.getStopDate(request, session);
                final String locationid = ApplicationHelper.getDefaultLocationId(request, session, db);

                String ID = "";
                //By default the D.O.P is DatePurchased column
                String DateObject = "DatePurchased";
                // The filter form's DateObject radio sends DatePurchased or DateRegistered. Its
                // value is passed on unchanged as the DateObject filter, and with no parameter the
                // DatePurchased default is kept.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "DateObject"))) {
                    DateObject = ApplicationHelper.getParamValue(request, "DateObject");
                }
                // Each remaining filter starts empty and takes the request value only when
                // hasValue reports one, so unset filters never enter the map below.
                String StockIntakeID = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "StockIntakeID"))) {
                    StockIntakeID = ApplicationHelper.getParamValue(request, "StockIntakeID");
                }
                String StaffID = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "StaffID"))) {
                    StaffID = ApplicationHelper.getParamValue(request, "StaffID");
                }
                String StaffIDs = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "StaffIDs"))) {
                    StaffIDs = ApplicationHelper.getParamValue(request, "StaffIDs");
                }
                String Product = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Product"))) {
                    Product = ApplicationHelper.getParamValue(request, "Product");
                }
                String ProductID = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ProductID"))) {
                    ProductID = ApplicationHelper.getParamValue(request, "ProductID");
                }
                String WareHouseID = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "WareHouseID"))) {
                    WareHouseID = ApplicationHelper.getParamValue(request, "WareHouseID");
                }
                String Notes = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Notes"))) {
                    Notes = ApplicationHelper.getParamValue(request, "Notes");
                }
                // PercentAllocation stays 0 unless given; only a value above 0 adds the percentage
                // columns to the table.
                float percentallocation = 0;
                if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "PercentAllocation"))) {
                    percentallocation = ApplicationHelper.getFloatParam(request, "PercentAllocation");

                }
                // Only filters with a value become keys, so SqlBuilder receives just the
                // conditions that were set. StaffID carries a single staff parameter, and StaffIDs
                // carries the staff picker's list.
                final Map<String, String> params = new HashMap<String, String>();
                if (ApplicationHelper.isPresent(StockIntakeID)) {
                    params.put("StockIntakeID", StockIntakeID);
                }
                if (ApplicationHelper.isPresent(StaffID)) {
                    params.put("StaffID", StaffID);
                }
                if (ApplicationHelper.isPresent(StaffIDs)) {
                    params.put("StaffIDs", StaffIDs);
                }
                if (ApplicationHelper.isPresent(locationid)) {
                    
                    params.put("LocationID", locationid);
                }
                // The session's location ID list is added whenever it is set, alongside any single
                // LocationID.
                if (ApplicationHelper.isPresent(session.locationIds)) {
                    params.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.isPresent(ProductID)) {
                    params.put("ProductID", ProductID);
                }
                if (ApplicationHelper.isPresent(Product)) {
                    params.put("Product", Product);
                }
                if (ApplicationHelper.isPresent(WareHouseID)) {
                    params.put("WareHouseID", WareHouseID);
                }
                if (ApplicationHelper.isPresent(Notes)) {
                    params.put("Notes", Notes);
                }
                if (ApplicationHelper.isPresent(datestart)) {
                    params.put("startDate", datestart);
                }
                if (ApplicationHelper.isPresent(datestop)) {
                    params.put("stopDate", datestop);
                }
                if (ApplicationHelper.isPresent(DateObject)) {
                    params.put("DateObject", DateObject);
                }

                //ordering config
                params.put("orderby", "1");
                // createPaging supplies a prefix placed right after SELECT and a limit clause
                // appended after the built query. fullQuery, with the limit, is what the page
                // navigation helpers receive later.
                final QueryParts qry = ApplicationHelper.createPaging(request, session);
                query = "SELECT " + qry.getSelectPrefix() + SqlBuilder.productionParticipantsQuery(session.getQueryTemplate("StockIntakeEditLimit"), params);
                final String fullQuery = query + " " + qry.limitClause;
                res = db.executeQuery(fullQuery);
                // counter counts rows read from the limited result, so the totals report the rows
                // on the current page and the XML results are numbered from 1.
                int counter = 0;

                // Privilege 243 decides whether cost and price columns appear. The header and each
                // row test the same flag, percentallocation and multi-office mode, so those
                // conditions must change together to keep the columns aligned.
                final int isAuthorizedToViewCosts = session.hasPrivilege(243) ? 1 : 0;

                // Optional header columns come in this order: unit cost, cost amount, percentage
                // cost, selling price, selling amount, percentage selling. Then follow warehouse,
                // office location in multi-office mode, notes, registrar and date registered.
                if (formMode == 1) {
                    ApplicationHelper.appendHtml(content, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">ID</th> "
                            + "<th st=\"3\">" + ApplicationHelper.translateLabel(session, "Date Produced") + "</th>"
                            + "<th st=\"1\">" + ApplicationHelper.translateLabel(session, "Stock-Intake") + " ID</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateLabel(session, session.getStaffTerm()) + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translateLabel(session, session.getProductTerm()) + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translateLabel(session, "Qty") + "</th>"
                            + (isAuthorizedToViewCosts == 1
                            ? "<th st=\"2\">" + ApplicationHelper.translateLabel(session, "Unit Cost Price") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translateLabel(session, "C Amount") + "</th>"
                            + (percentallocation > 0 ? "<th class=\"aggregateable\" st=\"2\" title='Cost Amount'>" + percentallocation + "% " + ApplicationHelper.translateLabel(session, "C Amount") + "</th>"
                            : "")
                            + "<th st=\"2\">" + ApplicationHelper.translateLabel(session, "Selling Price") + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translateLabel(session, "S Amount") + "</th>"
                            + (percentallocation > 0 ? "<th class=\"aggregateable\" st=\"2\" title='Sales Amount'>" + percentallocation + "% " + ApplicationHelper.translateLabel(session, "S Amount") + "</th>" : "")
                            : "")
                            + "<th  st=\"0\">" + ApplicationHelper.translateLabel(session, session.getWarehouseTerm()) + "</th>"
                            + (session.getMultiOfficeMode() == 1 ? "<th st=\"0\">" + ApplicationHelper.translateLabel(session, session.getOfficeLocationTerm()) + "</th>" : "")
                            + "<th st=\"0\">" + ApplicationHelper.translateLabel(session, "Notes") + "</th>"
                            + "<th st=\"5\">" + ApplicationHelper.translateLabel(session, "Reg By") + "</th>"
                            + "<th  st=\"4\">" + ApplicationHelper.translateLabel(session, "Date Registered") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");

                }
                // Mode 2 opens a data element holding the page navigation XML and the multi-office
                // flag in MO; it is closed after the rows.
                if (formMode == 2) {
                    ApplicationHelper.appendHtml(content, "<data>"
                            + ApplicationHelper.pageNavXml(session, db, qry, fullQuery)
                            + "<MO>" + session.getMultiOfficeMode() + "</MO>");
                }
                // Editable records whether the user has privilege 238; canEdit is recomputed for
                // each row and is 1 only when that holds and the row's Editable column is 1.
                int Editable = 0;
                int canEdit = 0;
                if (session.hasPrivilege(238)) {
                    Editable = 1;
                }
                while (res.next()) {
                    counter = counter + 1;
                    if (Editable == 1 && res.getInt("Editable") == 1) {
                        canEdit = 1;
                    } else {
                        canEdit = 0;
                    }
                    // Editable rows get a delete link to ProdParticipants_Del.jsp. The staff cell
                    // links to the staff details page, with the staff ID URL-encoded in the link
                    // and HTML-escaped in the text.
                    if (formMode == 1) {
                        // Amounts are price times Qty times ToGCRate, and a percentage column
                        // takes percentallocation/100 of that. For example, UnitCostPrice 10, Qty
                        // 4, rate 1 and 25% give a cost amount of 40 and 10 in the percentage
                        // column, before formatAmount applies the session's currency format.
                        ApplicationHelper.appendHtml(content, "<tr>"
                                + "<td>                    "
                                + res.getString("ID") + ""
                                + (canEdit == 1 ? "<a  href=\"ProdParticipants_Del.jsp?_durl=1&ID="
                                + res.getString("ID") + "\""
                                + " title=\"Delete "
                                + " Record with ID:" + res.getString("ID") + "\">"
                                + "                   <i class=\"taskicon red fa fa-times \"  />"
                                + "</a>" : "") + "" + "\t\t</td>"
                                + "\t\t<td>" + ApplicationHelper.formatDateRange(session.dateFormat, session.getTimeZone(), res.getString("DatePurchased"), res.getString("DateRegistered_"))
                                + "</td>"
                                + "<td>" + res.getString("StockIntakeID") + "</td>"
                                + "<td>"
                                + "<a"
                                + " href=\"Admin_StaffDetails.jsp?_durl=1&ID=" + ApplicationHelper.encodeForUrl(res.getString("StaffID")) + "\" "
                                + " title=\"Details of " + session.getStaffTerm() + " with ID:" + ApplicationHelper.escapeHtml(res.getString("StaffID")) + "\" "
                                + ">"
                                + "                    "
                                + ApplicationHelper.escapeHtml(res.getString("StaffID")) + " : " + ApplicationHelper.escapeHtml(res.getString("StaffName"))
                                + "</a>"
                                + "\t\t</td>"
                                + "<td>" + res.getString("ProductID") + " : " + ApplicationHelper.escapeHtml(res.getString("Product")) + "</td>"
                                + "<td>" + ApplicationHelper.formatQuantity(res.getNumber("Qty"), res.getString("Measure")) + "</td>"
                                + (isAuthorizedToViewCosts == 1 ? "<td>" + ApplicationHelper.formatAmount(res.getNumber("UnitCostPrice") * res.getRate("ToGCRate"), session.getCurrencyFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(res.getNumber("UnitCostPrice") * res.getNumber("Qty") * res.getRate("ToGCRate"), session.getCurrencyFormat()) + "</td>"
                                + (percentallocation > 0 ? "<td>" + ApplicationHelper.formatAmount(percentallocation / 100 * res.getNumber("UnitCostPrice") * res.getNumber("Qty") * res.getRate("ToGCRate"), session.getCurrencyFormat()) + "</td>"
                                : "")
                                + "<td>" + ApplicationHelper.formatAmount(res.getNumber("SellingPrice") * res.getRate("ToGCRate"), session.getCurrencyFormat()) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(res.getNumber("SellingPrice") * res.getNumber("Qty") * res.getRate("ToGCRate"), session.getCurrencyFormat()) + "</td>"
                                + (percentallocation > 0 ? "<td>" + ApplicationHelper.formatAmount(percentallocation / 100 * res.getNumber("SellingPrice") * res.getNumber("Qty") * res.getRate("ToGCRate"), session.getCurrencyFormat()) + "</td>"
                                : "")
                                : "")
                                + "<td>" + ApplicationHelper.escapeHtml(res.getString("WareHouse")) + "</td>" + (session.getMultiOfficeMode() == 1 ? "<td>" + ApplicationHelper.escapeHtml(res.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + ApplicationHelper.escapeHtml(res.getString("Notes")) + "</td>"
                                + "<td>" + res.getString("RegisterdBy") + "</td>"
                                + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("DateRegistered") + " " + res.getString("DateRegistered_")) + "</td>"
                                + "</tr>");
                    }
                    // The XML row carries the record fields as attributes, with text XML-escaped,
                    // Qty to two decimals and CanEdit from the check for that row, but no prices
                    // or amounts.
                    if (formMode == 2) {
                        ApplicationHelper.appendHtml(content, "<Result SN=\"" + counter + "\" "
                                + "ID=\"" + res.getString("ID") + "\" "
                                + "StockIntakeID=\"" + res.getString("StockIntakeID") + "\" "
                                + "DatePurchased=\"" + ApplicationHelper.formatDateRange(session.dateFormat, session.getTimeZone(), res.getString("DatePurchased"), res.getString("DateRegistered_")) + "\" "
                                + "Product=\"" + ApplicationHelper.escapeXml(res.getString("Product")) + "\" "
                                + "Measure=\" " + ApplicationHelper.escapeXml(res.getString("Measure")) + "\" "
                                + "ProductID=\"" + res.getString("ProductID") + "\" "
                                + "Qty=\"" + ApplicationHelper.formatNumber(res.getNumber("Qty"), 2) + "\" "
                                + "Notes=\"" + ApplicationHelper.escapeXml(res.getString("Notes")) + "\" "
                                + "WareHouse=\"" + ApplicationHelper.escapeXml(res.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + ApplicationHelper.escapeXml(res.getString("OfficeLocation")) + "\" "
                                + "DateRegistered=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("DateRegistered") + " " + res.getString("DateRegistered_")) + "\" "
                                + "CanEdit=\"" + canEdit + "\" "
                                + "StaffID=\"" + ApplicationHelper.escapeXml(res.getString("StaffID")) + "\" "
                                + "StaffName=\"" + ApplicationHelper.escapeXml(res.getString("StaffName")) + "\" "
                                + "RegisterdBy=\"" + res.getString("RegisterdBy") + "\" "
                                + "/>	");
                    }

                }
                // Closed once every row has been consumed, before the closing markup is written.
                res.close();
                if (formMode == 1) {
                    ApplicationHelper.appendHtml(content, "</tbody>"
                            + "</table>"
                            + "</div>");
                    // After the table come the page navigation HTML built from fullQuery and a
                    // totals header whose value is the row counter.
                    ApplicationHelper.appendHtml(content, ApplicationHelper.pageNavHtml(session, db, qry, fullQuery));
                    ApplicationHelper.appendHtml(content, ApplicationHelper.buildTotalsHeader(session, qry, ApplicationHelper.translateLabel(session, "Total") + " " + ApplicationHelper.translateLabel(session, "Records"), ApplicationHelper.formatCount(counter)));
                }
                if (formMode == 2) {
                    // The XML totals use an empty currency and the same row counter; the data
                    // element opened before the rows is then closed.
                    ApplicationHelper.appendHtml(content, "<Totals"
                            + " Currency=\"" + "" + "\""
                            + " Name=\"" + "Total Records" + "\""
                            + " Value=\"" + ApplicationHelper.formatCount(counter) + "\""
                            + "/>");
                    ApplicationHelper.appendHtml(content, "</data>");
                }
                break;
            }
            case 4:
            case 5: {

                break;
            }
            default: {

                // The filter form keeps autosubmit as 1 when the request had it, then writes the
                // extra filters and fields named like the parameters read in modes 1 to 3.
                ApplicationHelper.writeFilterParams(content, session, thisScript, new String[]{"autosubmit", (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "autosubmit")) ? "1" : "")});
                ApplicationHelper.writeExtraFilters(request, content, session);

                // DatePurchased is checked by default, matching the value the listing branch
                // assumes when no DateObject is sent.
                ApplicationHelper.writeLabeledRow(content, session, ApplicationHelper.translateLabel(session, "Date") + " " + ApplicationHelper.translateLabel(session, "parameter") + " " + ApplicationHelper.translateLabel(session, "to") + " " + ApplicationHelper.translateLabel(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  checked  "
                                + "  />Date of Production &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\""
                                + " " + " />Date Registered \n");
                // Location, stock-intake ID, notes, warehouse and product are pre-filled from
                // matching request parameters; the staff picker starts empty.
                ApplicationHelper.writeLocationSelect(content, session, ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "LocationID")) ? ApplicationHelper.getParamValue(request, "LocationID") : "");
                ApplicationHelper.writeStaffPicker(content, session, "staffpicker", "StaffIDs", "", ApplicationHelper.translateLabel(session, session.getStaffTerm()), false, new String[]  {});
                ApplicationHelper.writeTextField(content, session, "StockIntakeID", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "StockIntakeID")) ? ApplicationHelper.getParamValue(request, "StockIntakeID") : "", ApplicationHelper.translateLabel(session, "Stock-Intake") + "-ID");
                ApplicationHelper.writeTextField(content, session, "Notes", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Notes")) ? ApplicationHelper.getParamValue(request, "Notes") : "", ApplicationHelper.translateLabel(session, "Notes"));
                ApplicationHelper.writePicker(content, session, "warehousepicker", "WareHouseID", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "WareHouseID")) ? ApplicationHelper.getParamValue(request, "WareHouseID") : "", ApplicationHelper.translateLabel(session, session.getWarehouseTerm()),  new String[]    {});
                ApplicationHelper.writePicker(content, session, "productpicker", "ProductID", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ProductID")) ? ApplicationHelper.getParamValue(request, "ProductID") : "", ApplicationHelper.translateLabel(session, session.getProductTerm()), new String[]  {});
                // PercentAllocation is always written empty, so the percentage columns appear only
                // when a value is typed or sent.
                ApplicationHelper.writeTextField(content, session, "PercentAllocation", "", ApplicationHelper.translateLabel(session, "Percent Allocation") + " %");
                ApplicationHelper.writeFilterScripts(content, session, thisScript);
                break;
            }
        }
        // Every mode renders through here with its content and formMode, so mode 2's XML and mode
        // 1's HTML pass through the same helper.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, "View Production Participants"), content, formMode);
    }

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
}
