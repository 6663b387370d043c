/*
 * Serves a raw-material picker popup whose output depends on rpMode. Modes 1 to 3 run one
 * filtered, paged query over active materials: mode 1 writes an HTML table, mode 2 an XML result
 * set, and mode 3 writes no row output. Modes 4 and 5 add nothing. Any other value builds the
 * picker shell with search fields and, for privileged users, a quick registration form. The search
 * form sends the ID, Price and Name parameters that the query branch reads back, and the
 * registration form posts with rpMode 4 to RawM_Create.jsp, whose reply script inserts the new row
 * into the same table. Every branch ends in one shared page render that receives the buffered
 * output and the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @responsibility
 * 	 view and register new materials
 * 
 *
 */

@WebServlet(name = "RawM_PopJS", urlPatterns = {"/RawM_PopJS","/RawM_PopJS.jsp"  })

public class RawMaterialPopServlet extends ApplicationServlet {
    @Override
    public void renderPage(final HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession baseUser) {
        // check access
       ApplicationHelper.checkAccess(request, response, baseUser, db);
        // parameters
        String local = ApplicationHelper.getScriptName(request);
        String sql = "";
        // Output is collected in this one buffer across the whole switch and is only handed to the
        // final render call, so each branch appends to it rather than writing to the response.
        StringBuilder resp = new StringBuilder();
        // request parameters
        int readMode = ApplicationHelper.getIntParam(request, "rpMode");
        // html interface render/rpmode 1, xml result serialization rpMode 2
        switch (readMode) {
        // Modes 1 and 2 have no statements of their own and fall through into the mode 3 block, so
        // all three share one query. The mode checks inside that block decide what, if anything,
        // is written.
        case 1:

       case 2:
       
       case 3:  
           // The location filter stays empty unless the user has locations enabled. In that case
           // getLocationId is given "-1" as its fallback, and any non-empty result is added to the
           // filters as LocationIDOpt.
           String locationFilter = "";
           if (baseUser.isLocationEnabled()) {
               locationFilter = ApplicationHelper.getLocationId(request, baseUser, db, "-1");
           }
           // ID, Price and Name are taken whenever present. Barcode and category are kept only
           // when numeric, so a CategoryID of "abc" is dropped and never reaches the query.
           final String rawmaterialIdentifier =ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") :"";
           final String priceFilter = ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "Price")) ? ApplicationHelper.getParamValue(request, "Price") : "";
           final String nameFilter = ApplicationHelper.isNotEmpty( ApplicationHelper.getParam(request, "Name") ) ?   ApplicationHelper.getParamValue(request, "Name") : ""; 
           final String barcodGFilter =  ApplicationHelper.isNumeric(ApplicationHelper.getParam(request, "BarcodeMID")) ? ApplicationHelper.getParamValue(request,  "BarcodeMID") : "";
           final String categoryFilter =  ApplicationHelper.isNumeric(ApplicationHelper.getParam(request, "CategoryID")) ? ApplicationHelper.getParamValue(request, "CategoryID") : "" ;
           // This filter map is handed to the query builder. Status 1 is always set, and each
           // other key is added only when its value is non-empty. For example, ID=12 and Name=bolt
           // give {Status=1, ID=12, Name=bolt}.
           final Map whereParams = new HashMap();
           whereParams.put("Status", "1");
           if (ApplicationHelper.isNotEmpty(rawmaterialIdentifier))
               whereParams.put("ID", rawmaterialIdentifier);
           if (ApplicationHelper.isNotEmpty(priceFilter))
               whereParams.put("Price", priceFilter);
           if (ApplicationHelper.isNotEmpty(nameFilter))
               whereParams.put("Name", nameFilter);
           if (ApplicationHelper.isNotEmpty(categoryFilter))
               whereParams.put("CategoryID", categoryFilter);
           if (ApplicationHelper.isNotEmpty(barcodGFilter))
               whereParams.put("BarcodeMID", barcodGFilter);
           if (ApplicationHelper.isNotEmpty(locationFilter)) {
               whereParams.put("LocationIDOpt", locationFilter);
           }
           // construct paging parameters
           final QueryParts meta = ApplicationHelper.createPaging(request, baseUser);
           // The query is assembled in a fixed order: select columns from the paging metadata, the
           // filtered body, the custom-field fragment, the name ordering, then the page limit. The
           // ORDER BY must stay ahead of the limit clause for the SQL to be valid.
           sql = "SELECT " + meta.getSelectColumns()
                   + SqlBuilder.rawMaterialPopQuery(whereParams);
           sql += ApplicationHelper.buildCustomFieldQuery("rawmaterials", 4, null, request, resp, baseUser, db);
           sql += " order by `Name` asc ";
           String query = sql + " " + meta.limitClause;
           // The full query string, limit included, is also what the row counter and both page
           // navigators below receive.
           final QueryResult rm = db.query(query);
           // enable paging
           int resultCount = 0;
           ApplicationHelper.countTotalRows(baseUser, db, meta, query);
           // Custom-field titles and types stay null unless the flag check below is true. Every
           // loop that indexes them is guarded by that same flag, so the null arrays are never
           // read.
           String[] customFieldTitles = null;
           String[] fieldTypes = null;
          
           // access data fields that are specifically flagged:
            boolean alwaysShow =   ApplicationHelper.isCustFieldFlagged("rawmaterials",   55, null, request, resp, baseUser, db);
            // Prices are shown only to users with privilege 243. Without it, both price cells in
            // each HTML row are empty and the Price attribute is left out of each XML result.
            int showSellingPrice=0;
            if(baseUser.hasPrivilege(243)) showSellingPrice=1;
           // Header columns run ID, Name, hidden Selling Price, Price, Unit and hidden Units
           // Scaled. The attribute column follows only when UseProductsAttributes is 1, and the
           // location ID column only when locations are enabled. The row builder below and the
           // registration script's row emit cells in these positions.
           if (readMode == 1) {
               ApplicationHelper.appendHtml(resp,
                       "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover rawmpoptable\" ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(baseUser, "Name") + "</th>" + "<th st=\"2\" class=\"hide\">" + ApplicationHelper.translate(baseUser, "Selling Price") + "</th>" + "<th st=\"2\">" + ApplicationHelper.translate(baseUser, "Price") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(baseUser, "Unit") + "</th>" +"<th st=\"0\" class='hide'>" + ApplicationHelper.translate(baseUser, "Units Scaled") + "</th>"
                            + ((baseUser.getIntSetting("UseProductsAttributes") == 1) ? ("<th st=\"0\">"+ApplicationHelper.translate(baseUser, baseUser.getAttributeLabel()) +"</th>") : ""));
               // setup remaining column headers
               if(alwaysShow){
                    // custom fields
                    String[][] p2 = ApplicationHelper.getCustFieldLayoutFor("rawmaterials", 52, null, request, resp, baseUser, db);
                    // HTML uses layout selector 52. Row 0 of the result holds the column names and
                    // row 1 their types; the row loop reads both at the same index.
                    customFieldTitles = p2[0];
                    fieldTypes = p2[1];
                } 
               // Closes the header row and opens the body. The location header appears only with
               // locations enabled, and its tooltip names the user's location label.
               ApplicationHelper.appendHtml(resp,(baseUser.isLocationEnabled() ? ("<th  title=\"" + ApplicationHelper.translate(baseUser, baseUser.getLocationLabel()) + " -ID\" st=\"0\">" + ApplicationHelper.translate(baseUser, "LID") + "</th>") : "") + "</tr>" + "</thead>" + "<tbody>");

           }
           if (readMode == 2) {
               // The XML document opens with page navigation and the item label. Its closing data
               // tag is written only after the totals.
               ApplicationHelper.appendHtml(resp, "<data>" + ApplicationHelper.pageNavXml(baseUser, db, meta, query) + "<RawMaterialLabel>"+baseUser.getItemLabel()+"</RawMaterialLabel>");
               // custom fields
              if (alwaysShow ) {
                  // XML uses layout selector 51 rather than the HTML selector 52, so the two
                  // outputs can carry different custom fields.
                  String[][] p1 = ApplicationHelper.getCustFieldLayoutFor("rawmaterials", 51, null, request, resp, baseUser, db);
                  customFieldTitles = p1[0];
                  fieldTypes = p1[1];
              }
          }

           // resultCount counts rows on the current page only, reaching 1 on the first row. Mode 3
           // still advances it even though nothing is written.
           while (rm.next()) {
               resultCount++;
               // render data table row
               if (readMode == 1) {
                   String content ="";
                   // Each row carries mid "R_<ID>" and, when the material has a barcode, a barcode
                   // attribute plus an extra class "R_<barcode>". For example, ID 7 with barcode
                   // 500 gets class "link R_7  R_500". Clicking a row hands it to the picker.
                   ApplicationHelper.appendHtml(resp, "<tr onclick=\"pU.rawmaterialpicker.setSelectedValue_Hide(this)\"" + " barcode=\"" + (ApplicationHelper.isNotEmpty(rm.getString("BarcodeG")) ? ("R_" + ApplicationHelper.escapeHtml(rm.getString("BarcodeG"))) : "") + "\" "+" mid=\"R_" + ApplicationHelper.escapeHtml(rm.getString("ID")) + "\" "+" class=\"link R_" + ApplicationHelper.escapeHtml(rm.getString("ID")) + " " + (ApplicationHelper.isNotEmpty(rm.getString("BarcodeG")) ? (" R_" + ApplicationHelper.escapeHtml(rm.getString("BarcodeG"))) : "") + "\" " + ">" + "        \t\t <td>" + ApplicationHelper.escapeHtml(rm.getString("ID")) + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rm.getString("Name")) + "</td>"+"<td class=\"hide\">"+ (showSellingPrice==1? ApplicationHelper.formatMoney(rm.getDouble("Price"), baseUser.getCurrencyCode()):"")+"</td><td>"+ (showSellingPrice==1? ApplicationHelper.formatMoney(rm.getDouble("Price"), baseUser.getCurrencyCode()):"")+"</td>" + "<td>" + ApplicationHelper.escapeHtml(rm.getString("Measure")) + "</td>"+"<td class='hide'>" + ApplicationHelper.escapeHtml(rm.getString("MeasureC")) + "</td>"
                           + ((baseUser.getIntSetting("UseProductsAttributes") == 1) ? ("<td header=\"" + baseUser.getAttributeLabel() + "\">" + ApplicationHelper.escapeHtml(rm.getString("Category")) + "</td>") : ""));
                   // custom field columns
                  if (alwaysShow) {
                      // The loop bound comes from the titles array, and the types array is read at
                      // the same index, since both come from one layout.
                      int maxIterations = ApplicationHelper.countItems(customFieldTitles);

                      for (int i = 0; i < maxIterations; 
                      // update the iterator
                      i++) {
                           content = "";
                          // DATETIME values are reformatted with the user's date format and time
                          // zone. All other types are used as stored.
                          if (ApplicationHelper.isTypeOf(fieldTypes[i], "DATETIME")) {
                              content = ApplicationHelper.formatDateValue(baseUser.dateFormat, baseUser.getTimeZone(), rm.getString(customFieldTitles[i]));
                          } else {
                              content = rm.getString(customFieldTitles[i]);
                          }

                          // special rendering for boolean values
                          final String cellContent = content;
                          // cellContent keeps the unescaped value so the BOOL test compares the
                          // raw "1". Meanwhile content holds the HTML-escaped text used for every
                          // non-BOOL type.
                          content = ApplicationHelper.escapeHtml(cellContent);
                          // BOOL cells become icons: exactly "1" gives the check icon, and any
                          // other value gives the cross icon.
                          if (fieldTypes[i].equals("BOOL")) {
                              if (cellContent.equals("1")) {
                                  content = "<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                              } else {
                                  content = "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>";
                              }
                          }
                          ApplicationHelper.appendHtml(resp, "<td header=\"" + customFieldTitles[i] + "\" type=\"" + fieldTypes[i] + "\" >" + content + "" + "</td>");
                      }
                  }

                   // The location cell is blank when LocationID is 0 and shows the stored ID
                   // otherwise. The row is then closed.
                   ApplicationHelper.appendHtml(resp, (baseUser.isLocationEnabled() ? ("<td>" + (rm.getInt("LocationID") != 0 ? rm.getString("LocationID") : "") + "</td>") : "") + "</tr>");
               }

               // Each XML Result gets SN, its 1-based position on this page; for example, the
               // third row gets SN="3". It also carries the script name, the currency and the
               // escaped material fields.
               if (readMode == 2) {
                   // data columns
                   ApplicationHelper.appendHtml(resp, "<Result SN=\"" + resultCount + "\" " + "Scriptname=\"" + local + "\" " + "ID=\"" + rm.getString("ID") + "\" " + "Currency=\" " + baseUser.getCurrencyCode() + "  \" \n"+(showSellingPrice==1?("Price=\""+rm.getString("Price")+"\" "):"")  + "Name=\"" + ApplicationHelper.escapeXml(rm.getString("Name")) + "\" "

                   + "Measure=\"" + ApplicationHelper.escapeXml(rm.getString("Measure")) + "\" "

                   + "MeasureC=\"" + ApplicationHelper.escapeXml(rm.getString("MeasureC")) + "\" "

                   + "Barcode=\"" + ApplicationHelper.escapeHtml(rm.getString("BarcodeG")) + "\" "

                   + ">");

                   // custom field data columns
                  if (alwaysShow) {
                      // This mirrors the HTML custom-field loop without the BOOL icons. Each value
                      // is XML-escaped and wrapped in an AFD element named by its column and type.
                      int maxIterations2 = ApplicationHelper.countItems(customFieldTitles);

                      for (int j = 0; j <maxIterations2; 
                      // update the iterator
                      j++) {
                          String value = "";
                          if (ApplicationHelper.isTypeOf(fieldTypes[j], "DATETIME")) {
                              value = ApplicationHelper.formatDateValue(baseUser.dateFormat, baseUser.getTimeZone(), rm.getString(customFieldTitles[j]));
                          } else {
                              value = rm.getString(customFieldTitles[j]);
                          }
                          ApplicationHelper.appendHtml(resp, "<AFD header=\"" + customFieldTitles[j] + "\" type=\"" + fieldTypes[j] + "\">" + ApplicationHelper.escapeXml(value) + "</AFD>");
                      }
                  }
                   ApplicationHelper.appendHtml(resp, "</Result>\t");
               }
           }
           // The result set is closed once all rows are read, before the navigators and totals are
           // built.
           rm.close();

           if (readMode == 1) {
               // The table is closed first, then the page navigator and the totals line follow it.
               // The totals show resultCount, the rows on this page, so a page holding 20 rows
               // reports 20.
               ApplicationHelper.appendHtml(resp, "</tbody></table></div>");
               // page navigator
               ApplicationHelper.appendHtml(resp, ApplicationHelper.pageNavHtml(baseUser, db, meta, query));
               ApplicationHelper.appendHtml(resp, ApplicationHelper.buildTotalsHeader(baseUser, meta, ApplicationHelper.translate(baseUser, "Total") + " " + ApplicationHelper.translate(baseUser, "Records"), ApplicationHelper.formatCount(resultCount)));
           }

           // The XML totals carry the same page row count, and the data element opened before the
           // rows is closed here.
           if (readMode == 2) {
               // totals
               ApplicationHelper.appendHtml(resp, "<Totals TotalRawMaterials=\" " + ApplicationHelper.formatCount(resultCount) + "\"/>" + "</data>");
           }
           break;
       // Modes 4 and 5 append nothing, so the final render runs with an empty buffer.
       case 4:
       case 5:
           break;
       // Any other mode builds the picker page. The registration form is built only with privilege
       // 120, while the picker menu and search fields are built for everyone. The form's script
       // handles the create reply: when status is 1 it reads rawmaterialid, falling back to
       // transactionid if that is absent. With an id, it builds a row in the table's column
       // layout, prepends it, clicks it to select it, resets the form, and hides both the form and
       // the search panel.
       default:
           // Add new page
           if (baseUser.hasPrivilege(120)) {
               // scripts
               ApplicationHelper.appendHtml(resp, ""
                       + "<script> function showrawmaterialregpop()\n{ $('#rawmaterialregpop').show().next().hide();}\n" + "function hiderawmaterialregpop()\n{ $('#rawmaterialregpop').hide().next().show();}\n"
                       + "function rawmaterialcreateresetHandler()\n" + "{" + "var target=$('#" + local + "responsetarget');\n" + "var reply=target.find('reply');\n" + "var status=reply.attr('status')*1;\n" + "var nid='';\n" + "if(status===1) " + " nid=target.find(\"rawmaterialid\").attr(\"val\");\n"
                       + "if(nid==undefined) nid=target.find(\"transactionid\").attr(\"val\");\n" + "if(nid && nid!=''){" + "var tresponse='"+ "<tr onclick=\"pU.rawmaterialpicker.setSelectedValue_Hide(this)\""
                       +" barcode=\"'+($$$('"+ local + "BarcodeEntry')==''?'':'R_'+$$$('" + local + "BarcodeEntry'))+'\" "+" mid=\"R_'+nid+'\" "+" class=\"link R_'+nid+' '+($$$('"+ local + "BarcodeEntry')==''?'':'R_'+$$$('" + local + "BarcodeEntry'))+' trshown \" >" + "<td>'+nid+'</td>"
                       + "<td>'+$$$('rawmaterialpop_name')+'</td>"+"<td class=\"hide\"></td>" + "<td>'+$$$('" + local + "DCP')+'</td>" + "<td>'+$$$('rawmaterialpop_measure')+'</td>"+"<td class=\"hide\"></td>" + ((baseUser.getIntSetting("UseProductsAttributes") == 1) ? ("<td>'+$$$('" + local + "Category')+'</td>") : "") +(baseUser.isLocationEnabled()?("<td></td>"):"")+ "</tr>"
                       + "';\n" + "$('#rawmaterialpopcontents table tbody').prepend(tresponse);\n" + "$('#rawmaterialpopcontents table tbody tr').eq(0).click();" + "$$('" + local + "regeditform').reset();\n" + "hiderawmaterialregpop();\n"
                       + "$('#rawmaterialpopsearchform').parent().hide();" + "}\n" + "}\n" + "\t</script>           " + "<div id=\"" + "rawmaterialregpop\"  style='display:none; padding:10px; '>" + "<h4 class=\"underline\">"
                       + ApplicationHelper.translate(baseUser, "Quick") + " " + ApplicationHelper.translate(baseUser, baseUser.getItemLabel()) + " " + ApplicationHelper.translate(baseUser,"registration form") + "</h4>");
                   // These hidden fields make the form post with rpMode 4 to RawM_Create.jsp and
                   // name the script functions run on reply and after reset. The handler names
                   // must match the functions defined in the script above.
                   ApplicationHelper.writeHiddenFields(resp, baseUser, local, new String[] {"rpMode", "4", 
                                                                                     "resetHandler", "rawmaterialcreateresetHandler", 
                                                                                     "action",  "RawM_Create.jsp",
                                                                                     
                                                                                     "onpostformreset",
                                                                "hiderawmaterialregpop", "noofflinesubmition", "1"});
                   
                   ApplicationHelper.appendHtml(resp,"<div class=\"fixedscrolldiv\">");
                   
                   ApplicationHelper.writeHiddenInput(resp, baseUser, "frompopJS", "1");

                   // Leaving the name field loads checkentitynameexists.jsp with e=3 and the
                   // URI-encoded name. Its reply replaces the spinner inside the namecheck
                   // paragraph written just below.
                   ApplicationHelper.writeTextInput(resp, baseUser, true, ApplicationHelper.translate(baseUser, "Name"), 150, new String[] { "name", "Name", "value", "", "id", "rawmaterialpop_name",
                         "onblur","$('#" + local + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=3&n='+encodeURI(this.value))"});

                   ApplicationHelper.appendHtml(resp,"<p id='"+local+"namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 25px;'><p>");
                   
                   // The reset handler builds the new table row from several element ids:
                   // rawmaterialpop_name, rawmaterialpop_measure, <local>DCP, <local>BarcodeEntry
                   // and <local>Category. Renaming any of them changes that row.
                   ApplicationHelper.writeMeasureField(resp, baseUser, "Measure", "", ApplicationHelper.translate(baseUser, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)","rawmaterialpop_measure",5);

                   // default cost price
                   ApplicationHelper.writePriceField(resp, baseUser, "Price", "0", baseUser.getCurrencyCode(), ApplicationHelper.translate(baseUser, "Default Cost Price"), false, local, new String[] { "id", local + "DCP" });

                   ApplicationHelper.writeDecimalField(resp, baseUser, "ReOderLevel", "0", ApplicationHelper.translate(baseUser, "Default Reorder Level"), true);

                   // presetup form inputs
                   final String barcodeEntryHtml = "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  " + 
                           "type=\"text\" id=\"" + local + "BarcodeEntry\" />"
                           + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" " + 
                           "onclick=\"scanbrowser('" + local + "BarcodeEntry')\"/>"
                           + "<script> $('#" + local + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>" 
                           + "</div>";
                   
                   // The barcode input cancels the Enter key (key code 13) on press, down and up,
                   // so Enter in this field does not submit the form. The scan icon calls
                   // scanbrowser with this input's id.
                   ApplicationHelper.writeCustomHtmlField(resp, baseUser, ApplicationHelper.translate(baseUser, "Barcode"), barcodeEntryHtml);
                   

                   // The category block is always written, but is hidden when
                   // UseProductsAttributes is 0, so the Category input stays in the form either
                   // way.
                   ApplicationHelper.appendHtml(resp, "<div  style='" + (baseUser.getIntSetting("UseProductsAttributes") ==
                        0 ? "display:none" : "") + "'>");
                   String categories = "";
                   // Category suggestions are at most 50 active names joined by commas, with no
                   // leading separator. For example, rows A, B and C give "A,B,C", and no rows
                   // give an empty list.
                   QueryResult ras = db.query("select `Name` from `categories` where `Status`=1  limit 50");
                   while (ras.next()) {
                       if (categories.isEmpty()) {
                           categories += ras.getString("Name");
                       } else {
                           categories += "," + ras.getString("Name");
                       }
                   }
                   ras.close();
                   ApplicationHelper.writeCategoryField(resp, baseUser, "Category", "", baseUser.getAttributeLabel(), false, categories, ",", new String[] { "id", local + "Category" ,"maxlength","20"});
                   ApplicationHelper.appendHtml(resp, "</div>");
                   // edit form ends here
                   
                   ApplicationHelper.renderCustomFields("rawmaterials",1, null, request, resp, baseUser, db);
                   
                   ApplicationHelper.appendHtml(resp,"</div>");
                   
                   ApplicationHelper.writeFormButtons(resp, baseUser, local, ApplicationHelper.translate(baseUser, "Cancel/Reset"), ApplicationHelper.translate(baseUser, "Submit"));

                   ApplicationHelper.appendHtml(resp, "</div>");
               }
               // The picker menu gets an add-new link only with privilege 120. The link calls
               // showrawmaterialregpop, which shows the hidden form and hides the element after
               // it. The menu's id, rawmaterialpopsearchform, is the one whose parent the reset
               // handler hides.
               ApplicationHelper.writePopupPickerMenu(resp, baseUser, "rawmaterialpicker", "rawmaterialpop","RawM_PopJS.jsp",
                      (baseUser.hasPrivilege(120) ? "<a onclick=\"showrawmaterialregpop()\"><i class=\"fa fa-user-plus\"></i> " + ApplicationHelper.translate(baseUser, "Add new") + " " + ApplicationHelper.translate(baseUser, baseUser.getItemLabel()) + "</a>" : "" ) , new String[]{"id", "rawmaterialpopsearchform"});
              
              // When custom-field flag 22 is set, the search fields are split into two half-width
              // columns, with custom search fields in the second. Otherwise no wrapper divs are
              // written.
              final boolean displayOptionalSearchFileds = ApplicationHelper.isCustFieldFlagged("rawmaterials", 22, null, request, resp, baseUser, db);
              if ( displayOptionalSearchFileds  ) {
                  ApplicationHelper.appendHtml(resp, "<div class=\"col-xs-12 fixedscrolldiv\">" +
                                                         "<div class='addfieldsearchdivs col-sm-6'>");
              }

              // search filter fields
              ApplicationHelper.writeSearchField(resp, baseUser, "ID", ApplicationHelper.translate(baseUser, baseUser.getItemLabel()) + "-ID");
              // The search fields are named ID, Price and Name, matching the parameters the query
              // branch reads, so searching reloads through modes 1 to 3 with these filters.
              ApplicationHelper.writeSearchField(resp, baseUser, "Price", ApplicationHelper.translate(baseUser, "Price"));
              ApplicationHelper.writeSearchField(resp, baseUser, "Name", ApplicationHelper.translate(baseUser, "Name"));
              // categories
             if (baseUser.getIntSetting("UseProductsAttributes") == 1) {
                 ApplicationHelper.appendAttributeFields(resp, local, baseUser);
              }
             
             if(baseUser.isLocationEnabled()){
                 ApplicationHelper.writeSearchFilters(resp, baseUser);
             }
              if (displayOptionalSearchFileds) {
                  ApplicationHelper.appendHtml(resp, "</div><div class='addfieldsearchdivs col-sm-6' >");

                  ApplicationHelper.renderCustomFields("rawmaterials", 2, null, request, resp, baseUser, db);

                  ApplicationHelper.appendHtml(resp, "</div></div>");
              }
              ApplicationHelper.writePageFooter(resp, baseUser);
           break;
       }
       // render the page content
       ApplicationHelper.renderPage(request, response, db, baseUser, ApplicationHelper.translate(baseUser, ""), resp, readMode, 1);
   }

}
