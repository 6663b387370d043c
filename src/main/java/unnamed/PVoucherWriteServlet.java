/*
 * Handles the payment-voucher write page, choosing what to do from rpMode. In modes 4 and 5 it
 * validates the posted fields, inserts a pvoucher row, debits the chosen bank account and the
 * supplier or customer balance, posts a journal entry, and may queue an email of the printed
 * voucher. Outside modes 1 to 5 it builds the entry form and its client-side script. The database
 * work runs in a transaction unless the TransactionCommit request attribute is false; in that case
 * errors are rethrown and the outcome goes back through request attributes instead of an XML
 * reply.
 */
package unnamed;

import java.sql.SQLException;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;


/**
 * Answers both the bare path and its .jsp form.
 */
@WebServlet(name = "PVoucher_Write", urlPatterns =
{
	"/PVoucher_Write", "/PVoucher_Write.jsp"
})
public class PVoucherWriteServlet extends ApplicationServlet
{



	// Access and permission checks run before anything else. Every branch only fills html, and the
	// single renderPage call after the switch sends it, so modes 1 to 3 render an empty body.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
	{
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkPermission(request, session, db, "157", true);
		String scriptName = ApplicationHelper.getScriptName(request);
		StringBuilder html = new StringBuilder();
		int rpMode = ApplicationHelper.getModeParam(request, "rpMode");


		switch (rpMode)
		{
			// modes 4 and 5 register the voucher
			case 4:
			case 5:

				// Transaction handling is on by default; only an explicit TransactionCommit
				// attribute can turn it off. With it off, the caller gets NewPVoucherID and
				// TransactionSuccess attributes instead of an XML reply, and exceptions propagate.
				boolean useTransaction = true;
				if (ApplicationHelper.isFlagSet(request.getAttribute("TransactionCommit")))
					useTransaction = ApplicationHelper.toBoolean(request.getAttribute("TransactionCommit"));
				StringBuilder txXml = new StringBuilder();
				try
				{
					if (useTransaction)
						ApplicationHelper.prepareTransaction(request, db, session);


					ApplicationHelper.enforceRecordLimit2(db, session, "`pvoucher`", ApplicationHelper.translate(session, "Payment") + " " + ApplicationHelper.translate(session, "Voucher"));



					String Date = ApplicationHelper.getStringParam(request, session, "Date");
					int Mode = ApplicationHelper.getIntParam(request, "Mode");
					double Amount = ApplicationHelper.getDoubleParam(request, "Amount");
					int Currency = ApplicationHelper.getIntParam(request, "Currency");
					// Currency is checked here because getToGcRate and the bank-currency
					// comparison further down both depend on it.
					if (ApplicationHelper.isMissing(Currency))
						throw new ValidationException("Transaction Currency  not provided");

					String Purpose = ApplicationHelper.getParam(request, "Purpose");

					int SupplierID = ApplicationHelper.getIntParam(request, "SupplierID");
					// The customer id comes from the parameter named by the session's customer
					// column, and a blank value becomes "0".
					String tid = ApplicationHelper.getParam(request, session.getCustomerColumn());
					if (ApplicationHelper.isBlank(tid))
						tid = "0";
					// Ids starting with "OF" and longer than three characters are offline ids,
					// resolved through the OF_ID column; exactly one matching row is required. For
					// example "OF17" is replaced by that row's ID, while "OF1" is too short and
					// goes straight to parseId.
					if (tid.length() > 3 && tid.substring(0, 2).equals("OF"))
					{
						QueryResult qsc = db.query("select `ID` from `" + session.getCustomerTable() + "` where `OF_ID`='" + sqlText(tid) + "'");
						if (qsc.getRowCount() != 1)
						{
							qsc.release();
							throw new ValidationException(ApplicationHelper.translate(session, "Could not find") + " " + ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "with specified offline") + " ID:" + tid + " " + ApplicationHelper.translate(session, "try sync later"));
						}
						qsc.next();
						tid = qsc.getString("ID");
						qsc.release();
					}
					int Customer = ApplicationHelper.parseId(tid);

					int ReceiverType = ApplicationHelper.getIntParam(request, "ReceiverType");
					// ReceiverType 0 keeps only the supplier and any other value keeps only the
					// customer; type 2 then clears both. For example, type 1 with SupplierID 5 and
					// customer 7 ends with SupplierID 0 and Customer 7.
					if (ReceiverType == 0)
						Customer = 0;
					else
						SupplierID = 0;
					//other expense by default has all customer and supplier set to zero
					if (ReceiverType == 2)
					{
						SupplierID = 0;
						Customer = 0;
					}

					// Supplier and customer payments need a chosen party, while type 2 ("Others")
					// is allowed to have none.
					if (SupplierID == 0 && Customer == 0 && ReceiverType != 2)
						throw new ValidationException("Select  the " + session.getSupplierLabel() + " or " + session.getCustomerLabel());

					String Receiver = ApplicationHelper.getParam(request, "Receiver");
					String PaymentMadeBy = ApplicationHelper.getParam(request, "PaymentMadeBy");

					String BankInfo = ApplicationHelper.getParam(request, "BankInfo");

					int BankAccID = ApplicationHelper.getIntParam(request, "BankAccID");

					String CategoryID = ApplicationHelper.getParam(request, "CategoryID");
					String SubCategoryID = ApplicationHelper.getParam(request, "SubCategoryID");
					// A category is kept only together with a subcategory; otherwise both become
					// "0".
					if (ApplicationHelper.isBlank(SubCategoryID) && ApplicationHelper.isNotBlank(CategoryID))
					{
						SubCategoryID = "0";
						CategoryID = "0";
					}
					if (ApplicationHelper.isBlank(CategoryID))
					{
						SubCategoryID = "0";
						CategoryID = "0";
					}
					// Parsing ensures both values are integers, because they are concatenated into
					// the insert without quotes. " 12 " becomes "12", and non-numeric text throws
					// NumberFormatException, which the generic catch below handles.
					CategoryID = String.valueOf(Integer.parseInt(CategoryID.trim()));
					SubCategoryID = String.valueOf(Integer.parseInt(SubCategoryID.trim()));

					if (ApplicationHelper.isMissing(Amount)||Amount<=0)
						throw new ValidationException("Amount not provided");
                    
					// Any non-cash mode (1 bank transfer, 2 cheque on the form) needs a bank
					// account to debit.
					if (Mode!=0)
						if (BankAccID==0)
							throw new ValidationException("Bank Account not provided");



					// The rate scales Amount for the journal entry and the supplier or customer
					// balance, but the bank is debited in its own currency without it. For
					// example, Amount 100 at rate 1.5 posts 150 to the journal and the party, and
					// debits the bank by 100.
					float ToGCRate = ApplicationHelper.getToGcRate(request, session, Currency);



					if (ApplicationHelper.isBlank(Purpose))
						throw new ValidationException("Purpose not provided");

					if (ApplicationHelper.isBlank(Receiver))
						throw new ValidationException("Receiver not provided");

					if (ApplicationHelper.isBlank(PaymentMadeBy))
						throw new ValidationException("Payment Made By not provided");

					// The transaction starts only after every request-field check has passed, so a
					// rejected form never opens one. The lookups after this point can still throw
					// inside it.
					if (useTransaction)
						db.startTransaction();

					// These hold raw SQL fragments that are placed unquoted in the insert: NULL, a
					// quoted user id, or UTC_TIMESTAMP().
					String AutoApproved = "0";
					String ApprovedBy = "NULL";
					String DateApproved = "NULL";
					boolean isautoapproved = session.getSettingInt("PVoucherAutoApproved") == 1;
					if (isautoapproved)
					{
						AutoApproved = "1";
						ApprovedBy = "'" + session.getUserId() + "'";
						DateApproved = "UTC_TIMESTAMP()";
					}
					String DateR = "UTC_TIMESTAMP()";
					// PatchSeconds moves the registration time one second forward. It is removed
					// after use, so it affects only one insert per request.
					if (ApplicationHelper.isFlagSet(request.getAttribute("PatchSeconds")))
					{
						DateR = "ADDTIME(UTC_TIMESTAMP(),'00:00:01')";
						request.removeAttribute("PatchSeconds");
					}

					// The row id comes from seq_next_val, and getLastInsertId reads it back. Every
					// later update uses that id to point at this voucher.
					db.executeUpdate("insert into `pvoucher` set  " + " `ID`=seq_next_val('pvoucher') " + ",`SupplierID`='" + SupplierID + "'" + ",`" + session.getCustomerColumn() + "`='" + Customer + "'" + ",`Date`='" + sqlText(Date) + "'" + ",`Purpose`='" + sqlText(Purpose) + "'" + ",`Receiver`='" + sqlText(Receiver) + "'" + ",`PaymentMadeBy`='" + sqlText(PaymentMadeBy) + "'" + ",`Mode`='" + Mode + "'" + ",`BankInfo`='" + sqlText(BankInfo) + "'" + ",`Currency`='" + Currency + "'" + ",`Amount`='" + Amount + "'" + ",`UserID`='" + session.getUserId() + "'" + ",`LocationID`='" + session.getLocationId() + "'" + ",`ToGCRate`='" + ToGCRate + "'" + ",`CategoryID`=" + CategoryID + "" + ",`SubCategoryID`=" + SubCategoryID + "" + ",`DateRegistered`=" + DateR + ",`DateRegistered_`=" + DateR + ",`Approved`=" + AutoApproved + ",`ApprovedBy`=" + ApprovedBy + ",`DateApproved`=" + DateApproved);
					int ID = db.getLastInsertId();
					//=============================== get supplier
					
					int SGLAM = 0;
					// The supplier's SGLAM account is looked up only when a supplier survived the
					// ReceiverType rules, which means type 0.
					if (SupplierID > 0)
					{
						QueryResult qS = db.query(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + SupplierID + "'");
						if (!qS.next())
						{
							qS.release();
							throw new ValidationException(session.getSupplierLabel()+" " +ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + SupplierID);
						}
						SGLAM = qS.getInt("SGLAM");
						qS.release();
					}
					//==================== fetch for bank account
					int CGAM = 0;
					// The bank step records the account's previous last-transaction link
					// (BLTID/BLTType) on the voucher and repoints the account to this voucher with
					// type 10. It also stores the balance after the debit; for example, CurrentBal
					// 500 and Amount 120 give BCurrentBal 380. A currency mismatch is rejected
					// before either update runs.
					if (Mode!=0)
					{
						double CurrentBal = 0, BCurrentBal = 0;
						int BankAccCurrency = 0;
						int BLTID = 0;
						int BLTType = 0;

						QueryResult q = db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + BankAccID + "'");
						if (!q.next())
						{
							q.release();
							throw new ValidationException(ApplicationHelper.translate(session, "Bank Account") + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + BankAccID);
						}
						else
						{
							CGAM = q.getInt("GLAM");
							BankAccCurrency = q.getInt("Currency");
							CurrentBal = q.getDoubleValue("CurrentBal");
							BCurrentBal = CurrentBal - Amount;
							BLTID = q.getInt("BLTID");
							BLTType = q.getInt("BLTType");
							q.release();

							if (BankAccCurrency != Currency)
								throw new ValidationException(ApplicationHelper.translate(session, "Transaction  Currency") + ": " + Currency + " " + ApplicationHelper.translate(session, "is Different from the Specified Bank Account Currency") + ": " + BankAccCurrency + "");
							
							db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-'" + Amount + "', `BLTID`=" + ID + ",`BLTType`='" + 10 + "'   where  `ID`='" + BankAccID + "'");

							db.executeUpdate("update `pvoucher` set `BLTID`='" + BLTID + "'" + ",`BLTType`='" + BLTType + "' " + ",`BankAccID` =" + BankAccID + "" + ",`BCurrentBal`='" + BCurrentBal + "'" + "  where  `ID`=" + ID + "");
						}
					}
					
					// Each receiver type posts one journal entry type, using the cash code when
					// Mode is 0 and the bank code otherwise: 13/14 for suppliers, 27/28 for
					// customers, 39/40 for others. The Di*_Man attributes are put on the request
					// just before createJournalEntry, which receives that request; CGAM is nonzero
					// only when a bank account was read.
					if (ReceiverType==0)
					{
						if (CGAM>0)
							request.setAttribute("DiC_14_Man", CGAM);
					if (SGLAM>0)
					{
						request.setAttribute("DiD_13_Man", SGLAM);
						request.setAttribute("DiD_14_Man", SGLAM);
					}
					//========================== supplier
					AccountingUtil.createJournalEntry(request, db, session, ID,
						(Mode == 0) ? 13 : 14,
						Amount * ToGCRate, Date, ApplicationHelper.localizeText(session, "Payment") + " " + ApplicationHelper.localizeText(session, "Voucher") + " " + ApplicationHelper.localizeText(session, "with") + " ID:" + ID + " Name:" + Receiver);
					
					} else  if (ReceiverType==1)
					{
						if (CGAM>0)
							request.setAttribute("DiC_28_Man", CGAM);
					//============================= customer 
					AccountingUtil.createJournalEntry(request, db, session, ID,
								(Mode == 0) ? 27 : 28,
					   Amount * ToGCRate, Date, ApplicationHelper.localizeText(session, "Payment") + " " + ApplicationHelper.localizeText(session, "Voucher") + " " + ApplicationHelper.localizeText(session, "with") + " ID:" + ID + " Name:" + Receiver);
					}
					else if (ReceiverType==2)
					{
				if (CGAM>0)
							request.setAttribute("DiC_40_Man", CGAM);			
					AccountingUtil.createJournalEntry(request, db, session, ID,
								(Mode == 0) ? 39 : 40,
					   Amount * ToGCRate, Date, ApplicationHelper.localizeText(session, "Payment") + " " + ApplicationHelper.localizeText(session, "Voucher") + " " + ApplicationHelper.localizeText(session, "with") + " ID:" + ID + " Name:" + Receiver);
					}

					




					
					//initialsie as empty
					String cusEmail = "";
					// The supplier balance drops by the converted amount, and the supplier is
					// repointed to this voucher with type 10. The voucher keeps the previous link
					// and the new balance; for example, SCurrentBal 1000 with Amount 100 at rate
					// 1.5 leaves 850. The supplier's email is captured here for the notification
					// below.
					if (ReceiverType==0)
					{
					double SCurrentBal = 0;
					int SLTID = 0;
					int SLTType = 0;

					QueryResult q2 = db.query(" select `ID`,`SCurrentBal`,`SLTID`,`SLTType`,`Email` from `suppliers`  where  `ID`='" + SupplierID + "'");
					if (!q2.next())
					{
						q2.release();
						throw new ValidationException(session.getSupplierLabel() + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + SupplierID);
					}
					else
					{

						cusEmail = q2.getString("Email");

						SCurrentBal = q2.getDoubleValue("SCurrentBal");
						SCurrentBal = SCurrentBal - (Amount * ToGCRate);
						SLTID = q2.getInt("SLTID");
						SLTType = q2.getInt("SLTType");
						q2.release();
						db.executeUpdate("update `suppliers` set `SCurrentBal`=`SCurrentBal`-'" + Amount * ToGCRate + "', `SLTID`=" + ID + ",`SLTType`='" + 10 + "'   where  `ID`='" + SupplierID + "'");

						db.executeUpdate("update `pvoucher` set `SLTID`='" + SLTID + "'" + ",`SLTType`='" + SLTType + "' " + ",`SCurrentBal`='" + SCurrentBal + "'" + "  where  `ID`=" + ID + "");
					}
					
					}
					
					else if (ReceiverType==1)
					{
					double SCurrentBal = 0;
					int SLTID = 0;
					int SLTType = 0;

					// When emailColumnMode is 2, SEmail is aliased as Email, so the
					// getString("Email") below reads SEmail instead.
					QueryResult q2 = db.query(" select `ID`,`CurrentBal`,`LTID`,`LTType`," + (session.emailColumnMode == 2 ? " `SEmail` as " : "") + "`Email` from `" + session.getCustomerTable() + "`  where  `ID`='" + Customer + "'");
					if (!q2.next())
					{
						q2.release();
						throw new ValidationException(session.getCustomerLabel() + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + Customer);
					}
					else
					{

						// The customer update mirrors the supplier one, but on the session's
						// customer table with its CurrentBal and LTID/LTType columns.
						cusEmail = q2.getString("Email");

						SCurrentBal = q2.getDoubleValue("CurrentBal");
						SCurrentBal = SCurrentBal - (Amount * ToGCRate);
						SLTID = q2.getInt("LTID");
						SLTType = q2.getInt("LTType");
						q2.release();
						db.executeUpdate("update `" + session.getCustomerTable() + "` set `CurrentBal`=`CurrentBal`-'" + Amount * ToGCRate + "', `LTID`=" + ID + ",`LTType`='" + 10 + "'   where  `ID`='" + Customer + "'");

						db.executeUpdate("update `pvoucher` set `LTID`='" + SLTID + "'" + ",`LTType`='" + SLTType + "' " + ",`CurrentBal`='" + SCurrentBal + "'" + "  where  `ID`=" + ID + "");
					}
					
					}

					// A failed commit surfaces as a ValidationException carrying the database
					// error, which the generic catch reports. Without a transaction, the new id is
					// handed back to the caller instead.
					if (useTransaction)
					{
						ApplicationHelper.commitTransaction(request, db, session);
						if (!db.isOk())
							throw new ValidationException(db.getErrorMessage());
					} else
						request.setAttribute("NewPVoucherID", ID);
					// Logging and user notification run after commitTransaction. If either throws
					// in transaction mode, the error is reported and not rethrown.
					ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localizeText(session, "Registered") + " " + ApplicationHelper.localizeText(session, "Payment") + " " + ApplicationHelper.localizeText(session, "Voucher") + " " + ApplicationHelper.localizeText(session, "with") + " ID:" + ID + " " + ApplicationHelper.localizeText(session, "Amount") + ":" + session.getCurrencySymbol(Currency) + Amount);
					ApplicationHelper.notifyUsers(session, db, 33, ApplicationHelper.localizeText(session, "Registered") + " " + ApplicationHelper.localizeText(session, "Payment") + " " + ApplicationHelper.localizeText(session, "Voucher") + " " + ApplicationHelper.localizeText(session, "with") + " ID:" + ID + " " + ApplicationHelper.localizeText(session, "Amount") + ":" + session.getCurrencySymbol(Currency) + Amount, "", Purpose);



					// The reply element for voucher 42 reads tdesc="Payment Voucher - 42"
					// val="42", followed by the supplier and customer balance fragments. It is
					// built only in transaction mode, where appendReply sends it.
					if (useTransaction)
					{
						session.recordActivity("Payment Voucher of '" + session.getCurrencySymbol(Currency) + " " + Amount + "'  registered");
						txXml.append("<TransactionID ");
						txXml.append("UserID=\"" + session.getUserId() + "\" ");
						txXml.append("tdesc=\"Payment Voucher - " + ID + "\" ");
						txXml.append("val=\"" + ID + "\" ");
						txXml.append(" />");
						ApplicationHelper.appendSupplierBalances(db, session, request, txXml);
						ApplicationHelper.appendCustomerBalances(db, session, request, txXml);
					}


					//===== send email
					if (((ReceiverType==0&&session.getSettingInt("EmailSupplierTransaction") == 1||ReceiverType==1&&session.getSettingInt("EmailCustomerTransaction") == 1)) && session.getEmailOption() == 1)
					{
						if (ApplicationHelper.isNotBlank(cusEmail) && SmtpMailer.isValidEmail(cusEmail))
						{
							// Parameters are String arrays to match the servlet parameter-map
							// shape. The background task renders PVoucher_Printer.jsp for this ID
							// using its own connection.
							TreeMap emailParams = new TreeMap();
							emailParams.put("a", new String[]
							{
								"PVoucher_Printer.jsp"
							});
							emailParams.put("ID", new String[]
							{
								ID + ""
							});

							ApplicationHelper.runInBackground(new EmailTransactionTask(this, session, request, emailParams, response), 60);
						}
					}

				} catch (SQLException ex)
				{
					// SQL errors are logged. In transaction mode they are then swallowed, and
					// control falls through to appendReply with whatever txXml holds.
					ApplicationHelper.logSqlError(db.getConnection(), ex, session, getServletInfo());
					if (!useTransaction)
					{
						request.setAttribute("TransactionSuccess", false);
						throw ex;
					}
				} catch (Exception ex)
				{
					// Validation failures, number-format errors and any other exception are
					// reported to the session by message.
					session.reportError(ex.getMessage());

					if (!useTransaction)
					{
						request.setAttribute("TransactionSuccess", false);
						throw ex;
					}

				}
				// In transaction mode a reply is always appended, even after a caught error, in
				// which case txXml may be empty. Without a transaction this line is reached only
				// on success.
				if (useTransaction)
					ApplicationHelper.appendReply(html, session, txXml.toString());
				else
					request.setAttribute("TransactionSuccess", true);
				break;
			// nothing to do in these modes
			case 1:
			case 2:
			case 3:



				break;

			// The form posts back with rpMode 4 and names the client callbacks for reset, print
			// and offline print that the script below defines.
			default:

				ApplicationHelper.writeResponseForm(html, session, scriptName, new String[]
				{
					"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform",
					"printpophandler", "pU.ps." + scriptName + ".callprint",
					"printpophandleroffline", "pU.ps." + scriptName + ".callprintoffline"
				});
				
				
					 // On change, every div with the ReceiverType class is hidden and only the one
					 // whose id ends in the chosen value is shown: 0 for the supplier picker, 1
					 // for the customer picker, 2 for an empty div. The journal account rows are
					 // then toggled to match.
					 ApplicationHelper.appendLabeledHtml(html, session, ApplicationHelper.translate(session, "Payment-Type"), "<select class=\"form-control\" id=\"" + scriptName + "Type\"   name=\"ReceiverType\" "+" onchange=\""+" $('."+scriptName+"ReceiverType').hide(); " +	"$('#"+scriptName+"ReceiverType'+this.value).show();"+
							 	 "pU.ps." + scriptName + ".toggleDCaccounts();\" >" +
							"<option value=\"0\">"+ApplicationHelper.translate(session, session.getSupplierLabel())+"</option>"+
							"<option value=\"1\" >"+ApplicationHelper.translate(session, session.getCustomerLabel())+"</option>"+
							"<option value=\"2\" >"+ApplicationHelper.translate(session, "Others")+"</option>"+
							"     </select>");
			 String cl=""+scriptName+"ReceiverType";
			
			ApplicationHelper.appendRaw( html,"<div  class=\""+cl+"\"  id=\""+cl+"0\" >");
			// The hint lists the j13 and j14 rows, which are the supplier journal types posted
			// above.
			ApplicationHelper.appendPopupPicker(html, session, "supplierpicker", "SupplierID", ApplicationHelper.translate(session, session.getSupplierLabel()), new String[]
			{
				"id", scriptName + "SupplierID",
				"popupextrahint", ""+scriptName+"j13:d1,"+scriptName+"j14:d1"
			});
			ApplicationHelper.appendRaw( html,"</div><div class=\""+cl+"\" style=\"display:none;\" id=\""+cl+"1\">");
			ApplicationHelper.writeCustomerPicker(html, session, db, scriptName, true, false);
			ApplicationHelper.appendRaw( html,"</div><div class=\""+cl+"\" style=\"display:none;\" id=\""+cl+"2\">"+ "</div>");
			
			
			
			

			ApplicationHelper.addDatePickerFull(html, session, "Date", "",  "",ApplicationHelper.translate(session, "Date"), true);
			 ApplicationHelper.writeAccountPicker(html, session, db, scriptName);
			ApplicationHelper.writeCurrencyInput(html, session, scriptName);
			ApplicationHelper.writeToGcRateDefault(html, session, scriptName);
			ApplicationHelper.appendAmountInput(html, session, "Amount", "", session.getDefaultAmount(), ApplicationHelper.translate(session, "Amount"), true, scriptName, new String[]
			{
				"id", scriptName + "Amount"
			});
		
			// Cash (0) hides the bank section and any other mode shows it, which matches the
			// server rule that a non-cash mode needs BankAccID.
			ApplicationHelper.appendLabeledHtml(html, session, ApplicationHelper.translate(session, "Mode of payment"), "<select"+"  class=\"form-control\" id=\"" +scriptName + "Mode\"  val=\"0\" name=\"Mode\" onchange=\"if(this.value==0) $('#"+ scriptName + "BankInfo').hide(); else $('#"+ scriptName + "BankInfo').show(); \" >"+"<option value=\"0\" selected=\" selected\">"+ApplicationHelper.translate(session, "Cash")+"</option>"+"<option value=\"1\">"+ApplicationHelper.translate(session, "Bank Transfer")+"</option>"+"<option value=\"2\">"+ApplicationHelper.translate(session, "Cheque")+"</option>"+"     </select>");
			
			ApplicationHelper.appendRaw( html,"<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">");
			
			// This hint lists the bank-side rows j14, j28 and j40, one for each receiver type.
			ApplicationHelper.appendPopupPicker(html, session, "bankaccountpicker", "BankAccID",ApplicationHelper.translate(session, "Source Bank Account"), new String[]
			{
                "id", scriptName + "BankAccID",
				"popupextrahint", ""+scriptName+"j14:c1,"+scriptName+"j28:c1,"+scriptName+"j40:c1"
			});
			ApplicationHelper.appendTextInputWithLength(html, session, "BankInfo", "", ApplicationHelper.translate(session, "Transaction Info / Cheque No."), scriptName + "BankInfo", 100);
			
			ApplicationHelper.appendRaw( html,"</div>");
			ApplicationHelper.appendTextareaInput(html,session,"Purpose","",ApplicationHelper.translate(session,"Purpose / Services-Rendered / References"),null,true, new String[]{"maxlength","250","rows","3","id",scriptName+"Purpose"});
		
			ApplicationHelper.appendRequiredTextInput(html, session, "Receiver", "", ApplicationHelper.translate(session, "Received By"), scriptName + "Receiver", 50);
			ApplicationHelper.appendRequiredTextInput(html, session, "PaymentMadeBy", session.getDefaultPayer(), ApplicationHelper.translate(session, "Payment Made By"), scriptName + "PaymentMadeBy", 50);
		

	



			// callprint opens the server printer for the new id. callprintoffline builds print
			// data from the form: for customers and suppliers it splits the picker label on ':'
			// into name, company and mobile, and for others it uses Receiver for both names; Mode
			// 1 prints BANK and any other mode prints CASH. toggleDCaccounts shows only the
			// account-row pair matching the selected type, and it runs once at load so the default
			// supplier choice is reflected.
			ApplicationHelper.appendRaw(html, "<script type=\"text/javascript\"> pU.ps." + scriptName + ".callprint=function(nid," + "tdesc)\n" +
					"{\n"+ 
					"loadPrintPop(\"PVoucher_Printer.jsp?ID=\"+nid,\""+ApplicationHelper.translate(session,"Payment Voucher")+"\");\n" +
					"};\n" + " pU.ps." + scriptName + ".callprintoffline=function(nid)\n" +
					"{\n" +
				"var pc={};\n" +
				"pc.tid=nid;\n" +
				"pc.datetime=pU.getcurrenttimeformarted();\n" +
				"var tt=$$$('" + scriptName + "Type');\n" +
				"if(tt=='1')" +
				"{\n" +
				"pc.customerid=$$$('" + scriptName + session.getCustomerColumn() + "');\n" +
				"var cnm=$('#" + scriptName + session.getCustomerColumn() + "').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n" +
				"pc.customername=cnm[0].trim();\n" +
				"pc.companyname=cnm[1].trim();\n" +
				"pc.mobile=cnm[2];\n" +
				"}\n" +
				" else if(tt=='0')" +
				"{\n" +
				"pc.customerid=$$$('" + scriptName + "SupplierID');\n" +
				"var cnm=$('#" + scriptName + "SupplierID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n" +
				"pc.customername=cnm[0].trim();\n" +
				"pc.companyname=cnm[1].trim();\n" +
				"pc.mobile=cnm[2];\n" +
					"}\n" +		
					" else" +
					"{\n" +
				"pc.customerid='0';\n" +
				"pc.customername=$$$('" + scriptName + "Receiver');\n" +
				"pc.companyname=$$$('" + scriptName + "Receiver');\n" +
				"pc.mobile='';\n" +
					"}\n" +		
				"pc.date=$('#" + scriptName + "ReceiverType0').parent().find('input[datepicker=1][name=Date]').eq(0).val();\n" +
				"pc.bankinfo=$$$('" + scriptName + "BankInfo');\n" +
				"pc.paymentmadeby=$$$('" + scriptName + "PaymentMadeBy');\n" +
				"pc.receiver=$$$('" + scriptName + "Receiver');\n" +
				"pc.purpose=$$$('" + scriptName + "Purpose');\n" +
				"pc.amount=format(filter($$$('" + scriptName + "Amount')));\n" +
				"pc.amountinwords=pU.numberword.toword(filter($$$('" + scriptName + "Amount')))+' '+getcomboattr($$('" + scriptName + "CurrencyID'),'valueword');\n" +
				"pc.currency=getcomboattr($$('" + scriptName + "CurrencyID'),'valuesymbol');\n" +
				"pc.paymentmode=$$$('" + scriptName + "Mode')==1?'BANK':'CASH';\n" +
					" pU.loadPrintPopManual(nid+'_printframe','Print Payment Voucher','/PVoucher_PrinterTemplate.jsp',pc);\n" +
					"};\n" + 
					" pU.ps." + scriptName + ".resetform=function()\n" +
					"{\n" +
					" $('#" + scriptName + "BankInfo').hide();" +
					"};\n" + 
					
					" pU.ps." + scriptName + ".toggleDCaccounts=function()\n" +
					"{\n" +
					" var type=$$$('" + scriptName + "Type')*1;" +
					"if(type==0){" +
					"$('tr."+scriptName+"j27,tr."+scriptName+"j28,tr."+scriptName+"j39,tr."+scriptName+"j40').addClass('hide');"+
					"$('tr."+scriptName+"j13,tr."+scriptName+"j14').removeClass('hide');"+
					"}" +
					"else if(type==1){" +
					"$('tr."+scriptName+"j13,tr."+scriptName+"j14,tr."+scriptName+"j39,tr."+scriptName+"j40').addClass('hide');"+
					"$('tr."+scriptName+"j27,tr."+scriptName+"j28').removeClass('hide');"+
					"}" +
					"else {" +
					"$('tr."+scriptName+"j13,tr."+scriptName+"j14,tr."+scriptName+"j27,tr."+scriptName+"j28').addClass('hide');"+
					"$('tr."+scriptName+"j39,tr."+scriptName+"j40').removeClass('hide');"+
					"}" +
					"};\n" +
			"pU.ps."+scriptName+".toggleDCaccounts();" +
			"</script> \n");
			// Account pickers are written for the same six journal types that createJournalEntry
			// can receive.
			AccountingUtil.writeAccountPickers(html, session, db, scriptName, 13, 14, 27, 28, 39,40);

		
		
		ApplicationHelper.writeDefaultFooter(html, session, scriptName);
		break;
	}

	ApplicationHelper.
	renderPage(request, response, db,session,  ApplicationHelper.translate(session, "Write Payment Voucher"), html, rpMode);
}





	@Override
	public String getServletInfo()
	{
		// The same name is passed to logSqlError as the source of logged SQL errors.
		return "PVoucher_Write";
	}

	// Doubles backslashes and single quotes so a value can sit inside the '...' literals built
	// above; for example, O'Brien becomes O''Brien and a\b becomes a\\b. A null value returns
	// null, which string concatenation then writes as the text null.
	private static String sqlText(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}




}
