/*
 * Runs a mail merge in several web requests. The user picks a data source, which is either a saved
 * custom query or an uploaded CSV file. A CSV upload is copied into a per-session temporary table,
 * and the user is shown a preview and a compose form. Each valid address in the data then gets its
 * own copy of the message, with `{field}` placeholders filled in. The session attributes
 * `tempmergetable` and `tempmergetabledesc` carry the chosen source and its label between
 * requests. The numeric `action` parameter in each rendered form decides which step `renderPage`
 * dispatches to next. Sending either hands the merged messages to a background job or, for a
 * custom query, stores a row in `mailschedules` to be sent later.
 */
package unnamed;

import com.csvreader.CsvReader;

import java.io.File;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Servlet multipart limits: parts larger than 2 MiB (2097152 bytes) are written to disk while
 * being received, one uploaded file may be at most 10 MiB (10485760 bytes), and a whole request at
 * most 50 MiB (52428800 bytes). This covers both the CSV upload and the `attach[]` files sent with
 * the compose form.
 */
@MultipartConfig(fileSizeThreshold = 2097152, maxFileSize = 10485760L, maxRequestSize = 52428800L)
@WebServlet(name = "User_Mail_Merged", urlPatterns = {"/User_Mail_Merged", "/User_Mail_Merged.jsp"})
public class MailMergeServlet extends ApplicationServlet {

    // Entry point for every step of the merge. It checks access, refuses to go on when mail
    // sending is off or provider code 5 is configured, and then dispatches on `action`. The page
    // is built in `reportOutput` and written only at the end, after the headers are set. The two
    // early returns write their alert directly and skip those headers.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection database, UserSession userSession) {
        // Access and permission checks come before anything reads parameters or session state, so
        // a refused request never reaches the database code below.
        ApplicationHelper.checkAccess(request, response, userSession, database);
        ApplicationHelper.checkPermission(request, userSession, database, "82", true);
        ApplicationHelper.getScriptName(request);
        String reportRenderMode = "";
        StringBuilder reportOutput = new StringBuilder();
        ApplicationHelper.readParameter(request, "rpMode");

        // A status of 0 stops the request here. Only a status of exactly 1 later lets
        // `sendMergedMail` start the background send.
        if (userSession.getEmailSendingStatus() == 0) {
            userSession.addError("Email sending not enabled");
            ApplicationHelper.appendAlerts(reportOutput, userSession);
            ApplicationHelper.writeResponse(response, reportOutput);
            return;
        }
        if (userSession.getMailProvider() == 5) {
            userSession.addError("Specified Mail Provider is not allowed to be used for direct mails");
            ApplicationHelper.appendAlerts(reportOutput, userSession);
            ApplicationHelper.writeResponse(response, reportOutput);
            return;
        }

        // Wraps the real response so that `ApplicationHelper.includeModule` can run a custom-query
        // module and leave its `CoreSQL` and `Fields` request attributes without writing to the
        // client.
        BufferedResponse bufferedResponse = new BufferedResponse(response);
        String actionValue = "";
        int actionMode = 0;
        int dataSourceOption;
        String description;

        // `action` is read only when present, so `actionMode` stays 0 when it is absent and the
        // switch falls through to the data source form.
        if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "action"))) {
            actionValue = ApplicationHelper.getStringParameter(request, "action");
            actionMode = ApplicationHelper.getIntParameter(request, "action");
        }
        dataSourceOption = ApplicationHelper.getIntParameter(request, "DataSourceOption");
        description = ApplicationHelper.getStringParameter(request, "Description");
        // no action given but a data source is already prepared: show its preview
        if (actionValue.isEmpty()) {
            // Example: after a CSV upload, the session holds "`temp_...`". A later request with no
            // action jumps straight to the preview, and the stored label is used when no
            // Description was posted.
            if (ApplicationHelper.hasValue(userSession.getAttribute("tempmergetable"))) {
                actionMode = 3;
                if (ApplicationHelper.isBlank(description)) {
                    description = userSession.getAttribute("tempmergetabledesc") + "";
                }
            }
        }
        // Modes 1, 2 and 3 match the hidden `action` values that the forms rendered below post
        // back: 1 from the data source form, 2 from the compose form. Mode 3 is reached from the
        // no-action branch above. Any other value, including the 0 posted by the "Change
        // datasource" button, shows the data source form again.
        switch (actionMode) {
            case 1:
                prepareDataSource(dataSourceOption, description, request, reportOutput, bufferedResponse, database, userSession);
                break;
            case 2:
                // A send only makes sense while the session still names a source. `sendMergedMail`
                // clears it, so a resubmitted compose form lands in the else branch.
                if (ApplicationHelper.hasValue(userSession.getAttribute("tempmergetable"))) {
                    sendMergedMail(userSession.getAttribute("tempmergetable").toString(), dataSourceOption, description, request, reportOutput, bufferedResponse, database, userSession);
                } else {
                    userSession.addError("No datasource specified. Please start afresh");
                    ApplicationHelper.appendReply(reportOutput, userSession, null);
                    ApplicationHelper.appendAlerts(reportOutput, userSession);
                }
                break;
            case 3:
                showDataPreview(userSession.getAttribute("tempmergetable").toString(), dataSourceOption, description, request, reportOutput, bufferedResponse, database, userSession);
                break;
            default:
                renderDataSourceForm(request, reportOutput, database, userSession);
        }
        // Headers are set only after all HTML is built in `reportOutput`, so the whole page goes
        // out in one write.
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response);
        ApplicationHelper.writeOutput(response.getWriter(), reportOutput);

    }

    // Builds one merged message per valid address, or, for a custom query with scheduling chosen,
    // records a schedule row instead. With source option 0 the rows come from the module's
    // `CoreSQL` query. Any other option reads the temp table, which is then dropped. Validation
    // failures and other exceptions become a session error, and the preview is shown again so the
    // user can correct the form.
    protected void sendMergedMail(String pSourceTable, int dataSourceOption, String description, HttpServletRequest request, StringBuilder reportOutput, BufferedResponse bufferedResponse, DbConnection database, UserSession userSession) {
        try {
            int emailTypeSelected = 0;
            // `SendUsing` is only posted when the compose form offered the personal-account
            // choice, so 0 is kept as the default.
            if (ApplicationHelper.isPresent(ApplicationHelper.getRawParameter(request, "SendUsing"))) {
                emailTypeSelected = ApplicationHelper.getIntParameter(request, "SendUsing");
            }
            String toEmailField = ApplicationHelper.getStringParameter(request, "To");
            String emailSubject = ApplicationHelper.getStringParameter(request, "Subject");
            String emailBodyTemplate = ApplicationHelper.getHtmlParameter(request, "body");
            int scheduleMode = ApplicationHelper.getIntParameter(request, "scheduled");

            // The To field must name a column. The Subject must be present. An empty body is
            // allowed and is replaced with a translated EMPTY placeholder wrapped in a div.
            if (ApplicationHelper.isBlank(toEmailField)) {
                throw new ValidationException("Field for Email Address not selected");
            }
            if (ApplicationHelper.isBlank(emailSubject)) {
                throw new ValidationException("Subject or To not provided");
            }
            if (ApplicationHelper.isBlank(emailBodyTemplate)) {
                emailBodyTemplate = "<div>" + ApplicationHelper.translate(userSession, "EMPTY") + "</div>";
            }
            
            if (ApplicationHelper.getIntParameter(request, "CSSfiles") == 1) {
            }

            // `invalidEmailsHtml` collects a heading for each rejected address and is appended
            // after the alerts. `recipientList` reuses `ColumnDef` as an (address, merged body)
            // pair.
            StringBuilder invalidEmailsHtml = new StringBuilder();
            ArrayList<ColumnDef> recipientList = new ArrayList<>();

            if (dataSourceOption == 0) {
                // Scheduling applies only to custom-query sources, and only when the
                // `SMSScheduleEnabled` setting is non-zero. Otherwise a non-zero `scheduled` value
                // still sends immediately through the else branch.
                if (scheduleMode != 0 && userSession.getIntSetting("SMSScheduleEnabled") != 0) {
                    String scheduleDescription;
                    // Each schedule column defaults to the SQL literal NULL and is replaced only
                    // by the branch that uses it. A one-time schedule leaves the five frequency
                    // columns NULL, and a frequency schedule leaves `ScheduleDateTime` NULL.
                    String scheduleDateTimeExpression = "NULL";
                    String minutesExpression = "NULL";
                    String hoursExpression = "NULL";
                    String daysExpression = "NULL";
                    String weekdaysExpression = "NULL";
                    String monthsExpression = "NULL";
                    // Mode 1 is "Send at a scheduled time". Any other non-zero mode, which the
                    // form offers as 2, is treated as a repeating frequency.
                    if (scheduleMode == 1) {
                        scheduleDescription = ApplicationHelper.getStringParameter(request, "ST_Description");
                        String scheduleDateTime = ApplicationHelper.getDateTimeParameter(request, userSession, "ScheduleDateTime");
                        if (ApplicationHelper.isBlank(scheduleDateTime)) {
                            throw new ValidationException("Schedule Date/Time not specified");
                        }
                        // The escaped date/time text is wrapped in a `TimeStamp('...')` expression
                        // and put into the insert below as SQL, not as a quoted string.
                        scheduleDateTimeExpression = " TimeStamp('" + ApplicationHelper.escapeSql(scheduleDateTime) + "') ";
                    } else {
                        scheduleDescription = ApplicationHelper.getStringParameter(request, "SF_Description");
                        // Each multi-select is joined with commas. Example: choosing "Every Hour"
                        // (`*`) together with 3 gives "*,3". That is not "*" alone but contains
                        // "*", so "*," is removed and the stored value is '3'. Choosing only `*`
                        // stores '*', and choosing nothing also stores '*'.
                        String minuteList = ApplicationHelper.escapeSql(ApplicationHelper.join(",", ApplicationHelper.getParameterValues(request, "Minute[]")));

                        if (ApplicationHelper.isBlank(minuteList)) {
                            minutesExpression = "'*'";
                        } else if (!minuteList.equals("*") && minuteList.contains("*")) {
                            minuteList = minuteList.replace("*,", "");
                            minutesExpression = "'" + minuteList + "'";
                        } else {
                            minutesExpression = "'" + minuteList + "'";
                        }
                        // Hours, days, weekdays and months follow the same three cases as minutes.
                        // Blank means every value, and a leading `*,` is dropped when specific
                        // values are also chosen.
                        String hourList = ApplicationHelper.escapeSql(ApplicationHelper.join(",", ApplicationHelper.getParameterValues(request, "Hour[]")));
                        if (ApplicationHelper.isBlank(hourList)) {
                            hoursExpression = "'*'";
                        } else if (!hourList.equals("*") && hourList.contains("*")) {
                            hourList = hourList.replace("*,", "");
                            hoursExpression = "'" + hourList + "'";
                        } else {
                            hoursExpression = "'" + hourList + "'";
                        }
                        String dayList = ApplicationHelper.escapeSql(ApplicationHelper.join(",", ApplicationHelper.getParameterValues(request, "Day[]")));
                        if (ApplicationHelper.isBlank(dayList)) {
                            daysExpression = "'*'";
                        } else if (!dayList.equals("*") && dayList.contains("*")) {
                            dayList = dayList.replace("*,", "");
                            daysExpression = "'" + dayList + "'";
                        } else {
                            daysExpression = "'" + dayList + "'";
                        }
                        String weekdayList = ApplicationHelper.escapeSql(ApplicationHelper.join(",", ApplicationHelper.getParameterValues(request, "Weekday[]")));
                        if (ApplicationHelper.isBlank(weekdayList)) {
                            weekdaysExpression = "'*'";
                        } else if (!weekdayList.equals("*") && weekdayList.contains("*")) {
                            weekdayList = weekdayList.replace("*,", "");
                            weekdaysExpression = "'" + weekdayList + "'";
                        } else {
                            weekdaysExpression = "'" + weekdayList + "'";
                        }
                        String monthList = ApplicationHelper.escapeSql(ApplicationHelper.join(",", ApplicationHelper.getParameterValues(request, "Month[]")));
                        if (ApplicationHelper.isBlank(monthList)) {
                            monthsExpression = "'*'";
                        } else if (!monthList.equals("*") && monthList.contains("*")) {
                            monthList = monthList.replace("*,", "");
                            monthsExpression = "'" + monthList + "'";
                        } else {
                            monthsExpression = "'" + monthList + "'";
                        }
                    }
                    // Running the module named by the stored `ModulePath` fills the `CoreSQL`
                    // request attribute. That query is saved as `CustomQuery`, so a scheduled send
                    // can run it later instead of a row snapshot.
                    ApplicationHelper.includeModule(request, bufferedResponse, database, "/" + pSourceTable);
                    String baseQuery = (String) request.getAttribute("CoreSQL");
                    // The description is stored as "<schedule description> (<data source label>)",
                    // so the schedule list shows which query it uses.
                    String scheduleInsertQuery = "insert into `mailschedules` set  `ID`=null  ,`UserID`=" + userSession.getUserId()
                            + "  ,`Description`='" + ApplicationHelper.escapeSql(scheduleDescription) + " (" + ApplicationHelper.escapeSql(description) + ")"
                            + "'" + "  ,`ScheduleDateTime`=" + scheduleDateTimeExpression + "  ,`Min`=" + minutesExpression
                            + "  ,`Hou`=" + hoursExpression + "  ,`Day`=" + daysExpression + "  ,`WeD`=" + weekdaysExpression
                            + "  ,`Mon`=" + monthsExpression + "  ,`SendUsing`='" + emailTypeSelected + "'" + "  ,`Subject`='" + ApplicationHelper.escapeSql(emailSubject)
                            + "'" + "  ,`Message`='" + ApplicationHelper.escapeMessage(emailBodyTemplate) + "'" + "  ,`ToField`='" + ApplicationHelper.escapeSql(toEmailField) + "'"
                            + "  ,`CustomQuery`='" + ApplicationHelper.escapeQuery(baseQuery) + "'";
                    System.out.println(scheduleInsertQuery);
                    database.execute(scheduleInsertQuery);
                } else {
                    // Immediate send from a custom query. The module supplies both the SQL and the
                    // ordered `Fields` list. The list's keys are the placeholder names, and its
                    // order is taken to match the result columns.
                    ApplicationHelper.includeModule(request, bufferedResponse, database, "/" + pSourceTable);
                    String baseQuery = (String) request.getAttribute("CoreSQL");
                    List<ColumnDef> fields = (List<ColumnDef>) request.getAttribute("Fields");
                    int fieldCount = fields.size();

                    QueryResult fetchedRow = database.executeQuery(baseQuery);
                    while (fetchedRow.next()) {
                        // The To parameter is a column name, so each row supplies its own
                        // recipient address from that column.
                        String recipientAddress = fetchedRow.getString(toEmailField);
                        if (SmtpMailer.isValidEmail(recipientAddress)) {
                            String mergedBody = emailBodyTemplate;
                            // Column i of the result is paired with field i-1 of the list.
                            // Example: with field key Name and value "Ann", "Dear {Name}" becomes
                            // "Dear Ann". A NULL value is replaced by an empty string.
                            for (int i = 1; i <= fieldCount; i++) {
                                String fieldName = fields.get(i - 1).key;
                                String fieldValue = fetchedRow.getString(i);
                                mergedBody = mergedBody.replace("{" + fieldName + "}", fieldValue == null ? "" : fieldValue);
                            }
                            recipientList.add(new ColumnDef(recipientAddress, mergedBody));
                        } else {
                            // Invalid addresses are skipped, not sent, and are listed for the user
                            // with the address HTML-escaped.
                            invalidEmailsHtml.append("<h3>" + ApplicationHelper.escapeHtml(recipientAddress) + "is an invalid email address</h3>");
                        }
                    }
                    fetchedRow.close();
                }
            } else {
                // The CSV branch will only read from and drop a name of the form `temp_...` in
                // backticks. Any other stored source ends the request with the "start afresh"
                // error.
                if (!isTempTable(pSourceTable)) {
                    throw new ValidationException("No datasource specified. Please start afresh");
                }
                String insertQuery = " select *  from " + pSourceTable;
                QueryResult fetchedRow = database.executeQuery(insertQuery);
                ResultSetMetaData metaData = fetchedRow.getMetaData();
                // For a temp table, the placeholders are the actual column names, including the
                // generated `__ID` column. So `{__ID}` in the body is filled with the row number.
                int columnCount = metaData.getColumnCount();
                while (fetchedRow.next()) {
                    String recipientAddress = fetchedRow.getString(toEmailField);
                    if (SmtpMailer.isValidEmail(recipientAddress)) {
                        String mergedBody = emailBodyTemplate;
                        for (int i = 1; i <= columnCount; i++) {
                            String fieldName = metaData.getColumnName(i);
                            String fieldValue = fetchedRow.getString(i);
                            mergedBody = mergedBody.replace("{" + fieldName + "}", fieldValue);
                        }
                        recipientList.add(new ColumnDef(recipientAddress, mergedBody));
                    } else {
                        invalidEmailsHtml.append("<h3>" + recipientAddress + "is an invalid email address</h3>");
                    }
                }
                fetchedRow.close();
                // The temp table is dropped as soon as its rows are in memory, so a failure after
                // this point cannot reuse it.
                insertQuery = " drop table " + pSourceTable;
                database.executeUpdate(insertQuery);
            }
            // The session source is cleared before sending, so refreshing or resubmitting cannot
            // merge the same data twice.
            userSession.setAttribute("tempmergetable", "");
            userSession.setAttribute("tempmergetabledesc", "");
            // Merged mail is handed over only when at least one address passed validation and the
            // sending status is exactly 1. A schedule insert leaves the list empty and reaches the
            // "scheduled" message instead.
            if (recipientList.size() > 0 && userSession.getEmailSendingStatus() == 1) {
                // Attachments from the `attach[]` inputs are saved once and the same path list is
                // passed to the job for every recipient.
                ArrayList<String> attachmentPaths = ApplicationHelper.saveAttachments(request, userSession, "attach[]");
                MailJobRunner mailSenderRunner = new MailJobRunner(this, recipientList, database, userSession, emailTypeSelected, emailSubject, attachmentPaths);
                // The send runs off the request thread, so the reply only reports how many
                // messages were queued, not whether delivery succeeded.
                ApplicationHelper.runInBackground(mailSenderRunner);
                userSession.addMessage("Total of: " + recipientList.size() + "merged mail  is been processed/sent on the background ");
            } else if (scheduleMode > 0) {
                userSession.addMessage("Merged mail scheduled");
            } else {
                userSession.addError("No merged mail was sent");
            }
            // The reply is assembled in order: the reply header, the connectivity warning, the
            // alerts, and then the list of rejected addresses.
            ApplicationHelper.appendReply(reportOutput, userSession, null);
            renderInternetWarning(request, reportOutput, database, userSession);
            ApplicationHelper.appendAlerts(reportOutput, userSession);
            ApplicationHelper.appendContent(reportOutput, invalidEmailsHtml);

        } catch (Exception e) {
            // On any failure the exception text becomes the session error and the preview and
            // compose form are rendered again, so the alert appears above them.
            userSession.addError(e.getMessage());
            showDataPreview(pSourceTable, dataSourceOption, description, request, reportOutput, bufferedResponse, database, userSession);
        }
    }

    // Renders the first step: a multipart form posting `action` 1, with radio buttons that toggle
    // between a custom query picker and a CSV upload block. Both blocks share the `datasourcedivs`
    // class, so one `toggle()` shows one block and hides the other. The CSV block starts hidden to
    // match the default "Custom Queries" choice.
    protected void renderDataSourceForm(HttpServletRequest request, StringBuilder reportOutput, DbConnection database, UserSession userSession) {
        renderInternetWarning(request, reportOutput, database, userSession);
        ApplicationHelper.appendAlerts(reportOutput, userSession);
        String jsFunctionFormName = "";
        jsFunctionFormName = ApplicationHelper.getScriptName(request);
        // The select's onchange copies the chosen option's text into the hidden Description input
        // just before it, so the query's description is posted as the data source label.
        ApplicationHelper.appendHtml(reportOutput, "<form  action=\"User_Mail_Merged.jsp\"   enctype=\"multipart/form-data\" "
                + " method=\"post\"    rpMode=\"4\"  id=\"" + jsFunctionFormName + "regeditform\" "
                + "targetcontainer=\"1\" >" + "     <input type=\"hidden\" name=\"action\" value=\"1\" />"
                + "<p>Datasource Option: "
                + "<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"0\" checked onchange=\"$('."
                + jsFunctionFormName + "datasourcedivs').toggle()\">Custom Queries "
                + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DataSourceOption\" value=\"1\" "
                + "onchange=\"$('." + jsFunctionFormName + "datasourcedivs').toggle()\">CSV File Upload "
                + "</p>" + "<div  class=\"" + jsFunctionFormName + "datasourcedivs cquery \" >"
                + "<p>Select Custom Query to use:\n"
                + "<input  type=\"hidden\" name=\"Description\" value=\"Uploaded Data\" />"
                + "<select name=\"ModulePath\" onchange=\"$(this).prev().val(this.options[this.selectedIndex].text)\" >"
                + "<option value=\"\" ></option>");
        // Lists the user's queries from two tables in one UNION. Rows from `customquery` keep
        // their own `DS` and `ModulePath` with `Mode` 0. Rows from `customquery_m` get `Mode` 1,
        // `DS` '-1' and the fixed module 'DataQueryBaseM'.
        String sql = "SELECT 0 as `Mode`,`DS`      ,`ID`,`Type`,`ModulePath`,`Description` FROM `customquery` WHERE   "
                + "`UID`=" + userSession.getUserId() + "  " + "union "
                + "SELECT 1 as `Mode`,'-1' as `DS`,`ID`,`Type`,'DataQueryBaseM' as `ModulePath`,`Description` FROM `customquery_m` WHERE   "
                + "`UID`=" + userSession.getUserId() + "";
        QueryResult rowData = database.executeQuery(sql);
        while (rowData.next()) {
            // The option value becomes the module path run later by `includeModule`. Example: an
            // `customquery_m` row with ID 7 gives "DataQueryBaseM?action=6&qid1=7". A row with DS
            // 0 is joined with "&" instead of "?".
            ApplicationHelper.appendHtml(reportOutput, "<option value=\"" + rowData.getString("ModulePath")
                    + (rowData.getInt("DS") == 0 ? "&" : "?") + "action=6&qid" + rowData.getString("Mode")
                    + "=" + rowData.getString("ID") + "\" >" + rowData.getString("Description") + "</option>");
        }
        // The result is released once every option is written, before the rest of the form is
        // appended.
        rowData.release();

        ApplicationHelper.appendHtml(reportOutput, "</select>"
                + "    </p>       <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />       "
                + "<input type=\"submit\"   class=\"btn btn-primary\" value=\"Proceed\" />"
                + "</div><div  class=\"" + jsFunctionFormName + "datasourcedivs csvupload\" style=\"display:none\" >"
                + "<p>Select the CSV file to use:\n"
                + "     <input type=\"file\" name=\"file_csv\" >" + "     </p>"
                + "     <p><input name=\"rowheader\" cbig=\"1\" type=\"checkbox\" value=\"1\" /> "
                + "Check if  First Row is the Header( if checked the first row of your uploaded data will be used as Header )\n" + "     </p>"
                + "       <input type=\"reset\" class=\"btn btn-default\" value=\"Cancel\" />"
                + "       <input type=\"submit\"   class=\"btn btn-primary pull-right\" value=\"Upload Data\" />"
                + "</div>" + "</form>");
    }

    // Handles step 1. A custom query is recorded by its `ModulePath` directly. A CSV upload is
    // loaded row by row into a new temp table whose name is then stored in the session. Either way
    // the preview follows, and any failure shows the data source form again with the error.
    protected void prepareDataSource(int dataSourceOption, String description, HttpServletRequest request, StringBuilder reportOutput, BufferedResponse bufferedResponse, DbConnection database, UserSession userSession) {
        String reportRenderMode = "";
        try {
            String sourceTableName;
            if (dataSourceOption == 0) {
                // For a custom query nothing is copied. The session only remembers which module to
                // run, along with its label.
                sourceTableName = ApplicationHelper.getTextParameter(request, "ModulePath");
                userSession.setAttribute("tempmergetable", sourceTableName);
                userSession.setAttribute("tempmergetabledesc", description);
            } else {
                // `saveUpload` yields the client file name at index 0 and the stored file's path
                // at index 1. The path is what the reader opens and what the finally block
                // deletes.
                String[] uploadedFileDetails = ApplicationHelper.saveUpload(request, userSession, "file_csv");
                if (uploadedFileDetails == null) {
                    throw new ValidationException("No CSV or Excel  File Uploaded");
                }
                String uploadedFileName = uploadedFileDetails[0];
                // Only the last three characters are compared with "csv", and `equals` is
                // case-sensitive. So "list.csv" passes, while "list.CSV" and "list.xlsx" are
                // refused.
                String fileExtension = ApplicationHelper.substringFrom(uploadedFileName, ApplicationHelper.lengthOf(uploadedFileName) - 3);
                if (!fileExtension.equals("csv")) {
                    throw new ValidationException("The File is not a CSV file: " + uploadedFileName);
                }
                CsvReader csvReader = new CsvReader(uploadedFileDetails[1], ',');
                try {
                int hasHeaderRow = 0;
                if (ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "rowheader"))) {
                    // `rowheader` is a checkbox posting 1. Without it, `hasHeaderRow` stays 0 and
                    // the first record is imported as data.
                    hasHeaderRow = ApplicationHelper.parseIntParameter(request, "rowheader");
                }
                int recordsReadCount = 0;
                int totalFieldsCount = 0;
                int firstDataRowIndex = 0;
                int insertedRecordsCount = 0;
                String[] allFieldNames = null;
                String[] dataFieldValues = null;
                // The first record is read before the loop to learn the column count. Every later
                // row is cut or padded to that width.
                csvReader.readRecord();
                allFieldNames = csvReader.getValues();
                if (allFieldNames == null) {
                    throw new ValidationException("Could not process data");
                }
                // The clone keeps the first record's original values as data, because the loop
                // below overwrites `allFieldNames` in place with column names.
                dataFieldValues = allFieldNames.clone();
                totalFieldsCount = csvReader.getColumnCount();
                if (totalFieldsCount <= 0) {
                    throw new ValidationException("Could not process data");
                }
                for (int columnNumber = 0; columnNumber < totalFieldsCount; columnNumber++) {
                    // With a header, each name is passed through `replaceText` with a space and an
                    // underscore, and embedded backticks are doubled so it stays one quoted
                    // identifier. Without a header, the columns are named Column_1, Column_2 and
                    // so on.
                    if (hasHeaderRow == 1) {
                        allFieldNames[columnNumber] = ApplicationHelper.replaceText(" ", "_", allFieldNames[columnNumber]).replace("`", "``");
                    } else {
                        allFieldNames[columnNumber] = "Column_" + (columnNumber + 1);
                    }
                }
                // a header row is not inserted as data
                if (hasHeaderRow == 1) {
                    // With the values set to null, the first pass of the do-while skips its insert
                    // but still counts the record and reads the next one.
                    dataFieldValues = null;
                }
                // An earlier upload's temp table is dropped before a new one is made. A stored
                // custom-query path fails the `isTempTable` test and is only cleared from the
                // session.
                if (ApplicationHelper.hasValue(userSession.getAttribute("tempmergetable"))) {
                    if (isTempTable(userSession.getAttribute("tempmergetable").toString())) {
                        String deleteTableSql = " drop table " + userSession.getAttribute("tempmergetable");
                        database.executeUpdate(deleteTableSql);
                    }
                    userSession.setAttribute("tempmergetable", "");
                    userSession.setAttribute("tempmergetabledesc", "");
                }
                // The backticks are part of the stored name. `isTempTable` relies on them when the
                // name is later read back from the session.
                sourceTableName = "`temp_" + ApplicationHelper.uniqueId() + "`";
                // Every CSV column becomes a nullable TEXT column after an auto-increment `__ID`
                // key. That key numbers the rows in the preview and keeps them in upload order.
                String createTableSql = "create table " + sourceTableName + "" + "(" + "`__ID` BIGINT NOT NULL AUTO_INCREMENT ,";
                for (int i = 0; i < totalFieldsCount; i++) {
                    createTableSql = createTableSql + " `" + allFieldNames[i] + "` TEXT NULL ,";
                }
                createTableSql += "PRIMARY KEY ( `__ID` )" + ") ENGINE=INNODB";
                // A result of -1 or lower is treated as failure, for example when a CSV header is
                // itself named __ID and clashes with the key column.
                if (database.executeUpdate(createTableSql) <= -1) {
                    throw new ValidationException("Could not create temp table ensure that the file does not have any coloumn like __ID ");
                }
                userSession.setAttribute("tempmergetable", sourceTableName);
                String fieldsListSql = "";
                for (int i = 0; i < totalFieldsCount; i++) {
                    String columnName = allFieldNames[i];
                    // `firstDataRowIndex` is 0, so this gives a comma-separated list of every
                    // quoted column: "`A`, `B`, `C`".
                    if (i == firstDataRowIndex) {
                        fieldsListSql = fieldsListSql + "`" + columnName + "`";
                    } else if (i > firstDataRowIndex) {
                        fieldsListSql = fieldsListSql + ", `" + columnName + "`";
                    }
                }

                // Rows are written up to the header's width. A shorter row is padded with empty
                // strings, and a longer row's extra values are dropped.
                int lastHsbIndex = totalFieldsCount;

                // A do-while, so the first record, already read above, is handled before the next
                // read. The loop ends when `readRecord` returns false and `dataFieldValues` stays
                // null.
                do {
                    if (dataFieldValues != null) {
                        String insertedDataSql = "";
                        for (int dataFieldIndex = firstDataRowIndex; dataFieldIndex < lastHsbIndex; dataFieldIndex++) {
                            if (dataFieldIndex == firstDataRowIndex) {
                                insertedDataSql = insertedDataSql + "'" + ApplicationHelper.escapeSql(dataFieldIndex < dataFieldValues.length ? dataFieldValues[dataFieldIndex] : "") + "'";
                            } else {
                                insertedDataSql = insertedDataSql + ", '" + ApplicationHelper.escapeSql(dataFieldIndex < dataFieldValues.length ? dataFieldValues[dataFieldIndex] : "") + "'";
                            }
                        }
                        // INSERT IGNORE means a row the database refuses does not stop the import.
                        // Only inserts that report affected rows add to `insertedRecordsCount`.
                        String insertUpdateSql = "INSERT ignore INTO " + sourceTableName + "(" + fieldsListSql + ") VALUES (" + insertedDataSql + ")";
                        if (database.executeUpdate(insertUpdateSql) > 0) {
                            insertedRecordsCount += 1;
                        }
                    }
                    recordsReadCount += 1;
                    dataFieldValues = null;
                    if (csvReader.readRecord()) {
                        dataFieldValues = csvReader.getValues();
                    }
                } while (dataFieldValues != null);
                renderInternetWarning(request, reportOutput, database, userSession);
                ApplicationHelper.appendAlerts(reportOutput, userSession);
                // The message reports rows inserted, which can be fewer than `recordsReadCount`
                // when a header was skipped or a row was ignored.
                userSession.addMessage("Total records of : " + insertedRecordsCount + " from the uploaded data has been  saved into a temp location ");
                ApplicationHelper.finishUpload(userSession);
                } finally {
                    // Runs on success and on failure, so the reader is closed and the uploaded
                    // file is deleted once its rows are copied or the import stops.
                    csvReader.close();
                    File fileHandler = new File(uploadedFileDetails[1]);
                    fileHandler.delete();
                }
            }
            // `sourceTableName` is either the module path or the new temp table, and the same
            // preview handles both according to `dataSourceOption`.
            showDataPreview(sourceTableName, dataSourceOption, description, request, reportOutput, bufferedResponse, database, userSession);
        } catch (Exception e) {
            // The upload is finished on error as well, and the data source form is shown with the
            // error so the user can choose again.
            ApplicationHelper.finishUpload(userSession);
            userSession.addError(e.getMessage());
            renderDataSourceForm(request, reportOutput, database, userSession);
        }
    }

    // Shows the chosen source with a "Change datasource" button that posts action 0, then prepares
    // the column lists for the compose form. For a custom query, names and labels come from the
    // module's `Fields`. For a temp table, up to five rows are shown and the column names serve as
    // both name and label. Each index in the two arrays refers to the same column.
    @SneakyThrows
    protected void showDataPreview(String pTableName, int dataSourceOption, String description, HttpServletRequest request, StringBuilder reportOutput, BufferedResponse bufferedResponse, DbConnection database, UserSession userSession) {
        renderInternetWarning(request, reportOutput, database, userSession);
        ApplicationHelper.appendAlerts(reportOutput, userSession);
        // The label is HTML-escaped because it comes from a request parameter or the session.
        ApplicationHelper.appendHtml(reportOutput, "<h3> Data Source: " + ApplicationHelper.escapeHtml(description) + ""
                + "    <form    action=\"" + ApplicationHelper.encodeUrl(ApplicationHelper.getRequestPath(request)) + "\""
                + "  method=\"post\"  targetcontainer=\"1\" >" + "<input type=\"hidden\" name=\"action\" value=\"0\" />"
                + "<input type=\"submit\"   class=\"btn btn-primary \" value=\"Change datasource\" />" + "    </form>" + "</h3>");

        int totalFieldsCount = 0;
        String[] columnsNamesArray = null;
        String[] columnsDescriptionArray = null;
        if (dataSourceOption == 0) {
            // Running the module again fills `Fields`, so the merge field list always reflects the
            // query's current definition.
            ApplicationHelper.includeModule(request, bufferedResponse, database, "/" + pTableName);
            List<ColumnDef> fields = (List<ColumnDef>) request.getAttribute("Fields");
            totalFieldsCount = fields.size();
            columnsNamesArray = new String[totalFieldsCount];
            columnsDescriptionArray = new String[totalFieldsCount];
            for (int i = 0; i < totalFieldsCount; i++) {
                ColumnDef fieldObj = fields.get(i);
                columnsNamesArray[i] = fieldObj.key;
                columnsDescriptionArray[i] = fieldObj.value;
            }
        } else {
            ApplicationHelper.appendHtml(reportOutput, "<br/> Displaying the first five rows of your uploaded data:");
            // The same name check as in `sendMergedMail`. It is thrown here while the request is
            // still rendering, and the enclosing `@SneakyThrows` lets it propagate.
            if (!isTempTable(pTableName)) {
                throw new ValidationException("No datasource specified. Please start afresh");
            }
            String sql = "select * from  " + pTableName + " limit 5";
            QueryResult fetchedRow = database.executeQuery(sql);
            ResultSetMetaData metaData = fetchedRow.getMetaData();
            int columnCount = metaData.getColumnCount();
            // the first column is the generated __ID key
            columnsNamesArray = new String[columnCount - 1];
            // Result columns are numbered from 1 and column 1 is `__ID`, so column i goes to array
            // slot i-2. Example: `__ID`, Email, Name gives ["Email", "Name"].
            for (int i = 2; i <= columnCount; i++) {
                columnsNamesArray[i - 2] = metaData.getColumnName(i);
            }
            columnsDescriptionArray = columnsNamesArray;
            // The first header cell is the translated SN label, and each row shows its `__ID`
            // value in that position.
            ApplicationHelper.appendHtml(reportOutput, "<table class=\"table table-condensed table-striped\">" + "<thead><tr><th>" + ApplicationHelper.translate(userSession, "SN") + "</th>");
            for (int i = 2; i <= columnCount; i++) {
                ApplicationHelper.appendHtml(reportOutput, "<th>" + metaData.getColumnName(i) + "</th>");
            }
            ApplicationHelper.appendHtml(reportOutput, "</tr></thead><tbody>");
            boolean rowOdd = false;
            while (fetchedRow.next()) {
                if (rowOdd == false) {
                    rowOdd = true;
                } else {
                    rowOdd = false;
                }
                ApplicationHelper.appendHtml(reportOutput, "<tr>  <td>" + fetchedRow.getString("__ID") + "</td>");
                for (int i = 2; i <= columnCount; i++) {
                    ApplicationHelper.appendHtml(reportOutput, "<td>" + fetchedRow.getString(i) + "</td>");
                }
                ApplicationHelper.appendHtml(reportOutput, "</tr>");
            }
            ApplicationHelper.appendHtml(reportOutput, "</tbody></table>");
            fetchedRow.close();
            // The count matches the arrays built above, which exclude `__ID`.
            totalFieldsCount = columnCount - 1;
        }
        renderComposeForm(request, reportOutput, database, userSession, totalFieldsCount, columnsNamesArray, columnsDescriptionArray, dataSourceOption);
    }

    // Adds a translated red warning paragraph only while `ApplicationHelper.internetAvailable` is
    // false. Otherwise it appends an empty string.
    protected void renderInternetWarning(HttpServletRequest request, StringBuilder reportOutput, DbConnection database, UserSession userSession) {
        ApplicationHelper.appendHtml(reportOutput, "" + (ApplicationHelper.internetAvailable ? ""
                : "<p  class=\"redcolor center\">"
                + ApplicationHelper.translate(userSession, "Ensure your Server is connected to the internet  before sending emails ")
                + "</p>"));
    }

    // Renders step 2, a multipart form posting `action` 2 with the source option. It includes a To
    // column picker, Subject, attachments, a clickable list of merge fields, the message body, and
    // the scheduling controls. The inline script validates the required fields. Clicking a field
    // inserts `{name}` at the caret in the body, which is the placeholder syntax `sendMergedMail`
    // replaces.
    protected void renderComposeForm(HttpServletRequest request, StringBuilder reportOutput, DbConnection database, UserSession userSession, int totalFieldsCount, String[] columnsNamesArray, String[] columnsDescriptionArray, int dataSourceOption) {
        ApplicationHelper.getScriptName(request);
        String jsFunctionFormName = ApplicationHelper.getScriptName(request);
        // All script functions are stored under `pU.ps.<script name>`, and element ids use the
        // same prefix, so several forms on one page do not collide.
        ApplicationHelper.appendHtml(reportOutput, "    <hr/> \n"
                + "<script type=\"text/javascript\">pU.ps." + jsFunctionFormName + "={};"
                + " pU.ps." + jsFunctionFormName + ".Validate=function()\n" + "{\n"
                + " if ($$('" + jsFunctionFormName + "body').value==\"\") {alert('Please Enter Message');return false;}\n"
                + " if ($$('" + jsFunctionFormName + "To').value==\"\") {alert('Please select the To field');return false;}\n"
                + " if ($$('" + jsFunctionFormName + "Subject').value==\"\") {alert('Please enter the subject');return false;}\n"
                + "\t//$$('mailcomposer').submit();\n"
                + "\treturn true;\n" + "};\n"
                + " pU.ps." + jsFunctionFormName + ".resetform=function()\n" + "{\n"
                + " $$('" + jsFunctionFormName + "body').value='';"
                + "$('#" + jsFunctionFormName + "filaAttdiv').empty();" + "};\n"
                + " pU.ps." + jsFunctionFormName + ".insertHTML=function(data)"
                + "{"
                + " pU.ps." + jsFunctionFormName + ".insertHTML2(data);" + "};\n"
                + " pU.ps." + jsFunctionFormName + ".insertHTML2=function(data)"
                + "{"
                + "var content ='{'+data+'}';" + "var myQuery = $$('" + jsFunctionFormName + "body');" + "if (document.selection) {"
                + "   myQuery.focus();" + "   sel = document.selection.createRange();"
                + "   sel.text = content;" + "   myQuery.insert.focus();" + "}"
                + "else if (myQuery.selectionStart || myQuery.selectionStart == '0') {"
                + "   var startPos = myQuery.selectionStart;"
                + "   var endPos = myQuery.selectionEnd;"
                + "   var chainesql= myQuery.value;"
                + "   myQuery.value = chainesql.substring(0, startPos) + content + chainesql.substring(endPos, chainesql.length);"
                + "   myQuery.focus();" + "   startPos+=content.length;"
                + "   myQuery.selectionStart=startPos;" + "   myQuery.selectionEnd=startPos;" + "} else {"
                + "   myQuery.value += content;" + "}" + "};\n"
                + "</script>");
        ApplicationHelper.openForm(reportOutput, userSession, jsFunctionFormName, new String[]{"rpMode", "4", "action", "User_Mail_Merged.jsp", "enctype", "multipart/form-data",
            "validator", "pU.ps." + jsFunctionFormName + ".Validate", "onpostformreset", "pU.ps." + jsFunctionFormName + ".resetform",
            "targetcontainer", "1"});
        // The Default/Personal choice appears only when `MailByUsersAcctEnabled` is 1. Otherwise
        // `SendUsing` is not posted and the server uses 0.
        if (userSession.getIntSetting("MailByUsersAcctEnabled") == 1) {
            ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Send using"), "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"0\"/>"
                    + ApplicationHelper.translate(userSession, "Default E-Mail")
                    + " &nbsp;&nbsp;&nbsp;&nbsp;"
                    + "<input name=\"SendUsing\" rbig=\"1\" type=\"radio\" value=\"1\" checked />"
                    + ApplicationHelper.translate(userSession, "Personal E-Mail"));
        }
        // These hidden fields send the next request to the send step with the same source option
        // the preview used.
        ApplicationHelper.appendHtml(reportOutput, "     <input type=\"hidden\" name=\"action\" value=\"2\" />"
                + "     <input type=\"hidden\" name=\"DataSourceOption\" value=\"" + dataSourceOption + "\" />");
        ApplicationHelper.appendLabel(reportOutput, userSession, ApplicationHelper.translate(userSession, "To(the field containing the email address)"));
        ApplicationHelper.appendHtml(reportOutput, "<select class=\"form-control\" name=\"To\" id=\"" + jsFunctionFormName + "To\" required=\"required\" >"
                + "<option value=''></option>");
        // Each option's value is the column or field key, which is what `sendMergedMail` reads the
        // address from. The visible text is the label.
        for (int i = 0; i < totalFieldsCount; i++) {
            ApplicationHelper.appendHtml(reportOutput, "<option value='" + columnsNamesArray[i] + "'>"
                    + columnsDescriptionArray[i] + "</option>");
        }
        ApplicationHelper.appendHtml(reportOutput, "</select>");
        ApplicationHelper.endField(reportOutput, userSession);
        // A previously posted Subject is re-filled after a failed send, so the user does not lose
        // it when the error page is shown.
        String sValueSubject = ApplicationHelper.hasValue(ApplicationHelper.getRawParameter(request, "Subject")) ? ApplicationHelper.getEscapedParameter(request, "Subject") : "";
        ApplicationHelper.appendTextField(reportOutput, userSession, "Subject", sValueSubject, ApplicationHelper.translate(userSession, "Subject"), null,
                true, new String[]{"rows", "1", "id", jsFunctionFormName + "Subject"});
        // Each click appends another `attach[]` file input with its own Remove link, so any number
        // of attachments can be posted under the one name read by `saveAttachments`.
        ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Attach Files"), "<span class=\"link underline redcolor\" "
                + "onclick=\"$('#" + jsFunctionFormName + "filaAttdiv')"
                + ".append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline\\' onclick=\\'$(this).parent().remove()\\'>"
                + ApplicationHelper.translate(userSession, "Remove") + "</span></p>')\">" + ApplicationHelper.translate(userSession, "Attach File") + "</span>"
                + "<div id=\"" + jsFunctionFormName + "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\">"
                + "</div>");
        ApplicationHelper.appendHtml(reportOutput, "<div class=\"mtb10\" ><div class=\"col-xs-4\">"
                + " <h3 >" + ApplicationHelper.translate(userSession, "Merge Fields") + "</h3>"
                + "<table class=\"table table-condensed table-striped\" >");
        // Each row's click handler passes the column name to `insertHTML`, which wraps it in
        // braces. The label is only displayed.
        for (int i = 0; i < totalFieldsCount; i++) {
            ApplicationHelper.appendHtml(reportOutput, "<tr class=\"link\" title=\"insert field: " + columnsDescriptionArray[i] + "into the message\" "
                    + "onclick=\"pU.ps." + jsFunctionFormName + ".insertHTML('" + columnsNamesArray[i] + "')\">"
                    + "<td>" + columnsDescriptionArray[i] + "</td></tr>");
        }
        // The scheduling block is hidden for CSV sources and when `SMSScheduleEnabled` is 0, which
        // matches the server, which only schedules custom-query sends.
        ApplicationHelper.appendHtml(reportOutput, "</table></div>"
                + "<div class=\"col-xs-8\"><h3 >" + ApplicationHelper.translate(userSession, "Message") + "</h3>"
                + "<textarea id=\"" + jsFunctionFormName + "body\"  name=\"body\" rows=\"8\" style=\"width:100%\" ></textarea>"
                + "</div>  \n" + "</div>" + "<hr/>"
                + "<div style=\"clear: both;" + (dataSourceOption == 1 || userSession.getIntSetting("SMSScheduleEnabled") == 0 ? "display:none" : "") + "\">");
        // The select's onchange shows the one-time block for 1, the frequency block for 2, and
        // hides both for 0.
        ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Schedule Option"),
                "<select  class=\"form-control\" name=\"scheduled\" "
                + " onchange=\"if(this.value==1){$('#" + jsFunctionFormName + "schedulediv').show();$('#" + jsFunctionFormName + "scheduledivfre').hide();}"
                + "else if(this.value==2){$('#" + jsFunctionFormName + "schedulediv').hide();$('#" + jsFunctionFormName + "scheduledivfre').show();}"
                + "else{$('#" + jsFunctionFormName + "schedulediv').hide();$('#" + jsFunctionFormName + "scheduledivfre').hide();}\">"
                + "<option value='0'>" + ApplicationHelper.translate(userSession, "Send Immediately") + "</option>"
                + "<option value='1'>" + ApplicationHelper.translate(userSession, "Send at a scheduled time") + "</option>"
                + "<option value='2'>" + ApplicationHelper.translate(userSession, "Send at a scheduled frequency") + "</option>"
                + "</select>");
        ApplicationHelper.appendHtml(reportOutput, "</div><div id=\"" + jsFunctionFormName + "schedulediv\" style=\"display:none;\">");
        ApplicationHelper.appendTextInput(reportOutput, userSession, "ST_Description", ApplicationHelper.translate(userSession, "Schedule Task Description"));
        ApplicationHelper.appendDateTimeInput(reportOutput, userSession, "ScheduleDateTime", "", "Date/Time", false);
        ApplicationHelper.appendHtml(reportOutput, "</div><div id=\"" + jsFunctionFormName + "scheduledivfre\" style=\"display:none;\">");
        ApplicationHelper.appendTextInput(reportOutput, userSession, "SF_Description", ApplicationHelper.translate(userSession, "Schedule Task Description"));
        // Several option values are already comma lists, for example "0,15,30,45", and the server
        // joins all chosen values with commas.
        ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Minute(s)"), "<select  class=\"select2\" name=\"Minute[]\" size=\"12\" multiple=\"multiple\" >"
                + "<option value=\"0,15,30,45\" selected > Every Fifteen Minutes</option>"
                + "<option  value=\"0,20,40\"> Every Twenty Minutes</option>"
                + "<option  value=\"0\"> 0\n</option>"
                + "<option  value=\"5\"> 5\n</option>"
                + "<option  value=\"10\"> 10\n</option>"
                + "<option  value=\"15\"> 15\n</option>"
                + "<option  value=\"20\"> 20\n</option>"
                + "<option  value=\"25\"> 25\n</option>"
                + "<option  value=\"30\"> 30\n</option>"
                + "<option  value=\"35\"> 35\n</option>"
                + "<option  value=\"40\"> 40\n</option>"
                + "<option  value=\"45\"> 45\n</option>"
                + "<option  value=\"50\"> 50\n</option>"
                + "<option  value=\"55\"> 55</option>"
                + "</select> \n");
        // Like the day, weekday and month lists below, the hour list puts `*` first and
        // pre-selects it. Extra picks then submit as "*,..." and the server strips the leading
        // "*,".
        ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Hour(s)"), "    <select  class=\"select2\" name=\"Hour[]\" size=\"23\" multiple=\"multiple\" >"
                + "<option  value=\"*\" selected > Every Hour      \n</option><option  value=\"0,2,4,6,8,10,12,14,16,18,20,22\"> Every Two Hours\n</option><option  value=\"0,4,8,12,16,20\"> Every Four Hours\n</option><option  value=\"0,6,12,18\" > Every Six Hours\n</option><option  value=\"0,12\"> Every Twelve Hours\n</option><option  value=\"0\"> 12 AM/Midnight\n</option><option  value=\"1\"> 1 AM\n</option><option  value=\"2\"> 2 AM\n</option><option  value=\"3\"> 3 AM\n</option><option  value=\"4\"> 4 AM\n</option><option  value=\"5\"> 5 AM\n</option><option  value=\"6\"> 6 AM\n</option><option  value=\"7\"> 7 AM\n</option><option  value=\"8\"> 8 AM\n</option><option  value=\"9\"> 9 AM\n</option><option  value=\"10\">10 AM\n</option><option  value=\"11\">11 AM\n</option><option  value=\"12\">12 PM/Noon\n</option><option  value=\"13\">1 PM\n</option><option  value=\"14\">2 PM\n</option><option  value=\"15\">3 PM\n</option><option  value=\"16\">4 PM\n</option><option  value=\"17\">5 PM\n</option><option  value=\"18\">6 PM\n</option><option  value=\"19\">7 PM\n</option><option  value=\"20\">8 PM\n</option><option  value=\"21\">9 PM\n</option><option  value=\"22\">10 PM\n</option><option  value=\"23\">11 PM\n</option></select>");
        ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Day(s)"), "<select  class=\"select2\" name=\"Day[]\" size=\"23\" multiple=\"multiple\" ><option  value=\"*\" selected>  Every Day</option><option  value=\"1\"> 1\n</option><option  value=\"2\"> 2\n</option><option  value=\"3\"> 3\n</option><option  value=\"4\"> 4\n</option><option  value=\"5\"> 5\n</option><option  value=\"6\"> 6\n</option><option  value=\"7\"> 7\n</option><option  value=\"8\"> 8\n</option><option  value=\"9\"> 9\n</option><option  value=\"10\"> 10\n</option><option  value=\"11\"> 11\n</option><option  value=\"12\"> 12\n</option><option  value=\"13\"> 13\n</option><option  value=\"14\"> 14\n</option><option  value=\"15\"> 15\n</option><option  value=\"16\"> 16\n</option><option  value=\"17\"> 17\n</option><option  value=\"18\"> 18\n</option><option  value=\"19\"> 19\n</option><option  value=\"20\"> 20\n</option><option  value=\"21\"> 21\n</option><option  value=\"22\"> 22\n</option><option  value=\"23\"> 23\n</option><option  value=\"24\"> 24\n</option><option  value=\"25\"> 25\n</option><option  value=\"26\"> 26\n</option><option  value=\"27\"> 27\n</option><option  value=\"28\"> 28\n</option><option  value=\"29\"> 29\n</option><option  value=\"30\"> 30\n</option><option  value=\"31\"> 31\n</option></select>");
        ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Weekday(s)"), "<select class=\"select2\" name=\"Weekday[]\" size=\"8\" multiple=\"multiple\" ><option   value=\"*\" selected> Every Week Day\n</option><option  value=\"Sun\"> Sunday\n</option><option  value=\"Mon\"> Monday\n</option><option  value=\"Tue\"> Tuesday\n</option><option  value=\"Wed\"> Wednesday\n</option><option  value=\"Thu\"> Thursday\n</option><option  value=\"Fri\"> Friday\n</option><option  value=\"Sat\"> Saturday\n</option></select>");
        ApplicationHelper.appendFormRow(reportOutput, userSession, ApplicationHelper.translate(userSession, "Months(s)"), "<select  class=\"select2\" name=\"Month[]\" size=\"13\" multiple=\"multiple\" ><option  value=\"*\" selected > Every Month\n</option><option  value=\"Jan\"> January\n</option><option  value=\"Feb\"> February\n</option><option  value=\"Mar\"> March\n</option><option  value=\"Apr\"> April\n</option><option  value=\"May\"> May\n</option><option  value=\"Jun\"> June\n</option><option  value=\"Jul\"> July\n</option><option  value=\"Aug\"> August\n</option><option  value=\"Sep\"> September\n</option><option  value=\"Oct\"> October\n</option><option  value=\"Nov\"> November\n</option><option  value=\"Dec\"> December\n</option></select>");
        ApplicationHelper.appendHtml(reportOutput, "</div>");
        ApplicationHelper.appendFormButtons(reportOutput, userSession, jsFunctionFormName, ApplicationHelper.translate(userSession, "Cancel/Reset"), ApplicationHelper.translate(userSession, "Send"));
    }

    // The whole name must be one backtick-quoted identifier starting with `temp_`. For example
    // "`temp_ab12`" matches, while "temp_ab12" without backticks, a module path, and null do not.
    // The result gates every `select` and `drop` run on a session-supplied table name.
    private static boolean isTempTable(String tableName) {
        return tableName != null && tableName.matches("`temp_[^`]+`");
    }

    // Returns the same name the servlet is registered under.
    @Override
    public String getServletInfo() {
        return "User_Mail_Merged";
    }
}
