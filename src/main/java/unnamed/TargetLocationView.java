package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Target_Location_View: the sales target page of an office location (Year, Month, LocationID attributes): the location's invoiced sales of the month against its target */
@WebServlet(name = "Target_Location_View", urlPatterns = {"/Target_Location_View", "/Target_Location_View.jsp"})
public class TargetLocationView extends ApplicationServlet {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkModulePrivilege(request, session, db, "225", false, false);
        // without permission 35 the user's own location
        int locationID = ApplicationHelper.parseIntOrZero(ApplicationHelper.getDefaultLocationId(request, session, db));
        if (locationID <= 0) {
            locationID = session.getLocationId();
        }
        Map<String, String> map = new HashMap<>();
        map.put("LocationID", locationID + "");
        StringBuilder sb = new StringBuilder();
        TargetUserView.appendTarget(sb, request, db, session, map);
        ApplicationHelper.writePage(request, response, db, session, ApplicationHelper.translate(session, "Sales Target"), sb, ApplicationHelper.getIntParam(request, "rpMode"));
    }
}
