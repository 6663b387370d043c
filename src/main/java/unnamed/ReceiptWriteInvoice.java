/*
 * Serves a page for writing a payment receipt against an unpaid sales invoice. A GET or POST with
 * an `ID` shows a lookup form, loads the invoice with its `Amount` (Total plus Vat) and checks
 * that it has no receipt and belongs to the user's location. It then renders either a details
 * table with a payment form, or, when the form posts back with `payinvoice`, the write path. That
 * path inserts one receipt, or two for a split payment, and sets the invoice's `Paid` column. All
 * HTML collects in one `StringBuilder` that `outputPage` sends at the end, and failures become a
 * session error.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The form action targets the `.jsp` pattern, so both mappings must stay bound to this servlet for
 * post-backs to land here.
 */
@WebServlet(name = "Sales_ReceiptWriteInvoice", urlPatterns = {
    "/Sales_ReceiptWriteInvoice",
    "/Sales_ReceiptWriteInvoice.jsp"
})
public class ReceiptWriteInvoice extends InvoiceWriteBase {

    // Builds the page in `buf` and reads the mode from `rpMode`. Modes 1 to 5 produce no body
    // here. Any other mode runs the invoice lookup, and that lookup branches on `payinvoice` to
    // either write receipts or draw the payment form.
    @Override
    public void renderPage(HttpServletRequest _request, HttpServletResponse _response, DbConnection _dbc, UserSession _ses) {
        String scriptName;
        // Set to 1 only when an accepted backdated `TransDate` replaced the current UTC time; it
        // later adds "Backdated" to the activity log text.
        Integer truth;
        int laction;

        // Access and module checks run first, before any parameter is read or any query is issued.
        ApplicationHelper.checkAccess(_request, _response, _ses, _dbc);
        ApplicationHelper.checkModulePrivilege(_request, _ses, _dbc, "16", true);
        ApplicationHelper.getScriptName(_request);
        StringBuilder buf = new StringBuilder();
        laction = ApplicationHelper.getIntParam(_request, "rpMode");

        // Echoed back in a hidden field and used as a prefix for element ids, so each post-back
        // carries the same prefix.
        scriptName = ApplicationHelper.getStringParam(_request, "scriptname");
        // Values 1 to 5 fall through to an empty body. Every other value, including whatever
        // `getIntParam` returns for a missing `rpMode`, renders the lookup.
        switch (laction) {

            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default: {
                // Stays empty when no `ID` was sent; the form then shows an empty box and no query
                // runs.
                String ref = "";
                if (ApplicationHelper.hasValue(ApplicationHelper.getStringParam(_request, "ID"))) {
                    ref = ApplicationHelper.getParamValue(_request, "ID");
                }
                // The entered ID is put back into the input's value, so the box keeps showing the
                // ID that was just opened.
                ApplicationHelper.appendHtml(buf, "<div   style=\"display:block; margin:0\">" + "<form  method=\"post\" class=\"left \" targetcontainer=\"1\"  action=\"Sales_ReceiptWriteInvoice.jsp\" >" + "<input type=\"hidden\" name=\"scriptname\" value=\"" + scriptName + "\" />" + "<label> Enter the UNPAID " + _ses.getInvoiceLabel() + "-ID:  <input id=\"" + scriptName + "codeinput\" type=\"text\" name=\"ID\" value=\"" + ref + "\"/> <input type=\"submit\"  class=\"btn btn-primary\" value=\"Open\"  /></label>" + "</form>" + "</div>" + "    </div>          \n");
                // Everything that follows can throw `ValidationException`. The outer catch turns
                // such an exception into a session error, while the lookup form already in `buf`
                // still renders.
                try {
                    if (ApplicationHelper.hasValue(ref)) {
                        Map _where = new HashMap();
                        // An ID longer than three characters that starts with "OF" is matched
                        // against the `OF_ID` column, for example "OF1024". A shorter one such as
                        // "OF1", or any other text, is matched against `ID`.
                        if (ref.length() > 3 && ref.substring(0, 2).equals("OF")) {
                            _where.put("OF_ID", ref + "");
                        } else {
                            _where.put("ID", ref + "");
                        }
                        // `Amount` is prepended to the select list built by `SqlBuilder`, so every
                        // row carries the invoice total with VAT. For example, Total 100 and Vat
                        // 7.5 give Amount 107.5.
                        String sql = "select ((`Total`+`Vat`)) as `Amount` , " + SqlBuilder.invoiceToReceiptQuery(_ses.getSetting("InvoiceRevertionLimit"), false, false, _where);
                        QueryResult invoice = _dbc.executeQuery(sql);
                        // A missing invoice stops here, before any check reads columns from the
                        // result.
                        if (_dbc.rowCount(invoice) <= 0) {
                            throw new ValidationException("Transaction Record not found");
                        }
                        // Only the first matching row is used.
                        invoice.next();
                        // A non-zero `ReceiptID` means a receipt already exists, so a second one
                        // is refused.
                        if (invoice.getInt("ReceiptID") != 0) {
                            throw new ValidationException("The " + _ses.getInvoiceLabel() + " already has a RECEIPT associated with it");
                        }
                        // The invoice's `LocationID` must equal the session location.
                        if (invoice.getInt("LocationID") != _ses.getLocationId()) {
                            throw new ValidationException("The transaction did not occur in your " + _ses.getLocationLabel() + "");
                        }
                        // `payinvoice` is present only on submits of the payment form built below.
                        // The first visit therefore only displays, and every submit repeats the
                        // lookup and the checks above before anything is written.
                        if (ApplicationHelper.hasValue(ApplicationHelper.getParamOrEmpty(_request, "payinvoice"))) {
                            // Paired with `flushSettings` after the writes.
                            ApplicationHelper.loadSessionSettings(_request, _dbc, _ses);
                            // Both values start as SQL expression text rather than literal values.
                            // `when` is passed to `insertReceipt` as written, and `cdate` keeps
                            // this text unless backdating succeeds.
                            String cdate = "UTC_TIMESTAMP()";
                            String when = "UTC_TIMESTAMP()";
                            truth = 0;
                            // Backdating needs permission 151 and a non-empty `TransDate`. The
                            // form only draws that field under the same permission.
                            if (_ses.hasPermission(151) && ApplicationHelper.hasValue(ApplicationHelper.getParamOrEmpty(_request, "TransDate"))) {
                                String datex = ApplicationHelper.getParamText(_request, "TransDate");
                                // The database parses the supplied date. `Diff` is today (UTC)
                                // minus that date in days, `TransDate` is its date part, and
                                // `TransDateTime` is a normalised timestamp that is null when the
                                // text cannot be parsed.
                                try (PreparedStatement dps = _dbc.getConnection().prepareStatement("select DATEDIFF(UTC_DATE(),?) as `Diff` , Date(?) as `TransDate` , DATE_FORMAT(?,'%Y-%m-%d %H:%i:%s') as `TransDateTime`")) {
                                    dps.setString(1, datex);
                                    dps.setString(2, datex);
                                    dps.setString(3, datex);
                                    try (ResultSet df = dps.executeQuery()) {
                                        // Only a past date is taken. A date three days ago gives
                                        // Diff 3 and is used, while today (Diff 0) or a future
                                        // date keeps `UTC_TIMESTAMP()`.
                                        if (df.next() && df.getInt("Diff") > 0 && df.getString("TransDateTime") != null) {
                                            // Wrapped in quotes so it becomes an SQL string
                                            // literal in place of the `UTC_TIMESTAMP()`
                                            // expression.
                                            when = "'" + df.getString("TransDateTime") + "'";
                                            truth = 1;
                                            cdate = df.getString("TransDate");
                                        }
                                    }
                                }
                            }
                            // `rid` is the first receipt's ID. `pid` stays 0 unless a split
                            // payment writes a second receipt, and later messages test `pid > 0`
                            // to decide whether to mention it.
                            int rid = 0, pid = 0;
                            double gamount = invoice.getDouble("Amount");
                            int curRefID = invoice.getInt("ID");
                            String cid = invoice.getString("CustomerID");
                            String cidA = invoice.getString("CustomerIDA");
                            // These two parameters are only used when the payment option is 2.
                            double cpayA = ApplicationHelper.getDoubleParam(_request, "PaidCASH");
                            double cpayb = ApplicationHelper.getDoubleParam(_request, "PaidBANK");
                            int curid = invoice.getInt("Currency");
                            // The invoice currency's rate to the general currency; it is forwarded
                            // to every receipt insert.
                            float togc = invoice.getFloat("ToGCRate");
                            int ofId = 0;
                            // The customer row supplies `LTID` and `LTType`, which the receipt
                            // inserts need.
                            QueryResult rs = _dbc.executeQuery(" select `ID`,`CurrentBal`,`CreditLimit`,`LTID`,`LTType`,`Email`,`CanReceiveEmail`,`CanReceiveSMS`,`MobileNumber`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='" + cid + "'");
                            if (rs.next()) {
                                ofId = rs.getInt("LTID");
                                int oftypeid = rs.getInt("LTType");
                                double locBal = rs.getDouble("CurrentBal");
                                locBal = locBal + gamount * togc;
                                // The receipt inserts and the invoice update that follow run
                                // inside this transaction.
                                _dbc.beginTransaction();
                                // A zero or negative amount skips all inserts and the `Paid`
                                // update. The success message then reports receipt ID 0.
                                if (gamount > 0) {
                                    int op = ApplicationHelper.getOptionParam(_request, "Poption");
                                    // For a split payment, cash plus bank, once rounded, must
                                    // equal the total. For example, 50 + 57.50 against 107.50
                                    // passes, while 50 + 50 is rejected, and an overpayment is
                                    // rejected too.
                                    if (op == 2 && ApplicationHelper.roundAmount(cpayA + cpayb) != ApplicationHelper.roundAmount(gamount)) {
                                        throw new ValidationException("Amount paid to BANK/POS and CASH exceeds the total amount to be paid");
                                    }
                                    if (op != 2) {
                                        // A single receipt for the full amount, with the chosen
                                        // option (0 cash, 1 bank) passed as the payment kind.
                                        rid = insertReceipt(_request, buf, _ses, _dbc, scriptName, 0, op, "", curRefID, cid, cidA, curid, gamount, ofId, oftypeid, when, null, cdate, togc, _ses.getUserKey() + "", "");
                                    } else {
                                        // The cash part is written first so its ID can go into the
                                        // bank part's call. That call puts `rid` and 2 where the
                                        // single-receipt call puts `ofId` and `oftypeid`, and it
                                        // also passes "2".
                                        rid = insertReceipt(_request, buf, _ses, _dbc, scriptName, 0, 0, "", curRefID, cid, cidA, curid, cpayA, ofId, oftypeid, when, null, cdate, togc, _ses.getUserKey() + "", "");
                                        pid = insertReceipt(_request, buf, _ses, _dbc, scriptName, 0, 1, "2", curRefID, cid, cidA, curid, cpayb, rid, 2, when, null, cdate, togc, _ses.getUserKey() + "", "");
                                    }
                                    // `Paid` is set to the whole amount in both the single and the
                                    // split case.
                                    _dbc.executeUpdate("update `invoice` set `Paid`=" + gamount + "  where  `ID`='" + curRefID + "'");
                                }

                                ApplicationHelper.flushSettings(_request, _dbc, _ses);
                                // A failure recorded on the connection during the writes is raised
                                // here, so the log, notification and success message below are
                                // skipped.
                                if (!_dbc.isSuccessful()) {
                                    throw new ValidationException(_dbc.getErrorMessage());
                                }
                                String dmsg = ApplicationHelper.translate(_ses, "Wrote") + " ";
                                if (truth != 0) {
                                    dmsg += ApplicationHelper.translate(_ses, "Backdated") + " ";
                                }
                                // The log text lists both receipt IDs when a split wrote two.
                                ApplicationHelper.logActivity(_request, _ses, _dbc, dmsg + ApplicationHelper.translate(_ses, "Payment Receipt") + " " + ApplicationHelper.translate(_ses, "with") + " ID:" + rid + ((pid > 0) ? ", " + pid : "") + " " + ApplicationHelper.translate(_ses, "for") + " " + ApplicationHelper.translate(_ses, _ses.getInvoiceLabel()) + ": " + curRefID);
                                // The notification carries only the first receipt ID together with
                                // the full amount, even after a split.
                                ApplicationHelper.notifyUsers(_ses, _dbc, 5, ApplicationHelper.translate(_ses, "Payment Receipt") + " " + ApplicationHelper.translate(_ses, "with") + " ID: " + rid + " " + ApplicationHelper.translate(_ses, "Written") + " " + ApplicationHelper.translate(_ses, "Amount") + ":" + _ses.getCurrencySymbol(curid) + gamount);
                                // The message holds print links for the invoice and the first
                                // receipt, plus a third link for the second receipt only when
                                // `pid` is set.
                                _ses.setMessage(ApplicationHelper.translateCaption(_ses, "Receipt") + " " + ApplicationHelper.translateCaption(_ses, "with") + " ID: " + rid + ((pid > 0) ? ", " + pid : "") + " " + ApplicationHelper.translateCaption(_ses, "For") + " " + _ses.getInvoiceLabel() + ": " + curRefID + " " + ApplicationHelper.translateCaption(_ses, "Written") + "! " + "<br/><a  onclick='loadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&ID=" + curRefID + "\",\"" + ApplicationHelper.translateCaption(_ses, "Print") + " " + _ses.getInvoiceLabel() + ":" + curRefID + "\"); return false;'>" + ApplicationHelper.translateCaption(_ses, "Open") + " " + _ses.getInvoiceLabel() + " " + ApplicationHelper.translateCaption(_ses, "for print") + " </a>" + "<br/><a  onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + rid + "\",\"" + ApplicationHelper.translateCaption(_ses, "Print Receipt") + ":" + rid + "\"); return false;'>" + ApplicationHelper.translateCaption(_ses, "Open Receipt for print ") + "</a>" + ((pid > 0) ? "<br/><a   onclick='loadPrintPop(\"Sales_ReceiptPrinter.jsp?_durl=1&ID=" + pid + "\",\"" + ApplicationHelper.translateCaption(_ses, "Print Second Receipt") + ":" + pid + "\"); return false;'>" + ApplicationHelper.translateCaption(_ses, "Open second Receipt for print ") + "</a>" : ""));

                            } else {
                                // Reached when the invoice's `CustomerID` has no row in
                                // `customers`; nothing has been written at this point.
                                throw new ValidationException("" + _ses.getCustomerLabel() + " Account Not Found for ID:" + cid);
                            }

                        } else {
                            // Display path: collects the customer's contact details for the table
                            // and then builds the payment form.
                            String customer = "", contact = "", phone = "", address = "", contacttitle = "";
                            int customerId = invoice.getInt("CustomerID");
                            QueryResult rs = _dbc.executeQuery(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `customers`   where  `ID`='" + customerId + "'");
                            rs.next();
                            contact = rs.getString("CustName");
                            String companyName = rs.getString("CompanyName");

                            address = "";
                            contacttitle = ApplicationHelper.formatTitle(rs.getString("Title"));
                            // A mobile number accepted by `hasMobileNumber` is shown; otherwise
                            // the landline is shown.
                            if (ApplicationHelper.hasMobileNumber(rs.getString("MobileNumber"))) {
                                phone = rs.getString("MobileNumber");
                            } else {
                                phone = rs.getString("PhoneNumber");
                            }
                            address = rs.getString("Address") + " " + rs.getString("State_Region") + " " + rs.getString("Country");
                            rs.close();
                            // walk-in customers keep their details in `customers1`
                            if (ApplicationHelper.matchesIdType(customerId, "0")) {
                                // The details come from `CustomerIDA` in `customers1` instead.
                                // They replace the registered customer's name, phone and address,
                                // and clear the company and title. If no row matches, the values
                                // from `customers` remain.
                                customerId = invoice.getInt("CustomerIDA");
                                rs = _dbc.executeQuery("select * from `customers1`   where  `ID`='" + customerId + "'");
                                if (rs.next()) {
                                    contact = rs.getString("Name");
                                    phone = rs.getString("Mobile");
                                    address = rs.getString("Address");
                                    companyName = null;
                                    contacttitle = "";
                                }
                                rs.close();
                            }
                            // The free-text fields go through `escapeHtml` before they are
                            // written. The form opened at the end of this block posts back to the
                            // same path.
                            ApplicationHelper.appendHtml(buf, "<h3 class=\"underline\">" + _ses.getInvoiceLabel() + "  Transaction Details</h3>" + "     <table class=\"table table-condensed table-striped\">" + "       <tbody>" + "<tr><td class=\"bold2\">" + _ses.getInvoiceLabel() + " ID:</td><td class=\"username bold2\">" + invoice.getInt("ID") + "</td></tr>" + "<tr><td>" + _ses.getCustomerLabel() + " ID:</td><td>" + invoice.getInt("CustomerID") + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateCaption(_ses, "Phone Number") + ": </td> <td>" + ApplicationHelper.escapeHtml(phone) + "</td></tr>" + "<tr><td>" + _ses.getContactNameLabel() + ":</td><td>" + ApplicationHelper.escapeHtml(contacttitle) + " " + ApplicationHelper.escapeHtml(contact) + "</td></tr>" + "<tr><td>" + _ses.getCompanyLabel() + ":</td><td>" + ApplicationHelper.escapeHtml(companyName) + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateCaption(_ses, "Address") + ": </td><td>" + ApplicationHelper.escapeHtml(address) + "</td> </tr>" + "     <tr><td>" + ApplicationHelper.translateCaption(_ses, "Date/Time") + ": </td><td>" + ApplicationHelper.formatDateTime(_ses.dateFormat, _ses.getTimeZone(), invoice.getString("DateTime")) + "</td></tr>" + "     <tr><td>" + ApplicationHelper.translateCaption(_ses, "Date/Time Written") + ": </td><td>" + ApplicationHelper.formatDateTime(_ses.dateFormat, _ses.getTimeZone(), invoice.getString("DateTimeWritten")) + "</td></tr>" + "<tr><td>" + _ses.getLocationLabel() + " ID:</td><td>" + invoice.getString("LocationID") + "</td></tr>" + "<tr><td class=\"bold2\">" + ApplicationHelper.translateCaption(_ses, "Amount") + ": </td><td class=\"username bold2\">" + _ses.getCurrencySymbol(invoice.getInt("Currency")) + " " + ApplicationHelper.formatDecimal(invoice.getDouble("Amount"), 2) + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateCaption(_ses, "Written By") + "(" + _ses.getUserLabel() + " ID):</td><td>" + invoice.getString("UserID") + " : " + _ses.getUserName(invoice.getInt("UserID")) + "</td></tr>" + "<tr><td>" + ApplicationHelper.translateCaption(_ses, "Notes/Remarks") + ": </td><td>" + ApplicationHelper.escapeHtml(invoice.getString("Notes")) + "</td></tr>" + "</tbody>" + "</table>" + "<hr class=\"clear\" width=\"100%\" />" + "<form class=\"dataentryform form-horizontal hideonprint\"  method=\"post\"  action=\"Sales_ReceiptWriteInvoice.jsp\" targetcontainer=\"1\" >");
                            ApplicationHelper.writeHiddenPayFields(buf, scriptName, _ses);
                            // These hidden fields make the submit take the write path for the same
                            // invoice reference.
                            ApplicationHelper.appendHtml(buf, "<input  type=\"hidden\" name=\"payinvoice\" value=\"1\"/>" + "<input  type=\"hidden\" name=\"ID\" value=\"" + ref + "\"/>");

                            ApplicationHelper.appendLabeledHtml(buf, _ses, ApplicationHelper.translateCaption(_ses, "Amount to PAY"), "<span class=\"bold2\">" + ApplicationHelper.formatCurrencyAmount(invoice.getDouble("Amount"), _ses.getCurrencySymbol(invoice.getInt("Currency"))) + "</span>");
                            // Arguments "23" and "39" are passed to `writeFundSelect` as written.
                            ApplicationHelper.writeFundSelect(buf, _ses, _dbc, scriptName, ApplicationHelper.translateCaption(_ses, "Fund"), "23", "39");

                            // The radio values 0, 1 and 2 match the `Poption` handling above. The
                            // session's payment option preselects CASH or BANK, and BOTH is never
                            // preselected.
                            ApplicationHelper.appendLabeledHtml(buf, _ses, ApplicationHelper.translateCaption(_ses, "Method of payment"), "<span style=\"padding-left:10px;\">" + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + scriptName + "Poption_0\"  " + (_ses.getPaymentOption() == 0 ? " checked=\"checked\" " : "") + "   onchange=\"toggleHide('" + scriptName + "bankinfodisplay','');toggleHide('" + scriptName + "SplitPayment','')\"/>" + "    " + ApplicationHelper.translateCaption(_ses, "CASH") + "</span>" + "<span style=\"padding-left:10px;\">" + "    <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + scriptName + "Poption_1\" " + (_ses.getPaymentOption() == 1 ? " checked=\"checked\" " : "") + "  onchange=\"toggleShow('" + scriptName + "bankinfodisplay','');toggleHide('" + scriptName + "SplitPayment','')\"/>" + "    " + ApplicationHelper.translateCaption(_ses, "BANK") + "</span>" + "<span style=\"padding-left:10px;\">" + "                   <input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"2\" id=\"" + scriptName + "Poption_2\"  onchange=\"toggleShow('" + scriptName + "bankinfodisplay','');toggleShow('" + scriptName + "SplitPayment','')\"/>" + "    " + ApplicationHelper.translateCaption(_ses, "BOTH") + "</span>");
                            // Holds the `PaidCASH` and `PaidBANK` inputs. It starts hidden, and
                            // the BOTH radio shows it.
                            ApplicationHelper.appendHtml(buf, "<div id=\"" + scriptName + "SplitPayment\"  style=\"display:none\">");
                            ApplicationHelper.writeAmountInput(buf, _ses, "PaidCASH", "0", _ses.getCurrencySymbol(invoice.getInt("Currency")), ApplicationHelper.translateCaption(_ses, "Amount Paid in CASH"), true, scriptName, new String[]{"id", scriptName + "PaidCASH"});
                            ApplicationHelper.writeAmountInput(buf, _ses, "PaidBANK", "0", _ses.getCurrencySymbol(invoice.getInt("Currency")), ApplicationHelper.translateCaption(_ses, "Amount Paid to BANK"), true, scriptName, new String[]{"id", scriptName + "PaidBANK"});
                            // The bank details start hidden only when the session option is 0
                            // (cash).
                            ApplicationHelper.appendHtml(buf, "     </div><div id=\"" + scriptName + "bankinfodisplay\" style=\"" + ((_ses.getPaymentOption() == 0) ? " display:none " : "") + "\" >");
                            ApplicationHelper.writeAccountPicker(buf, _ses, "bankaccountpicker", "BankAccID", ApplicationHelper.translateCaption(_ses, "Bank Account"), new String[]{"id", scriptName + "BankAccID", "popupextrahint", scriptName + "j6:d1"});
                            // Option values run 1, 2, 3, 4, 6, 5 in display order, so "Others"
                            // keeps value 5.
                            ApplicationHelper.appendLabeledHtml(buf, _ses, ApplicationHelper.translateCaption(_ses, "Payment Type"), "<select name=\"BankPType\" ><option value='0'> </option><option value='1'>" + ApplicationHelper.translateCaption(_ses, "POS") + "</option>" + "<option value='2'>" + ApplicationHelper.translateCaption(_ses, "Transfer") + "</option>" + "<option value='3'>" + ApplicationHelper.translateCaption(_ses, "Deposit") + "</option>" + "<option value='4'>" + ApplicationHelper.translateCaption(_ses, "Cheque") + "</option>" + "<option value='6'>" + ApplicationHelper.translateCaption(_ses, "Payment-Gateway") + "</option>" + "<option value='5'>" + ApplicationHelper.translateCaption(_ses, "Others") + "</option>" + "</select>");
                            ApplicationHelper.writeTextInputMax(buf, _ses, "BankBranch", "N/A", ApplicationHelper.translateCaption(_ses, "Bank Branch"), scriptName + "BankBranch", 20);

                            ApplicationHelper.writeDateField(buf, _ses, "BankDate", "", "", ApplicationHelper.translateCaption(_ses, "Date of Bank Transaction"));
                            ApplicationHelper.writeTextInputMax(buf, _ses, "BankDepositor", "N/A", ApplicationHelper.translateCaption(_ses, "Payer/Depositor"), scriptName + "BankDepositor", 40);
                            ApplicationHelper.writeTextInputMax(buf, _ses, "RefNo", "N/A", ApplicationHelper.translateCaption(_ses, "Transaction RefNo"), scriptName + "RefNo", 20);
                            ApplicationHelper.appendHtml(buf, "</div>");
                            // The backdating field appears only under the same permission the
                            // write path checks.
                            if (_ses.hasPermission(151)) {
                                ApplicationHelper.writeDateTimeField(buf, _ses, "TransDate", ApplicationHelper.dateFormatOf(_ses.dateFormat), "Date/Time", false);
                            }
                            // Arguments 5 and 6 are passed to `writeAccountPickers` as written.
                            AccountingUtil.writeAccountPickers(buf, _ses, _dbc, scriptName, 5, 6);
                            ApplicationHelper.appendHtml(buf, "<p class=\"pull-right\"><input class=\"btn btn-primary\" type=\"submit\" value=\"Mark Paid\"/></p></form>");

                        }
                    }
                } catch (SQLException e) {
                    // Database errors are logged with this servlet's info string, and this catch
                    // does not set a session error.
                    ApplicationHelper.logSqlError(_dbc.getConnection(), e, _ses, this.getServletInfo());

                } catch (Exception e) {
                    // Validation failures and any other exception show their message to the user
                    // through the session.
                    _ses.setError(e.getMessage());

                }

                break;
            }
        }

        // Runs for every mode, so modes 1 to 5 still get a page frame around an empty body.
        // `laction` is passed on to the output.
        ApplicationHelper.outputPage(_request, _response, _dbc, _ses, ApplicationHelper.translateCaption(_ses, "Write Receipt for Unpaid " + _ses.getInvoiceLabel()), buf, laction);


    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // Also used as the source label when SQL errors are logged above.
        return "Sales_ReceiptWriteInvoice";
    }
}
