package unnamed;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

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
        String sqlpq = "SELECT "+SqlBuilder.buildQuery(p);
        QueryResult result = connection.query(sqlpq);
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
			final String rawMessage, final String DetailsLink, final String useremails, final boolean csm) {

		// the notification is dispatched by a queued task on its own connection
		final DbConnection conn = getConnection(session);

		submitTask(new NotificationTask(session,  conn,  alertid,  locationid,  usersToNotify,  rawMessage,  DetailsLink,  useremails,  csm));
	}


	public static void dispatchNotification(UserSession utilsession, DbConnection conn, int alertid,
			int locationid,
			String usersToNotify,
			String rawMessage, String DetailsLink, String useremails,
			boolean csm){
		
		String Message = rawMessage.replace("&#x20A6;", "N");
		
		if(utilsession.debugMode){
			System.out.println(alertid+"- "+usersToNotify+ "- "+Message+ "- "+DetailsLink);
		}
		
		
		if(utilsession.getNotificationsEnabled() == 1){
			String emsg = csm == true != false ? utilsession.getLoginName() + ":"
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

			String message = csm == true != false ? utilsession.getLoginName() + ":"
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
			String message=csm == true != false?utilsession.getLoginName() + ":"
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
			result = connection.query("select *,`LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" + session.getSessionTimeout() + ":00') as `Valid` "+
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

	/**
	 * Verify if a user has access to a module
	 * 
	 * @return false if the user has no access to the module
	 */
	public static boolean checkModulePrivilege(HttpServletRequest request, UserSession session, DbConnection connection, String module, boolean slaved) {
		return checkModulePrivilege(request, session, connection, module, slaved, true);
	}

}
