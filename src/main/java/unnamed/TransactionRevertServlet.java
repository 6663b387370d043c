/*
 * Shows one products invoice for confirmation and, on a posted reason, deletes it with its service
 * and product lines. renderPage checks access and the module privilege, loads the invoice row
 * through the invoice list query and checks its location before choosing a branch. Without the
 * revertinvoice parameter it renders a details table and a form that posts back with
 * revertinvoice, ID and Reason; with it, it deletes the rows and logs the activity. The request
 * attribute TransactionCommit, when set false, skips beginning and committing transactions,
 * logging and page rendering, rethrows failures and reports the outcome in the TransactionSuccess
 * attribute.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Both URL patterns reach this servlet; the confirmation form posts to the .jsp one.
 */
@WebServlet(name = "Cust_TransRevert2", urlPatterns = { "/Cust_TransRevert2", "/Cust_TransRevert2.jsp"})
public class TransactionRevertServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request,response,session,db);
        // Access is enforced by default; only an ign_pre_called_amodule attribute that is both set
        // and true passes false for both privilege flags.
        boolean enforceAccess = true;
        if (ApplicationHelper.isSet(request.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.asBoolean(request.getAttribute("ign_pre_called_amodule"))) {
            enforceAccess = false;
        }
        ApplicationHelper.checkModulesPrivilege(request,session,db,"149",enforceAccess,enforceAccess);
        String scriptName = ApplicationHelper.getScriptName(request);
        String headerTitle = "";
        StringBuilder html = new StringBuilder();
        // Only an explicitly set TransactionCommit attribute can clear this; it governs the
        // transaction calls, logging, rendering and whether exceptions are rethrown.
        boolean commit = true;
        if (ApplicationHelper.isSet((request.getAttribute("TransactionCommit")))) {
            commit =  ApplicationHelper.asBoolean( request.getAttribute("TransactionCommit"));
        }
        try{
            // A non-empty ID_ parameter overrides ID, so ID=12 with ID_=15 reverts invoice 15.
            int   invoiceid =  ApplicationHelper.getIntParam(request,"ID");
            if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request,"ID_"))) {
                invoiceid =  ApplicationHelper.getIntParam(request,"ID_");
            }

            // The raw Map carries the invoice ID and Editable=1 into the query builder.
            Map hashUrlParams = new HashMap();
            hashUrlParams.put("ID",invoiceid+"");hashUrlParams.put("Editable","1");

            // The builder supplies the rest of the select after the computed Amount column, so
            // Total 100, Vat 15 and ToGCRate 2 give Amount 230; the InvoiceRevertionLimit setting
            // is passed in, and an ID the query does not return ends in the error below.
            QueryResult rs = db.query("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , "+ SqlBuilder.pInvoiceListQuery(session.getSetting("InvoiceRevertionLimit"),false, hashUrlParams));

            if (db.countRows(rs) <= 0) {
                throw new ValidationException("Transaction Record not found or no longer reverseable");
            }
            // Moves to the first row; every later read of LocationID, CustomerID, DateTime and the
            // rest relies on it.
            rs.next();
            // check location
            if(rs.getInt("LocationID") != session.getLocationId() && session.getZoneAccess()!=1){
                throw new ValidationException("The transaction did not occur in your "+session.getLocationLabel()+" ");
            }

            if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request,"revertinvoice"))) {
                // perform revert
                if (commit) {
                    ApplicationHelper.beginTransaction(request,db,session); // begin transaction
                }

                // A missing Reason becomes an empty string; the reason is required unless the
                // nosavedeleted attribute is set.
                String cancelreason = ApplicationHelper.getParamOrNull(request,"Reason"); if (cancelreason == null) {cancelreason = "";}
                if (!ApplicationHelper.isSet(request.getAttribute("nosavedeleted")) && cancelreason.isEmpty()) {
                    throw new ValidationException("You did not specify your reason for canceling this transaction");
                }
                // CustomerID and Amount are read now because rs is released and reused for the
                // line-item queries below.
                int  customerId = rs.getInt("CustomerID");
                double invoicetotal= rs.readDouble("Amount");
                /// invoice is the total amount   to be reverted
                if (commit) {
                    db.startTransaction();
                }
                StringBuilder  activitystrbuild= new StringBuilder();
                // The activity text is built while the invoice row is still open, using
                // transactionTypeNames[4] for the type label and the row's date, user and notes.
                activitystrbuild.append(ApplicationHelper.translate(session,session.getCustomerLabel())).append("-ID:").append(customerId).append(" ") .append(ApplicationHelper.translate(session,"Type")).append(": ").append(ApplicationHelper.translate(session,session.transactionTypeNames[4])) .append(" ID:").append(invoiceid)
                        .append(" ").append(ApplicationHelper.translate(session,"Date")).append(": ").append(rs.getString("DateTime") )
                        .append(" ").append(ApplicationHelper.translate(session,"Amount")).append(": ").append(session.getCurrencySymbol())
                        .append(" ").append(invoicetotal).append(" ").append(ApplicationHelper.translate(session, session.getUserLabel()))
                        .append(": ").append(rs.getString("UserID")).append(" ").append(ApplicationHelper.translate(session,"Notes"))
                        .append(": ").append(rs.getString("Notes")).append(" ").append(ApplicationHelper.translate(session,"Reason"))
                        .append(": ").append(cancelreason);

                String activitystr = activitystrbuild.toString();
                // Released before rs is reassigned to the next query.
                rs.release();
                // services
                rs = db.query("select * from `servicesitemsp` where `PInvoiceID`="+invoiceid);
                // The delete runs only when the preceding select found at least one service line.
                if (db.countRows(rs)>0) { db.execute("delete from `servicesitemsp` where `PInvoiceID`="+invoiceid);}
                rs.release();

                // products
                rs = db.query("select `StockID`,`Qty` from `productsitemsp`,`invoicep` where `productsitemsp`.`PInvoiceID`=`invoicep`.`ID` " +
                        "and `productsitemsp`.`PInvoiceID`="+invoiceid);
                // This select joins with invoicep, so it has to run before the invoicep row is
                // deleted; only its row count decides the delete.
                if (db.countRows(rs)>0) {  db.execute("delete from `productsitemsp` where `PInvoiceID`="+invoiceid);    }
                rs.release();

                // remove invoice from products invoice main table
                db.execute("delete from `invoicep` where `ID`="+invoiceid);
                // The invoicep_cust row, keyed by __ID, is removed unless nosavedeleted is set.
                if (!ApplicationHelper.isSet(request.getAttribute("nosavedeleted"))) {
                    db.execute("delete from `invoicep_cust` where `__ID`="+invoiceid);
                }

                if (commit) {
                    ApplicationHelper.commitTransaction(request,db,session); // commit transaction
                    // A failed commit becomes a ValidationException carrying the last database
                    // error, which the generic catch turns into a session error message.
                    if (!db.isCommitted()) {throw new ValidationException(db.getLastError()) ;}
                }

                // log activity
                if (commit) {
                    // Logging and the success message happen only in commit mode.
                    ApplicationHelper.logActivity(request,session,db,ApplicationHelper.translate(session,"Reverted")+" "+ApplicationHelper.translate(session,"Transaction")+":"+activitystr);
                    session.addMessage("Reverted Transaction");
                }
            } else {
                // confirmation
                String deltype = "";String accountname= "";  String accountid="";  String accountmobile = "", accountaddress="";
                int  customerId = rs.getInt("CustomerID");
                // Customer details are looked up by the invoice's CustomerID for the confirmation
                // table.
                QueryResult customerRs = db.query("" +
                        " select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`," +
                        "`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  " +
                        "`ID`='"+customerId+"'");

                customerRs.next(); accountname= customerRs.getString("CustName"); // name of customer
                String  companyName = customerRs.getString("CompanyName");
                String  email = "";
                String title = ApplicationHelper.formatTitle(customerRs.getString("Title"));
                // The mobile number is preferred; the phone number fills in when it is blank.
                if (ApplicationHelper.isNotBlank(customerRs.getString("MobileNumber"))) {
                    accountmobile = customerRs.getString("MobileNumber");
                } else {
                    accountmobile = customerRs.getString("PhoneNumber");
                }
                accountaddress = customerRs.getString("Address")+" "+customerRs.getString("State_Region")+" "+customerRs.getString("Country");
                customerRs.release();
                // When the customer ID matches "0", details come from customers1 via CustomerIDA,
                // replacing name, mobile and address and clearing company and title; with no
                // matching row the earlier values stay.
                if (ApplicationHelper.matchesId(customerId,"0")) {
                    int  altCustomerId = rs.getInt("CustomerIDA");
                    customerRs = db.query( "" +
                            "select * from `customers1`   where  " +
                            "`ID`='"+altCustomerId+"'");
                    if (customerRs.next()) {
                        accountname = customerRs.getString("Name");
                        accountmobile = customerRs.getString("Mobile");
                        accountaddress = customerRs.getString("Address");
                        companyName = "";
                        title = "";
                    }
                    customerRs.release();
                }

                // Values taken from the database are escaped with escapeHtml, while labels and
                // numeric IDs are inserted as they are; rs stays open because the table reads
                // several invoice columns.
                ApplicationHelper.appendHtml(html, "<h3 class=\"underline\">"+ session.getTransactionLabel()+"  Transaction Details</h3>" +
                        "<table class=\"table table-condensed table-striped\">" +
                        "       <tbody>" +
                        "<tr><td>"+ session.getCustomerLabel()+" ID:</td><td>"+ rs.getInt("CustomerID") +"</td></tr>" +
                        "<tr><td>"+ ApplicationHelper.translateLabel(session,"Phone Number")+": </td> <td>"+ escapeHtml(accountmobile) +"</td></tr>" +
                        "<tr><td>"+ session.getNameLabel()+":</td><td>"+escapeHtml(title) +" "+escapeHtml(accountname)+"</td></tr>" +
                        "<tr><td>"+ session.getCompanyLabel()+":</td><td>"+escapeHtml(companyName)+"</td></tr>" +
                        "<tr><td>"+ ApplicationHelper.translateLabel( session,"Address")+": </td><td>"+ escapeHtml(accountaddress) +"</td> </tr>" +
                        "<tr><td>"+ session.getTransactionLabel()+" ID:</td><td>"+ rs.getInt("ID") +"</td></tr>" +
                        "     <tr><td>"+ ApplicationHelper.translateLabel( session,"Date/Time")+": </td><td>"+ ApplicationHelper.formatDateTime(session.dateFormat,session.getTimeZone(),rs.getString("DateTime")) +"</td></tr>" +
                        "<tr><td>"+ session.getLocationLabel()+" ID:</td><td>"+ rs.getString("LocationID") +"</td></tr>" +

                        "<tr><td>"+ ApplicationHelper.translateLabel( session,"Amount")+": </td><td>"+ session.getCurrencySymbol()+" " + ApplicationHelper.formatMoney(rs.readDouble("Amount"),2) +"</td></tr>" +
                        "<tr><td>"+ session.getUserLabel()+" ID:</td><td>"+ rs.getString("UserID") +"</td></tr>" +
                        "<tr><td>"+ ApplicationHelper.translateLabel( session,"Notes/Remarks")+": </td><td>"+ escapeHtml(rs.getString("Notes")) +"</td></tr>" +
                        "</tbody>" +
                        "</table>"+
                        "<form  method=\"post\"   action=\"Cust_TransRevert2.jsp\" targetcontainer=\"1\" >" );
                // Released only after the last invoice column has been read.
                rs.release();
                // Adds the hidden script-name field inside the form opened above.
                ApplicationHelper.appendHiddenScriptName(html, scriptName,session);
                // The textarea refills any previously posted Reason, escaped; the hidden
                // revertinvoice=1 and ID make the next post take the delete branch for the same
                // invoice.
                ApplicationHelper.appendHtml(html,      "<p>"+ApplicationHelper.translateLabel(session,"Reason/Purpose for canceling")+": <textarea    name=\"Reason\" required  rows=\"3\" cols=\"20\" >"+(ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request,"Reason"))?escapeHtml(ApplicationHelper.getParamOrNull(request,"Reason")):"" )+"</textarea></p>" +
                        "<input  type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>" +
                        "<input  type=\"hidden\" name=\"ID\" value=\""+invoiceid+"\"/>" +
                        "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>" +
                        "</form>" );

            }
        } catch(SQLException e) {
            // SQL failures are logged with the last query; in commit mode they are swallowed and
            // the page renders whatever html was built, otherwise TransactionSuccess is set false
            // and the exception is rethrown to the caller.
            ApplicationHelper.logError(db.getLastQuery(),e,session,getServletInfo());
            if (!commit  ) {
                request.setAttribute("TransactionSuccess", false);
                throw e;
            }
        } catch(Exception e) {
            // Other exceptions, such as the ValidationException messages above, become a session
            // error message, with the same rethrow rule.
            session.addErrorMessage(e.getMessage());
            if (!commit  ) {
                request.setAttribute("TransactionSuccess", false);
                throw e;
            }
        }
        // In commit mode the page renders with an empty translated title; otherwise reaching this
        // point means no exception occurred, so success is reported.
        if (commit) {
            ApplicationHelper.renderPage(request,response,db,session,ApplicationHelper.translateLabel(session,""), html,0);
        } else {
            request.setAttribute("TransactionSuccess", true);
        }
    }

    // Returns an empty string for null and replaces the five HTML-special characters, so a<b & "c"
    // becomes a&lt;b &amp; &quot;c&quot;.
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    @Override
    public String getServletInfo() {
        // This name is also passed to logError when an SQL failure is logged.
        return "Cust_TransRevert2";
    }
}
