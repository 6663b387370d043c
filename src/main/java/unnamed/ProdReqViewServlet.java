/*
 * Lists stored production requirements with optional filters and paging. Modes 1 to 3 put the
 * ProductID, Name, CategoryID and ClassID filters that pass hasValue into a criteria map. They
 * then build the statement from the paging select list, SqlBuilder's query and the paging suffix,
 * and walk the rows. Mode 1 writes an HTML table with page navigation and a record count, while
 * mode 2 writes the same rows as XML attributes. Any mode other than 1 to 5 shows the filter form,
 * and every branch finishes in the shared renderPage call.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped under both the plain path and a .jsp alias.
 */
@WebServlet(name = "ProdReq_View", urlPatterns = {"/ProdReq_View", "/ProdReq_View.jsp"})
public class ProdReqViewServlet extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, conn);
        ApplicationHelper.checkModulePrivilege(request, session, conn, "241,242", true);
        String scriptPath = ApplicationHelper.getScriptName(request);
        String script = "";
        StringBuilder out = new StringBuilder();
        // rpMode 1 produces HTML and 2 produces XML; 3 shares the same query path.
        int mode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (mode) {
            case 1:
            case 2:
            case 3:
                QueryParts query;
                QueryResult PN;
                Map<String, String> criteria;
                int sn = 0;
                // Each filter takes the parameter's value only when the raw parameter has text,
                // otherwise "". Only filters that pass hasValue below are added to criteria.
                String ProductID = ApplicationHelper.hasText(ApplicationHelper.getParam(request, "ProductID")) ? ApplicationHelper.getParamValue(request, "ProductID") : "";
                String Name = ApplicationHelper.hasText(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "";
                String CategoryID = ApplicationHelper.hasText(ApplicationHelper.getParam(request, "CategoryID")) ? ApplicationHelper.getParamValue(request, "CategoryID") : "";
                String ClassID = ApplicationHelper.hasText(ApplicationHelper.getParam(request, "ClassID")) ? ApplicationHelper.getParamValue(request, "ClassID") : "";
                // Only filters present in this map reach SqlBuilder.productionRequirementsQuery,
                // whose result is placed directly after the paging select list.
                criteria = new HashMap<>();
                if (ApplicationHelper.hasValue(ProductID)) {
                    criteria.put("ProductID", ProductID);
                }
                if (ApplicationHelper.hasValue(Name)) {
                    criteria.put("Name", Name);
                }
                if (ApplicationHelper.hasValue(CategoryID)) {
                    criteria.put("CategoryID", CategoryID);
                }
                if (ApplicationHelper.hasValue(ClassID)) {
                    criteria.put("ClassID", ClassID);
                }
                // The paging object supplies both the select list and a suffix appended after the
                // whole statement. pagedSql is also passed to the page-navigation helpers.
                query = ApplicationHelper.createPaging(request, session);
                String sqlString = "SELECT " + query.getSelectPart() + SqlBuilder.productionRequirementsQuery(criteria);
                String pagedSql = sqlString + " " + query.suffix;
                PN = conn.query(pagedSql);
                if (mode == 1) {
                    ApplicationHelper.appendHtml(out,
                            " <div  class=\"scrolldiv table-responsive\">\n"
                                    + "           <table class=\"advtablesorter table table-condensed table-striped table-hover\" >\n"
                                    + "           <thead>\n"
                                    + "            <tr>\n"
                                    + "<th st=\"1\">" + session.getItemLabel() + " ID</th>  "
                                    + "              <th st=\"0\"> Name</th>             "
                                    + "                <th st=\"2\">" + ApplicationHelper.translate(session, "BaseQty") + "</th>\n"
                                    + "                <th title=\"Unit of measure\">" + ApplicationHelper.translate(session, "Unit") + "</th>\n"
                                    + "              <th st=\"1\">" + ApplicationHelper.translate(session, "Registered By") + "</th>\n"
                                    + "               <th st=\"4\"> DateTime</th>"
                                    + "            </tr>\n"
                                    + "            </thead>\n"
                                    + "            <tbody>");
                } else if (mode == 2) {
                    // XML output opens a data element and puts the navigation block before the
                    // rows.
                    ApplicationHelper.appendHtml(out, "<data>\n"
                            + ApplicationHelper.pageNavXml(session, conn, query, pagedSql));
                }
                while (PN.next()) {
                    // sn counts the rows returned by pagedSql. It numbers the XML results and
                    // gives the Total Records figure.
                    ++sn;
                    if (mode == 1) {
                        // The info icon links to ProdReq_Create.jsp with the row's ProductID and
                        // BaseQty in the query string. The user column shows the id followed by
                        // the name the session resolves for it.
                        ApplicationHelper.appendHtml(out,
                                "<tr>\n"
                                        + "<td>" + PN.getString("ProductID") + " <a href=\"ProdReq_Create.jsp?_durl=1&ProductID=" + PN.getString("ProductID") + "&BaseQty=" + PN.getString("BaseQty") + "\" title=\"" + ApplicationHelper.translate(session, "Production Requirement Details for Product") + " ID:" + PN.getString("ProductID") + "\"><i class=\"taskicon fa fa-info-circle\"/></a></td>"
                                        + "                <td>" + ApplicationHelper.escapeHtml(PN.getString("Name")) + "</td>\n"
                                        + "                <td>" + PN.getString("BaseQty") + "</td>\n"
                                        + "                <td>" + ApplicationHelper.escapeHtml(PN.getString("Measure")) + "</td>\n"
                                        + "                <td>" + PN.getString("UserID") + " : " + session.getUserName(PN.getInt("UserID")) + "</td>\n"
                                        + "                <td>" + ApplicationHelper.formatDateTime(session.dateFormat, session.getTimeZone(), PN.getString("DateTime"), "") + "</td>"
                                        + "</tr>");
                    } else if (mode == 2) {
                        // Name and Measure are escaped for XML, and the other attributes are
                        // written as returned.
                        ApplicationHelper.appendHtml(out, "<Result SN=\"" + sn + "\" "
                                + "ProductID=\"" + PN.getString("ProductID") + "\" "
                                + "Name=\"" + ApplicationHelper.escapeXml(PN.getString("Name")) + "\" "
                                + "Measure=\"" + ApplicationHelper.escapeXml(PN.getString("Measure")) + "\" "
                                + "DateTime=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), PN.getString("DateTime")) + "\" "
                                + "BaseQty=\"" + PN.getString("BaseQty") + "\" "
                                + "UserID=\"" + PN.getString("UserID") + "\" "
                                + "/>\t");
                    }
                }
                // HTML mode closes the table, then adds page navigation and a totals header
                // carrying the row count.
                if (mode == 1) { //display the html characters
                    ApplicationHelper.appendHtml(out, "</tbody>\n"
                            + "        </table>\n"
                            + "        </div>");
                    ApplicationHelper.appendHtml(out, ApplicationHelper.pageNavHtml(session, conn, query, pagedSql));
                    ApplicationHelper.appendHtml(out, ApplicationHelper.buildTotalsHeader(session, query
                            , (ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records")), ApplicationHelper.formatNumber((double) sn)));
                } //otherwise display data in xml
                else if (mode == 2) {
                    // Closes the data element after a Totals element with the row count.
                    ApplicationHelper.appendHtml(out, "<Totals TotalRecords=\"" + ApplicationHelper.formatNumber((double) sn) + "\"/>\n"
                            + "</data>\n");
                }
                // Releases the listing result for every mode that reached this branch.
                PN.release();
                break;

            case 4:
            case 5:
                break;
            default:
                ApplicationHelper.appendFormStart(out, session, scriptPath, new String[0]);

                // The filter fields are pre-filled from the current request, so the form shows the
                // values it was opened with.
                ApplicationHelper.appendPickerField(out, session, "productpicker", "ProductID"
                        , ApplicationHelper.hasText(ApplicationHelper.getParam(request, "ProductID")) ? ApplicationHelper.getParamValue(request, "ProductID") : "", ApplicationHelper.translate(session, session.getItemLabel()), new String[0]);

                ApplicationHelper.appendTextField(out, session, "Name"
                        , ApplicationHelper.hasText(ApplicationHelper.getParam(request, "Name")) ? ApplicationHelper.getParamValue(request, "Name") : "", ApplicationHelper.translate(session, "Name"));

                // Attribute fields and their scripts are added only when the UseProductsAttributes
                // setting is 1.
                if (session.getSettingInt("UseProductsAttributes") == 1) {
                    ApplicationHelper.appendAttributeFields(out, scriptPath, session);
                    ApplicationHelper.appendAttributeScripts(out, scriptPath, session);
                }
                ApplicationHelper.appendFooter(out, session, scriptPath);

                break;
        }
        // Runs for every mode, passing the buffered output, the translated title and the mode.
        ApplicationHelper.renderPage(request, response, conn, session
                , ApplicationHelper.translate(session
                        , "View Production Requirements"), out, mode);

    }

    // Returns the same name used in the servlet mapping.
    @Override
    public String getServletInfo() {
        return "ProdReq_View";
    }
}
