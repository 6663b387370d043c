/*
 * Edits one row of the class table, chosen by the rpMode parameter. With no recognised mode it
 * loads the row named by ClassID and renders a form with its ID, Status toggle, Name and, for
 * users with locations, a location select. Modes 4 and 5 parse the submitted fields, require a
 * Name, update the row named by LClassID, log the change and set a session message. Modes 1 to 3
 * build no content, and the content is handed to writePage afterwards.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_ClaEdit", urlPatterns = {
"/Prod_ClaEdit", "/Prod_ClaEdit.jsp"})
public class ProdClassEdit extends ApplicationServlet {

 @Override
 public void renderPage(HttpServletRequest request, 
            HttpServletResponse response, 
            DbConnection db, UserSession user) {

        // Security Check
        ApplicationHelper.checkAccess(request, response, user, db);
         // Checked before rpMode is read, so both the form and the update need this permission.
         ApplicationHelper.checkPermissions(request, user, db, "207", true);
        //setup variables
        String page = ApplicationHelper.getScriptName(request);
        StringBuilder content = new StringBuilder();

        // 4 or 5 updates, 1 to 3 do nothing, and any other value, including a missing one, renders
        // the edit form.
        int actionCode = ApplicationHelper.getIntParam(request, "rpMode");

        switch (actionCode) {

            case 1:
            case 2:
            case 3: {

                break;
            }

            case 4:
            case 5: {

                try {

                    // The LClassID read next is trimmed and normalised through Long, so " 09 "
                    // becomes "9". A non-numeric value throws NumberFormatException, which becomes
                    // the session error message.
                    ApplicationHelper.prepareRequest(request, db, user);

                    //parameters

                    String rid = Long.toString(Long.parseLong(ApplicationHelper.getParam(request, "LClassID").trim()));

                    String Name = ApplicationHelper.getParam(request, "Name");

                   
                    String Status;

                    // No Status parameter means the row is saved disabled, as 0. A present value
                    // must parse as a long, otherwise the generic catch reports it.
                    if (ApplicationHelper.hasValue(ApplicationHelper.getRawParam(request, "Status"))) {
                        Status = Long.toString(Long.parseLong(ApplicationHelper.getParam(request, "Status").trim()));
                    } else {
                        Status = "0";
                    }

                    // Only users with locations get a looked-up location. An empty result, or a
                    // user without locations, stores "0".
                    String LocationID = "";

                            if (user.hasLocations()) {

                                LocationID = ApplicationHelper.getLocationId(request, user, db, "-1");

                            }

                    //validate
                    if (ApplicationHelper.isEmpty(LocationID)){
                    
                     LocationID = "0";
                    
                    }        
                    //validate
                    if (ApplicationHelper.isEmpty(Name)) {

                        // Raised before the update is built, so an empty Name changes nothing in
                        // the table.
                        throw new ValidationException("Name  not provided");

                    }



                    //------ construct sql for table
                    String query;

                    //perform action
                    query = "update  `class` set  `Name`='" + Name + "' " + (",`Status`=" + Status + "") + (",`LocationID`='" + LocationID + "'") + " where `ClassID`=" + rid + "";

                    // For rid 4, Name Bulk, Status 0 and LocationID 2 the statement reads update
                    // `class` set `Name`='Bulk' ,`Status`=0,`LocationID`='2' where `ClassID`=4.
                    db.execute(query);

                    // These follow-up steps run only when execute returned without throwing.
                    ApplicationHelper.finishRequest(request, db, user);

                    ApplicationHelper.logActivity(request, user, db, ApplicationHelper.translateForLog(user, "Updated") + " " + ApplicationHelper.translateForLog(user, user.getClassName()) + " " + ApplicationHelper.translateForLog(user, "with") + " ID:" + rid);

                   //Set Success message to aknowledge the service was done  
                    user.setSuccessMessage(user.getClassName() + "with ID: '" + rid + "'  Updated");

                } catch (SQLException e) {

                    // SQL errors are logged without setting a session error. This catch must come
                    // before the Exception catch, because Java requires the subclass first.
                    ApplicationHelper.logError(db.getLogWriter(), e, user, getServletInfo());

                } catch (Exception e) {

                    user.setErrorMessage(e.getMessage());


                }

                // Runs whether the update succeeded or failed.
                ApplicationHelper.appendReply(content, user, null);

                break;
            }


            default: {
                // No catch surrounds this branch, so a missing or non-numeric ClassID throws out
                // of renderPage.
                String rid = Long.toString(Long.parseLong(ApplicationHelper.getParamValue(request, "ClassID").trim()));

                QueryResult rs = db.query("SELECT * FROM `class` where `ClassID`=" + rid + "");

                rs.next();

                // The rpMode/5 pair sends the submitted form to the update branch.
                ApplicationHelper.appendFormOpen(content, user, page, new String[]{"rpMode", "5"});

                // The ID field is named LClassID, the parameter the update branch parses.
                ApplicationHelper.appendLookupField(content, user, "LClassID", rs.getString("ClassID"), "ID", page + "LClassID");

               
                // Checked only when the stored Status equals 1. Its "1"/"0" values feed the Status
                // parsing above.
                ApplicationHelper.appendToggleField(content, user, "Status", "1", "0", rs.getInt("Status") == 1, ApplicationHelper.translate(user, "Status") + "(" + ApplicationHelper.translate(user, "enable") + "/" + ApplicationHelper.translate(user, "disable") + ")", null, new String[0]);

             ApplicationHelper.appendTextField(content, user, "Name", rs.getString("Name"), ApplicationHelper.translate(user, "Name"), 15);

            // Shown only to users with locations, the same users for whom the update reads a
            // location.
            if (user.hasLocations()) {
            ApplicationHelper.appendHtml(content,""+
            "<div class=\"callout callout-info\"><p>"+
            ApplicationHelper.translate(user,"If the")+" "+user.getClassName()+" "+
            ApplicationHelper.translate(user,"is for a particular")+" "+
            user.getLocationLabel()+" "+ApplicationHelper.translate(user,"then specify the")+" "+user.getLocationLabel()+
            ""+"</p>"+
            "</div>");
                ApplicationHelper.appendLocationSelect(content, user, rs.getString("LocationID"), "-1");
             
          }  ApplicationHelper.appendFormClose(content, user, page);

                // Released after the form has read every column it needs.
                rs.release();

                break;
            }
       }

        // Here "Edit Item " and the class name are translated as a single string, while the
        // category edit page translates only the fixed text.
        ApplicationHelper.writePage(request, response, db, user, ApplicationHelper.translate(user, "Edit Item " + user.getClassName()), content, actionCode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_ClaEdit";
    }
}
