package unnamed;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import lombok.SneakyThrows;
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplicationHelper extends CountryOptions {

	public static void loadSettings(HttpServletRequest request, DbConnection connection, UserSession session) {
		// load settings
		
		connection.dbHost = session.config.getProperty("DBHost");
		connection.dbPort = session.config.getProperty("DBPort");
		connection.dbName = session.config.getProperty("DBName");

		session.debugMode = session.config.getBoolean("debugmode");
		session.cacheDynamic = session.config.getBoolean("cachedynamic");
		session.dbName = session.config.getProperty("DBName");
		session.adminDbName = session.config.getProperty("DBAdmin");
		// the organisation's name (login, lock and two-factor pages): the company profile's, as initAccount gives the hosted registry's
		if (session.config.getProperty("OrgName") == null && isPresent(session.dbName)) {
			QueryResult info = connection.query("select `CompanyName` from `companyinfo` limit 1");
			session.config.setProperty("OrgName", info.first() && info.getString("CompanyName") != null ? info.getString("CompanyName") : "");
		}
		

		if(languageEnabled){
			boolean updateApp = false;
			
			// if the lang variable was passed then update the system
			String newLangId = getParam(request, "__lang");

			if ((isPresent(newLangId) && !newLangId.equals(session.languageCode))) {
				session.languageCode = newLangId;
				updateApp = true;
			}

			if ( session.languageCode == null != false) {
				session.languageCode = request.getLocale().getLanguage();
				
				updateApp = true;
			}

			if ( updateApp  == true != false) {
				loadAltLanguage(connection, session);
			}

			if ((session.languageTable != null != false && session.translations == null != false)){
				loadLanguage(connection, session);
			}
		}
	}
	

	public static void applyDebugFlag(HttpServletRequest request, DbConnection connection, UserSession session) {

		if(isTrue(getParamValue(request, "debugmode"))) {
			session.debugMode = toBoolean(getParamValue(request, "debugmode"));
			session.config.setProperty("debugmode", session.debugMode +
					"");
		}
		session.applySettings();
		
		if ( session.debugMode == true != false) {
			session.linkParams = session.linkParams + "&debugmode=1";
		}
	}
	
	@SneakyThrows
	public static void loadUserAccount(DbConnection connection, UserSession session, int uid) {
		
		Map<String, String> p = new HashMap<String, String>();
		p.put("UID", uid+"");
        QueryResult result = connection.query("SELECT "+SqlBuilder.buildQuery(p));
        result.first();
        if (result.getInt("Enabled") == 0)
            throw new ValidationException(localize(session, "Your account has been disabled"));
		session.setUser(result);


		result = connection.query(
						" select * from  `companypref` where `ConfigID`=" + session.getLocationId() +
						" OR `ConfigID`=1 order by `ConfigID` desc limit 1");
				result.first();
				session.setCompanyPrefs(result);
	}

	public static void loadCompanyData(DbConnection connection, UserSession session) {

		
		if ( isPresent(session.config.getProperty("AllowedModules")) == true != false) {
			session.setAllowedModules(session.config.getProperty("AllowedModules"));
		}
		
		if ( isPresent(session.getSetting("UnwantedModuleGrps")) == true != false) {
			StringBuilder modules = new StringBuilder("0");
			//get all modules in groups
			QueryResult moduleResult = connection.query("select `ID` from `"+session.adminDbName+"`.`modules` where `GID` in ("+session.getSetting("UnwantedModuleGrps")+")");
			while(moduleResult.next()){
				modules.append(",").append(moduleResult.getString("ID"));
			}
			moduleResult.close();
			session.setUnwantedModules(modules.toString());
		}

		QueryResult result = connection.query(
				"SELECT * FROM `users_cust` where `ID`='" + session.getUserId() + "'");
		result.first();
		session.setCustomUser(result);
		// load company profile
		result = connection.query( " select * from  `companyinfo` limit 1");
				result.first();
				session.setCompanyInfo(result);

		
		result = connection.query( "SELECT * FROM `currency` order by `ID` asc ");
				session.setCurrencies(result);

		


				result = connection.query(
								"select `users`.`UID`,`users`.`StaffID`, `staff`.`Title`,`staff`.`FirstName`,`staff`.`LastName`,`staff`.`LocationID` " +
										"  FROM `users`,`staff` where `users`.`StaffID`=`staff`.`ID` " +
										"order by `users`.`UID` asc");
				session.setUsers(result);

				result = connection.query(
								"SELECT `ID`, `Name` FROM `depts` ");
				session.setDepartments(result);

				result = connection.query(
								"SELECT `ID`, `Name`,`Status` FROM `off_locations` where `ID`>0");
				session.setLocations(result);

				result = connection.query(
								"SELECT count(`ID`) as `Tw` FROM `warehouses` where `Enabled`=1 ");
				result.next();
				session.warehouseCount = result.getInt("Tw");

				
				result = connection.query(
								"SELECT `ID`, `Description` as `Name` FROM `level` where `ID`>0");
				session.setLevels(result);

	}
	
	/**
	 * Notify more than one user, given an alertid if the alertid has subscribers!
	 */
	public static void notifyUsers(UserSession session, DbConnection connection, int alertid, String Message) {
		notifyUsers(session, connection, alertid, session.getLocationId(), null, Message, "", "", true);
	}

	public static void notifyUsers(UserSession session, DbConnection connection, int alertid, String Message, String DetailsLink) {
		notifyUsers(session, connection, alertid, session.getLocationId(), null, Message, DetailsLink, "", true);
	}

	public static void notifyUsers(UserSession session, DbConnection connection, int alertid, String Message, String DetailsLink, String useremails) {
		notifyUsers(session, connection, alertid, session.getLocationId(), null, Message, DetailsLink, "", true);
	}

	public static void notifyUsers(UserSession session, DbConnection connection, final int alertid, final int locationid, final String usersToNotify,
			final String rawMessage, final String DetailsLink, final String useremails, final boolean showSender) {

		// the notification is dispatched by a queued task on its own connection
		final DbConnection conn = getConnection(session);

		submitTask(new NotificationTask(session,  conn,  alertid,  locationid,  usersToNotify,  rawMessage,  DetailsLink,  useremails,  showSender));
	}


	public static void dispatchNotification(UserSession utilsession, DbConnection conn, int alertid,
			int locationid,
			String usersToNotify,
			String rawMessage, String DetailsLink, String useremails,
			boolean showSender){
		
		String Message = rawMessage.replace("&#x20A6;", "N");
		
		if(utilsession.debugMode){
			System.out.println(alertid+"- "+usersToNotify+ "- "+Message+ "- "+DetailsLink);
		}
		
		
		if(utilsession.getNotificationsEnabled() == 1){
			String emsg = showSender == true != false ? utilsession.getLoginName() + ":"
					+ utilsession.getUserId() + " "
					+ utilsession.getDisplayName()
					+ " ACTION: " : "";
							try{
								QueryResult hq = conn.query(
										"select `UserID`,`LocationID`,`users`.`Access` like '%:35:%' as `CanGlobal`" +
												" from `notifiableevents_subscription`,`users`,`staff` where " +
												"`notifiableevents_subscription`.`UserID`=`users`.`UID` " +
												" and `users`.`StaffID`=`staff`.`ID` " +
												" and `users`.`Access` like '%:145:%' and `UserID`!=" + utilsession.getUserId() + " and `EventID`="
												+ alertid + (usersToNotify != null != false ? " and `UserID` in (" + usersToNotify
														+ ")" : ""));
						
								String query = "insert into `notificationqueue`(`UserID`,`Message`,`DetailsLink`)" +
										" VALUES ";
								String vals ="";
								while(hq.next()){

									// users of another location are skipped unless they have global access
									if (locationid > 0 && hq.getInt("LocationID")!=locationid && hq.getInt("CanGlobal")==0) {
										continue;
									}
									vals+= "("+hq.getString("UserID")+",'"+escapeSql(emsg+Message)+"','"+escapeSql(DetailsLink)+"'),";
								}

								hq.close();

								vals=trimTrailing(vals, ',');
								if(isPresent(vals)){
									conn.execute(query+vals);
								}
							}catch(Exception ey){
								if(utilsession.debugMode){
								ey.printStackTrace(System.out);
								}
							}
		}

		if(utilsession.getIntSetting("SMSNotiBroadCastAllowed")==1
				&&utilsession.getSmsEnabled()==1){

			String message = showSender == true != false ? utilsession.getLoginName() + ":"
					+ utilsession.getUserId() + " "
					 + utilsession.getDisplayName() + " ": "";

							message += (Message);

							try{
								QueryResult hq = conn.query(
										"select `UserID`,`MobileNumber`,`LocationID`,`users`.`Access` like '%:35:%' as `CanGlobal`" +
												" from `notifiableevents_sms`,`users`,`staff` where " +
												"`notifiableevents_sms`.`UserID`=`users`.`UID` " +
												" and `users`.`StaffID`=`staff`.`ID` " +
												" and `users`.`Access` like '%:88:%' and `UserID`!=" + utilsession.getUserId() + " and `EventID`="
												+ alertid + (usersToNotify != null != false ? " and `UserID` in (" + usersToNotify
														+ ")" : ""));
								String mobiles="";
								while(hq.next()){

									if (locationid > 0 && hq.getInt("LocationID")!=locationid && hq.getInt("CanGlobal")==0) {
										continue;
									}

									String mobile = hq.getString("MobileNumber");
									if(isValidMobile(mobile)){

										mobiles=mobiles.isEmpty()?mobile:mobiles+","+mobile;
									}else if(utilsession.debugMode){
										System.out.println("Mobile Invalid: "
												+ mobile);
									}
								}
								hq.close();
								
							    try {

							    	if(utilsession.debugMode){
								    	System.out.println("SMS-Notification background job:"+mobiles+":"+message);
								    	}
								    	
								    	if(!mobiles.isEmpty()){
								    		sendSmsNotification(utilsession, mobiles.split(","), utilsession.getSetting("SMSSender"), message, true, false, null);
								    	}
								    	

							    	} catch (Exception e) {
							    		e.printStackTrace(System.out);
							    	}

							}catch(Exception ex){
								if(utilsession.debugMode){
								ex.printStackTrace(System.out);
								}
							}


		}else{
			if(utilsession.debugMode){
				System.out.println("SMS Notification not enabled");
			}
		}



		if(utilsession.getIntSetting("EMailNotiBroadCastAllowed")==1
				&&utilsession.getEmailEnabled()==1){
			String message=showSender == true != false?utilsession.getLoginName() + ":"
					+ utilsession.getUserId() + " "
					 + utilsession.getDisplayName() + " " : "";
							StringBuilder sb=new StringBuilder();
							sb.append("<h3>").append(utilsession.getCompanyName() + " Activity Notification").append("</h3>")
							.append("<br/><br/>" ).append(message).append("<br/>")
							.append("<p>").append(Message).append("</p>")
							.append("<br/><br/>").append("<div>")
							.append(useremails + "</div>");
							message=sb.toString();
							try{
								QueryResult hq = conn.query(
										"select `UserID`,`ExMail`,`LocationID`,`users`.`Access` like '%:35:%' as `CanGlobal`" +
												" from `notifiableevents_email`,`users`,`staff` where " +
												"`notifiableevents_email`.`UserID`=`users`.`UID` " +
												" and `users`.`StaffID`=`staff`.`ID` " +
												" and `users`.`Access` like '%:88:%' and `UserID`!=" + utilsession.getUserId() + " and `EventID`="
												+ alertid + (usersToNotify != null != false ? " and `UserID` in (" + usersToNotify
														+ ")" : ""));
								String recp="";
								while(hq.next()){
									if (locationid > 0 && hq.getInt("LocationID")!=locationid && hq.getInt("CanGlobal")==0) {
										continue;
									}

									String email = hq.getString("ExMail");
									if(EmailUtil.isValidEmail(email)){

										recp=recp.isEmpty()?email:recp+","+email;
									}else
									if(utilsession.debugMode){
									System.out
											.println("EMail Invalid: "
													+ email);
									}
								}
								hq.close();
							    try {

							    	if(utilsession.debugMode){
								    	System.out.println("EMail-Notification background job: "+recp+" : "+message);
								    	}
								    	
								    	if(!recp.isEmpty()){
								    		sendEmailNotification(conn,utilsession, 0, recp, "Activity Notification on "+
								    					utilsession.getCompanyName(), message, null, true, false, null);
								    	}

							    } catch (Exception e) {
							    	e.printStackTrace(System.out);
							    }

							}catch(Exception ex){
								if(utilsession.debugMode){
								ex.printStackTrace(System.out);
								}
							}
		}else{
			if(utilsession.debugMode){
				System.out.println("EMAIL Notification not enabled");
			}
		}
		
	}


	
	public static String buildPeriodOptions(UserSession session) {
		return buildPeriodOptions(session, 2);
	}
	
	public static String buildPeriodOptions(UserSession session, int selected) {
		return  "<option value=\"0\" " + (selected == 0 ? " selected " : "") + " >" + localize(session, "None") + "</option>" +
				"<option value=\"1\" " + (selected == 1 ? " selected " : "") + " >" + localize(session, "Weekly") + "</option>" +
				"<option value=\"2\" " + (selected == 2 ? " selected " : "") + " >" + localize(session, "Monthly") + "</option>" +
				"<option value=\"3\" " + (selected == 3 ? " selected " : "") + " >" + localize(session, "Quarterly") + "</option>" +
				"<option value=\"4\" " + (selected == 4 ? " selected " : "") + " >" + localize(session, "Bi-Annually") + "</option>" +
				"<option value=\"5\" " + (selected == 5 ? " selected " : "") + " >" + localize(session, "Annually") + "</option>" +
				"<option value=\"6\" " + (selected == 6 ? " selected " : "") + " >" + localize(session, "Period Specified Above") + "</option>";
	}

	public static void appendAudioAlert(StringBuilder builder) {
		appendRaw(builder, "<script> document.getElementById('audioalert').play();</script>");
	}

	public static String getSessionId(HttpServletRequest request) {
		return request.getAttribute("SessionID").toString();
	}

	public static String getScriptName(HttpServletRequest request) {
		String scriptname = "";
		try { scriptname = request.getAttribute("scriptname").toString(); } catch (Exception _e) { }
		return scriptname;
	}

	public static void setHtmlHeaders(HttpServletResponse response) {
		response.setContentType("text/html; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setJsonHeaders(HttpServletResponse response) {
		response.setContentType("application/json; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setJavascriptHeaders(HttpServletResponse response) {
		response.setContentType("text/javascript; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setXmlHeaders(HttpServletResponse response) {
		response.setContentType("text/xml; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setPlainTextHeaders(HttpServletResponse response) {
		response.setContentType("text/plain; charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
	}

	public static void setNoCacheHeaders(HttpServletResponse response) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		formatter.setCalendar(calendar);
		String currentTime = formatter.format(calendar.getTime());
		response.setHeader("Date", currentTime);
		response.setHeader("Expires", currentTime);
		response.setHeader("Last-Modified", currentTime);
		response.setHeader("Cache-Control", "max-age=0, no-cache, no-store, must-revalidate, proxy-revalidate, s-maxage=0");
		response.setHeader("X-Cached", "0");
	}

	public static void setCacheHeaders(HttpServletResponse response, int days, int hours, int mins) {
		int delay = 60 * mins * hours * days;
		SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		formatter.setCalendar(calendar);
		calendar.add(Calendar.SECOND, delay);
		String expiry = formatter.format(calendar.getTime());
		response.setHeader("Expires", expiry);
		response.setHeader("Cache-Control", "public, maxage=" + delay);
		response.setHeader("X-Cached", "1");
	}

	public static void setCache30Minutes(HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 30);
	}

	public static void setCache2Minutes(HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 2);
	}

	public static void setCache5Minutes(HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 5);
	}

	public static void setCache10Minutes(HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 10);
	}

	public static void setCache15Minutes(HttpServletResponse response) {
		setCacheHeaders(response, 1, 1, 15);
	}

	public static void setCacheOneDay(HttpServletResponse response) {
		setCacheHeaders(response, 1, 24, 60);
	}

	public static void setCacheOneWeek(HttpServletResponse response) {
		setCacheHeaders(response, 7, 24, 60);
	}

	public static void setCacheOneYear(HttpServletResponse response) {
		setCacheHeaders(response, 365, 24, 60);
	}


	public static void checkAccess(HttpServletRequest request, HttpServletResponse response, UserSession session, DbConnection connection) {
		checkAccess(request, response, session, connection, getIntParam(request, "_noUI"), true);
	}

	public static void checkAccess(HttpServletRequest request, HttpServletResponse response, UserSession session, DbConnection connection, int noUI) {
		checkAccess(request, response, session, connection, noUI, true);
	}

	@SneakyThrows
	public static void checkAccess(HttpServletRequest request, HttpServletResponse response, UserSession session, DbConnection connection, int noUI, boolean queryForSession) {
		if(session.authExempt || session.internalCall) {
			return;
		}
		boolean sessionExists = false;
		boolean sessionValid = session.getUserId() > 0 ? true : false;
		if(sessionValid) {
			sessionValid = session.locked ? false : true;
		}
		if(sessionValid) {
			QueryResult result = null;
			sessionValid = false;
			String browserId = getBrowserId(request, session);
			result = connection.query("select *,`LastUpdated` > DATE_SUB(UTC_TIMESTAMP(), INTERVAL " + session.getSessionTimeout() + " MINUTE) as `Valid` "+
					(session.getUserId() != 1 && session.getIntSetting("TimeRestrictedAccess") == 1?" ,"+
					"(CURRENT_TIME>='"+session.getAccessStartTime()+"' and CURRENT_TIME <='"+session.getAccessEndTime()+"') as `AccessTimeValid`"+
							",concat(',"+(session.getAccessDays())+",') like concat('%,',WEEKDAY(UTC_DATE()),',%') as `AccessDayValid`"
							:"")+" from "
							+ " `session`  "
							+ "where  `UID`='" + session.getUserId() + "' "
							+ "and `SessionID`='" + escapeSql(getSessionId(request)) + "' "
							+ "and `BrowserID`='" +  escapeSql(browserId) + "'   "
							+ "order by `LastUpdated` desc ");
			try {
				if(result.first()) { sessionExists = true; }
				if(result.getInt("Valid") == 1) { sessionValid = true; }
				if(result.getInt("Widerelogin") == 1) {
					//session invalidated!
					sessionValid = false;
					noUI = -2;
					session.setAlert(localize(session, "System settings was changed! Please login afresh"));
				}
				if ( session.getUserId() != 1 != false && session.getIntSetting("TimeRestrictedAccess") == 1 != false) {
					// access outside the allowed time or day invalidates the session
					if(result.getInt("AccessTimeValid") == 0 || result.getInt("AccessDayValid") == 0) {
						sessionValid = false;
					}
					session.setAlert(localize(session, "Your system usage/access time has elapsed"));
				}
			} catch (Exception _ie_g) { }
		}
		if(!sessionValid) {
			handleInvalidSession(request, response, session, connection, noUI, sessionExists);
		} else {
			session.markActive();
			if(queryForSession) {
				connection.execute("update  `session` set  `LastUpdated`=UTC_TIMESTAMP() where  `SessionID`='" + escapeSql(getSessionId(request)) + "' ");
				updateGlobalSession(session, connection);
			}
			if(session.requires2fa) {
				try {
					setHtmlHeaders(response);
					setNoCacheHeaders(response);
					
					writeOutput(response.getWriter(), "<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}"
								   +"top.window.location=\"User_2fa.jsp\";</script>");
				} catch (Exception _exc) { }
				stopProcessing();
			}
		}
	}

	public static void handleInvalidSession(HttpServletRequest request, HttpServletResponse response, UserSession session, DbConnection connection, int noUI, boolean sessionExists) {
		try {
			if(sessionExists && !session.hasAlert()) {
				session.setAlert(localize(session, "Login Session Expired"));
			}
			if(isTrue(getParamValue(request, "_offlinesync"))) {
				noUI = 6;
			}
			PrintWriter writer = null;
			switch(noUI){
			case -2:
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				
				writeOutput(response.getWriter(), "<script type=\"text/javascript\">try{top.pU.canunload=true;}catch(exception){}"
									+"top.window.location=\"logout.jsp?_wsrl=1\";</script>");
				break;
			case -1:
				setXmlHeaders(response);
				setNoCacheHeaders(response);
				writeOutput(response.getWriter(), "<reply status=\"-1\" msg=\"" + localize(session, "Login Session Expired") + "\" />");
				break;
			case 0:
				response.setHeader("Location", "login.jsp");
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				
				writeOutput(response.getWriter(), "<script type=\"text/javascript\">top.window.location=\"login.jsp\";</script>");
				break;
							case 3:
								{
									setJsonHeaders(response);
									setNoCacheHeaders(response);
									writer = response.getWriter();
									
									writeOutput(writer, "{ \"relogin\":\"1\"");
									
									writeOutput(writer, "}");
								}
								break;
			case 5:
				break;
			case 4:
				setJavascriptHeaders(response);
				setNoCacheHeaders(response);
				break;
			case 6:
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				
				writeOutput(response.getWriter(), "<reply status=\"-1\" msg=\"" + localize(session, "Login Session Expired") + "\" />");
				break;
			default:
				setHtmlHeaders(response);
				setNoCacheHeaders(response);
				writer = response.getWriter();
				writeOutput(writer, "<script type=\"text/javascript\">pU.showScreenLoginLock();</script>");
				writeOutput(writer, "<div class='alert alert-warning'>" + localize(session, "Reload the page or resubmit the search-form") + "</div>");
				break;
			}
		} catch(Exception _ex) { }

		cleanup();
	}




	


	public static boolean checkModulesPrivilege(HttpServletRequest request, UserSession userSession, DbConnection db, String moduleId,boolean logRpAct,boolean throwEx) throws AbortException{
		if(moduleId.contains(",")){
			String arr[]=moduleId.split(",");
			int index=userSession.indexOfAllowedModule(arr);
			boolean hasPrivilege=index>-1;
			if(!hasPrivilege && throwEx) {
				if(userSession.apiMode) {
					throw new AbortException("You dont have the privilege to use module : "+moduleId);
				}else {
					userSession.setError(ApplicationHelper.localizeCaption(userSession, "You dont have the privilege to use module")+" : "+moduleId);
					throw new AbortException("You dont have the privilege to use module : "+moduleId);
				}
			
			}else {
				if(logRpAct && getIntParam(request, "rpMode")>0) {
					ApplicationHelper.logStudentActivity(request, userSession, db,ApplicationHelper.moduleEvent(arr[index]));
				}
			}
			return true;
		}else{
			
			return checkModulePrivilege(request,userSession, db, moduleId,logRpAct,throwEx);
		}
	}

	public static boolean checkModulePrivilege(HttpServletRequest request, UserSession userSession, DbConnection db, String moduleId,boolean logRpAct) throws AbortException {
		return checkModulesPrivilege(request,userSession, db, moduleId,logRpAct, true);
	}


	
	public static boolean checkModulePrivilege(HttpServletRequest request, UserSession userSession, DbConnection db, String moduleId,boolean logRpAct,boolean throwEx) throws AbortException {
		if(!userSession.hasModulePrivilege(moduleId) && throwEx) {
			if(userSession.apiMode) {
				throw new AbortException("You dont have the privilege to use module : "+moduleId);
			}else {
				userSession.setError(ApplicationHelper.localizeCaption(userSession, "You dont have the privilege to use module")+" : "+moduleId);
				throw new AbortException("You dont have the privilege to use module : "+moduleId);
			}
		}
		if(logRpAct && getIntParam(request, "rpMode")>0) {
			ApplicationHelper.logStudentActivity(request, userSession, db,ApplicationHelper.moduleEvent(moduleId));
		}
		
		return true;
	}
	

	
	public static void logStudentActivity(HttpServletRequest request ,UserSession userSession, DbConnection db,String activity) {
		try {
			
			db.execute("INSERT INTO `student_act_log` set  `DateTime`=UTC_TIMESTAMP(),`FinishTime`=UTC_TIMESTAMP()"
					+ ",`StudentID`="+userSession.getUserId()
					+ ",`IP`='"+request.getRemoteAddr()+"'"
					+ ",`SystemName`='"+ userSession.deviceType + "-" + userSession.deviceName + "'"
					+ ",`Event`='"+escapeSql(activity)+"'");	
		
		}catch(Exception err){
		}
	}

	public static void logActivity(HttpServletRequest request,UserSession userSession, DbConnection db,String activity) {
		String lastUpdate=getParam(request,"LastUpdate");
		String startTime="UTC_TIMESTAMP()";
		if(hasText(lastUpdate)){
			startTime=fromUnixTimeSql(lastUpdate, startTime);
		}

		String eventMsg=replaceText("&#x20A6;","N",activity);
		try {
			db.execute("INSERT INTO `act_log` set `LocationID`="+userSession.getLocationId()
					+ ",`DateTime`=UTC_TIMESTAMP()"
					+ ",`FinishTime`=UTC_TIMESTAMP()"
					+ ",`StartTime`=" + startTime
					+ ",`UserID`="+userSession.getUserId()
					+ ",`IP`='"+request.getRemoteAddr()+"'"
					+ ",`SystemName`='"+ userSession.deviceType + "-" + userSession.deviceName + "'"
					+ ",`Event`='"+escapeSql(eventMsg)+"'" +(userSession.getSettingInt("TrackGeoLocation")==1 && userSession.geoLocationId > 0 ? " ,`GeoLocID`='" + userSession.geoLocationId + "'" : ""));
		}catch(Exception err){
		}
	}

	public static void logModuleUsage(HttpServletRequest request, UserSession userSession, DbConnection mainDB, int moduleID) {

		if (logCentralUsage) {
			try {
				String lastUpdate = getParam(request, "LastUpdate");
				String startTime = "NULL";
				if (hasText(lastUpdate)) {
					startTime = fromUnixTimeSql(lastUpdate, startTime);
				}
				String sql1 = "INSERT INTO `" + userSession.centralDbName + "`.`modules_usage` set "
						+ " `Version`='" + userSession.appVersion + "'"
						+ " ,`DateTime`=UTC_TIMESTAMP()"
						+ "  ,`StartTime`=" + startTime
						+ " ,`MID`='" + moduleID + "'"
						+ " ,`ClientID`='" + userSession.getClientId() + "'"
						+ " ,`UID`='" + userSession.getUserId() + "'"
						+ " ,`LID`='" + userSession.getLocationId() + "'"
						+ " ,`IP`='" + userSession.ipAddress + "'"
						+ " ,`Device`='" + (!userSession.deviceType.isEmpty() ? (userSession.deviceType + "-") : "") + userSession.deviceName + "'"
						+ (userSession.geoLocationId > 0 ? " ,`GeoLocID`='" + userSession.geoLocationId + "'" : "")
						+ ";";
				mainDB.execute(sql1);

				String sql2 = "update `erprev_posrev`.`clients2` set `LastHitDate`=UTC_TIMESTAMP(),`LastHitIP`='" + userSession.ipAddress + "'"
								+ ", `LastHitPurpose`='Module " + moduleID + " Usage by User-ID:" + userSession.getUserId() + "'"
								+ " where `ID`=" + userSession.getClientId();
				mainDB.execute(sql2);
			} catch (Exception err) {
			}
		}

	}

	private static String fromUnixTimeSql(String value, String fallback) {
		try {
			return "FROM_UNIXTIME(" + new BigDecimal(value.trim()).toPlainString() + ")";
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public static void saveGlobalSession(UserSession userSession, DbConnection mainDB) {
		if (logCentralUsage) {
			try {
				String sql1 = "replace INTO `erprev_posrev`.`global_session` set "
						+ " `LastUpdate`=UTC_TIMESTAMP() ,`CID`='" + userSession.getClientId() + "'"
						+ " ,`UID`='" + userSession.getUserId() + "'"
						+ " ,`IP`='" + userSession.ipAddress + "'"
						+ " ,`Device`='" + (!userSession.deviceType.isEmpty() ? (userSession.deviceType + "-") : "") + userSession.deviceName + "'"
						+ " ,`GeoLocID`='" + userSession.geoLocationId + "'"
						+ ";";
				mainDB.execute(sql1);
			} catch (Exception err) {
			}
		}
	}

	public static void updateGlobalSession(UserSession userSession, DbConnection mainDB) {
		if (logCentralUsage) {
			try {
				String sql1 = "update `erprev_posrev`.`global_session` set "
						+ " `LastUpdate`=UTC_TIMESTAMP()"
						+ " ,`IP`='" + userSession.ipAddress + "'"
						+ " ,`GeoLocID`='" + userSession.geoLocationId + "'"
						+ " where `CID`='" + userSession.getClientId() + "'"
						+ " and `UID`='" + userSession.getUserId() + "'"
						+ ";";
				mainDB.execute(sql1);
			} catch (Exception err) {
			}
		}
	}

	public static void deleteGlobalSession(UserSession userSession, DbConnection mainDB) {
		if (logCentralUsage) {
			try {
				String sql1 = " delete from `erprev_posrev`.`global_session` "
						+ " where `CID`='" + userSession.getClientId() + "'"
						+ " and `UID`='" + userSession.getUserId() + "'"
						+ ";";
				mainDB.execute(sql1);
			} catch (Exception err) {
			}
		}
	}

	/**
	 * generate internal script name that is unique to the url of the request,
	 * then load the settings.
	 */
	public static void setScriptName(HttpServletRequest request, HttpServletResponse response, DbConnection db,
			UserSession userSession) {
		String url = request.getRequestURL() + "";
		String queryString = request.getQueryString();
		if (hasText(queryString)) {
			url = url + "?" + queryString;
		}
		request.setAttribute("scriptname", "_" + Math.abs(url.hashCode()) + "_");

		loadSettings(request, db, userSession);
	}

	/**
	 * Validate the license key
	 * 
	 * @throws ApplicationErrorException
	 * @throws SubscriptionExpiredException
	 */
	public static void checkLicense(UserSession userSession, ServletContext context)
			throws ApplicationErrorException, SubscriptionExpiredException {
		userSession.setLicensed(isTrue(context.getAttribute("licensed").toString()));
		if (!SchedulerContextListener.isValidLicenseKey(new String(getBytes(ConfigKeys.getKey())))) {
			throw new ApplicationErrorException("Invalid Software Component Detected");
		}
		if (!(isTrue(context.getAttribute("activated").toString()))) {
			throw new ApplicationErrorException(ApplicationHelper.localizeCaption(userSession, "Application Not properly initialized")
					+ ": " + context.getAttribute("ErrorMsg"));
		}
		if (isTrue(context.getAttribute("expired").toString())) {
			throw new SubscriptionExpiredException(
					ApplicationHelper.localizeCaption(userSession, "Application License Expired") + ": " + context.getAttribute("ErrorMsg"));
		}
	}

	/**
	 * Appends the transaction ID as xml/Json for API requests
	 */
	public static void appendTransactionId(StringBuilder buffer, UserSession userSession, int transactionID) {

		if (!userSession.apiMode)
			return;
		// 3 is JSON, 1 and 2 are XML
		switch (userSession.outputFormat) {
		case 3:
			buffer.append(",\"TransactionID\":\"" + transactionID + "\" ");
			break;
		case 1:
		case 2:
			buffer.append( ("<TransactionID>" + transactionID + "</TransactionID>"));
			break;
		}
	}

	/**
	 * Adds header and footer xml/Json to replys
	 */
	public static void appendReply(StringBuilder buffer, UserSession userSession, String reply) {
		
		int outputFormat=2;
		if(userSession.apiMode) {
			outputFormat=userSession.outputFormat;
		}
		switch (outputFormat) {
		case 3:
			append(buffer,"{ ");
			if (userSession.hasWarning() == true || userSession.hasError() == true) {
				append(buffer,"\"status\":\"0\"  ,\"error\":\"");
				if (userSession.hasWarning())
					append(buffer,escapeJson(userSession.getWarning()));
				if (userSession.hasError())
					append(buffer,escapeJson(userSession.getError()));
				append(buffer,"\" ");
			} else {
				if (userSession.hasSuccess()) {
					append(buffer,"\"status\":\"1\" ,\"msg\":\"");
					append(buffer,escapeJson(userSession.getSuccess()));
					append(buffer,"\" ");
				}
			}
			if(isNotEmpty(reply)) {
				append(buffer,reply);
			}
			append(buffer,"}");
			break;
		case 1:
		case 2:
			append(buffer,"<reply ");
			if (userSession.hasWarning() == true || userSession.hasError() == true) {
				append(buffer,"status=\"0\" msg=\"\" ");
				append(buffer," error=\"");
				if (userSession.hasWarning())
					append(buffer,escapeXml(userSession.getWarning()));
				if (userSession.hasError())
					append(buffer,escapeXml(userSession.getError()));
				append(buffer,"\" ");

			} else {
				if (userSession.hasSuccess()) {
					append(buffer,"status=\"1\" error=\"\" msg=\"");
					append(buffer,escapeXml(userSession.getSuccess()));
					append(buffer,"\" ");
					append(buffer,("lastupdate=\"" + ApplicationHelper.currentTimestamp() + "\" "));
				}
			}
			append(buffer,">");
			if(isNotEmpty(reply)) {
				append(buffer,reply);
			}
			append(buffer,"</reply>");
			break;
		}
		
	}

	public static void appendAlerts(StringBuilder buffer, UserSession userSession) {
		appendErrorAlert(buffer,userSession);
		appendSuccessAlert(buffer,userSession);
		appendInfoAlert(buffer,userSession);
	}
	public static void appendInfoAlert(StringBuilder buffer, UserSession userSession) {
		if (userSession.hasInfo() == true ) {
			buffer.insert(0,(
					"<div class=\"alert alert-info alert-dismissible\">"+
                    "<button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"+
					""+userSession.getInfo()+"</div>"));
		}
		userSession.clearInfo();
	}
	public static void appendWarningAlert(StringBuilder buffer, UserSession userSession) {
		if (userSession.hasWarning() == true) {
			append(buffer, ("<div class=\"alert alert-warning alert-dismissible\">"+
                    "<button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"+
                    "<i class=\"icon fa fa-warning\"></i>" + userSession.getWarning() + "</div>"));
		}
		// the login pages print no other alert: the refusal they record as an error shows here too
		StringBuilder error = new StringBuilder();
		appendErrorAlert(error, userSession);
		append(buffer, error.toString());
	}

	public static void appendErrorAlert(StringBuilder buffer, UserSession userSession) {
		if (userSession.hasError() == true) {
			buffer.insert(0,("<div class=\"alert alert-warning alert-dismissible\">"+
                    "<button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"+
                    "<i class=\"icon fa fa-warning\"></i>" +userSession.getError()+"</div>"));
		}
		userSession.clearError();
	}
	public static void appendSuccessAlert(StringBuilder buffer, UserSession userSession) {
		
		if (userSession.hasSuccess() == true ) {
			
			buffer.insert(0,("<div class=\"alert alert-success alert-dismissible\">"+
					"<button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"+
                    "<i class=\"icon fa fa-check\"></i>"+userSession.getSuccess()+"</div>"));
		}
		userSession.clearSuccess();
	}
	
	public static void appendWarningMessage(StringBuilder buffer, String message) {
		buffer.append(("<div class=\"alert alert-warning alert-dismissible\">"+
                "<button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"+
                "<i class=\"icon fa fa-check\"></i>"+message+"</div>"));
	}

	/**
	 * Loads the IDs of the modules allowed by the account's key level
	 */
	public static void loadAllowedModules(DbConnection db, UserSession userSession) {
		if (userSession.config.getIntProperty("appkeylevel") > 0 && (isBlank(userSession.config.getProperty("AllowedModules")))) {
			boolean closedb = false;
			if (db == null) {
				db = ApplicationHelper.openMainDb(userSession);
				closedb = true;
			}
			StringBuilder allowedModules = new StringBuilder("0");// module 0 is always allowed
			try {
				QueryResult rs = db.query("select `ID` from `modules` where "
						+ "`AppKeyLevel`>=" + userSession.config.getIntProperty("appkeylevel") );
				while (rs.next()) {
					allowedModules.append(",").append(rs.getString("ID"));
				}
				rs.close();
			} catch (Exception e) {
			}
			userSession.config.setProperty("AllowedModules", allowedModules.toString());
			if (closedb) {
				db.close();
				db = null;
			}
		}
	}

	/**
	 * Load app-wide properties
	 * 
	 * @param userSession
	 */
	public static void loadProperties(UserSession userSession) {
		AppConfig uiAppConfig = new AppConfig();
		userSession.config = uiAppConfig.load(configName);
	}

	/**
	 * Finds the client account from the _OID parameter or, if it is not given,
	 * from the server name of the request, and loads its properties.
	 * 
	 * @throws SubscriptionExpiredException
	 */

	public static void initAccount(HttpServletRequest request, HttpServletResponse response, UserSession userSession)
			throws SubscriptionExpiredException {

		loadProperties(userSession);
		
		userSession.config.setProperty("_OID", "");
		DbConnection db = ApplicationHelper.openMainDb(userSession);
		QueryResult rs;
		int clientID = 0;
		String serverName = request.getServerName();
		

		if (isNotEmpty(getParamValue(request, "_OID")) && parseIntParam(request, "_OID") > 0) {
			clientID = parseIntParam(request, "_OID");

		}else {
			rs = db.query("select `ClientID` from `erprev_posrev`.`accessurl` where `URL`='" + escapeSql(serverName)
							+ "' and `AppID`=" + userSession.appId);
			
			if (rs.next()) {
				clientID = rs.getInt("ClientID");
			}
			rs.close();
		}

		if (clientID > 0) {
			String sql = "select *,(TIMESTAMP(`LicenseExpires`,'23:59:59') > UTC_TIMESTAMP() ) as `LicenseValid`"
					+ ",DATEDIFF(`LicenseExpires`,CURDATE())  as `ExpireDays`"
					+ " from `erprev_posrev`.`clients2` where `ID`=" + clientID;
			rs = db.query(sql);
			if (rs.getRowCount() > 0) {
				rs.next();
				if (rs.getInt("Enabled") == 0) {
					rs.close();
					db.disconnect();
					throw new SubscriptionExpiredException(ApplicationHelper.localizeCaption(userSession, "Account is disabled!"));
				}

				userSession.config.setProperty("_OID", rs.getString("ID"));
				userSession.config.setProperty("ClientID", rs.getString("ID"));
				userSession.config.setProperty("OrgName", rs.getString("CompanyName"));
				userSession.config.setProperty("OrgContactName", rs.getString("ContactName"));
				userSession.config.setProperty("OrgMobileNumber", rs.getString("MobileNumber"));
				userSession.config.setProperty("OrgEmail", rs.getString("Email"));
				userSession.config.setProperty("OrgAddress", rs.getString("Address"));

				userSession.setClientId(rs.getInt("ID"));
				userSession.setCompanyName(rs.getString("CompanyName"));
				userSession.config.setProperty("IsFree", rs.getInt("IsFree") + "");
				
				if(rs.getInt("IsFree")==1) {
					userSession.setFreeAccount();
				}

				userSession.config.setProperty("AppType", rs.getString("Type"));
				userSession.config.setProperty("ExpireDays", rs.getString("ExpireDays"));

				userSession.config.setProperty("expired", rs.getInt("LicenseValid") + "");
				userSession.config.setProperty("DBName", rs.getString("DB_NAME"));
				userSession.config.setProperty("ClientResPath", rs.getString("ClientResPath"));
				userSession.config.setProperty("maxallowedusers", rs.getString("Users"));
				
				//appkeylevel
				userSession.config.setProperty("appkeylevel", rs.getString("AppKeyLevel"));
				userSession.config.setProperty("Keytimestamp", rs.getString("DateRegLong"));
				userSession.config.setProperty("DateRegLong", rs.getString("DateRegLong"));
				rs.close();
				loadAllowedModules(db, userSession);
			}
			rs.close();
			db.disconnect();
			db = null;
		} else {
			userSession.config = null;
			throw new ValidationException(ApplicationHelper.localizeCaption(userSession, "URL Error! Please check " + "the access url. " + serverName
					+ " An account for the url was not found "));
		}
	}

	public static QueryParts createPaging(HttpServletRequest request, UserSession userSession) {
		return createPaging(request, userSession, 0);
	}

	public static QueryParts createPaging(HttpServletRequest request, UserSession userSession, int maxRows) {
		
		int startIndex = parseIntParam(request, "startRow");
		int totalRecords = parseIntParam(request, "TotalRecords");
		return buildPaging(startIndex,totalRecords,userSession,maxRows);
	}
	public static QueryParts buildPaging(int startIndex,int totalRecords, UserSession userSession, int maxRows) {
		QueryParts queryParts = new QueryParts();
		if (startIndex > -1)
			queryParts.start = startIndex;
		if (totalRecords > -1)
			queryParts.totalRows = totalRecords;
		if (maxRows == 0) {
			if (userSession.defaultPaging)
				queryParts.maxRows = queryParts.defaultMaxRows;
		} else {
			queryParts.maxRows = maxRows;
		}

		if (queryParts.rowLimit < 1)
			queryParts.rowLimit = queryParts.maxRows;
		if (queryParts.rowLimit > queryParts.maxRows)
			queryParts.rowLimit = queryParts.maxRows;
		if (queryParts.totalRows > queryParts.rowLimit) {
			if (queryParts.start > 0)
				queryParts.limitClause = " limit " + queryParts.start;
			if (queryParts.start > 0 && queryParts.rowLimit > 0)
				queryParts.limitClause += "," + queryParts.rowLimit;
			else if (queryParts.start == 0 && queryParts.rowLimit > 0)
				queryParts.limitClause = " limit 0," + queryParts.rowLimit;
		} else
			queryParts.limitClause = " limit 0," + queryParts.rowLimit;
		return queryParts;
	}

	public static void countTotalRows(UserSession userSession, DbConnection db, QueryParts queryParts, String rootSQL) {
		if (queryParts.counted) {
			return;
		}
		String sql;
		if (queryParts.totalRows == 0) {
			sql = "SELECT FOUND_ROWS() as  `TotalRecords`";
			try {
				QueryResult rs = db.query(sql);
				rs.next();
				queryParts.totalRows = rs.getInt("TotalRecords");
				rs.close();
			} catch (Exception e) {
			}
		}
		queryParts.hasMore = queryParts.totalRows > queryParts.rowLimit;
		queryParts.counted = true;
	}

	public static String buildTotalsHeader(UserSession userSession, QueryParts queryParts, String totalCaption, String totalValue) {
		return ("<h3 class=\"redcolor view_totals\">" + totalCaption + ": " + totalValue
				+ ( queryParts.hasMore ?  " out of " + queryParts.totalRows : "")+"</h3>");
	}
	public static String buildTotalsHeader(UserSession userSession, String totalCaption,String totalValue) {
		return ("<h3 class=\"redcolor view_totals\">" + totalCaption + ": " + totalValue
				+ "</h3>");
	}

	public static String buildPagerHtml(UserSession userSession, DbConnection db, QueryParts queryParts,
			String querySQL, String _link) {
		countTotalRows(userSession,db,queryParts,querySQL);
		String pagerHTML = "";
		if (queryParts.hasMore) {
			queryParts.end = queryParts.start + queryParts.rowLimit;
			if (queryParts.end > queryParts.totalRows)
				queryParts.end = queryParts.totalRows;
			pagerHTML = "<span>Rows <b>" + (queryParts.start + 1) + "</b> to <b>" + queryParts.end + "</b> of <b>"
					+ formatNumber((double) queryParts.totalRows) + "</b></span>";
			pagerHTML += "<span style=\"margin-left:20px;\"> Page: </span>" + "    ";
			int pCount = 0;
			for (int i = 0; i < queryParts.totalRows;) {
				pCount++;
				pagerHTML += "<a href=\"" + _link + "&startRow=" + i + "&RowLimit=" + queryParts.rowLimit
						+ "&TotalRecords=" + queryParts.totalRows + "\"  class=\""
						+ (queryParts.start == i ? "active" : "") + "\">" + pCount + "</a>";
				i += queryParts.rowLimit;
			}
		}
		return pagerHTML;
	}

	public static void closeOutput(HttpServletRequest request,PrintWriter outPR, DbConnection mainDB, String dbClientID) {
		boolean v = true;
		if (isSet(request.getAttribute("outputcloseable")))
			v = asBoolean(request.getAttribute("outputcloseable"));
		if (v) {
			if (outPR != null)
				outPR.close();
			outPR = null;
			try {
				if (mainDB != null) {
					mainDB.release(dbClientID);
					mainDB.close();
					mainDB = null;
				}
			} catch (Exception e) {
			}
		}
	}



    /**
     * Calls preparePaging first so paged, startRow, rowLimit and totalRecords are filled before
     * use. rowLimit must be above zero for the page loop to advance.
     */
    public static String pageSelectHtml(UserSession se, DbConnection oc,
    		QueryParts q, String formID, String changeCall) {

      preparePaging(se, oc, q, formID);
      String out;
      if (q.paged) {
    	  // endRow is exclusive of startRow and clamped to the total. For example, startRow 40,
    	  // rowLimit 20 and totalRecords 53 give 60, clamped to 53, shown as "Rows 41 to 53".
    	  q.endRow = q.startRow + q.rowLimit;

        if (q.endRow > q.totalRecords)
        	q.endRow = q.totalRecords;

        out = "<span>Rows <b>" + (q.startRow + 1) + "</b> to <b>" + q.endRow + "</b> of <b>" + formatNumber(q.totalRecords) + "</b></span>";
        out +=   "<span style=\"margin-left:20px;\"> Page: </span>" ;
        out += "    " ;

        out += "<select name=\"startRow\" onchange=\""+changeCall+"\">";

        int c = 0;
        // Builds one option per page, ceil(totalRecords / rowLimit) in all. With 53 rows and a
        // limit of 20, the values are 0, 20 and 40, labelled 1 to 3.
        for (int i = 0; i < q.totalRecords; i = i + q.rowLimit) {
          c++;
          // An option is marked selected only when startRow equals a page boundary exactly.
          out += "<option value=\"" + i + "\"  " + ((q.startRow == i) ? "selected" : "") + ">" + c + "</option>";
        }
        out += "</select><input type=\"hidden\" name=\"RowLimit\" value=\"" + q.rowLimit + "\" />";
        out += "<input type=\"hidden\" name=\"TotalRecords\" value=\"" + q.totalRecords + "\" />";
      } else {
        // When paging is off, the whole set is one range and no selector or hidden fields are
        // written.
        out = "<span>Rows <b>" + (q.startRow + 1) + "</b> to <b>" + q.totalRecords + "</b> of <b>" +  q.totalRecords + "</b></span>";
        return out;
      }
      return out;
    }

    /**
     * Returns an empty string when paging is off. When hidePageLinks is set, the row summary is
     * still shown but the page links are not.
     */
    public static String pageNavHtml(UserSession se, DbConnection oc, QueryParts q, String formID) {

    preparePaging(se, oc, q, formID);
    if (q.paged) {
      q.endRow = q.startRow + q.rowLimit;

      if (q.endRow > q.totalRecords)
        q.endRow = q.totalRecords;

      String out = "<nav class=\"text-right view_totals hideonprint\"><ul class=\"pagination no-margin\">";
      out += "<li ><span>Showing rows " + (q.startRow + 1) + " to " + q.endRow + " of " + formatNumber(q.totalRecords) + "</span></li>";
      out += "<li ><span> Page: </span></li>";
      out += "    " ;

      int c = 0;
      if (!se.hidePageLinks) {
        for (int i = 0; i < q.totalRecords; i = i + q.rowLimit) {
          c++;
          // The current page is a plain span. Other pages call the client handler with rowLimit,
          // that page's start row and the total.
          out += "<li class='" + ((q.startRow == i) ? "active" : "") + "'>" + ((q.startRow == i) ? "<span>" + c + "</span>" : "<a  onclick='pU.submitpagenatedform2(this," + q.rowLimit + "," + i + "," + q.totalRecords + "); return false;'>" + c + "</a>") + "</li>";
        }
      }
      out += "</ul></nav>";
      return out;
    } else {
      return "";
    }

  }

    /**
     * Same paging rules as the HTML variants. Returns an empty string when paging is off.
     * TotalRecords is written raw in the element and formatted in the attribute.
     */
    public static String pageNavXml(UserSession se, DbConnection oc, QueryParts q, String formID) {

    String out = "";
    preparePaging(se, oc, q, formID);
    if (q.paged) {
      q.endRow = q.startRow + q.rowLimit;

      if (q.endRow > q.totalRecords)
        q.endRow = q.totalRecords;

      out = "<TotalRecords>" + q.totalRecords + "</TotalRecords><RecordNavigation" +
        " TotalRecords=\"" + formatNumber(q.totalRecords) + "\"" +
        " startRow=\"" + (q.startRow + 1) + "\"" +
        " endRow=\"" + q.endRow + "\" " +
        " RowLimit=\"" + q.rowLimit + "\" " +
        ">";

      int c = 0;
      if (!se.hidePageLinks) {
        for (int i = 0; i < q.totalRecords; i = i + q.rowLimit) {
          c++;
          String cr = "0";
          if (q.startRow == i) {
            // current is "1" only for the page whose start equals startRow.
            cr = "1";
          }
          out += "<startRowOptions value=\"" + i + "\" startRow=\"" + i + "\" TotalRecords=\"" + q.totalRecords + "\" RowLimit=\"" + q.rowLimit + "\" Page=\"" + c + "\" current=\"" + cr + "\" />";
        }
      }

      out += "</RecordNavigation>";
    }

    return out;
  }

  /**
   * Returns a member fragment, not a complete object, so the caller must place it inside braces.
   * When paging is off, it yields "pagenation":{}. All values are quoted strings, and startRow is
   * 1-based.
   */
  public static String pageNavJson(UserSession se, DbConnection oc, QueryParts q, String formID) {

    String out = "";
    preparePaging(se, oc, q, formID);

    out = "\"pagenation\":{";
    if (q.paged) {
      q.endRow = q.startRow + q.rowLimit;

      if (q.endRow > q.totalRecords)
        q.endRow = q.totalRecords;

      out += "\"TotalRecords\":\"" + q.totalRecords + "\" " +
        ",\"startRow\":\"" + (q.startRow + 1) + "\" " +
        ",\"endRow\":\"" + q.endRow + "\"  " +
        ",\"PageLimit\":\"" + q.rowLimit + "\" ";

    }
    out += "}";

    return out;
  }

  /**
   * Never returns null. A missing attribute or one that fails the cast is replaced by a new
   * UserSession stored under "user".
   */
  public static UserSession getSessionUser(HttpSession se) {
    UserSession user = null;
    try {
      user = (UserSession) se.getAttribute("user");
    } catch (Exception ex) {
    }
    if (user == null) {
      user = new UserSession();
      se.setAttribute("user", user);
    }
    return user;
  }

 
  /**
   * Reuses a row only when name, mobile, email and address all match exactly, and returns the
   * first such ID. If there is no match, or the lookup throws, it inserts a new row for the
   * session's location and returns its generated ID as text.
   */
  @SneakyThrows
  public static String findOrCreateCustomer(HttpServletRequest request, StringBuilder wout, UserSession se, DbConnection oc, String Name, String Address, String Tel, String Email) {
    QueryResult r;
    String id = "";
    try {
      r = oc.query(
        "select " +
          "`ID`" +
          " from " +
          "`customers1`" +
          " where " +
          "`Name`='" + quoteLiteral(Name) + "'" +
          " and `Mobile`='" + quoteLiteral(Tel) + "' " +
          " and `Email`='" + quoteLiteral(Email) + "'" +
          " and `Address`='" + quoteLiteral(Address) + "'" +
          "" +
          " limit 1");
      while (r.next()) {
        id = r.getString("ID");
        r.release();
        return id;
      }
    } catch (Exception ex) {
    }
    
    oc.execute(
      "INSERT INTO `customers1`" +
        " set" +
        "`ID`=NULL," +
        "`LocationID`=" + se.getLocationId() +
        " ,`Name`='" + quoteLiteral(Name) + "'" +
        " ,`Address`='" + quoteLiteral(Address) + "'" +
        " ,`Mobile`='" + quoteLiteral(Tel) + "'" +
        " ,`Email`='" + quoteLiteral(Email) + "'" +
        " ,`DateTime`=UTC_TIMESTAMP()"
    );

    // Must follow the insert on the same connection to return the ID of that row.
    int l = oc.lastInsertId();
    id = l + "";
    return id;
  }

  /**
   * True when at least one row was changed. An unknown id gives false.
   */
  @SneakyThrows
  public static boolean updateCustomer(HttpServletRequest request, StringBuilder wout, UserSession se, DbConnection oc, String id, String Name, String Address, String Tel, String Email) {
    String qry;

    qry = "update " +
      " `customers1`" +
      " set" +
      " `Name`='" + quoteLiteral(Name) + "'" +
      " ,`Address`='" + quoteLiteral(Address) + "'" +
      " ,`Mobile`='" + quoteLiteral(Tel) + "'" +
      " ,`Email`='" + quoteLiteral(Email) + "'" +
      " where `ID`='" + quoteLiteral(id) + "'";

    int count = oc.execute(qry);
    return count > 0;
  }

  /**
   * Null becomes the text "null". Backslashes are doubled first so the backslash added for NUL is
   * not doubled again. For example, a'b\c becomes a''b\\c.
   */
  private static String quoteLiteral(String value) {
    String s = String.valueOf(value);
    return s.replace("\\", "\\\\").replace("'", "''").replace("\0", "\\0");
  }


  /**
   * Null or "en" leaves translations as they are. An unsupported code is reset to "en" without
   * loading. The code is checked against supportedLanguages before it is used as a column name.
   */
  public static void loadLanguage(DbConnection oc, UserSession se) {

    if (se.language == null || se.language.equalsIgnoreCase("en")) {
      return;
    }

    boolean found = false;
    for (String lang : supportedLanguages) {
      if (lang.equalsIgnoreCase(se.language)) {
        found = true;
        break;
      }
    }

    if (!found) {
      se.language = "en";
      return;
    }

    // The map is replaced before the query, so a failed query leaves it empty or partly filled.
    se.translations = new HashMap<Integer, String>();

    try {
      QueryResult r = oc.query("select `hashcode`,`en`,`" + se.language + "` from `" + se.schemaName + "`.`lang`");
      while (r.next()) {
        String text = r.getString(se.language);
        // Empty or missing translations fall back to the English text under the same hashcode key.
        if (text == null || text.isEmpty()) {
          text = r.getString("en");
        }
        se.translations.put(r.getInt("hashcode"), text);

      }
      r.release();
    } catch (Exception ex) {
    }

  }

  /**
   * Same rules as loadLanguage, applied to altLanguage and altTranslations.
   */
  public static void loadAltLanguage(DbConnection oc, UserSession se) {
    if (se.altLanguage == null || se.altLanguage.equalsIgnoreCase("en")) {
      return;
    }

    boolean found = false;

    for (String lang : supportedLanguages) {
      if (lang.equalsIgnoreCase(se.altLanguage)) {
        found = true;
        break;
      }
    }

    if (!found) {
    	se.altLanguage = "en";
      return;
    }

    se.altTranslations = new HashMap<Integer, String>();

    try {
      QueryResult r = oc.query("select `hashcode`,`en`,`" + se.altLanguage + "` from `" + se.schemaName + "`.`lang`");
      while (r.next()) {
        String text = r.getString(se.altLanguage);
        if (text == null || text.isEmpty()) {
          text = r.getString("en");
        }
        se.altTranslations.put(r.getInt("hashcode"), text);
      }
      r.release();
    } catch (Exception ex) {
    }
  }

 

  /**
   * Builds menu, group and item entries in this order: module menus, custom reports, custom
   * modules, admin items, then help. On any error, the failure is logged with the last SQL, and
   * the items added so far are returned.
   */
  public static JSONObject buildMenu(DbConnection oc, UserSession se) {
    JSONObject root = new JSONObject();

    try {
      QueryResult r = oc.query(
        "SELECT " +
          "" + SqlBuilder.menuQuery(se.schemaName) + "" +
          " and  `modules`.`ID` in (" + se.getModuleIds() + ")" +
          " order by `modulemenu`.`ID` ASC" +
          " ,`GroupDisplayOrder` asc" +
          " ,`GroupLabel` asc" +
          " ,`DisplayOrder` asc, `URL` asc," +
          "`Label` asc " +
          " ,`modules_sub`.`ID` asc" +
          ""
      );

      String url = "";
      while (r.next()) {
        // Skips a row only when its URL matches the previous row's, so only consecutive duplicates
        // in the sort order are dropped.
        if (isSame(url, r.getString("URL"))) {
          continue;
        }
        url = r.getString("URL");
        url = r.getString("URL");
        addMenuItem(root, r.getString("Label"), url, r.getString("SMID"), sanitize(r.getString("Title")), sanitize(r.getString("Target")), r.getString("Icon"), r.getString("AllowMultiple"), r.getString("GroupLabel"),
          r.getString("GroupIcon"), r.getString("GroupMenuLabel"), r.getString("MenuIcon"));
      }

      r.releaseAll();
      r = oc.query(
        "SELECT " +
          " 'Custom Reports' as `GroupMenuLabel`" +
          ", 'fa fa-book' as `MenuIcon`" +
          ", '' as `GroupLabel`" +
          ", 'fa fa-table' as `GroupIcon`" +
          ", 0 as `AllowMultiple`" +
          ", 'fa fa-table' as `Icon`" +
          ", '' as `Target`" +
          ", `Description` as `Title`" +
          ", concat('CQ_',`Type`,'_',`ID`) as `SMID`" +
          ", LEFT(`Description`,30) as `Label`" +
          ", 0 as `Mode`" +
          ",`DS`" +
          "      ,`ID`,`Type`,`ModulePath`" +
          " FROM `customquery`" +
          " WHERE" +
          "   `UID`=" + se.getUserId() + " " +
          "union SELECT " +
          " 'Custom Reports' as `GroupMenuLabel`" +
          ", 'fa fa-book' as `MenuIcon`" +
          ", '' as `GroupLabel`" +
          ", 'fa fa-table' as `GroupIcon`" +
          ", 0 as `AllowMultiple`" +
          ", 'fa fa-table' as `Icon`" +
          ", '' as `Target`" +
          ", `Description` as `Title`" +
          ", concat('CQ_',`Type`,'_',`ID`) as `SMID`" +
          ", LEFT(`Description`,30) as `Label`" +
          ", 1 as `Mode`" +
          ",'-1' as `DS`" +
          ",`ID`,`Type`,'DataQueryBaseM' as `ModulePath`" +
          " FROM `customquery_m`" +
          " WHERE" +
          "   `UID`=" + se.getUserId() + "" +
          ""
      );

      while (r.next()) {
        String purl = "";
        // The separator is "&" when DS is 0 and "?" otherwise, and Mode picks qid0 or qid1. For
        // example, ModulePath X, DS 2, Mode 0 and ID 7 give "X?runnow=1&qid0=7".
        purl = r.getString("ModulePath") + (r.getInt("DS") == 0 ? "&" : "?") + "runnow=1&qid" + r.getString("Mode") + "=" + r.getString("ID");

        addMenuItem(root, r.getString("Label"), purl, r.getString("SMID"), sanitize(r.getString("Title")), sanitize(r.getString("Target")), r.getString("Icon"), r.getString("AllowMultiple"), r.getString("GroupLabel"),
          r.getString("GroupIcon"), r.getString("GroupMenuLabel"), r.getString("MenuIcon"));
      }
      r.release();


      // Permission 44 adds a view entry and 55 an add entry for each module. Either permission
      // makes the query run.
      if (se.hasPermission(44) || se.hasPermission(55)) {
        boolean ap = false;
        boolean aap = false;

        ap = (se.hasPermission(44));
        aap = (se.hasPermission(55));

        String sql = "SELECT " +
          "`ID`,'Custom Modules' as `GroupMenuLabel`, 'fa fa-database' as `MenuIcon`, LEFT(`Description`,30) as `GroupLabel`, " +
          "'fa fa-table' as `GroupIcon`, " +
          "0 as `AllowMultiple`, 'fa fa-table' as `Icon`, " +
          "'' as `Target`, `Description` as `Title`, concat('SD_',`ID`) as `SMID`, LEFT(`Description`,30) as `Label` " +
          "FROM `shareddatabase` " +
          "where  1 >0" +
          " and (`LocationID`=" + se.getLocationId() + " OR `LocationID`=0)";

        // A null UserIDS opens the module to everyone. Wrapping the list in commas means user 12
        // matches ",12," but not ",112,".
        QueryResult rp = oc.query(sql +
          " and (`UserIDS` is null or " + "concat(',',`UserIDS`,',') like '%," + se.getUserId() + ",%' )"
        );
        while (rp.next()) {
          String vpurl = "CustomModule_Records.jsp?TableID=" + rp.getString("ID");
          String apurl = "CustomModule_Records.jsp?action2=1&TableID=" + rp.getString("ID");


          if (ap) {
            addMenuItem(root, "View Records", vpurl, rp.getString("SMID"), sanitize(rp.getString("Title")), sanitize(rp.getString("Target")), "fa fa-table", rp.getString("AllowMultiple"), rp.getString("GroupLabel"),
              rp.getString("GroupIcon"), rp.getString("GroupMenuLabel"), rp.getString("MenuIcon"));
          }
          if (aap) {
            addMenuItem(root, "Add Record", apurl, rp.getString("SMID"), sanitize(rp.getString("Title")), sanitize(rp.getString("Target")), "fa fa-plus-square", rp.getString("AllowMultiple"), rp.getString("GroupLabel"),
              rp.getString("GroupIcon"), rp.getString("GroupMenuLabel"), rp.getString("MenuIcon"));
          }

        }
        rp.releaseAll();

      }

      if (onlineEdition) {
        // These items appear only for user ID 1 in the online edition. API items also need
        // apiAccess 1.
        if (se.getUserId() == 1) {
          addMenuItem(root, "License Details", "OnlineLicenseDetails", "", "", "", "", "0", "Software License", "", "Administration", "fa fa-ticket");
          addMenuItem(root, "Download Database", "OnlineDatabaseDownload", "", "Download entire database for offline use/backup", "", "fa fa-cloud-download", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
          if (se.apiAccess == 1) {
            addMenuItem(root, "Manage API Access", "ManAcessAPI", "", "Manage API Access Keys and Tokens", "", "fa fa-code", "0", "General Configuration", "", "Administration", "fa fa-ticket");
            addMenuItem(root, "View API Token Usage Log", "AccessAPIUsageLogView", "", "", "", "fa fa-archive", "0", "General Configuration", "", "Administration", "fa fa-ticket");
          }
        }
      }



      // User ID 1 gets the database maintenance items in every edition.
      if (se.getUserId() == 1) {
        addMenuItem(root, "Reset Database", "OnlineDatabaseReset", "", "Reset entire database deleting all transactions", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All " + se.getCustomerLabel() + " Balances", "OnlineDatabaseZeroCustomers", "", "Zero all " + se.getCustomerLabel() + " Balances using credit/dedit " + se.getNotesLabel(), "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Disable Duplicate " + se.getCustomerLabel() + " Records", "OnlineDatabaseCleanCustomers", "", "Disable Duplicate " + se.getCustomerLabel() + " Records based on Mobilenumber,Email," + se.getIdentityFieldLabel(), "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All Bank Account Balances", "OnlineDatabaseZeroBanks", "", "Zero all Bank Balances using Widthrawal/Cash-Lodgment ", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All " + se.getSupplierLabel() + " Balances", "OnlineDatabaseZeroSuppliers", "", "Zero all " + se.getSupplierLabel() + " Balances using credit/dedit " + se.getNotesLabel(), "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All Stock Balances", "OnlineDatabaseZeroStocks", "", "Zero all Stock Balances using stock adjustments", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
        addMenuItem(root, "Zero All " + se.getMaterialLabel()+"-Stock Balances", "OnlineDatabaseZeroStocksRawm", "", "Zero all " + se.getMaterialLabel() + "-Stock Balances using " + se.getMaterialLabel() + "-Usage", "", "fa fa-gears", "0", "Super-Admin Tasks", "", "Administration", "fa fa-ticket");
      }

      if (se.getUserId() == 1 && se.getProductInventory() > 0) {
        addMenuItem(root, se.getProductLabel() + "-Stock Importation", "FreshProductStockImport", "", "" + se.getProductLabel() + "-Stock Mass Registration/Intake", "", "fa fa-download", "0", "", "", "<span class=\"ProductLabel\" /> Inventory", "fa fa-building");
      }
      if (se.getUserId() == 1 && se.getMaterialInventory() == 1) {
        addMenuItem(root, se.getMaterialLabel() + "-Stock Importation", "FreshMaterialStockImport", "", "" + se.getMaterialLabel() + "-Stock Mass Registration/Intake", "", "fa fa-download", "0", "", "", "<span class=\"MaterialLabel\" /> Inventory", "fa fa-bitbucket");
      }
     
      // Help items are added last, so they always appear after the other groups.
      addMenuItem(root, "Help/Knowledge Base", "https://" + se.supportHost + "/help", "", "", "_blank", "", "0", "", "fa fa-support", "Help/Support", "fa fa-support");
      addMenuItem(root, "Online Support", (onlineEdition ? "OnlineSupport" : "https://" + se.supportHost + "/contact?subject=" + se.productName + " SUPPORT&org=" + se.getOrganizationName() + " (" + se.getOrganizationCode() + ")&email=" + se.getEmail() + "&mobile=" + se.getMobile() + ""), "", "", "_blank", "", "0", "", "fa fa-support", "Help/Support", "fa fa-support");
     
    } catch (Exception ex) {
      logError(se, (Object) (ex.getMessage() + "SQL:" + oc.lastSql()));
    }
    return root;
  }

  // Adds an entry under its top-level menu and group; empty group and icons fall back to defaults.
  public static void addMenuItem(JSONObject root, String label, String url, String id, String title, String target, String icon, String allowMultiple, String group, String groupIcon, String level1Group, String level1GroupIcon) {
    JSONArray ja;
    JSONObject l1;
    JSONObject item;
    String GroupMenu = "-";
    String currentIcon = icon;
    if (group.isEmpty()) {
      group = GroupMenu;
    }
    if (icon.isEmpty()) {
      currentIcon = "fa fa-link";
    }
    if (groupIcon.isEmpty()) {
      groupIcon = "fa fa-link";
    }
    if (level1GroupIcon.isEmpty()) {
      level1GroupIcon = "fa fa-link";
    }

    if (root.has(level1Group)) {
      l1 = (JSONObject) root.get(level1Group);
    } else {
      l1 = new JSONObject();
      root.put(level1Group, l1);
    }

    if (l1.has(group)) {
      ja = (JSONArray) l1.get(group);
    } else {
      ja = new JSONArray();
      l1.put(group, ja);
    }

    item = new JSONObject();
    item.put("Label", label);
    item.put("URL", url);
    item.put("ID", id);
    item.put("Title", title);
    item.put("Target", target);
    item.put("Icon", currentIcon);
    item.put("AllowMultiple", allowMultiple);
    item.put("MenuIcon", level1GroupIcon);
    item.put("GroupIcon", groupIcon);
    ja.put(item);
  }

  /**
   * Returns 0 when the parameter is absent or empty.
   */
  public static int getCurrencyOption(HttpServletRequest r) {
    int option = 0;
    if (hasValue(getParameter(r,"CurrencyOption"))) {
      option = getIntParameter(r,"CurrencyOption");
    }
    return option;
  }

  /**
   * Option 1 returns a multiplier suffix to append to an amount column expression. Every other
   * option returns an empty string, leaving the expression unchanged.
   */
  public static String getExtraColumns(int currencyOption) {
    String xcol = "";
    switch (currencyOption) {
      case 0:
        xcol = "";
        break;
      case 1:
        xcol = "*`ToGCRate`";
        break;
      default:
    }
    return xcol;
  }


    public static void writeCurrencySelect(StringBuilder out, UserSession userSession, String type) {
        if (!userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        } else {
            appendFormGroupWithHtml(out, userSession, localizeCaption(userSession,"Currency Option"), "<select class=\"form-control\" name=\"CurrencyOption\"><option value=\"0\" selected>" + localizeCaption(userSession,"All Transacted Currencies") + "</option>" + "<option value=\"1\" >" + localizeCaption(userSession,"Global Currency") + "</option>" + "</select>");
            appendCurrencyField(out, userSession, type);
        }
    }

    public static void writeCurrencySelectOnly(StringBuilder out, UserSession userSession, String type) {
        if (!userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        } else {
            appendFormGroupWithHtml(out, userSession, localizeCaption(userSession,"Currency Option"), "<select class=\"form-control\" name=\"CurrencyOption\"><option value=\"0\" selected>" + localizeCaption(userSession,"All Transacted Currencies") + "</option>" + "<option value=\"1\" >" + localizeCaption(userSession,"Global Currency") + "</option>" + "</select>");
        }
    }

    public static void writeHiddenCurrency(StringBuilder out, UserSession userSession, String type) {
        if (!userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        } else {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        }
    }

    public static void writeCurrencyField(StringBuilder out, UserSession userSession, String type) {
        writeCurrencyFields(out, userSession, type);
    }

    public static void writeCurrencyFields(StringBuilder out, UserSession userSession, String type) {
       writeCurrencyLabel(out, userSession, type);
       writeHiddenCurrency(out, userSession, type);
    }

    public static void writeCurrencyLabel(StringBuilder out, UserSession userSession, String type) {
       appendHtml(out,"<span id=\"" + type + "CurrencyLabel\">"
                + "<input type=\"hidden\" id=\"" + type + "CurrencyID\" name=\"Currency\" "
               + "togcrate='1' valuesymbol=\"" + userSession.getGlobalCurrencySymbol() + "\" "
                + "valuename=\"" + userSession.getGlobalCurrencyName() + "\" "
                + "valueword=\"" + userSession.getGlobalCurrencyWord() + "\" "
                + " value=\"" + userSession.getGlobalCurrencyId() + "\" /> "
                + "</span>");
    }

    public static float getToGcRate(HttpServletRequest request,UserSession userSession,int transactionCurrencyID){
        float toGCRate= userSession.getCurrencyRate(transactionCurrencyID);
        if (userSession.hasPermission(39)) {
            float tempRate=getRequestRate(request,"ToGCRate"+transactionCurrencyID);
            if(tempRate>0){
                toGCRate=tempRate;
            }
        }
        return toGCRate;

    }

    public static void writeToGcRateDefault(StringBuilder out, UserSession userSession, String type) {
        writeToGcRateWithHandler(out, userSession, type, userSession.defaultCurrencyId, userSession.getCurrencyRate(userSession.defaultCurrencyId), false, null);
    }

    public static void writeToGcRate(StringBuilder out, UserSession userSession, String type, String handler) {
        writeToGcRateWithHandler(out, userSession, type, userSession.defaultCurrencyId, userSession.getCurrencyRate(userSession.defaultCurrencyId), false, handler);
    }

    public static void writeToGcRateByIndex(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID) {
        writeToGcRateWithHandler(out, userSession, type, transactionCurrencyID, userSession.getCurrencyRate(transactionCurrencyID), false, null);
    }

    public static void writeToGcRateValue(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate) {
        writeToGcRateWithHandler(out, userSession, type, transactionCurrencyID, toGCRate, false, null);
    }

    public static void writeToGcRateFlag(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, boolean readonly) {
        writeToGcRateWithHandler(out, userSession, type, transactionCurrencyID, toGCRate, readonly, null);
    }

    public static void writeToGcRateWithHandler(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, boolean readonly, String handler) {
        if(userSession.isMultiCurrencyEnabled() && !readonly){
            if (userSession.hasPermission(39)) {
                String transactionCurrencySymbol=userSession.getCurrencyName(transactionCurrencyID);
                appendHtml(out,"<div id=\""+type+"ToGCRateDiv\" class=\"tcurrency_ToGCRate_div\" style=\" "+(transactionCurrencyID==0?"display:none;":"")+"\">");
                appendFormGroupWithHtml(out,userSession, localizeCaption(userSession,"Exchange")+" "+localizeCaption(userSession,"Rate") , "1  <span class=\" "+type+"tcurrency  tcurrency_ToGCRate\" default='"+transactionCurrencySymbol+"' defaultcurrency='"+transactionCurrencyID+"'>"+transactionCurrencySymbol+"</span> = <input id=\""+type+"ToGCRate\" name=\"ToGCRate"+transactionCurrencyID+"\" "
                            + "  type=\"text\" maxlength=\"11\" value=\"" + toGCRate + "\" " + (handler != null ? "onchange=\"" + handler + "\"" : "") + " style=\"max-width: 100px;\" />  " + userSession.getGlobalCurrencyName());
                appendHtml(out,"</div>");
             }else{
                appendHtml(out,"<input id=\""+type+"ToGCRate\" type='hidden'  name=\"ToGCRate"+transactionCurrencyID+"\" value=\"" + toGCRate + "\"  />");
            }
        }else{
            appendHtml(out,"<input id=\""+type+"ToGCRate\" type='hidden'  name=\"ToGCRate"+transactionCurrencyID+"\" value=\"" + toGCRate + "\"  />");
        }
    }

    public static void writeCurrencyInput(StringBuilder out, UserSession userSession, String type) {
        if(userSession.isMultiCurrencyEnabled()){
            writeCurrencyByIndex(out, userSession, type, userSession.defaultCurrencyId);
        }else{
            writeTransactionCurrency(out, userSession, type, userSession.getGlobalCurrencyId(), userSession.getCurrencyRate(userSession.getGlobalCurrencyId()),userSession.getGlobalCurrencyName(), userSession.getGlobalCurrencySymbol(),true,false);
        }
    }

    public static void writeCurrencyByIndex(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID) {
        writeTransactionCurrency(out, userSession, type, transactionCurrencyID, userSession.getCurrencyRate(transactionCurrencyID), userSession.getCurrencyName(transactionCurrencyID), userSession.getCurrencySymbol(transactionCurrencyID),true,false);
    }

    public static void writeCurrencyByIndexFlag(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, boolean readonly) {
        writeTransactionCurrency(out, userSession, type, transactionCurrencyID, userSession.getCurrencyRate(transactionCurrencyID),userSession.getCurrencyName(transactionCurrencyID), userSession.getCurrencySymbol(transactionCurrencyID),readonly,false);
    }

    public static void writeCurrencyAmount(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, boolean readonly, boolean hidden) {
        writeTransactionCurrency(out, userSession, type, transactionCurrencyID, toGCRate, userSession.getCurrencyName(transactionCurrencyID), userSession.getCurrencySymbol(transactionCurrencyID),readonly,hidden);
    }

    public static void writeTransactionCurrency(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, String transactionCurrencyName,String transactionCurrencySymbol, boolean readonly, boolean hidden) {
        if(userSession.isMultiCurrencyEnabled() && !hidden){
            appendCurrencySelect(out, userSession, "", transactionCurrencyID + "", readonly,
                    "" + localizeCaption(userSession,"Transaction") + " " + localizeCaption(userSession,"Currency"),
                    "TransactionCurrencyChanged('" + type + "',this.value,this.options[this.selectedIndex].attributes['valuename'].value,this.options[this.selectedIndex].attributes['valuesymbol'].value,this.options[this.selectedIndex].attributes['togcrate'].value,1)",
                    type + "CurrencyID");
             appendHtml(out,"<script> "
                     + "TransactionCurrencyChanged('" + type + "','" + transactionCurrencyID + "','" + transactionCurrencyName + "','" + transactionCurrencySymbol + "','" + toGCRate + "',0);"
                     + "</script>");

        }else {
            appendHtml(out,"<input class=\"hide\" "
                    + "togcrate=\"" + toGCRate + "\" "
                    + "valuesymbol=\"" + transactionCurrencySymbol + "\"  "
                    + "valuename=\"" + transactionCurrencyName + "\" "
                    + "valueword=\"" + userSession.getCurrencyWord(transactionCurrencyID) + "\" "
                    + "readonly=\"readonly\" "
                    + "value=\"" + transactionCurrencyID + "\" "
                    + "name=\"Currency\" "
                    + "id=\"" + type + "CurrencyID\"/>"
                    + "<script>"
                   + "TransactionCurrencyChanged('" + type + "','" + transactionCurrencyID + "','" + transactionCurrencyName + "','" + transactionCurrencySymbol + "','" + toGCRate + "',0);"
                    + "</script>");
         }
    }


    public static void writeCustomerPicker(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback,boolean showIfDefault, boolean readonly) {
        writeCustomerPickerWithIds(pickerJsp, userSession, conn, onchangecallback, showIfDefault, readonly, "", "");
    }

    public static void writeCustomerPickerWithCallback(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean showIfDefault, boolean readonly, String onchangecallbackCustomerID) {
        writeCustomerPickerWithIds(pickerJsp, userSession, conn, onchangecallback, showIfDefault, readonly, onchangecallbackCustomerID, "");
    }

    public static void writeCustomerPickerWithIds(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean showIfDefault, boolean readonly, String onchangecallbackCustomerID, String currentValue) {
        writeCustomerPickerFull(pickerJsp, userSession, conn, onchangecallback, showIfDefault, readonly, onchangecallbackCustomerID, currentValue, userSession.getCustomerFieldName(), userSession.getCustomerLabel()+"-ID");
    }

    public static void writeCustomerPickerFull(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean showIfDefault, boolean readonly, String onchangecallbackCustomerID, String currentValue, String parameter, String label) {

        String customerName="";
        String customerCoyName="";
        String customerMobile="";
        String customerAddress="";
        String customerBal="";
        String currencyType=userSession.getGlobalCurrencySymbol();
        String ACurrency="green";
        String SDiscount="";
        String IADiscount="";
        String pointValue="0";
        String PriceDiscountPercent="0";
        String selectedID = "0";
        selectedID=currentValue;
        boolean registeredCustomer=userSession.getIntSetting("UseDefaultRegisteredCustomer")==1;
        showIfDefault= (showIfDefault && registeredCustomer);

        if(hasValue(currentValue)) showIfDefault=true;

        if (showIfDefault) {
            try {
                //get customer details
                String sqlCustomer = "";
                int PointAccuSystemRate=1;
                int PointAccuSystemDiscountRate=0;
                if(userSession.getIntSetting("PointAccuSystem")==1) {
                    String pointDetails[]=userSession.getSetting("PointToDiscountRate").split("=");
                    PointAccuSystemRate=parseIntValue(pointDetails[0]);
                    PointAccuSystemDiscountRate=parseIntValue(pointDetails[1]);
                }
                if (userSession.clientType == 1) {
                    if(hasValue(currentValue)) {
                        sqlCustomer = "SELECT * ,(`PointBal`/"+PointAccuSystemRate+")*"+PointAccuSystemDiscountRate+" as `PointValue` FROM `customers` "
                                       + "where `Status`=1 "
                                       + "AND `ID`="+Long.parseLong(currentValue.trim())+"";
                    }else{
                        sqlCustomer = "SELECT * ,(`PointBal`/"+PointAccuSystemRate+")*"+PointAccuSystemDiscountRate+" as `PointValue` FROM `customers` "
                                       + "where `Status`=1 "
                                       + "AND `ID`>0 ";
                    }
                        if(!userSession.hasPermission(80)){
                            sqlCustomer+=" and `UserID`="+userSession.getUserId();
                        }
                        if(userSession.getIntSetting("CustomerAttachedToLocation")==1) {
                            sqlCustomer+=" and `LocationID`="+userSession.getLocationId();
                        }
                    sqlCustomer +=" limit 1";
                }
                if (userSession.clientType == 2) {
                       if(hasValue(currentValue)) {
                           sqlCustomer = "SELECT * ,0 as `PointValue` FROM `students` "
                                   + "where `Status`=1 "
                                   + "AND `ID`="+Long.parseLong(currentValue.trim())+"";
                       }else{
                           sqlCustomer = "SELECT * ,0 as `PointValue` FROM `students` "
                                   + "where `Status`=1 "
                                   + "AND `ID`>0 ";
                       }
                    sqlCustomer +=" limit 1";
                }
                QueryResult customer = conn.query(sqlCustomer);
                if (customer.next()) {
                    selectedID = customer.getString("ID");
                    customerName = customer.getString("Title") + " " + customer.getString("FirstName") + " " + customer.getString("MiddleName") + " " + customer.getString("LastName");
                    customerCoyName = customer.getString("CompanyName");
                    customerMobile = customer.getString("MobileNumber");
                    customerAddress = customer.getString("Address") + " " + customer.getString("State_Region") + " " + customer.getString("Country");
                    customerBal = formatAmount(customer.getDouble("CurrentBal"));
                    SDiscount =customer.getString("SDiscount");
                    IADiscount =customer.getString("IADiscount");
                    PriceDiscountPercent =customer.getString("PriceDiscountPercent");
                    currencyType = userSession.getGlobalCurrencySymbol();
                    if(userSession.getIntSetting("PointAccuSystem")==1) pointValue=customer.getDouble("PointValue")+"";
                    if ((customer.getDouble("CurrentBal") < 0)) {
                        ACurrency = "red";
                    }
                }
                customer.close();
            } catch (Exception ex) {
            }
            if(selectedID.isEmpty()) selectedID="1";
        }
        StringBuilder companyNameLabel=new StringBuilder();
           boolean showBalance=userSession.hasPermission(5);
        if(userSession.getIntSetting("CustomerCoyNameUse")==0) customerCoyName="";
        if(showIfDefault) {
            appendHtml(companyNameLabel,"" +
                                      "<span class='clear'><span class='keyname'>" + toHtmlText(customerName) + " : " + toHtmlText(customerCoyName) + "</span> :::" + toHtmlText(customerMobile) + "" +
                                      "<span class='clear'>" + toHtmlText(customerAddress) + "</span>"+
                                      ((showBalance)?"<span class='clear'>Current Balance: " +
                                      "<span class='" + ACurrency + "'>" + currencyType + " " + customerBal + "</span></span>":"")+
                                      "");
            appendHtml(companyNameLabel,"<span class='hide SDiscount' val='" + toHtmlText(SDiscount) + "'></span>");
            appendHtml(companyNameLabel,"<span class='hide IADiscount' val='" + toHtmlText(IADiscount) + "'></span>");
            appendHtml(companyNameLabel,"<span class='hide PriceDiscountPercent' val='" + toHtmlText(PriceDiscountPercent) + "'></span>");
            if(userSession.getIntSetting("PointAccuSystem")==1){
                appendHtml(companyNameLabel,"<span class='clear PointValue' val='" + pointValue + "'>"
                                          + "Point Value(for discount): " + userSession.getGlobalCurrencySymbol() + "" + pointValue + ""
                                          + "</span>");
            }
        }
        ArrayList<String> attributes=new ArrayList<>();
        String functionCall="";
        attributes.add("id");
        attributes.add(onchangecallback+userSession.getCustomerFieldName());
        if(hasValue(onchangecallbackCustomerID)) {
            attributes.add("onchangecallback");
            attributes.add(onchangecallbackCustomerID);
        }
        String[] attributeArray=attributes.toArray(new String[attributes.size()]);
        appendPopupPickerGroup(pickerJsp,userSession,userSession.getCustomerPickerName(),parameter,selectedID,label,true,readonly,companyNameLabel.toString(),attributeArray);

    }
    public static void writeSupplierPickerDefault(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback) {
         writeSupplierPicker(pickerJsp, userSession, conn, onchangecallback, true);
    }


    public static void writeSupplierPicker(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean readonly) {
        boolean registeredSupplier=userSession.getIntSetting("UseDefaultRegisteredSupplier")==1;
        String initialSupplierTitle="";
        String initialSupplierFirstName="";
        String initialSupplierCoyName="";
        String initialSupplierAddress="";
        String currencyType=userSession.getGlobalCurrencySymbol();
        String ACompanyBal="";
        String ACompanyCreditBal="";
        String selectedID = "";
        String ACurrency="green";
        if (registeredSupplier) {
            try {
                //get supplier details
                String sql = "";
                sql = "SELECT * FROM `suppliers` "
                        + "where `Status`=1 "
                        +((userSession.getIntSetting("SupplierAttachedToLocation")==1)?" and `LocationID`="+userSession.getLocationId():"")
                        +" limit 1";
                QueryResult customer = conn.query(sql);
                customer.next();
                selectedID = customer.getString("ID");
                initialSupplierTitle = customer.getString("ContactName");
                initialSupplierFirstName = customer.getString("CompanyName");
                initialSupplierCoyName = customer.getString("MobileNumber");
                initialSupplierAddress = customer.getString("Address") + " " + customer.getString("State_Region") + " " + customer.getString("Country");
                ACompanyBal = formatAmount(customer.getDouble("SCurrentBal"));
                ACompanyCreditBal = formatAmount(customer.getDouble("CreditLimit"));
                currencyType = userSession.getGlobalCurrencySymbol();
                if (customer.getDouble("SCurrentBal") < 0) {
                    ACurrency = "red";
                }
                customer.close();
            } catch (Exception ex) {
            }
        }

        appendPopupPickerGroup(pickerJsp,userSession,"supplierpicker","SupplierID",selectedID,userSession.getSupplierLabel()+"-ID",true,readonly,""
               +"<span class='clear keyname'>"+ toHtmlText(initialSupplierTitle) + " : " +  toHtmlText(initialSupplierFirstName) +":::" +toHtmlText(initialSupplierCoyName)+"</span>"
               +"<span class='clear'>" + toHtmlText(initialSupplierAddress) + "<br/>"
               + "<span class='clear'>Current Balance: <span class='"+ACurrency+"'>" + currencyType + " " + ACompanyBal + "</span>"
               + "      Credit Limit: <span >" + currencyType + " " + ACompanyCreditBal + "</span>"
               + "</span>",
                new String[]{"id",onchangecallback+"SupplierID"});

    }

    public static void writeWarehousePicker(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback) {
        writeWarehousePickerWithCallback(pickerJsp, userSession, conn, "", onchangecallback);
    }


    public static void writeWarehousePickerWithCallback(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallbackWarehouseID, String onchangecallback) {
        String initialWarehouseTitle="";
        String initialWarehouseLocation="";
        String selectedID = "";

        try {
            HashMap conditions = new HashMap();
            conditions.put("LocationID", userSession.getLocationId() + "");
            conditions.put("WareHouseEnabled", "1");
            String sql = "SELECT " + SqlBuilder.buildWarehouseQuery(conditions);
            sql += " order by `ID` asc";
            QueryResult customer = conn.query(sql + " limit 1");
            customer.next();
            selectedID = customer.getString("ID");
            initialWarehouseTitle = customer.getString("Name");
            initialWarehouseLocation = customer.getString("OfficeLocation");
            customer.close();
        } catch (Exception ex) {
        }
        if(hasValue(onchangecallbackWarehouseID)) {
            appendPopupPickerGroup(pickerJsp, userSession, "warehousepicker", "WareHouseID", selectedID, userSession.getWarehouseLabel() + "-ID", true, true, ""
                    + toHtmlText(initialWarehouseTitle) + " : " + toHtmlText(initialWarehouseLocation) + "",
                    new String[]{"onchangecallback", onchangecallbackWarehouseID, "id", onchangecallback + "WareHouseID"});
        }else{
            appendPopupPickerGroup(pickerJsp, userSession, "warehousepicker", "WareHouseID", selectedID, userSession.getWarehouseLabel() + "-ID", true, true, ""
                                   + toHtmlText(initialWarehouseTitle) + " : " + toHtmlText(initialWarehouseLocation) + "",
                    new String[]{"id", onchangecallback + "WareHouseID"});

        }
    }

    public static void writeCurrencyLabelField(StringBuilder out, UserSession userSession, String type) {
        if (userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<label>" + "Currency: <span id=\"" + type + "CurrencyLabel\" ></span>"+
                             "<script> " +
                                   "pU.geturl('" + "Currency.jsp?ACurrencyID=" + type + "CurrencyID" + "&ACurrency=','" + type + "CurrencyLabel');" +
                              "</script>" +
                           "</label>");
        } else {
            appendHtml(out,"<input name=\"Currency\" id=\"" + type + "CurrencyID\" type=\"hidden\" value=\"" + userSession.getGlobalCurrencyId() + "\"/>");
        }
    }

    public static void writeCurrencyLabelOnly(StringBuilder out, UserSession userSession, String type) {
        if (userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<label>" + "Currency: <span id=\"" + type + "CurrencyLabel\" ></span>"
                            + "<script> " + "" + "pU.geturl('" + "Currency.jsp?ACurrencyID=" + type + "CurrencyID" + "&ACurrency=','" + type + "CurrencyLabel');"
                            + "</script>"
                            + "</label>");
        }
    }



    public static void writeCustomFields(HttpServletRequest request, StringBuilder out,UserSession userSession, DbConnection conn,String headingName,String transactionTable){
        QueryResult custom_fields=conn.query("SELECT * FROM `"+transactionTable+"_cust_fields`  where `ShowWrite`=1");
        int customFieldSize=custom_fields.getRowCount();
         appendHtml(out,"<script type=\"text/javascript\">");
         appendHtml(out,"pU.ps."+headingName+".invoiceaddfields="+customFieldSize+";\n");
         appendHtml(out,"</script>");
        if(customFieldSize>0){
            int counter=0;
            while(custom_fields.next()) {
                counter+=1;
                String dataType=custom_fields.getString("DataType");
                if(dataType.equalsIgnoreCase("DATE")){
                    addDatePickerNoTime(out,userSession,custom_fields.getString("FieldName"),"-1",localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                }else if(dataType.equalsIgnoreCase("TIME")){
                    appendTimeField(out,userSession,custom_fields.getString("FieldName"),"-1",localizeCaption(userSession,custom_fields.getString("FieldLabel")),false);
                }else if(dataType.equalsIgnoreCase("DATETIME")){
                    appendDateTimeField(out,userSession,custom_fields.getString("FieldName"),"-1",localizeCaption(userSession,custom_fields.getString("FieldLabel")),false);
                }else if(dataType.equalsIgnoreCase("BOOL")){
                    appendFormGroupWithHtml(out,userSession,localizeCaption(userSession,custom_fields.getString("FieldLabel")),"<select  "
                            + " name=\""+custom_fields.getString("FieldName")+"\" "
                            + ">"
                            + "<option value='0'>"+localizeCaption(userSession,"No")+"</option>"
                            + "<option value='1'>"+localizeCaption(userSession,"Yes")+"</option>"
                            + "</select>");
                }else if(dataType.equalsIgnoreCase("THREESTATES")){
                    appendFormGroupWithHtml(out,userSession,localizeCaption(userSession,custom_fields.getString("FieldLabel")), "<select  "
                         + " name=\"" + custom_fields.getString("FieldName") + "\" "
                         + ">"
                         + "<option value='-1'>" + localizeCaption(userSession, "NOT-YET") + "</option>"
                         + "<option value='0'>" + localizeCaption(userSession, "IN-PROGRESS") + "</option>"
                         + "<option value='1'>" + localizeCaption(userSession, "COMPLETED") + "</option>"
                         + "</select>");
                }else if(dataType.equalsIgnoreCase("LIST")){
                    String values[]=custom_fields.getString("ListValues").split(",");
                    appendFormGroupOpen(out,userSession,localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                    appendHtml(out,"<select  "
                            + " name=\""+custom_fields.getString("FieldName")+"\" "
                            + ">");
                    for(String s:values) {
                        s=s.trim();
                        appendHtml(out,"<option value='"+toHtmlText(s)+"'>"+toHtmlText(s)+"</option>");
                    }
                    appendHtml(out,"</select>");
                    appendFormGroupClose(out,userSession);
               }else if(dataType.equalsIgnoreCase("TEXT")){
                    appendTextareaInput(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")),
                        null,false,new String[]{"rows","2"});
                }else if(dataType.equalsIgnoreCase("REAL") || dataType.equalsIgnoreCase("DECIMAL")){
                    appendHiddenInput(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                }else if(dataType.equalsIgnoreCase("INT")){
                    appendIntegerInput(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                }else{
                    appendTextInputMaxLength(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")),custom_fields.getInt("Length"));
                }
            }
        }
    }

    private static String toHtmlText(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    public static void renderCustomFields(int stateCode, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {
        renderCustomFields(userSession.getItemClassCode(), stateCode, queryData, req, strOut, userSession, db);
    }

    /*
    stateCode values
    1= add new form
    11= add new form, quick form fields only
    2= advanced search form(bootstrap)
    3= view details screen(view record)
    0= edit form
    */
    public static void renderCustomFields(String itemclassCode, int stateCode, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {
        QueryResult rs = null;
        String strSQL = "";
        String strVal = "";
        int rowCount = 0;
        switch (stateCode) {

            case 2:
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;
                    if (dType.equalsIgnoreCase("DATE")) {
                        String fStartVal;
                        String fStopVal;
                        String caption = rs.getString("FieldName");
                        fStartVal = caption + "_startDate";
                        fStopVal = caption + "_stopDate";

                        addDateRange(strOut, userSession, rs.getString("FieldLabel"), fStartVal, "-1", fStopVal, "-1", "");
                    } else if (dType.equalsIgnoreCase("TIME")) {
                        String fStartVal;
                        String fStopVal;
                        String caption = rs.getString("FieldName");
                        fStartVal = caption + "_startTime";
                        fStopVal = caption + "_stopTime";

                        appendTimeRange(strOut, userSession, rs.getString("FieldLabel"), fStartVal, "-1", fStopVal, "-1", false);
                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        String fStartVal;
                        String fStopVal;
                        String caption = rs.getString("FieldName");
                        fStartVal = caption + "_startDate";
                        fStopVal = caption + "_stopDate";

                        appendDateTimeRange(strOut, userSession, rs.getString("FieldLabel"), fStartVal, "-1", fStopVal, "-1", false);
                    } else if (dType.equalsIgnoreCase("BOOL")) {
                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "" +
                                "<select class=\"form-control\"  name=\"" + rs.getString("FieldName") + "\">" +
                                "<option value=\"\">Any</option>" +
                                "<option value=\"1\" >Yes</option>" +
                                "<option value=\"0\">No</option>" +
                                "</select>");
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "" +
                                "<select class=\"form-control\"  name=\"" + rs.getString("FieldName") + "\" >" +
                                "<option value=''>Any</option>" +
                                "<option value='-1'>NOT-YET</option>" +
                                "<option value='0'>IN-PROGRESS</option>" +
                                "<option value='1'>COMPLETED</option>" +
                                "</select>");
                    } else if (dType.equalsIgnoreCase("LIST")) {
                        String[] listprs = rs.getString("ListValues").split(",");
                        appendFormGroupOpen(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")));
                        appendHtml(strOut, "<select class=\"select2 form-control\"  name=\"" + rs.getString("FieldName") + "\" >" +
                                "<option value=''>Any</option>");
                        for (String listValue : listprs) {
                            listValue = listValue.trim();
                            appendHtml(strOut, "<option value='" + listValue + "'>" + listValue + "</option>");
                        }
                        appendHtml(strOut, "</select>");
                        appendFormGroupClose(strOut, userSession);

                    } else {


                        String fVal = "";

                        if (hasText(getRawParameter(req, rs.getString("FieldName")))) {
                            fVal = getParameterValue(req, rs.getString("FieldName"));
                        }
                        appendTextInputWithValue(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    }

                }
                break;
            case 11:
            case 1:
                /*
                New form for add screen(bootstrap)
                */
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields` ";
                if (stateCode == 11) {
                    strSQL = strSQL + " where `ShowQuickForm`=1 ";
                }
                strSQL = strSQL + " order by `DisplayOrder` asc";
                rowCount = 0;
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;


                    if (dType.equalsIgnoreCase("DATE")) {

                        addDatePickerWithTimefactor(strOut, userSession, rs.getString("FieldName"), "-1", "", rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("TIME")) {

                        appendTimeField(strOut, userSession, rs.getString("FieldName"), "-1", rs.getString("FieldLabel"), false);
                    } else if (dType.equalsIgnoreCase("DATETIME")) {

                        appendDateTimeField(strOut, userSession, rs.getString("FieldName"), "-1", rs.getString("FieldLabel"), false);
                    } else if (dType.equalsIgnoreCase("BOOL")) {

                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"1\"/>Yes &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>No");
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"-1\"/>NOT-YET &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\"/>IN-PROGRESS &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\"/>COMPLETED");
                    } else if (dType.equalsIgnoreCase("LIST")) {
                        String[] listprs = rs.getString("ListValues").split(",");
                        appendFormGroupOpen(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")));
                        appendHtml(strOut, "<select   name=\"" + rs.getString("FieldName") + "\" >");
                        for (String listValue : listprs) {
                            listValue = listValue.trim();
                            appendHtml(strOut, "<option value='" + listValue + "'>" + listValue + "</option>");
                        }
                        appendHtml(strOut, "</select>");
                        appendFormGroupClose(strOut, userSession);

                    } else if (dType.equalsIgnoreCase("TEXT")) {
                        String fVal = "";
                        String[] ff = new String[2];
                        ff[0] = "rows";
                        ff[1] = "2";

                        appendTextareaInput(strOut, userSession, rs.getString("FieldName"), fVal, localizeCaption(userSession, rs.getString("FieldLabel")), null, false, ff);

                    } else if (dType.equalsIgnoreCase("INT")) {

                        String fVal = "";

                        appendIntegerInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("REAL")
                            || dType.equalsIgnoreCase("DECIMAL")) {

                        String fVal = "";

                        appendDecimalInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else {

                        String fVal = "";
                        appendTextInputMaxLength(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"), rs.getInt("Length"));
                    }

                }
                break;
            case 3:
                /*
                View details rows
                */

                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields` order by `DisplayOrder` asc";
                rowCount = 0;
                boolean bdd = false;
                rs = db.executeQuery(strSQL);

                while (rs.next()) {
                    String dType = rs.getString("DataType");

                    if (bdd) {
                        bdd = false;
                    } else {
                        bdd = true;
                    }
                    appendHtml(strOut, "<tr><td>" + rs.getString("FieldLabel") + ": </td>" + "<td>");

                    strVal = toSafeString(queryData.getString(rs.getString("FieldName")));


                    if (dType.equalsIgnoreCase("DATE")) {
                        appendHtml(strOut, formatDisplayDate(userSession.dateLocale, userSession.getTimeZone(), strVal));

                    } else if (dType.equalsIgnoreCase("TIME")) {
                        appendHtml(strOut, formatDisplayTime(userSession.dateLocale, strVal));

                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        appendHtml(strOut, formatDisplayDateTime(userSession.dateLocale, userSession.getTimeZone(), strVal));

                    } else if (dType.equalsIgnoreCase("BOOL")) {
                        if (queryData.getInt(rs.getString("FieldName")) == 1) {
                            appendHtml(strOut, "<i class=\"taskicon fa fa-check \" />");
                        } else {
                            appendHtml(strOut, "<i class=\"taskicon fa fa-times-circle \" />");
                        }
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        if (queryData.getInt(rs.getString("FieldName")) == 1) {
                            appendHtml(strOut, "<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>");


                        } else if (queryData.getInt(rs.getString("FieldName")) == -1) {
                            appendHtml(strOut, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>");


                        } else {
                            appendHtml(strOut, "<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>");


                        }

                    } else {
                        appendHtml(strOut, strVal);
                    }
                    appendHtml(strOut, "</td></tr>");
                }

                break;
            case 0:
                /*
                Edit Form bootstrap
                */
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`  order by `DisplayOrder` asc";
                rowCount = 0;
                rs = db.executeQuery(strSQL);

                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;
                    if (dType.equalsIgnoreCase("DATE")) {

                        strVal = queryData.getString(rs.getString("FieldName"));
                        if (isBlank(strVal)) {
                            strVal = "-1";
                        }

                        addDatePickerWithTimefactor(strOut, userSession, rs.getString("FieldName"), toInputDate(userSession.dateLocale, strVal, ""), "", rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("TIME")) {

                        strVal = queryData.getString(rs.getString("FieldName"));
                        if (isBlank(strVal)) {
                            strVal = "-1";
                        }

                        appendTimeField(strOut, userSession, rs.getString("FieldName"), toInputTime(userSession.dateLocale, strVal), rs.getString("FieldLabel"), false);

                    } else if (dType.equalsIgnoreCase("DATETIME")) {

                        strVal = queryData.getString(rs.getString("FieldName"));
                        if (isBlank(strVal)) {
                            strVal = "-1";
                        }

                        appendDateTimeField(strOut, userSession, rs.getString("FieldName"), toInputDateTime(userSession.dateLocale, strVal), rs.getString("FieldLabel"), false);
                    } else if (dType.equalsIgnoreCase("BOOL")) {
                        appendFormGroupWithHtml(strOut,
                                userSession,
                                localizeCaption(userSession, rs.getString("FieldLabel")),
                                "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" "
                                        + (queryData.getInt(rs.getString("FieldName")) == 1 ? "checked" : "") + "/>Yes "
                                        + "&nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" "
                                        + (queryData.getInt(rs.getString("FieldName")) == 0 ? "checked" : "") + "/>No ");
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        appendFormGroupWithHtml(strOut,
                                userSession,
                                localizeCaption(userSession, rs.getString("FieldLabel")),
                                "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"-1\" " + (queryData.getInt(rs.getString("FieldName")) == -1 ? "checked" : "") + "/>NOT-YET &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" " + (queryData.getInt(rs.getString("FieldName")) == 0 ? "checked" : "") + "/>IN-PROGRESS &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" " + (queryData.getInt(rs.getString("FieldName")) == 1 ? "checked" : "") + "/>COMPLETED ");
                    } else if (dType.equalsIgnoreCase("LIST")) {

                        String[] listprs = rs.getString("ListValues").split(",");
                        appendFormGroupOpen(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")));
                        appendHtml(strOut, "<select class=\"select2\"  name=\"" + rs.getString("FieldName") + "\" >");
                        for (String listValue : listprs) {
                            listValue = listValue.trim();
                            appendHtml(strOut, "<option value='" + listValue + "' " + (queryData.getString(rs.getString("FieldName")).equalsIgnoreCase(listValue) ? "selected" : "") + ">" + listValue + "</option>");
                        }
                        appendHtml(strOut, "</select>");
                        appendFormGroupClose(strOut, userSession);

                    } else if (dType.equalsIgnoreCase("TEXT")) {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);
                        String[] ff = new String[2];
                        ff[0] = "rows";
                        ff[1] = "2";

                        appendTextareaInput(strOut, userSession, rs.getString("FieldName"), fVal, localizeCaption(userSession, rs.getString("FieldLabel")), null, false, ff);

                    } else if (dType.equalsIgnoreCase("INT")) {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);

                        appendIntegerInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("REAL")
                            || dType.equalsIgnoreCase("DECIMAL")) {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);
                        appendDecimalInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);
                        appendTextInputMaxLength(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"), rs.getInt("Length"));
                    }

                }
                break;
        }
    }

    public static String buildCustomFieldQuery(int docIndex, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {

        return buildCustomFieldQuery(userSession.getItemClassCode(), docIndex, queryData, req, strOut, userSession, db);

    }

    public static String buildCustomFieldQuery(String itemclassCode, int docIndex, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {
        QueryResult rs = null;
        String strSQL = "";
        String strVal = "";
        String retVal = "";
        switch (docIndex) {
            case 4:
                /*
                Advanced search query creation
                */
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";
                int rowCount = 0;
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;
                    if (dType.equalsIgnoreCase("DATE")) {
                        String iVal;
                        String originalVal = rs.getString("FieldName");
                        iVal = originalVal + "_startDate";
                        String xVal = originalVal + "_stopDate";
                        if (secInput(getRawParameter(req, iVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` >= '" + escapeSqlLiteral(getRequestDate(req, userSession, iVal)) + "'";
                        }
                        if (secInput(getRawParameter(req, xVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` <= '" + escapeSqlLiteral(getRequestDate(req, userSession, xVal)) + "'";
                        }
                    } else if (dType.equalsIgnoreCase("TIME")) {
                        String iVal;
                        String originalVal = rs.getString("FieldName");
                        iVal = originalVal + "_startTime";
                        String xVal = originalVal + "_stopTime";
                        if (secInput(getRawParameter(req, iVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` >= '" + escapeSqlLiteral(getRequestTime(req, userSession, iVal)) + "'";
                        }
                        if (secInput(getRawParameter(req, xVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` <= '" + escapeSqlLiteral(getRequestTime(req, userSession, xVal)) + "'";
                        }
                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        String iVal;
                        String originalVal = rs.getString("FieldName");
                        iVal = originalVal + "_startDate";
                        String xVal = originalVal + "_stopDate";
                        if (secInput(getRawParameter(req, iVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` >= '" + escapeSqlLiteral(getRequestDateTime(req, userSession, iVal)) + "'";
                        }
                        if (secInput(getRawParameter(req, xVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` <= '" + escapeSqlLiteral(getRequestDateTime(req, userSession, xVal)) + "'";
                        }
                    } else if (dType.equalsIgnoreCase("THREESTATES")
                            || dType.equalsIgnoreCase("BOOL")) {
                        if (secInput(getRawParameter(req, rs.getString("FieldName")))) {
                            retVal = retVal + " and   `" + rs.getString("FieldName") + "` = '" + escapeSqlLiteral(getParameterValue(req, rs.getString("FieldName"))) + "' ";
                        }
                    } else {

                        if (secInput(getRawParameter(req, rs.getString("FieldName")))) {
                            retVal = retVal + " and   `" + rs.getString("FieldName") + "` LIKE '%" + escapeSqlLiteral(getParameterValue(req, rs.getString("FieldName"))) + "%' ";
                        }
                    }


                }
                break;
            case -2:
                /*
                Builds the column assignments for all custom fields from the request values
                */

                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`";
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    strVal = "";

                    if (dType.equalsIgnoreCase("DATE")) {
                        strVal = getRequestDate(req, userSession, rs.getString("FieldName"));
                    } else if (dType.equalsIgnoreCase("TIME")) {
                        strVal = getRequestTime(req, userSession, rs.getString("FieldName"));
                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        strVal = getRequestDateTime(req, userSession, rs.getString("FieldName"));
                    } else {
                        strVal = getFieldValue(req, rs.getString("FieldName"));

                    }

                    if (isBlank(strVal) && dType.equalsIgnoreCase("THREESTATES")) {
                        strVal = "-1";
                    }

                    if (isBlank(strVal) && (dType.equalsIgnoreCase("BOOL") || dType.equalsIgnoreCase("DECIMAL"))) {
                        strVal = "0";
                    }

                    if (isBlank(strVal) && dType.equalsIgnoreCase("LIST")) {
                        try {
                            String[] listprs = rs.getString("ListValues").split(",");


                            strVal = listprs[0];
                        } catch (Exception ex) {
                        }

                    }

                    if (secInput(strVal)) {
                        retVal = retVal + "`" + rs.getString("FieldName") + "`='" + escapeSqlLiteral(strVal) + "',";
                    } else {
                        retVal = retVal + "`" + rs.getString("FieldName") + "`=NULL,";
                    }
                }
                retVal = stripTrailing(retVal, ',');
                break;
        }
        return retVal;
    }


    public static String[] getCustomFieldNames(int docIndex, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {

        return buildCustFieldValues(userSession.getItemClassCode(), docIndex, queryData, req, strOut, userSession, db);

    }

    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

	// Helpers for custom fields, date and location lookups, category and class pickers, and stock consumption.


    /**
     * Builds value list string for Insert query of Custom Fields values.
     *
     * @param what
     * <p>
     * -1 for dataloaders format
     *
     * @return comma separated values for Database Query statement
     */
    public static String[] buildCustFieldValues(String page, int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {

        String values = ",";
        String fields = ",";

        switch (what) {

            case -1: //dataloader
                String sql = "SELECT * FROM `" + page + "_cust_fields`";
                QueryResult r = db.query(sql);
                while (r.next()) {
                    String type = r.getString("DataType");
                    String fieldVal = "";
                    if (type.equalsIgnoreCase("DATE")) {
                        fieldVal = getDateParam(request, session, r.getString("FieldName"));
                    } else if (type.equalsIgnoreCase("TIME")) {
                        fieldVal = getTimeParam(request, session, r.getString("FieldName"));
                    } else if (type.equalsIgnoreCase("DATETIME")) {
                        fieldVal = getDateTimeParam(request, session, r.getString("FieldName"));
                    } else {
                        fieldVal = getParameter(request, r.getString("FieldName"));
                    }
                    if (isBlank(fieldVal)) {
                        if (type.equalsIgnoreCase("LIST")) {
                            try {
                                fieldVal = r.getString("ListValues").split(",")[0];
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (isNotBlank(fieldVal)) {
                        values += "'" + escapeText(fieldVal) + "',";
                    } else {
                        values += "NULL,";
                    }
                    fields += "`" + r.getString("FieldName") + "`,";
                }
                values = trimChar(values, ',');
                fields = trimChar(fields, ',');
                break;

        }
        return new String[]{fields, values};
    }

    public static boolean isAnyCustFieldFlagged(int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {
        return isCustFieldFlagged(session.getCurrentPage(), what, sq, request, output, session, db);
    }

    public static boolean isCustFieldFlagged(String page, int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {
        String sql;
        boolean res = false;
        QueryResult r;
        switch (what) {
            case 22: //SHOW SEARCH FIELDS
                sql = "SELECT count(*) as `Rows` FROM `" + page + "_cust_fields`  where `ShowSearch`=1";
                res = false;
                r = db.query(sql);
                r.next();
                if (r.getInt("Rows") > 0) {
                    res = true;
                }
                break;
            case 33: //SHOW PRINTOUT FIELDS
                sql = "SELECT count(*) as `Rows` FROM `" + page + "_cust_fields`  where `ShowOnPrintOut`=1";
                res = false;
                r = db.query(sql);
                r.next();
                if (r.getInt("Rows") > 0) {
                    res = true;
                }
                break;
            case 55: //SHOW VIEW FIELDS
                sql = "SELECT count(*) as `Rows` FROM `" + page + "_cust_fields`  where `ShowView`=1";
                res = false;
                r = db.query(sql);
                r.next();
                if (r.getInt("Rows") > 0) {
                    res = true;
                }
                break;
        }
        return res;
    }

    public static String[][] getCustFieldLayout(int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {

        return getCustFieldLayoutFor(session.getCurrentPage(), what, sq, request, output, session, db);
    }

    public static String[][] getCustFieldLayoutFor(String page, int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {
        /*
         * fields[0]=Field Names
         * fields[1]=Field Types
         */
        String fields[][] = null;

        switch (what) {
            case 31:
            case 32:
            case 33:
                String sql = "SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `" + page + "_cust_fields`  where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
                int l = -1;
                String fl[] = null, vl[] = null;
                QueryResult r = db.query(sql);
                String type;
                int len = r.getRowCount();
                fl = new String[len];
                vl = new String[len];
                while (r.next()) {
                    type = r.getString("DataType");
                    l++;
                    if (what == 31) {//FOR PRINT OUT
                        append(output, "<AFH>" + r.getString("FieldLabel") + "</AFH>");
                    } else if (what == 32) {//FOR HTML MARKUP
                        append(output, "<th class='remove_c_ifempty' st=\"0\" >" + localizeCaption(session, r.getString("FieldLabel")) + "</th>");
                    }
                    fl[l] = r.getString("FieldName");
                    vl[l] = type;
                }
                fields = new String[][]{
                        fl,
                        vl
                };
                break;
            case 50:
            case 51:
            case 52:
                sql = "SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `" + page + "_cust_fields`  where `ShowView`=1 order by `DisplayOrder` asc";
                l = -1;
                fl = null;
                vl = null;
                r = db.query(sql);
                int sttv;
                len = r.getRowCount();
                fl = new String[len];
                vl = new String[len];
                while (r.next()) {
                    type = r.getString("DataType");
                    l++;
                    sttv = 0;
                    vl[l] = 0 + "";
                    switch (type) {
                        case "DATETIME":
                            sttv = 4;
                            vl[l] = 4 + "";
                            break;
                        case "DATE":
                            sttv = 3;
                            vl[l] = 3 + "";
                            break;
                        case "TIME":
                            sttv = 6;
                            vl[l] = 6 + "";
                            break;
                        case "INT":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "INTEGER":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "INTEGER UNSIGNED":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "REAL":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "DECIMAL":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "TINYINT":
                            sttv = 0;
                            vl[l] = 2 + "";
                            break;
                        case "BOOL":
                            sttv = 0;
                            vl[l] = 2 + "";
                            break;
                        case "THREESTATES":
                            sttv = 0;
                            vl[l] = 5 + "";
                            break;
                        default:
                            //Not Supported

                    }

                    if (what == 50) {
                        append(output, "");
                    } else if (what == 51) {//FOR PRINT OUT
                        append(output, "<AFH st=\"" + sttv + "\">" + r.getString("FieldLabel") + "</AFH>");
                    } else {//FOR HTML MARKUP
                        append(output, "<th class='remove_c_ifempty' st=\"" + sttv + "\" >" + localizeCaption(session, r.getString("FieldLabel")) + "</th>");
                    }
                    fl[l] = r.getString("FieldName");
                }
                fields = new String[][]{
                        fl,
                        vl
                };
                break;
        }
        return fields;
    }

    public static String getDefaultLocationId(HttpServletRequest request, UserSession session, DbConnection db) {
        return getLocationId(request, session, db, "");
    }

    public static String getLocationId(HttpServletRequest request, UserSession session, DbConnection db, String action) {
        String loc = "";
        if (isBlank(action)) {
            action = "35";
        }

        // Without the permission the user's own location is forced
        if (!action.equals("-1") && !session.hasPermission(action)) {
            loc = session.getLocationId() + "";
        } else if (hasValue(getRawParameter(request, "LocationID"))) {
            loc = getParameterValue(request, "LocationID");
        }
        return loc;
    }

    public static String getStartDateTime(HttpServletRequest request, UserSession session) {
        return getDateIfPresent(request, session, "startDate_time");
    }

    public static String getStopDateTime(HttpServletRequest request, UserSession session) {
        String d = getDateIfPresent(request, session, "stopDate_time");

        if (!isNotBlank(d)) {
            d = defaultDateTime();
        }
        return d;
    }

    public static String getDateIfPresent(HttpServletRequest request, UserSession session, String field) {
        String d = "";
        if (isNotBlank(getRawParameter(request, field))) {
            d = getTimeParam(request, session, field);
        }
        return d;
    }


    public static String getStartDate(HttpServletRequest request, UserSession session) {
        return getDateOrToday(request, session, "startDate");
    }

    public static String getStopDate(HttpServletRequest request, UserSession session) {
        return getDateOrToday(request, session, "stopDate");
    }

    public static String getDateOrToday(HttpServletRequest request, UserSession session, String field) {
        String d = "";
        if (isNotBlank(getRawParameter(request, field))) {
            d = getDateParam(request, session, field);
        } else if (!isNotBlank(d)) {
            d = defaultDate();
        }

        return d;
    }

    public static void appendCategoryPicker(StringBuilder output, UserSession session, DbConnection db, String request) {

        appendCategoryPickerWithValue(output, session, db, request, "");
    }

    public static void appendCategoryPickerWithValue(StringBuilder output, UserSession session, DbConnection db, String request, String value) {

        if (isBlank(value)) {
            value = "1";
        }

        QueryResult r = db.query("SELECT `Name` FROM `categories` where `CategoryID`=" + value);
        r.next();
        String name = r.getString("Name");
        r.release();

        appendPicker(output, session, "prodcategorypicker", "CategoryID",
                value, localizeCaption(session, session.getCategoryLabel()),
                name, new String[0]);
    }

    public static void appendClassPicker(StringBuilder output, UserSession session, DbConnection db, String request) {

        appendClassPickerWithValue(output, session, db, request, "");
    }

    public static void appendClassPickerWithValue(StringBuilder output, UserSession session, DbConnection db, String request, String value) {

        if (isBlank(value)) {
            value = "1";
        }

        QueryResult r = db.query("SELECT `Name` FROM `class` where `ClassID`=" + value);
        r.next();
        String name = r.getString("Name");
        r.release();

        appendPicker(output, session, "prodclasspicker", "ClassID",
                value, localizeCaption(session, session.getClassLabel()),
                name, new String[0]);
    }

    public static int getOrCreateClassId(DbConnection db, UserSession session, int classID, String class_) {

        if (classID == 0 && isNotBlank(class_)) {
            try {
                QueryResult r = db.query("select `ClassID` from `class` where `Name`='" + class_ + "'");
                if (r.next()) {
                    classID = r.getInt("ClassID");
                } else {
                    if (db.executeUpdate("insert into `class` set `Name`='" + class_ + "'") > 0) {
                        classID = db.getLastInsertId();
                    }
                }
                r.release();
            } catch (Exception e) {

            }
        }

        return classID;
    }

    public static int getOrCreateCategoryId(DbConnection db, UserSession session, int categoryID, String category) {

        if (categoryID == 0 && isNotBlank(category)) {
            try {
                QueryResult r = db.query("select `CategoryID` from `categories` where `Name`='" + category + "'");
                if (r.next()) {
                    categoryID = r.getInt("CategoryID");
                } else {
                    if (db.executeUpdate("insert into `categories` set `Name`='" + category + "'") > 0) {
                        categoryID = db.getLastInsertId();
                    }
                }
                r.release();
            } catch (Exception e) {
            }

        }

        return categoryID;
    }

    @SneakyThrows
    public static int insertRawMaterialUsed(DbConnection db, UserSession session, int BatchID, String RefNoID, String DateEntry, String ANotes_) throws ValidationException {

        QueryResult r = db.query("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='" + escapeSql(RefNoID) + "'");
        if (r.next()) {
            throw new ValidationException("Record already exist with given Batch/Ref/Inv No: " + RefNoID);
        }
        db.execute("INSERT INTO `rawmaterialsused_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` "
                + ",`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )"
                + "VALUES (seq_next_val('rawmaterialsused_b') ,'" + escapeSql(RefNoID) + "',"
                + "UTC_TIMESTAMP() , "
                + "UTC_TIMESTAMP() , "
                + "'" + DateEntry + "' , "
                + "'" + DateEntry + "' , "
                + (ANotes_.isEmpty() ? "NULL," : "'" + escapeSql(ANotes_) + "', ")
                + "" + session.getUserId()
                + " ," + BatchID + ")");
        return db.getLastSequenceId();
    }

    @SneakyThrows
    public static int consumeRawMaterialStock(DbConnection db, UserSession session, Accumulator costTotal, int BatchID, String StockID, String mid, double Qty, String Description) throws ValidationException {


        Map<String, Object> pairs = new HashMap<>();
        if (isNotBlank(mid)) {
            pairs.put("RID", mid);
        }
        if (isNotBlank(StockID)) {
            pairs.put("StockID", StockID);
        }
        pairs.put("LocationID", session.getLocationId() + "");
        if (session.getIntSetting("UsersAttachedToWareHouse") == 1) {
            pairs.put("AllowedUserID", session.getUserId() + "");
        }

        String sql = "SELECT " + StockQueries.rawMaterialStockQuery(pairs);
        QueryResult rs = db.query(sql + " order by `UnitsInStock` desc");
        String ID;
        if (rs.next()) {
            ID = rs.getString("ID");
            if ((rs.getDoubleValue("UnitsInStock") - Qty) < 0) {
                throw new ValidationException(localizeCaption(session, "The Specified " + "Raw Material Stock") + " ID: " + rs.getInt("ID") + " RawMaterial: " + rs.getString("RawMaterial") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + " " + localizeCaption(session, "does not have up to the specified") + " " + localizeCaption(session, "Quantity") + ":" + Qty + ". " + localizeCaption(session, "It has") + ": " + rs.getString("UnitsInStock") + " " + localizeCaption(session, "Units"));
            } else {
                double rem = (rs.getDoubleValue("UnitsInStock") - Qty);
                if (rem < rs.getInt("ReOderLevel")) {
                    notifyUsers(session, db, 42, "Units in stock:" + rem + " of Material-Stock-ID:" + rs.getInt("ID") + " " + session.getRawMaterialLabel() + ": " + rs.getString("RawMaterial") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + "  is now below re-order level:" + rs.getInt("ReOderLevel"));
                }
            }
            //Update Stocks
            db.execute("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + Qty + " "
                    + " WHERE `ID` =" + ID + " ");

            costTotal.add(Qty * rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("ToGCRate"));

            Description = escapeText(Description);

            db.execute("INSERT INTO `rawmaterialsused` set `ID`=seq_next_val('rawmaterialsused')"
                    + ",`BatchID`='" + BatchID + "'"
                    + ",`StockID`= '" + ID + "'"
                    + ",`Note` ='" + Description + "'"
                    + ",`Qty`='" + Qty + "' "
                    + ",`Currency`='" + rs.getInt("Currency") + "'"
                    + ",`ToGCRate`=" + rs.getDoubleValue("ToGCRate") + ""
                    + ",`UnitCostPrice`='" + rs.getDoubleValue("UnitCostPrice") + "'"
                    + " "
            );
            return db.getLastSequenceId();
        } else {
            throw new ValidationException(localizeCaption(session, "The Specified " + session.getRawMaterialLabel() + " Stock Record Not Found. ") + (isNotBlank(mid) ? session.getRawMaterialLabel() + "-ID: " + mid : "") + (isNotBlank(StockID) ? " Stock-ID: " + StockID : "") + "In " + session.getLocationLabel() + "-ID: " + session.getLocationId());
        }
    }

    @SneakyThrows
    public static int insertStockUsed(DbConnection db, UserSession session, int BatchID, String RefNoID, String DateEntry, String ANotes_) throws ValidationException {

        QueryResult r = db.query("select `ID_` from `stock_used_b` where `BatchRefNo`='" + escapeSql(RefNoID) + "'");
        if (r.next()) {
            throw new ValidationException("Record already exist with given Batch/Ref/Inv No: " + RefNoID);
        }
        db.execute("INSERT INTO `stock_used_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` "
                + ",`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )"
                + "VALUES (seq_next_val('stock_used_b') ,'" + escapeSql(RefNoID) + "',"
                + "UTC_TIMESTAMP() , "
                + "UTC_TIMESTAMP() , "
                + "'" + DateEntry + "' , "
                + "'" + DateEntry + "' , "
                + (ANotes_.isEmpty() ? "NULL," : "'" + escapeSql(ANotes_) + "', ")
                + "" + session.getUserId()
                + " ," + BatchID + ")");
        return db.getLastSequenceId();
    }

    @SneakyThrows
    public static int consumeProductStock(DbConnection db, UserSession session, Accumulator costTotal, int BatchID, String StockID, String pid, double Qty, String Description) throws ValidationException {

        Map<String, Object> pairs = new HashMap<>();
        if (isNotBlank(pid)) {
            pairs.put("PID", pid);
        }
        if (isNotBlank(StockID)) {
            pairs.put("StockID", StockID);
        }
        pairs.put("LocationID", session.getLocationId() + "");
        if (session.getIntSetting("UsersAttachedToWareHouse") == 1) {
            pairs.put("AllowedUserID", session.getUserId() + "");
        }

        String sql = "SELECT " + StockQueries.productStockQuery(pairs);
        QueryResult rs = db.query(sql + " order by `UnitsInStock` desc");
        String ID;
        if (rs.next()) {
            ID = rs.getString("ID");
            if ((rs.getDoubleValue("UnitsInStock") - Qty) < 0) {
                throw new ValidationException(localizeCaption(session, "The Specified " + "Product Stock") + " ID: " + rs.getInt("ID") + " Product: " + rs.getString("Product") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + " " + localizeCaption(session, "does not have up to the specified") + " " + localizeCaption(session, "Quantity") + ":" + Qty + ". " + localizeCaption(session, "It has") + ": " + rs.getString("UnitsInStock") + " " + localizeCaption(session, "Units"));
            } else {
                double rem = (rs.getDoubleValue("UnitsInStock") - Qty);
                if (rem < rs.getInt("ReOderLevel")) {
                    notifyUsers(session, db, 41, "Units in stock:" + rem + " of Product-Stock-ID:" + rs.getInt("ID") + " " + session.getProductLabel() + ": " + rs.getString("Product") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + "  is now below re-order level:" + rs.getInt("ReOderLevel"));
                }
            }
            //Update Stocks
            db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + Qty + " "
                    + " WHERE `ID` =" + ID + " ");

            costTotal.add(Qty * rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("ToGCRate"));

            Description = escapeText(Description);

            db.execute("INSERT INTO `stock_used` set `ID`=seq_next_val('stock_used')"
                    + ",`BatchID`='" + BatchID + "'"
                    + ",`StockID`= '" + ID + "'"
                    + ",`Note` ='" + Description + "'"
                    + ",`Qty`='" + Qty + "' "
                    + ",`Currency`='" + rs.getInt("Currency") + "'"
                    + ",`ToGCRate`=" + rs.getDoubleValue("ToGCRate") + ""
                    + ",`UnitCostPrice`='" + rs.getDoubleValue("UnitCostPrice") + "'"
                    + " "
            );
            return db.getLastSequenceId();
        } else {
            throw new ValidationException(localizeCaption(session, "The Specified " + session.getProductLabel() + " Stock Record Not Found. ") + (isNotBlank(pid) ? session.getProductLabel() + "-ID: " + pid : "") + (isNotBlank(StockID) ? " Stock-ID: " + StockID : "") + "In " + session.getLocationLabel() + "-ID: " + session.getLocationId());
        }
    }


                /**
                 * Builds the full HTML page around content and writes it to the response. The menu
                 * is stored in the session first, before any markup is built. Head scripts must
                 * come before the block that calls pU.init(), and the headers are set only after
                 * the whole body is built.
                 */
                @SneakyThrows
                public static void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session, String heading, StringBuilder content)
    {
        session.setAttribute("usermenudata", buildMenu(db, session));
        String currentMenu = session.getCurrentMenu();
        StringBuilder body = new StringBuilder();
        writeHtmlStart(body, session);
        writeTitle(body, session, currentMenu);
        writeMetaTags(body, session);
        writeFonts(body, session);
        writeStyleCss(body, session);
        writePluginCss(body, session);
        appendLine(body, "<script> ");
        appendScriptInclude(body, "res/js/pmtab.js", true, session.resourceVersion);
        appendLine(body, "</script>");
        writeUtilScripts(body, session);
        String scriptName = getScriptName(request);
        appendLine(body, "\n<script type=\"text/javascript\" language=\"JavaScript\">");
        appendLine(body, "pU.ajaxtimeout=2*60*1000;");
        appendLine(body, "pU.ajaxtimeoutfileupload=5*60*1000;");
        appendLine(body, "pU.ajaxgettimeout=1*45*1000;");
        appendLine(body, "pU.bid='" + session.browserId + "';");
        appendLine(body, "pU.userlang='" + session.userLanguage + "';");
        // Only the hashCode of this combined key reaches the page (see the pU.intcheck line), so
        // the raw url key and suffix are never written out. String.hashCode can be negative.
        String intcheck = session.getCompanyId() + "." + session.getLocationId() + "." + session.getUserId() + "-" + session.urlKey + "_" + session.urlSuffix;
        appendLine(body, "pU.os='" + session.operatingSystem + "';");
        appendLine(body, "pU.bname='" + session.browserName + "';");
        appendLine(body, "pU.bversion=" + session.browserVersion + ";");
        appendLine(body, "pU.idleTimeOut=" + session.getIdleTimeout() + ";");
        appendLine(body, "pU.usingAppClient=" + session.usingAppClient + ";");
        appendLine(body, "pU.AppClientMobile=" + session.appClientMobile + ";");
        appendLine(body, "pU.AppClientDesktop=" + session.appClientDesktop + ";");
        appendLine(body, "pU.NotificationAllowed=" + ((session.getIntSetting("NotificationAllowed") == 1) && session.hasPermission(145)) + ";");
        appendLine(body, "pU.canprintexport=" + (session.hasPermission(33)) + ";");
        appendLine(body, "pU.canuseMDI=" + (session.hasPermission(499)) + ";");
        appendLine(body, "pU.intcheck={cid:" + session.getCompanyId() + ",uid:" + session.getUserId() + ",lid:" + session.getLocationId() + ",urlcid:" + intcheck.hashCode() + "};\n");
        appendLine(body, session.getUserPreferencesScript());
        String mysimpledateformat = formatDatePreference(session.dateFormatPattern, session.getDateLocale(), getDateFormat(), "");
        appendLine(body, "UserPreferences['DateSimple']='" + mysimpledateformat + "';\n");
        appendLine(body, "pU.staticurlsuffixe='" + session.staticUrlSuffix + "';\n");
        appendLine(body, "pU.debugmode=" + toStringOrEmpty(session.debugMode) + ";\n");
        appendLine(body, "var dateformartpassable2=false;\n");
        appendLine(body, "var  UserPreferenceXML =null;\n");
        appendLine(body, "pU.ps = {};\n");
        appendLine(body, "pU.ps." + (scriptName) + "= {};\n");
        // When _forofflinecache=1 the page marks itself as loaded from offline and reports offline
        // status before pU.init() runs. The same flag is passed on to writeOfflineScript.
        boolean _forofflinecache = getIntParam(request, "_forofflinecache") == 1;
        appendLine(body, "    $(function(){\n"
                + (_forofflinecache ? "pU.loadedfromoffline=true;\npU.updateOnlineStatus(false,false);\n" : "")
                + "       pU.init();\n"
                + "    });");
        appendLine(body, "</script>");
        writeHeadEnd(body, session);
        writeBodyStart(body, session);
        writeHeaderSections(body, session);
        appendContentWrapper(body, session, heading, content);
        appendFooter(body, session);
        appendNotificationSound(body, session);
        appendLine(body, "<div id='snapdrawercontent' onclick1='trigershowsidemenu(event)' ontouchstart='trigershowsidemenu(event)'></div>");
        appendLine(body, "<form target=\"_blank\"    action=\"printpdf.jsp\" method=\"post\" class=\"noformitevent hideonprint hidden-accessible\" id=\"pdfform\" name=\"pdfform\">");
        appendLine(body, "<input name=\"html\" class='hidden-accessible' id=\"printpdf_html\" type=\"text\" value=\"\">");
        appendLine(body, "<input name=\"title\" class='hidden-accessible' id=\"printpdf_downloadtitle\" type=\"text\" value=\"\">");
        appendLine(body, "<input name=\"option\" class='hidden-accessible' id=\"printpdf_option\" type=\"text\" value=\"1\">");
        appendLine(body, "<input type=\"submit\"  value=\"Save\" />");
        appendLine(body, "");
        appendLine(body, "</form>");
        writeDateScripts(body, session);
        appendLockScreen(body, session);
        // The geolocation script is added only in online mode and only when the TrackGeoLocation
        // setting is exactly 1.
        if (onlineMode && session.getIntSetting("TrackGeoLocation") == 1) {
            appendLine(body, "<script> ");
            appendLine(body, "pU.geolocation_debug=false;\n");
            appendLine(body, "pU.geo_enableHighAccuracy=false;\n");
            if ((session.getIntSetting("TrackGeoLocation") == 1)) {
                appendLine(body, "pU.geo_enableHighAccuracy=true;\n");
            }
            appendScriptInclude(body, "res/js/geolocate.js", true, session.resourceVersion);
            appendLine(body, "</script>");
        }
        appendLine(body, "<script> ");
        appendScriptInclude(body, "res/js/otherinlines.js", true, session.resourceVersion);
        appendLine(body, "</script>");
        ApplicationHelper.renewalNotice(body, session);
        // The calendar assets are included only when the user has at least one of these
        // permissions.
        if (session.hasAnyPermission("162,163,164")) {
            writeFullCalendar(body, session);
        }
        writeCryptoJs(body, session);
        writeTableFilter(body, session);
        writeOfflineScript(body, session, _forofflinecache);
        appendPageEnd(body, session);
        // Content type is set before response.getWriter() is called. A charset set after the
        // writer is obtained is ignored by the servlet API.
        setHtmlHeaders(response);
        setNoCacheHeaders(response);
        writeOutput(response.getWriter(), body);
        body = null;
    }

                /**
         * Like renderPage() with a custom response type. 1 is HTML. 2 is XML. 3 Is JSON. 4 and 5 are alert messages. 6 is plain text. 7 for no output.
         * 
         * @param responsetype is an int to force the expected response. 7 means donothing - does not set headers or sends response back.
         */
        public static void renderPage(HttpServletRequest request,HttpServletResponse response, DbConnection db, UserSession session, String heading, StringBuilder content, int responsetype)
    {
        // noUI is read from the _noUI request parameter, and the normal 5-minute caching is
        // allowed.
        renderPageMode(request, response, db, session, heading, content, responsetype,getIntParam(request, "_noUI"),true);
    }

    /**
     * Like renderPage() with a custom response type. 1 is HTML. 2 is XML. 3 Is JSON. 4 and 5 are alert messages. 6 is plain text. 7 for no output.
     * 
     * @param responsetype is an int to force the expected response. 7 means donothing - does not set headers or sends response back.
     * @param normalparam shows it is just the usual response cache save for only a 5 minutes. If false, it will be sent with the user requested cache(no cache means, sent with no cache).
     */
        public static void renderPage(HttpServletRequest request,HttpServletResponse response, DbConnection db, UserSession session, String heading, StringBuilder content, int responsetype,boolean normalparam)
    {
        // Same as above, but the caller decides whether non-ajax responses may be cached.
        renderPageMode(request, response, db, session, heading, content, responsetype,getIntParam(request, "_noUI"),normalparam);
    }

    /**
     * Like renderPage() with a custom response type. 1 is HTML. 2 is XML. 3 Is JSON. 4 and 5 are alert messages. 6 is plain text. 7 for no output.
     * 
     * @param responsetype is an int to force the expected response. 7 means donothing - does not set headers or sends response back.
     * @param noUI when 1 sends the content without the page layout.
     */
        public static void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session, String heading, StringBuilder content, int responsetype, int noUI)
    {
        // Lets the caller force noUI regardless of the _noUI request parameter.
        renderPageMode(request, response, db, session, heading, content, responsetype,noUI,true);
    }

    /**
     * Writes content according to responsetype. Any value other than 1 to 7, including 0, falls to
     * the default full-page path. The caching rule for types 1, 2, 3 and 6 is: with caching
     * disabled, or on an ajax request, send no-cache. On a non-ajax request with normalparam,
     * cache for 5 minutes. With normalparam false, no cache header is set at all.
     */
    @SneakyThrows
    public static void renderPageMode(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session, String heading, StringBuilder content, int responsetype, int noUI, boolean normalparam)
    {
        boolean isAjaxRequest = isAjaxRequest(request);
        boolean isDURL = getIntParam(request, "_durl") == 1;
        // A call flagged with _fromanotherModule=1 writes nothing, not even headers. This leaves
        // the response to the calling module.
        if (1 == getIntParam(request, "_fromanotherModule")) {
            content = null;
            return;
        }
        switch (responsetype) {
            case 1:		//html response
                setHtmlHeaders(response);
                if (session.cachingEnabled) {
                    if (isAjaxRequest) {
                        setNoCacheHeaders(response);
                    } else {
                        if (normalparam) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                writeOutput(response.getWriter(), content);
                break;
            case 2:		//XML response
                setXmlHeaders(response);
                if (session.cachingEnabled) {
                    if (isAjaxRequest) {
                        setNoCacheHeaders(response);
                    } else {
                        if (normalparam) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                writeOutput(response.getWriter(), content);
                break;
            case 3:		//JSON response
                setJsonHeaders(response);
                if (session.cachingEnabled) {
                    if (isAjaxRequest) {
                        setNoCacheHeaders(response);
                    } else {
                        if (normalparam) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                writeOutput(response.getWriter(), content);
                break;
            case 6:		//Plain Text response
                setPlainTextHeaders(response);
                if (session.cachingEnabled) {
                    if (isAjaxRequest) {
                        setNoCacheHeaders(response);
                    } else {
                        if (normalparam) {
                            setCache5Minutes(response);
                        }
                    }
                } else {
                    setNoCacheHeaders(response);
                }
                writeOutput(response.getWriter(), content);
                break;
            case 4:
            case 5:
                // In apiMode the content is written as is, with no headers and no alerts appended.
                if (!session.apiMode) {
                    setHtmlHeaders(response);
                    setNoCacheHeaders(response);
                    appendAlerts(content, session);
                }
                writeOutput(response.getWriter(), content);
                break;
            case 7:
                //nothing... let the process run without return.
                break;
            default:		//html response
                // In apiMode the default type writes nothing at all.
                if (!session.apiMode) {
                    {
                        // A bare response without the layout is cached for 15 minutes instead of
                        // 5. A _durl=1 request is treated like ajax and never cached.
                        if (1 == noUI) {
                            setHtmlHeaders(response);
                            if (session.cachingEnabled) {
                                if (isAjaxRequest || isDURL) {
                                    setNoCacheHeaders(response);
                                } else {
                                    if (normalparam) {
                                        setCache15Minutes(response);
                                    }
                                }
                            } else {
                                setNoCacheHeaders(response);
                            }
                            appendAlerts(content, session);
                            writeOutput(response.getWriter(), content);
                        } else {
                            appendAlerts(content, session);
                            // The full layout path always sends no-cache headers, from inside
                            // renderPage.
                            renderPage(request, response, db, session, heading, content);
                        }
                    }
                }
                break;
        }

        content = null;
    }

    /**
     * Copies the stored location with this id into the session. Coordinates are stored as integers
     * scaled by 10000, so lat 123456 becomes 12.3456. If no row is found, or any exception occurs,
     * the session is left unchanged.
     */
    public static void loadGeoLocation(DbConnection db, UserSession session, int currencylocid) {
        try {
            QueryResult rs = db.query("select `id`,`lat`,`lon`,concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where `id`=" + currencylocid + " limit 1");
            if (rs.next()) {
                session.geoCoordinates = ((rs.getInt("lat")) / 10000.0) + "," + ((rs.getInt("lon")) / 10000.0);
                session.geoLocationId = rs.getInt("id");
                session.geoAddress = rs.getString("address");
            }
            rs.release();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Passes no coordinates, address or ISP, so storeGeoLocation has only the client IP to work
     * with.
     */
    public static void storeIpGeoLocation(DbConnection db, UserSession session, String ipadd) {
        storeGeoLocation(db, session, ipadd, null, null, null);
    }

    // escapes a value for use inside a quoted SQL string literal
    public static String escapeSql(String value) {
        // Backslashes are doubled first so the backslash added before each quote is not doubled
        // again. Example: a'b\c becomes a\'b\\c. A null stays null, and string concatenation then
        // turns it into the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Resolves the client's location and ISP, records new ones in the geoloc tables, and copies
     * the results into the session. A null ipadd, or coords that cannot be parsed, throws inside
     * the try. The exception is logged, and the session keeps its previous geo values.
     */
    public static void storeGeoLocation(DbConnection db, UserSession session, String ipadd, String coords, String address, String isp) {
        try {
            // The IPv6 loopback is mapped to its IPv4 form so it can be reduced to a /24 below.
            if (ipadd.equals("0:0:0:0:0:0:0:1")) {
                ipadd = "127.0.0.1";
            }
            String isptext = "";
            int locationid = 0;
            int ispid = 0;
            String locationtext = address + "";
            String coordinates = coords + "";
            // Search radius in the same 1/10000-degree units as stored lat and lon. The value 5
            // means plus or minus 0.0005 degrees.
            String radiuscheck = "5";
            String streetno = "";
            String area = "";
            String region = "";
            String country = "";
            if (hasValue(address)) {
                String[] splitter = address.split(",");
                // Parts are filled from the right, so country is always the last part. Any other
                // count leaves all four empty. Parts are not trimmed, so text after ", " keeps its
                // leading space.
                if (splitter.length == 4) {
                    streetno = splitter[0];
                    area = splitter[1];
                    region = splitter[2];
                    country = splitter[3];
                }
                if (splitter.length == 3) {
                    area = splitter[0];
                    region = splitter[1];
                    country = splitter[2];
                }
                if (splitter.length == 2) {
                    region = splitter[0];
                    country = splitter[1];
                }
            }
            String ipcode24 = ipadd;
            String[] ipcodearr = ipadd.split("\\.");
            if (ipcodearr.length > 2) {
                ipcode24 = ipcodearr[0] + "." + ipcodearr[1] + "." + ipcodearr[2] + ".0";
            }
            if (isIpLookup(coords)) {
                QueryResult rsloc = db.query("select `lat`,`lon`,`ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')");
                if (rsloc.next()) {
                    int isp_no = rsloc.getInt("ispno");
                    coordinates = ((rsloc.getInt("lat")) / 10000.0) + "," + ((rsloc.getInt("lon")) / 10000.0);
                    // Takes the first stored location within the radius of the /24's coordinates.
                    // The bounds are computed by SQL, e.g. 123456-5 to 123456+5.
                    QueryResult rsaddr = db.query("select `id`, concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where     (`lat` between "
                            + rsloc.getString("lat") + "-" + radiuscheck + " and " + rsloc.getString("lat") + "+" + radiuscheck + " )"
                            + " and (`lon` between " + rsloc.getString("lon") + "-" + radiuscheck + " and " + rsloc.getString("lon") + "+" + radiuscheck + " ) limit 1");
                    if (rsaddr.next()) {
                        locationid = rsaddr.getInt("id");
                        locationtext = rsaddr.getString("address");
                    }
                    rsloc = db.query("select `description` from `erprev_geoloc`.`isp` where `sn`='" + isp_no + "'");
                    if (rsloc.next()) {
                        isptext = rsloc.getString("description");
                    }
                }
                rsloc.release();
            } else {
                // coords must be "lat,lon". Values are scaled by 10000 and truncated toward zero,
                // so 12.34567 becomes 123456.
                String[] coordparts = coords.split(",");
                int lata = (int) (Double.parseDouble(coordparts[0]) * 10000);
                int lona = (int) (Double.parseDouble(coordparts[1]) * 10000);
                int in = 0;
                QueryResult rs = db.query("select `id`, concat(`streetno`,`area`,`region`,`country`) as `rawadd`,concat(`streetno`,', ',`area`,', ',`region`,', ',`country`) as `address` from `erprev_geoloc`.`location` where      (`lat` between "
                        + lata + "-" + radiuscheck + " and " + lata + "+" + radiuscheck + " )"
                        + " and (`lon` between " + lona + "-" + radiuscheck + " and " + lona + "+" + radiuscheck + " ) limit 1");
                if (rs.next()) {
                    boolean updateuid = false;
                    in = rs.getInt("id");
                    locationid = in;
                    // Lengths are compared without separators. rawadd is concatenated without
                    // commas, so both sides count only address text.
                    String tmpaddname = locationtext.replace(",", "");
                    if (tmpaddname.length() > rs.getString("rawadd").length()) {
                        // The stored address is overwritten only when the new one is longer and
                        // all four parts are present.
                        if (hasValue(streetno) && hasValue(area) && hasValue(region) && hasValue(country)) {
                            updateuid = true;
                        }
                    }
                    if (updateuid) {
                        String sn = ("update `erprev_geoloc`.`location` set `country`='" + escapeSql(country) + "',`region`='" + escapeSql(region) + "',`area`='" + escapeSql(area) + "',`streetno`='" + escapeSql(streetno) + "' where `id`=" + in);
                        db.execute(sn);
                    }
                    // The stored address is shown instead of the incoming one only if it is
                    // strictly longer. On a tie the incoming text is kept.
                    if (rs.getString("rawadd").length() > tmpaddname.length()) {
                        locationtext = rs.getString("address");
                    }
                } else //no address yet
                {
                    // A new location row is created only when an address was supplied.
                    if (hasValue(locationtext)) {
                        String insertSql = "insert into `erprev_geoloc`.`location` set `lat`=" + lata + ",`lon`=" + lona + ",`country`='" + escapeSql(country) + "',`region`='" + escapeSql(region) + "',`area`='" + escapeSql(area) + "',`streetno`='" + escapeSql(streetno) + "'";
                        db.execute(insertSql);
                        in = db.getLastInsertId();
                        locationid = in;
                    }
                }


                if (hasValue(isp)) {
                    // The first space-separated token is the ISP code and the rest is its
                    // description, which keeps a leading space. The code "undefined" records
                    // nothing.
                    String strip = isp.split(" ")[0];
                    if (!strip.equalsIgnoreCase("undefined")) {
                        isptext = isp.substring(strip.length());
                        rs = db.query("select `sn`,`description` from `erprev_geoloc`.`isp` where `code`='" + escapeSql(strip) + "'");
                        int ispSn = 0;
                        if (rs.next()) {
                            ispSn = rs.getInt("sn");
                            isptext = rs.getString("description");
                        } else {
                            String insertSql = "insert into `erprev_geoloc`.`isp` set `code`='" + escapeSql(strip) + "',`description`='" + escapeSql(isptext) + "'";
                            db.execute(insertSql);
                            ispSn = db.getLastInsertId();
                        }
                        // Keeps one ipby24 row per /24. It is inserted if missing, and rewritten
                        // with the new coordinates only when its ISP differs.
                        QueryResult rsx = db.query("select `lat`,`lon`,`ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')");
                        if (rsx.next()) {
                            if (rsx.getInt("ispno") != ispSn) {
                                String ipBy24Sql = ("update `erprev_geoloc`.`ipby24` set `lat`=" + lata + ",`lon`=" + lona + ",`ispno`='" + ispSn + "' where `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')");
                                db.execute(ipBy24Sql);
                            }
                        } else {
                            String ipBy24Sql = "insert into `erprev_geoloc`.`ipby24` set `ipdata`='" + escapeSql(ipcode24) + "',`lat`=" + lata + ",`lon`=" + lona + ",`ispno`=" + ispSn + " , `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')";
                            db.execute(ipBy24Sql);
                        }
                    }
                } else {
                    // Without an ISP from the client, the description is taken from the ISP
                    // already recorded for this /24, if any.
                    QueryResult rsx = db.query("select `ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')");
                    if (rsx.next()) {
                        int ispno = rsx.getInt("ispno");
                        rsx = db.query("select `description` from `erprev_geoloc`.`isp` where `sn`='" + ispno + "'");
                        if (rsx.next()) {
                            isptext = rsx.getString("description");
                        }
                    }
                }
            }
            // Session fields are replaced only by non-empty values. The location id is always
            // replaced, and is 0 when no location was found or created.
            if (hasValue(isptext)) {
                session.geoIsp = isptext;
            }
            if (hasValue(coordinates)) {
                session.geoCoordinates = coordinates;
            }

            if (hasValue(locationtext)) {
                session.geoAddress = locationtext;
            }
            session.geoLocationId = locationid;


        } catch (Exception e) {
            logException(e, session);
        }
    }

    /**
     * Free accounts are limited to 200 rows in the table.
     */
    public static void enforceRecordLimit(DbConnection db, UserSession session, String tablename, String tableremark) {
        enforceRecordLimit(db, session, 200,tablename,tableremark);
    }

    /**
     * Free accounts are limited to 100 rows in the table.
     */
    public static void enforceRecordLimit2(DbConnection db, UserSession session, String tablename, String tableremark) {
        enforceRecordLimit(db, session, 100,tablename,tableremark);
    }
    
        @SneakyThrows
        public static void enforceRecordLimit(DbConnection db, UserSession session,int entriesallowed, String tablename, String tableremark) {
        // Paid accounts are never limited. For free accounts, reaching the limit (count >=
        // entriesallowed) blocks the next entry. The message carries HTML for the upgrade link.
        if (session.isFreeAccount()) {
            QueryResult rstest = db.query("select count(*) as `data` from " + tablename + "");
            rstest.next();
            if (rstest.getInt("data") >= entriesallowed) {
                rstest.release();
                throw new UserMessageException("A maximum of " + entriesallowed + " " + tableremark + " entries are allowed for your free account <br/>"
                        + "<a class='btn btn-primary' href='OnlineLicenseDetails'>Migrate To Paid Account</a>");
            }
        }
    }

    public static String poweredByFooter(UserSession session) {
        return "<div class='applicationadvert' style='text-align:center;clear: both;width:100%;display:block;'>"
                + "Powered By: Free " + session.productName + " (  <a href='http://" + session.productWebsite + "'>" + session.productWebsite + "</a> )"
                + "</div>";
    }

    public static String sentByFooter(UserSession session) {
        return "<div class='applicationadvert' style='text-align:left;font-size:10px;clear: both;width:100%;display:block;'>"
                + "sent by  <a href='http://" + session.productWebsite + "'>" + session.productWebsite + "</a> "
                + "</div>";
    }

    /**
     * Shown only in online mode, only to user id 1 on a paid account, and only when exactly 1, 7
     * or 14 days remain. The box starts hidden by its CSS and is revealed by slideDown.
     */
    public static void renewalNotice(StringBuilder body, UserSession session) {
        if (onlineMode) {
            if (session.getUserId() == 1 && (!session.isFreeAccount())) {
                int ExpireDays = session.licenseData.getIntValue("ExpireDays");
                if (ExpireDays == 1 || ExpireDays == 7 || ExpireDays == 14) {
                    appendLine(body, "<div id='renewalnotice'>"
                            + "Your NorthLedger license is due for renewal in <br/><span class='btn btn-success'>" + ExpireDays + "</span> day(s) "
                            + "<a onclick=\"pU.load_atag_(this); $(this).parent().remove(); return false;\" "
                            + "class=\"btn btn-primary\" title='License Details' href='OnlineLicenseDetails'>RENEW NOW</a>"
                            + "<a class='closer' title='dismiss' onclick=\"$(this).parent().remove(); return false;\" '><i class='fa fa-close'></i></a>"
                            + "</div>");
                    appendLine(body,"<style> #renewalnotice{display:none;position: fixed;\n" +
"right: 10px;\n" +
"bottom: 0px;\n" +
"width: 230px;\n" +
"height: 150px;\n" +
"background-color: #40591e;\n" +
"padding: 10px;\n" +
"font-size: 20px;\n" +
"text-align: center;\n" +
"color: white;}"
                            + "#renewalnotice a {display: block;\n" +
"margin-top: 10px;}"
                            + "#renewalnotice a.closer { position: absolute;\n" +
"top: -30px;\n" +
"right: -5px;\n" +
"border: 1px solid;\n" +
"border-radius: 10px;\n" +
"background-color: #fff;\n" +
"padding-left: 5px;\n" +
"color: #828384;\n" +
"padding-right: 5px;}</style><script> $('#renewalnotice').slideDown();</script>"
                            
                    );
                }
            }
        }

    }



	// Emits the client script that opens the offline store and primes the caches of the pages the user may use offline.
	public static void writeOfflineScript(StringBuilder out, UserSession sd, boolean justbooted) {

		// Nothing is written when offline use is off.
		if (!sd.isOfflineEnabled()) {
			return;
		}

		// The name of the local database comes from company, user, module type and schema version.
		// A change to any of them gives the client a new, empty database.
		int cacheversion = parseInt((sd.getCompanyCode() + "_" + sd.getUserId() + "_" + sd.moduleType + "_" + sd.schemaVersion)
				.hashCode());

		writePolyfills(out, sd);

		// Version 2 adds the caches store, and version 1 is still declared so Dexie can upgrade a
		// database built with the older schema. In each store the first key is the primary key and
		// the others are indexes.
		appendText(out,
				"<script> pU.partlyworkoffline=true;\n var CACHE_NAME = '" + cacheversion + "';" + "\n"
						+ "pU.serverpingresponse='" + sd.serverPingKey + "=" + sd.serverPingValue + "';"
						+ " pU.db=null;setTimeout(function(){"

						+ "pU.db = new Dexie(CACHE_NAME,dexieOptions);" + "pU.db.version(2).stores({"
						+ "     offlinerequests: 'offlineid'" + "    ," + sd.getStoreName() + ": 'i,m'"
						+ "    ,salesitems: 'i,b,w'" + "   ,caches: 'reqUrl'"
						+ "});pU.db.version(1).stores({" + "     offlinerequests: 'offlineid'" + "    ,"
						+ sd.getStoreName() + ": 'i,m'" + "    ,salesitems: 'i,b,w'" + "});"
						+ "pU.db.open().catch(function(error) {" + "\n\t\tconsole_log('Uh oh : ' + error);" + "\npU.db=null;"
						+ "\t});" + "} ,2000);" + "\n"

						+ " setTimeout(function(){pU.offlinequeexec(); } ,7000);" + "\n" +

						" setTimeout(function(){ pU.homecotenttocache_encypt('home','" + sd.getCompanyCode() + "_"
						+ sd.getUserId() + "','" + sd.sessionToken + "'); } ,5000);" + "\n");

		// This opens a setTimeout callback that is closed only at the end of the method. Every
		// append between here and there runs inside that callback, so the opening and closing
		// appends must stay paired.
		appendText(out, "" + "  setTimeout(function(){" + "\n");

		if (sd.hasModule(16)) {

			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptWrite.jsp'));"
					+ " pU.offlinepages.push('/Sales_ReceiptWrite.jsp');"
					+ "pU.offlinepostdeferable.push('/Sales_ReceiptWrite.jsp');"

					+ " pU.fetchtocache(pU.addUItoURL('/Sales_ReceiptPrinterTemplate.jsp'),'/Sales_ReceiptPrinterTemplate.jsp');\n"
					+ " pU.offlinepages.push('/Sales_ReceiptPrinterTemplate.jsp');"
					 + " pU.pingtocache('/Fin_ExpensesCategorygetter.jsp?rpMode=1&selected=23');\n" +
					 " pU.pingtocache('/Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=23&selected=39');\n"

			);
			
		}
		
		// Attendance pages are cached only for module type 2 with module 275.
		if(sd.moduleType==2 && sd.hasModule(275)) {

			appendText(out, " pU.fetchtocache(pU.addUItoURL('/DailyAttendance_RegisterAuto.jsp'));"
					+ " pU.offlinepages.push('/DailyAttendance_RegisterAuto.jsp');"
					+ "pU.offlinepostdeferable.push('/DailyAttendance_RegisterAuto.jsp');"
			);
		}

		if (sd.hasModule(502)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_PettyCashRegExpense.jsp'));"
					+ " pU.offlinepages.push('/Fin_PettyCashRegExpense.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_PettyCashRegExpense.jsp');"
			);
		}

		if (sd.hasModule(8)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_BankedCashReg.jsp'));"
					+ " pU.offlinepages.push('/Fin_BankedCashReg.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_BankedCashReg.jsp');"
			);
		}

		if (sd.hasModule(36)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_BankWithdrawReg.jsp'));"
					+ " pU.offlinepages.push('/Fin_BankWithdrawReg.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_BankWithdrawReg.jsp');"
			);
		}

		if (sd.hasModule(157)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/PVoucher_Write.jsp'));"
					+ " pU.offlinepages.push('/PVoucher_Write.jsp');"
					+ "pU.offlinepostdeferable.push('/PVoucher_Write.jsp');"

					+ " pU.fetchtocache(pU.addUItoURL('/PVoucher_PrinterTemplate.jsp'),'/PVoucher_PrinterTemplate.jsp');\n"
					+ " pU.offlinepages.push('/PVoucher_PrinterTemplate.jsp');"
			);
		}
		
		if(sd.hasModule(56)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWrite.jsp'));"
					+ " pU.offlinepages.push('/Fin_RequisitionWrite.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_RequisitionWrite.jsp');"
							+ " pU.fetchtocache(pU.addUItoURL('/Fin_RequisitionWriteBulk.jsp'));"
							+ " pU.offlinepages.push('/Fin_RequisitionWriteBulk.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_RequisitionWriteBulk.jsp');"
			);
		}

		if(sd.hasModule(10)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Fin_ExpensesReg.jsp'));"
					+ " pU.offlinepages.push('/Fin_ExpensesReg.jsp');"
					+ "pU.offlinepostdeferable.push('/Fin_ExpensesReg.jsp');"
			);
		}

		
		// Both invoice kinds share the sales item picker, so this block appends it once even when
		// both modules are on.
		if (sd.hasModule(12) || sd.hasModule(14)) {

			
			if (sd.hasModule(12)) {
				appendText(out, " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWrite.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_InvoiceWrite.jsp');"
						
						+ (sd.getIntSetting("UseVisualInvoicing")==1 
						? " pU.fetchtocache(pU.addUItoURL('/Sales_InvoiceWriteVisual.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_InvoiceWriteVisual.jsp');":"")
						
						+ " pU.fetchtocache(pU.addUItoURL('/Sales_InvoicePrinterTemplate.jsp?type=i'),'/Sales_InvoicePrinterTemplate.jsp');\n"
						+ " pU.offlinepages.push('/Sales_InvoicePrinterTemplate.jsp');"
						+ "pU.offlinepostdeferable.push('/Sales_InvoiceWrite.jsp');");
			}
			

			if (sd.hasModule(14)) {

				appendText(out, " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWrite.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_PInvoiceWrite.jsp');"
						
						+ (sd.getIntSetting("UseVisualInvoicing")==1
						? " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoiceWriteVisual.jsp'));\n"
						+ " pU.offlinepages.push('/Sales_PInvoiceWriteVisual.jsp');":"")
						
						+ " pU.fetchtocache(pU.addUItoURL('/Sales_PInvoicePrinterTemplate.jsp?type=p'),'/Sales_PInvoicePrinterTemplate.jsp');\n"
						+ " pU.offlinepages.push('/Sales_PInvoicePrinterTemplate.jsp');"
						+ "pU.offlinepostdeferable.push('/Sales_PInvoiceWrite.jsp');");
			}

			// UseVisualInvoicing is read again here and must agree with the invoice branches above
			// that cache the visual pages.
			appendText(out, "" 
					
					+ (sd.getIntSetting("UseVisualInvoicing")==1 
					
					? " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachexml'); "
					+ "pU.pingtocache('/res/css/invoicevisual.css?v=" + sd.resourceVersion + "');\n"
					+ " pU.pingtocache('/res/xslt/InvoiceSalesItemsPopVisual.xsl');\n":"")
					
					+ " pU.offlinepostpagedata.push('/InvoiceSalesItemsPopJS.cachehtml');"
					
					+ " pU.indexdb_sync.push({url:pU.addUItoURL('/InvoiceSalesItemsPopJS_offline.jsp'),storename:'salesitems'});"
					+ " pU.fetchtocache(pU.addUItoURL('/InvoiceSalesItemsPopJS.jsp'));\n"
					+ " pU.offlinepages.push('/InvoiceSalesItemsPopJS.jsp');");
		}

		
		if(sd.hasModule(3)) {
			appendText(out, " pU.fetchtocache(pU.addUItoURL('/Cust_Create.jsp'));\n"
					+ " pU.offlinepages.push('/Cust_Create.jsp');"
					+ " pU.offlinepostdeferable.push('/Cust_Create.jsp');");
		}
		
		
		// These pickers are cached for every offline user, whatever modules are on. The storename
		// given to indexdb_sync must be the store name declared in the Dexie schema above.
		appendText(out, " pU.fetchtocache(pU.addUItoURL('/Cust_PopJS.jsp'));\n"
				+ " pU.offlinepages.push('/Cust_PopJS.jsp'); "
				+ "pU.offlinepostpagedata.push('/Cust_PopJS.cachehtml'); "
				+ "pU.indexdb_sync.push({url:pU.addUItoURL('/Cust_PopJS_offline.jsp'),storename:'"
				+ sd.getStoreName() + "'});"

				+ "pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp'));\n"
				+ " pU.offlinepages.push('/Fin_BankAccPopJS.jsp');"
				+ " pU.fetchtocache(pU.addUItoURL('/Fin_BankAccPopJS.jsp?rpMode=1&foroffline=1'),'/Fin_BankAccPopJS.cachehtml');\n"
				+ " pU.offlinepostpagedata.push('/Fin_BankAccPopJS.cachehtml');"

				+ "pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp'));\n"
				+ " pU.offlinepages.push('/Supp_PopJS.jsp');"
				+ " pU.fetchtocache(pU.addUItoURL('/Supp_PopJS.jsp?rpMode=1&foroffline=1'),'/Supp_PopJS.cachehtml');\n"
				+ " pU.offlinepostpagedata.push('/Supp_PopJS.cachehtml');");
		
		if(sd.moduleType==2) {
			appendText(out, "pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp'));\n"
					+ " pU.offlinepages.push('/Class_PopJS.jsp'); "
					+ "pU.fetchtocache(pU.addUItoURL('/Class_PopJS.jsp?rpMode=1&foroffline=1'),'/Class_PopJS.cachehtml');\n pU.offlinepostpagedata.push('/Class_PopJS.cachehtml');"
					+ "pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp'));\n"
					+ " pU.offlinepages.push('/Subject_PopJS.jsp'); "
					+ "pU.fetchtocache(pU.addUItoURL('/Subject_PopJS.jsp?rpMode=1&foroffline=1'),'/Subject_PopJS.cachehtml');\n pU.offlinepostpagedata.push('/Subject_PopJS.cachehtml');"
					);
		}

		
		appendText(out,
				 " pU.pingtocache('/res/css/invoice_new.css');\n"
				+" pU.pingtocache('/res/css/print_line_pos.css');\n"
				+" pU.pingtocache('/res/css/printinvoice.css');\n"
						+" pU.pingtocache('/res/js/invoice.js?sn=1');\n"
						+" pU.pingtocache('/res/js/invoice_mobile.js?sn=3');\n");

		
		appendText(out, " pU.syncindexdb();\n");

		// Page caching starts 500 ms after load right after boot and 10000 ms after load
		// otherwise. In both cases it is scheduled separately from the store opening at 2000 ms.
		appendText(out,"" + "  } ," + (justbooted ? "500" : "10000") + ");");

		appendText(out, "</script>");
		
		
	}

	
	/**
	 * Writes one URS element per stock row with its ID and quantity. Any exception is printed, and
	 * whatever was already appended stays in out.
	 */
	public static void appendStockUnits(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			// An absent or blank LastUpdate writes nothing.
			if (isBlank(ts)) {
				return;
			}

			Map<String, String> fields = new HashMap<String, String>();

			if (isValidDate(ts)) {
				fields.put("LastUpdate", ts);
			}

			// Rows are always filtered by the user's location. LastUpdate joins the filter only
			// when it is a valid date.
			fields.put("LocationID", us.getLocationId() + "");

			QueryResult rs = db.query("SELECT " + SqlBuilder.buildWhere(fields));

			while (rs.next()) {

				out.append("<URS " + "I=\"" + rs.getString("ID") + "\" " + "Q=\""
						+ formatQuantity(rs.getDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" " + "/>");

			}

			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Writes one US element per stock row with quantity and prices. Any exception is printed, and
	 * partial output stays in out.
	 */
	public static void appendStockItems(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			if (isBlank(ts)) {
				return;
			}

			Map<String, String> fields = new HashMap<String, String>();

			if (isValidDate(ts)) {
				fields.put("LastUpdate", ts);
			}

			fields.put("LocationID", us.getLocationId() + "");
			// AllowedUserID joins the filter only when UsersAttachedToWareHouse is 1.
			if (us.getIntSetting("UsersAttachedToWareHouse") == 1) {
				fields.put("AllowedUserID", us.getUserId() + "");
			}

			QueryResult rs = db.query(
					"SELECT `SellingPrice`*`ToGCRate` as `SellingPriceGlobal` , " + SqlBuilder.buildFromWhere(fields));

			while (rs.next()) {

				// PG and CG give the price converted by ToGCRate in currency 0. P and C give it in
				// the item's own currency.
				out.append("<US " + "I=\"" + rs.getString("ID") + "\" " + "Q=\""
						+ formatQuantity(rs.getDouble("UnitsInStock"), 2, rs.getString("Measure")) + "\" " +

						"PG=\"" + toStringOrEmpty(rs.getDouble("SellingPriceGlobal")) + "\" " + "CG=\""
						+ (us.getCurrencySymbol(0)) + "\" " +

						"P=\"" + toStringOrEmpty(rs.getDouble("SellingPrice")) + "\" " + "C=\""
						+ (us.getCurrencySymbol(rs.getInt("Currency"))) + "\" " +

						"/>");

			}
			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Writes one UC element per customer updated since LastUpdate, which FROM_UNIXTIME reads as
	 * Unix seconds. Any exception is printed, and partial output stays in out.
	 */
	public static void appendCustomerBalances(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			if (isBlank(ts)) {
				return;
			}

			// the timestamp goes into the SQL text, so only plain numbers are accepted
			if (!ts.isEmpty() && !ts.matches("\\d+(\\.\\d+)?")) {
				return;
			}

			int numerator = 1, denominator = 0;

			if (us.getIntSetting("PointAccuSystem") == 1) {
				String[] rate = us.getSetting("PointToDiscountRate").split("=");
				numerator = parseInt(rate[0]);
				denominator = parseInt(rate[1]);
			}

			// PointToDiscountRate holds "points=value". With "100=5", a balance of 400 points
			// gives (400/100)*5 = 20. A rate without "=" throws, and nothing is written. When the
			// point system is off the rate stays 1 and 0, so the value is 0.
			QueryResult rs = db.query(
					"SELECT `ID`" + (us.moduleType == 1
							? ",(`PointBal`/" + numerator + ")*" + denominator + " as `PointValue`"
							: "")
							+ ",`LastTransDate`,`CurrentBal`,`CreditLimit`" + " " + "FROM `" + us.getStoreName() + "`"
							+ " " + "where " + " `LastUpdate`>=" + (ts.isEmpty() ? "CURRENT_TIMESTAMP"
									: ("FROM_UNIXTIME(" + ts) + ")"));

			while (rs.next()) {

				// PB is read only for module type 1, the same condition that puts PointValue in
				// the query. IDC is red for a negative balance.
				out.append(
						"<UC " + "I=\"" + rs.getString("ID") + "\" " + "LD=\"" + rs.getString("LastTransDate") + "\" "
								+ "CB=\"" + (us.getCurrencySymbol(0)) + " "
								+ formatDecimal(rs.getDouble("CurrentBal"), 2) + "\" " + "CL=\""
								+ (us.getCurrencySymbol(0)) + " " + formatDecimal(rs.getDouble("CreditLimit"), 2)
								+ "\" " + "IDC=\"" + (rs.getDouble("CurrentBal") < 0 ? "red" : "green") + "\" "
								+ (us.moduleType == 1
										? "PB=\"" + rs.getDouble("PointValue") + "\" "
										: "")
								+ "/>");

			}
			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Writes one USU element per supplier updated since LastUpdate, in the same form as the
	 * customer balances.
	 */
	public static void appendSupplierBalances(DbConnection db, UserSession us, HttpServletRequest request,
			StringBuilder out) {

		try {

			String ts = getRequestParam(request, "LastUpdate");

			if (isBlank(ts)) {
				return;
			}

			// the timestamp goes into the SQL text, so only plain numbers are accepted
			if (!ts.isEmpty() && !ts.matches("\\d+(\\.\\d+)?")) {
				return;
			}

			QueryResult rs = db.query("SELECT `ID`" + "," + "`LastTransDate`,`SCurrentBal`,`CreditLimit`" + " "
					+ "FROM `suppliers`" + " " + "where " + " `LastUpdate`>="
					+ (ts.isEmpty() ? "CURRENT_TIMESTAMP" : ("FROM_UNIXTIME(" + ts) + ")"));

			while (rs.next()) {

				out.append("<USU " + "I=\"" + rs.getString("ID") + "\" " + "LD=\"" + rs.getString("LastTransDate")
						+ "\" " + "CB=\"" + (us.getCurrencySymbol(0)) + " "
						+ formatDecimal(rs.getDouble("SCurrentBal"), 2) + "\" " + "CL=\"" + (us.getCurrencySymbol(0))
						+ " " + formatDecimal(rs.getDouble("CreditLimit"), 2) + "\" " + "IDC=\""
						+ (rs.getDouble("SCurrentBal") < 0 ? "red" : "green") + "\" " + "/>");

			}

			rs.release();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	// units is a comma separated list of "factor_name" pairs; each factor multiplies the previous one
	public static String formatQuantityWithUnits(double quantity, String measure, String units,
			UnitConverter converter) {

		// units must not be null. An empty list formats the quantity with its own measure.
		if (!units.isEmpty()) {

			String[] opts = units.split(",");

			double tempQ = quantity;
			String tempM = measure;

			// The converter gets the base name here, and its multiplier is set only when a unit
			// divides the quantity.
			if (converter != null) {
				converter.setUnitName(tempM);
			}

			int multiplier = 1;

			// Factors multiply, so each unit is counted in base units. With "12_box,10_carton",
			// 240 becomes 2 carton and 36 becomes 3 box. The last unit that divides the quantity
			// exactly wins, and a zero factor ends the search.
			for (String s : opts) {

				String[] unitdata = s.split("_");

				multiplier *= parseInt(unitdata[0]);

				if (multiplier == 0) {
					break;
				}

				if ((quantity % multiplier) == 0) {
					tempM = unitdata[1];
					tempQ = quantity / multiplier;
					if (converter != null) {
						converter.setMultiplier(multiplier);
						converter.setUnitName(tempM);
					}
				}

			}

			return formatValue(tempQ, tempM);
		}

		return formatValue(quantity, measure);
	}

	public static String formatQuantityOptions(double quantity, String measure, String units, ColumnDef cd) {

		// The column is reset first so that a quantity no unit divides keeps multiplier 1 and the
		// plain measure.
		if (cd != null) {
			cd.multiplier = 1;
			cd.label = measure;
		}

		if (!units.isEmpty()) {

			String[] opts = units.split(",");

			double tempQ = quantity;

			int multiplier = 1;

			for (String s : opts) {

				String[] unitdata = s.split("_");

				multiplier *= parseInt(unitdata[0]);

				// Once a factor is zero the product stays zero, so no later unit can match.
				if (multiplier != 0 && (quantity % multiplier) == 0) {
					if (cd != null) {
						cd.multiplier = multiplier;
						cd.label = "<select style='max-width: 50px;'>" + "<option value='" + multiplier + "'>"
								+ unitdata[1] + "</option>" + "</select>";
					}

					tempQ = quantity / multiplier;
				}

			}

			// Only the number is returned; the unit name goes into the column label.
			return formatDecimal(tempQ, 2);
		}

		return formatDecimal(quantity, 2);
	}

	/**
	 * A null value gives an empty string, and so does any exception while converting.
	 */
	public static String toStringOrEmpty(Object value) {
		if (value == null) {
			return "";
		}
		try {
			return String.valueOf(value);
		} catch (Exception e) {
			return "";
		}
	}

	// ---------------------------------------------------------------------------------------
	// Application-wide state, set up once by initServletContext
	// ---------------------------------------------------------------------------------------

	/** true only for the hosted (multi-client) edition; never switched on by config.prop */
	public static boolean hosted = false;
	public static boolean hostedMode = false;
	public static boolean onlineMode = false;
	public static boolean onlineEdition = false;
	/** the web edition asks for the organisation id at login */
	public static boolean isWeb = false;
	public static boolean onlineLicensing = false;
	public static boolean hostedMailAvailable = false;
	public static boolean erpMailEnabled = false;
	/** true when the request comes from this machine (no https redirect) */
	public static boolean local = false;
	public static boolean isLocalhost = local;
	/** development mode skips the licence gate; stays false, nothing in the config can set it */
	public static final boolean devMode = false;
	public static boolean debugMode = false;
	public static boolean mailDebug = false;
	public static boolean languageEnabled = true;
	public static boolean useCdn = false;
	public static boolean useCdnFlag = false;
	public static boolean polyfillDisabled = false;
	public static boolean logCentralUsage = false;
	public static boolean internetAvailable = false;
	public static boolean hideInternetWarning = false;
	public static boolean geoLocationEnabled = false;
	public static boolean moduleEnabled = false;
	public static boolean enabled = false;
	public static boolean showAdvancedOptions = true;
	public static boolean showLanguageOption = true;
	public static boolean showLanguageSelector = true;
	public static boolean includeOrgId = false;
	public static String[] supportedLanguages = new String[] { "en", "fr", "es", "pt", "de", "ar", "zh", "ha", "yo", "ig" };
	public static String[] languageCodes = supportedLanguages;
	public static String[] languageNames = new String[] { "English", "French", "Spanish", "Portuguese", "German", "Arabic", "Chinese", "Hausa", "Yoruba", "Igbo" };
	public static String[] languageLabels = languageNames;
	/** path of the webapp configuration file (config.prop) */
	public static String configName = "config.prop";
	public static String webRoot = "";
	public static AppConfig appConfig = new AppConfig();
	public static java.util.concurrent.ScheduledExecutorService scheduler;

	/**
	 * Reads config.prop of the webapp into appConfig and sets the app-wide flags from it.
	 */
	public static void initServletContext(ServletContext context) {
		String root = context.getRealPath("/");
		webRoot = root == null ? "" : root;
		String path = context.getRealPath("/config.prop");
		if (path != null) {
			configName = path;
		}
		AppConfig config = new AppConfig().load(configName);
		if (config != null) {
			appConfig = config;
		}
		debugMode = appConfig.getBoolean("debugmode");
		useCdn = appConfig.getBoolean("usecdn4static");
		useCdnFlag = useCdn;
		mailDebug = appConfig.getBoolean("maildebug");
	}

	/** "System.out" and "System.err" give the console streams, any other name a log file under the webapp */
	@SneakyThrows
	public static java.io.PrintStream getPrintStream(ServletContext context, String name) {
		if (name == null || name.equalsIgnoreCase("System.out")) {
			return System.out;
		}
		if (name.equalsIgnoreCase("System.err")) {
			return System.err;
		}
		return new java.io.PrintStream(new java.io.FileOutputStream(resolvePath(context, name), true), true, "UTF-8");
	}

	/** absolute file system path of a path inside the webapp, without a trailing separator */
	public static String resolvePath(ServletContext context, String path) {
		String real = context == null ? null : context.getRealPath(path == null || path.isEmpty() ? "/" : path);
		if (real == null) {
			real = new java.io.File(webRoot, path == null ? "" : path).getAbsolutePath();
		}
		return stripTrailingSeparator(real);
	}

	/** path below a base directory, without a trailing separator; the directory is created when missing */
	public static String resolvePath(String basePath, String path) {
		java.io.File f = new java.io.File(basePath == null || basePath.isEmpty() ? webRoot : basePath, path == null ? "" : path);
		if (path != null && path.endsWith("/")) {
			f.mkdirs();
		}
		return stripTrailingSeparator(f.getAbsolutePath());
	}

	private static String stripTrailingSeparator(String p) {
		while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/**
	 * Opens the database connection for a request on the database settings of the session's
	 * configuration (the application configuration when the session has none yet).
	 */
	public static DbConnection openConnection(UserSession user) {
		AppConfig config = user != null && user.config != null ? user.config : appConfig;
		DbConnection connection = new DbConnection();
		connection.dbHost = firstNonBlank(config.getProperty("DBHost"), appConfig.getProperty("DBHost"));
		connection.dbPort = firstNonBlank(config.getProperty("DBPort"), appConfig.getProperty("DBPort"));
		connection.dbName = firstNonBlank(user != null && user.dbName != null && !user.dbName.isEmpty() ? user.dbName : null,
				config.getProperty("DBName"), appConfig.getProperty("DBName"));
		return connection;
	}

	private static String firstNonBlank(String... values) {
		for (String v : values) {
			if (v != null && !v.trim().isEmpty()) {
				return v.trim();
			}
		}
		return "";
	}

	public static DbConnection getConnection(UserSession user) { return openConnection(user); }
	public static DbConnection createDbConnection(UserSession user) { return openConnection(user); }
	public static DbConnection openDb(UserSession user) { return openConnection(user); }
	public static DbConnection openMainDb(UserSession user) { return openConnection(user); }

	/** name of the database used when the login form names none */
	public static String getDefaultDatabase(HttpServletRequest request) {
		return firstNonBlank(appConfig.getProperty("DBName"));
	}

	/**
	 * First step of every page: names the script and loads the settings of the session (database
	 * names, debug flag, language). The user account and company data are loaded at login.
	 */
	public static void preparePage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession user) throws SQLException, ServletException {
		setScriptName(request, response, connection, user);
	}

	// ---------------------------------------------------------------------------------------
	// Translation: every name hands on to localize / localizeCaption
	// ---------------------------------------------------------------------------------------

	public static String translate(UserSession s, String text) { return localize(s, text); }
	public static String translateLabel(UserSession s, String text) { return localize(s, text); }
	public static String translateCaption(UserSession s, String text) { return localizeCaption(s, text); }
	public static String caption(UserSession s, String text) { return localizeCaption(s, text); }
	public static String localizeMessage(UserSession s, String text) { return localizeCaption(s, text); }
	public static String translateEscaped(UserSession s, String text) { return localize(s, text); }
	public static String translateField(UserSession s, String text) { return localize(s, text); }
	public static String translateForLog(UserSession s, String text) { return localize(s, text); }
	public static String translateForRecord(UserSession s, String text) { return localize(s, text); }
	public static String translatePhrase(UserSession s, String text) { return localize(s, text); }
	public static String translatePlain(UserSession s, String text) { return localize(s, text); }
	public static String translateRaw(UserSession s, String text) { return localize(s, text); }
	public static String translateTerm(UserSession s, String text) { return localize(s, text); }
	public static String translateText(UserSession s, String text) { return localize(s, text); }
	public static String translateValue(UserSession s, String text) { return localize(s, text); }
	public static String translateWord(UserSession s, String text) { return localize(s, text); }
	public static String localizeForLog(UserSession s, String text) { return localize(s, text); }
	public static String localizeLabel(UserSession s, String text) { return localize(s, text); }
	public static String localizeText(UserSession s, String text) { return localize(s, text); }
	public static String localizeWord(UserSession s, String text) { return localize(s, text); }
	public static String label(UserSession s, String text) { return localize(s, text); }
	public static String getLabel(UserSession s, String text) { return localize(s, text); }
	public static String getLabelText(UserSession s, String text) { return localize(s, text); }
	public static String getLogText(UserSession s, String text) { return localize(s, text); }
	public static String getStringLabel(UserSession s, String text) { return localize(s, text); }
	public static String safeTranslate(UserSession s, String text) { return localize(s, text); }
	public static String formatLogMessage(UserSession s, String text) { return localize(s, text); }
	public static String getPageTitle(UserSession s, String text) { return localize(s, text); }

	// ---------------------------------------------------------------------------------------
	// Module privileges (comma lists allowed): hand on to checkModulePrivilege
	// ---------------------------------------------------------------------------------------

	public static boolean checkAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkAccessAny(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkActionPrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkAnyAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkAnyModulePrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkAnyPermission(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkAnyPrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkFunctionAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkMenuAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkModuleAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkModuleAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log, boolean throwEx) { return checkModulesPrivilege(r, s, d, m, log, throwEx); }
	public static boolean checkModuleListAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkPageAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkPagePrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkPermission(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkPermissions(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkPrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean checkViewAccess(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean requireModulePrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean requirePermission(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean requirePrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean requirePrivileges(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }
	public static boolean verifyModulePrivilege(HttpServletRequest r, UserSession s, DbConnection d, String m, boolean log) { return checkModulePrivilege(r, s, d, m, log); }

	// ---------------------------------------------------------------------------------------
	// Login session checks: hand on to checkAccess
	// ---------------------------------------------------------------------------------------

	public static void checkLogin(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { checkAccess(r, p, s, d); }
	public static void checkSession(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { checkAccess(r, p, s, d); }
	public static void validateSession(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { checkAccess(r, p, s, d); }
	public static void verifySession(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { checkAccess(r, p, s, d); }
	public static void initRequest(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { checkAccess(r, p, s, d); }
	public static void prepareRequest(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { checkAccess(r, p, s, d); }
	public static void checkAccessLevel(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d, int noUI) { checkAccess(r, p, s, d, noUI); }
	public static void checkAccessLevel(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d, int noUI, boolean q) { checkAccess(r, p, s, d, noUI, q); }
	public static void checkAccessWithLevel(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d, int noUI, boolean q) { checkAccess(r, p, s, d, noUI, q); }
	public static void checkAccessWithMode(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d, int noUI) { checkAccess(r, p, s, d, noUI); }
	public static void checkModuleAccess(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d, int noUI) { checkAccess(r, p, s, d, noUI); }

	// ---------------------------------------------------------------------------------------
	// Form submissions: the check before processing hands on to verifyFormSubmission, the mark
	// after the writes (before the commit) to recordFormSubmission
	// ---------------------------------------------------------------------------------------

	public static void verifySubmission(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void beginRequest(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void beginTransaction(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void checkAddPermission(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void checkFormSubmission(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void checkSubmission(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void checkTransactionAccess(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void checkTransferPermission(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void checkWriteAccess(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void ensureTables(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void initDbSession(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void initRequest(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void initRequestContext(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void initSettings(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void loadFormData(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void loadRequestContext(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void loadRequestSettings(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void loadRequestState(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void loadSessionSettings(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void loadUserContext(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void prepareRequest(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void prepareRevert(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void prepareSession(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void prepareSettings(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void prepareSettingsUpdate(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void prepareTransaction(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void startRequestTransaction(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void startTransaction(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void validateForm(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void validateRequest(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void validateSubmission(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void verifyFormToken(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void verifyNotDuplicate(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void verifyRequest(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void verifySession(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }

	public static void recordSubmission(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordSubmission(HttpServletRequest r, UserSession s, DbConnection d) { recordFormSubmission(r, d, s); }
	public static void finishRequest(HttpServletRequest r, UserSession s, DbConnection d) { recordFormSubmission(r, d, s); }
	public static void afterSave(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void applyChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void applyPendingChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void applyRequestChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void applyRequestFlags(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void clearPendingChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void clearRequestState(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void commitBatch(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void commitChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void commitPending(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void commitRecords(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void commitSession(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void commitTransaction(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void endRequest(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void endRequestTransaction(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void endTransaction(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finalizeRequest(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finishDbSession(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finishRequest(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finishSettingsUpdate(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finishStockUpdate(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finishSubmission(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finishTransaction(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void finishWrite(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void flushChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void flushSettings(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logChange(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logFormSubmission(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logMemoSent(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logPageView(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logPriceChange(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logRequest(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logSubmission(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void logUpdate(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void persistSession(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordAction(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordActivity(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordAudit(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordChange(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordRequest(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void recordSmsSent(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void refreshCaches(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void registerFormSubmission(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void runTransactionHooks(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveChanges(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveCustomFields(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveFormFields(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveItems(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveRequestData(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveRequestSettings(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveRequestState(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveSession(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveSettings(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void saveState(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void storeSettings(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void touchSession(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void updateCustomFields(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void updateSession(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }

	// ---------------------------------------------------------------------------------------
	// Logging
	// ---------------------------------------------------------------------------------------

	private static String logPrefix(UserSession s) {
		return "[" + new java.util.Date() + "] " + (s == null ? "" : s.getUserName() + "-" + s.getOrgId() + " ");
	}

	/** debug trace, printed only when the session or the application runs in debug mode */
	public static void logDebug(UserSession s, Object message) {
		if (debugMode || (s != null && s.debugMode)) {
			System.out.println(logPrefix(s) + message);
		}
	}

	public static void logDebug(UserSession s, String message) { logDebug(s, (Object) message); }
	public static void debug(UserSession s, String message) { logDebug(s, (Object) message); }
	public static void debugLog(UserSession s, Object message) { logDebug(s, message); }
	public static void debugLog(UserSession s, String message) { logDebug(s, (Object) message); }
	public static void logMessage(UserSession s, Object message) { logDebug(s, message); }
	public static void logMessage(UserSession s, String message) { logDebug(s, (Object) message); }
	public static void logMessage(String message, UserSession s) { logDebug(s, (Object) message); }
	public static void showStatus(UserSession s, Object message) { logDebug(s, message); }

	/** error trace (e.g. the statement that failed), always printed */
	public static void logError(UserSession s, Object message) {
		System.err.println(logPrefix(s) + "ERROR: " + message);
	}

	public static void logError(UserSession s, String message) { logError(s, (Object) message); }
	public static void logErrorDetail(UserSession s, Object message) { logError(s, message); }
	public static void logErrorMessage(UserSession s, Object message) { logError(s, message); }
	public static void logEvent(UserSession s, Object message) { logError(s, message); }
	public static void logFailure(UserSession s, Object message) { logError(s, message); }
	public static void logFailure(UserSession s, String message) { logError(s, (Object) message); }
	public static void logFailedQuery(UserSession s, String message) { logError(s, (Object) message); }
	public static void logSqlError(UserSession s, Object message) { logError(s, message); }
	public static void reportError(UserSession s, Object message) { logError(s, message); }
	public static void recordError(UserSession s, String message) { logError(s, (Object) message); }

	/** logs an exception with its stack trace; where names the user/page it happened in */
	public static void logException(Throwable ex, UserSession s, String where) {
		System.err.println(logPrefix(s) + (where == null ? "" : where + " ") + ex);
		ex.printStackTrace(System.err);
	}

	public static void logException(Exception ex, UserSession s) { logException(ex, s, null); }
	public static void logError(Exception ex, UserSession s) { logException(ex, s, null); }
	public static void handleError(Exception ex, UserSession s) { logException(ex, s, null); }
	public static void handleException(Exception ex, UserSession s) { logException(ex, s, null); }

	/**
	 * Handler of a failed database step inside a page: the user gets the error message, the log
	 * gets the exception with the page it came from. source is the connection (or its writer or
	 * last statement) the step ran on.
	 */
	public static void logException(Object source, Exception ex, UserSession s, String where) {
		if (s != null) {
			s.setError(ex.getMessage());
		}
		logException(ex, s, where + (source instanceof String ? " SQL: " + source : ""));
	}

	public static void logError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void logSqlError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void handleError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void handleException(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void reportError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void checkLicense(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }

	// ---------------------------------------------------------------------------------------
	// Background work on ApplicationHelper.scheduler
	// ---------------------------------------------------------------------------------------

	private static java.util.concurrent.ScheduledExecutorService executor() {
		synchronized (ApplicationHelper.class) {
			if (scheduler == null || scheduler.isShutdown()) {
				scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
			}
			return scheduler;
		}
	}

	/** runs the task on the background executor as soon as it is free */
	public static void submitTask(Runnable task) {
		executor().execute(task);
	}

	/** runs the task on the background executor after the given number of seconds */
	public static void scheduleTask(Runnable task, int delaySeconds) {
		executor().schedule(task, delaySeconds, java.util.concurrent.TimeUnit.SECONDS);
	}

	public static void runAsync(Runnable task, int delaySeconds) { scheduleTask(task, delaySeconds); }
	public static void runDelayed(Runnable task, int delaySeconds) { scheduleTask(task, delaySeconds); }
	public static void runInBackground(Runnable task, int delaySeconds) { scheduleTask(task, delaySeconds); }
	public static void runInBackground(Runnable task) { submitTask(task); }
	public static void scheduleEmail(Runnable task) { submitTask(task); }
	public static void queueEmail(Runnable task) { submitTask(task); }

	// ---------------------------------------------------------------------------------------
	// E-mail through javax.mail (SmtpMailer) on the mail settings of the location
	// ---------------------------------------------------------------------------------------

	/**
	 * Sends one mail. sendUsing 1 sends from the user's own mail account (users_cust UMailUserName /
	 * UMailPassword) when the location allows it, else from the location's account. provider > 0
	 * selects an SmtpMailer preset (5 = the mail server on this machine), otherwise MailHost,
	 * MailPort and MailUseSSL of the settings are used. attachments holds pairs of name and file
	 * path. Errors go to out (when given) and to the session's error message; returns true when sent.
	 */
	public static boolean sendMail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body,
			String[] attachments, boolean html, boolean debug, int provider, StringBuilder out) {
		SmtpMailer mailer = new SmtpMailer();
		try {
			if (to == null || to.trim().isEmpty()) {
				throw new ValidationException("No recipient e-mail address given");
			}
			String user = s.getSetting("MailUserName");
			String password = s.getSetting("MailPassword");
			if (sendUsing == 1 && s.getIntSetting("MailByUsersAcctEnabled") == 1 && db != null) {
				try (java.sql.PreparedStatement ps = db.getConnection().prepareStatement(
						"select `UMailUserName`,`UMailPassword` from `users_cust` where `ID`=?")) {
					ps.setInt(1, s.getUserId());
					try (java.sql.ResultSet rs = ps.executeQuery()) {
						if (rs.next() && rs.getString(1) != null && !rs.getString(1).isEmpty()) {
							user = rs.getString(1);
							password = rs.getString(2);
						}
					}
				}
			}
			if (provider <= 0 || !mailer.applyPreset(provider)) {
				mailer.setHost(s.getSetting("MailHost"));
				mailer.setPort(parseIntOr(s.getSetting("MailPort"), 25));
				mailer.setUseSsl("1".equals(s.getSetting("MailUseSSL")));
				mailer.setUseAuth(user != null && !user.isEmpty());
			}
			if (user != null && !user.isEmpty()) {
				mailer.setUsername(user);
				mailer.setPassword(password == null ? "" : password);
			}
			String from = user != null && user.contains("@") ? user : firstNonBlank(s.getSetting("MailFrom"), appConfig.getProperty("adminemail"), "noreply@localhost");
			mailer.setFrom(from);
			mailer.setTo(to);
			mailer.setSubject(subject);
			if (html) {
				mailer.setHtmlContent(body);
			} else {
				mailer.setText(body);
			}
			if (attachments != null) {
				for (int i = 1; i < attachments.length; i += 2) {
					mailer.addAttachment(attachments[i]);
				}
			}
			mailer.debug = debug || mailDebug;
			mailer.debugStream = System.out;
			if (!mailer.connect()) {
				throw new ValidationException("Mail server not reachable: " + mailer.lastError);
			}
			boolean sent = mailer.send();
			if (!sent) {
				throw new ValidationException("Mail not sent: " + mailer.lastError);
			}
			return true;
		} catch (Exception ex) {
			logError(s, (Object) ("Mail to " + to + " failed: " + ex.getMessage()));
			if (out != null) {
				out.append("<div class=\"alert alert-danger\">").append(ex.getMessage()).append("</div>");
			}
			return false;
		} finally {
			try {
				mailer.disconnect();
			} catch (Exception e) {
			}
		}
	}

	private static int parseIntOr(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	public static boolean sendMail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html, boolean debug, StringBuilder out) { return sendMail(db, s, sendUsing, to, subject, body, attachments, html, debug, s.getMailProvider(), out); }
	public static boolean sendMail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html) { return sendMail(db, s, sendUsing, to, subject, body, attachments, html, false, null); }
	public static boolean sendEmail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html) { return sendMail(db, s, sendUsing, to, subject, body, attachments, html, false, null); }
	public static boolean sendEmail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html, boolean debug, StringBuilder out) { return sendMail(db, s, sendUsing, to, subject, body, attachments, html, debug, out); }
	public static boolean sendTestMail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html, boolean debug, StringBuilder out) { return sendMail(db, s, sendUsing, to, subject, body, attachments, html, debug, out); }
	public static boolean sendSupportEmail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html, boolean debug, int provider, StringBuilder out) { return sendMail(db, s, sendUsing, to, subject, body, attachments, html, debug, provider, out); }
	public static boolean sendMailDefault(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html, boolean debug, StringBuilder out) { return sendMail(db, s, sendUsing, to, subject, body, attachments, html, debug, out); }

	/** sends the mail in the background on its own connection */
	public static void queueEmail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html) {
		submitTask(() -> {
			DbConnection conn = openConnection(s);
			try {
				sendMail(conn, s, sendUsing, to, subject, body, attachments, html, false, null);
			} finally {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		});
	}

	/** sends an html mail from the location's account after delaySeconds */
	public static void queueEmail(UserSession s, String to, String subject, String body, int delaySeconds) {
		scheduleTask(() -> {
			DbConnection conn = openConnection(s);
			try {
				sendMail(conn, s, 0, to, subject, body, null, true, false, null);
			} finally {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}, delaySeconds);
	}

	public static void sendMail(UserSession s, String to, String subject, String body, int delaySeconds) { queueEmail(s, to, subject, body, delaySeconds); }
	public static void sendEmail(UserSession s, String to, String subject, String body, int delaySeconds) { queueEmail(s, to, subject, body, delaySeconds); }

	// ---------------------------------------------------------------------------------------
	// SMS and HTTP through httpclient
	// ---------------------------------------------------------------------------------------

	/**
	 * Sends a text message through the SMS gateway URL of the settings (SMSAPIURL), whose
	 * [MOBILE]/[RECIPIENTS], [SENDER] and [MESSAGE] parts are filled in. In test mode nothing is
	 * sent and the request URL is written to reply. Returns true when the gateway answered 2xx.
	 */
	public static boolean sendSms(UserSession s, String[] numbers, String sender, String message, boolean html, boolean testMode, StringBuilder reply) {
		String template = s.getSetting("SMSAPIURL");
		if (template == null || template.trim().isEmpty()) {
			throw new ValidationException("SMS API not PROVIDED");
		}
		StringBuilder list = new StringBuilder();
		for (String n : numbers) {
			if (n != null && !n.trim().isEmpty()) {
				if (list.length() > 0) {
					list.append(',');
				}
				list.append(n.trim());
			}
		}
		if (list.length() == 0) {
			throw new ValidationException("No recipient phone number given");
		}
		String senderName = sender == null || sender.isEmpty() ? s.getSetting("SMSSender") : sender;
		String url = template.trim()
				.replace("[MOBILE]", urlEncode(list.toString()))
				.replace("[RECIPIENTS]", urlEncode(list.toString()))
				.replace("[SENDER]", urlEncode(senderName == null ? "" : senderName))
				.replace("[MESSAGE]", urlEncode(message == null ? "" : message));
		if (testMode) {
			if (reply != null) {
				reply.append(url);
			}
			return true;
		}
		try (org.apache.http.impl.client.CloseableHttpClient client = org.apache.http.impl.client.HttpClients.createDefault();
				org.apache.http.client.methods.CloseableHttpResponse rsp = client.execute(new org.apache.http.client.methods.HttpGet(url))) {
			String text = rsp.getEntity() == null ? "" : org.apache.http.util.EntityUtils.toString(rsp.getEntity(), "UTF-8");
			if (reply != null) {
				reply.append(text);
			}
			int status = rsp.getStatusLine().getStatusCode();
			return status >= 200 && status < 300;
		} catch (java.io.IOException ex) {
			throw new ValidationException("SMS gateway not reachable: " + ex.getMessage());
		}
	}

	private static String urlEncode(String value) {
		try {
			return java.net.URLEncoder.encode(value, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * POSTs the payload (or GETs the url when payload is null) and returns the answer body.
	 * contentType is the Content-Type of the payload, accept the Accept header (or null),
	 * headers holds extra "Name: value" lines (or null). ignoreSslErrors accepts any server
	 * certificate; with throwOnError a non-2xx answer raises a ValidationException.
	 */
	public static String httpPost(String url, String contentType, String accept, String payload, String[] headers,
			boolean ignoreSslErrors, boolean throwOnError) {
		org.apache.http.impl.client.HttpClientBuilder builder = org.apache.http.impl.client.HttpClients.custom();
		try {
			if (ignoreSslErrors) {
				builder.setSSLContext(new org.apache.http.ssl.SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build());
				builder.setSSLHostnameVerifier(org.apache.http.conn.ssl.NoopHostnameVerifier.INSTANCE);
			}
			org.apache.http.client.methods.HttpRequestBase method;
			if (payload == null) {
				method = new org.apache.http.client.methods.HttpGet(url);
			} else {
				org.apache.http.client.methods.HttpPost post = new org.apache.http.client.methods.HttpPost(url);
				org.apache.http.entity.ContentType ct = contentType == null || contentType.isEmpty()
						? org.apache.http.entity.ContentType.APPLICATION_FORM_URLENCODED
						: org.apache.http.entity.ContentType.parse(contentType);
				post.setEntity(new org.apache.http.entity.StringEntity(payload, ct.getCharset() == null ? ct.withCharset("UTF-8") : ct));
				method = post;
			}
			if (accept != null && !accept.isEmpty()) {
				method.setHeader("Accept", accept);
			}
			if (headers != null) {
				for (String h : headers) {
					int i = h == null ? -1 : h.indexOf(':');
					if (i > 0) {
						method.addHeader(h.substring(0, i).trim(), h.substring(i + 1).trim());
					}
				}
			}
			try (org.apache.http.impl.client.CloseableHttpClient client = builder.build();
					org.apache.http.client.methods.CloseableHttpResponse rsp = client.execute(method)) {
				String text = rsp.getEntity() == null ? "" : org.apache.http.util.EntityUtils.toString(rsp.getEntity(), "UTF-8");
				int status = rsp.getStatusLine().getStatusCode();
				if (throwOnError && (status < 200 || status >= 300)) {
					throw new ValidationException("HTTP " + status + " from " + url + ": " + text);
				}
				return text;
			}
		} catch (ValidationException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ValidationException("Could not reach " + url + ": " + ex.getMessage());
		}
	}

	// ---------------------------------------------------------------------------------------
	// Response and output helpers
	// ---------------------------------------------------------------------------------------

	/** sets a header given as one "Name: value" line */
	public static void setHeaderLine(HttpServletResponse response, String line) {
		int i = line.indexOf(':');
		if (i > 0) {
			response.setHeader(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
	}

	/** adds a header given as one "Name: value" line */
	public static void addHeader(HttpServletResponse response, String line) {
		int i = line.indexOf(':');
		if (i > 0) {
			response.addHeader(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
	}

	public static void setHeader(HttpServletResponse response, String line) { setHeaderLine(response, line); }
	public static void setCacheDuration(HttpServletResponse response, int days, int hours, int mins) { setCacheHeaders(response, days, hours, mins); }

	/** lets pages of other origins call this response (CORS) */
	public static void enableRemoteAccess(HttpServletResponse response) {
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
		response.setHeader("Access-Control-Allow-Headers", "Content-Type, X-Requested-With");
	}

	/** html page that is never cached */
	public static void prepareResponse(HttpServletResponse response) {
		setHtmlHeaders(response);
		setNoCacheHeaders(response);
	}

	/** redirects to a page of this application (a leading / is relative to the context path) */
	@SneakyThrows
	public static void redirect(HttpServletRequest request, HttpServletResponse response, String url) {
		response.sendRedirect(url.startsWith("/") ? request.getContextPath() + url : url);
	}

	public static void redirectTo(HttpServletRequest request, HttpServletResponse response, String url) { redirect(request, response, url); }

	/** renders another page of the application into this response */
	@SneakyThrows
	public static void forwardTo(HttpServletRequest request, HttpServletResponse response, String url) {
		request.getRequestDispatcher(url).forward(request, response);
	}

	/** writes the output and ends the request (nothing after the call runs) */
	public static void sendResponse(HttpServletResponse response, StringBuilder output) {
		writeResponse(response, output);
		throw new AbortException("");
	}

	public static void finishResponse(HttpServletResponse response, StringBuilder output) { sendResponse(response, output); }

	/** ends the request here; the base servlet ignores the abort */
	public static void abortRequest() {
		throw new AbortException("");
	}

	public static void stopProcessing() { abortRequest(); }
	public static void finishOutput() { abortRequest(); }

	public static void flushOutput(PrintWriter out, StringBuilder output) { writeOutput(out, output); }
	public static void flushBuilder(PrintWriter out, StringBuilder output) { writeOutput(out, output); }
	public static void printHtml(PrintWriter out, StringBuilder output) { writeOutput(out, output); }
	public static void printLine(PrintWriter out, String text) { writeOutput(out, text); }
	public static void printMessage(PrintWriter out, String text) { writeOutput(out, text); }
	public static void flushOutput(StringBuilder output, UserSession s, String reply) { appendReply(output, s, reply); }

	/** copies the file to the writer byte for byte (each byte as one char) */
	@SneakyThrows
	public static void streamFile(PrintWriter out, java.io.File file) {
		try (java.io.Reader in = new java.io.InputStreamReader(new java.io.FileInputStream(file), java.nio.charset.StandardCharsets.ISO_8859_1)) {
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		}
		out.flush();
	}

	// ---------------------------------------------------------------------------------------
	// Files
	// ---------------------------------------------------------------------------------------

	/** copies a file, creating the target directory when missing */
	@SneakyThrows
	public static void copyFile(String source, String target) {
		java.nio.file.Path to = java.nio.file.Paths.get(target);
		if (to.getParent() != null) {
			java.nio.file.Files.createDirectories(to.getParent());
		}
		java.nio.file.Files.copy(java.nio.file.Paths.get(source), to, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	/** deletes a file or a directory with everything in it; a missing file is no error */
	public static void deleteRecursively(java.io.File file) {
		java.io.File[] children = file.listFiles();
		if (children != null) {
			for (java.io.File c : children) {
				deleteRecursively(c);
			}
		}
		file.delete();
	}

	/** writes all files below the directory into a zip file (paths relative to the directory) */
	@SneakyThrows
	public static void zipDirectory(String directory, String zipFile) {
		java.nio.file.Path root = java.nio.file.Paths.get(directory);
		try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zipFile));
				java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(root)) {
			for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
				if (java.nio.file.Files.isRegularFile(p)) {
					zip.putNextEntry(new java.util.zip.ZipEntry(root.relativize(p).toString().replace('\\', '/')));
					java.nio.file.Files.copy(p, zip);
					zip.closeEntry();
				}
			}
		}
	}

	/** where a copy of a generated document is archived: the request attribute ArchiveFile, "" for none */
	public static String getArchivePath(HttpServletRequest request) {
		Object v = request.getAttribute("ArchiveFile");
		return v == null ? "" : v.toString();
	}

	// ---------------------------------------------------------------------------------------
	// Request values and paging
	// ---------------------------------------------------------------------------------------

	public static int getRpMode(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getRenderMode(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getIntOption(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getOptionalInt(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getIntSetting(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getFlag(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getCompareBy(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getIntValueStrict(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int getLastUpdate(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int applyCurrency(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int applyCurrencyOption(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static int setCurrency(HttpServletRequest r, String name) { return getIntParam(r, name); }
	public static String getOptionalString(HttpServletRequest r, String name) { return getParam(r, name); }
	public static String getSelectedFilter(HttpServletRequest r, String name) { return getParam(r, name); }
	public static float getToGCRate(HttpServletRequest r, UserSession s, int currencyId) { return getToGcRate(r, s, currencyId); }
	public static float getRateForCurrency(HttpServletRequest r, UserSession s, int currencyId) { return getToGcRate(r, s, currencyId); }
	public static String getDateValue(HttpServletRequest r, UserSession s, String field) { return getDateOrToday(r, s, field); }
	public static String getDateOrDefault(HttpServletRequest r, UserSession s, String field) { return getDateOrToday(r, s, field); }
	public static String getDateOrEmpty(HttpServletRequest r, UserSession s, String field) { return getDateIfPresent(r, s, field); }
	public static String getEndDate(HttpServletRequest r, UserSession s) { return getStopDate(r, s); }
	public static String getStartTime(HttpServletRequest r, UserSession s) { return getStartDateTime(r, s); }
	public static String getStopTime(HttpServletRequest r, UserSession s) { return getStopDateTime(r, s); }

	/** location the user may filter on ("" = all), see getLocationId */
	public static String getLocationFilter(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String getLocationFilter(HttpServletRequest r, UserSession s, DbConnection d, String action) { return getLocationId(r, s, d, action); }
	public static String getLocationId(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String getLocation(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String getSelectedLocation(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String getSelectedLocationId(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String getSelectedLocationId(HttpServletRequest r, UserSession s, DbConnection d, String action) { return getLocationId(r, s, d, action); }
	public static String getSessionLocationId(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String resolveLocationId(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String resolveLocationId(HttpServletRequest r, UserSession s, DbConnection d, String action) { return getLocationId(r, s, d, action); }
	public static String getFilteredLocation(HttpServletRequest r, UserSession s, DbConnection d, String action) { return getLocationId(r, s, d, action); }
	public static String getOfficeLocations(HttpServletRequest r, UserSession s, DbConnection d, String action) { return getLocationId(r, s, d, action); }

	/** true when a location id (or list) is given, i.e. the query must filter on it */
	public static boolean hasLocation(String locationId) {
		return locationId != null && !locationId.trim().isEmpty() && !locationId.trim().equals("0");
	}

	public static boolean hasLocationFilter(String locationId) { return hasLocation(locationId); }

	public static QueryParts getQueryParts(HttpServletRequest r, UserSession s) { return createPaging(r, s); }
	public static QueryParts buildQueryParts(HttpServletRequest r, UserSession s) { return createPaging(r, s); }
	public static QueryParts createQueryParts(HttpServletRequest r, UserSession s) { return createPaging(r, s); }
	public static QueryParts createQueryParts(HttpServletRequest r, UserSession s, int maxRows) { return createPaging(r, s, maxRows); }
	public static QueryParts getSessionQuery(HttpServletRequest r, UserSession s) { return createPaging(r, s); }
	public static QueryParts getSortParts(HttpServletRequest r, UserSession s) { return createPaging(r, s); }
	public static QueryParts getDateRangeParts(HttpServletRequest r, UserSession s) { return createPaging(r, s); }

	/**
	 * Fills the paging state used by the page navigation (startRow, totalRecords, paged) from
	 * the request paging and the row count of the query that just ran.
	 */
	public static void preparePaging(UserSession se, DbConnection oc, QueryParts q, String sql) {
		countTotalRows(se, oc, q, sql);
		q.startRow = q.start;
		q.totalRecords = q.totalRows;
		q.paged = q.hasMore;
	}

	public static String buildPagingHtml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavHtml(s, d, q, f); }
	public static String getHtmlPaging(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavHtml(s, d, q, f); }
	public static String getPageNavHtml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavHtml(s, d, q, f); }
	public static String getPagingHtml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavHtml(s, d, q, f); }
	public static String pagingHtml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavHtml(s, d, q, f); }
	public static String buildPagingXml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String buildXmlPaging(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String getPageNavXml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String getPagingXml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String getXmlPaging(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String pageInfoXml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String pagingInfoXml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String pagingXml(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String translate(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }
	public static String getJsonPaging(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavJson(s, d, q, f); }

	// ---------------------------------------------------------------------------------------
	// Page output, notifications, session
	// ---------------------------------------------------------------------------------------

	public static void outputPage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void outputPage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type, boolean normal) { renderPage(r, p, d, s, heading, content, type, normal); }
	public static void sendPage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void renderPopupPage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type, int noUI) { renderPage(r, p, d, s, heading, content, type, noUI); }

	public static void sendNotification(UserSession s, DbConnection d, int alertId, String message) { notifyUsers(s, d, alertId, message); }
	public static void recordEvent(UserSession s, DbConnection d, int alertId, String message) { notifyUsers(s, d, alertId, message); }
	public static void logEvent(UserSession s, DbConnection d, int alertId, String message) { notifyUsers(s, d, alertId, message); }
	public static void notifyUsersWithAction(UserSession s, DbConnection d, int alertId, String message, String action) { notifyUsers(s, d, alertId, message, action); }
	public static void logStatement(UserSession s, String sql) { logError(s, (Object) sql); }
	public static void logQuery(UserSession s, String sql) { logError(s, (Object) sql); }
	public static void logStatus(UserSession s, String message) { logDebug(s, (Object) message); }

	/** mails a notification text to one address from the location's mail account */
	public static void sendNotification(UserSession s, String to, String text) {
		sendMail(null, s, 0, to, localizeCaption(s, "Notification"), text, null, true, false, null);
	}

	/**
	 * Identifies the browser of a login: a hash of the user agent, stable for all requests of
	 * the same browser.
	 */
	@SneakyThrows
	public static String getBrowserId(HttpServletRequest request, UserSession s) {
		String agent = request.getHeader("User-Agent");
		byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
				.digest((agent == null ? "" : agent).getBytes(java.nio.charset.StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			hex.append(String.format("%02x", digest[i]));
		}
		return hex.toString();
	}

	public static String getBrowserIdFor(HttpServletRequest request, UserSession s) { return getBrowserId(request, s); }

	/** the bytes of a text (UTF-8) */
	public static byte[] getBytes(String text) {
		return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
	}

	/** number of repeated login attempts kept in the http session */
	public static int loginAttempts(String value) {
		return parseIntOr(value, 0);
	}

	/** value that changes on every call, used to defeat caching of resources */
	public static String timestamp() {
		return Long.toString(System.currentTimeMillis());
	}

	public static String cacheBustToken() { return timestamp(); }
	public static String getCacheKey() { return timestamp(); }
	public static String newFormToken() { return timestamp(); }
	public static String createPageId(HttpServletRequest request) { return "p" + timestamp(); }

	public static void appendAlerts(StringBuilder buffer, UserSession s, String reply) { appendReply(buffer, s, reply); }

	/** renders another servlet of the application into the given (buffered) response */
	public static <T extends ApplicationServlet> void includeServlet(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String url, Class<T> c) { new ApplicationServlet().invokeServlet(r, p, d, s, url, c); }
	public static <T extends ApplicationServlet> void invokeModule(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String url, Class<T> c) { includeServlet(r, p, d, s, url, c); }
	public static <T extends ApplicationServlet> void invokeServletServlet(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String url, Class<T> c) { includeServlet(r, p, d, s, url, c); }

	/** runs the page at url inside this request (its output goes to the given response) */
	@SneakyThrows
	public static void includeModule(HttpServletRequest r, HttpServletResponse p, DbConnection d, String url) {
		r.getRequestDispatcher(url).include(r, p);
	}

	public static void initRequestContext(HttpServletRequest r, HttpServletResponse p, DbConnection d, String url) { includeModule(r, p, d, url); }

	/** sends one text message now */
	public static boolean sendSms(UserSession s, String mobile, String sender, String message, boolean html, boolean testMode, StringBuilder reply) { return sendSms(s, new String[] { mobile }, sender, message, html, testMode, reply); }
	public static boolean sendSms(UserSession s, String mobile, String sender, String message) { return sendSms(s, new String[] { mobile }, sender, message, false, false, null); }
	public static boolean sendSmsMessage(UserSession s, String mobile, String sender, String message) { return sendSms(s, mobile, sender, message); }

	/** sends one text message with the location's sender name in the background after delaySeconds */
	public static void sendSms(UserSession s, String mobile, String message, int delaySeconds) {
		scheduleTask(() -> {
			try {
				sendSms(s, mobile, s.getSetting("SMSSender"), message);
			} catch (Exception ex) {
				logException(ex, s, "SMS to " + mobile);
			}
		}, delaySeconds);
	}

	// ---- forms (open/close hand on to the form writers of CountryOptions) ----

	/** opens a form for id: attribute pairs with an rpMode give a data-entry form, others a search box */
	public static void beginForm(StringBuilder sb, UserSession s, String id, String... params) { appendFormOpen(sb, s, id, params); }
	public static void openForm(StringBuilder sb, UserSession s, String id, String... params) { beginForm(sb, s, id, params); }
	public static void startForm(StringBuilder sb, UserSession s, String id, String... params) { beginForm(sb, s, id, params); }
	public static void openSearchForm(StringBuilder sb, UserSession s, String id, String... params) { beginForm(sb, s, id, params); }
	public static void openFilterForm(StringBuilder sb, UserSession s, String id, String... params) { beginForm(sb, s, id, params); }
	public static void openEditForm(StringBuilder sb, UserSession s, String id, String... params) { beginForm(sb, s, id, params); }
	public static void openFormWithAttributes(StringBuilder sb, UserSession s, String id, String... params) { beginForm(sb, s, id, params); }
	public static void beginSearchForm(StringBuilder sb, UserSession s, String id) { writeSearchBox(sb, s, id); }

	/** opens a data-entry form with the given rpMode followed by attribute pairs */
	public static void beginForm(StringBuilder sb, UserSession s, String id, int rpMode, String... params) {
		String[] all = new String[2 + (params == null ? 0 : params.length)];
		all[0] = "rpMode";
		all[1] = Integer.toString(rpMode);
		if (params != null) {
			System.arraycopy(params, 0, all, 2, params.length);
		}
		beginForm(sb, s, id, all);
	}

	/**
	 * Closes the form opened for id. Without an id (the branch that handled a posted form) no form is
	 * open, and the reply with the session's messages is written instead.
	 */
	public static void endForm(StringBuilder sb, UserSession s, String id) {
		if (id == null) {
			appendReply(sb, s, null);
		} else {
			appendFormClose(sb, s, id);
		}
	}
	public static void closeForm(StringBuilder sb, UserSession s, String id) { endForm(sb, s, id); }
	public static void closeSearchForm(StringBuilder sb, UserSession s, String id) { endForm(sb, s, id); }
	public static void closeFilterForm(StringBuilder sb, UserSession s, String id) { endForm(sb, s, id); }
	public static void closeEditForm(StringBuilder sb, UserSession s, String id) { endForm(sb, s, id); }
	public static void endSearchForm(StringBuilder sb, UserSession s, String id) { writeFetchDataChart(sb, s, id); }
	public static void endFormRow(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }
	public static void endField(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }

	// ---- fields ----

	public static void addTextField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextField(sb, s, name, value, label); }
	public static void addTextField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextField(sb, s, name, value, label, maxLength); }
	public static void addCheckbox(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckbox(sb, s, name, on, off, checked, label, script, args); }
	public static void addCurrencyField(StringBuilder sb, UserSession s, String sel) { appendCurrencyField(sb, s, sel); }
	public static void addCurrencySelect(StringBuilder sb, UserSession s, String sel) { appendCurrencyField(sb, s, sel); }
	/** amount input with the currency symbol in front */
	public static void addCurrencyField(StringBuilder sb, UserSession s, String name, String value, String symbol, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, symbol, label, required, scope, args); }
	/** amount input holding value with the given number of decimals, in the session's currency */
	public static void addAmountField(StringBuilder sb, UserSession s, String name, double value, int decimals, String label, boolean required, String scope, String... args) {
		currencyField(sb, s, name, formatDecimal(value, decimals), s.getCurrencySymbol(), label, required, scope, args);
	}
	public static void addLocationField(StringBuilder sb, UserSession s) { appendDefaultLocationSelect(sb, s); }
	public static void addLocationSelect(StringBuilder sb, UserSession s, String sel, String permissions) { appendLocationSelectFiltered(sb, s, sel, permissions); }
	public static void addOfficeLocationField(StringBuilder sb, UserSession s, String permissions) { appendLocationSelectFor(sb, s, permissions); }
	public static void addCategoryField(StringBuilder sb, String scope, UserSession s) { appendCategoryField(sb, scope, s); }
	public static void addClassField(StringBuilder sb, String scope, UserSession s) { appendClassField(sb, scope, s); }
	public static void addPickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { appendPickerField(sb, s, menu, name, value, label); }
	public static void addMultiPickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required) { appendPopupPicker(sb, s, menu, name, value, label, required); }
	public static void addFormField(StringBuilder sb, UserSession s, String label, String html) { appendFormField(sb, s, label, html); }
	public static void addDateField(StringBuilder sb, UserSession s, String name, String label) { appendDateField(sb, s, name, label); }
	public static void addDateField(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label, boolean required) { appendDateField(sb, s, name, value, timeFactor, label, required); }
	/** labelled text input */
	public static void addInputField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) {
		appendTextInputWithFlagMaxLength(sb, s, required, label, 0, "type", "text", "name", name, "value", value == null ? "" : value);
	}

	/** a labelled row holding the given markup */
	public static void appendCategoryPickerWithValue(StringBuilder sb, UserSession s, String label, String html) { appendFormGroup(sb, s, label, html); }

	/** checkbox with its hidden value field, quoted for use inside a script string */
	public static String buildCheckbox(String name) { return buildCheckboxSwitch(name).toString(); }

	/** true when a submitted value is present */
	public static boolean secInput(String value) { return isNotBlank(value); }

	/** attributes that keep the browser from filling or storing what is typed */
	public static String getAutocompleteAttr() { return "autocomplete=\"off\""; }
	public static String validationAttrs() { return getAutocompleteAttr(); }

	// ---- uploads and images ----

	/** folder of the files a user uploaded in the current step (below the webapp's tmp folder) */
	private static java.io.File uploadFolder(UserSession s) {
		java.io.File dir = new java.io.File(resolvePath(s.appPath, "tmp/"), "uploads/" + s.getClientId() + "_" + s.getUserId());
		dir.mkdirs();
		return dir;
	}

	/** saves one part of a multipart request to a new file in dir; returns {file name as sent, saved path} */
	@SneakyThrows
	private static String[] savePart(javax.servlet.http.Part part, java.io.File dir) {
		String original = part.getSubmittedFileName();
		if (original == null || original.trim().isEmpty()) {
			return null;
		}
		original = new java.io.File(original.replace('\\', '/')).getName();
		dir.mkdirs();
		java.io.File target = new java.io.File(dir, System.currentTimeMillis() + "_" + Math.round(Math.random() * 100000) + "_"
				+ original.replaceAll("[^A-Za-z0-9._-]", "_"));
		try (java.io.InputStream in = part.getInputStream()) {
			java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		return new String[] { original, target.getAbsolutePath() };
	}

	/** the file parts posted under field; empty when the request is not multipart */
	private static java.util.List<javax.servlet.http.Part> fileParts(HttpServletRequest request, String field) {
		java.util.List<javax.servlet.http.Part> parts = new ArrayList<>();
		try {
			for (javax.servlet.http.Part p : request.getParts()) {
				if (field.equals(p.getName()) && p.getSubmittedFileName() != null && p.getSize() > 0) {
					parts.add(p);
				}
			}
		} catch (Exception ex) {
			// not a multipart request, or no multipart configuration for this servlet
		}
		return parts;
	}

	/** saves the first file posted under field into the user's upload folder: {file name as sent, saved path}, null when none */
	public static String[] getUploadedFile(HttpServletRequest request, UserSession s, String field) {
		for (javax.servlet.http.Part p : fileParts(request, field)) {
			return savePart(p, uploadFolder(s));
		}
		return null;
	}
	public static String[] saveUpload(HttpServletRequest request, UserSession s, String field) { return getUploadedFile(request, s, field); }

	/** saves the file posted under field and returns its saved path (or the name as sent when nameOnly), "" when none */
	public static String getUploadedFileName(HttpServletRequest request, UserSession s, String field, boolean nameOnly) {
		String[] f = getUploadedFile(request, s, field);
		return f == null ? "" : (nameOnly ? f[0] : f[1]);
	}

	/** saves every file posted under field into a folder of its own: one {file name as sent, saved path} per file */
	public static ArrayList<String[]> getAttachmentList(HttpServletRequest request, UserSession s, String field) {
		ArrayList<String[]> files = new ArrayList<>();
		java.io.File dir = new java.io.File(resolvePath(s.appPath, "tmp/"), "attachments/" + java.util.UUID.randomUUID());
		for (javax.servlet.http.Part p : fileParts(request, field)) {
			String[] f = savePart(p, dir);
			if (f != null) {
				files.add(f);
			}
		}
		return files;
	}

	/** the posted files as name, path pairs (the form sendMail takes attachments in) */
	public static ArrayList<String> saveAttachments(HttpServletRequest request, UserSession s, String field) {
		ArrayList<String> pairs = new ArrayList<>();
		for (String[] f : getAttachmentList(request, s, field)) {
			pairs.add(f[0]);
			pairs.add(f[1]);
		}
		return pairs;
	}
	public static String[] getAttachments(HttpServletRequest request, UserSession s, String field) { return saveAttachments(request, s, field).toArray(new String[0]); }

	/** removes the files the user uploaded for the step just finished */
	public static void finishUpload(UserSession s) {
		deleteRecursively(new java.io.File(resolvePath(s.appPath, "tmp/"), "uploads/" + s.getClientId() + "_" + s.getUserId()));
	}
	public static void resetUploadState(UserSession s) { finishUpload(s); }

	/**
	 * Downloads the image at url into the webapp's item image folder (res/img/items, where the pages
	 * show ThumbImage from) and returns the stored file name; keepName keeps the url's file name.
	 * "" when the url can't be read.
	 */
	public static String storeImage(String url, UserSession s, boolean keepName) {
		try {
			String name = new java.io.File(new java.net.URL(url).getPath()).getName().replaceAll("[^A-Za-z0-9._-]", "_");
			if (name.isEmpty() || !name.contains(".")) {
				name = name + ".jpg";
			}
			if (!keepName) {
				name = s.getClientId() + "_" + System.currentTimeMillis() + "_" + name;
			}
			java.io.File target = new java.io.File(resolvePath(s.appPath, "res/img/items/"), name);
			java.net.URLConnection c = new java.net.URL(url).openConnection();
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			try (java.io.InputStream in = c.getInputStream()) {
				java.nio.file.Files.copy(in, target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
			return name;
		} catch (Exception ex) {
			logError(s, (Object) ("Image " + url + " not stored: " + ex.getMessage()));
			return "";
		}
	}
	public static String storeImageLocally(String url, UserSession s, boolean keepName) { return storeImage(url, s, keepName); }
	public static String downloadThumbnail(String url, UserSession s, boolean keepName) { return storeImage(url, s, keepName); }
	public static String getImageUrl(String url, UserSession s, boolean keepName) { return storeImage(url, s, keepName); }

	// ---- security codes of printed documents ----

	/** the company's seed for the check codes printed on documents (PrintersAuthenticateServlet checks them) */
	public static String authSeed(UserSession s) { return "C" + s.getClientId(); }
	public static String verificationKey(UserSession s) { return authSeed(s); }
	public static String getSecretPrefix(UserSession s) { return authSeed(s); }

	/** short check code: hash_type_id_user, in the form PrintersAuthenticateServlet verifies ("_" in the id travels as "/") */
	public static String buildVerificationCode(int mode, int type, String id, String customerId, String userId, long dateTime, double total, String customerName, UserSession s) {
		String ref = (id == null ? "" : id).replace("_", "/");
		return firstChars(hashValue(computeHash(getSecretPrefix(s) + "_" + type + "_" + ref + "_" + userId)), 0, 5)
				+ "_" + type + "_" + ref + "_" + userId;
	}

	/**
	 * Long check code over the document and its items: hash_type_id_writer_customer_time_items_total_mode_total,
	 * the ten-field form PrintersAuthenticateServlet verifies.
	 */
	public static String buildItemsVerificationCode(int mode, int type, String id, String customerId, String userId, long dateTime, double total, String customerName, String items, UserSession s) {
		String ref = (id == null ? "" : id).replace("_", "/");
		String customer = (customerId == null ? "" : customerId).replace("_", "/");
		String itemsKey = firstChars(computeHash(items == null ? "" : items), 0, 5);
		String amount = String.format(java.util.Locale.ROOT, "%.2f", total);
		String rest = userId + "_" + customer + "_" + dateTime + "_" + itemsKey + "_" + amount + "_" + mode + "_" + amount;
		return firstChars(computeHash(getSecretPrefix(s) + "_" + type + "_" + ref + "_" + rest), 0, 5) + "_" + type + "_" + ref + "_" + rest;
	}

	// ---- reports ----

	/** HTML table of data: row 0 is the header, the first column holds the row labels */
	public static String buildTable(String[][] data) { return buildTable(data, 1); }

	/** HTML table of data: row 0 is the header, the first labelColumns columns are text, the others figures */
	public static String buildTable(String[][] data, int labelColumns) {
		StringBuilder t = new StringBuilder("<div class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\">");
		if (data != null) {
			for (int r = 0; r < data.length; r++) {
				if (data[r] == null) {
					continue;
				}
				t.append(r == 0 ? "<thead><tr>" : "<tr>");
				for (int c = 0; c < data[r].length; c++) {
					String v = data[r][c] == null ? "" : data[r][c];
					if (r == 0) {
						t.append("<th st=\"").append(c < labelColumns ? "0" : "2").append("\">").append(v).append("</th>");
					} else {
						t.append(c < labelColumns ? "<td>" : "<td class=\"right\">").append(v).append("</td>");
					}
				}
				t.append(r == 0 ? "</tr></thead><tbody>" : "</tr>");
			}
			if (data.length > 0) {
				t.append("</tbody>");
			}
		}
		return t.append("</table></div>").toString();
	}
	public static String tableToHtml(String[][] data) { return buildTable(data); }

	public static String getGroupingOptions(UserSession s) { return buildPeriodOptions(s); }
	public static String getAggregateOptions(UserSession s) { return buildPeriodOptions(s); }
	public static void renderChartCallback(StringBuilder sb, UserSession s, String id, String... params) { appendChartCallbacks(sb, s, id, params); }
	public static void addChartCallback(StringBuilder sb, UserSession s, String id, String... params) { appendChartCallbacks(sb, s, id, params); }
	/** SQL suffix that converts amounts for the currency option */
	public static String getCurrencySql(int currencyOption) { return getExtraColumns(currencyOption); }
	/** number of periods of a report (its period labels) */
	public static int getPeriodCount(String[] labels) { return labels == null ? 0 : labels.length; }

	// ---- custom fields ----

	public static String getCustomFieldsSet(String page, int what, QueryResult q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection db) { return buildCustomFieldQuery(page, what, q, r, out, s, db); }
	public static String buildCustFieldQuery(String page, int what, QueryResult q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection db) { return buildCustomFieldQuery(page, what, q, r, out, s, db); }

	// ---- misc ----

	/** the activity text logged for the use of a module */
	public static String moduleEvent(String moduleId) { return "Module " + moduleId; }

	/** notes the user's activity after an action */
	public static void refreshSession(UserSession s) { s.markActive(); }
	public static void saveSession(UserSession s) { refreshSession(s); }

	/** an SMS sender name must have between min and max characters */
	public static void checkSender(String sender, int min, int max) {
		int n = sender == null ? 0 : sender.length();
		if (n < min || n > max) {
			throw new ValidationException("The SMS Sender name must have between " + min + " and " + max + " characters: " + sender);
		}
	}

	/** caption of a location given by id (the static form has no session to read the name from) */
	public static String getLocationName(String locationId) {
		String name = RequestContext.LOCATION_NAMES.get(parseIntOr(locationId, 0));
		return name != null ? name : "Location " + locationId;
	}

	/** the numeric key of a record id given as text, 0 when it is not a number */
	public static int getRecordKey(String id) { return parseIntOr(id, 0); }
	public static int getStockIdOf(String id) { return getRecordKey(id); }
	public static int getUserId(String id) { return getRecordKey(id); }

	/** 1 converts amounts to the global currency, 0 keeps each transaction's currency */
	public static int getCalcMode(HttpServletRequest r) { return getCurrencyOption(r); }
	public static String getCalcModeName(int mode) { return getExtraColumns(mode); }
	public static int getCurrencyView(HttpServletRequest r) { return getCurrencyOption(r); }

	/** page size for a PDF print, A4 unless the request names one */
	public static String getPageSize(HttpServletRequest r) {
		String size = getParam(r, "PageSize");
		return size.isEmpty() ? "A4" : size;
	}
	public static String getRenderOptions(HttpServletRequest r) { return getPageSize(r); }

	/** the upload column the user matched to field on the import form */
	public static String getMappedColumn(HttpServletRequest r, String field) { return getParam(r, field); }

	public static boolean attributeFlag(Object attribute) { return isAttributeTrue(attribute); }

	/** the posted item count must be at least one */
	public static void prepareItems(HttpServletRequest r, String countField) {
		if (getIntParam(r, countField) <= 0) {
			throw new ValidationException("No entry was made");
		}
	}

	/** amounts need converting to the global currency when no single currency is filtered */
	public static boolean needsGcConversion(String currency) { return isBlank(currency); }

	/** value date of a journal entry written now */
	public static String getAccountCode() { return getToday(); }
	public static String getDefaultRate() { return getToday(); }

	private static volatile int reportMode;
	/** render mode of the reports written next */
	public static void setReportMode(int mode) { reportMode = mode; }

	/** footers of mails sent for documents */
	public static String getCustomFooter(UserSession s) { return s.getSetting("PrintFooter"); }
	public static String getDefaultFooter(UserSession s) { return poweredByFooter(s); }

	public static String getScriptPrefix(HttpServletRequest r) { return getScriptName(r); }
	public static String getPageName(HttpServletRequest r) { return getScriptName(r); }
	public static int sizeOf(String[] items) { return items == null ? 0 : items.length; }

	/** true when value is present and differs from other */
	public static boolean hasValueOtherThan(String value, String other) { return isNotBlank(value) && !value.equals(other); }

	public static String getLocationParam(HttpServletRequest r, UserSession s, DbConnection d) { return getDefaultLocationId(r, s, d); }
	public static String getLocationIdParam(HttpServletRequest r, UserSession s, DbConnection d, String action) { return getLocationId(r, s, d, action); }
	public static String getRequestLocationId(HttpServletRequest r, UserSession s, DbConnection d, String action) { return getLocationId(r, s, d, action); }

	// ---- overloads the callers use ----

	public static void renderPageMode(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void initAccount(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { initAccount(r, p, s); }
	/** without an output stream: writes the reply with the session's messages */
	public static void closeOutput(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }
	public static QueryParts getDateOrToday(HttpServletRequest r, UserSession s) { return createPaging(r, s); }
	public static void getSessionUser(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static String buildCustFieldValues(int what, QueryResult q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection d) { return buildCustomFieldQuery(what, q, r, out, s, d); }
	public static String[] getCustomFieldNames(String page, int what, QueryResult q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection d) { return buildCustFieldValues(page, what, q, r, out, s, d); }
	public static boolean isAnyCustFieldFlagged(String page, int what, QueryResult q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection d) { return isCustFieldFlagged(page, what, q, r, out, s, d); }
	/** the session's pending messages as alert boxes */
	public static void appendWarningMessage(StringBuilder sb, UserSession s, String reply) {
		appendWarningAlert(sb, s);
		appendAlerts(sb, s);
	}
	public static void appendCategoryPicker(StringBuilder sb, String menu, UserSession s, boolean required, boolean newMenu) { productCategoryPicker(sb, menu, s, required, newMenu); }
	public static void appendClassPicker(StringBuilder sb, String menu, UserSession s, boolean required, boolean newMenu) { productClassPicker(sb, menu, s, required, newMenu); }
	public static void writeCurrencySelect(StringBuilder out, UserSession s, DbConnection d, String type) { writeCurrencySelect(out, s, type); }
	public static void saveGlobalSession(HttpServletRequest r, DbConnection d, UserSession s) { saveGlobalSession(s, d); }
	public static String formatQuantityWithUnits(double quantity, String measure) { return formatQuantityWithUnits(quantity, measure, "", null); }
	public static String localizeCaption(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavXml(s, d, q, f); }

	/** net income of the period (the profit and loss summary, written to sb when given) */

	// ---- page writers, form fields and error handlers under the names the pages use ----

	public static void writePage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void writePage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type, boolean normal) { renderPage(r, p, d, s, heading, content, type, normal); }
	public static void writePage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type, int noUI) { renderPage(r, p, d, s, heading, content, type, noUI); }
	public static void writeReportPage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void writeReport(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void renderResponse(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void renderFormPage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type) { renderPage(r, p, d, s, heading, content, type); }
	public static void renderPageWithOption(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type, boolean normal) { renderPage(r, p, d, s, heading, content, type, normal); }
	public static void outputPopupPage(HttpServletRequest r, HttpServletResponse p, DbConnection d, UserSession s, String heading, StringBuilder content, int type, int noUI) { renderPage(r, p, d, s, heading, content, type, noUI); }
	// the storefront names its templates from the webapp root ("WEB-INF/store/..."), not from the page path /s/...
	public static void forwardPage(HttpServletRequest request, HttpServletResponse response, String url) { forwardTo(request, response, url.startsWith("/") ? url : "/" + url); }

	public static void handleSqlError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void handleSqlException(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void handleDbError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void handleDatabaseError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void reportSqlError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void reportException(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void logSqlException(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static void logDatabaseError(Object source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }

	public static String buildTotalsRow(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String buildTotalRow(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String buildTotalLine(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String buildTotalsLine(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String buildSummaryLine(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String buildCurrencyTotal(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String getSummaryRow(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String totalRow(UserSession s, String caption, String value) { return buildTotalsHeader(s, caption, value); }
	public static String buildRecordCountRow(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String buildRecordCountHeader(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String buildSummary(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String buildSummaryRow(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String buildPagedTotalsHeader(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String recordCountRow(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String pagedSummary(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String getPagedSummaryRow(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String footerRow(UserSession s, QueryParts q, String caption, String value) { return buildTotalsHeader(s, q, caption, value); }
	public static String getPageXml(UserSession s, DbConnection d, QueryParts q, String query) { return pageNavXml(s, d, q, query); }
	public static String buildDataHeader(UserSession s, DbConnection d, QueryParts q, String query) { return pageNavXml(s, d, q, query); }

	// form rows: a label and the given markup
	public static void addFormRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeFilterSelect(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeLabeledRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeFilterRow(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeFormSelect(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeRadioGroup(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeDateRadio(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeRadioChoice(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeSection(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeTypePicker(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeSelectFilter(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void writeFileAttachControl(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static void customField(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }

	// an open form group (label, then the caller's markup, then closeFormGroup)
	public static void writeLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
	public static void writeFieldLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
	public static void writeFormGroupStart(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
	public static void writeSectionLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
	public static void writeSelectLabel(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
	public static void beginFormRow(StringBuilder sb, UserSession s, String label) { openFormGroup(sb, s, label); }
	public static void writeFormGroupClose(StringBuilder sb, UserSession s) { closeFormGroup(sb, s); }

	// text inputs
	public static void writeFilterInput(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
	public static void writeTextFilter(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
	public static void writePopupField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
	public static void writeFieldRow(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
	public static void addTextInput(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
	public static void writeTextFilter(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void writeTextPicker(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void writeInputWithLabel(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void writeLabeledInput(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void writeNameField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void writeSimpleField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void textField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void writeRequiredField(StringBuilder sb, UserSession s, String name, String value, String label) { appendRequiredTextInput(sb, s, name, value, label); }
	public static void writeTextInputSized(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
	public static void writeTextFieldMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
	public static void addTextInput(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
	public static void writeTextInputMax(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeTextInputMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void addTextFieldWithId(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeInputRow(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeFieldRow(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeMeasureField(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeFieldWithLabel(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }
	public static void addReadOnlyField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
	public static void writeReadonlyField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyTextInputWithId(sb, s, name, value, label, id); }
	public static void writeFlaggedInput(StringBuilder sb, UserSession s, boolean required, String label, String... args) { appendTextInputWithFlag(sb, s, required, label, args); }
	public static void inputField(StringBuilder sb, UserSession s, boolean required, String label, String... args) { appendTextInputWithFlag(sb, s, required, label, args); }
	public static void writePasswordField(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendPasswordInput(sb, s, required, label, maxLength, args); }
	public static String passwordFieldAttributes() { return getAutocompleteAttr(); }
	public static void addHiddenField(StringBuilder sb, UserSession s, String name, String value) { appendHiddenInput(sb, s, name, value); }

	// text areas
	public static void writeTextArea(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
	public static void writeTextarea(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
	public static void writeTextAreaField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
	public static void writeAreaField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
	public static void addTextArea(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }

	// number, e-mail, date inputs
	public static void writeIntegerField(StringBuilder sb, UserSession s, String name, String value, String label, int max) { integerField(sb, s, name, value, label, max); }
	public static void writeNumberField(StringBuilder sb, UserSession s, String name, String value, String label) { decimalField(sb, s, name, value, label); }
	public static void writeMoneyField(StringBuilder sb, UserSession s, String name, String value, String label) { decimalField(sb, s, name, value, label); }
	public static void writeNumberField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
	public static void writeNumberInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
	public static void writeDecimalField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
	public static void writeNumericField(StringBuilder sb, UserSession s, String name, String value, String label, String id, boolean required) { decimalField(sb, s, name, value, label, id, required); }
	public static void writeEmailField(StringBuilder sb, UserSession s, String name, String value, String label) { emailField(sb, s, name, value, label); }
	public static void writeEmailInput(StringBuilder sb, UserSession s, String name, String value, String label) { emailField(sb, s, name, value, label); }
	public static void writeEmailInputFlag(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { emailField(sb, s, name, value, label, required); }
	public static void writeDateTimeField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendDateTimeField(sb, s, name, value, label, required); }
	public static void writeDateTimeInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendDateTimeField(sb, s, name, value, label, required); }
	public static void addDateTimeInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendDateTimeField(sb, s, name, value, label, required); }
	public static void writeDatePicker(StringBuilder sb, UserSession s, String name, String value, String timeFactor, String label, boolean required) { appendDateField(sb, s, name, value, timeFactor, label, required); }
	public static void addDateFieldWithDefault(StringBuilder sb, UserSession s, String name, String value, String label) { appendDateField(sb, s, name, value, "", label); }
	public static void addEmptyRange(StringBuilder sb, UserSession s) { appendEmptyDateRange(sb, s); }
	public static void addDateRangeInputs(StringBuilder sb, UserSession s) { appendEmptyDateRange(sb, s); }
	public static void addEmptyDateRangeField(StringBuilder sb, UserSession s) { appendEmptyDateRange(sb, s); }
	public static void dateRangeFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }

	// amount inputs: value, currency symbol, label, required, prefix of the currency span, attributes
	public static void writeAmountField(StringBuilder sb, UserSession s, String name, String value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, symbol, label, required, prefix, args); }
	public static void writeAmountField(StringBuilder sb, UserSession s, String name, double value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, symbol, label, required, prefix, args); }
	public static void writeAmountInput(StringBuilder sb, UserSession s, String name, String value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, symbol, label, required, prefix, args); }
	public static void writeAmountInput(StringBuilder sb, UserSession s, String name, double value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, symbol, label, required, prefix, args); }
	public static void writeTotalRow(StringBuilder sb, UserSession s, String name, double value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, symbol, label, required, prefix, args); }
	public static void writeNumberField(StringBuilder sb, UserSession s, String name, String value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, symbol, label, required, prefix, args); }
	public static void writePriceField(StringBuilder sb, UserSession s, String name, String value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, symbol, label, required, prefix, args); }
	public static void writeFloatInput(StringBuilder sb, UserSession s, String name, float value, String symbol, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, (double) value, symbol, label, required, prefix, args); }
	/** amount input whose value is shown with the given number of decimal places */
	public static void writeCostInput(StringBuilder sb, UserSession s, String name, double value, int decimals, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, formatDecimal(value, decimals), "", label, required, prefix, args); }
	public static void writeNumberField(StringBuilder sb, UserSession s, String name, double value, int decimals, String label, boolean required, String prefix, String... args) { writeCostInput(sb, s, name, value, decimals, label, required, prefix, args); }
	public static void writeTotalField(StringBuilder sb, UserSession s, String name, String value, int decimals, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, "", label, required, prefix, args); }
	/** amount input without a currency symbol */
	public static void writeTotalField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, "", label, required, prefix, args); }
	public static void writeAmountField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, "", label, required, prefix, args); }
	public static void writeReadonlyCurrencyField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String prefix, String... args) { currencyField(sb, s, name, value, "", label, required, prefix, args); }

	// selects and check boxes
	public static void writeSelectList(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String values, String captions, String... args) { selectField(sb, s, name, value, label, required, values, captions, args); }
	public static void writeSelectOptions(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String values, String captions, String... args) { selectField(sb, s, name, value, label, required, values, captions, args); }
	public static void writeCategoryField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String values, String captions, String... args) { selectField(sb, s, name, value, label, required, values, captions, args); }
	public static void writeToggleField(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
	public static void writeToggle(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
	public static void writeGroupByCheckbox(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxWithScript(sb, s, name, on, off, checked, label, script, args); }
	public static void writeCountryField(StringBuilder sb, UserSession s, String selected) { appendCountryField(sb, s, selected); }
	public static void locationField(StringBuilder sb, UserSession s, String selected) { appendLocationSelect(sb, s, selected); }
	public static void writeCategoryOptions(StringBuilder sb, UserSession s, DbConnection d, int catId, int subCatId) { appendCategoryOptions(sb, s, d, catId, subCatId); }
	public static void writeCustFieldSearchInputs(String itemClass, int stateCode, QueryResult q, HttpServletRequest r, StringBuilder sb, UserSession s, DbConnection d) { renderCustomFields(itemClass, stateCode, q, r, sb, s, d); }

	// popup pickers: single value (popupPickerField) or several values (appendPopupPicker)
	public static void addPicker(StringBuilder sb, UserSession s, String menu, String name, String label) { popupPickerField(sb, s, menu, name, "", label, true, false, ""); }
	public static void addPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { popupPickerField(sb, s, menu, name, "", label, true, false, "", args); }
	public static void writeAccountPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { addPicker(sb, s, menu, name, label, args); }
	public static void writeStaffPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { addPicker(sb, s, menu, name, label, args); }
	public static void writePickerRow(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { addPicker(sb, s, menu, name, label, args); }
	public static void writeCategoryPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { addPicker(sb, s, menu, name, label, args); }
	public static void writePickerField(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { addPicker(sb, s, menu, name, label, args); }
	public static void writeUserPicker(StringBuilder sb, UserSession s, String menu, String name, String label) { addPicker(sb, s, menu, name, label, new String[0]); }
	/** picker with one extra attribute, e.g. its onchangecallback */
	public static void writeSelectPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String key, String value) { addPicker(sb, s, menu, name, label, new String[] { key, value }); }
	public static void addPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { popupPickerField(sb, s, menu, name, value, label, true, false, ""); }
	public static void writePickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { addPicker(sb, s, menu, name, value, label); }
	public static void pickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { addPicker(sb, s, menu, name, value, label); }
	public static void writePickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { popupPickerField(sb, s, menu, name, value, label, true, false, "", args); }
	public static void writeNamedPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { writePickerField(sb, s, menu, name, value, label, args); }
	public static void writeUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { writePickerField(sb, s, menu, name, value, label, args); }
	public static void writeLookupField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { writePickerField(sb, s, menu, name, value, label, args); }
	public static void writeProductPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { writePickerField(sb, s, menu, name, value, label, args); }
	public static void writePickerWithCallback(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
	public static void writeWarehousePickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
	public static void writeFieldPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
	public static void writeAccountPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
	public static void writeProductPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { popupPickerField(sb, s, menu, name, value, label, altData, required, desc, args); }
	public static void writeImagePickerWithValue(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { appendImagePicker(sb, s, menu, name, value, label, altData, required, desc, args); }
	public static void writePickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required) { appendPopupPicker(sb, s, menu, name, value, label, required); }
	public static void writeProductPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required) { appendPopupPicker(sb, s, menu, name, value, label, required); }
	public static void menuPickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required) { appendPopupPicker(sb, s, menu, name, value, label, required); }
	public static void writeProductPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String[] args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }
	public static void writeStaffPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String[] args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }
	public static void writeUserPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required, String[] args) { appendPopupPicker(sb, s, menu, name, value, label, required, args); }

	// forms
	public static void writeHiddenParams(StringBuilder sb, UserSession s, String id, String[] params) { writeHiddenFields(sb, s, id, params); }
	public static void writeFilterParams(StringBuilder sb, UserSession s, String id, String[] params) { writeHiddenFields(sb, s, id, params); }
	public static void writeValidatorAttributes(StringBuilder sb, UserSession s, String id, int rpMode, String... params) { writeSearchBoxWithRpMode(sb, s, id, rpMode, params); }
	public static void writePageHeader(StringBuilder sb, UserSession s, String id) { writeSearchBox(sb, s, id); }
	public static void writeFormPrefix(StringBuilder sb, UserSession s, String id) { writeSearchBox(sb, s, id); }
	public static void writeGetButton(StringBuilder sb, UserSession s, String id, String caption) { appendSubmitButton(sb, s, id, caption); }
	public static void writeMessages(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }
	public static void writeAlerts(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }
	public static void writeNotice(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }
	public static void writeRecordFooter(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }
	public static void writeSectionEnd(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }
	public static void writeExtraFields(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
	public static void writeRecordHeader(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
	public static void writeHiddenParams(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
	public static void writeRequestParams(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
	public static void addCommonFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }

	// page head
	public static void writeAppTitle(StringBuilder sb, UserSession s, String title) { writeTitle(sb, s, title); }
	public static void writeTitleBar(StringBuilder sb, UserSession s, String title) { writeTitle(sb, s, title); }
	public static void writeMeta(StringBuilder sb, UserSession s) { writeMetaTags(sb, s); }
	public static void writeCss(StringBuilder sb, UserSession s) { writeStyleCss(sb, s); }
	/** the base scripts a stand-alone page needs before its own (jQuery, Bootstrap) */
	public static void writeFooterEnd(StringBuilder sb, UserSession s) {
		writeJquery(sb, s);
		writeBootstrapJs(sb, s);
	}

	// ---- notifications, logging and small value helpers under the names the pages use ----

	public static boolean sendSmsNotification(UserSession s, String[] numbers, String sender, String message, boolean html, boolean testMode, StringBuilder reply) { return sendSms(s, numbers, sender, message, html, testMode, reply); }
	public static boolean sendEmailNotification(DbConnection d, UserSession s, int sendUsing, String to, String subject, String body, String[] attachments, boolean html, boolean debug, StringBuilder out) { return sendMail(d, s, sendUsing, to, subject, body, attachments, html, debug, out); }
	public static void queueNotification(UserSession s, DbConnection d, int alertId, int locationId, String users, String message, String link, String emails, boolean showSender) { notifyUsers(s, d, alertId, locationId, users, message, link, emails, showSender); }
	public static void queueSms(UserSession s, String mobile, String message) { sendSms(s, mobile, message, 0); }
	public static void log(UserSession s, String message) { logDebug(s, (Object) message); }
	public static void addStatusMessage(UserSession s, String message) { logDebug(s, (Object) message); }
	public static void logValue(String value) { logDebug(null, (Object) value); }
	public static void logHistory(HttpServletRequest r, UserSession s, DbConnection d, String activity) { logActivity(r, s, d, activity); }
	public static void prepareActivityLog(HttpServletRequest r, UserSession s, DbConnection d, String activity) { logActivity(r, s, d, activity); }
	public static void initPage(HttpServletRequest r, HttpServletResponse p, UserSession s, DbConnection d) { checkAccess(r, p, s, d); }
	public static void beforeTransaction(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void afterTransaction(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static float getRateToGc(HttpServletRequest r, UserSession s, int currencyId) { return getToGcRate(r, s, currencyId); }
	public static float getRequestFloat(HttpServletRequest r, String name) { return getFloatParam(r, name); }
	public static String getFieldValue(HttpServletRequest r, String name) { return getParam(r, name); }
	public static String readFileContents(String path) { return readFile(path); }
	/** starts the background executor that notifications and mails are queued on */
	public static void initializeBase() { executor(); }

	public static String htmlSafe(String s) { return escapeHtml(s); }
	public static String htmlEscape(String s) { return escapeHtml(s); }
	public static String nullIfEmpty(String s) { return isEmpty(s) ? null : s; }
	public static String orDefault(String s, String fallback) { return isEmpty(s) ? fallback : s; }
	public static boolean hasNonEmptyValue(String s) { return isNotBlank(s); }
	public static boolean hasMobileNumber(String s) { return isNotBlank(s); }
	public static boolean hasItems(String[] items) { return items != null && items.length > 0; }
	public static boolean valuesMatch(String a, String b) { return a == null ? b == null : a.equals(b); }
	public static boolean sameValue(String a, String b) { return valuesMatch(a, b); }
	public static boolean sameValue(int a, int b) { return a == b; }
	public static boolean idsMatch(int a, int b) { return a == b; }
	/** true when the numeric status equals flag */
	public static boolean hasFlag(String status, int flag) { return parseIntOr(status, Integer.MIN_VALUE) == flag; }

	/** position of value in the array, -1 when absent */
	public static int findIndex(int[] values, int value) {
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				if (values[i] == value) {
					return i;
				}
			}
		}
		return -1;
	}

	/** the part of s before the first c (all of s when c is absent) */
	public static String takeUntil(String s, char c) {
		if (s == null) {
			return "";
		}
		int i = s.indexOf(c);
		return i < 0 ? s : s.substring(0, i);
	}

	/** decodes a URL-encoded (UTF-8) request value */
	public static String urlDecode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return java.net.URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	public static boolean isEnabled(String value) { return isTrue(value); }
	public static String encodeForUrl(String value) { return urlEncode(value == null ? "" : value); }
	/** a numeric setting as a JavaScript boolean literal */
	public static String toJsFlag(int value) { return value != 0 ? "true" : "false"; }

	/**
	 * Ends the request once the answer for an invalid login session has been written, so that
	 * the page that asked checkAccess renders nothing for it.
	 */
	public static void cleanup() {
		throw new AbortException("Login session not valid");
	}

	// ---- raw materials ----
	public static void appendTextInput(StringBuilder sb, UserSession s, boolean required, String label, int maxLength, String... args) { appendTextInputWithFlagMaxLength(sb, s, required, label, maxLength, args); }
	public static void appendNumberInput(StringBuilder sb, UserSession s, String name, String value, int places, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, s.getCurrencyCode(), label, required, scope, args); }
	public static void appendNumberInput(StringBuilder sb, UserSession s, String name, double value, String currency, String label, boolean required, String scope, String... args) { currencyField(sb, s, name, value, currency, label, required, scope, args); }
	public static void appendInputField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }
	public static void appendFieldRow(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { decimalField(sb, s, name, value, label, required); }
	public static void appendFooter(StringBuilder sb, UserSession s, String id) { appendFormFooter(sb, s, id); }
	public static void writeFormButtons(StringBuilder sb, UserSession s, String id, String cancelCaption, String runCaption) { writeFormButtons(sb, s, id, cancelCaption, null, runCaption, null); }
	public static void writePopupPickerMenu(StringBuilder sb, UserSession s, String id, String idcontents, String action, String title, String... attrs) { writePopupBoxContents(sb, s, id, idcontents, action, title, attrs); }
	public static void writeMessage(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }
	public static void writeFormRow(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendTextInputWithId(sb, s, name, value, label, id); }
	public static String pageSelectHtml(UserSession s, QueryParts q, String caption, String value) { return buildTotalsRow(s, caption, value); }
	public static void writeHiddenInputs(StringBuilder sb, UserSession s, String id) { writeHiddenInputs(sb, id, s); }

	public static void sendSms(UserSession s, String mobile, String message) { sendSms(s, mobile, message, 0); }
	public static void setScriptName(HttpServletRequest request, HttpServletResponse response, UserSession userSession, DbConnection db) { setScriptName(request, response, db, userSession); }
	public static void closeOutput(Object source, Exception ex, UserSession s, String where) { reportException(source, ex, s, where); }
	public static void writeFundPicker(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { appendFundPicker(sb, s, db, prefix, label, catId, subCatId); }
	public static void writeFundSelect(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { appendFundPicker(sb, s, db, prefix, label, catId, subCatId); }

	/** a row showing the name of the party (customer) picked in the form of the given id */
	public static void appendPartyField(StringBuilder sb, UserSession s, String id) {
		formGroup(sb, s, localizeCaption(s, s.getCustomerLabel()), "<span id=\"" + id + "CustomerName\"></span>");
	}

	// ---- staff, departments, levels and payroll ----

	public static String formatCurrency(String v, String currency) { return formatAmount(v, currency); }
	public static void appendNumberField(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { appendCurrencyInput(sb, s, name, value, currency, label, required, scope, args); }
	public static void appendLocationField(StringBuilder sb, UserSession s, String cap) { appendLocationField(sb, s, "", cap, "", ""); }
	public static void appendLocationField(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationField(sb, s, sel, cap, "", ""); }
	public static void appendDeptSelect(StringBuilder sb, UserSession s) { appendDefaultDeptSelect(sb, s); }
	public static void appendLevelSelect(StringBuilder sb, UserSession s) { appendDefaultLevelSelect(sb, s); }
	public static void writeFormFooter(StringBuilder sb, UserSession s, String id) { writeSubmitRow(sb, s, id); }
	public static void writePicker(StringBuilder sb, UserSession s, String menu, String name, String label, String[] args) { addPicker(sb, s, menu, name, label, args); }
	public static QueryParts getDateIfPresent(HttpServletRequest r, UserSession s) { return createPaging(r, s); }

	/** stored rich text (special notes) as it is shown: the HTML itself, nothing for null */
	public static String displayHtml(String html) { return html == null ? "" : html; }

	/** the time factor of a date picker that shows a stored record's date: that date in the user's format */
	public static String dateHint(String dateFormat, String date) { return isEmpty(date) ? "" : formatDate(dateFormat, date); }

	/** "date time" of a day, at the current time of the zone when no time is given */
	public static String buildDateTime(String zone, String date, String time) { return date.trim() + " " + (isEmpty(time) ? java.time.LocalTime.now(zoneOrUtc(zone)).withNano(0).toString() : time.trim()); }
	private static java.time.ZoneId zoneOrUtc(String zone) { try { return java.time.ZoneId.of(zone); } catch (Exception e) { return java.time.ZoneOffset.UTC; } }

	// accounting pages
	public static String buildPaging(UserSession s, DbConnection d, QueryParts q, String f) { return pageNavHtml(s, d, q, f); }
	public static void addDateRange(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
	public static void writeIntro(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
	public static void writeItemTemplate(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
	public static String formatMoney(String v, String currency) { return formatCurrency(parseDouble(v), currency); }

	// customers, suppliers and purchase orders
	public static void appendPopupPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { popupPickerField(sb, s, menu, name, label, args); }
	public static void appendInputField(StringBuilder sb, UserSession s, String name, String value, String[] args) { appendHiddenField(sb, s, name, value, args); }
	public static void appendRequiredTextInputWithPlaceholderMaxLength(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendRequiredTextInputWithIdMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void appendTextFieldWithId(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendRequiredTextInputWithIdMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void appendLocationField(StringBuilder sb, UserSession s, String sel, String cap, String script) { appendLocationSelectWithHandler(sb, s, sel, cap, script); }
	public static void appendPageEnd(StringBuilder sb, UserSession s, String id) { appendSubmitButtons(sb, s, id); }
	public static void appendDateField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String[] args) { appendDateSelect(sb, s, name, value, label, required, args); }
	public static void writePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { popupPickerField(sb, s, menu, name, value, label, args); }
	public static String formatValue(String s) { return nullToEmpty(s); }
	public static String loadSettings(HttpServletRequest r, UserSession s, DbConnection d) { return getSelectedLocationId(r, s, d); }
	public static void appendCountryField(StringBuilder sb, UserSession s) { appendCountryField(sb, s, ""); }
	public static void appendTextInput(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }
	public static void writeTextField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendReadonlyField(sb, s, name, value, label, id); }
	public static void writeInputField(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
	public static void writeNumberInput(StringBuilder sb, UserSession s, String name, String value, String currency, String label, boolean required, String scope, String... args) { appendAmountInput(sb, s, name, value, currency, label, required, scope, args); }
	public static void appendPopupPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String[] args) { popupPickerField(sb, s, menu, name, value, label, args); }
	public static void appendPopupPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label) { popupPickerField(sb, s, menu, name, value, label, new String[0]); }
	public static String buildCustomFieldQuery(String page, int what, Object q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection d) { return buildCustomFieldQuery(page, what, (QueryResult) q, r, out, s, d); }
	public static boolean isCustFieldFlagged(String page, int what, Object q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection d) { return isCustFieldFlagged(page, what, (QueryResult) q, r, out, s, d); }
	public static String[][] getCustFieldLayoutFor(String page, int what, Object q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection d) { return getCustFieldLayoutFor(page, what, (QueryResult) q, r, out, s, d); }
	public static void renderCustomFields(String page, int what, Object q, HttpServletRequest r, StringBuilder out, UserSession s, DbConnection d) { renderCustomFields(page, what, (QueryResult) q, r, out, s, d); }

	// finance pages
	public static String formatMoney(double v, String currency) { return formatCurrency(v, currency); }
	public static String formatFixed(String v, int places) { return formatFixed(parseDouble(v), places); }
	public static void appendDateTimeInput(StringBuilder sb, UserSession s, String name, String label) { appendDateTimeField(sb, s, name, "", label, false); }
	public static void appendDateTimeField(StringBuilder sb, UserSession s, String name, String value, String time, String label, boolean required) { appendDateTimeField(sb, s, name, value, label, required); }
	public static void writeCategoryPickers(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { expenseCategorySelects(sb, s, db, prefix, label, catId, subCatId, false); }
	public static void writeExpensePicker(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label) { appendExpenseSelect(sb, s, db, prefix, label); }
	public static void writeFilterFields(StringBuilder sb, UserSession s, String id) { appendDateHeader(sb, s, id); }
	public static void appendLocationPicker(StringBuilder sb, UserSession s, DbConnection db, String prefix) { appendFundSelectInline(sb, s, db, prefix); }
	public static void writeFormFields(StringBuilder sb, UserSession s, String id) { appendFormFooter(sb, s, id); }
	public static void writeStandardFields(StringBuilder sb, UserSession s) { writeDefaultLocationSelect(sb, s); }
	public static void writeDateField(StringBuilder sb, UserSession s, String name, String label) { appendDateField(sb, s, name, label); }
	public static void writeTextField(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { writeTextInputMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeLabeledField(StringBuilder sb, UserSession s, String name, String value, String label) { appendTextInputWithValue(sb, s, name, value, label); }

	public static void appendTimeRangeField(StringBuilder sb, UserSession s, String label, String startName, String startValue, String stopName, String stopValue, boolean required) { writeTimeRange(sb, s, label, startName, startValue, stopName, stopValue, required); }
	public static void writeHeading(StringBuilder sb, UserSession s, String label) { appendSectionTitle(sb, s, label); }
	public static void appendTextInput(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
	public static void appendCheckboxInput(StringBuilder sb, UserSession s, String name, String on, String off, boolean checked, String label, String script, String... args) { appendCheckboxField(sb, s, name, on, off, checked, label, script, args); }
	public static void writeFilterStart(StringBuilder sb, UserSession s) { appendLocationSelect(sb, s); }

	public static void logError(UserSession s, DbConnection d, int alertId, String message) { notifyUsers(s, d, alertId, message); }
	public static String formatCurrency(double v, int decimals) { return formatDecimal(v, decimals); }
	public static void appendHeader(StringBuilder sb, UserSession s, String id, String... params) { appendFilterHeader(sb, s, id, params); }
	public static void appendFilterOptions(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }

	// products and stock
	public static void writeHiddenInputs(StringBuilder sb, UserSession s, String id, String[] params) { appendHiddenInputs(sb, s, id, params); }
	public static void writeImagePicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean altData, boolean required, String desc, String... args) { appendImagePicker(sb, s, menu, name, value, label, altData, required, desc, args); }
	public static void closeOutput(String source, Exception ex, UserSession s, String where) { logException(source, ex, s, where); }
	public static String withDefault(String s, String fallback) { return orDefault(s, fallback); }
	public static void writeDecimalField(StringBuilder sb, UserSession s, String name, String value, String unit, String label, boolean required, String scope) { decimalField(sb, s, name, value, label, required); }

	// user tools: to-do views and memo details
	public static void writeFooterNoParams(StringBuilder sb, UserSession s, String id) { closeForm(sb, s, id); }
	public static void appendJsonArray(StringBuilder sb, org.json.simple.JSONArray a) { sb.append(a.toJSONString()); }
	public static void appendFileLinks(StringBuilder sb, String path) { appendFileContents(sb, path); }

	// staff attendance in bulk: the date and time lists of a row and their posted values

	/** date options for the last 31 days (today first), valued yyyy-MM-dd */
	public static String buildOptions(AppConfig settings) {
		StringBuilder sb = new StringBuilder();
		java.time.LocalDate today = java.time.LocalDate.parse(getToday());
		for (int i = 0; i <= 30; i++) {
			String d = today.minusDays(i).toString();
			sb.append("<option value=\"").append(d).append("\">").append(d).append("</option>");
		}
		return sb.toString();
	}

	/** time options every half hour, after a blank one that stands for the current time */
	public static String buildTimeOptions(AppConfig settings) {
		StringBuilder sb = new StringBuilder("<option value=\"\"></option>");
		for (int m = 0; m < 24 * 60; m += 30) {
			String t = String.format("%02d:%02d", m / 60, m % 60);
			sb.append("<option value=\"").append(t).append("\">").append(t).append("</option>");
		}
		return sb.toString();
	}

	/** a posted date as yyyy-MM-dd, or def when blank */
	public static String lookupValue(AppConfig settings, String value, String def) {
		return isBlank(value) ? def : toDateOnly(value);
	}

	/** a posted time (HH:mm or HH:mm:ss) as HH:mm:ss, "" when blank */
	public static String lookupTimeValue(AppConfig settings, String value) {
		String t = trimValue(value);
		return t.matches("\\d{1,2}:\\d{2}") ? t + ":00" : t;
	}

	/** a select list of the given options (one line, double quotes only), the option of value selected */
	public static void appendSelectBox(StringBuilder sb, UserSession s, String label, String options, String value, boolean required) {
		String o = isBlank(value) ? options : options.replace("value=\"" + value + "\">", "value=\"" + value + "\" selected>");
		sb.append("<select class=\"form-control\"").append(isBlank(label) ? "" : " title=\"" + label + "\"")
				.append(required ? " required" : "").append(">").append(o).append("</select>");
	}

	/** a select list named name of the given options */
	public static void appendSelectInput(StringBuilder sb, UserSession s, String name, String options, boolean required) {
		sb.append("<select class=\"form-control\"").append(isBlank(name) ? "" : " name=\"" + name + "\"")
				.append(required ? " required" : "").append(">").append(options).append("</select>");
	}
	public static void appendPickerField(StringBuilder sb, UserSession s, String menu, String name, String label) { popupPickerField(sb, s, menu, name, label); }
	public static void writeFilters(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
	public static void writeTextInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { writeTextInputMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeFormTitle(StringBuilder sb, UserSession s, String id) { writeTitleBar(sb, s, id); }
	public static void writeButtons(StringBuilder sb, UserSession s, String id, String buttons) { appendSubmitButtons(sb, s, id, buttons); }

	// printers and e-mailed transactions
	/** a custom field name as an XML element name */
	public static String keyName(String name) { return nullToEmpty(name).trim().replaceAll("[^A-Za-z0-9_.-]", "_").replaceAll("^([^A-Za-z_])", "_$1"); }
	public static String valueText(String value) { return nullToEmpty(value); }
	public static void appendJsLibs(StringBuilder sb, UserSession s) { writeJquery(sb, s); }
	public static void appendCssLibs(StringBuilder sb, UserSession s) { writeBootstrapCss(sb, s, false); }
	public static String slice(String s, int start, int end) { return substring(s, start, end); }
	public static String setRegisteredDate(String format, String dateTime) { return formatDateTime(format, dateTime); }
	public static String formatQuantity(double quantity, String measure, String units, UnitConverter converter) { return formatQuantityWithUnits(quantity, measure, units, converter); }
	public static JSONObject parseJson(String xml) { return org.json.XML.toJSONObject(xml); }
	/** the page as a PDF file at pdfPath, made by wkhtmltopdf where it is installed; no file otherwise */
	public static boolean appendFileRef(StringBuilder html, String pdfPath, String baseUrl) {
		try {
			java.io.File src = java.io.File.createTempFile("print", ".html");
			java.nio.file.Files.write(src.toPath(), html.toString().replace("<head>", "<head><base href=\"" + nullToEmpty(baseUrl) + "\"/>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
			Process p = new ProcessBuilder("wkhtmltopdf", "-q", src.getPath(), pdfPath).redirectErrorStream(true).start();
			p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
			boolean done = p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() == 0;
			src.delete();
			return done && new java.io.File(pdfPath).isFile();
		} catch (Exception e) {
			return false;
		}
	}
	public static boolean writePdf(StringBuilder html, String pdfPath, String baseUrl) { return appendFileRef(html, pdfPath, baseUrl); }

	// payment vouchers and accounting reports
	public static void writeAccountPicker(StringBuilder sb, UserSession s, DbConnection db, String prefix) { appendFundSelectInline(sb, s, db, prefix); }
	public static void appendRequiredTextInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendRequiredTextInputWithIdMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeField(StringBuilder sb, UserSession s, String label, String html) { appendLabeledHtml(sb, s, label, html); }
	public static void writeHiddenFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendDateRangeFilter(r, sb, s); }
	public static void writeDateFields(StringBuilder sb, UserSession s, String id) { writeCurrencySelectOnly(sb, s, id); }
	public static void writeRecordFilter(StringBuilder sb, UserSession s, DbConnection db, String prefix) { appendFundSelectInline(sb, s, db, prefix); }
	public static void writeRowEnd(StringBuilder sb, UserSession s, String id) { appendFormFooter(sb, s, id); }
	public static void writeModeHeader(StringBuilder sb, UserSession s, String id) { writeCurrencyInput(sb, s, id); }
	public static void writeBankHeader(StringBuilder sb, UserSession s, String id) { writeToGcRateDefault(sb, s, id); }
	public static void writeDateInput(StringBuilder sb, UserSession s, String name, String value, String timeFactor, boolean required) { addDatePickerFull(sb, s, name, value, timeFactor, "", required); }
	public static void writeTable(StringBuilder sb, String html) { appendHtml(sb, html); }
	public static void writeCurrencyPicker(StringBuilder sb, UserSession s, String name, String sel, boolean required, String display, String script, String domid) { appendCurrencySelect(sb, s, name, sel, required, display, script, domid); }

	/** A date typed in the user's pattern (or as yyyy-MM-dd) as 'yyyy-MM-dd'; fallback when it can't be read. */
	public static String lookupValue(String pattern, String value, String fallback) {
		String v = value == null ? "" : value.trim();
		if (v.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
			return toDateOnly(v);
		}
		try {
			SimpleDateFormat f = new SimpleDateFormat(isEmpty(pattern) ? "yyyy-MM-dd" : pattern.trim());
			f.setLenient(false);
			return new SimpleDateFormat("yyyy-MM-dd").format(f.parse(v));
		} catch (Exception e) {
			return fallback;
		}
	}
	/** an amount summed in the currency shown (the periodic compare sums by the chosen currency), as money */
	public static String formatAmount(String v, float currencyRate) { return formatAmount(v); }
	// raw materials: stock transfers
	public static void appendProcessingReport(DbConnection db, UserSession s, HttpServletRequest r, StringBuilder out) { appendStockUnits(db, s, r, out); }
	// raw materials: usage
	public static int consumeRawMaterialStock(DbConnection db, UserSession s, Accumulator costTotal, int BatchID, String StockID, String mid, String Qty, String Description) throws ValidationException { return consumeRawMaterialStock(db, s, costTotal, BatchID, StockID, mid, parseDouble(Qty), Description); }
	public static void appendDateTimeRow(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendDateTimeField(sb, s, name, value, label, required); }
	// raw materials: stock views and sheet
	public static void writeTable(StringBuilder sb, String html, boolean a, boolean b, int c) { append(sb, html); }
	public static void writeCategoryFilter(StringBuilder sb, String menu, UserSession s) { productCategoryPicker(sb, menu, s); }

	public static String buildDateValue(String dateFormat, String date, String time) { return formatDate(dateFormat, date, time); }
	public static String buildTimeValue(String dateFormat, String time) { return formatTime(dateFormat, time); }
	public static String convertDate(String zone, String date, String time) { return formatDate(zone, date, time); }
	public static String convertTime(String zone, String time) { return formatTime(zone, time); }
	public static void appendTextInput(StringBuilder sb, UserSession s, String name, String value, String label, String id, int maxLength) { appendTextInputWithPlaceholderMaxLength(sb, s, name, value, label, id, maxLength); }
	public static void writeTextInput(StringBuilder sb, UserSession s, String name, String value, String label, int maxLength) { appendTextInputMaxLength(sb, s, name, value, label, maxLength); }
	public static void writeBankAccountPicker(StringBuilder sb, UserSession s, String menu, String name, String label, String... args) { addPicker(sb, s, menu, name, label, args); }
	public static void writeFundSourceSection(StringBuilder sb, UserSession s, DbConnection db, String prefix) { expenseCategorySelects(sb, s, db, prefix, translate(s, "Fund"), "", "", false); }
	public static void writeCategoryFields(StringBuilder sb, UserSession s, DbConnection db, String prefix, String label, String catId, String subCatId) { writeCategoryPickers(sb, s, db, prefix, label, catId, subCatId); }
	public static void writeSearchField(StringBuilder sb, UserSession s, String id) { writeCurrencySelectOnly(sb, s, id); }
	public static void writeDateRangeFilter(StringBuilder sb, UserSession s, DbConnection db, String prefix) { appendFundSelectInline(sb, s, db, prefix); }
	public static String formatNumber(String v, int places) { return formatNumber(toDouble(v), places); }

	/** the expense category select of an entry form; its sub-categories load into prefix + "SubCategoryID" */
	public static void writeCategorySelect(StringBuilder sb, UserSession s, String prefix) {
		appendHtml(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + translate(s, "Category") + ":</label>"
				+ "<div class=\"col-sm-8 contol-holder \"><select class=\"form-control\" name=\"CategoryID\" id=\"" + prefix + "CategoryID\""
				+ " onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'" + prefix + "SubCategoryID');\" >"
				+ "<option value=''>" + translate(s, "Loading") + "...</option></select></div></div>"
				+ "<script> pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1','" + prefix + "CategoryID');</script>");
	}

	/** the expense sub-category select that writeCategorySelect fills */
	public static void writeSubCategorySelect(StringBuilder sb, UserSession s, String prefix) {
		appendHtml(sb, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + translate(s, "SubCategory") + ":</label>"
				+ "<div class=\"col-sm-8 contol-holder \"><select class=\"form-control\" name=\"SubCategoryID\" id=\"" + prefix + "SubCategoryID\" >"
				+ "<option value=''>" + translate(s, "Loading") + "...</option></select></div></div>");
	}

	/** "System.out" and "System.err" give the console streams, any other name a log file under basePath */
	@SneakyThrows
	public static java.io.PrintStream getLogStream(String basePath, String name) {
		if (name == null || name.equalsIgnoreCase("System.out") || name.equalsIgnoreCase("System.err")) {
			return getPrintStream((ServletContext) null, name);
		}
		return new java.io.PrintStream(new java.io.FileOutputStream(resolvePath(basePath, name), true), true, "UTF-8");
	}

	/** sendMail with the attachments as a list of name, path pairs and the provider taken from the mail settings */
	public static boolean sendMail(DbConnection db, UserSession s, int sendUsing, String to, String subject, String body, java.util.List<String> attachments, boolean html, boolean debug, Map<String, String> mailSettings, StringBuilder out) { return sendMail(db, s, sendUsing, to, subject, body, attachments == null ? null : attachments.toArray(new String[0]), html, debug, mailSettings == null ? s.getMailProvider() : parseIntOr(mailSettings.get("MailProvider"), 0), out); }
	// administration: services
	public static void appendNumberField(StringBuilder sb, UserSession s, String name, String value, int places, String label, boolean required, String scope, String... args) { appendNumberInput(sb, s, name, value, places, label, required, scope, args); }
	public static void appendSearchFields(StringBuilder sb, UserSession s, String id) { appendSearchBox(sb, s, id); }
	public static boolean listContains(String value, String list) { return list != null && containsValue(value, list.split(",")); }

	// administration: custom modules
	public static void appendNumberInput(StringBuilder sb, UserSession s, String name, double value, int places, String label, boolean required, String scope, String... args) { appendNumberInput(sb, s, name, formatDecimal(value, places), places, label, required, scope, args); }
	public static void appendTextField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendTextInputWithFlag(sb, s, required, label, "name", name, "value", value); }
	public static void appendInputField(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendTextInputWithFlag(sb, s, required, label, "name", name, "value", value); }
	public static void appendRequiredTextInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendTextInputWithFlag(sb, s, required, label, "name", name, "value", value); }
	public static void appendPageEnd(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession s, String title, StringBuilder content, int rpMode) { renderPage(request, response, db, s, title, content, rpMode); }
	// administration: database tools
	public static void appendTextInput(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
	// products and stock: stock intake
	public static void appendTransactionCallbacks(DbConnection db, UserSession s, HttpServletRequest r, StringBuilder out) { appendSupplierBalances(db, s, r, out); }
	public static void appendTransactionExtras(DbConnection db, UserSession s, HttpServletRequest r, StringBuilder out) { appendCustomerBalances(db, s, r, out); }
	public static void appendRateField(StringBuilder sb, UserSession s, String type) { writeToGcRateDefault(sb, s, type); }
	public static void appendWarehouseField(StringBuilder sb, UserSession s, DbConnection db, String callback) { writeWarehousePicker(sb, s, db, callback); }
	public static void logAuditEvent(UserSession s, DbConnection d, int alertId, String message) { notifyUsers(s, d, alertId, message); }
	public static String getDateValue(String dateFormat, String date, String time) { return formatDate(dateFormat, date, time); }
	public static String getDateLabel(String dateFormat, String time) { return formatTime(dateFormat, time); }
	// customers: receipt revert
	public static String getTitleText(String title) { return formatTitle(title); }
	// suppliers: service invoices
	public static void enforceRecordLimit(HttpServletRequest r, DbConnection db, UserSession s, String table, String remark) { enforceRecordLimit(db, s, table, remark); }
	public static void appendSupplierExtras(StringBuilder sb, UserSession s, String id) { writeCurrencyInput(sb, s, id); }
	public static void appendPaymentExtras(StringBuilder sb, UserSession s, String id) { writeToGcRateDefault(sb, s, id); }
	// sales: receipt revert
	// sales: mark invoice paid
	/** a text area field (the caller passes its rows) */
	public static void appendTextField(StringBuilder sb, UserSession s, String name, String value, String label, String cssClass, boolean required, String... args) { appendTextareaInput(sb, s, name, value, label, cssClass, required, args); }
	public static void appendDateTimeInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required) { appendDateTimeField(sb, s, name, value, label, required); }

	/** the location filter, shown to users holding one of the permissions */
	public static void writeModuleCheck(StringBuilder sb, UserSession s, String permissions) { appendLocationSelectFor(sb, s, permissions); }
	public static void writeDateRangeFilter(StringBuilder sb, UserSession s, String label, String startName, String startValue, String stopName, String stopValue, String timeFactor, boolean required, boolean showTime) { addDateRangeFull(sb, s, label, startName, startValue, stopName, stopValue, timeFactor, required, showTime); }
	// service requirements, daily reports mailer
	public static void writeHiddenIdField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendHiddenIdField(sb, s, name, value, label, id); }
	public static String extractIds(String find, String with, String s) { return toDelimited(find, with, s); }
	/** the page as a PDF file of the given page size at pdfPath, made by wkhtmltopdf where it is installed; false otherwise */
	public static boolean renderPdf(StringBuilder html, String pdfPath, String pageSize) {
		try {
			java.io.File src = java.io.File.createTempFile("report", ".html");
			java.nio.file.Files.write(src.toPath(), html.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			Process p = new ProcessBuilder("wkhtmltopdf", "-q", "-s", pageSize, src.getPath(), pdfPath).redirectErrorStream(true).start();
			p.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
			boolean done = p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS) && p.exitValue() == 0;
			src.delete();
			return done && new java.io.File(pdfPath).isFile();
		} catch (Exception e) {
			return false;
		}
	}
	public static String getCurrencyOption(UserSession s) { return buildPeriodOptions(s); }
	public static void writeComboField(StringBuilder sb, UserSession s, String name, String sel, boolean required, String display, String script, String domid) { appendCurrencySelect(sb, s, name, sel, required, display, script, domid); }
	public static void appendSelectBox(StringBuilder sb, UserSession s, String label, String html) { formGroup(sb, s, label, html); }
	public static String localizeValue(String pattern) { return translateOption(pattern); }
	public static void writeFileField(StringBuilder sb, UserSession s, String name, String src, String label, String script) { appendImageUpload(sb, s, name, src, label, script); }

	/** moves the logo image posted as "Photo" (.jpg, .gif, .png) into the client resources; its file name there, "" when none was sent */
	@SneakyThrows
	public static String saveUploadedFile(HttpServletRequest request, UserSession s, boolean required) {
		String[] f = getUploadedFile(request, s, "Photo");
		if (f == null || !f[0].toLowerCase().matches(".*\\.(jpe?g|gif|png)")) {
			if (f != null) {
				new java.io.File(f[1]).delete();
			}
			if (required || f != null) {
				throw new ValidationException(translate(s, "Logo Image") + " (.jpg, .gif, .png) " + translate(s, "not provided"));
			}
			return "";
		}
		java.io.File saved = new java.io.File(f[1]);
		java.io.File dir = new java.io.File(s.config.getProperty("ClientResPath") + "/ClientRes/");
		dir.mkdirs();
		java.nio.file.Files.move(saved.toPath(), new java.io.File(dir, saved.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		return saved.getName();
	}

	// bulk expense registration
	public static void checkTableAccess(DbConnection db, UserSession session, String tablename, String tableremark) { enforceRecordLimit(db, session, tablename, tableremark); }
	public static void writeActivityLog(UserSession s, DbConnection d, int alertId, String message, String link, String useremails) { notifyUsers(s, d, alertId, message, link, useremails); }
	public static String buildOptionsFromProperties(AppConfig settings) { return buildOptions(settings); }

	// supplier journals in bulk: the side of a row (0 debit, 1 credit), its date, the date list and the form's currency
	public static int parseSide(String v) { return parseIntOrZero(v); }
	public static String getOrDefault(String dateFormat, String v, String time) { return parseDate((AppConfig) null, v, time); }
	public static String buildOptions(String dateFormat) { return buildOptions((AppConfig) null); }
	public static void appendDateInput(StringBuilder sb, UserSession s, String label, String options, String value, boolean required) { appendSelectBox(sb, s, label, options, value, required); }
	public static void appendSectionEnd(StringBuilder sb, UserSession s, String id) { appendCurrencyRow(sb, s, id); }

	// supplier ledger: the filter form and its date range
	public static void writeFilterInputs(StringBuilder sb, UserSession s, String id) { openForm(sb, s, id); }
	public static void writeFilterHeader(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }

	// products and stock: bulk adjustments, bins, transfers, production requirements, pickers, barcodes, fresh stock import
	public static void writeFormFields(StringBuilder sb, UserSession s, String id, String key, String value, String... more) {
		String[] params = new String[2 + more.length];
		params[0] = key;
		params[1] = value;
		System.arraycopy(more, 0, params, 2, more.length);
		writeFormFields(sb, s, id, params);
	}
	public static void appendStockBlock(StringBuilder sb, UserSession s, String id) { appendSubmitButton(sb, s, id); }
	public static void appendAudioAlertText(HttpServletRequest r, UserSession s, DbConnection d, String activity) { logActivity(r, s, d, activity); }
	public static void appendFilterFields(HttpServletRequest r, StringBuilder sb, UserSession s) { appendFilters(r, sb, s); }
	public static void writeTableCell(StringBuilder sb, UserSession s, String name, String value, String label) { appendReadonlyTextInput(sb, s, name, value, label); }
	public static void appendNumberInput(StringBuilder sb, UserSession s, String name, String value, String label, boolean required, String options, String separator, String... args) { comboField(sb, s, name, value, label, required, options, separator, args); }
	public static void addAttributeFilters(StringBuilder sb, String menu, UserSession s) { productCategoryPicker(sb, menu, s); }
	public static void addLocationPicker(StringBuilder sb, UserSession s, String sel, String cap) { appendLocationSelectFiltered(sb, s, sel, cap); }
	public static void writeFormRow(StringBuilder sb, UserSession s, String id) { appendCurrencyField(sb, s, id); }
	public static void writeFormRowH(StringBuilder sb, UserSession s, String id) { appendRateField(sb, s, id); }
	public static void appendSection(StringBuilder sb, UserSession s, String reply) { appendReply(sb, s, reply); }

	// raw material bin pages: a read-only field with its element id
	public static void writeInputField(StringBuilder sb, UserSession s, String name, String value, String label, String id) { appendFieldWithId(sb, s, name, value, label, id); }
	// raw material demand compare and curve: the currency field the chart reads, the closing scripts
	public static void appendHiddenBlock(StringBuilder sb, UserSession s, String id) { writeCurrencyField(sb, s, id); }
	public static void appendPeriodFilter(StringBuilder sb, UserSession s, String id) { writeCurrencyField(sb, s, id); }
	public static void appendRefreshButton(StringBuilder sb, UserSession s, String id) { writeChartScripts(sb, s, id); }
	// fresh material stock import: supplier, currency, rate and warehouse of the stock intake it calls
	public static void writeLookupField(StringBuilder sb, UserSession s, DbConnection db, String id) { writeSupplierPickerDefault(sb, s, db, id); }
	public static void writeInputField(StringBuilder sb, UserSession s, String id) { writeCurrencyField(sb, s, id); }
	public static void writeOptionField(StringBuilder sb, UserSession s, String id) { writeToGcRateDefault(sb, s, id); }
	public static void writeDataField(StringBuilder sb, UserSession s, DbConnection db, String id) { writeWarehousePicker(sb, s, db, id); }
	// raw material stock intake register: the item balances of its reply, the currency and rate fields
	public static void appendItemBalances(DbConnection db, UserSession us, HttpServletRequest request, StringBuilder out) { appendStockUnits(db, us, request, out); }
	public static void appendSupplierInfo(StringBuilder sb, UserSession s, String id) { writeCurrencyField(sb, s, id); }
	public static void appendSupplierList(StringBuilder sb, UserSession s, String id) { writeToGcRateDefault(sb, s, id); }

	// stock reports: sales control report, usage compare, general stock card, usage items pop-up
	public static void writeReportTable(StringBuilder sb, String html, boolean a, boolean b, int c) { writeTable(sb, html, a, b, c); }
	public static void writeReportHeader(StringBuilder sb, UserSession s, String id) { writeSearchBox(sb, s, id); }
	public static void appendProductPicker(StringBuilder sb, UserSession s, String menu, String name, String value, String label, boolean required) { appendPickerField(sb, s, menu, name, value, label, required, new String[0]); }
	public static String buildGroupingOptions(UserSession s) { return buildPeriodOptions(s); }
	public static void writeAttributePicker(StringBuilder sb, String menu, UserSession s) { productCategoryPicker(sb, menu, s); }
	public static void writeAttributeFilter(StringBuilder sb, String menu, UserSession s) { productClassPicker(sb, menu, s); }
	public static void appendPickerField(StringBuilder sb, UserSession s, String name, String label) { appendTextInput(sb, s, name, label); }
	public static void writeFormFields(StringBuilder sb, UserSession s) { addEmptyDateRange(sb, s); }
	public static void writeCategoryFilter(StringBuilder sb, UserSession s, String permissions) { appendLocationSelectFor(sb, s, permissions); }
	public static void validateSession(HttpServletRequest r, DbConnection d, UserSession s) { verifyFormSubmission(r, d, s); }
	public static void refreshStockBalances(HttpServletRequest r, DbConnection d, UserSession s) { recordFormSubmission(r, d, s); }
	public static void appendScriptVars(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
	public static void appendPickerField(StringBuilder sb, UserSession s, String menu, String name, String value, String label, String desc, String[] args) { popupPickerField(sb, s, menu, name, value, label, desc, args); }

	// sales: item views, print to PDF
	public static void writeHeader(StringBuilder sb, UserSession s) { appendDateRangeFields(sb, s); }
	public static void appendProductOptions(StringBuilder sb, UserSession s, String id) { endForm(sb, s, id); }
	public static void writeProductAttributes(StringBuilder sb, String scope, UserSession s) { appendCategoryField(sb, scope, s); }
	public static String sanitize(String s, String with) { return sanitizeFileName(s, with); }
	/** the part of a download's file name that tells whose it is: the user label and the user name */
	public static String buildFileStem(String user, String label) {
		return nullToEmpty(label) + "_" + nullToEmpty(user);
	}

	// storefront: the cart's answer as text
	public static void writeResponse(HttpServletResponse response, String s) { writeResponse(response, new StringBuilder(s)); }

	// raw material intake delete: the audit line (an alert like logAuditEvent) and the form's hidden inputs
	public static void recordAudit(UserSession s, DbConnection d, int alertId, String message) { notifyUsers(s, d, alertId, message); }
	public static void appendScript(StringBuilder sb, String id, UserSession s) { writeHiddenInputs(sb, id, s); }
	// the date supplied with the registered time beside it, shown as a date (as formatDateValue)
	public static String formatDatePair(String a, String b, String c, String d) { return formatDate(a, b, c, d); }

	// production intake (single and bulk): the supplier picker, the hidden currency and rate fields
	public static void appendStockInput(StringBuilder sb, UserSession s, DbConnection db, String id) { writeSupplierPickerDefault(sb, s, db, id); }
	public static void appendLocationPickers(StringBuilder sb, UserSession s, DbConnection db, String id) { writeSupplierPickerDefault(sb, s, db, id); }
	public static void appendHiddenCurrency(StringBuilder sb, UserSession s, String id, String code) { writeCurrencyField(sb, s, id); }
	public static void appendHiddenCurrencyCode(StringBuilder sb, UserSession s, String id, String code) { writeToGcRateDefault(sb, s, id); }
}
