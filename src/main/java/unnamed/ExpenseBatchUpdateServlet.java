/*
 * Approves or cancels a batch of expense records in one request. For rpMode 4 or 5 it reads a
 * comma-separated list of expense IDs, a comment and a type from the form, and selects the
 * matching expense rows. That selection is narrowed to the user's own records or location unless
 * the session holds the wider permissions. Each row that is still unapproved is updated inside a
 * database transaction and logged. The outcome is left as a translated message or error on the
 * session, and the page is rendered the same way for every rpMode.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Fin_ExpenseBatchUpdate", urlPatterns = {"/Fin_ExpenseBatchUpdate", "/Fin_ExpenseBatchUpdate.jsp"})
public class ExpenseBatchUpdateServlet extends ApplicationServlet {
    
    
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)  {
        ApplicationHelper.checkAccess(request, response, session, db); 
        // A second access check, with code "200", runs after the basic one and before any form
        // parameter is read.
        ApplicationHelper.checkAccess(request,session,db, "200", true);
        String scriptName=ApplicationHelper.getScriptName(request); 
        StringBuilder response1=new StringBuilder(); 
        // Only rpMode 4 and 5 change data; any other value falls through to the default branch and
        // just renders the page.
        int rpMode=ApplicationHelper.parseIntParam(request, "rpMode");
            switch (rpMode) {
                case 4:
                case 5:
                    try {
                        ApplicationHelper.prepareRequest(request,db,session); 
                        // Collapsing ",," to "," drops empty entries such as "3,,7" becoming "3,7"
                        // before normalizeList tidies the list around the ',' separator.
                        String ids=ApplicationHelper.normalizeList(ApplicationHelper.getFormParam(request, "ExpenditureIDS").replace(",,", ","), ',');
                        // An empty ID list throws a ValidationException, which the general catch
                        // below turns into a session error, so no query or update runs.
                        if(ApplicationHelper.isNullOrEmpty(ids)){
                            throw new ValidationException("No Expense record was specified"); 
                        }  
                        String comment=ApplicationHelper.getFormParam(request, "Comment"); 
                        String type=ApplicationHelper.getFormParam(request, "Type");   
                        
                        String sql=""; 
                        String status=""; 
                        // Only type "1" is reported as approved; any other value, including a
                        // missing one, takes the other status label, while the raw type value
                        // itself is what gets written to the Approved column.
                        if(ApplicationHelper.isEqual(type, "1")){
                            status="Approved";
                        }else{
                            status="Cancled";
                        }
                        // Filter for the expense records to update
                        Map<String, String> insertSets = new HashMap<String, String>(); 
                        // The IDs filter is always set; UserID and LocationID are added only when
                        // the session lacks permission 244 or 35, restricting the batch to the
                        // user's own records or own location.
                        insertSets.put("IDs", ids);
                        if(!session.hasPermission(244)){
                            insertSets.put("UserID", session.getUserId()+"");  
                        }
                         if(!session.hasPermission(35)){
                            insertSets.put("LocationID", session.getLocationId()+"");  
                        }
                        // The row set comes from SqlBuilder.expenseQuery, which also receives the
                        // ExpenseEditLimit configuration value alongside the filters built above.
                        QueryResult rs = db.query(sql="SELECT "+SqlBuilder.expenseQuery(session.getConfigValue("ExpenseEditLimit"),insertSets));
                        // Start database transaction
                        db.beginTransaction();
                        while(rs.next()){
                            // Execute update statement
                            if(rs.getInt("Approved")==0){
                            // Type and comment pass through escapeSql, the approver ID comes from
                            // the session, and the row ID comes from the query result.
                            db.execute("UPDATE `expensies` SET `Approved` = '"+escapeSql(type)+"' ," 
                                + "`DateApproved` = UTC_TIMESTAMP() ,"
                                +"`ApprovedBy` = '"+session.getUserId()+"'," 
                                + "`Comment` = '"+escapeSql(comment)+"' "
                                + " where `expensies`.`ID` ='"+rs.getString("ID")+"'  "); 
                             // Add the status to activitylog
                                ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translateForLog(session,status)+
                                    " "+ApplicationHelper.translateForLog(session,"Expense")+" "+ApplicationHelper.translateForLog(session,"with")+" ID:"+rs.getString("ID"));
                            } 
                        } 
                        rs.close();  
                         
                        // finishRequest runs before the success check, and a failed database state
                        // becomes a ValidationException carrying the database error message, so
                        // the success message below is never set in that case.
                        ApplicationHelper.finishRequest(request,db,session);
                        if(!db.isSuccessful()){
                            throw new ValidationException(db.getErrorMessage()); 
                        }
                        // Prepare success message
                        session.setMessage(ApplicationHelper.translate(session,"Specified")+" "+
                        ApplicationHelper.translate(session,"Expense")+
                        " "+ApplicationHelper.translate(session,"updated")+" "+ApplicationHelper.translate(session,"to")+
                        ": "+ApplicationHelper.translate(session, status));  
                    } catch(SQLException e){
                        // SQL failures are also written to the connection log under this servlet's
                        // info name; other exceptions only set the session error.
                        ApplicationHelper.logException(db.getConnectionLog(),e,session,getServletInfo());
                        session.setError(e.getMessage());
                    } catch(Exception e){                            
                         session.setError(e.getMessage()); 
                    }
                  break;   
                default:
                  break;
            }  
            // The page is rendered whatever the outcome, with an empty translated title and the
            // untouched response1 buffer, so feedback reaches the user only through the session
            // message or error.
            ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, ""), response1,rpMode);
    }

    // Escapes a value for use inside a single-quoted SQL literal
    private static String escapeSql(String value) {
        // Backslashes are doubled and single quotes are doubled, so O'Brien\x becomes O''Brien\\x;
        // a null input is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    public String getServletInfo() {
        // This name is passed to logException when a SQL error is logged.
        return "Fin_ExpenseBatchUpdate";
    }
}
