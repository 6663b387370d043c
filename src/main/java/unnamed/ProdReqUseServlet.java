/*
 * Calculates what one product needs to reach a target quantity and what that costs, both at the
 * stored base quantity and scaled to the target. Modes 4 and 5 validate ProductID and Qty, load
 * that product's requirement row and map each raw-material and component id to its base quantity.
 * They then query those materials and products to print per-line quantities and costs plus two
 * totals. Modes 1 to 3 add nothing, and any other mode shows a form marked rpMode="5" whose target
 * is a results div on the same page. The requirement result in rs is reused for later queries, so
 * it has to be read before it is released.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped under both the plain path and a .jsp alias.
 */
@WebServlet(name = "ProdReq_Use", urlPatterns = {"/ProdReq_Use", "/ProdReq_Use.jsp"})
public class ProdReqUseServlet extends ApplicationServlet {


    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "241,242", true);
        String scriptPath = ApplicationHelper.getScriptName(request);
        String script = "";
        StringBuilder out = new StringBuilder();
        // Only modes 4 and 5 compute, and 5 is the mode the form below carries.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
            case 5:
                String[] RIDS, RQtys, PIDS, PQtys;
                // Rvalues and Pvalues stay null when the requirement row lists no raw materials or
                // no components, and the pricing sections below check for null before using them.
                HashMap<String, String> Rvalues = null;
                HashMap<String, String> Pvalues = null;
                QueryResult rs;
                int count;

                String perc = "";
                String ProductID, RIDs = "", PIDs = "", RQtys_ = "", PQtys_ = "", Name;
                QueryResult sno;
                double Qty, BaseQty;
                try {
                    // The id is read as an int and turned into text, so it reaches the SQL below
                    // as the text form of an int. "0" is treated as no selection.
                    ProductID = ApplicationHelper.getIntValue(request, "ProductID") + ""; //get the sent product picker value:

                    Qty = ApplicationHelper.getDoubleParam(request, "Qty");

                    if (ProductID.equals("0")) {
                        throw new ValidationException(" Product not Selected");
                    }
                    // Zero is rejected because every needed quantity and cost is scaled by Qty.
                    if (Qty == 0) {
                        throw new ValidationException("Quantity not Provided");

                    }
                    BaseQty = 1;
                    // Only the first matching requirement row is used. If there is none, the else
                    // branch below shows a warning and no table.
                    rs = conn.query("select * from `prodrequirements` where `ProductID`= '" + ProductID + "' ");
                    if (rs.next()) {
                        // For example, BaseQty 10 and a target of 25 give a multiplier of 2.5,
                        // which is applied to every base quantity below.
                        double qmultiplier = Qty / rs.getDouble("BaseQty");
                        //Extract raw values for Raw Materials Begin here
                        RIDs = rs.getString("RIDs");
                        if (ApplicationHelper.hasValue(RIDs)) {
                            RQtys_ = rs.getString("RQtys");
                            RIDS = ApplicationHelper.split(",", RIDs);
                            RQtys = ApplicationHelper.split(",", RQtys_);
                            count = ApplicationHelper.count(RIDS);
                            // Maps each raw id, exactly as written in the list, to the quantity
                            // text at the same index. A repeated id keeps only its last quantity.
                            // Lookups later use the string form of rawmaterials.ID, so the two
                            // texts must match exactly.
                            Rvalues = new HashMap<>();
                            for (int f = 0; f < count; f++) {
                                Rvalues.put(RIDS[f], RQtys[f]);
                            }
                        }
                        //Extract raw values for Raw Materials End here
                        PIDs = rs.getString("PIDs");
                        if (ApplicationHelper.hasValue(PIDs)) {
                            //Extract raw values for Product Begin here
                            PQtys_ = rs.getString("PQtys");
                            PIDS = ApplicationHelper.split(",", PIDs);
                            PQtys = ApplicationHelper.split(",", PQtys_);
                            count = ApplicationHelper.count(PIDS);
                            // Uses the same mapping for component products, later looked up by the
                            // string form of products.ID.
                            Pvalues = new HashMap<>();
                            for (int f = 0; f < count; f++) {
                                Pvalues.put(PIDS[f], PQtys[f]);
                            }
                            //Extract raw values for Producte Ends here
                        }
                        int sn = 0;
                        // Fetches the selected product's name and measure for the header table.
                        sno = conn.query("select `Name`,`Measure` from `products` where `ID`=" + ProductID);
                        sno.next();
                        Name = sno.getString("Name");
                        String Measure = sno.getString("Measure");
                        // The header still reads BaseQty from rs, so it must be written before rs
                        // is released and reused below.
                        ApplicationHelper.appendHtml(out, "<h3>"
                                + ApplicationHelper.translate(session, "Production Requirements") + "</h3>"

                                + "       <table class=\"table table-condensed table-striped\"  >\n"
                                + "<tr>" + "<td>" + session.getItemLabel() + " Name:</td>" + "<td>" + ApplicationHelper.escapeHtml(Name) + "</td>" + "</tr>\t\n" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Base Production Quantity") + ": </td>" + "<td>" + ApplicationHelper.formatNumber(rs.getDouble("BaseQty")) + " " + Measure + "</td>" + "</tr>\t\n" + "<tr>" + "<td>" + ApplicationHelper.translate(session, "Target Production Quantity") + ": </td>" + "<td>" + ApplicationHelper.formatDecimal(Qty, 2) + " " + Measure + "</td>" + "</tr>\t\n" + "</tr>\t\n"
                                + "       </table>\n"
                                + "<hr class=\"clear\" width=\"100%\" />"
                                + "<div  class=\"scrolldiv\">\n"
                                + "       <table  class=\"table table-condensed table-striped\"  >\n"
                                + "       \t<tbody>\n"
                                + "<tr>\n"
                                + "<th>S/N</th>\n"
                                + "<th>" + session.getItemIdLabel() + "</th>\n"
                                + "<th>" + session.getItemLabel() + "</th>\n"
                                + "<th>" + ApplicationHelper.translate(session, "Quantity Needed") + "</th>\n"
                                + "<th>" + ApplicationHelper.translate(session, "Cost of Needed") + "</th>\n"
                                + "<th>" + ApplicationHelper.translate(session, "Base Quantity") + "</th>\n"
                                + "<th>" + ApplicationHelper.translate(session, "Cost of Base") + "</th>\n"
                                + "</tr>\n");

                        // TotalCost sums the scaled costs and TotalCostBase sums the unscaled
                        // ones, across both the raw-material and product loops.
                        double TotalCost = 0;
                        double TotalCostBase = 0;

                        if (ApplicationHelper.hasValue(RIDs) && Rvalues != null) {
                            // Frees the requirement row before rs is pointed at the raw-material
                            // query.
                            rs.release();
                            rs = conn.query("select * from `rawmaterials` where `ID` in (" + RIDs + ")");
                            while (rs.next()) {

                                double lineCost = 0;
                                double lineCostBase = 0;
                                // With a multiplier of 2.5, a base quantity of 4 and Price 3, the
                                // needed cost is 2.5 * 4 * 3 = 30 and the base cost is 4 * 3 = 12.
                                lineCost = qmultiplier * (ApplicationHelper.parseDouble(Rvalues.get(rs.getString("ID")))) * rs.getDouble("Price");
                                lineCostBase = (ApplicationHelper.parseDouble(Rvalues.get(rs.getString("ID")))) * rs.getDouble("Price");
                                sn = sn + 1;

                                // The quantity-needed cell shows the scaled amount with two
                                // decimals, and the base cell passes the stored quantity text
                                // through formatFixed. Each is followed by the measure when one is
                                // set.
                                ApplicationHelper.appendHtml(out,
                                        "<tr><td>" + sn + "</td>"
                                        + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>"
                                        + "<td></td>"
                                        + "<td>" + ApplicationHelper.formatDecimal((qmultiplier * (ApplicationHelper.parseDouble(Rvalues.get(rs.getString("ID"))))), 2) + " " + (ApplicationHelper.hasValue(rs.getString("Measure")) ? " " + rs.getString("Measure") : "") + "</td>"
                                        + "<td>" + ApplicationHelper.formatAmount(lineCost, session.getCurrencyCode()) + "</td>"
                                        + "<td>" + ApplicationHelper.formatFixed((Rvalues.get(rs.getString("ID"))), 2) + " " + (ApplicationHelper.hasValue(rs.getString("Measure")) ? " " + rs.getString("Measure") : "") + "</td>"
                                        + "<td>" + ApplicationHelper.formatAmount(lineCostBase, session.getCurrencyCode()) + "</td>"
                                        + "</tr>\t\n");

                                TotalCostBase += lineCostBase;
                                TotalCost += lineCost;

                            }

                        }
                        if (ApplicationHelper.hasValue(PIDs) && Pvalues != null) {

                            // Releases whichever result rs holds at this point: the raw-material
                            // result if that section ran, otherwise the requirement row.
                            rs.release();
                            rs = conn.query("select * from `products` where `ID` in (" + PIDs + ")");
                            while (rs.next()) {

                                double lineCost = 0;
                                double lineCostBase = 0;
                                // Component products are costed with CPrice instead of Price, with
                                // the same split into scaled and base cost.
                                lineCost = qmultiplier * (ApplicationHelper.parseDouble(Pvalues.get(rs.getString("ID")))) * rs.getDouble("CPrice");
                                lineCostBase = (ApplicationHelper.parseDouble(Pvalues.get(rs.getString("ID")))) * rs.getDouble("CPrice");
                                sn = sn + 1;
                                ApplicationHelper.appendHtml(out,
                                        "<tr><td>" + sn + "</td>"
                                        + "<td></td>"
                                        + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>"
                                        + "<td>" + ApplicationHelper.formatDecimal((qmultiplier * (ApplicationHelper.parseDouble(Pvalues.get(rs.getString("ID"))))), 2) + " " + (ApplicationHelper.hasValue(rs.getString("Measure")) ? " " + rs.getString("Measure") : "") + "</td>"
                                        + "<td>" + ApplicationHelper.formatAmount(lineCost, session.getCurrencyCode()) + "</td>"
                                        + "<td>" + ApplicationHelper.formatFixed((Pvalues.get(rs.getString("ID"))), 2) + " " + (ApplicationHelper.hasValue(rs.getString("Measure")) ? " " + rs.getString("Measure") : "") + "</td>"
                                        + "<td>" + ApplicationHelper.formatAmount(lineCostBase, session.getCurrencyCode()) + "</td>"
                                        + "</tr>\t\n");
                                TotalCostBase += lineCostBase;
                                TotalCost += lineCost;
                            }
                        }
                        // Releases the last result held by rs. Together with the releases above,
                        // this frees each result set exactly once, whichever sections ran.
                        rs.release();
                        ApplicationHelper.appendHtml(out, "</tbody>\n</table>\n</div>\n");

                        ApplicationHelper.appendHtml(out, "<div class=\"col-sm-12 \" >");
                        ApplicationHelper.appendHtml(out, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Total cost of base quantity") + "</div>");
                        ApplicationHelper.appendHtml(out, "<div class=\"form-group\">");
                        // The base-quantity total comes first and the needed total second, each as
                        // a read-only total row.
                        ApplicationHelper.appendTotalRow(out, session, "TotalValue", ApplicationHelper.formatNumber(TotalCostBase), session.getCurrencyCode(), true, scriptPath, new String[]{"readonly", "readonly"});
                        ApplicationHelper.appendHtml(out, "</div>");
                        ApplicationHelper.appendHtml(out, "</div>");

                        ApplicationHelper.appendHtml(out, "<div class=\"col-sm-12 \" >");
                        ApplicationHelper.appendHtml(out, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Total cost of quantity needed") + "</div>");
                        ApplicationHelper.appendHtml(out, "<div class=\"form-group\">");
                        ApplicationHelper.appendTotalRow(out, session, "TotalValue", ApplicationHelper.formatNumber(TotalCost), session.getCurrencyCode(), true, scriptPath, new String[]{"readonly", "readonly"});
                        ApplicationHelper.appendHtml(out, "</div>");
                        ApplicationHelper.appendHtml(out, "</div>");

                    } else {
                        // Reached when the product has no row in prodrequirements.
                        ApplicationHelper.appendWarningMessage(out, "No Production Requirement Entry For The Specified Product");
                    }

                } catch (Exception ex) { // display error message to user if any

                    // Validation failures and any exception from parsing or the queries are shown
                    // as a warning. Anything already appended to out stays above it.
                    ApplicationHelper.appendWarningMessage(out, ex.getMessage());
                }
                break;
            default:
                //render standard input data
                ApplicationHelper.appendHtml(out, "   <div  class=\"hideonprint\" >\n"
                        + "      <form class=\"dataentryform form-horizontal\" rpMode=\"5\" target=\"#" + scriptPath + "datatarget\"  targetcontainer=\"1\">\n");
                ApplicationHelper.appendHiddenFields(out, scriptPath, session);
                // The picker posts ProductID, which the calculation reads with getIntValue. Its
                // element id is prefixed with scriptPath.
                ApplicationHelper.appendPicker(out, session, "productpicker", "ProductID", ""
                        , ApplicationHelper.translate(session, session.getItemLabel()) + "-ID"
                        , true, true, "", new String[]{"id", scriptPath + "ProductID"});
                ApplicationHelper.appendNumberField(out, session, "Qty", ""
                        , ApplicationHelper.translate(session, "Enter Target Production Quantity"));
                ApplicationHelper.appendHtml(out, "<p class=\"pull-right\"><input type=\"submit\" "
                        + "class=\"btn btn-primary\" value=\"Fetch Data\"  />"
                        + "</p>    </form>\n"
                        + "  </div>\n"
                        + "      <div class=\"datatarget\"  id=\"" + scriptPath + "datatarget\"></div>\n"
                );

                break;
        }
        // Runs for every mode, passing the buffered output, the translated title and the mode.
        ApplicationHelper.renderPage(request, response, conn, session,
                ApplicationHelper.translate(session, "Use Production Requirement Calculator"), out, mode);

    }

    // Returns the same name used in the servlet mapping.
    @Override
    public String getServletInfo() {
        return "ProdReq_Use";
    }

}
