/*
 * Edits an existing petty-cash item that is not an added fund, changing its amount, date, category
 * and purpose and carrying any amount change through the owner's running balances. Before any mode
 * is handled, the item is loaded and checked for its edit window, its Type and its owner. The
 * default mode renders a prefilled form that posts back with rpMode 5. On submission, the
 * difference between the new and old converted amounts is checked against the account total. It is
 * then applied to the item, to the `pettycash` total and to each newer item along the LTID chain,
 * and the item's source 34 journal is updated.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Fin_PettyCashEditFund",
        urlPatterns = {"/Fin_PettyCashEditFund","/Fin_PettyCashEditFund.jsp"})
public class PettyCashEditFundServlet extends ApplicationServlet  {

    // @SneakyThrows lets the checked exceptions thrown before the try block, such as the Type
    // check, leave renderPage without a throws clause.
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
        int itemMode = 0;
        int userId;

        // Editable uses the same ExpenseEditLimit window in days as the delete servlet: the item
        // is open while DateTime plus the limit is at or after the current UTC time.
        query = db.executeQuery(
                "select *, DATE_ADD(`DateTime`,INTERVAL "+session.getSettingValue("ExpenseEditLimit")+" DAY)>=UTC_TIMESTAMP() as `Editable`"
                + " from `pettycashitem` where"
                + "  `ID`= '"+itemID+"'  ");
        if (!query.next() || query.getInt("Editable") == 0){
            session.setErrorMessage("Record not found or no longer editable");
            ServletUtil.finishResponse(response,replyMessage);
        }
        itemMode = query.getInt("Type");
        // Added funds (Type 1) cannot be edited; the delete servlet is where they can be
        // cancelled.
        if(itemMode==1 ) throw new ValidationException("This petty-cash Added fund cannot be edited");
        // The item's stored UserID is compared with the session's user before any mode is handled.
        if(query.getInt("UserID")!=session.getUserId()) ServletUtil.finishResponse(response,replyMessage); 

        userId = query.getInt("UserID");
        query.getInt("LTID");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            default:
     
                // The hidden rpMode 5 sends the submit into the processing branch below.
                ServletUtil.writeHiddenFields(replyMessage,session,scriptName,"rpMode", "5");                     
                ServletUtil.writeIdField(replyMessage,session,"ID",itemID+"", "ID");
                // The stored Date and DateTime_ are converted into the session's zone to prefill
                // the date and time of the picker.
                ServletUtil.writeDatePicker(replyMessage, session, "Date", ServletUtil.convertDate(session.zoneInfo,query.getString("Date"),query.getString("DateTime_")),
                        ServletUtil.convertTime(session.zoneInfo,query.getString("DateTime_")),ServletUtil.translate(session, "Date"), true);
                ServletUtil.writeIdField(replyMessage,session,"",query.getInt("UserID")+"",session.getUserLabel()+"-ID");
                ServletUtil.writeAmountField(replyMessage,session, "Amount", query.getDouble("Amount"), session.getCurrencyCodeById(query.getInt("Currency")),ServletUtil.translate(session, "Amount"),
                        true, scriptName,"id",scriptName+"Amount");
                ServletUtil.writeCategoryFields(replyMessage,session,db, scriptName,ServletUtil.translate(session, "Fund"),query.getString("CategoryID"),query.getString("SubCategoryID"));
                ServletUtil.writeTextArea(replyMessage,session, "Purpose", query.getString("Purpose"), ServletUtil.translate(session, "Purpose"),null,true,"maxlength","100","rows","3");
                ServletUtil.writeFormFooter(replyMessage,session,scriptName); 
                
                break;
            case 4:
            case 5:{
                try {
                    ServletUtil.loadRequestSettings(request,db, session);
                    String purpose,category,subcategory,expenseDate;
                    double  amount, lastCurrentBal; //total amount in petty cash account
                    int lastLTID;             //last transaction id

                    amount = ServletUtil.getDoubleParam(request, "Amount");
                    purpose=ServletUtil.getStringParam(request,"Purpose");
                    category=ServletUtil.getStringParam(request,"CategoryID");
                    subcategory=ServletUtil.getStringParam(request,"SubCategoryID");
                    expenseDate=ServletUtil.getDateValue(request,session,"Date");
                    if (ServletUtil.isEmptyValue(amount) || amount <= 0)throw new ValidationException(" Amount   not provided");
                    if(ServletUtil.isBlank(subcategory) && ServletUtil.isNotBlank(category)) throw new ValidationException("Category Selected but the corresponding subcategry not selected");
                    // As in the add servlet, a blank category stores both category and subcategory
                    // as "0", even when only a subcategory was sent.
                    if(ServletUtil.isBlank(category)) {subcategory="0";category="0";}
                    db.beginTransaction();

                    // The account total and LTID are read after beginTransaction; LTID is the
                    // newest item, where the chain walk below starts.
                    QueryResult rs = db.executeQuery("select `CurrentBal`,`LTID` from  `pettycash` where `UserID`=" + userId + "");
                    rs.next();
                    lastCurrentBal = rs.getDouble("CurrentBal");
                    lastLTID = rs.getInt("LTID");

                    // decreasedAmount is the new converted amount minus the old one: editing 40 to
                    // 55 at rate 1 gives 15, and editing 55 to 40 gives -15.
                    double decreasedAmount=(amount*query.getFloat("ToGCRate"))-(query.getDouble("Amount")*query.getFloat("ToGCRate") );

                    // An expenditure may grow only by what the account still holds; with 10 left a
                    // rise of 15 is refused, while any reduction passes.
                    boolean cacAmountCorrect=(itemMode==2 && lastCurrentBal<decreasedAmount)?false:true;
                    if(!cacAmountCorrect) throw new ValidationException(" You do not have sufficient funds in your account for this expenditure");
                    if(itemMode==1 && (lastCurrentBal+ decreasedAmount)<0) throw new ValidationException("Some of the funds has already been used as expense");

                    // update Petty-Cash Item
                    db.executeUpdate("update  `pettycashitem`  set"
                            + "  `Amount`='"+amount+"'"
                            +" ,`Purpose` ='"+escapeSql(purpose)+"'"
                            +"  ,`Date`='"+escapeSql(expenseDate)+"'"
                            +" ,`CategoryID`='"+escapeSql(category)+"'"
                            +" ,`SubCategoryID` ='"+escapeSql(subcategory)+"'"
                            +(itemMode==1?" ,`CurrentBal`=`CurrentBal`+("+(decreasedAmount)+") ":" ,`CurrentBal`=`CurrentBal`-("+(decreasedAmount)+") ")
                            +" where `ID`="+itemID);

                    // update the petty cash current balance
                    if(decreasedAmount!=0)
                        db.executeUpdate("update `pettycash` set " +
                                (itemMode==1?" `CurrentBal`=`CurrentBal`+("+(decreasedAmount)+") ":" `CurrentBal`=`CurrentBal`-("+(decreasedAmount)+") ") +
                                " where `UserID`=" + userId + "");
                    // --- Is this item in the middle of the petty cash chain? then update other transactions
                    if (decreasedAmount!=0 && lastLTID != itemID) {
                        // Updates needed to other Petty cash (only intermediate transactions n not current and last)
                        while (true) {
                            // The edited item's own CurrentBal and the account total were already
                            // shifted by the delta above. This walk applies the same shift to each
                            // newer item, from the head back to the edited one, so a rise of 15
                            // lowers each of them by 15. Unlike a delete, the chain links stay as
                            // they are.
                            QueryResult qryRslt = db.executeQuery("select  `LTID` from `pettycashitem` where `ID`=" + lastLTID + "" +
                                    " and `UserID`=" + userId);
                            // A break in the chain aborts through the generic catch, before the
                            // journal is changed.
                            if (db.getRowCount(qryRslt) <= 0) throw new ValidationException("Transaction Record(s) in chain not found");

                            qryRslt.next();
                            int ltid = qryRslt.getInt("LTID");
                            qryRslt.release();

                            // The purpose variable now holds SQL text; its submitted value was
                            // already written to the item, so nothing after this point can read it
                            // as the purpose.
                            if (itemMode==1) purpose = "update `pettycashitem` set `CurrentBal`=`CurrentBal`+("+(decreasedAmount)+") where `ID`=" + lastLTID + " and `UserID`=" + userId;
                            else  purpose = "update `pettycashitem` set `CurrentBal`=`CurrentBal`-("+(decreasedAmount)+") where `ID`=" + lastLTID + " and `UserID`=" + userId;

                            db.executeUpdate(purpose); // recalculate running balance

                            // Reaching the item whose LTID is the edited item means every newer
                            // item has been adjusted.
                            if (itemID == ltid) { //there are no more transactions
                                break;
                            }
                            lastLTID = ltid;
                        }
                    }
                    if(itemMode==2){//deal with change in journal entries
                        // The journal under source 34 is set to the new converted amount and date,
                        // and the delete servlet also removes journals for this source.
                        AccountingUtil.updateJournalAmount(db, session,itemID,34,(amount*query.getFloat("ToGCRate")),expenseDate);
                    }
                    ServletUtil.saveRequestState(request,db, session);

                    // A failed statement anywhere above surfaces here as the error message, before
                    // the activity log and success message are written.
                    if (!db.isSuccess()) throw new ValidationException(db.getErrorMessage());

                    ServletUtil.logActivity(request, session, db, ServletUtil.translateForLog(session, "updated") + " " + ServletUtil.translateForLog(session, "Petty Cash") + " "
                            + ServletUtil.translateForLog(session, "entry") + " "
                            + ServletUtil.translateForLog(session, "with") + " ID: " + itemID);

                    session.setSuccessMessage("Petty Cash  Entry with ID: " + itemID + " Updated");
                } catch (SQLException e) {
                    // SQL errors are logged under this servlet's info name, and other failures
                    // become the session error; either way execution continues to appendReply.
                    ServletUtil.logSqlError(db.getConnection(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.setErrorMessage(e.getMessage());
                }
                ServletUtil.appendReply(replyMessage, session,null);
                break;
            }
        }
        // Type 1 items never reach this point, having been refused above, so the title used is the
        // expenditure one.
        ServletUtil.outputPage(request, response, db, session, ServletUtil.translate(session, itemMode==1?"Edit Petty-Cash Added Fund":"Edit Petty-Cash Expenditure"), 
                replyMessage, rpMode);
    }
    // Same quoting as in the add servlet: backslashes are doubled, then single quotes are doubled,
    // and null comes back as null.
    private static String escapeSql(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Fin_PettyCashEditFund";
    }
}
