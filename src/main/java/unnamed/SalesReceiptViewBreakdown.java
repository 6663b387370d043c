/*
 * Renders a payment-receipt breakdown page in one of three ways, chosen by the integer rpMode
 * request parameter. Modes 4 and 5 add no content. Modes 1 to 3 build one filter map from the
 * dates, location, date column and user. They then run four grouped sum queries, by payment type,
 * location, user and bank account, and show each as an HTML table. In each table every amount
 * links to the receipt list page with that group's filter added. Any other mode builds the filter
 * form and a script that draws a pie chart next to each result table. Every branch passes the
 * built StringBuilder to writePage along with the mode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The servlet answers both the plain path and the same path ending in .jsp.
 */
@WebServlet(name = "Sales_ReceiptViewBreakdown", urlPatterns = {"/Sales_ReceiptViewBreakdown","/Sales_ReceiptViewBreakdown.jsp"})
public class SalesReceiptViewBreakdown extends ApplicationServlet {

    @Override
public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession userSession) {

        // The session and access checks run before any parameter is read, so no query or markup is
        // built until both helpers have been called.
        ApplicationHelper.checkSession(request, response,userSession,db) ;
		ApplicationHelper.checkAccess(request,userSession, db, "17", true) ;
 	String pageURL = ApplicationHelper.getScriptName(request);
	     String pagemessage_="";
		StringBuilder sb_=new StringBuilder();
		// rpMode picks the phase: 1 to 3 produce the data tables, 4 and 5 produce nothing, and
		// every other value (0 included) produces the form.
		int rpMode_=ApplicationHelper.getIntParam(request,"rpMode");	 
 		switch(rpMode_)
		{
			// Modes 4 and 5 leave sb_ empty, so writePage gets an empty body.
			case 4: 
			case 5:{
					break;
			} 			
			case 1: 
			case 2:                         
			case 3:{
				 // By default the DateTime column is used and userID is empty, which means no user
				 // filter is added unless the request supplies one.
				 String sd=ApplicationHelper.getStartDate(request,userSession),                               
                                        ed=ApplicationHelper.getStopDate(request,userSession),                               
                                        locs=ApplicationHelper.getDefaultLocationId(request,userSession,db),
                                 		dobj="DateTime",
                               	userID="";
                                  
                                if(ApplicationHelper.hasText(ApplicationHelper.getRawParam(request,"DateObject")))
                                        dobj=ApplicationHelper.getParam(request,"DateObject");  
                                // Only the two known column names are kept, so the filter map can
                                // only name DateTime or DateTimeWritten; a value such as "Amount"
                                // falls back to DateTime.
                                if(!"DateTime".equals(dobj)&&!"DateTimeWritten".equals(dobj))
                                        dobj="DateTime";
                                // UserID is read only when isValidId accepts the raw parameter;
                                // otherwise the report covers all users.
                                if(ApplicationHelper.isValidId(ApplicationHelper.getRawParam(request,"UserID")))
                                        userID=ApplicationHelper.getParam(request,"UserID"); 
                                Map<String, String> filters_=new HashMap<String,String>();
                               if(ApplicationHelper.hasText(locs))
					filters_.put("LocationID",locs);   
					// The session's location list goes in under its own key, LocationIDs, next to
					// the single default LocationID, and both reach the query builder.
					if(ApplicationHelper.hasText(userSession.locationIds))
					filters_.put("LocationIDs",userSession.locationIds);
                                if(ApplicationHelper.hasText(sd)) 
                                    filters_.put("startDate",sd); 
                                if(ApplicationHelper.hasText(ed)) 
                                    filters_.put("stopDate",ed);    
                                if(ApplicationHelper.hasText(dobj)) 
                                    filters_.put("DateObject",dobj);
                                if(ApplicationHelper.hasText(userID))
                                        filters_.put("UserID",userID);    
			          // Without privilege 244 the UserID filter is replaced by the session user's
			          // own id, even if the request asked for another user, so the breakdown
			          // covers only that user's receipts.
			          if(!userSession.hasPrivilege(244))
                                                 filters_.put("UserID",userSession.getId()+""); 	
                                // The drill-down base link carries autosubmit=1 and the dates
                                // re-formatted with the session date format; each table appends
                                // its own group filter to it.
                                String   sds=ApplicationHelper.formatDateParam(userSession.dateFormat, sd,""),
                                eds=ApplicationHelper.formatDateParam(userSession.dateFormat, ed,""),
                                pageurl_="Sales_ReceiptView.jsp?autosubmit=1&startDate="+sds+"&stopDate="+eds;                                 
                                ApplicationHelper.appendHtml(sb_,"<h3 >Payment-Receipts between "+sd+" and "+ed+"</h3>"); 
                               // PType combines PaymentMode (0 cash, 1 bank) with BankPType
                               StringBuilder sqlp=new StringBuilder();
                                // Each sum multiplies Amount by ToGCRate, so totals are in
                                // converted amounts. All four queries call receiptBreakdownFrom
                                // with the same arguments and filter map, so the tables cover the
                                // same receipts and differ only in their grouping column.
                                sqlp.append("SELECT sum(`Amount`*`ToGCRate`) as `data`,(`PaymentMode`+`BankPType`) as `PType` "+SqlBuilder.receiptBreakdownFrom(false,userSession.getSetting("ReceiptRevertionLimit"),false,false,filters_)+" group by `PType` "); 
                              ApplicationHelper.appendHtml(sb_,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by Payment Types</h3>"
                                                        +"<table class=\" table table-condensed table-striped table-hover\" >"
                                                        +"<thead>"
                                                        +"<tr><th>Payment Type</th><th>Amount</th></tr>"
                                                        +"</thead>"
                                                        +"<tbody>");
                                    QueryResult qp= db.executeQuery(sqlp.toString()) ;
                                     while(qp.next()){			   
                                                String ptypes_="";
                                                // PType is PaymentMode plus BankPType: cash gives 0,
                                                // and bank gives 1 plus the bank subtype. For
                                                // example, PaymentMode 1 with BankPType 3 gives 4,
                                                // which is "Bank-Deposit". A value outside 0 to 7
                                                // leaves the label empty.
                                                switch(qp.getInt("PType"))
						{				
							case 0: ptypes_="Cash";break;
							case 1: ptypes_="Bank";break;
							case 2: ptypes_="Bank-POS";break;
							case 3: ptypes_="Bank-Transfer";break;
							case 4: ptypes_="Bank-Deposit";break;
							case 5: ptypes_="Bank-Cheque";break;
							case 6: ptypes_="Bank-Others";break;
							case 7: ptypes_="Bank-Payment-Gateway";break;
                                                }       
                                                String paymentTypeLink=""; 
                                                // This reverses the sum for the link: PType 0
                                                // becomes PaymentMode=0, and any PType n from 1 to 7
                                                // becomes PaymentMode=1&BankPType=n-1 (for example,
                                                // 4 gives BankPType=3). Any other value leaves the
                                                // href empty.
                                                switch(qp.getInt("PType"))
						{								
							case 0: paymentTypeLink=pageurl_+"&PaymentMode=0&BankPType=0"; break;
							case 1: paymentTypeLink=pageurl_+"&PaymentMode=1&BankPType=0"; break;
							case 2: paymentTypeLink=pageurl_+"&PaymentMode=1&BankPType=1";break;
							case 3: paymentTypeLink=pageurl_+"&PaymentMode=1&BankPType=2";break;
							case 4: paymentTypeLink=pageurl_+"&PaymentMode=1&BankPType=3";break;
							case 5: paymentTypeLink=pageurl_+"&PaymentMode=1&BankPType=4";break;
							case 6: paymentTypeLink=pageurl_+"&PaymentMode=1&BankPType=5";break;
							case 7: paymentTypeLink=pageurl_+"&PaymentMode=1&BankPType=6";break;
                                                }
                                                
                                                      // The SUM comes back as a string and is formatted
                                                      // with the session currency format; the whole amount
                                                      // is the link to the detail list.
                                                      ApplicationHelper.appendHtml(sb_,  "<tr><td>"+ptypes_+"</td>"
                                                      +"<td><a href='"+paymentTypeLink+"' title='View Details'>"+ApplicationHelper.formatAmountString(qp.getString("data"),userSession.getCurrencyFormat())+"</a></td>"
                                                      +"</tr>"); 
                                      }
                                      // Each result is closed before the next query runs, so only
                                      // one grouped result is open at a time.
                                      qp.close();
                                      qp= null; 
                                        ApplicationHelper.appendHtml(sb_,"</tbody>    </table>"
                                                      +"</div>");  
					          StringBuilder sql1=new StringBuilder();
                                // LocationID is qualified with the receipts table in the select
                                // list, while the group-by names it unqualified.
                                sql1.append("SELECT sum(`Amount`*`ToGCRate`) as `data`,`receipts`.`LocationID` "+SqlBuilder.receiptBreakdownFrom(false,userSession.getSetting("ReceiptRevertionLimit"),false,false,filters_)+" group by `LocationID` "); 
                              ApplicationHelper.appendHtml(sb_,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by "
                                                         +userSession.getLocationLabel()+"</h3>"
                                                        +"<table class=\" table table-condensed table-striped table-hover\" >"
                                                        +"<thead>"
                                                        +"<tr><th>"+userSession.getLocationLabel()+"</th><th>Amount</th></tr>"
                                                        +"</thead>"
                                                        +"<tbody>");
                                    QueryResult q= db.executeQuery(sql1.toString()) ;
                                     while(q.next()){			   
                                                // The location row links back to the receipt list
                                                // with that LocationID added to the date filters.
                                                String locationLink=pageurl_+"&LocationID="+q.getInt("LocationID");
                                                      ApplicationHelper.appendHtml(sb_,  "<tr><td>"+userSession.getLocationName(q.getInt("LocationID"))+"</td>"
                                                      +"<td><a href='"+locationLink+"' title='View Details'>"+ApplicationHelper.formatAmountString(q.getString("data"),userSession.getCurrencyFormat())+"</a></td>"
                                                      +"</tr>");
                                                  
                                      }
                                        q.close();
                                      q= null;
                                        ApplicationHelper.appendHtml(sb_,"</tbody>    </table>"
                                                      +"</div>"); 			 
                                        StringBuilder sql2=new StringBuilder();
                                // This groups by the UserID stored on each receipt; the table
                                // heading calls it registration by the session's user label.
                                sql2.append("SELECT sum(`Amount`*`ToGCRate`) as `data`,`receipts`.`UserID` "+SqlBuilder.receiptBreakdownFrom(false,userSession.getSetting("ReceiptRevertionLimit"),false,false,filters_)+" group by `UserID` "); 
                                ApplicationHelper.appendHtml(sb_,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by "
                                                        +userSession.getUserLabel()+"-Registration</h3>"
                                                        +"<table class=\" table table-condensed table-striped table-hover\" >"
                                                        +"<thead>"
                                                        +"<tr><th>"+userSession.getUserLabel()+"</th><th>Amount</th></tr>"
                                                        +"</thead>"
                                                        +"<tbody>");
                                    QueryResult qu= db.executeQuery(sql2.toString()) ;
                                     while(qu.next()){			   
                                                // The user link adds the receipt's UserID; names
                                                // come from the session's getUserName lookup.
                                                String userLink=pageurl_+"&UserID="+qu.getInt("UserID");
                                                      ApplicationHelper.appendHtml(sb_,  "<tr><td>"+userSession.getUserName(qu.getInt("UserID"))+"</td>"
                                                     +"<td><a href='"+userLink+"' title='View Details'>"+ApplicationHelper.formatAmountString(qu.getString("data"),userSession.getCurrencyFormat())+"</a></td>"
                                                      +"</tr>");
                                                  
                                      }
                                      qu.close();
                                      qu= null; 
                                        ApplicationHelper.appendHtml(sb_,"</tbody>    </table>"
                                                      +"</div>"); 
                                        StringBuilder sql3=new StringBuilder();
                                // A further condition is appended after the generated clause, so
                                // receipts with BankAccID of zero or less are left out, and the
                                // grouping follows that condition.
                                sql3.append("SELECT sum(`Amount`*`ToGCRate`) as `data`,`BankAccID` "
                                        +SqlBuilder.receiptBreakdownFrom(false,userSession.getSetting("ReceiptRevertionLimit"),false,false,filters_)
                                        +" and `BankAccID`>0"+" group by `BankAccID` "); 
                                ApplicationHelper.appendHtml(sb_,  "<div ><h3 class=\"underline\">Distribution of Payment-Receipts by Bank-Accounts"
                                                        +"</h3>"
                                                        +"<table class=\" table table-condensed table-striped table-hover\" >"
                                                        +"<thead>"
                                                        +"<tr><th>Bank Account</th><th>Amount</th></tr>"
                                                        +"</thead>"
                                                        +"<tbody>");
                                    QueryResult qc= db.executeQuery(sql3.toString()) ;
                                    
                                     while(qc.next()){
                                     
                                                    // Each bank-account row runs one extra lookup for
                                                    // the bank name, account name and number. If no
                                                    // bankacc row matches, the label stays empty but the
                                                    // amount is still shown.
                                                    QueryResult qc1= db.executeQuery("SELECT concat(`BankName`,' - ',`AccName`,' - ',`AccNumber`) as `BankInfo` FROM `bankacc` where `ID`="+qc.getInt("BankAccID") ) ;
                                                    String banker="";
                                                    if(qc1.next()) banker=qc1.getString("BankInfo");
                                                    qc1.close();
                                                    qc1= null;
                                     			                                                    
                                                String bankAccountLink=pageurl_+"&BankAccID="+qc.getInt("BankAccID");
                                                      ApplicationHelper.appendHtml(sb_,  "<tr><td>"+banker+"</td>"
                                                     +"<td><a href='"+bankAccountLink+"' title='View Details'>"+ApplicationHelper.formatAmountString(qc.getString("data"),userSession.getCurrencyFormat())+"</a></td>"
                                                      +"</tr>");
                                                  
                                      }
                                      // The outer result stays open during the per-row lookups and
                                      // is closed only after the loop.
                                      qc.close();
                                      qc= null; 
                                        ApplicationHelper.appendHtml(sb_,"</tbody>    </table>"
                                                      +"</div>"); 
					break;
			}
			default:{
  				 	// The chart script is given a callback naming pU.ps.<pageURL>.drawchart, the
  				 	// function defined below, which the client calls to draw the charts.
  				 	ApplicationHelper.appendChartScript(sb_,userSession,pageURL,new String[]{"callback","pU.ps."+pageURL+".drawchart"});
					
					ApplicationHelper.appendReportToolbar(sb_,userSession);
					ApplicationHelper.appendReportFooter(sb_,userSession) ;
				 
					// DateTime is checked by default, which matches the server-side fallback when
					// DateObject is missing or unknown.
					ApplicationHelper.appendRadioGroup(sb_,userSession,ApplicationHelper.translate(userSession,"Date")+" "+ApplicationHelper.translate(userSession,"parameter")+" "+ApplicationHelper.translate(userSession,"to")+" "+ApplicationHelper.translate(userSession,"use"),
							"<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  checked    />"+ApplicationHelper.translate(userSession,"Value")+" "+ApplicationHelper.translate(userSession,"Date")
							+"  &nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTimeWritten\"  />"+ApplicationHelper.translate(userSession,"Date")+" "+ApplicationHelper.translate(userSession,"Written")+" \n");
                                      // The user picker is preset from the request's UserID only
                                      // when isValidId accepts it, the same test the data phase
                                      // uses.
                                      String currUserId="";
                                        if(ApplicationHelper.isValidId(ApplicationHelper.getRawParam(request,"UserID")))
                                            currUserId=ApplicationHelper.getParam(request,"UserID"); 
     					ApplicationHelper.appendUserPicker(sb_,userSession,"userpicker","UserID",currUserId,
                                            ApplicationHelper.translate(userSession,userSession.getUserLabel())+"-ID",new String[0]);
                                        ApplicationHelper.appendChartContainer(sb_,userSession,pageURL);
                                        // draws a pie chart beside each result table
                                        ApplicationHelper.appendHtml(sb_,
						"                       <script>   pU.ps."+pageURL+".drawchart=function()\n"
						+ "\t{"
                                                + "var par=$('#"+pageURL+"charttarget');\n" 
                                                + "var ccc='.mdicell-body';"
						+ "if(pU.isbhtml) ccc='.content';"
                                                + "var w=filter(par.parents(ccc).eq(0).css('width'))*0.96;"
						+ " if(w<700) w=700;"
                                                + "var h=500;"
                                                + " var chartc=0;"
                                                + "$('table',$('#"+pageURL+"datatarget')).each(function(){"
                                                + "  chartc++;"
                                                + "  var tab_=$(this);" 
                                                + "  var tt='';"
                                                + "tab_.parent().append('<div id=\""+pageURL+"chart_'+chartc+'\"></div>');\n"
                                                + "drawPieChart(tab_,'"+pageURL+"chart_'+chartc,w,h,tt);"
                                                + "});\n"
						+ "\t}"
						+"</script>    \n");
			}
		}
		// Every mode, including the empty 4 and 5, ends here with the translated title and rpMode,
		// so writePage decides how sb_ is wrapped.
		ApplicationHelper.writePage( request, response, db,userSession,ApplicationHelper.translate(userSession,"View")+" "+ApplicationHelper.translate(userSession,"Receipts")+" Breakdown ",sb_,rpMode_) ;
}

 
	// Returns the same name used in the servlet mapping.
	@Override
	public String getServletInfo() {  return "Sales_ReceiptViewBreakdown";}

}
