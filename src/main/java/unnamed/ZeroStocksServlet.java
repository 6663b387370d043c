/*
 * Lets the user with ID 1 clear every row of the stocks table that holds units. Any rpMode other
 * than 4 or 5 builds a confirmation form. Modes 4 and 5 check the password, then the hour-bound
 * account key, then work through each stock row with positive UnitsInStock in turn. For each row
 * they set UnitsInStock to 0, insert a stocks_adj row recording the removed quantity, and post a
 * journal entry for that quantity valued at UnitCostPrice times ToGCRate. The outcome is left as a
 * session message ahead of appendReply and renderPage.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/// servlet that zeros out all stock balances

@WebServlet(name = "OnlineDatabaseZeroStocks", urlPatterns = {"/OnlineDatabaseZeroStocks", "/OnlineDatabaseZeroStocks.jsp"})
public class ZeroStocksServlet extends ApplicationServlet{
    
    // The access check and the user-ID test run before any parameter is read, so a refused user
    // never reaches a query.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session){
        ApplicationHelper.checkAccess(request, response, session, db);
        // Only user ID 1 may continue. This exception is raised outside the try, so it leaves
        // renderPage rather than becoming a session error message.
        if (session.getUserId() != 1) {throw new ValidationException("Usage not allowed");}

        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        
        switch(rpMode) {
            case 4:
            case 5:
                try {
                    
                    
                    String Password = ApplicationHelper.getStringParam(request, "Password");
                        // the password is passed to the query as a bound parameter
                        boolean passwordMatched;
                        // Only the session user's own row is compared. Its Password must equal
                        // SHA-256 of the double SHA-1 of the input joined with the row's Sa
                        // column, and any returned row counts as a match.
                        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT `UID`  from `users_pw`"
                                + " where `UID`=" + session.getUserId()
                                + " and `Password`=sha2(concat( sha1(sha1(?)),`Sa`),256) ")) {
                            ps.setString(1, Password);
                            try (ResultSet pwRs = ps.executeQuery()) {
                                passwordMatched = pwRs.next();
                            }
                        }
                        
                        // A wrong password stops the run here, before the key is read or any stock
                        // changes.
                        if (!passwordMatched){throw new ValidationException("Invalid Password.");}
                        QueryResult rs2;
                                
                        
                        
                        
                        String Key= ApplicationHelper.getStringParam(request, "Key");
       
                        // the key must match the hourly md5 of the stored account key
                        if(ApplicationHelper.hostedMode){
                            
                            // Hosted installs read the key from the client row for the session's
                            // client ID. The server hashes it with the current UTC hour, so a key
                            // made for one hour no longer matches in the next.
                            rs2 = db.query("select"
                                    + " md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,"
                                    + "DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time`"
                                    + " from `erprev_posrev`.`clients2` where `ID`="+ session.getClientId());
                            if (!rs2.next()){throw new ValidationException("Configuration error: Client info");}
                            // In this servlet, the hosted key error gives no server hour.
                            if(!Key.equals(rs2.getString("Key"))){throw new ValidationException("Invalid Key.");}                       
                        }else{
                             
                            // Standalone installs use the first row of the local key table; an
                            // empty table is reported as a configuration error.
                            rs2 = db.query("select"
                                    + " md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` "
                                    + "from `key` limit 1");
                            if (!rs2.next()){throw new ValidationException("Configuration error: Client info");}
                            if(!Key.equals(rs2.getString("Key"))){throw new ValidationException("Invalid Key.");}
                        }
                        
                        
                        // The key result is released before rs2 is reused for the stock query.
                        rs2.release();
                        // Only rows with positive UnitsInStock are fetched, so rows at zero or
                        // below get no adjustment or journal entry.
                        rs2 = db.query("select `ID`,`UnitsInStock`,`UnitCostPrice`,`ToGCRate` from `stocks` where `UnitsInStock`>0");
                        int stockID,adjtype;
                        double UnitsInStock;
                            while (rs2.next()) {
                                stockID = rs2.getInt("ID");
                                UnitsInStock = rs2.getDoubleValue("UnitsInStock"); 
                                // adjtype is fixed at 1 for every row, so the factor
                                // (adjtype==1?1:-1) in the journal amount is always +1.
                                adjtype=1;
                                
                                // The row is zeroed before the adjustment is written. Qty in the
                                // insert keeps the amount removed, which was read from the result
                                // row before this update.
                                db.execute("UPDATE `stocks` SET `UnitsInStock` = 0 WHERE `ID` ="+stockID+" ");
                                // The adjustment ID comes from seq_next_val('stocks_adj'). Apart
                                // from the stock ID, quantity and time, every inserted row carries
                                // the same Type, Remarks and UserID.
                                db.execute("INSERT INTO `stocks_adj` set `ID` =seq_next_val('stocks_adj'),"
                                    + "`StockID`= '" + stockID + "'"
                                    + ",`Type`= '" + adjtype + "'"
                                    + ",`DateTime`=UTC_TIMESTAMP() "
                                    + ",`DateTime_`=UTC_TIMESTAMP() "
                                    + ",`Qty`= '" + UnitsInStock + "'"
                                    + ",`Remarks`= 'Zeroed Balances'"
                                    + ",`UserID`='"+session.getUserId()+"'"
                                    ); 
                                // This is read straight after the insert, with no other statement
                                // in between, and is used as the source ID of the journal entry
                                // and in its remark.
                                int journalID=db.lastInsertId();

                                // Example: 10 units with UnitCostPrice 2.5 and ToGCRate 1.2 give 1
                                // × 10 × 2.5 × 1.2 = 30.0. The prices come from the same fetched
                                // row, and the entry is dated with the current date.
                                AccountingUtil.createJournalEntry(request,db, session, journalID, 23, 
                                        (adjtype==1?1:-1)*UnitsInStock*rs2.getDoubleValue("UnitCostPrice")*rs2.getDoubleValue("ToGCRate"), 
                                        ApplicationHelper.getCurrentDate(),ApplicationHelper.translate(session,"Stock Adjustment")+" "+ApplicationHelper.translate(session,"with")+" ID:"+journalID+" Qty:"+UnitsInStock+" on Stock-ID:"+stockID+"");
                                
                            }
                            rs2.release();


                    // This is reached only when both checks passed and every row was processed
                    // without an exception.
                    session.setSuccessMessage(ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            ApplicationHelper.translate(session, "Stock balances") + "  " +ApplicationHelper.translateCaption(session, "done"));  
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            ApplicationHelper.translate(session, "Stock balances") );
                } catch (SQLException e) {
                    // SQL errors go to the shared handler with the connection and the name from
                    // getServletInfo.
                    ApplicationHelper.handleSqlError(db.getConnection(), e, session, this.getServletInfo());
                } catch (Exception e) {
                    // Any other exception, such as a failed password or key check, only sets the
                    // session error text.
                    session.setErrorMessage(e.getMessage());
                }
                ApplicationHelper.appendReply(out, session, null);
                break;
            default:
                // The validator attribute names the script function defined next, which returns
                // the answer to a browser confirm() prompt.
                ApplicationHelper.writeValidatorAttributes(out, session, scriptName, 5, new String[]{
                        "validator", "pU.ps." + scriptName + ".config_edit_confirm"});
                ApplicationHelper.appendHtml(out,
                        "<script>"
                                + "   pU.ps." + scriptName + ".config_edit_confirm=function()"
                                + "{return confirm('Are you sure of this action? "
                                + "It cannot be reversed afterwards');}</script>");
                ApplicationHelper.appendHtml(out,
                        "<div class=\"callout \"> "
                                + "         <p >Zero all Stock Balances using stock-adjustments</p>"
                                + "</div>");
                // The field names Password and Key match the parameters read in modes 4 and 5.
                ApplicationHelper.writePasswordField(out, session, true, ApplicationHelper.translateCaption(session, "Enter your password"), 50, new String[]{"name", "Password",
            "type", "password"});
                ApplicationHelper.writeTextArea(out, session, "Key", "",
                        ApplicationHelper.translateCaption(session, "Account Key"), null, true, new String[]{"maxlength", "100", "rows", "2"});
                ApplicationHelper.writeConfirmButton(out, session, scriptName, "Zero all Stock Balances");
        }
        // Both branches meet here and hand the title, the output and rpMode to the shared
        // renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateCaption(session,
                "Zero all Stock Balances"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "OnlineDatabaseZeroStocks";
    }
    

}
