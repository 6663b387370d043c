/*
 * Sends personalized SMS by replacing {field} placeholders in one message body with values from
 * each row of a data source: either a saved custom query or an uploaded CSV copied into a
 * temporary table. renderPage checks access and SMS settings, then dispatches on the "action"
 * parameter. Action 1 records or loads the source (uploadCsv), 3 previews it and shows the compose
 * form (showDatasource, then renderSendForm), 2 merges and sends or schedules (sendMergedSms), and
 * anything else shows the source picker (renderForm). The session values "tempmergetable" and
 * "tempmergetabledesc" carry the chosen source between these requests. Merged messages go to a
 * BackgroundSmsTask, while scheduled custom-query sends are stored as an smsschedules row instead.
 */
package unnamed;

import com.csvreader.CsvReader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uploads larger than 2 MB are buffered to disk, a single file may be at most 10 MB, and the whole
 * multipart request at most 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, maxFileSize = 1024 * 1024 * 10, maxRequestSize = 1024 * 1024 * 50)
@WebServlet(name = "User_SMS_Merged", urlPatterns = {"/User_SMS_Merged", "/User_SMS_Merged.jsp"})
public class SmsMergeServlet extends ApplicationServlet {
	
	
	// Final step (action 2): builds the list of (mobile, merged text) pairs and either submits
	// them in the background or stores a schedule. ToType 0 takes each row's number from the
	// column named by ToField; any other value sends every row to the text in To. DataSourceOption
	// 0 treats table as a custom-query module path, and 1 treats it as a CSV temp table. Any
	// exception is recorded as a session error, and the datasource page is rendered again so the
	// user can retry.
	protected void sendMergedSms(String table,int DataSourceOption,String description, 
	HttpServletRequest request,StringBuilder out,BufferedResponse buffer,DbConnection conn,UserSession userlog){
		try{
			  int tt=ApplicationHelper.getIntParam(request,"ToType");
			  String tf=ApplicationHelper.getStringParam(request,"ToField");
			  String to=ApplicationHelper.getStringParam(request,"To");
			 
			  String body=ApplicationHelper.getRawParameter(request,"body");
			  
			  // When no SMSSender is stored in the session, a fallback is built from the display
			  // name with its spaces removed and is passed to checkSender.
			  String sender=userlog.getValue("SMSSender");
			  if(sender.isEmpty()){					   
				  sender=userlog.getDisplayName().replace(" ", "");
				  ApplicationHelper.checkSender(sender,0,11);
			   }
			   body=ApplicationHelper.normalizeBody(body);
			   // The recipient check runs before the body check, so a form missing both reports
			   // only the recipient error.
			   if(ApplicationHelper.isBlank(to) && ApplicationHelper.isBlank(tf)){
			      throw new ValidationException("Field for Mobile Numbers not selected");
			   }else if(ApplicationHelper.isBlank(body) ){
			     throw new ValidationException("Message Body not provided");
			   }
			   // The values come from the Schedule Option select in renderSendForm: 0 sends now, 1
			   // sends once at a date/time, and 2 sends at a repeating frequency.
			   int schedule=ApplicationHelper.getIntParam(request,"scheduled");
			   
			   // Collects one HTML heading per rejected number; it is appended to the page only
			   // after the alerts, at the end of the method.
			   StringBuilder ch_stat=new StringBuilder();
				
				String mobile;
				// Each entry pairs a mobile number (as the key) with the fully merged text for
				// that row.
				ArrayList<ColumnDef> messages=new ArrayList<ColumnDef>();
				
			   if(DataSourceOption==0){
			      String dt,min,hou,day,wed,mon;
			      // Scheduling needs both a nonzero schedule choice and the SMSScheduleEnabled
			      // user setting; if either is missing, the query runs and messages are sent now.
			      if(schedule != 0 && userlog.getIntSetting("SMSScheduleEnabled")!=0){
							
						// Only the recipient source chosen by ToType is kept: field mode clears To
						// and list mode clears ToField, so the stored schedule carries just one of
						// them.
						if(tt==0){
							to="";
						}else{
							tf="";
						}
						
						mobile="";
						// Every schedule column starts as the SQL literal NULL. A one-time
						// schedule therefore leaves the five frequency columns NULL, and a
						// frequency schedule leaves ScheduleDateTime NULL.
						dt="NULL";
						min="NULL";
						hou="NULL";
						day="NULL";
						wed="NULL";
						mon="NULL";
						String scheduleDescription;
						if(schedule==1){
						
						 scheduleDescription=ApplicationHelper.getStringParam(request,"ST_Description");
						 
						 dt=ApplicationHelper.getDateTimeParam(request,userlog,"ScheduleDateTime");
						 if(ApplicationHelper.isBlank(dt)){
							 throw new ValidationException("Schedule Date/Time not specified");
						 }
						 // The value is wrapped in a TimeStamp(...) SQL expression, so it is
						 // written into the insert unquoted.
						 dt = " TimeStamp('"+dt+"') ";
						}else{
						  scheduleDescription=ApplicationHelper.getStringParam(request,"SF_Description");
						 
							// Each frequency field joins its selected options with commas. No
							// selection becomes '*'. A mix that includes "*" has the "*," pieces
							// removed: Hour[] = {"*", "0,12"} joins to "*,0,12" and is stored as
							// '0,12'. A lone "*" stays as '*'.
							String v=ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParameterValues(request, "Minute[]")));
							if(ApplicationHelper.isBlank(v))
							{
								min="'*'";
							}else if(!v.equals("*") && v.contains("*")){
								min="'"+v.replace("*,","")+"'";
							}else{
								min="'"+v+"'";
							}
							 v=ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParameterValues(request, "Hour[]")));
							if(ApplicationHelper.isBlank(v))
							{
								hou="'*'";
							}else if(!v.equals("*") && v.contains("*")){
								hou="'"+v.replace("*,","")+"'";
							}else{
								hou="'"+v+"'";
							}
							 v=ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParameterValues(request, "Day[]")));
							if(ApplicationHelper.isBlank(v))
							{
								day="'*'";
							}else if(!v.equals("*") && v.contains("*")){
								day="'"+v.replace("*,","")+"'";
							}else{
								day="'"+v+"'";
							}
							 v=ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParameterValues(request, "Weekday[]")));
							if(ApplicationHelper.isBlank(v))
							{
								wed="'*'";
							}else if(!v.equals("*") && v.contains("*")){
								wed="'"+v.replace("*,","")+"'";
							}else{
								wed="'"+v+"'";
							}
							 v=ApplicationHelper.escapeSql(ApplicationHelper.joinValues(",", ApplicationHelper.getParameterValues(request, "Month[]")));
							if(ApplicationHelper.isBlank(v))
							{
								mon="'*'";
							}else if(!v.equals("*") && v.contains("*")){
								mon="'"+v.replace("*,","")+"'";
							}else{
								mon="'"+v+"'";
							}
						}
					
					// The next line reads the CoreSQL request attribute, so this call must run
					// first; table here is the ModulePath chosen in renderForm.
					ApplicationHelper.initRequestContext(request, buffer, conn,  "/"+table );
					String ss=(String)request.getAttribute("CoreSQL");	
					
							  // The body is stored as typed, with its {field} placeholders,
							  // together with the query text in CustomQuery. The description
							  // becomes "scheduleDescription (description)", for example "Weekly
							  // (Uploaded Data)".
							  conn.execute("insert into `smsschedules` set  `ID`=null  "
							  +",`UserID`="+userlog.getUserId()+"  "
							  +",`Description`='"+ApplicationHelper.escapeSql(scheduleDescription)+" ("+ApplicationHelper.escapeSql(description)+")'"
							  +"  ,`ScheduleDateTime`="+dt
							  +"  ,`Min`="+min
							  +"  ,`Hou`="+hou
							  +"  ,`Day`="+day
							  +"  ,`WeD`="+wed
							  +"  ,`Mon`="+mon
							  +"  ,`To`='"+ApplicationHelper.escapeSql(to)+"'"
							  +"  ,`Message`='"+ApplicationHelper.escapeSql(body)+"'"
							  +"  ,`ToField`='"+ApplicationHelper.escapeSql(tf)+"'"
							  +"  ,`CustomQuery`='"+ApplicationHelper.escapeQuery(ss)+"'"
							  );
				
				}else{
					// Prepares the CoreSQL and Fields request attributes that are read right after
					// this call.
					ApplicationHelper.initRequestContext(request, buffer, conn,  "/"+table );
					String ss=(String)request.getAttribute("CoreSQL");
					
					// Column j of the result set is paired with entry j-1 of Fields, so this list
					// must give the query's columns in result order.
					List<ColumnDef> _cusQueryfields = (List<ColumnDef>)request.getAttribute("Fields");
					int ttc=_cusQueryfields.size();
					
					// The stored query is run once, and each result row yields at most one
					// message.
					QueryResult rset = conn.query(ss);
					while(rset.next()){
						mobile="";
						// In field mode ToField names a result column; in list mode the whole To
						// text is used as the number for every row.
						if(tt==0){
								 mobile=rset.getString(tf);
						}else{
							mobile=to;
						}	 
						  
							  // A number that fails isValidNumber is reported in ch_stat and its
							  // row is skipped, so no message is queued for it.
							  if(ApplicationHelper.isValidNumber(mobile)){
								  
								  String   data=body;
								   
								  // replace each {field} placeholder with the row's value
								  for(int j=1;j<= ttc;j++){
								   
									String column=_cusQueryfields.get(j-1).key;
									String value=rset.getString(j);
									// A NULL column becomes an empty string: with body "Hi
									// {Name}", Name "Ada" gives "Hi Ada", and a NULL Name gives
									// "Hi ".
									data=data.replace("{"+column+"}",  value==null?"":value);
								 
								  }
								  
									messages.add( new ColumnDef( mobile, data));
								 
							  }else{
								 // String.valueOf turns a null number into the text "null" before
								 // it is escaped into the heading.
								 ch_stat.append("<h3>"+ApplicationHelper.escapeHtmlAttr(String.valueOf(mobile))+" is an invalid number</h3>");
							  }
						}
						rset.releaseAll();
				}
			   }
			   else{
							// Only a backtick-quoted temp_ name made by uploadCsv is accepted,
							// because this table is read with select * and then dropped below.
							if(!isTempTable(table)){
								throw new ValidationException("Invalid datasource");
							}
							// select * also returns the generated __ID column, so a {__ID}
							// placeholder is replaced as well.
							QueryResult rset =conn.query(" select *  from "+table );
							ResultSetMetaData metaData=rset.getMetaData();	
							int ttc=metaData.getColumnCount();
							  while(rset.next()){
								  mobile="";
								  if(tt==0){
										 mobile=rset.getString(tf);
								  }else{
									  mobile=to;
								  }
								  if(ApplicationHelper.isValidNumber(mobile)){
										  String  data=body;					   
										  for(int j=1;j<= ttc;j++){									   
										// Placeholders use the temp table's column names, which
										// are the CSV header names with spaces changed to
										// underscores, or Column_1, Column_2 and so on.
										String column=metaData.getColumnName(j);
										String value=rset.getString(j);
										data=data.replace("{"+column+"}",  value);						 
									 }					
									   messages.add(  new ColumnDef( mobile, data));  
								  }else{
									  ch_stat.append("<h3>"+ApplicationHelper.escapeHtmlAttr(String.valueOf(mobile))+" is an invalid number</h3>");
								  }
							  }	
								rset.releaseAll();
								// The temp table is dropped once its rows are read, so an uploaded
								// CSV serves a single send; the session keys pointing to it are
								// cleared below.
								conn.update(" drop table "+table);
			   }    
			
					// Messages are handed off only when at least one row produced a valid number;
					// the user sees the count, not the delivery result.
					if(messages.size() >  0){	
						
						 ApplicationHelper.submitTask(new BackgroundSmsTask(this, userlog, messages));
					  
					  userlog.addMessage("Total of: "+messages.size()+" merged sms  is been processed/sent on the background ");
					  
					}else{
						 // A scheduled custom-query send queues nothing here, so an empty list
						 // counts as success when a schedule was chosen.
						 if(schedule > 0){
								userlog.addMessage("Merged sms scheduled");
						 }else{
						   userlog.addError("No merged sms was sent");
						 }
					}
					 		  
					// The session source is cleared so the next request without an action shows
					// the source picker instead of resuming this source.
					userlog.setValue("tempmergetable", "");
					userlog.setValue("tempmergetabledesc", "");
				 ApplicationHelper.appendReply(out, userlog, null);
				
						renderConnectionNotice(request,out,conn,userlog);
		  
		  ApplicationHelper.appendAlerts(out, userlog);
		   ApplicationHelper.appendBuilder(out, ch_stat);		
			
		}
		catch(Exception ee){
			ee.printStackTrace(System.out);
			userlog.addError(ee.getMessage());
			
			// On failure the compose page is shown again with the same source, so the user can
			// correct the input and resend.
			showDatasource(table,DataSourceOption,description,request,out,buffer,conn,userlog);
		}
	
	}
	
	
	
	// First step: a form posting action=1 with a radio choice between a custom query and a CSV
	// upload. The radio buttons toggle the two divs that share the datasourcedivs class. Choosing
	// a query copies its visible text into the hidden Description input just before the select.
	protected void renderForm(HttpServletRequest request,StringBuilder out,BufferedResponse buffer,DbConnection conn,UserSession userlog)
	{
		renderConnectionNotice(request,out,conn,userlog);
		ApplicationHelper.appendAlerts(out, userlog);
		String formId=ApplicationHelper.getScriptName(request);
		
		// The hidden Description input defaults to "Uploaded Data" and is submitted even when its
		// div is hidden, so a CSV upload arrives with that description.
		ApplicationHelper.appendRaw(out, ("    <form    action=\""+ApplicationHelper.escapeHtmlAttr(ApplicationHelper.getRequestPath(request))+"\" enctype=\"multipart/form-data\"  method=\"post\" "
		 +"   rpMode=\"4\"  id=\""+formId+"regeditform\" targetcontainer=\"1\" >"   
              								+"<input type=\"hidden\" name=\"action\" value=\"1\" />"
              									+"<p>Datasource Option: "              							
              								+"<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"0\" checked onchange=\"$('."+formId+"datasourcedivs').toggle()\">Custom Queries &nbsp;&nbsp;&nbsp;&nbsp;"
              								+"<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"1\" onchange=\"$('."+formId+"datasourcedivs').toggle()\">CSV File Upload "
              						+"</p>"
			
		 			+"<div  class=\""+formId+"datasourcedivs cquery \" >"			
              		+"<p>Select Custom Query to use:\n"
					+"<input  type=\"hidden\" name=\"Description\" value=\"Uploaded Data\" />"
					+"<select name=\"ModulePath\" onchange=\"$(this).prev().val(this.options[this.selectedIndex].text)\" >"
					+"<option value=\"\" ></option>"));
			
			 // Lists the user's queries from both tables. customquery rows keep their own DS and
			 // ModulePath as Mode 0; customquery_m rows get DS '-1' and the module path
			 // DataQueryBaseM as Mode 1.
			 QueryResult rset1=conn.query("SELECT 0 as `Mode`,`DS`      ,`ID`,`Type`,`ModulePath`,`Description` FROM `customquery` WHERE   `UID`="+userlog.getUserId()+"   "
			  +" union SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath`,`Description` FROM `customquery_m` WHERE   `UID`="+userlog.getUserId()+" "); 			 
						while(rset1.next()){
							
							// Each option value is a module path with its query string: DS 0
							// appends with "&" and other DS values with "?". For example, a Mode 1
							// row with ID 7 gives "DataQueryBaseM?action=6&qid1=7".
							ApplicationHelper.appendRaw(out, "<option value=\""+rset1.getString("ModulePath")+(rset1.getInt("DS")==0?"&":"?")
											+"action=6&qid"+rset1.getString("Mode")+"="+rset1.getString("ID")+"\" >"
											+rset1.getString("Description")+"</option>");
						}
				    rset1.release();
			ApplicationHelper.appendRaw(out, "</select>     </p><input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
                    +"<input type=\"submit\"   class=\"btn btn-primary\" value=\"Proceed\" /></div>"
             +"<div  class=\""+formId+"datasourcedivs csvupload\" style=\"display:none\" >"
						+"    <label>Select the CSV file to use:\n"
						+"<input type=\"file\" name=\"file_csv\" >"
						+"</label>"
						
						+"<p><input name=\"rowheader\" cbig=\"1\" type=\"checkbox\" value=\"1\" /> Check if  First Row is the Header( if checked the first row of your uploaded data will be used as Header )\n"
						+"</p>"
						+"<input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
           		+"<input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" />"
             +"</div>"
             +"    </form>"
                        );
		
	}
	
	
	
	// Action 1. Option 0 only stores the chosen ModulePath and description in the session. Option
	// 1 loads the uploaded CSV into a new temp table, inserting one row per record, and stores
	// that table's name. Either way it continues to showDatasource. On any failure it resets the
	// upload state, adds the error and shows the source picker again.
	protected void uploadCsv(int DataSourceOption,String description,
		    HttpServletRequest request, StringBuilder out, BufferedResponse buffer,
		    DbConnection conn, UserSession userlog){
			    String table="";
				try{
					  if(DataSourceOption==0){
						  
						  // The module path is saved as the merge source; no query runs at this
						  // point.
						  table=ApplicationHelper.getRequestString(request,"ModulePath");
						  
						  userlog.setValue("tempmergetable",table);
						  userlog.setValue("tempmergetabledesc",description);
					  }else{
						  // Element 0 is used as the file name for the extension check and the
						  // later delete, and element 1 as the path CsvReader reads.
						  final String[] file = ApplicationHelper.getUploadedFile(request, userlog, "file_csv");
		 
			  			if (file==null) {
							throw new ValidationException ("No CSV or Excel  File Uploaded");
							} 
						  
						  String ext=file[0];
						  
						  // The last three characters must be exactly "csv": "list.csv" passes,
						  // while "list.CSV" or "list.xlsx" is rejected.
						  ext=ApplicationHelper.substringFrom(ext, ApplicationHelper.lengthOf(ext)-3);
						
								if(!ext.equals("csv")){
									throw new ValidationException ("The File is not a CSV file: "+file[0]);	
								}
								CsvReader csv = new CsvReader(file[1], ',');
								try{
								int headerRow=0;
								int rowc=0;
								
								int firstColumn=0;
								
								int  total=0;
								String[] columnNames=null;
								String[] re =null;
								
								// The first record is always read. Its values serve both as the
								// header candidate and, when there is no header, as the first data
								// row.
								csv.readRecord();
								columnNames = csv.getValues();
								if(columnNames==null){
									throw new ValidationException ("Could not process data");
								}
								// The values are cloned because columnNames is overwritten in
								// place below, while re must keep the raw first-row values for
								// insertion.
								re=columnNames.clone();
								int removed=0;
								// The first record's column count sets the table width. Later
								// records with more values are cut to this width, and shorter ones
								// are padded with empty strings.
								rowc=csv.getColumnCount();
								
								if(rowc<=0){
									throw new ValidationException ("Could not process data");
								}
								
								if(ApplicationHelper.isNotBlank(ApplicationHelper.getParameter(request,"rowheader"))){
									// headerRow becomes 1 only when the rowheader checkbox was
									// sent; otherwise the first row is treated as data.
									headerRow=ApplicationHelper.getIntParamOrZero(request,"rowheader");
								}
								
								// column names come from the header row or are generated
								for(int r=0;r<rowc;r++){
									if(headerRow==1){
										// Header names have spaces replaced with underscores, so
										// "First Name" becomes the column and placeholder
										// First_Name; without a header the names are Column_1 to
										// Column_n.
										columnNames[r]=ApplicationHelper.replaceAll(" ", "_",columnNames[r]);
									} 
									else{
										columnNames[r]="Column_"+(r+1);
									}
								}
								
								// the first row is data only when it is not the header
								if(headerRow==1){
									re=null;
								}
								
								// Any earlier source in the session is dropped first, but only
								// when it is a temp table; a stored custom-query path is simply
								// cleared.
								if(ApplicationHelper.isNotBlank(userlog.getValue("tempmergetable"))){
									if(isTempTable(userlog.getValue("tempmergetable"))){
										conn.update(" drop table "+userlog.getValue("tempmergetable"));
									}
									userlog.setValue("tempmergetable", "");
									userlog.setValue("tempmergetabledesc", "");
								}
								
								// The backtick-quoted temp_ prefix is what isTempTable checks
								// before this table is later read or dropped.
								table="`temp_"+ApplicationHelper.uniqueSuffix()+"`";
								// The table gets an auto-increment __ID primary key followed by
								// one nullable TEXT column per CSV column, quoted with
								// quoteIdentifier.
								String createSql="create table "+table+""
								+ "("
									+ "`__ID` BIGINT NOT NULL AUTO_INCREMENT ,";
							
								  for(int j=0;j<rowc;j++){
									createSql+=" "+quoteIdentifier(columnNames[j])+" TEXT NULL ,";
								  }
							
							total=conn.update(createSql+" PRIMARY KEY ( `__ID` ) ) ENGINE=INNODB");
								
						   // A negative result from conn.update is treated as failure; a CSV
						   // column named __ID would clash with the generated key.
						   if(total<= -1){
							   throw new ValidationException ("Could not create temp table ensure that the file does not have any coloumn like __ID ");
						   }
											
		// The table name is stored in the session before any rows are inserted.
		userlog.setValue("tempmergetable", table);
											
		  String columnList="";
		  // Column order here matches the order of values built for each INSERT.
		  for(int j=0;j<rowc;j++){
				  String fieldname=columnNames[j];
				 
				  if(j==0){
					 columnList+=quoteIdentifier(fieldname);
				  }
				  else if(j>0){
					 columnList+=", "+quoteIdentifier(fieldname);
				  }
		 }
		  
		  int cur=0;
	  String data="";
	 
	 // Each pass inserts the current record, then reads the next one; the loop ends when
	 // readRecord returns false. With a header and three data lines, the first pass inserts
	 // nothing and the next three insert one row each.
	 do{
		 if(re!=null){
		  data="";
		  int eval=rowc;
		  for(int j=firstColumn;j<eval;j++){
			  
			  if(j==firstColumn){
				  // An index past the end of a short record inserts an empty string, so every row
				  // has exactly rowc values.
				  data+="'"+ApplicationHelper.escapeSql(j<re.length?re[j]:"")+ "'"; 
			  }else{
				  data+=", '"+ApplicationHelper.escapeSql(j<re.length?re[j]:"")+ "'";
			  }
		  } 
		 
		// INSERT IGNORE is used, and only inserts that report an affected row are counted; the
		// count is shown to the user below.
		if(conn.update("INSERT ignore INTO "+table+" ("+columnList+") VALUES ("+data+")" )>0){
			removed++;
		}
		 }
		
				cur++;	
					re=null;
					if(csv.readRecord()){
						re = csv.getValues();
					}
		}while(re!=null);
	
	csv.close();	

(new  File(file[0])).delete();
									
									userlog.addMessage("Total records of : "+removed+" from the uploaded data has been  saved into a temp location ");
													
								ApplicationHelper.resetUploadState(userlog);
								}finally{
									// The finally block closes the reader on every path, including
									// a validation error thrown partway through the upload.
									csv.close();
								}
					  }
					  
					// Both options continue to the preview and compose page, using the new temp
					// table or the stored module path.
					showDatasource(table,DataSourceOption,description,request,out,buffer,conn,userlog);
					}
					catch(Exception ee){
						 
						ApplicationHelper.resetUploadState(userlog);
					    userlog.addError(ee.getMessage());					   
					    renderForm(request,out,buffer,conn,userlog);
					}
	}
	
	// Shows the chosen source under a "Change datasource" button (action=0), then the merge fields
	// and the compose form. For a custom query the fields come from the Fields attribute, with key
	// as the placeholder name and value as the label. For a CSV the first five temp-table rows are
	// previewed and the fields are its columns after __ID. Any error is rethrown unchecked,
	// without being caught here.
	protected void showDatasource(String table,int DataSourceOption,String description,
	HttpServletRequest request,StringBuilder out,
	BufferedResponse buffer,DbConnection conn,UserSession userlog)
	{
		try{
			 int i=0;
			 String[] elfields=null;
	     String[] eltoshow=null;
		 
		 String bodymessage="";
				
				renderConnectionNotice(request,out,conn,userlog);
				ApplicationHelper.appendAlerts(out, userlog);
				
				ApplicationHelper.appendRaw(out, "<h3> Data Source: "+ApplicationHelper.escapeHtmlAttr(description)
				+"    <form    action=\""+ApplicationHelper.escapeHtmlAttr(ApplicationHelper.getRequestPath(request))+"\"  method=\"post\"  targetcontainer=\"1\" >"   
					+"<input type=\"hidden\" name=\"action\" value=\"0\" />"
					+"<input type=\"submit\"   class=\"btn btn-primary \" value=\"Change datasource\" />"
                   +"    </form>"
				+"</h3>"
                        );
			  
			  if(DataSourceOption==0){
					// Fills the Fields request attribute for this module path; the list read next
					// depends on it.
					ApplicationHelper.initRequestContext(request, buffer, conn,  "/"+table );
				
				List<ColumnDef> _cusQueryfields = (List<ColumnDef>)request.getAttribute("Fields");
				
				int size=_cusQueryfields.size();
				 String names[]=new String[size];
				  String doc[]=new String[size];
				  
					for(i=0;i<size;i++){ 
							names[i]=_cusQueryfields.get(i).key;
							doc[i]=_cusQueryfields.get(i).value;
					}
					// elfields holds the names inserted as placeholders, and eltoshow holds the
					// labels shown to the user.
					elfields=names;
					eltoshow=doc;
	 
			  }else{
										ApplicationHelper.appendRaw(out, "<br/> Displaying the first five rows of your uploaded data:");
										
															// The same temp-name check as in sendMergedSms
															// guards the table name before it is used in the
															// query.
															if(!isTempTable(table)){
																throw new ValidationException("Invalid datasource");
															}
															QueryResult rset =conn.query("select * from  "+table+" limit 5");
															ResultSetMetaData metaData=rset.getMetaData();	
															int ttc=metaData.getColumnCount();
														
															int curpos=0;
															
															// Column 1 is __ID, so a CSV with three columns
															// gives ttc 4 and three merge fields.
															int l=ttc-1;
														String[] fields =new String[l];
																 
																// column 1 is the generated __ID key
																for(i=2;i<=ttc;i++){
																	  fields[curpos]=metaData.getColumnName(i);
																	  curpos++;
																}
																// CSV columns have no separate labels, so one array
																// serves as both names and labels.
																String doc1[]=fields;
																String names1[]=fields;
																eltoshow=doc1;
																elfields=names1;
		  
		   ApplicationHelper.appendRaw(out, "<table class=\"table table-condensed table-striped\"><thead><tr><th>"+ApplicationHelper.translate(userlog, "SN")+"</th>");
		   for(i=2;i<=ttc;i++){
			  
			  bodymessage=metaData.getColumnName(i);
			  
			  ApplicationHelper.appendRaw(out, "<th>"+ApplicationHelper.escapeHtml(bodymessage)+"</th>");
		   }
		  ApplicationHelper.appendRaw(out, "</tr></thead><tbody>");
		  boolean first=false;
		  
		  while(rset.next()){
			
			if(!first)
					{
						first=true;
					}
					else{
						 first=false;
					 }
					 
		  // The SN cell shows the generated __ID key of each previewed row.
		  ApplicationHelper.appendRaw(out, "<tr>  <td>"+rset.getString("__ID")+"</td>");
		  for(i=2;i<=ttc;i++){
				ApplicationHelper.appendRaw(out, "<td>"+ApplicationHelper.escapeHtml(rset.getString(i))+"</td>");
			 }
			 ApplicationHelper.appendRaw(out, "</tr>");
		  }
		  ApplicationHelper.appendRaw(out,"</tbody></table>");
			  }
		
			// Both branches set the two arrays, so their length gives the number of merge fields
			// to list.
			renderSendForm(request,out,buffer,conn,userlog,eltoshow.length,elfields,eltoshow,DataSourceOption,description);
			
		}catch(Throwable e){
			throw sneakyThrow(e);	
		}
		
	}
	
	
	// Adds a translated warning when ApplicationHelper.internetAvailable is false and nothing
	// otherwise; every page this servlet builds starts with it.
	protected void renderConnectionNotice(HttpServletRequest request,StringBuilder out,DbConnection conn,UserSession userlog)
	{
		ApplicationHelper.appendRaw(out, ( (ApplicationHelper.internetAvailable) ?"":
		"<p  class=\"redcolor center\">"+ApplicationHelper.translate(userlog,"Ensure your Server is connected to the internet  before sending sms ")+"</p>"	
						));
	}
	
	// Compose form posting action=2. DataSourceOption and Description are echoed back so
	// sendMergedSms sees the same source. It offers the recipient source, clickable merge fields,
	// the message with a character counter, and the schedule options. The client Validate function
	// repeats the server's recipient and body checks.
	protected void renderSendForm(HttpServletRequest request,StringBuilder out,BufferedResponse buffer,DbConnection conn,UserSession userlog,
	int displen,String[] fields,String[] doc,int DataSourceOption,String description)
	{
		int i;
		final String formName=ApplicationHelper.getScriptName(request);
		ApplicationHelper.appendRaw(out, "     <hr/> \n");
		
		ApplicationHelper.writeHiddenFields(out, userlog, formName,
		new String[]{"rpMode","4","action","User_SMS_Merged.jsp",
				   "validator",("pU.ps."+formName+".Validate"),"onpostformreset",("pU.ps."+formName+".resetform")
		    });
		
		ApplicationHelper.appendRaw(out, " \n<input type=\"hidden\" name=\"action\" value=\"2\" />"
			+"<input type=\"hidden\" name=\"DataSourceOption\" value=\""+DataSourceOption+"\" />"
			+"<input type=\"hidden\" name=\"Description\" value=\""+ApplicationHelper.escapeHtmlAttr(description)+"\" />"
		);
		
		// The sender is shown from the session as stored, so it is blank when SMSSender is unset.
		ApplicationHelper.writeLabeledField(out, userlog,ApplicationHelper.translate(userlog,"Sender"),
		"<span >"+userlog.getValue("SMSSender")+"</span>");
		
		// ToType 0 shows the ToField select and 1 shows the To textarea; each change toggles both
		// divs, starting from the field div being visible.
		ApplicationHelper.writeLabeledField(out, userlog,ApplicationHelper.translate(userlog,"Mobile Number Source"),
		"<select  class=\"form-control\" name=\"ToType\"  onchange=\"$('#"+formName+"ToFieldDiv').toggle();$('#"+formName+"ToDiv').toggle();\">"
		+"<option value='0'>"+ApplicationHelper.translate(userlog,"A field from datasource")+"</option>"
		+"<option value='1'>Specific mobile number(s)</option>"
		+"</select>");
		
		ApplicationHelper.appendRaw(out, "<div id=\""+formName+"ToFieldDiv\">");
		  ApplicationHelper.writeLabel(out, userlog,ApplicationHelper.translate(userlog,"Field for mobile number"));
		  
		 ApplicationHelper.appendRaw(out, "<select id=\""+formName+"ToField\" name=\"ToField\" class=\"form-control\" errmsg=\"Select the field that has the mobile number\" >" 
		    +"<option value=''></option>");
		  
					// Option values are placeholder names and option text is the label, matching
					// the rset.getString(tf) lookup in sendMergedSms.
					for(i=0;i<displen;i++){
					ApplicationHelper.appendRaw(out, "<option value='"+ApplicationHelper.escapeHtml(fields[i])+"'>"+ApplicationHelper.escapeHtml(doc[i])+"</option>");			     
			 }    
			  
		  ApplicationHelper.appendRaw(out, "</select>" ); 
		  
		  ApplicationHelper.writeFieldClose(out, userlog);
		  
		 ApplicationHelper.appendRaw(out, "</div><div id=\""+formName+"ToDiv\" style=\"display:none;\">"
		  +"<textarea class=\"form-control\" id=\""+formName+"To\"  name=\"To\"  rows=\"3\"  placeholder=\"Enter the mobile numbers here separated by comma\"></textarea>"
		  +"</div>          "
		  +"<div >"
		  +"<div class=\"col-xs-4\"> "
				  +"<h3 >"+ApplicationHelper.translate(userlog,"Merge Fields")+"</h3>"
				  +"<table class=\"table table-condensed table-striped\" id=\""+formName+"MergerTable\">");
				  
						for(i=0;i<displen;i++){
						// Clicking a row inserts the field name wrapped in braces, for example
						// {First_Name}, which is the form that sendMergedSms replaces.
						ApplicationHelper.appendRaw(out, "<tr class=\"link\" title=\"insert field: "+ApplicationHelper.escapeHtml(doc[i])+" into the message\" onclick=\"pU.ps."+formName+".insertHTML('"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(fields[i]))+"')\"><td>"+ApplicationHelper.escapeHtml(doc[i])+"</td></tr>");    
						}
					  
					 ApplicationHelper.appendRaw(out, "</table></div>"  
					 +"<div class=\"col-xs-8\">"
					  +"<h3 >"+ApplicationHelper.translate(userlog, "Message")+"</h3>"
					  +"<p>"
				  
					+"<textarea class=\"form-control\" onblur=\"pU.ps."+formName+".checkrem(true)\" onkeypress=\"pU.ps."+formName+".checkrem(false)\" class=\"valid1\" errmsg=\"Enter the message\" id=\""+formName+"Message\" name=\"body\"  rows=\"4\" ></textarea>"
					+"<br/><span id=\"rem\">("+ApplicationHelper.translate(userlog, "Characters used")+""
					+" : "+"<span id=\""+formName+"remch\" class=\"name\">0</span>"
					+",  "+ApplicationHelper.translate(userlog,"Messages")+" : <span id=\""+formName+"remmsg\" class=\"name\">0</span>)"
					+"</span>");
					 
		   ApplicationHelper.appendRaw(out, "     </p>"
		   
		   +"</div>  \n"
			
			+"</div>"
			
			+"<hr/>");
						
			// The schedule select is hidden for CSV sources or when scheduling is off; it still
			// submits its first option, 0 (send immediately).
			ApplicationHelper.appendRaw(out, "<div style=\""+((DataSourceOption==1  ||  userlog.getIntSetting("SMSScheduleEnabled")==0)?"display:none":"")+"\">");	
	
				ApplicationHelper.writeLabeledField(out, userlog,ApplicationHelper.translate(userlog,"Schedule Option"),
					"<select  class=\"form-control\" name=\"scheduled\"  onchange=\"if(this.value==1){$('#"+formName+"schedulediv').show();$('#"+formName+"scheduledivfre').hide();}"
					+"else if(this.value==2){$('#"+formName+"schedulediv').hide();$('#"+formName+"scheduledivfre').show();}"
					+"else{$('#"+formName+"schedulediv').hide();$('#"+formName+"scheduledivfre').hide();}"
					+"\">"
						+"<option value='0'>"+ApplicationHelper.translate(userlog,"Send Immediately")+"</option>"
						+"<option value='1'>"+ApplicationHelper.translate(userlog,"Send at a scheduled time")+"</option>"
						+"<option value='2'>"+ApplicationHelper.translate(userlog,"Send at a scheduled frequency")+"</option>"
					+"</select>");
			
			ApplicationHelper.appendRaw(out,"</div><div id=\""+formName+"schedulediv\" style=\"display:none;\">");
				ApplicationHelper.writeTextField(out, userlog, "ST_Description",ApplicationHelper.translate(userlog,"Schedule Task Description"));
				ApplicationHelper.writeDateTimeField(out, userlog, "ScheduleDateTime","",ApplicationHelper.translate(userlog,"Date/Time"),false);
			ApplicationHelper.appendRaw(out, "</div><div id=\""+formName+"scheduledivfre\" style=\"display:none;\">");
			  
			  ApplicationHelper.writeTextField(out, userlog, "SF_Description",ApplicationHelper.translate(userlog,"Schedule Task Description"));
			  // Option values are comma lists that sendMergedSms joins into the Min, Hou, Day, WeD
			  // and Mon columns; minutes default to "0,15,30,45" and the other fields default to
			  // "*".
			  ApplicationHelper.writeLabeledField(out, userlog, ApplicationHelper.translate(userlog,"Minute(s)"),
			 "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" ><option value=\"0,15,30,45\" selected >"+ApplicationHelper.translate(userlog,"Every Fifteen Minutes")+"</option>"
			 +"<option  value=\"0,20,40\">"+ApplicationHelper.translate(userlog,"Every Twenty Minutes")+"</option>"
			 +"<option  value=\"0\"> 0\n"
			+"</option><option  value=\"5\"> 5\n"
			+"</option><option  value=\"10\"> 10\n"
			+"</option><option  value=\"15\"> 15\n"
			+"</option><option  value=\"20\"> 20\n"
			+"</option><option  value=\"25\"> 25\n"
			+"</option><option  value=\"30\"> 30\n"
			+"</option><option  value=\"35\"> 35\n"
			+"</option><option  value=\"40\"> 40\n"
			+"</option><option  value=\"45\"> 45\n"
			+"</option><option  value=\"50\"> 50\n"
			+"</option><option  value=\"55\"> 55</option>"
			+"</select> \n");
			
			ApplicationHelper.writeLabeledField(out, userlog, ApplicationHelper.translate(userlog,"Hour(s)"),
			"    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected >"+ApplicationHelper.translate(userlog,"Every Hour")+"</option>"
			+"<option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\">"+ApplicationHelper.translate(userlog,"Every Two Hours")+"</option>"
			+"<option  value=\"0,4,8,12,16,20\">"+ApplicationHelper.translate(userlog,"Every Four Hours")+"</option>"
			+"<option  value=\"0,6,12,18\" >"+ApplicationHelper.translate(userlog,"Every Six Hours")+"</option>"
			+"<option  value=\"0,12\">"+ApplicationHelper.translate(userlog,"Every Twelve Hours")+"</option>"
			+"<option  value=\"0\"> 12 AM/Midnight\n"
			+"</option><option  value=\"1\"> 1 AM\n"
			+"</option><option  value=\"2\"> 2 AM\n"
			+"</option><option  value=\"3\"> 3 AM\n"
			+"</option><option  value=\"4\"> 4 AM\n"
			+"</option><option  value=\"5\"> 5 AM\n"
			+"</option><option  value=\"6\"> 6 AM\n"
			+"</option><option  value=\"7\"> 7 AM\n"
			+"</option><option  value=\"8\"> 8 AM\n"
			+"</option><option  value=\"9\"> 9 AM\n"
			+"</option><option  value=\"10\">10 AM\n"
			+"</option><option  value=\"11\">11 AM\n"
			+"</option><option  value=\"12\">12 PM/Noon\n"
			+"</option><option  value=\"13\">1 PM\n"
			+"</option><option  value=\"14\">2 PM\n"
			+"</option><option  value=\"15\">3 PM\n"
			+"</option><option  value=\"16\">4 PM\n"
			+"</option><option  value=\"17\">5 PM\n"
			+"</option><option  value=\"18\">6 PM\n"
			+"</option><option  value=\"19\">7 PM\n"
			+"</option><option  value=\"20\">8 PM\n"
			+"</option><option  value=\"21\">9 PM\n"
			+"</option><option  value=\"22\">10 PM\n"
			+"</option><option  value=\"23\">11 PM\n"
			+"</option></select>");
			
			ApplicationHelper.writeLabeledField(out, userlog, ApplicationHelper.translate(userlog,"Day(s)"),
			"<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n</option><option  value=\"21\"> 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n</option></select>");
			
			ApplicationHelper.writeLabeledField(out, userlog, ApplicationHelper.translate(userlog,"Weekday(s)"),
			"<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" ><option   value=\"*\" selected> Every Week Day\n</option><option  value=\"Sun\"> Sunday\n</option><option  value=\"Mon\"> Monday\n</option><option  value=\"Tue\"> Tuesday\n</option><option  value=\"Wed\"> Wednesday\n</option><option  value=\"Thu\"> Thursday\n</option><option  value=\"Fri\"> Friday\n</option><option  value=\"Sat\"> Saturday\n</option></select>");
			
			ApplicationHelper.writeLabeledField(out, userlog, ApplicationHelper.translate(userlog,"Months(s)"),
			"<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" ><option  value=\"*\" selected > Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n</option></select>");
			
			 ApplicationHelper.appendRaw(out,"</div>");
			
			ApplicationHelper.writeSubmitButtons(out,userlog, formName, ApplicationHelper.translate(userlog,"Cancel/Reset"), ApplicationHelper.translate(userlog,"Send") 	);
		
				   // The counter allows 160 characters for one message; above that it counts in
				   // blocks of 150. For example, 160 characters give 1 message, 161 give 2, and
				   // 320 give ceil(320/150) = 3. A keypress adds 1 because the key is not yet in
				   // the textarea value.
				   ApplicationHelper.appendRaw(out, "<script>         pU.ps."+formName+"={};"
				+"$('#"+formName+"Message').css({height:($('#"+formName+"MergerTable').height()-26) +'px'});"
				+"var chr=159;//number of charcter allowed in message\n"
				+"var $CPlain=150;"
				+"var $Plain=160;"
			+" pU.ps."+formName+".checkrem=function(alt)"+"{"
			+"   if (chr==0)return;"
			+"chr=$Plain;"
			+"   var obj=$$('"+formName+"Message');"
				+"\tvar data=new String(obj.value);"
				+"data=data.length;"
				+"if(alt==false) data=data+1;"
				+"var msg=1;"
				+"if(data>chr)"
				+"    {"
				+"  chr=$CPlain;"
				+"msg=Math.ceil(data/chr);"
				+"    }"
				+"$$('"+formName+"remch').innerHTML= new String(data);"
				+"$$('"+formName+"remmsg').innerHTML= new String(msg);"
			+"};\n"
			+" pU.ps."+formName+".resetform=function()\n"
			+"{\n"
			
			+" $$('"+formName+"Message').value='';"
			+"$('#"+formName+"scheduledivfre').hide();"
			+"$('#"+formName+"schedulediv').hide();"
			+"};\n"
			
			+"  pU.ps."+formName+".Validate=function()\n"
			+" {\n"
			+"  if ($$('"+formName+"To').value==\"\" && $$('"+formName+"ToField').value==\"\" ) {alert('Please select the To field or enter the mobile numbers');return false;}\n"
				+"  if ($$('"+formName+"Message').value==\"\") {alert('Please enter the message');return false;}\n"
				+" \treturn true;\n"
				+" };\n"
				
				+" pU.ps."+formName+".insertHTML=function(data)"
			+"{"
			+"var content ='{'+data+'}';"
			+"var myQuery = $$('"+formName+"Message');"
			+"if (document.selection) {"
			+"   myQuery.focus();"
			+"   sel = document.selection.createRange();"
			+"   sel.text = content;"
			+"   $$('"+formName+"Message').insert.focus();"
			+"}"
			+"else if (myQuery.selectionStart || myQuery.selectionStart == '0') {"
			+"   var startPos = myQuery.selectionStart;"
			+"   var endPos = myQuery.selectionEnd;"
			+"   var chainesql= myQuery.value;"
			+"   myQuery.value = chainesql.substring(0, startPos) + content + chainesql.substring(endPos, chainesql.length);"
			+"   myQuery.focus();"
			+"   startPos+=content.length;"
			+"   myQuery.selectionStart=startPos;"
			+"   myQuery.selectionEnd=startPos;"
			+"} else {"
			+"   myQuery.value += content;"
			+"}"
				+"};\n"
				
				+"\t</script>");
		
	}
	
	
	
	// Entry point. Access and permission "212" are checked first. The page stops early with an
	// error when SMS is disabled or no SMS API URL is set. Otherwise it dispatches on action, then
	// writes the built HTML with no-cache headers.
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn,
			UserSession userlog) {
		ApplicationHelper.checkAccess(request, response, userlog, conn);
		ApplicationHelper.checkPermission(request, userlog, conn, "212", true);
		ApplicationHelper.getScriptName(request);
		
		String description="";
		StringBuilder out =new StringBuilder();
		
		if(userlog.getIntSetting("SMSEnabled")==0){
							userlog.addError("SMS sending not enabled");
							ApplicationHelper.appendAlerts(out, userlog);
								ApplicationHelper.writeResponse(response, out);
								return;
						}
					
				if(userlog.getValue("SMSAPIURL").isEmpty()){
							userlog.addError("SMS API not PROVIDED");
							ApplicationHelper.appendAlerts(out, userlog);
								ApplicationHelper.writeResponse(response, out);
								return;
						}	
					
					BufferedResponse buffer=new BufferedResponse(response);
					
					String str="";
					
					int action=0;
					
					// The raw text is kept separately so a missing action can be told apart from
					// an explicit "0".
					if(ApplicationHelper.hasValue( ApplicationHelper.getParameter(request,"action") )){
						str=ApplicationHelper.getStringParam(request,"action");
						action= ApplicationHelper.getIntParam(request,"action");
					}
					int DataSourceOption=ApplicationHelper.getIntParam(request,"DataSourceOption");
							description=ApplicationHelper.getStringParam(request,"Description");
					// without an explicit action, resume a previously selected datasource
					if((str.isEmpty() && ApplicationHelper.isNotBlank(userlog.getValue("tempmergetable")))){
						action=3;
						if(ApplicationHelper.isBlank(description)){
							description=userlog.getValue("tempmergetabledesc") +"" ;
						}
					}
					
	// Action 0 and any unknown value fall through to the source picker.
	switch(action){
						
						case 1:
							uploadCsv(DataSourceOption,description,
		    request,  out,   buffer,
		    conn,   userlog);
						break;
										
								case 2:
								// The send step always takes its source from the session, not from
								// the request, so it requires an earlier upload or selection.
								if(ApplicationHelper.isNotBlank(userlog.getValue("tempmergetable"))){
										sendMergedSms(userlog.getValue("tempmergetable").toString(),DataSourceOption,description,
										request,  out,   buffer,
										conn,   userlog);	
										
								}
								else{
									userlog.addError("No datasource specified. Please start afresh");
									  ApplicationHelper.appendReply(out, userlog, null);
									  ApplicationHelper.appendAlerts(out, userlog);
								}
							break;
								case 3:
								showDatasource(userlog.getValue("tempmergetable").toString(),DataSourceOption,description,
										request,  out,   buffer,
										conn,   userlog);
								break;
						
								case 0:
								
								default:
								renderForm(request, out, buffer, conn, userlog);
								break;
						}
	
						 // Headers are set before the response writer is obtained and the buffered
						 // page is written.
						 ApplicationHelper.setHtmlHeaders(response);
						
						ApplicationHelper.setNoCacheHeaders(response);
						
						try{
						 PrintWriter output=response.getWriter();
						ApplicationHelper.writeOutput(output, out);
						}catch(IOException e){
							throw sneakyThrow(e);
						}
	}
	
	
	@Override
	public String getServletInfo() {
		return "User_SMS_Merged";
	}
	
	// true when the name is a backtick-quoted temp table made by uploadCsv
	private static boolean isTempTable(String name) {
		// Accepts a name that starts with `temp_ and whose first backtick after the opening one is
		// the final character: `temp_ab` passes, while `temp_a`b` fails and null is rejected.
		return name != null && name.startsWith("`temp_") && name.indexOf('`', 1) == name.length() - 1;
	}
	
	// wraps a column name in backticks, doubling any backtick inside it
	private static String quoteIdentifier(String name) {
		// For example, a CSV header a`b becomes `a``b`, which MySQL reads as the column name a`b.
		return "`" + name.replace("`", "``") + "`";
	}
	
	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generics erasure makes the cast unchecked, so checked exceptions escape without being
		// declared; the RuntimeException return type lets callers write throw sneakyThrow(e).
		throw (T) thrown;
	}
}
