package unnamed;

import javax.servlet.http.HttpServletRequest;

/** Notes a storefront form refused as spam: the sender's address, the page and the reason. */
public class SpamLogger {

	public static void logSpam(HttpServletRequest request, String comment) {
		System.err.println("spam from " + request.getRemoteAddr() + " on " + request.getRequestURI() + ": " + comment);
	}
}
