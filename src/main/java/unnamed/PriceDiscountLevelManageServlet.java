/*
 * Lists every customer price discount level in ID order, each with a pencil link to
 * PriceDiscountLevel_Edit. An "Add" link with ID=0 appears above and below the table. Only rpMode
 * values outside 1 to 5 draw this list; modes 1 to 5 leave the body empty.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "PriceDiscountLevel_Manage", urlPatterns = {
    "/PriceDiscountLevel_Manage",
    "/PriceDiscountLevel_Manage.jsp"
})
public class PriceDiscountLevelManageServlet extends ApplicationServlet {

   public PriceDiscountLevelManageServlet() {
      super();
   }

   @Override
   public void renderPage(HttpServletRequest request, final HttpServletResponse response, final DbConnection db, final UserSession session) {
      PageUtils.checkAccess(request, response, session, db);
      // Uses the same "209" access key as the edit page, so anyone who can see this list can also
      // open its edit links.
      PageUtils.checkAccess(request, session, db, "209", true);
      final String scriptName = PageUtils.getScriptName(request);

      QueryResult rs;

      final StringBuilder ret = new StringBuilder();
      int rpMode = PageUtils.getIntParameter(request, "rpMode");
      String sql = "";
      int nCnt = 0;
      switch (rpMode) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
            break;

         default:

            // ID=0 makes the edit page draw a blank form, which inserts a new level when saved.
            PageUtils.appendHtmlLine(ret, "<p class=\"left\"><a href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=0\">" + PageUtils.translate(session, "Add") + " " + session.getEntityLabel() + " " + PageUtils.translate(session, "Price Level Reduction") + "</a></p>");
            // Sorting by ID lists the levels in the order the table's IDs give them.
            sql = "select * from `customer_dlevel`  order by `ID` asc  ";
            rs = db.query(sql);
            PageUtils.appendHtmlLine(ret, "<table class=\"table table-condensed table-striped\"><thead><tr><th>ID</th><th>" + PageUtils.translate(session, "Name") + "</th>"
                    + "<th>" + PageUtils.translate(session, "Percent Reduction") + "</th>" + "</tr>" + "</thead><tbody>"
            );
            while (rs.next()) {
               nCnt++;
               // Only Name is HTML-escaped. ID and the percentage are printed directly from the
               // row, and the edit link passes that row's ID.
               PageUtils.appendHtmlLine(ret, "<tr><td>" + rs.getString("ID") + "<a title=\"" + PageUtils.translate(session, "Edit") + " " + session.getEntityLabel() + " " + PageUtils.translate(session, "Price Level Reduction") + "\" href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=" + rs.getString("ID") + "\"><i class=\"taskicon fa fa-pencil\"/></a></td>" + "<td>"
                       + ApplicationHelper.escapeHtml(rs.getString("Name")) + "</td>"
                       + "<td>" + PageUtils.toStringOrEmpty(rs.getDouble("PercentDiscount")) + "</td>"
                       + "</tr>");
            }

            PageUtils.appendHtmlLine(ret, "</tbody></table>");
            PageUtils.appendHtmlLine(ret, "<p class=\"left\"><a href=\"PriceDiscountLevel_Edit.jsp?_durl=1&ID=0\">" + PageUtils.translate(session, "Add") + " " + session.getEntityLabel() + " " + PageUtils.translate(session, "Price Level Reduction") + "</a></p>");

            break;
      }

      // outputPage runs for every rpMode, so modes 1 to 5 still produce a page, only without a
      // body.
      PageUtils.outputPage(request, response, db, session, PageUtils.translate(session, "Manage") + " " + session.getEntityLabel() + " " + PageUtils.translate(session, "Price Level Reduction"), ret, rpMode);

   }
   @Override
   public String getServletInfo() {
      return "PriceDiscountLevel_Manage";
   }
}
