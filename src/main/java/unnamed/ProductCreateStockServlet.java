/*
 * Registers a product together with its stock record when rpMode is 4 or 5. It reads the product
 * fields from the request. If a product with the same name exists it reuses it; otherwise it
 * inserts a `products` row and a `products_cust` row. It then finds or creates the `stocks` row
 * for that product and warehouse. With a positive quantity and module "90" access, it builds an
 * items payload and runs the stock intake servlet in-process with its own parameter map. Failures
 * become a session error or a logged exception, and `writePage` renders the reply for every
 * rpMode.
 */
package unnamed;

import java.sql.SQLException;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
    name = "Prod_Create_Stock",
    urlPatterns = {
      "/Prod_Create_Stock",
      "/Prod_Create_Stock.jsp"
    })
public class ProductCreateStockServlet extends ApplicationServlet {

  @Override
  public String getServletInfo() {
    return "Prod_Create_Stock";
  }

  @Override
  public void renderPage(
      HttpServletRequest request, HttpServletResponse response, DbConnection db,
      UserSession session) {

    ApplicationHelper.checkAccess(request, response, session, db);
    ApplicationHelper.checkAccess(request, session, db, "94", true);
    ApplicationHelper.getScriptName(request);
    String pageTitle = "";

    StringBuilder pageContent = new StringBuilder();
    // Only rpMode 4 and 5 do any work; every other value leaves `pageContent` empty and goes
    // straight to `writePage`.
    int rpMode = ApplicationHelper.getIntParameter(request, "rpMode");

    switch (rpMode) {
      case 4:
      case 5:
        StringBuilder responseHtml = new StringBuilder();
        try {
          String Name = ApplicationHelper.getStringParameter(request, "Name");
          String Description = ApplicationHelper.getStringParameter(request, "Description");
          String Measure = ApplicationHelper.getStringParameter(request, "Measure");
          int ReOderLevel = ApplicationHelper.getIntValue(request, "ReOderLevel");
          double price = ApplicationHelper.getDoubleParameter(request, "Price");
          double CPrice = ApplicationHelper.getDoubleParameter(request, "CPrice");
          // Cost price falls back to the selling price when it is missing or zero. For example,
          // Price 12.5 with no CPrice gives CPrice 12.5, so the later zero check on CPrice passes
          // whenever Price is nonzero.
          if (CPrice == 0) CPrice = price;
          int PMarkup = 0;
          String Barcode = "";
          String BarcodeVaried = "";
          double Qty = ApplicationHelper.getDoubleParameter(request, "Qty");
          String LocationID = "";
          // The location is only looked up when locations are enabled; in every other case, or
          // when the lookup comes back empty, the product is stored with LocationID "0".
          if (session.hasLocationsEnabled())
            LocationID = ApplicationHelper.getLocationId(request, session, db, "-1");
          if (ApplicationHelper.isEmpty(LocationID))
            LocationID = "0";

          String Taxable = "";
          // Only a numeric raw value is taken as Taxable; a missing or non-numeric value stores 1.
          if (ApplicationHelper.isNumeric(ApplicationHelper.getRawParameter(request, "Taxable")))
            Taxable = ApplicationHelper.getStringParameter(request, "Taxable");
          else
            Taxable = "1";

          // Empty means no NXgetNFree value is stored
          String NXgetNFree = "";
          int ClassID = 1;
          int CategoryID = 1;
          String ThumbImage = "";

          // With the attributes setting on, class and category are resolved from an ID or a name
          // of at most 20 characters through the getOrCreate helpers, and a result of 0 falls back
          // to 1. Without the setting, both stay 1 and no thumbnail is stored.
          if (session.getIntSetting("UseProductsAttributes") == 1) {
            ClassID = ApplicationHelper.getIntValue(request, "ClassID");
            String className = ApplicationHelper.getStringParameter(request, "Class", 20);
            ClassID = ApplicationHelper.getOrCreateClassId(db, session, ClassID, className);
            if (ClassID == 0)
              ClassID = 1;

            CategoryID = ApplicationHelper.getIntValue(request, "CategoryID");
            String categoryName = ApplicationHelper.getStringParameter(request, "Category", 20);
            CategoryID = ApplicationHelper.getOrCreateCategoryId(db, session, CategoryID,
                categoryName);
            if (CategoryID == 0)
              CategoryID = 1;
            String iStr = ApplicationHelper.getStringParameter(request, "ThumbImageUrl");
            if (ApplicationHelper.isNotEmpty(iStr)) {
              ThumbImage = ApplicationHelper.storeImage(iStr, session, false);
            }
          }

          // This check runs after the class, category and thumbnail steps, so those steps have
          // already run when a request is rejected here. The ValidationException reaches the
          // generic catch and becomes the session error.
          if (ApplicationHelper.isEmpty(Name) || ApplicationHelper.isZero(price)
              || ApplicationHelper.isZero(CPrice))
            throw new ValidationException(
                "Either " + session.getEntityName() + "'s Name, OR Price  not provided");
          int newPid = 0;
          int PID = 0;

          int SID = 0;

          // Get Product if Exists
          QueryResult rs = db.executeQuery("select `ID` from `products` where `Name`='" + sqlText(Name) + "'");
          // A product is matched by exact name; when one is found, its stored fields are left as
          // they are and the request values only feed the stock steps.
          if (rs.next()) {
            PID = rs.getInt("ID");
            rs.release();
          }
          // Else Create New
          else {
            rs.release();
            // The text fields pass through `sqlText` before being spliced in. NXgetNFree is
            // written only when the BuyNXqtyGetNFree setting is 1 and the value is non-empty;
            // otherwise the column is set to NULL.
            String pr =
                "INSERT INTO `products` set  `ID`=NULL,`Status`=1 ,`Taxable`=" + Taxable + " "
                    + ",`Name`='" + sqlText(Name) + "'  "
                    + ",`Description`='" + sqlText(Description) + "'  "
                    + ",`Measure`='" + sqlText(Measure) + "'  "
                    + ",`Price`='" + price + "' "
                    + ",`CPrice`='" + CPrice + "' "
                    + ",`PMarkup`='" + PMarkup + "' "
                    + ",`ReOderLevel`='" + ReOderLevel + "' "
                    + ",`Barcode`='" + Barcode + "'"
                    + ",`BarcodeVaried`='" + BarcodeVaried + "'"
                    + ",`LocationID`='" + LocationID + "'"
                    + (session.getIntSetting("BuyNXqtyGetNFree") == 1 && !NXgetNFree.isEmpty()
                        ? ",`NXgetNFree`= '" + NXgetNFree + "' "
                        : ",`NXgetNFree`= NULL ");

            pr += ",`ClassID`='" + ClassID + "'" +
                ",`CategoryID`='" + CategoryID + "'";
            if (ApplicationHelper.isNotEmpty(ThumbImage))
              pr += ",`ThumbImage`='" + sqlText(ThumbImage) + "'";
            db.executeUpdate(pr);

            // The insert ID is read straight after the products insert, so it belongs to that row;
            // the `products_cust` row and the custom-field update are keyed by it.
            PID = db.getLastInsertId();
            db.executeUpdate("INSERT INTO `products_cust` (`__ID`) values (" + PID + " )");
            // Add First Custom Values if there are enabled Custom Fields
            String q = "update `products_cust`  set ";
            // The custom-field assignments are built from the request for the "products" table.
            // The update runs only when that list is non-empty, so a product with no enabled
            // custom fields keeps only its bare `products_cust` row.
            String customFields =
                ApplicationHelper.buildCustomFieldQuery("products", -2, null, request, pageContent,
                    session, db);
            q += customFields;
            q += " where `__ID`=" + PID;
            if (ApplicationHelper.isNotEmpty(customFields)) {
              db.executeUpdate(q);
            }
          }// if product doesnt exist

          // SID defaults to 1 and is only passed to the stock intake; the stocks insert below
          // writes SupplierID 1 directly.
          SID = ApplicationHelper.getIntValue(request, "SupplierID");
          if (SID == 0)
            SID = 1;
          int WID = ApplicationHelper.getIntValue(request, "WID");
          // When no warehouse is given, the first enabled warehouse in the session's location is
          // used; if there is none, the request fails with a message built from the warehouse and
          // location labels.
          if (WID == 0) {
            rs = db.executeQuery("select `ID` from `warehouses` where `Enabled`=1 and `LocationID`="
                + session.getLocationId());
            if (rs.next())
              WID = rs.getInt("ID");
            else
              throw new ValidationException(
                  "Could not get any " + session.getWarehouseLabel() + " in your "
                      + session.getLocationLabel());

            rs.release();
          }

          // Get Stock if Exists
          rs =
              db.executeQuery("select `ID` from `stocks` where `PID`='" + PID + "' and `WID`='" + WID
                  + "'");

          // Despite its name, `newPid` holds the ID of the `stocks` row, either the existing one
          // for this product/warehouse pair or the one just inserted.
          if (rs.next()) {
            newPid = rs.getInt("ID");
            rs.release();
          } else {
            rs.release();
            // A new stock row starts with 0 units at unit cost CPrice, selling price Price,
            // currency '0', rate 1 and no last supply. Units are only added by the intake step.
            db.executeUpdate(
                "INSERT INTO `stocks` ( `ID` , `PID` , `WID` , `UnitsInStock` , `UnitCostPrice` , `SellingPrice` , `Currency` , `ToGCRate` , `LastSID` , `LastStockDate` , `ReOderLevel`, `SupplierID` ) "
                    + "VALUES ( NULL , '" + PID + "', '" + WID + "', 0, "
                    + CPrice + ", " + price + ", '0', 1, "
                    + "NULL, " + "NULL, " + "'" + ReOderLevel + "', '1'" + " )");
            newPid = db.getLastInsertId();
          }
          // Stock Intake
          if (Qty > (double) 0l && CPrice > (double) 0
              && session.hasModuleAccess("90")) {
            double AmountDue = 0;
            String ItemsData = "";
            // The payload is newline-separated: PID, the constant 1, Qty, CPrice and Price, closed
            // by "_". For example, PID 7, Qty 3, CPrice 2.5 and Price 4 give
            // "7\n1\n3.0\n2.5\n4.0\n_".
            ItemsData += PID + "\n";
            ItemsData += 1 + "\n";
            ItemsData += Qty + "\n";
            ItemsData += CPrice + "\n";
            ItemsData += price + "\n";
            ItemsData += "_";
            // AmountDue is the single line's cost, for example 3 × 2.5 = 7.5, and is sent as
            // SupplierPurchase.
            AmountDue += Qty * CPrice;

            if (!ItemsData.isEmpty()) {
              ApplicationHelper.debugLog(session, (Object) "calling Stock Intake register");
              // This map becomes the intake call's parameters through InternalRequest. It sets
              // rpMode "4", today's purchase date, the session currency and the resolved supplier
              // and warehouse.
              TreeMap<String, String[]> pm = new TreeMap<String, String[]>();
              pm.put("CalledFromAnotherModule", new String[] { "true" });
              pm.put("SupplierPurchase", new String[] { AmountDue + "" });
              pm.put("SupplierID", new String[] { SID + "" });
              pm.put("WareHouseID", new String[] { WID + "" });
              pm.put("DatePurchased", new String[] { ApplicationHelper.getToday() });
              pm.put("Currency", new String[] { session.getCurrencyId() + "" });
              pm.put("ANotes", new String[] { "New Product Stock" });
              pm.put("ItemsData", new String[] { ItemsData });
              pm.put("rpMode", new String[] { "4" });

              BufferedResponse res = new BufferedResponse();
              InternalRequest req = new InternalRequest(request, pm);
              // The intake servlet writes into `res`, which is never read afterwards, so its
              // output does not reach this page's reply.
              invokeServletQuietly(req, res, db, session, "/StockIntakeReg.jsp",
                  StockIntakeRegServlet2.class);
              ApplicationHelper.debugLog(session, (Object) "fnished Stock Intake register");
            }
          }// if qty>0

          // The session refresh and activity log run only after the product, the stock row and any
          // intake have completed without throwing.
          ApplicationHelper.updateSession(request, db, session);
          ApplicationHelper.logActivity(request, session, db,
              ApplicationHelper.localize(session, "Registered") + " "
                  + ApplicationHelper.localize(session, session.getEntityName()) + " "
                  + ApplicationHelper.localize(session, "with") + " ID: " + PID);

          session.setMessage(
              session.getEntityName() + " " + ApplicationHelper.localizeCaption(session, "with")
                  + " ID: " + PID + "  "
                  + ApplicationHelper.localizeCaption(session, "registered") + " with StockID: "
                  + newPid);
          // In debug mode the stock ID is written as a transaction ID; otherwise the reply carries
          // ProductID and StockID tags that hold PID and the stocks row ID.
          if (session.debug)
            ApplicationHelper.appendTransactionId(responseHtml, session, newPid);
          else {
            responseHtml.append("<ProductID val=\"" + PID + "\" />");
            responseHtml.append("<StockID val=\"" + newPid + "\" />");
          }
        } catch (SQLException e) {
          ApplicationHelper.logException(db.getConnection(), e, session, getServletInfo());
        } catch (Exception e) {
          session.setError(e.getMessage());
        }

        // The reply is appended even after a failure, in which case `responseHtml` may be empty.
        ApplicationHelper.appendReply(pageContent, session, responseHtml.toString());
    }

    ApplicationHelper.writePage(
        request, response, db, session,
        ApplicationHelper.localizeCaption(session, "Register") + " " + session.getEntityName(),
        pageContent, rpMode);
  }

  // Backslashes are doubled before quotes are escaped, so "it's" becomes "it\'s" and "a\b" becomes
  // "a\\b". In the other order the backslash added for a quote would be doubled again. Null passes
  // through unchanged.
  private static String sqlText(String s) {
    return s == null ? null : s.replace("\\", "\\\\").replace("'", "\\'");
  }
}
