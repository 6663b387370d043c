/*
 * Lists records of one shared database table, identified by the SDID request parameter.
 * queryRecords checks that the table is visible to the user's location and user list, then calls
 * the base servlet with the table's stored name and description, action type 0 and a page URL
 * carrying the same SDID. buildSelectSql and getTableColumns supply the base servlet with query
 * text and a column list: every column of the named table, and one ColumnDef per configured field
 * with a short type key.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * For listing records of a shared database table
 */
@WebServlet(name = "CustomModule_Records_Query", urlPatterns = {
    "/CustomModule_Records_Query",
    "/CustomModule_Records_Query.jsp",
    "/SharedDatabase_ViewTable_Query.jsp",
    "/SharedDatabase_ViewTable_Query"
})

public class QueryRecordsServlet extends BaseQueryServlet {
    
    @Override
    public String queryRecords(HttpServletRequest request, HttpServletResponse response, StringBuilder html,
        DbConnection db, UserSession userSession, int actionType, String pageUrl, String tableDesc, String tableName,
        String tableReference) {
        
        // Check Access Permission
        ApplicationHelper.checkAccess(request, userSession, db, "44", true);
       
        // init values
        String sdid = numericId(ApplicationHelper.getRequestParamValue(request, "SDID"));
        
        String tableComments = ""; // in User Friendly Language
        
        // get Base Data Store Table
        String baseQuery = "SELECT * FROM `shareddatabase` where  `ID`="+sdid;
        baseQuery += " and (`LocationID`="+userSession.getLocationId()+" OR `LocationID`=0)";
        baseQuery += " and (`UserIDS` is null or concat(',',`UserIDS`,',') like '%,"+userSession.getUserId()+",%' )";
        QueryResult queryResult = db.executeQuery(baseQuery);
        
        // An unknown or hidden table ends with a warning in html and an empty result, without
        // calling the base servlet.
        if (!queryResult.next()) {
            ApplicationHelper.appendWarningMessage(html, "Custom module not found or you are not allowed to access it");
            return "";
        }
        // The incoming tableReference is replaced by the stored table name, while tableName is
        // passed on as received.
        tableReference = queryResult.getString("TableName");
        tableComments =
        queryResult.getString("Description");

        // actionType and pageUrl from the caller are replaced; with SDID 12 the page URL becomes
        // "CustomModule_Records_Query?SDID=12", which points back to this servlet for the same
        // table.
        return super.queryRecords(request, response, html,
            db, userSession,
            0,
            "CustomModule_Records_Query?SDID="+sdid,
            tableComments, // Friendly Table Description
            tableName,
            tableReference //table reference
        );
    }

    @Override
    public String buildSelectSql(HttpServletRequest request, StringBuilder html, DbConnection db, UserSession userSession, String tableName) {
        return "SELECT * FROM `"+tableName+"` ";
    }

    @Override
    public List<ColumnDef> getTableColumns(DbConnection db, UserSession userSession, String tableName) {
        List<ColumnDef> myList = new ArrayList<ColumnDef>();
        
        // Finds the table's ID from its name, the reverse of the lookup in queryRecords.
        QueryResult tableResult = db.executeQuery("SELECT `ID` FROM `shareddatabase` where `TableName`='"+tableName+"' ");
        
        // Assume this will always return 1 row
        tableResult.next();
        
        String tableID = tableResult.getString("ID");
        
        String fieldsSQL = "select * ";
        fieldsSQL       += " from `shareddatabase_fields` where ";
        fieldsSQL       += " `TableID`='"+tableID+"'";
        fieldsSQL       +=" order by `DisplayOrder` asc ,`DataType` asc";
        QueryResult fieldsResult =  db.executeQuery(fieldsSQL);
        
        // resultset meta data based on field configuration
        FieldList resultsetMetaData = new FieldList(fieldsResult, userSession);
        // entries follow the DisplayOrder then DataType order of the query, and myList keeps that
        // order.
        for (FieldDef field : resultsetMetaData.entries) {
            String columnTypeKey = "";
            // The keys differ from the import mapping: codes 0, 8 and 9 give NS while 17 to 26
            // give N, and codes such as 5, 10 or 13 fall to T.
            switch (field.dataType) {
                case 0:
                case 8:
                case 9:
                    columnTypeKey = "NS";
                    break;
                case 6:
                    columnTypeKey = "D";
                    break;
                case 7:
                    columnTypeKey = "DT";
                    break;
                case 12:
                    columnTypeKey = "B";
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
                    columnTypeKey = "N";
                    break;
                default: {
                    columnTypeKey="T";
                    break;
                }
            }
            myList.add(new ColumnDef(field.fieldName, field.label, columnTypeKey));
        }

        return myList;
    }
    
    @Override
    public String getServletInfo() {
        return "CustomModule_Records_Query";
    }

    // Parses after trimming and prints the long back, so " 42 " gives "42" and "4.2" throws
    // NumberFormatException.
    private static String numericId(String value) {
        return String.valueOf(Long.parseLong(value.trim()));
    }
}
