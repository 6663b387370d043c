/*
 * Serves the stock picker popup. The default mode writes the picker script and filter fields for
 * ID, name and warehouse. Modes 1 to 3 run one paged query, filtered by the session's location or
 * locations, product name, warehouse and an optional exact stock ID, and ordered by Product. Mode
 * 1 turns the rows into a clickable HTML table with page navigation and a record count, mode 2
 * into an XML <data> block of <Result> elements with a <Totals> line, and mode 3 runs the query
 * without writing any rows. Every mode finishes in renderPopupPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockUsageItemsPop", urlPatterns = {"/StockUsageItemsPop", "/StockUsageItemsPop.jsp"})
public class StockUsageItemsPopServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // get request vars
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.getScriptName(request);
        String message = "";
        StringBuilder ob = new StringBuilder();
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (mode) {
            // Modes 1, 2 and 3 share the query; only modes 1 and 2 write output from it.
            case 1:
            case 2:
            case 3: {
                String locationID = session.getLocationId() +"";
                String stockID = "";
                String name = "";
                String wareHouse = "";
                String categoryID = null;
                // Each filter value is read only when its parameter is present, otherwise it stays
                // an empty string.
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID"))) {
                    stockID = ApplicationHelper.getStringParam(request, "ID");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Name"))) {
                    name = ApplicationHelper.getStringParam(request, "Name");
                }
                if (ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "WareHouse"))) {
                    wareHouse = ApplicationHelper.getStringParam(request, "WareHouse");
                }

                int records = 0;
                Map<String, String> filter = new HashMap<>();
                // Filters go into the map only when they have a value, so an empty name or
                // warehouse does not narrow the query.
                if (ApplicationHelper.hasValue(locationID)) {
                    filter.put("LocationID", locationID);
                }
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    filter.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasValue(name)) {
                    filter.put("Product", name);
                }
                if (ApplicationHelper.hasValue(wareHouse)) {
                    filter.put("WareHouse", wareHouse);
                }
                // createPaging supplies the column list and the paging clause; the same paged SQL
                // is later given to pageNavHtml to build the navigation.
                QueryParts qp = ApplicationHelper.createPaging(request, session);
                String sql = "SELECT " + qp.buildColumns() + SqlBuilder.stockUsagePopQuery(filter);
                // The stock ID is added as an extra and-condition after the builder's SQL but
                // before ordering and paging, escaped with sqlText.
                if (ApplicationHelper.hasValue(stockID)) {
                    sql += " and   `ID` = '" + sqlText(stockID) + "' ";
                }
                //...........ordering.....
                String sqlOrderBy = sql + " order by `Product` asc ";
                // Ordering must come before the paging clause so each page is a slice of the
                // name-sorted list.
                String pagedSQL = sqlOrderBy + " " + qp.pagingClause;
                QueryResult rs = db.query(pagedSQL);
                if (mode == 1) {
                    // The table header has seven columns, Measure and Units Scaled hidden,
                    // matching the seven cells written for each row below.
                    ApplicationHelper.appendHtml(ob, "<div  class=\"scrolldiv table-responsive\">"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover stock_poptable\" >"
                            + "<thead>"
                            + "<tr>"
                            + "<th st=\"1\">" + ApplicationHelper.translate(session, "Stock ID") + "</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
                            + "<th st=\"2\">" + ApplicationHelper.translate(session, "Units In Stock") + "</th>"  
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "</th>"                          
                            + "<th st=\"0\" class=\"hide\">" + ApplicationHelper.translate(session, "Measure") + "</th>"                           
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, "Cost Price") + "</th>"                            
                            + "<th st=\"0\" class='hide'>" + ApplicationHelper.translate(session, "Units Scaled") + "</th>"
                                    +"</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (mode == 2) {
                    ApplicationHelper.appendHtml(ob, "<data>");
                }
                
                
                while (rs.next()) {
                    // records counts the rows returned by the paged query; the totals use it, and
                    // mode 2 uses it as a 1-based SN on each Result.
                    records += 1;
                    if (mode == 1) {
                        // Clicking a row calls pU.stockusagepoppicker.setSelectedValue_Hide. The
                        // row classes R__<ID> and PID__<PID> carry both IDs, and the hidden cells
                        // carry Measure and MeasureC for the picker.
                        ApplicationHelper.appendHtml(ob, "<tr onclick=\"pU.stockusagepoppicker.setSelectedValue_Hide(this)\" class=\"link R__" + rs.getString("ID") + " PID__"+rs.getString("PID")+"\">"
                                + "        \t\t <td>" + rs.getString("ID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Product")) + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(ApplicationHelper.formatQuantity(rs.getDoubleValue("UnitsInStock"), 2, rs.getString("Measure"))) + "</td>"
                                + "<td>" +ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "</td>"                                
                                + "<td class=\"hide\" >" + ApplicationHelper.escapeHtml(rs.getString("Measure")) + "</td>"
                                + "<td>" + ApplicationHelper.formatCurrency(rs.getDoubleValue("CostPriceGlobal"), session.getCurrencySymbol()) + "</td>"
                                + "<td class='hide'>" + ApplicationHelper.escapeHtml(rs.getString("MeasureC")) + "</td>"                                
                                + "</tr>");
                    }
                    if (mode == 2) {
                        // Text attributes are XML-escaped, IDs are written as read, and
                        // UnitsInStock is a plain two-decimal number without its measure.
                        ApplicationHelper.appendHtml(ob, "<Result SN=\"" + records + "\" "
                                + "ID=\"" + rs.getString("ID") + "\" "
                                + "PID=\"" + rs.getString("PID") + "\" "
                                + "Name=\"" + ApplicationHelper.escapeXml(rs.getString("Product")) + "\" "
                                + "Measure=\"" + ApplicationHelper.escapeXml(rs.getString("Measure")) + "\" "
                                 + "MeasureC=\"" + ApplicationHelper.escapeXml(rs.getString("MeasureC")) + "\" "
                                 + "UnitsInStock=\"" + ApplicationHelper.formatNumber(rs.getDoubleValue("UnitsInStock"), 2) + "\" "
                                
                                + "WareHouse=\"" + ApplicationHelper.escapeXml(rs.getString("WareHouse")) + "\" "                                
                                 + "OfficeLocation=\"" + ApplicationHelper.escapeXml(rs.getString("OfficeLocation")) + "\" "
                                
                                + "/>\t");
                    }
                }
                // Navigation and totals are added only for the HTML view.
                if (mode == 1) {
                    ApplicationHelper.appendHtml(ob, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(ob, ApplicationHelper.pageNavHtml(session, db, qp, pagedSQL));
                    ApplicationHelper.appendHtml(ob, ApplicationHelper.buildTotalsHeader(session, qp, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatCount(records)));
                }
                if (mode == 2) {
                    // The XML totals carry the same row count with an empty currency.
                    ApplicationHelper.appendHtml(ob, "<Totals Currency=\"\" Name=\"Total Items\" Value=\"" + ApplicationHelper.formatCount(records) + "\"/>");
                    ApplicationHelper.appendHtml(ob, "</data>");
                }
                rs.closeQuery();
                break;
            }
            // Modes 4 and 5 write nothing.
            case 4:
            case 5: {
                //nothing here
                break;
            }
            default: {
                //filter box
                ApplicationHelper.appendPickerScript(ob, session, "stockusagepoppicker", "stockusagepop", "StockUsageItemsPop.jsp");
                ApplicationHelper.appendPickerField(ob, session, "ID", ApplicationHelper.translate(session, "Stock") + "-ID");
                ApplicationHelper.appendPickerField(ob, session, "Name", ApplicationHelper.translate(session, "Name"));
                ApplicationHelper.appendPickerField(ob, session, "WareHouse", ApplicationHelper.translate(session, session.getWarehouseLabel()));
                ApplicationHelper.appendPickerFooter(ob, session);
                break;
            }
        }
        // The popup is rendered with a translated empty title in every mode.
        ApplicationHelper.renderPopupPage(request, response, db, session, ApplicationHelper.translate(session, ""), ob, mode, 1);
    }//end method

    // Doubles backslashes, then single quotes, for use inside a quoted SQL literal; a null value
    // becomes "null".
    private static String sqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

}
