/*
 * Lets the user with ID 1 use up every raw-material stock row that still holds units. Any rpMode
 * other than 4 or 5 builds a confirmation form. Modes 4 and 5 check the password, then the
 * hour-bound account key, then insert one raw-material usage record and consume each stock row
 * against it. An Accumulator passed to consumeRawMaterialStock supplies the amount of the journal
 * entry made right after each row, and it is reset to zero before the next row. The outcome is
 * left as a session message ahead of appendReply and renderPage.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/// servlet that zeros out all raw stock balances

@WebServlet(name = "OnlineDatabaseZeroStocksRawm", urlPatterns = {"/OnlineDatabaseZeroStocksRawm", "/OnlineDatabaseZeroStocksRawm.jsp"})
public class ZeroRawStocksServlet extends ApplicationServlet{
    
    // The access check and the user-ID test come first, so a refused user never reaches any query.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session){
        ApplicationHelper.checkAccess(request, response, session, db);
        // Only user ID 1 may go on. Because it is thrown outside the try, this exception leaves
        // renderPage instead of becoming a session error message.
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
                        // The check uses the session's user ID, so only the logged-in user's own
                        // row is compared. Its Password must equal SHA-256 of the double SHA-1 of
                        // the input joined with the row's Sa column, and any returned row is a
                        // match.
                        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT `UID`  from `users_pw`"
                                + " where `UID`=" + session.getUserId()
                                + " and `Password`=sha2(concat( sha1(sha1(?)),`Sa`),256) ")) {
                            ps.setString(1, Password);
                            try (ResultSet pwRs = ps.executeQuery()) {
                                passwordMatched = pwRs.next();
                            }
                        }
                        
                        // A wrong password stops here, before the key is read or any stock
                        // changes.
                        if (!passwordMatched){throw new ValidationException("Invalid Password.");}
                        QueryResult rs2;
                                
                        
                        
                        
                        String Key= ApplicationHelper.getStringParam(request, "Key");
       
                        // the key must match the hourly md5 of the stored account key
                        if(ApplicationHelper.hostedMode){
                            
                            // Hosted installs read the key from the client row for the session's
                            // client ID. The hash includes the current UTC hour, so a key made for
                            // one hour fails in the next; the Time column is shown in the error so
                            // the user can see which hour the server used.
                            rs2 = db.query("select"
                                    + " md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,"
                                    + "DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time`"
                                    + " from `erprev_posrev`.`clients2` where `ID`="+ session.getClientId());
                            if (!rs2.next()){throw new ValidationException("Configuration error: Client info");}
                            if(!Key.equals(rs2.getString("Key"))){throw new ValidationException("Invalid Key. "+rs2.getString("Time"));}                       
                        }else{
                             
                            // Standalone installs use the first row of the local key table; an
                            // empty table is reported as a configuration error.
                            rs2 = db.query("select"
                                    + " md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` "
                                    + "from `key` limit 1");
                            if (!rs2.next()){throw new ValidationException("Configuration error: Client info");}
                            if(!Key.equals(rs2.getString("Key"))){throw new ValidationException("Invalid Key.");}
                        }
                        // The key result is released here because rs2 is reused for the stock
                        // query below.
                        rs2.release();
                        
                        // DocNote and RefNoA are made once per run, so every row consumed here
                        // shares the same usage record and reference text.
                        String DocNote=ApplicationHelper.generateKey();
                        // RefNoA is a date part formatted with the pattern yyyyMMdd/, followed by
                        // four random characters, a slash and the user ID.
                        String RefNoA=ApplicationHelper.formatDate(session.storagePath, "yyyyMMdd/")+ApplicationHelper.randomString(4)+"/"+session.getUserId();
                        // One usage record is inserted before the loop, and its returned ID ties
                        // every consumption below to this run.
                        int journalID=ApplicationHelper.insertRawMaterialUsed(db, session, 0, RefNoA, DocNote, "Zeroed Balances");

                        // One Accumulator serves the whole loop. It is handed to
                        // consumeRawMaterialStock and then read for the journal amount, so it has
                        // to exist before the first row.
                        Accumulator acc=new Accumulator();
                        // Only rows with positive UnitsInStock are fetched; rows at zero or below
                        // are left as they are.
                        rs2 = db.query("select `ID`,`UnitsInStock`,`UnitCostPrice`,`ToGCRate` from `stocks_rawm` where `UnitsInStock`>0");
                        int stockID;
                        double UnitsInStock;
                            while (rs2.next()) {
                                stockID = rs2.getInt("ID");
                                UnitsInStock = rs2.getDoubleValue("UnitsInStock"); 
                                // The row's whole UnitsInStock is consumed against journalID. The
                                // returned usage ID is passed to the journal entry and named in
                                // its remark.
                                int usageID=ApplicationHelper.consumeRawMaterialStock(db, session, acc, journalID, stockID+"", "", UnitsInStock, "");

                                // The amount is whatever the Accumulator holds after this row's
                                // consumption. The remark joins the translated stock label, the
                                // usage ID and the shared RefNoA.
                                AccountingUtil.createJournalEntry(request,db, session, usageID, 18, 
                                        acc.getValue(), ApplicationHelper.buildReferenceCode(DocNote),
                                        ApplicationHelper.translate(session, session.getStockLabel())+" "+ ApplicationHelper.translate(session,"Usage")+" with ID:"+usageID+" ref no:"+RefNoA);
                                // Resetting to 0 here means the next row's journal amount starts
                                // from zero rather than from this row's value.
                                acc.setValue(0d);
                                
                            }
                            rs2.release();


                    session.setSuccessMessage(ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            session.getStockLabel()+" "+ApplicationHelper.translate(session, "Stock balances") + "  " +ApplicationHelper.translateCaption(session, "done"));  
                    // The log entry repeats the success text without the trailing "done".
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            session.getStockLabel()+" "+ApplicationHelper.translate(session, "Stock balances") );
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
                                + "         <p >Zero all "+session.getStockLabel()+"-Stock Balances using stock-adjustments</p>"
                                + "</div>");
                // The field names Password and Key match the parameters read in modes 4 and 5.
                ApplicationHelper.writePasswordField(out, session, true, ApplicationHelper.translateCaption(session, "Enter your password"), 50, new String[]{"name", "Password",
            "type", "password"});
                ApplicationHelper.writeTextArea(out, session, "Key", "",
                        ApplicationHelper.translateCaption(session, "Account Key"), null, true, new String[]{"maxlength", "100", "rows", "2"});
                ApplicationHelper.writeConfirmButton(out, session, scriptName, "Zero all "+session.getStockLabel()+"Stock Balances");
        }
        // Both branches meet here and hand the title, the output and rpMode to the shared
        // renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateCaption(session,
                "Zero all "+session.getStockLabel()+"-Stock Balances"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "OnlineDatabaseZeroStocksRawm";
    }
    

}
