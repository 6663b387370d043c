/*
 * Lists raw materials, with the output chosen by rpMode. Modes 1 to 3 run a filtered, paged query:
 * mode 1 emits an HTML table, mode 2 an XML data block, and mode 3 adds no rows. Modes 4 and 5 add
 * nothing, and any other value writes the search form whose fields feed these filters. Access and
 * module checks run first, custom field helpers add filter SQL and extra columns, and every path
 * passes the buffer and mode to ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_View", urlPatterns = {"/RawM_View", "/RawM_View.jsp"})
public class RawMaterialsView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession config) {
        // Both checks run before any parameter is read or query built; module ids 120 and 121 are
        // passed as one comma-separated string.
        ApplicationHelper.checkAccess(request, response, config, conn);
        ApplicationHelper.checkModulePrivilege(request, config, conn, "120,121", true);
        String toolBar = ApplicationHelper.getScriptName(request);
        String strPrint = "";
        StringBuilder out = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3: {
                String strLocID = "";
                // A location filter is read only when the company uses locations.
                if (config.usesLocations()) {
                    strLocID = ApplicationHelper.getLocationId(request, config, conn, "-1");
                }
                String strID = "";
                // Each filter is read through getSafeParam only after isSet confirms the raw
                // parameter, so unset fields stay empty and are left out of the map below.
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ID"))) {
                    strID = ApplicationHelper.getSafeParam(request, "ID");
                }
                String strName = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Name"))) {
                    strName = ApplicationHelper.getSafeParam(request, "Name");
                }
                String strBarcode = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Barcode"))) {
                    strBarcode = ApplicationHelper.getSafeParam(request, "Barcode");
                }
                String strPrice = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Price"))) {
                    strPrice = ApplicationHelper.getSafeParam(request, "Price");
                }
                String strStatus = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Status"))) {
                    strStatus = ApplicationHelper.getSafeParam(request, "Status");
                }
                String strCategoryID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "CategoryID"))) {
                    strCategoryID = ApplicationHelper.getSafeParam(request, "CategoryID");
                }
                Map m = new HashMap();
                // Status defaults to 1 only when the parameter is absent. The form's Any option
                // sends an empty Status, which isFilled rejects, so that request lists every
                // status.
                if (request.getParameter("Status") == null) {
                    m.put("Status", "1");
                }
                if (ApplicationHelper.isFilled(strID)) {
                    m.put("ID", strID);
                }
                if (ApplicationHelper.isFilled(strStatus)) {
                    m.put("Status", strStatus);
                }
                if (ApplicationHelper.isFilled(strPrice)) {
                    m.put("Price", strPrice);
                }
                if (ApplicationHelper.isFilled(strName)) {
                    m.put("Name", strName);
                }
                if (ApplicationHelper.isFilled(strBarcode)) {
                    m.put("Barcode", strBarcode);
                }
                if (ApplicationHelper.isFilled(strCategoryID)) {
                    m.put("CategoryID", strCategoryID);
                }
                if (ApplicationHelper.isFilled(strBarcode)) {
                    m.put("Barcode", strBarcode);
                }
                if (ApplicationHelper.isFilled(strLocID)) {
                    m.put("LocationID", strLocID);
                }
                // config.locationIds, when filled, is passed alongside any single location chosen
                // in the request.
                if (ApplicationHelper.isFilled(config.locationIds)) {
                    m.put("LocationIDs", config.locationIds);
                }
                // The SQL is the paging columns, the list query for the filter map, the
                // custom-field text, then the paging tail, in that order.
                QueryParts qp = ApplicationHelper.createPaging(request, config);
                String sql = "SELECT " + qp.getColumns() + SqlBuilder.rawMaterialListQuery(m);
                sql = sql + ApplicationHelper.buildCustomFieldQuery("rawmaterials", 4, null, request, out, config, conn);
                sql = sql + " " + qp.tail;
                QueryResult rs = conn.query(sql);
                int count = 0;
                // The total count uses the same sql string, so page navigation reflects the same
                // filters.
                ApplicationHelper.countTotalRows(config, conn, qp, sql);
                String[] cif = null;
                String[] cift = null;
                // Flag id 55 decides whether custom columns are added. Their layout is fetched
                // with id 52 for HTML and 51 for XML; cif holds the column names and cift the type
                // codes at matching indexes.
                boolean hasCustomFields = ApplicationHelper.isCustFieldFlagged("rawmaterials", 55, null, request, out, config, conn);
                int canPrice = 0;
                // Price appears only with privilege 243. Header and rows test the same flag, as
                // they do the category and location conditions, so cells stay under their headers;
                // a change to one test must be made in both places.
                if (config.hasPrivilege(243)) {
                    canPrice = 1;
                }

                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                        + "<th st=\"1\">ID</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(config, "Status") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(config, "Name") + "</th>"
                        + "<th title=\"" + ApplicationHelper.translate(config, "Unit of measure") + "\" st=\"0\" >" + ApplicationHelper.translate(config, "Unit") + "</th>"
                        + (canPrice == 1 ? "<th st=\"2\">" + ApplicationHelper.translate(config, "Price") + "</th>" : "")
                        + (config.getSettingInt("UseProductsAttributes") == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(config, config.getCategoryFieldName()) + "</th>" : "")
                        + "<th st=\"1\">" + ApplicationHelper.translate(config, "ReOrder Level") + "</th>"
                        + "<th  st=\"0\" class='remove_c_ifempty' >" + ApplicationHelper.translate(config, "Barcode") + "</th>"
                        + (config.usesLocations() ? "<th  title=\"" + ApplicationHelper.translate(config, config.getCustomIdLabel()) + " -ID\" st=\"0\">" + ApplicationHelper.translate(config, "LID") + "</th>" : "")
                        + "");
                    if (hasCustomFields) {
                        String[][] t = ApplicationHelper.getCustFieldLayoutFor("rawmaterials", 52, null, request, out, config, conn);
                        cif = t[0];
                        cift = t[1];
                    }
                    ApplicationHelper.appendHtml(out, "</tr></thead><tbody>");
                }
                if (rpMode == 2) {
                    // The XML block opens with paging info and CanPrice, which shows whether
                    // Result elements carry a Price attribute.
                    ApplicationHelper.appendHtml(out, "<data>" + ApplicationHelper.pagingInfoXml(config, conn, qp, sql) + "<CanPrice>" + canPrice + "</CanPrice>");
                    if (hasCustomFields) {
                        String[][] t = ApplicationHelper.getCustFieldLayoutFor("rawmaterials", 51, null, request, out, config, conn);
                        cif = t[0];
                        cift = t[1];
                    }
                }
                // count numbers each row read from this result; it supplies the SN attribute in
                // XML and the total in both formats.
                while (rs.next()) {
                    count++;
                    if (rpMode == 1) {
                        // The ID cell links to RawM_Edit.jsp for the same ID. Status 1 shows a
                        // green check, and any other value a red cross.
                        ApplicationHelper.appendHtml(out, "<tr>"
                            + "<td>" + rs.getString("ID")
                            + "<a href=\"RawM_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"" + ApplicationHelper.translate(config, "Edit") + " " + ApplicationHelper.translate(config, config.getEditLabel()) + " with ID:" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                            + "		<td>" + (rs.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>"
                            + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Measure")) + "</td>"
                            + (canPrice == 1 ? "<td>" + ApplicationHelper.formatAmount(rs.getDouble("Price"), config.getCurrencyCode()) + "</td>" : "")
                            + (config.getSettingInt("UseProductsAttributes") == 1 ? "<td>" + ApplicationHelper.escapeHtml(rs.getString("Category")) + "</td>" : "")
                            + "<td>" + rs.getString("ReOderLevel") + "</td>"
                            + "<td>" + ApplicationHelper.formatBarcode(rs.getString("BarcodeG")) + "</td>"
                            + (config.usesLocations() ? "<td>" + (rs.getInt("LocationID") != 0 ? config.getLocationName(rs.getInt("LocationID")) : "") + "</td>" : "")
                            + "");
                        if (hasCustomFields) {
                            // Custom cells follow their type code. Code 1 is a number with two
                            // decimals, 3 a date field that also gets the row's DateTime, and 4 a
                            // value localized with the date format. Code 2 is a check for 1 and a
                            // cross otherwise; 5 is completed for 1, in progress for 0 and not yet
                            // for anything else. Any other code is escaped text.
                            int q = ApplicationHelper.lengthOf(cif);
                            String type;
                            String val;
                            for (int k = 0; k < q; k++) {
                                val = "";
                                switch (cift[k]) {
                                    case "1":
                                        type = ApplicationHelper.formatNumber(rs.getDouble(cif[k]), 2);
                                        break;
                                    case "3":
                                        type = ApplicationHelper.formatDateField(config.dateFormat, config.getLocale(), rs.getString(cif[k]), ApplicationHelper.parseDateTime(rs.getString("DateTime")));
                                        break;
                                    case "4":
                                        type = ApplicationHelper.formatLocalized(config.dateFormat, config.getLocale(), rs.getString(cif[k]));
                                        break;
                                    case "2":
                                        val = rs.getString(cif[k]);
                                        if ("1".equals(val)) {
                                            type = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                        } else {
                                            type = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                        }
                                        break;
                                    case "5":
                                        val = rs.getString(cif[k]);
                                        if ("1".equals(val)) {
                                            type = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                        } else if ("0".equals(val)) {
                                            type = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                        } else {
                                            type = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                        }
                                        break;
                                    default:
                                        type = ApplicationHelper.escapeHtml(rs.getString(cif[k]));
                                        break;
                                }
                                // Each cell records its column name and type code in header and
                                // type attributes.
                                ApplicationHelper.appendHtml(out, "<td header=\"" + cif[k] + "\" type=\"" + cift[k] + "\" >" + type + "</td>");
                            }
                        }
                        ApplicationHelper.appendHtml(out, "</tr>");
                    }
                    // In XML each row is one Result element, with fields as attributes and custom
                    // fields as AFD children.
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(out, "<Result SN=\"" + count + "\" "
                            + "ID=\"" + rs.getString("ID") + "\" "
                            + "Status=\"" + rs.getString("Status") + "\" "
                            + "Name=\"" + ApplicationHelper.escapeXml(rs.getString("Name")) + "\" "
                            + "Measure=\"" + ApplicationHelper.escapeXml(rs.getString("Measure")) + "\" "
                            + "Currency=\" " + config.getCurrencyCode() + "  \" \n"
                            +(canPrice == 1 ? "\t\tPrice=\"" + ApplicationHelper.formatRawAmount(rs.getDouble("Price")) + "\" " : "")
                            + "ReOderLevel=\"" + rs.getString("ReOderLevel") + "\" "                             
                            + "Barcode=\"" + ApplicationHelper.formatBarcode(rs.getString("BarcodeG")) + "\" "                            
                            + ">	");
                        if (hasCustomFields) {
                            int q = ApplicationHelper.lengthOf(cif);
                            String type;
                            String val;
                            // Codes 1, 3 and 4 are formatted as in HTML, but codes 2 and 5 pass
                            // the raw value through unescaped, and other codes are escaped for
                            // XML.
                            for (int k = 0; k < q; k++) {
                                val = "";
                                switch (cift[k]) {
                                    case "1":
                                        type = ApplicationHelper.formatNumber(rs.getDouble(cif[k]), 2);
                                        break;
                                    case "3":
                                        type = ApplicationHelper.formatDateField(config.dateFormat, config.getLocale(), rs.getString(cif[k]), ApplicationHelper.parseDateTime(rs.getString("DateTime")));
                                        break;
                                    case "4":
                                        type = ApplicationHelper.formatLocalized(config.dateFormat, config.getLocale(), rs.getString(cif[k]));
                                        break;
                                    case "2":
                                    case "5":
                                        type = rs.getString(cif[k]);
                                        break;
                                    default:
                                        type = ApplicationHelper.escapeXml(rs.getString(cif[k]));
                                        break;
                                }
                                ApplicationHelper.appendHtml(out, "<AFD dt=\"" + cift[k] + "\">" + type + "</AFD>");
                            }
                        }
                        ApplicationHelper.appendHtml(out, "</Result>	");
                    }
                }
                // The table is followed by page navigation built from the same sql and a totals
                // header showing count.
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(out, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(out, ApplicationHelper.pageNavHtml(config, conn, qp, sql));
                    ApplicationHelper.appendHtml(out, ApplicationHelper.buildTotalsHeader(config, qp, ApplicationHelper.translate(config, "Total") + " " + ApplicationHelper.translate(config, "Records"), ApplicationHelper.formatRawAmount(count)));
                }
                // Totals closes the data element opened before the row loop, so it must come after
                // the last Result.
                if (rpMode == 2) {
                    ApplicationHelper.appendHtml(out, "<Totals TotalRawMaterials=\"" + ApplicationHelper.formatRawAmount(count) + "\"/>"
                        + "</data>");
                }
                rs.close();
                break;
            }
            // Modes 4 and 5 append nothing, so renderPage receives an empty buffer.
            case 4:
            case 5:
                break;
            default: {
                // Each input is refilled with the current request value, so a submitted search
                // shows its filters again.
                ApplicationHelper.writeSearchForm(out, config, toolBar, new String[]{
                });
                // Flag id 22 splits the form into two column divs, standard fields in the first
                // and custom field inputs, rendered with id 2, in the second.
                boolean hasCustomFields = ApplicationHelper.isCustFieldFlagged("rawmaterials", 22, null, request, out, config, conn);
                if (hasCustomFields) {
                    ApplicationHelper.appendHtml(out, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                }
                ApplicationHelper.writeSearchInput(out, config, "ID", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getSafeParam(request, "ID") : "", "ID");
                ApplicationHelper.writeSearchInput(out, config, "Name", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getSafeParam(request, "Name") : "", ApplicationHelper.translate(config, "Name"));
                ApplicationHelper.writeSearchInput(out, config, "Price", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Price")) ? ApplicationHelper.getSafeParam(request, "Price") : "", ApplicationHelper.translate(config, "Price"));
                // The Barcode input appears only when the barcode setting is 1.
                if (config.getBarcodeSetting() == 1) {
                    ApplicationHelper.writeSearchInput(out, config, "Barcode", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Barcode")) ? ApplicationHelper.getSafeParam(request, "Barcode") : "", ApplicationHelper.translate(config, "Barcode"));
                }
                // With HideDisabledRecordsinViews at 1, Enabled is preselected; otherwise the
                // first option, Any, is shown.
                ApplicationHelper.writeFilterSelect(out, config, ApplicationHelper.translate(config, "Status"), "<select class=\"form-control\" name=\"Status\"><option value=\"\">" + ApplicationHelper.translate(config, "Any") + "</option>"
                    + "     <option value=\"1\" " + (config.getSettingInt("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + ApplicationHelper.translate(config, "Enabled") + "</option>"
                    + "     <option value=\"0\"  >" + ApplicationHelper.translate(config, "Disabled") + "</option>"
                    + "</select>");
                if (config.usesLocations()) {
                    ApplicationHelper.writeLocationFilter(out, config, "", "-1");
                }
                if (hasCustomFields) {
                    ApplicationHelper.appendHtml(out, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                    ApplicationHelper.renderCustomFields("rawmaterials", 2, null, request, out, config, conn);
                    ApplicationHelper.appendHtml(out, "</div></div>");
                }
                ApplicationHelper.writeFilterFooter(out, config, toolBar);
                break;
            }
        }
        // Every mode, including 4 and 5, ends here with the translated title, the buffer and
        // rpMode.
        ApplicationHelper.renderPage(request, response, conn, config, ApplicationHelper.translate(config, "View RawMaterials"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "RawM_View";
    }
}
