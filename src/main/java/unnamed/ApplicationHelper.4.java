package unnamed;
import java.util.ArrayList;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;

public class ApplicationHelper extends CountryOptions {
    public static void writeCurrencySelect(StringBuilder out, UserSession userSession, String type) {
        if (!userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        } else {
            appendFormGroupWithHtml(out, userSession, localizeCaption(userSession,"Currency Option"), "<select class=\"form-control\" name=\"CurrencyOption\"><option value=\"0\" selected>" + localizeCaption(userSession,"All Transacted Currencies") + "</option>" + "<option value=\"1\" >" + localizeCaption(userSession,"Global Currency") + "</option>" + "</select>");
            appendCurrencyField(out, userSession, type);
        }
    }

    public static void writeCurrencySelectOnly(StringBuilder out, UserSession userSession, String type) {
        if (!userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        } else {
            appendFormGroupWithHtml(out, userSession, localizeCaption(userSession,"Currency Option"), "<select class=\"form-control\" name=\"CurrencyOption\"><option value=\"0\" selected>" + localizeCaption(userSession,"All Transacted Currencies") + "</option>" + "<option value=\"1\" >" + localizeCaption(userSession,"Global Currency") + "</option>" + "</select>");
        }
    }

    public static void writeHiddenCurrency(StringBuilder out, UserSession userSession, String type) {
        if (!userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        } else {
            appendHtml(out,"<input type='hidden' name='CurrencyOption' value='1' />");
        }
    }

    public static void writeCurrencyField(StringBuilder out, UserSession userSession, String type) {
        writeCurrencyFields(out, userSession, type);
    }

    public static void writeCurrencyFields(StringBuilder out, UserSession userSession, String type) {
       writeCurrencyLabel(out, userSession, type);
       writeHiddenCurrency(out, userSession, type);
    }

    public static void writeCurrencyLabel(StringBuilder out, UserSession userSession, String type) {
       appendHtml(out,"<span id=\"" + type + "CurrencyLabel\">"
                + "<input type=\"hidden\" id=\"" + type + "CurrencyID\" name=\"Currency\" "
               + "togcrate='1' valuesymbol=\"" + userSession.getGlobalCurrencySymbol() + "\" "
                + "valuename=\"" + userSession.getGlobalCurrencyName() + "\" "
                + "valueword=\"" + userSession.getGlobalCurrencyWord() + "\" "
                + " value=\"" + userSession.getGlobalCurrencyId() + "\" /> "
                + "</span>");
    }

    public static float getToGcRate(HttpServletRequest request,UserSession userSession,int transactionCurrencyID){
        float toGCRate= userSession.getCurrencyRate(transactionCurrencyID);
        if (userSession.hasPermission(39)) {
            float tempRate=getRequestRate(request,"ToGCRate"+transactionCurrencyID);
            if(tempRate>0){
                toGCRate=tempRate;
            }
        }
        return toGCRate;

    }

    public static void writeToGcRateDefault(StringBuilder out, UserSession userSession, String type) {
        writeToGcRateWithHandler(out, userSession, type, userSession.defaultCurrencyId, userSession.getCurrencyRate(userSession.defaultCurrencyId), false, null);
    }

    public static void writeToGcRate(StringBuilder out, UserSession userSession, String type, String handler) {
        writeToGcRateWithHandler(out, userSession, type, userSession.defaultCurrencyId, userSession.getCurrencyRate(userSession.defaultCurrencyId), false, handler);
    }

    public static void writeToGcRateByIndex(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID) {
        writeToGcRateWithHandler(out, userSession, type, transactionCurrencyID, userSession.getCurrencyRate(transactionCurrencyID), false, null);
    }

    public static void writeToGcRateValue(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate) {
        writeToGcRateWithHandler(out, userSession, type, transactionCurrencyID, toGCRate, false, null);
    }

    public static void writeToGcRateFlag(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, boolean readonly) {
        writeToGcRateWithHandler(out, userSession, type, transactionCurrencyID, toGCRate, readonly, null);
    }

    public static void writeToGcRateWithHandler(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, boolean readonly, String handler) {
        if(userSession.isMultiCurrencyEnabled() && !readonly){
            if (userSession.hasPermission(39)) {
                String transactionCurrencySymbol=userSession.getCurrencyName(transactionCurrencyID);
                appendHtml(out,"<div id=\""+type+"ToGCRateDiv\" class=\"tcurrency_ToGCRate_div\" style=\" "+(transactionCurrencyID==0?"display:none;":"")+"\">");
                appendFormGroupWithHtml(out,userSession, localizeCaption(userSession,"Exchange")+" "+localizeCaption(userSession,"Rate") , "1  <span class=\" "+type+"tcurrency  tcurrency_ToGCRate\" default='"+transactionCurrencySymbol+"' defaultcurrency='"+transactionCurrencyID+"'>"+transactionCurrencySymbol+"</span> = <input id=\""+type+"ToGCRate\" name=\"ToGCRate"+transactionCurrencyID+"\" "
                            + "  type=\"text\" maxlength=\"11\" value=\"" + toGCRate + "\" " + (handler != null ? "onchange=\"" + handler + "\"" : "") + " style=\"max-width: 100px;\" />  " + userSession.getGlobalCurrencyName());
                appendHtml(out,"</div>");
             }else{
                appendHtml(out,"<input id=\""+type+"ToGCRate\" type='hidden'  name=\"ToGCRate"+transactionCurrencyID+"\" value=\"" + toGCRate + "\"  />");
            }
        }else{
            appendHtml(out,"<input id=\""+type+"ToGCRate\" type='hidden'  name=\"ToGCRate"+transactionCurrencyID+"\" value=\"" + toGCRate + "\"  />");
        }
    }

    public static void writeCurrencyInput(StringBuilder out, UserSession userSession, String type) {
        if(userSession.isMultiCurrencyEnabled()){
            writeCurrencyByIndex(out, userSession, type, userSession.defaultCurrencyId);
        }else{
            writeTransactionCurrency(out, userSession, type, userSession.getGlobalCurrencyId(), userSession.getCurrencyRate(userSession.getGlobalCurrencyId()),userSession.getGlobalCurrencyName(), userSession.getGlobalCurrencySymbol(),true,false);
        }
    }

    public static void writeCurrencyByIndex(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID) {
        writeTransactionCurrency(out, userSession, type, transactionCurrencyID, userSession.getCurrencyRate(transactionCurrencyID), userSession.getCurrencyName(transactionCurrencyID), userSession.getCurrencySymbol(transactionCurrencyID),true,false);
    }

    public static void writeCurrencyByIndexFlag(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, boolean readonly) {
        writeTransactionCurrency(out, userSession, type, transactionCurrencyID, userSession.getCurrencyRate(transactionCurrencyID),userSession.getCurrencyName(transactionCurrencyID), userSession.getCurrencySymbol(transactionCurrencyID),readonly,false);
    }

    public static void writeCurrencyAmount(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, boolean readonly, boolean hidden) {
        writeTransactionCurrency(out, userSession, type, transactionCurrencyID, toGCRate, userSession.getCurrencyName(transactionCurrencyID), userSession.getCurrencySymbol(transactionCurrencyID),readonly,hidden);
    }

    public static void writeTransactionCurrency(StringBuilder out, UserSession userSession, String type, int transactionCurrencyID, float toGCRate, String transactionCurrencyName,String transactionCurrencySymbol, boolean readonly, boolean hidden) {
        if(userSession.isMultiCurrencyEnabled() && !hidden){
            appendCurrencySelect(out, userSession, "", transactionCurrencyID + "", readonly,
                    "" + localizeCaption(userSession,"Transaction") + " " + localizeCaption(userSession,"Currency"),
                    "TransactionCurrencyChanged('" + type + "',this.value,this.options[this.selectedIndex].attributes['valuename'].value,this.options[this.selectedIndex].attributes['valuesymbol'].value,this.options[this.selectedIndex].attributes['togcrate'].value,1)",
                    type + "CurrencyID");
             appendHtml(out,"<script> "
                     + "TransactionCurrencyChanged('" + type + "','" + transactionCurrencyID + "','" + transactionCurrencyName + "','" + transactionCurrencySymbol + "','" + toGCRate + "',0);"
                     + "</script>");

        }else {
            appendHtml(out,"<input class=\"hide\" "
                    + "togcrate=\"" + toGCRate + "\" "
                    + "valuesymbol=\"" + transactionCurrencySymbol + "\"  "
                    + "valuename=\"" + transactionCurrencyName + "\" "
                    + "valueword=\"" + userSession.getCurrencyWord(transactionCurrencyID) + "\" "
                    + "readonly=\"readonly\" "
                    + "value=\"" + transactionCurrencyID + "\" "
                    + "name=\"Currency\" "
                    + "id=\"" + type + "CurrencyID\"/>"
                    + "<script>"
                   + "TransactionCurrencyChanged('" + type + "','" + transactionCurrencyID + "','" + transactionCurrencyName + "','" + transactionCurrencySymbol + "','" + toGCRate + "',0);"
                    + "</script>");
         }
    }


    public static void writeCustomerPicker(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback,boolean showIfDefault, boolean readonly) {
        writeCustomerPickerWithIds(pickerJsp, userSession, conn, onchangecallback, showIfDefault, readonly, "", "");
    }

    public static void writeCustomerPickerWithCallback(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean showIfDefault, boolean readonly, String onchangecallbackCustomerID) {
        writeCustomerPickerWithIds(pickerJsp, userSession, conn, onchangecallback, showIfDefault, readonly, onchangecallbackCustomerID, "");
    }

    public static void writeCustomerPickerWithIds(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean showIfDefault, boolean readonly, String onchangecallbackCustomerID, String currentValue) {
        writeCustomerPickerFull(pickerJsp, userSession, conn, onchangecallback, showIfDefault, readonly, onchangecallbackCustomerID, currentValue, userSession.getCustomerFieldName(), userSession.getCustomerLabel()+"-ID");
    }

    public static void writeCustomerPickerFull(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean showIfDefault, boolean readonly, String onchangecallbackCustomerID, String currentValue, String parameter, String label) {

        String customerName="";
        String customerCoyName="";
        String customerMobile="";
        String customerAddress="";
        String customerBal="";
        String currencyType=userSession.getGlobalCurrencySymbol();
        String ACurrency="green";
        String SDiscount="";
        String IADiscount="";
        String pointValue="0";
        String PriceDiscountPercent="0";
        String selectedID = "0";
        selectedID=currentValue;
        boolean registeredCustomer=userSession.getIntSetting("UseDefaultRegisteredCustomer")==1;
        showIfDefault= (showIfDefault && registeredCustomer);

        if(hasValue(currentValue)) showIfDefault=true;

        if (showIfDefault) {
            try {
                //get customer details
                String sqlCustomer = "";
                int PointAccuSystemRate=1;
                int PointAccuSystemDiscountRate=0;
                if(userSession.getIntSetting("PointAccuSystem")==1) {
                    String pointDetails[]=userSession.getSetting("PointToDiscountRate").split("=");
                    PointAccuSystemRate=parseIntValue(pointDetails[0]);
                    PointAccuSystemDiscountRate=parseIntValue(pointDetails[1]);
                }
                if (userSession.clientType == 1) {
                    if(hasValue(currentValue)) {
                        sqlCustomer = "SELECT * ,(`PointBal`/"+PointAccuSystemRate+")*"+PointAccuSystemDiscountRate+" as `PointValue` FROM `customers` "
                                       + "where `Status`=1 "
                                       + "AND `ID`="+Long.parseLong(currentValue.trim())+"";
                    }else{
                        sqlCustomer = "SELECT * ,(`PointBal`/"+PointAccuSystemRate+")*"+PointAccuSystemDiscountRate+" as `PointValue` FROM `customers` "
                                       + "where `Status`=1 "
                                       + "AND `ID`>0 ";
                    }
                        if(!userSession.hasPermission(80)){
                            sqlCustomer+=" and `UserID`="+userSession.getUserId();
                        }
                        if(userSession.getIntSetting("CustomerAttachedToLocation")==1) {
                            sqlCustomer+=" and `LocationID`="+userSession.getLocationId();
                        }
                    sqlCustomer +=" limit 1";
                }
                if (userSession.clientType == 2) {
                       if(hasValue(currentValue)) {
                           sqlCustomer = "SELECT * ,0 as `PointValue` FROM `students` "
                                   + "where `Status`=1 "
                                   + "AND `ID`="+Long.parseLong(currentValue.trim())+"";
                       }else{
                           sqlCustomer = "SELECT * ,0 as `PointValue` FROM `students` "
                                   + "where `Status`=1 "
                                   + "AND `ID`>0 ";
                       }
                    sqlCustomer +=" limit 1";
                }
                QueryResult customer = conn.query(sqlCustomer);
                if (customer.next()) {
                    selectedID = customer.getString("ID");
                    customerName = customer.getString("Title") + " " + customer.getString("FirstName") + " " + customer.getString("MiddleName") + " " + customer.getString("LastName");
                    customerCoyName = customer.getString("CompanyName");
                    customerMobile = customer.getString("MobileNumber");
                    customerAddress = customer.getString("Address") + " " + customer.getString("State_Region") + " " + customer.getString("Country");
                    customerBal = formatAmount(customer.getDouble("CurrentBal"));
                    SDiscount =customer.getString("SDiscount");
                    IADiscount =customer.getString("IADiscount");
                    PriceDiscountPercent =customer.getString("PriceDiscountPercent");
                    currencyType = userSession.getGlobalCurrencySymbol();
                    if(userSession.getIntSetting("PointAccuSystem")==1) pointValue=customer.getDouble("PointValue")+"";
                    if ((customer.getDouble("CurrentBal") < 0)) {
                        ACurrency = "red";
                    }
                }
                customer.close();
            } catch (Exception ex) {
            }
            if(selectedID.isEmpty()) selectedID="1";
        }
        StringBuilder companyNameLabel=new StringBuilder();
           boolean showBalance=userSession.hasPermission(5);
        if(userSession.getIntSetting("CustomerCoyNameUse")==0) customerCoyName="";
        if(showIfDefault) {
            appendHtml(companyNameLabel,"" +
                                      "<span class='clear'><span class='keyname'>" + toHtmlText(customerName) + " : " + toHtmlText(customerCoyName) + "</span> :::" + toHtmlText(customerMobile) + "" +
                                      "<span class='clear'>" + toHtmlText(customerAddress) + "</span>"+
                                      ((showBalance)?"<span class='clear'>Current Balance: " +
                                      "<span class='" + ACurrency + "'>" + currencyType + " " + customerBal + "</span></span>":"")+
                                      "");
            appendHtml(companyNameLabel,"<span class='hide SDiscount' val='" + toHtmlText(SDiscount) + "'></span>");
            appendHtml(companyNameLabel,"<span class='hide IADiscount' val='" + toHtmlText(IADiscount) + "'></span>");
            appendHtml(companyNameLabel,"<span class='hide PriceDiscountPercent' val='" + toHtmlText(PriceDiscountPercent) + "'></span>");
            if(userSession.getIntSetting("PointAccuSystem")==1){
                appendHtml(companyNameLabel,"<span class='clear PointValue' val='" + pointValue + "'>"
                                          + "Point Value(for discount): " + userSession.getGlobalCurrencySymbol() + "" + pointValue + ""
                                          + "</span>");
            }
        }
        ArrayList<String> attributes=new ArrayList<>();
        String functionCall="";
        attributes.add("id");
        attributes.add(onchangecallback+userSession.getCustomerFieldName());
        if(hasValue(onchangecallbackCustomerID)) {
            attributes.add("onchangecallback");
            attributes.add(onchangecallbackCustomerID);
        }
        String[] attributeArray=attributes.toArray(new String[attributes.size()]);
        appendPopupPickerGroup(pickerJsp,userSession,userSession.getCustomerPickerName(),parameter,selectedID,label,true,readonly,companyNameLabel.toString(),attributeArray);

    }
    public static void writeSupplierPickerDefault(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback) {
         writeSupplierPicker(pickerJsp, userSession, conn, onchangecallback, true);
    }


    public static void writeSupplierPicker(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback, boolean readonly) {
        boolean registeredSupplier=userSession.getIntSetting("UseDefaultRegisteredSupplier")==1;
        String initialSupplierTitle="";
        String initialSupplierFirstName="";
        String initialSupplierCoyName="";
        String initialSupplierAddress="";
        String currencyType=userSession.getGlobalCurrencySymbol();
        String ACompanyBal="";
        String ACompanyCreditBal="";
        String selectedID = "";
        String ACurrency="green";
        if (registeredSupplier) {
            try {
                //get supplier details
                String sql = "";
                sql = "SELECT * FROM `suppliers` "
                        + "where `Status`=1 "
                        +((userSession.getIntSetting("SupplierAttachedToLocation")==1)?" and `LocationID`="+userSession.getLocationId():"")
                        +" limit 1";
                QueryResult customer = conn.query(sql);
                customer.next();
                selectedID = customer.getString("ID");
                initialSupplierTitle = customer.getString("ContactName");
                initialSupplierFirstName = customer.getString("CompanyName");
                initialSupplierCoyName = customer.getString("MobileNumber");
                initialSupplierAddress = customer.getString("Address") + " " + customer.getString("State_Region") + " " + customer.getString("Country");
                ACompanyBal = formatAmount(customer.getDouble("SCurrentBal"));
                ACompanyCreditBal = formatAmount(customer.getDouble("CreditLimit"));
                currencyType = userSession.getGlobalCurrencySymbol();
                if (customer.getDouble("SCurrentBal") < 0) {
                    ACurrency = "red";
                }
                customer.close();
            } catch (Exception ex) {
            }
        }

        appendPopupPickerGroup(pickerJsp,userSession,"supplierpicker","SupplierID",selectedID,userSession.getSupplierLabel()+"-ID",true,readonly,""
               +"<span class='clear keyname'>"+ toHtmlText(initialSupplierTitle) + " : " +  toHtmlText(initialSupplierFirstName) +":::" +toHtmlText(initialSupplierCoyName)+"</span>"
               +"<span class='clear'>" + toHtmlText(initialSupplierAddress) + "<br/>"
               + "<span class='clear'>Current Balance: <span class='"+ACurrency+"'>" + currencyType + " " + ACompanyBal + "</span>"
               + "      Credit Limit: <span >" + currencyType + " " + ACompanyCreditBal + "</span>"
               + "</span>",
                new String[]{"id",onchangecallback+"SupplierID"});

    }

    public static void writeWarehousePicker(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallback) {
        writeWarehousePickerWithCallback(pickerJsp, userSession, conn, "", onchangecallback);
    }


    public static void writeWarehousePickerWithCallback(StringBuilder pickerJsp, UserSession userSession, DbConnection conn, String onchangecallbackWarehouseID, String onchangecallback) {
        String initialWarehouseTitle="";
        String initialWarehouseLocation="";
        String selectedID = "";

        try {
            HashMap conditions = new HashMap();
            conditions.put("LocationID", userSession.getLocationId() + "");
            conditions.put("WareHouseEnabled", "1");
            String sql = "SELECT " + SqlBuilder.buildWarehouseQuery(conditions);
            sql += " order by `ID` asc";
            QueryResult customer = conn.query(sql + " limit 1");
            customer.next();
            selectedID = customer.getString("ID");
            initialWarehouseTitle = customer.getString("Name");
            initialWarehouseLocation = customer.getString("OfficeLocation");
            customer.close();
        } catch (Exception ex) {
        }
        if(hasValue(onchangecallbackWarehouseID)) {
            appendPopupPickerGroup(pickerJsp, userSession, "warehousepicker", "WareHouseID", selectedID, userSession.getWarehouseLabel() + "-ID", true, true, ""
                    + toHtmlText(initialWarehouseTitle) + " : " + toHtmlText(initialWarehouseLocation) + "",
                    new String[]{"onchangecallback", onchangecallbackWarehouseID, "id", onchangecallback + "WareHouseID"});
        }else{
            appendPopupPickerGroup(pickerJsp, userSession, "warehousepicker", "WareHouseID", selectedID, userSession.getWarehouseLabel() + "-ID", true, true, ""
                                   + toHtmlText(initialWarehouseTitle) + " : " + toHtmlText(initialWarehouseLocation) + "",
                    new String[]{"id", onchangecallback + "WareHouseID"});

        }
    }

    public static void writeCurrencyLabelField(StringBuilder out, UserSession userSession, String type) {
        if (userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<label>" + "Currency: <span id=\"" + type + "CurrencyLabel\" ></span>"+
                             "<script> " +
                                   "pU.geturl('" + "Currency.jsp?ACurrencyID=" + type + "CurrencyID" + "&ACurrency=','" + type + "CurrencyLabel');" +
                              "</script>" +
                           "</label>");
        } else {
            appendHtml(out,"<input name=\"Currency\" id=\"" + type + "CurrencyID\" type=\"hidden\" value=\"" + userSession.getGlobalCurrencyId() + "\"/>");
        }
    }

    public static void writeCurrencyLabelOnly(StringBuilder out, UserSession userSession, String type) {
        if (userSession.isMultiCurrencyEnabled()) {
            appendHtml(out,"<label>" + "Currency: <span id=\"" + type + "CurrencyLabel\" ></span>"
                            + "<script> " + "" + "pU.geturl('" + "Currency.jsp?ACurrencyID=" + type + "CurrencyID" + "&ACurrency=','" + type + "CurrencyLabel');"
                            + "</script>"
                            + "</label>");
        }
    }



    public static void writeCustomFields(HttpServletRequest request, StringBuilder out,UserSession userSession, DbConnection conn,String headingName,String transactionTable){
        QueryResult custom_fields=conn.query("SELECT * FROM `"+transactionTable+"_cust_fields`  where `ShowWrite`=1");
        int customFieldSize=custom_fields.getRowCount();
         appendHtml(out,"<script type=\"text/javascript\">");
         appendHtml(out,"pU.ps."+headingName+".invoiceaddfields="+customFieldSize+";\n");
         appendHtml(out,"</script>");
        if(customFieldSize>0){
            int counter=0;
            while(custom_fields.next()) {
                counter+=1;
                String dataType=custom_fields.getString("DataType");
                if(dataType.equalsIgnoreCase("DATE")){
                    addDatePickerNoTime(out,userSession,custom_fields.getString("FieldName"),"-1",localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                }else if(dataType.equalsIgnoreCase("TIME")){
                    appendTimeField(out,userSession,custom_fields.getString("FieldName"),"-1",localizeCaption(userSession,custom_fields.getString("FieldLabel")),false);
                }else if(dataType.equalsIgnoreCase("DATETIME")){
                    appendDateTimeField(out,userSession,custom_fields.getString("FieldName"),"-1",localizeCaption(userSession,custom_fields.getString("FieldLabel")),false);
                }else if(dataType.equalsIgnoreCase("BOOL")){
                    appendFormGroupWithHtml(out,userSession,localizeCaption(userSession,custom_fields.getString("FieldLabel")),"<select  "
                            + " name=\""+custom_fields.getString("FieldName")+"\" "
                            + ">"
                            + "<option value='0'>"+localizeCaption(userSession,"No")+"</option>"
                            + "<option value='1'>"+localizeCaption(userSession,"Yes")+"</option>"
                            + "</select>");
                }else if(dataType.equalsIgnoreCase("THREESTATES")){
                    appendFormGroupWithHtml(out,userSession,localizeCaption(userSession,custom_fields.getString("FieldLabel")), "<select  "
                         + " name=\"" + custom_fields.getString("FieldName") + "\" "
                         + ">"
                         + "<option value='-1'>" + localizeCaption(userSession, "NOT-YET") + "</option>"
                         + "<option value='0'>" + localizeCaption(userSession, "IN-PROGRESS") + "</option>"
                         + "<option value='1'>" + localizeCaption(userSession, "COMPLETED") + "</option>"
                         + "</select>");
                }else if(dataType.equalsIgnoreCase("LIST")){
                    String values[]=custom_fields.getString("ListValues").split(",");
                    appendFormGroupOpen(out,userSession,localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                    appendHtml(out,"<select  "
                            + " name=\""+custom_fields.getString("FieldName")+"\" "
                            + ">");
                    for(String s:values) {
                        s=s.trim();
                        appendHtml(out,"<option value='"+toHtmlText(s)+"'>"+toHtmlText(s)+"</option>");
                    }
                    appendHtml(out,"</select>");
                    appendFormGroupClose(out,userSession);
               }else if(dataType.equalsIgnoreCase("TEXT")){
                    appendTextareaInput(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")),
                        null,false,new String[]{"rows","2"});
                }else if(dataType.equalsIgnoreCase("REAL") || dataType.equalsIgnoreCase("DECIMAL")){
                    appendHiddenInput(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                }else if(dataType.equalsIgnoreCase("INT")){
                    appendIntegerInput(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")));
                }else{
                    appendTextInputMaxLength(out,userSession,custom_fields.getString("FieldName"),"",localizeCaption(userSession,custom_fields.getString("FieldLabel")),custom_fields.getInt("Length"));
                }
            }
        }
    }

    private static String toHtmlText(String value) {
        if (value == null) return null;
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
