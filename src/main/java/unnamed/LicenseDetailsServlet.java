/*
 * Shows the license details of the account tied to the session's _OID property as an HTML table,
 * followed by action buttons whose links carry the client id and a hash. After the access checks
 * it counts rows in users, reads one clients2 row, maps its numeric level and billing codes to
 * labels, and uses IsFree and AppKeyLevel to pick which rows and buttons appear. The built
 * fragment is either written directly when _noUI is 1 or handed to the shared page renderer with a
 * translated title.
 */
package unnamed;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "OnlineLicenseDetails", urlPatterns = {"/OnlineLicenseDetails", "/OnlineLicenseDetails.jsp"})
public class LicenseDetailsServlet extends ApplicationServlet {

    public LicenseDetailsServlet() {
        super();
    }

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConnection, UserSession session) {

        // The general access check runs first; the gate below then requires the helper's enabled
        // flag and session access level 1, or a ValidationException with a translated message ends
        // the request before any query runs.
        ApplicationHelper.checkAccess(request, response, session, dbConnection);

        if (ApplicationHelper.enabled == false || session.getAccessLevel() != 1) {
            throw new ValidationException(ApplicationHelper.translate(session, "Usage not allowed"));
        }

        StringBuilder builder = new StringBuilder();
        String str = null;

        // _noUI picks the output form at the end: 1 sends only the HTML fragment, and any other
        // value wraps it in the full page.
        int noUi = ApplicationHelper.getIntParameter(request, "_noUI");

        //get current number of users
        QueryResult res = dbConnection.query(" select count(*) as `data` from `users` ");
        // count(*) without GROUP BY yields exactly one row, so the cursor is advanced once without
        // testing the result.
        res.next();
        int totalUsers = res.getInt("data");
        res.release();

        //get client restriction
        res = dbConnection.query("select * from `erprev_posrev`.`clients2` where  `ID`=" + session.properties.getProperty("_OID"));
        // Every later read uses this one row, so it stays open until the release near the end.
        res.next();

        String packageLevel = "";

        //set the level of package
        switch (res.getInt("AppKeyLevel")) {
        // Codes 0 to 3 run from Ultimate down to Basic, so AppKeyLevel 2 shows Standard; any other
        // code leaves the package cell empty.
        case 0:
            packageLevel = "Ultimate";
            break;
        case 1:
            packageLevel = "Premium";
            break;
        case 2:
            packageLevel = "Standard";
            break;
        case 3:
            packageLevel = "Basic";
            break;
        }

        String billingCycle = "";

        //set the billing cycle of package
        switch (res.getInt("Billingcycle")) {
        // Billingcycle 1, 2 and 3 give Yearly, Monthly and Quarterly; other values leave the label
        // empty, and it is shown only for accounts with IsFree 0.
        case 1:
            billingCycle = "Yearly";
            break;
        case 2:
            billingCycle = "Monthly";
            break;
        case 3:
            billingCycle = "Quarterly";
            break;
        }

        ApplicationHelper.appendHtml(builder, "<table class=\"table table-condensed table-striped\">");

        ApplicationHelper.appendHtml(builder, "<tr><td>" + ApplicationHelper.translate(session, "Licensed to") + ":" + "</td><td>" + res.getString("CompanyName") + "</td></tr>");
        ApplicationHelper.appendHtml(builder, "<tr><td>" + ApplicationHelper.translate(session, "System users allowed") + ":" + "</td><td>" + res.getString("Users") + "</td></tr>");
        ApplicationHelper.appendHtml(builder, "<tr><td>" + ApplicationHelper.translate(session, "System users registered") + ":" + "</td><td>" + totalUsers + "</td></tr>");
        ApplicationHelper.appendHtml(builder, "<tr><td>" + ApplicationHelper.translate(session, "Package") + ":" + "</td><td>" + packageLevel + "</td></tr>");

        //check if the account is free and make necessary restriction
        if (res.getInt("IsFree") == 0) {
            // DateReg goes through the session's date format and time zone, while LicenseExpires
            // goes through a separate expiry formatter that takes only the time zone.
            ApplicationHelper.appendHtml(builder, "<tr><td>" + ApplicationHelper.translate(session, "Billing Cycle") + ":" + "</td><td>" + billingCycle + "</td></tr>");
            ApplicationHelper.appendHtml(builder, "<tr><td>" + ApplicationHelper.translate(session, "Account creation date") + ":" + "</td><td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), res.getString("DateReg")) + "</td></tr>");
            ApplicationHelper.appendHtml(builder, "<tr><td>" + ApplicationHelper.translate(session, "Renewal due Date") + ":" + "</td><td>" + ApplicationHelper.formatExpiryDate(session.getTimeZone(), res.getString("LicenseExpires")) + "</td></tr>");
        }

        ApplicationHelper.appendHtml(builder, "</table>");

        // The hash computed next combines a fixed prefix, the client id and DateRegLong, and is
        // sent as the ch parameter on every button link next to the client id in c.
        ApplicationHelper.appendHtml(builder, "<p class='text-center'>");

        //generate the client info
        str = ApplicationHelper.hashKey("VENDOR_ONLINE" + "-" + session.getClientId() + "-" + res.getString("DateRegLong"));

        //check if the account is free and make necessary restriction
        if (res.getInt("IsFree") == 1) {
            // IsFree 1 gets only the a=1 migrate link; every other value takes the else branch
            // with the a=2 renew link and, unless the level is Basic (3), an a=3 link for more
            // users.
            ApplicationHelper.appendHtml(builder, "<a class='btn btn-success ml10' href='https://vendor.example/renew" + "?a=1&c=" + session.getClientId() + "&ch=" + str + "' target='_blank'>" + ApplicationHelper.translate(session, "Migrate to Paid Account") + "</a>");
        } else {
            ApplicationHelper.appendHtml(builder, "<a class='btn btn-primary ml10' href='https://vendor.example/renew?a=2&c=" + session.getClientId() + "&ch=" + str + "' target='_blank'>" + ApplicationHelper.translate(session, "Renew Current Subscription") + "</a>");
            if (res.getInt("AppKeyLevel") != 3) {
                ApplicationHelper.appendHtml(builder, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=3&c=" + session.getClientId() + "&ch=" + str + "' target='_blank'>" + ApplicationHelper.translate(session, "Add more System Users") + "</a>");
            }

            //check the account package and set necessary package upgrade
            String currentPackage;
            // Each level except Ultimate gets an a=4 upgrade link whose label names the higher
            // tiers, so level 2 (Standard) offers Premium; level 0 matches no case and adds no
            // upgrade link.
            switch (res.getInt("AppKeyLevel")) {
            case 1:
                currentPackage = "Premium";
                ApplicationHelper.appendHtml(builder, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c=" + session.getClientId() + "&ch=" + str + "' target='_blank'>" + ApplicationHelper.translate(session, "Upgrade Account to Ultimate-Package") + "</a>");
                break;
            case 2:
                currentPackage = "Standard";
                ApplicationHelper.appendHtml(builder, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c=" + session.getClientId() + "&ch=" + str + "' target='_blank'>" + ApplicationHelper.translate(session, "Upgrade Account to Premium-Package") + "</a>");
                break;
            case 3:
                currentPackage = "Basic";
                ApplicationHelper.appendHtml(builder, "<a class='btn btn-success ml10' href='https://vendor.example/renew?a=4&c=" + session.getClientId() + "&ch=" + str + "' target='_blank'>" + ApplicationHelper.translate(session, "Upgrade Account to Standard or Premium-Package") + "</a>");
                break;
            }
        }

        ApplicationHelper.appendHtml(builder, "</p>");

        res.release();

        if (noUi == 1) {
            // Fragment mode sets HTML headers and a 30-minute cache before writing the builder,
            // and the return skips the full page render.
            ApplicationHelper.setHtmlHeaders(response);
            ApplicationHelper.setCache30Minutes(response);
            ApplicationHelper.writeOutput(response.getWriter(), builder);
            return;
        }

        ApplicationHelper.renderPage(request, response, dbConnection, session, ApplicationHelper.translate(session, "Software License Details"), builder);

    }

    @Override
    public String getServletInfo() {
        return "getClientRes";
    }
}
