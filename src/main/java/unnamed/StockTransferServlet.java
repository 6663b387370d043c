/*
 * Moves a quantity of a product from one stock record to a stock record in another warehouse.
 * Without a save mode it shows the source record's details and a form, posting rpMode 4, for
 * destination warehouse, quantity, remarks, an optional date and a price-update flag. Modes 4 and
 * 5 validate the input, read the source record and check stock and location rights. Then, in one
 * transaction, they lock the source row, credit an existing or newly inserted destination record,
 * debit the source and insert a stocktransfer row before committing. After the commit they may
 * raise a re-order notice, log and notify the transfer, and set a success message with a print
 * link; failures roll the transaction back.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockTransfer", urlPatterns = { "/StockTransfer", "/StockTransfer.jsp" })
public class StockTransferServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        // Privilege 104 gates the whole page, both the form and the save step.
        ApplicationHelper.checkPrivilege(request, session, db,
                "104", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        QueryResult rs = null, rs1 = null;
        String sql = "";

        StringBuilder body = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 produce an empty body, 4 and 5 save a transfer, and any other value shows
        // the form.
        switch (rpMode) {
        case 1:
        case 2:
        case 3:
            break;
        case 4:
        case 5: // save the transfer:
          StringBuilder sb = new StringBuilder();
          try {

            ApplicationHelper.checkTransferPermission(request, db, session);

              String DateTransfered = ApplicationHelper.getDateParam(request, session, "DateTransfered");
              // An empty posted date falls back to today.
              if (DateTransfered.isEmpty()) {
                  DateTransfered = ApplicationHelper.getCurrentDate();
                  }

              // Users without privilege 235 always get today's date, whatever was posted. This
              // matches the form, which shows the date field only with that privilege.
              if (!session.hasPrivilege(235)) {
                  DateTransfered = ApplicationHelper.getCurrentDate();
                  }

              String SUID = ApplicationHelper.getTrimmedParam(request,"SUID");//Source ID
              String WareHouseID = ApplicationHelper.getTrimmedParam(request, "WareHouseID");
              double Qty = ApplicationHelper.getDoubleParam(request, "Qty");
              String Remarks = ApplicationHelper.getTrimmedParam(request, "Remarks");
              int Updateprices = 0;

              // Updateprices stays 0 unless the box was ticked. Only a value of 1 later copies
              // prices to the destination.
              if(ApplicationHelper.isChecked(ApplicationHelper.getOptionalParam(request, "Updateprices"))){
            	  Updateprices = ApplicationHelper.parseIntParam(request, "Updateprices");
                }

                    // Each check throws a ValidationException, which the generic catch below turns
                    // into the session error message, followed by a rollback.
                    if (ApplicationHelper.isBlank(DateTransfered)) {
                        throw new ValidationException("Date Transfered not provided");
                        }

                    if (ApplicationHelper.isBlank(SUID)) {
                        throw new ValidationException("Stock Record Not Found");
                        }
                    if (ApplicationHelper.isBlank(WareHouseID)) {
                        throw new ValidationException("Destination  "+session.getWarehouseLabel()+"ID not provided");
                        }
                    // Zero and negative quantities are both rejected.
                    if (Qty<=0) {
                        throw new ValidationException("Quantity to be transferred not provided");
                        }

                    if (ApplicationHelper.isBlank(Remarks)) {
                        throw new ValidationException("Remarks not provided");
                        }

                    // both IDs go unquoted into SQL below
                    if (!SUID.matches("-?\\d+") || !WareHouseID.matches("-?\\d+")) {
                        throw new ValidationException("Invalid record ID");
                        }

                Map data = new HashMap();
                if(ApplicationHelper.hasValue(SUID)) { data.put("StockID", SUID); }
                // Without privilege 102 the source lookup is restricted to the user's own
                // location, so records elsewhere read as not found.
                if(!session.hasPrivilege(102)){
                    data.put("LocationID",""+session.getLocationId());
                    }

                sql = "SELECT "+ SqlBuilder.stockRecordQuery( data);
                rs = db.query(sql);
                // This result stays open as the source record until it is closed after the success
                // message. Its prices, product, warehouse and re-order level feed every later
                // step.
                rs.next();

                if(ApplicationHelper.isBlank(rs.getString("ID"))){
                    throw new ValidationException("The Specified Stock Record Not Found");
                    }

                // With 10 units in stock, a quantity of 12 leaves -2 and is rejected, while a
                // quantity of 10 leaves 0 and is allowed.
                if(rs.getDouble("UnitsInStock")-Qty<0){
                    throw new ValidationException("The Specified Stock does not have"
                            + " up to the specified Quantity:" + Qty +" for transfer."
                            + " It has: " + rs.getString("UnitsInStock")+ " Units");
                        }


                // This is taken from the read before the row lock and is used only for the
                // re-order notice after commit.
                double cstockqty = rs.getDouble("UnitsInStock") - Qty; //stock left after the transfer

                    // Without privilege 100 the destination warehouse must belong to the user's
                    // own location.
                    if(!session.hasPrivilege(100)){
                        // check destination warehouse permissions:
                        sql = "select `LocationID` from `warehouses` where `ID`='"+WareHouseID+"'";
                        rs1 =db.query(sql);
                        rs1.next();

                        if(rs1.getInt("LocationID")!= session.getLocationId()){
                            throw new ValidationException("Selected Destination  "+session.getWarehouseLabel()+" is not in your "+ session.getOfficeLabel());
                            }
                    }

                data = new HashMap();
                data.put("WareHouseID", WareHouseID);
                // The destination's name and office are fetched only for the messages built after
                // commit.
                sql = "select "+SqlBuilder.warehouseByIdQuery(data);
                rs1 =db.query(sql);
                rs1.next();
                String Name = rs1.getString("Name");
                String OfficeLocation = rs1.getString("OfficeLocation");

                // Moving stock within the same warehouse is refused.
                if(ApplicationHelper.isSameValue(rs.getString("WID"),WareHouseID)){
                    throw new ValidationException("Source  "+session.getWarehouseLabel()+": "+rs.getString("WareHouse")+" is the same with destination "+session.getWarehouseLabel()+":"+Name);
                    }

             // Everything from the lock to the transfer row is committed or rolled back together.
             db.beginTransaction();
             int id = 0;
             // Locking the source row and repeating the quantity check means a concurrent transfer
             // committed since the first read cannot drive the stock below zero.
             rs1 = db.query("select `UnitsInStock` from `stocks` where `ID`="+SUID+" FOR UPDATE");
             rs1.next();
             if(rs1.getDouble("UnitsInStock")-Qty<0){
                 throw new ValidationException("The Specified Stock does not have up to the specified Quantity:" + Qty +" for transfer.");
                 }

             //checking+fetching the relevant stock-Record at the destination:
             sql = "select `ID`,`Currency` from `stocks` where `PID`="+rs.getString("PID")+" and `WID`="+WareHouseID+"";
             rs1 =db.query(sql);
             // A missing destination record, including the "No record found" thrown here, leads to
             // the insert branch; a failed update is rethrown.
             try{
             rs1.next();
             if(ApplicationHelper.isBlank(rs1.getString("ID"))){
                    throw new ValidationException("No record found");
                    }
                 id = rs1.getInt("ID");
                 // The update adds the moved quantity to the destination's existing stock.
                 sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+"+Qty+"";

                 // With the flag set, the destination takes the source's cost, selling price,
                 // currency and rate.
                 if (Updateprices==1){
                 sql += ",`UnitCostPrice` ="+rs.getDouble("UnitCostPrice")+" "+
                        ",`SellingPrice` ="+rs.getDouble("SellingPrice")+" "+
                        ",`Currency` ='"+rs.getInt("Currency")+"' "+
                        ",`ToGCRate` ="+rs.getDouble("ToGCRate")+" ";
                    }

                 sql +=" WHERE `ID` ="+id+" ";
                 db.execute(sql);


             }catch(Exception e){
                    if (id != 0) { throw e; }

                    // no stock record at the destination yet: create one
                    sql =  "INSERT INTO `stocks` ( `ID` , `PID` , `WID` , "
                            + "`UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , "
                            + "`LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID` ) "
                            + "VALUES ( NULL , '" + rs.getString("PID") + "', "
                            + "'" + WareHouseID + "', "
                            + Qty + ", "
                            + rs.getDouble("UnitCostPrice") + ", "
                            + rs.getDouble("SellingPrice") + ", "
                            + "'" + rs.getInt("Currency") + "', "
                            + rs.getDouble("ToGCRate") + ", "
                            + "NULL, "
                            + ((ApplicationHelper.isBlank(rs.getString("LastStockDate"))) ? "NULL, " : "'" + rs.getString("LastStockDate") + "', ")
                            + "'" + rs.getString("ReOderLevel") + "', "
                            + "'" + rs.getString("SupplierID") + "'"
                            + " )";

                    // The new destination record copies the source's prices, currency, rate, last
                    // stock date (NULL when blank), re-order level and supplier, and starts with
                    // the moved quantity.
                    db.execute(sql);

                    // The generated key becomes the destination ID, which is stored in the
                    // transfer row and shown in the messages.
                    id = db.getGeneratedId();

                    }
                // Debit original Stock Record:
                sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-"+Qty+" "
                    + " WHERE `ID` ="+SUID+" ";

                // The source debit runs after the credit but inside the same transaction, so a
                // later failure undoes both.
                db.execute(sql);

            // record the transfer:
            sql = "INSERT INTO `stocktransfer` (`ID` ,`SSID` ,"
                    + "`DSID` ,`Qty` ,`Currency` ,`UnitCostPrice` ,"
                    + "`ToGCRate` ,`Remarks`,`DateTransfered`,`DateTime` ,`DateTime_` ,`UserID`)VALUES ("
                    + "seq_next_val('stocktransfer') , "
                    + "'" + SUID + "'"
                    + ", '" + id + "'"
                    + ", '" + Qty + "'"
                    + ", '" + rs.getInt("Currency") + "'"
                    + ", '" + rs.getDouble("UnitCostPrice") + "'"
                    + ", '" + rs.getDouble("ToGCRate") + "'"
                    + "," + "'" + escapeSqlLiteral(Remarks) + "'" +
                    ","+"'"+escapeSqlLiteral(DateTransfered)+"'"+", UTC_TIMESTAMP() "
                    + ",UTC_TIMESTAMP() "
                    + ", '"+session.getUserId()+"'"
                    + "   "
                    + ")   ";

            db.execute(sql);
            // The transfer's generated key is used only for the print link in the success message.
            int stid = db.getGeneratedKey();

        // This runs before the commit, and the commit is the last step that can still undo the
        // transfer.
        ApplicationHelper.recordSubmission(request, db, session);

        // A failed commit becomes a ValidationException, so the generic catch shows the database
        // error and rolls back.
        if (!db.commit()) {
          throw new ValidationException(db.getErrorMessage());
        }

                // With 15 units before the move and 8 transferred, 7 remain. Against a re-order
                // level of 10, this sends notice 41.
                if(cstockqty<rs.getInt("ReOderLevel")){
                   // This notice goes out only after the transfer has been committed.
                   ApplicationHelper.notifyUsers(session, db,
                           41,
                           "Units in stock:"+cstockqty+
                           " of Stock-ID:"+rs.getInt("ID")+
                           " "+session.getProductLabel()+": "+rs.getString("Product")
                           +" in "+session.getWarehouseLabel()+": "+rs.getString("WareHouse")+
                           "  is now below re-order level:"+rs.getInt("ReOderLevel"));
                    }

      // The message combines localized words with the source and destination record, warehouse and
      // office, and is used for both the activity log and notification 13.
      String message=ApplicationHelper.localize(session, "Transferred")
            +" "+ Qty+" "+ApplicationHelper.localize(session, "units")
            + " " +ApplicationHelper.localize(session, "of") +" :"+ rs.getString("Product")
            + " " +ApplicationHelper.localize(session, "from") +" " +ApplicationHelper.localize(session, "Stock") +" "
            + ApplicationHelper.localize(session, "Record")+":"+SUID 
            + " " +ApplicationHelper.localize(session, "in")+" " +ApplicationHelper.localize(session, session.getWarehouseLabel())+": "+ rs.getString("WareHouse")
            +" " +ApplicationHelper.localize(session, "of")+" " +ApplicationHelper.localize(session, session.getOfficeLabel())+":"+rs.getString("OfficeLocation")
            + " " +ApplicationHelper.localize(session, "to") +" " +ApplicationHelper.localize(session, "Stock") +" "
            + ApplicationHelper.localize(session, "Record") + ": "+id 
            + " " +ApplicationHelper.localize(session, "in")+" " +ApplicationHelper.localize(session, session.getWarehouseLabel()) +" ID:"+ WareHouseID
            + " "+Name+" " +ApplicationHelper.localize(session, "of")+" " +ApplicationHelper.localize(session, session.getOfficeLabel())+" "+OfficeLocation;

        ApplicationHelper.logActivity(request, session, db, message);

        ApplicationHelper.notifyUsers(session, db,
                13,
                message);

        // The success text is HTML with line breaks and a link to the print page for this
        // transfer.
        session.setSuccessMessage("Transferred: "+ Qty+" Units of :"+ rs.getString("Product")
            + "<br/>From Stock Record:" + SUID 
        + " in "+session.getWarehouseLabel()+": "+ rs.getString("WareHouse")+" of "+session.getOfficeLabel()+":"+rs.getString("OfficeLocation")
        + "<br/>To Stock Record: "+id +" in "+session.getWarehouseLabel()+" ID:"+ WareHouseID+ " "+Name
        +"<br/> of "+session.getOfficeLabel()+" "+OfficeLocation+" successfully"
        +"<br/> <a  href='StockTransferPrint.jsp?_durl=1&ID="+stid+"'>"
                +ApplicationHelper.translate(session, "Open for Print")+"</a>");

        rs.close();

        //now to stock items:
        ApplicationHelper.appendStockItems(db, session, request, sb );

    } catch (SQLException e) {
        // SQL errors are logged and rolled back, but no session error message is set here.
        ApplicationHelper.logSqlError(db.getLogWriter(), e, session, getServletInfo());
        db.rollback();
      } catch (Exception e) {
        // Validation and other failures put their message in the session and log the last SQL text
        // that was built.
        session.setErrorMessage(e.getMessage());
        ApplicationHelper.logErrorMessage(session, (Object) sql);
        db.rollback();
      }

          // On failure the reply buffer holds nothing from this request, so only the session
          // messages tell the user the outcome.
          ApplicationHelper.appendReply(body, session, sb.toString());
      break;
        default:


            // The record comes from ID, or from SUID when ID is blank, so the form can be
            // redisplayed after a post.
            String ID = ApplicationHelper.getStringParam(request, "ID");
            if(ApplicationHelper.isBlank(ID)){
                ID = ApplicationHelper.getTrimmedParam(request, "SUID");
                }

            // the stock ID goes unquoted into SQL below
            if(ApplicationHelper.hasValue(ID) && !ID.trim().matches("-?\\d+")){
                // A non-numeric ID leaves the body empty.
                break;
                }

            Map data = new HashMap();
            if(ApplicationHelper.hasValue(ID)) { data.put("StockID", ID); }
            if(!session.hasPrivilege(102)){
                data.put("LocationID",""+session.getLocationId());
                }

            sql = "SELECT "+ SqlBuilder.stockRecordQuery( data);
            rs = db.query(sql);
            rs.next();

    // Cost prices are shown only with privilege 243, while selling prices are always shown.
    int showCost = 0;
            if(session.hasPrivilege(243)){
                showCost = 1;
                }
// The form posts rpMode 4, which routes the submission to the save case.
ApplicationHelper.writeFormHeader(body, session, scriptName, "rpMode", "4");

   // Text read from the database is HTML-escaped before it goes into the table.
   ApplicationHelper.appendHtml(body, "<table class=\"table table-condensed table-striped\">"
           + "<tbody>"
           + "<tr><td>"+
                session.getSupplierLabel()+"</td><td>"+ApplicationHelper.escapeHtml(rs.getString("Supplier"))+"</td></tr>"+
               "<tr><td>"+ session.getProductLabel()+"</td><td>"+ApplicationHelper.escapeHtml(rs.getString("Product"))+"</td></tr>"+
               "<tr><td>"+ ApplicationHelper.translate(session, "Units In Stock")+"</td><td>"+ApplicationHelper.formatNumber(rs.getDouble("UnitsInStock") ,2)+"</td></tr>"+
                ((showCost==1)?"<tr><td>"+ ApplicationHelper.translate(session, "Unit Cost Price")+"</td><td>"+session.getCurrencySymbol(rs.getInt("Currency"))+" "+ApplicationHelper.formatNumber(rs.getDouble("UnitCostPrice") ,2)+"</td></tr>":"")+
                "<tr><td>"+ ApplicationHelper.translate(session, "Selling Price")+"</td><td>"+session.getCurrencySymbol(rs.getInt("Currency"))+" "+ApplicationHelper.formatNumber(rs.getDouble("SellingPrice") ,2)+"</td></tr>"+
            "<tr><td>"+ session.getWarehouseLabel()+"</td><td>"+ApplicationHelper.escapeHtml(rs.getString("WareHouse"))+"</td></tr>"
                + "<tr><td>"+session.getOfficeLabel()+"</td><td>"+ApplicationHelper.escapeHtml(rs.getString("OfficeLocation"))+"</td></tr>"
        + "</tbody>"+"</table>");

    ApplicationHelper.appendHtml(body, "<hr class=\"clear\" width=\"100%\" />");

            // The stock record ID is prefilled so the save step can read it as SUID.
            ApplicationHelper.appendInputField(body, session,
                    "SUID",
                   rs.getString("ID"),
                    "Stock ID", scriptName+"_ID");

            // The date field appears only for privilege 235, matching the save step, which
            // otherwise forces today's date.
            if(session.hasPrivilege(235)){

          ApplicationHelper.appendDateField(body, session, "DateTransfered",
                    "", "",
                    ApplicationHelper.translate(session, "Date Transferred"), true);
                }
            // The picker posts WareHouseID, which the save step requires to be numeric.
            ApplicationHelper
            .appendPickerField(
                    body,
                    session,
                    "warehousepicker",
                    "WareHouseID",
                    "Destination "+session.getWarehouseLabel());

            ApplicationHelper.appendNumberField(body, session, "Qty",
            "",
            ApplicationHelper.translate(session, "Quantity"), true);


            // Remarks are required and limited to 250 characters in the browser.
            ApplicationHelper.appendTextareaField(body, session,
                    "Remarks", "",
                    ApplicationHelper.translate(session, "Remarks"),
                    null, true, new String[]{"rows","2","maxlength","250"});

            // The box posts 1 when ticked, the only value that makes the save step copy prices to
            // the destination.
            ApplicationHelper
            .appendCheckboxField(body,
            session,
                    "Updateprices",
                    "1",
                    "0",
                    false,
                        ApplicationHelper.translate(session,
                                "Update destination stock-record's cost and selling price"),
                    null);


            ApplicationHelper.appendPageScripts(body, session, scriptName);

            break;
        }

        // Every mode ends here, with the warehouse label forming part of the page title.
        ApplicationHelper.renderPage(request, response, db, session,
                ApplicationHelper.translate(session, session.getWarehouseLabel()+" Stock Transfer"), body, rpMode);
    }

    // escapes a value for use inside a quoted SQL string literal
    private static String escapeSqlLiteral(String value) {
        // Backslashes are doubled before quotes, so "it's" becomes "it''s" and "a\b" becomes
        // "a\\b". Null passes through unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns a short description of the servlet.
     * 
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "StockTransfer";
    }

}
