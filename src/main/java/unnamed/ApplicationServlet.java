package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lombok.SneakyThrows;

/**
 * Base servlet: GET and POST both go through handleRequest, and subclasses change the output by
 * overriding renderPage and afterRender.
 */
public class ApplicationServlet extends HttpServlet {
	
	protected ServletContext appContext(){
		return this.getServletContext(); 
	}
 
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(request, response);
	}	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		handleRequest(request, response);
	}	

	/**
	 * Runs the steps in a fixed order: HTTPS redirect, session user, account or config,
	 * connection, page preparation, license, debug flag, afterRender, renderPage. Each exception
	 * type gets its own response, and closeOutput runs on every path.
	 */
	@SneakyThrows
	public void handleRequest(HttpServletRequest request, HttpServletResponse response) {
		DbConnection dbc = null;
		// Starts as a fresh UserSession rather than null because the catch blocks and finally call
		// user.getUserName() even when the failure comes before the session lookup.
		UserSession user = new UserSession();
		try { 
			// Applies only when hosted and not local. The thrown exception skips the rest and
			// lands in the empty catch, but finally still runs.
			if(ApplicationHelper.hosted 
					&& !ApplicationHelper.local
					&& !request.isSecure()) { 
					// we redirect client to https portal
					response.setHeader("Strict-Transport-Security", "max-age=31536000");//31,536,000 seconds (365 days)
					response.sendRedirect("https://" + request.getServerName() + 
							(request.getRequestURI() != null?request.getRequestURI():"") +
							(request.getQueryString()!= null?"?"+request.getQueryString():""));
					throw new HttpsRedirectException("Https redirect");
				} 

			// now continue request
			HttpSession session = request.getSession(true);
			String sid = session.getId();
			request.setAttribute("SessionID",sid);
			user = ApplicationHelper.getSessionUser(session);
			user.sessionId = sid;
			user.applicationId = ApplicationHelper.appConfig.getIntProperty("ApplicationID");
			// An empty value means it is not set for this session yet, so it is filled once and
			// kept for later requests.
			if(user.contextPath.isEmpty()) {
				user.contextPath = ApplicationHelper.resolveContextPath(this.appContext(), "");
			}
			// Client details and the remote address are captured only on the session's first
			// request. Later requests keep the first address.
			if(user.clientAgent.isEmpty()) {
				user.clientAgent = ApplicationHelper.getUserAgent(request);
				user.initClient();
				user.remoteAddr = request.getRemoteAddr();
			}
			
			// Check subscription expiration
			// Check subscription state
			if(ApplicationHelper.hosted) {
				// The account reloads when no config is cached yet, or when _recheck_sessexpire=1.
				// The link in the expiry message below sends that parameter.
				if(user.config == null || ApplicationHelper.getIntParam(request, "_recheck_sessexpire") == 1) {
					ApplicationHelper.initAccount(request, response, user);
				}
				
				// The expiry page is shown only when both properties read 0.
				if(user.config.getIntProperty("expired") == 0 && user.config.getIntProperty("IsFree") == 0) {
					throw new SubscriptionExpiredException (ApplicationHelper.localizeMessage(user,"Your subscription to use this online-software has expired.")
							+ " <br/><br/> " + "<em>"
							+ "<a href='" + ApplicationHelper.getAppBaseUrl(request) + "/?_recheck_sessexpire=1'>CLICK HERE TO PROCEED</a>" 
							+ ApplicationHelper.localizeMessage(user," If you have actually renewed your subscription")
							+ "</em><br/>");
				}
			}else {
				// When not hosted, the context-wide config replaces the session's config on every
				// request.
				user.config = (AppConfig)this.appContext().getAttribute("config");
				// HTTPS is demanded only when forcessl is set and neither check reports a secure
				// connection.
				if(!ApplicationHelper.isSecureConnection(request) && !request.isSecure() && user.config.getBoolProperty("forcessl")){
					throw new SecureUrlRequiredException(ApplicationHelper.localizeMessage(user, "You can only access this server via the secured URL"));
				}
				ApplicationHelper.loadAllowedModules(null,user);
			}
			
			// Are we in ajax state ?
			if(ApplicationHelper.isTrue(ApplicationHelper.getRequestParam(request, "__ac"))){ 
				user.ajax = true;
			}

			// Now lets begin
			try { 
				if(dbc == null) { 
					dbc = ApplicationHelper.openConnection(user);
				}
				ApplicationHelper.preparePage(request, response, dbc, user);
			}finally { 
			}
			
			// Hosted deployments never run the license check.
			if(!ApplicationHelper.hosted)
			 ApplicationHelper.checkLicense(user, this.appContext());
			ApplicationHelper.applyDebugFlag(request, dbc, user);
			
			// The base afterRender does nothing and is called before renderPage.
			afterRender(request,response,dbc,user);
			
			renderPage(request,response,dbc,user); 

		} catch(NullPointerException ex) {  
			ApplicationHelper.logException(ex, user, user.getUserName()+ "-"+user.getOrgId()+"-"+getServletName());
			ex.printStackTrace(System.out);
		} catch(SQLException ex) {
			ApplicationHelper.logException(ex, user, user.getUserName()+ "-"+user.getOrgId()+"-"+getServletName());
			if(user.debug) {
				ApplicationHelper.writeMessage(response.getWriter(), "<code>Query-Exception: "+ex.getMessage()+"\n"+" SQL: "+dbc.getLastQuery() +"</code>");
				ex.printStackTrace(System.out);
			}
		}catch (AbortException | HttpsRedirectException ex) {
		} catch(ServletException ex) {
			ApplicationHelper.logException(ex, user, user.getUserName()+ "-"+user.getOrgId()+"-"+getServletName());
			if(user.debug) {
				ex.printStackTrace(System.out);
				ApplicationHelper.writeMessage(response.getWriter(), "<code>Servlet-Exception: "+ex.getMessage()+"</code>");
			}
		} catch(IOException ex) {
			ApplicationHelper.logError(ex, user);
			if(user.debug) {
				ApplicationHelper.writeMessage(response.getWriter(), "<code>IO-Exception: "+ex.getMessage()+"</code>");
			}
		}catch(SecureUrlRequiredException ex) {  
			// With _rtca_ins enabled, the redirect goes to the error page. Otherwise it goes to
			// HTTPS on the configured sslport.
			if(ApplicationHelper.isEnabled(ApplicationHelper.getRequestParamValue(request,"_rtca_ins"))){ 
				response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);  
				response.setHeader("Location", "InsecureRequestErrorPage");
			}else { 
				response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);  
				response.setHeader("Location", "https://"+ request.getServerName() + ":"+user.config.getProperty("sslport"));
			}
		} catch(SubscriptionExpiredException ex){
			// URL-encoded so the value can travel as the ch query parameter.
			String b2 = ApplicationHelper.encodeForUrl("VENDOR_ONLINE"+"-"+user.getUserName()+"-"+user.config.getProperty("DateRegLong"));
			ApplicationHelper.writeMessage(response.getWriter(), "<div style='width:300px; margin:0 auto; border:1px solid #ccc;text-align:center;'><h5>"
					 +user.config.getProperty("OrgName")+"</h5>"				
					+"<p>"
					+ ex.getMessage()
					+ "</p>"
					+"<a href='https://vendor.example/renew?expired=1&a=5&c="+user.config.getProperty("ClientID")+"&ch="+b2+"'>RENEW SUBSCRIPTION</a>"
					+ "</div>");
		} catch(ApplicationErrorException ex){
			ApplicationHelper.logError(ex, user);
			PrintWriter out = response.getWriter();
			if(!ApplicationHelper.hosted) { 
				ApplicationHelper.writeMessage(out, "<iframe src=\"ApplicationError\" width=\"100%\"  style=\"border: 0px none ; text-align:center\" frameborder=\"0\" height=\"350\"  scrolling=\"auto\" >"
						+ "\t\t\t\t</iframe>");
			}else {
				ApplicationHelper.writeMessage(out, ex.getMessage());
			}
		} catch(StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException ex) {
			ApplicationHelper.logException(ex, user, user.getUserName()+ "-"+user.getOrgId()+"-"+getServletName());
			{
				ex.printStackTrace(System.out);
				if(!ApplicationHelper.hosted)
				  ApplicationHelper.writeMessage(response.getWriter(), "<code>"+ex.getMessage() +"</code>");
			}
		} catch(ValidationException ex) {
				ApplicationHelper.writeMessage(response.getWriter(), "<code>"+ex.getMessage() +"</code>");
		} catch(Exception ex) {
			ApplicationHelper.logException(ex, user, user.getUserName()+ "-"+user.getOrgId()+"-"+getServletName());
			if(user.debug) ex.printStackTrace(System.out);
			ApplicationHelper.writeMessage(response.getWriter(), "<code>"+ex.getMessage() +"</code>");
		}finally {	 
			// Runs on every path, including redirects. dbc is still null here if the failure came
			// before the connection was opened.
			ApplicationHelper.closeOutput(request,response.getWriter(),dbc, user.getUserName()+ "-"+user.getOrgId()+"-"+getServletName());
		}
		
	} 

	public void afterRender(HttpServletRequest request, HttpServletResponse response, 
			DbConnection dbc, UserSession user){ 
		
	} 
	
	/**
	 * Checks general access and then page access before rendering.
	 */
	public void renderPage(HttpServletRequest request, HttpServletResponse response, 
			DbConnection dbc,UserSession user){
		
		ApplicationHelper.checkAccess(request,response, user,dbc);
		ApplicationHelper.checkPageAccess(request, user, dbc, "0",true);
		ApplicationHelper.getScriptName(request);
		String tabIndex = "";
		StringBuilder tmp = new StringBuilder();
		int rpMode = ApplicationHelper.getRequestInt(request, "rpMode");
		switch(rpMode){ 
		}
		
		ApplicationHelper.renderPage(request, response, dbc, user, 
				ApplicationHelper.localizeMessage(user,""), 
				tmp, rpMode);
	
	} 
	/**
	 * Invokes the servlet registered for the given page (or the given class) with the possibility of suppressing most errors
	 */
	@SneakyThrows
	public <T extends ApplicationServlet> void invokeServlet(HttpServletRequest request, HttpServletResponse response,
			DbConnection dbc, UserSession user, String pageURL, Class<T> aclass) {

		if (aclass == null){
				
			// pageURL must be non-empty and contain a '.', or a StringIndexOutOfBoundsException is
			// thrown. Example: "/Orders.jsp" gives "Orders".
			pageURL = pageURL.charAt(0) == '/'?pageURL.substring(1):pageURL;
			String ext = pageURL.substring(pageURL.indexOf("."));
			pageURL = pageURL.substring(0,pageURL.indexOf("."));
			
			String cfname = ApplicationServlet.class.getName();
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<String,ServletRegistration> sregs = (Map)request.getServletContext().getServletRegistrations();
		    
			// Registration names are matched case-insensitively. With no match, cfname stays
			// ApplicationServlet.
			for(String sr : sregs.keySet()) {
				if(pageURL.equalsIgnoreCase(sr)) {
					ServletRegistration sreg = sregs.get(sr);
					cfname = sreg.getClassName();
					break; 
				} 
			}
			
			aclass = (Class<T>)Class.forName(cfname);
		}
		// Each call renders through a new instance, so the class needs an accessible no-argument
		// constructor.
		T inst = (T)aclass.newInstance();
		// Every Exception is caught below, so the flag is reset on those paths.
		user.executing = true;
		// a page the storefront calls for its visitor runs under the store owner's account without a staff login
		boolean outerCall = user.internalCall;
		user.internalCall = outerCall || user.storeMode;
		try {
			inst.renderPage(request, response, dbc, user);
		}catch(HttpsRedirectException ex){
			// ignore abort
		}catch(ValidationException ex){
			// ignore abort
		} catch(AbortException ex) {
			
		}catch(Exception ex) { 
			ex.printStackTrace(System.out);
		}
		user.executing = false;
		user.internalCall = outerCall;
		inst = null;
	}
	// allows exceptions inside invoked servlet to be silently ignored or handled as preferred instead of throwing
	public <T extends ApplicationServlet> void invokeServletQuietly(HttpServletRequest request, HttpServletResponse response,
			DbConnection dbc, UserSession user, String pageURL, Class<T> aclass) {
		
		// These flags are set for the nested render and reset afterwards. TransactionSuccess is
		// left as the nested page sets it.
		request.setAttribute("outputcloseable", false);
		request.setAttribute("transferedexecution", true);
		request.setAttribute("TransactionSuccess", false);
		request.setAttribute("_fromanotherModule", 1);
		
		try {
		     this.invokeServlet(request, response, dbc, user, pageURL, aclass);
		  
		}catch(ValidationException | AbortException | HttpsRedirectException ex){
			// ignore and continue
			
		}catch(Exception ex) {
			ex.printStackTrace(System.out);
		}
		request.setAttribute("outputcloseable", true);
		request.setAttribute("transferedexecution", false);
		request.removeAttribute("_fromanotherModule");
	}

	// other names under which servlets call invokeServlet / invokeServletQuietly
	public <T extends ApplicationServlet> void invokeServletServlet(HttpServletRequest request, HttpServletResponse response,
			DbConnection dbc, UserSession user, String pageURL, Class<T> aclass) {
		invokeServlet(request, response, dbc, user, pageURL, aclass);
	}

	public <T extends ApplicationServlet> void includeServlet(HttpServletRequest request, HttpServletResponse response,
			DbConnection dbc, UserSession user, String pageURL, Class<T> aclass) {
		invokeServletQuietly(request, response, dbc, user, pageURL, aclass);
	}

	public <T extends ApplicationServlet> void invokeModule(HttpServletRequest request, HttpServletResponse response,
			DbConnection dbc, UserSession user, String pageURL, Class<T> aclass) {
		invokeServletQuietly(request, response, dbc, user, pageURL, aclass);
	}

	 public String getServletInfo() 
	 { 
		 return "Base Servelet defining common utilities and page structure";
	 } 

	public <T extends ApplicationServlet> void executeServlet(HttpServletRequest request, HttpServletResponse response,
			DbConnection dbc, UserSession user, String pageURL, Class<T> aclass) {
		invokeServletQuietly(request, response, dbc, user, pageURL, aclass);
	}
}
