/*
 * Serves a page that records many supplier journal entries in one submission. With no listed
 * rpMode it builds a form whose client script keeps an editable table of rows and, on submit,
 * packs them into the ItemsData field five lines per row, with rpMode set to 4. Modes 4 and 5
 * parse those lines inside one database transaction: each row is validated, inserted into
 * supp_journals, applied to the supplier's balance and link fields, optionally posted as a split
 * journal entry, logged, and may schedule an emailed copy. The commit is reached only after every
 * row succeeds, and any failure becomes the session error.
 */
package unnamed;

import java.sql.SQLException;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Supp_JournalWriteBulk", urlPatterns = {"/Supp_JournalWriteBulk", "/Supp_JournalWriteBulk.jsp"})
public class SupplierJournalBulkServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "109", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String statusLine = "";
        StringBuilder r = new StringBuilder();
        // Modes 1 to 3 add nothing to r, so renderPage still runs with an empty body. Modes 4 and
        // 5 process a submission, and every other value, including the form's first load, draws
        // the form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                StringBuilder bankBuff = new StringBuilder();
                boolean commitItem = true;
                // commitItem stays true unless a TransactionCommit attribute is present. When it
                // is false, loadRequestSettings is skipped.
                if (ApplicationHelper.hasValue(request.getAttribute("TransactionCommit"))) {
                    commitItem = ApplicationHelper.attributeFlag(request.getAttribute("TransactionCommit"));
                }
                try {
                    QueryResult srs;
                    if (commitItem) {
                        ApplicationHelper.loadRequestSettings(request, db, session);
                    }
                    ApplicationHelper.enforceRecordLimit2(db, session, "`" + "supp_journals" + "`", session.getJournalLabel());
                    // The transaction opens before any row is read. A ValidationException thrown
                    // on any row jumps straight to the catch blocks, so commitTransaction is not
                    // reached for a partly processed batch.
                    db.beginTransaction();
                    // The form always sends directjounaltentry as 1 from appendHiddenFields, so
                    // submissions from this page take the split-entry branch further down.
                    int directWrite = ApplicationHelper.getOptionalInt(request, "directjounaltentry");
                    int currencyID = ApplicationHelper.getOptionalInt(request, "Currency");
                    if (ApplicationHelper.isUnset(currencyID)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Transaction Currency  not provided"));
                    }
                    // The conversion rate is read once for the whole batch, so every row in one
                    // submission uses the same currency and rate.
                    float existingRate = ApplicationHelper.getToGcRate(request, session, currencyID);
                    String utcTimestamp = "UTC_TIMESTAMP()";
                    // When PatchSeconds is set, both timestamp columns get UTC time plus one
                    // second. The attribute is then cleared so the shift applies to this call
                    // only.
                    if (ApplicationHelper.hasValue(request.getAttribute("PatchSeconds"))) {
                        utcTimestamp = "ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
                        request.setAttribute("PatchSeconds", null);
                    }
                    ApplicationHelper.prepareItems(request, "Items");
                    String itemsData = ApplicationHelper.getParam(request, "ItemsData");
                    String[] tmp = ApplicationHelper.splitOn("\n", ApplicationHelper.unescapeText(itemsData));
                    int numRows = ApplicationHelper.countOf(tmp);
                    int item = 0;
                    // each entry takes five lines: date, supplier, amount, remarks, type
                    for (int i = 0; i < numRows; i = i + 5) {
                        String itemDate = ApplicationHelper.trimValue(tmp[i]);
                        String supplierID = ApplicationHelper.trimValue(tmp[i + 1]);
                        double Amount = ApplicationHelper.parseAmount(ApplicationHelper.trimValue(tmp[i + 2]));
                        String Remarks = ApplicationHelper.trimValue(tmp[i + 3]);
                        // The client script ends each type value with '_', and takeUntil is given
                        // that character. The select offers 0 for debit and 1 for credit, and any
                        // Type other than 0 is labelled Credit.
                        int Type = ApplicationHelper.parseSide(ApplicationHelper.takeUntil(ApplicationHelper.trimValue(tmp[i + 4]), '_'));
                        String TypeStr = Type == 0 ? "Debit" : "Credit";
                        // If the formatted date comes back blank, emptyDefault() supplies the
                        // stored Date value.
                        String DateTime = ApplicationHelper.getOrDefault(session.dateFormat, itemDate, "");
                        if (ApplicationHelper.isBlank(DateTime)) {
                            DateTime = ApplicationHelper.emptyDefault();
                        }
                        if (ApplicationHelper.isBlank(supplierID)) {
                            throw new ValidationException(ApplicationHelper.translate(session, session.getSupplierLabel()) + " " + ApplicationHelper.translate(session, "not provided"));
                        }
                        // Both an unset amount and a non-positive one are rejected. For example,
                        // "0" or "-5" throws before any database write for this row.
                        if (ApplicationHelper.isUnset(Amount) || Amount <= 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Amount   not provided"));
                        }
                        if (ApplicationHelper.isBlank(Remarks)) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Remarks  not provided"));
                        }
                        int accountID = 0;
                        // Only the first matching supplier row is used. Its fields must all be
                        // read before srs.release() further down.
                        srs = db.query(" select `ID`,`SGLAM`,`SLTID`,`SLTType`,`SCurrentBal`,`CompanyName`,`Email` from `suppliers`  where  `ID`='"
                                + sqlEscape(supplierID) + "'");
                        if (srs.next()) {
                            accountID = srs.getInt("SGLAM");
                        } else {
                            // The result is released here as well, because the throw skips the
                            // release that follows the field reads.
                            srs.release();
                            throw new ValidationException(ApplicationHelper.translate(session, session.getSupplierLabel()) + " " + ApplicationHelper.translate(session, "Account not found for")
                                    + " ID:" + supplierID);
                        }
                        String SupplierEmail = srs.getString("Email");
                        int SLTID = srs.getInt("SLTID");
                        int SLTType = srs.getInt("SLTType");
                        String SupplierName = srs.getString("CompanyName");
                        double supplierbalance = srs.readDouble("SCurrentBal");
                        double ldscurrentbalance = 0.00D;
                        // Worked example: a supplier balance of 500, an amount of 100 and a rate
                        // of 1.5 give a converted amount of 150. A debit (Type 0) gives 350 and a
                        // credit gives 650. The amount itself is stored unconverted alongside the
                        // rate.
                        double convertedAmount = Amount * existingRate;
                        if (Type == 0) {
                            ldscurrentbalance = supplierbalance - convertedAmount;
                        } else {
                            ldscurrentbalance = supplierbalance + convertedAmount;
                        }
                        srs.release();
                        // The new row stores the supplier's SLTID and SLTType as they were read
                        // before this entry. The ID comes from seq_next_val, and the balance
                        // column holds the projected balance computed above.
                        db.execute("INSERT INTO `supp_journals` "
                                + "(`ID` "
                                + ",`Date`"
                                + ",`DateTime` "
                                + ",`DateTime_` "
                                + ",`SupplierID` "
                                + ",`Type` "
                                + ",`Currency`"
                                + ",`Amount` "
                                + ",`Issuedby` "
                                + ",`Remarks` "
                                + ",`SCurrentBal`"
                                + ",`LocationID`"
                                + ",`ToGCRate`"
                                + ",`SLTID`"
                                + ",`SLTType`)"
                                + "VALUES (seq_next_val('supp_journals') "
                                + ",'" + sqlEscape(DateTime) + "'"
                                + ", " + utcTimestamp + " "
                                + "," + utcTimestamp + " "
                                + ", '" + sqlEscape(supplierID) + "'"
                                + ", '" + (Type) + "'"
                                + ", '" + currencyID + "'"
                                + ",'" + Amount + "'"
                                + ", '" + session.getUserId() + "'"
                                + ",  '" + sqlEscape(Remarks) + "'"
                                + ", '" + ldscurrentbalance + "'"
                                + ",'" + session.getLocationId() + "'"
                                + " ," + existingRate
                                + "," + SLTID
                                + "," + SLTType + ")");
                        // newid becomes the supplier's SLTID in the update below. It is also the
                        // source document ID for the split entry, the log text and the emailed
                        // printout.
                        int newid = db.getLastInsertId();
                        // The balance is adjusted in SQL relative to the stored value, with the
                        // same sign rule used for ldscurrentbalance, and SLTType is set to 3.
                        db.execute("update `suppliers` "
                                + "set `SLTID`=" + newid
                                + ",`SLTType`='" + 3 + "'"
                                + ", `SCurrentBal`=`SCurrentBal` "
                                + ((Type == 0) ? "-" : "+") + " " + convertedAmount + "   where  `ID`='" + sqlEscape(supplierID) + "'");
                        if (directWrite == 1) {
                            // The supplier's SGLAM account is placed in both DiC_11_Man and
                            // DiD_12_Man only when it is positive. Otherwise those attributes are
                            // left as they were.
                            if (accountID > 0) {
                                request.setAttribute("DiC_11_Man", accountID);
                                request.setAttribute("DiD_12_Man", accountID);
                            }
                            // A credit (Type 1) passes 11 and a debit passes 12, matching the two
                            // account pickers written by writeAccountPickers. The description
                            // carries the translated labels, the direction, newid and the supplier
                            // name.
                            AccountingUtil.createSplitJournalEntry(request, db, session, newid, Type == 1 ? 11 : 12, convertedAmount, DateTime,
                                    ApplicationHelper.translatePlain(session, session.getSupplierLabel()) + " Direct " + TypeStr + " "
                                    + ApplicationHelper.translatePlain(session, session.getJournalLabel()) + " " + ApplicationHelper.translatePlain(session, "with") + " ID:" + newid
                                    + " Name:" + SupplierName);
                        }
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePlain(session, "Wrote") + " " + TypeStr + " " + ApplicationHelper.translatePlain(session, session.getJournalLabel())
                                + " " + ApplicationHelper.translatePlain(session, "with") + " ID:" + newid + " "
                                + ApplicationHelper.translatePlain(session, "for") + " " + ApplicationHelper.translatePlain(session, session.getSupplierLabel()) + ": "
                                + supplierID + " Amount:" + session.getCurrencySymbol(currencyID)
                                + Amount);
                        // An email is scheduled only when email is enabled in the session, the
                        // EmailSupplierTransaction setting is 1, and the supplier's address is
                        // present and passes SmtpMailer validation. The task is scheduled per row,
                        // before the batch commits.
                        if (session.getEmailEnabled() == 1
                                && session.getConfigInt("EmailSupplierTransaction") == 1
                                && ApplicationHelper.isPresent(SupplierEmail)
                                && SmtpMailer.isValidEmail(SupplierEmail)) {
                            TreeMap pout = new TreeMap();
                            pout.put("a", new String[]{"Supp_JournalPrinter.jsp"});
                            pout.put("ID", new String[]{newid + ""});
                            // The task keeps this call's request and response, plus a parameter
                            // map that names Supp_JournalPrinter.jsp and the new journal ID.
                            ApplicationHelper.scheduleTask(new EmailTransactionTask6(this, session, request, pout, response), 60);
                        }
                    }
                    // commitBatch runs after every row has been written and before the commit. A
                    // false return from commitTransaction is turned into a ValidationException
                    // carrying the database's last error.
                    ApplicationHelper.commitBatch(request, db, session);
                    if (db.commitTransaction()) {
                        session.setMessage(ApplicationHelper.translate(session, "Bulk " + session.getSupplierLabel() + " " + session.getJournalLabel() + " Registered"));
                    } else {
                        throw new ValidationException(db.getLastError());
                    }
                    // The TransactionID element is built only after a successful commit. On
                    // failure bankBuff stays empty but is still passed to appendReply.
                    bankBuff.append("<TransactionID ");
                    bankBuff.append("UserID=\"" + session.getUserId() + "\" ");
                    bankBuff.append(" />");
                } catch (SQLException ex) {
                    // SQL failures are logged with the last SQL text and this servlet's info
                    // string. Every other exception, including the validation messages above,
                    // becomes the session error.
                    ApplicationHelper.logSqlError(db.getLastSql(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setError(ex.getMessage());
                }
                ApplicationHelper.appendReply(r, session, bankBuff.toString());
                break;
            default:
                // The form posts back with rpMode 4 to Supp_JournalWriteBulk.jsp. The client-side
                // Validate and resetform functions written by appendScript are registered as the
                // validator and the reset hook.
                ApplicationHelper.appendFormHeader(r, session, scriptName, new String[]{"rpMode", "4",
                    "onpostformreset", "pU.ps." + scriptName + ".resetform",
                    "action", "Supp_JournalWriteBulk.jsp",
                    "validator", "pU.ps." + scriptName + ".Validate"});
                // In accordion mode, the hidden fields go in a first panel that starts expanded,
                // and the entries table, Total and account pickers go in a second panel that
                // starts collapsed. Otherwise the same pieces are stacked with separators.
                if (session.useAccordion) {
                    ApplicationHelper.appendHtml(r, "<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\""
                            + " aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseOne\" "
                            + "aria-expanded=\"true\" aria-controls=\"" + scriptName + "collapseOne\">"
                            + "          " + ApplicationHelper.translate(session, "Transaction Info") + "</a></h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\""
                            + " aria-labelledby=\"" + scriptName + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    appendHiddenFields(request, r, session, db, scriptName);
                    ApplicationHelper.appendHtml(r, "</div>    "
                            + "</div></div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" "
                            + "data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseTwo\" "
                            + "aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">"
                            + "          " + ApplicationHelper.translate(session, "Bulk Entries") + "</a></h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" "
                            + "aria-labelledby=\"" + scriptName + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    appendItemsTable(request, r, session, db, scriptName);
                    ApplicationHelper.appendHtml(r, "<hr class=\"clear\" width=\"100%\"/>");
                    appendItemFields(request, r, session, db, scriptName);
                    ApplicationHelper.appendHtml(r, "</div>    "
                            + "</div></div></div>");
                } else {
                    appendHiddenFields(request, r, session, db, scriptName);
                    ApplicationHelper.appendHtml(r, "<hr class=\"clear\" width=\"100%\"/>");
                    appendItemsTable(request, r, session, db, scriptName);
                    ApplicationHelper.appendHtml(r, "<hr class=\"clear\" width=\"100%\"/>");
                    ApplicationHelper.appendHtml(r, "<div class=\"col-sm-6 pull-right\" >");
                    appendItemFields(request, r, session, db, scriptName);
                    ApplicationHelper.appendHtml(r, "</div>");
                }
                // The script comes after the table so its final addcartrow call can find the
                // SalesDescriptions table and add the first blank row.
                appendScript(request, r, session, db, scriptName);
                ApplicationHelper.appendStatusLine(r, session, scriptName);
                break;
        }
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Write Bulk " + session.getSupplierLabel() + "'s " + session.getJournalLabel()), r, rpMode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String sqlEscape(String value) {
        // Backslashes are doubled and single quotes are doubled, so O'Brien\ becomes O''Brien\\. A
        // null value stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // Besides an empty section, this writes directjounaltentry as 1, which makes renderPage take
    // the split-entry path on every submission from this form.
    protected void appendHiddenFields(HttpServletRequest request, StringBuilder r, UserSession session, DbConnection db, String scriptName) {
        StringBuilder buff = r;
        ApplicationHelper.appendSectionStart(buff, session, scriptName);
        ApplicationHelper.appendSectionEnd(buff, session, scriptName);
        ApplicationHelper.appendHiddenField(buff, session, "directjounaltentry", "1");
    }

    protected void appendItemsTable(HttpServletRequest request, StringBuilder r, UserSession session, DbConnection db, String scriptName) {
        // The column order S/N, Date, supplier, Type, Amount, Remarks and delete must match the
        // positions 0 to 6 that the script reads with eq(). The body starts empty and the script
        // fills it.
        ApplicationHelper.appendHtml(r, "<div  class=\"scrolldiv table-responsive\">"
                + "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + scriptName + "SalesDescriptions\"  >"
                + "       \t<thead>"
                + "<tr>"
                + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Date") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, session.getSupplierLabel()) + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Type") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Remarks") + "</th>  "
                + "<th></th>"
                + "</tr>"
                + "</thead>"
                + "<tbody>"
                + "</tbody>"
                + "</table>"
                + "</div>");
    }

    protected void appendItemFields(HttpServletRequest request, StringBuilder r, UserSession session, DbConnection db, String scriptName) {
        // Items and ItemsData start empty. Validate fills them with the row count and the packed
        // five-line rows just before submit.
        ApplicationHelper.appendHiddenField(r, session, "Items", "", "id", scriptName + "Items");
        ApplicationHelper.appendHiddenField(r, session, "ItemsData", "", "id", scriptName + "ItemsData");
        // Total is read-only, and calcTotal_Vat rewrites it whenever an amount changes or a row is
        // deleted.
        ApplicationHelper.appendAmountField(r, session, "Total", "0", session.getAmountFormat(),
                ApplicationHelper.translate(session, "Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
        AccountingUtil.writeAccountPickers(r, session, db, scriptName, 11, 12);
    }

    protected void appendScript(HttpServletRequest request, StringBuilder r, UserSession session, DbConnection db, String scriptName) {
        ApplicationHelper.appendHtml(r, "<script type=\"text/javascript\">");
        // Validate walks rows 1 to len-2, skipping the header and the trailing blank row. For
        // example, a header, three filled rows and one blank row give len 5, rows 1 to 3 are
        // packed, and Items is set to 3. It stops at the first row missing a supplier, amount or
        // remarks, and it returns false when nothing was packed or the user cancels the confirm.
        ApplicationHelper.appendHtml(r, "pU.ps." + scriptName + ".activerow=null;\n"
                + " pU.ps." + scriptName + ".Validate=function()\n"
                + "{\n"
                + "\tvar items=  $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=items.length;\n"
                + "\tvar itemsdata=\"\";\n"
                + "\tvar i=1;\n"
                + "\tfor(i=1;i<len-1;i++)//i=1 because of the table header it self\n"
                + "\t{\n"
                + "\t\tvar sitem=$(items[i]).children();\n"
                + "      if(sitem.eq(2).children().eq(0).children().eq(0).val()=='') {sitem.eq(2).children().eq(0).focus();alert('Select a " + session.getSupplierLabel() + "');return false;}\n"
                + "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the amount');return false;}\n"
                + "      if(sitem.eq(5).children().eq(0).val()=='') {sitem.eq(5).children().eq(0).focus();alert('Enter the remarks');return false;}\n"
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
                + "\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"\\n\";\n"
                + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).val()+\"_\";\n"
                + "\t}\n"
                + "$$('" + scriptName + "Items').value=(len-2);"
                + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "No entry was made") + "'); return false;}"
                + "\tif(!confirm('" + ApplicationHelper.translate(session, "About to write bulk") + " "
                + session.getSupplierLabel() + " " + ApplicationHelper.translate(session, session.getJournalLabel()) + " "
                + ApplicationHelper.translate(session, "Transaction") + "'"
                + "+'\\n" + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?'"
                + ")) return false;\n"
                + "return true;"
                + "}\n"
                + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n"
                + "{\n"
                + "\tvar len= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\").length;\n"
                + "var textval='1';\n"
                + "if(len>1) try{textval= $(\"#" + scriptName + "SalesDescriptions\").find('tr').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n"
                + "if( textval!=''){"
                + " var cartitem='<tr class=\"item\" >';\n"
                + " cartitem +='<td>'+len+'</td>';//S/N\n"
                + " cartitem +='<td >");
        // The date input and the supplier picker are written into r inside an open JavaScript
        // string literal, so their markup becomes part of each new row's cartitem HTML.
        ApplicationHelper.appendDateInput(r, session, "", ApplicationHelper.buildOptions(session.dateFormat), "", true);
        ApplicationHelper.appendHtml(r, "</td>';//Date\n"
                + " cartitem +='<td>");
        ApplicationHelper.appendSupplierPicker(r, session, "supplierpicker", "SupplierID", "", true, false, "", "style", "max-width: 100px;");

        // New rows default the Type select to DEBIT (value 0). An amount change triggers
        // calcTotal_Vat, which re-totals and then calls addcartrow.
        ApplicationHelper.appendHtml(r, "</td>';//SupplierID\n"
                + " cartitem +='<td><select><option value=\"\">" + ApplicationHelper.translate(session, "Select") + "</option>"
                + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(session, "DEBIT") + "</option>"
                + "<option value=\"1\">" + ApplicationHelper.translate(session, "CREDIT") + "</option>"
                + "</select>"
                + "</td>';//Type\n"
                + " cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>';//Amount\n"
                + " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"250\"  /></td>';//Remarks\n"
                + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                + " cartitem +='</tr>';\t\n"
                + " $(\"#" + scriptName + "SalesDescriptions\").append(cartitem);\n"
                + "cartitem=null;  \n"
                + "pU.attachPopupClass($(\"#" + scriptName + "SalesDescriptions\").find('tr').eq(len).children('td').eq(2).children().eq(0).children().eq(0));"
                + " }\n"
                + "pU.ps." + scriptName + ".sortcartitem();\n"
                + "};\n"
                + " pU.ps." + scriptName + ".calcTotal_Vat=function(fromblur)\n"
                + "{\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;"
                + "   var Amount=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\tAmount+=(1*filter($(obj[i]).children().eq(4).children().eq(0).val()));\n"
                + "\t}\n"
                + "$$('" + scriptName + "Total').value=format(Amount);"
                + "pU.ps." + scriptName + ".addcartrow(fromblur);"
                + "};\n"
                + " pU.ps." + scriptName + ".deletecartitem=function(ind)\n"
                + "{\n"
                + "\t$(ind).parents('tr').eq(0).remove();\n"
                + "\tpU.ps." + scriptName + ".calcTotal_Vat();\n"
                + "\treturn false;\n"
                + "\t\n"
                + "};\n"
                + " pU.ps." + scriptName + ".resetform=function()\n"
                + "{\n"
                + "\t//alert('called');\n"
                + "\t$(\" .item\",$(\"#" + scriptName + "SalesDescriptions\")).remove();\n"
                + "pU.ps." + scriptName + ".addcartrow();"
                + "};\n"
                + " pU.ps." + scriptName + ".sortcartitem=function()\n"
                + "{\n"
                + "//get number of children in SaleDescriptions\n"
                + "\tvar obj= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr\")\n"
                + "\tvar len=obj.length;\n"
                + "\tvar i=1;\n"
                + "      var $j=0;\n"
                + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                + "\t{\n"
                + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                + "\t}\n"
                + "pU.ps." + scriptName + ".activerow=$(obj[len-1]);"
                + "};\n"
                + "pU.ps." + scriptName + ".addcartrow();\n"
                + "</script> \n");
    }

    // The returned string is also passed as the context label when logSqlError records a failed
    // SQL statement.
    @Override
    public String getServletInfo() {
        return "Supp_JournalWriteBulk";
    }
}
