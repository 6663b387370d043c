/*
 * Reverses a recorded outward return by adding its quantity back to stock and removing its
 * records. With an rpMode outside 1 to 5, the method shows one stocks_returned record, a notice
 * about the supplier journal and a Revert form. When the form is posted in case 4 or 5, one
 * transaction adds the returned Qty back to the stock record, deletes the return row and removes
 * the journal sourced from it for group 19. Record lookup is limited to the user's location unless
 * the user ID is 1. The page is rendered through ApplicationHelper.renderPage after the switch.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Cancels a returned-stock record and puts the quantity back into stock.
 */
@WebServlet(name = "StockIntakeReturnOutwardDel", urlPatterns = {"/StockIntakeReturnOutwardDel", "/StockIntakeReturnOutwardDel.jsp"})
public class StockIntakeReturnOutwardDel extends ApplicationServlet {

    // @SneakyThrows lets checked exceptions leave renderPage undeclared; anything thrown in the
    // default branch is outside the try/catch and propagates out of renderPage instead of becoming
    // a session error.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        QueryResult rs = null;
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPrivilege(request, session, db, "139", true);
        final String SCRIPT_NAME = ApplicationHelper.getScriptName(request);
        String fieldValue = "";
        StringBuilder pageOutput = new StringBuilder(); //contains the html buffer
        int rpMode = ApplicationHelper.getParamInt(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                try {
                    if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request, "revert"))) {
                        ApplicationHelper.loadSettings(request, db, session);
                        String recordID_ = ApplicationHelper.getParamString(request, "ID");
                        // An empty ID is rejected before any query runs.
                        if (ApplicationHelper.isEmpty(recordID_)) {
                            throw new ValidationException("Record Not Found");
                        }

                        Map searchCriteria = new HashMap();
                        searchCriteria.put("ID", recordID_);

                        // Only user ID 1 sees return records from every location; everyone else is
                        // limited to their own location.
                        if (session.getUserId() != 1) {
                            searchCriteria.put("LocationID", session.getLocationId() + "");
                        }

                        rs = db.query("SELECT " + SqlBuilder.stockReturnOutwardQuery(searchCriteria));

                        // A missing row is detected by an empty ID value rather than by the result
                        // of next().
                        rs.next();
                        if (ApplicationHelper.isEmpty(rs.getString("ID"))) {
                            throw new ValidationException("The Specified  Record Not Found");
                        }

                        // StockID and the returned Qty are read before the transaction so the
                        // update can add the quantity back.
                        int StockID = rs.getInt("StockID");
                        double Qty = rs.getDoubleValue("Qty");//returned qty

                        // Now update the stocks table

                        db.beginTransaction();

                        // The quantity is added in SQL to the current value, e.g. 7 in stock plus
                        // 3 returned gives 10, and DateOfChange is set to the date part of the
                        // return's DateTime.
                        db.executeUpdate("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+("
                                + Qty + ") "
                                + ""
                                + ",`DateOfChange`=date('" + rs.getString("DateTime") + "')"
                                + " WHERE `ID` =" + StockID + " ");

                        //remove the returned-stock entry
                        db.executeUpdate("delete from  `stocks_returned` where `ID`=" + rs.getInt("ID"));

                        //remove the journal
                        AccountingUtil.deleteJournalBySource(db, session, 0, ApplicationHelper.toInt(recordID_), 19);

                        // finishRequest runs first, and db.isSuccess() then decides whether the
                        // revert is reported as failed with db.getError().
                        ApplicationHelper.finishRequest(request, db, session);
                        if (db.isSuccess() == false) {
                            throw new ValidationException(db.getError());
                        }

                        // Logged only after all writes succeeded; the entry includes the product
                        // name and the stock record ID.
                        ApplicationHelper.logActivity(request, session, db,
                                ApplicationHelper.translate(session, "Reverted") + " "
                                + ApplicationHelper.translate(session, "Returned") + "-"
                                + ApplicationHelper.translate(session, "Stock") + "-"
                                + ApplicationHelper.translate(session, "Record") + " ID:" + recordID_ + " "
                                + ApplicationHelper.translate(session, "Qty") + ": " + Qty + " "
                                + ApplicationHelper.translate(session, session.getProductLabel()) + ": "
                                + rs.getString("Product") + " " + ApplicationHelper.translate(session, "of") + " "
                                + ApplicationHelper.translate(session, "Stock") + " "
                                + ApplicationHelper.translate(session, "Record") + ": " + StockID + "");

                        session.setStatus("Canceled/Reverted  Returned-Stock-Record ID:" + recordID_
                                + " Qty: " + Qty + " Product:" + rs.getString("Product") + " of  Stock Record: " + StockID + "");
                    }
                } catch (SQLException e) {
                    // SQLExceptions go to reportError; any other exception, ValidationException
                    // included, is stored as the session error.
                    ApplicationHelper.reportError(db.getWriter(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }
                break;
            }
            default: {
                // This lookup repeats the submit branch's ID and location rules, so the Revert
                // button appears only for records the submit branch would also find.
                String recordID_ = ApplicationHelper.getParamStringSafe(request, "ID");
                if (ApplicationHelper.isEmpty(recordID_)) {
                    throw new ValidationException(" Record Not Found");
                }

                Map searchCriteria = new HashMap();
                searchCriteria.put("ID", recordID_);

                if (session.getUserId() != 1) {
                    searchCriteria.put("LocationID", session.getLocationId() + "");
                }
                rs = db.query("SELECT " + SqlBuilder.stockReturnOutwardQuery(searchCriteria));

                rs.next();
                if (ApplicationHelper.isEmpty(rs.getString("ID"))) {
                    throw new ValidationException("The Specified Record Not Found");
                }

                ApplicationHelper.appendHtml(pageOutput, new StringBuilder().append("<table class=\"table table-condensed table-striped\">").
                        append("<tbody><tr><td>").append(ApplicationHelper.translateCaption(session, "Record ID")).append(": </td><td>").append(rs.getString("ID")).append("</td></tr>").
                        append("<tr><td>").append(ApplicationHelper.translateCaption(session, "Stock ID")).append(": </td><td>").append(rs.getString("StockID")).append("</td></tr>").
                        append("<tr><td>").append(ApplicationHelper.translateCaption(session, "Product")).append(": </td><td>").append(rs.getString("Product")).append("</td></tr>").
                        append("<tr><td>").append(session.getWarehouseLabel()).append(":</td><td>").append(rs.getString("WareHouse")).append("</td></tr>").
                        append("<tr><td>").append(session.getSupplierLabel()).append(":</td><td>").append(rs.getString("Supplier")).append("</td></tr>").
                        append("<tr><td>").append(session.getOfficeLabel()).append(":</td><td>").append(rs.getString("OfficeLocation")).append("</td></tr>").
                        append("<tr><td>").append(ApplicationHelper.translateCaption(session, "Quantity")).append(": </td><td>").append(ApplicationHelper.formatNumber(rs.getDoubleValue("Qty"), 2)).append("</td></tr>").
                        append("<tr><td>").append(ApplicationHelper.translateCaption(session, "Remarks")).append(": </td><td>").append(escapeHtml(rs.getString("Remarks"))).append("</td></tr>").
                        append("</tbody>").append("</table>").toString());

                // The notice is shown on the confirmation page before the user submits.
                ApplicationHelper.appendHtml(pageOutput, "<div class=\"callout callout-info\">Note that the "
                        + session.getSupplierLabel() + " DEBIT jounal entry  registered when this stock  was returned will not be updated."
                        + " To balance the " + session.getSupplierLabel() + "'s account, you may have to write a CREDIT  journal for the "
                        + session.getSupplierLabel() + "</div>");

                ApplicationHelper.appendHtml(pageOutput, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                ApplicationHelper.appendNavigation(pageOutput, SCRIPT_NAME, session);
                // The hidden ID comes from the queried row, and revert=1 is what the submit branch
                // requires before acting.
                ApplicationHelper.appendHtml(pageOutput, "<input  type=\"hidden\" name=\"ID\" value=\"" + rs.getString("ID") + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Revert\"    />"
                        + "</form>");
            }//end of default case
        }//end of request switch
        // Reached after any branch whose exceptions did not propagate.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateCaption(session, "Cancel  Returned-Stock Record"), pageOutput, rpMode);
    }//end of method

    @Override
    public String getServletInfo() {
        // The name passed to reportError when an SQLException is caught.
        return "StockIntakeReturnOutwardDel";
    }

    // encodes plain text for display inside HTML content
    private static String escapeHtml(String value) {
        // A null value is returned as null rather than as an empty string.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each of the five characters is replaced with its entity and everything else is
            // copied, so a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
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
}
