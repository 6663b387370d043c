/*
 * Lists stock transfers for the current user. renderPage checks access and module privilege "106",
 * then branches on the rpMode request parameter. Modes 1 to 3 collect the filter parameters into a
 * criteria map, build the transfer query through SqlBuilder and the paging helper, and read every
 * row. Each row adds to a quantity total and an amount total. Mode 1 writes an HTML table with
 * navigation and totals, mode 2 writes the same data as XML, and mode 3 writes nothing. Modes 4
 * and 5 also produce nothing; any other mode builds the filter form. The buffer filled in each
 * case goes to ApplicationHelper.renderPage, and encodeText escapes database text before it goes
 * into markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransferView", urlPatterns = {"/StockTransferView","/StockTransferView.jsp"})
public class StockTransferViewServlet2 extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest req,
                         HttpServletResponse resp,
                         DbConnection conn,
                         UserSession user) {
        // Access is checked first, then the privilege for module "106", the same module that the
        // query servlet checks.
        ApplicationHelper.checkAccess(req,resp,user,conn);
      
        ApplicationHelper.checkModulePrivilege(req, user, conn, "106",true);

        String fname =ApplicationHelper.getScriptName( req);
        String formHtml = "";
        StringBuilder resp2 = new StringBuilder();

        // rpMode picks the output: 1 gives an HTML table, 2 gives XML, 3 runs the query with no
        // output, 4 and 5 give nothing, and any other value gives the filter form.
        int rpMode = ApplicationHelper.getIntParam(req, "rpMode");

        switch (rpMode) {
        case 1:
        case 2:
        case 3:

            String ID=null;
            // The start and stop dates come from the shared helpers. Unlike StockUsageCompare,
            // blank dates are not replaced with today here; they are simply left out of the
            // criteria.
            String sd=ApplicationHelper.getStartDate(req, user) ;
            String ed=ApplicationHelper.getStopDate(req, user) ;
            String DateObject="DateTime";
            // DateObject picks which date column the range filters on. It stays "DateTime" unless
            // the request gives a value; the form offers DateTime and DateTransfered.
            if( ApplicationHelper.hasValue(ApplicationHelper.getRawParam( req,"DateObject" ))) DateObject=ApplicationHelper.getParam( req,"DateObject" );
            // Each filter is tested on its raw value and then read through getParam. An absent
            // parameter becomes "", and the hasValue checks below then drop it.
            String TransferID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "ID" )) ? ApplicationHelper.getParam( req, "ID" ):"";
            String SSID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "SSID" ))?ApplicationHelper.getParam( req, "SSID" ):"";
            String DSID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "DSID" ))?ApplicationHelper.getParam( req, "DSID" ):"";

            
            String Product=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "Product" ))?ApplicationHelper.getParam( req, "Product" ):"";
            String ProductID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "ProductID" ))?ApplicationHelper.getParam( req, "ProductID" ):"";
            String SourceLocationID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "SourceLocationID" ))?ApplicationHelper.getParam( req, "SourceLocationID" ):"";
            String DestLocationID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "DestLocationID" ))?ApplicationHelper.getParam( req, "DestLocationID" ):"";
            String SourceWareHouseID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam(req, "SourceWareHouseID" ))?ApplicationHelper.getParam( req,"SourceWareHouseID" ):"";
            String DestWareHouseID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam(req, "DestWareHouseID" ))?ApplicationHelper.getParam( req,"DestWareHouseID" ):"";
                String UserID=ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "UserID" ))?ApplicationHelper.getParam( req, "UserID" ):"";
           
            QueryResult rs;

            // Only filters with a value go into the map, so SqlBuilder sees a missing key rather
            // than an empty one. Some keys differ from the parameter names: ID is stored as
            // "TransferID" and ProductID as "PID".
            Map<String,String> cl=new HashMap<String,String>();
            if(ApplicationHelper.hasValue(TransferID)) cl.put("TransferID",   TransferID);
            if(ApplicationHelper.hasValue(SSID)) cl.put("SSID",   SSID);
            if(ApplicationHelper.hasValue(DSID)) cl.put("DSID",   DSID);
           
            if(ApplicationHelper.hasValue(SourceLocationID)) cl.put("SourceLocationID",   SourceLocationID);
            if(ApplicationHelper.hasValue(DestLocationID)) cl.put("DestLocationID",   DestLocationID);
            if(ApplicationHelper.hasValue(SourceWareHouseID)) cl.put("SourceWareHouseID",   SourceWareHouseID);
            if(ApplicationHelper.hasValue(DestWareHouseID)) cl.put("DestWareHouseID",   DestWareHouseID);
            if(ApplicationHelper.hasValue(ProductID)) cl.put("PID",   ProductID);
            // Product (the text field) and ProductID can both be set. Each is passed under its own
            // key.
            if(ApplicationHelper.hasValue(Product)) cl.put("Product",   Product);
            if(ApplicationHelper.hasValue( UserID)) cl.put( "UserID",  UserID);
             if(ApplicationHelper.hasValue(sd)) cl.put("startDate",sd);
            if(ApplicationHelper.hasValue(ed)) cl.put("stopDate",ed);
            if(ApplicationHelper.hasValue(DateObject)) cl.put("DateObject",DateObject);
                                  
            // orderby is set to "1" on every request, whatever the filters.
            cl.put("orderby", "1");
            // The StockIntakeEditLimit setting is passed with the criteria. The code below reads
            // the Editable column from each row, so the query must return it along with the unit
            // price and rate columns.
            String cwl=SqlBuilder.stockTransferQuery( user.getSetting("StockIntakeEditLimit"), cl);
            // The paging object supplies the select column list and the trailing fromPart. The
            // same sqlWithPaging string goes to pageNavHtml or pageNavXml later, so those helpers
            // see exactly the query that was run.
            QueryParts qp=  ApplicationHelper.createPaging(req,user);

            String sql="SELECT "+qp.getSelectColumns() + cwl ;
            String sqlWithPaging=sql+" "+qp.fromPart;   

            rs = conn.query(sqlWithPaging);
      
            int count = 0;
            double sumqty = 0;
            double tot=0;
            int showPrice = 0;
            // The price columns and attributes appear only with permission 243. The amount total
            // below is added up whether or not they appear.
            if (user.hasPermission(243))
                        showPrice = 1;
            
            // The header cells must line up with the row cells written in the loop. Both add the
            // two price columns only when showPrice is 1, and both add the source and destination
            // location columns only when the location mode is 1.
            if( rpMode==1   ) {
            ApplicationHelper.appendHtml(resp2,(
                    "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
                            "<thead><tr><th class=\"notaggregateable\" st=\"1\">ID</th>"+
                            "<th class=\"aggdate\" st=\"4\" title=\"Date Transferred\">"+ ApplicationHelper.translate(user,"Date Trans.") +"</th>"+
                            "<th st=\"0\" >"+(user.getProductLabel())+"</th>"+
                            "<th  class=\"aggregateable\" st=\"2\">"+ ApplicationHelper.translate(user,"Qty") +"</th>"+
                            (showPrice==1? 
                            ("<th st=\"2\">"+ ApplicationHelper.translate(user,"Unit Price") +"</th>"+
                            "<th  class=\"aggregateable\" st=\"2\">"+ ApplicationHelper.translate(user,"Amount") +"</th>" )
                            :"")+
                            "             <th  title=\"Source Stock ID\" st=\"1\">SSID</th>"+
                            "<th st=\"0\" title=\"Source "+ (user.getWarehouseLabel())+"\">S. "+ (user.getWarehouseLabel())+"</th>"+
                            (user.getLocationMode()==1?("<th st=\"0\" title=\"Source "+user.getLocationLabel()+"\">S. "+user.getLocationLabel()+"</th>"):"")+
                            "<th  title=\"Destination Stock ID\" st=\"1\">DSID</th>"+
                            "<th st=\"0\" title=\"Destination "+(user.getWarehouseLabel())+"\">D. "+(user.getWarehouseLabel())+"</th>"+
                            (user.getLocationMode()==1?("<th st=\"0\" title=\"Destination "+user.getLocationLabel()+"\">D. "+user.getLocationLabel()+"</th>"):"") +
                            "<th class=\"notaggregateable\" st=\"0\">"+ ApplicationHelper.translate(user,"Remarks") +"</th>"+
                            "<th title=\"Transfered By\" st=\"5\">"+ ApplicationHelper.translate(user,"UserID") +"</th>"+
                            "<th class=\"aggdate\" st=\"4\">"+ ApplicationHelper.translate(user,"Date Registered") +"</th>"+
                            "</tr>"+
                            "</thead>"+
                            "<tbody>")
            );
            }
            
            // The <data> element opened here is closed after the totals at the end of mode 2. The
            // <MO> element carries the location mode, because the XML rows always include the
            // location attributes.
            if( rpMode==2){
                ApplicationHelper.appendHtml(resp2,"<data>"+ApplicationHelper.pageNavXml(user, conn, qp, sqlWithPaging)+"<MO>"+user.getLocationMode()+"</MO>");
            }
            
            int count2=0;
            // Permission 104 is read once, not once per row.
            int db=(user.hasPermission(104)?1:0);
            while (rs.next()) {
                
                   count= count+1;

                   int canEdit=0;

                   // A row gets a delete link only when the user has permission 104, the row's
                   // Editable is 1, and either the row's source location equals the user's
                   // location or the admin level is 1. For example, a user at location 3 with
                   // admin level 2 gets no link on a row whose source location is 5.
                   if(db==1 && rs.getInt("Editable")==1 && (rs.getInt("SourceLocationID") ==user.getLocationId() || user.getAdminLevel()==1))
                           canEdit=1;

                    // The raw Qty is added before any unit formatting, so the total is in each
                    // row's base quantity.
                    sumqty += rs.getDouble("Qty");

                   // The amount is unit cost times quantity times the ToGCRate column. For
                   // example, cost 2.5, quantity 4 and rate 1.2 add 12.0 to tot; the same product
                   // is shown in the Amount cell.
                   tot+=rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rs.getFloat("ToGCRate");

                   // A new converter with argument 1 is made for every row. The formatted string
                   // uses the row's Measure and MeasureC and appears only in the HTML table; XML
                   // gives Qty to two decimals instead.
                   UnitConverter m2=new UnitConverter(1);
                   String ms=ApplicationHelper.formatQuantityWithUnits(rs.getDouble("Qty"),rs.getString("Measure"),rs.getString( "MeasureC"),m2);
                    
                    if(rpMode ==1) {

                        // The first cell holds the ID, a print link and, when canEdit is 1, a
                        // delete link, both built from the row ID. Text columns from the database
                        // pass through encodeText before they go into the cell.
                        ApplicationHelper.appendHtml(resp2,"<tr><td>" + rs.getString("ID")
                                        +    "<a href=\"StockTransferPrint.jsp?_durl=1&ID=" + rs.getString("ID")
                                        + "\" title=\"Stock Transfer Details ID:"+rs.getString("ID")+"\" ><i class=\"taskicon fa fa-print\"  /></a>"

                                        + (canEdit==1? ("<a href=\"StockTransferDel.jsp?_durl=1&ID=" + rs.getString("ID")
                                                + "\" title=\"Delete  Stock-Transfer with ID:"+rs.getString("ID")+"\"><i class=\"taskicon red fa fa-times \"  /></a>" ):"")
                                        + "</td>"
                                        + "<td>" + ApplicationHelper.formatDateRange(user.dateFormat,user.getTimeFormat(), rs.getString("DateTransfered") , rs.getString( "DateTime_") ) +"</td>"
                                        + "<td>" + encodeText(rs.getString("Product"))+ "</td>"
                                        + "<td>" + (ms)  + "</td>"
                                        +(showPrice==1?
                                        ("<td>" + ApplicationHelper.formatCurrency(rs.getDouble("UnitCostPrice")*rs.getFloat("ToGCRate"),user.getCurrencyCode())+ "</td>"
                                                +  "<td>" + ApplicationHelper.formatCurrency(rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rs.getFloat("ToGCRate"),user.getCurrencyCode())+ "</td>"):"")
                                        + "<td>" + rs.getString("SSID")  + "</td>"
                                        + "<td>" + encodeText(rs.getString("SourceWareHouse"))+ "</td>"
                                        + (user.getLocationMode()==1? ("<td>" + encodeText(rs.getString("SourceOfficeLocation"))+ "</td>"):"")
                                        + "<td>" + encodeText(rs.getString("DSID")) + "</td>"
                                        + "<td>" + encodeText(rs.getString("DestWareHouse"))+ "</td>"
                                        + (user.getLocationMode()==1? ("<td>" + encodeText(rs.getString("DestOfficeLocation"))+ "</td>" ):"")
                                        +  "<td>" + encodeText(rs.getString("Remarks")) + "</td>"
                                        +  "<td>" + encodeText(rs.getString("UserID"))+ " : "+encodeText(user.getUserName(rs.getInt("UserID"))) + "</td>"

                                        + "<td>" +  ApplicationHelper.formatDateTime( user.dateFormat,user.getTimeFormat(), rs.getString("DateTime") + " " + rs.getString( "DateTime_") )+ "</td></tr>"
                        );

                    }
                            
                    // Each row becomes one self-closing Result element, followed by a tab. SN is
                    // the running row number, starting at 1. CanEdit is always present, and the
                    // price, amount and currency attributes are present only when showPrice is 1.
                    if(rpMode ==2) {
                        ApplicationHelper.appendHtml(resp2,"<Result SN=\"" + count + "\" " +
                                        "ID=\"" + rs.getString("ID") + "\" " +
                                        "DateTransfered=\"" +  ApplicationHelper.formatDateRange(user.dateFormat,user.getTimeFormat(), rs.getString("DateTransfered") ,rs.getString( "DateTime_") ) + "\" " +
                                        "DateTime=\"" + ApplicationHelper.formatDateTime( user.dateFormat,user.getTimeFormat(),rs.getString("DateTime") + " " + rs.getString( "DateTime_")) + "\" " +
                                        "Product=\"" + encodeText(rs.getString("Product")) + "\" " +
                                        "Qty=\"" + ApplicationHelper.formatDecimal( rs.getDouble("Qty"),2 ) + "\" " +
                                        "SSID=\"" + encodeText(rs.getString("SSID")) + "\" " +
                                        "SourceWareHouse=\"" + encodeText(rs.getString("SourceWareHouse")) + "\" " +
                                        "SourceOfficeLocation=\"" + encodeText(rs.getString("SourceOfficeLocation")) + "\" " +
                                        "DSID=\"" + encodeText(rs.getString("DSID")) + "\" " +
                                        "DestWareHouse=\"" + encodeText(rs.getString("DestWareHouse")) + "\" " +
                                        "DestOfficeLocation=\"" + encodeText(rs.getString("DestOfficeLocation")) + "\" " +
                                        "Remarks=\"" + encodeText(rs.getString("Remarks")) + "\" " +
                                        "UserID=\"" + encodeText(rs.getString("UserID")) + " : "+encodeText(user.getUserName(rs.getInt("UserID"))) + "\" " +
                                        "CanEdit=\"" + canEdit + "\" "
                                                +(showPrice==1? ("UnitCostPrice=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice")*rs.getFloat("ToGCRate"),2) + "\" "+
                                                "Amount=\"" + ApplicationHelper.formatDecimal(rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rs.getFloat("ToGCRate"),2) + "\" "
                                                + "Currency=\"" + user.getCurrencyCode() + "\" ") :"")+"/>\t" );

                    }

            }

            // The table is closed before the navigation so that the pager sits below it.
            if(rpMode ==1) {
                    ApplicationHelper.appendHtml(resp2, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(resp2,ApplicationHelper.pageNavHtml(user, conn, qp, sqlWithPaging));
            }
            
            if(rpMode ==1) {
                    // count is the number of rows read from this query. The quantity and amount
                    // totals use the same rows and are rounded to two decimals.
                    ApplicationHelper.appendHtml(resp2, ApplicationHelper.buildTotalsHeader(user, qp,  ApplicationHelper.translate(user,"Total") +" "+ApplicationHelper.translate (user,"Transfers"), ApplicationHelper.formatNumber((double) count) ));

                    ApplicationHelper.appendHtml(resp2, ApplicationHelper.buildTotalLine(user, ApplicationHelper.translate(user,"Total") +" "+ApplicationHelper.translate(user, "Qty"), ApplicationHelper.formatDecimal( sumqty,2)));
                    ApplicationHelper.appendHtml(resp2, ApplicationHelper.buildTotalLine(user, ApplicationHelper.translate(user,"Total")+" "+ApplicationHelper.translate(user, "Amount"), ApplicationHelper.formatDecimal( tot,2)));
                    
            }

            if(rpMode ==2) {
                    // The XML totals use fixed English names and an empty Currency attribute,
                    // unlike the translated labels in the HTML totals.
                    ApplicationHelper.appendHtml(resp2, "<Totals Currency=\"\" Name=\"Total Transfers\" Value=\"" + ApplicationHelper.formatNumber((double) count) + "\"/>");

                    ApplicationHelper.appendHtml(resp2, "<Totals Currency=\"\" Name=\"Total Qty\" Value=\"" + ApplicationHelper.formatDecimal( sumqty,2)  + "\"/>");
                    ApplicationHelper.appendHtml(resp2, "<Totals Currency=\"\" Name=\"Total Amount\" Value=\"" + ApplicationHelper.formatDecimal( tot,2)  + "\"/>");
                    ApplicationHelper.appendHtml(resp2,"</data>");
            }

                // The result is closed only after both outputs and all totals are written, since
                // the loop above reads it to the end.
                rs.close();

        break;
        // Modes 4 and 5 leave the buffer empty, so renderPage gets an empty body.
        case 4:
        case 5:
        break;
            default:
                    // autosubmit is passed as "1" when the request carries any value for it,
                    // otherwise as "".
                    ApplicationHelper.writeFormHeader(resp2,user, fname ,new String[]{"autosubmit", ApplicationHelper.hasValue(ApplicationHelper.getRawParam( req,"autosubmit" ))?"1":"" });
                    ApplicationHelper.writeFilters( req,resp2,user);

                    // The DateTime radio is checked by default, which matches the default
                    // DateObject used when rows are listed.
                    ApplicationHelper.appendFormGroupWithHtml(resp2,user,ApplicationHelper.translate(user, "Date") +" "+ApplicationHelper.translate(user, "parameter") +" "+ApplicationHelper.translate(user, "to")+" "+ApplicationHelper.translate(user, "use"),
                                    "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+(ApplicationHelper.translate(user,"Date Registered"))+
                                            " &nbsp;&nbsp;&nbsp;&nbsp;"+"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTransfered\"  />"+(ApplicationHelper.translate(user,"Date Transfered")));

                    // The ID and stock ID inputs are filled again from the request, so the values
                    // a user typed survive a redraw of the form.
                    ApplicationHelper.appendTextInputWithValue(resp2, user ,"ID",ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "ID" ))?ApplicationHelper.getParam( req, "ID" ):"", ApplicationHelper.translate(user,"Transfer")+"-ID" );
                    
                    ApplicationHelper.appendTextInputWithValue(resp2, user ,"SSID",ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "SSID" ))?ApplicationHelper.getParam( req, "SSID" ):"", ApplicationHelper.translate(user,"Source Stock")+"-ID" );
                    ApplicationHelper.appendTextInputWithValue(resp2, user ,"DSID",ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "DSID" ))?ApplicationHelper.getParam( req, "DSID" ):"", ApplicationHelper.translate(user,"Destination Stock")+"-ID" );
                                            
                    ApplicationHelper.appendPopupPicker(resp2, user, "productpicker"   ,"ProductID",ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "ProductID" ))?ApplicationHelper.getParam( req,"ProductID" ):"", ApplicationHelper.translate(user,"Product")   );

                    // Unlike the warehouse pickers beside them, the location selects are given ""
                    // and not the request value.
                    ApplicationHelper.appendNamedLocationSelect( resp2,user,"SourceLocationID", "" , "Source "+ ApplicationHelper.translate(user, user.getLocationLabel()), false, (String) null  );
                    ApplicationHelper.appendPopupPicker(resp2, user, "warehousepicker"   ,"SourceWareHouseID",ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "SourceWareHouseID" ))?ApplicationHelper.getParam( req,"SourceWareHouseID" ):"", "Source "+ ApplicationHelper.translate(user, user.getWarehouseLabel())  );

                    ApplicationHelper.appendNamedLocationSelect( resp2,user,"DestLocationID", "" , "Destination "+ ApplicationHelper.translate(user, user.getLocationLabel()), false, (String) null  );
                    ApplicationHelper.appendPopupPicker(resp2, user, "warehousepicker"   ,"DestWareHouseID",ApplicationHelper.isPresent(ApplicationHelper.getRawParam( req, "DestWareHouseID" ))?ApplicationHelper.getParam( req,"DestWareHouseID" ):"", "Destination "+ ApplicationHelper.translate(user, user.getWarehouseLabel())  );

                    // The user picker always starts empty.
                    ApplicationHelper.appendPopupPicker(resp2, user, "userpicker"   ,"UserID","",ApplicationHelper.translate( user,user.getUserLabel())+"-ID"   );

                    ApplicationHelper.writeFetchDataChart(resp2, user, fname  );
        break;
        }
        // Every mode, including those with an empty buffer, ends in this one call, with the mode
        // passed on so the helper can shape the response.
        ApplicationHelper.renderPage( req,resp,conn,user,ApplicationHelper.translate(user,"View Stock Transfers"),resp2,rpMode);
    }
    
    // Escapes the five characters that are special in element text and in single- or double-quoted
    // attributes. A null value becomes the text "null". For example, a<b "c" becomes a&lt;b
    // &quot;c&quot;.
    private static String encodeText(String value) {
        String s = String.valueOf(value);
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

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
    
}
