/*
 * Builds the sign-in page as one HTML string in a StringBuilder and writes it to the response in a
 * single call at the end. ApplicationHelper writers add the head, body, footer and page end in a
 * fixed order, and this code adds the login form between them. Which fields appear depends on
 * request parameters (sil, debugmode, sfp), on the _OID setting, on the session's loginrepeated
 * attribute and on the server port. A trailing script passes field names and settings to the
 * client scripts and registers a service worker, or falls back to an AppCache iframe.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

@WebServlet(name = "Login", urlPatterns = {"", "/index", "/index.jsp", "/login", "/login.jsp"})
public class LoginServlet extends ApplicationServlet {

    // Renders the whole page for every request mapped to this servlet and never reads submitted
    // credentials itself. HTTP headers are set only after the buffer is complete, so nothing is
    // sent to the client before the final write.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {
        StringBuilder h = new StringBuilder();
        // A missing Cpage becomes an empty string so that the hidden Cpage input further down
        // never prints the text "null".
        String cPage = ApplicationHelper.cleanPage(ApplicationHelper.getParam(request, "Cpage"));
        if (cPage == null) {
            cPage = "";
        }
        // These three names are used both as form field names and ids and as JavaScript globals in
        // the closing script block, so renaming one here keeps the markup and login.js in step.
        String ID = "ID";
        String Password = "Password";
        String Password1 = "Password1";

        String loginform = "loginform";
        // Both stay empty: l_name goes to writeExtraFields and FORMDATA becomes the value of the
        // hidden formdata input.
        String l_name = "";
        String FORMDATA = "";

        // Head content is written in a fixed order: document start, title from the OrgName
        // setting, meta tags, styles, the pmtab.js script, then the end of the head.
        ApplicationHelper.writeDocumentStart(h, user);
        ApplicationHelper.writeAppTitle(h, user, user.settings.getProperty("OrgName"));
        ApplicationHelper.writeMetaTags(h, user);

        ApplicationHelper.writeStyles(h, user);
        ApplicationHelper.appendHtml(h, "<script> ");
        ApplicationHelper.appendScript(h, "res/js/pmtab.js", true, user.scriptVersion);
        ApplicationHelper.appendHtml(h, "</script>");
        ApplicationHelper.writeHeadEnd(h, user);
        // Opens the body and the login box. The responsetarget div holds a notice only when the
        // request arrived on port 8443; the notice links to the same server name with no port, and
        // on any other port an empty string is appended.
        ApplicationHelper.appendHtml(h, new StringBuilder()
                .append("<body class=\"hold-transition login-page\">")
                .append("<div class=\"login-box\">")
                .append("<noscript class=\"alert alert-error \">").append(ApplicationHelper.translate(user, "Please enable JAVASCRIPT ")).append("</noscript>")
                .append("<div id=\"responsetarget\" >")
                .append((request.getServerPort() == 8443) ? new StringBuilder()
                        .append("<div class=\"alert alert-warning\">Please remove <span style='color:red'>:8443</span> from your accessURL. <br/>")
                        .append("<b>https://").append(request.getServerName()).append("<span style='color:red'>:8443</span></b> should be changed to <b>https://").append(request.getServerName()).append("</b>")
                        .append("<br/>Urls having <span style='color:red'>:8443</span> are no longer supported")
                        .append("<h3 class='center'><a href=\"https://").append(request.getServerName()).append("\">GO TO https://").append(request.getServerName()).append("</a></h3>")
                        .append("</div>").toString() : "")
                .toString());

        // The warning alert goes inside responsetarget, before that div is closed.
        ApplicationHelper.appendWarningAlert(h, user);
        ApplicationHelper.appendHtml(h, "</div>");

        // On port 8443 the form is left out entirely, so the link in the notice is the only way on
        // from that page.
        if (request.getServerPort() != 8443) {
            // The hidden inputs here are sent empty, apart from relogin_geoid, smallscreen (set to
            // 0), formdata and Cpage. The hidden IgnoreSession input is added only when the sil
            // parameter is set.
            ApplicationHelper.appendHtml(h, new StringBuilder()
                    .append("<div class=\"login-box-body\">")
                    .append("    <p class=\"login-box-msg\">").append(user.settings.getProperty("OrgName")).append("</p>")
                    .append("    <form ")
                    .append("id=\"").append(loginform).append("\"")
                    .append(" class=\"\" method=\"post\" name=\"").append(loginform).append("\" onsubmit=\"return valid()\" ").append(ApplicationHelper.validationAttrs()).append(">")
                    .append("<input  name=\"relogin_geoid\" id=\"relogin_geoid\" type=\"hidden\" value=\"").append(user.geoId).append("\" />")
                    .append("<input id=\"locip\"  name=\"locip\" type=\"hidden\"  value=\"\"/>")
                    .append("<input id=\"cityregionip\"  name=\"cityregionip\" type=\"hidden\"  value=\"\"/>")
                    .append("<input id=\"ispip\"  name=\"ispip\" type=\"hidden\"  value=\"\"/>")
                    .append(ApplicationHelper.isSet(ApplicationHelper.getRequestParam(request, "sil")) ? "<input id=\"ignoresession\"  name=\"IgnoreSession\" type=\"hidden\"  value=\"\"/>" : "")
                    .append("<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\"\"/>")
                    .append("<input id=\"dname\"  name=\"dname\" type=\"hidden\"  value=\"\"/>")
                    .append("<input id=\"mc\"  name=\"mc\" type=\"hidden\"  value=\"\"/>")
                    .append("<input  name=\"formdata\" type=\"hidden\"  value=\"").append(FORMDATA).append("\"/>")
                    .append("<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"0\"/>")
                    .append("<input name=\"Cpage\" type=\"hidden\" value=\"").append(cPage).append("\"/>")
                    .toString());
            ApplicationHelper.writeExtraFields(h, l_name, user);

            // Any non-empty debugmode request parameter is carried into the form as a hidden value
            // of 1, so it is posted along with the login.
            if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "debugmode"))) {
                ApplicationHelper.appendHtml(h, "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />");
            }
            // When sil has a value, a visible checkbox lets the user choose whether to drop the
            // session that is already signed in.
            if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "sil"))) {
                ApplicationHelper.appendHtml(h, new StringBuilder()
                        .append("<div class=\"form-group has-feedback form-control shouldhidelogin\">")
                        .append("<div class=\"col-xs-2 shouldhidelogin\">")
                        .append("<input id=\"ignoresession\" name=\"IgnoreSession\" value=\"1\" cbig=\"1\" type=\"checkbox\"  />")
                        .append("</div><label class=\"col-xs-10\">").append(ApplicationHelper.translate(user, "Delete the signed-in session")).append("</label>")
                        .append("</div>")
                        .toString());
            }
            // A required, visible Org-ID field is shown only when the app runs as web and no _OID
            // is configured, so its value starts empty. In every other case the configured _OID is
            // carried in a hidden field.
            if (ApplicationHelper.isWeb && user.settings.getProperty("_OID").isEmpty()) {
                ApplicationHelper.appendHtml(h, new StringBuilder()
                        .append("<div class=\"form-group has-feedback\">")
                        .append("<input name=\"_OID\" id=\"_OID\" value=\"").append(user.settings.getProperty("_OID")).append("\" type=\"text\"  class=\"form-control\" placeholder=\"Org-ID\" title=\"").append(ApplicationHelper.translate(user, "Enter Your Organization ID")).append("\" required>")
                        .append("<span class=\"glyphicon glyphicon-king form-control-feedback\"></span>")
                        .append("</div>")
                        .toString());
            } else {
                ApplicationHelper.appendHtml(h, "<input name=\"_OID\" type=\"hidden\" id=\"_OID\"  value=\"" + user.settings.getProperty("_OID") + "\"/>");
            }

            // The visible password field (Password1) has an id but no name attribute, so the
            // browser does not submit it. Only the hidden field named Password is posted.
            ApplicationHelper.appendHtml(h, new StringBuilder()
                    .append("<div class=\"form-group has-feedback shouldhidelogin\">")
                    .append("<input  autofocus name=\"").append(ID).append("\" id=\"").append(ID).append("\" type=\"text\"  class=\"form-control\" placeholder=\"").append(ApplicationHelper.translate(user, "User-ID")).append(" e.g 1\" title=\"").append(ApplicationHelper.translate(user, "Enter Your User ID")).append("\" required ").append(ApplicationHelper.validationAttrs()).append(">")
                    .append("<span class=\"glyphicon glyphicon-user form-control-feedback\"></span>")
                    .append("</div>")
                    .append("<div class=\"form-group has-feedback shouldhidelogin\">")
                    .append("<input  id=\"").append(Password1).append("\" type=\"password\" class=\"form-control\" placeholder=\"").append(ApplicationHelper.translate(user, "Password")).append(" e.g admin\" title=\"").append(ApplicationHelper.translate(user, "Enter Your Password")).append("\"  required ").append(ApplicationHelper.validationAttrs()).append(">")
                    .append("<input name=\"").append(Password).append("\" id=\"").append(Password).append("\" type=\"password\" class=\"hide\"  style=\"display:none;\">")
                    .append("<span class=\"glyphicon glyphicon-lock form-control-feedback\"></span>")
                    .append("</div>")
                    .toString());

            // Passing true creates a session when none exists, so the attribute lookup below
            // always has a session to read from.
            HttpSession session = request.getSession(true);
            if (session.getAttribute("loginrepeated") != null) {
                // A captcha image and input are added only when loginAttempts returns more than 2
                // for the stored value. For example, 3 adds the captcha and 2 does not.
                if (ApplicationHelper.loginAttempts(session.getAttribute("loginrepeated").toString()) > 2) {
                    ApplicationHelper.appendHtml(h, new StringBuilder()
                            .append("<div class=\"form-group text-center \"><img src='captcha.jsp' /></div>")
                            .append("<div class=\"form-group has-feedback\">")
                            .append("          <input name=\"CAPTCHA\"   id=\"catpcha\" type=\"text\" class=\"form-control\" placeholder=\"").append(ApplicationHelper.translate(user, "Enter the code displayed above")).append("\" title=\"").append(ApplicationHelper.translate(user, "Enter Codes Displayed by the image")).append("\" required ").append(ApplicationHelper.validationAttrs()).append(">")
                            .append("<span class=\"glyphicon glyphicon-sunglasses form-control-feedback\"></span>")
                            .append("</div>")
                            .toString());
                }
            }

            ApplicationHelper.appendHtml(h, "<div class=\"row\"><div class=\"col-xs-8 \">");
            // The sfp value is URL-encoded before it goes into the reset link. For example, "a b"
            // becomes "a+b".
            if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "sfp"))) {
                ApplicationHelper.appendHtml(h, "<a href='ResetUserOnePassword.jsp?sfp=" + encodeQueryValue(String.valueOf(ApplicationHelper.getRequestParam(request, "sfp"))) + "'>" + ApplicationHelper.translate(user, "Forgot Password?") + "</a>");
            }
            // The submit button starts hidden with display:none. This block closes the form and
            // the login-box-body div.
            ApplicationHelper.appendHtml(h, new StringBuilder()
                    .append("</div><!-- /.col --><div class=\"col-xs-4 shouldhidelogin\">")
                    .append("          <button id=\"submitbuton\" style=\"display:none;\" type=\"submit\" class=\"btn btn-primary btn-block btn-flat\">").append(ApplicationHelper.translate(user, "Sign-In")).append("<i class='glyphicon glyphicon-log-in'></i></button>")
                    .append("</div>")
                    .append("<!-- /.col -->")
                    .append("</div>")
                    .append("    </form>")
                    .append("   \n")
                    .append("   \n")
                    .append("</div>")
                    .append("<!-- /.login-box-body -->")
                    .toString());
        }
        // The product line below the form is written whether or not the form was shown.
        ApplicationHelper.appendHtml(h, new StringBuilder()
                .append("<p class=\"text-center shouldhidelogin\"><b>").append(user.companyName).append("</b> ").append(user.appVersion).append(".").append(user.appDescription).append("</p>")
                .append("")
                .toString());

        // languageCodes and languageLabels are read as parallel arrays by the same index. The
        // option matching user.language (case ignored) is preselected, and choosing another stores
        // it in the __lang cookie for 365 days.
        if (ApplicationHelper.showLanguageSelector) {
            ApplicationHelper.appendHtml(h, "<p class=\"text-center shouldhidelogin\">Language: <select onchange=\"setCookie('__lang',this.value,365)\"> ");
            for (int i = 0; i < ApplicationHelper.languageCodes.length; i++) {
                ApplicationHelper.appendHtml(h, "<option value=\"" + ApplicationHelper.languageCodes[i] + "\" " + (user.language.equalsIgnoreCase(ApplicationHelper.languageCodes[i]) ? "selected" : "") + ">" + ApplicationHelper.languageLabels[i] + "</option>");
            }
            ApplicationHelper.appendHtml(h, "</select></p>");
        }
        // Closes the login-box div opened with the body, on both port paths.
        ApplicationHelper.appendHtml(h, "</div><!-- /.login-box -->");
        ApplicationHelper.writeFooterEnd(h, user);
        // Exposes the field names and app values as page globals before login.js loads
        // asynchronously, with user.cacheVersion appended to its path as is. The second script tag
        // opened here is closed by the next block.
        ApplicationHelper.appendHtml(h, new StringBuilder()
                .append("<script type=\"text/javascript\" language=\"JavaScript\">var ID=\"").append(ID).append("\";\n")
                .append("var Password=\"").append(Password).append("\";\n")
                .append("var Password1=\"").append(Password1).append("\";")
                .append("var loginform=\"").append(loginform).append("\";")
                .append("</script>")
                .append("<script src=\"res/js/fprint_1_5_1.js\"></script>")
                .append("<script async src=\"res/js/login.js").append(user.cacheVersion).append("\"></script>")
                .append("<script type=\"text/javascript\" language=\"JavaScript\">")
                .append("var $isweb=").append(ApplicationHelper.isWeb).append(";\n")
                .append("var isLocalhost=").append(ApplicationHelper.isLocalhost).append(";\n")
                .append(" var ApplicationID=").append(user.appId).append(";\n")
                .append(" var ApplicationVersion=").append(user.appVersion).append(";\n")
                .append("var usingAppClient=").append((user.usingAppClient ? 1 : 0)).append(";\n")
                .append("  var pU = {};\n")
                .append("")
                .toString());

        //PWA sw; Firefox before 67 falls back to AppCache
        int isForward = 1;

        // isForward becomes 0 only for Firefox below version 67. For example, 66.5 gives 0, while
        // 67 keeps 1.
        if (user.browserName.equalsIgnoreCase("Firefox")) {
            if (user.browserVersion < 67f) {
                isForward = 0;
            }
        }
        // With isForward set to 1, the script registers /login_sw.js when serviceWorker exists and
        // otherwise tries AppCache through a hidden iframe. With 0, only the AppCache branch is
        // emitted. This block closes the script tag left open above.
        ApplicationHelper.appendHtml(h, new StringBuilder()
                .append((isForward != 0 ? "if('serviceWorker' in navigator) {\n"
                        + "  navigator.serviceWorker\n"
                        + "           .register('/login_sw.js')\n"
                        + "           .then(function(registration) {  });\n"
                        + "}\n"
                        + "else " : "")
                        + "if('applicationCache' in window) \n"
                        + " {\n"
                        + "    var iframe = document.createElement('iframe');\n"
                        + "    iframe.style.display = 'none';\n"
                        + "    iframe.src = '" + ("appcache.html") + "'\n"
                        + "    document.body.appendChild(iframe);\n"
                        + "    console.log('Iframe loaded for AppCache management');\n"
                        + "  }\n")
                .append("</script>")
                .toString());

        
        ApplicationHelper.writeFooterScripts(h, user);
        ApplicationHelper.writePageEnd(h, user);

        // HTML headers are always set. Cache headers, with the three numbers passed exactly as
        // given, are added only when the request has a query string.
        ApplicationHelper.setHtmlHeaders(response);
        if (ApplicationHelper.isSet(request.getQueryString())) {
            ApplicationHelper.setCacheHeaders(response, 5, 24, 60);
        }
        // The whole page reaches the response writer in this one call.
        ApplicationHelper.writeOutput(response.getWriter(), h);
        user = null;
    }

    @Override
    public String getServletInfo() {
        return "login form";
    }

    // Percent-encodes a value for use in a query string. UTF-8 is a charset every Java platform
    // must support, so the empty-string fallback is not expected to run.
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

}
