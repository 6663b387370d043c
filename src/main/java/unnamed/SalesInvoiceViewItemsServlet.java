/*
 * Builds a per-product summary of invoice line items, either as a search form or as grouped
 * results. renderPage checks access and module privilege "15", then reads rpMode. Mode 0 and any
 * unlisted mode write the search form, and modes 4 and 5 add nothing. Modes 1 to 3 collect request
 * filters into a map, run one grouped query and write an HTML table (1), an XML-like data block
 * (2) or no output of their own (3). Every mode ends in the same sendPage call, and escapeMarkup
 * escapes the text values placed in the markup.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the plain path and the ".jsp" path map to this servlet, so a request to either one reaches
 * the same renderPage.
 */
@WebServlet(name = "Sales_PInvoiceViewItems_Pro_Summary",
        urlPatterns = {"/Sales_PInvoiceViewItems_Pro_Summary",
                "/Sales_PInvoiceViewItems_Pro_Summary.jsp"})

public class SalesInvoiceViewItemsServlet extends ApplicationServlet {
    // Everything appended to content is handed to sendPage at the end, whichever branch of the
    // mode switch ran.
    @Override
    public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection conn, UserSession session) {
        // The access check and the module privilege check run before any parameter is read or any
        // query is built, so keep them first.
        PageUtils.checkAccess(request, response, session, conn);
        PageUtils.checkModulePrivilege(request, session, conn, "15", true);
        String pageName = PageUtils.getScriptName(request);
        String pageAppend = "";
        StringBuilder content = new StringBuilder();
        QueryResult q;


        // rpMode picks the output: 1 is an HTML table, 2 is an XML-like block, 3 runs the query
        // without writing rows, 4 and 5 write nothing, and anything else shows the form.
        int Details = PageUtils.getIntParam(request, "rpMode");
        switch (Details) {
            // Modes 4 and 5 leave content empty, but sendPage is still called with that mode.
            case 4:
            case 5:
                break;
            // Because default shares this branch with 0, an unknown mode such as 7 or -2 also gets
            // the search form.
            case 0:
            default:
                PageUtils.writeSearchBox(content, session, pageName);
                PageUtils.writeHeader(content, session);
                // The date choice defaults to "DateTime", and only that radio is ever rendered
                // checked. The "-1" option carries no checked attribute, even when it was the
                // submitted value.
                String DObject = "DateTime";
                if (PageUtils.isPresent(PageUtils.getRequestParam(request, "DateObject")))
                    DObject = PageUtils.getParamValue(request, "DateObject");
                PageUtils.appendFormRow(content, session, PageUtils.translate(session, "Date") + " " + PageUtils.translate(session, "parameter") + " " + PageUtils.translate(session, "to") + " " + PageUtils.translate(session, "use"),
                        "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"DateTime\"  " + (PageUtils.isEqual(DObject, "DateTime") ? "checked" : "") + "    />" + PageUtils.translate(session, "Value") + " " +
                                PageUtils.translate(session, "Date") + "  &nbsp;&nbsp;&nbsp;&nbsp;" +
                                "<input rbig=\"1\" type=\"radio\" name=\"DateObject\" value=\"-1\"  /> " + PageUtils.translate(session, "None") + "/" + PageUtils.translate(session, "Ignore") + " " + PageUtils.translate(session, "Date") + " \n");
                PageUtils.appendDefaultLocation(content, session);
                // Each picker and text field is prefilled from the request, or with an empty
                // string when the parameter has no value, so a resubmitted form keeps what the
                // user typed.
                PageUtils.appendPicker(content, session, "warehousepicker", "WareHouseID", (PageUtils.hasValue(PageUtils.getRequestParam(request, "WareHouseID")) ? PageUtils.getParamValue(request, "WareHouseID") : ""), PageUtils.translate(session, session.getWarehouseLabel()));
                PageUtils.appendPicker(content, session, "customerpicker", "CustomerID", (PageUtils.hasValue(PageUtils.getRequestParam(request, "CustomerID")) ? PageUtils.getParamValue(request, "CustomerID") : ""), PageUtils.translate(session, session.getCustomerLabel()) + "-ID");
                PageUtils.appendTextField(content, session, "AnonymousName", (PageUtils.hasValue(PageUtils.getRequestParam(request, "AnonymousName")) ? PageUtils.getParamValue(request, "AnonymousName") : ""), PageUtils.translate(session, "Walk-In") + " " + PageUtils.translate(session, session.getAnonymousLabel()));
                PageUtils.appendTextField(content, session, "PInvoiceID", (PageUtils.hasValue(PageUtils.getRequestParam(request, "PInvoiceID")) ? PageUtils.getParamValue(request, "PInvoiceID") : ""), PageUtils.translate(session, session.getInvoiceLabel()) + "-ID");
                PageUtils.appendPicker(content, session, "productpicker", "ProductID", (PageUtils.hasValue(PageUtils.getRequestParam(request, "ProductID")) ? PageUtils.getParamValue(request, "ProductID") : ""), PageUtils.translate(session, session.getProductLabel()));
                PageUtils.appendTextField(content, session, "StockID", (PageUtils.hasValue(PageUtils.getRequestParam(request, "StockID")) ? PageUtils.getParamValue(request, "StockID") : ""), PageUtils.translate(session, "Stock") + "-ID");
                PageUtils.appendTextField(content, session, "Note", (PageUtils.hasValue(PageUtils.getRequestParam(request, "Note")) ? PageUtils.getParamValue(request, "Note") : ""), PageUtils.translate(session, "Name/Description"));
                // The attribute controls appear only when the UseProductsAttributes setting is
                // exactly 1.
                if (session.getIntSetting("UseProductsAttributes") == 1) {
                    PageUtils.appendAttributePicker(content, pageName, session);
                    PageUtils.appendAttributeValues(content, pageName, session);
                }
                PageUtils.appendPicker(content, session, "supplierpicker", "SupplierID", (PageUtils.hasValue(PageUtils.getRequestParam(request, "SupplierID")) ? PageUtils.getParamValue(request, "SupplierID") : ""), PageUtils.translate(session, session.getSupplierLabel()));
                PageUtils.appendPicker(content, session, "userpicker", "UserID", (PageUtils.hasValue(PageUtils.getRequestParam(request, "UserID")) ? PageUtils.getParamValue(request, "UserID") : ""), PageUtils.translate(session, session.getUserLabel()) + "-ID");
                PageUtils.appendProductOptions(content, session, pageName);
                break;
            case 1:
            case 2:
            case 3:
                // Date and time bounds are read before DateObject is checked, because choosing
                // "-1" blanks all four afterwards.
                String startDate = PageUtils.getStartDate(request, session);
                String stopDate = PageUtils.getStopDate(request, session);
                String startTime = PageUtils.getStartDateTime(request, session);
                String stopTime = PageUtils.getStopDateTime(request, session);
                String locationID = PageUtils.getDefaultLocationId(request, session, conn);
                String warehouseID = "";
                String attributeName = "";
                String attributeValue = "";
                String AttributeRoF = "";
                String AttributeProdID = "";
                String Attributes = "";
                String AttributeInvID = "";
                String ReserveAP = "";
                String DateObject = "DateTime";
                if (PageUtils.isPresent(PageUtils.getRequestParam(request, "DateObject")))
                    DateObject = PageUtils.getParamValue(request, "DateObject");
                // With DateObject "-1" all four bounds become empty strings, so the isPresent
                // checks below decide whether any date key reaches the filter map.
                if (DateObject.equalsIgnoreCase("-1")) {
                    startDate = "";
                    stopDate = "";
                    startTime = "";
                    stopTime = "";
                }
                String SWareHouse;
                // WareHouse is read from the request only; the form above renders a WareHouseID
                // picker but no field by this name.
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "WareHouse")))
                    SWareHouse = PageUtils.getParamValue(request, "WareHouse");
                else
                    SWareHouse = "";
                String SWareHouseID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "WareHouseID")))
                    SWareHouseID = PageUtils.getParamValue(request, "WareHouseID");
                else
                    SWareHouseID = "";
                String SCustomerID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "CustomerID")))
                    SCustomerID = PageUtils.getParamValue(request, "CustomerID");
                else
                    SCustomerID = "";
                String SInvoiceID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "PInvoiceID")))
                    SInvoiceID = PageUtils.getParamValue(request, "PInvoiceID");
                else
                    SInvoiceID = "";
                String SProductID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "ProductID")))
                    SProductID = PageUtils.getParamValue(request, "ProductID");
                else
                    SProductID = "";
                String SStockID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "StockID")))
                    SStockID = PageUtils.getParamValue(request, "StockID");
                else
                    SStockID = "";
                String SUserID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "UserID")))
                    SUserID = PageUtils.getParamValue(request, "UserID");
                else
                    SUserID = "";
                String Note;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "Note")))
                    Note = PageUtils.getParamValue(request, "Note");
                else
                    Note = "";
                // Qty, UnitPrice, Supplied, Paid, CategoryID and ClassID follow the same rule: the
                // request value if it has one, otherwise an empty string.
                String qty;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "Qty")))
                    qty = PageUtils.getParamValue(request, "Qty");
                else
                    qty = "";
                String uprice;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "UnitPrice")))
                    uprice = PageUtils.getParamValue(request, "UnitPrice");
                else
                    uprice = "";
                String Supplied;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "Supplied")))
                    Supplied = PageUtils.getParamValue(request, "Supplied");
                else
                    Supplied = "";
                String SupplierID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "SupplierID")))
                    SupplierID = PageUtils.getParamValue(request, "SupplierID");
                else
                    SupplierID = "";
                String CategoryID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "CategoryID")))
                    CategoryID = PageUtils.getParamValue(request, "CategoryID");
                else
                    CategoryID = "";
                String ClassID;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "ClassID")))
                    ClassID = PageUtils.getParamValue(request, "ClassID");
                else
                    ClassID = "";
                String AttributeNames = "";
                String Paid;
                if (PageUtils.hasValue(PageUtils.getRequestParam(request, "Paid")))
                    Paid = PageUtils.getParamValue(request, "Paid");
                else
                    Paid = "";
                boolean anonymous = false;
                String SAnonymousName = "";
                // A present AnonymousName forces the customer ID to "0" and sets the anonymous
                // flag for SqlBuilder, whatever CustomerID was sent. For example, CustomerID=57
                // with AnonymousName=Bob puts CustomerID "0" and AnonymousName "Bob" into the
                // filters.
                if (PageUtils.isPresent(PageUtils.getRequestParam(request, "AnonymousName"))) {
                    SAnonymousName = PageUtils.getParamValue(request, "AnonymousName");
                    SCustomerID = "0";
                    anonymous = true;
                }
                // Only filters that pass isPresent are added. Keys match the request names, except
                // the date bounds, which use startDate, stopDate, startTime and stopTime.
                Map<String, String> filterParams = new HashMap<String, String>();
                if (PageUtils.isPresent(SInvoiceID)) filterParams.put("PInvoiceID", SInvoiceID);
                if (PageUtils.isPresent(SCustomerID)) filterParams.put("CustomerID", SCustomerID);
                if (PageUtils.isPresent(SAnonymousName)) filterParams.put("AnonymousName", SAnonymousName);
                if (PageUtils.isPresent(Supplied)) filterParams.put("Supplied", Supplied);
                if (PageUtils.isPresent(SupplierID)) filterParams.put("SupplierID", SupplierID);
                if (PageUtils.isPresent(locationID)) filterParams.put("LocationID", locationID);
                // LocationIDs comes from the session, not the request, so it narrows results
                // whatever the user submits.
                if (PageUtils.isPresent(session.locationIds)) filterParams.put("LocationIDs", session.locationIds);
                if (PageUtils.isPresent(SStockID)) filterParams.put("StockID", SStockID);
                if (PageUtils.isPresent(SUserID)) filterParams.put("UserID", SUserID);
                if (PageUtils.isPresent(SProductID)) filterParams.put("ProductID", SProductID);
                if (PageUtils.isPresent(Note)) filterParams.put("Note", Note);
                if (PageUtils.isPresent(qty)) filterParams.put("Qty", qty);
                if (PageUtils.isPresent(uprice)) filterParams.put("UnitPrice", uprice);
                if (PageUtils.isPresent(SWareHouse)) filterParams.put("WareHouse", SWareHouse);
                if (PageUtils.isPresent(SWareHouseID)) filterParams.put("WareHouseID", SWareHouseID);
                if (PageUtils.isPresent(startDate)) filterParams.put("startDate", startDate);
                if (PageUtils.isPresent(stopDate)) filterParams.put("stopDate", stopDate);
                // DateObject holds either the "DateTime" default or the submitted value, so
                // SqlBuilder can tell which date handling was chosen.
                if (PageUtils.isPresent(DateObject)) filterParams.put("DateObject", DateObject);
                if (PageUtils.isPresent(startTime)) filterParams.put("startTime", startTime);
                if (PageUtils.isPresent(stopTime)) filterParams.put("stopTime", stopTime);
                if (PageUtils.isPresent(CategoryID)) filterParams.put("CategoryID", CategoryID);
                if (PageUtils.isPresent(ClassID)) filterParams.put("ClassID", ClassID);
                // The privilege rule after this block must stay last, because HashMap.put then
                // replaces any UserID taken from the request with the current user's ID.
                if (PageUtils.isPresent(Paid)) filterParams.put("Paid", Paid);

                // without privilege 244 the summary is limited to the current user's invoices
                if (!session.hasPrivilege(244))
                    filterParams.put("UserID", session.getUserId() + "");

                // The query groups by stocks.PID, giving one row per product with three sums.
                // SumQty adds Qty. SumDiscount adds ItemDiscount*Qty*ToGCRate. SumAmount adds
                // (UnitPriceA-ItemDiscount)*Qty*ToGCRate. For example, a line with price 10,
                // discount 1, Qty 3 and rate 2 adds 6 to SumDiscount and 54 to SumAmount.
                // SqlBuilder supplies the FROM and WHERE parts from the anonymous flag and the
                // filter map.
                q = conn.executeQuery("SELECT `stocks`.`PID` as `ProductID`, `products`.`Name` as `Product`,`products`.`Measure` "
                        + ",sum(`Qty`) as `SumQty` "
                        + " ,sum( `ItemDiscount`*`Qty`*`invoicep`.`ToGCRate`) as `SumDiscount` "
                        + " ,sum((`UnitPriceA`-`ItemDiscount`)*`Qty`*`invoicep`.`ToGCRate`) as `SumAmount` "
                        + SqlBuilder.pInvoiceProductItemsFrom(false, anonymous, false, filterParams)
                        + " group by `stocks`.`PID`");

                // totalFound counts grouped product rows, not individual invoice items, and it
                // becomes both the row number and the total.
                int totalFound = 0;
                int selector = 0;
                if (Details == 1) {
                    // The discount header appears only when CustomersCanGetDiscountDuringInvoicing
                    // is 1. Each row tests the same setting, so the header and cell columns stay
                    // aligned.
                    PageUtils.append(content, "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr><th  st=\"1\" >"
                            + PageUtils.translate(session, session.getProductLabel()) + " ID</th>"
                            + "<th st=\"0\">"
                            + PageUtils.translate(session, session.getProductLabel()) + "</th>"
                            + "<th  st=\"2\" >"
                            + PageUtils.translate(session, "Sum(Qty)") + "</th>"
                            + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<th  st=\"2\">" + PageUtils.translate(session, "Sum(Discount)") + "</th>" : "")
                            + "<th  st=\"2\" >"
                            + PageUtils.translate(session, "Sum(Amount)") + "</th>"
                            + "</tr>"
                            + "</thead>"
                            + "<tbody>");
                }
                if (Details == 2) {
                    // The data root starts with SD and PA, the raw discount and attribute setting
                    // values, so the reader of this block knows which options were active.
                    PageUtils.append(content, "<data><SD>" + session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") + "</SD>"
                            + "<PA>" + session.getIntSetting("UseProductsAttributes") + "</PA>");
                }
                while (q.next()) {
                    if (selector == 1) {
                        selector = 0;
                    } else {
                        selector = 1;
                    }
                    // The count rises before the row is written, so SN in mode 2 starts at 1.
                    totalFound++;
                    if (Details == 1) {
                        // Text columns go through escapeMarkup, while numbers go through the
                        // PageUtils formatters. The quantity is shown with the product's Measure.
                        PageUtils.append(content, "<tr>"
                                + "<td>" + escapeMarkup(q.getString("ProductID")) + "</td>"
                                + "<td>" + escapeMarkup(q.getString("Product")) + "</td>"
                                + "<td>" + PageUtils.formatQuantity(q.getNumber("SumQty"), q.getString("Measure")) + "</td>"
                                + (session.getIntSetting("CustomersCanGetDiscountDuringInvoicing") == 1 ? "<td>" + PageUtils.formatAmount(q.getDouble("SumDiscount")) + "</td>" : "")
                                + "<td>" + PageUtils.toStringOrEmpty(q.getNumber("SumAmount")) + "</td>"
                                + "</tr>");
                    }
                    if (Details == 2) {
                        // In mode 2, SumDiscount is written for every row whatever the discount
                        // setting, and SumQty is formatted with two decimals.
                        PageUtils.append(content, "<Result SN=\"" + totalFound + "\" "
                                + "ProductID=\"" + escapeMarkup(q.getString("ProductID")) + "\" "
                                + "Product=\"" + escapeMarkup(q.getString("Product")) + "\" "
                                + "Measure=\" " + escapeMarkup(q.getString("Measure")) + "\" "
                                + "SumQty=\"" + PageUtils.formatDecimal(q.getNumber("SumQty"), 2) + "\" "
                                + "SumDiscount=\"" + PageUtils.formatAmount(q.getDouble("SumDiscount")) + "\" "
                                + "SumAmount=\"" + PageUtils.toStringOrEmpty(q.getNumber("SumAmount")) + "\" "
                                + "/>"
                                + "\t");

                    }
                }
                // The result is closed once every row is consumed and before the totals, which
                // need only totalFound.
                q.close();
                if (Details == 1) {
                    PageUtils.append(content, "</tbody></table></div>");
                    // The record count is turned into a double so it can be shown with the same
                    // amount formatter as the money totals, e.g. 12 becomes formatAmount(12.0).
                    PageUtils.append(content, PageUtils.buildTotalsHeader(session, PageUtils.translate(session, "Total") + " " + PageUtils.translate(session,"Records"), PageUtils.formatAmount((totalFound + 0.0))));

                }
                if (Details == 2) {
                    // The Totals element has an empty Currency because its value is a record
                    // count, not money.
                    PageUtils.append(content, "<Totals Currency=\"\" Name=\"Total Records\" Value=\"" + PageUtils.formatAmount((totalFound + 0.0)) + "\"/>");
                }
                // The data root is closed only after Totals, so Totals stays inside the block.
                if (Details == 2) {
                    PageUtils.append(content, "</data>");
                }

                break;
        }
        // The title is the invoice label, a space, the product label and "s Summary", translated
        // as one string. Details lets sendPage treat the form, table and data modes differently.
        PageUtils.sendPage(request, response, conn, session, PageUtils.translate(session, session.getInvoiceLabel() + " " + session.getProductLabel() + "s Summary"), content, Details);
    }

    // Returns null for null input. Otherwise it copies the string, replacing &, <, >, double quote
    // and single quote with entities, so a value cannot close a tag or a quoted attribute. For
    // example, A&B <x> becomes A&amp;B &lt;x&gt;.
    private static String escapeMarkup(String value) {
        if (value == null) return null;
        // The builder starts at the input length and grows as entities make the output longer.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                // The ampersand is replaced like the other characters in one pass over the input,
                // so entities added here are never escaped twice.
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

    // Returns a fixed descriptive name and does not depend on the request.
    @Override
    public String getServletInfo() {
        return "Sales_InvoiceViewItems";
    }
}
