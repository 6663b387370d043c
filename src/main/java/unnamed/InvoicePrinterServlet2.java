/*
 * Produces a waybill for one invoice. It loads the invoice header and its custom fields, the
 * issuing user's staff name and signature settings, the office details, and the customer or, for
 * customer ID 0, a customers1 row. These go to the inherited writeInvoice, after which it lists
 * line items with warehouse and quantity only, plus custom fields, an editable vehicle and driver
 * box, and the footer. In print mode 2 the items are also recorded in an XmlBuilder and the
 * response goes through respond with WayBill.xsl; otherwise the HTML builder is sent. Exceptions
 * are stored on the session and a document is still sent.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * WayBill
 *
 */
@WebServlet(name = "Sales_InvoicePrinterWayBill", urlPatterns = {"/Sales_InvoicePrinterWayBill", "/Sales_InvoicePrinterWayBill.jsp"
})
public class InvoicePrinterServlet2 extends InvoicePrinter {

    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response,
            DbConnection connection, UserSession session) {

        ApplicationHelper.checkAccess(request, response, session, connection);
        ApplicationHelper.checkAccess(request, session, connection, "78", true);

        ApplicationHelper.getScriptName(request);

        StringBuilder writer;
        writer = new StringBuilder();
        // xmlBuilder stays null unless print mode 2 is chosen. Later steps test for null to decide
        // whether to record XML items and which response path to use.
        XmlBuilder xmlBuilder = null;

        String CompanyName;
        String CompanyAddress;
        String CompanyPhone;
        String CustomerName = "";
        String CustomerCompany;
        String CustomerTitle;
        String CustomerAddress;
        String CustomerPhone;

        String waybillNo = "";
        String invoicedate = "";
        String customerid = "";
        double Amount = 0;
        String staffName = "";
        String signature = "";
        String location;
        String address;
        String phone;
        String email;
        String website;
        double grossTotal;
        String currency;

        int vatInclusive;

        List<ColumnDef> customfieldslist = null;
        List<ColumnDef> fieldslist = null;
        int showSignature;
        // printMode is initialized outside the try so the final branch can read it even when an
        // exception occurs first. In that case it stays 0 and the HTML path is taken.
        int printMode = 0;
        String refnum = "";
        try {
            
            // When no ID is given and getxmldata=1, the waybill number falls back to the ID stored
            // in the sequences_id row named invoice.
            waybillNo = ApplicationHelper.getParam(request, "ID");
            if (ApplicationHelper.isEmpty(waybillNo) && ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
                QueryResult querysequence;
                querysequence = connection.query(" select `ID` from `sequences_id` where `Name`='invoice'");
                if (querysequence.next()) {
                    waybillNo = querysequence.getString("ID");
                }
                querysequence.close();
            }

            // This text becomes the body of the message box near the end, shown as a static div
            // for PDF output and as an editable textarea otherwise.
            String messageBox = "Vehicle No.:\nDriver's Name:";

            QueryResult printqueryinfo;
            String label = "";

            String transactionlabel = session.translate("WayBillLabel");

            label = transactionlabel.toUpperCase();
            // Joins invoice with invoice_cust on ID = __ID. Both bound parameters are the waybill
            // number, so at most the matching invoice's combined row is read.
            printqueryinfo = connection.query(" select `invoice`.*,`invoice_cust`.* from `invoice`,`invoice_cust`  where `invoice`.`ID`=`invoice_cust`.`__ID` and `ID`=? and `__ID`=?", waybillNo, waybillNo);
            
            // A missing invoice raises UserMessageException, which is caught below and stored on
            // the session. The HTML path is then taken with whatever has been written so far.
            if (!printqueryinfo.next()) {
                throw new UserMessageException("Invoice  Not Found for ID:" + waybillNo);
            }

            // The printed date joins the DateTime and DateTime_ columns with a space.
            invoicedate = printqueryinfo.getString("DateTime") + " " + printqueryinfo.getString("DateTime_");
            customerid = printqueryinfo.getString("CustomerID");
            refnum = printqueryinfo.getString("CustomerIDA");
            vatInclusive = printqueryinfo.getInt("VatInclusive");
            currency = session.getCurrencyName(printqueryinfo.getInt("Currency"));
            Amount = printqueryinfo.getDouble("Total");
            double vat = printqueryinfo.getDouble("Vat");
            String userid = printqueryinfo.getString("UserID");
            String OfficeID = printqueryinfo.getString("LocationID");
            
            QueryResult ext;

            // Every invoice custom field definition is read in DataType order, and each FieldName
            // is looked up on the invoice row loaded above. When no definitions exist, fieldslist
            // stays null and the custom-field block at the end is skipped.
            ext = connection.query("SELECT * FROM `invoice_cust_fields` order by `DataType` asc");
            if (ext.getRowCount() > 0) {

                fieldslist = new ArrayList<ColumnDef>();
                while (ext.next()) {
                    String val = (printqueryinfo.getString(ext.getString("FieldName")) + "").trim();
                    // DATETIME field values are reformatted with the session date format before
                    // being stored in the column definition.
                    if (ApplicationHelper.isEqual(ext.getString("DataType"), "DATETIME")) {
                        val = ApplicationHelper.formatDateValue(session.dateFormat, val);
                    }

                    fieldslist.add(new ColumnDef(ext.getString("FieldName"), val
                            , ext.getString("DataType"), ext.getString("EditOnPrintPage"), ext.getString("PrintableOnPrintPage"), ext.getString("DisplayPosition"), ext.getString("FieldLabel"), ext.getString("ListValues")));

                }
            }
            ext.close();
            // The invoice row is closed only after the field loop because every custom value is
            // read from it.
            printqueryinfo.close();

            // The staff name is resolved in two steps: the invoice's UserID gives a StaffID in
            // users, and that StaffID gives Title and FirstName in staff.
            ext = connection.query(" select `StaffID` from `users`  where  `UID`='" + userid + "'");
            ext.next();
            QueryResult query2 = connection.query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='" + ext.getString("StaffID") + "'");
            ext.close();
            query2.next();
            staffName = ApplicationHelper.formatName(query2.getString("Title") + " " + query2.getString("FirstName"));
            query2.close();
            // Signature settings come from users_cust, keyed by the same user id as the invoice.
            QueryResult query3 = connection.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='" + userid + "'");
            query3.next();
            showSignature = query3.getInt("ShowSignature");
            signature = query3.getString("Signature");
            query3.close();

            // Office name, address, phone, email and website come from off_locations for the
            // invoice's LocationID. They are passed to writeInvoice as the issuing location.
            QueryResult offi = connection.query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='" + OfficeID + "'");
            offi.next();
            location = offi.getString("Name");
            address = offi.getString("Address");
            phone = offi.getString("PhoneNumber");
            email = offi.getString("OfficeEmail");
            website = offi.getString("OfficeWebsite");
            offi.close();

            double grossAmount = 0;
            if (vatInclusive == 1) {
                grossTotal = Amount + vat;
            } else {
                grossTotal = Amount + vat;
            }

            // Loads the customer joined with its customers_cust extension. CustName trims the
            // concatenated first, middle and last names, so a blank middle name leaves no stray
            // space at either end.
            ext = connection.query(" select `Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`CurrentBal` , `customers_cust`.* from `customers`,`customers_cust`   where  `ID`='" + customerid + "' and `customers`.`ID` = `customers_cust`.`__ID`");
            ext.next();
            CustomerName = ext.getString("CustName");
            CustomerCompany = ext.getString("CompanyName");
            CustomerTitle = ApplicationHelper.formatTitle(ext.getString("Title"));

            // A mobile number, when present, is preferred over the landline.
            if (ApplicationHelper.hasValue(ext.getString("MobileNumber"))) {
                CustomerPhone = ext.getString("MobileNumber");
            } else {
                CustomerPhone = ext.getString("PhoneNumber");
            }
            //Address
            CustomerAddress = ext.getString("Address") + " " + ext.getString("State_Region") + " " + ext.getString("Country");

            // Customer custom fields are listed only for a real customer, meaning one whose ID is
            // not 0. Only fields flagged ShowOnPrintOut are included, in DisplayOrder, and empty
            // values are skipped.
            if (!(customerid.equals("0"))) {
                QueryResult customFields = connection.query("SELECT * FROM `customers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc");

                if (customFields.getRowCount() > 0) {

                    customfieldslist = new ArrayList<ColumnDef>();
                    while (customFields.next()) {
                        String fname = customFields.getString("FieldLabel");
                        String val = ApplicationHelper.trimValue(ext.getString(customFields.getString("FieldName")));

                        if (!val.isEmpty()) {

                            // BOOL maps "0" to No and anything else to Yes. THREESTATES maps "1"
                            // to Completed, "-1" to Not Yet and any other value to In Progress, so
                            // "0" shows In Progress. Other types keep their raw text.
                            switch(customFields.getString("DataType"))
                            {
                                case "DATETIME":
                                    val = ApplicationHelper.formatDate(session.dateFormat, session.getTimeFormat(), val);
                                    break;

                                case "BOOL":
                                    val = val.equals("0") ? "No" : "Yes";
                                    break;

                                case "THREESTATES":
                                    switch(val){
                                        case "1":
                                            val = "Completed";
                                            break;

                                        case "-1":
                                            val = "Not Yet";
                                            break;
                                            
                                        default:
                                            val = "In Progress";
                                            break;
                                    }
                                    break;
                            }

                            customfieldslist.add(new ColumnDef(fname, val));

                        }

                    }

                }
                customFields.close();

            }

            // The customer row is closed only after the custom field loop because the field values
            // are read from it.
            ext.close();

            // For customer ID 0, the customers1 row whose ID equals CustomerIDA replaces the name,
            // phone and address, and clears the company and title. If no such row exists, the
            // values from the customers query remain.
            if (ApplicationHelper.isEqual(customerid, "0")) {
                ext = connection.query("select * from `customers1`   where  `ID`='" + refnum + "'");
                if (ext.next()) {
                    CustomerName = ext.getString("Name");
                    CustomerPhone = ext.getString("Mobile");
                    CustomerAddress = ext.getString("Address");
                    CustomerCompany = null;
                    CustomerTitle = "";
                }
                ext.close();
            }

            CompanyName = session.getCompanyName();
            CompanyAddress = session.getCompanyAddress();
            CompanyPhone = session.getCompanyPhone();

            String doctype = "WAYBILL";

            // Print mode is chosen in order of precedence: the session default first, then
            // getxmldata=1 forces 2, and a PL parameter overrides both. For example,
            // getxmldata=1&PL=1 ends at 1, so no XML is built.
            printMode = session.getPrintMode();

            if (ApplicationHelper.getIntParam(request, "getxmldata") == 1)
                printMode = 2;

            if (ApplicationHelper.isNonEmpty(ApplicationHelper.getRawParam(request, "PL")))
                 printMode = ApplicationHelper.getIntParam(request, "PL");


            // Only mode 2 creates the builder, which makes both the item recording below and the
            // XSL response possible.
            if(printMode == 2)
                xmlBuilder = new XmlBuilder();

            // Only the presence of css4pdfprint or html4mail matters, so even an empty value
            // switches on PDF or email output.
            String onPdf = ApplicationHelper.getRawParam(request, "css4pdfprint");
            boolean printingForPdf = onPdf != null;

            String printingForMail = ApplicationHelper.getRawParam(request, "html4mail");
            boolean printingForEmail = printingForMail != null;

            // The header is written by the inherited writeInvoice with the "waybill" type and
            // WAYBILL doctype. The builder, possibly null, is passed along with it.
            writeInvoice(writer, session, request, connection, "waybill", label, location, phone, address, email, website, staffName, CustomerName, CustomerTitle, CustomerCompany, CustomerPhone, CustomerAddress,
                    invoicedate, customerid, CompanyName, CompanyAddress, CompanyPhone, 0.0, userid, currency, waybillNo, "", doctype, printMode, 0, "",
                    customfieldslist, fieldslist, "invoice", xmlBuilder);

            
            writeEmpty(writer, invoicedate, userid);

            //start line items
            ApplicationHelper.appendHtml(writer, "        <table   id=\"SalesItems\"  >"
                    + "       \t<thead><tr><th  class=\"left\" >S/N</th><th>" + ApplicationHelper.translate(session, "Description") + "</th>");
            
            
            // When warehouse mode is 0, the warehouse column is marked hideonprint rather than
            // left out, so the header and cells stay aligned.
            ApplicationHelper.appendHtml(writer,  ""
                    + "          <th class=\"" + (session.getWarehouseMode() == 0 ? "hideonprint" : "") + "  warehousedist\" >" + session.getWarehouseLabel() + "</th>");
            


            ApplicationHelper.appendHtml(writer,  ""
                    + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>"
                       + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>");


            // n numbers the rows from 1. swapper flips before each row, so the first row gets
            // "even", the second "odd", and so on.
            int n = 0;
            int swapper = 0;
            String rowStyle[] = {
                "odd",
                "even"
            };
            String _qty;

            HashMap param = new HashMap<>();
            param.put("InvoiceID", waybillNo);

            // Line items come from InvoiceQueries filtered by InvoiceID and ordered by ID, which
            // keeps the serial numbers in insertion order.
            QueryResult lineitems = connection.query("SELECT " + InvoiceQueries.invoiceProductsQuery("", param) + "  order by   `ID` ASC");
            while (lineitems.next()) {
                if (swapper == 1) {
                    swapper = 0;
                } else {
                    swapper = 1;
                }
                n++;

                // The quantity is shown with its unit names. The XML copy below instead uses the
                // raw value rounded to two decimals.
                _qty = ApplicationHelper.formatQuantityWithUnits(lineitems.getDouble("Qty"), lineitems.getString("Measure"), lineitems.getString("MeasureC"), null);

                ApplicationHelper.appendHtml(writer, "<tr class=\"" + rowStyle[swapper] + "\">"
                        + "<td class=\"left\">" + n + "</td>"
                        + "<td class='name_desc'>" + ApplicationHelper.escapeHtml(lineitems.getString("Product")) + " "  + ApplicationHelper.escapeHtml(lineitems.getString("Note")) + "</td>");
                
                ApplicationHelper.appendHtml(writer, "<td class=\"" + (session.getWarehouseMode() == 0 ? "hideonprint" : "") + " warehousedist\">" + lineitems.getString("WareHouse") + "</td>");
                
                ApplicationHelper.appendHtml(writer, ""
                        + "<td class='qty'>" + _qty + "</td>"
                           
                        + "</tr>");
                
                // In XML mode each row also becomes an Item element of Type 1 under the items
                // element, carrying name, description, quantity and unit but no price.
                if (xmlBuilder != null) {
                    Element elem = xmlBuilder.createElement("Item");
                    xmlBuilder.setChildText(elem, "Type", "1");
                    xmlBuilder.setChildText(elem, "Name", lineitems.getString("Product") + " " + lineitems.getString("Note"));
                    xmlBuilder.setChildText(elem, "Description", lineitems.getString("Description"));
                    xmlBuilder.setChildText(elem, "Qty", ApplicationHelper.formatDecimal(lineitems.getDouble("Qty"), 2));
                    xmlBuilder.setChildText(elem, "UM", lineitems.getString("Measure"));
                    xmlBuilder.appendChild(xmlBuilder.getElement("items"), elem);
                }


            }

            ApplicationHelper.appendHtml(writer, "</tbody></table>");


            // Custom invoice fields are printed only when definitions were found while the header
            // was loaded.
            if (fieldslist != null) {
                ApplicationHelper.appendHtml(writer, "       <div id=\"transactioninfobottom\" >");
                writeCustomFields(session, writer, fieldslist, "", waybillNo, "0", session.isModuleEnabled(195), false);

                ApplicationHelper.appendHtml(writer, "</div>");
            }
            
            // PDF output gets a fixed div, while screen output gets a three-row textarea so the
            // vehicle and driver details can be typed in before printing.
            ApplicationHelper.appendHtml(writer, ""
                    + "    <div class=\"thankyou_totals\" >" 
                    +(printingForPdf? "<div id=\"Message\" >" + messageBox + "</div>":
                    "<textarea id=\"Message\" rows=\"3\" >" + messageBox + "</textarea>" )
                    + "    </div>" 
                    + "    \n");
           
            // The item result set is closed only after the table and message box are written.
            lineitems.close();

            /**
             * SET FOOTER *
             */
            writeFooter(writer, session, staffName, signature, showSignature, CustomerName, CustomerTitle, "", "", printMode, printingForEmail, printingForPdf);

        } catch (Exception ex) {
            // Only the message is kept on the session. The method then continues and sends the
            // partly built document.
            session.setError(ex.getMessage());
        }

        // The XSL response needs both mode 2 and a builder. An exception before the builder was
        // created therefore falls back to sending HTML. In both cases the document name is the
        // upper-cased waybill label followed by an underscore and the number.
        if (printMode == 2 && xmlBuilder != null) {
            respond(request, response, connection, session, session.translate("WayBillLabel").toUpperCase() + "_" + waybillNo, "WayBill.xsl", xmlBuilder, printMode);
        } else
            sendDocument(request, response, connection, session, session.translate("WayBillLabel").toUpperCase() + "_" + waybillNo, writer);

        
    }

    @Override
    public String getServletInfo() {
        // Returns the printer's shared name rather than the waybill servlet's registered name.
        return "Sales_InvoicePrinter";
    }

}
