/*
 * Lets an administrator edit an existing user account's access settings, either by showing an edit
 * form or by saving what that form posts. renderPage first runs the access and module-privilege
 * checks, then branches on rpMode. Modes 1 to 3 add nothing, modes 4 and 5 validate the posted
 * fields and update the users row and that user's session rows, and every other mode loads the
 * user and builds the form. The form posts back with rpMode 5, so both branches must agree on
 * field names such as ID, StaffID, Access, PreDefinedPriv, AllowedLocations, AccessDays, IP1 to
 * IP5 and DV1 to DV5. User ID 1 is refused on both paths.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "Admin_UserEdit", urlPatterns = { "/Admin_UserEdit", "/Admin_UserEdit.jsp" })
public class AdminUserEdit extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        // Both checks run before any branch, so the form and the save path are guarded alike;
        // right 20, which also appears in the privilege list here, later decides whether lookups
        // are limited to the current location.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "20,22", true);

        String bp = ApplicationHelper.getScriptName(request);
        String js = "";
        StringBuilder h = new StringBuilder();
        // The mode picks the branch below and is also passed to writePage at the end, so every
        // mode produces a page.
        int rpmode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpmode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // Runs before any parameter is read, so a request that fails verification
                    // reaches the catch below without touching the database.
                    ApplicationHelper.verifyRequest(request, db, session);
                    String _id = ApplicationHelper.getParameter(request, "ID");

                    // Because this throws first, the later tests for ID 1 on this save path always
                    // pass.
                    if (ApplicationHelper.isEqual(_id, "1")) {
                        throw new ValidationException(session.getUserLabel() + " with ID:" + " 1 cannot be edited");
                    }

                    String _StaffID = ApplicationHelper.getParameter(request, "StaffID");
                    String _access = ApplicationHelper.getParameter(request, "Access");
                    int _PreDefinedPrivGroup = ApplicationHelper.getIntParameter(request, "PreDefinedPriv");
                    String _allowedLocations = ApplicationHelper.getParameter(request, "AllowedLocations");
                    // These hold bare SQL NULL, not quoted text, so any field the time-restriction
                    // block leaves alone clears its column; for example, five empty IP boxes store
                    // NULL in AccessIPs.
                    String _AccessStartTime = "NULL";
                    String _AccessEndTime = "NULL";
                    String _AccessDays = "NULL";
                    String _AccessIPs = "NULL";
                    String _AccessDevices = "NULL";

                    // Only when the TimeRestrictedAccess setting is 1 are the time, day, IP and
                    // device values read and quoted for the update.
                    if (session.getIntSetting("TimeRestrictedAccess") == 1 && !ApplicationHelper.isEqual(_id, "1")) {
                        _AccessStartTime = "'"
                                + sqlText(String.valueOf(ApplicationHelper.getDateIfPresent(request, session, "AccessStartTime"))) + "'";
                        _AccessEndTime = "'" + sqlText(String.valueOf(ApplicationHelper.getDateIfPresent(request, session, "AccessEndTime"))) + "'";
                        _AccessDays = "'" + sqlText(ApplicationHelper.getParameter(request, "AccessDays")) + "'";

                        String _AccessIP1 = ApplicationHelper.getParameter(request, "IP1");
                        String _AccessIP2 = ApplicationHelper.getParameter(request, "IP2");
                        String _AccessIP3 = ApplicationHelper.getParameter(request, "IP3");
                        String _AccessIP4 = ApplicationHelper.getParameter(request, "IP4");
                        String _AccessIP5 = ApplicationHelper.getParameter(request, "IP5");

                        // Non-empty boxes are joined in box order; with IP1 empty and IP2 and IP3
                        // filled, the result starts with a comma, and that string goes through
                        // cleanList before being quoted.
                        String allowedips = "";
                        if (!_AccessIP1.isEmpty()) {
                            allowedips = _AccessIP1;
                        }
                        if (!_AccessIP2.isEmpty()) {
                            allowedips += ("," + _AccessIP2);
                        }
                        if (!_AccessIP3.isEmpty()) {
                            allowedips += ("," + _AccessIP3);
                        }
                        if (!_AccessIP4.isEmpty()) {
                            allowedips += ("," + _AccessIP4);
                        }
                        if (!_AccessIP5.isEmpty()) {
                            allowedips += ("," + _AccessIP5);
                        }
                        // When no box was filled, AccessIPs keeps its NULL value instead of
                        // becoming an empty quoted string.
                        if (!allowedips.isEmpty()) {
                            allowedips = ApplicationHelper.cleanList(allowedips, ',');
                            _AccessIPs = "'" + sqlText(allowedips) + "'";
                        }

                        String _AccessDevice1 = ApplicationHelper.getParameter(request, "DV1");
                        String _AccessDevice2 = ApplicationHelper.getParameter(request, "DV2");
                        String _AccessDevice3 = ApplicationHelper.getParameter(request, "DV3");
                        String _AccessDevice4 = ApplicationHelper.getParameter(request, "DV4");
                        String _AccessDevice5 = ApplicationHelper.getParameter(request, "DV5");

                        // Same joining as the IP boxes, applied to the five device boxes, with
                        // NULL kept when all are empty.
                        String alloweddevices = "";
                        if (!_AccessDevice1.isEmpty()) {
                            alloweddevices = _AccessDevice1;
                        }
                        if (!_AccessDevice2.isEmpty()) {
                            alloweddevices += ("," + _AccessDevice2);
                        }
                        if (!_AccessDevice3.isEmpty()) {
                            alloweddevices += ("," + _AccessDevice3);
                        }
                        if (!_AccessDevice4.isEmpty()) {
                            alloweddevices += ("," + _AccessDevice4);
                        }
                        if (!_AccessDevice5.isEmpty()) {
                            alloweddevices += ("," + _AccessDevice5);
                        }
                        if (!alloweddevices.isEmpty()) {
                            alloweddevices = ApplicationHelper.cleanList(alloweddevices, ',');
                            _AccessDevices = "'" + sqlText(alloweddevices) + "'";
                        }

                    }

                    String _enabled = "";
                    // An unchecked or non-numeric Enabled value falls back to "0", so a missing
                    // field saves the account as disabled.
                    if (ApplicationHelper.isValidNumber(ApplicationHelper.getParamOrEmpty(request, "Enabled"))) {
                        _enabled = ApplicationHelper.getParameter(request, "Enabled");
                    } else {
                        _enabled = "0";
                    }

                    // Validation
                    if (ApplicationHelper.isBlank(_access)) {
                        throw new ValidationException("Privileges not specified");
                    }

                    // Without right 20, the target user must be found by the user-list query
                    // limited to the editor's current location; otherwise the save stops with a
                    // "Record not found" message.
                    if (!session.hasRight(20)) {
                        Map<String, String> userrecord = new HashMap<>();
                        userrecord.put("UID", _id);
                        userrecord.put("LocationID", session.currentLocationId() + "");
                        QueryResult ur = db.query("SELECT " + SqlBuilder.userListQuery(userrecord));
                        boolean inLocation = ur.next();
                        ur.close();
                        if (!inLocation) {
                            throw new ValidationException(ApplicationHelper.translate(session, "Record") + "  "
                                    + ApplicationHelper.translate(session, "not found"));
                        }
                    }

                    // The stored StaffID is read so the staff check below runs only when the
                    // posted StaffID differs from it.
                    String lookupSql = "select `StaffID` from `users` where `UID`='" + sqlText(_id) + "'";
                    QueryResult dr = db.query(lookupSql);
                    dr.next();
                    String _oldStaffID = dr.getString("StaffID");
                    dr.close();

                    // A changed StaffID must match exactly one staff row; without right 20 that
                    // row must also be in the current location, so a zero or duplicate match stops
                    // the save.
                    if (!_oldStaffID.equals(_StaffID)) {
                        lookupSql = "select `MobileNumber` from `staff` where `ID`='" + sqlText(_StaffID) + "'";

                        if (!session.hasRight(20)) {
                            lookupSql += " and `LocationID`=" + session.currentLocationId();
                        }

                        QueryResult rs = db.query(lookupSql);
                        int RC = db.countRows(rs);
                        rs.close();
                        if (RC != 1) {
                            throw new ValidationException(session.getStaffLabel() + "ID: "
                                    + ApplicationHelper.escapeHtml(_StaffID) + " not found or not in your "
                                    + session.getLocationLabel());
                        }
                    }

                    String _newAccess = "";
                    // When editing another user, the posted Access code is validated through the
                    // session and wrapped as "0:" + code + ":", so a validated code abc is stored
                    // as 0:abc:. When editing yourself, the posted value is ignored and your
                    // session's own access string plus ":" is kept.
                    if (!ApplicationHelper.isSameUser(_id, session.getUserId())) {
                        String validgcode = session.validateAccessCode(_access);
                        _newAccess = "0" + ":" + validgcode + ":";
                    } else {
                        _newAccess = session.getAccess() + ":";
                    }

                    // Each optional fragment ends in a comma, so the StaffID and Enabled parts,
                    // which are always added, close the SET list; Enabled carries no trailing
                    // comma before WHERE.
                    String sql = "update `users`  set";

                    // update access privileges unless editing user 1
                    if (!ApplicationHelper.isEqual(_id, "1")) {
                        sql += " `Access`= '" + sqlText(_newAccess) + "',";
                        // The group ID comes from getIntParameter, so it is written as a number
                        // without escaping.
                        sql += " `AccessGroupID`= '" + _PreDefinedPrivGroup + "',";
                    }

                    // update time access
                    if ((session.getIntSetting("TimeRestrictedAccess") == 1) & ( ! ApplicationHelper.isEqual(_id, "1"))) {
                        sql += " `AccessStartTime`= " + _AccessStartTime + ",";
                        sql += " `AccessEndTime`= " + _AccessEndTime + ",";
                        sql += " `AccessDays`= " + _AccessDays + ",";
                        sql += " `AccessIPs`= " + _AccessIPs + ",";
                        sql += " `AccessDevices`= " + _AccessDevices + ",";
                    }

                    // Allowed locations only for admin
                    if (session.getUserId() == 1) {
                        sql += " `AllowedLocations`= '" + sqlText(_allowedLocations) + "',";
                    }
                    // update others

                    sql += " `StaffID`= '" + sqlText(_StaffID) + "',";
                    sql += "`Enabled`='" + sqlText(_enabled) + "'  ";
                    sql += " where `UID`='" + sqlText(_id) + "'";
                    db.execute(sql);

                    // Logout the user being edited
                    sql = "update `session` set `Widerelogin`=1 where `UID`='" + sqlText(_id) + "'";
                    // Runs only after the account update succeeds; any exception earlier jumps to
                    // the catch and leaves the session rows unchanged.
                    db.execute(sql);

                    ApplicationHelper.saveSettings(request, db, session);

                    ApplicationHelper.logActivity(request, session, db,
                            ApplicationHelper.translateForLog(session, "Updated")
                            + " " + ApplicationHelper.translateForLog(session, session.getUserLabel())
                            + " " + ApplicationHelper.translateForLog(session, "with")
                            + " ID:" + _id);
                    session.setSuccess(session.getUserLabel() + " account with ID: " + _id + "  Updated ");

                } catch (SQLException eb) {
                    ApplicationHelper.handleSqlError(db.getLastSql(), eb, session, getServletInfo());
                } catch (Exception e) {
                    session.setError(e.getMessage());
                }

                ApplicationHelper.appendReply(h, session, null);

                break;
            default:
                // This check sits outside any try, so refusing ID 1 here throws out of renderPage
                // instead of setting a session error.
                String userid = ApplicationHelper.getRawParam(request, "ID");
                if (ApplicationHelper.isEqual(userid, "1")) {
                    throw new ValidationException(session.getUserLabel() + " with ID:" + " 1 cannot be edited");
                }

                Map<String, String> principalrecord;
                principalrecord = new HashMap<>();
                principalrecord.put("UID", userid);
                // Right 20 lifts the location filter, letting those users open accounts from any
                // location.
                if (!session.hasRight(20)) {
                    principalrecord.put("LocationID", session.currentLocationId() + "");
                }

                String sqlstmt = "SELECT " + SqlBuilder.userListQuery(principalrecord);
                QueryResult dr = db.query(sqlstmt);
                // When the user is not found, the error is set and the branch ends before any form
                // is written, but writePage still runs below.
                if (!dr.next()) {
                    session.setError(ApplicationHelper.translate(session, "Record") + "  "
                            + ApplicationHelper.translate(session, "not found"));
                    dr.close();
                    break;
                }
                // rpMode 5 in the hidden parameters sends the submitted form to the save branch.
                ApplicationHelper.writeHiddenParams(h, session, bp, new String[]{"rpMode", "5"});

                ApplicationHelper.appendReadonlyField(h, session, "ID", dr.getString("UID"),
                        ApplicationHelper.translate(session, session.getUserLabel()) + "-ID");

                ApplicationHelper.appendCheckboxField(h, session, "Enabled", "1", "0", dr.getInt("Enabled") == 1, "Enabled", null, new String[0]);

                ApplicationHelper.appendStaffPicker(h, session, "staffpicker", "StaffID", dr.getString("StaffID"),
                        ApplicationHelper.translate(session, session.getStaffLabel()),
                        true, true,
                        ApplicationHelper.escapeHtml(dr.getString("Title"))
                        + " " + ApplicationHelper.escapeHtml(dr.getString("FirstName"))
                        + " " + ApplicationHelper.escapeHtml(dr.getString("LastName"))
                        + "<br/>" + ApplicationHelper.escapeHtml(dr.getString("Designation"))
                        + "-" + ApplicationHelper.escapeHtml(dr.getString("Depts"))
                        + " " + session.getDeptLabel(), new String[0]);

                // The time, day, IP and device sections appear only when time-restricted access is
                // on, and never for UID 1.
                if (session.getIntSetting("TimeRestrictedAccess") == 1 && dr.getInt("UID") != 1) {
                    ApplicationHelper.appendTimeRangeField(h, session, "System Access Time",
                            "AccessStartTime", ApplicationHelper.formatTime(session.timeFormat, dr.getString("AccessStartTime")),
                            "AccessEndTime", ApplicationHelper.formatTime(session.timeFormat, dr.getString("AccessEndTime")), true);

                    // Days selector
                    String[] checkedlist = {"", "", "", "", "", "", ""};

                    String _daystr = dr.getString("AccessDays");
                    if (_daystr != null) {
                        if (!_daystr.isEmpty()) {
                            String[] days = _daystr.split(",");
                            final int _LENGTH = days.length;
                            for (int x = 0; x < _LENGTH; x++) {
                                int dayidx = ApplicationHelper.parseDayIndex(days[x]);
                                checkedlist[dayidx] = "checked";
                            }
                        }
                    }

                    // The inline script rebuilds the hidden AccessDays value from the checked
                    // boxes in table order each time one changes, which is the value the save
                    // branch reads.
                    ApplicationHelper.appendSection(h, session,
                            ApplicationHelper.translate(session, "System Access Days"), true,
                            "<table class=\"table table-condensed table-striped\" id=\""
                            + bp + "AccessDaysContainer\">"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Mondays") + "</td><td><input onchange='" + bp + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + checkedlist[0] + " value='0'></td></tr>"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Tuesdays") + "</td><td><input onchange='" + bp + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + checkedlist[1] + " value='1'></td></tr>"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Wednessdays") + "</td><td><input onchange='" + bp + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + checkedlist[2] + " value='2'></td></tr>"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Thursdays") + "</td><td><input onchange='" + bp + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + checkedlist[3] + " value='3'></td></tr>"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Fridays") + "</td><td><input onchange='" + bp + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + checkedlist[4] + " value='4'></td></tr>"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Saturdays") + "</td><td><input onchange='" + bp + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + checkedlist[5] + " value='5'></td></tr>"
                            + "<tr><td>" + ApplicationHelper.translate(session, "Sundays") + "</td><td><input onchange='" + bp + "AccessDays_changed(this)' class='acd_c' type='checkbox' " + checkedlist[6] + " value='6'></td></tr>"
                            + "</table>"
                            + "<input id='" + bp + "AccessDays' name=\"AccessDays\" type='hidden'"
                            + "value=\"" + ApplicationHelper.escapeHtml(dr.getString("AccessDays")) + "\" />"
                            + "<script>  function " + bp + "AccessDays_changed(caller){"
                            + "var accessdata='';"
                            + " $('.acd_c:checked',$('#" + bp + "AccessDaysContainer')).each(function(){"
                            + " if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value; "
                            + " }); $$('" + bp + "AccessDays').value=accessdata;"
                            + "}</script>");

                    /// IP addresses allowed access 
                    String[] IPlist = {"", "", "", "", "", ""};
                    String _iplist = dr.getString("AccessIPs");
                    if (_iplist != null) {
                        if (!_iplist.isEmpty()) {
                            String[] ips = _iplist.split(",");
                            for (int x = 0; x < ips.length; x++) {
                                IPlist[x] = ips[x];
                            }
                        }
                    }

                    // Filled the same way as the IP slots, from the stored AccessDevices list.
                    String[] devicelist = {"", "", "", "", "", ""};
                    String _devicelist = dr.getString("AccessDevices");
                    if (_devicelist != null) {
                        if (!_devicelist.isEmpty()) {
                            String[] devices = _devicelist.split(",");
                            for (int x = 0; x < devices.length; x++) {
                                devicelist[x] = devices[x];
                            }
                        }
                    }

                    // Last IP addresses used
                    String accesshints = "";

                    // Hints come from up to five distinct IPs in the activity log, newest first;
                    // if the edited user has none, the current user's IPs are used.
                    QueryResult RsIPhints;
                    String hintSql = "select distinct `IP` from `act_log`"
                            + " where `UserID`=" + dr.getString("UID")
                            + " order by `DateTime` desc limit 5";

                    RsIPhints = db.query(hintSql);
                    if (RsIPhints.getRowCount() == 0) {
                        RsIPhints.close();
                        // if no history found try to get for current user
                        hintSql = "select distinct `IP` from `act_log`"
                                + " where `UserID`=" + session.getUserId()
                                + " order by `DateTime` desc limit 5";
                        RsIPhints = db.query(hintSql);
                    }
                    while (RsIPhints.next()) {
                        String[] ip = RsIPhints.getString("IP").split("\\.");
                        try {
                            if (ip.length > 1) { // at least its not local host
                                String localhints = RsIPhints.getString("IP") + ","
                                        + RsIPhints.getString("IP") + "/29" + ","
                                        + RsIPhints.getString("IP") + "/28" + ","
                                        + RsIPhints.getString("IP") + "/27" + ","
                                        + ip[0] + "." + ip[1] + "." + ip[2] + ".0/24,";
                                if (accesshints.isEmpty()) {
                                    accesshints = localhints;
                                } else {
                                    accesshints += "," + localhints;
                                }
                            }
                        } catch (Exception ignored) {

                        }

                    }

                    RsIPhints.close();
                    ApplicationHelper.appendSectionHeader(h, session, ApplicationHelper.translate(session, "Allowed IP Addresses"), false);
                    ApplicationHelper.appendRaw(h, "<div class=\"callout callout-info\">          <p> In each box below, you may enter either a single IP address or a subnet<br/> "
                            + "Beside each box is a list of the last 5 IP addresses and subnets used by"
                            + " this user </p></div><table class=\"table table-condensed table-striped\" >"
                            + "<tr><td>1</td><td style='width: 96%;height: 35px;'>");
                    // Each box gets the same hint list, with "," as the separator, and is capped
                    // at 35 characters, enough for an address with a subnet suffix.
                    ApplicationHelper.appendIpInput(h, session, "IP1", IPlist[0], accesshints, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>2</td><td style='width: 96%;height: 35px;'>");

                    ApplicationHelper.appendIpInput(h, session, "IP2", IPlist[1], accesshints, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>3</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendIpInput(h, session, "IP3", IPlist[2], accesshints, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>4</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendIpInput(h, session, "IP4", IPlist[3], accesshints, ",", false, new String[]{"maxlength", "35"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>5</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendIpInput(h, session, "IP5", IPlist[4], accesshints, ",", false, new String[]{"maxlength", "35"});

                    ApplicationHelper.appendRaw(h, "</td></tr></table>");

                    ApplicationHelper.appendGroupClose(h, session);

                    // devices
                    String deviceHints = "";

                    // Device hints use the same two-step lookup as the IPs but read SystemName,
                    // joining up to five names with commas.
                    QueryResult RsDevicehints;
                    // load devices recently used by the user

                    hintSql = "select distinct `SystemName` from `act_log`"
                            + " where `UserID`=" + dr.getString("UID")
                            + " order by `DateTime` desc limit 5";
                    RsDevicehints = db.query(hintSql);
                    if (RsDevicehints.getRowCount() == 0) {
                        RsDevicehints.close();
                        // if no history found try to get for current user
                        hintSql = "select distinct `SystemName` from `act_log`"
                                + " where `UserID`=" + session.getUserId()
                                + " order by `DateTime` desc limit 5";
                        RsDevicehints = db.query(hintSql);
                    }
                    while (RsDevicehints.next()) {
                        if (deviceHints.isEmpty()) {
                            deviceHints = RsDevicehints.getString("SystemName");
                        } else {
                            deviceHints += "," + RsDevicehints.getString("SystemName");
                        }
                    }
                    RsDevicehints.close();

                    ApplicationHelper.appendSection(h, session, ApplicationHelper.translate(session, "Allowed Devices(browsers)"), false,
                            "<div class=\"callout callout-info\">          <p> Each list below has the last 5 used devices/browsers. You may select any </p></div><table class=\"table table-condensed table-striped\" >"
                            + "<tr><td>1</td><td style='width: 96%;height: 35px;'>");
                    // Device boxes accept up to 100 characters and each one shows the same list of
                    // recent device names.
                    ApplicationHelper.appendDeviceInput(h, session, "DV1", devicelist[0], false, deviceHints, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>2</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(h, session, "DV2", devicelist[1], false, deviceHints, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>3</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(h, session, "DV3", devicelist[2], false, deviceHints, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>4</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(h, session, "DV4", devicelist[3], false, deviceHints, new String[]{"maxlength", "100"});
                    ApplicationHelper.appendRaw(h, "</td></tr>"
                            + "<tr><td>5</td><td style='width: 96%;height: 35px;'>");
                    ApplicationHelper.appendDeviceInput(h, session, "DV5", devicelist[4], false, deviceHints, new String[]{"maxlength", "100"});

                    ApplicationHelper.appendRaw(h, "</td></tr></table>");

                    ApplicationHelper.appendGroupClose(h, session);
                }

                // The Global-View location restriction appears only for user 1 on a multi-location
                // setup, matching the save branch, which writes AllowedLocations only for user 1.
                if ((session.isMultiLocation()) && session.getUserId() == 1) {

                    ApplicationHelper.appendRaw(h, "<hr/><h3 class=\"header left\">"
                            + "Restrict Global-Views to " + session.getLocationLabel() + "(s) below</h3>\n");

                    String[] locids = dr.getString("AllowedLocations").split(",");
                    ApplicationHelper.appendRaw(h, "<table class=\"table table-condensed table-striped\" id=\""
                            + bp + "LocationGlobalView\">");
                    if (session.locations != null) {

                        for (int i = 0; i < session.locations.size(); i++) {
                            String ckd = "";
                            if (session.locations.get(i).isActive()) {
                                // Checkbox values are 1-based positions in the session's location
                                // list, so the third location has value 3 and is checked when "3"
                                // is in the stored list; inactive locations get no row.
                                if (ApplicationHelper.listContains(((i + 1) + ""), (Object[]) locids)) {
                                    ckd = " checked";
                                }

                                ApplicationHelper.appendRaw(h, "<tr><td>" + session.locations.get(i).getName() + "</td><td>"
                                        + "<input onchange='" + bp + "AllowedLocations_changed(this)' class='acd_c' type='checkbox' "
                                        + ckd + " value='" + (i + 1) + "'></td></tr>");
                            }
                        }

                    }

                    // The script's selection is limited to this table's id, so the acd_c class
                    // shared with the day checkboxes does not mix the two lists.
                    ApplicationHelper.appendRaw(h,
                            "</table>"
                            + "<input id='" + bp + "AllowedLocations' name=\"AllowedLocations\" type='hidden'"
                            + "value=\"" + dr.getString("AllowedLocations") + "\" />"
                            + "<script>  function " + bp + "AllowedLocations_changed(caller){"
                            + "var accessdata='';"
                            + " $('.acd_c:checked',$('#" + bp + "LocationGlobalView')).each(function()"
                            + "{"
                            + " if(accessdata=='') accessdata=this.value; else accessdata+=','+this.value; "
                            + " }); $$('" + bp + "AllowedLocations').value=accessdata;"
                            + "}</script>");
                }

                // The hidden Access field starts with the user's current access string; choosing a
                // predefined group clears the popup's selections, copies that group's code
                // attribute into this field, and re-runs the popup's init.
                ApplicationHelper.appendRaw(h, "\t\n"
                        + "       <input name=\"Access\" id=\"" + bp + "Access\" "
                        + " type=\"hidden\" value=\"" + dr.getString("Access") + "\"/>"
                        + "<hr/>");

                ApplicationHelper.appendRaw(h, "    <div class=\"scrolldiv\" id=\"" + bp + "garntedpri\">"
                        + "<h3 class=\"header left\">" + ApplicationHelper.translate(session, "Granted Privileges") + "</h3>");

                ApplicationHelper.writeHeading(h, session,
                        ApplicationHelper.translate(session, "You may select Pre-Defined Privileges"));

                // Both leading options have value 0 and an empty code, so picking either saves
                // group 0 and clears the Access field.
                ApplicationHelper.appendRaw(h, "<select class=\"form-control\" name=\"PreDefinedPriv\" onchange=\"pU.ps." + bp + ".denyall('acc');$$('" + bp + "Access')"
                        + ".value=getcomboattr(this,'code');pU.ps." + bp + ".init();\" >"
                        + "       <option value=\"0\" code=\"\">"
                        + ApplicationHelper.translate(session, "Select")
                        + "</option>"
                        + "       <option value=\"0\" code=\"\">"
                        + ApplicationHelper.translate(session, "No Privilege")
                        + "</option>");

                // Lists groups owned by the current user plus the group now assigned to the edited
                // user, so the assigned group still appears when someone else owns it.
                String privGroupSql = "SELECT * FROM `prepriv` where `UserID`=" + session.getUserId() + " or `ID`=" + dr.getString("AccessGroupID");

                QueryResult privGroups = db.query(privGroupSql);
                String selected = "";
                while (privGroups.next()) {
                    selected = "";
                    // The option whose ID matches the user's AccessGroupID is preselected;
                    // selected is reset on each row so only that one gets the attribute.
                    if (dr.getInt("AccessGroupID") == privGroups.getInt("ID")) {
                        selected = "selected";
                    }
                    ApplicationHelper.appendRaw(h, "<option " + selected + " code=\"" + privGroups.getString("Modules") + "\" value=\"" + privGroups.getString("ID") + "\" >" + ApplicationHelper.escapeHtml(privGroups.getString("Description")) + "</option>");
                }

                privGroups.close();
                ApplicationHelper.appendRaw(h,
                        "    </select>");
                ApplicationHelper.appendGroupClose(h, session);

                // The module-access popup is drawn inside the privileges div and works with the
                // hidden Access field written above.
                ModuleAccessPopup.buildAccessPopup(h, session, bp, db);

                ApplicationHelper.appendRaw(h, "</div>");

                ApplicationHelper.writeFooterBlock(h, session, bp);

                // close
                dr.close();
                break;
        }

        // The title is built in every mode, including after a save or a not-found error, because
        // writePage always renders the page.
        String pageTitle = ApplicationHelper.translate(session, "Edit") + " " + session.getUserLabel();
        ApplicationHelper.writePage(request, response, db, session, pageTitle, h, rpmode);
    }

    // Doubles backslashes and single quotes so the value can sit inside single-quoted SQL text.
    // For example, O'Brien becomes O''Brien. A null input returns null, which concatenation writes
    // as the text null.
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Servlet/Page Admin_UserEdit";
    }
}
