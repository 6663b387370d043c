/*
 * Builds a raw-material stock card summary for a date range, as an HTML table, as XML, or as a
 * filter form, depending on the rpMode request parameter. For each stock row returned by a paged
 * query, renderReport calls getStockQuantities to get opening, in, out and closing quantities,
 * prices them by unit cost and exchange rate, and keeps running totals. With the grpbypid option,
 * consecutive rows that share a raw material ID get a subtotal row and a blank spacer row.
 * escapeXmlAttribute escapes the scriptname value echoed back into the XML output.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet, so a request to the plain path and one to the .jsp-style
 * path get the same report.
 */
@WebServlet(name = "RawM_StockCardGeneral", urlPatterns = {"/RawM_StockCardGeneral",
                                               "/RawM_StockCardGeneral.jsp"})
public class StockCardGeneralServlet extends ReportServlet {

      // Reads the mode and filters from the request, runs one paged stock query, then loops over
      // the rows once, writing HTML or XML as it goes and folding each row into the page totals.
      // The trailing totals block and the closing markup are written only after the loop, because
      // they need the sums of every row. All output collects in sOutput and is handed to
      // renderPage at the end, whatever the mode.
      @Override
      public void renderReport(HttpServletRequest request, HttpServletResponse response, DbConnection oCn, UserSession session) 
      {
          // Both module codes go to the privilege check together; the location lookup and the
          // location picker pass only the first code, 130.
          final String MODULES = "130,131";
          // Used only as the checked value of the grpbypid checkbox on the filter form; it matches
          // the value that the grouping test compares grpbypid against.
          final String insStock = "1";
          
          // The access and module checks run before any parameter is read or any query runs.
          ApplicationHelper.checkAccess( request,response, session, oCn);
          ApplicationHelper.checkModulePrivilege(request, session, oCn, MODULES,true); 
          
          String scriptName = ApplicationHelper.getScriptName(request);
          StringBuilder sOutput = new StringBuilder();
          QueryResult rs;
          String sql;
          // Only the Total* variables carry sums across rows; OpeningBalance, ClosingBalance and
          // the two value balances are overwritten for each row.
          double TotalOpeningBalance = 0, OpeningBalance = 0, TotalClosingBalance =  0, ClosingBalance = 0;
          double TotalOpeningValueBalance = 0, OpeningValueBalance = 0,TotalClosingValueBalance =  0, ClosingValueBalance = 0;
          // Despite their names, TotalIns and TotalOuts hold the current row's in and out
          // quantities and are replaced on every row, not summed.
          double TotalIns = 0, TotalOuts = 0;
          String StartDate = "", StopDate = "";
          QueryParts paging; 
          // Collects the filter keys passed to SqlBuilder.rawMaterialStockQuery; a key is added
          // only when its value is present.
          Map <String, String> hmFilters = new HashMap<String, String>();
          // Counts the rows returned by the limited query, so it is the count for the current
          // page. It becomes the SN of each XML Result and the Total Records figure.
          int RecordCount = 0;
        
          // Mode 1 writes an HTML table and mode 2 writes XML. Mode 3 runs the same query and the
          // same per-row lookups but appends nothing here. Modes 4 and 5 do nothing, and any other
          // value shows the filter form.
          int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
          
          // for aggregating
          CurrencyTotals Totals = new CurrencyTotals(0);
          // These hold the previous row's raw material ID, name and measure. A group's subtotal
          // row is written only once the loop has moved to a row of a different material, so the
          // values are needed after the row that set them. lastRid starts at 0.
          int lastRid = 0;
          String lastRawMaterial = "";
          String lastMeasure = "";
          
          // Modes 1 to 3 share the query and loop; the checks inside them decide which markup, if
          // any, is written.
          switch( rpMode ) {
              case 1:
              case 2:
              case 3:
                StartDate = ApplicationHelper.getStartDate(request,session);
                StopDate = ApplicationHelper.getStopDate(request,session);
                String sToday = ApplicationHelper.getToday();
                // When a start or stop date lies after today, it is pulled back to today, so no
                // date past today reaches the quantity lookup.
                if ( DateUtils.isBefore(sToday,StartDate) ) StartDate = sToday;
                if ( DateUtils.isBefore(sToday,StopDate) ) StopDate = sToday;
                  
                // Resolved through ApplicationHelper under module code 130; when it has a value it
                // becomes the LocationID filter.
                String sLocationID = ApplicationHelper.getLocationId(request,session,oCn,"130"); 
              
                // Grouping is on only when grpbypid equals 1; it changes the query order, the
                // column layout and whether subtotal rows are written.
                boolean sumRawMaterials = ApplicationHelper.getIntParameter(request, "grpbypid") == 1;
                
                // The report mode is set to 1 for all three data modes, not to rpMode.
                ApplicationHelper.setReportMode(1);
                
                // Each filter is taken from the raw parameter value, but only when the processed
                // parameter has text; otherwise it is an empty string, and the hasValue checks
                // below keep it out of the filter map.
                String sStockID =  (ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"SID"))) ? ApplicationHelper.getRawParameter(request,"SID") : "";
                String sSupp =  (ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"Supplier"))) ? ApplicationHelper.getRawParameter(request,"Supplier") : "";
                String sSupplierID =  (ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"SupplierID"))) ? ApplicationHelper.getRawParameter(request,"SupplierID") : "";
                String sRPID =  (ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"RawMaterialIDs"))) ? ApplicationHelper.getRawParameter(request,"RawMaterialIDs") : "";
                String sRID =  (ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"RawMaterialID"))) ? ApplicationHelper.getRawParameter(request,"RawMaterialID") : "";
                String sWHI =  (ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"WareHouseID"))) ? ApplicationHelper.getRawParameter(request,"WareHouseID") : "";
               
                if( ApplicationHelper.hasValue(sStockID) ) hmFilters.put("StockID",sStockID);
                if( ApplicationHelper.hasValue(sSupp) ) hmFilters.put("Supplier",sSupp);
                if( ApplicationHelper.hasValue(sSupplierID) )  hmFilters.put("SupplierID",sSupplierID);
                if( ApplicationHelper.hasValue(sLocationID) ) hmFilters.put("LocationID",sLocationID);
                // The session's own location list is added as a separate filter key, next to any
                // single location chosen for this request.
                if( ApplicationHelper.hasValue(session.locationIds) )  hmFilters.put("LocationIDs",session.locationIds);
                if( ApplicationHelper.hasValue(sRID) ) hmFilters.put("RID",sRID);
                if( ApplicationHelper.hasValue(sRPID) ) hmFilters.put("RawMaterialIDs",sRPID);
                if( ApplicationHelper.hasValue(sWHI) )  hmFilters.put("WareHouseID",sWHI);
                // These two filters are always set, whatever the request holds.
                hmFilters.put("WareHouseEnabled","1");
                hmFilters.put ("Status", "1" );
                // Grouped mode asks for orderbyrid, because subtotals only merge rows whose RID
                // values are next to each other in the result. Ungrouped mode asks for the other
                // ordering key.
                if( sumRawMaterials ) hmFilters.put ("orderbyrid", "1" );
                else hmFilters.put ("orderby", "1" );
                paging = ApplicationHelper.createPaging(request,session);
                // The paging object supplies both the column list after SELECT and the limit
                // clause, so each request fetches one page.
                sql = "SELECT " + paging.getColumns() + SqlBuilder.rawMaterialStockQuery( hmFilters );
                sql += " " + paging.limitClause;
                rs = oCn.query( sql );
                // The value columns, the XML value attributes and the value totals appear only
                // when the session has feature 243. The values themselves are computed for every
                // row either way.
                boolean showValues = false;
                if ( session.hasFeature(243 ) ) {
                    showValues = true;
                    
                } 
                // The row count, the page navigation calls and the query all receive the same sql
                // string, limit clause included.
                ApplicationHelper.countTotalRows(session, oCn, paging, sql );
               
                // The header's column order must match the detail, subtotal and spacer rows cell
                // for cell. Grouped mode puts the raw material column first and stock ID second,
                // and ungrouped mode reverses them. The location column is present only in office
                // mode 1, and the two value columns only with showValues, so the table has from 9
                // to 12 columns.
                if ( rpMode == 1 ) {
                    ApplicationHelper.append(sOutput, "<div  class=\"scrolldiv table-responsive\">" + "<table class=\""
                    + ( sumRawMaterials ? "removeablecolumns" : "advtablesorter")
                    + " table table-condensed table-striped table-hover\" >"
                    + "<thead>"
                    + "<tr>"
                    + ( sumRawMaterials
                        ? "<th st=\"0\">"
                          + ApplicationHelper.translate(session,session.getRawMaterialTerm()) + "</th>"
                          + "<th st=\"1\">" + ApplicationHelper.translate(session,"Stock") + " ID" + "</th>"
                        : "<th class=\"notaggregateable\" st=\"1\">" + ApplicationHelper.translate(session,"Stock") + " ID</th>"
                          + "<th st=\"2\">" + session.getRawMaterialTerm() + "</th>" )
                    + "             <th  st=\"0\">" + ApplicationHelper.translate(session,session.getWarehouseTerm()) + "</th>"
                    + ( session.getOfficeMode() == 1 ? "<th st=\"0\">" +  ApplicationHelper.translate(session,session.getLocationTerm()) + "</th>" :"")
                    + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"Opening Stock Balance") + "</th>"
                    + ( showValues ?  "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"Opening Stock Value") + "</th>" :"" )
                    + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"INS") + "</th>"
                    + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"OUTS") + "</th>"
                    + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"Closing Stock Balance") + "</th>"
                    + ( showValues ?  "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"Closing Stock Value") + "</th>" : "" )
                    + "<th   st=\"1\" >" + ApplicationHelper.translate(session,session.getSupplierTerm()) + "</th>"
                    + "<th title=\"" + ApplicationHelper.translate(session,"Status") + "\"  st=\"0\" >Sts</th>"
                    + "</tr>"
                    + "</thead>"
                    + "<tbody>");
                }
                // Opens the XML document with navigation data, the office mode and a CanPrice flag
                // that tells the client whether value attributes will be present.
                if( rpMode == 2 ) {
                    ApplicationHelper.append(sOutput, "<data>"
                    + ApplicationHelper.pageNavXml(session,oCn,paging,sql)
                    + "<MO>" + session.getOfficeMode() + "</MO>"
                    + "<CanPrice>" + ( showValues ? "1" : "0") + "</CanPrice>");
                    
                }
                // A single pass over the page. Each row triggers its own getStockQuantities call,
                // so the number of lookups per request grows with the page size.
                while( rs.next() ) {
                 RecordCount++;
                 // The four slots are read as opening balance, ins, outs and closing balance for
                 // this stock ID over the clamped date range.
                 double[] record = getStockQuantities(oCn,session,rs.getString("ID"),StartDate,StopDate);
                 OpeningBalance = record[0];
                 TotalIns = record[1];
                 TotalOuts = record[2];
                 ClosingBalance = record[3];
                 // Value is quantity times unit cost times the exchange rate; for example, a
                 // closing balance of 10 with a unit cost of 2.5 and a rate of 1.2 gives 30.0.
                 OpeningValueBalance = OpeningBalance * rs.getDoubleByLabel("UnitCostPrice") * rs.getFloatByLabel("ToGCRate");
                 ClosingValueBalance = ClosingBalance * rs.getDoubleByLabel("UnitCostPrice") * rs.getFloatByLabel("ToGCRate");
                 // The page totals grow for every mode and row, even when the value totals are
                 // never shown.
                 TotalOpeningBalance += OpeningBalance;
                 TotalOpeningValueBalance += OpeningValueBalance;
                 TotalClosingBalance += ClosingBalance;
                 TotalClosingValueBalance += ClosingValueBalance;
                 // In grouped mode the subtotal logic runs before the row itself is written, so a
                 // finished group's subtotal appears above the first row of the next group.
                 if ( rpMode == 1 ) { if( sumRawMaterials ) {
                        // A subtotal is written only when the RID differs from the previous row's
                        // and Totals reports a non-zero size. Traced for RIDs 5, 5, 7: the first
                        // two rows only add to Totals, the third row writes the subtotal for 5
                        // with their two sums, and the subtotal for 7 is written after the loop.
                        if( lastRid != rs.getInt("RID") && Totals.size() != 0 ) { // write the totals of the finished group
                            ApplicationHelper.append(sOutput, "<tr>"
                                    + "<td>" + lastRid + " : " + lastRawMaterial
                                    + "</td>"
                                    + "<td></td>" // stock id
                                    + "<td></td>" // warehouse
                                    + (session.getOfficeMode() == 1 ? "<td></td>" : "")
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(1), lastMeasure) + "</td>"
                                    + (showValues ? "<td class='total'>" + ApplicationHelper.formatAmount(Totals.get(2),session.getCurrency()) + "</td>" : "")
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(3), lastMeasure) + "</td>"
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(4), lastMeasure) + "</td>"
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(5), lastMeasure) + "</td>"
                                    + (showValues ? "<td class='total'>" + ApplicationHelper.formatAmount(Totals.get(6),session.getCurrency()) + "</td>" : "")
                                    + "<td></td>" // supplier
                                    + "<td></td>" // status
                                    + "</tr>");
                            // Totals is cleared before the current row's amounts are added, so
                            // each subtotal covers one group only. The spacer row has the same
                            // number of cells as the header, so the table stays aligned.
                            Totals.clear();
                            // a visible empty row here to separate groups
                            ApplicationHelper.append(sOutput, "<tr>"
                                    + "<td>" + "&nbsp;" + "</td>"
                                    + "<td>" + "&nbsp;" + "</td>"
                                    + "<td></td>"
                                    + (session.getOfficeMode() == 1 ? "<td></td>" : "")
                                    + "<td></td>"
                                    + (showValues ? "<td></td>" : "")
                                    + "<td></td>"
                                    + "<td></td>"
                                    + "<td></td>"
                                    + (showValues ? "<td></td>" : "")
                                    + "<td></td>"
                                    + "<td></td>"
                                    + "</tr>");
                        }
                        // The remembered label and measure belong to the current row, ready for
                        // the next subtotal.
                        lastRid = rs.getInt("RID");
                        lastRawMaterial = rs.getString("RawMaterial");
                        lastMeasure = rs.getString("Measure");

                        Totals.setId(lastRid);
                        // Slots 1 to 6 hold opening quantity, opening value, ins, outs, closing
                        // quantity and closing value; the subtotal rows read them back in that
                        // order.
                        Totals.add(1, OpeningBalance);
                        Totals.add(2, OpeningValueBalance);
                        Totals.add(3, TotalIns);
                        Totals.add(4, TotalOuts);
                        Totals.add(5, ClosingBalance);
                        Totals.add(6, ClosingValueBalance);
                    }
                    
                // In grouped mode the first cell stays empty under the raw material column, and
                // the stock ID with its stock-card link goes in the second cell. Ungrouped mode
                // puts the linked stock ID first and "RID : RawMaterial" second, matching the two
                // header layouts.
                ApplicationHelper.append(sOutput, "<tr>"
                        + (sumRawMaterials ? ("<td></td>" +  "<td>" + rs.getString("ID") +
                                "<a href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("ID") + "\" title=\"View Stock Card/History with ID:" + rs.getString("ID") + "\">" +
                                "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" +
                                "</a>" + "</td>") :
                                ("<td>" + rs.getString("ID") + "<a href=\"RawM_StockCard.jsp?_durl=1&ID=" + rs.getString("ID")  +  "\" title=\"View Stock Card/History with ID:" + rs.getString("ID") + "\">" +
                                "                   <img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" +
                                "                   </a>" + "</td>" + "<td>" + rs.getString("RID") + " : " +  rs.getString("RawMaterial") + "</td>")
                        )
                            + "<td>" + rs.getString("WareHouse") + "</td>"
                            + (session.getOfficeMode() == 1 ? "<td>" + rs.getString("OfficeLocation") + "</td>" :"" )
                            + "<td>" + ApplicationHelper.formatMeasure(OpeningBalance, rs.getString("Measure")) + "</td>"
                            + (showValues ? "<td>" + ApplicationHelper.formatAmount(OpeningValueBalance,session.getCurrency()) + "</td>" : "")
                            + "<td>" + ApplicationHelper.formatMeasure(TotalIns,rs.getString("Measure")) + "</td>"
                            + "<td>" + ApplicationHelper.formatMeasure(TotalOuts,rs.getString("Measure")) + "</td>"
                            + "<td>" + ApplicationHelper.formatMeasure(ClosingBalance, rs.getString("Measure")) + "</td>"
                            + (showValues ? "<td>" + ApplicationHelper.formatAmount(ClosingValueBalance,session.getCurrency()) + "</td>" : "")
                            + "<td>" + "<a href=\"Supp_Details.jsp?_durl=1&ID=" + rs.getString("SupplierID") + "\" title=\" View " + session.getSupplierTerm() + " Details with ID:" + rs.getString("SupplierID")  + "\">"
                                           + "" + rs.getString("SupplierName") + "" + "</a>" + "</td>"
                            + "<td>"
                            + ( rs.getInt("Status") == 1 ?
                                                        "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":
                                                        "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")
                            + "</td>"
                            + "</tr>");
                }
                // Writes one self-closing Result element per row. Quantities use two decimal
                // places, and the value attributes are added only with showValues.
                if( rpMode == 2 )
                    ApplicationHelper.append(sOutput, "<Result SN=\"" + RecordCount + "\" "
							+ "scriptname=\"" + escapeXmlAttribute(ApplicationHelper.getRawParameter(request,"scriptname")) + "\" "
							+ "\t\t\t\t\tID=\"" + rs.getString("ID") + "\" "
							+ "\t\t\t\t\tStatus=\"" + rs.getString("Status") + "\" "
							+ "\t\t\t\t\tSupplier=\"" + rs.getString("Supplier") + "\" "
							+ "\t\t\t\t\tSupplierName=\"" + rs.getString("SupplierName") + "\" "
							+ "\t\t\t\t\tRawMaterial=\"" + rs.getString("RawMaterial") + "\" "
							+ "\t\t\t\t\tMeasure=\" " + rs.getString("Measure") + "\" "
							+ "\t\t\t\t\tSupplierID=\"" + rs.getString("SupplierID") + "\" "
							+ "\t\t\t\t\tRawMaterialID=\"" + rs.getString("RID") + "\" "
							+ "\t\t\t\t\tWareHouse=\"" + rs.getString("WareHouse") + "\" "
							+ "\t\t\t\t\tOfficeLocation=\"" + rs.getString("OfficeLocation") + "\" "
							+ "\t\t\t\t\tOpeningBalance=\"" + ApplicationHelper.formatDecimal(OpeningBalance, 2) + "\" "
							+ ( showValues ? "OpeningStockValue=\"" + ApplicationHelper.formatDecimal(OpeningValueBalance, 2) + "\" " : "" )
							+ "\t\t\t\t\tTotalIns=\"" + ApplicationHelper.formatDecimal(TotalIns, 2) + "\" "
							+ "\t\t\t\t\tTotalOuts=\"" + ApplicationHelper.formatDecimal(TotalOuts, 2) + "\" "
							+ "\t\t\t\t\tClosingBalance=\"" + ApplicationHelper.formatDecimal(ClosingBalance, 2) + "\" "
							+ ( showValues ? "ClosingStockValue=\"" + ApplicationHelper.formatDecimal(ClosingValueBalance, 2) + "\" " : "" )
							+ "\t\t\t\t\tCurrency=\"" + session.getCurrency() + " \" \n"
							+ "/>\t");
                }
                // The result set is closed once the loop ends, before the totals output, which
                // uses only the local sums.
                rs.close();
                if ( rpMode == 1 ) {
                    if( sumRawMaterials ) {
                        // The loop writes a group's subtotal only when a later row has a different
                        // RID, so the last group's subtotal is written here, with the same cell
                        // layout as the subtotals inside the loop.
                        if( Totals.size() != 0 ) { // write the totals of the last group
                            ApplicationHelper.append(sOutput, "<tr>"
                                    + "<td>" + lastRid + " : " + lastRawMaterial
                                    + "</td>"
                                    + "<td></td>" // stock id
                                    + "<td></td>" // warehouse
                                    + (session.getOfficeMode() == 1 ? "<td></td>" : "")
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(1), lastMeasure) + "</td>"
                                    + (showValues ? "<td class='total'>" + ApplicationHelper.formatAmount(Totals.get(2),session.getCurrency()) + "</td>" : "")
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(3), lastMeasure) + "</td>"
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(4), lastMeasure) + "</td>"
                                    + "<td class='total'>" + ApplicationHelper.formatMeasure(Totals.get(5), lastMeasure) + "</td>"
                                    + (showValues ? "<td class='total'>" + ApplicationHelper.formatAmount(Totals.get(6),session.getCurrency()) + "</td>" : "")
                                    + "<td></td>" // supplier
                                    + "<td></td>" // status
                                    + "</tr>");
                            Totals.clear();

                        }
                    }

                    // The table is closed before the page navigation and the summary headers,
                    // which sit below it and show the record count and the page-wide opening and
                    // closing sums.
                    ApplicationHelper.append(sOutput, "</tbody></table></div>");
                    ApplicationHelper.append(sOutput, ApplicationHelper.pageNavHtml(session,oCn,paging,sql));
                    ApplicationHelper.append(sOutput, ApplicationHelper.buildRecordCountHeader(session, paging,
                            ApplicationHelper.translate(session,"Total") + " " + ApplicationHelper.translate(session,"Records"), 
                            ApplicationHelper.formatQuantity( RecordCount )));
                    ApplicationHelper.append(sOutput, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session,"Sum (Opening Stock Balance)"), 
                            ApplicationHelper.formatQuantity( TotalOpeningBalance ) ) );
                    // The value sums are shown only when showValues is on, in the session
                    // currency; the quantity sums are always shown.
                    if ( showValues )
                        ApplicationHelper.append(sOutput, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session,"Sum (Opening Stock Value)"), 
                                ApplicationHelper.formatAmount(TotalOpeningValueBalance,session.getCurrency())) );
                    ApplicationHelper.append(sOutput, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session,"Sum (Closing Stock Balance)"), 
                            ApplicationHelper.formatQuantity( TotalClosingBalance ) ) );
                    if ( showValues )
                        ApplicationHelper.append(sOutput, ApplicationHelper.buildTotalsHeader(session, ApplicationHelper.translate(session,"Sum (Closing Stock Value)"), 
                                ApplicationHelper.formatAmount(TotalClosingValueBalance,session.getCurrency()) ) );
                }
                // The XML totals mirror the HTML summary. Quantity totals carry an empty Currency,
                // value totals carry the session currency, and the closing data element ends the
                // document opened before the loop.
                if ( rpMode == 2 ) {
                               ApplicationHelper.append(sOutput, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatQuantity(RecordCount) + "\"/>");
                               ApplicationHelper.append(sOutput, "<Totals Currency=\"\" Name=\"Sum (Opening Stock Balance)\" Value=\"" + ApplicationHelper.formatDecimal(TotalOpeningBalance,2) + "\"/>");
                               if ( showValues )
                                   ApplicationHelper.append(sOutput, "<Totals Currency=\"" + session.getCurrency() + " \" Name=\"Sum (Opening Stock Value)\" Value=\""
                                           + ApplicationHelper.formatDecimal(TotalOpeningValueBalance,2) + "\"/>");
                               ApplicationHelper.append(sOutput, "<Totals Currency=\"\" Name=\"Sum (Closing Stock Balance)\" Value=\"" + ApplicationHelper.formatDecimal(TotalClosingBalance,2) + "\"/>");
                               if ( showValues )
                                   ApplicationHelper.append(sOutput, "<Totals Currency=\"" + session.getCurrency() + " \" Name=\"Sum (Closing Stock Value)\" Value=\""
                                           + ApplicationHelper.formatDecimal(TotalClosingValueBalance,2) + "\"/>");
                               ApplicationHelper.append(sOutput, "</data>");
                      }
 
                
                break;

              // Modes 4 and 5 add nothing, so renderPage receives an empty buffer for them.
              case 4:
              case 5:
                break;
              default: 
                // The filter form is pre-filled from the request where the stock ID, warehouse and
                // supplier parameters have text. The raw material picker always starts empty.
                ApplicationHelper.writeHeader(sOutput, session, scriptName);
                ApplicationHelper.writeFilterDates(sOutput, session); 
                ApplicationHelper.appendLocationSelectFor(sOutput, session, "130");
                ApplicationHelper.appendIdInput(sOutput,session,"SID", ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"SID")) ? ApplicationHelper.getRawParameter(request,"SID") : "", 
                            ApplicationHelper.translate(session,session.getRawMaterialTerm()) + " " + ApplicationHelper.translate(session,"Stock") + "-ID");
                ApplicationHelper.appendPickerInput(sOutput,session,"rawmaterialpicker","RawMaterialIDs", "", ApplicationHelper.translate(session,session.getRawMaterialTerm()) + "(s)",false);
                ApplicationHelper.appendPicker(sOutput,session,"warehousepicker","WareHouseID",ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"WareHouseID")) ? ApplicationHelper.getRawParameter(request,"WareHouseID") : "", ApplicationHelper.translate(session,session.getWarehouseTerm()));
                ApplicationHelper.appendPicker(sOutput,session,"supplierpicker","SupplierID",ApplicationHelper.hasText(ApplicationHelper.getParameter(request,"SupplierID")) ? ApplicationHelper.getRawParameter(request,"SupplierID") : "", ApplicationHelper.translate(session,session.getSupplierTerm()));
                // The grouping checkbox submits grpbypid with insStock as its value, which is the
                // value the report modes test for.
                ApplicationHelper.appendCheckbox(sOutput,session,"grpbypid", insStock, "0", false, "Sum/Group by " + session.getRawMaterialTerm() + " ", null );
                ApplicationHelper.writeFooter(sOutput, session, scriptName);
                break;
          }
          
          // Called for every mode, including the empty ones, with rpMode passed along so
          // renderPage can choose how to wrap the buffer.
          ApplicationHelper.renderPage(request, response, oCn, session, ApplicationHelper.translate(session,"General") + " " + session.getRawMaterialTerm() + " "+ ApplicationHelper.translate(session,"Stock Card"), sOutput, rpMode);
          
      }

      // Returns null for null input. Otherwise it replaces the five characters that are special in
      // XML attributes with entity references and copies every other character; for example, a"b&c
      // becomes a&quot;b&amp;c.
      private static String escapeXmlAttribute(String value) {
          if (value == null) return null;
          StringBuilder sb = new StringBuilder(value.length());
          for (int i = 0; i < value.length(); i++) {
              char c = value.charAt(i);
              switch (c) {
                  case '&': sb.append("&amp;"); break;
                  case '<': sb.append("&lt;"); break;
                  case '>': sb.append("&gt;"); break;
                  case '"': sb.append("&quot;"); break;
                  // The apostrophe uses a numeric character reference rather than a named entity.
                  case '\'': sb.append("&#39;"); break;
                  default: sb.append(c);
              }
          }
          return sb.toString();
      }

      // Returns a fixed descriptive string for the servlet container.
      @Override
      public String getServletInfo() {
          return "Whou_View";
      }

}
