/*
 * Edits a pending payroll scheduled item that was entered by hand. In the default mode it loads
 * the item and its staff name, limited to Status 0, and pre-fills a form whose hidden rpMode is 5.
 * Saving in mode 4 or 5 repeats the add page's checks and its derivation of type, mode, percent,
 * quantity and amount. It then updates the row by ID only while Status is 0, logs the change and
 * adds a message. Modes 1 to 3 render an empty body, and each path ends in renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollEditScheduleItem", urlPatterns = {
    "/Fin_PayRollEditScheduleItem",
    "/Fin_PayRollEditScheduleItem.jsp"
})
public class EditScheduleItemServlet extends PayslipServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession userInfo) {
        ApplicationHelper.checkAccess(request, response, userInfo, conn);
        ApplicationHelper.checkAccess(request, userInfo, conn, "504", true);
        String returnURI = ApplicationHelper.getScriptName(request);
        int ID;
        QueryResult lr;
        StringBuilder builder = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        String param, strValue;
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // The ID selects the row, and the update's where clause also requires Status
                    // 0, so items in any other state are left unchanged.
                    ID = ApplicationHelper.getIntParam(request, "ID");
                    // When no TransDate is posted, the item's Date is reset to the current UTC
                    // time rather than kept.
                    param = "UTC_TIMESTAMP()";
                    if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request, "TransDate")) && ApplicationHelper.hasValue(ApplicationHelper.getParameter(request, "TransDate"))) {
                        param = "'" + ApplicationHelper.escapeSql(ApplicationHelper.getDateTimeParam(request, userInfo, "TransDate")) + "'";
                    }
                    int staffID = ApplicationHelper.getIntParam(request, "StaffID");
                    int itemID = ApplicationHelper.getIntParam(request, "ItemID");
                    double amount = ApplicationHelper.getDoubleParam(request, "Amount");
                    int qty = ApplicationHelper.getIntParam(request, "Qty");
                    String remark = ApplicationHelper.getTrimmedParam(request, "Remark", 200);
                    if (staffID == 0) {
                        throw new ValidationException(  "" + userInfo.getStaffLabel() + " was not specified" );
                    }
                    if (itemID == 0) {
                        throw new ValidationException( "Payroll Item was not provided" );
                    }
                    // Item 1 is refused here as it is on the add page, and it is left out of this
                    // form's option list too.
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
                    // A blank or zero quantity is stored as 1.
                    qty = qty == 0 ? 1 : qty;
                    percent = (mode == 0 ? 0 : percent);
                    // Percent-based items get a fresh amount from the current basic salary,
                    // overriding the posted one. For example, 12.5 percent of 4000 gives 500.
                    if (mode == 1) {
                        lr.close();
                        lr = conn.query("select `BasicSalary` from `staff` where `ID`=" + staffID);
                        lr.next();
                        amount = (percent / 100) * lr.getDouble("BasicSalary");
                    }
                    lr.close();
                    // let do the update
                    conn.execute(
                            "update `payrollscheduleditems` SET "
                            + " `StaffID` = '" + staffID + "'"
                            + " ,`Date`=" + param
                            + " ,`ItemID` = '" + itemID + "'"
                            + " ,`Type` = '" + type + "'"
                            + " ,`Mode` = '" + mode + "'"
                            + " ,`Amount` = '" + amount + "'"
                            + " ,`Percent` = '" + percent + "'"
                            + " ,`Qty` = '" + qty + "'"
                            + " ,`Remark` = '" + escapeLiteral(remark) + "'"
                            + " where `Status`=0 and `ID`=" + ID
                    );
                    ApplicationHelper.logActivity(request,userInfo, conn, ApplicationHelper.localize(userInfo,"Update") + " " + ApplicationHelper.localize(userInfo,"PayRoll") + " " + ApplicationHelper.localize(userInfo,"Scheduled") + " " + ApplicationHelper.localize(userInfo,"Item") + " " + ApplicationHelper.localize(userInfo,"with") + " ID:" + ID );
                    userInfo.addMessage("PayRoll Scheduled Item with ID:" + ID + "  Updated");
                } catch (SQLException sqlException) {
                    // Database errors are routed to the shared handler, and every other exception
                    // becomes the session error shown by the alerts below.
                    ApplicationHelper.handleDbError(conn.getLastError(), sqlException, userInfo, getServletInfo());
                } catch (Exception exp) {
                     userInfo.setError( exp.getMessage());
                } 
                ApplicationHelper.appendAlerts(builder, userInfo, null); 
                break;
            default: {
                ID = ApplicationHelper.getIntParam(request, "ID");
                // Same lookup as the delete page: the join with staff and the Status 0 filter
                // restrict which items can be edited.
                lr = conn.query("SELECT `payrollscheduleditems`.* ,concat(`FirstName`,' ',`LastName`) as `StaffName`   FROM `payrollscheduleditems`,`staff`  where `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`Status`=0 and `payrollscheduleditems`.`ID`=" + ID);
                lr.next();
                ApplicationHelper.appendHiddenFields(builder, userInfo, returnURI, "rpMode", "5");
                ApplicationHelper.appendReadonlyField(builder, userInfo, "ID", lr.getString("ID"), "ID");
                // The date field's value joins Date and Date_ with a space before formatting it
                // with the user's date format.
                ApplicationHelper.appendDateTimeField(builder, userInfo, "TransDate", ApplicationHelper.formatDateTime(userInfo.dateFormat, lr.getString("Date") + " " + lr.getString("Date_")), "Date/Time", true);
                // The staff picker is pre-filled with both the stored StaffID and the staff
                // member's joined first and last name.
                ApplicationHelper.appendStaffPickerWithName(builder, userInfo, "staffpicker", "StaffID", lr.getString("StaffID"), userInfo.getStaffLabel(), lr.getString("StaffName"));     
                
                
                ApplicationHelper.appendLabel(builder,userInfo, "PayRoll Item");
                ApplicationHelper.appendHtml(builder, "    <select class=\"form-control\" required name=\"ItemID\" onchange=\"if(getcomboattr(this,'Mode')==1)$('#"+returnURI+"AmountLabel').hide(); else $('#"+returnURI+"AmountLabel').show();\" >"
                        + "<option Mode=\"1\" value=\"\">" + ApplicationHelper.translate( userInfo,"Select") + "</option>"  ); 
                 
                // Item 1 is excluded, matching the server-side check on save.
                QueryResult payrollItem = conn.query("SELECT * FROM `payrollitems` where `ID`>1");
                while (payrollItem.next()) {
                    strValue = "";
                    // The option whose ID equals the stored ItemID is marked selected, so the
                    // current item shows as chosen.
                    if(lr.getInt("ItemID") == payrollItem.getInt("ID"))strValue = "selected";
                    ApplicationHelper.appendHtml(builder, "<option "+strValue+" Mode=\"" + payrollItem.getInt("Mode") + "\" value=\"" + payrollItem.getString("ID") +  "\">" + ApplicationHelper.escapeHtml(payrollItem.getString("Name"))  + " : " + (payrollItem.getInt("Mode")==1?"Percent Based":"Direct Amount") + "</option>"  );                    
                }
                payrollItem.close();
                ApplicationHelper.appendHtml(builder, "    </select>");
                ApplicationHelper.appendFormGroupClose( builder, userInfo  );
                // Unlike the add form, the wrapper starts visible so the stored amount can be
                // seen, and the onchange script hides it when a Mode 1 item is picked.
                ApplicationHelper.appendHtml(builder,"<div id=\""+returnURI+"AmountLabel\" >");
                ApplicationHelper.appendAmountInput( builder,   userInfo,  "Amount", lr.getDouble("Amount"),userInfo.getCurrencyCode(), ApplicationHelper.translate( userInfo,"Amount"),false,returnURI );
                ApplicationHelper.appendHtml(builder,"</div>");
                ApplicationHelper.appendQtyInput( builder,   userInfo,  "Qty", lr.getString("Qty"), ApplicationHelper.translate( userInfo,"Quantity"), true );
                ApplicationHelper.appendTextarea(   builder,  userInfo,  "Remark", lr.getString("Remark"), ApplicationHelper.translate( userInfo,"Remark"), null, false, "rows", "3", "maxlength", "200" );
                
                
                ApplicationHelper.writeFormScripts(builder,userInfo, returnURI);
                // lr stays open until the end because the loop and the fields after it keep
                // reading the stored item.
                lr.close();
                }
                break;
        }
        ApplicationHelper.renderPage(request, response, conn, userInfo, ApplicationHelper.translate( userInfo,"Edit Manually Entered Payroll-Scheduled-Item"), builder, rpMode);
    }

    private static String escapeLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollEditScheduleItem";
    }
}
