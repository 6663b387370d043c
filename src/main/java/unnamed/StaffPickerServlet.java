/*
 * Serves a staff picker: a search form, plus lookups that return matching staff as an HTML table
 * or as XML. With no recognised rpMode, it writes the search form, which targets this same
 * servlet. Modes 1 to 3 collect the non-empty search parameters into a filter map, add the default
 * location and the session's location ids, and run a paged staff query ordered by ID. Mode 1
 * renders table rows with a pager and a total, mode 2 renders XML Result elements with navigation
 * and totals, and mode 3 runs the query but writes nothing. Modes 4 and 5 do nothing.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "Admin_StaffpopJS", urlPatterns = {"/Admin_StaffpopJS", "/Admin_StaffpopJS.jsp"})
public class StaffPickerServlet extends ApplicationServlet {

   
    @SuppressWarnings("unchecked")
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.getScriptName(request);
        String date = "";
        StringBuilder builder = new StringBuilder();
        // rpMode selects the output format. Modes 1 to 3 query, 4 and 5 are no-ops, and any other
        // value shows the form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 3:
            case 2:
            case 1:
                // The location filter always comes from getLocationId, not from a request
                // parameter as the other filters do.
                String defaultLocation = ApplicationHelper.getLocationId(request, session, db, "173");
                // Each parameter falls back to an empty string when hasValue is false, so the
                // hasContent checks below see one consistent empty value.
                String staffid = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "ID")) ? ApplicationHelper.getParamValue(request, "ID") : "";
                String DeptID = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "DeptID")) ? ApplicationHelper.getParamValue(request, "DeptID") : "";
                String Level = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "Level")) ? ApplicationHelper.getParamValue(request, "Level") : "";
                String LocationID = defaultLocation;
                String MobileNumber = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "MobileNumber")) ? ApplicationHelper.getParamValue(request, "MobileNumber") : "";
                String FirstName = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "FirstName")) ? ApplicationHelper.getParamValue(request, "FirstName") : "";
                String LastName = ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "LastName")) ? ApplicationHelper.getParamValue(request, "LastName") : "";

                //get list of filters
                Map<String, String> filters = new HashMap<>();
                // Only filters with content go into the map, and its keys are what
                // SqlBuilder.staffQuery receives. For example, a search with only FirstName "Ann"
                // yields {FirstName=Ann}, plus the location entries when they are set.
                if (ApplicationHelper.hasContent(staffid)) {
                    filters.put("ID", staffid);
                }
                if (ApplicationHelper.hasContent(DeptID)) {
                    filters.put("DeptID", DeptID);
                }
                if (ApplicationHelper.hasContent(Level)) {
                    filters.put("Level", Level);
                }

                if (ApplicationHelper.hasContent(LocationID)) {
                    filters.put("LocationID", LocationID);
                }
                // The session's location ids are added on every query, separately from the single
                // LocationID filter.
                if (ApplicationHelper.hasContent(session.locationIds)) {
                    filters.put("LocationIDs", session.locationIds);
                }
                if (ApplicationHelper.hasContent(MobileNumber)) {
                    filters.put("MobileNumber", MobileNumber);
                }
                if (ApplicationHelper.hasContent(FirstName)) {
                    filters.put("FirstName", FirstName);
                }
                if (ApplicationHelper.hasContent(LastName)) {
                    filters.put("LastName", LastName);
                }
                //create query
                QueryParts qp = ApplicationHelper.createPaging(request, session);
                String sql1 = "SELECT " + qp.getColumns() + SqlBuilder.staffQuery(filters);
                String sql2 = sql1 + " order by `ID` asc ";
                // The ORDER BY clause is added before the limit clause, so each page is a slice of
                // the ID-ordered result. The same final string is passed to the page navigation
                // helpers.
                String sql = sql2 + " " + qp.limitClause;
                QueryResult qr = db.query(sql);
                // num counts only the rows returned by this limited query, so the totals below
                // report the size of the current page.
                int num = 0;
                if (rpMode == 1) {
                // The location header cell appears only when office location mode is 1. Each row's
                // cell uses the same condition, so the columns stay aligned.
                ApplicationHelper.write(builder,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th st=\"1\">ID</th><th  st=\"0\">" + ApplicationHelper.translate(session,session.getDeptLabel()) +"</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session,"Designation") + "</th>" 
                        + "<th st=\"0\">" + ApplicationHelper.translate(session,"Name") + "</th>"
                        + " " + (session.getOfficeLocationMode() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session,session.getOfficeLocationLabel()) + "</th>" : "")
                        + "</tr>"
                         + "</thead>"
                        + "<tbody>");
                }
                if (rpMode == 2) {
                    // The XML response opens a data element with the page navigation and an MO
                    // element carrying the location mode, and that element is closed after the
                    // totals.
                    ApplicationHelper.write(builder,"<data>" + ApplicationHelper.pageNavXml(session, db, qp, sql) + "<MO>" + session.getOfficeLocationMode() + "</MO>");
                }
                //iterate details
                while (qr.next()) {
                    num++;
                    if (rpMode == 1) {
                    // Clicking a row passes the row element to
                    // pU.staffpicker.setSelectedValue_Hide.
                    ApplicationHelper.write(builder,"<tr onclick=\"pU.staffpicker.setSelectedValue_Hide(this)\" class=\"link\">        \t\t "
                                + "<td>" + ApplicationHelper.escapeHtml(qr.getString("ID")) + "</td>" 
                                + "\t\t<td>" + ApplicationHelper.escapeHtml(qr.getString("Depts")) + "</td>"                               
                                + "<td>" + ApplicationHelper.escapeHtml(qr.getString("Designation"))+ "</td>"
                                + "<td>" + ApplicationHelper.escapeHtml(qr.getString("Title") + " " + qr.getString("LastName") + " " + qr.getString("FirstName")) + "</td>"
                                + (session.getOfficeLocationMode() == 1 ? "<td>" + ApplicationHelper.escapeHtml(qr.getString("OfficeLocation")) + "</td>" : "")
                                + "</tr>");
                    }
                    if (rpMode == 2) {
                    // SN is a 1-based running number within the current page, taken from num after
                    // it is incremented.
                    ApplicationHelper.write(builder,"<Result SN=\"" + num + "\" "
                                + "ID=\"" + ApplicationHelper.escapeXml(qr.getString("ID")) + "\" "
                                + "OfficeLocation=\"" + ApplicationHelper.escapeXml(qr.getString("OfficeLocation")) + "\" "
                                + "Depts=\"" + ApplicationHelper.escapeXml(qr.getString("Depts")) + "\" "
                                + "Designation=\"" + ApplicationHelper.escapeXml(qr.getString("Designation"))+ "\" "
                                + "Name=\"" + ApplicationHelper.escapeXml(qr.getString("Title") + " " + qr.getString("LastName") + " " + qr.getString("FirstName")) + "\" "
                                + " \t\t\t\t/>\t");
                    }
                }
                if (rpMode == 1) {
                    ApplicationHelper.write(builder,"</tbody></table></div>");
                    //create a pager
                    ApplicationHelper.write(builder,ApplicationHelper.pageNavHtml(session, db, qp, sql));
                    // The total shown is num formatted as a number.
                    ApplicationHelper.write(builder,ApplicationHelper.buildTotalsHeader(session, qp, ApplicationHelper.translate(session,"Total") + " " + ApplicationHelper.translate(session,"Records"), ApplicationHelper.formatNumber((double) num)));
                }
                if (rpMode == 2) {
                    ApplicationHelper.write(builder,"<Totals TotalStaffs=\"" + ApplicationHelper.formatNumber((double) num) + "  \"/>"
                        + "</data>");
                }
                // The result set is closed once both output formats have finished reading it.
                qr.close();
                break;
            case 4:
            case 5:
                break;
            default:
                //show the form
            ApplicationHelper.writePickerHeader(builder, session, "staffpicker", "staffpop", "Admin_StaffpopJS.jsp");            	
                ApplicationHelper.writeFieldRow(builder,session, "ID", ApplicationHelper.translate(session,session.getIdLabel()) + "-ID");
                ApplicationHelper.writeLocationPicker(builder,session, "173" );                             	
                ApplicationHelper.appendDeptSelect(builder, session);
                ApplicationHelper.appendLevelSelect(builder, session);

                ApplicationHelper.writeFieldRow(builder,session, "FirstName", ApplicationHelper.translate(session,"First Name"));
                ApplicationHelper.writeFieldRow(builder,session, "LastName", ApplicationHelper.translate(session,"Last Name"));
                ApplicationHelper.writeFieldRow(builder,session, "MobileNumber", ApplicationHelper.translate(session,"Mobile Number"));
                // The footer closes the search form that writePickerHeader opened.
                ApplicationHelper.writeFetchDataFooter(builder, session);

                break;
        }
        // Unlike the appraisal editor, this call passes an empty string to translate for the title
        // and adds a trailing 1.
        ApplicationHelper.renderPage(request, response, db, session, ApplicationHelper.translate(session,""), builder, rpMode, 1);
    }


    // This returns the servlet's registered name.
    @Override
    public String getServletInfo() {
        return "Admin_StaffpopJS";
    }
}
