/*
 * Lets a level-1 user bring every bank account balance to zero by posting one offsetting
 * transaction per account. Any rpMode other than 4 or 5 shows a confirmation form that asks for
 * the user's password and an hourly key. Modes 4 and 5 check both, then read the accounts with a
 * nonzero balance. Each account is passed through request attributes to the withdrawal servlet or
 * the banked-cash servlet. Failures during processing become the session's error message, and the
 * page is then rendered with the chosen mode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Zeroes all bank account balances through withdrawals and cash lodgments.
 */
@WebServlet(name = "OnlineDatabaseZeroBanks", urlPatterns = {"/OnlineDatabaseZeroBanks", "/OnlineDatabaseZeroBanks.jsp"})
public class BankBalanceZeroServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession usr) {
        ApplicationHelper.checkAccess(request, response, usr, conn);
        // Only access level 1 may continue; everyone else gets a ValidationException before any
        // form is built or query runs.
        if ( usr.getAccessLevel() != 1) {
            throw new ValidationException("Usage not allowed");
        }

        String rpage=ApplicationHelper.getScriptName(request);        
        StringBuilder content = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (rpMode) {
            // Confirmation form
            default:
                // The last argument names the client-side validator defined by the script appended
                // next, which shows a browser confirm dialog before the form is sent.
                ApplicationHelper.beginForm(content, usr, rpage, 5,  "validator", "pU.ps." + rpage + ".config_edit_confirm");                
                ApplicationHelper.appendHtml(content,"<script>   pU.ps."+rpage+".config_edit_confirm=function(){return confirm('Are you sure of this action? It cannot be reversed afterwards');}</script>");
                ApplicationHelper.appendHtml(content,"<div class=\"callout \">          "                        
                         + "<p >Zero all Bank Account Balances using Widthrawal/Cash-Lodgment</p></div>");
                ApplicationHelper.appendPasswordInput(content,usr,true,ApplicationHelper.localizeCaption(usr,"Enter your password"), 50,  "name", "Password", "type", "password");    
                ApplicationHelper.appendTextInput(content,usr,"Key","",ApplicationHelper.localizeCaption(usr,"Account Key"),null,true,"maxlength","100","rows","2");                
                ApplicationHelper.appendSubmitButtons(content,usr,rpage, "Zero All Bank Account Balances");    
                break;

            // Process confirmed request
            case 4:
            // Both modes run the same steps in order: password check, key check, then one
            // offsetting transaction per account.
            case 5:
                try {
                    String pwd = ApplicationHelper.getRequiredParameter(request, "Password");
                    // Escape the password for use inside a quoted SQL literal
                    String safePwd = pwd == null ? null : pwd.replace("\\", "\\\\").replace("'", "\\'");
                    // The typed password is hashed in SQL with the stored salt column `Sa` and
                    // compared to the stored value, so a match returns a row and a mismatch
                    // returns none.
                    QueryResult rPass = conn.executeQuery("SELECT `UID`  from `users_pw` where `UID`=" + usr.getAccessLevel() + " and `Password`=sha2(concat( sha1(sha1('" + safePwd + "')),`Sa`),256) ");
                    try {
                        // The empty-message exception thrown here is caught just below and
                        // replaced, so a missing row and a failing first() both surface as
                        // "Invalid Password."; finally releases the result in either case.
                        if (!rPass.first()) {
                            throw new ValidationException("");
                        }
                    } catch (Exception ex) {
                        throw new ValidationException("Invalid Password.");
                    } finally {
                        rPass.release();
                    }
                    
                    QueryResult rs = null;
                    String k = ApplicationHelper.getRequiredParameter(request, "Key");
                    try {
                    if (ApplicationHelper.hostedMode) {
                        // The expected key is the MD5 of the stored client key joined with the
                        // current UTC hour as YYYY-MM-DD-HH. A key accepted at 14:59 UTC is
                        // therefore rejected from 15:00. The hosted error message also reports
                        // that hour.
                        rs = conn.executeQuery("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d %H') as `Time` from `erprev_posrev`.`clients2` where `ID`=" + usr.getClientId());
                        if (!rs.next()) {
                            throw new ValidationException("Configuration error: Client info");
                        }
                        if (k.equals(rs.getString("Key"))) {
                            //Do Nothing                            
                        } else {
                            throw new ValidationException("Invalid Key. " + rs.getString("Time"));                                
                        }
                    } else {
                        // Outside hosted mode the first row of the local `key` table is used with
                        // the same hourly rule, and the error omits the time.
                        rs = conn.executeQuery("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` from `key` limit 1");
                        if (!rs.next()) {
                            throw new ValidationException("Configuration error: Client info");
                        }
                        if (k.equals(rs.getString("Key"))) {
                            //Do Nothing                            
                        } else {
                            throw new ValidationException("Invalid Key.");
                        }
                    }
                    } finally {
                        // rs is still null if the query itself threw, hence the check before
                        // release.
                        if (rs != null) {
                            rs.release();
                        }
                    }
                    
                    // The query skips accounts already at zero, so they get no transaction.
                    QueryResult rst = conn.executeQuery("select `ID`,`CurrentBal`,`Currency` from `bankacc` where `CurrentBal`!=0");
                    int bkID,bkCur;double bal;
                    while (rst.next()) {
                        bkID=rst.getInt("ID");
                        bal=rst.getDoubleValue("CurrentBal");
                        bkCur=rst.getInt("Currency");
                        
                        // A positive balance is removed by withdrawing all of it: 250.5 becomes a
                        // 250.5 withdrawal.
                        if(bal>0.0) {//Do Withdrawl
                            // One request object carries attributes into every call, so each row
                            // overwrites the shared keys, while keys set only by the other branch
                            // (such as DateDeposited) remain from an earlier row.
                            request.setAttribute("rpMode", 4);            //Insert rep mode
                            request.setAttribute("BankAccID", bkID);     //Parent key name and value                                        
                            request.setAttribute("Amount", bal);
                            request.setAttribute("BankCurrency", bkCur);
                            request.setAttribute("DateWithDrawn", ApplicationHelper.currentDateTime());
                            request.setAttribute("RefNo", "Zeroed Account");
                            request.setAttribute("Beneficiary", "Zeroed Account");
                            // The called servlet writes into a fresh BufferedResponse, so its page
                            // output is not sent to the user.
                            invokeServletQuietly(request, new BufferedResponse(), conn,usr,"/Fin_BankWithdrawReg.jsp", BankWithdrawRegServlet.class);  
                        }else{//Deposit
                            // A negative balance is cleared by depositing its absolute value: -80
                            // becomes an 80 deposit.
                            bal=bal*-1.0;
                            request.setAttribute("rpMode", 4);            //Insert rep mode
                            request.setAttribute("BankAccID", bkID);     //Parent key name and value                                        
                            request.setAttribute("Amount", bal);
                            request.setAttribute("BankCurrency", bkCur);
                            request.setAttribute("DateDeposited", ApplicationHelper.currentDateTime());
                            request.setAttribute("RefNo", "Zeroed Account");
                            request.setAttribute("BankBranch","N/A");
                            request.setAttribute("Depositor", "Zeroed Account");
                            request.setAttribute("FundSource", "1");
                            invokeServletQuietly(request, new BufferedResponse(), conn,usr,"/Fin_BankedCashReg.jsp", BankedCashRegServlet.class);
                        }
                    }
                    rst.release();
                    // Reached only after every row was handed on; if any earlier step threw, the
                    // confirmation and the activity log entry are skipped.
                    usr.showMessage(ApplicationHelper.localize(usr,"Zero") + " "  + ApplicationHelper.localize(usr,"all") + " Bank Account Balances  " + ApplicationHelper.localizeCaption(usr,"done"));
                    ApplicationHelper.logActivity(request, usr, conn, ApplicationHelper.localize(usr,"Zero") + " "  + ApplicationHelper.localize(usr,"all") + " Bank Account Balances");
                } catch (Exception ex) {
                    // Every exception above, including a failed password or key check, ends here
                    // as a session message instead of propagating.
                    usr.setErrorMessage(ex.getMessage());
                }
                ApplicationHelper.endForm(content, usr, null);
                break;
        }        
        // Runs for every mode, wrapping whatever content was built above under the localized page
        // title.
        ApplicationHelper.renderPage(request, response, conn, usr, ApplicationHelper.localizeCaption(usr,"Zero All Bank Account Balances"),content,rpMode);      
    }

    @Override
    public String getServletInfo() {
        // Same name as the one in the @WebServlet mapping.
        return "OnlineDatabaseZeroBanks";
    }
}
