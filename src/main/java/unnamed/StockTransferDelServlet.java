/*
 * Shows one stock-transfer record and, when the user confirms, reverses it. The display branch
 * finds the record through SqlBuilder.stockTransferQuery, renders its details and adds a form that
 * posts back with rpMode 4 and revert=1. The processing branch looks the record up again with the
 * same filters and checks that the destination stock row still holds enough units. In one
 * transaction it then takes the quantity off the destination row, puts it back on the source row
 * and deletes the transfer row. Only after a successful commit does it log the activity, notify
 * users and queue a session message.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "StockTransferDel", urlPatterns = {"/StockTransferDel", "/StockTransferDel.jsp"})
public class StockTransferDelServlet extends ApplicationServlet {

    
    // Picks a branch from rpMode and builds the page body in out, which the final
    // ApplicationHelper.renderPage call receives on every path that does not throw.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Both access checks run before any request parameter is read, so every mode passes
        // through them.
        ApplicationHelper.checkAccess(request, response, session,db);
        ApplicationHelper.checkAccess(request,session, db, "104" , true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String errorMesage="";
        StringBuilder out = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request,"rpMode");
        // Values 1 to 3 leave out empty; 4 and 5 process a deletion; every other value falls to
        // the display branch.
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
           
            case 4:
            case 5://Process
                try {
                    // Without a true revert parameter, modes 4 and 5 do nothing and the page
                    // renders with an empty body.
                    if (ApplicationHelper.isTrue(ApplicationHelper.getParam(request,"revert"))) {
                        // The submission is verified before the ID is read or any query runs.
                        ApplicationHelper.verifySubmission(request, db, session);
                        String ID = ApplicationHelper.getParamOrNull(request,"ID");
                        // get the transfer record and revert its quantity
                        if (ApplicationHelper.isBlank(ID)) {
                            throw new ValidationException("Stock-Transfer Record Not Found");
                        }
                        // These are the same filters the display branch uses, so a record the user
                        // could see is also the only one they can revert. Editable=1 and the
                        // StockIntakeEditLimit setting go to the query builder, and a user whose
                        // access level is not 1 matches only transfers whose source location is
                        // their own.
                        Map<String, String> where =new HashMap<>();
                        where.put("TransferID", ID);
                         where.put("Editable", "1");
                         if(session.getAccessLevel()!=1){
                                   where.put("SourceLocationID", session.getLocationId()+"");
                         }
                        String sql = "SELECT " + SqlBuilder.stockTransferQuery(session.getSetting("StockIntakeEditLimit"), where);
                        QueryResult rs = db.query(sql);
                        rs.next();
                        
                            // A blank ID column is the test for "no matching row", both when the
                            // record is missing and when the filters exclude it.
                            if(ApplicationHelper.isBlank(rs.getString("ID"))){
                                throw new ValidationException("The Specified Stock-Transfer Record Not Found or its no longer reversable");
                            }
                        
                        // DSID is the destination stock row that received the quantity, and SSID
                        // is the source stock row it came from.
                        double qty = rs.getDoubleValue("Qty");
                        int stockRecordId = rs.getInt("DSID");
                        int sourceStock = rs.getInt("SSID");
                        sql = "select `UnitsInStock` from `stocks` where `ID`=" + stockRecordId;
                          QueryResult checkSq = db.query(sql);
                              checkSq.next();
                           // The reversal must not drive the destination below zero. For example,
                           // with 8 units left and a transfer of 10, 8-10=-2, so the request is
                           // rejected; with 12 left, 2 would remain and the source row would get
                           // the 10 back.
                           if(checkSq.getDoubleValue("UnitsInStock")-qty<0){
                                throw new ValidationException("Some part of the product in the destination stock/"+session.getWarehouseLabel()+" has been either sold or transfered and thus stock-transfer cannot be deleted");
                        }
                          checkSq.release();
                        Map paramInfo=null;
                        // The transaction starts only after every check has passed, so a rejected
                        // request issues no writes.
                        db.beginTransaction();
                        // DateOfChange is set to the date part of the transfer's own DateTime, not
                        // to the current date, on both stock rows.
                        sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + qty + "" + ",`DateOfChange`=date('"+rs.getString("DateTime")+"')" + " WHERE `ID` =" + stockRecordId + " ";
                        db.execute(sql);
                        // This is the mirror of the previous update: the same qty is added back to
                        // the source row.
                        sql = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`+" + qty + " " + ",`DateOfChange`=date('"+rs.getString("DateTime")+"')" + " WHERE `ID` =" + sourceStock + " ";
                        db.execute(sql);
              
                         //delete from stock transfer
                        sql = "delete from  `stocktransfer` where `ID`=" + rs.getInt("ID");
                        // The delete uses the ID read from the query row, which the filters have
                        // already matched, rather than the raw parameter.
                        db.execute(sql);
                        
                        // The change log is written inside the transaction, before the commit.
                        ApplicationHelper.logChange(request, db, session);
                        // If the commit fails, the connection's error message becomes a
                        // ValidationException, which the generic catch below turns into a session
                        // error.
                        if(!db.commit()){
                            throw new ValidationException(db.getErrorMessage());
                        }
                          // The log line is built from translated words and is used for both the
                          // activity log and the user notification.
                          String logLine = ApplicationHelper.translate(session,"Deleted") + " " + ApplicationHelper.translate(session,"Stock") + "-" + 
                                    ApplicationHelper.translate(session,"Transfer") + " " + ApplicationHelper.translate(session,"Record") + " ID:" + ID + " Qty: "
                                    + qty + " " + ApplicationHelper.translate(session,session.getItemLabel()) + ": " + rs.getString("Product")
                                    + " " + ApplicationHelper.translate(session,"of") + " "  + ApplicationHelper.translate(session,"Source") + " " + ApplicationHelper.translate(session,"Stock") + "-" + 
                                     ApplicationHelper.translate(session,"Record") + ": " + sourceStock + " " + 
                                    ApplicationHelper.translate(session,"and") + " " + ApplicationHelper.translate(session,"Destination") + " "
                                     + ApplicationHelper.translate(session,"Stock") + "-" + ApplicationHelper.translate(session,"Record") +  ": " + stockRecordId + "";

                       ApplicationHelper.logActivity( request,session, db,logLine);
                       ApplicationHelper.notifyUsers(session, db, 13, logLine);
                       // Unlike logLine, the confirmation message shown to the user is not
                       // translated.
                       session.addMessage("Deleted: Stock-Transfer Record ID:" + ID + " "+session.getItemLabel()+":" + rs.getString("Product") + " of "
                                        + " Source Stock-Record: " + sourceStock + " and Destination Stock-Record: " + stockRecordId + "");
                       
                    }
                    break;
                    
                } catch (SQLException e) {
                    // SQL failures go to the error log under this servlet's info name and set no
                    // session error, so the user sees only the rendered page.
                    ApplicationHelper.logError(db.getConnection(), e,session,  getServletInfo());
                    break;
                } catch (Exception e) {
                  // Validation failures and any other exception are shown through the session
                  // error, and the break still lets the page render.
                  session.setError(e.getMessage());
                  break;
                }

            default://display
                // The display branch throws for a blank ID outside any catch, so the exception
                // leaves renderPage and the final render call is skipped.
                String ID = ApplicationHelper.getParamValue(request,"ID");

                if (ApplicationHelper.isBlank(ID)) {
                    throw new ValidationException("Stock-Transfer Record Not Found");
                }
                
                        Map<String, String> vars =new HashMap<>();
                        vars.put("TransferID", ID);
                        vars.put("Editable", "1");
                         if(session.getAccessLevel()!=1){
                                   vars.put("SourceLocationID", session.getLocationId()+"");
                         }
                        String sql = "SELECT " + SqlBuilder.stockTransferQuery(session.getSetting("StockIntakeEditLimit"), vars);
                         QueryResult rs = db.query(sql);
                           rs.next();
                           // The same blank-ID test as in processing decides between "not found"
                           // and a reversible record.
                           if(ApplicationHelper.isBlank(rs.getString("ID"))){
                                throw new ValidationException("The Specified Stock-Transfer Not Found  or its no longer reversable");
                            }
                         

                UnitConverter converter = new UnitConverter(1);
                // The quantity is formatted together with the record's Measure and MeasureC
                // columns.
                String qtyString = ApplicationHelper.formatQuantityWithUnits(rs.getDoubleValue("Qty"), rs.getString("Measure"),rs.getString("MeasureC"), converter);
                ApplicationHelper.appendHtml(out, " \n<table class=\"table table-condensed table-striped\" >"
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Stock Transfer ID") + ": </td><td><span >" + rs.getString("ID") + "</span> </td></tr>"
                        + "<tr><td>"+session.getItemLabel()+":</td><td><span >" + ApplicationHelper.escapeHtml(rs.getString("Product")) + "</span></td></tr>"
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Quantity:  ") + "</td><td><span >" + qtyString + "</span></td></tr>"
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Date/Time") + ": </td><td><span >" + rs.getString("DateTime") + " " + rs.getString("DateTime_") + "</span></td></tr>"
                        + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>" //Source
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Source Stock ID") + ": </td><td><span >  " + rs.getString("SSID") + "</span></td></tr>"
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Source") + " " + session.getWarehouseLabel() + ":</td><td><span >" + ApplicationHelper.escapeHtml(rs.getString("SourceWareHouse")) + "</span></td></tr>"
                        + (session.getLocationMode()==1?"<tr><td>" + ApplicationHelper.localizeLabel(session,"Source") + " " + session.getOfficeLabel() + ":</td><td><span >" + ApplicationHelper.escapeHtml(rs.getString("SourceOfficeLocation")) + "</span></td></tr>":"")
                        + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>" //Destination
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Destination Stock ID") + ": </td><td><span >  " + rs.getString("DSID") + "</span></td></tr>"
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Destination") + " " + session.getWarehouseLabel() + ":</td><td><span >" + ApplicationHelper.escapeHtml(rs.getString("DestWareHouse")) + "</span></td></tr>"
                        + (session.getLocationMode()==1?
                        "<tr><td>" + ApplicationHelper.localizeLabel(session,"Destination") + " " + session.getOfficeLabel() + ":</td><td><span >" + ApplicationHelper.escapeHtml(rs.getString("DestOfficeLocation")) + "</span></td></tr>"
                        :"")
                        + "<tr><td>&nbsp;</td><td>&nbsp;</td></tr>" //End of Destination
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Remarks") + ": </td><td><span >" + ApplicationHelper.escapeHtml(rs.getString("Remarks")) + "</span></td></tr>"
                        + "<tr><td>" + ApplicationHelper.localizeLabel(session,"Transfered By") + ": </td><td><span >" + rs.getString("UserID") + " : "+session.getUserName(rs.getInt("UserID"))+"</span></td></tr>"
                        + "</table> \n");
                // Submitting this form comes back with rpMode 4 and revert=1, which takes the
                // processing branch above.
                ApplicationHelper.appendHtml(out, "<form method=\"post\" rpMode=\"4\"  targetcontainer=\"1\"  >");
                ApplicationHelper.writeHiddenFields(out, scriptName,session);
                // The hidden ID comes from the matched row, so the confirmed request names the
                // record that was displayed.
                ApplicationHelper.appendHtml(out, "<input type=\"hidden\" name=\"ID\" value=\"" + rs.getString("ID") + "\"  /> "
                        + "     <input  type=\"hidden\" name=\"revert\" value=\"1\"/>"
                        + "<input type=\"submit\" class=\"btn btn-primary\" name=\"submit\" value=\"Delete\"    />"
                        + "</form>");
                break;

        }

        // On every path that does not throw, the page is rendered with the same title and the
        // current rpMode.
        ApplicationHelper.renderPage(request, response, db,session, ApplicationHelper.localizeLabel(session,"Delete  Stock-Transfer Record"), out, rpMode);
    }

    // This name is also passed to logError when a SQL failure is recorded.
    @Override
    public String getServletInfo() {
        return "StockTransferDel";
    }

}
