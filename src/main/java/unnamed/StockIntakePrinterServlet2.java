/*
 * Renders a printable page for one stock intake batch: its supplier and date header, one table row
 * per item, and the batch totals. Access and privilege checks run first. Request and session
 * values then become a filter map for a single intakeBatchSelect query. Header fields are read
 * from the first row, the result is rewound, and every row is walked to build the item table while
 * quantity and amount totals are summed. Any failure inside the try becomes the session error, and
 * the page is still output with whatever HTML was built.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(
        name = "StockIntakePrinter",
        urlPatterns = {"/StockIntakePrinter",
            "/StockIntakePrinter.jsp"
        }
)
public class StockIntakePrinterServlet2 extends ApplicationServlet{


    /**
     * Prints a stock intake batch with its items and totals.
     * @param request
     * @param response
     * @param AppDb
     * @param ses
     */
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection AppDb, UserSession ses)  {
       

        // Both checks run before the try block, so anything they throw does not become a session
        // error the way query and rendering failures do.
        WebUtil.checkAccess(request, response, ses, AppDb);
        WebUtil.checkModulePrivilege(request, ses, AppDb, "90,92,91,93", true);
        String cName = WebUtil.getScriptName(request);

        String ID = "";

        StringBuilder sb = new StringBuilder();
        int rpMode = WebUtil.getRenderMode(request, "rpMode");
        String title = "";
        try {
            String pID = WebUtil.getRequestParam(request, "ID");
            String BatchID = WebUtil.getRequestParam(request, "BatchID");
            // The location comes from getLocationId with the code list "90,92", a subset of the
            // list passed to checkModulePrivilege above.
            String locationID = WebUtil.getLocationId(request, ses, AppDb, "90,92");
            //retrieve the record
            Map p = new HashMap<>();
            // Only non-empty values become filter keys, so a request with neither ID nor BatchID
            // leaves both keys out of p. The ID parameter is matched as BatchRefNo and BatchID as
            // BatchID.
            if (WebUtil.isNotEmpty(pID)) {
                p.put("BatchRefNo", pID);
            }
            if (WebUtil.isNotEmpty(BatchID)) {
                p.put("BatchID", BatchID);
            }
            if (WebUtil.isNotEmpty(locationID)) {
                p.put("LocationID", locationID);
            }
         
            // The session's location list is added under its own LocationIDs key, next to any
            // single LocationID.
            if (WebUtil.isNotEmpty(ses.locationIds)) {
                p.put("LocationIDs", ses.locationIds);
            }
            QueryResult RS = AppDb.query("SELECT " + StockQueries.intakeBatchSelect("0", p));
            // An empty result throws UserMessageException, which the catch below stores as the
            // session error. The title is still empty then, so the page is titled with a leading
            // space and the translated "Printer" only.
            if(!RS.next()){
                throw new UserMessageException("Record  not found ");
            }
            // pID is replaced by the stored BatchRefNo, so the header shows the batch's own
            // reference even when the lookup used BatchID.
            pID = RS.getString("BatchRefNo");
            String pDate = RS.getString("DatePurchased");
            // pDate1 joins DateRegistered and DateRegistered_ with one space for formatDateTime,
            // while regDate alone goes with pDate to formatDateRange.
            String pDate1 = RS.getString("DateRegistered") + " " + RS.getString("DateRegistered_");
            String regDate = RS.getString("DateRegistered_");
            String RegBy = RS.getString("UserID");
            String SupplierID = RS.getString("SupplierID") + " : " + RS.getString("Supplier");
            String WareHouse = RS.getString("WareHouse");
            String OfficeLocation = RS.getString("OfficeLocation");
            // CurrencyID, read from the first row, picks the currency symbol for every amount cell
            // and total below.
            int CurrencyID = RS.getInt("Currency");
            String Notes = RS.getString("ANotes");
            int isStockProduction = RS.getInt("isProduction");
            
            // The title defaults to a translated "Stock-" plus the session's stock term, and
            // isProduction equal to 1 replaces it. The same flag switches the date label between
            // Produced and Purchased.
            title = WebUtil.translate(ses,"Stock-"+ses.getStockTerm()+"");
            if(isStockProduction==1){
               title= WebUtil.translate(ses, "Production Intakes");
            }
            
            RS.getDoubleValue("PurchaseAmount");
            // Withholding tax and paid amount come from the first row only and appear in the
            // totals block only when greater than zero.
            double wht = RS.getDoubleValue("WHTax");
            double paid = RS.getDoubleValue("PaidAmount");
            
            // Header fields were read after one next() call, and rewinding lets the item loop
            // visit every row, the first one included. Without it the first line would be missing
            // from both the table and the totals.
            RS.beforeFirst();
            // Database text goes through escapeHtml, while session labels are inserted as
            // returned. The office row is added only when isMultiOffice() returns 1.
            WebUtil.appendHtml(sb, ""
                    + "    \n"
                    + "    <div class=\"clear customer_id_info\" style=\"width:100%;\"><div  style=\"width:45%; float:left;\">    \t\n"
                    + "<table   class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr><td>"+ses.getCustomerLabel()+":</td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(SupplierID) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>"+ses.getWarehouseLabel()+":</td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(WareHouse) + "</td>"
                    + "</tr>"
                    +(ses.isMultiOffice()==1?("<tr><td>"+ses.getOfficeLabel()+":</td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(OfficeLocation) + "</td>"
                    + "</tr>"):"")
                    + "<tr>"
                    + "<td>"+WebUtil.translate(ses, "Remarks")+": </td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(Notes) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "<div  style=\"width:45%; margin-left:10%;float:left;\">"
                    + "    \t\n"
                     + "<table class=\"table table-condensed table-striped table-bordered\">"
                    + "<tr>"
                    + "<td>" + WebUtil.translate(ses, "Batch/Ref-No") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(pID) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + WebUtil.translate(ses, "Date")+" "+(isStockProduction==1?WebUtil.translate(ses, "Produced"):WebUtil.translate(ses, "Purchased")) + ":</td>"
                    + "<td class=\"left3 bold\" >  " + WebUtil.formatDateRange(ses.dateFormat, ses.getDateStyle(), pDate, regDate) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>" + WebUtil.translate(ses, "Date/Time Registered") + ": </td>"
                    + "<td class=\"left3 bold\" >  " + WebUtil.formatDateTime(ses.dateFormat, ses.getDateStyle(), pDate1) + "</td>"
                    + "</tr>"
                    + "<tr>"
                    + "<td>"+WebUtil.translate(ses, "Registered By")+": </td>"
                    + "<td class=\"left3 bold\" >  " + escapeHtml(RegBy) + ":" + escapeHtml(ses.getUserName(RegBy)) + "</td>"
                    + "</tr>"
                    + "</table>"
                    + "</div>"
                    + "</div>"
            );
            // Unit Price and Amount cells carry the class cName plus "_prem" so that the link in
            // the totals block can remove them all at once.
            WebUtil.appendHtml(sb, "    <hr class=\"clear\" width=\"100%\" />"
                    + "    <table    class=\"table table-condensed table-striped\"  >"
                    + "       \t<thead><tr><th class=\"left\" >S/N</th><th>" + WebUtil.translate(ses, "Description") + "</th>"
                    + "<th>" + ses.getProductLabel() + "</th>"
                    + "<th>" + WebUtil.translate(ses, "Stock-ID") + "</th>"
                    + "<th>" + WebUtil.translate(ses, "Qty") + "</th>"
                    + "<th class=\"" + cName + "_prem\">" + WebUtil.translate(ses, "Unit Price") + "</th>"
                    + "<th class=\"" + cName + "_prem\">" + WebUtil.translate(ses, "Amount") + "</th>"
                    + "</tr>"
                    + "       \t</thead>"
                    + "       \t<tbody>"
            );
            int sn = 0;
            int toggle = 0;
            // With rows of Qty 2 at 5.00 and Qty 3 at 1.50, qty ends at 5 and lineTotal at 10.00 +
            // 4.50 = 14.50.
            double qty = 0;
            double lineTotal = 0;
            while (RS.next()) {
                if (toggle == 1) {
                    toggle = 0;
                } else {
                    toggle = 1;
                }
                sn++;
                qty = qty + RS.getDoubleValue("Qty");
                lineTotal += (RS.getDoubleValue("UnitCostPrice")*RS.getDoubleValue("Qty"));
              // A new UnitConverter is made for each row and handed to formatQuantityWithUnits.
              // Concatenation evaluates left to right, so getConvertedFactor is read after that
              // call. Only the Unit Price cell is scaled by the factor; the Amount cell and
              // lineTotal use the unscaled UnitCostPrice times Qty.
              UnitConverter mc = new UnitConverter(1);
                WebUtil.appendHtml(sb, "<tr><td class=\"left\">" + sn + "</td>"
                        + "<td>" + escapeHtml(RS.getString("Product")) + "</td>"
                        + "<td>" + escapeHtml(RS.getString("Notes")) + "</td>"
                        + "<td>" + escapeHtml(RS.getString("StockID")) + "</td>"
                        + "<td>" + WebUtil.formatQuantityWithUnits(RS.getDoubleValue("Qty"), RS.getString("Measure"), RS.getString("MeasureC"), mc) + "</td>"
                        + "<td class=\"" + cName + "_prem\">" + WebUtil.formatNumber((RS.getDoubleValue("UnitCostPrice")*mc.getConvertedFactor()), 2) + "</td>"
                        + "<td class=\"" + cName + "_prem\">" + WebUtil.formatCurrency(RS.getDoubleValue("UnitCostPrice")*RS.getDoubleValue("Qty"), ses.getCurrencySymbol(CurrencyID)) + "</td>"
                        + "</tr>"
                );

            }
            // Total Amount is lineTotal, the sum of the per-line amounts. The link carries the
            // _prem class itself, so clicking it removes the price columns, the amount, tax and
            // paid labels, and finally the link.
            WebUtil.appendHtml(sb, "</tbody></table>"
                    + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">"
                        + "     <label>" + WebUtil.translate(ses, "Total Qty:  ") + "<span  class=\"bold bold2\">  " + WebUtil.formatNumber(qty, 2) + "</span></label>"
                    + "     <br/><label class=\"" + cName + "_prem\" >" + WebUtil.translate(ses, "Total Amount")+ ": "
                    + "<span  class=\"bold bold2\">  " + ses.getCurrencySymbol(CurrencyID) + WebUtil.formatNumber(lineTotal, 2) + "</span></label>"
                    + (wht>0?("     <br/><label class=\"" + cName + "_prem\" >" + WebUtil.translate(ses, "WithHolding-Tax")+ ": "
                    + "<span  class=\"bold bold2\">  " + ses.getCurrencySymbol(CurrencyID) + WebUtil.formatNumber(wht, 2) + "</span></label>"):"")
                   + (paid>0?("     <br/><label class=\"" + cName + "_prem\" >" + WebUtil.translate(ses, "Amount Paid")+ ": "
                    + "<span  class=\"bold bold2\">  " + ses.getCurrencySymbol(CurrencyID) + WebUtil.formatNumber(paid, 2) + "</span></label>"):"")
                    +"     <br/><a class=\"hideonprint noaclickevent " + cName + "_prem\" onclick=\"$('." + cName + "_prem').remove()\">"+WebUtil.translate(ses, "Remove Prices and Amount")+"</a>"
                    + "    </div>"
                    + "    \n"
            );
            RS.release();
            WebUtil.appendHtml(sb, "    <hr class=\"clear\" width=\"100%\" />");
        } catch (Exception ex) {
            // Any failure, including a missing record, is stored as the session error. The method
            // then continues to outputPage with the HTML built before the failure.
            ses.setError(ex.getMessage());
        }
        //render the page
WebUtil.outputPage(request, response, AppDb, ses, title+" "+WebUtil.translate(ses, "Printer"), sb, rpMode);
    }

    @Override
    public String getServletInfo() {
        return "Sales_InvoicePrinter";
    }

    // Escapes the five HTML-significant characters, so "a<b" becomes "a&lt;b". String.valueOf
    // turns a null value into the text "null", which is then printed as is.
    private static String escapeHtml(String s) {
        String v = String.valueOf(s);
        StringBuilder out = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
