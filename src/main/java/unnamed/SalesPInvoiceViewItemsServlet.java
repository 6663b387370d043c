/*
 * Reports invoice service line items, either as an HTML table with totals, as XML with totals, or
 * as a filter form. renderPage checks access and permission, then branches on rpMode. Modes 1 to 3
 * gather request values into a filter map, run one paged query built by SqlBuilder, and add up
 * quantity, amount and discount per currency bucket while walking the rows. Mode 1 appends HTML
 * and mode 2 appends XML to a shared buffer. Modes 4 and 5 append nothing, and any other mode
 * builds the search form. The buffer, title and mode then go to ApplicationHelper.renderPage, and
 * escapeMarkup escapes the database text written into either format.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists invoice service items as an HTML table (rpMode 1), as XML (rpMode 2)
 * or, by default, shows the filter form.
 */
@WebServlet(name="Sales_PInvoiceViewItems",urlPatterns={"/Sales_PInvoiceViewItems","/Sales_PInvoiceViewItems.jsp"})
public class SalesPInvoiceViewItemsServlet extends ApplicationServlet {

    @Override
    public String getServletInfo(){return "Sales_PInvoiceViewItems";}
    // Builds the whole response into one StringBuilder and hands it to
    // ApplicationHelper.renderPage at the end, so each branch below only appends and never writes
    // to the response itself.
    @Override
    public void renderPage(HttpServletRequest request,HttpServletResponse response,
            DbConnection db,UserSession session){

        // The access check and the check for permission "15" both run before any request value is
        // read or any query is run.
        ApplicationHelper.checkAccess(request, response, session, db);
        ApplicationHelper.checkPermission(request, session, db, "15", true);

        // The script name is only used by the form branch, for the search box, the attribute
        // filter and the filter script.
        String page = ApplicationHelper.getScriptName(request);
        String filterPage = "";

        StringBuilder html = new StringBuilder();
        // Values 1, 2 and 3 share the report branch, 4 and 5 add nothing, and every other value,
        // including anything the helper returns for a missing parameter, falls to the filter form.
        int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
        switch (rpMode) {
            case 1:
            case 2:
            case 3:
            {
                // get filters and paging values
                // common filters
                String fromD = ApplicationHelper.getStartDate(request, session);
                String toD = ApplicationHelper.getStopDate(request, session);
                String midnightFrom = ApplicationHelper.getStartDateTime(request, session);
                String midnightTo = ApplicationHelper.getStopDateTime(request, session);
                // With option 1 each row is converted by its ToGCRate and all rows share currency
                // bucket 0. Any other option keeps rate 1 and groups rows by their own Currency
                // column.
                int curField = ApplicationHelper.getCurrencyOption(request);
                ApplicationHelper.getExtraColumns(curField);
                String theLocationID = ApplicationHelper.getDefaultLocationId(request, session, db);
                String theLocationIDs = "";
                String sqlLocationFlags = "";
                String addFilterCondition = "";
                String filterBy = "";
                String additionalLi = "";
                // DateObject defaults to "DateTime", and a request value replaces it only when
                // that value is non-empty.
                String dateObject = "DateTime";
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getRequestValue(request, "DateObject");
                }

                // "-1" blanks all four date values, so none of the four date keys reaches the
                // filter map, but DateObject still goes in as "-1".
                if (dateObject.equalsIgnoreCase("-1")) {
                    fromD="";midnightFrom="";
                    toD="";midnightTo="";
                }
                String customerID = "";
                // Each optional filter follows the same pattern: the request value is read only
                // when the parameter is set, otherwise it stays "", and the isNotEmpty checks
                // below keep empty values out of the map.
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "CustomerID"))) {
                    customerID = ApplicationHelper.getRequestValue(request, "CustomerID");
                }
                String pinvID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "PInvoiceID"))) {
                    pinvID = ApplicationHelper.getRequestValue(request, "PInvoiceID");
                }
                String currency = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Currency"))) {
                    currency = ApplicationHelper.getRequestValue(request, "Currency");
                }
                String serviceID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ServiceID"))) {
                    serviceID = ApplicationHelper.getRequestValue(request, "ServiceID");
                }
                String note = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Note"))) {
                    note = ApplicationHelper.getRequestValue(request, "Note");
                }
                String qty = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Qty"))) {
                    qty = ApplicationHelper.getRequestValue(request, "Qty");
                }
                String userID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "UserID"))) {
                    userID = ApplicationHelper.getRequestValue(request, "UserID");
                }
                String unitPrice = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "UnitPrice"))) {
                    unitPrice = ApplicationHelper.getRequestValue(request, "UnitPrice");
                }

                String supplied = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Supplied"))) {
                    supplied = ApplicationHelper.getRequestValue(request, "Supplied");
                }

                String categoryID = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "CategoryID"))) {
                    categoryID = ApplicationHelper.getRequestValue(request, "CategoryID");
                }

                String paymentMethodID = "";
                
                String paid = "";
                if (ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Paid"))) {
                    paid = ApplicationHelper.getRequestValue(request, "Paid");
                }
                boolean anonymous=false;
                String anonName = "";
                // A non-empty walk-in name overrides any customer choice. For example,
                // CustomerID=42 with AnonymousName=Bob puts CustomerID "0" and AnonymousName "Bob"
                // in the map, and anonymous=true is passed to the query builder.
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request,"AnonymousName")))
                {
                    anonName =ApplicationHelper.getRequestValue(request,"AnonymousName");
                    customerID="0";                      
                    anonymous=true;
                } else {
                    anonName ="";
                }
                String general_limit="";
                // Keys in this map are the names SqlBuilder.pInvoiceServiceItemsQuery receives. A
                // key is present only when its value is non-empty, so a missing key means that
                // filter is not applied.
                Map<String,Object> filterColumns = new HashMap<>();
                if (ApplicationHelper.isNotEmpty(pinvID))
                {
                    filterColumns.put("PInvoiceID",pinvID);
                }
                
                if (ApplicationHelper.isNotEmpty(customerID))
                {
                    filterColumns.put("CustomerID",customerID);
                }
                if (ApplicationHelper.isNotEmpty(anonName))
                {
                    filterColumns.put("AnonymousName",anonName);
                }
                if (ApplicationHelper.isNotEmpty(supplied))
                {
                    filterColumns.put("Supplied",supplied);
                }
                
                if (ApplicationHelper.isNotEmpty(theLocationID))
                {
                    filterColumns.put("LocationID",theLocationID);
                }
                // The session's location list is added as LocationIDs next to the single default
                // LocationID, so both can reach the query builder.
                if (ApplicationHelper.isNotEmpty(session.locationIds))
                {
                    filterColumns.put("LocationIDs",session.locationIds);
                }
                
                if (ApplicationHelper.isNotEmpty(userID))
                {
                    filterColumns.put("UserID",userID);
                }
                
                if (ApplicationHelper.isNotEmpty(serviceID))
                {
                    filterColumns.put("ServiceID",serviceID);
                }
                if (ApplicationHelper.isNotEmpty(note))
                {
                    filterColumns.put("Note",note);
                }
                if (ApplicationHelper.isNotEmpty(currency))
                {
                    filterColumns.put("Currency",currency+"");
                }
                if (ApplicationHelper.isNotEmpty(qty))
                {
                    filterColumns.put("Qty",qty);
                }
                
                if (ApplicationHelper.isNotEmpty(unitPrice))
                {
                    filterColumns.put("UnitPrice",unitPrice);
                }
                if (ApplicationHelper.isNotEmpty(fromD))
                {
                    filterColumns.put("startDate",fromD);
                }
                
                if (ApplicationHelper.isNotEmpty(toD))
                {
                    filterColumns.put("stopDate",toD);
                }
                
                if (ApplicationHelper.isNotEmpty(dateObject))
                {
                    filterColumns.put("DateObject",dateObject);
                }
                
                if (ApplicationHelper.isNotEmpty(midnightFrom))
                {
                    filterColumns.put("startTime",midnightFrom);
                }
                
                if (ApplicationHelper.isNotEmpty(midnightTo))
                {
                    filterColumns.put("stopTime",midnightTo);
                }
                
                if (ApplicationHelper.isNotEmpty(categoryID))
                {
                    filterColumns.put("CategoryID",categoryID);
                }
                if (ApplicationHelper.isNotEmpty(paid))
                {
                    filterColumns.put("Paid",paid);
                }
                // A user without permission 244 has UserID overwritten with their own id,
                // replacing any UserID from the request. For example, request UserID=7 from user 3
                // without 244 leaves "3" in the map.
                if (!session.hasPermission(244)) {
                    filterColumns.put("UserID",session.getUserId()+"");
                }
                filterColumns.put("orderby", "1");
                // The paging helper supplies both the select list prefixed to the query and the
                // order clause appended after it.
                QueryParts pagingData = ApplicationHelper.createPaging(request, session);

                // The builder returns the part after the select list, and its first argument is
                // true only when a walk-in name was given.
                String query = "SELECT " + pagingData.getSelectList() + SqlBuilder.pInvoiceServiceItemsQuery(anonymous, false,filterColumns);
                // The same ordered SQL string is later given to getPagingXml and pageNavHtml, so
                // navigation and the rows use one query.
                String until = query + " " + pagingData.orderClause;
                QueryResult tempResult=db.executeQuery(until);
                // process request
                int counter = 0;
                int tabs = 0;
                // common table start tag - common header fields
                if (rpMode == 1) {
                    // The Discount and % headers appear only when
                    // CustomersCanGetDiscountDuringInvoicing is 1, and Category only when
                    // UseProductsAttributes is 1. The row code tests the same settings, so cells
                    // stay aligned with these headers.
                    ApplicationHelper.appendHtml(html, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"
                            + "<th class=\"notaggregateable\" st=\"1\">" + ApplicationHelper.translate(session,session.getPInvoiceName()) + " ID</th>"
                            + "<th st=\"0\">" + ApplicationHelper.translate(session, session.getCustomerName()) + "</th>"
                            + "<th class=\"aggdate\" st=\"4\">" + ApplicationHelper.translate(session,"Date/Time") + "</th>"
                            + "<th st=\"0\">"+ ApplicationHelper.translate(session,"Name") +"</th>"
                            + "<th st=\"0\">" + session.getNoteName() + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"Qty") + "</th>"
                            + (session.getSettingValue("CustomersCanGetDiscountDuringInvoicing")==1?"<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"Discount") + "</th>" + "<th st=\"1\">%</th>" : "")
                            + "<th st=\"2\">" + ApplicationHelper.translate(session,"Unit Price") + "</th>"
                            + "<th class=\"aggregateable\" st=\"2\">" + ApplicationHelper.translate(session,"Amount") + "</th>"
                            + "<th title=\"" + ApplicationHelper.translate(session, session.getServiceName()) + " ID\" st=\"1\">SID</th>"
                            +"    "
                            + "<th title=\"" + ApplicationHelper.translate(session, "Written By") + "\" st=\"1\">UID</th>"                            
                            + ((session.getSettingValue("UseProductsAttributes")==1)?"<th st=\"0\">" + ApplicationHelper.translate(session, session.getCategoryName()) + "</th>":"")
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (rpMode == 2) {
                    // The SD and PA elements carry the two setting values that decide the optional
                    // discount and category columns, next to the paging data built from the same
                    // SQL.
                    ApplicationHelper.appendHtml(html, "<data>" + ApplicationHelper.getPagingXml(session, db, pagingData, until) 
                                    + "<SD>"+session.getSettingValue("CustomersCanGetDiscountDuringInvoicing")+"</SD>"
                                    +"<PA>"+session.getSettingValue("UseProductsAttributes")+"</PA>");
                }
                // Totals are keyed by currency id. Under currency option 1 every row lands in key
                // 0.
                Map<Integer, CurrencyTotals> total = new HashMap<>();
                // main loop
                while (tempResult.next()) {
                    if (tabs == 1) {
                        tabs = 0;
                    } else {
                        tabs = 1;
                    }
                    counter++;
                    // calculate totals
                    int currid = 0;
                    float crate = 1;
                    // Only option 1 reads ToGCRate and leaves currid at 0. The default case reads
                    // the row's Currency and keeps crate at 1. For example, option 1 with Qty 2,
                    // UnitPriceE 10 and ToGCRate 0.5 adds 10 to bucket 0's amount.
                    switch (curField)
                    {
                        default:
                            currid = tempResult.getInt("Currency");
                            break;
                        case 1:
                            crate = tempResult.getFloatValue("ToGCRate");
                            break;
                    }
                    // A bucket is created the first time its currency id appears and is reused for
                    // later rows with that id.
                    CurrencyTotals info = total.get(currid);
                    if (info == null) {
                        info = new CurrencyTotals(currid);
                        total.put(currid, info);
                    }
                    // Slot 1 holds quantity, slot 2 holds UnitPriceE × Qty × rate, and slot 3
                    // holds ItemDiscount × Qty × rate. For example, Qty 3, UnitPriceE 4.5,
                    // ItemDiscount 0.5 and rate 1 add 3, 13.5 and 1.5.
                    info.add(1, tempResult.getDoubleValue("Qty"));
                    info.add(2, tempResult.getDoubleValue("UnitPriceE")*tempResult.getDoubleValue("Qty")*crate);
                    info.add(3, (tempResult.getDoubleValue("ItemDiscount")*tempResult.getDoubleValue("Qty")*crate));
                    // HTML table rendering
                    if (rpMode == 1) {
                        // row    start tag
                        ApplicationHelper.appendHtml(html, "<tr>" + "<td>" 
                                + "<a onclick=\"loadPrintPop('Sales_InvoicePrinter.jsp?_durl=1&ID=" + tempResult.getString("PInvoiceID") + "&type=p','Print " + session.getPInvoiceName() + ":" + tempResult.getString("PInvoiceID") + "')\" title=\"View Details/Print" + ": ID=" + tempResult.getString("PInvoiceID") + "\">"
                                + tempResult.getString("PInvoiceID")+"</a>" 
                                + "</td>"
                                + "<td>" 
                                +  ((tempResult.getInt("CustomerID") == 0)?(tempResult.getString("CustomerID") + " : " + escapeMarkup(tempResult.getString("CustomerNameMerged"))):
                                "<a href=\"Cust_Details.jsp?_durl=1&ID=" + tempResult.getString("CustomerID") + "\" title=\"" + ApplicationHelper.translate(session, 
                                        "Details of") + " " + ApplicationHelper.translate(session,session.getCustomerName()) + " with ID:" + tempResult.getString("CustomerID") + "\">" + escapeMarkup(tempResult.getString("CustomerNameMerged")) + "</a>") 
                                + "</td>" 
                                + "<td>" + ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(), tempResult.getString("DateTime") + " " + tempResult.getString("DateTime_")) + "</td>"
                                + "<td>"+escapeMarkup(tempResult.getString("Service"))+"</td>\t\n"
                                + "<td>"+escapeMarkup(tempResult.getString("Note"))+"</td>\t\n"
                                + "<td>" + ApplicationHelper.formatDouble(tempResult.getDoubleValue("Qty")) + "</td>"
                                + (session.getSettingValue("CustomersCanGetDiscountDuringInvoicing")==1?("<td>" + ApplicationHelper.formatCurrency(tempResult.getDoubleValue("ItemDiscount")*tempResult.getDoubleValue("Qty")*crate, session.getCurrencyCode(currid)) + "</td>"
                                + "<td>" + ApplicationHelper.formatDouble(tempResult.getDouble("DPercent")) + "</td>"):"")
                                + "<td>" + ApplicationHelper.formatCurrency(tempResult.getDoubleValue("UnitPriceE")*crate, session.getCurrencyCode(currid)) + "</td>" 
                                + "<td>" + ApplicationHelper.formatCurrency(tempResult.getDoubleValue("UnitPriceE")*tempResult.getDoubleValue("Qty")*crate, session.getCurrencyCode(currid)) + "</td>" 
                                + "<td>" + tempResult.getString("ServiceID") + "</td>" 
                                + "<td>" + tempResult.getString("UserID") + " : " + escapeMarkup(session.getUserName(tempResult.getInt("UserID"))) + "</td>" 
                                + ((session.getSettingValue("UseProductsAttributes")==1)?("<td>" + escapeMarkup(tempResult.getString("Category")) + "</td>"):"")
                                + "</tr>" 
                                );
                    }
                    // Each row becomes one self-closing Result element with attributes. In this
                    // format SN is the running counter, ID is SIID, Qty goes through formatDecimal
                    // to 2 places, and money goes through formatAmount to 2 places after rate
                    // conversion. Currency is the code plus a trailing space. The HTML row above
                    // uses formatCurrency instead, and links the customer to Cust_Details only
                    // when CustomerID is not 0; walk-ins show as "0 : name".
                    if (rpMode == 2) {
                        ApplicationHelper.appendHtml(html, "<Result" + " SN=\"" + counter + "\" " + "ID=\"" + tempResult.getString("SIID") + "\" " + "CustomerID=\"" + tempResult.getString("CustomerID") + "\" " + "CustomerName=\"" + escapeMarkup(tempResult.getString("CustomerNameMerged")) + "\" " + "PInvoiceID=\"" + tempResult.getString("PInvoiceID") + "\" " + "DateTime=\"" + ApplicationHelper.formatDateTime(session.timeZone,session.getDateFormat(), tempResult.getString("DateTime") + " " + tempResult.getString("DateTime_")) + "\" " + "ServiceID=\"" + tempResult.getString("ServiceID") + "\" "
                                + "Note=\"" + escapeMarkup(tempResult.getString("Note")) + "\" "
                                + "Service=\"" + escapeMarkup(tempResult.getString("Service")) + "\" "
                                + "Qty=\"" + ApplicationHelper.formatDecimal(tempResult.getString("Qty"), 2) + "\" " + "UserID=\"" + tempResult.getString("UserID") + " : " + escapeMarkup(session.getUserName(tempResult.getInt("UserID"))) + "\" "
                                + "CategoryID=\"" + tempResult.getString("CategoryID") + "\" "
                                + "Category=\"" + escapeMarkup(tempResult.getString("Category")) + "\" "
                                + "Currency=\"" + (session.getCurrencyCode(currid) +  " ") + "\" \n" 
                                + "Discount=\"" + ApplicationHelper.formatAmount(tempResult.getDoubleValue("ItemDiscount")*tempResult.getDoubleValue("Qty")*crate, 2) + "\" "
                                + "UnitPrice=\"" + ApplicationHelper.formatAmount(tempResult.getDoubleValue("UnitPrice")*crate, 2) + "\" "
                                + "UnitPriceE=\"" + ApplicationHelper.formatAmount(tempResult.getDoubleValue("UnitPriceE")*crate, 2) + "\" "
                                + "UnitPriceA=\"" + ApplicationHelper.formatAmount(tempResult.getDoubleValue("UnitPriceA")*crate, 2) + "\" "
                                + "Amount=\"" + ApplicationHelper.formatAmount(tempResult.getDoubleValue("UnitPriceE")*tempResult.getDoubleValue("Qty")*crate, 2) + "\" "
                                + "/>"
                        +"\t");
                    }
                }
                // The result is closed before any totals are written. Totals come only from the
                // buckets, not from further reads.
                tempResult.close();
                // The HTML table is closed before the page navigation and the Total Records header
                // are appended, and both are built from the same paging data and SQL.
                if (rpMode == 1) {
                    // common html close
                    ApplicationHelper.appendHtml(html, "</tbody></table></div>");
                    ApplicationHelper.appendHtml(html, ApplicationHelper.pageNavHtml(session, db, pagingData, until));
                    ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsHeader(session, pagingData, ApplicationHelper.translate(session,"Total") + " " + ApplicationHelper.translate(session,"Records"), ApplicationHelper.formatDouble((double) counter)));
                }
                if (rpMode == 2) {
                    // The record count goes out as a Totals element with an empty Currency, ahead
                    // of the per-currency totals.
                    ApplicationHelper.appendHtml(html, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + ApplicationHelper.formatDouble((double) counter) + "\"/>");
                }
                // One group of totals is written per currency bucket. HashMap gives no iteration
                // order, so with several currencies the group order is not fixed.
                total.forEach((currencyId, info1) -> {
                    if (rpMode == 1) {
                        ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session,"Sum (Qty)"), ApplicationHelper.formatAmount(info1.get(1), 2)));
                        ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session,"Sum (Amount)"),ApplicationHelper.formatCurrency(info1.get(2), session.getCurrencyCode(info1.getCurrency()))));
                        // The discount sum is shown only under the same setting that adds the
                        // discount column.
                        if (session.getSettingValue("CustomersCanGetDiscountDuringInvoicing")==1)
                        {
                            ApplicationHelper.appendHtml(html, ApplicationHelper.buildTotalsRow(session, ApplicationHelper.translate(session,"Sum (Discount)"), ApplicationHelper.formatCurrency(info1.get(3), session.getCurrencyCode(info1.getCurrency()))));
                        }
                    }
                    if (rpMode == 2) {
                        // In XML the quantity total has no Currency attribute, while the amount
                        // and discount totals carry the currency code with a trailing space, as in
                        // the rows.
                        ApplicationHelper.appendHtml(html, "<Totals" +"    Name=\"Sum (Qty)\" Value=\"" + ApplicationHelper.formatAmount(info1.get(1), 2) + "\" " 
                                +"/>" +"<Totals" +"    Name=\"Sum (Amount)\" "+" Currency=\"" + session.getCurrencyCode(info1.getCurrency()) + " \"" +" Value=\"" + ApplicationHelper.formatAmount(info1.get(2), 2) + "\"" +"/> \n"
                        );
                        if (session.getSettingValue("CustomersCanGetDiscountDuringInvoicing")==1)
                        {
                            ApplicationHelper.appendHtml(html, "<Totals" +"    Name=\"Sum (Discount)\" "+" Currency=\"" + session.getCurrencyCode(info1.getCurrency()) + " \"" +" Value=\"" + ApplicationHelper.formatAmount(info1.get(3), 2) + "\"" +"/> \n"
                            );
                        }
                    }
                    // Each bucket is reset once its totals have been appended.
                    info1.reset();
                    info1 = null;
                });
                // The map is emptied after all buckets are written, so mode 3, which appends no
                // markup, still goes through accumulation and cleanup.
                total.clear();
                total = null;
                if (rpMode == 2) {
                    // The data root opened before the rows is closed only in mode 2. Mode 1 has no
                    // matching wrapper.
                    ApplicationHelper.appendHtml(html, "</data>");
                }
                break;
            }
            // Modes 4 and 5 leave the buffer empty, and it still goes to renderPage with that
            // mode.
            case 4:
            case 5:
                break;
            // The form is rebuilt from the current request, so after a submit each field keeps the
            // value that was sent.
            default: // first get the filter params for the first call  
            {
                // common search criterias dialog for pages
                ApplicationHelper.appendSearchBox(html, session, page);
                // common filter parameters for pages
                ApplicationHelper.writeHeader(html, session);
                // page specific filters
                String dateObject = "DateTime";
                // This uses the same default as the report branch, and the DateTime radio is
                // checked only when the value equals "DateTime".
                if (ApplicationHelper.isNotEmpty(ApplicationHelper.getParam(request, "DateObject"))) {
                    dateObject = ApplicationHelper.getRequestValue(request, "DateObject");
                }
                ApplicationHelper.appendRadioGroup(html,session, ApplicationHelper.translate(session,"Date") + " " + ApplicationHelper.translate(session,"parameter") + " " + ApplicationHelper.translate(session,"to") + " " + ApplicationHelper.translate(session,"use"), 
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (ApplicationHelper.valueEquals(dateObject, "DateTime") ? "checked" : "") + "    />" + ApplicationHelper.translate(session,"Value") + " " + ApplicationHelper.translate(session,"Date") + "  " 
                        + "&nbsp;&nbsp;&nbsp;&nbsp;<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + ApplicationHelper.translate(session,"None") + "/" + ApplicationHelper.translate(session,"Ignore") + " " + ApplicationHelper.translate(session,"Date") + " \n");
                
                // Each field below is prefilled from the request only when its parameter is set,
                // otherwise it starts blank.
                ApplicationHelper.writeCurrencySelect(html, session, ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Currency")) ? ApplicationHelper.getRequestValue(request, "Currency") : "");
                ApplicationHelper.writeLocationSelect(html, session);
                ApplicationHelper.appendPicker(html, session,"customerpicker", "CustomerID", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "CustomerID")) ? ApplicationHelper.getRequestValue(request, "CustomerID") : "",ApplicationHelper.translate(session, session.getCustomerName())+"-ID");
                ApplicationHelper.writeInputField(html, session,"AnonymousName", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "AnonymousName")) ? ApplicationHelper.getRequestValue(request, "AnonymousName") : "",ApplicationHelper.translate(session,"Walk-In")+" "+ApplicationHelper.translate(session,session.getAnonymousName()));
                ApplicationHelper.writeInputField(html, session,"PInvoiceID", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "PInvoiceID")) ? ApplicationHelper.getRequestValue(request, "PInvoiceID") : "",ApplicationHelper.translate(session, session.getPInvoiceName())+"-ID");
                ApplicationHelper.appendPicker(html, session,"servicepicker", "ServiceID", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "ServiceID")) ? ApplicationHelper.getRequestValue(request, "ServiceID") : "",ApplicationHelper.translate(session, session.getServiceName())+"-ID");
                ApplicationHelper.writeInputField(html, session,"Note", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Note")) ? ApplicationHelper.getRequestValue(request, "Note") : "", ApplicationHelper.translate(session,session.getNoteName()));
                // The attribute filter is offered only when product attributes are on, matching
                // the Category column in the report.
                if (session.getSettingValue("UseProductsAttributes")==1)
                {
                    ApplicationHelper.appendAttributeFilter(html, page, session);
                }
                ApplicationHelper.writeInputField(html, session,"Qty", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "Qty")) ? ApplicationHelper.getRequestValue(request, "Qty") : "",ApplicationHelper.translate(session,"Qty"));
                ApplicationHelper.writeInputField(html, session,"UnitPrice", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "UnitPrice")) ? ApplicationHelper.getRequestValue(request, "UnitPrice") : "",ApplicationHelper.translate(session,"Unit Price"));
                ApplicationHelper.appendPicker(html, session,"userpicker", "UserID", ApplicationHelper.isSet(ApplicationHelper.getParam(request, "UserID")) ? ApplicationHelper.getRequestValue(request, "UserID") : "",ApplicationHelper.translate(session, session.getUserEntityName())+"-ID");
                // The filter script is appended after all fields, with the page name taken from
                // the script name.
                ApplicationHelper.writeFilterScript(html, session, page);
                break;
            }
        }
        // The title joins the translated "View" with the invoice name, the service name and "s",
        // and rpMode is passed on together with the built markup.
        ApplicationHelper.renderPage(request, response, db,session, ApplicationHelper.translate(session,"View") + " " + session.getPInvoiceName() +" "+session.getServiceName()+"s", html, rpMode);
    }

    // Returns null for null input. Otherwise each &, <, >, double quote and single quote becomes
    // an entity, so the text fits in element content and in quoted attributes. For example, A&B
    // <x> becomes A&amp;B &lt;x&gt;, and text that already contains &amp; becomes &amp;amp;.
    private static String escapeMarkup(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows when entities make the output longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
