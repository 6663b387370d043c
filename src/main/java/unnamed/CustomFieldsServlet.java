/*
 * Manages the extra columns of the rawmaterials_cust table and the metadata rows that describe
 * them in rawmaterials_cust_fields. One servlet serves both the full admin page and the AJAX calls
 * that page makes back to it, and the rpMode request parameter picks the branch. The default
 * branch emits the add and edit forms plus their JavaScript. Modes 4 and 5 run whichever actions
 * the request flags: deletefield, addfieldstotable, edittablefields, efp/editfieldorder or
 * getfields. Each schema action runs an ALTER TABLE on the data table first and then writes the
 * matching metadata rows, keyed by field name. All output is gathered in one StringBuilder and
 * handed with the mode to ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped to both the servlet name and its .jsp alias because the generated forms and AJAX calls
 * post to Admin_Sett_CustFields8.jsp. The name also matches what getServletInfo returns.
 */
@WebServlet(name = "Admin_Sett_CustFields8", urlPatterns = {"/Admin_Sett_CustFields8", "/Admin_Sett_CustFields8.jsp"})
public class CustomFieldsServlet extends ApplicationServlet{
    
     
    // Builds the response for every mode in one pass. Output from whichever branch ran goes into
    // sb, and the final renderPage call always runs after the switch, including after the delete
    // branch has already written its XML reply.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection db, UserSession session) {
        // The access and permission checks come before any parameter is read, so no branch below,
        // including the AJAX actions, runs ahead of them. The permission code and flag are passed
        // as they stand.
        ApplicationHelper.checkAccess(request,response,session, db);
        ApplicationHelper.checkPermission(request,session, db, "170", true);
        
        
        // The script name prefixes every element id and JavaScript function the page emits. The
        // getfields branch may replace it with a validated scriptname parameter so the generated
        // calls match the page that asked.
        String scriptName = ApplicationHelper.getScriptName(request);
        // Collects the markup or reply text of the branch that runs. The final renderPage call
        // receives it together with the mode.
        StringBuilder sb = new StringBuilder();
        // Chooses the branch in the switch below. Values 1 to 3 add nothing to sb, 4 and 5 run the
        // actions, and any other value, such as an absent parameter, renders the full page.
        int mode =  ApplicationHelper.getIntParameter(request, "rpMode");
        
        
        // Used only in activity-log messages. The label comes from the session, so the log text
        // follows whatever name the session gives raw materials.
        String table_title =session.getRawMaterialsLabel()+" Add Fields";
        // The data table whose columns are added, changed or dropped by the ALTER statements
        // below.
        String table_name ="rawmaterials_cust";
        // The metadata table with one row per custom column, matched by FieldName. It holds
        // FieldLabel, DataType, Length, the ShowSearch, ShowView and ShowOnPrintOut flags,
        // ListValues and DisplayOrder.
        String tableFields="rawmaterials_cust_fields";
      switch(mode)
        {
            // Modes 1 to 3 fall through to an empty break, so they produce a page with no body
            // content from this servlet.
            case 1:
            case 2:
            case 3:
            break;
            // Modes 4 and 5 share one body in which each action block is tested in turn with
            // separate ifs. A request carrying several flags therefore runs several actions in
            // this order. The page's own forms declare rpMode 4 and its AJAX calls send rpMode 5.
            case 4:
            case 5:
                if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"deletefield")) )
                {
                    // Starts empty and is always replaced by one of the three reply forms before
                    // it is written.
                    String xml = "";
                        
                    try
                    {
                        // A blank field name is turned into a ValidationException. The generic
                        // catch below then answers with Status 0 and the exception message.
                        String Field = ApplicationHelper.getStringParam(request,"Field");
                        if(ApplicationHelper.isBlank(Field)) throw new ValidationException("No Field  Provided");
                        //alter table 
                        db.executeUpdate("ALTER TABLE `"+table_name+"` DROP `"+sqlName(Field)+"`");
                        // The column is dropped from the data table before its metadata row is
                        // deleted, so the row is only removed once the DROP has succeeded. Any
                        // SQLException from either statement jumps to the SQL catch.
                        db.executeUpdate("DELETE FROM `"+tableFields+"` WHERE `FieldName` = '"+sqlValue(Field)+"' ");
                        
                        // Writes an activity-log entry built from translated words plus the raw
                        // field name and the table title, for example "Removed Field Colour
                        // from:<label> Add Fields".
                        ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePlain(session, "Removed") +' '+ApplicationHelper.translatePlain(session, "Field") +' '+Field+' '+ApplicationHelper.translatePlain(session, "from") +':'+table_title);
                        
                        // The success message is also stored on the session, alongside the XML
                        // reply below.
                        session.setSuccessMessage("Specified Field  Deleted");
                        
                        
                        // The client's deldatasourcefield callback reads the reply element's
                        // Status attribute. "1" reloads the field list, any other value shows the
                        // Error attribute, and -1 additionally locks the screen.
                        xml = "<reply ";
                        xml += "Status=\"1\" ";
                        xml += "Msg=\"Specified Field  Deleted\" ";
                        xml +=" />";
                    }
                    catch(SQLException e)
                    {
                        // Passes SQL failures to the shared handler with this servlet's info
                        // string. The message is also HTML-escaped into both Error and Msg so it
                        // can sit inside the XML attributes.
                        ApplicationHelper.handleSqlError(db.getConnection(),e,session,getServletInfo());
                        xml = "<reply Status=\"0\" Error=\"" + ApplicationHelper.escapeHtml(e.getMessage()) + "\" Msg=\"" + ApplicationHelper.escapeHtml(e.getMessage()) + "\" />";
                    }
                    catch(Exception e)
                    {
                        xml = "<reply ";
                        xml += "Status=\"0\" ";
                        xml += "Error=\"" + e.getMessage() + "\" ";
                        xml += "Msg=\"" + e.getMessage() + "\" ";
                        xml +=" />";
                    }
                    // The delete reply is appended to sb and written directly to the response. The
                    // client posts with the "xml" data type and parses this reply element.
                    ApplicationHelper.appendText(sb, xml);
                    ApplicationHelper.writeResponse(response, sb);
                }
                // Handles the add form. Each posted row becomes one ADD clause in a single ALTER
                // TABLE and one tuple in a single multi-row INSERT into the fields table.
                if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"addfieldstotable")))
                {
                    
                    try
                    {
                      // These arrays are parallel, and index i in every one refers to the same
                      // form row. An array shorter than field[] makes the indexing below throw,
                      // and the generic catch reports that as an error message.
                      String[] arr_field  = ApplicationHelper.getParamValues(request,"field[]");
                      String[] arr_fieldtype  = ApplicationHelper.getParamValues(request,"field_type[]");
                      String[] arr_length  = ApplicationHelper.getParamValues(request,"length[]");
                      String[] arr_ShowSearch  = ApplicationHelper.getParamValues(request,"ShowSearch[]");
                      String[] arr_ShowView  = ApplicationHelper.getParamValues(request,"ShowView[]");
                      String[] arr_ShowOnPrintOut  = ApplicationHelper.getParamValues(request,"ShowOnPrintOut[]");
                      String[] arr_ListValues  = ApplicationHelper.getParamValues(request,"ListValues[]");
                      
                      // The row count comes from field[] alone and drives the loop. Zero or fewer
                      // rows stop the action with a ValidationException before any SQL is built.
                      int aCount = ApplicationHelper.countItems(arr_field);
                      if(aCount<=0) throw new ValidationException("No Additional Fields Provided");
                      // Starts the ALTER statement. Each row appends an "ADD `name` definition ,"
                      // clause, and the trailing comma is trimmed after the loop.
                      String coldefinitions="  ALTER TABLE `"+table_name+"` ";
                      // Starts the multi-row INSERT. Each row appends a parenthesised tuple and a
                      // comma, and the last comma is trimmed after the loop.
                      String sqlQry="INSERT INTO `"+tableFields+"` (`FieldLabel` ,`FieldName` ,`DataType` ,`Length` ,`ShowSearch` ,`ShowView`,`ShowOnPrintOut`,`ListValues`) VALUES ";
                      for(int i=0;i<aCount;i++)
                      {
                          String field=ApplicationHelper.cleanValue(arr_field[i]);
                          // A field whose normalised type string matches ID is skipped entirely.
                          // It gets no ADD clause and no metadata tuple.
                          if(ApplicationHelper.matches(ApplicationHelper.normalizeType(field), "ID")) continue;//ID
                          // The display label is derived from the field name through replaceChars
                          // with the underscore and space arguments. It is stored as FieldLabel.
                          String FieldLabel=ApplicationHelper.replaceChars("_", " ", field);
                          String DataType=ApplicationHelper.cleanValue(arr_fieldtype[i]);
                          
                          // The raw length is checked before it is cut to three characters. For
                          // example "1234" passes the digits-only check and then becomes "123".
                          String col_len = ApplicationHelper.cleanValue(arr_length[i]);
                          // Rejects a data type that is not letters only, or a non-blank length
                          // that is not digits only. The ValidationException aborts the whole
                          // batch before any SQL runs, because all rows are checked inside this
                          // loop first.
                          checkColumnDefinition(DataType, col_len);
                          //trim length
                          if(col_len!=null && col_len.length()>3) col_len=col_len.substring(0, 3);
                          //build the field definition
                          String arg="";
                          
                          // Maps the chosen type to a column definition. DECIMAL always becomes
                          // DECIMAL(16,2) NOT NULL DEFAULT '0', ignoring the length. BOOL and
                          // THREESTATES both become TINYINT(1), with default 0 and -1
                          // respectively. LIST becomes a NOT NULL VARCHAR of the given length. Any
                          // other type takes the length only when it is numeric, so VARCHAR with
                          // "30" gives "VARCHAR(30) NULL" and DATE with blank gives "DATE NULL".
                          if(ApplicationHelper.matches(DataType, "DECIMAL"))
                          arg = " DECIMAL(16,2) NOT NULL DEFAULT '0'" ;
                           else if(ApplicationHelper.matches(DataType, "BOOL"))
                          {
                          // Two-state flag stored as 0 or 1, starting at 0 for existing rows.
                          arg = " TINYINT( 1 ) NOT NULL DEFAULT '0'" ; 
                          }
                           else if(ApplicationHelper.matches(DataType, "THREESTATES"))
                          {
                          // The default of -1 gives a third state beside 0 and 1 for every
                          // existing row.
                          arg = " TINYINT( 1 ) NOT NULL DEFAULT -1" ; 
                          }
                           else if(ApplicationHelper.matches(DataType, "LIST")){
                           // A list column is stored as text whose width is the entered length.
                           // The allowed values themselves live only in the metadata row's
                           // ListValues.
                           arg = " VARCHAR( "+col_len+") NOT NULL DEFAULT ''" ;
                          }
                         else if(ApplicationHelper.isNumeric(col_len)) 
                          arg = DataType+"("+col_len+") NULL" ;
                         else 
                          arg = DataType+" NULL" ;
                          
                          // The field name is escaped for backtick quoting by sqlName. For example
                          // a`b becomes `a``b`.
                          coldefinitions+="ADD `"+sqlName(field)+"` "+arg+" ,";
                          
                       // The display flags are read for the same row index as the field. A blank
                       // flag is stored as "0" by the checks below.
                       String ShowSearch =ApplicationHelper.cleanValue(arr_ShowSearch[i]);
                       String ShowView=ApplicationHelper.cleanValue(arr_ShowView[i]);
                       String ShowOnPrintOut=ApplicationHelper.cleanValue(arr_ShowOnPrintOut[i]);  
                       String ListValues=ApplicationHelper.cleanValue(arr_ListValues[i]); 
                        if(ApplicationHelper.isBlank(ShowSearch)) ShowSearch="0";
                        if(ApplicationHelper.isBlank(ShowView)) ShowView="0";
                        if(ApplicationHelper.isBlank(ShowOnPrintOut)) ShowOnPrintOut="0";
                        // The stored DataType is the plain chosen type name, such as BOOL or LIST,
                        // and not the SQL definition built above. The getfields listing and the
                        // edit form work from this name.
                        DataType = ApplicationHelper.cleanValue(arr_fieldtype[i]);
                        // A blank length becomes the unquoted SQL literal NULL. A non-blank length
                        // has already been checked to be digits, so it is also placed unquoted.
                        if(ApplicationHelper.isBlank(col_len)) col_len="NULL";
                        //Add the sql for the field
                        sqlQry+="('"+sqlValue(FieldLabel)+"','"+sqlValue(field)+"', '"+sqlValue(DataType)+"', "+col_len+", '"+sqlValue(ShowSearch)+"', '"+sqlValue(ShowView)+"','"+sqlValue(ShowOnPrintOut)+"', '"+sqlValue(ListValues)+"') ,";
                      }
                      // Each clause and tuple was appended with a trailing comma. Trimming the
                      // last one completes the ALTER and INSERT statements.
                      coldefinitions=ApplicationHelper.trimTrailing(coldefinitions, ',');
                      sqlQry=ApplicationHelper.trimTrailing(sqlQry, ',');
                    //Alter Table    
                    db.executeUpdate(coldefinitions);
                    
                    // The ALTER runs first and the metadata INSERT second. An insert reporting
                    // zero affected rows is turned into a ValidationException whose message ends
                    // up on the session.
                    if(db.executeUpdate(sqlQry) == 0) throw new ValidationException("Could Not Alter Table Reason: " );
                    // The log entry names only the table title, not the individual fields added.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePlain(session, "Added") +' '+ApplicationHelper.translatePlain(session, "Fields") +' '+ApplicationHelper.translatePlain(session, "to") +':'+table_title);
                    session.setSuccessMessage("Specified Fields added");
                    
                    }
                    catch(SQLException e)
                    {
                        // SQL failures from the ALTER or INSERT go to the shared handler, and no
                        // success message is set in that case.
                        ApplicationHelper.handleSqlError(db.getConnection(),e,session,getServletInfo());
                        
                    }
                    catch(Exception e)
                    {
                        // Validation and other failures become the session error message, which
                        // appendReply below picks up.
                        session.setErrorMessage(e.getMessage());
                    }
                  
                  // Adds the outcome of this action to sb. The success or error message set on the
                  // session above is what the null-message call has to work from.
                  ApplicationHelper.appendReply(sb, session,null);
                    
                    
                }
                /////edit fields
               if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"edittablefields")))
                {
                    
                    try
                    {
                        String xml = "";
                        
                      // Hidden inputs carrying each field's current column name. Both the CHANGE
                      // clause and the metadata UPDATE use it to find the column and the row.
                      String[] arr_oldfield  = ApplicationHelper.getParamValues(request,"oldfield[]");  
                      String[] arr_field  = ApplicationHelper.getParamValues(request,"field[]");
                      String[] arr_fieldtype  = ApplicationHelper.getParamValues(request,"field_type[]");
                      String[] arr_length  = ApplicationHelper.getParamValues(request,"length[]");
                      String[] arr_ListValues  = ApplicationHelper.getParamValues(request,"ListValues[]");
                      
                      // The row count comes from field[]. An empty submission is rejected before
                      // any ALTER is built.
                      int aCount = ApplicationHelper.countItems(arr_field);
                      if(aCount<=0)throw new ValidationException("Fields not provided");
                      
                      // One ALTER carries a CHANGE clause per edited row, so all renames and type
                      // changes are sent together.
                      String coldefinitions="                ALTER TABLE `"+table_name+"` ";
                    
                      for(int i=0;i<aCount;i++)
                      {
                          String field=ApplicationHelper.cleanValue(arr_field[i]);
                          // Skips ID-typed names with the same test as the second loop, so both
                          // passes handle the same rows for each index.
                          if(ApplicationHelper.matches(ApplicationHelper.normalizeType(field), "ID")) continue;//ID
                              String old_field="";
                             // The old name is read after the ID check, so a skipped row never
                             // touches oldfield[].
                             old_field=ApplicationHelper.cleanValue(arr_oldfield[i]);
                          String DataType=ApplicationHelper.cleanValue(arr_fieldtype[i]);
                          String col_len = ApplicationHelper.cleanValue(arr_length[i]);
                          // Every row is validated before the single ALTER is executed. The second
                          // loop relies on this, since it uses the same values without checking
                          // them again.
                          checkColumnDefinition(DataType, col_len);
                          //trim length
                          if(col_len!=null && col_len.length()>3) col_len=col_len.substring(0, 3);
                          //build the field definition
                          String arg="";
                          
                          // Same type-to-definition mapping as the add branch. An edited DECIMAL
                          // or BOOL column is therefore redefined with its fixed definition
                          // whatever length was entered.
                          if(ApplicationHelper.matches(DataType, "DECIMAL"))
                          arg = " DECIMAL(16,2) NOT NULL DEFAULT '0'" ;
                           else if(ApplicationHelper.matches(DataType, "BOOL"))
                          {
                          arg = " TINYINT( 1 ) NOT NULL DEFAULT '0'" ; 
                          }
                           else if(ApplicationHelper.matches(DataType, "THREESTATES"))
                          {
                          arg = " TINYINT( 1 ) NOT NULL DEFAULT -1" ; 
                          }
                           else if(ApplicationHelper.matches(DataType, "LIST")){
                               arg = " VARCHAR( "+col_len+") NOT NULL DEFAULT ''" ;
                          }
                         else if(ApplicationHelper.isNumeric(col_len)) 
                          arg = DataType+"("+col_len+") NULL" ;
                         else 
                          arg = DataType+" NULL" ;
                          
                          // CHANGE renames and redefines in one clause. When only the type or
                          // length changes, old and new names are equal, because
                          // editdatasourcefield fills both inputs with the same name.
                          coldefinitions+="CHANGE `"+sqlName(old_field)+"` `"+sqlName(ApplicationHelper.cleanValue(field))+"` "+arg+" ,";
                      }
                    
                            //Alter Table    
                       db.executeUpdate(ApplicationHelper.trimTrailing(coldefinitions, ','));

                       //update fields table
                    for(int i=0;i<aCount;i++)
                      {
                          // The second pass runs only after the ALTER has succeeded. Each metadata
                          // row is updated to match the column that now exists.
                          String field=ApplicationHelper.cleanValue(arr_field[i]);
                          if(ApplicationHelper.matches(ApplicationHelper.normalizeType(field), "ID")) continue;//ID
                          String old_field=ApplicationHelper.cleanValue(arr_oldfield[i]);
                          // The label is recomputed from the new name, so a rename also changes
                          // FieldLabel.
                          String FieldLabel=ApplicationHelper.replaceChars("_", " ", field);
                          String DataType=ApplicationHelper.cleanValue(arr_fieldtype[i]);
                          
                          String col_len = ApplicationHelper.cleanValue(arr_length[i]);
                          // Repeats the three-character cut so the stored Length matches the
                          // length used in the ALTER.
                          if(col_len!=null && col_len.length()>3) col_len=col_len.substring(0, 3);
                          String ListValues=ApplicationHelper.cleanValue(arr_ListValues[i]); 
                          // A blank length is stored as SQL NULL, unquoted like a numeric length.
                          if(ApplicationHelper.isBlank(col_len)) col_len="NULL";

                        // The row is located by its old FieldName, because the new name is being
                        // written in the same statement. The display flags and DisplayOrder are
                        // left unchanged.
                        String qry="UPDATE `"+tableFields+"` SET "+ 
                        "`FieldLabel` = '"+sqlValue(FieldLabel)+"',"+
                        "`FieldName` = '"+sqlValue(field)+"',"+
                        "`DataType` = '"+sqlValue(DataType)+"',"+
                        "`Length` = "+col_len+","+ 
                        "`ListValues` = '"+sqlValue(ListValues)+"'"+ 
                        " where `FieldName` = "+"'"+sqlValue(old_field)+"'  ";
                       // One UPDATE runs per row. The affected-row count is not checked here,
                       // unlike in the add branch.
                       db.executeUpdate(qry);
                       
                    }
                    // Logged and marked successful only once every UPDATE has run without
                    // throwing.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.translatePlain(session, "Updated") +' '+ApplicationHelper.translatePlain(session, "Fields") +' '+ApplicationHelper.translatePlain(session, "in") +':'+table_title);
                    session.setSuccessMessage("Specified Fields updated");
                    
                    }
                    catch(SQLException e)
                    {
                        // SQL errors from the ALTER or any UPDATE are reported through the shared
                        // handler.
                        ApplicationHelper.handleSqlError(db.getConnection(),e,session,getServletInfo());
                        
                    }
                    catch(Exception e)
                    {
                        // Validation errors, such as a bad type or length, land here before any
                        // SQL has run.
                        session.setErrorMessage(e.getMessage());
                    }
                  
                  // Adds this action's outcome to sb in the same way as the add branch.
                  ApplicationHelper.appendReply(sb, session,null);
                    
                    
                }
                // Updates one column of one metadata row. The listing's checkboxes send efp=1 with
                // fu set to ShowSearch, ShowView or ShowOnPrintOut and val 1 or 0, and its
                // display-order box sends fu=DisplayOrder with the typed value.
                if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"efp")) || ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"editfieldorder")))
                {
                    try{
                        
                        
                        // fieldname picks the metadata row, fu names the column to set, and val,
                        // or order when val is blank, gives the new value.
                        String  field_brand = ApplicationHelper.getRequestParam(request,"fieldname");
                        String Field_To_update=ApplicationHelper.getRequestParam(request,"fu");
                        String val=ApplicationHelper.getRequestParam(request,"val");
                        // The order parameter is accepted as an alternative to val for the new
                        // value.
                        if(ApplicationHelper.isBlank(val)) val=ApplicationHelper.getRequestParam(request,"order");
                        // An update with no value is refused before the query is built.
                        if(ApplicationHelper.isBlank(val)) throw new ValidationException ("Wrong data entry");
                        // A request whose target column equals the row's field name, ignoring
                        // case, is refused.
                        if(field_brand.equalsIgnoreCase(Field_To_update) )throw new ValidationException ("Wrong data entry");
                        
                        
                        // The column name from fu is escaped for backticks and the value for
                        // single quotes. For example fu=ShowView, val=1, fieldname=Colour produces
                        // "UPDATE ... SET `ShowView` = '1' where `FieldName` = 'Colour'".
                        String qry="UPDATE `"+tableFields+"` SET "+ 
                        "`"+sqlName(Field_To_update)+"` = '"+sqlValue(val)+"'"+ 
                        " where `FieldName` = '"+sqlValue(field_brand)+"'  ";
                       db.executeUpdate(qry);
                        
                        
                        
                    } 
                    catch(SQLException e)
                    {
                        // SQL failures, such as an unknown column named in fu, are passed to the
                        // shared handler.
                        ApplicationHelper.handleSqlError(db.getConnection(),e,session,getServletInfo());
                        
                    }
                    catch(Exception e)
                    {
                        session.setErrorMessage(e.getMessage());
                    }
                    // The reply is appended even though the checkbox and order AJAX calls in the
                    // listing do not read it.
                    ApplicationHelper.appendReply(sb, session, null);
                }
                /////////////get the layout of the field
                if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"getfields")))
                {
                    // The scriptname override is accepted only when it consists of letters,
                    // digits, underscore or dollar. It is pasted straight into JavaScript function
                    // names in the rows below.
                    if(ApplicationHelper.hasValue(ApplicationHelper.getParameter(request,"scriptname")) && ApplicationHelper.getStringParam(request, "scriptname").matches("[A-Za-z0-9_$]+"))
                    scriptName=ApplicationHelper.getStringParam(request, "scriptname");
                    // Accumulates the whole table markup, which is appended to sb only after every
                    // row has been read.
                    String list="";
                    try{
                     // Rows come out in DisplayOrder, so the listing follows the order values
                     // edited through the efp action.
                     QueryResult rs=db.executeQuery("SELECT * FROM `"+tableFields+"` order by `DisplayOrder` asc");
                        list+="<div class=\"scrolldiv table-responsive\"><table class=\"table table-condensed table-striped table-hover\" >"+
                                "<thead>"+
                                    "<tr>"+
                                   "<th></th>"+
                                   "             <th>"+ApplicationHelper.translate(session,"Field Name")+"</th>"+
                                   "    <th>"+ApplicationHelper.translate(session, "Data Type") +"</th>"+
                                   "    <th>"+ApplicationHelper.translate(session, "Length") +"</th>"+
                                   "<th>"+ApplicationHelper.translate(session, "List Values") +"</th>"+
                                   "       <th title=\"Show In Search Forms\">"+ApplicationHelper.translate(session, "In Search") +"</th>"+
                                  "<th title=\"Show When View the table data\">"+ApplicationHelper.translate(session, "In Views") +"</th>"+
                                  "<th title=\"Show On Transaction Printouts\">"+ApplicationHelper.translate(session, "On Print Outs") +"</th>"+
                                  "<th>"+ApplicationHelper.translate(session, "Display Order") +"</th>"+
                                   "</tr>"+
                                "             </thead>"+
                                "<tbody>";
                        // Builds one table row per metadata row, with edit and delete links, the
                        // stored values, three flag checkboxes and a display-order box.
                        while(rs.next())
                        {
                        // Stays blank unless the stored length is positive, so a length of 0 shows
                        // an empty cell.
                        String Length="";
                       // Display names differ from stored type names. editdatasourcefield maps
                       // STRING back to VARCHAR when it fills the type select.
                       String DataType = rs.getString("DataType");
                       if(rs.getInt("Length")>0) Length=rs.getString("Length");
                       // Boolean types show as "bool" and always with an empty length, since their
                       // columns are fixed at TINYINT(1).
                       if(ApplicationHelper.matches(ApplicationHelper.normalizeType(DataType), "BOOL"))
                         {DataType="bool";Length="";}
                       // A stored VARCHAR is shown as STRING, and the edit function turns it back
                       // into VARCHAR.
                       if(ApplicationHelper.matches(DataType, "VARCHAR"))
                         DataType="STRING";
                       // A stored "real" type is shown as DECIMAL.
                       if(ApplicationHelper.matches(DataType, "real"))
                         DataType="DECIMAL";
                       
                        // Values placed inside JavaScript string arguments within an HTML
                        // attribute are JS-escaped first and then HTML-escaped. The edit link
                        // removes its own row from the listing before opening the edit form.
                        list+="<tr><td><a onclick=\"$(this).parent().parent().remove(); "+scriptName+"editdatasourcefield('"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))+"','"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalizeType(DataType)))+"','"+Length+"','"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("ListValues")))+"');\" title=\"Edit Field: "+ApplicationHelper.escapeHtml(rs.getString("FieldName"))+"\">"+
                                                "<i class=\"taskicon fa fa-pencil\"/>"+
                                               "</a>"+
                                               
                                             "<a onclick=\""+scriptName+"deldatasourcefield('"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(rs.getString("FieldName")))+"','"+ApplicationHelper.escapeHtml(ApplicationHelper.escapeJs(ApplicationHelper.normalizeType(DataType)))+"','"+Length+"');\" title=\"Delete Field: "+ApplicationHelper.escapeHtml(rs.getString("FieldName"))+"\">"+
                                                "<i class=\"taskicon red fa fa-times \"  />"+
                                               "</a></td>"+
                                               "<td>"+ApplicationHelper.escapeHtml(rs.getString("FieldName"))+"</td>"+
                                               "<td>"+ApplicationHelper.escapeHtml(ApplicationHelper.normalizeType(DataType))+"</td>"+
                                               "<td>"+Length+"</td>"+
                                               "<td>"+ApplicationHelper.escapeHtml(rs.getString("ListValues"))+"</td>"+
                                               "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowSearch&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+ (rs.getInt("ShowSearch")==1?" checked ":"")+" /></td>"+
                                               "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowView&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+ (rs.getInt("ShowView")==1?" checked ":"")+" /></td>"+
                                               "<td><input cbig=\"1\" type=\"checkbox\" value=\"1\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=ShowOnPrintOut&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+(this.checked?1:0))\" "+ (rs.getInt("ShowOnPrintOut")==1?" checked ":"")+" /></td>"+
                                               "<td><input type=\"text\"  value=\""+rs.getString("DisplayOrder")+"\" onchange=\"$.ajax('Admin_Sett_CustFields8.jsp?efp=1&fu=DisplayOrder&rpMode=5&fieldname="+ApplicationHelper.encodeForUrl(rs.getString("FieldName"))+"&val='+this.value)\"  size=\"2\" maxlength=\"2\" /></td>"+
                                               
                                               "</tr>";
                                              
                        }
                        // Closes the table. Rows from the loop sit inside the single tbody.
                        list+="</tbody></table></div>";
                        // Only a fully built table is appended. An exception part way through
                        // leaves sb without any of the listing.
                        ApplicationHelper.appendText(sb, list);
                    }
                    catch(Exception e)
                    {
                        // A failed query or read becomes the session error message, and no markup
                        // is added.
                        session.setErrorMessage(e.getMessage());
                    }  
                }
                
            break;
            default:
                ApplicationHelper.appendText(sb, "");
                // Emits the container whose inner div is filled by loadtablestructure with the
                // getfields listing.
                ApplicationHelper.appendText(sb, "<div id=\""+scriptName+"datasourceedit\" class=\"datasourcedivs\" >"
                        + "<h3>"+ApplicationHelper.translate(session, "Existing Fields")+"</h3>"
                        + " \t<div id=\""+scriptName+"exisitngfields\" >"
                        + "</div>");
               
                // The add form posts addfieldstotable=1. Its rows are created client-side, each
                // with field[], field_type[], length[], ListValues[] and the three flag switches,
                // matching the arrays the add branch reads by index.
                ApplicationHelper.appendText(sb, "<form id=\""+scriptName+"editid\"   rpMode=\"4\" id=\""+scriptName+"regeditform\" "
                        + "resetHandler=\""+scriptName+"createreset2\"  action=\"Admin_Sett_CustFields8.jsp\" method=\"post\" class=\"hideonprint \" >"
                        
                        //insert addfieldstotable
                        + "<input name=\"addfieldstotable\" type=\"hidden\" value=\"1\" />"
                        //table name
                        + "<input name=\"Table\" type=\"hidden\" id=\""+scriptName+"tablenameedit\" value=\"Table\" />"
                        //desc
                        + "<input id=\""+scriptName+"Description\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        //////////label + link
                        +"<label class='right'>"
                        + ApplicationHelper.translate(session, "Additional Fields ")
                        + "<a  onclick=\"$('#"+scriptName+"tablefields2').append('<tr> <td><input maxlength=\\'60\\' name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' onchange=\\'"+scriptName+"checkexistingfields(this)\\' /></td> <td>'+"+scriptName+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  <td>"
                        +       ApplicationHelper.buildCheckboxSwitch("ShowSearch[]") +"</td><td>"
                        +ApplicationHelper.buildCheckboxSwitch("ShowView[]")+"</td><td>"
                        +ApplicationHelper.buildCheckboxSwitch("ShowOnPrintOut[]")+"</td>  <td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td> </tr>')\">+ Add field</a>"
                        + "</label>"
                        //////////end label
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>"+ApplicationHelper.translate(session, "Field Name")+"</th>"
+"<th>"+ApplicationHelper.translate(session, "Data Type") +"</th>"
                           
                                   +"<th>"+ApplicationHelper.translate(session, "Length") +"</th>"
                                   +"<th>"+ApplicationHelper.translate(session, "List Values") +"</th>"
                                   + "<th title=\"Show In Search Forms\">"+ ApplicationHelper.translate(session, "In Search") +"</th>"
                                  +"<th title=\"Show When View the table data\">"+ApplicationHelper.translate(session, "In Views") +"</th>"
                                  +"<th title=\"Show On Transaction Printouts\">"+ApplicationHelper.translate(session, "On Print Outs") +"</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\""+scriptName+"tablefields2\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Added Fields\" /></p>"
                        + "</form>"
                        ////////////////////edit fields form
                        + "<form style=\" display: none;\" id=\""+scriptName+"editfiled\"   rpMode=\"4\"  id=\""+scriptName+"regeditform\" "
                        + "resetHandler=\""+scriptName+"createreset3\"  action=\"Admin_Sett_CustFields8.jsp\" method=\"post\" class=\"hideonprint \" >"
                        
                        //insert edittablefields
                        + "<input name=\"edittablefields\" type=\"hidden\" value=\"1\" />"
                        //table name
                        + "<input name=\"Table\" type=\"hidden\" id=\""+scriptName+"tablenameedit3\" value=\"\" />"
                        //desc
                        + "<input id=\""+scriptName+"Description3\" value=\"\" name=\"Description\" type=\"hidden\" />"
                        + "\t<div >"
                        + "<table class=\"table table-condensed table-striped\" >"
                        + "<thead>"
                        + "<tr>"
                        + "<th>"+ApplicationHelper.translate(session, "Field Name")+"</th>"
+"<th>"+ApplicationHelper.translate(session, "Data Type") +"</th>"
                                   +"<th>"+ApplicationHelper.translate(session, "Length") +"</th>"
                                   +"<th>"+ApplicationHelper.translate(session, "List Values") +"</th>"
                       
                        
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\""+scriptName+"tablefields3\">"
                        + "</tbody>"
                        + "</table>"
                        + "</div>"
                        + "<p > <input  class=\"btn btn-primary pull-right\" type=\"submit\" value=\"Save Edited Field(s)\" /></p>"
                        + "</form>"
                        //////////////end edit fields form
                        + "</div>"
                 +"     \n"
                 +"   \n"               
                 +"   \n"                 
                 +"<script> " 
                );
                 
                 // Emits the existingfields array inside the open script tag. checkexistingfields
                 // uses it to clear a typed name that already exists as a column of the main
                 // table.
                 appendExistingFieldNames(sb,scriptName, db);
                 // Emits the rest of the client script. It defines the type select inserted in
                 // each row, the duplicate-name check, defaultdatatpe, the two reset handlers,
                 // loadtablestructure, and the edit and delete handlers. It ends by calling
                 // loadtablestructure so the listing loads when the page opens. defaultdatatpe
                 // fills a default length of 30 for VARCHAR and LIST. It leaves length editable
                 // only for DECIMAL, VARCHAR and LIST, and list values only for LIST.
                 ApplicationHelper.appendText(sb, "\tvar "+scriptName+"type='<select class=\"valid\" required onchange=\""+scriptName+"defaultdatatpe(this)\" errmsg=\"Select The Fields DataType\" name=\"field_type[]\"> <option value=\"\">"+ApplicationHelper.translate(session, "Select")+"</option><optgroup label=\"DATE and TIME\"><option value=\"DATE\">"+ApplicationHelper.translate(session, "Date")+"</option><option value=\"TIME\">"+ApplicationHelper.translate(session, "Time")+"</option><option value=\"DATETIME\">"+ApplicationHelper.translate(session, "DateTime")+"</option></optgroup><optgroup label=\"TEXT/STRING\"><option value=\"VARCHAR\" default=\"30\">"+ApplicationHelper.translate(session, "Text")+"</option><option value=\"TEXT\">"+ApplicationHelper.translate(session, "Large Text")+"</option><option value=\"LIST\" default=\"30\">"+ApplicationHelper.translate(session, "List")+"</option></optgroup><optgroup label=\"NUMERIC\"><option value=\"INT\">"+ApplicationHelper.translate(session, "Integer")+"</option><option value=\"DECIMAL\">"+ApplicationHelper.translate(session, "Decimal")+"</option></optgroup><optgroup label=\"BOOLEAN\"><option value=\"BOOL\">Boolean(YES/NO)</option><option value=\"THREESTATES\">"+ApplicationHelper.translate(session, "Three States")+"</option></optgroup></select>';\n"
                         +"function "+scriptName+"checkexistingfields(caller)\n"
                          + "{\n"
                         +"  if($.inArray($(caller).val().toUpperCase(), "+scriptName+"existingfields)!=-1)\n"
                            + "      {\n"
                        + " alert(\"Field \"+$(caller).val()+\" already exist in   "+ session.getRawMaterialsLabel() +" Main Table\")\n"
                         + " $(caller).val('');\n"
                            + "      }\n"
                            +"    else\n"
                            +"{\n"
                            +"   var sdata=$(caller).val();\n"
                            +"sdata=sdata.ATOZatoz_0to9()\n"
                            +"   $(caller).val(sdata);\n"
                            + "  // alert(sdata);\n"
                          + "}\n"   
                          + "    \n"
                          + "}\n"
                          + "    "+scriptName+"lenghtfiled=['DECIMAL','VARCHAR','LIST'];\n"
                         +"\tfunction "+scriptName+"defaultdatatpe(obj)\n" 
                        +"\t {\n"
                        +"\t//get the child\n"
                        +"\tvar data=$(obj.options[obj.selectedIndex]).attr('default');\n"
                        +"\tif(data && data!='undefined'); else data=\"\";\n" 
                        +"  var leninput=$(obj).parent().parent().children('.datatypelenght').eq(0).children('.datatypelenghtinput');\n" 
                        +" if(data=='' ) leninput.val(data);\n" 
                        + " if(leninput.val()=='' && data!='' ) leninput.val(data);\n" 
                        + " var labea=$(obj.options[obj.selectedIndex]).attr('value');"
                           + " if($.inArray(labea, "+scriptName+"lenghtfiled)!=-1) $(obj).parent().parent().children('td').eq(2).children('input').removeAttr('readonly');"
                           + " else $(obj).parent().parent().children('td').eq(2).children('input').attr('readonly','readonly');"
                          + "   if(labea=='LIST') $(obj).parent().parent().children('td').eq(3).children('input').removeAttr('readonly');"
                          + "   else $(obj).parent().parent().children('td').eq(3).children('input').attr('readonly','readonly');"
                        +"\t // alert(data);\n" 
                        +"\t }\n"
                        +"\t\n"
                        +"function "+scriptName+"createreset2()\n" 
                        +"\t {\n" 
                        +"$('#"+scriptName+"tablefields2').empty();\n"  
                        +" "+scriptName+"loadtablestructure();\n"
                        +"\t }\n" 
             
        +"function "+scriptName+"createreset3()\n" 
                        +"\t {\n" 
                        +"$('#"+scriptName+"tablefields3').empty();\n" 
                        +" "+scriptName+"loadtablestructure();\n" 
                        
                        
                        +"$('#"+scriptName+"editid').show();\n"//show add form
                        +"  //show edit form\n" 
                        +" $('#"+scriptName+"editfiled').hide();\n" 
                        +"\t }\n"
        
                        +"function "+scriptName+"loadtablestructure()\n"
                        +"     {\n"     
 +"pU.geturl('Admin_Sett_CustFields8.jsp?getfields=1&rpMode=5&scriptname="+scriptName+"'"
                        +"     ,'"+scriptName+"exisitngfields');\n"
                        +"     }\n"
                        +"function "+scriptName+"editdatasourcefield(field,type,len,listvalues)\n"
                        +"{//hide adfield form\n" 
                        +"$('#"+scriptName+"editid').hide();\n" 
                        +"  //show edit form\n" 
                        +" $('#"+scriptName+"editfiled').show();\n" 
                        +" //$(this).parent().parent().remove();\n"
                        +"  //update form\n" 
                        +"   //\""+scriptName+"tablenameedit3\"\n"
                        +"    // \""+scriptName+"Description3\"\n"
                        +"    tablrow=$('<tr> <td><input name=\\'oldfield[]\\'  type=\\'hidden\\' /><input  name=\\'field[]\\' class=\\'valid\\' required errmsg=\\'Enter A field name\\'  type=\\'text\\' maxlength=\\'60\\' onchange=\\'"+scriptName+"checkexistingfields(this)\\' /></td> <td>'+"+scriptName+"type+'</td><td class=\\'datatypelenght\\'><input name=\\'length[]\\' type=\\'text\\' size=\\'4\\' maxlength=\\'3\\' class=\\'datatypelenghtinput\\'  /></td><td class=\\'listvalues\\'><input name=\\'ListValues[]\\' type=\\'text\\' size=\\'4\\'  class=\\'listvaluesinput\\'  /></td>  </tr>');\n"
                         +"$('#"+scriptName+"tablefields3').append(tablrow);\n"
                        +"  //inputs=$('input','#"+scriptName+"tablefields3');\n"
                        +"  inputs=$('input',tablrow);\n"
                        +" // alert(inputs.size());\n"
                        +"  $(inputs[0]).val(field);\n"
                        +"  $(inputs[1]).val(field);\n"     
                        +"  $(inputs[2]).val(len);\n" 
                        +"  $(inputs[3]).val(listvalues);\n"
                        +"  // inputs=$('select','#"+scriptName+"tablefields3').eq(0);\n"
+"   inputs=$('select',tablrow).eq(0);\n"
                       
                        +"   if(type=='STRING') type='VARCHAR';\n"
                        +"   inputs.val(type);\n" 
                        +"   inputs.change();\n" 
                        +"}\n"

+"   function "+scriptName+"deldatasourcefield(field,type,len)\n"
                        +"   {\n" 
                        +" if(confirm('Are you sure you want to delete the Field Coloum: '+field+' ? \\nthis will delete the entire data in that coloum for all records in the table'))\n" 
                        +" {\n" 
                        + "var obj={\n" 
                        + "\t\tField:field,\n"
                        + "save:1,\n"
                        + "deletefield:'1',\n"
                        + "rpMode:'5'\n"
                        + "}\n"
                        + "$.post('Admin_Sett_CustFields8.jsp', obj,\n"
                        + "function(data)\n"
                        + "{\n"
                        + "     //alert(data);\n" 
                        + "     var root = data.getElementsByTagName('reply').item(0);\n" 
                        + "     //OrgDetails\n" 
                        + "     if(root!=null)\n"
                        + "     {\n" 
                        + "     status=root.getAttribute('Status');\n" 
                        + "     if(status!=\"1\")\n" 
                        + "     {\n" 
                        + "  pU.showErrorAlert(root.getAttribute('Error'));\n" 
                        + "                          if(status==-1) pU.showScreenLoginLock();\n" 
                        + "             return;\n"
                        +  "     }\n"
                        + "     alert('Specified Coloum  Deleted');\n"
                        + "     "+scriptName+"loadtablestructure();\n"
                        + "     }\n" 
                        + "     else {pU.showErrorAlert(\"Error Occured Accessing The Server\")}\n" 
                        + "  },\"xml\"\n"
                        + ");\n"         
                        +" }\n"
                        +"   }\n"
                        +"   \n"
                        +"      "+scriptName+"loadtablestructure();\n"
                        
                        +"</script>");
                  // Ends the page branch. Control then reaches the shared renderPage call below.
                  break;
         
        }      
          // Runs for every mode and wraps sb in the page chrome. The title is made of translated
          // words around the session's raw-materials label.
          ApplicationHelper.renderPage(request, response, db, session,
                ApplicationHelper.translate(session, "Manage") + " " + session.getRawMaterialsLabel() + " "
                + ApplicationHelper.translate(session, "Additional Information Fields"), sb, mode);
    }
    
   // writes the main table's column names as a JS array used to reject duplicate field names

    public void appendExistingFieldNames(StringBuilder sb, String scriptName, DbConnection db)
    {
        try {
            // Reads the columns of the main rawmaterials table, not the custom table, so new
            // custom fields cannot reuse a main-table column name.
            String table_name_or="`rawmaterials`";
            // The array is seeded with '__ID' before the real column names are pushed.
            ApplicationHelper.appendText(sb,"    var "+scriptName+"existingfields=[];\n"
                    + "  "+scriptName+"existingfields.push('__ID');//ID\n"
                    + "   \n");
             // Fetching at most one row is enough, because only the result metadata is used. The
             // column list is available even when the table has no rows.
             QueryResult rs = db.executeQuery("SELECT * FROM "+table_name_or+" limit 0,1");
            ResultSetMetaData meta_data = rs.getMetaData();
            int numcolumns = meta_data.getColumnCount();
            // JDBC column indexes start at 1, so the loop runs from 1 to the column count
            // inclusive.
            for (int i = 1; i <= numcolumns; ++i) {
                String  file = meta_data.getColumnName(i);
                     // Names are uppercased because checkexistingfields compares the uppercased
                     // input against this array.
                     ApplicationHelper.appendText(sb,scriptName+"existingfields.push('"+file.toUpperCase()+"');\n");
            }
            
        }
        catch(Throwable t){
            // Any failure, including a checked SQLException, is rethrown unchanged without being
            // declared. The throw keyword tells the compiler this branch never completes normally.
            throw sneakyThrow(t);
        }
        
    }

    // The returned name is passed to handleSqlError by each SQL catch block as this servlet's
    // identifier.
    @Override
    public String getServletInfo() {
        return "Admin_Sett_CustFields8";
    }

    // a data type must be a plain type name and a length must be digits only
    private static void checkColumnDefinition(String dataType, String length) throws ValidationException {
        // Only letters are accepted for the type, so "VARCHAR" passes while "VARCHAR(30)" or a
        // null type fails. This keeps the type pasted unquoted into the ALTER to a bare word.
        if (dataType == null || !dataType.matches("[A-Za-z]+")) throw new ValidationException("Invalid Data Type");
        // A blank length is allowed, and anything else must be digits only. "30" passes while "3a"
        // or "-1" fails. The check runs on the full value, before the callers cut it to three
        // characters.
        if (!ApplicationHelper.isBlank(length) && !length.matches("[0-9]+")) throw new ValidationException("Invalid Length");
    }

    // escapes a value placed inside single quotes in SQL
    private static String sqlValue(String value) {
        // Doubles every backslash and every single quote, so O'Neil\x becomes O''Neil\\x. A null
        // value is returned as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    // escapes an identifier placed inside backticks in SQL
    private static String sqlName(String name) {
        // Doubles each backtick, so a`b becomes a``b and stays one quoted identifier. A null name
        // is returned as null.
        return name == null ? null : name.replace("`", "``");
    }

    // rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler needs no throws
        // clause. The cast is erased at runtime, and the original throwable is thrown as it is.
        throw (T) thrown;
    }

}
