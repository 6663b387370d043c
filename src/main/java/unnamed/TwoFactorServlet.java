/*
 * Runs the second-factor check after sign-in, for app codes (method 3), mailed codes (4) and SMS
 * codes (5). Each request first calls checkAccess. For methods 4 and 5 it then issues and sends a
 * new code when none is pending or a resend is asked for. A POST with proceed checks the submitted
 * token code or, after more than five failures, a recovery phrase. Success records the device,
 * clears user.awaitingTwoFa and redirects, while failure raises the twofa_repeated session
 * counter. That counter also decides which extras the form shows and, past ten, sends the browser
 * to logout.jsp.
 */
package unnamed;

import lombok.SneakyThrows;

import com.warrenstrange.googleauth.GoogleAuthenticator;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "User_2fa", urlPatterns = {"/User_2fa.jsp"})
public class TwoFactorServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection conn, UserSession user) {
        // awaitingTwoFa is off only while checkAccess runs and is switched back on straight after,
        // so the rest of the page treats the user as still waiting until a check passes.
        user.awaitingTwoFa = false;
        ApplicationHelper.checkAccess(request, response, user, conn, 0, false);
        user.awaitingTwoFa = true;
        StringBuilder sbuff = new StringBuilder();
        int twofa_repeated=0;
        HttpSession sesi = request.getSession(true);
        // The failure count survives between requests in the session; a missing attribute means no
        // failures yet.
        Object repeated = sesi.getAttribute("twofa_repeated");
        if (repeated != null) {
            twofa_repeated = (Integer) repeated;
        }else{
            twofa_repeated=0;
        }
        // Checked before any code is sent or compared: at 11 or more failures the page only emits
        // a redirect to logout.jsp, then calls stopProcessing.
        if(twofa_repeated>10){
            ApplicationHelper.appendHtml(sbuff, "<script type=\"text/javascript\"> window.location=\"logout.jsp\"; </script>");
            //cancel so the page is not caught in infinite loop
            sesi.removeAttribute("twofa_repeated");
            ApplicationHelper.setHtmlHeaders(response);
            ApplicationHelper.writeOutput(response.getWriter(), sbuff);
            sbuff=null;
            ApplicationHelper.stopProcessing();
        }

        // shouldresend=1 comes from the Resend link the form offers after a few failures.
        boolean shouldresend= ApplicationHelper.getIntParam(request,"shouldresend")==1;
        // methods 4 (mail) and 5 (sms) need a generated code to be sent
        if(( user.tokenCode==0 || shouldresend) && (user.twofaMethod==4 || user.twofaMethod==5)){
            // The new code replaces the pending one, so an earlier mailed or texted code stops
            // matching. The local failure count is set to 0 for the rest of this request.
            user.tokenCode=ApplicationHelper.generateCode(6);
            twofa_repeated=0;
            if(user.debugOutput) System.out.println("Token Code:"+user.tokenCode);
            if (user.twofaMethod==4) {
                // The saved method is kept so that, in debug mode, the setMethod(5) switch made
                // for sending can be undone once the mail call returns. Outside debug mode
                // setMethod is not called here.
                int restoreMode=user.getSavedMethod();
                if(ApplicationHelper.debugMode && user.getBypassFlag()==0){
                    user.setMethod(5);
                }
                ApplicationHelper.sendMailDefault(conn, user, 0, user.getEmail(), "Access Verification code", "Hello " + user.getName() + ", " + "<br/>Verification code: " + "<b>" + user.tokenCode + "</b>" + " <br/>for access to your " + user.getAccountName() + " account." + "<br/><br/>This code will expire in 20 minutes" + "<br/><br/>If you did not attempt to sign in to your account and yet you received this mail, please change your account password immediately.", null, false, false, null);
                if(ApplicationHelper.debugMode) user.setMethod(restoreMode);//restore method after running debug
            }
            if (user.twofaMethod==5) {
                // The SMS text passes through truncate with bounds 0 and 159 and is sent to the
                // user's mobile number with the SMSSender setting.
                ApplicationHelper.sendSms(user, user.getMobileNumber(), user.getSetting("SMSSender"), ApplicationHelper.truncate("Verification code: " + user.tokenCode + " \nfor access to " + user.getAccountName() + "" + " This code will expire in 20 minutes", 0, 159), false, false, null);
            }
        }

        String entered = ApplicationHelper.getParam(request,"proceed");
        if (ApplicationHelper.isNotBlank(entered)) {
            try {
                boolean proceedtologin = false;
                // After success the default target is home.jsp, with _autoloadm=1 added when the
                // user has auto-load modules; the recovery path replaces it with the 2FA setup
                // page.
                String redirectPage="home.jsp";
                if(!user.getAutoLoadModules().isEmpty()){
                    redirectPage+="?_autoloadm=1";
                }

                // The phrase is read only once more than five failures are recorded, the same
                // point at which the form swaps the code field for the phrase box; otherwise the
                // code path runs.
                if (twofa_repeated>5 && ApplicationHelper.isNotBlank(ApplicationHelper.getParam(request,"recoverycode")))
                {
                    /*when 2fa app or devices is no longer available/accessible - that is twofa_repeated>5, then we are expected to use the  2fa-recovery-code display during the 2fa configuration*/
                    StringBuilder oData = new StringBuilder(ApplicationHelper.normalize(user.twofaMethod + " " + user.twofaSecret).toUpperCase());
                    // oLen stays the original length while each insert shifts later text by one,
                    // so dashes follow the first five characters and then every four. For a
                    // normalized ABCDEFGHIJKL, j takes 4 and 9 and the result is ABCDE-FGHI-JKL,
                    // compared ignoring case.
                    int oLen = oData.length();
                    for (int j = 4; j < oLen; j += 5) {
                        oData.insert(j + 1, "-");
                    }
                    if (!oData.toString().equalsIgnoreCase(ApplicationHelper.getStringParam(request,"recoverycode")) ) {
                        throw new ValidationException("Could not validate the given recovery-phrase!");
                    }
                    proceedtologin = true;
                    //turn off the 2fa method
                    user.twofaMethod=0;user.twofaSecret="";//token secret reset/replaced with empty string
                    user.setWarningMessage("Your 2FA recovery-phrase has been used! You should change/reconfigure your 2FA");
                    redirectPage="User_2faConfig.jsp";
                }else{
                    // A missing or zero code is refused up front, so 0 is never compared with a
                    // stored code.
                    int tokencode= ApplicationHelper.getIntParam(request,"tokencode");
                    if(tokencode==0) throw new ValidationException("Token code was not provided");
                    // Method 3 checks a time-based code against twofaSecret with
                    // GoogleAuthenticator, while methods 4 and 5 compare with the code issued
                    // above. Any other method leaves proceedtologin false, so the POST neither
                    // succeeds nor counts as a failure.
                    switch(user.twofaMethod){
                        case 3:
                            //check code in token
                            GoogleAuthenticator ga2 = new GoogleAuthenticator();
                            if(! ga2.authorize(user.twofaSecret, tokencode)) throw new ValidationException("Could not validate the given token code. Generate and enter another one");
                            proceedtologin=true;
                            break;
                        case 4:
                        case 5:
                            if(user.tokenCode!=tokencode) throw new ValidationException("Given token code is invalid");
                            user.tokenCode=0;//reset token code to avoid reuse
                            proceedtologin=true;
                            break;
                    }
                }


                if (proceedtologin) {
                    // Saves the remote address and the device id and agent, joined by a hyphen,
                    // for this user; backslashes and single quotes in the device text are doubled
                    // before it goes into the SQL literal.
                    conn.execute("update `users_pw` set `last_ip`='"+request.getRemoteAddr()+"',`last_deviceid`='"+(user.deviceId +"-"+user.deviceAgent).replace("\\", "\\\\").replace("'", "''") +"' where `UID`=" + user.getUserId());
                    user.awaitingTwoFa=false;//lets the user past the 2fa page
                    ApplicationHelper.appendHtml(sbuff, "<script type=\"text/javascript\"> window.location=\"" + redirectPage + "\"; </script>");
                    //cancel so the page is not caught in infinite loop
                    sesi.removeAttribute("twofa_repeated");
                }
            } catch (Exception e) {
                // Each failure adds one to the count and writes it back. At three the Resend link
                // appears for methods 4 and 5, at four the admin callout, and at six the recovery
                // box; past ten the next request goes to logout.
                user.addErrorMessage(e.getMessage());
                if (twofa_repeated > 0) twofa_repeated+=1;
                else twofa_repeated=1;
                sesi.setAttribute("twofa_repeated", twofa_repeated);
            }

        }

        // After a successful check the buffer holds only the redirect script, so the form is built
        // only while the user still waits.
        if(user.awaitingTwoFa) {
            ApplicationHelper.writeHtmlStart(sbuff, user);
            ApplicationHelper.writeTitle(sbuff, user, "Second Factor Verfication");
            ApplicationHelper.writeMetaTags(sbuff, user);
            ApplicationHelper.writeStyleCss(sbuff, user);
           ApplicationHelper.writeHeadEnd(sbuff, user);
            ApplicationHelper.appendHtml(sbuff, "<body class=\"hold-transition login-page\"><div class=\"login-box\">");
            ApplicationHelper.writeBodyHeader(sbuff, user);

            ApplicationHelper.appendHtml(sbuff, "<div class=\"login-box-body\">" +
                    "    <p class=\"login-box-msg\">" + user.orgProperties.getProperty("OrgName") + "</p>");


            ApplicationHelper.appendHtml(sbuff, "    <div class='center'>"+user.getSecondFactorHint()+"</div>" +
                    "    <form  action=\"User_2fa.jsp\" method=\"post\" autocomplete=\"off\" >"+
                    "<input type=\"hidden\" name=\"proceed\" value=\"1\" >");

            // Uses the same threshold as the recovery check above, so the box shown here is the
            // one that check reads.
            if(twofa_repeated>5){
                //when 2fa app or devices is no longer available/accessible - that is twofa_repeated>5, then we are expected to use the  2fa-recovery-code display during the 2fa configuration
                ApplicationHelper.appendHtml(sbuff, "<p>It seems you cannot access your authentication device or generate a valid token.<br/> Enter your RECOVERY PHRASE </p>"+
                        "<div class=\"form-group\">"+
                        "<textarea  autofocus name=\"" + "recoverycode"+ "\"   class=\"form-control\" placeholder=\"Enter recovery phrase here\"  required autocomplete=\"off\" maxlength=\"60\">" +"</textarea>"+
                        "</div>");
            }else{
                ApplicationHelper.appendHtml(sbuff,"<p>");
                switch (user.twofaMethod){
                    case 3: ApplicationHelper.appendHtml(sbuff, ApplicationHelper.translate(user,"Enter the code generated by your Authentication-App"));break;
                    case 4:ApplicationHelper.appendHtml(sbuff, ApplicationHelper.translate(user,"Enter the code sent to your email address"));break;
                    case 5:ApplicationHelper.appendHtml(sbuff, ApplicationHelper.translate(user,"Enter the code sent to your mobile number"));break;
                }
                ApplicationHelper.appendHtml(sbuff,"</p>");
                // The number field's bounds only constrain the browser; the submitted value is
                // read again with getIntParam above.
                ApplicationHelper.appendHtml(sbuff,"<div class=\"form-group has-feedback\">"+
                        "<input  autofocus name=\"" + "tokencode"+ "\"   class=\"form-control\"   required max=\"999999\" autocomplete=\"off\" type=\"number\" min=\"0\" step=\"1\" pattern=\"[0-9]+\">"+
                        "<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>"+
                        "</div>");
            }
            ApplicationHelper.appendHtml(sbuff,
                    "<div class=\"row\">" +
                        "<div class=\"col-xs-8\">"
            );
            // The resend link appears only for counts 3 to 5 and only for the mailed and texted
            // methods, the ones that get an issued code.
            if(twofa_repeated>2 && twofa_repeated<6) {
                if(user.twofaMethod==4 || user.twofaMethod==5) {
                    ApplicationHelper.appendHtml(sbuff, "<a href='?shouldresend=1'>" + ApplicationHelper.translate(user, "Resend new Code?") + "</a>");
                }
            }
            ApplicationHelper.appendHtml(sbuff,
                        "</div>" +
                        "<div class=\"col-xs-4\">" +
                        "          <button id=\"submitbuton\"  type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">" + ApplicationHelper.translate(user, "Proceed") + "</button>" +
                        "</div>" +
                    "</div>");

            if (twofa_repeated > 3) {
                ApplicationHelper.appendHtml(sbuff, "<br/><div class='callout callout-info'>" + ApplicationHelper.translate(user, "If you cannot access your second factor authentication device/medium or recovery-phrase; then contact your system-admin to reset your password and 2fa.") + "</div>");
            }

                    ApplicationHelper.appendHtml(sbuff, "    </form></div>");

            ApplicationHelper.appendHtml(sbuff,"</div><!-- /.login-box -->");
            ApplicationHelper.appendPageEnd(sbuff, user);
        }

        // Whatever the buffer holds, the redirect script or the full form, is sent with no-cache
        // headers.
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        ApplicationHelper.writeOutput(response.getWriter(), sbuff);
        sbuff = null;
    }



    @Override
    public String getServletInfo() {
        return "User_2fa form";
    } // end getServletInfo

}
