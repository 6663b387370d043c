package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CountryOptions extends CountryFieldBase {

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static void expenseCategorySelects(StringBuilder t, UserSession session, DbConnection internal, String s, String string, String catTd, String subCatId, boolean tolesly) {
        append(t, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + string + " " + translate(session, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (tolesly ? "select2" : "") + " form-control\" name=\"CategoryID\" id=\"" + s + "CategoryID\"\n"
                + "onchange=\"pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID='+this.value,'" + s + "SubCategoryID');\"\n"
                + " ><option value=''>" + translate(session, "Loading") + "...</option>"
                + "</select>"
                + "</div>"
                + "</div>"
                + "<div class=\"form-group\">"
                + "<label class=\"col-sm-4  control-label\" >" + string + " " + translate(session, "SubCategory") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<select class=\"" + (tolesly ? "select2" : "") + " form-control\" name=\"SubCategoryID\" id=\"" + s + "SubCategoryID\" ><option value=''>" + translate(session, "Loading") + "...</option></select></div>"
                + "</div>"
                + "<script> "
                + " pU.geturl('Fin_ExpensesCategorygetter.jsp?rpMode=1" + (catTd.isEmpty() ? "" : "&selected=" + urlEncode(catTd)) + "','" + s + "CategoryID');\n"
                + (catTd.isEmpty() || subCatId.isEmpty() ? "pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1','" + s + "SubCategoryID');\n" : " pU.geturl('Fin_ExpensesSubCategorygetter.jsp?rpMode=1&CategoryID=" + urlEncode(catTd) + "&selected=" + urlEncode(subCatId) + "','" + s + "SubCategoryID');\n")
                + "</script>");
    }

    public static void combinedExpenseCategorySelect(StringBuilder t, UserSession session, DbConnection conn, String elementIdPrefix, String labelPrefix, int catId, int subCatId, boolean tolesly) {
        // the option value is "categoryId-subCategoryId"; it is split into the two hidden inputs on change
        append(t, "<div class=\"form-group\"><label class=\"col-sm-4  control-label\" >" + (labelPrefix) + " " + translate(session, "Category") + ":</label>"
                + "<div class=\"col-sm-8 contol-holder \">"
                + "<input type=\"hidden\"  name=\"SubCategoryID\" id=\"" + elementIdPrefix + "SubCategoryID\" value=\"" + (subCatId == -1 ? "" : subCatId) + "\"/>"
                + "<input type=\"hidden\"  name=\"CategoryID\" id=\"" + elementIdPrefix + "CategoryID\"  value=\"" + (catId == -1 ? "" : catId) + "\"/>"
                + "<select class=\"" + (tolesly ? "select2" : "") + " form-control\" "
                + "                    onchange=\"this.previousElementSibling.value=this.value.split('-')[0];this.previousElementSibling.previousElementSibling.value=this.value.split('-')[1]; \""
                + ">"
                + "<option value='-'>" + translate(session, "Select") + "</option>");

        appendCategoryOptions(t, session, conn, catId, subCatId);
        append(t, "</select></div></div>");
    }

    public static void appendCategoryOptions(StringBuilder t, UserSession session, DbConnection internal, int catId, int subCatId) {
        append(t, "");

        try {
            String sql = "SELECT " + SqlBuilder.expenseCategoryQuery();
            QueryResult rs = internal.query(sql + " and `expense_category`.`Status`=1 and `expense_subcategory`.`Status`=1");

            while (rs.next()) {
                append(t, "<option value=\"" + rs.getString("CategoryID") + "-" + rs.getString("ID") + "\" " + (catId == rs.getInt("CategoryID") && subCatId == rs.getInt("ID") ? "selected" : "") + ">"
                        + (rs.getString("Category").equalsIgnoreCase(rs.getString("Name")) ? escapeHtml(rs.getString("Category")) : escapeHtml(rs.getString("Category") + " -- " + rs.getString("Name")))
                        + "</option>"
                );
            }

            rs.close();
        } catch (Exception ee) {
        }
        append(t, "");
    }

    /*with popup menu*/
    public static void productCategoryPicker(StringBuilder t, String categorymenu, UserSession session) {
        productCategoryPicker(t, categorymenu, session, false, false);
    }

    public static void productCategoryPicker(StringBuilder t, String categorymenu, UserSession session, boolean required, boolean isnewMenuRlight) {
        if (isnewMenuRlight) {
            menuPickerField(t, session, "prodcategorypicker", "CategoryID", "", session.getCategoryLabel(), false);
        } else {
            popupPickerField(t, session, "prodcategorypicker", "CategoryID", translate(session, session.getCategoryLabel()));
        }
    }

    public static void productClassPicker(StringBuilder t, String classmenu, UserSession session) {
        productClassPicker(t, classmenu, session, false, false);
    }

    public static void productClassPicker(StringBuilder t, String classmenu, UserSession session, boolean required, boolean isnewMenuRlight) {
        if (isnewMenuRlight) {
            menuPickerField(t, session, "prodclasspicker", "ClassID", "", session.getClassLabel(), false);
        } else {
            popupPickerField(t, session, "prodclasspicker", "ClassID", translate(session, session.getClassLabel()));
        }
    }

    public static void openFormGroup(StringBuilder t, UserSession session, String string) {
        openFormGroup(t, session, string, false);
    }

    public static void openFormGroup(StringBuilder t, UserSession session, String string, boolean boole) {
        append(t, "<div class=\"form-group\">"
                + (string.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (boole ? "<span class='red'>* </span>" : "") + string + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">");

    }

    public static void closeFormGroup(StringBuilder t, UserSession session) {
        append(t, "</div></div>");
    }

    public static void formGroup(StringBuilder t, UserSession session, String string, String element) {
        formGroup(t, session, string, false, element);

    }

    public static void formGroup(StringBuilder t, UserSession session, String string, boolean boole, String element) {
        openFormGroup(t, session, string, boole);
        append(t, element);
        closeFormGroup(t, session);
    }

    public static void selectField(StringBuilder t, UserSession session, String menuid, String menuid1, String string, boolean boole, String val, String val1, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (string.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (boole ? "<span class='red'>* </span>" : "") + string + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        select(t, session, menuid, menuid1, boole, val, val1, keyValues);
        append(t, "</div></div>");

    }

    public static void select(StringBuilder t, UserSession clientSession, String menuid, String name, boolean boole, String val, String... keyValues) {
        select(t, clientSession, menuid, name, boole, val, val, new String[0]);
    }

    public static void select(StringBuilder t, UserSession clientSession, String menuid, String name, boolean boole, String val, String val1, String... keyValues) {
        append(t, "<select class=\"form-control\""
                + (boole ? " required=\"required\" " : "")
                + " name=\"" + menuid + "\" ");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " >");
        if (val1 == null || val1.isEmpty()) {
            val1 = val;
        }
        if (val != null && !val.isEmpty()) {
            String[] valeA = val.split(",");
            String[] val1a = val1.split(",");
            boolean found = false;
            for (int i = 0; i < valeA.length; i++) {
                val = valeA[i];
                val1 = val1a[i];
                String selected = "";
                if (val.equalsIgnoreCase(name)) {
                    selected = "selected";
                    found = true;
                }
                append(t, "<option value=\"" + escapeHtml(val) + "\" " + selected + " >" + escapeHtml(val1) + "</option>");
            }
            // keep a current value that is not among the options
            if (!found && !name.isEmpty()) {
                append(t, "<option value=\"" + escapeHtml(name) + "\" selected >" + escapeHtml(name) + "</option>");
            }
        }
        append(t, "</select>");
    }

    public static void comboField(StringBuilder t, UserSession session, String menuid, String val, String string, boolean boole, String options, String separator, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (string.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (boole ? "<span class='red'>* </span>" : "") + string + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        combo(t, session, menuid, val, options, separator, boole, keyValues);
        append(t, "</div></div>");

    }

    public static void combo(StringBuilder t, UserSession session, String menuid, String elementval, String val1, String separator, boolean boole, String... keyValues) {
        append(t, "<div style=\"position: relative;\">"
                + "<select style=\"position:absolute;top:0px;right:15px;width:calc(100% - 40px); height:35px;margin:0;padding:0;\""
                + "                    onchange=\"this.nextElementSibling.value=this.options[this.selectedIndex].value; \">"
                + "          <option></option>");
        if (val1 != null && !val1.isEmpty()) {
            for (String val : val1.split(separator)) {
                append(t, "<option value=\"" + escapeHtml(val) + "\">" + escapeHtml(val) + "</option>");
            }
        }
        append(t, "</select>"
                + "<input         style=\"position:absolute;top:0px;right:40px;width:calc(100% - 55px);height:35px\" "
                + (boole ? " required=\"required\" " : "")
                + " name=\"" + menuid + "\" "
                + " value=\"" + (elementval == null ? "" : escapeHtml(elementval)) + "\" ");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ></div>");
    }

    public static void currencyField(StringBuilder t, UserSession session, String menuid, String elementval, String val1, String string, boolean boole, String element, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (string.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (boole ? "<span class='red'>* </span>" : "") + string + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        currencyInput(t, session, menuid, elementval, val1, boole, element, keyValues);
        append(t, "</div></div>");

    }

    public static void currencyField(StringBuilder t, UserSession session, String menuid, double d, String val1, String string, boolean boole, String element, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (string.isEmpty() ? "" : ("<label class=\"col-sm-4  control-label\" >" + (boole ? "<span class='red'>* </span>" : "") + string + ":</label>"))
                + "<div class=\"col-sm-8 contol-holder\">");
        currencyInput(t, session, menuid, formatAmount(d), val1, boole, element, keyValues);
        append(t, "</div></div>");

    }

    public static void currencyInput(StringBuilder t, UserSession session, String menuid, String elementval, String val1, boolean boole, String element, String... keyValues) {
        append(t, "<div class=\"input-group\">"
                + "                   <span class=\"input-group-addon " + element + "tcurrency span_tcurrency\" default='" + (val1 != null ? val1 : "") + "'>" + (val1 != null ? val1 : "") + "</span>"
                + "<input" + (boole ? " required=\"required\" " : "")
                + " class=\"form-control\"" + " name=\"" + menuid + "\" "
                + " value=\"" + (elementval == null ? "" : escapeHtml(elementval)) + "\" "
                + " type=\"text\""
                + " maxlength='18'"
                + " pattern='[0-9,\\\\,]+(\\.[0-9]{1,2})?'"
                + " title=\"" + translate(session, "This should be a number with at most 2 decimal places and without minus sign") + "\" ");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ></div>");
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String elementit, String name, String value) {
        decimalField(t, clientSession, elementit, name, value, "", false);
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, boolean boole) {
        decimalField(t, clientSession, elementit, name, value, "", boole);
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String thisEl, boolean boole) {
        inputField(t, clientSession, boole, value,
                new String[]{"type", "number", "name", elementit, "value", name, "id", thisEl,
                    "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(clientSession, "This should be a number with at most 2 decimal places")});
    }

    public static void decimalField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String id, String outfunc, boolean boole) {
        inputField(t, clientSession, boole, value,
                new String[]{"type", "number", "name", elementit, "value", name, "id", id,
                    "pattern", "[0-9]+(\\.[0-9]{1,2})?", "min", "0", "step", "0.01", "maxlength", "13", "title", translate(clientSession, "This should be a number with at most 2 decimal places"), "onchange", outfunc});
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String elementit, String name, String value) {
        integerField(t, clientSession, elementit, name, value, "", -1, false);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, int maxval) {
        integerField(t, clientSession, elementit, name, value, "", maxval, false);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, boolean boole) {
        integerField(t, clientSession, elementit, name, value, "", -1, boole);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String thisEl, boolean boole) {
        integerField(t, clientSession, elementit, name, value, thisEl, -1, boole);
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String thisEl, int maxval, boolean boole) {
        if (maxval == -1) {
            maxval = Integer.MAX_VALUE;
        }
        inputField(t, clientSession, boole, value,
                new String[]{"type", "number", "name", elementit, "value", name, "id", thisEl,
                    "pattern", "[0-9]+", "min", "0", "max", (maxval) + "", "step", "1", "maxlength", "10", "title", translate(clientSession, "This should be a number without decimal places")});
    }

    public static void integerField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String thisEl, String outfunc, int maxval, boolean boole) {
        if (maxval == -1) {
            maxval = Integer.MAX_VALUE;
        }
        inputField(t, clientSession, boole, value,
                new String[]{"type", "number", "name", elementit, "value", name, "id", thisEl,
                    "pattern", "[0-9]+", "min", "0", "max", (maxval) + "", "step", "1", "maxlength", "10", "title", translate(clientSession, "This should be a number without decimal places"), "onchange", outfunc});
    }

    public static void mobileField(StringBuilder t, UserSession clientSession, String elementit, String name, String value) {
        mobileField(t, clientSession, elementit, name, value, "", false);
    }

    public static void mobileField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, boolean boole) {
        mobileField(t, clientSession, elementit, name, value, "", boole);
    }

    public static void mobileField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String thisEl, boolean boole) {
        if (clientSession.getIntSetting("MobileNumberLength") > 0) {
            inputField(t, clientSession, boole, value,
                    new String[]{"type", "text", "name", elementit, "value", name, "id", thisEl,
                        "pattern", "[0-9,\\-,\\+]{" + clientSession.getIntSetting("MobileNumberLength") + "}",
                        "minlength", clientSession.getSetting("MobileNumberLength"), "maxlength", clientSession.getSetting("MobileNumberLength"),
                        "title", translate(clientSession, "Enter the Mobile Number " + clientSession.getSetting("MobileNumberLength") + " digits")});
        } else {
            inputField(t, clientSession, boole, value,
                    new String[]{"type", "text", "name", elementit, "value", name, "id", thisEl,
                        "pattern", "[0-9,\\-,\\+]{11,}",
                        "minlength", "11", "maxlength", "15", "title", translate(clientSession, "Enter the Mobile Number minimum of 11 digits")});
        }
    }

    public static void domainField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, boolean boole) {
        domainField(t, clientSession, elementit, name, value, "", boole);
    }

    public static void domainField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String thisEl, boolean boole) {
        inputField(t, clientSession, boole, value,
                new String[]{"type", "text", "name", elementit, "value", name, "id", thisEl,
                    "pattern", "[a-z,A-Z,0-9,\\-,.]{3,}", "title", translate(clientSession, "Enter a domain name e.g mail.domain.com")});
    }

    public static void emailField(StringBuilder t, UserSession clientSession, String elementit, String name, String value) {
        inputField(t, clientSession, false, value,
                new String[]{"type", "email", "name", elementit, "value", name});
    }

    public static void emailField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, boolean boole) {
        inputField(t, clientSession, boole, value,
                new String[]{"type", "email", "name", elementit, "value", name});
    }

    public static void emailField(StringBuilder t, UserSession clientSession, String elementit, String name, String value, String thisEl, boolean boole) {
        inputField(t, clientSession, boole, value,
                new String[]{"type", "email", "name", elementit, "value", name, "id", thisEl});
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String string, String... keyValues) {
        popupPickerField(t, session, menuid, el, "", string, true, false, "", keyValues);
    }

    public static void requiredPopupPickerField(StringBuilder t, UserSession session, String menuid, String el, String string, String... keyValues) {
        popupPickerField(t, session, menuid, el, "", string, true, true, "", keyValues);
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, String... keyValues) {
        popupPickerField(t, session, menuid, el, val1, string, true, false, "", keyValues);
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, String element, String... keyValues) {
        popupPickerField(t, session, menuid, el, val1, string, true, false, element, keyValues);
    }

    public static void requiredPopupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, String element, String... keyValues) {
        popupPickerField(t, session, menuid, el, val1, string, true, true, element, keyValues);
    }

    public static void popupPickerField(StringBuilder t, UserSession session, String menuid, String el, String val1, String string, boolean boole, boolean popbool, String element, String... keyValues) {
        append(t, "<div class=\"form-group\">"
                + (string.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (popbool ? "<span class='red'>* </span>" : "") + string + ":</label>")
                + "<div class=\"col-sm-8 contol-holder \">"+ "<div class=\"input-group\">"
                + "<div class=\"input-group-btn\"> "
                + "<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().click()\" type=\"button\"><i class=\"fa fa-caret-down\"></i></button></div>"
                + "<input "
                + "readonly=\"readonly\" "
                + ((val1 == null ? "" : " value=\"" + escapeHtml(val1) + "\" "))
                + ((el == null ? "" : (" name=\"" + el + "\" ")))
                + ((boole ? " setaltdata=\"1\"" : ""))
                + ((popbool ? " required=\"required\"" : ""))
                + " popupclass=\"" + menuid + "\" "
                + " class=\"form-control PopupControl\"");
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ><div class=\"input-group-btn\"> <button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().val('').parent().next().empty();\" type=\"button\"><i class=\"fa fa-times\"></i></button></div></div>"+

                "                   <div class=\"input-group popuppickerdesc\" default=\"" + element + "\" >" + element + "</div>" + 
                 "             </div>" +
                "</div>");

    }

    public static void popupPicker(StringBuilder t, UserSession session, String menuid, String el, String val1, boolean boole, boolean popbool, String element, String... keyValues) {
        append(t, "<div class=\" \"><input "
                + "readonly=\"readonly\" "
                + ((val1 == null ? "" : " value=\"" + escapeHtml(val1) + "\" "))
                + ((el == null ? "" : (" name=\"" + el + "\" ")))
                + ((boole ? " setaltdata=\"1\"" : ""))
                + ((popbool ? " required=\"required\"" : ""))
                + " popupclass=\"" + menuid + "\" "
                + " class=\"PopupControl\""
        );
        if (keyValues != null && keyValues.length % 2 == 0) {
            for (int j = 0; j < keyValues.length; j += 2) {
                if (!keyValues[j + 1].isEmpty()) {
                    append(t, " " + keyValues[j] + "=\"" + keyValues[j + 1] + "\" ");
                }
            }
        }
        append(t, " ></div><div class=\" popuppickerdesc\" >" + element + "</div>");
    }
    
}
