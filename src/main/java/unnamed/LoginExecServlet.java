/*
 * Checks the credentials sent by the login form, sets up the session, and answers with a script.
 * The script is either a redirect to the next page, an in-page update for a re-login, or a
 * redirect back to login.jsp on failure. The checks run in order inside one try block, and any
 * exception becomes the user's error message in the catch block. Failures are counted twice: per
 * HTTP session in the loginrepeated attribute, and per account in users_pw.FailedLogins. A count
 * above two on either leads to the captcha being required. Success writes a session table row and
 * resets both counters.
 */
package unnamed;

import lombok.SneakyThrows;

import static unnamed.ApplicationHelper.*;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import cn.apiclub.captcha.Captcha;

import org.apache.commons.net.util.SubnetUtils;

@WebServlet(name = "LoginExec", urlPatterns =
{
    "/loginexec", "/loginexec.jsp"
})
public class LoginExecServlet extends ApplicationServlet
{

    // The steps fill the shared UserSession as they go, so later steps depend on earlier ones. The
    // company id and database must be set before settings reload, and the account must be loaded
    // before the restriction checks. The new session id must exist before the session rows are
    // written. Database and parsing errors also end in the catch block and are shown as a failed
    // login.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession user)
    {
        // The session is created if needed, because the retry counter and the captcha live in it
        // before the user is known.
        HttpSession session = request.getSession(true);

        // This flag is set when another live session of the same user is found; the catch block
        // then adds sil=1 to the redirect.
        boolean showInchageInfo = false;
        String origin = "";
        String errorMessage = "";

        try
        {
            // A null result stops the login. The value -1 selects the in-page script response at
            // the end instead of a redirect.
            origin = normalizePage(getParam(request, "Cpage"));
            if (origin == null)
            {
                throw new ValidationException("login info was not provided");
            }
            user.refreshState();
            // The catch block stores 1, 2, 3 for the first three failures, so from the fourth
            // attempt in a session a value above 2 lands here. The stored captcha is removed in
            // every branch. Each image therefore answers one try only, and a wrong guess needs a
            // new image.
            if (session.getAttribute("loginrepeated") != null && parseIntOrZero(session.getAttribute("loginrepeated").toString()) > 2)
            {
                String usercaptcha = getRequestValue(request, "CAPTCHA");
                if (!isNotBlank(usercaptcha))
                {
                    session.removeAttribute("simpleCaptcha");
                    throw new ValidationException(translate(user, "After entering User-ID and Password,please enter the codes specified by the image in the box below it"));
                }
                Captcha sessionCaptcha = (Captcha) session.getAttribute("simpleCaptcha");
                if (sessionCaptcha == null || !sessionCaptcha.isCorrect(usercaptcha))
                {
                    session.removeAttribute("simpleCaptcha");
                    throw new ValidationException(translate(user, "Wrong security code! You may try again"));
                }
                session.removeAttribute("simpleCaptcha");

            }

            int i;
            String loginFieldName = "ID";
            String passwordFieldName = "Password";
            // When formdata is present, its decoded text holds the names of the id and password
            // parameters, separated by ';'. Without it, the plain ID and Password parameters are
            // read.
            String formdata = getRequestValue(request, "formdata");
            if (isNotBlank(formdata))
            {
                String[] splitted = decodeFormData(formdata).split(";");
                loginFieldName = splitted[0];
                passwordFieldName = splitted[1];
            }

            // A missing or non-numeric id parses to 0 and is rejected below, before any query
            // runs.
            int iUserID = parseIntOrZero(trimValue(getRequestValue(request, loginFieldName)));
            String password = cleanValue(getRequestValue(request, passwordFieldName));
            if (password == null)
            {
                password = "";
            }

            if (iUserID == 0 || password.isEmpty())
            {
                throw new ValidationException(iUserID + " " + translate(user, "Unknown or Password Invalid"));
            }

            user.companyId = getRequestValue(request, "bid");
            if (user.companyId.isEmpty())
            {
                throw new ValidationException("Illegal Access");
            }
            // strip a leading '-' marker from the company id
            if (user.companyId.charAt(0) == '-')
            {
                user.companyId = user.companyId.substring(1);
            }

            // A dname parameter overrides the database. Without one, the stored name is kept, and
            // only an empty name falls back to the request's default database. reloadSettings
            // follows each change so the configuration matches the chosen database.
            String db = getRequestValue(request, "dname");
            if (isNotBlank(db))
            {
                user.dbName = db;
                user.reloadSettings();
            }
            if (user.dbName.isEmpty())
            {
                user.dbName = getDefaultDatabase(request);
                user.reloadSettings();
            }

            // failed passwords are also counted on the account: a new session must still give the captcha
            QueryResult failed = conn.query("SELECT `FailedLogins` from `users_pw` where `UID`=?", String.valueOf(iUserID));
            // For example, the account has FailedLogins 3 and this session's counter is 1. The
            // session counter is set to 3 and the request fails, and the catch block raises it to
            // 4. The next attempt from this session then meets the captcha check above. The check
            // is skipped once the session counter exceeds 2, because the captcha has then been
            // answered.
            if (failed.first() && failed.getInt("FailedLogins") > 2 && (session.getAttribute("loginrepeated") == null || parseIntOrZero(session.getAttribute("loginrepeated").toString()) <= 2))
            {
                session.setAttribute("loginrepeated", failed.getInt("FailedLogins"));
                throw new ValidationException(translate(user, "After entering User-ID and Password,please enter the codes specified by the image in the box below it"));
            }

            // The query matches the id and a hash computed in SQL: SHA-256 of the SHA-1 hex of the
            // password joined with the row's Sa column. No row means a wrong id or a wrong
            // password, and the two are not told apart. UsingDefaultPassword is 1 when the stored
            // hash equals the fixed constant.
            QueryResult rs = conn.query("SELECT `UID`,`twofa`,`twofa_token`,(`Password`='f4188e779e0ae182e2f38f0175f28609b9b8b6611c33ef201c24f250477b285b') as `UsingDefaultPassword` from `users_pw` where `UID`=" + iUserID + "  and `Password`=sha2(concat( sha1('" + escapeSql(password) + "'),`Sa`),256) ");
            if (!rs.first())
            {
                // The failure is recorded on the user object. The account counter that the check
                // above reads is raised, and the attempt is logged before the exception ends the
                // request.
                user.setUserIdFailed(iUserID);
                user.setAttempts(0);
                conn.executeUpdate("update `users_pw` set `FailedLogins`=`FailedLogins`+1 where `UID`=?", String.valueOf(iUserID));
                logActivity(request, user, conn, formatLogMessage(user, "Failed login attempt"));
                throw new ValidationException(translate(user, "Given ID is unknown or password is invalid"));
            }

            // a new session id on login: the session row and the next requests use it
            request.setAttribute("SessionID", request.changeSessionId());
            // changeSessionId throws when the request has no session; the getSession(true) call at
            // the start has created one.
            user.sessionId = getSessionId(request);
            i = 0;

            // In hosted mode, ids listed in api_access or storefront_config may not log in here. i
            // becomes the count of active api_access rows plus all storefront_config rows, and
            // each of these takes one seat of the user limit below.
            if (ApplicationHelper.hostedMode)
            {
                QueryResult check = conn.query("SELECT `uid` from `api_access` where `uid`=" + iUserID);
                if (check.next())
                {
                    throw new ValidationException(translate(user, "Given ID is not allowed to login"));
                }
                check = conn.query("SELECT `s_UserID` from `storefront_config` where `s_UserID`=" + iUserID);
                if (check.next())
                {
                    throw new ValidationException(translate(user, "Given ID is not allowed to login"));
                }

                //check license limit
                check = conn.query("SELECT count(*) as `c` from `api_access` where `status`=1");
                check.next();
                i += check.getInt("c");

                check = conn.query("SELECT count(*) as `c` from `storefront_config` ");
                check.next();
                i += check.getInt("c");
                check.release();

            }

            user.twoFactorLevel = rs.getInt("twofa");
            user.twoFactorToken = rs.getString("twofa_token");
            user.usingDefaultPassword = rs.getBoolean("UsingDefaultPassword");
            // The plain password is kept on the user object only when it is not the default one.
            if (!user.usingDefaultPassword)
            {
                user.password = password;
            }

            // A maxallowedusers value of 0 or less turns the seat limit off. Otherwise the query
            // counts other distinct users active within the timeout, leaving out this user and
            // this session. For example, a limit of 10 with i = 3 leaves 7 seats. With 7 other
            // users online, 7 >= 7 rejects the login; with 6, it passes.
            int maxUsers = user.config.getInt("maxallowedusers");
            if (maxUsers > 0)
            {
                rs = conn.query(
                        "select count(DISTINCT `UID`) as `data` from  "
                        + " `session` "
                        + " where "
                        + " `SessionID`!='" + getSessionId(request) + "' and "
                        + " `UID`!='" + iUserID + "' and"
                        + " `LastUpdated` > SUBTIME(UTC_TIMESTAMP(),'00:" + user.getTimeoutMinutes() + ":00') ");
                if (rs.first() && rs.getInt("data") >= maxUsers - i)
                {
                    throw new ValidationException(translate(user, "The allowed maximum number of System Users online at the same time") + ": " + maxUsers + ", " + translate(user, "has been reached. Your session could not be created!"));
                }
            }

            // This loads the account into user; the restriction checks below read its fields, so
            // they must come after this call.
            loadUserAccount(conn, user, iUserID);
            // User id 1 skips the time, IP and device restrictions. Other users face them only
            // when TimeRestrictedAccess is 1.
            if (user.getUserId() != 1)
            {
                if (user.getIntSetting("TimeRestrictedAccess") == 1)
                {
                    if (user.timeStart == 0 || user.timeEnd == 0)
                    {
                        throw new ValidationException(translate(user, "You can only use the system around") + " " + formatTimeOfDay(user.timezone, user.getStartTime()) + " and " + formatTimeOfDay(user.timezone, user.getEndTime()) + ". " + translate(user, "On specified days"));
                    }
                    //check ip access
                    if (isNotBlank(user.allowedIps))
                    {
                        boolean found = false;
                        String currentIP = request.getRemoteAddr();

                        for (String s1 : user.allowedIps.split(","))
                        {
                            if (s1.contains("/"))
                            {
                                if (new SubnetUtils(s1).getInfo().isInRange(currentIP))
                                {
                                    found = true;
                                    break;
                                }
                            }
                            else
                            {
                                if (s1.equals(currentIP))
                                {
                                    found = true;
                                    break;
                                }
                            }
                        }
                        if (!found)
                        {
                            logActivity(request, user, conn, formatLogMessage(user, "Login attempt from a non-registered IP: " + currentIP));
                            throw new ValidationException(translate(user, "Login attempt from a non-registered IP"));
                        }
                    }
                    //check device access
                    if (isNotBlank(user.allowedDevices))
                    {
                        boolean found = false;
                        String shortCurrentDevice = user.companyId + "-" + user.dbName;
                        // Removes the text after the first ':' of the part after the first '-'.
                        // For example, company abc and database db1:x give abc-db1:x, which
                        // becomes abc-db1:. Both values need a '-' followed by a ':'; otherwise
                        // the split throws and the catch block treats the attempt as failed.
                        String shortCurrentDevice1 = shortCurrentDevice.replace(shortCurrentDevice.split("-")[1].split(":")[1], "");
                        for (String s1 : user.allowedDevices.split(","))
                        {
                            // Allowed entries are cut the same way and compared ignoring case, so
                            // only the company and the database text up to ':' must match.
                            String shortAllowedDevice = s1.replace(s1.split("-")[1].split(":")[1], "");
                            if (shortAllowedDevice.equalsIgnoreCase(shortCurrentDevice1))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            logActivity(request, user, conn, formatLogMessage(user, "Login attempt from a non-registered device/browser: " + shortCurrentDevice));
                            throw new ValidationException(translate(user, "Login attempt from a non-registered device/browser"));
                        }
                    }
                }
            }
            if (ApplicationHelper.hostedMode)
            {
                // Client-sent location fields are used first. Failing those, relogin_geoid points
                // to a stored record; otherwise the address is looked up, except for the IPv4 and
                // IPv6 loopback addresses.
                String ipLocation = ApplicationHelper.getStringParam(request, "locip");
                if (isNotBlank(ipLocation))
                {
                    String city_region = ApplicationHelper.getStringParam(request, "cityregionip");
                    String isp = ApplicationHelper.getStringParam(request, "ispip");
                    storeGeoLocation(conn, user, request.getRemoteAddr(), ipLocation, city_region, isp);
                }
                else
                {
                    // i is reused here for the geo id; its seat count is not needed after the
                    // limit check.
                    i = getRequestInt(request, "relogin_geoid");
                    if (i > 0)
                    {
                        loadGeoLocation(conn, user, i);
                    }
                    else
                    {
                        if (!(request.getRemoteAddr().equals("127.0.0.1") || request.getRemoteAddr().equals("0:0:0:0:0:0:0:1")))
                        {
                            storeIpGeoLocation(conn, user, request.getRemoteAddr());
                        }
                    }
                }

            }

            // Another row of this user counts as a live duplicate only if both its session id and
            // browser id differ and it was updated within the timeout. A row from the same browser
            // is replaced without asking. The newest duplicate supplies the IP, device and time
            // shown in the message.
            String browserId = getBrowserId(request, user);
            rs = conn.query("select * from  "
                    + " `session` "
                    + " where "
                    + " `UID`='" + iUserID + "' and `SessionID`!='" + getSessionId(request) + "' and `BrowserID`!='" + browserId + "'  and `LastUpdated` > DATE_SUB(UTC_TIMESTAMP(), INTERVAL " + user.getTimeoutMinutes() + " MINUTE) order by `LastUpdated` desc  ");
            if (rs.first())
            {
                showInchageInfo = true;
                // Sending IgnoreSession passes this check, and the delete below then removes the
                // other session.
                if (!isNotBlank(getRequestValue(request, "IgnoreSession")))
                {
                    throw new ValidationException(iUserID + " " + translate(user, "is already signed-in from")
                            + " <br/>IP: " + rs.getString("IP")
                            + " <br/>Device: " + rs.getString("Browser")
                            + " <br/>" + translate(user, "Last time accessed") + ": "
                            + formatDateTime(user.timezone, rs.getString("LastUpdated")));

                }
            }
            //delete other sessions with same user id or session id
            conn.update("delete from  "
                    + " `session` "
                    + " where "
                    + " `UID`='" + iUserID + "'"
                    + " OR `SessionID`='" + getSessionId(request) + "'  ");

            //  create user session
            conn.update("INSERT INTO `session` (`SessionID` ,`LID`,`UID`,`IP`,`BrowserID`,`Browser` ,`LastUpdated`) VALUES ('" + getSessionId(request) + "','" + user.getLoginId() + "', '" + user.getUserId() + "','" + request.getRemoteAddr() + "','" + browserId + "','" + escapeSql(user.dbName) + "',UTC_TIMESTAMP())");

            // The CSRF field name is 5 random characters between underscores, and the value is 20
            // random characters. Both are new at each login and reach the page through the scripts
            // below.
            String rnd = ApplicationHelper.randomString(5);
            user.csrfKey = "_" + rnd + "_";
            user.csrfToken = ApplicationHelper.randomString(20);

            logActivity(request, user, conn, formatLogMessage(user, "Logged In"));
            ApplicationHelper.saveGlobalSession(user, conn);
            // Both failure counters are cleared, so neither this session nor this account asks for
            // the captcha any longer.
            session.removeAttribute("loginrepeated");
            conn.executeUpdate("update `users_pw` set `FailedLogins`=0 where `UID`=?", String.valueOf(iUserID));

            loadCompanyData(conn, user);

            if (getIntParam(request, "smallscreen") == 1)
            {
                user.smallScreen = true;
            }

            if (!user.hasPrivilege(499) || user.usingDefaultPassword || user.isAdmin || user.smallScreen)
            {
                user.forceRefresh = true;
            }

            // This script updates the page that is already open. With two-factor enabled, the top
            // window goes to User_2fa.jsp. Otherwise the lock screen is removed, and the page goes
            // to home.jsp if its uid or lid differ from the new login. Each csrfcontrol input and
            // the pU token fields then get the new key and token. A script error also falls back
            // to home.jsp.
            if (origin.equalsIgnoreCase("-1"))
            {
                String redirectTo = "";
                setHtmlHeaders(response);
                setNoCacheHeaders(response);

                PrintWriter out = response.getWriter();

                writeLine(out, "<script type=\"text/javascript\">");

                if (user.twoFactorLevel > 0)
                {
                    user.requires2fa = true;
                    writeLine(out, "pU.canunload=true;parent.top.location='User_2fa.jsp';");
                }
                else
                {
                    writeLine(out, "  try{"
                            + "pU.removeScreenLoginLock();"
                            + "if(pU.intcheck.uid!=" + user.getUserId() + " || pU.intcheck.lid!=" + user.getLoginId() + ") { pU.canunload=true;parent.top.location='home.jsp';}"
                            + "$('input[csrfcontrol]').attr('name','" + user.csrfKey + "').val('" + user.csrfToken + "');"
                            + "pU.ps.csrftokenkey='" + user.csrfKey + "';"
                            + "pU.ps.csrftoken='" + user.csrfToken + "';"
                            + "pU.serverpingresponse='" + user.csrfKey + "=" + user.csrfToken + "';"
                            + (user.isOfflineQueueEnabled() ? "pU.offlinequeexec(false);" : "")
                            + "  }"
                            + " catch(error)"
                            + "  {"
                            + " top.location='home.jsp';"
                            + "  }");
                }
                writeLine(out, "</script>");
            }
            else
            {

                // The default password is checked first, then two-factor, then auto-load
                // parameters, so a default-password user with two-factor keeps requires2fa unset.
                // For example, with no default password, twofa 0 and pending auto-load parameters,
                // the target is home.jsp?_autoloadm=1.
                String redirectTo = "home.jsp";
                if (user.usingDefaultPassword)
                {
                    redirectTo = "User_Cpass.jsp";
                }
                else if (user.twoFactorLevel > 0)
                {
                    user.requires2fa = true;
                    redirectTo = "User_2fa.jsp";
                }
                else if (!user.getAutoLoadParams().isEmpty())
                {
                    redirectTo += "?_autoloadm=1";
                }

                writeLine(response.getWriter(), "<script type=\"text/javascript\"> window.location=\"" + redirectTo + "\"; </script>");
            }

        }
        catch (Exception e)
        {
            if (user.debugMode)
            {
                System.out.println(e.getMessage());
                e.printStackTrace(System.out);
            }
            //repeated attempts counter
            Object repeated = session.getAttribute("loginrepeated");
            int repeatedAttempts = 0;
            if (repeated != null)
            {
                // The attribute is only ever stored as an Integer, both here and at the
                // FailedLogins copy, so the cast holds. Each failure adds one: null or 0 becomes
                // 1, and 3 becomes 4.
                repeatedAttempts = (Integer) repeated;
            }
            if (repeatedAttempts > 0)
            {
                repeatedAttempts++;
            }
            else
            {
                repeatedAttempts = 1;
            }

            session.setAttribute("loginrepeated", repeatedAttempts);
            //end repeated attempts counter
            String params = "&_rl=1";
            // params always begins with &_rl=1, so it is never empty. The redirect is therefore
            // login.jsp?dt=1&_rl=1, optionally followed by &sil=1 and &sfp= with the user id.
            if (showInchageInfo)
            {
                params += "&sil=1";
            }
            if (repeatedAttempts > 2 && hostedMode)
            {
                params += "&sfp=" + user.getUserId();
            }

            if ((origin != null) && (origin.equals("-1")))
            {
                user.setErrorMessage(e.getMessage());
                setHtmlHeaders(response);
                setNoCacheHeaders(response);
                PrintWriter out = response.getWriter();

                // A full redirect is used only from the third failure on, or when a live session
                // was found. Otherwise a warning alert built from the error message is written
                // into the open page.
                if (repeatedAttempts > 2 || showInchageInfo)
                {
                    writeLine(out, "<script type=\"text/javascript\"> pU.canunload=true;window.location=\"login.jsp" + (params.isEmpty() ? "" : "?dt=1" + params) + "\";</script>");
                }
                else
                {
                    StringBuilder sb = new StringBuilder();
                    appendWarningAlert(sb, user);
                    writeLine(out, sb);
                }
            }
            else
            {

                // Requests from the normal form, and those where origin stayed null, store the
                // error and go back to login.jsp.
                user.setErrorMessage(e.getMessage());
                setHtmlHeaders(response);
                setNoCacheHeaders(response);
                writeLine(response.getWriter(), "<script type=\"text/javascript\"> window.location=\"login.jsp" + (params.isEmpty() ? "" : "?dt=1" + params) + "\";</script>");
            }
        }
    }

    // escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(String value)
    {
        // Backslashes are doubled before quotes, so a backslash in the input cannot join with the
        // quote that closes the literal. For example, a'b\ becomes a''b\\.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo()
    {
        return "Execute the user login process";
    }
}
