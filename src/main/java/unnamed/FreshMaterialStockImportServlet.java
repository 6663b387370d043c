/*
 * Imports an uploaded file of fresh raw materials into a temporary table, then registers each
 * material and sends the stock quantities to the stock intake register. preparePage resets the
 * target table setting and sets the page description. processImport builds a uniquely named temp
 * table with one TEXT column per import column and stores its name in the session. It then calls
 * the base class's processImport and reads the table back row by row. For each row it reuses the
 * raw material with the same name or inserts a new one. Rows with a positive quantity are added to
 * a newline-delimited items string, which the stock intake register servlet receives through
 * request attributes within the same request.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Upload limits: parts over 2 MB are written to disk, each file may be up to 10 MB, and a whole
 * request up to 50 MB.
 */
@MultipartConfig(fileSizeThreshold=1024*1024*2, maxFileSize=1024*1024*10, maxRequestSize=1024*1024*50)
@WebServlet(name = "FreshMaterialStockImport", urlPatterns = {"/FreshMaterialStockImport", "/FreshMaterialStockImport.jsp"})
public class FreshMaterialStockImportServlet extends BaseImportServlet
{
  @Override
  public void preparePage
  ( HttpServletRequest request
  , HttpServletResponse response
  , StringBuilder out
  , DbConnection db
  , UserSession session
  )
  {
    // Cleared here and set again by processImport once its temp table has been created.
    session.setValue("db_import_targettable", "");
    session.setValue("db_import_desc", "Fresh "+session.getItemName()+"/Stock Mass Importation");
    super.preparePage(request, response, out, db, session);
  }
  @Override
  public ArrayList<ImportColumn> getImportColumns(DbConnection db, UserSession session)
  {
    // The first argument of each column becomes a temp table column name, and processImport reads
    // rows back by these names (Name, Qty, Price, Note, Measure, Barcode, ReOderLevel, Category),
    // so renaming one here breaks that lookup.
    ArrayList<ImportColumn> columns = new ArrayList<ImportColumn>() ;
    columns.add(new ImportColumn("Name", "Name", "Text", "150", true));
    columns.add(new ImportColumn("Qty", "Qty", "Number", true));
    columns.add(new ImportColumn("Price", "Cost Price", "Number", true));
    columns.add(new ImportColumn("Barcode", "Barcode", "Text", "25"));
    columns.add(new ImportColumn("Measure", "Unit Of Measure", "Text", "5"));
    columns.add(new ImportColumn("ReOderLevel", "Reorder Level", "Number"));
    columns.add(new ImportColumn("Note", session.getNoteLabel() , "Text", "250"  ));
    
    // processImport checks the same setting before reading Category, so the two checks must stay
    // in step.
    if(session.getSettingInt("UseProductsAttributes") == 1)
    {
      columns.add(new ImportColumn("Category", session.getCategoryLabel() , "Text" ));
    }
    return columns;
  }
  @Override
  public void renderForm
  (
    HttpServletRequest request
    , StringBuilder out
    , DbConnection db
    , UserSession session
    , int stage 
    , String[] matchingcolumns
  )
  {
    String filename = ApplicationHelper.getScriptName(request);
    ApplicationHelper.appendHtml(out, "<div class='clearfix'><hr/></div>");
    ApplicationHelper.writeFilterHeader(out, filename, session);
    // Writes a required Date Purchased field, followed by the lookup, input, option and data
    // fields for this script.
    ApplicationHelper.writeDateField(out, session, "DatePurchased", "", "" ,ApplicationHelper.getLabel(session, "Date Purchased") , true);
    ApplicationHelper.writeLookupField(out, session, db, filename);
    ApplicationHelper.writeInputField(out, session, filename);
    ApplicationHelper.writeOptionField(out, session, filename);
    ApplicationHelper.writeDataField(out, session, db, filename);
  }
  @Override
  @SneakyThrows
  public void processImport
  (
    HttpServletRequest request
    , HttpServletResponse response
    , StringBuilder out
    , DbConnection db
    , UserSession session
  )
  {


    ArrayList<ImportColumn> columns = this.getImportColumns(db, session);
    
   
    // create temp table
    String tidx = ApplicationHelper.uniqueSuffix();
    String targetTable = "`temp_"+tidx+"`";
    String createTable = "create table "+targetTable+"" +
    "("+
       "`ID` INT NOT NULL AUTO_INCREMENT ,";
    // Every column is a nullable TEXT column, so Qty, Price and ReOderLevel arrive as strings and
    // are parsed per row below.
    for(int i=0;i<columns.size();i++) 
    {
      createTable += " `"+columns.get(i).columnName+"` TEXT NULL ,";
    }
    createTable += "" +
       "PRIMARY KEY ( `ID` )" +
       ") ENGINE=InnoDB";
    
    int result = db.executeUpdate(createTable);  
    // Any result of -1 or below is treated as failure, and the import stops before the base import
    // runs.
    if(result > -1)
    {
      session.setValue("db_import_targettable", targetTable);
    }
    else
    {
      throw new ValidationException("Could not create temp table 2 ");
    }
    super.processImport(request, response, out, db, session);
    double PurchasePrice = 0;
    String itemsData = "";
    QueryResult qry = db.query("select * from "+targetTable);
    while(qry.next())
    {
      
      String name = qry.getString("Name");
      // Rows without a Name are skipped completely, even when they have a quantity.
      if(ApplicationHelper.isBlank(name)) continue;
      double qty = ApplicationHelper.parseAmount(qry.getString("Qty"));
      double costprice = ApplicationHelper.parseAmount(qry.getString("Price"));
      String notes = qry.getString("Note");
      int itemId = 0;
      // check if item exists or else create it
      QueryResult existingItem = db.query("select `ID` from `rawmaterials` where `Name`='"+ApplicationHelper.escapeSql(qry.getString("Name"))+"'");
      if(existingItem.next())
      {
        itemId = existingItem.getInt("ID");
      }
      else
      {
        // New materials fall back to category 1 when categories are disabled, when the Category
        // cell is empty, or when getOrCreateCategoryId returns 0. The category text is truncated
        // to 20 characters first.
        String categoryState = ",`CategoryID`=1";// default category
        int categoryid = 1;
        String cat = session.getSettingInt("UseProductsAttributes") == 1 ? ApplicationHelper.truncate(qry.getString("Category"),20) : "";
        if(session.getSettingInt("UseProductsAttributes") ==1 && ApplicationHelper.hasValue(cat))
        {
          categoryid = ApplicationHelper.getOrCreateCategoryId(db, session, 0, cat);
          if(categoryid  == 0)
          {
            categoryState = ",`CategoryID`=1";// default category
            categoryid = 1;
          }
          else
          {
            categoryState = ",`CategoryID`="+categoryid+"";
          }
        }
        db.execute("" +
          "insert into `rawmaterials` set "+
          "`Name`='"+ApplicationHelper.escapeSql(qry.getString("Name"))+"'"+
          ",`Measure`='"+ApplicationHelper.escapeSql(qry.getString("Measure"))+"'"+
          ",`Barcode`='"+ApplicationHelper.escapeSql(qry.getString("Barcode"))+"'"+
          ",`ReOderLevel`='"+qry.getNumberByName("ReOderLevel")+"' "+
          ",`Price`='"+costprice+"' "+
          categoryState+""
        );
        // The companion `rawmaterials_cust` row is inserted only when a positive ID comes back.
        itemId = db.lastInsertId();

        if(itemId > 0)
        {
          db.execute("INSERT INTO `rawmaterials_cust` (`__ID`) values ("+itemId+" )");
        }
      }
      existingItem.close();
      // Materials are still created for rows with zero or negative Qty, but only positive
      // quantities reach stock intake.
      if(itemId > 0 && qty > 0)
      {
        if(!itemsData.isEmpty()) itemsData += "\n";
        // Each entry is item ID, 1, quantity, cost price twice, then the notes plus "_", and
        // entries are separated by newlines. For item 7, qty 3 and cost 2.5 with note "x", the
        // entry is "7\n1\n3.0\n2.5\n2.5\nx_". That same row adds 3 × 2.5 = 7.5 to PurchasePrice.
        itemsData += itemId+"\n"+1+"\n"+qty+"\n"+costprice+"\n"+costprice+"\n"+notes+"_";

        PurchasePrice += qty * costprice;
      }
      
    }
    qry.close();
    if(!itemsData.isEmpty())
    {
      // call in to stock intake register to add to stock

      ApplicationHelper.logDebug(session, "calling Stock Intake register");
      // The intake register gets its data from these request attributes and is given a separate
      // BufferedResponse rather than this response. The flag is set back to false right after the
      // call.
      request.setAttribute("CalledFromAnotherModule", true);
      request.setAttribute("SupplierPurchase" , PurchasePrice);
      request.setAttribute("ANotes" , "Fresh Stock Import");
      request.setAttribute("ItemsData" , itemsData);
      invokeServletQuietly(request, new BufferedResponse(), db, session,"/RawM_StockIntakeReg.jsp", StockIntakeRegServlet.class);
      request.setAttribute("CalledFromAnotherModule", false);
      ApplicationHelper.logDebug(session, "fnished Stock Intake register");
      session.setMessage(session.getItemName()+"(s) registered and stock intaked");
    }
    else
    {
      session.setMessage(session.getItemName()+"(s) registered");
    }
    // drop tmp table
    db.execute(" drop table "+targetTable+"");
  }
}
