/*
 * Manages expense subcategories through one endpoint whose role is picked by rpMode. Modes 1 to 3
 * return only an HTML table of one category's subcategories. The default mode first applies any
 * add or update posted from its own forms. It then renders an add form, a hidden edit form, an
 * edit script and an empty container, which the browser fills by calling this same endpoint with
 * rpMode=1. Each table row's pencil cell calls the generated edit function, which reads the row's
 * cells by position, so the table's column order and the script's indexes must stay in step.
 */
package unnamed;

import lombok.SneakyThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp name map here; every form action and script call generated below
 * uses the .jsp name.
 */
@WebServlet(name = "Fin_ExpensesSubCategory", urlPatterns = {
        "/Fin_ExpensesSubCategory",
"/Fin_ExpensesSubCategory.jsp"})
public class ExpensesSubCategoryServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {       		
        // Access and module privilege are checked before any parameter is read or any statement
        // runs, in both the table mode and the form mode.
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "89", true);

        // Prefixes every element id and the edit function name generated in the default branch.
        String scriptname = ApplicationHelper.getScriptName(request);
        StringBuilder outp=new StringBuilder();
        // Values 1 to 3 select the table fragment and 4 or 5 produce an empty body. Anything else,
        // including 0, falls to the default branch and renders the full page.
        int rPmode = ApplicationHelper.getIntParam(request, "rpMode");		

        switch (rPmode) {
            case 1:
            case 2:
            case 3: {

                // Taken from the caller's scriptname parameter rather than from this request's
                // script name. The pencil cells therefore call the subcategory_edit function
                // defined by the page that requested the table.
                String scriptName = ApplicationHelper.getParam(request, "scriptname");
                String CategoryID = ApplicationHelper.getRawParam(request, "CategoryID");
                String oPTION = ApplicationHelper.getRawParam(request, "selected");

                // The paging helper supplies the select list through getFields. Every clause
                // appended below starts with "and", so the text from expenseSubcategoryQuery is
                // expected to end inside a WHERE clause.
                QueryParts q = ApplicationHelper.createPaging(request,session);
                String strSQL = "SELECT " + q.getFields() + SqlBuilder.expenseSubcategoryQuery();
                // Without notpop only rows with Status 1 are listed. The table load issued by the
                // default branch sends no notpop.
                if (ApplicationHelper.isEmpty(ApplicationHelper.getParamValue(request, "notpop"))) {
                    strSQL += " and `expense_subcategory`.`Status`=1";
                }
                // Parsing to long puts only a number into the SQL text; a non-numeric value throws
                // NumberFormatException out of the method. With no category given, CategoryID = 0
                // is used instead.
                if (ApplicationHelper.isPresent(CategoryID)) {
                    strSQL += " and   `CategoryID` = " + Long.parseLong(CategoryID.trim()) + "";
                } else {
                    strSQL += " and   `CategoryID` = 0 ";
                }

                QueryResult rs = conn.query(strSQL);
                int ct = 0;
                boolean selected = false;
                // Column order is ID, Name, Status, CategoryID, Category, then the edit cell. The
                // edit script reads cells 0 to 3 by these positions.
                ApplicationHelper.appendHtml(outp,"<div class=\"scrolldiv table-responsive\">          \n<table class=\"advtablesorter table table-condensed table-striped table-hover\"  ><thead><tr><th st=\"1\">ID</th><th st=\"0\">" + ApplicationHelper.translate(session,"Name") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session,"Status") + "</th>" + "<th st=\"1\">" + ApplicationHelper.translate(session,"CategoryID") + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session,"Category") + "</th>" + "<th class=\"hideonprint\"   ></th>" + " " + " " + "</tr>" + "             </thead>" + "<tbody>");
                while (rs.next()) {
                    ct++;
                    selected = false;
                    if (ApplicationHelper.hasValue(oPTION)) {
                        if (ApplicationHelper.matches(rs.getString("ID"), oPTION)) {
                            selected = true;
                        }
                    } else {
                        if ((ct == 1) && (ApplicationHelper.isPresent(CategoryID))) {
                            selected = true;
                        }
                    }
                    // The Status cell holds the raw value in a hidden span, followed by an icon: a
                    // green check for 1 and a red cross for any other value. The edit script
                    // copies the span's text into the Status select. Name is HTML-escaped, and the
                    // script reads it back with text(), which yields the unescaped name.
                    ApplicationHelper.appendHtml(outp,"<tr   ><td>" + rs.getString("ID") + "</td>" + "<td>" + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>" + "<td><span class=\"hide\">" + rs.getString("Status") + "</span>" + ((rs.getInt("Status") == 1) ? ("<i class=\"taskicon green fa fa-check \" alt=\"1\"/>") : ("<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")) + "</td>" + "<td>" + rs.getString("CategoryID") + "</td>" + "             <td>" + rs.getString("Category") + "</td>" + "<td class=\"hideonprint link\" onclick=\"" + scriptName + "subcategory_edit(this)\"><i class=\"taskicon fa fa-pencil\"/></td>" + "</tr>");
                }
                ApplicationHelper.appendHtml(outp,"</tbody></table></div>");
                rs.release();
                break;
            }

            // Modes 4 and 5 append nothing, so renderPage receives an empty body.
            case 4:
            case 5:
                break;

            default: {
                // Starts as "0" and is replaced by the posted category after an add or update. The
                // category select and the table reload then reopen that same category.
                String CategoryID =  "0";
                if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "Addsubcategory"))) {
                    try {
                        CategoryID = ApplicationHelper.getRawParam(request, "CategoryID");
                        String cat = ApplicationHelper.getRawParam(request, "Name");                    

                        int ins_ID;
                        // Passing NULL for ID lets the database assign it, and
                        // RETURN_GENERATED_KEYS lets the new ID be read back. Both values are
                        // bound as parameters.
                        try (PreparedStatement ps = conn.getConnection().prepareStatement("INSERT INTO `expense_subcategory` (`ID` ,`CategoryID` ,`Name` )" + "VALUES (NULL , ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
                            ps.setString(1, CategoryID);
                            ps.setString(2, cat);
                            ps.executeUpdate();
                            try (ResultSet keys = ps.getGeneratedKeys()) {
                                // When no generated key comes back, ins_ID is 0, so the log entry
                                // and the message then show ID:0.
                                ins_ID = keys.next() ? keys.getInt(1) : 0;
                            }
                        }                    

                        // Runs only after executeUpdate returns, so a failed insert is not logged
                        // as added.
                        ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.translatePlain(session,"Added") + " " + ApplicationHelper.translatePlain(session,"subcategory") + " " + ApplicationHelper.translatePlain(session,"with") + " ID:" + ins_ID + " to" + " " + ApplicationHelper.translatePlain(session,"Category") + " " + ApplicationHelper.translatePlain(session,"with") + " ID:" + CategoryID);
                        session.addInfoMessage("Subcategory with ID:" + ins_ID + " Added");
                    } catch (SQLException ex) {
                        ApplicationHelper.handleSqlError(conn.getConnection(), ex, session, getServletInfo());
                    } catch (Exception e) {
                        session.addErrorMessage(e.getMessage());
                    }
                }

                // Checked independently of the add flag, so a request carrying both flags performs
                // the insert first and then the update.
                if (ApplicationHelper.hasValue(ApplicationHelper.getParamValue(request, "updatesubcategory"))) {
                    try {
                        String ID = ApplicationHelper.getRawParam(request, "MID");
                        String cat_name = ApplicationHelper.getRawParam(request, "Name");
                        String StatusID = ApplicationHelper.getRawParam(request, "Status");
                        // Comes from the edit form's hidden CID field. The UPDATE below does not
                        // write it; it is only used to reopen that category afterwards.
                        CategoryID = ApplicationHelper.getRawParam(request, "CategoryID");                    

                        // Only Name and Status change, so a subcategory cannot be moved to another
                        // category here.
                        try (PreparedStatement ps = conn.getConnection().prepareStatement("UPDATE `expense_subcategory` SET `Name` = ?" + ",`Status` = ?" + " where `ID` = ?")) {
                            ps.setString(1, cat_name);
                            ps.setString(2, StatusID);
                            ps.setString(3, ID);
                            ps.executeUpdate();
                        }

                        ApplicationHelper.logActivity(request, session, conn, ApplicationHelper.translatePlain(session,"updated") + " " + ApplicationHelper.translatePlain(session,"subcategory") + " " + ApplicationHelper.translatePlain(session,"with") + " ID:" + ID + "");
                        session.addInfoMessage("Specified subcategory with ID:" + ID + " updated");

                    } catch (SQLException ex) {

                        ApplicationHelper.handleSqlError(conn.getConnection(), ex, session, getServletInfo());

                    } catch (Exception e) {
                        session.addErrorMessage(e.getMessage());
                    }
                }                
                // Posts back to this endpoint with Addsubcategory=1, which triggers the insert
                // branch above.
                ApplicationHelper.appendHtml(outp,"<form  id=\"" + scriptname + "subcategoryadder\" action=\"Fin_ExpensesSubCategory.jsp\" method=\"post\" class=\"hideonprint \"  targetcontainer=\"1\">" + "<h3 class=\"redcolor\">" + ApplicationHelper.translate(session,"Add SubCategory") + ": </h3>" + "<input name=\"Addsubcategory\" type=\"hidden\" value=\"1\" />");
                // The select starts empty and is filled by the script that follows. Choosing a
                // category reloads the table into the datatarget container for that CategoryID.
                ApplicationHelper.appendFormRow(outp,session,ApplicationHelper.translate(session,"Category"), "<select class=\"form-control\" required name=\"CategoryID\" id=\"" + scriptname + "CategoryID0\"\n"
                        + " onchange=\"pU.geturl('Fin_ExpensesSubCategory.jsp?rpMode=1&scriptname=" + scriptname + "&CategoryID='+this.value,'" + scriptname + "datatarget');\"\n"
                        + " >" + "      \n" + "      \n" + "</select>");//Expenses_Category
                // Loads the category options with notpop=1 and passes the current CategoryID as
                // selected. It is escaped for a JavaScript string literal.
                ApplicationHelper.appendHtml(outp,"<script>            pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1&notpop=1&selected=" + ApplicationHelper.escapeJs(CategoryID) + "&scriptname=" + scriptname + "','" + scriptname + "CategoryID0')\n"
                        + "</script>"
                        + "       </label>");
                ApplicationHelper.appendFormRow(outp,session,ApplicationHelper.translate(session,"Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\"   maxlength=\"30\" required /> <input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Add\" /></div>");

                // The edit form stays hidden through the hide class until subcategory_edit removes
                // that class.
                ApplicationHelper.appendHtml(outp,"</form><form  targetcontainer=\"1\" id=\"" + scriptname + "subcategoryeditor\" action=\"Fin_ExpensesSubCategory.jsp\" method=\"post\" class=\"hide hideonprint \">" + "<input name=\"updatesubcategory\" type=\"hidden\" value=\"1\" />" + "<h3 class=\"redcolor\" id=\"" + scriptname + "editheader\">" + ApplicationHelper.translate(session,"Edit Specified subcategory") + "</h3>");
                // Filled by the edit script from the row's fourth cell and posted back as
                // CategoryID.
                ApplicationHelper.appendHiddenField(outp,session,"CategoryID","", "Category ID",scriptname+"CID");
                // Filled from the row's first cell and used as the ID in the UPDATE's WHERE
                // clause.
                ApplicationHelper.appendHiddenField(outp,session,"MID","","Subcategory ID",scriptname+"MID");

                // Option values 1 and 0 match the text held in the Status cell's span, so
                // assigning that text selects the matching option.
                ApplicationHelper.appendFormRow(outp,session,ApplicationHelper.translate(session,"Status"), "<select class=\"form-control\" name=\"Status\" id=\"" + scriptname + "Status\">"
                        + "       <option value=\"1\">" + ApplicationHelper.translate(session,"Enabled") + "</option>"
                        + "       <option value=\"0\">" + ApplicationHelper.translate(session,"Disabled") + "</option>"
                        + "</select>");//Status

                ApplicationHelper.appendFormRow(outp,session,ApplicationHelper.translate(session,"Name"), "<div class=\"form-group\"><input class=\"form-control2\" name=\"Name\" type=\"text\" id=\"" + scriptname + "Name\"  maxlength=\"30\" required /> " + "<input  class=\"form-control2 btn btn-primary\" type=\"submit\" value=\"Update\" />" + "</div>");

                // subcategory_edit hides the add form and the table, then shows the editor. It
                // copies cell 0 into MID, cell 1's text into Name, cell 2's span into Status and
                // cell 3 into CID. On document ready, the table for the current CategoryID is
                // loaded into the datatarget container.
                ApplicationHelper.appendHtml(outp,"</form><script> function " + scriptname + "subcategory_edit(obj)\n" + "{\n" + "$('#" + scriptname + "subcategoryadder').hide();\n" + "$('#" + scriptname + "datatarget').hide();\n" + "$('#" + scriptname + "subcategoryeditor').removeClass('hide');\n" + "//$$('" + scriptname + "Status').value=cstatus;\n" + "//alert(obj.tagName+\" \"+$(obj).parents('tr').length);\n" + "objs= $( $(obj).parents('tr')[0] ).children('td');\n" + "$$('" + scriptname + "MID').value=objs[0].innerHTML;\n" + "$$('" + scriptname + "Name').value=$(objs[1]).text()+\"\";\n" + "$$('" + scriptname + "Status').value=$(objs[2]).children('span').eq(0).html()+\"\";\n" + "//$$('" + scriptname + "CategoryID').value=objs[2].innerHTML+\"\";\n" + "$$('" + scriptname + "CID').value=objs[3].innerHTML;\n" + "//alert(objs[2].innerHTML+\" \"+$$$('" + scriptname + "CategoryID') );\n" + "$$('" + scriptname + "Name').focus();\n" + "$$('" + scriptname + "editheader').scrollIntoView(true);\n" + "}\n" + "</script>" + "<div id=\"" + scriptname + "datatarget\"></div>" + "<script> " + "$(document).ready(function(){\n" + "pU.geturl('Fin_ExpensesSubCategory.jsp?rpMode=1&scriptname=" + scriptname + "&CategoryID=" + ApplicationHelper.escapeJs(CategoryID) + "','" + scriptname + "datatarget');\n" + "});\n" + "</script>");
                break;
            }
        }
        // The accumulated body is handed to the shared page renderer together with rPmode.
        ApplicationHelper.renderPage(request, response, conn, session, ApplicationHelper.translate(session,"Fund Subcategory Manager"),outp, rPmode, false);

    }

    // This name is also passed to handleSqlError as the context for SQL failures.
    @Override
    public String getServletInfo() {
        return "Fin_ExpensesSubCategory";
    }
}
