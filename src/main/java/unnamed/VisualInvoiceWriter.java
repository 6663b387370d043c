/*
 * Builds the HTML and inline script for a touch-style sales screen and appends it to the caller's
 * StringBuilder: an item gallery on one side, and a cart with totals, discount, payment and
 * customer fields on the other. Element ids and client functions carry the script name as a
 * prefix, and pU.ps.<scriptname> holds the state the generated functions share, such as running
 * totals, item count and a keyboard buffer. Session preferences and permissions choose the
 * controls and are written into the script as literals. For invoices with special discounts,
 * active rules are read from the database into client arrays. On the client, clicks, barcodes and
 * searches feed addToCart, cart changes recompute totals through calcTotal_Vat, and Validate leads
 * to writeInvoice, which posts the cart, then prints and resets on success.
 */
package unnamed;

import javax.servlet.http.HttpServletRequest;

/**
 * Adds one rendering method and three string escapers to InvoiceWriteBase. It relies on the
 * inherited eventAttr as the attribute name that wires the discount and paid inputs to
 * recalculation.
 */
public class VisualInvoiceWriter extends InvoiceWriteBase
{
  
  /**
   * Writes the screen into sb in document order: markup, hidden currency inputs, customer block,
   * finalize buttons, the generated script and an optional style rule. $scriptname is inserted
   * unescaped into element ids, CSS selectors and JavaScript property names, so it must be valid
   * in all three. isinvoice switches the paid and payment areas, the To Pay label, the
   * special-discount arrays, the quantity lock for users without permission 265, and the print
   * template. con is queried only when isinvoice and the SpecialDiscountAllowed preference are
   * both set.
   */
  public void writeVisualInvoice(HttpServletRequest request,final  StringBuilder sb, DbConnection con
          , UserSession __usersession,String $scriptname,boolean isinvoice) {
      
    // Sets the isinvoice flag first, because stepquantity and calcTotal_Vat read
    // pU.ps.<scriptname>.isinvoice. The pU.ps.<scriptname> object has to exist already, since
    // assigning a property on an undefined value throws.
    ApplicationHelper.appendHtml(sb,"<script> pU.ps."+$scriptname+".isinvoice="+isinvoice+";</script>");  

    // The stylesheet URL carries the session resource version as a query value, so a changed
    // version yields a new URL. Next come the response target that writeInvoice fills, the gallery
    // column, and the start of the cart column. The ids gallery-div, gallery, cart and
    // cart_gallery are not prefixed, and the script selects them by these fixed names. The
    // category filter appears only when UseProductsAttributes is 1, and the refresh button reruns
    // loadItems.
    ApplicationHelper.appendHtml(sb,"<link rel=\"stylesheet\" href=\"res/css/invoicevisual.css?v="+__usersession.resourceVersion+"\">"
      +"<div id=\""+$scriptname+"responsetarget\" class=\"responsetarget\" > </div> \n"
                        	+"<div id=\""+$scriptname+"visualinvoice\" class=\"visualinvoice\">"    
                        	+"<div id=\"gallery-container\" class=\" col-sm-6 col-xs-12 no-padding\">"    
                        	+"\t<div id=\"gallery-div\"  tabindex=\"0\">"
                        	+"\t\n"
                        	+"\t<ul id=\"gallery\" class=\"bxslider gallery ui-helper-reset ui-helper-clearfix\"></ul>"
                        	+"\t</div>"
                        	+"\t<div class=\"pagenavigator\">"
                        	+"           <span class='itemsearch'>"+ApplicationHelper.translate(__usersession,"Search")+": <input class=\"search \" id=\""+$scriptname+"SearchByName\" "
                        	+"onkeyup=\"pU.ps."+$scriptname+".searchitemsavaillable(event,this.value)\" "
                        	+"onblur=\"this.value='';pU.ps."+$scriptname
                            +".searchitemsavaillable(event,'')\" type=\"text\"/></span>"
                            +(__usersession.getIntPreference("UseProductsAttributes")==1?" <span class='itemsearch'>"+__usersession.getCategoryLabel()
                            +": <input  onchange=\"pU.ps."+$scriptname+".searchitemsavaillablecategory(this.value)\" style=\"width:40px;\"  class=\"PopupControl\" popupclass=\"prodcategorypicker\" setaltdata=\"0\"  type=\"text\" id=\""+$scriptname+"CategoryID\" readonly=\"readonly\"  /></span>":"")
                        	+"\t\t<button onclick=\"pU.ps."+$scriptname+".scrollToTop('gallery-div')\">"+ApplicationHelper.translate(__usersession,"Top")+"</button>\t\n"
                        	+"\t\t<button onclick=\"pU.ps."+$scriptname+".scrollPageDown('gallery-div')\">"+ApplicationHelper.translate(__usersession,"PDw")+"</button>"
                            +"\t\t<button onclick=\"pU.ps."+$scriptname+".scrollPageUp('gallery-div')\">"+ApplicationHelper.translate(__usersession,"PUp")+"</button>"
                            +"\t\t<button onclick=\"pU.ps."+$scriptname+".scrollToBottom('gallery-div')\">"+ApplicationHelper.translate(__usersession,"Btm")+"</button>"
                            +"          <button style=\"marging-left:10px;\" onclick=\"pU.ps."+$scriptname+".loadItems()\"><i class=\"fa fa-refresh \"></i></button>\t\n"
                            +"\t</div>"
                            +"</div>"
                            +"<div id=\"cart-container\" class=\" col-sm-6 col-xs-12 no-padding\" >"
                            +"<div class=\" col-sm-12 col-xs-5 no-padding\" >"
                            +"\t<div id=\"cart\" class=\" \">"
                            +"\t\t\n"
                            +"\t\t<ul id=\"cart_gallery\" class=\"bxslider gallery ui-helper-reset ui-helper-clearfix\"></ul>"
                            +"\t\t\n"
                            +"\t</div>"
                            +"\t<div class=\"pagenavigator\">");
    // The barcode form is written only when the BarcodeScanner preference is 1 and the user holds
    // permission 53. focusneeder and focusneeder2 test for the <scriptname>SearchStockID element
    // before focusing it, so the screen still works without the form.
    if(__usersession.getIntPreference("BarcodeScanner")==1 && __usersession.hasPermission(53))
    {
        // Submitting passes the input element to selectsearchstockid and returns false, so the
        // browser does not post the form. The scan image hands the input id to scanbrowser.
        ApplicationHelper.appendHtml(sb,"<form  class=\"noformitevent barcodeform\"  onsubmit=\"pU.ps."+$scriptname+".selectsearchstockid($$('"+$scriptname+"SearchStockID')); return false;\">"
                            +"BCD/SID:<input class=\"barcodeinput novkeybaord\" id=\""+$scriptname+"SearchStockID\" type=\"text\" class=\"submitonenter\"/>"
                            +"<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('"+$scriptname+"SearchStockID')\"/>"
                            +"<input type='submit' class='hide' value='+' />"
                            +"</form>");
    }
                        // These cart scroll buttons target the fixed cart id. The cart_details
                        // column that follows holds the totals, payment and customer fields, and
                        // the layout script sets its height.
                        ApplicationHelper.appendHtml(sb,"\t<button  onclick=\"pU.ps."+$scriptname+".scrollToTop('cart')\">"+ApplicationHelper.translate(__usersession,"Top")+"</button>\t\n"
                            +"\t<button  onclick=\"pU.ps."+$scriptname+".scrollPageDown('cart')\">"+ApplicationHelper.translate(__usersession,"PDw")+"</button>"
                            +"\t<button  onclick=\"pU.ps."+$scriptname+".scrollPageUp('cart')\">"+ApplicationHelper.translate(__usersession,"PUp")+"</button>"
                            +"\t<button  onclick=\"pU.ps."+$scriptname+".scrollToBottom('cart')\">"+ApplicationHelper.translate(__usersession,"Btm")+"</button>"
                            +"\t</div>"
                            +"</div>"
                            +"\t\n"
                            +"<div id=\"cart_details\" class=\" col-sm-12 col-xs-7 no-padding\" style=\"overflow-y: auto;\">"
                            +"\t\t\n"
                            +"\t\t<div class=\"cart_totals\">");
        
                            // The currency selector and rate input sit inside a hidden div. They
                            // stay in the form because calcTotal_Vat, writeInvoice and the print
                            // builder read the <scriptname>CurrencyID and <scriptname>ToGCRate
                            // values.
                            if(true)
                            {
                                ApplicationHelper.appendHtml(sb,"<div class=\"hide\">");
                                // writeInvoice sends this currency value as Currency, and the
                                // discount rules compare it with each rule's Currency.
                                ApplicationHelper.writeCurrencyInput(sb,__usersession,$scriptname);
                                // writeInvoice reads the rate input written here and sends it as
                                // ToGCRate.
                                ApplicationHelper.writeToGcRateDefault(sb,__usersession,$scriptname);
                                ApplicationHelper.appendHtml(sb,"</div>");
                            }    
                            
                            // payStyle hides the Paid field, the split amounts and the
                            // payment-method block for non-invoice screens and when the session's
                            // payment fields mode is 0. The fields stay in the page, so
                            // writeInvoice still reads and sends their values.
                            String payStyle="";
                            if(!isinvoice || __usersession.getPaymentFieldsMode()==0) payStyle="display:none;";
                                    
          // calcTotal_Vat fills carttqty and GTotal by id, and each element with the
          // <scriptname>tcurrency class is a currency slot. The paragraph opened here is hidden
          // when discount mode is 0 or permission 42 is missing, but calcTotal_Vat still reads the
          // loyalty checkbox inside it.
          ApplicationHelper.appendHtml(sb,"<label class='right'>"+ApplicationHelper.translate(__usersession,"Total Qty")+": <span id=\""+$scriptname+"carttqty\" class=\"bold2\">0</span> </label>"
                            +"<label class='right'>"+ApplicationHelper.translate(__usersession,"Sub Total")+": <span class=\""+$scriptname+"tcurrency\">&nbsp;</span> <span id=\""+$scriptname+"GTotal\" class=\"bold2\">0</span></label>"
                            +"<p class='right no-margin' style=\""+(__usersession.getDiscountMode()==0 || !__usersession.hasPermission(42)?"display:none;":"")+"\" title=\" Allow Loyalty Points-Accumulation-Discount for this transaction \">");
       
                            // The loyalty checkbox exists only for invoices with PointAccuSystem
                            // set to 1. It starts checked, so point value is offered as a discount
                            // until the user unticks it, and changing it reruns calcTotal_Vat.
                            if(__usersession.getIntPreference("PointAccuSystem")==1 && isinvoice)
                            {
                                ApplicationHelper.appendHtml(sb,"<input cbig=\"1\" name=\"PointValueUsed\" id=\""+$scriptname+"PointValueUsed\""
                                    + " type=\"checkbox\""
                                    +" onchange=\"pU.ps."+$scriptname+".calcTotal_Vat(true)\""
                                    +" checked "
                                     + " /> "+"Allow LPAD"+"<br/>");

                            }
                            
       // When DirectDiscountEntryAllowed is 0, both discount inputs are readonly and only
       // calcTotal_Vat fills them, from special discounts or points. The VAT label is hidden when
       // TaxEnabled is 0, and the label reads To Pay only for invoices. Payment option 0 hides the
       // bank and split blocks, option 1 shows bank details only, and option 2 shows both; each
       // choice reruns calcchange. The bank block starts hidden when the default payment method is
       // 0, and the bank account id defaults to 1.
       ApplicationHelper.appendHtml(sb,"</p>"
                            +"<p id=\""+$scriptname+"DiscountControlDiv\" class='right no-margin' style=\""+(__usersession.getDiscountMode()==0 || !__usersession.hasPermission(42)?"display:none;":"")+"\">"+ApplicationHelper.translate(__usersession,"Discount")+":  "
                            +"<input "+(__usersession.getIntPreference("DirectDiscountEntryAllowed")==0?"readonly":"")+" name=\"Discount\"   class=\"discount numeric1\"  id=\""+$scriptname+"Discount\"  value=\"\" "+eventAttr+"=\"pU.ps."+$scriptname+".calcTotal_Vat(true)\"   />"
                            +"<input "+(__usersession.getIntPreference("DirectDiscountEntryAllowed")==0?"readonly":"")+" id=\""+$scriptname+"DiscountPercent\" class=\"numeric\" "
                            +eventAttr+"=\"pU.ps."+$scriptname+".calcTotal_Vat(true)\" "
                            +" maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
                            +"</p>"  
                            +"<label class='right' style=\""+(__usersession.getIntPreference("TaxEnabled")==0?"display:none;":"")+"\">"+ApplicationHelper.translate(__usersession,"VAT")+": <span class=\""+$scriptname+"tcurrency\">&nbsp;</span> <span id=\""+$scriptname+"VAT\" class=\"bold2\">0</span></label>"   
                            +"<label class='right' >"+(isinvoice?ApplicationHelper.translate(__usersession,"To Pay"):ApplicationHelper.translate(__usersession,"Total"))+": <span class=\""+$scriptname+"tcurrency\">&nbsp;</span> <span id=\""+$scriptname+"topay\" class=\"bold2\">0</span></label>"
                            +"<label class='right' style='"+payStyle+"'>"+ApplicationHelper.translate(__usersession,"Paid")+": <span class=\""+$scriptname+"tcurrency\">&nbsp;</span>"
                            +"<input class='amountpaid numeric'  id=\""+$scriptname+"Paid\" value='0' "+eventAttr+"='pU.ps."+$scriptname+".calcchange();'/> " 
                            + " </label>"

                            +"<label class='right' style='display:none;' id=\""+$scriptname+"changediv\" >"+ApplicationHelper.translate(__usersession,"Change")+": <span class=\""+$scriptname+"tcurrency\">&nbsp;</span> <span id=\""+$scriptname+"changespan\" class=\"bold2\">0</span></label>"
                            +"\t\t\t\n"        
                            +"<div class=\"paymentinfo\" style='"+payStyle+"'>"        
                            +"<p class=\"formitem\" >"
                            +"<span style=\"padding-left:2px;\" >"
                            +"<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_"+$scriptname+"\" value=\"0\" id=\""+$scriptname+"Poption_0\"  "
                            +(__usersession.getDefaultPaymentMethod()==0?" checked=\"checked\" ":"")
                            +" onchange=\"toggleHide('"+$scriptname+"BankInfo','');toggleHide('"+$scriptname+"SplitPayment','');"
                            + "pU.ps."+$scriptname+".calcchange();\"   />" 
                            + "<span class=\"link\" onclick=\"this.previousElementSibling.click()\">CSH</span>"                           
                            + "</span>"
                            +"<span  style=\"padding-left:10px;\" >"
                            +"<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_"+$scriptname+"\" value=\"1\" id=\""+$scriptname+"Poption_1\" "
                            +(__usersession.getDefaultPaymentMethod()==1?" checked=\"checked\" ":"")
                            +" onchange=\"toggleShow('"+$scriptname+"BankInfo','');toggleHide('"+$scriptname+"SplitPayment','');pU.ps."+$scriptname+".calcchange();\"  />"
                            + "<span class=\"link\" onclick=\"this.previousElementSibling.click()\">BNK</span>" 
                            + "</span>"
                            +"<span style=\"padding-left:10px;\" >"
                            +"<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption_"+$scriptname+"\" value=\"2\" id=\""+$scriptname+"Poption_2\" onchange=\"toggleShow('"+$scriptname+"BankInfo','');toggleShow('"+$scriptname+"SplitPayment','');pU.ps."+$scriptname+".calcchange();\"  />"
                            + "<span class=\"link\" onclick=\"this.previousElementSibling.click()\">BTH</span>"                          
                            + "</span>"
                            +"</p>"
                            +"<p style=\""+(__usersession.getDefaultPaymentMethod()==0?" display:none; ":"")+"\" id='"+$scriptname+"BankInfo'>"
                            +"BID:<input style=\"width:30px;\" name=\"BankAccID\" class=\"PopupControl\" popupclass=\"bankaccountpicker\" setaltdata=\"0\"  type=\"text\" id=\""+$scriptname+"BankAccID\" readonly=\"readonly\" value=\"1\" />"                         
                            +" PT:"
                            +"<select name=\"BankPType\" id=\""+$scriptname+"BankPType\" >"
                            +"<option value='0'> </option>"
                            +"<option value='1'>"+ApplicationHelper.translate(__usersession,"POS")+"</option>"
                            +"<option value='2'>"+ApplicationHelper.translate(__usersession,"Transfer")+"</option>"
                            +"<option value='3'>"+ApplicationHelper.translate(__usersession,"Deposit")+"</option>"
                            +"<option value='4'>"+ApplicationHelper.translate(__usersession,"Cheque")+"</option>"
                            +"<option value='6'>"+ApplicationHelper.translate(__usersession,"Payment-Gateway")+"</option>"
                            +"<option value='5'>"+ApplicationHelper.translate(__usersession,"Others")+"</option>"
                            +"</select>"                            
                            +"</p>"
                            +"</div>"
                            
                            +"<div id=\""+$scriptname+"SplitPayment\"  style=\"display:none\">         " 
                            +"<label class='right' style='"+payStyle+"'>"+ApplicationHelper.translate(__usersession,"CASH")
                                +": <span class=\""+$scriptname+"tcurrency\">&nbsp;</span>"
                                +"<input class='amountpaid numeric'  id=\""+$scriptname+"PaidCASH\" value='0'"
                                        +" "+eventAttr+"=\"if(this.value!='' &&  this.value!=0) $$('"+$scriptname+"Paid').value=1*filter($$$('"+$scriptname+"PaidCASH')) + 1*filter($$$('"+$scriptname+"PaidBANK'))\"" 
                                    + " />  </label>"
                        + "<label class='right' style='"+payStyle+"'>"+ApplicationHelper.translate(__usersession,"BANK")
                                +": <span class=\""+$scriptname+"tcurrency\">&nbsp;</span>"
                                +"<input class='amountpaid numeric'  id=\""+$scriptname+"PaidBANK\" value='0'"
                                        +" "+eventAttr+"=\"if(this.value!='' &&  this.value!=0) $$('"+$scriptname+"Paid').value=1*filter($$$('"+$scriptname+"PaidCASH')) + 1*filter($$$('"+$scriptname+"PaidBANK'))\"" 
                                    + " />  </label>"                        
                            +"</div>"
                            +"\t\t</div>"
                            +"<div class=\"customerinfo_container\">"
                            +"\t<div class=\"customerinfo\">");
                            
        
                            // Customer type radios exist only when UseWalkinCustomer is 1. Value 0
                            // is walk-in and value 1 is registered; each change runs
                            // resetform_customerchange with that value and swaps the walk-in
                            // fields against the registered-customer picker. Validate,
                            // calcTotal_Vat and writeInvoice read these radios by the ids
                            // <scriptname>customertype0 and <scriptname>customertype1.
                            if(__usersession.getIntPreference("UseWalkinCustomer")==1)
                            {
                                // With UseDefaultRegisteredCustomer at 0, the walk-in radio is
                                // listed first and preselected. Otherwise the registered radio
                                // comes first and is preselected.
                                if(__usersession.getIntPreference("UseDefaultRegisteredCustomer")==0)
                                 {        
                                    // The walk-in radio resets customer state with 0, hides the
                                    // picker wrapper and shows the walk-in fields. The registered
                                    // radio does the reverse with 1.
                                    ApplicationHelper.appendHtml(sb,"<p><span ><input rbig=\"1\" type=\"radio\" id=\""+$scriptname+"customertype0\" checked "
                                                            +"name=\"customertype_"+$scriptname+"\" value=\"0\" onchange=\"pU.ps."+$scriptname+".resetform_customerchange(0);"
                                                            + "$('#"+$scriptname+"customerinfolabel').hide();"
                                                            + "$('#"+$scriptname+"NewCustomer').show();\"/>"
                                                            +ApplicationHelper.translate(__usersession,"Wal.")+"</span>"
                                                            +" &nbsp;&nbsp;&nbsp;&nbsp; "
                                                    +"<span ><input rbig=\"1\" type=\"radio\" id=\""+$scriptname+"customertype1\" name=\"customertype_"+$scriptname+"\"  value=\"1\""
                                                            +" onchange=\"pU.ps."+$scriptname+".resetform_customerchange(1); $('#"+$scriptname+"NewCustomer').hide();"
                                                            + "$('#"+$scriptname+"customerinfolabel').show();\"/>"+ApplicationHelper.translate(__usersession,"Reg.")+"</span>"        
                                            +"</p>");
                                 }
                                 else
                                 {
                                    // These are the same two radios in reverse order, with the
                                    // registered one preselected.
                                    ApplicationHelper.appendHtml(sb,"<p><span ><input rbig=\"1\" type=\"radio\" id=\""+$scriptname+"customertype1\" name=\"customertype_"+$scriptname+"\" checked value=\"1\""
                                                            +" onchange=\"pU.ps."+$scriptname+".resetform_customerchange(1);  $('#"+$scriptname+"NewCustomer').hide();"
                                                            + "$('#"+$scriptname+"customerinfolabel').show();\"/>"+ApplicationHelper.translate(__usersession,"Reg.")+"</span>"  
                                                        +" &nbsp;&nbsp;&nbsp;&nbsp; "
                                            +"<span ><input rbig=\"1\" type=\"radio\" id=\""+$scriptname+"customertype0\" checked1 "
                                                            +"name=\"customertype_"+$scriptname+"\" value=\"0\" onchange=\"pU.ps."+$scriptname+".resetform_customerchange(0);"
                                                            + "$('#"+$scriptname+"customerinfolabel').hide();"
                                                            +"$('#"+$scriptname+"NewCustomer').show();\"/>"
                                                            +ApplicationHelper.translate(__usersession,"Wal.")+"</span> "                                                            
                                            +"</p>");                                     
                                 }
                            }   
                            else
                            {
                                // Without walk-in support, a hidden customertype1 input with value
                                // 1 and an empty hidden NewCustomerName take the radios' place.
                                // Script lookups of those ids still find elements, and
                                // writeInvoice takes customertype from customertype1.
                                ApplicationHelper.appendHtml(sb,"<input id=\""+$scriptname+"customertype1\"  type=\"hidden\" checked "
                                                            +" name=\"customertype_"+$scriptname+"\" value=\"1\"/>"
                                                            +"<input type=\"hidden\" id=\""+$scriptname+"NewCustomerName\" name=\"NewCustomerName\" value=\"\" />"
                                                            );
                            }
                            
                            // The walk-in detail block starts hidden when the registered customer
                            // is the default. The name is prefilled from the
                            // DefaultWalkinCustomerName preference after HTML escaping, so a quote
                            // in it cannot close the value attribute. resetform later restores the
                            // same default name from UserPreferences and clears address, mobile
                            // and email.
                            if(__usersession.getIntPreference("UseWalkinCustomer")==1)
                            {
                                ApplicationHelper.appendHtml(sb,"<div  id=\""+$scriptname+"NewCustomer\" style=\"text-align:right;"+(__usersession.getIntPreference("UseDefaultRegisteredCustomer")==1?"display:none;":"")+"\" >"                                        
                                            +"<label class=\"formitem \">"+ApplicationHelper.translate(__usersession,"Name")+":<input style='width:80px' class=\"valid \" id=\""+$scriptname+"NewCustomerName\" "
                                        +"name=\"NewCustomerName\" value=\""+escapeHtml(__usersession.getStringPreference("DefaultWalkinCustomerName"))+"\"/></label>"
                                        +"<label class=\"formitem \">"+ApplicationHelper.translate(__usersession,"Add.")+":<input  style='width:80px' id=\""+$scriptname
                                             +"NewCustomerAddress\" name=\"NewCustomerAddress\"  /></label>"
                                        +"<label class=\"formitem \">"+ApplicationHelper.translate(__usersession,"Mob.")+":<input  style='width:80px' id=\""+$scriptname+"NewCustomerMobile\" name=\"NewCustomerMobile\" /></label>"
                                        +"<label class=\"formitem \">"+ApplicationHelper.translate(__usersession,"Email")+":<input  style='width:80px' id=\""+$scriptname+"NewCustomerEmail\" name=\"NewCustomerEmail\" /></label>"
                                    +"</div>");  
                            }     
        
        
// The picker wrapper starts hidden exactly when the walk-in radio is the preselected one.
// calcTotal_Vat looks inside it for spans with the classes SDiscount, PriceDiscountPercent and
// PointValue, and reads their val attributes for customer pricing and loyalty points.
ApplicationHelper.appendHtml(sb,"<div  id=\""+$scriptname+"customerinfolabel\" style=\""+(__usersession.getIntPreference("UseWalkinCustomer")==1 && __usersession.getIntPreference("UseDefaultRegisteredCustomer")==0?"display:none;":"")+"\" >");
        // Picker changes call resetform_customerchange(-1). That call recomputes or resets but
        // matches neither case of its switch, so Paid keeps whatever calcTotal_Vat set.
        ApplicationHelper.writeCustomerPickerWithIds(sb,__usersession, con, $scriptname, true,false,"pU.ps."+$scriptname+".resetform_customerchange(-1);",""); 
    
        ApplicationHelper.appendHtml(sb,"</div>");
                                  // Closes the customer block and opens the finalize row.
                                  ApplicationHelper.appendHtml(sb,"</div>"
                             +"\t\t\n"
                            +"\t<div class=\"finalize\">");
                            
                            // In invoice mode without permission 265, no Reset button is written;
                            // the same rule locks quantity controls after loading and calls
                            // disallow_RU while the cart holds items. SUBMIT runs Validate.
                            // ajaxtempholder is a hidden staging element: selectsearchstockid
                            // fills it with items fetched by barcode, then moves them into the
                            // gallery.
                            ApplicationHelper.appendHtml(sb,((isinvoice && !__usersession.hasPermission(265))?""
                                    :"<button class='btn btn-default pull-left' "+
                                    "onclick='pU.ps."+$scriptname+".resetform(0)'>"
                                    + ApplicationHelper.translate(__usersession,"Reset")
                                    +"</button>")
                                    +"<button class='btn btn-primary' onclick=\"pU.ps."+$scriptname+".Validate()\">"
                                    + ApplicationHelper.translate(__usersession,"SUBMIT")
                                    +"<i class=\"fa fa-arrow-circle-right hidden-xs\"></i></button>"
                            +"\t</div>"
                            +"</div>"                            
                            +"</div>"
                            +"</div>"
                            +"<div id=\""+$scriptname+"ajaxtempholder\" style=\"display:none;\"></div>"
                            +"</div>");
                            
                            ApplicationHelper.writeScriptInputs(sb,$scriptname,__usersession,true);
       // Everything up to the closing tag is a single script element. A syntax error in any
       // generated piece therefore stops the whole block from running, including every function
       // defined in it.
       ApplicationHelper.appendHtml(sb,"<script type=\"text/javascript\">");
       
       // On document ready, the usable height is the viewport height less 133 pixels (81, 37, 7, 3
       // and 5), plus 20 when pU.isbhtml is set, and never below 460. A 900 viewport gives 767:
       // gallery 709, cart 375.83, details 314.47. Under 480 the split changes, so a 600 viewport
       // gives 467, cart 182.13 and details 233.5. Below 768 pixels of width, the gallery and cart
       // each get half the height less 50, and the details get half.
       ApplicationHelper.appendHtml(sb,"$(function() {\n"
               + " var viewHeight=pU.viewPort.height-81;"
                + " viewHeight=viewHeight-37;"
                + " viewHeight=viewHeight-7;"
                + " viewHeight=viewHeight-3;"
                + " viewHeight=viewHeight-5;"
                + " if(pU.isbhtml) viewHeight=viewHeight+20;"
                + "if(viewHeight<460) viewHeight=460;"
                + "var gallary__h=viewHeight-58;"
                + "var cart__h=viewHeight*0.49;"
                + "var cart_details_h=viewHeight*0.41;"
                    + "if(viewHeight<480) {cart_details_h=viewHeight*0.5;cart__h=viewHeight*0.39;}"
                + "if(pU.viewPort.width<768) {gallary__h=(viewHeight/2)-50;cart__h=(viewHeight/2)-50;cart_details_h=(viewHeight/2);}"
        	+"\t\t\n"
		+"\t\t$(\"#gallery-div\").css({'height':(gallary__h)+'px'  });\n"
		+"\t\t$(\"#cart\").css({       \n"
           	+"        'height':(cart__h)+'px'        \n"
	        +"        });\n"
		+"\t\t$(\"#cart_details\").css({       \n"
           	+"        'height':(cart_details_h)+'px'        \n"
	        +"        });\n"+
        " setTimeout( function () {pU.toggleMaximiseMDI($('#"+$scriptname+"visualinvoice'));"
        + "pU.ps."+$scriptname+".loadItems();"
        + "               if(window.dpole) window.dpole.showCustomerDisplayWelcomeMessage();\n"
        + (__usersession.mobileClient?"":"$('#gallery-div').keyup(function(event){pU.ps."+$scriptname+".gallery_div_keypress(event)});"
                + "                    window.onfocus = function () { \n"
                + "                       if(pU.ps."+$scriptname+") pU.ps."+$scriptname+".focusneeder();\n"
                + "                      };")
                + "}, 500 );"+
                                "\t\t\n" +
                                "\t\t\n" +
                                "\t});\n"
                        +"  pU.ps."+$scriptname+".itemscount=0;"
        + "  pU.ps."+$scriptname+".loadItems=function(){" 
                + " pU.getXML('#gallery'"
        		+",'InvoiceSalesItemsPopJS.jsp?__uid="+__usersession.getUserId()
                + "&SOSWUnits=1&scriptname="+$scriptname+"&Ctype="+__usersession.getCType()+"&WareHouseID="+(__usersession.getIntPreference("WareHouseID")>0?__usersession.getIntPreference("WareHouseID"):"")+"'"
        		+",'InvoiceSalesItemsPopVisual.xsl'"
        		+",function(){"                
                + "\t$( \"ul.gallery > li\" ).click(pU.ps."+$scriptname+".itemclick);\n"
                +(isinvoice && !__usersession.hasPermission(265)?"$( \"ul.gallery > li input.quantity\" ).attr('readonly','readonly');"
                                                      + "$( \"ul.gallery > li button.minus\" ).addClass('hide');"
                                                      + "$( \"ul.gallery > li button.add\" ).addClass('hide');":"")
                + " pU.ps."+$scriptname+".itemscount=$( \"ul.gallery > li\" ).length;"
                + "                pU.ps."+$scriptname+".focusneeder();\n"
        + "}); "
        + "};"
        + "  pU.ps."+$scriptname+".itemclick=function(event){"
        + " var $item = $( this );\n"   	
	+"\t\t\tif($item.hasClass(\"ingallery\"))\n"
	   +"\t\t\t{\n"
		+"\t\t\t\tpU.ps."+$scriptname+".addToCart( $item );\n"
        +"                               event.preventDefault();\n"
		+"\t\t\t\treturn false;\n"
	   +"\t\t\t}\n"
        + "};"
        + "  pU.ps."+$scriptname+".focusneeder=function(){"
        + "  if(UserPreferences['BarcodeScanner']=='1' && !pU.AppClientMobile && $$('"+$scriptname+"SearchStockID') ) $$('"+$scriptname+"SearchStockID').focus();\n"
        + "      else if(pU.ps."+$scriptname+".itemscount<60) $$('gallery-div').focus();\n"
        + "      else if(!pU.isTouchMobileDevice) $$('"+$scriptname+"SearchByName').focus();\n"
        + "};"
        + "  pU.ps."+$scriptname+".focusneeder2=function(){"
        +"  if(UserPreferences['BarcodeScanner']=='1' && !pU.AppClientMobile && $$('"+$scriptname+"SearchStockID')) $$('"+$scriptname+"SearchStockID').focus();\n"
        +"           else {"
		+" setTimeout( function () {"
		+" if(pU.ps."+$scriptname+".itemscount<60) $$('gallery-div').focus();\n"
                +" else if(!pU.isTouchMobileDevice) $$('"+$scriptname+"SearchByName').focus();\n"
		+"}, 500 );"
		+"}"
        + "};"
        
		+"        pU.ps."+$scriptname+".gallery_div_keypress_TimeoutId;"
		+"        pU.ps."+$scriptname+".gallery_div_keypress_data='';\n"
		+"        pU.ps."+$scriptname+".gallery_div_keypress=function(evt)\n"
		+"        {\n"
                +"                            evt = evt || window.event;\n"
	            +"                            var charCode = evt.keyCode || evt.which;\n"
                    +"                            if(charCode==13){ pU.ps."+$scriptname+".Validate(); return;}\n"
                    +"                          if(charCode==27){ pU.ps."+$scriptname+".resetform(0);return;}\n"
                        +"                            var delay=500;\n"
                        +"                            if(pU.ps."+$scriptname+".gallery_div_keypress_data!='') delay=delay/2;\n"
                        +"                            pU.ps."+$scriptname+".gallery_div_keypress_data+=String.fromCharCode(charCode);\n"
                        +"                            window.clearTimeout(pU.ps."+$scriptname+".gallery_div_keypress_TimeoutId);     "
                        +"                              pU.ps."+$scriptname+".gallery_div_keypress_TimeoutId = window.setTimeout('" 
                         + "pU.ps."+$scriptname+".gallery_div_keypress_finished();', delay);\n"
                    +"         };\n"   
                       
                         +"                  pU.ps."+$scriptname+".gallery_div_keypress_finished=function()\n"
                       
                        + "                {\n"
                        +"var posi=pU.ps."+$scriptname+".gallery_div_keypress_data*1 -1;"
                        +"if(posi<0) posi=0;"
                        +"var item=$('#gallery-div ul.gallery > li').eq(posi);"
                        
                         +"pU.ps."+$scriptname+".addToCart( item );"
                         +"                    pU.ps."+$scriptname+".gallery_div_keypress_data='';\n"
                        + "                };\n"
        + "pU.ps."+$scriptname+".addToCart=function( $item ) {\n"
        +"var item_=$('#cart_gallery >li[ssid='+$item.attr('ssid')+']');"
	+"if(item_.length>0) item_.find('button.add').click();"
	 +"else {" 
                     + "$item.clone().removeClass('ingallery').appendTo($('#cart_gallery') );"
                      + " pU.ps."+$scriptname+".scrollToBottom('cart');"
                      + "       pU.ps."+$scriptname+".calcTotal_Vat();"
                      +"\t}"
                      + " };\n"
        
                      + " pU.ps."+$scriptname+".removeFromCart=function( $item ) {\n"
                      + "    $item.remove();\n"
                      + "    pU.ps."+$scriptname+".calcTotal_Vat();"
                      + "\t\t};\n"
        
                      + "pU.ps.stepquantity=function(caller,val)\n"
                      + "\t{\n"
                       + "return pU.ps."+$scriptname+".stepquantity(caller,val);\n"
                        +"\t};\n"
         
                        +"pU.ps."+$scriptname+".stepquantity=function(caller,val1)\n"
                        + "\t{\n"
                        +"\t\tvar qty=$(caller).siblings(\"input.quantity\").eq(0);\n"
			+"\t\t\n"
			+"\t\tvar max=1*filter(qty.attr('max'));\n"
                        +"\t\tvar val=qty.val()*1 + val1;\n"
                         +"               if(pU.ps."+$scriptname+".isinvoice){ "
			+"\t\tif(val>0 && val<=max)\n"
			+"\t\t{\n"
			+"\t\tqty.val(val);\n"
                        +"\t\t}\n"
                       
                        +"             } else qty.val(val);\n"
                         +"             if(val<=0) { "
                         +" var ite=qty.parent().parent();\n"
            			+" setTimeout( function () {"
            			+"pU.ps."+$scriptname+".removeFromCart(ite);"
            			+"}, 5 );"
            			+"}\n"
                         +"              else          pU.ps."+$scriptname+".calcTotal_Vat();\n"
			+"        return false;\n"
			+"\t};\n"
			+"\t\n"
			+"\t pU.ps."+$scriptname+".scrollToTop=function(divid)\n"
			+"\t{\n"
			+"\t\tvar mydiv = $('#'+divid);\n"
			+"\t\t\n"
			+"\t\t//mydiv.scrollTop(mydiv.prop('scrollHeight'));\n"
			+"\t\t\n"
			+"\t\tmydiv.stop().animate({\n"
			+"\t\t  scrollTop: 0\n"
			+"\t\t}, 500);\n"
                        +"                       pU.ps."+$scriptname+".focusneeder();\n"
			+"\t};\n"
			+"\t pU.ps."+$scriptname+".scrollPageDown=function(divid)\n"
			+"\t{\n"
			+"\t\tvar mydiv = $('#'+divid);\n"
			+"\t\tvar offset=mydiv.height();\n"
                        +"\t\tvar scrollTop=mydiv[0].scrollTop;\n"
			+"\t\t//alert(scrollTop+\" \"+offset);\n"
			+"\t\tmydiv.stop().animate({\n"
			+"\t\t  scrollTop: scrollTop+offset\n"
			+"\t\t}, 500);\n"
                        +"                       pU.ps."+$scriptname+".focusneeder();\n"
			+"\t};\n"
			+"\t pU.ps."+$scriptname+".scrollPageUp=function(divid)\n"
			+"\t{\n"
			+"\t\tvar mydiv = $('#'+divid);\n"
			+"\t\tvar offset=mydiv.height();\n"
                        +"\t\tvar scrollTop=mydiv[0].scrollTop;\n"
			+"\t\t//alert(scrollTop+\" \"+offset);\n"
			+"\t\tmydiv.stop().animate({\n"
			+"\t\t  scrollTop: scrollTop-offset\n"
			+"\t\t}, 500);\n"
                        +"                       pU.ps."+$scriptname+".focusneeder();\n"
			+"\t};\n"	
			+"\t pU.ps."+$scriptname+".scrollToBottom=function(divid)\n"
			+"\t{\n"
			+"\tvar mydiv = $('#'+divid);\n"
			+"\t\t\n"
			+"\t\t//mydiv.scrollTop(mydiv.prop('scrollHeight'));\n"
			+"\t\t\n"
			+"\t\tmydiv.stop().animate({\n"
			+"\t\t  scrollTop: mydiv[0].scrollHeight\n"
			+"\t\t}, 500);\n"
                        +"                       pU.ps."+$scriptname+".focusneeder();\n"
			+"\t};\n");
    // special discount rules are handed to the client-side total calculation
    if(isinvoice  && __usersession.getIntPreference("SpecialDiscountAllowed")==1)
    {
        // The rule arrays hang on pU.ps, not on the per-script object. Every screen on the page
        // therefore shares them, and each render that reaches this branch rebuilds them.
        ApplicationHelper.appendHtml(sb,"pU.ps.specialdiscounts=[];");
        
           // Selects active rules with a non-empty Discount, for location 0 or the session's
           // location, ordered by the numeric value of Discount, largest first. The client takes
           // the first rule that matches, so the largest numeric Discount among matching rules
           // wins, whether it is a percentage or an amount.
           QueryResult spdisocunts_=con.executeQuery("select * from `special_discounts`"
                + " where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`="+__usersession.getLocationId()+") "
                + "order by `Discount`+0 desc");
           
           // Each row is pushed as one client object.
           while(spdisocunts_.next())
           {
                    // jsValue keeps numeric strings unquoted. Dates lose every hyphen and times
                    // every colon, so a YYYY-MM-DD date becomes YYYYMMDD and hh:mm:ss becomes
                    // hhmmss, ready for comparison with gettoday_int and gettime_int. Null or
                    // empty bounds become 0, which the client treats as no limit. Discount is
                    // always quoted, so the client can search it for a percent sign.
                    ApplicationHelper.appendHtml(sb,"pU.ps.specialdiscounts.push( {'Currency':"+jsValue(spdisocunts_.getString("Currency"))+""
                            +",'StartDate':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StartDate"), "").replace("-",""),"0"))+""
                            +",'StopDate':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StopDate"), "").replace("-",""),"0"))+""
                            +",'StartTime':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StartTime"), "").replace(":",""),"0"))+""
                            +",'StopTime':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StopTime"), "").replace(":",""),"0"))+""
                            +",'MinimumAmount':"+jsValue(spdisocunts_.getString("MinimumAmount"))+""
                            +",'Discount':'"+jsString(spdisocunts_.getString("Discount"))+"'"

                            +"}"
                         +");");
           }
           // The result is closed here because the same variable is reassigned to the item rule
           // query below.
           spdisocunts_.close();
        
        // Within this branch, the item rules array is written even when item discounts are off.
        // The item loop in calcTotal_Vat then finds an empty list.
        ApplicationHelper.appendHtml(sb,"pU.ps.specialdiscounts_items=[];");
            // Item-level rules are loaded only when AllowItemDiscountsOnWrite is 1.
            if(__usersession.getIntPreference("AllowItemDiscountsOnWrite")==1)
            {    
              // Applies the same status, location and numeric-descending order as the
              // invoice-level rules, so the first matching item rule is the largest.
              spdisocunts_=con.executeQuery("select * from `special_items_discounts`"
                  + " where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`="+__usersession.getLocationId()+") "
                  + "order by `Discount`+0 desc");

              while(spdisocunts_.next())
              {
                       // ItemIDS is wrapped in commas, so a stored list 12,c3 becomes ,12,c3,. The
                       // client's indexOf tests for the PSID plus a comma, or c plus the item's
                       // cid attribute plus a comma, then find a position above 0. An empty list
                       // becomes ,, and matches every item. MinimumQty and ItemType pass through
                       // jsValue, so numeric values compare as numbers.
                       ApplicationHelper.appendHtml(sb,"pU.ps.specialdiscounts_items.push( {'Currency':"+jsValue(spdisocunts_.getString("Currency"))+""
                               +",'StartDate':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StartDate"), "").replace("-",""),"0"))+""
                               +",'StopDate':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StopDate"), "").replace("-",""),"0"))+""
                               +",'StartTime':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StartTime"), "").replace(":",""),"0"))+""
                               +",'StopTime':"+jsValue(ApplicationHelper.defaultIfEmpty(ApplicationHelper.valueOrDefault(spdisocunts_.getString("StopTime"), "").replace(":",""),"0"))+""
                               +",'MinimumQty':"+jsValue(spdisocunts_.getString("MinimumQty"))+""
                               +",'ItemType':"+jsValue(spdisocunts_.getString("ItemType"))+""
                                + ",'ItemIDS':',"+jsString(spdisocunts_.getString("ItemIDS"))+",'"
                               +",'Discount':'"+jsString(spdisocunts_.getString("Discount"))+"'"
                               +"}"
                            +");");
              }
              // Closes the item rule result before the script continues.
              spdisocunts_.close();
            }
        
        
    }
        
        // Validate refuses an empty cart (TQty of 0), a registered customer without a CustomerID,
        // and a walk-in without a name. When extra invoice fields exist, it shows that panel and
        // focuses its proceed control. Otherwise writeInvoiceConfirm goes straight on to
        // writeInvoice.
        ApplicationHelper.appendHtml(sb," pU.ps."+$scriptname+".Validate=function()\n"
                        +"{\n"
                        +"\tif (pU.ps."+$scriptname+".TQty==0) {alert('"+ApplicationHelper.translate(__usersession,"At least 1 item should be in the cart")+".');return false;}\n"
                        +"\tif ($$('"+$scriptname+"customertype1').checked && $$$('"+$scriptname+"CustomerID')==\"\" ) {alert('"
                                                                                            +ApplicationHelper.translate(__usersession,"Enter the")+" "+ApplicationHelper.translate(__usersession,__usersession.getCustomerLabel())+" "
                                                                                            +ApplicationHelper.translate(__usersession,"name or select a registered")+" "
                                                                                                       + ApplicationHelper.translate(__usersession,__usersession.getCustomerLabel())+"');return false;}\n"

                        +"       if($$('"+$scriptname+"customertype0') && $$('"+$scriptname+"customertype0').checked && $$$('"+$scriptname+"NewCustomerName')==\"\"  ) {alert('"
                                                          +ApplicationHelper.translate(__usersession,"Enter the  Walk-In")+" "+ApplicationHelper.translate(__usersession,__usersession.getCustomerLabel())+" "+ApplicationHelper.translate(__usersession,"Name")+"');return false;}\n"

			+" if(pU.ps."+$scriptname+".invoiceaddfields>0)"
			+"{"
                        +"       setabsposition($('#"+$scriptname+"invoiceextrafeilds')).show();\n"
                        +"$$('"+$scriptname+"invoiceextrafeilds_proceed').focus();\n"
			+"}"
                        +" else pU.ps."+$scriptname+".writeInvoiceConfirm();"
			+"};\n"
                        
                        +" pU.ps."+$scriptname+".writeInvoiceConfirm=function()\n"
                        +"{\n"
			+"\tpU.ps."+$scriptname+".writeInvoice();\n"
			+"};\n"
			+" pU.ps."+$scriptname+".writeInvoice=function()\n"
			+"{\n"
                        +" var target=$('#"+$scriptname+"responsetarget');"
                        +" if(target.attr('ajaxrunning')===\"1\") return false;"
			+"\tvar itemsdata=\"\";\n"
			+"\tvar obj= $('#cart_gallery input.quantity');\n"
			+"\tvar len=obj.length;\n"
			+"\tvar i=0;"
			+"\tfor(i=0;i<len;i++)\n"
			+"\t{\n"
                        +"     var obj_=obj.eq(i); "
                        +"     var qty=1*obj_.val();"
                        +"     var price=1*filter(obj_.attr('price'));"
                        +"     var priceA=1*filter(obj_.attr('priceA'));"
			+"\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
			+"\t\titemsdata+=obj_.attr('stype')+\"\\n\";\n" //Stype //0
			+"\t\titemsdata+=obj_.attr('sid')+\"\\n\";\n" //StockID //1
			+"\t\titemsdata+=\"1\"+\"\\n\";" //Unit //2
			+"\t\titemsdata+=qty +\"\\n\";\n" //Qty //3
			+"\t\titemsdata+=price+\"\\n\";\n" //Price //4
			+"\t\titemsdata+=obj_.attr('taxable')+\"\\n\";\n" //taxable //5
			+"\t\titemsdata+=priceA+\"\\n\";\n"//pricearch //6
			+"\t\titemsdata+=obj_.attr('itemdisc')+\"\\n\";\n" //DiscountPer //7
			+"\t        itemsdata+=obj_.attr('addnotes') + \"_\";\n" //AdditionalNote //8
			+"\t}\n"
			+" var TheTotal_g= pU.ps."+$scriptname+".Amount-pU.ps."+$scriptname+".DISC;\n"
			+"  if(pU.ps."+$scriptname+".VatInclusive==1) \n"
			+"  {\n"
			+"  TheTotal_g= pU.ps."+$scriptname+".Amount-pU.ps."+$scriptname+".VAT-pU.ps."+$scriptname+".DISC;\n"
			+"  }\n"
			
			+"\t\t\n"
			
			+"\t\tvar obj={\t\t\t\n"
			
			+"      rpMode:4,\n"
                        +"      _noUI:1,\n"
			
			+"\t\t  LastUpdate:$$$('"+$scriptname+"LastUpdate'),\n"
			+"\t\t  csrftokenkey: getelementattr($$('"+$scriptname+"csrfcontrol'),'name'),\n"
			+"\t\t  csrftoken: $$$('"+$scriptname+"csrfcontrol'),\n"
                            
			+"\t\t  CustomerID:$$$('"+$scriptname+"CustomerID'),\n"
                        +"Currency:$$$('"+$scriptname+"CurrencyID'),\n"
			+"ToGCRate:$$$('"+$scriptname+"ToGCRate'),\n"
			+"TheTotal:TheTotal_g,\n"
			+"Total:pU.ps."+$scriptname+".Amount,\n"
			+"Vat:pU.ps."+$scriptname+".VAT,\n"
			+"Discount:pU.ps."+$scriptname+".DISC,\n"
			+"ToPay:pU.ps."+$scriptname+".ToPay,\n"
			+"Change:pU.ps."+$scriptname+".Change,\n"
			+"Paid:$$$('"+$scriptname+"Paid'),\n"
                        +"PaidCASH:$$$('"+$scriptname+"PaidCASH'),\n"
                        +"PaidBANK:$$$('"+$scriptname+"PaidBANK'),\n"
                        +"save:1,\n"
			+"Items:len,\n"
			+"ItemsData:itemsdata\n"
			+"\t\t\t};\n" 
        
                        +"   if($$('"+$scriptname+"customertype0')) {\n"
                            +"     if($$('"+$scriptname+"customertype0').checked) obj.customertype=$$$('"+$scriptname+"customertype0');\n"
                            +"     else obj.customertype=$$$('"+$scriptname+"customertype1');\n"
                            +"      }\n"
                        +"   else obj.customertype=$$$('"+$scriptname+"customertype1');\n"
                        
			+"   if($$('"+$scriptname+"NewCustomerName'))    obj.NewCustomerName=$$$('"+$scriptname+"NewCustomerName');\n"
			+"   if($$('"+$scriptname+"NewCustomerAddress'))    obj.NewCustomerAddress=$$$('"+$scriptname+"NewCustomerAddress');\n"
			+"   if($$('"+$scriptname+"NewCustomerMobile'))    obj.NewCustomerMobile=$$$('"+$scriptname+"NewCustomerMobile');\n"
			+"   if($$('"+$scriptname+"NewCustomerEmail'))    obj.NewCustomerEmail=$$$('"+$scriptname+"NewCustomerEmail');\n"
                    
            	+"     obj.Supplied=1;\n"
                
		+"     if($$('"+$scriptname+"Poption_0').checked) obj.Poption=$$$('"+$scriptname+"Poption_0');\n"
	       +"     else if($$('"+$scriptname+"Poption_1').checked) obj.Poption=$$$('"+$scriptname+"Poption_1');\n"
	       +"     else obj.Poption=$$$('"+$scriptname+"Poption_2');\n"
               
                        +"   obj.BankAccID=$$$('"+$scriptname+"BankAccID');\n"
			+"   obj.BankPType=$$$('"+$scriptname+"BankPType');\n"
			+"   obj.BankBranch='N/A';\n"
			+"   obj.BankDate='"+ApplicationHelper.currentDate()+"';\n"
			+"   obj.RefNo='N/A';\n"
			+"   obj.BankDepositor='';\n"
			+" if( pU.ps."+$scriptname+".invoiceaddfields>0)"
			+"{"
			+"    $(\"input:not([type='button']),select,textarea\" ,$('#"+$scriptname+"invoiceextrafeilds')).each(function()\n"
			+"   {\n"
			+"      var ele=$(this);obj[ele[0].name]=ele[0].value;\n"
			+"   });        \n"
			+"}"
            
			+"  target.html(pU.loadingHTML);"
			
			+" target.attr('ajaxrunning','1'); "
			+"\tpU.AjaxData(pU.ps."+$scriptname+".submiturl, obj\n"
			+"\t\t  ,function(data)\n"
			+"\t\t  {\n"
                        +"                  target.html(data);"
                        +"                  pU.handleFormResponseCode(4,null,target);"
            			+"                    var reply=target.find('reply');"
            			+"                    var status=reply.attr('status')*1;"
            			+"                    if(status==1)"
            			+"                    {"
                        
			+"                  $$('"+$scriptname+"LastUpdate').value=reply.attr('lastupdate');"
                        +"                        var tid=0;"
			+"                        var uss = reply[0].getElementsByTagName('transactionid');"
			+"                        if(uss.length>0) tid=uss[0].getAttribute('val');"
			+"                            try{"
			+"                                if(tid!='') "
			+"                                {"
            			+"if(tid.substring(0,2)==='OF') pU.ps."+$scriptname+".callprintoffline_visual(tid);"
                        +"                                  else  pU.ps."+$scriptname+".callprint(tid);"
            			+"                                   pU.ps."+$scriptname+".resetform(tid);"
			+"                                }"
			+"                            }catch(exception){ console_log(exception);}" 
			+"                    }"
			+"                   target.attr('ajaxrunning','0');           \n"
			+"\t\t  }\n"
			+"           ,function(errorThrown ) {\n"
			+"     target.attr('ajaxrunning','0');           \n"
			+"  }\n"
			+");\n"
			+"};\n"
			+"  pU.ps."+$scriptname+".invoicecompleted=function(tid){"
			+"};\n"
			+"pU.ps."+$scriptname+".searchitemsavaillabletimeout;"
			+" pU.ps."+$scriptname+".searchitemsavaillable=function(evt,data2)"
                        +"{"
            			+"                            evt = evt || window.event;\n"
            			+"                            var charCode = evt.keyCode || evt.which;\n"
                   
            			+"                            if(charCode==13 && data2!=''){ "
            			+"$$('"+$scriptname+"SearchByName').value='';"
                        +"var item=$('#gallery-div ul.gallery > li').filter(':visible').eq(0);"
                        + " pU.ps."+$scriptname+".addToCart( item );"
            			+" return;"
            			+"}\n"
            
                        +"window.clearTimeout(pU.ps."+$scriptname+".searchitemsavaillabletimeout);\n"
                        +"pU.ps."+$scriptname+".searchitemsavaillabletimeout = window.setTimeout(pU.ps."+$scriptname
        					+".searchitemsavaillable2,'200',data2);\n"
        				+"};"
			+" pU.ps."+$scriptname+".searchitemsavaillable2=function(data)"
			+"{"
			+"   if(data==='') {$('ul#gallery > li').show();return;}\n"
			+"  data=data.toLowerCase();\n"
			+"   $('ul#gallery > li' ).each(function( event ) {\n"			
			+"\t\t\tvar $item = $(this);\n"
			+"var data3=$item.attr('desc').toLowerCase();\n"
			+"\t\t\tif((data===data3 || data3.indexOf(data)>=0)) $item.show();\n"
			+"       else $item.hide();\n"
			+"\t\t});\n"
			+"};\n"
			+" pU.ps."+$scriptname+".searchitemsavaillablecategory=function(data)"
			+"{"
			+"   if(data==='') {$('ul#gallery > li').show();return;}\n"
			+"   $('ul#gallery > li' ).each(function( event ) {\n"			
			+"\t\t\tvar $item = $(this);\n"
			+"var data3=$item.attr('cat_id');\n"
			+"\t\t\tif(data===data3) $item.show();\n"
			+"      else $item.hide();\n"
			+"\t\t});\n"
			+"};"
			+" pU.ps."+$scriptname+".selectsearchstockid=function(ele)"
			+"{\n"
			+"var dat=$(ele).val();"
			+"dat=filterAlphaNumeric(dat);\n"
			+"dat=dat.toUpperCase();"
			+"var item=$('ul.gallery > li.ingallery.R_1_'+dat).eq(0);"
			+"if(item.length==0) "
			+" item=$('ul.gallery > li.ingallery.R_0_'+dat).eq(0);"
			+"if(item.length==0) "
			+" item=$('ul.gallery > li.ingallery.bc_'+dat).eq(0);"
			+"if(item.length>0) "			
			+"{"
                        +"      pU.ps."+$scriptname+".addToCart(item);"
			+"} "
			+"else{"
			+" pU.getXML('#"+$scriptname+"ajaxtempholder'"
        		+",'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype="+__usersession.getCType()
                        +"&SOSWUnits=1&BarcodeStockID='+dat"
        		+",'InvoiceSalesItemsPopVisual.xsl'"
        		+",function(){"
                        +" var item=$('#"+$scriptname+"ajaxtempholder').children('li')"
			+".appendTo('#gallery')"
			+".click(pU.ps."+$scriptname+".itemclick)"
			+".eq(0);\n"
                        +"if(item.length>0) { "			
			+"pU.ps."+$scriptname+".addToCart(item);"
                        +(isinvoice && !__usersession.hasPermission(265)?"item.find( \"input.quantity\" ).attr('readonly','readonly');"
                                                      + "item.find(  \"button.minus\" ).addClass('hide');"
                                                      + "item.find( \"button.add\" ).addClass('hide');":"")
                        +"}"
			+"}); "
			+"} "
			+"ele.value='';\n"
			+"ele.focus();\n"
			+"}\n"
			+"     pU.ps."+$scriptname+".TQty=0;\n"
                        +"     pU.ps."+$scriptname+".Amount=0;\n"
			+"     pU.ps."+$scriptname+".AmountV=0;\n"
                        +"     pU.ps."+$scriptname+".DISC=0;\n"
			+"     pU.ps."+$scriptname+".VAT=0;\n"
                        +"     pU.ps."+$scriptname+".ToPay=0;\n"
			+"     pU.ps."+$scriptname+".Change=0;\n"
			+" pU.ps.calcTotal_Vat=function()\n"
			+"{\n"
			+"pU.ps."+$scriptname+".calcTotal_Vat();\n"
			+"};"
			+" pU.ps."+$scriptname+".calcTotal_Vat=function()\n"
			+"{\n"
                        +"     pU.ps."+$scriptname+".TQty=0;\n"
                        +"      pU.ps."+$scriptname+".Amount=0;\n"
			+"     pU.ps."+$scriptname+".AmountV=0;\n"
                        +"      pU.ps."+$scriptname+".DISC=0;\n"
			+"      pU.ps."+$scriptname+".VAT=0;\n"
                        +"      pU.ps."+$scriptname+".ToPay=0;\n"
			+"\tvar obj= $('#cart_gallery input.quantity')\n"
			+"\tvar len=obj.length;\n"
			+"\tvar i=0;"
            +"var itemspecificdiscount=false;"
			+"\tfor(i=0;i<len;i++)\n"
			+"\t{\n"
                        +"     var obj_=obj.eq(i); "
                        +"     var qty=1*obj_.val();"
                        +"     var price=1*filter(obj_.attr('defaultprice'));");
        
        // Each item gets at most one customer-based price change; SDiscountUsed stops the search
        // at the first that applies. In order: a priceedited item keeps its base price; then a
        // registered customer's RCustomerPrice if AllowRCustomerPrice is 1; then the PSID:value
        // list in the picker's SDiscount span if CustomersCanProdSpecDiscRate is 1; then
        // PriceDiscountPercent if AllowDiscountPriceLevels is 1; last, the item's own quantity
        // tiers if AllowWholeSalePriceSwitching is 1. The first two add their value to the price,
        // and a value containing % counts as that share of the price. The percent level subtracts,
        // so 200 at 10 becomes 180.
        ApplicationHelper.appendHtml(sb," var SDiscountUsed=false;\n"
            
                       + "if(obj_.attr('priceedited')=='1') SDiscountUsed=true;\n"
                        
                            +"  if(!SDiscountUsed){"
                            +"     var RCustomerPrice=obj_.attr('RCustomerPrice');"
                            +"     if($$('"+$scriptname+"customertype1').checked && $$$('"+$scriptname+"CustomerID')>0 "
                            + "&& UserPreferences['AllowRCustomerPrice']=='1' && RCustomerPrice!=''){\n"
                            +"      var newprice=price;\n        "
                            +" newprice=todecimal(price+   (RCustomerPrice.indexOf('%')>-1?price*(filter2(RCustomerPrice)/100):filter2(RCustomerPrice))  ,"+__usersession.decimalPlaces+");\n"
                            +"   price=newprice;"
                            +"SDiscountUsed=true; "
                            + " }"
                            + " }"
                        +"  if(!SDiscountUsed)"
                            + "{"
                        	+" var SDiscount='';\n"
                            + "if($$('"+$scriptname+"customertype1').checked && $$$('"+$scriptname+"CustomerID')>0) SDiscount=$('#"+$scriptname+"customerinfolabel span.SDiscount').attr('val')+'';\n"
            			+" if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "
            			+"{"
                        +"       var PSID=obj_.attr('PSID') ;"
            			+"       var spti1=SDiscount.split(',');\n"
                        +"       var $len=spti1.length;\n"
    			+"       var $i;\n"
    			+"      for($i=0;$i<$len;$i++)\n"
    			+"      {\n"
    			+"var data_=spti1[$i].split(':');\n"
    			+"if( data_[0]==PSID) "
    			+"{"
                        +"SDiscountUsed=true; "
                        +"  price=todecimal( price+    (data_[1].indexOf('%')>-1?price*(filter2(data_[1])/100):filter2(data_[1]))  ,"+__usersession.decimalPlaces+");\n"
                        + " break;"
                        + "}\n"
    			+"       }\n"
        		        +"}"
                        + " }"
                        
                            +"  if(!SDiscountUsed)"
                            + "{"
                        +"     var PriceDiscountPercent=0;"
                            
			+"     if($$('"+$scriptname+"customertype1').checked && $$$('"+$scriptname+"CustomerID')>0) PriceDiscountPercent=$('#"+$scriptname+"customerinfolabel span.PriceDiscountPercent').attr('val')*1;\n"
			+"     if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0){\n"
			+"     var newprice=todecimal( price-price*(PriceDiscountPercent/100) ,"+__usersession.decimalPlaces+");\n"
			+"   price=newprice;"
                        +"SDiscountUsed=true; "
                        + " }"                        
                        + " }"
                       

                            +"  if(!SDiscountUsed)"
                            + "{"
			+"     var SDiscount=obj_.attr('SDiscount');"
			+"     if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && SDiscount!=''){\n"
                        +"      var newprice=price;\n        "
                        +"    var spti1=SDiscount.split(',');\n"
                        +"     var $len=spti1.length;\n"
    			+"    var $i;\n"
    			+"      for($i=0;$i<$len;$i++)\n"
    			+" {\n"
                             +"     var data_=spti1[$i].split(':');\n"
                            +"     if( qty>= 1*data_[0]) newprice=todecimal(price-   (data_[1].indexOf('%')>-1?price*(filter(data_[1])/100):filter(data_[1]))  ,"+__usersession.decimalPlaces+");\n"
	        	    +" }\n"
                        			
			+"   price=newprice;"
			+" }"
            +" }");

        // The adjusted price is divided by the rate from getToGCRate and rounded to 2 places. It
        // is stored as priceA before any item discount, so the post and the print carry the
        // undiscounted unit price. Permission 42 is evaluated on the server and written into these
        // conditions as true or false, so a permission change takes effect only after a new
        // render.
        ApplicationHelper.appendHtml(sb,"  price=todecimal(price/getToGCRate('"+$scriptname+"'),2);\n"
			+"  obj_.attr('priceA',price);\n"
            
            +" var PDiscount='0';"
			+"if(pU.ps."+$scriptname+".isinvoice"
                + " && UserPreferences['SpecialDiscountAllowed']=='1' && UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+__usersession.hasPermission(42)+")"
        	+"{\n"
        	+"       var $i; \n"
        	+"        var curdate=pU.gettoday_int(); \n"         
        	+"       var curtime=pU.gettime_int(); \n"         	
        	+"      for($i=0;$i<pU.ps.specialdiscounts_items.length;$i++) \n"
        	+"      { \n"
        	+"          var objD=pU.ps.specialdiscounts_items[$i]; \n"
        	+"          if( \n"
        	+"                  (objD.Currency==-1 || objD.Currency==$$$('"+$scriptname+"CurrencyID')*1 )"
        	+"               && (objD.StartDate==0 || objD.StartDate<=curdate)"
        	+"               && (objD.StopDate==0  || objD.StopDate>=curdate)"
        	+"               && (objD.StartTime==0 || objD.StartTime<=curtime)"
        	+"               && (objD.StopTime==0  || objD.StopTime>=curtime)"
        	+"               && (objD.MinimumQty<=qty)"
        	+"               && (objD.ItemType==-1 || objD.ItemType==obj_.attr('stype'))"
        	+"               && (objD.ItemIDS=='' || objD.ItemIDS==',,' || objD.ItemIDS.indexOf(obj_.attr('PSID')+',')>0 || objD.ItemIDS.indexOf('c'+obj_.attr('cid')+',')>0)"
        	+"               ) \n"
        	+"               {   \n"
			+"                    PDiscount=objD.Discount; \n"
            +"                     itemspecificdiscount=true;"
        	+"                    break;    \n"
        	+"               } \n"
        	+"      } \n"
        	+"}\n"
            
            +" var disc_temp=0;"
            + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+__usersession.hasPermission(42)+"){\n"
            
                + " if(PDiscount.indexOf('%')>0) disc_temp=todecimal( (filter(PDiscount)/100) * price ,"+__usersession.decimalPlaces+");"
                + " else disc_temp=todecimal(filter(PDiscount),"+__usersession.decimalPlaces+");"
            + "}"
            + "if(disc_temp>price) {disc_temp=0;PDiscount='0';}"
            +"price=price-disc_temp;"

			+"  obj_.attr('itemdisc',disc_temp);\n"
			+"  obj_.attr('price',price);\n"
			+"      pU.ps."+$scriptname+".TQty+=qty;"
			+"\t\tpU.ps."+$scriptname+".Amount+=(qty*price);\n"
			+"\tif(1*filter(obj_.attr('taxable'))==1)\t"
            
            
			+"             pU.ps."+$scriptname+".AmountV+=(qty*price);\n"
			+"\t}\n"
            
            + "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && "+__usersession.hasPermission(42)+")"
        	+"{\n"
            + "if(itemspecificdiscount)"
            + "{"
            +"$$('"+$scriptname+"DiscountPercent').value=''; \n"
            +"$$('"+$scriptname+"Discount').value=''; \n"
            + "$('#"+$scriptname+"DiscountControlDiv').addClass('hide');"
            + "}"
            + "else{"
            + "$('#"+$scriptname+"DiscountControlDiv').removeClass('hide');"
            +"}"
              + "if(!itemspecificdiscount)"
            + "{"
            + "if(UserPreferences['DirectDiscountEntryAllowed']=='0')"
            + "{"
            +"$$('"+$scriptname+"DiscountPercent').value=''; \n"
            +"$$('"+$scriptname+"Discount').value=''; \n"
            +"}"
			+"var autodiscountgotten=false;"
			+"if(!autodiscountgotten && pU.ps."+$scriptname+".isinvoice && UserPreferences['SpecialDiscountAllowed']=='1')"
			+"{\n"
        	+"       var $i; \n"
        	+"        var curdate=pU.gettoday_int(); \n"         
        	+"       var curtime=pU.gettime_int(); \n"         	
        	+"      for($i=0;$i<pU.ps.specialdiscounts.length;$i++) \n"
        	+"      { \n"
        	+"          var obj=pU.ps.specialdiscounts[$i]; \n"
        	+"          if( \n"
        	+"                  (obj.Currency==-1 || obj.Currency==$$$('"+$scriptname+"CurrencyID')*1 )"
        	+"               && (obj.StartDate==0 || obj.StartDate<=curdate)"
        	+"               && (obj.StopDate==0  || obj.StopDate>=curdate)"
        	+"               && (obj.StartTime==0 || obj.StartTime<=curtime)"
        	+"               && (obj.StopTime==0  || obj.StopTime>=curtime)"
        	+"               && (obj.MinimumAmount<=pU.ps."+$scriptname+".Amount)"
        	+"               ) \n"
        	+"               {   \n"
			+"if(obj.Discount.indexOf('%')>0) $$('"+$scriptname+"DiscountPercent').value=filter(obj.Discount); \n"
			+"else  $$('"+$scriptname+"Discount').value=filter(obj.Discount); \n"
                        +"                    autodiscountgotten=true;\n"
        	+"                    break;    \n"
        	+"               } \n"
        	+"      } \n"
        	+"}\n"
                + "if(!autodiscountgotten && pU.ps."+$scriptname+".isinvoice &&  UserPreferences['PointAccuSystem']=='1' && $$('"+$scriptname+"PointValueUsed').checked  && $$('"+$scriptname+"customertype1').checked &&  $$$('"+$scriptname+"CustomerID')>0)"
                + "{"
			+"var PointValue=$('#"+$scriptname+"customerinfolabel span.PointValue').attr('val')*1;\n"			
			+"if(PointValue>=UserPreferences['MinimumPointValueRequired'])\n"
			+" {\n"
			+"PointValue=todecimal(PointValue/getToGCRate('"+$scriptname+"'),2);\n"
			+" if(PointValue>0)\n"
			+" {\n"
                        +"    if($$$('"+$scriptname+"Discount')=='') $$('"+$scriptname+"Discount').value=PointValue;\n"
                        +" autodiscountgotten=true;\n"
			+" }\n"
			+" }\n"
                        + "}"
                + "}"
			+" var discountpercent=$$$('"+$scriptname+"DiscountPercent');\n"
			+" if(discountpercent!=''){$$('"+$scriptname+"Discount').value=todecimal((discountpercent*1/100)*pU.ps."+$scriptname+".Amount ,"+__usersession.decimalPlaces+");}\n"
			+"pU.ps."+$scriptname+".DISC= filter($$('"+$scriptname+"Discount').value);\n"
			+" if(pU.ps."+$scriptname+".DISC>pU.ps."+$scriptname+".Amount) {pU.ps."+$scriptname+".DISC=0;$$('"+$scriptname+"Discount').value='';}\n"
			+"}\n"
			+"pU.ps."+$scriptname+".AmountV=pU.ps."+$scriptname+".AmountV-pU.ps."+$scriptname+".DISC;"
            +"if(pU.ps."+$scriptname+".AmountV<0) pU.ps."+$scriptname+".AmountV=0;"
			+" pU.ps."+$scriptname+".VAT=todecimal( (pU.ps."+$scriptname+".VatRate/100)*pU.ps."+$scriptname+".AmountV ,2);"

			+"  if(pU.ps."+$scriptname+".VatInclusive==1) \n"
			+"  {\n"
			+" pU.ps."+$scriptname+".ToPay=pU.ps."+$scriptname+".Amount-pU.ps."+$scriptname+".DISC;\n"
			+"  }\n"
			+"  else\n"
			+"  {\n"
			+"\tpU.ps."+$scriptname+".ToPay= pU.ps."+$scriptname+".Amount+ pU.ps."+$scriptname+".VAT- pU.ps."+$scriptname+".DISC ;\n"
			+"  }\n"
            +"   \n"
			+"pU.ps."+$scriptname+".ToPay=todecimal(pU.ps."+$scriptname+".ToPay,2);\n"
			+"  $('#"+$scriptname+"carttqty').text(format(pU.ps."+$scriptname+".TQty));\n"
			+"  $('#"+$scriptname+"GTotal').text(format(pU.ps."+$scriptname+".Amount));\n"
			+"  $('#"+$scriptname+"VAT').text(format(pU.ps."+$scriptname+".VAT));\n"
            +" var topayformated=format(pU.ps."+$scriptname+".ToPay);"
			+"  $('#"+$scriptname+"topay').text(topayformated);\n"
                        
            +"       if((($$('"+$scriptname+"customertype0') && $$('"+$scriptname+"customertype0').checked) "
                + "|| UserPreferences['RegCustomerPaysComplete']=='1') && $$('"+$scriptname+"Paid'))"
            +"{ "
            +"     $$('"+$scriptname+"Paid').value=pU.ps."+$scriptname+".ToPay;"
            + "             if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0') $$('"+$scriptname+"Paid').value='0'; "
            +"}"
                        
            +" pU.ps."+$scriptname+".calcchange();"
			+(isinvoice && !__usersession.hasPermission(265)?"if(len>0)pU.disallow_RU(); else pU.allow_RU();":"")
			+" if(window.dpole  ) "
			+"{\n"
            + "if(pU.ps."+$scriptname+".ToPay>0) window.dpole.showCustomerDisplayData2('To Pay:',getcomboattr($$('"+$scriptname+"CurrencyID'),'valuename')+topayformated);\n"
			+"}\n"
			+"   pU.ps."+$scriptname+".focusneeder();\n"
            +"      $('#"+$scriptname+"responsetarget').empty();"
                        +"};\n"
			+"pU.ps."+$scriptname+".calcchange=function()\n"
			+"{\n"
            +(__usersession.getIntPreference("TreatOverPaymentAsChange")==1? ""
                    +"if($$('"+$scriptname+"changespan'));"
                    +"else return;"
			+"pU.ps."+$scriptname+".Change= 1*filter($$$('"+$scriptname+"Paid')) - pU.ps."+$scriptname+".ToPay;"
			+"\tif ($$('"+$scriptname+"customertype1').checked && $$('"+$scriptname+"Poption_0').checked && pU.ps."+$scriptname+".Change>0) {"
			+"$('#"+$scriptname+"changediv').show();"
                        +" $('#"+$scriptname+"changespan').text(format(pU.ps."+$scriptname+".Change));\n"
			+"}\n"
			+"else{"
			+"$('#"+$scriptname+"changediv').hide();"
                        +" $('#"+$scriptname+"changespan').text('');\n"
			+"pU.ps."+$scriptname+".Change=0;"
			+"}":"") 
			+"};\n"
    
			+" pU.ps."+$scriptname+".resetform_customerchange=function(caller)\n"
			+"{\n"
            +"if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' || UserPreferences['AllowDiscountPriceLevels']=='1') pU.ps."+$scriptname+".resetform(0);\n"
            +"else pU.ps."+$scriptname+".calcTotal_Vat();\n"
            +"switch(caller){\n"
        	+"case 0:\n"
        	+"$$('"+$scriptname+"Paid').value=pU.ps."+$scriptname+".ToPay;"
        	+"$('#"+$scriptname+"Paid').attr('readonly','readonly');"
        	+" break;\n"
        	+"case 1:\n"
        	+"if(UserPreferences['RegCustomerPaysComplete']=='0') $$('"+$scriptname+"Paid').value=0; "
            +"if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='1') $('#"+$scriptname+"Paid').removeAttr('readonly'); "
        	+"else $('#"+$scriptname+"Paid').attr('readonly','readonly');   "
        	+"break;\n"
            +"}\n"
            +"};\n"
             
			+" pU.ps."+$scriptname+".resetform=function(InvoiceID)\n"
			+"{\n"
                        +(isinvoice && !__usersession.hasPermission(265)? "pU.allow_RU();":"")
			+"$('li','#cart_gallery').remove();\n"
                        + (__usersession.hasPermission(266)?"$(\"li input.quantity[max='']\").parent().parent().remove();\n":"")
			+"  $('#"+$scriptname+"carttqty').text('0');\n"
			+"  pU.ps."+$scriptname+".TQty=0;\n"
			+"  $('#"+$scriptname+"GTotal').text('0');\n"
			+"  $('#"+$scriptname+"VAT').text('0');\n"
			+"  $('#"+$scriptname+"DISC').text('0');\n"
                        +"  $('#"+$scriptname+"topay').text('0');\n"
			+"      $$('"+$scriptname+"Paid').value=\"0\";\n"
			+"      $$('"+$scriptname+"Discount').value=\"\";\n"
			+"      $$('"+$scriptname+"DiscountPercent').value=\"\";\n"
            + "   if($$('"+$scriptname+"NewCustomerName'))    $$('"+$scriptname+"NewCustomerName').value=UserPreferences['DefaultWalkinCustomerName'];\n"
			+ "   if($$('"+$scriptname+"NewCustomerAddress'))  $$('"+$scriptname+"NewCustomerAddress').value='';\n"
			+ "   if($$('"+$scriptname+"NewCustomerMobile'))   $$('"+$scriptname+"NewCustomerMobile').value='';\n"
			+ "   if($$('"+$scriptname+"NewCustomerEmail'))   $$('"+$scriptname+"NewCustomerEmail').value='';\n"
            + " if(UserPreferences['DefaultPaymentMethod']=='0')"
            + "{"
                + "$$('"+$scriptname+"Poption_0').checked=true;\n"
                + "toggleHide('"+$scriptname+"BankInfo','');toggleHide('"+$scriptname+"SplitPayment','');"
            + "}\n"
            + "else{"
            + "$$('"+$scriptname+"Poption_1').checked=true;\n"
            + "toggleShow('"+$scriptname+"BankInfo','');toggleHide('"+$scriptname+"SplitPayment','');"
            +"}\n"
                + " pU.ps."+$scriptname+".calcchange();"
                + "if(pU.ps."+$scriptname+".isinvoice==true) "
                + "{"
            + " }\n"
            + " if(window.dpole)"
            + "{"
            + "if(InvoiceID>0) {"
            + " window.dpole.showCustomerDisplayThankyouMessage(); "
            + " setTimeout( function () {window.dpole.showCustomerDisplayWelcomeMessage();}, 5000 );"
            + "}\n"
            + "else window.dpole.showCustomerDisplayWelcomeMessage();\n"
            + "}\n"
            + "   pU.ps."+$scriptname+".focusneeder();\n"
			+"};\n"
            + " pU.ps."+$scriptname+".callprintoffline_visual=function(nid)\n"
            + "{\n"
            + "var pc={};\n"
			+"pc.tid=nid;\n"
			+"pc.datetime=pU.getcurrenttimeformarted();\n"
            +"pc.customerid=$$$('"+$scriptname+"CustomerID');\n"
            +"if($$('"+$scriptname+"customertype1') && $$('"+$scriptname+"customertype1').checked)\n"
            +"{\n"
            +"var cnm=$('#"+$scriptname+"CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"
            +"pc.customername=cnm[0].trim();\n"
            +"pc.companyname=cnm[1].trim();\n"
            +"pc.mobile=cnm[2];\n"
            +" }\n"
            +"else\n"
            +"{\n"
			+"pc.customername=$$$('"+$scriptname+"NewCustomerName');\n"
            +"pc.companyname='';\n"
			+"pc.mobile=$$$('"+$scriptname+"NewCustomerMobile');\n"
            +"}\n"
			+"pc.total=format(pU.ps."+$scriptname+".Amount);\n"
			+"pc.vat=format(pU.ps."+$scriptname+".VAT);\n"
			+"pc.topay=format(pU.ps."+$scriptname+".ToPay);\n"
            + (isinvoice?"pc.paid=format(filter($$$('"+$scriptname+"Paid')));\n":"pc.paid='';\n")
			+"pc.change=format(pU.ps."+$scriptname+".Change);\n"
			+"pc.discount=format(pU.ps."+$scriptname+".DISC);\n"
            +"pc.amountinwords=pU.numberword.toword(pU.ps."+$scriptname+".ToPay)+' '+getcomboattr($$('"+$scriptname+"CurrencyID'),'valueword');\n"
            +"pc.currency=getcomboattr($$('"+$scriptname+"CurrencyID'),'valuesymbol');\n"
			+"pc.items=[];"
            +"\tvar items=  $('#cart_gallery input.quantity');\n"
			+"\tvar len=items.length;\n"
            +"\tvar i=1;\n"
            +"\tvar sn=0;\n"
			+"\tfor(i=0;i<len;i++)"
			+"\t{\n"
                        +"     var obj_=items.eq(i); "
                        +" sn++;"
            +"              var itemsdata={"
                        +"'sn':sn"
                        +",'type':obj_.attr('stype')"
			+",'desc':obj_.attr('desc')"
                        +",'qty':1*obj_.val()"
                        +",'uom':obj_.attr('uom')"			
                        +",'priceA':format(filter(obj_.attr('priceA')))"
			+",'itemdiscount':format(filter(obj_.attr('itemdisc')))"
    		+",'itemdiscountper':todecimal((filter(obj_.attr('itemdisc'))/filter(obj_.attr('priceA')))*100,"+__usersession.decimalPlaces+")"
                        +",'price':format(filter(obj_.attr('price')))"
                        +",'amount':format(obj_.val()*filter(obj_.attr('price')))"
    			+",'fulldesc':obj_.attr('fulldesc')"
			+"};\n"
			+"pc.items.push(itemsdata);"
			+"\t}\n"
    +(isinvoice? " pU.loadPrintPopManual(nid+'_printframe','Print "+__usersession.getInvoiceLabel()+"','/Sales_InvoicePrinterTemplate.jsp',pc);\n"
        :" pU.loadPrintPopManual(nid+'_printframe','Print "+__usersession.getProformaLabel()+"','/Sales_PInvoicePrinterTemplate.jsp',pc);\n")
		+"}\n"
			+"\t\t\t\t  </script> \n");
       
     // Without the AllowAddNotesToInvoiceItems preference, a style rule hides the add_notes inputs
     // in the cart container. writeInvoice still sends each item's addnotes attribute.
     if(__usersession.getIntPreference("AllowAddNotesToInvoiceItems")==0 )
     { 
         ApplicationHelper.appendHtml(sb,"<style> #cart-container input.add_notes{display:none;}</style>");
     } 
  }
  

  /**
   * Replaces the five characters with special meaning in HTML text and attributes by entities, so
   * a"b becomes a&quot;b and an apostrophe becomes &#39;. Other characters pass through unchanged,
   * and null is returned as null.
   */
  private static String escapeHtml(String s) {
    if (s == null) return null;
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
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

  private static String jsString(String s) {
    if (s == null) return "null";
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == '\u2028' || c == '\u2029') {
        out.append(String.format("\\u%04x", (int) c));
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Chooses between a bare JavaScript number and a quoted string. Only an optional minus, digits
   * and an optional dot-plus-digits fraction pass unquoted, so 12 and -3.5 stay bare, while 1e3,
   * +5 and .5 are quoted through jsString. Null becomes the bare word null.
   */
  private static String jsValue(String s) {
    if (s == null) return "null";
    if (s.matches("-?\\d+(\\.\\d+)?")) return s;
    return "'" + jsString(s) + "'";
  }

  /**
   * Returns a fixed description string. The annotation shows that InvoiceWriteBase or one of its
   * supertypes declares this method.
   */
  @Override
  public String getServletInfo() {
    return "Sales_InvoiceWriteVisualBase";
  }

}
