/*
 * Deletes one production participation record in two requests. With no recognised rpMode it looks
 * the record up by the ID parameter through SqlBuilder.productionParticipantsQuery, passing
 * Editable=1 and, unless the user has privilege 35 or is user 1, the session location ID. It then
 * shows the record's details with a confirmation form. That form posts back with rpMode 4, the ID
 * and a revert flag, and the second request re-runs the same lookup, deletes the row from
 * prodparticipans, logs the action and sets a success or error message on the session.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Delete  Production Participation record associated with a single StockIntake
 * and a single staff
 */
@WebServlet(name = "ProdParticipants_Del", urlPatterns = {"/ProdParticipants_Del", "/ProdParticipants_Del.jsp"})

public class ProdParticipantsDeleteServlet extends ApplicationServlet
{

    // After the access check and the privilege 238 check, the method dispatches on rpMode. Modes 1
    // to 3 add no content, modes 4 and 5 perform the delete, and any other value shows the
    // confirmation page.
    @Override
    @SneakyThrows
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session)
    {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.requirePrivilege(request, session, db, "238", true );
        // read the script name from request
        String thisScript = ApplicationHelper.getScriptName(request);
        String query = "";
        QueryResult res = null;
        final StringBuilder content = new StringBuilder();

        int formMode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (formMode)
        {
            case 1:
            case 2:
            case 3:
                break;
            case 4:

            case 5:
            {
                try
                {
                    // Workaround to avoid compile time error
                    if (false)
                        throw new SQLException();
                    // Nothing is deleted unless the revert flag from the confirmation form is
                    // present; a mode 4 or 5 request without it only renders the page with empty
                    // content.
                    if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "revert")))
                    {
                        ApplicationHelper.prepareSession(request, db, session);

                        // The filter map is built exactly as in the default branch, so the record
                        // is looked up and checked again at delete time instead of relying on what
                        // the form sent.
                        String ID = ApplicationHelper.getParamValue(request, "ID");
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("ID", ID);
                        params.put("Editable", "1");
                        if (!(session.hasPrivilege(35) || session.getUserId() == 1))
                        {
                            params.put("LocationID", "" + session.getLocationId());
                        }
                        query = String.format("SELECT %s", SqlBuilder.productionParticipantsQuery(session.getQueryTemplate("StockIntakeEditLimit"), params));
                        res = db.executeQuery(query);
                        String staffID = "";
                        // Any exception while reading the first row, including the blank-ID check,
                        // is replaced by one ValidationException naming the requested ID, so a
                        // missing row and a no-longer-editable row give the same message.
                        try
                        {
                            res.next();
                            if (ApplicationHelper.isBlank(res.getString("ID")))
                            {
                                throw new ValidationException("");
                            }
                            
                            // The staff ID is kept only for the activity log entry written after
                            // the delete.
                            staffID =res.getString("StaffID");
                        }
                        catch (final Exception ex)
                        {
                            throw new ValidationException("Production participation record:" + ID + " not found or its no longer editable");
                        }


                        // parseId turns the ID into an int before it goes into the statement, so
                        // the delete uses the numeric value rather than the raw parameter text.
                        query = "delete from `prodparticipans`   WHERE `ID` =" + ApplicationHelper.parseId(ID) + " ";
                        db.executeUpdate(query);

                        // The log text is translated words around the record and staff IDs; with a
                        // staff term of Staff it could read 'Deleted Production Participation
                        // record with ID:12 for Staff: 7'.
                        ApplicationHelper.logActivity(request, session, db,
                                ApplicationHelper.translate(session, "Deleted") + " "
                                        + ApplicationHelper.translate(session, "Production") + " "
                                        + ApplicationHelper.translate(session, "Participation") + " "
                                        + ApplicationHelper.translate(session, "record") + " "
                                        + ApplicationHelper.translate(session, "with") + " ID:" + ID + " "
                                        + ApplicationHelper.translate(session, "for") + " "
                                        + ApplicationHelper.translate(session, session.getStaffTerm()) + ": "
                                        + staffID );

                        session.setSuccessMessage("Production Participation record with ID: '" + ID + "'  Deleted");


                        res.close();
                    }
                    break;
                }
                catch (final SQLException ex)
                {
                    // SQL failures go to handleSqlException with the connection and this servlet's
                    // name; other failures, including the validation messages above, go to
                    // handleException and their message becomes the session error.
                    ApplicationHelper.handleSqlException(db.getConnection(), ex, session, getServletInfo());
                }
                catch (final Exception ex)
                {
                    ApplicationHelper.handleException(ex, session);
                    session.setErrorMessage(ex.getMessage());
                }
                break;
            }
            default:
            {
                // read the ID of the record to delete
                String ID = ApplicationHelper.getParamValue(request, "ID");
                // A missing ID throws at once; this branch has no catch, so the exception leaves
                // the method.
                if (ApplicationHelper.isBlank(ID))
                {
                    throw new ValidationException(" Record Not Found");
                }
                Map<String, String> params = new HashMap<String, String>();
                params.put("ID", ID);
                params.put("Editable", "1");
                if (!(session.hasPrivilege(35) || session.getUserId() == 1))
                {
                    params.put("LocationID", "" + session.getLocationId());
                }
                // Same template and filters as the delete branch; only the first row is read, and
                // a blank ID in it means no record matched.
                query = String.format("SELECT %s", SqlBuilder.productionParticipantsQuery(session.getQueryTemplate("StockIntakeEditLimit"), params));
                res = db.executeQuery(query);
                res.next();
                if (ApplicationHelper.isBlank(res.getString("ID")))
                {
                    throw new ValidationException("The Specified Record Not Found");
                }
                // form HTML
                ApplicationHelper.appendHtml(content, "<table class=\"table table-condensed table-striped\"><tbody>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Record ID") + ": </td><td>" + res.getString("ID") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Date Produced") + ": </td><td>"
                        + ApplicationHelper.formatDateRange(session.dateFormat, session.getTimeZone(), res.getString("DatePurchased"), res.getString("DateRegistered_")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Stock-Intake") + " ID:</td><td>" + res.getString("StockIntakeID") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, session.getStaffTerm()) + ":</td><td>" + res.getString("StaffID") + " : "
                        + res.getString("StaffName") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, session.getProductTerm()) + ":</td><td>" + res.getString("ProductID") + " : " + res.getString("Product") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Qty") + ":</td><td>" + ApplicationHelper.formatQuantity(res.getNumber("Qty"), res.getString("Measure")) + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, session.getWarehouseTerm()) + ":</td><td>" + res.getString("WareHouse") + "</td></tr>"
                        + (session.getMultiOfficeMode() == 1 ? "<tr><td>" + ApplicationHelper.translateLabel(session, session.getOfficeLocationTerm()) + ":</td><td>" + res.getString("OfficeLocation") + "</td></tr>" : "")
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Notes") + ":</td><td>" + res.getString("Notes") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Reg By") + ":</td><td>" + res.getString("RegisterdBy") + "</td></tr>"
                        + "<tr><td>" + ApplicationHelper.translateLabel(session, "Date Registered") + ":</td><td>"
                        + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("DateRegistered") + " " + res.getString("DateRegistered_")) + "</td></tr>"
                        + "</tbody>"
                        + "</table>");
                // the form to confirm the deletion of this record
                ApplicationHelper.appendHtml(content, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                // The confirmation form posts rpMode 4 back to this script with the escaped ID and
                // revert=1, which sends the next request into the delete branch.
                ApplicationHelper.writeHiddenScriptName(content, thisScript, session);
                ApplicationHelper.appendHtml(content,
                        "<input  type=\"hidden\" name=\"ID\" value=\"" + escapeAttribute(ID) + "\"/>"
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />"
                        + "</form>");
                break;
            }
        }
        // Every mode ends here, so a message set on the session in mode 4 or 5 reaches the shared
        // page helper together with the possibly empty content.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translateLabel(session, "Deleted Production Participation record"), content, formMode);
    }

    @Override
    public String getServletInfo()
    {
        return "ProdParticipants_Del";
    }

    // Escapes the five characters special in HTML attribute values, one character at a time, and
    // copies every other character unchanged; null gives an empty string, and 12"a becomes
    // 12&quot;a.
    private static String escapeAttribute(final String value)
    {
        if (value == null)
        {
            return "";
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            final char c = value.charAt(i);
            switch (c)
            {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
