/*
 * Serves a two-step password reset for the account with user id 1, and only while
 * ApplicationHelper.debugMode is on. A POST with proceed checks a captcha held in the session. It
 * then compares the submitted email, mobile number and contact name with the organisation
 * properties. On a match it stores a generated code in user.tokenCode, mails it and switches to
 * the code form. A POST with verify compares the submitted code with user.tokenCode and, on a
 * match, writes a random password to users_pw and shows it. The verifyCode and proceed flags, set
 * by these steps, decide which forms the page renders. The session also carries the count of wrong
 * codes.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import cn.apiclub.captcha.Captcha;

/**
 * Both the servlet path and the .jsp path reach the same renderPage.
 */
@WebServlet(name = "ResetUserOnePassword", urlPatterns = {"/ResetUserOnePassword", "/ResetUserOnePassword.jsp"})
public class ResetPasswordServlet2 extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection conn, UserSession user) {
        // Holds the whole page; the same buffer is also passed to sendMail in the request step,
        // before any page markup has been appended to it.
        StringBuilder sbuff = new StringBuilder();
        // All work, including writing the response, sits inside this check, so with debugMode off
        // the method writes nothing to the response.
        if (ApplicationHelper.debugMode) {
            // verifyCode selects the code form and proceed selects the request form, so with no
            // step run only the request form shows. A refused code sets verifyCode and leaves
            // proceed, so both forms show. An accepted code clears proceed, leaving only the alert
            // with the new password. A sent code shows only the code form, and a refused request
            // leaves only the request form.
            boolean verifyCode=false,proceed=true;

            // only the account with UID 1 can be reset from this page
            if (ApplicationHelper.isNotBlank(ApplicationHelper.getParam(request,"verify")) &&  user.getUserId() == 1) {
                try {
                    int code=ApplicationHelper.getIntParam(request,"code");
                    // A value of 0 from getIntParam counts as no code; because 0 is refused here,
                    // a tokenCode reset to 0 can never be matched.
                    if(code==0) throw new ValidationException("Token code was not provided");
                    if(user.tokenCode!=code) {
                        // after 5 wrong codes the mailed code no longer works; a new one must be requested
                        HttpSession sesi = request.getSession(true);
                        // The count lives in the session and grows by one per mismatch, starting
                        // at 1 when the attribute is absent. The fifth wrong code gives 5 and
                        // clears tokenCode, and every later attempt then fails the comparison
                        // above.
                        int tries = sesi.getAttribute("resetCodeTries") instanceof Integer ? (Integer) sesi.getAttribute("resetCodeTries") + 1 : 1;
                        sesi.setAttribute("resetCodeTries", tries);
                        if (tries >= 5) user.tokenCode = 0;
                        throw new ValidationException("Given token code is invalid");
                    }
                    /*if all submitted info matched what was provided when setting up the account, then reset the password now*/
                    // a new random password, shown only to the user that gave the mailed code (the login reads sha2(sha1(sha1(password)) + Sa))
                    String newPassword = ApplicationHelper.randomString(10);
                    // Stores the salt 'default' in Sa and, in Password, SHA-256 of
                    // sha1(sha1(password)) followed by that salt, with the new password supplied
                    // for the single placeholder. The same update clears twofa and twofa_token and
                    // stamps LastChanged with the database's UTC time, always for UID 1.
                    conn.executeUpdate("update `users_pw` set  `Sa` ='default',`Password`=sha2(concat(sha1(sha1(?)),'default'),256) ,`LastChanged`=UTC_TIMESTAMP() ,`twofa`=0 ,`twofa_token`=NULL where `UID`=1", newPassword);
                    // Cleared so the same mailed code cannot reset the password a second time.
                    user.tokenCode=0;
                    // The new password goes into the info message as markup, so it reaches the
                    // page through appendAlerts further down.
                    user.setInfoMessage( "Password is now set to <em><b>" + newPassword + "</b></em><br/><a href='/login.jsp'>GO TO LOGIN PAGE</a>");
                    proceed=false;
                } catch (Exception e) {
                    if(user.debugOutput) System.out.println(e.getMessage());
                    user.setErrorMessage(e.getMessage());
                    verifyCode=true;
                }
            }

            if (ApplicationHelper.isNotBlank(ApplicationHelper.getParam(request,"proceed")) &&  user.getUserId() == 1) {
                try {
                    // simpleCaptcha is read from the session as a Captcha, and the typed answer is
                    // checked with its isCorrect method.
                    HttpSession sesi = request.getSession(true);
                    String le = ApplicationHelper.getParam(request, "CAPTCHA");
                    if (!ApplicationHelper.isNotBlank(le)) {
                        // The stored captcha is removed on every outcome, whether blank, wrong or
                        // correct, so one image answers at most one submission.
                        sesi.removeAttribute("simpleCaptcha");
                        throw new ValidationException(ApplicationHelper.translate(user, "please enter the codes specified by the image in the box below it"));
                    }
                    if (!(sesi.getAttribute("simpleCaptcha") instanceof Captcha) || !((Captcha) sesi.getAttribute("simpleCaptcha")).isCorrect(le)) {
                        sesi.removeAttribute("simpleCaptcha");
                        throw new ValidationException(ApplicationHelper.translate(user, "Wrong security code! You may try again"));
                    }
                    sesi.removeAttribute("simpleCaptcha");
                    String contactemail = ApplicationHelper.getStringParam(request, "contactemail");
                    String contactmobile = ApplicationHelper.getStringParam(request, "contactmobile");
                    String contactname = ApplicationHelper.getStringParam(request, "contactname");

                    // All three fields must be non-blank before any of them is compared with the
                    // records.
                    if (ApplicationHelper.isBlank(contactname) || ApplicationHelper.isBlank(contactmobile) || ApplicationHelper.isBlank(contactemail)) {
                        throw new ValidationException(ApplicationHelper.translate(user, "Please fill the form completely"));
                    }
                    // The email must equal OrgEmail apart from letter case. The mobile number and
                    // contact name only need StringSimilarity scores of at least 0.8 and 0.7, so a
                    // mobile score of 0.79 rejects the request.
                    if (!contactemail.equalsIgnoreCase(user.orgProperties.getProperty("OrgEmail"))) {
                        throw new ValidationException(ApplicationHelper.translate(user, "Provided Email is different from that in our records "));
                    }
                    double similar = StringSimilarity.similarity(contactmobile, user.orgProperties.getProperty("OrgMobileNumber"));
                    if (similar < 0.8) {
                        throw new ValidationException(ApplicationHelper.translate(user, "Provided MobileNumber is different from that in our records "));
                    }
                    similar = StringSimilarity.similarity(contactname, user.orgProperties.getProperty("OrgContactName"));
                    if (similar < 0.7) {
                        throw new ValidationException(ApplicationHelper.translate(user, "Provided Contact Name is different from that in our records "));
                    }


                    // A fresh code replaces any earlier one in the user session, and removing
                    // resetCodeTries gives it a full five wrong attempts before it is cleared.
                    user.tokenCode = ApplicationHelper.generateCode(8);
                    sesi.removeAttribute("resetCodeTries");
                    String mailbody = "Hello " + contactname + ", " + "<br/>Verification code: " + "<b>" + user.tokenCode + "</b>" + " <br/>to reset the password of your " + user.orgProperties.getProperty("OrgName") + " portal-account." + "<br/><br/>This code will expire in 20 minutes";
                    if (user.debugOutput) System.out.println(mailbody);
                    int mailtransmode=0;
                    // The mail goes to the submitted address, which the check above has already
                    // tied to OrgEmail.
                    ApplicationHelper.sendMail(conn, user, 0, contactemail, "Password Reset Request from portal.example", mailbody, null, false, false,5,sbuff);

                    // If sendMail throws, these lines are skipped and the request form stays up
                    // with the error.
                    verifyCode = true;
                    proceed = false;
                    user.setInfoMessage( "A verification code was sent to your email address. Enter the code in here to reset your password");

                } catch (Exception e) {
                    if(user.debugOutput) System.out.println(e.getMessage());
                    user.setErrorMessage(e.getMessage());
                }
            }
            // Page assembly starts only after both steps, so the alerts they set are rendered in
            // this same response.
            ApplicationHelper.writeHtmlStart(sbuff, user);
            ApplicationHelper.writeTitle(sbuff, user, "Password Reset Request");
            ApplicationHelper.writeMetaTags(sbuff, user);
            ApplicationHelper.writeStyleCss(sbuff, user);
            ApplicationHelper.writeHeadEnd(sbuff, user);
            ApplicationHelper.appendHtml(sbuff, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");
            ApplicationHelper.writeBodyStart(sbuff, user);
            ApplicationHelper.appendHtml(sbuff, "<div class=\"login-box-body\">");
            // the outcome of the step: a refused code or form, the code sent, the new password
            StringBuilder alerts = new StringBuilder();
            ApplicationHelper.appendAlerts(alerts, user);
            ApplicationHelper.appendHtml(sbuff, alerts.toString());

            // Other users get only an instruction to contact an administrator, in line with the
            // UID 1 guard on both steps.
            if (user.getUserId() == 1) {
                if(verifyCode){
                    // The hidden verify field routes the next POST to the code check at the top of
                    // the method.
                    ApplicationHelper.appendHtml(sbuff, "    <h3 class='center'>" + ApplicationHelper.translate(user, "Password Reset Verification") + "</h3>" + "    <form   method=\"post\" >" + "<input type=\"hidden\" name=\"verify\" value=\"1\" >" + "<p>" + ApplicationHelper.translate(user, "Provide verification code that was sent to your email address") + "</p>" +
                            "<div class=\"form-group has-feedback\">" +
                            "<input   name=\"" + "code" + "\"   class=\"form-control\" placeholder=\"" + ApplicationHelper.translate(user, "Verification Code") + "\"  required >" +
                            "<span class=\"glyphicon form-control-feedback\"></span>" +
                            "</div>" +
                            "<div class=\"row\">" +
                            "<div class=\"col-xs-8\">" +
                            "</div>" +
                            "<div class=\"col-xs-4\">" +
                            "          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + ApplicationHelper.translate(user, "Proceed") + "</button>" +
                            "</div>" +
                            "</div>" +
                            "    </form>");
                }

                if(proceed) {
                    // The hidden proceed field routes the next POST to the request step; the
                    // captcha.jsp image and the CAPTCHA field carry the answer checked against
                    // simpleCaptcha.
                    ApplicationHelper.appendHtml(sbuff, "    <h3 class='center'>" + ApplicationHelper.translate(user, "Password Reset Request") + "</h3>" + "    <form   method=\"post\" >" + "<input type=\"hidden\" name=\"proceed\" value=\"1\" >" + "<p>" + ApplicationHelper.translate(user, "Provide accurately the information requested below as was given when the account was setup. ") + "<br/>" + ApplicationHelper.translate(user, "Your account password will be reset after verification of the info provided") + "</p>" +
                            "<div class=\"form-group has-feedback\">" +
                            "<input   name=\"" + "contactemail" + "\" type=\"email\"  class=\"form-control\" placeholder=\"" + ApplicationHelper.translate(user, "Email Address") + "\"  required >" +
                            "<span class=\"glyphicon form-control-feedback\"></span>" +
                            "</div>" +
                            "<div class=\"form-group has-feedback\">" +
                            "<input   name=\"" + "contactmobile" + "\"  type=\"text\"  class=\"form-control\" placeholder=\"" + ApplicationHelper.translate(user, "Mobile Number") + "\"  required >" +
                            "<span class=\"glyphicon form-control-feedback\"></span>" +
                            "</div>" +
                            "<div class=\"form-group has-feedback\">" +
                            "<input   name=\"" + "contactname" + "\"  type=\"text\"  class=\"form-control\" placeholder=\"" + ApplicationHelper.translate(user, "Contact Name") + "\"  required >" +
                            "<span class=\"glyphicon  form-control-feedback\"></span>" +
                            "</div>" +
                            "<div class=\"form-group text-center\">" +
                            "<img src='captcha.jsp' />" +
                            "</div>" +
                            "<div class=\"form-group has-feedback\">" +
                            "          <input name=\"" + "CAPTCHA" + "\"   id=\"catpcha\" type=\"text\" class=\"form-control\" placeholder=\"" + ApplicationHelper.translate(user, "Enter the code displayed above") + "\" title=\"" + ApplicationHelper.translate(user, "Enter Codes Displayed by the image") + "\" required " + ApplicationHelper.getInputAttributes() + ">" +
                            "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>" +
                            "</div>" +
                            "<div class=\"row\">" +
                            "<div class=\"col-xs-8\">" +
                            "</div>" +
                            "<div class=\"col-xs-4\">" +
                            "          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + ApplicationHelper.translate(user, "Proceed") + "</button>" +
                            "</div>" +
                            "</div>" +
                            "    </form>");
                }
                ApplicationHelper.appendHtml(sbuff, "</div>");
            } else {
                ApplicationHelper.appendHtml(sbuff, "<div class='callout callout-info'> Contact your system-admin or any other admin-user that has privilege to reset user-password. <br/>" + ApplicationHelper.translate(user, "So that he/she can reset your password.") + "</div>");
            }
            ApplicationHelper.appendHtml(sbuff, "</div><!-- /.login-box -->");

            ApplicationHelper.writeJquery(sbuff, user);
            ApplicationHelper.appendHtml(sbuff, "<script type=\"text/javascript\" language=\"JavaScript\"></script>");

            ApplicationHelper.appendPageEnd(sbuff, user);

            // Headers are set just before the buffer is written out, so nothing reaches the
            // response until the whole page is built.
            ApplicationHelper.setHtmlHeaders(response);
            ApplicationHelper.setNoCacheHeaders(response);
            ApplicationHelper.writeOutput(response.getWriter(), sbuff);
            sbuff = null;
        }
    }



    @Override
    public String getServletInfo() {
        return "login form";
    } // end getServletInfo

}
