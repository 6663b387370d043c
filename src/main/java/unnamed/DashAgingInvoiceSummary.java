/*
 * Builds a dashboard panel by running InvoiceAgingSummaryServlet into a buffer and sending its
 * captured HTML as this response. The access checks run first, and the headers and output are
 * written only after the inner servlet has finished.
 */
package unnamed;

import lombok.SneakyThrows;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * defines servlet Dash_AgingInvoiceSummary
 *
 */
@WebServlet(name = "Dash_AgingInvoiceSummary", urlPatterns = {"/Dash_AgingInvoiceSummary", "/Dash_AgingInvoiceSummary.jsp"})
public class DashAgingInvoiceSummary extends ApplicationServlet {

 @Override
 @SneakyThrows
 public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession user) {

  ApplicationHelper.checkAccess(request, response, user, db, 2);
  ApplicationHelper.checkModulePrivilege(request, user, db, "13", false, false);
  StringBuilder sb = new StringBuilder();

  // These attributes are set on the shared request before the inner servlet runs, so that servlet
  // can read them.
  request.setAttribute("rpMode", "1");
  request.setAttribute("_noUI", "1");
  // The wrapper collects the inner servlet's output so it can be copied into sb instead of going
  // straight to the client.
  BufferedResponse br = new BufferedResponse(response);

  invokeServlet(request, br, db, user, "/Sales_InvoiceAgingSummary.jsp", InvoiceAgingSummaryServlet.class
          );
  ApplicationHelper.appendHtml(sb, br.getContent());

  ApplicationHelper.setHtmlHeaders(response);
  if (user.cacheEnabled) {
   ApplicationHelper.setCache5Minutes(response);
  }
  ApplicationHelper.flushOutput(response.getWriter(), sb);
 }

 @Override
 public String getServletInfo() {
  return "Dash_AgingInvoiceSummary";
 }
 }
