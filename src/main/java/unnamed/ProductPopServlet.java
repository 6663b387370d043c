/*
 * Serves a product picker popup, with the integer rpMode request parameter choosing what is
 * produced. For modes 1 to 3 it runs a filtered, paged search for active products; mode 1 writes
 * the matches as HTML table rows and mode 2 as XML Result elements. Modes 4 and 5 add nothing, and
 * any other value builds the search form, plus a quick registration form when the session has
 * feature 94. All markup collects in one StringBuilder that goes, with the mode, to
 * ApplicationHelper.renderPage at the end. In the search branch the mode switch appears three
 * times (header, each row, footer), so those three switches must stay in step.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped both with and without the .jsp suffix; the picker built in the default branch is given
 * Prod_PopJS.jsp as its target.
 */
@WebServlet(name = "Prod_PopJS", urlPatterns = {"/Prod_PopJS", "/Prod_PopJS.jsp"})
public class ProductPopServlet extends ApplicationServlet {

    // Overrides the ApplicationServlet hook, which supplies the open database connection and the
    // user session used by every query and setting lookup below.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
                           DbConnection db, UserSession session) {

        // Runs before any parameter is read or any query is issued.
        ApplicationHelper.checkAccess(request, response, session, db);

        // Used as a prefix for element ids in the default branch, such as BarcodeEntry, DSP, DCP
        // and Category, so the generated JavaScript and the inputs refer to the same elements.
        String scriptName    = ApplicationHelper.getScriptName(request);
        String errorMessage = "";

        StringBuilder output = new StringBuilder();
        // 1: HTML table rows, 2: XML results
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        // Modes 1, 2 and 3 share the search code; 4 and 5 append nothing; every other value falls
        // to default. Mode 3 runs the same query and row loop, but the inner switches have no case
        // 3, so it adds no rows.
        switch (mode) {



            case 1:
            case 2:
            case 3: { //product picker results
                
                // Stays empty when the session does not use locations, so the LocationIDOpt filter
                // below is never added; "-1" is passed to getLocationId as its default.
                String locationId = "";
                if(session.usesLocations()){
                   locationId = ApplicationHelper.getLocationId(request, session, db, "-1");
                }
                    
                // Each criterion is read only when hasValue reports a value; otherwise it is the
                // empty string, which the isNotBlank checks below skip.
                String prodid=ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID"))?ApplicationHelper.getStringParam(request, "ID"):"";
                String price=ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Price"))?ApplicationHelper.getStringParam(request, "Price"):"";
                String prodname=ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Name"))?ApplicationHelper.getStringParam(request, "Name"):"";
                String barcodepid=ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "BarcodePID"))?ApplicationHelper.getStringParam(request, "BarcodePID"):"";
                String attribute=ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "CategoryID"))?ApplicationHelper.getStringParam(request, "CategoryID"):"";

                // Always holds Status=1 plus only the non-blank criteria; for example, a request
                // with just Name=cola gives {Status=1, Name=cola}. productPopQuery turns this map
                // into the text that follows the select field list.
                Map filter=new HashMap();
                filter.put("Status", "1");
                        
                        if (ApplicationHelper.isNotBlank(prodid))
                                filter.put("ID", prodid);
                        if (ApplicationHelper.isNotBlank(price))
                                filter.put("Price", price);
                        if (ApplicationHelper.isNotBlank(prodname))
                                filter.put("Name", prodname);
                        if (ApplicationHelper.isNotBlank(attribute))
                                filter.put("CategoryID", attribute);
                        if (ApplicationHelper.isNotBlank(barcodepid))
                                filter.put("BarcodePID", barcodepid);
                        if (ApplicationHelper.isNotBlank(locationId))
                                filter.put("LocationIDOpt", locationId);

                // Passed 3000; rq supplies the select field list and the limit clause, and is
                // shared later with countTotalRows, getPageXml and getPageNavHtml.
                QueryParts rq = ApplicationHelper.createPaging(request, session,3000);
                String where = SqlBuilder.productPopQuery(filter);
                // The parts are joined in a fixed order (fields, filter text, custom field
                // fragment, ORDER BY Name, then the limit), because SQL needs ORDER BY before
                // LIMIT.
                String query = "SELECT " + rq.selectFields() + where;
                query += ApplicationHelper.buildCustomFieldQuery("products", 4, null, request, output, session, db);
                query += " order by `Name` asc ";
                query += " " + rq.limitClause+"" ;
                // Runs the paged search; its rows drive the loop below, and resultSet is closed
                // only after that loop ends.
                QueryResult resultSet = db.query(query);

                int counter = 0;
                // Kept as 0 or 1; when 0, the cost and markup cells are still written in HTML but
                // left empty, and the CPrice and PMarkup attributes are left out of the XML.
                int showcost=0;
                if (session.hasFeature(243))
                     showcost=1;
                // Gets the same rq and the full query string, including the limit clause, that
                // were just executed.
                ApplicationHelper.countTotalRows(session,db,rq,query);

                 String[] fieldnames = null;
            String[] fieldtypes = null;
            // Checked once with 55; when true, the header switch loads the custom field layout (52
            // for HTML, 51 for XML), and each row then writes one extra cell or element per field.
            // For mode 3, fieldnames stays null.
            boolean cfd = ApplicationHelper.isAnyCustFieldFlagged("products", 55, null, request, output, session, db);
                        
                        switch(mode){
                            case 1: {
                             
                // Header column order must match the row cells: ID, Name, Selling Price, Cost
                // Price, Unit, hidden PM, hidden Units Scaled, the attribute column when
                // UseProductsAttributes is 1, custom fields, then LID when locations are used.
                ApplicationHelper.appendHtml(output,new StringBuilder().append("<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover productpoptable\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">").append(ApplicationHelper.translate(session, "Name")).append("</th>").toString());
                ApplicationHelper.appendHtml(output,new StringBuilder().append("<th st=\"2\">").append(ApplicationHelper.translate(session, "Selling Price")).append("</th>").append("<th st=\"2\">").append(ApplicationHelper.translate(session, "Cost Price")).append("</th>").toString());
                ApplicationHelper.appendHtml(output,new StringBuilder().append("<th st=\"0\">").append(ApplicationHelper.translate(session, "Unit")).append("</th>").append("<th st=\"0\" class='hide'>").append(ApplicationHelper.translate(session, "PM")).append("</th>").append("<th st=\"0\" class='hide'>").append(ApplicationHelper.translate(session, "Units Scaled")).append("</th>").append(session.getSettingInt("UseProductsAttributes")==1?"<th st=\"0\">"+ApplicationHelper.translate(session, session.getAttributeLabel())+"</th>":"").toString());
                   if (cfd) {
                       // lay[0] holds the column names and lay[1] their types, read as parallel
                       // arrays by index in the row loop.
                       String[][] lay = ApplicationHelper.getCustFieldLayoutFor("products",52,null,request, output,session,db);
                       fieldnames = lay[0];
                       fieldtypes = lay[1];
                }               
                // The LID column comes last and only when locations are used, to match the last
                // row cell; the tbody opened here is closed after the loop.
                ApplicationHelper.appendHtml(output,new StringBuilder().append(session.usesLocations()?"<th  title=\""+ApplicationHelper.translate(session, session.getLocationLabel())+" -ID\" st=\"0\">"+ApplicationHelper.translate(session, "LID") +"</th>":"").append("").append("</tr>").append("</thead>").append("<tbody>").toString());
                            }
                            break;
                            case 2: {
                                // Opens the data root and puts the paging XML before the Result
                                // elements; the root is closed with the Totals element after the
                                // loop.
                                ApplicationHelper.appendHtml(output, "<data>"+ApplicationHelper.getPageXml(session, db, rq, query));
                                     if (cfd) {
                       String[][] lay = ApplicationHelper.getCustFieldLayoutFor("products",51,null,request, output,session,db);
                       fieldnames = lay[0];
                       fieldtypes = lay[1];
                }    
                            }
                            break;
                        }
                
                         // Read once; when true, each row's prices are replaced by its latest
                         // stock prices at the session's location.
                         boolean showPrice=session.showLiveCost();
                while (resultSet.next()) {
                    counter++;
                    // Default prices taken from the search row; they are kept if live pricing is
                    // off or finds no stock row.
                    double prodc=resultSet.getDouble("CPrice");
                    double prods=resultSet.getDouble("Price");
                    if(showPrice){
                        //latest price
                        try{
                            // Joins stocks to the warehouses of the session's location, picks the
                            // newest LastStockDate and converts both prices with ToGCRate. If no
                            // row comes back, or the lookup throws, the prices from the product
                            // row stay in place.
                            query="select (`UnitCostPrice`*`ToGCRate`) as `CPrice` ,(`SellingPrice`*`ToGCRate`) as `Price` from `stocks`,`warehouses` where `stocks`.`WID`=`warehouses`.`ID` and `PID`="+resultSet.getString("ID")+"" +
								" and `warehouses`.`LocationID`="+session.getLocationIdValue()+" order by `LastStockDate` desc limit 1";
                            QueryResult prs=db.query(query);
                            if(prs.next()){
                                prodc=prs.getDouble("CPrice");
                                prods=prs.getDouble("Price");
                            }
                            prs.close();
                        }catch(Exception e){}
                    }
                    switch(mode){
                        case 1:{
                             // Each row carries pid="R_<ID>" and, when a barcode exists,
                             // barcode="R_<barcode>", and both values also go into the class. For
                             // ID 17 and barcode 500 this gives pid="R_17" and class="link R_17
                             // R_500".
                             ApplicationHelper.appendHtml(output,new StringBuilder().append("<tr onclick=\"pU.productpicker.setSelectedValue_Hide(this)\" barcode=\"").append(ApplicationHelper.isNotBlank(resultSet.getString("BarcodeG"))?"R_"+ApplicationHelper.escapeAttribute(resultSet.getString("BarcodeG")):"").append("\" ").append(" pid=\"R_").append(ApplicationHelper.escapeAttribute(resultSet.getString("ID"))).append("\" ").append(" class=\"link R_").append(ApplicationHelper.escapeAttribute(resultSet.getString("ID"))).append(" ").append(ApplicationHelper.isNotBlank(resultSet.getString("BarcodeG"))?" R_"+ApplicationHelper.escapeAttribute(resultSet.getString("BarcodeG")):"").append("\" ").append(">").append("        \t\t <td>").append(ApplicationHelper.escapeXml(resultSet.getString("ID"))).append("</td>").append("<td>").append(ApplicationHelper.escapeXml(resultSet.getString("Name"))).append("</td>").append("<td>").append(ApplicationHelper.formatAmount(prods, session.getCurrency())).append("</td>").toString());
                // Cost and PM cells are always written, just empty when showcost is 0, so the row
                // keeps the header's column count.
                ApplicationHelper.appendHtml(output,new StringBuilder().append("<td>").append(showcost==1?ApplicationHelper.formatAmount(prodc, session.getCurrency()):"").append("</td>").append("<td>").append(ApplicationHelper.escapeXml(resultSet.getString("Measure"))).append("</td>").append("<td class='hide'>").append(showcost==1?ApplicationHelper.escapeXml(resultSet.getString("PMarkup")):"").append("</td>").toString());
                ApplicationHelper.appendHtml(output,new StringBuilder().append("<td class='hide'>").append(ApplicationHelper.escapeXml(resultSet.getString("MeasureC"))).append("</td>").append(session.getSettingInt("UseProductsAttributes")==1?"<td header=\""+session.getAttributeLabel()+"\">"+ApplicationHelper.escapeXml(resultSet.getString("Category"))+"</td>":"").toString());
                if (cfd) {
                    // countElements bounds the loop, and fieldtypes is read at the same index, so
                    // both arrays must be the same length.
                    int ll = ApplicationHelper.countElements(fieldnames);
                    for (int i = 0; i < ll; i++) {
                        String l = "";
                        String s;

                        // DATETIME values are reformatted with the session's date format and
                        // locale; every other type is written as stored.
                        if (ApplicationHelper. isTypeOf(fieldtypes[i], "DATETIME")) {
                            s = ApplicationHelper.formatDateValue(session.dateFormat, session.getLocale(), resultSet.getString(fieldnames[i]));
                        } else {
                            s = resultSet.getString(fieldnames[i]);
                        }

                        String val = ApplicationHelper.escapeXml(s);
                        // Only the exact string "1" shows the check icon; any other value,
                        // including null, shows the times-circle icon.
                        if (fieldtypes[i].equals("BOOL")) {
                            if ("1".equals(s)) {
                                val = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                            } else {
                                val = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                            }
                        }
                        
                        ApplicationHelper.appendHtml(output,"<td header=\""+fieldnames[i]+"\" type=\""+fieldtypes[i]+"\" >"+val+"</td>");

                    }
                    }
                            // A LocationID of 0 leaves the cell empty rather than showing 0.
                            ApplicationHelper.appendHtml(output,new StringBuilder().append(session.usesLocations() ? "<td>" + (resultSet.getInt("LocationID")!=0?resultSet.getString("LocationID"):"") + "</td>" : "").append("</tr>").toString());

                        }break;
                        case 2:{
                            // SN is the running counter, which is raised before use, so it starts
                            // at 1; for the second row priced at 12.5 this writes SN="2" and
                            // Price="12.5" as raw doubles. CPrice and PMarkup appear only when
                            // showcost is 1.
                            ApplicationHelper.appendHtml(output, new StringBuilder().append("<Result SN=\"").append(counter).append("\" ").append("ID=\"").append(resultSet.getString("ID")).append("\" ").append("Currency=\" ").append(session.getCurrency()).append("  \" \n").append("Price=\"").append(prods).append("\" ").append(showcost==1?(new StringBuilder().append("CPrice=\"").append(prodc).append("\" ").append("PMarkup=\"").append(resultSet.getString("PMarkup")).append("\" ").toString()):"").append("Name=\"").append(ApplicationHelper.escapeXml(resultSet.getString("Name"))).append("\" ").append("Measure=\"").append(ApplicationHelper.escapeAttribute(resultSet.getString("Measure"))).append("\" ").append("MeasureC=\"").append(ApplicationHelper.escapeAttribute(resultSet.getString("MeasureC"))).append("\" ").append("Barcode=\"").append(ApplicationHelper.escapeAttribute(resultSet.getString("BarcodeG"))).append("\" ").append(">").toString());
                                 if (cfd) {
                    int ll = ApplicationHelper.countElements(fieldnames);
                    for (int i = 0; i < ll; i++) {
                        String l = "";
                        String s;

                        if (ApplicationHelper.isTypeOf(fieldtypes[i], "DATETIME")) {
                            s = ApplicationHelper. formatDateValue(session.dateFormat, session.getLocale(), resultSet.getString(fieldnames[i]));
                        } else {
                            s = resultSet.getString(fieldnames[i]);
                        }

                        // One AFD element per custom field, holding the formatted value; unlike
                        // the HTML rows, BOOL fields get no icon here.
                        ApplicationHelper.appendHtml(output,"<AFD header=\""+fieldnames[i]+"\" type=\""+fieldtypes[i]+"\">"+s+"</AFD>");

                    }
                    }
                            ApplicationHelper.appendHtml(output,"</Result>\t");

                        }break;
                    }
                }

                // Closed only after all rows are read, since each row's own price lookup opens and
                // closes a separate result.
                resultSet.close();
                switch(mode){
                            case 1: {
                ApplicationHelper.appendHtml(output,new StringBuilder().append("</tbody></table></div>").toString());
                     ApplicationHelper.appendHtml(output,ApplicationHelper.getPageNavHtml(session, db, rq, query));
                      // The record total is counter, the number of rows on this page, not the full
                      // match count; 25 rows give formatCount(25.0), with counter*1d turning the
                      // int into a double.
                      ApplicationHelper.appendHtml(output,ApplicationHelper.buildTotalsHeader(session,rq,ApplicationHelper.translate(session, "Total")+" " +ApplicationHelper.translate(session, "Records"),ApplicationHelper.formatCount(counter*1d)));
                            }
                          break;
                          case 2:{
                                // Writes the page row count as TotalProducts and closes the data
                                // root opened before the results.
                                ApplicationHelper.appendHtml(output, new StringBuilder().append("<Totals TotalProducts=\" ").append( ApplicationHelper.formatCount(counter*1d)).append("\"/>").append("</data>").toString()); 
                          }
                          break;
                        }
            }
            
            break;      
            // Modes 4 and 5 leave output empty, and renderPage still runs with that mode.
            case 4: 
            case 5: 
            break;
            default: {
                // Feature 94 controls both the registration form built here and the "Add new" link
                // passed to appendPicker below.
                if (session.hasFeature(94)){
                // showproductregpop and hideproductregpop switch between the form and its next
                // sibling. productcreateresetHandler reads the reply in the element
                // <scriptName>responsetarget.
                ApplicationHelper.appendHtml(output, new StringBuilder().append("<script> function showproductregpop()\n{ $('#productregpop').show().next().hide();}\nfunction hideproductregpop()\n{ $('#productregpop').hide().next().show();}\nfunction productcreateresetHandler()\n{var target=$('#").append(scriptName).append("responsetarget');\n").toString());
// nid comes from productid when the reply status is 1, and falls back to transactionid when that
// is undefined; a row is built only when nid is non-empty.
ApplicationHelper.appendHtml(output, new StringBuilder().append("var reply=target.find('reply');\n").append("var status=reply.attr('status')*1;\n").append("var nid='';\n").append("if(status===1)  nid=target.find(\"productid\").attr(\"val\");\n").append("if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n").append("if(nid && nid!=''){").append("var tresponse='").toString());
// Builds a row with the same attributes and cell order as the server rows, so the picker's onclick
// works the same way. It is filled from the ids productpop_name, DSP, DCP, productpop_measure and
// BarcodeEntry.
ApplicationHelper.appendHtml(output, new StringBuilder().append( "<tr onclick=\"pU.productpicker.setSelectedValue_Hide(this)\"").append(" barcode=\"'+($$$('").append(scriptName).append("BarcodeEntry')==''?'':'R_'+$$$('").append(scriptName).append("BarcodeEntry'))+'\" ").append(" pid=\"R_'+nid+'\" ").append(" class=\"link R_'+nid+' '+($$$('").append(scriptName).append("BarcodeEntry')==''?'':'R_'+$$$('").append(scriptName).append("BarcodeEntry'))+' trshown \" >").append("<td>'+nid+'</td>").append("<td>'+$$$('productpop_name')+'</td>").append("<td>'+$$$('").append(scriptName).append("DSP')+'</td>").append("<td>'+$$$('").append(scriptName).append("DCP')+'</td>").append("<td>'+$$$('productpop_measure')+'</td>").toString());
// The two hidden cells stay empty, and the attribute and LID cells follow the same settings as the
// table header, so the column count matches.
ApplicationHelper.appendHtml(output, new StringBuilder().append("<td class=\"hide\"></td>").append("<td class=\"hide\"></td>").append( session.getSettingInt("UseProductsAttributes")==1?"<td>'+$$$('"+scriptName+"Category')+'</td>":"").append(session.usesLocations()? "<td></td>" : "").append("</tr>").append("';\n").toString());
// Puts the new row first and clicks it so it becomes the selection, then resets the form, hides
// it, and hides the search form's parent.
ApplicationHelper.appendHtml(output, new StringBuilder().append("$('#productpopcontents table tbody').prepend(tresponse);\n").append("$('#productpopcontents table tbody tr').eq(0).click();").append("$$('").append(scriptName).append("regeditform').reset();\n").append("hideproductregpop();\n").append("$('#productpopsearchform').parent().hide();" ).toString());
ApplicationHelper.appendHtml(output, new StringBuilder().append( "}\n").append("}\n").append("\t</script>           ").append("<div id=\"").append("productregpop\"  style='display:none; padding:10px; '>").append("<h4 class=\"underline\">").append(ApplicationHelper.translate(session, "Quick")).append(" ").append(ApplicationHelper.translate(session, session.getItemLabel())).append(" ").append(ApplicationHelper.translate(session, "registration form")).append("</h4>").toString());
// Alternating names and values: rpMode 4, a resetHandler that names the function defined above,
// action Prod_Create.jsp, and hideproductregpop as onpostformreset.
ApplicationHelper.appendHiddenFields(output, session, scriptName, new String[]{"rpMode", "4", "resetHandler", "productcreateresetHandler", "action", "Prod_Create.jsp", "onpostformreset", "hideproductregpop", "noofflinesubmition", "1"});
ApplicationHelper.appendHtml(output, new StringBuilder().append("<div class=\"fixedscrolldiv\">").toString());
ApplicationHelper.appendHiddenInput(output, session, "frompopJS", "1");
// On blur, shows a spinner in the namecheck paragraph and loads checkentitynameexists.jsp with the
// URI-encoded name into it.
ApplicationHelper.appendTextFieldFlag(output, session, true, ApplicationHelper.translate(session, "Name"), 150, new String[]{"name", "Name", "value", "", "id", "productpop_name", "onblur", "$('#" + scriptName + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=1&n='+encodeURI(this.value))"});
ApplicationHelper.appendHtml(output, new StringBuilder().append( "<p id='" + scriptName + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 25px;'><p>").toString());
ApplicationHelper.appendTextInput(output, session, "Measure", "", ApplicationHelper.translate(session, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", "productpop_measure", 5);
            
                                    // The DCP and DSP ids are what the registration script reads
                                    // when it builds the new row.
                                    ApplicationHelper.appendPriceInput(output,session,  "CPrice","0",session.getCurrency(),ApplicationHelper.translate(session, "Default Cost Price"), false, scriptName, new String[] {"id",scriptName+"DCP"});
                                    ApplicationHelper.appendPriceInput(output,session,  "Price","0",session.getCurrency(),ApplicationHelper.translate(session, "Default Selling Price"), false, scriptName, new String[] {"id",scriptName+"DSP"});
                        ApplicationHelper.appendIntegerInput(output,session,  "ReOderLevel","0",ApplicationHelper.translate(session, "Default Reorder Level"), true);
                        if (session.getSettingInt("TaxEnabled") == 1)
                            ApplicationHelper.appendCheckboxRow(output,session, "Taxable", "1", "0",true, ApplicationHelper.translate(session, "Taxable"),null);		
            
                        // The key handler calls preventDefault when the keyCode is 13 (Enter), so
                        // pressing Enter in the barcode field does not trigger the browser's
                        // default action.
                        ApplicationHelper.appendFormRow(output, session,ApplicationHelper.translate(session, "Barcode"), new StringBuilder().append("<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\"").append(scriptName).append("BarcodeEntry\" />").append("<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('").append(scriptName).append("BarcodeEntry')\"/>").append("<script> $('#").append(scriptName).append("BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>").append("</div>").toString());
            
// The attribute and class inputs are still written when UseProductsAttributes is 0, but hidden
// with display:none.
ApplicationHelper.appendHtml(output, new StringBuilder().append("<div  style='" + (session.getSettingInt("UseProductsAttributes")==0?"display:none":"")+"'>").toString());
String attributes="";
        // Joins up to 50 active category names with commas, for example A and B give "A,B", and
        // passes them with the "," separator to the Category input.
        QueryResult attcats = db.query("select `Name` from `categories` where `Status`=1  limit 50");
                                    while (attcats.next()) {
                                       if(attributes.isEmpty())
                                            attributes=attcats.getString("Name");
                                       else
                                            attributes+=","+attcats.getString("Name");
                                }
          attcats.close();
          ApplicationHelper.appendNumberInput(output,session,"Category","",session.getAttributeLabel(),false,attributes,",",new String[] {"id",scriptName+"Category","maxlength", "20"} );
        String classes="";
          // Builds a comma-joined list of up to 50 active class names the same way, for the Class
          // input.
          QueryResult clsv= db.query("select `Name` from `class` where `Status`=1  limit 50");
                                    while (clsv.next()) {
                                       if(classes.isEmpty())
                                           classes=clsv.getString("Name");
                                       else
                                           classes+=","+clsv.getString("Name");
                                        }
          clsv.close();
          ApplicationHelper.appendNumberInput(output,session,"Class","",session.getClassLabel(),false,classes,",",new String[] {"maxlength", "15"} );
            
                                    ApplicationHelper.appendHtml(output,"</div>");
                                    
                             // Custom product fields for the registration form, called with 1.
                             ApplicationHelper.renderCustomFields("products", 1, null, request, output, session, db);
                                    ApplicationHelper.appendHtml(output,new StringBuilder().append("</div>").toString());
                                    ApplicationHelper.writeSubmitButtons(output,session,scriptName, ApplicationHelper.translate(session, "Cancel/Reset"), ApplicationHelper.translate(session, "Submit"));
                                    ApplicationHelper. appendHtml(output,new StringBuilder().append("</div>").toString());
                }
                   // The picker is always built in this branch; the "Add new" link is added only
                   // with feature 94, and the id productpopsearchform is what the registration
                   // script hides after a product is added.
                   ApplicationHelper.appendPicker(output,session,"productpicker", "productpop", "Prod_PopJS.jsp",(session.hasFeature(94))?"<a onclick=\"showproductregpop()\"><i class=\"fa fa-user-plus\"></i> "+ApplicationHelper.translate(session, "Add new")+" "+ApplicationHelper.translate(session, session.getItemLabel())+"</a>":"",new String[]{"id","productpopsearchform"});
                                    // Checked with 22; when true, the search inputs go into two
                                    // columns, and the second column holds custom fields rendered
                                    // with 2.
                                    boolean addlf = ApplicationHelper.isAnyCustFieldFlagged("products", 22, null, request, output, session, db);
                                    if (addlf) {
                                        ApplicationHelper.appendHtml(output,new StringBuilder().append("<div class=\"col-xs-12 fixedscrolldiv\"><div class='addfieldsearchdivs col-sm-6'>"+"").toString());
                                    }
            
            // Uses the names ID, Price and Name, which match the request parameters the search
            // branch reads into the filter.
            ApplicationHelper.appendSearchField(output,session,"ID",ApplicationHelper.translate(session, session.getItemLabel()) + "-ID");
            ApplicationHelper.appendSearchField(output,session,"Price",ApplicationHelper.translate(session, "Price"));
         
            ApplicationHelper.appendSearchField(output,session,"Name",ApplicationHelper.translate(session, "Name") );
            
            // Attribute and location filters are shown under the same settings the search branch
            // uses for CategoryID and LocationIDOpt.
            if(session.getSettingInt("UseProductsAttributes")==1)        
                ApplicationHelper.appendAttributeFilter(output,scriptName,session);
                  if (session.usesLocations()) {
                                    ApplicationHelper.appendLocationSelect(output, session);
                                    }
                    if (addlf) {
                                        ApplicationHelper.appendHtml(output,new StringBuilder().append("</div><div class='addfieldsearchdivs col-sm-6' >" + "").toString());
                                        ApplicationHelper.renderCustomFields("products", 2, null, request, output, session, db);
                                        ApplicationHelper.appendHtml(output,"</div></div>");
                                    }
            
           // Closes the page markup built for the form branch.
           ApplicationHelper.appendPageClose(output, session);
        }

        }


           // Runs for every mode, including 4, 5 and a mode 3 search that adds no rows, and passes
           // the collected output along with the mode.
           ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, ""), output, mode, 1);

    }
                }
