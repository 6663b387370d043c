/*
 * Checks whether a name is already used by a product, service or raw material. The integer
 * parameter e selects the entity (1, 2 or 3), and parameter n supplies the name. After an access
 * check at level 3, it queries the matching table for one row with exactly that name. It returns
 * an HTML warning snippet that holds the found ID, or an empty body when nothing matches or e is
 * out of range.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "checkentitynameexists", urlPatterns = {"/checkentitynameexists",  "/checkentitynameexists.jsp" })
public class CheckEntityNameExistsServlet extends ApplicationServlet {
    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccessWithLevel(request, response, session, db, 3, false);
        // Any value of e other than 1, 2 or 3 reaches the empty default branch and leaves res
        // empty.
        int entity=ApplicationHelper.readIntParam(request,"e"); 
        // The name is escaped because it is concatenated into the SQL below; if getOptionalParam
        // returns null, escapeSqlString passes it through and the query compares against the text
        // null.
        String name = escapeSqlString(ApplicationHelper.getOptionalParam(request,"n"));
        ApplicationHelper.setHtmlHeaders(response);
        ApplicationHelper.setNoCacheHeaders(response); 
        String res="";
        switch (entity) {
            case 1:
                 // Because of limit 1, only the first matching row's ID is reported, even when
                 // several rows share the name.
                 QueryResult rs=db.query("select `ID` from `products` where `Name`='"+name+"' limit 1");
                 if(rs.next()) res="<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A "+session.getProductLabel()
                        +" already exist with the specified name above. ID: "+rs.getString("ID")+"</span>";
                 // Each result is released after use, whether or not a row was found.
                 rs.release();
            break;
            case 2:
                 rs=db.query("select `ID` from `services` where `Name`='"+name+"' limit 1");
                 if(rs.next()) res="<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A "+session.getServiceLabel()
                    +" already exist with the specified name above. ID: "+rs.getString("ID")+"</span>";
                 rs.release();
            break;
            case 3:
                 rs=db.query("select `ID` from `rawmaterials` where `Name`='"+name+"' limit 1");
                 if(rs.next()) res="<span><i class=\"taskicon pending fa fa-exclamation-triangle\" /> A "+session.getRawMaterialLabel()
                        +" already exist with the specified name above. ID: "+rs.getString("ID")+"</span>";
                 rs.release();
            break;
            default:

            
        }
        PrintWriter out = response.getWriter(); 
        ApplicationHelper.printLine(out,res);
    }

    @Override
    public String getServletInfo() {
        return "checkentitynameexists";
    }

    // Doubles backslashes and single quotes so the value can sit inside a quoted SQL literal; for
    // example, it's becomes it''s. A null input is returned unchanged.
    private static String escapeSqlString(String value) {
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
   
}
