/*
 * Adapts the shared import flow to products. handleImportRequest stores the target tables
 * `products` and `products_cust` and the entity name as session values, runs the access check, and
 * hands over to the base class. The importable columns are the fixed product fields followed by
 * every custom field listed in `products_cust_fields`. A name check rejects rows whose name
 * already exists.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@MultipartConfig(fileSizeThreshold = 2097152, maxFileSize = 10485760L, maxRequestSize = 52428800L)
@WebServlet(name = "Prod_Create_Import", urlPatterns = {"/Prod_Create_Import", "/Prod_Create_Import.jsp"})
public class ProductImportServlet extends BaseImportServlet {

    @Override
    public void handleImportRequest(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db,UserSession session) {
        // These session values are set before the call to super.handleImportRequest below.
        session.setValue("db_import_targettable", "`products`");
        session.setValue("db_import_targettable2", "`products_cust`");

        session.setValue("db_import_desc", session.getEntityName());
        ApplicationHelper.checkAccess(request, session, db, "94", true);

        super.handleImportRequest(request, response, html, db,session);
    }

    @Override
    public void renderImportPage(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db,UserSession session) {
        renderBaseImportPage(request, response, html, db,session);
    }

    @Override
    public ArrayList<ImportColumn> getImportFields(DbConnection db,UserSession session) {
        // Standard fields come first and custom fields are appended after them in query order.
        ArrayList<ImportColumn> mapping_fields = getStandardFieldDefs(db,session);

        getCustomFieldDefs(db,session).forEach((cf) -> {
            mapping_fields.add(cf);
        });

        return mapping_fields;
    }

    @Override
    public ArrayList<ImportColumn> getCustomFieldDefs(DbConnection db,UserSession session) {
        ArrayList<ImportColumn> mapping_fields = new ArrayList<>();
        // A DataType of VARCHAR, in any letter case, is relabelled "Text" to match the standard
        // text fields; other types pass through unchanged. The field name serves as both key and
        // label.
        QueryResult rs_field = db.query("SELECT `FieldName`,`DataType` FROM `products_cust_fields`   order by `DataType` asc");
        while (rs_field.next()) {
            String dt = rs_field.getString("DataType");
            if (dt.equalsIgnoreCase("VARCHAR")) {
                dt = "Text";
            }

            mapping_fields.add(new ImportColumn(this, rs_field.getString("FieldName"), rs_field.getString("FieldName"), dt));

        }

        return mapping_fields;
    }

    @Override
    public ArrayList<ImportColumn> getStandardFieldDefs(DbConnection db,UserSession session) {
        ArrayList<ImportColumn> mapping_fields = new ArrayList<>();
        // Name is the only field passed the extra true flag. Category and class columns appear
        // only with UseProductsAttributes set to 1, and the location column only for sessions with
        // locations.
        mapping_fields.add(new ImportColumn(this, "Name", "Name", "Text", "150", true));
        mapping_fields.add(new ImportColumn(this, "Description", "Description", "Text", "500"));
        mapping_fields.add(new ImportColumn(this, "Measure", "Unit Of Measure", "Text", "5"));
        mapping_fields.add(new ImportColumn(this, "CPrice", "Default Cost Price", "Number"));
        mapping_fields.add(new ImportColumn(this, "PMarkup", "Percent Markup", "Number"));
        mapping_fields.add(new ImportColumn(this, "Price", "Default Selling Price", "Number"));
        mapping_fields.add(new ImportColumn(this, "ReOderLevel", "Default Reorder Level", "Number"));
        mapping_fields.add(new ImportColumn(this, "Barcode", "Barcode", "Text", "25"));
        if (session.getIntSetting("UseProductsAttributes") == 1) {
            mapping_fields.add(new ImportColumn(this, "CategoryID", session.getCategoryLabel() + "-ID", "Number"));
            mapping_fields.add(new ImportColumn(this, "ClassID", session.getClassLabel() + "-ID", "Number"));
        }
        if (session.hasLocations()) {
            mapping_fields.add(new ImportColumn(this, "LocationID", session.getLocationName() + "-ID", "Number"));
        }
        return mapping_fields;
    }

    @Override
    public boolean isNameUnique(HttpServletRequest request, DbConnection db,UserSession session, QueryResult resultSet) {
        // getParamValue maps "Name" to the import column chosen for it, and that column's value
        // from the current row is matched exactly. Any existing product with that name makes this
        // return false.
        String qry = "select `ID` from `products` where `Name`='" + ApplicationHelper.escapeSql(resultSet.getString(ApplicationHelper.getParamValue(request, "Name"))) + "' limit 1";
        if (db.query(qry).next()) {
            return false;
        }
        return true;
    }
}
