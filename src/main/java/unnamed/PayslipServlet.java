/*
 * Base class for the payroll servlets. Its buildPayslip renders one payroll schedule as an HTML
 * payslip and can also queue that payslip as an e-mail. It loads the schedule row, then the staff
 * member's name, bank details and external e-mail, and writes a header table. Next comes a
 * two-column table with earnings (Type 1 items) closed by GrossPay and deductions (Type -1 items)
 * closed by TotalDeductions. NetPay follows, computed in SQL as GrossPay minus TotalDeductions.
 * Any exception stops the build and sets the session error, yet the HTML built so far is still
 * returned.
 */
package unnamed;

public class PayslipServlet extends ApplicationServlet {
     

    public String buildPayslip(DbConnection conn,UserSession userInfo, String ID, boolean EmailThePayslip) {
        StringBuilder msg_builder = new StringBuilder();
        QueryResult lr, lrItems;
        String param;
        try {
            msg_builder.append("<hr/>");
            // Parsing to long and back normalises the ID, so " 0042 " becomes "42". Non-numeric
            // text throws NumberFormatException, which the catch turns into the session error.
            ID = String.valueOf(Long.parseLong(ID.trim()));
            // Date, month name, year and NetPay are all derived in SQL from the schedule's
            // DateTime and totals.
            lr = conn.query("select *,Date(`DateTime`) as `Date`,MONTHNAME(`DateTime`) as `Month`,YEAR(`DateTime`) as `Year`, `GrossPay`-`TotalDeductions` as `NetPay` from `payrollschedules` where `ID` = '" + ID + "'");
            lr.next();
            int StaffID = lr.getInt("StaffID");
            QueryResult staff = conn.query("select `ExMail`, `BankName` ,`BankAccount` , concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName` from `staff` where `ID`=" + StaffID);
            staff.next();
            String fullName = staff.getString("FullName");
            String bankName = staff.getString("BankName");
            String bankAccount = staff.getString("BankAccount");
            String exMail = staff.getString("ExMail");
            staff.close();
            // The period text is the month name and year followed by the date in parentheses, with
            // no space before the opening parenthesis.
            String forPeriod = lr.getString("Month") + " " + lr.getString("Year") + "(" + lr.getString("Date") + ")";
            msg_builder.append("<h3>" + userInfo.getCompanyName() + "</h3>");            
            msg_builder.append("<table class=\"table table-condensed table-striped\" >"
                    + "<tr><td>" + ApplicationHelper.translate( userInfo,"Period") + "</td><td class=\"b\">" + forPeriod + "</td>" +                    
                    "<td>" + userInfo.getStaffLabel() + " Name:</td><td>" + fullName + "</td></tr>" +
                    "<tr><td>" + userInfo.getStaffLabel() + " ID:</td><td>" + StaffID + "</td>" +
                    "<td>" + ApplicationHelper.translate( userInfo,"Bank Account") + ": </td><td>" + bankAccount + " " + bankName + "</td></tr>" +
                    "</table>");            
            msg_builder.append("<table class=\"table table-condensed table-striped\" >" + "<tr>"
                    + "<td>"
                    + "<table class=\"table table-condensed table-striped\" >");            
            // Each line amount is Qty × Amount, so a quantity of 2 at 150 shows 300. Items are
            // ordered by ItemID, and percent-based lines (Mode 1) also show the percent to two
            // decimals.
            param = "select `payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount` ,`payrollitems`.`Name` from `payrollscheduleditems`,`payrollitems` "
                    + "where `payrollscheduleditems`.`Type`=1  and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`  and `payrollscheduleditems`.`ScheduleID`=" + ID + " order by `payrollscheduleditems`.`ItemID` asc";
            lrItems = conn.query(param);
            while (lrItems.next()) {
                msg_builder.append("<tr><td>" + ApplicationHelper.escapeHtml(lrItems.getString("Name")) + (lrItems.getInt("Mode") == 1 ? " (" + ApplicationHelper.formatNumber(lrItems.getFloat("Percent"), 2) + "%)" : "") + ":</td><td>" + ApplicationHelper.formatMoney(lrItems.getDouble("MainAmount"), userInfo.getCurrencyCode()) + "</td></tr>");
            }
            lrItems.close();
            // The gross total comes from the schedule row rather than from adding up the lines
            // listed above.
            msg_builder.append("<tr><td class=\"b\">" + ApplicationHelper.translate( userInfo,"GROSS PAY") + ": </td><td class=\"b\">" + ApplicationHelper.formatMoney(lr.getDouble("GrossPay"), userInfo.getCurrencyCode()) + "</td></tr>");
            msg_builder.append("</table></td>"
                    + "<td>"
                    + "<table class=\"table table-condensed table-striped\" >");                       
            // Same query as for earnings, with Type -1 selecting the deductions.
            param = "select `payrollscheduleditems`.`Mode`,`payrollscheduleditems`.`Percent`,`payrollscheduleditems`.`Qty`*`payrollscheduleditems`.`Amount` as `MainAmount` ,`payrollitems`.`Name` from `payrollscheduleditems`,`payrollitems` "
                    + "where `payrollscheduleditems`.`Type`=-1  and `payrollscheduleditems`.`ItemID`=`payrollitems`.`ID`  and `payrollscheduleditems`.`ScheduleID`=" + ID + " order by `payrollscheduleditems`.`ItemID` asc";
            lrItems = conn.query(param);
            while (lrItems.next()) {
                msg_builder.append("<tr><td>" + ApplicationHelper.escapeHtml(lrItems.getString("Name")) + (lrItems.getInt("Mode") == 1 ? " (" + ApplicationHelper.formatNumber(lrItems.getFloat("Percent"), 2) + "%)" : "") + ":</td><td>" + ApplicationHelper.formatMoney(lrItems.getDouble("MainAmount"), userInfo.getCurrencyCode()) + "</td></tr>");
            }
            lrItems.close();
            msg_builder.append("<tr><td class=\"b\" >" + ApplicationHelper.translate( userInfo,"TOTAL DEDUCTIONS") + ": </td><td class=\"b\">" + ApplicationHelper.formatMoney(lr.getDouble("TotalDeductions"), userInfo.getCurrencyCode()) + "</td></tr>");
            msg_builder.append("</table></td>"
                    + "</tr>"
                    + "</table>"
                    + "<h3>NET PAY: " + ApplicationHelper.formatMoney(lr.getDouble("NetPay"), userInfo.getCurrencyCode()) + "</h3>"); 
            msg_builder.append("<hr/><br/>");
            lr.close();
            // An e-mail is queued only when the caller asks for it, the session's e-mail flag is
            // 1, and the staff member's external address is present and passes validation. It
            // contains the same HTML that this method returns.
            if (EmailThePayslip && userInfo.getEmailEnabled() == 1) {
                if (ApplicationHelper.hasValue(exMail) && SmtpMailer.isValidEmail(exMail)) {
                    ApplicationHelper.queueEmail( userInfo, exMail, "Payslip for " + forPeriod, msg_builder.toString(), 60);
                }
            }
        } catch (Exception exp) {
            // Any earlier failure, such as a missing row or a bad ID, ends up here, and the caller
            // still gets the partial HTML.
            userInfo.setError(exp.getMessage());
        }
        return msg_builder.toString();
    }    
    
}
