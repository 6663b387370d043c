/*
 * Runs the bulk import of service records through BaseImportServlet. Before delegating to the base
 * class, prepareImport puts the target tables and the description label into session attributes
 * and checks privilege. The column list is the built-in columns followed by one column per row of
 * `services_cust_fields`. isUniqueName lets the import tell whether a row's name is already in
 * `services`.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_ServCreate_Import", urlPatterns = { "/Admin_ServCreate_Import",
  "/Admin_ServCreate_Import.jsp" })
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 2, // 2MB
maxFileSize = 1024 * 1024 * 10, // 10MB
maxRequestSize = 1024 * 1024 * 50)   // 50MB
public class AdminServiceCreateImport extends BaseImportServlet {

 @Override
 public void prepareImport(HttpServletRequest request, HttpServletResponse response,
   StringBuilder out, DbConnection db, UserSession session) {
  // Set before the privilege check and the base prepareImport call, so they are already in place
  // when the base class runs.
  session.setAttribute("db_import_targettable", "`services`");
  session.setAttribute("db_import_targettable2", "`services_cust`");
  session.setAttribute("db_import_desc",  session.getServiceLabel());
  ApplicationHelper.checkModulePrivilege(request, session,db,"1",true);
  
  super.prepareImport(request, response, out, db, session);
  
 }
 
 @Override
 public void renderImportPage(HttpServletRequest request, HttpServletResponse response,
   StringBuilder out, DbConnection db, UserSession session) {
  writeImportPage(request, response, out, db, session);

 }
 
 @Override
 public ArrayList<ImportColumn> getImportFields(DbConnection db, UserSession session) {
  // Default columns come first and custom columns after them, which fixes the order in which the
  // columns are offered.
  ArrayList<ImportColumn> importfields=getDefaultFields(db, session);
  getCustomFields(db, session).forEach((n) -> importfields.add(n));
  return importfields;
 }

 @Override
 public ArrayList<ImportColumn> getCustomFields(DbConnection db, UserSession session) {
  ArrayList<ImportColumn> importfields=new ArrayList<ImportColumn>();
  // Custom fields are ordered by DataType. Their FieldName serves as both key and label.
  QueryResult ccr=db.query("SELECT `FieldName`,`DataType` FROM `services_cust_fields`   order by `DataType` asc");
  while(ccr.next()) {
   String fieldtype=ccr.getString("DataType");
   // A VARCHAR type is shown as "Text", case-insensitively; any other DataType is passed through
   // unchanged.
   if( fieldtype.equalsIgnoreCase("VARCHAR")) fieldtype="Text";
   importfields.add(new ImportColumn(this, ccr.getString("FieldName"), ccr.getString("FieldName"), fieldtype));
  }
  return importfields;
 }
 
 @Override
 public ArrayList<ImportColumn> getDefaultFields(DbConnection db,UserSession session) {
  ArrayList<ImportColumn> importfields=new ArrayList<ImportColumn>();
  
  // Name and Price are the only columns built with the extra true argument.
  importfields.add(new ImportColumn(this, "Name", "Name", "Text","150",true));
  importfields.add(new ImportColumn(this, "Description", "Description", "Text","500"));
  importfields.add(new ImportColumn(this, "Price", "Price", "Number",true));
  importfields.add(new ImportColumn(this, "Barcode", "Barcode", "Text","25"));
  
  // The conditional columns follow the same settings the single-record form uses: category with
  // product attributes, location in multi-location sessions.
  if(session.getIntSetting("UseProductsAttributes") == 1) {
  importfields.add(new ImportColumn(this, "CategoryID", session.getCategoryLabel()+"-ID", "Number"));
  }
  if(session.isMultiLocation())
  importfields.add(new ImportColumn(this, "LocationID", session.getLocationLabel()+" -ID", "Number"));
  return importfields;
 }
 @Override
 public  boolean isUniqueName(HttpServletRequest request, DbConnection db,UserSession session,QueryResult dbr) {
  // Looks up the row's Name under the key getParamKey gives; the result is false when any service
  // already has exactly that name.
  String Name=dbr.getString(ApplicationHelper.getParamKey(request, "Name"));
  QueryResult s=db.query("select `ID` from `services` where `Name`='"+ApplicationHelper.escapeSql(Name)+"' limit 1");         
  if (s.next()){ return false;}
  else {return true;}
 }
}
