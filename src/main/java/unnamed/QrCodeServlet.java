/*
 * Returns a bare HTML fragment that draws a QR code in the browser. The w and h parameters size
 * both the container div and the qrcode.min.js drawing. The qr text is escaped for a single-quoted
 * JavaScript string and passed to makeCode. The fragment is written straight to the response, not
 * through the shared page layout.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "qrcode", urlPatterns = {"/qrcodeframe.jsp"})
public class QrCodeServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection conn, UserSession session) {
        ApplicationHelper.setHtmlHeaders(response);

        StringBuilder htmlOut = new StringBuilder();

        String qr = ApplicationHelper.getParameter(request, "qr");
        // Width and height are read as integers, so only numbers reach the inline style and the
        // script.
        int width = ApplicationHelper.getIntParam(request, "w");
        int height = ApplicationHelper.getIntParam(request, "h");
        ApplicationHelper.appendHtml(htmlOut, new StringBuilder()
                .append("<div id=\"QRCODE_DIV\" style=\"background-color:#fff;width:").append(width).append("px;height:").append(height).append("px; overflow:hidden;\">").append("</div>")
                .append("<script src='res/js/qrcode.min.js'></script>")
                .append("<script type=\"text/javascript\">\n")
                .append("var qrcoder = new QRCode(document.getElementById(\"QRCODE_DIV\"), {\n")
                .append("width: ").append(width).append(",\n")
                .append("height: ").append(height).append("\n")
                .append("});\n")
                .append("\tqrcoder.makeCode('").append(ApplicationHelper.escapeJs(qr)).append("');\n")
                .append("</script>").toString());
        ApplicationHelper.writeOutput(response.getWriter(), htmlOut);
    }

    @Override
    public String getServletInfo() {
        return "Short description";
    }
}
