/*
 * Registers a bank lodgement and shows the form used to enter one. With rpMode 4 or 5, it
 * validates the posted fields and then does the following inside one transaction. It locks the
 * bank account row, adds the amount to the account's balance, and inserts the lodgement with the
 * resulting balance. It links the lodgement and the account through their BLTID/BLTType columns,
 * and usually creates a journal entry. It then commits, logs the action and notifies users. Modes
 * 1 to 3 produce nothing; any other mode renders the entry form, which posts back with rpMode 4.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_BankedCashReg", 
           urlPatterns = {"/Fin_BankedCashReg", 
                          "/Fin_BankedCashReg.jsp"})
public class BankedCashRegServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession us)
   {
        ApplicationHelper.checkSession(request, response, us, dbc);
        ApplicationHelper.checkAccess(request, us, dbc, "8", true);
        String pN = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
   
        switch(rpMode)
        {
       	 case 1:
            case 2:
            case 3:
           	 break;
           	 case 4:
           	 case 5:
           	{
                 QueryResult qr = null;
                 try 
                 {
                     ApplicationHelper.loadSettings(request, dbc, us);
                     
                     // The record-limit check runs before any input is read or any transaction
                     // starts.
                     ApplicationHelper.enforceRecordLimit2(dbc,us,"`bankedcash`",ApplicationHelper.translate(us, "Bank Lodgment"));
                    
                     String dateBankLdgmn = ApplicationHelper.getDateParam(request,us,"DateDeposited");
                     // Only users with permission 76 may choose the deposit date. For everyone
                     // else it is forced to the current date, and the form below hides both date
                     // fields from them.
                     if(!us.hasPermission(76))dateBankLdgmn = ApplicationHelper.getCurrentDate();
                     String dateCashReceived = ApplicationHelper.getDateParam(request,us,"DateCashReceived");
                     // When no cash-received date is given, it defaults to the deposit date, so
                     // both columns are always filled.
                     if(ApplicationHelper.isEmpty(dateCashReceived))dateCashReceived = dateBankLdgmn;
                     String bankAccountID = ApplicationHelper.getParam(request,"BankAccID");
                     String refno = ApplicationHelper.getLimitedParam(request, "RefNo", 20);
                     String bankBranch = ApplicationHelper.getParam(request,"BankBranch");
                     double amount = ApplicationHelper.getDoubleParam(request,"Amount");
                     int currency = ApplicationHelper.getIntValue(request,"BankCurrency");
                     String depositor = ApplicationHelper.getParam(request,"Depositor");
                    String notes = ApplicationHelper.getLimitedParam(request, "Notes", 250);
                    int userID = ApplicationHelper.getIntValue(request,"UserID");
                    int fundSource = ApplicationHelper.getIntValue(request, "FundSource");
                    // A UserID of 0, whether missing or explicitly 0, means the lodgement is
                    // recorded for the session user.
                    if(userID == 0) userID = us.getUserId();

                    // The amount must be a valid number and strictly positive, so 0 and negative
                    // values are rejected. All of these checks run before beginTransaction, so a
                    // rejected request never touches the database.
                    if(ApplicationHelper.isInvalidNumber(amount) || amount <= 0d)throw new ValidationException(ApplicationHelper.translate(us,"Amount") + " " + ApplicationHelper.translate(us,"not provided"));
                    if(ApplicationHelper.isEmpty(bankAccountID))throw new ValidationException(ApplicationHelper.translate(us,"Bank Account") + " " + ApplicationHelper.translate(us,"not provided"));
                    if(ApplicationHelper.isEmpty(refno))throw new ValidationException(ApplicationHelper.translate(us,"Transaction") + " " + ApplicationHelper.translate(us,"Reference") + " " + ApplicationHelper.translate(us,"Number") + " " + ApplicationHelper.translate(us,"not provided"));
                    if(ApplicationHelper.isEmpty(depositor))throw new ValidationException(ApplicationHelper.translate(us,"Depositor") + " " + ApplicationHelper.translate(us,"not provided"));
                     // Compares today against the deposit date and raises the "in the future"
                     // error when DateUtils.isBefore reports today as earlier.
                     if(DateUtils.isBefore(ApplicationHelper.getCurrentDate(), dateBankLdgmn))throw new ValidationException(ApplicationHelper.translate(us,"Specified date is in the future"));

                     // The rate for the posted currency is used later to convert the amount for
                     // the journal entry; for example, 100 at a rate of 1.5 is posted as 150.
                     float ToGCrate = ApplicationHelper.getToGcRate(request, us, currency);
     				
                     
                        // lodgements are approved immediately when auto-approval is enabled
                        String doesGoThroughApproval = "0";
                        String userIdApprover = "NULL";
                        String dateApproved = "NULL";
                        // These three strings are spliced into the INSERT unquoted, so they must
                        // stay valid SQL fragments: "0"/NULL/NULL, or "1", the quoted user id and
                        // UTC_TIMESTAMP(). With auto-approval set to 1, the lodgement is stored as
                        // already approved, so the batch update, which only touches rows whose
                        // Approved value is 0, will skip it.
                        if(us.getIntSetting("BankLodgementAutoApproved") == 1)
                        {
                            doesGoThroughApproval = "1";
                            userIdApprover = "'" + us.getUserId() + "'";
                            dateApproved = "UTC_TIMESTAMP()";
                        }
                        
                        double bankBal = 0d;
                        int glam = 0;
     				
                        dbc.beginTransaction();
     				
                        int bltID = 0;
                        int bltType = 0;
                     // FOR UPDATE locks the account row until commit or rollback. The balance read
                     // here and the balance update below therefore cannot interleave with another
                     // lodgement on the same account.
                     qr = dbc.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + sqlText(bankAccountID) + "' for update");
                     if(qr.next())
                     {
                         // The hidden BankCurrency field is filled by the picker script. If it
                         // does not match the account's own currency, the whole registration is
                         // refused.
                         if(currency != qr.getInt("Currency"))
                             throw new ValidationException(ApplicationHelper.translate(us,"Bank Account") + " " + ApplicationHelper.translate(us, "Currency") + " " + ApplicationHelper.translate(us, " is different from specified transaction currency"));
                         glam = qr.getInt("GLAM");
                     	// The balance after this lodgement is computed from the locked value and
                     	// stored in the lodgement's BCurrentBal. For example, a balance of 1000
                     	// plus 250 gives 1250, which matches what the UPDATE below leaves in
                     	// CurrentBal.
                     	bankBal = qr.getDoubleValue("CurrentBal")+amount;
                     	// The account's current BLTID/BLTType are captured before they are
                     	// overwritten below. The new lodgement row keeps these previous values.
                     	bltID = qr.getInt("BLTID");
                         bltType = qr.getInt("BLTType");
                             dbc.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`+"+amount+"   where  `ID`='" + sqlText(bankAccountID) + "'");
     	                }
                         else 
                         {
                             throw new ValidationException(ApplicationHelper.translate(us,"Bank Account") + " " + ApplicationHelper.translate(us,"not found") + " " + ApplicationHelper.translate(us,"for") + " ID:" + bankAccountID);
                         }
                     // The ID comes from seq_next_val('bankedcash'). The approval columns take the
                     // fragments chosen above.
                     dbc.executeUpdate(
                         "INSERT INTO `bankedcash` set `ID`=seq_next_val('bankedcash')"+
                         ",`DateTime`=UTC_TIMESTAMP(),`DateTime_`=UTC_TIMESTAMP(),`DateDeposited`='"+sqlText(dateBankLdgmn)+"'"+
                         ",`DateCashReceived`='"+sqlText(dateCashReceived)+"'"+
                         ",`Currency`='"+currency+"'"+
                         ",`ToGCRate`='"+ToGCrate+"'"+
                         ",`Amount`='"+amount+"'"+
                         ",`Depositor`='"+sqlText(depositor)+"'"+
                         ",`BankAccID`='"+sqlText(bankAccountID)+"'"+
                         ",`RefNo`='"+sqlText(refno)+"'"+
                         ",`BankBranch`='"+sqlText(bankBranch)+"'"+
                         ",`RegBy`='"+us.getUserId()+"'"+
                         ",`Notes`='"+sqlText(notes)+"'"+
                         ",`LocationID`='"+us.getLocationId()+"'"+
                         ",`BCurrentBal`='"+bankBal+"'"+
                         ",`FundSource`='"+fundSource+"'"+
                         ",`UserID`='"+userID+"'"+
                         ",`Approved`="+doesGoThroughApproval+""+
                         ",`ApprovedBy`="+userIdApprover+""+
                         ",`DateApproved`="+dateApproved+""
                     );
                         // This value is used as the new lodgement's ID for the BLT link, the
                         // journal entry, the log line and the notification.
                         int lastInsertID = dbc.getLastInsertId();
                         
                             // Stores the account's previous link on the new lodgement. The next
                             // statement then points the account at this lodgement with BLTType 5,
                             // so this order must be kept or the previous values would be lost.
                             dbc.executeUpdate("update `bankedcash` set `BLTID`='"+bltID+"',`BLTType`='"+bltType+"'   where  `ID`="+lastInsertID+"");
                             
                             dbc.executeUpdate(
                                     "update `bankacc` set `BLTID`="+lastInsertID+",`BLTType`='"+5+"'   where  `ID`='"+sqlText(bankAccountID)+"'");
                             

                         
                                // A nonzero IgnoreAcctJournalEntry skips the journal entry
                                // entirely, while the balance change and lodgement row are still
                                // committed.
                                if(ApplicationHelper.getIntValue(request,"IgnoreAcctJournalEntry") == 0)
                                {
                                    // Fund source 0 (sales/services) posts journal type 7, and any
                                    // other source posts type 37. These are the same two types
                                    // whose account pickers the form renders.
                                    if(fundSource == 0)
                                    {
                                        // When the bank account has a positive GLAM, it is placed
                                        // on the request under a type-specific attribute name
                                        // before createJournalEntry runs. A GLAM of 0 leaves the
                                        // attribute unset.
                                        if(glam > 0)
                                        {
                                        	request.setAttribute("DiD_7_Man", glam);
                                        }
                                        AccountingUtil.createJournalEntry(request, dbc, us, lastInsertID, 7, amount*ToGCrate,dateBankLdgmn,ApplicationHelper.translateForLog(us, "Bank Lodgment")+" with ID:"+lastInsertID+" ref no:"+refno+" "+notes);
                                    }
                                    else 
                                    {
                                        if(glam > 0)
                                        {
                                        	request.setAttribute("DiD_37_Man", glam);
                                        }
                                        AccountingUtil.createJournalEntry(request, dbc, us, lastInsertID, 37, amount*ToGCrate,dateBankLdgmn,ApplicationHelper.translateForLog(us, "Bank Lodgment")+" (other sources) with ID:"+lastInsertID+" ref no:"+refno+" "+notes);
                                    }
                                }
                                // Pending changes are applied inside the same transaction, before
                                // the commit.
                                ApplicationHelper.applyPendingChanges(request, dbc, us);
                    	// Logging, the notification (code 15) and the success message run only
                    	// after a successful commit. A failed commit throws, and the generic catch
                    	// rolls back and shows the error text.
                    	if(dbc.commit())
                            {
                                ApplicationHelper.logActivity(request,us,dbc,ApplicationHelper.translateForLog(us, "Registered") + " " + ApplicationHelper.translateForLog(us, "Bank Lodgment") + " " + ApplicationHelper.translateForLog(us, "with") + " ID:"+lastInsertID+" "+ApplicationHelper.translateForLog(us,"Amount") + ":"+us.getCurrencySymbol(currency) + amount);
                                ApplicationHelper.notifyUsers(us,dbc,15,ApplicationHelper.translateForLog(us, "Registered") + " " + ApplicationHelper.translateForLog(us, "Bank Lodgment") + " " + ApplicationHelper.translateForLog(us, "with") + " ID:"+lastInsertID+" "+ApplicationHelper.translateForLog(us,"Amount") + ":"+us.getCurrencySymbol(currency) + amount,"",notes);
                                us.addSuccessMessage(ApplicationHelper.translate(us, "Bank Lodgment") + " " + ApplicationHelper.translate(us, "of") + " : " + us.getCurrencySymbol(currency) + " " + amount + " " + ApplicationHelper.translate(us, "registered"));
                            }
                            else
                                throw new ValidationException(dbc.getLastError());
                     // Nulling qr after release stops the finally block from releasing it a second
                     // time.
                     qr.release();
                     qr = null;
                     
                 }
                 catch (SQLException ex)
                    {ApplicationHelper.logSqlError(dbc.getErrorContext(), ex, us, this.getServletInfo());
                     // Both catch paths roll back, which undoes the balance change, the insert and
                     // both link updates together. SQL errors are logged, while other exceptions,
                     // including validation ones, become user messages.
                     dbc.rollback();}
                 catch (Exception ex)
                    {us.addErrorMessage(ex.getMessage());
                     dbc.rollback();}
                 finally
                    {if(qr != null) qr.release();}
                 // Writes the success or error messages gathered above into the page body; no form
                 // is shown in this branch.
                 ApplicationHelper.writeMessages(sb, us, null);
            break;
           	}
            default:
            {
            	// The hidden rpMode=4 makes a submission come back into the registration branch.
            	ApplicationHelper.beginForm(sb, us, pN, new String[] {"rpMode","4"});
                if(us.hasPermission(76))
            	{
            		ApplicationHelper.addDateField(sb, us, "DateDeposited",ApplicationHelper.translate(us, "Date") + " " + ApplicationHelper.translate(us, "Deposited"));
                    ApplicationHelper.addDateFieldWithDefault(sb, us, "DateCashReceived","-1",ApplicationHelper.translate(us, "Date") + " " + ApplicationHelper.translate(us, "Cash-Received"));
            	}
            	// The default option is 0 (sales/services), which selects journal type 7 on
            	// submit, and "Others" posts 1, which selects type 37.
            	ApplicationHelper.addFormRow(sb,us,ApplicationHelper.translate(us,"Source of fund"),
            			"<select  class=\"form-control\" id=\"" + pN + "FundSource\"  val=\"" + 0 + "\" name=\"FundSource\" >" +
	                    "<option value=\""+0+"\" selected=\" selected\">"+ApplicationHelper.translate(us,"Cash Received from Sales/Services")+"</option>" +
	                    "<option value=\""+1+"\">"+ApplicationHelper.translate(us,"Others")+"</option>" +
	                    "     </select>");
            	// This starts as 0 and is overwritten by the picker callback. If no account is
            	// picked, the posted currency stays 0.
            	ApplicationHelper.appendHtml(sb, "<input id=\"" + pN + "BankCurrency\"  name=\"BankCurrency\" type=\"hidden\" value=\""+0+"\" />");
            	ApplicationHelper.addPicker(sb, us,"bankaccountpicker","BankAccID",ApplicationHelper.translate(us,"Bank Account"),new String []{"popupcallback","pU.ps."+pN+".bankaccselected","popupextrahint",pN+"j7:d1,"+pN+"j37:d1"});
            	ApplicationHelper.writeToGcRateDefault(sb, us, pN);
            	ApplicationHelper.addAmountField(sb,us, "Amount", 0.0, us.getAmountDecimals(),ApplicationHelper.translate(us, "Amount"),true,pN,new String[]{"id",pN+"Amount"});
            	ApplicationHelper.addTextField(sb,us,"BankBranch","",ApplicationHelper.translate(us,"Bank Branch"),20);
            	ApplicationHelper.addTextFieldWithId(sb,us,"RefNo","",ApplicationHelper.translate(us,"Ref No")+"("+ApplicationHelper.translate(us,"Teller No")+")",pN+"RefNo",20);
            	ApplicationHelper.addTextInput(sb, us,"Depositor","",ApplicationHelper.translate(us, "Depositor"),40);
            	ApplicationHelper.addTextArea(sb, us,"Notes","",ApplicationHelper.translate(us, "Notes"),null,false,new String[]{"maxlength","250","rows","2"});
            	// The callback reads cells of the picked account row: cell 6 as the currency,
            	// which also goes into the hidden field, cell 1 as both symbol and name, and cell
            	// 8 as the rate. It then passes them to TransactionCurrencyChanged.
            	ApplicationHelper.appendHtml(sb,("<script type=\"text/javascript\">"+
		        "pU.ps."+pN+".bankaccselected=function(elem,trobj)\n" +
		        "{\n" +
                                        "$('#"+pN+"BankCurrency').val($(trobj).children().eq(6).text());\n"+
                                        "var val=$(trobj).children().eq(6).text();\n" +
                                        "var symbol=$(trobj).children().eq(1).text();\n" +
		        "var name=$(trobj).children().eq(1).text();\n" +
                                        "var togcrate=$(trobj).children().eq(8).text();\n" +
		                                "TransactionCurrencyChanged('"+pN+"',val,name,symbol,togcrate,0);\n" +
		"}\n" +
		"</script>"));
                AccountingUtil.writeAccountPickers(sb, us, dbc, pN, 7 ,37);
            	ApplicationHelper.endForm(sb, us,pN);
                break;
        }
       }
       ApplicationHelper.writePage(request, response, dbc, us, ApplicationHelper.translate(us, "Register") + " " + ApplicationHelper.translate(us, "Bank Lodgement"), sb, rpMode);
    }
    
    // Doubles backslashes and single quotes so the text can sit inside a single-quoted SQL
    // literal, and returns null for null.
    private static String sqlText(String value)
    {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo()
    {
        return "Fin_BankedCashReg";
    }
}
