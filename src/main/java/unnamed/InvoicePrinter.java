/*
 * Builds the printable HTML page of a transaction (company header, customer and transaction
 * tables, custom fields, signatures and an authenticity code) in a StringBuilder, then sends it to
 * the servlet response as HTML or as a downloaded PDF file. writeInvoice is the entry for the
 * body. It optionally copies the same data into an XmlBuilder, reads the PDF and e-mail modes from
 * request parameters, then calls writeDocumentStart, writeHeader and writeBody in that order.
 * Those three leave the Container, Wrapper and maincontentdiv divs open, so writeFooter must be
 * called after writeInvoice to close them and to add signatures and scripts. respond is a separate
 * path that returns the XmlBuilder as raw XML or reshaped JSON, or renders it through an XSL print
 * template. The layout number (0 common, 1 receipt, 2 custom, 3 second receipt style), the isPdf
 * and isEmail flags and the two protected fields below steer every writer.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvoicePrinter
    extends ApplicationServlet
{

    /**
     * When false, writeDocumentStart never computes a background image, so the Wrapper div gets no
     * background style in any layout.
     */
    protected boolean backgroundEnabled = true;
    /**
     * When true, writeFooter defines a client-side generateQRBarcodeOffline function instead of
     * running the PrintJS hook at once. writeScripts also skips transposing the SalesItems table
     * for layout 1.
     */
    protected boolean offlineQrEnabled = false;

    // ====== core structure

    protected void writeDocumentStart(
        StringBuilder html,
        UserSession session,
        HttpServletRequest request,
        String transactionType,
        String transactionTitle,
        String transactionId,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {
        // E-mail output is a fragment with no doctype, head or title. Its styles are inlined
        // further down from mailinvoice.css instead of coming from writeStyles.
        if (!isEmail) {
            ApplicationHelper.appendHtml(html, "<!DOCTYPE html><html><head><title>" + transactionTitle + " - " + transactionId + "</title>" + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=yes\" />" + "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\" />" + "<meta name=\"HandheldFriendly\" content=\"true\" />");
        }

        if (!isEmail) {
            // writeStyles emits style and link tags, so it must run while the head is still open,
            // before the body tag written below.
            writeStyles(html, session, layout, isPdf);
        }

        // background image
        String bgImage = "";
        // Background applies only to layouts 0 and 2 and never to e-mail. A BackgroundImagePrint
        // setting with text wins over the watermark, and the watermark is used only when
        // watermarkMode is 1.
        if (backgroundEnabled && ((layout != 1) && (layout != 3) && !isEmail)) {
            if (ApplicationHelper.hasText(session.getSetting("BackgroundImagePrint"))) {
                bgImage = "background-image:url(res/img/items/" + session.getSetting("BackgroundImagePrint") + ");";
            } else {
                if (session.watermarkMode() == 1) {
                    String bgFileName = "watermark.png";
                    // The watermark is looked up on disk under the ClientResPath property plus
                    // /ClientRes/, but the page refers to it through the getClientRes URL, not
                    // this path.
                    File p = new File(session.config.getProperty("ClientResPath") + "/ClientRes/" + bgFileName);
                    if (!p.exists()) {
                        // A missing watermark is fetched only when its folder already exists. In
                        // either case the background URL below is still emitted.
                        if (p.getParentFile().exists()) {
                            // fetch the missing watermark into the client resource folder
                            session.fetchClientResource(p);
                        }
                    }
                    // The n parameter is the hash code of the company name, so the watermark URL
                    // differs from one company to another. The hash can be negative, for example
                    // "-123456".
                    bgImage = "background-image:url(" + "getClientRes?ch=1&ID=" + bgFileName + "&n=" + session.getCompanyName().hashCode() + ");";
                }
            }
        }

        ApplicationHelper.appendHtml(html, "\n");

        // PDF output gets no scripts, so print links, auto-print and JS-drawn barcodes are absent
        // from it.
        if (!isPdf) {
            writeScripts(request, html, session, layout);
        }

        if (!(isEmail)) {
            // The body class joins the transaction type with the layout, for example type "sale"
            // with layout 3 gives "sale printlayout3", which the stylesheets can target.
            ApplicationHelper.appendHtml(html, "</head><body class='" + transactionType + " printlayout" + layout + "'>");
        }

        if (isEmail) {
            ApplicationHelper.appendHtml(html, "<style  type=\"text/css\" >");
            ApplicationHelper.appendCssFile(html, "res/css/mailinvoice.css", true, session.basePath);
            ApplicationHelper.appendHtml(html, "</style>");
        }

        // Opens Container and Wrapper and leaves both open; writeFooter closes them with its final
        // pair of div end tags. E-mail gets fixed inline widths and fonts because it has no
        // stylesheet links. Print links appear only when the output is not PDF and the session
        // allows them.
        ApplicationHelper.appendHtml(html, "<div id=\"Container\"  style=\"" + (isEmail ? "clear: both;margin: 5px 20px 20px 20px;width: 600px;float: left;box-shadow: 5px 5px 10px #444;border: 1px solid #BECBCF;" : "") + "\" >" + (!isPdf && session.showPrintLinks() ? buildPrintLinks(request, session, layout) : "") + "<div id=\"Wrapper\" style=\"" + bgImage + " " + (isEmail ? "width: 100%;font-family: 'Lato', 'Helvetica Neue', Helvetica, Roboto, Arial, sans-serif;color: #3a4953;padding-top: 10px;padding-bottom: 20px;float: left;" : "") + "\">");
        // The RE-PRINTED overlay needs both a non-empty rto request parameter and
        // LogShowReopenedPrintouts equal to 1, and it is never added to e-mail.
        if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "rto")) && ((session.getIntSetting("LogShowReopenedPrintouts") == 1) && !isEmail)) {
            ApplicationHelper.appendHtml(html, "<div id=\"reprintwatermark\">" + ApplicationHelper.translate(session, "RE-PRINTED") + "</div>");
        }

    }

    /**
     * Writes the company header and then opens maincontentdiv, which stays open for the body.
     * writeFooter's first closing div tag belongs to it.
     */
    protected void writeHeader(
        StringBuilder html,
        UserSession session,
        HttpServletRequest request,
        String transactionTitle,
        String location,
        String phone,
        String address,
        String email,
        String website,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {

        // Any text in the dontshowheader parameter drops the whole header. maincontentdiv is still
        // opened at the end, so the div balance with writeFooter is kept.
        if (!ApplicationHelper.hasText(ApplicationHelper.getParam(request, "dontshowheader"))) {
            // With a headerDisplayMode other than 1, non-e-mail output only reserves blank space,
            // for example headerSpaceHeight 1.5 gives a div of height 1.5in, presumably for
            // pre-printed paper. E-mail always takes the template branch.
            if ((session.headerDisplayMode() != 1) && !isEmail) {

                ApplicationHelper.appendHtml(html, new StringBuilder().append(" <div class=\"companyheader companyheader2\" style=\" height:").append(session.headerSpaceHeight()).append("in;\">").append("</div>").toString());

            } else {
                ApplicationHelper.appendHtml(html, "<div class=\"companyheader\" style=\"" + (isEmail ? "padding-left: 5px;" : "") + "\">");

                // The header template picks one of six writers. The receipt layout 1 always uses
                // template 0, whatever the session says.
                int actTemplateX = session.headerTemplate();
                if (layout == 1) {
                    actTemplateX = 0;
                }

                // A template number outside 0 to 5 matches no case, so only an empty companyheader
                // div is written.
                switch (actTemplateX) {
                    case 0:
                        writeLogoHeader(html, session, transactionTitle, location, phone, address, email, website, layout, isPdf, isEmail);
                        break;
                    case 1:
                        writeLogoLeftHeader(html, session, transactionTitle, location, phone, address, email, website, layout, isPdf, isEmail);
                        break;
                    case 2:
                        writeCenteredHeader(html, session, transactionTitle, location, phone, address, email, website, layout, isPdf, isEmail);
                        break;
                    case 3:
                        writeRightLogoHeader(html, session, transactionTitle, location, phone, address, email, website, layout, isPdf, isEmail);
                        break;
                    case 4:
                        writeWideLogoHeader(html, session, transactionTitle, location, phone, address, email, website, layout, isPdf, isEmail);
                        break;
                    case 5:
                        writeNarrowRightHeader(html, session, transactionTitle, location, phone, address, email, website, layout, isPdf, isEmail);
                        break;

                }

                ApplicationHelper.appendHtml(html, "</div>");
            }
        }

        // E-mail gets a horizontal rule between the header and the content, styled inline.
        if (isEmail) {
            ApplicationHelper.appendHtml(html, "<div style=\"margin: 5px 0 20px;padding: 0 0 20px;border-bottom: 2px solid #BECBCF;clear: both;text-align: center;width:100%;\"></div>");
        }

        ApplicationHelper.appendHtml(html, "<div id=\"maincontentdiv\" style=\"" + (isEmail ? "padding-left: 20px;padding-right: 20px;width: auto;" : "") + "\">");
    }
// ====== body printing

    protected void writeInvoice(
        StringBuilder html,
        UserSession session,
        HttpServletRequest request,
        DbConnection dbc,
        String transactionType,
        String transactionTitle,
        String location,
        String phone,
        String address,
        String email,
        String website,
        String userName,
        String customerLastName,
        String customerFirstName,
        String customerCompany,
        String customerPhone,
        String customerAddress,
        String transactionDate,
        String customerId,
        String customerType,
        String customerNameLabel,
        String companyLabel,
        double balance,
        String userId,
        String currencyWord,
        String transactionId,
        String ofId,
        String remarks, int layout, int defaultCurrency, String transactionDateTime, List<ColumnDef> custAddFieldsHashmap, List<ColumnDef> transAddFieldsHashmap, String tableName,
        XmlBuilder xmlData)
    {

        // Holds the name of the XML parent node that the following appends target; it is switched
        // between groups of fields.
        String nodeKey = "";

        // The XML copy is optional. Each value is appended under an existing node named location,
        // user, transaction or customer, looked up again by findNode for every element.
        if (xmlData != null) {
            try {
                nodeKey = "location";
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Name", location));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("PhoneNumber", phone));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Address", address));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Email", email));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Website", website));

                nodeKey = "user";
                //sales rep

                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("UserID", userId));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Name", userName)); //employee name

                nodeKey = "transaction";

                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Type", transactionType));

                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Title", transactionTitle));

                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("ID", transactionId));

                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("OF_ID", ofId));

                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("DateTime", ApplicationHelper.formatDateTime(session.dateFormat, session.timeZone(), transactionDate)));

                // The transaction date is split on spaces. A value of the form "datepart timepart"
                // gives both a Date and a Time element, while a value with no space gives only
                // Date and no Time element.
                String _cols[] = transactionDate.split(" ");
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Date", ApplicationHelper.formatDate(session.dateFormat, session.timeZone(), _cols[0], (_cols.length > 1) ? _cols[1] : "")));
                if (_cols.length > 1) {
                    xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Time", ApplicationHelper.formatTime(session.dateFormat, _cols[1])));
                }
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("DateTimeWritten", transactionDateTime));
                // Concatenating an empty string turns the currency code and symbol into strings,
                // whatever type the session returns.
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Currency", session.currencyCode(defaultCurrency) + ""));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("CurrencySymbol", session.currencySymbol(defaultCurrency) + ""));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("CurrencyWord", currencyWord));

                ListIterator<ColumnDef> keys2 = null;
                ColumnDef tmpcol;

                // Each transaction extra field becomes a child element whose tag comes from
                // keyName on the column name and whose text comes from valueText on its value.
                if (transAddFieldsHashmap != null) {
                    keys2 = transAddFieldsHashmap.listIterator();
                    while (keys2.hasNext()) {
                        tmpcol = keys2.next();
                        xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement(ApplicationHelper.keyName(tmpcol.name), ApplicationHelper.valueText(tmpcol.value)));
                    }
                }

                nodeKey = "customer";
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("ID", customerId));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("ContactName", customerFirstName + " " + customerLastName));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("CompanyName", customerCompany));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("PhoneNumber", customerPhone));
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("Address", customerAddress));
                // The balance is the raw double after the default currency code, not rounded, for
                // example 12.5 gives "CODE 12.5" where CODE is that code.
                xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement("CurrentBalance", session.defaultCurrencyCode() + " " + balance + ""));

                if (custAddFieldsHashmap != null) {
                    keys2 = custAddFieldsHashmap.listIterator();
                    while (keys2.hasNext()) {

                        tmpcol = keys2.next();
                        xmlData.appendChild(xmlData.findNode(nodeKey), xmlData.createElement(ApplicationHelper.keyName(tmpcol.name), ApplicationHelper.valueText(tmpcol.value)));

                    }
                }

            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        }
        // Reopen logging uses the same rto and LogShowReopenedPrintouts test as the RE-PRINTED
        // overlay, but it also logs for e-mail output.
        if (ApplicationHelper.hasText(ApplicationHelper.getParam(request, "rto")) && (session.getIntSetting("LogShowReopenedPrintouts") == 1)) {
            ApplicationHelper.logActivity(request, session, dbc, ApplicationHelper.translateText(session, "RE-Opened") + " " + transactionTitle + " " + ApplicationHelper.translateText(session, "with") + " ID:" + transactionId + " " + ApplicationHelper.translateText(session, "for") + " " + ApplicationHelper.translateText(session, "View") + "/" + ApplicationHelper.translateText(session, "Print"));
        }

        // The mode flags only test whether the parameters are present, so even an empty
        // css4pdfprint or html4mail value switches the mode.
        boolean isPdf = (ApplicationHelper.getParameterOrNull(request, "css4pdfprint") != null);
        boolean isEmail = (ApplicationHelper.getParameterOrNull(request, "html4mail") != null);
        // PDF always renders with the common layout 0. This is set before the writers run, so the
        // styles, header and body all see layout 0.
        if (isPdf) {
            layout = 0;
        }
        //Header
        writeDocumentStart(html, session, request, transactionType, transactionTitle, transactionId, layout, isPdf, isEmail);
        writeHeader(html, session, request, transactionTitle, location, phone, address, email, website, layout, isPdf, isEmail);
        //Content
        writeBody(
            html,
            session,
            request,
            dbc,
            transactionTitle,
            userName,
            customerLastName,
            customerFirstName,
            customerCompany,
            customerPhone,
            customerAddress,
            transactionDate,
            customerId,
            customerType,
            customerNameLabel,
            companyLabel,
            balance,
            userId,
            currencyWord,
            transactionId,
            ofId,
            remarks, layout, isEmail, defaultCurrency, transactionDateTime, custAddFieldsHashmap,
            transAddFieldsHashmap, tableName);

    }

    /**
     * Chooses between two arrangements of the customer and transaction tables, depending on e-mail
     * mode and layout.
     */
    protected void writeBody(
        StringBuilder html,
        UserSession session,
        HttpServletRequest request,
        DbConnection dbc,
        String transactionTitle,
        String userName,
        String customerLastName,
        String customerFirstName,
        String customerCompany,
        String customerPhone,
        String customerAddress,
        String transactionDate,
        String customerId,
        String customerType,
        String customerNameLabel,
        String companyLabel,
        double balance,
        String userId,
        String currencyWord,
        String transactionId,
        String ofId,
        String remarks, int layout, boolean isEmail, int defaultCurrency, String transactionDateTime, List<ColumnDef> custAddFieldsHashmap,
        List<ColumnDef> transAddFieldsHashmap, String tableName)
    {

        // For browser and PDF output outside the receipt layout, customer info comes first and
        // transaction info second. Only layouts 0 and 3 wrap them in customer_id_info with two
        // inner divs; layout 2 gets the bare tables separated by spaces.
        if (!(isEmail) && (layout != 1)) {
            ApplicationHelper.appendHtml(html, " " + ((layout == 0) || (layout == 3) ? "<div class=\"customer_id_info\" ><div class=\"customer_info\" >" : ""));

            writeCustomerInfo(html, session, customerLastName, customerFirstName, customerCompany, customerPhone, customerAddress, customerId, customerType, customerNameLabel, companyLabel, balance, layout, custAddFieldsHashmap, isEmail);

            ApplicationHelper.appendHtml(html, " " + ((layout == 0) || (layout == 3) ? "</div><div class=\"printoutinfo\" >           \n" : ""));
            writeTransactionInfo(html, session, transactionTitle, userName, transactionDate, userId, currencyWord, transactionId, ofId, remarks, layout, defaultCurrency, transAddFieldsHashmap, tableName, isEmail);

            ApplicationHelper.appendHtml(html, " " + ((layout == 0) || (layout == 3) ? "</div></div>" : ""));
        } else {
            // The receipt layout and e-mail put transaction info first. The customer table is left
            // out only for e-mail when ShowCustomerInfoOnPrintout is 0; in the receipt layout
            // writeCustomerInfo then marks it hideonprint itself.
            writeTransactionInfo(html, session, transactionTitle, userName, transactionDate, userId, currencyWord, transactionId, ofId, remarks, layout, defaultCurrency, transAddFieldsHashmap, tableName, isEmail);
            if (!(isEmail) || (session.getIntSetting("ShowCustomerInfoOnPrintout") != 0)) {
                writeCustomerInfo(html, session, customerLastName, customerFirstName, customerCompany, customerPhone, customerAddress, customerId, customerType, customerNameLabel, companyLabel, balance, layout, custAddFieldsHashmap, isEmail);
            }

        }
    }

    /**
     * Writes the customer table one row at a time. Most rows appear only when their value has
     * text.
     */
    protected void writeCustomerInfo(
        StringBuilder html,
        UserSession session,
        String customerLastName,
        String customerFirstName,
        String customerCompany,
        String customerPhone,
        String customerAddress,
        String customerId,
        String customerType,
        String customerNameLabel,
        String companyLabel,
        double balance,
        int layout,
        List<ColumnDef> custAddFieldsHashmap,
        boolean isEmail)
    {
        // Row striping is used only for e-mail, where no stylesheet is linked. striped_pos
        // advances only for e-mail rows, so they alternate between no style and a light grey
        // background.
        String striped_class[] = {"", "background-color:#f9f9f9;"};
        int striped_pos = 0;

        // With ShowCustomerInfoOnPrintout at 0 the table is still written but carries hideonprint,
        // so it can show on screen yet not print.
        ApplicationHelper.appendHtml(html, " <table id=\"customerinfot\" class=\"" + (session.getIntSetting("ShowCustomerInfoOnPrintout") == 0 ? "hideonprint" : "") + "\" style=\"" + (isEmail ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\" >");

        // A customer ID of "0" means no ID row. customerId must not be null, because equals is
        // called on it.
        if (!customerId.equals("0")) {
            ApplicationHelper.appendHtml(html, "<tr style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\" class=\"customerid\">" + "<td  class=\"nowrap\"  >" + customerType + " ID: " + "</td>" + "<td class=\"left3 b\" id=\"print_customerid\">" + customerId + "</td>" + "</tr>");
        }

        ApplicationHelper.appendHtml(html, "<tr class='customername' style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td class=\"nowrap\" >" + customerNameLabel + ": " + "</td>" + "<td class=\"left3 b\" id=\"print_customername\">" + customerFirstName + " " + customerLastName + "</td>" + "</tr>");

        if (ApplicationHelper.hasText(customerPhone)) {
            ApplicationHelper.appendHtml(html, "          <tr class='customerphonenumber' style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td class=\"nowrap\" >" + ApplicationHelper.translate(session, "Phone Number") + ": " + "</td>" + "<td class=\"left3 b\" id=\"print_customermobile\">" + customerPhone + "</td>" + "</tr>");
        }

        // The company row is skipped when the company name equals the last name ignoring case, so
        // the same name is not printed twice.
        if ((ApplicationHelper.hasText(customerCompany) && !customerCompany.equalsIgnoreCase(customerLastName))) {
            ApplicationHelper.appendHtml(html, "<tr class='customercoyname' style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td class=\"nowrap\" >" + companyLabel + ": " + "</td>" + "<td class=\"left3 b\" id=\"print_customercoyname\">" + customerCompany + "</td>" + "</tr>");
        }
        if (ApplicationHelper.hasText(customerAddress)) {
            ApplicationHelper.appendHtml(html, "          <tr class='customeraddress' style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td class=\"nowrap\" >" + ApplicationHelper.translate(session, "Address") + ": " + "</td>" + "<td class=\"left3 b\" id=\"print_customeraddress\">" + customerAddress + "</td>" + "</tr>");
        }

        ListIterator<ColumnDef> keys2 = null;
        ColumnDef tmpcol;
        if (custAddFieldsHashmap != null) {
            keys2 = custAddFieldsHashmap.listIterator();
            while (keys2.hasNext()) {
                tmpcol = keys2.next();
                // Customer extra fields are printed with their raw name and value. Their CSS class
                // comes from session.cssClassName on the name.
                ApplicationHelper.appendHtml(html, "          <tr style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\" class=\"" + session.cssClassName(tmpcol.name) + "\">" + "<td class=\"nowrap\" >" + tmpcol.name + ": " + "</td>" + "<td class=\"left3 b\" >" + tmpcol.value + "</td>" + "</tr>");
            }
        }

        // The balance row needs ShowCustomerBalanceOnPrintout equal to 1 and a non-zero balance.
        // It shows the default currency symbol and formatDecimal with 2 places, for example 12.5
        // gives "12.50".
        if ((session.getIntSetting("ShowCustomerBalanceOnPrintout") == 1) && ((balance != 0.00) && (balance != 0))) {
            ApplicationHelper.appendHtml(html, "          <tr style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\" class=\"customerbalance\">" + "<td class=\"nowrap\" >" + ApplicationHelper.translate(session, "Current Balance") + ": " + "</td>" + "<td class=\"left3 b\" >" + session.defaultCurrencySymbol() + " " + ApplicationHelper.formatDecimal(balance, 2) + "</td>" + "</tr>");
        }
        ApplicationHelper.appendHtml(html, "</table>");
    }

    /**
     * Writes the transaction table (title, ID, OF_ID, date and user) and then the custom fields
     * that belong in table rows.
     */
    protected void writeTransactionInfo(
        StringBuilder html,
        UserSession session,
        String transactionTitle,
        String userName,
        String transactionDate,
        String userId,
        String currencyWord,
        String transactionId,
        String ofId,
        String remarks,
        int layout,
        int defaultCurrency,
        List<ColumnDef> transAddFieldsHashmap,
        String tableName,
        boolean isEmail)
    {
        String striped_class[] = {"", "background-color:#f9f9f9;"};
        int striped_pos = 0;
        // The title row is written only for header templates 0 and 1 or the receipt layout.
        // Templates 2 to 5 already print the title inside the header, so it would otherwise appear
        // twice. The OF_ID row appears only when ofId has text.
        ApplicationHelper.appendHtml(html, "        <table id=\"transactioninfot\" style=\"" + (isEmail ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "") + "\" >"
            + (session.headerTemplate() > 1 && layout != 1 ? "" : "<tr><td style='visibility:hidden;'></td><td class=\"left3 bold bold2\" style=\"" + (isEmail ? "font-size:20px;" : "") + "\" >" + transactionTitle + "</td></tr>")
            + "<tr style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td>ID: </td>" + "<td class=\"left3 bold\" id=\"print_tid\">  " + transactionId + "</td>" + "</tr>"
            + (ApplicationHelper.hasText(ofId) ? "<tr style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td>OF_ID: </td>" + "<td class=\"left3 bold\" id=\"print_tid\">  " + ofId + "</td>" + "</tr>" : "")
            + "<tr style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td>" + ApplicationHelper.translate(session, "Date") + ": " + "</td>" + "<td class=\"left3 b\" id=\"print_tdatetime\">" + ApplicationHelper.formatDateTime(session.dateFormat, session.timeZone(), transactionDate) + "</td>" + "</tr>"
            + "<tr style=\"" + (isEmail ? striped_class[striped_pos++ % 2] : "") + "\">" + "<td class=\"nowrap\" >" + session.verifyCodeLabel() + " ID: " + "</td>" + "<td class=\"left3 b\" >" + userId + "<span id='otherverifycodes'>/" + userName + "</span></td>" + "</tr>");

        // Placement "1" selects the custom fields shown as table rows. They are editable only when
        // tableName is invoice, invoicep or porder_b (case ignored) and the session holds
        // permission 195, 196 or 156 respectively. Any other or null table name makes them
        // read-only.
        writeCustomFields(session, html, transAddFieldsHashmap, tableName, transactionId, "1", (tableName == null) ? false : (tableName.equalsIgnoreCase("invoice") ? session.hasPermission(195) : (tableName.equalsIgnoreCase("invoicep") ? session.hasPermission(196) : (tableName.equalsIgnoreCase("porder_b") ? session.hasPermission(156) : false))), isEmail);

        ApplicationHelper.appendHtml(html, "</table>");
    }
// ================================================== HEADER writers - start

    protected void writeLogoHeader(
        StringBuilder html,
        UserSession session,
        String transactionheader,
        String location,
        String phone,
        String address,
        String email,
        String website,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {

        // Template 0. In layouts 1 and 3 the logo sits full width above the name. In layout 0 the
        // name column takes 89% and the logo 10% after it, on the right.
        ApplicationHelper.appendHtml(html, "<div class=\"headercname_logo\">");

        if (((layout == 1) || (layout == 3)) && (session.showLogo() == 1)) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo \" style=\"width:100%; text-align: center;\">    \t<img style=\"width:100%;object-fit: contain;\" src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic \" alt=\" \"  /> " + "</div>");
        }

        // The company-name heading is shown when showCompanyName is 1 or the output is PDF. The
        // heading text is the location when useLocationName is set, otherwise the company name.
        ApplicationHelper.appendHtml(html, "<div  class=\"printheadercname\" style=\"" + ((layout == 0 && (session.showLogo() == 1)) ? "width:89%;" : "width:100%;") + " " + (isEmail ? "text-align: center;float:left;" : "") + "\">" + ((session.showCompanyName() != 1 && !isPdf) ? "" : "<h1 class=\"boldheader coyname\" style=\"" + (isEmail ? "margin:0px;font-weight:bold;font-size:25px;" : "") + "\">  " + (session.useLocationName() ? location : session.getCompanyName()) + "</h1>"));
        if (session.showLocationAddress() == 1) {
            // The location subheading appears when the company name is shown and the heading is
            // not already the location, or always in PDF.
            ApplicationHelper.appendHtml(html, "" + ((session.showCompanyName() == 1) && !(session.useLocationName()) || isPdf ? "<h3 class=\"locationname\" style=\"" + (isEmail ? "margin:0px;font-size:18px;" : "") + "\" >" + location + "</h3>" : ""));
            // The address gets the phone on a new line only when it has text. The e-mail and
            // website share one line, which appears when either has text.
            ApplicationHelper.appendHtml(html, "<div class='coyaddress'>" + address + (ApplicationHelper.hasText(phone) ? "<br/>" + phone : "") + (!ApplicationHelper.hasText(email) && !ApplicationHelper.hasText(website) ? "" : "<br/>" + email + "  " + website) + "</div>");
        } else {
            // Without a location address the header shows the slogan, if any, and the company
            // address only for layouts 0 and 3. Layout 1 gets that address after the block
            // instead.
            if (ApplicationHelper.hasText(session.companySlogan())) {
                ApplicationHelper.appendHtml(html, "<h3 class=\"coyslogan\" style=\"" + (isEmail ? "margin:0px;font-size:18px;" : "") + "\">" + session.companySlogan() + "</h3> ");

            }
            if ((layout == 0) || (layout == 3)) {
                writeCompanyAddress(html, session);

            }
        }

        ApplicationHelper.appendHtml(html, "</div>");

        if (layout == 0 && (session.showLogo() == 1)) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo\" style=\"width:10%; " + (isEmail ? "text-align: center;float:left;" : "") + "\">" + "<img style=\"width:100%;object-fit: contain;\"  src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic \" alt=\" \"  /> " + "</div>");

        }
        ApplicationHelper.appendHtml(html, "</div>");

        // For the receipt layout the company address is written after the header block closes, so
        // it runs full width under the logo.
        if ((layout == 1) && (session.showLocationAddress() == 0)) {
            writeCompanyAddress(html, session);
        }

    }

    /**
     * Template 1: the same content and rules as template 0, but in layout 0 the 10% logo is
     * written before the name column, so it appears on the left.
     */
    protected void writeLogoLeftHeader(
        StringBuilder html,
        UserSession session,
        String transactionheader,
        String location,
        String phone,
        String address,
        String email,
        String website,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {

        ApplicationHelper.appendHtml(html, "<div class=\"headercname_logo\">");

        if (((layout == 1) || (layout == 3)) && (session.showLogo() == 1)) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo \" style=\"width:100%; text-align: center;\">    \t<img style=\"width:100%;object-fit: contain;\" src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic \" alt=\" \"  /> " + "</div>");
        }
        if (layout == 0 && (session.showLogo() == 1)) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo\" style=\"width:10%;  " + (isEmail ? "text-align: center;float:left;" : "") + "\">" + "<img style=\"width:100%;object-fit: contain;\" src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic \" alt=\" \"  /> " + "</div>");
        }

        ApplicationHelper.appendHtml(html, "<div  class=\"printheadercname\" style=\"" + ((layout == 0 && (session.showLogo() == 1)) ? "width:89%;" : "width:100%;") + " " + (isEmail ? "text-align: center;float:left;" : "") + "\">" + ((session.showCompanyName() != 1 && !isPdf) ? "" : "<h1 class=\"boldheader coyname\" style=\"" + (isEmail ? "margin:0px;font-weight:bold;font-size:25px;" : "") + "\">  " + (session.useLocationName() ? location : session.getCompanyName()) + "</h1>"));
        if (session.showLocationAddress() == 1) {
            ApplicationHelper.appendHtml(html, "" + ((session.showCompanyName() == 1) && !(session.useLocationName()) || isPdf ? "<h3 class=\"locationname\" style=\"" + (isEmail ? "margin:0px;font-size:18px;" : "") + "\" >" + location + "</h3>" : ""));
            ApplicationHelper.appendHtml(html, "<div class='coyaddress'>" + address + (ApplicationHelper.hasText(phone) ? "<br/>" + phone : "") + (!ApplicationHelper.hasText(email) && !ApplicationHelper.hasText(website) ? "" : "<br/>" + email + "  " + website) + "</div>");
        } else {
            if (ApplicationHelper.hasText(session.companySlogan())) {
                ApplicationHelper.appendHtml(html, "<h3 class=\"coyslogan\" style=\"" + (isEmail ? "margin:0px;font-size:18px;" : "") + "\">" + session.companySlogan() + "</h3> ");

            }
            if ((layout == 0) || (layout == 3)) {
                writeCompanyAddress(html, session);

            }
        }

        // The first tag closes the name column and the second closes headercname_logo, matching
        // the two opened above.
        ApplicationHelper.appendHtml(html, "</div>");
        ApplicationHelper.appendHtml(html, "</div>");

        if ((layout == 1) && (session.showLocationAddress() == 0)) {
            writeCompanyAddress(html, session);
        }

    }

    /**
     * Template 2: logo at 40% floated left, the name block floated right at up to 60%, and the
     * transaction title centred below. The clear property drops the title under both floats. Here
     * the company address is written whenever the location address is off, whatever the layout.
     */
    protected void writeCenteredHeader(
        StringBuilder html,
        UserSession session,
        String transactionheader,
        String location,
        String phone,
        String address,
        String email,
        String website,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {

        ApplicationHelper.appendHtml(html, "<div class=\"headercname_logo\">");

        if (session.showLogo() == 1) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo ph2\" style=\"width:40%; text-align: center; float:left; vertical-align: middle;padding-top: 10px;\">    \t<img style=\"width:100%;object-fit: contain;\" src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic2 \" alt=\" \"  /> " + "</div>");
        }

        ApplicationHelper.appendHtml(html, "<div  class=\"printheadercname ph2\" style=\"max-width:60%;padding-top: 10px; text-align: left; float:right;\">" + ((session.showCompanyName() != 1 && !isPdf) ? "" : "<h1 class=\"boldheader coyname\" >  " + (session.useLocationName() ? location : session.getCompanyName()) + "</h1>"));
        if (session.showLocationAddress() == 1) {
            ApplicationHelper.appendHtml(html, "" + ((session.showCompanyName() == 1) && !(session.useLocationName()) || isPdf ? "<h3 class=\"locationname\">" + location + "</h3>" : ""));
            ApplicationHelper.appendHtml(html, "<div class='coyaddress'>" + address + (ApplicationHelper.hasText(phone) ? "<br/>" + phone : "") + (!ApplicationHelper.hasText(email) && !ApplicationHelper.hasText(website) ? "" : "<br/>" + email + "  " + website) + "</div>");
        } else {
            if (ApplicationHelper.hasText(session.companySlogan())) {
                ApplicationHelper.appendHtml(html, "<h3 class=\"coyslogan\" >" + session.companySlogan() + "</h3> ");
            }
            writeCompanyAddress(html, session);
        }

        ApplicationHelper.appendHtml(html, "</div>");
        ApplicationHelper.appendHtml(html, "</div>");
        ApplicationHelper.appendHtml(html, "<div class=\"bold bold2 transactiontitle\" style=\"width:100%;text-align: center;clear: both;\">" + transactionheader + "</div>");
    }

    /**
     * Template 3 mirrors template 2: the name block floats left and the logo floats right, with
     * the title centred underneath.
     */
    protected void writeRightLogoHeader(
        StringBuilder html,
        UserSession session,
        String transactionheader,
        String location,
        String phone,
        String address,
        String email,
        String website,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {

        ApplicationHelper.appendHtml(html, "<div class=\"headercname_logo\">");

        ApplicationHelper.appendHtml(html, "<div  class=\"printheadercname ph2\" style=\"max-width:60%;padding-top: 10px; text-align: left; float:left;\">" + ((session.showCompanyName() != 1 && !isPdf) ? "" : "<h1 class=\"boldheader coyname\" >  " + (session.useLocationName() ? location : session.getCompanyName()) + "</h1>"));
        if (session.showLocationAddress() == 1) {
            ApplicationHelper.appendHtml(html, "" + ((session.showCompanyName() == 1) && !(session.useLocationName()) || isPdf ? "<h3 class=\"locationname\">" + location + "</h3>" : ""));
            ApplicationHelper.appendHtml(html, "<div class='coyaddress'>" + address + (ApplicationHelper.hasText(phone) ? "<br/>" + phone : "") + (!ApplicationHelper.hasText(email) && !ApplicationHelper.hasText(website) ? "" : "<br/>" + email + "  " + website) + "</div>");
        } else {
            if (ApplicationHelper.hasText(session.companySlogan())) {
                ApplicationHelper.appendHtml(html, "<h3 class=\"coyslogan\" >" + session.companySlogan() + "</h3> ");
            }
            writeCompanyAddress(html, session);
        }
        ApplicationHelper.appendHtml(html, "</div>");

        if (session.showLogo() == 1) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo ph2\" style=\"width:40%; text-align: center; float:right; vertical-align: middle;padding-top: 10px;\">    \t<img style=\"width:100%;object-fit: contain;\"  src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic2 \" alt=\" \"  /> " + "</div>");
        }

        ApplicationHelper.appendHtml(html, "</div>");
        ApplicationHelper.appendHtml(html, "<div class=\"bold bold2 transactiontitle\" style=\"width:100%;text-align: center;clear: both;\">" + transactionheader + "</div>");
    }

    /**
     * Template 4 puts three floats in one row: the logo at 24% plus a 1% margin, the name block at
     * 45% and the title at 30%, which together make 100%. Padding of 40px lowers the title to sit
     * beside the name.
     */
    protected void writeWideLogoHeader(
        StringBuilder html,
        UserSession session,
        String transactionheader,
        String location,
        String phone,
        String address,
        String email,
        String website,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {

        ApplicationHelper.appendHtml(html, "<div class=\"headercname_logo\">");

        if (session.showLogo() == 1) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo ph2\" style=\"width:24%; margin-right:1%;text-align: center; float:left; vertical-align: middle;overflow: hidden;\">    \t<img style=\"width:100%;object-fit: contain;\" src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic2 \" alt=\" \"  /> " + "</div>");
        }

        ApplicationHelper.appendHtml(html, "<div  class=\"printheadercname ph2\" style=\"width:45%;text-align: left; float:left;\">" + ((session.showCompanyName() != 1 && !isPdf) ? "" : "<h1 class=\"boldheader coyname\" >  " + (session.useLocationName() ? location : session.getCompanyName()) + "</h1>"));
        if (session.showLocationAddress() == 1) {
            ApplicationHelper.appendHtml(html, "" + ((session.showCompanyName() == 1) && !(session.useLocationName()) || isPdf ? "<h3 class=\"locationname\">" + location + "</h3>" : ""));
            ApplicationHelper.appendHtml(html, "<div class='coyaddress'>" + address + (ApplicationHelper.hasText(phone) ? "<br/>" + phone : "") + (!ApplicationHelper.hasText(email) && !ApplicationHelper.hasText(website) ? "" : "<br/>" + email + "  " + website) + "</div>");
        } else {
            if (ApplicationHelper.hasText(session.companySlogan())) {
                ApplicationHelper.appendHtml(html, "<h3 class=\"coyslogan\" >" + session.companySlogan() + "</h3> ");
            }
            writeCompanyAddress(html, session);
        }
        ApplicationHelper.appendHtml(html, "</div>");
        ApplicationHelper.appendHtml(html, "<div class=\"bold bold2 transactiontitle \" style=\"width:30%;text-align: center; float:left; padding-top: 40px;\">" + transactionheader + "</div>");

        ApplicationHelper.appendHtml(html, "</div>");
    }

    /**
     * Template 5: the title floats left at 30%, and the name and logo both float right. Because
     * the name block floats right first, it sits at the far right with the logo to its left.
     */
    protected void writeNarrowRightHeader(
        StringBuilder html,
        UserSession session,
        String transactionheader,
        String location,
        String phone,
        String address,
        String email,
        String website,
        int layout,
        boolean isPdf,
        boolean isEmail)
    {

        ApplicationHelper.appendHtml(html, "<div class=\"headercname_logo\">");

        ApplicationHelper.appendHtml(html, "<div class=\"bold bold2 transactiontitle \" style=\"width:30%;text-align: center; float:left; padding-top: 40px;\">" + transactionheader + "</div>");

        ApplicationHelper.appendHtml(html, "<div  class=\"printheadercname ph2\" style=\"width:45%;text-align: left; float:right;\">" + ((session.showCompanyName() != 1 && !isPdf) ? "" : "<h1 class=\"boldheader coyname\" >  " + (session.useLocationName() ? location : session.getCompanyName()) + "</h1>"));
        if (session.showLocationAddress() == 1) {
            ApplicationHelper.appendHtml(html, "" + ((session.showCompanyName() == 1) && !(session.useLocationName()) || isPdf ? "<h3 class=\"locationname\">" + location + "</h3>" : ""));
            ApplicationHelper.appendHtml(html, "<div class='coyaddress'>" + address + (ApplicationHelper.hasText(phone) ? "<br/>" + phone : "") + (!ApplicationHelper.hasText(email) && !ApplicationHelper.hasText(website) ? "" : "<br/>" + email + "  " + website) + "</div>");
        } else {
            if (ApplicationHelper.hasText(session.companySlogan())) {
                ApplicationHelper.appendHtml(html, "<h3 class=\"coyslogan\" >" + session.companySlogan() + "</h3> ");
            }
            writeCompanyAddress(html, session);
        }
        ApplicationHelper.appendHtml(html, "</div>");

        if (session.showLogo() == 1) {
            ApplicationHelper.appendHtml(html, "<div  class=\"printheaderlogo ph2\" style=\"width:24%; margin-right:1%;text-align: center; float:right; vertical-align: middle;overflow: hidden;\">    \t<img style=\"width:100%;object-fit: contain;\" src=\"" + (isPdf || isEmail ? session.logoUrl() : "getClientRes?ch=1&ID=" + session.logoFileName()) + "\"  class=\"comppic2 \" alt=\" \"  /> " + "</div>");
        }

        ApplicationHelper.appendHtml(html, "</div>");
    }

    /**
     * Appends nothing; it is a header writer that produces no output.
     */
    protected void writeEmpty(
        StringBuilder html,
        String transactionheader,
        String location)
    {

    }
// =========================================================================== FOOTER WRITTERS - start

    protected String buildAuthCode(int type, int completesale, String orderNum, String toProduceId, String itemnum, long toProduceTime, double toProduceQty, String authSeed, UserSession session)
    {
        // Uses an empty location ID, so the type 1 code ends with an underscore and nothing after
        // it.
        return buildAuthCode(type, completesale, orderNum, toProduceId, itemnum, toProduceTime, toProduceQty, authSeed, "", session);
    }

    /**
     * Builds an authenticity code: the first five characters of a hash, followed by the hashed
     * fields in plain text, joined by underscores. The plain part holds every hashed input except
     * the session's authSeed, so the prefix can only be recomputed by something that knows that
     * seed. For example, the default branch with completesale 1, orderNum "55" and itemnum "9"
     * yields five hash characters followed by "_1_55_9".
     */
    protected String buildAuthCode(int type, int completesale, String orderNum, String toProduceId, String itemnum, long toProduceTime, double toProduceQty, String authSeed, String locationid, UserSession session)
    {
        String this_ret = "";
        switch (type) {
            case 1:
                // Type 1 first turns the ampersand entities into spaces and removes the quote
                // entity, then runs sanitize and truncate on the result. authSeed must not be null
                // here.
                authSeed = ApplicationHelper.sanitize(authSeed.replace("&amp;", " ").replace("&#38;", " ").replace("&#34;", ""));
                authSeed = ApplicationHelper.truncate(authSeed, 0, 10);
                // The current time is both hashed and printed, so two codes built for the same
                // order at different moments differ.
                long seedTime = ApplicationHelper.timeNow();
                String authcode = ApplicationHelper.hashString(ApplicationHelper.authSeed(session) + "_" + completesale + "_" + orderNum + "_" + toProduceId + "_" + itemnum + "_" + toProduceTime + "_" + toProduceQty + "_" + seedTime + "_" + authSeed + "_" + locationid);
                authcode = ApplicationHelper.truncate(authcode, 0, 5);

                authcode += "_" + completesale + "_" + orderNum + "_" + toProduceId + "_" + itemnum + "_" + toProduceTime + "_" + toProduceQty + "_" + seedTime + "_" + authSeed + "_" + locationid;

                this_ret = authcode;
                break;
            default:
                // The default branch hashes only the session seed, completesale, orderNum and
                // itemnum, and passes the hash through encodeKey before truncating. writeFooter's
                // offline generator builds a key of this same shape in the browser.
                String tmpKey = ApplicationHelper.encodeKey(ApplicationHelper.hashString(ApplicationHelper.authSeed(session) + "_" + completesale + "_" + orderNum + "_" + itemnum));
                tmpKey = ApplicationHelper.truncate(tmpKey, 0, 5);
                tmpKey += "_" + completesale + "_" + orderNum + "_" + itemnum;
                this_ret = tmpKey;
        }
        return this_ret;
    }

    protected void writeQrCode(StringBuilder data1, UserSession session, String authcode)
    {
        // Both margins are zero, so pMaxWidth and pmaxHeight are zero and the div and the QR
        // canvas are each exactly iSize square.
        float py = 0.0F;
        float px = 0.0F;
        // The box size is computeWidth applied to the code length, so longer codes get larger
        // boxes.
        int iSize = ApplicationHelper.computeWidth(authcode.length());
        int pMaxWidth = (int) ((float) (py / 100) * iSize);
        int pmaxHeight = (int) ((float) (px / 100) * iSize);

        // Writes a fixed-size PrintAuth div, loads qrcode.min.js and defines remakeQRBarcode,
        // which empties the div and draws a new QR code. It then calls the function with the code,
        // placed inside a single-quoted JS string.
        ApplicationHelper.appendHtml(data1, "<div id=\"PrintAuth\" class=\"PrintAuthQR\" style=\"background-color:#fff;width:" + (iSize + pMaxWidth) + "px;height:" + (iSize + pMaxWidth) + "px; overflow:hidden;\">" + "</div>"
            + "<script src='res/js/qrcode.min.js'></script>" + "<script type=\"text/javascript\">\n" + "function remakeQRBarcode(codedata){" + "$('#PrintAuth').empty();" + "var qrcoder = new QRCode(document.getElementById(\"PrintAuth\"), {\n" + "width: " + (iSize + pmaxHeight) + ",\n" + "height: " + (iSize + pmaxHeight) + "\n" + "});\n" + "\tqrcoder.makeCode(codedata);\n" + "} " + "remakeQRBarcode('" + authcode + "');" + "</script>");

    }

    protected void writeBarcode(StringBuilder data1, UserSession session, String authcode)
    {
        // The setting is lower-cased and compared ignoring case, so "qr" in any case clears the
        // format. The JsBarcode call then has no format option and the library default applies.
        // The setting must not be null.
        String barcodeFormat = session.getSetting("PrintedTransactionAuthenticityBCode").toLowerCase();

        if (barcodeFormat.equalsIgnoreCase("qr")) {
            barcodeFormat = "";
        }
        // The barcode path also stamps the print time. It defines remakeQRBarcode under the same
        // name as the QR path, so callers such as the offline generator work with either kind.
        ApplicationHelper.appendHtml(data1, "<div id=\"PrintAuth\" class=\"PrintAuth\" style=\"background-color:#fff;width:100%;clear:both;height:70px;padding: 5px; \"><span style=\"clear:both;\" class='timeprinted'>Time Printed: " + ApplicationHelper.formatPrintedTime(session.dateFormat, session.timeZone()) + "</span>" + "<img style=\"clear:both;\" id=\"barcode\"/>" + "</div>"
            + "<script src='res/js/JsBarcode.code128.min.js'></script>" + "<script type=\"text/javascript\">\n" + "function remakeQRBarcode(codedata){" + "JsBarcode(\"#barcode\", codedata, {\n" + (!barcodeFormat.isEmpty() ? " format: \"" + barcodeFormat + "\",\n" : "") + "  width:1,\n" + "  height:40,\n" + "  displayValue: false\n" + "});" + "} " + "remakeQRBarcode('" + authcode + "');" + "</script>");

    }

    /**
     * Closes the page opened by writeDocumentStart and writeHeader, and adds the signatures,
     * authenticity code, footers and custom scripts.
     */
    protected void writeFooter(StringBuilder html, UserSession session, String salesRep, String signaturePath, int layout, String customerLastName, String customerFirstName, String printedTransactionAuthenticCode, String transactionId, int orderType_suppinv, boolean isPdf, boolean isEmail)
    {

        // Closes maincontentdiv, which writeHeader opened.
        ApplicationHelper.appendHtml(html, "</div>");

        // PDF gets a single "Prepared by" line instead of the signature blocks, so it never
        // contains an authenticity code.
        if (isPdf) {

            ApplicationHelper.appendHtml(html, "<div class='printfootersign' style=\"text-align:center; width:100%;float: left;\">" + ApplicationHelper.translate(session, "Prepared by") + ": <span>" + salesRep + "</span></div>");
        } else {
            writeSignatures(html, session, salesRep, signaturePath, layout, customerLastName, customerFirstName, printedTransactionAuthenticCode, orderType_suppinv, isEmail);
        }

        if (isPdf) {

            // In PDF a footer block is added when powered-by is on or planType is 5. Powered-by
            // wins; otherwise the sent-by footer is used.
            if ((session.showPoweredBy() || session.planType() == 5)) {
                ApplicationHelper.appendHtml(html, "<div style=\"margin: 5px 0 20px;padding: 0 0 20px;border-bottom: 2px solid #BECBCF;clear: both;text-align: center;width:100%;\"> </div>");
                ApplicationHelper.appendHtml(html, "<div style=\"padding-left: 5%;width:95%;clear: both;\">");

                if (session.showPoweredBy()) {
                    ApplicationHelper.appendHtml(html, ApplicationHelper.poweredByFooter(session));
                } else {
                    ApplicationHelper.appendHtml(html, ApplicationHelper.sentByFooter(session));
                }
                ApplicationHelper.appendHtml(html, "</div>");
            }
        } else {
            if (session.showPoweredBy()) {
                ApplicationHelper.appendHtml(html, ApplicationHelper.poweredByFooter(session));
            }
        }

        if (!(isPdf)) {

            // When the session disallows printing, a print-media rule hides the whole Container,
            // so the printed page comes out empty while the screen is unchanged.
            if (!(session.allowPrint())) {
                ApplicationHelper.appendHtml(html, "<style media=\"print\" type=\"text/css\">     #Container { display: none !important; visibility:hidden !important; }</style>");
            }
            ApplicationHelper.appendHtml(html, session.printFooterHtml(false));
        }

        // Closes Wrapper and Container from writeDocumentStart. This must come after every footer
        // element so that they stay inside the container.
        ApplicationHelper.appendHtml(html, "</div></div>");
        if (!(isPdf) && !(isEmail)) {

            // The PrintJS setting is wrapped in customcodeonready. It runs at once only when
            // offline QR is off. With offline QR on, the function is only defined, next to
            // generateQRBarcodeOffline, which turns the first underscore of the ID into a slash
            // and rebuilds a key of the default buildAuthCode shape before drawing it.
            ApplicationHelper.appendHtml(html, "<script> function customcodeonready(){$(document).ready(function(){\n" + session.getSetting("PrintJS") + "\n });" + "}" + (!offlineQrEnabled ? " customcodeonready();\n" : "") + (offlineQrEnabled ? " function generateQRBarcodeOffline(id,type,uid){id=id.replace('_','/');var key_=''+CryptoJS.MD5('" + ApplicationHelper.authSeed(session) + "'+'_'+type+'_'+id+'_'+uid); " + "key_=filter(key_).substr(0,5);" + "key= key_+'_'+type+'_'+id+'_'+uid; " + "remakeQRBarcode(key);" + "} " : "") + "</script>");

        }
        // PrintCSS is appended again at the very end for PDF, so it comes after, and in the
        // cascade overrides, the stylesheets inlined in the head.
        if (isPdf) {
            ApplicationHelper.appendHtml(html, "<style type=\"text/css\" > " + session.getSetting("PrintCSS") + "</style>");
        }

        if (!(isPdf)) {

            ApplicationHelper.appendHtml(html, "</body></html> \n");
        }
    }

    /**
     * Lays out the "Prepared By" and "Prepared For" blocks and places the authenticity code
     * according to orderType_suppinv. A value of 1 gives the code alone, 3 puts it after both
     * blocks, and any other value puts it between them. The code appears only when it is
     * non-empty, printAuthEnabled is true and the output is not e-mail.
     */
    protected void writeSignatures(StringBuilder html, UserSession session, String salesRep, String signaturePath, int layout, String customerLastName, String customerFirstName, String printedTransactionAuthenticCode, int orderType_suppinv, boolean isEmail)
    {

        if (!(orderType_suppinv == 1)) {
            // The two signature columns are 49% wide each, or 33% when the code will sit between
            // them as a third column. For type 3 they stay at 49%, because the code goes below.
            String signWidth = "49";

            if (((orderType_suppinv != 3) && !isEmail) && session.printAuthEnabled() && (printedTransactionAuthenticCode != null && !printedTransactionAuthenticCode.isEmpty())) {

                signWidth = "33";
            }
            String signstyle = "";

            // Only the receipt layout draws a captured signature: an SVG path in a 250 by 200
            // viewBox, stretched to a 55px tall box.
            if ((layout == 1) && ApplicationHelper.hasText(signaturePath)) {
                signstyle = "height:55px;";
            }

            ApplicationHelper.appendHtml(html, "<div  class=\"printfootersign\" ><div id=\"PrintSignLeft\" style=\"width:" + signWidth + "%; \">" + "<div  class=\"footerpreparedsign\" style=\"" + signstyle + "\" >" + (layout == 1 && (signaturePath != null && !signaturePath.isEmpty()) ? "<svg class=\"svgsign\" style=\"" + signstyle + "\"" + " viewBox=\"0 0 250 200\"" + " preserveAspectRatio=\"none\"" + " >" + "<path " + "d=\"" + signaturePath + "\" " + "style=\"stroke: #000; stroke-width: 2; stroke-dasharray: 0; stroke-linecap: round; stroke-linejoin: round; stroke-miterlimit: 10; fill: none; opacity: 1;\" \n" + "stroke-linecap=\"round\" />" + "</svg>" : "") + "</div>" + "<div class=\"footerpreparedby\" >" + "\t \t<p class=\"center\" ><span style=\"text-decoration:overline\">" + ApplicationHelper.translate(session, "Prepared By") + ": </span><br/>(  " + salesRep + ") </p>" + "</div>" + "</div>");

            if ((orderType_suppinv != 3) && !isEmail) {
                if (session.printAuthEnabled() && (printedTransactionAuthenticCode != null && !printedTransactionAuthenticCode.isEmpty())) {

                    ApplicationHelper.appendHtml(html, "<div id=\"PrintAuthDiv\" >");

                    // Only the exact value "QR" selects the QR writer; any other value, including
                    // lower-case "qr", goes to writeBarcode.
                    if (session.getSetting("PrintedTransactionAuthenticityBCode").equals("QR")) {
                        writeQrCode(html, session, printedTransactionAuthenticCode);
                    } else {
                        writeBarcode(html, session, printedTransactionAuthenticCode);
                    }
                    ApplicationHelper.appendHtml(html, "</div>");
                }
            }

            ApplicationHelper.appendHtml(html, "<div id=\"PrintSignRight\" style=\"width:" + signWidth + "%;\">" + "<div  class=\"footerpreparedsign\"  style=\"" + signstyle + "\" >           \n" + "</div>" + "<div  class=\"footerpreparedfor\" >           \n" + "<p class=\"center\" ><span style=\"text-decoration:overline\">" + ApplicationHelper.translate(session, "Prepared For") + ": </span><br/>(  <span id=\"print_customernamesign\">" + customerFirstName + " " + customerLastName + "</span> " + ") </p>" + "</div>" + "</div>" + "</div>");

            if ((orderType_suppinv == 3) && !isEmail) {

                if (session.printAuthEnabled() && (printedTransactionAuthenticCode != null && !printedTransactionAuthenticCode.isEmpty())) {

                    ApplicationHelper.appendHtml(html, "<div id=\"PrintAuthDiv\" >");

                    if (session.getSetting("PrintedTransactionAuthenticityBCode").equals("QR")) {
                        writeQrCode(html, session, printedTransactionAuthenticCode);
                    } else {
                        writeBarcode(html, session, printedTransactionAuthenticCode);
                    }
                    ApplicationHelper.appendHtml(html, "</div>");

                }
            }

        } else if ((!isEmail && session.printAuthEnabled() && (printedTransactionAuthenticCode != null && !printedTransactionAuthenticCode.isEmpty()))) {

            ApplicationHelper.appendHtml(html, "<div id=\"PrintAuthDiv\" >");

            // Same QR-or-barcode choice as in the other two placements, here for type 1, which has
            // no signature blocks.
            if (session.getSetting("PrintedTransactionAuthenticityBCode").equals("QR")) {

                writeQrCode(html, session, printedTransactionAuthenticCode);
            } else {
                writeBarcode(html, session, printedTransactionAuthenticCode);
            }

            ApplicationHelper.appendHtml(html, "</div>");

        }

    }
//===============================================================================

    public void writeCustomFields(UserSession session, StringBuilder html, List<ColumnDef> transAddFieldsHashmap, String tname, String ID, String viewOrTbale, boolean editable, boolean isEmail)
    {

        // Writes the extra fields whose placement equals viewOrTbale. Each field gets a print text
        // and, when editable, an input whose changes are saved through an Ajax call.
        ListIterator<ColumnDef> keys2 = null;
        ColumnDef tmpcol;

        // A null list writes nothing, not even the save script.
        if (transAddFieldsHashmap != null) {
            // ijk flips between 0 and 1 for each field with a matching placement. It alternates
            // the reven and rodd classes, or left and right floats in e-mail.
            int ijk = 0;
            keys2 = transAddFieldsHashmap.listIterator();
            while (keys2.hasNext()) {

                tmpcol = keys2.next();
                // Placement "1" fields become table rows and placement "0" fields become
                // paragraphs. Fields with any other placement are skipped and do not flip ijk.
                if (tmpcol.placement.equals(viewOrTbale)) {
                    String ft = tmpcol.dataType;
                    // The escaped value is used both for the printed text and inside the editor
                    // attributes.
                    String val = ApplicationHelper.escapeHtml(tmpcol.value);
                    String edi = "";
                    // An editor is built only when the call allows editing and the field's own
                    // editable flag is "1". The data type, compared ignoring case, picks the
                    // control, and an unknown type gets a plain text input.
                    if (editable && tmpcol.editable.equals("1")) {

                        if (ft.equalsIgnoreCase("DATE")) {

                            edi = "<input onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\" class=\"i-form-control\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}\"  name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\" type=\"date\" value=\"" + val + "\"  oldvalue=\"" + val + "\"/>";

                        } else if (ft.equalsIgnoreCase("DATETIME")) {

                            // DATETIME values are reformatted with the pattern yyyy-MM-dd hh:mm a
                            // before they are placed in the datetime-local input.
                            String txt1 = ApplicationHelper.formatDateString(val, "yyyy-MM-dd hh:mm a");

                            edi = "<input onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\" class=\"i-form-control\" pattern=\"[0-9]{4}-[0-9]{1,2}-[0-9]{1,2}(T| )[0-9]{2}:[0-9]{2}\" name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\" type=\"datetime-local\" value=\"" + txt1 + "\"  oldvalue=\"" + txt1 + "\"/>";

                        } else if (ft.equalsIgnoreCase("BOOL")) {

                            edi = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\"  name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\"  oldvalue=\"" + val + "\">"
                                + "<option value='0' " + (val.equals("0") ? "selected" : "") + ">" + ApplicationHelper.translate(session, "No") + "</option>"
                                + "<option value='1' " + (val.equals("1") ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Yes") + "</option>"
                                + "</select>";

                        } else if (ft.equalsIgnoreCase("THREESTATES")) {
                            edi = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\"   name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\" style=\"max-width:100px;\"  oldvalue=\"" + val + "\">"
                                + "<option value='-1' " + (val.equals("-1") ? "selected" : "") + ">" + ApplicationHelper.translate(session, "NOT-YET") + "</option>"
                                + "<option value='0' " + (val.equals("0") ? "selected" : "") + ">" + ApplicationHelper.translate(session, "IN-PROGRESS") + "</option>"
                                + "<option value='1' " + (val.equals("1") ? "selected" : "") + ">" + ApplicationHelper.translate(session, "COMPLETED") + "</option>"
                                + "</select>";
                        } else if (ft.equalsIgnoreCase("LIST")) {
                            // LIST options come from the comma-separated options string. Each
                            // option is trimmed and escaped, and the current value is selected
                            // ignoring case.
                            String[] dlist = tmpcol.options.split(",");

                            edi = "<select class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\"  name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\"  oldvalue=\"" + val + "\">";

                            for (String dlist1 : dlist) {
                                String litem = ApplicationHelper.escapeHtml(dlist1.trim());
                                edi += "<option value='" + litem + "' " + (val.equalsIgnoreCase(litem) ? "selected" : "") + ">" + litem + "</option>";
                            }
                            edi += "</select>";

                        } else if (ft.equalsIgnoreCase("TEXT")) {
                            edi = "<textarea class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\"   name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\"  oldvalue=\"" + val + "\" >" + val + "</textarea>";

                        } else if (ft.equalsIgnoreCase("INT") || ft.equalsIgnoreCase("REAL") || ft.equalsIgnoreCase("DECIMAL")) {
                            edi = "<input pattern=\"[0-9]+([\\.,][0-9]+)?\" onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\" class=\"numeric2 i-form-control\"  name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\" type=\"text\" value=\"" + val + "\"  oldvalue=\"" + val + "\"/>";

                        } else {

                            edi = "<input class=\"i-form-control\" onchange=\"saveinvoiceadddfeild(this,'" + ft + "')\"   name=\"" + ApplicationHelper.escapeHtml(tmpcol.name) + "\" type=\"text\" value=\"" + val + "\" oldvalue=\"" + val + "\"/>";
                        }
                    }
                    // The printed text for BOOL is "Yes" for "1" and "No" for anything else. For
                    // THREESTATES, "1" is Completed, "-1" is Not Yet and any other value is In
                    // Progress. Unlike the select labels these words are not translated.
                    if (ft.equalsIgnoreCase("BOOL")) {
                        if (val.equals("1")) {
                            val = "Yes";
                        } else {
                            val = "No";
                        }
                    } else if (ft.equalsIgnoreCase("THREESTATES")) {
                        if (val.equals("1")) {
                            val = "Completed";
                        } else {
                            if (val.equals("-1")) {
                                val = "Not Yet";
                            } else {
                                val = "In Progress";
                            }
                        }
                    }
                    // When no editor was built, the editor span repeats the printed text.
                    if (edi.isEmpty()) {
                        edi = val;
                    }
                    switch (viewOrTbale) {
                        case "1":
                            // E-mail rows are written only for fields marked printVisible "1" and
                            // show the plain text. Other outputs always write the row with both
                            // spans, hidden on print when printVisible is "0".
                            if (isEmail) {
                                if (tmpcol.printVisible.equals("1")) {
                                    ApplicationHelper.appendHtml(html, " <tr class=\"" + session.cssClassName(tmpcol.label) + "\">" + "<td>" + ApplicationHelper.escapeHtml(tmpcol.label) + ": </td>" + "<td class=\"left3 b\" >" + val + " </td>" + "</tr>");
                                }
                            } else {
                                ApplicationHelper.appendHtml(html, "          <tr class=\"" + (tmpcol.printVisible.equals("0") ? "hideonprint" : "") + "  " + session.cssClassName(tmpcol.label) + " \">" + "<td>" + ApplicationHelper.escapeHtml(tmpcol.label) + ": </td>" + "<td class=\"left3 b\" >" + "<span class='showonprint2'>" + val + "</span><span class='hideonprint'>" + edi + "</span>" + "</td>" + "</tr>");

                            }
                            break;
                        case "0":
                            if (isEmail) {
                                if (tmpcol.printVisible.equals("1")) {

                                    // In e-mail the first field of each pair floats left and
                                    // starts a new line, and the second floats right, giving two
                                    // columns of about 45%.
                                    ApplicationHelper.appendHtml(html, " <p   style=\"display:inline; text-align: left;clear:none;     margin-right:10px;    margin-bottom:0px;  border: 1px dotted #ccc;padding: 5px;width:45%; " + (ijk != 0 ? "float:right;" : "float:left;clear:both;") + "\">" + ApplicationHelper.escapeHtml(tmpcol.label) + ":" + val + "</p>");

                                }
                            } else {
                                ApplicationHelper.appendHtml(html, "          <p  class=\" " + (ijk != 0 ? "rodd" : "reven") + " " + (tmpcol.printVisible.equals("0") ? "hideonprint" : "") + "  " + session.cssClassName(tmpcol.label) + "  \">" + ApplicationHelper.escapeHtml(tmpcol.label) + ":" + "<span class='showonprint2 " + ft + "'>" + val + "</span><span class='hideonprint'>" + edi + "</span>" + "</p>");

                            }
                            break;
                    }
                    // The flip happens even when an e-mail field was skipped for being invisible,
                    // so the left and right pattern counts skipped fields too.
                    ijk = ijk == 0 ? 1 : 0;
                }
            }
            // Defines saveinvoiceadddfeild once per call. It saves only when the value differs
            // from the oldvalue attribute and updates that attribute first. It copies the shown
            // text (the option text for selects) into the preceding print span, then sends tname,
            // ID, the value, the field name, the shown text and the data type by GET. The server
            // reply is ignored.
            if (!(isEmail) && editable) {

                ApplicationHelper.appendHtml(html, "<script type=\"text/javascript\">function saveinvoiceadddfeild(obj1,DataType){ " + "var obj=$(obj1);" + "var oldvalue=obj.attr('oldvalue');" + "var value=obj1.value;" + "if(value!=oldvalue){" + "obj.attr('oldvalue',value);" + "var valued=obj1.value;" + "if(obj1.tagName.toLowerCase()=='select') valued=obj1.options[obj1.selectedIndex].text;" + "obj.parent().prev().text(valued);" + "$.ajax({    type: 'GET',    cache:false,   dataType :'html',     url: 'Sales_InvoiceAddFieldUpdate.jsp?tname=" + tname + "&ID=" + ID + "&val='+encodeURIComponent(value)+'&Fname='+encodeURIComponent(obj1.name)+'&valued='+encodeURIComponent(valued)+'&dt='+DataType," + "     success: function(data, textStatus){" + "     }," + "     error: function (XMLHttpreq, textStatus) {" + "  }" + "   });" + "}" + "}" + "</script>");
            }

        }
    }

    /**
     * Writes the head styles: the font family, the base invoice sheet, layout-specific sheets and
     * page sizes, and finally the PrintCSS setting.
     */
    public void writeStyles(StringBuilder html, UserSession session, int layout, boolean isPdf)
    {

        ApplicationHelper.appendHtml(html, "<style  type=\"text/css\" >" + "body{" + "    font-family:" + session.getSetting("PrintPageFontFamily") + ";" + "}" + "</style>");

        // PDF inlines the stylesheet contents through appendCssFile, while browser output links
        // the same files.
        if (isPdf) {

            ApplicationHelper.appendHtml(html, "<style  type=\"text/css\" >");
            ApplicationHelper.appendCssFile(html, "res/css/invoice_new.css", true, session.basePath);
            ApplicationHelper.appendHtml(html, "</style>");

        } else {
            ApplicationHelper.appendHtml(html, "<link href=\"res/css/invoice_new.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"all\"/>");
        }

        // Layout 1 adds the receipt sheet, a 400px container and print rules from posFontSize and
        // posMaxWidth. Layouts 0 and 3 add printinvoice.css. Layout 2 adds nothing here.
        switch (layout) {
            case 1:
                // receipt layout
                if (isPdf) {

                    ApplicationHelper.appendHtml(html, "<style  type=\"text/css\" >");
                    ApplicationHelper.appendCssFile(html, "res/css/print_line_pos.css", true, session.basePath);
                    ApplicationHelper.appendHtml(html, "</style>");

                } else {
                    ApplicationHelper.appendHtml(html, "<link href=\"res/css/print_line_pos.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/>");
                }
                ApplicationHelper.appendHtml(html, "<style type=\"text/css\" >#Container{max-width:400px;}</style>");
                // The rule applies to every element in print, or in all media for PDF. For
                // example, posFontSize 12 and posMaxWidth 3 give "font-size:12px; max-width:3in".
                ApplicationHelper.appendHtml(html, "<style media=\"" + (isPdf ? "all" : "print") + "\">" + "* {" + "font-size:" + session.posFontSize() + "px;" + "max-width:" + session.posMaxWidth() + "in !important;" + "}" + ".applicationadvert{ font-size:70% !important;" + "}" + "@page {\n" + "  margin: 7pt 7pt 7pt 7pt;\n" + "}" + "</style>");
                break;
            case 3:
            case 0:
                // common
                if (isPdf) {

                    ApplicationHelper.appendHtml(html, "<style  type=\"text/css\" >");
                    ApplicationHelper.appendCssFile(html, "res/css/printinvoice.css", true, session.basePath);
                    ApplicationHelper.appendHtml(html, "</style>");
                } else {
                    ApplicationHelper.appendHtml(html, "<link href=\"res/css/printinvoice.css\" type=\"text/css\" rel=\"stylesheet\"  media=\"print\"/>");
                }
                // Layout 3 links print_line_pos_2.css with no media attribute, so it applies on
                // screen as well as in print.
                if (layout == 3) {

                    if (isPdf) {

                        ApplicationHelper.appendHtml(html, "<style  type=\"text/css\" >");
                        ApplicationHelper.appendCssFile(html, "res/css/print_line_pos_2.css", true, session.basePath);
                        ApplicationHelper.appendHtml(html, "</style>");

                    } else {
                        ApplicationHelper.appendHtml(html, "<link href=\"res/css/print_line_pos_2.css\" type=\"text/css\" rel=\"stylesheet\"  />");
                    }

                } else {
                    float pageWidth = session.pageWidth();
                    float pageHeight = session.pageHeight();

                    // A positive pageWidth sets a custom page size, for example 8.5 by 11 gives
                    // "size: 8.50in 11.00in" with the container capped at that width. A zero or
                    // negative width falls back to A4 portrait with an 8.27in container.
                    if (pageWidth > 0) {
                        ApplicationHelper.appendHtml(html, "<style media=\"" + (isPdf ? "all" : "print") + "\"> "
                            + "@page {\n" + "  size: " + ApplicationHelper.formatDecimal(pageWidth, 2) + "in " + ApplicationHelper.formatDecimal(pageHeight, 2) + "in;  \n" + "  margin-top: 5pt;\n" + "  margin-left: 10pt;\n" + "  margin-right: 10pt;\n" + "  margin-bottom: 5pt;\n" + "}"
                            + "#Container{" + "margin:0 auto; text-align:center; float:none;" + "max-width:" + ApplicationHelper.formatDecimal(pageWidth, 2) + "in !important;" + "}"
                            + "#Wrapper{" + " min-height:" + ApplicationHelper.formatDecimal(pageHeight, 2) + "in !important;" + "}" + "</style>");
                    } else {
                        ApplicationHelper.appendHtml(html, "<style media=\"" + (isPdf ? "all" : "print") + "\"> "
                            + "@page {\n" + "  size: A4 portrait;  \n" + "  margin-top: 5pt;\n" + "  margin-left: 10pt;\n" + "  margin-right: 10pt;\n" + "  margin-bottom: 5pt;\n" + "}"
                            + "#Container{" + "max-width: 8.27in  !important;" + "}"
                            + "#Wrapper{" + " min-height: 11.15in  !important;" + "}" + "</style>");
                    }
                }
                break;
        }

        // PrintCSS comes last so it overrides the sheets above. It applies to all media for PDF
        // but only to print otherwise.
        ApplicationHelper.appendHtml(html, "<style media=\"print\"> .note-popover,.popover{display:none;}</style><style media=\"" + (isPdf ? "all" : "print") + "\"> " + session.getSetting("PrintCSS") + "</style>");
    }

    public void writeScripts(HttpServletRequest request, StringBuilder html, UserSession session, int layout)
    {
        // this adds any css or js that needed by printing options to the header

        ApplicationHelper.appendJsLibs(html, session);
        // The shared JS and CSS libraries come before invoice.js and invoice_mobile.js, so those
        // scripts can rely on them.
        ApplicationHelper.appendCssLibs(html, session);

        ApplicationHelper.appendHtml(html, "<script src=\"res/js/invoice.js?sn=1\"></script>" + "<script src=\"res/js/invoice_mobile.js?sn=3\"></script>");

        int printthedocument = 0;
        // Any _pp parameter asks for printing. It takes effect only when the session's autoPrint
        // is 1, and then printFrame runs two seconds after the page is ready.
        if (ApplicationHelper.getParameterOrNull(request, "_pp") != null) {
            printthedocument = 1;
        }

        // Opens the document-ready handler, which stays open until the next append closes it. It
        // fills otherverifycodes when that variable has text, and for layout 1 transposes the
        // SalesItems table unless offline QR is on.
        ApplicationHelper.appendHtml(html, "<script type=\"text/javascript\">var otherverifycodesdata='';\n$(document).ready(function(){\n"
            + "if(otherverifycodesdata!='')$('#otherverifycodes').text(otherverifycodesdata);\n"
            + (layout == 1 ? "" + (!offlineQrEnabled ? " if(document.getElementById('SalesItems')) transposetableSalesitems('SalesItems');\n" : "") : ""));

        if ((printthedocument == 1) && (session.autoPrint() == 1)) {
            ApplicationHelper.appendHtml(html, "\nsetTimeout( function () { printFrame();\n},2000 );");
        }

        // printFrame removes the print links first when there is no rto parameter and
        // LogShowReopenedPrintouts is 1. After printing it closes the view three seconds later
        // when there is no rto and either that setting or autoPrint is on. A standalone window
        // closes itself; otherwise the MDI window named by the hookid parameter is removed, quoted
        // with JSONObject.quote.
        ApplicationHelper.appendHtml(html, "\n});\n"
            + "function printFrame()\n{\n" + (!ApplicationHelper.hasText(ApplicationHelper.getParam(request, "rto")) && (session.getIntSetting("LogShowReopenedPrintouts") == 1) ? "$('.printlink').remove();\n" : "")
            + "    window.focus();\n"
            + "    window.print();\n"
            + (!ApplicationHelper.hasText(ApplicationHelper.getParam(request, "rto")) && ((session.getIntSetting("LogShowReopenedPrintouts") == 1) || (session.autoPrint() == 1)) ? "setTimeout( function () {" + (session.standaloneWindow ? " top.$(window.frameElement).parent('.myIframe').remove();window.close();" : " top.pU.removeMDI(top.$(top.document.getElementById(" + JSONObject.quote(String.valueOf(ApplicationHelper.getParam(request, "hookid"))) + ")));") + "}, 3000);" : "")
            + "return false;\n"
            + "}\n"
            + "</script>");

    }

    public String buildPrintLinks(HttpServletRequest request, UserSession session, int layout)
    {
        // A missing query string is treated as empty, so the links below never contain the text
        // "null".
        String qs = request.getQueryString() == null ? "" : request.getQueryString();
        // PL is appended only when the query does not already carry it. The leading "&" lets a PL
        // at the start of the query match too. For example, "id=5&PL=1" gives an empty plParam,
        // while "id=5" with layout 3 gives "&PL=3".
        String plParam = ("&" + qs).toLowerCase().contains("&pl=") ? "" : "&PL=" + layout;
        // changeprinter strips any PL=0 to PL=3 from the current URL, with or without a leading
        // "&", then appends the chosen layout and reloads.
        String printlinks = "\t <div class=\"right  hideonprint printlink\" style='margin-bottom: 2px;'>"
            + "<script> function changeprinter(t){var str=document.location+'';str=str.replace('&PL=3','');str=str.replace('PL=3','');str=str.replace('&PL=2','');str=str.replace('PL=2','');str=str.replace('&PL=1','');str=str.replace('PL=1','');str=str.replace('&PL=0','');str=str.replace('PL=0','');str=str+'&PL='+t;document.location=str;return false;}</script>"
            + "<a style=\"margin-right:15px;\" onclick=\"printFrame()\">" + ApplicationHelper.translate(session, "Print") + "</a>"
            + (session.thermalPrintEnabled ? "<a class='otherlinksnearprint1' style=\"margin-right:15px;\" onclick=\"mobile_printthermal(); return false;\">" + ApplicationHelper.translate(session, "Print-Thermal") + "</a>" : "")
            + "<a class='otherlinksnearprint1' style=\"margin-right:15px;\" onclick=\"mobile_doShareThis(); return false;\">" + ApplicationHelper.translate(session, "Share") + "</a>"
            + "<a class='otherlinksnearprint' style=\"margin-right:15px;\" href=\"" + ApplicationHelper.escapeHtml(request.getRequestURL() + "?" + qs + "&ppdf=1&css4pdfprint=1" + plParam) + "\" target=\"blank\" >" + ApplicationHelper.translate(session, "Save as PDF") + "</a>"
            + ""
            + (session.mobileLayout ? "<br/>" : "");

        // The e-mail link passes the servlet path and the current query to emailtransaction.jsp.
        // The whole URL is HTML-escaped for the attribute.
        printlinks += "<a class='otherlinksnearprint' style=\"\" href=\"" + ApplicationHelper.escapeHtml("emailtransaction.jsp?a=" + request.getServletPath() + plParam + "&" + qs) + "\" >" + ApplicationHelper.translate(session, "Email Transaction") + "</a>";

        // The layout menu lists the options in the order 0, 1, 3, 2 and preselects the current
        // layout.
        printlinks = printlinks
            + "<select style='margin-left:15px; max-width:100px;' class='otherlinksnearprint' onchange='changeprinter(this.value)'>"
            + "<option value='0' " + (layout == 0 ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Common Layout") + "</option>"
            + "<option value='1' " + (layout == 1 ? "selected" : "") + ">" + ApplicationHelper.translate(session, "POS Layout") + "</option>"
            + "<option value='3' " + (layout == 3 ? "selected" : "") + ">" + ApplicationHelper.translate(session, "POS-2 Layout") + "</option>"
            + "<option value='2' " + (layout == 2 ? "selected" : "") + ">" + ApplicationHelper.translate(session, "Custom-Print Layout") + "</option>"
            + " </select>";

        printlinks += "</div>";

        return printlinks;
    }

    /**
     * Writes the session's company address on one line and city, state, postal code and country on
     * a second. Every getter must return a non-null string, because isEmpty is called on each.
     */
    public void writeCompanyAddress(StringBuilder html, UserSession session)
    {

        ApplicationHelper.appendHtml(html, "     \t <div class=\"coyaddress\" >  " + session.companyAddress());

        // The line break appears only when city, state or postal code has text. A country alone
        // follows the street address on the same line.
        if (!session.companyCity().isEmpty() || !session.companyState().isEmpty() || !session.companyPostalCode().isEmpty()) {
            ApplicationHelper.appendHtml(html, "<br/>");
        }
        // The comma after the city appears only when a state or postal code follows. For example,
        // city C, state S, postal P and country K give "C,S P K".
        if (!session.companyCity().isEmpty()) {
            ApplicationHelper.appendHtml(html, session.companyCity());
            if (!session.companyState().isEmpty() || !session.companyPostalCode().isEmpty()) {
                ApplicationHelper.appendHtml(html, ",");
            }
        }
        if (!session.companyState().isEmpty()) {
            ApplicationHelper.appendHtml(html, session.companyState());
        }
        if (!session.companyPostalCode().isEmpty()) {
            ApplicationHelper.appendHtml(html, " " + session.companyPostalCode());
        }
        if (!session.companyCountry().isEmpty()) {
            ApplicationHelper.appendHtml(html, " " + session.companyCountry());
        }

        ApplicationHelper.appendHtml(html, "</div>");
    }

// dynamic xml writing , using transformer 
    public void respond(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession session, String pageTitle, String xsl_filename, XmlBuilder xmlData, int layout)
    {

        // Any exception in any branch is printed and turned into a 500 response by sendFailure, if
        // nothing has been sent yet.
        try {
            // isXml XML?
            if (ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
                // deliver the file as it is, no formatting
                ApplicationHelper.setXmlHeaders(response);
                // The getxmldata parameter returns the XmlBuilder's XML unchanged, with XML
                // headers.
                PrintWriter out = response.getWriter();
                ApplicationHelper.writeText(out, xmlData.toXml());
            } else // isJson JSON?
            if (ApplicationHelper.getIntParam(request, "getjsondata") == 1) {
                // For getjsondata the XML is converted to JSON. A top-level data object is
                // unwrapped, and items.Item is lifted so that items becomes the array itself.
                ApplicationHelper.setJsonHeaders(response);
                // make json itself and deliver
                JSONObject jsonNow = ApplicationHelper.parseJson(xmlData.toXml());

                if (jsonNow.has("data")) {
                    jsonNow = jsonNow.getJSONObject("data");
                }
                if (jsonNow.has("items")) {
                    JSONObject iJsons = jsonNow.getJSONObject("items");
                    if (iJsons.has("Item")) {
                        JSONArray iArrs = iJsons.getJSONArray("Item");

                        jsonNow.remove("items");
                        jsonNow.put("items", iArrs);
                    }
                }
                // status "1" is always added to the JSON sent back.
                jsonNow.put("status", "1");

                PrintWriter out = response.getWriter();

                ApplicationHelper.writeJson(out, jsonNow);
            } else {
                // Otherwise a minimal page is built around the XSL output. It has link styling,
                // scripts and print links only when not PDF, and a body class from the layout.
                StringBuilder html = new StringBuilder();
                ApplicationHelper.appendHtml(html, "<!DOCTYPE html><html><head>");
                boolean isPdf = (ApplicationHelper.getParameterOrNull(request, "css4pdfprint") != null);

                ApplicationHelper.appendHtml(html, "<style  type=\"text/css\" >" + "a{color:#196297;text-decoration:underline;}"
                    + "\na:hover{color:#fe4819;}"
                    + "\na ,.pointer,.link{"
                    + "\n   cursor: pointer;"
                    + "\n}"
                    + "</style>");
                if (!isPdf) {
                    writeScripts(request, html, session, layout);
                }
                ApplicationHelper.appendHtml(html, "</head><body class='printlayout" + layout + "'>");

                if (!isPdf && session.showPrintLinks()) {
                    ApplicationHelper.appendHtml(html, buildPrintLinks(request, session, layout));
                }

                ApplicationHelper.appendHtml(html, "<div id=\"maincontentdiv\">");
                // The XmlBuilder is transformed with the named XSL file from the PrintTemplates
                // folder under the client resource path, and the result is appended unescaped.
                html.append(xmlData.transform(session.config.getProperty("ClientResPath") + "/ClientRes/" + "PrintTemplates" + "/" + xsl_filename));
                ApplicationHelper.appendHtml(html, "</div></body></html>");

                // Going through sendDocument means the ppdf parameter can turn this page into a
                // PDF download as well.
                sendDocument(request, response, dbc, session, pageTitle, html);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            sendFailure(response);
        }
    }

    public void sendDocument(HttpServletRequest request, HttpServletResponse response, DbConnection dbc, UserSession session, String pageTitle, StringBuilder buf)
    {
        try {
            // PDF download is chosen by the ppdf parameter, which the Save as PDF link adds
            // together with css4pdfprint.
            boolean isPdf = (ApplicationHelper.getParameterOrNull(request, "ppdf") != null);
            if (isPdf) {

                // Every occurrence of that character entity in the buffer is replaced with the
                // letter N before the PDF is made.
                ApplicationHelper.appendReplaced(buf, "&#x20A6;", "N");

                // Punctuation, spaces and line breaks in the title become underscores for the file
                // name. For example, "Invoice: 12 (A)" becomes "Invoice__12__A_".
                pageTitle = ApplicationHelper.replaceAllChars(new String[]{":", "-", "=", "&", "+", " ", ",", "(", ")", "\r", "\n", "\r\n"}, "_", pageTitle);

                // The client ID and a random number from 0 to 1000000 make the temporary file name
                // unlikely to clash between concurrent requests.
                String fileName = pageTitle + "_" + session.clientId() + "_" + Math.round(Math.random() * 1000000) + ".pdf";
                String path = ApplicationHelper.resolvePath(session.basePath, "tmp/") + "/" + fileName;

                // appendFileRef is given the buffer, the target path and the application URL. The
                // check that follows treats the PDF as present only when that path is a file
                // afterwards.
                ApplicationHelper.appendFileRef(buf, path, ApplicationHelper.getAppUrl(request));

                File file = new File(path);
                // If no file exists at the path, nothing is written and no error is sent, so the
                // response is left empty.
                if ((file).isFile()) {
                    ApplicationHelper.addHeader(response, "Pragma: public");
                    ApplicationHelper.addHeader(response, "Expires: 0");
                    ApplicationHelper.addHeader(response, "Cache-Control: must-revalidate, post-check=0, pre-check=0");
                    ApplicationHelper.addHeader(response, "Content-Length: " + file.length());
                    ApplicationHelper.addHeader(response, "Content-Type: application/force-download");
                    ApplicationHelper.addHeader(response, "Content-Disposition: attachment; filename=" + fileName + "");
                    ApplicationHelper.addHeader(response, "Filename: " + fileName);
                    ApplicationHelper.addHeader(response, "Content-Description: File Transfer");

                    FileInputStream fileInputStream = null;
                    // The file is copied one byte at a time through the character writer, each
                    // byte passed as an int to write.
                    PrintWriter out = response.getWriter();

                    try {
                        fileInputStream = new FileInputStream(file);
                        int i = fileInputStream.read();
                        while (i != -1) {
                            out.write(i);
                            i = fileInputStream.read();
                        }
                    } finally {
                        if (fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                /* ignored */
                            }
                        }
                        // The temporary file is deleted in finally, so it is removed even when
                        // copying fails.
                        file.delete();
                    }
                }
            } else {
                // Requests carrying __mailattacher get the HTML without the session alerts, which
                // are otherwise appended to the page.
                boolean isMailAttacher = (ApplicationHelper.getParameterOrNull(request, "__mailattacher") != null);
                // simply write to the output stream
                ApplicationHelper.setHtmlHeaders(response);
                ApplicationHelper.setNoCacheHeaders(response);
                if (!isMailAttacher) {
                    ApplicationHelper.appendAlerts(buf, session);
                }
                ApplicationHelper.writeBuilder(response.getWriter(), buf);
            }

        } catch (Exception e) {
            e.printStackTrace(System.out);
            sendFailure(response);
        }
    }

    /**
     * Sends a bare 500 only when no part of the response has been committed yet. An IOException
     * from sendError is ignored, so failures never propagate from here.
     */
    private static void sendFailure(HttpServletResponse response)
    {
        if (!response.isCommitted()) {
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ex) {
                /* ignored */
            }
        }
    }

}
