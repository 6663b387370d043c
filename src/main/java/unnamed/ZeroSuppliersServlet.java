/*
 * Lets the user with ID 1 clear every non-zero supplier balance. Any rpMode other than 4 or 5
 * builds a confirmation form with password and account-key fields. Modes 4 and 5 check the
 * password, then the hour-bound key, then call SupplierJournalWriteServlet in-process once per
 * supplier. Each call gets that supplier's ID, amount and direction through attributes set on the
 * shared request. The result or failure is left as a session message before appendReply, and both
 * branches end in ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/// servlet that zeros out all supplier balances

@WebServlet(name = "OnlineDatabaseZeroSuppliers", urlPatterns = {"/OnlineDatabaseZeroSuppliers", "/OnlineDatabaseZeroSuppliers.jsp"})
public class ZeroSuppliersServlet extends ApplicationServlet{
    
    // The access check and the user-ID test run first, so a refused user never reaches the
    // password, key or balance queries.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session){
        ApplicationHelper.checkAccess(request, response, session, db);
        // The user ID must be exactly 1. Because this is thrown outside the try, it leaves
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
                        // The session's user ID picks the row, so only the logged-in user's own
                        // password is tested. A match needs Password to equal SHA-256 of the
                        // double SHA-1 of the input joined with the row's Sa column.
                        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT `UID`  from `users_pw`"
                                + " where `UID`=" + session.getUserId()
                                + " and `Password`=sha2(concat( sha1(sha1(?)),`Sa`),256) ")) {
                            ps.setString(1, Password);
                            try (ResultSet pwRs = ps.executeQuery()) {
                                passwordMatched = pwRs.next();
                            }
                        }
                        
                        // A wrong password ends the run here, before the key is read and before
                        // any balance changes.
                        if (!passwordMatched){throw new ValidationException("Invalid Password.");}
                        QueryResult rs2;
                                
                        
                        
                        
                        String Key= ApplicationHelper.getStringParam(request, "Key");
       
                        // the key must match the hourly md5 of the stored account key
                        if(ApplicationHelper.hostedMode){
                            
                            // Hosted installs take the key from the client row for the session's
                            // client ID. The hash mixes in the current UTC hour, so a key made for
                            // one hour stops matching in the next; the Time column goes into the
                            // error to show which hour the server used.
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
                        
                        
                       
                        // The key result is released before rs2 is reused for the supplier query.
                        rs2.release();
                        // Suppliers already at zero are not fetched and get no entry.
                        rs2 = db.query("select `ID`,`SCurrentBal` from `suppliers` where `SCurrentBal`!=0");
                        int supplierID;
                        double currentBal;
                            while (rs2.next()) {
                                supplierID = rs2.getInt("ID");
                                currentBal = rs2.getDoubleValue("SCurrentBal");
                                int jtype=1;
                                // The amount is sent as a magnitude and Type carries the
                                // direction. A balance of 80.0 gives type 0 with amount 80.0; a
                                // balance of -45.5 gives type 1 with amount 45.5.
                                if(currentBal>0){jtype=0;}else{currentBal=-1*currentBal;}

                                // These attributes are the supplier journal servlet's input. Every
                                // key is set again on each pass, so nothing from the previous
                                // supplier remains.
                                request.setAttribute("rpMode", 4);
                                request.setAttribute("directjounaltentry", "1");
                                request.setAttribute("SupplierID", supplierID);
                                request.setAttribute("Amount", currentBal);
                                request.setAttribute("Currency", session.getCurrencyId());
                                request.setAttribute("Remarks", "Account Zeroed");
                                request.setAttribute("Type", jtype);
                                request.setAttribute("PatchSeconds", "true");
                                request.setAttribute("Date", ApplicationHelper.getCurrentDate());
                                // The nested call writes to a new BufferedResponse rather than to
                                // the live response given to this method.
                                invokeServletQuietly(request, new BufferedResponse(), db, session, "/Supp_JournalWrite.jsp", SupplierJournalWriteServlet.class); 
                                
                            }
                            rs2.release();


                    // This is reached only when both checks passed and the loop finished without
                    // an exception. The log entry uses the same words without "done".
                    session.setSuccessMessage(ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            ApplicationHelper.translate(session, "Supplier balances") + "  " +ApplicationHelper.translateCaption(session, "done"));  
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            ApplicationHelper.translate(session, "Supplier balances") );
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
                                + "         <p >Zero all "+session.getSupplierLabel()+" Balances using credit/dedit " + session.getDebitCreditLabel() + "</p>"
                                + "</div>");
                // The field names Password and Key match the parameters read in modes 4 and 5.
                ApplicationHelper.writePasswordField(out, session, true, ApplicationHelper.translateCaption(session, "Enter your password"), 50, new String[]{"name", "Password",
            "type", "password"});
                ApplicationHelper.writeTextArea(out, session, "Key", "",
                        ApplicationHelper.translateCaption(session, "Account Key"), null, true, new String[]{"maxlength", "100", "rows", "2"});
                ApplicationHelper.writeConfirmButton(out, session, scriptName, "Zero all "+ session.getSupplierLabel()+" Balances");
        }
        // Both branches meet here and hand the translated title, the built output and rpMode to
        // the shared page renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateCaption(session,
                "Zero all " +session.getSupplierLabel()+ " Balances"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "OnlineDatabaseZeroSuppliers";
    }
    

}
