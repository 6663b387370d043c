/*
 * Serves a multi-store web shop under /s/. renderPage splits the path into an optional numeric
 * store id, a mode and mode arguments, and loads the store's settings into the UserSession when
 * needed. It then sets shared request attributes and either forwards to a JSP in the store's
 * template folder or runs one of the private handlers. Cart, voucher and login state live in
 * UserSession values such as s_cart_items, s_cart_qtys and s_customer_id, which handlers read and
 * rewrite across requests. Checkout runs placeOrder (proforma plus an online_payments row, then a
 * gateway redirect or the result page), then pay_finished, where showPaymentResult verifies
 * payment and createInvoiceFromQuotation writes the paid invoice in one transaction. Document
 * pages reuse printer and report servlets through invokeServlet with a BufferedResponse and embed
 * their captured output in a template page.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import cn.apiclub.captcha.Captcha;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Every request under /s/ lands here; getPathInfo then holds the rest of the path after /s/, which
 * renderPage parses.
 */
@WebServlet(name = "storefront_router", urlPatterns = "/s/*")
public class StorefrontServlet extends ApplicationServlet {

	/**
	 * Routes one storefront request. The path after /s/ is trimmed of slashes and split:
	 * /s/7/product/p15 gives store id 7, mode product and argument p15. In /s/cart the first part
	 * is not a positive number, so cart becomes the mode and the store comes from the session or
	 * the first storefront_config row. With no store at all nothing is written. The per-mode
	 * handlers rely on the request attributes set below, especially __sitebase.
	 */
	@Override
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		// s_id stays 0 until the path, the session or the database supplies a store; 0 afterwards
		// means no store was found.
		int s_id = 0;
		String mode = "";
		String pathinfo;
		String[] pathparts = null;
		// True only when the id came from the URL, so the link base built below keeps the id in
		// the path.
		boolean idspecifiedinpath = false;
		// Index of the next unread path part; it moves past the id and the mode so each case reads
		// its own arguments at this index.
		int currentpathparts = 0;
		pathinfo = ApplicationHelper.trimChar(request.getPathInfo(), '/');
		// A null or empty path leaves mode empty, which the switch treats as the index page.
		if (pathinfo != null && !pathinfo.isEmpty()) {
			pathparts = pathinfo.split("/");
			currentpathparts = 0;
			if (pathparts.length > currentpathparts) {
				// first part may be the store id
				s_id = ApplicationHelper.parseIntOrZero(pathparts[currentpathparts]);
				// Only a positive number counts as a store id; otherwise the same part is read
				// again as the mode below.
				if (s_id > 0) {
					idspecifiedinpath = true;
					currentpathparts++;
				}

			}
			if (pathparts.length > currentpathparts) {
				// page name or alias is specified
				mode = pathparts[currentpathparts];
				currentpathparts++;
			}
		}

		// Fallback order for the store: the path, then the store id already in the session, then
		// the first storefront_config row.
		if (s_id == 0) {
			// s_id is not yet specified. Then try the session
			if (u.getIntAttr("s_configid") > 0) {
				s_id = u.getIntAttr("s_configid");
			} else {
				// s_id is not yet specified.
				// get the first store id:
				QueryResult getstoreconfig = conn.query("select `s_configid` from `storefront_config` limit 1 ");
				if (getstoreconfig.next()) {
					s_id = getstoreconfig.getInt("s_configid");
				}
				getstoreconfig.close();
			}
		}

		// No store could be resolved, so the method returns without forwarding and the response
		// stays empty.
		if (s_id == 0) {
			// show blank page
			return;
		}

		// The config is reloaded only when none is loaded yet or this request names a different
		// store than the session holds; otherwise the session's cached store values are reused
		// across requests.
		if (!u.storeLoaded || u.getIntAttr("s_configid") != s_id) {
			// get store config:
			QueryResult getstoreconfig = conn.query("select * from `storefront_config` where `s_configid`=" + (s_id) + " ");
			// An id with no matching row ends the request with an empty response before any
			// session value changes.
			if (!getstoreconfig.next()) {
				getstoreconfig.close();
				return;
			}
			// One result row fills the store config, the config id and the owner's user id; the
			// owner's account and company are loaded only after the row is closed.
			u.loadStoreConfig(getstoreconfig);
			u.setConfigId(getstoreconfig.getInt("s_configid"));

			// load store owner data
			u.setUserId(getstoreconfig.getInt("s_UserID"));
			// When the row's s_Template is 0, the candidate is c followed by getTemplateNumber():
			// number 3 gives folder WEB-INF/store/tc3. If that folder has no index.jsp, template 1
			// (folder t1) is used. Every forward below builds its path from this s_Template value.
			if (getstoreconfig.getInt("s_Template") == 0) {
				// template not set:
				String t = "c" + u.getTemplateNumber();
				// let's see if template file exists:
				if (!new File(u.webRoot + "/WEB-INF/store/t" + t + "/index.jsp").exists()) {
					t = "1";
				}
				u.setValue("s_Template", t);
			}
			getstoreconfig.close();
			ApplicationHelper.loadUserAccount(conn, u, u.getUserId());
			ApplicationHelper.loadCompanyData(conn, u);
		}

		// sitebase is the root for links in templates and mails: the base plus /s/7/ when the id
		// was in the URL, the base plus /s/ otherwise, so links keep the form the visitor used.
		String basesiteroot = ApplicationHelper.getSiteBase(request);
		String sitebase = basesiteroot + "/s/";
		if (idspecifiedinpath) {
			sitebase += s_id + "/";
		}
		// These attributes must be set before the switch: templates read them, and resetPassword,
		// sendContactForm and placeOrder call toString() on __sitebase.
		request.setAttribute("__sitebasebase", basesiteroot);
		request.setAttribute("__sitebase", sitebase);
		request.setAttribute("__u", u); // user data
		request.setAttribute("__c", conn); // database connection for the templates

		// Enter Site mode:
		u.storeMode = true;

		// Each mode either forwards to the same-named JSP of the store's template or calls a
		// handler; modes without a case go to the default, which looks for a JSP named after the
		// mode.
		switch (mode) {

		case "":
		case "index":
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/index.jsp");
			break;

		case "login":
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/login.jsp");
			break;

		case "logout":
			logout(request, response, conn, u);
			break;

		case "contact":
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/contact.jsp");
			break;

		case "sendcontactus":
			sendContactForm(request, response, conn, u);
			break;

		case "product":
			// The argument's first character is the product type and the rest is the id: p15 gives
			// type p and id 15. Without an argument product.jsp still renders, just without these
			// attributes.
			if (pathparts != null && pathparts.length > currentpathparts) {
				String productid = pathparts[currentpathparts].substring(1);
				String producttype = pathparts[currentpathparts].substring(0, 1);
				request.setAttribute("productid", productid);
				request.setAttribute("producttype", producttype);
			}
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/product.jsp");
			break;

		case "products":
		case "category":
		case "class":
			// All three modes share products.jsp; only category and class pass their argument on,
			// each under its own attribute name, while products ignores any argument.
			if (pathparts != null && pathparts.length > currentpathparts) {
				if (mode.equals("category")) {
					request.setAttribute("categoryid", pathparts[currentpathparts]);
				}
				if (mode.equals("class")) {
					request.setAttribute("classid", pathparts[currentpathparts]);
				}
			}
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/products.jsp");
			break;

		case "addtocart":
			// ajax call for add to cart, psid, qty
			addToCart(request, response, conn, u);
			break;
		case "updatecart":
			// ajax call for update cart, psid, qty
			updateCart(request, response, conn, u);
			break;

		case "applydvoucher":
			// this is posted from cart
			applyDiscountVoucher(request, response, conn, u);
			break;

		case "cart":
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/cart.jsp");
			break;

		case "checkout":
			// Checkout and order placing need a non-empty cart; otherwise the visitor is sent back
			// to the cart page.
			if (ApplicationHelper.hasText(u.getValue("s_cart_items"))) {
				ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/checkout.jsp");
			} else {
				// Go back to cart
				ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/cart.jsp");
			}
			break;

		case "placeorder":
			if (ApplicationHelper.hasText(u.getValue("s_cart_items"))) {
				placeOrder(request, response, conn, u);
			} else {
				ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/cart.jsp");
			}

			break;

		case "pay_finished":
			showPaymentResult(request, response, conn, u);
			break;

		case "dologin":
			// will process login with email & password
			login(request, response, conn, u);
			break;

		case "changepassword":
			changePassword(request, response, conn, u);
			break;

		case "resetpassword":
			// will process reset password with email & Mobile
			resetPassword(request, response, conn, u);
			break;

		case "ledger":
			// Ledger needs a logged-in customer whose session is still fresh; checkCustomerSession
			// logs out otherwise.
			checkCustomerSession(request, response, conn, u);

			// The ledger servlet writes into this buffer instead of the real response, and the
			// captured HTML is placed into ledger.jsp as pagecontent.
			BufferedResponse res = new BufferedResponse(response);

			// Parameters for the internal call; CustomerID is taken from the session, not from the
			// request.
			TreeMap<String, String[]> otherparamslederp = new TreeMap<String, String[]>();
			otherparamslederp.put("CustomerID", new String[] { u.getValue("s_customer_id") });
			otherparamslederp.put("rpMode", new String[] { "1" });

			// Invoke ledger report controller servlet

			String fromdatel = ApplicationHelper.getStartDate(request, u);
			String todatel = ApplicationHelper.getStopDate(request, u);

			otherparamslederp.put("startDate", new String[] { fromdatel });
			otherparamslederp.put("stopDate", new String[] { todatel });

			this.invokeServlet(new InternalRequest(request, otherparamslederp), res, conn, u, "/Cust_Ledger.jsp", CustomerLedgerServlet.class);
			request.setAttribute("pagecontent", res.getContent());
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/ledger.jsp");
			break;

		case "vieworders":
			checkCustomerSession(request, response, conn, u);
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/vieworders.jsp");
			break;

		case "transactiondetails":

			checkCustomerSession(request, response, conn, u);
			// Needs two arguments after the mode, type then id: /transactiondetails/1/42 shows
			// invoice 42. With fewer arguments or an id of 0, pagegeneral.jsp renders without a
			// title or content.
			if (pathparts != null && pathparts.length > currentpathparts + 1) {
				int transactiontype = ApplicationHelper.parseIntSafe(pathparts[currentpathparts]);
				int transactionid = ApplicationHelper.parseIntSafe(pathparts[currentpathparts + 1]);
				BufferedResponse res2;
				if (transactionid > 0) {
					// render the transaction document into the page
					String newpagetitle = "";
					res2 = new BufferedResponse(response);
					// Flags for the printer servlets; each printer receives the session's customer
					// id next to the document id.
					TreeMap<String, String[]> otherparams = new TreeMap<String, String[]>();
					otherparams.put("ID", new String[] { transactionid + "" });
					otherparams.put("CustomerID", new String[] { u.getValue("s_customer_id") });
					otherparams.put("dontshowheader", new String[] { "true" });
					otherparams.put("__mailattacher", new String[] { "true" });
					otherparams.put("css4pdfprint", new String[] { "true" });
					otherparams.put("html4mail", new String[] { "true" });
					// Types 0 and 1 use the same invoice printer, told apart by type=p; 3 and 4
					// both use the journal printer; an unknown type leaves the title empty and
					// nothing written to the buffer.
					switch (transactiontype) {
					case 0: // proforma
						newpagetitle = u.getProformaLabel() + " No:" + (transactionid);
						otherparams.put("type", new String[] { "p" });

						this.invokeServlet(new InternalRequest(request, otherparams), res2, conn, u, "/Sales_InvoicePrinter.jsp", InvoicePrinter2.class);
						break;
					case 1: // invoice
						newpagetitle = u.getInvoiceLabel() + " No:" + (transactionid);
						this.invokeServlet(new InternalRequest(request, otherparams), res2, conn, u, "/Sales_InvoicePrinter.jsp", InvoicePrinter2.class);
						break;
					case 2: // receipt
						newpagetitle = "Payment Receipt No:" + (transactionid);

						this.invokeServlet(new InternalRequest(request, otherparams), res2, conn, u, "/Sales_ReceiptPrinter.jsp", SalesReceiptPrinter.class);
						break;
					case 3: // sales journal
					case 4:
						newpagetitle = u.getJournalLabel() + " No:" + (transactionid);

						this.invokeServlet(new InternalRequest(request, otherparams), res2, conn, u, "/Sales_JournalPrinter.jsp", SalesJournalPrinterServlet.class);
						break;
					case 5:
						newpagetitle = "Payment Voucher No:" + (transactionid);

						this.invokeServlet(new InternalRequest(request, otherparams), res2, conn, u, "/PVoucher_Printer.jsp", PVoucherPrinter.class);
						break;
					default:
						break;

					}
					request.setAttribute("pagetitle", newpagetitle);
					// The appended style widens the printer's #Container to the full width of the
					// template page.
					request.setAttribute("pagecontent", res2.getContent() + "<style type=\"text/css\">" + "#Container{width:100% !important;}" + "</style>");
				}
			}

			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/pagegeneral.jsp");
			break;

		case "page":
			// page id is passed to page.jsp
			if (pathparts != null && pathparts.length > currentpathparts) {
				request.setAttribute("pageid", pathparts[currentpathparts]);
			}
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/page.jsp");
			break;

		default:
			// Any other mode is used as a JSP name in the template folder; if that file is
			// missing, the template's 404.jsp is shown instead.
			if (new File(u.webRoot + "/WEB-INF/store/t" + u.getValue("s_Template") + "/" + mode + ".jsp").exists()) {
				ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/" + mode + ".jsp");
			} else {
				ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/404.jsp");
			}

		}

	}

	/**
	 * Keeps a customer login alive with a 20-minute sliding window. It counts when s_customer_id
	 * is positive and the last-activity stamp is later than now minus 1200 seconds; each passing
	 * check moves the stamp to now. Stamp 1000: at 2100 the limit is 900, so it is active and
	 * becomes 2100; at 2300 the limit is 1100, so it has expired, the customer is logged out, the
	 * login page is forwarded and abortRequest is called.
	 */
	private void checkCustomerSession(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		if (u.getIntAttr("s_customer_id") > 0 && u.getLongValue("s_customer_info_valid") > ApplicationHelper.nowSeconds() - 20 * 60) {
			// active
			u.setValue("s_customer_info_valid", ApplicationHelper.nowSeconds() + "");

		} else {
			// expired
			logout(request, response, conn, u);
			ApplicationHelper.abortRequest();
		}
	}

	/**
	 * Sets the customer id to the string 0 rather than removing it, so getIntAttr reads 0 and
	 * every customer check fails; the stored customer row and the activity stamp are dropped, then
	 * the login page is shown.
	 */
	private void logout(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		u.setValue("s_customer_id", "0");
		u.removeValue("s_customer_rs");
		u.removeValue("s_customer_info_valid");
		ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/login.jsp");
	}

	/**
	 * Acts only when the form was submitted with add_save; a plain visit just renders
	 * changepassword.jsp. Each validation failure is thrown as an Exception whose message becomes
	 * the session error, and the same page is forwarded in every case.
	 */
	private void changePassword(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		checkCustomerSession(request, response, conn, u);
		String add_save = ApplicationHelper.getSubmitValue(request, "add_save");
		if (ApplicationHelper.isPresent(add_save)) {
			try {

				String cpass = ApplicationHelper.getTextParam(request, "cpass");
				String npass = ApplicationHelper.getTextParam(request, "npass");
				String npass2 = ApplicationHelper.getTextParam(request, "npass2");
				if (cpass.isEmpty()) {
					throw new Exception("Current Password not provided");
				}
				if (npass.isEmpty()) {
					throw new Exception("New Password not provided");
				}
				if (!npass.equals(npass2)) {
					throw new Exception("Re-entered Password is different");
				}

				// change password here
				QueryResult customer = conn.query("SELECT `Password` FROM `customers` where `ID`='" + u.getIntAttr("s_customer_id") + "' and  `Password`=sha1(sha1('" + ApplicationHelper.escapeSql(cpass) + "'))");
				int matchedrows = customer.getRowCount();
				customer.close();
				// A wrong current password logs the customer out instead of only showing an error.
				if (matchedrows != 1) {
					// current password does not match
					logout(request, response, conn, u);
					ApplicationHelper.abortRequest();
				}
				int upres = conn.update("update `customers` set `Password`=sha1(sha1('" + ApplicationHelper.escapeSql(npass) + "')) where `ID`=" + u.getIntAttr("s_customer_id"));
				// Zero affected rows counts as failure and the database's error text becomes the
				// message.
				if (upres <= 0) {
					throw new Exception(conn.getError());
				}
				u.setSuccessMessage("Password Changed");
			} catch (Exception ex) {
				u.setErrorMessage(ex.getMessage());
			}
		}
		ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/changepassword.jsp");
	}

	/**
	 * Resets a forgotten password after three checks: the captcha answer, an Email matching a
	 * customer row, and a mobile number equal to that row's MobileNumber. The new password is
	 * eight random characters, stored with the double sha1 scheme and mailed in readable form. The
	 * page always returns to resetpassword.jsp with a success or error message.
	 */
	private void resetPassword(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		String add_save = ApplicationHelper.getSubmitValue(request, "add_save");
		if (ApplicationHelper.isPresent(add_save)) {
			try {

				// check captcha, match email and mobile against the customer record,
				// set a new password and mail it
				HttpSession htsession = request.getSession(true);
				String captchaCode = ApplicationHelper.getTextParam(request, "captcha");
				if (!ApplicationHelper.hasText(captchaCode)) {

					// The captcha is removed from the session on every path, blank, wrong or
					// correct, so each generated challenge can be answered once and a retry needs
					// a new one.
					htsession.removeAttribute("simpleCaptcha");
					throw new Exception("Please Fill The Form Completly");
				}
				Captcha captcha = (Captcha) htsession.getAttribute("simpleCaptcha");
				if (!captcha.isCorrect(captchaCode)) {

					htsession.removeAttribute("simpleCaptcha");
					throw new Exception("Wrong security code! You may try again");
				}
				htsession.removeAttribute("simpleCaptcha");

				String email = ApplicationHelper.getTextParam(request, "email");
				if (email.isEmpty()) {
					throw new Exception("Email  not given");
				}
				String mobile = ApplicationHelper.getTextParam(request, "mobile");
				String name = ApplicationHelper.getTextParam(request, "name");
				QueryResult customer = conn.query("SELECT * FROM `customers` where `Email`='" + ApplicationHelper.escapeSql(email) + "'  limit 1");
				// With limit 1 the query returns zero or one row, so only an unknown email fails
				// here.
				if (!(customer.getRowCount() == 1)) {
					// return not proper email
					customer.close();
					throw new Exception("Email Invalid or not found");
				}
				customer.next();
				String storedmobile = customer.getString("MobileNumber");
				String storedname = customer.getString("name");
				String sdataid = customer.getString("ID");
				customer.close();
				// The check is exact string equality, so any spacing or formatting difference in
				// the number fails it.
				if (!mobile.equals(storedmobile)) {
					throw new Exception("Mobile number provided does not tally with what is in our database");
				}
				// get random password
				String newpass = ApplicationHelper.randomString(8);

				// set password to db sha1
				conn.update("update `customers` set `Password`=sha1(sha1('" + ApplicationHelper.escapeSql(newpass) + "')) where `ID`='" + ApplicationHelper.escapeSql(sdataid) + "'  limit 1");
				// send email newpass
				String sitebase = request.getAttribute("__sitebase").toString();
				String data = "<h3 >Your New Password for accesssing " + ApplicationHelper.escapeHtml(u.getValue("s_StoreName")) + "  </h3><br/>";
				data += "<label>Email:" + email + "</label><br/>";
				data += "<label> New Password: " + newpass + "</label><br/>";
				data += "<p>When you login, you can then change your password to what you like best</p><br/>";
				data += "<a href=\"" + sitebase + " \">" + sitebase + "</a></p>";

				sendMail(conn, u, email, "Your new Password for " + u.getValue("s_StoreName"), data);
				u.setSuccessMessage("A new password has been generated and sent to your Email: " + email);

			} catch (Exception ex) {
				u.setErrorMessage(ex.getMessage());
			}
		}
		ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/resetpassword.jsp");
	}

	/**
	 * Checks a contact-form post against several spam rules and mails it to the store's
	 * s_ContactEmail address. Each failed check throws, and its message is shown on contact.jsp;
	 * success sets a thank-you message. The page is forwarded in both cases.
	 */
	private void sendContactForm(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {

		try {

			// EmailAddress_ is a honeypot field: any text in it marks the post as spam, which is
			// logged before the generic error is shown.
			String mailfilterfield = ApplicationHelper.getFormValue(request, "EmailAddress_");
			if (ApplicationHelper.hasText(mailfilterfield)) {
				String comment = "honeypot";
				SpamLogger.logSpam(request, comment);
				throw new Exception("Please Fill The Feed Back Form Completly");
			}

			long tpfs1 = ApplicationHelper.getLongParam(request, "tpfs1");
			// A zero tpfs1 is rejected before the timing check below.
			if (tpfs1 == 0) {
				throw new Exception("Please Fill The Feed Back Form Completly");
			}

			// tpfs1 is a time in seconds sent with the form; posts arriving under 5 seconds after
			// it are logged and rejected. Stamped 1000 and posted at 1003 gives 3 and fails;
			// posted at 1006 gives 6 and passes.
			long timediff = ApplicationHelper.nowSeconds() - tpfs1;
			if (timediff < 5) {
				String comment = "less than 5 sec form submition";
				SpamLogger.logSpam(request, comment);
			}
			if (timediff < 5) {
				throw new Exception("Please Fill The Feed Back Form Completly");
			}

			String subject = ApplicationHelper.getTextParam(request, "Subject");
			String label1 = ApplicationHelper.getTextParam(request, "Name");
			String cmail = ApplicationHelper.getTextParam(request, "Email");
			String phone = ApplicationHelper.getTextParam(request, "Mobile");
			String message = ApplicationHelper.getTextParam(request, "Message");

			// Subject, name and message are joined with spaces and checked for spam words before
			// any formatting.
			if (SpamFilter.containsSpamWord(subject + " " + label1 + " " + message)) {
				SpamLogger.logSpam(request, "Spammy Words in form");
				throw new Exception("Looks like the info provided contains spammy words");
			}

			// CRLF line breaks become <br/> because the message is mailed as HTML.
			message = ApplicationHelper.replaceText("\r\n", "<br/>", message);

			// Each field is compared through isPlaceholder with its form hint text; a match on any
			// of the four rejects the post.
			if (ApplicationHelper.isPlaceholder(label1, "Your Name or Company Name") || ApplicationHelper.isPlaceholder(cmail, "Your E-Mail") || ApplicationHelper.isPlaceholder(phone, "Your Mobile Number")
					|| ApplicationHelper.isPlaceholder(message, "Enter Your Message Here")) {
				// return missing info
				throw new Exception("Please Fill The Feed Back Form Completly");
			}
			// mail the enquiry to the store's contact address
			String sitebasel = request.getAttribute("__sitebase").toString();
			String data = subject + " <br /> <br />";
			data += "Website: " + sitebasel + "<br />";
			data += "Date/Time: " + ApplicationHelper.formatDateTime(u.now) + "<br />";
			data += "Visitor Name: " + label1 + "<br />";
			data += "Visitor Email: " + cmail + "<br />";
			data += "Visitor Mobile: " + phone + "<br />";

			data += "<br /><br />";

			data += "Message/Enquiry: <br />" + message + "<br />";

			String mailsubjectlabel = subject + " via Contact form at " + sitebasel;
			sendMail(conn, u, u.getValue("s_ContactEmail"), mailsubjectlabel, data);
			u.setSuccessMessage("Thanks for Your Enquiry/Request. One of our representatives will reply you soon");

		} catch (Exception ex) {
			u.setErrorMessage(ex.getMessage());
		}

		ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/contact.jsp");
	}

	/**
	 * Adds qty of item psid and replies with plain text count, a comma, then the currency code and
	 * amount. The cart is two parallel comma lists, s_cart_items and s_cart_qtys, plus running
	 * totals s_cart_count and s_cart_amount. A known item only has its quantity raised; a new one
	 * is appended. Items p12,s5 with qtys 2,1, adding s5 with qty 3 at price 100, gives qtys 2,4,
	 * count +3 and amount +300.
	 */
	private void addToCart(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {

		String psid = ApplicationHelper.getRawParam(request, "psid");
		int qty = ApplicationHelper.getIntParam(request, "qty");
		int price = ApplicationHelper.getIntParam(request, "price");

		String items = u.getValue("s_cart_items");
		String qtys = u.getValue("s_cart_qtys");

		// Totals are changed from the request's qty and price before the lists are touched, and
		// they are never recomputed from the lists.
		int netqty = u.getIntAttr("s_cart_count") + qty;
		int amt = u.getIntAttr("s_cart_amount") + price * qty;

		// An empty cart splits to one empty string, which matches no psid, so the first item
		// always takes the not-found branch.
		String[] itemsarray = items.split(",");
		String[] qtysarray = qtys.split(",");
		boolean itemfound = false;
		for (int i = 0; i < itemsarray.length; i++) {
			if (itemsarray[i].equals(psid)) {
				// item found increase qty only
				itemfound = true;
				qtysarray[i] = (ApplicationHelper.parseIntSafe(qtysarray[i]) + qty) + "";
			}
		}

		// Appending to the strings and splitting again keeps both arrays the same length with the
		// new item last.
		if (!itemfound) {
			// not yet added
			if (ApplicationHelper.hasText(items)) {
				items += "," + psid;
			} else {
				items = psid;
			}
			if (ApplicationHelper.hasText(qtys)) {
				qtys += "," + qty;
			} else {
				qtys = qty + "";
			}
			itemsarray = items.split(",");
			qtysarray = qtys.split(",");
		}

		String tmpitems = "";
		String tmpqtys = "";

		// Each entry gets a leading comma, so the built strings start with one; stripChar is then
		// given the comma to remove.
		for (int i = 0; i < itemsarray.length; i++) {
			tmpitems += "," + itemsarray[i];
			tmpqtys += "," + qtysarray[i];
		}

		items = ApplicationHelper.stripChar(tmpitems, ',');
		qtys = ApplicationHelper.stripChar(tmpqtys, ',');

		u.setValue("s_cart_items", items);
		u.setValue("s_cart_qtys", qtys);
		u.setValue("s_cart_amount", amt);
		u.setValue("s_cart_count", netqty);

		ApplicationHelper.writeResponse(response, netqty + "," + u.getCurrencyCode() + amt);
	}

	/**
	 * Sets the quantity of psid to qty instead of adding; qty 0 removes the line. Totals move by
	 * the difference: count 5 with the item at 2, set to 4, gives 5 - 2 + 4 = 7, and the amount
	 * changes by (4 - 2) times the request's price. An unknown item is added only when qty is
	 * positive. The reply has the same form as addToCart's.
	 */
	private void updateCart(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {

		String psid = ApplicationHelper.getRawParam(request, "psid");
		int qty = ApplicationHelper.getIntParam(request, "qty");
		int price = ApplicationHelper.getIntParam(request, "price");

		String items = u.getValue("s_cart_items");
		String qtys = u.getValue("s_cart_qtys");

		int previousqty = 0;

		String[] itemsarray = items.split(",");
		String[] qtysarray = qtys.split(",");
		boolean itemfound = false;
		for (int i = 0; i < itemsarray.length; i++) {
			if (itemsarray[i].equals(psid)) {
				// item found, replace its qty
				itemfound = true;
				previousqty = ApplicationHelper.parseIntSafe(qtysarray[i]);
				qtysarray[i] = (qty + "");
			}
		}

		if (!itemfound & qty > 0) {
			// not yet added
			if (ApplicationHelper.hasText(items)) {
				items += "," + psid;
			} else {
				items = psid;
			}
			if (ApplicationHelper.hasText(qtys)) {
				qtys += "," + qty;
			} else {
				qtys = qty + "";
			}
			itemsarray = items.split(",");
			qtysarray = qtys.split(",");
		}

		int netqty = u.getIntAttr("s_cart_count") - previousqty + qty;
		// The old quantity is valued at the price in this request, not at the price it was added
		// with.
		int amt = u.getIntAttr("s_cart_amount") - previousqty * price + qty * price;

		String tmpitems = "";
		String tmpqtys = "";

		for (int i = 0; i < itemsarray.length; i++) {
			// skip 0 items
			if (!qtysarray[i].equals("0")) {
				tmpitems += "," + itemsarray[i];
				tmpqtys += "," + qtysarray[i];
			}
		}

		items = ApplicationHelper.stripChar(tmpitems, ',');
		qtys = ApplicationHelper.stripChar(tmpqtys, ',');

		u.setValue("s_cart_items", items);
		u.setValue("s_cart_qtys", qtys);
		u.setValue("s_cart_amount", amt);
		u.setValue("s_cart_count", netqty);

		ApplicationHelper.writeResponse(response, netqty + "," + u.getCurrencyCode() + amt);
	}

	/**
	 * Applies a discount voucher from the cart form. The code is lower-cased and must have Status
	 * 1, a ValidTill not before today, and LocationID 0 or the current store. A match stores the
	 * code, the Discount value and the MinimumAmount in the session for placeOrder; a miss clears
	 * code and discount and sets an error. An empty field changes nothing. cart.jsp is shown
	 * afterwards.
	 */
	private void applyDiscountVoucher(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {

		String dv = ApplicationHelper.getTextParam(request, "dvoucher").toLowerCase();

		if (!dv.isEmpty()) {
			QueryResult getdv = conn.query("select * from `dvoucher` where `Status`=1 and `ValidTill`>=CURDATE() and  `Code`='" + ApplicationHelper.escapeSql(dv) + "' and (`LocationID`=0 OR `LocationID`=" + u.getValue("s_configid")
					+ ")");
			if (getdv.next()) {
				u.setValue("s_cart_discount_code", getdv.getString("Code"));
				u.setValue("s_cart_discount", getdv.getString("Discount"));
				u.setValue("s_cart_discount_mm", getdv.getString("MinimumAmount"));
				u.setValue("s_cart_discount_error", "");
			} else {
				u.setValue("s_cart_discount_code", "");
				u.setValue("s_cart_discount", "");
				u.setValue("s_cart_discount_error", "Given Discount Voucher is not valid");
			}
			getdv.close();
		}

		ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/cart.jsp");
	}

	/**
	 * Turns a paid proforma into an invoice. gatewayresponse is the online_payments row: its
	 * QuotationID picks the proforma header and lines, while gw_no and gw_txid describe the
	 * payment. Lines are copied into the ItemsData format, totals and payment fields mark the
	 * invoice as paid in full, and SalesInvoiceWriteServlet saves it. The new invoice number is
	 * then written back into the payment row. Failures are rethrown unchecked so the caller can
	 * roll back.
	 */
	private void createInvoiceFromQuotation(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u, QueryResult gatewayresponse) {

		try {

			int i = 0;
			QueryResult items;
			String productstring = "";

			QueryResult getquotation = conn.query(" select *  from `invoicep`  where `ID`='" + gatewayresponse.getString("QuotationID") + "'");
			// The header row stays open until its fields are copied into otherparams and is closed
			// only after that.
			getquotation.next();

			Map<String, String> quotationFilter = new HashMap<String, String>();
			quotationFilter.put("PInvoiceID", gatewayresponse.getString("QuotationID") + "");

			items = conn.query("SELECT " + SqlBuilder.quotationProductItemsQuery(quotationFilter) + "  order by   `ProductID` ASC");

			while (items.next()) {
				// i counts lines across products and services and is sent as Items.
				i++;

				// Each line is a newline-led block of eight newline-separated fields closed by _
				// after the note: kind (1 for these products, 0 for services), id, qty, unit
				// price, taxable flag, UnitPriceA, 0, note. One product gives
				// \n1\n17\n2\n500\n1\n500\n0\nnote_.
				productstring += "\n";

				productstring += "1" + "\n";
				productstring += items.getString("StockID") + "\n";
				productstring += items.getString("Qty") + "\n";
				productstring += items.getString("UnitPrice") + "\n";
				productstring += items.getString("Taxable") + "\n";
				productstring += items.getString("UnitPriceA") + "\n";
				productstring += "0" + "\n";
				productstring += items.getString("Note") + "_";
			}
			items.close();

			// Also getting service item details
			items = conn.query("SELECT " + SqlBuilder.quotationServiceItemsQuery(quotationFilter) + "  order by   `ServiceID` ASC");
			while (items.next()) {
				i++;

				productstring += "\n";

				productstring += "0" + "\n";
				productstring += items.getString("ServiceID") + "\n";
				productstring += items.getString("Qty") + "\n";
				productstring += items.getString("UnitPrice") + "\n";
				productstring += items.getString("Taxable") + "\n";
				productstring += items.getString("UnitPriceA") + "\n";
				productstring += "0" + "\n";
				productstring += items.getString("Note") + "_";
			}
			items.close();

			TreeMap<String, String[]> otherparams = new TreeMap<String, String[]>();
			otherparams.put("CurrencyName", new String[] { u.getCurrencyName() });
			// customertype is 1 when the proforma has a positive CustomerID, 0 otherwise.
			otherparams.put("customertype", new String[] { ((getquotation.getInt("CustomerID") > 0) ? "1" : "0") });
			otherparams.put("CustomerID", new String[] { getquotation.getString("CustomerID") });
			otherparams.put("CustomerIDA", new String[] { getquotation.getString("CustomerIDA") });

			int vatinclusive = getquotation.getInt("VatInclusive");
			String vatrate = "0";
			double tota = getquotation.getDouble("Total");
			double vat = getquotation.getDouble("Vat");
			double discount = getquotation.getDouble("Discount");
			// The total sent is header Total plus Discount, with Vat added as well when
			// VatInclusive is 1. Total 1000, Vat 75, Discount 50 gives 1050, or 1125 when
			// VAT-inclusive; ToPay and Paid are both 1000 + 75 = 1075.
			double basictotal = tota + discount;
			if (vatinclusive == 1) {
				// vat is already added in total
				basictotal = tota + vat + discount;
			}
			double totalamount = tota + vat;

			otherparams.put("Total", new String[] { basictotal + "" });
			otherparams.put("VatInclusive", new String[] { vatinclusive + "" });
			otherparams.put("VatRate", new String[] { vatrate });
			otherparams.put("Vat", new String[] { vat + "" });
			otherparams.put("Discount", new String[] { discount + "" });
			// invoice without considering delivery status
			otherparams.put("Supplied", new String[] { 1 + "" });
			otherparams.put("ToPay", new String[] { totalamount + "" });
			otherparams.put("Paid", new String[] { totalamount + "" }); // paid in full
			otherparams.put("Notes", new String[] { getquotation.getString("Notes") });

			// Payment fields: Poption 1 and bank type 5, or 2 when gw_no is 2; the depositor name
			// comes from gw_no, with Online for numbers not listed.
			int poption = 1;
			int bankptype = 5;
			if (gatewayresponse.getInt("gw_no") == 2) {
				bankptype = 2;
			}
			String gatewayname = "Online";
			switch (gatewayresponse.getInt("gw_no")) {
			case 1:
				gatewayname = "PayONDelivery";
				break;
			case 2:
				gatewayname = "Bank Transfer";
				break;
			case 3:
				gatewayname = "PAYSTACK";
				break;
			case 4:
				gatewayname = "RAVE-FLUTERWAVE";
				break;

			}
			String bankaccid = "1";
			String bankdate = ApplicationHelper.getCurrentDate();
			String bankbranch = "Online";
			String bankdepositor = gatewayname;
			// The gateway's transaction reference becomes RefNo; an empty one is replaced by
			// Online.
			String refno = gatewayresponse.getString("gw_txid");
			if (refno.isEmpty()) {
				refno = "Online";
			}

			getquotation.close();

			otherparams.put("Poption", new String[] { poption + "" });
			otherparams.put("BankAccID", new String[] { bankaccid + "" });
			otherparams.put("BankDate", new String[] { bankdate + "" });
			otherparams.put("BankPType", new String[] { bankptype + "" });
			otherparams.put("BankBranch", new String[] { bankbranch + "" });
			otherparams.put("BankDepositor", new String[] { bankdepositor + "" });
			otherparams.put("RefNo", new String[] { refno + "" });
			otherparams.put("Items", new String[] { i + "" });
			// trimChar is given the newline so the one that opens the first block is trimmed.
			otherparams.put("ItemsData", new String[] { ApplicationHelper.trimChar(productstring, '\n') });
			otherparams.put("rpMode", new String[] { "4" });

			// Invoke write servlet
			BufferedResponse res = new BufferedResponse(response);
			// The writer's output is buffered and parsed as JSON; a positive TransactionID is the
			// new invoice number.
			this.invokeServlet(new InternalRequest(request, otherparams), res, conn, u, "/Sales_InvoiceWrite.jsp", SalesInvoiceWriteServlet.class);
			u.commitChanges();
			u.reloadCompany();
			u.clearTransientState();
			boolean invoiceok = false;
			JSONObject jo = new JSONObject(res.getContent());
			if (jo != null && jo.has("TransactionID")) {
				if (jo.getInt("TransactionID") > 0) {
					invoiceok = true;
					int invoiceno = jo.getInt("TransactionID");
					// Links the payment row to its invoice through SN.
					conn.update("update `online_payments` set  `InvoiceID`=" + (invoiceno) + " where `SN`='" + gatewayresponse.getString("SN") + "'");
				}
			}

			// Without a positive TransactionID the writer's error field becomes the exception
			// message.
			if (!invoiceok) {
				// not saved as invoice
				throw new Exception("Could not create order :" + jo.getString("error"));
			}
		} catch (Throwable throwable) {
			// rethrow lets any Throwable leave without a throws clause, so an Exception here
			// reaches showPaymentResult's catch, which rolls back.
			throw rethrow(throwable);
		}
	}

	/**
	 * Places an order from the checkout form. After a spam check it may create and log in a
	 * customer account, prices the session cart from the database, applies the voucher and
	 * shipping, and saves a proforma through InvoicePWriteServlet. It then empties the cart,
	 * inserts an online_payments row and continues by gateway: 3 and 4 redirect to a hosted
	 * payment page, the default shows the result page at once. Any exception is printed and its
	 * message shown on checkout.jsp.
	 */
	private void placeOrder(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		int i = 0;
		QueryResult items;
		String productstring = "";
		try {
			String firstName = ApplicationHelper.getTextParam(request, "FirstName");
			String lastname = ApplicationHelper.getTextParam(request, "LastName");
			String address = ApplicationHelper.getTextParam(request, "Address");
			String state_region = ApplicationHelper.getTextParam(request, "State_Region");
			String country = ApplicationHelper.getTextParam(request, "Country");
			String mobile = ApplicationHelper.getTextParam(request, "MobileNumber");
			String email = ApplicationHelper.getTextParam(request, "Email");
			String companyName = ApplicationHelper.getTextParam(request, "CompanyName");

			if (SpamFilter.containsSpamWord(firstName + " " + lastname + " " + address + " " + state_region + " " + country + " " + mobile + " " + companyName)) {
				SpamLogger.logSpam(request, "Spammy Words in form");
				throw new Exception("Looks like the info provided contains spammy words");
			}

			int createdcustomer = u.getIntAttr("s_customer_id");

			// An account is made only for a visitor who is not logged in and sent createaccount=1;
			// a positive TransactionID from CustomerCreateServlet is the new customer id, which is
			// logged in with the same session keys login sets.
			if (createdcustomer == 0 && ApplicationHelper.getIntParam(request, "createaccount") == 1) {
				// create a customer account
				String password = ApplicationHelper.getTextParam(request, "Password");
				TreeMap<String, String[]> otherparamscc = new TreeMap<String, String[]>();
				otherparamscc.put("CustName", new String[] { firstName + " " + lastname });
				otherparamscc.put("CompanyName", new String[] { companyName });
				otherparamscc.put("Address", new String[] { address });
				otherparamscc.put("State_Region", new String[] { state_region });
				otherparamscc.put("Country", new String[] { country });
				otherparamscc.put("MobileNumber", new String[] { mobile });
				otherparamscc.put("Email", new String[] { email });
				otherparamscc.put("Password", new String[] { password });
				otherparamscc.put("frompopJS", new String[] { "1" });
				otherparamscc.put("rpMode", new String[] { "4" });
				// Invoke customer create servlet
				BufferedResponse resc = new BufferedResponse();
				this.invokeServlet(new InternalRequest(request, otherparamscc), resc, conn, u, "/Cust_Create.jsp", CustomerCreateServlet.class);
				u.commitChanges();
				u.reloadCompany();
				u.clearTransientState();

				JSONObject jo = new JSONObject(resc.getContent());
				if (jo != null && jo.has("TransactionID")) {
					createdcustomer = jo.getInt("TransactionID");

					if (createdcustomer > 0) {

						// log the new customer in
						QueryResult thiscustomer = conn.query("select * from `customers` where `ID`='" + createdcustomer + "'");

						thiscustomer.next();
						u.setValue("s_customer_id", thiscustomer.getTextByName("ID"));
						u.setValue("s_customer_rs", thiscustomer.getRowAsString());
						u.setValue("s_customer_info_valid", ApplicationHelper.nowSeconds() + "");
						thiscustomer.close();
					}
				}

			}

			String ordernote = ApplicationHelper.getTextParam(request, "Order_Notes");

			// get cart details
			String items1 = u.getValue("s_cart_items");
			String qtys1 = u.getValue("s_cart_qtys");
			double amt = 0; // cart total

			Map<String, String> fieldlis = new HashMap<String, String>();
			fieldlis.put("LocationID", u.getLocationId() + "");
			fieldlis.put("WareHouseEnabled", "1");
			fieldlis.put("Status", "1");

			if (items1 != null && !items1.isEmpty()) {
				String[] itemarray = items1.split(",");
				String[] qtyarray = qtys1.split(",");
				for (i = 0; i < itemarray.length; i++) {
					items = null;
					// items prefixed with "p" are looked up by PID, others by ID
					if (itemarray[i].substring(0, 1).equals("p")) {
						fieldlis.put("PID", itemarray[i].substring(1));
						items = conn.query(" SELECT " + SqlBuilder.storefrontProductQuery(fieldlis));
					} else {
						fieldlis.put("ID", itemarray[i].substring(1));
						items = conn.query(" SELECT " + SqlBuilder.storefrontStockQuery(fieldlis));
					}

					// An entry with no matching row adds no line and nothing to the total; found
					// lines use the same eight-field block format as createInvoiceFromQuotation,
					// with an empty note.
					if (items.next()) {
						amt += items.getDouble("SellingPriceGlobal") * (ApplicationHelper.parseIntSafe(qtyarray[i]));
						productstring += "\n";
						productstring += items.getString("Type") + "\n";
						productstring += items.getString("ID") + "\n";
						productstring += qtyarray[i] + "\n";
						productstring += items.getString("SellingPriceGlobal") + "\n";
						productstring += items.getString("Taxable") + "\n";
						productstring += items.getString("SellingPriceGlobal") + "\n";
						productstring += "0" + "\n";
						productstring += "" + "_"; // Note field is blank
					}

					items.close();

				}
			}

			double discountamount = 0;
			String discount = u.getValue("s_cart_discount");
			// apply the discount voucher when the minimum amount is reached
			if (!discount.isEmpty() && amt >= u.getIntAttr("s_cart_discount_mm")) {
				// The voucher applies only once amt reaches s_cart_discount_mm. A value ending in
				// % is a percentage of the cart total: if it parses to 10 and amt is 2000, the
				// discount is 200. Any other value is a fixed amount.
				if (discount.endsWith("%")) {
					discountamount = ((double) (ApplicationHelper.parseIntSafe(discount)) / 100.0) * amt;
				} else {
					discountamount = ApplicationHelper.parseIntSafe(discount);
				}

			}

			String shippingnote = "";
			double shipping_cost = 0;
			int shipping_id = ApplicationHelper.getIntParam(request, "shipping_location");
			// A chosen shipping location adds one line: kind 0, id 0, qty 1, the cost as both
			// prices, not taxable, and a SHIPPING note with the location name; i grows by one so
			// Items includes it.
			if (shipping_id > 0) {
				// add one more item for shipping cost
				QueryResult shippingdetail = conn.query("SELECT * FROM `shipping_locations_cost` where `Status`=1 and `LocationID`=" + u.getValue("s_configid") + " and `SN`=" + shipping_id);
				String shippinglocationname = "";
				if (shippingdetail.next()) {
					shipping_cost = shippingdetail.getDouble("Cost");
					shippinglocationname = shippingdetail.getString("Name");
					i++;
					productstring += "\n";
					productstring += "0" + "\n";
					productstring += "0" + "\n";
					productstring += "1" + "\n";
					productstring += shipping_cost + "" + "\n";
					productstring += 0 + "\n";
					productstring += shipping_cost + "" + "\n";
					productstring += 0 + "\n";
					productstring += "SHIPPING: " + shippinglocationname + "_";
				}
				shippingdetail.close();
			}

			// Goods 2000, shipping 500 and a 10% voucher (200) give tota 2500 and amt 2300, the
			// amount charged and stored in online_payments.
			double tota = amt + shipping_cost; // without discount
			amt = amt + shipping_cost - discountamount; // amt to pay

			TreeMap<String, String[]> otherparams = new TreeMap<String, String[]>();
			otherparams.put("CurrencyName", new String[] { u.getCurrencyName() });

			// customertype and CustomerID mark a known or newly created customer; the NewCustomer
			// fields always carry the form's details.
			otherparams.put("customertype", new String[] { (createdcustomer > 0) ? "1" : "0" });
			otherparams.put("CustomerID", new String[] { createdcustomer + "" });
			otherparams.put("NewCustomerName", new String[] { firstName + " " + lastname });
			otherparams.put("NewCustomerAddress", new String[] { address + " " + state_region + " " + country });
			otherparams.put("NewCustomerMobile", new String[] { mobile + "" });
			otherparams.put("NewCustomerEmail", new String[] { email });

			// VAT is fixed at 0 and treated as included, so Total equals tota and the voucher is
			// sent separately as Discount.
			int vatinclusive = 1;
			String vatrate = "0";
			double vat = 0;
			double discount1 = 0;
			double basictotal = tota + discount1;
			if (vatinclusive == 1) {
				// vat is already added in total
				basictotal = tota + vat + discount1;
			}

			otherparams.put("Total", new String[] { basictotal + "" });
			otherparams.put("VatInclusive", new String[] { vatinclusive + "" });
			otherparams.put("VatRate", new String[] { vatrate });
			otherparams.put("Vat", new String[] { "0" });
			otherparams.put("Discount", new String[] { discountamount + "" });
			otherparams.put("Notes", new String[] { ordernote });

			otherparams.put("Items", new String[] { i + "" });
			otherparams.put("ItemsData", new String[] { ApplicationHelper.trimChar(productstring, '\n') });
			otherparams.put("rpMode", new String[] { "4" });

			// Invoke proforma write servlet
			BufferedResponse res = new BufferedResponse(response);
			this.invokeServlet(new InternalRequest(request, otherparams), res, conn, u, "/Sales_PInvoiceWrite.jsp", InvoicePWriteServlet.class);
			u.commitChanges();
			u.reloadCompany();
			u.clearTransientState();
			boolean invoiceok = false;
			int invoiceno = 0;
			JSONObject jo = new JSONObject(res.getContent());
			if (jo != null && jo.has("TransactionID")) {
				if (jo.getInt("TransactionID") > 0) {
					invoiceok = true;
					invoiceno = jo.getInt("TransactionID");
				}
			}
			if (!invoiceok) {
				// not saved as invoice
				throw new Exception("Could not create order :" + jo.getString("error"));
			}

			// The cart is emptied only after the proforma is saved; an earlier failure keeps it
			// for another attempt.
			u.removeValue("s_cart_items");
			u.removeValue("s_cart_qtys");
			u.removeValue("s_cart_amount");
			u.removeValue("s_cart_count");

			int poption = ApplicationHelper.getIntParam(request, "poption");

			String currencyname = u.getCurrencyName();

			// QuotationID links the payment row to the proforma; Amount is the discounted total
			// and gw_no the chosen gateway, both read later by showPaymentResult.
			conn.update("insert into `online_payments` set `SN`=null, `LocationID`='" + u.getLocationId() + "'" + ", `CustomerID`='" + createdcustomer + "'" + ", `QuotationID`='" + invoiceno + "'"
					+ ", `Desc`='Site Order No:" + invoiceno + "'" + ", `datetime`=NOW()" + ", `datetime_`=NOW()" + ", `ip`='" + request.getRemoteAddr() + "'" + ", `Amount`='" + amt + "'" + ", `Currency`='"
					+ currencyname + "'" + ", `gw_no`='" + poption + "'");

			// The new row's SN is the order number used in the callback URL and in the reference
			// SO_ followed by that number.
			int thesn = conn.getLastInsertId();
			QueryResult gatewaysettings = conn.query("SELECT * from `payment_gateways` where `Status`=1 and `Gw_No`=" + (poption));
			gatewaysettings.next();

			String nextpage = "";
			String sitebase = request.getAttribute("__sitebase").toString();
			String defaultrefnum = "SO_" + (thesn);
			// The gateway sends the visitor back to the pay_finished mode with this orderid.
			String callback = sitebase + "pay_finished" + "?orderid=" + thesn;
			switch (poption) {

			case 3: // paystack
				String payload = "";
				payload = "{";
				payload += "\"currency\":\"" + currencyname + "\",";
				// amt is multiplied by 100 for this gateway, so 2300.0 is sent as 230000.0;
				// showPaymentResult divides the verified amount by the same factor.
				payload += "\"amount\":\"" + (amt * 100) + "\",";
				payload += "\"email\":\"" + email + "\",";
				payload += "\"callback_url\":\"" + callback + "\",";
				payload += "\"reference\":\"" + defaultrefnum + "\"";
				payload += "}";

				JSONObject rvresponse = null;
				// Transport or parse errors are printed and leave rvresponse null, which becomes a
				// ValidationException below.
				try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
					HttpPost httpPost = new HttpPost(gatewayBase(u, "PaystackAPIURL", "https://api.paystack.co") + "/transaction/initialize");

					httpPost.setHeader("Authorization", "Bearer " + gatewaysettings.getString("SKey"));
					httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
					httpPost.setHeader("Accept", "application/json");
					httpPost.setEntity(new StringEntity(new JSONObject(payload).toString(), ContentType.APPLICATION_JSON));
					CloseableHttpResponse response1 = httpClient.execute(httpPost);
					response1.getStatusLine();
					String resbody = EntityUtils.toString(response1.getEntity(), StandardCharsets.UTF_8);
					response1.close();
					if (resbody != null && !resbody.isEmpty()) {
						rvresponse = new JSONObject(resbody);
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}

				if (rvresponse == null) {
					throw new ValidationException("Could not parse json input from gateway");
				} else {
					// A false status carries the gateway's message to the checkout error.
					if (!rvresponse.getBoolean("status")) {
						throw new Exception(rvresponse.getString("message"));
					}
				}
				nextpage = rvresponse.getJSONObject("data").getString("authorization_url");
				// A 302 to the authorization_url sends the visitor to the hosted payment page.
				response.setHeader("Location", nextpage);
				response.setStatus(302);
				ApplicationHelper.abortRequest();
				break;

			case 4: // flutterwave
				payload = "{";
				payload += "\"currency\":\"" + currencyname + "\",";
				// This gateway takes the amount unscaled and the public key in the body; the
				// hosted page link comes back in data.link.
				payload += "\"amount\":\"" + amt + "\",";
				payload += "\"customer_email\":\"" + email + "\",";
				payload += "\"redirect_url\":\"" + callback + "\",";
				payload += "\"txref\":\"" + defaultrefnum + "\",";
				payload += "\"PBFPubKey\":\"" + gatewaysettings.getString("PKey") + "\",";
				payload += "\"payment_plan\":\"\"";
				payload += "}";

				JSONObject rvresponse2 = new JSONObject(ApplicationHelper.httpPost(gatewayBase(u, "RaveAPIURL", "https://api.ravepay.co") + "/flwv3-pug/getpaidx/api/v2/hosted/pay", "application/json; charset=UTF-8", "", new JSONObject(payload)
						.toString(), null, false, false));

				if (rvresponse2 == null) {
					throw new ValidationException("Could not parse json input from gateway");
				} else {
					// Only a data.link in the reply counts as success; otherwise the API's message
					// is shown on checkout.
					if (rvresponse2.has("data") && rvresponse2.getJSONObject("data").has("link")) {
						nextpage = rvresponse2.getJSONObject("data").getString("link");
						response.setHeader("Location", nextpage);
						response.setStatus(302);
						ApplicationHelper.abortRequest();
					} else {
						throw new Exception("API returned error: " + rvresponse2.getString("message"));
					}

				}

				break;

			case 5:
				break;

			// Other gateways, such as pay on delivery or bank transfer, need no redirect: the
			// order number is put on the request as orderid and the result page is shown now.
			default:
				request.setAttribute("orderid", thesn);

				showPaymentResult(request, response, conn, u);
				break;
			}
			gatewaysettings.close();

		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			u.setErrorMessage(ex.getMessage());
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/checkout.jsp");
		}

	}

	/**
	 * Shows and, when possible, settles an order's payment; orderid is the online_payments SN. A
	 * row already at Status 2 is only reported. Otherwise, in a transaction, the gateway verifies
	 * the payment or the offline status is read; a verified payment gets Status 2 and an invoice
	 * from its proforma, and commit keeps both or rollback drops both. The log HTML and proforma
	 * id go to thankyou.jsp.
	 */
	private void showPaymentResult(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		StringBuilder log = new StringBuilder();
		int onlinepaymentid = ApplicationHelper.getIntValue(request, "orderid");
		int invoiceid = 0;
		if (onlinepaymentid > 0) {

			boolean processinvoice = false;
			boolean invoicefoound = false;
			// A cached row is used so the updateString and updateInt calls below keep it current
			// for the summary table without a second query.
			CachedResultSet rw = conn.queryCached("select * from `online_payments` where `SN`='" + onlinepaymentid + "'");
			rw.next();
			invoiceid = rw.getInt("QuotationID");
			int gwno = rw.getInt("gw_no");
			// Status 2 means paid and already used, so there is no gateway call and no second
			// invoice.
			if (rw.getInt("Status") == 2) {
				// valid payment
				processinvoice = true;
				invoicefoound = true;
				ApplicationHelper.appendMessage(log, "<b>Payment was successful! </b><br/>");

			} else {
				QueryResult gatewaysettings = conn.query("select * from `payment_gateways` where `Gw_No`='" + (gwno) + "'");
				gatewaysettings.next();
				try {
					conn.beginTransaction(); // the payment is marked used only together with its invoice (the invoice writer commits both)

					String payload = "";
					JSONObject jo;
					String refno;

					switch (gwno) {
					case 3:// paystack
						// Without a reference from the gateway, the one placeOrder sent, SO_ plus
						// the order number, is verified.
						refno = ApplicationHelper.getOptionalParam(request, "reference"); // passed back by the gateway in the url
						if (ApplicationHelper.isBlank(refno)) {
							refno = "SO_" + onlinepaymentid;
						}
						if (ApplicationHelper.hasText(refno)) {
							String resbody;
							try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
								HttpGet httpGet = new HttpGet(gatewayBase(u, "PaystackAPIURL", "https://api.paystack.co") + "/transaction/verify/" + refno);
								httpGet.setHeader("Authorization", "Bearer " + gatewaysettings.getString("SKey"));
								httpGet.setHeader("Content-Type", "application/json; charset=UTF-8");
								httpGet.setHeader("Accept", "application/json");
								CloseableHttpResponse response1 = httpClient.execute(httpGet);
								response1.getStatusLine();
								resbody = EntityUtils.toString(response1.getEntity(), StandardCharsets.UTF_8);
								response1.close();
							}
							jo = null;
							if (resbody != null && !resbody.isEmpty()) {
								jo = new JSONObject(resbody);
							}

							if (jo != null) {
								if (jo.getBoolean("status")) {

									boolean responsevalid = false;

									// valid response
									String refno2 = refno;
									int duplicateentry = 0;
									// The reference must name this same order: SO_15 splits into
									// SO and 15, a bare 15 stays one part, and either way 15 must
									// equal orderid, otherwise a ValidationException rolls
									// everything back.
									String[] refsp = ApplicationHelper.splitString("_", refno2);
									int url_invid;
									if (ApplicationHelper.countElements(refsp) > 1) {
										url_invid = ApplicationHelper.parseIntSafe(refsp[1]); // if there is SO_ at the begining
									} else {
										url_invid = ApplicationHelper.parseIntSafe(refsp[0]); // only the order number
									}

									if (url_invid == onlinepaymentid) {
										responsevalid = true;
									}

									if (!responsevalid) {
										throw new ValidationException("Order reference number is conflicting");
									}
									// The verified amount is divided by 100, the factor placeOrder
									// used: 230000 becomes 2300 by integer division and is
									// compared with the stored Amount read as an int.
									int amountpaidverify = jo.getJSONObject("data").getInt("amount") / 100;

									// store the gateway reference in the txid field
									conn.update("update `online_payments` set `gw_txid`='" + ApplicationHelper.escapeSql(jo.getJSONObject("data").getString("reference")) + "'" + ",`gw_status`='"
											+ ApplicationHelper.escapeSql(jo.getJSONObject("data").getString("status")) + "'" + ",`gw_message`='"
											+ ApplicationHelper.escapeSql(jo.getJSONObject("data").getString("gateway_response")) + "'" + " where `SN`='" + (onlinepaymentid) + "'");
									rw.updateString("gw_txid", jo.getJSONObject("data").getString("reference"));
									rw.updateString("gw_status", jo.getJSONObject("data").getString("status"));
									rw.updateString("gw_message", jo.getJSONObject("data").getString("gateway_response"));

									// The payment is settled only when status is success and both
									// amount and currency match the stored row; otherwise the log
									// explains and Status stays as it was.
									if (ApplicationHelper.sameText("success", jo.getJSONObject("data").getString("status"))) {
										// Also check amount paid
										if (rw.getInt("Amount") == amountpaidverify && ApplicationHelper.sameText(rw.getString("Currency"), jo.getJSONObject("data").getString("currency"))) {

											// valid order
											conn.update("update `online_payments` set  `Status`=2 where `SN`='" + (onlinepaymentid) + "'");
											rw.updateInt("Status", 2);
											processinvoice = true;

											ApplicationHelper.appendMessage(log, "<b>Payment was successful! </b>");

										} else {
											ApplicationHelper.appendMessage(log,
													"<b>Amount Paid is different!</b><br/><br/>" + jo.getJSONObject("data").getString("gateway_response"));
										}
									} else {
										ApplicationHelper.appendMessage(log,
												"<b>Payment not yet complete!</b><br/><br/>" + jo.getJSONObject("data").getString("gateway_response"));
									}

								} else { // status false
									ApplicationHelper.appendMessage(log, jo.getString("message"));
								}

							} else {
								throw new IOException("Could not parse json input from gateway");
							}
						} else {
							ApplicationHelper.appendMessage(log, "<b>Reference Number not given!</b><br/>");
						}
						break;
					case 4: // flutterwave
						// Reference lookup order: txref, then reference, then the SO_ reference
						// placeOrder created.
						refno = ApplicationHelper.getOptionalParam(request, "txref"); // passed back by the gateway
						if (ApplicationHelper.isBlank(refno)) {
							refno = ApplicationHelper.getOptionalParam(request, "reference");
						}
						if (ApplicationHelper.isBlank(refno)) {
							refno = "SO_" + onlinepaymentid;
						}
						if (ApplicationHelper.hasText(refno)) {
							payload = "";
							payload = "{";
							payload += "\"SECKEY\":\"" + gatewaysettings.getString("SKey") + "\",";
							payload += "\"txref\":\"" + refno + "\"";
							payload += "}";

							jo = new JSONObject(ApplicationHelper.httpPost(gatewayBase(u, "RaveAPIURL", "https://api.ravepay.co") + "/flwv3-pug/getpaidx/api/v2/verify", "application/json; charset=UTF-8", null, new JSONObject(payload).toString(), null,
									false, true));

							if (jo != null) {
								// Any status other than error counts as a usable reply.
								if (!jo.getString("status").equalsIgnoreCase("error")) {

									boolean responsevalid = false;

									// valid response
									String refno2 = refno;
									int duplicateentry = 0;
									int url_invid;
									String[] refsp = ApplicationHelper.splitString("_", refno2);
									if (ApplicationHelper.countElements(refsp) > 1) {
										url_invid = ApplicationHelper.parseIntSafe(refsp[1]); // if there is SO_ at the begining
									} else {
										url_invid = ApplicationHelper.parseIntSafe(refsp[0]); // only the order number
									}

									if (url_invid == onlinepaymentid) {
										responsevalid = true;
									}

									if (!responsevalid) {
										throw new ValidationException("Order reference number is conflicting");
									}
									int amountpaidverify = jo.getJSONObject("data").getInt("amount");

									// store the gateway reference in the txid field
									conn.update("update `online_payments` set `gw_txid`='" + ApplicationHelper.escapeSql(jo.getJSONObject("data").getString("flwref")) + "'" + ",`gw_status`='"
											+ ApplicationHelper.escapeSql(jo.getJSONObject("data").getString("status")) + "'" + ",`gw_message`='"
											+ ApplicationHelper.escapeSql(jo.getJSONObject("data").getString("chargecode") + "-" + jo.getJSONObject("data").getString("chargemessage")) + "'" + " where `SN`='"
											+ (onlinepaymentid) + "'");
									rw.updateString("gw_txid", jo.getJSONObject("data").getString("flwref"));
									rw.updateString("gw_status", jo.getJSONObject("data").getString("status"));
									rw.updateString("gw_message", jo.getJSONObject("data").getString("chargecode") + "-" + jo.getJSONObject("data").getString("chargemessage"));
									// do some verification and present result or proceed further
									if (ApplicationHelper.sameText("successful", jo.getJSONObject("data").getString("status"))
											&& ("00".equals(jo.getJSONObject("data").getString("chargecode")) || "0".equals(jo.getJSONObject("data").getString("chargecode")))) {
										// Also check amount paid
										if (rw.getInt("Amount") == amountpaidverify && ApplicationHelper.sameText(rw.getString("Currency"), jo.getJSONObject("data").getString("currency"))) {

											// valid order
											conn.update("update `online_payments` set  `Status`=2 where `SN`='" + (onlinepaymentid) + "'");
											rw.updateInt("Status", 2);
											processinvoice = true;
											ApplicationHelper.appendMessage(log, "<b>Payment was successful! </b>");
										} else {
											ApplicationHelper.appendMessage(log,
													"<b>Amount Paid is different!</b><br/><br/>" + jo.getJSONObject("data").getString("chargecode") + "-" + jo.getJSONObject("data").getString("chargemessage"));
										}
									} else {
										ApplicationHelper.appendMessage(log,
												"<b>Payment not yet complete!</b><br/><br/>" + jo.getJSONObject("data").getString("chargecode") + "-" + jo.getJSONObject("data").getString("chargemessage"));
									}

								} else { // status false
									ApplicationHelper.appendMessage(log, jo.getString("message"));
								}

							} else {
								throw new IOException("Could not parse json input from gateway");
							}
						} else {
							ApplicationHelper.appendMessage(log, "<b>Reference Number not given!</b><br/>");
						}
						break;

					default:
						// offline payment such as bank transfer
						switch (rw.getInt("Status")) { // 0 Pending 1 Succesful 2 Successful&Used
						// Status 0: the gateway's Instruction text is shown, or its Desc when
						// Instruction is empty.
						case 0:
							ApplicationHelper.appendMessage(log, "" + ((gatewaysettings.getString("Instruction").isEmpty()) ? gatewaysettings.getString("Desc") : gatewaysettings.getString("Instruction")));
							break;
						// Status 1 was set elsewhere; the payment is marked used (2) and invoiced
						// now.
						case 1:
							processinvoice = true;
							ApplicationHelper.appendMessage(log, "<b>Payment was successful! </b><br/>");
							conn.update("update `online_payments` set  `Status`=2 where `SN`='" + (onlinepaymentid) + "'");
							rw.updateInt("Status", 2);
							break;
						default:
							ApplicationHelper.appendMessage(log, "<b>Payment not yet complete!</b><br/>");
							break;
						}

					}

					// invoicefoound is set only in the earlier Status 2 branch, so here
					// processinvoice alone decides.
					if (processinvoice && !invoicefoound) {
						// create invoice for this quotation
						createInvoiceFromQuotation(request, response, conn, u, rw);
					}
					// Commit keeps the status change and the invoice together; any exception,
					// including a failed invoice write, rolls both back and shows its message.
					conn.commit();
				} catch (Exception ex) {
					conn.rollback();
					ApplicationHelper.appendMessage(log, "<b>" + ex.getMessage() + "</b><br/>");
					ex.printStackTrace(System.out);
				}
				gatewaysettings.close();

			}

			// The table reads the cached row, which holds the gateway values set above even after
			// a rollback.
			ApplicationHelper.appendMessage(log, "<hr/><table class='table'><tr><td>Payment Order No:</td><td>" + onlinepaymentid + "</td></tr>" + "<tr><td>Payment Status:</td><td>" + rw.getString("gw_status")
					+ "</td></tr>" + "<tr><td>Payment Ref Number:</td><td>" + rw.getString("gw_txid") + "</td></tr>" + "<tr><td>Amount:</td><td>" + rw.getString("Currency") + rw.getString("Amount") + "</td></tr>"
					+ "<tr><td>Description:</td><td>" + rw.getString("Desc") + "</td></tr>" + "</table>");

			rw.close(); // free cached resource
		}

		// QuotationID is the proforma number, or 0 when no orderid was given.
		request.setAttribute("QuotationID", invoiceid);
		request.setAttribute("pagecontent", log);
		ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/thankyou.jsp");
	}

	/**
	 * Logs a customer in by Email or MobileNumber, both compared with the email field, plus the
	 * double sha1 password check in SQL. The first match sets the session keys
	 * checkCustomerSession reads and starts the activity stamp. The visitor goes to checkout when
	 * the cart has items, else to the cart; errors return to login.jsp with a message.
	 */
	private void login(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession u) {
		try {

			String email = ApplicationHelper.getRawParam(request, "email");
			String password = ApplicationHelper.getRawParam(request, "password");

			if (email.isEmpty()) {
				throw new Exception("Email  not given");
			}
			if (password.isEmpty()) {
				throw new Exception("password  not given");
			}
			QueryResult getcustomer = conn.query("select * from `customers` where (`Email`='" + ApplicationHelper.escapeSql(email) + "' OR `MobileNumber`='" + ApplicationHelper.escapeSql(email)
					+ "') and `Password`=sha1(sha1('" + ApplicationHelper.escapeSql(password) + "'))");
			if (!getcustomer.next()) {
				throw new Exception("Either email or password is invalid");
			}

			u.setValue("s_customer_id", getcustomer.getTextByName("ID"));
			u.setValue("s_customer_rs", getcustomer.getRowAsString());
			getcustomer.close();
			u.setValue("s_customer_info_valid", ApplicationHelper.nowSeconds() + "");

			if (ApplicationHelper.hasText(u.getValue("s_cart_items"))) {
				// Ready for checkout
				ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/checkout.jsp");
			} else {
				// Go back to cart
				ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/cart.jsp");
			}
		} catch (Exception ex) {
			u.setErrorMessage(ex.getMessage());
			ApplicationHelper.forwardPage(request, response, "WEB-INF/store/t" + u.getValue("s_Template") + "/login.jsp");
		}
	}

	/** a card gateway's base address: the setting of that name (PaystackAPIURL, RaveAPIURL), else the gateway's own */
	private static String gatewayBase(UserSession u, String setting, String address) {
		return ApplicationHelper.hasText(u.getSetting(setting)) ? u.getSetting(setting) : address;
	}

	/**
	 * In mail debug mode the recipient, subject and body are printed to standard output instead of
	 * being sent.
	 */
	private void sendMail(DbConnection conn, UserSession u, String to, String subject, String body) {

		if (ApplicationHelper.mailDebug) {
			System.out.println("Mail TO:" + to);
			System.out.println("Subject:" + subject);
			System.out.println(body);
		} else {
			ApplicationHelper.sendEmail(conn, u, 0, to, subject, body, null, false, false, null);
		}
	}

	/**
	 * Sneaky throw: T is inferred as RuntimeException where it is called, and type erasure leaves
	 * the cast unchecked, so any Throwable, checked or not, leaves unwrapped; the RuntimeException
	 * return type lets callers write throw rethrow(t).
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t; // rely on vacuous cast
	}
}
