package unnamed;

import java.io.PrintWriter;
import java.math.BigDecimal;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplicationHelper extends CountryOptions {
	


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
		if (userSession.appProperties.getIntProperty("appkeylevel") > 0 && (isBlank(userSession.appProperties.getProperty("AllowedModules")))) {
			boolean closedb = false;
			if (db == null) {
				db = ApplicationHelper.openMainDb(userSession);
				closedb = true;
			}
			StringBuilder allowedModules = new StringBuilder("0");// module 0 is always allowed
			try {
				QueryResult rs = db.query("select `ID` from `modules` where "
						+ "`AppKeyLevel`>=" + userSession.appProperties.getIntProperty("appkeylevel") );
				while (rs.next()) {
					allowedModules.append(",").append(rs.getString("ID"));
				}
				rs.close();
			} catch (Exception e) {
			}
			userSession.appProperties.setProperty("AllowedModules", allowedModules.toString());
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
		userSession.appProperties = uiAppConfig.load(configName);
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
		
		userSession.appProperties.setProperty("_OID", "");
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

				userSession.appProperties.setProperty("_OID", rs.getString("ID"));
				userSession.appProperties.setProperty("ClientID", rs.getString("ID"));
				userSession.appProperties.setProperty("OrgName", rs.getString("CompanyName"));
				userSession.appProperties.setProperty("OrgContactName", rs.getString("ContactName"));
				userSession.appProperties.setProperty("OrgMobileNumber", rs.getString("MobileNumber"));
				userSession.appProperties.setProperty("OrgEmail", rs.getString("Email"));
				userSession.appProperties.setProperty("OrgAddress", rs.getString("Address"));

				userSession.setClientId(rs.getInt("ID"));
				userSession.setCompanyName(rs.getString("CompanyName"));
				userSession.appProperties.setProperty("IsFree", rs.getInt("IsFree") + "");
				
				if(rs.getInt("IsFree")==1) {
					userSession.setFreeAccount();
				}

				userSession.appProperties.setProperty("AppType", rs.getString("Type"));
				userSession.appProperties.setProperty("ExpireDays", rs.getString("ExpireDays"));

				userSession.appProperties.setProperty("expired", rs.getInt("LicenseValid") + "");
				userSession.appProperties.setProperty("DBName", rs.getString("DB_NAME"));
				userSession.appProperties.setProperty("ClientResPath", rs.getString("ClientResPath"));
				userSession.appProperties.setProperty("maxallowedusers", rs.getString("Users"));
				
				//appkeylevel
				userSession.appProperties.setProperty("appkeylevel", rs.getString("AppKeyLevel"));
				userSession.appProperties.setProperty("Keytimestamp", rs.getString("DateRegLong"));
				userSession.appProperties.setProperty("DateRegLong", rs.getString("DateRegLong"));
				rs.close();
				loadAllowedModules(db, userSession);
			}
			rs.close();
			db.disconnect();
			db = null;
		} else {
			userSession.appProperties = null;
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

}
