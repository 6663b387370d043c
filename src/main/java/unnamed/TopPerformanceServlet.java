/*
 * Builds the top performance statistics dashboard page, with rpMode choosing the path. Modes 1 to
 * 3 produce the report, 4 and 5 add nothing, and any other value builds the filter form. The
 * report is a series of independent ranked tables: most active users, top services, top products,
 * top customers, most used raw materials and busiest suppliers. Each table appears only when the
 * session's flags and privileges allow it. All tables share one date range, one location filter
 * and one row limit, and all markup collects in a single StringBuilder that renderPage receives at
 * the end.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Dash_GenStatistics_tops", urlPatterns = {"/Dash_GenStatistics_tops", "/Dash_GenStatistics_tops.jsp"})
public class TopPerformanceServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, dbConn);
        ApplicationHelper.checkModulePrivilege(request, userSession, dbConn, "45", false, false);
        StringBuilder html = new StringBuilder();
        String actionId = "", filterMethodId = "", locationId = "";
        String url = ApplicationHelper.getScriptName(request);
        // Any value not listed in the switch, including 0, falls to the default branch and shows
        // the filter form instead of data.
        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            // Modes 1, 2 and 3 share this body, and nothing in it reads rpMode again, so they
            // render identically here.
            case 1:
            case 2:
            case 3:
                String from, until;
                // These two strings bound the date filter of every query below and also appear
                // verbatim in each heading.
                from = ApplicationHelper.getStartDate(request, userSession);
                until = ApplicationHelper.getStopDate(request, userSession);
                // When hasLocation(locationId) is false, every section leaves out its LocationID
                // clause and aggregates across all locations.
                locationId = ApplicationHelper.getDefaultLocationId(request, userSession, dbConn);
                int altRow = 0, topCount;
                // topCount appears in each heading and as each query's LIMIT, so a Top of 5 yields
                // at most 5 rows per table.
                topCount = ApplicationHelper.getLimitParameter(request, "Top");
               
                Object needDt = null;
                String betweenTxt;
                String sql;
                QueryResult rsResult;
                betweenTxt = " Between " + from + " and " + until;
                // Most active users are shown only with privilege 21. The act_log rows in range
                // are counted per UserID and listed with the highest count first.
                if (userSession.hasPrivilege(21)) {
                   
                     
                    ApplicationHelper.appendHtml(html, "<h3>" + topCount + " Most Active  " + userSession.getUserLabel() + "s (" + betweenTxt + ")" + "</h3>"
                            + "<table  class=\"table table-condensed table-striped\"  >"
                            + "<tr>"
                            + "<th> " + ApplicationHelper.translateLabel(userSession, userSession.getUserLabel()) + "-ID</th>"
                            + "<th> " + ApplicationHelper.translateLabel(userSession, "Name") + "</th>"
                            + "<th> " + ApplicationHelper.translateLabel(userSession, "Events") + "</th>"
                            + "</tr>");
                    // The joins are inner, so an act_log row whose user has no matching users and
                    // staff records is not counted.
                    sql = "SELECT count(*) as `Event`,`act_log`.`UserID`,`FirstName`,`LastName` FROM `act_log`,`users`,`staff` where    `act_log`.`DateTime` between '" + from + "' and '" + until + "' and"
                            + "  `act_log`.`UserID` =`users`.`UID`"
                            + " and `users`.`StaffID`=`staff`.`ID` " + (ApplicationHelper.hasLocation(locationId) ? " and `act_log`.`LocationID`=" + locationId : "")
                            + " group by `UserID` order by `Event` desc limit " + topCount;
                    rsResult = dbConn.executeQuery(sql);
                    while (rsResult.next()) {
                        if (altRow == 1) {
                            altRow = 0;
                        } else {
                            altRow = 1;
                        }
                        ApplicationHelper.appendHtml(html, "<tr><td>" + rsResult.getString("UserID") + "</td>"
                                + "<td>" + rsResult.getString("FirstName") + " " + rsResult.getString("LastName") + "</td>"
                                + "<td>" + rsResult.getString("Event") + "</td>"
                                + "</tr>");
                    }
                   
                    ApplicationHelper.appendHtml(html, "</table>");
                   
                }  
                 
                // Top services need the services flag to equal 1 and also privilege 2.
                if (userSession.getServicesFlag()==1&&userSession.hasPrivilege(2)) {
                    // Event counts invoice lines per service and Value sums their quantities.
                    // Amount multiplies each line's discounted price by its quantity and by
                    // ToGCRate: for example, Qty 3, UnitPriceA 10, ItemDiscount 2 and ToGCRate 1.5
                    // give 3 × 8 × 1.5 = 36. Rows rank by Event, not by Amount.
                    sql  = "SELECT  count(*) as `Event`"
                            + " ,sum(`Qty`) as `Value`"
                            + " ,sum(`Qty`*(`UnitPriceA`-`ItemDiscount`)*`ToGCRate`) as `Amount`"
                            + " ,`ServiceID`,`Name`"
                            + " FROM `invoice`,`servicesitems`,`services` "
                            + "where   "
                            + "   `invoice`.`DateTime`  between '" + from + "' and '" + until + "' "
                            + " and `servicesitems`.`InvoiceID`=`invoice`.`ID`"
                            + " and  `services`.`ID`=`servicesitems`.`ServiceID` "
                            + (ApplicationHelper.hasLocation(locationId) ? " and `invoice`.`LocationID`=" + locationId : "")
                            + " group by `ServiceID` order by `Event` desc limit " + topCount ;
                    rsResult =  dbConn.executeQuery(sql);
                    // The heading and header row are appended after the query runs but before its
                    // rows are read. Each row writes ServiceID followed by a colon.
                    ApplicationHelper.appendHtml(html,""
                            + "<h3>" + topCount + " Top Selling " + userSession.getServiceLabel() + "s (" + betweenTxt + "):\n</h3>"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"   >"
                            + "<thead>"
                            + "<tr>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,userSession.getServiceLabel()) +"-ID</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Name")+"</th>"
                            + "<th st=\"1\"> "+ApplicationHelper.translateLabel(userSession,"Qty")+"</th>"
                            + "<th st=\"2\"> "+ApplicationHelper.translateLabel(userSession,"Amount")+"</th>"
                            + "<th st=\"1\"> "+ApplicationHelper.translateLabel(userSession,"Events") +"</th>"
                            + "</tr>"
                            + "</thead>"
                                   + "<tbody>"
                    );
                    while (rsResult.next()) {
                        if (altRow == 1) {
                            altRow = 0;
                        } else {
                            altRow = 1;
                        }
                        ApplicationHelper.appendHtml(html,""
                                + "<tr><td>" + rsResult.getString("ServiceID") + ":</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rsResult.getString("Name")) + "</td>"
                                + "<td>" + ApplicationHelper.toStringOrEmpty(rsResult.getNumber("Value")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rsResult.getNumber("Amount"), userSession.getCurrency()) + "</td>"
                                + "<td>" + rsResult.getString("Event") + "</td>"
                                + "</tr>");
                    }
                    ApplicationHelper.appendHtml(html,""
                            + "</tbody>"
                            + "</table>"
                    );
                }  
                // Top products need inventory or product sales enabled, plus privilege 94 or 95.
                // The heading text "Products" is fixed, while the ID column uses getProductLabel.
                if ((userSession.getInventoryFlag() == 1|| userSession.getProductSalesFlag() == 1)&& userSession.hasAnyPrivilege("94,95")) {
                    ApplicationHelper.appendHtml(html,""
                            + "<h3>" + topCount + " Top Selling " + ("Products") + " (" + betweenTxt + "):</h3>"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"   >"
                            + "<thead>"
                            + "<tr>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,userSession.getProductLabel()) +"-ID</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Name")+"</th>"
                            + "<th st=\"1\"> "+ApplicationHelper.translateLabel(userSession,"Qty")+"</th>"
                            + "<th st=\"2\"> "+ApplicationHelper.translateLabel(userSession,"Amount")+"</th>"
                            + "<th st=\"1\"> "+ApplicationHelper.translateLabel(userSession,"Events") +"</th>"
                            + "</tr>"
                            + "</thead>"
                                   + "<tbody>"
                    );
                    // Product lines reach products through stocks, from StockID to stocks.ID and
                    // then from PID to products.ID. Sales from different stock records of one
                    // product therefore group under a single PID. Amount uses the same formula as
                    // for services, with ToGCRate taken from invoice.
                    sql  = "SELECT  count(*) as `Event`"
                            + " ,sum(`Qty`) as `Value`"
                            + " ,sum(`Qty`*(`UnitPriceA`-`ItemDiscount`)*`invoice`.`ToGCRate`) as `Amount`"
                            + " ,`PID`,`Name` "
                            + " FROM `productsitems`,`invoice`,`stocks`,`products`  where "
                            + "    `invoice`.`DateTime`  between '" + from + "' and '" + until + "' "
                            + " and `productsitems`.`InvoiceID`=`invoice`.`ID`"
                            + " and `productsitems`.`StockID`=`stocks`.`ID`"
                            + " and `products`.`ID`=`stocks`.`PID` "
                            + (ApplicationHelper.hasLocation(locationId) ? " and `invoice`.`LocationID`=" + locationId : "")
                            + " group by `PID` order by `Event` desc limit " + topCount ;
                    rsResult =  dbConn.executeQuery(sql);
                    while (rsResult.next()) {
                        if (altRow == 1) {
                            altRow = 0;
                        } else {
                            altRow = 1;
                        }
                        ApplicationHelper.appendHtml(html,""
                                + "<tr><td>" + rsResult.getString("PID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rsResult.getString("Name")) + "</td>"
                                + "<td>" + ApplicationHelper.toStringOrEmpty(rsResult.getNumber("Value")) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rsResult.getNumber("Amount"),userSession.getCurrency()) + "</td>"
                                + "<td>" + rsResult.getString("Event") + "</td>"
                                + "</tr>");
                    }
                    ApplicationHelper.appendHtml(html,""
                            + "</tbody>"
                            + "</table>"
                    );
                }
                // Top customers need privilege 3 or 4. Unlike the other tables, they rank by
                // Value, which is the sum of (Total + Vat) × ToGCRate over the customer's invoices
                // in range, not by invoice count.
                if(userSession.hasAnyPrivilege("3,4")){
                     // The condition CustomerID > 0 drops invoices with no positive customer id.
                     // TRIM removes the outer spaces left by concat when the first or last name is
                     // empty.
                     sql = "SELECT count(*) as `Event`,"
                            + "sum((`Total`+`Vat`)*`ToGCRate`) as `Value`,"
                            + "`CustomerID`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`CompanyName` "
                            + "FROM `invoice`,`customers`  "
                            + "where "
                            + "`invoice`.`DateTime`  between '" + from + "' and '" + until + "' and "
                            + "`customers`.`ID`=`invoice`.`CustomerID` and `CustomerID`>0 "
                            + (ApplicationHelper.hasLocation(locationId) ? " and `invoice`.`LocationID`=" + locationId : "")
                            + " group by `CustomerID` order by `Value` desc limit " + topCount ;

                    rsResult =  dbConn.executeQuery(sql);
                    ApplicationHelper.appendHtml(html,""
                            + "<h3>" + topCount + " Top " + userSession.getCustomerLabel() + "s (" + betweenTxt + "):</h3>"
                            + "<table class=\"advtablesorter table table-condensed table-striped table-hover\"   >"
                            + "<tr>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,userSession.getCustomerLabel()) +"-ID</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Name")+"</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,userSession.getInvoiceLabel() + " Total")+"</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Events") +"</th>"
                            + "</tr>"
                   );
                    while (rsResult.next()) {
                        if (altRow == 1) {
                            altRow = 0;
                        } else {
                            altRow = 1;
                        }
                        // CompanyName is used when it is not blank. Otherwise the cell shows Title
                        // and CustName joined by a single space.
                        String custName = rsResult.getString("CompanyName") ;
                        if(ApplicationHelper.isBlank(custName)){
                          custName=rsResult.getString("Title") + " " + rsResult.getString("CustName");
                        }
                        ApplicationHelper.appendHtml(html,""
                                + "<tr><td>" + rsResult.getString("CustomerID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(custName) + "</td>"
                                + "<td>" + ApplicationHelper.formatAmount(rsResult.getNumber("Value"),userSession.getCurrency()) + "</td>"
                                + "<td>" + rsResult.getString("Event") + "</td>"
                                + "</tr>");
                    }
                    ApplicationHelper.appendHtml(html,""
                            + "</table>"
                    );
                }
                // Raw-material usage needs the raw materials flag and privilege 120 or 121. Each
                // usage row whose batch date falls in range counts once toward its RID.
                if (userSession.getRawMaterialsFlag() == 1 && userSession.hasAnyPrivilege("120,121")) {
                    ApplicationHelper.appendHtml(html,""
                            + "<h3>" + topCount + " Most Used " + userSession.getRawMaterialLabel() + "s (" + betweenTxt + "):</h3>"
                            + "<table class=\"table table-condensed table-striped\" >"
                            + "<tr>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,userSession.getRawMaterialLabel()) +"-ID</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Name")+"</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Events") +"</th>"
                            + "</tr>"
                    );
                  
                    // Location is filtered through the stock's warehouse, because usage rows link
                    // to warehouses and not to invoices.
                    sql = "SELECT count(*) as `Event`,`RID`,`rawmaterials`.`Name`"
                            + " FROM `rawmaterialsused`,`rawmaterialsused_b`,`stocks_rawm`,`rawmaterials`,`warehouses` where"
                            + "`rawmaterialsused_b`.`DateTime`  between '" + from + "' and '" + until + "'"
                            + " and `rawmaterialsused`.`BatchID`=`rawmaterialsused_b`.`ID_` "
                            + " and `rawmaterialsused`.`StockID`=`stocks_rawm`.`ID` "
                            + " and  `stocks_rawm`.`RID`=`rawmaterials`.`ID` "
                            + " and  `stocks_rawm`.`WID`=`warehouses`.`ID` "
                            + (ApplicationHelper.hasLocation(locationId) ? " and `warehouses`.`LocationID`=" + locationId : "")
                            + " group by `RID` order by `Event` desc limit " + topCount;
                    rsResult =  dbConn.executeQuery(sql);

                    while (rsResult.next()) {
                        if (altRow == 1) {
                            altRow = 0;
                        } else {
                            altRow = 1;
                        }
                        ApplicationHelper.appendHtml(html,""
                                + "<tr><td>" + rsResult.getString("RID") + "</td>"
                                + "<td>" + rsResult.getString("Name") + "</td>"
                                + "<td>" + rsResult.getString("Event") + "</td>"
                                + "</tr>");
                    }
                    ApplicationHelper.appendHtml(html,""
                            + "</table>"
                    );
                }
                // The supplier ranking needs inventory or raw materials enabled, plus privilege
                // 107 or 108.
                if ((userSession.getInventoryFlag() == 1|| userSession.getRawMaterialsFlag() == 1)&& userSession.hasAnyPrivilege("107,108")) {
                    ApplicationHelper.appendHtml(html,""
                            + "<h3>" + topCount + " Highest Rate " + userSession.getSupplierLabel() + "(" + betweenTxt + "):</h3>"
                            + "<table  class=\"table table-condensed table-striped\"  >"
                            + "<tr>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,userSession.getSupplierLabel())+ "-ID</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Name") +"</th>"
                            + "<th> "+ApplicationHelper.translateLabel(userSession,"Events") +"</th>"
                            + "</tr>");
                    // The inner union counts intake rows per supplier separately for product stock
                    // and raw-material stock. Each part is filtered by purchase date and warehouse
                    // location, and the outer query sums the two counts. For example, a supplier
                    // with 4 product intake rows and 2 raw-material rows ranks with an Event of 6.
                    sql = "select sum(`Event`) as `Event`, `SupplierID`,`CompanyName` from"
                            + "(SELECT count(*) as `Event`, `stockintakes_b`.`SupplierID`,`CompanyName` FROM `stockintakes`,`stockintakes_b`,`suppliers` ,`stocks`,`warehouses` where  "
                            + "`stockintakes_b`.`DatePurchased`  between '" + from + "' and '" + until + "' "
                            + " and `stockintakes`.`BatchID`=`stockintakes_b`.`ID_` "
                            + " and `suppliers`.`ID`=`stockintakes_b`.`SupplierID` "
                            + " and `stockintakes`.`StockID`=`stocks`.`ID` "
                            + " and  `stocks`.`WID`=`warehouses`.`ID` "
                            + (ApplicationHelper.hasLocation(locationId) ? " and `warehouses`.`LocationID`=" + locationId : "")
                            + " group by `SupplierID`"
                            + "union select count(*) as `Event`, `stockintakes_rawm_b`.`SupplierID`,`CompanyName` FROM `stockintakes_rawm`,`stockintakes_rawm_b`,`suppliers` ,`stocks_rawm`,`warehouses` where"
                            + " `stockintakes_rawm_b`.`DatePurchased`  between '" + from + "' and '" + until + "' "
                            + " and `stockintakes_rawm`.`BatchID`=`stockintakes_rawm_b`.`ID_` "
                            + " and `suppliers`.`ID`=`stockintakes_rawm_b`.`SupplierID` "
                            + " and `stockintakes_rawm`.`StockID`=`stocks_rawm`.`ID` "
                            + " and  `stocks_rawm`.`WID`=`warehouses`.`ID` "
                            + (ApplicationHelper.hasLocation(locationId) ? " and `warehouses`.`LocationID`=" + locationId : "")
                            + " group by `SupplierID`"
                            + " ) as `thetable`"
                            + " group by `SupplierID` order by `Event` desc limit " + topCount;
                    rsResult =  dbConn.executeQuery(sql);

                    while (rsResult.next()) {
                        if (altRow == 1) {
                            altRow = 0;
                        } else {
                            altRow = 1;
                        }
                        ApplicationHelper.appendHtml(html,""
                                + "<tr><td>" + rsResult.getString("SupplierID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(rsResult.getString("CompanyName")) + "</td>"
                                + "<td>" + rsResult.getString("Event") + "</td>"
                                + "</tr>");
                    }
                    ApplicationHelper.appendHtml(html,""
                            + "</table>"
                    );
                }
                break;
            // Modes 4 and 5 leave the buffer empty, so renderPage receives no content for them.
            case 4:
            case 5:
                
                break;
            // Builds the filter form for the script name read earlier. It holds a Top pager input
            // preset to 10, the standard filters, and filter options called with an empty
            // filterMethodId and -1, followed by the page scripts.
            default:
                ApplicationHelper.appendHeader(html, userSession, url, new String[0]);
                ApplicationHelper.appendPagerInput(html, userSession, "Top","10",ApplicationHelper.translateLabel(userSession, "Top"));
                 ApplicationHelper.appendFilters(html, userSession);
                ApplicationHelper.appendFilterOptions(html, userSession, filterMethodId, "-1");
               
                ApplicationHelper.appendScripts(html, userSession, url);
                break;
        }
        // Every mode reaches this call, which receives the translated title, the accumulated HTML
        // and rpMode.
        ApplicationHelper.renderPage( request, response, dbConn, userSession, ApplicationHelper.translateLabel(userSession, "Top Performance Statistics"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Dash Reports";
    }
}
