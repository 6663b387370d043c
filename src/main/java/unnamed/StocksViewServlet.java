/*
 * Renders the stock listing page. With no listing mode it builds a filter form; for modes 1, 2 and
 * 3 it turns the submitted filters into a stock query and writes the matching rows as an HTML
 * table, an XML document or a JSON object. Request parameters go into a map of filter keys, and
 * SqlBuilder.stockRecordQuery builds the body of the SELECT from that map, while QueryParts
 * supplies the column list and paging clause. Session permissions and settings decide which
 * columns, action links and totals appear. Each row also adds to running unit counts and
 * per-currency value totals, which are written after the rows, and every branch of the mode switch
 * ends by passing the shared content buffer to ApplicationHelper.writePage.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Two URL patterns map here, so requests for the plain path and for the .jsp-style path both reach
 * the same renderPage.
 */
@WebServlet(name = "StocksView", urlPatterns = { "/StocksView", "/StocksView.jsp" })
public class StocksViewServlet extends ApplicationServlet {

    // Builds the whole page in one StringBuilder and writes it only at the end, so every mode
    // shares the same buffer and the same writePage call; the rpMode request parameter picks what
    // goes into the buffer.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session)
    {
        // Session validation and the permission check run first, before anything is added to the
        // buffer or any stock query is executed.
        ApplicationHelper.validateSession(request, response, session, db);

        // Passes the permission list "102,103" with a true flag; the office-location field and the
        // office-location lookup further down reuse "102" on its own.
        ApplicationHelper.checkPermissions(request, session, db, "102,103", true);
        // The script name is passed to openFilterForm, closeFilterForm and the category and class
        // fields, so those helpers all get the same name for this servlet.
        String sScriptName =  ApplicationHelper.getScriptName(request);
        String sOfficeLocations = "";
        StringBuilder sbPageContent =new StringBuilder();
        // Values 1, 2 and 3 produce the HTML, XML and JSON listings, 4 and 5 produce no content,
        // and any other value falls into the default branch and shows the filter form.
        int iRPMode = ApplicationHelper.getIntParameter(request, "rpMode");

        switch (iRPMode)
        {
            default:
                // Fields added between openFilterForm and closeFilterForm belong to one form, so
                // each add call below must stay between these two calls.
                ApplicationHelper.openFilterForm(sbPageContent, session, sScriptName, new String[] {  });
                // A field whose request parameter is already set is filled with its sanitized
                // value, so a form rendered again keeps the earlier currency, warehouse, stock ID,
                // expiry days, barcode and supplier entries.
                ApplicationHelper.addCurrencyField(sbPageContent, session, ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Currency")) ? ApplicationHelper.getSanitizedParameter(request, "Currency") : "");
                ApplicationHelper.addOfficeLocationField(sbPageContent, session, "102");
                // The warehouse picker writes to WareHouseID, the same parameter the listing modes
                // read into the WareHouseID filter key.
                ApplicationHelper.addPickerField(sbPageContent, session, "warehousepicker", "WareHouseID", ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "WareHouseID")) ? ApplicationHelper.getSanitizedParameter(request, "WareHouseID") : "", ApplicationHelper.translate(session, session.getWareHouseLabel()));

                // Category and class filters appear only when UseProductsAttributes is 1, the same
                // setting that adds the Category and Class columns to the HTML table.
                if (session.getIntSetting("UseProductsAttributes") == 1)
                {
                    ApplicationHelper.addCategoryField(sbPageContent, sScriptName, session);
                    ApplicationHelper.addClassField(sbPageContent, sScriptName, session);
                }
                // The option values 1, 2 and 3 are sent as StockAvailable and passed unchanged
                // into the StockAvailable filter key. No option is marked selected, so "Any" is
                // shown first each time the form is drawn.
                ApplicationHelper.addFormField(sbPageContent, session, ApplicationHelper.translate(session, "Stock Availability Option"), ""
                        + "<select class=\"form-control\" name=\"StockAvailable\"><option value=''>"
                        + ApplicationHelper.translate(session, "Any")
                        + "</option>"
                        + "<option value='1' >"
                        + ApplicationHelper.translate(session, "Stock Available")
                        + "</option>"
                        + "<option value='2' >"
                        + ApplicationHelper.translate(session, "Stock not Available")
                        + "</option>"
                        + "<option value='3' >"
                        + ApplicationHelper.translate(session, "Stock below Reorder-Level")
                        + "</option>"
                        + "</select>");

                // The field is named SID, the parameter that the listing modes read back as the
                // StockID filter key.
                ApplicationHelper.addTextField(sbPageContent, session, "SID", ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "SID")) ? ApplicationHelper.getSanitizedParameter(request, "SID") : "", ApplicationHelper.translate(session, "Stock") + "-ID");
                // The expiry filter appears only when StockExpires is 1, the same setting that
                // adds the Expiry Date column and lets the expiry cell become an edit link.
                if (session.getIntSetting("StockExpires") == 1)
                {
                    ApplicationHelper.addTextField(sbPageContent, session, "DaysToExpire", ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "DaysToExpire")) ? ApplicationHelper.getSanitizedParameter(request, "DaysToExpire") : "", ApplicationHelper.translate(session, "Days To Expire"));
                }

                // The product multi-picker is named ProductIDs and always starts empty, unlike the
                // prefilled fields; its submitted value becomes the ProductIDs filter key.
                ApplicationHelper.addMultiPickerField(sbPageContent, session, "productpicker", "ProductIDs", "", ApplicationHelper.translate(session, "Product(s)"), false);

                // When HideDisabledRecordsinViews is 1 the Enabled option is preselected, so a
                // fresh form filters on Status 1 unless the user picks Any or Disabled.
                ApplicationHelper.addFormField(sbPageContent, session, session.getProductLabel() + " " + ApplicationHelper.translate(session, "Status"), ""
                        + "<select class=\"form-control\" name=\"Status\"><option value=\"\">"
                        + ApplicationHelper.translate(session, "Any")
                        + "</option>"
                        + "<option value=\"1\" "
                        + (session.getIntSetting("HideDisabledRecordsinViews") == 1 ? "selected" : "")
                        + " >"
                        + ApplicationHelper.translate(session, "Enabled")
                        + "</option>"
                        + "<option value=\"0\">"
                        + ApplicationHelper.translate(session, "Disabled")
                        + "</option>"
                        + "</select>");

                // Barcode filtering is offered only when useBarcodes returns 1, the same check
                // that adds the Barcode column to the table.
                if (session.useBarcodes() == 1)
                {
                    ApplicationHelper.addTextField(sbPageContent, session, "Barcode", ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Barcode")) ? ApplicationHelper.getSanitizedParameter(request, "Barcode") : "", ApplicationHelper.translate(session, "Barcode"));
                }

                ApplicationHelper.addPickerField(sbPageContent, session, "supplierpicker", "SupplierID", ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "SupplierID")) ? ApplicationHelper.getSanitizedParameter(request, "SupplierID") : "", ApplicationHelper.translate(session, session.getSupplierLabel()));
                // Closes the form opened above; the break keeps the listing code from running for
                // the form view.
                ApplicationHelper.closeFilterForm(sbPageContent, session, sScriptName);
                break;

            // Modes 1, 2 and 3 share filter parsing, the query and the per-row calculations; only
            // the append steps check iRPMode to choose HTML, XML or JSON text.
            case 1:
            case 2:
            case 3:

                String sStockID = "";
                String sStockIntakeID = "";
                String sProductID = "";
                String sSupplierID = "";
                String sSupplier = "";

                // Office locations resolved from the request for "102" become the LocationID
                // filter key. This is separate from the session's own locationIds, which are added
                // as LocationIDs further down.
                sOfficeLocations = ApplicationHelper.getOfficeLocations(request, session, db, "102");
                // A currency view of 1 converts every amount with each row's ToGCRate and totals
                // all rows together; any other value keeps each row in its own currency with a
                // rate of 1.
                int iCurrencyView = ApplicationHelper.getCurrencyView(request);
                String sProduct = "";
                String sProductIDs = "";
                String stockAvailable="",Barcode ="",sWhouse="",sWhouseId="",Currency="",DaysToExpire="",CategoryID="",ClassID="", Status = "";
                
                // Offline mode is on whenever the foroffline parameter has any text, and it
                // changes only how QueryParts is built below.
                boolean bForOfflineMode = ApplicationHelper.hasText(ApplicationHelper.getParameterText(request, "foroffline"));

                // Each filter is read the same way: the sanitized value when the parameter is set,
                // otherwise an empty string.
                sStockID = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "SID")) ? ApplicationHelper.getSanitizedParameter(request, "SID") : "";
                stockAvailable = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "StockAvailable")) ? ApplicationHelper.getSanitizedParameter(request, "StockAvailable") : "";
                // StockIntakeID, Supplier, Product, ProductID and WareHouse are not among the
                // field names the filter form above adds, but they are still used when a request
                // supplies them.
                sStockIntakeID = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "StockIntakeID")) ? ApplicationHelper.getSanitizedParameter(request, "StockIntakeID") : "";
                sSupplier = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Supplier")) ? ApplicationHelper.getSanitizedParameter(request, "Supplier") : "";
                sSupplierID = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "SupplierID")) ? ApplicationHelper.getSanitizedParameter(request, "SupplierID") : "";
                sProduct = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Product")) ? ApplicationHelper.getSanitizedParameter(request, "Product") : "";
                sProductID = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "ProductID")) ? ApplicationHelper.getSanitizedParameter(request, "ProductID") : "";
                sProductIDs = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "ProductIDs")) ? ApplicationHelper.getSanitizedParameter(request, "ProductIDs") : "";
                Barcode = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Barcode")) ? ApplicationHelper.getSanitizedParameter(request, "Barcode") : "";
                sWhouse = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "WareHouse")) ? ApplicationHelper.getSanitizedParameter(request, "WareHouse") : "";
                sWhouseId = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "WareHouseID")) ? ApplicationHelper.getSanitizedParameter(request, "WareHouseID") : "";
                Currency = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Currency")) ? ApplicationHelper.getSanitizedParameter(request, "Currency") : "";
                DaysToExpire = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "DaysToExpire")) ? ApplicationHelper.getSanitizedParameter(request, "DaysToExpire") : "";
                CategoryID = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "CategoryID")) ? ApplicationHelper.getSanitizedParameter(request, "CategoryID") : "";
                ClassID = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "ClassID")) ? ApplicationHelper.getSanitizedParameter(request, "ClassID") : "";

                Status = ApplicationHelper.isSet(ApplicationHelper.getParameter(request, "Status")) ? ApplicationHelper.getSanitizedParameter(request, "Status") : "";

                // Only filters with text are put into the map, so an absent parameter adds no key
                // and stockRecordQuery gets just the chosen constraints. Some keys differ from
                // their parameter names: SID becomes StockID, StockIntakeID becomes LastSID and
                // ProductID becomes PID.
                Map<String,String> whereclause2array = new HashMap<>();
                if (ApplicationHelper.hasText(sStockID))
                {
                    whereclause2array.put("StockID", sStockID);
                }

                if (ApplicationHelper.hasText(stockAvailable))
                {
                    whereclause2array.put("StockAvailable", stockAvailable);
                }
                if (ApplicationHelper.hasText(sStockIntakeID))
                {
                    whereclause2array.put("LastSID", sStockIntakeID);
                }
                if (ApplicationHelper.hasText(sSupplier))
                {
                    whereclause2array.put("Supplier", sSupplier);
                }

                if (ApplicationHelper.hasText(sSupplierID))
                {
                    whereclause2array.put("SupplierID", sSupplierID);
                }
                if (ApplicationHelper.hasText(sOfficeLocations))
                {
                    whereclause2array.put("LocationID", sOfficeLocations);
                }

                // This key comes from the session rather than the request, so it is added to every
                // listing whenever the session holds location IDs, whatever the user picked.
                if (ApplicationHelper.hasText(session.locationIds))
                {
                    whereclause2array.put("LocationIDs", session.locationIds);
                }

                if (ApplicationHelper.hasText(sProductID))
                {
                    whereclause2array.put("PID", sProductID);
                }

                if (ApplicationHelper.hasText(sProductIDs))
                {
                    whereclause2array.put("ProductIDs", sProductIDs);
                }

                if (ApplicationHelper.hasText(sProduct))
                {
                    whereclause2array.put("Product", sProduct);
                }


                if (ApplicationHelper.hasText(Barcode))
                {
                    whereclause2array.put("Barcode", Barcode);
                }
                if (ApplicationHelper.hasText(sWhouse))
                {
                    whereclause2array.put("WareHouse", sWhouse);
                }
                if (ApplicationHelper.hasText(sWhouseId))
                {
                    whereclause2array.put("WareHouseID", sWhouseId);
                }
                // WareHouseEnabled is set unconditionally, so every listing query carries it
                // whatever filters were chosen.
                whereclause2array.put("WareHouseEnabled", "1");

                if (ApplicationHelper.hasText(Currency))
                {
                    whereclause2array.put("Currency",Currency+"");
                }
                if (ApplicationHelper.hasText(DaysToExpire))
                {
                    whereclause2array.put("DaysToExpire",DaysToExpire);
                }
                if (ApplicationHelper.hasText(CategoryID))
                {
                    whereclause2array.put("CategoryID",CategoryID);
                }
                if (ApplicationHelper.hasText(ClassID))
                {
                    whereclause2array.put("ClassID",ClassID);
                }
                
                if (ApplicationHelper.hasText(Status))
                {
                    whereclause2array.put("Status",Status);
                }

                // The orderby key is always "1". Because HashMap keeps no insertion order,
                // stockRecordQuery cannot depend on the order in which these keys were added.
                whereclause2array.put("orderby","1");

                // In offline mode createQueryParts gets an extra argument of 3000; otherwise the
                // two-argument form is used. Both return the select list and paging clause used
                // below.
                QueryParts qp = bForOfflineMode ? ApplicationHelper.createQueryParts(request, session,  3 * 1000) : ApplicationHelper.createQueryParts(request, session);

                // The query is the QueryParts column list followed by whatever stockRecordQuery
                // builds from the filter map. Every column read from rset in the loop must
                // therefore come from that select list or that query text.
                String sQuery1 =  "SELECT " + qp.getSelectColumns() + SqlBuilder.stockRecordQuery(whereclause2array);

                // The paging clause is added only to the executed query, and this paged sQuery2 is
                // also what the XML, JSON and HTML paging helpers receive.
                String sQuery2 = sQuery1 + " " + qp.pagingClause;

                QueryResult rset = db.executeQuery(sQuery2);

                // iCount and dValStockUnits cover only the rows this paged query returns, so the
                // record and unit totals describe the current page, not the whole filtered set.
                int iCount = 0;
                double dValStockUnits = 0.0D;
                // Permission flags are kept as ints of 0 or 1 because the XML header writes them
                // out directly as element values.
                int bCanPrice = 0;
                int iFCurrencyName = 0;
                // Without this flag, the cost price, stock value and sales value columns and
                // attributes are left out, and so are the per-currency sums after the rows.
                if (session.hasPermission(243))
                {
                    bCanPrice = 1;
                }

                int bCanRegister = 0;
                if (session.hasPermission(185)) //Can Register
                {
                    bCanRegister = 1;
                }

                int bCanEdit = 0;
                if (session.hasPermission(113)) //Can Edit
                {
                    bCanEdit = 1;
                }

                int bCanTransfer = 0;
                if (session.hasPermission(104))  //Stock Transfer
                {
                    bCanTransfer = 1;
                }

                int bCanReturn = 0;
                if (session.hasPermission(139)) // Stock Return Outward
                {
                    bCanReturn = 1;
                }

                int bCanAdjust = 0;
                if (session.hasPermission(197)) // Stock Adjustment
                {
                    bCanAdjust = 1;
                }

                int bCanBin = 0;
                if (session.hasPermission(199)) // Stock Bin Register
                {
                    bCanBin = 1;
                }

                int bCanReorder = 0;
                // Reorder-level editing is allowed when the session holds any one of the three
                // listed permissions.
                if (session.hasAnyPermission("90,91,92"))
                {
                    bCanReorder = 1;
                }
                // This flag only turns the Expiry Date cell into an edit link; it is not written
                // to the XML header.
                int bCanUpdateExpire = 0;

                if (session.hasPermission(252))
                {
                    bCanUpdateExpire = 1;
                }
                // Reassigned for each row before use; it holds that row's selling price after the
                // currency rate is applied.
                double dPriceToUse = 0;
                // Header cells must line up with the row cells built in the loop. Each optional
                // column here (barcode, registered price, price variations, wholesale price, the
                // three cost columns, office, expiry, category and class) uses the same condition
                // as its cell, so adding or removing a column means changing both places.
                if (iRPMode == 1) //HTML
                {
                    ApplicationHelper.appendContent(sbPageContent, "" + "<div  class=\"scrolldiv table-responsive\">" + "<table class=\"advtablesorter table table-condensed table-striped table-hover\" >"
                            + "<thead>" + "<tr>" + "<th class=\"notaggregateable\" st=\"1\">" + ApplicationHelper.translate(session, "Stock") + " ID" + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getProductLabel()) + "</th>" + (session.useBarcodes() == 1 ? "<th st=\"0\">"
                            + ApplicationHelper.translate(session, "Barcode") + "</th>" : "") + "<th title=\"" + ApplicationHelper.translate(session, "Status") + "\" st=\"0\" >" + "Sts" + "</th>" + "<th  class=\"aggregateable\" st=\"2\" title=\"" + ApplicationHelper.translate(session, "Units In Stock")
                            + "\">" + ApplicationHelper.translate(session, "Qty") + "</th>" + "<th  st=\"2\">" + ApplicationHelper.translate(session, "Selling Price") + "</th>" + (session.getIntSetting("AllowRCustomerPrice") == 1 ? "<th  st=\"0\" >" + ApplicationHelper.translate(session, "Registered " + session.getCustomerLabel()
                            + " Price") + "</th>" : "") + (session.getIntSetting("AllowSellingPriceVariation") == 1 ? "<th  st=\"0\" >" + ApplicationHelper.translate(session, "Price Variations") + "</th>" : "") + (session.useWholeSalePrices() == 1 ? "<th  st=\"0\" >" + ApplicationHelper.translate(session, "Whole Selling Price") + "</th>" : "") + (bCanPrice == 1 ? "" + "<th st=\"2\">"
                            + ApplicationHelper.translate(session, "Cost Price") + "</th>" + "<th  class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session, "Stock Value") + "</th>" + "<th  class=\"aggregateable\" st=\"2\" >" + ApplicationHelper.translate(session, "Sales Value")
                            + "</th>" : "") + "<th st=\"0\" >" + ApplicationHelper.translate(session, session.getWareHouseLabel()) + "</th>" + (session.useMultipleOffices() == 1 ? "<th st=\"0\">" + ApplicationHelper.translate(session, session.getOfficeLocationLabel()) + "</th>" : "") + "<th st=\"3\">"
                            + ApplicationHelper.translate(session, "Last Sold Date") + "</th>" + "<th st=\"3\">" + ApplicationHelper.translate(session, "Last Stock Date") + "</th>" + "<th  st=\"0\">" + ApplicationHelper.translate(session, session.getSupplierLabel()) + "</th>" + (session.getIntSetting("StockExpires") == 1 ? "<th  st=\"3\">"
                            + ApplicationHelper.translate(session, "Expiry Date") + "</th>" : "") + (session.getIntSetting("UseProductsAttributes") == 1 ? "" + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCategoryLabel()) + "</th>" + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getClassLabel()) + "</th>" : "")
                            + "<th class=\"notaggregateable\" st=\"1\" title=\"Reorder Level\">" + ApplicationHelper.translate(session, "R/L") + "</th>" + "</tr>" + "</thead>" + "<tbody>");
                }

                // The XML header flags tell the client which optional features are on and which
                // actions this user may take, since the Result rows carry no links themselves.
                if (iRPMode == 2) //XML
                {
                    ApplicationHelper.appendContent(sbPageContent, "" + "<data>" + "" + ApplicationHelper.getXmlPaging(session, db, qp, sQuery2) + "" +
                            "<MO>"+session.useMultipleOffices()+"</MO>"+
                            "<WSP>"+session.useWholeSalePrices()+"</WSP>"+
                            "<PA>"+session.getSetting("UseProductsAttributes")+"</PA>"+
                            "<StockExpires>"+session.getSetting("StockExpires")+"</StockExpires>"+
                            "<CanPrice>"+bCanPrice+"</CanPrice>"+
                            "<CanTrans>"+bCanTransfer+"</CanTrans>"+
                            "<CanRet>"+bCanReturn+"</CanRet>"+
                            "<CanEditPrice>"+bCanEdit+"</CanEditPrice>"+
                            "<CanStockAdj>"+bCanAdjust+"</CanStockAdj>"+
                            "<CanStockBin>"+bCanBin+"</CanStockBin>"+
                            "<CanStockCard>"+bCanRegister+"</CanStockCard>");
                }

                // The JSON object is opened here with status and paging and left inside an open
                // records array; the closing bracket, counts, currency totals and closing brace
                // are added after the loop.
                if (iRPMode == 3) //JSON
                {
                    ApplicationHelper.appendContent(sbPageContent, "" + "{" + "\"status\":" + "\"1\"" + "," + ApplicationHelper.getJsonPaging(session, db, qp, sQuery2) + "" + ",\"records\":[");

                }

                // Holds one CurrencyTotals per currency key, created the first time the key is
                // seen. Slot 1 collects stock value at cost and slot 2 collects value at selling
                // price.
                Map<Integer,CurrencyTotals> currencyValuesHashmap = new HashMap();

                // These strings are declared once but cleared at the start of each row's work, so
                // a row never shows another row's rates.
                String sWholeSellingDiscountsRow = "";

                String sPriceVariations = "";
                String sRegisteredCustomerPrice = "";

                
                // Each pass handles one stock row in three steps: currency totals first, then the
                // derived price strings, then the mode-specific output.
                while (rset.next())
                {
                    iCount++;
                    // Units are summed raw, with no currency rate, for the Total Units In Stock
                    // figure.
                    dValStockUnits += rset.readDouble("UnitsInStock");

                    // The key stays 0 when converting, so in currency view 1 all rows share key 0
                    // and one pair of totals. Otherwise the row's Currency column is the key; for
                    // example, rows in currencies 1 and 2 give two map entries and two pairs of
                    // summary lines.
                    int iCurrAlphaToUse = 0;
                    
                    float fRateToUse = 1f;
                    switch (iCurrencyView)
                    {                        
                        case 1 : // convert using the general currency rate
                            fRateToUse = rset.readFloat("ToGCRate") ;
                            break;
                        default: // no conversion
                            iCurrAlphaToUse = rset.getInt("Currency");
                            break;
                    }

                    CurrencyTotals ctTotals = currencyValuesHashmap.get(iCurrAlphaToUse);
                    if(ctTotals ==null)
                    {
                        ctTotals = new CurrencyTotals(iCurrAlphaToUse);
                        currencyValuesHashmap.put(iCurrAlphaToUse, ctTotals);
                    }
                    // For example, 4 units at cost 2.50 and selling price 3.00 with rate 1 add
                    // 10.00 to slot 1 and 12.00 to slot 2 of that currency's totals.
                    ctTotals.add(1, rset.readDouble("UnitCostPrice") * rset.readDouble("UnitsInStock") * fRateToUse);
                    ctTotals.add(2, rset.readDouble("SellingPrice")* rset.readDouble("UnitsInStock") * fRateToUse);

                    // The wholesale, variation and registered prices all start from this converted
                    // selling price, so they are in the same currency as the Selling Price cell.
                    dPriceToUse = rset.readDouble("SellingPrice") * fRateToUse;
                    String sWholeSaleStr = rset.getString("SDiscount");
                    
                    sWholeSellingDiscountsRow = "" ;
                    
                    // entries are "qty:adjustment", the adjustment being an amount or a percentage
                    if (session.getIntSetting("AllowWholeSalePriceSwitching") == 1  && sWholeSaleStr !=null && !sWholeSaleStr.isEmpty())
                    {
                        
                        // Each comma-separated entry is split on the colon. The part after the
                        // colon is subtracted from the converted price, as a percentage of it when
                        // it contains % or as a flat amount otherwise. For example, price 100 with
                        // "10:5%,20:3" gives 95 for quantity 10 and 97 for quantity 20, each
                        // written as qty@price followed by a space.
                        String[] sWholeSaleQtys = sWholeSaleStr.split(",");
                        int iSalePriceRows= ApplicationHelper.countEntries(sWholeSaleQtys);

                        // The loop bound comes from countEntries, not directly from the array
                        // length.
                        for(int ss=0;ss<iSalePriceRows;ss++)
                        {
                            // Each entry needs a colon, because sQty[1] is read without a check.
                            String sQty[] = sWholeSaleQtys[ss].split(":");
                            sWholeSellingDiscountsRow =sWholeSellingDiscountsRow + sQty[0] + "@" + ApplicationHelper.formatNumber(ApplicationHelper.roundPrice(dPriceToUse - (sQty[1].contains("%") ? ((dPriceToUse * ApplicationHelper.parseAmount(sQty[1])/100)) : ApplicationHelper.parseAmount(sQty[1]) ), session.priceRounding)) + " ";
                        }
                    }
                    
                    // The variation and registered-price strings are used only in the HTML cells;
                    // the XML and JSON records carry only the wholesale string.
                    sPriceVariations = "" ;
                    String sPriceVaristring = rset.getString("PriceVariations");
                    // Variations are parsed like the wholesale rates, but the adjustment is added:
                    // price 100 with "2:10%" gives 110 for quantity 2, and "3:15" gives 115 for
                    // quantity 3.
                    if (session.getIntSetting("AllowSellingPriceVariation") == 1 && sPriceVaristring !=null && !sPriceVaristring.isEmpty())
                    {
                        
                        String[] sVariationPriceStr = sPriceVaristring.split(",");
                        int iVarPriceRows= ApplicationHelper.countEntries(sVariationPriceStr);

                        for(int ss=0;ss<iVarPriceRows;ss++)
                        {
                            String sPriceVar[] = sVariationPriceStr[ss].split(":");
                            sPriceVariations =sPriceVariations + sPriceVar[0] + "@" + ApplicationHelper.formatNumber(ApplicationHelper.roundPrice(dPriceToUse + (sPriceVar[1].contains("%") ? ((dPriceToUse * ApplicationHelper.parseAmount(sPriceVar[1])/100)) : ApplicationHelper.parseAmount(sPriceVar[1]) ), session.priceRounding)) + " ";
                        }
                    }
                    
                    sRegisteredCustomerPrice = "" ;
                    String sRegisteredPrice = rset.getString("RCustomerPrice");
                    // A registered price of "5%" on a converted price of 200 gives 210, and "12"
                    // gives 212, formatted with the row's currency name. An empty or missing
                    // column leaves the text empty, which editors see as a Set link.
                    if (session.getIntSetting("AllowRCustomerPrice") == 1 && sRegisteredPrice !=null && !sRegisteredPrice.isEmpty())
                    {
                        sRegisteredCustomerPrice = ApplicationHelper.formatAmount(ApplicationHelper.roundPrice(dPriceToUse + (sRegisteredPrice.contains("%") ? ((dPriceToUse * ApplicationHelper.parseAmount(sRegisteredPrice)/100)) : ApplicationHelper.parseAmount(sRegisteredPrice) ), session.priceRounding), session.getCurrencyName(iCurrAlphaToUse)) + " ";                       
                    }               
                    

                    // Each action icon appears only when its permission flag is 1, and the price
                    // cells become edit links only with bCanEdit. Product, barcode, warehouse,
                    // office, supplier name, category and class text goes through escapeHtml
                    // before it enters the markup.
                    if (iRPMode == 1) //HTML
                    {
                        // The wholesale cell is shown under useWholeSalePrices, but its text is
                        // filled only when AllowWholeSalePriceSwitching is also 1; otherwise
                        // editors see an Add link and others see an empty cell.
                        ApplicationHelper.appendContent(sbPageContent, "" + "<tr>" + "<td>" + rset.getString("ID") + (bCanRegister == 1 ? "<a href=\"StockCard.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "View Stock Card/History")
                                + "\">" + "<img class=\"taskicon\" src=\"res/img/invoice.png\" alt=\"Stock Card\" />" + "</a>" : "") + (bCanTransfer == 1 ? "<a href=\"StockTransfer.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\""
                                + ApplicationHelper.translate(session, "Transfer Stock to another") + " " + ApplicationHelper.translate(session, session.getWareHouseLabel()) + "\">                       " + "<img class=\"taskicon\" src=\"res/img/ico_export.gif\" alt=\"Transfer\" />" + "</a>" : "")
                                + (bCanReturn == 1 ? "<a href=\"StockIntakeReturnOutward.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"Register qty returned to " + session.getSupplierLabel() + "\">" + "<img class=\"taskicon\" src=\"res/img/ico_import.gif\" alt=\"Return\" />"
                                + "</a>" : "") + (bCanBin == 1 ? "<a href=\"StockBinReg.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Transfer Stock to") + " " + ApplicationHelper.translate(session, session.getWareHouseLabel()) + " "
                                + ApplicationHelper.translate(session, "Bin") + "\">" + "<img class=\"taskicon\" src=\"res/img/bin.png\" alt=\"To Bin\" />" + "</a>" : "") + (bCanAdjust == 1 ? "<a href=\"StockAdj.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\""
                                + ApplicationHelper.translate(session, "Do Stock Adjustment") + " ID:" + rset.getString("ID") + "\">" + "<img class=\"taskicon\" src=\"res/img/stockadj.png\" alt=\"Adjust\" />" + "</a>" : "") + "\t   </td>" + "<td>" + "<a href=\"Prod_ViewDetails.jsp?_durl=1&ID="
                                + rset.getString("PID") + "\" title=\"" + ApplicationHelper.translate(session, "Details of Product") + " with ID:" + rset.getString("PID") + "\">" + "" + escapeHtml(rset.getString("Product")) + "" + "</a>               " + "</td>" + (session.useBarcodes() == 1 ? "<td>"
                                + escapeHtml(rset.getString("BarcodeG")) + "</td>" : "") + "<td>" + (rset.getInt("Status") == 1 ? "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>" : "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />") + "</td>" + "<td>" + escapeHtml(ApplicationHelper.formatQuantity(rset.readDouble("UnitsInStock"), rset.getString("Measure")))
                                + "</td>" + "<td>" + (bCanEdit == 1 ? "<a href=\"StockPriceEdit.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit the price of this Stock") + "\">"
                                + ApplicationHelper.formatAmount(rset.readDouble("SellingPrice") * fRateToUse, session.getCurrencyName(iCurrAlphaToUse), "0.0") + "</a>" : ApplicationHelper.formatAmount(rset.readDouble("SellingPrice")  * fRateToUse, session.getCurrencyName(iCurrAlphaToUse) )) + "</td>" + (session.getIntSetting("AllowRCustomerPrice") == 1 ? "<td>"
                                + (bCanEdit == 1 ? "<a href=\"StockPriceRCustomerEdit.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit Registered " + session.getCustomerLabel() + " price for this stock item") + "\">"
                                + (sRegisteredCustomerPrice.isEmpty() ? "Set" : sRegisteredCustomerPrice) + "</a>" : sRegisteredCustomerPrice) + "</td>                      " : "") + (session.getIntSetting("AllowSellingPriceVariation") == 1 ? "<td>"
                                + (bCanEdit == 1 ? "<a href=\"StockPriceVariationEdit.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit the price variations of this stock item") + "\">"
                                + (sPriceVariations.isEmpty() ? "Add" : sPriceVariations) + "</a>" : sPriceVariations) + "</td>                      " : "") + (session.useWholeSalePrices() == 1 ? "<td>" + (bCanEdit == 1 ? "<a href=\"StockPriceWSaleEdit.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit the whole sale price rates of this stock item") + "\">"
                                + (sWholeSellingDiscountsRow.isEmpty() ? "Add" : sWholeSellingDiscountsRow) + "</a>" : sWholeSellingDiscountsRow) + "</td>                      " : "") + (bCanPrice == 1 ? "<td>" + (bCanEdit == 1 ? "<a href=\"StockPriceEdit3.jsp?_durl=1&ID="
                                + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit the cost price of this stock item") + "\">"
                                + ApplicationHelper.formatAmount(rset.readDouble("UnitCostPrice") * fRateToUse, session.getCurrencyName(iCurrAlphaToUse), "0.0")
                                + "</a>" : ApplicationHelper.formatAmount(rset.readDouble("UnitCostPrice") * fRateToUse, session.getCurrencyName(iCurrAlphaToUse) )) + "</td>" + "<td>"
                                + ApplicationHelper.formatAmount(rset.readDouble("UnitCostPrice") * rset.readDouble("UnitsInStock") * fRateToUse, session.getCurrencyName(iCurrAlphaToUse) ) + "</td>" + "<td>" + ApplicationHelper.formatAmount(rset.readDouble("SellingPrice") * rset.readDouble("UnitsInStock") * fRateToUse, session.getCurrencyName(iCurrAlphaToUse) )
                                + "</td>" : "") + "<td>" + escapeHtml(rset.getString("WareHouse")) + "</td>" + (session.useMultipleOffices() == 1 ? "<td>" + escapeHtml(rset.getString("OfficeLocation")) + "</td>" : "") + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rset.getString("LastSoldDate"), "")
                                + "</td>" + "<td>" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rset.getString("LastStockDate"), "") + "</td>" + "<td><a href=\"Supp_Details.jsp?_durl=1&ID=" + rset.getString("SupplierID") + "\" title=\"Details of " + session.getSupplierLabel() + " with ID:"
                                + rset.getString("SupplierID") + "\">" + "" + escapeHtml(rset.getString("SupplierName")) + "</a>" + "</td>" + (session.getIntSetting("StockExpires") == 1 ? "<td>" + (bCanUpdateExpire == 1 ? "<a href=\"StockExpiryDateEdit.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\""
                                + ApplicationHelper.translate(session, "Edit the Expiry Date of this Stock Item") + "\">" + "" + rset.getString("ExpireDate") + "" + "</a>" : rset.getString("ExpireDate")) + "</td>" : "") + (session.getIntSetting("UseProductsAttributes") == 1 ? "<td>"
                                + escapeHtml(rset.getString("Category")) + "</td>" + "<td>" + escapeHtml(rset.getString("Class")) + "</td>" : "") + "<td>" + (bCanReorder == 1 ? "<a href=\"StockReorderLevelEdit.jsp?_durl=1&ID=" + rset.getString("ID") + "\" title=\"" + ApplicationHelper.translate(session, "Edit the reorder level of this stock item") + "\">" + rset.getString("ReOderLevel") + "</a>" : rset.getString("ReOderLevel")) + "</td>"
                                + "</tr>");
                    }

                    // Each XML row is one self-closing Result element whose attributes mirror the
                    // JSON fields. SN is the running row count starting at 1, and the cost-based
                    // attributes appear only with bCanPrice.
                    if (iRPMode == 2) //XML
                    {
                        // Text columns go through escapeHtml, numbers go through formatDecimal
                        // with 2 places, and Currency holds the currency name followed by a space.
                        ApplicationHelper.appendContent(sbPageContent, "" + "<Result SN=\"" + iCount + "\" " + "scriptname=\"" + ApplicationHelper.getSanitizedParameter(request, "scriptname") + "\" " + "ID=\"" + rset.getString("ID") + "\" " + "Status=\"" + rset.getString("Status")
                                + "\" " + "ReOrderLevel=\"" + rset.getString("ReOderLevel") + "\" " + "LastSID=\"" + rset.getString("LastSID") + "\" " + "SupplierID=\"" + rset.getString("SupplierID") + "\" " + "Supplier=\"" + escapeHtml(rset.getString("Supplier")) + "\" "
                                + "SupplierName=\"" + escapeHtml(rset.getString("SupplierName")) + "\" " + "ProductID=\"" + rset.getString("PID") + "\" " + "Product=\"" + escapeHtml(rset.getString("Product")) + "\" " + "Measure=\" " + escapeHtml(rset.getString("Measure")) + "\" " + "CategoryID=\""
                                + rset.getString("CategoryID") + "\" " + "ClassID=\"" + rset.getString("ClassID") + "\" " + "Category=\"" + escapeHtml(rset.getString("Category")) + "\" " + "Class=\"" + escapeHtml(rset.getString("Class")) + "\" " + "ExpireDate=\"" + rset.getString("ExpireDate")
                                + "\" " + "DaysToExpire=\"" + rset.getString("DaysToExpire") + "\" " + "UnitsInStock=\"" + ApplicationHelper.formatDecimal(rset.readDouble("UnitsInStock"),2) + "\" " + "WareHouse=\"" + escapeHtml(rset.getString("WareHouse")) + "\" " + "OfficeLocation=\""
                                + escapeHtml(rset.getString("OfficeLocation")) + "\" " + "LastStockDate=\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rset.getString("LastStockDate"), "") + "\" " + "LastSoldDate=\""
                                + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rset.getString("LastSoldDate"), "") + "\" " + "LastSoldDays=\"" + rset.getString("LastSoldDays") + "\" "
                                + (bCanPrice == 1 ? "UnitCostPrice=\"" + ApplicationHelper.formatDecimal(rset.readDouble("UnitCostPrice") * fRateToUse ,2) + "\" " : "") + "SellingPrice=\"" + ApplicationHelper.formatDecimal(rset.readDouble("SellingPrice") * fRateToUse,2) + "\" "
                                + (bCanPrice == 1 ? "StockValue=\""+ ApplicationHelper.formatDecimal(rset.readDouble("UnitCostPrice") * fRateToUse * rset.readDouble("UnitsInStock"),2)+"\" " :"")
                                + (bCanPrice == 1? "SalesValue=\"" + ApplicationHelper.formatDecimal(rset.readDouble("SellingPrice") * fRateToUse * rset.readDouble("UnitsInStock"),2)  + "\" ":"")
                                + "Currency=\"" + session.getCurrencyName(iCurrAlphaToUse)  + " \" "
                                + "WSellRates=\"" + sWholeSellingDiscountsRow  + "\" "
                                +  "/>");
                    }

                    // The first record has no leading comma and every later one starts with a
                    // comma, so the array has no trailing separator. This depends on iCount being
                    // incremented at the top of the loop.
                    if (iRPMode == 3) //JSON
                    {
                        ApplicationHelper.appendContent(sbPageContent, "" + (iCount == 1 ? "" : ",") + "{" + "\"SN\":\"" + iCount + "\" " + ",\"ID\":\"" + rset.getString("ID") + "\" " + ",\"Status\":\"" + rset.getString("Status") + "\" " + ",\"ReOrderLevel\":\""
                                + rset.getString("ReOderLevel") + "\" " + ",\"LastSID\":\"" + rset.getString("LastSID") + "\" " + ",\"SupplierID\":\"" + rset.getString("SupplierID") + "\" " + ",\"Supplier\":\"" + ApplicationHelper.escapeJson(rset.getString("Supplier")) + "\" "
                                + ",\"SupplierName\":\"" + ApplicationHelper.escapeJson(rset.getString("SupplierName")) + "\" " + ",\"ProductID\":\"" + rset.getString("PID") + "\" " + ",\"Product\":\"" + ApplicationHelper.escapeJson(rset.getString("Product")) + "\" "
                                + ",\"Measure\":\" " + ApplicationHelper.escapeJson(rset.getString("Measure")) + "\" " + ",\"CategoryID\":\"" + rset.getString("CategoryID") + "\" " + ",\"ClassID\":\"" + rset.getString("ClassID") + "\" " + ",\"Category\":\""
                                + ApplicationHelper.escapeJson(rset.getString("Category")) + "\" " + ",\"Class\":\"" + ApplicationHelper.escapeJson(rset.getString("Class")) + "\" " + ",\"ExpireDate\":\"" + rset.getString("ExpireDate") + "\" "
                                + ",\"DaysToExpire\":\"" + rset.getString("DaysToExpire") + "\" " + ",\"UnitsInStock\":\"" + ApplicationHelper.formatDecimal(rset.readDouble("UnitsInStock"), 2) + "\" " + ",\"WareHouse\":\"" + ApplicationHelper.escapeJson(rset.getString("WareHouse")) + "\" "
                                + ",\"OfficeLocation\":\"" + ApplicationHelper.escapeJson(rset.getString("OfficeLocation")) + "\" " + ",\"LastStockDate\":\"" + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rset.getString("LastStockDate"), "") + "\" " + ",\"LastSoldDate\":\""
                                + ApplicationHelper.formatDate(session.dateFormat, session.getTimeZone(), rset.getString("LastSoldDate"), "") + "\" " + ",\"LastSoldDays\":\"" + rset.getString("LastSoldDays") + "\" "
                                + (bCanPrice == 1 ? ",\"UnitCostPrice\":\"" + ApplicationHelper.formatDecimal(rset.readDouble("UnitCostPrice") * fRateToUse,2) + "\" " : "") + ",\"SellingPrice\":\"" + ApplicationHelper.formatDecimal(rset.readDouble("SellingPrice") * fRateToUse,2) + "\" "
                                + (bCanPrice == 1 ? ",\"StockValue\":\""+ApplicationHelper.formatDecimal(rset.readDouble("UnitCostPrice") * fRateToUse * rset.readDouble("UnitsInStock"),2)+"\" " :"")
                                + (bCanPrice == 1 ? ",\"SalesValue\":\"" + ApplicationHelper.formatDecimal(rset.readDouble("SellingPrice") * fRateToUse * rset.readDouble("UnitsInStock"),2)  + "\" ":"")
                                + ",\"Currency\":\"" + session.getCurrencyName(iCurrAlphaToUse) + " \" "
                                + ",\"WSellRates\":\"" + sWholeSellingDiscountsRow + "\" "
                                + "}");
                    }

                }
                // The result is closed after the loop and before the paging helpers run; those
                // helpers receive db and sQuery2 themselves.
                rset.closeResult();
                // Closes the table, then adds paging and the record and unit summary rows beneath
                // it.
                if (iRPMode == 1) //HTML
                {
                    ApplicationHelper.appendContent(sbPageContent, "" +   "</tbody></table></div>");
                    ApplicationHelper.appendContent(sbPageContent, ApplicationHelper.getHtmlPaging(session, db, qp, sQuery2 ));
                    // The record summary call passes qp while the units call does not; both format
                    // their values with formatNumber.
                    ApplicationHelper.appendContent(sbPageContent, ApplicationHelper.summaryRow(session, qp, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Records"), ApplicationHelper.formatNumber((double) iCount)));
                    
                    ApplicationHelper.appendContent(sbPageContent, ApplicationHelper.summaryRow(session, ApplicationHelper.translate(session, "Total") + " " + ApplicationHelper.translate(session, "Units In Stock"), ApplicationHelper.formatNumber(dValStockUnits)));

                }
                // Record and unit totals are written as Totals elements with an empty Currency
                // attribute, ahead of any currency sums.
                if (iRPMode == 2) //XML
                {
                    ApplicationHelper.appendContent(sbPageContent, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatNumber((double) iCount) + "\"/>");
                    ApplicationHelper.appendContent(sbPageContent, "<Totals Currency=\"\" Name=\"Total Units In Stock\" Value=\"" + ApplicationHelper.formatDecimal(dValStockUnits, 2) + "\"/>");
                }
                // Closes the records array and adds the counts as sibling fields of the same
                // object, which stays open for the currency totals.
                if (iRPMode == 3) //JSON
                {
                    ApplicationHelper.appendContent(sbPageContent, "],\"recordcount\":\"" + iCount + "\" ");
                    ApplicationHelper.appendContent(sbPageContent, ",\"Total_UnitsInStock\":\"" + ApplicationHelper.formatDecimal(dValStockUnits, 2) + "\" ");
                }
                // Currency sums are written only for users with bCanPrice. HashMap iteration gives
                // no fixed order, so the currencies can appear in any order.
                if (bCanPrice == 1)
                {              
                    currencyValuesHashmap.forEach((currKey, ctTotals) ->{
                        // The check uses slot 1 only, so a currency whose stock value total is not
                        // above zero writes no sums even if its sales value is positive.
                        if(ctTotals.getValue(1) >0)
                        {
                            if (iRPMode == 1 ) //HTML
                            {
                                ApplicationHelper.appendContent(sbPageContent, ApplicationHelper.summaryRow(session, ApplicationHelper.translate(session, "Sum (Stock Value)"), ApplicationHelper.formatAmount(ctTotals.getValue(1), session.getCurrencyName(ctTotals.getCurrency()) )));
                                ApplicationHelper.appendContent(sbPageContent, ApplicationHelper.summaryRow(session, ApplicationHelper.translate(session, "Sum (Estimated Sales Value)"), ApplicationHelper.formatAmount(ctTotals.getValue(2), session.getCurrencyName(ctTotals.getCurrency()) )));
                            }
                            if (iRPMode == 2 ) //XML
                            {
                                ApplicationHelper.appendContent(sbPageContent, "<Totals    Name=\"Sum (Stock Value)\"  Currency=\"" + session.getCurrencyName(ctTotals.getCurrency())  + " \""  + " Value=\"" + ApplicationHelper.formatDecimal(ctTotals.getValue(1),2) + "\"/> ");
                                ApplicationHelper.appendContent(sbPageContent, "<Totals    Name=\"Sum (Estimated Sales Value)\" " + " Currency=\"" + session.getCurrencyName(ctTotals.getCurrency())  + " \"" + " Value=\"" + ApplicationHelper.formatDecimal(ctTotals.getValue(2),2)  + "\"/> ");
                            }
                            if (iRPMode == 3 ) //JSON
                            {
                                // JSON field names include the currency key, for example
                                // Total_StockValue_0 in currency view 1, so each currency gets its
                                // own pair of fields.
                                ApplicationHelper.appendContent(sbPageContent, ",\"Total_StockValue_" + ctTotals.getCurrency() +"\":\"" + ApplicationHelper.formatAmount(ctTotals.getValue(1), session.getCurrencyName(ctTotals.getCurrency()) ) + "\" ");
                                ApplicationHelper.appendContent(sbPageContent, ",\"Total_EstimatedSalesValue_" + ctTotals.getCurrency() +"\":\"" + ApplicationHelper.formatAmount(ctTotals.getValue(2), session.getCurrencyName(ctTotals.getCurrency())) + "\" ");
                            }
                        }
                        // Each totals object is reset after its lines are written, and the map is
                        // cleared once the loop over currencies ends.
                        ctTotals.reset();
                        ctTotals = null;
                    });
                    currencyValuesHashmap.clear();
                    currencyValuesHashmap = null;
                }

                // The XML root and the JSON object are closed last, after any currency totals,
                // whether or not the user has bCanPrice.
                if (iRPMode == 2) //XML
                {
                    ApplicationHelper.appendContent(sbPageContent, "</data>");
                }
                if (iRPMode == 3) //JSON
                {
                    ApplicationHelper.appendContent(sbPageContent, "}");
                }

                break;

            // Modes 4 and 5 add nothing, so writePage receives an empty buffer for them.
            case 4:
            case 5:
                break;
        }

        // writePage receives the mode along with the translated page title, for the form and for
        // every listing mode alike.
        ApplicationHelper.writePage(request, response, db, session, "" + ApplicationHelper.translate(session, "View Stock"), sbPageContent,  iRPMode);
    }

    // Replaces & first so the ampersands in the entities added later are not escaped again; for
    // example a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. String.valueOf turns a null value into
    // the text "null" instead of throwing.
    private static String escapeHtml(String sText)
    {
        return String.valueOf(sText).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Returns a fixed identifying string for this servlet.
    @Override
    public String getServletInfo() {
        return "Whou_View";
    }
}
