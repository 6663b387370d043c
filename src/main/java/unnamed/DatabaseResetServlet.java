/*
 * Lets a level-1 user wipe the database's transactions and, optionally, chosen master tables after
 * re-entering their password and an hourly key. The default mode shows the confirmation form with
 * one checkbox per entity group. Modes 4 and 5 validate, load a reset script from disk, append
 * statements for the ticked groups and run the whole text in one executeUpdate call. SQL errors go
 * to logSqlError, other failures are shown on the session, and the page is rendered with the mode
 * afterwards. readDecryptedFile, used for non-hosted installs, is called unqualified and comes
 * from the class hierarchy above.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Reset Entire Database page.
 */
@WebServlet(name = "OnlineDatabaseReset", urlPatterns = {"/OnlineDatabaseReset", "/OnlineDatabaseReset.jsp"})
public class DatabaseResetServlet extends OnlineDatabaseDownloadServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession usr) {
        ApplicationHelper.checkAccess(request, response, usr, conn);
        // Only access level 1 proceeds; others get a ValidationException before anything is built
        // or read.
        if (usr.getAccessLevel() != 1) {
            throw new ValidationException("Usage not allowed");
        }

        String path;
        QueryResult rs;
        String rpage=ApplicationHelper.getScriptName(request);
        StringBuilder content = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

        switch (rpMode) {
            // Confirmation form
            default:
                // The last argument names the validator defined by the next script, which asks for
                // browser confirmation before the form is submitted.
                ApplicationHelper.beginForm(content, usr, rpage, 5, "validator", "pU.ps." + rpage + ".config_edit_confirm");
                ApplicationHelper.appendHtml(content,"<script>   pU.ps."+rpage+".config_edit_confirm=function(){return confirm('Are you sure of this action? It cannot be reversed afterwards');}</script>");
                ApplicationHelper.appendPasswordInput(content,usr,true,ApplicationHelper.localizeCaption(usr,"Enter your password"), 50,  "name", "Password", "type", "password");    
                ApplicationHelper.appendTextInput(content,usr,"Key","",ApplicationHelper.localizeCaption(usr,"Account Key"),null,true,"maxlength","100","rows","2");
                ApplicationHelper.appendHtml(content,"<div class=\"callout  callout-info center\">"
                        + "          <h2>" + ApplicationHelper.localizeCaption(usr,"Reset your entire database deleting all transactions")  + "</h2>" 
                        + "<br/><p>Tick the entities to reset along side all transactions</p>" 
                        + "</div>");
                // Each row shows the session's current record count for its entity so the user
                // sees what a tick would remove; every box starts unticked.
                ApplicationHelper.appendCheckboxRow(content,usr,"ResetCustomer", "1", "0",  false,  usr.getCustomerCount() + " Records", null);
                ApplicationHelper.appendCheckboxRow(content,usr,"ResetSupplier", "1", "0",  false,  usr.getSupplierCount() + " Records", null );                
                ApplicationHelper.appendCheckboxRow(content,usr,"ResetService", "1", "0",  false,  usr.getServiceCount() + " Records", null );
                ApplicationHelper.appendCheckboxRow(content,usr,"ResetProduct", "1", "0",  false,  usr.getProductCount() + " Records", null );
                ApplicationHelper.appendCheckboxRow(content,usr,"ResetMaterial", "1", "0",  false,  usr.getMaterialCount() + " Records", null );
                ApplicationHelper.appendCheckboxRow(content,usr,"ResetCatClass", "1", "0",  false,  "Item " + usr.getCategoryCount() + "/" + usr.getClassCount()+ " Records", null );   
                ApplicationHelper.appendCheckboxRow(content,usr,"ResetBank", "1", "0",  false,  "Bank Account Records", null );
                ApplicationHelper.appendSubmitButtons(content,usr,rpage, "Reset Database");    
                break;

            // Process confirmed reset
            case 4:
            // Both modes run the reset: password check, key check, script assembly, execution.
            case 5:
                try {
                    String pwd = ApplicationHelper.getRequiredParameter(request, "Password");
                    // Escape the password for use inside a quoted SQL literal
                    String safePwd = pwd == null ? null : pwd.replace("\\", "\\\\").replace("'", "\\'");
                    // The typed password is hashed in SQL with the stored salt `Sa` and compared
                    // to the stored value; a match returns a row.
                    QueryResult rPass = conn.executeQuery("SELECT `UID`  from `users_pw` where `UID`=" + usr.getAccessLevel() + " and `Password`=sha2(concat( sha1(sha1('" + safePwd + "')),`Sa`),256) ");
                    try {
                        // Thrown and caught at once, then rethrown as "Invalid Password", so a
                        // missing row and a failing first() look the same to the user.
                        if (!rPass.first()) {
                            throw new ValidationException("");
                        }
                    } catch (Exception ex) {
                        throw new ValidationException("Invalid Password");
                    }
                    
                    String k = ApplicationHelper.getRequiredParameter(request, "Key");                    
                    if (ApplicationHelper.hostedMode) {
                        // The expected key is the MD5 of the stored client key joined with the
                        // current UTC hour as YYYY-MM-DD-HH, so a key typed at 09:59 UTC stops
                        // matching at 10:00; the hosted error shows that hour.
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
                        // Local installs take the key from the first row of the `key` table with
                        // the same hourly rule.
                        rs = conn.executeQuery("select md5(concat(`Key`,DATE_FORMAT(UTC_TIMESTAMP(), '%Y-%m-%d-%H'))) as `Key` from `key` limit 1");
                        if (!rs.next()) {
                            throw new ValidationException("Configuration error: Client info");
                        }
                        if (k.equals(rs.getString("Key"))) {
                            //Do Nothing                            
                        } else {
                            throw new ValidationException("Invalid Key");
                        }
                    }                    
                    
                    // The flags are read only after both checks pass; each group below is reset
                    // only when its flag equals 1.
                    int rstCst=ApplicationHelper.getFlag(request, "ResetCustomer");
                    int rstSup=ApplicationHelper.getFlag(request, "ResetSupplier");
                    int rstSrv=ApplicationHelper.getFlag(request, "ResetService");
                    int rstPrd=ApplicationHelper.getFlag(request, "ResetProduct");
                    int rstMtl=ApplicationHelper.getFlag(request, "ResetMaterial");
                    int rstPcat=ApplicationHelper.getFlag(request, "ResetCatClass");
                    int rstBnk=ApplicationHelper.getFlag(request, "ResetBank");
                    
                    String strPad = "";                        
                    if (ApplicationHelper.hostedMode) {                        
                        // Hosted installs read a plain script two directories above the client
                        // resource path.
                        path=usr.config.getProperty("ClientResPath") + "/../../db_erprev/reset_account.sql";
                        System.out.println("OnlineDatabaseReset PATH:" + path);
                        strPad =strPad+ ApplicationHelper.readFile(path);
                        // An empty script stops the reset here, before any statement is sent.
                        if (strPad.isEmpty()) {
                            throw new ValidationException("Could not read DB reset info! please contact support");
                        }
                    } else {                        
                        // Local installs read Databases/reset_account.sql under the resource path
                        // through readDecryptedFile, joining the parts with the configured
                        // separator; no emptiness check applies on this path.
                        strPad =strPad+ readDecryptedFile(usr.config.getProperty("ClientResPath") + usr.config.getProperty("pathsep") + "Databases"+usr.config.getProperty("pathsep")+"reset_account.sql", usr.config.getProperty("pathsep"));
                    }

                    // MySQL's NO_AUTO_VALUE_ON_ZERO stores an explicit ID 0 as 0 instead of taking
                    // the next auto-increment number. It must come before the ID-0 inserts that
                    // follow in the same text.
                    String stmt=strPad+" SET SQL_MODE='NO_AUTO_VALUE_ON_ZERO'; ";
                    
                     //Reinsert walking customer if earlier deleted
                    stmt+=" insert into `customers1` set `ID`=0,`Name`=''; ";
                    
                    //Reset the selected entity tables
                    if(rstSrv==1){ stmt+="TRUNCATE `services`;TRUNCATE `services_cust`;";  }
                    // Each ticked item group clears its main table and its _cust companion.
                    if(rstPrd==1){ stmt+="TRUNCATE `products`;TRUNCATE `products_cust`;"; }
                    if(rstMtl==1){ stmt+="TRUNCATE `rawmaterials`;TRUNCATE `rawmaterials_cust`;";   }
                    // Link tables are cleared only when both linked groups are reset: Product plus
                    // Material clears prodrequirements, Product alone keeps it.
                    if(rstPrd==1 && rstMtl==1){ stmt+="TRUNCATE `prodrequirements`;";}
                    if(rstSrv==1 && rstMtl==1){ stmt+="TRUNCATE `servicerequirements`;";}
                    if(rstSrv==1 && rstPrd==1){ stmt+="TRUNCATE `servicerequirementsprod`;";}                    
                    // Categories and classes are reset together and reseeded with ID 0 (Status 0)
                    // and ID 1, all named N/A; INSERT IGNORE skips a row whose key already exists.
                    if (rstPcat==1) {stmt+="TRUNCATE `categories`;INSERT IGNORE INTO `categories` (`CategoryID`,`Status`,`Name`) VALUES (0,0,'N/A');INSERT IGNORE INTO `categories` (`CategoryID`,`Name`) VALUES(1,'N/A');TRUNCATE `class`; INSERT IGNORE INTO `class` (`ClassID`,`Status`,`Name`) VALUES (0,0,'N/A');INSERT IGNORE INTO `class` (`ClassID`,`Name`) VALUES(1,'N/A');";}                    
                    // Two Walk In customers, IDs 0 and 1, are reseeded with matching
                    // customers_cust rows; the ID 0 row relies on the SQL mode set above.
                    if (rstCst==1) {stmt+="TRUNCATE `customers`;TRUNCATE `customers_cust`;INSERT IGNORE INTO `customers` (`ID`, `Title`, `FirstName`,`MiddleName`,`LastName`, `Sex`, `Address`, `State_Region`, `Country`, `CompanyName`, `PhoneNumber`, `MobileNumber`, `Email`, `Website`, `DateReg`, `Photo`, `Status`, `CreditLimit`, `LastTransDate`, `CurrentBal`, `UserID`) VALUES (0, '', 'Walk In','', '', 'M', 'Walk In', 'Walk In', '', 'Walk In', '', '', '', '', UTC_TIMESTAMP(), NULL, 1, 0, NULL, NULL, 1);INSERT IGNORE INTO `customers` (`ID`, `Title`, `FirstName`,`MiddleName`,`LastName`, `Sex`, `Address`, `State_Region`, `Country`, `CompanyName`, `PhoneNumber`, `MobileNumber`, `Email`, `Website`, `DateReg`, `Photo`, `Status`, `CreditLimit`, `LastTransDate`, `CurrentBal`, `UserID`) VALUES (1, '', 'Walk In','', '', 'M', 'Walk In', 'Walk In', '', 'Walk In', '', '', '', '', UTC_TIMESTAMP(), NULL, 1, 0, NULL, NULL, 1);INSERT IGNORE INTO `customers_cust` (`__ID`) VALUES(0);INSERT IGNORE INTO `customers_cust` (`__ID`) VALUES(1);";}
                    // One Anonymous supplier is inserted with its ID left to the table, plus a
                    // suppliers_cust row with __ID 1.
                    if (rstSup==1) {stmt+="TRUNCATE `suppliers`;TRUNCATE `suppliers_cust`;INSERT IGNORE INTO `suppliers` (`ID`,`ContactName`, `Address`, `State_Region`, `Country`, `CompanyName`, `PhoneNumber`, `MobileNumber`, `Email`, `Website`, `DateReg`, `Status`, `LastTransDate`, `SCurrentBal`) VALUES (NULL, 'Anonymous', '', '', NULL, 'Anonymous', NULL, NULL, NULL, NULL, UTC_TIMESTAMP(), 1, NULL, NULL);INSERT IGNORE INTO `suppliers_cust` (`__ID`) VALUES(1);";}
                    // Bank accounts are replaced by a single Default Bank with ID 1.
                    if (rstBnk==1) {stmt+="TRUNCATE `bankacc`;INSERT IGNORE INTO `bankacc` (`ID`, `BankName`, `AccName`, `AccNumber`, `AccType`, `DateTime`) VALUES (1, 'Default Bank', 'Default Bank', '00000000', '', UTC_TIMESTAMP());";}                    
                    
                    // The base script and every appended statement travel as one string in this
                    // single call; the message and log entry below run only if it returns without
                    // throwing.
                    conn.executeUpdate(stmt);

                    usr.showMessage(ApplicationHelper.localize(usr,"Database") + " " + ApplicationHelper.localize(usr,"Reset")  + "  " + ApplicationHelper.localizeCaption(usr,"done"));
                    ApplicationHelper.logActivity(request, usr, conn, ApplicationHelper.localize(usr,"Reseted") + " " + ApplicationHelper.localize(usr,"entire") + " " + ApplicationHelper.localize(usr,"database"));
                } catch (SQLException ex) {
                    // SQL failures go to logSqlError with this servlet's name; any other
                    // exception's message is set as the session error below.
                    ApplicationHelper.logSqlError(conn.getConnection(), ex, usr, this.getServletInfo());
                } catch (Exception ex) {
                    usr.setErrorMessage(ex.getMessage());
                }
                ApplicationHelper.endForm(content, usr, null);
                break;
        }
                
        // Runs for every mode, wrapping the built content under the localized title.
        ApplicationHelper.renderPage(request, response, conn, usr, ApplicationHelper.localizeCaption(usr,"Reset Entire Database"),content,rpMode);         
    }

    @Override
    public String getServletInfo() {
        return "OnlineDatabaseReset";
    }

}
