/*
 * Serves the file root.der from the application's root path as a CA certificate download, on four
 * casings of the /ca path. The file is copied one value at a time from a file stream into the
 * response writer, and when the file is absent nothing is written.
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

@WebServlet(name = "ca", urlPatterns = {"/CA", "/ca", "/Ca", "/cA"})
public class CaCertServlet extends ApplicationServlet {
    @Override
    @SneakyThrows
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {		
        // The wildcard CORS header lets pages from any origin fetch the certificate.
        response.setHeader("Access-Control-Allow-Origin","*");
        response.setContentType("application/x-x509-ca-cert");
        PrintWriter out = response.getWriter(); 
        File f=new File(ApplicationHelper.resolvePath(appContext(),"/")+"/root.der");
        // A missing path or a directory skips the copy and leaves an empty body under the
        // certificate content type.
        if(f.isFile()){
           FileInputStream is = null;
           int c;
           try{
               is = new FileInputStream(f);
               c = is.read();
               while(c != -1){
                    out.write(c);
                    c = is.read();
                }

           }finally{
                // Closing in finally releases the stream even if writing throws, and any error
                // from close is ignored.
                if(is != null){
                   try{
                        is.close();
                   }catch(IOException ex) {	}		
                }		
            }		
        }
    }
    
}
