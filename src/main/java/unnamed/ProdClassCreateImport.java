/*
 * Configures the shared import for the class table. handleImport stores the target table and a
 * description as session import options, checks the permission and then hands over to the base
 * class. buildColumns declares the columns a file may supply: Name as Text always, plus a location
 * ID as Number only for users with locations.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * In the Servlet multipart settings, uploads up to 2 MiB are kept in memory, each file may be up
 * to 10 MiB and the whole request up to 50 MiB.
 */
@MultipartConfig(fileSizeThreshold = 2097152, maxFileSize = 10485760L, maxRequestSize = 52428800L)
@WebServlet(name = "Prod_ClaCreate_Import", urlPatterns = {
"/Prod_ClaCreate_Import", "/Prod_ClaCreate_Import.jsp"})
public class ProdClassCreateImport extends BaseImportServlet {

    /**
     * sets the import target table and checks permissions before importing
     */
    @Override
public void handleImport(HttpServletRequest request,
            HttpServletResponse response,
            StringBuilder content,
            DbConnection db,
            UserSession user){
            
user.setImportOption("db_import_targettable", "`class`");
user.setImportOption("db_import_desc", user.getClassName());

    
         // The options are set before this permission check, and the base import runs only after
         // it.
         ApplicationHelper.checkPermissions(request, user, db, "207", true);
   
      super.handleImport(request,response,content,db,user);
      }
   @Override
    public ArrayList<ImportColumn> buildColumns(DbConnection db, UserSession user) {
      ArrayList<ImportColumn>cols = new          ArrayList<ImportColumn>();
      cols.add(new ImportColumn(this, "Name", "Name","Text"));
      // The location column is declared only when the user has locations, matching the create
      // form.
      if (user.hasLocations()) cols.add(new ImportColumn(this, "LocationID",
      user.getLocationLabel()+"-ID", "Number"));
     return cols;
    }
}
