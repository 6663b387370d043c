/*
 * Provides the query-service side of the payroll scheduled-items report on top of
 * BaseQueryServlet. renderReport checks privilege 506 and then calls the base renderReport. In
 * that call the requested mode is replaced with 27, and the category and type arguments with this
 * servlet's name and description. buildSelectQuery gives a statement filtered by location only.
 * getColumns lists the sixteen result columns, each with a label and a type code, in a fixed
 * order.
 */
package unnamed;

import static unnamed.ApplicationHelper.*;

import static unnamed.ApplicationHelper.getDefaultLocationId;
import static unnamed.ApplicationHelper.isPresent;
import static unnamed.QueryUtil.buildWhere;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *
 * @web.servlet name = "Fin_PayRollViewScheduleItems_Query"
 * @web.servlet-mapping url-pattern = "/Fin_PayRollViewScheduleItems_Query"
 *
 */
@WebServlet(name = "Fin_PayRollViewScheduleItems_Query", urlPatterns = {"/Fin_PayRollViewScheduleItems_Query", "/Fin_PayRollViewScheduleItems_Query.jsp"})
public class PayRollViewScheduleItemsQuery extends BaseQueryServlet {

    @Override
    public String renderReport(HttpServletRequest request, HttpServletResponse response, StringBuilder sb, DbConnection connection, UserSession session, int rpMode, String category, String type, String subject, String from) {
        // the base class gets this fixed value in place of the requested mode
        int fixedMode = 27;
        // These two values take the category and type positions of the base call, so the category
        // and type this method receives are not forwarded.
        String serviceName = "Fin_PayRollViewScheduleItems_Query";
        String descr = "View Payroll Scheduled Items";

        // The privilege check runs before the base class builds any report output.
        ApplicationHelper.checkPrivilege(request, session, connection, "506", true);
        return super.renderReport(request, response, sb, connection, session, fixedMode, serviceName, descr, subject, from);
    }

    @Override
    public String buildSelectQuery(HttpServletRequest request, StringBuilder sb, DbConnection connection, UserSession session, String category) {
        // Unlike the page servlet, only location keys go into the map, and no FROM text is added:
        // the result is SELECT followed directly by whatever buildWhere returns for those keys.
        String selectQry = "SELECT ", locId = getDefaultLocationId(request, session, connection);
        Map<String, String> map = new HashMap<>();
        if (isPresent(locId)) {
            map.put("LocationID", locId);
        }
        if (isPresent(session.locationIds)) {
            map.put("LocationIDs", session.locationIds);
        }
        selectQry = selectQry + buildWhere(map);
        return selectQry;
    }

    @Override
    public List<ColumnDef> getColumns(DbConnection connection, UserSession session, String category) {
        // The list order fixes the column order; the third argument is a type code such as N, B,
        // D, DT or T, passed as given.
        List<ColumnDef> cols = new ArrayList<ColumnDef>();
        cols.add(new ColumnDef("ID", "ID", "N"));
        cols.add(new ColumnDef("Status", "Proccessed", "B"));

        cols.add(new ColumnDef("Date", "Value Date", "D"));
        cols.add(new ColumnDef("DateTime", "Date Written", "D"));
        cols.add(new ColumnDef("DateTime_", "Time Written", "DT"));

        cols.add(new ColumnDef("Qty", "Qty", "N"));
        cols.add(new ColumnDef("Amount", "Amount", "N"));

        cols.add(new ColumnDef("ItemID", "ItemID", "N"));
        cols.add(new ColumnDef("Name", "Name", "T"));
        cols.add(new ColumnDef("Percent", "Percent", "N"));

        cols.add(new ColumnDef("Remark", "Remark", "T"));
        cols.add(new ColumnDef("StaffID", "StaffID", "N"));
        cols.add(new ColumnDef("FullName", "FullName", "T"));

        cols.add(new ColumnDef("PFA", "PFA", "T"));
        cols.add(new ColumnDef("PSA", "PSA", "T"));
        cols.add(new ColumnDef("UserID", "UserID", "N"));
        return cols;
    }

    @Override
    public String getServletInfo() {
        return "Fin_PayRollViewScheduleItems_Query";
    }

}
