/*
 * Builds the printable HTML page for a sales invoice or a quotation, choosing between them from
 * the type request parameter, and collects it in one StringBuilder that is handed to sendDocument
 * at the end. The server writes the header through writeInvoice, then the item table head, the
 * totals block and the footer, using zero or default values. The real customer fields, totals and
 * item rows are filled in the browser by the emitted putContent script, which writes into the
 * elements by id and removes rows whose value is empty or zero. An exception while building is
 * stored with session.setError, and whatever was appended before it is still sent.
 */
package unnamed;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders the print template for sales invoices and quotations
 *
 * @parameters: ?type=[i for invoice, anything else for quotation]
 */
@WebServlet(name = "Sales_InvoicePrinterTemplate", urlPatterns = {"/Sales_InvoicePrinterTemplate.jsp","/Sales_PInvoicePrinterTemplate.jsp"})
public class InvoicePrinterServlet extends InvoicePrinter {

    /**
     * Renders the page
     *
     * @param request for params
     * @param response for rendering results
     * @param connection to the database
     * @param session the user session
     *
     */

    @Override
    public void renderPage(HttpServletRequest request,
            HttpServletResponse response,
            DbConnection connection,
            UserSession session) {

        // The access check runs before any parameter is read or any output is built.
        ApplicationHelper.checkAccess(request, response, session, connection);

        // type starts as "i", so a request without a type parameter renders an invoice; any other
        // value, for example type=q, makes invoice_type false and renders a quotation.
        String type = "i";
        if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "type"))) {
            type = ApplicationHelper.getParamValue(request, "type");
        }
        boolean invoice_type = false;
        if (ApplicationHelper.isEqual(type, "i")) {
            invoice_type = true;
        }

        String report_id = "";

        long invoice_id_num = 0;
        StringBuilder response_str = new StringBuilder();
        List invoiceItems = null;
        List invoiceTaxes = null;
        PrintOptions printOpt = null;
        String discountpercent = ""; 
        String discountamount= ""; 
        String trackingnumbers= ""; 
        String batchnumbers= ""; 
        String locationname= ""; 
        //defaults
        String invoice_customer_id = session.getDefaultCustomerId();
        String invoice_customer_title = "Mr.";
        String invoice_customer_name = "FirstName LastName";
        String invoice_customer_coyname = "COYNAME HERE";
        String invoice_customer_mobile = "23489084848";
        String invoice_customer_email = "";
        String tender_ = "";
        String invoice_no = "OF_123456790";
        String invoice_type_str = "";
        String invoice_id_str = "";
        String invoice_sales = "";
        double invoice_paid= 0;
        String load_url = "";
        String invoice_location_id = session.getLocationId() + "";

        int num_copies = 0;
        String printcopy  = null;
        String invoice_fromdate  = "";
        String docw  = "";
        String stocklogo = "";
        String document_no = "";

        try {
              // document_no is assigned as the first step inside the try, so the name built after
              // the catch has this value even when a later step throws.
              document_no = "OF_123456";
              String amountinwords ="";
              String amountstring= "";
              String receiptpreset= "";

  // currency index used for the currency name and symbol
  int i= 0;                 
  // Index i (0) picks the currency; the same index is passed to writeInvoice and to every
  // getCurrencySymbol call below, so the code and all the symbols refer to one currency.
  String globalCurrency =  session.getCurrencyCode(i) ; 
  int invoice_currency = 1 ; 
  double globalExchangeRate= 1.0d;
  double grandtotal = 0.0;
  double grosstotal = 0.0;
  double discount_amt = 0.0;
  double invoice_vat_amt = 0.0;
  double paid_amount = 0.0;
  int    decimalplaces =   1;       
String locid =  session.getLocationId() +"";
String user_id = session.getOfficeId() + "";
String funnel_custom1 = "";
String funnel_custom2 = "";
String invoice_type_word = "";

// The uppercase quotation or invoice label is passed to writeInvoice as the document's heading
// word.
invoice_type_word = !invoice_type ?  session.getQuotationLabel().toUpperCase() : session.getInvoiceLabel().toUpperCase();
                                    
// Reads the name, address, phone, email and website of the off_locations row whose ID equals the
// session's office id, for the printed header.
QueryResult location_result =connection
.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + user_id + "'");

// The five getString calls below read the row this single next call moves to.
location_result.next();
String ctrname = location_result.getString("Name"); 
String ctraddr = location_result.getString("Address"); 
String ctrphone = location_result.getString("PhoneNumber");
String ctremail = location_result.getString("OfficeEmail");
String ctrweb = location_result.getString("OfficeWebsite");

// The result is closed once its five values are copied into locals, before the long rendering work
// starts.
location_result.close();

String bankname= session.getBankName();
String bankaccnt= session.getBankAccountNumber();
String bankaccntname= session.getBankAccountName();
String extra_note = "";


String invoice_type_title = (invoice_type ? " Invoice" :"Quotation");

// offlineQrEnabled is set before writeInvoice and writeFooter are called.
offlineQrEnabled = true;

// Width 2 is folded into 0, leaving the layouts 0, 1 and 3. Widths 0 and 3 put the thank-you
// message beside the totals, and width 1 puts it after the amount in words, gives the totals div
// the id invoice_toltals_m and transposes the item table in the script.
int receipt_width = session.getReceiptWidth() ;
if (receipt_width==2) receipt_width =0;

// pageintro is "invoice" for invoices and "invoicep" for quotations; writeInvoice also receives
// the same choice again as a later argument.
String pageintro = "invoice";
if (!invoice_type) pageintro = "invoicep";
writeInvoice(response_str, session, request, connection, pageintro, invoice_type_word,  ctrname, ctrphone, ctraddr, ctremail, ctrweb, invoice_customer_id, invoice_customer_name, invoice_customer_title, invoice_customer_coyname, invoice_customer_mobile, invoice_customer_email, tender_, invoice_no, bankname, bankaccnt, bankaccntname, invoice_paid, locid, globalCurrency, document_no, "", invoice_type_title, receipt_width, i, funnel_custom2, invoiceItems, invoiceTaxes,invoice_type?"invoice":"invoicep",printOpt);


            // writeEmpty is called with the tender and location id straight after the header and
            // before the item area opens.
            writeEmpty(response_str, tender_,  locid);
            
// subcontentdiv wraps the item table and the totals and is closed after the amount-in-words block.
ApplicationHelper.appendHtml(response_str, "<div id=\"subcontentdiv\">");

     int p = 1;
     
    
// When this setting is 1, the page gets links that call printPitems and printSitems. The script
// also puts a checkbox in each row, which toggles hideonprint on that row; rows are classed
// pitemrow when obj.type is '1' and sitemrow otherwise.
if (session.getIntSetting("AllowPrintInvoiceItemsOnPrintPage") == 1) {
ApplicationHelper.appendHtml(response_str,
"<p class=\"hideonprint left\" style='margin:0;'> <br/><a class=\"hideonprint\" onclick=\"printPitems()\" >Print "
+ session.getItemLabel() + " Items</a>"
+ "<br/><a class=\"hideonprint\" onclick=\"printSitems()\" >Print "
+ session.getServiceLabel() + " Items</a>" + "</p>");
}

// The header columns must match the row template in putContent. The three discount columns are
// gated on ShowItemDiscountsOnPrintout in both places, and the first column is titled S/N only for
// width 0.
ApplicationHelper.appendHtml(response_str, new StringBuilder()
.append("    \n    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\"/>")
.append("    <table   id=\"SalesItems\"  class=\"bold3 \" >     "
+ "  \t<thead><tr><th class=\"left3\" >" + (receipt_width==0?"S/N":"#") + "</th>" + "<th>"
+ ApplicationHelper.translate(session, "Description") + "</th>"
+ "<th class=\"hideonprint hide warehousedist\" >" + session.getWarehouseLabel() + "</th>" + "<th>"
+ ApplicationHelper.translate(session, "Qty") + "</th>"
+ (session.getIntSetting("ShowItemDiscountsOnPrintout") == 1
?  
("<th class=\"itdshown priceA\">" + ApplicationHelper.translate(session, "Incl Price") + "</th>" +
"<th class=\"itdshown itemdiscount\">Disc</th>" +
"<th class=\"itdshown itemdiscountper\">Disc %</th>"
)
:"")
+ "<th class=\"uprice\">" + ApplicationHelper.translate(session, "Price") + "</th>  "
+ "<th class=\"lamount\">" + ApplicationHelper.translate(session, "Amount") + "</th>" + "</tr>"
+ "       \t</thead>"
+ "       \t<tbody>").toString());

// For widths 0 and 3 this opens the thankyou_totals div and leaves it open; it is closed by the
// matching conditional after the totals. The qty and count spans start empty and are set by the
// script.
ApplicationHelper.appendHtml(response_str, new StringBuilder()
.append("</tbody></table>")
.append((receipt_width == 0 || receipt_width == 3)
? "    <div class=\"thankyou_totals \" ><div id=\"Message\"  >"
+ "<span class='extramsg'><br/></span><div class='thankyoumsg'>"
+ session.getThankYouMessage() + "</div>" + "</div>"
: "")
.append("<div class='invoice_toltals'"
+ "  id=\"invoice_toltals" + (receipt_width == 1 ? "_m" : "") + "\" >")
.append("     <label class=\"row qtytotalrow\">"
+ ApplicationHelper.translate(session, "Items") + ":"
+ "<span  class=\"bold\" id=\"print_itemscount\"></span>  "
+ ApplicationHelper.translate(session, "Items-Qty") + ":"
+ "<span  class=\"bold\" id=\"print_itemsqtycount\"></span> " + "</label>")
.append("<br  />")
.append("     <label class=\"row subtotalrow\">"
+ ApplicationHelper.translate(session, "Sub Total")
+ ": <strong class=\"print_currency\">  " + session.getCurrencySymbol(i)
+ "</strong> <span  class=\"bold\" id=\"print_grosstotal\">  "
+ ApplicationHelper.formatDecimal(grosstotal, 2)
+ "</span>            </label>")
.append("     \n").toString());

// The discount row has an id so that putContent can remove it when pc.discount is '' or '0'.
ApplicationHelper.appendHtml(response_str,
 " <label id=\"discount_label\" class=\"row discountrow\"><br class='removable'/>"
+ ApplicationHelper.translate(session, "Discount")
+ ": <strong class=\"print_currency\">  " + session.getCurrencySymbol(i)
+ "</strong> <span  class=\"bold\" id=\"print_discount\">  "
+ ApplicationHelper.formatDecimal(discount_amt, 2) + "</span>            "
+ "</label>");

// The VAT row is likewise removed by the script when pc.vat is '' or '0'.
ApplicationHelper.appendHtml(response_str,
 " <label id=\"vat_label\" class=\"row vatrow\"><br class='removable'/>"
+ ApplicationHelper.translate(session, "Vat")
+ ": <strong class=\"print_currency\">  " + session.getCurrencySymbol(i)
+ "</strong> <span  class=\"bold\" id=\"print_vat\">  "
+ ApplicationHelper.formatDecimal(invoice_vat_amt, 2) + "</span>            "
+ "</label>");

// The total prints grandtotal minus discount_amt. Both are 0 here, so the page shows 0.00 until
// the script writes pc.topay.
ApplicationHelper.appendHtml(response_str, new StringBuilder()
.append("<br  />")
.append("  <label class=\"row totalrow\">"
+ ApplicationHelper.translate(session, "Total")
+ ": <strong class=\"print_currency\">  " + session.getCurrencySymbol(i) + "</strong>"
+ "     <span  class=\"bold \" id=\"print_total\">  "
+ ApplicationHelper.formatDecimal(grandtotal - discount_amt, 2) + "</span>" + "    </label>").toString());

// The paid row is removed by the script when pc.paid is '' or '0'.
ApplicationHelper.appendHtml(response_str,
"<label id=\"printpaid\" class=\"row\">"
+ " <br/> Paid: <strong class=\"print_currency\">  "
+ session.getCurrencySymbol(i)
+ "</strong> <span  class=\"bold  \" id=\"print_paid\">  "
+ ApplicationHelper.formatDecimal(paid_amount, 2) + "</span>"
+ "            </label>");
// The change row starts at 0.00 and is removed when pc.change is '' or '0'.
ApplicationHelper.appendHtml(response_str,
 "<label id=\"printchange\" class=\"printpaid2 row\" >"
+ " <br class='removable' /> Change: <strong class=\"print_currency\" >  "
+ session.getCurrencySymbol(i)
+ "</strong> <span  class=\"bold  \" id=\"print_change\" >"
+ ApplicationHelper.formatDecimal(0.0, 2) + "</span>            </label>");

// This link removes the price columns, the total rows and the amount-in-words block from the page;
// return false keeps the empty href from reloading it.
ApplicationHelper.appendHtml(response_str,
"<label class=\"hideonprint row\"><br/> "
+ "<a href=\"\" " + "onclick=\"$('.priceA ,.itemdiscount ,.itemdiscountper ,.uprice ,.lamount "
+ " ,.subtotalrow ,.vatrow ,.discountrow ,.totalrow "
+ " ,.row ,.amountinwords "
+ " ,.qpa-4 ,.qpa-5').remove(); return false;\">"
+ ApplicationHelper.translate(session, "Remove/Hide Prices and Totals")
+ "</a></label>");

// The first closing tag ends invoice_toltals, and the conditional one ends thankyou_totals for
// widths 0 and 3, so the nesting matches the opening order above.
ApplicationHelper.appendHtml(response_str, new StringBuilder()
.append("</div>")
.append((receipt_width == 0 || receipt_width == 3) ? "</div>    \n" : "")
.append("    <div class=\"amountinwords \">  \n")
.append("    \tAmount In Words:<span id=\"toword\" class=\"bold\">  " + amountinwords + "</span>")

.append("     </div>")

.append("<hr class=\"hrclear\"  />")
.append((receipt_width == 1)
? ("<div id=\"Message\" class=\"Message\" >"
+ "<span class='extramsg'><br/></span><div class='thankyoumsg'>"
+ session.getThankYouMessage() + "</div>"
+ "</div>") : "").toString());

// Closes subcontentdiv.
ApplicationHelper.appendHtml(response_str, "</div>");
ApplicationHelper.appendHtml(response_str, "<div id=\"sidecontentifneeded\"></div>");
// The QR text is passed only when QR is enabled on the session; otherwise an empty string is
// passed.
writeFooter(response_str, session, invoice_customer_id, 
               printcopy,
               num_copies, invoice_customer_name, invoice_customer_title, (session.isQrEnabled()?"78098_3_OF/343466_34":""), "", receipt_width,  false,false  );

// When ShowProductsDescInInv is 1, each item row also shows obj.fulldesc next to the name.
int show_desc = session.getIntSetting("ShowProductsDescInInv");
// contentinserted makes putContent fill the page only once; later calls only count and log
// themselves. The item loop adds obj.qty*1 to convert text to a number, so rows with qty "2" and
// "3" give itemscount 2 and itemsqtycount 5. After filling, the script runs customcodeonready.
// When QR is enabled, it calls generateQRBarcodeOffline with the tid, 1 for invoices or 4 for
// quotations, and the location id.
ApplicationHelper.appendHtml(response_str, new StringBuilder()
.append("<script type=\"text/javascript\"> ")
.append("var contentinserted=0;")
.append("function putContent(pc)")
.append("{if(contentinserted>0) {contentinserted++; console.log('additional call:'+contentinserted); return;}")
.append("$('#print_customerid').text(pc.customerid);if(pc.customerid=='') $('#print_customerid').parent().remove();")
.append("$('#print_customername').text(pc.customername);")
.append("$('#print_customernamesign').text(pc.customername);")
.append("$('#print_customermobile').text(pc.mobile);if(pc.mobile=='') $('#print_customermobile').parent().remove();")
.append("$('#print_customercoyname').text(pc.companyname);if(pc.companyname=='') $('#print_customercoyname').parent().remove();")
.append("$('#print_tid').text(pc.tid);")
.append("$('#print_tdatetime').text(pc.datetime);")
.append("$('#print_grosstotal').text(pc.total);")
.append("$('#print_vat').text(pc.vat);if(pc.vat=='' || pc.vat=='0') $('#vat_label').remove();")
.append("$('#print_discount').text(pc.discount);if(pc.discount=='' || pc.discount=='0') $('#discount_label').remove();")
.append("$('#print_total').text(pc.topay);")
.append("$('#print_paid').text(pc.paid);if(pc.paid=='' || pc.paid=='0') $('#printpaid').remove();")
.append("$('#print_change').text(pc.change);if(pc.change=='' || pc.change=='0') $('#printchange').remove();")
.append("$('.print_currency').text(pc.currency);")
.append("$('#print_amount').text(pc.amount);")
.append("$('#toword').text(pc.amountinwords);")
.append("var itemsqtycount=0;var itemscount=0;")
.append("pc.items.forEach(function(obj) {itemscount++; itemsqtycount+=(obj.qty*1);var rowclass='sitemrow';"
+ " if(obj.type=='1') rowclass='pitemrow';  var datahtml='<tr class=\"'+rowclass+' \">"
+ "<td class=\"left3\">"
+ ((session.getIntSetting("AllowPrintInvoiceItemsOnPrintPage")==1)?
      ("<input class=\"hideonprint\" cbig=\"1\" type=\"checkbox\" onchange=\"$(this).parents(\\'.'+rowclass+'\\').eq(0).toggleClass(\\'hideonprint\\')\" checked />"):"")
+ "'+obj.sn+'</td>"
+ "<td class=\"name_desc\">" + "<span class=\"prod_name\">'+obj.desc+'</span>" +
 (show_desc == 1 ? "<span class=\"prod_desc\">'+obj.fulldesc+'</span>" : "")
+ "</td>" + "<td class=\"hideonprint hide  warehousedist\"></td>" + "<td class=\"qty\">'+obj.qty+' '+obj.uom+'</td>"
+ ((session.getIntSetting("ShowItemDiscountsOnPrintout") == 1) ? "<td class=\"ocols itdshown priceA\">'+obj.priceA+'</td><td class=\"ocols itdshown itemdiscount\">'+obj.itemdiscount+'</td><td class=\"ocols itdshown itemdiscountper\">'+obj.itemdiscountper+' %</td>"
: "")
+ "<td class=\"uprice\">'+obj.price+'</td>"

+ "<td class=\"lamount\">'+obj.amount+'</td>" + "</tr>';"

+ "$('table#SalesItems tbody').append(datahtml);")
.append("});")
.append("$('#print_itemsqtycount').text(itemsqtycount);$('#print_itemscount').text(itemscount);")
.append(" contentinserted++;").append(receipt_width == 1 ? "transposetableSalesitems('SalesItems');\n" : "")
.append("customcodeonready();\n")
.append((session.isQrEnabled() ? "generateQRBarcodeOffline(pc.tid," + (invoice_type ? 1 : 4) + "," + session.getLocationId() + ");\n" : ""))
.append("$('.timeprinted').text('Time Printed: '+(new Date()).toLocaleString());")
.append("}")
.append("</script>")
.append("<style> a.otherlinksnearprint{display:none;}</style>").toString());

        } catch (Exception e) {
            //Exception occured
            if (session.debugMode) {
                // The message is printed only in debug mode.
                System.out.println("Invoice Printer Exception:" + e.getMessage());
            }
            // The message is stored on the session, and the partly built page is still sent below.
            session.setError(e.getMessage());
        }
       
        // The document name joins the chosen label and document_no with an underscore, for example
        // a label Quote and document_no OF_123456 give Quote_OF_123456.
        sendDocument(request, response, connection, session, (!invoice_type ? session.getQuotationLabel() : session.getInvoiceLabel()) + "_" + document_no, response_str);
    }

    // Returns a fixed descriptive name for the servlet.
    @Override
    public String getServletInfo() {
        return "Sales_InvoicePrinter";
    }

}
