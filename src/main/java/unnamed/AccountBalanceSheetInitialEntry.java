/*
 * Serves a web form for entering opening balance-sheet amounts and posts them as one journal with
 * one line per account. With no mode, or a mode it doesn't handle, it builds a form with one
 * amount input per account for 17 account types, grouped into debit and credit sides, plus a
 * script that adds up both sides in the browser. In mode 4 or 5 it reads the same inputs back and
 * checks that both sides balance. Inside one transaction it then writes a journal header and one
 * detail row per non-zero amount. The input name prefixes, the account type numbers and the debit
 * or credit side must match across the form, the sumEntered calls and the posting loops.
 */
package unnamed;

import java.math.BigDecimal;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Balance-Sheet Opening Entries
 */
@WebServlet(name = "Account_BalanceSheetInitialEntry", urlPatterns = {
    "/Account_BalanceSheetInitialEntry", "/Account_BalanceSheetInitialEntry.jsp"
})
public class AccountBalanceSheetInitialEntry extends AccountingUtil {

  // Every mode runs the access checks first and ends in ApplicationHelper.renderPage, which gets
  // the built buffer and the mode; the mode chooses between the empty page, posting and the entry
  // form.
  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response,
      DbConnection dbConnection, UserSession userSession) {
    // General session access check; script-level access is checked next under code "515".
    ApplicationHelper.checkAccess(request, response, userSession, dbConnection);

    //check access to script
    ApplicationHelper.checkAccess(request, userSession, dbConnection, "515", true);

    // The script name is used in element ids and in the client namespace pU.ps.<ids>, so the
    // inline calctotals function and the onchange handlers point at the same object.
    String ids = ApplicationHelper.getScriptName(request);
    final StringBuilder buff = new StringBuilder();

    //rendering page mode
    int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
    // rpMode is read as an int parameter, so a request without rpMode takes the default branch and
    // gets the entry form.
    switch (rpMode) {
      // Modes 1 to 3 add nothing to the buffer and fall straight to break, so only the shared
      // renderPage call at the end runs, with an empty body.
      case 1:
      case 2:

      case 3:
        break;

      case 4: //post the opening entries
      case 5:
        // Any failure between here and commit is turned into a logged error or a user message by
        // the catches below, and the footer is still appended.
        try {
          // Settings are loaded before any parameter parsing and saved again just before commit.
          ApplicationHelper.loadSettings(request, dbConnection, userSession);

          // The date goes into both the journal description and the ValueDate column and is tagged
          // on each detail line.
          String date = ApplicationHelper.getDateIfPresent(request, userSession, "Date");
          // TotalAsset and TotalLE come from the read-only total fields filled in by the page's
          // calctotals script, not from the server's own sums.
          double totasset = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "TotalAsset"));
          // aLE is the client-side liabilities-and-equity total, compared with totasset below.
          double aLE = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "TotalLE"));
          // Debit side, with the same prefixes and types the form marks with class assum. For
          // example, bank 1000 plus receivables 500 gives 1500.
          BigDecimal debits = sumEntered(request, dbConnection, "A_6_", 6).add(sumEntered(request, dbConnection, "A_4_", 4))
              .add(sumEntered(request, dbConnection, "A_2_", 2)).add(sumEntered(request, dbConnection, "A_5_", 5))
              .add(sumEntered(request, dbConnection, "A_1_", 1)).add(sumEntered(request, dbConnection, "A_25_", 25))
              .add(sumEntered(request, dbConnection, "NCA_3_", 3)).add(sumEntered(request, dbConnection, "CE_19_", 19))
              .add(sumEntered(request, dbConnection, "CE_22_", 22));
          // Credit side, with the same prefixes and types the form marks with class lesum,
          // including types 15 and 24, which appear within the assets section. For example,
          // payables 300 plus type-12 equity 1200 gives 1500.
          BigDecimal credits = sumEntered(request, dbConnection, "AD_15_", 15).add(sumEntered(request, dbConnection, "AD_24_", 24))
              .add(sumEntered(request, dbConnection, "CL_8_", 8)).add(sumEntered(request, dbConnection, "LP_7_", 7))
              .add(sumEntered(request, dbConnection, "NCL_9_", 9)).add(sumEntered(request, dbConnection, "E_12_", 12))
              .add(sumEntered(request, dbConnection, "E_16_", 16)).add(sumEntered(request, dbConnection, "E_23_", 23));
          // Both checks must pass: the two client totals must be equal as doubles, and the server
          // sums must be equal under BigDecimal.compareTo, which ignores scale, so 1500.0 and
          // 1500.00 match. In the example, 1500 against 1500 passes.
          if (totasset != aLE || debits.compareTo(credits) != 0) {
            // The exception is caught by the generic handler, so the user sees only this message
            // and nothing is written to the database.
            throw new ValidationException("Total Assets must be equal to Total Liability and Equity");
          }
          // The header amount is replaced with the server-side debit total, so the stored
          // TransactionAmount comes from the per-account inputs, not the client total field; in
          // the example it becomes 1500.0.
          totasset = debits.doubleValue();

          // The header insert, every detail line and the settings save share this transaction;
          // they become permanent only if commitTransaction succeeds.
          dbConnection.beginTransaction();
          //insert journal headers
          dbConnection.executeUpdate("insert into `account_journal` set `ID`=seq_next_val('account_journal')"
              + ",`TransactionAmount`='" + totasset + "'"
              + ",`Description`='Opening Balance as at: " + escapeLiteral(date) + "'"
              + ",`ValueDate`='" + escapeLiteral(date) + "'"
              + ",`DateTimeEntry`=UTC_TIMESTAMP()");
          // The new header's id links every detail row added below; it must be read right after
          // the header insert, before any other insert.
          int journalID = dbConnection.getLastInsertId();
          //insert journal details
          //1. Bank and Cash Accounts (debit)
          QueryResult rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=6");
          // Each loop here reads the same parameter name the form built for this type: prefix plus
          // account ID. If a prefix changes in only one place, that account's amount reads as
          // whatever parseAmount gives for a missing value.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "A_6_" + rs.getString("ID")));
            // Amounts that parse to zero produce no detail row, so accounts left blank or set to 0
            // have no journal line.
            if (amt != 0) {
              // The sixth argument is 0 for the types summed into debits and 1 for the types
              // summed into credits; the remaining arguments are the same for every line.
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          //2. Receivables (debit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=4");
          // Same pattern for type 4 with prefix A_4_, on the debit side.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "A_4_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          // 3. Current Assets (debit) 
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=2");
          // Same pattern for type 2 with prefix A_2_, on the debit side.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "A_2_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          // 4. Prepayments (debit) 
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=5");
          // Same pattern for type 5 with prefix A_5_, on the debit side.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "A_5_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          // 5. Fixed Assets (debit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=1");
          // Same pattern for type 1 with prefix A_1_, on the debit side.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "A_1_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          // 6. account type 15 (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=15");
          // Type 15 uses prefix AD_15_, is posted with side flag 1 and is counted in credits, even
          // though the form shows it within the assets section.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "AD_15_" + rs.getString("ID")));
            if (amt != 0) {
              // Side flag 1 here matches its place in the credits sum above.
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 7. Intangible Assets (debit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=25");
          // Same pattern for type 25 with prefix A_25_, on the debit side.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "A_25_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          // 8. account type 24 (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=24");
          // Type 24 uses prefix AD_24_ and side flag 1, like type 15.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "AD_24_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 9. Non-current Assets (debit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=3");
          // Type 3 uses prefix NCA_3_ and is posted on the debit side.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "NCA_3_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          // 10. Current Liabilities (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=8");
          // Liability types 8, 7 and 9 use prefixes CL_, LP_ and NCL_ and side flag 1.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "CL_8_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 11. Payables (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=7");
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "LP_7_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 12. Non-current Liabilities (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=9");
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "NCL_9_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 13. equity, account type 12 (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=12");
          // Equity types 12, 16 and 23 use the E_ prefix and side flag 1.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "E_12_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 14. equity, account type 16 (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=16");
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "E_16_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 15. equity, account type 23 (credit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=23");
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "E_23_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 1, amt, date);
            }
          }
          // 16. equity, account type 19 (debit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=19");
          // Types 19 and 22 use the CE_ prefix and side flag 0, and are summed into debits even
          // though the form shows them under EQUITY.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "CE_19_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }
          // 17. equity, account type 22 (debit)
          rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=22");
          // Last posting loop; after it, every non-zero input from every section has a detail row
          // under journalID.
          while (rs.next()) {
            double amt = ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, "CE_22_" + rs.getString("ID")));
            if (amt != 0) {
              addJournalEntry(dbConnection, userSession, journalID, rs.getInt("ID"), 1, 0, amt, date);
            }
          }

          //update parameters
          ApplicationHelper.saveSettings(request, dbConnection, userSession);

          // A false return from commitTransaction means the commit failed; the activity log and
          // the success message are written only after a successful commit.
          if (dbConnection.commitTransaction()) {
            //logged posting.
            ApplicationHelper.logActivity(request, userSession, dbConnection,
                    ApplicationHelper.translate(userSession, "Posted") + " "
                    + ApplicationHelper.translate(userSession, "Balance-Sheet Opening Entries")
                    + " for : " + date);

            // The success message is built from the raw date string, while the activity log text
            // above is translated.
            userSession.addMessage("Balance-Sheet Opening Entries for : " + date + " posted");
          } else {
            // Turns a failed commit into a ValidationException, so the generic catch shows the
            // connection's last error to the user.
            throw new ValidationException(dbConnection.getLastError());
          }

        } catch (SQLException ex) {
          // SQL failures are logged with the last query text and the servlet name from
          // getServletInfo; no message is added to the session here.
          ApplicationHelper.logError(dbConnection.getLastQuery(), ex, userSession, getServletInfo());
        } catch (Exception ex) {
          //simple trapping and displaying of exception message. no trace wanted.
          userSession.addError(ex.getMessage());
        }
        //finish HTML page
        ApplicationHelper.appendFooter(buff, userSession, null);

        // The footer is appended whether posting succeeded or failed, and the page is rendered
        // with the messages or errors the session has collected.
        break;
      // Any mode not listed above builds the entry form.
      default:
        //form posts back in save mode.
        ApplicationHelper.writeHeader(buff, userSession, ids, new String[]{"rpMode", "4"});
        //opening balance date
        ApplicationHelper.writeDateField(buff, userSession, "Date", "-1", "", ApplicationHelper.translateLabel(userSession, "Date"), true);
        // The row loops below reuse one QueryResult variable, reassigning it per account type.
        Object qs = null;

        //Assets
        ApplicationHelper.appendHtml(buff, "<div  class=\"scrolldiv table-responsive\">"
            + "<table class=\"table table-condensed table-striped table-hover\" >"
            + "<tbody>");
        // Asset section: each account row gets an input named prefix plus account ID, matching the
        // names read back in posting mode.
        ApplicationHelper.appendHtml(buff, "<tr><td colspan='2'>" + ApplicationHelper.translateLabel(userSession, "ASSETS") + ": </td></tr>");
        // 1. Bank and Cash Accounts (debit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Bank and Cash Accounts") + ": </td></tr>");
        // Types 6, 4, 2, 5 and 1 produce assum inputs, the ones calctotals adds into TotalAsset.
        QueryResult rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=6");
        // Account names and codes are HTML-escaped before output; the ID goes into the input name
        // unescaped.
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"A_6_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 2. Receivables (debit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Receivables") + ": </td></tr>");
        // Type 4 rows, assum class, prefix A_4_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=4");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"A_4_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 3. Current Assets (debit)        
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Current Assets") + ": </td></tr>");
        // Type 2 rows, assum class, prefix A_2_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=2");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"A_2_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 4. Prepayments (debit) 
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Prepayments") + ": </td></tr>");
        // Type 5 rows, assum class, prefix A_5_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=5");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"A_5_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 5. Fixed Assets (debit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Fixed Assets") + ": </td></tr>");
        // Type 1 rows, assum class, prefix A_1_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=1");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"A_1_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 6. account type 15 (credit)
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=15");
        // Type 15 rows have no heading and use class lesum, so the browser adds them into TotalLE,
        // matching the server, which sums them into credits.
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td class='in40'>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"AD_15_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 7. Intangible Assets (debit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Intangible Assets") + ": </td></tr>");
        // Type 25 rows, assum class, prefix A_25_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=25");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"A_25_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 8. account type 24 (credit)
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=24");
        // Type 24 rows also use class lesum and have no heading, like type 15.
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td class='in40'>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"AD_24_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 9. Non-current Assets (debit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Non-current Assets") + ": </td></tr>");
        // Type 3 rows, assum class, prefix NCA_3_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=3");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"NCA_3_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        //blank row
        ApplicationHelper.appendHtml(buff, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        //total asset
        ApplicationHelper.appendHtml(buff, "<tr><td class=''>" + ApplicationHelper.translateLabel(userSession, "Total ASSETS") + ": </td>"
            + "<td class='bold bold2'>" + userSession.getCurrencySymbol() + "<input id=\"" + ids + "TotalAsset\" name=\"TotalAsset\" readonly /></td></tr>");
        // The readonly TotalAsset field above is posted back and checked against TotalLE in
        // posting mode.
        ApplicationHelper.appendHtml(buff, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        // Liabilities section: every input uses class lesum.
        ApplicationHelper.appendHtml(buff, "<tr><td colspan='2'>" + ApplicationHelper.translateLabel(userSession, "LIABILITIES") + ": </td></tr>");
        // 10. Current Liabilities (credit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Current Liabilities") + ": </td></tr>");
        // Type 8 rows, prefix CL_8_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=8");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"CL_8_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 11. Payables (credit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Payables") + ": </td></tr>");
        // Type 7 rows, prefix LP_7_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=7");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"LP_7_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 12. Non-current Liabilities (credit)
        ApplicationHelper.appendHtml(buff, "<tr><td class='in20' colspan='2'>" + ApplicationHelper.translateLabel(userSession, "Non-current Liabilities") + ": </td></tr>");
        // Type 9 rows, prefix NCL_9_.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=9");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in60'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"NCL_9_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 13. equity, account type 12 (credit)
        ApplicationHelper.appendHtml(buff, "<tr><td colspan='2'>" + ApplicationHelper.translateLabel(userSession, "EQUITY") + ": </td></tr>");
        // Equity types 12, 16 and 23 use class lesum, matching the credits sum.
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=12");
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in40'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"E_12_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 14. equity, account type 16 (credit)
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=16");
        // Type 16 rows, prefix E_16_.
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in40'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"E_16_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 15. equity, account type 23 (credit)
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=23");
        // Type 23 rows, prefix E_23_.
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in40'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td>" + userSession.getCurrencySymbol() + "<input class='lesum' name=\"E_23_" + rs.getString("ID") + "\" onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 16. equity, account type 19 (debit)
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=19");
        // Types 19 and 22 appear under EQUITY but use class assum, so they count toward
        // TotalAsset, matching their place in the debits sum.
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in40'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td class='in40'>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"CE_19_" + rs.getString("ID") + "\"  onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        // 17. equity, account type 22 (debit)
        rs = dbConnection.executeQuery("SELECT `ID`,`Code`,`Name` FROM `accounts` where `AccountType`=22");
        // Type 22 rows, prefix CE_22_, assum class.
        while (rs.next()) {
          ApplicationHelper.appendHtml(buff, "<tr>"
              + "<td class='in40'>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + " - " + ApplicationHelper.escapeHtml(rs.getString("Code")) + "</td>"
              + "<td class='in40'>" + userSession.getCurrencySymbol() + "<input class='assum' name=\"CE_22_" + rs.getString("ID") + "\"  onchange=\"pU.ps." + ids + ".calctotals()\" /></td>"
              + "</tr>");
        }
        //blank row
        ApplicationHelper.appendHtml(buff, "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>");
        //total liabilities and equity
        ApplicationHelper.appendHtml(buff, "<tr><td class=''>" + ApplicationHelper.translateLabel(userSession, "Total LIABILITIES and EQUITY") + ": </td>"
            + "<td class='bold bold2'>" + userSession.getCurrencySymbol() + "<input id=\"" + ids + "TotalLE\" name=\"TotalLE\" readonly /></td></tr>");
        // Closes the table; both readonly totals are inside the form, so they are posted along
        // with the amounts.
        ApplicationHelper.appendHtml(buff, "</tbody></table></div>");
        //close last result set
        rs.close();

        //script that sums the asset and the liability/equity inputs.
        ApplicationHelper.appendHtml(buff, "<script type=\"text/javascript\"> pU.ps." + ids + ".calctotals=function()\n"
            + "{\n"
            + " var TotalAsset=0;"
            + "$('input.assum').each(function(){TotalAsset+=filter2($(this).val());});"
            + " var TotalLE=0;"
            + "$('input.lesum').each(function(){TotalLE+=filter2($(this).val());});"
            + " $('#" + ids + "TotalAsset').val(format(TotalAsset));"
            + " $('#" + ids + "TotalLE').val(format(TotalLE));"
            + "};\n"
            + "</script> \n");

        // Adds the page's standard script block for this script name after the calctotals
        // definition.
        ApplicationHelper.writeScriptBlock(buff, userSession, ids);
        // The default branch leaves rpMode unchanged, so the shared render call gets the original
        // mode value.
        break;
    }
    // Shared by every branch: renders the translated title and whatever the branch put in buff.
    ApplicationHelper.renderPage(request, response, dbConnection, userSession,
        ApplicationHelper.translateLabel(userSession, "Balance-Sheet Opening Entries"),
        buff, rpMode);
  }

  // Adds up the posted amounts for every account of one type by querying its IDs and reading the
  // parameter prefix plus ID. It returns ZERO when the type has no accounts.
  // BigDecimal.valueOf(double) goes through the double's shortest string form, so 100.5 plus 20
  // gives exactly 120.5. It reads the same parameters as the posting loops, so the balance check
  // and the posted lines use the same values.
  private static BigDecimal sumEntered(HttpServletRequest request, DbConnection dbConnection, String prefix, int accountType) throws Exception {
    BigDecimal sum = BigDecimal.ZERO;
    // accountType is an int, so only digits can end up in this query text.
    QueryResult rs = dbConnection.executeQuery("SELECT `ID` FROM `accounts` where `AccountType`=" + accountType);
    while (rs.next()) {
      sum = sum.add(BigDecimal.valueOf(ApplicationHelper.parseAmount(ApplicationHelper.getParameter(request, prefix + rs.getString("ID")))));
    }
    // The result set is closed before returning, since this is called 17 times per post.
    rs.close();
    return sum;
  }

  // Makes a value usable inside a single-quoted SQL literal by doubling backslashes and then
  // single quotes, so it's becomes it''s and a\b becomes a\\b. String.valueOf turns a null date
  // into the text "null".
  private static String escapeLiteral(String value) {
    return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
  }

  @Override
  public String getServletInfo() {
    // Returned name is passed to logError as the source when a posting SQL error is logged.
    return "Account_BalanceSheetInitialEntry";
  }
}
