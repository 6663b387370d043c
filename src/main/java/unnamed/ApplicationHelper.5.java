package unnamed;
import javax.servlet.http.HttpServletRequest;

public class ApplicationHelper extends CountryOptions {
    public static void renderCustomFields(int stateCode, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {
        renderCustomFields(userSession.getItemClassCode(), stateCode, queryData, req, strOut, userSession, db);
    }

    /*
    stateCode values
    1= add new form
    11= add new form, quick form fields only
    2= advanced search form(bootstrap)
    3= view details screen(view record)
    0= edit form
    */
    public static void renderCustomFields(String itemclassCode, int stateCode, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {
        QueryResult rs = null;
        String strSQL = "";
        String strVal = "";
        int rowCount = 0;
        switch (stateCode) {

            case 2:
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;
                    if (dType.equalsIgnoreCase("DATE")) {
                        String fStartVal;
                        String fStopVal;
                        String caption = rs.getString("FieldName");
                        fStartVal = caption + "_startDate";
                        fStopVal = caption + "_stopDate";

                        addDateRange(strOut, userSession, rs.getString("FieldLabel"), fStartVal, "-1", fStopVal, "-1", "");
                    } else if (dType.equalsIgnoreCase("TIME")) {
                        String fStartVal;
                        String fStopVal;
                        String caption = rs.getString("FieldName");
                        fStartVal = caption + "_startTime";
                        fStopVal = caption + "_stopTime";

                        appendTimeRange(strOut, userSession, rs.getString("FieldLabel"), fStartVal, "-1", fStopVal, "-1", false);
                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        String fStartVal;
                        String fStopVal;
                        String caption = rs.getString("FieldName");
                        fStartVal = caption + "_startDate";
                        fStopVal = caption + "_stopDate";

                        appendDateTimeRange(strOut, userSession, rs.getString("FieldLabel"), fStartVal, "-1", fStopVal, "-1", false);
                    } else if (dType.equalsIgnoreCase("BOOL")) {
                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "" +
                                "<select class=\"form-control\"  name=\"" + rs.getString("FieldName") + "\">" +
                                "<option value=\"\">Any</option>" +
                                "<option value=\"1\" >Yes</option>" +
                                "<option value=\"0\">No</option>" +
                                "</select>");
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "" +
                                "<select class=\"form-control\"  name=\"" + rs.getString("FieldName") + "\" >" +
                                "<option value=''>Any</option>" +
                                "<option value='-1'>NOT-YET</option>" +
                                "<option value='0'>IN-PROGRESS</option>" +
                                "<option value='1'>COMPLETED</option>" +
                                "</select>");
                    } else if (dType.equalsIgnoreCase("LIST")) {
                        String[] listprs = rs.getString("ListValues").split(",");
                        appendFormGroupOpen(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")));
                        appendHtml(strOut, "<select class=\"select2 form-control\"  name=\"" + rs.getString("FieldName") + "\" >" +
                                "<option value=''>Any</option>");
                        for (String listValue : listprs) {
                            listValue = listValue.trim();
                            appendHtml(strOut, "<option value='" + listValue + "'>" + listValue + "</option>");
                        }
                        appendHtml(strOut, "</select>");
                        appendFormGroupClose(strOut, userSession);

                    } else {


                        String fVal = "";

                        if (hasText(getRawParameter(req, rs.getString("FieldName")))) {
                            fVal = getParameterValue(req, rs.getString("FieldName"));
                        }
                        appendTextInputWithValue(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    }

                }
                break;
            case 11:
            case 1:
                /*
                New form for add screen(bootstrap)
                */
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields` ";
                if (stateCode == 11) {
                    strSQL = strSQL + " where `ShowQuickForm`=1 ";
                }
                strSQL = strSQL + " order by `DisplayOrder` asc";
                rowCount = 0;
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;


                    if (dType.equalsIgnoreCase("DATE")) {

                        addDatePickerWithTimefactor(strOut, userSession, rs.getString("FieldName"), "-1", "", rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("TIME")) {

                        appendTimeField(strOut, userSession, rs.getString("FieldName"), "-1", rs.getString("FieldLabel"), false);
                    } else if (dType.equalsIgnoreCase("DATETIME")) {

                        appendDateTimeField(strOut, userSession, rs.getString("FieldName"), "-1", rs.getString("FieldLabel"), false);
                    } else if (dType.equalsIgnoreCase("BOOL")) {

                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"1\"/>Yes &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"0\"/>No");
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        appendFormGroupWithHtml(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")), "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" checked value=\"-1\"/>NOT-YET &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\"/>IN-PROGRESS &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\"/>COMPLETED");
                    } else if (dType.equalsIgnoreCase("LIST")) {
                        String[] listprs = rs.getString("ListValues").split(",");
                        appendFormGroupOpen(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")));
                        appendHtml(strOut, "<select   name=\"" + rs.getString("FieldName") + "\" >");
                        for (String listValue : listprs) {
                            listValue = listValue.trim();
                            appendHtml(strOut, "<option value='" + listValue + "'>" + listValue + "</option>");
                        }
                        appendHtml(strOut, "</select>");
                        appendFormGroupClose(strOut, userSession);

                    } else if (dType.equalsIgnoreCase("TEXT")) {
                        String fVal = "";
                        String[] ff = new String[2];
                        ff[0] = "rows";
                        ff[1] = "2";

                        appendTextareaInput(strOut, userSession, rs.getString("FieldName"), fVal, localizeCaption(userSession, rs.getString("FieldLabel")), null, false, ff);

                    } else if (dType.equalsIgnoreCase("INT")) {

                        String fVal = "";

                        appendIntegerInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("REAL")
                            || dType.equalsIgnoreCase("DECIMAL")) {

                        String fVal = "";

                        appendDecimalInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else {

                        String fVal = "";
                        appendTextInputMaxLength(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"), rs.getInt("Length"));
                    }

                }
                break;
            case 3:
                /*
                View details rows
                */

                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields` order by `DisplayOrder` asc";
                rowCount = 0;
                boolean bdd = false;
                rs = db.executeQuery(strSQL);

                while (rs.next()) {
                    String dType = rs.getString("DataType");

                    if (bdd) {
                        bdd = false;
                    } else {
                        bdd = true;
                    }
                    appendHtml(strOut, "<tr><td>" + rs.getString("FieldLabel") + ": </td>" + "<td>");

                    strVal = toSafeString(queryData.getString(rs.getString("FieldName")));


                    if (dType.equalsIgnoreCase("DATE")) {
                        appendHtml(strOut, formatDisplayDate(userSession.dateLocale, userSession.getTimeZone(), strVal));

                    } else if (dType.equalsIgnoreCase("TIME")) {
                        appendHtml(strOut, formatDisplayTime(userSession.dateLocale, strVal));

                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        appendHtml(strOut, formatDisplayDateTime(userSession.dateLocale, userSession.getTimeZone(), strVal));

                    } else if (dType.equalsIgnoreCase("BOOL")) {
                        if (queryData.getInt(rs.getString("FieldName")) == 1) {
                            appendHtml(strOut, "<i class=\"taskicon fa fa-check \" />");
                        } else {
                            appendHtml(strOut, "<i class=\"taskicon fa fa-times-circle \" />");
                        }
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        if (queryData.getInt(rs.getString("FieldName")) == 1) {
                            appendHtml(strOut, "<i class=\"taskicon green fa fa-check \" title=\"Completed\"/>");


                        } else if (queryData.getInt(rs.getString("FieldName")) == -1) {
                            appendHtml(strOut, "<i class=\"taskicon pending fa fa-exclamation-triangle\" title=\"Not Yet\"/>");


                        } else {
                            appendHtml(strOut, "<i class=\"taskicon fa fa-gears \" title=\"In Progress\"/>");


                        }

                    } else {
                        appendHtml(strOut, strVal);
                    }
                    appendHtml(strOut, "</td></tr>");
                }

                break;
            case 0:
                /*
                Edit Form bootstrap
                */
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`  order by `DisplayOrder` asc";
                rowCount = 0;
                rs = db.executeQuery(strSQL);

                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;
                    if (dType.equalsIgnoreCase("DATE")) {

                        strVal = queryData.getString(rs.getString("FieldName"));
                        if (isBlank(strVal)) {
                            strVal = "-1";
                        }

                        addDatePickerWithTimefactor(strOut, userSession, rs.getString("FieldName"), toInputDate(userSession.dateLocale, strVal, ""), "", rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("TIME")) {

                        strVal = queryData.getString(rs.getString("FieldName"));
                        if (isBlank(strVal)) {
                            strVal = "-1";
                        }

                        appendTimeField(strOut, userSession, rs.getString("FieldName"), toInputTime(userSession.dateLocale, strVal), rs.getString("FieldLabel"), false);

                    } else if (dType.equalsIgnoreCase("DATETIME")) {

                        strVal = queryData.getString(rs.getString("FieldName"));
                        if (isBlank(strVal)) {
                            strVal = "-1";
                        }

                        appendDateTimeField(strOut, userSession, rs.getString("FieldName"), toInputDateTime(userSession.dateLocale, strVal), rs.getString("FieldLabel"), false);
                    } else if (dType.equalsIgnoreCase("BOOL")) {
                        appendFormGroupWithHtml(strOut,
                                userSession,
                                localizeCaption(userSession, rs.getString("FieldLabel")),
                                "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" "
                                        + (queryData.getInt(rs.getString("FieldName")) == 1 ? "checked" : "") + "/>Yes "
                                        + "&nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" "
                                        + (queryData.getInt(rs.getString("FieldName")) == 0 ? "checked" : "") + "/>No ");
                    } else if (dType.equalsIgnoreCase("THREESTATES")) {

                        appendFormGroupWithHtml(strOut,
                                userSession,
                                localizeCaption(userSession, rs.getString("FieldLabel")),
                                "<input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\" value=\"-1\" " + (queryData.getInt(rs.getString("FieldName")) == -1 ? "checked" : "") + "/>NOT-YET &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"0\" " + (queryData.getInt(rs.getString("FieldName")) == 0 ? "checked" : "") + "/>IN-PROGRESS &nbsp&nbsp&nbsp&nbsp <input  name=\"" + rs.getString("FieldName") + "\" rbig=\"1\" type=\"radio\"  value=\"1\" " + (queryData.getInt(rs.getString("FieldName")) == 1 ? "checked" : "") + "/>COMPLETED ");
                    } else if (dType.equalsIgnoreCase("LIST")) {

                        String[] listprs = rs.getString("ListValues").split(",");
                        appendFormGroupOpen(strOut, userSession, localizeCaption(userSession, rs.getString("FieldLabel")));
                        appendHtml(strOut, "<select class=\"select2\"  name=\"" + rs.getString("FieldName") + "\" >");
                        for (String listValue : listprs) {
                            listValue = listValue.trim();
                            appendHtml(strOut, "<option value='" + listValue + "' " + (queryData.getString(rs.getString("FieldName")).equalsIgnoreCase(listValue) ? "selected" : "") + ">" + listValue + "</option>");
                        }
                        appendHtml(strOut, "</select>");
                        appendFormGroupClose(strOut, userSession);

                    } else if (dType.equalsIgnoreCase("TEXT")) {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);
                        String[] ff = new String[2];
                        ff[0] = "rows";
                        ff[1] = "2";

                        appendTextareaInput(strOut, userSession, rs.getString("FieldName"), fVal, localizeCaption(userSession, rs.getString("FieldLabel")), null, false, ff);

                    } else if (dType.equalsIgnoreCase("INT")) {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);

                        appendIntegerInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else if (dType.equalsIgnoreCase("REAL")
                            || dType.equalsIgnoreCase("DECIMAL")) {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);
                        appendDecimalInput(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"));
                    } else {

                        String fVal = queryData.getString(rs.getString("FieldName"));
                        fVal = toSafeString(fVal);
                        appendTextInputMaxLength(strOut, userSession, rs.getString("FieldName"), fVal, rs.getString("FieldLabel"), rs.getInt("Length"));
                    }

                }
                break;
        }
    }

    public static String buildCustomFieldQuery(int docIndex, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {

        return buildCustomFieldQuery(userSession.getItemClassCode(), docIndex, queryData, req, strOut, userSession, db);

    }

    public static String buildCustomFieldQuery(String itemclassCode, int docIndex, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {
        QueryResult rs = null;
        String strSQL = "";
        String strVal = "";
        String retVal = "";
        switch (docIndex) {
            case 4:
                /*
                Advanced search query creation
                */
                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`  where `ShowSearch`=1 order by `DisplayOrder` asc";
                int rowCount = 0;
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    rowCount += 1;
                    if (dType.equalsIgnoreCase("DATE")) {
                        String iVal;
                        String originalVal = rs.getString("FieldName");
                        iVal = originalVal + "_startDate";
                        String xVal = originalVal + "_stopDate";
                        if (secInput(getRawParameter(req, iVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` >= '" + escapeSqlLiteral(getRequestDate(req, userSession, iVal)) + "'";
                        }
                        if (secInput(getRawParameter(req, xVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` <= '" + escapeSqlLiteral(getRequestDate(req, userSession, xVal)) + "'";
                        }
                    } else if (dType.equalsIgnoreCase("TIME")) {
                        String iVal;
                        String originalVal = rs.getString("FieldName");
                        iVal = originalVal + "_startTime";
                        String xVal = originalVal + "_stopTime";
                        if (secInput(getRawParameter(req, iVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` >= '" + escapeSqlLiteral(getRequestTime(req, userSession, iVal)) + "'";
                        }
                        if (secInput(getRawParameter(req, xVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` <= '" + escapeSqlLiteral(getRequestTime(req, userSession, xVal)) + "'";
                        }
                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        String iVal;
                        String originalVal = rs.getString("FieldName");
                        iVal = originalVal + "_startDate";
                        String xVal = originalVal + "_stopDate";
                        if (secInput(getRawParameter(req, iVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` >= '" + escapeSqlLiteral(getRequestDateTime(req, userSession, iVal)) + "'";
                        }
                        if (secInput(getRawParameter(req, xVal))) {
                            retVal = retVal + " and  `" + rs.getString("FieldName") + "` <= '" + escapeSqlLiteral(getRequestDateTime(req, userSession, xVal)) + "'";
                        }
                    } else if (dType.equalsIgnoreCase("THREESTATES")
                            || dType.equalsIgnoreCase("BOOL")) {
                        if (secInput(getRawParameter(req, rs.getString("FieldName")))) {
                            retVal = retVal + " and   `" + rs.getString("FieldName") + "` = '" + escapeSqlLiteral(getParameterValue(req, rs.getString("FieldName"))) + "' ";
                        }
                    } else {

                        if (secInput(getRawParameter(req, rs.getString("FieldName")))) {
                            retVal = retVal + " and   `" + rs.getString("FieldName") + "` LIKE '%" + escapeSqlLiteral(getParameterValue(req, rs.getString("FieldName"))) + "%' ";
                        }
                    }


                }
                break;
            case -2:
                /*
                Builds the column assignments for all custom fields from the request values
                */

                strSQL = "SELECT * FROM `" + itemclassCode + "_cust_fields`";
                rs = db.executeQuery(strSQL);
                while (rs.next()) {
                    String dType = rs.getString("DataType");
                    strVal = "";

                    if (dType.equalsIgnoreCase("DATE")) {
                        strVal = getRequestDate(req, userSession, rs.getString("FieldName"));
                    } else if (dType.equalsIgnoreCase("TIME")) {
                        strVal = getRequestTime(req, userSession, rs.getString("FieldName"));
                    } else if (dType.equalsIgnoreCase("DATETIME")) {
                        strVal = getRequestDateTime(req, userSession, rs.getString("FieldName"));
                    } else {
                        strVal = getFieldValue(req, rs.getString("FieldName"));

                    }

                    if (isBlank(strVal) && dType.equalsIgnoreCase("THREESTATES")) {
                        strVal = "-1";
                    }

                    if (isBlank(strVal) && (dType.equalsIgnoreCase("BOOL") || dType.equalsIgnoreCase("DECIMAL"))) {
                        strVal = "0";
                    }

                    if (isBlank(strVal) && dType.equalsIgnoreCase("LIST")) {
                        try {
                            String[] listprs = rs.getString("ListValues").split(",");


                            strVal = listprs[0];
                        } catch (Exception ex) {
                        }

                    }

                    if (secInput(strVal)) {
                        retVal = retVal + "`" + rs.getString("FieldName") + "`='" + escapeSqlLiteral(strVal) + "',";
                    } else {
                        retVal = retVal + "`" + rs.getString("FieldName") + "`=NULL,";
                    }
                }
                retVal = stripTrailing(retVal, ',');
                break;
        }
        return retVal;
    }


    public static String[] getCustomFieldNames(int docIndex, QueryResult queryData, HttpServletRequest req, StringBuilder strOut, UserSession userSession, DbConnection db) {

        return buildCustFieldValues(userSession.getItemClassCode(), docIndex, queryData, req, strOut, userSession, db);

    }

    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
