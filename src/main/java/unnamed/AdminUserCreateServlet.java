/*
 * Handles one page that registers a new application user for an existing staff record, serving
 * both the entry form and its submission from renderPage. The request parameter rpMode picks the
 * path: 4 or 5 validates and writes the account, 1 to 3 do nothing, and any other value builds the
 * form, whose hidden fields post back with rpMode 4. A submission checks the user limit, reads
 * optional time, IP and device restrictions, confirms the staff row, then inserts linked rows into
 * users, users_pw and users_cust. Every path ends in the same ApplicationHelper.renderPage call,
 * and quoteLiteral escapes each request string spliced into the SQL text.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Maps both the bare page name and its .jsp form to this servlet, so either URL reaches the same
 * handler.
 */
@WebServlet(name = "Admin_UserCreate", urlPatterns = {"/Admin_UserCreate", "/Admin_UserCreate.jsp"})
public class AdminUserCreateServlet extends ApplicationServlet {

    // Builds the page body into output for the chosen mode, then hands it to the shared page
    // renderer; results and errors reach the user through session messages rather than return
    // values.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // Both access checks run before any parameter is read or any query is issued, so no branch
        // below can act for an unchecked caller.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "20,22", true);
        
        String pageScript = ApplicationHelper.getScriptName(request);
        // A missing or non-numeric rpMode falls to the default branch, which is the form.
        int pageMode = ApplicationHelper.getIntParam(request, "rpMode");
        String pageContent = "";
        StringBuilder output = new StringBuilder();
        
        switch (pageMode) {
            // Modes 1 to 3 add nothing, so the final render gets an empty body.
            case 1:
            case 2:
            case 3:
                break;
            // Submission path; every failure inside the try is turned into a session error or a
            // logged SQL error, and the reply is appended either way.
            case 4:
            case 5:
            {
                try {
                    // The tables are ensured before the count query, and both limit checks run
                    // before any request field is read, so a rejected request writes nothing.
                    ApplicationHelper.ensureTables(request, conn, session);
                    ApplicationHelper.enforceRecordLimit(conn, session, 1, "`users`", session.getUserTerm());
                    QueryResult usersCount = conn.query(" select count(*) as `data` from `users` ");
                    usersCount.next();
                    // An unparsable or absent maxallowedusers gives 0, which disables the check
                    // below.
                    int maxUsers = ApplicationHelper.parseIntOrZero(session.settings.getProperty("maxallowedusers"));
                    // The rejection compares against three times the setting: with maxallowedusers
                    // 10 the threshold is 30, so 29 existing rows pass and 30 are refused, and the
                    // message shows both numbers as "10( 30 )".
                    int alertThreshold = maxUsers * 3;
                    if (maxUsers > 0 && usersCount.getInt("data") >= alertThreshold) {
                        // The message is HTML, and the license button is added only when online
                        // licensing is on.
                        throw new ValidationException("New " + session.getUserTerm() + " cannot be registered because you have reached the Maximum Allowed " + session.getUserTerm() + "(s) for your account, which is: " + maxUsers + "( " + alertThreshold + " )<br/> You can order for a license that allows  more " + session.getUserTerm() + " account creation" + (ApplicationHelper.onlineLicensing ? "<br/><a class='btn btn-primary' href='OnlineLicenseDetails'>" + ApplicationHelper.translateLabel(session, "Get More Users License") + "</a>" : ""));
                    }
                    
                    String staffID = ApplicationHelper.getParam(request, "StaffID");
                    // Every account created here gets this same starting password, which the form
                    // also displays.
                    String defaultPassword = "admin";
                    String accessString = ApplicationHelper.getParam(request, "Access");
                    // A missing PreDefinedPriv reads as 0, the value both placeholder options of
                    // the form's select send.
                    int preDefinedPrivilege = ApplicationHelper.getIntParamOrZero(request, "PreDefinedPriv");
                    String allowedLocations = ApplicationHelper.getParam(request, "AllowedLocations");
                    
                    // Time restrictions
                    String accessStartTime = "NULL";
                    String accessEndTime = "NULL";
                    String accessDays = "NULL";
                    String accessIPs = "NULL";
                    String accessDevices = "NULL";
                    
                    // The five restriction columns default to the bare SQL keyword NULL, and are
                    // replaced by quoted literals only when TimeRestrictedAccess is 1 and, for IPs
                    // and devices, when at least one box is filled.
                    if (session.getIntSetting("TimeRestrictedAccess") == 1) {
                        accessStartTime = quoteLiteral(String.valueOf(ApplicationHelper.getTimeParam(request, session, "AccessStartTime")));
                        accessEndTime = quoteLiteral(String.valueOf(ApplicationHelper.getTimeParam(request, session, "AccessEndTime")));
                        accessDays = quoteLiteral(ApplicationHelper.getParam(request, "AccessDays"));
                        
                        // IP addresses
                        String ip1 = ApplicationHelper.getParam(request, "IP1");
                        String ip2 = ApplicationHelper.getParam(request, "IP2");
                        String ip3 = ApplicationHelper.getParam(request, "IP3");
                        String ip4 = ApplicationHelper.getParam(request, "IP4");
                        String ip5 = ApplicationHelper.getParam(request, "IP5");
                        
                        // Non-empty boxes are joined with commas; with IP1 "a", IP2 empty and IP3
                        // "b" the result is "a,b", while a blank IP1 with IP2 "b" gives ",b"
                        // before normalizeList sees it.
                        String allIPs = "";
                        if (!ip1.isEmpty()) allIPs = ip1;
                        if (!ip2.isEmpty()) allIPs += "," + ip2;
                        if (!ip3.isEmpty()) allIPs += "," + ip3;
                        if (!ip4.isEmpty()) allIPs += "," + ip4;
                        if (!ip5.isEmpty()) allIPs += "," + ip5;
                        
                        // When all five boxes are blank, AccessIPs stays NULL rather than an empty
                        // string.
                        if (!allIPs.isEmpty()) {
                            allIPs = ApplicationHelper.normalizeList(allIPs, ',');
                            accessIPs = quoteLiteral(allIPs);
                        }
                        
                        // Devices
                        String dv1 = ApplicationHelper.getParam(request, "DV1");
                        String dv2 = ApplicationHelper.getParam(request, "DV2");
                        String dv3 = ApplicationHelper.getParam(request, "DV3");
                        String dv4 = ApplicationHelper.getParam(request, "DV4");
                        String dv5 = ApplicationHelper.getParam(request, "DV5");
                        
                        // Same join as the IP boxes, over the five device fields DV1 to DV5.
                        String allDevices = "";
                        if (!dv1.isEmpty()) allDevices = dv1;
                        if (!dv2.isEmpty()) allDevices += "," + dv2;
                        if (!dv3.isEmpty()) allDevices += "," + dv3;
                        if (!dv4.isEmpty()) allDevices += "," + dv4;
                        if (!dv5.isEmpty()) allDevices += "," + dv5;
                        
                        if (!allDevices.isEmpty()) {
                            allDevices = ApplicationHelper.normalizeList(allDevices, ',');
                            accessDevices = quoteLiteral(allDevices);
                        }
                    }
                    
                    // Validation
                    if (ApplicationHelper.isBlank(staffID)) {
                        throw new ValidationException(session.getStaffTerm() + "ID not provided");
                    }
                    // Both required fields are checked only after the optional restriction fields
                    // are read, but still before the staff lookup and any insert.
                    if (ApplicationHelper.isBlank(accessString)) {
                        throw new ValidationException("Privileges not specified");
                    }
                    
                    // Check staff exists
                    String staffQuery = "select `MobileNumber` from `staff` where `ID`=" + quoteLiteral(staffID);
                    // Callers without privilege 20 may only pick staff in their own session
                    // location.
                    if (!session.hasPrivilege(20)) {
                        staffQuery += " and `LocationID`=" + session.getLocationId();
                    }
                    QueryResult staffResult = conn.query(staffQuery);
                    // Exactly one matching staff row is required, so both zero and several matches
                    // are refused.
                    if (conn.countRows(staffResult) != 1) {
                        // The ID is HTML-escaped because it is echoed back inside an HTML message.
                        throw new ValidationException(session.getStaffTerm() + "ID: " + ApplicationHelper.escapeHtml(staffID) + " not found or not in your " + session.getLocationTerm());
                    }
                    
                    // The submitted privilege list is converted by the session, then wrapped with
                    // a "0:" prefix and a ":" suffix; a converted value X is stored as "0:X:".
                    String formattedAccess = session.toAccessString(accessString);
                    accessString = "0:" + formattedAccess + ":";
                    
                    // Create user
                    String insertQuery = " INSERT INTO `users` set `UID` =NULL,`StaffID`=" + quoteLiteral(staffID) + " " +
                            ",`Access`=" + quoteLiteral(accessString) + "" +
                            ",`AccessGroupID`='" + preDefinedPrivilege + "'" +
                            ",`DateUACreated`=UTC_TIMESTAMP()" +
                            ",`UACreatedBy`='" + session.getUserId() + "'" +
                            ",`AccessStartTime`=" + accessStartTime + "" +
                            ",`AccessEndTime`=" + accessEndTime + "" +
                            ",`AccessDays`=" + accessDays + " " +
                            ",`AccessIPs`= " + accessIPs + "" +
                            ",`AccessDevices`= " + accessDevices + "";
                    
                    // AllowedLocations, built by the global-view checkboxes of the form, is stored
                    // only when the current user's ID is 1, matching when the form shows those
                    // checkboxes.
                    if (session.getUserId() == 1) {
                        insertQuery += ",`AllowedLocations`= " + quoteLiteral(allowedLocations);
                    }
                    
                    conn.execute(insertQuery);
                    // The new UID is read straight after the users insert and links the two rows
                    // written next: the password row stores SHA-256 of the hex double-SHA-1 of the
                    // default password joined with the salt text 'default', also kept in Sa, and
                    // users_cust gets a row keyed by the same ID.
                    int newUserId = conn.lastInsertId();
                    
                    // Create password
                    conn.execute("INSERT INTO `users_pw` set `UID` =" + newUserId + "" +
                            ",`Password`=sha2(concat(sha1(sha1('" + defaultPassword + "')),'default'),256)" +
                            ",`Sa` ='default'");
                    
                    // Create users_cust row
                    conn.execute("INSERT INTO `users_cust` (`ID`) VALUES (" + newUserId + " )");
                    
                    // Submission recording and activity logging run only after all three inserts
                    // succeed, because any earlier exception skips them.
                    ApplicationHelper.recordSubmission(request, conn, session);
                    ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.translate(session, "Registered") + " " + ApplicationHelper.translate(session, session.getUserTerm()) + " " + ApplicationHelper.translate(session, "with") + " ID:" + newUserId);
                    // The success message carries a script that refreshes the user picker popup,
                    // so the new account appears there.
                    session.setMessage("" + session.getUserTerm() + " account with ID: " + newUserId + "  registered" + "<script> pU.refreshPop('userpicker');</script>");
                    
                } catch (SQLException se) {
                    // SQL errors are logged with this servlet's info string and set no session
                    // error.
                    ApplicationHelper.logError(conn.getConnection(), se, session, getServletInfo());
                } catch (Exception ex) {
                    // Validation failures and other exceptions put their message on the session as
                    // the error shown to the user.
                    session.setError(ex.getMessage());
                }
                
                // Runs after success or failure, writing whatever message or error the session now
                // holds.
                ApplicationHelper.appendReply(output, session, null);
                break;
            }
            // Form path, taken for rpMode 0, a missing rpMode and any value outside 1 to 5.
            default: {
                // Default page - show create form
                ApplicationHelper.writeHiddenParams(output, session, pageScript, new String[]{"rpMode", "4"});
                ApplicationHelper.writeRow(output, session, "Default Password", "admin");
                ApplicationHelper.writeStaffPicker(output, session, "staffpicker", "StaffID", ApplicationHelper.translateLabel(session, session.getStaffTerm()), new String[0]);
                
                // Time access controls
                if (session.getIntSetting("TimeRestrictedAccess") == 1) {
                    // All restriction inputs are drawn only when TimeRestrictedAccess is 1, the
                    // same test the submit path uses before reading them.
                    ApplicationHelper.writeTimeRange(output, session, "System Access Time", "AccessStartTime", "", "AccessEndTime", "", true);
                    
                    // Access Days
                    String daysCheckboxes = "<table class=\"table table-condensed table-striped\" id=\"" + pageScript + "AccessDaysContainer\">" +
                            "<tr><td>" + ApplicationHelper.translateLabel(session, "Mondays") + "</td><td><input onchange='" + pageScript + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='0'></td></tr>" +
                            "<tr><td>" + ApplicationHelper.translateLabel(session, "Tuesdays") + "</td><td><input onchange='" + pageScript + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='1'></td></tr>" +
                            "<tr><td>" + ApplicationHelper.translateLabel(session, "Wednessdays") + "</td><td><input onchange='" + pageScript + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='2'></td></tr>" +
                            "<tr><td>" + ApplicationHelper.translateLabel(session, "Thursdays") + "</td><td><input onchange='" + pageScript + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='3'></td></tr>" +
                            "<tr><td>" + ApplicationHelper.translateLabel(session, "Fridays") + "</td><td><input onchange='" + pageScript + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='4'></td></tr>" +
                            "<tr><td>" + ApplicationHelper.translateLabel(session, "Saturdays") + "</td><td><input onchange='" + pageScript + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='5'></td></tr>" +
                            "<tr><td>" + ApplicationHelper.translateLabel(session, "Sundays") + "</td><td><input onchange='" + pageScript + "AccessDays_changed(this)' class='acd_c' type='checkbox' value='6'></td></tr>" +
                            "</table>" +
                            "<input id='" + pageScript + "AccessDays' name=\"AccessDays\" type='hidden' />" +
                            "<script>  function " + pageScript + "AccessDays_changed(caller){var accessdata=''; $('.acd_c:checked',$('#" + pageScript + "AccessDaysContainer')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  }); $$('" + pageScript + "AccessDays').value=accessdata;}</script>";
                    // Day checkboxes carry 0 for Monday up to 6 for Sunday, and each change
                    // rebuilds the hidden AccessDays field from the checked boxes in this table
                    // only; ticking Monday and Wednesday sends "0,2".
                    ApplicationHelper.appendFieldset(output, session, ApplicationHelper.translateLabel(session, "System Access Days"), true, daysCheckboxes);
                    
                    // IP Access
                    String lastIPs = "";
                    // The suggestions come from the current admin's five most recent distinct IPs
                    // in the activity log, not from the user being created.
                    QueryResult ipQuery = conn.query("select distinct `IP` from `act_log` where `UserID`=" + session.getUserId() + " order by `DateTime` desc limit 5");
                    while (ipQuery.next()) {
                        String[] ipParts = ipQuery.getString("IP").split("\\.");
                        // For an address a.b.c.d, the suggestion list is the address itself, its
                        // /29, /28 and /27 forms, and a.b.c.0/24, with a trailing comma; a value
                        // with no dot is skipped, and one with only two parts is dropped by the
                        // empty catch when the third part is indexed.
                        try {
                            if (ipParts.length > 1) {
                                String subnet = ipQuery.getString("IP") + "," + ipQuery.getString("IP") + "/29," + 
                                        ipQuery.getString("IP") + "/28," + ipQuery.getString("IP") + "/27," +
                                        ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + ".0/24,";
                                // Each address group is appended with a comma, so the trailing
                                // comma of the previous group leaves an empty item between groups.
                                if (lastIPs.isEmpty()) {
                                    lastIPs = subnet;
                                } else {
                                    lastIPs += "," + subnet;
                                }
                            }
                        } catch (Exception e) {}
                    }
                    
                    ApplicationHelper.appendFieldsetHeader(output, session, ApplicationHelper.translateLabel(session, "Allowed IP Addresses"), false);
                    ApplicationHelper.appendRaw(output, "<div class=\"callout callout-info\">          <p> In each box below, you may enter either a single IP address  or a subnet<br/>" +
                            " Beside each box is a list of the last 5 used IP addresses and subnets </p></div><table class=\"table table-condensed table-striped\" ><tr><td>1</td><td style='width: 96%;height: 35px;'>");
                    // Each of the five IP boxes is offered the same comma-separated suggestion
                    // list and is capped at 35 characters.
                    ApplicationHelper.appendIpInput(output, session, "IP1", "", lastIPs, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>2</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendIpInput(output, session, "IP2", "", lastIPs, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>3</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendIpInput(output, session, "IP3", "", lastIPs, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>4</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendIpInput(output, session, "IP4", "", lastIPs, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>5</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendIpInput(output, session, "IP5", "", lastIPs, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(output, "</td></tr></table>");
                    ApplicationHelper.appendDivClose(output, session);
                    
                    // Allowed Devices
                    String lastDevices = "";
                    // Device suggestions are the current admin's five most recent distinct system
                    // names from the activity log, joined with commas.
                    QueryResult deviceQuery = conn.query("select distinct `SystemName` from `act_log` where `UserID`=" + session.getUserId() + " order by `DateTime` desc limit 5");
                    while (deviceQuery.next()) {
                        if (lastDevices.isEmpty()) {
                            lastDevices = deviceQuery.getString("SystemName");
                        } else {
                            lastDevices += "," + deviceQuery.getString("SystemName");
                        }
                    }
                    
                    ApplicationHelper.appendFieldset(output, session, ApplicationHelper.translateLabel(session, "Allowed Devices(browsers)"), false, 
                            "<div class=\"callout callout-info\">          <p> Each list below has the last 5 used devices/browsers. You may select any </p></div>" +
                            "<table class=\"table table-condensed table-striped\" ><tr><td>1</td><td style='width: 96%;height: 35px;'>");
                    // Each device box gets the same suggestion list and a 100-character cap, and
                    // posts as DV1 to DV5 for the submit path.
                    ApplicationHelper.appendDeviceInput(output, session, "DV1", "", false, lastDevices, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>2</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(output, session, "DV2", "", false, lastDevices, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>3</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(output, session, "DV3", "", false, lastDevices, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>4</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(output, session, "DV4", "", false, lastDevices, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(output, "</td></tr><tr><td>5</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(output, session, "DV5", "", false, lastDevices, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(output, "</td></tr></table>");
                    ApplicationHelper.appendDivClose(output, session);
                }
                
                // Global View Locations
                if (session.isGlobalViewEnabled() && session.getUserId() == 1) {
                    // The global-view location block appears only when global view is on and the
                    // current user's ID is 1, the same ID test that gates storing
                    // AllowedLocations.
                    ApplicationHelper.appendRaw(output, "<hr/><h3 class=\"header left\">Restrict Global-Views to " + session.getLocationTerm() + "(s) below</h3>\n");
                    ApplicationHelper.appendRaw(output, "<table class=\"table table-condensed table-striped\" id=\"" + pageScript + "LocationGlobalView\">");
                    
                    // Only locations marked selected get a row, yet each checkbox value is the
                    // location's 1-based position in the whole session list, so skipped entries
                    // leave gaps in the numbering.
                    if (session.locations != null) {
                        for (int i = 0; i < session.locations.size(); i++) {
                            if (session.locations.get(i).isSelected()) {
                                ApplicationHelper.appendRaw(output, "<tr><td>" + session.locations.get(i).getName() + "</td>" +
                                       "<td><input onchange='" + pageScript + "AllowedLocations_changed(this)' class='acd_c' type='checkbox'  value='" + (i+1) + "'></td></tr>");
                            }
                        }
                    }
                    // The change handler rebuilds the hidden AllowedLocations field from the
                    // checkboxes inside this table only; the day checkboxes share the class but
                    // sit in another container.
                    ApplicationHelper.appendRaw(output, "</table><input id='" + pageScript + "AllowedLocations' name=\"AllowedLocations\" type='hidden' />" +
                            "<script>  function " + pageScript + "AllowedLocations_changed(caller){var accessdata=''; $('.acd_c:checked',$('#" + pageScript + "LocationGlobalView')).each(function(){ if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value;  }); $$('" + pageScript + "AllowedLocations').value=accessdata;}</script>");
                }
                
                // The Access field starts as a single space and is filled on the client by the
                // privilege select or the access popup.
                ApplicationHelper.appendRaw(output, "       <input name=\"Access\" id=\"" + pageScript + "Access\" type=\"hidden\" value=\" \" />" + "<hr/>");
                ApplicationHelper.appendRaw(output, "    <div class=\"scrolldiv\" id=\"" + pageScript + "garntedpri\">" +
                        "<h3 class=\"header left\">" + ApplicationHelper.translateLabel(session, "Granted Privileges  ") + "</h3>");
                ApplicationHelper.appendSectionTitle(output, session, ApplicationHelper.translateLabel(session, "You may select Pre-Defined Privileges"));
                
                // Choosing an option first denies all module boxes, copies the option's code
                // attribute into Access, then re-runs the popup's init; both placeholder options
                // clear Access.
                ApplicationHelper.appendRaw(output, "<select class=\"form-control\" name=\"PreDefinedPriv\" onchange=\"pU.ps." + pageScript + ".denyall('acc');$$('" + pageScript + "Access').value=getcomboattr(this,'code');pU.ps." + pageScript + ".init();\" >" +
                        "       <option value=\"0\" code=\"\">" + ApplicationHelper.translateLabel(session, "Select") + "</option>" +
                        "       <option value=\"0\" code=\"\">" + ApplicationHelper.translateLabel(session, "No Privilege") + "</option>");
                
                // Pre-defined privilege sets are listed only for the current admin's own user ID.
                QueryResult privQuery = conn.query("SELECT * FROM `prepriv` where `UserID`=" + session.getUserId());
                while (privQuery.next()) {
                    // Each option carries its module list in the code attribute, which the
                    // select's change handler copies, while its ID becomes the posted
                    // PreDefinedPriv.
                    ApplicationHelper.appendRaw(output, "<option code=\"" + privQuery.getString("Modules") + "\" value=\"" + privQuery.getString("ID") + "\" >" + ApplicationHelper.escapeHtml(privQuery.getString("Description")) + "</option>");
                }
                
                ApplicationHelper.appendRaw(output, "    </select>");
                ApplicationHelper.appendDivClose(output, session);
                
                // The module access popup is built into the same output buffer, after the select
                // that drives it.
                ModuleAccessPopup.buildAccessPopup(output, session, pageScript, conn);
                
                ApplicationHelper.appendRaw(output, "   \n</div>");
                ApplicationHelper.appendFormFooter(output, session, pageScript);
                break;
            }
        }
        
        // Reached by every mode: the title is the translated "Register" plus the user term, and
        // the mode is passed on with the body.
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translateLabel(session, "Register") + " " + session.getUserTerm(), output, pageMode);
    }
    
    @Override
    public String getServletInfo() {
        // Also passed to the error logger as this page's identity.
        return "Servlet/Page Admin_UserCreate";
    }

    // Turns a Java string into a single-quoted SQL literal for the text queries above, or returns
    // the unquoted keyword NULL for null.
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "NULL";
        }
        // Sized for the value plus its two quotes; escapes can grow the builder beyond this.
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each special character is prefixed with a backslash or mapped to its backslash
            // escape, so "it's" becomes 'it\'s' and a newline becomes \n inside the quotes.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\0': sb.append("\\0"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // Character 26 is written as the two-character escape \Z, following MySQL's escape
                // set.
                case '\u001a': sb.append("\\Z"); break;
                // Every other character, including non-ASCII text, is copied unchanged.
                default: sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
