/*
 * Adapts the shared import flow to raw materials. Before delegating, processImportRequest stores
 * the target tables and a description in session attributes and runs the access check. The offered
 * columns are the fixed ones followed by one per row of `rawmaterials_cust_fields`.
 * isNameAvailable rejects an imported row whose name already exists.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uploads over 2 MB are buffered to disk. A single file may be up to 10 MB, and a whole request up
 * to 50 MB.
 */
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
        maxFileSize = 1024 * 1024 * 10, // 10MB
        maxRequestSize = 1024 * 1024 * 50)     // 50MB
@WebServlet(name = "RawM_Create_Import", urlPatterns = {"/RawM_Create_Import", "/RawM_Create_Import.jsp"})
public class RawMaterialImportServlet extends BaseImportServlet {

    @Override
    public void processImportRequest(HttpServletRequest request,
            HttpServletResponse response, StringBuilder bF, DbConnection db, UserSession Usession) {

        // These attributes are set before delegating to the base class, which receives this same
        // session.
        Usession.setAttribute("db_import_targettable", "`rawmaterials`");
        Usession.setAttribute("db_import_targettable2", "`rawmaterials_cust`");
        Usession.setAttribute("db_import_desc", Usession.getEntityLabel());

        PageUtil.checkAccess(request, Usession, db, "120", true); 
        super.processImportRequest(request, response, bF, db, Usession);
    }

    @Override
    public void renderImportPage(HttpServletRequest request, HttpServletResponse response, StringBuilder bF, DbConnection db, UserSession Usession) {
        writeImportPage(request, response, bF, db, Usession);
    }

    @Override
    public ArrayList<ImportColumn> getAllImportColumns(DbConnection db, UserSession Usession) {
    	// Standard columns come first, so custom columns always follow them in the list.
    	ArrayList<ImportColumn> cols=getStandardImportColumns(db, Usession);
   ArrayList<ImportColumn> customCols=getCustomImportColumns(db, Usession);
   customCols.forEach((ImportColumn m) -> {
		cols.add(m);
	});
    
   return cols;
    }

    @Override
    public ArrayList<ImportColumn> getCustomImportColumns(DbConnection db, UserSession Usession) {
        ArrayList<ImportColumn> cols = new ArrayList<>();
        QueryResult customFields = db.executeQuery("SELECT `FieldName`,`DataType` FROM `rawmaterials_cust_fields`   order by `DataType` asc");
        while (customFields.next()) {
            String DType = customFields.getString("DataType");
            // Only VARCHAR is renamed, to Text; other types pass through unchanged. The field name
            // serves as both the column and the label.
            if (DType.equalsIgnoreCase("VARCHAR")) {
                DType = "Text";
            }
            cols.add(new ImportColumn(this, customFields.getString("FieldName"), customFields.getString("FieldName"), DType));
        }
        return cols;
    }

    @Override
    public ArrayList<ImportColumn> getStandardImportColumns(DbConnection db, UserSession Usession) {
        ArrayList<ImportColumn> cols = new ArrayList<>();
        cols.add(new ImportColumn(this, "Name", "Name", "Text"));
        cols.add(new ImportColumn(this, "Measure", "Unit Of Measure", "Text"));
        cols.add(new ImportColumn(this, "Price", "Cost Price", "Number"));
        cols.add(new ImportColumn(this, "Status", "Status", "Number (0 or 1)"));
      
        cols.add(new ImportColumn(this, "ReOderLevel", "Re-Oder Level", "Number"));
        cols.add(new ImportColumn(this, "Barcode", "Barcode", "Text","25"));
        
        // The category and location columns appear under the same settings that show those inputs
        // on the create form.
        if(Usession.getIntSetting("UseProductsAttributes")==1)
        cols.add(new ImportColumn(this, "CategoryID", Usession.getCategoryLabel()+"-ID", "Number"));

        if (Usession.usesLocations())
            cols.add(new ImportColumn(this, "LocationID", Usession.getLocationLabel()+"-ID", "Number"));

        return cols;
    }

    @Override
    public boolean isNameAvailable(HttpServletRequest request, DbConnection db, UserSession Usession, QueryResult qr) {
        // The Name request parameter names the column of qr that holds the name. That row's value
        // is escaped and looked up, and any match makes the name unavailable.
        if (db.executeQuery("select `ID` from `rawmaterials` where `Name`='"
        + PageUtil.escapeSql(qr.getString(PageUtil.getStringParam(request, "Name")))+"'" + " limit 1" ).next()) {
            return false;
        }
        return true;
    }

}
