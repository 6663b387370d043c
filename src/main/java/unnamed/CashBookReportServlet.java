/*
 * Produces a cash book report that lists receipts (Dr.) in cash and bank columns on the left and
 * payouts (Cr.) in cash and bank columns on the right. In modes 1 to 3, one query sums every
 * approved movement before the start date into brought-forward balances, and a second query lists
 * the movements inside the date range from six tables in time order while the row loop totals
 * them. Mode 1 writes an HTML table whose footer closes the period with a carried-down balance and
 * a brought-down balance for the next day. Mode 2 writes XML Result elements, and mode 3 runs the
 * queries but appends nothing. Any other mode shows the filter form, and every mode ends in
 * ApplicationHelper.renderPage with the collected output and the mode.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers the servlet under two URL patterns, a plain path and a .jsp path, so requests to
 * either one reach this same class.
 */
@WebServlet(name = "Reports_CashBook", urlPatterns = { "/Reports_CashBook","/Reports_CashBook.jsp" })
public class CashBookReportServlet extends ApplicationServlet {

    // Builds all page content into one StringBuilder and hands it to the shared renderer at the
    // end, so every branch of the switch must only append to output and never write to the
    // response itself.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession currentSession) {
        ApplicationHelper.checkLogin(request, response,currentSession, db);
        // The access check runs before any query or form is built, so the report rules apply to
        // the filter form as well as to the data modes.
        ApplicationHelper.checkAccess(request, currentSession, db, "517", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        StringBuilder output = new StringBuilder();
        // Values 1 to 3 build report data, 4 and 5 build nothing, and any other value falls
        // through to the default branch, which draws the filter form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (rpMode) {
            // 1: HTML report, 2: XML report, 3: report data without output.
            case 1:
            case 2:
			case 3:
                {
			// An empty location id leaves the LocationID clause out of every subquery, so the
			// report then covers all locations.
			String LocationID = sqlEscape(ApplicationHelper.getDefaultLocationId(request, currentSession, db));
			String LocationIDFilter = "", LocationIDFilter2 = "";
			String RstartDate = sqlEscape(ApplicationHelper.getStartDate(request, currentSession));
			String RstopDate = sqlEscape(ApplicationHelper.getStopDate(request, currentSession));
			String TodayDate = ApplicationHelper.getToday();
			// Clipping the stop date to today also moves the dates printed on the closing rows, so
			// the C/D row is never dated after today and the B/D row is dated at most one day
			// after it.
			if(DateTimeUtils.isBefore(TodayDate, RstopDate)){//Confine lookup to today.
			    RstopDate = TodayDate;
			}
			// Any value other than 1 becomes 0, which hides the single transaction rows but leaves
			// the sums and balances unchanged.
			int ShowEachTransaction = ApplicationHelper.getIntParam(request, "showeachtransaction") == 1 ? 1 : 0;
			//Prepare for multicurrency.
			String currency = "";
			// Outside multi-currency sessions the currency stays empty, so no Currency clause is
			// added and getCurrencyName is called with an empty string.
			if(currentSession.isIsMultiCurrency()){
				currency = sqlEscape(ApplicationHelper.getParam(request, "Currency"));
			}
			String CurrencyFilter = "";
			// When conversion is needed, each Amount in both queries is multiplied by the row's
			// ToGCRate column; for example an Amount of 100 with a ToGCRate of 2 contributes 200
			// to its column.
			if(ApplicationHelper.needsGcConversion(currency)){
				CurrencyFilter = "*`ToGCRate`";
			}
			//Pull the brought-forward totals before the start date.
			QueryResult BQReader = db.executeQuery(
					 " select  sum(`Data`.`LC`) as `TLC`"
					 + " ,sum(`Data`.`LB`) as `TLB`"
					 + " ,sum(`Data`.`RC`) as `TRC`"
					 + " ,sum(`Data`.`RB`) as `TRB`"
					 + " from ( \n"
					 + " select  sum(if(`PaymentMode`=0,`Amount`" + CurrencyFilter + ",0)) as `LC`"
					 + ",sum(if(`PaymentMode`!=0,`Amount`" + CurrencyFilter + ",0)) as `LB`"
					 + ",0 as `RC`"
					 + ",0 as `RB`"
					 +" from `receipts` where "
					 + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                     + (LocationID.isEmpty() ? "" : "`LocationID`=  '"+LocationID+"' and ")
					 +" `DateTime` < '"+RstartDate+"'" + "\n"
					 +" Union "
					 +" select "
					 +" 0 as `LC`"
					 +",sum(`Amount`"+CurrencyFilter+") as `LB`"
					 +",sum(`Amount`" + CurrencyFilter + ") as `RC`"
					 +",0 as `RB`"
					 +" from `bankedcash` where "
					 + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                     + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
					 +" `Approved`=1 and  `DateCashReceived` < '"+RstartDate+"' "
					 +"\n" +" Union "
					 +" select "
					 +" sum(`Amount`" + CurrencyFilter + ") as `LC`"
					 +",0 as `LB`"
					 +",0 as `RC`"
					 +",sum(`Amount`"+CurrencyFilter+") as `RB`"
					 +" from `bankwithdraws` where "
					 + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                     + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
					 +" `IsExpense`=0 and  `DateWithDrawn` < '"+RstartDate+"' "
					 +"\n" +" Union "
					 +" select  "
					 +" 0 as `LC`"
					 +",0 as `LB`"
					 +",sum(if(`FundFrom`=0,`Amount`"+CurrencyFilter+",0)) as `RC`"
					 +",sum(if(`FundFrom`!=0,`Amount`"+CurrencyFilter+",0)) as `RB`"
					 +" from `expensies` where "
					 + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                     + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
					 +"  `Approved`=1 and  `DateTime` < '"+RstartDate+"' "
					 +"\n" +" Union "
					 +" select  "
					 +" 0 as `LC`"
					 +",0 as `LB`"
					 +",sum(`Amount`" + CurrencyFilter + ") as `RC`"
					 +",0 as `RB`"
					 +" from `pettycashitem` where "
					 + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                     + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
					 +"  `Type` =2 and  `Date` < '"+RstartDate+"' "
					 +"\n" +" Union "
					 +" select "
					 +" 0 as `LC`"
					 +",0 as `LB`"
					 +",sum(if(`Mode`=0,`Amount`"+CurrencyFilter+",0)) as `RC`"
					 +",sum(if(`Mode`!=0,`Amount`"+CurrencyFilter+",0)) as `RB`"
					 +" from `pvoucher` where "
					 + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                     + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
					 +"  `Approved`=1 and  `Date` < '"+RstartDate+"'"
					 +"\n" +" ) as `Data`"
							);
			// The outer select aggregates without GROUP BY, so it returns exactly one row, and a
			// single next() is enough before reading the four totals.
			BQReader.next();
			double LCAmt=0,  LBAmt=0, RCAmt=0, RBAmt = 0;
			// LC collects cash receipts and bank withdrawals; LB collects bank receipts and
			// lodgements; RC collects lodgements, cash expenses, petty cash items of Type 2 and
			// cash vouchers; RB collects withdrawals, bank-funded expenses and bank vouchers.
			LCAmt = BQReader.getDoubleValue("TLC");
			LBAmt = BQReader.getDoubleValue("TLB");
			RCAmt = BQReader.getDoubleValue("TRC");
			RBAmt = BQReader.getDoubleValue("TRB");
			//Then Prepare for the query of the main data.
			double BFLC = (RCAmt - LCAmt) > 0  ? (RCAmt - LCAmt) : 0;
			// Only the positive net of each pair survives, so at most one of BFLC and BFRC is
			// nonzero, and the same holds for BFLB and BFRB; for example LC 500 and RC 300 give
			// BFRC 200 and BFLC 0.
			double BFLB = (RBAmt - LBAmt) > 0  ? (RBAmt - LBAmt) : 0;
			double BFRC = (LCAmt - RCAmt) > 0 ? (LCAmt - RCAmt) : 0;
			double BFRB = (LBAmt -RBAmt) > 0 ? (LBAmt - RBAmt) : 0;
	        //The brought-forward balances go to the opposite side.
			LCAmt = BFRC;
			// After the swap, the example gives LCAmt 200 and RCAmt 0, so a surplus of cash held
			// opens on the receipts side and an overdrawn balance opens on the payouts side.
			LBAmt = BFRB;
			RCAmt = BFLC;
			RBAmt = BFLB;
			
			String BFStr = "", BFStr2="";
			// The labels appear only when some balance is nonzero; the amount cells below are
			// still written, showing zeros, when all four are zero.
			if(LCAmt!=0 || LBAmt!=0 || RCAmt!=0 || RBAmt!=0){
			    BFStr2 = "Net B/F:";
			    BFStr = ApplicationHelper.translate(currentSession, "Balance") + " B/F:";
			}
			
			//Now the main query.
			QueryResult DataReader = db.executeQuery(
							" select * from ( " 
                            + " select "
							+ " `PaymentMode`=0 as `LC`"
							+ ",`PaymentMode`!=0 as `LB`"
							+",0 as `RC`"
							+",0 as `RB`"
							+",'' as `LF`"
							+",`ID`"
							+",Date(`DateLastEdited`) as `DateTime`"
							+",Time(`DateLastEdited`) as `DateTime_`"
							+", `DateTime` as `Date`"
							+", if(`PaymentMode`=0,CONCAT('Payment Receipt Cash/',`Purpose`)," 
							+"CONCAT('Payment Receipt Bank /',`Purpose`)) as `Description`"
							+",`Amount`"+CurrencyFilter+" as  `Value` "
							+" from `receipts` where "
					        + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                            + (LocationID.isEmpty() ? "" : "`LocationID`=  '"+LocationID+"' and ")
							+" `DateTime` BETWEEN '"
							+ RstartDate+"'  and '" + RstopDate+"'"
							+" Union "
							+" select "
							+" 0 as `LC`"
							+",1 as `LB`"
							+",1 as `RC`"
							+",0 as `RB`"
							+",'C' as `LF`"
							+",`ID`"
							+",`DateTime`"
							+",`DateTime_`"
							+",`DateCashReceived` as `Date`"
							+",CONCAT('Bank Lodgement /',`Depositor`,'/',`Notes`) as `Description`"
							+",`Amount`"+CurrencyFilter+" as  `Value`"
							+" from `bankedcash` where "
					        + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                            + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
							+" `Approved`=1 and `DateCashReceived` BETWEEN '" 
							+ RstartDate + "'  and '"+ RstopDate+"'"
							+" Union "
							+" select "
							+" 1 as `LC`"
							+",0 as `LB`"
							+",0 as `RC`"
							+",1 as `RB`"
							+",'C' as `LF`"
							+",`ID`"
							+",`DateTime`"
							+",`DateTime_`"
							+",`DateWithDrawn` as `Date`"
							+",CONCAT('Bank Withdrawal /',`Beneficiary`,'/',`Notes`) as `Description`"
							+",`Amount`"+CurrencyFilter+" as `Value`"
							+" from `bankwithdraws` where "
					        + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                            + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
							+" `IsExpense`=0 and  `DateWithDrawn` BETWEEN '" 
							+ RstartDate + "'  and '"+ RstopDate+"'"
							+" Union "
							+" select  "
							+" 0 as `LC`"
							+",0 as `LB`"
							+",`FundFrom`=0 as `RC`"
							+",`FundFrom`!=0 as `RB`"
							+",'' as `LF`"
							+",`ID`"
							+",`DateTimeRegistered` as `DateTime`"
							+",`DateTimeRegistered_` as `DateTime_`"
							+",`DateTime` as `Date`"
							+", CONCAT('Expense /',`Beneficiary`,'/',`Purpose`) as `Description`"
							+", `Amount`"+CurrencyFilter+" as `Value`"
							+" from `expensies` where "
					        + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                            + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
							+"  `Approved`=1 and `DateTime` BETWEEN '" 
							+ RstartDate + "'  and '"+ RstopDate+"'"
							+" Union "
							+" select  "
							+" 0 as `LC`"
							+",0 as `LB`"
							+",1 as `RC`"
							+",0 as `RB`"
							+",'' as `LF`"
							+",`ID`"
							+",`DateTime`"
							+",`DateTime_`"
							+",`Date`"
							+", CONCAT('Petty-Cash Expense /',`Purpose`) as `Description`"
							+",`Amount`"+CurrencyFilter+" as `Value`"
							+" from `pettycashitem` where "
					        + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                            + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
							+"  `Type` =2 and  `Date` BETWEEN '" 
							+ RstartDate + "'  and '"+ RstopDate+"'"
							+" Union "
							+" select "
							+" 0 as `LC`"
							+",0 as `LB`"
							+",`Mode`=0 as `RC`"
							+",`Mode`!=0 as `RB`"
							+",'' as `LF`"
							+",`ID`"
							+",`DateRegistered` as `DateTime`"
							+",`DateRegistered_` as `DateTime_`"
							+",`Date`"
                            +", CONCAT('Payment Voucher /',`Receiver`,'/',`Purpose`) as `Description`"
                            +", `Amount`"+CurrencyFilter+" as `Value`"
							+" from `pvoucher` where "
					        + (currency.isEmpty()? "" : "`Currency`= '" + currency + "' and ")+" "
                            + (LocationID.isEmpty() ? "" : "`LocationID`= '"+LocationID+"' and ")
							+"  `Approved`=1 and `Date` BETWEEN '" 
							+ RstartDate + "'  and '"+ RstopDate+"'"
							+" ) as `Data` order by `Data`.`DateTime` ASC,`Data`.`DateTime_` ASC"

							);

			// Each row of the main query carries 0/1 flags telling which columns its Value belongs
			// to. Ranges use BETWEEN, which includes both ends, while the brought-forward query
			// uses a strict less-than on the start date, so no movement is counted in both. Rows
			// are ordered by DateTime and then DateTime_. RowsEndCount numbers the XML elements,
			// and the B/F element takes 0.
			int RowsEndCount = 0;
			int RowsCount = 0;
			//Vars for the sums.
			double SumLRC = 0,SumLLC = 0,SumLRB = 0,SumLLB = 0; 
			// The first header row spans Dr. and Cr. over two columns each, and the second row
			// names the eight columns that every later row fills in the same order.
			if(rpMode == 1){
			    ApplicationHelper.appendHtml(output, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter1 table table-condensed table-striped table-hover\" >"
						+"<thead><tr><th ></th><th ></th><th ></th><th ></th><th colspan='2' class=\"left br1\">Dr.(Receipts)</th><th colspan='2' class=\"right\">Cr.(Payouts)</th>"
						+"</tr><tr><th st=\"3\">"
						+ ApplicationHelper.translate(currentSession, "Date") + "</th>"
						+ "<th st=\"0\">"
						+ ApplicationHelper.translate(currentSession, "Description") + "</th>"
						+ "<th st=\"0\">"
						+ ApplicationHelper.translate(currentSession, "Ref No") + "</th>"
						+ "<th st=\"0\">L.F</th>"
						//Receipts
						+ "<th st=\"2\" class=\"bb1\">"
						+ ApplicationHelper.translate(currentSession, "Cash") + "</th>"
						+ "<th st=\"2\" class=\"bb1 br1\">"
						+ ApplicationHelper.translate(currentSession, "Bank") + "</th>"
						//Payments
						+ "<th st=\"2\" class=\"bb1\">"
						+ ApplicationHelper.translate(currentSession, "Cash") + "</th>"
						+ "<th st=\"2\" class=\"bb1\">"
						+ ApplicationHelper.translate(currentSession, "Bank") + "</th>"

						+ "</tr>" 
						+ "</thead>" 
						+ "<tbody>");
			}
		    // The XML root is opened here and closed after the loop, and all Result elements must
		    // fall between the two.
		    if(rpMode == 2){
			    ApplicationHelper.appendHtml(output, "<data>");
		    }
	   		// The net B/F figure is receipts minus payouts over the swapped balances; with LCAmt
	   		// 200 and the rest 0 it shows 200 across all four amount columns.
	   		if(rpMode == 1){
			    //Show the BF.
			    ApplicationHelper.appendHtml(output, "<tr><td></td><td class=\"right ital\">" + BFStr2 + "</td>"
			    		+"<td></td>"
			    		+"<td></td>"
			            +"<td class=\"center bb1\" colspan=\"4\">" 
						+ ApplicationHelper.formatAmount(LCAmt+LBAmt-(RCAmt+RBAmt),currentSession.getCurrencyName(currency)) 
						+ "</td> \n"
						+"</tr>");
			    
			    // The per-column B/F row shows the same four swapped balances that are later added
			    // into TOTALS, so both rows must use the same variables.
			    ApplicationHelper.appendHtml(output, "<tr><td></td><td class=\"right ital\">" + BFStr + "</td>"
				    		+"<td></td>"
				    		+"<td></td>"
				            +"<td >" 
							+ ApplicationHelper.formatAmount(LCAmt,currentSession.getCurrencyName(currency)) 
							+ "</td> \n"
				            +"<td class=\"br1\">"
							+ ApplicationHelper.formatAmount(LBAmt,currentSession.getCurrencyName(currency))  
							+ "</td> \n"
				            +"<td >"
							+ ApplicationHelper.formatAmount(RCAmt,currentSession.getCurrencyName(currency)) 
							+ "</td> \n"
				            +"<td>"
							+ ApplicationHelper.formatAmount(RBAmt,currentSession.getCurrencyName(currency)) 
							+ "</td> \n"
							+"</tr>");
	     	}
	     	// Because this runs before the loop, RowsEndCount is still 0 here, so the
	     	// brought-forward element always has SN 0 and an empty Date.
	     	if(rpMode == 2){
	     		//Pass as XML
		        ApplicationHelper.appendHtml(output, "<Result SN=\""+ (RowsEndCount) + "\" "
						+"Date=\"\" \n"
						+"Description=\""+BFStr+"\" "
						+"RefNo=\"\" \n"
						+"LRSide=\"\" \n"
						+"CashOrBank=\"\"\n"
						+"LC=\""+ApplicationHelper.formatDecimal(LCAmt, 2)+"\" "
						+"LB=\""+ApplicationHelper.formatDecimal(LBAmt, 2)+"\" "
						+"RC=\""+ApplicationHelper.formatDecimal(RCAmt, 2)+"\" "
						+"RB=\""+ApplicationHelper.formatDecimal(RBAmt, 2)+"\" "
						+"Currency=\""+currentSession.getCurrencyName(currency)+"\" "
						+"/>\t");
	     	}
	     	//Fetch and print report to report output streams.   
		    while(DataReader.next()){
				// The counter is increased before output, so the first transaction gets SN 1 and
				// follows the B/F element.
				RowsEndCount++;
				double RowLC = 0, RowLB = 0;
				double RowRC = 0, RowRB = 0;
				// A row can set two flags. A lodgement sets LB and RC, so a lodgement of 50 adds
				// 50 both to bank receipts and to cash payouts, and a withdrawal does the same for
				// LC and RB.
				if(DataReader.getInt("LC") == 1){
					RowLC = DataReader.getDoubleValue("Value");
				}
				if(DataReader.getInt("LB") == 1){
					RowLB = DataReader.getDoubleValue("Value");
				}
				if(DataReader.getInt("RC") == 1){
					RowRC = DataReader.getDoubleValue("Value");
				}
				if(DataReader.getInt("RB") == 1){
					RowRB = DataReader.getDoubleValue("Value");
				}
				//Sums
				SumLLC += RowLC;
				// The sums are collected for every row before the display checks, so the footer
				// stays correct when single transactions are hidden.
				SumLLB += RowLB;
				SumLRC += RowRC;
				SumLRB += RowRB;
				// Only Description is HTML-encoded here; ID and LF are written as returned by the
				// query.
				if (rpMode == 1 && ShowEachTransaction != 0) {
					//Pull the data out with proper headings.
					ApplicationHelper.appendHtml(output, "<tr><td>"
							+ ApplicationHelper.formatDateTime(currentSession.dateFormat,currentSession.getTimeZone(),DataReader.getString("Date"), DataReader.getString("DateTime_"))
					+"</td>"
					+"<td>"+htmlEscape(DataReader.getString("Description"))+"</td>"
					+"<td>"+DataReader.getString("ID")+"</td>"
					+"<td>"+DataReader.getString("LF")+"</td>"
					+"<td >" + ApplicationHelper.formatAmount(RowLC,currentSession.getCurrencyName(currency)) + "</td> \n"
					+"<td class=\"br1\">" + ApplicationHelper.formatAmount(RowLB,currentSession.getCurrencyName(currency)) + "</td> \n"
					+"<td >" + ApplicationHelper.formatAmount(RowRC,currentSession.getCurrencyName(currency)) + "</td> \n"
					+"<td>" + ApplicationHelper.formatAmount(RowRB,currentSession.getCurrencyName(currency)) + "</td> \n"
					+ "</tr>");
		     	}
		     	// Each XML element reuses the row counter as SN, so numbering continues from the
		     	// B/F element without gaps.
		     	if(rpMode == 2 && ShowEachTransaction != 0){
					//Pass as XML
			        ApplicationHelper.appendHtml(output, "<Result SN=\""+ (RowsEndCount) + "\" "
					+"Date=\""+ApplicationHelper.formatDateTime(currentSession.dateFormat,currentSession.getTimeZone(), DataReader.getString("Date"), DataReader.getString("DateTime_"))+"\" "
					+"Description=\""+htmlEscape(DataReader.getString("Description"))+"\" "
					+"RefNo=\""+htmlEscape(DataReader.getString("RefNo"))+"\" "
					+"LRSide=\""+DataReader.getInt("LRSide")+"\" "
					+"CashOrBank=\""+DataReader.getInt("CashOrBank")+"\" "
					+"LC=\""+ApplicationHelper.formatDecimal(RowLC, 2)+"\" "
					+"LB=\""+ApplicationHelper.formatDecimal(RowLB, 2)+"\" "
					+"RC=\""+ApplicationHelper.formatDecimal(RowRC, 2)+"\" "
					+"RB=\""+ApplicationHelper.formatDecimal(RowRB, 2)+"\" "
					+"Currency=\" "+currentSession.getCurrencyName(currency)+"\" "
					+"/>\t");
		     	}
		    }               
		    // Only HTML mode gets a footer; modes 2 and 3 compute the same sums but never derive
		    // totals or closing balances from them.
		    if (rpMode == 1) {
				//Sums
				ApplicationHelper.appendHtml(output, "</tbody><tfoot>"
					+"<tr><th></th><th class=\"right ital\">SUMS( "+htmlEscape(RstartDate)+" TO "+htmlEscape(RstopDate)+"):</th>"
					+"<th></th>"
					+"<th></th>"
					+"<th class=\""+(ShowEachTransaction != 0 ? "total" : "")+"\">" + ApplicationHelper.formatAmount(SumLLC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\""+(ShowEachTransaction != 0 ? "total" : "")+" br1\">" + ApplicationHelper.formatAmount(SumLLB,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\""+(ShowEachTransaction != 0 ? "total" : "")+"\">" + ApplicationHelper.formatAmount(SumLRC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\""+(ShowEachTransaction != 0 ? "total" : "")+"\">" + ApplicationHelper.formatAmount(SumLRB,currentSession.getCurrencyName(currency)) + "</th>"
					+"</tr>");

				// Totals add the period sums to the swapped brought-forward balances, matching the
				// B/F row shown above the transactions.
				double TotalLC = SumLLC + LCAmt;
				double TotalLB = SumLLB + LBAmt;
				double TotalRC = SumLRC + RCAmt;
				double TotalRB = SumLRB + RBAmt;
				
				ApplicationHelper.appendHtml(output, "<tr><th></th><th class=\"right\">TOTALS" + ":</th>"
					+"<th></th>"
					+"<th></th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TotalLC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1 br1\">" + ApplicationHelper.formatAmount(TotalLB,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TotalRC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TotalRB,currentSession.getCurrencyName(currency)) + "</th>"
					+"</tr>");

				// The closing balance goes to the side with the smaller total so that both sides
				// match; TotalLC 700 and TotalRC 450 give TBRC 250, and the next row shows 700 in
				// both cash columns.
				double TBLC = (TotalRC - TotalLC) > 0 ? (TotalRC - TotalLC) : 0;
				double TBLB = (TotalRB - TotalLB) > 0 ? (TotalRB - TotalLB) : 0;
				double TBRC = (TotalLC - TotalRC) > 0 ? (TotalLC - TotalRC) : 0;
				double TBRB = (TotalLB - TotalRB) > 0 ? (TotalLB - TotalRB) : 0;
			    //Show the Closing.
				ApplicationHelper.appendHtml(output, "<tr>" 
					+"<th>" + ApplicationHelper.formatDate(currentSession.dateFormat,currentSession.getTimeZone(),RstopDate) + "</th>"
					+"<th class=\"right\">" + ApplicationHelper.translate(currentSession, "Balance") + " C/D:" + "</th>"
					+"<th></th>"
					+"<th></th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TBLC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1 br1\">" + ApplicationHelper.formatAmount(TBLB,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TBRC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TBRB,currentSession.getCurrencyName(currency)) + "</th>"
					+"</tr>"
					+"<tr>"
					+"<th></th>"
					+"<th></th>"
					+"<th></th>"
					+"<th></th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TotalLC + TBLC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1 br1\">" + ApplicationHelper.formatAmount(TotalLB + TBLB,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TotalRC + TBRC,currentSession.getCurrencyName(currency)) + "</th>"
					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(TotalRB + TBRB,currentSession.getCurrencyName(currency)) + "</th>"
					+"</tr>");
				//Balances brought down for the next period, on the opposite side.
				double BDLC = TBRC;
				// Swapping again carries the closing balance into the next period; in the example
				// TBRC 250 becomes BDLC 250, opening the next day's cash on the receipts side.
				double BDLB = TBRB;
				double BDRC = TBLC;
				double BDRB = TBLB;
    			// The B/D row is dated one day after the clipped stop date, which is the first day
    			// that the next period's brought-forward query would leave out.
    			String nextDay = DateTimeUtils.shiftDate(RstopDate, 1, db);//Next day of the stopDate
				ApplicationHelper.appendHtml(output, "<tr><th>" 
						+ ApplicationHelper.formatDate(currentSession.dateFormat,currentSession.getTimeZone(),nextDay) 
						+ "</th>"
    					+"<th class=\"right\">" + ApplicationHelper.translate(currentSession, "Balance")  + " B/D:"+ "</th>"
    					+"<th></th>"
    					+"<th></th>"
    					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(BDLC,currentSession.getCurrencyName(currency)) + "</th>"
    					+"<th class=\"bt1 br1\">" + ApplicationHelper.formatAmount(BDLB,currentSession.getCurrencyName(currency)) + "</th>"
    					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(BDRC,currentSession.getCurrencyName(currency)) + "</th>"
    					+"<th class=\"bt1\">" + ApplicationHelper.formatAmount(BDRB,currentSession.getCurrencyName(currency)) + "</th>"
    					+"</tr>"
    					+"<tr>"
                        +"<th></th>"
                        +"<th class=\"right\">" + ApplicationHelper.translate(currentSession, "Net") + " B/D:"+"</th>"
                        +"<th></th>"
                        +"<th></th>"
                        +"<th class=\"bt1 center\" colspan=\"4\">" + ApplicationHelper.formatAmount(BDLC+BDLB-(BDRC+BDRB),currentSession.getCurrencyName(currency)) + "</th>"
						+"</tr>"
						+"</tfoot>"
						+"</table>"
						+"</div>");
		    }
		    	    
	     	// This closes the root opened before the B/F element, so the XML mode output is one
	     	// data element.
	     	if(rpMode == 2){
	     		ApplicationHelper.appendHtml(output, "</data>");	
		    } 		                   
	   		//Close the statements.
	   		DataReader.release();  	     	
			break;
		}
		// Modes 4 and 5 append nothing, yet they still reach renderPage below with an empty output
		// and their mode.
		case 4:
		case 5:
            break;
		// The form posts with rpMode 1 into the target div named after the script, so submitting
		// it calls this servlet again in the HTML report mode.
		default:
        {
			//Show the report form.
    		ApplicationHelper.appendHtml(output, "<div class=\"clear mb10 right\" ><form class=\"datasearchform form-horizontal\" "
					+ "method=\"post\" "
					+ " rpMode=\"1\"  "
					+ " target=\"" + "#" + scriptName + "datatarget\">");
			// These filters supply the dates and location that the report modes read back through
			// getStartDate, getStopDate and getDefaultLocationId.
			ApplicationHelper.appendDateFilters(output,currentSession);
            ApplicationHelper.appendLocationFilter(output,currentSession);
            // The currency filter is offered under the same multi-currency check that decides
            // whether the Currency parameter is read at all.
            if(currentSession.isIsMultiCurrency()){
	            ApplicationHelper.appendCurrencyFilter(output,currentSession, "", "", false, ApplicationHelper.translate(currentSession, "Transacted Currency"), null, null);
	        }
            // The checkbox sends showeachtransaction with the value 1 when ticked, which is the
            // only value that turns on single transaction rows above.
            ApplicationHelper.appendCheckboxFilter(output,currentSession, "showeachtransaction", "1", "0", true, "Show transaction entries", null);
    		ApplicationHelper.appendHtml(output, 
    				   "<input type=\"submit\"  " 
    		   		  +" class=\"btn btn-primary hideonprint\" value=\"Get Report\" /></form></div><hr class='clear'/>"
    					+"       <div id=\"" + scriptName + "datatarget\" class=\"datatarget\" >"
    					+"</div>"); 
			break;
        }
		}
		//Render
        ApplicationHelper.renderPage(request, response, db, currentSession, ApplicationHelper.translate(currentSession, "Cash") + " " + ApplicationHelper.translate(currentSession, "Book Report"), output,  rpMode);
    }  

	// Escapes a value for use inside a single-quoted SQL literal.
	private static String sqlEscape(String value) {
		// A null input is returned unchanged rather than as an empty string.
		if (value == null) {
			return null;
		}
		// Each backslash is doubled and each single quote is doubled, so a\'b becomes a\\''b and
		// stays one literal inside the quotes that the queries add around it.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// Encodes a text value for use in HTML/XML content or attribute values.
	private static String htmlEscape(String value) {
		// A null input is returned unchanged, so callers get null and not an empty string.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first. Otherwise the ampersand in entities made by the later
		// replacements would be encoded again, turning "<" into "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
	public String getServletInfo() {
		// Returns the same name that the WebServlet annotation registers.
		return "Reports_CashBook";
	}
}
