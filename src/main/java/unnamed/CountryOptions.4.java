package unnamed;

import javax.servlet.http.HttpServletRequest;

public class CountryOptions extends FormHelperBase
{

    public static void appendPopupPicker(StringBuilder sb, UserSession xz, String bb, String cc, String dd,        String ff, boolean reqsFF,   String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (ff.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (reqsFF ? "<span class='red'>* </span>" : "")  + ff + ":</label>")
            + "<div class=\"col-sm-8  contol-holder\">"
            + "                   <div class=\"input-group\">"
            + "<div class=\"input-group-btn\"> "
            + "<button  class=\"btn btn-default \" onclick=\"$(this).parent().next().next().click()\" type=\"button\">"
            + "<i class=\"fa fa-caret-down\"></i>"
            + "</button>"
            + "</div>"
            + "<input type=\"text\" class='hidden-accessible' "
            + (dd != null ? " value=\"" + encodeHtml(dd) + "\" " : "")
            + (cc != null ? " name=\"" + encodeHtml(cc) + "\" "   : "")
            + (reqsFF ? " required=\"required\" "   : "")  );
        if (args != null && args.length % 2 == 0)
            {
                for (int i = 0; i < args.length; i += 2)
                {
                    if (!args[i + 1].isEmpty())
                    {
                        appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                    }
                }
            }
        appendHtml(sb, " ><span class='form-control PopupControl popuppickerplacehlder ' popupclass=\"" + encodeHtml(bb) + "\" "
            + " multiple=\"1\"");
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >");
        if(dd != null && !dd.isEmpty())
        {
        for(String item:dd.split(",") )
        {
            appendHtml(sb, "<span" +
                    " class='selecteditem'>" +
                    "<span onclick='return multiselectremover(this," + encodeHtml(item) + ")' " +
                    "class='remover' " +
                    "title='" + localizeCaption(xz, "remove") + "' >\u00d7</span>" + encodeHtml(item) + "</span>");
        }
        }
        appendHtml(sb, "</span>"
            + "<div class=\"input-group-btn\"> "
            + "<button title=\"remove selected data\"  class=\"btn btn-default \" onclick=\"$(this).parent().prev().prev().val('').next().empty();\" type=\"button\">"
            + "<i class=\"fa fa-times\"></i>"
            + "</button>"
            + "</div>"
            + "</div> "
            + "            </div>"
            + "</div>"
        );
    }

    public static void appendImageUpload(StringBuilder sb, UserSession xz, String cc, String dd, String ff, String fF, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (ff.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + ff + ":</label>")
            + "<div class=\"col-sm-8 contol-holder\">"
            + "<div class=\" text-center bordered\">"
            + "<img " + (dd != null ? "src='" + encodeHtml(dd) + "'" : "") + " "
            + "class=\"img-squared ThumbImage\"/>"
            + "<input accept=\".jpg,.gif,.png\" "
            + " type=\"file\" "
            + "onchange=\"pU.previewImageFile(this,$(this).prev()[0]); " + (fF != null ? encodeHtml(fF) : "") + ";\""
            + (cc != null ? " name=\"" + encodeHtml(cc) + "\" " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >"
            + "</div>"
            + "</div>"
            + "</div>");
    }

    public static void appendFileInput(StringBuilder sb, UserSession xz, String cc, String ff)
    {
        appendTextInputWithFlag(sb, xz, false, ff, new String[]
        {
            "name", cc, "type", "file"
        });
    }

    public static void appendFileInputWithId(StringBuilder sb, UserSession xz, String cc, String ff, String iD)
    {
        appendTextInputWithFlag(sb, xz, false, ff, new String[]
        {
            "name", cc, "type", "file", "id", iD
        });
    }

    public static void appendRequiredFileInput(StringBuilder sb, UserSession xz, String cc, String ff)
    {
        appendTextInputWithFlag(sb, xz, true, ff, new String[]
        {
            "name", cc, "type", "file"
        });
    }
    public static void appendTextInput(StringBuilder sb, UserSession xz, String cc, String ff)
    {
        appendTextInputWithValue(sb, xz, cc, "", ff);
    }

    public static void appendTextInputWithValue(StringBuilder sb, UserSession xz, String cc, String dd, String ff)
    {
        appendTextInputWithFlag(sb, xz, false, ff, new String[]
        {
            "name", cc, "value", dd
        });
    }
    public static void appendTextInputMaxLength(StringBuilder sb, UserSession xz, String cc, String dd, String ff, int ml)
    {
        appendTextInputWithFlagMaxLength(sb, xz, false, ff, ml, new String[]
        {
            "name", cc, "value", dd
        });
    }
    public static void appendTextInputWithId(StringBuilder sb, UserSession xz, String cc, String dd, String ff, String iD)
    {
        appendTextInputWithFlag(sb, xz, false, ff, new String[]
        {
            "name", cc, "value", dd, "id", iD
        });
    }

    public static void appendTextInputWithPlaceholder(StringBuilder sb, UserSession xz, String cc, String dd, String rr, String ff, String iD)
    {
        appendTextInputWithFlag(sb, xz, false, ff, new String[]
        {
            "name", cc, "value", dd, "placeholder", rr, "id", iD
        });
    }
    public static void appendTextInputWithPlaceholderMaxLength(StringBuilder sb, UserSession xz, String cc, String dd, String ff, String iD, int ml)
    {
        appendTextInputWithFlagMaxLength(sb, xz, false, ff, ml, new String[]
        {
            "name", cc, "value", dd, "id", iD
        });
    }

    public static void appendTextInputWithPlaceholderAndIdMaxLength(StringBuilder sb, UserSession xz, String cc, String dd, String rr, String ff, String iD, int ml)
    {
        appendTextInputWithFlagMaxLength(sb, xz, false, ff, ml, new String[]
        {
            "name", cc, "value", dd, "placeholder", rr, "id", iD
        });
    }
    public static void appendRequiredTextInput(StringBuilder sb, UserSession xz, String cc, String dd, String ff)
    {
        appendTextInputWithFlag(sb, xz, true, ff, new String[]
        {
            "name", cc, "value", dd
        });
    }
    public static void appendRequiredTextInputMaxLength(StringBuilder sb, UserSession xz, String cc, String dd, String ff, int ml)
    {
        appendTextInputWithFlagMaxLength(sb, xz, true, ff, ml, new String[]
        {
            "name", cc, "value", dd
        });
    }

    public static void appendRequiredTextInputWithId(StringBuilder sb, UserSession xz, String cc, String dd, String ff, String iD)
    {
        appendTextInputWithFlag(sb, xz, true, ff, new String[]
        {
            "name", cc, "value", dd, "id", iD
        });
    }

    public static void appendRequiredTextInputWithPlaceholder(StringBuilder sb, UserSession xz, String cc, String dd, String rr, String ff, String iD)
    {
        appendTextInputWithFlag(sb, xz, true, ff, new String[]
        {
            "name", cc, "value", dd, "placeholder", rr, "id", iD
        });
    }
    public static void appendRequiredTextInputWithIdMaxLength(StringBuilder sb, UserSession xz, String cc, String dd, String ff, String iD, int ml)
    {
        appendTextInputWithFlagMaxLength(sb, xz, true, ff, ml, new String[]
        {
            "name", cc, "value", dd, "id", iD
        });
    }

    public static void appendRequiredTextInputWithPlaceholderMaxLength(StringBuilder sb, UserSession xz, String cc, String dd, String rr, String ff, String iD, int ml)
    {
        appendTextInputWithFlagMaxLength(sb, xz, true, ff, ml, new String[]
        {
            "name", cc, "value", dd, "placeholder", rr, "id", iD
        });
    }
    public static void appendReadonlyTextInput(StringBuilder sb, UserSession xz, String cc, String dd, String ff)
    {
        appendTextInputWithFlag(sb, xz, false, ff, new String[]
        {
            "name", cc, "value", dd, "readonly", "readonly"
        });
    }

    public static void appendReadonlyTextInputWithId(StringBuilder sb, UserSession xz, String cc, String dd, String ff, String iD)
    {
        appendTextInputWithFlag(sb, xz, false, ff, new String[]
        {
            "name", cc, "value", dd, "id", iD, "readonly", "readonly"
        });
    }

    public static void appendTextInputWithFlag(StringBuilder sb, UserSession xz, boolean reqs, String ff, String... args)
    {
        appendTextInputWithFlagMaxLength(sb, xz, reqs, ff, 50, args);
    }
    public static void appendTextInputWithFlagMaxLength(StringBuilder sb, UserSession xz, boolean reqs, String ff, int ml, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (ff.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (reqs ? "<span class='red'>* </span>" : "") + "" + ff + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"
            + "<input" + " class=\"form-control\""
            + (reqs ? " required=\"required\" " : "") + (ml > 0 ? " maxlength=\"" + ml + "\" " : ""));

        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " ></div>"
            + "</div>");
    }
    public static void appendHiddenInput(StringBuilder sb, UserSession xz, String q, String w, String... args)
    {
        appendHtml(sb, "<input type=\"hidden\" name=\"" + encodeHtml(q) + "\" value=\"" + encodeHtml(w) + "\" ");

        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " />");
    }
    public static void appendCheckboxInput(StringBuilder sb, UserSession xz, String cc, String dd, boolean tt,  String ff, String fF, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + "<div class=\"col-xs-2 col-sm-4  contol-holder right\">"
            + "<input cbig=\"1\" "
            + "type=\"checkbox\" "
            + "name=\"" + encodeHtml(cc) + "\" "
            + "value=\"" + encodeHtml(dd) + "\" "
            + (fF != null ? "onchange=\"" + encodeHtml(fF) + "\" " : "")
            + (tt ? " checked " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >"
            + "</div>"
            + (ff.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8 control-label2\" >" + ff + "</label>")
            + "</div>");

    }

    public static void appendCheckboxWithScript(StringBuilder sb, UserSession xz, String cc, String dd_true, String dd_false, boolean tt,  String ff, String fF, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + "<div class=\"col-xs-2 col-sm-4 contol-holder right\">"
            + "<input cbig=\"1\" "
            + "type=\"checkbox\" "
            + "onchange=\"if(this.checked) $(this).next().val('" + encodeHtml(dd_true) + "'); else $(this).next().val('" + encodeHtml(dd_false) + "'); " + (fF != null ? encodeHtml(fF) : "") + ";\""
            + (tt ? " checked " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >"
            + "<input type=\"hidden\" name=\"" + encodeHtml(cc) + "\" value=\"" + encodeHtml(tt ? dd_true : dd_false) + "\"/> \n"
            + "</div>"
            + (ff.isEmpty() ? "" : "<label class=\"col-xs-10 col-sm-8  control-label2\" >" + ff + "</label>")
            + "</div>");

    }

    public static StringBuilder buildCheckboxSwitch(String cc)
    {
        return buildCheckboxSwitchWithState(cc, "1", "0", false);
    }
    public static StringBuilder buildCheckboxSwitchWithState (String cc, String onVal, String offVal, boolean tt)
    {
        StringBuilder sb = new StringBuilder();

        appendHtml(sb, "<input cbig=\\'1\\' "
            + "type=\\'checkbox\\' "
            + "onchange=\\'if(this.checked) $(this).next().val(" + onVal + "); else $(this).next().val(" + offVal + ");\\'"
            + (tt ? " checked " : ""));
        appendHtml(sb, " ><input type=\\'hidden\\' name=\\'" + encodeHtml(cc) + "\\' value=\\'" + encodeHtml(tt ? onVal : offVal) + "\\'/>");
        return sb;
    }
    public static void appendTextareaInput(StringBuilder sb, UserSession xz, String cc, String dd, String ff, String class_, boolean reqs, String... args)
    {
        appendHtml(sb, "<div class=\"form-group\">"
            + (ff.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (reqs ? "<span class='red'>* </span>" : "") + "" + ff + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"
            + "<textarea" + " class=\"form-control " + (class_ != null ? encodeHtml(class_) : "") + "\" "
            + (cc != null ? " name=\"" + encodeHtml(cc) + "\" " : "")
            + (reqs ? " required=\"required\" " : ""));

        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\" ");
                }
            }
        }
        appendHtml(sb, " >" + encodeHtml(dd) + "</textarea>"
            + "</div>"
            + "</div>");
    }

    public static void appendDateSelect(StringBuilder sb, UserSession xz, String cc, String dd, String ff, boolean reqsFF, String... args)
    {
        if(isEqual(dd, "-1")) dd = "";
        String mo = "";
        String dy = "";
        try
        {
            if(!dd.isEmpty())
            {
                String[] rs = splitBy("-", dd);
                mo = rs[1];
                dy = rs[2];
            }
        }
        catch (Exception ex)
        {
            // an unparsable date leaves both selects empty
        }
        appendHtml(sb, "<div class=\"form-group\">"
            + (ff.isEmpty() ? "" : "<label class=\"col-sm-4  control-label\" >" + (reqsFF ? "<span class='red'>* </span>" : "") + "" + ff + ":</label>")
            + "<div class=\"col-sm-8 contol-holder \">"
            + "<div class=\"input-group\">");
        appendHtml(sb, " <input type=\"hidden\" value=\"" + encodeHtml(dd) + "\" "
            + (cc != null ? " name=\"" + encodeHtml(cc) + "\" " : ""));
        if (args != null && args.length % 2 == 0)
        {
            for (int i = 0; i < args.length; i += 2)
            {
                if (!args[i + 1].isEmpty())
                {
                    appendHtml(sb, " " + args[i] + "=\"" + encodeHtml(args[i + 1]) + "\"");
                }
            }
        }
        appendHtml(sb, " /><select  "
            + (reqsFF ? " required=\"required\" " : "")
            + " onchange=\"if(this.value=='' || this.nextElementSibling.value=='')this.previousElementSibling.value=''; else this.previousElementSibling.value=this.nextElementSibling.nextElementSibling.value+'-'+this.nextElementSibling.value+'-'+this.value;\""
            + ">"
            + "    <option value='' "+(dy.equalsIgnoreCase("") ? " selected ":"")+"> </option>"
            + "    <option value='01' " + (dy.equalsIgnoreCase("01") ? " selected ":"")+">1</option>"
            + "    <option value='02' " + (dy.equalsIgnoreCase("02") ? " selected ":"")+">2</option>"
            + "    <option value='03' " + (dy.equalsIgnoreCase("03") ? " selected ":"")+">3</option>"
            + "    <option value='04' " + (dy.equalsIgnoreCase("04") ? " selected ":"")+">4</option>"
            + "    <option value='05' " + (dy.equalsIgnoreCase("05") ? " selected ":"")+">5</option>"
            + "    <option value='06' " + (dy.equalsIgnoreCase("06") ? " selected ":"")+">6</option>"
            + "    <option value='07' " + (dy.equalsIgnoreCase("07") ? " selected ":"")+">7</option>"
            + "    <option value='08' " + (dy.equalsIgnoreCase("08") ? " selected ":"")+">8</option>"
            + "    <option value='09' " + (dy.equalsIgnoreCase("09") ? " selected ":"")+">9</option>"
            + "    <option value='10' " + (dy.equalsIgnoreCase("10") ? " selected ":"")+">10</option>"
            + "    <option value='11' " + (dy.equalsIgnoreCase("11") ? " selected ":"")+">11</option>"
            + "    <option value='12' " + (dy.equalsIgnoreCase("12") ? " selected ":"")+">12</option>"
            + "    <option value='13' " + (dy.equalsIgnoreCase("13") ? " selected ":"")+">13</option>"
            + "    <option value='14' " + (dy.equalsIgnoreCase("14") ? " selected ":"")+">14</option>"
            + "    <option value='15' " + (dy.equalsIgnoreCase("15") ? " selected ":"")+">15</option>"
            + "    <option value='16' " + (dy.equalsIgnoreCase("16") ? " selected ":"")+">16</option>"
            + "    <option value='17' " + (dy.equalsIgnoreCase("17") ? " selected ":"")+">17</option>"
            + "    <option value='18' " + (dy.equalsIgnoreCase("18") ? " selected ":"")+">18</option>"
            + "    <option value='19' " + (dy.equalsIgnoreCase("19") ? " selected ":"")+">19</option>"
            + "    <option value='20' " + (dy.equalsIgnoreCase("20") ? " selected ":"")+">20</option>"
            + "    <option value='21' " + (dy.equalsIgnoreCase("21") ? " selected ":"")+">21</option>"
            + "    <option value='22' " + (dy.equalsIgnoreCase("22") ? " selected ":"")+">22</option>"
            + "    <option value='23' " + (dy.equalsIgnoreCase("23") ? " selected ":"")+">23</option>"
            + "    <option value='24' " + (dy.equalsIgnoreCase("24") ? " selected ":"")+">24</option>"
            + "    <option value='25' " + (dy.equalsIgnoreCase("25") ? " selected ":"")+">25</option>"
            + "    <option value='26' " + (dy.equalsIgnoreCase("26") ? " selected ":"")+">26</option>"
            + "    <option value='27' " + (dy.equalsIgnoreCase("27") ? " selected ":"")+">27</option>"
            + "    <option value='28' " + (dy.equalsIgnoreCase("28") ? " selected ":"")+">28</option>"
            + "    <option value='29' " + (dy.equalsIgnoreCase("29") ? " selected ":"")+">29</option>"
            + "    <option value='30' " + (dy.equalsIgnoreCase("30") ? " selected ":"")+">30</option>"
            + "    <option value='31' " + (dy.equalsIgnoreCase("31") ? " selected ":"")+">31</option>"
            + "</select>"
            + "<select  " + (reqsFF ? " required=\"required\" " : "")
            + " onchange=\"if(this.value=='' || this.previousElementSibling.value=='')this.previousElementSibling.previousElementSibling.value=''; else this.previousElementSibling.previousElementSibling.value=this.nextElementSibling.value+'-'+this.value+'-'+this.previousElementSibling.value;\""
            + ">"
            + "    <option value='' "+(mo.equalsIgnoreCase("") ? " selected ":"")+"> </option>"
            + "    <option value='01' " + (mo.equalsIgnoreCase("01") ? " selected ":"")+">Jan</option>"
            + "    <option value='02' " + (mo.equalsIgnoreCase("02") ? " selected ":"")+">Feb</option>"
            + "    <option value='03' " + (mo.equalsIgnoreCase("03") ? " selected ":"")+">Mar</option>"
            + "    <option value='04' " + (mo.equalsIgnoreCase("04") ? " selected ":"")+">Apr</option>"
            + "    <option value='05' " + (mo.equalsIgnoreCase("05") ? " selected ":"")+">May</option>"
            + "    <option value='06' " + (mo.equalsIgnoreCase("06") ? " selected ":"")+">Jun</option>"
            + "    <option value='07' " + (mo.equalsIgnoreCase("07") ? " selected ":"")+">Jul</option>"
            + "    <option value='08' " + (mo.equalsIgnoreCase("08") ? " selected ":"")+">Aug</option>"
            + "    <option value='09' " + (mo.equalsIgnoreCase("09") ? " selected ":"")+">Sep</option>"
            + "    <option value='10' " + (mo.equalsIgnoreCase("10") ? " selected ":"")+">Oct</option>"
            + "    <option value='11' " + (mo.equalsIgnoreCase("11") ? " selected ":"")+">Nov</option>"
            + "    <option value='12' " + (mo.equalsIgnoreCase("12") ? " selected ":"")+">Dec</option>"
            + "  </select>"
            + "<input type='text' maxlength='4'  value='2020' style='width:50px;display:none;' onblur=\"if(this.value=='') this.value='2020'; if(this.previousElementSibling.value!='' &&  this.previousElementSibling.previousElementSibling.value!='') this.previousElementSibling.previousElementSibling.previousElementSibling.value=this.value+'-'+this.previousElementSibling.value+'-'+this.previousElementSibling.previousElementSibling.value;\" />"
            + "<button title='Show year' class=\"btn btn-default \" style='width:20px;height:33px;margin:0;padding:0;' onclick=\"this.previousElementSibling.style.display='inline';this.parentNode.removeChild(this); return false;\" ><i class=\"fa fa-caret-right\"></i></button>"
        );
        appendHtml(sb, "</div></div></div>");
    }
    public static void appendDateRangeFilter(HttpServletRequest xx, StringBuilder sb, UserSession xz)
    {
        appendDateRangeFilterWithNames(xx, sb, xz, "", "");
    }

    public static void appendDateRangeFilterWithNames(HttpServletRequest xx, StringBuilder sb, UserSession xz, String sE, String nD)
    {
        String dd1 = "";
        String dd2 = "";
        String tST = "";
        if (sE.isEmpty())
        {
            sE = "startDate";
        }
        if (nD.isEmpty())
        {
            nD = "stopDate";
        }
        if (hasValue(requestParameter(xx, sE)))
        {
            dd1 = cleanValue(requestParameter(xx, sE));
        }
        if (hasValue(requestParameter(xx, nD)))
        {
            dd2 = cleanValue(requestParameter(xx, nD));
        }
        if (hasValue(requestParameter(xx, sE + "_timefactor")))
        {
            tST = cleanValue(requestParameter(xx, sE + "_timefactor"));
        }
        addDateRangeFull(sb, xz, localizeCaption(xz, "Duration of time"), sE, dd1, nD, dd2, tST, false, false);
    }

    private static String encodeHtml(String s)
    {
        if (s == null)
        {
            return null;
        }
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }


}
