/*
 * Turns HTML posted in the html parameter into a PDF and returns it as a file download. renderPage
 * checks access and permission, then builds the document text. With option 1 it wraps the text
 * with company headings and an inlined stylesheet; otherwise it passes the text through after a
 * doctype. The PDF is rendered to a temporary file, streamed and deleted. writeBody supplies the
 * shared body, and writeInlineDocument or writeLinkedDocument supplies the head in front of it.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.File;
import java.io.InputStream;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders posted HTML to a PDF file and sends it as a download.
 */
@WebServlet(name = "printpdf", urlPatterns = {"/printpdf", "/printpdf.jsp"})
public class PrintPdfServlet extends ApplicationServlet {

    @Override
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session) {        
        String fname, content;
        ApplicationHelper.checkAccess(request, response, session, db);
        // Beyond the session check, permission "33" is required.
        ApplicationHelper.checkPermission(request, session, db, "33", true);
        File f = null;
        
        // Without a non-empty html parameter the response gets no body.
        if(ApplicationHelper.isNonEmpty(ApplicationHelper.getParameter(request, "html"))) {
            int opt = ApplicationHelper.getFlag(request, "option");            
            fname = ApplicationHelper.getOptionalParameter(request, "title");
            // A title of "undefined" falls back to "data".
            if(ApplicationHelper.isSameText(fname, "undefined")){
                fname="data";
            }
            // The user's file stem is appended and the whole name is sanitized with "_" before it
            // is used in the download headers.
            fname = ApplicationHelper.sanitize(fname + "_" + ApplicationHelper.buildFileStem(session.user, session.getUserLabel()), "_");

            content=ApplicationHelper.getParameter(request, "html");
            // The footer is appended before wrapping, so with option 1 it lands inside the body.
            if(session.hasFooter()){content+=ApplicationHelper.poweredByFooter(session);}
            StringBuilder pdfDoc=new StringBuilder();            
            ApplicationHelper.appendHtml(pdfDoc,"<!DOCTYPE html>");
            // Only option 1 wraps; otherwise the posted content must already be a complete
            // document.
            if(opt==1){                
                writeInlineDocument(content,pdfDoc,session);
            }else{                
                pdfDoc.append(content);
            }
            // The temporary name joins the access level and a random number from 0 to 1000000, for
            // example tmp/_1_48213.pdf.
            String pdfFile = ApplicationHelper.resolvePath(session.appPath, "tmp/") + "/_" + session.getAccessLevel() + "_" + Math.round(Math.random() * 1000000) + ".pdf";
            // f stays null when renderPdf reports failure, so nothing is sent.
            if(ApplicationHelper.renderPdf(pdfDoc, pdfFile, ApplicationHelper.getPageSize(request))){f = new File(pdfFile);}
            InputStream in = null;
            if (f != null && f.isFile()) {
                // Each header is passed to setHeader as a single "Name: value" string.
                ApplicationHelper.setHeader(response, "Pragma: public");
                ApplicationHelper.setHeader(response, "Expires: 0");
                ApplicationHelper.setHeader(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
                ApplicationHelper.setHeader(response, "Content-Length: " + f.length());
                ApplicationHelper.setHeader(response, "Content-Type: application/force-download");
                ApplicationHelper.setHeader(response, "Content-Disposition: attachment; filename=" + fname + ".pdf");
                ApplicationHelper.setHeader(response, "Filename: " + fname + ".pdf");
                ApplicationHelper.setHeader(response, "Content-Description: File Transfer");
                ApplicationHelper.streamFile(response.getWriter(), f);
                // The temporary file is removed only after streaming has finished.
                f.delete();
            }
        }

    }

    // Closes the html element itself, so callers must first write the opening html and head, as
    // both writers below do.
    public void writeBody(String content, StringBuilder body, UserSession usr) {
        ApplicationHelper.appendHtml(body,"<body><div id=\"Container\"><div id=\"Wrapper\"><h1 style=\"margin:0; padding:0;text-align:center;\" >" + usr.getCompanyName() + "</h1>");
        // The subtitle line appears only when the company subtitle has text.
        if(ApplicationHelper.hasText(usr.getCompanySubtitle())){ApplicationHelper.appendHtml(body,"<h3 style=\"margin:0; padding:0;text-align:center;\"><em>(" + usr.getCompanySubtitle() + ")</em></h3> ");}
        ApplicationHelper.appendHtml(body,content);
        ApplicationHelper.appendHtml(body,"</div></div></body></html>");
    }
    
    // Links the stylesheet for print media instead of copying its rules into the document.
    public void writeLinkedDocument(String content, StringBuilder body, UserSession usr){
        ApplicationHelper.appendHtml(body,"<html><head><link href=\"res/css/printpdf.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/></head>");
        writeBody(content, body, usr);
    }
    
    public void writeInlineDocument(String content, StringBuilder body, UserSession usr){
        ApplicationHelper.appendHtml(body,"<html><head>");
        ApplicationHelper.appendHtml(body,"<style  type=\"text/css\" >");
        ApplicationHelper.appendStylesheet(body,"res/css/printpdf.css",true,usr.appPath);
        ApplicationHelper.appendHtml(body,"</style>");
        ApplicationHelper.appendHtml(body,"</head>");
        writeBody(content, body, usr);
    }

    @Override
    public String getServletInfo() {
        return "printpdf";
    }
}
