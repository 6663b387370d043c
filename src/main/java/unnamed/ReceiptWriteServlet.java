/*
 * Handles the payment-receipt page in two ways, chosen by rpMode. Any rpMode other than 1 to 5
 * builds an entry form whose header posts back rpMode 4. rpMode 4 or 5 validates the posted
 * receipt and then, inside one database transaction, inserts it and moves the customer balance,
 * the bank account (bank mode) and an optional invoice. It then posts a journal entry and logs,
 * notifies, emails and texts as configured. Both branches write into the shared StringBuilder sb,
 * which is handed to ApplicationHelper.renderPage at the end.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptWrite", urlPatterns = {"/Sales_ReceiptWrite","/Sales_ReceiptWrite.jsp"} )

public class ReceiptWriteServlet extends ApplicationServlet {

	// Each request passes through the access checks and then the rpMode switch. All branches fall
	// through to the single renderPage call, so the page chrome is rendered even when the write
	// fails.
	@Override
	public void renderPage(HttpServletRequest req, HttpServletResponse rsp, DbConnection db, UserSession session) {

		// Both access checks run before any parameter is read and apply to every rpMode, including
		// the plain form view.
		ApplicationHelper.checkAccess(req, rsp, session, db);
		ApplicationHelper.checkAccess(req, session, db, "16", true);

		// rname prefixes element ids and the pU.ps.<rname> script namespace, so this form's fields
		// and functions are addressed by that prefix throughout the generated HTML and JavaScript.
		String rname = ApplicationHelper.getScriptName(req);

		String frmdata = "";
		StringBuilder sb = new StringBuilder();
		// Values 1 to 3 leave sb empty, 4 and 5 run the write, and any other value renders the
		// form.
		int rpmode = ApplicationHelper.getIntParam(req, "rpMode");

		switch (rpmode) {

		case 1:
		case 2:
		case 3:
			break;

		case 4:
		case 5: { // write

			// replyBuilder stays empty if validation or a query throws. The failure is reported
			// only through session.setError or handleSqlError, and replyBuilder is still appended
			// after the try.
			StringBuilder replyBuilder = new StringBuilder();

			try {

				ApplicationHelper.initRequestContext(req, db, session);
				// The record limit on `receipts` is enforced before any validation or write takes
				// place.
				ApplicationHelper.enforceRecordLimit2(db, session, "`receipts`", ApplicationHelper.translate(session, "Payment Receipt"));

				// offlineid holds a ready SQL fragment, either the bare literal NULL or the quoted
				// id. That is why the INSERT places it without adding quotes.
				String offlineid = "NULL";
				boolean isOfflineSync = false;

				String toid = ApplicationHelper.getStringParam(req, "offlineid");

				if (ApplicationHelper.isNotEmpty(toid)) {
					offlineid = "'" + toid + "'";

					// _offlinesync is consulted only when an offlineid was sent. Without one,
					// isOfflineSync stays false and the offline timestamp branch below cannot run.
					isOfflineSync = ApplicationHelper.isNotEmpty(ApplicationHelper.getTrimmedParam(req, "_offlinesync"));

				}

				// DATETIME
				String DateTimeWritten = "UTC_TIMESTAMP()";
				// DateTimeWritten is a SQL expression (a function call or a quoted date) placed
				// unquoted in the INSERT. DateTimeWritten_ is the plain date text used for the
				// journal entry and the log.
				String DateTimeWritten_ = "UTC_TIMESTAMP()";
				int backdated = 0;

				// With feature 151 a TransDate may backdate the receipt. A date three days ago
				// gives Diff 3, so backdated becomes 1 and both timestamp variables take that
				// date. Today or a future date gives Diff of 0 or less, and the UTC_TIMESTAMP()
				// defaults stay.
				if (session.hasFeature(151)) {

					if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParam(req, "TransDate"))) {
						String sndt = "'" + ApplicationHelper.getDateOrEmpty(req, session, "TransDate") + "'";
						QueryResult u = db.executeQuery("select DATEDIFF(UTC_DATE()," + sndt + ") as `Diff`, Date(" + sndt + ") as `TransDate`");
						u.next();

						if (u.getInt("Diff") > 0) {
							backdated = 1;
							DateTimeWritten = sndt;
							DateTimeWritten_ = u.getString("TransDate");
						}

						u.release();
					}

				} else if (!session.hasFeature(151) && isOfflineSync && ApplicationHelper.isNotEmpty(ApplicationHelper.getRawParam(req, "_offline_rtime"))) {

					// Without feature 151, an offline sync uses the offline recording time
					// whatever Diff is. backdated stays 0, so the activity log does not mark it as
					// backdated.
					String sndt = "'" + ApplicationHelper.getDateOrEmpty(req, session, "_offline_rtime") + "'";
					QueryResult u = db.executeQuery("select DATEDIFF(UTC_DATE()," + sndt + ") as `Diff` , Date(" + sndt + ") as `TransDate`");
					u.next();
					DateTimeWritten = sndt;
					DateTimeWritten_ = u.getString("TransDate");
					u.release();

				}

				int INVOICEID = 0;

				String sINVOICEID = ApplicationHelper.getStringParam(req, "InvoiceID");
				// haveinivoice becomes 1 when the chosen invoice already holds a first receipt,
				// which switches the invoice update to the second receipt slot.
				int haveinivoice = 0;

				String CustomerID = ApplicationHelper.getStringParam(req, "CustomerID");
				double Amount = ApplicationHelper.getDoubleParam(req, "Amount");
				String Purpose = ApplicationHelper.getStringParam(req, "Purpose");

				// PaymentMode 0 is the CASH radio and 1 is the BANK radio in the form below.
				// Bank-only checks and updates key on the value 1.
				int PaymentMode = ApplicationHelper.getChoiceParam(req, "Poption");

				String CategoryID = ApplicationHelper.getStringParam(req, "CategoryID");
				String SubCategoryID = ApplicationHelper.getStringParam(req, "SubCategoryID");

				String sBankBranch = ApplicationHelper.getStringParam(req, "BankBranch");
				String sRefNo = ApplicationHelper.getStringParam(req, "RefNo");
				String sBankDepositor = ApplicationHelper.getStringParam(req, "BankDepositor");
				int sBankAccID = ApplicationHelper.getChoiceParam(req, "BankAccID");
				int sBankPType = ApplicationHelper.getChoiceParam(req, "BankPType");
				int ForeignCurrencyID = ApplicationHelper.getChoiceParam(req, "Currency");

				if (ApplicationHelper.isEmptyValue(ForeignCurrencyID)) {
					throw new ValidationException(ApplicationHelper.translate(session, "Transaction Currency  not provided"));
				}

				String sBankDate = ApplicationHelper.getOptionalParam(req, session, "BankDate");

				if (ApplicationHelper.isNotEmpty(sBankDate)) {
					sBankDate = "'" + (sBankDate) + "'";
				} else {
					sBankDate = "NULL";
				}

				// Amount must be strictly positive. Zero, negative and empty values are all
				// rejected before any query runs.
				if (ApplicationHelper.isEmptyValue(Amount) || Amount <= 0) {
					throw new ValidationException(ApplicationHelper.translate(session, "Amount   not provided"));
				}
				// The rate converts Amount into the units of the customer balance and the journal
				// entry. For example, Amount 100 at rate 1.5 gives a balance change of 150.
				float ToGCRate = ApplicationHelper.getToGcRate(req, session, ForeignCurrencyID);

				// A category is kept only together with a subcategory. CategoryID 4 with an empty
				// SubCategoryID becomes "0"/"0", and so does an empty CategoryID.
				if (ApplicationHelper.isEmpty(SubCategoryID) && ApplicationHelper.isNotEmpty(CategoryID)) {
					SubCategoryID = CategoryID = "0";
				}

				if (ApplicationHelper.isEmpty(CategoryID)) {
					SubCategoryID = CategoryID = "0";
				}

				if (ApplicationHelper.isEmpty(CustomerID) || ApplicationHelper.isEmpty(Purpose)) {
					throw new ValidationException(ApplicationHelper.translate(session, "Either") + " " + session.getCustomerLabel() + " " + "ID, " + ApplicationHelper.translate(session, "or purpose  not provided"));
				}

				// Bank mode needs both a reference number and a nonzero bank account id. Cash mode
				// skips both checks.
				if (PaymentMode == 1 && ApplicationHelper.isEmpty(sRefNo)) {
					throw new ValidationException(ApplicationHelper.translate(session, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided"));
				}

				if (PaymentMode == 1 && sBankAccID == 0) {
					throw new ValidationException(ApplicationHelper.translate(session, "Payment Mode: BANK specified, but no Bank Account was specified"));
				}

				// In cash mode the bank text fields become the SQL literal NULL. In bank mode they
				// are wrapped in quotes later, so the INSERT can place either form unquoted.
				if (PaymentMode == 0) {

					sBankBranch = "NULL";
					sRefNo = "NULL";
					sBankDepositor = "NULL";
					sBankDate = "NULL";

				} else {
					// With the UniqueBankRefNo setting on, any existing receipt with the same
					// RefNo blocks the write. The check runs before sRefNo is quoted, because the
					// query adds its own quotes.
					if (session.getIntSetting("UniqueBankRefNo") == 1) {
						QueryResult Check_uref = db.executeQuery("select `ID` from `receipts` where `RefNo`='" + sRefNo + "' limit 1");

						if (Check_uref.next()) {
							throw new ValidationException("A receipt already exist with the given Bank-RefNo Receipt-ID:" + Check_uref.getString("ID"));
						}
						Check_uref.release();
					}

					sBankBranch = "'" + sBankBranch + "'";
					sRefNo = "'" + sRefNo + "'";
					sBankDepositor = "'" + sBankDepositor + "'";
				}

				// Offline ID Resolution
				if (CustomerID.length() > 3 && CustomerID.substring(0, 2).equals("OF")) {
					QueryResult resolveCID = db.executeQuery("select `ID` from `customers` where `OF_ID`='" + CustomerID + "'");
					if (resolveCID.getRowCount() != 1) {

						throw new ValidationException(ApplicationHelper.translate(session, "Could not find") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "with specified offline") + " " + "ID:" + CustomerID + " " + ApplicationHelper.translate(session, "try sync later"));
					}

					resolveCID.next();
					CustomerID = (resolveCID.getString("ID"));
					resolveCID.release();

				}

				// An invoice is found by OF_ID or ID under the same "OF" rule. It must match
				// exactly one row, the current location, the resolved customer and the transaction
				// currency.
				if (ApplicationHelper.isNotEmpty((sINVOICEID))) {
					String q3;
					if (sINVOICEID.length() > 3 && sINVOICEID.substring(0, 2).equals("OF")) {
						q3 = "select * from `invoice` where `OF_ID`='" + sINVOICEID + "'";

					} else {
						q3 = "select * from `invoice` where `ID`='" + sINVOICEID + "'";

					}

					QueryResult update = db.executeQuery(q3);

					if (update.getRowCount() != 1) {
						throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + ": " + sINVOICEID + ApplicationHelper.translate(session, " does not exist or maybe has been deleted"));
					}

					update.next();
					INVOICEID = update.getInt("ID");

					if (update.getInt("LocationID") != session.getCurrentLocationId()) {
						throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + ": " + sINVOICEID + ApplicationHelper.translate(session, " was not issued in your") + " " + ApplicationHelper.translate(session, session.getLocationLabel()));
					}

					if (update.getInt("CustomerID") != ApplicationHelper.parseCustomerId(CustomerID)) {
						throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + ": " + sINVOICEID + ApplicationHelper.translate(session, " does not belong to the specifed") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()));
					}

					// An invoice takes at most two receipts. ReceiptID 0 means the first slot is
					// free, ReceiptID set with ReceiptID2 0 selects the second slot, and both set
					// rejects the write.
					if (update.getInt("ReceiptID") != 0) {
						if (update.getInt("ReceiptID2") != 0) {
							throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + ": " + sINVOICEID + ApplicationHelper.translate(session, " already has RECEIPTS associated to it"));

						} else {
							haveinivoice = 1;
						}
					}

					if (update.getInt("Currency") != ForeignCurrencyID) {
						throw new ValidationException(ApplicationHelper.translate(session, "Specified") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + ": " + sINVOICEID + ApplicationHelper.translate(session, " was issued using a different Currency"));
					}
					update.release();

				}

				// The read-only checks above run outside the transaction. Everything from here on,
				// including the customer and bank lookups, runs after startTransaction.
				db.startTransaction();

				// ContactName is CompanyName when that is non-empty, otherwise Title plus
				// FirstName. It feeds the journal text and the SMS [CONTACTNAME].
				QueryResult contacts = db.executeQuery(" select `ID`,`CurrentBal`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='" + CustomerID + "'");

				if (!contacts.next()) {
					throw new ValidationException(ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "Account not found for") + " ID:" + CustomerID);
				}

				// recipientemail
				String recipientemail = contacts.getString("Email");
				int CanReceiveSMS = contacts.getInt("CanReceiveSMS");
				String recipientmobile = contacts.getString("MobileNumber");
				String recipientName = contacts.getString("ContactName");
				int CanReceiveEmail = contacts.getInt("CanReceiveEmail");

				int customerLTID = contacts.getInt("LTID");
				int customerLTType = contacts.getInt("LTType");
				// newBalance is the customer balance after this receipt and is stored on the
				// receipt row. An old balance of 200 with a change of 150 stores 350.
				double oldCustomerBalance = contacts.getDoubleValue("CurrentBal");
				double balancedelta = Amount * ToGCRate;
				double newBalance = oldCustomerBalance + balancedelta;

				double oldbankbalance = 0;

				int bankBLTID = 0;
				int bankBLTTYPE = 0;
				int glaccountid = 0;

				if (PaymentMode == 1) {

					// The customer result is released before the variable is reused for the bank
					// account row. The customer fields it held were already copied into locals
					// above.
					contacts.release();
					contacts = db.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + sBankAccID + "'");

					if (!contacts.next()) {
						throw new ValidationException(ApplicationHelper.translate(session, "Bank Account") + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + sBankAccID);
					}

					glaccountid = contacts.getInt("GLAM");
					int accountForeignCurrency = contacts.getInt("Currency");

					oldbankbalance = contacts.getDoubleValue("CurrentBal");
					// The bank currency must equal the transaction currency, so Amount is added
					// without conversion. This balance is stored on the receipt as BCurrentBal,
					// and cash receipts store 0.
					oldbankbalance += Amount;

					bankBLTID = contacts.getInt("BLTID");
					bankBLTTYPE = contacts.getInt("BLTType");

					if (accountForeignCurrency != ForeignCurrencyID) {
						throw new ValidationException(ApplicationHelper.translate(session, "Transaction  Currency") + ": " + ForeignCurrencyID + " " + ApplicationHelper.translate(session, "is Different from the Specified Bank Account Currency") + ": " + accountForeignCurrency + "");
					}

				}

				if (INVOICEID > 0) {
					// The stored, notified and texted Purpose gains the invoice label and id as a
					// prefix. For invoice 42 it reads "<invoice label>:42 <purpose>".
					Purpose = session.getInvoiceLabel() + ":" + INVOICEID + " " + Purpose;
				}

				if (PaymentMode == 1) {
					db.executeUpdate(("update `bankacc` set `CurrentBal`=`CurrentBal`+'" + Amount + "'   where  `ID`='" + sBankAccID + "'"));
				} else {
					oldbankbalance = 0;
				}

				// The receipt captures the customer's current LTID/LTType before the customer row
				// is pointed at it, which chains each receipt to the previous transaction.
				// BankAccID is set only when positive.
				db.executeUpdate("INSERT INTO `receipts` set `ID`=seq_next_val('receipts') ,`OF_ID`=" + offlineid + ",`CustomerID` ='" + CustomerID + "'" + ",`Amount`='" + Amount + "' " + ",`Currency`='" + ForeignCurrencyID + "' " + ",`Purpose` ='" + Purpose + "'" + ",`PaymentMode` ='" + PaymentMode + "'" + ((sBankAccID > 0) ? (",`BankAccID` =" + sBankAccID + "") : "") + ",`BankPType` =" + sBankPType + "" + ",`BankBranch` =" + sBankBranch + "" + ",`RefNo`=" + sRefNo + " " + ",`BankDepositor`=" + sBankDepositor + " " + ",`BankDate`=" + sBankDate + "" + ",`CurrentBal`='" + newBalance + "' " + ",`UserID`='" + session.getUserId() + "' " + ",`DateTime`=" + DateTimeWritten + "" + ",`DateTime_`=" + DateTimeWritten + "" + ",`LocationID`='" + session.getCurrentLocationId() + "'" + ",`BCurrentBal`='" + oldbankbalance + "'" + ",`CategoryID`='" + CategoryID + "'" + ",`SubCategoryID`='" + SubCategoryID + "'" + ",`ToGCRate`=" + ToGCRate + "" + ",`LTID`=" + customerLTID + "" + ",`LTType`=" + customerLTType + "" + ",`DateTimeWritten`=UTC_TIMESTAMP()" + ",`DateTimeWritten_`=UTC_TIMESTAMP()" + ",`DateLastEdited`=UTC_TIMESTAMP()");
				int rcpid = db.getLastInsertId();
				// After the INSERT, the new receipt id becomes the customer's LTID with LTType 2.
				// The balance moves by the converted amount, not by the raw Amount.
				db.executeUpdate(("update `customers` set `CurrentBal`=`CurrentBal`+'" + balancedelta + "', `LTID`=" + rcpid + ",`LTType`='" + 2 + "'   where  `ID`='" + CustomerID + "'"));

				if (PaymentMode == 1) {
					// The bank account is chained the same way. The receipt first records the
					// account's previous BLTID/BLTType, then the account points at this receipt
					// with type 2.
					db.executeUpdate(("update `receipts` set `BLTID`='" + bankBLTID + "',`BLTType`='" + bankBLTTYPE + "'   where  `ID`=" + rcpid + ""));

					db.executeUpdate(("update `bankacc` set `BLTID`=" + rcpid + ",`BLTType`='" + 2 + "'   where  `ID`='" + sBankAccID + "'"));
				}

				// A second receipt adds Amount to Paid and fills ReceiptID2. A first receipt sets
				// Paid to Amount and fills ReceiptID.
				if (INVOICEID > 0) {
					if (haveinivoice != 0) {
						db.executeUpdate(("update `invoice` set `Paid`=`Paid`+" + Amount + ",`ReceiptID2`=" + rcpid + "  where  `ID`='" + INVOICEID + "'"));
					} else {
						db.executeUpdate(("update `invoice` set `Paid`=" + Amount + ",`ReceiptID`=" + rcpid + "  where  `ID`='" + INVOICEID + "'"));
					}
				}

				if (PaymentMode == 1 && glaccountid > 0) {
					// The account id from the bank account row is placed on the request before
					// createJournalEntry, which receives the same request.
					req.setAttribute("DiD_6_Man", glaccountid);
				}

				// Journal type 5 is used for cash and 6 for bank, matching the two pickers written
				// by writeAccountPickers in the form. The amount is the converted value.
				AccountingUtil.createJournalEntry(req, db, session, rcpid, (PaymentMode == 0) ? 5 : 6, Amount * ToGCRate, ApplicationHelper.formatDateTime(DateTimeWritten_), ApplicationHelper.translateRaw(session, "Payment Receipt") + " " + ApplicationHelper.translateRaw(session, "with") + " ID:" + rcpid + " Name:" + recipientName);
				ApplicationHelper.clearRequestState(req, db, session);

				// If the transaction did not commit, the database error becomes the page error.
				// The log, notice, notifications, email and SMS below are then skipped.
				if (!db.isCommitted()) {
					throw new ValidationException(db.getErrorMessage());

				}

				{
					// The log text gains "Backdated (date)" only when the TransDate path set
					// backdated. Offline-dated receipts log as plain writes.
					String ab = ApplicationHelper.translateRaw(session, "Wrote") + " ";

					if (backdated != 0) {
						ab = ab + " " + ApplicationHelper.translateRaw(session, "Backdated") + " (" + DateTimeWritten_ + ") ";
					}

					ApplicationHelper.logActivity(req, session, db, ab + ApplicationHelper.translateRaw(session, "Payment Receipt") + " " + ApplicationHelper.translateRaw(session, "with") + " ID:" + rcpid + " " + ApplicationHelper.translateRaw(session, "for") + " " + ApplicationHelper.translateRaw(session, session.getCustomerLabel()) + ": " + CustomerID + " " + ApplicationHelper.translateRaw(session, "Amount") + ": " + session.formatCurrency(ForeignCurrencyID) + Amount + "");
				}
				int id3 = rcpid;
				session.setNotice(ApplicationHelper.translate(session, "Payment Receipt with") + " ID: " + rcpid + "  " + ApplicationHelper.translate(session, "Written Amount") + ": " + session.formatCurrency(ForeignCurrencyID) + Amount);
				// sc is a script string, prefixed with "|", that is passed to notifyUsers. It
				// opens the receipt printer for the new id.
				String sc = "|loadPrintPop('Sales_ReceiptPrinter.jsp?_durl=1&ID=" + rcpid + "','Print Receipt" + ":" + rcpid + "'); return false;";

				ApplicationHelper.notifyUsers(session, db, 5, ApplicationHelper.translateRaw(session, "Payment Receipt") + " " + ApplicationHelper.translateRaw(session, "with") + " ID: " + rcpid + " " + ApplicationHelper.translateRaw(session, "Written") + " " + ApplicationHelper.translateRaw(session, "Amount") + ": " + session.formatCurrency(ForeignCurrencyID) + Amount, sc, Purpose);

				{
					// An email is scheduled only when the customer accepts email, email is
					// enabled, EmailCustomerTransaction is 1, and the address is non-empty and
					// passes SmtpMailer.isValidEmail.
					if (CanReceiveEmail == 1) {
						if (session.getEmailEnabled() == 1 && session.getIntSetting("EmailCustomerTransaction") == 1) {
							// email customer
							if (ApplicationHelper.isNotEmpty((recipientemail))) {
								if (SmtpMailer.isValidEmail((recipientemail))) {

									ApplicationHelper.scheduleEmail(new EmailTransactionTask4(this, session, rcpid, rsp, req));
								}
							}
						}
					}
				}

				if (CanReceiveSMS == 1) {

					// The SMS template placeholders are filled by text replacement. The balance
					// uses the default currency symbol because newBalance is in converted units,
					// and a zero balance prints as "0".
					ApplicationHelper.sendSms(session, recipientmobile, session.getTemplate("SMSReceipt").replace("[CONTACTNAME]", recipientName).replace("[TRANSACTIONTYPE]", "Payment Receipt").replace("[TRANSACTIONID]", rcpid + "").replace("[AMOUNT]", session.getCurrencySymbol(ForeignCurrencyID) + ApplicationHelper.formatDecimal(Amount, 2)).replace("[CUSTOMERID]", CustomerID).replace("[DESCRIPTION]", Purpose).replace("[AMOUNTPAID]", (session.getCurrencySymbol(ForeignCurrencyID) + ApplicationHelper.formatDecimal(Amount, 2))).replace("[CURRENTBALANCE]", (newBalance != 0) ? (session.getDefaultCurrencySymbol() + ApplicationHelper.formatDecimal(newBalance, 2)) : "0"));

				}

				contacts.release();

				// An embedded session gets the id through appendTransactionId. Otherwise the reply
				// is a TransactionID element followed by the customer balances.
				if (session.embedded) {
					ApplicationHelper.appendTransactionId(replyBuilder, session, id3);

				} else {

					replyBuilder.append("<TransactionID val=\"" + id3 + "\" "

							+ " />");

					ApplicationHelper.appendCustomerBalances(db, session, req, replyBuilder);

				}

			} catch (SQLException es) {

				// SQL failures go to handleSqlError along with this servlet's name. Every other
				// exception, including each ValidationException above, becomes the session error
				// message.
				ApplicationHelper.handleSqlError(db.getErrorWriter(), es, session, getServletInfo());

			} catch (Exception vv) {
				session.setError(vv.getMessage());

			}

			// The reply is appended on both success and failure. After a failure replyBuilder is
			// empty.
			ApplicationHelper.appendReply(sb, session, replyBuilder.toString());
		}
			break;

		default: {

			// GET PAYMENT RECEIPT

			ApplicationHelper.appendFormHeader(sb, session, rname, new String[] { "rpMode", "4", "onpostformreset", "pU.ps." + rname + ".resetform", "validator", "pU.ps." + rname + ".Validate", "confirmmessage", "pU.ps." + rname + ".confirmmessage", "printpophandler", "pU.ps." + rname + ".callprint", "printpophandleroffline", "pU.ps." + rname + ".callprintoffline" });

			if (session.hasFeature(151)) {
				// The date field appears only with feature 151, the same condition under which the
				// write branch reads TransDate.
				ApplicationHelper.appendDateField(sb, session, "TransDate", "-1", ApplicationHelper.translate(session, "Transaction Date/Time"), false);
			}

			// With feature 13, choosing a customer calls getcustomerinvoices, which loads that
			// customer's unpaid invoices into the unpaidinvoices div.
			ApplicationHelper.writeCustomerPickerWithCallback(sb, session, db, rname, true, true, session.hasFeature(13) ? (" pU.ps." + rname + ".getcustomerinvoices()") : "");

			ApplicationHelper.writeCurrencyInput(sb, session, rname);
			ApplicationHelper.writeToGcRateDefault(sb, session, rname);

			ApplicationHelper.appendAmountField(sb, session, "Amount", "", session.getAmountType(), ApplicationHelper.translate(session, "Amount"), true, rname, new String[] { "id", rname + "Amount" });

			ApplicationHelper.writeFundPicker(sb, session, db, rname, ApplicationHelper.translate(session, "Fund"), "23", "39");

			ApplicationHelper.appendTextareaInput(sb, session, "Purpose", ("" + ""), ApplicationHelper.translate(session, "Purpose"), null, true, new String[] { "maxlength", "500", "rows", "3", "id", rname + "Purpose" });

			// The radio matching session.getPaymentMode() starts checked. Switching to CASH or
			// BANK hides or shows the bank section by its prefixed id.
			ApplicationHelper.appendFormGroup(sb, session, ApplicationHelper.translate(session, "Method of payment"), "<span>" + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + rname + "Poption_0\"  " + ((session.getPaymentMode() == 0) ? " checked=\"checked\" " : "") + "   onchange=\"$('#" + rname + "bankinfodisplay').hide()\"/>" + "    " + ApplicationHelper.translate(session, "CASH") + "</span>" + "<span>" + "    <input rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + rname + "Poption_1\"  " + ((session.getPaymentMode() == 1) ? " checked=\"checked\" " : "") + " onchange=\"$('#" + rname + "bankinfodisplay').show()\"/>" + "    " + ApplicationHelper.translate(session, "BANK") + "</span>");

			// The bank section starts hidden when the session's payment mode is 0, mirroring the
			// CASH radio being checked.
			ApplicationHelper.appendRaw(sb, "<div id=\"" + rname + "bankinfodisplay\" style=\"" + ((session.getPaymentMode() == 0) ? " display:none " : "") + "\" >");
			// account picker
			ApplicationHelper.appendBankAccountPicker(sb, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Bank Account"), new String[] { "id", rname + "BankAccID", "popupextrahint", rname + "j6:d1" });

			// Option values 1 to 6 are what the write branch reads as BankPType. Value 6 is listed
			// before 5, and the empty option sends 0.
			ApplicationHelper.appendFormGroup(sb, session, ApplicationHelper.translate(session, "Payment Type"), "<select name=\"BankPType\" >" + "<option value='0'> </option>" + "<option value='1'>" + ApplicationHelper.translate(session, "POS") + "</option>" + "<option value='2'>" + ApplicationHelper.translate(session, "Transfer") + "</option>" + "<option value='3'>" + ApplicationHelper.translate(session, "Deposit") + "</option>" + "<option value='4'>" + ApplicationHelper.translate(session, "Cheque") + "</option>" + "<option value='6'>" + ApplicationHelper.translate(session, "Payment-Gateway") + "</option>" + "<option value='5'>" + ApplicationHelper.translate(session, "Others") + "</option>" + "</select>");

			ApplicationHelper.appendBranchInput(sb, session, "BankBranch", "Online", ApplicationHelper.translate(session, "Bank Branch"), 20);

			ApplicationHelper.appendDateTimeInput(sb, session, "BankDate", "", "", ApplicationHelper.translate(session, "Date of Bank Transaction"));

			ApplicationHelper.appendTextInputMaxLength(sb, session, "BankDepositor", "", ApplicationHelper.translate(session, "Payer/Depositor"), rname + "BankDepositor", 40);

			ApplicationHelper.appendTextInputMaxLength(sb, session, "RefNo", "N/A", ApplicationHelper.translate(session, "Transaction Ref No"), rname + "RefNo", 20);
			ApplicationHelper.appendRaw(sb, "</div>");

			ApplicationHelper.appendRaw(sb, "<div class=\"callout callout-info\"><p>" + ApplicationHelper.translate(session, "You may optionally attach this receipt to an unpaid") + " " + ApplicationHelper.translate(session, session.getInvoiceLabel()) + "</p>" + "</div>");

			ApplicationHelper.appendRaw(sb, "<div id=\"" + rname + "unpaidinvoices\"></div>");

			// The write branch reads this hidden field as InvoiceID. Leaving it empty writes a
			// receipt with no invoice.
			ApplicationHelper.appendHiddenInput(sb, session, "InvoiceID", "", ApplicationHelper.translate(session, session.getInvoiceLabel()) + "-ID");

			// Validate mirrors the server checks and additionally requires a depositor in bank
			// mode. callprintoffline builds the print data by splitting the customer label text on
			// ':' into name, company and mobile.
			ApplicationHelper.appendRaw(sb, "<script type=\"text/javascript\">" + "\t  pU.ps." + rname + ".getcustomerinvoices=function()\n" + "{\n" + " $('#" + rname + "unpaidinvoices').load('Sales_InvoiceViewUnpaidByCustomer.jsp?CustomerID='+$$$('" + rname + "CustomerID'));" + "};" + "\t  pU.ps." + rname + ".confirmmessage=function()\n" + "{\n" + " return '" + ApplicationHelper.translate(session, "About to execute  a PAYMENT RECEIPT Transaction of Amount") + ": '+getcomboattr($$('" + rname + "CurrencyID'),'valuesymbol')+' '+$$$('" + rname + "Amount')" + "+'<br/> " + ApplicationHelper.translate(session, "for") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + ":<br/> ID: '" + "+$$$('" + rname + "CustomerID')+'<br/>'" + "+$('#" + rname + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text()+'<br/> " + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?';" + "};\n" + "\t  pU.ps." + rname + ".Validate=function()\n" + "{\n" + "if ($$$('" + rname + "CustomerID')==\"\" ) {alert('" + ApplicationHelper.translate(session, "select a registered") + " " + session.getCustomerLabel() + "');return false;}\n" + "if($$$('" + rname + "Amount')<=0) {alert('Amount cannot be 0'); return false;}\n" + " if($$('" + rname + "Poption_1').checked && $$$('" + rname + "BankAccID')==\"\") {alert('" + ApplicationHelper.translate(session, "Select the Bank Account") + "');return false;}\n" + " if($$('" + rname + "Poption_1').checked && $$$('" + rname + "BankDepositor')==\"\") {alert('" + ApplicationHelper.translate(session, "Enter the name of the payer or depositor of the bank related transaction") + "');return false;}\n" + " if($$('" + rname + "Poption_1').checked && $$$('" + rname + "RefNo')==\"\") {alert('" + ApplicationHelper.translate(session, "Enter the Reference/Teller/Cheque number of the bank related transaction") + "');return false;}\n" + " return true;" + "};\n" + " pU.ps." + rname + ".callprint=function(nid)\n" + "{\n" + "loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=\"+nid,\"Print Receipt\");\n" + "}\n" + " pU.ps." + rname + ".callprintoffline=function(nid)\n" + "{\n" + "var pc={};\n" + "pc.tid=nid;\n" + "pc.datetime=pU.getcurrenttimeformarted();\n" + "pc.customerid=$$$('" + rname + "CustomerID');\n" + "var cnm=$('#" + rname + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n" + "pc.customername=cnm[0].trim();\n" + "pc.companyname=cnm[1].trim();\n" + "pc.mobile=cnm[2];\n" + "pc.purpose=$$$('" + rname + "Purpose');\n" + "pc.amount=format(filter($$$('" + rname + "Amount')));\n" + "pc.amountinwords=pU.numberword.toword(filter($$$('" + rname + "Amount')))+' '+getcomboattr($$('" + rname + "CurrencyID'),'valueword');\n" + "pc.currency=getcomboattr($$('" + rname + "CurrencyID'),'valuesymbol');\n" + "pc.paymentmode=$$('" + rname + "Poption_1').checked?'BANK':'CASH';\n" + " pU.loadPrintPopManual(nid+'_printframe','Print Receipt','/Sales_ReceiptPrinterTemplate.jsp',pc);\n" + "}\n" + " pU.ps." + rname + ".resetform=function()\n" + "{\n" + " if(UserPreferences['DefaultPaymentMethod']=='0')" + "{" + "$$('" + rname + "Poption_0').checked=true;\n" + " $('#" + rname + "bankinfodisplay').hide();" + "}\n" + "else{" + "$$('" + rname + "Poption_1').checked=true;\n" + " $('#" + rname + "bankinfodisplay').show();" + "}\n" + "};\n");
			ApplicationHelper.appendRaw(sb, "</script>    ");

			// Pickers are written for the same two journal types, 5 and 6, that the write branch
			// posts for cash and bank receipts.
			AccountingUtil.writeAccountPickers(sb, session, db, rname, 5, 6);

			ApplicationHelper.writeDefaultScripts(sb, session, rname);
		}
			break;

		}

		// Every branch, including 1 to 3 with an empty sb, renders through this one call along
		// with the rpMode.
		ApplicationHelper.renderPage(req, rsp, db, session, ApplicationHelper.translate(session, "Write Receipt"), sb, rpmode);
	}

	@Override
	public String getServletInfo() {
		// The same name is passed to handleSqlError when a SQL error occurs during a write.
		return "Sales_ReceiptWrite";
	}

}
