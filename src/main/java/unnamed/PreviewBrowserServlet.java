/*
 * Registers a client device with the session when the dt parameter matches a fixed key. On a match
 * it writes a reply code derived from at and sn, sets session.trustedBrowser, stores a cleaned
 * serial and may set one of two client modes. Otherwise the response body stays empty.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "erprevbrowser", urlPatterns = {
    "/erprevbrowser",
    "/erprevbrowser.jsp"
})
public class PreviewBrowserServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response, DbConnection db, UserSession session) {
        PrintWriter out = response.getWriter();
        byte[] q = "CLIENT_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
        String dt = ApplicationHelper.getParam(request, "dt");
        String sn = ApplicationHelper.getParam(request, "sn");
        String at = ApplicationHelper.getParam(request, "at");
        // MessageDigest.isEqual compares the byte arrays in a time that does not depend on where
        // they differ; a null dt fails the check without an exception.
        if (dt != null && MessageDigest.isEqual(dt.getBytes(StandardCharsets.UTF_8), q)) {
            session.trustedBrowser = true;
            String m = (at + sn + "RESPONSE_SALT_PLACEHOLDER");
            // The reply is the String.hashCode of at, sn and a fixed suffix, written in decimal,
            // so it can be negative.
            m = (m).hashCode() + "";
            out.write(m);

            // Commas and colons become underscores, e.g. "AB:12,3" is stored as "AB_12_3".
            sn = sn.replace(",", "_") + "";
            sn = sn.replace(":", "_") + "";
            session.clientSerial = sn;
            // mc 1 sets primary mode and 2 sets secondary mode; other values set neither, and no
            // flag is cleared here.
            switch (ApplicationHelper.getIntParam(request, "mc")) {
                case 1:
                    session.primaryClientMode = true;
                    break;
                case 2:
                    session.secondaryClientMode = true;
                    break;
            }
        }

    }

    @Override
    public String getServletInfo() {
        return "erprevbrowser Page for the applcation";
    }
}
