/*
 * Shows one supplier journal entry and, once confirmed, reverses it. The first pass finds the
 * journal by ID or ID_, checks location rights and renders its details with a form carrying
 * revertjournal=1. The confirming pass adds the signed amount back to the supplier balance and
 * relinks the last-transaction chain that referenced the journal. It then deletes the journal and
 * its accounting entries. When the request attribute TransactionCommit is false, the page runs
 * inside a caller's transaction: it skips verification, commit, accounting cleanup and rendering,
 * and reports through the TransactionSuccess attribute instead.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Supp_TransRevert6", urlPatterns = {"/Supp_TransRevert6"
    , "/Supp_TransRevert6.jsp"
    })
public class SuppTransactionRevertPage extends ApplicationServlet
{

    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session)
    {
        QueryResult rs = null;

        ApplicationHelper.checkAccess(request, response, session, db);
        boolean generateHeader = true;
        // The header is suppressed only when ign_pre_called_amodule is both set and true.
        if (ApplicationHelper.isSet(request.getAttribute("ign_pre_called_amodule")) && ApplicationHelper.isTrue(request.getAttribute("ign_pre_called_amodule")))
        {
            generateHeader = false;
        }
        ApplicationHelper.checkModulesPrivilege(request, session, db, "202", generateHeader, generateHeader);
        final String currentScript = ApplicationHelper.getScriptName(request);
        String forwardTo = "";
        final StringBuilder bodyBuffer = new StringBuilder();
        // Defaults to standalone mode. Only an explicit TransactionCommit attribute can change it.
        boolean autoTransact = true;

        if (ApplicationHelper.isSet(request.getAttribute("TransactionCommit")))
        {
            autoTransact = ApplicationHelper.isTrue(request.getAttribute("TransactionCommit"));
        }
        try
        {
            // A non-empty ID_ overrides ID. For example, ID=5 with ID_=8 selects journal 8.
            int id_rec = ApplicationHelper.getIntParam(request, "ID");

            if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "ID_")))
            {
                id_rec = ApplicationHelper.getIntParam(request, "ID_");
            }
            // Restricts the shared journal query to this ID and to rows with Editable=1. The
            // JournalRevertionLimit setting passed alongside can narrow it further.
            final Map<String, String> myRevWhere = new HashMap<String, String>();
            myRevWhere.put("ID", id_rec + "");
            myRevWhere.put("Editable", "1");

            // LCurrentBal is Amount times ToGCRate, positive for Type 0 and negative otherwise.
            // For example, Amount 100 at rate 1.5 gives +150 for Type 0 and -150 for Type 1. This
            // signed value is what gets added back to the balances below.
            rs = db.query("select if(`Type`=0,+(`ToGCRate`*`Amount`) ,-(`ToGCRate`*`Amount`) ) as `LCurrentBal` , " + SqlBuilder.supplierJournalQuery(session.getSetting("JournalRevertionLimit"), myRevWhere));

            // No row means the ID is unknown, is not editable, or falls outside the revert limit.
            if (!rs.next())
            {
                throw new ValidationException("Transaction Record not found or no longer reverseable");
            }
            // Only user 1 may reverse journals recorded at another location. Everyone else is
            // limited to their own location.
            if (rs.getInt("LocationID") != session.getLocationId() && session.getUserId() != 1)
            {
                throw new ValidationException("The transaction did not occur in your " + session.getLocationName() + " and you dont have the global privilege to Revert/Cancle It");
            }
            final String vldTransaction = ApplicationHelper.getParamValue(request, "revertjournal");
            // A non-empty revertjournal, sent by the confirmation form, performs the reversal.
            // Without it, the details and form are shown.
            if (ApplicationHelper.isNotEmpty(vldTransaction))
            {
                if (autoTransact)
                {
                    ApplicationHelper.verifySubmission(request, db, session);
                }
                // These values are captured from the journal row now, because rs is reused for the
                // chain queries below.
                int acctType = rs.getInt("Type");
                final String supplierId = rs.getString("SupplierID");
                final double revertAmount = rs.getDoubleValue("LCurrentBal");
                final int SltId = rs.getInt("SLTID");
                final int SltType = rs.getInt("SLTType");

                // Reads the supplier's current last-transaction pointer, which is the newest link
                // in the chain walked below.
                final QueryResult supplierRs = db.query("SELECT `SLTID`,`SLTType` from  `suppliers` where `ID`=" + supplierId);
                supplierRs.next();
                int temp_slt_id = supplierRs.getInt("SLTID");
                int temp_slt_type = supplierRs.getInt("SLTType");
                supplierRs.release();
                if (autoTransact)
                {
                    db.commit();
                }
                // The description is built while rs still holds the journal row. It is used by the
                // history and error logs after success.
                final String desc = ApplicationHelper.translate(session, session.getTransactionLabel()) + "-ID: " + supplierId + " " + ApplicationHelper.translate(session, "Type") + ": " + ApplicationHelper.translate(session, session.getTransactionLabel()) + " " + (rs.getInt("Type") == 0 ? ApplicationHelper.translate(session, "DEBIT") : ApplicationHelper.translate(session, "CREDIT")) + " " + ApplicationHelper.translate(session, session.captionKeys[3]) + " ID: " + id_rec + " Date: " + rs.getString("DateTime") + " Amount: " + session.getCurrencySymbol() + " " + revertAmount + " " + session.getIssuedByLabel() + ": " + rs.getString("Issuedby") + " Notes: " + rs.getString("Remarks");

                // Adds LCurrentBal to the supplier's balance. With the example above, a Type 0
                // journal raises SCurrentBal by 150 and a Type 1 journal lowers it by 150.
                db.execute("update `suppliers` set `SCurrentBal`=`SCurrentBal` +(" + revertAmount + ") where  `ID`='" + supplierId + "'");
                // When the supplier's newest transaction is this journal itself (type 3), the
                // pointer is rolled back to the journal's own SLTID/SLTType, its predecessor.
                if (temp_slt_id == id_rec && temp_slt_type == 3)
                {
                    db.execute("update `suppliers` set `SLTID`='" + SltId + "',`SLTType`='" + SltType + "'" + "   where  `ID`='" + supplierId + "'");
                }
                else
                {

                    String updateTable = "";

                    // walk the chain of later transactions until the one pointing at this journal
                    while (temp_slt_id != 0 && temp_slt_type != 0)
                    {
                        // Each pass adds the amount to one later transaction's running
                        // SCurrentBal. The loop also ends when it reaches an ID or type of 0
                        // without meeting the journal.
                        updateTable = "";
                        // Only types 3 and 10 map to a table. Any other type leaves updateTable
                        // empty.
                        switch (temp_slt_type)
                        {
                            case 3: //supplier journal
                                updateTable = "supp_journals";
                                break;
                            case 10: //purchase voucher
                                updateTable = "pvoucher";
                                break;
                        }
                        rs = db.query("select  `SLTID`,`SLTType` from `" + updateTable + "` where `ID`=" + temp_slt_id + " and `SupplierID`=" + supplierId);
                        // A missing link aborts the reversal with a validation error.
                        if (db.countRows(rs) <= 0)
                        {
                            throw new ValidationException("Transaction Record(s) in chain not found");
                        }
                        // The next link is read before this row is updated, so the walk can
                        // continue afterwards.
                        rs.next();
                        final int temp_slt_id_t = rs.getInt("SLTID");
                        final int temp_slt_type_t = rs.getInt("SLTType");
                        rs.release();
                        db.execute("update `" + updateTable + "` set `SCurrentBal`=`SCurrentBal`+(" + revertAmount + ") where `ID`=" + temp_slt_id + " and `SupplierID`=" + supplierId);
                        // Example: with id_rec 12, if purchase voucher 40 has SLTID 12 and SLTType
                        // 3, voucher 40 takes journal 12's own SLTID/SLTType and the walk stops.
                        if (id_rec == temp_slt_id_t && temp_slt_type_t == 3)
                        {
                            db.execute("update `" + updateTable + "` set `SLTID`='" + SltId + "',`SLTType`='" + SltType + "'" + "  where `ID`=" + temp_slt_id + " and `SupplierID`=" + supplierId);
                            break;
                        }
                        // Steps one link further back toward older transactions.
                        temp_slt_id = temp_slt_id_t;
                        temp_slt_type = temp_slt_type_t;
                    }
                }
                // The journal row is deleted in both modes.
                db.execute("delete from `supp_journals` where `ID`=" + id_rec);
                if (autoTransact)
                {
                    // Accounting entries sourced from this journal are removed with source code 11
                    // for Type 1 and 12 otherwise. This happens only in standalone mode.
                    AccountingUtil.deleteJournalBySource(db, session, 0, id_rec, (acctType == 1 ? 11 : 12));
                    ApplicationHelper.finishTransaction(request, db, session);

                    // Checked after finishTransaction. A database error recorded there becomes a
                    // validation error, and the success message and logs are skipped.
                    if (!db.isOk())
                    {
                        throw new ValidationException(db.getErrorMessage());
                    }
                    ApplicationHelper.logHistory(request, session, db, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ": " + desc);
                    ApplicationHelper.logError(session, db, 19, ApplicationHelper.translate(session, "Reverted") + " " + ApplicationHelper.translate(session, "Transaction") + ": " + desc);
                    session.setMessage("Transaction Reverted");
                }
            }
            else
            {
                final String MsgId = "";
                final String MobileNo = "";
                final String result_ = "";
                final String userRcdId = "";
                final String url = "";
                String contact = "";
                String company = "";
                String phoneNo = "";
                String mobileNo = "";
                String address = "";
                // The supplier is taken from the journal row, and its contact details fill the
                // confirmation table.
                final int supplierId = rs.getInt("SupplierID");

                final QueryResult supplierRs = db.query(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber` from `suppliers`   where  `ID`='" + supplierId + "'");

                supplierRs.next();
                contact = supplierRs.getString("ContactName");
                company = supplierRs.getString("CompanyName");
                // The mobile number is preferred. The landline number is used when the mobile is
                // empty.
                if (ApplicationHelper.hasText(supplierRs.getString("MobileNumber")))
                {
                    phoneNo = supplierRs.getString("MobileNumber");
                }
                else
                {
                    phoneNo = supplierRs.getString("PhoneNumber");
                }
                address = supplierRs.getString("Address") + " " + supplierRs.getString("State_Region") + " " + supplierRs.getString("Country");
                supplierRs.release();

                // Date/Time is DateTime and DateTime_ joined by a space and then formatted. Type
                // shows DEBIT for 0 and CREDIT otherwise, and Amount is shown to 2 decimals. The
                // form posts back to this same page.
                ApplicationHelper.appendText(bodyBuffer, "<h3 class=\"underline\">" + ApplicationHelper.caption(session, "Supplier Journal Transaction Details") + "</h3>" + "     <table class=\"table table-condensed table-striped\">" + "       <tbody>" + "<tr><td>" + ApplicationHelper.caption(session, "Supplier ID") + ": </td><td>" + rs.getInt("SupplierID") + "</td></tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Phone Number") + ": </td> <td>" + phoneNo + "</td></tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Contact Name") + ": </td><td>" + contact + "</td></tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Company Name") + ": </td><td>" + company + "</td></tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Address") + ": </td><td>" + address + "</td> </tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Supplier Journal ID") + ": </td><td>" + rs.getInt("ID") + "</td></tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Type") + ": </td><td>" + (rs.getInt("Type") == 0 ? "DEBIT" : "CREDIT") + "</td></tr>" + "     <tr><td>" + ApplicationHelper.caption(session, "Date/Time") + ": </td><td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimezone(), rs.getString("DateTime") + " " + rs.getString("DateTime_")) + "</td></tr>" + "<tr><td>" + session.getLocationName() + " ID:</td><td>" + rs.getString("LocationID") + "</td></tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Amount") + ": </td><td>" + session.getCurrencySymbol() + " " + ApplicationHelper.formatDecimal(rs.getDoubleValue("Amount"), 2) + "</td></tr>" + "<tr><td>" + session.getIssuedByLabel() + " ID:</td><td>" + rs.getString("Issuedby") + "</td></tr>" + "<tr><td>" + ApplicationHelper.caption(session, "Notes/Remarks") + ": </td><td>" + ApplicationHelper.escapeHtml(rs.getString("Remarks")) + "</td></tr>" + "</tbody>" + "</table>" + "<form  method=\"post\"  action=\"Supp_TransRevert6.jsp\" targetcontainer=\"1\" >");
                ApplicationHelper.appendHiddenFields(bodyBuffer, currentScript, session);
                // On submit, revertjournal=1 and ID select the reversal branch for the same
                // journal.
                ApplicationHelper.appendText(bodyBuffer, "<input  type=\"hidden\" name=\"revertjournal\" value=\"1\"/>" + "<input  type=\"hidden\" name=\"ID\" value=\"" + id_rec + "\"/>" + "<input class=\"btn btn-primary\" type=\"submit\" value=\"Cancel Transaction\"/>" + "</form>");
            }
        }
        catch (SQLException sqlEx)
        {
            // SQL errors are logged. In embedded mode the page also marks TransactionSuccess false
            // and rethrows, so the caller sees the failure.
            ApplicationHelper.logError(db.getConnection(), sqlEx, session, getServletInfo());
            if (autoTransact == false)
            {
                request.setAttribute("TransactionSuccess", false);
                throw sqlEx;
            }
        }
        catch (Exception error)
        {
            // Other errors become the session error. In standalone mode the page still renders so
            // the error can be shown.
            session.setError(error.getMessage());
            if (autoTransact == false)
            {
                request.setAttribute("TransactionSuccess", false);
                throw error;
            }
        }
        // TransactionSuccess true is reached only when no exception was rethrown, because
        // embedded-mode failures leave the method early.
        if (autoTransact)
        {
            ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.caption(session, ""), bodyBuffer, 0);
        }
        else
        {
            request.setAttribute("TransactionSuccess", true);
        }
    }

    @Override
    public String getServletInfo()
    {
        return "Servlet/Page Supp_TransRevert6";
    } // getServletInfo ()

}
