/*
 * Renders a double-entry journal form and, when posted, saves it as one journal record with its
 * debit and credit lines. The rpMode request parameter picks the path. Values 4 and 5 read the
 * posted header fields and the parallel row arrays, then insert the header and each line inside
 * one database transaction. The transaction commits only if debits, credits and the stated
 * transaction amount agree to the cent. Values 1 to 3 add nothing to the page, and any other value
 * builds the form plus the browser script that manages its rows. Every path ends in
 * ApplicationHelper.renderPage, and failures surface as a session error message rather than a
 * thrown exception.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Account_Journal_Write", urlPatterns = {"/Account_Journal_Write", "/Account_Journal_Write.jsp"})
public class AccountJournalWriteServlet extends AccountingUtil {

    // Both access checks run unconditionally before the mode switch, so every rpMode value goes
    // through them. The second check passes a code string and a flag whose meaning lies in
    // ApplicationHelper.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession sess) {
        ApplicationHelper.checkAccess(request, response, sess, conn);
        ApplicationHelper.checkAccess(request, sess, conn, "515", true);
        // The script name prefixes every DOM id and the pU.ps script namespace built below. The
        // form's onpostformreset and validator hooks refer to functions under that same name, so
        // all of them must use one value.
        String applicationName = ApplicationHelper.getScriptName(request);
        StringBuilder pageHtml = new StringBuilder();
        // The form drawn in the default branch posts rpMode=4, so a submission comes back into the
        // case 4 branch.
        int renderPageReason = ApplicationHelper.getIntParameter(request, "rpMode");
        switch (renderPageReason) {
            // Modes 1 to 3 leave pageHtml empty, but the page is still rendered at the end with
            // that reason.
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // The submission check runs before the record limit and before any write; its
                    // counterpart recordSubmission runs later, inside the transaction.
                    ApplicationHelper.verifySubmission(request, conn, sess);
                    ApplicationHelper.enforceRecordLimit2(conn, sess, "`account_journal`", ApplicationHelper.translate(sess, "Journal Entry"));
                    String valueDate = ApplicationHelper.getRequestValue(request, sess, "ValueDate");
                    // The description is cut to 150 characters, matching the textarea's maxlength
                    // of 150 set in the form branch.
                    String description = ApplicationHelper.getTrimmedParam(request, "Description", 150);
                    double transactionAmount = ApplicationHelper.getDoubleParameter(request, "TransactionAmount");
                    //construct  journal entries
                    String accid[] = ApplicationHelper.getParamValues(request, "accid[]");
                    // accid[], accidtype[], DR[] and CR[] are read as parallel arrays. Index i in
                    // each one refers to the same table row, because every row built by addcartrow
                    // holds one input of each name.
                    String accidtype[] = ApplicationHelper.getParamValues(request, "accidtype[]");
                    String debit[] = ApplicationHelper.getParamValues(request, "DR[]");
                    String credit[] = ApplicationHelper.getParamValues(request, "CR[]");
                    // When no accid values are posted, nothing is written and no message is set;
                    // control falls through to appendAlerts.
                    if (accid != null && accid.length > 0) {
                        //now record  main entry
                        conn.beginTransaction();
                        // The ID comes from seq_next_val on the database side and the entry time
                        // is the database's UTC_TIMESTAMP. Only the amount, description and value
                        // date come from the request.
                        conn.execute("insert into `account_journal` set"
                                + " `ID`=seq_next_val('account_journal')"
                                + ",`TransactionAmount`='" + transactionAmount + "'"
                                + ",`Description`='" + ApplicationHelper.escapeSql(description) + "'"
                                + ",`ValueDate`='" + ApplicationHelper.escapeSql(valueDate) + "'"
                                + ",`DateTimeEntry`=UTC_TIMESTAMP()");
                        //obtain the journal id
                        int recordId = conn.getLastInsertId();
                        // Running totals feed the balance check after the loop; each line adds its
                        // amount to exactly one of them.
                        double totalDebit = 0;
                        double totalCredit = 0;
                        // the last row of the form is always the empty template row
                        for (int i = 0; i < accid.length - 1; i++) {
                            // An account id that parses to 0 rejects the whole entry. The
                            // ValidationException is caught below and becomes the session error
                            // message, and the commit is never reached.
                            int accountid = ApplicationHelper.parseId(accid[i]);
                            int accountidbasetype = ApplicationHelper.parseId(accidtype[i]);
                            if (accountid == 0) {
                                throw new ValidationException("Invalid account-id");
                            }
                            // The -1 sentinels remain when neither side holds a valid amount. In
                            // that case amount stays 0, and the zero check below rejects the row.
                            int adjustmentCode = -1;
                            int adjustmentDirection = -1; //0=debit; 1=credit
                            double amount = 0;
                            // The debit side is tested first, so a row with valid amounts on both
                            // sides is booked as a debit and its credit value is ignored. In the
                            // browser, editing one side clears the other.
                            if (ApplicationHelper.isValidAmount(debit[i])) {
                                // The adjustment code depends on the side and on the account's
                                // base type, as posted in the hidden accidtype input.
                                adjustmentCode = getModeForSide(true, accountidbasetype);
                                adjustmentDirection = 0;
                                amount = ApplicationHelper.parseAmount(debit[i]);
                            } else if (ApplicationHelper.isValidAmount(credit[i])) {
                                adjustmentCode = getModeForSide(false, accountidbasetype);
                                adjustmentDirection = 1;
                                amount = ApplicationHelper.parseAmount(credit[i]);
                            }
                            //raise exception
                            if (amount == 0) {
                                throw new ValidationException("Invalid Amount");
                            }
                            // Direction 0 is a debit; any other direction, here only 1 can reach
                            // this point, is added to the credit total.
                            if (adjustmentDirection == 0) {
                                totalDebit += amount;
                            } else {
                                totalCredit += amount;
                            }
                            //now add journal entry
                            addJournalEntry(conn, sess, recordId, accountid, adjustmentCode, adjustmentDirection, amount, valueDate);
                        }
                        // The comparison works in whole cents, so floating-point sums that differ
                        // only by rounding noise still match. Example: debits 50.10 + 49.90 and a
                        // credit of 100.00 all round to 10000 cents, so the entry passes if the
                        // transaction amount is 100. A transaction amount of 120 gives 12000
                        // cents, and the entry is rejected.
                        if (Math.round(totalDebit * 100) != Math.round(totalCredit * 100)
                                || Math.round(totalCredit * 100) != Math.round(transactionAmount * 100)) {
                            throw new ValidationException("Total Debit amount must be the same as total Credit amount and the transaction amount");
                        }
                        // The submission is recorded inside the same transaction, just before
                        // commit.
                        ApplicationHelper.recordSubmission(request, conn, sess);
                        // commit reports failure through its return value rather than an
                        // exception. The connection's last error text is then raised and shown as
                        // the session error message.
                        if (!conn.commit()) {
                            throw new ValidationException(conn.getLastError());
                        } else {
                            // The log line and the success message are produced only after a
                            // successful commit; the log line includes the new journal ID.
                            ApplicationHelper.logActivity(request, sess, conn, ApplicationHelper.translateForLog(sess, "Made") + " " + ApplicationHelper.translateForLog(sess, "Journal Entry")
                                    + " " + ApplicationHelper.translateForLog(sess, "with") + " ID:" + recordId);
                            sess.setInfoMessage(ApplicationHelper.translate(sess, "Specified") + " " + " "
                                    + ApplicationHelper.translate(sess, "Journal Entry") + " " + ApplicationHelper.translate(sess, "saved"));
                        }
                    }
                } catch (SQLException slqex) {
                    // Database errors go to handleSqlError together with the last executed query
                    // and this servlet's info string.
                    ApplicationHelper.handleSqlError(conn.getLastQuery(), slqex, sess, getServletInfo());
                } catch (Exception ex) {
                    // Every other exception, including each ValidationException raised above, is
                    // shown to the user through its message text.
                    sess.setErrorMessage(ex.getMessage());
                }
                // For modes 4 and 5, the page body consists only of the info or error messages set
                // above.
                ApplicationHelper.appendAlerts(pageHtml, sess,null);
                break;
            default:
                // The form's hidden parameters send rpMode 4 back to this servlet. They also
                // register resetform and Validate from the script below as the reset hook and the
                // validator.
                ApplicationHelper.writeFormOpen(pageHtml, sess, applicationName, new String[]{"rpMode", "4",
                            "onpostformreset", "pU.ps." + applicationName + ".resetform", "action", "Account_Journal_Write.jsp", "validator", "pU.ps." + applicationName + ".Validate"
                        });
                ApplicationHelper.writeDatePicker(pageHtml, sess, "ValueDate", "", "", ApplicationHelper.translate(sess, "Transaction Date"), true);
                ApplicationHelper.writeTextArea(pageHtml, sess, "Description", "", ApplicationHelper.translate(sess, "Description"), null, true, new String[]{"rows", "2","maxlength","150"});
                // The input id applicationName + TransactionAmount is what the Validate script
                // reads to compare against the row totals.
                ApplicationHelper.writeAmountInput(pageHtml, sess, "TransactionAmount", 0.0, sess.getCurrencySymbol(), ApplicationHelper.translate(sess, "Transaction Net Amount"), true, applicationName,
                        new String[]{"id", applicationName + "TransactionAmount"});

                // The SalesItems table starts with only its header row; addcartrow appends the
                // item rows. The DebitAmount and CreditAmount spans in the header show the running
                // totals written by calctotals.
                ApplicationHelper.appendHtml(pageHtml, "    <hr class=\"clear\" width=\"100%\" /><h3>" + ApplicationHelper.translate(sess, "Specify accounts to be  debited or credited") + "</h3>"
                        + "<div  class=\"scrolldiv table-responsive\" >"
                        + "     <table  class=\"table table-condensed table-striped \" "
                        + " id=\"" + applicationName + "SalesItems\"  >"
                        + "     \t<tbody>"
                        //draw header
                        + "<tr>"
                        + "<th>" + ApplicationHelper.translate(sess, "S/N") + "</th>"
                        + "<th>" + ApplicationHelper.translate(sess, "Account") + "</th>  "
                        + "<th>" + ApplicationHelper.translate(sess, "Code") + "</th>"
                        + "<th>" + ApplicationHelper.translate(sess, "Debit") + " " + ApplicationHelper.translate(sess, "Amount") + " <br/>( <span id=\"" + applicationName + "DebitAmount\"></span> )</th>"
                        + "<th>" + ApplicationHelper.translate(sess, "Credit") + " " + ApplicationHelper.translate(sess, "Amount") + " <br/>( <span id=\"" + applicationName + "CreditAmount\"></span> )</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "</div>");
                ApplicationHelper.writeItemTemplate(pageHtml, sess, applicationName);
                // calctotals sums every DR and CR input, and Validate blocks submission when
                // either total is 0 or when the two totals or the transaction amount differ at two
                // decimals. updatecart copies the chosen account into the active row and refuses
                // an account already present, using a code-id class. addcartrow appends a blank
                // row only when the last row's code cell is filled, which keeps one empty trailing
                // row that the server loop skips. It takes the new row id from the hidden counter
                // cell plus one. The final call creates the first row.
                ApplicationHelper.appendHtml(pageHtml, "<script type=\"text/javascript\">"
                        + "if(!pU[\"accountpicker\"])        {        pU.create_accountpicker();\n"
                        + "        }"
                        + "pU.ps." + applicationName + ".activerow=null;\n"
                        + "pU.ps." + applicationName + ".calctotals=function()\n"
                        + "{\n"
                        + "      var T_DR=0;"
                        + "      var T_CR=0;"
                        + "\tvar obj= $(\"#" + applicationName + "SalesItems\").find(\"input.DR\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=0;"
                        + "\tfor(i=0;i<len;i++)"
                        + "\t{\n"
                        + " var val=obj.eq(i).val();"
                        + "          if(val!='') T_DR=T_DR + filter(val)*1;"
                        + "\t}\n"
                        + "\t obj= $(\"#" + applicationName + "SalesItems\").find(\"input.CR\")\n"
                        + "\t len=obj.length;\n"
                        + "\tfor(i=0;i<len;i++)"
                        + "\t{\n"
                        + " var val=obj.eq(i).val();"
                        + "        if(val!='')  T_CR=T_CR + filter(val)*1;"
                        + "\t}\n"
                        + "$('#" + applicationName + "CreditAmount').html('" + sess.getCurrencySymbol() + "'+format(T_CR));"
                        + "$('#" + applicationName + "DebitAmount').html('" + sess.getCurrencySymbol() + "'+format(T_DR));"
                        + " return  [T_DR,T_CR];"
                        + "};\n"
                        + "pU.ps." + applicationName + ".Validate=function()\n"
                        + "{\n"
                        + " var ret=pU.ps." + applicationName + ".calctotals();"
                        + "var T_DR=todecimal(ret[0],2);"
                        + "var T_CR=todecimal(ret[1],2);"
                        + "if(T_DR==0){alert('Total Debit amount is 0'); return false;}"
                        + "if(T_CR==0){alert('Total Credit amount is 0'); return false;}"
                        + "if(T_CR!=T_DR){alert('Total Debit amount must be the same as total Credit amount'); return false;}"
                        + "var tAmount=todecimal(1*filter($('#" + applicationName + "TransactionAmount').val()),2);"
                        + "if(T_CR!=tAmount){alert('Total Debit amount is different from specified transaction amount'); return false;}"
                        + "return true;"
                        + "};\n"
                        + " pU.ps." + applicationName + ".editQtyPrice=function(ele)\n"
                        + "{\n"
                        + "$(ele).parent().next().children().eq(0).val('');"
                        + "\tpU.ps." + applicationName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + " pU.ps." + applicationName + ".editQtyPrice2=function(ele)\n"
                        + "{\n"
                        + "$(ele).parent().prev().children().eq(0).val('');"
                        + "\tpU.ps." + applicationName + ".calcTotal_Vat(true);\n"
                        + "}\n"
                        + "pU.ps." + applicationName + ".showItemSelector=function(td)\n"
                        + "{\n"
                        + "pU.ps." + applicationName + ".activerow=$(td).parent();"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(3).val('');"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(2).val('');"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).val('');"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(0).val('');"
                        + "pU.accountpicker.setCurrentinstance_Show($(td).children('input').eq(0));"
                        + "pU.accountpicker.dpDiv.find('.accountpoptable input.filter').eq(1).keyup().focus();"
                        + "};\n"
                        + " pU.ps." + applicationName + ".updatecart=function(active_element,tr_)\n"
                        + "{\n"
                        + "var tr=$(tr_);"
                        + "\t//update object\n"
                        + "var actrowc=pU.ps." + applicationName + ".activerow.children('td');\n"
                        + "var  datarowc=tr.children('td');\n"
                        + "var ident=datarowc[2].innerHTML+'-'+datarowc[0].innerHTML;"
                        + "if($('#" + applicationName + "SalesItems tr.'+ident).length>0){alert('an entry already exist with the specified account'); return ;}"
                        + "actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[1].innerHTML;"
                        + "actrowc[2].innerHTML=datarowc[2].innerHTML;\n"
                        + "actrowc.eq(7).children().eq(0).val(datarowc[0].innerHTML);"//update accountid
                        + "actrowc.eq(8).children().eq(0).val(datarowc[4].innerHTML);"//update account base type
                        + " pU.ps." + applicationName + ".activerow.addClass(ident);"
                        + "actrowc=datarowc=null;\n"
                        + "\tpU.ps." + applicationName + ".calcTotal_Vat();\n"
                        + "}\n"
                        + " pU.ps." + applicationName + ".addcartrow=function(fromblur)\n"
                        + "{\n"
                        + "\tvar len= $(\"#" + applicationName + "SalesItems\").find(\"tr\").length;\n"
                        + "var textval='1';\n"
                        + "if(len>1) try{textval= $(\"#" + applicationName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(2).text();}catch(exception){}\n"
                        + "if( textval!=''){"
                        + "\t\n"
                        + "var rowlen=0;"
                        + "try{rowlen=1*$(\"#" + applicationName + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(6).text();}catch(exception){}\n"
                        + "rowlen+=1;"
                        + "\t\n"
                        + "\t//construct object\n"
                        + "var cartitemid='" + applicationName + "item_'+rowlen;"
                        + "var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
                        + "cartitem +='<td>'+len+'</td>';//S/N\n"
                        + "cartitem +='<td class=\"link\" onclick=\"pU.ps." + applicationName + ".showItemSelector(this)\""
                        + "><input  class=\"hidden-accessible\"  popupcallback=\"pU.ps." + applicationName + ".updatecart\"/><span>" + ApplicationHelper.translate(sess, "Click to select account") + "</span></td>';//Product Name\n"
                        + "cartitem +='<td class=\" \" ></td>';//code\n"
                        + "cartitem +='<td class=\" \" ><input class=\"inlineeditor2 DR\" name=\"DR[]\"  onchange=\"pU.ps." + applicationName + ".editQtyPrice(this)\" /></td>';//DR\n"
                        + "cartitem +='<td><input class=\"inlineeditor2 CR\"  name=\"CR[]\" onchange=\"pU.ps." + applicationName + ".editQtyPrice2(this)\" /></td>';//CR\n"

                        + "cartitem +='<td><a  onclick=\"pU.ps." + applicationName + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
                        + "cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n"
                        + "cartitem +='<td class=\"hide\"><input name=\"accid[]\" value=\"\" /></td>';//accountid\n"
                        + "cartitem +='<td class=\"hide\"><input name=\"accidtype[]\" value=\"\" /></td>';//accountidbasetype\n"
                        + "cartitem +='</tr>';\t\n"
                        + "\t//inject into table object\n"
                        + "\t$(\"#" + applicationName + "SalesItems\").append(cartitem);\n"
                        + "cartitem=null;  \n"
                        + "}\n"
                        + "\tpU.ps." + applicationName + ".sortcartitem();\n"
                        + "}\n"
                        + " pU.ps." + applicationName + ".calcTotal_Vat=function(fromblur)\n"
                        + "{\n"
                        + "pU.ps." + applicationName + ".addcartrow(fromblur);\n"
                        + "pU.ps." + applicationName + ".calctotals();"
                        + "}\n"
                        + " pU.ps." + applicationName + ".deletecartitem=function(ind)\n"
                        + "{\n"
                        + "\t//delete item from table \n"
                        + "\t$(\"#" + applicationName + "item_\"+ind).remove();\n"
                        + "\t\n"
                        + "\tpU.ps." + applicationName + ".calcTotal_Vat();\n"
                        + "\treturn false;\n"
                        + "\t\n"
                        + "}\n"
                        + " pU.ps." + applicationName + ".sortcartitem=function()\n"
                        + "{\n"
                        + "//get number of children in SaleItems\n"
                        + "\tvar obj= $(\"#" + applicationName + "SalesItems\").find(\"tr\")\n"
                        + "\tvar len=obj.length;\n"
                        + "\tvar i=1;\n"
                        + "   var $j=0;\n"
                        + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
                        + "\t{\n"
                        + "\t\t$(obj[i]).children()[0].innerHTML=(i);\n"
                        + "\t}\n"
                        + "pU.ps." + applicationName + ".activerow=$(obj[len-1]);"
                        + "}\n"
                        + " pU.ps." + applicationName + ".resetform=function()\n"
                        + "{\n"
                        + "\t$(\" .item\",$(\"#" + applicationName + "SalesItems\")).remove();\n"
                        + "pU.ps." + applicationName + ".addcartrow();"
                        + "};\n"
                        + "pU.ps." + applicationName + ".calcTotal_Vat();\n"
                        + "</script> \n"
                );
                break;
        }
        // Every branch ends here, including modes 1 to 3 with an empty body, and the rpMode value
        // is passed through with the accumulated HTML.
        ApplicationHelper.renderPage(request, response, conn, sess, ApplicationHelper.translate(sess, "Post Journal Entry"), pageHtml, renderPageReason);
    }

    // The returned name is passed to handleSqlError as context when a database error occurs.
    @Override
    public String getServletInfo() {
        return "Account_Journal_Write";
    }
}
