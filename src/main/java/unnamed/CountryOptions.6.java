package unnamed;

public class CountryOptions extends CountryFieldBase {
    public static void appendDateTimeField(StringBuilder out, UserSession userSession, String name, String value, String display, boolean required) {
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Date/Time");
        }
        String valueplaceholder = dateFormatOf(userSession.timeZone);
        if (value.isEmpty()) {
            value = valueplaceholder;
        }
        if (value.equals("-1")) {
            value = "";
        }
        if (name.isEmpty()) {
            name = "Date";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>\n") + "<div class=\"col-sm-8 contol-holder \">" + "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\" valueb=\"" + escapeAttribute(value) + "\"" + "  placeholder=\"YYYY-MM-DD HH:mm\"" + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\"" + " title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + valueplaceholder + "\"" + " " + (required ? "required=\"required\"" : "") + " />" + "</div>" + "</div>");
    }

    public static void appendDateTimeInput(StringBuilder out, UserSession userSession, String name, String value, boolean required) {
        String org = value;
        if (!value.isEmpty() && !value.equals("-1")) {
            value = value.replace(" ", "T");
            if (value.length() < 19) {
                value = value + ":00";
            }
        }
        appendHtml(out, "<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\" valueb=\"" + escapeAttribute(org) + "\"" + "  placeholder=\"YYYY-MM-DD hh:mm\"" + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\"" + " title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + dateFormatOf(userSession.timeZone) + "\"" + " " + (required ? "required=\"required\"" : "") + " />");
    }

    public static void appendEmptyDateTimeField(StringBuilder out, UserSession userSession) {
        appendDateTimeRange(out, userSession, "", "", "", "", "", true);
    }

    public static void appendDateTimeRangeValues(StringBuilder out, UserSession userSession, String vstart, String vend) {
        appendDateTimeRange(out, userSession, "", "", vstart, "", vend, true);
    }

    public static void appendDateTimeRange(StringBuilder out, UserSession userSession, String display, String strstart, String vstart, String strend, String vend, boolean required) {
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Duration of time");
        }
        String valueplaceholder = dateFormatOf(userSession.timeZone);
        if (vstart.isEmpty()) {
            vstart = valueplaceholder;
        }
        if (vend.isEmpty()) {
            vend = valueplaceholder;
        }
        if (vstart.equals("-1")) {
            vstart = "";
        }
        if (vend.equals("-1")) {
            vend = "";
        }
        String org = vstart;
        String orge = vend;
        if (strstart.isEmpty()) {
            strstart = "startDate";
        }
        if (strend.isEmpty()) {
            strend = "stopDate";
        }
        // summary text of the selected range; it is not part of the generated markup
        String rangeDescription = localizeCaption(userSession, "No Dates");
        if (!vstart.isEmpty() || !vend.isEmpty()) {
            if (vstart.equals(valueplaceholder) && vend.equals(valueplaceholder)) {
                rangeDescription = localizeCaption(userSession, "Today");
            } else {
                rangeDescription = localizeCaption(userSession, "From") + ":<span class='text-info margin'>" + vstart + "</span> " + localizeCaption(userSession, "To") + ":<span class='text-info margin'>" + vend + "</span>";
            }
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<div class=\"input-group\">" + "<div class='col-sm-6 no-margin no-padding' >" + localizeCaption(userSession, "From") + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + strstart + "\"" + "  value=\"" + escapeAttribute(vstart) + "\" valueb=\"" + escapeAttribute(org) + "\" " + " placeholder=\"YYYY-MM-DD HH:mm\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\" " + " title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + valueplaceholder + "\"" + " " + (required ? "required=\"required\"" : "") + " /></div>" + "<div class='col-sm-6 no-margin no-padding'>" + localizeCaption(userSession, "To") + ":<input type=\"datetime-local\" datetimepicker=\"1\" class=\"form-control\" name=\"" + strend + "\"" + " value=\"" + escapeAttribute(vend) + "\" valueb=\"" + escapeAttribute(orge) + "\"" + "  placeholder=\"YYYY-MM-DD HH:mm\"" + " pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\"" + "  title=\"" + localizeCaption(userSession, "Enter a valid date and time e.g. ") + valueplaceholder + "\"" + " " + (required ? "required=\"required\"" : "") + " /></div>" + "</div>" + "</div>" + "</div>");
    }

    public static void appendTimeField(StringBuilder out, UserSession userSession, String name, String value, String display, boolean required) {
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Time");
        }
        String valueplaceholder = timeFormatOf(userSession.timeZone);
        if (value.isEmpty()) {
            value = valueplaceholder;
        }
        if (value.equals("-1")) {
            value = "";
        }
        if (name.isEmpty()) {
            name = "Time";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>\n") + "<div class=\"col-sm-8 contol-holder \">" + "<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\"" + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\" " + (required ? "required=\"required\"" : "") + " />" + "</div>" + "</div>");
    }

    public static void appendTimeInput(StringBuilder out, UserSession userSession, String name, String value, boolean required) {
        appendHtml(out, "<input type=\"time\" timepicker=\"1\"  name=\"" + name + "\"" + "  value=\"" + escapeAttribute(value) + "\" " + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\" " + " " + (required ? "required=\"required\"" : "") + " />");
    }

    public static void appendTimeRangeValues(StringBuilder out, UserSession userSession, String vstart, String vend) {
        appendTimeRange(out, userSession, "", "", vstart, "", vend, false);
    }

    public static void appendLabeledTimeRange(StringBuilder out, UserSession userSession, String display, String vstart, String vend) {
        appendTimeRange(out, userSession, display, "", vstart, "", vend, false);
    }

    public static void appendEmptyTimeRange(StringBuilder out, UserSession userSession) {
        appendTimeRange(out, userSession, "", "", "-1", "", "-1", false);
    }

    public static void appendTimeRange(StringBuilder out, UserSession userSession, String display, String strstart, String vstart, String strend, String vend, boolean required) {
        String valueplaceholder;
        if (display.isEmpty()) {
            display = localizeCaption(userSession, "Duration of time");
        }
        valueplaceholder = timeFormatOf(userSession.timeZone);

        if (vstart.isEmpty()) {
            vstart = valueplaceholder;
        }
        if (vend.isEmpty()) {
            vend = valueplaceholder;
        }
        if (vstart.equals("-1")) {
            vstart = "";
        }
        if (vend.equals("-1")) {
            vend = "";
        }
        if (strstart.isEmpty()) {
            strstart = "startTime";
        }
        if (strend.isEmpty()) {
            strend = "stopTime";
        }

        appendHtml(out, "<div class=\"form-group\">" + (
                display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<div class=\"input-group\">" + "<div class='col-sm-6 no-margin no-padding' >" + localizeCaption(userSession, "From") + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + strstart + "\"" + "  value=\"" + escapeAttribute(vstart) + "\"" + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"  title=\"" + localizeCaption(userSession, "Enter a valid time e.g. ") + valueplaceholder + "\" " + (required ? "required=\"required\"" : "") + " /></div>" + "<div class='col-sm-6 no-margin no-padding'>" + localizeCaption(userSession, "To") + ":<input type=\"time\" timepicker=\"1\" class=\"form-control\" name=\"" + strend + "\"" + " value=\"" + escapeAttribute(vend) + "\"" + "  placeholder=\"hh:mm:ss\" step=1 pattern=\"([0-9]{2}:[0-9]{2})|([0-9]{2}:[0-9]{2}:[0-9]{2})\"  title=\"" + localizeCaption(userSession, "Enter a valid time e.g. ") + valueplaceholder + "\" " + (required ? "required=\"required\"" : "") + " /></div>" + "</div>" + "</div>" + "</div>");
    }


    public static void appendDefaultLevelSelect(StringBuilder out, UserSession userSession) {
        appendLevelSelect(out, userSession, "", null);
    }

    public static void appendLevelSelect(StringBuilder out, UserSession userSession, String sel, String script) {
        String seldes = "";
        if (isSelected(sel)) {
            seldes = " selected";
        }
        appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + localizeCaption(userSession, "Level") + ":</label>" + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control\" name=\"Level\" " + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "Any") + "</option>");
        for (int i = 0; i < userSession.levels.size(); i++) {
            String des = "";
            if (sel.equals("" + (i + 1))) {
                des = " selected";
            }
            appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.levels.get(i) + "</option>");
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultDeptSelect(StringBuilder out, UserSession userSession) {
        appendDeptSelect(out, userSession, "", null);
    }

    public static void appendDeptSelect(StringBuilder out, UserSession userSession, String sel, String script) {
        String seldes = "";
        if (isSelected(sel)) {
            seldes = " selected";
        }
        appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + localizeCaption(userSession, userSession.departmentCaption()) + ":</label>" + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control\" name=\"DeptID\" " + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "Any") + "</option>");
        for (int i = 0; i < userSession.departments.size(); i++) {
            String des = "";
            if (sel.equals("" + (i + 1))) {
                des = " selected";
            }
            appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.departments.get(i) + "</option>");
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultLocationSelect(StringBuilder out, UserSession userSession) {
        appendLocationSelectWithHandler(out, userSession, "", null, "");
    }

    public static void appendLocationSelectFor(StringBuilder out, UserSession userSession, String cap) {
        appendLocationSelectWithHandler(out, userSession, "", cap, "");
    }

    public static void appendLocationSelectSelected(StringBuilder out, UserSession userSession, String sel) {
        appendLocationSelectWithHandler(out, userSession, sel, null, "");
    }

    public static void appendLocationSelectFiltered(StringBuilder out, UserSession userSession, String sel, String cap) {
        appendLocationSelectWithHandler(out, userSession, sel, cap, "");
    }

    public static void appendLocationSelectWithHandler(StringBuilder out, UserSession userSession, String sel, String cap, String script) {
        appendLocationField(out, userSession, sel, cap, script, "");
    }

    public static void appendLocationField(StringBuilder out, UserSession userSession, String sel, String cap, String script, String domid) {
        if (cap == null) {
            cap = "35";
        }
        if (userSession.getLocationMode() == 1 && (cap.equals("-1") || isPresent(cap) && userSession.hasPermission(cap))) {
            String seldes = "";
            if (isSelected(sel)) {
                seldes = " selected";
            }
            appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + localizeCaption(userSession, userSession.locationCaption()) + ":</label>" + "<div class=\"col-sm-8 contol-holder\">" + "<select class=\"form-control LocationID\" name=\"LocationID\"  " + (isPresent(domid) ? " id=\"" + domid + "\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "All/Global") + "</option>");
            if (userSession.locations != null) {
                for (int i = 0; i < userSession.locations.size(); i++) {
                    if (userSession.locations.get(i).isEnabled() && (userSession.allowedLocations == null || ApplicationHelper.containsIndex(i + 1, userSession.allowedLocations))) {
                        String des = "";
                        if (sel.equals("" + (i + 1))) {
                            des = " selected";
                        }
                        appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.locations.get(i) + "</option>");
                    }
                }
            }
            appendHtml(out, "</select></div></div>");
        } else {
            if (isSelected(sel)) {
                sel = userSession.getLocationId() + "";
            }
            appendHtml(out, "<input class=\"LocationID\"  name=\"LocationID\" type=\"hidden\" value=\"" + escapeAttribute(sel) + "\" />");
        }
    }

    public static void appendLocationSelectBare(StringBuilder out, UserSession userSession, String sel, String cap, String script, String domid) {
        if (cap == null) {
            cap = "35";
        }
        if (userSession.getLocationMode() == 1 && (cap.equals("-1") || isPresent(cap) && userSession.hasPermission(cap))) {
            String seldes = "";
            if (isSelected(sel)) {
                seldes = " selected";
            }
            appendHtml(out, "<select class=\"form-control LocationID\" name=\"LocationID\"  " + (isPresent(domid) ? " id=\"" + domid + "\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "All/Global") + "</option>");
            for (int i = 0; i < userSession.locations.size(); i++) {
                if (userSession.locations.get(i).isEnabled() && (userSession.allowedLocations == null || ApplicationHelper.containsIndex(i + 1, userSession.allowedLocations))) {
                    String des = "";
                    if (sel.equals("" + (i + 1))) {
                        des = " selected";
                    }
                    appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.locations.get(i) + "</option>");
                }
            }
            appendHtml(out, "</select>");
        } else {
            if (isSelected(sel)) {
                sel = userSession.getLocationId() + "";
            }
            appendHtml(out, "<input class=\"LocationID\"  name=\"LocationID\" type=\"hidden\" value=\"" + escapeAttribute(sel) + "\" />");
        }
    }

    public static void appendNamedLocationSelect(StringBuilder out, UserSession userSession, String name, String sel, String display, boolean required, String script) {
        String seldes = "";
        appendHtml(out, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>" + "<div class=\"col-sm-8 contol-holder\">" + "<select class=\"form-control LocationID\" name=\"" + name + "\"  " + (required ? " required=\"required\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + ">" + "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "All/Global") + "</option>");
        for (int i = 0; i < userSession.locations.size(); i++) {
            if (userSession.locations.get(i).isEnabled() && (userSession.allowedLocations == null || ApplicationHelper.containsIndex(i + 1, userSession.allowedLocations))) {
                String des = "";
                if (sel.equals("" + (i + 1))) {
                    des = " selected";
                }
                appendHtml(out, "<option value=\"" + (i + 1) + "\" " + des + ">" + userSession.locations.get(i) + "</option>");
            }
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultCurrencyField(StringBuilder out, UserSession userSession) {
        appendCurrencySelect(out, userSession, "", "", true, localizeCaption(userSession, "Currency"), (String) null, (String) null);
    }

    public static void appendRequiredCurrencyField(StringBuilder out, UserSession userSession, String sel) {
        appendCurrencySelect(out, userSession, "", sel, true, localizeCaption(userSession, "Currency"), (String) null, (String) null);
    }

    public static void appendCurrencyField(StringBuilder out, UserSession userSession, String sel) {
        appendCurrencySelect(out, userSession, "", sel, false, localizeCaption(userSession, "Currency"), (String) null, (String) null);
    }

    public static void appendCurrencySelect(StringBuilder out, UserSession userSession, String name, String sel, boolean required, String display, String script, String domid) {
        int selid = -1;
        if (isPresent(sel)) {
            selid = parseCurrencyIndex(sel);
        }
        if (name.isEmpty()) {
            name = "Currency";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control\" name=\"" + name + "\" " + (isPresent(domid) ? " id=\"" + domid + "\" " : "") + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + (required ? " required=\"required\" " : "") + ">");
        if (userSession.isMultiCurrency() && userSession.currencies != null) {
            appendHtml(out, "<option togcrate='1' valuesymbol=\"\"  valuename=\"\" valueword=\"\" value=\"\" " + (selid == -1 ? " selected " : "") + ">" + localizeCaption(userSession, "All/Any") + "</option>");
            for (CurrencyColumn cur : userSession.currencies) {
                appendHtml(out, "<option togcrate=\"" + cur.getToggleRate() + "\" valuesymbol=\"" + cur.getSymbol() + "\"   valuename=\"" + cur.getName() + "\" valueword=\"" + cur.getWord() + "\" value=\"" + cur.getId() + "\" " + (selid == cur.getId() ? " selected " : "") + ">" + cur.getName() + " " + cur.getWord() + "</option>");
            }
        } else {
            appendHtml(out, "<option togcrate='1' valuesymbol=\"" + userSession.currencySymbol() + "\"  valuename=\"" + userSession.currencyName() + "\" valueword=\"" + userSession.currencyWord() + "\"  value=\"" + userSession.currencyId() + "\" >" + userSession.currencyName() + " " + userSession.currencyWord() + "</option>");
        }
        appendHtml(out, "</select></div></div>");
    }

    public static void appendDefaultCountryField(StringBuilder out, UserSession userSession) {
        appendCountrySelect(out, userSession, "", "", false, localizeCaption(userSession, "Country"), (String) null);
    }

    public static void appendCountryField(StringBuilder out, UserSession userSession, String sel) {
        appendCountrySelect(out, userSession, "", sel, false, localizeCaption(userSession, "Country"), (String) null);
    }

    public static void appendLabeledCountryField(StringBuilder out, UserSession userSession, String sel, String display) {
        appendCountrySelect(out, userSession, "", sel, false, display, (String) null);
    }

    public static void appendNamedLabeledCountryField(StringBuilder out, UserSession userSession, String name, String sel, String display) {
        appendCountrySelect(out, userSession, name, sel, false, display, (String) null);
    }

    public static void appendCountrySelect(StringBuilder out, UserSession userSession, String name, String sel, boolean required, String display, String script) {
        String seldes = "";
        if (isSelected(sel)) {
            seldes = " selected";
        }
        if (name.isEmpty()) {
            name = "Country";
        }
        appendHtml(out, "<div class=\"form-group\">" + (display.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\">" + (required ? "<span class='red'>* </span>" : "") + display + ":</label>") + "<div class=\"col-sm-8 contol-holder \">" + "<select class=\"form-control select2\" name=\"" + name + "\" " + (isPresent(script) ? " onchange=\"" + script + "\" " : "") + (required ? " required=\"required\" " : "") + ">");
        appendHtml(out, "<option value=\"\" " + seldes + ">" + localizeCaption(userSession, "Any") + "</option>" + buildCountryOptions(sel));
        appendHtml(out, "</select></div></div>");
    }

    private static String escapeAttribute(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;");
    }


}
