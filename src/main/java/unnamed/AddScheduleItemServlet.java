/*
 * Adds one manually entered payroll scheduled item for a staff member. In rpMode 4 or 5 it reads
 * the posted date, staff, item, amount, quantity and remark. It then looks up the item's type,
 * mode and percent, and derives the amount from basic salary for percent-based items. It inserts a
 * row with Status 0 and ScheduleID 0 inside a transaction, then logs the addition and reports it.
 * Modes 1 to 3 add nothing to the page body, and any other mode builds the entry form whose hidden
 * rpMode field is 4. The collected HTML is then passed to renderPage together with the mode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollAddScheduleItem", urlPatterns = {
    "/Fin_PayRollAddScheduleItem",
    "/Fin_PayRollAddScheduleItem.jsp"
})
public class AddScheduleItemServlet extends PayslipServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession userInfo) {
        // Both access checks run before any mode is handled; the second is made against the code
        // "504" with the flag true.
        ApplicationHelper.checkAccess(request, response, userInfo, conn);
        ApplicationHelper.checkAccess(request, userInfo, conn, "504", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        QueryResult lr;
        StringBuilder builder = new StringBuilder();
        // The mode picks the branch: 1 to 3 render an empty body, 4 and 5 save, and anything else
        // shows the form.
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        String param;
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try { 
                    // Insert new information
                    param = "UTC_TIMESTAMP()";
                    if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "TransDate")) && ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "TransDate"))) {
                        param = "'" + ApplicationHelper.escapeSql(ApplicationHelper.getDateTimeParam(request, userInfo, "TransDate")) + "'";
                    }
                    int staffID = ApplicationHelper.getIntParam(request, "StaffID");
                    int itemID = ApplicationHelper.getIntParam(request, "ItemID");
                    double amount = ApplicationHelper.getDoubleParam(request, "Amount");
                    int qty = ApplicationHelper.getIntParam(request, "Qty");
                    // The 200 limit matches the textarea's maxlength in the form below.
                    String remark = ApplicationHelper.getTrimmedParam(request, "Remark", 200);
                    // A staff ID of 0 counts as not specified, and the message uses the session's
                    // staff label. Throwing here skips the insert and lands in the generic catch
                    // below.
                    if (staffID == 0) {
                        throw new ValidationException(  "" + userInfo.getStaffLabel() + " was not specified" );
                    }
                    if (itemID == 0) {
                        throw new ValidationException( "Payroll Item was not provided" );
                    }
                    // Item 1 is rejected with the same message as a missing item, and the form's
                    // option list also leaves it out.
                    if (itemID == 1) {
                        throw new ValidationException( "Payroll Item was not provided" );
                    }

                    float percent = 0.0F;
                    int type = 0, mode = 0;
                    lr = conn.query("SELECT * FROM `payrollitems`  where `ID`=" + itemID); 
                    lr.next();
                    percent = lr.getFloat("Percent");
                    type = lr.getInt("Type");
                    mode = lr.getInt("Mode");
                    // A quantity of 0, such as from a blank Qty field, is stored as 1.
                    qty = qty == 0 ? 1 : qty;
                    // Direct-amount items (mode 0) are stored with percent 0 whatever the item row
                    // holds.
                    percent = (mode == 0 ? 0 : percent);
                    // For percent-based items the posted Amount is replaced. For example, percent
                    // 10 and BasicSalary 5000 give 0.1 × 5000 = 500. The item result is closed
                    // first because lr is reused for the staff query.
                    if (mode == 1) {
                        lr.close();
                        lr = conn.query("select `BasicSalary` from `staff` where `ID`=" + staffID);
                        lr.next();
                        amount = (percent / 100) * lr.getDouble("BasicSalary");
                    }
                    lr.close();
                    // The transaction covers the insert and the form-submission registration, so
                    // both are committed together by endTransaction.
                    conn.beginTransaction(  );//start a transaction
                    // The ID comes from the database function seq_next_val, and Date and Date_
                    // both receive the same date expression. Status 0 is the value the delete and
                    // edit pages filter on, and ScheduleID 0 leaves the item attached to no
                    // schedule.
                    conn.execute(
                            "INSERT INTO `payrollscheduleditems` SET `ID`=seq_next_val('payrollscheduleditem')"
                            + " ,`Date`=" + param + " ,`Date_`=" + param
                            + " ,`DateTime`=UTC_TIMESTAMP()"
                            + " ,`DateTime_`=UTC_TIMESTAMP()"
                            + " ,`Status`=0"
                            + " ,`ScheduleID`=0"
                            + " ,`StaffID` = '" + staffID + "'"
                            + " ,`ItemID` = '" + itemID + "'"
                            + " ,`Type` = '" + type + "'"
                            + " ,`Mode` = '" + mode + "'"
                            + " ,`Amount` = '" + amount + "'"
                            + " ,`Percent` = '" + percent + "'"
                            + " ,`Qty` = '" + qty + "'"
                            + " ,`Remark` = '" + escapeLiteral(remark) + "'"
                            + " ,`UserID` = '" + userInfo.getUserId() + "'"
                    );
                    // The new ID is read right after the insert, on the same connection, and is
                    // used in the log entry and the user message.
                    int ID = conn.getLastInsertId();
                    ApplicationHelper.registerFormSubmission(request, conn, userInfo);
                    // A failed commit becomes a ValidationException, so its message reaches the
                    // user through the generic catch.
                    if (!conn.endTransaction() ) {
                        throw new ValidationException(conn.getTransactionError());
                    }
                    ApplicationHelper.logActivity(request,userInfo, conn, ApplicationHelper.localize(userInfo,"Added") + " " + ApplicationHelper.localize(userInfo,"PayRoll") + " " + ApplicationHelper.localize(userInfo,"Scheduled") + " " + ApplicationHelper.localize(userInfo,"Item") + " " + ApplicationHelper.localize(userInfo,"with") + " ID:" + ID );
                    userInfo.addMessage("PayRoll Scheduled Item with ID:" + ID + "  Added");
                } catch (SQLException sqlException) {
                    // Database errors go to the shared handler along with the connection's last
                    // error and this servlet's info name; every other exception, including the
                    // validation ones above, just sets the session error.
                    ApplicationHelper.handleDbError(conn.getLastError(), sqlException, userInfo, getServletInfo());
                } catch (Exception exp) {
                    userInfo.setError( exp.getMessage());
                } 
                // Alerts are appended whether the save succeeded or failed, so the response shows
                // either the success message or the error.
                ApplicationHelper.appendAlerts(builder, userInfo, null);
                break;
            default: {
                ApplicationHelper.appendHiddenFields(builder, userInfo, scriptName, "rpMode", "4");
                ApplicationHelper.appendHtml(builder, "<div class=\"callout callout-info\"><p>" + ApplicationHelper.translate( userInfo,"When you add a scheduled item, it will be used when the next  Batch-Payroll-Schedule-Preparation is executed")+ "</p>" + "</div>");
                ApplicationHelper.appendDateTimeField(builder, userInfo, "TransDate", ApplicationHelper.formatDate(userInfo.dateFormat), "Date/Time", true);
                ApplicationHelper.appendStaffPicker(builder, userInfo, "staffpicker", "StaffID", ApplicationHelper.translate(userInfo,userInfo.getStaffLabel()));
                
                
                
                ApplicationHelper.appendLabel(builder,userInfo, "PayRoll Item");
                // The onchange hides the amount wrapper when the chosen option's Mode attribute is
                // 1, since the amount is computed on the server for those items. The placeholder
                // carries Mode 1 and an empty value, so together with required a real item must be
                // chosen.
                ApplicationHelper.appendHtml(builder, "    <select class=\"form-control\" required name=\"ItemID\" onchange=\"if(getcomboattr(this,'Mode')==1)$('#"+scriptName+"AmountLabel').hide(); else $('#"+scriptName+"AmountLabel').show();\" >"
                        + "<option Mode=\"1\" value=\"\">" + ApplicationHelper.translate( userInfo,"Select") + "</option>"  ); 
                // Each option carries its Mode so the client script can decide whether to show the
                // amount field.
                lr = conn.query("SELECT * FROM `payrollitems` where `ID`>1");// item 1 cannot be scheduled manually
                while (lr.next()) {    
                    ApplicationHelper.appendHtml(builder, "<option Mode=\"" + lr.getInt("Mode") + "\" value=\"" + lr.getString("ID") +  "\">" + ApplicationHelper.escapeHtml(lr.getString("Name"))  + " : " + (lr.getInt("Mode")==1?"Percent Based":"Direct Amount") + "</option>"  );                    
                }
                lr.close();
                ApplicationHelper.appendHtml(builder, "    </select>");
                ApplicationHelper.appendFormGroupClose( builder, userInfo  );
                // The wrapper starts hidden to match the placeholder option's Mode 1.
                ApplicationHelper.appendHtml(builder,"<div id=\""+scriptName+"AmountLabel\" style=\"display:none\">");
                ApplicationHelper.appendAmountInput( builder,  userInfo,  "Amount", "",userInfo.getCurrencyCode(), ApplicationHelper.translate( userInfo,"Amount"),false,scriptName );
                ApplicationHelper.appendHtml(builder,"</div>");
                // Quantity defaults to 1 in the form, mirroring the server-side rule that turns 0
                // into 1.
                ApplicationHelper.appendQtyInput( builder,   userInfo,  "Qty", "1", ApplicationHelper.translate( userInfo,"Quantity"), true );
                ApplicationHelper.appendTextarea(   builder,  userInfo,  "Remark", "", ApplicationHelper.translate( userInfo,"Remark"), null, false, "rows", "3", "maxlength", "200" );
        
                
                ApplicationHelper.writeFormScripts(builder,userInfo, scriptName);
            }
            break;
        }
        ApplicationHelper.renderPage(request, response, conn, userInfo, ApplicationHelper.translate( userInfo,"Add Manual Payroll Scheduled Item"), builder, rpMode);
    }

    // Doubles backslashes, then single quotes, so the remark can sit inside a quoted SQL literal.
    // For example, O'Brien\ becomes O''Brien\\. A null value is returned as null.
    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollAddScheduleItem";
    }
}
