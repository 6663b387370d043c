/*
 * Serves a service worker script that caches the site root and blank page on install. It then
 * answers static GET requests from the cache first and stores network responses for later. The
 * script text is fixed, with no per-user values.
 */
package unnamed;

import lombok.SneakyThrows;

import static unnamed.ApplicationHelper.*;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="Login_sw", urlPatterns={"/login_sw.js"})
public class LoginServiceWorkerServlet extends ApplicationServlet {
   
    @Override 
    @SneakyThrows
    public void renderPage(HttpServletRequest request, HttpServletResponse response,DbConnection conn,UserSession user) 
    {
        setJavascriptHeaders(response);
        // A one-day HTTP cache fits this response because its text never changes between requests.
        setCacheOneDay(response);
        // A GET counts as static if its URL contains /res/, /fonts/, /fonts. or /cdnjs., or ends
        // in .css, .js, / or /blankpage.html. Other requests are not intercepted. Responses are
        // cloned before caching, because a body can be read only once. Opaque cross-origin
        // responses are kept as well, since their ok flag is always false. For example, a first
        // fetch of /res/js/jsQR.js misses, goes to the network and is stored in entrycache. Later
        // fetches are served from the cache, even after the server's copy changes.
        writeLine(response.getWriter(),
              "console.log('service worker script loaded');"+
              "self.addEventListener('install', function(e) {\n" +
                            " e.waitUntil(\n" +
                            "   caches.open('entrycache').then(function(cache) {\n"+
                            "return cache.addAll([\n"+
                            "'/','/blankpage.html'     ]);\n" +
                            "   })\n" +
                            " );\n" +
                            "});\n" +
                            "self.addEventListener('fetch', function(event) {\n"+
                            "if(event.request.method === 'GET'){"
                            +"var isstatic= event.request.url.includes('/res/') || event.request.url.includes('/fonts/') || event.request.url.includes('/fonts.') || event.request.url.includes('/cdnjs.') || event.request.url.endsWith('.css') || event.request.url.endsWith('.js') || event.request.url.endsWith('/') || event.request.url.endsWith('/blankpage.html');\n"
                            +"if(isstatic) event.respondWith(\n" +
                            "caches.match(event.request).then(function(response) {\n" +
                            "if(response){return response;}"
                            +" return fetch(event.request).then(function (response) \n"
                            +"{\n"
                                      
                            +"if(isstatic && (response.ok || response.type === 'opaque')){\n"
                            +"var cresponse=response.clone();"
                            +"caches.open('entrycache').then(function (cache) {cache.put(event.request,cresponse ); });\n"
                            +"}\n"
                            +"return response;\n"
                            +"});\n"
                            +"   })\n" +
                            ");\n" +
                            "}});\n"
                
        );
    }
    
        @Override
    public String getServletInfo() 
    {
        return "login_sw";
    }
    
}
