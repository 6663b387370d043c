/*
 * Shows one appraisal form, selected by the required ID, as a printable layout. A header table
 * lists the ID, department and title, followed by the preamble. Sections 1 and 2 list their
 * questions from `appraisal_q`, grouped under headings, with blank rating columns. Section 3 is a
 * goals table with fixed empty rows. An unknown ID renders a "not found" message and returns
 * early.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Appraisal_ViewDetails", urlPatterns = { "/Appraisal_ViewDetails", "/Appraisal_ViewDetails.jsp" })
public class AppraisalViewDetails extends ApplicationServlet {

  

  @Override
  public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

   ApplicationHelper.checkAccess(request, response, session, db);
           ApplicationHelper.checkModulePrivilege(request, session,db, "540",true);
      ApplicationHelper.getScriptName(request);
      StringBuilder out = new StringBuilder();
      int rpMode=ApplicationHelper.getIntParameter(request, "rpMode");


       // Escaped once and reused in the form query and both question queries.
       String id=ApplicationHelper.escapeSql(ApplicationHelper.getRequiredParameter(request, "ID"));
       
       QueryResult appr=db.query("select `appraisals`.*, `depts`.`Name` as `Depts` from `appraisals`,`depts` where `appraisals`.`DeptID`=`depts`.`ID` and `AID`='"+id+"'");
       // The early return still calls renderPage, so a missing form produces a message page rather
       // than an empty response.
       if(!appr.next()) {
        appr.close();
        ApplicationHelper.appendHtml(out,"<div class=\"messageview\">"+ApplicationHelper.translate(session,"Appraisal form not found")+"</div>");
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,"Appraisal Form Details"), out, rpMode);
        return;
       }
       ApplicationHelper.appendHtml(out,"<table class=\"table table-condensed table-striped\">"
           +"     <tr><td>"+ApplicationHelper.translate(session,"Appraisal Form ID")+": </td>"
           +"<td>"+appr.getString("AID")+"</td>"
           +"     </tr>"
           +"<tr><td>"+session.getDepartmentLabel()+"</td><td>"+ApplicationHelper.escapeHtml(appr.getString("Depts"))+"</td></tr>"
           +"<tr><td>"+ApplicationHelper.translate(session,"Title")+"</td><td>"+ApplicationHelper.escapeHtml(appr.getString("Title"))+"</td></tr>"
           +"</table>"
           
           //Preamble
           +"<div class=\"messageview\">"
               +""+appr.getString("Preamble")+""
               +"</div>"
           
         //Section 1 Begin
        +"<h3 class=\"underline\">"+ApplicationHelper.translate(session,"Section 1")+": "+appr.getString("Section1Title")+"</h3>"
            + "<div class=\"messageview\">"
            + ""+appr.getString("Section1Preamble")+""
            + "</div>"
            + "<table class=\"table table-condensed table-striped\">"
            + "<tr><th>"+appr.getString("Section1Title")+"</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>");
            
             // No ORDER BY, so grouping depends on rows with the same heading arriving together; a
             // heading that reappears after another one is written as a new heading row.
             QueryResult apq=db.query("select * from `appraisal_q` where `AID`='"+id+"' and `Section`=1");
            String currHeading="";
            boolean appendin=false;
             while(apq.next()) {
             String headng=apq.getString("HeadingTitle");
             // Headings compare case-insensitively, so "Skills" then "skills" produce one heading
             // row. Starting from "" means a question with an empty heading adds no heading row.
             if(!currHeading.equalsIgnoreCase(headng)) {
              // appendin is never reset, so once any heading row is written, every later question
              // in the section gets the in20 class.
              currHeading=apq.getString("HeadingTitle");appendin=true;
              ApplicationHelper.appendHtml(out,"<tr><td>"+ApplicationHelper.escapeHtml(currHeading)+"</td> <td></td><td></td><td></td></tr>");
             }
               ApplicationHelper.appendHtml(out,"<tr><td class='"+(appendin==true?"in20":"")+"'>"+ApplicationHelper.escapeHtml(apq.getString("Question"))+"</td> <td></td><td></td><td></td></tr>");
            }
             apq.close();
            //Section 1 Ends    
       ApplicationHelper.appendHtml(out,"</table>");
           //Section 2 Begin
        ApplicationHelper.appendHtml(out,"<h3 class=\"underline\">"+ApplicationHelper.translate(session,"Section 2")+": "+appr.getString("Section2Title")+"</h3>"
            + "<div class=\"messageview\">"
            + ""+appr.getString("Section2Preamble")+""
            + "</div>"
            + "<table class=\"table table-condensed table-striped\">"
            + "<tr><th>"+appr.getString("Section2Title")+"</th> <th>Self Rating</th><th>Supervisor Rating</th><th>Final Rating</th></tr>");
            
             // Section 2 repeats the grouping with its own heading and indent state, so nothing
             // carries over from section 1.
             QueryResult apq2=db.query("select * from `appraisal_q` where `AID`='"+id+"' and `Section`=2");
            String currHeading2="";
            boolean appendin2=false;
             while(apq2.next()) {
             String headng2=apq2.getString("HeadingTitle");
             if(!currHeading2.equalsIgnoreCase(headng2)) {
              currHeading2=apq2.getString("HeadingTitle");appendin2=true;
              ApplicationHelper.appendHtml(out,"<tr><td>"+ApplicationHelper.escapeHtml(currHeading2)+"</td> <td></td><td></td><td></td></tr>");
             }
               ApplicationHelper.appendHtml(out,"<tr><td class='"+(appendin2==true?"in20":"")+"'>"+ApplicationHelper.escapeHtml(apq2.getString("Question"))+"</td> <td></td><td></td><td></td></tr>");
            }
             apq2.close();
            //Section 2 Ends    
       ApplicationHelper.appendHtml(out,"</table>");
           //Section 3 Begin
        ApplicationHelper.appendHtml(out,"<h3 class=\"underline\">"+ApplicationHelper.translate(session,"Section 3")+": "+appr.getString("Section3Title")+"</h3>"
            + "<div class=\"messageview\">"
            + ""+appr.getString("Section3Preamble")+""
            + "</div>"
            + "<table class=\"table table-condensed table-striped\">"
            + "<tr><th>GOALS/PURPOSE</th> <th>PRIORITY</th><th>TARGET DATES</th></tr>");
            
             // Section 3 has no stored goals; five empty rows are printed to be filled in by hand.
             int total=5;
        for(int i=0;i<total;i++)             ApplicationHelper.appendHtml(out,"<tr><td>&nbsp;</td> <td>&nbsp;</td><td>&nbsp;</td></tr>");
       ApplicationHelper.appendHtml(out,"</table>");
           
   // Closed only after the section 2 and 3 titles and preambles have been read from it.
   appr.close();
      
      ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,"Appraisal Form Details"), out, rpMode);

  }
 
  @Override
  public String getServletInfo() {
   return "Appraisal_ViewDetails";
  }
}
