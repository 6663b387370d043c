/*
 * Renders a production-requirements page whose content depends on the integer rpMode request
 * parameter. For modes 1 to 3 it turns the ProductID, Name, CategoryID and ClassID parameters into
 * a filter map and runs a paged query built from it. For each product returned, it writes header
 * cells and then a table of the raw materials and sub-products that product lists, with
 * quantities, unit costs and a cost total. Modes 4 and 5 add nothing, and any other mode writes a
 * search form. After the switch, the collected HTML goes to ApplicationHelper.renderPage with the
 * page title and the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers both the plain path and the same path with a .jsp suffix.
 */
@WebServlet(name = "ProdReq_ViewAll", urlPatterns = {"/ProdReq_ViewAll", "/ProdReq_ViewAll.jsp"})
public class ProdReqViewAllServlet extends ApplicationServlet {

    // The same string as the annotation's name, returned by getServletInfo.
    private static final String SERVLET_NAME = "ProdReq_ViewAll";

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession us) {
        String sname;
        StringBuilder htmlBuilder;
        String id;
        String name;
        String categoryid;
        String classid;
        QueryResult rs;
        Map<String, String> where;

        // Both checks run before any parameter is read or any query is built; "241,242" is passed
        // as a comma-separated privilege list, together with the true flag.
        ApplicationHelper.checkAccess(request, response, us, db);
        ApplicationHelper.checkModulePrivilege(request, us, db, "241,242", true);

        sname = ApplicationHelper.getScriptName(request);
        htmlBuilder = new StringBuilder();
        // rp picks the branch below and is also passed on to the final renderPage call.
        int rp = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rp) {
            case 1:
            case 2:
            case 3:
                // A filter that has no value becomes an empty string, so the isNotEmpty checks
                // below treat a missing parameter and a blank one alike.
                id = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ProductID")) ? ApplicationHelper.getParamValue(request, "ProductID") : "";
                name = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "";
                categoryid = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "CategoryID")) ? ApplicationHelper.getParamValue(request, "CategoryID") : "";
                classid = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ClassID")) ? ApplicationHelper.getParamValue(request, "ClassID") : "";

                where = new HashMap<String, String>();
                // Only non-empty filters go into the map, so an empty map means no filtering by
                // these fields; the keys are the names handed to
                // SqlBuilder.productionRequirementsQuery.
                if (ApplicationHelper.isNotEmpty(id)) {
                    where.put("ProductID", id);
                }
                if (ApplicationHelper.isNotEmpty(name)) {
                    where.put("Name", name);
                }
                if (ApplicationHelper.isNotEmpty(categoryid)) {
                    where.put("CategoryID", categoryid);
                }
                if (ApplicationHelper.isNotEmpty(classid)) {
                    where.put("ClassID", classid);
                }

                // qp supplies both the column list placed after SELECT and the tail appended to
                // the query, so both pieces must come from this one object.
                QueryParts qp = ApplicationHelper.createPaging(request, us);
                String sql = "SELECT " + qp.getSelectColumns() + SqlBuilder.productionRequirementsQuery(where);
                
                double total;
                
                rs = db.executeQuery(sql + " " + qp.tail);
                while (rs.next()) {
                    // total is reset for each product row, so each product's heading shows only
                    // the cost of its own components.
                    total = 0.00;

                    ApplicationHelper.writeTableCell(htmlBuilder, us, "", rs.getString("ProductID"), ApplicationHelper.localize(us, "Product") + " ID");
                    ApplicationHelper.writeTableCell(htmlBuilder, us, "", rs.getString("Name"), ApplicationHelper.localize(us, "Name"));
                    ApplicationHelper.writeTableCell(htmlBuilder, us, "", rs.getString("BaseQty"), ApplicationHelper.localize(us, "Base Production Quantity"));
                    ApplicationHelper.appendHtml(htmlBuilder, ""
                            + " <div  class=\"scrolldiv table-responsive\">\n"
                            + "<table  class=\"table table-condensed table-striped\"  >\n"
                            + "<tbody>\n"
                            + "<tr>\n"
                            + "<th>" + ApplicationHelper.localize(us, "S/N") + "</th>\n"
                            + "<th>" + ApplicationHelper.localize(us, us.getItemLabel()) + "</th>\n"
                            + "<th class='" + (us.getViewMode() == 0 ? "hide" : "") + "' >" + ApplicationHelper.localize(us, us.getProductLabelKey()) + "</th>  "
                            + "<th>" + ApplicationHelper.localize(us, "Qty") + "</th>\n"
                            + "<th>" + ApplicationHelper.localize(us, "Unit Cost") + "</th>\n"
                            + "<th>" + ApplicationHelper.localize(us, "Total Cost") + "</th>\n"
                            + "<th></th>\n"
                            + "</tr>\n");
                                        
                    // i numbers rows across both component loops, so sub-product rows continue
                    // after the raw materials; for example, three materials and two sub-products
                    // are numbered 1 to 5.
                    int i = 0;
                    
                    // RIDs and RQtys are comma-separated lists paired by position, and the ID list
                    // is placed directly inside the IN clause below.
                    String rids = rs.getString("RIDs");
                    if (ApplicationHelper.isNotEmpty(rids)) {
                        String rqtys = rs.getString("RQtys");
                        String[] rs1 = ApplicationHelper.splitCsv(",", rids);
                        String[] rqtys1 = ApplicationHelper.splitCsv(",", rqtys);

                        int len = ApplicationHelper.arrayLength(rs1);
                        Map<String, String> rmap = new HashMap<String, String>();
                        // The loop runs over the length of the ID list, so the quantity list needs
                        // at least as many entries; if an ID repeats, its last quantity wins.
                        for (int j = 0; j < len; j++) {
                            rmap.put(rs1[j], rqtys1[j]);
                        }
                        QueryResult rs2 = db.executeQuery("select * from `rawmaterials` where `ID` in (" + rids + ")");

                        
                        // Rows come back in database order, not list order, which is why each
                        // quantity is looked up by ID through rmap.
                        while (rs2.next()) {
                            // Line cost is quantity times Price; for example, a quantity of "2.5"
                            // at a price of 4.00 gives 10.00, which is added to total.
                            double tc1 = (ApplicationHelper.toDouble(rmap.get(rs2.getString("ID"))) * rs2.getDouble("Price"));
                            i = i + 1;
                            ApplicationHelper.appendHtml(htmlBuilder, ""
                                    + "<tr class=\"item\">"
                                    + "<td>" + i + "</td>"
                                    + "<td class=\"link \"  >" + ApplicationHelper.escapeHtml(rs2.getString("Name")) + "</td>"
                                    + "<td class=\"link " + (us.getViewMode() == 0 ? "hide" : "") + "\"  ></td>"
                                    + "<td class=\" \" >" + ApplicationHelper.formatQuantityUnit(rmap.get(rs2.getString("ID")), rs2.getString("Measure")) + "</td>"
                                    + "<td>" + ApplicationHelper.formatPrice(rs2.getString("Price")) + "</td>"
                                    + "<td>" + ApplicationHelper.formatNumber(tc1) + "</td>"
                                    + "</tr>\t\n");
                            
                            total += tc1;
                        }
                        rs2.close();
                    }
                    // Sub-products follow the same ID and quantity pairing, but their cost uses
                    // the CPrice column instead of Price.
                    String pids = rs.getString("PIDs");
                    if (ApplicationHelper.isNotEmpty(pids)) {
                        String pqtys = rs.getString("PQtys");
                        String[] pids1 = ApplicationHelper.splitCsv(",", pids);
                        String[] pqty1 = ApplicationHelper.splitCsv(",", pqtys);
                        int len = ApplicationHelper.arrayLength(pids1);
                        Map<String, String> pmap = new HashMap<String, String>();
                        for (int j = 0; j < len; j++) {
                            pmap.put(pids1[j], pqty1[j]);
                        }

                        QueryResult rs3 = db.executeQuery("select * from `products` where `ID` in (" + pids + ")");
                        while (rs3.next()) {
                            double tc2 = (ApplicationHelper.toDouble(pmap.get(rs3.getString("ID"))) * rs3.getDouble("CPrice"));
                            i = i + 1;
                            // In these rows the item column is empty and the name goes in the
                            // product column, the reverse of the raw-material rows.
                            ApplicationHelper.appendHtml(htmlBuilder, ""
                                    + "<tr class=\"item\" >"
                                    + "<td>" + i + "</td>"
                                    + "<td class=\"link  \"></td>"
                                    + "<td class=\"link \">" + ApplicationHelper.escapeHtml(rs3.getString("Name")) + "</td>"
                                    + "<td class=\" \" >" + ApplicationHelper.formatQuantityUnit(pmap.get(rs3.getString("ID")), rs3.getString("Measure")) + "</td>"
                                    + "<td>" + ApplicationHelper.formatPrice(rs3.getString("CPrice")) + "</td>"
                                    + "<td>" + ApplicationHelper.formatNumber(tc2) + "</td>"
                                    + "</tr>\t\n");

                            total += tc2;
                        }
                        rs3.close();
                    }
                    ApplicationHelper.appendHtml(htmlBuilder, "</tbody>\n</table>\n</div>\n");
                    // The per-product total is formatted with the session's measure units, while
                    // each line cost uses the plain formatNumber.
                    ApplicationHelper.appendHtml(htmlBuilder, "<h3 class=''>" + ApplicationHelper.localize(us, "Total cost of") + " Items " + ApplicationHelper.localize(us, "needed") + ": " + ApplicationHelper.formatNumber(total, us.getMeasureUnits()) + "</h3>");
                    ApplicationHelper.appendHtml(htmlBuilder, "<hr class=\"clear\" width=\"100%\" />");
                    ApplicationHelper.appendHtml(htmlBuilder, "<div class='clear'/>");
                }
                // The main result is closed only after every product is written; each component
                // result is closed right after its own loop.
                rs.close();
                break;
            // These modes leave htmlBuilder empty, so renderPage receives no body from this
            // method.
            case 4:
            case 5:
                break;
            default:
                // Any other rp value, including one from a missing parameter, shows the search
                // form, with each field filled in from the current request so its value survives a
                // resubmit.
                ApplicationHelper.appendSearchBox(htmlBuilder, us, sname, new String[0]);
                ApplicationHelper.appendPicker(htmlBuilder, us, "productpicker", "ProductID", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ProductID")) ? ApplicationHelper.getParamValue(request, "ProductID") : "", ApplicationHelper.localize(us, us.getProductLabelKey()), new String[0]);
                ApplicationHelper.appendTextField(htmlBuilder, us, "Name", ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "", ApplicationHelper.localize(us, "Name"));
                // The category and class selectors appear only when the UseProductsAttributes
                // setting equals 1.
                if (us.getSettingInt("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendProductPicker(htmlBuilder, sname, us);
                    ApplicationHelper.appendProductClassSelect(htmlBuilder, sname, us);
                }
                ApplicationHelper.appendSearchFooter(htmlBuilder, us, sname);
                break;
        }

        // This runs after every branch of the switch, using the mode and whatever HTML that branch
        // wrote.
        ApplicationHelper.renderPage(request, response, db, us, ApplicationHelper.localize(us, "View Production Requirements"), htmlBuilder, rp);
    }

    // Reports the servlet's name constant.
    @Override
    public String getServletInfo() {
        return SERVLET_NAME;
    }

}
