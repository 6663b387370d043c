/*
 * Registers a prepaid expense and spreads it into dated expense records. In modes 4 and 5 it
 * validates the posted fields and inserts a prepayments row. For a bank source it runs the bank
 * withdrawal servlet inside the same open transaction and posts a type 53 journal entry; otherwise
 * it posts a type 52 entry. It then turns each posted spread row into an approved expense with its
 * own type 54 entry, stores the new IDs on the prepayment and commits. Other modes outside 1 to 5
 * build the entry form, whose script fills the spread table that the save path reads back.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp path reach this servlet, so the form can post to either one.
 */
@WebServlet(
        name = "Fin_ExpensesRegPrePayment",
        urlPatterns = {
            "/Fin_ExpensesRegPrePayment"
            ,
            "/Fin_ExpensesRegPrePayment.jsp"
        }
)
public class PrePaymentExpenseServlet extends ApplicationServlet {

    // Every mode ends in the shared renderPage call at the bottom, so each branch only adds to
    // builder or leaves it empty.
    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
        // Both access checks run before the mode switch, so they cover the form and the save path
        // alike.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModuleAccess(request, session, db, "231",true);
        String scriptName;
        scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();        
        // Modes 1 to 3 add nothing, 4 and 5 save, and any other value draws the form; the form's
        // hidden field posts back mode 4.
        int rpMode=ApplicationHelper.getRpMode(request, "rpMode");
        switch(rpMode)
        {
            case 1:
            case 2:
            case 3: break;
            case 4:
            case 5:          
                try {

                    ApplicationHelper.prepareRequest(request, db, session);
                    ApplicationHelper.enforceRecordLimit2(db, session, "`expensies`", ApplicationHelper.localize(session, "Expense"));
                    String txn_Date_n_Time = ApplicationHelper.getSessionParam(request,session,"DateTime");
                    // A blank posted date falls back to today, so the later future-date check
                    // always has a value to compare.
                    if (txn_Date_n_Time.isEmpty()) {
                        txn_Date_n_Time = ApplicationHelper.getToday();
                    }
                   
                    String sqlLocationID = session.getLocationId() + "";

                    String categoryID=ApplicationHelper.getParam(request,"CategoryID");
                    String subCategoryID=ApplicationHelper.getParam(request,"SubCategoryID");
                    String sqlBeneficiary  = ApplicationHelper.getParam(request, "Beneficiary");
                    int fundFrom=ApplicationHelper.getIntParam(request, "FundFrom");
                    double sqlAmount = ApplicationHelper.getDoubleParam(request, "Amount");
                    int sqlCurrency=ApplicationHelper.getIntParam(request, "Currency");
                     // Currency is checked before the amount; the rate lookup below needs it.
                     if (ApplicationHelper.isMissing(sqlCurrency)) {
                         throw new ValidationException("Transaction "+"Currency"+"  not provided");                     
                    }
                    String sqlPurpose = ApplicationHelper.getParam(request, "Purpose");

                    // Zero and negative amounts are rejected, for example 0 or -5.
                    if (ApplicationHelper.isMissing(sqlAmount)||sqlAmount<=0D) {
                        throw new ValidationException("Amount"+" not provided");
                    }
                    float togcrate=ApplicationHelper.getToGcRate(request, session, sqlCurrency);
                   // Posted category values survive only when both are non-blank; category 7 with
                   // a blank subcategory becomes "0" and "0".
                   if (ApplicationHelper.isBlank(subCategoryID)&&ApplicationHelper.isNotBlank(categoryID))
                   {subCategoryID="0";categoryID="0";}
                   if(ApplicationHelper.isBlank(categoryID)){subCategoryID="0";categoryID="0";}
                    // With the amount already checked, this rejects a blank purpose.
                    if (ApplicationHelper.isMissing(sqlAmount) || ApplicationHelper.isBlank(sqlPurpose)) {
                        throw new ValidationException("Either "+"Purpose"+", or "+"Amount"+"  not provided");
                    }                  
                    // A date after today is rejected; today itself passes.
                    if (DateUtils.isBefore(ApplicationHelper.getToday(),txn_Date_n_Time)) {
                        throw new ValidationException( ApplicationHelper.localize(session, "Specified date is in the future"));
                    }
                    // A bank source needs a bank account ID before anything is written.
                    if(fundFrom==1 && ApplicationHelper.isBlank(ApplicationHelper.getParam(request, "BankAccID")))
                                    throw new ValidationException(ApplicationHelper.localize(session, "Bank Account")+" "+ApplicationHelper.localize(session, "not provided") );
                
                    

                    // Every write from here to the commit is in one transaction; an exception
                    // skips the commit and jumps to the catch blocks.
                    db.beginTransaction();                
                    // ID comes from seq_next_val, and both registration times are set from
                    // UTC_TIMESTAMP on the database side.
                    db.executeUpdate("INSERT INTO `prepayments` set  "
                            + "`ID`=seq_next_val('prepayments')"
                            + ",`DateTime`='" + sqlText(txn_Date_n_Time) + "'"
                            + ",`DateTimeRegistered`=UTC_TIMESTAMP() "
                            + ",`DateTimeRegistered_`=UTC_TIMESTAMP() "
                            + ",`LocationID`='" + sqlLocationID + "' "
                            + ",`Amount`= '" + sqlAmount + "'"
                            + ",`Currency`='" + sqlCurrency + "'"
                            + ",`Purpose`= '" + sqlText(sqlPurpose) + "'"
                            + ",`UserID`= '" + session.getUserId() + "'"
                            + ",`ToGCRate`=" + togcrate + ""
                            + ",`FundFrom`='"+fundFrom+"'"
                            + ",`Beneficiary`='"+sqlText(sqlBeneficiary)+"'");
 
                    // The new prepayment ID is needed for the journal entries and the two later
                    // updates to this row.
                    int prepayment_id=db.getLastInsertId();    
                  {
                if(fundFrom==1)
                {
                    // These attributes form the input to BankWithdrawRegServlet, which is invoked
                    // below on a wrapped copy of this request.
                    request.setAttribute("IgnoreAcctJournalEntry", "1");//<-- tell bank withdrawal to save the record but ignore gl postings
                    request.setAttribute("IsExpense","1");
                    request.setAttribute("BankCurrency", sqlCurrency);
                    request.setAttribute("Notes","Prepaid-Expense using fund from bank for: "+sqlPurpose);
                    request.setAttribute("DateWithDrawn",txn_Date_n_Time);
                    // A blank beneficiary becomes "N/A" both in the attribute and in
                    // sqlBeneficiary, so the expense rows below store "N/A" as well.
                    if(ApplicationHelper.isBlank(sqlBeneficiary))
                    {
                        sqlBeneficiary="N/A";
                        request.setAttribute("Beneficiary", sqlBeneficiary);
                    }
                    // With TransactionCommit false the withdrawal's writes stay in the transaction
                    // begun here and are committed by the commit further down.
                    request.setAttribute("TransactionCommit", false);//<-- hold up on committing the transaction
                    // A fresh BufferedResponse is passed, not this servlet's response.
                    invokeServletQuietly(new AttributeRequest(request), new  BufferedResponse(), db, session,"/Fin_BankWithdrawReg.jsp" ,BankWithdrawRegServlet.class);  
                   request.removeAttribute("IgnoreAcctJournalEntry");//<-- remove the override 
                    // The outcome is read from the TransactionSuccess attribute; anything that is
                    // not true throws before any journal entry or expense is written.
                    boolean b = ApplicationHelper.toBoolean(request.getAttribute("TransactionSuccess"));//<-- check the outcome of the transaction
                    if(!b)
                     throw new ValidationException("Transfered Execution For Bank Withdrawal Failed -- "+session.getErrorMessage());
                    ApplicationHelper.logMessage(session,"Transaction Status:"+b);               
               
                       int bankAccountID=ApplicationHelper.getIntParam(request, "BankAccID");

                        // The bank account is stored on the prepayment only after the withdrawal
                        // has succeeded.
                        db.executeUpdate("update  `prepayments` set `BankAccID`="+bankAccountID+" where `ID`="+prepayment_id);                

            //--        find the gl account across the bank account passed
                        int account_id = 0;
                        // The bank account's GLAM value is looked up; a missing row throws, so the
                        // type 53 entry is never posted without a matching bank account.
                        QueryResult rs=db.executeQuery(" select `GLAM` from `bankacc`  where  `ID`='"+ bankAccountID + "'");
                         if (rs.next()) {
                                account_id = rs.getInt("GLAM");
                                rs.close();
                            }
                         else
                         {rs.close();
                          throw new ValidationException(ApplicationHelper.localize(session, "Bank Account")+" "+ApplicationHelper.localize(session, "not found") + ApplicationHelper.localize(session, "for") + " ID:"+bankAccountID);}                       

                         // Only a positive GLAM sets the DiC_53_Man attribute before the type 53
                         // entry; zero leaves it unset.
                         if(account_id>0){request.setAttribute("DiC_53_Man", account_id);}//GL Override to the account_id
                                // The posted amount is multiplied by the rate; 1000 at a rate of
                                // 0.5 posts 500.
                                AccountingUtil.createJournalEntry(request,db,session,prepayment_id,53 ,(sqlAmount*togcrate) ,txn_Date_n_Time,ApplicationHelper.localizeMessage(session, "Prepayments Using Fund at Bank"));
                
                }else
                AccountingUtil.createJournalEntry(request,db,session,prepayment_id,52 ,(sqlAmount*togcrate) ,txn_Date_n_Time,ApplicationHelper.localizeMessage(session, "Prepayments Using Cash at Hand"));

            
            //------spread the prepayment into approved expense records
                    String sqlApproved="1";
                    // The approval values are spliced into the SQL as they stand, so the user ID
                    // is quoted here and DateApproved is a database function call.
                    String sqlApprovedBy="'"+session.getUserId()+"'";
                    String sqlDateApproved="UTC_TIMESTAMP()";
                    // The list starts with "0", so it is never empty; two saved rows with IDs 15
                    // and 16 give "0,15,16".
                    StringBuilder expense_ids=new StringBuilder("0");
                   // This value is written to each expense row's FundFrom column.
                   int approver=2;
                    
                     // These two arrays come from the SpreadDate[] and SpreadAmount[] inputs that
                     // the form's script generates, one pair per row.
                     String[] SpreadDate=ApplicationHelper.getParamValues(request, "SpreadDate[]");
                     String[] SpreadAmount=ApplicationHelper.getParamValues(request, "SpreadAmount[]");
                     
                    //-save if the datatable is not empty
                    if(SpreadDate!=null&&SpreadDate.length>0)
                    for(int spi=0;spi<SpreadDate.length;spi++){
                        // One index reads both arrays, so row spi's date is paired with row spi's
                        // amount.
                        String expensedate=ApplicationHelper.normalizeDate(session,SpreadDate[spi]);
                        double expenseamount=(ApplicationHelper.parseDouble((SpreadAmount[spi])));
                    
                    // Rows with a blank date or a zero amount get neither an expense row nor a
                    // journal entry.
                    if(ApplicationHelper.isNotBlank(expensedate)&&expenseamount!=0D){
                // Each expense row repeats the prepayment's location, currency, purpose, rate and
                // beneficiary, with the row's own date and amount.
                db.executeUpdate(    "INSERT INTO `expensies` (`ID` "
                        + ",`DateTime`"
                        + ",`DateTimeRegistered` "
                        + ",`DateTimeRegistered_` "
                        + ",`LocationID` "
                        + ",`Amount` "
                        + ",`Currency`"
                        + ",`Purpose` "
                        + ",`UserID`"
                        + ",`CategoryID`"
                        + ",`SubCategoryID`"
                        + ",`Approved`"
                        + ",`ApprovedBy`"
                        + ",`DateApproved`"
                        + ",`ToGCRate`"
                        + ",`FundFrom`"
                        + ",`Beneficiary`"
                        + ")VALUES (seq_next_val('expensies') "
                        + ",'" + sqlText(expensedate) + "'"
                        + ",UTC_TIMESTAMP() "
                        + ",UTC_TIMESTAMP()"
                        + ", '" + sqlLocationID + "'"
                        + ", '" + expenseamount + "'"
                        + ",'" + sqlCurrency + "'"
                        + ", '" + sqlText(sqlPurpose) + "'"
                        + ",  '" + session.getUserId() + "'"
                        + ",'"+sqlText(categoryID)+"'"
                        + ",'"+sqlText(subCategoryID)+"'"
                        + ","+sqlApproved+""
                        + ","+sqlApprovedBy+""
                        + ","+sqlDateApproved+""
                        + ","+ togcrate+ ""
                        + ",'"+approver+"'"
                        + ",'"+sqlText(sqlBeneficiary)+"'"
                        + ")");
                     int expense_id=db.getLastInsertId();   
                   // Each expense gets a type 54 entry dated on its spread date, with its amount
                   // multiplied by the rate.
                   AccountingUtil.createJournalEntry(request, db, session, expense_id, 54, (expenseamount*togcrate) ,expensedate,ApplicationHelper.localizeMessage(session, "Prepaid Expense")+" "+ApplicationHelper.localizeMessage(session, "with") + " ID:" + expense_id);                                        
                  expense_ids.append(","+expense_id);
                  
                    }//<-- check not empty row                  
                    
                    }//<-- loop
                
               
                // The collected IDs are saved on the prepayment before the commit, inside the same
                // transaction.
                db.executeUpdate("update  `prepayments` set `ExpenseIDs`='"+expense_ids+"' where `ID`="+prepayment_id);                 
            }
               // saveRequestData runs before the commit, so its writes commit or fail along with
               // the rest.
               ApplicationHelper.saveRequestData(request, db, session);
                    // A false commit becomes a ValidationException carrying the database's last
                    // error, so it reaches the session's error message.
                    if (!db.commit()) {
                        throw new ValidationException(db.getLastError());
                    }
                    // log the registration 
                   
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localizeMessage(session, "Registered")+" "+ApplicationHelper.localizeMessage(session, "Prepaid Expenses")+ApplicationHelper.localizeMessage(session, "with") + " ID: " + prepayment_id + " "+ApplicationHelper.localizeMessage(session, "Amount") + ": " + session.getCurrencySymbol(sqlCurrency) +sqlAmount);
                    
                    // The success message is set only after a successful commit.
                    session.setSuccessMessage(("Prepaid Expense of  '"+session.getCurrencySymbol(sqlCurrency)+" "+sqlAmount+"'  registered"));
                } catch (SQLException ex) {
                    // SQL errors go to logError; this branch sets no session error message.
                    ApplicationHelper.logError(db.getConnection(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    // Validation and other failures set their message as the session error, which
                    // the reply below includes.
                    session.setErrorMessage(ex.getMessage());
                }
                                
                // The reply is appended after success and failure alike.
                ApplicationHelper.appendReply(builder,session,null);
   
            break;
            default:    
                   
                // The hidden rpMode of 4 sends the submitted form to the save branch.
                ApplicationHelper.appendHiddenParams(builder, session,scriptName ,"rpMode","4");                
                ApplicationHelper.appendBankSelection(builder, session, db,scriptName);                
                ApplicationHelper.appendDateField(builder, session, "DateTime", ApplicationHelper.localize(session, "Date of Prepayment"));
                ApplicationHelper.appendHeaderFields(builder,session,scriptName);
                ApplicationHelper.appendFooterFields(builder,session,scriptName);
                ApplicationHelper.appendAmountField(builder, session, "Amount", "",session.getAmountFormat(), ApplicationHelper.localize(session, "Amount"),true,scriptName,"id",scriptName+"Amount");
                // The fund-source select and the bank fields are drawn only when the session has
                // permission 36.
                if(session.hasPermission(36)){
                    
                    // Choosing 0 hides the bank fields and any other value shows them; the option
                    // values match the FundFrom test on the save path.
                    ApplicationHelper.appendLabeledRow(builder, session, ApplicationHelper.localize(session, "Source of fund"),("<select  class=\"form-control\" id=\""+scriptName+"FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); else $('#"+scriptName+"BankInfo').show();\" >"                                
                            +"<option value=\"0\" selected=\" selected\">"+ApplicationHelper.localize(session, "From Cash")+"</option>"
                            +"<option value=\"1\">"+ApplicationHelper.localize(session, "From Bank")+"</option>"                            
                            +"     </select>"   
                            ));
                   
                     // The bank block starts hidden because "From Cash" is the selected option.
                     ApplicationHelper.appendRaw(builder,"<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">");
                
                // The picker's BankAccID field is the one the save path checks and reads.
                ApplicationHelper.appendPicker(builder, session,"bankaccountpicker", "BankAccID", ApplicationHelper.localize(session, "Source Bank Account"),"id",scriptName+"BankAccID","popupextrahint",scriptName+"j53:c1");
                ApplicationHelper.appendTextField(builder, session,"RefNo", "",ApplicationHelper.localize(session, "Ref No / Cheque No."),20);
             ApplicationHelper.appendRaw(builder,"</div>");
              } 
          

                ApplicationHelper.appendTextInput(builder, session,"Beneficiary", "",ApplicationHelper.localize(session, "Beneficiary"));
                ApplicationHelper.appendTextArea(builder, session,"Purpose" ,"", ApplicationHelper.localize(session, "Purpose"),null,true,"maxlength","200","rows","2");  
                      
                // Changing the spread amount, period or frequency reruns createdates, which
                // redraws the whole table.
                ApplicationHelper.appendAmountField(builder, session, "ExpenseSpreadAmount", "0",session.getAmountFormat(), ApplicationHelper.localize(session, "Expense Spread Amount"),false,scriptName,"id",scriptName+"ExpenseSpreadAmount","onchange","pU.ps."+scriptName+".createdates()");
                
                ApplicationHelper.appendSpinner(builder, session, false, ApplicationHelper.localize(session, "Expense Spread Period in years"), 2,"name","SpreadYears","value", "1", "type", "number", "id", scriptName+"SpreadYears","onchange","pU.ps."+scriptName+".createdates()");
                // Option values are periods per year, and the script multiplies years by this
                // value to get the most rows.
                ApplicationHelper.appendLabeledRow(builder, session, ApplicationHelper.localize(session, "Expense Spread Frequency"), ("     <select class=\"form-control\" name=\"Frequency\" id=\""+scriptName+"Frequency\" onchange=\"pU.ps."+scriptName+".createdates()\">"
                        +"<option value=\"52\" >" +ApplicationHelper.localize(session, "Weekly")+"</option>"   
                        +"<option value=\"12\" >"+ApplicationHelper.localize(session, "Monthly")+"</option>"                                
                        +"<option value=\"4\" >" +ApplicationHelper.localize(session, "Quarterly")+"</option>"                              
                        +"<option value=\"2\" >"+ApplicationHelper.localize(session, "Bi-Annually")+"</option>"
                        +"<option value=\"1\">"+ApplicationHelper.localize(session, "Yearly")+"</option>"                                  
                        +"     </select>"            
                        ));
                   ApplicationHelper.appendRaw(builder,new StringBuilder("<div class=\"callout callout-info\" ><p>")
                            .append(ApplicationHelper.localize(session, "Expense Spread Chart"))
                            .append("</p>")
                            .append("</div>").toString());
                  // createdates stops a row early once the balance reaches zero. Amount 1000,
                  // spread 300, 1 year, quarterly gives 4 rows: 300, 300, 300, 100, with balances
                  // 700, 400, 100, 0. Their dates are 0, 3, 6 and 9 months after the form's date.
                  // A spread amount of 0 yields up to the full count of zero rows, which the save
                  // path skips.
                  ApplicationHelper.appendRaw(builder,new StringBuilder().append("<table id=\"").append(scriptName).append("table1\" class=\"table table-condensed table-striped table-hover\" >")
                                        .append("<thead>")
                                        .append("<tr>")                                 
                                        .append("<th>").append(ApplicationHelper.localize(session, "SN")).append("</th>")
                                        .append("<th>").append(ApplicationHelper.localize(session, "Date")).append("</th>")           
                                        .append("<th>").append(ApplicationHelper.localize(session, "Expense-Amount")).append("</th>")

                                        .append("<th>").append(ApplicationHelper.localize(session, "Balance")).append("</th>")
                                        .append("</tr>")
                                        .append("</thead>")
                                        .append("<tbody>")
                                        .append("</tbody>")
                                        .append("</table>")
                                        .append("<script type=\"text/javascript\">")
                                        .append("  pU.ps.").append(scriptName).append(".createdates=function(){")                                                                 
                                        .append("var tabl=$('#").append(scriptName).append("table1 >tbody');")
                                        .append("tabl.empty();")
                                        .append(" var $remain=filter($$$('").append(scriptName).append("Amount'))*1;")
                                        .append("var ExpenseSpreadAmount=filter($$$('").append(scriptName).append("ExpenseSpreadAmount'))*1;")                
                                        .append(" var InterestTotal=0;")
                                        .append(" if($remain==0) return;")
                                        .append("var year=$$$('").append(scriptName).append("SpreadYears')*1;")
                                        .append(" if(year==0) return;")
                                        .append("var months=$$$('").append(scriptName).append("Frequency')*1;")
                                        .append("var $life=year*months;")
                                        .append("var StartDate=$('#").append(scriptName).append("regeditform').find(\"input[datepicker='1']\").val();")                            
                                        .append(" var $per=0;")
                                        .append("for($per=0;$per<$life;$per++)")
                                        .append("{")
                                        .append(" if($remain<=0) break;")
                                        .append("var ddate=StartDate;")
                                        .append("switch(months){")
                                        .append("case 52:ddate=pU.moment(StartDate).add($per,'week').format('YYYY-MM-DD'); break; ")
                                        .append("case 12:ddate=pU.moment(StartDate).add($per,'month').format('YYYY-MM-DD'); break; ")
                                        .append("case 4:ddate=pU.moment(StartDate).add(($per)*3,'month').format('YYYY-MM-DD'); break; ")
                                        .append("case 2:ddate=pU.moment(StartDate).add(($per)*6,'month').format('YYYY-MM-DD'); break; ")
                                        .append("case 1:ddate=pU.moment(StartDate).add($per,'year').format('YYYY-MM-DD'); break; ")
                                        .append("}")
                                        .append("var $rowAmount=Math.min(ExpenseSpreadAmount,$remain);")
                                        .append("$remain=$remain-$rowAmount;")
                                        .append("$remain=todecimal($remain,2);")
                                        .append("tabl.append(\"<tr>")                                                                           
                                        .append("<td>\"+($per+1)+\"</td>")
                                        .append("<td><input type='date' name='SpreadDate[]' value='\"+ddate+\"' /></td>") 
                                        .append("<td><input type='text' readonly name='SpreadAmount[]' value='\"+$rowAmount+\"' /></td>")
                                        .append("<td>\"+$remain+\"</td>")                                                                       
                                        .append("</tr>\");")                                    
                                        .append("}")
                                        .append("};\n")
                                        .append(" pU.ps.").append(scriptName).append(".resetform=function()\n")
                                        .append("{\n")
                                        .append("var tabl=$('#").append(scriptName).append("table1 >tbody');")
                                        .append("tabl.empty();")                                 
                                        .append("};")
                                        .append("</script> \n")
                                        .append("</div>").toString());
                  // Account pickers are written for the same three types that the save path posts
                  // as journal entries.
                  AccountingUtil.writeAccountPickers(builder,session,db,scriptName,52,53,54);
                  
                    
                // The closing markup is appended last, after the spread table and its script.
                ApplicationHelper.appendClosing(builder,session,scriptName);
           break;
        }              

    // The same page title is used for every mode, including the save reply.
    ApplicationHelper.renderPage(request, response,db, session, ApplicationHelper.localize(session, "Register")+" "+ApplicationHelper.localize(session, "Expenditure"), builder, rpMode);
       
    }
    // String.valueOf turns null into the text "null". Backslashes are doubled first, then single
    // quotes, so it's becomes it''s.
    private static String sqlText(String value) {
        String s = String.valueOf(value);
        return s.replace("\\", "\\\\").replace("'", "''");
    }

    // The returned name is also passed to logError when an SQL error is recorded.
    @Override
    public String getServletInfo() {
        return "Fin_ExpensesRegPrePayment";
    }
}
