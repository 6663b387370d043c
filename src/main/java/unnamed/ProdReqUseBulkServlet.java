/*
 * Calculates combined raw-material and component requirements for several products at once, scaled
 * to one target quantity, and renders them as HTML. Modes 1 to 3 validate the posted ProductIDs
 * and Qty and read each selected product's requirement row. They scale its raw-material and
 * component quantities into two maps keyed by id, then query the materials and products behind
 * those ids to price each combined quantity and sum a total. Modes 4 and 5 add nothing of their
 * own, and any other mode emits the entry form whose fields are named ProductIDs and Qty. Every
 * branch ends in the shared renderPage call with the buffered output.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped under both the plain path and a .jsp alias, so a request to either name reaches this
 * servlet.
 */
@WebServlet(name = "ProdReq_UseBulk", urlPatterns = {"/ProdReq_UseBulk", "/ProdReq_UseBulk.jsp"})
public class ProdReqUseBulkServlet extends ApplicationServlet {

    // Builds the whole response body in out and then hands it to ApplicationHelper.renderPage
    // together with mode. The access check and the module privilege check with the list "241,242"
    // run before any branch.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "241,242", true);
        String scriptPath = ApplicationHelper.getScriptName(request);
        String script = "";
        StringBuilder out = new StringBuilder();
        // rpMode selects the branch: 1 to 3 compute the report, 4 and 5 append nothing, and any
        // other value shows the input form.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                QueryResult rs;
                String msg = "";
                try {
                    String PIDs = ApplicationHelper.getParamText(request, "ProductIDs");
                    double Qty = ApplicationHelper.getDoubleParam(request, "Qty");
                    // Both inputs are checked before any query runs. A ValidationException thrown
                    // here jumps to the catch below, which shows its message as a warning instead
                    // of the tables.
                    if (ApplicationHelper.isEmpty(PIDs)) {
                        throw new ValidationException(" Product(s) not Selected");
                    }

                    // Zero is rejected because every required amount is scaled by Qty, so a zero
                    // target would only produce zero quantities and costs.
                    if (Qty == 0) {
                        throw new ValidationException("Quantity not Provided");

                    }
                    // keep only numeric ids so the list is safe inside the IN clause
                    StringBuilder idList = new StringBuilder();
                    // Each trimmed piece is appended as the int that parseInt returns, with a
                    // comma before every piece except the first.
                    for (String part : ApplicationHelper.split(",", PIDs)) {
                        if (idList.length() > 0) {
                            idList.append(",");
                        }
                        idList.append(ApplicationHelper.parseInt(part.trim()));
                    }
                    PIDs = idList.toString();
                    // These hold running totals of scaled quantities: RproductTotals for
                    // raw-material ids and PproductTotals for component-product ids. Both must
                    // outlive the loop because the priced tables below look up each returned ID in
                    // them.
                    Map<Integer, CurrencyTotals> RproductTotals = new HashMap<>();
                    Map<Integer, CurrencyTotals> PproductTotals = new HashMap<>();
                    ApplicationHelper.appendHtml(out, "<h3>"
                            + ApplicationHelper.translate(session, "Production Items") + "</h3>"
                            + "<div  class=\"scrolldiv\">\n"
                            + "       <table  class=\"table table-condensed table-striped\"  >\n"
                            + "       \t<tbody>\n"
                            + "<tr>\n"
                            + "<th>ID</th>\n"
                            + "<th>Name</th>\n"
                            + "<th>" + ApplicationHelper.translate(session, "Base Production Quantity") + "</th>\n"
                            + "<th>" + ApplicationHelper.translate(session, "Target Production Quantity") + "</th>\n"
                            + "</tr>\n");
                    // These are the id lists gathered from all requirement rows, seeded with "0"
                    // so each later IN (...) list has at least one element even when no row
                    // contributes ids. An id needed by two products appears twice here, but IN
                    // still returns that database row once, so its combined total prints once.
                    String RIDs = "0", PIDs_ = "0";
                    // Joins each requirement row to its product to get the name and measure. A
                    // selected product with no requirement row produces no line and adds nothing
                    // to the totals.
                    rs = conn.query("select `prodrequirements`.* ,`products`.`Name`,`products`.`Measure`from `prodrequirements`,`products` where `prodrequirements`.`ProductID`=`products`.`ID` and `ProductID` in (" + PIDs + ")");
                    while (rs.next()) {
                        // Every selected product is scaled to the same Qty. For example, BaseQty
                        // 10 and Qty 50 give a multiplier of 5, so a listed need of 2 becomes 10.
                        double qmultiplier = Qty / rs.getDouble("BaseQty");
                        //Extract raw values for Raw Materials Begin here
                        String rowRIDs = rs.getString("RIDs");
                        if (ApplicationHelper.hasValue(rowRIDs)) {
                            // Adds this row's raw ids to the shared list that the rawmaterials
                            // query uses after the loop.
                            RIDs = RIDs + "," + rowRIDs;
                            String RQtys_ = rs.getString("RQtys");
                            String[] RIDS = ApplicationHelper.split(",", rowRIDs);
                            String[] RQtys = ApplicationHelper.split(",", RQtys_);
                            // RQtys is read at the same index as RIDS, so the quantity list must
                            // have at least as many entries as the id list.
                            int count = ApplicationHelper.count(RIDS), id;
                            double value;

                            for (int f = 0; f < count; f++) {
                                id = ApplicationHelper.parseInt(RIDS[f]);
                                value = qmultiplier * ApplicationHelper.parseDouble(RQtys[f]);
                                // There is one entry per id, created the first time the id is
                                // seen. A raw material needed by two products, say 10 by one and 6
                                // by another, has both values passed to addQuantity on slot 1, the
                                // slot later read back with getQuantity(1) when pricing.
                                CurrencyTotals totals = RproductTotals.get(id);
                                if (totals == null) {
                                    totals = new CurrencyTotals(id);
                                    RproductTotals.put(id, totals);
                                }
                                totals.addQuantity(1, value);
                            }
                        }
                        //Extract raw values for Raw Materials End here
                        String rowPIDs = rs.getString("PIDs");
                        if (ApplicationHelper.hasValue(rowPIDs)) {
                            // Uses the same collection scheme as the raw materials, but for
                            // component products, whose ids go into PIDs_ for the later products
                            // query.
                            PIDs_ = PIDs_ + "," + rowPIDs;
                            //Extract raw values for Product Begin here
                            String PQtys_ = rs.getString("PQtys");
                            String[] PIDS = ApplicationHelper.split(",", rowPIDs);
                            String[] PQtys = ApplicationHelper.split(",", PQtys_);
                            int count = ApplicationHelper.count(PIDS), pid;
                            double value;
                            for (int f = 0; f < count; f++) {
                                pid = ApplicationHelper.parseInt(PIDS[f]);
                                value = qmultiplier * ApplicationHelper.parseDouble(PQtys[f]);
                                CurrencyTotals totals = PproductTotals.get(pid);
                                if (totals == null) {
                                    totals = new CurrencyTotals(pid);
                                    PproductTotals.put(pid, totals);
                                }
                                totals.addQuantity(1, value);

                            }
                            //Extract raw values for Producte Ends here
                        }

                        // Writes one line per selected product, showing its stored base quantity
                        // next to the common target, both with that product's measure.
                        ApplicationHelper.appendHtml(out,
                                "<tr><td>" + rs.getString("ProductID") + "</td>"
                                + "<td>" + rs.getString("Name") + "</td>"
                                + "<td>" + ApplicationHelper.formatWithMeasure(rs.getDouble("BaseQty"), rs.getString("Measure")) + "</td>"
                                + "<td>" + ApplicationHelper.formatWithMeasure(Qty, rs.getString("Measure")) + "</td>"
                                + "</tr>\t\n");

                    }
                    // Releases the joined result before rs is reassigned to the raw-material
                    // query.
                    rs.release();
                    ApplicationHelper.appendHtml(out, "</tbody>\n</table>\n</div>\n");
                    ApplicationHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\" />"
                            + "<h3>" + ApplicationHelper.translate(session, "Production Requirements") + "</h3>"
                            + "<div  class=\"scrolldiv\">\n"
                            + "       <table  class=\"table table-condensed table-striped\"  >\n"
                            + "       \t<tbody>\n"
                            + "<tr>\n"
                            + "<th>S/N</th>\n"
                            + "<th>" + session.getItemIdLabel() + "</th>\n"
                            + "<th>" + session.getItemLabel() + "</th>\n"
                            + "<th>" + ApplicationHelper.translate(session, "Quantity Needed") + "</th>\n"
                            + "<th>" + ApplicationHelper.translate(session, "Cost of Needed") + "</th>\n"
                            + "</tr>\n");
                    // sn keeps counting through both the raw-material and product loops, so the
                    // serial numbers run on through the single table. Total sums the cost of every
                    // line.
                    int sn = 0;
                    double Total = 0;
                    double Contribution = 0;
                    if (ApplicationHelper.hasValue(RIDs)) {
                        // Looks up every collected raw id and prices each returned row from its
                        // accumulated quantity. For example, 15 units at Price 2 give a
                        // contribution of 30.
                        rs = conn.query("select * from `rawmaterials` where `ID` in (" + RIDs + ")");
                        while (rs.next()) {
                            Contribution = RproductTotals.get(rs.getInt("ID")).getQuantity(1) * rs.getDouble("Price");
                            sn = sn + 1;
                            // Raw-material rows put the name in the second cell and leave the
                            // third empty; product rows below do the opposite, so the two kinds
                            // fill different columns.
                            ApplicationHelper.appendHtml(out,
                                    "<tr><td>" + sn + "</td>"
                                    + "<td>" + rs.getString("Name") + "</td>"
                                    + "<td></td>"
                                    + "<td>" + ApplicationHelper.formatWithMeasure(RproductTotals.get(rs.getInt("ID")).getQuantity(1), rs.getString("Measure")) + "</td>"
                                    + "<td>" + ApplicationHelper.formatAmount(Contribution, session.getCurrencyCode()) + "</td>"
                                    + "</tr>\t\n");
                            Total = Total + Contribution;
                        }
                        rs.release();
                    }
                    if (ApplicationHelper.hasValue(PIDs_)) {
                        // Component products are priced with CPrice rather than Price, using their
                        // accumulated quantity from PproductTotals.
                        rs = conn.query("select * from `products` where `ID` in (" + PIDs_ + ")");
                        while (rs.next()) {
                            Contribution = PproductTotals.get(rs.getInt("ID")).getQuantity(1) * rs.getDouble("CPrice");
                            sn = sn + 1;
                            ApplicationHelper.appendHtml(out,
                                    "<tr><td>" + sn + "</td>"
                                    + "<td></td>"
                                    + "<td>" + rs.getString("Name") + "</td>"
                                    + "<td>" + ApplicationHelper.formatWithMeasure(PproductTotals.get(rs.getInt("ID")).getQuantity(1), rs.getString("Measure")) + "</td>"
                                    + "<td>" + ApplicationHelper.formatAmount(Contribution, session.getCurrencyCode()) + "</td>"
                                    + "</tr>\t\n");
                            Total = Total + Contribution;

                        }
                        rs.release();
                    }

                    ApplicationHelper.appendHtml(out, "</tbody>\n</table>\n</div>\n");
                    ApplicationHelper.appendHtml(out, "<div class=\"col-sm-12 \" >");
                    ApplicationHelper.appendHtml(out, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Total cost of quantity needed") + "</div>");
                    ApplicationHelper.appendHtml(out, "<div class=\"form-group\">");
                    // Shows the summed cost of all lines as a read-only total row named
                    // TotalValue.
                    ApplicationHelper.appendTotalRow(out, session, "TotalValue", ApplicationHelper.formatNumber(Total), session.getCurrencyCode(), true, scriptPath, new String[]{"readonly", "readonly"});
                    ApplicationHelper.appendHtml(out, "</div>");
                    ApplicationHelper.appendHtml(out, "</div>");
                    RproductTotals.clear();
                    RproductTotals = null;
                    PproductTotals.clear();
                    PproductTotals = null;
                } catch (Exception ex) { // display error message to user if any
                    // Validation messages and any exception from parsing or the queries end up
                    // here. Whatever was appended to out before the failure stays there, followed
                    // by the warning.
                    ApplicationHelper.appendWarningMessage(out, ex.getMessage());
                }
                break;
            // Modes 4 and 5 add nothing to out before the final renderPage call.
            case 4:
            case 5:
                break;
            default:
                //render standard input data
                ApplicationHelper.appendFormStart(out, session, scriptPath, new String[0]);
                // The bulk picker posts under ProductIDs and the number field under Qty, the two
                // parameters the calculation branch reads.
                ApplicationHelper.appendBulkPicker(out, session, "productpicker"
                        , "ProductIDs", "", ApplicationHelper.translate(session, "Select Multiple "
                                + session.getItemLabel()), true, new String[0]);
                ApplicationHelper.appendNumberField(out, session, "Qty"
                        , "", ApplicationHelper.translate(session, "Enter Target"
                                        + " Production Quantity"));

                ApplicationHelper.appendFooter(out, session, scriptPath);

                break;
        }
        // Runs for every mode, passing the buffered output, the translated title and the mode.
        ApplicationHelper.renderPage(request, response, conn, session
                , ApplicationHelper.translate(session
                        , "Use Bulk Production Requirement Calculator"), out, mode);

    }

    // Returns the same name used in the servlet mapping.
    @Override
    public String getServletInfo() {
        return "ProdReq_UseBulk";
    }
}
