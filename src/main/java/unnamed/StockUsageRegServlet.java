/*
 * Registers stock usage and renders the form for entering it. Modes 4 and 5 take a
 * newline-separated cart payload in groups of four lines. Inside one transaction they check that
 * the batch reference is unused, insert a batch header, and then handle each item in turn: check
 * its stock, decrement it, insert a usage line and, unless the entry is marked for production,
 * post a journal entry. They then answer with an XML fragment. Any other mode except 1 to 3 builds
 * the entry form, whose embedded script fills the cart and serialises it into that same four-line
 * format. Every mode ends by passing the built html to ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both patterns map to this servlet, and the form below posts to StockUsageReg.jsp, so submissions
 * come back here with rpMode set to 4.
 */
@WebServlet(
        name = "StockUsageReg",
        urlPatterns = {"/StockUsageReg","/StockUsageReg.jsp"}
)

public class StockUsageRegServlet extends ApplicationServlet {
    // The mode drives everything: 1 to 3 add nothing, 4 and 5 save a usage batch, and any other
    // value renders the entry form. Whatever html is built goes to the shared page renderer at the
    // end together with the mode.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both access checks run before the mode is read, so the form path and the save path go
        // through the same checks; the second passes "250" and true as given.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "250", true);

        // The script name prefixes every element id and every generated script function below (for
        // example qstring + "Items"); the client code finds its inputs by these prefixed ids, so
        // server and script must build them the same way.
        String qstring = ApplicationHelper.getScriptName(request);
        String qrystr = "";
        StringBuilder html = new StringBuilder();

        int mode = ApplicationHelper.getIntParameter(request, "rpMode");//retrieve script mode
        switch (mode)//render page based on mode
        {
            // Modes 1 to 3 fall straight through to break, leaving html empty for the final
            // renderPage call.
            case 1:
            case 2:
            case 3:
                break;
            // Modes 4 and 5 share the save path; the form itself always submits 4.
            case 4:
            case 5:

                // The reply fragment stays empty if any step throws, so appendReply below then
                // receives an empty string and only the session error or logged SQL error reports
                // the failure.
                StringBuilder XMLReplyFragment = new StringBuilder();
                try {
                    //prepare
                    ApplicationHelper.prepareRequest(request, db, session);
                    // The record limit is enforced on the batch header table before any parsing or
                    // writing, with a translated "Stock Usage" label.
                    ApplicationHelper.enforceRecordLimit2(db, session, "`stock_used_b`", ApplicationHelper.translate(session, "Stock") + " " + ApplicationHelper.translate(session, "Usage"));
                    //retrieve and typecast parameters
                    String Items = ApplicationHelper.getStringParam(request, "Items");
                    // ItemsData is read raw and URL-decoded; it holds four lines per cart row:
                    // stock id, unit multiplier, quantity and description, in the order the form's
                    // Validate function writes them.
                    String ItemsData = ApplicationHelper.urlDecode(ApplicationHelper.getRawParam(request, "ItemsData"));
                    // The same DateTime string fills both date columns of the header and is parsed
                    // again for every journal entry.
                    String DateTime = ApplicationHelper.getDateTimeParam(request, session, "DateTime");
                    String ANotes = ApplicationHelper.getStringParam(request, "ANotes");
                    String BatchRefNo = ApplicationHelper.getStringParam(request, "BatchRefNo");
                    
                            // A blank reference is generated as the local date in yyyyMMdd form, a
                            // slash, four random digits, a slash and the user id; for user 7 that
                            // ends like /4821/7. Generated references still go through the
                            // duplicate check below.
                            if(ApplicationHelper.isBlank(BatchRefNo)) 
                            BatchRefNo = ApplicationHelper.formatDate(session.localTime, "yyyyMMdd/") + ApplicationHelper.randomDigits(4) + "/" + session.getUserId();
                    // forProduction stays 0 unless the session's production flag is 1 and
                    // ForProduction parses as a number; a nonzero value suppresses the per-item
                    // journal entries.
                    int forProduction =0;
                    
                    if (session.getProductionFlag() ==1 ) 
                    {
                      // The isNumber test comes first, so a missing or non-numeric ForProduction
                      // value leaves forProduction at 0; the form's checkbox is written with the
                      // values "1" and "0".
                      if(ApplicationHelper.isNumber(ApplicationHelper.getRawParam(request, "ForProduction"))   )
                                                  forProduction=ApplicationHelper.getIntParameterOrZero(request, "ForProduction");
                        
                       
                    }

                    //prepare for execution
                    String[] qtys = ApplicationHelper.splitBy("\n", ItemsData);
                    // The token count is divided by 4 with integer division to size the parallel
                    // arrays, and the loop steps four tokens at a time. Two cart rows give 8 lines
                    // and arrays of length 2.
                    int len_ = ApplicationHelper.countTokens(qtys);

                    //arrays
                    int lc__ = 0;
                    // ids_, qtys_ and descs_ are parallel: index n holds the stock id, effective
                    // quantity and description of the n-th cart row.
                    String[] ids_ = new String[len_ / 4];
                    double[] qtys_ = new double[len_ / 4];
                    String[] descs_ = new String[len_ / 4];
                    // lc2__ starts at -1 and is incremented before each use, so the first group of
                    // four lands at index 0.
                    int lc2__ = -1;

                    for (int i = 0; i < len_; i += 4)//per part, pick 4 by 4
                    {
                        lc2__++;
                        // Token i is the stock id; it is kept as a string and bound as a string in
                        // the stock update and line insert.
                        ids_[lc2__] = ApplicationHelper.trimValue(qtys[i]);

                        // The second token is the unit multiplier chosen in the row's measure
                        // select. The script builds it as a running product of the conversion
                        // factors, so a measure list "12_B,10_C" offers 1, 12 and 120. Zero,
                        // including text that fails to parse, becomes 1.
                        int strqty__ = ApplicationHelper.parseIntOrZero(ApplicationHelper.trimValue(qtys[i + 1]));
                        if (strqty__ == 0) {
                            strqty__ = 1;//if strqty is zero then set to one
                        }
                        // The stored quantity is the entered quantity times the multiplier;
                        // entering 2.5 with multiplier 12 gives 30 base units, and that figure is
                        // checked, subtracted and recorded below.
                        qtys_[lc2__] = (ApplicationHelper.parseDoubleOrZero(ApplicationHelper.trimValue(qtys[i + 2]))) * strqty__;

                        // The fourth token is the description that Validate builds from the row's
                        // item text, a space, and the row's note input.
                        descs_[lc2__] = ApplicationHelper.trimValue(qtys[i + 3]);
                    }
                    // The transaction begins only after parsing. Every insert and update from here
                    // up to commitTransaction belongs to it, including the duplicate check.
                    db.beginTransaction();



                    //execute
                    try (PreparedStatement chk = db.getConnection().prepareStatement("select `ID_` from `stock_used_b` where `BatchRefNo`=?")) {
                        // An existing header with the same BatchRefNo raises a
                        // ValidationException; the general catch turns its message into the
                        // session error and no header is written.
                        chk.setString(1, BatchRefNo);
                        try (ResultSet rs = chk.executeQuery()) {
                            if (rs.next()) {
                                throw new ValidationException("Record already exist with given Batch/Ref/Inv No: " + BatchRefNo);
                            }
                        }
                    }

                    // The header id comes from seq_next_val on the database side; the five
                    // placeholders are the reference, DateTime twice, the notes and the user id.
                    qrystr = "INSERT INTO `stock_used_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` ,`ANotes` ,`UserID` )"
                            + "VALUES ("
                            + "seq_next_val('stock_used_b') ,"
                            + "?,"
                            + "? , "
                            + "? , "
                            + "?, "
                            + "?"
                            + " "
                            + ")";
                    try (PreparedStatement ins = db.getConnection().prepareStatement(qrystr)) {
                        ins.setString(1, BatchRefNo);
                        ins.setString(2, DateTime);
                        ins.setString(3, DateTime);
                        // Empty notes are stored as SQL NULL rather than an empty string.
                        if (ANotes.isEmpty()) {
                            ins.setNull(4, Types.VARCHAR);
                        } else {
                            ins.setString(4, ANotes);
                        }
                        // The user id is bound as text by appending an empty string.
                        ins.setString(5, session.getUserId() + "");
                        ins.executeUpdate();
                    }

                    // The header's generated id is read immediately after its insert. It becomes
                    // the BatchID of every usage line and the val attribute of the reply.
                    int lastid = db.getLastInsertId();

                    // The accumulator holds the cost of the current item only; it is zeroed at the
                    // end of each iteration, so every journal entry carries a single item's value.
                    Accumulator value=new Accumulator();
                    
                    // Line ids are collected as a comma-separated list: 41 after the first item,
                    // then 41,42 and so on.
                    String lastids=null;
                        
                    // The number of items processed is taken from ids_, the array filled by the
                    // parsing loop.
                    int itemsc = ApplicationHelper.countTokens(ids_);
                    for (int s = 0; s < itemsc; s++) 
                    {
                        ///////***********************confirm that enough units are available before writting data *
                        Map mp = new HashMap();
                        // The lookup is keyed on the stock id and the session's location id, both
                        // as strings, and SqlBuilder.stockRecordQuery supplies the rest of the
                        // select.
                        mp.put("StockID", ids_[s]);
                        mp.put("LocationID", session.getLocationId() + "");
                        String qry__ = "SELECT " + SqlBuilder.stockRecordQuery(mp);

                        // Descending UnitsInStock order means that when several rows match, the
                        // first row read is the one with the most units, and only that row is
                        // checked.
                        QueryResult rs2 = db.query(qry__ + " order by `UnitsInStock` desc");
                        // A stock id with no matching record at this location aborts the whole
                        // entry with a translated message.
                        if (!rs2.next()) 
                        {
                            throw new ValidationException(ApplicationHelper.translate(session, "The Specified Stock Record Not Found"));
                        }
                        // The check subtracts the rounded quantity from UnitsInStock and rejects
                        // any negative result: with 12 in stock, a request of 5 passes, while a
                        // request of 13 gives -1 and throws before this item's update.
                        if ((rs2.getDoubleByName("UnitsInStock") - ApplicationHelper.roundQuantity(qtys_[s]))<0.0)
                        {
                            throw new ValidationException(ApplicationHelper.translate(session, "The Specified Stock") + " " + "ID: " + rs2.getInt("ID") + " : " + rs2.getString("Product") + " in " + session.getLocationName() + ": " + rs2.getString("WareHouse") + " " + ApplicationHelper.translate(session, "does not have up to the specified") + " " + ApplicationHelper.translate(session, "Quantity") + ":" + qtys_[s] + ". " + ApplicationHelper.translate(session, "It has") + ": " + rs2.getString("UnitsInStock") + " " + ApplicationHelper.translate(session, "Units"));
                        } 
                        
                        // The remaining balance is compared with the integer ReOderLevel; 7 left
                        // against a re-order level of 10 sends notification 41 with the stock id,
                        // product, location and warehouse.
                        double stockbalance=rs2.getDoubleByName("UnitsInStock") - ApplicationHelper.roundQuantity(qtys_[s]);
                        if(stockbalance <rs2.getInt("ReOderLevel"))
                        {
                                ApplicationHelper.notifyUsers(session, db, 41, "Units in stock:" + stockbalance + " " +
                                        "of Stock-ID:" + rs2.getInt("ID")+" "+session.getProductLabel()+": " + rs2.getString("Product") + " in " + session.getLocationName() + ": " + rs2.getString("WareHouse") + "  is now below re-order level:"+rs2.getInt("ReOderLevel"));
                                                           
                        }
                                
                        
                       

                        // Stock is decremented by the unrounded qtys_ value on the stocks row
                        // whose ID is the submitted stock id.
                        try (PreparedStatement ups = db.getConnection().prepareStatement("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-? WHERE `ID` =?")) {
                            ups.setDouble(1, qtys_[s]);
                            ups.setString(2, ids_[s]);
                            ups.executeUpdate();
                        }
                        
                                // Item value is the rounded quantity times UnitCostPrice times the
                                // row's ToGCRate; 5 units at 20 with a rate of 1.5 add 150.
                                value.add(
                                    ApplicationHelper.roundQuantity(qtys_[s]) * rs2.getDoubleByName("UnitCostPrice")
                                        * rs2.getDoubleByName("ToGCRate")
                        );
                        
                         // Each usage line records the batch header id, stock id, description,
                         // quantity and the stock row's currency, rate and unit cost at the time
                         // of use.
                         try (PreparedStatement ips = db.getConnection().prepareStatement("INSERT INTO `stock_used` set `ID`=seq_next_val('stock_used'),`BatchID`=?"+
                                 ",`StockID`=?"+
                                 ",`Note`=?"+
                                 ",`Qty`=?"+
                                 ",`Currency`=?"+
                                 ",`ToGCRate`=?"+
                                 ",`UnitCostPrice`=?")) {
                             // Several values are bound as strings built by concatenation: the
                             // header id, the quantity, the integer currency and the unit cost.
                             ips.setString(1, lastid + "");
                             ips.setString(2, ids_[s]);
                             ips.setString(3, descs_[s]);
                             ips.setString(4, qtys_[s] + "");
                             ips.setString(5, rs2.getInt("Currency") + "");
                             ips.setDouble(6, rs2.getDoubleByName("ToGCRate"));
                             ips.setString(7, rs2.getDoubleByName("UnitCostPrice") + "");
                             ips.executeUpdate();
                         }
                                      // The id of the usage line just inserted is read before the
                                      // next item inserts another, and it serves as the source id
                                      // of this item's journal entry.
                                      int useditemsjid=db.getLastInsertId();
                                      
                        if(lastids==null) lastids=useditemsjid+"" ;
                        else                  lastids+=","+useditemsjid ;
                        
                       //process inventory accounts                 
                        if(forProduction==0)
                        AccountingUtil.createJournalEntry(request, db, session,useditemsjid, 35,value.getTotal(), ApplicationHelper.parseDate(DateTime),  ApplicationHelper.translatePlain(session, "Stock") + " " + ApplicationHelper.translatePlain(session, "Usage") + " with ID:" + useditemsjid + " ref no:" + BatchRefNo);
                        
                        // Resetting here keeps the next item's journal amount from including this
                        // item's value.
                        value.setTotal(0);
                        
                    }
                        
                        
                    // State is saved inside the transaction, before commit.
                    ApplicationHelper.saveState(request, db, session);
                    // A false result from commit becomes a ValidationException carrying the
                    // database error message, so the log, notification and success message below
                    // only happen after a successful commit.
                    if (!db.commitTransaction()) {
                        throw new ValidationException(db.getErrorMessage());
                    }

                    // The activity log, notification 30 and session message all name the batch
                    // reference, including one generated above.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePlain(session, "Registered") + " " + ApplicationHelper.translatePlain(session, "Stock") + " " + ApplicationHelper.translatePlain(session, "usage") + " " + ApplicationHelper.translatePlain(session, "with") + " " + ApplicationHelper.translatePlain(session, "Batch/Ref-No") + ":" + BatchRefNo);
                    ApplicationHelper.notifyUsers(session, db, 30, ApplicationHelper.translatePlain(session, "Registered") + " " + ApplicationHelper.translatePlain(session, "Stock") + " " + ApplicationHelper.translatePlain(session, "usage") + " " + ApplicationHelper.translatePlain(session, "with") + " " + ApplicationHelper.translatePlain(session, "Batch/Ref-No") + ":" + BatchRefNo);
                    session.setMessage(ApplicationHelper.translate(session, "Stock") + " " + ApplicationHelper.translate(session, "Usage Batch/Ref-No") + ": '" + BatchRefNo + "'  " + ApplicationHelper.translate(session, "registered"));

                    // add stuff to ajax reply
                    XMLReplyFragment.append("<TransactionID ");
                    // The reply element carries the reference, a description and the header id.
                    // The form's print handler callprint takes a batch id and a description and
                    // opens StockUsagePrinter.jsp with that BatchID.
                    XMLReplyFragment.append("BatchRefNo=\"" + BatchRefNo + "\" ");
                    XMLReplyFragment.append("tdesc=\"Stock Usage - " + BatchRefNo + "\" ");
                    XMLReplyFragment.append("val=\"" + lastid + "\" ");
                    XMLReplyFragment.append(" />");
                } catch (SQLException e) {
                    // SQL failures are logged with the connection and this servlet's info string;
                    // every other exception, ValidationException included, shows its message as
                    // the session error.
                    ApplicationHelper.logSqlError(db.getConnection(), e, session, this.getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }

                // The fragment is appended whether or not the save succeeded.
                ApplicationHelper.appendReply(html, session, XMLReplyFragment.toString());
                break;
            default:
                // The form posts rpMode 4 to StockUsageReg.jsp and registers the prefixed
                // validator, reset and print functions that the script block below defines.
                ApplicationHelper.writeFormOpen(html, session, qstring, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + qstring + ".resetform", "action", "StockUsageReg.jsp", "validator", "pU.ps." + qstring + ".Validate", "printpophandler", "pU.ps." + qstring + ".callprint"});
                       // The production checkbox is shown only when the session's production flag
                       // is 1, the same condition under which the save path reads ForProduction.
                       if(session.getProductionFlag()==1)
                       ApplicationHelper.writeCheckbox(html, session, "ForProduction", "1", "0",false, ApplicationHelper.translate(session, "Used for "+session.getProductLabel()+"'s Production"), null, new String[]{});
                                // The date/time input defaults to the current local time.
                                ApplicationHelper.writeDateTimeInput(html, session, "DateTime", ApplicationHelper.currentDateTime(session.localTime), ApplicationHelper.translate(session, "Date/Time Used"), true);
                                // The reference may be left blank, in which case the save path
                                // generates one.
                                ApplicationHelper.writeTextInput(html, session, "BatchRefNo", "", ApplicationHelper.translate(session, "Batch / Reference No"), qstring + "BatchRefNo", 25);
                                // Remarks are limited to 250 characters in the browser;
                                // addprodrequrement appends to this field as well.
                                ApplicationHelper.writeTextarea(html, session, "ANotes", "", ApplicationHelper.translate(session, "Remarks"), null, false, new String[]{"maxlength", "250", "rows", "1", "id", qstring + "ANotes"});

                                // The cart table shows seven columns. Each row added by the script
                                // also has four hidden cells: stock id at index 7, units in stock
                                // at 8, a row number at 9 and a flag at 10 that is 1 once an item
                                // has been picked.
                                ApplicationHelper.appendHtml(html, "<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">"
                                        + "       <table  class=\"table table-condensed table-striped SalesItems\"  id=\"" + qstring + "SalesItems\"  >"
                                        + "<thead>"
                                        + "<tr>"
                                        + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                                        + "<th>" + ApplicationHelper.translate(session, "Description") + "</th>"
                                        + "<th>" + session.getUnitLabel() + "</th>"
                                        + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                                        + "<th>" + ApplicationHelper.translate(session, "Cost Price") + "</th>  "
                                        + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>"
                                        + "<th></th>"
                                        + "</tr>"
                                        + "</thead>"
                                        + "<tbody>"
                                        + "</tbody>"
                                        + "</table>"
                                        + "</div>"
                                        + "<hr class=\"clear\" width=\"100%\" />");
                        // Items receives the number of table rows minus the header row. The count
                        // includes an unpicked trailing row, which Validate skips when building
                        // ItemsData.
                        ApplicationHelper.writeHiddenInput(html, session, "Items", "", new String[]{"id", qstring + "Items"});
                                // Before submit, Validate writes one block per row that has a
                                // stock id: id, multiplier, quantity and the item text joined by a
                                // space to the note. A row for stock 15, multiplier 12 and
                                // quantity 2 yields 15, 12 and 2 as its first three lines. Blocks
                                // are joined by newlines, so a cart gives exactly four lines per
                                // row.
                                ApplicationHelper.writeHiddenInput(html, session, "ItemsData", "", new String[]{"id", qstring + "ItemsData"});

                                ApplicationHelper.appendHtml(html, "<div class=\"col-sm-6 padding-lr-20\" >");
                                ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom\">" + ApplicationHelper.translate(session, "Value of Stock Used") + "</div>");
                                ApplicationHelper.appendHtml(html, "<div class=\"form-group\">");
                                // The read-only total has the id qstring + "Total" and is
                                // rewritten by calcTotal_Vat as the sum of the Amount cells.
                                ApplicationHelper.writeReadonlyCurrencyField(html, session, "TotalValue", 0 + "", session.getCurrencyCode(), true, qstring, new String[]{"id", qstring + "Total", "readonly", "readonly"});
                                ApplicationHelper.appendHtml(html, "</div>");
                                ApplicationHelper.appendHtml(html, "</div>");
                            
                                
                                
                                
                                // The production requirement picker is rendered only for sessions
                                // whose production flag is 1.
                                if(session.getProductionFlag()==1)
                                {
                                ApplicationHelper.appendHtml(html, "<div class=\"col-sm-6 padding-lr-20\" >");
                                 ApplicationHelper.appendHtml(html, "<div class=\"form-group no-margin-bottom \">" + ApplicationHelper.translate(session, "Production Requirement Entries") + ":"  + "</div>");
                                ApplicationHelper.writeLabel(html, session,  (ApplicationHelper.translate(session,session.getProductLabel())));
                                   
                                    // Choosing an option copies its baseqty attribute into the
                                    // QtyP input, so the requirement's base quantity is the
                                    // default entry.
                                    ApplicationHelper.appendHtml(html, "<select class=\"form-control\" id=\""
                                            + qstring+"ProductionRequirement"
                                            
                                            + "\" onchange=\"$$('"+qstring+"QtyP').value=this.options[this.selectedIndex].attributes['baseqty'].value\" >"
                                            + "<option value='' baseqty=''></option>");//DEFAULT/DUMMY OPTION

                                 //loop list of Products from DB
                                    QueryResult rs_ = db.query("SELECT `prodrequirements`.*,`products`.`Name`,`products`.`Measure` FROM `prodrequirements`,`products` where " +
                                                            "  `products`.`ID`=`prodrequirements`.`ProductID` && `prodrequirements`.`PIDs`!='' ");
                                    while (rs_.next())

                                    {

                                        // Each option carries the product name and measure, the
                                        // base quantity, and the comma lists pids and pqtys, which
                                        // addprodrequrement reads back by attribute name.
                                        ApplicationHelper.appendHtml(html, "<option value='" + rs_.getString("ProductID") + "'"
                                               + "name='"+ApplicationHelper.escapeHtml(rs_.getString("Name"))+"'"
                                                 + "measure='"+ApplicationHelper.escapeHtml(rs_.getString("Measure"))+"'"
                                                + "baseqty='"+ rs_.getString("BaseQty")+"'"
                                                + "pids='"+ rs_.getString("PIDs")+"'"
                                                + "pqtys='"+ rs_.getString("PQtys")+"'"
                                                + " >" + ApplicationHelper.escapeHtml(rs_.getString("Name")) +ApplicationHelper.escapeHtml(rs_.getString("Measure"))+ "</option>");

                                    }
                                    // The result set is closed once all options are written.
                                    rs_.close();
                                                                        

                                ApplicationHelper.appendHtml(html, "</select>");
                                                       
                                ApplicationHelper.appendClosingDiv(html, session);//close form group
                                     
                                ApplicationHelper.writeLabel(html, session, ApplicationHelper.translate(session, "Quantity"));
                                // Add calls addprodrequrement, which scales each part by the
                                // entered quantity divided by baseqty and rounds to two decimals:
                                // base 10, entered 25 and part quantity 4 give 10. It then fills
                                // the active row from the popup row with class PID__ plus that
                                // part id, preferring a match whose third cell is not empty, and
                                // appends the quantity, measure and product name to the remarks.
                                ApplicationHelper.appendHtml(html, "<div class=\"input-group\" >"
                                        + "     <input size=\"3\"   type=\"text\" id=\"" + qstring +"QtyP"  + "\"    />"
                                        + " <input type=\"button\"  class=\"btn btn-default ml10\" value=\"" + ApplicationHelper.translate(session, "Add") + "\" onclick=\"pU.ps." + qstring + ".addprodrequrement(); return false;\"  />"
                                        + "</div>");
                                
                                
                                // This closes the quantity form group opened by writeLabel.
                                ApplicationHelper.appendClosingDiv(html, session);//close form group
                                ApplicationHelper.appendHtml(html, "</div>");
                                  }

                                // In the client script, each picked item fills the active row
                                // (description, cost, hidden id and stock) and then calls
                                // addcartrow. addcartrow appends a fresh row only when the last
                                // row already has a stock id, numbering rows from the hidden
                                // counter, and then renumbers them. editQtyPrice scales the cost
                                // by the multiplier, recomputes the amount and warns when the
                                // scaled quantity exceeds the units in stock. The final addcartrow
                                // call creates the first empty row on load.
                                ApplicationHelper.appendHtml(html, "<script type=\"text/javascript\">"
                                        + "if(!pU[\"stockusagepoppicker\"])        {        pU.createPopupPicker('stockusagepoppicker','stockusagepop','StockUsageItemsPop.jsp',3,0,null);        }"
                                        + "pU.ps." + qstring + ".activerow=null;\n"
                                        + " pU.ps." + qstring + ".Validate=function()\n"
                                        + "{\n"
                                        + "\t\n"
                                        + "\tvar items=  $(\"#" + qstring + "SalesItems\").find(\"tr\")\n"
                                        + "\tvar len=items.length;\n"
                                        + "\tvar itemsdata=\"\";\n"
                                        + "\tvar i=1;\n"
                                        + "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
                                        + "\t{\n"
                                        + "\t\tvar sitem=$(items[i]).children();\n"
                                        + "      if(sitem[7].innerHTML=='') continue;\n"
                                        + "\n"
                                        + "var qty_m=1;" 
                                        + " try{qty_m=1*$(sitem[3]).children().eq(1).children().eq(0).val() ;}catch(exception){}"
                                        +" if(qty_m==0) qty_m=1;"
                                        + "\n"
                                        + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                                        + "\t\titemsdata+=\"\" + sitem[7].innerHTML+\"\\n\";\n"//ID
                                        + "\t\titemsdata+=\"\" + qty_m+\"\\n\";"//strqty
                                        
                                        + "\t\titemsdata+=\"\" + $(sitem[3]).children().eq(0).val() +\"\\n\";\n"//qty
                                        + "\t        itemsdata+=\"\" + sitem.eq(1).children().eq(1)[0].innerHTML +\" \"+$(sitem[2]).children().eq(0).val() + \"\";\n"
                                        + "\t}\n" + "$$('" + qstring + "Items').value=(len-1);"
                                        + "$$('" + qstring + "ItemsData').value=itemsdata;"
                                        + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "the cart is empty") + "'); return false;}"
                                        + "if(!confirm('" + ApplicationHelper.translate(session, "About to execute Stock Usage Entry") + "\\n "
                                        + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?')) return false;\n"
                                        + "return true;"
                                        + "\t\n" + "}\n"
                                        + " pU.ps." + qstring + ".callprint=function(BatchID,tdesc)\n"
                                        + "{\n"
                                        + "\tif(!pU.isbhtml) pU.load_atag_url(\"StockUsagePrinter.jsp?BatchID=\"+BatchID,tdesc);\n"
                                        + "}\n"
                                        + " pU.ps." + qstring + ".editQtyPrice=function(ele)\n"
                                        + "{\n"
                                        + " var  actrowc=$(ele).parent().parent().children('td');\n"
                                        + " var tqty=filter($(actrowc[3]).children().eq(0).val());"
                                        + " var qty_m=1;try{qty_m=1*$(actrowc[3]).children().eq(1).children().eq(0).val();}catch(exception){}"
                                        + " if(isNaN(qty_m)) qty_m=0;"
                                        + " if(qty_m!=0){"
                                                +"actrowc[4].innerHTML=format(qty_m*filter($(actrowc[4]).attr('initval')));"
                                        + "}\n"
                                        + "   actrowc[5].innerHTML= format( tqty*filter(actrowc[4].innerHTML)) ;//Total\n"
                                        + "tqty=tqty*qty_m;"  
                                        + " if(actrowc[10].innerHTML=='1' &&  tqty > filter(actrowc[8].innerHTML)){ alert('" + ApplicationHelper.translate(session, "Units In Stock") + ": '+actrowc[8].innerHTML+' " + ApplicationHelper.translate(session, "of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1).text())+' \\n" + ApplicationHelper.translate(session, "is lesser than the specified  Qty") + ": '+tqty+'\\n " + ApplicationHelper.translate(session, "This transaction may not execute") + "!'); }\n"
                                        + "\tpU.ps." + qstring + ".calcTotal_Vat(true);\n"
                                        + "};\n"
                                        + " pU.ps." + qstring + ".calcTotal_Vat=function(fromblur)\n"
                                        + "{\n"
                                        + "\tvar obj= $(\"#" + qstring + "SalesItems\").find(\"tr\")\n"
                                        + "\tvar len=obj.length;\n"
                                        + "\tvar i=1;"
                                        + " var Amount=0;\n"
                                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                                        + "\t{\n"
                                        + "\t\tAmount+=(1*filter($(obj[i]).children()[5].innerHTML));\n"
                                        + "\t}\n"
                                        + "  $$('" + qstring + "Total').value=Amount;\n"
                                        + "$$('" + qstring + "Total').value=format($$$('" + qstring + "Total'));"
                                        + "};\n"
                                        + "pU.ps." + qstring + ".showItemSelector=function(td)\n"
                                        + "{\n"
                                        + "pU.ps." + qstring + ".activerow=$(td).parent();"
                                        + "pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).val('').keyup();"
                                        + "pU.stockusagepoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                                        + "pU.stockusagepoppicker.dpDiv.find('.stock_poptable input.filter').eq(1).focus();"
                                        + "};\n"
                                                +" pU.ps." + qstring + ".addprodrequrement=function()"                                        
                                                +"{\n"                                         
                                                +"    var sele=$$('"+qstring+"ProductionRequirement'); "
                                                +"   var qty=$$$('"+qstring+"QtyP'); "
                                                +" if(sele.value=='' || qty=='' || qty==0) return false;"
                                                +"var name= sele.options[sele.selectedIndex].attributes['name'].value;"
                                                +"var measure= sele.options[sele.selectedIndex].attributes['measure'].value;"
                                                +"var baseqty= sele.options[sele.selectedIndex].attributes['baseqty'].value;"
                                                +"var pids= sele.options[sele.selectedIndex].attributes['pids'].value;"
                                                +"var pqtys= sele.options[sele.selectedIndex].attributes['pqtys'].value;"
                                                
                                                +"       var pids_=pids.split(',');\n"
                                                +"       var pqtys_=pqtys.split(',');\n"
                                                +"       var $len=pids_.length;\n"
                                                +"       var $i;\n"
                                                +"      var ratio=qty/baseqty;\n"
                                                +"      for($i=0;$i<$len;$i++)\n"
                                                +"      {\n"
                        +" var aqty_ele=pU.ps." + qstring + ".activerow.children('td').eq(3).children().eq(0);"
                                                +"aqty_ele.val(todecimal(ratio*pqtys_[$i],2));"
                                                +"          var item=$('tr.PID__'+pids_[$i],$('#stockusagepopcontents'));"
                                                +"if(item.length>0) "
                                                +"{"
                                                +"var ind=0;"
                                                +" if(item.length>1){"
                                                +"for(var j=0;j<item.length;j++) if(item.eq(j).children('td').eq(2).text()!=='') {ind=j;break;}"
                                                + "}"
                                                 +"pU.ps." + qstring + ".updatecart(null,item.eq(ind));"
                                                   +"pU.ps." + qstring + ".editQtyPrice(aqty_ele);"
                                                 + "} "
                                                +"      }\n"
                        +"if($$$('"+qstring+"ANotes')=='') $$('" + qstring + "ANotes').value='For: '+qty+measure+' of '+name; "
                        
                        +" else $$('" + qstring + "ANotes').value+=', '+qty+measure+' of '+name; "                        
                        +" return false;"                        
                        +"}\n"
                        
                        +" pU.ps." + qstring + ".showmeasurecscaled=function(active_element,m,mc)\n"
                        +"{\n"                        
                        +"active_element.text(m);        "
                        +"if(mc!=''){"
                        +"var MeasureC=mc.split(',');\n"
                        +"var  sele=\"<select style='max-width: 50px;' onchange='pU.ps." + qstring + ".editQtyPrice($(this).parent().prev())'><option value='1'>\"+m+\"</option>\";"
                        +" var qtym=1;"
                         +"for(i=0;i<MeasureC.length;i++)\n"
                         +"{"
                         +"var it=MeasureC[i].split('_');"
                         +"qtym*=it[0];"
                         +"sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;"
                         +"}"
                         +"sele+='<select>';"                         
                         +"active_element.html(sele);"
                         +"}"         
                         +"}\n"
                        
                        
                        +" pU.ps." + qstring + ".updatecart=function(active_element,tr_)\n"
                        +"{\n"
                        +"var tr=$(tr_);"
                        + "\t//update object\n"
                                + " var actrowc=pU.ps." + qstring + ".activerow.children('td');\n"
                                + " var datarowc=tr.children('td');\n"
                                +"$(actrowc[3]).children().eq(0).attr('required','required');\n"
                                +"pU.ps." + qstring + ".showmeasurecscaled($(actrowc[3]).children().eq(1),datarowc[4].innerHTML,datarowc[6].innerHTML);\n"
                                + " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML+' / '+datarowc[3].innerHTML;//Description/Warehouse\n"
                                + " actrowc[4].innerHTML=datarowc[5].innerHTML;//Cost Price\n"
                                + " $(actrowc[4]).attr('initval',actrowc[4].innerHTML);"
                                + " actrowc[7].innerHTML=datarowc[0].innerHTML;//Service/StockID\n"
                                + "" 
                                + " actrowc[8].innerHTML=datarowc[2].innerHTML;//UnistInStock\n"
                                + " actrowc[10].innerHTML=1;//updated\n"
                                + "actrowc=datarowc=null;\n"
                                + "pU.ps." + qstring + ".addcartrow();"
                                + "}\n"
                                + " pU.ps." + qstring + ".addcartrow=function()\n"
                                + "{\n"
                                + "\t//alert('add cartrow called');\n"
                                + "\tvar len= $(\"#" + qstring + "SalesItems\").find(\"tr\").length;\n"
                                + "var textval='1';\n"
                                + "if(len>1) try{textval= $(\"#" + qstring + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(7).text();}catch(exception){}\n"
                                + "if( textval!=''){"
                                + "\t\n"
                                + " var rowlen=0;"
                                + " try{rowlen=1*$(\"#" + qstring + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(9).text();}catch(exception){}\n"
                                + "  rowlen+=1;"
                                + "\t\n"
                                + "\t//construct object\n"
                                + " var cartitemid='" + qstring + "item_'+rowlen;"
                                + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                                + " cartitem +='<td class=\"link \" onclick=\"pU.ps." + qstring + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + qstring + ".updatecart\"/><span>" + ApplicationHelper.translate(session, "Click to select an item") + "</span></td>';//Description\n"
                                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor\" maxlength=\"50\" /></td>';//Notes\n"
                                + " cartitem +='<td class=\" \" ><input class=\"inlineeditor2\" value=\"\" errmsg=\"Enter the quantity\" onchange=\"pU.ps." + qstring + ".editQtyPrice(this)\"/><span></span></td>';//Qty\n"
                                + " cartitem +='<td></td>';//UnitCostPrice\n"
                                + " cartitem +='<td></td>';//Total\n"
                                
                                + " cartitem +='<td><a  onclick=\"pU.ps." + qstring + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                                + " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n"
                                + " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
                                + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                                + " cartitem +='<td class=\"hide\">0</td>';//empty record\n"
                                + " cartitem +='</tr>';\t\n"
                                + "\t//inject into table object\n"
                                + "\t$(\"#" + qstring + "SalesItems\").append(cartitem);\n"
                                + "cartitem=null;  \n"
                                + " }\n"
                                + "\tpU.ps." + qstring + ".sortcartitem();\n"
                                + "}\n"
                                + " pU.ps." + qstring + ".deletecartitem=function(ind)\n"
                                + "{\n"
                                + "\t//delete item from table \n"
                                + "\t$(\"#" + qstring + "item_\"+ind).remove();\n"
                                + "\t\n"
                                + "pU.ps." + qstring + ".addcartrow();\n"
                                + "\treturn false;\n"
                                + "\t\n"
                                + "}\n"
                                + " pU.ps." + qstring + ".resetform=function()\n"
                                + "{\n"
                                + "\t//alert('called');\n"
                                + "   $$('" + qstring + "BatchRefNo').value='';\n"
                                + "   $$('" + qstring + "ANotes').value='';\n"
                                + "\t$(\" .item\",$(\"#" + qstring + "SalesItems\")).remove();\n"
                                + "pU.ps." + qstring + ".addcartrow();"
                                + "}\n"
                                + " pU.ps." + qstring + ".sortcartitem=function()\n"
                                + "{\n"
                                
                                + "//get number of children in SaleItems\n"
                                + "\tvar obj= $(\"#" + qstring + "SalesItems\").find(\"tr\")\n"
                                + "\tvar len=obj.length;\n"
                                + "\tvar i=1;\n"
                                
                                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                                + "\t{\n"
                                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                                + "\t}\n"
                                + "pU.ps." + qstring + ".activerow=$(obj[len-1]);"
                                + "}\n"
                                + "pU.ps." + qstring + ".addcartrow();\n"
                                +"\t\t\t\t  </script> \n"
                        );

                // Account pickers are written with the same 35 that the save path passes to
                // createJournalEntry.
                AccountingUtil.writeAccountPickers(html, session, db, qstring,35);

                ApplicationHelper.writeFormScript(html, session, qstring);
                break;
    }
    // Every mode ends here; for modes 4 and 5 html holds only the XML reply, and otherwise it
    // holds the form.
    ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register Stocks Usage"), html, mode);
}

       // The returned name also labels SQL errors that the save path logs.
       @Override
    public String getServletInfo()
    {
        return "StockUsageReg";
    }
}
