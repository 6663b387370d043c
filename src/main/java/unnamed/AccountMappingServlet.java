/*
 * Edits the account_mapping table, which sets for each journal type the accounts to debit and
 * credit, each with a second account slot. The default mode lists every mapping row as a table of
 * clickable cells, each holding an account id in a hidden input. The inputs are named as parallel
 * arrays, and a hidden JournalType[] field keeps them aligned by row. Modes 4 and 5 read the
 * arrays back and look up the base type of each primary account to derive a side mode through the
 * inherited getModeForSide. They then update the row for each journal type. Modes 1 and 2 append
 * nothing, and every mode ends in outputPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to map accounts to transactions
 */
@WebServlet(name = "Account_Mapping", urlPatterns = {"/Account_Mapping", "/Account_Mapping.jsp"})
public class AccountMappingServlet extends AccountingUtil {

    // Runs request preparation and the access check on 509 before any mode is handled, then builds
    // the page into pageBuffer.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.prepareRequest(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "509", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder pageBuffer = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
                break;
            case 4:
            case 5:
            try {
                // The request is validated before any array is read. Any exception it throws lands
                // in the catch blocks below, so no rows are updated.
                ApplicationHelper.validateRequest(request, db, session);
                // The five arrays are parallel: position i of each belongs to the journal type at
                // position i, in the order the default mode emits its rows. If any array is
                // shorter than JournalType, the index exception is caught by the generic catch and
                // shown as an error.
                String[] JournalType = ApplicationHelper.getParamValues(request, "JournalType[]");
                String[] Debit = ApplicationHelper.getParamValues(request, "Debit[]");
                String[] Debit2 = ApplicationHelper.getParamValues(request, "Debit2[]");
                String[] Credit = ApplicationHelper.getParamValues(request, "Credit[]");
                String[] Credit2 = ApplicationHelper.getParamValues(request, "Credit2[]");
                for (int i = 0; i < JournalType.length; i++) {
                    int journalType = ApplicationHelper.parseId(JournalType[i]);
                    // A journal type id of 0 stops the loop with a ValidationException. This code
                    // does not undo updates already executed for earlier positions.
                    if (journalType == 0) {
                        throw new ValidationException("Invalid Journal-type-id");
                    }
                    int debit = ApplicationHelper.parseId(Debit[i]);
                    int credit = ApplicationHelper.parseId(Credit[i]);
                    int debit2 = ApplicationHelper.parseId(Debit2[i]);
                    int credit2 = ApplicationHelper.parseId(Credit2[i]);
                    // The -1 starting values are always replaced by the getModeForSide results
                    // below.
                    int debitMode = -1;
                    int creditMode = -1;
                    
                    // Looks up the base type of the primary debit account through its account
                    // type. An id of 0 skips the query, and btD stays 0, which is still passed to
                    // getModeForSide.
                    int btD = 0;
                    if (debit != 0) {
                        QueryResult j = db.query("SELECT `accounttypes`.`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`=" + debit + " and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
                        j.next();
                        btD = j.getInt("BaseType");
                        j.close();
                    }
                    int btC = 0;
                    if (credit != 0) {
                        QueryResult j = db.query("SELECT `accounttypes`.`BaseType` FROM `accounts`,`accounttypes` where `accounts`.`ID`=" + credit + " and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
                        j.next();
                        btC = j.getInt("BaseType");
                        j.close();
                    }
                    // true asks for the debit side and false for the credit side. Only the primary
                    // accounts' base types feed these modes, and Debit2 and Credit2 are stored as
                    // parsed.
                    debitMode = getModeForSide(true, btD);
                    creditMode = getModeForSide(false, btC);
                    // One update runs per journal type, matched by JournalType, so this code only
                    // changes rows that already exist in account_mapping.
                    db.execute("update `account_mapping` set  `Debit`=" + debit + " ,`Debit2`=" + debit2 + " ,`DebitMode`=" + debitMode + " ,`Credit`=" + credit + " ,`Credit2`=" + credit2 + " ,`CreditMode`=" + creditMode + " where `JournalType`=" + journalType);
                }
                // Recording changes, logging and the success message happen only after every
                // position is updated. Any exception skips all three.
                ApplicationHelper.recordChanges(request, db, session);
                ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateText(session, "Updated") + " " + ApplicationHelper.translateText(session, "Account - Transaction Mapping"));
                session.showMessage(ApplicationHelper.translate(session, "Account - Transaction Mapping") + " " + ApplicationHelper.translate(session, "updated"));
            } catch (SQLException e) {
                ApplicationHelper.handleError(db.getConnection(), e, session, getServletInfo());
            } catch (Exception e) {
                session.showError(e.getMessage());
            }
            // The reply is appended on success and on failure alike, carrying whichever message or
            // error the session now holds.
            ApplicationHelper.appendReply(pageBuffer, session, null);
            break;
        default:
            // The nav bar is given rpMode 5, one of the two save modes handled above.
            ApplicationHelper.writeNavBar(pageBuffer, session, scriptName, new String[]{"rpMode", "5"});
            // rs holds the active accounts (Status 1, non-zero AccountType) with their type names.
            // It is loaded once and rewound with beforeFirst for each of the four cells in every
            // mapping row.
            QueryResult j, rs = db.query("SELECT `accounts`.*,`accounttypes`.`TypeName` FROM `accounts`,`accounttypes` where  `Status`=1 and `AccountType`!=0 and `accounts`.`AccountType`=`accounttypes`.`TypeID`");
            // The picker object on pU is created only when it does not already exist, so loading
            // the page again reuses it.
            ApplicationHelper.appendOutput(pageBuffer,"<script type=\"text/javascript\">if(!pU[\"accountpicker\"])        {        pU.create_accountpicker();\n        }");
            ApplicationHelper.appendOutput(pageBuffer,"</script>");
            ApplicationHelper.appendOutput(pageBuffer,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" ><thead><tr><th  st=\"0\">" + ApplicationHelper.translate(session, "Transaction Type") + "</th>");
            ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\" colspan='2' class='center'>" + ApplicationHelper.translate(session, "Accounts to Debit") + "</th>");
            ApplicationHelper.appendOutput(pageBuffer,"<th st=\"0\" colspan='2' class='center bl1'>" + ApplicationHelper.translate(session, "Accounts to Credit") + "</th></tr></thead>");
            ApplicationHelper.appendOutput(pageBuffer,"<tbody>");
            // Each account_mapping row, ordered by TypeDescription, becomes one table row with the
            // journal type cell followed by four account cells.
            j = db.query("SELECT * FROM `account_mapping` order by `TypeDescription`  asc");
            while (j.next()) {
                String fieldData = "";
                String ca = "";
                // The hidden JournalType[] input is written first in each row, so its position
                // matches the Debit[], Debit2[], Credit[] and Credit2[] inputs posted from the
                // same row.
                ApplicationHelper.appendOutput(pageBuffer,"<tr><td>" + ApplicationHelper.escapeHtml(j.getString("TypeDescription")) + "<input type='hidden' name='JournalType[]' value='" + ApplicationHelper.escapeHtml(j.getString("JournalType")) + "'>" + "</td>");
                fieldData = "";
                ca = "";
                // Scans every active account for the stored id, and the last match wins. If the
                // stored account is not active, the cell shows empty text, but the input still
                // posts the stored id.
                rs.beforeFirst();
                while (rs.next()) {
                    if (j.getInt("Debit") == rs.getInt("ID")) {
                        fieldData = ApplicationHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code"));
                        // TypeName is escaped for JavaScript and then for HTML, because it sits
                        // inside a quoted script string within the onclick attribute.
                        ca = ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("TypeName")));
                    }
                }
                // The input's altdata points at the span whose id is built from scriptName, the
                // JournalType and a suffix (_D, _D2, _C or _C2). Each of the four cells in a row
                // therefore gets its own display target.
                ApplicationHelper.appendOutput(pageBuffer,"<td title=\"Click to select an account\" class=\"link\" onclick=\"ga_sAS(this,'" + ca + "')\" >" + "<input name=\"Debit[]\" value=\"" + j.getInt("Debit") + "\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_D\"  /><span id=\"" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_D\" class=\"popuppickerdesc\" default=\"" + fieldData + "\" >" + fieldData + "</span></td>");
                fieldData = "";
                ca = "";
                // -1 marks a mapping without a second account
                if (j.getInt("Debit2") != -1) {
                    rs.beforeFirst();
                    while (rs.next()) {
                        if (j.getInt("Debit2") == rs.getInt("ID")) {
                            fieldData = ApplicationHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code"));
                            ca = ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("TypeName")));
                        }
                    }
                    ApplicationHelper.appendOutput(pageBuffer,"<td title=\"Click to select an account\" class=\"link\" onclick=\"ga_sAS(this,'" + ca + "')\" >" + "<input name=\"Debit2[]\" value=\"" + j.getInt("Debit2") + "\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_D2\"  /><span id=\"" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_D2\" class=\"popuppickerdesc\" default=\"" + fieldData + "\" >" + fieldData + "</span></td>");
                } else {
                    // The hidden -1 keeps a Debit2[] entry for this row, so the posted arrays stay
                    // the same length and aligned with JournalType[].
                    ApplicationHelper.appendOutput(pageBuffer,"<td><input type='hidden' name=\"Debit2[]\" value=\"-1\"/></td>");
                }
                fieldData = "";
                ca = "";
                rs.beforeFirst();
                while (rs.next()) {
                    if (j.getInt("Credit") == rs.getInt("ID")) {
                        fieldData = ApplicationHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code"));
                        ca = ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("TypeName")));
                    }
                }
                // The primary credit cell carries the bl1 class, matching the header cell that
                // opens the credit columns.
                ApplicationHelper.appendOutput(pageBuffer,"<td title=\"Click to select an account\" class=\"link bl1\" onclick=\"ga_sAS(this,'" + ca + "')\" >" + "<input name=\"Credit[]\" value=\"" + j.getInt("Credit") + "\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_C\"  /><span id=\"" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_C\" class=\"popuppickerdesc\" default=\"" + fieldData + "\" >" + fieldData + "</span></td>");
                fieldData = "";
                ca = "";
                if (j.getInt("Credit2") != -1) {
                    rs.beforeFirst();
                    while (rs.next()) {
                        if (j.getInt("Credit2") == rs.getInt("ID")) {
                            fieldData = ApplicationHelper.escapeHtml(rs.getString("Name") + " - " + rs.getString("Code"));
                            ca = ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("TypeName")));
                        }
                    }
                    ApplicationHelper.appendOutput(pageBuffer,"<td title=\"Click to select an account\" class=\"link\" onclick=\"ga_sAS(this,'" + ca + "')\" >" + "<input name=\"Credit2[]\" value=\"" + j.getInt("Credit2") + "\" class=\"hidden-accessible\"  setaltdata=\"1\"  altdata=\"#" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_C2\"  /><span id=\"" + scriptName + "popuppickerdesc" + j.getString("JournalType") + "_C2\" class=\"popuppickerdesc\" default=\"" + fieldData + "\" >" + fieldData + "</span></td>");
                } else {
                    // As on the debit side, the hidden -1 keeps Credit2[] aligned with the other
                    // arrays.
                    ApplicationHelper.appendOutput(pageBuffer,"<td><input type='hidden' name=\"Credit2[]\" value=\"-1\"/></td>");
                }
                ApplicationHelper.appendOutput(pageBuffer,"</tr>");
            }
            // Both result sets are closed only after the loop, because rs is rewound and scanned
            // for each mapping row.
            rs.close();
            j.close();
            ApplicationHelper.writeFooter(pageBuffer, session, scriptName);
        }
        // Every mode ends here, including the save modes, whose buffer holds only the reply.
        ApplicationHelper.outputPage(request, response, db, session, ApplicationHelper.translate(session, "Manage Account-Transaction Mapping"), pageBuffer, rpMode, false);
    }

    // Returns the name that the save modes pass to handleError, the same as the @WebServlet name.
    @Override
    public String getServletInfo() {
        return "Account_Mapping";
    }
}
