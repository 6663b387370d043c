package unnamed;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

// Helpers for custom fields, date and location lookups, category and class pickers, and stock consumption.
public class ApplicationHelper extends CountryOptions {

    /**
     * Builds value list string for Insert query of Custom Fields values.
     *
     * @param what
     * <p>
     * -1 for dataloaders format
     *
     * @return comma separated values for Database Query statement
     */
    public static String[] buildCustFieldValues(String page, int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {

        String values = ",";
        String fields = ",";

        switch (what) {

            case -1: //dataloader
                String sql = "SELECT * FROM `" + page + "_cust_fields`";
                QueryResult r = db.query(sql);
                while (r.next()) {
                    String type = r.getString("DataType");
                    String fieldVal = "";
                    if (type.equalsIgnoreCase("DATE")) {
                        fieldVal = getDateParam(request, session, r.getString("FieldName"));
                    } else if (type.equalsIgnoreCase("TIME")) {
                        fieldVal = getTimeParam(request, session, r.getString("FieldName"));
                    } else if (type.equalsIgnoreCase("DATETIME")) {
                        fieldVal = getDateTimeParam(request, session, r.getString("FieldName"));
                    } else {
                        fieldVal = getParameter(request, r.getString("FieldName"));
                    }
                    if (isBlank(fieldVal)) {
                        if (type.equalsIgnoreCase("LIST")) {
                            try {
                                fieldVal = r.getString("ListValues").split(",")[0];
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (isNotBlank(fieldVal)) {
                        values += "'" + escapeText(fieldVal) + "',";
                    } else {
                        values += "NULL,";
                    }
                    fields += "`" + r.getString("FieldName") + "`,";
                }
                values = trimChar(values, ',');
                fields = trimChar(fields, ',');
                break;

        }
        return new String[]{fields, values};
    }

    public static boolean isAnyCustFieldFlagged(int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {
        return isCustFieldFlagged(session.getCurrentPage(), what, sq, request, output, session, db);
    }

    public static boolean isCustFieldFlagged(String page, int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {
        String sql;
        boolean res = false;
        QueryResult r;
        switch (what) {
            case 22: //SHOW SEARCH FIELDS
                sql = "SELECT count(*) as `Rows` FROM `" + page + "_cust_fields`  where `ShowSearch`=1";
                res = false;
                r = db.query(sql);
                r.next();
                if (r.getInt("Rows") > 0) {
                    res = true;
                }
                break;
            case 33: //SHOW PRINTOUT FIELDS
                sql = "SELECT count(*) as `Rows` FROM `" + page + "_cust_fields`  where `ShowOnPrintOut`=1";
                res = false;
                r = db.query(sql);
                r.next();
                if (r.getInt("Rows") > 0) {
                    res = true;
                }
                break;
            case 55: //SHOW VIEW FIELDS
                sql = "SELECT count(*) as `Rows` FROM `" + page + "_cust_fields`  where `ShowView`=1";
                res = false;
                r = db.query(sql);
                r.next();
                if (r.getInt("Rows") > 0) {
                    res = true;
                }
                break;
        }
        return res;
    }

    public static String[][] getCustFieldLayout(int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {

        return getCustFieldLayoutFor(session.getCurrentPage(), what, sq, request, output, session, db);
    }

    public static String[][] getCustFieldLayoutFor(String page, int what, QueryResult sq, HttpServletRequest request, StringBuilder output, UserSession session, DbConnection db) {
        /*
         * fields[0]=Field Names
         * fields[1]=Field Types
         */
        String fields[][] = null;

        switch (what) {
            case 31:
            case 32:
            case 33:
                String sql = "SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `" + page + "_cust_fields`  where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";
                int l = -1;
                String fl[] = null, vl[] = null;
                QueryResult r = db.query(sql);
                String type;
                int len = r.getRowCount();
                fl = new String[len];
                vl = new String[len];
                while (r.next()) {
                    type = r.getString("DataType");
                    l++;
                    if (what == 31) {//FOR PRINT OUT
                        append(output, "<AFH>" + r.getString("FieldLabel") + "</AFH>");
                    } else if (what == 32) {//FOR HTML MARKUP
                        append(output, "<th class='remove_c_ifempty' st=\"0\" >" + localizeCaption(session, r.getString("FieldLabel")) + "</th>");
                    }
                    fl[l] = r.getString("FieldName");
                    vl[l] = type;
                }
                fields = new String[][]{
                        fl,
                        vl
                };
                break;
            case 50:
            case 51:
            case 52:
                sql = "SELECT `FieldLabel`,`FieldName`,`DataType`,`Length` FROM `" + page + "_cust_fields`  where `ShowView`=1 order by `DisplayOrder` asc";
                l = -1;
                fl = null;
                vl = null;
                r = db.query(sql);
                int sttv;
                len = r.getRowCount();
                fl = new String[len];
                vl = new String[len];
                while (r.next()) {
                    type = r.getString("DataType");
                    l++;
                    sttv = 0;
                    vl[l] = 0 + "";
                    switch (type) {
                        case "DATETIME":
                            sttv = 4;
                            vl[l] = 4 + "";
                            break;
                        case "DATE":
                            sttv = 3;
                            vl[l] = 3 + "";
                            break;
                        case "TIME":
                            sttv = 6;
                            vl[l] = 6 + "";
                            break;
                        case "INT":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "INTEGER":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "INTEGER UNSIGNED":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "REAL":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "DECIMAL":
                            sttv = 1;
                            vl[l] = 1 + "";
                            break;
                        case "TINYINT":
                            sttv = 0;
                            vl[l] = 2 + "";
                            break;
                        case "BOOL":
                            sttv = 0;
                            vl[l] = 2 + "";
                            break;
                        case "THREESTATES":
                            sttv = 0;
                            vl[l] = 5 + "";
                            break;
                        default:
                            //Not Supported

                    }

                    if (what == 50) {
                        append(output, "");
                    } else if (what == 51) {//FOR PRINT OUT
                        append(output, "<AFH st=\"" + sttv + "\">" + r.getString("FieldLabel") + "</AFH>");
                    } else {//FOR HTML MARKUP
                        append(output, "<th class='remove_c_ifempty' st=\"" + sttv + "\" >" + localizeCaption(session, r.getString("FieldLabel")) + "</th>");
                    }
                    fl[l] = r.getString("FieldName");
                }
                fields = new String[][]{
                        fl,
                        vl
                };
                break;
        }
        return fields;
    }

    public static String getDefaultLocationId(HttpServletRequest request, UserSession session, DbConnection db) {
        return getLocationId(request, session, db, "");
    }

    public static String getLocationId(HttpServletRequest request, UserSession session, DbConnection db, String action) {
        String loc = "";
        if (isBlank(action)) {
            action = "35";
        }

        // Without the permission the user's own location is forced
        if (!action.equals("-1") && !session.hasPermission(action)) {
            loc = session.getLocationId() + "";
        } else if (hasValue(getRawParameter(request, "LocationID"))) {
            loc = getParameterValue(request, "LocationID");
        }
        return loc;
    }

    public static String getStartDateTime(HttpServletRequest request, UserSession session) {
        return getDateIfPresent(request, session, "startDate_time");
    }

    public static String getStopDateTime(HttpServletRequest request, UserSession session) {
        String d = getDateIfPresent(request, session, "stopDate_time");

        if (!isNotBlank(d)) {
            d = defaultDateTime();
        }
        return d;
    }

    public static String getDateIfPresent(HttpServletRequest request, UserSession session, String field) {
        String d = "";
        if (isNotBlank(getRawParameter(request, field))) {
            d = getTimeParam(request, session, field);
        }
        return d;
    }


    public static String getStartDate(HttpServletRequest request, UserSession session) {
        return getDateOrToday(request, session, "startDate");
    }

    public static String getStopDate(HttpServletRequest request, UserSession session) {
        return getDateOrToday(request, session, "stopDate");
    }

    public static String getDateOrToday(HttpServletRequest request, UserSession session, String field) {
        String d = "";
        if (isNotBlank(getRawParameter(request, field))) {
            d = getDateParam(request, session, field);
        } else if (!isNotBlank(d)) {
            d = defaultDate();
        }

        return d;
    }

    public static void appendCategoryPicker(StringBuilder output, UserSession session, DbConnection db, String request) {

        appendCategoryPickerWithValue(output, session, db, request, "");
    }

    public static void appendCategoryPickerWithValue(StringBuilder output, UserSession session, DbConnection db, String request, String value) {

        if (isBlank(value)) {
            value = "1";
        }

        QueryResult r = db.query("SELECT `Name` FROM `categories` where `CategoryID`=" + value);
        r.next();
        String name = r.getString("Name");
        r.release();

        appendPicker(output, session, "prodcategorypicker", "CategoryID",
                value, localizeCaption(session, session.getCategoryLabel()),
                name, new String[0]);
    }

    public static void appendClassPicker(StringBuilder output, UserSession session, DbConnection db, String request) {

        appendClassPickerWithValue(output, session, db, request, "");
    }

    public static void appendClassPickerWithValue(StringBuilder output, UserSession session, DbConnection db, String request, String value) {

        if (isBlank(value)) {
            value = "1";
        }

        QueryResult r = db.query("SELECT `Name` FROM `class` where `ClassID`=" + value);
        r.next();
        String name = r.getString("Name");
        r.release();

        appendPicker(output, session, "prodclasspicker", "ClassID",
                value, localizeCaption(session, session.getClassLabel()),
                name, new String[0]);
    }

    public static int getOrCreateClassId(DbConnection db, UserSession session, int classID, String class_) {

        if (classID == 0 && isNotBlank(class_)) {
            try {
                QueryResult r = db.query("select `ClassID` from `class` where `Name`='" + class_ + "'");
                if (r.next()) {
                    classID = r.getInt("ClassID");
                } else {
                    if (db.executeUpdate("insert into `class` set `Name`='" + class_ + "'") > 0) {
                        classID = db.getLastInsertId();
                    }
                }
                r.release();
            } catch (Exception e) {

            }
        }

        return classID;
    }

    public static int getOrCreateCategoryId(DbConnection db, UserSession session, int categoryID, String category) {

        if (categoryID == 0 && isNotBlank(category)) {
            try {
                QueryResult r = db.query("select `CategoryID` from `categories` where `Name`='" + category + "'");
                if (r.next()) {
                    categoryID = r.getInt("CategoryID");
                } else {
                    if (db.executeUpdate("insert into `categories` set `Name`='" + category + "'") > 0) {
                        categoryID = db.getLastInsertId();
                    }
                }
                r.release();
            } catch (Exception e) {
            }

        }

        return categoryID;
    }

    public static int insertRawMaterialUsed(DbConnection db, UserSession session, int BatchID, String RefNoID, String DateEntry, String ANotes_) throws ValidationException {

        QueryResult r = db.query("select `ID_` from `rawmaterialsused_b` where `BatchRefNo`='" + RefNoID + "'");
        if (r.next()) {
            throw new ValidationException("Record already exist with given Batch/Ref/Inv No: " + RefNoID);
        }
        db.execute("INSERT INTO `rawmaterialsused_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` "
                + ",`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )"
                + "VALUES (seq_next_val('rawmaterialsused_b') ,'" + RefNoID + "',"
                + "UTC_TIMESTAMP() , "
                + "UTC_TIMESTAMP() , "
                + "'" + DateEntry + "' , "
                + "'" + DateEntry + "' , "
                + (ANotes_.isEmpty() ? "NULL," : "'" + ANotes_ + "', ")
                + "" + session.getUserId()
                + " ," + BatchID + ")");
        return db.getLastSequenceId();
    }

    public static int consumeRawMaterialStock(DbConnection db, UserSession session, Accumulator costTotal, int BatchID, String StockID, String mid, double Qty, String Description) throws ValidationException {


        Map<String, Object> pairs = new HashMap<>();
        if (isNotBlank(mid)) {
            pairs.put("RID", mid);
        }
        if (isNotBlank(StockID)) {
            pairs.put("StockID", StockID);
        }
        pairs.put("LocationID", session.getLocationId() + "");
        if (session.getIntSetting("UsersAttachedToWareHouse") == 1) {
            pairs.put("AllowedUserID", session.getUserId() + "");
        }

        String sql = "SELECT " + StockQueries.rawMaterialStockQuery(pairs);
        QueryResult rs = db.query(sql + " order by `UnitsInStock` desc");
        String ID;
        if (rs.next()) {
            ID = rs.getString("ID");
            if ((rs.getDoubleValue("UnitsInStock") - Qty) < 0) {
                throw new ValidationException(localizeCaption(session, "The Specified " + "Raw Material Stock") + " ID: " + rs.getInt("ID") + " RawMaterial: " + rs.getString("RawMaterial") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + " " + localizeCaption(session, "does not have up to the specified") + " " + localizeCaption(session, "Quantity") + ":" + Qty + ". " + localizeCaption(session, "It has") + ": " + rs.getString("UnitsInStock") + " " + localizeCaption(session, "Units"));
            } else {
                double rem = (rs.getDoubleValue("UnitsInStock") - Qty);
                if (rem < rs.getInt("ReOderLevel")) {
                    notifyUsers(session, db, 42, "Units in stock:" + rem + " of Material-Stock-ID:" + rs.getInt("ID") + " " + session.getRawMaterialLabel() + ": " + rs.getString("RawMaterial") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + "  is now below re-order level:" + rs.getInt("ReOderLevel"));
                }
            }
            //Update Stocks
            db.execute("UPDATE `stocks_rawm` SET `UnitsInStock` = `UnitsInStock`-" + Qty + " "
                    + " WHERE `ID` =" + ID + " ");

            costTotal.add(Qty * rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("ToGCRate"));

            Description = escapeText(Description);

            db.execute("INSERT INTO `rawmaterialsused` set `ID`=seq_next_val('rawmaterialsused')"
                    + ",`BatchID`='" + BatchID + "'"
                    + ",`StockID`= '" + ID + "'"
                    + ",`Note` ='" + Description + "'"
                    + ",`Qty`='" + Qty + "' "
                    + ",`Currency`='" + rs.getInt("Currency") + "'"
                    + ",`ToGCRate`=" + rs.getDoubleValue("ToGCRate") + ""
                    + ",`UnitCostPrice`='" + rs.getDoubleValue("UnitCostPrice") + "'"
                    + " "
            );
            return db.getLastSequenceId();
        } else {
            throw new ValidationException(localizeCaption(session, "The Specified " + session.getRawMaterialLabel() + " Stock Record Not Found. ") + (isNotBlank(mid) ? session.getRawMaterialLabel() + "-ID: " + mid : "") + (isNotBlank(StockID) ? " Stock-ID: " + StockID : "") + "In " + session.getLocationLabel() + "-ID: " + session.getLocationId());
        }
    }

    public static int insertStockUsed(DbConnection db, UserSession session, int BatchID, String RefNoID, String DateEntry, String ANotes_) throws ValidationException {

        QueryResult r = db.query("select `ID_` from `stock_used_b` where `BatchRefNo`='" + RefNoID + "'");
        if (r.next()) {
            throw new ValidationException("Record already exist with given Batch/Ref/Inv No: " + RefNoID);
        }
        db.execute("INSERT INTO `stock_used_b` (`ID_` ,`BatchRefNo`,`DateTime` ,`DateTime_` "
                + ",`DateEntry` ,`DateEntry_` ,`ANotes` ,`UserID` ,`InvoiceID` )"
                + "VALUES (seq_next_val('stock_used_b') ,'" + RefNoID + "',"
                + "UTC_TIMESTAMP() , "
                + "UTC_TIMESTAMP() , "
                + "'" + DateEntry + "' , "
                + "'" + DateEntry + "' , "
                + (ANotes_.isEmpty() ? "NULL," : "'" + ANotes_ + "', ")
                + "" + session.getUserId()
                + " ," + BatchID + ")");
        return db.getLastSequenceId();
    }

    public static int consumeProductStock(DbConnection db, UserSession session, Accumulator costTotal, int BatchID, String StockID, String pid, double Qty, String Description) throws ValidationException {

        Map<String, Object> pairs = new HashMap<>();
        if (isNotBlank(pid)) {
            pairs.put("PID", pid);
        }
        if (isNotBlank(StockID)) {
            pairs.put("StockID", StockID);
        }
        pairs.put("LocationID", session.getLocationId() + "");
        if (session.getIntSetting("UsersAttachedToWareHouse") == 1) {
            pairs.put("AllowedUserID", session.getUserId() + "");
        }

        String sql = "SELECT " + StockQueries.productStockQuery(pairs);
        QueryResult rs = db.query(sql + " order by `UnitsInStock` desc");
        String ID;
        if (rs.next()) {
            ID = rs.getString("ID");
            if ((rs.getDoubleValue("UnitsInStock") - Qty) < 0) {
                throw new ValidationException(localizeCaption(session, "The Specified " + "Product Stock") + " ID: " + rs.getInt("ID") + " Product: " + rs.getString("Product") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + " " + localizeCaption(session, "does not have up to the specified") + " " + localizeCaption(session, "Quantity") + ":" + Qty + ". " + localizeCaption(session, "It has") + ": " + rs.getString("UnitsInStock") + " " + localizeCaption(session, "Units"));
            } else {
                double rem = (rs.getDoubleValue("UnitsInStock") - Qty);
                if (rem < rs.getInt("ReOderLevel")) {
                    notifyUsers(session, db, 41, "Units in stock:" + rem + " of Product-Stock-ID:" + rs.getInt("ID") + " " + session.getProductLabel() + ": " + rs.getString("Product") + " in " + session.getWarehouseLabel() + ": " + rs.getString("WareHouse") + "  is now below re-order level:" + rs.getInt("ReOderLevel"));
                }
            }
            //Update Stocks
            db.execute("UPDATE `stocks` SET `UnitsInStock` = `UnitsInStock`-" + Qty + " "
                    + " WHERE `ID` =" + ID + " ");

            costTotal.add(Qty * rs.getDoubleValue("UnitCostPrice") * rs.getDoubleValue("ToGCRate"));

            Description = escapeText(Description);

            db.execute("INSERT INTO `stock_used` set `ID`=seq_next_val('stock_used')"
                    + ",`BatchID`='" + BatchID + "'"
                    + ",`StockID`= '" + ID + "'"
                    + ",`Note` ='" + Description + "'"
                    + ",`Qty`='" + Qty + "' "
                    + ",`Currency`='" + rs.getInt("Currency") + "'"
                    + ",`ToGCRate`=" + rs.getDoubleValue("ToGCRate") + ""
                    + ",`UnitCostPrice`='" + rs.getDoubleValue("UnitCostPrice") + "'"
                    + " "
            );
            return db.getLastSequenceId();
        } else {
            throw new ValidationException(localizeCaption(session, "The Specified " + session.getProductLabel() + " Stock Record Not Found. ") + (isNotBlank(pid) ? session.getProductLabel() + "-ID: " + pid : "") + (isNotBlank(StockID) ? " Stock-ID: " + StockID : "") + "In " + session.getLocationLabel() + "-ID: " + session.getLocationId());
        }
    }

}
