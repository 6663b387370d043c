/*
 * Reverses one customer journal entry, or shows its details with a confirmation form. renderPage
 * loads the journal through SqlBuilder's revert query and checks its location. When
 * "revertjournal" is posted, it adds the signed amount back to the customer's balance and repairs
 * the LTID/LTType link chain running through invoice, receipts, journals and pvoucher rows. It
 * then archives the row into journals_d and deletes it along with its accounting entries;
 * otherwise it renders an HTML table plus a reason form that posts back here. A
 * "TransactionCommit" attribute of false lets a calling module own the transaction: begin/finish,
 * logging and page output are skipped, and the outcome goes back in the "TransactionSuccess"
 * attribute, with errors rethrown.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Cust_TransRevert6", urlPatterns = {"/Cust_TransRevert6", "/Cust_TransRevert6.jsp"})
public class JournalRevertServlet extends ApplicationServlet {

   @Override
   @SneakyThrows
   public void renderPage(HttpServletRequest hreq, HttpServletResponse hresp, DbConnection db, UserSession session) {
      ApplicationHelper.checkAccess(hreq, hresp, session, db);
      // Cleared only when the request attribute ign_pre_called_amodule is present and true; the
      // result feeds both flag arguments of the privilege check below.
      boolean notPreCalled = true;
      if (ApplicationHelper.hasAttribute(hreq.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.isAttributeTrue(hreq.getAttribute("ign_pre_called_amodule"))) {
         notPreCalled = false;
      }
      ApplicationHelper.checkModulePrivilege(hreq, session, db, "149", notPreCalled, notPreCalled);
      final String scriptname = ApplicationHelper.getScriptName(hreq);
      final String title = "";
      final StringBuilder sb = new StringBuilder();
    // when called from another module, that caller owns the transaction
    boolean commit = true;
    if (ApplicationHelper.hasAttribute(hreq.getAttribute("TransactionCommit"))) {
      commit = ApplicationHelper.isAttributeTrue(hreq.getAttribute("TransactionCommit"));
  }
      try {
         // A non-empty "ID_" parameter overrides "ID".
         int jid = ApplicationHelper.getIntParam(hreq, "ID");
         if (ApplicationHelper.hasValue(ApplicationHelper.getParam(hreq, "ID_")) == true) {
            jid = ApplicationHelper.getIntParam(hreq, "ID_");
         }

         // Passed with the JournalRevertionLimit setting to the revert query builder; zero
         // returned rows raises the "not found or no longer reverseable" error below.
         Map whmap = new HashMap();
         whmap.put("ID", jid + "");
         whmap.put("Editable", "1");
         // LCurrentBal is the signed amount to add back: Type 0 gives +ToGCRate*Amount, any other
         // Type gives the negative. For example, rate 1.5 and Amount 100 give 150 for Type 0 and
         // -150 for Type 1.
         QueryResult qr = db.query("select if(`Type`=0,+(`ToGCRate`*`Amount`) ,-(`ToGCRate`*`Amount`) ) as `LCurrentBal` , " + SqlBuilder.journalRevertQuery(session.getSetting("JournalRevertionLimit"), false, whmap));
         if (db.rowCount(qr) <= 0) throw new ValidationException("Transaction Record not found or no longer reverseable");
         qr.next();
         // User ID 1 may revert a journal from any location; everyone else only from their session
         // location.
         if (qr.getInt("LocationID") != session.getLocationId() && session.getUserId() != 1) throw new ValidationException("The transaction did not occur in your " + session.getLocationLabel() + " ");

         if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(hreq, "revertjournal")) == true) {
        	if(commit) ApplicationHelper.beginTransaction(hreq, db, session);
            String Reason = ApplicationHelper.getParamOrNull(hreq, "Reason");
            if (Reason == null) Reason = "";
            // A reason is mandatory unless the nosavedeleted attribute is present at all.
            if (!ApplicationHelper.hasAttribute(hreq.getAttribute("nosavedeleted")) && Reason.isEmpty()) throw new ValidationException("You did not specify your reason for canceling this transaction");
            final int type = qr.getInt("Type");
            final int custid = qr.getInt("CustomerID");
            int custid_ = custid;

            double LCurrentBal = qr.getDouble("LCurrentBal");
            int LTID = qr.getInt("LTID");
            int LTType = qr.getInt("LTType");
            // The customer's own LTID/LTType is the head of its link chain, while the journal's
            // LTID/LTType (read above) is the link it points to, which must be spliced in where
            // the journal is removed.
            QueryResult qr2 = db.query("SELECT `LTID`,`LTType` from  `customers` where `ID`=" + custid_);
            qr2.next();
            int LTID2 = qr2.getInt("LTID");
            int LTType2 = qr2.getInt("LTType");

            qr2.close();
            if(commit) db.startTransaction();
            // Built before anything is deleted because it reads the journal row still held in qr;
            // it is used only for the log and notification on the commit path.
            String transmsg = ApplicationHelper.getLabel(session, session.getCustomerLabel()) + "-ID: " + custid_ + " " + ApplicationHelper.getLabel(session,"Type") + ": " + (qr.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + " " + ApplicationHelper.getLabel(session, session.fieldLabels[3]) + " ID:" + jid + " " + ApplicationHelper.getLabel(session,"Date") + ": " + qr.getString("DateTime") + " " + ApplicationHelper.getLabel(session,"Amount") + ": " + session.getCurrencyCode() + " " + LCurrentBal + " " + ApplicationHelper.getLabel(session, session.getIssuedByLabel()) + ":" + qr.getString("Issuedby") + " " + ApplicationHelper.getLabel(session, "Notes") + ": " + qr.getString("Remarks");
            // cust account
                  db.execute("update `customers` set `CurrentBal`=`CurrentBal` +(" + LCurrentBal + ") where  `ID`='" + custid + "'");

                  //this reverts a journal associated to a transaction surfacing in the report or reports
                  if (LTID2 == jid && LTType2 == 3) {
                     // it is the original in the chain
                     db.execute("update `customers` set `LTID`='" + LTID + "',`LTType`='" + LTType + "'   where  `ID`='" + custid + "'");
                  } else {
                     // Reached when the customer's head link is not this journal, so the chain is
                     // walked from the head. Example: customer → invoice 5 → journal jid → receipt
                     // 2. Invoice 5's LTID3 equals jid with type 3, so invoice 5 gets the balance
                     // adjustment and is relinked to receipt 2.
                     if (custid_ > 0) {
                        //the customer has related transactions
                        while (LTID2 != 0 && LTType2 != 0) {
                           String tblName = "";
                           // Maps the link type to its table; type 3 is the journals table itself,
                           // so journals can chain to journals.
                           switch (LTType2) {
                              case 1:
                                 tblName = "invoice";
                                 break;
                              case 2:
                                 tblName = "receipts";
                                 break;
                              case 3:
                                 tblName = "journals";
                                 break;
                              case 10:
                                 tblName = "pvoucher";
                                 break;
                           }
                           // Restricted to the same customer so a link cannot step into another
                           // customer's rows.
                           QueryResult qr3 = db.query("select  `LTID`,`LTType` from `" + tblName + "` where `ID`=" + LTID2 + " and `CustomerID`=" + custid_);
                           // A broken link aborts the whole revert; when the caller owns the
                           // transaction, this propagates to it.
                           if (db.rowCount(qr3) <= 0) {
                              throw new ValidationException("Transaction Record(s) in chain not found");
                           }
                           qr3.next();
                           int LTID3 = qr3.getInt("LTID");
                           int LTType3 = qr3.getInt("LTType");
                           qr3.close();
                           // Every row walked before the journal also gets LCurrentBal added to
                           // its CurrentBal, not just the row pointing at the journal.
                           db.execute("update `" + tblName + "` set `CurrentBal`=`CurrentBal`+(" + LCurrentBal + ") where `ID`=" + LTID2 + " and `CustomerID`=" + custid_);
                           // This row points at the journal being removed, so it takes over the
                           // journal's own link, and the walk stops.
                           if (jid == LTID3 && LTType3 == 3) {
                              db.execute("update `" + tblName + "` set `LTID`='" + LTID + "',`LTType`='" + LTType + "'  where `ID`=" + LTID2 + " and `CustomerID`=" + custid_);
                              break;
                           } else {
                              // Advances one link; the loop ends when either value reaches 0.
                              LTID2 = LTID3;
                              LTType2 = LTType3;
                           }
                        }

                     }
                  }
                  // Archiving is skipped when the nosavedeleted attribute is flagged.
                  if (!ApplicationHelper.isAttributeFlagged(hreq.getAttribute("nosavedeleted"))) {
                     db.execute("insert into `journals_d` select * from `journals` where `ID`=" + jid);
                     // Prepends who deleted it and when to the user-given reason.
                     Reason = "  Deleted by: " + session.getUserId() + " on: " + ApplicationHelper.formatDate(session.timeZone, session.getDateFormat()) + " Reason: " + Reason;

                     // Backslashes and single quotes are doubled so the reason stays inside the
                     // quoted SQL literal.
                     db.execute("update `journals_d` set `Remarks`=concat(`Remarks`,' ','" + Reason.replace("\\", "\\\\").replace("'", "''") + "') where `ID`=" + jid);
                  }

                  // Must follow the insert-select above, which reads this row from journals.
                  db.execute("delete from `journals` where `ID`=" + jid);
                  // Removes the accounting entries sourced from this journal, using source code 9
                  // for a Type 1 journal and 10 otherwise.
                  AccountingUtil.deleteJournalBySource(db, session, 0, jid, ((type == 1) ? 9 : 10));
                  
            // Only the transaction owner finishes it, reports a database failure as an error, logs
            // and notifies.
            if(commit){
            //notify user
               ApplicationHelper.finishTransaction(hreq, db, session);
               if (db.isSuccessful() == false) throw new ValidationException(db.getErrorMessage());
               ApplicationHelper.logActivity(hreq, session, db, ApplicationHelper.getLabel(session, "Reverted") + " " + ApplicationHelper.getLabel(session, "Transaction") + ":" + transmsg);
               ApplicationHelper.notifyUsers(session, db, 9, ApplicationHelper.getLabel(session, "Reverted") + " " + ApplicationHelper.getLabel(session, "Transaction") + ":" + transmsg);
               session.addMessage(" Transaction Reverted");
            }
         } else {
            // Display path: title1 holds the phone and title3 the address; title2 and title4 stay
            // empty.
            String title1 = "";
            String title2 = "";
            String title3 = "";
            String title4 = "";
            //custid
            final int custid = qr.getInt("CustomerID");
            QueryResult custs = db.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`" + ",`Address`" + ",`State_Region`" + ",`Country`,`CompanyName`" + ", `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + custid + "'");

            custs.next();

            String customername = custs.getString("CustName");
            String customercompany = custs.getString("CompanyName");
            String location_ = "";
            String custTitle = ApplicationHelper.formatTitle(custs.getString("Title"));

            // Mobile number is preferred; the landline is shown only when the mobile has no text.
            if (ApplicationHelper.hasText(custs.getString("MobileNumber"))) {
               title1 = custs.getString("MobileNumber");
            } else {
               title1 = custs.getString("PhoneNumber");
            }
            title3 = custs.getString("Address") + " " + custs.getString("State_Region") + " " + custs.getString("Country");
            custs.close();

            // When the customer ID matches "0", contact details come instead from the customers1
            // row referenced by CustomerIDA, and the company and title are blanked.
            if (ApplicationHelper.isTypeMatch(custid, "0")) {
               int qr_customerid = qr.getInt("CustomerIDA");

               QueryResult rs = db.query("select * from `customers1`   where  `ID`='" + qr_customerid + "'");
               if (rs.next()) {
                  customername = rs.getString("Name");
                  title1 = rs.getString("Mobile");
                  title3 = rs.getString("Address");
                  customercompany = null;
                  custTitle = "";
               }
               rs.close();
            }

            //output
            ApplicationHelper.appendHtml(sb, "<h3 class=\"underline\">" + ApplicationHelper.translateLabel(session, "Journal Transaction Details") + "</h3>" + "     <table class=\"table table-condensed table-striped\">" + "       <tbody>" + "<tr><td>" + session.getCustomerLabel() + " ID:</td><td>" + qr.getInt("CustomerID") + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateLabel(session, "Phone Number") + ": </td>" + " <td>" + escapeHtml(title1) + "</td></tr>" + "<tr><td>" + session.getNameLabel() + ":</td><td>" + escapeHtml(custTitle) + " " + escapeHtml(customername) + "</td></tr>" + "<tr><td>" + session.getCompanyLabel() + ":</td><td>" + escapeHtml(customercompany) + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateLabel(session, "Address") + ": </td><td>" + escapeHtml(title3) + "</td>" + " </tr>" + "<tr><td>" + ApplicationHelper.translateLabel(session, "Journal ID") + ": </td><td>" + qr.getInt("ID") + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateLabel(session, "Type") + ": </td><td>" + (qr.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + "</td></tr>" + "     <tr><td>" + ApplicationHelper.translateLabel(session, "Date/Time") + ": </td><td>" + ApplicationHelper.formatDateTime(session.timeZone, session.getDateFormat(), qr.getString("DateTime") + " " + qr.getString("DateTime_")) + "</td></tr>" + "<tr><td>" + session.getLocationLabel() + " ID:</td><td>" + qr.getString("LocationID") + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateLabel(session, "Amount") + ": </td>" + "<td>" + session.getCurrencyCode() + " " + ApplicationHelper.formatDecimal(qr.getDouble("Amount"), 2) + "</td></tr>" + "<tr><td>" + session.getIssuedByLabel() + " ID:</td><td>" + qr.getString("Issuedby") + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateLabel(session, "Notes/Remarks") + ": </td><td>" + escapeHtml(qr.getString("Remarks")) + "</td></tr>" + "</tbody>" + "</table>" + "<form  method=\"post\"  action=\"Cust_TransRevert6.jsp\" targetcontainer=\"1\" >");
               // Hidden fields go inside the form opened in the HTML above.
               ApplicationHelper.writeHiddenFields(sb,scriptname,session);
            
            // Submitting posts Reason, revertjournal=1 and the journal ID back to this servlet,
            // which then takes the revert path. A previously sent Reason is re-shown escaped.
            ApplicationHelper.appendHtml(sb, "<p>" + ApplicationHelper.translateLabel(session, "Reason/Purpose for canceling") + ": <textarea    name=\"Reason\" required rows=\"3\" cols=\"20\" >" + (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(hreq, "Reason")) ? escapeHtml(ApplicationHelper.getParamOrNull(hreq, "Reason")) : "") + "</textarea>" + "</p>" + "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>" + "<input  type=\"hidden\" name=\"ID\" value=\"" + jid + "\"/>" + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>" + "</form>");
         }

      } catch (SQLException sqle) {
         // Database errors are logged through the shared handler. Only a calling module that owns
         // the transaction gets them rethrown, after TransactionSuccess is set false.
         ApplicationHelper.handleSqlError(db.getConnection(), sqle, session, getServletInfo());
         if (commit == false) {
        	 hreq.setAttribute("TransactionSuccess", false);
             throw sqle;
        }
      } catch (Exception ex) {
         // Other failures, including ValidationException, become the session error shown on the
         // rendered page, unless the caller owns the transaction.
         session.setError(ex.getMessage());
         if (commit == false) {
        	 hreq.setAttribute("TransactionSuccess", false);
             throw ex;
        }
      }
      // Even after a caught error the page is rendered when this servlet owns the transaction, so
      // the session error is displayed.
      if (commit) {
       ApplicationHelper.renderPage(hreq, hresp, db, session, ApplicationHelper.translateLabel(session, title), sb,0);
      }
      else {
    	hreq.setAttribute("TransactionSuccess", true);
      }
      
   }

   // Returns "" for null and replaces &, <, >, " and ' with entities, e.g. "a<b" becomes "a&lt;b".
   private static String escapeHtml(String s) {
      if (s == null) return "";
      StringBuilder out = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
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
      // Also passed to handleSqlError to identify where an SQL error came from.
      return "Cust_TransRevert6";
   }
}
