/*
 * Shows a support request form. When the message parameter is present, it emails that message to
 * the configured adminemail address and then shows the form again with a success notice. The email
 * body combines the session's account, office, user and location details with the submitted email,
 * mobile and message. The page head, body, form and footer are appended in order to one
 * StringBuilder, which is written only after the HTML and 30-minute cache headers are set.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "OnlineSupport", urlPatterns = {"/OnlineSupport", "/OnlineSupport.jsp"})
public class OnlineSupportServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db,
            UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);

       StringBuilder html = new StringBuilder();
        ApplicationHelper.writeHtmlStart(html, session);
        ApplicationHelper.writeTitle(html, session,"Online Support Request");
        ApplicationHelper.writeMetaTags(html, session);
        ApplicationHelper.writeStyleCss(html, session);
        ApplicationHelper.writeHeadEnd(html, session);
       
        ApplicationHelper.appendHtml(html,"<body class=\"hold-transition login-page\">"
                + "<div class=\"login-box\">");
        ApplicationHelper.appendHtml(html,"<div class=\"login-box-body\">"
                + "    <p class=\"login-box-msg\">"+session.appConfig.getProperty("OrgName")+"</p>");
        // All three parameters are read on every request; when message is absent, only the form is
        // shown and nothing is sent.
        String msg=ApplicationHelper.getStringParam(request,"message");
        String email=ApplicationHelper.getStringParam(request,"email");
        String mobile=ApplicationHelper.getStringParam(request,"mobile");
        if(ApplicationHelper.isPresent(msg)){
           // The submitted email, mobile and message go through escapeHtml, and newlines in the
           // message become br tags, so a two-line message shows as two lines in the HTML body.
           msg="<br/>Client-ID: "+session.getClientId()+"<br/>Company Name: "+session.getCompanyName()+"<br/>Office-Location: "+session.getOfficeLocation()+"/"+ session.getOfficeArea() +"<br/>Dept: "+ session.getDeptName()
                   +"<br/>User-id: "+session.getUserId()+"<br/>Name: "+session.getUserName()+"<br/>Email: "+ApplicationHelper.escapeHtml(email) +"<br/>Mobile: "
                    +ApplicationHelper.escapeHtml(mobile) +"<br/>Designation: "+session.getDesignation()+"<br/>System: "+session.systemName+"-"+session.appTitle
                    +"<br/>Location-area: "+session.locationArea+" - "+session.locationCity+"<br/>IP: "+session.ipAddress
                    +"<br/><br/>Message: "+ApplicationHelper.escapeHtml(msg).replace("\n", "<br/>");
           // i is always 0 when it is passed as the third argument, and the page builder is passed
           // along with it.
           int i=0;
           ApplicationHelper.sendSupportEmail(db,session,i,session.appConfig.getProperty("adminemail"),
                    "Online Support/Enquiry/Request",msg, null, true,false,5, html);
           // The success notice is appended whenever the email call returns without throwing.
           ApplicationHelper.appendHtml(html,"<div class=\"alert alert-success alert-dismissible\">"
                   + "<button aria-hidden=\"true\" data-dismiss=\"alert\" class=\"close\" type=\"button\"><i class=\"fa fa-times\"></i></button>"
                   + "<i class=\"icon fa fa-check\"></i>Your enquiry/request has been received. One of our representatives will reply you soon</div>");
        } 
        
        // The email and mobile inputs are prefilled from the session, not from the values just
        // submitted.
        ApplicationHelper.appendHtml(html,    "    <h3 class='center'>"+ApplicationHelper.translate(session,"Online Support/Request")+"</h3>"
                + "    <form   method=\"post\" >"
                + "<div class=\"form-group has-feedback\">"
                + "   <input  name=\"email\"  type=\"email\" value=\""+session.getEmail()+"\" class=\"form-control\" placeholder=\""+ApplicationHelper.translate(session,"Enter your email address")+"\"  required />"
                + "</div>"
                + "<div class=\"form-group has-feedback\">"
                + "   <input  name=\"mobile\"  value=\""+session.getMobile()+"\" class=\"form-control\" placeholder=\""+ApplicationHelper.translate(session,"Enter your mobile number")+"\"  required />"
                + "</div>"
                + "<div class=\"form-group has-feedback\">"
                + "   <textarea  autofocus name=\"message\"  rows=\"10\"  class=\"form-control\" placeholder=\""
                         +ApplicationHelper.translate(session,"Enter your message/request/enquiry")+"\"  required ></textarea>"
                + "</div>"
                +"<div class=\"row\">"
                    + "<div class=\"col-xs-8\">"
                    + "</div>"
                    + "<div class=\"col-xs-4\">"
                    +"          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">"
                    +ApplicationHelper.translate(session,"Send")+"</button>"
                    + "</div>"
                    
                + "</div>"
                + "    </form>"  
                + "</div>"
                + "");
        ApplicationHelper.appendHtml(html,"</div><!-- /.login-box -->");
        ApplicationHelper.writeJquery(html, session);
        ApplicationHelper.appendHtml(html,"<script type=\"text/javascript\" language=\"JavaScript\"></script>");
        ApplicationHelper.appendPageEnd(html, session);
        
        ApplicationHelper.setHtmlHeaders(response);
        // Any page may be cached for 30 minutes, including one that shows the success notice.
        ApplicationHelper.setCache30Minutes(response);
        ApplicationHelper.printHtml(response.getWriter(), html);
        html=null; 
    }
 
    @Override
    public String getServletInfo() {
        return "login form";
    } 
    
}
