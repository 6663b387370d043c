/*
 * Renders receipts as a grid with one column per office location the session may see, one or more
 * rows per date, and a footer of period totals. Modes 1 to 3 build the filters and walk the
 * date-ordered receipts with a control break. The walk adds each amount into per-location day and
 * period accumulators. It writes a subtotal row whenever the date changes and once more after the
 * last row. With showeachtransaction=1 each receipt also gets its own detail row. Any mode other
 * than 1 to 5 builds the form.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_ReceiptViewLocations", urlPatterns = {"/Sales_ReceiptViewLocations","/Sales_ReceiptViewLocations.jsp"})
public class SalesReceiptViewLocations extends ApplicationServlet {

    @Override
public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {

        // The session and access checks run first, with the same arguments as the breakdown page.
        ApplicationHelper.checkSession(request, response,userSession,db) ;
		ApplicationHelper.checkAccess(request,userSession, db, "17", true) ;
        String pageURL = ApplicationHelper.getScriptName(request);
	     String pagemessage_="";
		StringBuilder sb_=new StringBuilder();
		
		int rpMode_=ApplicationHelper.getIntParam(request,"rpMode");
 		switch(rpMode_)
		{
			// Modes 4 and 5 add no content.
			case 5:
			case 4: {
				break;
			}
			case 1: 
			case 2:                         
			case 3:{
                                String sd=ApplicationHelper.getStartDate(request,userSession),                               
                                        ed=ApplicationHelper.getStopDate(request,userSession),                               
                                        locs=ApplicationHelper.getDefaultLocationId(request,userSession,db),
                                 		dobj="DateTime";     
                                if(ApplicationHelper.hasText(ApplicationHelper.getRawParam(request,"DateObject")))
                                        dobj=ApplicationHelper.getParam(request,"DateObject");
                                // The whitelist matters here because dobj is placed into the ORDER
                                // BY as a column name and is also used to read each row's date.
                                // Only DateTime and DateTimeWritten can reach either use.
                                if(!"DateTime".equals(dobj)&&!"DateTimeWritten".equals(dobj))
                                        dobj="DateTime";
                                
                             
				// Only the value 1 turns on detail rows; any other value, or none, gives 0.
				int showEach_=ApplicationHelper.getIntParam(request,"showeachtransaction")==1?1:0;
                                 Map<String, String> filters_=new HashMap<String,String>();
				if(ApplicationHelper.hasText(locs))
					filters_.put("LocationID",locs);
				if(ApplicationHelper.hasText(userSession.locationIds))
					filters_.put("LocationIDs",userSession.locationIds);
                                if(ApplicationHelper.hasText(sd)) 
                                    filters_.put("startDate",sd); 
                                if(ApplicationHelper.hasText(ed)) 
                                    filters_.put("stopDate",ed);    
                                if(ApplicationHelper.hasText(dobj)) 
                                    filters_.put("DateObject",dobj); 
                                  // Without privilege 244 the rows are limited to the session
                                  // user's own receipts. This page reads no UserID parameter.
                                  if(!userSession.hasPrivilege(244))
                                                filters_.put("UserID",userSession.getId()+"");
                                  
				// Locations with ID above 0, limited to the session's list when one is set, supply
				// the column headers and the slots of the accumulator arrays.
				String loct=" select `ID`, `Name`  from `off_locations` where `ID`>0 ";
 				if(ApplicationHelper.hasText(userSession.locationIds)) loct+=" and `ID` in ("+userSession.locationIds+")";
                                QueryResult loc=   db.executeQuery(loct);
                                 // Ascending order on the chosen date column keeps equal dates
                                 // together, and the change test below relies on that. Unordered
                                 // rows would split one date into several subtotal rows.
                                 QueryResult qq= db.executeQuery("SELECT "+SqlBuilder.receiptDaysQuery( userSession.getSetting("ReceiptRevertionLimit"),false,false,filters_)+"order by `"+dobj+"` asc") ;
				 // Detail mode adds four columns (purpose, payment mode, purpose label, location),
				 // so all later rows pad with four matching cells when detail mode is on.
				 ApplicationHelper.appendHtml(sb_,  "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
							+ "<thead>"
							+ "<tr><th class=\"aggdate\" st=\"4\">"+ApplicationHelper.translate(userSession,"Date")+"</th>"
							+ "<th st=\"0\">Day</th>"
							+(showEach_!=0?"<th st=\"0\">"+ApplicationHelper.translate(userSession,"Purpose")+"</th>  "
								+ "<th st=\"0\">"+ApplicationHelper.translate(userSession,"Payment Mode")+"</th>"
								+ "<th st=\"0\">"+ApplicationHelper.translate(userSession,userSession.getPurposeLabel())+"</th>"
								+ "<th st=\"0\" >"+ApplicationHelper.translate(userSession,userSession.getLocationLabel())+"</th>":"")
				);
				while(loc.next())
					ApplicationHelper.appendHtml(sb_, "<th st=\"0\" >"+loc.getString("Name")+"</th>");
				int k=0;
				ApplicationHelper.appendHtml(sb_, "<th st=\"0\">"+ApplicationHelper.translate(userSession,"Total")+"</th>  " 
							+ "</tr>"
							+"</thead>"
							+ "<tbody>");
				String sdate="";
				double totalsales=0;
				// The arrays are sized from the location row count, and lids[k] maps slot k to a
				// location ID for the indexOf lookups.
				int ns=loc.getRowCount();
				int[] lids=new int[ns];
				// per-location totals: periodTotals over the whole period, dayTotals for the current date
				Accumulator[] periodTotals=new Accumulator[ns];
				Accumulator[] dayTotals=new Accumulator[ns];
				// The location result is rewound before each walk because it is read many times:
				// for headers, slot setup, every receipt and every subtotal.
				loc.beforeFirst();
				k=-1;
				while(loc.next())
				{
					k++;
					lids[k]=loc.getInt("ID");
					periodTotals[k]=new Accumulator();
					dayTotals[k]=new Accumulator();
				}
				while(qq.next())
				{
		
					// date changed: write the subtotal row of the previous date
					if(!sdate.isEmpty()&&!sdate.equals(qq.getString(dobj)))
					{
						 ApplicationHelper.appendHtml(sb_,  "<tr class=\""+(showEach_!=0?"bold1 ital":"")+"\">"
							+"<td>"+(showEach_!=0?"":ApplicationHelper.formatDate(userSession.getDatePattern(),sdate))+"</td>"		
							+"<td>"+(showEach_!=0?"":DateUtils.formatDisplayDate(sdate,db))+"</td>"
							+(showEach_!=0?"<td>Total</td><td></td><td></td><td></td>":""));
						loc.beforeFirst();
						while(loc.next())
						{
							int i=ApplicationHelper.indexOf(lids, loc.getInt("ID"));
							 ApplicationHelper.appendHtml(sb_,  "<td>"+ApplicationHelper.formatAmount(dayTotals[i].getTotal(),userSession.getCurrencyFormat())+"</td>");
						}
						 // totalsales holds the current date's sum over all receipts, and it is
						 // reset with the day accumulators after the row is written.
						 ApplicationHelper.appendHtml(sb_,  "<td>"+ApplicationHelper.formatAmount(totalsales,userSession.getCurrencyFormat())+"</td>"
							+"</tr>");
						// In detail mode a blank spacer row follows each date's total; its cells
						// are six blanks, one per location, and one for Total.
						if(showEach_!=0) {
							ApplicationHelper.appendHtml(sb_,"<tr><td> </td><td> </td><td> </td><td> </td><td> </td><td> </td>");
							loc.beforeFirst();
							while(loc.next())
							{
								ApplicationHelper.appendHtml(sb_,"<td></td>");
							}
							ApplicationHelper.appendHtml(sb_,"<td></td></tr>");
						}
						totalsales=0;
						loc.beforeFirst();
						while(loc.next())
						{
							int i=ApplicationHelper.indexOf(lids, loc.getInt("ID"));
							dayTotals[i].set(0.0);
							 
						}
					}
					
					sdate=qq.getString(dobj);
					String ptype=""; 
						// This suffix is used only for bank receipts. For example, PaymentMode 1
						// with BankPType 4 shows "BANK-Cheque", while BankPType 0 or an unknown
						// value shows plain "BANK".
						switch(qq.getInt("BankPType"))
						{				
							case 1: ptype="-POS";break;
							case 2: ptype="-Transfer";break;
							case 3: ptype="-Deposit";break;
							case 4: ptype="-Cheque";break;
							case 5: ptype="-Others";break;
							case 6: ptype="-Payment-Gateway";break;
						}
					 
					
					 if(showEach_!=0)  ApplicationHelper.appendHtml(sb_,  "<tr>"
							+"<td>"+ApplicationHelper.formatPaymentDate(userSession.dateFormat,userSession.getDatePattern(),qq.getString(dobj),qq.getString("DateTime_"))+"</td>"
							+"<td>"+DateUtils.formatDisplayDate(qq.getString(dobj),db)+"</td>"
							+"<td>"+ApplicationHelper.escapeHtml(qq.getString("Purpose"))+"</td>"
							+"<td>"+(qq.getInt("PaymentMode")==1?"BANK"+ptype:"CASH")+"</td>"
							+"<td>"+qq.getString("CustomerID")+" : "+ApplicationHelper.escapeHtml(qq.getString("CustomerNameMerged"))+"</td>"
							+"<td>"+qq.getString("LocationID")+" : "+qq.getString("OfficeLocation")+"</td>");
					loc.beforeFirst();
					while(loc.next())
					{
						// In a detail row the amount appears only under the column of the
						// receipt's own location.
						if(showEach_!=0) ApplicationHelper.appendHtml(sb_,"<td>"+(loc.getInt("ID")==qq.getInt("LocationID")?ApplicationHelper.formatAmount(qq.getDoubleByLabel("Amount")*qq.getFloatByLabel("ToGCRate"),userSession.getCurrencyFormat()):"")+"</td>");
						
						// An amount is added to a location's accumulators only when a column
						// matches its LocationID. A receipt whose location has no column still
						// counts in totalsales, so that day's Total can exceed the sum of its
						// location cells.
						if(loc.getInt("ID")==qq.getInt("LocationID"))
						{
							int i=ApplicationHelper.indexOf(lids, loc.getInt("ID"));
							dayTotals[i].add(qq.getDoubleByLabel("Amount")*qq.getFloatByLabel("ToGCRate"));
							periodTotals[i].add(qq.getDoubleByLabel("Amount")*qq.getFloatByLabel("ToGCRate"));
						}
					}
					 if(showEach_!=0) ApplicationHelper.appendHtml(sb_,"<td></td></tr>");
					totalsales+=qq.getDoubleByLabel("Amount")*qq.getFloatByLabel("ToGCRate");
					 
				}
					 // The last date's subtotal is written after the loop because the change test
					 // never fires for it. With no rows, this writes one row with an empty date
					 // and zero amounts.
					 ApplicationHelper.appendHtml(sb_,  "<tr class=\""+(showEach_!=0?"bold1 ital":"")+"\">"
					+"<td>"+(showEach_!=0?"":ApplicationHelper.formatDate(userSession.getDatePattern(),sdate))+"</td>"	
					+"<td>"+(showEach_!=0?"":DateUtils.formatDisplayDate(sdate,db))+"</td>"
					+(showEach_!=0?"<td>Total</td><td></td><td></td><td></td>":""));
				loc.beforeFirst();
				while(loc.next())
				{
					int i=ApplicationHelper.indexOf(lids, loc.getInt("ID"));
					 ApplicationHelper.appendHtml(sb_,  "<td>"+ApplicationHelper.formatAmount(dayTotals[i].getTotal(),userSession.getCurrencyFormat())+"</td>");
				}
				 ApplicationHelper.appendHtml(sb_,  "<td>"+ApplicationHelper.formatAmount(totalsales,userSession.getCurrencyFormat())+"</td>"
					+"</tr>");
				qq.close();
				qq= null; 
				 
				 // The footer Total is rebuilt as the sum of periodTotals, so it covers only
				 // receipts whose location has a column.
				 ApplicationHelper.appendHtml(sb_,"</tbody><tfoot><tr class=\"total\"><td>TOTALS</td><td></td>"+(showEach_!=0?"<td></td><td></td><td></td><td></td>":""));
				loc.beforeFirst();
				totalsales=0;
				while(loc.next())
				{
					int i=ApplicationHelper.indexOf(lids, loc.getInt("ID"));
					 ApplicationHelper.appendHtml(sb_,  "<td>"+ApplicationHelper.formatAmount(periodTotals[i].getTotal(),userSession.getCurrencyFormat())+"</td>");
					 totalsales+=periodTotals[i].getTotal();
				}
				 ApplicationHelper.appendHtml(sb_,  "<td>"+ApplicationHelper.formatAmount(totalsales,userSession.getCurrencyFormat())+"</td>"
					+"</tr>"
					+"</tfoot>"
					+"</table>"
					+"</div>");
				 
                                loc.close();
                                loc= null;                                
				break;
			}
			default:{ 			 
				  
				// The chart script gets no extra options here, unlike the breakdown page, which
				// passes a draw callback.
				ApplicationHelper.appendChartScript(sb_,userSession,pageURL,new String[]{ });
				
				ApplicationHelper.appendReportToolbar(sb_,userSession);
				ApplicationHelper.appendReportFooter(sb_,userSession) ;
				
				ApplicationHelper.appendRadioGroup(sb_,userSession,ApplicationHelper.translate(userSession,"Date")+" "+ApplicationHelper.translate(userSession,"parameter")+" "+ApplicationHelper.translate(userSession,"to")+" "+ApplicationHelper.translate(userSession,"use"),
						"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+ApplicationHelper.translate(userSession,"Value")+" "+ApplicationHelper.translate(userSession,"Date")
						+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+ApplicationHelper.translate(userSession,"Date")+" "+ApplicationHelper.translate(userSession,"Written")+" \n");
				// The checkbox sends 1 when ticked and 0 otherwise, and it starts unticked; this
				// matches the ==1 test in the data phase.
				ApplicationHelper.appendCheckbox(sb_,userSession,"showeachtransaction","1","0",false,"Show transaction entries",null,new String[0]);
				 
				ApplicationHelper.appendChartContainer(sb_,userSession,pageURL);
                                
			}
		}
		// The page title ends with the session's location label.
		ApplicationHelper.writePage( request, response, db,userSession,ApplicationHelper.translate(userSession,"View")+" "+ApplicationHelper.translate(userSession,"Receipts")+" By "+userSession.getLocationLabel(),sb_,rpMode_) ;
}

  
	// Returns the same name used in the servlet mapping.
	@Override
	public String getServletInfo() {  return "Sales_ReceiptViewLocations";}

}
