/*
 * Serves a bank withdrawal page: it either renders an entry form or, for rpMode 4 or 5, validates
 * the submitted fields, lowers the bank account balance, inserts a bankwithdraws row linked to the
 * account's previous last transaction, and optionally posts a journal entry. The request attribute
 * TransactionCommit decides whether this servlet runs its own transaction or works inside one
 * opened by calling code. In the second case, results go back through the request attributes
 * TransactionSuccess and NewBankWithdrawID, and failures are rethrown. All modes end by passing
 * the built output to the shared page renderer.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers a withdrawal from a bank account.
 */
 @WebServlet(name = "Fin_BankWithdrawReg", urlPatterns = { "/Fin_BankWithdrawReg", "/Fin_BankWithdrawReg.jsp" })
public class BankWithdrawRegServlet extends BaseReportServlet {

	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection db, UserSession session)
			{
		try {
		// Both access checks run before rpMode or any input is read.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkAccess(request, session, db, "36", true);

		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder pageOutput = new StringBuilder();
		// Values 1 to 3 leave the page body empty, 4 and 5 process a submission, and any other
		// value renders the form, whose hidden rpMode input is 4 so that submitting it reaches the
		// processing branch.
		int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
		switch (rpMode) {
			case 1:
			case 2:
			case 3:
				break;
			case 4:
			case 5: //processing
			{
				// Defaults to true, so a direct request manages its own transaction; parent code
				// sets TransactionCommit to false to keep control of the transaction itself.
				boolean transactionCommit = true;
				if (ApplicationHelper.isPresent(request
						.getAttribute("TransactionCommit"))) {
					transactionCommit = ApplicationHelper
							.toBoolean(request
									.getAttribute("TransactionCommit"));
				}
				QueryResult ba = null;
				try {
					if (transactionCommit)
						ApplicationHelper.startTransaction(request, db,
								session);
					ApplicationHelper.enforceRecordLimit2(
							db,
							session,
							"`bankwithdraws`",
							ApplicationHelper.translate(session, "Bank Withdrawal"));
					final String wDate = ApplicationHelper.getDateIfPresent(
							request, session, "DateWithDrawn");
					final String bankAccountId = ApplicationHelper
							.getStringParam(request, "BankAccID");
					// These length limits match the form's maxlength settings: RefNo 20 and Notes
					// 250.
					final String chequeNo = ApplicationHelper.getLimitedParam(
							request, "RefNo", 20);
					final double amount = ApplicationHelper.getDoubleParam(
							request, "Amount");
					final int bankCurrency = ApplicationHelper.getIntParam(
							request, "BankCurrency");
					final String notes = ApplicationHelper
							.getLimitedParam(request, "Notes", 250);
					final String beneficiary = ApplicationHelper
							.getLimitedParam(request, "Beneficiary", 50);

					// Zero or negative amounts are rejected; for example Amount=-5 throws here,
					// and the generic catch below turns it into a session error.
					if (ApplicationHelper.isEmptyNumber(amount) || amount <= 0) {
						throw new ValidationException(
								ApplicationHelper.translate(session, "Amount")
						+ " "
						+ ApplicationHelper.translate(session, "not provided"));
					}
					if (ApplicationHelper.isBlank(bankAccountId)) {
						throw new ValidationException(ApplicationHelper
								.translate(session, "Bank Account")
						+ " "
						+ ApplicationHelper.translate(session, "not provided"));
					}
					if (ApplicationHelper.isBlank(beneficiary)) {
						throw new ValidationException(ApplicationHelper
								.translate(session, "Beneficiary")
						+ " "
						+ ApplicationHelper.translate(session, "not provided"));
					}
					// check for invalid date
					if (DateUtils.isFutureDate(ApplicationHelper.getToday(),
							wDate)) {
						throw new ValidationException(ApplicationHelper
								.translate(session, "Specified date is in the future"));
					}

					// The rate is read before the commit so that the later journal amount can be
					// converted; the commit runs only in own-transaction mode and before any
					// account or withdrawal row is written.
					final float toGcRate = ApplicationHelper.getToGcRate(
							request, session, bankCurrency);
					if (transactionCommit)
						db.commit();

					// Debit the Bank Account
					int bankAccAssetManager = 0;
					int bltId = 0; // bank last transaction id
					int bltType = 0; // bank last transaction type
					double bankCurBal = 0;
					// The account ID is escaped and quoted because it is concatenated into the
					// SQL.
					ba = db
							.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='"
									+ ApplicationHelper.escapeSql(bankAccountId) + "'");
					if (ba.next()) {
						// check that the withdrawal Currency == bank currency
						if (bankCurrency != ba.getInt("Currency")) {
							throw new ValidationException(
									ApplicationHelper.translate(session,
											"Bank Account")
							+ " "
							+ ApplicationHelper.translate(session,
									"Currency")
							+ " "
							+ ApplicationHelper
									.translate(session,
									" is different from specified transaction currency"));
						}
						bankAccAssetManager = ba.getInt("GLAM");
						// The balance after the withdrawal is computed from the value just read;
						// for example CurrentBal 1000 and Amount 250 give 750, which is saved in
						// the withdrawal row as BCurrentBal. The update below subtracts in SQL
						// from the stored value instead.
						bankCurBal = ba.getDouble("CurrentBal") - amount;
						// The account's previous last-transaction ID and type are kept before the
						// account row is repointed below, so the new withdrawal can record them as
						// a back link.
						bltId = ba.getInt("BLTID");
						bltType = ba.getInt("BLTType");
						db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-"
								+ amount + "   where  `ID`='" + ApplicationHelper.escapeSql(bankAccountId) + "'");
					} else {
						throw new ValidationException(
								ApplicationHelper.translate(session,
										"Bank Account")
										+ " "
										+ ApplicationHelper.translate(session,
												"not found")
										+ " "
										+ ApplicationHelper.translate(session,
												"for") + " ID:" + bankAccountId);
					}

					// create the withdrawal
					db.executeUpdate("INSERT INTO `bankwithdraws` (`ID` ,`DateTime` ,`DateTime_`,`DateWithDrawn` ,`Currency`,`ToGCRate` ,`Amount`,`Beneficiary` ,`BankAccID` "
							+ ",`RefNo` ,`UserID` ,`Notes`,`LocationID`,`BCurrentBal`)VALUES "
							+ "(seq_next_val('bankwithdraws') , UTC_TIMESTAMP() ,UTC_TIMESTAMP() , '"
							+ wDate
							+ "', '"
							+ bankCurrency
							+ "','"
							+ toGcRate
							+ "' ,'"
							+ amount + "','" + ApplicationHelper.escapeSql(beneficiary) + "' , '"
							+ ApplicationHelper.escapeSql(bankAccountId) + "', '" + ApplicationHelper.escapeSql(chequeNo) + "',  '"
							+ session.getUserId() + "', '" + ApplicationHelper.escapeSql(notes) + "','"
							+ session.getLocationId() + "','" + bankCurBal
							+ "')");

					// Read straight after the INSERT, before any other statement, so the ID
					// belongs to this withdrawal.
					int bankWithdrawId = db.getLastInsertId();
					//save the Bank last dep/withdraw info. and vice versa
					db.executeUpdate("update `bankwithdraws` set `BLTID`='"
							+ bltId + "',`BLTType`='" + bltType + "'   where  `ID`="
							+ bankWithdrawId + "");
					
					// The account now points to this withdrawal as its last transaction, with type
					// 6.
					db.executeUpdate("update `bankacc` set `BLTID`="
							+ bankWithdrawId
							+ ",`BLTType`='"
							+ 6
							+ "'   where  `ID`='"
							+ ApplicationHelper.escapeSql(bankAccountId) + "'");

					//mark this withdrawal as an expense

					if (ApplicationHelper.getIntParam(request, "IsExpense") == 1) {
						// The expense flag is set only when IsExpense is exactly 1.
						db.executeUpdate("update `bankwithdraws` set `IsExpense`=1   where  `ID`="
								+ bankWithdrawId + "");
					}
					// A journal entry is posted unless IgnoreAcctJournalEntry is nonzero; the
					// amount is converted with the rate, for example 250 × 1.5 = 375.
					if (ApplicationHelper.getIntParam(request,
							"IgnoreAcctJournalEntry") == 0)
					{

						// the bank account's asset manager, if set, is passed on to the journal entry
						if (bankAccAssetManager > 0)
							request.setAttribute("DiC_8_Man",
									bankAccAssetManager);

						// The value 8 is also passed to writeAccountPickers on the form, so the
						// posting uses the same setting as the pickers shown.
						AccountingUtil
								.createJournalEntry(
										request,
										db,
										session,
										bankWithdrawId,
										8,
										(amount * toGcRate),
										wDate,
										"Bank Widthrawal with ID:"
												+ bankWithdrawId + " ref no:"
												+ chequeNo + " " + notes);
					}
					if (transactionCommit) {
						ApplicationHelper.endTransaction(request, db, session);
						// A failed end of transaction becomes a ValidationException, which the
						// generic catch reports as a session error.
						if (!db.isSuccess()) {
							throw new ValidationException(db.getErrorMessage());
						}
					} else {
						//pass the ID of the created withdrawal to parent code which declared the transaction
						request.setAttribute("NewBankWithdrawID", bankWithdrawId);
					}
					// Logging runs in both transaction modes, but only after every write above has
					// succeeded.
					ApplicationHelper.logActivity(
							request,
							session,
							db,
							ApplicationHelper.translateForLog(session, "Registered")
							+ " "
							+ ApplicationHelper.translateForLog(session,
									"Bank Withdrawal") + " "
							+ ApplicationHelper.translateForLog(session, "with")
							+ " ID:" + bankWithdrawId);
					if (transactionCommit) {
						// The success message is set only for direct requests, for example "Bank
						// Withdrawal of :<currency> 250.0 registered".
						session.setSuccessMessage(ApplicationHelper.translate(
								session, "Bank Withdrawal")
						+ " "
						+ ApplicationHelper.translate(session, "of")
						+ " :" + session.getCurrencyName(bankCurrency)
						+ " "
						+ amount
						+ " "
						+ ApplicationHelper
										.translate(session, "registered"));
					}
					ba.close();
					// Setting the result to null stops the finally block from closing it a second
					// time.
					ba = null;
				} catch (SQLException sqx) {
					// In own-transaction mode the SQL error is handled here and the page still
					// renders the reply; under a parent transaction the failure is flagged and
					// rethrown so the parent can react.
					ApplicationHelper.handleSqlException(db.getConnection(), sqx,
							session, getServletInfo());
					if (!transactionCommit) {
						request.setAttribute(
								"TransactionSuccess",
								false);
						throw sqx;
					}
				} catch (Exception e) {
					// This catches validation failures as well, and puts their message into the
					// session error that appendReply shows.
					session.setError(e.getMessage());
					if (!transactionCommit) {
						request.setAttribute(
								"TransactionSuccess",
								false);
						throw e;
					}
				} finally {
					if (ba != null)
						ba.close();
				}
				// Reaching this point under a parent transaction means no exception was rethrown,
				// so success is reported.
				if (transactionCommit) {
					ApplicationHelper.appendReply(pageOutput, session, null);
				} else {
					request.setAttribute(
							"TransactionSuccess",
							true);
				}
			}
			break;
			default:
		{
			// The hidden rpMode value 4 sends the submitted form into the processing branch.
			ApplicationHelper.writeRpModeInputs(pageOutput, session, scriptName,
					new String[] { "rpMode", "4" });
			ApplicationHelper.writeDateField(pageOutput, session,
					"DateWithDrawn",
					ApplicationHelper.translate(session, "Date") + " "
							+ ApplicationHelper.translate(session, "WithDrawn"));
			
			//bank currency, we set the default to 0
			ApplicationHelper.appendHtml(pageOutput,
					"<input id=\"" + scriptName
							+ "BankCurrency\"  name=\"BankCurrency\" type=\"hidden\" value=\"0\" />");
			
			// The popup callback names the function defined in the script below, which copies the
			// picked account's currency into the hidden BankCurrency field.
			ApplicationHelper.writeAccountPicker(pageOutput, 
					session, 
					"bankaccountpicker", 
					"BankAccID", 
					ApplicationHelper.translate(session, "Bank Account"),
					new String[]{"popupcallback","pU.ps." + scriptName + ".bankaccselected",
					"popupextrahint", scriptName+"j8:c1"});
			// print out the hidden tags
			ApplicationHelper.writeHiddenFields(pageOutput, session, scriptName);

			ApplicationHelper.writeNumberField(pageOutput, session, "Amount",
					0.0, session.getAmountFormat(),
					ApplicationHelper.translate(session, "Amount"),
					true, scriptName,
					new String[]{"id", scriptName+"Amount"});
			
			ApplicationHelper.writeTextField(pageOutput, session, "RefNo", "",
					ApplicationHelper.translate(session, "Ref No") + "("
					+ ApplicationHelper.translate(session, "Cheque No")
					+ "," + ApplicationHelper.translate(session,
							"Transaction") + " ID)", scriptName+"RefNo", 20);
			ApplicationHelper.writeOptionalField(pageOutput, session,
					"Beneficiary", "",
					ApplicationHelper.translate(session, "Beneficiary"));
			ApplicationHelper.writeTextArea(pageOutput, session, "Notes", "",
					ApplicationHelper.translate(session, "Notes"), null,
					false, new String[]{"maxlength","250",
					"rows","2"});
			//script to set the currency id and currency name when a bank account is selected
			//indexes from the select statement
			//Currency=6, ToGCRate=8
			ApplicationHelper.appendHtml(pageOutput, "<script type=\"text/javascript\">pU.ps."+scriptName+".bankaccselected=function(elem,trobj)\n{\n"+
					"$('#"+scriptName+"BankCurrency').val($(trobj).children().eq(6).text());\n"+
					"var val=$(trobj).children().eq(6).text();\n"+
					"var symbol=$(trobj).children().eq(1).text();\n"+
					"var name=$(trobj).children().eq(1).text();\n"+
					"var togcrate=$(trobj).children().eq(8).text();\n"+
					"TransactionCurrencyChanged('"+scriptName+"',val,name,symbol,togcrate,0);\n"+
					"}\n</script>");
			// Adds the journal account pickers that go with the posting made when the form is
			// processed.
			AccountingUtil.writeAccountPickers(pageOutput, session, db, scriptName,
					8);
			ApplicationHelper.writeSubmitButtons(pageOutput, session, scriptName);
		}
		}// end of switch
		// Every mode ends here; for rpMode 1 to 3 the page gets an empty body.
		ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Register") + " "
				+ ApplicationHelper.translate(session, "Bank Withdrawal"), pageOutput,
				rpMode);
		} catch (Throwable thrown) {
			// checked exceptions are passed on without being declared
			throw rethrowUnchecked(thrown);
		}
	}//end renderPage
	
	@Override
	public String getServletInfo() {
		// The same name is passed to handleSqlException when an SQL error is reported.
		return "Fin_BankWithdrawReg";
	}

	// T is inferred as RuntimeException at the call site, and the cast is erased, so any
	// throwable, checked or not, is thrown as it is without wrapping; the RuntimeException return
	// type lets callers write throw, so the compiler knows control ends there.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}

}//end class
