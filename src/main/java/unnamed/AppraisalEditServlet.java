/*
 * Edits an appraisal form and its question lists, with the branch chosen by the rpMode request
 * parameter. For any mode other than 1 to 5, it loads the appraisal joined to its department by
 * AID. If a row is found and HasResult is zero, it builds an HTML form prefilled with the titles,
 * preambles, scale and the stored section 1 and section 2 questions, and the form posts back with
 * rpMode 5. Modes 4 and 5 repeat the same editability check, overwrite the appraisal's columns,
 * then delete every question row for that AID and insert the submitted ones again. Every branch
 * writes into one StringBuilder, which ApplicationHelper.renderPage receives at the end along with
 * the mode.
 */
package unnamed;

import java.sql.SQLException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the .jsp path reach this servlet, so links and form posts may use either
 * one.
 */
@WebServlet(name = "Appraisal_Edit", urlPatterns = {"/Appraisal_Edit", "/Appraisal_Edit.jsp"})
public class AppraisalEditServlet extends ApplicationServlet {

    // Both access checks run before any request parameter is read, so they apply to the form
    // branch and the update branch alike.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkAccess(request, session, db, "539", true);
        // The script name is used as a prefix for element ids, so each section's table body gets
        // an id that this page's own add-row links can target.
        String idPrefix = ApplicationHelper.getScriptName(request);
        StringBuilder builder = new StringBuilder();
        // Modes 1 to 3 do nothing here, so renderPage gets an empty body for them. Modes 4 and 5
        // save the posted form. Any other value shows the edit form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // keeps the SQLException handler below valid for the compiler
                    if (false) {
                        throw (SQLException) null;
                    }
                    //update the record
                    ApplicationHelper.prepareSession(request, db, session);
                    // The ID is required and is escaped once, and that one value is reused in the
                    // check, the update, the delete and every insert.
                    String aid = ApplicationHelper.escapeSql(ApplicationHelper.getRequiredParam(request, "ID"));
                    QueryResult existing = db.query("select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID` and `AID`='" + aid + "'");
                    // A missing row and a row whose HasResult is non-zero are rejected the same
                    // way. The result is closed before the throw, and the ValidationException
                    // message reaches the user through the generic catch below, which calls
                    // setErrorMessage.
                    if(!existing.next() || existing.getInt("HasResult")!=0){
                        existing.close();
                        throw new ValidationException("Item Not Found or no longer editable ");
                    }
                    existing.close();
                    // Scale is read as an int. The form offers 1, 2 and 3 for the 1-5, 1-10 and
                    // 1-100 ranges.
                    int scale = ApplicationHelper.getIntValue(request, "Scale");
                    String deptid = ApplicationHelper.escapeSql(ApplicationHelper.getRequiredParam(request, "DeptID"));
                    String appraisaltitle = ApplicationHelper.escapeSql(ApplicationHelper.getRequiredParam(request, "Title"));
                    // Preambles come from getHtmlParam and are not required, while every title
                    // goes through getRequiredParam.
                    String appraisalpreamble = ApplicationHelper.escapeSql(ApplicationHelper.getHtmlParam(request, "Preamble"));
                    
                    String section1title = ApplicationHelper.escapeSql(ApplicationHelper.getRequiredParam(request, "Section1Title"));
                    String section1preamble = ApplicationHelper.escapeSql(ApplicationHelper.getHtmlParam(request, "Section1Preamble"));
                    
                    String section2title = ApplicationHelper.escapeSql(ApplicationHelper.getRequiredParam(request, "Section2Title"));
                    String section2preamble = ApplicationHelper.escapeSql(ApplicationHelper.getHtmlParam(request, "Section2Preamble"));
                    
                    String section3title = ApplicationHelper.escapeSql(ApplicationHelper.getRequiredParam(request, "Section3Title"));
                    String section3preamble = ApplicationHelper.escapeSql(ApplicationHelper.getHtmlParam(request, "Section3Preamble"));
                    
                    // One statement overwrites the department, scale, main title and preamble, and
                    // all three section titles and preambles. Question rows are then replaced
                    // separately.
                    db.execute("update `appraisals` set  `DeptID`='" + deptid + "'"
                            + ",`Scale`='" + scale + "'"
                            + ",`Title`='" + appraisaltitle + "'"
                            + ",`Preamble`='" + appraisalpreamble + "'"
                            + ",`Section1Title`='" + section1title + "'"
                            + ",`Section1Preamble`='" + section1preamble + "'"                              
                          
                            + ",`Section2Title`='" + section2title + "'"
                            + ",`Section2Preamble`='" + section2preamble + "'"  
                            
                            + ",`Section3Title`='" + section3title + "'"
                            + ",`Section3Preamble`='" + section3preamble + "'"                              
                            + " where `AID`='" + aid + "'");
                    
                    //lets delete and insert again
                    db.execute("delete from `appraisal_q` where `AID`='" + aid +"'");
                    //Section 1
                    String[] section1headings = ApplicationHelper.getParamValues(request, "h1[]");
                    // Headings and questions are paired by index, and the loop bound comes from
                    // the headings array. For example, h1[]={"A","B"} with q1[]={"x",""} inserts
                    // only (A, x). The second pair is skipped because its question is empty, but
                    // an empty heading is still stored.
                    String[] section1questions = ApplicationHelper.getParamValues(request, "q1[]");
                    int count = ApplicationHelper.countItems(section1headings);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            // Each value is decoded first and escaped only when it is put into the
                            // insert.
                            String h = ApplicationHelper.decodeValue(section1headings[i]);
                            String q = ApplicationHelper.decodeValue(section1questions[i]);
                            if (!ApplicationHelper.isEmptyValue(q)) {
                                db.execute("INSERT INTO `appraisal_q` set `QID`=NULL,"
                                        + "`AID`='" + aid + "'"
                                        + ",`Section`=1"
                                        + ",`HeadingTitle`='" + ApplicationHelper.escapeSql(h) + "'"
                                        + ",`Question`='" + ApplicationHelper.escapeSql(q) + "'");
                            }
                        }
                    }
                    //Section 2
                    String[] section2headings = ApplicationHelper.getParamValues(request, "h2[]");
                    String[] section2questions = ApplicationHelper.getParamValues(request, "q2[]");
                    // The count variable is reused for section 2, which follows the same pairing
                    // and skip rule as section 1 but writes Section=2.
                    count = ApplicationHelper.countItems(section2headings);
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            String h = ApplicationHelper.decodeValue(section2headings[i]);
                            String q = ApplicationHelper.decodeValue(section2questions[i]);
                            if (!ApplicationHelper.isEmptyValue(q)) {
                                db.execute("INSERT INTO `appraisal_q` set `QID`=NULL,"
                                        + "`AID`='" + aid + "'"
                                        + ",`Section`=2"
                                        + ",`HeadingTitle`='" + ApplicationHelper.escapeSql(h) + "'"
                                        + ",`Question`='" + ApplicationHelper.escapeSql(q) + "'");
                            }
                        }
                    }
                    // The commit is reached only if every statement above succeeded. If any step
                    // throws, control jumps to a catch, and the commit, the activity log and the
                    // success message are all skipped.
                    ApplicationHelper.commitChanges(request, db, session);
                    // The activity log text is built from localized words, while the success
                    // message below uses fixed English wording.
                    ApplicationHelper.logActivity(request, session, db, ApplicationHelper.localize(session,"Updated") + " " + ApplicationHelper.localize(session,"Appraisal Form") + " " +  ApplicationHelper.localize(session,"with") + " ID:" + aid);
                    session.addSuccess("Appraisal Form with ID:" + aid + " Updated");
                } catch (SQLException ex) {
                    // SQL errors are logged together with the servlet name from getServletInfo.
                    // Any other exception only sets its message as the session error.
                    ApplicationHelper.logSqlError(db.getLogger(), ex, session, getServletInfo());
                } catch (Exception ex) {
                    session.setErrorMessage(ex.getMessage());
                }
                // Output is flushed whether the save succeeded or failed, so the message set on
                // the session is shown in both cases.
                ApplicationHelper.flushOutput(builder, session, null);
                break;
            default:
                //show the edit form
                String aid = ApplicationHelper.escapeSql(ApplicationHelper.getParamValue(request, "ID"));
                QueryResult existing = db.query("select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID` and `AID`='" + aid + "'");
                // This is the same condition the update path checks. On failure, the break leaves
                // the builder empty, and renderPage still draws the page with the error.
                if(!existing.next() || existing.getInt("HasResult")!=0){
                     session.setErrorMessage("Item Not Found or no longer editable ");
                     existing.close();
                     break;
                }
                // The hidden rpMode of 5 sends the submitted form into the update branch.
                ApplicationHelper.openDataEntryForm(builder, session, idPrefix, new String[]{"rpMode", "5"});
                // The ID is shown read-only, so the save posts back the same AID that was loaded.
                ApplicationHelper.appendReadonlyTextInput(builder, session, "ID", existing.getString("AID"), "Form ID");
                ApplicationHelper.appendDeptSelectWithValue(builder, session, existing.getString("DeptID"), null);
                ApplicationHelper.appendTextInputMaxLength(builder, session, "Title", existing.getString("Title"), ApplicationHelper.translate(session,"Title"), 150);
                ApplicationHelper.appendTextareaInput(builder, session, "Preamble", existing.getString("Preamble"), ApplicationHelper.translate(session,"Introduction/Instructions"), "htmleditable", false, new String[]{"rows", "5"});
                
                // Only the option matching the stored Scale gets the selected attribute. For
                // example, Scale 2 preselects 1-10, and a value outside 1 to 3 leaves none marked.
                ApplicationHelper.appendScaleSelect(builder, session, ApplicationHelper.translate(session,"Scale to use"),
                            "     <select class=\"form-control\" name=\"Scale\" >"                          
                                    //Scales      
                                    + "<option value=\"1\" " + (existing.getInt("Scale") == 1 ? " selected" : "") + ">1-5</option>"
                                    + "<option value=\"2\" " + (existing.getInt("Scale") == 2 ? " selected" : "") + ">1-10</option>"
                                     + "<option value=\"3\" " + (existing.getInt("Scale") == 3 ? " selected" : "") + ">1-100</option>"
                        + "     </select>");                            
                //section 1
                ApplicationHelper.write(builder,"<h3 class=\"underline\">" +  ApplicationHelper.translate(session,"Section 1") + "</h3>");
                ApplicationHelper.appendSectionTitleInput(builder, session, "Section1Title", existing.getString("Section1Title"), ApplicationHelper.translate(session,"SECTION 1 Title"), 150);
                ApplicationHelper.appendTextareaInput(builder, session, "Section1Preamble", existing.getString("Section1Preamble"), ApplicationHelper.translate(session,"SECTION 1 Preamble"), "htmleditable", false, new String[]{"rows", "3"});
                // The tbody id joins idPrefix with "section1lines", which is the selector that the
                // add-question link below appends to.
                ApplicationHelper.write(builder,"\t<div ><table class=\"table table-condensed table-striped\" ><thead><tr><th style='width:28%'>" + ApplicationHelper.translate(session,"Heading") + "</th>"
                        + "<th style='width:70%'>" + ApplicationHelper.translate(session,"Question") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + idPrefix + "section1lines\">");
                // Stored rows are written with the names h1[] and q1[], so a resubmitted form
                // sends them back to the update loop. Values pass through escapeHtml before they
                // go into the attributes.
                QueryResult qr = db.query("select * from `appraisal_q` where `AID`='" + aid +"' and `Section`=1");
                while(qr.next()){
                     // The remove icon deletes the row only in the browser. Because the save
                     // deletes all questions and inserts the submitted ones, a removed row is gone
                     // once the form is saved.
                     ApplicationHelper.write(builder,"<tr><td><input value='" + ApplicationHelper.escapeHtml(qr.getString("HeadingTitle")) + "' maxlength='150' name='h1[]' class='valid' style='width:100%' /></td>"
                    + "<td><input value='" + ApplicationHelper.escapeHtml(qr.getString("Question")) + "' maxlength='500' name='q1[]' class='valid' style='width:100%' required /></td>"
                    + "<td><span class='link underline redcolor' onclick='$(this).parent().parent().remove()'><i class='taskicon red fa fa-times '  /></span></td>"
                    + "</tr>");
                }//end while
                qr.close();
                // The new-row template sits inside a single-quoted JavaScript string within a
                // double-quoted onclick attribute, so its own attribute quotes are written as \'
                // in the output ("\\'" in Java).
                ApplicationHelper.write(builder,"</tbody></table></div><label class='right'><a  onclick=\"$('#" + idPrefix + "section1lines').append('"
                        + "<tr> "
                        + "<td><input maxlength=\\'150\\' name=\\'h1[]\\' class=\\'valid\\' style=\\'width:100%\\' /></td>"
                        + "<td><input maxlength=\\'500\\' name=\\'q1[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td>"
                        + "<td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td>"
                        + "</tr>"
                        + "')\">+ Add Section 1 Question</a></label>");
                        
                 //section 2
                ApplicationHelper.write(builder,"<h3 class=\"underline\">" +  ApplicationHelper.translate(session,"Section 2") + "</h3>");
                ApplicationHelper.appendSectionTitleInput(builder, session, "Section2Title", existing.getString("Section2Title"), ApplicationHelper.translate(session,"SECTION 2 Title"), 150);
                ApplicationHelper.appendTextareaInput(builder, session, "Section2Preamble", existing.getString("Section2Preamble"), ApplicationHelper.translate(session,"SECTION 2 Preamble"), "htmleditable", false, new String[]{"rows", "3"});
                ApplicationHelper.write(builder,"\t<div ><table class=\"table table-condensed table-striped\" ><thead><tr><th style='width:28%'>" + ApplicationHelper.translate(session,"Heading") + "</th>"
                        + "<th style='width:70%'>" + ApplicationHelper.translate(session,"Question") + "</th>"
                        + "<th></th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody  id=\"" + idPrefix + "section2lines\">");
                // Section 2 repeats the section 1 table with the names h2[] and q2[] and the
                // "section2lines" tbody id.
                qr = db.query("select * from `appraisal_q` where `AID`='" + aid +"' and `Section`=2");
                while(qr.next()){
                     ApplicationHelper.write(builder,"<tr><td><input value='" + ApplicationHelper.escapeHtml(qr.getString("HeadingTitle")) + "' maxlength='150' name='h2[]' class='valid' style='width:100%' /></td>"
                    + "<td><input value='" + ApplicationHelper.escapeHtml(qr.getString("Question")) + "' maxlength='500' name='q2[]' class='valid' style='width:100%' required /></td>"
                    + "<td><span class='link underline redcolor' onclick='$(this).parent().parent().remove()'><i class='taskicon red fa fa-times '  /></span></td>"
                    + "</tr>");
                }//end while
                qr.close();
                ApplicationHelper.write(builder,"</tbody></table></div><label class='right'><a  onclick=\"$('#" + idPrefix + "section2lines').append('"
                        + "<tr> "
                        + "<td><input maxlength=\\'150\\' name=\\'h2[]\\' class=\\'valid\\' style=\\'width:100%\\'  /></td>"
                        + "<td><input maxlength=\\'500\\' name=\\'q2[]\\' class=\\'valid\\' style=\\'width:100%\\' required /></td>"
                        + "<td><span class=\\'link underline redcolor\\' onclick=\\'$(this).parent().parent().remove()\\'><i class=\\'taskicon red fa fa-times \\'  /></span></td>"
                        + "</tr>"
                        + "')\">+ Add Section 2 Question</a></label>"
                        );
                        
                 //section 3
                ApplicationHelper.write(builder,"<h3 class=\"underline\">" +  ApplicationHelper.translate(session,"Section 3") + "</h3>");
                // Section 3 has only a title and a preamble and no question table, matching the
                // update branch, which inserts questions for sections 1 and 2 only.
                ApplicationHelper.appendSectionTitleInput(builder, session, "Section3Title", existing.getString("Section3Title"), ApplicationHelper.translate(session,"SECTION 3 Title"), 150);
                ApplicationHelper.appendTextareaInput(builder, session, "Section3Preamble", existing.getString("Section3Preamble"), ApplicationHelper.translate(session,"SECTION 3 Preamble"), "htmleditable", false, new String[]{"rows", "3"});
                
                // The appraisal result is closed here, after its last column has been read.
                existing.close();               
              
                //submit button
                ApplicationHelper.writeCancelSubmitButtons(builder, session, idPrefix);

                break;
        }
        // Every branch, including the early breaks, ends here with the same page title and the
        // chosen mode.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session, "Edit Appraisal Form"), builder, rpMode);
    }


    // This name is passed to the SQL error logger in the update branch.
    @Override
    public String getServletInfo() {
        return "Appraisal_Edit";
    }
}
