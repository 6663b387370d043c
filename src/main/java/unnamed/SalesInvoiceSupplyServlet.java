/*
 * Marks one unsupplied sales invoice as supplied and deducts each of its item quantities from
 * stock. The invoice is named by the "ID" request parameter and must be unsupplied and belong to
 * the session's location. After those read-only checks a transaction opens and does four things in
 * order: it locks the invoice row, sets the supplied flag, checks and decrements stock for every
 * line item, and records the submission before committing. Any exception leaves a session error
 * (or an SQL log entry) and a rollback, and the page is rendered in every case.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Sales_InvoiceWritesupp", urlPatterns = {"/Sales_InvoiceWritesupp", "/Sales_InvoiceWritesupp.jsp"})
public class SalesInvoiceSupplyServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        // Module access check for module 1 runs before any request data is read.
        ApplicationHelper.checkModuleAccess(request, response, session, db, 1);

        // Privilege check against the listed codes also runs ahead of all database work.
        ApplicationHelper.checkModulePrivilege(request, session, db, "192,193", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String page = "";
        StringBuilder html = new StringBuilder();
        ValidationException ve;
        String invoiceID, customerID;
        // Fixed value handed unchanged to the final page render.
        int loginRequired = 5;

        try {
            //Load the unsupplied invoice
            int invID = ApplicationHelper.getIntParamValue(request, "ID");
            // The Supplied=0 filter makes an already supplied invoice return no row, so it is
            // rejected by the same check as a missing one.
            String onQ = "select * from `invoice` where `Supplied`=0 and `ID`= "+ invID;
            QueryResult paidInv = db.query(onQ);

            // Every ValidationException thrown in this block reaches the generic catch below,
            // which puts its message on the session as an error.
            if (db.rowCount(paidInv) <= 0) {
                ve = new ValidationException("The Specified Record record not found or has already been supplied");
                throw ve;
            }

            paidInv.next();
            if (ApplicationHelper.isBlank(paidInv.getString("ID"))) {
                ve = new ValidationException("The Specified Record Record Not Found or has already been supplied");
                throw ve;
            }
            // An invoice whose LocationID differs from the session's location is refused even
            // though it exists and is unsupplied.
            if(paidInv.getInt("LocationID")!=session.getLocationId()){
               ve = new ValidationException("The Specified Record was not created  in your "+session.getLocationName()+"");
                throw ve;
            }
            invoiceID = paidInv.getString("ID");
            customerID = paidInv.getString("CustomerID");

            // The transaction starts only after validation, so every update below commits or rolls
            // back as one unit.
            db.beginTransaction();

            //Lock the invoice row and confirm it is still unsupplied
            QueryResult lockInv = db.query("select `ID` from `invoice` where `Supplied`=0 and `ID`=" + invoiceID + " for update");
            // The FOR UPDATE re-select locks the row and re-checks Supplied=0 inside the
            // transaction; a second concurrent request that passed the first check waits here,
            // then finds zero rows and stops.
            int lockedRows = db.rowCount(lockInv);
            lockInv.close();
            if (lockedRows <= 0) {
                throw new ValidationException("The Specified Record record not found or has already been supplied");
            }

            //Mark the invoice as supplied
            String onQ2 = "update  `invoice` set `Supplied`=1 where `ID`=" + invoiceID;
            // The flag is set before the stock loop; if any item fails later, the rollback also
            // undoes this update.
            db.executeUpdate(onQ2);

            //Deduct the stock of each invoice item
            String dQ = "select * from `productsitems` where `InvoiceID`=" + invoiceID;
            QueryResult itemResult = db.query(dQ);
            while (itemResult.next()) {
                Map<String, String> param = new HashMap<String, String>();
                param.put("StockID", itemResult.getString("StockID"));
                // Stock ID and the session location are passed to SqlBuilder.invoiceStockQuery to
                // build the product lookup for this item.
                param.put("LocationID", session.getLocationId() + "");


                //Load Product Information
                QueryResult productResult = db.query("SELECT " + SqlBuilder.invoiceStockQuery(param));
                productResult.next();

                //Validate Product
                if (ApplicationHelper.isBlank(productResult.getString("ID"))) {
                    ve = new ValidationException("The Specified Stock Record Not Found");
                    throw ve;
                }

                // Example: UnitsInStock 5 and Qty "7" give 5 - 7 = -2, so the item is refused and
                // stock already deducted for earlier items is rolled back.
                if (productResult.getDouble("UnitsInStock") - ApplicationHelper.parseQty(itemResult.getString("Qty")) < 0) {
                    ve = new ValidationException("The Specified Stock ID: " + productResult.getInt("ID") + " " + session.getItemLabel() + ": " + productResult.getString("Product") + " in " + session.getWarehouseLabel() + ": " + productResult.getString("WareHouse") + " does not have up to the specified" + " Quantity:" + itemResult.getString("Qty") + ". It has: " + productResult.getString("UnitsInStock") + " Units");
                    throw ve;
                }

                // The decrement is applied relative to the column's current value, and
                // LastSoldDate is set to the database's UTC date.
                String updateText = "UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + itemResult.getString("Qty") + " "
                    + ",`LastSoldDate`=UTC_DATE()"
                    + " WHERE `ID` =" + itemResult.getString("StockID") + " ";
                db.executeUpdate(updateText);
                // Computed from the value read before the update, so it equals the new stock
                // level. Example: 10 in stock, Qty 3, ReOderLevel 8 gives 7, which is below 8 and
                // triggers the notice.
                double qty = productResult.getDouble("UnitsInStock") - ApplicationHelper.parseQty(itemResult.getString("Qty"));
                if (qty < productResult.getInt("ReOderLevel")) {
                    ApplicationHelper.notifyUsers(session, db, 41, "Units in stock:" + qty + " of Stock-ID:" + productResult.getInt("ID") + " " + session.getItemLabel() + ": " + productResult.getString("Product") + " in " + session.getWarehouseLabel() + ": " + productResult.getString("WareHouse") + "  is now below re-order level:" + productResult.getInt("ReOderLevel") + "");
                }
            }


            // Recorded on the same connection before commit, so it belongs to the transaction.
            ApplicationHelper.recordSubmission(request, db, session);

            // A failed commit becomes a ValidationException, so it goes through the generic catch
            // and rollback.
            boolean transactionResult = db.commit();
            if (!transactionResult) {
                throw new ValidationException(db.getErrorMessage());
            }

			//Success
            String success = ApplicationHelper.translateTerm(session, session.getActionLabel()) + " " + ApplicationHelper.translateTerm(session, "with") + " ID:" + invoiceID
                + " " + ApplicationHelper.translateTerm(session, "for") + " " + ApplicationHelper.translateTerm(session, session.getCustomerLabel()) + ": " + customerID + " " + ApplicationHelper.translateTerm(session, "Marked") + " " + ApplicationHelper.translateTerm(session, "Supplied");
            // The same success text is logged, sent as notification 4 and stored on the session
            // for display.
            ApplicationHelper.logActivity(request, session, db, success);
            ApplicationHelper.notifyUsers(session, db, 4, success);
            session.setMessage(success);
            itemResult.close();
        } catch (SQLException se) {
            ApplicationHelper.logSqlException(db.getErrorWriter(), se, session, getServletInfo());
            db.rollback();
        } catch (Exception e) {
            session.setError(e.getMessage());
            db.rollback();
        }

        // Runs after success and failure alike, with an empty body and a translated empty title.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, ""), html, loginRequired);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoiceWriteexec";
    }
}
