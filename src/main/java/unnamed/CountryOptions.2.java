package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryOptions extends CountryFieldBase{

    public static void appendHeader(StringBuilder ot, UserSession y) {
        appendHtml(ot, "<header class=\"main-header\">"
                + "    <a  class=\"logo\"><span class=\"logo-mini\"><img id=\"companylogo1\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID=" + y.getLogoResourceId() + "\" alt=\"" + htmlText(y.getCompanyName()) + "\"> </span><span class=\"logo-lg\"><img id=\"companylogo2\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID=" + y.getLogoResourceId() + "\" alt=\"" + htmlText(y.getCompanyName()) + "\"> </span>"
                + "    </a>"
                + "    <nav class=\"navbar navbar--top\" role=\"navigation\">"
                + "<a  class=\"sidebar-toggle\" data-toggle=\"offcanvas\" role=\"button\">"
                + "<span class=\"sr-only\">" + localizeCaption(y, "Toggle navigation") + "</span>"
                + "</a>"
                + "    <a  class=\"logo2\"><span class=\"logo-mini\"><img id=\"companylogo3\" class=\"companylogo1\" src=\"getClientRes?ch=1&ID=" + y.getLogoResourceId() + "\" alt=\"" + htmlText(y.getCompanyName()) + "\"> </span>"
                + "    </a>"
                + "<div class=\"navbar-custom-menu\">"
                + "<ul class=\"nav navbar-nav\">"
                + ((!y.hasPermission(33)) ? "" : (
                "<li class=\"dropdown other-menu\"><a  class=\"\" onclick=\"pU.printSDI()\" title=\"" + localizeCaption(y, "Print") + "\">"
                + "<i class=\"fa fa-print\"></i>"
                + "</a>"
                + "</li>"))
                + "<li class=\"dropdown other-menu\">"
                + "<a  class=\"\" onclick=\"pU.reloadSinglePage()\" title=\"" + localizeCaption(y, "Reload") + "\">"
                + "<i class=\"fa fa-refresh\"></i>"
                + "</a>"
                + "</li>"
                + ((!y.hasPermission(33)) ? "" : (
                "          <li class=\"dropdown other-menu\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\" title=\"" + localizeCaption(y, "Save-As") + "\">"
                + "<i class=\"fa fa-download\"></i>"
                + "</a>"
                + "<ul class=\"dropdown-menu\">"
                + "<li class=\"header\">" + localizeCaption(y, "Save-As") + "</li>"
                + "<li><a  onclick=\"pU.doSaveAs(4)\">" + localizeCaption(y, "Plain Text") + "</a></li>"
                + "<li><a  onclick=\"pU.doSaveAs(5)\">JSON</a></li>"
                + "<li><a  onclick=\"pU.doSaveAs(3)\">" + localizeCaption(y, "CSV (MS-Excel)") + " </a></li>"
                + "<li><a  onclick=\"pU.doSaveAs(0)\">" + localizeCaption(y, "PDF") + "</a></li>"
                + "</ul>"
                + "          </li>"))
                + ""
        );

        if (y.getIntSetting("NotificationAllowed") == 1 && y.hasPermission(145)) {
            appendHtml(ot, "          <li class=\"dropdown notifications-menu\" style=\"display:none\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\"><i class=\"fa fa-bell-o\"></i><span class=\"label label-warning\"></span></a><ul class=\"dropdown-menu\"><li><ul class=\"menu\"></ul></li></ul>          </li>");
        }

        appendHtml(ot, "          <li class=\"dropdown user user-menu\"><a  class=\"dropdown-toggle\" data-toggle=\"dropdown\"><img src=\"" + y.getUserImageUrl() + "\" class=\"user-image\" alt=\"\"><span class=\"hidden-xs\">" + htmlText(y.getUserShortName()) + "</span></a>"
                + "<ul class=\"dropdown-menu\">"
                + "<!-- The user image in the menu -->"
                + "<li class=\"user-header\">"
                + "<img src=\"" + y.getUserImageUrl() + "\" class=\"img-circle\" alt=\"\">"
                + "<p>"
                + "                  " + htmlText(y.getUserFullName()) + "<small>" + y.getIdTypeLabel() + "-ID: " + htmlText(y.getUserId()) + " -- " + htmlText(y.getUserGroup()) + "</small><small>" + htmlText(y.getLocationName()) + " " + htmlText(y.getLocationInfo()) + "</small>"
                + "</p>"
                + "</li>"
                + "<!-- Menu Footer-->"
                + "<li class=\"user-footer\">"
                + "<div class=\"pull-left\">"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Details.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "View Profile") + "\"><i class='fa fa-user'></i></a>"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Cpass.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "Change Password") + "\"><i class='fa fa-key'></i></a>"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_2faConfig.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "Change Second Factor Authentication") + "\"><i class='glyphicon glyphicon-wrench'></i></a>"
                + "<a  onclick=\"pU.load_atag_(this); return false;\" href=\"User_Settings_Edit.jsp\" class=\"btn btn-default btn-flat\" title=\"" + localizeCaption(y, "Edit User Settings") + "\"><i class='fa fa-sliders'></i></a>"
                + "</div>"
                + "<div class=\"pull-right\">"
                + "<a onclick=\"dologout();\" class=\"btn btn-default btn-flat\"><i class='glyphicon glyphicon-log-out'></i> " + localizeCaption(y, "Sign out") + "</a>"
                + "</div>"
                + "</li>"
                + "</ul>"
                + "          </li>"
                + "</ul>"
                + "</div>"
                + "    </nav>"
                + "</header>");
    }

    public static void appendSidebar(StringBuilder html, UserSession y) {
        appendHtml(html, ("<aside class=\"main-sidebar\">"
                + "    <section class=\"sidebar\">"));

        if (y.hasPermission(523) && y.getIntSetting("LocationRoamingAllowed") == 1) {
            appendLocationSelectBare( html, y, y.getCurrentLocationId() + "",
                     "-1", "pU.canunload=true;top.location='home.jsp?_rlid='+this.value; ", "");
        }
        appendHtml(html, (""
                + "<form onsubmit=\"return false;\" method=\"post\" class=\"sidebar-form\" autocomplete=\"off\"> "
                + "         <input type=\"text\" name=\"q\" autocomplete=\"off\" id=\"menusercherQ\" onkeypress=\"setTimeout(pU.searchmenu,10);\" onblur=\"setTimeout(pU.clearsearchmenu,2000);\" class=\"form-control\" placeholder=\"" + localizeCaption(y, "Search Menu") + "...\">"
                + "</form>"
                + "<ul class=\"sidebar-menu sidebar-menu-search \" style=\"display:none;\"></ul>"
                + "<ul class=\"sidebar-menu sidebar-menu-main\">"
                + "" + ""));

        appendHtml(html, ("<li  class=\"menuitem reachable\" id=\"networkstatus\"><span class='onlinestatus'>" + localizeCaption(y, "Online ") + "</span></li>"));
        if (y.sessionType == 2) {
            appendHtml(html, ("<li  class=\"menuitem ctermsession\" > <span>" + y.getTerminalName() + " " + y.getTerminalSessionId() + " " + y.getTerminalSessionStart() + "</span></li>"));
        }

        appendHtml(html, ("<li  class=\"menuitem\"><a     onclick=\"pU.loadUrlSinglePage('Dashboard','home.jsp')\"><i class=\" fa fa-dashboard \"></i> <span>" + localizeCaption(y, "Home/Dashboard") + "</span></a></li>"));
        appendHtml(html, ("<li  class=\"menuitem\"><a     onclick=\"pU.showmenuondashbaord()\"><i class=\"  fa fa-table\"></i> <span>" + localizeCaption(y, "All Menu On Dashboard") + "</span></a></li>"));

        Object menun = y.getAttribute("usermenudata");

        if (menun != null) {
            JSONObject menu = (JSONObject) menun;
            menu.keys().forEachRemaining(groupname -> {
                appendHtml(html,
                        "<li class=\"treeview level1 " + y.toCssClass(groupname) + "\">"
                        + "          <a ><i ></i> <span>" + localizeCaption(y, y.getMenuLabel(groupname)) + "</span>"
                        + "<span class=\"pull-right-container\">"
                        + "<i class=\"fa fa-angle-left pull-right\"></i>"
                        + "</span>"
                        + "          </a>"
                        + "          <ul class=\"treeview-menu\">");
                JSONObject submenu = menu.getJSONObject(groupname);
                submenu.keys().forEachRemaining(submenuName -> {
                    // items under "-" or an empty key go straight into the group, without a submenu node
                    if (!submenuName.equals("-") && !submenuName.equals("")) {
                        appendHtml(html,
                                "<li class=\"treeview level2 " + y.toCssClass(submenuName) + "\">"
                                + "          <a ><i ></i> <span>" + localizeCaption(y, y.getMenuLabel(submenuName)) + "</span>"
                                + "<span class=\"pull-right-container\">"
                                + "<i class=\"fa fa-angle-left pull-right\"></i>"
                                + "</span>"
                                + "          </a>"
                                + "          <ul class=\"treeview-menu\">");
                    }
                    JSONArray submenuData = submenu.optJSONArray(submenuName);

                    submenuData.forEach(d -> {
                        JSONObject menuItem = (JSONObject) d;
                        appendHtml(html, "<li " + "groupicon=\"" + htmlText(menuItem.get("GroupIcon")) + "\" "
                                + "menuicon=\"" + htmlText(menuItem.get("MenuIcon")) + "\" "
                                + "class=\"menuitem\">"
                                + "<a  "
                                + "class=\" " + "SM" + htmlText(menuItem.get("ID")) + "\" "
                                + " icon=\"" + htmlText(menuItem.get("Icon")) + "\""
                                + " target=\"" + htmlText(menuItem.get("Target")) + "\"  AllowMultiple=\"" + htmlText(menuItem.get("AllowMultiple")) + "\""
                                + " href=\"" + htmlText(menuItem.get("URL")) + "\""
                                + " title=\"" + htmlText(localizeCaption(y, y.toText(menuItem.get("Title")))) + "\"><i class=\" " + htmlText(menuItem.get("Icon")) + "\"></i> <span>" + htmlText(localizeCaption(y, y.toText(menuItem.get("Label")))) + "</span></a></li>");
                    });

                    if (!submenuName.equals("-") && !submenuName.equals("")) {
                        appendHtml(html, "          </ul></li>");
                    }
                });

                appendHtml(html, "          </ul></li>");
            });
            y.removeAttribute("usermenudata");

        }

        if (y.isOfflineSyncEnabled()) {
            appendHtml(html, "<li class=\"treeview level1 OfflineSync\">"
                    + "          <a ><i class=\"fa fa-sort-amount-asc\"></i> <span>" + localizeCaption(y, "Offline Sync") + "</span>"
                    + "<span class=\"pull-right-container\">"
                    + "<i class=\"fa fa-angle-left pull-right\"></i>"
                    + "</span>"
                    + "          </a>"
                    + "          <ul class=\"treeview-menu\">"
                    + "<li  class=\"menuitem \" ><a onclick=\"pU.showrequestqueue()\"><i class=\" fa fa-sort-amount-asc    \"></i> <span>" + localizeCaption(y, "View Pending Sync Queue") + "</span></a></li>"
                    + "<li  class=\"menuitem \" ><a onclick=\"pU.toggleForceOffline()\"><i class=\"glyphicon glyphicon-random   \"></i> <span id='span_gooffline'>" + localizeCaption(y, "Go/Stay Offline") + "</span></a></li>"
                    + "<li  class=\"menuitem \" ><a href=\"checkofflineok.jsp\"><i class=\"fa fa-link \"></i> " + localizeCaption(y, "Check offline functionality") + "</a></li>"
                    + "<li  class=\"menuitem \" ><a onclick=\"pU.resetofflinecachedata()\"><i class=\"fa fa-link \"></i> " + localizeCaption(y, "Reset offline Cache/Data") + "</a></li>"
                    + "          </ul>"
                    + "</li>");

        }
        appendHtml(html, "</ul>"
                + "    </section>"
                + "</aside>");
    }

    public static void appendContentWrapper(StringBuilder ot, UserSession y, String header, StringBuilder content) {
        appendHtml(ot, ("<div class=\"content-wrapper sdimode\" id=\"content-wrapper\" >"
                + "    <section class=\"content-header box-header with-border\" id=\"main_content_header\"><h1 class=\"content-title\">" + header + "</h1>"
                + "    </section>"
                + "    <section class=\"content\" id=\"main_content\">"
                + content + "    </section>"
                + "</div>"
                + ""));
    }

    public static void appendFooter(StringBuilder html, UserSession y) {
        appendHtml(html, "<footer class=\"main-footer\">"
                + "    <strong class=\"footer-coyname pull-left\" >" + htmlText(y.getCompanyName()) + (y.getBranchDisplayFlag() == 1 ? " / " + htmlText(y.getBranchName()) : "") + "</strong>"
                + "<div  class=\"opened_windows-cont pull-left hidden-xs\">"
                + "<div class='iconscrollleft' onclick=\"pU.scrollOWtoolbar(false)\"><i class=\" fa fa-angle-left\"></i></div>"
                + "<div id=\"opened_windows\"></div>"
                + "<div class='iconscrollright' onclick=\"pU.scrollOWtoolbar(true)\"><i class=\" fa fa-angle-right\"></i></div>"
                + "</div>"
                + "    <div class=\"footer-right pull-right \">"
                + "");
        if (y.isChatEnabled()) {
            appendChatWidget(html, y);
        }

        appendHtml(html, ""
                + "<div class=\"hidden-xs\" style=\"display:inline\"><span class=\"clockdate\">Mon 08,Oct 2018</span> <span class=\"clocktime\">07:58 pm</span></div>"
                + "    </div>"
                + "</footer>");
    }

    public static void appendChatWidget(StringBuilder html, UserSession y) {
        appendHtml(html, "<div class=\"chatcontainer\"  onmouseleave=\"$(this).fadeOut()\">\n"
                + " <div class=\"direct-chat-container\">\n"
                + "</div>\n"
                + "<div class=\"direct-chat-contacts\">\n"
                + "                <ul class=\"contacts-list\" id=\"chat-contacts-list\">\n"
                + "                </ul>\n"
                + "</div>\n"
                + ""
        );

        if (y.mp3Supported) {
            appendHtml(html, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.mp3\" type=\"audio/mpeg\"></audio> ");
        } else {

            appendHtml(html, "<audio id=\"audioalert2\"><source src=\"res/audio/alert0.ogg\" type=\"audio/ogg\"></audio> ");
        }
        appendHtml(html, "</div>");
        appendHtml(html, ("<link rel=\"stylesheet\" href=\"res/css/chat.css" + y.resourceVersionQuery + "&_j=" + (y.debugMode ? timestamp() : "") + "\" />"
                + "<script async  src=\"res/js/chat.js" + y.resourceVersionQuery + "&_j=" + (y.debugMode ? timestamp() : "") + "\"></script>"
                + "<div class=\"chaticon\" onclick=\"$('.chatcontainer').fadeToggle()\"><span ><i class=\" fa fa-comments\"></i></span></div>"));
    }

    public static void appendNotificationSound(StringBuilder html, UserSession y) {
        appendHtml(html, "</div>\n ");
        if (y.mp3Supported) {
            appendHtml(html, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + y.getIntSetting("NotificationTone") + ".mp3\" type=\"audio/mpeg\"></audio> ");
        } else {
            appendHtml(html, "<audio id=\"audioalert\"><source src=\"res/audio/alert" + y.getIntSetting("NotificationTone") + ".ogg\" type=\"audio/ogg\"></audio> ");
        }
    }

    public static void appendPageEnd(StringBuilder ot, UserSession y) {
        appendHtml(ot, "\n</body>\n</html>");
    }

    public static void appendLockScreen(StringBuilder html, UserSession y) {

        String p = "";
        String id = "ID";
        String pass = "Password";
        // credential inputs get randomized names; the mapping is sent along in "formdata"
        try {
            id = '_' + "I" + randomToken(5) + '_';
            pass = '_' + "P" + randomToken(5) + '_';
            p = encodeFormData(id + ";" + pass);

        } catch (Exception ee) {
            id = "ID";
            pass = "Password";
        }

        appendHtml(html, "<div class=\"lockscreen hide\" >"
                + "<div class=\" lockscreen-wrapper\">"
                + "<div class=\"lockscreen-logo\">"
                + "    <a ><b>" + y.orgProperties.getProperty("OrgName") + "</b></a>"
                + "</div>"
                + "<div id=\"lockscreen-response\"></div>"
                + "<div class=\"lockscreen-name\">" + htmlText(y.getUserFullName()) + "</div>"
                + "<div class=\"lockscreen-item\">"
                + "    <div class=\"lockscreen-image\">"
                + "<img alt=\"User Image\" src=\"" + y.getUserImageUrl() + "\">"
                + "    </div>"
                + "    <form class=\"lockscreen-credentials\" "
                + "onsubmit=\"$$('lockscreen-pass').value=CryptoJS.SHA1($$$('lockscreen-pass'));pU.ajaxAform(this); $$('lockscreen-pass').value='';return false;\""
                + " target=\"#lockscreen-response\""
                + " action=\"loginexec.jsp\""
                + " method=\"post\">"
                + "          <input  name=\"formdata\" type=\"hidden\"  value=\"" + p + "\"/>"
                + "<input id=\"bid\"  name=\"bid\" type=\"hidden\"  value=\"" + y.bid + "\"/>"
                + "<input id=\"smallscreen\" name=\"smallscreen\" type=\"hidden\"  value=\"" + (y.smallScreen ? 1 : 0) + "\"/>"
                + ((!y.debugMode) ? "" : "<input type=\"hidden\" name=\"debugmode\" value=\"1\" />")
                + ((!includeOrgId) ? "" : "    <input name=\"_OID\" type=\"hidden\"   value=\"" + y.orgProperties.getProperty("_OID") + "\"/>")
                + "          <input name=\"Cpage\" type=\"hidden\" value=\"-1\"/>"
                + "<input  name=\"" + id + "\" type=\"hidden\" value=\"" + y.getUserId() + "\" />"
                + "<input  name=\"relogin_geoid\" id=\"relogin_geoid\" type=\"hidden\" value=\"" + y.geoId + "\" />"
                + "<div class=\"input-group\">"
                + "<input id=\"lockscreen-pass\" name=\"" + pass + "\" type=\"password\" placeholder=\"enter your password\" class=\"form-control\" required " + passwordFieldAttributes() + ">"
                + "<div class=\"input-group-btn\">"
                + "          <button class=\"btn\" type=\"submit\" ><i class=\"fa fa-arrow-right text-muted\"></i></button>"
                + "</div>"
                + "</div>"
                + "    </form>"
                + "</div>"
                + "<div class=\"help-block text-center\">"
                + "    " + localizeCaption(y, "Enter your password to continue with your session")
                + "</div>"
                + "<div class=\"text-center\">"
                + "    <a href=\"logout.jsp\">" + localizeCaption(y, "Or sign in as a different user") + "</a>"
                + "</div>"
                + "<div class=\"lockscreen-footer text-center\">"
                + "       <b>" + y.appName + "</b> " + y.versionMajor + "." + y.versionMinor
                + "</div>"
                + "</div></div>");
    }

    public static void appendFundSelect(StringBuilder html, UserSession y, DbConnection conn, String fundid) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, localizeCaption(y, "Fund"), "", "", true);
    }

    public static void appendNamedSelect(StringBuilder html, UserSession y, DbConnection conn, String fundid, String label) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, label, "", "", true);
    }

    public static void appendSelectWithFlag(StringBuilder html, UserSession y, DbConnection conn, String fundid, String caption, boolean labelflag) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, caption, "", "", labelflag);
    }

    public static void appendSelectWithOptions(StringBuilder html, UserSession y, DbConnection conn, String fundid, String caption, String onChange, String extraAttributes) {
        appendSelectWithOptionsFlag(html, y, conn, fundid, caption, onChange, extraAttributes, true);
    }

    public static void appendSelectWithOptionsFlag(StringBuilder html, UserSession y, DbConnection conn, String fundid, String caption, String onChange, String extraAttributes, boolean showLabel) {
        appendSelectWithOptionsInline(html, y, conn, fundid, caption, toInt(onChange), toInt(extraAttributes), showLabel);
    }

    public static void appendFundSelectInline(StringBuilder html, UserSession y, DbConnection conn, String fundid) {
        appendCompactSelect(html, y, conn, fundid, localizeCaption(y, "Fund"), "", "", true);
    }

    private static String htmlText(Object value) {
        String s = String.valueOf(value);
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

}
