/*
 * Serves a page for changing the expiry date of one stock record. A request whose rpMode is not 1
 * to 5 looks the record up by ID or SUID and renders its details with a date form that posts back
 * with rpMode 4. Without access 102, the lookup is limited to the session's location. Modes 4 and
 * 5 repeat that lookup, then write the new date (or NULL) inside a transaction, flush, log the
 * change and queue a success message. Modes 1 to 3 add nothing, and every mode ends in writePage
 * with whatever HTML was collected.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockExpiryDateEdit", urlPatterns = {"/StockExpiryDateEdit", "/StockExpiryDateEdit.jsp"})
public class StockExpiryDateEdit
        extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection db, UserSession session) {
        // The access, permission and module-privilege checks come before any parameter is read or
        // any query is run.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "252", true);
        ApplicationHelper.checkModulePrivilege(request, session, db, "102,103", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String s = "";
        StringBuilder builder = new StringBuilder();
        int rpmode = ApplicationHelper.getIntParam(request, "rpMode");
        // Modes 1 to 3 fall through to an empty body, 4 and 5 save, and any other value, including
        // a request without rpMode, shows the edit form.
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5: {
                // save the new expiry date
                try {
                    ApplicationHelper.loadSettings(request, db, session);
                    String stockid = ApplicationHelper.getStringParam(request, "SUID");
                    String newexpiredate = ApplicationHelper.getDateIfPresent(request, session, "ExpireDate_");
                    // A blank SUID is rejected here because the StockID filter below is only added
                    // when the id has a value; without this check, the lookup would run with no
                    // StockID filter at all.
                    if (ApplicationHelper.isBlank(stockid)) {
                        throw new ValidationException("Stock Record Not Found");
                    }
                    Map pp = new HashMap();
                    if (ApplicationHelper.hasValue(stockid)) {
                        pp.put("StockID", stockid);
                    }
                    // Without access 102, the lookup also filters on the session's location, so a
                    // record in another location counts as not found.
                    if (!session.hasAccess(102)) {
                        pp.put("LocationID", "" + session.getLocationId());
                    }
                    s = ("SELECT " + SqlBuilder.stockRecordQuery(pp));
                    QueryResult rs0 = db.executeQuery(s);
                    // The lookup only proves the record is visible to this user; the UPDATE below
                    // filters on ID alone, so this check is what limits which rows can be changed.
                    if (!rs0.next()) {
                        rs0.close();
                        throw new ValidationException("The Specified Stock Record Not Found");
                    }
                    rs0.close();
                    db.beginTransaction();
                    // newDate holds a ready SQL literal: a blank input clears the column with
                    // NULL, otherwise backslashes are doubled and single quotes doubled, so an
                    // input a'b becomes 'a''b'.
                    String newDate = "NULL";
                    if (ApplicationHelper.isBlank(newexpiredate)) {
                        newDate = "NULL";
                    } else {
                        newDate = "'" + newexpiredate.replace("\\", "\\\\").replace("'", "''") + "'";
                    }
                    s = ("UPDATE `stocks` SET `ExpireDate_` = " + newDate + " "
                            + " WHERE `ID` =" + ApplicationHelper.parseId(stockid) + " ");
                    db.executeUpdate(s);
                    db.executeUpdate(s);
                    // flushChanges is expected to end the transaction; if it is not committed, the
                    // database error becomes a ValidationException, so neither the log entry nor
                    // the success message is written.
                    ApplicationHelper.flushChanges(request, db, session);
                    if (!db.isCommitted()) {
                        throw new ValidationException(db.getErrorMessage());
                    }
                    // log activity
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translate(session, "Changed") + " "
                            + ApplicationHelper.translate(session, "Expiry") + " " + ApplicationHelper.translate(session, "Date") + " "
                            + ApplicationHelper.translate(session, "of") + " " + ApplicationHelper.translate(session, "Stock") + " ID: " + stockid
                            + " " + ApplicationHelper.translate(session, "to") + " :" + newDate);
                    // The message shows the SQL literal itself, so it contains the surrounding
                    // quotes or the word NULL.
                    session.addSuccessMessage("Expiry Date of Stock ID: " + stockid
                            + " has been changed to :" + newDate);
                } catch (SQLException sqe) {
                    // SQL errors go to the error log and session; any other exception, including
                    // the ValidationExceptions above, becomes a session error, and the last SQL
                    // text in s is logged (still empty if the failure came before the first
                    // query).
                    ApplicationHelper.reportSqlError(db.getErrorLog(), sqe, session, getServletInfo());
                } catch (Exception E) {
                    session.addErrorMessage(E.getMessage());
                    ApplicationHelper.logQuery(session, s);
                }
                // Both the success path and the error path reach appendReply; the save modes build
                // no form.
                ApplicationHelper.appendReply(builder, session, null);
                break;
            }
            default: { // show the stock item to edit its expiry date
                // The ID parameter serves a direct link, and SUID is the fallback; with neither,
                // the lookup has no StockID filter and shows the first matching record.
                String stockid_r = ApplicationHelper.getRequestParam(request, "ID");
                if (ApplicationHelper.isBlank(stockid_r)) {
                    stockid_r = ApplicationHelper.getStringParam(request, "SUID");
                }
                Map pp = new HashMap();
                if (ApplicationHelper.hasValue(stockid_r)) {
                    pp.put("StockID", stockid_r);
                }
                if (!session.hasAccess(102)) {
                    pp.put("LocationID", "" + session.getLocationId());
                }
                QueryResult rs0 = db.executeQuery("SELECT " + SqlBuilder.stockRecordQuery(pp));
                // When no row matches, the page shows only the error message and no form.
                if (!rs0.next()) {
                    session.addErrorMessage("Record Not Found");
                    rs0.close();
                    break;
                }
                // show edit expire date form
                ApplicationHelper.writeFormHeader(builder, session, scriptName,
                        new String[]{"rpMode", "4"});
                // show stock info
                ApplicationHelper.appendHtml(builder,
                        "<table class=\"table table-condensed table-striped\">"
                        + "<tbody>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Expiry Date")
                        + "</td><td>"
                        + rs0.getString("ExpireDate") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Days To Expire")
                        + "</td><td>" + rs0.getString("DaysToExpire")
                        + "</td></tr>"
                        + "<tr><td>" + session.getProductLabel() + "</td><td>" + ApplicationHelper.escapeHtml(rs0.getString("Product"))
                        + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Units In Stock")
                        + "</td><td>"
                        + ApplicationHelper.formatDecimal(rs0.getNumber("UnitsInStock"), 2) + "</td></tr>"
                        + "<tr><td>" + session.getSupplierLabel() + "</td><td>" + ApplicationHelper.escapeHtml(rs0.getString("Supplier"))
                        + "</td></tr>"
                        + "<tr><td>" + session.getWarehouseLabel() + "</td><td>"
                        + ApplicationHelper.escapeHtml(rs0.getString("WareHouse")) + "</td></tr>"
                        + "<tr><td>" + session.getOfficeLocationLabel() + "</td><td>"
                        + ApplicationHelper.escapeHtml(rs0.getString("OfficeLocation"))
                        + "</td></tr>"
                        + "</tbody>"
                        + "</table>");
                ApplicationHelper.appendHtml(builder, "<hr class=\"clear\" width=\"100%\" />");
                // The hidden SUID field carries the record ID back to the save mode.
                ApplicationHelper.appendHiddenInput(builder, session, "SUID", rs0.getString("ID"), "Stock ID", scriptName + "_ID");
                // The date input starts with the current ExpireDate_ in the session's date format,
                // or empty when there is none, and is posted as ExpireDate_.
                ApplicationHelper.appendDateInput(builder, session, "ExpireDate_",
                        ApplicationHelper.formatDateValue(session.dateFormat,
                                rs0.getString("ExpireDate_"), "")
                ,
                        "",
                        "New Expiry Date",
                        false);
                rs0.close();
                ApplicationHelper.writeFooter(builder, session, scriptName);
                break;
            }
        }
        // Each mode's output is wrapped in the same page title and passed rpmode, so the save
        // modes and the form share one rendering call.
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translateLabel(session, "Change Stock Expiry Date"), builder, rpmode);
    }

    @Override
    public String getServletInfo() {
        return "StockExpiryDateEdit";
    }
}
