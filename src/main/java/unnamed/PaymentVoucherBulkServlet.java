/*
 * Lets a user enter many payment vouchers in one grid and posts them together. With no recognised
 * rpMode, renderPage builds the entry form. renderPaymentFields writes the payment-wide fields,
 * renderEntriesTable an empty row table, renderItemFields the hidden carrier fields and account
 * pickers, and renderScripts the browser code that turns every grid row into eight
 * newline-separated lines in the hidden ItemsData field. The form posts back with rpMode 4. That
 * branch reads the shared header values once, then for each eight-line entry inserts a pvoucher
 * row, adjusts bank and supplier or customer balances, creates a journal entry, and logs and
 * notifies. Any exception ends the loop and is reported through the session.
 */
package unnamed;

import java.sql.SQLException;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Using Write Bulk to write multiple payments at one go
@WebServlet(name = "PVoucher_WriteBulk", urlPatterns = {"/PVoucher_WriteBulk", "/PVoucher_WriteBulk.jsp"})
public class  PaymentVoucherBulkServlet  extends ApplicationServlet {
    // Dispatches on rpMode: 4 and 5 post the bulk entries, 1 to 3 add nothing to the body, and any
    // other value renders the input form. Every path then ends in ApplicationHelper.renderPage
    // with the built buffer.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // The access and permission checks run first, ahead of any parameter reading or database
        // write.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "157", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder sb = new StringBuilder();
        // rpMode selects the branch below; the form rendered in the default branch sets it to 4
        // for its own submit.
        int rpMode = ApplicationHelper.readIntParam(request, "rpMode");

        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Reply payload for the post; only the success path at the end of the try block
                // fills it, so it stays empty if any step throws.
                StringBuilder inboxxml = new StringBuilder();
                try {
                    ApplicationHelper.prepareRequest(request, db, session);
                    // Called once for the whole batch, before any voucher is inserted.
                    ApplicationHelper.enforceRecordLimit2(db, session, "`pvoucher`", ApplicationHelper.translate(session, "Payment") + " " + ApplicationHelper.translate(session, "Voucher"));
                    // Currency, rate, mode, payer, bank info and bank account are read once and
                    // applied to every entry in the batch; only the per-row values come from
                    // ItemsData.
                    int Currency = ApplicationHelper.readIntValue(request, "Currency");
                    if (ApplicationHelper.isNullValue(Currency)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Transaction Currency  not provided"));
                    }
                    // ToGCRate converts Amount for journal entries and supplier or customer
                    // balances, while the bank balance is reduced by the unconverted Amount.
                    float ToGCRate = ApplicationHelper.getToGcRate(request, session, Currency);
                    int Mode = ApplicationHelper.readIntValue(request, "Mode");
                    String PaymentMadeBy = ApplicationHelper.readStringParam(request, "PaymentMadeBy"); 
                    String BankInfo = ApplicationHelper.readStringParam(request, "BankInfo");
                    int BankAccID = ApplicationHelper.readIntValue(request, "BankAccID");
                    // The transaction is opened before the first insert so that every entry of the
                    // batch is written inside it.
                    db.beginTransaction();
                    ApplicationHelper.readStringParam(request, "Items");
                    //read the grid of linear data input into memory via a function
                    String[] items = ApplicationHelper.splitText("\n", ApplicationHelper.normalizeNewlines(ApplicationHelper.readRawParam(request, "ItemsData")));
                    // The client script joins rows with a newline and ends each row's category
                    // with '_', so each row yields eight lines. A batch of two rows gives 16
                    // lines, and the loop runs with i = 0 and i = 8.
                    int len = ApplicationHelper.arrayLength(items);
                    int i = 0;
                    // These hold the current entry's values and are overwritten at the top of
                    // every iteration; supplierSGLAM and bankGLAM are also zeroed per entry
                    // further down, so one entry's ledger accounts never carry into the next.
                    int ReceiverType = 0;
                    int SupplierID = 0;
                    int supplierSGLAM = 0;
                    int bankGLAM = 0;
                    int CustomerID = 0;
                    double Amount = 0.0, totalamount = 0.0;
                    String Purpose = "", Receiver = "";
                    String CategoryID = "0";
                    String SubCategoryID = "0";
                    String date = "";
                    String rawCategoryID = "";

                    // each entry is made of 8 consecutive lines
                    for (i = 0; i < len; i = i + 8) {
                        // totalamount is cleared per entry and later set to Amount times ToGCRate
                        // only for supplier or customer entries.
                        totalamount = 0.0;
                        // The line order matches the Validate script in renderScripts: date,
                        // receiver type, supplier ID, customer ID, amount, purpose, receiver name,
                        // category. Non-numeric ID or amount text becomes 0 through the parse
                        // helpers.
                        date = ApplicationHelper.cleanValue(items[i]); 
                        // Receiver type 0 is supplier, 1 customer and 2 others, matching the
                        // option values of the row's type select.
                        ReceiverType = ApplicationHelper.parseIntOrZero(ApplicationHelper.cleanValue(items[i + 1]));
                        SupplierID = ApplicationHelper.parseIntOrZero(ApplicationHelper.cleanValue(items[i + 2]));
                        CustomerID = ApplicationHelper.parseIntOrZero(ApplicationHelper.cleanValue(items[i + 3]));
                        Amount = ApplicationHelper.parseDoubleOrZero(ApplicationHelper.cleanValue(items[i + 4]));
                        Purpose = ApplicationHelper.cleanValue(items[i + 5]);
                        Receiver = ApplicationHelper.cleanValue(items[i + 6]);
                        // The eighth line carries the '_' suffix the client script appends after
                        // the category, and replaceChar is applied to it with that character.
                        rawCategoryID = ApplicationHelper.replaceChar(ApplicationHelper.cleanValue(items[i + 7]), '_');
                        CategoryID = "";
                        SubCategoryID = "";
                        // When hasSeparator accepts the text, it is split on '-': "12-3" gives
                        // CategoryID "12" and SubCategoryID "3". Otherwise both are "0". Each half
                        // goes through parseIntOrZero, so the values are bare integers, which is
                        // why they are written unquoted in the insert.
                        if (ApplicationHelper.hasSeparator(rawCategoryID)) {
                            CategoryID = String.valueOf(ApplicationHelper.parseIntOrZero(rawCategoryID.split("-")[0].trim()));
                            SubCategoryID = String.valueOf(ApplicationHelper.parseIntOrZero(rawCategoryID.split("-")[1].trim()));
                        } else {
                            CategoryID = SubCategoryID = "0";
                        }

                        // If lookupValue with the session's date format yields a blank date, the
                        // entry is dated today.
                        date = ApplicationHelper.lookupValue(session.dateFormat, date, "");
                        if (ApplicationHelper.isBlank(date)) {
                            date = ApplicationHelper.getToday();
                        }
                        // Only one party ID survives per entry: type 0 keeps SupplierID, type 1
                        // keeps CustomerID, and type 2 clears both. For example, a type 1 row
                        // posted with supplier 5 and customer 9 continues with supplier 0 and
                        // customer 9.
                        if (ReceiverType == 0) {
                            CustomerID = 0;
                        } else {
                            SupplierID = 0;
                        }

                        if (ReceiverType == 2) {
                            SupplierID = CustomerID = 0;
                        }

                        // Supplier and customer entries need a non-zero ID, while type 2 entries
                        // are allowed with neither.
                        if (SupplierID == 0 && CustomerID == 0 && ReceiverType != 2) {
                            throw new ValidationException("Select  the " + session.getSupplierTerm() + " or " + session.getCustomerTerm());
                        }

                        // The checks run per entry, so a failing row stops the batch after earlier
                        // rows have already been inserted in the open transaction.
                        if (ApplicationHelper.isNullValue(Amount) || Amount <= 0.0) {
                            throw new ValidationException("Amount not provided");
                        }
                        // Any non-zero mode (1 bank transfer or 2 cheque in the form's select)
                        // requires a bank account.
                        if (Mode != 0 && BankAccID == 0) {
                            throw new ValidationException("Bank Account not provided");
                        }
                        if (ApplicationHelper.isBlank(Purpose)) {
                            throw new ValidationException("Purpose not provided");
                        }
                        if (ApplicationHelper.isBlank(Receiver)) {
                            throw new ValidationException("Receiver not provided");
                        }
                        // PaymentMadeBy is batch-wide but is checked inside the loop, so an empty
                        // value fails on the first entry before any insert.
                        if (ApplicationHelper.isBlank(PaymentMadeBy)) {
                            throw new ValidationException("Payment Made By not provided");
                        }

                        // With the PVoucherAutoApproved setting at 1, the voucher is stored as
                        // approved by the current user at insert time. Otherwise the approval
                        // columns get 0 and SQL NULL. ApprovedBy and DateApproved therefore hold
                        // ready-made SQL fragments and are concatenated without extra quotes.
                        int Approved = 0;
                        String ApprovedBy = "NULL";
                        String DateApproved = "NULL";
                        if (session.getIntSetting("PVoucherAutoApproved") == 1) {
                            Approved = 1;
                            ApprovedBy = "'" + session.getUserId() + "'";
                            DateApproved = "UTC_TIMESTAMP()";
                        }
                        // The ID comes from seq_next_val('pvoucher'), and the customer column name
                        // comes from the session, so the same insert serves whichever customer
                        // table the session uses.
                        db.executeUpdate("insert into `pvoucher` set "
                                + " `ID`=seq_next_val('pvoucher') "
                                + ",`SupplierID`='" + SupplierID + "'"
                                + "," + "`" + session.getCustomerColumn() + "`='" + CustomerID + "'"
                                + "," + "`Date`='" + date + "'"
                                + "," + "`Purpose`='" + Purpose + "'"
                                + "," + "`Receiver`='" + Receiver + "'"
                                + "," + "`PaymentMadeBy`='" + PaymentMadeBy + "'"
                                + "," + "`Mode`='" + Mode + "'"
                                + "," + "`BankInfo`='" + BankInfo + "'"
                                + "," + "`Currency`='" + Currency + "'"
                                + "," + "`Amount`='" + Amount + "'"
                                + "," + "`UserID`='" + session.getUserId() + "'"
                                + "," + "`LocationID`='" + session.getLocationId() + "'"
                                + "," + "`ToGCRate`='" + ToGCRate + "'"
                                + "," + "`CategoryID`=" + CategoryID + ""
                                + "," + "`SubCategoryID`=" + SubCategoryID + ""
                                + ",`DateRegistered`=UTC_TIMESTAMP()"
                                + ",`DateRegistered_`=UTC_TIMESTAMP()"
                                + ",`Approved`=" + Approved
                                + ",`ApprovedBy`=" + ApprovedBy
                                + ",`DateApproved`=" + DateApproved
                        );
                        // TransactionID ties the later balance updates, journal entry, log text
                        // and emailed printout to this voucher, so it must be read right after the
                        // insert.
                        int TransactionID = db.getLastInsertId();
                        //read the glam id of the supplier with id: "SupplierID" if any
                        supplierSGLAM = 0;
                        // The supplier's SGLAM account is looked up only for supplier entries; an
                        // unknown supplier ID stops the batch.
                        if (SupplierID > 0) {
                            QueryResult rs_SGLAMQuery = db.executeQuery(" select `ID`,`SGLAM` from `suppliers`  where  `ID`='" + SupplierID + "'");
                            if (rs_SGLAMQuery.next()) {
                                supplierSGLAM = rs_SGLAMQuery.getInt("SGLAM");
                            } else {
                                throw new ValidationException(session.getSupplierTerm() + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + SupplierID);
                            }
                        }

                        bankGLAM = 0;
                        // Bank handling runs only for non-zero modes, so cash vouchers leave
                        // bankacc untouched and bankGLAM at 0.
                        if (Mode != 0) {
                            double CurrentBal = 0.0;
                            int BLTID = 0;
                            int BLTType = 0;
                            int bankCurrency = 0;
                            // One read supplies the bank's ledger account, currency, balance and
                            // last-transaction link.
                            QueryResult rs_BankQuery = db.executeQuery(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + BankAccID + "'");
                            if (rs_BankQuery.next()) {
                                bankGLAM = rs_BankQuery.getInt("GLAM");
                                bankCurrency = rs_BankQuery.getInt("Currency");
                                // CurrentBal is the bank balance after this payment: a stored 1000
                                // minus an Amount of 250 gives 750. BLTID and BLTType hold the
                                // account's previous last-transaction link before it is
                                // overwritten below.
                                CurrentBal = rs_BankQuery.getDouble("CurrentBal")- Amount;
                                BLTID = rs_BankQuery.getInt("BLTID");
                                BLTType = rs_BankQuery.getInt("BLTType");

                            } else {
                                throw new ValidationException(ApplicationHelper.translate(session, "Bank Account") + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + BankAccID);
                            }

                            // The bank balance is reduced by Amount in transaction currency, so
                            // the bank account must use that same currency. The check runs before
                            // any bank update.
                            if (bankCurrency != Currency) {
                                throw new ValidationException(ApplicationHelper.translate(session, "Transaction  Currency") + ": " + Currency + " " + ApplicationHelper.translate(session, "is Different from the Specified Bank Account Currency") + ": " + bankCurrency + "");
                            }

                            // The bank row now points at this voucher as its latest transaction.
                            // The voucher keeps the previous pointer and the resulting balance,
                            // which chains the account's transactions.
                            db.executeUpdate("update `bankacc` set `CurrentBal`=`CurrentBal`-'" + Amount + "', `BLTID`=" + TransactionID + ",`BLTType`='" + 10 + "'   where  `ID`='" + BankAccID + "'");

                            db.executeUpdate("update `pvoucher` set `BLTID`='" + BLTID + "'" + ",`BLTType`='" + BLTType + "' "
                                    + ",`BankAccID` =" + BankAccID + "" + ",`BCurrentBal`='" + CurrentBal + "'"
                                    + "  where  `ID`=" + TransactionID + ""
                            );

                        }

                            // Each receiver type uses its own pair of journal types, the first for
                            // cash (Mode 0) and the second for bank modes. The ledger accounts
                            // found above are passed as request attributes whose names carry the
                            // matching type number, and the journal amount is Amount times
                            // ToGCRate.
                            if (ReceiverType == 0) { 
                                if (bankGLAM > 0) {
                                    request.setAttribute("DiC_14_Man", bankGLAM); //bankgl
                                }
                                // Both the type 13 and type 14 attributes get the supplier
                                // account, because either type may be used depending on Mode; the
                                // bank account is only set for type 14.
                                if (supplierSGLAM > 0) {
                                    request.setAttribute("DiD_13_Man", supplierSGLAM); //supplier GL
                                    request.setAttribute("DiD_14_Man", supplierSGLAM); 
                                }
                                // The description reads like "Payment Voucher with ID:42 Name:"
                                // followed by the receiver, each word passed through
                                // translateLabel.
                                AccountingUtil.createJournalEntry(request, db, session, TransactionID, ((Mode == 0) ? 13 : 14), (Amount* ToGCRate), date, ApplicationHelper.translateLabel(session, "Payment") + " " + ApplicationHelper.translateLabel(session, "Voucher") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + TransactionID + " Name:" + Receiver);
                            } else if (ReceiverType == 1) {
                                if (bankGLAM > 0) {
                                    request.setAttribute("DiC_28_Man", bankGLAM); //bankgl
                                }
                                AccountingUtil.createJournalEntry(request, db, session, TransactionID, ((Mode == 0) ? 27 : 28), (Amount* ToGCRate), date, ApplicationHelper.translateLabel(session, "Payment") + " " + ApplicationHelper.translateLabel(session, "Voucher") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + TransactionID + " Name:" + Receiver);
                            }else if (ReceiverType == 2) {
                            // Type 2 entries get a journal entry, but below they get no party
                            // balance update and no email.
                            if (bankGLAM > 0) {
                                request.setAttribute("DiC_40_Man", bankGLAM); //bankgl
                            } 
                           AccountingUtil.createJournalEntry(request, db, session, TransactionID, ((Mode == 0) ? 39 : 40), (Amount* ToGCRate), date, ApplicationHelper.translateLabel(session, "Payment") + " " + ApplicationHelper.translateLabel(session, "Voucher") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + TransactionID + " Name:" + Receiver);

                        }

                        // sendermail stays empty for type 2 entries, which keeps them out of the
                        // email step.
                        String sendermail = "";

                        if (ReceiverType == 0) {
                            
                            double SCurrentBal = 0.0;
                            int SLTID = 0;
                            int SLTType = 0;
                              
                            // The supplier row is read a second time here for its running balance,
                            // last-transaction link and email.
                            QueryResult rs_SupplierQuery = db.executeQuery(" select `ID`,`SCurrentBal`,`SLTID`,`SLTType`,`Email` from `suppliers`  where  `ID`='" + SupplierID + "'");
                            if (rs_SupplierQuery.next()) {
                                sendermail = rs_SupplierQuery.getString("Email"); 
                                totalamount = 0.0;
                                // The party balance is reduced by the converted amount: Amount 100
                                // at ToGCRate 1.5 lowers SCurrentBal by 150.
                                totalamount = Amount * ToGCRate;
                                
                                SCurrentBal = rs_SupplierQuery.getDouble("SCurrentBal")-(totalamount);
                                SLTID = rs_SupplierQuery.getInt("SLTID");
                                SLTType = rs_SupplierQuery.getInt("SLTType"); 
                            } else {
                                throw new ValidationException(session.getSupplierTerm() + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + SupplierID);
                            }
 
                            // As with the bank, the supplier now points at this voucher, and the
                            // voucher records the supplier's previous SLTID/SLTType and its new
                            // balance.
                            db.executeUpdate("update `suppliers` set `SCurrentBal`=`SCurrentBal`-'" + (totalamount) + "', `SLTID`=" + TransactionID + ",`SLTType`='" + 10 + "'   where  `ID`='" + SupplierID + "'");
                            db.executeUpdate("update `pvoucher` set `SLTID`='" + SLTID + "'" + ",`SLTType`='" + SLTType + "' "
                                    + ",`SCurrentBal`='" + SCurrentBal + "'"
                                    + "  where  `ID`=" + TransactionID + ""
                            );

                        } else if (ReceiverType == 1) { 

                            double CurrentBal = 0.0;
                            int LTID = 0;
                            int LTType = 0; 

                            // With emailMode 2 the query selects SEmail under the alias Email, so
                            // the getString("Email") call below reads that column instead.
                            QueryResult rs_CustomerQuery = db.executeQuery(" select `ID`,`CurrentBal`,`LTID`,`LTType`, "
                                    + ((session.emailMode == 2) ? " `SEmail` as " : "")
                                    + "`Email` from `" + session.getCustomerTable() + "`  where  `ID`='" + CustomerID + "'");
                            if (rs_CustomerQuery.next()) {

                                sendermail = rs_CustomerQuery.getString("Email"); 
                                totalamount = 0.0;
                                totalamount = Amount * ToGCRate;
                                // The same conversion applies as for suppliers: the stored
                                // CurrentBal minus Amount times ToGCRate.
                                CurrentBal = rs_CustomerQuery.getDouble("CurrentBal")-(totalamount);
                                LTID = rs_CustomerQuery.getInt("LTID");
                                LTType = rs_CustomerQuery.getInt("LTType"); 

                            } else {
                                throw new ValidationException(session.getCustomerTerm() + " " + ApplicationHelper.translate(session, "not found") + ApplicationHelper.translate(session, "for") + " ID:" + CustomerID);
                            }

                            // The customer balance and last-transaction link are updated the same
                            // way as for suppliers, in the session's customer table.
                            db.executeUpdate("update `" + session.getCustomerTable() + "` set `CurrentBal`=`CurrentBal`-'" + (totalamount) + "', `LTID`=" + TransactionID + ",`LTType`='" + 10 + "'   where  `ID`='" + CustomerID + "'");
                            db.executeUpdate("update `pvoucher` set `LTID`='" + LTID + "'" + ",`LTType`='" + LTType + "' "
                                    + ",`CurrentBal`='" + CurrentBal + "'"
                                    + "  where  `ID`=" + TransactionID + "");

                        }

                        // The log and notification texts use the unconverted Amount with the
                        // transaction currency's symbol.
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateLabel(session, "Registered") + " " + ApplicationHelper.translateLabel(session, "Payment") + " " + ApplicationHelper.translateLabel(session, "Voucher") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + TransactionID + " " + ApplicationHelper.translateLabel(session, "Amount") + ":" + session.getCurrencySymbol(Currency) + Amount);
                        ApplicationHelper.notifyUsers(session, db, 33, ApplicationHelper.translateLabel(session, "Registered") + " " + ApplicationHelper.translateLabel(session, "Payment") + " " + ApplicationHelper.translateLabel(session, "Voucher") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + TransactionID + " " + ApplicationHelper.translateLabel(session, "Amount") + ":" + session.getCurrencySymbol(Currency) + Amount, "", Purpose);

                        // Email is only scheduled for supplier or customer entries whose matching
                        // setting is 1, when the session email flag is 1 and the address passes
                        // hasSeparator and SmtpMailer.isValidEmail.
                        if ((((ReceiverType == 0) && (session.getIntSetting("EmailSupplierTransaction") == 1)) || ((ReceiverType == 1) && (session.getIntSetting("EmailCustomerTransaction") == 1))) && session.getEmailFlag() == 1 && ApplicationHelper.hasSeparator(sendermail) && SmtpMailer.isValidEmail(sendermail)) {
                            TreeMap bulkparameters = new TreeMap();
                            // The task receives parameters naming PVoucher_Printer.jsp and this
                            // voucher's ID, and is scheduled through scheduleTask with a delay
                            // argument of 60.
                            bulkparameters.put("a", new String[]{"PVoucher_Printer.jsp"});
                            bulkparameters.put("ID", new String[]{TransactionID + ""});
                            ApplicationHelper.scheduleTask(new PayrollEmailTask(this, session, request, bulkparameters, response), 60);
                        }
                    }
                    
                    // Called once, after every entry has been processed.
                    ApplicationHelper.finishRequest(request, db, session);

                    // A database failure reported by db.isSuccess becomes a ValidationException,
                    // so the generic handler shows its message instead of the success text.
                    if (!db.isSuccess()) {
                        throw new ValidationException(db.getErrorMessage());
                    }
                    session.setSuccessMessage(ApplicationHelper.translate(session, "Bulk Payment Voucher Written"));
                    // The reply is a single TransactionID element carrying only the user ID, e.g.
                    // <TransactionID UserID="7"  />.
                    inboxxml.append("<TransactionID ");
                    inboxxml.append("UserID=\"" + session.getUserId() + "\" ");
                    inboxxml.append(" />");
                    
                } catch (SQLException e) {
                    // SQL errors are logged with the getServletInfo name; unlike other exceptions,
                    // they set no session error message here.
                    ApplicationHelper.logSqlException(db.getLogWriter(), e, session, this.getServletInfo());
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                    session.setErrorMessage(e.getMessage());
                }
                // The reply is appended whether the post succeeded or not; after a failure it is
                // empty.
                ApplicationHelper.appendReply(sb, session, inboxxml.toString());
                break;
            // Any rpMode outside 1 to 5, including an absent one, renders the form. The form
            // attributes set rpMode to 4, route the post to PVoucher_WriteBulk.jsp, and name
            // resetform and Validate from renderScripts as the reset and validation hooks.
            default:
                //@  Render Input Form 
                ApplicationHelper.writeFormAttributes(sb, session, scriptName, new String[]{"rpMode", "4", "onpostformreset", "pU.ps." + scriptName + ".resetform",
                    "action", "PVoucher_WriteBulk.jsp", "validator", "pU.ps." + scriptName + ".Validate"});

                // form fields
                if (session.showAccordion) {
                    // The accordion layout puts the payment fields in an expanded first panel and
                    // the grid with its item fields in a collapsed second panel. Both layouts call
                    // the same three render methods in the same order.
                    ApplicationHelper.appendHtml(sb, "<div class=\"panel-group\" id=\"" + scriptName + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingOne\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scriptName + "collapseOne\">"
                            + "          " + ApplicationHelper.translate(session, "Transaction Info") + ""
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingOne\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    renderPaymentFields(request, sb, session, db, scriptName);
                    ApplicationHelper.appendHtml(sb, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "<div class=\"panel panel-default\">"
                            + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scriptName + "headingTwo\">"
                            + "<h4 class=\"panel-title\">"
                            + "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scriptName + "accordion\" href=\"#" + scriptName + "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scriptName + "collapseTwo\">"
                            + "          " + ApplicationHelper.translate(session, "Bulk Entries") + ""
                            + "</a>"
                            + "</h4>"
                            + "    </div>"
                            + "    <div id=\"" + scriptName + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scriptName + "headingTwo\">"
                            + "<div class=\"panel-body\">"
                            + "");
                    renderEntriesTable(request, sb, session, db, scriptName);
                    ApplicationHelper.appendHtml(sb, "<hr class=\"clear\" width=\"100%\"/>");
                    renderItemFields(request, sb, session, db, scriptName);
                    ApplicationHelper.appendHtml(sb, "</div>"
                            + "    </div>"
                            + "</div>"
                            + "</div>");
                } else {
                    // The flat layout shows the same sections separated by rules, with the hidden
                    // fields and total in a right-aligned half-width column.
                    renderPaymentFields(request, sb, session, db, scriptName);
                    ApplicationHelper.appendHtml(sb, "<hr class=\"clear\" width=\"100%\"/>");
                    renderEntriesTable(request, sb, session, db, scriptName);
                    ApplicationHelper.appendHtml(sb, "<hr class=\"clear\" width=\"100%\"/>");
                    ApplicationHelper.appendHtml(sb, "<div class=\"col-sm-6 pull-right\" >");
                    renderItemFields(request, sb, session, db, scriptName);
                    ApplicationHelper.appendHtml(sb, "</div>");
                } 
                    // The scripts are appended after the markup in both layouts, so the table and
                    // hidden fields come before the code that looks them up by ID.
                    renderScripts(request, sb, session, db, scriptName); 
                    ApplicationHelper.writeFooterScript(sb, session, scriptName);
                break;
        } //main switch
// Every branch ends here, including rpMode 1 to 3 with an empty buffer.
ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Write Payment Voucher Bulk"), sb, rpMode);
    }

    // Writes the batch-wide header fields: payment mode, the bank section and the payer name.
    protected void renderPaymentFields(HttpServletRequest request, StringBuilder sb, UserSession session, DbConnection db, String scriptName) {  
        ApplicationHelper.writeModeHeader(sb, session, scriptName);
        ApplicationHelper.writeBankHeader(sb, session, scriptName);
        // Option values 0, 1 and 2 are what the server reads as Mode. The onchange hides the
        // BankInfo section for cash and shows it otherwise, matching the server's rule that any
        // non-zero mode needs a bank account.
        ApplicationHelper.appendCategoryPickerWithValue(sb, session, ApplicationHelper.translate(session, "Mode of payment"), 
                  "<select  class=\"form-control\" " 
                + "id=\"" + scriptName + "Mode\"  val=\"0\" " 
                + "name=\"Mode\" " 
                + "onchange=\"if(this.value==0) $('#" + scriptName + "BankInfo').hide(); else $('#" + scriptName + "BankInfo').show();\" " 
                + ">"  
                + "<option value=\"0\" selected=\" selected\">" + ApplicationHelper.translate(session, "Cash") + "</option>" 
                + "<option value=\"1\">" + ApplicationHelper.translate(session, "Bank Transfer") + "</option>" 
                + "<option value=\"2\">" + ApplicationHelper.translate(session, "Cheque") + "</option>" 
                + "     </select>"
        );
        // The bank section starts hidden because the default mode is Cash, and resetform hides it
        // again.
        ApplicationHelper.appendHtml(sb, "<div id=\"" + scriptName + "BankInfo\" style=\"display:none;\">"); 
        // The picker's popupextrahint lists scriptName-prefixed j14, j28 and j40 targets, the
        // bank-mode journal types used for supplier, customer and other entries.
        ApplicationHelper.writePickerRow(sb, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Source Bank Account"), new String[]{"id", scriptName + "BankAccID", "popupextrahint", scriptName + "j14:c1," + scriptName + "j28:c1," + scriptName + "j40:c1"});
        ApplicationHelper.writeInputRow(sb, session, "BankInfo", "", ApplicationHelper.translate(session, "Bank / Transaction Info / Cheque No."), scriptName + "BankInfo", 100);
        ApplicationHelper.appendHtml(sb, "</div>"); 
        // The field defaults to the session's default payer name, so the server's PaymentMadeBy
        // check passes unless the user clears it.
        ApplicationHelper.writeFieldRow(sb, session, "PaymentMadeBy", session.getDefaultPaymentMadeBy(), ApplicationHelper.translate(session, "Payment Made By"), scriptName + "PaymentMadeBy", 50);
    }
    // The header defines the column positions the script relies on: 1 date, 2 type, 3 party, 4
    // amount, 5 purpose, 6 category, 7 received by. Reordering them breaks both the script and the
    // eight-line server format. The body starts empty, and rows come only from the script.
    protected void renderEntriesTable(HttpServletRequest request, StringBuilder sb, UserSession session, DbConnection db, String scriptName) {
        ApplicationHelper.appendHtml(sb, "<div  class=\"scrolldiv table-responsive\">" 
                + "       <table class=\"table table-condensed table-striped SalesDescriptions\"  id=\"" + scriptName + "SalesDescriptions\"  >" 
                + "       \t<thead>" 
                + "<tr>" 
                + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>" 
                + "<th>" + ApplicationHelper.translate(session, "Date") + "</th>" 
                + "<th>" + ApplicationHelper.translate(session, "Type") + "</th>" 
                + "<th>" + ApplicationHelper.translate(session, session.getSupplierTerm()) + "/" + ApplicationHelper.translate(session, session.getCustomerTerm()) + "</th>"
                + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>" 
                + "<th>" + ApplicationHelper.translate(session, "Purpose") + "</th>  " 
                + "<th>" + ApplicationHelper.translate(session, "Category") + "</th>" 
                + "<th>" + ApplicationHelper.translate(session, "Received By") + "</th>" 
                + "<th></th>" 
                + "</tr>" 
                + "</thead>" 
                + "<tbody>" 
                + "</tbody>" 
                + "</table>" 
                + "</div>");
    }

    // Items receives the row count and ItemsData the serialized rows, both set by Validate before
    // submit; the read-only Total is maintained by calcTotal_Vat.
    protected void renderItemFields(HttpServletRequest request, StringBuilder sb, UserSession session, DbConnection db, String scriptName) {
        ApplicationHelper.writeHiddenField(sb, session, "Items", "", new String[]{"id", scriptName + "Items"});
        ApplicationHelper.writeHiddenField(sb, session, "ItemsData", "", new String[]{"id", scriptName + "ItemsData"});
        ApplicationHelper.writeTotalField(sb, session, "Total", "0", session.getTotalFormat(), ApplicationHelper.translate(session, "Total"), true, scriptName, new String[]{"id", scriptName + "Total", "readonly", "readonly"});
        // The account pickers cover the same six journal types that renderPage passes to
        // createJournalEntry.
        AccountingUtil.writeAccountPickers(sb, session, db, scriptName, 13, 14, 27, 28, 39, 40); 
    }

    // Emits the grid script, which keeps one trailing blank row and adds a new row only once the
    // last row has an amount.
    protected void renderScripts(HttpServletRequest request, StringBuilder sb, UserSession session, DbConnection db, String scriptName) {
        ApplicationHelper.appendHtml(sb, "<script type=\"text/javascript\">"); 
        // Validate skips the last row (i < len-1), because that is the blank row kept for new
        // input. It checks amount, purpose and receiver, then writes each row as date, type,
        // supplier, customer, amount, purpose, received by, and category plus '_', the order the
        // server reads. The category sits in cell 6 but is written last.
        ApplicationHelper.appendHtml(sb, "pU.ps." + scriptName + ".activerow=null;\n "
                + "pU.ps." + scriptName + ".Validate=function()\n" 
                + "{\n" 
                + "\tvar items=  $(\"#" + scriptName + "SalesDescriptions\").find(\"tr.item\")\n" 
                + "\tvar len=items.length;\n" 
                + "\tvar itemsdata=\"\";\n" 
                + "\tvar i=0;\n" 
                + "\tfor(i=0;i<len-1;i++)\n" 
                + "\t{\n" 
                + "\t\tvar sitem=$(items[i]).children();\n" 
                + "      if(sitem.eq(4).children().eq(0).val()=='') {sitem.eq(4).children().eq(0).focus();alert('Enter the amount');return false;}\n" 
                + "      if(sitem.eq(5).children().eq(0).val()=='') {sitem.eq(5).children().eq(0).focus();alert('Enter the purpose');return false;}\n" 
                + "      if(sitem.eq(7).children().eq(0).val()=='') {sitem.eq(7).children().eq(0).focus();alert('Enter the receiver');return false;}\n" 
                + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n" 
                + "\t\titemsdata+=\"\" + sitem.eq(1).children().eq(0).val()+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + sitem.eq(2).children().eq(0).val()+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(0).children().eq(0).children().eq(0).val()+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + sitem.eq(3).children().eq(1).children().eq(0).children().eq(0).val()+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + filter(sitem.eq(4).children().eq(0).val())+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + sitem.eq(5).children().eq(0).val()+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + sitem.eq(7).children().eq(0).val()+\"\\n\";\n" 
                + "\t\titemsdata+=\"\" + sitem.eq(6).children().eq(0).val()+\"_\";\n" 
                + "\t}\n" 
                + "$$('" + scriptName + "Items').value=(len-1);"
                + "$$('" + scriptName + "ItemsData').value=itemsdata;"
                + "if(itemsdata=='') {alert('" + ApplicationHelper.translate(session, "No entry was made") + "'); return false;}"
                + "\tif(!confirm('" + ApplicationHelper.translate(session, "About to write bulk") + " " + session.getSupplierTerm() + " " + ApplicationHelper.translate(session, session.getTransactionTerm()) + " " + ApplicationHelper.translate(session, "Transaction") + "'" + "+'\\n" + ApplicationHelper.translate(session, "SHOULD I CONTINUE") + "?'" + ")) return false;\n" 
                + "return true;"
                + "}\n"  
                + " pU.ps." + scriptName + ".addcartrow=function(fromblur)\n" 
                + "{\n" 
                + "\tvar len= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr.item\").length;\n" 
                + "var textval='1';\n" 
                + "if(len>0) try{textval= $(\"#" + scriptName + "SalesDescriptions\").find('tr.item').eq(len-1).children('td').eq(4).children().eq(0).val();}catch(exception){}\n"
                + "if( textval!='')" 
                + "{" 
                + " var cartitem='<tr class=\"item\" >';\n" 
                + " cartitem +='<td>'+(len+1)+'</td>';//S/N\n" 
                + " cartitem +='<td >" );
                // These helpers write their markup straight into the buffer in the middle of a
                // single-quoted JavaScript string, so their output must stay on one line and
                // contain no unescaped single quotes.
                ApplicationHelper.writeDateInput(sb, session, "", ApplicationHelper.currentDate(session.dateFormat), "", true); 
               ApplicationHelper.appendHtml(sb, "</td>';//Date\n"
                + " cartitem +='<td><select style=\"max-width: 100px;\" onchange=\"$(this).parent().next().children().hide().eq(this.value).show();\">"
                + "<option value=\"0\">" + ApplicationHelper.translate(session, session.getSupplierTerm()) + "</option>" 
                + "<option value=\"1\" >" + ApplicationHelper.translate(session, session.getCustomerTerm()) + "</option>"
                + "<option value=\"2\" >" + ApplicationHelper.translate(session, "Others") + "</option>"
                + "</select>" 
                + "</td>';//ReceiverType\n"
                + " cartitem +='<td><div>" );
            // The party cell holds three divs: supplier picker, customer picker and an Others
            // label. The type select shows the div whose index equals its value, so values 0, 1
            // and 2 line up with the server's receiver types, and Validate reads the two picker
            // inputs as the third and fourth lines.
            ApplicationHelper.writePartyPicker(sb, session, "supplierpicker", "SupplierID", "", true, false, "", new String[]{"style", "max-width: 100px;"}); 
                ApplicationHelper.appendHtml(sb, "</div>';\n"
                + " cartitem +='<div style=\"display:none;\">" );
            // The customer picker uses the session's picker name and customer column, like the
            // server-side insert.
            ApplicationHelper.writePartyPicker(sb, session, session.getCustomerPickerName(), session.getCustomerColumn(), "", true, false, "", new String[]{"style", "max-width: 100px;"}); 
                ApplicationHelper.appendHtml(sb, "</div>'\n"
                + "+'<div style=\"display:none;\">Others</div>"
                + "</td>'; "
                + "cartitem +='<td><input class=\"inlineeditor  numeric\"  value=\"\"  onchange=\"pU.ps." + scriptName + ".calcTotal_Vat(true)\"  /></td>';//Amount\n" 
                + " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"250\"  /></td>';//Purpose\n" 
                + " cartitem +='<td>"+ "<select style=\"max-width: 100px;\"><option value=\"\">" + ApplicationHelper.translate(session, "Select") + "</option>"); 
            // Category option values are what the server later splits on '-' into category and
            // subcategory.
            ApplicationHelper.writeCategoryOptions(sb, session, db, -1, -1);
                // calcTotal_Vat starts at row 1 to skip the header, sums the amount cells into
                // Total, then calls addcartrow, so typing an amount in the last row produces the
                // next blank row. deletecartitem recalculates after removing a row, resetform
                // clears all rows and adds one, sortcartitem renumbers the S/N column, and the
                // closing addcartrow call gives a fresh form its first row.
                ApplicationHelper.appendHtml(sb, "</select></td>';//CategorySubcategory\n"
                + " cartitem +='<td><input class=\"inlineeditor \"  value=\"\"  maxlength=\"50\"  /></td>';//Received By\n" 
                + " cartitem +='<td><a  onclick=\"pU.ps." + scriptName + ".deletecartitem(this)\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n" 
                + " cartitem +='</tr>';\t\n" 
                + " $(\"#" + scriptName + "SalesDescriptions\").append(cartitem);\n" 
                + "cartitem=null;  \n" 
                + "pU.attachPopupClass($(\"#" + scriptName + "SalesDescriptions\").find('tr.item').eq(len).children('td').eq(3).children().eq(0).children().eq(0).children().eq(0));"
                + "pU.attachPopupClass($(\"#" + scriptName + "SalesDescriptions\").find('tr.item').eq(len).children('td').eq(3).children().eq(1).children().eq(0).children().eq(0));"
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
                + " $('#" + scriptName + "BankInfo').hide();"
                + "\t$(\" .item\",$(\"#" + scriptName + "SalesDescriptions\")).remove();\n" 
                + "pU.ps." + scriptName + ".addcartrow();"
                + "};\n" 
                + " pU.ps." + scriptName + ".sortcartitem=function()\n" 
                + "{\n" 
                + "\tvar obj= $(\"#" + scriptName + "SalesDescriptions\").find(\"tr.item\")\n" 
                + "\tvar len=obj.length;\n" 
                + "\tvar i=0;\n" 
                + "\tfor(i=0;i<len;i++)\n" 
                + "\t{\n" 
                + "\t\t$(obj[i]).children()[0].innerHTML=(i+1);\n" 
                + "\t}\n" 
                + "pU.ps." + scriptName + ".activerow=$(obj[len]);"
                + "};\n"
                + "pU.ps." + scriptName + ".addcartrow();\n"
                + "</script> \n");
    }

    // This name also tags the SQL error log entries written in renderPage.
    @Override
    public String getServletInfo() {
        return "PVoucher_WriteBulk";
    }
}
