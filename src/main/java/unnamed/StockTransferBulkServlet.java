/*
 * Serves a bulk raw-material stock transfer page. With rpMode 4 or 5 it processes a submitted
 * cart, and with any mode other than 1 to 5 it renders the form and its cart script. The browser
 * script packs each cart row into the ItemsData field. The server splits that field into triples
 * and checks each one against its stock record and the user's permissions. For each row it adds
 * the quantity to the destination warehouse's record for the same material, creating that record
 * if needed, then subtracts it from the source record and writes a transfer row. Every mode ends
 * in writePage.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet; the form built in the default branch posts to the .jsp
 * pattern.
 */
@WebServlet(name = "RawM_StockTransferBulk", urlPatterns = {"/RawM_StockTransferBulk", "/RawM_StockTransferBulk.jsp"})
public class StockTransferBulkServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, final UserSession session) {
        // Access and permission checks come before anything is read from the request or any branch
        // runs.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "132", true);
        // The script name is used as a prefix for every element ID and for the JavaScript
        // namespace pU.ps.<prefix>. This keeps the form's IDs and functions apart from those of
        // other pages loaded together.
        String prefix = ApplicationHelper.getScriptName(request);
        String missingJobId = "";

        StringBuilder html = new StringBuilder();
        // The form sets rpMode to 4 on submit, so a posted cart lands in case 4. A first visit
        // with no rpMode falls to the default branch and renders the form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
                break;
            case 2:

                break;

            case 3:

                break;

            case 4:
            case 5:
                // Collects extra reply content. It is filled only by appendStockUnits on success
                // and is passed to appendReply on every path, so it stays empty after a failure.
                StringBuilder res = new StringBuilder();
                try {
                    ApplicationHelper.initRequest(request, db, session);
                    // The field names read here match those the default branch writes:
                    // DateTransfered, WareHouseID and DestWareHouseID.
                    String datetransfred = ApplicationHelper.getDateValue(request, session, "DateTransfered");
                    String out_warehouseid = ApplicationHelper.getStringParam(request, "WareHouseID");
                    String in_warehouseid = ApplicationHelper.getStringParam(request, "DestWareHouseID");
                    // Every ValidationException thrown from here to the end of the loop is caught
                    // by the generic catch below. That catch turns the message into the session
                    // error message, so it never reaches the success path.
                    if (ApplicationHelper.isBlank(datetransfred)) {
                        throw new ValidationException("Date Transfered not provided");
                    }
                    if (ApplicationHelper.isBlank(in_warehouseid)) {
                        throw new ValidationException("Source " + session.getWarehouseLabel() + " not Selected");
                    }
                    // in_warehouseid is known to be non-blank here, so calling a method on it is
                    // valid. A null out_warehouseid simply compares unequal. The source used for
                    // each row is its stock record's WID, which is checked again at the per-row
                    // comparison further down.
                    if (in_warehouseid.equalsIgnoreCase(out_warehouseid)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Source and Destination") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "are the same"));
                    }
                    // the destination ID is placed into SQL text, so only numeric IDs are accepted
                    if (!in_warehouseid.matches("-?\\d+")) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Selected Destination") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "is not valid"));
                    }
                    // Users without permission 100 may only send stock to a warehouse whose
                    // LocationID equals their session location. For example, a user at location 3
                    // picking a warehouse at location 5 gets the "is not in your" error.
                    if (!session.hasPermission(100)) {
                        String sql = "select `LocationID` from `warehouses` where `ID`='" + in_warehouseid + "'";
                        QueryResult user_rs = db.executeQuery(sql);
                        user_rs.next();
                        if (user_rs.getInt("LocationID") != session.getLocationId()) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Selected Destination") + "  " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "is not in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()));
                        }
                    }

                    // The transaction starts only after all the request-level checks pass. Every
                    // update and insert in the loop below runs inside it.
                    db.beginTransaction();

                    // Accumulates the IDs reported after each transfer insert, as a
                    // comma-separated list.
                    String LastRID = null;

                    // ItemsData holds three lines per cart row: stock ID, unit multiplier, quantity
                    String[] datas = ApplicationHelper.splitByDelimiter("\n", ApplicationHelper.unescapeText(ApplicationHelper.getRawParam(request, "ItemsData")));
                    // The loop steps by three and reads datas[r_i + 1] and datas[r_i + 2], so the
                    // field count is expected to be a multiple of three.
                    int f_count = ApplicationHelper.getFieldCount(datas);

                    int line_count = 0;
                    for (int r_i = 0; r_i < f_count; r_i += 3) {

                        // Example: ItemsData "15\n12\n2" gives stock ID 15, multiplier 12 and
                        // quantity 2, so ktransferQty is 12 × 2 = 24.
                        String kstockid = ApplicationHelper.cleanValue(datas[r_i]);
                        int qty_multi = ApplicationHelper.parseIntSafe(ApplicationHelper.cleanValue(datas[r_i + 1]));
                        // A zero multiplier becomes 1, matching the script's rule that a zero unit
                        // multiplier counts as a single base unit.
                        if (qty_multi == 0) {
                            qty_multi = 1;
                        }
                        double ktransferQty = qty_multi * ApplicationHelper.parseDoubleSafe(ApplicationHelper.cleanValue(datas[r_i + 2]));

                        // A zero, negative or unparsable-to-positive quantity rejects the whole
                        // submission, not just this row.
                        if (ktransferQty <= 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Quantity to be transferred not provided"));
                        }

                        // the stock ID is placed into SQL text, so only numeric IDs are accepted
                        if (kstockid == null || !kstockid.matches("-?\\d+")) {
                            throw new ValidationException(ApplicationHelper.translate(session, "The specified stock record not found"));
                        }

                        Map<String, String> search_conditions = new HashMap<String, String>();
                        search_conditions.put("StockID", kstockid);
                        // Without permission 102 the stock lookup is restricted to the user's own
                        // location. A stock ID from another location then finds no row and fails
                        // at the blank-ID check below.
                        if (!session.hasPermission(102)) {
                            search_conditions.put("LocationID", session.getLocationId() + "");
                        }
                        // SqlBuilder receives the condition map and returns the rest of the query
                        // after SELECT. The row it yields supplies ID, RID, WID, UnitsInStock,
                        // ReOderLevel, cost and supplier fields used below.
                        String sql = "SELECT " + SqlBuilder.rawMaterialStockRecordQuery(search_conditions);

                        QueryResult stockRecordFullRow = db.executeQuery(sql);
                        stockRecordFullRow.next();

                        // A blank ID is how a missing stock record is detected after next().
                        if (ApplicationHelper.isBlank(stockRecordFullRow.getString("ID"))) {
                            throw new ValidationException(ApplicationHelper.translate(session, "The specified stock record not found"));
                        }
                        // Example: 30 units in stock and a transfer of 24 leave 6. A transfer of
                        // 35 would give -5 and be rejected with both figures in the message.
                        double remainingStock = stockRecordFullRow.getDouble("UnitsInStock") - ktransferQty;
                        if (remainingStock < 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "The specified stock-record does not have up to the specified quantity") + ":" + ktransferQty + " " + ApplicationHelper.translate(session, "for transfer. It has") + ": " + stockRecordFullRow.getString("UnitsInStock") + " " + ApplicationHelper.translate(session, "Units"));
                        }
                        remainingStock = stockRecordFullRow.getDouble("UnitsInStock") - ktransferQty;
                        // Continuing the example, 6 remaining against a re-order level of 10 sends
                        // notification type 42. This call runs before the same-warehouse check
                        // just below.
                        if (remainingStock < stockRecordFullRow.getInt("ReOderLevel")) {
                            ApplicationHelper.notifyUsers(session, db, 42, "Units in stock:" + remainingStock + " of Material-Stock-ID:" + stockRecordFullRow.getInt("ID") + " " + session.getItemLabel() + ": " + stockRecordFullRow.getString("RawMaterial") + " in " + session.getWarehouseLabel() + ": " + stockRecordFullRow.getString("WareHouse") + "  is now below re-order level:" + stockRecordFullRow.getInt("ReOderLevel"));
                        }


                        // Compares this row's own source warehouse with the destination. The
                        // earlier check only compared the source picked on the form.
                        if (ApplicationHelper.isSameId(stockRecordFullRow.getString("WID"), in_warehouseid)) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Source") + "  " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + ": " + stockRecordFullRow.getString("WareHouse") + " " + ApplicationHelper.translate(session, "is the same with destination") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()));
                        }

                        int facthasrecord = 0;
                        // Looks for a destination record holding the same material (RID) in the
                        // destination warehouse (WID). in_warehouseid has already been confirmed
                        // numeric.
                        sql = "select `ID`,`Currency` from `stocks_rawm` where `RID`=" + stockRecordFullRow.getString("RID") + " and `WID`=" + in_warehouseid + "";
                        QueryResult r = db.executeQuery(sql);
                        // Either branch leaves destStockId holding the destination stock
                        // record ID, and the transfer record stores it as DSID.
                        int destStockId;
                        // add to the destination stock record, creating it when it does not exist
                        try {
                            // The blank-ID check throws on purpose. Control then moves to the
                            // catch, which creates the destination record, so "no row" and "row
                            // found" both end with destStockId set.
                            r.next();
                            if (ApplicationHelper.isBlank(r.getString("ID"))) {
                                throw new ValidationException("No record found");
                            }
                            // When a destination record exists, its UnitsInStock grows by the
                            // transferred quantity. Example: 50 plus 24 gives 74.
                            sql = "UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`+" + ktransferQty + "";
                            destStockId = r.getInt("ID");
                            db.executeUpdate(sql + " WHERE `ID` =" + destStockId + " ");
                        } catch (Exception e) {
                            // The new destination record starts with the transferred quantity as
                            // its stock. It copies unit cost, currency, exchange rate, last stock
                            // date and supplier from the source record. LastSID is left NULL, and
                            // a blank LastStockDate becomes NULL rather than an empty string.
                            db.executeUpdate("INSERT INTO `stocks_rawm` ( `ID` , `RID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `SupplierID` ) VALUES ( " + "NULL" + " , '" + stockRecordFullRow.getString("RID") + "', " + "'" + in_warehouseid + "', " + "" + ktransferQty + ", " + "" + stockRecordFullRow.getDouble("UnitCostPrice") + ", " + "'" + stockRecordFullRow.getInt("Currency") + "', " + "" + stockRecordFullRow.getDouble("ToGCRate") + ", " + "NULL" + ", " + (ApplicationHelper.isBlank(stockRecordFullRow.getString("LastStockDate")) ? "NULL, " : "'" + stockRecordFullRow.getString("LastStockDate") + "', ") + "'" + stockRecordFullRow.getString("SupplierID") + "'" + " )");
                            // Takes the generated ID of the row just inserted, so the transfer
                            // record can point at the new destination record.
                            destStockId = db.getLastInsertId();
                        }
                        // The source is reduced only after the destination has been credited, and
                        // both run in the same transaction. The WHERE uses kstockid, which has
                        // already passed the numeric check.
                        db.executeUpdate("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + ktransferQty + " " + " WHERE `ID` =" + kstockid + " ");
                        // Records one transfer per cart row: source record (SSID), destination
                        // record (DSID), quantity, the user-entered transfer date, two UTC
                        // timestamps and the session user.
                        db.executeUpdate("INSERT INTO `stocktransfer_rawm` (`ID` ,`SSID` ,`DSID` ,`Qty` ,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`)VALUES (seq_next_val('stocktransfer_rawm')  , '" + kstockid + "'" + ", '" + destStockId + "'" + ", '" + ktransferQty + "'" + ", '" + datetransfred + "'" + ",UTC_TIMESTAMP() " + ",UTC_TIMESTAMP() " + ", '" + session.getUserId() + "'" + "   )   ");
                        int current_st_id = db.getNewId();
                        // Example: two rows reporting 17 and 18 give LastRID "17,18", which the
                        // log, notification and success message all show.
                        if (LastRID == null) {
                            LastRID = current_st_id + "";
                        } else {
                            LastRID = LastRID + "," + current_st_id;
                        }
                    }


                    // Reached only after every row is processed. A failure on any row skips this
                    // call and everything after it.
                    ApplicationHelper.finishRequest(request, db, session);
                    // A database error flagged on db is turned into a ValidationException so the
                    // generic catch reports it as the session error message.
                    if (!db.isOk()) {
                        throw new ValidationException(db.getErrorMessage());
                    }
                    // Log, notification type 29, success message and stock units all happen only
                    // after the whole cart was processed without an exception.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session, "Registered") + " " + session.getItemLabel() + "-" + ApplicationHelper.localize(session, "stock") + " " + ApplicationHelper.localize(session, "transfers") + " " + ApplicationHelper.localize(session, "with") + " ID:" + LastRID);

                    ApplicationHelper.notifyUsers(session, db, 29, ApplicationHelper.translate(session, "Registered") + " " + session.getItemLabel() + "-" + ApplicationHelper.localize(session, "stock") + " " + ApplicationHelper.localize(session, "transfers") + " " + ApplicationHelper.localize(session, "with") + " ID:" + LastRID);
                    session.setSuccessMessage(ApplicationHelper.translate(session, session.getItemLabel() + "-" + "Stock transfers with") + " IDs:" + LastRID + " " + ApplicationHelper.translate(session, "registered"));
                    ApplicationHelper.appendStockUnits(db, session, request, res);

                } catch (SQLException e) {
                    // SQL failures are passed to handleSqlError along with the servlet's info
                    // name, rather than becoming a plain error message.
                    ApplicationHelper.handleSqlError(db.getErrorWriter(), e, session, getServletInfo());
                } catch (Exception exception) {
                    // Covers ValidationException and any other failure; the exception's message
                    // becomes the session error message.
                    session.setErrorMessage(exception.getMessage());

                }
                // Runs on success and on failure alike, wrapping whatever res holds into the
                // reply.
                ApplicationHelper.appendReply(html, session, res.toString());


                break;
            default:
                // Pairs of attribute names and values. rpMode 4 routes the submit into the
                // processing case. The reset, validator and confirm-message entries name functions
                // that the script below defines under pU.ps.<prefix>.
                ApplicationHelper.writeFormAttributes(html, session, prefix, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + prefix + ".resetform", "action", "RawM_StockTransferBulk.jsp", "validator", "pU.ps." + prefix + ".Validate", "confirmmessage", "pU.ps." + prefix + ".confirmmessage"});

                // The field name DateTransfered is the one case 4 reads with getDateValue.
                ApplicationHelper.writeDateInput(html, session, "DateTransfered", "", "", ApplicationHelper.translate(session, "Date Transferred"), true);
                // Changing the source warehouse clears the cart through resetform0. It then copies
                // the chosen warehouse into the item popup's MaterialItemPopWareHouseID field and
                // submits the popup form, so the item picker reloads for the new source.
                ApplicationHelper.writeWarehousePickerField(html, session, "warehousepicker", "WareHouseID", "", ApplicationHelper.translate(session, "Source") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()), true, true, "", new String[]{
                            "onchangecallback",
                            "pU.ps." + prefix + ".resetform0();$$('MaterialItemPopWareHouseID').value=$$$('" + prefix + "WareHouseID');$('#materialstockitempop_form').submit();",
                            "id", prefix + "WareHouseID"});
                // The destination picker has no change callback; its value only matters to
                // Validate, updatecart and the server.
                ApplicationHelper.writeWarehousePickerField(html, session, "warehousepicker", "DestWareHouseID", "", ApplicationHelper.translate(session, "Destination") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()), true, true, "", new String[]{
                            "id", prefix + "DestWareHouseID"});

                // Pressing Enter in either box, or clicking the + button, calls
                // selectsearchstockid with the search and quantity inputs. The scan image fills
                // the search box through scanbrowser. The quantity starts at 1 when the
                // BarcodeScanner setting is 1.
                ApplicationHelper.appendSearchInput(html, session, ApplicationHelper.translate(session, "Barcode /StockID"), ("<div class=\"input-group\" >"
                        + "     <input size=\"6\"  type=\"text\" id=\"" + prefix + "SearchStockID\"  "
                        + " onkeypress=\"doonenter(event," + "function(){pU.ps." + prefix + ".selectsearchstockid($$('" + prefix + "SearchStockID'),$$('" + prefix + "Qtyf')); return false;})\" />"
                        + "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + prefix + "SearchStockID')\"/>"
                        + "     " + ApplicationHelper.translate(session, "Qty") + ": <input size=\"5\"  type=\"text\" id=\"" + prefix + "Qtyf\" value=\"" + (session.getIntSetting("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric \"  onkeypress=\"doonenter(event," + "function(){pU.ps." + prefix + ".selectsearchstockid($$('" + prefix + "SearchStockID'),$$('" + prefix + "Qtyf')); return false;})\" />"
                        + "<input type=\"button\"   value=\"+\" title=\"" + ApplicationHelper.translate(session, "Add to cart") + "\"  onclick=\"pU.ps." + prefix + ".selectsearchstockid($$('" + prefix + "SearchStockID'),$$('" + prefix + "Qtyf')); return false;\"/>"
                        + "</div>"
                + ""));


                // The header has five columns. Rows built by addcartrow add two hidden cells at
                // positions 5 and 6, holding the stock ID and a running row index.
                ApplicationHelper.appendHtml(html, "     \n<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">"
                        + "       <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + prefix + "SalesItems\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Description") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                        + "<th>" + ApplicationHelper.translate(session, "Units In Stock") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>"
                        + "</tbody>"
                        + "</table>"
                        + "</div>");
                // Validate sets Items to the table row count minus the header, including the
                // trailing blank row.
                ApplicationHelper.writeHiddenField(html, session, "Items", "", new String[]{"id", prefix + "Items"});
                // Validate fills this field with three newline-separated lines per filled row:
                // stock ID, unit multiplier and quantity. That is the layout case 4 splits and
                // walks in steps of three.
                ApplicationHelper.writeHiddenField(html, session, "ItemsData", "", new String[]{"id", prefix + "ItemsData"});

                // The button labels are passed in here; what each button does depends on
                // writeFormButtons together with the form attributes set above.
                ApplicationHelper.writeFormButtons(html, session, prefix, ApplicationHelper.translate(session, "Cancel"), ApplicationHelper.translate(session, "Do Transfer"));

                // Validate skips rows whose hidden stock ID cell is empty and rejects a submit
                // whose cart produces no data. It reads the multiplier from the unit select beside
                // the quantity input, falling back to 1 when the select is missing or 0.
                ApplicationHelper.appendHtml(html, "<script type=\"text/javascript\">");
                String _next_page = "";
                // The item popup picker is created once and reused when the page is reloaded. In
                // showmeasurecscaled the first option is the base unit with value 1, and each
                // later option multiplies the previous value. For example, base unit "pc" with mc
                // "12_Box,10_Carton" yields pc=1, Box=12 and Carton=120. In selectsearchstockid an
                // existing row with matching ssid or barcode R_<code> gets the quantity added.
                // Otherwise the active row takes the quantity and the matching popup row fills it
                // through updatecart.
                ApplicationHelper.appendHtml(html, "if(!pU[\"materialstockitempoppicker\"])"
                        + "        {"
                        + "        pU.createPopupPicker('materialstockitempoppicker','materialstockitempop','MaterialStockItemsPopJS.jsp',1,0,null);"
                        + "        }"
                        + "pU.ps." + (prefix) + ".activerow=null;\n"
                        + "\t  pU.ps." + (prefix) + ".confirmmessage=function()\n"
                        + "{\n"
                        + " return '" + ApplicationHelper.translate(session, "About to execute bulk stock transfer") + ".\\n" + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?';"
                        + "};\n"
                        + " pU.ps." + (prefix) + ".Validate=function()\n"
                        + "{\n"
                        + "\tif ($$$('" + prefix + "WareHouseID')==\"\" ) {alert('" + ApplicationHelper.translate(session, "Select the  source") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "');return false;}\n"
                        + "\tif ($$$('" + prefix + "DestWareHouseID')==\"\" ) {alert('" + ApplicationHelper.translate(session, "Select the  destination") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + "');return false;}\n"
                        + "\tif ($$$('" + prefix + "WareHouseID')==$$$('" + prefix + "DestWareHouseID')) {alert('" + ApplicationHelper.translate(session, "Source") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "and destination") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + ApplicationHelper.translate(session, "are the same") + "');return false;}\n"
                        + "\t\n"
                        + "\t\n"
                        + "\tvar items=  $(\"#" + prefix + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=items.length;\n"
                        + "\tvar itemsdata=\"\";\n"
                        + "\tvar i=1;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                        + "\t{\n"
                        + "\t\tvar sitem=$(items[i]).children();\n"
                        + "      if(sitem[5].innerHTML=='') continue;\n"
                        + "\n"
                        + "var qty_m=1;" + " try{qty_m=1*$(sitem[2]).children().eq(1).children().eq(0).val() ;}catch(exception){}" + " if(qty_m==0) qty_m=1;" + "\n"
                        + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                        + "\t\titemsdata+=\"\" + sitem[5].innerHTML+\"\\n\";\n"
                        + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"
                        + "\t\titemsdata+=\"\" + $(sitem[2]).children().eq(0).val() +\"\";\n"
                        + "\t}\n"
                        + "$$('" + prefix + "Items').value=(len-1);"
                        + "$$('" + prefix + "ItemsData').value=itemsdata;"
                        + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "the cart is empty") + "'); return false;}"
                        + "return true;"
                        + "}\n"
                        + "pU.ps." + (prefix) + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + (prefix) + ".activerow=$(td).parent();"
                        + "pU.materialstockitempoppicker.dpDiv.find('.materialstockitempoptable input.filter').eq(0).val('').keyup();"
                        + "pU.materialstockitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.materialstockitempoppicker.dpDiv.find('.materialstockitempoptable input.filter').eq(0).focus();"
                        + "};\n"
                        + "pU.ps." + (prefix) + ".selectsearchstockid=function(ele,qty)"
                        + "{\n"
                        + "var dat=filterAlphaNumeric(ele.value);\n"
                        + "dat=dat.toUpperCase();"
                        + " if(dat=='') {ele.focus();return;}"
                        + "if(qty.value=='') {alert('" + ApplicationHelper.translate(session, "Enter a quantity") + "');$('#" + prefix + "Qtyf').focus();return false;}"
                        + "var exists=$(\"tr[ssid='R_\"+dat+\"']\",$('#" + prefix + "SalesItems'));"
                        + "if(exists.length==0) "
                        + "exists=$(\"tr[barcode='R_\"+dat+\"']\",$('#" + prefix + "SalesItems'));"
                        + "if(exists.length>0) "
                        + "{"
                        + "  var qtyedito=exists.eq(0).children('td').eq(2).children().eq(0);"
                        + "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
                        + " qtyedito.change();"
                        + "} "
                        + "else{"
                        + "pU.ps." + (prefix) + ".activerow.children('td').eq(2).children().eq(0).val(qty.value);"
                        + "  var item=$('.materialstockitempoptable tr.R_'+dat);"
                        + "if(item.length>0) "
                        + "{"
                        + "pU.ps." + (prefix) + ".updatecart(null,item);"
                        + "} "
                        + "} "
                        + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                        + "ele.value='';\n"
                        + "ele.focus();\n"
                        + "};\n"
                        + " pU.ps." + (prefix) + ".showmeasurecscaled=function(active_element,m,mc)\n"
                        + "{\n"
                        + "active_element.text(m);        "
                        + "if(mc!=''){"
                        + "var MeasureC=mc.split(',');\n"
                        + "var  sele=\"<select style='max-width: 50px;' ><option value='1'>\"+m+\"</option>\";"
                        + " var qtym=1;"
                        + "for(i=0;i<MeasureC.length;i++)\n"
                        + "{"
                        + "var it=MeasureC[i].split('_');"
                        + "qtym*=it[0];"
                        + "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
                        + "}"
                        + "sele+='<select>';"
                        + "active_element.html(sele);"
                        + "}"
                        + "}\n"
                        + " pU.ps." + (prefix) + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + "\tif ($$$('" + prefix + "WareHouseID')==\"\") {alert('" + ApplicationHelper.translate(session, "Select the source") + " " + session.getWarehouseLabel() + "'); return;}\n"
                        + "\tif ($$$('" + prefix + "DestWareHouseID')==\"\") {alert('" + ApplicationHelper.translate(session, "Select a destination") + " " + session.getWarehouseLabel() + "'); return;}\n"
                        + "pU.ps." + (prefix) + ".activerow.attr('ssid',tr.attr('ssid'));\n"
                        + "pU.ps." + (prefix) + ".activerow.attr('barcode',tr.attr('barcode'));\n"
                        + "\t//update object\n"
                        + " var actrowc=pU.ps." + (prefix) + ".activerow.children('td');\n"
                        + " var datarowc=tr.children('td');\n"
                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
                        + "$(actrowc[2]).children().eq(0).attr('required','required');\n"
                        + "pU.ps." + (prefix) + ".showmeasurecscaled($(actrowc[2]).children().eq(1),datarowc[4].innerHTML,datarowc[5].innerHTML);\n"
                        + " actrowc[3].innerHTML=datarowc[2].innerHTML+' '+datarowc[4].innerHTML;//units in stock\n"
                        + " actrowc[5].innerHTML=datarowc[1].innerHTML;//StockID\n"
                        + "actrowc=datarowc=null;\n"
                        + "pU.ps." + (prefix) + ".addcartrow(false);"
                        + "}\n"
                        + " pU.ps." + (prefix) + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "\tvar len= $(\"#" + prefix + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(5).text();}catch(exception){}\n"//stockid
                        + "if( textval!=''){"
                        + "\t\n"
                        + " var rowlen=0;"
                        + " try{rowlen=1*$(\"#" + prefix + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"//i
                        + "  rowlen+=1;"
                        + "\t\n"
                        + "\t//construct object\n"
                        + " var cartitemid='" + prefix + "item_'+rowlen;"
                        + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + " cartitem +='<td>'+len+'</td>';//S/N\n"
                        + " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + (prefix) + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + (prefix) + ".updatecart\"/><span>" + ApplicationHelper.translate(session, "Click to select an item") + "</span></td>';//Description\n"
                        + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2  numeric\" errmsg=\"Enter the quantity \" value=\"\" /><span></span></td>';//Qty\n"
                        + " cartitem +='<td></td>';//Units in stock\n"
                        + " cartitem +='<td><a  onclick=\"pU.ps." + (prefix) + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + " cartitem +='<td class=\"hide\"></td>';//StockID\n"
                        + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n" + ""
                        + " cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + prefix + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + "$('.keydivfocused',$('#" + prefix + "invoiceform')).removeClass('keydivfocused');\n"
                        + "$('#'+cartitemid).children('td').eq(1).addClass('keydivfocused').prev().removeClass('keydivfocused');\n"
                        + " }\n"
                        + "\tpU.ps." + (prefix) + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + (prefix) + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + prefix + "item_\"+ind).remove();\n"
                        + "\t\n"
                        + "pU.ps." + (prefix) + ".addcartrow(false);"
                        + "\treturn false;\n"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + (prefix) + ".resetform0=function()\n"
                        + "{\n"
                        + "\t$(\" .item\",$(\"#" + prefix + "SalesItems\")).remove();\n"
                        + "pU.ps." + (prefix) + ".addcartrow();"
                        + "}\n"
                        + " pU.ps." + (prefix) + ".resetform=function()\n"
                        + "{\n"
                        + "\t//alert('called');\n"
                        + "\t$(\" .item\",$(\"#" + prefix + "SalesItems\")).remove();\n"
                        + "pU.ps." + (prefix) + ".addcartrow();"
                        + "  if($$('" + prefix + "DestWareHouseID'))    $$('" + prefix + "DestWareHouseID').value=''; \n"
                        + "};\n"
                        + " pU.ps." + (prefix) + ".sortcartitem=function()\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + prefix + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "      var $j=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + (prefix) + ".activerow=$(obj[len-1]);"
                        + "}\n"
                        + "pU.ps." + (prefix) + ".addcartrow();\n"
                        + "\t\t\t\t  </script> \n");
                // The script ends by calling addcartrow. That adds a new blank row only when the
                // last row already has a stock ID, or when only the header exists. Row IDs come
                // from the hidden index cell plus one, so they stay unique after deletions, while
                // sortcartitem renumbers S/N and makes the last row active.
                break;
        }
        // Every branch, including modes 1 to 3 with an empty body, ends here with the same
        // translated title.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Bulk") + " " + ApplicationHelper.translate(session, session.getWarehouseLabel()) + " " + session.getItemLabel() + "-" + ApplicationHelper.translate(session, "Stock Transfer"), html, rpMode);
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to handleSqlError when processing a cart fails with an SQL
        // error.
        return "RawM_StockTransferBulk";
    }

}
/**
 * Bulk Stock transfer to other warehouse
 */
