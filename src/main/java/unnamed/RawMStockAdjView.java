/*
 * Lists raw-material stock adjustments and, when no listing mode is requested, renders the search
 * form that drives the listing. For modes 1 to 3, request parameters and session values are
 * collected into a filter map. SqlBuilder turns that map into a paged query, and each returned row
 * is written either as an HTML table row (mode 1) or as an XML Result element (mode 2); mode 3
 * runs the query but writes no output of its own. Every branch appends to one shared
 * StringBuilder, which is handed to ApplicationHelper.renderPage together with rpMode, so the
 * chosen mode decides both the content and how the page is delivered.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockAdjView", urlPatterns = {"/RawM_StockAdjView", "/RawM_StockAdjView.jsp"})
public class RawMStockAdjView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession us) {
   
      
        // Access is checked first, then the permission list "233,234", before any request value is
        // read or any query runs.
        ApplicationHelper.checkAccess(request, response, us, db);
         ApplicationHelper.checkPermissions(request, us, db, "233,234", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String strMsg = "";
        StringBuilder html = new StringBuilder();
        // rpMode picks the branch below: 1 gives an HTML table, 2 gives XML, 3 runs the query
        // silently, 4 and 5 do nothing, and any other value shows the search form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        String id = "";
        String stockId = "";
        String material = "";
        String materialId = "";
        String wareHouseId = "";
        String userId = "";
        switch (rpMode) {
            case 1:
            case 2:
            case 3:

                // Date range and location come from the request together with the session, so they
                // can be set even when the form did not send them.
                String startDate = ApplicationHelper.getStartDate(request, us);
                String stopDate = ApplicationHelper.getStopDate(request, us);
                String locationId = ApplicationHelper.getLocationId(request, us, db, "130");
                Object editableStr = null;
                // Each optional parameter is read only when its raw value is set; otherwise it
                // stays "" and the hasText checks below leave its filter out of the map.
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "ID"))) {
                    id = ApplicationHelper.getParam(request, "ID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "StockID"))) {
                    stockId = ApplicationHelper.getParam(request, "StockID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "Material"))) {
                    material = ApplicationHelper.getParam(request, "Material");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "MaterialID"))) {
                    materialId = ApplicationHelper.getParam(request, "MaterialID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "WareHouseID"))) {
                    wareHouseId = ApplicationHelper.getParam(request, "WareHouseID");
                }
                if (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "UserID"))) {
                    userId = ApplicationHelper.getParam(request, "UserID");
                }
                // Only non-empty values become filters, so an empty form lists every adjustment
                // the session may see. Note that MaterialID is stored under the key "RID", which
                // is the name SqlBuilder reads.
                Map filters = new HashMap<String, String>();
                if (ApplicationHelper.hasText(id)) {
                    filters.put("ID", id);
                }
                if (ApplicationHelper.hasText(locationId)) {
                    filters.put("LocationID", locationId);
                }
                // The session's location list is added on its own, independent of the single
                // LocationID chosen on the form, so both can narrow the query at once.
                if (ApplicationHelper.hasText(us.locationIds)) {
                    filters.put("LocationIDs", us.locationIds);
                }

                if (ApplicationHelper.hasText(stockId)) {
                    filters.put("StockID", stockId);
                }
                if (ApplicationHelper.hasText(materialId)) {
                    filters.put("RID", materialId);
                }
                if (ApplicationHelper.hasText(material)) {
                    filters.put("Material", material);
                }
                if (ApplicationHelper.hasText(wareHouseId)) {
                    filters.put("WareHouseID", wareHouseId);
                }
                if (ApplicationHelper.hasText(userId)) {
                    filters.put("UserID", userId);
                }

                if (ApplicationHelper.hasText(startDate)) {
                    filters.put("startDate", startDate);
                }
                if (ApplicationHelper.hasText(stopDate)) {
                    filters.put("stopDate", stopDate);
                }

                filters.put("orderby", "1");
                QueryParts p = ApplicationHelper.createPaging(request, us);
                // The paging prefix goes straight after SELECT, and the limit clause is appended
                // last. The edit-limit setting is passed to SqlBuilder together with the filters.
                String query = "SELECT " + p.getSelectPrefix() + SqlBuilder.rawMaterialStockAdjustments(us.getSetting("StockIntakeEditLimit"), filters);
                query = query + " " + p.limitClause;
                QueryResult rs = db.executeQuery(query);
                int count = 0;
                // The multi-office column is added only when getMultiOffice() is 1, and the row
                // cells below use the same test, so the header and body column counts stay equal.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>"
                            + "<tr><th class=\"notaggregateable\" st=\"1\">ID"
                            + "</th><th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(us, "Date/Time")
                            + "</th>"
                            + "<th  st=\"1\">" + ApplicationHelper.translate(us, "Stock") + " ID"
                            + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(us, us.getMaterialLabel())
                            + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\" title='Units In Stock Before Adjustment'>" + ApplicationHelper.translate(us, "USBA")
                            + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(us, "Qty")
                            + "</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.translate(us, "Type")
                            + "</th>"
                            + "<th  class=\"aggregateable\" st=\"2\" title='Units In Stock After Adjustment'>" + ApplicationHelper.translate(us, "USAA")
                            + "</th>"
                            + "<th class=\"notaggregateable\" st=\"0\">" + ApplicationHelper.translate(us, "Remarks")
                            + "</th>"
                            + "<th  st=\"0\">" + ApplicationHelper.translate(us, us.getWarehouseLabel())
                            + "</th>"
                            + (us.getMultiOffice() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(us, us.getOfficeLocationLabel()) + "</th>" : "")
                            + "<th  st=\"1\">" + ApplicationHelper.translate(us, us.getUserLabel()) + " ID"
                            + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>"
                    );
                }
                // The XML root is opened here with navigation data and the MO flag, and it is
                // closed only after the Totals element in the matching mode 2 block further down.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(html, "<data>" + ApplicationHelper.pageNavXml(us, db, p, query) + "<MO>" + us.getMultiOffice() + "</MO>");
                }
                // A value of 1 means the user holds permission 233, which is the only case in
                // which the per-row editability check below runs; otherwise every row gets canedit
                // 0.
                int disableEditing = 0;
                boolean canedel = us.hasPermission(233);
                if (canedel) {
                    disableEditing = 1;
                } else {
                    disableEditing = 0;
                }
                while (rs.next()) {
                    count++;
                    int canedit = 0;
                    if (disableEditing == 1) {
                        // A row is editable only when its Editable column is 1 and it belongs to
                        // the current location, unless the user level is 1. For example, a level 2
                        // user at location 5 cannot edit a row from location 7.
                        if ((rs.getInt("Editable") == 1) && ((rs.getInt("LocationID") == us.getCurrentLocationId()) || (us.getUserLevel() == 1))) {
                            canedit = 1;
                        }
                    }

                    if (rpMode == 1) {

                        // The delete link appears only for editable rows, and the date and time
                        // columns are joined with a space before formatting. The after-adjustment
                        // figure subtracts Qty when Type is 1 and adds it otherwise: 50 in stock
                        // with Qty 8 gives 42 for Type 1 and 58 for any other Type.
                        ApplicationHelper.appendHtml(html, "<tr>"
                                + "<td>"
                                + "" + rs.getString("ID") + ""
                                + ((canedit == 1) ? (""
                                        + "<a  href=\"RawM_StockAdjDel.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"Delete  Stock-Adjustment with ID:" + rs.getString("ID") + "\">"
                                        + "                   <i class=\"taskicon red fa fa-times \"  />"
                                        + "                   </a>"
                                        + "") : "")
                                + "\t</td>"
                                + ""

                                + "<td>" + ApplicationHelper.formatDateTime(us.dateFormat, us.getTimeFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td>"
                                + "<td>"
                                + "<a  href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("StockID") + "\" title=\"View Stock Card/History :" + rs.getString("StockID") + "\">"
                                + "           "
                                + rs.getString("StockID")
                                + "" + "</a>"
                                + "</td>"
                                + "<td>" + encodeText(rs.getString("Material")) + "</td>"
                                + "<td>" + ApplicationHelper.formatNumber(rs.getDouble("UnitsInStock")) + "</td>"
                                + "<td>" + ApplicationHelper.formatNumber(rs.getDouble("Qty")) + "</td>"
                                + "<td>" + (rs.getInt("Type") == 1 ? "Subtraction" : "Addition") + "</td>"
                                + "<td>" + ApplicationHelper.formatNumber(rs.getDouble("UnitsInStock") + (rs.getInt("Type") == 1 ? -1 : 1) * rs.getDouble("Qty")) + "</td>"
                                + "<td>" + encodeText(rs.getString("Remarks")) + "</td>"
                                + "<td>" + encodeText(rs.getString("WareHouse")) + "</td>"
                                + (us.getMultiOffice() == 1 ? "<td>" + encodeText(rs.getString("OfficeLocation")) + "</td>" : "")
                                + "<td>" + encodeText(rs.getString("UserID")) + " : " + encodeText(us.getUserName(rs.getInt("UserID"))) + "</td>"
                                + ""
                                + "</tr>"
                        );

                    }

                    // SN numbers the rows on this page from 1. Unlike the HTML row, OfficeLocation
                    // is always written here whatever the multi-office setting, and Qty uses two
                    // fixed decimals.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(html, "<Result SN=\"" + count + "\" "
                                + "scriptname=\"" + encodeText(ApplicationHelper.getParam(request, "scriptname")) + "\" "
                                + "ID=\"" + encodeText(rs.getString("ID")) + "\" "
                                + "DateTime=\"" + encodeText(ApplicationHelper.formatDateTime(us.dateFormat, us.getTimeFormat(), rs.getString("DateTime") + " " + rs.getString("DateTime_"))) + "\" "
                                + "StockID=\"" + encodeText(rs.getString("StockID")) + "\" "
                                + "Material=\"" + encodeText(rs.getString("Material")) + "\" "
                                + "MaterialID=\"" + encodeText(rs.getString("RID")) + "\" "
                                + "Qty=\"" + ApplicationHelper.formatDecimal(rs.getDouble("Qty"), 2) + "\" "
                                + "Type=\"" + encodeText(rs.getString("Type")) + "\" "
                                + "Remarks=\"" + encodeText(rs.getString("Remarks")) + "\" "
                        );
                        // This call continues the same Result element that the previous append
                        // left open, and closes it with "/>".
                        ApplicationHelper.appendHtml(html, "WareHouse=\"" + encodeText(rs.getString("WareHouse")) + "\" "
                                + "OfficeLocation=\"" + encodeText(rs.getString("OfficeLocation")) + "\" "
                                + "CanEdit=\"" + canedit + "\" "
                                + "UserID=\"" + encodeText(rs.getString("UserID")) + " : " + encodeText(us.getUserName(rs.getInt("UserID"))) + "\" "
                                + "/>"
                                + "\t");
                    }
                }
                // The result set is closed before the footers are written; pageNavHtml and
                // pageNavXml receive the query text, not this result.
                rs.close();

                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(html, ""
                            + "</tbody></table></div>"
                    );

                    ApplicationHelper.appendHtml(html, ApplicationHelper.pageNavHtml(us, db, p, query));
                    // count holds only the rows fetched for this page because of the limit clause,
                    // so the "Total Records" figure counts the rows on the current page.
                    ApplicationHelper.appendHtml(html, ApplicationHelper.pageSelectHtml(us, p, ApplicationHelper.translate(us, "Total") + " " + ApplicationHelper.translate(us, "Records"), ApplicationHelper.formatNumber(count * 1.0)));
                }

                if (rpMode == 2) {
                    // The count is written as a Totals element with an empty Currency, just before
                    // the data root is closed.
                    ApplicationHelper.appendHtml(html, "<Totals Currency=\""
                            + "" + "\" Name=\"Total Stock-Adjustment Records"
                            + "\" Value=\"" + ApplicationHelper.formatNumber(count * 1.0) + "\"/>");
                    ApplicationHelper.appendHtml(html, "</data>");
                }

                break;

            // Modes 4 and 5 leave html empty, so renderPage receives no body for them.
            case 4:
            case 5:
                break;

            default:

                // The form carries autosubmit as "1" only when the request already had a non-empty
                // autosubmit value.
                ApplicationHelper.writeFormHeader(html, us, scriptName, new String[]{
                    "autosubmit", (ApplicationHelper.hasText(ApplicationHelper.getRawParam(request, "autosubmit"))) ? "1" : ""});
                ApplicationHelper.writeHiddenParams(request, html, us);
                ApplicationHelper.writeHiddenInputs(html, us, scriptName);
                // Each field is pre-filled from the matching request parameter when it is set, so
                // a reloaded form keeps its criteria; the user picker further down always starts
                // empty.
                ApplicationHelper.writeLocationPicker(html, us, (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "LocationID"))) ? ApplicationHelper.getParam(request, "LocationID") : "", "130");

                ApplicationHelper.writeTextField(html, us, "ID", (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "ID"))) ? ApplicationHelper.getParam(request, "ID") : "", ApplicationHelper.translate(us, "Stock Adjustment") + "-ID");

                ApplicationHelper.writeTextField(html, us, "StockID", (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "StockID"))) ? ApplicationHelper.getParam(request, "StockID") : "", ApplicationHelper.translate(us, "Stock") + "-ID");

                ApplicationHelper.writePickerField(html, us, "warehousepicker", "WareHouseID", (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "WareHouseID"))) ? ApplicationHelper.getParam(request, "WareHouseID") : "", ApplicationHelper.translate(us, us.getWarehouseLabel()), new String[0]);

                ApplicationHelper.writePickerField(html, us, "rawmaterialpicker", "MaterialID", (ApplicationHelper.isSet(ApplicationHelper.getRawParam(request, "MaterialID"))) ? ApplicationHelper.getParam(request, "MaterialID") : "", ApplicationHelper.translate(us, us.getMaterialLabel()), new String[0]);
                ApplicationHelper.writePickerField(html, us, "userpicker", "UserID", "", ApplicationHelper.translate(us, us.getUserLabel()) + "-ID", new String[0]);

                ApplicationHelper.writeFooterScripts(html, us, scriptName);
                break;

        }

        // The title is built around the session's material label, and rpMode is passed on so
        // renderPage can match the output format chosen above.
        ApplicationHelper.renderPage(request, response, db, us,
                ApplicationHelper.translate(us, "View " + us.getMaterialLabel() + "-Stock Adjustments"), html, rpMode);

    }

    // String.valueOf turns a null column into the text "null", which is then shown as is. The five
    // HTML-special characters become entities, so "a<b & c" becomes "a&lt;b &amp; c", and the
    // result is usable both in element text and inside quoted attributes.
    private static String encodeText(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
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
        return "RawM_StockAdjView";
    }
}
