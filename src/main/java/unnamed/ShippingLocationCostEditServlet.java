/*
 * Edits one row of shipping_locations_cost, identified by the SN request parameter. After the
 * general and view-specific access checks, rpMode decides the action. With 4 or 5 the posted
 * fields are validated and the row is updated. With 1 to 3 nothing is produced. With any other
 * value the edit form is rendered, and its header submits back with rpMode 5. Every branch writes
 * into one StringBuilder, which outputPage sends under the translated title. Save results reach
 * the user through the session's info or error message, appended to the reply.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ShippingLocationCostEditServlet - servlet for editing a record in shipping_locations_cost table
 */
@WebServlet(
        name = "SF_SLocationEdit",
        urlPatterns = {"/SF_SLocationEdit", "/SF_SLocationEdit.jsp"}
)
public class ShippingLocationCostEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);


        //CHECK IF HAS RIGHT PRIVILEGES IN THE EXACT VIEW
        String viewSN = "253";
        // View 253 is the privilege entry checked for this page.
        ApplicationHelper.checkViewAccess(request, session, db, viewSN, true);

        int sn = ApplicationHelper.getIdParam(request, "SN");
        String currentScript = ApplicationHelper.getScriptName(request);

        StringBuilder html = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                //save the submitted record

                try {
                    // prepareRequest and finishRequest bracket the update. finishRequest is not
                    // reached when validation or the update throws.
                    ApplicationHelper.prepareRequest(request, db, session);

                    int locationID = ApplicationHelper.getFormIntParam(request, "LocationID");

                    String name = ApplicationHelper.getStringParam(request, "Name");
                    int cost = ApplicationHelper.getFormIntParam(request, "Cost");
                    // Status stays 0 when the Status parameter is absent or empty.
                    int status = 0;

                    if (ApplicationHelper.isNotEmpty(ApplicationHelper.getRequestParam(request, "Status"))) {
                        status = ApplicationHelper.getFormIntParam(request, "Status");
                    }

                    // A LocationID of 0 counts as not provided. The error text uses the session's
                    // own location label.
                    if (locationID == 0) {
                        throw new ValidationException(session.getLocationLabel() + " " + ApplicationHelper.translate(session, "not provided"));
                    }

                    if (ApplicationHelper.isEmpty(name)) {
                        throw new ValidationException(ApplicationHelper.translate(session, "Store Name") + " " + ApplicationHelper.translate(session, "not provided"));
                    }

                    String updateQ = "update `shipping_locations_cost`" +
                            " set `Status`=?" + //status
                            ",`Cost`=?" + //Cost
                            ",`Name`=?" + //Name
                            ",`LocationID`=?" + //LocationID
                            " where `SN`=?";

                    //execute update statement
                    try (PreparedStatement ps = db.getConnection().prepareStatement(updateQ)) {
                        // The placeholders are bound in the order Status, Cost, Name, LocationID
                        // and SN. SN is the value read at the top of the method.
                        ps.setInt(1, status);
                        ps.setInt(2, cost);
                        ps.setString(3, name);
                        ps.setInt(4, locationID);
                        ps.setInt(5, sn);
                        ps.executeUpdate();
                    }


                    ApplicationHelper.finishRequest(request, db, session);

                    //now log user activity for info
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session, "Updated") + " " + ApplicationHelper.translateForLog(session, "Shipping Location  Cost") + " " + ApplicationHelper.translateForLog(session, "with") + " ID:" + sn);

                    //set user message

                    session.setInfoMessage(ApplicationHelper.translate(session, "Shipping Location  Costt") + " " + ApplicationHelper.translate(session, "with") + " ID: " + sn + " " + ApplicationHelper.translate(session, "updated"));




                } catch (SQLException sqlex2) {
                    // SQL failures go to handleError along with the connection and this servlet's
                    // name. Any other exception, including ValidationException, becomes the
                    // session's error message.
                    ApplicationHelper.handleError(db.getConnection(), sqlex2, session, this.getServletInfo());
                } catch (Exception ex2) {
                    session.setErrorMessage(ex2.getMessage());
                }

                // The reply is appended after both success and failure, so whichever message was
                // set above is shown.
                ApplicationHelper.appendReply(html, session, null);
                break;

            default: //show the edit form

                // Only the first row returned for this SN is read to prefill the form.
                QueryResult result = db.executeQuery("SELECT * FROM `shipping_locations_cost` where `SN`=" + sn);
                result.next();

                // The header carries rpMode=5, so submitting the form reaches the save branch.
                ApplicationHelper.writeFilterHeader(html, session, currentScript, new String[]{"rpMode", "5"});

                // SN travels as a hidden input, so the save request identifies the same row.
                ApplicationHelper.appendHiddenInput(html, session, "SN", sn + "", "ID");
                //NOTE status field for disable or enable
                ApplicationHelper.appendCheckboxWithScript(html, session, "Status", "1", "0", result.getInt("Status") == 1, ApplicationHelper.translate(session, "Status") + "(" + ApplicationHelper.translate(session, "enable") + "/" + ApplicationHelper.translate(session, "disable") + ")", null, new String[]{});

                // The current LocationID, Cost and Name prefill their controls. The name input
                // accepts at most 200 characters.
                ApplicationHelper.appendLocationSelect(html, session, result.getString("LocationID"), null);
                ApplicationHelper.appendTextInput(html, session, "Cost", result.getString("Cost"), ApplicationHelper.translate(session, "Cost"));
                //Name  textfield
                ApplicationHelper.appendTextInputMaxLength(html, session, "Name", result.getString("Name"), ApplicationHelper.translate(session, "Shipping Location"), 200);

                //write the form footer in the html output
                ApplicationHelper.writeEditFormFooter(html, session, currentScript);
                result.close();



        }

        //OUTPUT PAGE IN RESPONSE
        ApplicationHelper.outputPage(request, response, db, session, ApplicationHelper.translate(session, "Edit Shipping Location Cost"), html, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "SF_SLocationEdit";
    }
}
