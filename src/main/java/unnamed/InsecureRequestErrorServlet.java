/*
 * Produces a page telling the user that the application must be reached over a secured connection
 * and that a security certificate must be installed first. It builds two URLs from the request's
 * host name: one points to root.der on the current port, and the other uses the HTTPS port from
 * the sslport property of the config attribute. An embedded script pings ping.jsp over HTTPS, and
 * when the reply is 1 it sets a cookie and moves the browser to the HTTPS address.
 */
package unnamed;

import lombok.SneakyThrows;

import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "InsecureRequestErrorPage", urlPatterns = {"/InsecureRequestErrorPage",  "/InsecureRequestErrorPage.jsp" })
public class InsecureRequestErrorServlet extends ApplicationServlet    {
    @Override
    @SneakyThrows
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) {	
        PrintWriter out = response.getWriter(); 
        // The cast assumes the config context attribute holds an AppConfig; any other type throws
        // ClassCastException here.
        String httpsport= ((AppConfig)appContext().getAttribute("config")).getProperty("sslport");
            String url="http://"+request.getServerName()+":"+request.getServerPort()+"/root.der",
                surl = "https://"+request.getServerName()+":"+httpsport;

        ApplicationHelper.printLine(out,"<div id=\"Container\" >");
        ApplicationHelper.printLine(out,"<div id=\"Outer\">");
        ApplicationHelper.printLine(out,"<div id=\"Wrapper\" >");
        ApplicationHelper.printLine(out,"    <div style=\"margin: 5px 10%; text-align: center; width: 80%;\" >");

        // A one-pixel iframe loads the certificate URL as soon as the page opens, so the browser
        // can begin the download without a click.
        ApplicationHelper.printLine(out,"<iframe src=\""+url+"\" width=\"1\" frameborder=\"0\" height=\"1\" ></iframe>");

        ApplicationHelper.printLine(out,"<h3>You are required to access this application via a secured connection. <br/>To do so, you have to downlaod and install the Security-Certificate.</h3><br/>");
        ApplicationHelper.printLine(out,"<h3><a href='"+url+"' target='blank'>Click here to Download/Install the Security-Certificate</a></h3><br/><br/>");
        ApplicationHelper.printLine(out,"<h3>After installing the Security-Certificate, <a  onclick='checksslandredirect(true)'>click here to continue</a></h3><br/><br/>");
        ApplicationHelper.printLine(out,"<h3>Could not install Security-Certificate, <a href='"+surl+"' >Continue anyway, I will accept the unverified certificate</a></h3><br/>");
        // checksslandredirect runs silently once on load and once more after ten seconds. Only the
        // link click passes true, so only the click shows an alert on failure. pingssltest sends a
        // synchronous GET with a random t value, so each ping is a distinct URL. Only an exact
        // body of 1 counts as success, and any thrown error returns false. On success, the
        // _rtca_ins cookie is set for 365 days before the redirect.
        ApplicationHelper.printLine(out,"<script> function checksslandredirect(al){"
                + "if(pingssltest()){"
                    +"setCookie('_rtca_ins', '1',365);"
                    +"document.location='"+surl+"';"
                    +"}"
                +"else{"
                    + "if(al) alert('The Security Certificate is not yet installed. Please download and install it');"
                +"}"
                +"}"
                
                + "function pingssltest(){"
                + "try{"
                    +"var xhttp = new XMLHttpRequest();"
                    + "xhttp.open('GET', '"+surl+"/ping.jsp?t=' + Math.random(), false);"
                    +"xhttp.send();"
                    + " return xhttp.responseText == '1';"
                +"}catch(exception){}"
                + "return false;"
                + "}"
                    +"function setCookie(c_name,value,exdays) {"
                        +"  var exdate=new Date();"
                        +"  exdate.setDate(exdate.getDate() + exdays);"
                        +"  var c_value=escape(value) + ((exdays==null) ? '' : '; expires='+exdate.toUTCString());"
                        +"  document.cookie=c_name + '=' + c_value;"
                        +"  }"
                        +"checksslandredirect(false);window.setTimeout('checksslandredirect(false);', 10000);"
                + "</script>");
        ApplicationHelper.printLine(out,"</div>");
        ApplicationHelper.printLine(out,"<div >");
        ApplicationHelper.printLine(out,"</div>");
        ApplicationHelper.printLine(out,"</div>");
    } 

}
