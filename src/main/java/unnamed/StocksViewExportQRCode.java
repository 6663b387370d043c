/*
 * Renders printable QR codes listing the stock records of one warehouse. renderPage loads the QR
 * script, reads the WID parameter and, when it is positive, queries stock records filtered by
 * warehouse and location. The records are packed five at a time into numbered payloads. Each
 * payload goes to appendQrCode, which writes a sized box plus a script that draws the code in the
 * browser. Without a positive WID the page holds only the empty container.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "StocksViewExportQRCode", urlPatterns = {"/StocksViewExportQRCode", "/StocksViewExportQRCode.jsp"})
public class StocksViewExportQRCode extends ApplicationServlet {

    public StocksViewExportQRCode() {
    }
    
    @Override
    public void renderPage(HttpServletRequest req, HttpServletResponse response, DbConnection db, UserSession session) {

        String strSQL = "";
        // Two module ids are passed as one comma-separated string to the privilege check.
        String moduleID = "102,103";
        String scriptName = ApplicationHelper.getScriptName(req);

        ApplicationHelper.checkAccess(req, response, session, db);
        ApplicationHelper.checkModulePrivilege(req, session, db, moduleID, true);

        StringBuilder sb = new StringBuilder();

        int rpMode = ApplicationHelper.getIntParam(req, "rpMode");
        // The script tag loads qrcode.min.js before any appendQrCode script calls new QRCode; the
        // container opened here is closed after the warehouse branch.
        ApplicationHelper.appendHtml(sb, "<script src='res/js/qrcode.min.js'></script><div style=\"    margin-bottom: 10px;\n"
                + "    clear: both;\n"
                + "    float: left;\n"
                + "    width: 100%;\n"
                + "    max-width: 100%;\">");

        int WID = ApplicationHelper.getWarehouseIdParam(req, "WID");

        if (WID > 0) {

            // The location is resolved against module 102.
            String LocationID = ApplicationHelper.getLocationId(req, session, db, "102");

            Map<String, String> mp = new HashMap<String, String>();

            mp.put("WareHouseID", WID + "");
            if (ApplicationHelper.hasText(LocationID)) {
                mp.put("LocationID", LocationID);
            }
            if (ApplicationHelper.hasText(session.locationIds)) {
                mp.put("LocationIDs", session.locationIds);
            }

            mp.put("orderby", "1");

            strSQL = "SELECT " + SqlBuilder.stockRecordQuery(mp);

            QueryResult wt = db.query(strSQL);
            StringBuilder QRCodeValues = new StringBuilder();

            // five stock entries per QR code
            int onPage = 0;
            // onPage counts entries in the current payload and pCount numbers the payloads.
            // Entries are ID:units:product joined by commas and wrapped as |n,...|. Example: 12
            // records give payloads 1 and 2 with five entries each and payload 3 with two.
            int pCount = 0;
            while (wt.next()) {
                onPage++;
                if (onPage > 1) {
                    QRCodeValues.append(",");
                }

                QRCodeValues.append(wt.getString("ID") + ":" + ApplicationHelper.formatStockUnits(wt.getString("UnitsInStock")) + ":" + ApplicationHelper.sanitizeProduct(wt.getString("Product")));

                // At five entries the payload is drawn and a fresh buffer started.
                if (onPage == 5) {

                    pCount++;
                    appendQrCode(session, sb, pCount, "|" + pCount + "," + QRCodeValues + "|");
                    onPage = 0;
                    QRCodeValues = new StringBuilder();
                }

            }

            // Draws a final partial payload; with zero records no code is written.
            if (onPage > 0) {
                pCount++;
                appendQrCode(session, sb, pCount, "|" + pCount + "," + QRCodeValues + "|");
            }

        }

        ApplicationHelper.appendHtml(sb, "</div>");

        ApplicationHelper.renderPage(req, response, db, session, ApplicationHelper.translate(session, ""), sb, rpMode);
    }

    // Box sizes derive from computeSize of the payload length plus 10 percent. Example:
    // defaultSize 200 gives pSize and qSize 20, an outer box of 230 by 250 px, a 220 px inner div
    // and a 215 px code. The div id comes from strData.hashCode() so the script finds its own div.
    // page-break-after puts each code on its own printed page.
    public void appendQrCode(UserSession session, StringBuilder sb, int pNo, String strData) {
        float Percent = 10;
        float Percent2 = 10;

        int defaultSize = ApplicationHelper.computeSize(strData.length());
        int pSize = (int) ((Percent / 100) * defaultSize);
        int qSize = (int) ((Percent2 / 100) * defaultSize);

        ApplicationHelper.appendHtml(sb, "<div style=\"border:1px dotted #ccc; "
                + "margin:50px; "
                + "text-align: center;"
                + " float: left;"
                + " width:" + (defaultSize + pSize + 10) + "px;"
                + " height:" + (defaultSize + pSize + 30) + "px;"
                + "clear: both;"
                + "page-break-after:always;"
                + "\" >"
                + "<span style=\"display:block;\">" + pNo + "</span>"
                + "<div style=\"margin:5px; width:" + (defaultSize + qSize) + "px; height:" + (defaultSize + qSize) + "px;\" id='_" + strData.hashCode() + "_'></div>"
                + "</div>"
                + "<script type=\"text/javascript\">\n"
                + "(new QRCode(document.getElementById(\"_" + strData.hashCode() + "_\"), {\n"
                + "width: " + ((defaultSize + qSize) - 5) + ",\n"
                + "height: " + ((defaultSize + qSize) - 5) + "\n"
                + "})).makeCode('" + ApplicationHelper.escapeJs(strData) + "');\n"
                + "</script>");

    }

    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
}
