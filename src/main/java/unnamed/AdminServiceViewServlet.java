/*
 * Serves an admin page that searches and lists service records, producing a search form, an HTML
 * result table or an XML result document depending on the integer request parameter rpMode. For
 * modes 1 to 3, request parameters and the user's location scope become a field map, which
 * SqlBuilder turns into a paged SQL query with extra custom-field conditions appended. Each result
 * row is then rendered with prices derived from the stored rate strings. All output accumulates in
 * one StringBuilder, which ApplicationHelper.renderPage sends together with the mode. Access and
 * module-privilege checks run before any parameter is read.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Both the bare path and the .jsp-suffixed path map to this servlet, so links built elsewhere in
 * either form reach the same handler.
 */
@WebServlet(
        name = "Admin_ServView",
        urlPatterns = {"/Admin_ServView","/Admin_ServView.jsp"}
)
public class AdminServiceViewServlet extends ApplicationServlet {

        // Builds the whole response body for one request in the local buffer s and hands it to
        // ApplicationHelper.renderPage at the end; every branch of the rpMode switch reaches that
        // final call, including modes 4 and 5, which add nothing.
        @Override
        public void renderPage(HttpServletRequest w,
                HttpServletResponse e, DbConnection db, UserSession y)
        {

                // Paging state, created only in modes 1 to 3; it supplies the select clause and
                // limit clause and is later passed to the row-count and page-navigation helpers.
                QueryParts p=null;
                // Script name of the current request, passed to the search-form helpers in the
                // default branch.
                String rn=ApplicationHelper.getScriptName(w);
                // Holds two different things in turn: first the location ID filter, then, from the
                // query-building step on, the full SQL text that the paging helpers also receive.
                String h="";
                // Base price of the row currently being rendered; the wholesale, variation and
                // registered prices are all derived from it.
                double c=0;
                // rpMode selects the output kind; ic counts rendered rows and numbers each XML
                // Result element.
                int rpMode=0,ic=0;
                // Module key passed to every custom-field helper so they work on the services
                // module's custom fields.
                final String m="services";
                // Shared output buffer; the custom-field helpers also receive it, so they can
                // write into it as well.
                StringBuilder s=new StringBuilder();
                // View-mode argument handed to renderCustomFields when it draws the custom-field
                // search inputs.
                final int vm=2;

                // Runs before any request data is read, so the privilege check and the query only
                // happen for a request that has passed the access check.
                ApplicationHelper.checkAccess(w, e, y, db);
                ApplicationHelper.checkModulePrivilege(w, y, db, "2", true);

                // The mode decides the branch: 1 is the HTML table, 2 the XML document, 3 runs the
                // query and loop without appending row markup, 4 and 5 produce nothing, and any
                // other value (including 0) shows the search form.
                rpMode=ApplicationHelper.getIntParam(w, "rpMode");
                switch(rpMode)
                {
                        case 1:
                        case 2:
                        case 3:
                                // h starts empty again so that, without location support, no
                                // LocationID filter is added below.
                                h="";
                                if (y.isLocationEnabled())
                                {
                                        // The "-1" passed here is the same default value the
                                        // search form's location selector is given in the default
                                        // branch.
                                        h = ApplicationHelper.getLocationId(w, y, db, "-1");
                                }

                                // Each search parameter defaults to the empty string and is read
                                // only when the request carries a value, so missing fields never
                                // reach the map as null.
                                String ID="";
                                if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(w, "ServiceID")))
                                {
                                        ID=ApplicationHelper.getParamValue(w, "ServiceID");
                                }
                                String sName="";
                                if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(w, "Name")))
                                {
                                        sName=ApplicationHelper.getParamValue(w, "Name");
                                }
                                String description="";
                                if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(w, "Description")))
                                {
                                        description=ApplicationHelper.getParamValue(w, "Description");
                                }
                                String price="";
                                if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(w, "Price")))
                                {
                                        price=ApplicationHelper.getParamValue(w, "Price");
                                }
                                String status="";
                                if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(w, "Status")))
                                {
                                        status=ApplicationHelper.getParamValue(w, "Status");
                                }
                                String catid="";
                                if(ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(w, "CategoryID")))
                                {
                                        catid=ApplicationHelper.getParamValue(w, "CategoryID");
                                }
                                // Only non-empty criteria become map entries, so an empty search
                                // form yields an empty map; SqlBuilder.serviceListQuery builds the
                                // FROM and WHERE part from whatever keys are present.
                                Map sfields=new HashMap();
                                if (ApplicationHelper.isPresent(ID)) {
                                        sfields.put("ID",ID);
                                }
                                if (ApplicationHelper.isPresent(sName)) {
                                        sfields.put("Name",sName);
                                }
                                if (ApplicationHelper.isPresent(description)) {
                                        sfields.put("Description",description);
                                }
                                if (ApplicationHelper.isPresent(price)) {
                                        sfields.put("Price",price);
                                }
                                if (ApplicationHelper.isPresent(status)) {
                                        sfields.put("Status",status);
                                }
                                if (ApplicationHelper.isPresent(catid)) {
                                        sfields.put("CategoryID",catid);
                                }
                                if (ApplicationHelper.isPresent(h)) {
                                        sfields.put("LocationID",h);
                                }
                                // Adds the user's set of allowed locations as a separate key,
                                // independent of the single LocationID chosen in the request.
                                if(ApplicationHelper.isPresent(y.locationIds))
                                {
                                        sfields.put("LocationIDs",y.locationIds);
                                }

                                // Paging must exist before the SQL is built because both its
                                // select clause and its limit clause are spliced into the text.
                                p=ApplicationHelper.createPaging(w, y);
                                // The order of assembly matters: select clause and base query,
                                // then custom-field conditions, then ORDER BY, then LIMIT last; a
                                // condition appended after the limit clause would produce invalid
                                // SQL.
                                h= "SELECT "+p.getSelectClause()+SqlBuilder.serviceListQuery(sfields);
                                h+=ApplicationHelper.buildCustomFieldQuery(m, 4, null, w, s, y, db);
                                h+=" order by `ID` asc";
                                h+= " "+p.limitClause;
                                // The query runs once here; the same text in h is then given to
                                // countTotalRows and later to the page-navigation helpers.
                                QueryResult orslt=db.executeQuery(h);
                                ApplicationHelper.countTotalRows(y, db, p, h);
                                String tmpdefs[][]=null;
                                String fieldNames[]=null;
                                String fieldTypes[]=null;
                                // Decides whether custom-field columns are added; when false,
                                // fieldNames and fieldTypes stay null and every custom-field block
                                // below is skipped.
                                boolean hasCustFields=ApplicationHelper.isCustFieldFlagged(m, 55 , null, w, s, y, db);
                                ic=0;
                                int canEdit=0;

                                // canEdit switches each table cell between a plain value and a
                                // link to the matching edit page; it has no effect on the XML
                                // output.
                                if(y.hasFeature(1))
                                {
                                        canEdit=1;
                                }

                                // Table header for mode 1; each optional column here is guarded by
                                // the same setting as its cell in the row markup further down,
                                // which keeps header and cells aligned.
                                if(rpMode==1)
                                {
                                        ApplicationHelper.appendHtml(s,
                                        "<div  class=\"scrolldiv table-responsive\"><table class=\"advtablesorter table table-condensed table-striped table-hover\" ><thead><tr>"+
                                        "<th  st=\"1\">ID</th>"+
                                        "<th  st=\"0\">"+
ApplicationHelper.localize(y, "Status")+"</th>"+
                                        (y.getSettingValue("TaxEnabled")==1
                                        ?"<th  st=\"0\">"+
ApplicationHelper.localize(y, "Tax")+"</th>":"")+
                                        "<th st=\"0\">"+
ApplicationHelper.localize(y, y.getItemLabel())+" "+
ApplicationHelper.localize(y, "Name")+"</th>"+
                                        "<th st=\"2\">"+
ApplicationHelper.localize(y, "Selling Price")+"</th>"+
(y.getSettingValue("AllowRCustomerPrice")==1
                                        ?"<th  st=\"0\" >"+
ApplicationHelper.localize(y, "Registered "+
y.getCustomerLabel()+" "+
"Price")+"</th>":"")+
(y.getSettingValue("AllowSellingPriceVariation")==1
                                        ?"<th  st=\"0\" >"+
ApplicationHelper.localize(y, "Price Variations")+"</th>":"")+
(y.isWholeSalePriceEnabled()==1
                                        ?"<th  st=\"0\" >"+
ApplicationHelper.localize(y, "Whole Selling Price")+"</th>":"")+
                                        "<th st=\"0\">"+
ApplicationHelper.localize(y, "Description")+"</th>"+
                                        "<th  st=\"0\" class='remove_c_ifempty' >"+
ApplicationHelper.localize(y, "Barcode")+"</th>"+
(y.getSettingValue("UseProductsAttributes")==1
                                        ?"<th st=\"0\">"+
ApplicationHelper.localize(y, y.getAttributeLabel())+"</th>"+
                                        "<th  title=\""+
ApplicationHelper.localize(y, "ThumbNail")+"\" st=\"0\">"+
ApplicationHelper.localize(y, "TN")+"</th>":"")+
                                        (y.isLocationEnabled()
                                        ?"<th  title=\""+
ApplicationHelper.localize(y, y.getLocationLabel())+" -ID\" st=\"0\">"+
ApplicationHelper.localize(y, "LID")+"</th>":"")+
                                        ""
                                        );
                          // Mode 1 asks for the custom-field layout before closing the header row;
                          // the layout gives parallel arrays, names in index 0 and types in index
                          // 1, later read by the same index f.
                          if(hasCustFields)
                          {
                            tmpdefs=ApplicationHelper.getCustFieldLayoutFor(m, 52, null, w, s, y, db);
                            fieldNames=tmpdefs[0];
                            fieldTypes=tmpdefs[1];
                          }
                                        // Closes the header and opens the body; every row appended
                                        // in the loop lands inside this tbody.
                                        ApplicationHelper.appendHtml(s,"</tr></thead><tbody>");
                                }
                                // Mode 2 opens the data root element, adds the paging navigation
                                // XML, and reports the tax and attribute settings as the Tax and
                                // PA elements so the reader of the XML knows which optional values
                                // matter.
                                if(rpMode==2)
                                {
                                        ApplicationHelper.appendHtml(s,"<data>"+
ApplicationHelper.pageNavXml(y, db, p, h)+
                                        "<Tax>"+y.getSettingValue("TaxEnabled")+"</Tax>"+
                                        "<PA>"+y.getSettingValue("UseProductsAttributes")+"</PA>");
                          if(hasCustFields)
                          {
                            // Same layout lookup as in mode 1 but with a different layout
                            // argument; the resulting names and types drive the AFD elements per
                            // row.
                            tmpdefs=ApplicationHelper.getCustFieldLayoutFor(m, 51, null, w, s, y, db);
                            fieldNames=tmpdefs[0];
                            fieldTypes=tmpdefs[1];
                          }
                                }
                                // Iterates over the current page of rows only; ic therefore counts
                                // rows on this page, not the total matching rows.
                                while(orslt.next())
                                {
                                        ic++;
                                        // Price is read once per row and reused by all three
                                        // derived price calculations below.
                                        c=orslt.getDouble("Price");

                                        String wholesalePrices=
                                        "";
                                        // SDiscount holds comma-separated "key:amount" entries;
                                        // each entry must contain a colon, because entry[1] is
                                        // read unconditionally.
                                        String wholesaleRates=orslt.getString("SDiscount");


                                        // Wholesale prices are computed only when switching is
                                        // enabled and the stored string is non-empty, so a null
                                        // column is skipped before split is called.
                                        if(y.getSettingValue("AllowWholeSalePriceSwitching")==1 && wholesaleRates!=null &&!wholesaleRates.isEmpty())
                                        {
                                                String[] entries=wholesaleRates.split(",");
                                                int entryCount=ApplicationHelper.countItems(entries);
                                                String entry[];
                                                for(int k=0;k<entryCount;k++)
                                                {

                                                        // Each entry yields "key@price " where price is the
                                                        // base price minus the amount, or minus that
                                                        // percentage of the base when the amount contains
                                                        // "%". Example: base 200 and entry "10:5%", with the
                                                        // amount parsed as 5, gives 200-200*5/100=190,
                                                        // appended as "10@190 ".
                                                        entry=entries[k].split(":");
                                                        wholesalePrices+=entry[0]+"@"+
ApplicationHelper.formatNumber(ApplicationHelper.roundAmount(c-
(entry[1].contains("%")
                                                        ?c*ApplicationHelper.parseAmount(entry[1])/100
                                                        :ApplicationHelper.parseAmount(entry[1])),y.decimalPlaces));
                                                        // The trailing space separates entries, so a
                                                        // non-empty result always ends with a space.
                                                        wholesalePrices+=" ";
                                                }
                                        }

                                        String priceVariationText=
                                        "";
                                        // PriceVariations uses the same "key:amount" list format
                                        // as SDiscount, but here the amount is added to the base
                                        // price instead of subtracted.
                                        String priceVariations=orslt.getString("PriceVariations");
                                        if(y.getSettingValue("AllowSellingPriceVariation")==1 && priceVariations!=null &&!priceVariations.isEmpty())
                                        {
                                                String[] entries=priceVariations.split(",");
                                                int entryCount=ApplicationHelper.countItems(entries);
                                                String entry[];
                                                for(int k=0;k<entryCount;k++)
                                                {
                                                        entry=entries[k].split(":");
                                                        // Example: base 200 and entry "L:20" gives
                                                        // 200+20=220, appended as "L@220 "; with "L:10%" the
                                                        // amount becomes 200*10/100 and the result is again
                                                        // 220.
                                                        priceVariationText+=entry[0]+"@"+
ApplicationHelper.formatNumber(ApplicationHelper.roundAmount(c+
(entry[1].contains("%")
                                                        ?c*ApplicationHelper.parseAmount(entry[1])/100
                                                        :ApplicationHelper.parseAmount(entry[1])),y.decimalPlaces));
                                                        priceVariationText+=" ";
                                                }
                                        }
                                        String registeredPrice=
                                        "";
                                        // RCustomerPrice is a single amount rather than a list: a
                                        // flat value or a percentage added to the base price,
                                        // rounded and formatted with the user's currency code.
                                        String registeredRate=orslt.getString("RCustomerPrice");
                                        if(y.getSettingValue("AllowRCustomerPrice")==1 && registeredRate!=null &&!registeredRate.isEmpty())
                                        {
                                                // Example: base 100, rate "15%", parsed as 15, gives
                                                // 100+15=115, formatted with the currency and
                                                // followed by one space; an empty rate leaves
                                                // registeredPrice empty, which later shows the "Set"
                                                // link text.
                                                registeredPrice=
ApplicationHelper.formatAmount(ApplicationHelper.roundAmount(
                                                c+
(registeredRate.contains("%")
                                                ?c*ApplicationHelper.parseAmount(registeredRate)/100
                                                :ApplicationHelper.parseAmount(registeredRate)),y.decimalPlaces),y.getCurrencyCode())+" ";
                                        }
                                        // Row markup for mode 1; the cells are emitted in the same
                                        // order and under the same settings as the header cells
                                        // built earlier.
                                        if(rpMode==1)
                                        {
                                                // The ID cell carries an edit link only when canEdit
                                                // is 1. Status 1 shows a green check and any other
                                                // value a red cross. Name, description, barcode,
                                                // category and thumbnail are escaped before
                                                // insertion. A LocationID of 0 leaves the location
                                                // cell empty. For the three derived prices, an empty
                                                // value shows "Set" or "Add" as the link text so
                                                // editors still have something to click.
                                                ApplicationHelper.appendHtml(s,"<tr>"+
                                                "<td>"+orslt.getString("ID")+
                                        (canEdit==1
                                                ?
                                "<a href=\"Admin_ServEdit.jsp?_durl=1&ID="+orslt.getString("ID")+"\" title=\""+
ApplicationHelper.localize(y, "Edit")+" "+
ApplicationHelper.localize(y, y.getItemLabel())+" with ID:"+orslt.getString("ID")+"\"><i class=\"taskicon fa fa-pencil\"/></a>"
                                                :
                                        "")+
                                                "</td>"+
                                                "<td>"+
(orslt.getInt("Status")==1
                                                ?
                                        "<i class=\"taskicon green fa fa-check \" alt=\"1\"/>"
                                                :
                                "<i class=\"taskicon red fa fa-times-circle \" alt=\"0\" />")+"</td>"+
                                                (y.getSettingValue("TaxEnabled")==1
                                                ?"<td>"+
(orslt.getInt("Taxable")==1
                                                ?"<i class=\"taskicon fa fa-check \" alt=\"1\"/>"
                                                :
                                        "<i class=\"taskicon fa fa-times-circle \" alt=\"0\"/>")+"</td>":"")+
                                                "<td>"+
ApplicationHelper.escapeValue(orslt.getString("Name"))+"</td>"+
                                                "<td>"+
ApplicationHelper.formatAmount(orslt.getDouble("Price"),
y.getCurrencyCode())+"</td>"+
 (y.getSettingValue("AllowRCustomerPrice")==1
                                                ?
"<td>"+
                        (canEdit==1?
                                                "<a href=\"Admin_ServPriceRCustomerEdit.jsp?_durl=1&ID="+
orslt.getString("ID")+"\" title=\""+
ApplicationHelper.localize(y, "Edit Registered "+
y.getCustomerLabel()+
                                " price for this ")+y.getItemLabel()+"\">"+
                                              (registeredPrice.isEmpty()?"Set":registeredPrice)+
        "</a>":registeredPrice)
                        +"</td>                      ":"")+
(y.getSettingValue("AllowSellingPriceVariation")==1
                                                ?
"<td>"+
                        (canEdit==1?
                                                "<a href=\"Admin_ServPriceVariationEdit.jsp?_durl=1&ID="+
orslt.getString("ID")+"\" title=\""+
ApplicationHelper.localize(y, "Edit the price variations of this ")+y.getItemLabel()+"\">"+
                                              (priceVariationText.isEmpty()?"Add":priceVariationText)+
        "</a>":priceVariationText)
                        +"</td>                      ":"")+
(y.isWholeSalePriceEnabled()==1
                                                ?
"<td>"+
                        (canEdit==1?
                                                "<a href=\"Admin_ServPriceWSaleEdit.jsp?_durl=1&ID="+
orslt.getString("ID")+"\" title=\""+
ApplicationHelper.localize(y, "Edit the whole sale price rates of "+
                        "this ")+y.getItemLabel()+"\">"+
                                              (wholesalePrices.isEmpty()?"Add":wholesalePrices)+
        "</a>":wholesalePrices)
                        +"</td>                      ":"")+
                                                "<td>"+
ApplicationHelper.escapeValue(orslt.getString("Description"))+"</td>"+
                                                "<td>"+
ApplicationHelper.escapeValue(orslt.getString("BarcodeG"))+"</td>"+
(y.getSettingValue("UseProductsAttributes")==1
                                                ?"<td>"+
ApplicationHelper.escapeValue(orslt.getString("Category"))+"</td>"+
                                                "<td>"+
(ApplicationHelper.isPresent(orslt.getString("ThumbImage"))
                                                                ?"<img  alt=\"\" class=\"img-square ThumbImage\"  src=\"res/img/items/"+
ApplicationHelper.escapeValue(orslt.getString("ThumbImage"))+"\" />":"")+
                                                "</td>":"")+
(y.isLocationEnabled()
                                                ?"<td>"+
(orslt.getInt("LocationID")!=0
                                                        ?
y.getLocationName(orslt.getInt("LocationID"))
                                                        :
                                                "")+"</td>":"")+
                                                ""
                                                );
                                                // One cell per custom field, in the order of
                                                // fieldNames, appended after the fixed cells of the
                                                // row.
                                                if(hasCustFields)
                                                {
                                                  // fieldNames and fieldTypes are indexed together, so
                                                  // the types array must be at least as long as this
                                                  // count.
                                                  int fieldCount=ApplicationHelper.countItems(fieldNames);
                                                  for(int f=0;f<fieldCount;f++)
                                                  {
                                                    String vl="";
                                                    String vt=fieldTypes[f];
                                                    switch(vt)
                                                    {
                                                      // Numbers are shown with two decimal places.
                                                      case "1": //number
                                                      {
                                                        vl= ApplicationHelper.formatDecimal(
                                                           orslt.getDouble(fieldNames[f]),2);
                                                        break;
                                                      }
                                                      case "3": //date time
                                                      {
                                                        // Date-time fields are formatted from their own
                                                        // column together with the row's DateTime column,
                                                        // parsed separately.
                                                        vl=ApplicationHelper.formatDateTimeValue(y.dateFormat, y.
                                                                getTimeFormat(),
                                                                orslt.getString(fieldNames[f]),
                                                                ApplicationHelper.parseDateValue(orslt.getString(
                                                                "DateTime")));
                                                        break;
                                                      }
                                                      case "4": //date
                                                      {
                                                        vl=ApplicationHelper.formatDateValue(y.dateFormat, y.
                                                                getTimeFormat(),
                                                                orslt.getString(fieldNames[f]));
                                                        break;
                                                      }
                                                      case "2": //bool
                                                      {
                                                        vl=orslt.getString(fieldNames[f]);
                                                        // Only the string "1" counts as true; null, "0" or
                                                        // any other value shows the cross icon.
                                                        if("1".equals(vl))
                                                        {
                                                          vl="<i class=\"taskicon fa fa-check \" alt=\"1\" />";
                                                        }
                                                        else
                                                        {
                                                          vl="<i class=\"taskicon fa fa-times-circle \" alt=\"0\" />";
                                                        }
                                                        break;
                                                      }
                                                      case "5": //show progress
                                                      {
                                                        vl=orslt.getString(fieldNames[f]);
                                                        // Three-state display: "1" completed, "0" in
                                                        // progress, and anything else, null included, shows
                                                        // the pending icon.
                                                        if("1".equals(vl))
                                                        {
                                                          vl="<i class=\"taskicon green fa fa-check \" alt=\"Completed\" />";
                                                        }
                                                        else if("0".equals(vl))
                                                        {
                                                          vl="<i class=\"taskicon fa fa-gears \" alt=\"In Progress\" />";
                                                        }
                                                        else
                                                        {
                                                          vl="<i class=\"taskicon pending fa fa-exclamation-triangle \" alt=\"Not Yet\" />";
                                                        }
                                                        break;
                                                      }
                                                      default:
                                                      {
                                                        // Any type not listed, including an unknown or empty
                                                        // type code, is shown as escaped text.
                                                        vl=ApplicationHelper.escapeValue(orslt.getString(fieldNames[f]));
                                                      }
                                                    }
                                                    // The header and type attributes record each cell's
                                                    // field name and type code on the cell itself.
                                                    ApplicationHelper.appendHtml(s,"<td header=\""+fieldNames[f]+"\" type=\""+vt+"\" >"+vl+"</td>");
                                                  }
                                                }
                                                ApplicationHelper.appendHtml(s,"</tr>");
                                        }
                                        // Mode 2 writes one Result element per row, with SN set to
                                        // the running count ic, so the first row has SN="1".
                                        if(rpMode==2)
                                        {
                                                // Unlike the HTML table, the XML price has two plain
                                                // decimals with no currency formatting, and every
                                                // attribute is written whatever the settings,
                                                // including Taxable and the category fields.
                                                ApplicationHelper.appendHtml(s,"<Result SN=\""+
ic+"\" "+
"ID=\""+
orslt.getString("ID")+"\" "+
"Status=\""+
orslt.getString("Status")+"\" "+
"Taxable=\""+
orslt.getString("Taxable")+"\" "+
"Name=\""+
ApplicationHelper.escapeValue(orslt.getString("Name"))+"\" "+
"Currency=\" "+y.getCurrencyCode()+"  \" \n"+
"Price=\""+
ApplicationHelper.formatDecimal(orslt.getDouble("Price"),2)+"\" "+
"Description=\""+
ApplicationHelper.escapeValue(orslt.getString("Description"))+"\" "+
"Barcode=\""+
ApplicationHelper.escapeValue(orslt.getString("BarcodeG"))+"\" "+
"Category=\""+
ApplicationHelper.escapeValue(orslt.getString("Category"))+"\" "+
"CategoryID=\""+
ApplicationHelper.escapeValue(orslt.getString("CategoryID"))+"\" "+

"ThumbImage=\""+
ApplicationHelper.escapeValue(orslt.getString("ThumbImage"))+"\" "+

">\t");
                                                if(hasCustFields)
                                                {
                                                  // Custom values become AFD elements carrying only
                                                  // the type code, in fieldNames order; a reader has
                                                  // to match them to names by position.
                                                  for(int f=0,fieldCount=ApplicationHelper.countItems(fieldNames);f<fieldCount;f++)
                                                  {
                                                    String vl="";
                                                    String vt=fieldTypes[f];
                                                    switch(vt)
                                                    {
                                                      case "1": //number
                                                      {
                                                        vl= ApplicationHelper.formatDecimal(
                                                           orslt.getDouble(fieldNames[f]),2);
                                                        break;
                                                      }
                                                      case "3": //date time
                                                      {
                                                        vl=ApplicationHelper.formatDateTimeValue(y.dateFormat, y.
                                                                getTimeFormat(),
                                                                orslt.getString(fieldNames[f]),
                                                                ApplicationHelper.parseDateValue(orslt.getString(
                                                                "DateTime")));
                                                        break;
                                                      }
                                                      case "4": //date
                                                      {
                                                        vl=ApplicationHelper.formatDateValue(y.dateFormat, y.
                                                                getTimeFormat(),
                                                                orslt.getString(fieldNames[f]));
                                                        break;
                                                      }
                                                      case "2": //bool
                                                      {
                                                        // In XML the boolean and progress values stay raw so
                                                        // the reader interprets them, unlike the icons used
                                                        // in the HTML table.
                                                        vl=orslt.getString(fieldNames[f]);
                                                        break;
                                                      }
                                                      case "5": //show progress
                                                      {
                                                        vl=orslt.getString(fieldNames[f]);
                                                        break;
                                                      }
                                                      default:
                                                      {
                                                        vl=ApplicationHelper.escapeValue(orslt.getString(fieldNames[f]));
                                                      }
                                                    }
                                                    ApplicationHelper.appendHtml(s,"<AFD dt=\""+vt+"\">"+vl+"</AFD>");
                                                  }
                                                }
                                                // The tab after each element only separates records
                                                // in the text and adds no structure.
                                                ApplicationHelper.appendHtml(s,"</Result>\t");
                                        }
                                }
                                // Closes the table and adds page navigation and a totals line. The
                                // number shown is ic, the row count of this page; a page of 25
                                // rows shows "25" even when more rows match in total.
                                if(rpMode==1)
                                {
                                        ApplicationHelper.appendHtml(s,"</tbody></table></div>");
                                        ApplicationHelper.appendHtml(s, ApplicationHelper.pageNavHtml(y, db, p, h));
                                        ApplicationHelper.appendHtml(s, ApplicationHelper.buildTotalsHeader(y, p, ApplicationHelper.localize(y, "Total")+
                                                " "+
                                                                        ApplicationHelper.localize(y, "Records"),
                                        ApplicationHelper.formatNumber((double)ic)));
                                }
                                // The Totals element also carries this page's row count, and the
                                // closing data tag must come last to end the document opened
                                // before the loop.
                                if(rpMode==2)
                                {
                                        ApplicationHelper.appendHtml(s,"<Totals TotalServices=\""+
ApplicationHelper.formatNumber((double)ic)+"\"/>"+
                                        "</data>");
                                }
                                // The result set is closed only in this branch, the only one that
                                // opens it.
                                orslt.close();
                                break;
                        // Modes 4 and 5 leave the buffer empty; renderPage is still called with
                        // the mode.
                        case 4: case 5:
                                break;
                        default:
                        {
                                // The default branch builds the search form; its input names
                                // ServiceID, Name, Description, Price and Status are the same
                                // parameters the query branch reads back.
                                ApplicationHelper.appendSearchFields(s,y, rn);
                                // The custom-field flag is checked again here with a different
                                // argument, deciding whether the form is split into two columns.
                                hasCustFields=ApplicationHelper.isCustFieldFlagged(m, 22 , null, w, s, y, db);
                                if(hasCustFields)
                                {
                                  ApplicationHelper.appendHtml(s, "<div class=\"col-xs-12\">"+
                                                  "<div class='addfieldsearchdivs col-sm-6 hideonprint'>");
                                }

                                ApplicationHelper.appendSearchInput(s,y,"ServiceID",
                                ApplicationHelper.localize(y, y.getItemLabel())+"-ID");
                                ApplicationHelper.appendSearchInput(s,y,"Name",
                                ApplicationHelper.localize(y, y.getItemLabel())+" "+
                                ApplicationHelper.localize(y, "Name"));
                                ApplicationHelper.appendSearchInput(s,y,"Description",
                                ApplicationHelper.localize(y, "Description"));
                                ApplicationHelper.appendSearchInput(s,y,"Price",
                                ApplicationHelper.localize(y, "Price"));
                                // The empty-valued "Any" option sends an empty Status, which adds
                                // no Status filter; when HideDisabledRecordsinViews is 1,
                                // "Enabled" is preselected, so by default only status 1 is
                                // searched.
                                ApplicationHelper.appendSearchSelect(s,y,
                                ApplicationHelper.localize(y, "Status"),
                                                "<select class=\"form-control\" name=\"Status\">"+
                                                "<option value=\"\">"+
ApplicationHelper.localize(y, "Any")+"</option>"+
                                                "<option value=\"1\" "+
((y.getSettingValue("HideDisabledRecordsinViews")==1)
                                        ?"selected"
                                        :"")+" >"+
ApplicationHelper.localize(y, "Enabled")+"</option>"+
                                                "<option value=\"0\" >"+
ApplicationHelper.localize(y, "Disabled")+"</option>"+
                                                "</select>"+
                                                ""
                                                );
                if (y.isLocationEnabled()) {
                    // The "-1" default matches the default that getLocationId is given when the
                    // query is built.
                    ApplicationHelper.appendLocationSearch(s, y, "", "-1");
                }
                                if(y.getSettingValue("UseProductsAttributes")==1)
                                {
                                        // Attribute search is offered only when products
                                        // attributes are enabled, the same setting that adds the
                                        // attribute and thumbnail columns to the table.
                                        ApplicationHelper.appendAttributeSearch(s,rn,y);
                                }
                                if(hasCustFields)
                                {
                                  // The first column holds the standard inputs; this closes it and
                                  // opens a second column for the custom-field inputs drawn by
                                  // renderCustomFields.
                                  ApplicationHelper.appendHtml(s,"</div><div class='addfieldsearchdivs col-sm-6 hideonprint' >");
                                  ApplicationHelper.renderCustomFields(m, vm, null, w, s,  y,db);
                                  ApplicationHelper.appendHtml(s, "</div></div>");
                                }
                                ApplicationHelper.appendSearchFooter(s,y,rn);
                                break;
                        }
                }
                // Every branch ends here: the page title is the localized "View" plus the item
                // label, and rpMode is passed so the helper knows which kind of content the buffer
                // holds.
                ApplicationHelper.renderPage(w, e, db, y, ApplicationHelper.localize(y, "View")+" "+
                        y.getItemLabel(),s,rpMode)  ;
        }
        // Returns the same name used in the @WebServlet annotation.
        @Override
        public String getServletInfo() {
                return "Admin_ServView";
        }
}
