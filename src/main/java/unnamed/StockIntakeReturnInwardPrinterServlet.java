/*
 * Renders a read-only, printable view of one return-inward batch. The request's `ID`, `BatchID`,
 * the filtered location and the session's location list become query filters. The first result row
 * supplies the header panel; the result is then rewound so every row becomes an item line.
 * Quantity and amount totals come from those lines. Withholding tax and amount paid are added when
 * positive. Any failure becomes the session error message, and the page is still written. The
 * delete servlet embeds this output as its preview.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the `.jsp` path map here. The delete servlet invokes the `.jsp` form
 * in-process.
 */
@WebServlet(name = "StockIntakeReturnInwardPrinter", urlPatterns = {"/StockIntakeReturnInwardPrinter", "/StockIntakeReturnInwardPrinter.jsp"})
public class StockIntakeReturnInwardPrinterServlet extends ApplicationServlet {

    @Override
    public void renderPage(final HttpServletRequest rq,
            final HttpServletResponse rs,
            final DbConnection db,
            final UserSession s) {
        ApplicationHelper.checkAccess(rq, rs, s, db);
        // Access requires at least one of the listed module privileges.
        ApplicationHelper.checkModulePrivilege(rq, s, db, "135,138,134,137", true);
        final String b = ApplicationHelper.getScriptName(rq);
        String title = "";
        final StringBuilder out = new StringBuilder();
        int recStatus = ApplicationHelper.getRpMode(rq, "rpMode");
        String i = "";
        try {
            final String id = ApplicationHelper.getStringParam(rq, "ID"), batchId = ApplicationHelper.getStringParam(rq, "BatchID");
            // The location filter is worked out for the session using the `135,138` privilege
            // list. A blank result adds no location filter.
            i = ApplicationHelper.getFilteredLocation(rq, s, db, "135,138");
            Map<String, String> recordParams = new HashMap();
            // Each filter is added only when it has text. `ID` is matched as `BatchRefNo`, not as
            // a row ID.
            if (ApplicationHelper.hasText(id)) {
                recordParams.put("BatchRefNo", id);
            }
            if (ApplicationHelper.hasText(batchId)) {
                recordParams.put("BatchID", batchId);
            }
            if (ApplicationHelper.hasText(i)) {
                recordParams.put("LocationID", i);
            }
            if (ApplicationHelper.hasText(s.locationIds)) {
                recordParams.put("LocationIDs", s.locationIds);
            }


            //record to be loaded
            final QueryResult invrec = db.query("SELECT "
                    + SqlBuilder.stockReturnInwardQuery("0", false, recordParams));
            String batchRef, datePurchased, timeCreated, dateCreated, dateTimeCreated, userId, cusName, warehouse;
            String OfficeLocation;
            int currency;
            String remarks;
            double purchaseAmt, whTaxAmt, paidAmt;
            // Header values come from the first row. If there is no row, a ValidationException is
            // caught below, and the title stays empty.
            if (invrec.next()) {

                batchRef = invrec.getString("BatchRefNo");
                datePurchased = invrec.getString("DatePurchased");
                dateCreated = invrec.getString("DateRegistered");
                timeCreated = invrec.getString("DateRegistered_");
                // Date and time are joined with a space so formatDateTime receives one combined
                // value.
                dateTimeCreated = dateCreated + " " + timeCreated;
                userId = invrec.getString("UserID");
                cusName = invrec.getString("CustomerID") + " : " + invrec.getString("CustomerNameMerged");
                warehouse = invrec.getString("WareHouse");
                OfficeLocation = invrec.getString("OfficeLocation");
                currency = invrec.getInt("Currency");
                remarks = invrec.getString("ANotes");
                // The title uses the session's customer label, for example "Client's Returned
                // Inwards" when the label is "Client".
                title = s.getCustomerLabel() + "'s Returned Inwards";
                purchaseAmt = invrec.getDouble("PurchaseAmount");
                whTaxAmt = invrec.getDouble("WHTax");
                paidAmt = invrec.getDouble("PaidAmount");

            } else {
                throw new ValidationException("Record  not found ");
            }
            // Rewinding is needed because the header read consumed the first row, and that row
            // must also appear as the first item line.
            invrec.beforeFirst();

            //invoice info
            ApplicationHelper.appendHtml(out, "    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%;  \"><div  style=\"width:45%; float:left;\">"
                    + "    \t\n"
                    + "<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr>"
                    + "<td>" + s.getCustomerLabel() + ":</td>" + "<td class=\"left3 bold\" >  " + escapeHtml(cusName) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + s.getLocationLabel() + ":</td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(warehouse) + "</td>"
                    + "</tr>"
                    + ((s.getLocationMode() == 1)
                    ? "<tr>"
                    + "<td>" + s.getOfficeLabel() + ":</td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(OfficeLocation) + "</td>"
                    + "</tr>"
                    : "")
                    + "<tr>"
                    + "<td>" + ApplicationHelper.translate(s, "Remarks") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(remarks) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "<div  style=\"width:45%; margin-left:10%;float:left;\">"
                    + "    \t\n"
                    + "<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.translate(s, "Batch/Ref-No") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(batchRef) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.translate(s, "Date Returned") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + ApplicationHelper.formatDateRange(s.dateFormat, s.getTimeZone(), datePurchased, timeCreated) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.translate(s, "Date/Time Registered") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + ApplicationHelper.formatDateTime(s.dateFormat, s.getTimeZone(), dateTimeCreated) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + ApplicationHelper.translate(s, "Registered By") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(userId) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "</div>");
            /**
             * Item details for the specific StockIntake
             *
             */
            ApplicationHelper.appendHtml(out, "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table   class=\"table table-condensed table-striped\" >"
                    + "       \t<thead>"
                    + "<tr><th class=\"left\" >S/N</th>"
                    + "<th>" + ApplicationHelper.translate(s, "Description") + "</th>"
                    + "<th>" + ApplicationHelper.translate(s, "Stock-ID") + "</th>"
                    + "<th>" + ApplicationHelper.translate(s, "Qty") + "</th>"
                    + "<th>" + ApplicationHelper.translate(s, "Unit Price") + "</th>"
                    + "<th>" + ApplicationHelper.translate(s, "Amount") + "</th>"
                    + "</tr>" + "       \t</thead>" + "       \t<tbody>");

            // The totals are summed from the same row values that are printed, so they match the
            // listed lines.
            double tQty = 0, tPrice = 0;
            int c = 0, bgclass = 0;
            while (invrec.next()) {
                if (bgclass == 1) {
                    bgclass = 0;
                } else {
                    bgclass = 1;
                }
                // The counter gives the 1-based serial number in the S/N column.
                c++;

                tQty += invrec.getDouble("Qty");
                // The line amount is SellingPrice times Qty. For example, 3 units at 2.5 add 7.5
                // here and show 7.50 in the row.
                tPrice += invrec.getDouble("SellingPrice") * invrec.getDouble("Qty");
                //sn		desc		stockid	qty	unit price	amount
                ApplicationHelper.appendHtml(out, "<tr>"
                        + "<td class=\"left\">" + c + "</td>"
                        + "<td>" + escapeHtml(invrec.getString("Product")) + escapeHtml(invrec.getString("Notes")) + "</td>"
                        + "<td>" + escapeHtml(invrec.getString("StockID")) + "</td>"
                        + "<td>" + ApplicationHelper.formatQuantity(invrec.getDouble("Qty"), invrec.getString("Measure")) + "</td>"
                        + "<td>" + ApplicationHelper.formatAmount(invrec.getDouble("SellingPrice"), 2) + "</td>"
                        + "<td>" + s.getCurrencySymbol(currency) + ApplicationHelper.formatAmount(invrec.getDouble("SellingPrice") * invrec.getDouble("Qty"), 2) + "</td>"
                        + "</tr>");

            }//end stockintakes listing
            // Total Qty goes through formatAmount with 2 decimals rather than formatQuantity, so
            // it carries no measure.
            ApplicationHelper.appendHtml(out, "</tbody>"
                    + "</table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
                    + "     <label>"
                    + ApplicationHelper.translate(s, "Total Qty:  ") + "<span  class=\"bold bold2\">  " + ApplicationHelper.formatAmount(tQty, 2) + "</span>"
                    + "            </label>"
                    + "     <br/><label>"
                    + ApplicationHelper.translate(s, "Total Amount:  ") + "<span  class=\"bold bold2\">  " + s.getCurrencySymbol(currency) + ApplicationHelper.formatAmount(tPrice, 2) + "</span>"
                    + "            </label>"
                    + ((whTaxAmt > 0)
                    ? "     <br/><label class=\"" + b + "_prem\" >"
                    + ApplicationHelper.translate(s, "WithHolding-Tax") + ": <span  class=\"bold bold2\">  " + s.getCurrencySymbol(currency)
                    + ApplicationHelper.formatAmount(whTaxAmt, 2) + "</span></label>" : "")
                    + ((paidAmt > 0)
                    ? "     <br/><label class=\"" + b + "_prem\" >"
                    + ApplicationHelper.translate(s, "Amount Paid") + ": <span  class=\"bold bold2\">  " + s.getCurrencySymbol(currency)
                    + ApplicationHelper.formatAmount(paidAmt, 2) + "</span></label>" : "")
                    + "    </div>"
                    + "    \n");
            // The result is closed only on the success path, after all rows are rendered.
            invrec.closeQuietly();
            ApplicationHelper.appendHtml(out, "    <hr class=\"clear\" width=\"100%\" />");


        } catch (Exception ex) {
            // Every exception, including "Record not found", is shown as the session error
            // message. The page is still written below with whatever HTML was built.
            s.setErrorMessage(ex.getMessage());
        }
        // The title gets the suffix " Printer". When no record loaded, the title is just "
        // Printer".
        ApplicationHelper.writePage(rq, rs, db, s, title + " Printer", out, recStatus);
    }

    // Escapes `&`, `<`, `>`, `"` and `'` as entities and returns null for null input. For example,
    // `O'Neil & Co` becomes `O&#39;Neil &amp; Co`.
    private static String escapeHtml(final String value) {
        if (value == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(value.length());
        for (int k = 0; k < value.length(); k++) {
            final char ch = value.charAt(k);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    // Returns a fixed identifier string for this servlet.
    @Override
    public String getServletInfo() {
        return "Sales_InvoicePrinter";
    }
}
