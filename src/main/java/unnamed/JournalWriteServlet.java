/*
 * Renders and processes a form that writes a debit or credit journal against a customer account.
 * With rpMode 4 or 5 it validates the posted fields, adjusts the customer's stored balance and
 * inserts a `journals` row. It may then register an expense and a direct accounting entry, log and
 * notify, and schedule an email or send an SMS. Any rpMode outside 1 to 5 builds the entry form
 * and its client scripts. When a calling servlet sets request attribute TransactionCommit to
 * false, it leaves transaction control to that caller and reports through request attributes.
 */
package unnamed;

import java.sql.SQLException;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Sales_JournalWrite", urlPatterns = {"/Sales_JournalWrite", "/Sales_JournalWrite.jsp"})
public class JournalWriteServlet extends ApplicationServlet {

	public JournalWriteServlet() {
	}

	@Override
	public String getServletInfo() {
		return "Sales_JournalWrite";
	}

	// Escapes a value for use inside the single-quoted SQL literals built below, and null stays
	// null. Backslashes are doubled first so that the backslashes added before quotes and NUL are
	// not doubled again: O'Brien\ becomes O\'Brien\\.
	private static String sqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\0", "\\0");
	}

	// Every mode shares the access checks at the top and the final renderPage call, and only the
	// switch body differs. rpMode 1 to 3 leave the form empty.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
			
		ApplicationHelper.checkAccess(request, response, session, db);
		// Module code "18" is checked. Both boolean arguments are true unless request attribute
		// ign_pre_called_amodule is set and truthy, in which case both are false.
		ApplicationHelper.checkModulePrivilege(request, session, db, "18", !(ApplicationHelper.isSet(request.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.asBoolean(request.getAttribute("ign_pre_called_amodule"))), !(ApplicationHelper.isSet(request.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.asBoolean(request.getAttribute("ign_pre_called_amodule"))));
		
		final String scriptName = ApplicationHelper.getScriptName(request);

		String pageTitle = "";
		StringBuilder form = new StringBuilder();

		switch (ApplicationHelper.getIntParam(request, "rpMode")) {
			case 1:
			case 2:
			case 3: {
				break;
			}

			case 4:
			case 5: {

                    StringBuilder feedbackXML = new StringBuilder();
                    // isTransaction defaults to true and changes only when TransactionCommit is
                    // set. The expense call further down uses this same signal toward
                    // ExpensesRegServlet.
                    boolean isTransaction = true;
                    if (ApplicationHelper.isSet(request.getAttribute("TransactionCommit"))) {
                        isTransaction = ApplicationHelper.asBoolean(request.getAttribute("TransactionCommit"));
                    }
                    try {
                        if (isTransaction) {
                            ApplicationHelper.startRequestTransaction(request, db, session);
                        }
                        ApplicationHelper.enforceRecordLimit2(db, session, "`journals`", session.getTransactionLabel());
                        String customerID = ApplicationHelper.getStringParam(request, "CustomerID");
                        double amount = ApplicationHelper.getDoubleParam(request, "Amount");
                        // Type 0 is a debit that lowers the balance. Any other value is labelled
                        // Credit and raises it.
                        int type = ApplicationHelper.getIntValue(request, "Type");
                        String label = type == 0 ? "Debit" : "Credit";
                        String description = ApplicationHelper.getStringParam(request, "Remarks");
                        int curID = ApplicationHelper.getIntValue(request, "Currency");
                        // The currency is required before the other fields are checked, because
                        // its rate feeds the conversion done later.
                        if (ApplicationHelper.isMissing(curID)) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Transaction Currency  not provided"));
                        }
                        float toGCrate = ApplicationHelper.getToGcRate(request, session, curID);
                        String subject = "";
                        String date = ApplicationHelper.getDateParam(request, session, "Date");
                        // An empty Date falls back to today.
                        if (date.isEmpty()) {
                            date = ApplicationHelper.getToday();
                        }
                        //validations
                        if (ApplicationHelper.isBlank(customerID)) {
                            // Checks run in the order customer, amount, remarks, and the first
                            // failure is thrown. A missing, zero or negative amount is rejected.
                            throw new ValidationException(ApplicationHelper.translate(session, session.getCustomerLabel()) + " ID " + ApplicationHelper.translate(session, "not provided"));
                        } else if (ApplicationHelper.isMissing(amount) || amount <= 0) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Amount") + " " + ApplicationHelper.translate(session, "not provided"));
                        } else if (ApplicationHelper.isBlank(description)) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Remarks") + " " + ApplicationHelper.translate(session, "not provided"));
                        }
                        // IDs longer than three characters that start with OF are resolved through
                        // `OF_ID`, as with OFab12. Exactly one match replaces customerID; no match
                        // or several matches throws. This lookup runs before the transaction
                        // begins.
                        if (customerID.length() > 3 && customerID.substring(0, 2).equals("OF")) {
                            QueryResult r_u = db.executeQuery("select `ID` from `customers` where `OF_ID`='" + sqlLiteral(customerID) + "'");
                            if (r_u.getRowCount() == 1) {
                                r_u.next();
                                customerID = r_u.getString("ID");
                                r_u.release();
                            } else {
                                r_u.release();
                                throw new ValidationException(ApplicationHelper.translate(session, "Could not find") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "with specified offline") + " ID:" + customerID + " " + ApplicationHelper.translate(session, "try sync later"));
                            }
                        }
                        if (isTransaction) {
                            db.beginTransaction();
                        }
                        // ContactName is CompanyName when it is non-empty, and otherwise Title
                        // plus a space plus FirstName.
                        QueryResult r_u = db.executeQuery(" select `ID`,`CurrentBal`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='" + sqlLiteral(customerID) + "'");
                        if (r_u.next()) {
                            int canreceiveemail = r_u.getInt("CanReceiveEmail");
                            String emailaddress = r_u.getString("Email");
                            int canreceivesms = r_u.getInt("CanReceiveSMS");
                            String phonenumber = r_u.getString("MobileNumber");
                            String contactname = r_u.getString("ContactName");
                            int oldlatesttransaction_id = r_u.getInt("LTID");
                            int oldlatesttransaction_type = r_u.getInt("LTType");
                            double customercurrentbalance = r_u.getDoubleValue("CurrentBal");
                            double newballance = 0;
                            // The amount is converted with the currency rate before it touches the
                            // balance. For example, amount 50 at rate 2.0 gives 100, so a debit on
                            // a balance of 300 gives newballance 200 and a credit gives 400.
                            double allnewamount = amount * toGCrate;
                            newballance = customercurrentbalance + ((type==0)?(-allnewamount):allnewamount);

                            // The stored balance is changed in SQL relative to its current value
                            // by the converted amount. newballance, computed from the value read
                            // above, is what goes into the journal row and the SMS.
                            db.executeUpdate("update `customers` set `CurrentBal`=`CurrentBal` "+(type==0 ? "-" : "+")+" "+allnewamount+"   where  `ID`='" + sqlLiteral(customerID) + "'");

                            // A positive JournalID_ reuses that ID, and the log text then says
                            // Edited. Otherwise the ID comes from seq_next_val('journals') and is
                            // read back with lastInsertId.
                            int gp = ApplicationHelper.getIntValue(request, "JournalID_");
                            String dtt = "UTC_TIMESTAMP()";
                            // Removing the attribute means only this one write gets both
                            // timestamps shifted by one second.
                            if (ApplicationHelper.isSet(request.getAttribute("PatchSeconds"))) {
                                request.removeAttribute("PatchSeconds");
                                dtt = "ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
                            }

                            // Amount is stored in the transaction currency together with ToGCRate,
                            // while CurrentBal holds the converted new balance. LTID and LTType
                            // record the customer's latest-transaction link as it was before this
                            // write.
                            db.executeUpdate("INSERT INTO `journals` (`ID` ,`Date`,`DateTime` ,`DateTime_` ,`CustomerID` ,`Type` ,`Currency`,`Amount` ,`Issuedby` ,`Remarks` ,`CurrentBal`,`LocationID`,`ToGCRate`,`LTID`,`LTType`)VALUES (" + (gp > 0 ? gp : "seq_next_val('journals')") + " ,'" + sqlLiteral(date) + "', " + dtt + " ," + dtt + " , '" + sqlLiteral(customerID) + "', '" + type + "', '" + curID + "','" + amount + "', '" + sqlLiteral(String.valueOf(session.getUserId())) + "',  '" + sqlLiteral(description) + "', '" + newballance + "','" + session.getLocationId() + "'," + toGCrate + "," + oldlatesttransaction_id + "," + oldlatesttransaction_type + ")");
                            int newLJournalID = gp > 0 ? gp : db.lastInsertId();
                            // Only after the insert does the customer's link point at this
                            // journal, with LTType 3, so the insert above still saw the previous
                            // link.
                            db.executeUpdate("update `customers` set `LTID`=" + newLJournalID + ",`LTType`='" + 3 + "'   where  `ID`='" + sqlLiteral(customerID) + "'");

                            String isExpense = ApplicationHelper.getStringParam(request, "WriteExpense");
                            // A blank WriteExpense counts as "0", so no expense is registered.
                            if (ApplicationHelper.isBlank(isExpense)) {
                                isExpense = "0";
                            }
                            // Expense registration needs a debit, WriteExpense 1, privilege 10 and
                            // AccrualAccounting 0. These are the same conditions under which the
                            // form offers the checkbox inside the debit-only block.
                            if (type==0 && isExpense.equals("1") && session.hasPrivilege(10) && session.getIntSetting("AccrualAccounting")==0) {
                                request.setAttribute("Beneficiary", ("" + session.getCustomerLabel() + " " + customerID + ""));
                                request.setAttribute("Purpose", (ApplicationHelper.localize(session, "DEBIT " + session.getTransactionLabel() + " with") + " ID:" + newLJournalID + " " + ApplicationHelper.localize(session, "for") + " " + ApplicationHelper.localize(session, session.getCustomerLabel()) + ": " + customerID + " " + description));
                                request.setAttribute("DateTime", date);
                                // These attributes pass the beneficiary, purpose and date to
                                // ExpensesRegServlet, and TransactionCommit false is the
                                // caller-mode signal. Its output is buffered and discarded, and
                                // only TransactionSuccess is read back; false aborts this write
                                // with the session's error detail.
                                request.setAttribute("TransactionCommit", false);
                                this.invokeServletQuietly(request, new BufferedResponse(), db, session, "/Fin_ExpensesReg.jsp", ExpensesRegServlet.class);

                                boolean transfermode = ApplicationHelper.asBoolean(request.getAttribute("TransactionSuccess"));
                                if (!transfermode) {
                                    throw new ValidationException(ApplicationHelper.translate(session, "Transfered Execution For Expense Registration Failed -- " + session.getErrorDetail()));
                                } else {
                                    ApplicationHelper.addStatusMessage(session, ApplicationHelper.translate(session, "Transaction Status") + ":" + transfermode);
                                }

                            }
                            // The form always posts directjounaltentry as 1 through a hidden
                            // field. Type 1 passes code 9 and other types pass code 10, with the
                            // converted amount.
                            if (ApplicationHelper.getIntValue(request, "directjounaltentry") == 1) {
                                //accounting part
                                AccountingUtil.createJournalEntry(request, db, session, newLJournalID, ((type==1) ? 9 : 10), allnewamount, date, ApplicationHelper.localize(session, session.getCustomerLabel()) + " Direct " + label + " " + ApplicationHelper.localize(session, session.getTransactionLabel()) + " " + ApplicationHelper.localize(session, "with") + " ID:" + newLJournalID + " Name:" + contactname);

                            }
                            // In own-transaction mode the transaction is ended here, and a
                            // database error after that becomes a ValidationException. In caller
                            // mode the new ID is exposed through NewCustomerJournalID instead.
                            if (isTransaction) {
                                ApplicationHelper.endRequestTransaction(request, db, session);
                                if (!db.isOk()) {
                                    throw new ValidationException(db.getErrorMessage());
                                }
                            } else {
                                request.setAttribute("NewCustomerJournalID", newLJournalID);
                            }

                            // The activity log and notifyUsers with code 6 receive the same text.
                            // It shows the unconverted amount with the transaction currency's
                            // symbol.
                            ApplicationHelper.logActivity(request, session, db, (ApplicationHelper.localize(session, (gp > 0 ? "Edited" : "Wrote")) + " " + label + " " + ApplicationHelper.localize(session, session.getTransactionLabel()) + " " + ApplicationHelper.localize(session, "with") + " ID:" + newLJournalID + " " + ApplicationHelper.localize(session, "for") + " " + ApplicationHelper.localize(session, session.getCustomerLabel()) + ": " + customerID + " " + ApplicationHelper.localize(session, "Amount") + ":" + session.getCurrencySymbolFor(curID) + amount));

                            ApplicationHelper.notifyUsers(session, db, 6, (ApplicationHelper.localize(session, (gp > 0 ? "Edited" : "Wrote")) + " " + label + " " + ApplicationHelper.localize(session, session.getTransactionLabel()) + " " + ApplicationHelper.localize(session, "with") + " ID:" + newLJournalID + " " + ApplicationHelper.localize(session, "for") + " " + ApplicationHelper.localize(session, session.getCustomerLabel()) + ": " + customerID + " " + ApplicationHelper.localize(session, "Amount") + ":" + session.getCurrencySymbolFor(curID) + amount), "", description);

                            // Only in own-transaction mode are the status message and the feedback
                            // XML, with TransactionID and customer balances, produced.
                            if (isTransaction) {
                                session.setStatusMessage((("" + label + " " + session.getTransactionLabel() + " " + ApplicationHelper.translate(session, "with") + " ID: " + newLJournalID + "  " + ApplicationHelper.translate(session, "Written"))));
                                feedbackXML.append("<TransactionID val=\"").append(newLJournalID).append("\" ").append(" />");
                                ApplicationHelper.appendCustomerBalances(db, session, request, feedbackXML);
                            }
                            // Email is scheduled only when the customer accepts email, the user
                            // type is 1, EmailCustomerTransaction is 1 and the address is
                            // non-blank and valid. The task receives a fresh parameter map naming
                            // Sales_JournalPrinter.jsp and the new ID, and runDelayed is given 60.
                            if (canreceiveemail == 1 && session.getUserType() == 1 && session.getIntSetting("EmailCustomerTransaction") == 1 && ApplicationHelper.hasText(emailaddress) && SmtpMailer.isValidEmail((String) emailaddress)) {
                                TreeMap params = new TreeMap();
                                params.put("a", new String[]{"Sales_JournalPrinter.jsp"});
                                params.put("ID", new String[]{(newLJournalID) + ""});
                                ApplicationHelper.runDelayed(new EmailTransactionTask2(this, session, request, params, response), 60);
                            }
                            if (canreceivesms == 1) {
                                // The SMSFundNote template has its placeholders filled in.
                                // [AMOUNTPAID] is always "0", and [CURRENTBALANCE] is "0" when the
                                // new balance is exactly zero, otherwise the default currency
                                // symbol plus two decimals.
                                ApplicationHelper.sendSms(session, phonenumber, session.getSetting((String) "SMSFundNote").replace((CharSequence) "[CONTACTNAME]", (CharSequence) contactname).replace("[TRANSACTIONTYPE]", label + " " + session.getTransactionLabel()).replace("[TRANSACTIONID]", newLJournalID + "").replace("[AMOUNT]", session.getCurrencyPrefix(curID) + ApplicationHelper.formatDecimal(amount, 2)).replace("[CUSTOMERID]", customerID).replace("[DESCRIPTION]", description).replace("[AMOUNTPAID]", "0").replace("[CURRENTBALANCE]", ((newballance != 0) ? (session.getCurrencySymbol() + ApplicationHelper.formatDecimal(newballance, 2)) : "0")));

                            }
                        } else {
                            // A customer ID with no matching row throws into the handlers below,
                            // like every other failure in this block.
                            throw new ValidationException(ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "account not found for") + " ID:" + customerID);
                        }
                        r_u.release();
                    } catch (SQLException e) {
                        ApplicationHelper.logException(db.getConnectionInfo(), e, session, getServletInfo());

                        if (!isTransaction) {
                            request.setAttribute("TransactionSuccess", false);
                            throw e;
                        }
                    } catch (Exception ex) {
                        // Other failures store their message as the session error and follow the
                        // same rule: swallowed in own-transaction mode, marked and rethrown in
                        // caller mode.
                        session.setError(ex.getMessage());
                        if (!isTransaction) {
                            request.setAttribute("TransactionSuccess", false);
                            throw ex;
                        }
                    }
                    // This point is reached in caller mode only after success. Own-transaction
                    // mode always replies with the feedback XML, which is empty when the write
                    // failed.
                    if (isTransaction) {
                        ApplicationHelper.appendReply(form, session, feedbackXML.toString());
                    } else {
                        request.setAttribute("TransactionSuccess", true);
                    }

                    break;
                    
			}
			default: {
                // The hidden fields make the submit use rpMode 4 and register the three client
                // hooks, keyed by scriptName, that the script below defines.
                ApplicationHelper.appendHiddenParams(form, session, scriptName, new String[]{"rpMode", "4", "validator", "pU.ps." + scriptName + ".Validate", "confirmmessage", "pU.ps." + scriptName + ".confirmmessage", "printpophandler", "pU.ps." + scriptName + ".callprint"});
                ApplicationHelper.appendHiddenInput(form, session, "directjounaltentry", "1", new String[0]);
                ApplicationHelper.appendDateInput(form, session, "Date", "", "", ApplicationHelper.translate(session, "Date"), true);
                ApplicationHelper.writeCustomerPicker(form, session, db, scriptName, true, true);
                // Selecting DEBIT (value 0) shows the AsExpense block and any other choice hides
                // it, matching the debit-only expense rule on the server.
                ApplicationHelper.appendSelectField(form, session, ApplicationHelper.translate(session, "Type"), new StringBuilder().append("<select class=\"form-control\" id=\"").append(scriptName)
                        .append("Type\"  val=\"0\" name=\"Type\" ")
                        .append("     onchange=\"if(this.value=='0') $('#").append(scriptName).append("AsExpense').show(); else $('#").append(scriptName).append("AsExpense').hide();\" >")
                        .append("<option value=\"0\" selected=\" selected\">").append(ApplicationHelper.translate(session, "DEBIT")).append("</option>")
                        .append("<option value=\"1\">").append(ApplicationHelper.translate(session, "CREDIT")).append("</option>")
                        .append("</select>").toString());
                ApplicationHelper.appendPartyField(form, session, scriptName);
                ApplicationHelper.appendCurrencyRow(form, session, scriptName);
                ApplicationHelper.appendAmountInput(form, session, "Amount", "", session.getDefaultCurrencyId(), ApplicationHelper.translate(session, "Amount"), true, scriptName, new String[]{"id", scriptName + "Amount"});
                ApplicationHelper.appendRemarksInput(form, session, "Remarks", "", ApplicationHelper.translate(session, "Remarks"), null, true, new String[]{"maxlength", "250", "rows", "3"});

                ApplicationHelper.appendRaw(form, "<div id=\"" + scriptName + "AsExpense\">");
                // The checkbox toggles the hidden AsExpense2 block, which holds FundFrom 0 and the
                // expense selector. It appears only under the same setting and privilege the
                // server checks before registering an expense.
                if (session.getIntSetting("AccrualAccounting")==0 && session.hasPrivilege(10)) {
                    ApplicationHelper.appendCheckbox(form, session, "WriteExpense", "1", "", false, ApplicationHelper.translate(session, "Also Register the amount as Expenditure(Optional)"), "if(this.checked)$('#" + scriptName + "AsExpense2').show(); else $('#" + scriptName + "AsExpense2').hide();", new String[0]);
                    ApplicationHelper.appendRaw(form, "<div id=\"" + scriptName + "AsExpense2\" style=\"display:none;\">");
                    ApplicationHelper.appendRaw(form, "<input type=\"hidden\" name=\"FundFrom\" value=\"0\" id=\"" + scriptName + "FundFrom\" />");
                    ApplicationHelper.appendExpenseSelect(form, session, db, scriptName, ApplicationHelper.translate(session, "Expense"));
                    ApplicationHelper.appendRaw(form, "     </div>");
                }
                ApplicationHelper.appendRaw(form, "</div>" );

                // confirmmessage builds the prompt from the chosen type, the currency symbol, the
                // amount and the customer ID and name. Validate stops the submit when no customer
                // is chosen or the amount is 0 or less. callprint opens the print popup for a
                // journal ID and, when EmailCustomerTransaction is 1, also requests
                // emailtransaction.jsp for it.
                final String var = new StringBuilder().append("\t\t\t\t\t  \n"
                        + "\t\t\t\t\t\t<script type=\"text/javascript\">\t  pU.ps.").append(scriptName).append(".confirmmessage=function()\n")
                        .append("{\n")
                        .append(" return '").append(ApplicationHelper.translate(session, "About to execute a")).append(" '+getcombolabel($$('").append(scriptName).append("Type'))+' ").append(ApplicationHelper.translate(session, session.getTransactionLabel())).append(" ").append(ApplicationHelper.translate(session, "Transaction of Amount")).append(": '+getcomboattr($$('").append(scriptName).append("CurrencyID'),'valuesymbol')+' '+$$$('").append(scriptName).append("Amount')")
                        .append("+'<br/> ").append(ApplicationHelper.translate(session, "for")).append(" ").append(session.getCustomerLabel()).append(":<br/> ID: '")
                        .append("+$$$('").append(scriptName).append("CustomerID')+'<br/>'")
                        .append("+$('#").append(scriptName).append("CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> ").append(ApplicationHelper.translate(session, "SHOULD I CONTINUE")).append("?'")
                        .append(";")
                        .append("};\n")

                        .append("\t  pU.ps.").append(scriptName).append(".Validate=function()\n")
                        .append("{\n").append("  if ($$$('").append(scriptName).append("CustomerID')==\"\" ) {alert('").append(ApplicationHelper.translate(session, "select a registered")).append(" ").append(session.getCustomerLabel()).append("');return false;}\n")
                        .append("     if($$$('").append(scriptName).append("Amount')<=0) {alert('").append(ApplicationHelper.translate(session, "Amount cannot be 0")).append("'); return false;}\n")
                        .append(" return true;")
                        .append("};\n")

                        .append(" pU.ps.").append(scriptName).append(".callprint=function(nid)\n")
                        .append("{\n" )
                        .append((session.getIntSetting("EmailCustomerTransaction") == 1) ? "$.get('emailtransaction.jsp?a=Sales_JournalPrinter.jsp&ID='+nid);\n" : "")
                        .append("loadPrintPop(\"Sales_JournalPrinter.jsp?_pp=1&ID=\"+nid,'Print ").append(session.getTransactionLabel()).append("'+nid);\n")
                        .append("}\n")
                        .append("</script>")
                        .toString();

                ApplicationHelper.appendRaw(form, var);
                // The pickers receive codes 9 and 10, the same codes the direct accounting entry
                // chooses between by type.
                AccountingUtil.writeAccountPickers(form, session, db, scriptName, 9, 10);
                ApplicationHelper.appendSubmitButton(form, session, scriptName);
				break;
			}
		}

		// The title and the final render apply to every mode, and rpMode is passed through so the
		// renderer can tell a form page from a submit reply.
		pageTitle = ApplicationHelper.translate(session, "Write " + session.getTransactionLabel());
		ApplicationHelper.renderPage(request, response, db, session, pageTitle, form, ApplicationHelper.getIntParam(request, "rpMode"));

	}

}
