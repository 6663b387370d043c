/*
 * Records a production intake: goods of one product enter a warehouse, the raw materials and stock
 * products used to make them are consumed, and the batch, intake, stock and accounting records are
 * written through the shared DbConnection. renderPage branches on the integer rpMode parameter.
 * Modes 1 to 3 answer the browser's requirement lookup with an '&'-joined text, modes 4 and 5
 * validate and save the posted form, and any other value draws the form. The form-building methods
 * all append into one StringBuilder, and buildScriptSection adds the browser code that fills the
 * bill-of-materials table, calls back with rpMode=1 and packs the rows into the ItemsData field
 * read by the save. Every branch ends by handing that buffer to ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Production-intake Servlet  
 */
@WebServlet(name = "StockIntakeReg_Prod", urlPatterns = {"/StockIntakeReg_Prod", "/StockIntakeReg_Prod.jsp"})
public class StockIntakeRegProdServlet extends ApplicationServlet {
    // The branches only append to pb; after the switch the buffer goes to
    // ApplicationHelper.renderPage with rpMode. Both access checks run before the switch, so a
    // lookup request passes the same checks as a save or a form load. Values of rpMode other than
    // 1 to 5 fall to the default branch, which draws the form whose picker configuration posts
    // back with rpMode 4.
    @Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection h, UserSession sess)
    {
        StringBuilder pb = new StringBuilder();
        // The first check receives the response, and the second receives the code "91" and the
        // flag true. Both take the same session and connection and run in this order before any
        // branch.
        ApplicationHelper.checkAccess(request, response,sess,h);
        ApplicationHelper.checkAccess(request, sess,h,"91" ,true);     
        // scriptName is prefixed to every element id and to the pU.ps namespace in the generated
        // markup and script, e.g. <scriptName>Qty and pU.ps.<scriptName>.Validate, so the HTML
        // builders and the script must use the same value.
        final String scriptName=ApplicationHelper.getScriptName(request);

        String VTS = "";
        // Stays empty unless a save reaches its end, where it receives a TransactionID element. On
        // a failed save the empty string is still passed to appendReply.
        final StringBuilder txnDetails = new StringBuilder(); 

        // Selects the switch branch. The script's lookup call sends 1, and the form's picker
        // configuration sends 4 when it posts.
        final int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        QueryResult rs = null;   
        int productId;

        switch(rpMode)
        { 
            //======================GET============================================
            case 1:
            // Modes 1, 2 and 3 share this branch. It writes only when the getpmr parameter has a
            // value, so other requests in these modes get an empty body.
            case 2:
            case 3:
                //-----------------getPMreq-------------------
                if(ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "getpmr")))
                {
                    //get ProductID
                    productId=ApplicationHelper.getIntParamValue(request, "ProductID");

                    //get prod requirements
                    rs = h.query("SELECT * FROM `prodrequirements`  where   `ProductID`="+productId);
                    // The reply is read by getPMreq in the script, which splits it on '&':
                    // BaseQty, RIDs, RQtys, PIDs and PQtys become fields 0 to 4, and Price and
                    // Measure appended below become fields 5 and 6.
                    if(rs.next()){
                        ApplicationHelper.appendHtml(pb, ""+rs.getString("BaseQty")+""+"&"+rs.getString("RIDs")+""+"&"+rs.getString("RQtys")+""+"&"+rs.getString("PIDs")+""+"&"+rs.getString("PQtys")+"");
                    }else{
                        // Without a requirements row, the reply holds base quantity 1 and four
                        // empty lists. The browser then divides Qty by 1, and addprodrequrement
                        // stops after adding one blank row because rids and pids are both empty.
                        ApplicationHelper.appendHtml(pb, "1&&&&");
                    }
                    // The first result is closed before rs is reused for the product query.
                    rs.close();
                    //get product details
                    rs = h.query("SELECT `products`.`Price`,`products`.`Measure` FROM `products` where    `ID`="+productId);
                    // Price and Measure are appended only when the product row exists. Otherwise
                    // the script's res_[5] and res_[6] are undefined when it sets SellingPrice and
                    // the measure label.
                    if(rs.next()){
                        ApplicationHelper.appendHtml(pb, "&"+rs.getString("Price")+""+"&"+rs.getString("Measure")+"");
                    }
                    rs.close();
                }

                //----------------------------------------

                break;

                //======================SET=============================================
            case 4:
            // Modes 4 and 5 save the form. ValidationException carries a localized message, and it
            // and any other non-SQL exception end in the catch below, which sets the session error
            // message. SQLException goes to handleSqlError instead. In each case appendReply still
            // runs after the try.
            case 5:

                try
                {
                    //check if number of records registered does not exceed the number permitted
                    ApplicationHelper.prepareRequest(request,h,sess);
                    // The limit check receives the batch header table stockintakes_b, which gains
                    // one row per save, and it runs before any form value is read.
                    ApplicationHelper.enforceRecordLimit2(h, sess, "`stockintakes_b`", ApplicationHelper.localize(sess, "Production Intake"));

                    //get variables
                    final int UpdateProduct=ApplicationHelper.getIntParamOrZero(request, "UpdateProduct");
                    final String SupplierID=ApplicationHelper.getStringParam(request, "SupplierID");
                    final String WareHouseID=ApplicationHelper.getStringParam(request, "WareHouseID");
                    final String DatePurchased=ApplicationHelper.getDateParam(request, sess, "DatePurchased");
                    final int Currency=ApplicationHelper.getIntParamOrZero(request, "Currency");
                    // Currency is checked as soon as it is read, because getToGcRate below needs
                    // it.
                    if(ApplicationHelper.isMissingId(Currency)) throw new ValidationException(ApplicationHelper.localize(sess, "Transaction currency  not provided"));
                    final String notes=ApplicationHelper.getStringParam(request, "ANotes");
                    // The date is compared with today's date, rejecting a production date later
                    // than today.
                    if(DateUtils.isFutureDate( ApplicationHelper.todayDate() ,  DatePurchased   )  ) throw new ValidationException(ApplicationHelper.localize(sess, "Specified date is in the future"));    

                     // ToGcRate is the factor the code multiplies by when it writes product prices
                     // and the journal amount. The stocks and stockintakes rows keep the entered
                     // values and store the rate next to them.
                     final float ToGcRate=ApplicationHelper.getToGcRate(request,sess,Currency);

                    //auto generate reference if no batch-no
                    String BatchRefNo=ApplicationHelper.getStringParam(request, "BatchRefNo");
                    // A blank reference is replaced by the session-zone date as yyyyMMdd, a slash,
                    // the result of zeroPad(4), a slash and the user id. The uniqueness check
                    // below still applies to this generated value.
                    if(ApplicationHelper.isBlank(BatchRefNo))BatchRefNo=ApplicationHelper.formatDate(sess.timeZone,"yyyyMMdd/")+ApplicationHelper.zeroPad(4)+"/"+sess.getUserId();

                    if(ApplicationHelper.isBlank(SupplierID))throw new ValidationException(ApplicationHelper.localize(sess, "Supplier not selected"));
                    if(ApplicationHelper.isBlank(DatePurchased)) throw new ValidationException(ApplicationHelper.localize(sess, "Date Produced not provided"));
                    if(ApplicationHelper.isBlank(WareHouseID) )throw new ValidationException(ApplicationHelper.localize(sess, "WareHouse not selected"));
                     // Sums quantity times unit cost for the produced product. With the single
                     // product read per request, it equals Qty * UnitCostPrice and is converted
                     // with ToGcRate only when the journal entry is posted.
                     double total_ = 0d; // total cost of the produced goods
                    @SuppressWarnings("unused")
					final String Items=ApplicationHelper.getStringParam(request, "Items");
                      // ItemsData is the newline-separated text built by the Validate script, four
                      // lines per bill-of-materials row. The save is refused when it is blank, so
                      // at least one used item must be sent.
                      final String ItemsData=ApplicationHelper.normalizeItems(ApplicationHelper.getParam(request, "ItemsData"));      
                      if(ApplicationHelper.isBlank( ItemsData  )) throw new ValidationException(sess.getMaterialLabel()+" "+ApplicationHelper.localize(sess, "Used not provided")) ;
                        
                    //validate warehouse permission
                    if (!sess.hasPermission(100))
                    {
                        // This block runs only when the session lacks permission 100. The selected
                        // warehouse's LocationID is read and compared with sess.getLocationId(),
                        // and a mismatch closes the result and stops the save. Sessions with that
                        // permission skip the lookup entirely.
                        int userlocation;
                        String ql="select `LocationID` from `warehouses` where `ID`='"+escapeSqlText(WareHouseID)+"'";
                        QueryResult rs_=h.query(ql);
                        rs_.next();
                        userlocation=rs_.getInt("LocationID");
                        if(userlocation!=sess.getLocationId())//for non-super users...verify that selected ware-house belongs to tagged location of user
                        {
                            rs_.close();
                            throw new ValidationException(ApplicationHelper.localize(sess, "Selected")+" "+ApplicationHelper.localize(sess, sess.getWarehouseLabel())+" "+ApplicationHelper.localize(sess, "is not in your")+" "+ApplicationHelper.localize(sess, sess.getLocationLabel())+"");
                        }
                        rs_.close();
                    }
                       //VAlidate BatchRefNo
                    rs = h.query("select `ID_` from `stockintakes_b` where `BatchRefNo`='" + escapeSqlText(BatchRefNo) + "'");
                    // Any existing stockintakes_b row with this reference blocks reuse, whether it
                    // is a production batch or not. The test and its rejection happen before the
                    // transaction begins.
                    final boolean batchUsed = rs.next();
                    rs.close();
                    if (batchUsed) throw new ValidationException(ApplicationHelper.localize(sess, "Batch/Reference/Invoice No") + ": " + BatchRefNo + " " + ApplicationHelper.localize(sess, "has been used before for, and cannot be reused again"));

                      // All inserts and updates below run on h after this call. They end with
                      // finishRequest and the isOk test, which turns a reported connection failure
                      // into an exception.
                      h.beginTransaction();   
               

                    //begin register Batch Record
                    h.execute( "INSERT INTO `stockintakes_b` (`ID_` ," 
                            + "`BatchRefNo`,"  
                            + "`isProduction`,"
                            + "`SupplierID` ," 
                            + "`WareHouseID` ," 
                            + "`DatePurchased` ,"
                            + "`Currency` ," 
                            + "`UserID` ," 
                            + "`ANotes` ,"
                            
                            + "`DateRegistered` ,`DateRegistered_` ," 
                            + "`ToGCRate` "
                            + ")" 
                            + "VALUES (seq_next_val('stockintakes_b') ,'" 
                            + escapeSqlText(BatchRefNo) + "',"
                            + " 1, "//--> isProduction
                            + " '" + escapeSqlText(SupplierID) + "', " 
                            + "'" + escapeSqlText(WareHouseID) + "', " 
                            + "'" + escapeSqlText(DatePurchased) + "', " 
                            + "'" + Currency + "', " 
                            + "" + sess.getUserId() + ", " 
                            + (notes.isEmpty() ? "NULL," : "'" + escapeSqlText(notes) + "', ")
                            + "UTC_TIMESTAMP() , "
                            
                            + "UTC_TIMESTAMP() , " 
                            + "'" + ToGcRate + "' "

                            + ")"); 
                    // The header row was inserted with an ID_ from seq_next_val('stockintakes_b'),
                    // isProduction 1, UTC_TIMESTAMP() for both registration columns, and NULL
                    // notes when ANotes is empty. SID_ is that header's id; it is used by the
                    // intake row, the journal entry and the consumption-batch link, and it is
                    // returned as val in the reply.
                    int SID_ = h.lastInsertId();
                    //end Batch Record

                    //begin register Stockintakes

                       //init variables                         
                       String added_id=null;
                       // Counts intake rows written in this request. It reaches 1, which triggers
                       // the single-row report text below.
                       int added_items=0;
                       int StockID;
                       String intakeIds="";
                       String reportarray = "";



                      double total=0;
                      double totalamount=0d;

                     //--start Item processing--
                         int ProductID; double Qty,UnitCostPrice,SellingPrice;String SNotes;
                         // Only one product is produced per request. Its line values come from the
                         // top-level ProductID, Qty, UnitCostPrice and SellingPrice parameters,
                         // not from ItemsData, which lists only the items used.
                         Qty=UnitCostPrice=SellingPrice=0d;
                         // StockID must start at 0. The catch around the stocks update uses 0 to
                         // mean no stocks row was found, and a positive value to mean the failure
                         // came after the row was found.
                         StockID=0;
                         SNotes="";
                      //get productvaluables       
                      ProductID=ApplicationHelper.getIntParamOrZero(request, "ProductID");
                      Qty=ApplicationHelper.getDoubleParam(request, "Qty");
                      UnitCostPrice=ApplicationHelper.getDoubleParam(request, "UnitCostPrice");
                      SellingPrice=ApplicationHelper.getDoubleParam(request, "SellingPrice");

                      // A ProductID of 0 means no product was picked, and a quantity of exactly 0
                      // is refused. Both messages are thrown after the header row has been
                      // inserted.
                      if(ProductID==0)throw new ValidationException(ApplicationHelper.localize(sess, "Product ID not given"));
                      if(Qty==0) throw new ValidationException(ApplicationHelper.localize(sess, "Qty Produced not provided for Product ID")+": "+ProductID);
                      //cal Values
                         total = Qty * UnitCostPrice;
                         // Example: Qty 10 at UnitCostPrice 2.5 gives total 25. total_ carries
                         // this to the journal entry as 25 * ToGcRate.
                         total_ += total;


                      //--add record to stockintakes
                      rs = h.query( "select `Name` from `products` where `ID`='" + ProductID + "'" );
                      rs.next();
                      rs.close();

                    // The intake row is written first with StockID 0 and empty notes. The real
                    // stocks id is set once the stocks row has been found or created, because it
                    // is not known before.
                    h.execute(  "INSERT INTO `stockintakes` (`ID` ," 
                            + "`BatchID`," 
                            + "`ProductID` ," 
                            + "`StockID` ," 
                            + "`Notes`,"
                            + "`Qty` ," 
                            + "`UnitCostPrice` ," 
                            + "`SellingPrice` "
                            + ")" + "VALUES (seq_next_val('stockintakes') ," 
                            + "'" + SID_ + "'," 
                            + "'" + ProductID + "', " 
                            + "" + StockID + ", " 
                            + "'" + SNotes + "',"
                            + "" + Qty + ", "

                            + "" + UnitCostPrice + ", "
                            + "" + SellingPrice + " "
                            + ")"
                            ); 

                      // SID is the intake row's id. It becomes LastSID on the stocks row and is
                      // collected into intakeIds for the participants link.
                      int SID = h.lastInsertId();

                      // After this, added_items is 1. The product update that follows runs only
                      // for UpdateProduct 1 and stores prices multiplied by ToGcRate; for example,
                      // SellingPrice 4 at rate 0.5 stores Price 2.
                      added_items++;

                    //update products unitcostprice/Sellingprice.....if set
                      if(UpdateProduct==1)h.execute("update `products` set `Price`='"+  (SellingPrice*ToGcRate )  +"' " 
                            + ",`CPrice`='"+(UnitCostPrice*ToGcRate)+"' "   
                            +" where `ID`="+ProductID);                                     

                     //check if (id,warehouse) exists in stocks for update...else insert
                     rs = h.query( "select `ID`" 
                            + "  ,`UnitCostPrice`"
                            + ",`ToGCRate`"
                            + ",`UnitsInStock`"
                            + ",`Currency` "
                            + "from `stocks` where `PID`=" + ProductID + " and `WID`='" + escapeSqlText(WareHouseID) + "'" ); 
                     // Stock is kept per product and warehouse pair, and the query above reads the
                     // existing row's id, cost, rate, quantity and currency. A missing row
                     // surfaces as an exception from the read or from the blank-ID test. The
                     // values are read from this result after the UPDATE below, so they are the
                     // figures from before this intake.
                     try  { rs.next(); 
                         
                    if(ApplicationHelper.isBlank(  rs.getString("ID")  ))  throw new ValidationException("No record found");
                                 // From here StockID is positive, so any later failure inside the
                                 // try is passed on by the catch instead of leading to an insert.
                                 // The UPDATE then adds Qty to UnitsInStock and overwrites cost,
                                 // selling price, currency, rate, LastSID, LastStockDate and
                                 // SupplierID with this intake's values.
                                 StockID=rs.getInt("ID");
                           //adjust units                                      
                           h.execute(
                            "UPDATE `stocks` SET "+
                            "`UnitsInStock` = `UnitsInStock`+"+Qty+","+
                            "`UnitCostPrice` = "+UnitCostPrice+","+
                            "`SellingPrice` = "+SellingPrice+","+
                            "`Currency` = '"+Currency+"',"+
                            "`ToGCRate` = "+ToGcRate+","+

                            "`LastSID` = "+SID+","+
                            "`LastStockDate` = '"+escapeSqlText(DatePurchased)+"',"+
                            "`SupplierID` = '"+escapeSqlText(SupplierID)+"' "+

                            " WHERE `ID` ="+StockID+" "
                           );

                           //update unitcostprice
                           if(rs.getDouble("UnitsInStock")>0)//incase it was previous dropped to zero
                           {
                               // Revaluation runs only when the old UnitsInStock was above zero;
                               // otherwise the cost just written, this intake's unit cost, stays.
                               // Setting 1 blends the old and new cost, setting 2 puts back the
                               // old cost, currency and rate, and any other setting keeps the new
                               // cost.
                               switch(sess.getSettingInt("StockCostValuationMethod"))
                               {
                                  case 1://weighted average
                                   // This is a weighted average in the rate-converted unit,
                                   // divided back by the new rate because the row now carries this
                                   // intake's rate. Example: old 10 units at 2 and new 30 units at
                                   // 3, both at rate 1, give (20 + 90) / 40 = 2.75.
                                   double uc=((rs.getDouble("UnitCostPrice")*rs.getDouble("ToGCRate")*rs.getDouble("UnitsInStock"))+(UnitCostPrice*ToGcRate*Qty))/(rs.getDouble("UnitsInStock")+Qty)/ToGcRate;
                                   h.execute("UPDATE `stocks` SET "+"`UnitCostPrice` = "+uc+""+" WHERE `ID` ="+StockID+" ");
                                   break;
                                  case 2://keep the previous cost
                                   // Restores the cost, currency and rate read before the update.
                                   // Only the added quantity, the selling price, the supplier and
                                   // the last-intake fields keep this intake's values.
                                   h.execute("UPDATE `stocks` SET "+"`UnitCostPrice` = "+rs.getDouble("UnitCostPrice")+""+",`Currency` = '"+rs.getInt("Currency")+"'"+",`ToGCRate` = "+rs.getFloat("ToGCRate")+""+" WHERE `ID` ="+StockID+" ");
                                  break;
                                  default:
                                  break;
                               }   
                            }

                      }catch(Exception e){
                           // A positive StockID means the row existed and the failure happened
                           // later, so the exception is passed on. At 0 the row is treated as
                           // missing, and a new one is inserted with this intake's quantity,
                           // prices, currency, rate and supplier. Its ID is NULL so that the
                           // database assigns it, and the product's reorder level is then copied
                           // to it.
                           if(StockID>0) throw e;
                           //no stocks record yet: insert one

                        h.execute(
                                "INSERT INTO `stocks` (" + 
                                " `ID` " + "" +
                                ", `PID` " + 
                                ", `WID` " +
                                ", `UnitsInStock` " +  
                                ", `UnitCostPrice` " +
                                ", `SellingPrice` " +
                                ", `Currency` " +
                                ", `ToGCRate` " +
                                ", `LastSID` " + 
                                ", `LastStockDate` " +
                                ", `SupplierID` " + 
                                ") VALUES (" + 
                                " NULL " + ", '" +  ProductID  + "', " +  
                                "'" + escapeSqlText(WareHouseID) + "', " +
                                "" + Qty + ", " +  
                                 "" + UnitCostPrice + ", " +  
                                  "" + SellingPrice + ", " +  
                                 "'" + Currency + "', " +
                                "" + ToGcRate + ", "+
                                "" + SID + ", "+
                                "'" + escapeSqlText(DatePurchased) + "', " +
                                "'" + escapeSqlText(SupplierID) + "' " + 
                                " )"
                         );

                        //get id of the inserted stocks record
                        StockID =h.lastInsertIdFallback(); 

                        //copy the product's reorder level to the new stocks record
                        h.execute("update `stocks`,`products` set `stocks`.`ReOderLevel`=`products`.`ReOderLevel` where `stocks`.`PID`=`products`.`ID` and `stocks`.`ID`="+StockID);
                    }

                      // This runs on both paths, pointing the intake row at the stocks row that
                      // was updated or created.
                      h.execute("UPDATE `stockintakes` SET "+"`StockID` = "+StockID+" WHERE `ID` ="+SID+"");//set back StockID

                    //process item report

                      intakeIds=added_id;
                    {   String X=  intakeIds;
                      // With added_id still null, intakeIds becomes SID alone, for example "57". A
                      // second id would be appended after a comma, giving "57,58".
                      if(X==null)  X=SID+""; else   X+=(","+SID); 
                      intakeIds=X;};
                      rs.close();

                    //flush report...if single row
                       if(added_items==1)
                       {
                            // With exactly one intake row, the message suffix becomes ", " plus
                            // the product name, a space and SNotes, which is empty.
                            rs = h.query( "select `Name` from `products`  where `ID`=" + ProductID  );
                            rs.next();
                            reportarray = ", " + rs.getString("Name") + " " + SNotes;
                            rs.close();
                    }
                
                //post the accounting journal entry
               AccountingUtil.createJournalEntry(request,h, sess,SID_,17,( total_*ToGcRate) ,DatePurchased
                     ,
                     ApplicationHelper.translate(sess,"Production Intake")+ " with BatchID:"+SID_+" ref no:"+BatchRefNo);


                    //------------------------------------------------End processing items...begin processing Items/bomarray

                   
                    String incomingdate = DatePurchased+" "+ApplicationHelper.getCurrentTime();

                    // incomingdate above joins DatePurchased with the current time; it is the date
                    // given to both consumption batch headers.
                    int  itemCount;
                    String[] bomarray = ApplicationHelper.splitLines("\n", ItemsData);
                      // Each bill-of-materials row occupies four lines of ItemsData, in the order
                      // written by Validate: stock id, type, quantity, and label with note.
                      itemCount = ApplicationHelper.countItems(bomarray);
                        //init vars
                      int i,i_;
                      // These flags record whether any row has type 1 or type 2, so that only the
                      // consumption batches actually needed are created.
                      boolean rawm,stockm;//rawmetrial,stock meta
                      rawm=stockm=false;
                      String [] OrderIDs;
                      int [] OrderTypes;
                      double [] Qtys;
                      String [] Notes_;
                      // The row count is the line count divided by four using integer division;
                      // for example, 8 lines give 2 rows.
                      int OrderIDsLength=(itemCount/4);
                      OrderIDs = new String [OrderIDsLength ];
                      OrderTypes = new int [OrderIDsLength ];
                      Qtys = new double [OrderIDsLength ];
                      Notes_ = new String [OrderIDsLength ];
                        i=-1;
                      // i_ walks the lines in steps of four, and i is the matching row index. For
                      // 8 lines, groups start at 0 and 4 and fill rows 0 and 1.
                      for(i_=0;i_<itemCount;i_+=4)
                      {
                          i++;//first run =0                           
                          OrderIDs[i]=ApplicationHelper.trimValue(bomarray[i_]) ;
                          // Type 1 is a stock product and type 2 a raw material, matching the
                          // pstype that updatecart writes into the row's type cell. Rows of any
                          // other type set neither flag and are skipped by the consumption loop.
                          OrderTypes[i]=ApplicationHelper.toIntValue(ApplicationHelper.trimValue(bomarray[i_+1])) ;

                          Qtys[i]=ApplicationHelper.toDoubleValue(ApplicationHelper.trimValue(bomarray[i_+2])) ;
                          Notes_[i]=ApplicationHelper.trimValue(bomarray[i_+3]) ;
                                       if (OrderTypes[i]==1) stockm=true;//initiate stock control
                                       if (OrderTypes[i]==2) rawm=true;//initiate stock control
                      }
                                            // A batch id stays 0 when its type never appears, and
                                            // that 0 is later stored on the production header.
                                            int BatchID_stock=0,BatchID_raw=0;
                                            if(rawm)//if rm is to be processed
                                            {
                                                    // The raw-material batch header gets the same
                                                    // reference, the date-time string and the notes of
                                                    // the production header.
                                                    BatchID_raw=ApplicationHelper.insertRawMaterialUsed(h,sess ,
                                                      0 ,
                                                      BatchRefNo,incomingdate,notes);   


                                            } 
                                            if(stockm)//if product is to be processed
                                            {
                                                    // The stock batch header is created in the same way
                                                    // as the raw-material one, and its id is passed to
                                                    // every type 1 row below.
                                                    BatchID_stock=ApplicationHelper.insertStockUsed(h,sess ,
                                                      0 ,
                                                      BatchRefNo,incomingdate,notes);   


                                            } 
                            // ------------------------------------------------------------------------------------------------
                            // ------------------------------------------------------------------------------------------------
                               //process members
                               itemCount=ApplicationHelper.countItems(OrderIDs);
                               // itemCount was recounted from the parsed id array, so this loop
                               // runs over rows rather than lines.
                               for(int row=0;row<itemCount;row++)
                               {              
                                   i=row;
                                   //stock
                                if (OrderTypes[i]==1)//OrderTypes[i]==1 for stock,2 for Rawmatrials 
                                {
                                                     // Each stock row consumes its quantity from the
                                                     // stock id in OrderIDs under the stock batch, with
                                                     // its own Accumulator and an empty fourth argument.
                                                     ApplicationHelper.consumeProductStock(h,sess
                                                      ,new Accumulator()
                                                      ,BatchID_stock
                                                      , OrderIDs[i]
                                                      , ""
                                                      ,Qtys[i]
                                                      ,Notes_[i]
                                                      );
                                }
                                //rawm
                                if (OrderTypes[i]==2)
                                {
                                    // Raw-material rows are handled the same way under
                                    // BatchID_raw. A row has one type, so at most one of the two
                                    // calls runs for it.
                                    ApplicationHelper.consumeRawMaterialStock(h,sess
                                                      ,new Accumulator()
                                                      ,BatchID_raw
                                                      , OrderIDs[i]
                                                      , ""
                                                      ,Qtys[i]
                                                      ,Notes_[i]
                                                      );
                                }
                               }  
    
                        //define raw & stock BatchIDs
                            h.execute("UPDATE `stockintakes_b` SET `BatchID_rawM` = '"+BatchID_raw+"'"+" ,`BatchID_stock` = '"+BatchID_stock+"'"+" WHERE `ID_` ="+SID_+"  ");

                    //...........End Transact Items

                    //abort if the transaction failed
                    ApplicationHelper.finishRequest(request,h,sess);
                    // This is reached after the production header has been linked to both
                    // consumption batches and finishRequest has run. If h reports a failure, its
                    // message is thrown so that the log, notification and success message below
                    // are skipped.
                    if(!h.isOk()) throw new ValidationException(h.getErrorMessage());




                    //update journal
                    ApplicationHelper.logActivity(request, sess, h, ApplicationHelper.translate(sess, "Registered") + " " + ApplicationHelper.translate(sess, "Production") + " " + ApplicationHelper.translate(sess, "intake") + " " + ApplicationHelper.translate(sess, "with") + " " + ApplicationHelper.translate(sess, "Batch/Ref-No") + ":" + BatchRefNo + "" + reportarray);

                    //notify
                    ApplicationHelper.notifyUsers(sess, h, 10,      ApplicationHelper.translate(sess, "Registered") + " " + ApplicationHelper.translate(sess, "Production") + " " + ApplicationHelper.translate(sess, "intake") + " " + ApplicationHelper.translate(sess, "with") + " " + ApplicationHelper.translate(sess, "Batch/Ref-No") + ":" + BatchRefNo + "" + reportarray);

                    // The intake ids are kept in siids before intakeIds is cleared, and siids
                    // feeds the SIIDS parameter of the link.
                    final String siids=intakeIds;                               
                     intakeIds="";

                    String payment_link="";
                    // The participants link is added only with permission 238. It points at
                    // ProdParticipants_Reg.jsp with the collected ids, for example SIIDS=57.
                    if( sess.hasPermission(238))
                    {
                       payment_link+="<br/><a  href='ProdParticipants_Reg.jsp?SIIDS="+siids+"' title='"+ApplicationHelper.localize(sess, "Register production participants for")+" :"+BatchRefNo + "'>"+ApplicationHelper.localize(sess, "You may register the production participants" ) +"</a>";                       
                    }



                     // The success text combines the reference, the single-row product suffix and
                     // the optional link. The log entry and the notification above use the same
                     // words without the link.
                     sess.setSuccessMessage(ApplicationHelper.localize(sess,"Registered Production-Intake with Batch/Ref-No")+":"+BatchRefNo +""+ reportarray +payment_link );


                    //----------------------------------------------------------------------------------
                    //----------------------------------------------------------------------------------

                    //begin response
                    txnDetails.append("<TransactionID ");
                    // The reply element carries BatchRefNo, a description naming the reference,
                    // and val holding SID_, the production header id.
                    txnDetails.append("BatchRefNo=\""+BatchRefNo+"\" ");
                    txnDetails.append("tdesc=\"Production-Intakes - "+(BatchRefNo)+"\" ");
                    txnDetails.append("val=\""+(SID_ )+"\" ");
                    txnDetails.append(" />");   
                }catch(SQLException q)
                {
                    // SQL failures go to handleSqlError with the connection and the name from
                    // getServletInfo. Every other exception, including each ValidationException,
                    // only sets the session error message.
                    ApplicationHelper.handleSqlError(h.getConnection(), q, sess,   getServletInfo());
                }catch(Exception e) 
                {
                    sess.setErrorMessage( e.getMessage());
                }
                // Runs after both success and failure; on failure txnDetails is still empty.
                ApplicationHelper.appendReply(pb, sess, txnDetails.toString());
             //  ----end reply 
             break;

            //======================== End set===========================================
            //===========================================================================
            //===========================================================================

            //===========================================================================
            default:

             // The picker configuration posts the form with rpMode 4 to StockIntakeReg_Prod.jsp.
             // It names resetform, Validate and callprint under pU.ps.<scriptName>, so
             // buildScriptSection must define those functions under the same prefix.
             ApplicationHelper.appendPickerScript(pb,sess,scriptName,new String[] {"rpMode","4",
              "onpostformreset","pU.ps."+scriptName+".resetform",
              "action","StockIntakeReg_Prod.jsp",
              "validator","pU.ps."+scriptName+".Validate",
              "printpophandler","pU.ps."+scriptName+".callprint"});
             
             
                 // Both layouts emit the same sections in the same order: production, hidden
                 // fields, batch reference, bill of materials, cost summary and account pickers.
                 // Only the wrapping markup differs, so a new section must be added to both paths.
                 if(sess.accordionEnabled)
                 { 
                   //----------------------------------Accordion[pills]-----------------------------       
                  ApplicationHelper.appendHtml(pb,  "<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                  +"<div class=\"panel panel-default\">"
                  +"    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">"
                  +    "<h4 class=\"panel-title\">"                         
                  +    "<a  class=\"noaclickevent\" role=\"button\" "
                  +        "data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" "
                  +        "href=\"#" + scriptName + "collapseOne\" "
                  +        "aria-expanded=\"true\" "
                  +        "aria-controls=\"" + scriptName + "collapseOne\">"
                  +"          "+ApplicationHelper.localize(sess, "Production Info")+"</a>"
                  +    "</h4>"
                  +    "</div>"
                  +    "<div id=\"" + scriptName + "collapseOne\" "
                  +        "class=\"panel-collapse collapse in\" "
                  +        "role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">"
                  +      "<div class=\"panel-body\">"
                  +""
                 );
                 //------------------------------------Panel Content------------------------------

               buildProductionSection(request,pb,sess,h,scriptName);

                // A full-width rule separates the production inputs from the reference fields in
                // the first panel.
                ApplicationHelper.appendHtml(pb,"<hr class=\"clear\" width=\"100%\"/>");

                 // The stock input and the hidden currency fields come before the reference,
                 // remarks and warehouse inputs.
                 buildHiddenFieldsSection(request,pb,sess,h,scriptName);

                 buildBatchReferenceSection(request,pb,sess,h,scriptName);

                 // This closes the first panel and opens the second. The second panel lacks the
                 // class "in", so it starts collapsed, while the first starts open.
                 ApplicationHelper.appendHtml(pb,"</div>"
                  +"    </div>"
                  +"</div>"
                 //-----------Panel 2---------------------------------
                  +"<div class=\"panel panel-default\">"
                  +"    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">"
                  +"<h4 class=\"panel-title\">"
                  +"<a class=\"collapsed noaclickevent\" role=\"button\" "
                  +    "data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" "
                  +    "href=\"#" + scriptName + "collapseTwo\" "
                  +    "aria-expanded=\"false\" "
                  +    "aria-controls=\"" + scriptName + "collapseTwo\">"
                  +"          "+ApplicationHelper.localize(sess, "Bill of Materials Used")+"</a>"
                  +"</h4>"
                  +"    </div>"
                  +"    <div id=\"" + scriptName + "collapseTwo\" "
                  +        "class=\"panel-collapse collapse\" "
                  +        "role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">"
                  +      "<div class=\"panel-body\">"
                  +"" 
                  );
                  // The bill-of-materials table is placed in the collapsed second panel, followed
                  // by the cost summary and the account pickers.
                  buildBillOfMaterialsSection(request,pb,sess,h,scriptName);

                  ApplicationHelper.appendHtml(pb,"<hr class=\"clear\" width=\"100%\"/>");

                  //accounting & Totals
                  buildCostSummarySection(request,pb,sess,h,scriptName);

                  //////write accounting details  
           AccountingUtil.writeAccountPickers(pb,sess,h,scriptName,17); 

                        // Closes the panel body, the collapse wrapper, the second panel and the
                        // accordion group opened above.
                        ApplicationHelper.appendHtml(pb,"</div>"
                        +"    </div>"
                        +"</div>"
                        +"</div>");

                 }else
                 { //normal layout
                 //----------------------------------Normal---------------------------------- 

                  ApplicationHelper.appendHtml(pb,"<div class=\"col-sm-6\" >");
                    // In the normal layout, the production inputs fill the left half-width column.
                    buildProductionSection(request,pb,sess, h,scriptName);
                  ApplicationHelper.appendHtml(pb,"</div>"); //end left pane
                                         //right panel
                  ApplicationHelper.appendHtml(pb,"<div class=\"col-sm-6\" >");

                     // The right column holds the same fields as the rest of the first accordion
                     // panel.
                     buildHiddenFieldsSection(request,pb,sess, h,scriptName);
                     buildBatchReferenceSection(request,pb,sess, h,scriptName);

                   ApplicationHelper.appendHtml(pb,"</div>");//end right pane

                 ApplicationHelper.appendHtml(pb,"<hr class=\"clear\" width=\"100%\"/>");
                 // The table is placed at full width, between two horizontal rules.
                 buildBillOfMaterialsSection(request,pb,sess,h,scriptName);

                 ApplicationHelper.appendHtml(pb,"<hr class=\"clear\" width=\"100%\"/>");

                 ApplicationHelper.appendHtml(pb,"<div class=\"col-sm-6 padding-lr-20\" >");                
		// The cost totals and the account pickers sit side by side in two half-width columns.
		buildCostSummarySection(request,pb,sess,h,scriptName);                       
                 ApplicationHelper.appendHtml(pb,"</div>");

                 ApplicationHelper.appendHtml(pb,"<div class=\"col-sm-6 padding-lr-20\" >");                
                   AccountingUtil.writeAccountPickers(pb,sess, h,scriptName,17); 
                 ApplicationHelper.appendHtml(pb,"</div>");


                 }//end custom layout            

// The script comes after either layout because its code looks up elements such as SalesItems, Qty
// and Total by id. It ends by calling addcartrow, which appends a row to the SalesItems table.
buildScriptSection(request,pb,sess,h,scriptName); 

                    ApplicationHelper.writeInlineScript(pb, sess, scriptName);
 
                    break;
                 //end form


                //===========================================================================
            //=======================CASE DEFAULT END============================================
        }//end switch


        // Every mode gets the same localized title, and rpMode is passed along with the buffer.
        ApplicationHelper.renderPage(request, response, h, sess, ApplicationHelper.localize(sess, "Register Production-Intake"), pb,  rpMode);
    }//end render page

	
    /**
     * Builds the production information section with date, product, quantity, and cost inputs.
     * @param request the HTTP request
     * @param pb the StringBuilder to append output to
     * @param sess the user session
     * @param h the database connection
     * @param scriptName the script identifier prefix
     */
    protected void buildProductionSection(HttpServletRequest request, StringBuilder pb, UserSession sess, DbConnection h, String scriptName) {
        ApplicationHelper.appendDateInput(pb, sess, "DatePurchased", "", "" , ApplicationHelper.localize(sess, "Date Produced"),  true);
        // Changing the product calls getPMreq, which fetches the product's requirements with
        // rpMode=1 and rebuilds the bill-of-materials rows.
        ApplicationHelper.appendProductPicker(pb, sess, "productpicker", "ProductID", sess.getProductLabel() + " Produced",  new String[] {"onchangecallback", "pU.ps." + scriptName + ".getPMreq()","id",scriptName+"ProductID"});
        // Changing Qty calls addprodrequrement, which rescales every required quantity. getPMreq
        // replaces the text of the element just before this input, shown here as "PCS", with the
        // product's Measure.
        ApplicationHelper.appendNumericInput(pb, sess, "Qty", "" , "PCS", ApplicationHelper.localize(sess, "Qty Produced"),true,scriptName+"2", new String[] {"id",scriptName+"Qty","onchange", "pU.ps." + scriptName + ".addprodrequrement()"});
       
         // The field is read-only because calcTotal_Vat sets it to the table total divided by Qty;
         // for example, materials worth 50 for Qty 20 give 2.5.
         ApplicationHelper.appendNumericInput(pb, sess, "UnitCostPrice", "0", sess.getCurrencySymbol() ,ApplicationHelper.localize(sess, "Unit Cost Price"),true,scriptName,new String[] {"id",scriptName+"UnitCostPrice","readonly","readonly"});

        // getPMreq fills this from the product's Price, but unlike the cost field it stays
        // editable.
        ApplicationHelper.appendNumericInput(pb, sess, "SellingPrice", "0", sess.getCurrencySymbol() ,ApplicationHelper.localize(sess, "Unit Selling Price"),true,scriptName,new String[] {"id",scriptName+"SellingPrice"});
    }

    /**
     * Builds the bill of materials section with a table of items used.
     * @param request the HTTP request
     * @param pb the StringBuilder to append output to
     * @param sess the user session
     * @param h the database connection
     * @param scriptName the script identifier prefix
     */
    protected void buildBillOfMaterialsSection(HttpServletRequest request, StringBuilder pb, UserSession sess, DbConnection h, String scriptName) {
        // The heading and table wrapper get the hide class unless hasModule("241,242") is true.
        // The product column is hidden when getStockUsageMode() is 0, matching the product cell
        // addcartrow writes. Rows carry 13 cells against 8 header cells; the hidden extras hold
        // stock id, units in stock, type, row number and an updated flag used by the script.
        ApplicationHelper.appendHtml(pb, "<h3 class=\""+(  sess.hasModule("241,242")?"":"hide" ) +"\">Bill of Materials</h3>"
            +"<div  class=\"scrolldiv table-responsive  "+(  sess.hasModule("241,242")?"":"hide" ) +"\">"
            +"<table  class=\"table table-condensed table-striped SalesItems\"  id=\""+scriptName+"SalesItems\"  >"
            +"<thead>"
            +"<tr>"
            +"<th>"+ApplicationHelper.localize(sess, "S/N")+"</th>"
            +"<th>"+ApplicationHelper.localize(sess, sess.getMaterialLabel())+"</th>"
            +"<th class='"+(sess.getStockUsageMode()==0?"hide":"")+"' >"+ApplicationHelper.localize(sess, sess.getProductLabel())+"</th>  "
            +"<th>"+sess.getUnitHeader()+"</th>"
            +"<th>"+ApplicationHelper.localize(sess, "Qty")+"</th>"
            +"<th>"+ApplicationHelper.localize(sess, "Cost Price")+"</th>  "
            + "<th>"+ApplicationHelper.localize(sess, "Amount")+"</th>"
            +"<th></th>"
            +"</tr>"
            +"</thead>"
            +"<tbody>"
            + "</tbody>"
            +"</table>"
            +"</div>"
            );
    }

    /**
     * Builds the cost summary section with totals and update checkbox.
     * @param request the HTTP request
     * @param pb the StringBuilder to append output to
     * @param sess the user session
     * @param h the database connection
     * @param scriptName the script identifier prefix
     */
    protected void buildCostSummarySection(HttpServletRequest request, StringBuilder pb, UserSession sess, DbConnection h, String scriptName) {
        // Validate fills these two hidden fields just before the form is sent. The save reads
        // ItemsData and splits it into groups of four lines.
        ApplicationHelper.appendHiddenInputs(pb, sess, "Items", "", new String[] {"id",scriptName+"Items"});
        ApplicationHelper.appendHiddenInputs(pb, sess, "ItemsData", "", new String[] {"id",scriptName+"ItemsData"});
       
  
        ApplicationHelper.appendHtml(pb, "<div class=\"form-group no-margin-bottom\">"+ApplicationHelper.localize(sess, "Cost of Goods Produced(Value of "  +sess.getMaterialLabel()+" Used)")+"</div>");
        ApplicationHelper.appendHtml(pb,"<div class=\"form-group\">");
       
         // Read-only; calcTotal_Vat rewrites it as the formatted sum of every row's amount cell.
         ApplicationHelper.appendTotalInput(pb, sess, "SupplierPurchase", "0", sess.getCurrencySymbol() , true, scriptName,new String[] {"id",scriptName+"Total","readonly","readonly"}) ;
         ApplicationHelper.appendHtml(pb,"</div>");

        // The save rewrites the product's default prices only when UpdateProduct arrives as 1, the
        // first value given here. The option's fourth argument is true when getUpdateCostMode() is
        // 0.
        ApplicationHelper.appendCheckboxOption(pb,sess,"UpdateProduct","1","0",sess.getUpdateCostMode()==0,ApplicationHelper.localize(sess, "Update the product's default cost and selling price"),null,  new String[]{});
    }

    /**
     * Builds the stock input and the hidden currency fields.
     * @param request the HTTP request
     * @param pb the StringBuilder to append output to
     * @param sess the user session
     * @param h the database connection
     * @param scriptName the script identifier prefix
     */
    protected void buildHiddenFieldsSection(HttpServletRequest request, StringBuilder pb, UserSession sess, DbConnection h, String scriptName) {
        ApplicationHelper.appendStockInput(pb, sess, h, scriptName);
        // Both currency fields sit inside a div with class hide and take sess.getCurrencyCode().
        ApplicationHelper.appendHtml(pb, "<div class=\"hide\">");
             ApplicationHelper.appendHiddenCurrency(pb, sess, scriptName, sess.getCurrencyCode());
             ApplicationHelper.appendHiddenCurrencyCode(pb, sess, scriptName, sess.getCurrencyCode()); 
            
        ApplicationHelper.appendHtml(pb, "</div>");
    }

    /**
     * Builds the batch reference, remarks and warehouse section.
     * @param request the HTTP request
     * @param pb the StringBuilder to append output to
     * @param sess the user session
     * @param h the database connection
     * @param scriptName the script identifier prefix
     */
    protected void buildBatchReferenceSection(HttpServletRequest request, StringBuilder pb, UserSession sess, DbConnection h, String scriptName) {
        // The reference may be left blank, because the save then generates one. resetform clears
        // this field and ANotes after a post.
        ApplicationHelper.appendTextInput(pb, sess, "BatchRefNo", "" , ApplicationHelper.localize(sess, "Reference-No (Batch,Invoice)"), scriptName+"BatchRefNo", 25);
        // The browser limits remarks to 250 characters, and the save stores an empty value as
        // NULL.
        ApplicationHelper.appendTextareaInput(pb, sess, "ANotes","" , ApplicationHelper.localize(sess, "Remarks"), null, false, new String[] {"maxlength","250","rows","1","id",scriptName+"ANotes"});
        // For sessions without permission 100, the save accepts only a warehouse in the session's
        // own location.
        ApplicationHelper.writeWarehousePicker(pb, sess, h, scriptName);
    }

    /**
     * Builds the inline JavaScript for the production intake form.
     * Includes popup pickers, validation, form reset, and row management.
     * @param request the HTTP request
     * @param pb the StringBuilder to append output to
     * @param sess the user session
     * @param h the database connection
     * @param scriptName the script identifier prefix
     */
    protected void buildScriptSection(HttpServletRequest request, StringBuilder pb, UserSession sess, DbConnection h, String scriptName) {

        // Validate reads table rows from index 1, skips those whose cell 8 (the stock id) is
        // empty, and writes four lines per row: cell 8, cell 10 (the type), the quantity input,
        // and the item label followed by the note. Rows are joined by newlines, matching the
        // save's groups of four. addprodrequrement clears the rows and sets each required quantity
        // to Qty / baseqty times the requirement; for example, Qty 50, base 10 and requirement 3
        // give 15. updatecart copies a picked popup row into the active row and marks cell 12 as
        // updated.
        ApplicationHelper.appendHtml(pb,"<script type=\"text/javascript\">"
            +"if(!pU[\"rawmaterialusagepoppicker\"])        {        pU.createPopupPicker('rawmaterialusagepoppicker','rawmaterialusagepop','RawM_UsageItemsPop.jsp',3,0,null);        }"
            + (sess.getStockUsageMode() != 0 ? "if(!pU[\"stockusagepoppicker\"])"
            + "        {"
            + "        pU.createPopupPicker('stockusagepoppicker','stockusagepop','StockUsageItemsPop.jsp',3,0,null);"
            + "        }"
            : "")
            +"pU.ps."+scriptName+".activerow=null;\n"
            +" pU.ps."+scriptName+".Validate=function()\n"
            +"{\n"
            +"\t\n"
            +"\tvar items=  $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
            +"\tvar len=items.length;\n"
            +"\tvar itemsdata=\"\";\n"
            +"\tvar i=1;\n"
            +"\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
            +"\t{\n"
            +"\t\tvar sitem=$(items[i]).children();\n"
            +"      if(sitem[8].innerHTML=='') continue;\n"
            +"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
            +"\t\titemsdata+=\"\" + sitem[8].innerHTML+\"\\n\";\n"
            +"\t\titemsdata+=\"\" + sitem[10].innerHTML+\"\\n\";\n"
            +"\t\titemsdata+=\"\" + $(sitem[4]).children().eq(0).val() +\"\\n\";\n"    
            + "\t        itemsdata+=\"\" + sitem.eq(1).children().eq(1)[0].innerHTML + sitem.eq(2).children().eq(1)[0].innerHTML +\" \"+$(sitem[3]).children().eq(0).val() + \"\";\n"    
            +"\t}\n"
            +"$$('"+scriptName+"Items').value=(len-1);"
            +"$$('"+scriptName+"ItemsData').value=itemsdata;"
            +"if(!confirm('"+ApplicationHelper.localize(sess, "About to register Production-Intake with Items Usage Entry")+"\\n "+ApplicationHelper.localize(sess, "SHOULD I CONTINUE")+"?')) return false;\n"
            +"return true;"
            + "\t\n"
            + "}\n"
            + " pU.ps."+scriptName+".callprint=function(BatchID,tdesc)\n"
            + "{\n"
            + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockIntakePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
            + "}\n"
            +" pU.ps."+scriptName+".editQtyPrice=function(ele)\n"
            +"{\n"
            +" var  actrowc=$(ele).parent().parent().children('td');\n"            
            +" var tqty=filter($(actrowc[4]).children().eq(0).val());"
            +"   actrowc[6].innerHTML= format( tqty*filter(actrowc[5].innerHTML)) ;//Total\n"
            +" if(actrowc[12].innerHTML=='1' &&  tqty > (actrowc[9].innerHTML*1)){ alert('"+ApplicationHelper.localize(sess, "Units In Stock")+": '+actrowc[9].innerHTML+' "+ApplicationHelper.localize(sess, "of stock item")+": '+unescape(actrowc.eq(1).children().eq(1).text())+unescape(actrowc.eq(2).children().eq(1).text())+' \\n"+ApplicationHelper.localize(sess, "is lesser than the specified  Qty")+": '+tqty+'\\n "+ApplicationHelper.localize(sess, "This transaction may not execute")+"!'); }\n"
            +"\tpU.ps."+scriptName+".calcTotal_Vat(true);\n"
            +"};\n"
            +" pU.ps."+scriptName+".calcTotal_Vat=function(fromblur)\n"
            +"{\n"
            +"\tvar obj= $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
            +"\tvar len=obj.length;\n"
            +"\tvar i=1;"
            +" var Amount=0;\n"
            +"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
            +"\t{\n"
            +"\t\tAmount+=(1*filter($(obj[i]).children()[6].innerHTML));\n"
            +"\t}\n"
            +"  $$('"+scriptName+"Total').value=Amount;\n"
            +"$$('"+scriptName+"Total').value=format($$$('"+scriptName+"Total'));"
            +" var costprice=Amount/$$$('"+scriptName+"Qty');"
            +"$$('"+scriptName+"UnitCostPrice').value=format(costprice);"
            +"};\n"
            +"pU.ps."+scriptName+".showItemSelector=function(td,type)\n"
            +"{\n"
            +"    if(type==1){"
            +"pU.ps."+scriptName+".activerow=$(td).parent();"
            +"pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).val('').keyup();"
            +"pU.stockusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
            +"pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).focus();"
            +"            }"
            +"else {"
            +"pU.ps."+scriptName+".activerow=$(td).parent();"
            +"pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).val('').keyup();"
            +"pU.rawmaterialusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
            +"pU.rawmaterialusagepoppicker.dpDiv.find('.stock_rawpoptable input.filter').eq(1).focus();"
            +"            }"
            +"};\n"
            +"pU.ps."+scriptName+".getPMreq=function()\n"
            +"{\n"
            +"pU.ajax({"
            +"    type: 'GET',"
            +"   url: 'StockIntakeReg_Prod.jsp?rpMode=1&_noUI=1&getpmr=1&ProductID='+$$$('"+scriptName+"ProductID'),"
            +"     success: function(data, textStatus)"
            +"{"    
            +"       var res_=data.split('&');\n"            
            +" pU.ps."+scriptName+".baseqty=res_[0];"     
            +" pU.ps."+scriptName+".rids=res_[1];" 
            +" pU.ps."+scriptName+".rqtys=res_[2];" 
            +" pU.ps."+scriptName+".pids=res_[3];" 
            +" pU.ps."+scriptName+".pqtys=res_[4];"
            +"$$('"+scriptName+"SellingPrice').value=format(res_[5]);"
            +"$('#"+scriptName+"Qty').prev().text(res_[6]);"
            +" pU.ps."+scriptName+".addprodrequrement();"    
            +"},"
            +"     error: function (XMLHttpreq, textStatus) {"     
            +"  }"
            +"   });"       
            +"};\n"
            +" pU.ps."+scriptName+".baseqty=1;"
            +" pU.ps."+scriptName+".rids='';" 
            +" pU.ps."+scriptName+".rqtys='';" 
            +" pU.ps."+scriptName+".pids='';" 
            +" pU.ps."+scriptName+".pqtys='';"
            +" pU.ps."+scriptName+".addprodrequrement=function()"
            +"{\n"
            +"\t$(\" .item\",$(\"#"+scriptName+"SalesItems\")).remove();\n"  
            +"      pU.ps."+scriptName+".addcartrow();"      
            +"if(pU.ps."+scriptName+".rids=='' && pU.ps."+scriptName+".pids=='') return false;"    
            +"       var $i;\n"
            +"      var ratio=$$$('"+scriptName+"Qty')/pU.ps."+scriptName+".baseqty;\n"
            + "     if(pU.ps."+scriptName+".rids!='')"
            +"{\n"
            +"       var rids_=pU.ps."+scriptName+".rids.split(',');\n"       
            +"       var rqtys_=pU.ps."+scriptName+".rqtys.split(',');\n"
            +"       var $len=rids_.length;\n"
            +"      for($i=0;$i<$len;$i++)\n"
            +"      {\n"
            +" var active_element=pU.ps."+scriptName+".activerow.children('td').eq(1).children().eq(0);"    
            +" var aqty_ele=pU.ps."+scriptName+".activerow.children('td').eq(4).children().eq(0);"
            +"aqty_ele.val(todecimal(ratio*rqtys_[$i],2));"
            +"          var item=$('tr.RID__'+rids_[$i],$('#rawmaterialusagepopcontents'));"
            +"if(item.length>0) "
            +"{"
            +"var ind=0;"
            +" if(item.length>1){"
            +"for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}"
            +"}"
            +"pU.ps."+scriptName+".updatecart(active_element,item.eq(ind));"
            +"pU.ps."+scriptName+".editQtyPrice(aqty_ele);"
            +"} "
            +"      }\n"
            +"      }\n"
            + "     if(pU.ps."+scriptName+".pids!='')"
            +"{\n"
            +"       var pids_=pU.ps."+scriptName+".pids.split(',');\n"
            +"       var pqtys_=pU.ps."+scriptName+".pqtys.split(',');\n"
            +"       var $len=pids_.length;\n"
            +"      for($i=0;$i<$len;$i++)\n"
            +"      {\n"
            +" var active_element=pU.ps."+scriptName+".activerow.children('td').eq(2).children().eq(0);"    
            +" var aqty_ele=pU.ps."+scriptName+".activerow.children('td').eq(4).children().eq(0);"
            +"aqty_ele.val(todecimal(ratio*pqtys_[$i],2));"
            +"          var item=$('tr.PID__'+pids_[$i],$('#stockusagepopcontents'));"
            +"if(item.length>0) "
            +"{"
            +"var ind=0;"
            +" if(item.length>1){"
            +"for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}"
            +"}"            
            +"pU.ps."+scriptName+".updatecart(active_element,item.eq(ind));"
            +"pU.ps."+scriptName+".editQtyPrice(aqty_ele);"
            +"} "
            +"      }\n"
            +"      }\n"   
            + " return false;"
            +"}\n"
            +" pU.ps."+scriptName+".updatecart=function(active_element,tr_)\n"
            +"{\n"
            +"var tr=$(tr_);"
            +"var type_=$(active_element).attr('pstype');"
            +"\t//update object\n"
            +" var actrowc=pU.ps."+scriptName+".activerow.children('td');\n"
            +" var datarowc=tr.children('td');\n"  
            +"$(actrowc[4]).children().eq(0).attr('required','required');\n"
            +"$(actrowc[4]).children().eq(1).text(datarowc[4].innerHTML);" 
            +"actrowc.eq(1).children().eq(1)[0].innerHTML=(type_=='2'?datarowc[1].innerHTML+' / '+datarowc[3].innerHTML:'');        "
            +"actrowc.eq(2).children().eq(1)[0].innerHTML=(type_=='1'?datarowc[1].innerHTML+' / '+datarowc[3].innerHTML:'');        "
            +" actrowc[5].innerHTML=datarowc[5].innerHTML;//Cost Price\n"    
            +" actrowc[8].innerHTML=datarowc[0].innerHTML;//Material-Product-StockID\n"
            +""
            +" actrowc[9].innerHTML=datarowc[2].innerHTML;//UnistInStock\n"
            +"actrowc[10].innerHTML=type_;\n"
            +" actrowc[12].innerHTML=1;//updated\n"   
            +"actrowc=datarowc=null;\n"                        
            +"pU.ps."+scriptName+".addcartrow();"
            +"}\n"
            +" pU.ps."+scriptName+".addcartrow=function()\n"
            +"{\n"
            +"\t//alert('add cartrow called');\n"
            +"\tvar len= $(\"#"+scriptName+"SalesItems\").find(\"tr\").length;\n"
            +"var textval='1';\n"
            +"if(len>1) try{textval= $(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(8).text();}catch(exception){}\n"
            +"if( textval!=''){"
            +"\t\n"
            +" var rowlen=0;"
            +" try{rowlen=1*$(\"#"+scriptName+"SalesItems\").find(\"tr\").eq(len-1).children('td').eq(11).text();}catch(exception){}\n"
            + "  rowlen+=1;"
            +"\t\n"
            +"\t//construct object\n"
            +" var cartitemid='"+scriptName+"item_'+rowlen;"
            +" var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
            +" cartitem +='<td>'+len+'</td>';//S/N\n"
            +" cartitem +='<td class=\"link \" onclick=\"pU.ps."+scriptName+".showItemSelector(this,2)\"><input pstype=\"2\"  class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptName+".updatecart\"/><span>"+ApplicationHelper.localize(sess, "Click to select")+" "+sess.getMaterialLabel()+" "+ApplicationHelper.localize(sess, "item")+"</span></td>';//material Description\n"
            +" cartitem +='<td class=\"link "+(sess.getStockUsageMode()==0?"hide":"")+"\" onclick=\"pU.ps."+scriptName+".showItemSelector(this,1)\"><input pstype=\"1\" class=\"hidden-accessible\"  popupcallback=\"pU.ps."+scriptName+".updatecart\"/><span>"+ApplicationHelper.localize(sess, "Click to select")+" "+sess.getProductLabel()+" "+ApplicationHelper.localize(sess, "item")+"</span></td>';//product Description\n"
            +" cartitem +='<td class=\" \" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n" 
            +" cartitem +='<td class=\" \" ><input class=\"inlineeditor2\" value=\"\" errmsg=\"Enter the quantity\" onchange=\"pU.ps."+scriptName+".editQtyPrice(this)\"/><span></span></td>';//Qty\n"        
            +" cartitem +='<td></td>';//UnitCostPrice\n"
            +" cartitem +='<td></td>';//Total\n"
            +" cartitem +='<td><a  onclick=\"pU.ps."+scriptName+".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
            +" cartitem +='<td class=\"hide\"></td>';//Material-StockID or Product-StockID\n"
            +" cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
            +" cartitem +='<td class=\"hide\">0</td>';//type:2=m or 1=p\n"
            +" cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
            +" cartitem +='<td class=\"hide\">0</td>';//empty record\n"
            +" cartitem +='</tr>';\t\n"
            +"\t//inject into table object\n"
            + "\t$(\"#"+scriptName+"SalesItems\").append(cartitem);\n"
            +"cartitem=null;  \n"
            +" }\n"   
            +"\tpU.ps."+scriptName+".sortcartitem();\n"
            +"}\n"
            +" pU.ps."+scriptName+".deletecartitem=function(ind)\n"
            +"{\n"
            + "\t//delete item from table \n"
            +"\t$(\"#"+scriptName+"item_\"+ind).remove();\n"
            +"\t\n"
            +"pU.ps."+scriptName+".addcartrow();\n"
            +"\treturn false;\n"
            + "\t\n"
            +"}\n"
            +" pU.ps."+scriptName+".resetform=function()\n"
            +"{\n"
            +"\t//alert('called');\n"
            +"   $$('"+scriptName+"BatchRefNo').value='';\n"
            +"   $$('"+scriptName+"ANotes').value='';\n"
            +"\t$(\" .item\",$(\"#"+scriptName+"SalesItems\")).remove();\n"
            +"pU.ps."+scriptName+".addcartrow();"
            +"}\n"           
            +" pU.ps."+scriptName+".sortcartitem=function()\n"
            +"{\n"
            +"//get number of children in SaleItems\n"
            + "\tvar obj= $(\"#"+scriptName+"SalesItems\").find(\"tr\")\n"
            +"\tvar len=obj.length;\n"
            +"\tvar i=1;\n"
            +"\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
            +"\t{\n"
            +"\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
            +"\t}\n"
            +"pU.ps."+scriptName+".activerow=$(obj[len-1]);"
            +"}\n"    
            +"pU.ps."+scriptName+".addcartrow();\n"
            +"\t\t\t\t  </script> \n"
        );
                    
    }

	// handleSqlError receives this name when a save fails with an SQLException.
	@Override
    public String getServletInfo()
    {
        return "StockIntakeReg_Prod";
    }

    /**
     * Escapes a value for use inside a single-quoted SQL string literal.
     * @param value the raw value
     * @return the escaped value, or null if the value is null
     */
    private static String escapeSqlText(String value)
    {
        // Backslashes are doubled before quotes are doubled, so a\'b becomes a\\''b and each
        // original backslash and quote is written as a doubled pair. The result is meant to sit
        // inside single quotes, and null is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
