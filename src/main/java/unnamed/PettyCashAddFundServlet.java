/*
 * Records money added to a user's petty-cash account. A request whose rpMode is not handled
 * renders the entry form, and rpMode 4 or 5 validates the posted values and writes the fund. The
 * write path keeps a per-user total in `pettycash` and appends a `pettycashitem` row whose LTID
 * points to the previous newest item, so items form a newest-first chain whose head is the
 * account's LTID. For a bank source, BankWithdrawRegServlet is invoked on the same request and its
 * new withdrawal ID is stored on the item. An accrual journal, a notification and an activity log
 * follow.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PettyCashAddFund",
        urlPatterns = {"/Fin_PettyCashAddFund","/Fin_PettyCashAddFund.jsp"})
public class PettyCashAddFundServlet extends ApplicationServlet  {
    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession session)
    {
        // Both checks run before any mode is handled. Privilege 500 is also the permission the
        // delete servlet demands before it will remove an added fund (Type 1).
        ServletUtil.checkAccess(request,response,session,db);
        ServletUtil.checkPrivilege(request,session,db,"500",true);

        String scriptName = ServletUtil.getScriptName(request);

        StringBuilder replyMessage = new StringBuilder();
        // rpMode drives the page: 1 to 3 add nothing here, 4 and 5 process a submission, and any
        // other value shows the entry form.
        int rpMode = ServletUtil.getIntParam(request,"rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:
                // The hidden rpMode of 4 makes the form's submit come back into the processing
                // branch below.
                ServletUtil.writeHiddenFields(replyMessage,session,scriptName,"rpMode", "4");
                ServletUtil.writeUserPicker(replyMessage,session, "userpicker", "UserID", session.getUserLabel()+"-ID");
                ServletUtil.writeDatePicker(replyMessage,session, "Date", "-1", "", ServletUtil.translate(session,"Date"), true);
                ServletUtil.writeAmountInput(replyMessage,session, "Amount", "", session.getCurrencySymbol(),ServletUtil.translate(session, "Amount"),true, scriptName,"id",scriptName+"Amount");        
                // FundFrom 0 means cash and 1 means bank. The inline onchange shows the BankInfo
                // block for any non-zero choice, and the processing branch reads the same field as
                // source.
                ServletUtil.appendCategoryPickerWithValue(replyMessage,session, ServletUtil.translate(session, "Source of fund"),
                        "<select class=\"form-control\"  id=\""+scriptName+"FundFrom\"  val=\"0\" name=\"FundFrom\" "
                        + "onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); "
                        + "else $('#"+scriptName+"BankInfo').show();\" >"
                        + "<option value=\"0\" >" +ServletUtil.translate(session, "From Cash")+"</option>"
                        + "<option value=\"1\" >" + ServletUtil.translate(session, "From Bank")+"</option>"
                        + "     </select>");
                // The bank account and reference inputs start hidden inside this block and are
                // revealed only by the FundFrom handler above.
                ServletUtil.writeRaw(replyMessage,"<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">"); 
                ServletUtil.writeBankAccountPicker(replyMessage,session, "bankaccountpicker", "BankAccID", 
                        ServletUtil.translate(session, "Source Bank Account"), "id",scriptName+"BankAccID",
                        "popupextrahint",scriptName+"j33:c1");     
                ServletUtil.writeTextInput(replyMessage,session,"RefNo","", ServletUtil.translate(session, "Transaction Info/Ref No / Cheque No."),20);
                ServletUtil.writeRaw(replyMessage,"</div>"); 
                ServletUtil.writeFundSourceSection(replyMessage, session, db, scriptName);              
                ServletUtil.writeTextArea(replyMessage,session, "Purpose1", "", ServletUtil.translate(session, "Purpose"),null,false,"maxlength","100","rows","3");
                // The pickers for accounts 32 and 33 pair with the journal entry written later,
                // which uses 32 for a cash source and 33 for a bank source.
                AccountingUtil.writeAccountPickers(replyMessage,session, db, scriptName,32,33);
                ServletUtil.writeFormFooter(replyMessage,session,scriptName);

                break;
            case 4:
            case 5:{
                try {
                    ServletUtil.loadRequestSettings(request,db, session);

                    String expenseDate,purpose;
                    String category, subCategory;
                    double amount, currentBal;
                    int currentUserId, bankAccId, source;
                    int lastTransId;

                    // The record limit for `pettycashitem` is applied before any input is read or
                    // anything is written.
                    ServletUtil.enforceRecordLimit(db, session,"`pettycashitem`",ServletUtil.translate(session, "Petty Cash"));

                    expenseDate=ServletUtil.getDateValue(request,session, "Date");
                    currentUserId = ServletUtil.getIntValue(request, "UserID");
                    amount = ServletUtil.getDoubleParam(request, "Amount");
                    purpose=ServletUtil.getStringParam(request,"Purpose1");
                    category=ServletUtil.getStringParam(request,"CategoryID");
                    subCategory=ServletUtil.getStringParam(request,"SubCategoryID");
                    source=ServletUtil.getIntValue(request,"FundFrom");
                    ServletUtil.getStringParam(request,"BankInfo");
                    bankAccId=ServletUtil.getIntValue(request,"BankAccID");
                    // A non-cash source must name a bank account; with FundFrom 1 and BankAccID 0
                    // the submission stops here, before any write.
                    if(source!=0 &&  bankAccId==0) throw new ValidationException("Bank Account not provided");
                    if (currentUserId == 0) throw new ValidationException(session.getUserLabel()+"-ID  not provided");
                    // Zero, negative and empty amounts are all rejected, so every stored fund
                    // raises the balance.
                    if (ServletUtil.isEmptyValue(amount) || amount <= 0)throw new ValidationException(" Amount   not provided");
                    // A category without a subcategory is rejected. With no category, both are
                    // stored as "0"; for example, a subcategory of "5" with a blank category also
                    // ends up as "0" and "0".
                    if(ServletUtil.isBlank(subCategory) && ServletUtil.isNotBlank(category)) throw new ValidationException("Category Selected but the corresponding subcategry not selected");
                    if(ServletUtil.isBlank(category)) {subCategory="0";category="0";}

                    // Get current user petty-cash account balance
                    db.executeUpdate("insert ignore into `pettycash` set `UserID`="+currentUserId+"");
                    // The insert ignore just before this creates the user's `pettycash` row on a
                    // first fund and leaves an existing row and balance untouched, so the select
                    // below has a row to read. The balance read and all writes that follow run
                    // after beginTransaction.
                    db.beginTransaction();

                    // CurrentBal is the account's running total and LTID is the ID of its newest
                    // item. The new item takes that LTID as its own link and stores the total
                    // after this fund as its CurrentBal.
                    QueryResult rs = db.executeQuery("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" +currentUserId+"");
                    rs.next();
                    currentBal = rs.getDouble("CurrentBal");
                    lastTransId = rs.getInt("LTID");

                    // insert new petty-cash-item
                    db.executeUpdate("insert into  `pettycashitem`  set "
                            + "   `ID` =seq_next_val('pettycashitem') "
                            + " ," + "`UserID` ='"+currentUserId+"'"
                            +" ,`DateTime`=UTC_TIMESTAMP()"
                            +" ,`DateTime_`=UTC_TIMESTAMP()"
                            +" ,`Date`='"+expenseDate+"'"
                            + " ,`LocationID` ='"+session.getLocationId()+"'"
                            + " ,`Type` =1"
                            + " ,`Amount`='"+amount+"'"
                            + " ,`Currency` ='"+session.getCurrencyId()+"'"
                            + " ,`Purpose` ='Fund added by "+session.getUserId()+" "+escapeSql(session.getUserName())
                            +" :"+escapeSql(purpose)+"'"
                            + " ,`CategoryID`='"+escapeSql(category)+"'"
                            + " ,`SubCategoryID` ='"+escapeSql(subCategory)+"'"
                            + " ,`ToGCRate` =1"
                            + " ,`LTID`='"+lastTransId+"'"
                            + " ,`CurrentBal`="+(currentBal+amount)+" "
                    );

                    // The ID reported for the insert becomes the account's LTID, making the new
                    // item the head of the chain. For example, an account at 150 with LTID 7 and a
                    // fund of 50 gives an item with LTID 7 and CurrentBal 200; the account then
                    // moves to 200 with LTID set to the new ID.
                    int itemId = db.getLastInsertId();
                    // Update The Petty-Cash account
                    db.executeUpdate("update `pettycash` "
                            + "set `LastTransDate`=UTC_TIMESTAMP()"
                            + ",`CurrentBal`=`CurrentBal`+"+(amount)+" "
                            + " ,`LTID`="+itemId+" "
                            + "where `UserID`="+currentUserId+"");

                    // Only source 1 triggers a bank withdrawal. The attributes set here are read
                    // from the shared request by BankWithdrawRegServlet, and
                    // IgnoreAcctJournalEntry is removed right after the call so later steps in
                    // this request do not see it.
                    if(source==1) {
                        request.setAttribute("IgnoreAcctJournalEntry","1");
                        request.setAttribute("BankCurrency", session.getCurrencyId());
                        request.setAttribute("Beneficiary",""+session.getUserLabel()+" "+currentUserId+"-Petty Cash");
                        request.setAttribute("Notes","Fund added to Petty Cash account for "+session.getUserLabel()
                                +": "+currentUserId+" for "+purpose); 
                        request.setAttribute("DateWithDrawn",expenseDate); 
                        request.setAttribute("TransactionCommit",false);
                        invokeServletQuietly(request,new BufferedResponse(),db,session,"/Fin_BankWithdrawReg.jsp",BankWithdrawRegServlet.class);
                        request.removeAttribute("IgnoreAcctJournalEntry");      
                        // The called servlet reports back through request attributes. A false
                        // TransactionSuccess aborts with the session's failure detail, and
                        // otherwise NewBankWithdrawID is read as the link stored on the item
                        // together with BankAccID.
                        boolean transactionSuccess = ServletUtil.toBoolean( request.getAttribute("TransactionSuccess"));
                        if (!transactionSuccess) throw new ValidationException("Transfered Execution For Bank Withdrawal Failed -- "+session.getFailureDetail());
                        ServletUtil.logStatus(session,"Transaction Status:"+transactionSuccess); 
                        String bankwithdrawId = request.getAttribute("NewBankWithdrawID").toString();
                        /*mark pettycashItem as funded by a bank withdrawal*/
                        db.executeUpdate("update  `pettycashitem` set `BankAccID`='"+bankAccId+"',`BankWID`='"+bankwithdrawId+"' where `ID`="+itemId);              
                    }
                    // With accrual accounting on, the journal uses source 32 for a cash fund
                    // (source 0) and 33 for any other source. For this reason, the delete servlet
                    // clears both 32 and 33 for an added fund.
                    if(session.getIntSetting("AccrualAccounting")==1){
                        AccountingUtil.createJournalEntry(request,db,session,itemId,source==0?32:33,amount,
                                expenseDate,"Fund added to Petty Cash account for user:"+currentUserId);
                    }  
                    ServletUtil.saveRequestState(request, db, session);
                    // A failure recorded on the connection by any earlier statement becomes a
                    // ValidationException here, before the notification and activity log are
                    // written.
                    if (!db.isSuccess()) throw new ValidationException(db.getErrorMessage());

                    // send notification
                    db.executeUpdate("insert into `notificationqueue` set `UserID`=" + currentUserId +""
                            + ",`Message`='"+session.getCurrencyName()+" "+amount+" "
                            + "added to your petty cash account by "+session.getUserId()+" "+escapeSql(session.getUserName())
                            +" for "+escapeSql(purpose)+"'"
                            + ",`DetailsLink`='Fin_PettyCashLedger.jsp'");
                    // The activity text mirrors the success message, but each word passes through
                    // translateForLog instead of translate.
                    ServletUtil.logActivity(request, session, db, ServletUtil.translateForLog(session, "Added") + " "+session.getCurrencySymbol() + " " + amount
                            + " " + ServletUtil.translateForLog(session, "to") + " " + ServletUtil.translateForLog(session, "Petty Cash")+ " "
                            + ServletUtil.translateForLog(session, "account") + " " + ServletUtil.translateForLog(session, "for")+ " "
                            + ServletUtil.translateForLog(session, session.getUserLabel()) + ": " + currentUserId + " " + ServletUtil.translateForLog(session, "for")
                            + " " + purpose);

                    session.setSuccessMessage(session.getCurrencySymbol()+" " + amount + " "+ServletUtil.translate(session, "Added to Petty Cash account for")
                            + " " + session.getUserLabel() + ": " + currentUserId + "  "+ServletUtil.translate(session, "for")+" " + purpose);



                } catch (SQLException e) {
                    // SQL errors go to logSqlError under this servlet's info name. In both catch
                    // branches execution then continues to appendReply.
                    ServletUtil.logSqlError(db.getConnection(), e, session, getServletInfo());
                } catch (Exception e) {
                    // Every other failure, including the ValidationExceptions above, becomes the
                    // session's error message.
                    session.setErrorMessage(e.getMessage());
                }
                ServletUtil.appendReply(replyMessage, session,null);
                break;
            }
        }
        ServletUtil.outputPage(request, response, db, session, ServletUtil.translate(session,"Add Funds To Petty Cash Account"), 
                replyMessage, rpMode);
    }

    // Backslashes are doubled, then single quotes are doubled, so user text can sit inside a
    // quoted SQL literal; for example, it's becomes it''s and a\b becomes a\\b. Null comes back as
    // null, which string concatenation writes as the text null.
    private static String escapeSql(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name is what logSqlError receives as the source of SQL errors raised in renderPage.
        return "Fin_PettyCashAddFund";
    }
}
