/*
 * Lists the rows of special_items_discounts as an HTML table, each with an edit link, followed by
 * a link for adding a new discount. The table is built only when rpMode is outside 1 to 5; those
 * modes render an empty page. Without permission 35 the query keeps only rows for the session's
 * location or location 0, the same filter the edit page uses.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "SpecialItemDiscount_Man", urlPatterns = {"/SpecialItemDiscount_Man", "/SpecialItemDiscount_Man.jsp"})
public class SpecialItemDiscountMan extends ApplicationServlet {



    @Override
    public String getServletInfo() {
        return "SpecialItemDiscount_Man";
    }

    // encodes a plain-text value for output inside HTML element content
    private static String escapeHtml(String value) {
        // A null comes back as null, which string concatenation then prints as the text null.
        if (value == null) {
            return null;
        }
        // Only the five characters below are replaced, so a<b & "c" becomes a&lt;b &amp;
        // &quot;c&quot;.
        StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            char c = value.charAt(k);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        ApplicationHelper.initRequest(request, response, session, conn);
        ApplicationHelper.checkAccess(request, session, conn,"193", true);
        ApplicationHelper.getScriptName(request);
        StringBuilder html =new StringBuilder();
        int rpMode=ApplicationHelper.getIntParameter(request,"rpMode");
        switch(rpMode)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                break;
            default:
                // The constant condition lets the optional location clause be appended with a
                // leading and, whether or not it is present.
                QueryResult result = conn.query("select * from `special_items_discounts` where 1 "
                        +(session.hasPermission(35)?"":" and (`LocationID`="+session.getLocationId()+" OR `LocationID`=0)") + "  ");
                ApplicationHelper.appendRaw(html,"<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped  table-hover\"><thead><tr><th>ID</th><th>"+ApplicationHelper.translate(session,"Status")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Last Updated")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Discount")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Description")+"</th>"+
                "<th>"+session.getCodeLabel()+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Currency")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Min Qty")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Item Type")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Items ID(s)")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Start Date")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Stop Date")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Start Time")+"</th>"+
                "<th>"+ApplicationHelper.translate(session,"Stop Time")+"</th>"+
                "</tr></thead><tbody>");
                // The first column shows this running row number rather than the stored ID; the ID
                // travels only in the edit link.
                int i=0;
                while(result.next()){
                    i++;
                    // A Status of 1 shows a green check and anything else a red cross. LocationID
                    // above 0 shows the location name, otherwise ALL. Currency above -1 shows its
                    // name, otherwise Any. ItemType -1 shows Any, 1 the service name and any other
                    // value the product name. Empty formatted start and stop dates fall back to
                    // Every Day and None, empty times to Every Time and None. The free-text
                    // columns are HTML-escaped.
                    ApplicationHelper.appendRaw(html,"<tr><td>"+i+"<a title=\"Edit Special Item Discount\" href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID="+(result.getString("ID"))+"\"><i class=\"taskicon fa fa-pencil\"/></a></td>"+
                         "<td>"+(result.getInt("Status")==1?
                            "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>":"<i class=\"taskicon red fa fa-times-circle \" alt=\"0\"/>") +"</td>"+
                            "<td>"+ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(),result.getString("LastUpdate")) +"</td>"+
                            "<td>"+escapeHtml(result.getString("Discount")) +"</td>"+
                            "<td>"+escapeHtml(result.getString("Desc")) +"</td>"+
                            "<td>"+(result.getInt("LocationID")>0?session.getLocationName(result.getInt("LocationID")):"ALL") +"</td>"+
                            "<td>"+(result.getInt("Currency")>-1?session.getCurrencyName(result.getInt("Currency")):"Any") +"</td>"+
                            "<td>"+escapeHtml(result.getString("MinimumQty")) +"</td>"+
                            "<td>"+(result.getInt("ItemType")==-1?"Any":(result.getInt("ItemType")==1?session.getServiceName():session.getProductName())) +"</td>"+
                            "<td>"+escapeHtml(result.getString("ItemIDS")) +"</td>"+
                            "<td>"+(ApplicationHelper.orDefault(ApplicationHelper.formatDate(session.getDateFormat(),result.getString("StartDate")),"Every Day")) +"</td>"+
                            "<td>"+(ApplicationHelper.orDefault(ApplicationHelper.formatDate(session.getDateFormat(),result.getString("StopDate")),"None")) +"</td>"+
                            "<td>"+(ApplicationHelper.orDefault(ApplicationHelper.formatTime(result.getString("StartTime")),"Every Time")) +"</td>"+
                            "<td>"+(ApplicationHelper.orDefault(ApplicationHelper.formatTime(result.getString("StopTime")),"None")) +"</td>"+
                         "</tr>");
                }
                ApplicationHelper.appendRaw(html,"</tbody></table></div>");
                // ID=0 makes the edit page open an empty form and insert a new row on save.
                ApplicationHelper.appendRaw(html,"<p class=\"left\"><a href=\"SpecialItemDiscount_Edit.jsp?_durl=1&ID=0\">"+ApplicationHelper.translate(session,"Add Special Item Discount")+"</a></p>");
                break;
        }
        // The page is rendered for every rpMode, with an empty body for modes 1 to 5.
        ApplicationHelper.renderPageWithOption(request, response, conn, session, ApplicationHelper.translate(session,"Manage")+" "
                +ApplicationHelper.translate(session,"Special Item Discounts"),html,rpMode,false);
    }

}
