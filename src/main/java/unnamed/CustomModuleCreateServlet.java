/*
 * Serves a page that creates a custom module: a row in `shareddatabase`, a new database table that
 * holds only an auto-increment ID, and optional per-user add, edit and delete permission rows.
 * renderPage branches on the rpMode request parameter. Any value outside 1 to 5 builds the entry
 * form, which posts back with rpMode 4 and createtable=1. Modes 4 and 5 with that flag run the
 * inserts, and modes 1 to 3 add nothing. Every branch ends in outputPage with the HTML gathered in
 * ret, and failures are reported through the session's messages rather than thrown to the caller.
 */
package unnamed;

import java.sql.SQLException;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class for Servlet: CustomModule_Create
 *
 */
 @WebServlet(name="CustomModule_Create" , urlPatterns= {
	"/CustomModule_Create",	
	"/CustomModule_Create.jsp" })
 public class CustomModuleCreateServlet extends ApplicationServlet {

    public CustomModuleCreateServlet() {
        super();
    }

    @Override
    public void renderPage(HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session) {
        // Access is checked twice, first in general and then against the "43" key with the flag
        // true, before any parameter is read or any row is written.
        PageUtils.checkAccess(request, response, session, db);
        PageUtils.checkAccess(request, session, db, "43", true);
        String sql;
        int k;
        final String scriptName = PageUtils.getScriptName(request);
        String mainswtichname = "";
        final StringBuilder ret = new StringBuilder();
        // Values other than 1 to 5 fall to the default branch that draws the form, so the form and
        // the save step are two requests to this same servlet.
        int rpMode = PageUtils.getIntParameter(request, "rpMode");
        QueryResult crecord;

        switch (rpMode) {
            case 5:
            case 4:
                // The save runs only when the form's hidden createtable field is set, so a mode 4
                // or 5 request without it gives an empty body.
                if (PageUtils.isFlagSet(PageUtils.getParameterValue(request, "createtable"))) {
                    try {
                        int shareddatabasetabID;
                        // prepareRequest is paired with finishRequest, which runs only after every
                        // insert has succeeded. An exception jumps straight to the catch blocks.
                        PageUtils.prepareRequest(request, db, session);
                        final int UseTemplate = PageUtils.getIntValue(request, "UseTemplate");
                        final String Description = PageUtils.getStringParameter(request, "Description");
                        // A null or empty location becomes 0, so the unquoted LocationID in the
                        // INSERT is still a number.
                        String LocationID = PageUtils.getLocationId(request, session, db, "-1");
                        // UserIDS is spliced into the SQL without quotes, so it stays the SQL
                        // keyword NULL unless checked users replace it with a quoted list.
                        String UserIDS = "NULL";
                        if((LocationID == null) || (LocationID.isEmpty())){LocationID = "0";}
                        int attach = PageUtils.getIntValue(request, "UsersAttached");
                        String[] users = null;
                        if (attach == 1) {
                            users = PageUtils.getStringArrayParameter(request, "A[]");
                            if (users == null || users.length <= 0) {
                                // nobody selected: treat the module as not restricted to users
                                attach = 0;
                            } else {
                                // The chosen ids are joined with commas, escaped and quoted, so
                                // users 3 and 7 are stored as '3,7'.
                                UserIDS = "'" + PageUtils.escapeSql(PageUtils.joinValues(",",users)) + "'";
                            }
                        }

                        // The physical table name comes from "ds_" and a random id, shortened by
                        // truncate with 0 and 12. The same variable feeds both the shareddatabase
                        // row and CREATE TABLE, which keeps the two in step.
                        final String TableName = PageUtils.truncate("ds_" + PageUtils.generateRandomId(),0,12);

                        // ID=NULL lets the auto-increment column pick the key. LocationID and
                        // UseTemplate go in unquoted as numbers, while Description is escaped and
                        // quoted.
                        db.executeUpdate("INSERT INTO `shareddatabase` set `ID`=NULL, `LocationID`=" + LocationID
                                + ", `DateCreated`=UTC_TIMESTAMP()"
                                + ", `TableName`='" + TableName + "'"
                                + ", `Description`='" + PageUtils.escapeSql(Description) + "'"
                          + ",`UserIDS` = " + UserIDS + ""
                                + ", `UseTemplate`=" + UseTemplate
                                + "");

                        // The key of the row just inserted becomes the module id. A value of 0
                        // means no row was saved, and the ValidationException then lands in the
                        // generic catch, where its message becomes the session error.
                        shareddatabasetabID = db.getLastInsertId();
                        if (shareddatabasetabID==0) {throw new ValidationException("Could Not Save Record"); }
                        // The new table starts with only its ID primary key. Fields are added
                        // later on the structure edit page that the success message links to.
                        db.executeUpdate("CREATE TABLE IF NOT EXISTS `" + TableName + "` ("
                                + "`ID` int unsigned NOT NULL auto_increment,"
                                + "PRIMARY KEY  (`ID`)"
                                + ") ENGINE=InnoDB"
                        );
                        // users is non-null here, because attach stays 1 only when A[] held at
                        // least one value.
                        if (attach == 1) {
                            for (String usrid : users) 
                            {

                               // Each A[] value is turned into a numeric user id, and values that
                               // give 0 or less are skipped.
                               k = PageUtils.getUserId(usrid);

                               if (k > 0) {
                                    // Permission boxes are named by a letter plus the user id, so
                                    // for user 7 the request fields are A7, E7 and D7.
                                    int A = PageUtils.getIntValue(request, "A" + usrid);
                                    int E = PageUtils.getIntValue(request, "E" + usrid);
                                    int D = PageUtils.getIntValue(request, "D" + usrid);

                                    db.executeUpdate("insert into `shareddatabase_users` set `TableID`=" + shareddatabasetabID + ",`UID`=" + k + ",`A`=" + A + ",`E`=" + E + ",`D`=" + D);
                                }

                            }
                        }

                        PageUtils.finishRequest(request, db, session);
                        // The activity log entry is written only after finishRequest, so a failed
                        // save leaves no "Created" entry.
                        PageUtils.logActivity(request, session, db, PageUtils.translateForLog(session, "Created") + " " + PageUtils.translateForLog(session, "Custom Module") + " " + PageUtils.translateForLog(session, "with") + " ID:" + shareddatabasetabID);
                        // The message links to and auto-opens the structure edit page for the new
                        // TableID. Description appears in both an HTML attribute and a JavaScript
                        // string, so it is escaped separately for each.
                        session.setSuccessMessage("Custom Module with ID:" + shareddatabasetabID + " created" + "<br/><a  href='CustomModule_StructureEdit.jsp?TableID=" + shareddatabasetabID + "' title='Add/Remove Fields : " + PageUtils.escapeHtml(Description) + "'>" + PageUtils.translate(session, "Click here to add/remove fields in the module") + "</a>" + "<script> pU.load_atag_url('CustomModule_StructureEdit.jsp?TableID=" + shareddatabasetabID + "','Add/Remove Fields : " + PageUtils.escapeJs(Description) + "');</script>");
                    } catch (final SQLException exp) {
                        // SQL errors are logged with the connection and this servlet's info
                        // string. Any other failure, including the validation exception above,
                        // only sets the session error message.
                        PageUtils.logDatabaseError(db.getConnection(), exp, session, getServletInfo());
                    } catch (final Exception e) {
                        session.setErrorMessage(e.getMessage());
                    }
                }
                break;
            case 3:
            case 2:
            case 1:
                break;
            default:
                // The hidden fields make the post come back with rpMode 4, and the createtable
                // field below satisfies the check in the save branch.
                PageUtils.writeHiddenFields(ret, session, scriptName, "rpMode", "4");
                PageUtils.appendHtmlLine(ret, "<input  type=\"hidden\" name=\"createtable\" value=\"1\"/>");
                PageUtils.writeTextFieldMaxLength(ret, session, "Description", "", PageUtils.translate(session, "Name"), 100);
                PageUtils.writeCheckboxField(ret, session, "UseTemplate", "1", "0", false, "Use Custom Template for record display", null);
                // The location picker is shown only in location mode 1. Without it, the save step
                // still calls getLocationId with the default "-1".
                if (session.getLocationMode() == 1) {
                    PageUtils.appendHtmlLine(ret, "<hr/><div class=\"callout callout-info\"><p>" + PageUtils.translate(session, "If the module is to be used only in a particular") + " " + session.getLocationLabel() + " " + PageUtils.translate(session, "then select it") + "</p></div>");
                    PageUtils.writeLocationPicker(ret, session, "", "-1");
                }
                    PageUtils.appendHtmlLine(ret, "<hr/><div class=\"callout callout-info\"><p>" + PageUtils.translate(session, "If the module is to be used only by specific") + " " + session.getUserLabel() + "s "
                            + PageUtils.translate(session, "then specify all the allowed") + " " + session.getUserLabel() + "s "
                            + PageUtils.translate(session, "and the actions they are allowed to do") + "</p></div>");
                    // The select's onchange hides every element with the class
                    // scriptName+"AddUsers" and shows the one whose id ends in the chosen value.
                    // Choosing 1 reveals the user table in ...AddUsers1, and choosing 0 shows the
                    // empty ...AddUsers0.
                    PageUtils.writeSection(ret, session, PageUtils.translate(session, "To be used by only specific") + " " + session.getUserLabel(), "<select class=\"form-control\"  name=\"UsersAttached\"  onchange=\" $('." + scriptName + "AddUsers').hide(); $('#" + scriptName + "AddUsers'+this.value).show();\" >"
                            + "<option value=\"0\" selected >" + PageUtils.translate(session, "No") + "</option>"
                            + "<option value=\"1\" > " + PageUtils.translate(session, "Yes") + "</option>"
                            + "     </select>");
                    PageUtils.appendHtmlLine(ret, "<div class=\"" + scriptName + "AddUsers\" style=\"display:none;\" id=\"" + scriptName + "AddUsers0\"></div>"
                            + "<div class=\"" + scriptName + "AddUsers\" style=\"display:none;\" id=\"" + scriptName + "AddUsers1\">");
                    // moduleUsersQuery with a null map supplies everything after SELECT, and the
                    // loop below reads its UID and FullName columns.
                    sql = "SELECT "+SqlBuilder.moduleUsersQuery((Map) null);
                    crecord = db.query(sql + " order by `UID` asc ");
                    PageUtils.appendHtmlLine(ret, "<div  class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"
                            + "<thead><tr><th>" + PageUtils.translate(session, "Allowed") + "</th>"
                            + "<th st=\"1\">ID</th>"
                            + "<th st=\"0\">" + PageUtils.translate(session, "Name") + "</th>"
                            + "<th>" + PageUtils.translate(session, "Add Records") + "</th>"
                            + "<th>" + PageUtils.translate(session, "Edit Records") + "</th>"
                            + "<th>" + PageUtils.translate(session, "Delete Records") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                    // Each row posts its UID in A[] when the user is allowed, plus A<UID>, E<UID>
                    // and D<UID> boxes that the save loop reads back by the same names. A[] and
                    // A<UID> are separate fields.
                    while (crecord.next()) {
                        PageUtils.appendHtmlLine(ret, "<tr>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A[]\" value=\"" + crecord.getString("UID") + "\"/></td>"
                                + "<td>" + crecord.getString("UID") + "</td>"
                                + "<td>" + PageUtils.escapeHtml(crecord.getString("FullName")) + "</td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"A" + crecord.getString("UID") + "\" value=\"1\"/></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"E" + crecord.getString("UID") + "\" value=\"1\"/></td>"
                                + "<td><input cbig=\"1\" type=\"checkbox\" name=\"D" + crecord.getString("UID") + "\" value=\"1\"/></td>"
                                + "</tr>");
                    }

                    PageUtils.appendHtmlLine(ret, "</tbody></table></div>");
                    // Closes the AddUsers1 div opened before the table, so the whole table toggles
                    // with the select.
                    PageUtils.appendHtmlLine(ret, "</div>");
                    PageUtils.writeSaveButtons(ret, session, scriptName);
                break;
        }

        // outputPage runs for every rpMode, including 1 to 3 with an empty body.
        PageUtils.outputPage(request, response, db, session, PageUtils.translate(session, "Custom Modules") + " - " + PageUtils.translate(session, "Create"), ret, rpMode);

    }

    @Override
    public String getServletInfo() {
		// This string also identifies the servlet in logDatabaseError.
		return "CustomModule_Create";
    }
}
