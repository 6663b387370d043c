/*
 * Applies one action to a batch of requisitions named by a comma-separated ID list: approve,
 * cancel, or append a further comment. Only rpMode 4 and 5 do work. They validate the request,
 * fetch the matching rows through SqlBuilder.requisitionBatchQuery, and for each row still at
 * `Status` 0 run an UPDATE on `requisition` and an INSERT into `notificationqueue` for that row's
 * user. The outcome is reported through session.setMessage or session.setError, and every mode
 * ends with an empty page render.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "Fin_RequisitionBatchUpdate",
        urlPatterns ={ "/Fin_RequisitionBatchUpdate" ,"/Fin_RequisitionBatchUpdate.jsp"}
)
public class RequisitionBatchUpdateServlet extends ApplicationServlet {
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection connection, UserSession session) {
        ApplicationHelper.checkLogin(request, response, session, connection);
        ApplicationHelper.checkAccessAny(request, session, connection, "57,58", true);

        ApplicationHelper.getScriptName(request);

        StringBuilder html = new StringBuilder();

        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        switch (rpMode) {
            case 4:
            case 5:


                try {

                    ApplicationHelper.validateRequest(request, connection, session);

                    // ",," is replaced with "," before cleanList, so "4,,7" becomes "4,7"; a list
                    // that ends up blank throws here, which skips every update.
                    String RequisitionIDS = ApplicationHelper.cleanList(ApplicationHelper.getStringParam(request, "RequisitionIDS").replace(",,", ","), ',');
                    if (ApplicationHelper.isBlank(RequisitionIDS))
                        throw new ValidationException("No Requisition was specified");

                    // The comment is escaped once and reused in the status update, the
                    // further-comment text and both notification messages.
                    String Comment = escapeSqlLiteral(ApplicationHelper.getStringParam(request, "Comment"));
                    // Type selects the action: 1 approves, -1 cancels and 0 appends a further
                    // comment. Any other non-zero value still takes the update path, with an empty
                    // action word.
                    int Status = ApplicationHelper.parseIntOrZero(ApplicationHelper.getStringParam(request, "Type"));

                    Map<String, String> param = new HashMap<>();
                    param.put("IDs", RequisitionIDS );
                    // Without privilege "57,64" the builder is also given the session's location
                    // id alongside the IDs.
                    if (!session.hasPrivilege("57,64"))
                        param.put("LocationID", "" + session.getLocationId());


                    // The builder's text lacks the SELECT keyword, which is prefixed here; the
                    // rows must supply `ID`, `Status` and `UserID`.
                    String sql=SqlBuilder.requisitionBatchQuery(param);
                    sql= ("SELECT "+sql);


                    String actionWord="";
                    if (Status == 1) {
                        actionWord = "Approved";
                    } else if (Status == -1){
                        actionWord = "Cancled";
                    }

                    QueryResult rs = connection.query(sql);

                    while (rs.next()) {

                        // Settled rows are skipped without any message, so resubmitting the same
                        // batch neither changes nor notifies a requisition twice.
                        if (rs.getInt("Status") == 0) {//  only pending requisitions are touched
                            if (Status != 0) {//  approve (1) or cancel (-1)
                                // DateApproved comes from the database's UTC clock, and ApprovedBy
                                // records the acting user for both approve and cancel.
                                connection.execute("UPDATE " + "`requisition` SET " +
                                        "`Status` = '" + Status + "' ," + "`DateApproved` = UTC_TIMESTAMP() ," +
                                        "`ApprovedBy` = '" + session.getUserId() + "',"
                                        + "`Comment` = '" + Comment + "' "
                                        + " where `requisition`.`ID` ='" + rs.getString("ID") + "'  ");
                                //  notify the requester
                                connection.execute("insert into `notificationqueue`(`UserID`,`Message`)  VALUES ('" +
                                        rs.getString("UserID") + "','Requisition with ID:" + rs.getString("ID") +
                                        " has been " + actionWord + ". Comment: " + Comment + "')"
                                );

                                ApplicationHelper.logActivity( request, session, connection,
                                        ApplicationHelper.translateForLog(session, actionWord)+" "+
                                                ApplicationHelper.translateForLog(session,"Requisition")+" "+
                                        ApplicationHelper.translateForLog(session,"with")+" ID:" + rs.getString("ID"))
                                        ;
                            } else {//  no status change: append the comment
                                // CONCAT with NULL yields NULL, so a missing CommentFurther is
                                // replaced by an empty string first. Each addition is prefixed
                                // with a break tag, the current date in the session's time zone,
                                // and the user's escaped name and ID.
                                connection.execute("UPDATE `requisition` SET " +
                                        " `CommentFurther` =concat(if(`CommentFurther` is Null ,'',`CommentFurther`),'<br/> " +
                                        "On " + ApplicationHelper.currentDate(session.timeZone) +
                                        " " + escapeSqlLiteral(session.getUserName()) + "ID: " + session.getUserId() +
                                        " Added: " + Comment + "')"
                                        + " where `requisition`.`ID` ='" + rs.getString("ID") + "'  ");

                                //  notify the requester
                                connection.execute("insert into `notificationqueue`" +
                                        "(`UserID`,`Message`)  VALUES ('" +
                                        rs.getString("UserID") + "','Further comments added to " +
                                        "requisition with ID" + rs.getString("ID") + ". Comment:" +
                                        Comment + "')"
                                );
                            }

                        }
                    }
                    rs.close();

                    // The message depends only on Status, not on how many rows changed, so it also
                    // appears when every listed requisition was already settled.
                    if (Status != 0) {
                        session.setMessage(ApplicationHelper.translate(session, "Specified") + " " + 
                        		ApplicationHelper.translate(session, "Requisition") + " " + 
                        		ApplicationHelper.translate(session, "updated") + " " + 
                        		ApplicationHelper.translate(session, "to") + ": " + 
                        		ApplicationHelper.translate(session, actionWord));
                    }  else {
                        session.setMessage("Further comments added to" +
                                " the specified requisitions");
                    }
                    ApplicationHelper.logSubmission(request, connection, session);


                }catch (SQLException ex){
                    // Database errors are logged under this servlet's info string rather than
                    // shown; other exceptions have their message set as the session error.
                    ApplicationHelper.logException(connection.getErrorWriter(), ex, session, getServletInfo());
                }catch (Exception ex){
                    session.setError(ex.getMessage());
                }
                break;

            default:
                break;
        }
        // The title is the translation of an empty string, and html is always empty here.
        ApplicationHelper.renderPage(request, response, connection, session,
                ApplicationHelper.translate(session, ""), html,
                rpMode);
    }


    // Same escaping as in the comparison report: backslashes are doubled, then single quotes; null
    // is returned unchanged.
    private static String escapeSqlLiteral(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        return "Fin_RequisitionBatchUpdate";
    }

}// class
