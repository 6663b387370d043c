/*
 * Shows an SMS compose form and handles its submission, choosing a branch by the rpMode request
 * value. The form branch draws the page only when the SMSEnabled and SMSAPIURL settings allow it.
 * It emits the recipient and message fields, a schedule section and a character-counting script,
 * and the form posts back with rpMode 4. Modes 4 and 5 resolve To in one of two ways: a keyword
 * selects phone numbers from customers, walk-in customers, users or staff, or To is read as a
 * typed list. The message is then either sent at once or stored as a row in smsschedules. Every
 * branch writes into one reply buffer, which is passed to renderPage together with the final mode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both URL patterns reach this servlet, and the generated form posts to User_SMS.jsp, so a
 * submitted form comes back to the same renderPage.
 */
@WebServlet(name = "User_SMS", urlPatterns = {"/User_SMS", "/User_SMS.jsp"})
public class UserSmsServlet extends ApplicationServlet {

    // Access checks run first, then a single switch on rpMode fills reply. Whichever branch ran,
    // reply and the mode go to ApplicationHelper.renderPage once at the end; in test mode that
    // mode is changed to 5 first.
    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db,
            final UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        // The code list names every privilege the recipient branches use. Each branch then calls a
        // narrower check for its own audience before it queries: 211,214 for customers, 215 for
        // walk-in, 217 for users and 219 for staff.
        ApplicationHelper.checkModulePrivilege(request, session, db, "211,212,214,215,217,219", true);
        ApplicationHelper.getScriptName(request);
        final String redirect = "";
        final StringBuilder reply = new StringBuilder();
        // Modes 1 to 3 add nothing to reply, 4 and 5 process a submitted form, and any other value
        // draws the form.
        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");
        // Any non-empty debug parameter turns on test mode. Request verification is skipped,
        // sending always takes the immediate path with the test flag set, no sent record or
        // activity log is written, and the page is rendered with mode 5.
        final boolean testmode = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "debug"));
        String message;
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
            break;
            case 4:
            case 5:
                try {
                    if (!testmode) {
                        // Skipped in test mode; anything this throws is caught below like the
                        // validation errors and becomes the session error.
                        ApplicationHelper.verifyRequest(request, db, session);
                    }
                    final String TO = ApplicationHelper.getParamOrEmpty(request, "To");
                    final String To = TO;
                    final String from = session.getSetting("SMSSender");
                    // A non-empty SMSSender setting is used as is. Only when it is empty is the
                    // user's phone used, with spaces removed before truncate(…, 0, 11); for
                    // example "080 1234 5678" becomes "08012345678" before truncation.
                    final String Sender = (from.isEmpty())
                            ? ApplicationHelper.truncate(session.getPhone().replace(" ", ""), 0, 11) : from;

                    message = ApplicationHelper.normalizeMessage(ApplicationHelper.getRawParam(request, "body"));
                    // Whichever branch fills it, numbers ends as one comma-separated string. An
                    // immediate send splits it on commas, while a schedule stores it whole in the
                    // To column.
                    String numbers = "";
                    // SELECTEDCUSTOMERS needs IDS. ALLCUSTOMERS and ALLCUSTOMERSGLOBALLY use IDS
                    // only as an extra ID filter when one was posted.
                    if (ApplicationHelper.isEqual(TO, "ALLCUSTOMERSGLOBALLY") || ApplicationHelper.isEqual(TO, "ALLCUSTOMERS")
                            || ApplicationHelper.isEqual(TO, "SELECTEDCUSTOMERS")) {
                        ApplicationHelper.checkModulePrivilege(request, session, db, "211,214", true);
                        final String IDS = ApplicationHelper.getParamOrEmpty(request, "IDS");
                        // Only the SELECTED keyword demands IDS; for the ALL keywords an empty IDS
                        // just means no ID filter is added.
                        if (ApplicationHelper.isEqual(TO, "SELECTEDCUSTOMERS") && ApplicationHelper.isEmpty(IDS)) {
                            throw new ValidationException("No records was specified");
                        }
                        // IDs go unquoted into the query, so only digits, commas and spaces are accepted
                        if (ApplicationHelper.hasValue(IDS) && !IDS.matches("[0-9,\\s]+")) {
                            throw new ValidationException("Invalid records specified");
                        }
                        // Customers without CanReceiveSMS=1 are always left out, and distinct
                        // drops repeated numbers before the loop sees them.
                        String SQL = "select distinct `MobileNumber` from `customers` where `CanReceiveSMS`=1";
                        if (ApplicationHelper.hasValue(IDS)) {
                            SQL += " and `ID` in (" + IDS + ")";
                        }
                        // ALLCUSTOMERS is always limited to the session's location, and
                        // ALLCUSTOMERSGLOBALLY only when the user lacks privilege 211.
                        // SELECTEDCUSTOMERS is never limited, so picked IDs from other locations
                        // stay in the list.
                        if (ApplicationHelper.isEqual(TO, "ALLCUSTOMERS") || (ApplicationHelper.isEqual(TO, "ALLCUSTOMERSGLOBALLY")
                                && !session.hasPrivilege(211))) {
                            SQL += " and `LocationID`=" + session.getLocationId();
                        }
                        final QueryResult rs = db.query(SQL);
                        // Blank numbers are skipped, and the first non-blank one starts the list
                        // without a leading comma. Rows "0801", "" and "0802" give "0801,0802",
                        // which compactList then processes.
                        while (rs.next()) {
                            if (ApplicationHelper.isEmpty(rs.getString("MobileNumber"))) {
                                continue;
                            }
                            if (numbers.isEmpty()) {
                                numbers = rs.getString("MobileNumber");
                                continue;
                            }
                            numbers += ',' + rs.getString("MobileNumber");
                        }
                        rs.close();
                        numbers = ApplicationHelper.compactList(numbers, ',');
                    } else if (ApplicationHelper.isEqual(TO, "ALLWALKIN")
                            || ApplicationHelper.isEqual(TO, "SELECTED-WALKIN-CUSTOMERS")) {
                        // Walk-in recipients are checked with checkPrivilege and code 215, where
                        // the customer branch above uses checkModulePrivilege.
                        ApplicationHelper.checkPrivilege(request, session, db, "215", true);
                        final String IDS = ApplicationHelper.getParamOrEmpty(request, "IDS");
                        if (ApplicationHelper.isEqual(TO, "SELECTED-WALKIN-CUSTOMERS") && ApplicationHelper.isEmpty(IDS)) {
                            throw new ValidationException("No records was specified");
                        }
                        if (ApplicationHelper.hasValue(IDS) && !IDS.matches("[0-9,\\s]+")) {
                            throw new ValidationException("Invalid records specified");
                        }
                        numbers = "";
                        // Walk-in numbers come from the Mobile column of customers1 with no opt-in
                        // filter. The always-true "where 1" lets every later clause start with "
                        // and".
                        String SQL = "select distinct `Mobile` from `customers1` where 1 ";
                        if (ApplicationHelper.hasValue(IDS)) {
                            SQL += " and `ID` in (" + IDS + ")";
                        }
                        // A location filter applies only to ALLWALKIN and only when the
                        // CustomerAttachedToLocation setting is 1; selected walk-in IDs are never
                        // limited by location.
                        if (ApplicationHelper.isEqual(TO, "ALLWALKIN")
                                && session.getIntSetting("CustomerAttachedToLocation") == 1) {
                            SQL += " and `LocationID`=" + session.getLocationId();
                        }
                        final QueryResult rs = db.query(SQL);
                        while (rs.next()) {
                            if (ApplicationHelper.isEmpty(rs.getString("Mobile"))) {
                                continue;
                            }
                            if (numbers.isEmpty()) {
                                numbers = rs.getString("Mobile");
                                continue;
                            }
                            numbers += ',' + rs.getString("Mobile");
                        }
                        rs.close();
                        numbers = ApplicationHelper.compactList(numbers, ',');
                    } else if (ApplicationHelper.isEqual(TO, "ALLUSERS") || ApplicationHelper.isEqual(TO, "SELECTEDUSERS")) {
                        ApplicationHelper.checkPrivilege(request, session, db, "217", true);
                        final String IDS = ApplicationHelper.getParamOrEmpty(request, "IDS");
                        if (ApplicationHelper.isEqual(TO, "SELECTEDUSERS") && ApplicationHelper.isEmpty(IDS)) {
                            throw new ValidationException("No records was specified");
                        }
                        if (ApplicationHelper.hasValue(IDS) && !IDS.matches("[0-9,\\s]+")) {
                            throw new ValidationException("Invalid records specified");
                        }
                        // Here IDS holds user IDs matched against users.UID, while the phone
                        // number is read from staff through users.StaffID. Only users with
                        // Enabled=1 count, and the parenthesis added after the optional filter
                        // closes the subquery.
                        String SQL = "select distinct `MobileNumber` from `staff` where `ID` in ( select `StaffID` from `users` where `Enabled`=1";
                        if (ApplicationHelper.hasValue(IDS)) {
                            SQL += " and `UID` in (" + IDS + ")";
                        }
                        SQL += ")";
                        final QueryResult rs = db.query(SQL);
                        while (rs.next()) {
                            if (ApplicationHelper.isEmpty(rs.getString("MobileNumber"))) {
                                continue;
                            }
                            if (numbers.isEmpty()) {
                                numbers = rs.getString("MobileNumber");
                                continue;
                            }
                            numbers += ',' + rs.getString("MobileNumber");
                        }
                        rs.close();
                        numbers = ApplicationHelper.compactList(numbers, ',');
                    } else if (ApplicationHelper.isEqual(TO, "ALLSTAFF") || ApplicationHelper.isEqual(TO, "SELECTEDSTAFF")) {
                        ApplicationHelper.checkPrivilege(request, session, db, "219", true);
                        final String IDS = ApplicationHelper.getParamOrEmpty(request, "IDS");
                        if (ApplicationHelper.isEqual(TO, "SELECTEDSTAFF") && ApplicationHelper.isEmpty(IDS)) {
                            throw new ValidationException("No records was specified");
                        }
                        if (ApplicationHelper.hasValue(IDS) && !IDS.matches("[0-9,\\s]+")) {
                            throw new ValidationException("Invalid records specified");
                        }
                        // Staff are picked directly by staff ID, and only rows with Status=1 are
                        // used; no location filter applies.
                        String SQL = "select distinct `MobileNumber` from `staff` where `Status`=1 ";
                        if (ApplicationHelper.hasValue(IDS)) {
                            SQL += " and `ID` in (" + IDS + ")";
                        }
                        final QueryResult rs = db.query(SQL);
                        while (rs.next()) {
                            if (ApplicationHelper.isEmpty(rs.getString("MobileNumber"))) {
                                continue;
                            }
                            if (numbers.isEmpty()) {
                                numbers = rs.getString("MobileNumber");
                                continue;
                            }
                            numbers += ',' + rs.getString("MobileNumber");
                        }
                        rs.close();
                        numbers = ApplicationHelper.compactList(numbers, ',');
                    } else {
                        // Any other To value is treated as typed numbers. Newlines become commas
                        // and ",," is collapsed twice, so "a\n\n\nb" turns into "a,,,b", then
                        // "a,,b", then "a,b" before cleanList.
                        numbers = ApplicationHelper.cleanList(To.replace('\n', ',').replace(",,", ",").replace(",,", ","), ',');
                    }

                    // This check runs after recipient resolution, so a keyword whose rows have no
                    // numbers fails here just like an empty To field. The message is checked only
                    // after that database work.
                    if (ApplicationHelper.isEmpty(numbers)) {
                        throw new ValidationException("Mobile Numbers not provided");
                    }
                    if (ApplicationHelper.isEmpty(message)) {
                        throw new ValidationException("Message Body not provided");
                    }
                    int Scheduled = ApplicationHelper.getIntParam(request, "scheduled");
                    String sqlValue;
                    // These hold SQL text, not values. The word NULL is spliced into the insert
                    // unchanged, so a one-time schedule stores NULL in every frequency column, and
                    // a frequency schedule stores NULL in ScheduleDateTime.
                    String Mintext = "NULL";
                    String Hourtext = "NULL";
                    String Daytext = "NULL";
                    String Weekdaytext = "NULL";
                    String Monthtext = "NULL";
                    String sch = "NULL";
                    // Sending is immediate when scheduled is 0, when the debug parameter is set or
                    // when SMSScheduleEnabled is 0, so a posted schedule choice is ignored in those
                    // cases. Any scheduled value other than 0 or 1, including 2, takes the frequency
                    // branch.
                    if (Scheduled == 0 || testmode || session.getIntSetting("SMSScheduleEnabled") == 0) {
                        // sendSms gets the split list, the resolved sender, the message, true and
                        // the test flag, and it writes into reply. A false result becomes the
                        // connection error below, which ends up as the session error.
                        if (ApplicationHelper.sendSms(session, numbers.split(","), Sender, message, true, testmode, reply)) {
                            if (!testmode) {
                                ApplicationHelper.recordSmsSent(request, db, session);
                                session.logMessage("SMS sent");
                                // The log uses the raw To text, so a keyword audience is logged
                                // as, e.g., "sent SMS to ALLCUSTOMERS", not as the numbers it
                                // expanded to.
                                ApplicationHelper.logActivity(request, session, db,
                                        ApplicationHelper.translateTerm(session, "sent") + " " + ApplicationHelper.translateTerm(session, "SMS")
                                        + " " + ApplicationHelper.translateTerm(session, "to") + " " + To);
                            }
                        } else {
                            throw new ValidationException("Error Sending SMS! Please ensure your Internet Connection or SMS Server is reachable"
                                    + " and  SMS Login Credentials valid");
                        }
                    } else if (Scheduled == 1) {
                        final String Description = ApplicationHelper.getParamOrEmpty(request, "ST_Description");
                        // A one-time schedule needs a date-time; an empty one stops before any
                        // insert.
                        final String SD = ApplicationHelper.getDateTimeParam(request, session, "ScheduleDateTime");
                        if (ApplicationHelper.isEmpty(SD)) {
                            throw new ValidationException("Schedule Date/Time not specified");
                        }
                        // The date-time is wrapped in a TimeStamp() call inside the SQL text,
                        // while Min, Hou, Day, WeD and Mon keep their literal NULL.
                        sch = " TimeStamp('" + SD + "') ";
                        db.execute("insert into `smsschedules` set"
                                + "  `ID`=null" + "  ,`UserID`=" + session.getUserId() + "  ,`Description`='" + ApplicationHelper.sanitize(Description) + "'"
                                + "  ,`ScheduleDateTime`=" + sch + "  ,`Min`=" + Mintext + "  ,`Hou`=" + Hourtext + "  ,`Day`="
                                + Daytext + "  ,`WeD`=" + Weekdaytext + "  ,`Mon`=" + Monthtext + "  ,`To`='" + ApplicationHelper.sanitize(numbers) + "'"
                                + "  ,`Message`='" + ApplicationHelper.sanitize(message) + "'");

                        // No test-mode check is needed here, because test mode always takes the
                        // immediate branch above.
                        ApplicationHelper.recordSmsSent(request, db, session);
                        session.logMessage("SMS Scheduled");
                    } else {
                        // The five multi-selects (Minute, Hour, Day, Weekday and Month) are each
                        // joined with commas and sanitized, then turned into a quoted SQL string
                        // by the same three-way rule.
                        final String Description = ApplicationHelper.getParamOrEmpty(request, "SF_Description");
                        String mins = ApplicationHelper.sanitize(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "Minute[]")));
                        sqlValue = "";

                        // No selection becomes '*', and a lone * or a list without * is kept as
                        // posted. A list mixing * with values drops each "*,". For example, Hour *
                        // plus 0,12 joins to "*,0,12" and is stored as '0,12'.
                        if (ApplicationHelper.isEmpty(mins)) {
                            sqlValue = "'*'";
                        } else if (mins.equals("*") || !mins.contains("*")) {
                            sqlValue = "'" + mins + "'";
                        } else {
                            sqlValue = "'" + mins.replace("*,", "") + "'";
                        }
                        // The Minute select offers no * option, so Minute becomes '*' only when
                        // nothing was picked.
                        Mintext = sqlValue;
                        sqlValue = "";
                        mins = ApplicationHelper.sanitize(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "Hour[]")));
                        if (ApplicationHelper.isEmpty(mins)) {
                            sqlValue = "'*'";
                        } else if (mins.equals("*") || !mins.contains("*")) {
                            sqlValue = "'" + mins + "'";
                        } else {
                            sqlValue = "'" + mins.replace("*,", "") + "'";
                        }
                        Hourtext = sqlValue;
                        sqlValue = "";
                        mins = ApplicationHelper.sanitize(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "Day[]")));
                        if (ApplicationHelper.isEmpty(mins)) {
                            sqlValue = "'*'";
                        } else if (mins.equals("*") || !mins.contains("*")) {
                            sqlValue = "'" + mins + "'";
                        } else {
                            sqlValue = "'" + mins.replace("*,", "") + "'";
                        }
                        Daytext = sqlValue;
                        sqlValue = "";
                        mins = ApplicationHelper.sanitize(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "Weekday[]")));
                        if (ApplicationHelper.isEmpty(mins)) {
                            sqlValue = "'*'";
                        } else if (mins.equals("*") || !mins.contains("*")) {
                            sqlValue = "'" + mins + "'";
                        } else {
                            sqlValue = "'" + mins.replace("*,", "") + "'";
                        }
                        Weekdaytext = sqlValue;
                        sqlValue = "";
                        mins = ApplicationHelper.sanitize(ApplicationHelper.joinValues(",", ApplicationHelper.getParamValues(request, "Month[]")));
                        if (ApplicationHelper.isEmpty(mins)) {
                            sqlValue = "'*'";
                        } else if (mins.equals("*") || !mins.contains("*")) {
                            sqlValue = "'" + mins + "'";
                        } else {
                            sqlValue = "'" + mins.replace("*,", "") + "'";
                        }
                        Monthtext = sqlValue;
                        // Same insert as the one-time branch, but sch is still the literal NULL
                        // here, and the five frequency columns carry the quoted strings built
                        // above.
                        db.execute("insert into `smsschedules` set"
                                + "  `ID`=null" + "  ,`UserID`=" + session.getUserId() + "  ,`Description`='" + ApplicationHelper.sanitize(Description) + "'"
                                + "  ,`ScheduleDateTime`=" + sch + "  ,`Min`=" + Mintext + "  ,`Hou`=" + Hourtext + "  ,`Day`="
                                + Daytext + "  ,`WeD`=" + Weekdaytext + "  ,`Mon`=" + Monthtext + "  ,`To`='" + ApplicationHelper.sanitize(numbers) + "'"
                                + "  ,`Message`='" + ApplicationHelper.sanitize(message) + "'");
                        ApplicationHelper.recordSmsSent(request, db, session);
                        session.logMessage("SMS Scheduled");
                    }
                } catch (final SQLException e) {
                    ApplicationHelper.logSqlError(db.getConnection(), e, session, getServletInfo());
                } catch (final Exception e) {
                    session.setError(e.getMessage());
                }
                // Called after success and after either catch, always with a null third argument.
                ApplicationHelper.appendReply(reply, session, null);
                break;
            default:
                // The form is drawn only when SMSEnabled is not 0 and SMSAPIURL is non-empty;
                // otherwise the reply holds only the error path.
                if (session.getIntSetting("SMSEnabled") == 0) {
                    session.setError("SMS sending not enabled");
                } else if (session.getSetting("SMSAPIURL").isEmpty()) {
                    session.setError("SMS API not PROVIDED");
                } else {
                    // fid prefixes every element id and the pU.ps.<fid> script object. Ids such as
                    // <fid>Message, <fid>remch and <fid>schedulediv tie the markup to the script
                    // at the end.
                    final String fid = ApplicationHelper.getScriptName(request);
                    ApplicationHelper.appendHtml(reply, ""
                            + ((ApplicationHelper.hideInternetWarning) ? "" : ("<p  class=\"redcolor center\">"
                            + ApplicationHelper.translate(session, "Ensure your Server is connected to the internet  before sending sms ")
                            + "</p>"))
                    );
                    // The form posts rpMode 4 back to this servlet, and onpostformreset names the
                    // resetform function defined in the script below.
                    ApplicationHelper.appendFormStart(reply, session, fid, new String[]{
                        "rpMode", "4",
                        "action", "User_SMS.jsp",
                        "onpostformreset", "pU.ps." + fid + ".resetform"});
                    // Append page content

                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Sender"),
                            "<span >" + session.getSetting("SMSSender") + "</span>");
                    // A To value sent with the page request, such as a keyword or a number list,
                    // is prefilled in escaped form; otherwise the field starts empty.
                    final String to = (ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "To")))
                            ? ApplicationHelper.getEscapedParam(request, "To") : "";
                    ApplicationHelper.appendTextAreaField(reply, session, "To", to,
                            ApplicationHelper.translate(session, "To(separated by comma or each on its own line)"),
                            null, true, new String[]{"rows", "2"});

                    // Any IDS from the page request travels in a hidden field, so a SELECTED
                    // keyword in To is submitted with the same record IDs.
                    ApplicationHelper.appendHtml(reply, " \n<input  name=\"IDS\" type=\"hidden\" value=\""
                            + ((ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "IDS")))
                            ? ApplicationHelper.getEscapedParam(request, "IDS") : "")
                            + "\" /> ");

                    // The textarea is named body to match the submit branch, and each keypress and
                    // blur refreshes the character and message counters.
                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Message"),
                            "<textarea required class=\"form-control\" onblur=\"pU.ps."
                            + fid + ".checkrem(true)\" onkeypress=\"pU.ps." + fid + ".checkrem(false)\"  id=\"" + fid
                            + "Message\" name=\"body\"  rows=\"4\" ></textarea>"
                            + "<br/><span class=\"rem\">(Characters used : <span id=\"" + fid
                            + "remch\" class=\"name\">0</span>,  Messages : <span id=\"" + fid
                            + "remmsg\" class=\"name\">0</span>)</span>");

                    // When SMSScheduleEnabled is 0 the schedule picker is only hidden. Its first
                    // option, 0, is still posted, and the submit branch ignores scheduling in that
                    // case anyway.
                    ApplicationHelper.appendHtml(reply, "<div style=\"" + ((session.getIntSetting("SMSScheduleEnabled") == 0) ? "display:none" : "") + "\">");

                    // The option values 0, 1 and 2 match the Scheduled branches in the submit
                    // code. Choosing 1 shows the time block, 2 shows the frequency block, and 0
                    // hides both.
                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Schedule Option"),
                            "<select  class=\"form-control\" name=\"scheduled\"  onchange=\"if(this.value==1){$('#" + fid
                            + "schedulediv').show();$('#" + fid + "scheduledivfre').hide();}"
                            + "else if(this.value==2){$('#" + fid + "schedulediv').hide();$('#" + fid + "scheduledivfre').show();}"
                            + "else{$('#" + fid + "schedulediv').hide();$('#" + fid + "scheduledivfre').hide();}"
                            + "\">"
                            + "<option value='0'>" + ApplicationHelper.translate(session, "Send Immediately") + "</option>"
                            + "<option value='1'>" + ApplicationHelper.translate(session, "Send at a scheduled time") + "</option>"
                            + "<option value='2'>" + ApplicationHelper.translate(session, "Send at a scheduled frequency") + "</option>"
                            + "</select>");

                    // This closes the picker wrapper and opens the one-time block, hidden until
                    // option 1 is chosen.
                    ApplicationHelper.appendHtml(reply, "</div><div id=\"" + fid + "schedulediv\" style=\" display:none;\">");
                    ApplicationHelper.appendScheduleField(reply, session, "ST_Description", ApplicationHelper.translate(session, "Schedule Task Description"));
                    ApplicationHelper.appendDateTimeField(reply, session, "ScheduleDateTime", "", "Date/Time", false);
                    // The frequency block is hidden until option 2 is chosen; its field names
                    // match the Minute[], Hour[], Day[], Weekday[] and Month[] reads above.
                    ApplicationHelper.appendHtml(reply, "</div><div id=\"" + fid + "scheduledivfre\" style=\"display:none;\">");
                    ApplicationHelper.appendScheduleField(reply, session, "SF_Description", ApplicationHelper.translate(session, "Schedule Task Description"));
                    // Some options carry several values at once, e.g. "0,15,30,45", which
                    // joinValues simply adds to the comma list; every fifteen minutes is
                    // preselected.
                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Minute(s)"),
                            "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" >"
                            + "<option value=\"0,15,30,45\" selected> Every Fifteen Minutes</option><option  value=\"0,20,40\"> Every Twenty Minutes</option>"
                            + "<option  value=\"0\"> 0\n</option><option  value=\"5\"> 5\n</option><option  value=\"10\"> 10\n</option>"
                            + "<option  value=\"15\"> 15\n</option><option  value=\"20\"> 20\n</option><option  value=\"25\"> 25\n</option>"
                            + "<option  value=\"30\"> 30\n</option><option  value=\"35\"> 35\n</option><option  value=\"40\"> 40\n</option>"
                            + "<option  value=\"45\"> 45\n</option><option  value=\"50\"> 50\n</option><option  value=\"55\"> 55</option></select> \n");
                    // The * option comes first, so a mix with it posts as "*,…", the shape the
                    // "*," removal expects; every six hours is preselected.
                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Hour(s)"),
                            "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" > Every Hour      \n"
                            + "</option><option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\"> Every Two Hours\n</option><option  value=\"0,4,8,12,16,20\"> Every Four Hours\n</option>"
                            + "<option  value=\"0,6,12,18\" selected> Every Six Hours\n</option><option  value=\"0,12\"> Every Twelve Hours\n</option><option  "
                            + "value=\"0\"> 12 AM/Midnight\n</option><option  value=\"1\"> 1 AM\n</option><option  value=\"2\"> 2 AM\n</option><option  value=\"3\">"
                            + " 3 AM\n</option><option  value=\"4\"> 4 AM\n</option><option  value=\"5\"> 5 AM\n</option><option  value=\"6\"> 6 AM\n</option><option  "
                            + "value=\"7\"> 7 AM\n</option><option  value=\"8\"> 8 AM\n</option><option  value=\"9\"> 9 AM\n</option><option  value=\"10\">10 AM\n</option>"
                            + "<option  value=\"11\">11 AM\n</option><option  value=\"12\">12 PM/Noon\n</option><option  value=\"13\">1 PM\n</option><option  value=\"14\">"
                            + "2 PM\n</option><option  value=\"15\">3 PM\n</option><option  value=\"16\">4 PM\n</option><option  value=\"17\">5 PM\n</option><option "
                            + " value=\"18\">6 PM\n</option><option  value=\"19\">7 PM\n</option><option  value=\"20\">8 PM\n</option><option  value=\"21\">9 PM\n</option>"
                            + "<option  value=\"22\">10 PM\n</option><option  value=\"23\">11 PM\n</option></select>");
                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Day(s)"),
                            "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" >"
                            + "<option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n"
                            + "</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n</option>"
                            + "<option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  "
                            + "value=\"9\"> 9\n</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n</option><option  value=\"12\">"
                            + " 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\">"
                            + " 15\n</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\">"
                            + " 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n</option><option  value=\"21\">"
                            + " 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\">"
                            + " 24\n</option><option  value=\"25\"> 25\n</option><option  value=\"26\"> 26\n</option><option  value=\"27\">"
                            + " 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\">"
                            + " 30\n</option><option  value=\"31\"> 31\n</option></select>"
                    );

                    // Weekdays and months are posted as three-letter names such as Mon or Jan and
                    // are stored as text, with * preselected for both.
                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Weekday(s)"),
                            "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" ><option   value=\"*\" selected>"
                            + " Every Week Day\n</option><option  value=\"Sun\"> Sunday\n</option><option  value=\"Mon\"> "
                            + "Monday\n</option><option  value=\"Tue\"> Tuesday\n</option><option  value=\"Wed\"> Wednesday\n</option>"
                            + "<option  value=\"Thu\"> Thursday\n</option><option  value=\"Fri\"> Friday\n</option><option  "
                            + "value=\"Sat\"> Saturday\n</option></select>"
                    );

                    ApplicationHelper.appendCategoryPickerWithValue(reply, session,
                            ApplicationHelper.translate(session, "Months(s)"),
                            "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" ><option  value=\"*\" selected >"
                            + " Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n"
                            + "</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option>"
                            + "<option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n</option><option  value=\"Jul\"> July\n"
                            + "</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option "
                            + " value=\"Oct\"> October\n</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December"
                            + "\n</option></select>"
                    );
                    ApplicationHelper.appendHtml(reply, "</div>");
                    // End page content
                    ApplicationHelper.appendFormButtons(reply, session, fid,
                            ApplicationHelper.translate(session, "Cancel/Reset"),
                            ApplicationHelper.translate(session, "Send"));
                    // checkrem counts the message characters, adding one on keypress (alt false)
                    // for the key not yet in the field. Up to 160 characters counts as one
                    // message; beyond that, parts of 150 are counted, so 161 gives ceil(161/150) =
                    // 2 and 320 gives 3. The 159 first given to chr is replaced by 160 before use.
                    // resetform clears the message and hides both schedule blocks.
                    ApplicationHelper.appendHtml(reply, ""
                            + "<script>"
                            + "          if(!pU.ps." + fid + ") pU.ps." + fid + "={};" + " pU.ps." + fid + ".checkrem=function(alt)"
                            + "{"
                            + "var chr=159;//number of charcter allowed in message\n"
                            + "var $CPlain=150;" + "var $Plain=160;" + "chr=$Plain;" + "\tvar data=new String($$$('" + fid + "Message'));"
                            + "data=data.length;" + "if(alt==false) data=data+1;" + "var msg=1;" + "if(data>chr)"
                            + "    {"
                            + "  chr=$CPlain;" + "msg=Math.ceil(data/chr);"
                            + "    }"
                            + "$$('" + fid + "remch').innerHTML= new String(data);"
                            + "$$('" + fid + "remmsg').innerHTML= new String(msg);" + "};\n" + " pU.ps." + fid + ".resetform=function()\n"
                            + "{\n" + " $$('" + fid + "Message').value='';"
                            + "$('#" + fid + "scheduledivfre').hide();"
                            + "$('#" + fid + "schedulediv').hide();" + "};\n" + "\t</script>" + ""
                    );
                }
                break;
        }
        // Test requests are always rendered with mode 5, even when the form branch built the
        // reply.
        if (testmode) {
            rpmode = 5;
        }
        // Render the response
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Send SMS"),
                reply, rpmode);
    }

    // This label is what logSqlError receives when a query or insert in the submit branch fails.
    @Override
    public String getServletInfo() {
        return "IMail_compose";
    }

}
