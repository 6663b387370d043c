/*
 * Shows one customer's record as an HTML page and can first append a dated note to that record.
 * renderPage checks access and module privilege, saves a posted note when the save2 flag and
 * privilege 190 are present, then loads the customer row by ID. Without privilege 80 that lookup
 * is also limited to rows whose UserID is the session user. Markup is gathered in one
 * StringBuilder, with sections added or left out by session settings and privileges. A second
 * query reads the last transaction, and the page ends with the stored notes filtered through
 * NOTES_POLICY and a form that posts back here.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

/**
 * Both paths are mapped because the note form below posts to Cust_Details.jsp, so a submitted note
 * comes back to this same servlet.
 */
@WebServlet(name = "Cust_Details", urlPatterns = {"/Cust_Details", "/Cust_Details.jsp"})
public class CustDetailsServlet extends ApplicationServlet {

    /** what a shown note may keep: formatting, blocks, and the class of its header's div and span */
    private static final PolicyFactory NOTES_POLICY = Sanitizers.FORMATTING.and(Sanitizers.BLOCKS)
            .and(new HtmlPolicyBuilder().allowElements("div", "span").allowAttributes("class").onElements("div", "span").toFactory());

    // Builds the whole page and writes it in one call at the end. The one exception is an unknown
    // or hidden customer: alerts go out straight through writeResponse without the usual page
    // frame. The note save runs before the customer query, so the notes shown already include a
    // note added in the same request.
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession session) {
        // Both checks run before any parameter is read or the database is written, so the note
        // update below is never reached ahead of them.
        ApplicationHelper.checkAccess(request, response, session, dbConnection);
        ApplicationHelper.checkModulePrivilege(request, session, dbConnection, "4,80", true);
        // The script name serves as a prefix for the textarea id and the client-side Validate
        // function at the end, so each form on a page gets its own names.
        String formId = ApplicationHelper.getScriptName(request);
        StringBuilder html = new StringBuilder();
        // rpMode is only passed on to the final ApplicationHelper.renderPage call.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        String custId = ApplicationHelper.getStringParam(request, "ID");
        // Only the exact string "0" is refused here; the ID stays a string and goes unchanged into
        // the where map below.
        if (custId.equalsIgnoreCase("0")) {
            throw new ValidationException("No Detailed Info for Walk-in");
        }
        // The hidden field save2=1 in the form at the end sets this flag, so a plain page load
        // skips straight to the lookup.
        if (session.hasPrivilege(190) && ApplicationHelper.isFlagSet(ApplicationHelper.getParam(request, "save2"))) {
            try {
                ApplicationHelper.initSettings(request, dbConnection, session);
                // The body is read raw because it comes from an HTML editor; an empty body skips
                // the update, the log entry and the success message.
                String note = ApplicationHelper.getRawParam(request, "body");
                if (ApplicationHelper.isNotEmpty(note)) {
                    // The header span carries class cdd, and the wrapping div carries class cdiv.
                    // NOTES_POLICY keeps the class attribute on div and span, so this styling
                    // survives when the notes are shown later.
                    String noteHead = "<span class='cdd'>On " + ApplicationHelper.formatDate(session.locale) + " " + session.getMemberLabel() + "-ID:" + session.getUserId() + " Added:</span>";
                    // The header and the user's text are passed through sanitizeNote together as
                    // one fragment.
                    note = ApplicationHelper.sanitizeNote("<div class='cdiv'>" + noteHead + note + "</div>");
                    // A null Notes is turned into '' first because MySQL concat returns NULL if
                    // any argument is NULL. Each new note is joined after a single space.
                    // Backslashes in the ID are doubled before quotes are escaped; the other order
                    // would double the backslash just added, so O'x must become O\'x. Without
                    // privilege 80, only a customer whose UserID matches the session user is
                    // updated.
                    dbConnection.execute("UPDATE `customers` SET `Notes` =concat(if(`Notes` is Null ,'',`Notes`),' " + note + "')"
                            + " where `ID` ='" + custId.replace("\\", "\\\\").replace("'", "\\'") + "'  "
                            + (session.hasPrivilege(80) ? "" : " and `UserID` ='" + session.getUserId() + "' "));
                    // Each word of the log line is translated on its own, and the raw customer ID
                    // is added at the end.
                    ApplicationHelper.logActivity(request, session, dbConnection, ApplicationHelper.translateForLog(session, "Added") + " "
                            + ApplicationHelper.translateForLog(session, session.getLabel("SpecialNotesLabel")) + " "
                            + ApplicationHelper.translateForLog(session, "for") + " "
                            + ApplicationHelper.translateForLog(session, session.getCustomerLabel()) + " "
                            + ApplicationHelper.translateForLog(session, "with") + " ID:" + custId);
                    session.setSuccessMessage("" + session.getLabel("SpecialNotesLabel") + " Added");
                }
            } catch (SQLException ex) {
                // SQL failures are logged with the servlet name from getServletInfo, and the
                // message is shown to the user. In both catch branches the page keeps rendering,
                // so the customer is still shown.
                ApplicationHelper.logError(dbConnection.getWriter(), ex, session, getServletInfo());
                session.setErrorMessage(ex.getMessage());
            } catch (Exception ex) {
                // Any other failure in the save block only sets the error message; nothing is
                // logged for it.
                session.setErrorMessage(ex.getMessage());

            }
        }
        // Keys are column names handed to SqlBuilder.customerRecordQuery, whose text is joined
        // after "SELECT ".
        Map<String, String> where = new HashMap();
        where.put("ID", custId);
        // Users without privilege 80 see only customers whose UserID is their own. This is the
        // same column shown later as Registered By.
        if (!session.hasPrivilege(80)) {
            where.put("UserID", session.getUserId() + "");
        }
        QueryResult rs = dbConnection.query("SELECT " + SqlBuilder.customerRecordQuery(where));
        // Reached when no row exists or the UserID filter hides it; the result is released before
        // the early return.
        if (!rs.next()) {
            session.setErrorMessage(ApplicationHelper.translate(session, "Record") + " " + ApplicationHelper.translate(session, "not found or not viewable"));
            ApplicationHelper.appendAlerts(html, session);
            rs.release();
            ApplicationHelper.writeResponse(response, html);
            return;
        }
        ApplicationHelper.appendText(html, "<table class=\"table table-condensed table-striped\">"
                + "<tr><td colspan=\"2\" style=\"text-align:center\">");
        // With no stored photo, the image path is built from the Sex column, so a value v loads
        // res/img/v.gif.
        if (ApplicationHelper.isNotEmpty(rs.getString("Photo"))) {// customer's own photo
            ApplicationHelper.appendText(html, "          <img  class=\" userimage\" src=\"getClientRes?ID=" + ApplicationHelper.escapeHtml(rs.getString("Photo")) + "\"  alt=\"" + session.getCustomerLabel() + "Photo\" />  ");

        } else {//otherwise Check for male/female default photo
            ApplicationHelper.appendText(html, "<img  class=\"img-square userimage\" src=\"res/img/" + ApplicationHelper.escapeHtml(rs.getString("Sex")) + ".gif\"  alt=\"" + session.getCustomerLabel() + "Photo\" /> ");
        }
        // The three links use the ID read from the row, not the request parameter. Each one
        // carries _durl=1.
        ApplicationHelper.appendText(html, "<br/> <a href=\"Cust_Ledger.jsp?_durl=1&ID=" + rs.getString("ID") + "\">" + ApplicationHelper.translate(session, "View Ledger ") + "</a>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Cust_Rate.jsp?_durl=1&ID=" + rs.getString("ID") + "\">" + ApplicationHelper.translate(session, "Analyse ") + "</a>"
                + "&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Cust_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\">" + ApplicationHelper.translate(session, "Edit") + "</a>"
                + "</td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + session.getCustomerLabel() + "ID:</td>"
                + "<td><span >   " + rs.getString("ID") + "</span></td>"
                + "</tr>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Offline-ID") + ": </td>"
                + "<td><span >   " + rs.getString("OF_ID") + "</span></td>"
                + "</tr>");
        // A ReferredBy of zero or less shows as an empty cell rather than a number.
        if (session.getIntSetting("CR_Allowed") == 1) {
            ApplicationHelper.appendText(html, "<tr><td>Reffered By:</td><td><span >" + (rs.getInt("ReferredBy") > 0 ? rs.getInt("ReferredBy") : "") + "</span></td>"
                    + "</tr>");
        }

        // The location ID row appears only when customers are tied to locations in the settings.
        if (session.getIntSetting("CustomerAttachedToLocation") == 1) {
            ApplicationHelper.appendText(html, "<tr><td>" + session.getLocationLabel() + "ID:</td>"
                    + "<td><span >   " + rs.getString("LocationID") + "</span></td>"
                    + "</tr>");
        }

        ApplicationHelper.appendText(html, "<tr><td>" + ApplicationHelper.translate(session, "Status") + ": </td>"
                + "<td><span >");
        // The Status column is tested through isFlagOn with 1, and only the words Enabled or
        // Disabled are written out.
        if (ApplicationHelper.isFlagOn(rs.getString("Status"), 1)) {
            ApplicationHelper.appendText(html, "Enabled");
        } else {
            ApplicationHelper.appendText(html, "Disabled");
        }
        // The name and date fields go through escapeHtml because they hold free text typed when
        // the customer was created or edited.
        ApplicationHelper.appendText(html,
                "</span>     </td></tr><tr><td>" + ApplicationHelper.translate(session, "Date Of Birth") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("DateOfBirth")) + "</span> </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Title") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Title")) + "</span> </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "First Name") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("FirstName")) + "</span> </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Middle Name") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("MiddleName")) + "</span> </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Last Name") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("LastName")) + "</span> </td>"
                + "</tr>");
        // The company row appears only when the CustomerCoyNameUse setting is 1.
        if (session.getIntSetting("CustomerCoyNameUse") == 1) {
            ApplicationHelper.appendText(html, "<tr><td>" + session.getCompanyLabel() + ":</td>"
                    + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("CompanyName")) + "</span> </td>"
                    + "</tr>");
        }
        // Phone and mobile numbers become User_SMS.jsp links only when not empty; otherwise the
        // cell stays empty.
        ApplicationHelper.appendText(html, "<tr><td>" + ApplicationHelper.translate(session, "Gender") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Sex")) + "</span> </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Address") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Address")) + "</span> </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "State/Region") + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("State_Region")) + "</span> </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Country") + ": </td>"
                + "<td><span >  " + ApplicationHelper.escapeHtml(rs.getString("Country")) + "</span> </td>"
                + "</tr>"
                + "\t\t\t\t      <tr>"
                + "<td>" + ApplicationHelper.translate(session, "Phone Number") + ": </td>"
                + "<td><span >" + (!rs.getString("PhoneNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + ApplicationHelper.escapeHtml(rs.getString("PhoneNumber")) + "\" title=\"Send SMS\">" + ApplicationHelper.escapeHtml(rs.getString("PhoneNumber")) + "</a>" : "") + "</span>     </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Mobile Number") + ": </td>"
                + "<td><span >   " + (!rs.getString("MobileNumber").isEmpty() ? "<a href=\"User_SMS.jsp?To=" + ApplicationHelper.escapeHtml(rs.getString("MobileNumber")) + "\" title=\"Send SMS\">" + ApplicationHelper.escapeHtml(rs.getString("MobileNumber")) + "</a>" : "") + "</span>     </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Can Receive SMS") + ": </td>"
                + "<td><span >");
        // Shown as YES or NO from the CanReceiveSMS column tested with flag 1.
        if (ApplicationHelper.isFlagOn(rs.getString("CanReceiveSMS"), 1)) {
            ApplicationHelper.appendText(html, "YES");
        } else {
            ApplicationHelper.appendText(html, "NO");
        }
        // The email address becomes a User_Mail.jsp link only when not empty, in the same way as
        // the phone numbers.
        ApplicationHelper.appendText(html,
                "</span>     </td></tr><tr><td>" + ApplicationHelper.translate(session, "Email") + ": </td>"
                + "<td><span > " + (!rs.getString("Email").isEmpty() ? "<a href=\"User_Mail.jsp?To=" + ApplicationHelper.escapeHtml(rs.getString("Email")) + "\" title=\"Send Email\">" + ApplicationHelper.escapeHtml(rs.getString("Email")) + "</a>" : "") + "</span>     </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Can Receive Email") + ": </td>"
                + "<td><span >");
        // Same YES/NO rule as above, applied to CanReceiveEmail.
        if (ApplicationHelper.isFlagOn(rs.getString("CanReceiveEmail"), 1)) {
            ApplicationHelper.appendText(html, "YES");
        } else {
            ApplicationHelper.appendText(html, "NO");
        }
        // Privilege 5 controls the money rows here and the last-transaction section below. The
        // point value splits the PointToDiscountRate label on "=" as points=value and computes
        // PointBal / points * value. With the label 100=5 and PointBal 250, that gives 250 / 100 *
        // 5 = 12.5. Registered By shows the UserID column followed by that user's name.
        ApplicationHelper.appendText(html, "</span>     </td></tr><tr><td>" + session.getWebsiteLabel() + ": </td>"
                + "<td><span >   " + ApplicationHelper.escapeHtml(rs.getString("Website")) + "</span>     </td>"
                + "</tr>"
                + "<tr>"
                + "<td>&nbsp;</td>"
                + "<td>&nbsp;</td>"
                + "</tr>"
                + (session.getIntSetting("AllowDiscountPriceLevels") == 1
                ? "<tr><td>" + ApplicationHelper.translate(session, "Price Level") + ": </td>"
                + "<td><span >" + rs.getString("PriceDiscountLevel") + "</span> </td>"
                + "</tr>" : "")
                + (session.hasPrivilege(5)
                        ? "<tr><td>" + ApplicationHelper.translate(session, "Credit Limit") + ": </td>"
                        + "<td><span >" + ApplicationHelper.formatMoney(rs.getDecimal("CreditLimit"), session.getCurrencySymbol()) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Current Balance") + ": </td>"
                        + "<td><span >   " + ApplicationHelper.formatMoney(rs.getDecimal("CurrentBal"), session.getCurrencySymbol()) + "</span>                        </td>"
                        + "</tr>"
                        + "<tr>"
                        + "<td>" + ApplicationHelper.translate(session, "Last Transaction Date") + ": </td>"
                        + "<td><span >   " + rs.getString("LastTransDate") + "</span>     </td>"
                        + "</tr>"
                        + (session.getIntSetting("PointAccuSystem") == 1
                                ? "<tr><td>" + ApplicationHelper.translate(session, "Accumulated Point Balance") + ": </td>"
                                + "<td><span >   " + ApplicationHelper.formatMoney(rs.getDecimal("PointBal")) + "</span>     </td>"
                                + "</tr>"
                                + "<tr>"
                                + "<td>" + ApplicationHelper.translate(session, "Accumulated Point Value") + ": </td>"
                                + "<td><span >   " + session.getCurrencySymbol() + " " + ApplicationHelper.formatMoney((rs.getDecimal("PointBal") / ApplicationHelper.parseRate(session.getLabel("PointToDiscountRate").split("=")[0])) * ApplicationHelper.parseRate(session.getLabel("PointToDiscountRate").split("=")[1])) + "</span>     </td>"
                                + "</tr>" : "")
                        + "<tr>"
                        + "<td>&nbsp;</td>"
                        + "<td>&nbsp;</td>"
                        + "</tr>" : "")
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Date Registered") + ": </td>"
                + "<td><span >   " + rs.getString("DateReg") + "</span>     </td>"
                + "</tr>"
                + "<tr>"
                + "<td>" + ApplicationHelper.translate(session, "Registered By") + ": </td>"
                + "<td><span >  \n" + rs.getString("UserID") + "::" + session.getUserName(rs.getInt("UserID")) + "</span>   </td>"
                + "</tr>"
                + "</table>  \n"
                + "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Additional Information") + "</h3>"
                + "<table class=\"table table-condensed table-striped\" >"
        );
        // The custom field rows go inside the Additional Information table opened just above, and
        // the next line closes it. The same result row rs is handed over, so it must still be open
        // here.
        ApplicationHelper.renderCustomFields(3, rs, request, html, session, dbConnection);
        ApplicationHelper.appendText(html, "</table>        ");
        // Uses the same privilege 5 as the balance rows, so users who cannot see balances also
        // cannot see the last transaction.
        if (session.hasPrivilege(5)) {
            // LTID and LTType come from the customer row. An LTID of zero or less means there is
            // nothing to look up.
            if (rs.getInt("LTID") > 0) {//customer has a last transaction
                String lastTxn = "";
                // Each case aliases its columns to the same names (Notes, UserID, Amount and so
                // on), so one block of rendering code serves invoices, receipts and journals. An
                // invoice Amount is Total plus Vat. Any LTType other than 1, 2 or 3 leaves the
                // query empty, and the section is skipped.
                switch (rs.getInt("LTType")) {
                    case 1:
                        lastTxn = "select `DateTime`,`DateTime_`, `UserID`,`LocationID`, `Notes`,`Currency`,(`Total`+`Vat`) as `Amount` from `invoice` where `ID`=" + rs.getInt("LTID");
                        break;
                    case 2:
                        lastTxn = "select `DateTime`,`DateTime_`, `UserID`,`LocationID`, `Purpose` as `Notes`,`Currency`, `Amount` from `receipts` where `ID`=" + rs.getInt("LTID");
                        break;
                    case 3:
                        lastTxn = "select `DateTime`,`DateTime_`, `Issuedby` as `UserID`,`LocationID`, concat(' Journal: ',`Remarks`) as `Notes`,`Currency`, `Amount` from `journals` where `ID`=" + rs.getInt("LTID");
                        break;
                }
                // The LTID is an int taken from the database row, so it is joined into the query
                // as a bare number.
                if (!lastTxn.isEmpty()) {
                    QueryResult rs1 = dbConnection.query(lastTxn);
                    // When the referenced transaction row is missing, nothing is shown. rs1 is
                    // still released below.
                    if (rs1.next()) {
                        // The type name is looked up in session.transactionTypes by LTType. The
                        // DateTime and DateTime_ columns are joined with a space and formatted
                        // with the session locale and time zone. The amount uses the currency code
                        // stored with the transaction, not the session currency.
                        ApplicationHelper.appendText(html, "<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Last Transaction Details") + "</h3>"
                                + "<table class=\"table table-condensed table-striped\">"
                                + "<tbody>"
                                + "<tr><td>" + ApplicationHelper.translate(session, "Type") + ": </td><td>" + ApplicationHelper.translate(session, session.transactionTypes[rs.getInt("LTType")]) + "</td></tr>"
                                + "<tr><td>ID:</td><td>" + rs.getInt("LTID") + "</td></tr>"
                                + "<tr><td>" + ApplicationHelper.translate(session, "Date/Time") + ": </td><td>" + ApplicationHelper.formatDateTime(session.locale, session.getTimeZone(), rs1.getString("DateTime") + " " + rs1.getString("DateTime_")) + "</td></tr>"
                                + "<tr><td>" + session.getLocationLabel() + "ID:</td><td>" + rs1.getInt("LocationID") + "</td></tr>"
                                + "<tr><td>" + ApplicationHelper.translate(session, "Amount") + ": </td><td>" + ApplicationHelper.formatMoney(rs1.getDecimal("Amount"), session.getCurrencyCode(rs1.getInt("Currency"))) + "</td></tr>"
                                + "<tr><td>" + session.getMemberLabel() + "ID:</td><td>" + rs1.getInt("UserID") + "</td></tr>"
                                + "<tr><td>" + ApplicationHelper.translate(session, "Notes/Remarks") + ": </td><td>" + rs1.getString("Notes") + "</td></tr>"
                                + "</tbody>"
                                + "</table>");
                    }
                    // Released whether or not a row was found.
                    rs1.release();
                }
            }
        }
        // A null Notes becomes empty. Stored notes are passed through NOTES_POLICY on output,
        // which keeps formatting, blocks and the class of the cdiv and cdd wrappers.
        if (session.hasPrivilege(189)) {
            ApplicationHelper.appendText(html, "<h3 class=\"underline\">" + session.getLabel("SpecialNotesLabel") + "</h3>"
                    + "<div class=\"messageview\" >" + NOTES_POLICY.sanitize(ApplicationHelper.nullToEmpty(rs.getString("Notes"))) + "</div>");
        }
        // The form is shown only with privilege 190, the same privilege the save branch at the top
        // requires. The diy value is a new form token on each render. The validator attribute
        // names the Validate function written in the script below.
        if (session.hasPrivilege(190)) {
            ApplicationHelper.appendText(html, "<h3 class=\"underline\">Add " + session.getLabel("SpecialNotesLabel") + "</h3>"
                    + "<form method=\"post\"  targetcontainer=\"1\"    action=\"Cust_Details.jsp?diy=" + ApplicationHelper.newFormToken() + "\" validator=\"pU.ps." + formId + ".Validate\" >");
            // The hidden fields are written with the same formId that prefixes the textarea id.
            ApplicationHelper.writeHiddenFields(html, formId, session);
            // The escaped customer ID and save2=1 post back so the save branch appends to this
            // same customer. The script blocks an empty body on the client; the server also skips
            // empty notes.
            ApplicationHelper.appendText(html, "    <input type=\"hidden\" name=\"ID\" value=\"" + ApplicationHelper.escapeHtml(custId) + "\" />"
                    + "    <input name=\"save2\" type=\"hidden\" value=\"1\" />"
                    + "    <textarea id=\"" + formId + "body\" class=\"htmleditable\" name=\"body\"  ></textarea>"
                    + "    <p> <input class=\"btn btn-primary\"  type=\"submit\" value=\"Add Special Notes/Comments\" /></p>"
                    + "</form>"
                    + "<script type=\"text/javascript\">"
                    + "pU.ps." + formId + ".Validate=function()\n{\n"
                    + "if ($$('" + formId + "body').value==\"\") {alert('Please enter your note or comment');return false;}\n"
                    + "\treturn true;\n"
                    + "}\n"
                    + "</script>");
        }
        // Released only after renderCustomFields and the last-transaction block, which still read
        // from rs.
        rs.release();
        // The title is built from the customer label plus the translated word Details, and rpMode
        // is passed through.
        ApplicationHelper.renderPage(request, response, dbConnection, session, session.getCustomerLabel() + "'s " + ApplicationHelper.translate(session, "Details"), html, rpMode);
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        // This same string is passed to logError when a note save fails with an SQL error.
        return "Cust_Details";
    }// </editor-fold>
}
