package unnamed;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

public class ApplicationHelper extends CountryOptions
{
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
    private static String escapeSql(String value) {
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
            String locationtextlen = coords + "";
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
                    locationtextlen = ((rsloc.getInt("lat")) / 10000.0) + "," + ((rsloc.getInt("lon")) / 10000.0);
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
                        String in2sql = "insert into `erprev_geoloc`.`location` set `lat`=" + lata + ",`lon`=" + lona + ",`country`='" + escapeSql(country) + "',`region`='" + escapeSql(region) + "',`area`='" + escapeSql(area) + "',`streetno`='" + escapeSql(streetno) + "'";
                        db.execute(in2sql);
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
                        int in2 = 0;
                        if (rs.next()) {
                            in2 = rs.getInt("sn");
                            isptext = rs.getString("description");
                        } else {
                            String in2sql = "insert into `erprev_geoloc`.`isp` set `code`='" + escapeSql(strip) + "',`description`='" + escapeSql(isptext) + "'";
                            db.execute(in2sql);
                            in2 = db.getLastInsertId();
                        }
                        // Keeps one ipby24 row per /24. It is inserted if missing, and rewritten
                        // with the new coordinates only when its ISP differs.
                        QueryResult rsx = db.query("select `lat`,`lon`,`ispno` from `erprev_geoloc`.`ipby24` where `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')");
                        if (rsx.next()) {
                            if (rsx.getInt("ispno") != in2) {
                                String in2sql2 = ("update `erprev_geoloc`.`ipby24` set `lat`=" + lata + ",`lon`=" + lona + ",`ispno`='" + in2 + "' where `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')");
                                db.execute(in2sql2);
                            }
                        } else {
                            String in2sql2 = "insert into `erprev_geoloc`.`ipby24` set `ipdata`='" + escapeSql(ipcode24) + "',`lat`=" + lata + ",`lon`=" + lona + ",`ispno`=" + in2 + " , `ip24`=INET_ATON('" + escapeSql(ipcode24) + "')";
                            db.execute(in2sql2);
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
            if (hasValue(locationtextlen)) {
                session.geoCoordinates = locationtextlen;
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
    
}
