/*
 * Builds one HTML fragment holding ten removable report panels. Each panel is an empty div plus a
 * script that, once the document is ready, hands a view servlet's URL and that div's id to
 * pU.geturl. The start date, stop date, user and location filters from the request are URL-encoded
 * once into a shared query suffix. Every panel URL ends with that suffix, so all panels get the
 * same filters. A trailing hover script reveals each panel's hidden control bar, whose cross
 * removes that panel. The fragment goes straight to the response writer rather than through
 * writePage, and DailyFinancialSummaryReport posts to this servlet and places the reply in its
 * details holder.
 */
package unnamed;

import java.net.URLEncoder;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import lombok.SneakyThrows;

@WebServlet(urlPatterns = {"/Reports_DailyFsummaryDetails", "/Reports_DailyFsummaryDetails.jsp"},
        name = "Reports_DailyFsummaryDetails")
public class DailyFinancialSummaryDetailsReport extends ApplicationServlet {
    /**
     * Renders the page
     */
    @SneakyThrows
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection dbConnection, UserSession userSession) {

        // Initialisation and the access check for the codes "51,52" both run before any parameter
        // is read or any output is built.
        ApplicationHelper.initRequest(request, response, userSession, dbConnection);
        ApplicationHelper.checkAccess(request, userSession, dbConnection, "51,52", false);

        // The page id prefixes every panel's target div id, and the ten suffixes differ, so each
        // loader script targets only its own div within this fragment.
        String id = ApplicationHelper.createPageId(request);
        StringBuilder sb = new StringBuilder();

        // Each filter falls back to an empty string when its raw parameter is not set, and the
        // cleaned value is the one kept. An empty value later leaves its key out of the query
        // suffix entirely.
        String sDate = ApplicationHelper.isSet(ApplicationHelper.getParameter(request,
                "startDate")) ? ApplicationHelper.getCleanParameter(request,
                "startDate") : "";
        String edate = ApplicationHelper.isSet(ApplicationHelper.getParameter(request,
                "stopDate")) ? ApplicationHelper.getCleanParameter(request,
                "stopDate") : "";

        String UserID = (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "UserID")) ? ApplicationHelper.getCleanParameter(request, "UserID") : "");
        String lid = (ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "LocationID")) ? ApplicationHelper.getCleanParameter(request, "LocationID") : "");

        // u collects the filters as a query suffix starting with '&', because every panel URL
        // below already has a '?' and its own fixed parameters. For example, UserID 7 and
        // LocationID 3 with no dates give "&UserID=7&LocationID=3". With no filters, u stays empty
        // and each view gets only its fixed parameters.
        String u = "";

        if (ApplicationHelper.hasText(sDate)) {
            // URLEncoder.encode declares a checked UnsupportedEncodingException, which
            // @SneakyThrows lets this method throw without a throws clause. Encoding stops
            // characters such as '&' inside a value from splitting the query, and a space becomes
            // '+'.
            u += "&startDate=" + URLEncoder.encode(sDate, "UTF-8");
        }

        if (ApplicationHelper.hasText(edate)) {
            u += "&stopDate=" + URLEncoder.encode(edate, "UTF-8");
        }

        if (ApplicationHelper.hasText(UserID)) {
            u += "&UserID=" + URLEncoder.encode(UserID, "UTF-8");
        }

        if (ApplicationHelper.hasText(lid)) {
            u += "&LocationID=" + URLEncoder.encode(lid, "UTF-8");
        }

        // INVOICES
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        // Each panel repeats one shape: an outer reportcenterobject div, opened just above with a
        // hidden control bar whose cross removes that outer div, then a heading, an empty target
        // div with its loader script, and a closing div. This heading takes the session's proforma
        // invoice label and adds an 's' for the plural.
        ApplicationHelper.append(sb, "\t\t\t  <h3 class='pagetitle'>" + userSession.getProformaInvoiceLabel() + "s</h3>");
        // The loader passes the view URL (fixed parameters first, then u) and this panel's div id
        // to pU.geturl. Every panel sends rpMode=1 and RowLimit=-1 alike.
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_quot'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'Sales_PInvoiceView.jsp?rpMode=1&RowLimit=-1" + u + "'" + ",'" +
                id +
                "datadiv_quot'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        // Same shape as the panel above, with the session's invoice label and Sales_InvoiceView.
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        ApplicationHelper.append(sb, "\t\t\t  <h3 class='pagetitle'>" + userSession.getInvoiceLabel() + "s</h3>");
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_invo'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'Sales_InvoiceView.jsp?rpMode=1&RowLimit=-1" + u + "'" + ",'" +
                id +
                "datadiv_invo'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        // RECEIPTS
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        // The two receipt panels call the same Sales_ReceiptView and differ only in PaymentMode: 0
        // under the cash-received heading, 1 under paid-to-bank.
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>Receipts(Cash Received)</h3>");
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_recpt'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" +
                "'Sales_ReceiptView.jsp?rpMode=1&RowLimit=-1&PaymentMode=0" + u + "'" + ",'" + id + "datadiv_recpt'" + ");" +
                "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");
        // RECEIPTS TO BANKS
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>Receipts(Paid To Bank)</h3>");
        // The trailing '1' on this div id keeps it apart from the cash panel's datadiv_recpt
        // target, since both panels load the same view.
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_recpt1'></div>" +
                "<script> " +
                "$(document).ready(function(){" + "pU.geturl(" + "'Sales_ReceiptView.jsp?rpMode=1&RowLimit=-1&PaymentMode=1" +
                u + "'" +
                ",'" + id + "datadiv_recpt1'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        // JOURNALS
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        // Credit and debit journal panels share Sales_JournalView. Type=1 sits under the
        // translated 'Credit' heading and Type=0 under 'Debit', and their targets end in jour and
        // jour0.
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>" + ApplicationHelper.translate(userSession, "Credit") + " "
                + userSession.getJournalLabel() + "s</h3>");
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_jour'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'Sales_JournalView.jsp?rpMode=1&RowLimit=-1&Type=1" +
                u +
                "'" + ",'" + id + "datadiv_jour'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>" + ApplicationHelper.translate(userSession, "Debit") + " "
                + userSession.getJournalLabel() + "s</h3>");
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_jour0'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'Sales_JournalView.jsp?rpMode=1&RowLimit=-1&Type=0" +
                u +
                "'" + ",'" + id + "datadiv_jour0'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        // EXPENSES
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>" + ApplicationHelper.translate(userSession, "Expenses")
                + "</h3>");
        // Expenses and bank lodgements come from Fin_ views rather than Sales_ views but take the
        // same suffix u.
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_exp'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'Fin_ExpenseView.jsp?rpMode=1&RowLimit=-1" + u + "'"
                + ",'" + id + "datadiv_exp'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        // BANK LODGEMENTS
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>" + ApplicationHelper.translate(userSession, "Bank Lodgement")
                + "</h3>");
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_bankc'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'Fin_BankedCashView.jsp?rpMode=1&RowLimit=-1" + u + "'"
                + ",'" + id + "datadiv_bankc'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        // PAYMENT VOUCHERS
        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        // Both payment voucher panels use PVoucher_View and pass the mode as PMode, not
        // PaymentMode as the receipt panels do: 0 under the cash heading and 1 under the bank
        // heading.
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>Payment Voucher(Cash)</h3>");
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_pvc'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'PVoucher_View.jsp?rpMode=1&RowLimit=-1&PMode=0" + u +
                "'" +
                ",'" + id + "datadiv_pvc'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        ApplicationHelper.append(sb, "<div class='reportcenterobject dailysummarydetails' style='margin-top:10px;'> <div class='reportcentercontrol' style=' text-align:right;display:none; width:100%; background-color:#ccc;'> <span  title='Remove' class='link' onclick='$(this).parent().parent().remove()'><i class=\"taskicon red fa fa-times \"  /></span></div>");
        ApplicationHelper.append(sb, "\t\t\t   <h3 class='pagetitle'>Payment Voucher(Bank)</h3>");
        ApplicationHelper.append(sb, "<div id='" + id + "datadiv_pvb'></div>" +
                "<script> " + "$(document).ready(function(){" + "pU.geturl(" + "'PVoucher_View.jsp?rpMode=1&RowLimit=-1&PMode=1" + u +
                "'" +
                ",'" + id + "datadiv_pvb'" + ");" + "});" + "</script>");
        ApplicationHelper.append(sb, "</div>");

        // Appended after the last panel so the selector, which runs when the script runs rather
        // than on document ready, finds every panel. Hovering shows the panel's direct child
        // control bar, which starts as display:none, and adds a border; leaving hides the bar and
        // removes the border. The selector matches every element with this class in the document,
        // not only this fragment's panels.
        ApplicationHelper.append(sb, "<script> $('.dailysummarydetails').hover(\n" +
                "function(){\n" +
                "    $('> .reportcentercontrol',this).show();\n" +
                "    $(this).css({'border':'solid 1px #ccc'});\n" +
                "},\n" +
                "function(){\n" +
                "    $('> .reportcentercontrol',this).hide();\n" +
                "    $(this).css({'border':'none'});\n" +
                "}\n" +
                ");</script>");
        // Response preparation and the optional remote-access step both come before the writer is
        // fetched, so whatever they set on the response is in place before any body output.
        ApplicationHelper.prepareResponse(response);

        if (userSession.remoteAccess) {
            ApplicationHelper.enableRemoteAccess(response);
        }
        ApplicationHelper.write(response.getWriter(), sb);

    }

    /**
     * Returns information about the Servlet
     */
    @Override
    public String getServletInfo() {
        // Matches the servlet name given in the @WebServlet annotation.
        return "Reports_DailyFsummaryDetails";
    }
}
