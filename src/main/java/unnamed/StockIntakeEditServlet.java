/*
 * Handles the edit screen for one raw-material stock intake and the save that follows it. The
 * default mode loads the intake through the shared intake query, limited to editable rows and,
 * without permission 124, to the user's location, and renders a form that posts back with rpMode
 * 5. Modes 4 and 5 validate the posted fields and reload the intake the same way. Inside one
 * database transaction they then move the linked warehouse stock by the quantity difference,
 * update the batch and intake rows, and update the journal amount. Every mode ends by writing the
 * page with whatever was collected in sb.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakeEdit", value = {
	"/RawM_StockIntakeEdit",
	"/RawM_StockIntakeEdit.jsp"
})
public class StockIntakeEditServlet extends ApplicationServlet {

    // Runs the access and privilege checks first, then picks a branch from rpMode. Modes 1 to 3
    // add nothing to the page, modes 4 and 5 save, and any other value shows the edit form.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
		    // Both checks run before any parameter is read, so every mode, including the save,
		    // needs module privilege "222".
		    ApplicationHelper.checkAccess(request, response, session, conn);
        	ApplicationHelper.checkModulePrivilege(request, session, conn, "222",true);

        String scriptName = ApplicationHelper.getScriptName(request); String action = ""; StringBuilder sb = new StringBuilder();
                        // A request without rpMode takes the default branch and gets the form. The
                        // form's hidden field then sends 5, which drives the save path.
                        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
 	  switch (rpMode) {
 	  case 1:
 	  break;//case 1

                                case 2:
                                case 3:
        break;//case 3

        // Save path. Any exception inside the try becomes the session error rather than
        // propagating, so the page is still written at the end.
        case 4:
        case 5:
            try {
			// prepareRequest is called before any getter reads the posted values.
			ApplicationHelper.prepareRequest(request,conn,session);
                                    String bid=ApplicationHelper.getStringParam(request,"BatchID");
                                        String id = ApplicationHelper.getStringParam(request, "ID");
                                        String supplierId = ApplicationHelper.getStringParam(request, "SupplierID");
                                        requireNumeric(bid, "BatchID");
                                        requireNumeric(id, "ID");
                                        requireNumeric(supplierId, "SupplierID");
                    // The date is read through the session, and its text is later placed between
                    // quotes in three SQL updates, which is why it must pass the quote check.
                    String Purchased = ApplicationHelper.getDateIfPresent(request,session,"DatePurchased");
                                        requireQuotableText(Purchased, "DatePurchased");
                        // A zero quantity or unit cost is rejected further down, so an edit can
                        // never set an intake to zero units through this path.
                        double qty = ApplicationHelper.getDoubleParam(request, "Qty");
                        double unitcostPrice = ApplicationHelper.getDoubleParam(request, "UnitCostPrice");
                                    int currency = ApplicationHelper.getIntParam(request, "Currency");
                                    if(ApplicationHelper.isMissing(currency)){
                                        throw new ValidationException("Transaction Currency  not provided");
                                    }
                                    // The rate field name carries the currency code as a suffix.
                                    // For currency 3 the value comes from "ToGCRate3", so the form
                                    // must post one rate field per currency code.
                                    double toGCRate=ApplicationHelper.getDoubleParam(request, "ToGCRate"+currency);
                                    if(ApplicationHelper.isMissing(toGCRate)){
                                        throw new ValidationException("Conversion rate from Transaction's Currency to "+session.getLocationLabel()+" Currency  not provided");
                                    }
                                                if (qty == 0 || unitcostPrice == 0) {
                            throw new ValidationException("Either Qty Purchased or Unit Cost Price not provided");
                                                    }
                                                    
                     // These filters match the ones used when the form was built, so a record that
                     // could not be shown for editing cannot be saved either.
                     Map<String, String> filterParams1 = new HashMap<String, String>();
                     filterParams1.put("ID", id);
                                                filterParams1.put("Editable", "1");//only editable records may be changed
                                                 if(!session.hasPermission(124)){//without permission 124, limit to the user's location
                                                                        filterParams1.put("LocationID", session.getLocationId() + "");
                                                                    }

                     // The intake row found here supplies the old quantity, the batch ID, the raw
                     // material and the warehouse used by every later step.
                     QueryResult st = conn.query("SELECT " + SqlBuilder.rawMaterialIntakeQuery(session.getSetting("StockIntakeEditLimit"), filterParams1));
                     // The blank-ID case throws inside this try on purpose. That exception, and
                     // any failure from next or getString on an empty result, is caught below and
                     // replaced by a single "record not found" message.
                     try {
                            st.next();
                            if (ApplicationHelper.isBlank(st.getString("ID"))) {
                            throw new ValidationException("");
                            }
                    } catch (Exception ex) {
                    throw new ValidationException(ApplicationHelper.translate(session, session.getItemLabel()) + " " + session.getStockLabel() + " record:" + id + " not found");
                    }
                                                                // Everything from here to commitSession belongs to
                                                                // one transaction: the stock update, both intake
                                                                // updates and the journal change.
                                                                conn.startTransaction();//start db transaction
                                                                String SQL = "";
                                                                int throughEdit=0; int hasSameBatchDate=0;
                                                            //check if stock record exist before making changes
                             QueryResult stE = conn.query("select * from `stocks_rawm` where `RID`="+st.getInt("RawMaterialID")+" and `WID`="+st.getInt("WareHouseID")+" ");         
	     // The stock row is keyed by raw material and warehouse. Without it the intake has no
	     // stock balance to adjust, so the save stops before any update.
	     stE.next();
             if (ApplicationHelper.isBlank(stE.getString("ID"))) {
	     throw new ValidationException("The Associated Stock Record Not Found");
      }
                                                            // The stock row's LastSID is compared with this
                                                            // intake's ID. Only when they are equal does the
                                                            // update below also overwrite the stock's cost,
                                                            // currency, rate, last date and supplier.
                                                            int stockID=stE.getInt("ID");
                                                            if(ApplicationHelper.isSameValue(id,stE.getString("LastSID"))){
                                                                hasSameBatchDate=1;
                                                            }
                                                                // The quantity difference is worked out from the
                                                                // stored intake quantity, not from the current
                                                                // stock, so stock that is already sold only matters
                                                                // when reducing.
                                                                double oldQty=st.getDouble("Qty");
                                                                double inStock=stE.getDouble("UnitsInStock");
                                                                double newSoldStock=0;
                                                                double qtyChange=0, newQty=qty;
                                                                                by:
                                                                    for(int by=1;by<2;by++){
                                                                        // The loop body runs once with by equal to 1, so byt
                                                                        // starts at 1, meaning an unchanged quantity. The
                                                                        // comparison that follows switches it to 2 or 3.
                                                                        int byt=(by!=1?((by!=2?((by!=3?0:3)):2)):1);
                                                                        // Example: old 10 and new 15 choose case 2. Old 10
                                                                        // and new 4 choose case 3. Equal quantities keep
                                                                        // case 1.
                                                                        if(newQty>oldQty){
                                                                            byt=2;//do add
                                                                        }else if(newQty<oldQty){
                                                                            byt=3;//do subtract
                                                                        }

                                                                        // Only qtyChange reaches the SQL. It is 0, the
                                                                        // positive gain, or the negative cut.
                                                                        switch (byt) {
                                                                            case 1:
                                                                                {//still same qty, just update the intake
                                                                                    newSoldStock=inStock;
                                                                                    qtyChange=0;
                                                                                    break;
                                                                                }
                                                                            // Example: old 10, new 15 and 20 in stock give
                                                                            // qtyChange = +5, so UnitsInStock becomes 25.
                                                                            case 2:
                                                                                {//increase as newQty>oldQty, do instock=instock+(newQty-oldQty)
                                                                                    newSoldStock=inStock+(newQty-oldQty);
                                                                                    qtyChange=(newQty-oldQty);
                                                                                    break;
                                                                                }
                                                                            // A reduction is allowed only when the current stock
                                                                            // can absorb it, because the units already sold out
                                                                            // of this intake cannot be taken back.
                                                                            case 3:
                                                                                {//reduce the stocks
                                                                                    double diff=oldQty-newQty;
                                                                                                    // Example: old 10, new 4, so diff = 6. With 8 in
                                                                                                    // stock, 8 - 6 = 2, which is not negative, so
                                                                                                    // qtyChange = -6. With 3 in stock, 3 - 6 = -3 and
                                                                                                    // the branch below runs.
                                                                                                    if((inStock-diff)>=0){
                                                                                                                    inStock=inStock-diff;
                                                                                                                     newSoldStock=inStock;
                                                                                                                     qtyChange=-(diff);
                                                                                                                     }else{
                                                                                                                            // This is a plain Exception, not a
                                                                                                                            // ValidationException. The general catch still shows
                                                                                                                            // its message, and the message includes the value of
                                                                                                                            // inStock - diff, for example -3.
                                                                                                                            throw new Exception("\nREASON\n "+ApplicationHelper.formatNumber(inStock-diff)+" unit(s) of the product registerd by this "+session.getItemLabel()+" Stock "+session.getStockLabel()+" has been sold and thus "+session.getItemLabel()+" Stock"+session.getStockLabel()+" can not be Updated");
                                                                                    }
                                                                                    break;
                                                                                }
                                                                        }
                                                                        // The labelled break leaves the single-pass loop
                                                                        // straight after the switch.
                                                                        break by;
                                                                    }
                                                                            
                                                // The change is applied relative to the stored
                                                // UnitsInStock in SQL, rather than by writing a
                                                // computed total back to the row.
                                                SQL="UPDATE `stocks_rawm` SET `UnitsInStock` =`UnitsInStock`+("+qtyChange+"),";
                                                    // Extra cost and supplier fields are set on the
                                                    // stock row only when this intake is the one
                                                    // recorded as its latest.
                                                    if(hasSameBatchDate!=0){
                                                        SQL+= "`UnitCostPrice` = "+unitcostPrice+","
                                                                        + "`Currency` = '"+currency+"',"
                                                                        + "`ToGCRate` = "+toGCRate+","
                                                                        + "`LastStockDate` = '"+Purchased+"',"
                                                                        + "`SupplierID` = "+supplierId+" ";
                                                    }
                                                    // Without the extra fields, the statement ends in
                                                    // "+(qtyChange)," and the trailing comma must go
                                                    // before the WHERE clause is added.
                                                    SQL=ApplicationHelper.removeTrailingComma(SQL,',');
                                                SQL+=" WHERE `ID` ="+stockID+" ";
                                                conn.executeUpdate(SQL);
                                                // Supplier, purchase date, currency and rate are
                                                // stored on the batch row, which is located through
                                                // the BatchID read from the intake row, not the
                                                // posted one.
                                                SQL="UPDATE `stockintakes_rawm_b` SET `SupplierID` = "+supplierId+","
                                                    + "`DatePurchased` = '"+Purchased+"',"
                                                    + "`Currency` = '"+currency+"',"
                                                    + "`ToGCRate` = "+toGCRate+""
                                                    + " WHERE `ID_` ="+st.getInt("BatchID")+" ";
                                                        conn.executeUpdate(SQL);
                                                // The intake row itself keeps only the quantity and
                                                // unit cost.
                                                SQL="UPDATE `stockintakes_rawm` SET `Qty` = "+qty+","
                                                    + "`UnitCostPrice` = "+unitcostPrice+""
                                                    + " WHERE `ID` ="+id+" ";
                                                        conn.executeUpdate(SQL);
                                                        // The journal amount is converted to the group
                                                        // currency. For example, 10 units × 2.5 × rate 1.5 =
                                                        // 37.5 is stored for this intake ID together with
                                                        // the purchase date.
                                                        AccountingUtil.updateJournalAmount(conn, session, ApplicationHelper.parseId(id), 16, qty*unitcostPrice*toGCRate, Purchased);
                                                                // The commit comes only after all four changes. A
                                                                // failure reported by the connection after this call
                                                                // is turned into a validation error.
                                                                ApplicationHelper.commitSession(request, conn, session);
                                                        if (!conn.isOk()) {
                            throw new ValidationException(conn.getError());
                                                        }
                                                                                     
                                                    //now log and send response
                            ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.localize(session, "Updated") + " " + ApplicationHelper.localize(session, session.getItemLabel()) + " " + session.getStockLabel() + " "+ApplicationHelper.localize(session,"with")+" ID:" + id);
                            // Logging, user notification and the success message happen only after
                            // the commit path has completed without an exception.
                            ApplicationHelper.notifyUsers(session, conn, 27, ApplicationHelper.localize(session, "Updated") + " " + ApplicationHelper.localize(session, session.getItemLabel()) + " " + session.getStockLabel() + " "+ApplicationHelper.localize(session,"with")+" ID:" + id);
                                                    session.setMessage(session.getItemLabel() + " " + session.getStockLabel() + " with ID: '" + id + "'  Updated");
                                                    st.close();
                    
            } catch (SQLException e) {
				// A SQLException is logged through the helper and sets no session error here.
				ApplicationHelper.logError(conn.getConnection(), e, session, getServletInfo());
			} catch (Exception e) {
                // Validation and stock-shortage messages reach the user through the session error.
                session.setError(e.getMessage());
			}
            // After a save attempt the reply built from the session goes into the page body
            // instead of the form.
            ApplicationHelper.appendReply(sb, session, null);
        break;//case 5

		// Form mode. The ID is required, and the same editable and location filters as the save
		// path decide which record can be shown.
		default:
        

			String id = ApplicationHelper.getRequiredParam(request, "ID");
                                    //fetch for edit
            Map<String, String> filterParams = new HashMap<String, String>();
            filterParams.put("ID", id);
                                                                    filterParams.put("Editable", "1");//only editable records may be changed
                                                                    if(!session.hasPermission(124)){//without permission 124, limit to the user's location
                                                                        filterParams.put("LocationID", session.getLocationId() + "");
                                                                    }
            // Only the first row is used. When no row matches, the record-not-found error is shown
            // instead of the form.
            QueryResult uR = conn.query("SELECT " + SqlBuilder.rawMaterialIntakeQuery(session.getSetting("StockIntakeEditLimit"), filterParams));


            if (uR.next()) {//row pointer not moved yet, call next() once to set it                    
            //editform starts
                    ApplicationHelper.appendHiddenParams(sb, session, scriptName, new String[]{"rpMode", "5"});
                    ApplicationHelper.appendTextField(sb, session, "ID", uR.getString("ID"), "Stock-"+session.getStockLabel()+" ID");
                                                ApplicationHelper.appendTextField(sb, session, "BatchID", uR.getString("BatchID"), "Batch ID");
                                        ApplicationHelper.appendTextField(sb, session, "BatchRefNo", uR.getString("BatchRefNo"), ApplicationHelper.translate(session, "Batch/Ref-No"));
                                                // The purchase date field gets a value formatted
                                                // from DatePurchased together with DateRegistered_,
                                                // and a second value made from the registration date
                                                // alone.
                                                ApplicationHelper.appendDateField(sb, session, "DatePurchased", ApplicationHelper.formatDateValue(session.timeZone,uR.getString("DatePurchased"),uR.getString("DateRegistered_")), ApplicationHelper.formatDateOnly(session.timeZone, uR.getString("DateRegistered_")), "Date Purchased", true);
                                                ApplicationHelper.appendPicker(sb, session, "supplierpicker", "SupplierID", uR.getString("SupplierID"), session.getSupplierLabel(), uR.getString("Supplier"));
                                    ApplicationHelper.appendTextField(sb, session, "RawMaterialID", uR.getString("RawMaterialID"), session.getItemLabel() + " ID");
				    ApplicationHelper.appendTextField(sb, session, "", uR.getString("RawMaterial"), session.getItemLabel());
				    ApplicationHelper.appendTextField(sb, session, "WareHouseID", uR.getString("WareHouseID"), session.getWarehouseLabel() + " ID");
                                    ApplicationHelper.appendTextField(sb, session, "", uR.getString("WareHouse") + " / " + uR.getString("OfficeLocation"), session.getWarehouseLabel());
                                    // The currency selector and the rate field are filled from the
                                    // stored currency and rate. Their field names must match the
                                    // "ToGCRate"+currency lookup used when saving.
                                    ApplicationHelper.writeCurrencyAmount(sb, session, scriptName, uR.getInt("Currency"), uR.getFloat("ToGCRate"), true , true);
                                        ApplicationHelper.writeToGcRateValue(sb, session, scriptName, uR.getInt("Currency"), uR.getFloat("ToGCRate"));
				    // Quantity and unit cost are shown rounded to two decimals, so the saved
				    // values are the rounded ones unless the user changes them.
				    ApplicationHelper.appendNumberRow(sb, session, "Qty", ApplicationHelper.formatDecimal(uR.getDouble("Qty"), 2), ApplicationHelper.translate(session, "Quantity Purchased"), true);
                                                ApplicationHelper.appendPriceRow(sb, session, "UnitCostPrice", ApplicationHelper.formatDecimal(uR.getDouble("UnitCostPrice"), 2), session.getCurrencySymbol(uR.getInt("Currency")), ApplicationHelper.translate(session, "Unit Cost Price"), true,scriptName);
                                                        // The raw material and warehouse are shown as plain
                                                        // fields and are never part of the save, which is
                                                        // why the note tells the user to delete the intake
                                                        // to correct them.
                                                        ApplicationHelper.appendRaw(sb,"<div class=\"callout callout-info \">If you registered the intake to a wrong "+session.getItemLabel()+", then you may have to delete the "+session.getItemLabel()+" "+session.getStockLabel()+" it self"
                                                                +"<br/>If you registered the "+session.getItemLabel()+" Stock to a wrong "+session.getWarehouseLabel()+", then you may have to delete the "+session.getItemLabel()+" "+session.getStockLabel()+" it self"
                                                                + "</div>");
                    ApplicationHelper.appendFooter(sb, session, scriptName);
            //editform ends

            }//end of        if (uR.next())
            else{
                // The result set is closed whether or not a row was found.
                session.setError(ApplicationHelper.translate(session, "Record") + "  " + ApplicationHelper.translate(session, "not found"));
            }
            uR.close();

        }//end of switch request

			// Every mode ends here. The page title is built from the item and stock labels, and sb
			// holds the form, the save reply or nothing.
			ApplicationHelper.writePage(request, response, conn, session,
                 ApplicationHelper.translate(session, "Edit Specified " + session.getItemLabel()+" "+session.getStockLabel() + ""), sb, rpMode);
		
	}

	// Returns the name that is also passed as the source when SQL errors are logged.
	@Override
	public String getServletInfo() {
		return "RawM_StockIntakeEdit";
	}

	// these values are written unquoted into SQL, so only numeric text may pass
	private static void requireNumeric(String value, String name) throws ValidationException {
		// Null passes, and trimmed text must be an optional minus sign, digits and an optional
		// fraction. "12", "-3" and "4.5" pass, while "", "1e5" and "4." fail.
		if (value != null && !value.trim().matches("-?\\d+(\\.\\d+)?")) {
			throw new ValidationException(name + " is not valid");
		}
	}

	// these values are written between single quotes into SQL, so quotes and backslashes may not pass
	private static void requireQuotableText(String value, String name) throws ValidationException {
		// Null passes. Any text containing a single quote or a backslash is rejected, and all
		// other characters are allowed.
		if (value != null && (value.indexOf('\'') >= 0 || value.indexOf('\\') >= 0)) {
			throw new ValidationException(name + " is not valid");
		}
	}

}
