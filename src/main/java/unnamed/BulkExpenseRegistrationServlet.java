/*
 * Serves a bulk expense entry page and saves what it submits. The default mode renders a form
 * whose script keeps an editable table of rows. On submit, the script flattens those rows into a
 * newline-separated ItemsData field, five lines per row. Modes 4 and 5 parse that field and, in
 * one database transaction, insert one expense row per item. When the fund source is a bank, the
 * save can also register a linked withdrawal through a nested servlet call; it then writes a
 * journal entry and activity log per item, commits, and answers with a small XML fragment. The
 * table's column order, the script's cell indexes and the server's five-field parsing must stay in
 * step.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet, and the rendered form posts to the .jsp path with rpMode
 * 4, so the save branch runs in the same class that drew the form.
 */
@WebServlet(name = "Fin_ExpensesRegBulk", urlPatterns = {"/Fin_ExpensesRegBulk", "/Fin_ExpensesRegBulk.jsp"})
public class BulkExpenseRegistrationServlet extends ApplicationServlet{

    // Dispatches on rpMode. Modes 1 to 3 add nothing to the body, 4 and 5 run the bulk save, and
    // any other value renders the entry form. Every path ends in the single writePage call after
    // the switch, which sends whatever sbReturn holds.
    @Override
    public void renderPage(HttpServletRequest request,HttpServletResponse response, DbConnection db, UserSession _oSessionMan)  {

        
        AppUtil.initPage(request, response, _oSessionMan, db);
        // The module access check runs before the mode switch, so form rendering and saving both
        // go through it.
        AppUtil.checkModuleAccess(request, _oSessionMan, db, "10", true); 
        // The prefix is joined to every element id and to the pU.ps script namespace, so the
        // generated script and the server-posted field ids refer to this form's own elements.
        String scriptprefix=AppUtil.getScriptPrefix(request);
        String strField="";
        StringBuilder sbReturn=new StringBuilder();  
        int rpMode= AppUtil.getIntParameter(request, "rpMode");
        switch(rpMode)
        {
            case 1 :
            case 2 :
            case 3 :
                break;
            case 4 :
            case 5 : 
            {
                // Stays empty unless the commit succeeds, because the only appends to it come
                // after the commit check.
                StringBuilder sbReturnXml=new StringBuilder(); 
                try
                {
                    // These checks run before beginTransaction, so a refused table access throws
                    // into the generic catch before any write is started.
                    AppUtil.beforeTransaction(request, db, _oSessionMan);
                    AppUtil.checkTableAccess(db, _oSessionMan, "`expensies`", AppUtil.translate(_oSessionMan, "Expenses"));
                    String _oLocationID  = _oSessionMan.getLocationId()+""; 
                    int fundfrom=AppUtil.parseIntParameter(request, "FundFrom"); //0=cash from business and 1 for bank payment
                    int _intCurrencyID=AppUtil.parseIntParameter(request, "Currency");
                    if(AppUtil.isEmpty(_intCurrencyID))  throw new ValidationException("Transaction Currency  not provided" );
                    // Converts the transaction currency to the GC currency. The rate is stored per
                    // row in ToGCRate and also scales the amount passed to the journal entry.
                    float fGCurrencyRateToGC=AppUtil.getRateToGc(request,_oSessionMan, _intCurrencyID);
                    boolean approved=_oSessionMan.getApprovalRight()==1;// if user has approval right this wil be true else false(0)
                    String approved_=approved?"1":"0";
                    // approvedby_ and dateapproved are SQL fragments rather than plain values:
                    // either a quoted user id and the UTC_TIMESTAMP() call, or the bare literal
                    // NULL. That is why they go into the insert without surrounding quotes.
                    String approvedby_=approved?("'"+_oSessionMan.getUserId()+"'"):"NULL";
                    String dateapproved=approved?"UTC_TIMESTAMP()":"NULL";
                    //check if Account For  given fund source exists and is appropriate
                    double amount=0d;
                    String amount_="";
                    String purpose_="";
                    String beneficiary_="";
                    String RefNo="";
                    // The transaction opens before the bank account lookup. From here until the
                    // commit, every insert, update, nested withdrawal, journal entry and log write
                    // for all items shares it.
                    db.beginTransaction();//start transaction
                    if(fundfrom==1)//"From Bank"
                    {
                        // The id is parsed as an integer and then turned back into text for the
                        // lookup query.
                        String BankAccID=AppUtil.parseIntParameter(request, "BankAccID")+"";  
                        int defaultcategoryID=0;
                        String sbankacc=" select `GLAM` from `bankacc`  where  `ID`='" + BankAccID +"'";  
                        QueryResult  rsbankacc=db.query(sbankacc); 
                        // An unknown bank account stops the whole batch before any item is
                        // inserted.
                        if(!rsbankacc.next()) throw new ValidationException(AppUtil.translate(_oSessionMan, "Bank Account") + " " + AppUtil.translate(_oSessionMan, "not found")+ AppUtil.translate(_oSessionMan, "for" ) +" ID:"+ BankAccID);                        
                        defaultcategoryID=rsbankacc.getInt("GLAM");//might be zero and hence us use > 0 instead
                        rsbankacc.release(); 
                        // A GLAM of zero leaves the attribute unset. A positive one is put on the
                        // request, where later calls that share this request can read it.
                        if(defaultcategoryID>0) request.setAttribute("DiC_2_Man", defaultcategoryID);
                    }
                    AppUtil.getParameter(request, "Items"); //number of Items
                    // ItemsData is the string built by the client Validate function. Each item is
                    // five lines in order: date, amount, purpose, beneficiary, then the category
                    // value followed by an underscore.
                    String items= AppUtil.normalizeLines(AppUtil.getRawParameter(request, "ItemsData"));//these are sale description etc
                    String[] items_=AppUtil.split("\n",items);
                    int denominator=5; 
                    int items_l= AppUtil.sizeOf(items_);//number of fields, five per item
                    // Walks the lines five at a time. For example, two rows give ten lines, so t
                    // takes the values 0 and 5, and items_[t] through items_[t+4] are one item. A
                    // line count that is not a multiple of five makes an index run past the array,
                    // and the generic catch reports that exception.
                    for(int t=0; t<items_l; t+=denominator)
                    {  //remember the denominator is 5
                        String dateval = AppUtil.cleanValue(items_[t]);
                        dateval=AppUtil.parseDate(_oSessionMan.properties, dateval, "");                        
                        // A date that is blank or cannot be parsed falls back to today.
                        if(AppUtil.isBlank(dateval))dateval=  AppUtil.today();//today's date
                        // Without privilege 47 the posted date is ignored and today is always
                        // used, which matches the Date column being hidden for such users.
                        if(!_oSessionMan.hasPrivilege(47)) dateval=  AppUtil.today();//today's date
                        amount=AppUtil.parseAmount(AppUtil.cleanValue(items_[t+1]));//amount
                        purpose_=AppUtil.cleanValue(items_[t+2]);
                        beneficiary_=AppUtil.cleanValue(items_[t+3]);
                        String catsubCat_=AppUtil.cleanValue(items_[t+4]);
                        // Removes the underscore the script appends after the category value. A
                        // row whose category is left on Select therefore arrives as "_", becomes
                        // empty, and takes the category 0 and subcategory 0 branch below.
                        catsubCat_=AppUtil.stripChar(catsubCat_,'_');
                        // Each item needs a positive amount and a non-blank purpose. The first
                        // item that fails throws, so no commit happens for any item in the batch.
                        if(AppUtil.isEmpty(amount) || amount<=0) throw new ValidationException("Amount not provided");
                        if(AppUtil.isEmpty(amount) || AppUtil.isBlank(purpose_)) throw new ValidationException("Either Purpose, or Amount  not provided"); 
                        // Only users holding privilege 47 can reach this check with a date other
                        // than today, since everyone else was forced to today above.
                        if(DateUtil.isBefore(AppUtil.today(), dateval)) throw new ValidationException(AppUtil.translate(_oSessionMan, "Specified date is in the future")); 
                        String pourRequestID="";
                        String supplierID_="";
                        String catID, subcatID;
                        if(AppUtil.hasValue(catsubCat_)) 
                        { 
                            // The select value has the form "category-subcategory". For example, "
                            // 03 - 7" gives catID "3" and subcatID "7", because parseInt drops the
                            // padding and leading zeros. A value without a dash, or with
                            // non-digits, throws and ends in the generic catch.
                            catID= String.valueOf(Integer.parseInt(catsubCat_.split("-")[0].trim())); 
                            subcatID=String.valueOf(Integer.parseInt(catsubCat_.split("-")[1].trim()));                         
                        }
                        else
                        {
                            subcatID="0";
                            catID="0";
                        }//category and subcategory come as "category-subcategory"
                        // Inserts one expense per item. The ID comes from seq_next_val, both
                        // registration timestamps are set by the database in UTC, and the
                        // location, currency, approval fragments and ToGCRate are the same for
                        // every item in the batch.
                        db.execute("INSERT INTO `expensies` (`ID` ,`DateTime`,"
                                            + "`DateTimeRegistered` ,`DateTimeRegistered_` ,"
                                            + "`LocationID` ,`Amount` ,`Currency`,"
                                            + "`Purpose` ,`UserID`,"
                                            + "`CategoryID`,`SubCategoryID`," 
                                            + "`Approved`,`ApprovedBy`,`DateApproved`," 
                                            + "`ToGCRate`,`FundFrom`," 
                                            + "`Beneficiary`)"
                                            + "VALUES (" + "seq_next_val('expensies')" + " ,'" + dateval + "',"
                                            + "UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + _oLocationID + "', '"
                                            + amount  + "','" + _intCurrencyID
                                            + "', '" + purpose_ + "',  '" + _oSessionMan.getUserId() + "',"
                                            + catID + "," + subcatID +","  
                                            + approved_ + "," + approvedby_ + "," + dateapproved + "," 
                                            + fGCurrencyRateToGC + ",'" + fundfrom + "',"
                                            + "'" + beneficiary_ + "')"); 
                        
                        // Read right after the insert, so it is the new row's id. The bank link
                        // update and the journal and log text below all use it.
                        int ExpenseID=db.getLastInsertId();
                        
                        // A linked bank withdrawal is written only for bank-funded batches where
                        // WriteExpense4BW is posted as 0. Otherwise the expense row keeps no bank
                        // link.
                        if((fundfrom==1) && AppUtil.parseIntParameter(request,"WriteExpense4BW")==0)//"From Bank"
                        { 
                            // The values for the nested withdrawal call are passed as request
                            // attributes on the shared request object, and they are overwritten
                            // for each item.
                            request.setAttribute("IgnoreAcctJournalEntry", "1"); 
                            request.setAttribute("Amount", amount);
                            request.setAttribute("BankCurrency", _intCurrencyID);
                            request.setAttribute("Notes", "Expense: "+purpose_);
                            // The N/A default is applied after the insert, so it reaches only the
                            // withdrawal. The expense row keeps the blank beneficiary.
                            if(AppUtil.isBlank(beneficiary_)) beneficiary_="N/A";
                            request.setAttribute("Beneficiary", beneficiary_);
                            request.setAttribute("DateWithDrawn", dateval);
                            request.setAttribute("TransactionCommit", false);
                            // run the bank withdrawal registration within this transaction
                            this.executeServlet(new AttributeRequest(request), new BufferedResponse(), db, _oSessionMan,"/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);
                            // Removed straight after the nested call so the flag does not stay on
                            // the request for later code or the next item's journal entry.
                            request.removeAttribute("IgnoreAcctJournalEntry");
                            // The nested call reports its outcome through the TransactionSuccess
                            // attribute rather than by throwing, so the outcome has to be read
                            // here and turned into an exception.
                            boolean status= AppUtil.toBoolean(request.getAttribute("TransactionSuccess"));
                            if(!status) throw new ValidationException("Transfered Execution For Bank Withdrawal Failed -- "+_oSessionMan.getLastError()); //using Exception will lead to rollback
                            AppUtil.log(_oSessionMan,"Transaction Status:"+status); 
                            // The new withdrawal id comes back as a request attribute, and the
                            // update below stores it with the bank account on the expense row.
                            String BankWID= request.getAttribute("NewBankWithdrawID").toString();
                            int BankAccID_=AppUtil.parseIntParameter(request, "BankAccID"); 
                            //set the bnk widtrawal and the bank acc
                            db.execute("update  `expensies` set `BankAccID`='"+BankAccID_+"',`BankWID`='"+BankWID+"' where `ID`="+ExpenseID);
                        }
                        // The journal amount is in GC currency. For example, an amount of 100 at a
                        // rate of 2.5 posts 250. The second argument is 1 for cash-funded batches
                        // and 2 for bank-funded ones.
                        AccountingUtil.createJournalEntry(request, db, _oSessionMan, ExpenseID,( fundfrom==0? 1:2), amount*fGCurrencyRateToGC,  dateval, AppUtil.translatePlain(_oSessionMan,"Expense")+" "+AppUtil.translatePlain(_oSessionMan,"with")+" ID:"  +ExpenseID +" "+purpose_);
                        // prepareActivityLog and writeActivityLog get the same message text: the
                        // expense id, the currency symbol and the unconverted amount.
                        AppUtil.prepareActivityLog(request, _oSessionMan, db, AppUtil.translatePlain(_oSessionMan,"Registered")+" "+AppUtil.translatePlain(_oSessionMan,"Expense") +  " "+AppUtil.translatePlain(_oSessionMan,"with")+" ID:"+ExpenseID +" "+ AppUtil.translatePlain(_oSessionMan,"Amount") +": " +_oSessionMan.getCurrencySymbol(_intCurrencyID) + amount );//prepare activitylog data
                        AppUtil.writeActivityLog(_oSessionMan, db, 7, AppUtil.translatePlain(_oSessionMan,"Registered")+ " "+AppUtil.translatePlain(_oSessionMan,"Expense")+" "+AppUtil.translatePlain(_oSessionMan,"with")+" ID: "+ExpenseID +" "+ AppUtil.translatePlain(_oSessionMan,"Amount") +": " +_oSessionMan.getCurrencySymbol(_intCurrencyID)+ amount,  "", purpose_);
                    }
                    AppUtil.afterTransaction(request, db, _oSessionMan);
                    // Runs only after every item has been processed. A failed commit is raised as
                    // a ValidationException, so the user sees the database's last error instead of
                    // the success message.
                    if(!db.commit() ) throw new ValidationException(db.getLastError()) ; 
                    _oSessionMan.setSuccessMessage(AppUtil.translate(_oSessionMan, "Bulk Expenses Registered"));
                    sbReturnXml.append("<TransactionID ");
                    sbReturnXml.append("UserID=\"" + _oSessionMan.getUserId() + "\" ");//use this to determine if data has been wriiten
                    sbReturnXml.append(" />");
                 }
                catch (SQLException e)
                {
                   // Database errors go to handleSqlException along with the last statement run
                   // and this servlet's info string.
                   AppUtil.handleSqlException(db.getLastStatement(),e,_oSessionMan,this.getServletInfo());
                } 
                catch (Exception e)
                {
                  // Every other failure, including validation errors, parsing errors and a failed
                  // nested withdrawal, ends here as a session error message.
                  _oSessionMan.setErrorMessage(e.getMessage());
                }
                
                // Called on both success and failure; after a failure the appended fragment is
                // empty, with no TransactionID element.
                AppUtil.appendXmlResponse(sbReturn, _oSessionMan, sbReturnXml.toString());

                break;
            }
            default:  
                // The form posts back to this servlet with rpMode 4. Its validator and post-reset
                // hooks name the Validate and resetform functions that buildScript defines under
                // the same prefix.
                AppUtil.openForm(sbReturn, _oSessionMan, scriptprefix, new String[]{"rpMode","4","onpostformreset","pU.ps."+scriptprefix+".resetform","action","Fin_ExpensesRegBulk.jsp","validator","pU.ps."+scriptprefix+".Validate"});
                // Both layouts emit the same three builders in the same order. The accordion only
                // wraps the fund source fields in one collapsible panel, and the table and item
                // fields in a second panel that starts collapsed.
                if(_oSessionMan.useAccordion)
                {
                    AppUtil.appendHtml(sbReturn,new StringBuilder(). append("<div class=\"panel-group\" id=\"")
                        .append(scriptprefix).append("accordion\" role=\"tablist\" aria-multiselectable=\"true\">")
                        .append("<div class=\"panel panel-default\">") 
                        .append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptprefix).append("headingOne\">")
                        .append("<h4 class=\"panel-title\">")
                        .append("<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptprefix).append("accordion\" href=\"#").append(scriptprefix)
                        .append("collapseOne\" aria-expanded=\"true\" aria-controls=\"").append(scriptprefix).append("collapseOne\">")
                        .append("          ").append(AppUtil.translate(_oSessionMan, "Expenses Info")).append("</a>") 
                        .append("</h4>")
                        .append("    </div>")
                        .append("    <div id=\"").append(scriptprefix).append("collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"")
                        .append(scriptprefix).append("headingOne\">")
                        .append("<div class=\"panel-body\">") 
                        .append("" ).toString()
                     ); 
                         // Fills the first panel, the one that starts expanded, whose panel-body
                         // div the surrounding markup opens and closes.
                         buildFundSourceFields(request, sbReturn, _oSessionMan, db, scriptprefix);
                    AppUtil.appendHtml(sbReturn,
                        new StringBuilder(). append("</div>") 
                        .append("    </div>")
                        .append("</div>").append("<div class=\"panel panel-default\">")
                        .append("    <div class=\"panel-heading\" role=\"tab\" id=\"").append(scriptprefix).append("headingTwo\">")
                         .append("<h4 class=\"panel-title\">")
                            .append("<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#").append(scriptprefix).append("accordion\" href=\"#").append(scriptprefix)
                            .append("collapseTwo\" aria-expanded=\"false\" aria-controls=\"").append(scriptprefix).append("collapseTwo\">")
                            .append("          ").append(AppUtil.translate(_oSessionMan, "Items")).append("</a>") 
                         .append("</h4>")
                        .append("    </div>")
                        .append("    <div id=\"").append(scriptprefix).append("collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"")
                        .append(scriptprefix).append("headingTwo\">")
                         .append("<div class=\"panel-body\">") 
                        .append("" ).toString()
                     );
                     // The table is written before the hidden fields that Validate fills, and
                     // inside the same panel.
                     buildSalesTable(request, sbReturn, _oSessionMan, db, scriptprefix);
                     AppUtil.appendHtml(sbReturn, ("<hr class=\"clear\" width=\"100%\"/>"));
                     buildItemsFields(request, sbReturn, _oSessionMan, db, scriptprefix);
                    AppUtil.appendHtml(sbReturn,
                        new StringBuilder(). append("</div>") 
                        .append("    </div>")
                        .append("</div></div>").toString()
                     );
                }
                else
                {
                     // The flat layout separates the same sections with rules and places the
                     // totals and hidden fields in a right-floated half-width column.
                     buildFundSourceFields(request, sbReturn, _oSessionMan, db, scriptprefix); 
                     AppUtil.appendHtml(sbReturn, ("<hr class=\"clear\" width=\"100%\"/>"));
                     buildSalesTable(request, sbReturn, _oSessionMan, db, scriptprefix);
                     AppUtil.appendHtml(sbReturn, ("<hr class=\"clear\" width=\"100%\"/>"));
                     AppUtil.appendHtml(sbReturn, ("<div class=\"col-sm-6 pull-right\" >"));
                     buildItemsFields(request, sbReturn, _oSessionMan, db, scriptprefix);
                     AppUtil.appendHtml(sbReturn, ("</div>"));
                }
                // Must come after the table markup, because the script ends by calling addcartrow,
                // which appends the first blank row to the SalesDescriptions table and so needs it
                // to exist already.
                buildScript(request, sbReturn, _oSessionMan, db, scriptprefix);
                AppUtil.closeForm(sbReturn, _oSessionMan, scriptprefix);
            
                break;
                 
       }
        AppUtil.writePage(request, response, db, _oSessionMan, AppUtil.translate(_oSessionMan, "Write Expenses ") , sbReturn,rpMode); 
    }
    
    // Writes the currency fields for every user. The fund source select and the bank details block
    // are written only for sessions with privilege 36.
    protected void buildFundSourceFields(HttpServletRequest request, StringBuilder out,UserSession _oSessionMan, DbConnection db, String scriptprefix)  
    {
        AppUtil.writeCurrencyInput(out, _oSessionMan, scriptprefix);
        AppUtil.writeToGcRateDefault(out, _oSessionMan, scriptprefix); 
        
        if(_oSessionMan.hasPrivilege(36))
        {  
                // The select's onchange shows the BankInfo block for bank (value 1) and hides it
                // for cash (value 0). Cash is preselected and the block starts hidden, so both
                // agree when the page loads.
                AppUtil.appendCategoryPickerWithValue(out, _oSessionMan, AppUtil.translate(_oSessionMan, "Source of fund"),
                        new StringBuilder() .append("<select  class=\"form-control\" id=\"")
                                .append(scriptprefix).append("FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#")
                               .append(scriptprefix).append("BankInfo').hide(); else $('#")
                               .append(scriptprefix).append("BankInfo').show();\" >")
                                .append("<option value=\"0\" selected=\" selected\">")
                                        .append(AppUtil.translate(_oSessionMan, "From Cash")).append("</option>")
                                .append("<option value=\"1\">")
                                        .append(AppUtil.translate(_oSessionMan, "From Bank"))
                                .append("</option>")
                               .append("     </select>") .toString()                          
                        ); 
             //bank account fields, shown only when paying from bank
             AppUtil.appendHtml(out,"<div id=\""+scriptprefix+"BankInfo\" style=\"display:none;\">");
                // The picker posts BankAccID, which the save branch reads both for the GLAM lookup
                // and for the bank link update.
                AppUtil.appendAccountPicker(out, _oSessionMan, "bankaccountpicker", "BankAccID", AppUtil.translate(_oSessionMan, "Source Bank Account"),
                                        new String[]{"id", scriptprefix+"BankAccID","popupextrahint", scriptprefix+"j2:c1"});
                // Posts RefNo with at most 100 characters; it is written only inside the bank
                // details block.
                AppUtil.appendTextInputMaxLength(out, _oSessionMan, "RefNo", "", AppUtil.translate(_oSessionMan, "Transaction Info/Ref No / Cheque No."), 100);
             AppUtil.appendHtml(out,"</div>");
         }
    }
 
    // Writes the empty item table. The column order is S/N, Date, Amount, Purpose, Beneficiary,
    // Category, then a delete column. The script reads cells by position 1 to 5, so reordering
    // columns changes which value lands in each of the five ItemsData lines.
    protected void buildSalesTable(HttpServletRequest request, StringBuilder out,UserSession _oSessionMan, DbConnection db, String scriptprefix)  
    {  
        AppUtil.appendHtml(out,
            new StringBuilder()       .append("<div  class=\"scrolldiv table-responsive\">")
                        .append("       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"").append(scriptprefix).append("SalesDescriptions\"  >")
                        .append("       \t<thead>")
                        .append("<tr>")
                        .append("<th>").append(AppUtil.translate(_oSessionMan, "S/N")).append("</th>")
                        .append("<th style=\"").append(_oSessionMan.hasPrivilege(47)?"":"display:none;").append("\">").append(AppUtil.translate(_oSessionMan, "Date")).append("</th>")                        
                        .append("<th>").append(AppUtil.translate(_oSessionMan, "Amount")).append("</th>")
                        .append("<th>").append(AppUtil.translate(_oSessionMan, "Purpose")).append("</th>  ")
                        .append("<th>").append(AppUtil.translate(_oSessionMan, "Beneficiary")).append("</th>")
                        .append("<th>").append(AppUtil.translate(_oSessionMan, "Category")).append("</th>")
                    
                        .append("<th></th>")
                        .append("</tr>")
                        .append("</thead>")
                        .append("<tbody>")
                        .append("</tbody>")
                        .append("</table>")
                        .append("</div>")
                      .toString()
                  );
    }
    
    
    
    
    // The two hidden inputs start empty and are filled by Validate just before submit. Total is
    // read-only and is rewritten by calcTotal_Vat whenever an amount changes.
    protected void buildItemsFields(HttpServletRequest request, StringBuilder out,UserSession _oSessionMan, DbConnection db, String scriptprefix)  
    {
    
          AppUtil.appendHiddenInput(out, _oSessionMan, "Items","",  new String[]{"id",scriptprefix+"Items"});//hiddens  
          AppUtil.appendHiddenInput(out, _oSessionMan, "ItemsData","",  new String[]{"id",scriptprefix+"ItemsData"});//hiddens 
          //display the amount
          AppUtil.appendNumberField(out, _oSessionMan, "Total", "0", _oSessionMan.getAmountDecimals(), AppUtil.translate(_oSessionMan, "Total"),
                            true, scriptprefix, new String[]{"id",scriptprefix+"Total","readonly","readonly"}); 
          AccountingUtil.writeAccountPickers(out, _oSessionMan, db, scriptprefix, 1, 2);
    }
     
    
    // Emits the client script in three chunks. The date field and the category options are written
    // into out by helper calls between the chunks, and their markup lands inside a single-quoted
    // JavaScript string that builds each new row.
    protected void buildScript(HttpServletRequest request, StringBuilder out,  UserSession _oSessionMan, DbConnection db, String scriptprefix)
    {
        AppUtil.appendHtml(out,("<script type=\"text/javascript\">"));
        // Validate skips the header row (index 0) and the last row, which is the trailing blank
        // row that addcartrow keeps for new input. For example, a header, two filled rows and one
        // blank row make four tr elements, so the loop covers i = 1 and 2 and Items is set to 2.
        // Amount, purpose and beneficiary are required per row, and an empty result or a declined
        // confirm dialog stops the submit.
        AppUtil.appendHtml(out,
            new StringBuilder() 
            .append("pU.ps.").append(scriptprefix).append(".activerow=null;\n")
            
           .append(" pU.ps.").append(scriptprefix).append(".Validate=function()\n")
           .append("{\n")
           .append("\tvar items=  $(\"#").append(scriptprefix).append("SalesDescriptions\").find(\"tr\")\n")
           .append("\tvar len=items.length;\n")
           .append("\tvar itemsdata=\"\";\n")
           .append("\tvar i=1;\n")
           .append("\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n")
           .append("\t{\n")
           .append("\t\tvar sitem=$(items[i]).children();\n")
                .append("      if(sitem.eq(2).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Enter the amount');return false;}\n")
               .append("      if(sitem.eq(3).children().eq(0).val()=='') {sitem.eq(3).children().eq(0).focus();alert('Enter the purpose');return false;}\n")
               .append("      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the beneficiary');return false;}\n")
           .append("\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n")
                .append("\t\titemsdata+=\"\" + filter(sitem.eq(2).children().eq(0).val())+\"\\n\";\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"\\n\";\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(4).children().eq(0).val()+\"\\n\";\n")
                .append("\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"_\";\n")
           .append("\t}\n")
           .append("$$('" ).append(scriptprefix).append("Items').value=(len-2);")
           .append("$$('" ).append(scriptprefix).append("ItemsData').value=itemsdata;")
            .append("if(itemsdata=='') {alert('")
          .append(AppUtil.translate(_oSessionMan, "No item was entered"))
          .append("'); return false;}")
          .append("\tif(!confirm('")
            
            .append(AppUtil.translate(_oSessionMan, "About to write bulk")).append(" ")
                    .append(AppUtil.translate(_oSessionMan, "Expense")).append(" ")
                    .append(AppUtil.translate(_oSessionMan, "Transaction"))
                        
        .append("'").append("+'\\n")
                .append(AppUtil.translate(_oSessionMan, "SHOULD I CONTINUE")).append("?'")
                 
                
          .append(")) return false;\n")
          .append("return true;")
            .append("}\n")
            .append(" pU.ps.").append(scriptprefix).append(".addcartrow=function(fromblur)\n")
            .append("{\n")
            .append("\tvar len= $(\"#").append(scriptprefix).append("SalesDescriptions\").find(\"tr\").length;\n")
            .append("var textval='1';\n")
            .append("if(len>1) try{textval= $(\"#").append(scriptprefix).append("SalesDescriptions\").find('tr').eq(len-1).children('td').eq(2).children().eq(0).val();}catch(exception){}\n")
            .append("if( textval!=''){")
            .append(" var cartitem='<tr class=\"item\" >';\n")
            .append(" cartitem +='<td>'+len+'</td>';//S/N\n")
                
               .append(" cartitem +='<td style=\"").append(_oSessionMan.hasPrivilege(47)?"":"display:none;").append("\" >").toString()
          );
         // Produces the markup of the Date cell's input, which is copied into every row that
         // addcartrow adds.
         AppUtil.appendDateField(out, _oSessionMan, "", AppUtil.buildOptionsFromProperties(_oSessionMan.properties), ("" ),false);
         // Changing any amount cell calls calcTotal_Vat, which re-sums the Amount column into
         // Total and then calls addcartrow. So filling in the last row's amount is what adds a new
         // blank row.
         AppUtil.appendHtml(out, 
             new StringBuilder() 
                .append("</td>';//Date\n")
                .append(" cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps.").append(scriptprefix).append(".calcTotal_Vat(true)\"  /></td>';//Amount\n")
                .append(" cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"200\"  /></td>';//Purpose\n")
                .append(" cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"50\"  /></td>';//beneficiary\n")
                .append(" cartitem +='<td>")
                 .append("<select style=\"max-width: 100px;\">")
                .append("<option value=\"\">")
                        .append(AppUtil.translate(_oSessionMan, "Select")).append("</option>").toString()
                );
                //add Category to the table
                AppUtil.appendCategoryOptions(out, _oSessionMan, db, -1, -1);
        
                // addcartrow adds a row only when the last row's amount cell is non-empty, or when
                // only the header exists. Either way it then renumbers the S/N cells through
                // sortcartitem. deletecartitem removes a row and recalculates, which can add a
                // blank row back. resetform removes all item rows and seeds a single new one. The
                // final call at the end of the script seeds the first row when the page loads.
                AppUtil.appendHtml(out, 
                        new StringBuilder()
                        .append("</select></td>';//CategorySubcategory\n")
                
       .append(" cartitem +='<td><a  onclick=\"pU.ps.").append(scriptprefix).append(".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n")
      .append(" cartitem +='</tr>';\t\n")
      .append(" $(\"#").append(scriptprefix).append("SalesDescriptions\").append(cartitem);\n")
      .append("cartitem=null;  \n") 
     .append(" }\n")
      .append("pU.ps.").append(scriptprefix).append(".sortcartitem();\n")
     .append("};\n")
                
                
            .append(" pU.ps.").append(scriptprefix).append(".calcTotal_Vat=function(fromblur)\n")
            .append("{\n")
            .append("\tvar obj= $(\"#").append(scriptprefix).append("SalesDescriptions\").find(\"tr\")\n")
            .append("\tvar len=obj.length;\n")
            .append("\tvar i=1;")
            .append("   var Amount=0;\n")   
            .append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
            .append("\t{\n")
            .append("\t\tAmount+=(1*filter($(obj[i]).children().eq(2).children().eq(0).val()));\n")
            .append("\t}\n") 
            .append("$$('").append(scriptprefix).append("Total').value=format(Amount);").append("pU.ps.").append(scriptprefix).append(".addcartrow(fromblur);")
            .append("};\n")
            .append(" pU.ps.").append(scriptprefix).append(".deletecartitem=function(ind)\n")
            .append("{\n")
            .append("\t$(ind).parents('tr').eq(0).remove();\n")
            .append("\tpU.ps.").append(scriptprefix).append(".calcTotal_Vat();\n")
            .append("\treturn false;\n")
            .append("\t\n")
            .append("};\n") 
            .append(" pU.ps.").append(scriptprefix).append(".resetform=function()\n")
            .append("{\n")
            .append("\t//alert('called');\n")
             .append("\t$(\" .item\",$(\"#").append(scriptprefix).append("SalesDescriptions\")).remove();\n")
            .append("pU.ps.").append(scriptprefix).append(".addcartrow();")
            .append("};\n") 
            .append(" pU.ps.").append(scriptprefix).append(".sortcartitem=function()\n")
            .append("{\n")
            .append("//get number of children in SaleDescriptions\n")
            .append("\tvar obj= $(\"#").append(scriptprefix).append("SalesDescriptions\").find(\"tr\")\n")
            .append("\tvar len=obj.length;\n")
            .append("\tvar i=1;\n")
            .append("      var $j=0;\n") 
            .append("\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n")
            .append("\t{\n")
            .append("\t\t$(obj[i]).children()[0].innerHTML=(i);\n")
            .append("\t}\n")
            .append("pU.ps.").append(scriptprefix).append(".activerow=$(obj[len-1]);")    
            .append("};\n")
        .append("pU.ps.").append(scriptprefix).append(".addcartrow();\n")            
            
            .append("</script> \n")  
            .toString()
            
            
                );
    }

    // The returned name is also passed to handleSqlException when a save fails with a database
    // error.
    @Override
    public String getServletInfo()
    {
        return ("Fin_ExpensesRegBulk");
    } 
    
     
}
