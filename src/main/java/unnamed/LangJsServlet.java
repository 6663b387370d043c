/*
 * Returns the JavaScript strings for the session's language as one JSON object, keyed by each
 * row's integer hashcode and read from the shared lang table.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "lang_js", urlPatterns = {
    "/lang_js",
    "/lang_js.jsp"
})
public class LangJsServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.setJsonHeaders(response);
        if (!session.debug) {
            // The one-week cache header is skipped in debug mode.
            ApplicationHelper.setCacheOneWeek(response);
        }
        StringBuilder mBuffer = new StringBuilder();
        // The object opens with a placeholder entry " " so that every real entry can be appended
        // with a leading comma; with no language code the output is just that entry.
        ApplicationHelper.appendText(mBuffer, "{ \" \":\" \"");
        if (session.languageCode != null) {

            // languageCode is used as a column name, so the lang table needs a column for each
            // code a session can carry.
            QueryResult rset = db.query("select `hashcode`,`en`,`" + session.languageCode + "` from `" + session.sharedDatabase + "`.`lang` where `for_js`=1");

            while (rset.next()) {
                String rvalue = rset.getString(session.languageCode);
                // A null or empty translation falls back to the en column, e.g. a row with en
                // "Save" and an empty cell for the session's language yields "Save".
                if (rvalue == null || rvalue.isEmpty()) {
                    rvalue = rset.getString("en");
                }
                ApplicationHelper.appendText(mBuffer, ",\"" + rset.getInt("hashcode") + "\":\"" + ApplicationHelper.escapeJson(rvalue) + "\" ");
            }
            rset.release();
        }
        ApplicationHelper.appendText(mBuffer, "}");
        ApplicationHelper.writeContent(response.getWriter(), mBuffer);
    }

    @Override
    public String getServletInfo() {
        return "Main Page/Application Layout structure";
    }
}
