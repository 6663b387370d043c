/*
 * Edits one raw-material record. The default mode loads the row joined with its rawmaterials_cust
 * row by ID and renders a prefilled form, including up to three unit-of-measure conversion rows
 * parsed from MeasureC. A hidden rpMode of 5 routes the submitted form back into the save branch.
 * That branch verifies the submission, assembles the compound measure string, validates name and
 * price, updates rawmaterials and then rawmaterials_cust, saves custom fields, logs the activity
 * and sets a success message. Any exception is turned into a session error message instead of
 * propagating. Modes 1 to 3 render nothing, and every mode ends in ApplicationHelper.renderPage.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the ".jsp" path map to this servlet.
 */
@WebServlet(name = "RawM_Edit", urlPatterns = {"/RawM_Edit", "/RawM_Edit.jsp"})
public class RawMaterialEditServlet extends ApplicationServlet {

    @Override
    public void renderPage(final HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession userSession) {
        ApplicationHelper.checkAccess(request, response, userSession, db);
        // The access and module privilege checks run before the switch, so they cover both the
        // save branch and the form display.
        ApplicationHelper.checkModulePrivilege(request, userSession, db, "120", true);

        final String thisPageUrl = ApplicationHelper.getScriptName(request);
        String DocumentCode = "";
        final StringBuilder page = new StringBuilder();
        final int mode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                break;
            case 4:
            case 5:
                try {
                    // This call sits inside the try and precedes every read and write, so if it
                    // throws, the catch records the message and no update runs.
                    ApplicationHelper.verifySubmission(request, db, userSession);
                    final String ID = ApplicationHelper.getRequestValue(request, "ID");
                    final String name = ApplicationHelper.getRequestValue(request, "Name");
                    final String Measure_Single = ApplicationHelper.getRequestValue(request, "Measure");
                    final String ReOderLevel = ApplicationHelper.getRequestValue(request, "ReOderLevel");
                    final double Price = ApplicationHelper.getDoubleParam(request, "Price");
                    // The barcode is upper-cased only after normalize, and only when the result is
                    // non-null, so a null barcode is written as null.
                    String Barcode = ApplicationHelper.normalize(ApplicationHelper.getRequestValue(request, "Barcode"));
                    if (Barcode != null) {
                        Barcode = Barcode.toUpperCase();
                    }
                    String Status;
                    // A missing or empty Status parameter is stored as "0", so the record becomes
                    // disabled unless a value is sent.
                    if (ApplicationHelper.hasValue(ApplicationHelper.getOptionalParam(request, "Status"))) {
                        Status = ApplicationHelper.getRequestValue(request, "Status");
                    } else {
                        Status = "0";
                    }
                    final String Measure = Measure_Single.toUpperCase();

                    // Each populated conversion row adds "qty_unit" after a comma. For example,
                    // UOMQTY_1=12/UOM_1=PCS with UOMQTY_2=6/UOM_2=BOX gives "12_PCS,6_BOX". A row
                    // is skipped when its qty is not above 0 or its unit is blank.
                    String Measure_Compound = "";
                    final int eQty = ApplicationHelper.getIntValue(request, "UOMQTY_1");
                    final String ea = ApplicationHelper.getRequestValue(request, "UOM_1");
                    int bqty = ApplicationHelper.getIntValue(request, "UOMQTY_2");
                    final String ba = ApplicationHelper.getRequestValue(request, "UOM_2");
                    int cqty = ApplicationHelper.getIntValue(request, "UOMQTY_3");
                    final String ca = ApplicationHelper.getRequestValue(request, "UOM_3");

                    if ((eQty > 0) && ApplicationHelper.isNotBlank(ea)) {
                        Measure_Compound = eQty + "_" + ea;
                    }
                    if ((bqty > 0) && ApplicationHelper.isNotBlank(ba)) {
                        Measure_Compound += "," + bqty + "_" + ba;
                    }
                    if ((cqty > 0) && ApplicationHelper.isNotBlank(ca)) {
                        Measure_Compound += "," + cqty + "_" + ca;
                    }

                    // If row 1 was skipped but row 2 was filled, the string is ",6_BOX" at this
                    // point. The form later reads MeasureC positionally, so that entry reappears
                    // as row 1.
                    Measure_Compound = ApplicationHelper.stripSeparator(Measure_Compound, ',');

                    String LocationID = "";
                    String CategoryID;

                    // A location is read only when the session has locations, with "-1" as the
                    // fallback passed in. A blank result is stored as "0".
                    if (userSession.hasLocations()) {
                        LocationID = ApplicationHelper.getLocationIdParam(request, userSession, db, "-1");
                    }
                    if (ApplicationHelper.isBlank(LocationID)) {
                        LocationID = "0";
                    }
                    // The value "1" is only a placeholder. CategoryID reaches the update only when
                    // the same UseProductsAttributes check below adds the column.
                    if (userSession.getIntSetting("UseProductsAttributes") == 1) {
                        CategoryID = ApplicationHelper.getRequestValue(request, "CategoryID");
                    } else {
                        CategoryID = "1";
                    }
                    // A blank name or a zero price throws here, before any write. The generic
                    // catch turns the exception text into the error message shown on the page.
                    if (ApplicationHelper.isBlank(name) || ApplicationHelper.isZero(Price)) {
                        throw new ValidationException("Either " + userSession.getItemName() + "'s Name, OR Price   not provided");
                    }
                    // Price is placed directly into the SQL text, and the other columns are bound
                    // to placeholders. The values list must follow placeholder order: Status,
                    // Name, Measure, MeasureC, LocationID, ReOderLevel, Barcode, then the optional
                    // CategoryID, and ID last.
                    String nQuery = "update  `rawmaterials` set " + " `Status`=?" + " " + ",`Name`=?," + "`Measure`=?," + "`MeasureC`=?,  " + "`Price`='" + Price + "', " + "`LocationID`=?," + "`ReOderLevel`=?, " + "`Barcode`=? ";
                    final List<String> values = new ArrayList<>(Arrays.asList(Status, name, Measure, Measure_Compound, LocationID, ReOderLevel, Barcode));
                    if (userSession.getIntSetting("UseProductsAttributes") == 1) {
                        nQuery += ",`CategoryID`=?";
                        values.add(CategoryID);
                    }
                    nQuery += " where `ID`=?";
                    values.add(ID);
                    db.executeUpdate(nQuery, values.toArray(new String[0]));
                    // The custom-table update is assembled from the SET fragment that
                    // buildCustomFieldQuery returns, keyed on __ID.
                    String nQuery_inner = "update `rawmaterials_cust`  set ";
                    String newQuery = ApplicationHelper.buildCustomFieldQuery("rawmaterials", -2, null, request, page, userSession, db);
                    nQuery_inner += newQuery;
                    nQuery_inner += " where `__ID`=?";

                    // When the fragment is empty, the statement would read "set  where", so the
                    // second update is skipped entirely.
                    if (!newQuery.equalsIgnoreCase("")) {
                        db.executeUpdate(nQuery_inner, ID);
                    }

                    // Custom fields are saved only after both updates have succeeded, because any
                    // earlier exception jumps to the catch.
                    ApplicationHelper.saveCustomFields(request, db, userSession);
                    ApplicationHelper.logActivity(request, userSession, db, ApplicationHelper.localize(userSession, "updated") + " " + ApplicationHelper.localize(userSession, userSession.getItemName()) + " " + ApplicationHelper.localize(userSession, "with") + " ID:" + ID);
                    // The success message carries a script that refreshes the rawmaterialpicker,
                    // so open pickers show the edited name.
                    userSession.setSuccessMessage("Edited  " + userSession.getItemName() + " with ID: " + ID + "  Saved" + "<script> pU.refreshPop('rawmaterialpicker');</script>");
                } catch (SQLException e) {
                    ApplicationHelper.handleError(db.getConnection(), e, userSession, this.getServletInfo());
                } catch (Exception ex) {
                    userSession.setErrorMessage(ex.getMessage());
                }
                // Messages are appended whether the save succeeded or failed, so the response
                // always reports the outcome.
                ApplicationHelper.appendMessages(page, userSession, null);
                break;
            default:
                // display selected record:
                final String ID = ApplicationHelper.getRawParam(request, "ID");
                // The WHERE clause joins the two tables on ID = __ID, so a raw material without a
                // rawmaterials_cust row returns no row.
                final QueryResult RS = db.query("SELECT `rawmaterials`.*,`rawmaterials_cust`.* FROM `rawmaterials`,`rawmaterials_cust` where `rawmaterials`.`ID` = `rawmaterials_cust`.`__ID` and  `ID`=?", ID);
                RS.next();
                // Hidden rpMode 5 makes the submitted form take the save branch of this same
                // servlet.
                ApplicationHelper.appendHiddenFields(page, userSession, thisPageUrl, new String[]{"rpMode", "5"});
                ApplicationHelper.appendInputField(page, userSession, "ID", RS.getString("ID"), "ID", thisPageUrl + "_ID");
                // The box is checked only when the stored Status is exactly 1.
                ApplicationHelper.appendCheckbox(page, userSession, "Status", "1", "0", RS.getInt("Status") == 1, ApplicationHelper.translate(userSession, "Status") + "(" + ApplicationHelper.translate(userSession, "enable") + "/" + ApplicationHelper.translate(userSession, "disable") + ")", null, new String[0]);
                ApplicationHelper.appendTextInputWithMax(page, userSession, "Name", RS.getString("Name"), ApplicationHelper.translate(userSession, "Name"), 150);
                // Changing the measure rewrites every span with the UOM1 class, so the conversion
                // and price labels follow the new unit.
                ApplicationHelper.appendMeasureInput(page, userSession, false, ApplicationHelper.translate(userSession, "Unit of measure") + " (eg CTN, PCS, PKT,DZN etc)", 5, new String[]{"name", "Measure", "value", RS.getString("Measure"), "onchange", "$('." + thisPageUrl + "UOM1').text(this.value)"});
                // The "add More UOM" link appears only when no conversions are stored. Clicking it
                // reveals the hidden moreuom block and removes the link.
                if (ApplicationHelper.isBlank(RS.getString("MeasureC"))) {
                    ApplicationHelper.appendHtml(page, "<p style='text-align: right;margin-top: -15px;margin-bottom: 10px;margin-right: 20px;height: 15px;'><a   onclick=\"$('#" + thisPageUrl + "moreuom').show();$(this).parent().remove();\" >" + ApplicationHelper.translate(userSession, "add More UOM") + "</a><p>");
                }
                // For example, "12_PCS,6_BOX" splits into two entries, and splitting each on "_"
                // gives its qty and unit. Row n's label shows row n−1's unit, with row 1 showing
                // Measure.
                final String[] measures = RS.getString("MeasureC").split(",");
                ApplicationHelper.appendHtml(page, "<div id=\"" + thisPageUrl + "moreuom\" style='" + (ApplicationHelper.isBlank(RS.getString("MeasureC")) ? "display:none" : "") + "'>");
                // Each row renders as "[qty] <previous unit> = 1 [unit]". With Measure CTN and
                // "12_PCS", row 1 reads "12 CTN = 1 PCS". The onchange on each unit input updates
                // the label of the following row.
                ApplicationHelper.appendFormGroup(page, userSession, "Unit of measure Conversions", "<div class=\"form-group\">" //row
                        + "<input class=\"form-control2\"  value=\"" + ((measures != null && measures.length > 0 && !measures[0].isEmpty()) ? measures[0].split("_")[0] : "") + "\" name=\"UOMQTY_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />" + "<span class='" + thisPageUrl + "UOM1'>" + ApplicationHelper.escapeHtml(RS.getString("Measure")) + "</span> = 1 " + "<input class=\"form-control2\" value=\"" + ((measures != null && measures.length > 0 && !measures[0].isEmpty()) ? ApplicationHelper.escapeHtml(measures[0].split("_")[1]) : "") + "\" name=\"UOM_1\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\"  onchange=\"$('." + thisPageUrl + "UOM2').text(this.value)\" />" + "</div>" + "<div class=\"form-group\">" + "<input class=\"form-control2\" value=\"" + ((measures != null && measures.length > 1 && !measures[1].isEmpty()) ? measures[1].split("_")[0] : "") + "\" name=\"UOMQTY_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />" + "<span class='" + thisPageUrl + "UOM2'>" + ((measures != null && measures.length > 0 && !measures[0].isEmpty()) ? ApplicationHelper.escapeHtml(measures[0].split("_")[1]) : "") + "</span> = 1 "
                        + "<input class=\"form-control2\" value=\"" + ((measures != null && measures.length > 1 && !measures[1].isEmpty()) ? ApplicationHelper.escapeHtml(measures[1].split("_")[1]) : "") + "\" name=\"UOM_2\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" onchange=\"$('." + thisPageUrl + "UOM3').text(this.value)\" />" + "</div>" + "<div class=\"form-group\">" + "<input class=\"form-control2\" value=\"" + ((measures != null && measures.length > 2 && !measures[2].isEmpty()) ? measures[2].split("_")[0] : "") + "\" name=\"UOMQTY_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g 1000\" />" + "<span class='" + thisPageUrl + "UOM3'>"
                        + ((measures != null && measures.length > 1 && !measures[1].isEmpty()) ? ApplicationHelper.escapeHtml(measures[1].split("_")[1]) : "") + "</span> = 1 " + "<input class=\"form-control2\" value=\"" + ((measures != null && measures.length > 2 && !measures[2].isEmpty()) ? ApplicationHelper.escapeHtml(measures[2].split("_")[1]) : "") + "\" name=\"UOM_3\" type=\"text\" size=\"5\" maxlength=\"5\" placeholder=\"e.g KG\" />" + "</div>");
                ApplicationHelper.appendHtml(page, "</div>");
                // The price label names one unit of the base Measure through a UOM1 span, so it
                // changes along with the measure field.
                ApplicationHelper.appendNumberInput(page, userSession, "Price", RS.getDouble("Price"), userSession.getCurrencyCode(), ApplicationHelper.translate(userSession, "Cost Price (for 1 <span class='" + thisPageUrl + "UOM1'>" + ApplicationHelper.escapeHtml(RS.getString("Measure")) + "</span>)"), true, thisPageUrl, new String[0]);
                ApplicationHelper.appendFieldRow(page, userSession, "ReOderLevel", RS.getString("ReOderLevel"), ApplicationHelper.translate(userSession, "ReOrder Level"), true);
                // The key handler cancels the default action of Enter (keyCode 13) in the barcode
                // field, so typing Enter there does not trigger the browser's default form action.
                ApplicationHelper.appendFormGroup(page, userSession, ApplicationHelper.translate(userSession, "Barcode"), "<div class=\"form-group\">"
                        + "<input name=\"Barcode\" class=\"form-control2\"  type=\"text\" value=\"" + ApplicationHelper.escapeHtml(RS.getString("Barcode")) + "\" "
                        + "id=\"" + thisPageUrl + "BarcodeEntry\" />"
                        + "<img src=\"res/img/scan.png\" "
                        + "style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" "
                        + "onclick=\"scanbrowser('" + thisPageUrl + "BarcodeEntry')\"/>"
                        + "<script> $('#" + thisPageUrl + "BarcodeEntry').bind('keypress keydown keyup', function(e){ if(e.keyCode == 13) { e.preventDefault(); } });</script>"
                        + "</div>");
                // The category picker uses the same setting check as the save branch, so the field
                // is shown only when it will be written.
                if (userSession.getIntSetting("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendCategoryPickerWithValue(page, userSession, db, thisPageUrl, RS.getString("CategoryID"));
                }
                // The loaded row is passed so that the custom-field inputs are prefilled from the
                // rawmaterials_cust columns.
                ApplicationHelper.renderCustomFields("rawmaterials", 0, RS, request, page, userSession, db);
                // The default "-1" here matches the fallback used by getLocationIdParam in the
                // save branch.
                if (userSession.hasLocations()) {
                    ApplicationHelper.appendHtml(page, "<div class=\"callout callout-info\"><p>" + ApplicationHelper.translate(userSession, "If the") + " " + userSession.getItemName() + " " + ApplicationHelper.translate(userSession, "is for a particular") + " " + userSession.getLocationLabel() + " " + ApplicationHelper.translate(userSession, "then specify the") + " " + userSession.getLocationLabel() + "</p>" + "</div>");
                    ApplicationHelper.appendLocationSelect(page, userSession, RS.getString("LocationID"), "-1");
                }
                ApplicationHelper.appendFooter(page, userSession, thisPageUrl);
                // The result set is closed only after every field above has read from it.
                RS.close();
                break;

        }

        // The title is shared by the form display and the save result.
        String title = ApplicationHelper.translate(userSession, "Edit " + userSession.getItemName());

        ApplicationHelper.renderPage(request, response, db, userSession, title, page, mode);
    }

    // Returns the fixed identifier "RawM_Edit". The save branch passes this string to handleError
    // when reporting SQL failures.
    @Override
    public String getServletInfo() {
        return "RawM_Edit";
    }

}
