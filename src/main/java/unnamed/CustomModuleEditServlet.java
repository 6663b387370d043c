/*
 * Edits an existing custom module chosen by the TableID parameter: its description, template flag,
 * location and the per-user view, add, edit and delete permissions. The module row is read before
 * the mode switch, so both the form and the save step start from the stored values. rpMode 4 or 5
 * with assignusers set rewrites the shareddatabase row, deletes all of the module's permission
 * rows and inserts one row per checked user. Values outside 1 to 5 draw a form, filled from the
 * database, that posts back with rpMode 5. Both paths end in outputPage with an extra false
 * argument.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: CustomModule_Edit
 *
 */
@WebServlet(name="CustomModule_Edit" , urlPatterns= {
    "/CustomModule_Edit",
    "/CustomModule_Edit.jsp"
})
public class CustomModuleEditServlet extends ApplicationServlet {

    public CustomModuleEditServlet() {
        super();
    }

    @Override
    public void renderPage(HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session) {
        PageUtils.checkAccess(request, response, session, db);
        PageUtils.checkAccess(request, session, db, "43", true);
        String sql;
        int k;
        String scriptName = PageUtils.getScriptName(request);
        String mainswtichname = "";
        final StringBuilder ret = new StringBuilder();
        int rpMode = PageUtils.getIntParameter(request, "rpMode");
        QueryResult crecord;
        // an explicit script name in the request replaces the default one
        if (PageUtils.hasValue(PageUtils.getParameterValue(request, "scriptname"))
                && PageUtils.getParameterValue(request, "scriptname").matches("[\\w./-]+")) {
            // The script name ends up in hidden fields and in the class and id names of the
            // toggled divs. The pattern [\w./-]+ admits only letters, digits, underscore, dot,
            // slash and hyphen, so "Edit.jsp" passes while "a b" or "x'y" keeps the default.
            scriptName = PageUtils.getParameterValue(request, "scriptname");
        }
        int sharedtabID;
        String sharedtabName;
        String sharedtabDescription;
        String shlocID;
        int n = 0;
        String InsCondition = "";
        String strExtra = "";
        String strExtra1 = "";
        // TableID chooses the module for every query below, and the form sends it back as a hidden
        // field.
        sharedtabID = PageUtils.getIdParameter(request, "TableID");
        int hasusers = 0;
        crecord = db.query("SELECT * FROM `shareddatabase` where `ID`=" + sharedtabID);
        // The columns below are read from the first row, so TableID must name an existing module.
        crecord.next();

        int sharedtabViewTemplate = crecord.getInt("UseTemplate");

        sharedtabName = crecord.getString("TableName");
        sharedtabDescription = crecord.getString("Description");
        shlocID = crecord.getString("LocationID");
        // Any non-empty stored UserIDS list marks the module as user-restricted. That preselects
        // "Yes" and shows the user table when the form first loads.
        if (PageUtils.hasValue(crecord.getString("UserIDS"))) {
            hasusers = 1;
        }
        switch (rpMode) {
            case 5:
            case 4:

                // The hidden assignusers field written by the form gates the save, so a mode 4 or
                // 5 request without it only returns an empty body.
                if (PageUtils.isFlagSet(PageUtils.getParameterValue(request, "assignusers"))) {
                    try {
                        PageUtils.prepareRequest(request, db, session);

                        int UseTemplate = PageUtils.getIntValue(request, "UseTemplate");

                        // The stored location is replaced by the posted one, and null or empty
                        // becomes 0 so that the unquoted SQL value stays numeric.
                        shlocID = PageUtils.getLocationId(request, session, db, "-1");
                        if ((shlocID == null) || shlocID.isEmpty()) {
                            shlocID = "0";
                        }
                        sharedtabDescription = PageUtils.getStringParameter(request, "Description");

                        String UserIDS = "NULL";

                        int attach = PageUtils.getIntValue(request, "UsersAttached");
                        String[] users = null;
                        if (attach == 1) {
                            users = PageUtils.getStringArrayParameter(request,"A[]");

                            if (users == null || users.length <= 0) {
                                // nobody selected: treat the module as not restricted to users
                                attach = 0;
                            } else {
                                // Checked user ids become one quoted, comma-joined list, for
                                // example '3,7' for users 3 and 7. If nobody is attached, the
                                // column is set back to NULL.
                                UserIDS = "'" + PageUtils.escapeSql(PageUtils.joinValues(",", users)) + "'";

                            }
                        }

                        db.executeUpdate("UPDATE `shareddatabase` SET `Description` = '" + PageUtils.escapeSql(sharedtabDescription) + "'"
                          + ",`UserIDS` = " + UserIDS + ""
                          + ",`LocationID`=" + shlocID + " "
                                + ", `UseTemplate`=" + UseTemplate + " WHERE `ID` =" + sharedtabID + "  ");
                        // Permissions are replaced, not merged. Every row for this module is
                        // deleted first and only the checked users are inserted again, so an
                        // unchecked user loses access and attach 0 leaves no rows at all.
                        db.executeUpdate("delete  from `shareddatabase_users` where  `TableID`=" + sharedtabID + " ");
                        if (attach == 1) {

                            for (String usrid : users) {
                                k = PageUtils.getUserId(usrid);

                                if (k > 0) {
                                    // Unlike the create page, this page also stores a view flag,
                                    // read from V<UID> next to A, E and D.
                                    int V = PageUtils.getIntValue(request,"V" + usrid);
                                    int A = PageUtils.getIntValue(request,"A" + usrid);
                                    int E = PageUtils.getIntValue(request,"E" + usrid);
                                    int D = PageUtils.getIntValue(request,"D" + usrid);

                                    db.executeUpdate("insert into `shareddatabase_users` set `TableID`=" + sharedtabID + ",`UID`=" + k + ",`A`=" + A + ",`E`=" + E + ",`D`=" + D + ",`V`=" + V);
                                }

                            }
                        }

                        // The success message is set only if the UPDATE, the DELETE and every
                        // insert ran without an exception.
                        session.setSuccessMessage("Module Info saved");
                    } 
                    catch (final SQLException exp) {
                        PageUtils.logDatabaseError(db.getConnection(), exp, session, getServletInfo());
                    } catch (final Exception e) {
                        session.setErrorMessage(e.getMessage());
                    }
                    // appendReply runs after success or failure alike, so the save request returns
                    // a reply body in both cases.
                    PageUtils.appendReply(ret, session, null);
                }

                break;
            case 3:
            case 2:
            case 1:
                break;
            default:

                // The post comes back with rpMode 5, and the hidden script name lets an accepted
                // override survive the round trip.
                PageUtils.writeHiddenFields(ret, session, scriptName, "rpMode", "5");
                PageUtils.writeHiddenScriptName(ret, scriptName, session);

                // assignusers=1 satisfies the check in the save branch, and TableID makes the save
                // request load and update the same module.
                PageUtils.appendHtmlLine(ret, "<input name=\"assignusers\" type=\"hidden\" value=\"1\" /><input name=\"TableID\" type=\"hidden\"  value=\"" + sharedtabID + "\" />");
                PageUtils.writeTextFieldMaxLength(ret, session, "Description", sharedtabDescription, PageUtils.translate(session, "Module Name"), 100);
                // The box starts checked only when the stored UseTemplate is 1.
                PageUtils.writeCheckboxField(ret, session, "UseTemplate", "1", "0", sharedtabViewTemplate == 1, "Use Custom Template for record display", null);
                if (session.getLocationMode() == 1) {
                    PageUtils.appendHtmlLine(ret, "<hr/><div class=\"callout callout-info\"><p>" + PageUtils.translate(session, "If the module is to be used only in a particular") + " " + session.getLocationLabel() + " " + PageUtils.translate(session, "then select it") + "</p></div>");
                    // The picker starts at the module's stored location.
                    PageUtils.writeLocationPicker(ret, session, shlocID, "-1");
                }

                PageUtils.appendHtmlLine(ret, "<hr/><div class=\"callout callout-info\"><p>" + PageUtils.translate(session, "If the module is to be used only by specific") + " " + session.getUserLabel() + "s "
                        + PageUtils.translate(session, "then specify all the allowed") + " " + session.getUserLabel() + "s "
                        + PageUtils.translate(session, "and the actions they are allowed to do") + "</p></div>");
                // hasusers picks which option starts selected, so the select matches the stored
                // user list.
                PageUtils.writeSection(ret, session, PageUtils.translate(session, "To be used by only specific") + " " + session.getUserLabel() + "(s)", "<select class=\"form-control\"  name=\"UsersAttached\"  onchange=\" $('." + scriptName + "AddUsers').hide(); $('#" + scriptName + "AddUsers'+this.value).show();\" >"
                                + "<option value=\"0\"  " + (((hasusers == 0)) ? "selected" : "") + " >" + PageUtils.translate(session, "No") + "</option>"
                                + "<option value=\"1\" " + ((hasusers == 1) ? "selected" : "") + " > " + PageUtils.translate(session, "Yes") + "</option>"
                        + "     </select>");

                    // The starting visibility follows hasusers, so the correct div shows before
                    // any onchange fires.
                    PageUtils.appendHtmlLine(ret, "<div class=\"" + scriptName + "AddUsers\" style=\"" + ((hasusers == 0) ? "" : "display:none;") + "\" id=\"" + scriptName + "AddUsers0\">"
                            + "</div>"
                            + "<div class=\"" + scriptName + "AddUsers\" style=\"" + ((hasusers == 1) ? "" : "display:none;") + "\" id=\"" + scriptName + "AddUsers1\">");
                
                 PageUtils.appendHtmlLine(ret, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th>" + PageUtils.translate(session, "Allowed") + "</th>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + PageUtils.translate(session, "Name") + "</th>"
                            + "<th>" + PageUtils.translate(session, "View Records") + "</th>"
                   + "<th>" + PageUtils.translate(session, "Add Records") + "</th>"
                            + "<th>" + PageUtils.translate(session, "Edit Records") + "</th>"
                            + "<th>" + PageUtils.translate(session, "Delete Records") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                    // Lists every enabled user joined to their staff row, left-joined to this
                    // module's permission rows, so users without a row still appear. FullName
                    // joins Title, an optional FirstName and LastName: 'Dr', 'Ann', 'Lee' gives
                    // "Dr Ann Lee", and a NULL FirstName gives "Dr Lee".
                    sql = "  select  `users`.`UID`   ,concat(`staff`.`Title`,IFNULL(concat(' ',`staff`.`FirstName`),''),' ',`staff`.`LastName`  ) as `FullName`  ,`shareddatabase_users`.`UID`>0 as `Allowed`,`A`,`E`,`D`,`V` from `users` join `staff` on `users`.`StaffID`=`staff`.`ID` and `users`.`Enabled`=1 left join `shareddatabase_users` on `shareddatabase_users`.`UID`=`users`.`UID` and `shareddatabase_users`.`TableID`=" + sharedtabID + "";
                    crecord = db.query(sql + " order by `UID` asc ");
                    // Boxes are pre-checked from the stored Allowed, V, A, E and D values, and
                    // their names match the ones the save loop reads.
                    while (crecord.next()) {
                        PageUtils.appendHtmlLine(ret, "<tr>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A[]\" " + ((crecord.getInt("Allowed") == 1) ? "checked" : "") + " value=\"" + crecord.getString("UID") + "\"/></td>"
                                + "<td>" + crecord.getString("UID") + "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(crecord.getString("FullName")) + "</td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"V" + crecord.getString("UID") + "\" " + ((crecord.getInt("V") == 1) ? "checked" : "") + " value=\"1\"/></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A" + crecord.getString("UID") + "\" " + ((crecord.getInt("A") == 1) ? "checked" : "") + " value=\"1\"/></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"E" + crecord.getString("UID") + "\" " + ((crecord.getInt("E") == 1) ? "checked" : "") + " value=\"1\"/></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"D" + crecord.getString("UID") + "\" " + ((crecord.getInt("D") == 1) ? "checked" : "") + " value=\"1\"/></td>"
                                + "</tr>");
                    }

                    PageUtils.appendHtmlLine(ret, "</tbody></table></div>");
                     PageUtils.appendHtmlLine(ret, "</div>");
                PageUtils.writeSaveButtons(ret, session, scriptName);
                break;
        }
        // The title reads as the user-assignment page, and outputPage receives rpMode and false
        // after the body.
        PageUtils.outputPage(request, response, db, session, PageUtils.translate(session, "Custom Module") + " - " + PageUtils.translate(session, "Add/Remove Users"), ret, rpMode, false);

    }

    @Override
    public String getServletInfo() {
		// This string also identifies the servlet in logDatabaseError.
		return "CustomModule_Edit";
    }
}
