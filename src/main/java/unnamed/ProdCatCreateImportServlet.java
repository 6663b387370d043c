/*
 * Sets up bulk import of product categories through the shared import flow. The column list always
 * has a text Name column, plus a numeric LocationID column labelled with the location label when
 * locations are enabled. On import it stores the target table and the category label in the
 * session, checks module privilege 207, and then hands over to the base processImport.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Uploaded files over 2 MB are buffered to disk; one file may be up to 10 MB and a whole request
 * up to 50 MB.
 */
@WebServlet(name = "Prod_CatCreate_Import", urlPatterns = { "/Prod_CatCreate_Import", "/Prod_CatCreate_Import.jsp" })
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
		maxFileSize = 1024 * 1024 * 10, // 10MB
		maxRequestSize = 1024 * 1024 * 50)
public class ProdCatCreateImportServlet extends BaseImportServlet {

	@Override
	public ArrayList<ImportColumn> getImportColumns(DbConnection db, UserSession t) {
		ArrayList<ImportColumn> importColumns = new ArrayList<ImportColumn>();
		importColumns.add(new ImportColumn(this, "Name", "Name", "Text"));
		if (t.hasLocations()) {
			importColumns.add(new ImportColumn(this, "LocationID", t.getLocationLabel() + "-ID", "Number"));
		}

		return importColumns;
	}

	@Override
	public void processImport(HttpServletRequest request, HttpServletResponse response, StringBuilder sb,
			DbConnection db, UserSession t) {
		t.setSessionValue("db_import_targettable", "`categories`");
		t.setSessionValue("db_import_desc", t.getCategoryLabel());
		ApplicationHelper.checkModulePrivilege(request, t, db, "207", true);
		super.processImport(request, response, sb, db, t);
	}
}
