/*
 * Serves the product registration form and saves what it submits. renderPage runs the session and
 * access checks first, then branches on rpMode: 1 to 3 add nothing, 4 and 5 save, and any other
 * value builds the form, whose hidden rpMode of 4 sends the submission back to the save branch.
 * Saving inserts a `products` row, then an extension row in `products_cust`, and can also add
 * zero-quantity `stocks` rows for each enabled warehouse. It then logs the action and leaves a
 * message on the session. Both branches append to one StringBuilder, which writePage outputs
 * together with the page title and rpMode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_Create", urlPatterns = {"/Prod_Create", "/Prod_Create.jsp"})
public class ProductCreateServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both checks run ahead of the mode switch, so showing the form and saving it pass through
        // the same session and access checks.
        ApplicationHelper.checkSession(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "94", true);
        // scriptName prefixes every generated element id, CSS class and JavaScript function name
        // below; the inline handlers and the script built later find their elements through that
        // prefix.
        String scriptName = ApplicationHelper.getScriptName(request);
        String formContent = "";

        StringBuilder html = new StringBuilder();;

        // The switch lists case 4 and 5 after default, so default catches every value outside 1 to
        // 5, including whatever getRpMode yields on a first visit.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                //show the page
                ApplicationHelper.appendHtml(html, " \n" + (session.getImportEnabled() == 1 ? "<p class=\"left\"><a    href=\"Prod_Create_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>" + ApplicationHelper.translateLabel(session, "Import Data ") + "</a></p> " : ""));

                // This hidden rpMode of 4 is what routes the posted form into the save branch.
                ApplicationHelper.appendHiddenInputs(html, session, scriptName, "rpMode", "4");
                // On blur the name is URI-encoded and sent to checkentitynameexists.jsp with e=1,
                // and the reply replaces a spinner in the namecheck paragraph. The reply is only
                // displayed and does not stop the form being sent. The 150-character limit matches
                // the Name length used by the import.
                ApplicationHelper.appendTextInputWithFlagMaxLength(html, session, true, ApplicationHelper.translateLabel(session, "Name"), 150, "name", "Name", "value", "", "onblur", "$('#" + scriptName + "namecheck').html('<i class=\\'fa fa-refresh fa-spin\\'></i> checking name').load('checkentitynameexists.jsp?e=1&n='+encodeURI(this.value))");
                ApplicationHelper.appendHtml(html, "<p id='" + scriptName + "namecheck' style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><p>");

                // Typing a unit copies it into every element with the UOM1 class. Those are the
                // left-hand label of the first conversion row and the "for 1 ..." spans in both
                // price labels.
                ApplicationHelper.appendTextInputWithFlagMaxLength(html, session, false, ApplicationHelper.translateLabel(session, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", 5, "name", "Measure", "value", "", "onchange", "$('."+scriptName+"UOM1').text(this.value)");
                // The link reveals the hidden conversion block and removes its own paragraph, so
                // it can be used only once.
                ApplicationHelper.appendHtml(html, "<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><a   onclick=\"$('#" + scriptName + "moreuom').show();$(this).parent().remove();\" >" + ApplicationHelper.translateLabel(session, "add More UOM") + "</a><p>");
                ApplicationHelper.appendHtml(html, "<div id=\"" + scriptName + "moreuom\" style='display:none'>");
                // The three rows are chained: each row's UOM_n input writes its value into the
                // UOM(n+1) span of the next row. For example, Measure G, 1000 and KG reads "1000 G
                // = 1 KG", and the second row then shows KG on its left. The save branch joins the
                // rows into MeasureC.
                ApplicationHelper.appendSection(html, session, "Unit of measure Conversions",
                         "<div class=\"form-group\"><input class=\"form-control2\"  name=\"UOMQTY_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"+scriptName+"UOM1'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('."+scriptName+"UOM2').text(this.value)\" />"
                        + "</div>"
                        
                        + "<div class=\"form-group\">"
                        + "<input class=\"form-control2\" name=\"UOMQTY_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"+scriptName+"UOM2'>G</span> = 1 "
                        + "<input class=\"form-control2\" name=\"UOM_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('."+scriptName+"UOM3').text(this.value)\" />"
                        + "</div>"
                        
                        + "<div class=\"form-group\">"
                                + "<input class=\"form-control2\" name=\"UOMQTY_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" /><span class='"+scriptName+"UOM3'>G</span> = 1 "
                                + "<input class=\"form-control2\" name=\"UOM_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />"
                        + "</div>"
                );
                
                ApplicationHelper.appendHtml(html, "</div>");
                
                // Leaving the cost field calls onupdateCP_SP, which recomputes the selling price
                // from cost and markup. The DCP, DPM and DSP ids given here are the ones that
                // script reads and writes.
                ApplicationHelper.appendPriceInput(html, session, "CPrice", "0", session.getCurrencyCode(), ApplicationHelper.translateLabel(session, "Default Cost Price (for 1 <span class='"+scriptName+"UOM1'></span>)"), false, scriptName, "id", scriptName + "DCP", "onblur", scriptName + "onupdateCP_SP()");
                ApplicationHelper.appendPercentInput(html, session, false, ApplicationHelper.translateLabel(session, "Percent Markup"), "type", "number", "name", "PMarkup", "value", "0", "id", scriptName + "DPM", "pattern", "[0-9]+", "min", "0", "step", "1", "onchange", scriptName + "onupdateCP_SP()");
                // Leaving the selling price field calls onupdateSP_PM, which works the other way
                // and recomputes the markup.
                ApplicationHelper.appendPriceInput(html, session, "Price", "0", session.getCurrencyCode(), ApplicationHelper.translateLabel(session, "Default Selling Price (for 1 <span class='"+scriptName+"UOM1'></span>)"), false, scriptName, "id", scriptName + "DSP", "onblur", scriptName + "onupdateSP_PM()");
                ApplicationHelper.appendReorderInput(html, session, "ReOderLevel", "0", ApplicationHelper.translateLabel(session, "Default Reorder Level"), true);

                // The checkbox exists only when TaxEnabled is 1. The save branch relies on the
                // same setting to decide what an absent box means.
                if (session.getIntSetting("TaxEnabled") == 1) {
                    ApplicationHelper.appendCheckboxWithOptions(html, session, "Taxable", "1", "0", true, ApplicationHelper.translateLabel(session, "Taxable"), null);
                }

                ApplicationHelper.appendTextareaInput(html, session, "Description", "", ApplicationHelper.translateLabel(session, "Description"), "htmleditable", false, "rows", "3");
                ApplicationHelper.appendSection(html, session, ApplicationHelper.translateLabel(session, "Barcode"),
                        "<div class=\"form-group\"><input name=\"Barcode\" class=\"form-control2\"  type=\"text\" id=\"" + scriptName + "BarcodeEntry\" maxlength=\"30\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptName + "BarcodeEntry')\"/>"
                        + "<script> $('#" + scriptName + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                        + "</div>"
                );
                ApplicationHelper.appendTextareaInput(html, session, "BarcodeVaried", "", ApplicationHelper.translateLabel(session, "Barcode Variations(seperated by comma)"), null, false, "rows", "3");

                // The free-quantity section is always written but carries the hide class when
                // BuyNXqtyGetNFree is 0. The save branch ignores its value unless the setting is
                // 1.
                ApplicationHelper.appendHtml(html, "<div class=\"" + (session.getIntSetting("BuyNXqtyGetNFree") == 0 ? "hide" : "") + "\">");

                // Changing either visible box rewrites the hidden NXgetNFree field as the first
                // box, a colon, then the second box. Buying 10 and getting 1 posts "10:1".
                ApplicationHelper.appendSection(html, session, ApplicationHelper.translateLabel(session, "Free quantity on purchase"),
                        "<div class=\"form-group\"><input id=\"" + scriptName + "NXgetNFree\" name=\"NXgetNFree\" type=\"hidden\" value=\"\"/>"
                        + "" + session.getCustomerName() + "'s " + ApplicationHelper.translateLabel(session, "buy") + ":"
                        + "<input id=\"" + scriptName + "NXgetNFree0\" class='form-control2 prevententerkey'  type=\"text\" size=\"5\"  value=\"\" onchange=\"$$('" + scriptName + "NXgetNFree').value=$$$('" + scriptName + "NXgetNFree0')+':'+$$$('" + scriptName + "NXgetNFree1')\"/>"
                        + " " + ApplicationHelper.translateLabel(session, "and gets") + "<input id=\"" + scriptName + "NXgetNFree1\"  class='form-control2 prevententerkey' type=\"text\" size=\"5\"  value=\"\" onchange=\"$$('" + scriptName + "NXgetNFree').value=$$$('" + scriptName + "NXgetNFree0')+':'+$$$('" + scriptName + "NXgetNFree1')\" /> " + ApplicationHelper.translateLabel(session, "FREE")
                        + "</div>"
                );

                ApplicationHelper.appendHtml(html, "</div>");

                // The wrapper is hidden and the pickers are omitted unless UseProductsAttributes
                // is 1. The save branch reads class, category and images only under the same
                // setting.
                ApplicationHelper.appendHtml(html, "<div id=\"" + scriptName + "productproperties\" style='" + (session.getIntSetting("UseProductsAttributes") == 1 ? "" : "display:none") + "'>");

                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendCategoryPicker(html, session, db, scriptName);
                    ApplicationHelper.appendClassPicker(html, session, db, scriptName);
                    ApplicationHelper.appendImagePicker(html, session, "imagepicker", "ThumbImage", "Thumbnail Image");
                    ApplicationHelper.appendImagePicker(html, session, "imagepicker", "Image1", "Image 1");
                    ApplicationHelper.appendImagePicker(html, session, "imagepicker", "Image2", "Image 2");
                    ApplicationHelper.appendImagePicker(html, session, "imagepicker", "Image3", "Image 3");
                    ApplicationHelper.appendImagePicker(html, session, "imagepicker", "Image4", "Image 4");
                }

                ApplicationHelper.appendHtml(html, "</div>");

                // onupdateCP_SP sets selling price to cost plus markup percent of cost, rounded to
                // 2 places. Cost 200 with markup 25 gives 200 + 50 = 250.00. onupdateSP_PM sets
                // markup to (selling − cost) / cost × 100, so selling 260 against cost 200 gives
                // 30.00. Both functions do nothing unless the current markup is above 0, so a zero
                // markup leaves both prices as typed.
                ApplicationHelper.appendHtml(html, "<script type=\"text/javascript\"> function " + scriptName + "onupdateCP_SP()\n"
                        + " {\n"
                        + "    var DPM=$$$('" + scriptName + "DPM')*1;\n"
                        + "    if(DPM>0)\n"
                        + "    {\n"
                        + "var newval=1*$$$('" + scriptName + "DCP') +((DPM/100)*$$$('" + scriptName + "DCP'));\n"
                        + "$$('" + scriptName + "DSP').value=todecimal(newval,2);\n"
                        + "    }\n"
                        + " }\n"
                        + " function " + scriptName + "onupdateSP_PM()\n"
                        + " {\n"
                        + "    var DPM=$$$('" + scriptName + "DPM')*1;\n"
                        + "    if(DPM>0)\n"
                        + "    {\n"
                        + "var newval=(($$$('" + scriptName + "DSP')-$$$('" + scriptName + "DCP'))/$$$('" + scriptName + "DCP'))*100;\n"
                        + "$$('" + scriptName + "DPM').value=todecimal(newval,2);\n"
                        + "    }\n"
                        + " }\n"
                        + "</script>");

                ApplicationHelper.renderCustomFields("products", 1, null, request, html, session, db);

                // The location picker starts at -1. On save, an empty location becomes "0", and
                // for stock creation "0" means all enabled warehouses.
                if (session.hasLocations()) {
                    ApplicationHelper.appendHtml(html, "<div class=\"callout callout-info\">"
                            + "<p>" + ApplicationHelper.translateLabel(session, "If the") + " " + session.getEntityName() + " " + ApplicationHelper.translateLabel(session, "is for a particular") + " " + session.getLocationName() + " " + ApplicationHelper.translateLabel(session, "then specify the") + " " + session.getLocationName() + "</p>"
                            + "</div>"
                    );
                    ApplicationHelper.appendLocationSelect(html, session, "", "-1");
                }
                // When this arrives as 1, the save branch adds one zero-quantity stock row for
                // each enabled warehouse in scope.
                ApplicationHelper.appendCheckboxWithOptions(html, session, "CreateStockRecord", "1", "0", false, ApplicationHelper.translateLabel(session, "Create empty stock records"), null);
                ApplicationHelper.appendSubmitButtons(html, session, scriptName);
                break;
            case 4:
            case 5:
                // postProcessHtml collects only the new-record marker. It is passed on after the
                // try block, so on failure an empty string goes through.
                StringBuilder postProcessHtml = new StringBuilder();

                try {
                    // Both calls sit inside the try, so anything they throw ends as a session
                    // error or an SQL log entry, and the page is still written.
                    ApplicationHelper.loadFormData(request, db, session);
                    ApplicationHelper.enforceRecordLimit(db, session, "`products`", session.getEntityName());

                    // Any non-empty frompopJS marks a popup caller. For such a caller the success
                    // message carries no links or picker-refresh script.
                    boolean fromPopup = ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "frompopJS"));
                    String Name = ApplicationHelper.getParam(request, "Name");
                    String Description = ApplicationHelper.getRawParam(request, "Description");
                    String Measure = ApplicationHelper.getParam(request, "Measure");
                    int ReOderLevel = ApplicationHelper.getIntParam(request, "ReOderLevel");
                    double Price = ApplicationHelper.getDoubleParam(request, "Price");
                    double CPrice = ApplicationHelper.getDoubleParam(request, "CPrice");
                    int PMarkup = ApplicationHelper.getIntParam(request, "PMarkup");
                    // A blank barcode becomes null and is stored as SQL NULL; anything else is
                    // trimmed and upper-cased, so " ab12 " is stored as "AB12".
                    String Barcode = ApplicationHelper.trimToNull(ApplicationHelper.getParam(request, "Barcode"));
                    if (Barcode != null) {
                        Barcode = Barcode.toUpperCase();
                    }
                    // A missing variations value is stored as an empty string rather than NULL.
                    String BarcodeVaried = ApplicationHelper.getParam(request, "BarcodeVaried");
                    if (BarcodeVaried == null) {
                        BarcodeVaried = "";
                    }

                    // The main unit is upper-cased, so "pcs" is stored as "PCS".
                    Measure = Measure.toUpperCase();
                    String MeasureC = "";
                    
                    int qty1=ApplicationHelper.getIntParam(request, "UOMQTY_1");
                    int qty2=ApplicationHelper.getIntParam(request, "UOMQTY_2");
                    int qty3=ApplicationHelper.getIntParam(request, "UOMQTY_3");
                    String unit1=ApplicationHelper.getParam(request, "UOM_1");
                    String unit2=ApplicationHelper.getParam(request, "UOM_2");
                    String unit3=ApplicationHelper.getParam(request, "UOM_3");
                    
                    // A row is kept only when its quantity is above 0 and its unit is non-empty.
                    // Rows 2 and 3 prepend a comma, so skipping row 1 leaves a leading comma, and
                    // that is why the result goes through trimSeparators with ','. Rows 1000/KG,
                    // 0/blank and 6/BOX build "1000_KG,6_BOX".
                    String unit_qtys="";
                    if(qty1>0&&ApplicationHelper.isNotEmpty(unit1)){unit_qtys+=qty1+"_"+unit1;};
                    if(qty2>0&&ApplicationHelper.isNotEmpty(unit2)){unit_qtys+=","+qty2+"_"+unit2;};
                    if(qty3>0&&ApplicationHelper.isNotEmpty(unit3)){unit_qtys+=","+qty3+"_"+unit3;};
                    
                    MeasureC = ApplicationHelper.trimSeparators(unit_qtys, ',');

                    // The location is read only for sessions with locations. Otherwise, or when
                    // the value is empty, it is "0", which is stored on the product and leaves the
                    // warehouse query unfiltered.
                    String LocationID = "";
                    if (session.hasLocations()) {
                        LocationID = ApplicationHelper.getLocationId(request, session, db, "-1");
                    }
                    if (ApplicationHelper.isEmpty(LocationID)) {
                        LocationID = "0";
                    }

                    // Taxable starts at "1". A value that isTrue accepts is stored as sent.
                    // Without one, it becomes "0" only when TaxEnabled is 1. With tax disabled,
                    // every product is stored as taxable "1".
                    String Taxable = "1";
                    if (ApplicationHelper.isTrue(ApplicationHelper.getParamOrNull(request, "Taxable"))) {
                        Taxable = ApplicationHelper.getParam(request, "Taxable");
                    } else if (session.getIntSetting("TaxEnabled") == 1) {
                        Taxable = "0";
                    }

                    // The free-quantity pair is read only when the feature is on; otherwise it
                    // stays empty and is stored as NULL.
                    String NXgetNFree = "";
                    if (session.getIntSetting("BuyNXqtyGetNFree") == 1) {
                        NXgetNFree = ApplicationHelper.getParam(request, "NXgetNFree");
                    }

                    // Class and category default to 1, and a 0 from the lookup helpers is also
                    // turned into 1. Either way the product never gets an ID of 0 for these.
                    int ClassID = 1;
                    int CategoryID = 1;

                    String ThumbImage = "";
                    String Image1 = "";
                    String Image2 = "";
                    String Image3 = "";
                    String Image4 = "";

                    if (session.getIntSetting("UseProductsAttributes") == 1) {
                        ClassID = ApplicationHelper.getOrCreateClassId(db, session, ApplicationHelper.getIntParam(request, "ClassID"), ApplicationHelper.getParam(request, "Class"));

                        if (ClassID == 0) {
                            ClassID = 1;
                        }

                        CategoryID = ApplicationHelper.getOrCreateCategoryId(db, session, ApplicationHelper.getIntParam(request, "CategoryID"), ApplicationHelper.getParam(request, "Category"));
                        if (CategoryID == 0) {
                            CategoryID = 1;
                        }
                        ThumbImage = ApplicationHelper.getParam(request, "ThumbImage");
                        String ThumbImageUrl = ApplicationHelper.getParam(request, "ThumbImageUrl");

                        // A picked thumbnail wins. Only when none was picked and a URL was given
                        // is the thumbnail replaced by what storeImageLocally returns.
                        if (ApplicationHelper.isEmpty(ThumbImage) && ApplicationHelper.isNotEmpty(ThumbImageUrl)) {
                            ThumbImage = ApplicationHelper.storeImageLocally(ThumbImageUrl, session, false);
                        }

                        Image1 = ApplicationHelper.getParam(request, "Image1");
                        Image2 = ApplicationHelper.getParam(request, "Image2");
                        Image3 = ApplicationHelper.getParam(request, "Image3");
                        Image4 = ApplicationHelper.getParam(request, "Image4");
                    }

                    String theQry = "";
                    // A ValidationException here is caught by the generic handler below, so the
                    // user sees its message through session.setError and no row is written.
                    if (ApplicationHelper.isEmpty(Name) || ApplicationHelper.isEmptyNumber(Price) || ApplicationHelper.isEmptyNumber(CPrice)) {
                        throw new ValidationException("Either " + session.getEntityName() + "'s Name, OR Price  not provided");
                    } else {
                        // This uses MySQL's INSERT … SET form. ID is NULL so the table assigns it,
                        // and Status is fixed at 1. Barcode and NXgetNFree become SQL NULL when
                        // absent; all other fields are quoted literals.
                        theQry = "INSERT INTO `products` set  `ID`=NULL,"
                                + "`Status`=1 ,`Taxable`='" + ApplicationHelper.escapeSql(Taxable) + "' "
                                + ",`Name`='" + Name + "'  "
                                + ",`Description`='" + ApplicationHelper.escapeSql(Description) + "'  "
                                + ",`Measure`='" + Measure + "'  "
                                + ",`MeasureC`='" + MeasureC + "'  "
                                + ",`Price`='" + Price + "' "
                                + ",`CPrice`='" + CPrice + "' "
                                + ",`PMarkup`='" + PMarkup + "' "
                                + ",`ReOderLevel`='" + ReOderLevel + "' "
                                + (Barcode == null ? ",`Barcode`=NULL" : ",`Barcode`='" + Barcode + "'")
                                + ",`BarcodeVaried`='" + BarcodeVaried + "'"
                                + ",`LocationID`='" + LocationID + "'"
                                + (session.getIntSetting("BuyNXqtyGetNFree") == 1 && !NXgetNFree.isEmpty() ? ",`NXgetNFree`= '" + NXgetNFree + "' " : ",`NXgetNFree`= NULL ")
                                + ",`ClassID`='" + ClassID + "'"
                                + ",`CategoryID`='" + CategoryID + "'"
                                + ",`ThumbImage`='" + ThumbImage + "'"
                                + ",`Image1`='" + Image1 + "'"
                                + ",`Image2`='" + Image2 + "'"
                                + ",`Image3`='" + Image3 + "'"
                                + ",`Image4`='" + Image4 + "'";

                        //save the new record
                        db.execute(theQry);
                        // newid keys everything that follows: the extension row, the stock rows,
                        // the activity log, the message links and the returned marker.
                        int newid = db.getLastInsertId();

                        //ext table
                        //save the custom details
                        db.execute("INSERT INTO `products_cust` (`__ID`) values (" + newid + " )");
                        theQry = "update `products_cust`  set ";
                        // The UPDATE runs only when the custom-field helper returns a non-empty
                        // SET segment. Otherwise the statement would have nothing between "set"
                        // and "where".
                        String set_qry_segment = ApplicationHelper.buildCustomFieldQuery("products", -2, null, request, html, session, db);
                        theQry += set_qry_segment;
                        theQry += " where `__ID`=" + newid;
                        if (ApplicationHelper.isNotEmpty(set_qry_segment)) {
                            db.execute(theQry);
                        }

                        if (ApplicationHelper.getIntParam(request, "CreateStockRecord") == 1) {
                            // Only enabled warehouses are used, and they are limited to the chosen
                            // location unless LocationID is "0".
                            String qry1 = "select `ID` from `warehouses` where `Enabled`=1";
                            if (!LocationID.equals("0")) {
                                qry1 += " and `LocationID`=" + LocationID;
                            }

                            QueryResult rs = db.query(qry1);
                            while (rs.next()) {
                                // Each stock row starts with 0 units, the form's cost and selling
                                // prices, Currency '0', ToGCRate 1, no LastSID or LastStockDate,
                                // the form's reorder level and SupplierID '1'.
                                String tQry2 = "INSERT INTO `stocks` ( `ID` , "
                                        + "`PID` , "
                                        + "`WID` , "
                                        + "`UnitsInStock` , "
                                        + "`UnitCostPrice` , "
                                        + "`SellingPrice` , "
                                        + "`Currency` , "
                                        + "`ToGCRate` , "
                                        + "`LastSID` , "
                                        + "`LastStockDate` , "
                                        + "`ReOderLevel`, "
                                        + "`SupplierID` "
                                        + ") VALUES ( NULL , '"
                                        + newid + "', "
                                        + "'" + rs.getString("ID") + "', "
                                        + "0, "
                                        + "" + CPrice + ", "
                                        + "" + Price + ", "
                                        + "'0', "
                                        + "1, "
                                        + "NULL, "
                                        + "NULL, "
                                        + "'" + ReOderLevel + "', "
                                        + "'1'"
                                        + " )";
                                db.execute(tQry2);
                            }
                            // The result set is closed only after every stock insert has run. If
                            // an insert throws, the catch blocks below take over.
                            rs.close();
                        }

                        // Logging happens only after every insert has succeeded; any earlier
                        // failure skips both log calls.
                        ApplicationHelper.logFormSubmission(request, db, session);
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Registered") + " " + ApplicationHelper.translate(session, session.getEntityName()) + " " + ApplicationHelper.translate(session, "with") + " ID:" + newid);


                        //notify the user

                        session.setMessage(session.getEntityName() + " " + ApplicationHelper.translateLabel(session, "with") + " ID: " + newid + "  " + ApplicationHelper.translateLabel(session, "registered")
                                + (!fromPopup ? ""
                                + ((session.getIntSetting("ProduceProducts") == 1) ? "<br/><a  href='ProdReq_Create.jsp?_durl=1&ProductID=" + newid + "' >" + ApplicationHelper.translateLabel(session, "Register") + " " + ApplicationHelper.translateLabel(session, "Production Requirements") + "</a>" : "")
                                + "<br/><a  href='Prod_ViewDetails.jsp?_durl=1&ID=" + newid + "' >" + ApplicationHelper.translateLabel(session, "View") + " " + session.getEntityName() + " " + ApplicationHelper.translateLabel(session, "Details") + "</a>"
                                + "<script> pU.refreshPop('productpicker');</script>"
                                : "")
                        );

                        // A popup session gets the new ID through appendTransactionId; otherwise a
                        // ProductID element carrying the ID is emitted for the post-processing
                        // step.
                        if (session.popup) {
                            ApplicationHelper.appendTransactionId(postProcessHtml, session, newid);
                        } else {
                            postProcessHtml.append("<ProductID val=\"" + newid + "\" />");
                        }
                    }
                } catch (SQLException ex) {

                    // SQL failures go to the connection's error log, tagged with getServletInfo().
                    // Every other exception, validation included, becomes the session error
                    // message.
                    ApplicationHelper.logSqlError(db.getErrorLog(), ex, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }
                //post-processing
                ApplicationHelper.appendPostProcessOutput(html, session, postProcessHtml.toString());
                break;
        }
        // writePage receives the rpMode, so it can tell a form view from a save result; the title
        // is "Register" followed by the entity name.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translateLabel(session, "Register") + " " + session.getEntityName(), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_Create";
    }
}
