/*
 * Renders a page for printing product barcode or price-tag labels, with the integer request
 * parameter rpMode choosing what goes into the output buffer. The default branch builds a product
 * search form, a label-settings form and an inline script that gathers per-row label quantities
 * and passes a settings object to a function inside an embedded iframe. Modes 1 to 3 turn request
 * parameters into a filter map, run a paged query, and in mode 1 write the rows as a table whose
 * cell positions the script reads. Every branch ends by handing the buffer, title and rpMode to
 * ApplicationHelper.renderPage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map to this servlet, so requests for the plain path and the .jsp path are
 * handled by the same renderPage.
 */
@WebServlet(name = "Prod_BarcodePrint", urlPatterns = {"/Prod_BarcodePrint", "/Prod_BarcodePrint.jsp"})
public class BarcodePrintServlet2 extends ApplicationServlet {

    // Builds all page content into a local StringBuilder and writes nothing to the response
    // directly; the single output call happens after the switch, whichever branch ran.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Access and module-privilege checks run first, before any parameter is read or any query
        // is built.
        ApplicationHelper.checkAccess(request, response, session, db);

        ApplicationHelper.checkModulePrivilege(request, session, db, "94,95", true);

        // scriptName prefixes every control id and the client script namespace pU.ps.<scriptName>,
        // so the markup and the generated script must be built from this same value.
        final String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        // Values 1 to 5 have their own cases; any other value falls to the default branch, which
        // renders the forms.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            // Modes 4 and 5 add nothing to the buffer, yet renderPage below is still called with
            // the empty buffer and the mode.
            case 4:
            case 5:

                break;

            // Modes 2 and 3 run the same query, row count and loop as mode 1 but emit no HTML;
            // only mode 1 writes the table.
            case 1:   // search results 
            case 2:
            case 3:
                // isProdPid switches the whole branch: the stock query, the PID and Product
                // columns, per-row currency and the stock quantity column, instead of the plain
                // product query with ID, Name and the default currency.
                final boolean isProdPid = session.hasModule("102,103");
                String locationId = "";
                // locationId stays empty unless the session uses locations, and an empty value adds no
                // LocationID filter.
                if (session.usesLocations()) {
                    // The location lookup gets the module argument "102" when the stock query will
                    // be used and "-1" otherwise.
                    locationId = isProdPid
                            ? ApplicationHelper.getLocationId(request, session, db, "102")
                            : ApplicationHelper.getLocationId(request, session, db, "-1");
                }

                // Each parameter becomes an empty string when it is not set, so the hasValue
                // checks below treat a missing parameter and an empty one alike.
                String ID = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "";
                String aName = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "";
                String Barcode = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Barcode")) ? ApplicationHelper.getParamValue(request, "Barcode") : "";
                String Status = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Status")) ? ApplicationHelper.getParamValue(request, "Status") : "";
                String CategoryID = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "CategoryID")) ? ApplicationHelper.getParamValue(request, "CategoryID") : "";
                String ClassID = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ClassID")) ? ApplicationHelper.getParamValue(request, "ClassID") : "";
                String WareHouseID = ApplicationHelper.isSet(ApplicationHelper.getParam(request, "WareHouseID")) ? ApplicationHelper.getParamValue(request, "WareHouseID") : "";

                Map<String, String> filter = new HashMap<>();

                // The same ID and Name inputs land under different keys depending on the query:
                // with isProdPid, ID=7 becomes PID=7 and Name becomes Product; otherwise they keep
                // the keys ID and Name.
                if (ApplicationHelper.hasValue(ID) && !isProdPid) {
                    filter.put("ID", ID);
                }
                if (ApplicationHelper.hasValue(ID) && isProdPid) {
                    filter.put("PID", ID);
                }
                if (ApplicationHelper.hasValue(aName) && !isProdPid) {
                    filter.put("Name", aName);
                }
                if (ApplicationHelper.hasValue(aName) && isProdPid) {
                    filter.put("Product", aName);
                }
                if (ApplicationHelper.hasValue(Status)) {
                    filter.put("Status", Status);
                }

                if (ApplicationHelper.hasValue(Barcode)) {
                    filter.put("Barcode", Barcode);
                }
                if (ApplicationHelper.hasValue(CategoryID)) {
                    filter.put("CategoryID", CategoryID);
                }
                if     (ApplicationHelper.hasValue(ClassID)) {
                    filter.put("ClassID", ClassID);
                }
                if (ApplicationHelper.hasValue(WareHouseID)) {
                    filter.put("WareHouseID", WareHouseID);
                }
                if (ApplicationHelper.hasValue(locationId)) {
                    filter.put("LocationID", locationId);
                }
                // The session's location list is added separately from the single locationId, so
                // both keys can be present in one filter.
                if (ApplicationHelper.hasValue(session.locationIds)) {
                    filter.put("LocationIDs", session.locationIds);
                }
                // Exactly one ordering key is set, matching the query builder that is chosen
                // below.
                if (isProdPid) {
                    filter.put("orderbypid", "1");
                } else {
                    filter.put("orderby", "1");
                }
                // q supplies the column list placed after SELECT and a tail appended after the
                // filtered query.
                QueryParts q = ApplicationHelper.createPaging(request, session, 200);

                // The final statement is "SELECT " + q.columns() + builder output + " " + q.tail,
                // so the builder output must start where a column list ends.
                String sql = (isProdPid) ? "SELECT " + q.columns() + SqlBuilder.productStockBarcodeQuery(filter)
                        : "SELECT " + q.columns() + SqlBuilder.productBarcodeQuery(filter);

                sql += " " + q.tail;
                QueryResult rs = db.executeQuery(sql);
                
                // rcount counts only the rows read in this pass of the loop, and mode 1 shows it
                // as the total record figure.
                int rcount=0;
                
                // The row count and the page navigation below both receive this exact sql string
                // and q, so sql must not be changed after this point.
                ApplicationHelper.countTotalRows(session, db, q, sql);

                if (rpMode == 1) {
                // Header order must match the row cells and the script's cell indexes. The
                // category column is hidden with the class hide when UseProductsAttributes is 0,
                // but it is still emitted, so the other columns keep their positions.
                ApplicationHelper.appendHtml(out, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" id=\"table_barcode_SalesItems\" >"
                        + "<thead><tr>"
                        + "<th st=\"0\" class=\""+((session.getIntSetting("UseProductsAttributes") == 0)?"hide":"")+"\">" + ApplicationHelper.translate(session, session.getCategoryLabel()) + "</th>"
                        + "<th st=\"1\">ID</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Name") + "</th>"
                        + "<th title=\"" + ApplicationHelper.translate(session, "Unit of measure") + "\">" + ApplicationHelper.translate(session, "UOM") + "</th>"
                        + "<th  st=\"2\" >" + ApplicationHelper.translate(session, "Selling Price") + "</th>"
                        + "<th  st=\"0\"  >" + ApplicationHelper.translate(session, "Barcode") + "</th>"
                        + "<th  st=\"0\"  title=\"" + ApplicationHelper.translate(session, "Units In Stock") + "\" >" + ApplicationHelper.translate(session, "Qty") + "</th>"
                        + "<th  st=\"0\"  >" + ApplicationHelper.translate(session, "Qty of labels") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");
                }
                while (rs.next()) {
                    rcount++;
                    if (rpMode == 1) {
                        // Cells are, by index: 0 category, 1 id, 2 name, 3 measure, 4 price, 5
                        // barcode, 6 stock, 7 quantity input. The script reads cells 2, 4, 5 and 7
                        // by position, so inserting a cell before index 7 shifts its data. Price
                        // uses the row's Currency column under the stock query and the session
                        // default currency otherwise.
                        ApplicationHelper.appendHtml(out, "<tr>"
                                + "<td class=\""+((session.getIntSetting("UseProductsAttributes") == 0)?"hide":"")+"\">" + ApplicationHelper.htmlEscape(rs.getString("Category")) + "</td>"
                                + "<td>" + ApplicationHelper.htmlEscape(rs.getString((isProdPid) ? "PID" : "ID")) + "</td>"
                                + "<td>" + ApplicationHelper.htmlEscape(rs.getString((isProdPid) ? "Product" : "Name")) + "</td>"
                                + "<td>" + ApplicationHelper.htmlEscape(rs.getString("Measure")) + "</td>"
                                + "<td>" + ((isProdPid)
                                        ? ApplicationHelper.formatAmount(rs.getDouble("SellingPrice"), session.getCurrency(rs.getInt("Currency")))
                                        : ApplicationHelper.formatAmount(rs.getDouble("Price"), session.getDefaultCurrency())) + "</td>"
                                + "<td>" + ApplicationHelper.htmlEscape(rs.getString("BarcodeG")) + "</td>"
                                + "<td>" + ((isProdPid) ? ApplicationHelper.formatNumber(rs.getDouble("UnitsInStock")) : "") + "</td>"
                                + "<td><input type=\"number\" min=\"0\" step=\"1\" /></td>"
                                + "</tr>");
                    }
                }
                // The result set is closed once the loop is done, before the navigation and totals
                // markup is built.
                rs.close();
                if (rpMode == 1) {
                    ApplicationHelper.appendHtml(out, "</tbody></table></div>");
                    // Page navigation and the totals line follow the table inside the same mode-1
                    // block, so modes 2 and 3 get neither.
                    ApplicationHelper.appendHtml(out, ApplicationHelper.pageNavHtml(session, db, q, sql));
                // rcount is cast to double because formatNumber is called here with a double, as
                // it is for UnitsInStock.
                ApplicationHelper.appendHtml(out, ApplicationHelper.buildTotalsHeader(session, q, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber((double)rcount)));

                }

                break;
            default:
                // The search fields are prefilled from the current request, so a resubmitted
                // search keeps the values the user entered.
                ApplicationHelper.appendSearchBox(out, session, scriptName);

                ApplicationHelper.appendTextField(out, session, "ID", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "", ApplicationHelper.translate(session, session.getProductLabel()) + "-ID");
                ApplicationHelper.appendTextField(out, session, "Name", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "", ApplicationHelper.translate(session, "Name"));
                ApplicationHelper.appendTextField(out, session, "Barcode", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Barcode")) ? ApplicationHelper.getParamValue(request, "Barcode") : "", ApplicationHelper.translate(session, "Barcode"));

                // The empty Any option adds no Status filter in the query branch. Enabled is
                // preselected only when the HideDisabledRecordsinViews setting is 1.
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Status"),
                        "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>"
                        + "     <option value=\"1\" " + (session.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "Enabled") + "</option>"
                        + "     <option value=\"0\"  >" + ApplicationHelper.translate(session, "Disabled") + "</option>"
                        + "</select>");
                // The product pickers appear only when UseProductsAttributes is 1, the same
                // setting that hides or shows the category column.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendProductPicker(out, scriptName, session);
                    ApplicationHelper.appendProductOptions(out,scriptName, session);
                }

                // The location picker appears only when the session uses locations, the same
                // condition that makes the query branch look up locationId.
                if (session.usesLocations()) {
                    ApplicationHelper.appendLocationPicker(out, session, "", "-1");
                }

                ApplicationHelper.appendPicker(out, session, "warehousepicker", "WareHouseID", ApplicationHelper.translate(session, session.getWarehouseLabel()));

                
                ApplicationHelper.appendGlobalScripts(out, session, scriptName);
                
                // The label-settings form is separate from the search form, and its controls are
                // read by id in the script below rather than being submitted.
                ApplicationHelper.appendHtml(out, ("<hr class='clear'/><div class=\"clear mt10 right\" >"
                        +"<form class=\"datasearchform form-horizontal\" >"
                        +"<div class=\"col-sm-6 \" >"
                        ));
                
                // The script turns the chosen value into the number pc.ctype, 1 or 2.
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Code Type"),  (" <select class=\"form-control\" id=\""+scriptName+"CType\">\n" 
                        +" <option value=\"1\" selected >1D Barcode</option>\n"
                        +" <option value=\"2\">QRCode</option>\n"
                        +"        </select>"));
                // A non-empty font size becomes pc.extra_fontsize with equal font-size and
                // line-height in px, for example 10 gives font-size: 10px;line-height: 10px; an
                // empty field leaves it blank.
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Text Font Size"), ("<input type=\"number\" min=\"6\" step=\"1\" value=\"\" class=\"form-control\" id=\""+scriptName+"fontsize\" >\n"));
                // Value 50 shows the continuous-feed panel and every other value hides it; the
                // other values are the label counts per sheet. The empty Please Select option
                // becomes pc.layout = 0, because '' * 1 is 0 in JavaScript.
                ApplicationHelper.appendFormRow(out,session, ApplicationHelper.translate(session, "Paper Format/Layout"),  (" <select class=\"form-control\" id=\""+scriptName+"Layout\" onchange=\"if(this.value==50)$('#"+scriptName+"ContinuousFeed').show();else $('#"+scriptName+"ContinuousFeed').hide();\">\n"
                        +"<option value=\"\" selected >Please Select</option>\n"
                        +"<option value=\"50\">Continuous feed</option>\n"
                        +"<option value=\"56\">56 per sheet (a4) (1.98\" x 0.72\")</option>\n"
                        +"<option value=\"40\">40 per sheet (a4) (1.799\" x 1.003\")</option>\n"
                        +"<option value=\"30\">30 per sheet (2.756\" x 1.181\")</option>\n"
                        +"<option value=\"24\">24 per sheet (a4) (2.48\" x 1.334\")</option>\n"
                        +"<option value=\"20\">20 per sheet (4\" x 1\")</option>\n"
                        +"<option value=\"18\">18 per sheet (a4) (2.5\" x 1.835\")</option>\n"
                        +"<option value=\"14\">14 per sheet (4\" x 1.33\")</option>\n"
                        +"<option value=\"12\">12 per sheet (a4) (2.5\" x 2.834\")</option>\n"
                        +"<option value=\"10\">10 per sheet (4\" x 2\")</option>\n"
                        +"</select>"
                        ));
                    // The script sends showcode as a boolean, while it sends the other three
                    // checkbox states as 1 or 0.
                    ApplicationHelper.appendHtml(out, "</div><div class=\"col-sm-6 right\" >") ;
                    ApplicationHelper.appendCheckbox(out, session, "ShowCoyName", "1", "0", false, "Show " + session.getCompanyLabel() + " Name", null, new String[]{"id", scriptName+"ShowCoyName"});
                    ApplicationHelper.appendCheckbox(out, session, "ShowName", "1", "0", false, "Show " + session.getProductLabel() + " Name", null, new String[]{"id", scriptName+"ShowName"});
                    ApplicationHelper.appendCheckbox(out, session, "ShowPrice", "1", "0", false, "Show " + session.getProductLabel() + " Price", null, new String[]{"id",  scriptName+"ShowPrice"});
                    ApplicationHelper.appendCheckbox(out, session, "ShowCode", "1", "0", true, "Show Barcode Text", null, new String[]{"id",  scriptName+"ShowCode"});
                    ApplicationHelper.appendHtml(out, "</div>");

                ApplicationHelper.appendHtml(out, ("<div class='clear'/>"));
                // This panel starts hidden, and the script reads its fields only when pc.layout is
                // 50, so values left in it have no effect under sheet layouts.
                ApplicationHelper.appendHtml(out, ("<div id=\""+scriptName+"ContinuousFeed\" style=\"display:none\">"));
                ApplicationHelper.appendHtml(out, ("<div class=\"col-sm-6 \" >"));

                // Changing the unit rewrites every bc_uom label, and the script appends the
                // selected value (mm, cm, in or pt) to each dimension it puts into CSS.
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Unit of Measurement"), (
                        "<select  class=\"form-control\" id=\""+scriptName+"bc_unitm\" onchange=\"$('.bc_uom').text(this.options[this.selectedIndex].text)\">\n"
                        +"<option value=\"mm\">Millimeters</option>\n"
                        +"<option value=\"cm\">Centimeters</option>\n"
                        +"<option value=\"in\" selected>Inches</option>\n"
                        +"<option value=\"pt\">Points</option>\n"
                        +"</select>\n"
                        ));
                
                // Non-empty paper sizes go into pc.extra_paper_style. If both display-area fields
                // are empty, the display area copies the paper style.
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Paper Width (<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"bc_width\" >\n"));
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Paper Height (<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"bc_height\" >\n"));
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Display Area Width (<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"pa_width\" >\n"));
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Display Area Height (<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"pa_height\" >\n"));
                ApplicationHelper.appendHtml(out, ("</div>"));
                ApplicationHelper.appendHtml(out, ("<div class=\"col-sm-6 \" >"));
                // Orientation 1 adds a -90 degree rotation to the display-area style and 0 adds
                // nothing.
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Orientation"),  ("<select  class=\"form-control\" id=\""+scriptName+"bc_orientation\" >\n"
                        +"<option value=\"0\">Portrait</option>\n"
                        +"<option value=\"1\">Landscape</option>\n"
                        +"</select>\n"
                        ));
                
                // The script builds the margins in top, right, bottom, left order to match the CSS
                // margin shorthand, with an empty field giving 0. For example, top 0.1 in inches
                // and the rest empty gives margin: 0.1in 0 0 0, while all four empty gives 0 0 0
                // 0, which becomes margin: auto auto.
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Margin Left(<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_left\" >\n"));
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Margin Right(<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_right\" >\n"));
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Margin Top(<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_top\" >\n"));
                ApplicationHelper.appendFormRow(out, session, ApplicationHelper.translate(session, "Margin Bottom(<span class='bc_uom'>Inches</span>)"),  ("<input type=\"number\"  value=\"\" class=\"form-control\" id=\""+scriptName+"dam_bottom\" >\n"));
                ApplicationHelper.appendHtml(out, ("</div>"));
                ApplicationHelper.appendHtml(out, ("</div>"));
                // Generate Labels takes only table rows that have the class trshown, reads the
                // quantity input in cell 7 and skips rows where it is 0 or empty, because '' * 1
                // is 0. Kept rows are numbered from 1 in sn. If none are kept it alerts and stops;
                // otherwise it calls generateLabels(pc) on the frame named
                // scriptName__barcodeframe, the double-underscore name that both buttons look up
                // in window.frames.
                ApplicationHelper.appendHtml(out, ("<div class='clear'/>"
                        +"<input type=\"button\" onclick=\"pU.ps."+scriptName+".preparegenlabels();return false;\"  class=\"btn btn-primary\" value=\"Generate Labels\" /> "
                        +" <input type=\"button\" onclick=\"window.frames['"+scriptName+"__barcodeframe'].printFrame();return false;\"  class=\"btn btn-primary\" value=\"Print\" />"
                        +"</div>"
                        +"</form>"
                                
                        +"<script>"          
                        +"pU.ps."+scriptName+".preparegenlabels=function()\n"
                        +"{\n"
                        +"var pc={};\n"
                        +"pc.showcoyname=$$('"+scriptName+"ShowCoyName').checked?1:0;\n"     
                        +"pc.showname=$$('"+scriptName+"ShowName').checked?1:0;\n"
                        +"pc.showprice=$$('"+scriptName+"ShowPrice').checked?1:0;\n"
                        +"pc.showcode=$$('"+scriptName+"ShowCode').checked;\n"
                        +"pc.layout=$$$('"+scriptName+"Layout')*1;\n"
                        +"pc.ctype=$$$('"+scriptName+"CType')*1;\n"   
                        + " pc.extra_paper_style='';"         
                        + " pc.extra_da_style='';"         
                        + " if(pc.layout==50) {"         
                        +"var uom=$$$('"+scriptName+"bc_unitm');"         
                        +" if($$$('"+scriptName+"bc_width')!='') pc.extra_paper_style+=' width: '+$$$('"+scriptName+"bc_width')+uom+'; ';"         
                        +" if($$$('"+scriptName+"bc_height')!='') pc.extra_paper_style+=' height: '+$$$('"+scriptName+"bc_height')+uom+'; ';"         
                        +" if($$$('"+scriptName+"pa_width')!='') pc.extra_da_style+=' width: '+$$$('"+scriptName+"pa_width')+uom+'; ';"         
                        +" if($$$('"+scriptName+"pa_height')!='') pc.extra_da_style+=' height: '+$$$('"+scriptName+"pa_height')+uom+'; ';"        
                        +"if(pc.extra_da_style=='') pc.extra_da_style=pc.extra_paper_style;"         
                        +"var dam='';"         
                        +" if($$$('"+scriptName+"dam_top')=='') dam+='0 '; else dam+=$$$('"+scriptName+"dam_top')+uom+' ';"    
                        +" if($$$('"+scriptName+"dam_right')=='')dam+='0 '; else  dam+=$$$('"+scriptName+"dam_right')+uom+' ';"    
                        +" if($$$('"+scriptName+"dam_bottom')=='')dam+='0 '; else  dam+=$$$('"+scriptName+"dam_bottom')+uom+' ';"    
                        +" if($$$('"+scriptName+"dam_left')=='')dam+='0 '; else  dam+=$$$('"+scriptName+"dam_left')+uom+' ';"    
                        +" if(dam=='' || dam=='0 0 0 0 ') pc.extra_da_style+=' margin: auto auto;';"
                        +" else "
                        +"pc.extra_da_style+=' margin: '+dam+'; ';"
                        +"pc.extra_da_style+=' overflow: hidden;';"   
                        +" if($$$('"+scriptName+"bc_orientation')==1) pc.extra_da_style+=' transform: rotate(-90deg); ';"   
                        +" }"   
                        +"pc.extra_fontsize='';"
                        +" if($$$('"+scriptName+"fontsize')!='') pc.extra_fontsize+=' font-size: '+$$$('"+scriptName+"fontsize')+'px;line-height: '+$$$('"+scriptName+"fontsize')+'px; ';" 
                        +"pc.items=[];"
                        +"\tvar items=  $(\"#table_barcode_SalesItems tbody\").find(\"tr.trshown\")\n"
                        +"\tvar len=items.length;\n"
                        +"\tvar i=0;\n"
                        +"\tvar sn=0;\n"
                        +"\tfor(i=0;i<len;i++)\n"
                        +"\t{\n"
                        +"\t\tvar sitem=items.eq(i).children();\n"
                        +" var qty=sitem.eq(7).children().eq(0).val()*1;"
                        +"               if(qty==0) continue;\n"
                        +" sn++;"
                        +"              var itemsdata={"
                        +"'sn':sn"
                        +",'name':sitem[2].innerHTML"
                        +",'price':sitem[4].innerHTML"
                        +",'code':sitem[5].innerHTML"
                        +",'qty':qty"
                        +"};\n"
                    +"pc.items.push(itemsdata);"
                        +"\t}\n"
                        +"if(sn==0){alert('Enter qty of labels for the displayed "+session.getProductLabel()+"(s)');return;}"
                        +"window.frames['"+scriptName+"__barcodeframe'].generateLabels(pc);"
                        +"};\n"
                        +"</script>"
                        +"<hr class='clear'/>"
                        + "       <div class=\"myIframe\"  >"
                        + "<iframe printable=\"1\" id=\""+scriptName+"_barcodeframe\" name=\""+scriptName+"__barcodeframe\"  src=\""+"Prod_BarcodeFrame.jsp"+"\" >"
                        + "</iframe>"
                        + "</div>"
                        
                ));

                // The default branch ends here; the forms, script and iframe are passed on
                // together in the buffer.
                break;
        }

        // Every mode reaches this call, so the page title and the buffered content, empty for
        // modes 4 and 5, go out through one place.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Print ") + session.getProductLabel() + " Barcode/Price-tags", out, rpMode);
    } // end of renderPage method

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Returns the same string as the name given in the @WebServlet annotation.
        return "Prod_BarcodePrint";
    }

}
