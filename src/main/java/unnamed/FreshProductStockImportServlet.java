/*
 * Bulk-creates products from an uploaded spreadsheet and registers opening stock for them.
 * getColumns defines the expected columns, and renderOptions adds purchase date, supplier,
 * warehouse and empty-stock choices to the import form. importData builds a scratch table with one
 * text column per import column, lets the base importer fill it, then walks its rows to create
 * missing products and collect quantities. Rows with a positive quantity are passed as one batch
 * to the stock intake servlet through request attributes. Once the scratch table exists, it is
 * dropped at the end whether or not the import succeeds.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "FreshProductStockImport", urlPatterns = {
    "/FreshProductStockImport",
    "/FreshProductStockImport.jsp"})
@MultipartConfig(
        // size in bytes after which uploads are written to disk
        fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        // size limit for single file upload in bytes 10MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        // size limit for entire HTTP request in bytes 50 MB
        maxRequestSize = 1024 * 1024 * 50) // 50MB
public class FreshProductStockImportServlet extends BaseImportServlet {

    // Clears any scratch table name left from an earlier import before the base class renders the
    // page. It also sets a heading built from the session's item name, e.g. "Fresh Product/Stock
    // Mass Importation" when the item name is "Product".
    @Override
    public void prepareImportPage(HttpServletRequest request, HttpServletResponse response,
            StringBuilder pagehtml, DbConnection dbConn, UserSession userSession) {
        //fresh stock importation
        userSession.putSetting("db_import_targettable", "");
        userSession.putSetting("db_import_desc", "Fresh " + userSession.getItemName() + "/Stock Mass Importation");
        super.prepareImportPage(request, response, pagehtml, dbConn, userSession);
    }

    // Column names here are both the scratch table's column names and the keys importData reads
    // back, so renaming one means changing the matching getString call. The first four columns
    // pass an extra true argument that the others lack. Category and Class are added only while
    // UseProductsAttributes is 1, the same test importData makes before reading them; with the
    // setting off those columns are not in the scratch table.
    @Override
    public ArrayList<ImportColumn> getColumns(DbConnection dbConn, UserSession userSession) {
        ArrayList<ImportColumn> fields = new ArrayList<>();
        fields.add(new ImportColumn(this, "Name", "Name", "Text", "150", true));
        fields.add(new ImportColumn(this, "Qty", "Qty", "Number", true));
        fields.add(new ImportColumn(this, "CPrice", "Cost Price", "Number", true));
        fields.add(new ImportColumn(this, "Price", "Selling Price", "Number", true));
        fields.add(new ImportColumn(this, "Barcode", "Barcode", "Text", "25"));
        fields.add(new ImportColumn(this, "Measure", "Unit Of Measure", "Text", "5"));
        fields.add(new ImportColumn(this, "ReOderLevel", "Reorder Level", "Number"));
        fields.add(new ImportColumn(this, "Description", "Description", "Text", "500"));
        fields.add(new ImportColumn(this, "Note", userSession.getNoteLabel(), "Text", "250"));
        if (userSession.getIntSetting("UseProductsAttributes") == 1) {
            fields.add(new ImportColumn(this, "Category", userSession.getCategoryLabel(), "Text"));
            fields.add(new ImportColumn(this, "Class", userSession.getClassLabel(), "Text"));
        }
        return fields;
    }

    // Writes the extra inputs below the upload form. The field names WareHouseID and
    // CreateStockRecord are read back by importData on submit, so they must stay in step with it.
    @Override
    public void renderOptions(HttpServletRequest request, StringBuilder html, DbConnection conn, UserSession userSession,
            int step, String[] delimiters) {
        String url;
        url = ApplicationHelper.getScriptName(request);

        ApplicationHelper.appendHtml(html, "<div class='clearfix'><hr/></div>");
        ApplicationHelper.writeHiddenFields(html, url, userSession);
        ApplicationHelper.appendDatePicker(html, userSession, "DatePurchased", "", "", ApplicationHelper.translate(userSession, "Date Purchased"), true);
        //workout supplier picker
        ApplicationHelper.writeSupplierPickerDefault(html, userSession, conn, url);
        ApplicationHelper.writeFormRow(html, userSession, url);
        ApplicationHelper.writeFormRowH(html, userSession, url);
        ApplicationHelper.writeWarehousePicker(html, userSession, conn, url);
        // Unchecked by default; importData treats only the value 1 as checked.
        ApplicationHelper.appendCheckboxRow(html, userSession, "CreateStockRecord", "1", "0", false, ApplicationHelper.translate(userSession, "Create empty stock records for items without qty"), null, new String[0]);
    }

    @Override
    @SneakyThrows
    public void importData(HttpServletRequest request, HttpServletResponse response,
            StringBuilder pageHtml, DbConnection dbConn, UserSession userSession) {
        String sqlParams, strSQL;
        java.util.ArrayList<ImportColumn> fields = getColumns(dbConn, userSession);
        // The backticks are part of the stored name, so every later statement can splice it in as
        // is, including the drop in the finally clause.
        String temp_tbl_name = "`temp_" + ApplicationHelper.newTempSuffix() + "`";
        int r;
        //prepare temp table
        strSQL = "create table " + temp_tbl_name + ""
                + "(" + "`ID` INT NOT NULL AUTO_INCREMENT ,";
        // Every import column is TEXT NULL so any spreadsheet cell loads as raw text; numbers are
        // parsed later with parseAmount. The auto-increment ID is the only typed column.
        for (int i = 0; i < fields.size(); i++) {
            strSQL += " `" + fields.get(i).columnName + "` TEXT NULL ,";
        }
        strSQL += "PRIMARY KEY ( `ID` )) ENGINE=InnoDB";
        r = dbConn.executeUpdate(strSQL);

        // A negative result from executeUpdate counts as failure. The exception is thrown before
        // the try block, so the finally clause never tries to drop a table that was not created.
        if (r > -1) {
            //proceed with table copy
        } else {
            throw new ValidationException("Could not create temp table 2 ");
        }
        try {
        // The base importer loads the upload into the table this setting names, so it must be set
        // before the super call.
        userSession.putSetting("db_import_targettable", temp_tbl_name);
        super.importData(request, response, pageHtml, dbConn, userSession);

        int CreateStockRecord = ApplicationHelper.getCheckboxValue(request, "CreateStockRecord");
        String warehouseID;
        // TotalCost and ItemsData accumulate over all rows and are used only after the loop.
        double qty, price, CPrice, TotalCost = 0;
        String ANotes, ItemsData = "";

        warehouseID = ApplicationHelper.getStringParam(request, "WareHouseID");
        strSQL = "select * from " + temp_tbl_name + "";
        QueryResult rs = dbConn.query(strSQL);
        while (rs.next()) {
            int ID = 0;
            // Rows without a Name are skipped entirely, even when other cells hold values.
            if (ApplicationHelper.isBlank(rs.getString("Name"))) {
                //skip blank rows
                continue;
            }
            //get item quantity and prices
            qty = ApplicationHelper.parseAmount(rs.getString("Qty"));
            // Quantity and both prices are parsed before the product lookup because both the
            // existing-product and new-product paths need them.
            CPrice = ApplicationHelper.parseAmount(rs.getString("CPrice"));
            price = ApplicationHelper.parseAmount(rs.getString("Price"));

            ANotes = rs.getString("Note");
            //check if exist
            QueryResult rs1 = dbConn.query("select `ID` from `products` where "
                    + "`Name`='" + ApplicationHelper.escapeSql(rs.getString("Name")) + "'");
            // Matching is on the exact Name only. An existing product keeps its stored details;
            // only its ID is reused so the row's quantity can still join the intake batch.
            if (rs1.next()) {
                ID = rs1.getInt("ID");
            } else {
                // Category and Class IDs start at 1 and stay there when attributes are off, the
                // cell is blank, or the lookup returns 0. For example, Category "Dairy" gets
                // whatever getOrCreateCategoryId returns, while a blank cell leaves CategoryID at
                // 1. Cell text is cut to 20 characters before the lookup.
                int CategoryID = 1;
                String Category = userSession.getIntSetting("UseProductsAttributes") == 1 ? ApplicationHelper.truncate(rs.getString("Category"), 20) : "";

                //get category ID
                if (userSession.getIntSetting("UseProductsAttributes") == 1) {
                    if (ApplicationHelper.isPresent(Category)) {
                        CategoryID = ApplicationHelper.getOrCreateCategoryId(dbConn, userSession, 0, Category);
                        if (CategoryID == 0) {
                            CategoryID = 1;
                        }
                    }
                }

                int ClassID = 1;
                String Class = userSession.getIntSetting("UseProductsAttributes") == 1 ? ApplicationHelper.truncate(rs.getString("Class"), 20) : "";
                //get Class ID
                if (userSession.getIntSetting("UseProductsAttributes") == 1) {
                    if (ApplicationHelper.isPresent(Class)) {
                        ClassID = ApplicationHelper.getOrCreateClassId(dbConn, userSession, 0, Class);
                        if (ClassID == 0) {
                            ClassID = 1;
                        }
                    }
                }

                //product details
                sqlParams = "";
                sqlParams += "`Name`='" + ApplicationHelper.escapeSql(rs.getString("Name")) + "'";
                sqlParams += ",`Description`='" + ApplicationHelper.escapeSql(rs.getString("Description")) + "'";
                sqlParams += ",`Measure`='" + ApplicationHelper.escapeSql(rs.getString("Measure")) + "'";
                sqlParams += ",`Barcode`='" + ApplicationHelper.escapeSql(rs.getString("Barcode")) + "'";
                sqlParams += ",`ReOderLevel`='" + ApplicationHelper.escapeSql(String.valueOf(rs.getValue("ReOderLevel"))) + "' ";
                sqlParams += ",`Price`='" + price + "' ";
                sqlParams += ",`CPrice`='" + CPrice + "' ";
                sqlParams += ",`CategoryID`=" + CategoryID + "";
                sqlParams += ",`ClassID`=" + ClassID + "";
                // Prices come from the parsed doubles rather than the raw cells, while ReOderLevel
                // is copied as text.
                strSQL = "insert into `products` set " + sqlParams;
                r = dbConn.execute(strSQL);
                // The new ID comes from the connection's last insert. When it is not positive, no
                // products_cust or stock rows are written and the row adds nothing to the intake
                // batch.
                ID = dbConn.getLastInsertId();
                if (ID > 0) {
                    //insert item in item cust
                    strSQL = "INSERT INTO `products_cust` (`__ID`) values (" + ID + " )";
                    r = dbConn.execute(strSQL);

                    // A stock record is inserted here only for a new product whose quantity is
                    // exactly zero and only when the checkbox is set. Positive quantities get
                    // stock through the intake call below instead, and negative quantities get
                    // neither.
                    if (qty == 0) {
                        if (CreateStockRecord == 1) {
                            //add empty stock record for the item
                            strSQL = "INSERT INTO `stocks` ("
                                    + " `ID` , "
                                    + "`PID` , "
                                    + "`WID` , "
                                    + "`UnitsInStock` , "
                                    + "`UnitCostPrice` , "
                                    + "`SellingPrice` , "
                                    + "`Currency` , "
                                    + "`ToGCRate` , "
                                    + "`LastSID` , "
                                    + "`LastStockDate` , "
                                    + "`ReOderLevel`, "
                                    + "`SupplierID` ) VALUES ("
                                    + " NULL , "
                                    + "'" + ID + "', "
                                    + "'" + ApplicationHelper.escapeSql(warehouseID) + "', "
                                    + "0, "
                                    + "" + CPrice + ", "
                                    + "" + price + ", "
                                    + "'0', "
                                    + "1, "
                                    + "NULL, "
                                    + "NULL, "
                                    + "'" + ApplicationHelper.escapeSql(String.valueOf(rs.getValue("ReOderLevel"))) + "', "
                                    + "'1'" + " )";
                            r = dbConn.executeUpdate(strSQL);
                        }
                    }
                }
            }
            rs1.close();

            // Runs for both existing and new products, so a name already in products still adds
            // its quantity to the intake batch.
            if (ID > 0) {
                if (qty > 0) {
                    //intake stock
                    if (!"".equals(ItemsData)) {
                        ItemsData += "\n";
                    }
                    // Each entry is six newline-separated fields (ID, a constant 1, quantity, cost
                    // price, selling price, note) ending in an underscore, and entries are joined
                    // by a newline. For ID 12, qty 3, CPrice 2.5, Price 4 and note "x" the entry
                    // is "12\n1\n3.0\n2.5\n4.0\nx_", and TotalCost grows by 7.5.
                    ItemsData += "" + ID + "\n1" + "\n" + qty
                            + "\n" + CPrice + "\n" + price + "\n" + ANotes + "_";
                    TotalCost += (CPrice * qty);
                }
            }
        }
        rs.close();
        // The intake servlet is invoked only when at least one row had a positive quantity.
        if (!"".equals(ItemsData)) {
            ApplicationHelper.logDebug(userSession, (Object) "calling Stock Intake register");
            // The batch travels as attributes on this same request, so the form's own fields such
            // as WareHouseID and DatePurchased are also present for the called servlet. The flag
            // is set back to false afterwards so later code on this request does not see it set.
            request.setAttribute("CalledFromAnotherModule", true);
            request.setAttribute("SupplierPurchase", TotalCost);
            request.setAttribute("ANotes", "Fresh Stock Import");
            request.setAttribute("ItemsData", ItemsData);
            // The called servlet is given a separate BufferedResponse instead of this servlet's
            // response.
            invokeServletQuietly(request, new BufferedResponse(), dbConn, userSession,
                    "/StockIntakeReg.jsp", StockIntakeRegServlet2.class);
            request.setAttribute("CalledFromAnotherModule", false);
            ApplicationHelper.logDebug(userSession, (Object) "fnished Stock Intake register");
            userSession.addMessage(userSession.getItemName() + "(s)" + " registered and stock intaked");
        } else {
            userSession.addMessage(userSession.getItemName() + "(s)" + " registered");
        }
        } finally {
            // Runs after success and after any exception raised once the scratch table exists.
            strSQL = "" + " drop table " + temp_tbl_name + "";
            r = dbConn.execute(strSQL);
        }
    }

}
