/*
 * Lists products for a request as an HTML table, an XML document or a JSON object, or renders the
 * search form that drives those listings, depending on the numeric rpMode parameter. For a
 * listing, request parameters become a filter map that SqlBuilder turns into the body of a SELECT.
 * ApplicationHelper adds the paging columns, custom-field fragment, ordering and limit to that
 * query. The result set is then walked once, appending one row, Result element or JSON object per
 * product to a shared StringBuilder. Whatever that builder holds is finally handed, with rpMode,
 * to ApplicationHelper.renderPage, which wraps it in the page for every mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this one servlet, so a request for either path is handled by renderPage
 * below.
 */
@WebServlet(name = "Prod_View", urlPatterns = {"/Prod_View", "/Prod_View.jsp"})
public class ProductViewServlet extends ApplicationServlet {
  // Builds the body for one request into a local StringBuilder and always ends by passing it to
  // ApplicationHelper.renderPage. Modes 1 to 3 query and format products, 4 and 5 append nothing,
  // and any other value draws the search form.
  @Override
  public void renderPage(final HttpServletRequest request, final HttpServletResponse response, DbConnection connection, UserSession session) {
    // The access check and the module privilege check both run before any parameter is read or any
    // query is built, so keep new work below them.
    ApplicationHelper.checkAccess(request, response, session, connection);
    // The module codes are passed together as one comma-separated string.
    ApplicationHelper.checkModulePrivilege(request, session, connection, "94,95", true);
    // The script name is used only by the search form branch, as the target its filter fields and
    // filter script are built for.
    String pageUrl = ApplicationHelper.getScriptName(request);
    String seq = "";
    StringBuilder output = new StringBuilder();
    // Reads the output mode from the "rpMode" request parameter; the switch below treats 1, 2 and
    // 3 as listings and anything outside 1 to 5 as the search form.
    int rpMode = ApplicationHelper.getRpMode(request,"rpMode");
    
    switch(rpMode) {
      // 1 = HTML, 2 = XML, 3 = JSON listing
      case 1:
      case 2:
      case 3: {
        // Only multi-location sessions read a location id, with "-1" given to the helper as its
        // default; otherwise lid stays empty and no LocationID filter is added below.
        String lid= ""; if(session.isMultiLocation()) lid=  ApplicationHelper.getLocationId(request,session,connection,"-1");
        
        // Each filter is taken from the request only when isPresent accepts the parameter, else it
        // is the empty string, so an absent parameter and a blank one end up the same after the
        // isNonEmpty checks below.
        String ID = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID"))?ApplicationHelper.getParamValue(request, "ID"):"";
        String Name = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Name"))?ApplicationHelper.getParamValue(request, "Name"):"";
        String Description = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Description"))?ApplicationHelper.getParamValue(request, "Description"):"";
        String Barcode = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Barcode"))?ApplicationHelper.getParamValue(request, "Barcode"):"";
        String Price = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Price"))?ApplicationHelper.getParamValue(request, "Price"):"";
        String Status = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Status"))?ApplicationHelper.getParamValue(request, "Status"):"";
        String CategoryID = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "CategoryID"))?ApplicationHelper.getParamValue(request, "CategoryID"):"";
        String ClassID = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ClassID"))?ApplicationHelper.getParamValue(request, "ClassID"):"";
        String Taxable = ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Taxable"))?ApplicationHelper.getParamValue(request, "Taxable"):"";
        
        // Holds only the filters that have a value, keyed by column name;
        // SqlBuilder.productListQuery builds the FROM and WHERE part from whatever keys are
        // present, so an empty map gives an unfiltered listing.
        Map qps= new HashMap();
        
        // A filter is added only when non-empty, so sending "Status=" leaves Status out of the map
        // rather than matching an empty status.
        if(ApplicationHelper.isNonEmpty(ID))qps.put("ID",ID);
        if(ApplicationHelper.isNonEmpty(Status))qps.put("Status",Status);
        if(ApplicationHelper.isNonEmpty(Taxable))qps.put("Taxable",Taxable);
        if(ApplicationHelper.isNonEmpty(Price))qps.put("Price",Price);
        if(ApplicationHelper.isNonEmpty(Name))qps.put("Name",Name);
        if(ApplicationHelper.isNonEmpty(Barcode))qps.put("Barcode",Barcode);
        if(ApplicationHelper.isNonEmpty(Description))qps.put("Description",Description);
        if(ApplicationHelper.isNonEmpty(CategoryID))qps.put("CategoryID",CategoryID);
        if(ApplicationHelper.isNonEmpty(ClassID))qps.put("ClassID",ClassID);
        if(ApplicationHelper.isNonEmpty(lid))qps.put("LocationID",lid);
        // The session's own location id list is added whenever it is non-empty, independently of
        // the single LocationID chosen above.
        if(ApplicationHelper.isNonEmpty(session.locationIds))qps.put("LocationIDs",session.locationIds);
        
        // The paging parts supply both the column list placed after SELECT and the limit clause
        // appended last.
        QueryParts qparts =  ApplicationHelper.createPaging(request,session);
        // Pieces are concatenated in SQL clause order: columns, the filtered product query, the
        // custom-field fragment, then ORDER BY, then LIMIT; moving the order clause after the
        // limit clause would break the statement.
        String qry= "SELECT " + qparts.getColumns() + SqlBuilder.productListQuery(qps) ;
        
        qry+= ApplicationHelper.buildCustomFieldQuery( "products",4,null,request,output,session,connection);
        // Sorting by ID ascending keeps page boundaries stable between requests, so the same limit
        // clause returns the same rows.
        qry+= " order by `ID` asc";
        // Because qry already carries the limit, the result set holds one page only, and i below
        // counts the rows of that page.
        qry+= " " + qparts.limitClause;
        
        QueryResult qet=  connection.executeQuery(qry);
        int i=0;
        
        // can_price becomes 1 only when the session has feature 243; it decides both the
        // cost-price header and each row's cost-price cell or attribute.
        int can_price=0;
        if(session.hasFeature(243))can_price=1;
        
        // Runs after the page query, using the same qparts and query text that the page navigation
        // helpers also receive.
        ApplicationHelper.countTotalRows(session,connection,qparts,qry);
        
        String[] custCols = null;
        String[] custColTypes = null;
        boolean isAnyCustomFields;
        
        // The custom-field flag is checked once here; custCols and custColTypes stay null unless
        // it is true, and every loop over them is guarded by the same flag.
        isAnyCustomFields =  ApplicationHelper.isCustFieldFlagged("products",55,null,request,output,session,connection);
        
        // Each optional header cell here is gated by the same condition as its data cell in the
        // row loop (TaxEnabled, can_price, UseProductsAttributes, BuyNXqtyGetNFree,
        // multi-location). Change one side and the other must change with it, or the columns shift
        // out of line.
        if((rpMode == 1)) {
          ApplicationHelper.appendOutput(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
              "<thead><tr>"+
              "             <th st=\"1\">ID</th>"+
              "<th st=\"0\">"+ApplicationHelper.translate(session,"Status")+"</th>" + 
              (session.getIntSetting("TaxEnabled")==1?"<th st=\"0\" title='"+ApplicationHelper.translate(session,"taxable")+"'>"+ApplicationHelper.translate(session,"Tax")+"</th>":"")+
              "<th st=\"0\">"+ApplicationHelper.translate(session,"Name")+"</th>"+
              
              "<th title=\""+ApplicationHelper.translate(session,"Unit of measure")+"\">"+ApplicationHelper.translate(session,"UOM")+"</th>"+
              "<th title=\""+ApplicationHelper.translate(session,"Default Selling Price")+"\"  st=\"2\" >"+ApplicationHelper.translate(session,"Selling Price")+"</th>"+
              
              (can_price==1?"<th title=\""+ApplicationHelper.translate(session,"Default Cost Price")+"\"  st=\"2\" >"+ApplicationHelper.translate(session,"Cost Price")+"</th>":"")+
              "<th st=\"1\" title=\""+ApplicationHelper.translate(session,"Re-Order Level")+"\">R/L</th>"+
              "<th  st=\"0\" class='remove_c_ifempty' >"+ApplicationHelper.translate(session,"Barcode")+"</th>"+
              (session.getIntSetting("UseProductsAttributes")==1? "<th title=\""+ApplicationHelper.translate(session,"Thumb nail")+"\" st=\"0\">"+ApplicationHelper.translate(session,"TN")+"</th>" 
              + 
              "<th st=\"0\">"+ApplicationHelper.translate(session,session.getCustomField1Label())+"</th>"+
              "<th st=\"0\">"+ApplicationHelper.translate(session,session.getCustomField2Label())+"</th>"
              :"") 
              
              +(session.getIntSetting("BuyNXqtyGetNFree")==1?"<th st=\"0\">"+ApplicationHelper.translate(session,"FREE Qty")+"</th>":"")+
              (session.isMultiLocation()?"<th  title=\""+ApplicationHelper.translate(session,session.getLocationLabel()) +" -ID\" st=\"0\">"+ApplicationHelper.translate(session,"LID")+"</th>":"")+
              
              ""
          );
          // The layout is fetched while the header row is still open, before the closing tr and
          // thead are appended below.
          if(isAnyCustomFields){
            String[][] custColInfo =  ApplicationHelper.getCustFieldLayoutFor("products",52,null,request,output,session,connection);
            // Row 0 of the layout holds the column names and row 1 their type codes; the two
            // arrays are read in step by index.
            custCols =  custColInfo[0];
            custColTypes =  custColInfo[1];
          }
          ApplicationHelper.appendOutput(output, "</tr></thead><tbody>");
        }
        
        if((rpMode == 2)) {
          // The data element opens with page navigation and the settings a client needs to know
          // which optional attributes to expect: attributes, free quantity, tax and whether cost
          // price is present.
          ApplicationHelper.appendOutput(output, "<data>"+ApplicationHelper.pageNavXml(session, connection, qparts , qry)+"<WSP>"+session.getSiteName()+"</WSP>"+"<PA>"+session.getSetting("UseProductsAttributes")+"</PA>"+"<FG>"+session.getSetting("BuyNXqtyGetNFree")+"</FG>"+"<Tax>"+session.getSetting("TaxEnabled")+"</Tax>"+"<CanPrice>"+can_price+"</CanPrice>");
          if(isAnyCustomFields){
            String[][] custColInfo =  ApplicationHelper.getCustFieldLayoutFor("products",51,null,request,output,session,connection);
            custCols =  custColInfo[0];
            custColTypes =  custColInfo[1];
          }
        }
        
        if((rpMode == 3)) {
          // Opens the JSON object and its records array; the array is closed after the loop along
          // with recordcount.
          ApplicationHelper.appendOutput(output, "{\"status\":\"1\","+ApplicationHelper.pageNavJson(session,connection,qparts,qry)+",\"records\":[");
          if(isAnyCustomFields){
            String[][] custColInfo =  ApplicationHelper.getCustFieldLayoutFor("products",50,null,request,output,session,connection);
            custCols =  custColInfo[0];
            custColTypes =  custColInfo[1];
          }
        }
        
        // One pass over the page. i is incremented first, so the first row has SN 1; i also drives
        // the JSON separators and the totals after the loop.
        while(qet.next()) {
          i++;
          if((rpMode == 1)) {
            // The ID cell carries links to the details and edit pages, both with _durl=1 and the
            // row's ID.
            ApplicationHelper.appendOutput(output, "<tr><td>"+qet.getString("ID")+"<a href=\"Prod_ViewDetails.jsp?_durl=1&ID="+ qet.getString("ID") +"\" title=\"" +ApplicationHelper.translate(session,"Details of")+" "+ApplicationHelper.translate(session,session.getItemLabel())+" with ID:"+ qet.getString("ID") +"\"><i class=\"taskicon fa fa-info-circle\"/></a>"+
                "<a href=\"Prod_Edit.jsp?_durl=1&ID="+ qet.getString("ID") +"\" title=\"" +ApplicationHelper.translate(session,"Edit")+" " +ApplicationHelper.translate(session,session.getItemLabel())+" with ID:"+ qet.getString("ID") +"\"><i class=\"taskicon fa fa-pencil\"/></a>" + "</td>"+
                "<td>"+((qet.getInt("Status")==1)? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>": "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>" )+"</td>"+
                (session.getIntSetting("TaxEnabled")==1? "<td>" + ( (qet.getInt("Taxable")==1)? "<i class=\"taskicon fa fa-check \" alt=\"1\"/>": "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>")  + "</td>" :"")+
                
                "<td>"+ApplicationHelper.escapeHtml( qet.getString("Name") ) +"</td>"+
                
                "<td>"+ApplicationHelper.escapeHtml( qet.getString("Measure") ) +"</td>"+
                "                   <td>"+ApplicationHelper.formatCurrency( qet.getDouble("Price"),session.getCurrencySymbol()) +"</td>"+
                (can_price==1?
                    "                   <td>"+ApplicationHelper.formatCurrency( qet.getDouble("CPrice"), session.getCurrencySymbol()) +"</td>"
            
                    :"")+
                "<td>"+ qet.getString("ReOderLevel") +"</td>"+
                "<td>" + ApplicationHelper.escapeHtml( qet.getString("BarcodeG") )+ "</td>"+
                (session.getIntSetting("UseProductsAttributes")==1? "<td>" + (ApplicationHelper.isPresent(qet.getString("ThumbImage"))?"<img  alt=\"\" class=\"img-square ThumbImage\" src=\"res/img/items/"+ApplicationHelper.escapeHtml( qet.getString("ThumbImage") )+"\" />":"") + "</td>" +
                    "<td>"+ApplicationHelper.escapeHtml( qet.getString("Category") ) +"</td>"+
                    "<td>"+ApplicationHelper.escapeHtml( qet.getString("Class") ) +"</td>"
                    :"")+
                
                (session.getIntSetting("BuyNXqtyGetNFree")==1? "<td>" + ApplicationHelper.escapeHtml( qet.getString("NXgetNFree")).replace(":", "=>") + "</td>":"")+
                
                (session.isMultiLocation()?"<td>" + ((qet.getInt("LocationID") != 0)?session.getLocationName(qet.getInt("LocationID")):"") + "</td>":"")+
                
                ""
            );        
            // One cell per custom column, in layout order, appended after the fixed cells so they
            // line up with the custom headers added before the header row closed.
            if(isAnyCustomFields){
              for (int ii = 0; ii < ApplicationHelper.columnCount(custCols); ii++) {
                String isprivate="";
                String col_content ="";
                // The type code chooses the formatting: "1" numeric, "3" date-time, "4" date, "2"
                // a yes/no icon, "5" a three-state icon, and anything else the HTML-escaped raw
                // value.
                switch(custColTypes[ii]){
                  case "1": col_content =ApplicationHelper.formatNumber( qet.getDouble(custCols[ii]),2); break;
                  // Date-time columns also take the row's own DateTime column, formatted, as an
                  // extra argument.
                  case "3": col_content =ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(), qet.getString(custCols[ii]), ApplicationHelper.formatDateTimeValue(qet.getString("DateTime"))); break;
                  case "4": col_content =ApplicationHelper.formatDate( session.dateFormat ,session.getTimeZone() , qet.getString(custCols[ii])); break;
                  // Only the exact string "1" shows the check icon; "0", null or any other value
                  // shows the cross.
                  case "2": col_content = ("1".equals(qet.getString(custCols[ii]))? "<i class=\"taskicon fa fa-check \" alt=\"1\" />" : "<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />" ); break;
                  case "5": 
                    String gt=qet.getString(custCols[ii]);
                    // For example "1" gives the Completed icon, "0" the In Progress icon, and "2"
                    // or an empty value the Not Yet icon. gt.equals assumes the column value is
                    // not null.
                    if(gt.equals("1"))col_content = "<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />" ;
                    else if(gt.equals("0"))col_content = "<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />" ;
                    else col_content = "<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />" ;
                    break;
                  default: col_content = ApplicationHelper.escapeHtml( qet.getString(custCols[ii]) );
                }
                // Each cell records its column name and type code in attributes, so a client
                // script can tell custom cells apart.
                ApplicationHelper.appendOutput(output, "<td header=\""+custCols[ii]+"\" type=\""+custColTypes[ii]+"\" >"+ col_content +"</td>");
              }
            }
            ApplicationHelper.appendOutput(output, "</tr>");
          }
          
          if((rpMode == 2)) {
            // Writes one Result element per row, with SN as its position on this page. The
            // cost-price and NXgetNFree attributes appear only under the same conditions as their
            // HTML columns, so clients must treat them as optional.
            ApplicationHelper.appendOutput(output, "<Result SN=\""+i+"\" " +
                "ID=\""+ qet.getString("ID") +"\" " +
                "Status=\""+ qet.getString("Status") +"\" " +
                "Taxable=\""+ qet.getString("Taxable") +"\" " +
                "Name=\""+ ApplicationHelper.escapeHtml( qet.getString("Name") ) +"\" " +
                "Measure=\""+ ApplicationHelper.escapeHtml( qet.getString("Measure") ) +"\" " +
                "Currency=\" "+session.getCurrencySymbol()+"  \" \n"+
                "Price=\""+  ApplicationHelper.formatNumber( qet.getDouble("Price"),2) +"\" " +
                
                ((can_price==1?
                    "\t\tCPrice=\""+  ApplicationHelper.formatNumber( qet.getDouble("CPrice"),2) +"\" "
                    :""))+
                
                "ReOrderLevel=\""+ qet.getString("ReOderLevel") +"\" " +
                "Barcode=\""+ ApplicationHelper.escapeHtml( qet.getString("BarcodeG") ) +"\" " +
                "Description=\""+ ApplicationHelper.escapeHtml( qet.getString("Description") ) +"\" " +
                
                (session.getIntSetting("BuyNXqtyGetNFree")==1?
                    "NXgetNFree=\""+ApplicationHelper.escapeHtml( qet.getString("NXgetNFree")).replace(":", "=>") +"\" "
                    :"")+
                
                "CategoryID=\""+ qet.getString("CategoryID") +"\" " +
                "ClassID=\""+ qet.getString("ClassID") +"\" " +
                "Category=\""+ ApplicationHelper.escapeHtml( qet.getString("Category") ) +"\" " +
                "Class=\""+ ApplicationHelper.escapeHtml( qet.getString("Class") ) +"\" " +
                "ThumbImage=\""+ ApplicationHelper.escapeHtml( qet.getString("ThumbImage") ) +"\" " +
                
                ">\t");
            
            // XML custom fields are written as AFD child elements of the Result, each carrying its
            // type code in dt, in the same order as the layout.
            if(isAnyCustomFields){
              for (int ii = 0; ii < ApplicationHelper.columnCount(custCols); ii++) {
                String isprivate="";
                String col_content ="";
                switch(custColTypes[ii]){
                  case "1": col_content =ApplicationHelper.formatNumber( qet.getDouble(custCols[ii]),2); break;
                  case "3": col_content =ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(), qet.getString(custCols[ii]), ApplicationHelper.formatDateTimeValue(qet.getString("DateTime"))); break;
                  case "4": col_content =ApplicationHelper.formatDate( session.dateFormat ,session.getTimeZone() , qet.getString(custCols[ii])); break;
                  // Unlike the HTML branch, yes/no and three-state values are passed through as
                  // escaped raw values here, not turned into icons.
                  case "2":case "5": col_content =ApplicationHelper.escapeHtml( qet.getString(custCols[ii]) ); break;
                  default: col_content = ApplicationHelper.escapeHtml( qet.getString(custCols[ii]) );
                }
                ApplicationHelper.appendOutput(output, "<AFD dt=\""+custColTypes[ii]+"\">"+ col_content +"</AFD>");
              }
            }
            
            ApplicationHelper.appendOutput(output, "</Result>\t");
          }
          
          if((rpMode == 3)) {
            // A comma goes before every record except the first. With three rows this gives
            // {...},{...},{...}, which keeps the records array valid JSON.
            ApplicationHelper.appendOutput(output, (i==1?"":",")+"{"+
                
                "\"SN\":\""+i+"\" " +
                ",\"ID\":\""+ qet.getString("ID") +"\" " +
                ",\"Status\":\""+ qet.getString("Status") +"\" " +
                ",\"Taxable\":\""+ qet.getString("Taxable") +"\" " +
                ",\"Name\":\""+ ApplicationHelper.escapeJson(qet.getString("Name") ) +"\" " +
                ",\"Measure\":\""+ ApplicationHelper.escapeJson( qet.getString("Measure") ) +"\" " +
                ",\"Currency\":\" "+session.getCurrencySymbol()+"  \" \n"+
                ",\"Price\":\""+  ApplicationHelper.formatNumber( qet.getDouble("Price"),2) +"\" " +
                
                ((can_price==1?
                    ",\"CPrice\":\""+  ApplicationHelper.formatNumber( qet.getDouble("CPrice"),2) +"\" "
                    :""))+
                
                ",\"ReOrderLevel\":\""+ qet.getString("ReOderLevel") +"\" " +
                ",\"Barcode\":\""+ ApplicationHelper.escapeJson( qet.getString("BarcodeG") ) +"\" " +
                ",\"Description\":\""+ ApplicationHelper.escapeJson( ApplicationHelper.escapeHtml( qet.getString("Description") )) +"\" " +
                
                (session.getIntSetting("BuyNXqtyGetNFree")==1?
                    ",\"NXgetNFree\":\""+ApplicationHelper.escapeHtml( qet.getString("NXgetNFree")).replace(":", "=>") +"\" "
                    :"")+
                
                ",\"CategoryID\":\""+ qet.getString("CategoryID") +"\" " +
                ",\"ClassID\":\""+ qet.getString("ClassID") +"\" " +
                ",\"Category\":\""+ ApplicationHelper.escapeJson(qet.getString("Category")) +"\" " +
                ",\"Class\":\""+ ApplicationHelper.escapeJson(qet.getString("Class")) +"\" " +
                ",\"ThumbImage\":\""+ ApplicationHelper.escapeJson( qet.getString("ThumbImage")) +"\" " +
                
                "");
            
            if(isAnyCustomFields){
              for (int ii = 0; ii < ApplicationHelper.columnCount(custCols); ii++) {
                String isprivate="";
                String col_content ="";
                switch(custColTypes[ii]){
                  case "1": col_content =ApplicationHelper.formatNumber( qet.getDouble(custCols[ii]),2); break;
                  // The JSON branch passes an empty string where the HTML and XML branches pass
                  // the row's formatted DateTime.
                  case "3": col_content =ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(), qet.getString(custCols[ii]), ""); break;
                  case "4": col_content =ApplicationHelper.formatDate( session.dateFormat ,session.getTimeZone() , qet.getString(custCols[ii])); break;
                  // Values are left raw here because the whole value is JSON-escaped once when the
                  // pair is appended below.
                  case "2":case "5": col_content =qet.getString(custCols[ii]); break;
                  default: col_content = qet.getString(custCols[ii]);
                }
                // Custom fields are added as extra keys on the same record object, named after the
                // custom column, before the record's closing brace.
                ApplicationHelper.appendOutput(output, ",\""+ApplicationHelper.escapeJson(custCols[ii])+"\" :\""+ApplicationHelper.escapeJson(col_content)+"\" ");
              }
            }
            
            ApplicationHelper.appendOutput(output, "}" );
          }
          
        }
        // The result set is closed once the loop is done, before the trailing navigation and
        // totals are appended.
        qet.close();
        if((rpMode == 1)) {
          ApplicationHelper.appendOutput(output, "</tbody></table></div>");
          ApplicationHelper.appendOutput(output, ApplicationHelper.pageNavHtml(session,connection,qparts,qry));
          // The HTML footer adds page navigation and a Total Records line whose count is i, the
          // number of rows on this page.
          ApplicationHelper.appendOutput(output, ApplicationHelper.buildTotalsHeader(session,qparts,ApplicationHelper.translate(session,"Total")+" "+ApplicationHelper.translate(session,"Records"),ApplicationHelper.formatCount( (double)i)));
        }
        
        if((rpMode == 2)) {
          // Closes the data element opened before the loop; TotalProducts is likewise the count of
          // rows written on this page.
          ApplicationHelper.appendOutput(output, "<Totals TotalProducts=\""+( ApplicationHelper.formatCount( (double)i) )+"\"/>"+"</data>");
        }
        
        if((rpMode == 3)) {
          // Closes the records array and the outer object; recordcount repeats i as a string.
          ApplicationHelper.appendOutput(output, "],\"recordcount\":\""+i+"\" "+"}");
        }
        break;
      }
        
      // Modes 4 and 5 append nothing here, so the final renderPage call receives an empty builder
      // for them.
      case 4:
      case 5:
        break;
              
      // Any other rpMode draws the search form whose fields submit the same parameter names the
      // listing branch reads.
      default: {
        ApplicationHelper.writeSearchHeader( output, session, pageUrl );
        
        boolean isAnyCustomFields;
        
        // When custom fields exist, the form is split into two side-by-side column divs: standard
        // filters on the left, custom-field filters on the right.
        isAnyCustomFields = ApplicationHelper.isCustFieldFlagged("products",22,null,request,output,session,connection);
        // This opening, the switch to the second column at 323 and the closing at 325 are gated by
        // the same flag so the div tags stay balanced.
        if(isAnyCustomFields) ApplicationHelper.appendOutput(output, "<div class=\"col-xs-12\"><div class='addfieldsearchdivs col-sm-6 hideonprint'>");
        
        // Each text filter is pre-filled with the current request value, so a resubmitted search
        // keeps what the user typed.
        ApplicationHelper.appendFilterField( output,session,"ID", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "ID"))?ApplicationHelper.getParamValue(request, "ID"):"","" +ApplicationHelper.translate(session,session.getItemLabel())+"-ID" );
        ApplicationHelper.appendFilterField( output,session,"Name", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Name"))?ApplicationHelper.getParamValue(request, "Name"):"",""+ApplicationHelper.translate(session,"Name")+"" );
        
        ApplicationHelper.appendFilterField( output,session,"Description", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Description"))?ApplicationHelper.getParamValue(request, "Description"):"",""+ApplicationHelper.translate(session,"Description")+"" );
        
        ApplicationHelper.appendFilterField( output,session,"Price", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Price"))?ApplicationHelper.getParamValue(request, "Price"):"",""+ApplicationHelper.translate(session,"Selling Price")+"" );
        
        // The barcode filter appears only when barcodes are enabled for the session, although the
        // listing branch accepts a Barcode parameter either way.
        if(session.getBarcodeEnabled() == 1) {
          ApplicationHelper.appendFilterField( output,session,"Barcode", ApplicationHelper.isPresent(ApplicationHelper.getParam(request, "Barcode"))?ApplicationHelper.getParamValue(request, "Barcode"):"",""+ApplicationHelper.translate(session,"Barcode")+"" );
        }
        
        // The blank "Any" option sends an empty Status, which the listing drops from the filters.
        // When HideDisabledRecordsinViews is 1, Enabled is preselected instead, so only enabled
        // products are listed by default.
        ApplicationHelper.appendSelectField( output,session,ApplicationHelper.translate(session,"Status"),"<select class=\"form-control\" name=\"Status\"><option value=\"\">"+ApplicationHelper.translate(session,"Any")+"</option>" + "     <option value=\"1\" "+(session.getIntSetting("HideDisabledRecordsinViews")==1?"selected":"") + " >"+ApplicationHelper.translate(session,"Enabled")+"</option>" + "     <option value=\"0\"  >"+ApplicationHelper.translate(session,"Disabled")+"</option>" + "</select>");
        if(session.getIntSetting("TaxEnabled")==1)ApplicationHelper.appendSelectField( output,session,ApplicationHelper.translate(session,"Taxable"),"<select class=\"form-control\" name=\"Taxable\"><option value=\"\">"+ApplicationHelper.translate(session,"Any")+"</option>" + "     <option value=\"1\" >"+ApplicationHelper.translate(session,"Yes")+"</option>" + "     <option value=\"0\"  >"+ApplicationHelper.translate(session,"No")+"</option>" + "</select>");
        
        // Mirrors the location lookup in the listing branch, passing the same "-1" default.
        if(session.isMultiLocation()) ApplicationHelper.appendLocationFilter(output,session,"","-1");
        
        // Both attribute helpers are gated by the same UseProductsAttributes setting that controls
        // the thumbnail, category and class columns in the listing.
        if(session.getIntSetting("UseProductsAttributes")==1)ApplicationHelper.appendCustomFieldFilters( output, pageUrl, session );
        if(session.getIntSetting("UseProductsAttributes")==1)ApplicationHelper.appendCustomFieldInputs( output, pageUrl, session );
        if(isAnyCustomFields) ApplicationHelper.appendOutput(output, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
        if(isAnyCustomFields) ApplicationHelper.renderCustomFields("products",2 ,null,request,output,session,connection);
        if(isAnyCustomFields) ApplicationHelper.appendOutput(output, "</div></div>");
        
        // The filter script is appended last, after every field it works with is already in the
        // output.
        ApplicationHelper.appendFilterScript( output,session,pageUrl);
        
        break;
      }
    }
    // Reached by every mode. The title joins the translated "View " with the session's item label,
    // and rpMode is passed on with the built output.
    ApplicationHelper.renderPage( request, response, connection,  session,  ApplicationHelper.translate(session,"View ") + session.getItemLabel(), output , rpMode );
    
  }
  
  // Returns the same name given to the servlet in its annotation.
  @Override
  public String getServletInfo() {
    return "Prod_View";
  }
  
}
