/*
 * Prepares payroll schedules for all active staff in one run, or shows the form that starts that
 * run. A post that carries the executepayroll field first inserts one pending item row per staff
 * member for each payroll item with a positive value. It then sums each member's pending rows
 * dated up to the end of the chosen day into one schedule row and links those rows to it.
 * Afterwards it can pass the net total to the expense registration servlet and write a
 * downloadable payslip file. All database writes start after a transaction is begun, and
 * db.isSuccess is checked before success is reported.
 */
package unnamed;

import java.io.File;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers under both the bare path and the .jsp path, so the form's action
 * "Fin_PayRollExecute.jsp" reaches this servlet.
 */
@WebServlet(name = "Fin_PayRollExecute", urlPatterns = {"/Fin_PayRollExecute", "/Fin_PayRollExecute.jsp"})
public class  PayrollExecuteServlet extends PayslipServlet  {

    // Modes 4 and 5 run the payroll, modes 1 to 3 add nothing to the body, and any other mode
    // builds the entry form; every mode ends in the single renderPage call at the bottom.
    @Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response,
			DbConnection db, UserSession session){
		// Access and module privilege are checked before any parameter is read or any row is
		// written.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkModulePrivilege(request, session, db, "505", true);
		String scriptName=ApplicationHelper.getScriptName(request);
		StringBuilder sb=new StringBuilder();
		// Used only to name the table for the record-limit check.
		String table="payrollschedules";
		int rpMode=ApplicationHelper.getRpMode(request, "rpMode");//state of the request
		switch(rpMode){//user requested operations
		case 1:
		case 2:
		case 3:
			break;
		case 4:
		case 5:
			// Set to 1 by the hidden field in the form, so a mode 4 or 5 request without it writes
			// nothing.
			String update=ApplicationHelper.getParam(request,"executepayroll");
			if(ApplicationHelper.hasValue(update)){
				try{
					ApplicationHelper.loadSettings(request,db,session);//loadsettings  and/or refresh  changes
					// The limit is enforced before the staff loop, so an exceeded limit stops the
					// run before any row is inserted.
					ApplicationHelper.enforceRecordLimit2(db,session, "`"+table+"`",ApplicationHelper.translate(session,"PayRoll Schedule"));
					String ondate=ApplicationHelper.getDateParam(request,  session, "TransDate");
					if(ApplicationHelper.isBlank(ondate)){
						throw new ValidationException("Date and Time not specified");
					}
					String dtim;
					try{
						// java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and throws
						// IllegalArgumentException otherwise; the result is quoted and given the
						// time 23:59:59, so every later "Date <=" filter covers the whole chosen
						// day.
						dtim="'"+java.sql.Date.valueOf(ondate.trim())+" 23:59:59'";//end of the selected day
					}catch(IllegalArgumentException ex){
						throw new ValidationException("Invalid date specified");
					}
					// Each of the three option flags counts as on only when it equals 1.
					int expense=ApplicationHelper.getIntParam(request,"RegisterExpense");
					int email=ApplicationHelper.getIntParam(request,"EmailPaySlip");
					int print=ApplicationHelper.getIntParam(request,"PreparePrintPaySlip");
					StringBuilder grandPrintlist=new StringBuilder();
					db.beginTransaction();//start transaction
					QueryResult staff=db.query("select `ID`,`Level`,`BasicSalary`,`PayrollItems`,`PayrollValues` from `staff` where `Status`=1");
					// totalPayrollAmount spans all staff: Type 1 amounts are added and Type -1
					// amounts subtracted, giving the net figure sent to expense registration.
					double totalPayrollAmount=0,basicSalary;
					String pitems="",pvalues="";
					int staffID;
					int payroll=0;
					while(staff.next()){
						staffID=staff.getInt("ID");  
						basicSalary=staff.getDouble("BasicSalary");
						QueryResult pr;
						pr=null;

						// Reset for each staff member so one member's item list cannot carry over
						// to the next.
						pitems=""; pvalues="";
						// With PayrollMode 0, the item and value lists come from the member's
						// level row; with any other mode they come from the member's own staff
						// row.
						if (session.getSettingInt("PayrollMode")==0) {//then use level default
							pr=db.query("select `PayrollItems`,`PayrollValues`  from `level` where `ID`="+staff.getInt("Level"));
							pr.next();
							pitems=pr.getString("PayrollItems");
							pvalues=pr.getString("PayrollValues");
							pr.close();
						}else{//use only those overridden
							pitems=staff.getString("PayrollItems");
							pvalues=staff.getString("PayrollValues");   
						}

						QueryResult plist=null;
						String[] itemIDs=null,values= null;
						String sql;
						// With an empty item list no rows are inserted, but the summing query
						// below still picks up pending rows entered earlier for this member.
						if (ApplicationHelper.notEmpty(pitems)) {
							// The two comma lists are parallel: the value for the item at position
							// i in PayrollItems sits at position i in PayrollValues.
							itemIDs=pitems.split(",");
							values=pvalues.split(",");
							plist=db.query("select * from `payrollitems` where `ID` in (-1,"+pitems+")");
							while(plist.next()){ 
								double value=0;
								float percent=0;
								// Item 1 always takes the member's BasicSalary and ignores its
								// entry in the value list.
								if (plist.getInt("ID")==1) {//basic salary
									value=basicSalary;
								}else{
									// pvalues is reused here to hold the single value found at the
									// position of this item's ID in itemIDs.
									pvalues=values[ApplicationHelper.indexOf(itemIDs, plist.getString("ID"))];
									if (plist.getInt("Mode")==1) {//percentage-of-salary
										percent=ApplicationHelper.parseFloatValue(pvalues);
										// Example: a percent of 10 on a basic salary of 5000 gives
										// 0.10 * 5000 = 500.
										value= ((percent/100)*basicSalary);   
									}else{
										value=ApplicationHelper.parseDoubleValue(pvalues);
									}
								}
								// Items that come out as zero or negative produce no row.
								if (value >0) {
									// Status 0 together with ScheduleID 0 marks the row as
									// pending; the summing and linking statements below select
									// rows by exactly that pair.
									sql=	"INSERT INTO `payrollscheduleditems` SET `ID`=seq_next_val('payrollscheduleditem')"
											+" ,`Date`="+dtim
											+" ,`Date_`="+dtim
											+" ,`DateTime`=UTC_TIMESTAMP()"
											+" ,`DateTime_`=UTC_TIMESTAMP()" 
											+" ,`Status`=0"
											+" ,`ScheduleID`=0"
											+" ,`StaffID` = '"+staffID+"'"
											+" ,`ItemID` = '"+plist.getInt("ID")+"'"
											+" ,`Type` = '"+plist.getInt("Type")+"'" 
											+" ,`Mode` = '"+plist.getInt("Mode")+"'"
											+" ,`Amount` = '"+value+"'"
											+" ,`Percent` = '"+percent+"'"
											+" ,`Qty` = '"+plist.getInt("Qty")+"'"
											+" ,`UserID` = '"+session.getUserId()+"'";
									if(session.debugMode){System.out.println(sql);}
									db.execute(sql); 
								}
							}
						}
						
						//load transactions
						double sumDeDuctions=0;//total deductions
						double sumNets =0; //gross salary
						
						int rcd=0;
						//only items not yet assigned to a schedule
						if(plist!=null){plist.close();}
						// Reads every pending row for this member up to the cutoff, both the rows
						// just inserted and older unlinked ones; MainAmount is Qty times Amount,
						// so Qty 2 and Amount 150 give 300.
						plist=db.query("select `Type`,`Qty`*`Amount` as `MainAmount` from `payrollscheduleditems` where `Status`=0 and `ScheduleID`=0 and `Date`<="+(dtim)+" and `StaffID`="+staffID);

						while(plist.next()){
							rcd++;
							// Type -1 rows count as deductions and Type 1 rows as earnings; rows
							// of other types are counted in rcd but change no sum.
							if (plist.getInt("Type")==-1){
								sumDeDuctions+= plist.getDouble("MainAmount");
							}
							if (plist.getInt("Type")==1){
								sumNets+= plist.getDouble("MainAmount");
							}
							if (plist.getInt("Type")==1) {
								totalPayrollAmount+=plist.getDouble("MainAmount");
							}
							if (plist.getInt("Type")==-1) {
								totalPayrollAmount-=plist.getDouble("MainAmount");
							}
						}
						plist.close();
						// A member gets a schedule whenever at least one pending row was read,
						// whatever its type.
						if (rcd >0){//grand schedule created only if at least one item was found
							payroll++;
							// ID is left null so the database assigns it; lastInsertId then reads
							// that key for linking and printing.
							sql="INSERT INTO `payrollschedules` SET `ID`=null ,`DateTime`="+dtim+" ,`DateTime_`="+dtim
							+" ,`StaffID` = '"+staffID+"'" 
							+" ,`GrossPay` = '"+sumNets+"'"
							+" ,`TotalDeductions` = '"+sumDeDuctions+"'"
							+" ,`UserID` = '"+session.getUserId()+"'";
							db.execute(sql);//create payrollschedule and mark as prepared	
							int  grandID=db.lastInsertId();
							// Uses the same filter as the summing query, so the rows that were
							// summed are the ones set to Status 1 and tied to the new schedule,
							// and a later run will not count them again.
							sql="update `payrollscheduleditems` set `Status`=1,`ScheduleID`="+grandID+""
							+" where"		
							+" `Status`=0 and `ScheduleID`=0 and `Date`<= "+(dtim)+" and `StaffID`="+staffID;
							db.execute(sql);  //flag it as executed  						
							if (print==1) {
								// Each ID is added with a leading comma; trimChar strips the outer
								// commas before the list is split for printing.
								grandPrintlist.append(","+grandID)	;
							}
						
						}
					}	
					staff.close();
					// Thrown when no staff member got a schedule; the catch at the bottom reports
					// it as an error instead of the success message.
					if (payroll ==0){
						throw new ValidationException("No payroll schedules was created. Ensure the "+(session.getSettingInt("PayrollMode")==1 ? session.getStaffTitle() :"level")+" has the proper payroll items assigned to it,and that the "+session.getStaffTitle() +" record has its Basic-Periodic-Salary entered " );
					}

					// Runs only when the flag is on and the user holds privilege 10, which is also
					// the condition for showing the expense fields in the form.
					if (expense==1 && session.hasPrivilege(10)) {//register the net payroll total as expense
						request.setAttribute("Amount",totalPayrollAmount);
						request.setAttribute("Beneficiary", "PayRoll Schedules");
						request.setAttribute("Purpose", ApplicationHelper.translateText(session,"PayRoll Schedules")+" "+ApplicationHelper.translateText(session,"for")+": "+ondate);
						request.setAttribute("Currency",session.getCurrencyId());
						request.setAttribute("DateTime", ApplicationHelper.buildDateTime(session.timeZone,ondate, "")); 
						request.setAttribute("TransactionCommit", false);
						ApplicationHelper.logMessage(session, "calling expense registration");
						try{
							// The expense servlet reads its input from the request attributes set
							// above, and its output goes into a BufferedResponse that is not sent;
							// a failure becomes a warning and does not stop the run.
							invokeServlet(request, new BufferedResponse(), db, session, "/Fin_ExpensesReg.jsp", ExpensesRegServlet.class);
						}catch(Exception ex){
							session.addWarning(ex.getMessage());
						}
					}
					String filelnk="";
					if (print==1) {//print payroll schedules
						try{
							String[] Radios=ApplicationHelper.trimChar(grandPrintlist.toString(), ',').split(",");
							// Both file names include the user ID and a random number, so runs by
							// different users write separate files.
							String name=ApplicationHelper.resolvePath(session.appRootPath, "tmp/")+"/_"+session.getUserId()+"_" +Math.round(Math.random() * 1000000)+".xhtml";
							String purpose="/payslip_"+session.getUserId()+"_" +Math.round(Math.random() * 1000000)+(session.htmlFormat ? ".html" :".doc");
							String fn=ApplicationHelper.resolvePath(session.appRootPath, "tmp/")+purpose;
							String cpth=request.getContextPath();
							// Clears a context path of "/" so the link does not start with a
							// double slash.
							if(cpth.equalsIgnoreCase("/")){cpth="";}
							filelnk="<br/><a href=\""+cpth+"/tmp"+purpose+(session.htmlFormat ? "?forcedownload=1" :"")+"\" target=\"blank\">"+ApplicationHelper.translate(session,"Download The "+" PaySlips")+" "+(session.htmlFormat ? "HTML" :"MS-WORD")+" "+ApplicationHelper.translate(session,"File")+"</a> ";
							PrintWriter writer=new java.io.PrintWriter(new java.io.File(name));			
							try{
							try(writer){
							ApplicationHelper.writeText(writer,"<!DOCTYPE html><html><head><style> td,th{border:1px solid;padding:5px;vertical-align: bottom;text-align: right;}.b{font-weight:bold; font-size:18px;}</style></head><body>");

							for(String id:Radios){
								// Appends one payslip per schedule ID; the email flag is passed to
								// buildPayslip for each one.
								ApplicationHelper.writeText(writer, buildPayslip(db, session, id,email==1));
							}  
							ApplicationHelper.writeText(writer,"</body></html>");
							}
							// Copies the temporary page into the final file whose extension
							// depends on htmlFormat; the finally block deletes the temporary file
							// whether or not the copy succeeds.
							ApplicationHelper.writeTextFile(fn,ApplicationHelper.readTextFile(name)); 
							}finally{
							new java.io.File(name).delete();
							}


						}catch(Exception kx){
							kx.printStackTrace(System.out);
							filelnk="";
							session.addWarning(kx.getMessage());
						}


					}	

					ApplicationHelper.saveRequestState(request, db, session);
					// A failed database operation is turned into a ValidationException, so its
					// message is shown as an error.
					if(!db.isSuccess()){throw new ValidationException(db.getErrorMessage());}
					ApplicationHelper.logActivity(request,session, db,ApplicationHelper.translateText(session,"Prepared")+"/"+ApplicationHelper.translateText(session,"Executed")+" "+ApplicationHelper.translateText(session,"PayRoll")+" "+ApplicationHelper.translateText(session,"Schedules")+" "+ApplicationHelper.translateText(session,"for")+": "+ondate);
					
					// filelnk is empty unless the payslip file was written, so the download link
					// appears only on success.
					String message="PayRoll Schedules Preparation for "+ondate+" Completed  successfully"+filelnk;
					session.addInfo(message); 
					 
				}catch(SQLException ex){ApplicationHelper.logError(db.getConnectionLabel(), ex,session, getServletInfo());
				}catch(Exception ve){session.addError(ve.getMessage());}
			}
			break;
		default:
			// The form posts with rpMode 4 to this servlet, which leads to the processing branch
			// above.
			ApplicationHelper.appendHtml(sb, "<form id=\""+scriptName+"regeditform\"  class=\"dataentryform form-horizontal hideonprint\" rpMode=\""
					+ 4  + "\" action=\"Fin_PayRollExecute.jsp\" method=\"post\" targetcontainer=\"1\" >");
			ApplicationHelper.appendHiddenFields(sb, scriptName,session);
			// The hidden executepayroll value of 1 is the field that mode 4 checks before doing
			// any work.
			ApplicationHelper.appendHtml(sb, "<input name=\"executepayroll\" type=\"hidden\" value=\""+1+"\" /><div class=\"callout callout-info\">"+ApplicationHelper.translate(session,"PLEASE BE SURE OF YOUR ACTION BEFORE CLICKING THE PROCESS BUTTON  BELOW")+"<br/> "+ApplicationHelper.translate(session,"AND WAIT FOR THE ENTIRE PROCESS TO COMPLETE BEFORE DOING ANY THING ELSE")+"</div>");
			
			ApplicationHelper.appendDatePicker(sb, session, "TransDate", "-1", "",ApplicationHelper.translate(session,  "Payroll Month/Date"), true);
			ApplicationHelper.appendCheckboxField(sb, session, "PreparePrintPaySlip", "1","0", true, ApplicationHelper.translate(session,"Prepare Printable PaySlip  for all")+" "+session.getStaffTitle()+"(s)",null);
			ApplicationHelper.appendCheckboxField(sb, session, "EmailPaySlip", "1","0", true, ApplicationHelper.translate(session,"Send prepared PaySlip  to ")+" "+session.getStaffTitle()+" Email",null);
			if (session.hasPrivilege(10)) {
				// The checkbox toggles the hidden expense section, and choosing FundFrom 0 (cash)
				// hides the bank account fields.
				ApplicationHelper.appendCheckboxField(sb, session, "RegisterExpense", "1","0", false, ApplicationHelper.translate(session,  "Register the payroll total amount as Expense"),"$('#"+scriptName+"ExpenseInfo').toggle()");
				ApplicationHelper.appendHtml(sb, "<div id=\""+scriptName+"ExpenseInfo\" style=\"display:none;\">");

				ApplicationHelper.appendSelectField(sb, session,ApplicationHelper.translate(session, "Source of fund"), 
						"<select  class=\"form-control\" id=\""+scriptName+"FundFrom\"  name=\"FundFrom\" onchange=\"if(this.value==0) $('#"+scriptName+"BankInfo').hide(); else $('#"+scriptName+"BankInfo').show();\" >"
								+"<option value=\"0\" selected=\" selected\">"+ApplicationHelper.translate(session, "From Cash")+"</option>"
								+"<option value=\"1\">"+ApplicationHelper.translate(session, "From Bank")+"</option>"
								+"     </select>");

				ApplicationHelper.appendHtml(sb, "<div id=\""+scriptName+"BankInfo\" style=\"display:none;\">");
				ApplicationHelper.appendPicker(sb, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Source Bank Account"), "id",scriptName+"BankAccID","popupextrahint",scriptName+"j2:c1");
				ApplicationHelper.appendTextField(sb, session, "RefNo", "", ApplicationHelper.translate(session, "Transaction Info/Ref No / Cheque No."),100);
				ApplicationHelper.appendHtml(sb, "</div>");

				ApplicationHelper.appendRangeFields(sb, session, db, scriptName,ApplicationHelper.translate(session, "Expense"), "16", "25");
				AccountingUtil. writeAccountPickers(sb, session, db, scriptName,1,2) ;
				ApplicationHelper.appendHtml(sb, "</div>");
			}
			ApplicationHelper.appendHtml(sb, "<input type=\"submit\" class=\"pull-right btn btn-primary\"  value=\"PROCESS\"    /></form>");
			break;
		}
		// In modes 1 to 5 sb is empty, so the page shows only the messages added to the session
		// during processing.
		ApplicationHelper.renderPage(request,response,db ,session,ApplicationHelper.translate(session, "Prepare/Execute Payroll Schedules For All")+" "+session.getStaffTitle() ,sb,rpMode);
	}

	@Override
	public String getServletInfo() {
		// This name is passed to logError as the source label when an SQLException is caught.
		return   "Fin_PayRollExecute";
	}
    
}
