package unnamed;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public class CountryOptions extends CountryFieldBase {

    /**
     * Writes a popup search box with no title and no extra form attributes.
     *
     * @param resps      output to write to
     * @param w          current session
     * @param id         id of the activity, used to register the newly created popup with the responsive interface
     * @param idcontents id of the element to load data into on response
     * @param formaction action of the search form
     */
    public static void writePopupBox(StringBuilder resps, UserSession w, String id, String idcontents, String formaction) {
        // No attributes are passed, so attrs is an empty array and only the form tag is closed.
        writePopupBoxContents(resps, w, id, idcontents, formaction, null);
    }

    /**
     * Writes a popup search box and opens its form.
     *
     * @param resps      output to write to
     * @param w          current session
     * @param id         id of the activity, used to register the newly created popup with the responsive interface
     * @param idcontents id of the element to load data into on response
     * @param formaction action of the search form
     * @param title      title of the box, may be null
     * @param attrs      extra form attributes in name/value pairs, written as attr="value"; pairs with an empty value are skipped
     */
    public static void writePopupBoxContents(StringBuilder resps, UserSession w, String id, String idcontents,
            String formaction, String title, String... attrs) {
        // The outer div takes idcontents as a class, and the empty div inside takes the id
        // idcontents + "contents". The form's target "#" + idcontents + "contents" points at that
        // div, so results land inside this popup. The form is left open, so the caller writes its
        // fields and then writeFetchDataFooter. That footer closes the form and the three divs
        // still open here: box-body, box and popups.
        appendHtml(resps, new StringBuilder().append("<div    class=\"popups ").append(idcontents).append(" hideonprint\">")
                .append("          <div id=\"").append(idcontents)
                .append("contents\" class=\"popdatatarget \" ></div>")
                //START  BOX
                .append("          <div class=\"box box-widget searchdivs\" >")
                // start box header
                .append("<div class=\"box-header with-border\">")
                // begin title
                .append("<h3 class=\"box-title\">")
                // append title
                .append(title != null ? title : "")
                // end title
                .append("</h3>")
                // start box tools
                .append("<div class=\"box-tools pull-right\">")
                // start collapse button
                .append("<button data-widget=\"collapse\" onclick=\"$(this).parents('.searchdivs').eq(0).prev().children().hide()\" class=\"btn btn-box-tool mr5 searchcolapser\" type=\"button\">")
                // begin the collapsing buttons text
                .append(localizeCaption(w, "Popup Search Box"))
                // add the icon
                .append("<i class=\"fa fa-minus\"></i>")
                // close the collapse button
                .append("</button>")
                // start the close button
                .append("<button  class=\"btn btn-box-tool ml5 searchcloser\" onclick=\"pU['")
                // append the popup id to hide
                .append(id)
                // append the on click function and pass id to close it
                .append("'].Hide();\" type=\"button\">")
                // append the button text
                .append(localizeCaption(w, "Close Box"))
                // append the button close icon
                .append("<i class=\"fa fa fa-times\"></i>")
                // end box tools
                .append("</div>")
                // end box header
                .append("</div>")
                //START  BOX BODY
                .append("<div class=\"box-body\" >")
                // make the small gap
                .append("       ")
                // START FORM
                .append("<form  class=\"datasearchform popupickerform form-horizontal\" method=\"post\"  rpMode=\"1\"  action=\"")
                // append the form action
                .append(formaction)
                // start the target attribute
                .append("\" target=\"#")
                // append target to write results to
                .append(idcontents)
                // add the contents
                .append("contents\"").toString());

        // Attributes are taken in name/value pairs, so an odd count drops all of them. A null
        // value throws NullPointerException. Values are written as given, so they must not contain
        // a double quote.
        if (attrs != null && attrs.length % 2 == 0) {
            for (int i = 0; i < attrs.length; i += 2) {
                if (!attrs[i + 1].isEmpty()) {
                    appendHtml(resps, " " + attrs[i] + "=\"" + attrs[i + 1] + "\" ");
                }
            }
        }
        // close the form tag
        appendHtml(resps, " > ");
    }


    /**
     * Writes the data fetching button in the footer section and closes the popup box
     *
     * @param resps
     * @param w
     */
    public static void writeFetchDataFooter(StringBuilder resps, UserSession w) {

        appendHtml(resps, new StringBuilder()
                //END FORM CONTENTS
                // ADD FETCH data button to footer and start footer
                .append("                   <div class=\"box-footer\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">")
                .append(localizeCaption(w, "Fetch Data")).append("</button>").append("                   </div>   \n")
                .append("   ")
                .append("</form>")
                .append("   ")
                // put a separator
                .append("            \n")
                //END BOX BODY
                // close the box
                .append("</div>")
                // put a separator
                .append("            \n")
                // end the popup contents
                .append("          </div>")
                .append("</div>")
                .toString());

    }

    /**
     * Writes a search box and opens its form
     *
     * @param resps
     * @param w
     */
    public static void writeSearchBox(StringBuilder resps, UserSession w, String idcontents, String... htmlparams) {
        // Uses rpMode 1, the same value the popup form uses.
        writeSearchBoxWithRpMode(resps, w, idcontents, 1, htmlparams);
    }

    /**
     * Writes a search box with the given rpMode and opens its form
     *
     * @param resps
     * @param w
     */
    public static void writeSearchBoxWithRpMode(StringBuilder resps, UserSession w, String idcontents, int rpMode, String... htmlparams) {
        // Opens the box, its body and the form, which stays open for the caller's fields. The form
        // targets "#" + idcontents + "datatarget", an element that only writeChartTargets creates.
        // Pair this with writeChartTargets or writeFetchDataChart, which also close the form and
        // both divs. No action attribute is written unless htmlparams supplies one.
        appendHtml(resps, new StringBuilder().append("          <div class=\"box box-widget searchdivs hideonprint\" id=\"").append(idcontents)
                .append("searchid\" >").append("<div class=\"box-header with-border\">").append("<h3 class=\"box-title\"> </h3>")
                .append("<div class=\"box-tools pull-right\">")
                .append("<button data-widget=\"collapse\" class=\"btn btn-box-tool searchcolapser\" type=\"button\">")
                .append(localizeCaption(w, "Search Box"))
                .append("<i class=\"fa fa-minus\"></i>").append("</button>")
                .append("</div>").append("</div>").append("<div class=\"box-body\" >").append("       ")
                .append("<form  class=\"datasearchform form-horizontal\" method=\"post\" rpMode=\"")
                .append(rpMode).append("\"  target=\"#").append(idcontents).append("datatarget\" ").append(" ").toString());

        // Same pairing rule as the popup attributes: an odd count drops every pair, and empty
        // values are skipped.
        if (htmlparams != null && htmlparams.length % 2 == 0) {
            for (int i = 0; i < htmlparams.length; i += 2) {
                if (!htmlparams[i + 1].isEmpty()) {
                    appendHtml(resps, " " + htmlparams[i] + "=\"" + htmlparams[i + 1] + "\" ");
                }
            }
        }

        // close the form tag
        appendHtml(resps, " >");
    }

    /**
     * Closes the search form and writes the chart and data targets
     *
     * @param w
     * @param resps
     */
    public static void writeFetchDataChart(StringBuilder resps, UserSession w, String idcontents) {

        writeChartTargets(resps, w, idcontents, localizeCaption(w, "Fetch Data"));
    }

    /**
     * Closes the search form with the given button caption and writes the chart and data targets
     *
     * @param w
     * @param resps
     */
    public static void writeChartTargets(StringBuilder resps, UserSession w, String idcontents, String fetchdata) {
        // Closes the form, box-body and box opened by writeSearchBoxWithRpMode. The chart and data
        // targets come after the box, outside the form. The data div's id must stay idcontents +
        // "datatarget" to match the form's target.
        appendHtml(resps, new StringBuilder()

                //END FORM CONTENTS
                // ADD FETCH data button to footer and start footer
                .append("                   <div class=\"box-footer\">   <button class=\"btn btn-primary pull-right\" type=\"submit\">")
                .append(fetchdata).append("</button>")
                .append("                   </div>   \n")
                .append("   ")
                //END FORM
                .append("</form>")
                .append("   ")
                // put a separator
                .append("            \n")
                //END BOX BODY
                // close the box
                .append("</div>")
                // put a separator
                .append("            \n")
                //END BOX
                .append("          </div>")
                /* contents of box */
                .append("<div  class=\"scrolldiv table-responsive\">")
                /* chart data will be put inside the chart target */
                .append("<div id=\"").append(idcontents).append("charttarget\" class=\"datatarget\" > </div>")
                /*contents of box */
                .append("</div> \n")
                /*data will be put inside div/tabl*/
                .append("<div id=\"").append(idcontents).append("datatarget\" class=\"datatarget\" > </div> \n")
                .toString());

    }

    /**
     * Writes the form that can be used to do registration/editing
     *
     * @param w
     * @param resps
     * @param idcontents
     * @param htmlparams
     */
    public static void writeResponseForm(StringBuilder resps, UserSession w, String idcontents, String... htmlparams) {
        //START BOX FOR data form
        appendHtml(resps, new StringBuilder()
                // target to write responses to
                .append("<div id=\"").append(idcontents).append("responsetarget\" class=\"responsetarget\" > </div> \n")
                //START BOX/form
                .append("<div>")
                .append("<form id=\"").append(idcontents)
                // give an id
                .append("regeditform\"  class=\"dataentryform form-horizontal hideonprint1\" method=\"post\"   target=\"#")
                .append(idcontents).append("responsetarget\"").toString());

        // Same pairing rule: an odd count drops every pair, and empty values are skipped.
        if (htmlparams != null && htmlparams.length % 2 == 0) {
            for (int i = 0; i < htmlparams.length; i += 2) {
                if (!htmlparams[i + 1].isEmpty()) {
                    appendHtml(resps, " " + htmlparams[i] + "=\"" + htmlparams[i + 1] + "\" ");
                }
            }
        }
        // close the form tag
        appendHtml(resps, " > ");

        // Written right after the form tag so the stamp, form id and token are inside the form and
        // get posted.
        writeHiddenInputs(resps, idcontents, w);
    }

    /**
     * Writes the form footer with the cancel and run buttons and closes the form
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeFormButtons(StringBuilder resps, UserSession w, String idcontents, String cancelcaption, String cancelaction,
            String runcaption, String acttionanoverride) {
        // The buttons link to the form through form="…regeditform", the id used by
        // writeResponseForm and openDataEntryForm. That link holds even if a button sits outside
        // the form element.
        appendHtml(resps, "                   <div class=\"box-footer mainformcontrols hideonprint\">   ");

        // A cancel action turns the button into type="button" running that script. Without one it
        // is a reset button.
        if (cancelaction != null) {
            appendHtml(resps, "<button onclick=\"" + cancelaction + "\" class=\"btn btn-default\" type=\"button\" form=\"" + idcontents + "regeditform\">"
                    + cancelcaption + "</button>");

        } else {
            appendHtml(resps, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + idcontents + "regeditform\">" + cancelcaption
                    + "</button>");
        }

        // An override turns the run button into type="button", so submission is left to that
        // script.
        if (acttionanoverride != null) {
            appendHtml(resps, "<button onclick=\"" + acttionanoverride + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + idcontents
                    + "regeditform\">" + runcaption + "</button>");

        } else {
            appendHtml(resps, "" + "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + idcontents + "regeditform\">"
                    + runcaption + "<i class=\"fa fa-arrow-circle-right\"></i></button>");
        }

        // Closes the "<div><form" opened by writeResponseForm or openDataEntryForm.
        appendHtml(resps, "                   </div>   \n" + "</form></div>");
    }

    /**
     * Writes form with the cancel and submit buttons
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeCancelSubmitButtons(StringBuilder resps, UserSession w, String idcontents) {

        writeFormButtons(resps, w, idcontents, localizeCaption(w, "Cancel/Reset"), null, localizeCaption(w, "Submit"), null);
    }

    /**
     * Writes form with the cancel and submit buttons using the given captions
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeSubmitButtonsOnly(StringBuilder resps, UserSession w, String idcontents, String nameofthecancelbutton, String btnname) {

        writeFormButtons(resps, w, idcontents, nameofthecancelbutton, null, btnname, null);
    }

    /**
     * Writes form with the cancel and submit buttons, the submit button validates the form
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeValidatedFormButtons(StringBuilder resps, UserSession w, String idcontents) {

        // The run button calls pU.ps.<idcontents>.Validate() instead of submitting directly.
        writeFormButtons(resps, w, idcontents, localizeCaption(w, "Cancel/Reset"), null, localizeCaption(w, "Submit"),
                "pU.ps." + idcontents + ".Validate()");

    }

    /**
     * Writes a footer for the form with the given actions
     *
     * @param resps
     * @param w
     * @param idcontents
     * @param actions
     */
    public static void writeFormFooter(StringBuilder resps, UserSession w, String idcontents, String actions) {

        appendHtml(resps, new StringBuilder()

                // start footer with the given actions
                .append("                   <div class=\"box-footer mainformcontrols\">   ").append(actions)
                .append("                   </div>   \n")
                .append("   ").append("</form>")
                .append("</div>")
                .toString());

    }

    /**
     * opens the data entry form
     *
     * @param resps
     * @param w
     * @param idcontents
     * @param htmlparams
     */
    public static void openDataEntryForm(StringBuilder resps, UserSession w, String idcontents, String... htmlparams) {
        //add the form
        appendHtml(resps, "<div><form id=\"" + idcontents
                // give an id
                + "regeditform\"  class=\"dataentryform form-horizontal hideonprint1\" method=\"post\"  ");

        // Same pairing rule: an odd count drops every pair, and empty values are skipped.
        if (htmlparams != null && htmlparams.length % 2 == 0) {
            for (int i = 0; i < htmlparams.length; i += 2) {
                if (!htmlparams[i + 1].isEmpty()) {
                    appendHtml(resps, " " + htmlparams[i] + "=\"" + htmlparams[i + 1] + "\" ");
                }
            }
        }
        // close the form tag
        appendHtml(resps, " > ");

        // Written right after the form tag so the hidden values are posted with the form.
        writeHiddenInputs(resps, idcontents, w);
    }

    /**
     * writes form buttons
     *
     * @param resps
     * @param w
     * @param idcontents
     * @param cancelCaption
     * @param submitcaption
     */
    public static void writeOptionalFormButtons(StringBuilder resps, UserSession w, String idcontents, String cancelCaption,
            String submitcaption) {

        writeConfigurableFormButtons(resps, w, idcontents, cancelCaption, null, submitcaption, null);
    }

    /**
     * Writes the form buttons with the default captions
     *
     * @param w
     * @param resps
     * @param idcontents
     */
    public static void writeDefaultFormButtons(StringBuilder resps, UserSession w, String idcontents) {

        writeConfigurableFormButtons(resps, w, idcontents, localizeCaption(w, "Cancel/Reset"), null, localizeCaption(w, "Submit"), null);
    }

    /**
     * writes cancel and submit button, a button with a null caption is left out
     *
     * @param w
     * @param resps
     * @param idcontents
     * @param cancelCaption
     * @param submitcaption
     */
    public static void writeConfigurableFormButtons(StringBuilder resps, UserSession w, String idcontents, String cancelCaption, String cancelaction, String submitcaption,
            String submitaction) {

        // A null caption leaves that button out. Unlike writeFormButtons, no footer div is
        // written, but the form and its div are still closed.
        if (cancelCaption != null) {
            if (cancelaction != null) {
                appendHtml(resps, "<button onclick=\"" + cancelaction + "\" class=\"btn btn-default\" type=\"button\" form=\"" + idcontents + "regeditform\">"
                        + cancelCaption + "</button>");

            } else {
                appendHtml(resps, "<button class=\"btn btn-default\" type=\"reset\" form=\"" + idcontents + "regeditform\">" + cancelCaption + "</button>");
            }
        }

        if (submitcaption != null) {
            if (submitaction != null) {
                appendHtml(resps, "<button onclick=\"" + submitaction + "\" class=\"btn btn-primary pull-right\" type=\"button\" form=\"" + idcontents
                        + "regeditform\">" + submitcaption + "</button>");

            } else {
                appendHtml(resps, "<button  class=\"btn btn-primary pull-right\" type=\"submit\" form=\"" + idcontents + "regeditform\">"
                        + submitcaption + "<i class=\"fa fa-arrow-circle-right\"></i></button>");
            }
        }

        //close the form
        appendHtml(resps, "</form></div>");
    }

    public static void writeHiddenInputs(StringBuilder resps, String idcontents, UserSession w) {

        writeHiddenInputsWithIds(resps, idcontents, w, false);
    }

    /**
     * These inputs are what checkDuplicateSubmission reads back. The input named by csrfKey
     * carries the token, LastUpdate carries the render stamp, and formscriptid feeds the form id.
     * With showid false no id attributes are written. With showid true each id is idcontents plus
     * a suffix, for example "ordersLastUpdate".
     */
    public static void writeHiddenInputsWithIds(StringBuilder resps, String idcontents, UserSession w, boolean showid) {
        //add last updated value
        appendHtml(resps, "<input " + (showid ? "id=\"" + idcontents + "LastUpdate\"" : "") + "  class=\"activitylastupdate\" name=\"LastUpdate\" type=\"hidden\" value=\""
                + currentStamp() + "\" />");
        appendHtml(resps, "<input " + (showid ? "id=\"" + idcontents + "formscriptid\"" : "") + "  class=\"formscriptid\" name=\"formscriptid\" type=\"hidden\" value=\""
                + idcontents + "\" />");

        // csrf token
        appendHtml(resps, "<input " + (showid ? "id=\"" + idcontents + "csrfcontrol\"" : "") + " csrfcontrol=\"1\" name=\"" + w.csrfKey + "\" type=\"hidden\" value=\""
                + w.csrfToken + "\" />");

    }

    /**
     * Checks submission and does not allow resubmission to happen
     *
     * @param t
     * @param db
     * @param w
     */
    public static void verifyFormSubmission(HttpServletRequest t, DbConnection db, UserSession w) {

        // Always checks the token. Passing false to checkDuplicateSubmission skips the token check
        // and runs only the repeat check.
        checkDuplicateSubmission(t, db, w, true);

    }

    /**
     * Checks submission and does not allow resubmission to happen
     *
     * @param t
     * @param db
     * @param w
     */
    @SneakyThrows
    public static void checkDuplicateSubmission(HttpServletRequest t, DbConnection db, UserSession w, boolean writeoutput) {
        // do not allow submissions from other people

        // check csrf
        if (writeoutput) {
            String tokenkey = "";
            // The token is expected under a parameter named after the session's own csrfKey, as
            // written by writeHiddenInputsWithIds.
            String tokensubmission = getParameter(t, w.csrfKey);

            //check if submission
            if (isBlank(tokensubmission) && hasText(getParameter(t, "csrftoken"))) {
                // Fallback for posts that carry the token under the fixed names csrftoken and
                // csrftokenkey. It applies only when the key-named parameter is blank.
                tokenkey = getParameter(t, "csrftokenkey");
                tokensubmission = getParameter(t, "csrftoken");

                // The supplied key must equal the session key, ignoring case. Otherwise the token
                // is blanked, so the comparison below rejects it.
                if (!tokenkey.equalsIgnoreCase(w.csrfKey)) {
                    tokensubmission = "";
                }
            }

            // A null, blank or different token is rejected. The comparison ignores case.
            if (tokensubmission == null || !tokensubmission.equalsIgnoreCase(w.csrfToken)) {
                // a missing or mismatching token is rejected
                w.addMessage("<br/>" + localizeCaption(w,
                        "The form/data you just submitted is discarded because it could not be verified"));
                // The message is added before throwing so the user sees why nothing happened.
                // Throwing stops the caller's processing of the submission. @SneakyThrows lets a
                // checked exception leave without a throws clause.
                throw new SubmissionDiscardedException("");
            }
        }

        // Without a usable LastUpdate value the repeat check is skipped entirely, though the token
        // check above has already run. "123" and "-4.5" pass the pattern, while "1e5" and "12abc"
        // return here.
        String formlastupdated = readParameter(t, "LastUpdate");
        // the value goes into the query unquoted, so only a plain number is accepted
        if (isBlank(formlastupdated) || !formlastupdated.matches("-?\\d+(\\.\\d+)?")) {
            return;
        }

        //get the site
        String url = t.getRequestURL().toString();
        // This id must be computed exactly as in recordFormSubmission, or the check never finds
        // the rows written there. Adding the request URL's hash means the same formscriptid posted
        // to two different URLs counts as two forms. The int addition wraps silently on overflow,
        // and both methods wrap the same way.
        int fid = getIntParameter(t, "formscriptid") + url.hashCode();
        //
        int usrid = w.getUserId();

        // LastUpdate holds the stamp written when the form was rendered. A row for this user, form
        // id and stamp therefore means that same rendering was already recorded by
        // recordFormSubmission. Call this before processing and record only after it.
        QueryResult lst = db.query(
                "select * from `formlog` where `UserID`=" + usrid + " and `Scriptid`=" + fid + "  and `Code`=" + formlastupdated);
        if (lst.next()) {
            w.addMessage("<br/>" + localizeCaption(w,
                    "The form/data you just submitted is discarded because it has already been  submitted and processed not long ago"));
            throw new SubmissionDiscardedException("");
        }
        //close the query
        lst.close();
    }

    /**
     * Records the submission so that it can not be submitted again
     *
     * @param t
     * @param db
     * @param w
     */
    public static void recordFormSubmission(HttpServletRequest t, DbConnection db, UserSession w) {
        //read the value and use it to mark as submitted
        String formlastupdated = getParameter(t, "LastUpdate");
        // the value goes into the query unquoted, so only a plain number is accepted
        if (isBlank(formlastupdated) || !formlastupdated.matches("-?\\d+(\\.\\d+)?")) {
            // Same acceptance rule as the check. A value rejected here is never recorded.
            return;
        }
        //get the site
        String url = t.getRequestURL().toString();
        // Must match the id computed in checkDuplicateSubmission. Any change to either formula
        // makes earlier rows unreachable, so repeat submissions go undetected.
        int fid = getIntParameter(t, "formscriptid") + url.hashCode();
        //
        int usrid = w.getUserId();

        // "insert ignore" skips a row that clashes with an existing key instead of failing. If
        // nothing gets written here, a repeat of this submission is not rejected later.
        try {
            //now lets record the submission
            db.execute("insert ignore into `formlog` set `UserID`=" + usrid + ", `Scriptid`=" + fid + " ,`Code`=" + formlastupdated);
        } catch (Exception e) {
            // failures to record are ignored
        }

    }

    /**
     * Translates/ localizes based on the selected language
     *
     * @param w
     * @param input
     * @return the translation, or the input when there is none
     */
    public static String localize(UserSession w, String input) {

        // When there is no translation, the input text itself is returned, so callers never get
        // null for a non-null input.
        String iln = w.translate(input);
        if (iln == null) {
            if (debugMode) {
            }
            return input;
        }
        return iln;
    }

    /**
     * Translates/localizes captions
     *
     * @param w
     * @param input
     * @return the translation, or the input when there is none
     */
    public static String localizeCaption(UserSession w, String input) {
        // Same fallback for captions: the input is returned when no translation exists.
        String iln = w.translateCaption(input);
        if (iln == null) {
            if (debugMode) {
            }
            return input;
        }
        return iln;
    }

    /**
     * Writes page header Section
     *
     * @param resps
     * @param w
     */
    public static void writeHeaderSections(StringBuilder resps, UserSession w) {
        // write the header
        appendHeader(resps, w);
          /* creates a menu view */
        appendSidebar(resps, w);
    }

    /**
     * Writes page footer Section
     *
     * @param resps
     * @param w
     */
    public static void writeFooterSections(StringBuilder resps, UserSession w) {
        // add footer
        appendFooter(resps, w);

        appendNotificationSound(resps, w);
        //core closings
        appendPageEnd(resps, w);
    }

    public  static void initialize() {
        initializeBase();

    }
}
