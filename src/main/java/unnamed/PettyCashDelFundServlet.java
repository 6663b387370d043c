/*
 * Cancels one petty-cash item, either an added fund (Type 1) or any other Type, which the page
 * title calls an expenditure, and undoes its effect on the owner's balances. The item is loaded
 * and its edit window is checked before any mode is handled. The default mode shows a read-only
 * summary with a confirm button, and rpMode 4 or 5 with revertinvoice set performs the reversal
 * after beginTransaction. Reversal deletes the row and adjusts the `pettycash` total. It then
 * walks the newest-first LTID chain to correct later items' running balances and relink around the
 * removed item, reverts a linked bank withdrawal, and deletes the matching journal entries.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_PettyCashDelFund",
        urlPatterns = {"/Fin_PettyCashDelFund","/Fin_PettyCashDelFund.jsp"})
public class PettyCashDelFundServlet extends ApplicationServlet  {

    // @SneakyThrows lets checked exceptions from calls outside the try block, such as the lookup
    // and checks before the switch, leave renderPage without a throws clause.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession session)
    {
        ServletUtil.checkAccess(request,response,session,db);
        ServletUtil.checkModulePrivilege(request,session,db,"500,502",true);

        String scriptName = ServletUtil.getScriptName(request);
        StringBuilder replyMessage = new StringBuilder();
        int rpMode = ServletUtil.getIntParam(request,"rpMode");

        int itemID = ServletUtil.getIntValue(request, "ID");
        QueryResult query;
        String variableValue;
        int  userId, itemMode = 0;
        int lastTransId;
        double  amount = 0;

        // Editable is 1 while DateTime plus ExpenseEditLimit days is still at or after the current
        // UTC time. With a limit of 5, an item stamped three days ago is editable and one stamped
        // six days ago is not.
        query = db.executeQuery(
                "select *, DATE_ADD(`DateTime`,INTERVAL "+session.getSettingValue("ExpenseEditLimit")+
                " DAY)>=UTC_TIMESTAMP() as `Editable`"
                + " from `pettycashitem` where"
                + "  `ID`= '"+itemID+"'  ");
        // These checks sit outside the try block, so a missing, expired or forbidden item ends
        // renderPage with an exception in every mode, including the summary view.
        if (!query.next() || query.getInt("Editable") == 0)  throw new ValidationException("Record not found or no longer editable");
        itemMode = query.getInt("Type");
        // Added funds need permission 500 on top of the module check above.
        if(itemMode==1 && !session.hasPermission(500)) throw new ValidationException("This petty-cash Added fund cannot be deleted by you");

        userId = query.getInt("UserID");
        // The item's own LTID is the next older item in the chain; it is kept to splice the chain
        // when this item is removed.
        lastTransId = query.getInt("LTID");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:

                // The confirmation form posts back with rpMode 4 and a hidden revertinvoice flag,
                // which the processing branch requires before it changes anything.
                ServletUtil.writeRaw(replyMessage,"<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\" "
                        + "  action=\"Fin_PettyCashDelFund.jsp\" >");
                ServletUtil.writeHiddenInputs(replyMessage,scriptName,session);
                ServletUtil.writeRaw(replyMessage," \n<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + itemID+ "\" readonly   /></td></tr>"

                        + (itemMode==2?"<tr><td>"+ServletUtil.translate(session, "Date of Expenditure")+":</td><td>"+query.getString("Date")+"</td></tr>":"")
                        +"<tr><td>" + session.getUserLabel() + ":</td><td>" + query.getString("UserID") + " : "
                        + session.getUserNameById(query.getInt("UserID")) + "</td></tr>"
                        + "<tr><td>" + ServletUtil.translate(session, "Amount") + ":</td><td>" + ServletUtil.formatAmount(query.getDouble("Amount"),(session.getCurrencyCodeById(query.getInt("Currency")))) + "</td></tr>"
                        + "<tr><td>" + ServletUtil.translate(session, "Purpose") + ":</td><td>" + ApplicationHelper.escapeHtml(query.getString("Purpose")) + "</td></tr>"
                        + "</table> \n");
                ServletUtil.writeRaw(replyMessage,"<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"

                        + "<input class=\"btn btn-primary\" type=\"submit\" value=\""+ServletUtil.translate(session, "Cancel")+"\"/>"

                        + "</form>");
                break;
            case 4:
            case 5:{

                variableValue=ServletUtil.getRawParam(request,"revertinvoice");
                // A mode 4 or 5 post without a true revertinvoice value changes nothing and
                // renders an empty reply.
                if(ServletUtil.isTrueValue(variableValue)) {
                    try {
                        ServletUtil.loadRequestSettings(request,db, session);

                        double pettyCashTCurrentBal; //total amount in petty cash account
                        int pettyCashTLTID;             //last transaction id
                        db.beginTransaction();

                        QueryResult rs = db.executeQuery("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + userId + "");
                        rs.next();
                        pettyCashTCurrentBal = rs.getDouble("CurrentBal");
                        pettyCashTLTID = rs.getInt("LTID");
                        // The stored Amount is converted with the item's ToGCRate before any
                        // balance is adjusted. Items written by the add servlet carry a rate of 1,
                        // so their Amount is used unchanged.
                        amount=query.getDouble("Amount")*query.getFloat("ToGCRate");

                        // An added fund can be removed only while the account still holds at least
                        // its amount; with 30 left, a 50 fund is refused. After this check the row
                        // is deleted and the account total is lowered for Type 1 or raised for
                        // other types. If this item was the head, the account's LTID also moves to
                        // this item's LTID.
                        if(itemMode==1 && pettyCashTCurrentBal<amount)
                            throw new ValidationException("Some of the funds has already been used as expense");

                        // --- Delete the current transaction

                        db.executeUpdate("delete from `pettycashitem` where `ID`=" + itemID);

                        // update the petty cash account
                        db.executeUpdate("update `pettycash` set " +
                                (itemMode==1?" `CurrentBal`=`CurrentBal`-("+(amount)+") ":" `CurrentBal`=`CurrentBal`+("+(amount)+") ") +
                                (pettyCashTLTID == itemID ? ",`LTID`='" + lastTransId + "'" : "") // this item is the last in the chain
                                +" where `UserID`=" + userId + "");

                        // --- Is this item in the middle of the petty cash chain? then update other transactions
                        if (pettyCashTLTID != itemID) {
                            // Updates needed to other Petty cash (only intermediate transactions n not current and last)

                            while (true) {
                                // Walks from the account's newest item toward older ones; each
                                // visited item is newer than the removed one, so its CurrentBal
                                // shifts by the same amount as the account. For example, a chain
                                // 12 → 9 → 5 → 3 with item 5 removed adjusts 12 and 9, then points
                                // 9 at 3.
                                QueryResult qryRslt = db.executeQuery("select  `LTID` from `pettycashitem` where `ID`=" + pettyCashTLTID + "" +
                                        " and `UserID`=" + userId );
                                // A break in the chain aborts through the generic catch, before
                                // the bank withdrawal and journals are touched.
                                if (qryRslt.getRowCount() <= 0) throw new ValidationException("Transaction Record(s) in chain not found");
                                qryRslt.next();

                                int ltid = qryRslt.getInt("LTID");
                                qryRslt.release();

                                // A Type 1 item raised every later running balance, so removing it
                                // lowers them; other types lowered them, so the reversal raises
                                // them.
                                if (itemMode==1) variableValue = "update `pettycashitem` set `CurrentBal`=`CurrentBal`-("+(amount)+") where `ID`=" + pettyCashTLTID + " and `UserID`=" + userId;
                                else  variableValue = "update `pettycashitem` set `CurrentBal`=`CurrentBal`+("+(amount)+") where `ID`=" + pettyCashTLTID + " and `UserID`=" + userId;
                                db.executeUpdate(variableValue); // recalculate running balance

                                // The item whose LTID is the removed one is the oldest newer item.
                                // It takes over the removed item's LTID, which closes the gap, and
                                // the walk ends.
                                if (itemID == ltid) {
                                    db.executeUpdate("update `pettycashitem` set `LTID`='" + (lastTransId) + "'  where `ID`=" + pettyCashTLTID + " and `UserID`=" + userId); // redirect this transaction to next in chain
                                    break;
                                }
                                pettyCashTLTID = ltid;
                            }
                        }

                        //now revert the bank withdrawal the sources of the refunded fund goes back to the bank
                        int bankWIdD = query.getInt("BankWID");
                        // The add servlet stores BankWID for bank-funded items. The withdrawal is
                        // reverted only when its row still exists in `bankwithdraws`.
                        if(bankWIdD>0){
                            Boolean stillExists = db.executeQuery("SELECT `ID` from  `bankwithdraws` where `ID`="+bankWIdD).next();
                            if(stillExists){
                                InternalRequest internalRequest=new InternalRequest(request,null);
                                ServletUtil.logStatus(session,"calling for deletion of bankwithdrawal");  
                                //this is an internal request so prevent pre called of module
                                internalRequest.setAttribute("ign_pre_called_amodule",true);    
                                internalRequest.setAttribute("TransactionCommit",false);
                                internalRequest.setAttribute("ID",bankWIdD);    
                                internalRequest.setAttribute("Reason","Added-Fund Cancled/Deleted"); 
                                internalRequest.setAttribute("reverttrans","true");
                                internalRequest.setAttribute("nosavedeleted","true");                         
                                internalRequest.setAttribute("rpMode","5");
                                invokeServletQuietly(internalRequest,new BufferedResponse(),db,session,"/Fin_BankWithdrawDel.jsp",BankWithdrawRevertServlet.class);
                                // The revert servlet's TransactionSuccess is written to the status
                                // log, and the cancellation continues whatever it reports.
                                boolean transactionSuccess = ServletUtil.toBoolean( internalRequest.getAttribute("TransactionSuccess"));
                                ServletUtil.logStatus(session,"Transaction Status:"+transactionSuccess);  
                            }
                        } 
                        //delete account journal
                        if(itemMode==1){
                            // An added fund may have been journaled under source 32 (cash) or 33
                            // (bank) by the add servlet, so both are cleared. Other types use
                            // source 34, the one the edit servlet updates.
                            AccountingUtil.deleteJournalBySource(db,session,0, itemID,32);
                            AccountingUtil.deleteJournalBySource(db,session,0, itemID,33);
                        }else
                            AccountingUtil.deleteJournalBySource(db,session,0,itemID,34);

                        ServletUtil.saveRequestState(request,db, session);

                        // Any statement failure recorded on the connection turns into an error
                        // message here, before the activity log and success message.
                        if (!db.isSuccess()) throw new ValidationException(db.getErrorMessage());
                        ServletUtil.logActivity(request, session, db, ServletUtil.translateForLog(session, "reverted") + " " + ServletUtil.translateForLog(session, "Petty Cash") + " "
                                + ServletUtil.translateForLog(session, "entry") + " "
                                + ServletUtil.translateForLog(session, "with") + " ID: " + itemID + "  ");

                        session.setSuccessMessage("Petty Cash  Entry with ID: " + itemID + " reverted");
                    } catch (SQLException e) {
                        ServletUtil.logSqlError(db.getConnection(), e, session, getServletInfo());
                    } catch (Exception e) {
                        session.setErrorMessage(e.getMessage());
                    }
                }
                break;
            }
        }
        // itemMode is read from the item before the switch, so the title matches the item type in
        // every mode.
        ServletUtil.outputPage(request, response, db, session, ServletUtil.translate(session, itemMode==1?"Cancel Petty-Cash Added Fund":"Cancel Petty-Cash Expenditure"), 
                replyMessage, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_PettyCashDelFund";
    }
}
