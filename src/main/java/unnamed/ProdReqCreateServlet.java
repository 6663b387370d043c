/*
 * Serves the page where a product's production requirements are registered: the raw materials and
 * other products, with quantities, needed to make a base quantity of that product. renderPage
 * branches on the rpMode parameter. Modes 4 and 5 validate the posted item list, flatten it into
 * four comma-separated columns and insert or, on a duplicate key, update a prodrequirements row.
 * Any mode outside 1 to 5 renders the entry form, pre-filled from the saved row when a ProductID
 * is passed, plus the browser script that builds the ItemsData text the submit branch parses.
 * sqlText and sqlTextList quote values spliced into the SQL strings.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns map here because the generated form posts to ProdReq_Create.jsp, so a submit
 * reaches this same servlet with rpMode set to 4.
 */
@WebServlet(name = "ProdReq_Create", urlPatterns = {"/ProdReq_Create", "/ProdReq_Create.jsp"})
public class ProdReqCreateServlet extends ApplicationServlet {



    // Builds the whole page body in one StringBuilder and hands it to ApplicationHelper.renderPage
    // at the end, so every branch, including the empty modes 1 to 3, produces a page through the
    // same call.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, 
            DbConnection dbConn, UserSession session) {


        // Access and module checks run before any parameter is read or any query is issued. The
        // module check takes the list "241,242", while saving and the form's editing parts further
        // down require "241" alone.
        ApplicationHelper.checkAccess(request, response, session, dbConn);
        ApplicationHelper.checkModulePrivilege(request, session, dbConn, "241,242", true);

        // scriptName prefixes every element id and names the per-page script object, so the ids
        // written in the HTML (for example scriptName+"SalesItems") and the selectors in the
        // generated script must use the same prefix.
        String scriptName = ApplicationHelper.getScriptName(request);
        String requestParams = "";

        StringBuilder text = new StringBuilder();
        // The form written in the default branch sends rpMode 4, which routes the post into the
        // save branch. Values 1 to 3 fall through with an empty body.
        int actionMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (actionMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4://submit
            case 5://submit
                // Saving needs privilege 241 in addition to the module check made above.
                ApplicationHelper.checkActionPrivilege(request, session, dbConn, "241", true);
                String pId = "";
                try {
                    // Runs before any posted value is read, so the reads below see the request in
                    // whatever state prepareRequest leaves it.
                    ApplicationHelper.prepareRequest(request, dbConn, session);
                    String productID = ApplicationHelper.getStringParam(request, "ProductID");
                    double baseQty = ApplicationHelper.getDoubleParam(request, "BaseQty");

                    //validations
                    if (ApplicationHelper.isEmpty(productID)) {
                        // Every ValidationException thrown in this block is caught by the generic
                        // catch below and shown as an error message, so nothing is written and no
                        // activity is logged.
                        throw new ValidationException(ApplicationHelper.localize(session, ("Product not Selected")));
                    }
                    // Only exactly zero is rejected here; any other value is written into both the
                    // insert and the update parts of the query.
                    if (baseQty == 0) {
                        throw new ValidationException(ApplicationHelper.localize(session, ("Base Quantity not Provided")));
                    }
                    // Each of the four lists gains a ",value" per accepted item, so IDs and
                    // quantities stay aligned by position. For example, raw materials 12 and 15
                    // give RIDs ",12,15" and their quantities ",3.5,1.0".
                    String items = "";
                    int len = 0;
                    String RIDs = "";
                    String RQtys = "";
                    String PIDs = "";
                    String PQtys = "";

                    items = ApplicationHelper.getStringParam(request, "Items");
                    // ItemsData holds three newline-separated lines per item, in the order the
                    // browser's Validate function writes them: ID, type, quantity. For example,
                    // "12\n2\n3.5\n7\n1\n2" is raw material 12 with quantity 3.5 followed by
                    // product 7 with quantity 2.
                    String[] itemsArray = ApplicationHelper.splitString("\n", ApplicationHelper.cleanText(ApplicationHelper.getRawParam(request, "ItemsData")));
                    len = ApplicationHelper.countItems(itemsArray);
                    // Steps by three so that i, i+1 and i+2 always address the ID, type and
                    // quantity lines of one item.
                    for (int i = 0; i < len; i = i + 3) {
                        String itemID = ApplicationHelper.trimValue(itemsArray[i]);
                        int type = ApplicationHelper.toInt(ApplicationHelper.trimValue(itemsArray[i + 1]));
                        double qty = ApplicationHelper.toDouble(ApplicationHelper.trimValue(itemsArray[i + 2]));
                        // Type 1 rows go to the product lists and type 2 rows to the raw-material
                        // lists. Any other type value matches neither branch and the item is
                        // dropped without an error.
                        if (type == 1) {
                            //1 - products
                            //2 - raw materials
                            if (qty == 0) {
                                throw new ValidationException(ApplicationHelper.localize(session, "Qty  not provided for  " + session.getProductLabel() + " ") + " ID: " + itemID);
                            }
                            // qty is a double, so Java's string concatenation writes it in double
                            // form: a posted "2" is stored as "2.0".
                            PQtys += "," + qty;
                            PIDs += "," + itemID;
                        }
                        if (type == 2) {
                            if (qty == 0) {
                                throw new ValidationException(ApplicationHelper.localize(session, "Qty  not provided for  " + session.getRawMaterialLabel() + " ") + " ID: " + itemID);
                            }
                            RQtys += "," + qty;
                            RIDs += "," + itemID;
                        }
                    }
                    // Each list starts with a comma left by the loop. stripComma is applied to all
                    // four with ',' so that the stored columns can be split on commas when the
                    // form branch reads them back.
                    RIDs = ApplicationHelper.stripComma(RIDs,',');
                    RQtys = ApplicationHelper.stripComma(RQtys,',');
                    PIDs = ApplicationHelper.stripComma(PIDs,',');
                    PQtys = ApplicationHelper.stripComma(PQtys,',');

                    // The ID lists are tested because an ID and its quantity are always appended
                    // together. A post whose items are all of unknown types therefore ends here as
                    // well.
                    if (ApplicationHelper.isEmpty(RIDs) && ApplicationHelper.isEmpty(PIDs)) {
                        throw new ValidationException(ApplicationHelper.localize(session, ("No item Provided")));
                    }

                    // ProductID appears only in the insert part, while the update part rewrites
                    // the four lists, BaseQty, UserID and DateTime. Saving again for the same key
                    // replaces the whole requirement list rather than merging into it. Text values
                    // pass through sqlText; baseQty and the user ID are concatenated as numbers.
                    String qry = "INSERT INTO `prodrequirements` set "
                            + "`ProductID`= '" + sqlText(productID) + "' "
                            + ",`BaseQty`='" + (baseQty) + "' "
                            + ",RIDs='" + sqlText(RIDs) + "' "
                            + ",RQtys='" + sqlText(RQtys) + "' "
                            + ",PIDs='" + sqlText(PIDs) + "' "
                            + ",PQtys='" + sqlText(PQtys) + "' "
                            + ",`UserID`='" + (session.getUserId()) + "' "
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + " ON DUPLICATE KEY UPDATE "
                            + "`BaseQty`='" + (baseQty) + "' "
                            + ",RIDs='" + sqlText(RIDs) + "' "
                            + ",RQtys='" + sqlText(RQtys) + "' "
                            + ",PIDs='" + sqlText(PIDs) + "' "
                            + ",PQtys='" + sqlText(PQtys) + "' "
                            + ",`UserID`='" + (session.getUserId()) + "' "
                            + ",`DateTime`=UTC_TIMESTAMP() "
                            + "";

                    // A result of zero affected rows is treated as a failed save. The
                    // ValidationException reaches the generic catch, so recordSubmission,
                    // logActivity and the success message are skipped.
                    int re = dbConn.executeUpdate(qry);
                    if (re == 0) {
                        throw new ValidationException(ApplicationHelper.localize(session, ("Production requirement Record could not be saved")));
                    }
                    // These three steps run only after the save reported affected rows, in this
                    // order: record the submission, log the activity, then queue the message for
                    // the user.
                    ApplicationHelper.recordSubmission(request, dbConn, session);
                    ApplicationHelper.logActivity(request, session, dbConn,
                            ApplicationHelper.localizeWord(session, ("Registered")) + " "
                            + ApplicationHelper.localizeWord(session, ("Production")) + " "
                            + ApplicationHelper.localizeWord(session, ("Requirement")) + " "
                            + ApplicationHelper.localizeWord(session, ("for")) + " "
                            + ApplicationHelper.localizeWord(session, session.getProductLabel()) + " ID:" + productID + "");
                    // The product ID is appended outside the localized text, as in the activity
                    // log line above.
                    session.addMessage(ApplicationHelper.localize(session, ("Production Requirement for " + session.getProductLabel() + "")) + " ID:" + productID + " " + ApplicationHelper.localize(session, ("registered")) + "");
                } catch (SQLException ex) {
                    // SQLException is caught before the general Exception, because the general
                    // clause would otherwise also take SQL errors. getServletInfo supplies the
                    // name passed along with the error.
                    ApplicationHelper.handleSqlError(dbConn.getConnection(), ex, session, this.getServletInfo());
                } catch (Exception ex) {
                    session.addErrorMessage(ex.getMessage());
                }
                //write reply here
                ApplicationHelper.appendReply(text, session, null);
                // appendReply turns the messages queued on the session by the try block, success
                // or error, into the reply text before the shared render call.
                break;
            // Any rpMode other than 1 to 5, including a request that sends no usable rpMode,
            // renders the form.
            default:
                // form
                if (session.hasPrivilege("241")) {
                    // The validator and onpostformreset entries name the Validate and resetform
                    // functions defined in the script below, so renaming either requires changing
                    // both places. rpMode 4 sends the post to the save branch.
                    ApplicationHelper.writeFormFields(text, session, scriptName, new String[] {
                        "rpMode", "4",
                        "onpostformreset", "pU.ps." + scriptName + ".resetform",
                        "action", "ProdReq_Create.jsp",
                        "validator", "pU.ps." + scriptName + ".Validate"
                    });
                }

                String prodPickerValue = "";
                String ProductID = "";
                // When a ProductID is passed, the product's name is looked up so that the picker
                // opens showing the name, and the saved requirements for that product are loaded
                // further down.
                if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "ProductID"))) {
                    ProductID = ApplicationHelper.getParamValue(request, "ProductID");
                    QueryResult prodRs = dbConn.executeQuery("select `Name` from `products` where `ID`='" + sqlText(ProductID) + "'");
                    prodRs.next();
                    prodPickerValue = prodRs.getString("Name");
                    prodRs.close();
                }
                // The picker's element id is scriptName+"ProductID". updatecart reads that id and
                // refuses to add items while it is empty.
                ApplicationHelper.writeProductPicker(text, session, "productpicker", "ProductID", ProductID,
                        ApplicationHelper.localize(session, session.getProductLabel()) +"-ID", true, true, prodPickerValue,
                        new String[] {
                            "id", (scriptName + ("ProductID"))
                        });
                ApplicationHelper.writeNumericField(text, session, "BaseQty", ApplicationHelper.getParamValue(request, "BaseQty") + "", ApplicationHelper.localize(session, ("Base Production Quantity")), scriptName + "BaseQty", true);
                // Items and ItemsData start empty. Validate fills them just before the form is
                // posted: Items with the table's row count minus the header, and ItemsData with
                // the three-line groups the save branch parses.
                ApplicationHelper.writeHiddenField(text, session, "Items", "", new String[] {
                    "id", (scriptName + ("Items"))
                });
                ApplicationHelper.writeHiddenField(text, session, "ItemsData", "", new String[] {
                    "id", (scriptName + ("ItemsData"))
                });

                //base items      
                ///clear object namespace        
                ApplicationHelper.writeRaw(text, (" <script> pU.ps." + (scriptName) + ".RIDS={};\n</script>")
                        + ("<script> pU.ps." + (scriptName) + ".PIDS={};\n</script>"));
                // Column order is a contract with the script: 0 S/N, 1 raw material, 2 product, 3
                // quantity input, 4 unit, 5 unit cost, 6 total cost, 7 delete link. Rows also
                // carry hidden cells 8 (item ID), 9 (type: 2 raw material, 1 product) and 10 (row
                // number). The product column is hidden when products are disabled for the
                // session.
                ApplicationHelper.writeRaw(text, "     \n"
                        + "      <hr class=\"clear\" width=\"100%\" />\n"
                        + "<div  class=\"scrolldiv table-responsive \">\n"
                        + "       <table  class=\"table table-condensed table-striped\"  id=\"" + (scriptName) + ("SalesItems\"  >") + ("\n")
                        + "       \t<tbody>" + ("\n")
                        + "<tr>" + ("\n")
                        + ("<th>" + (ApplicationHelper.localize(session, ("S/N"))) + ("</th>") + ("\n"))
                        + ("<th>" + (ApplicationHelper.localize(session, (session.getRawMaterialLabel()))) + ("</th>") + ("\n"))
                        + ("<th class='" + (((session.getProductsEnabled() == 0) ? ("hide") : (""))) + ("' >") + (ApplicationHelper.localize(session, (session.getProductLabel()))) + ("</th>") + ("  "))
                        + ("<th>" + (ApplicationHelper.localize(session, ("Qty"))) + ("</th>") + ("\n"))
                        + ("<th>" + (ApplicationHelper.localize(session, ("Unit Measure"))) + ("</th>") + ("\n"))
                        + ("<th>" + (ApplicationHelper.localize(session, ("Unit Cost"))) + ("</th>") + ("\n"))
                        + ("<th>" + (ApplicationHelper.localize(session, ("Total Cost"))) + ("</th>") + ("\n"))
                        + ("<th></th>") + ("\n")
                        + ("</tr>") + ("\n"));

                double total = 0;//running total cost of the listed items
                if (ApplicationHelper.hasValue(ProductID)) {//load the saved requirements of the selected product
                    // Loads the saved requirements for the selected product. If no row matches,
                    // the table keeps only its header and the script adds the first blank row.
                    QueryResult prodrequiredRs = dbConn.executeQuery("select * from `prodrequirements` where `ProductID`= '" + sqlText(ProductID) + "' ");
                    if (prodrequiredRs.next()) {

                        // ii numbers rows across both lists, so product rows continue after the
                        // raw-material rows. For example, two raw materials and one product give
                        // the ids item_1, item_2 and item_3. deletecartitem removes rows by this
                        // number, and addcartrow continues from the last row's hidden cell 10.
                        int ii = 0;
                        String rIDs = prodrequiredRs.getString("RIDs");
                        if (ApplicationHelper.hasValue(rIDs)) {
                            String rQtys = prodrequiredRs.getString("RQtys");
                            String[] rIDsArray = ApplicationHelper.splitString(",", rIDs);
                            String[] rQtysArray = ApplicationHelper.splitString(",", rQtys);
                            int len = ApplicationHelper.countItems(rIDsArray);
                            // The map pairs each ID with the quantity at the same position,
                            // because the IN query returns rows in database order, not list order.
                            // Any ID with no matching rawmaterials row is simply not shown.
                            Map<String, String> RQtysobj = new HashMap<>();
                            for (int i = 0; i < len; i++) {
                                RQtysobj.put(rIDsArray[i], rQtysArray[i]);
                            }
                            // sqlTextList quotes each stored ID, turning "12,15" into '12','15'.
                            QueryResult required = dbConn.executeQuery("select * from `rawmaterials` where `ID` in (" + sqlTextList(rIDs) + ")");
                            while (required.next()) {
                                // The line cost is the saved quantity times the material's Price.
                                // For example, quantity "2.5" at price 40 gives 100, which is also
                                // added to total.
                                double thisprice = ApplicationHelper.toDouble(RQtysobj.get(required.getString("ID"))) * (required.getDoubleValue("Price"));
                                ii++;
                                // Marking the ID in RIDS lets updatecart refuse to add the same
                                // material twice. The hidden cells hold the ID, type 2 and ii,
                                // which Validate and deletecartitem read back.
                                ApplicationHelper.writeRaw(text, "<script> pU.ps." + (scriptName) + ".RIDS['_" + (required.getString("ID")) + "']=1;</script>"
                                        + "<tr class=\"item\" id=\"" + (scriptName) + ("item_") + (ii) + ("\">")
                                        + "<td>" + (ii) + ("</td>") + ("")
                                        //item 1
                                        + "<td class=\"link \"  onclick=\"pU.ps." + (scriptName) + ".showItemSelector(this,2)\"> <input pstype=\"2\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + (scriptName) + ".updatecart\"/><span>" + ApplicationHelper.escapeHtml(required.getString("Name")) + ("</span></td>")
                                        //item 2
                                        + ("<td class=\"link " + (((session.getProductsEnabled() == 0) ? ("hide") : (""))) + "\"  onclick=\"pU.ps." + (scriptName) + ".showItemSelector(this,1)\"> <input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + (scriptName) + ".updatecart\"/><span></span></td>")
                                        //Qty
                                        + ("<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"" + (RQtysobj.get(required.getString("ID"))) + "\"  errmsg=\"Enter the Qty\" onchange=\"pU.ps." + (scriptName) + ".editQtyPrice(this)\" /></td>")
                                        + ("<td>" + (((ApplicationHelper.hasValue(required.getString("Measure"))) ? (" " + (required.getString("Measure"))) : (""))) + ("</td>")) + ("<td>" + (ApplicationHelper.formatPrice(required.getString("Price"))) + ("</td>"))
                                        + ("<td>" + (ApplicationHelper.formatNumber((thisprice))) + ("</td>"))
                                        + ("<td><a  onclick=\"pU.ps." + (scriptName) + ".deletecartitem(" + (ii) + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>") + ("\n")
                                        + ("<td class=\"hide\">" + (required.getString("ID")) + "</td>")
                                        + ("<td class=\"hide\">2</td>")
                                        + ("<td class=\"hide\">" + (ii) + ("</td>"))
                                        + ("</tr>\t") + ("\n"));
                                total += thisprice;
                            }
                            required.close();
                        }
                        // rIDs is reused for the product ID list. Products are costed from CPrice,
                        // where raw materials use Price.
                        rIDs = prodrequiredRs.getString("PIDs");
                        if (ApplicationHelper.hasValue(rIDs)) {
                            String pQtys = prodrequiredRs.getString("PQtys");
                            String[] rIDsArray = ApplicationHelper.splitString(",", rIDs);
                            String[] pQtysArray = ApplicationHelper.splitString(",", pQtys);
                            int len = ApplicationHelper.countItems(rIDsArray);
                            Map<String, String> pQtysobj = new HashMap<>();
                            for (int i = 0; i < len; i++) {
                                pQtysobj.put(rIDsArray[i], pQtysArray[i]);
                            }
                            QueryResult required = dbConn.executeQuery("select * from `products` where `ID` in (" + sqlTextList(rIDs) + ")");
                            while (required.next()) {
                                double thisprice = ApplicationHelper.toDouble(pQtysobj.get(required.getString("ID"))) * (required.getDoubleValue("CPrice"));
                                ii++;
                                // Same row layout as the raw-material rows, but the name goes in
                                // column 2, the hidden type cell is 1 and the ID is registered in
                                // PIDS.
                                ApplicationHelper.writeRaw(text, "<script> pU.ps." + (scriptName) + ".PIDS['_" + (required.getString("ID")) + "']=1;</script>"
                                        + "<tr class=\"item\" id=\"" + (scriptName) + ("item_") + (ii) + ("\">")
                                        + "<td>" + (ii) + ("</td>") + ("")
                                        //item 1
                                        + "<td class=\"link \"  onclick=\"pU.ps." + (scriptName) + ".showItemSelector(this,2)\"> <input pstype=\"2\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + (scriptName) + ".updatecart\"/><span></span></td>"
                                        //item 2
                                        + ("<td class=\"link " + (((session.getProductsEnabled() == 0) ? ("hide") : (""))) + "\"  onclick=\"pU.ps." + (scriptName) + ".showItemSelector(this,1)\"> <input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps." + (scriptName) + ".updatecart\"/><span>" + ApplicationHelper.escapeHtml(required.getString("Name")) + ("</span></td>"))
                                        //Qty
                                        + ("<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"" + (pQtysobj.get(required.getString("ID"))) + "\"  errmsg=\"Enter the Qty\" onchange=\"pU.ps." + (scriptName) + ".editQtyPrice(this)\" /></td>")
                                        + ("<td>" + (((ApplicationHelper.hasValue(required.getString("Measure"))) ? (" " + (required.getString("Measure"))) : (""))) + ("</td>")) + ("<td>" + (ApplicationHelper.formatPrice(required.getString("CPrice"))) + ("</td>"))
                                        + ("<td>" + (ApplicationHelper.formatNumber((thisprice))) + ("</td>"))
                                        + ("<td><a  onclick=\"pU.ps." + (scriptName) + ".deletecartitem(" + (ii) + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>") + ("\n")
                                        + ("<td class=\"hide\">" + (required.getString("ID")) + "</td>")
                                        + ("<td class=\"hide\">1</td>")
                                        + ("<td class=\"hide\">" + (ii) + ("</td>"))
                                        + ("</tr>\t") + ("\n"));
                                total += thisprice;
                            }
                            required.close();
                        }

                    }
                    // The requirements result is closed whether or not a row was found. The two
                    // inner results are closed right after their loops.
                    prodrequiredRs.close();
                }
                // Closes the table that the script later appends rows to and counts through.
                ApplicationHelper.writeRaw(text, ("</tbody>") + ("\n")
                        + ("</table>") + ("\n")
                        + ("</div>") + ("\n")
                        + ("<hr class=\"clear\" width=\"100%\" />"));
                //footer row
                ApplicationHelper.writeRaw(text, "<div class=\"col-sm-6 padding-lr-20\" >");
                ApplicationHelper.writeRaw(text, ("<div class=\"form-group no-margin-bottom\">")
                        + ApplicationHelper.localize(session, ("Total cost of")) + " Items " + ApplicationHelper.localize(session, ("needed")) + ("</div>"));
                ApplicationHelper.writeRaw(text, ("<div class=\"form-group\">"));
                // The server-side total seeds the read-only field. After any client-side edit,
                // calcTotal_Vat recomputes it by summing column 6 of every row.
                ApplicationHelper.writeAmountField(text, session, "TotalValue", ApplicationHelper.formatNumber(total), session.getCurrency(), true, scriptName, new String[] {
                    "id", (scriptName + ("Total")),
                    "readonly", "readonly"
                });
                ApplicationHelper.writeRaw(text, ("</div>"));
                ApplicationHelper.writeRaw(text, ("</div>"));

                ///scripts           
                if (session.hasPrivilege("241")) {
                    // The cart script is written only for users holding 241, matching the
                    // condition on the form fields above, so other users get a table without
                    // editing behaviour.
                    ApplicationHelper.writeRaw(text, "\n<script type=\"text/javascript\">\n");
                    String disabled = "";

                    // Validate walks the rows from index 1, skipping the header, ignores rows
                    // whose hidden ID cell is empty (the trailing blank row), and refuses to
                    // submit an empty cart. updatecart requires a selected product, rejects an ID
                    // already in RIDS or PIDS, releases the ID the row held before, then fills the
                    // unit, cost and hidden cells. calcTotal_Vat sums column 6 and then calls
                    // addcartrow, which appends a blank row only when the last row already holds
                    // an ID. The new row's number is the last row's cell 10 plus one: after
                    // deleting row 2 of 1, 2, 3, the next row is 4. The script ends by appending
                    // the first blank row.
                    ApplicationHelper.writeRaw(text, "if(!pU[\"" + ("rawmaterialpicker") + "\"])        {        pU.create_" + ("rawmaterialpicker") + "();\n"
                            + "        }"
                            + ((session.getProductsEnabled() != 0) ? ("if(!pU[\"" + ("productpicker") + "\"])        {        pU.create_" + ("productpicker") + "();\n        }") : (""))
                            + "pU.ps." + (scriptName) + ".activerow=null;\n"
                            + (" pU.ps." + (scriptName) + ".Validate=function()\n")
                            + ("{\n")
                            + ("\t\n")
                            + "\tvar items=  $(\"#" + (scriptName) + ("SalesItems\").find(\"tr\")\n")
                            + "\tvar len=items.length;\n"
                            + "\tvar itemsdata=\"\";\n"
                            + "\tvar i=1;\n"
                            + ("\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n")
                            + ("\t{\n")
                            + ("\t\tvar sitem=$(items[i]).children();\n")
                            + ("      if(sitem[8].innerHTML=='') continue;\n")
                            + ("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
                            + ("\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n")
                            + ("\t\titemsdata+=\"\" + sitem[9].innerHTML+\"\\n\";\n")
                            + ("\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\";\n")
                            + ("\t}\n")
                            + ("$$('" + (scriptName) + "Items').value=(len-1);")
                            + ("$$('" + (scriptName) + "ItemsData').value=itemsdata;")
                            + ("if(itemsdata=='') {alert('" + (ApplicationHelper.localize(session, ("the cart is empty"))) + "');" + (" return false;}"))
                            + "return true;"
                            + ("\t\n")
                            + ("}") + ("\n")
                
                            + ("pU.ps." + (scriptName) + ".showItemSelector=function(td,type)\n")
                            + ("{\n")
                            +("    if(type==1){")
                            + ("pU.ps." + (scriptName) + ".activerow=$(td).parent();"
                            + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).val('').keyup();"
                            + "pU.productpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                            + "pU.productpicker.dpDiv.find('.productpoptable input.filter').eq(1).focus();")
                            +("            }")
                            + ("else {")
                            + ("pU.ps." + (scriptName) + ".activerow=$(td).parent();"
                            + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).val('').keyup();"
                            + "pU.rawmaterialpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                            + "pU.rawmaterialpicker.dpDiv.find('.rawmpoptable input.filter').eq(1).focus();")
                            +("            }")
                            + ("};\n")
                            + (" pU.ps." + (scriptName) + ".updatecart=function(active_element,tr_)\n")
                            + ("{\n")
                            +"var tr=$(tr_);"
                            +"var type_=$(active_element).attr('pstype');"
                            + "\tif ($$$('" + (scriptName) + "ProductID')==\"\") {alert('" + (ApplicationHelper.localize(session, ("Select Product"))) + "'); return;}\n"
                            + "\t//update object\n"
                            + " var actrowc=pU.ps." + (scriptName) + ".activerow.children('td');\n"
                            + " var datarowc=tr.children('td');\n"
                            +"if(type_=='2') {\n"
                            + " var RID='_'+datarowc[0].innerHTML;"
                            +"if(pU.ps."+(scriptName)+".RIDS[RID]){"
                            + " alert('" + (ApplicationHelper.localize(session, ("Selected item is in the list already"))) + "'); return;}"
                            +"pU.ps." + (scriptName) + ".RIDS[RID]=1;\n"
                            +"        }\n"
                            +"if(type_=='1') {\n"
                            + " var PID='_'+datarowc[0].innerHTML;"
                            +"if(pU.ps."+(scriptName)+".PIDS[PID]){"
                            + " alert('" + (ApplicationHelper.localize(session, ("Selected item is in the list already"))) + "'); return;}"
                            +"pU.ps." + (scriptName) + ".PIDS[PID]=1;\n"
                            +"        }\n"     
                            
                            + "if(actrowc[8].innerHTML!=''){if(actrowc[9].innerHTML=='2') delete pU.ps." + (scriptName) + ".RIDS['_'+actrowc[8].innerHTML]; else delete pU.ps." + (scriptName) + ".PIDS['_'+actrowc[8].innerHTML];}\n"
                            + "actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML:'');        "
                            + "actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML:'');        "   
                            + "$(actrowc[3]).children().eq(0).attr('required','required');\n"
                            
                            + " actrowc[4].innerHTML=datarowc[4].innerHTML;//Unit of Measure\n"
                            + " actrowc[5].innerHTML=datarowc[3].innerHTML;//Unit Cost\n"
                            + " actrowc[6].innerHTML=format(filter($(actrowc[3]).children().eq(0).val())*filter(datarowc[3].innerHTML));//Total Cost\n"
                            + " actrowc[8].innerHTML=datarowc[0].innerHTML;//RawMaterialID OR ProductID\n"
                            +"actrowc[9].innerHTML=type_;\n"
                    
                            +"actrowc=datarowc=null;\n"                    
                            +"\tpU.ps." + (scriptName) + ".calcTotal_Vat();\n"
                            + ("}") + ("\n")
                            + (" pU.ps." + (scriptName) + ".addcartrow=function(fromblur)\n")
                            + ("{") + ("\n")
                            + "\tvar len= $(\"#" + (scriptName) + "SalesItems\").find(\"tr\").length;\n"
                            + ("var textval='1';") + ("\n")
                            + ("if(len>1) try{textval= $(\"#" + (scriptName) + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n")
                            + ("if( textval!=''){")
                            + ("\t\n")
                            
                            + " var rowlen=0;"
                            + " try{rowlen=1*$(\"#" + (scriptName) + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
                            + "   rowlen+=1;"
                            + ("\t\n")
                            + ("\t//construct object\n")
                            + " var cartitemid='" + (scriptName) + ("item_'+rowlen;")
                            + (" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n")
                            + (" cartitem +='<td>'+len+'</td>';//S/N\n")
                            //item 1
                            + (" cartitem +='<td class=\"link \"  onclick=\"pU.ps." + (scriptName) + ".showItemSelector(this,2)\"><input pstype=\"2\"  class=\"hidden-accessible\"  popupcallback=\"pU.ps." + (scriptName) + ".updatecart\"/><span>" + (ApplicationHelper.localize(session, ("Click to select"))) + " " + (session.getRawMaterialLabel()) + " " + (ApplicationHelper.localize(session, ("item"))) + ("</span></td>';//Material Description\n"))
                            //item 2
                            + (" cartitem +='<td class=\"link " + (((session.getProductsEnabled() == 0) ? ("hide") : (""))) + ("\"  onclick=\"pU.ps." + (scriptName) + ".showItemSelector(this,1)\"><input pstype=\"1\"  class=\"hidden-accessible\"  popupcallback=\"pU.ps." + (scriptName) + ".updatecart\"/><span>" + (ApplicationHelper.localize(session, ("Click to select"))) + " " + (session.getProductLabel()) + " " + (ApplicationHelper.localize(session, ("item"))) + ("</span></td>';//Product Description\n")))
                            + (" cartitem +='<td class=\" \" ><input class=\"inlineeditor2 \" errmsg=\"Enter the quantity required\" onchange=\"pU.ps." + (scriptName) + ".editQtyPrice(this)\" value=\"1\" /></td>';//Qty\n")
                            + (" cartitem +='<td></td>';//Unit of measure\n") + (" cartitem +='<td></td>';//Unit Cost\n") + (" cartitem +='<td></td>';//Total Cost\n")
                            + (" cartitem +='<td><a  onclick=\"pU.ps." + (scriptName) + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
                            + (" cartitem +='<td class=\"hide\"></td>';//RawMaterialID or productid\n")
                            + (" cartitem +='<td class=\"hide\"></td>';//type:2=m or 1=p\n")
                            + (" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n")
        
                            + " cartitem +='</tr>';\t\n"
                            + ("\t//inject into table object\n")
                            + "\t$(\"#" + (scriptName) + ("SalesItems\").append(cartitem);\n")
                            + ("cartitem=null;  ") + ("\n")
                            + (" }\n")
                            + "\tpU." + ("ps." + scriptName + ".sortcartitem") + "();\n"
                            + ("};\n")
                            + (" pU.ps." + (scriptName) + ".editQtyPrice=function(ele)\n")
                            + ("{\n")
                            + " var  actrowc=$(ele).parent().parent().children('td');\n"
                            + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                            + "   actrowc[6].innerHTML= format( tqty*filter(actrowc[5].innerHTML)) ;//Total\n"
                            + "\tpU.ps." + (scriptName) + ".calcTotal_Vat(true);\n"
                            + ("};\n")
                            + " pU.ps." + (scriptName) + ".calcTotal_Vat=function(fromblur)\n"
                            + ("{\n")
                            + "\tvar obj= $(\"#" + (scriptName) + ("SalesItems\").find(\"tr\")\n")
                            + "\tvar len=obj.length;\n"
                            + ("\tvar i=1;") + (" var Amount=0;\n")
                            + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                            + ("\t{\n")
                            + "\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
                            + ("\t}\n")
                            + "  $$('" + (scriptName) + "Total').value=Amount;\n"
                            + "$$('" + (scriptName) + "Total').value=format($$$('" + (scriptName) + "Total'));"
                            + "pU.ps." + (scriptName) + ".addcartrow(fromblur);"
                            + ("};\n")
                            + (" pU.ps." + (scriptName) + ".deletecartitem=function(ind)\n")
                            + ("{\n")
                            + "  var RID= $(\"#" + (scriptName) + "item_\"+ind).children().eq(8).text();\n"
                            + "  var RTYPE= $(\"#" + (scriptName) + "item_\"+ind).children().eq(9).text();\n"
                            
                            +"        if(RTYPE=='2') delete pU.ps." + (scriptName) + ".RIDS['_'+RID];\n"
                            +"        if(RTYPE=='1') delete pU.ps." + (scriptName) + ".PIDS['_'+RID];\n"
                            
                            + ("\t//delete item from table \n")
                            + "\t$(\"#" + (scriptName) + ("item_\"+ind).remove();\n")
                            + ("\t\n")
                            + "\tpU.ps." + (scriptName) + ".calcTotal_Vat();\n"
                            + ("\treturn false;\n")
                            + ("\t\n")
                            + ("};\n")
                            + (" pU.ps." + (scriptName) + ".resetform=function()\n")
                            + ("{\n")
                            + ("\t//alert('called');\n")
                            + ("\t$(\" .item\",$(\"#" + (scriptName) + ("SalesItems\")).remove();\n"))
                            + "\t$$('" + (scriptName) + ("BaseQty').value=\"\";\n")
                            + "\t$$('" + (scriptName) + ("ProductID').value=\"\";\n")
                            + "    pU.ps." + (scriptName) + ".RIDS={};\n"
                            + "    pU.ps." + (scriptName) + ".PIDS={};\n"
                            + "pU.ps." + (scriptName) + ".addcartrow();"
                            + ("};\n")
                            + (" pU.ps." + (scriptName) + ".sortcartitem=function()\n")
                            + ("{\n")
                            + ("//get number of children in SaleItems\n")
                            + "\tvar obj= $(\"#" + (scriptName) + ("SalesItems\").find(\"tr\")\n")
                            + "\tvar len=obj.length;\n"
                            + ("\tvar i=1;\n")
                            + ("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
                            + ("\t{\n")
                            + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                            + ("\t}\n")
                            + ("};\n")
                            + "pU." + ("ps." + scriptName + ".addcartrow") + "();\n"
                            + ("\t\t\t\t  </script> ") + ("\n"));
                    // Written after the raw script block, so the functions defined above already
                    // exist when it runs.
                    ApplicationHelper.writeScriptBlock(text, session, scriptName);
                }
                ///end scripts
                ApplicationHelper.writeRaw(text, ("  </div>") + ("\n"));
                break;
        }
        // The title and actionMode go to the shared renderer together with whatever text the
        // branch built, which is empty for modes 1 to 3.
        ApplicationHelper.renderPage(request, response, dbConn, session, ApplicationHelper.localize(session, ("Manage Production Requirements")), text, actionMode);
    }

    @Override
    public String getServletInfo() {
        // Also passed to handleSqlError as the name of the page where a SQL error occurred.
        return "ProdReq_Create";
    }

    // String.valueOf turns null into the text "null". Each backslash is doubled and each single
    // quote doubled, so a'b\c becomes a''b\\c inside the quoted literal.
    private static String sqlText(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
    }

    // Each comma-separated part is quoted through sqlText and the parts are rejoined with commas.
    // When no parts are counted, it returns '' so the generated IN ('') list stays valid SQL and
    // matches nothing.
    private static String sqlTextList(String csv) {
        String[] parts = ApplicationHelper.splitString(",", csv);
        int len = ApplicationHelper.countItems(parts);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('\'').append(sqlText(parts[i])).append('\'');
        }
        return sb.length() == 0 ? "''" : sb.toString();
    }

}
