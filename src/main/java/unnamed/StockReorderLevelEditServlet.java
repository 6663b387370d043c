/*
 * Shows one stock record with its current reorder level and a form for a new level, and saves the
 * posted value. The default branch loads the record, limited to the user's location unless they
 * hold privilege 102, and writes SUID and ProductID inputs, the new level and two option
 * checkboxes; the form posts rpMode 5. The save branch verifies the submission and re-checks that
 * the stock exists under the same location rule. It then updates this stock or, with the all-items
 * option and privilege 102, every stock of the product, optionally the product's own default, and
 * records and logs the change.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StockReorderLevelEdit", urlPatterns = { "/StockReorderLevelEdit", "/StockReorderLevelEdit.jsp" }) public class StockReorderLevelEditServlet extends ApplicationServlet
{
    @Override public void renderPage( HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
    {
		ApplicationHelper.checkAccess( request, response, session, db);	
		// The user needs any one of the listed privilege codes.
		ApplicationHelper.checkAnyPrivilege( request,  session, db, "90,91,92", true); 

        String scriptName = ApplicationHelper.getScriptName( request);
        
        // sql lives outside the switch so the generic catch can log whichever statement was built
        // last.
        String sql = "";
        StringBuilder outputBuilder = new StringBuilder();
		//get the required report layout
        int rpmode=ApplicationHelper.getIntParam( request, "rpMode");
		switch (rpmode)
        {
            case 1:
			case 2:
			case 3: 
				break;
			case 4:
			case 5:
                //save the new reorder level
				try
                {
                    // verifySubmission runs before any value is read; recordFormSubmission runs
                    // only after the stock UPDATE has been executed.
                    ApplicationHelper.verifySubmission( request, db, session);
                    //StockID
                    int StockID = ApplicationHelper.getIntValue( request, "SUID");
                    // The level passes through the same isInvalidId check as the stock ID, so a
                    // value that check rejects aborts the save with a message.
                    int ReOderLevel = ApplicationHelper.getIntValue( request, "ReOderLevel");
                    // PID stays text until numericId converts it at each SQL use, so a non-numeric
                    // value ends in an exception shown by the generic catch.
                    String PID = ApplicationHelper.getParamFallback( request, "ProductID");
                    //other
                    int UpdateProduct = (ApplicationHelper.isSet(ApplicationHelper.getOptionalParam( request, "UpdateProduct"))? ApplicationHelper.getIntValue( request, "UpdateProduct") : 0);


                    //validate the entry
                    if (ApplicationHelper.isInvalidId(StockID)) throw new ValidationException("Stock Record Not Found");
                    //ReOderLevel
                    if (ApplicationHelper.isInvalidId(ReOderLevel)) throw new ValidationException("New ReOder-Level not provided");


                    //prepare the mysql query string
                    Map paramsList = new HashMap();
                    //StockID
                    paramsList.put("StockID", StockID + "");
                    //LocationID 
                    if (!session.hasPrivilege( 102))
                    {
                        paramsList.put("LocationID", "" + session.getLocationId());
                    }
                    //prepare the mysql query string
                    sql = "SELECT " + SqlBuilder.stockRecordQuery( paramsList);
                    QueryResult rs = db.query( sql);
                    // The result of next() is not checked; the blank-ID test below is what rejects
                    // a stock that is missing or outside the user's location.
                    rs.next();

                    if (ApplicationHelper.isBlank(rs.getString("ID"))) throw new ValidationException("The Specified Stock Record Not Found");

                    
                    db.commit();
                    //based on    saveoption 
                    if (ApplicationHelper.getIntValue( request, "saveoption") == 1 && session.hasPrivilege( 102))
                    {
                        // Requires both saveoption 1 and privilege 102; otherwise only the row
                        // with this stock ID changes.
                        sql = "UPDATE `stocks` SET `ReOderLevel` = " + ReOderLevel + " " +
                                " WHERE `PID` =" + numericId(PID) + " ";
                    }
                    else
                    {
                        sql = "UPDATE `stocks` SET `ReOderLevel` = " + ReOderLevel + " " +
                                " WHERE `ID` =" + StockID + " ";
                    }
                    db.execute( sql);
                    ApplicationHelper.recordFormSubmission( request, db, session);

                    // A failure reported through isSuccess becomes a ValidationException carrying
                    // the database's last error, so the product update and activity log are
                    // skipped.
                    if (db.isSuccess() == false) throw new ValidationException(db.getLastError() );

                    //update the product
                    if (UpdateProduct == 1 )
                    {
                        // Runs only when UpdateProduct posted 1; an absent parameter leaves it at
                        // 0.
                        sql = "update products set `ReOderLevel`='" + ReOderLevel + "' " +
                                " where `ID`=" + numericId(PID);
                        db.execute( sql);
                    }

                    // E.g. "Changed Reorder Level of Stock ID: 7 to :20" when each word localizes
                    // to itself.
                    String action = ApplicationHelper.localize( session,"Changed") + " " + ApplicationHelper.localize( session, "Reorder") + " " + ApplicationHelper.localize( session, "Level") + " " + ApplicationHelper.localize( session, "of") + " " +
                            ApplicationHelper.localize( session, "Stock") + " ID: " + StockID + " " + ApplicationHelper.localize( session, "to") + " :" + ReOderLevel;
                    ApplicationHelper.logActivity( request, session, db, action);

                    session.setSuccess( "Reorder-Level of Stock ID: " + StockID + " has been changed to :" + ReOderLevel);

                    rs.release();
                }
                catch (SQLException ex)
                {
                    ApplicationHelper.closeOutput( db.getLogWriter(), ex, session, getServletInfo());
                }
                catch (Exception ex)
                {
                    // Validation failures and parsing errors land here as the session error, and
                    // the last built sql is logged alongside.
                    session.setError( ex.getMessage());
                    ApplicationHelper.logSqlError( session, (Object) sql);
                }

                //write reply
                ApplicationHelper.appendReply( outputBuilder, session, null);
				
				break;
        
			default: 

                //get the stock id
                String StockID = ApplicationHelper.getRequestParam( request, "ID");

                //fall back to SUID when no ID was passed
                if (ApplicationHelper.isBlank(StockID)) StockID = ApplicationHelper.getParamFallback( request, "SUID");

                //prepare the mysql query string
                Map paramsList = new HashMap();
                //StockID
                if (ApplicationHelper.isNotBlank( StockID)) paramsList.put("StockID", StockID);
                //LocationID 
                if (!session.hasPrivilege( 102))
                {
                    paramsList.put("LocationID", "" + session.getLocationId());
                }
                //prepare the mysql query string
                QueryResult rs = db.query( "SELECT " + SqlBuilder.stockRecordQuery( paramsList));
                // Unlike the save branch, no form header has been written yet, so a missing record
                // leaves only the error.
                if (!rs.next())
                {
                    session.setError( "The Specified Stock Record Not Found");
                    rs.release();
                    break;
                }

                //display the content
            ApplicationHelper.writeFormHeader( outputBuilder, session, scriptName, new String[]{ "rpMode" , "5" });

        ApplicationHelper.appendLine( outputBuilder, "<table class=\"table table-condensed table-striped\"><tbody>" + 
                        //supplier
                        "<tr><td>" +session.getSupplierLabel() + "</td><td>" + ApplicationHelper.escapeHtml(rs.getString("Supplier")) + "</td></tr>" +
                        //product
                        "<tr><td>" + session.getProductLabel() + "</td><td>" + ApplicationHelper.escapeHtml(rs.getString("Product")) + "</td></tr>" +
                        //units in stock
                        "<tr><td>" + ApplicationHelper.localizeCaption( session,"Units In Stock") + "</td><td>" + ApplicationHelper.formatStockUnits( rs.getDoubleValue("UnitsInStock"),( rs.getString("Measure"))) + "</td></tr>" +

                        "<tr><td>" + ApplicationHelper.localizeCaption( session,"Reorder Level") + "</td><td>" + rs.getString("ReOderLevel") + "</td></tr>" +
                        "<tr><td>" + session.getWarehouseLabel()+ "</td><td>" + ApplicationHelper.escapeHtml(rs.getString("WareHouse")) + "</td></tr>" +
                        "<tr><td>" + session.getOfficeLabel() + "</td><td>" + ApplicationHelper.escapeHtml(rs.getString("OfficeLocation")) + "</td></tr>" +
              "</tbody></table>");

        ApplicationHelper.appendLine( outputBuilder, "<hr class=\"clear\" width=\"100%\" />");
        // These inputs send the stock and product IDs back as SUID and ProductID, the names the
        // save branch reads.
        ApplicationHelper.appendLabeledInput( outputBuilder, session, "SUID", rs.getString("ID"), "Stock ID", scriptName + "_ID");
        ApplicationHelper.appendLabeledInput( outputBuilder, session, "ProductID", rs.getString("PID"), "Product ID", scriptName + "_PID");
        //other
        ApplicationHelper.appendLabeledNumber( outputBuilder, session, "ReOderLevel", (rs.getString("ReOderLevel")), ApplicationHelper.localizeCaption( session,"New Reorder Level"), true);
        // Released once every displayed and prefilled column has been read.
        rs.release();

        //update all stock items of the product
        if (session.hasPrivilege( 102))
        {
            // Offered only with privilege 102, matching the save branch's check. The
            // product-default checkbox below is shown to everyone and starts checked when the
            // session role is 0.
            ApplicationHelper.appendCheckboxField(outputBuilder, session
                , "saveoption", "1", "0", false
                , ApplicationHelper.localizeCaption( session,"Update Reorder Level for all Stock-Items of this product in all") + " " + session.getWarehouseLabel(), null, new String[0]);
        }
        //update product settings
        ApplicationHelper.appendCheckboxField( outputBuilder, session
            , "UpdateProduct", "1", "0", (session.getRole() == 0? true : false)
            , ApplicationHelper.localizeCaption( session,"Update the product's default Reorder Level"), null, new String[0]);
        ApplicationHelper.writeSubmitButtons( outputBuilder, session, scriptName);
        
				
			break;
				
        }
        // Both branches, including the early break for a missing record, end at the shared
        // renderer with this page's title.
        ApplicationHelper.renderPage( request, response, db, session, ApplicationHelper.localizeCaption( session,"Change Stock Reorder Level"), outputBuilder ,rpmode );
    }
    @Override public String getServletInfo()
    {
        return "StockReorderLevelEdit";
    }
    // Trims and parses the text as a long and returns its decimal form, e.g. " 042 " becomes "42";
    // null or non-numeric text throws instead.
    private static String numericId(String value)
    {
        return String.valueOf(Long.parseLong(value.trim()));
    }
}
