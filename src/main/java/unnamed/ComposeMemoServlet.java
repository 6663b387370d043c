/*
 * Either renders the memo compose form or, in rpMode 4 or 5, sends a memo; modes 1–3 add nothing
 * to the page body. Sending writes the attachment links followed by the body into a text file
 * under a new random folder inside ClientResPath/ClientRes. It then stores one messagesent row
 * with the full recipient list, and one message row plus one notification for each recipient. The
 * form can be prefilled from request parameters, and when Path is given the stored body file is
 * read back into the editor. The inbox details page uses this for its reply and forward links.
 */
package unnamed;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the interface for composing and sending internal memos.
 *
 *
 * Served at <code>IMail_compose.jsp</code>. By default the page renders the memo form (recipient picker,
 * subject, body and file attachments). In the save modes (<code>rpMode=4</code> and <code>rpMode=5</code>)
 * it stores the memo body and its attachments, records the sent and received messages, queues a
 * notification for each recipient and logs the action.
 */
@MultipartConfig(fileSizeThreshold = 0, maxFileSize = 1024 * 1024 * 5, maxRequestSize = 1024 * 1024 * 50)
@WebServlet(name = "IMail_compose", urlPatterns = {"/IMail_compose", "/IMail_compose.jsp"})
public class ComposeMemoServlet extends ApplicationServlet {

    // Access is checked twice, the general check and then module code 46, before anything is read
    // from the request.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbCon, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, dbCon);
        ApplicationHelper.checkAccess(request, session, dbCon, "46", true);
        String scriptName = ApplicationHelper.getScriptName(request);
        String msg = "";
        StringBuilder htmlBuilder = new StringBuilder();
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            // Modes 1–3 leave htmlBuilder empty, so only the page frame is rendered.
            case 1, 2, 3 ->
                {
                }
            case 4, 5 -> {
                try {
                    if (false) {
                        throw new SQLException();
                    }
                    ApplicationHelper.verifySession(request, dbCon, session);
                    String RID = ApplicationHelper.getParam(request, "RID");
                    String Subject = ApplicationHelper.getParam(request, "Subject");
                    String body = ApplicationHelper.getTextParam(request, "body");
                    // An empty body is reported with its own message first; the combined check
                    // after it can then only fail on RID or Subject.
                    if (ApplicationHelper.isEmpty(body)) {
                        throw new ValidationException("Message body not provided");
                    }
                    if (ApplicationHelper.isEmpty(RID) || ApplicationHelper.isEmpty(Subject) || ApplicationHelper.isEmpty(body)) {
                        throw new ValidationException("Either Message Body, or Subject or recievers not provided");
                    }

                    // Each memo gets a new random folder, which holds both its attachments and its
                    // body file. The Path stored in the database is relative to ClientRes.
                    String msgPartPath = ApplicationHelper.createRandomId();
                    String fileUploadPath = session.properties.getProperty("ClientResPath") + "/ClientRes/";
                    File theDir = new File(fileUploadPath + msgPartPath + "/");
                    // mkdirs also creates ClientRes and any other missing parent folders.
                    if (!theDir.exists()) {
                        theDir.mkdirs();
                    }
                    String attachList = "";
                    // Each element pairs the uploaded file's original name ([0]) with the path of
                    // its uploaded copy on disk ([1]), as used below.
                    ArrayList<String[]> attachments = ApplicationHelper.getAttachmentList(request, session, "attach[]");

                    if (attachments != null && attachments.size() > 0) {
                        for (String[] uploadedItem : attachments) {
                            // Empty parts are skipped; File.length() is 0 both for a zero-byte
                            // file and for a missing one.
                            if (new File(uploadedItem[1]).length() > 0) {
                                String fileName = uploadedItem[0];
                                // The extension is split at the last dot, so "a.b.pdf" gives the
                                // name "a.b" and the extension ".pdf". Only the name part is
                                // sanitized, and a name without a dot gets no extension.
                                int dotIndex = fileName.lastIndexOf(".");
                                String fileExtension = dotIndex < 0 ? "" : fileName.substring(dotIndex);
                                String fileName2 = dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
                                String cleanName = ApplicationHelper.sanitizeFileName(fileName2, "_") + fileExtension;
                                // The stored name is prefixed with the user id and a random number
                                // from 0 to 1000 inclusive; user 7 with a draw of 483 gives
                                // "7_483_" followed by the cleaned name.
                                fileName = session.getUserId() + "_" + Math.round(Math.random() * 1000) + "_" + cleanName;
                                ApplicationHelper.copyFile(uploadedItem[1], fileUploadPath + msgPartPath + "/" + fileName);
                                // %7C is the URL-encoded "|" that separates the folder from the
                                // file name in the download ID. The visible label is the cleaned
                                // name without the prefix.
                                attachList = attachList + "<p><dtag onclick=\"pU.dodtagclick(this)\" src=\"download.jsp?_durl=1&ID=" + msgPartPath + "%7C" + fileName + "\">" + cleanName + "</dtag></p>";
                            }
                        }
                    }
                    // The "Attached Files" wrapper is added only when at least one attachment was
                    // kept.
                    if (ApplicationHelper.hasContent(attachList)) {
                        attachList = "<div><p class='redcolor'>" + ApplicationHelper.translate(session, "Attached Files") + ": </p>" + attachList + "</div>";
                    }
                    // The body file name is a file stamp plus a random number from 0 to 10000,
                    // placed in the same folder as the attachments.
                    String path = msgPartPath + "/" + ApplicationHelper.createFileStamp() + Math.round(Math.random() * 10000) + ".txt";
                    // The attachment block is written before the body, so it appears at the top
                    // when the file is shown.
                    ApplicationHelper.writeFile(fileUploadPath + path, attachList + body);
                    // One messagesent row records the raw comma-separated recipient list, with the
                    // same relative path used by every recipient's copy.
                    dbCon.executeUpdate("INSERT INTO `messagesent` (`DateTime`,`DateTime_`,`SenderID`, `ReceiverIDS`, `Subject`, `Path`)" + "VALUES (UTC_TIMESTAMP(),UTC_TIMESTAMP(),'" + session.getUserId() + "', '" + RID + "', '" + Subject + "','" + path + "')");
                    for (String AssignID : ApplicationHelper.splitList(",", RID)) {
                        dbCon.executeUpdate("INSERT INTO `message` (`ID` ,`DateTime` ,`DateTime_`,`SenderID`, `Name`,`ReceiverID`, `Subject`, `Path`)" + "\tVALUES (NULL ,UTC_TIMESTAMP() ,UTC_TIMESTAMP(), '" + session.getUserId() + "', '"
                                + ApplicationHelper.encodeForDb(session.getUserName()) + "','" + AssignID + "', '" + Subject + "','" + path + "')");
                        // getLastInsertId is read right after the message insert, so each link
                        // targets that recipient's own row; another insert placed between them
                        // would change the ID.
                        String detailslink = "IMail_inboxdetails.jsp?_durl=1&ID=" + dbCon.getLastInsertId() + "";
                        ApplicationHelper.queueNotification(session, dbCon, 24, 0, AssignID, "MEMO from " + session.getUserName() + ": " + Subject, detailslink, body, false);
                    }
                    ApplicationHelper.logMemoSent(request, dbCon, session);
                    session.addSuccessMessage("Memo with subject: '" + Subject + "' sent");
                    ApplicationHelper.logActivity(request, session, dbCon, ApplicationHelper.safeTranslate(session, "sent") + " " + ApplicationHelper.safeTranslate(session, "memo") + " " + ApplicationHelper.safeTranslate(session, "with") + " " + ApplicationHelper.safeTranslate(session, "subject") + " :" + Subject + " " + ApplicationHelper.safeTranslate(session, "to") + " " + RID);
                    // The session is refreshed after the send is logged.
                    ApplicationHelper.refreshSession(session);
                } catch (SQLException e) {
                    ApplicationHelper.logSqlError(dbCon.getLogWriter(), e, session, getServletInfo());
                } catch (Exception e) {
                    session.addErrorMessage(e.getMessage());
                }
                // The reply is appended after the save attempt whether it succeeded or failed.
                ApplicationHelper.appendReply(htmlBuilder, session, null);
            }
            default -> {
                // The client-side Validate function blocks submission when the body textarea is
                // empty, and resetform clears the body and removes all attachment inputs.
                ApplicationHelper.appendHtml(htmlBuilder, "<script type=\"text/javascript\"> pU.ps." + scriptName + ".Validate=function()\n" + "{\n" + " if ($$('" + scriptName + "body').value==\"\") {alert('Please Enter Message');return false;}\n"
                        + "\treturn true;\n" + "}\n" + " pU.ps." + scriptName + ".resetform=function()\n" + "{\n" + " $$('" + scriptName + "body').value='';" + "$('#" + scriptName + "filaAttdiv').empty();" + "}\n" + "</script>");
                // The form posts back with rpMode 4 as multipart data, so the attach[] file parts
                // reach the send branch.
                ApplicationHelper.openForm(htmlBuilder, session, scriptName, new String[]{"rpMode", "4", "action", "IMail_compose.jsp", "enctype", "multipart/form-data", "validator", "pU.ps." + scriptName + ".Validate", "onpostformreset", "pU.ps." + scriptName + ".resetform"});

                // The recipients and subject are prefilled from the request, which is how the
                // inbox page's reply link pre-addresses a memo.
                ApplicationHelper.writeUserPicker(htmlBuilder, session, "userpicker", "RID", ApplicationHelper.hasContent(ApplicationHelper.getRawParam(request, "RID")) ? ApplicationHelper.getSafeParam(request, "RID") : "", ApplicationHelper.translate(session, "Recipients"), true, new String[0]);
                ApplicationHelper.writeTextareaField(htmlBuilder, session, "Subject", ApplicationHelper.hasContent(ApplicationHelper.getRawParam(request, "Subject")) ? ApplicationHelper.getSafeParam(request, "Subject") : "", ApplicationHelper.translate(session, "Subject"), null, true, new String[]{"rows", "1", "maxlength", "150"});
                // Each click appends a file input named attach[], the name that getAttachmentList
                // reads, together with a Remove link that deletes its own paragraph.
                ApplicationHelper.writeFileAttachControl(htmlBuilder, session, ApplicationHelper.translate(session, "Attach Files"), "<span class=\"link underline redcolor\" onclick=\"$('#" + scriptName + "filaAttdiv').append('<p><input class=\\'inline\\' name=\\'attach[]\\' type=\\'file\\' /><span class=\\'ml10 link underline\\' onclick=\\'$(this).parent().remove()\\'>" + ApplicationHelper.translate(session, "Remove") + "</span></p>')\">" + ApplicationHelper.translate(session, "Attach File") + "</span>" + "<div id=\"" + scriptName + "filaAttdiv\" style=\" width:100%; max-height:200px; overflow:auto\"></div>");

                ApplicationHelper.appendHtml(htmlBuilder, " \n<textarea id=\"" + scriptName + "body\" class=\"htmleditable\" name=\"body\"  >");
                // The body prefill order is an explicit body parameter first, otherwise the stored
                // file at Path. That file gets a forward header when From is present, or else a
                // reply header when Reply is present.
                if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "body"))) {
                    ApplicationHelper.appendHtml(htmlBuilder, ApplicationHelper.escapeHtml(ApplicationHelper.getSafeParam(request, "body")));
                } else if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Path"))) {
                    if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "From"))) {
                        ApplicationHelper.appendHtml(htmlBuilder, "<b>" + ApplicationHelper.translate(session, "Forwarded Message") + "</b> <br/> <b>" + ApplicationHelper.translate(session, "From") + ": </b> " + ApplicationHelper.escapeHtml(ApplicationHelper.getSafeParam(request, "From")) + "<br/><b>" + ApplicationHelper.translate(session, "Date/Time Sent") + ": </b> " + ApplicationHelper.escapeHtml(ApplicationHelper.getSafeParam(request, "Date")) + "<br/>");
                    } else if (ApplicationHelper.isPresent(ApplicationHelper.getRawParam(request, "Reply"))) {
                        ApplicationHelper.appendHtml(htmlBuilder, "<b>" + ApplicationHelper.translate(session, "From") + ": </b> " + ApplicationHelper.escapeHtml(ApplicationHelper.getSafeParam(request, "Reply")) + "<br/><b>" + ApplicationHelper.translate(session, "Date/Time Sent") + ": </b> " + ApplicationHelper.escapeHtml(ApplicationHelper.getSafeParam(request, "Date")) + "<br/>");
                    }
                    // The ../ and ..\ sequences are stripped repeatedly until none remain. A
                    // sequence re-formed by one pass is removed by the next, so "....//" becomes
                    // "../" and then "".
                    String path = ApplicationHelper.getSafeParam(request, "Path").replace("../", "").replace("..\\", "");
                    while (path.contains("../") || path.contains("..\\")) {
                        path = path.replace("../", "").replace("..\\", "");
                    }
                    // The file is read from the same ClientRes root that the send branch writes
                    // to.
                    ApplicationHelper.appendHtml(htmlBuilder, ApplicationHelper.readFileContents(session.properties.getProperty("ClientResPath") + "/ClientRes/" + path));
                }
                ApplicationHelper.appendHtml(htmlBuilder, "</textarea>");
                ApplicationHelper.writeSubmitButtons(htmlBuilder, session, scriptName, ApplicationHelper.translate(session, "Cancel/Reset"), ApplicationHelper.translate(session, "Send"));
            }
        }

        ApplicationHelper.renderPage(request, response, dbCon, session, ApplicationHelper.translate(session, "Write/Compose Memo"), htmlBuilder, rpMode);
    }

    // This name is also passed to logSqlError as the source label.
    @Override
    public String getServletInfo() {
        return "IMail_compose";
    }
}
