/*
 * Lists rows of shipping_locations_cost as a sortable table with a record count, or shows a filter
 * form for choosing them. rpMode 1 to 3 builds a query from the location filter, the Status value
 * and a Name substring. It renders each matching row with an edit link to SF_SLocationEdit. rpMode
 * 4 and 5 produce nothing. Any other value renders the filter form, whose Status and Name fields
 * are the parameters the listing branch reads. The built HTML goes to outputPage under a
 * translated title.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ShippingLocationCostViewServlet - view in webpage the saved records in shipping_locations_cost table
 */
@WebServlet(
        name = "SF_SLocationView",
        urlPatterns = {"/SF_SLocationView", "/SF_SLocationView.jsp"}
)
public class ShippingLocationCostViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, db);

        //CHECK IF HAS RIGHT PRIVILEGES IN THE EXACT VIEW
        String viewSN = "254";
        // View 254 is the privilege entry checked for this page.
        ApplicationHelper.checkViewAccess(request, session, db, viewSN, true);


        String currentScript = ApplicationHelper.getScriptName(request);
        String tempString;
        StringBuilder html = new StringBuilder();
        int tempInt = 0,
                rpMode = ApplicationHelper.getIntParam(request, "rpMode");

        String resHeader;

        switch (rpMode) {
            case 4:
            case 5:
                break;

            case 1:
            case 2:
            case 3:
                //list the records matching the filter
                String locationFilter = ApplicationHelper.getLocationFilter(request, session, db);
                String name;
                // A filter stays empty unless its raw parameter is non-empty. When it is set, the
                // value used comes from getFilterParam.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "Name"))) {
                    name = ApplicationHelper.getFilterParam(request, "Name");
                } else {
                    name = "";
                }
                String status;
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "Status"))) {
                    status = ApplicationHelper.getFilterParam(request, "Status");
                } else {
                    status = "";
                }




                // The condition 1 is always true, so each filter can be appended with a leading
                // and, whichever ones are present.
                tempString = "select * from `shipping_locations_cost` where 1 ";


                // Each filter that has text adds one condition. For example, Status 1 and Name abc
                // add: and Status = '1' and Name LIKE '%abc%'.
                if (ApplicationHelper.hasText(locationFilter)) {
                    tempString += " and   `LocationID` = '" + locationFilter + "' ";
                }
                if (ApplicationHelper.hasText(status)) {
                    tempString += " and   `Status` = '" + status + "' ";
                }
                if (ApplicationHelper.hasText(name)) {
                    tempString += " and   `Name` LIKE '%" + name + "%' ";
                }


                QueryResult qur2 = db.executeQuery(tempString);

                // tempInt counts the rows written, and that count becomes the total shown under
                // the table.
                tempInt = 0;

                //Build the table result panel
                ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead>"
                        + "<tr><th st=\"1\">SN</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Status") + "</th>"
                        + "<th st=\"0\">" + session.getLocationLabel() + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Shipping Location") + "</th>"
                        + "<th st=\"0\">" + ApplicationHelper.translate(session, "Cost") + "</th>"
                        + "</tr>"
                        + "</thead>"
                        + "<tbody>");

                // Each row shows SN with a pencil link to the edit page for that SN. It also shows
                // a check icon for Status 1 and a cross for any other value, the location name
                // looked up by ID, the escaped Name, and Cost as stored.
                while (qur2.next()) {

                    tempInt++;

                    // SN with a link to edit the record
                    ApplicationHelper.appendHtml(html, "<tr>"
                            + "<td>" + qur2.getString("SN") + "<a href=\"SF_SLocationEdit.jsp?_durl=1&SN=" + qur2.getString("SN") + "\" title=\"" + ApplicationHelper.translate(session, "Edit") + " record with ID:" + qur2.getString("SN") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>"
                            + "<td>" + (qur2.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") + "</td>"
                            //location
                            + "<td>" + session.getLocationName(qur2.getInt("LocationID")) + "</td>"
                            //Name
                            + "<td>" + ApplicationHelper.escapeHtml(qur2.getString("Name")) + "</td>"
                            //Cost
                            + "<td>" + qur2.getString("Cost") + "</td>"
                            + "</tr>");
                }
                ApplicationHelper.appendHtml(html, "</tbody></table></div>");
                resHeader = ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records");
                // The total uses formatNumber on the row count. With three matches, the Total
                // Records header shows 3 in formatNumber's format.
                ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsHeader(session, resHeader, ApplicationHelper.formatNumber(tempInt)));


                qur2.close();
                break;
            default:
                ApplicationHelper.writeHeader(html, session, currentScript, new String[]{});

                ApplicationHelper.writeFilterStart(html, session);

                //KEYLIST FOR SHIPPING_LOCATIONS_COST STATUS
                tempString = "<select class=\"form-control\" name=\"Status\">"
                        + "<option value=\"\">" + ApplicationHelper.translate(session, "Any") + "</option>" +
                        "     <option value=\"1\" " + (session.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "") + " >" + ApplicationHelper.translate(session, "Enabled") + "</option>" +
                        "     <option value=\"0\"  >" + ApplicationHelper.translate(session, "Disabled") + "</option>" +

                        "</select>";

                // The Status select offers Any, Enabled and Disabled. Enabled is preselected when
                // the HideDisabledRecordsinViews setting is 1; otherwise the browser shows Any
                // first.
                ApplicationHelper.appendStatusSelect(html, session, ApplicationHelper.translate(session, "Status"), tempString);


                //Name  textfield
                tempString = ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "Name"))
                        ? ApplicationHelper.getFilterParam(request, "Name")
                        : "";
                // The Name box is prefilled with the current Name parameter when one is present,
                // and is otherwise empty.
                ApplicationHelper.appendTextFilter(html, session, "Name", tempString, ApplicationHelper.translate(session, "Shipping Location"));



                //NOW WRITE THE FILTER SUBMIT IN THE HTML OUTPUT
                ApplicationHelper.writeFilterFooter(html, session, currentScript);


        }

        //OUTPUT PAGE IN RESPONSE
        ApplicationHelper.outputPage(request, response, db, session, ApplicationHelper.translate(session, "View") + " " + ApplicationHelper.translate(session, "Shipping Location Cost"), html, rpMode);

    }

    @Override
    public String getServletInfo() {
        return "SF_SLocationView";
    }
}
