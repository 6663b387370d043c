/*
 * Renders a printable summary of one raw-material intake batch. It selects the batch by reference
 * number, batch ID and location filters through the shared batch query. The first row supplies the
 * header fields, after which the cursor is rewound so that the same rows fill a numbered item
 * table with quantity and amount totals. Price and amount cells share a CSS class, so a link on
 * the page can remove them before printing. Any failure becomes the session error, and the page is
 * written either way.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name = "RawM_StockIntakePrinter", value = {
	"/RawM_StockIntakePrinter",
	"/RawM_StockIntakePrinter.jsp"
})
public class StockIntakePrinterServlet extends ApplicationServlet {

    // Access and module privileges are checked before any parameter is read, and only then is the
    // batch looked up.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
		ApplicationHelper.checkAccess(request, response, session, conn);
		// The false flag differs from the edit screen's check. This module check takes a list of
		// four privilege codes.
		ApplicationHelper.checkModulePrivilege(request, session, conn, "124,126,125,127",false);

        String scriptName = ApplicationHelper.getScriptName(request); String action = ""; StringBuilder sb = new StringBuilder();
        int rpMode = ApplicationHelper.getRpMode(request, "rpMode");
        String title="";
         try{
                                    String id = ApplicationHelper.getRequiredParam(request, "ID");
                                    String bid = ApplicationHelper.getRequiredParam(request, "BatchID");
                // The location filter is worked out from permissions 124 and 126. Together with
                // the session's location IDs, it limits the batch rows that can be printed.
                String locationFilter=ApplicationHelper.getLocationFilter(request,session,conn,"124,126");
                Map<String, String> filterParams = new HashMap<String, String>();
               // ID filters on the batch reference number, not on the intake ID, and BatchID
               // filters on the batch itself. Each is added only when not empty.
               if(ApplicationHelper.isNotEmpty(id)){filterParams.put("BatchRefNo", id); }
               if(ApplicationHelper.isNotEmpty(bid)){filterParams.put("BatchID", bid); }    
               if(ApplicationHelper.isNotEmpty(locationFilter)){   filterParams.put("LocationID", locationFilter);  }
                                        if(ApplicationHelper.isNotEmpty(session.locationIds)){
                                     filterParams.put("LocationIDs", session.locationIds);}  
                    // The "0" argument and these filters pick the batch rows. Each row is one
                    // intake, repeating the batch-level columns.
                    QueryResult st = conn.query("SELECT " + SqlBuilder.rawMaterialIntakeBatchQuery("0", filterParams));
                    // With no row, the error below replaces the page body and the title stays
                    // empty.
                    if(st.next()){               
         String batchRefNo=st.getString("BatchRefNo"); 
         String purchased=st.getString("DatePurchased");
         String regDate=st.getString("DateRegistered")+" "+st.getString("DateRegistered_");
         String regBy=st.getString("UserID");
         String sup=st.getString("SupplierID")+" : "+st.getString("Supplier");
         String warehouse=st.getString("WareHouse");
         String office=st.getString("OfficeLocation");
         int currency=st.getInt("Currency");
         String aNotes=st.getString("ANotes");
         double  amtPurchased=st.getDouble("PurchaseAmount");
         double whTax=st.getDouble("WHTax");
         double amtPaid=st.getDouble("PaidAmount");
         // Rewinding after reading the header fields lets the loop below start from the first row,
         // so that row is also listed as an item.
         st.beforeFirst();
                title = session.getItemLabel()+" "+session.getStockLabel()+"";
	        // Supplier, warehouse, office and remarks are HTML-escaped. The location row appears
	        // only when the session level mode is 1.
	        ApplicationHelper.appendRaw(sb,
                        "    \n"
                        + "    <div class=\"clear customer_id_info\" style=\"width:100%;  \"><div  style=\"width:45%; float:left;\">    \t\n"
                                                                            + "<table class=\"table table-condensed table-striped table-bordered\"><tr><td>"+session.getSupplierLabel()+":</td><td class=\"left3 bold\" >  "+ApplicationHelper.escapeHtml(sup)+"</td></tr><tr><td>"+session.getWarehouseLabel()+":</td><td class=\"left3 bold\" >  "+ApplicationHelper.escapeHtml(warehouse)+"</td></tr>" 
                                                                            + (session.getLevelMode()==1?"<tr><td>"+session.getLocationLabel()+":</td><td class=\"left3 bold\" >  "+ApplicationHelper.escapeHtml(office)+"</td></tr>":"") 
                                                                            + "<tr><td>"+ApplicationHelper.translate(session,"Remarks")+": </td><td class=\"left3 bold\" >  "+ApplicationHelper.escapeHtml(aNotes)+"</td></tr>" 
                                                                            + "</table>"
                                                                                   + "</div>"
                                                + "<div  style=\"width:45%; margin-left:10%;float:left;\">"	
                                                                            + "    \t\n"
                                                                            + "<table class=\"table table-condensed table-striped table-bordered\">"
                                                                            + "<tr><td>"+ApplicationHelper.translate(session, "Batch/Ref-No")+": </td><td class=\"left3 bold\" >  "+ApplicationHelper.escapeHtml(batchRefNo)+"</td></tr>"
                                                                            + "<tr><td>"+ApplicationHelper.translate(session, "Date Purchased")+": </td><td class=\"left3 bold\" >  "+ApplicationHelper.formatDateWithZone(session.timeZone, session.getNowDate(), purchased)+"</td></tr>"                
                                                                            + "<tr><td>"+ApplicationHelper.translate(session, "Date/Time Registered")+": </td><td class=\"left3 bold\" >  "+ApplicationHelper.formatDateWithZone(session.timeZone, session.getNowDate(), regDate)+"</td></tr>"
                                                                            + "<tr><td>"+ApplicationHelper.translate(session, "Registered By")+": </td><td class=\"left3 bold\" >  "+regBy+":"+session.getUserName(regBy)+"</td></tr>" 
                                                                            + "</table>"
                                                                                    + "</div>"
                                        + "</div>"
            );
	        // The two price columns carry the class scriptName + "_prem", which the removal link
	        // at the bottom targets.
	        ApplicationHelper.appendRaw(sb,
                                    "    <hr class=\"clear\" width=\"100%\" />"
                                  + "    <table  class=\"table table-condensed table-striped\" >"
                                  + "       \t<thead><tr><th class=\"left\" >S/N</th>"
                                  + "<th>"+ApplicationHelper.translate(session, "Description")+"</th>"
                                  + "<th>"+session.getProductLabel()+"</th>"
                                  + "<th>"+ApplicationHelper.translate(session, "Stock-ID")+"</th>"
                                  + "<th>"+ApplicationHelper.translate(session, "Qty")+"</th>"
                                  + "<th class=\""+scriptName+"_prem\">"+ApplicationHelper.translate(session, "Unit Price")+"</th>"
                                  + "<th class=\""+scriptName+"_prem\">"+ApplicationHelper.translate(session, "Amount")+"</th>"
                                  + "</tr>"
                                  + "       \t</thead>"
                                  + "       \t<tbody>"
            );
                        
       // i numbers the rows from 1, and the totals grow with each row.
       int i=0,stripe=0; double totQty=0, totA=0;
        // Each call to next moves to the following intake row of the batch, starting again at the
        // first one because of the rewind.
        while(st.next()){
		if (stripe == 1) {
			stripe = 0;
		} else {
			stripe = 1;
		}
     // The total amount is unit cost times quantity for each row. For example, rows of 2 × 5.00
     // and 3 × 4.00 give totA = 22.00 and totQty = 5.
     i++; totQty+=st.getDouble("Qty"); totA+=(st.getDouble("UnitCostPrice")*st.getDouble("Qty"));
     // A new converter is made for each row. The quantity formatter uses it with the row's two
     // measure columns, and the unit price shown is then scaled by its factor, while the amount
     // column and the totals use the unscaled cost.
     UnitConverter converter=new UnitConverter(1);
     
                ApplicationHelper.appendRaw(sb,
                        "<tr><td class=\"left\">"+(i)+"</td>"
                                + "<td>"+ApplicationHelper.escapeHtml(st.getString("RawMaterial"))+"</td>"
                                + "<td>"+ApplicationHelper.escapeHtml(st.getString("Notes"))+"</td>"
                                + "<td>"+st.getString("StockID")+"</td>"
                                + "<td>"+ApplicationHelper.formatQuantityWithUnits(st.getDouble("Qty"), st.getString("Measure"), st.getString("MeasureC"), converter)+"</td>"
                                + "<td class=\""+scriptName+"_prem\">"+ApplicationHelper.formatDecimal((st.getDouble("UnitCostPrice")*converter.getFactor()), 2)+"</td>"
                                + "<td class=\""+scriptName+"_prem\">"+session.getCurrencySymbol(currency)+ApplicationHelper.formatDecimal((st.getDouble("UnitCostPrice")*st.getDouble("Qty")), 2)+"</td>"
                                + "</tr>"
                    );
     }
                
	        // Withholding tax and amount paid are shown only when greater than zero. The link
	        // removes every element of the _prem class, including itself, and is hidden when
	        // printed.
	        ApplicationHelper.appendRaw(sb, 
                                  "</tbody></table>"                                          
                                  + "    <div class=\"thankyou_totals right\"  style=\"width:100%; \">     "
                                    + "<label>"+ApplicationHelper.translate(session,"Total Qty:  ")+"<span  class=\"bold bold2\">  "+ApplicationHelper.formatDecimal(totQty,2)+"</span>"
                                     + "            </label>"
                                    + "     <br/><label class=\""+scriptName+"_prem\">"+ApplicationHelper.translate(session,"Total Amount:  ")+"<span  class=\"bold bold2\">  "+session.getCurrencySymbol(currency)+ApplicationHelper.formatDecimal(totA,2)+"</span>"
                                     + "            </label>"
                                    + (whTax>0?"     <br/><label class=\""+scriptName+"_prem\" >"+ApplicationHelper.translate(session,"WithHolding-Tax")+": <span  class=\"bold bold2\">  "+session.getCurrencySymbol(currency)+ApplicationHelper.formatDecimal(whTax,2)+"</span></label>":"")
                                    + (amtPaid>0?"     <br/><label class=\""+scriptName+"_prem\" >"+ApplicationHelper.translate(session,"Amount Paid")+": <span  class=\"bold bold2\">  "+session.getCurrencySymbol(currency)+ApplicationHelper.formatDecimal(amtPaid,2)+"</span></label>":"")
                                    + "     <br/><a class=\"hideonprint noaclickevent "+scriptName+"_prem\" onclick=\"$('."+scriptName+"_prem').remove()\">"+ApplicationHelper.translate(session, "Remove Prices and Amount")+"</a>"
                                    + "    </div>"
                                    + "    \n"
                                    
            );
            // The result set is closed only on this success path, after the totals are written.
            st.close();
                	        ApplicationHelper.appendRaw(sb,"    <hr class=\"clear\" width=\"100%\" />");
                                        
                    }//end of outer if
                    else{
                        // A batch matching none of the filters gives this message, which the catch
                        // below shows as the page error.
                        throw new ValidationException("Record  not found ");
                    }
        }catch (Exception e) {
                // This single catch covers lookup, rendering and not-found failures, so a partly
                // built table may stay in sb next to the error.
                session.setError(e.getMessage());
			 }

        // Always called, with the title set from the labels only after a row was found. Otherwise
        // the title is just " Printer".
        ApplicationHelper.writePage(request, response, conn, session, title+" Printer", sb, rpMode);
		
	}

	// Returns the fixed info string for this servlet.
	@Override
	public String getServletInfo() {
		return "Sales_InvoicePrinter";
	}

}
