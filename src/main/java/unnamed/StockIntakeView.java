/*
 * Lists raw-material stock intake records as an HTML table, as an XML data block, or as a filter
 * form, depending on the rpMode request parameter. After the access and module checks, the report
 * modes gather the filter parameters into a map. They pass it with a session query template to
 * SqlBuilder and wrap the result in paging columns from ApplicationHelper.createPaging. Each row
 * is then appended to the shared StringBuilder th. When the session has price visibility, quantity
 * and amount totals build up per currency code in a map and are written after the rows. Every
 * branch then falls through to ApplicationHelper.renderPage with th and rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

//RawM_StockIntakeView 
//RawM_StockIntakeView.jsp
@WebServlet(name="RawM_StockIntakeView",
    urlPatterns={"/RawM_StockIntakeView","/RawM_StockIntakeView.jsp"}
    )
public class StockIntakeView extends ApplicationServlet {


    /*
     *   renderPage()
     *   @Arguments:=
     *      request  - Client's Request object ~HttpServletRequest
     *      response - servlet response to client ~HttpServletResponse
     *      conn     - Active Connection to the Database
     *      sn       - Session object
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection conn,UserSession sn){

        ApplicationHelper.checkAccess(request, response, sn, conn);
        // All four module codes are checked here, while the location lookups below pass only 124
        // and 126.
        ApplicationHelper.checkModulePrivilege(request, sn, conn, "124,126,125,127",true);

        // Used only by the filter-form branch, which writes its form against this script name.
        String callingPage  = ApplicationHelper.getScriptName(request);
        String validationMessage="";
        StringBuilder th =  new StringBuilder();
        // Modes 1 to 3 share the query path below, and only 1 and 2 append output. Modes 4 and 5
        // leave th empty, and any other value draws the filter form.
        int rpMode= ApplicationHelper.getIntParam(request, "rpMode");
        switch(rpMode){
            case 1: // Report
            case 2: // XML Report
            case 3:   
            {
             
                // Assigned once the full SQL string is built.
                QueryResult rs        =  null;
    // Parameters
    String startDate                = ApplicationHelper.getStartDate(request,sn);
    String stopDate                 = ApplicationHelper.getStopDate(request,sn);
    // Location choice is limited to module codes 124 and 126, the same pair the form's location
    // picker uses.
    String LocationIDs              = ApplicationHelper.getLocationId(request, sn,conn,"124,126");
    // curM decides how amounts are handled in the row loop. With 1, each amount is multiplied by
    // the row's ToGCRate and filed under currency code 0. With any other value the rate stays 1
    // and the row's own Currency code is used.
    int curM                        = ApplicationHelper.getCurrencyOption(request);
    ApplicationHelper.getExtraColumns(curM);
    
    String orderBy                  = "";
    String orderDir                 = "";
    String RegisteredBy             = "";
    
    // Defaults to the registration date. A DateObject parameter, sent by the form's radio buttons
    // as DateRegistered or DatePurchased, overrides it.
    String dateObj                 ="DateRegistered";
    if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"DateObject"))){
        dateObj= ApplicationHelper.getParamValue(request,"DateObject");
    }
    // Each optional filter becomes an empty string when the parameter is not set, so the hasValue
    // checks below leave its key out of pr.
    String ID                       = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"ID"))?ApplicationHelper.getParamValue(request,"ID"):"";
    String StockID                  = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"StockID"))?ApplicationHelper.getParamValue(request,"StockID"):"";
    String SuppID                   = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"SupplierID"))?ApplicationHelper.getParamValue(request,"SupplierID"):"";
    String BagID                    = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"RawMaterialID"))?ApplicationHelper.getParamValue(request,"RawMaterialID"):"";
    String WareHouseID              = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"WareHouseID"))?ApplicationHelper.getParamValue(request,"WareHouseID"):"";
    String Currency                 = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"Currency"))?ApplicationHelper.getParamValue(request,"Currency"):"";
    String Notes                    = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"Notes"))?ApplicationHelper.getParamValue(request,"Notes"):"";
    String BatchRefNo               = ApplicationHelper.isSet(ApplicationHelper.getParam(request,"BatchRefNo"))?ApplicationHelper.getParamValue(request,"BatchRefNo"):"";
   
    // Filter map for SqlBuilder. A key is present only when its value is non-empty, except
    // WareHouseEnabled, which is always set.
    Map<String,String> pr = new HashMap<>();
    
    if(ApplicationHelper.hasValue(ID)){pr.put("ID"           ,ID);}
    if(ApplicationHelper.hasValue(StockID)){pr.put("StockID"  ,StockID);}
    if(ApplicationHelper.hasValue(SuppID)){pr.put("SupplierID",SuppID);}
    if(ApplicationHelper.hasValue(LocationIDs)){pr.put("LocationID",LocationIDs);}

    // The session's own location list goes in under the plural key, separately from the LocationID
    // picked for this request.
    if(ApplicationHelper.hasValue(sn.locationIds)){pr.put("LocationIDs",sn.locationIds);}
    if(ApplicationHelper.hasValue(BagID)){pr.put("RawMaterialID",BagID);}
    if(ApplicationHelper.hasValue(WareHouseID)){pr.put("WareHouseID",WareHouseID);}
    pr.put("WareHouseEnabled","1");
    
    if(ApplicationHelper.hasValue(Notes)){pr.put("Notes",Notes);}
    if(ApplicationHelper.hasValue(BatchRefNo)){pr.put("BatchRefNo",BatchRefNo);}
    if(ApplicationHelper.hasValue(Currency)){pr.put("Currency",Currency+"");}
    
    if(ApplicationHelper.hasValue(startDate)){ pr.put("startDate",startDate);}
    if(ApplicationHelper.hasValue(stopDate)){pr.put("stopDate",stopDate);}
    
    if(ApplicationHelper.hasValue(dateObj)){ pr.put("DateObject",dateObj);}
    
    // npr supplies the paging select columns and the trailing fromClause that are wrapped around
    // the SqlBuilder output.
    QueryParts npr = ApplicationHelper.createPaging(request,sn);
    
    // The session template "StockIntakeEditLimit" and the filters produce the body of the query.
    // The loop reads columns such as Editable, ToGCRate, Currency, Qty and UnitCostPrice from it.
    String sqlPart =SqlBuilder.rawMaterialIntakeQuery(sn.getQueryTemplate("StockIntakeEditLimit"),pr);

    // Built as "SELECT " + paging columns + query body + " " + paging tail. The same string is
    // passed on for XML paging info and the page navigation.
    String mySQL = "SELECT "+npr.selectColumns()+
            sqlPart+
            " "+npr.fromClause;

        rs=conn.query(mySQL);
        // Counts the rows read on this page. It supplies each XML row's SN attribute and the
        // total-records figure.
        int COUNTER     = 0;
        
        // Feature 243 controls the price columns, the amount attributes and the per-currency
        // totals.
        boolean userSeesPrice=false;
        if(sn.hasFeature(243)){ userSeesPrice=true;}
        // The header cells must stay in the same order as the row cells built below. The price
        // pair and the location column are added under the same conditions in both places.
        if(rpMode==1){
            ApplicationHelper.append(th, "<div  class=\"scrolldiv table-responsive\">"
            +"<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
            +"<thead>"
            +"<tr>"
            + "<th class=\"notaggregateable\" st=\"1\">BID</th>"
            + "<th st=\"0\">"+ApplicationHelper.translate(sn,"Batch/Ref")+"</th>"
            + "<th class=\"notaggregateable\" st=\"1\">SID</th>"
            + "<th st=\"4\">"+ApplicationHelper.translate(sn,"Date Registered")+"</th>"
            + "<th  st=\"3\">"+ApplicationHelper.translate(sn,"Date Supplied")+"</th>"
            + "<th st=\"1\">"+ApplicationHelper.translate(sn,"Stock")+" ID</th>"
            + "<th   st=\"0\" >"+ApplicationHelper.translate(sn,sn.getSupplierLabel())+"</th>"
            + "<th st=\"0\">"+ApplicationHelper.translate(sn,sn.getRawMaterialLabel())+"</th>"
            + "<th class=\"aggregateable\" st=\"2\" >"+ApplicationHelper.translate(sn,"Qty")+"</th>"
            + ((userSeesPrice==true)
                ? "<th st=\"2\">"+ApplicationHelper.translate(sn,"Unit Price")+"</th>"
                 +"<th class=\"aggregateable\" st=\"2\" >"+ApplicationHelper.translate(sn,"Amount")+"</th>" :"")
            + "  "
            + "<th  st=\"0\">"+ApplicationHelper.translate(sn,sn.getWarehouseLabel())+"</th>"
            + ((sn.getMultiLocationMode()==1) ? "<th st=\"0\">"+ApplicationHelper.translate(sn,sn.getLocationLabel())+"</th>" : "")
            + "<th st=\"5\">"+ApplicationHelper.translate(sn,"Reg. By")+"</th>"
            + "<th st=\"0\">"+sn.getNotesLabel()+"</th>"
            + "</tr>"
            +"</thead>"
            +"<tbody>");
        }
        if(rpMode==2){    
            
        // Opens the XML root, which is closed only after the totals. It then adds the translated
        // paging info for this query, the multi-location mode as MO and the price flag as CanPrice
        // (1 or 0).
        ApplicationHelper.append(th, new StringBuilder().append("<data>")
        .append(ApplicationHelper.translate(sn,conn,npr,mySQL))
        .append("<MO>").append(sn.getMultiLocationMode()).append("</MO>")
        .append("<CanPrice>").append(((userSeesPrice)?1:0)).append("</CanPrice>").toString());
        }
  
        // Feature 222 grants editing in general. A single row shows edit links only when this is
        // set and that row's Editable column is also 1.
        int canEdit=0;
        int isEditable=0;
        if(sn.hasFeature(222)){
          canEdit=1;
        }
        // Totals keyed by currency code. Because curCode stays 0 when curM is 1, converted amounts
        // all gather under key 0.
        Map <Integer,CurrencyTotals> ft      = new HashMap<>();    
     
        while(rs.next()){
            COUNTER++;
            
            //Is this record editable
            int iEdit = 0;
            if(canEdit==1){
            if(rs.getInt("Editable")==1){
               iEdit = 1;
            }
            }
            
            // With prices hidden these defaults remain, so the loop neither converts amounts nor
            // adds to totals.
            int curCode = 0;
            float rate  = 1.0f;
            
            if(userSeesPrice==true){
                // Example: UnitCostPrice 2.5 and Qty 4 with ToGCRate 3 under curM 1 add 30 to the
                // amount at key 0. Under another curM they add 10 at the row's Currency code.
                switch (curM){
                      case 1:
                        _03:{
                           rate =rs.getFloat("ToGCRate");
                        }
                      break;
                      default:
                        _04:{
                            curCode=rs.getInt("Currency");
                        }
                      break;
                }
                // A totals holder is created the first time a currency code appears and reused for
                // later rows with that code.
                CurrencyTotals ccTotals=ft.get(curCode);
                if(ccTotals==null){ ccTotals=new CurrencyTotals(curCode);ft.put(curCode,ccTotals);}    
                //1 - Qty
                //2 - Amount
                ccTotals.add(1,rs.getDouble("Qty") );
                // Slot 1 holds the summed quantity and slot 2 the summed amount. The same products
                // are shown in the row's Amount cell.
                ccTotals.add(2, (rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rate) );
                
            }
            
          
            // A new converter is made for each row. The quantity cell is concatenated before the
            // price cells, so getFactor is read after formatQuantityWithUnits has received cs, and
            // that factor scales the displayed unit price.
            UnitConverter cs = new UnitConverter(1);
           if(rpMode==1){

           // The first cell shows BatchID. Edit and delete links for the batch are added only when
           // iEdit is 1, and the Batch/Ref cell links to the batch printer page.
           ApplicationHelper.append(th, "<tr>"
           + "<td>"+rs.getString("BatchID")
           +((iEdit ==1)? 
              ""
              +"                   <a href=\"RawM_StockIntakeEditBatch.jsp?_durl=1&BatchID="+rs.getString("BatchID")+"\" title=\"Edit  Batch "+sn.getRawMaterialLabel()+"-"+sn.getIntakeLabel()+": BatchID="+rs.getString("BatchID")+"\">"
              +"                   <i class=\"taskicon fa fa-pencil\"/>"
              +"                   </a>"
              + "<a   href=\"RawM_StockIntakeDelBatch?BatchID="+rs.getString("BatchID")+"\"   title=\""+ApplicationHelper.translate(sn,"Delete  Batch "+sn.getRawMaterialLabel()+"-"+sn.getIntakeLabel()+" with")+" BatchID:"+rs.getString("BatchID")+"\">"
              +"                   <i class=\"taskicon red fa fa-times \"  />"
              +"</a>" :"")
              +"\t</td>"
           + "<td><a href=\"RawM_StockIntakePrinter.jsp?_durl=1&BatchID="+rs.getString("BatchID")+"\" title=\""
           +sn.getRawMaterialLabel()+"-"+sn.getIntakeLabel()+""
           + " - "+rs.getString("BatchRefNo")+"\" >"+rs.getString("BatchRefNo")+"</a></td>"

           + "<td>"+rs.getString("ID")
           + "\t</td>"
           + "<td>"+ApplicationHelper.formatDateTime(sn.dateFormat,sn.getTimeZone(),rs.getString("DateRegistered")+" "+rs.getString("DateRegistered_"))
           + "</td>"
           + "\t\t<td>"+ApplicationHelper.formatDatePair(sn.dateFormat,sn.getTimeZone(),rs.getString("DatePurchased"),rs.getString("DateRegistered_"))
           + "</td>"
           + "<td>"
           + "<a href=\"RawM_StockCard.jsp?_durl=1&ID="+rs.getString("StockID")+"\" title=\"View Stock Card/History with ID:"+rs.getString("StockID")+"\">"+rs.getString("StockID")+"</a>"
           + "</td>"
           + "<td><a  href=\"Supp_Details.jsp?_durl=1&ID="+rs.getString("SupplierID")+"\" title=\""+ApplicationHelper.translate(sn,sn.getSupplierLabel())+" "+ApplicationHelper.translate(sn,"Details with")+" ID:"+rs.getString("SupplierID")+"\">"+""+ApplicationHelper.escapeHtml(rs.getString("SupplierName"))+""+"</a>"
           + "</td>"
           + "<td>"+ApplicationHelper.escapeHtml(rs.getString("RawMaterial"))+"</td>"
           + "<td>"
           + ApplicationHelper.formatQuantityWithUnits(rs.getDouble("Qty")
                                                             ,rs.getString("Measure")
                                                             ,rs.getString("MeasureC"),cs)
           + "</td>"
           + ((userSeesPrice==true)
           ? "<td>"+ApplicationHelper.formatCurrencyAmount((rs.getDouble("UnitCostPrice")*rate)*cs.getFactor(),sn.getCurrencyName(curCode))+"</td>"
            +"<td>"+ApplicationHelper.formatCurrencyAmount((rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rate),sn.getCurrencyName(curCode))+"</td>" :"")
           + "<td>"+ApplicationHelper.escapeHtml(rs.getString("WareHouse"))+"</td>"
           + ((sn.getMultiLocationMode()==1)? "<td>"+rs.getString("OfficeLocation")+"</td>" :"")
           + "<td>"+rs.getString("UserID")+" : "
           + sn.getUserName(rs.getInt("UserID"))
           + "</td>"

           + "<td>"
           + ApplicationHelper.escapeHtml(rs.getString("Notes"))
           + "</td>"
           + "</tr>");
           }
            // Each record becomes one self-closing Result element. UnitCostPrice, Amount and
            // Currency attributes are added only when prices are visible, and values are rounded
            // to two decimals.
            if(rpMode==2){ 
                ApplicationHelper.append(th, new StringBuilder().append("<Result SN=\"").append(COUNTER).append("\" ")
                   .append("ID=\"").append(rs.getString("ID")).append("\" ")      
                   .append("DatePurchased=\"").append(ApplicationHelper.formatDatePair(sn.dateFormat,sn.getTimeZone(),rs.getString("DatePurchased"),rs.getString("DateRegistered_"))).append("\" ")     
                   .append("StockID=\"").append(rs.getString("StockID")).append("\" ")
                   .append("SupplierID=\"").append(rs.getString("SupplierID")).append("\" ")
                   .append("Supplier=\"").append(ApplicationHelper.escapeXml(rs.getString("Supplier"))).append("\" ")
                   .append("SupplierName=\"").append(ApplicationHelper.escapeXml(rs.getString("SupplierName"))).append("\" ")
                   .append("RawMaterial=\"").append(ApplicationHelper.escapeXml(rs.getString("RawMaterial"))).append("\" ")    
                   .append("Measure=\" ").append(ApplicationHelper.escapeXml(rs.getString("Measure"))).append("\" ")
                   .append("Qty=\"").append(ApplicationHelper.formatDecimal(rs.getDouble("Qty"),2)).append("\" ")              
                   .append("Notes=\"").append(ApplicationHelper.escapeXml(rs.getString("Notes"))).append("\" ")
                   .append("BatchRefNo=\"").append(ApplicationHelper.escapeXml(rs.getString("BatchRefNo"))).append("\" ")
                   .append("WareHouse=\"").append(ApplicationHelper.escapeXml(rs.getString("WareHouse"))).append("\" ")
                   .append("OfficeLocation=\"").append(ApplicationHelper.escapeXml(rs.getString("OfficeLocation"))).append("\" ")
                   .append("DateRegistered=\"").append(ApplicationHelper.formatDateTime(sn.dateFormat,sn.getTimeZone(),rs.getString("DateRegistered")+" "+rs.getString("DateRegistered_"))).append("\" ")
                   .append("CanEdit=\"").append(iEdit).append("\" ")
                   .append("UserID=\"").append(rs.getString("UserID")).append("\" ")
                   .append((userSeesPrice==true)?
                    "UnitCostPrice=\""+ApplicationHelper.formatDecimal((rs.getDouble("UnitCostPrice")*rate),2)+"\" "
                   +"Amount=\""+ApplicationHelper.formatDecimal(((rs.getDouble("UnitCostPrice")*rs.getDouble("Qty")*rate)),2)+"\" "
                   +"Currency=\""+sn.getCurrencyName(curCode)+"\" "
                          :"")
                    .append("/>\t").toString());
                
            }     
        }
        
        // Rows are done once next() returns false.
        rs.close();      
        // The HTML branch closes the table, then adds page navigation for the same query and a
        // header with the record count.
        if(rpMode==1){
          ApplicationHelper.append(th, "</tbody>"
           + "</table>"
           + "</div>");
        ApplicationHelper.append(th, ApplicationHelper.pageNavHtml(sn,conn,npr,mySQL));
        ApplicationHelper.append(th, ApplicationHelper.buildTotalsHeader(sn, npr,ApplicationHelper.translate(sn,"Total")+" "+ApplicationHelper.translate(sn,"Records"), ApplicationHelper.formatNumber(COUNTER)));
        }
        if(rpMode==2){
          
           // The XML record count uses an empty Currency attribute, unlike the per-currency totals
           // that follow.
           ApplicationHelper.append(th, "<Totals Currency=\"\" Name=\"Total Records\" Value=\""+ApplicationHelper.formatNumber(COUNTER)+"\"/>");
         
        }
        // One pair of totals (quantity, amount) is written per currency code. HashMap iteration
        // order is not fixed, so currencies may appear in any order.
        if(userSeesPrice==true){     
            ft.forEach((k,v)->{
                if(rpMode==1){
                ApplicationHelper.append(th, ApplicationHelper.buildTotalsHeader(sn,  ApplicationHelper.translate(sn,"Sum (Qty)"), ApplicationHelper.formatNumber(v.getTotal(1))));
                ApplicationHelper.append(th, ApplicationHelper.buildTotalsHeader(sn,ApplicationHelper.translate(sn,"Sum (Amount)"),ApplicationHelper.formatCurrencyAmount(v.getTotal(2),sn.getCurrencyName(v.getCurrency()))));
                }
                if(rpMode==2){
                ApplicationHelper.append(th, new StringBuilder().append("<Totals    Name=\"Sum (Qty)\" Value=\"").append(ApplicationHelper.formatDecimal(v.getTotal(1),2)).append( "\" />")
                .append("<Totals    Name=\"Sum (Amount)\" ")
                .append(" Currency=\"").append(sn.getCurrencyName(v.getCurrency())).append(" \"")
                .append(" Value=\"").append(ApplicationHelper.formatDecimal(v.getTotal(2),2)).append("\"/> \n").toString());
                }   

                // Each holder is emptied after it is written, and the map itself is cleared once
                // all are written.
                v.clear();v=null;
                });
   
          ft.clear();ft=null;
        }        
      
        rs.close();   
        // Closes the data element opened before the row loop.
        if(rpMode==2){     
        ApplicationHelper.append(th, "</data>");
        }   
       break;
}
 
// These modes append nothing, so renderPage receives an empty builder.
case 4: 
case 5:    
        break;
// DEFAULT
    default:
        // Filter form. autosubmit is passed on as "1" only when the request already carried a
        // value for it, otherwise as an empty string.
        ApplicationHelper.writeAutoSubmitForm(th, sn, callingPage, new String[]{"autosubmit",((ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "autosubmit")))?"1":"")});
        ApplicationHelper.writeFilters(request,th, sn);
        // The radio values match the DateObject values read in the report branch, and
        // DateRegistered is checked by default.
        ApplicationHelper.appendLabeledHtml(th, sn,ApplicationHelper.translate(sn, "Date")+" "+ApplicationHelper.translate(sn,"parameter")+" "+ApplicationHelper.translate(sn,"to")+" "+ ApplicationHelper.translate(sn,"use"),"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateRegistered\"  checked    />Date Registered &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DatePurchased\"  />Date Supplied \n");
        ApplicationHelper.writeCurrencySelect(th, sn,ApplicationHelper.isSet(ApplicationHelper.getParam(request,"Currency"))?ApplicationHelper.getParamValue(request,"Currency"):"");
        // Same module codes 124 and 126 as the location lookup in the report branch.
        ApplicationHelper.writeLocationPicker(th, sn, ApplicationHelper.isSet(ApplicationHelper.getParam(request,"LocationID"))?ApplicationHelper.getParamValue(request,"LocationID"):"","124,126");
 
        // Field names match the parameters read in the report branch and are pre-filled from the
        // current request.
        ApplicationHelper.writeTextField(th, sn, "ID", ApplicationHelper.isSet(ApplicationHelper.getParam(request,"ID"))?ApplicationHelper.getParamValue(request,"ID"):"",ApplicationHelper.translate(sn,"Stock-Intake")+"-ID");
        ApplicationHelper.writeTextField(th, sn, "StockID", ApplicationHelper.isSet(ApplicationHelper.getParam(request,"StockID"))?ApplicationHelper.getParamValue(request,"StockID"):"",ApplicationHelper.translate(sn,sn.getRawMaterialLabel())+" "+ApplicationHelper.translate(sn,"Stock")+"-ID");
        ApplicationHelper.writeTextField(th, sn, "BatchRefNo", ApplicationHelper.isSet(ApplicationHelper.getParam(request,"BatchRefNo"))?ApplicationHelper.getParamValue(request,"BatchRefNo"):"",ApplicationHelper.translate(sn,"Batch/Ref-No"));
        ApplicationHelper.writeTextField(th, sn, "Notes", ApplicationHelper.isSet(ApplicationHelper.getParam(request,"Notes"))?ApplicationHelper.getParamValue(request,"Notes"):"",sn.getNotesLabel());
        // These pickers fill WareHouseID, RawMaterialID and SupplierID, which the report branch
        // reads as WareHouseID, BagID and SuppID.
        ApplicationHelper.appendPopupPicker(th,sn, "warehousepicker", "WareHouseID", ApplicationHelper.isSet(ApplicationHelper.getParam(request,"WareHouseID"))?ApplicationHelper.getParamValue(request,"WareHouseID"):"",ApplicationHelper.translate(sn,sn.getWarehouseLabel()),new String[]{});
        ApplicationHelper.appendPopupPicker(th,sn, "rawmaterialpicker", "RawMaterialID", ApplicationHelper.isSet(ApplicationHelper.getParam(request,"RawMaterialID"))?ApplicationHelper.getParamValue(request,"RawMaterialID"):"",ApplicationHelper.translate(sn,sn.getRawMaterialLabel()),new String[]{});
        ApplicationHelper.appendPopupPicker(th,sn, "supplierpicker", "SupplierID", ApplicationHelper.isSet(ApplicationHelper.getParam(request,"SupplierID"))?ApplicationHelper.getParamValue(request,"SupplierID"):"",ApplicationHelper.translate(sn,sn.getSupplierLabel()),new String[]{});
           
        ApplicationHelper.writeHtmlFooter(th, sn,callingPage);
                 
            break;
        }
        // Every branch ends here, with the page title built from the session's raw material and
        // intake labels.
        ApplicationHelper.renderPage(request, response, conn, sn,ApplicationHelper.translate(sn,"View "+sn.getRawMaterialLabel()+" "+sn.getIntakeLabel()+""), th, rpMode);
    }
@Override
    public String getServletInfo() {
        return "RawM_StockIntakeView";
    }
    
    
    
}
