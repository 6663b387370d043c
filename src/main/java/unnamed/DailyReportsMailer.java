/*
 * Shows a date-range form and, once a start date is posted, emails each eligible user an HTML
 * report built from their chosen gadgets, with a PDF copy attached. renderPage builds the form and
 * calls mailReports, which first loads company settings into the shared UserSession and configures
 * one SmtpMailer. For each user it then loads that user into the same UserSession, binds a session
 * row and HTTP session to them, renders each permitted gadget through invokeServlet and sends.
 * Progress and errors go into the out buffer, which renderPage writes once at the end.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "DailyReportsMailer", urlPatterns = {"/DailyReportsMailer", "/DailyReportsMailer.jsp"})
public class DailyReportsMailer extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession config) {
        StringBuilder out = new StringBuilder();
        String startDate = ApplicationHelper.getParam(request, "startDate");
        String stopDate = ApplicationHelper.getParam(request, "stopDate");
        ApplicationHelper.appendHtml(out, "<h1>" + ApplicationHelper.translate(config, "Daily Reports Mailer") + "</h1>");
        ApplicationHelper.appendHtml(out, "<form  method=\"post\" >");
        // The submitted dates are escaped through htmlAttr and put back into the inputs, so the
        // form shows the range just processed.
        ApplicationHelper.appendHtml(out, "<h3>" + ApplicationHelper.translate(config, "Select Date Range") + ": </h3>"
            + "<h3>" + ApplicationHelper.translate(config, "Start Date") + ": <input type=\"date\"  name=\"startDate\"  value=\"" + htmlAttr(startDate) + "\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\" required /></h3>"
            + "<h3>" + ApplicationHelper.translate(config, "Stop Date") + ": <input type=\"date\"  name=\"stopDate\"  value=\"" + htmlAttr(stopDate) + "\" placeholder=\"YYYY-MM-DD\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  required /></h3>"
            + "<input type=\"submit\"    value=\"PROCESS\" />"
            + "             "
            + "</form>");
        // Only startDate decides whether mailing runs; stopDate is passed on as given, even when
        // blank.
        if (!ApplicationHelper.isBlankValue(startDate)) {
            mailReports(request, response, conn, config, out, startDate, stopDate);
        }
        ApplicationHelper.writeOutput(response.getWriter(), out);
    }

    // Escapes the five HTML-special characters for a quoted attribute: for example a"b<c becomes
    // a&quot;b&lt;c, and all other characters are copied unchanged.
    private static String htmlAttr(String s) {
        if (s == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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

    public void mailReports(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession config, StringBuilder out, String startDate, String stopDate) {
        String output = "";

        // Company info and preferences are loaded before the checks below, because the enable
        // flags and mail settings are read from config.
        QueryResult rs = conn.query(" select * from  `companyinfo` limit 1");
        rs.first();
        config.loadCompanyInfo(rs);
        rs = conn.query("SELECT * FROM `companypref`  limit 1");
        rs.first();
        config.loadCompanyPrefs(rs);
        HttpSession session = null;
        try {
            // Either disabled flag throws a ValidationException, which the catch-all turns into an
            // error line, so no user is processed.
            if (config.getEmailEnabled() == 0) {
                throw new ValidationException("Email sending not enabled");
            }
            if (config.getDailyReportEnabled() == 0) {
                throw new ValidationException("Daily Report sending not enabled");
            }
            SmtpMailer mailer = new SmtpMailer();
            // A positive preset supplies the server settings; otherwise host, port and SSL come
            // from preferences. Credentials and sender are set in both cases.
            if (config.getMailPreset() > 0) {
                mailer.applyPreset(config.getMailPreset());
            } else {
                mailer.setHost(config.getMailHost());
                mailer.setPort(config.getMailPort());
                mailer.setUseSsl(config.getMailSsl() == 1);
                mailer.setUseAuth(true);
            }
            mailer.setUsername(config.getMailUser());
            mailer.setPassword(config.getMailPassword());
            mailer.setFrom(config.getFromName() + "<" + config.getMailUser() + ">");
            mailer.addHeader("X-Mailer", config.productName + " " + config.versionMajor + "." + config.versionMinor);
            boolean connected = mailer.connect();
            // A failed connection aborts the run unless offline use is allowed; in that case the
            // error is logged, each send is still attempted, and failures are reported per user.
            if (!connected) {
                if (!config.offlineAllowed) {
                    throw new ValidationException("No Internet Connection or Mail Server not reachable or Mail Login Credentials invalid<br/>" + mailer.lastError);
                } else {
                    ApplicationHelper.appendHtml(out, "Exception Occured: " + mailer.lastError);
                }
            }
            rs = conn.query("SELECT * FROM `currency` order by `ID` asc ");
            config.loadCurrencies(rs);

            // One buffered response and one gadget list serve every user; each list entry holds
            // ID, MID, Title, XSLT and Contentloader at indexes 0 to 4.
            BufferedResponse br = new BufferedResponse();
            List gadfList = new ArrayList();
            rs = conn.query("SELECT * FROM `" + config.databaseName + "`.`dailyreport_gadg`  order by `ID` ASC  ");
            while (rs.next()) {
                gadfList.add(new String[]{rs.getString("ID"), rs.getString("MID"), rs.getString("Title"), rs.getString("XSLT"), rs.getString("Contentloader")});
            }
            rs.close();
            // Only users with non-empty DailyReportItems, a non-empty ExMail and ":191:" inside
            // Access are selected.
            rs = conn.query(" select  " + SqlBuilder.buildConditions((Map) null) + " and `DailyReportItems` is not null and `DailyReportItems` !='' and `ExMail` is not null and `ExMail` !='' and `Access` like '%:191:%' ");
            while (rs.next()) {
                StringBuilder content = new StringBuilder();
                // Each message begins with the mail stylesheet inlined, since the same HTML is
                // both the mail body and the PDF source.
                ApplicationHelper.appendHtml(content, "<style  type=\"text/css\" >");
                ApplicationHelper.appendCssFile(content, "res/css/mailcontent.css", true, config.basePath);
                ApplicationHelper.appendHtml(content, "</style>");
                ApplicationHelper.appendHtml(out, "<br/><br/>Processing daily reports for user: " + rs.getString("Title") + " " + rs.getString("FirstName") + " " + rs.getString("LastName"));
                // A user with an invalid address is logged and skipped before config or the
                // session is touched for them.
                if (!SmtpMailer.isValidEmail(rs.getString("ExMail"))) {
                    ApplicationHelper.appendHtml(out, "<br>Invalid Email Address: " + rs.getString("ExMail") + " skipping this record... ");
                    continue;
                }
                //load config
                config.clearPendingState();
                // The UID filter makes buildUserSelect return this user's row, which becomes the
                // current user in config; the department and custom user lookups then use ids
                // taken from that user.
                Map m = new HashMap();
                m.put("UID", rs.getString("UID"));
                {
                    QueryResult rs2 = conn.query("SELECT 0  as `UsingDefaultPassword`," + SqlBuilder.buildUserSelect(m));
                    rs2.first();
                    config.setUser(rs2);
                    rs2.close();
                }
                {
                    QueryResult rs2 = conn.query("SELECT * FROM `depts` where `ID`='" + config.getDeptId() + "'");
                    rs2.first();
                    config.setDeptName(rs2.getString("Name"));
                    rs2.close();
                }
                {
                    QueryResult rs2 = conn.query("SELECT * FROM `users_cust` where `ID`='" + config.getUserId() + "'");
                    rs2.first();
                    config.setCustomUser(rs2);
                    rs2.close();
                }
                // The session row for this request's session ID is replaced by one tied to the
                // report user, and config is stored as the session's user while the gadgets
                // render. Both are removed after the send and after the loop.
                conn.execute("delete from  `session`  where  `SessionID`='" + ApplicationHelper.getSessionId(request) + "'  ");
                String browser2 = ApplicationHelper.getBrowserName(request);
                String browserId2 = ApplicationHelper.getBrowserIdFor(request, config);
                conn.execute("INSERT INTO `session` (`SessionID` ,`UID`,`IP`,`BrowserID`,`Browser` ,`LastUpdated`) VALUES ('" + ApplicationHelper.getSessionId(request) + "', '" + config.getUserId() + "','" + request.getRemoteAddr() + "','" + browserId2 + "','" + (browser2) + "',NOW())");
                session = request.getSession(true);
                session.setAttribute("user", config);
                String userRoles = ApplicationHelper.extractIds(":", ",", rs.getString("Access"));
                int rsCount = 0;
                //gadgets to process
                ApplicationHelper.appendHtml(out, "<br/>User Gadget IDs: " + rs.getString("DailyReportItems"));
                for (String[] gadf : (List<String[]>) gadfList) {
                    // A gadget is included only if its ID is listed in DailyReportItems and its
                    // MID passes matchesAccess against the role ids taken from Access.
                    if (ApplicationHelper.containsId(rs.getString("DailyReportItems"), gadf[0]) && ApplicationHelper.matchesAccess(gadf[1], userRoles)) {
                        rsCount++;
                        content.append("<div class='contentpage'>"
                            + "<hr/>"
                            + "<h1 class=\"moduletitle\">" + config.translateTitle(gadf[2].replaceAll("\\\\'", "'")) + "</h1> "
                            + "");
                        // Base parameters request report mode with no UI and no row limit for the
                        // chosen range. Pairs from the loader's own query string are added
                        // afterwards, so a pair with the same name overrides a base value.
                        TreeMap params = new TreeMap();
                        params.put("_noUI", new String[]{"1"});
                        params.put("rpMode", new String[]{"1"});
                        params.put("startDate", new String[]{startDate});
                        params.put("stopDate", new String[]{stopDate});
                        params.put("RowLimit", new String[]{"-1"});
                        try {//load extra parameter info
                            // With no question mark, indexOf gives -1 and the whole string is
                            // parsed. Any exception, such as one from a null loader, is swallowed
                            // and the gadget runs with the base parameters.
                            String params2 = gadf[4].substring(gadf[4].indexOf("?") + 1);//query string of the content loader
                            if (params2 != null && !params2.isEmpty()) {
                                String[] pairs = params2.split("&");
                                for (String pair : pairs) {
                                    // The limit of 2 keeps later equals signs in the value: a=b=c
                                    // gives name a and value b=c, while a bare flag gets an empty
                                    // value.
                                    String[] nv = pair.split("=", 2);
                                    params.put(nv[0], new String[]{nv.length > 1 ? nv[1] : ""});
                                }
                            }
                        } catch (Exception e) {

                        }
                        invokeServlet(new InternalRequest(request, params), br, conn, config, gadf[4], null);
                        // The buffer is shared, so it is cleared after each read; otherwise the
                        // next gadget would repeat this output.
                        content.append(br.getOutput());
                        br.clearOutput();
                        content.append("</div>");
                    }
                }
                mailer.setTo(rs.getString("ExMail"));
                mailer.setSubject("Daily Reports from " + startDate + " to " + stopDate);
                mailer.setHtmlContent(content.toString());
                // Each date has every character other than letters, digits and hyphen replaced by
                // an underscore, so a/b becomes a_b, and a null date appears as the text null. The
                // user id, company code and a random number up to 1000000 make names differ
                // between users and runs.
                String pdfPath = ApplicationHelper.resolvePath(config.basePath, "tmp/") + "/" + "Daily_Reports_from_" + String.valueOf(startDate).replaceAll("[^0-9A-Za-z-]", "_") + "_to_" + String.valueOf(stopDate).replaceAll("[^0-9A-Za-z-]", "_") + "_" + config.getUserId() + config.getCompanyCode() + "_" + Math.round(Math.random() * 1000000) + ".pdf";
                // The PDF is attached only if rendering succeeds; the mail is sent either way.
                if (ApplicationHelper.renderPdf(content, pdfPath, ApplicationHelper.getRenderOptions(request))) {
                    mailer.addAttachment(pdfPath);
                }
                boolean sent = mailer.sendMail();
                if (!sent) {
                    ApplicationHelper.appendHtml(out, "<br> Error:" + mailer.lastError);
                }
                // The mailer is reused for the next user, so it is reset here. The temporary PDF
                // is then deleted, and a failed delete is ignored.
                mailer.reset();
                if (pdfPath != null && !pdfPath.isEmpty()) {
                    try {
                        File file = new File(pdfPath);
                        file.delete();
                    } catch (Exception e) {

                    }
                }
                // Removes this request's session row and any row idle longer than the timeout;
                // with a timeout of 30, rows last updated over 30 minutes ago go.
                conn.execute("delete from  `session` "
                    + " where  `SessionID`='" + ApplicationHelper.getSessionId(request) + "'"
                    + "    or `LastUpdated` < DATE_SUB(NOW(), INTERVAL " + config.getSessionTimeout() + " MINUTE)");
            }
            ApplicationHelper.appendHtml(out, "<br/><p>" + ApplicationHelper.translate(config, "Finished Processing and Sending of todays reports") + "</p>");
        } catch (Exception e) {//catch all
            ApplicationHelper.appendHtml(out, "<div class='error'>" + e.getMessage() + "</div>");
        }
        // Runs after the catch, so the session bound to the last user is cleared and invalidated
        // even after a failure. It stays null if no user reached the session step.
        if (session != null) {
            session.removeAttribute("user");
            session.removeAttribute("conn");
            session.removeAttribute("config");
            session.invalidate();
        }
    }

    @Override
    public String getServletInfo() {

        return "About Page for the applcation";
    }
}
