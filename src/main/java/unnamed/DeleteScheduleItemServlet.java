/*
 * Deletes a pending payroll scheduled item that was entered by hand. In the default mode it loads
 * the item joined to its staff member, limited to Status 0, and shows a read-only summary inside a
 * form that carries the ID and a deleteitem flag. In mode 4 or 5 with deleteitem present, it
 * checks the form submission and deletes the row only while its Status is still 0. It then logs
 * the deletion and adds a message. Modes 1 to 3 render an empty body, and each path ends in
 * renderPage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_PayRollDelScheduleItem", urlPatterns = { 
    "/Fin_PayRollDelScheduleItem",
    "/Fin_PayRollDelScheduleItem.jsp"
})
public class DeleteScheduleItemServlet extends PayslipServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession userInfo) {
        ApplicationHelper.checkAccess(request, response, userInfo, conn);
        // Uses the same access checks as the add and edit pages, including the code "504".
        ApplicationHelper.checkAccess(request, userInfo, conn, "504", true);
        String returnURI =  ApplicationHelper.getScriptName(request) ;
        QueryResult lr;
        StringBuilder builder = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                // Without the deleteitem flag, modes 4 and 5 append nothing, not even alerts.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParameter(request,  "deleteitem"))) {
                    try {
                        // The submission check runs before the ID is read and before any change,
                        // and whatever it throws is handled by the catch blocks below.
                        ApplicationHelper.checkFormSubmission(request, conn, userInfo);
                        int ID = ApplicationHelper.getIntParam(request, "ID");
                        // An ID of 0 counts as missing, so no delete statement is issued.
                        if (ID == 0) {
                            throw new ValidationException( "Record number not provided" );
                        }
                        // The Status 0 condition limits deletion to items in that state. Rows with
                        // any other Status stay untouched even when their ID is posted.
                        conn.execute( "delete from  `payrollscheduleditems`  where `Status`=0 and `ID`=" + ID);
                        ApplicationHelper.logActivity(request,userInfo, conn, ApplicationHelper.localize(userInfo,"Deleted") + " " + ApplicationHelper.localize(userInfo,"PayRoll") + " " + ApplicationHelper.localize(userInfo,"Scheduled") + " " + ApplicationHelper.localize(userInfo,"Item") + " " + ApplicationHelper.localize(userInfo,"with") + " ID:" + ID );
                        userInfo.addMessage("PayRoll Scheduled Item with ID:" + ID + "  Deleted");
                    } catch (SQLException sqlException) {
                        // SQL failures go to the shared handler with this servlet's info name;
                        // other exceptions only set the session error, which the alerts below
                        // display.
                        ApplicationHelper.handleDbError(conn.getLastError(), sqlException, userInfo, getServletInfo());
                    } catch (Exception exp) {
                        userInfo.setError( exp.getMessage());
                    }
                    ApplicationHelper.appendAlerts(builder, userInfo, null);
                }
                break;
            default: {
                int ID = ApplicationHelper.getIntParam( request, "ID" );
                // Because this is an inner join with staff, an item whose StaffID matches no staff
                // row is reported as not found, just like an item whose Status is not 0.
                lr = conn.query("SELECT `payrollscheduleditems`.* ,concat(`FirstName`,' ',`LastName`) as `StaffName`   FROM `payrollscheduleditems`,`staff`  where `payrollscheduleditems`.`StaffID`=`staff`.`ID` and `payrollscheduleditems`.`Status`=0 and `payrollscheduleditems`.`ID`=" + ID);
                // On no match the error alert is shown and break leaves the switch, so renderPage
                // still runs with just that alert.
                if (!lr.next()) {
                    lr.close();
                    userInfo.setError("Record not found");
                    ApplicationHelper.appendAlerts(builder, userInfo, null);
                    break;
                }
                // The rpMode attribute of 4 and the hidden deleteitem input together steer the
                // posted form into the delete branch.
                ApplicationHelper.appendHtml(builder,   "<form rpMode=\"4\"  action=\"Fin_PayRollDelScheduleItem.jsp\" method=\"post\" class=\"hideonprint \" targetcontainer=\"1\" >" );
                ApplicationHelper.appendHiddenInputs( builder,  returnURI,   userInfo );  
                // The ID field is read-only, so the posted ID matches the record that was
                // displayed.
                ApplicationHelper.appendHtml(builder, "<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>ID:</td><td><input type=\"text\"  name=\"ID\" value=\"" + ID + "\" readonly   /></td></tr>"
                        + "<tr><td>"+userInfo.getStaffLabel()+":</td><td>" + ApplicationHelper.escapeHtml(lr.getString("StaffID")) + " : " + ApplicationHelper.escapeHtml(lr.getString("StaffName")) + "</td></tr>"                               
                        + "<tr><td>" +   ApplicationHelper.translate( userInfo,"PayRoll Item") + ": </td><td>" );                
                // A second query fetches the item's name and mode for display while lr stays open,
                // because lr's fields are read again below.
                QueryResult payrollItem = conn.query("SELECT * FROM `payrollitems` where `ID`=" + lr.getInt("ItemID"));
                payrollItem.next();
                ApplicationHelper.appendHtml(builder, ApplicationHelper.escapeHtml(payrollItem.getString("Name")) + " : " + (payrollItem.getInt("Mode") == 1 ? "Percent Based" : "Direct Amount"));
                payrollItem.close();
                ApplicationHelper.appendHtml(builder,     "    </select></td></tr>"
                        + "<tr><td>" +   ApplicationHelper.translate( userInfo,"Amount") + ": </td><td>" + ApplicationHelper.formatCurrency(lr.getString("Amount"), userInfo.getCurrencyCode()) + "</td></tr>"
                        + "<tr><td>" +   ApplicationHelper.translate( userInfo,"Percent") + ": </td><td>" + ApplicationHelper.formatNumber(lr.getDouble("Percent"), 2) + "</td></tr>"
                        + "<tr><td>" +   ApplicationHelper.translate( userInfo,"Quantity") + ": </td><td>" + ApplicationHelper.formatQuantity(lr.getString("Qty")) + "</td></tr>"
                        + "<tr><td>" +   ApplicationHelper.translate( userInfo,"Remark") + ": </td><td>" + ApplicationHelper.escapeHtml(lr.getString("Remark")) + "</td></tr>"                        
                        + "</table>"
                        + "<input name=\"deleteitem\" type=\"hidden\" value=\"1\" />"
                        + "<input type=\"submit\" class=\"btn btn-primary\"  value=\"DELETE\"    />"
                        + "</form>");
                
                
                // lr is closed only after every field it supplies has been read.
                lr.close();
                }
                break;
        }
        ApplicationHelper.renderPage(request, response, conn, userInfo, ApplicationHelper.translate( userInfo,"Delete Manually Entered Payroll-Scheduled-Item"), builder, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollDelScheduleItem";
    }
}
