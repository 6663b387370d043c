/*
 * Serves a customer list in one of several forms chosen by the integer request parameter rpMode: 1
 * builds an HTML table, 2 an XML document, 3 a JSON object, 4 and 5 add nothing, and any other
 * value builds the search form whose fields feed the first three modes. For modes 1 to 3,
 * renderPage reads each filter parameter and turns the non-empty ones into a condition map for
 * SqlBuilder.customerListQuery. It then appends the custom-field clause, the ordering and the
 * paging limit from QueryParts, and streams the rows into one shared StringBuilder while summing
 * balances and points. Privilege flags are computed once before the row loop and decide which
 * columns, action links and capability flags each format emits. Whatever branch fills the buffer,
 * ApplicationHelper.renderPage receives it at the end together with rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered under both /Cust_View and /Cust_View.jsp, so links that use the .jsp name reach this
 * servlet as well.
 */
@WebServlet(name = "Cust_View", urlPatterns = { "/Cust_View", "/Cust_View.jsp" })
public class CustomerView extends ApplicationServlet {

	// Builds the whole response body into sbBuffer and hands it to ApplicationHelper.renderPage
	// once, at the end. No branch writes to the response directly.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

		// Both checks run before any parameter is read or any query is built. What happens when a
		// check fails is decided inside ApplicationHelper.
		ApplicationHelper.checkAccess(request, response, session, db);
		ApplicationHelper.checkModulePrivilege(request, session, db, "4,80", true);


		// The script name is the id prefix for the date-range div in the search form, so the radio
		// buttons' onclick handlers can find it. It is also passed to the search box and to the
		// filter script.
		String elementObject = ApplicationHelper.getScriptName(request);
		StringBuilder sbBuffer = new StringBuilder();

		// Chooses the branch below. Values 1 to 3 run the customer query, 4 and 5 leave the buffer
		// empty, and every other value renders the search form.
		int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");
		
		switch (rpMode) {
		
			case 1: // HTML page
			case 2: // XML
			case 3: // JSON
			
				int i, n, lineColor = -1;
						
				String LocationID = "", ID = "", UserID = "";
				String startDate = "", stopDate = "", DateObject = "";

				int CurrentBal = 0;
				String Status = "", CustName = "", CompanyName = "", MobileNumber = "",
				PriceDiscountLevel = "", 
						Email = "", Address = "", State_Region = "", Country = "", Sex = "", Website = "";
				
				// The LocationID stays "" unless customers are attached to locations. In that case
				// no LocationID condition is added further down.
				if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
					LocationID = ApplicationHelper.getSelectedLocationId(request, session, db);
				}
					
				// DateObject names the date column to filter on; the form offers "", DateReg and
				// LastTransDate.
				DateObject = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "DateObject")) ? ApplicationHelper.getStringParameter(request, "DateObject") : "";
				startDate = ApplicationHelper.getStartDate(request, session);
				stopDate = ApplicationHelper.getStopDate(request, session);

				// With no date column chosen, the start and stop dates returned above are
				// discarded, so no date range reaches the query even when those helpers supply
				// defaults.
				if (DateObject.isEmpty()) {
					startDate = "";
					stopDate = "";
				}
				
				
				// Only the sign of CurrentBal matters further down. The form sends -1, 0 or 1,
				// which become the conditions "<0", none, or ">0".
				CurrentBal = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "CurrentBal")) ? ApplicationHelper.getIntParameter(request, "CurrentBal") : 0;
				// Each text filter defaults to "" when its parameter is absent, so the isNonEmpty
				// checks below leave it out of the condition map.
				ID = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "ID")) ? ApplicationHelper.getStringParameter(request, "ID") : "";
				CustName = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "CustName")) ? ApplicationHelper.getStringParameter(request, "CustName") : "";
				CompanyName = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "CompanyName")) ? ApplicationHelper.getStringParameter(request, "CompanyName") : "";
				Address = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Address")) ? ApplicationHelper.getStringParameter(request, "Address") : "";
				State_Region = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "State_Region")) ? ApplicationHelper.getStringParameter(request, "State_Region") : "";
				Country = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Country")) ? ApplicationHelper.getStringParameter(request, "Country") : "";
				Sex = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Sex")) ? ApplicationHelper.getStringParameter(request, "Sex") : "";
				Email = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Email")) ? ApplicationHelper.getStringParameter(request, "Email") : "";
				Website = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Website")) ? ApplicationHelper.getStringParameter(request, "Website") : "";
				Status = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "Status")) ? ApplicationHelper.getStringParameter(request, "Status") : "";
				MobileNumber = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "MobileNumber")) ? ApplicationHelper.getStringParameter(request, "MobileNumber") : "";
				PriceDiscountLevel = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "PriceDiscountLevel")) ? ApplicationHelper.getStringParameter(request, "PriceDiscountLevel") : "";
				UserID = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "UserID")) ? ApplicationHelper.getStringParameter(request, "UserID") : "";
				// Without privilege 80, the submitted UserID is replaced by the session user's own
				// id. The UserID condition therefore always carries that id, whatever the request
				// held.
				if (!session.hasPrivilege(80)) {
					UserID = session.getUserId() + "";
				}
				// Keys mirror the request parameter names, and only filters with a value are put.
				// The map is the only filter input to customerListQuery, so an empty map means no
				// parameter-based conditions.
				Map<String, String> conditions3 = new HashMap<String, String>();
				
				if (ApplicationHelper.isNonEmpty(ID)) {
					conditions3.put("ID", ID);
				}
				// The two balance checks exclude each other. A CurrentBal of 0 adds no balance
				// condition at all.
				if (CurrentBal > 0) {
					conditions3.put("CurrentBal", ">0");
				}
				if (CurrentBal < 0) {
					conditions3.put("CurrentBal", "<0");
				}
				if (ApplicationHelper.isNonEmpty(CustName)) {
					conditions3.put("CustName", CustName);
				}
				if (ApplicationHelper.isNonEmpty(CompanyName)) {
					conditions3.put("CompanyName", CompanyName);
				}
				if (ApplicationHelper.isNonEmpty(Address)) {
					conditions3.put("Address", Address);
				}
				if (ApplicationHelper.isNonEmpty(State_Region)) {
					conditions3.put("State_Region", State_Region);
				}
				if (ApplicationHelper.isNonEmpty(Country)) {
					conditions3.put("Country", Country);
				}
				if (ApplicationHelper.isNonEmpty(Sex)) {
					conditions3.put("Sex", Sex);
				}
				if (ApplicationHelper.isNonEmpty(Email)) {
					conditions3.put("Email", Email);
				}
				if (ApplicationHelper.isNonEmpty(Website)) {
					conditions3.put("Website", Website);
				}
				if (ApplicationHelper.isNonEmpty(MobileNumber)) {
					conditions3.put("MobileNumber", MobileNumber);
				}
				if (ApplicationHelper.isNonEmpty(startDate)) {
					conditions3.put("startDate", startDate);
				}
				if (ApplicationHelper.isNonEmpty(stopDate)) {
					conditions3.put("stopDate", stopDate);
				}
				if (ApplicationHelper.isNonEmpty(DateObject)) {
					conditions3.put("DateObject", DateObject);
				}
				if (ApplicationHelper.isNonEmpty(Status)) {
					conditions3.put("Status", Status);
				}
				if (ApplicationHelper.isNonEmpty(UserID)) {
					conditions3.put("UserID", UserID);
				}
				if (ApplicationHelper.isNonEmpty(PriceDiscountLevel)) {
					conditions3.put("PriceDiscountLevel", PriceDiscountLevel);
				}
				if (ApplicationHelper.isNonEmpty(LocationID)) {
					conditions3.put("LocationID", LocationID);
				}
				// The paging helper supplies both the select-field list and the limit clause used
				// to wrap the query below.
				QueryParts queryParts = ApplicationHelper.createPaging(request, session);
				
				// The SQL is assembled in a fixed order: the select fields and base query from the
				// conditions, then the custom-field clause, then the ordering, then the limit. The
				// limit has to come last, so new clauses must be added before the order by.
				String cond3 = "SELECT "+queryParts.getSelectFields()+SqlBuilder.customerListQuery(conditions3);
				
				//SQL CLAUSE for Custom fields
				cond3+=ApplicationHelper.buildCustomFieldQuery(4, null,  request,    sbBuffer,   session,  db);
				
				// Sorting by ID ascending gives every page a stable row order, so the limit clause
				// splits the same sequence on each request.
				cond3 = cond3+" order by `ID` asc ";
				
				cond3=cond3+" "+queryParts.limitClause;
				QueryResult rs = db.query(cond3);
				int RecordCount=0;
				// Each flag gates one action in the HTML rows and one capability element in XML.
				// bl covers edit, bl2 the rate analysis, bl3 the credit-limit edit, bl4 specific
				// rates, bl5 invoicing, and bl6 the financial columns and totals.
				boolean bl,bl2,bl3,bl4,bl5,bl6;
				bl=session.hasPrivilege(49);
				bl2=session.hasPrivilege(67);
				bl3=session.hasPrivilege(205);
				// Specific-rate editing also needs access level 1, not just privilege 209.
				bl4=session.hasPrivilege(209) && session.getAccessLevel()==1; 
				bl5=session.hasPrivilege(12);
				bl6=session.hasPrivilege(5);
				// Read-only sessions lose every action flag except bl6, so the financial columns
				// still show while edit and invoice links disappear. The detail and ledger links
				// check readOnly separately in the row markup.
				if(session.readOnly){
					bl=false;
					bl2=false;
					bl3=false;
					bl4=false;
					bl5=false;
				}
				
				// The list starts with "-1" so it is never empty, and each HTML row appends ",ID".
				// Two rows with IDs 7 and 9 give "-1,7,9". A length above 2 later means at least
				// one row was added.
				StringBuilder customerids=new StringBuilder("-1");
				// The count is made from the finished SQL, after the limit has been appended. It
				// runs before the page-navigation helpers, which receive the same queryParts.
				ApplicationHelper.countTotalRows(session, db, queryParts, cond3);	
				// The layout is assigned only inside the mode branches, and only when custom-field
				// columns exist.
				String[][] fieldLayout;
				
				
					// Both arrays stay null when itemHasHeaders is false. Every later read of them
					// sits behind the same flag.
					String[] headerDetail = null; 
					String[] datatypeDetails = null ;
					// This decides whether custom-field columns are added in all three output
					// formats. Each format then loads its own layout below, with layout ids 52, 51
					// and 50.
					boolean itemHasHeaders=ApplicationHelper.isAnyCustFieldFlagged(55, null,  request,    sbBuffer,   session,  db); 
				
				// Opens the container for the chosen format. Rows are appended in the loop below,
				// and each container is closed after the loop.
				switch (rpMode) {
				
					case 1:
						
						// The header cells must match the row cells built in the loop, both in
						// order and in the conditions that include them. A change to one side
						// needs the same change on the other.
						ApplicationHelper.appendHtml( sbBuffer,  "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" >"+
							"<thead><tr><th st=\"1\" >ID"+
							"</th><th st=\"0\" title=\""+ApplicationHelper.localize(session,"Status")+"\">Sts</th>");
	
						// The company-name column is always emitted and is only hidden through the
						// class attribute. Its header and cells are therefore present whatever the
						// setting, which keeps the column counts aligned.
						ApplicationHelper.appendHtml( sbBuffer, ""
								+ "<th st=\"0\">"+ApplicationHelper.localize(session,session.getCustomerNameLabel())+"</th>" 
								+ "<th st=\"0\" class='"+(session.getIntSetting("CustomerCoyNameUse")==1?"":"hide")+"'>"+ApplicationHelper.localize(session,session.getCompanyNameLabel())+"</th>" 
								+ "<th st=\"0\">"+ApplicationHelper.localize(session,"Mobile Number")+"</th>" 
								+ "<th st=\"0\">"+ApplicationHelper.localize(session,"Email")+"</th>");
	
						// Included only when CR_Allowed is 1, matching the ReferredBy cell in each
						// row.
						ApplicationHelper.appendHtml( sbBuffer, session.getIntSetting("CR_Allowed")==1?"<th st=\"2\" title='"+ApplicationHelper.localize(session,"Refferred By")+"'>RID</th>":"");
	
						// The last-transaction, balance and credit-limit headers appear only with
						// bl6, and the two points headers also need the points system. The row
						// cells use the same nested conditions.
						ApplicationHelper.appendHtml( sbBuffer, bl6?"<th st=\"3\" title='"+ApplicationHelper.localize(session,"Last Transaction Date")+"'>"+ApplicationHelper.localize(session,"LT Date")+"</th>":"");
						ApplicationHelper.appendHtml( sbBuffer, bl6?"<th st=\"2\">"+ApplicationHelper.localize(session,"Current Balance")+"</th>":"");
						ApplicationHelper.appendHtml( sbBuffer, bl6?"<th st=\"2\">"+ApplicationHelper.localize(session,"Credit Limit")+"</th>":"");
						ApplicationHelper.appendHtml( sbBuffer, bl6&&session.getIntSetting("PointAccuSystem")==1?
										"<th st=\"2\">"+ApplicationHelper.localize(session,"Points Balance")+"</th>"+
										"<th st=\"2\">"+ApplicationHelper.localize(session,"Points Value")+"</th>"+
										"":"");
	
						ApplicationHelper.appendHtml( sbBuffer, "<th st=\"0\">"+ApplicationHelper.localize(session,"Address")+"</th>" + 
								"<th st=\"3\">"+ApplicationHelper.localize(session,"Date Reg.")+"</th>" + 
								"<th st=\"1\" title=\""+ApplicationHelper.localize(session,"Registered By")+"\">"+ApplicationHelper.localize(session,"Reg. By")+"</th>");
	
						ApplicationHelper.appendHtml( sbBuffer, session.getIntSetting("CustomerAttachedToLocation")==1?
								"<th st=\"0\" title=\""+ApplicationHelper.localize(session,session.getLocationTerm())+"\">"+ApplicationHelper.localize(session,"Loc")+"</th>":"");
	
						// Row 0 of the layout holds the column labels used to read each custom
						// field from the result set. Row 1 holds the parallel data-type codes that
						// pick a formatter in the loop.
						if (itemHasHeaders){
							
							 fieldLayout = ApplicationHelper.getCustFieldLayout( 52, null,  request,    sbBuffer,   session,  db);
							 headerDetail = fieldLayout[0]; 
							 datatypeDetails = fieldLayout[1];
						}
	
						// The tbody stays open here; rows are added in the loop and it is closed
						// in the rpMode 1 block after the loop.
						ApplicationHelper.appendHtml( sbBuffer, "</tr></thead><tbody>");
						break;
						
					case 2:
						
						// The XML root opens with the page navigation and one 0/1 element per
						// privilege flag, so a client can toggle its actions. The root is closed
						// in the rpMode 2 totals block.
						ApplicationHelper.appendHtml( sbBuffer,  "<data>"+ApplicationHelper.pageNavXml(session, db, queryParts, cond3)+
										"<CanEdit>"+(bl?"1":"0")+"</CanEdit>"+
										"<CanRate>"+(bl2?"1":"0")+"</CanRate>"+
										"<CanSetLimit>"+(bl3?"1":"0")+"</CanSetLimit>"+
										"<CanSetProdDisc>"+(bl4?"1":"0")+"</CanSetProdDisc>"+
										"<CanInvoice>"+(bl5?"1":"0")+"</CanInvoice>"+
										"<CanViewFinInfo>"+(bl6?"1":"0")+"</CanViewFinInfo>"+
										"<PoinAccu>"+session.getIntSetting("PointAccuSystem")+"</PoinAccu>"+
										"<CAL>"+session.getIntSetting("CustomerAttachedToLocation")+"</CAL>");
	
						if (itemHasHeaders)
						{
							 fieldLayout = ApplicationHelper.getCustFieldLayout( 51, null,  request,    sbBuffer,   session,  db);
							 headerDetail = fieldLayout[0]; 
							 datatypeDetails = fieldLayout[1];
						}
	
						break;
					
					case 3:
						
						// The JSON object opens with status, page navigation and currency, and
						// leaves the records array open for the loop. The array and object are
						// closed in the rpMode 3 block.
						ApplicationHelper.appendHtml( sbBuffer,  
								"{\"status\":\"1\","+ApplicationHelper.pageNavJson(session, db, queryParts, cond3)+","+
									"\"Currency\":\""+session.getCurrency()+"\" "+
									",\"CurrencySymbol\":\""+session.getCurrencySymbol()+"\" "+
									",\"records\":[");
	
						if (itemHasHeaders)
						{
							 fieldLayout = ApplicationHelper.getCustFieldLayout( 50, null,  request,    sbBuffer,   session,  db);
							 headerDetail = fieldLayout[0]; 
							 datatypeDetails = fieldLayout[1];
						}
	
						break;
				}
				
						
				// PointToDiscountRate must hold two parts separated by "=", read as points per
				// unit and the value of that unit. With "100=5", a balance of 250 points is worth
				// 250 / 100 * 5 = 12.5. The division is done on a double, so fractions are kept.
				int PointRate = 1, PointValue = 0;
				double TotalPoints=0, TotalPointsValue=0;
				if (session.getIntSetting("PointAccuSystem")==1){
					String[] strArray = session.getSetting("PointToDiscountRate").split("=");
					PointRate = ApplicationHelper.parseIntSafe(strArray[0]); 
					PointValue = ApplicationHelper.parseIntSafe(strArray[1]);
				}
				// totalDebit collects negative balances and stays negative; totalCredit collects
				// zero and positive ones.
				double currentBalance,
						totalDebit=0,
						totalCredit=0;
				
				// RecordCount counts only the rows on this page, since the limit is already
				// applied. It numbers SN, decides the JSON comma, and is the figure shown as the
				// record total.
				while (rs.next()) {
					
					if (lineColor == 1) {
						lineColor = 0;
					} else {
						lineColor = 1;
					}
					RecordCount++;
					currentBalance = rs.getDoubleByLabel("CurrentBal");
					
					// A balance below zero is coloured red and added to the debit total; otherwise
					// it is green and credit. For balances -50, 0 and 20, the debit total is -50
					// and the credit total is 20.
					String currentbalancecolor=(currentBalance<0)?"red":"green";
					if(currentBalance < 0){
						totalDebit += currentBalance;
					}else{
						totalCredit += currentBalance;
					}
					
					// Points are summed in every mode, but only the HTML branch prints the points
					// totals.
					if (session.getIntSetting("PointAccuSystem")==1){
						TotalPoints += rs.getDoubleByLabel("PointBal");
						TotalPointsValue+= (((rs.getDoubleByLabel("PointBal"))/PointRate) * PointValue);
					}
						
					if (rpMode == 1){ 
					
						// Only HTML rows add to the ID list used by the bulk SMS and mail forms
						// after the table.
						customerids.append(","+rs.getString("ID"));
						// The first cell joins the ID with action links, each shown only under its
						// flag. A Status of 1 renders a green check and anything else a red cross.
						// With bl3, the credit limit becomes an edit link whose text is "set
						// limit" when the limit is zero; without bl3, a zero limit shows an empty
						// cell.
						ApplicationHelper.appendHtml( sbBuffer,  
									
									"<tr>"
									+ "<td>"+ ""+rs.getString("ID")+
									(session.readOnly?"":
											  "<a href=\"Cust_Details.jsp?_durl=1&ID="+rs.getString("ID")
											+"\" title=\""+ApplicationHelper.localize(session,"Details of")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" with ID:"+rs.getString("ID")+"\">"
											+"<i class=\"taskicon fa fa-info-circle\"/></a>")
									+((!session.readOnly && bl6)?
										"<a href=\"Cust_Ledger.jsp?_durl=1&ID="+rs.getString("ID")
										+"\" title=\""+ApplicationHelper.localize(session,"View Ledger for")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" with ID:"+rs.getString("ID")+"\">"
											  +"<i class=\"taskicon fa fa-book\"/></a>":"")
									+(bl2?
											"<a href=\"Cust_Rate.jsp?_durl=1&ID="+rs.getString("ID")
											+"\" title=\""+ApplicationHelper.localize(session,"Patronage Analysis for")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" with ID:"+rs.getString("ID")+"\">"
												  +"<i class=\"taskicon fa fa-line-chart\"/></a>":"")
									+(bl?
											"<a href=\"Cust_Edit.jsp?_durl=1&ID="+rs.getString("ID")
											+"\" title=\""+ApplicationHelper.localize(session,"Edit")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" with ID:"+rs.getString("ID")+"\">"
											+"<i class=\"taskicon fa fa-pencil\"/></a>":"")
									+(bl4?
											"<a href=\"Cust_CustomPriceRate.jsp?_durl=1&ID="+rs.getString("ID")+"\" title=\""+ApplicationHelper.localize(session,"View/Edit Specific Rates for ")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" with ID:"+rs.getString("ID")+"\">"
											+"<img class=\"taskicon\" src=\"res/img/discount2_.png\" alt=\"\" /></a>":"")
									+(bl5?
											"<a href=\"Sales_InvoiceWrite.jsp?CustomerID="+rs.getString("ID")+"\" title=\""+ApplicationHelper.localize(session,"Write")+" "+ApplicationHelper.localize(session,session.getInvoiceTerm())+" for "+ApplicationHelper.localize(session,session.getCustomerTerm())+" with ID:"+rs.getString("ID")+"\">"
												  +"<i class=\"taskicon glyphicon glyphicon-tag\"/></a>":"")		
									+ "</td>"
									+ "<td>"+(rs.getInt("Status")==1?"<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>")+"</td>"
									+ "<td>"+escapeHtml(rs.getString("CustName"))+"</td>"
									+ "<td class='"+((session.getIntSetting("CustomerCoyNameUse")==1)?"":"hide")+"'>"+escapeHtml(rs.getString("CompanyName"))+"</td>"
									+ "<td>"+(ApplicationHelper.isNonEmpty(rs.getString("MobileNumber"))?"<a href='User_SMS.jsp?To="+escapeHtml(rs.getString("MobileNumber"))+"' title=\""+ApplicationHelper.localize(session, "Send SMS to")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" ID="+rs.getString("ID")+"\">"+escapeHtml(rs.getString("MobileNumber"))+"</a>":"")+"</td>"
									+ "<td>"+(ApplicationHelper.isNonEmpty(rs.getString("Email"))?"<a href='User_Mail.jsp?To="+escapeHtml(rs.getString("Email"))+"' title=\""+ApplicationHelper.localize(session, "Send Mail to")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" ID="+rs.getString("ID")+"\">"+escapeHtml(rs.getString("Email"))+"</a>":"")+"</td>"
									+ (session.getIntSetting("CR_Allowed")==1?"<td>"+ (rs.getInt("ReferredBy")>0?rs.getInt("ReferredBy"):"")+"</td>":"")
									+ (bl6?
										"<td>"+rs.getString("LastTransDate")+"</td>"
										+"<td class='"+currentbalancecolor+"'>"+ApplicationHelper.formatCurrency(rs.getDoubleByLabel("CurrentBal"), session.getCurrencySymbol())+"</td>"
										+"<td>"+ (bl3?"<a href='Cust_EditCreditLimit.jsp?_durl=1&ID="+rs.getString("ID")+"' title=\""+ApplicationHelper.localize(session,"Edit Credit Limit for ")+" "+ApplicationHelper.localize(session,session.getCustomerTerm())+" ID="+rs.getString("ID")+"\">"+
												(rs.getDoubleByLabel("CreditLimit")!=0?ApplicationHelper.formatCurrency(rs.getDoubleByLabel("CreditLimit"), session.getCurrencySymbol()):"set limit")+"</a>":(rs.getDoubleByLabel("CreditLimit")!=0?ApplicationHelper.formatCurrency(rs.getDoubleByLabel("CreditLimit"), session.getCurrencySymbol()):""))
										+"</td>"
										+(session.getIntSetting("PointAccuSystem")==1?
												"<td>"+ApplicationHelper.formatDecimal(rs.getDoubleByLabel("PointBal"),2)+"</td>"
												+"<td>"+ApplicationHelper.formatCurrency((((rs.getDoubleByLabel("PointBal"))/PointRate) * PointValue), session.getCurrencySymbol())+"</td>"
												+"":"")
										:"")
											
									+ "<td>"+escapeHtml(rs.getString("Address"))+"</td>"
									+ "<td>"+ApplicationHelper.formatDateField(session.dateStyle,session.getDateFormat(),rs.getString("DateReg"),"")+"</td>"
									+ "<td>"+rs.getString("UserID")+"</td>"
									+ (session.getIntSetting("CustomerAttachedToLocation")==1?"<td>"+session.getLocationName(rs.getInt("LocationID"))+"</td>":"")
									+ ""
						);
								// Custom-field cells go after the fixed cells and before the row
								// closes, one per layout column.
								if (itemHasHeaders){
									// The loop count comes from the header array, so
									// datatypeDetails must hold at least that many codes.
									n = ApplicationHelper.countColumns(headerDetail);
									for (i = 0; i < n; i++){
										String rdt = "";
										// custom field data type codes
										switch (datatypeDetails[i]){
											// Codes 1, 3, 4 and 6 go through number and date
											// formatters. Code 2 renders a check for "1" and a
											// cross otherwise. Code 5 has three states, "1", "0"
											// and anything else. Any other code falls to escaped
											// text.
											case "1": 
												rdt = ApplicationHelper.formatDecimal(rs.getDoubleByLabel(headerDetail[i]),2); break;
											case "3":  
												rdt = ApplicationHelper.formatDateField(session.dateStyle, session.getDateFormat(), rs.getString(headerDetail[i]), ""); break;
											case "6":
												rdt = ApplicationHelper.formatCodeValue(session.dateStyle, rs.getString(headerDetail[i])); break;
											case "4":
												rdt = ApplicationHelper.formatDateShort(session.dateStyle,session.getDateFormat(), rs.getString(headerDetail[i])); break;
											case "2": 
												rdt = "1".equals(rs.getString(headerDetail[i]))?"<i class=\"taskicon fa fa-check \" alt=\"1\" />":"<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />"; break;
											case "5": 
												rdt = rs.getString(headerDetail[i]);
												rdt = "1".equals(rdt)?"<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />":("0".equals(rdt)?"<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />":"<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />");
												break;
											default: rdt = escapeHtml(rs.getString(headerDetail[i])); break;
										}
										// Each cell carries its column label and type code as
										// attributes next to the rendered value.
										ApplicationHelper.appendHtml( sbBuffer, "<td header=\""+headerDetail[i]+"\" type=\""+datatypeDetails[i]+"\" >"+rdt+"</td>");
									}
								}ApplicationHelper.appendHtml( sbBuffer, "</tr>");
					}
					
					// Each customer becomes one Result element with all fields as attributes. The
					// Address attribute joins Address, State_Region and Country with spaces. The
					// financial attributes appear only with bl6.
					if (rpMode == 2){
						
						
						// SDiscount is "0" only when both SDiscount and IADiscount are blank; if
						// either has a value it is "1".
						ApplicationHelper.appendHtml( sbBuffer,  "<Result "
								+ "SN=\""+RecordCount+"\" "
								+ "ID=\""+rs.getString("ID")+"\" "
								+ "LocationID=\""+rs.getString("LocationID")+"\" "
								+ "Status=\""+rs.getString("Status")+"\" "
								+ "CustName=\""+escapeHtml(rs.getString("CustName"))+"\" "
								+ "CompanyName=\""+escapeHtml(rs.getString("CompanyName"))+"\" "
								+ "MobileNumber=\""+escapeHtml(rs.getString("MobileNumber"))+"\" "
								+ "Email=\""+escapeHtml(rs.getString("Email"))+"\" "
								+ "Address=\""+escapeHtml(rs.getString("Address")) +" "
								+ escapeHtml(rs.getString("State_Region")) +" "
								+ escapeHtml(rs.getString("Country")) +"\" "+(bl6?
										"LastTransDate=\""+ApplicationHelper.formatDateField(session.dateStyle,session.getDateFormat(),rs.getString("LastTransDate"),"")+"\" "
										+"CurrentBal=\""+ApplicationHelper.formatDecimal((rs.getDoubleByLabel("CurrentBal")),2)+"\" "
										+"CreditLimit=\""+ApplicationHelper.formatAmount(rs.getDoubleByLabel("CreditLimit"))+"\" "
										+"":"")
								+ "DateReg=\""+ApplicationHelper.formatDateTime(session.dateStyle,session.getDateFormat(),rs.getString("DateReg"))+"\" "
								+ "UserID=\""+rs.getString("UserID")+"\" "
								+ "PointBal=\""+ApplicationHelper.formatDecimal(rs.getDoubleByLabel("PointBal"), 2)+"\" "
								+ "SDiscount=\""+((ApplicationHelper.isBlank(rs.getString("SDiscount")) && ApplicationHelper.isBlank(rs.getString("IADiscount")))? "0" : "1")+"\" "
								+ "\t\t\t\t\t"+
								"Currency=\" "+session.getCurrencySymbol()+"\" "+
								"class=\""+currentbalancecolor+"\" "+
								"\t\t\t\t"+
								">\t");
						
						// Unlike the HTML branch, codes 2 and 5 and unknown codes pass the raw
						// value through here. Every value is escaped once when the AFD element is
						// written.
						if (itemHasHeaders){
							n = ApplicationHelper.countColumns(headerDetail);
							for (i = 0; i < n; i++){
								String rdt = "";
								switch (datatypeDetails[i]){
								
									case "1": 
										rdt = ApplicationHelper.formatDecimal(rs.getDoubleByLabel(headerDetail[i]),2); break;
									case "3":  
										rdt = ApplicationHelper.formatDateField(session.dateStyle, session.getDateFormat(), rs.getString(headerDetail[i]), ""); break;
									case "6":
										rdt = ApplicationHelper.formatCodeValue(session.dateStyle, rs.getString(headerDetail[i])); break;
									case "4":
										rdt = ApplicationHelper.formatDateShort(session.dateStyle,session.getDateFormat(), rs.getString(headerDetail[i])); break;
									case "2": 
										rdt = rs.getString(headerDetail[i]); break;
									case "5": 
										rdt = rs.getString(headerDetail[i]); break;
									default: rdt = rs.getString(headerDetail[i]); break;
								}
								ApplicationHelper.appendHtml( sbBuffer, "<AFD dt=\""+datatypeDetails[i]+"\">"+
													escapeHtml(rdt)+"</AFD>");
							}
						}ApplicationHelper.appendHtml( sbBuffer, "</Result>\t");
						
					}
					// Every record except the first is prefixed with a comma. Three rows therefore
					// give "{...},{...},{...}" inside the records array.
					if (rpMode == 3) {
						ApplicationHelper.appendHtml( sbBuffer,   ""+(RecordCount==1?"":",")+"{"
								+ "\"SN\":\""+(RecordCount)+"\" "
								+ ",\"ID\":\""+rs.getString("ID")+"\" "
								+ ",\"LocationID\":\""+rs.getString("LocationID")+"\" "
								+ ",\"Status\":\""+rs.getString("Status")+"\" "
								+ ",\"Sex\":\""+rs.getString("Sex")+"\" "
								+ ",\"Title\":\""+ApplicationHelper.escapeValue(rs.getString("Title"))+"\" "
								+ ",\"FirstName\":\""+ApplicationHelper.escapeValue(rs.getString("FirstName"))+"\" "
								+ ",\"MiddleName\":\""+ApplicationHelper.escapeValue(rs.getString("MiddleName"))+"\" "
								+ ",\"LastName\":\""+ApplicationHelper.escapeValue(rs.getString("LastName"))+"\" "
								+ ",\"CompanyName\":\""+ApplicationHelper.escapeValue(rs.getString("CompanyName"))+"\" "
								+ ",\"MobileNumber\":\""+ApplicationHelper.escapeJson(rs.getString("MobileNumber"))+"\" "
								+ ",\"PhoneNumber\":\""+ApplicationHelper.escapeJson(rs.getString("PhoneNumber"))+"\" "
								+ ",\"Email\":\""+ApplicationHelper.escapeJson(rs.getString("Email"))+"\" "
								+ ",\"Website\":\""+ApplicationHelper.escapeJson(rs.getString("Website"))+"\" "
								+ ",\"Address\":\""+ApplicationHelper.escapeValue(rs.getString("Address"))+"\" "
								+ ",\"State_Region\":\""+ApplicationHelper.escapeValue(rs.getString("State_Region"))+"\" "
								+ ",\"Country\":\""+ApplicationHelper.escapeJson(rs.getString("Country"))+"\" "+(bl6?
										",\"LastTransDate\":\""+ApplicationHelper.formatDateField(session.dateStyle,session.getDateFormat(),rs.getString("LastTransDate"),"")+"\" "
										+",\"CurrentBal\":\""+ApplicationHelper.formatDecimal((rs.getDoubleByLabel("CurrentBal")),2)+"\" "
										+",\"CreditLimit\":\""+ApplicationHelper.formatAmount(rs.getDoubleByLabel("CreditLimit"))+"\" "
										
										:"")
								+ ",\"DateOfBirth\":\""+rs.getString("DateOfBirth") +"\" "
								+ ",\"DateReg\":\""+ApplicationHelper.formatDateTime(session.dateStyle,session.getDateFormat(),rs.getString("DateReg"))+"\" "
								+ ",\"UserID\":\""+rs.getString("UserID")+"\" "
								+ ",\"PointBal\":\""+ApplicationHelper.formatDecimal(rs.getDoubleByLabel("PointBal"), 2)+"\" "
								
								+ ",\"Photo\":\""+rs.getString("Photo")+"\" "
								
								+ "");
						
						// Custom fields become extra keys named by their column label. Both the
						// key and the formatted value go through escapeValue.
						if (itemHasHeaders){
							n = ApplicationHelper.countColumns(headerDetail);
							for (i = 0; i < n; i++){
								String rdt = "";
								switch (datatypeDetails[i]){
								
									case "1": 
										rdt = ApplicationHelper.formatDecimal(rs.getDoubleByLabel(headerDetail[i]),2); break;
									case "3":  
										rdt = ApplicationHelper.formatDateField(session.dateStyle, session.getDateFormat(), rs.getString(headerDetail[i]), ""); break;
									case "6":
										rdt = ApplicationHelper.formatCodeValue(session.dateStyle, rs.getString(headerDetail[i])); break;
									case "4":
										rdt = ApplicationHelper.formatDateShort(session.dateStyle,session.getDateFormat(), rs.getString(headerDetail[i])); break;
									case "2": 
										rdt = rs.getString(headerDetail[i]); break;
									case "5": 
										rdt = rs.getString(headerDetail[i]); break;
									default: rdt = rs.getString(headerDetail[i]); break;
								}
								ApplicationHelper.appendHtml( sbBuffer, ",\""+ApplicationHelper.escapeValue(headerDetail[i]) + "\" :\"" + ApplicationHelper.escapeValue(rdt) + "\" ");
							}
						}
						ApplicationHelper.appendHtml( sbBuffer, "}");
					} 
					
				}
					//end while
				
				if (rpMode == 1){
					// Closes the table and adds the page navigation, then the totals block. The
					// record total shown is RecordCount, the number of rows on this page.
					ApplicationHelper.appendHtml( sbBuffer, "</tbody></table></div>");
					
					ApplicationHelper.appendHtml( sbBuffer, ApplicationHelper.pageNavHtml(session, db, queryParts, cond3));
					
					ApplicationHelper.appendHtml(sbBuffer, ApplicationHelper.buildTotalsHeader(session, queryParts, 
								ApplicationHelper.localize(session, "Total")+" "+ApplicationHelper.localize(session, "Records"), ApplicationHelper.formatAmount(RecordCount)));
					
					// Debit and credit totals are shown only to users with bl6, and each only when
					// it is non-zero.
					if(bl6){
					
						if(totalDebit!=0)			
							ApplicationHelper.appendHtml(sbBuffer, ApplicationHelper.buildTotalsRow(session,
											ApplicationHelper.localize(session, "Total")+" "+ApplicationHelper.localize(session, "Debit"),
											ApplicationHelper.formatCurrency(totalDebit, session.getCurrencySymbol())));			
						
						if(totalCredit!=0)			
							ApplicationHelper.appendHtml(sbBuffer, ApplicationHelper.buildTotalsRow(session,
											ApplicationHelper.localize(session, "Total")+" "+ApplicationHelper.localize(session, "Credit"),
											ApplicationHelper.formatCurrency(totalCredit, session.getCurrencySymbol())));			
						
						
						// The points totals appear only with bl6 and the points system on, each
						// skipped when zero.
						if (session.getIntSetting("PointAccuSystem")==1){
							if(TotalPoints!=0)			
								ApplicationHelper.appendHtml(sbBuffer, ApplicationHelper.buildTotalsRow(session,
										ApplicationHelper.localize(session, "Total")+" "+ApplicationHelper.localize(session, "Points Balance"),
												ApplicationHelper.formatAmount(TotalPoints)));
							if(TotalPointsValue!=0)			
								ApplicationHelper.appendHtml(sbBuffer, ApplicationHelper.buildTotalsRow(session,
										ApplicationHelper.localize(session, "Total")+" "+ApplicationHelper.localize(session, "Points Value"),
												ApplicationHelper.formatCurrency(TotalPointsValue,session.getCurrencySymbol())));
						}
					}
				
					// The bulk forms appear only for writable sessions with at least one listed
					// row. Both forms post the same "-1"-prefixed ID list in a hidden textarea,
					// with To set to SELECTEDCUSTOMERS.
					if (!session.readOnly){
						if (customerids.length()>2){
							 
							ApplicationHelper.appendHtml( sbBuffer,  
									"<form targetcontainer=\"1\" method=\"post\" action=\"User_SMS.jsp\" dataType=\"html\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">" +
									"<input type=\"hidden\" name=\"To\" value=\"SELECTEDCUSTOMERS\" />"+
									"<textarea  name=\"IDS\" style=\"display:none\" >"+(customerids)+"</textarea>"+
									"<input type=\"submit\" value=\"SEND SMS TO THESE RECORDS \" class=\"btn btn-primary\" />"+
									"             </form>"			+
									"             <form targetcontainer=\"1\" method=\"post\" dataType=\"html\" action=\"User_Mail.jsp\" class=\"noformupdatedcheck selected_record_form hideonprint\" style=\"display:inline;\">" +
									"<input type=\"hidden\" name=\"To\" value=\"SELECTEDCUSTOMERS\" />"	+							
									"<textarea  name=\"IDS\" style=\"display:none\" >"+(customerids)+"</textarea>"+
									"<input type=\"submit\" value=\"SEND EMAIL TO THESE RECORDS\" class=\"btn btn-primary\" />"+
									"             </form>");
						}
					}
				}
				
	
				// Unlike the HTML totals, the XML debit and credit totals are written even when
				// zero, prefixed by the currency symbol. The record total is always present. This
				// block also closes the root element opened before the loop.
				if (rpMode == 2){
					ApplicationHelper.appendHtml( sbBuffer, 
							"<Totals Name=\"Total "+session.getCustomerTerm()+"s\" Value=\""+ApplicationHelper.formatAmount(RecordCount)+"\"/>"
							+(bl6?("<Totals Name=\"Total Debit\" Value=\""+session.getCurrencySymbol()+" "+ApplicationHelper.formatDecimal(totalDebit, 2)+"\"/>"
								+ "<Totals Name=\"Total Credit\" Value=\""+session.getCurrencySymbol()+" "+ApplicationHelper.formatDecimal(totalCredit,2)+"\"/>"):"")
							+"</data>");
				}
				
				// Closes the records array and the root object, and reports the page's row count
				// as a string.
				if (rpMode == 3){
					ApplicationHelper.appendHtml( sbBuffer, 
							"],\"recordcount\":\""+RecordCount+"\" "+
							"}");
								}
				rs.close();
								
				break;//end view report
				
			// Modes 4 and 5 leave the buffer empty but still reach renderPage with their rpMode.
			case 4:
			case 5:
				break;
				
				
			// Builds the search form whose field names match the parameters read in modes 1 to 3.
			default:
				ApplicationHelper.appendSearchBox( sbBuffer,  session,  elementObject);
				
					// Java switch cases share one scope, so the variable declared in the first
					// case group is visible here. It must be assigned before it is read, which
					// this line does.
					itemHasHeaders = ApplicationHelper.isAnyCustFieldFlagged(22, null,  request,    sbBuffer,   session,  db);
						
					// With custom fields present, the form splits into two columns: the standard
					// filters go left and the custom-field inputs right.
					if ( itemHasHeaders){
						ApplicationHelper.appendHtml( sbBuffer,  
								"<div class=\"col-xs-12\">"
								+ "<div class='addfieldsearchdivs col-sm-6 hideonprint'>");
					}
					
					if (session.getIntSetting("CustomerAttachedToLocation")==1)
						ApplicationHelper.appendLocationFilter(sbBuffer, session,session.getLocationId()+"",null,"");
					
					ApplicationHelper.appendSearchField(sbBuffer,  session,  "ID",ApplicationHelper.localize(session, session.getCustomerTerm())+"-ID"); 
					
					// Enabled is preselected when HideDisabledRecordsinViews is 1. The values "1",
					// "0" and "" map directly to the Status condition.
					ApplicationHelper.appendLabeledSelect(sbBuffer, session, ApplicationHelper.localize(session, "Status"), "<select class=\"form-control\" name=\"Status\">"
							+"<option value=\"\">"+ApplicationHelper.localize(session, "Any")+"</option>"
							+"<option value=\"1\" "+(session.getIntSetting("HideDisabledRecordsinViews")==1?"selected":"")
								+" >"+ApplicationHelper.localize(session, "Enabled")+"</option>"
							+"<option value=\"0\" >"+ApplicationHelper.localize(session, "Disabled")+"</option>"
							+"</select>"	+"");
					
					// The values -1, 0 and 1 produce the "<0", no, and ">0" balance conditions in
					// the query branch.
					ApplicationHelper.appendLabeledSelect(sbBuffer, session, ApplicationHelper.localize(session, "Current Balance"), "<select class=\"form-control\"  name=\"CurrentBal\"  >"
							+"<option value='0'>"+ApplicationHelper.localize(session, "Any")+"</option>"
							+"<option value='-1' >"+ApplicationHelper.localize(session, "Debtors")+"</option>"
							+"<option value='1' >"+ApplicationHelper.localize(session, "Creditors")+"</option>"+"</select> ");
					
					// The discount-level filter appears only when discount price levels are
					// allowed. Its options come from the customer_dlevel table.
					if (session.getIntSetting("AllowDiscountPriceLevels") == 1){
						ApplicationHelper.appendFilterLabel(sbBuffer,  session,  ApplicationHelper.localize(session, "Price Discount Level"));
							
			        ApplicationHelper.appendHtml( sbBuffer,  
								"    <select class=\"form-control\" name=\"PriceDiscountLevel\" >"
								+"<option value=\"\">"+ApplicationHelper.localize(session, "Any")+"</option>"
						);
					
		        	// This reuses the result variable declared in the first case group of the same
		        	// switch. Each option also carries the level's percentage as a pcent
		        	// attribute.
		        	rs = db.query("select * from `customer_dlevel`");
					while (rs.next()) {
						ApplicationHelper.appendHtml( sbBuffer,  "<option pcent=\""+rs.getString("PercentDiscount")+"\" value=\""+rs.getString("ID")+"\">" + escapeHtml(rs.getString("Name")) + "</option>");
					}
					rs.close();
					ApplicationHelper.appendHtml( sbBuffer,  "    </select> \t");
	
					ApplicationHelper.appendFilterEnd(sbBuffer, session);
				}
					
					ApplicationHelper.appendSearchField(sbBuffer,  session,  "CustName",ApplicationHelper.localize(session, session.getCustomerNameLabel()));
					// The company-name field appears only with the same setting that shows the
					// company column.
					if (session.getIntSetting("CustomerCoyNameUse")==1)
						ApplicationHelper.appendSearchField(sbBuffer,  session,  "CompanyName",ApplicationHelper.localize(session, session.getCompanyNameLabel()));
					
					ApplicationHelper.appendSearchField(sbBuffer,  session,  "MobileNumber",ApplicationHelper.localize(session, "Mobile Number"));
					ApplicationHelper.appendSearchField(sbBuffer,  session,  "Email",ApplicationHelper.localize(session, "Email"));
					ApplicationHelper.appendSearchField(sbBuffer,  session,  "Address",ApplicationHelper.localize(session, "Address"));
					ApplicationHelper.appendSearchField(sbBuffer,  session,  "State_Region",ApplicationHelper.localize(session, "State/Region"));
					ApplicationHelper.appendSearchField(sbBuffer,  session,  "Website",ApplicationHelper.localize(session, session.getWebsiteLabel()));
					
					ApplicationHelper.appendLabeledSelect(sbBuffer, session, ApplicationHelper.localize(session, "Gender"), "    <select name=\"Sex\" class=\"form-control\">"
							+"<option value=\"\">"+ApplicationHelper.localize(session, "Any")+"</option>"
							+"<option value=\"M\">"+ApplicationHelper.localize(session, "Male")+"</option>"
							+"<option value=\"F\">"+ApplicationHelper.localize(session, "Female")+"</option>"
							+"    </select>"+" \t");
					
					// Without privilege 80, whatever is picked here is overridden by the user's
					// own id in the query branch.
					ApplicationHelper.appendUserPicker(  sbBuffer,   session,   "userpicker",  "UserID",  ApplicationHelper.localize(session, "Registered By")+"("+ApplicationHelper.localize(session, session.getUserLabel())+"-ID)");
					// DateObject is read again so a form rendered with a chosen date column shows
					// the date-range block already open.
					DateObject = ApplicationHelper.isPresent(ApplicationHelper.getParameter(request, "DateObject")) ? ApplicationHelper.getStringParameter(request, "DateObject") : "";
					// Choosing None sends an empty DateObject, which clears the start and stop
					// dates in the query branch. The other two radios show the date-range div by
					// its prefixed id.
					ApplicationHelper.appendLabeledSelect(sbBuffer, session ,ApplicationHelper.localize(session, "Date") +" "+ ApplicationHelper.localize(session, "parameter") +" "+ApplicationHelper.localize(session, "to") +" "+ ApplicationHelper.localize(session, "use"), "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"\" onclick=\"$('#"+elementObject+"dateparameter').hide('slow')\"/>None &nbsp;&nbsp;"+
										 
										 "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateReg\" onclick=\"$('#"+elementObject+"dateparameter').show('slow')\"   />Date Registered &nbsp;&nbsp;"+
										 "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"LastTransDate\" onclick=\"$('#"+elementObject+"dateparameter').show('slow')\"  />Last Transaction Date \n");
					
					// The div starts hidden only when no date column was submitted.
					ApplicationHelper.appendHtml( sbBuffer, "    <div id=\""+elementObject+"dateparameter\" style=\"" );
					if (ApplicationHelper.isBlank(DateObject))
						ApplicationHelper.appendHtml( sbBuffer, "display:none");
					ApplicationHelper.appendHtml( sbBuffer, "\">   \n");
					ApplicationHelper.appendDateFilterOptions(sbBuffer, session);
					ApplicationHelper.appendHtml( sbBuffer, "</div>");
					
					// Closes the left column, then renders the custom-field inputs in the right
					// column.
					if ( itemHasHeaders){
						ApplicationHelper.appendHtml( sbBuffer, "</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
						ApplicationHelper.renderCustomFields(2, null,  request,    sbBuffer,  session,  db);
						ApplicationHelper.appendHtml( sbBuffer, "</div></div>");
					}
					
					ApplicationHelper.appendFilterScript(sbBuffer, session, elementObject);
		
					break;
		}
		
		// Every branch ends here, so the title and rpMode reach renderPage whether or not the
		// buffer holds anything.
		ApplicationHelper.renderPage( request,  response,  db,  session,  ApplicationHelper.localize(session, "View")+" "+session.getCustomerTerm()+"s",  sbBuffer,rpMode);  
		
	}

	// Replaces &, <, >, the double quote and the single quote with their entities, and copies
	// every other character. For example, O'Neil & <Co> becomes O&#39;Neil &amp; &lt;Co&gt;. The
	// single quote matters for values placed inside the single-quoted href attributes of the SMS
	// and mail links. A null input returns null, which Java string concatenation prints as the
	// text "null".
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c); break;
			}
		}
		return out.toString();
	}

	// Returns the same name the servlet is registered under.
	@Override
	public String getServletInfo() {return "Cust_View";}
}
