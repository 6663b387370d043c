/*
 * Serves a report of stock returned outward to suppliers, either as an HTML table or as an XML
 * document, and otherwise shows the filter form that drives it. renderPage checks access, reads
 * the report mode and filter parameters, and collects the non-empty filters into a map. SqlBuilder
 * turns that map into a query clause, which is wrapped with the paging parts and run once. One
 * pass over the rows then emits each row and adds to per-currency totals. The collected output is
 * handed to ApplicationHelper.renderPage. escapeText encodes database text before it is placed in
 * markup or attribute values.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * StockIntakeReturnOutwardView.java
 *
 * This JSP servlet page processes the Stock returned outward summary report for the
 * Inventory System.
 */

@WebServlet(name = "StockIntakeReturnOutwardView", urlPatterns = {"/StockIntakeReturnOutwardView", "/StockIntakeReturnOutwardView.jsp"})
public class StockIntakeReturnOutwardView extends ApplicationServlet {

    // Builds the whole page body in one StringBuilder and passes it, with the mode, to
    // ApplicationHelper.renderPage at the end; every branch of the mode switch, including modes 4
    // and 5 which append nothing, reaches that final call.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // Module access check for returned stock module
        ApplicationHelper.checkAccess(request, response, session, db);
        // Access and the module privilege list "140,141" are checked before any parameter is read
        // or any query runs.
        ApplicationHelper.checkModulePrivilege(request, session, db, "140,141", true);

        // Script name of this page
        final String scriptname = ApplicationHelper.getScriptName(request);
        String scriptparams = "";

        // Page output
        final StringBuilder reqBuilder = new StringBuilder();
        // The rpMode request value picks the branch: 1 gives the HTML table, 2 gives XML, 3 runs
        // the query without appending rows, 4 and 5 append nothing, and any other value shows the
        // filter form.
        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");

        switch (rpmode) {
            case 1, 2, 3: {

            // Dates, location and currency option come from helpers that take both the request and
            // the session, so they can fall back on session state when the request lacks them.
            String startDate = ApplicationHelper.getStartDate(request, session);
            String stopYear = ApplicationHelper.getStopDate(request, session);
            String LocID = ApplicationHelper.getLocationId(request, session, db, "140");
            int showGC = ApplicationHelper.getCurrencyOption(request);
            ApplicationHelper.getExtraColumns(showGC);

            // Filter parameters
            String TId = "";
            String StkID = "";
            String Supplier = "";
            String Supplier_ID = "";
            String Product = "";
            String Product_ID = "";
            String WareHouse_ID = "";
            String crnCy = "";

            // Each filter keeps its empty default unless the request carries a value; the
            // isNonEmpty checks below then leave empty filters out of the query map.
            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ID"))) {
                TId = ApplicationHelper.getParameterValue(request, "ID");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "StockID"))) {
                StkID = ApplicationHelper.getParameterValue(request, "StockID");
            }
            
            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Supplier"))) {
                Supplier = ApplicationHelper.getParameterValue(request, "Supplier");
            }
            
            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "SupplierID"))) {
                Supplier_ID = ApplicationHelper.getParameterValue(request, "SupplierID");
            }
            
            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Product"))) {
                Product = ApplicationHelper.getParameterValue(request, "Product");
            }
            
            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ProductID"))) {
                Product_ID = ApplicationHelper.getParameterValue(request, "ProductID");
            }
            
            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "WareHouseID"))) {
                WareHouse_ID = ApplicationHelper.getParameterValue(request, "WareHouseID");
            }
            
            if (ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "Currency"))) {
                crnCy = ApplicationHelper.getParameterValue(request, "Currency");
            }

            // Parameter map for query building
            Map<String, String> paramMap = new HashMap<>();

            // Only non-empty filters become map keys, so SqlBuilder sees just the filters the user
            // set. Most keys repeat the request names, but ProductID is stored as "PID" and the
            // dates as startDate and stopDate.
            if (ApplicationHelper.isNonEmpty(TId)) {
                paramMap.put("ID", TId);
            }
            if (ApplicationHelper.isNonEmpty(StkID)) {
                paramMap.put("StockID", StkID);
            }
            if (ApplicationHelper.isNonEmpty(Supplier_ID)) {
                paramMap.put("SupplierID", Supplier_ID);
            }

            if (ApplicationHelper.isNonEmpty(LocID)) {
                paramMap.put("LocationID", LocID);
            }

            // The session's location list is added no matter what the request holds, so it applies
            // alongside any single LocationID chosen in the form.
            if (ApplicationHelper.isNonEmpty(session.locationIds)) {
                paramMap.put("LocationIDs", session.locationIds);
            }

            if (ApplicationHelper.isNonEmpty(Product_ID)) {
               paramMap.put("PID", Product_ID);
            }
            if (ApplicationHelper.isNonEmpty(Supplier)) {
                paramMap.put("Supplier", Supplier);
            }
            if (ApplicationHelper.isNonEmpty(Product)) {
                paramMap.put("Product", Product);
            }

            if (ApplicationHelper.isNonEmpty(crnCy)) {
               paramMap.put("Currency", crnCy+"");
            }
            if (ApplicationHelper.isNonEmpty(WareHouse_ID)) {
               paramMap.put("WareHouseID", WareHouse_ID);
            }

            if (ApplicationHelper.isNonEmpty(startDate)) {
               paramMap.put("startDate", startDate);
            }
            
            if (ApplicationHelper.isNonEmpty( stopYear)) {
               paramMap.put("stopDate", stopYear);
            }


            // Build paged query
            QueryParts qryParts = ApplicationHelper.createPaging(request, session);
            // The full statement is "SELECT " plus the paging columns, then the clause from
            // SqlBuilder, then qryParts.from. The same string goes to pageInfoXml and pageNavHtml,
            // so those helpers see exactly the query that ran.
            final String whereClause = SqlBuilder.stockReturnOutwardQuery(paramMap);
            final String sqlColumns = "SELECT " + qryParts.columns();
            final String mainSql = sqlColumns + whereClause;
            final String queryS = mainSql + " " + qryParts.from;

            QueryResult rsQ = db.executeQuery(queryS);
            int counted = 0;
            
             // CanPri is 1 only when the session holds right 243. It controls the price and amount
             // columns, the CanPrice flag in the XML, and whether any totals are gathered at all.
             int CanPri = 0;
            if (session.hasRight(243)) {
               CanPri = 1;
            };
            
            // The header shows the two price columns only when CanPri is 1 and the location column
            // only in office mode 1. The row cells below test the same two conditions, so the
            // column counts stay aligned.
            if (rpmode == 1) {
            ApplicationHelper.appendHtml(reqBuilder,
                "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                +   "<thead><tr> "
                + "            <th class=\"notaggregateable\" st=\"1\">ID</th>"
                +"<th class=\"aggdate\" st=\"4\">"+ApplicationHelper.translate(session,"Date/Time")+"</th>"
                + "<th  st=\"1\">"+ApplicationHelper.translate(session,"Stock")+" ID</th>"
                +"<th st=\"2\">"+ApplicationHelper.translate(session, session.getProductLabel())+"</th>"
                + "<th  class=\"aggregateable\" st=\"2\">"+ApplicationHelper.translate(session,"Qty")+"</th>"
                + (CanPri==1? "<th st=\"2\">"+ApplicationHelper.translate(session, "Unit Price")+"</th>"
                + "<th  class=\"aggregateable\" st=\"2\">"+ApplicationHelper.translate(session,"Amount")+"</th>": "")
                           + "<th  st=\"0\">"+ApplicationHelper.translate(session, session.getSupplierLabel())+"</th>"
                + "<th class=\"notaggregateable\" st=\"0\">"+ApplicationHelper.translate(session,"Remarks")+"</th>"
               + "<th  st=\"0\">"+ApplicationHelper.translate(session, session.getWarehouseLabel())+"</th>"
               +((session.getOfficeMode()==1)?
                    "     <th st=\"0\">"+ApplicationHelper.translate(session,session.getLocationLabel())+"</th>":"")      
               + "<th  st=\"1\">"+ApplicationHelper.translate(session,"Reg By")+"</th>"
                    + ""
                +"</tr>"
                + "</thead>"
                + "<tbody>" );
            };
             
            // The XML opens with page info, the office mode as MO, and the price flag as CanPrice,
            // so a client can tell which optional attributes to expect on each Result.
            if (rpmode == 2) {
                ApplicationHelper.appendHtml(reqBuilder, "<data>"
                    + ApplicationHelper.pageInfoXml(session, db, qryParts, queryS)
                    + "<MO>"+session.getOfficeMode()+"</MO>"
                    + "<CanPrice>"+CanPri+"</CanPrice>");
            };
            // Right 139 is the first condition for showing a cancel link or setting CanEdit on a
            // row; each row must also pass the location check inside the loop.
            int CanEdit = 0;
            if (session.hasRight(139)) {
                CanEdit = 1;
            }

            // Totals per currency
            final Map<Integer, CurrencyTotals> currencyTotals = new HashMap<>();

            // counted numbers the rows from 1 and becomes the SN attribute in XML. After the loop
            // it is the record total for both output modes.
            while (rsQ.next()) {
                    counted++;
                    int rowEditable = 0;
                    
                    // A row is editable only if the user has the edit right and either the row's
                    // LocationID equals the user's location or isAdmin returns 1.
                    if (CanEdit == 1 &&( (rsQ.getInt("LocationID") == session.getUserLocationId() )|| (session.isAdmin() == 1))) {
                        rowEditable = 1;
                    }
                     
                    // The defaults group rows under currency 0 with a rate of 1. Without the price
                    // right, rows keep these values and no totals are recorded.
                    int Crnc = 0;
                    float gcrate = 1f;
                    if (CanPri == 1) {
                        // With showGC 1, amounts are scaled by the row's ToGCRate and all rows
                        // share currency key 0. With any other value, rows are grouped by their
                        // own Currency column and left unscaled.
                        switch (showGC) {
                            case 1:
                                gcrate = rsQ.getFloat("ToGCRate");
                                break;
                            default:
                                Crnc = rsQ.getInt("Currency");
                                break;
                        }
                         // Compute totals
                        CurrencyTotals cts = currencyTotals.get(Crnc);
                        if (cts == null) {
                            cts = new CurrencyTotals(Crnc);
                            currencyTotals.put(Crnc, cts);
                        }
                        // Slot 1 adds up quantity and slot 2 adds up amount. For example,
                        // UnitCostPrice 2.5, Qty 4 and ToGCRate 3 add 4 to slot 1 and 30 to slot
                        // 2.
                        cts.add(1, rsQ.getDouble("Qty"));
                        cts.add(2, rsQ.getDouble("UnitCostPrice")*rsQ.getDouble("Qty")*gcrate);
                    }; 

                    // Row cells follow the header order. Text columns go through escapeText, while
                    // IDs and user IDs are inserted as returned by the query.
                    if(rpmode==1){
                        ApplicationHelper.appendHtml(reqBuilder,"<tr>"
                        + "     <td>"+
                        rsQ.getString("ID") +
                            ((rowEditable == 1)?
                            "<a  href=\""+"StockIntakeReturnOutwardDel.jsp?_durl=1&ID="+rsQ.getString("ID")+"\" title=\""+ApplicationHelper.translate(session, "Cancel  Returned-Stock-Record")+" with ID:"+rsQ.getString("ID")+"\">"
                +"                   <i class=\"taskicon red fa fa-times \"  />"
                +"                   </a>" :"")
                +"     </td>"
                +"                                 <td>"+ApplicationHelper.formatDateTime(session.dateFormat, session.getZone(), rsQ.getString("DateTime")+" "+rsQ.getString("DateTime_"))+"</td>"
                +"<td>"
                +"         <a  href=\""+"StockCard.jsp?_durl=1&ID="+rsQ.getString("StockID")+"\" title=\"View Stock Card/History with ID:"+rsQ.getString("StockID")+"\">"
                +rsQ.getString("StockID")
                +"         </a>"
                +"</td>"
                
                
                + "<td>"+escapeText(rsQ.getString("Product"))+"</td>"
                + "<td>"+ApplicationHelper.formatQuantity(rsQ.getDouble("Qty"), rsQ.getString("Measure"))+"</td>"
                        +((CanPri==1)? ("<td>" + ApplicationHelper.formatCurrency((rsQ.getDouble("UnitCostPrice")*gcrate), session.getCurrencyCode(Crnc)) + "</td>"
                                + "<td>" + ApplicationHelper.formatCurrency((rsQ.getDouble("UnitCostPrice")*rsQ.getDouble("Qty"))*gcrate, session.getCurrencyCode(Crnc)) + "</td>"):"")
                +"<td><a  href=\""+"Supp_Details.jsp?_durl=1&ID="+rsQ.getString("SupplierID")+"\" title=\""+session.getSupplierLabel()+" Details with  ID:"+rsQ.getString("SupplierID")+"\">"
                +""+escapeText(rsQ.getString("SupplierName"))+""+"</a>"
                +"</td>"
                + "<td>"+escapeText(rsQ.getString("Remarks"))+"</td>"
                + "<td>"+escapeText(rsQ.getString("WareHouse"))+"</td>"
                + ((session.getOfficeMode()==1)?
                "<td>"+escapeText(rsQ.getString("OfficeLocation"))+"</td>":"")
                +"<td>"+rsQ.getString("UserID")+" : "+session.getUserName(rsQ.getInt("UserID"))+"</td>"
                    + "</tr>");

                    };

                    // Each row becomes one self-closing Result element whose attributes carry the
                    // row values. Text values are escaped so that quotes and angle brackets cannot
                    // end the attribute early.
                    if(rpmode==2){
                        ApplicationHelper.appendHtml(reqBuilder,"<Result "
                        +"SN=\""+counted+"\" "
                        +"scriptname=\""+escapeText(ApplicationHelper.getParameterValue(request, "scriptname"))+"\" "
                        +"ID=\""+rsQ.getString("ID")+"\" "
                        +"DateTime=\""+ApplicationHelper.formatDateTime(session.dateFormat, session.getZone(), rsQ.getString("DateTime")+" "+rsQ.getString("DateTime_"))+"\" "
                        +"StockID=\""+rsQ.getString("StockID")+"\" "
                        +"SupplierID=\""+rsQ.getString("SupplierID")+"\" "
                        +"Supplier=\""+escapeText(rsQ.getString("Supplier"))+"\" "
                        +"SupplierName=\""+escapeText(rsQ.getString("SupplierName"))+"\" "
                        +"Product=\""+escapeText(rsQ.getString("Product"))+"\" "
                        +"ProductID=\""+rsQ.getString("PID")+"\" "
                        +"Measure=\" "+escapeText(rsQ.getString("Measure"))+"\" "
                        +"Qty=\""+ApplicationHelper.formatDecimal(rsQ.getDouble("Qty"), 2)+"\" "
                        +"Remarks=\""+escapeText(rsQ.getString("Remarks"))+"\" "
                        +"WareHouse=\""+escapeText(rsQ.getString("WareHouse"))+"\" "
                        +"OfficeLocation=\""+escapeText(rsQ.getString("OfficeLocation"))+"\" "
                        +"CanEdit=\""+rowEditable+"\" "
                        +"UserID=\""+rsQ.getString("UserID")+" : "+session.getUserName(rsQ.getInt("UserID"))+"\" "
                        + ((CanPri==1)?

                        "UnitCostPrice=\"" + ApplicationHelper.formatDecimal((rsQ.getDouble("UnitCostPrice")*gcrate), 2) + "\" "
                        + "Amount=\"" + ApplicationHelper.formatDecimal(((rsQ.getDouble("UnitCostPrice")*rsQ.getDouble("Qty"))*gcrate), 2) + "\" "
                        + "Currency=\""+session.getCurrencyCode(Crnc)+"\" ":"")
                        +"/>");

                    };
                }//end of results loop

            // The result set is closed right after the loop. Everything below uses only counted
            // and the collected currency totals.
            rsQ.close();
            // HTML mode closes the table first, then adds page navigation, then the record-count
            // totals header that the per-currency rows below are appended after.
            if (rpmode == 1) {
                ApplicationHelper.appendHtml(reqBuilder, "</tbody></table></div>");
                //pageNav
                ApplicationHelper.appendHtml(reqBuilder, ApplicationHelper.pageNavHtml(session,  db, qryParts, queryS));
                ApplicationHelper.appendHtml(reqBuilder, ApplicationHelper.buildTotalsHeader(session, qryParts, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatCount(counted)));
            };

            // In XML mode the record count is sent as a Totals element with an empty Currency
            // attribute, which sets it apart from the amount totals.
            if (rpmode == 2) {
                ApplicationHelper.appendHtml(reqBuilder, "<Totals Currency=\"\" Name=\"Total  Records\" Value=\""+ApplicationHelper.formatCount(counted)+"\"/>");
            };

            // Each currency seen adds a quantity row and an amount row. The map is a HashMap, so
            // the order of currencies in the output is not fixed.
            if (CanPri == 1) {
                // Print per currency
                currencyTotals.forEach((cc, cts) -> {
                    if (rpmode == 1) {
                    ApplicationHelper.appendHtml(reqBuilder, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Qty)"), ApplicationHelper.formatCount(cts.get(1))));
                    ApplicationHelper.appendHtml(reqBuilder, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session, "Sum (Amount)"), ApplicationHelper.formatCurrency(cts.get(2), session.getCurrencyCode(cts.getCurrency()))));
                    };
                    
                    if (rpmode == 2) {
                        ApplicationHelper.appendHtml(reqBuilder,
                        "<Totals"
                        + "    Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatDecimal(cts.get(1), 2) + "\" />"
                        + "<Totals"
                        + "    Name=\"Sum (Amount)\" "
                        + " Currency=\"" + session.getCurrencyCode(cts.getCurrency()) + " \""
                        + " Value=\"" + ApplicationHelper.formatDecimal(cts.get(2), 2) + "\"/> \n"
                         );

                    };

                    // Each entry is reset once printed and the map is cleared afterwards, so
                    // nothing carries over beyond this request.
                    cts.reset();
                    cts = null;
                });
                currencyTotals.clear();
            };
            // The closing data tag comes after all Result and Totals elements, so the XML stays a
            // single well-formed root.
            if (rpmode == 2) {
                ApplicationHelper.appendHtml(reqBuilder, "</data>");
            };

            break;
            }
            // Modes 4 and 5 leave the builder empty, so renderPage receives no body content for
            // them.
            case 4, 5:
                break;
            // The filter form writes hidden fields first, carrying autosubmit as "1" when the
            // request asked for it. It then writes the shared filter fields and the currency
            // select.
            default:
                // Build filter form
                ApplicationHelper.writeHiddenFields(reqBuilder, session, scriptname,
                    "autosubmit", ApplicationHelper.isNonEmpty(ApplicationHelper.getParameter(request, "autosubmit")) ? "1" : "");
                
                ApplicationHelper.writeFilterFields(request, reqBuilder, session);      
                ApplicationHelper.writeCurrencySelectOnly(reqBuilder, session, scriptname);

                // Every form field is prefilled from the matching request parameter, or left
                // empty, so resubmitting the form keeps the user's earlier choices.
                ApplicationHelper.writeLocationPicker(reqBuilder, session,  ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"LocationID")) ? ApplicationHelper.getParameterValue(request, "LocationID") : "", "140");
                ApplicationHelper.writeInputWithLabel(reqBuilder, session, "ID",
                    ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"ID")) ? ApplicationHelper.getParameterValue(request, "ID") : "",
                    ApplicationHelper.translate(session, "Record")+"-ID");

                ApplicationHelper.writeInputWithLabel(reqBuilder, session, "StockID",
                   ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"StockID")) ? ApplicationHelper.getParameterValue(request, "StockID") : "",
                    ApplicationHelper.translate(session, "Stock") + "-ID");
                
                 ApplicationHelper.writePickerField(reqBuilder, session, "warehousepicker", "WareHouseID",
                                             ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "WareHouseID"))? ApplicationHelper.getParameterValue(request, "WareHouseID"):"",
                                             ApplicationHelper.translate(session, session.getWarehouseLabel()));
               
         
                  ApplicationHelper.writePickerField(reqBuilder, session, "productpicker", "ProductID", 
                                             ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "ProductID"))? ApplicationHelper.getParameterValue(request, "ProductID"):"", 
                                             ApplicationHelper.translate(session, session.getProductLabel()));
                
                  ApplicationHelper.writePickerField(reqBuilder, session, "supplierpicker", "SupplierID", 
                                             ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "SupplierID"))? ApplicationHelper.getParameterValue(request, "SupplierID"):"", 
                                             ApplicationHelper.translate(session, session.getSupplierLabel()));

                // Footer scripts are written last, after every field they may act on is already in
                // the builder.
                ApplicationHelper.writeFooterScripts(reqBuilder, session, scriptname);

        }

        // Render either report or form page
        ApplicationHelper.renderPage(request, response, db, session,
            ApplicationHelper.translate(session, "View Stock Returned to " + session.getSupplierLabel()),
            reqBuilder, rpmode);
    }

    // Replaces the five characters that are special in HTML and XML with entities; all other
    // characters are copied unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
    // A null input returns null, which string concatenation above turns into the text "null".
    private static String escapeText(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    // Returns the same name that the WebServlet annotation gives this servlet.
    @Override
    public String getServletInfo() {
        return "StockIntakeReturnOutwardView";
    }
}
