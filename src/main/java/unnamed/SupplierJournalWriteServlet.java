/*
 * Serves a form for writing a debit or credit journal against a supplier account and, in rpMode 4
 * or 5, posts it. Posting validates the input, reads the supplier row, inserts a supp_journals row
 * and adjusts the supplier's running balance. It can also register an expense through
 * ExpensesRegServlet, make a direct accounting journal entry and e-mail the printed journal in the
 * background. The request attribute TransactionCommit chooses between owning the database
 * transaction and replying to the client, or running inside a caller's transaction and reporting
 * through the TransactionSuccess and NewSuppJournalID attributes. Every mode ends by handing the
 * built output to ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Supp_JournalWrite", urlPatterns = { "/Supp_JournalWrite", "/Supp_JournalWrite.jsp" })
public class SupplierJournalWriteServlet extends ApplicationServlet {

	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, db);
		// A caller that sets ign_pre_called_amodule to true turns off both flags passed to the
		// module "109" privilege check.
		boolean performPriv = true;
		if (ApplicationHelper.hasAttribute(request.getAttribute("ign_pre_called_amodule"))
				&& ApplicationHelper.isAttributeTrue(request.getAttribute("ign_pre_called_amodule"))) {
			performPriv = false;
		}
		ApplicationHelper.checkModulePrivilege(request, session, db, "109", performPriv, performPriv);
		String scriptName = ApplicationHelper.getScriptName(request);
		String message = "";
		StringBuilder output = new StringBuilder();
		// Values 1 to 3 add no output, 4 and 5 post a journal, and any other value renders the
		// entry form; all paths reach renderPage below with this rpMode.
		final int rpMode = ApplicationHelper.readIntParam(request, "rpMode");
		switch (rpMode) {
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
		{
			StringBuilder transactionXml = new StringBuilder();
			// Defaults to owning the transaction; TransactionCommit false makes this block skip
			// the duplicate check, the begin and finish and the client reply, and rethrow failures
			// instead.
			boolean isTransaction = true;
			if (ApplicationHelper.hasAttribute(request.getAttribute("TransactionCommit"))) {
				isTransaction = ApplicationHelper.isAttributeTrue(request.getAttribute("TransactionCommit"));
			}
			try {
				if (isTransaction) {
					ApplicationHelper.verifyNotDuplicate(request, db, session);
				}
				ApplicationHelper.enforceRecordLimit2(db, session, "`supp_journals`", session.getAppName());
				String supplierId = ApplicationHelper.getStringParam(request, "SupplierID");
				double amount = ApplicationHelper.getDoubleParam(request, "Amount");
				int type = ApplicationHelper.getIntParam(request, "Type");
				// Only 0 is a debit; every other Type value is treated as a credit here, in the
				// balance sign and in the supplier update.
				String typeName = ((type == 0)) ? "Debit" : "Credit";
				String remarks = ApplicationHelper.getStringParam(request, "Remarks");
				int currencyId = ApplicationHelper.getIntParam(request, "Currency");
				if (ApplicationHelper.isMissing(currencyId)) {
					throw new ValidationException(
							ApplicationHelper.translate(session, "Transaction Currency  not provided"));
				}
				// supp_journals keeps Amount in the transaction currency together with this rate,
				// while balance changes use amount times the rate.
				float rate = ApplicationHelper.getToGcRate(request, session, currencyId);
				String expenseSetFromAmount = "";
				String date = ApplicationHelper.getDateParam(request, session, "Date");
				if (date.isEmpty()) {
					date = ApplicationHelper.getToday();
				}
				if (ApplicationHelper.isBlank(supplierId)) {
					throw new ValidationException(ApplicationHelper.translate(session, session.getPartyTerm()) + " "
							+ ApplicationHelper.translate(session, "not provided"));
				}
				// Zero and negative amounts are rejected along with a missing one.
				if (ApplicationHelper.isMissing(amount) || amount <= 0) {
					throw new ValidationException(ApplicationHelper.translate(session, "Amount   not provided"));
				}
				if (ApplicationHelper.isBlank(remarks)) {
					throw new ValidationException(ApplicationHelper.translate(session, "Remarks  not provided"));
				}
				// All validation runs before the transaction begins, so input errors never leave
				// an open transaction.
				if (isTransaction) {
					db.beginTransaction();
				}
				int journalId = 0;
				// get supplier account
				int affectedaccountId = 0;
				String cEmail = "";
				int sltid = 0;
				int slttype = 0;
				String companyName = "";
				double scurrentbal = 0;
				// SGLAM is kept for the direct journal entry; SLTID and SLTType are read before
				// the update below overwrites them, so the new journal row records the supplier's
				// previous values.
				QueryResult rs = db.executeQuery(" select " + "`ID`," + "`SGLAM`," + "`SLTID`," + "`SLTType`,"
						+ "`SCurrentBal`," + "`CompanyName`," + "`Email`" + " from `suppliers` "
						+ " where  `ID`='" + sqlString(supplierId) + "'");
				if (rs.next()) {
					affectedaccountId = rs.getInt("SGLAM");
					cEmail = rs.getString("Email");
					sltid = rs.getInt("SLTID");
					slttype = rs.getInt("SLTType");
					companyName = rs.getString("CompanyName");
					scurrentbal = rs.readDouble("SCurrentBal");
				} else {
					throw new ValidationException(ApplicationHelper.translate(session, session.getPartyTerm()) + " "
							+ ApplicationHelper.translate(session, "Account not found for") + " ID:" + supplierId);
				}
				// update account
				double supplacurrentbal = 0.00;
				// Example: Amount 100 at rate 1.5 gives damount 150; a debit on SCurrentBal 1000
				// stores 850, a credit 1150.
				double damount = amount * rate;
				if (type == 0) {
					supplacurrentbal = scurrentbal - damount;
				} else {
					supplacurrentbal = scurrentbal + damount;
				}
				String pregDateTime = "UTC_TIMESTAMP()";
				// PatchSeconds moves both timestamps one second later and is removed so it affects
				// only this insert.
				if (ApplicationHelper.hasAttribute(request.getAttribute("PatchSeconds"))) {
					pregDateTime = "ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
					request.removeAttribute("PatchSeconds");
				}
				// SCurrentBal here is the balance computed from the value read above; journalId is
				// then taken from getLastInsertId.
				db.execute("INSERT INTO `supp_journals` ("
						+ "`ID` ,"
						+ "`Date`,"
						+ "`DateTime` ,"
						+ "`DateTime_` ,"
						+ "`SupplierID` ,"
						+ "`Type` ,"
						+ "`Currency`,"
						+ "`Amount` ,"
						+ "`Issuedby` ,"
						+ "`Remarks` ,"
						+ "`SCurrentBal`,"
						+ "`LocationID`,"
						+ "`ToGCRate`,"
						+ "`SLTID`,"
						+ "`SLTType`"
						+ ")VALUES ("
						+ "seq_next_val('supp_journals') ," + "'" + sqlString(date) + "', " // registration date
						+ pregDateTime + " ," + pregDateTime + " , " + "'"
						+ sqlString(supplierId) + "', "
						+ "'" + type + "', " + "'" + currencyId + "'," + "'" + amount + "', "
						+ "'" + session.getUserId() + "',  " // [IssuedBy]
						+ "'" + sqlString(remarks) + "', "
						+ "'" + supplacurrentbal + "'," + "'" + session.getLocationId() + "' "
								+ "," + rate
								+ "," + sltid
								+ "," + slttype
								+ ")");
				journalId = db.getLastInsertId();
				// Points the supplier's latest transaction at this journal with SLTType 3 and
				// applies damount to the column itself instead of writing supplacurrentbal, e.g. a
				// debit of 150 runs SCurrentBal=SCurrentBal - 150.
				String sql_supp = "update `suppliers` set ";
				sql_supp += "`SLTID`=" + journalId + "";
				sql_supp += ",`SLTType`='" + 3 + "'";
				sql_supp += ", `SCurrentBal`=`SCurrentBal` ";
				sql_supp += ((type == 0)) ? "-" : "+";
				sql_supp += " " + damount + "  ";
				sql_supp += " where  `ID`='" + sqlString(supplierId) + "'";
				db.execute(sql_supp);
				String writeExpense = ApplicationHelper.getStringParam(request, "WriteExpense");
				// A missing WriteExpense counts as unchecked.
				if (ApplicationHelper.isBlank(writeExpense)) {
					writeExpense = "0";
				}
				// Only debits register an expense, and only when asked, with privilege 10 and
				// AccrualAccounting off, the same setting and privilege that make the form show
				// the checkbox.
				if ((type == 0) && writeExpense.equals("1") && session.hasPrivilege(10)
						&& session.getIntSetting("AccrualAccounting") == 0) {
					request.setAttribute("Beneficiary", "" + session.getPartyTerm() + " " + supplierId + "");
					request.setAttribute("Purpose",
							ApplicationHelper.translateWord(session, "DEBIT " + session.getAppName() + " with") + " ID:"
									+ journalId + " "
									+ ApplicationHelper.translateWord(session, "for") + " "
									+ ApplicationHelper.translateWord(session, session.getPartyTerm()) + ": "
									+ supplierId + " (" + companyName + ") " + remarks);
					request.setAttribute("DateTime", date);
					// TransactionCommit false runs ExpensesRegServlet inside this transaction; its
					// outcome comes back through the TransactionSuccess attribute, and false
					// aborts this journal by throwing.
					request.setAttribute("TransactionCommit", false);
					invokeServletQuietly(request, new BufferedResponse(), db, session, "/Fin_ExpensesReg.jsp",
							ExpensesRegServlet.class);
					boolean psuccess = ApplicationHelper.isAttributeTrue(request.getAttribute("TransactionSuccess"));
					if (!psuccess) {
						throw new ValidationException(ApplicationHelper.translate(session,
								"Transfered Execution For Expense Registration Failed -- " + session.getLastError()));
					}
					ApplicationHelper.showStatus(session,
							(Object) (ApplicationHelper.translate(session, "Transaction Status") + ":" + psuccess));
				}
				
				
				//direct journal entry
				if(ApplicationHelper.getIntParam(request,"directjounaltentry") == 1){
					// The form always posts directjounaltentry as 1; a positive supplier account
					// is preset for both journal codes 11 and 12.
					if (affectedaccountId > 0) {
						request.setAttribute("DiC_11_Man", affectedaccountId);
						request.setAttribute("DiD_12_Man", affectedaccountId);
					}
					
					// Type 1 posts under code 11 and a debit under 12, the same codes the form's
					// account pickers use, for damount in the converted currency.
					AccountingUtil.createJournalEntry(request, db, session, journalId, type == 1 ? 11 : 12, damount, date, ApplicationHelper.translateWord(session, session.getPartyTerm()) + " Direct "+typeName+" "+ApplicationHelper.translateWord(session, session.getAppName()) + " "+ApplicationHelper.translateWord(session, "with") + " ID:" + journalId + " Name:" + companyName);
				}
				
				if (isTransaction) {
					// finishTransaction can leave the connection unsuccessful without throwing, so
					// its state is checked and turned into a ValidationException.
					ApplicationHelper.finishTransaction(request, db, session);
					if (!db.isSuccessful()) {
						throw new ValidationException(db.getErrorMessage());
					}
				} else {
					// Nested callers get the new ID from this attribute rather than from an XML
					// reply.
					request.setAttribute("NewSuppJournalID", journalId);
				}
				ApplicationHelper.logActivity(request, session, db,
						ApplicationHelper.translateWord(session, "Wrote") + " " + typeName + " "
								+ ApplicationHelper.translateWord(session, session.getAppName()) + " "
								+ ApplicationHelper.translateWord(session, "with") + " ID:" + journalId
								+ " " + ApplicationHelper.translateWord(session, "for") + " "
								+ ApplicationHelper.translateWord(session, session.getPartyTerm()) + ": " + supplierId
								+ " Amount:" + session.getCurrencySymbol(currencyId) + amount);
				if (isTransaction) {
					session.setMessage(typeName + " " + session.getAppName() + " "
							+ ApplicationHelper.translate(session, "with") + " ID: " + journalId + "  "
							+ ApplicationHelper.translate(session, "Written"));
					// The reply XML carries the new journal ID as the TransactionID element.
					transactionXml.append("<TransactionID val=\"" + journalId + "\" " + "/>");
					ApplicationHelper.appendStockUnits(db, session, request, transactionXml);
				}
				// e-mail the printed journal to the supplier in the background
				if ((session.getMailMode() == 1) && (session.getIntSetting("EmailSupplierTransaction") == 1)
						&& ApplicationHelper.hasText(cEmail) && SmtpMailer.isValidEmail(cEmail)) {
					// Sent only when mail mode is 1, EmailSupplierTransaction is 1 and the
					// supplier's address passes validation; the task prints this journal through
					// Supp_JournalPrinter.jsp and is handed to runAsync with 60.
					TreeMap params = new TreeMap();
					params.put("a", new String[] { "Supp_JournalPrinter.jsp" });
					params.put("ID", new String[] { journalId + "" });
					ApplicationHelper.runAsync(new EmailTransactionTask5(this, session, request, params, response), 60);
				}
				// Released only on the success path; an exception skips this call.
				rs.release();
			} catch (SQLException sqlEx) {
				// In transaction mode an SQL error is only logged, so the reply below still goes
				// out; nested mode marks failure and rethrows to the caller.
				ApplicationHelper.logException(db.getLogWriter(), sqlEx, session, getServletInfo());
				if (!isTransaction) {
					request.setAttribute("TransactionSuccess", false);
					throw sqlEx;
				}
			} catch (Exception ex) {
				// Other failures, including validation messages, are stored as the session error
				// message.
				session.setErrorMessage(ex.getMessage());
				if (!isTransaction) {
					request.setAttribute("TransactionSuccess", false);
					throw ex;
				}
			}
			// Reached after success or a swallowed failure; transactionXml is empty if the failure
			// came before TransactionID was appended.
			if (isTransaction) {
				ApplicationHelper.appendReply(output, session, transactionXml.toString());
			} else {
				request.setAttribute("TransactionSuccess", true);
			}
			break;
		}
		default:
		{
			// The popup posts back with rpMode 4 and wires the Validate, confirmmessage and
			// callprint functions defined in the script below.
			ApplicationHelper.writePopupConfig(output, session, scriptName, new String[] { "rpMode", "4", "validator",
					"pU.ps." + scriptName + ".Validate", "confirmmessage", "pU.ps." + scriptName + ".confirmmessage",
					"printpophandler", "pU.ps." + scriptName + ".callprint" });
			ApplicationHelper.writeHiddenField(output, session, "directjounaltentry", "1");
			ApplicationHelper.writeDateField(output, session, "Date", "", "",
					ApplicationHelper.translate(session, "Date"), true);
			ApplicationHelper.writePickerField(output, session, "supplierpicker", "SupplierID",
					ApplicationHelper.translate(session, session.getPartyTerm()),
					new String[] { "id", scriptName + "SupplierID", "popupextrahint",
							scriptName + "j11:c1," + scriptName + "j12:d1" });
			// Choosing debit (0) shows the AsExpense section and credit hides it, matching the
			// server's rule that only debits register an expense.
			ApplicationHelper.writeSelectField(output, session, ApplicationHelper.translate(session, "Type"),
					"<select class=\"form-control\" id=\"" + scriptName + "Type\" "
							+ " val=\"0\" name=\"Type\" " + "" + "  onchange=\"if(this.value=='0') $('#" + scriptName
							+ "AsExpense').show(); else $('#" + scriptName + "AsExpense').hide();\" " + ">"
							+ "<option value=\"0\" selected=\" selected\">"
							+ ApplicationHelper.translate(session, "DEBIT") + "</option>" + "<option value=\"1\">"
							+ ApplicationHelper.translate(session, "CREDIT") + "</option>" + "</select>");
			ApplicationHelper.writeCurrencyInput(output, session, scriptName);
			ApplicationHelper.writeToGcRateDefault(output, session, scriptName);
			ApplicationHelper.writeAmountField(output, session, "Amount", "", session.getDefaultCurrency(),
					ApplicationHelper.translate(session, "Amount"), true, scriptName,
					new String[] { "id", scriptName + "Amount" });
			ApplicationHelper.writeTextAreaField(output, session, "Remarks", "",
					ApplicationHelper.translate(session, "Remarks"), null, true,
					new String[] { "maxlength", "250", "rows", "3" });

			ApplicationHelper.writeRaw(output, "<div id=\"" + scriptName + "AsExpense\">");
			// The checkbox starts checked when SupplierJournalAutoExpense is 1, and only then does
			// the AsExpense2 section with the expense picker start visible; FundFrom always posts
			// as 0.
			if ((session.getIntSetting("AccrualAccounting") == 0) && session.hasPrivilege(10)) {
				ApplicationHelper.writeCheckboxField(output, session, "WriteExpense", "1", "",
						session.getIntSetting("SupplierJournalAutoExpense") == 1,
						ApplicationHelper.translate(session, "Also Register the amount as Expenditure(Optional)"),"if(this.checked)$('#" + scriptName + "AsExpense2').show(); else $('#" + scriptName + "AsExpense2').hide();");
				ApplicationHelper.writeRaw(output, "<div id=\"" + scriptName + "AsExpense2\" style=\""
						+ ((session.getIntSetting("SupplierJournalAutoExpense") == 1) ? "" : "display:none;")
						+ "\">");
				ApplicationHelper.writeRaw(output, "<input type=\"hidden\" name=\"FundFrom\" value=\"0\" "
						+ "id=\"" + scriptName + "FundFrom\" />");

				ApplicationHelper.writeExpensePicker(output, session, db, scriptName,
						ApplicationHelper.translate(session, "Expense"));
				ApplicationHelper.writeRaw(output, "</div>");
			}
			
			
			ApplicationHelper.writeRaw(output, "</div>");
			// The client checks repeat the server's supplier and positive-amount rules; the
			// confirm text shows the chosen type label, currency symbol, amount, supplier ID and
			// the picker's displayed name.
			ApplicationHelper.writeRaw(output,
					"\t\t\t\t\t\t<script type=\"text/javascript\">" + "\t  pU.ps." + scriptName
							+ ".confirmmessage=function()\n" + "{\n"
							+ " return '" + ApplicationHelper.translate(session, "About to execute  a")
							+ " '+getcombolabel($$('" + scriptName + "Type'))+' " + session.getAppName() + " "
							+ ApplicationHelper.translate(session, "Transaction of Amount") + ": '+getcomboattr($$('"
							+ scriptName + "CurrencyID'),'valuesymbol')+' '+$$$('" + scriptName + "Amount')" + "+'<br/> "
							+ ApplicationHelper.translate(session, "for") + " " + session.getPartyTerm()
							+ ":<br/> ID: '" + "+$$$('" + scriptName + "SupplierID')+'<br/>'" + "+$('#" + scriptName
							+ "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> "
							+ ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?'" + ";"
							+ "};\n" + "\t  pU.ps." + scriptName + ".Validate=function()\n" + "{\n"
							+ "if ($$$('" + scriptName + "SupplierID')==\"\" ) {" + "alert('"
							+ ApplicationHelper.translate(session, "select a registered") + " "
							+ session.getPartyTerm() + "');return false;}\n" + "if($$$('" + scriptName
							+ "Amount')<=0) {" + "alert('" + ApplicationHelper.translate(session, "Amount cannot be 0")
							+ "'); return false;}\n" + " return true;" + "};\n" + " pU.ps." + scriptName
							+ ".callprint=function(nid)\n" + "{\n"
							+ "loadPrintPop(\"Supp_JournalPrinter.jsp?_durl=1&ID=\"+nid,'Print "
							+ session.getAppName() + "'+nid);\n" + "}\n" + "</script>");
			// Pickers for codes 11 and 12, the codes createJournalEntry uses for credit and debit.
			AccountingUtil.writeAccountPickers(output, session, db, scriptName, 11, 12);
			
			ApplicationHelper.writeFooterScripts(output, session, scriptName);
		}
		}// switch
		// Common exit for every mode; the title combines the session's party term and app name.
		ApplicationHelper.renderPage(request, response, db, session,
				ApplicationHelper.translate(session, "Write " + session.getPartyTerm() + "'s " + session.getAppName()),
				output, rpMode);
	}

	@Override
	public String getServletInfo() {
		return "Supp_JournalWrite";
	}

	// Escapes a value for a single-quoted SQL literal by doubling backslashes and single quotes,
	// e.g. it's becomes it''s; null is returned unchanged.
	private static String sqlString(String value) {
		if (value == null) {
			return value;
		}
		return value.replace("\\", "\\\\").replace("'", "''");
	}

}
