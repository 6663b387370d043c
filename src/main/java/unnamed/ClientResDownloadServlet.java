/*
 * Streams one file from the ClientRes folder under the configured ClientResPath as a forced
 * download. renderPage builds a relative path from the ID parameter and checks that it names a
 * regular file. It then sets the download headers and copies the file to the response; any other
 * input gets a 404 with no body.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

@WebServlet(name = "download", urlPatterns = {
    "/download",
    "/download.jsp"
})
public class ClientResDownloadServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection db,
            UserSession session) {
        // a memo's attachment is sent as <folder>|<file>: each part is a single name inside ClientRes/
        String fileName = "";
        // Parts are joined in order with '/', so "memos|a.pdf" becomes "memos/a.pdf"; an ID
        // without '|' is used as a single part.
        for (String part : ApplicationHelper.getParam(request, "ID").split("\\|")) {
            fileName += (fileName.isEmpty() ? "" : "/") + ApplicationHelper.sanitizePath(part);
        }
        File file = new File(session.config.getProperty("ClientResPath") + "/ClientRes/" + fileName);
        // isFile is false for directories as well as absent paths, so an ID that resolves to a
        // folder still gets the 404 branch.
        if (ApplicationHelper.isNotEmpty(fileName)
                && file.isFile()) {
            ApplicationHelper.setHeaderLine(response, "Pragma: public");
            ApplicationHelper.setHeaderLine(response, "Expires: 0");
            ApplicationHelper.setHeaderLine(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
            // All headers are set before any body byte is written, and Content-Length is the size
            // measured here by file.length().
            ApplicationHelper.setHeaderLine(response, "Content-Length: " + (file.length()));
            ApplicationHelper.setHeaderLine(response, "Content-Type: application/force-download");
            ApplicationHelper.setHeaderLine(response, "Content-Disposition: attachment; filename=" + ApplicationHelper.encodeFileName(file.getName()));
            ApplicationHelper.setHeaderLine(response, "Filename: " + ApplicationHelper.encodeFileName(file.getName()));
            ApplicationHelper.setHeaderLine(response, "Content-Description: File Transfer");
            PrintWriter writer = response.getWriter();
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                // Each read returns one byte as a value from 0 to 255, which writer.write takes as
                // a single character; -1 ends the loop.
                for (int i = in.read(); i != -1; i = in.read()) {
                    writer.write(i);
                }
            } finally {
                if (in != null) {
                    try {
                        // A failure on close is ignored, so it cannot replace an exception already
                        // thrown by the copy loop.
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    @Override
    public String getServletInfo() {
        return "getClientRes";
    }

}
