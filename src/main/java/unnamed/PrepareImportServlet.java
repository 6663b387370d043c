/*
 * Prepares an import into a shared database table chosen by id and lists the columns the import
 * accepts. prepareImport takes the id from the request, or from the HTTP session where an earlier
 * request left it. It looks the table up with a filter on the user's location and user list, and
 * when found stores the quoted table name, its description and a FieldList of its field
 * definitions in the user session before handing over to the base servlet. getImportColumns reads
 * that FieldList under "cm_rsm", so it depends on prepareImport having run first for the same user
 * session.
 */
package unnamed;

import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * For Import 
 */

@WebServlet(name = "CustomModule_ImportData", urlPatterns = {"/CustomModule_ImportData", "/CustomModule_ImportData.jsp"})
@MultipartConfig(fileSizeThreshold=1024*1024*2, maxFileSize=1024*1024*10, maxRequestSize=1024*1024*50)
public class PrepareImportServlet extends BaseImportServlet {
    
    @Override
    public void prepareImport(HttpServletRequest request, HttpServletResponse response, StringBuilder html, DbConnection db,
            UserSession userSession) {
        
        // 1. Check Access Permission
        ApplicationHelper.checkAccess(request, userSession, db, "144", true);
        
        // init values
        String tableReference = "";
        String tableComments = "";
        String importStatisticTemplate = "";
        QueryResult queryResult = null;
        
        // 2. Extract parameters from Request / Session
        HttpSession httpSession = request.getSession(true);
        String targetTable = "";
        if (ApplicationHelper.isNotEmpty( ApplicationHelper.getRequestParam(request, "TableID") )) {
            // Both the request value and the session value pass through numericId before entering
            // SQL; the request value is kept in the session for later requests that omit TableID.
            targetTable = numericId(ApplicationHelper.getRequestParamValue(request, "TableID"));
            httpSession.setAttribute("ds_table_ID", targetTable);
            
        } else {
            // Without TableID in the request the id must already be in the session; if it is
            // absent the attribute is null and toString throws.
            targetTable = numericId(httpSession.getAttribute("ds_table_ID").toString());
        }
        
        // 3. Get base data store table object
        String baseQuery = "SELECT * FROM `shareddatabase` where `ID`="+targetTable;
        // Rows with LocationID 0 match every location.
        baseQuery += " and (`LocationID`="+userSession.getLocationId()+" OR `LocationID`=0)";
        // Wrapping the list in commas matches whole ids only: user 7 against UserIDS "3,7,12"
        // tests ",3,7,12," against "%,7,%" and matches, while user 1 against "12" tests ",12," and
        // does not. A null UserIDS admits every user.
        baseQuery += " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%,"+userSession.getUserId()+",%' )";
        queryResult = db.executeQuery(baseQuery);
        
        // When no visible table matches, the method returns before touching the user session or
        // calling the base servlet, leaving html as it is.
        if (!queryResult.next()) {
            return;
        }
        tableReference = queryResult.getString("TableName");
        tableComments = queryResult.getString("Description");
        
        // save reference in session
        userSession.setValue("db_import_targettable", "`"+tableReference+"`");
        userSession.setValue("db_import_desc", tableComments);
        
        // 4. Get collection Field Descriptor
        String fieldsSQL = "select * ";
        fieldsSQL       += " from `shareddatabase_fields` where ";
        fieldsSQL       += " `TableID`="+targetTable+"";
        // This order fixes the field positions that getImportColumns walks.
        fieldsSQL       +=" order by `DisplayOrder` asc,`DataType` asc";
        queryResult      = db.executeQuery(fieldsSQL);
        
        // save resultset meta data based on field configuration into user session
        userSession.setValue("cm_rsm", new FieldList(queryResult, userSession));
        
        super.prepareImport(request, response, html, db, userSession);
    }

    // Trims, parses as a long and prints it back, so " 007 " becomes "7" and any non-integer text
    // throws NumberFormatException.
    private static String numericId(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }

    @Override
    public ArrayList<ImportColumn> getImportColumns(DbConnection db, UserSession userSession) {
        ArrayList<ImportColumn> columns = new ArrayList<ImportColumn>();
        
        FieldList resultsetMetaData = (FieldList)userSession.getAttribute("cm_rsm");
        int columnCount = resultsetMetaData.size();
        
        // Positions 2 through size() inclusive are visited, so the field at position 1 is never
        // offered as an import column.
        for(int c=2;c<=columnCount;c++) { 
            String columnName = resultsetMetaData.fieldName(c);
            String columnLabel = resultsetMetaData.label(c);
            String keyDescription = "";
            String columnTypeClass = "";
            
            
                // Codes 0, 8, 9 and 17 to 26 all give Number; any code not listed, such as 1 or
                // 14, falls to TEXT.
                switch (resultsetMetaData.dataType(c)) {
                    case 0:
                    case 8:
                    case 9:
                        columnTypeClass = "Number";
                        break;
                    case 5:
                        columnTypeClass = "Time";
                        break;
                    case 6:
                        columnTypeClass = "Date";
                        break;
                    case 7:
                        columnTypeClass = "DateTime";
                        break;
                    case 10:
                        columnTypeClass = "Email";
                        break;
                    case 11:
                        columnTypeClass = "Mobile Number";
                        break;
                    case 12:
                        columnTypeClass = "BOOLEAN(0 or 1)";
                        break;
                    case 13:
                        columnTypeClass = "BOOLEAN(-1 or 0 or 1)";
                        break;
                    case 15:
                        columnTypeClass = "Index on List( e.g 1,2,3)";
                        break;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                        columnTypeClass = "Number";
                        break;
                    default: {
                        columnTypeClass = "TEXT";
                        break;
                    }
                }
            
                
            columns.add(new ImportColumn(this, columnName, columnLabel, columnTypeClass));
        }        
        return columns;
    }

}
