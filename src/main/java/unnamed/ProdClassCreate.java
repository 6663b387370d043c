/*
 * Registers a new row in the class table. With no recognised rpMode it renders a form with Name
 * and, for users with locations, a location select, plus an import link shown only at access level
 * 1. Modes 4 and 5 enforce the record limit, reject an empty Name, insert the row, read back its
 * new ID for the activity log and the success message, and add a script call that refreshes the
 * prodclasspicker popup. Modes 1 to 3 build no content. The collected content then goes to
 * writePage.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Prod_ClaCreate", urlPatterns = {
"/Prod_ClaCreate", "/Prod_ClaCreate.jsp"})
public class ProdClassCreate extends ApplicationServlet {

 @Override
 public void renderPage(HttpServletRequest request, 
            HttpServletResponse response, 
            DbConnection db, UserSession user) {

        // Security Check
        ApplicationHelper.checkAccess(request, response, user, db);
        // The permission check runs before rpMode is read, so it guards the form as well as the
        // insert.
        ApplicationHelper.checkPermissions(request, user, db, "207", true);
        //setup variables
        String page = ApplicationHelper.getScriptName(request);
        StringBuilder content = new StringBuilder();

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

                    ApplicationHelper.prepareRequest(request, db, user);


                    // The record limit is checked before any field is read. If it throws, the
                    // INSERT never runs and the catches below handle the exception.
                    ApplicationHelper.enforceRecordLimit(db, user, "`class`", ApplicationHelper.translate(user, user.getClassName()));

                    String Name = ApplicationHelper.getParam(request, "Name");

                   
                    // A location is read only for users with locations. Otherwise, or when the
                    // lookup is empty, the new row gets LocationID "0", which the listing queries
                    // match under every location.
                    String LocationID = "";


                            if (user.hasLocations()) {

                                LocationID = ApplicationHelper.getLocationId(request, user, db, "-1");

                            }

                    //validate
                    if (ApplicationHelper.isEmpty(LocationID)){

                     LocationID = "0";

                    }        
                    if (ApplicationHelper.isEmpty(Name)) {

                        // Thrown before the INSERT, so an empty Name creates no row; the generic
                        // catch shows its message.
                        throw new ValidationException("Name  not provided");

                    }


                    //------ construct sql for table
                    //perform action
                    db.execute("INSERT INTO `class` (`ClassID` ,`Name`,`LocationID` ) VALUES ( NULL , '"+Name+"','"+LocationID+"')");

                    // ClassID is inserted as NULL and the key actually stored is read back here.
                    // It appears in the activity log and in the success message, and that message
                    // also carries a script call to pU.refreshPop for prodclasspicker.
                    int id = db.getLastInsertId();

                    ApplicationHelper.finishRequest(request, db, user);

                    ApplicationHelper.logActivity(request, user, db, ApplicationHelper.translateForLog(user, "Registered") + " " + ApplicationHelper.translateForLog(user, user.getClassName()) + " " + ApplicationHelper.translateForLog(user, "with") + " ID:" + id);

                      //Set Success message to aknowledge the service was done  

                    user.setSuccessMessage(user.getClassName()+"with ID: '" + id + "'  registered"+"<script> pU.refreshPop('prodclasspicker');</script>");

                } catch (SQLException e) {

                    // A database failure is only logged, with no session error message. It is
                    // caught ahead of the generic Exception because Java needs the subclass catch
                    // first.
                    ApplicationHelper.logError(db.getLogWriter(), e, user, getServletInfo());

                } catch (Exception e) {

                    user.setErrorMessage(e.getMessage());


                }

                // Runs after either outcome, with the session holding whichever message was set.
                ApplicationHelper.appendReply(content, user, null);

                break;
            }


            default: {

                // The import link appears only when the access level is exactly 1. It points to
                // Prod_ClaCreate_Import.jsp, which ProdClassCreateImport serves.
                ApplicationHelper.appendHtml(content, "" + "" + (user.getAccessLevel() == 1 ? "<p class=\"left\">  <a    href=\"Prod_ClaCreate_Import.jsp\" ><i class=\"taskicon fa fa-upload\"/>       Import Data </a>        </p> " : "") + "" + "");

                // The rpMode/4 pair is what routes the submitted form to the insert branch.
                ApplicationHelper.appendFormOpen(content, user, page, new String[]{"rpMode", "4"});


                ApplicationHelper.appendTextField(content, user, "Name", "", ApplicationHelper.translate(user, "Name"), 15);

                if (user.hasLocations()) {
            ApplicationHelper.appendHtml(content,""+
            "<div class=\"callout callout-info\"><p>"+
            ApplicationHelper.translate(user,"If the")+" "+user.getClassName()+" "+
            ApplicationHelper.translate(user,"is for a particular")+" "+
            user.getLocationLabel()+" "+ApplicationHelper.translate(user,"then specify the")+" "+user.getLocationLabel()+
            ""+"</p>"+
            "</div>");
                // An empty current value is passed because a new record has no stored location
                // yet.
                ApplicationHelper.appendLocationSelect(content, user, "", "-1");

            }

                ApplicationHelper.appendFormClose(content, user, page);

                break;
            }

        }

        // The title joins the translated "Register Product" with the untranslated class name.
        ApplicationHelper.writePage(request, response, db, user, ApplicationHelper.translate(user, "Register Product") + " " + user.getClassName(), content, actionCode);
    }

    @Override
    public String getServletInfo() {
        return "Prod_ClaCreate";
    }
}
