/*
 * Lets the user with ID 1 clear every non-zero customer balance. Any rpMode other than 4 or 5
 * builds a confirmation form with password and account-key fields. Modes 4 and 5 check the
 * password, then the hour-bound key, then post one offsetting journal entry per customer by
 * calling JournalWriteServlet in-process, with each customer's values placed as attributes on the
 * shared request. The result or failure is recorded as a session message before appendReply runs,
 * and both branches end in ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/// servlet that zeros out all customer balances

@WebServlet(name = "OnlineDatabaseZeroCustomers", urlPatterns = {"/OnlineDatabaseZeroCustomers", "/OnlineDatabaseZeroCustomers.jsp"})
public class ZeroCustomersServlet extends ApplicationServlet{
    
    // The access check and the user-ID test run before any parameter is read, so a refused user
    // never reaches the password, key or balance queries.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session){
        ApplicationHelper.checkAccess(request, response, session, db);
        // The user ID must be exactly 1. This exception is thrown outside the try below, so it
        // leaves renderPage instead of becoming a session error message.
        if (session.getUserId() != 1) {throw new ValidationException("Usage not allowed");}

        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder out = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        
        // Modes 4 and 5 fall through to the same zeroing code; every other value draws the form in
        // the default branch.
        switch(rpMode) {
            case 4:
            case 5:
                try {
                    
                    
                    String Password = ApplicationHelper.getStringParam(request, "Password");
                        // the password is passed to the query as a bound parameter
                        boolean passwordMatched;
                        // The user ID comes from the session, not the request, so only the
                        // logged-in user's own row is tested. A row matches when its Password
                        // equals SHA-256 of the double SHA-1 of the input joined with that row's
                        // Sa column.
                        try (PreparedStatement ps = db.getConnection().prepareStatement("SELECT `UID`  from `users_pw`"
                                + " where `UID`=" + session.getUserId()
                                + " and `Password`=sha2(concat( sha1(sha1(?)),`Sa`),256) ")) {
                            ps.setString(1, Password);
                            try (ResultSet pwRs = ps.executeQuery()) {
                                // Any returned row counts as a match; zero rows means a wrong
                                // password.
                                passwordMatched = pwRs.next();
                            }
                        }
                        
                        // A failure here comes before the key is read, so no balance has been
                        // touched.
                        if (!passwordMatched){throw new ValidationException("Invalid Password.");}
                        QueryResult rs2;
                                
                        
                        
                        
                        String Key= ApplicationHelper.getStringParam(request, "Key");
       
                        // the key must match the hourly md5 of the stored account key
                        if(ApplicationHelper.hostedMode){
                            
                            // Hosted installs take the key from the client row for the session's
                            // client ID. The server hashes it with the current UTC hour, so a
                            // typed value only matches during the hour it was made for. The Time
                            // column is put into the error so the user can see which hour the
                            // server used.
                            rs2 = db.query("select"
                                    + " md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,"
                                    + "DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time`"
                                    + " from `erprev_posrev`.`clients2` where `ID`="+ session.getClientId());
                            if (!rs2.next()){throw new ValidationException("Configuration error: Client info");}
                            if(!Key.equals(rs2.getString("Key"))){throw new ValidationException("Invalid Key. "+rs2.getString("Time"));}                       
                        }else{
                             
                            // Standalone installs use the first row of the local key table; an
                            // empty table is reported as a configuration error, not as a wrong
                            // key.
                            rs2 = db.query("select"
                                    + " md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` "
                                    + "from `key` limit 1");
                            if (!rs2.next()){throw new ValidationException("Configuration error: Client info");}
                            if(!Key.equals(rs2.getString("Key"))){throw new ValidationException("Invalid Key.");}
                        }
                        
                        
                       
                        // Customers already at zero are not fetched, so they get no journal entry.
                        rs2 = db.query("select `ID`,`CurrentBal` from `customers` where `CurrentBal`!=0");
                        int customerID;
                        double currentBal;
                            while (rs2.next()) {
                                customerID = rs2.getInt("ID");
                                currentBal = rs2.getDoubleValue("CurrentBal");
                                int jtype=1;
                                // Amount is sent as a magnitude and Type carries the direction. A
                                // balance of 120.0 gives type 0 with amount 120.0; a balance of
                                // -250.0 gives type 1 with amount 250.0.
                                if(currentBal>0){jtype=0;}else{currentBal=-1*currentBal;}

                                // These attributes are the journal servlet's input. Every key is
                                // set again on each pass, so no value from the previous customer
                                // is left behind.
                                request.setAttribute("rpMode", 4);
                                request.setAttribute("directjounaltentry", "1");
                                request.setAttribute("CustomerID", customerID);
                                request.setAttribute("Amount", currentBal);
                                request.setAttribute("Currency", session.getCurrencyId());
                                request.setAttribute("Remarks", "Account Zeroed");
                                request.setAttribute("Type", jtype);
                                request.setAttribute("PatchSeconds", "true");
                                request.setAttribute("Date", ApplicationHelper.getCurrentDate());
                                // Each customer is posted by its own nested call, whose output
                                // goes to a new BufferedResponse rather than to the live response
                                // passed to this method.
                                invokeServletQuietly(request, new BufferedResponse(), db, session, "/Sales_JournalWrite.jsp", JournalWriteServlet.class); 
                                
                                

                            }
                            rs2.release();


                    // This is reached only when both checks passed and the loop ended without an
                    // exception. The success text and the activity log entry are built from the
                    // same translated words.
                    session.setSuccessMessage(ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            ApplicationHelper.translate(session, "customer balances") + "  " +ApplicationHelper.translateCaption(session, "done"));  
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Zero") + " " + 
                            ApplicationHelper.translate(session, "all") + " " + 
                            ApplicationHelper.translate(session, "customer balances") );
                } catch (SQLException e) {
                    // SQL errors go to the shared handler, along with the connection and the name
                    // from getServletInfo.
                    ApplicationHelper.handleSqlError(db.getConnection(), e, session, this.getServletInfo());
                } catch (Exception e) {
                    // Any other exception just becomes the session error text, so a failed
                    // password or key check ends the request with that message.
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
                                + "         <p >Zero all "+session.getCustomerLabel()+" Balances using credit/dedit " + session.getDebitCreditLabel() + "</p>"
                                + "</div>");
                // The field names Password and Key are the same names read back in modes 4 and 5.
                ApplicationHelper.writePasswordField(out, session, true, ApplicationHelper.translateCaption(session, "Enter your password"), 50, new String[]{"name", "Password",
            "type", "password"});
                ApplicationHelper.writeTextArea(out, session, "Key", "",
                        ApplicationHelper.translateCaption(session, "Account Key"), null, true, new String[]{"maxlength", "100", "rows", "2"});
                ApplicationHelper.writeConfirmButton(out, session, scriptName, "Zero all "+ session.getCustomerLabel()+" Balances");
        }
        // Both branches meet here and hand the translated title, the built output and rpMode to
        // the shared page renderer.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateCaption(session,
                "Zero all " +session.getCustomerLabel()+ " Balances"), out, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "OnlineDatabaseZeroCustomers";
    }
    

}
