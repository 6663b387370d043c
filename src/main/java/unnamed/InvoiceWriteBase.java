/*
 * Builds the HTML and inline JavaScript of a sales invoice or quotation entry form, plus
 * server-side helpers that post receipts, loyalty points and referral commissions. Every render
 * method appends to one StringBuilder and prefixes element ids and the client object pU.ps.{scope}
 * with scope, so several forms can share a page; isInvoice picks the invoice or the quotation
 * flavour. renderForm lays out the sections, while renderScript and renderCartScript emit the
 * client functions those sections call by name, so ids and cell positions written in one method
 * must match selectors written in another. The posting helpers write through the given
 * DbConnection and signal bad input by throwing ValidationException.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Base servlet with shared render and posting steps; every protected method takes the request,
 * output buffer, session and database as arguments and keeps nothing between calls apart from the
 * two public event fields.
 */
public class InvoiceWriteBase extends ApplicationServlet {

	/**
	 * eventAttr is the inline handler attribute written on every cart input and eventName the
	 * jQuery method the script calls to fire that same event, e.g. qtyedito.change() after a scan
	 * merges quantities; the two must name the same event or scripted quantity changes would never
	 * reach editQtyPrice. They are public instance fields, so a subclass or caller can switch both
	 * per instance.
	 */
	public String eventAttr = "onchange", eventName = "change";

	/**
	 * Emits the first script block: the VAT settings, the submit URL, two print callbacks and an
	 * offline print builder. callprint runs invoicecompleted before opening the printer page,
	 * while callprint2 only opens it. The block ends by setting pU.ps.{scope}.isinvoice, which
	 * confirmmessage, editQtyPrice, calcTotal_Vat and invoicecompleted read at run time, so this
	 * block has to be on the page before any of those functions is called.
	 */
	protected void renderScript(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		ApplicationHelper.appendHtml(out, "<script type=\"text/javascript\">");

		// VatRate and VatInclusive start from the session here and are set back to the same values
		// by resetform; the VAT inputs in renderTotals overwrite them as the user edits, and
		// calcTotal_Vat reads them on every recalculation. Both are concatenated as bare
		// JavaScript literals, not quoted strings.
		ApplicationHelper.appendHtml(out, "pU.ps." + scope + ".VatRate=   " + session.vatRate + " ;\n" + "pU.ps." + scope + ".VatInclusive=   " + session.vatInclusive + " ;\n");
		if (isInvoice) {
			// Invoice print handlers: callprint2 opens the printer page with rto=1 and callprint
			// with _pp=1. The popup title joins the translated word Print with the client-side
			// InvoiceLabel preference and the id, so with that preference set to Invoice and id 42
			// the title reads Print Invoice:42.
			ApplicationHelper.appendHtml(out, "pU.ps." + scope + ".submiturl=\"Sales_InvoiceWrite.jsp\";\t\t\n" + " pU.ps." + scope + ".callprint2=function(InvoiceID)\n"
					+ "{\n" + "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?rto=1&ID=\"+InvoiceID,\"" + ApplicationHelper.translate(session, "Print")
					+ " \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n" + "}\n" + "pU.ps." + scope + ".callprint=function(InvoiceID)\n" + "{\n"
					+ "  pU.ps." + scope + ".invoicecompleted(InvoiceID);\n"
					+ "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+InvoiceID,\"" + ApplicationHelper.translate(session, "Print")
					+ " \"+UserPreferences['InvoiceLabel']+\":\"+InvoiceID);\n" + "}\n");
		} else {
			// The quotation handlers differ in three ways: the form posts to the quotation writer,
			// both printer URLs carry type=p, and the title uses the QuotationLabel preference;
			// here both callbacks send _pp=1 and only callprint also runs invoicecompleted.
			ApplicationHelper.appendHtml(out, "pU.ps." + scope + ".submiturl=\"Sales_PInvoiceWrite.jsp\";\n" + "pU.ps." + scope + ".callprint=function(PInvoiceID)\n" + "{\n"
					+ "  pU.ps." + scope + ".invoicecompleted(PInvoiceID);\n"
					+ "\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+PInvoiceID+\"&type=p\",\"" + ApplicationHelper.translate(session, "Print")
					+ " \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n" + "}\n" + "pU.ps." + scope + ".callprint2=function(PInvoiceID)\n" + "{\n"
					+ "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&ID=\"+PInvoiceID+\"&type=p\",\"" + ApplicationHelper.translate(session, "Print")
					+ " \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n" + "}\n");
		}

		// callprintoffline assembles the print data in the browser from the form fields. For a
		// registered customer it splits the picker's visible text on colons into name, company and
		// mobile, so text of the form name:company:mobile fills all three; walk-ins use the
		// NewCustomer inputs. Rows whose stock-id cell at index 10 is empty are skipped, and a
		// percent item discount such as 10% on a unit price of 50 becomes 5, rounded to
		// session.decimalPlaces. Quotations print blank paid and change values, and the template
		// page also depends on isInvoice.
		ApplicationHelper.appendHtml(out, " pU.ps." + scope + ".callprintoffline=function(nid)\n" + "{\n" + "var pc={};\n" + "pc.tid=nid;\n" + "pc.datetime=pU.getcurrenttimeformarted();\n"
				+ "pc.customerid=$$$('" + scope + "CustomerID');\n" + "if($$('" + scope + "customertype1') && $$('" + scope + "customertype1').checked)\n" + "{\n"
				+ "var cnm=$('#" + scope + "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).parent().text().split(':');\n"
				+ "pc.customername=cnm[0].trim();\n" + "pc.companyname=cnm[1].trim();\n" + "pc.mobile=cnm[2];\n" + " }\n" + "else\n" + "{\n" + "pc.customername=$$$('"
				+ scope + "NewCustomerName');\n" + "pc.companyname='';\n" + "pc.mobile=$$$('" + scope + "NewCustomerMobile');\n" + "}\n" + "pc.total=format(filter($$$('"
				+ scope + "Total')));\n" + "pc.vat=format(filter($$$('" + scope + "Vat')));\n" + "pc.topay=format(filter($$$('" + scope + "ToPay')));\n"
				+ (isInvoice ? ("pc.paid=format(filter($$$('" + scope + "Paid')));\n" + "pc.change=format(filter($$$('" + scope + "Change')));\n") : "pc.paid='';\n"
						+ "pc.change='';\n")
				+ "pc.discount=format(filter($$$('" + scope + "Discount')));\n" + "pc.amountinwords=pU.numberword.toword(filter($$$('" + scope + "ToPay')))+' '+getcomboattr($$('"
				+ scope + "CurrencyID'),'valueword');\n" + "pc.currency=getcomboattr($$('" + scope + "CurrencyID'),'valuesymbol');\n" + "pc.items=[];"
				+ "\tvar items=  $(\"#" + scope + "SalesItems\").find(\"tr\")\n" + "\tvar len=items.length;\n" + "\tvar i=1;\n" + "\tvar sn=0;\n"
				+ "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" + "\t{\n" + "\t\tvar sitem=items.eq(i).children();\n"
				+ "               if(sitem[10].innerHTML=='') continue;\n" + " var UnitPriceA=filter(sitem.eq(5).children().eq(0).val());"
				+ " var PDiscount=sitem.eq(6).children().eq(0).val();" + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ,"
				+ session.decimalPlaces + ");" + " else PDiscount=todecimal(filter(PDiscount)," + session.decimalPlaces + ");"
				+ "var uom=getspan_or_combotext($(sitem[4]).children().eq(1));"
				+ " sn++;" + "              var itemsdata={" + "'sn':sn" + ",'type':sitem.eq(12)[0].innerHTML"
				+ ",'desc':sitem.eq(1).children().eq(1)[0].innerHTML +' '+$(sitem[2]).children().eq(0).val()" + ",'qty':$(sitem[4]).children().eq(0).val()"
				+ ",'uom':uom" + ",'priceA':format(UnitPriceA)" + ",'itemdiscount':format(PDiscount)"
				+ ",'itemdiscountper':todecimal((PDiscount/UnitPriceA)*100," + session.decimalPlaces + ")" + ",'price':format(filter(sitem[7].innerHTML))"
				+ ",'amount':format(filter(sitem[8].innerHTML))" + ",'fulldesc':sitem.eq(19)[0].innerHTML" + "};\n" + "pc.items.push(itemsdata);"
				+ "\t}\n"
				+ (isInvoice ? (" pU.loadPrintPopManual(nid+'_printframe','Print " + session.getInvoiceLabel() + "','/Sales_InvoicePrinterTemplate.jsp',pc);\n") : ((" pU.loadPrintPopManual(nid+'_printframe','Print "
						+ session.getQuotationLabel() + "','/Sales_PInvoicePrinterTemplate.jsp',pc);\n")))
				+ "}\n" + "function getspan_or_combotext(ele)\n" + "{\n" + "    if(ele.children('select').length>0)\n" + "    {\n"
				+ "        return getcombolabel(ele.children('select').eq(0)[0]);\n" + "    }\n" + "    else return ele.text();\n" + "}");

		// Closes the block with the isinvoice flag. When session.useLabScript is set, an extra
		// async script is appended whose URL carries labSuffix and the value of
		// ApplicationHelper.getCacheKey, so a new key gives the script a new URL.
		ApplicationHelper.appendHtml(out, "pU.ps." + scope + ".isinvoice=" + isInvoice + ";" + "</script>"
				+ (session.useLabScript ? ("<script async  src=\"res/js/lab.js" + session.labSuffix + "&_j=" + ApplicationHelper.getCacheKey() + "\"></script>") : ""));
	}

	/**
	 * Writes the customer section: either a Walk-In/Registered radio pair with walk-in fields, or
	 * a hidden registered choice, followed by the registered customer picker. The CustomerID
	 * request parameter preselects a registered customer, and CustomerID=0 together with
	 * CustomerIDA prefills the walk-in fields from customers1. The ids customertype0 and
	 * customertype1 are read by Validate, confirmmessage, calcchange, editQtyPrice and the reset
	 * helpers, which is why the branch without walk-ins still writes a hidden, checked
	 * customertype1.
	 */
	protected void renderCustomer(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		// -1 means no CustomerID was sent; 0 is the only value that allows the walk-in lookup
		// below, and a positive value is a registered customer to preselect.
		int defaultCustomerId = -1;
		if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "CustomerID"))) {
			defaultCustomerId = ApplicationHelper.getRequestInt(request, "CustomerID");
		}

		// The walk-in name defaults to the DefaultWalkinCustomerName setting and the other walk-in
		// fields start empty; resetform later restores the name from the matching client
		// preference.
		String walkinName = session.getSettingString("DefaultWalkinCustomerName");
		String walkinMobile = "";
		String walkinAddress = "";
		String walkinEmail = "";

		int walkInId = -1;
		// Both conditions are needed: CustomerID=0 with CustomerIDA=17 reads row 17 of customers1,
		// while CustomerID=5 ignores CustomerIDA entirely and leaves walkInId at -1.
		if (defaultCustomerId == 0 && ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "CustomerIDA"))) {
			walkInId = ApplicationHelper.getRequestInt(request, "CustomerIDA");
		}

		if (walkInId > 0) {
			QueryResult rs = db.query("select * from `customers1`   where  `ID`='" + walkInId + "'");
			// If no row matches, the defaults set above stay; the result is closed in either case.
			if (rs.next()) {
				walkinName = rs.getString("Name");
				walkinMobile = rs.getString("Mobile");
				walkinAddress = rs.getString("Address");
				walkinEmail = rs.getString("Email");
			}
			rs.close();

		}

		// With walk-ins enabled, the Walk-In radio comes first and is the checked one when
		// registered customers are not the default and none was preselected; otherwise Registered
		// comes first and is checked. Only the plain checked attribute selects a radio; checked1
		// is not a standard attribute, so browsers take no account of it.
		if (session.getSettingInt("UseWalkinCustomer") == 1) {
			if (session.getSettingInt("UseDefaultRegisteredCustomer") == 0 && defaultCustomerId <= 0) {
				ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "Type"),
						"<span ><input rbig=\"1\" type=\"radio\" id=\"" + scope + "customertype0\" checked name=\"customertype\" value=\"0\" onchange=\"pU.ps."
								+ scope + ".resetform_customerchange(0);\"/>" + ApplicationHelper.translate(session, "Walk-In") + "</span>"
								+ " &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\"" + scope
								+ "customertype1\" name=\"customertype\" checked1 value=\"1\" onchange=\" pU.ps." + scope
								+ ".resetform_customerchange(1);\"/>" + ApplicationHelper.translate(session, "Registered") + "</span>");
			} else {
				ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, session.getCustomerLabel()) + " " + ApplicationHelper.translate(session, "Type"),
						"<span ><input rbig=\"1\" type=\"radio\" id=\"" + scope
								+ "customertype1\" name=\"customertype\" checked value=\"1\" onchange=\" pU.ps." + scope
								+ ".resetform_customerchange(1);\"/>" + ApplicationHelper.translate(session, "Registered") + "</span>"
								+ " &nbsp;&nbsp;&nbsp;&nbsp; <span ><input rbig=\"1\" type=\"radio\" id=\"" + scope
								+ "customertype0\" checked1 name=\"customertype\" value=\"0\" onchange=\"pU.ps." + scope
								+ ".resetform_customerchange(0);\"/>" + ApplicationHelper.translate(session, "Walk-In") + "</span> ");
			}
		} else {
			// Without the walk-in feature, a hidden checked customertype1 and an empty hidden
			// NewCustomerName keep the client checks working, so Validate always treats the buyer
			// as registered and demands a CustomerID.
			ApplicationHelper.appendHtml(out, "<input style='display:none' id=\"" + scope + "customertype1\"  rbig=\"1\" type=\"radio\" checked name=\"customertype\" value=\"1\"/>"
					+ "<input type=\"hidden\" id=\"" + scope + "NewCustomerName\" name=\"NewCustomerName\" value=\"\" />");
		}

		if (session.getSettingInt("UseWalkinCustomer") == 1) {
			// The walk-in block is hidden when registered customers are the default or one was
			// preselected, which matches the case where the Registered radio starts checked;
			// resetform_customerchange_hider toggles this div and customerinfolabel later.
			ApplicationHelper.appendHtml(out, "<div  id=\"" + scope + "NewCustomer\" style=\""
					+ ((session.getSettingInt("UseDefaultRegisteredCustomer") == 1 || defaultCustomerId > 0) ? "display:none;" : "") + "\" >");
			ApplicationHelper.appendTextField(out, session, "NewCustomerName", walkinName, ApplicationHelper.translate(session, "Name"), scope + "NewCustomerName", 50);
			ApplicationHelper.appendTextField(out, session, "NewCustomerAddress", walkinAddress, ApplicationHelper.translate(session, "Address"), scope + "NewCustomerAddress", 250);
			ApplicationHelper.appendMobileField(out, session, "NewCustomerMobile", walkinMobile, ApplicationHelper.translate(session, "Mobile Number"), scope + "NewCustomerMobile", false);
			ApplicationHelper.appendEmailField(out, session, "NewCustomerEmail", walkinEmail, ApplicationHelper.translate(session, "Email"), scope + "NewCustomerEmail", false);
			ApplicationHelper.appendHtml(out, "</div>");
		}

		// The registered picker is hidden only when walk-ins are enabled, registered is not the
		// default and no customer was preselected, the opposite of the walk-in block above;
		// without the walk-in feature it is always visible.
		ApplicationHelper.appendHtml(out, "<div  id=\"" + scope + "customerinfolabel\" " + "style=\""
				+ ((session.getSettingInt("UseWalkinCustomer") == 1 && session.getSettingInt("UseDefaultRegisteredCustomer") == 0 && defaultCustomerId <= 0)
						? "display:none;" : "")
				+ "\" " + " >");
		// The picker's change callback passes -1 to resetform_customerchange, which matches
		// neither of its switch cases, so only the optional resetform, the hider call with no
		// effect and calcchange run. A preselected id is passed as text, otherwise an empty
		// string.
		ApplicationHelper.writeCustomerPickerWithIds(out, session, db, scope, true, false, "pU.ps." + scope + ".resetform_customerchange(-1);",
				defaultCustomerId > 0 ? (defaultCustomerId + "") : "");
		ApplicationHelper.appendHtml(out, "</div>");

	}

	/**
	 * Writes the transaction date (invoices with privilege 151 only), the Fund category selector
	 * for invoices, the notes box and the hidden QuotationIDs list. With _cs=1 in the request, the
	 * ID parameter lists the quotations being converted, and that list both prefills the notes and
	 * is posted back with the form.
	 */
	protected void renderNotes(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		if (isInvoice) {
			if (session.hasPrivilege(151)) {
				ApplicationHelper.appendDateTimeField(out, session, "TransDate", "-1", ApplicationHelper.translate(session, "Date/Time"), false);
			}
		}

		if (isInvoice) {
			// The fund selector defaults to category 23 and subcategory 39, the same pair
			// insertReceipt falls back to when the request lacks either part.
			ApplicationHelper.appendCategorySelect(out, session, db, scope, ApplicationHelper.translate(session, "Fund"), "23", "39");
		}

		String sourceIds = "";
		if (ApplicationHelper.getRequestInt(request, "_cs") == 1) {
			String rawIds = ApplicationHelper.getRequestString(request, "ID");
			// Doubled commas are collapsed before normalising, so ID=5,,7 is handed on as 5,7; a
			// missing ID gives an empty list and no default note.
			sourceIds = (rawIds == null ? "" : ApplicationHelper.normalizeList(rawIds.replace(",,", ","), ','));
		}

		String defaultNotes = "";
		if (ApplicationHelper.hasValue(sourceIds)) {
			// With the quotation label Quotation and IDs 5,7 the notes start as From Quotation :
			// 5,7.
			defaultNotes = "From " + session.getQuotationLabel() + " : " + sourceIds;
		}

		// The 250-character limit is only the textarea's maxlength attribute; the box starts one
		// row high.
		ApplicationHelper.appendTextareaField(out, session, "Notes", defaultNotes, ApplicationHelper.translate(session, "Notes"), null, false,
				new String[] { "maxlength", "250", "rows", "1", "id", scope + "Notes" });

		// The converted quotation ids travel back with the form in this hidden field, the same
		// normalised list used for the notes text.
		ApplicationHelper.appendHtml(out, "<input  name=\"QuotationIDs\" type=\"hidden\" id=\"" + scope + "QuotationIDs\"  value=\"" + sourceIds + "\"  />");
	}

	/**
	 * Adds a warehouse dropdown, only for sale types other than 0 with privilege 53. Its change
	 * handler togglewarehouse copies the chosen id into the item popup's SaleItemPopWareHouseID
	 * field and resubmits the popup form, so the item list follows the choice; Any sends an empty
	 * id.
	 */
	protected void renderWarehouseFilter(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		int saleType = session.getSaleType();

		if (saleType != 0 && session.hasPrivilege(53)) {
			ApplicationHelper.appendFieldLabel(out, session, ApplicationHelper.translate(session, session.getWarehouseLabel()));
			ApplicationHelper.appendHtml(out, "<select class='form-control' onchange=\"pU.ps." + scope + ".togglewarehouse(this.value)\" >" + "<option value=''>"
					+ ApplicationHelper.translate(session, "Any") + "</option>");

			// Only enabled warehouses of the session's location are listed.
			String warehouseSql = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='" + session.getLocationId() + "' ";
			if (session.getSettingInt("UsersAttachedToWareHouse") == 1) {
				// Wrapping both the stored list and the user id in commas makes LIKE match whole
				// ids only: for user 3, ,13,21, does not contain ,3, but ,3,21, does. A NULL
				// UserIDS leaves the warehouse open to every user.
				warehouseSql += " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%," + session.getUserId() + ",%'  )";
			}

			QueryResult uq = db.query(warehouseSql);

			while (uq.next()) {

				String selected = "";
				// The warehouse whose id equals the WareHouseID setting is preselected; when none
				// matches, the first option, Any, is shown.
				if (session.getSettingInt("WareHouseID") == uq.getInt("ID")) {
					selected = "selected";
				}

				ApplicationHelper.appendHtml(out, "<option value='" + uq.getString("ID") + "' " + selected + ">" + uq.getString("Name") + "</option>");
			}

			uq.close();

			ApplicationHelper.appendHtml(out, "</select>  ");
			ApplicationHelper.appendFormGroupClose(out, session);
		}
	}

	/**
	 * Adds the barcode or stock-id entry for sale types 1 and 2 with privilege 53. Enter in either
	 * box or a click on + calls selectsearchstockid, which first looks for a cart row whose ssid
	 * or barcode attribute matches the code and raises its quantity, otherwise fills the active
	 * empty row from the popup table or, failing that, from an AJAX lookup; afterwards it clears
	 * the code box and refocuses it.
	 */
	protected void renderBarcodeSearch(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		int saleType = session.getSaleType();

		if ((saleType == 1 || saleType == 2) && session.hasPrivilege(53)) {
			// The quantity box starts at 1 when the BarcodeScanner setting is 1, so a scan alone
			// adds one unit; otherwise it starts empty and selectsearchstockid alerts and stops
			// until a quantity is typed.
			ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, "Barcode /StockID"),
					(("<div class=\"input-group\" >" + "     <input size=\"6\"  type=\"text\" id=\"" + scope + "SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps."
							+ scope + ".selectsearchstockid($$('" + scope + "SearchStockID'),$$('" + scope + "Qtyf')); return false;})\" />")
							+ ("<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;"
									+ ("cursor: pointer;\" onclick=\"scanbrowser('" + scope + "SearchStockID')\"/>"))
							+ ("     " + ApplicationHelper.translate(session, "Qty") + ":" + " <input size=\"5\"  type=\"text\" id=\"" + scope + "Qtyf\" value=\""
									+ ((session.getSettingInt("BarcodeScanner") == 1) ? "1" : "")
									+ "\" class=\"numeric\"  onkeypress=\"doonenter(event,function(){pU.ps." + scope + ".selectsearchstockid($$('" + scope
									+ "SearchStockID'),$$('" + scope + "Qtyf')); return false;})\" />")
							+ ("<input type=\"button\"   value=\"+\" title=\"" + ApplicationHelper.translate(session, "Add to cart") + "\"  onclick=\"pU.ps." + scope
									+ ".selectsearchstockid($$('" + scope + "SearchStockID'),$$('" + scope + "Qtyf')); return false;\"/>")
							+ ("</div>")));
		}
	}

	/**
	 * Writes the cart table header and, when converting quotations (_cs=1), one row per product
	 * and service of each quotation. Each row has ten visible cells followed by twelve hidden
	 * ones, and the client reads them by position: 10 stock or service id, 12 type, 13 units in
	 * stock, 14 row number, 15 retail price, 16 PSID, 17 wholesale rates, 18 taxable, 19
	 * description, 20 category, 21 customer price. Moving a cell means changing addcartrow,
	 * editQtyPrice, Validate, calcTotal_Vat, updatecart and callprintoffline together.
	 */
	protected void renderItemsTable(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		int saleType = session.getSaleType();

		// Holds the readonly attribute text when the session lacks privilege 112, otherwise empty.
		String qtyReadonly = "";
		if (!session.hasPrivilege(112)) {
			qtyReadonly = "readonly=\"readonly\"";
		}

		// priceReadonly is only ever set for invoices without privilege 265; quotations are not
		// locked by it.
		String priceReadonly = "";
		if (isInvoice && !session.hasPrivilege(265)) {
			priceReadonly = "readonly=\"readonly\"";
		}

		String discountDisplay = "";
		// The discount and net price columns are hidden unless the session has privilege 42, a
		// non-zero discount mode and AllowItemDiscountsOnWrite is 1. The cells stay in the DOM, so
		// index-based client code finds the same positions either way.
		if (!session.hasPrivilege(42) || session.getDiscountMode() == 0 || session.getSettingInt("AllowItemDiscountsOnWrite") == 0) {
			discountDisplay = " display:none; ";
		}

		// The header row counts as row 0 of the table, which is why every client loop over the
		// rows starts at 1. The notes column shows only with AllowAddNotesToInvoiceItems=1, and
		// the warehouse column follows the same sale-type and privilege rule as
		// renderWarehouseFilter.
		ApplicationHelper.appendHtml(out, ("     \n" + "<div  class=\"scrolldiv table-responsive\" >" + "       <table  class=\"table table-condensed table-striped SalesItems\"  id=\""
				+ scope + "SalesItems\" >" + "       \t<thead>" + "<tr>" + "<th>" + ApplicationHelper.translate(session, "S/N") + "</th>" + "<th>"
				+ ApplicationHelper.translate(session, "Description") + "</th>" + "<th style=\""
				+ ((session.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none;") + "\">" + session.getNotesLabel() + "</th>"
				+ "<th style=\"" + (((saleType != 0 && session.hasPrivilege(53)) ? "" : "display:none;")) + "\" >"
				+ ApplicationHelper.truncate(ApplicationHelper.translate(session, session.getWarehouseLabel()), 0, 10) + "</th>" + "<th>" + ApplicationHelper.translate(session, "Qty") + "</th>" + "<th>"
				+ ApplicationHelper.translate(session, "Unit Price") + "</th>  " + "<th style=\"" + discountDisplay + "\">" + ApplicationHelper.translate(session, "Disc") + "</th>  " + "<th style=\""
				+ discountDisplay + "\">" + ApplicationHelper.translate(session, "Price") + "</th>  " + "<th>" + ApplicationHelper.translate(session, "Amount") + "</th>" + "<th></th>" + "</tr>"
				+ "</thead>" + "<tbody>"));

		// load the items of the quotations being converted, if any
		if (ApplicationHelper.isPresent(ApplicationHelper.getRequestParam(request, "_cs")) && ApplicationHelper.getRequestInt(request, "_cs") == 1) {

			// itemCount runs across all quotations and both row kinds, so row ids stay unique: a
			// first quotation with two products and one service yields item_1 to item_3, and the
			// next quotation starts at item_4. The same number goes into the deletecartitem call
			// and hidden cell 14, from which addcartrow derives the next row id.
			int itemCount = 0;
			String receiptids_csv = "";
			String rawReceiptIds = ApplicationHelper.getRequestString(request, "ID");
			receiptids_csv = (rawReceiptIds == null ? "" : ApplicationHelper.normalizeList(rawReceiptIds.replace(",,", ","), ','));

			// An empty list still splits into one empty element, so the loop runs once; hasValue
			// then keeps that empty id out of the product filter.
			String[] ss = receiptids_csv.split(",");
			int count = ss.length;
			for (int i = 0; i < count; i++) {
				String receiptid = ss[i];

				// Reads whether the quotation carries a document-wide discount; when it does, the
				// item discount inputs below start blank instead of showing the stored
				// ItemDiscount.
				QueryResult rsf = db.query("SELECT (`Discount`> 0 ) as `InvoiceWideDiscount` from `invoicep` where `ID`=" + ApplicationHelper.toInt(receiptid));
				boolean invoicewidediscount = false;
				if (rsf.next() && rsf.getInt("InvoiceWideDiscount") == 1) invoicewidediscount = true;
				rsf.close();

				Map<String, String> columnsAndValues = new HashMap<>();
				if (ApplicationHelper.hasValue(receiptid)) {
					columnsAndValues.put("PInvoiceID", receiptid);
				}

				// Product rows come from SqlBuilder.pInvoiceProductsQuery filtered on PInvoiceID
				// and ordered by PID.
				String sql = ("SELECT " + SqlBuilder.pInvoiceProductsQuery("", columnsAndValues) + "  order by   `PID` ASC");

				QueryResult rs = db.query(sql);
				while (rs.next()) {
					itemCount++;

					// Product rows carry ssid and barcode attributes prefixed R_1_, which
					// selectsearchstockid matches to merge a scanned code into an existing row.
					// Hidden cell 13 gets twice the quoted quantity, so the stock warning in
					// editQtyPrice stays silent until the quantity goes beyond double the quoted
					// one: a quoted 4 allows up to 8. The visible amount is quantity times net
					// unit price, e.g. 3 at 12.5 shows 37.50.
					ApplicationHelper.appendHtml(out, ("<tr class=\"item\" id=\"" + scope + "item_" + itemCount + "\" ssid=\"R_1_" + rs.getString("StockID") + "\" barcode=\"R_1_"
							+ rs.getString("Barcode") + "\" >" + "<td>" + itemCount + "</td>" + "<td class=\"link \" onclick=\"pU.ps." + scope
							+ ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scope + ".updatecart\"/><span>"
							+ rs.getString("Product") + "</span></td>" + "<td class=\" \"   style=\""
							+ ((session.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none;") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\""
							+ (rs.getString("Note")) + "\" /></td>" +
							"<td>" + rs.getString("WareHouse") + "</td>" + "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\""
							+ (rs.getString("Qty")) + "\" " + priceReadonly + " " + eventAttr + "=\"pU.ps." + scope
							+ ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span>"
							+ ((ApplicationHelper.hasValue(rs.getString("Measure")) ? " " + rs.getString("Measure") : "")) + "</span></td>"
							+ "<td class=\" \" ><input class=\"inlineeditor  valid1\" value=\"" + (ApplicationHelper.formatNumber(rs.getDouble("UnitPriceA"), 2)) + "\" "
							+ (qtyReadonly) + " " + eventAttr + "=\"pU.ps." + scope + ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + discountDisplay
							+ "\" ><input " + ((session.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "")
							+ " class=\"inlineeditor\" value=\"" + (invoicewidediscount ? "" : ApplicationHelper.formatFixed(rs.getString("ItemDiscount"), 2)) + "\" " + eventAttr + "=\"pU.ps."
							+ scope + ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + discountDisplay + "\" >"
							+ (ApplicationHelper.formatNumber(rs.getDouble("UnitPrice"), 2)) + "</td>" + "<td>" + (ApplicationHelper.formatNumber(rs.getDouble("Qty") * rs.getDouble("UnitPrice"), 2)) + "</td>"
							+ ("<td><a style=\"" + ((isInvoice && !session.hasPrivilege(265)) ? "display:none;" : "") + "\" onclick=\"pU.ps." + scope + ".deletecartitem(" + itemCount
									+ ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>")
							+ "<td class=\"hide\">" + rs.getString("StockID") + "</td>" // Service/StockID
							+ "<td class=\"hide\">" + rs.getString("UnitPriceA") + "</td>" // BaseUnitPrice
							+ "<td class=\"hide\">1</td>" // Type
							+ "<td class=\"hide\">" + (rs.getDouble("Qty") * 2) + "</td>" // UnitsInStock
							+ "<td class=\"hide\">" + itemCount + "</td>" // row number
							+ "<td class=\"hide\">"
							+ (ApplicationHelper.formatNumber(rs.getDouble("SellingPrice"), 2)) + "</td>" // retail price
							+ "<td class=\"hide\">p" + rs.getString("ProductID") + "</td>" // PSID
							+ "<td class=\"hide\">" + rs.getString("SDiscount") + "</td>" // wholesale discount rates
							+ "<td class=\"hide\">" + rs.getInt("Taxable") + "</td>" // Taxable
							+ "<td class=\"hide\">" + rs.getString("Description") + "</td>" // Description
							+ "<td class=\"hide\"></td>" // CategoryID
							+ "<td class=\"hide\"></td>" + "</tr>\t\n" // RCustomerPrice
					));
				}
				// Each result set is closed before rs is reused for the next query.
				rs.close();

				// Services of the same quotation follow its products, ordered by ServiceID; their
				// rows use the R_0_ prefix, type 0, an s-prefixed PSID, and leave warehouse,
				// retail price and wholesale rates empty.
				sql = "SELECT `servicesitemsp`.*,`services`.`Taxable`,`services`.`Name` as `Service`,`services`.`Description` FROM `servicesitemsp`,`services` where `servicesitemsp`.`ServiceID`=`services`.`ID` "
						+ " and `PInvoiceID` = '" + receiptid + "'"
						+ " order by   `ServiceID` ASC";

				rs = db.query(sql);
				while (rs.next()) {
					itemCount++;
					ApplicationHelper.appendHtml(out, ("<tr class=\"item\" id=\"" + (scope) + "item_" + itemCount + "\" ssid=\"R_0_" + rs.getString("ServiceID") + "\" >" + "<td>"
							+ itemCount + "</td>"

							+ "<td class=\"link \"  onclick=\"pU.ps." + (scope) + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps."
							+ (scope) + ".updatecart\"/><span>" + rs.getString("Service") + "</span></td>" + "<td class=\" \"  style=\""
							+ ((session.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none;") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\""
							+ (rs.getString("Note")) + "\" /></td>" + "<td  style=\"" + (((saleType != 0 && session.hasPrivilege(53)) ? "" : "display:none;"))
							+ "\"></td>" + "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"" + (rs.getString("Qty")) + "\" " + priceReadonly + " "
							+ eventAttr + "=\"pU.ps." + scope + ".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/><span></span></td>"
							+ "<td class=\" \" ><input class=\"inlineeditor valid1\" value=\"" + (ApplicationHelper.formatNumber(rs.getDouble("UnitPriceA"), 2)) + "\" " + (qtyReadonly)
							+ "  " + eventAttr + "=\"pU.ps." + scope + ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + discountDisplay + "\" ><input "
							+ ((session.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor\" value=\""
							+ (invoicewidediscount ? "" : ApplicationHelper.formatFixed(rs.getString("ItemDiscount"), 2)) + "\" " + eventAttr + "=\"pU.ps." + scope
							+ ".editQtyPrice(this,false)\" /></td>" + "<td style=\"" + discountDisplay + "\" >" + (ApplicationHelper.formatNumber(rs.getDouble("UnitPrice"), 2)) + "</td>"
							+ "<td>" + (ApplicationHelper.formatNumber(rs.getInt("Qty") * rs.getDouble("UnitPrice"), 2)) + "</td>" + ("<td><a style=\""
									+ ((isInvoice && !session.hasPrivilege(265)) ? "display:none;" : "") + "\" onclick=\"pU.ps." + scope + ".deletecartitem(" + itemCount
									+ ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>")

							+ "<td class=\"hide\">" + rs.getString("ServiceID") + "</td>" // Service/StockID
							+ "<td class=\"hide\">" + rs.getString("UnitPriceA") + "</td>" // BaseUnitPrice
							+ "<td class=\"hide\">0</td>" // Type
							+ "<td class=\"hide\">" + (rs.getDouble("Qty") * 2) + "</td>" // UnitsInStock
							+ "<td class=\"hide\">" + itemCount + "</td>" // row number
							+ "<td class=\"hide\"></td>" // retail price
							+ "<td class=\"hide\">s" + rs.getString("ServiceID") + "</td>" // PSID
							+ "<td class=\"hide\"></td>" // wholesale discount rates
							+ "<td class=\"hide\">" + rs.getString("Taxable") + "</td>" // Taxable
							+ "<td class=\"hide\">" + rs.getString("Description") + "</td>" // Description
							+ "<td class=\"hide\"></td>" // CategoryID
							+ "<td class=\"hide\"></td>" // RCustomerPrice
							+ "</tr>\t\n"
					));
				}
				// Closing here keeps only one open result per quotation iteration.
				rs.close();

			}

		}

		// Only the stored rows are written here; the empty entry row is appended by the client,
		// because the script's closing call to calcTotal_Vat ends in addcartrow, which adds a row
		// when the table holds only its header or the last row already has an item.
		ApplicationHelper.appendHtml(out, ("</tbody></table></div>"));

	}

	/**
	 * Writes the totals and payment section. Subtotal, VAT and total are readonly and filled by
	 * calcTotal_Vat. Invoices add paid amount, change, split cash and bank amounts, payment method
	 * radios, bank details, a due date and a supplied flag; quotations get a hidden Paid of 0 and
	 * a validity date instead.
	 */
	protected void renderTotals(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		String discountsl = "";
		// The order-wide discount block is hidden when discount mode is 0 or privilege 42 is
		// missing; calcTotal_Vat separately adds the hide class to it whenever any cart row has
		// its own discount.
		if (session.getDiscountMode() == 0 || !session.hasPrivilege(42)) discountsl = " display:none; ";

		// Validate sets Items to the number of cart rows that have both a stock id and a PSID, and
		// refuses to submit when none do.
		ApplicationHelper.appendHiddenField(out, session, "Items", "", new String[] { "id", scope + "Items" });
		// Validate fills ItemsData with one record per counted row, records separated by a
		// newline. Each record is type, stock or service id, unit multiplier, quantity, net price,
		// taxable flag, unit price and item discount, each followed by a newline, then the note
		// followed by an underscore. A percent discount is turned into an amount first, e.g. 10%
		// of 40 is sent as 4.
		ApplicationHelper.appendHiddenField(out, session, "ItemsData", "", new String[] { "id", scope + "ItemsData" });
		// calcTotal_Vat sets TheTotal to the subtotal minus discount, and for inclusive VAT also
		// minus the VAT, e.g. subtotal 230, discount 30, VAT 15 inclusive gives 185.
		ApplicationHelper.appendHiddenField(out, session, "TheTotal", "", new String[] { "id", scope + "TheTotal" });
		ApplicationHelper.appendAmountField(out, session, "Total", "", session.getCurrencySymbol(), ApplicationHelper.translate(session, "Sub Total"), true, scope, new String[] { "id", scope + "Total", "readonly",
				"readonly" });
		ApplicationHelper.appendHtml(out, "<div style=\"" + discountsl + "\" id=\"" + scope + "DiscountControlDiv" + "\">");
		// The loyalty checkbox exists only for invoices with PointAccuSystem=1; calcTotal_Vat
		// reads its checked state to use the customer's point value as a discount when no special
		// discount matched.
		if ((session.getSettingInt("PointAccuSystem") == 1 && isInvoice)) {
			ApplicationHelper.appendCheckboxField(out, session, "PointValueUsed", "1", "0", true, "Allow Loyalty Points-Accumulation-Discount for this transaction",
					"pU.ps." + scope + ".calcTotal_Vat(true)", new String[] { "id", scope + "PointValueUsed" });
		}

		// Amount and percent are two inputs; calcTotal_Vat turns a percent into an amount on the
		// subtotal, so 10 with a subtotal of 250 sets Discount to 25, and it empties a Discount
		// larger than the subtotal. Both are readonly when DirectDiscountEntryAllowed is 0,
		// leaving them to the automatic discounts.
		ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, "Discount"),
				("<div class=\"input-group\" >" + "<input class=\"inlineeditor2\" " + ((session.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "")
						+ " name=\"Discount\"  type=\"text\" id=\"" + scope + "Discount\"  value=\"\" " + eventAttr + "=\"pU.ps." + scope + ".calcTotal_Vat(true)\"  />")
						+ ("<input " + ((session.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + "  id=\"" + scope + "DiscountPercent\" " + eventAttr
								+ "=\"pU.ps." + scope + ".calcTotal_Vat(true)\"  maxlength=\"4\" "
								+ "style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%")
						+ ("</div>"));
		ApplicationHelper.appendHtml(out, "</div>");

		// The VAT block is only hidden, not left out, when TaxEnabled is 0, because the script
		// reads and writes the Vat input on every recalculation.
		ApplicationHelper.appendHtml(out, "<div style=\"" + (session.getSettingInt("TaxEnabled") == 0 ? "display:none;" : "") + " \" >");
		// Editing the rate or the inclusive flag stores the new value on pU.ps.{scope} and
		// recalculates. VAT is rate/100 times the taxable amount after discount: 7.5% on 200 gives
		// 15. With inclusive VAT, ToPay is subtotal minus discount; with exclusive VAT the VAT is
		// added on top, so the same figures give 215.
		ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, "VAT"),
				("<div class=\"input-group\" >" + "<span class=\"input-group-addon " + (scope) + "tcurrency\">" + session.getCurrencySymbol() + "</span>"
						+ ("<input   name=\"Vat\"  type=\"text\" id=\"" + scope + "Vat\" readonly=\"readonly\""
								+ " class=\"form-control\" style=\"max-width:150px;margin-right:10px;margin-left:0;\" />"))
						+ ("<input   name=\"VatRate\"  type=\"text\" value=\"" + session.vatRate + "\" " + eventAttr + "=\"pU.ps." + scope + ".VatRate=this.value;pU.ps."
								+ scope + ".calcTotal_Vat(true)\"" + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
								+ "<select name=\"VatInclusive\" " + eventAttr + "=\"pU.ps." + scope + ".VatInclusive=this.value;pU.ps." + scope
								+ ".calcTotal_Vat(true)\"" + " style=\"max-width:60px;margin-right:0;margin-left:2px;\">" + "<option value='1' "
								+ (session.vatInclusive == 1 ? " selected " : "") + " >" + ApplicationHelper.translate(session, "Inclusive") + "</option>" + "<option value='0' "
								+ (session.vatInclusive == 0 ? " selected " : "") + " >" + ApplicationHelper.translate(session, "Exclusive") + "</option>" + "</select>")
						+ ("</div>"));
		ApplicationHelper.appendHtml(out, "</div>");

		// Withholding tax is shown only when WHTaxEnabled is set; the script here does not compute
		// it, so the value is whatever the user types.
		ApplicationHelper.appendHtml(out, "<div style=\"" + (session.getSettingInt("WHTaxEnabled") == 0 ? "display:none;" : "") + " \" >");
		ApplicationHelper.appendAmountField(out, session, "WHTax", "", session.getCurrencySymbol(), ApplicationHelper.translate(session, "WithHolding Tax"), false, scope, new String[] { "id", scope + "WHTax" });
		ApplicationHelper.appendHtml(out, "</div>");

		// ToPay is readonly and written by calcTotal_Vat; it is also copied into Paid for walk-ins
		// or when RegCustomerPaysComplete is 1, unless CustomersMakePaymentsDuringInvoicing is 0.
		ApplicationHelper.appendAmountField(out, session, "ToPay", "", session.getCurrencySymbol(), ApplicationHelper.translate(session, "Total"), true, scope, new String[] { "id", scope + "ToPay", "readonly",
				"readonly" });

		if (isInvoice) {
			String pmhider = "";
			// A default payment method of 0 hides the paid, method and split sections; their
			// inputs are still posted.
			if (session.getDefaultPaymentMethod() == 0) {
				pmhider = "display:none;";
			}

			ApplicationHelper.appendHtml(out, "<div style=\"" + pmhider + "\">         ");
			// An emptied Paid box is reset to 0 before calcchange computes the change.
			ApplicationHelper.appendAmountField(out, session, "Paid", "0", session.getCurrencySymbol(), ApplicationHelper.translate(session, "Amount Paid"), true, scope, new String[] { "id", scope + "Paid",
					("" + eventAttr + ""), "if(this.value=='')this.value='0';  pU.ps." + scope + ".calcchange();" });

			// The change row starts hidden; calcchange shows it only when TreatOverPaymentAsChange
			// is 1, a registered customer pays cash and Paid exceeds ToPay, so paying 120 against
			// 100 shows a change of 20.
			ApplicationHelper.appendHtml(out, "<div id=\"" + scope + "changediv\"  style=\"display:none\">");
			ApplicationHelper.appendAmountField(out, session, "Change", "0", session.getCurrencySymbol(), ApplicationHelper.translate(session, "Change"), false, scope, new String[] { "id", scope + "Change",
					"readonly", "readonly" });
			ApplicationHelper.appendHtml(out, "</div>");
			ApplicationHelper.appendHtml(out, "     </div>");

			// Split payment only appears when the BOTH option is picked. Editing either part
			// rewrites Paid as their sum when the edited part is non-empty and non-zero: cash 30
			// and bank 70 set Paid to 100. Validate later requires both parts and compares their
			// sum with Paid in whole cents.
			ApplicationHelper.appendHtml(out, "<div id=\"" + scope + "SplitPayment\"  style=\"display:none;\">         " + "     <div style=\"" + pmhider + "\">         ");
			ApplicationHelper.appendAmountField(out, session, "PaidCASH", "0", session.getCurrencySymbol(), ApplicationHelper.translate(session, "Amount Paid in CASH"), true, scope, new String[] {
					"id", scope + "PaidCASH", ("" + eventAttr + ""),
					"if(this.value!='' &&  this.value!=0) $$('" + scope + "Paid').value=1*filter($$$('" + scope + "PaidCASH')) + 1*filter($$$('" + scope + "PaidBANK'))" });
			ApplicationHelper.appendAmountField(out, session, "PaidBANK", "0", session.getCurrencySymbol(), ApplicationHelper.translate(session, "Amount Paid to BANK"), true, scope, new String[] { "id",
					scope + "PaidBANK", ("" + eventAttr + ""),
					"if(this.value!='' &&  this.value!=0) $$('" + scope + "Paid').value=1*filter($$$('" + scope + "PaidCASH')) + 1*filter($$$('" + scope + "PaidBANK'))" });

			ApplicationHelper.appendHtml(out, "         </div>" + "     </div>" + "<div style=\"" + pmhider + "\">");
			// Method radios: value 0 CASH hides bank details and split payment, 1 BANK shows bank
			// details only, 2 BOTH shows both, and each runs calcchange. The session's payment
			// mode preselects CASH or BANK; BOTH is not preselected. Clicking a label clicks the
			// radio before it.
			ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, "Method"),
					("<span  style=\"padding-left:10px;\" >" + "<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"0\" id=\"" + scope
							+ "Poption_0\"  " + ((session.getPaymentMode() == 0) ? " checked=\"checked\" " : "") + "   onchange=\"toggleHide('" + (scope)
							+ "bankinfodisplay','');toggleHide('" + (scope) + "SplitPayment','');pU.ps." + scope + ".calcchange();\"/>")
							+ ("<span class=\"link\" onclick=\"this.previousElementSibling.click()\">" + ApplicationHelper.translate(session, "CASH") + "</span>")
							+ ("</span>" + "<span  style=\"padding-left:10px;\" >")
							+ ("<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"1\" id=\"" + (scope) + "Poption_1\" "
									+ ((session.getPaymentMode() == 1) ? " checked=\"checked\" " : "") + " onchange=\"toggleShow('" + (scope)
									+ "bankinfodisplay','');toggleHide('" + (scope) + "SplitPayment','');pU.ps." + scope + ".calcchange();\"/>")
							+ ("<span class=\"link\" onclick=\"this.previousElementSibling.click()\">" + ApplicationHelper.translate(session, "BANK") + "</span>")
							+ ("</span>" + "<span  style=\"padding-left:10px;\" >") + ("<input style=\"margin:0;\" rbig=\"1\" type=\"radio\" name=\"Poption\" value=\"2\" id=\""
									+ (scope) + "Poption_2\"  onchange=\"toggleShow('" + (scope) + "bankinfodisplay','');toggleShow('" + (scope)
									+ "SplitPayment','');pU.ps." + scope + ".calcchange();\"/>")
							+ ("<span class=\"link\" onclick=\"this.previousElementSibling.click()\">" + ApplicationHelper.translate(session, "BOTH") + "</span>") + ("</span>"));

			// Bank details start hidden when the payment mode is 0, matching the preselected CASH
			// radio.
			ApplicationHelper.appendHtml(out,
					("</div><div id=\"" + (scope) + "bankinfodisplay\" style=\" " + pmhider + " " + (session.getPaymentMode() == 0 ? " display:none; " : "") + "\" >"));
			// Validate requires a bank account whenever something is paid and BANK or BOTH is
			// selected.
			ApplicationHelper.appendPickerField(out, session, "bankaccountpicker", "BankAccID", ApplicationHelper.translate(session, "Bank Account"),
					new String[] { "id", scope + "BankAccID", "popupextrahint", scope + "j6:d1" });

			// Type 0 is the blank choice, which Validate rejects for BANK or BOTH once anything is
			// paid; insertReceipt stores the chosen number as BankPType.
			ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, "Payment Type"),
					("<select name=\"BankPType\" id=\"" + (scope) + "BankPType\">")
							+ ("<option value='0'> </option>" + "<option value='1'>" + ApplicationHelper.translate(session, "POS") + "</option>" + "<option value='2'>"
									+ ApplicationHelper.translate(session, "Transfer") + "</option>" + "<option value='3'>" + ApplicationHelper.translate(session, "Deposit") + "</option>" + "<option value='4'>"
									+ ApplicationHelper.translate(session, "Cheque") + "</option>")
							+ ("<option value='6'>" + ApplicationHelper.translate(session, "Payment-Gateway") + "</option>" + "<option value='5'>" + ApplicationHelper.translate(session, "Others") + "</option>"
									+ "</select>"));

			// Branch, depositor and reference number default to N/A, so insertReceipt's required
			// reference check only stops a bank payment when the user clears RefNo.
			ApplicationHelper.appendTextField(out, session, "BankBranch", "N/A", ApplicationHelper.translate(session, "Bank Branch"), scope + "BankBranch", 20);

			ApplicationHelper.appendDateField(out, session, "BankDate", ApplicationHelper.translate(session, "Date of Bank Transaction"));

			ApplicationHelper.appendTextField(out, session, "BankDepositor", "N/A", ApplicationHelper.translate(session, "Payer/Depositor"), scope + "BankDepositor", 40);
			ApplicationHelper.appendTextField(out, session, "RefNo", "N/A", ApplicationHelper.translate(session, "Transaction RefNo"), scope + "RefNo", 20);
			ApplicationHelper.appendHtml(out, "</div>");

			ApplicationHelper.appendDueDateField(out, session, "DPaymentDue", "-1", "", ApplicationHelper.translate(session, "Payment Due Date"));

			// The Items Supplied selector, default YES, is hidden when getPaymentDueHidden is 1;
			// resetform sets it back to 1.
			ApplicationHelper.appendHtml(out, "<div style=\"" + ((session.getPaymentDueHidden() == 1) ? "display:none;" : "") + "\">");

			ApplicationHelper.appendCategoryPickerWithValue(out, session, ApplicationHelper.translate(session, "Items Supplied"),
					("<select  name=\"Supplied\" id=\"" + scope + "Supplied\" ><option value='1' selected >" + ApplicationHelper.translate(session, "YES") + "</option><option value='0'>"
							+ ApplicationHelper.translate(session, "NO") + "</option></select>"));
			ApplicationHelper.appendHtml(out, "</div> ");
		} else {
			// Quotations post a hidden Paid of 0, so the Paid lookups in Validate, calcTotal_Vat
			// and resetform still find an element.
			ApplicationHelper.appendHtml(out, ("\t\t\t\t    \n<input  name=\"Paid\" type=\"hidden\" id=\"" + scope + "Paid\"  value=\"0\"  />"));

			// The validity date replaces the payment section for quotations, using the same
			// due-date helper as DPaymentDue.
			ApplicationHelper.appendDueDateField(out, session, "QValidTo", ("-1"), "", ApplicationHelper.translate(session, "Valid Till"));
		}
	}

	/**
	 * Writes the whole form. writeFormHeader wires the client hooks: resetform after a post,
	 * Validate before submit, confirmmessage for the prompt, callprint and callprintoffline for
	 * printing; these come from renderScript and renderCartScript, which must therefore be on the
	 * same page with the same scope. session.useAccordion chooses a four-panel accordion or a
	 * two-column layout holding the same sections in a different order.
	 */
	protected void renderForm(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {
		// The action switches between the invoice and quotation writers; rpMode 4 and the handler
		// names are passed on as form attributes.
		ApplicationHelper.writeFormHeader(out, session, scope, new String[] { "rpMode", "4", "onpostformreset", ("pU.ps." + scope + ".resetform"), "action", (isInvoice ? "Sales_InvoiceWrite.jsp" : "Sales_PInvoiceWrite.jsp"),
				"validator", ("pU.ps." + scope + ".Validate"), "confirmmessage", "pU.ps." + scope + ".confirmmessage", "printpophandler", "pU.ps." + scope + ".callprint",
				"printpophandleroffline", "pU.ps." + scope + ".callprintoffline" });

		// Only the first panel starts expanded, through the collapse in classes; items, totals and
		// additional information start collapsed.
		if (session.useAccordion) {

			ApplicationHelper.appendHtml(out, "<div class=\"panel-group\" id=\"" + scope + "accordion\" role=\"tablist\" aria-multiselectable=\"true\">" + "<div class=\"panel panel-default\">"
					+ "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scope + "headingOne\">" + "<h4 class=\"panel-title\">"
					+ "<a  class=\"noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scope + "accordion\" href=\"#" + scope
					+ "collapseOne\" aria-expanded=\"true\" aria-controls=\"" + scope + "collapseOne\">" + "          " + (ApplicationHelper.translate(session, session.getCustomerLabel())) + " "
					+ (ApplicationHelper.translate(session, "and Transaction Info")) + "</a>" + "</h4>" + "    </div>" + "    <div id=\"" + scope
					+ "collapseOne\" class=\"panel-collapse collapse in\" role=\"tabpanel\" aria-labelledby=\"" + scope + "headingOne\">" + "<div class=\"panel-body\">"
					+ "");

			renderCustomer(request, out, session, db, scope, isInvoice);

			// A Currency request parameter fixes the currency and its rate to the global currency
			// by index; without it a selector and the default rate are written. The script reads
			// these through CurrencyID and getToGCRate for every price.
			if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Currency"))) {
				int currencyId = ApplicationHelper.getRequestInt(request, "Currency");
				ApplicationHelper.writeCurrencyByIndex(out, session, scope, currencyId);
				ApplicationHelper.writeToGcRateByIndex(out, session, scope, currencyId);
			} else {
				ApplicationHelper.writeCurrencySelectOnly(out, session, scope);
				ApplicationHelper.writeToGcRateDefault(out, session, scope);
			}

			renderNotes(request, out, session, db, scope, isInvoice);

			ApplicationHelper.appendHtml(out,
					("</div>" + "    </div>" + "</div>" + "<div class=\"panel panel-default\">" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scope
							+ "headingTwo\">" + "<h4 class=\"panel-title\">"
							+ "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scope + "accordion\" href=\"#" + scope
							+ "collapseTwo\" aria-expanded=\"false\" aria-controls=\"" + scope + "collapseTwo\">" + "          " + (ApplicationHelper.translate(session, "Items in cart")) + "</a>"
							+ "</h4>" + "    </div>" + "    <div id=\"" + scope + "collapseTwo\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scope
							+ "headingTwo\">" + "<div class=\"panel-body\">" + ""));

			// The items panel holds the cart table, then the barcode entry and the warehouse
			// filter side by side.
			renderItemsTable(request, out, session, db, scope, isInvoice);
			ApplicationHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\"/>");

			ApplicationHelper.appendHtml(out, "<div class=\"col-xs-6\" >");
			renderBarcodeSearch(request, out, session, db, scope, isInvoice);
			ApplicationHelper.appendHtml(out, "</div>");

			ApplicationHelper.appendHtml(out, "<div class=\"col-xs-6\" >");
			renderWarehouseFilter(request, out, session, db, scope, isInvoice);
			ApplicationHelper.appendHtml(out, "</div>");

			ApplicationHelper.appendHtml(out, ("</div>" + "    </div>" + "</div>" + "<div class=\"panel panel-default\">" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scope
					+ "headingThree\">" + "<h4 class=\"panel-title\">"
					+ "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scope + "accordion\" href=\"#" + scope
					+ "collapseThree\" aria-expanded=\"false\" aria-controls=\"" + scope + "collapseThree\">" + "          "
					+ (ApplicationHelper.translate(session, "Totals and Payment Info")) + "</a>" + "</h4>" + "    </div>" + "    <div id=\"" + scope
					+ "collapseThree\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scope + "headingThree\">" + "<div class=\"panel-body\">"
					+ ""));

			renderTotals(request, out, session, db, scope, isInvoice);

			ApplicationHelper.appendHtml(out, ("</div>" + "    </div>" + "</div>" + "<div class=\"panel panel-default\">" + "    <div class=\"panel-heading\" role=\"tab\" id=\"" + scope
					+ "headingFour\">" + "<h4 class=\"panel-title\">"
					+ "<a class=\"collapsed noaclickevent\" role=\"button\" data-toggle=\"collapse\" data-parent=\"#" + scope + "accordion\" href=\"#" + scope
					+ "collapseFour\" aria-expanded=\"false\" aria-controls=\"" + scope + "collapseFour\">" + "          "
					+ (ApplicationHelper.translate(session, "Additional Information")) + "</a>" + "</h4>" + "    </div>" + "    <div id=\"" + scope
					+ "collapseFour\" class=\"panel-collapse collapse\" role=\"tabpanel\" aria-labelledby=\"" + scope + "headingFour\">" + "<div class=\"panel-body\">" + ""));

			// Custom fields are keyed by table name, invoice or invoicep.
			if (isInvoice) {
				ApplicationHelper.writeCustomFields(request, out, session, db, scope, "invoice");
			} else {
				ApplicationHelper.writeCustomFields(request, out, session, db, scope, "invoicep");
			}

			if (isInvoice) {
				// Account pickers appear for invoices only; the numeric arguments are passed
				// through unchanged.
				AccountingUtil.writeAccountPickers(out, session, db, scope, 3, 38, 4, 5, 6);
			}

			ApplicationHelper.appendHtml(out, ("</div>" + "    </div>" + "</div>" + "</div>"));

		} else {
			// Two-column layout: customer and currency left, notes and warehouse filter right,
			// then the cart across the width, then totals left and barcode entry, custom fields
			// and account pickers right.
			ApplicationHelper.appendHtml(out, "<div class=\"col-sm-6\" >");
			renderCustomer(request, out, session, db, scope, isInvoice);

			if (ApplicationHelper.hasValue(ApplicationHelper.getRequestParam(request, "Currency"))) {
				int currencyId = ApplicationHelper.getRequestInt(request, "Currency");
				ApplicationHelper.writeCurrencyByIndex(out, session, scope, currencyId);
				ApplicationHelper.writeToGcRateByIndex(out, session, scope, currencyId);
			} else {
				ApplicationHelper.writeCurrencySelectOnly(out, session, scope);
				ApplicationHelper.writeToGcRateDefault(out, session, scope);
			}
			ApplicationHelper.appendHtml(out, "</div>");
			ApplicationHelper.appendHtml(out, "<div class=\"col-sm-6\" >");
			renderNotes(request, out, session, db, scope, isInvoice);
			renderWarehouseFilter(request, out, session, db, scope, isInvoice);
			ApplicationHelper.appendHtml(out, "</div>");

			ApplicationHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\"/>");

			renderItemsTable(request, out, session, db, scope, isInvoice);

			ApplicationHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\"/>");
			ApplicationHelper.appendHtml(out, "<div class=\"col-sm-6\" >");
			renderTotals(request, out, session, db, scope, isInvoice);
			ApplicationHelper.appendHtml(out, "</div>");
			ApplicationHelper.appendHtml(out, "<div class=\"col-sm-6\" >");

			renderBarcodeSearch(request, out, session, db, scope, isInvoice);
			ApplicationHelper.appendHtml(out, "<hr class=\"clear\" width=\"100%\"/>");

			if (isInvoice) {
				ApplicationHelper.writeCustomFields(request, out, session, db, scope, "invoice");
			} else {
				ApplicationHelper.writeCustomFields(request, out, session, db, scope, "invoicep");
			}

			if (isInvoice) {
				AccountingUtil.writeAccountPickers(out, session, db, scope, 3, 38, 4, 5, 6);
			}

			ApplicationHelper.appendHtml(out, "</div>");
		}

		// Footer scripts are appended in both layouts after all sections.
		ApplicationHelper.appendFooterScripts(out, session, scope);
	}

	/**
	 * Emits the cart script: the item picker popup, the special discount tables, and the functions
	 * Validate, confirmmessage, editQtyPrice, selectsearchstockid, passPriceVariations,
	 * showmeasurecscaled, updatecart, addcartrow, calcTotal_Vat, calcchange, deletecartitem, the
	 * reset helpers, invoicecompleted, togglewarehouse and sortcartitem. Server settings and
	 * privileges are baked into the script as literals, so they only change on the next render. It
	 * ends by calling calcTotal_Vat once, which adds the first empty row.
	 */
	protected void renderCartScript(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, boolean isInvoice) {

		// Same hiding rule as discountDisplay in renderItemsTable, reused for the discount cells
		// of rows built by addcartrow so new and server-written rows line up.
		String discountsl = "";
		if (!session.hasPrivilege(42) || session.getDiscountMode() == 0 || session.getSettingInt("AllowItemDiscountsOnWrite") == 0) discountsl = " display:none; ";
		// Same readonly rules as in renderItemsTable, applied to the inputs of rows that
		// addcartrow builds in the browser.
		String qtyReadonly = "";
		if (!session.hasPrivilege(112)) {
			qtyReadonly = "readonly=\"readonly\"";
		}
		String priceReadonly = "";
		// The same invoice-without-265 condition also makes updatecart call pU.disallow_RU,
		// resetform call pU.allow_RU, and hides the delete links of every row.
		if (isInvoice && !session.hasPrivilege(265)) {
			priceReadonly = "readonly=\"readonly\"";
		}
		// emit scripts
		ApplicationHelper.appendHtml(out, "<script type=\"text/javascript\">" + "if(!pU[\"invoiceitempoppicker\"])" + "        {" + "        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);"
				+ "        }else if($$$('SaleItemPopShowStockOnly')==1) {" + "            $$('SaleItemPopShowStockOnly').value='';" + "            $('#invoiceitempop_form').submit();" + "}");

		// special discounts applied automatically while invoicing
		if (isInvoice && session.getSettingInt("SpecialDiscountAllowed") == 1) {
			// Both special discount lists live on pU.ps itself, not under the scope, so every form
			// on the page shares the last copy emitted.
			ApplicationHelper.appendHtml(out, "pU.ps.specialdiscounts=[];");

			// Rows are ordered by Discount+0 descending, i.e. numerically by their leading number,
			// and the client applies the first entry whose conditions hold, so the highest
			// qualifying figure wins whether it is a percent or an amount.
			QueryResult rs = db.query(("select * from `special_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`=" + session.getLocationId()
					+ ") order by `Discount`+0 desc"));

			// calcTotal_Vat scans this list in order and takes the first entry whose currency (-1
			// for any), date window, time window and MinimumAmount fit the subtotal; a value
			// ending in % fills DiscountPercent, anything else fills Discount. It only runs while
			// no cart row has its own discount.
			while (rs.next()) {

				// Dates and times become plain numbers by dropping separators, so YYYY-MM-DD
				// becomes YYYYMMDD and 14:30:00 becomes 143000, to be compared with
				// pU.gettoday_int and pU.gettime_int. A missing value becomes 0, which the client
				// treats as no limit. Discount is quoted because it may carry a percent sign.
				ApplicationHelper.appendHtml(out, ("pU.ps.specialdiscounts.push( " + "{" + "'Currency':" + rs.getString("Currency") + "" + ",'StartDate':"
						+ (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StartDate"), "").replace("-", ""), "0")) + "" + ",'StopDate':" + (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StopDate"), "").replace("-", ""), "0"))
						+ ",'StartTime':" + (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StartTime"), "").replace(":", ""), "0")) + ",'StopTime':"
						+ (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StopTime"), "").replace(":", ""), "0")) + ",'MinimumAmount':" + rs.getString("MinimumAmount") + ""
						+ ",'Discount':'" + rs.getString("Discount") + "'" + "}" + ");"));
			}
			// When no special discount matched, loyalty points can stand in: with PointValueUsed
			// ticked and a registered customer selected, a point value at or above
			// MinimumPointValueRequired is divided by getToGCRate and fills Discount only if
			// Discount is still empty.
			rs.close();

			// special discounts on single items
			ApplicationHelper.appendHtml(out, "pU.ps.specialdiscounts_items=[];");
			// Item-level discounts are only loaded when AllowItemDiscountsOnWrite is 1, but the
			// array is always declared, so the client loop sees an empty list instead of an
			// undefined value.
			if (session.getSettingInt("AllowItemDiscountsOnWrite") == 1) {
				// Same numeric ordering as the order-wide list, so editQtyPrice also picks the
				// highest qualifying item discount first.
				rs = db.query(("select * from `special_items_discounts` where `Status`=1 and `Discount`!='' and (`LocationID`=0 OR `LocationID`=" + session.getLocationId()
						+ ") order by `Discount`+0 desc"));
				while (rs.next()) {
					// ItemIDS is wrapped in commas so editQtyPrice can search for the PSID or c
					// plus the category id followed by a comma: a stored p4,c2 becomes ,p4,c2, and
					// matches product p4 and any item in category 2. An empty stored list becomes
					// ,, and matches every item. ItemType -1 matches products and services alike.
					ApplicationHelper.appendHtml(out, "pU.ps.specialdiscounts_items.push( " + "{" + "'Currency':" + rs.getString("Currency") + "" + ",'StartDate':"
							+ (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StartDate"), "").replace("-", ""), "0")) + "" + ",'StopDate':" + (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StopDate"), "").replace("-", ""), "0"))
							+ ",'StartTime':" + (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StartTime"), "").replace(":", ""), "0")) + ",'StopTime':"
							+ (ApplicationHelper.valueOrDefault(ApplicationHelper.valueOrDefault(rs.getString("StopTime"), "").replace(":", ""), "0")) + ",'MinimumQty':" + rs.getString("MinimumQty") + ""
							+ ",'ItemType':" + rs.getString("ItemType") + "" + ",'ItemIDS':'," + rs.getString("ItemIDS") + ",'" + ",'Discount':'" + rs.getString("Discount") + "'"
							+ "}" + ");");
				}
				// editQtyPrice writes the first matching item discount into the row, on invoices
				// where the SpecialDiscountAllowed and CustomersCanGetDiscountDuringInvoicing
				// preferences are 1 and the session had privilege 42; MinimumQty is compared with
				// quantity times the unit multiplier. A percent such as 10% on a unit price of 40
				// becomes 4, a discount above the unit price is dropped, and the row amount is
				// quantity times price less discount.
				rs.close();
			}
		}

		// barcode refocusing, validation, confirmation and price editing
		ApplicationHelper.appendHtml(out, "  pU.ps." + scope + ".focusneeder=function(){" + "  if(!pU.AppClientMobile && $$('" + scope + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('"
				+ scope + "SearchStockID').focus();\n" + "};\n" + "  pU.ps." + scope + ".focusneeder2=function(){" + " pU.ps." + scope + ".focusneeder();\n" + "};\n"
				+ "    window.onfocus = function () { \n" + "     if(pU.ps." + scope + ")  pU.ps." + scope + ".focusneeder();\n" + "      };\n"
				+ "pU.ps." + scope + ".activerow=null;\n" + "pU.ps." + scope + ".Validate=function()\n" + "{\n" + "\tif ($$('" + scope + "customertype1').checked && $$$('"
				+ scope + "CustomerID')==\"\" ) {alert('" + (ApplicationHelper.translate(session, "Select a registered")) + " " + (ApplicationHelper.translate(session, session.getCustomerLabel())) + "');return false;}\n"
				+ "       if($$('" + scope + "customertype0') && $$('" + scope + "customertype0').checked && $$$('" + scope + "NewCustomerName')==\"\"  ) {alert('"
				+ (ApplicationHelper.translate(session, "Enter the  Walk-In")) + " " + (ApplicationHelper.translate(session, session.getCustomerLabel())) + " " + (ApplicationHelper.translate(session, "Name"))
				+ "');return false;}\n" + "if(1*filter($$$('" + scope + "Paid'))>0)" + "{"
				+ "      if($$('" + scope + "Poption_1') && $$$('" + scope + "BankAccID')=='' && ( $$('" + scope + "Poption_1').checked || $$('" + scope
				+ "Poption_2').checked) )" + "{alert('" + (ApplicationHelper.translate(session, "Specify the bank account")) + " .');return false;}\n" + "      if($$('" + scope
				+ "Poption_1') && $$$('" + scope + "BankPType')=='0' && ( $$('" + scope + "Poption_1').checked || $$('" + scope + "Poption_2').checked) )" + "{alert('"
				+ (ApplicationHelper.translate(session, "Specify the bank payment type")) + " .');return false;}\n" + "if($$('" + scope + "Poption_2') && $$('" + scope + "Poption_2').checked) "
				+ " {" + " if ($$$('" + scope + "PaidCASH')==\"\" || $$$('" + scope + "PaidCASH')==\"0\") {alert('" + (ApplicationHelper.translate(session, "Both Payment Modes were selected so enter the amount paid in CASH"))
				+ " .');return false;}\n" + " if ($$$('" + scope + "PaidBANK')==\"\" || $$$('" + scope + "PaidBANK')==\"0\") {alert('"
				+ (ApplicationHelper.translate(session, "Both Payment Modes were selected so enter the amount paid to BANK/POS")) + ".');return false;}\n" + " if (Math.round(100*(1*filter($$$('" + scope
				+ "PaidCASH'))+ 1*filter($$$('" + scope + "PaidBANK')))) != Math.round(100*filter($$$('" + scope + "Paid')))) {alert('"
				+ (ApplicationHelper.translate(session, "Amount paid to BANK/POS and CASH exceeds the total amount to be paid")) + ".');return false;}\n" + " }" + " }" + "\tvar items=  $(\"#" + scope
				+ "SalesItems\").find(\"tr\")\n" + "\tvar len=items.length;\n" + "\tvar itemsdata=\"\";\n" + "\tvar i=1;\n" + "      var ItemsCount=0;"
				+ "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n" + "\t{\n" + "\t\tvar sitem=items.eq(i).children();\n"
				+ "      if(sitem[10].innerHTML=='') continue;\n" + "      if(sitem[16].innerHTML=='') continue;\n" + "ItemsCount++; \n" + "\n" + "var qty_m=1;"
				+ " try{qty_m=1*$(sitem[4]).children().eq(1).children().eq(0).val() ;}catch(exception){}" + " if(qty_m==0) qty_m=1;" + "\n"
				+ " var UnitPriceA=filter($(sitem[5]).children().eq(0).val());" + " var PDiscount=$(sitem[6]).children().eq(0).val();"
				+ " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + session.decimalPlaces + ");"
				+ " else PDiscount=todecimal(filter(PDiscount)," + session.decimalPlaces + ");" + "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
				+ "\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n" + "\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n" + "\t\titemsdata+=qty_m+\"\\n\";"
				+ "\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n" + "\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n"
				+ "\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n" + "\t\titemsdata+=UnitPriceA+\"\\n\";\n" + "\t\titemsdata+=PDiscount+\"\\n\";\n"
				+ "\t        itemsdata+=$(sitem[2]).children().eq(0).val()+\"_\";\n" + "\t}\n" + "$$('" + scope + "Items').value=ItemsCount;"
				+ "$$('" + scope + "ItemsData').value=itemsdata;" + "if(itemsdata=='') {alert('" + (ApplicationHelper.translate(session, "the cart is empty")) + "'); return false;}"
				+ " return true;" + "};\n" + "\t  pU.ps." + scope + ".confirmmessage=function()\n" + "{\n" + "    pU.ps." + scope
				+ ".alertdesc=UserPreferences['CustomerLabel']+':<br/> ID: '" + "+$$$('" + scope + "CustomerID')+'<br/>'" + "+$('#" + scope
				+ "CustomerID').parents('.contol-holder').eq(0).find('.keyname').eq(0).text();\n" + "    if($$('" + scope + "customertype0') && $$('" + scope
				+ "customertype0').checked) \n" + "pU.ps." + scope + ".alertdesc=UserPreferences['CustomerLabel']+':<br/>'" + "+$$$('" + scope
				+ "NewCustomerName')+'<br/>'" + "+$$$('" + scope + "NewCustomerAddress');\n" + "   pU.ps." + scope + ".labela=' " + (session.getInvoiceLabel().toUpperCase()) + "';\n"
				+ "  if(pU.ps." + scope + ".isinvoice==false) pU.ps." + scope + ".labela=' " + (session.getQuotationLabel().toUpperCase()) + "'; \n" + " return '"
				+ (ApplicationHelper.translate(session, "About to execute")) + " '+pU.ps." + scope + ".labela+' " + (ApplicationHelper.translate(session, "Transaction of Amount")) + ": '+getcomboattr($$('" + scope
				+ "CurrencyID'),'valuesymbol')+' '+$$$('" + scope + "Total')" + "+'<br/> " + (ApplicationHelper.translate(session, "for")) + " '+pU.ps." + scope + ".alertdesc" + "+'<br/> "
				+ (ApplicationHelper.translate(session, "SHOULD I CONTINUE")) + "?';" + "};\n" + " pU.ps." + scope + ".editQtyPrice=function(ele,checklm)\n" + "{\n"
				+ " var actrowc=$(ele).parent().parent().children('td');\n" + " var tqty=filter(actrowc.eq(4).children().eq(0).val());"
				+ " var qty_m=1;try{qty_m=1*actrowc.eq(4).children().eq(1).children().eq(0).val();}catch(exception){}" + " if(isNaN(qty_m)) qty_m=1;"
				+ " if(qty_m==0) qty_m=1;" + "tqty=tqty*qty_m;"
				+ "if(checklm)" + "{"
				+ " if( !actrowc.eq(5).children().eq(0).hasClass('priceedited'))" + "{"
				+ " var SDiscountUsed=false;\n" + "  if(!SDiscountUsed)" + "{" + "      if($$('" + scope + "customertype1').checked && $$$('" + scope
				+ "CustomerID')>0 && UserPreferences['AllowRCustomerPrice']=='1' && actrowc[21].innerHTML!='' ) " + "{"
				+ " var RCustomerPrice=actrowc[21].innerHTML;" + "   var defaultprice=filter(actrowc[15].innerHTML);" + "     var newprice=defaultprice;"
				+ " newprice=todecimal(defaultprice+   (RCustomerPrice.indexOf('%')>-1?defaultprice*(filter2(RCustomerPrice)/100):filter2(RCustomerPrice)) ,"
				+ session.decimalPlaces + ");\n" + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scope + "'),2));" + "SDiscountUsed=true; " + "}" + " }"
				+ "  if(!SDiscountUsed)" + "{" + " var SDiscount='';\n" + "if($$('" + scope + "customertype1').checked && $$$('" + scope
				+ "CustomerID')>0) SDiscount=$('#" + scope + "customerinfolabel span.SDiscount').attr('val')+'';\n"
				+ " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) " + "{" + "       var PSID=actrowc[16].innerHTML ;"
				+ "       var spti1=SDiscount.split(',');\n" + "       var $len=spti1.length;\n" + "       var $i;\n" + "      for($i=0;$i<$len;$i++)\n" + "      {\n"
				+ "          var data_=spti1[$i].split(':');\n" + "          if( data_[0]==PSID) " + "{" + "SDiscountUsed=true; " + "var defaultprice=filter(actrowc[15].innerHTML);"
				+ " var newprice=todecimal(defaultprice+     (data_[1].indexOf('%')>-1?defaultprice*(filter2(data_[1])/100):filter2(data_[1]))   ," + session.decimalPlaces + ");"
				+ "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scope + "')," + session.decimalPlaces + "));" + " break;" + "}\n" + "      }\n" + "}" + " }"
				+ "  if(!SDiscountUsed)" + "{" + "     var PriceDiscountPercent=0;" + "if($$('" + scope + "customertype1').checked && $$$('" + scope
				+ "CustomerID')>0) PriceDiscountPercent=$('#" + scope + "customerinfolabel span.PriceDiscountPercent').attr('val')*1;\n"
				+ "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) " + "{" + "   var defaultprice=filter(actrowc[15].innerHTML);"
				+ "     var newprice=defaultprice;" + "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100)," + session.decimalPlaces + ");\n"
				+ "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scope + "'),2));" + "SDiscountUsed=true; " + "}" + " }" + "  if(!SDiscountUsed)" + "{"
				+ "      if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) " + "{" + "   var defaultprice=filter(actrowc[15].innerHTML);"
				+ "     var newprice=defaultprice;" + "    var spti1=actrowc[17].innerHTML.split(',');\n" + "     var $len=spti1.length;\n" + "    var $i;\n"
				+ "      for($i=0;$i<$len;$i++)\n" + " {\n" + "     var data_=spti1[$i].split(':');\n"
				+ "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-   (data_[1].indexOf('%')>-1?defaultprice*(filter(data_[1])/100):filter(data_[1])) ," + session.decimalPlaces
				+ ");\n" + " }\n" + "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scope + "'),2));" + "}"
				+ "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + scope + "'),2));" + " }" + "}" + "}" + "else {"
				+ "  $(actrowc[5]).children().eq(0).addClass('priceedited');" + "}");

		// stock check, item discounts, item selection, barcode lookup and the new cart row
		ApplicationHelper.appendHtml(out, ""
				+ ((session.hasPrivilege(266)) ? ((" if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps." + scope + ".isinvoice==true)"
						+ "{ alert('" + (ApplicationHelper.translate(session, "Units In stock")) + ": '+(filter(actrowc[13].innerHTML))+' " + (ApplicationHelper.translate(session, "of stock item")) + ": '+unescape(actrowc.eq(1).children().eq(1).text())+' \\n"
						+ (ApplicationHelper.translate(session, "is lesser than the specified  Qty")) + ": '+tqty+'\\n" + (ApplicationHelper.translate(session, "This transaction may not execute")) + "!'); }\n"))
						: "") + "if(pU.ps." + scope + ".isinvoice"
				+ " && UserPreferences['SpecialDiscountAllowed']=='1' && UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + session.hasPrivilege(42) + ")"
				+ "{\n"
				+ "if(UserPreferences['DirectDiscountEntryAllowed']=='0')" + "{" + "$(actrowc[6]).children().eq(0).val('');" + "}"
				+ "       var $i; \n" + "        var curdate=pU.gettoday_int(); \n" + "       var curtime=pU.gettime_int(); \n"
				+ "      for($i=0;$i<pU.ps.specialdiscounts_items.length;$i++) \n" + "      { \n" + "          var objD=pU.ps.specialdiscounts_items[$i]; \n"
				+ "          if( \n" + "                  (objD.Currency==-1 || objD.Currency==$$$('" + scope + "CurrencyID')*1 )"
				+ "               && (objD.StartDate==0 || objD.StartDate<=curdate)" + "               && (objD.StopDate==0  || objD.StopDate>=curdate)"
				+ "               && (objD.StartTime==0 || objD.StartTime<=curtime)" + "               && (objD.StopTime==0  || objD.StopTime>=curtime)"
				+ "               && (objD.MinimumQty<=tqty)" + "               && (objD.ItemType==-1 || objD.ItemType==actrowc[12].innerHTML)"
				+ "               && (objD.ItemIDS=='' || objD.ItemIDS==',,' || objD.ItemIDS.indexOf(actrowc[16].innerHTML+',')>0  || objD.ItemIDS.indexOf('c'+actrowc[20].innerHTML+',')>0)"
				+ "               ) \n" + "               {   \n" + "                    $(actrowc[6]).children().eq(0).val(objD.Discount); \n"
				+ "                    break;    \n" + "               } \n" + "      } \n" + "}\n"
				+ " if(qty_m!=0){" + "if( !$(actrowc[5]).children().eq(0).hasClass('priceedited'))" + " {" + " $(actrowc[5]).children().eq(0).val(format(qty_m*filter($(actrowc[5]).children().eq(0).val())));"
				+ "}\n"
				+ "}\n"
				+ " var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());" + " var PDiscount=0;"
				+ "if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + session.hasPrivilege(42) + ")" + "{\n"
				+ "  PDiscount=$(actrowc[6]).children().eq(0).val();" + " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + session.decimalPlaces
				+ ");" + " else PDiscount=todecimal(filter(PDiscount)," + session.decimalPlaces + ");" + "}"
				+ "if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}" + "var pricecalc=UnitPriceA-PDiscount;"
				+ "actrowc[7].innerHTML=pricecalc+'';\n"
				+ "actrowc[8].innerHTML= getcomboattr($$('" + scope + "CurrencyID'),'valuesymbol')+' '+format( (tqty/qty_m)*pricecalc) ;//Total\n"
				+ "\tpU.ps." + scope + ".calcTotal_Vat(true);\n" + "};\n" + "pU.ps." + scope + ".showItemSelector=function(td)\n" + "{\n" + "pU.ps." + scope + ".activerow=$(td).parent();"
				+ "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
				+ "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
				+ "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();" + "};\n"
				// add an item by barcode or stock id
				+ "pU.ps." + scope + ".selectsearchstockid=function(ele,qty)" + "{\n"
				+ "var dat=filterAlphaNumeric(ele.value);\n"
				+ "dat=dat.toUpperCase();"
				+ " if(dat=='') {ele.focus();return;}"
				+ "if(qty.value=='') {alert('" + (ApplicationHelper.translate(session, "Enter a quantity")) + "');$('#" + scope + "Qtyf').focus();return false;}"
				+ "var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#" + scope + "SalesItems'));" + "if(exists.length==0) " + "  exists=$(\"tr[ssid='R_0_\"+dat+\"']\",$('#" + scope
				+ "SalesItems'));" + "if(exists.length==0) " + "exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#" + scope + "SalesItems'));" + "if(exists.length==0) "
				+ "exists=$(\"tr[barcode='R_0_\"+dat+\"']\",$('#" + scope + "SalesItems'));" + "if(exists.length==0) " + "exists=$(\"tr.bc_\"+dat,$('#" + scope + "SalesItems'));"
				+ "if(exists.length>0) " + "{" + "  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);"
				+ "    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );" + " qtyedito." + eventName + "();" + "} " + "else{"
				+ "pU.ps." + scope + ".activerow.children('td').eq(4).children().eq(0).val(qty.value);"
				+ "  var item=$('.invoiceitempoptable tr.R_1_'+dat);" + "if(item.length==0) " + "item=$('.invoiceitempoptable tr.R_0_'+dat);" + "if(item.length==0) " + "item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);"
				+ "if(item.length>0) " + "{" + "pU.ps." + scope + ".updatecart(null,item);"
				+ "} " + "else{" + "var itemrow=pU.ps." + scope + ".activerow;"
				+ "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + (ApplicationHelper.translate(session, "Loading")) + "...\");" + "itemrow.children('td').eq(10).text(dat);\n" + "pU.ajax({"
				+ "    type: 'GET'," + "   dataType :'xml'," + "   rpMode:2," + "   url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype=" + session.getSaleType()
				+ "&SOSWUnits=1&BarcodeStockID='+dat," + "     success: function(data, textStatus)" + "{" + " var Result = data.getElementsByTagName('Result').item(0);"
				+ "if(Result==null){ " + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> "
				+ (ApplicationHelper.translate(session, "No record found for Barcode or StockID")) + ": \"+dat);" + "return;" + "}"
				+ "itemrow.attr('ssid','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('ID'));\n"
				+ "itemrow.attr('barcode','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('Barcode'));\n"
				+ "itemrow.addClass(Result.getAttribute('BarcodeVaried'));\n"
				+ "var actrowc=itemrow.children('td');\n"
				+ "pU.ps." + scope + ".showmeasurecscaled($(actrowc[4]).children().eq(1),Result.getAttribute('Measure'),Result.getAttribute('MeasureC'));\n"
				+ "$(actrowc[4]).children().eq(0).attr('required','required');\n"
				+ "var tqty=filter($(actrowc[4]).children().eq(0).val());"
				+ " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
				+ " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n"
				+ " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + scope + "CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + scope + "')));//UnitPriceA\n"
				+ "$(actrowc[5]).children().eq(0).attr('required','required');\n"
				+ "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n"
				+ "actrowc[8].innerHTML= getcomboattr($$('" + scope + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + scope + "')) ;//Total\n"
				+ " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n"
				+ " actrowc[11].innerHTML=Result.getAttribute('SellingPriceGlobal');//BaseUnitPrice\n"
				+ "actrowc[12].innerHTML=Result.getAttribute('Type');//Type\n"
				+ " actrowc[15].innerHTML=Result.getAttribute('SellingPriceGlobal');//reatil price\n"
				+ " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n"
				+ " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n"
				+ " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n"
				+ " actrowc[19].innerHTML=Result.getAttribute('Description');//Description\n"
				+ " actrowc[20].innerHTML=Result.getAttribute('CategoryID');//CategoryID\n"
				+ " actrowc[21].innerHTML=Result.getAttribute('RCustomerPrice');//RCustomerPrice\n"
				+ "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n"
				+ "pU.ps." + scope + ".passPriceVariations(actrowc.eq(5),Result.getAttribute('PriceVariations'));\n"
				+ "$(actrowc[4]).children().eq(0)." + eventName + "();\n"
				+ "},"
				+ "     error: function (XMLHttpreq, textStatus) {" + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> "
				+ (ApplicationHelper.translate(session, "Barcode  or StockID")) + ": \"+dat+\" " + (ApplicationHelper.translate(session, "Failed")) + ":\"+textStatus);" + "  }" + "   });"
				+ "pU.ps." + scope + ".addcartrow(false);"
				+ "} "
				+ "} " + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n" + "ele.value='';\n" + "ele.focus();\n" + "};\n"
				// offer the price variations of an item as a select box
				+ "pU.ps." + scope + ".passPriceVariations=function(active_td,pV)\n"
				+ "{\n"
				+ "if(UserPreferences['AllowSellingPriceVariation']=='1'){\n"
				+ "if(pV!=''){\n"
				+ "var spti1=pV.split(',');\n"
				+ "var SellingPrice=filter(active_td.children().eq(0).val());\n"
				+ "var htmlselect='<select class=\"inlinepricevar\" onchange=\"this.previousElementSibling.value=this.options[this.selectedIndex].value; pU.ps." + scope + ".editQtyPrice(this.previousElementSibling,false)\" >' "
				+ "+'<option value=\"'+active_td.children().eq(0).val()+'\" disabled selected hidden></option>'"
				+ "+'<option value=\"'+active_td.children().eq(0).val()+'\">'+active_td.children().eq(0).val()+' : Price</option>';\n"
				+ "for($i_=0; $i_ < spti1.length; $i_++)\n"
				+ "  {                             \n"
				+ "       var data_=spti1[$i_].split(':');   \n"
				+ "       var newprice= " + "getcomboattr($$('" + scope + "CurrencyID'),'valuesymbol')+' '"
				+ "+format(todecimal((SellingPrice+( data_[1].indexOf('%')>-1?(SellingPrice*filter2(data_[1])/ 100):filter2(data_[1]))),"
				+ session.decimalPlaces + ")); \n"
				+ "      htmlselect+='<option value=\"'+newprice+'\">'+newprice+' : '+data_[0]+'</option>'; \n"
				+ "  }\n"
				+ " htmlselect+='</select>';\n"
				+ "active_td.find('select').remove(); \n"
				+ "active_td.append(htmlselect); \n"
				+ "}\n"
				+ "else {"
				+ "active_td.find('select').remove();"
				+ "}\n"
				+ "}\n"
				+ "};\n"
				// unit of measure with its scaled units
				+ " pU.ps." + scope + ".showmeasurecscaled=function(active_element,m,mc)\n" + "{\n"
				+ "active_element.text(m);        "
				+ "if(mc!='' && UserPreferences['AllowSellingPriceVariation']=='0')" + "{" + "var MeasureC=mc.split(',');\n" + "var  sele=\"<select style='max-width: 50px;' onchange='pU.ps."
				+ scope + ".editQtyPrice($(this).parent().prev(),true)'><option value='1'>\"+m+\"</option>\";"
				+ " var qtym=1;"
				+ "for(i=0;i<MeasureC.length;i++)\n" + "{" + "var it=MeasureC[i].split('_');" + "qtym*=it[0];" + "sele+=\"<option value='\"+qtym+\"'>\"+it[1]+\"</option>\" ;" + "}"
				+ "sele+='<select>';" + "active_element.html(sele);" + "}" + "}\n"
				// update cart item
				+ "pU.ps." + scope + ".updatecart=function(active_element,tr_)\n" + "{\n" + "var tr=$(tr_);" + "pU.ps." + scope
				+ ".activerow.attr('ssid',tr.attr('ssid'));\n"
				+ "pU.ps." + scope
				+ ".activerow.attr('barcode',tr.attr('barcode'));\n"
				+ "pU.ps." + scope
				+ ".activerow.addClass(tr.attr('barcodevaried'));\n"
				+ "var actrowc=pU.ps." + scope + ".activerow.children('td');\n"
				+ "var  datarowc=tr.children('td');\n"
				+ "var type=datarowc.eq(2).attr('type')*1;"
				+ "actrowc.eq(4).children().eq(1).text(datarowc.eq(7).text());        "
				+ "pU.ps." + scope + ".showmeasurecscaled($(actrowc[4]).children().eq(1),datarowc[7].innerHTML,datarowc[15].innerHTML);\n"
				+ "if(type==0){ var cur=actrowc.eq(4).children().eq(0).val(); if(cur==='')actrowc.eq(4).children().eq(0).val('1');}"
				+ "if(type==1 && " + (isInvoice && !session.hasPrivilege(265)) + "){ var cur=actrowc.eq(4).children().eq(0).val(); if(cur==='')actrowc.eq(4).children().eq(0).val('1');}"
				+ "var tqty=actrowc.eq(4).children().eq(0).val()*1;"
				+ "actrowc.eq(4).children().eq(0).attr('required','required');\n"
				+ " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc.eq(0)[0].innerHTML;//Description\n"
				+ " actrowc.eq(3)[0].innerHTML=datarowc.eq(5)[0].innerHTML;//WareHouse\n"
				+ " actrowc.eq(5).children().eq(0).val(getcomboattr($$('" + scope + "CurrencyID'),'valuesymbol')+' '+format(filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + scope + "')));//UnitPriceA\n"
				+ "actrowc.eq(5).children().eq(0).attr('required','required');\n"
				+ "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n"
				+ "actrowc.eq(8)[0].innerHTML= getcomboattr($$('" + scope + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + scope + "')) ;//Total\n"
				+ " actrowc.eq(10)[0].innerHTML=datarowc.eq(3)[0].innerHTML;//Service/StockID\n"
				+ " actrowc.eq(11)[0].innerHTML=datarowc.eq(1).attr('spg');//BaseUnitPrice\n"
				+ "actrowc.eq(12)[0].innerHTML=type;//Type\n"
				+ " actrowc.eq(15)[0].innerHTML=datarowc.eq(1).attr('spg');//reatil price\n"
				+ " actrowc.eq(16)[0].innerHTML=datarowc.eq(9)[0].innerHTML;//PSID\n"
				+ " actrowc.eq(17)[0].innerHTML=datarowc.eq(8)[0].innerHTML;//Whole sale price Discount rates\n"
				+ " actrowc.eq(18)[0].innerHTML=datarowc.eq(6)[0].innerHTML;//Taxable\n"
				+ " actrowc.eq(19)[0].innerHTML=datarowc.eq(10)[0].innerHTML;//Full Description\n"
				+ " actrowc.eq(20)[0].innerHTML=tr.attr('cid');//CategoryID\n"
				+ " actrowc.eq(21)[0].innerHTML=datarowc.eq(14)[0].innerHTML;//RCustomerPrice\n"
				+ "pU.ps." + scope + ".passPriceVariations(actrowc.eq(5),datarowc.eq(13)[0].innerHTML);\n"
				+ "if(type==1) actrowc.eq(13)[0].innerHTML=datarowc.eq(4)[0].innerHTML;//UnistInStock\n"
				+ "if(tqty>0)" + "pU.ps." + scope + ".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n"
				+ "else "
				+ "pU.ps." + scope + ".addcartrow(true);"
				+ "actrowc=datarowc=null;\n"
				+ ((isInvoice && !session.hasPrivilege(265)) ? "pU.disallow_RU();" : "")
				+ "\n"
				+ "};\n"
				// append an empty row to the cart
				+ "pU.ps." + scope + ".addcartrow=function(fromblur)\n" + "{\n" + "\tvar len= $(\"#" + scope
				+ "SalesItems\").find(\"tr\").length;\n"
				+ "var textval='1';\n"
				+ "if(len>1) try{textval= $(\"#" + scope + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
				+ "if( textval!=''){"
				+ "\t\n"
				+ " var rowlen=0;"
				+ " try{rowlen=1*$(\"#" + scope + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n"
				+ "  rowlen+=1;"
				+ "\t\n"
				+ "\t//construct object\n" + " var cartitemid='" + (scope) + "item_'+rowlen;" + " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
				+ " cartitem +='<td>'+len+'</td>';//S/N\n"
				+ " cartitem +='<td class=\"link \"  onclick=\"pU.ps." + scope
				+ ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scope + ".updatecart\"/><span>" + (ApplicationHelper.translate(session, "Click to select an item"))
				+ "</span></td>';//Description\n"
				+ " cartitem +='<td class=\" \"  style=\"" + ((session.getSettingInt("AllowAddNotesToInvoiceItems") == 1) ? "" : "display:none;") + "\" >"
				+ "<input class=\"inlineeditor\" maxlength=\"240\" /></td>';//Notes\n"
				+ " cartitem +='<td class=\" \"  style=\"" + (((session.getSaleType() != 0 && session.hasPrivilege(53)) ? "" : "display:none;")) + "\" ></td>';//WareHouse\n"
				+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor inlineeditor2 numeric \" value=\"\" " + priceReadonly + " " + eventAttr
				+ "=\"pU.ps." + scope + ".editQtyPrice(this,true)\" errmsg=\"Enter the Quantity\"/><span></span></td>';//Qty\n"
				+ " cartitem +='<td class=\" " + (session.getSettingInt("AllowSellingPriceVariation") == 1 ? "inlineeditor_td" : "")
				+ " \" ><input class=\"inlineeditor " + (session.getSettingInt("AllowSellingPriceVariation") == 1 ? "inlineeditor_abs" : "") + " \"  "
				+ qtyReadonly + " " + eventAttr
				+ "=\"pU.ps." + scope + ".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n"
				+ " cartitem +='<td style=\"" + discountsl + "\" ><input " + ((session.getSettingInt("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor\"  " + eventAttr + "=\"pU.ps." + scope + ".editQtyPrice(this,false)\" /></td>';"
				+ " cartitem +='<td style=\"" + discountsl
				+ "\" ></td>';"
				+ " cartitem +='<td></td>';//Total\n"
				+ " cartitem +='<td><a  style=\"" + ((isInvoice && !session.hasPrivilege(265)) ? "display:none;" : "") + "\" onclick=\"pU.ps." + scope
				+ ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
				+ " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n" + " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n"
				+ " cartitem +='<td class=\"hide\">0</td>';//Type\n"
				+ " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n" + " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");

		// Hidden cells 15 to 17 feed editQtyPrice, which reprices a row on quantity edits unless
		// the price was typed by hand (that adds the priceedited class). From the retail price in
		// cell 15 it uses the first rule that applies: a registered customer's RCustomerPrice from
		// cell 21, that customer's rate for the PSID in cell 16, the customer's
		// PriceDiscountPercent, then the wholesale tiers in cell 17, where the last tier reached
		// wins, so 10:5%,50:10% at 60 units takes 10% off. Each result is divided by getToGCRate.
		ApplicationHelper.appendHtml(out,
				" cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n" + " cartitem +='<td class=\"hide\"></td>';//PSID\n"
						+ " cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n");

		// totals, payment, reset and helper functions
		ApplicationHelper.appendHtml(out, " cartitem +='<td class=\"hide\"></td>';//Taxable\n" + " cartitem +='<td class=\"hide\"></td>';//Full Description\n"
				+ " cartitem +='<td class=\"hide\"></td>';//CategoryID\n" + " cartitem +='<td class=\"hide\"></td>';//RCustomerPrice\n" + " cartitem +='</tr>';\t\n"
				+ "\t//inject into table object\n" + "\t$(\"#" + (scope) + "SalesItems tbody\").append(cartitem);\n" + "cartitem=null;  \n" + " }\n"
				+ "\tpU.ps." + scope + ".sortcartitem();\n" + " pU.ps." + scope + ".focusneeder();\n" + "};\n" + " pU.ps." + scope
				+ ".calcTotal_Vat=function(fromblur)\n" + "{\n" + "\tvar obj= $(\"#" + scope + "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;"
				+ "     var Amount=0;\n" + "     var AmountV=0;\n" + "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n"
				+ "\t\tAmount+=(1*filter(obj.eq(i).children().eq(8)[0].innerHTML));\n"
				+ "\tif(1*filter(obj.eq(i).children().eq(18)[0].innerHTML)==1)\t" + "             AmountV+=(1*filter(obj.eq(i).children().eq(8)[0].innerHTML));\n" + "\t}\n"
				+ "   \n" + "  $$('" + scope + "Total').value=Amount;\n"
				+ ("if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1' && " + session.hasPrivilege(42) + ")" + "{\n" + "var itemspecificdiscount=false;"
						+ "for(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "{\n"
						+ "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n" + "}\n" + "if(itemspecificdiscount)" + "{" + "$$('" + scope
						+ "DiscountPercent').value=''; \n" + "$$('" + scope + "Discount').value=''; \n" + "$('#" + scope + "DiscountControlDiv').addClass('hide');" + "}" + "else{"
						+ "$('#" + scope + "DiscountControlDiv').removeClass('hide');" + "}" + "if(!itemspecificdiscount)" + "{"
						+ "if(UserPreferences['DirectDiscountEntryAllowed']=='0')" + "{" + "$$('" + scope + "DiscountPercent').value=''; \n" + "$$('" + scope
						+ "Discount').value=''; \n" + "}" + "var autodiscountgotten=false;"
						+ ("if(!autodiscountgotten && pU.ps." + scope + ".isinvoice && UserPreferences['SpecialDiscountAllowed']=='1')" + "{\n"
								+ "       var $i; \n" + "        var curdate=pU.gettoday_int(); \n" + "       var curtime=pU.gettime_int(); \n"
								+ "      for($i=0;$i<pU.ps.specialdiscounts.length;$i++) \n" + "      { \n" + "          var obj=pU.ps.specialdiscounts[$i]; \n"
								+ "          if( \n" + "                  (obj.Currency==-1 || obj.Currency==$$$('" + scope + "CurrencyID')*1 )"
								+ "               && (obj.StartDate==0 || obj.StartDate<=curdate)" + "               && (obj.StopDate==0  || obj.StopDate>=curdate)"
								+ "               && (obj.StartTime==0 || obj.StartTime<=curtime)" + "               && (obj.StopTime==0  || obj.StopTime>=curtime)"
								+ "               && (obj.MinimumAmount<=Amount)" + "               ) \n" + "               {   \n"
								+ "if(obj.Discount.indexOf('%')>0) $$('" + scope + "DiscountPercent').value=filter(obj.Discount); \n"
								+ "else  $$('" + scope + "Discount').value=filter(obj.Discount); \n"
								+ "                    autodiscountgotten=true;\n" + "                    break;    \n" + "               } \n" + "      } \n"
								+ "}\n")
						+ ("if(!autodiscountgotten && pU.ps." + scope
								+ ".isinvoice && UserPreferences['PointAccuSystem']=='1' && $$('" + (scope) + "PointValueUsed').checked  && $$('" + scope + "customertype1').checked && $$$('"
								+ (scope) + "CustomerID')>0)" + "{" + "var PointValue=$('#" + scope + "customerinfolabel span.PointValue').attr('val')*1;\n"
								+ "if(PointValue>=UserPreferences['MinimumPointValueRequired'])\n" + " {\n"
								+ "   PointValue=todecimal(PointValue/getToGCRate('" + (scope) + "'),2);\n" + " if(PointValue>0)\n" + " {\n"
								+ "    if($$$('" + scope + "Discount')=='') $$('" + scope + "Discount').value=PointValue;\n"
								+ " autodiscountgotten=true;\n" + " }\n" + " }\n" + "}")
						+ "}"
						+ " var discountpercent=$$$('" + scope + "DiscountPercent');\n" + " if(discountpercent!=''){" + "$$('" + scope
						+ "Discount').value=todecimal((discountpercent*1/100)*Amount ," + session.decimalPlaces + ");  }        \n" + " if(filter($$('" + scope
						+ "Discount').value)>Amount) $$('" + scope + "Discount').value='';\n" + "}\n" + " AmountV=AmountV-1*(filter($$('" + scope
						+ "Discount').value));\n" + "if(AmountV<0) AmountV=0;\n"

						// vat
						+ "$$('" + scope + "Vat').value=todecimal( (pU.ps." + scope + ".VatRate/100)*AmountV ,2);\n"

						// to pay
						+ "  if(pU.ps." + scope + ".VatInclusive==1) \n" + "  {\n" + "  $$('" + scope + "ToPay').value=$$$('" + scope + "Total')-1*(filter($$('" + scope
						+ "Discount').value));\n" + "  }\n" + "  else\n" + "  {\n" + "\t$$('" + scope + "ToPay').value= 1*$$('" + scope + "Total').value+ $$('" + scope
						+ "Vat').value*1 -1*(filter($$('" + scope + "Discount').value)) ;\n" + "  }\n"

						+ "$$('" + scope + "Total').value=format($$$('" + scope + "Total'));" + "$$('" + scope + "Vat').value=format($$$('" + scope + "Vat'));"
						+ "$$('" + scope + "ToPay').value=format($$$('" + scope + "ToPay'));"
						+ "       if((($$('" + scope + "customertype0') && $$('" + scope
						+ "customertype0').checked) || UserPreferences['RegCustomerPaysComplete']=='1') && $$('" + scope + "Paid')){ $$('" + scope
						+ "Paid').value=$$$('" + scope + "ToPay');" + " if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='0') $$('" + scope
						+ "Paid').value='0'; " + "if( filter($$$('" + scope + "Paid'))>0) $('#" + scope + "Paid').blur();" + "}"

						// total without vat and discount
						+ "  if(pU.ps." + scope + ".VatInclusive==1) \n" + "  {\n" + " $$('" + scope + "TheTotal').value= filter($$$('" + scope + "Total'))-filter($$$('" + scope
						+ "Vat'))-1*(filter($$('" + scope + "Discount').value));\n" + "  }\n" + "  else\n" + "  {\n" + " $$('" + scope
						+ "TheTotal').value= filter($$$('" + scope + "Total'))-1*(filter($$('" + scope + "Discount').value));\n" + "  }\n"

						+ "pU.ps." + scope + ".addcartrow(fromblur);" + " pU.ps." + scope + ".calcchange();"
						+ " if(window.dpole  ) " + "{"
						+ "if(Amount>0) window.dpole.showCustomerDisplayData2('To Pay:',getcomboattr($$('" + scope + "CurrencyID'),'valuename')+$$$('" + scope + "ToPay'));\n"
						+ "}\n" + "};\n" + "pU.ps." + scope + ".calcchange=function()\n" + "{\n"
						+ (((session.getSettingInt("TreatOverPaymentAsChange") == 1) ? ("if($$('" + scope + "Change'));" + "else return;" + "var change= 1*filter($$$('"
								+ scope + "Paid')) - 1*filter($$$('" + scope + "ToPay'));" + "if ($$('" + scope + "customertype1').checked && $$('" + scope
								+ "Poption_0').checked && change>0) {" + "$('#" + scope + "changediv').show();" + " $$('" + scope + "Change').value=format(change);" + "}\n"
								+ "else{" + "$('#" + scope + "changediv').hide();" + " $$('" + scope + "Change').value=0;" + "}") : ""))
						+ "};\n" + "pU.ps." + scope + ".deletecartitem=function(ind)\n" + "{\n" + "\t//delete item from table \n"
						+ "\t$(\"#" + scope + "item_\"+ind).remove();\n" + "\t\n" + "\tpU.ps." + scope
						+ ".calcTotal_Vat();\n" + "\treturn false;\n" + "\t\n" + "};\n"

						+ "pU.ps." + scope + ".resetform_customerchange_hider=function(caller)\n" + "{\n" + "switch(caller){\n" + "case 0:\n" + "$('#" + scope
						+ "customerinfolabel').hide();" + "$('#" + scope + "NewCustomer').show();\n" + " break;\n" + "case 1:\n" + "$('#" + scope
						+ "NewCustomer').hide();" + "$('#" + scope + "customerinfolabel').show();\n" + "break;\n" + "}\n" + " pU.ps." + scope + ".calcchange();"
						+ "};\n"

						+ "pU.ps." + scope + ".resetform_customerchange=function(caller)\n" + "{\n"
						+ "if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' || UserPreferences['AllowDiscountPriceLevels']=='1') pU.ps."
						+ (scope) + ".resetform(0);\n" + "switch(caller){\n" + "case 0:\n" + "$$('" + scope + "Paid').value=$$$('" + scope + "ToPay');" + "$('#"
						+ scope + "Paid').attr('readonly','readonly');" + " break;\n" + "case 1:\n" + "if(UserPreferences['RegCustomerPaysComplete']=='0') $$('" + scope
						+ "Paid').value=0; " + "if(UserPreferences['CustomersMakePaymentsDuringInvoicing']=='1') $('#" + scope + "Paid').removeAttr('readonly'); "
						+ "else $('#" + scope + "Paid').attr('readonly','readonly');   " + "break;\n" + "}\n" + "pU.ps." + scope
						+ ".resetform_customerchange_hider(caller);\n" + "};\n"

						// form reset
						+ " pU.ps." + scope + ".resetform=function(InvoiceID)\n" + "{\n"
						+ ((isInvoice && !session.hasPrivilege(265)) ? "pU.allow_RU();" : "")
						+ "pU.ps." + scope + ".VatRate=   " + session.vatRate + " ;\n" + "pU.ps." + scope + ".VatInclusive=   " + session.vatInclusive + " ;\n" + "\t$(\" .item\",$(\"#" + scope
						+ "SalesItems\")).remove();\n" + "\t$$('" + scope + "Total').value=\"\";\n" + "\t$$('" + scope + "Vat').value=\"\";\n" + "\t$$('" + scope
						+ "ToPay').value=\"\";\n"

						+ "      $$('" + scope + "Paid').value=\"0\";\n" + "      $$('" + scope + "Discount').value=\"\";\n" + "      $$('" + scope
						+ "DiscountPercent').value=\"\";\n" + "     if($$('" + scope + "PaidCASH')) $$('" + scope + "PaidCASH').value=\"0\";\n" + "     if($$('" + scope
						+ "PaidBANK')) $$('" + scope + "PaidBANK').value=\"0\";\n" + "   if($$('" + scope + "Supplied'))   $$('" + scope
						+ "Supplied').value='1';\n" + "   if($$('" + scope + "NewCustomerName'))    $$('" + scope
						+ "NewCustomerName').value=UserPreferences['DefaultWalkinCustomerName'];\n" + "   if($$('" + scope + "NewCustomerAddress'))  $$('" + scope
						+ "NewCustomerAddress').value='';\n" + "   if($$('" + scope + "NewCustomerMobile'))   $$('" + scope + "NewCustomerMobile').value='';\n"
						+ "   if($$('" + scope + "NewCustomerEmail'))   $$('" + scope + "NewCustomerEmail').value='';\n" + "   if($$('" + scope
						+ "Notes'))   $$('" + scope + "Notes').value='';\n"

						+ ("" + ((session.getDefaultPaymentMethod() == 1) ? ("" + "if($$('" + scope + "Poption_0')) " + "{" + "  toggleHide('" + scope
								+ "SplitPayment','');\n" + " if(UserPreferences['DefaultPaymentMethod']=='0')" + "{" + "$$('" + scope
								+ "Poption_0').checked=true;\n" + " $('#" + scope + "bankinfodisplay').hide();" + "}\n" + "else{" + "$$('" + scope
								+ "Poption_1').checked=true;\n" + " $('#" + scope + "bankinfodisplay').show();" + "}\n" + "}\n") : "") + "") + "  if($$('" + scope
						+ "customertype1').checked) pU.ps." + scope + ".resetform_customerchange_hider(1);\n" + "  else pU.ps." + scope
						+ ".resetform_customerchange_hider(0);\n"

						+ "pU.ps." + scope + ".invoicecompleted(InvoiceID);\n" + "pU.ps." + scope + ".addcartrow();" + "};\n"

						+ "  pU.ps." + scope + ".invoicecompleted=function(tid){" + "if(pU.ps." + scope + ".isinvoice==true) " + " {"
						+ " if(window.dpole){ " + "if(tid>0) {"
						+ "window.dpole.showCustomerDisplayThankyouMessage(); "
						+ " setTimeout( function () {window.dpole.showCustomerDisplayWelcomeMessage();}, 7000 );"
						+ "}"
						+ "else window.dpole.showCustomerDisplayWelcomeMessage();\n"
						+ "}\n"
						+ " }\n"
						+ "};\n"

						+ "  pU.ps." + scope + ".togglewarehouse=function(wid){"
						+ "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n"
						+ "pU.ajaxAform($('#invoiceitempop_form'),'','');" + "};\n"

						+ " pU.ps." + scope + ".sortcartitem=function()\n" + "{\n" + "//get number of children in SaleItems\n" + "\tvar obj= $(\"#" + scope
						+ "SalesItems\").find(\"tr\")\n" + "\tvar len=obj.length;\n" + "\tvar i=1;\n"
						+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n" + "\t{\n" + "\t\tobj.eq(i).children()[0].innerHTML=(i);\n" + "\t}\n"
						+ "pU.ps." + scope + ".activerow=obj.eq(len-1);" + "};\n"

						// first calculation of the cart
						+ "pU.ps." + scope + ".calcTotal_Vat();\n"
						+ ((isInvoice && !session.hasPrivilege(265)) ? "pU.hideMDI_Rbutton($('#" + (scope) + "SalesItems'));" : "")
						+ "\n"

						+ " if(window.dpole) window.dpole.showCustomerDisplayWelcomeMessage();\n"

						+ "\t\t\t\t  </script> \n"));
	}

	/**
	 * Writes a panel of custom fields for the given table type with two buttons: Cancel hides the
	 * panel and refocuses the barcode box through focusneeder2, Proceed hides it and calls
	 * pU.ps.{scope}.writeInvoiceConfirm.
	 */
	protected void renderExtraFields(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, String type) {
		// The id and class keep the invoiceextrafeilds spelling, which the button handlers below
		// select by.
		ApplicationHelper.appendHtml(out, "<div id=\"" + scope + "invoiceextrafeilds" + "\" class=\"invoiceextrafeilds form-horizontal\" >");
		ApplicationHelper.appendHtml(out, "<h3  class=\"center no-margin\" >" + (ApplicationHelper.translate(session, "Additional Information")) + "</h3>");

		// The type argument is the table name passed to writeCustomFields, as renderForm does with
		// invoice and invoicep.
		ApplicationHelper.writeCustomFields(request, out, session, db, scope, type);

		// cancel and proceed buttons
		ApplicationHelper.appendHtml(out, ("<div class=\"clear right\"  >" + "<input  type=\"button\"   class=\"btn btn-default pull-left\" value=\"" + (ApplicationHelper.translate(session, "Cancel"))
				+ "\" onclick=\"$('#" + scope + "invoiceextrafeilds" + "').hide();pU.ps." + scope + ".focusneeder2();\"   />")
				+ ("<input  type=\"button\"   class=\"btn btn-primary\" value=\"" + (ApplicationHelper.translate(session, "Proceed"))
						+ "\" onclick=\"$('#" + scope + "invoiceextrafeilds" + "').hide();pU.ps." + scope
						+ ".writeInvoiceConfirm();\"  id=\"" + scope + "invoiceextrafeilds_proceed\" />")
				+ ("</div>") + ("</div>"));

	}

	/**
	 * Writes a payment receipt for an invoice and updates the linked records: for bank payments
	 * the account balance and its last-transaction chain, then the customer balance, the invoice's
	 * ReceiptID column picked by idsuffix, an activity log and a journal entry. Bank details come
	 * from the request rather than the parameters. id 0 takes a new id from the sequence, a
	 * positive id is written as given. SneakyThrows lets checked exceptions from the calls below
	 * pass without a throws clause.
	 */
	@SneakyThrows
	protected int insertReceipt(HttpServletRequest request, StringBuilder out, UserSession session, DbConnection db, String scope, int id, int paymentMode, String idsuffix, int refid, String referIdsOne, String referIdsTwo, int debitCurrency, double amount,
			int ltid, int ltype, String createdAt, String modifiedAt, String remarks, float togc, String userId, String referenceTableTwo) {
		// bank info
		String b_branch = ApplicationHelper.getRequestText(request, "BankBranch");
		// Branch, reference and depositor are read as text; for non-cash modes they are quoted
		// further down before going into the INSERT.
		String b_refno = ApplicationHelper.getRequestText(request, "RefNo");
		String b_depositor = ApplicationHelper.getRequestText(request, "BankDepositor");
		// Account and payment type ids; paymentMode 0 resets both to 0 below.
		int bankaccid = ApplicationHelper.getRequestId(request, "BankAccID");
		int paymenttype = ApplicationHelper.getRequestId(request, "BankPType");
		String date = ApplicationHelper.getRequestDateOrEmpty(request, session, "BankDate");
		// The date is quoted as a SQL string when present; otherwise the bare word NULL is used,
		// since the value is spliced straight into the INSERT.
		if (ApplicationHelper.hasValue(date)) date = "'" + date + "'";
		else date = "NULL";

		// a bank payment needs a reference number and a bank account
		if (paymentMode == 1 && ApplicationHelper.isEmpty(b_refno)) {
			// Only mode 1 demands a reference number and an account; with the form's N/A default
			// this triggers only when RefNo was cleared or not posted.
			throw new ValidationException("" + (ApplicationHelper.translate(session, "Payment Mode: BANK specified, but no Bank Transaction Refrence Number Provided")));
		}
		if (paymentMode == 1 && bankaccid == 0) throw new ValidationException("" + (ApplicationHelper.translate(session, "Payment Mode: BANK specified, but no Bank Account was specified")));

		// cash payments carry no bank details
		if (paymentMode == 0) {
			// Cash receipts store SQL NULL for the bank text fields and 0 for account and type;
			// the unquoted NULL strings become NULL literals in the INSERT.
			b_branch = ("NULL");
			bankaccid = 0;
			b_depositor = ("NULL");
			b_refno = ("NULL");
			date = ("NULL");
			paymenttype = 0;
		} else {
			// the bank reference number may have to be unique
			if (session.getSettingInt("UniqueBankRefNo") == 1) {
				// With UniqueBankRefNo=1 any existing receipt with the same RefNo aborts the write
				// and names that receipt's id; the check runs for every mode other than 0.
				QueryResult rs1 = db.query("select `ID` from `receipts` where `RefNo`='" + b_refno + "' limit 1");
				if (rs1.next()) {
					throw new ValidationException("A receipt already exist with the given Bank-RefNo Receipt-ID:" + rs1.getString("ID"));
				}
				rs1.close();
			}
			// Quoting happens only after the uniqueness check, which needs the raw value.
			b_branch = ("'" + b_branch + "'");
			b_refno = ("'" + b_refno + "'");
			b_depositor = ("'" + b_depositor + "'");
		}

		// get bank balance and update bank balance if paid by bank
		double reference_index = 0;
		// BLTID and BLTType receive the bank account's previous last-transaction pointer, and GLAM
		// its mapped GL account; all three stay 0 outside mode 1.
		int BLTID = 0;
		int BLTType = 0;

		int GLAM = 0;
		if (paymentMode == 1) {
			QueryResult rs1 = db.query(" select `ID`,`CurrentBal`,`Currency`,`BLTID`,`BLTType`,`GLAM` from `bankacc`  where  `ID`='" + bankaccid + "'");
			if (!rs1.next()) {
				throw new ValidationException("" + (ApplicationHelper.translate(session, "Bank Account Not Found for")) + " ID:" + bankaccid);
			}
			// A GLAM above 0 is later handed to the journal code through a request attribute.
			GLAM = rs1.getInt("GLAM");
			int currentbankcur = rs1.getInt("Currency");
			reference_index = rs1.getDouble("CurrentBal");

			// reference_index becomes the bank balance after this payment, e.g. 500 plus 120 gives
			// 620, and is stored in the receipt as BCurrentBal; outside mode 1 it stays 0.
			reference_index += amount;

			BLTID = rs1.getInt("BLTID");
			BLTType = rs1.getInt("BLTType");
			rs1.close();

			// ensure the currencies are the same
			if (currentbankcur != debitCurrency) {
				// A bank payment must be in the account's own currency; a mismatch throws before
				// the balance update below.
				throw new ValidationException(
						ApplicationHelper.translate(session, "Transaction  Currency") + ": " + debitCurrency + " " + (ApplicationHelper.translate(session, "is Different from the Specified Bank Account Currency")) + ": "
								+ currentbankcur + "");
			}

			// The bank balance is raised by the amount in transaction currency, which the check
			// above makes equal to the account currency.
			db.execute("update `bankacc` set `CurrentBal`=`CurrentBal`+'" + amount + "'   where  `ID`='" + bankaccid + "'");
		}

		// The contact name is the company name when it is not empty, else Title and FirstName; it
		// only feeds the journal description.
		QueryResult receipt = db.query(" select `CurrentBal`,IF(LENGTH(`CompanyName`)>0,`CompanyName`,concat(`Title`,' ',`FirstName`)) as `ContactName` from `customers`  where  `ID`='"
				+ referIdsOne + "'");
		// A missing customer closes the result and throws.
		if (db.count(receipt) < 1) {
			receipt.close();
			throw new ValidationException(
					"" + (ApplicationHelper.translate(session, session.getCustomerLabel())) + " " + (ApplicationHelper.translate(session, "Account Not Found for")) + " ID:" + referIdsOne);
		}
		receipt.next();
		String customer_name = receipt.getString("ContactName");
		double newBalance = receipt.getDouble("CurrentBal");
		receipt.close();

		// Customer balances are kept after conversion with togc: an amount of 100 at togc 1.5 adds
		// 150 to the customer row, and newBalance, the balance after this receipt, is stored on
		// the receipt.
		double amt_in_base = 1 * amount * togc;
		newBalance += amt_in_base;

		// account post fields
		String categoryid, subcategoryid;
		categoryid = ApplicationHelper.sanitize(ApplicationHelper.getRequestValue(request, "CategoryID"));
		subcategoryid = ApplicationHelper.sanitize(ApplicationHelper.getRequestValue(request, "SubCategoryID"));

		// If either part is missing both fall back to 23 and 39, so a receipt never gets a
		// category without its subcategory.
		if (ApplicationHelper.isEmpty(categoryid) || ApplicationHelper.isEmpty(subcategoryid)) {
			categoryid = "23";
			subcategoryid = "39";
		}
		// Purpose joins the translated invoice label, the invoice id and, when given,
		// referenceTableTwo in brackets, e.g. Invoice:42 (x).
		String purpose = ApplicationHelper.translateLabel(session, session.getInvoiceLabel()) + ":" + refid + " " + (ApplicationHelper.hasValue(referenceTableTwo) ? "(" + referenceTableTwo + ")" : "");

		// insert receipt
		db.execute("INSERT INTO `receipts` set  " + "`ID` ="
				+ ((id > 0) ? id : "seq_next_val('receipts')")
				+ ("" + ",`CustomerID` ='" + referIdsOne + "'"
						+ ",`CustomerIDA`= '" + referIdsTwo + "'"
						+ ",`Amount` ='" + amount + "'" + ",`Currency` ='" + debitCurrency + "'" + ",`Purpose` ='" + purpose + "'" + ",`PaymentMode` ='" + paymentMode + "'")
				+ "" + ((bankaccid > 0) ? ",`BankAccID` =" + bankaccid + "" : "") + ",`BankPType` =" + paymenttype + ",`BankBranch` =" + b_branch + "" + ",`RefNo` ="
				+ b_refno + "" + ",`BankDepositor` =" + b_depositor + "" + ",`BankDate`=" + date + ""
				+ ",`CurrentBal` ='" + newBalance + "'" + ",`UserID` ='" + userId + "'" + ",`DateTime`=" + createdAt + "" + ",`DateTime_`=" + createdAt + "" + ",`LocationID`='"
				+ session.getLocationId() + "'" + ",`BCurrentBal`='" + reference_index + "'"
				+ ",`CategoryID`=" + categoryid + "" + ",`SubCategoryID`=" + subcategoryid + ""
				+ ",`ToGCRate`=" + togc + "" + ",`LTID`=" + ltid + "" + ",`LTType`=" + ltype + "" + ",`DateTimeWritten`=" + ((modifiedAt == null) ? "ADDTIME(UTC_TIMESTAMP(),'00:00:01')" : modifiedAt)
				+ ",`DateTimeWritten_`=" + ((modifiedAt == null) ? "ADDTIME(UTC_TIMESTAMP(),'00:00:01')" : modifiedAt)
				+ ",`DateLastEdited`=ADDTIME(UTC_TIMESTAMP(),'00:00:01')"

				+ "");

		// With id 0 the INSERT used seq_next_val, so the new id is read back from the connection;
		// otherwise the given id is used.
		int rid = 0;
		if (id == 0) {
			rid = db.getNextId();
		} else rid = id;

		// customer balance and last transaction
		db.execute("update `customers`" + " set `CurrentBal`=`CurrentBal`+'" + amt_in_base + "'" + ", `LTID`=" + rid + ",`LTType`='" + 2 + "'" + "   where  `ID`='"
				+ referIdsOne + "'");

		ApplicationHelper.logActivity(request, session, db, ((id > 0) ? ApplicationHelper.translateLabel(session, "Edited") : ApplicationHelper.translateLabel(session, "Wrote")) + " " + ApplicationHelper.translateLabel(session, "Payment Receipt")
				+ " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + rid + " " + ApplicationHelper.translateLabel(session, "for") + " " + ApplicationHelper.translateLabel(session, session.getCustomerLabel()) + ": " + referIdsOne
				+ " Amount: " + ApplicationHelper.formatMoney(amount, session.getCurrencyName(debitCurrency)));

		// idsuffix picks the invoice column, so a suffix of 2 would target ReceiptID2; refid is
		// the invoice whose row gets the receipt id.
		db.execute("update `invoice` set `ReceiptID" + idsuffix + "`=" + rid + "  where  `ID`='" + refid + "'");

		// Only bank payments update the chain: the receipt stores the account's previous last
		// transaction, then the account points at this receipt, giving a backward-linked list of
		// bank transactions.
		if (paymentMode == 1) {
			// chain the receipt and the bank account's last transaction
			db.execute("update `receipts` set `BLTID`='" + BLTID + "',`BLTType`='" + BLTType + "'" + "   where  `ID`=" + rid + "");
			db.execute("update `bankacc` set `BLTID`=" + rid + ",`BLTType`='" + 2 + "'" + "   where  `ID`='" + bankaccid + "'");
		}
		// GL account mapped to the bank account
		if (paymentMode == 1 && GLAM > 0) {
			// The mapped GL account is passed to the journal code through the DiD_6_Man request
			// attribute.
			request.setAttribute("DiD_6_Man", GLAM);
		}

		// post journal entry
		AccountingUtil.createJournalEntry(request, db, session, rid, (paymentMode == 0) ? 5 : 6, amount * togc, ApplicationHelper.toSqlDate(remarks), ApplicationHelper.translateLabel(session, "Payment Receipt") + " " + ApplicationHelper.translateLabel(session, "with") + " ID:" + rid + " Name:" + customer_name);

		// The receipt id is returned so callers can link it further.
		return rid;
	}

	/**
	 * Records a loyalty point movement for an invoice and returns the customer's new point
	 * balance. type 1 earns points from the invoice amount using InvoiceToPointRate, type -1
	 * spends points for a discount amount using PointToDiscountRate, and any other type writes
	 * nothing and returns pbalance unchanged. Each movement is logged in pointslog and applied to
	 * customers.PointBal.
	 */
	@SneakyThrows
	protected double applyPointsDiscount(HttpServletRequest request, StringBuilder out, DbConnection db, UserSession session, int type, int refId, int referIdsOne, double amount, double pbalance) {
		if (type == 1) {
			// The setting has the form a=b: with 100=1 an invoice of 2500 earns 2500/100*1 = 25
			// points. A setting without = makes rates[1] throw, and a zero divisor gives a
			// non-finite result because the division is done in double.
			String[] rates = session.getSettingString("InvoiceToPointRate").split("=");
			int rate1 = ApplicationHelper.toInt(rates[0]);
			int rate2 = ApplicationHelper.toInt(rates[1]);
			double num = ((amount / rate1) * rate2);
			pbalance = (pbalance + num);

			// The log row stores the points moved, the resulting balance and the two rate parts.
			db.execute(("insert into `pointslog` set" + "`ID`=seq_next_val('pointslog')" + ",`DateTime`=UTC_TIMESTAMP()" + ",`DateTime_`=UTC_TIMESTAMP()" + ",`CustomerID`='"
					+ referIdsOne + "'" + ",`InvoiceID`='" + refId + "'" + ",`PType`='" + type + "'" + ",`Points`='" + num + "'" + ",`Balance`='" + pbalance + "'" + ",`Rate1`='" + rate2
					+ "'" + ",`Rate2`='" + rate1 + "'"));

			db.execute("update `customers` set `PointBal`=`PointBal`+'" + num + "' where  `ID`='" + referIdsOne + "'");
		}
		if (type == -1) {
			// With 10=1, a discount of 50 costs 50/1*10 = 500 points, taken off both pbalance and
			// PointBal.
			String[] rates = session.getSettingString("PointToDiscountRate").split("=");
			int rate1 = ApplicationHelper.toInt(rates[0]);
			int rate2 = ApplicationHelper.toInt(rates[1]);
			// num is deductible Points
			double num = ((amount / rate2) * rate1);
			pbalance = (pbalance - num);
			db.execute(("insert into `pointslog` set" + "`ID`=seq_next_val('pointslog')" + ",`DateTime`=UTC_TIMESTAMP()" + ",`DateTime_`=UTC_TIMESTAMP()" + ",`CustomerID`='"
					+ referIdsOne + "'" + ",`InvoiceID`='" + refId + "'" + ",`PType`='" + type + "'" + ",`Points`='" + num + "'" + ",`Balance`='" + pbalance + "'" + ",`Rate1`='" + rate1
					+ "'" + ",`Rate2`='" + rate2 + "'"));

			db.execute("update `customers` set `PointBal`=`PointBal`-'" + num + "' where  `ID`='" + referIdsOne + "'");
		}

		return pbalance;
	}

	/**
	 * Pays a referral commission on invoice id by running the journal writer servlet in-process
	 * with a wrapped request, as a credit journal for customerId, then stores the new journal id
	 * on the invoice and increments CommisionCount of customerIdA. Nothing happens when the
	 * computed commission is 0 or less; a failed journal throws ValidationException.
	 */
	@SneakyThrows
	protected void addCreditCommission(HttpServletRequest request, HttpServletResponse response, DbConnection db, UserSession session, int ltid, String createdAt, int id, double value, int customerId, int customerIdA, int where, String customername) {
		double receive_amt = 0;
		// CR_Commision is either a percentage ending in % or a fixed amount. A parsed percentage
		// of 5 on a value of 2000 gives 100, rounded to session.decimalPlaces; a percentage above
		// 99 becomes 0 and so pays nothing.
		if (session.getSettingString("CR_Commision").endsWith("%")) {
			float val = ApplicationHelper.toFloat(session.getSettingString("CR_Commision"));
			if (val > 99f) val = 0; // cap the percentage
			receive_amt = ApplicationHelper.roundTo((val / 100) * value, session.decimalPlaces);
		} else receive_amt = ApplicationHelper.toDouble(session.getSettingString("CR_Commision"));
		if (receive_amt > 0) {

			// post the referral commission as a credit journal
			InternalRequest overidereq = new InternalRequest(request, null);
			// The attributes on the wrapped request act as the posted journal form for the journal
			// servlet.
			overidereq.setAttribute("ign_pre_called_amodule", true);
			overidereq.setAttribute("rpMode", 4);
			overidereq.setAttribute("directjounaltentry", "1");
			// A positive ltid is passed as JournalID_; otherwise the attribute is left unset.
			if (ltid > 0) overidereq.setAttribute("JournalID_", ltid);
			overidereq.setAttribute("CustomerID", customerId);
			overidereq.setAttribute("Amount", receive_amt);
			overidereq.setAttribute("Currency", session.getCurrencyId());
			// The remarks name the invoice, customerIdA and customername, so the journal shows
			// where the commission came from.
			overidereq.setAttribute("Remarks", "Referral Commission on " + session.getInvoiceLabel() + ": " + id + " by " + session.getCustomerLabel() + ": " + customerIdA + " -- " + customername);
			overidereq.setAttribute("Type", "1");
			overidereq.setAttribute("PatchSeconds", "true");

			// The journal is dated from createdAt through toSqlDate.
			overidereq.setAttribute("Date", ApplicationHelper.toSqlDate(createdAt));
			overidereq.setAttribute("TransactionCommit", false);

			ApplicationHelper.logMessage(session, (Object) "calling credit journal");
			// The journal servlet's output goes into a BufferedResponse and is not written to the
			// caller's response.
			BufferedResponse writer = new BufferedResponse();
			invokeServletQuietly(overidereq, writer, db, session, "/Sales_JournalWrite.jsp", JournalWriteServlet.class);
			// Success is read back from the TransactionSuccess attribute of the wrapped request;
			// anything but true aborts with the session's last error.
			boolean perm_ = ApplicationHelper.toBoolean(overidereq.getAttribute("TransactionSuccess"));
			if (!perm_) throw new ValidationException("Transfered Execution For credit " + session.getAccountLabel() + " Failed -- " + session.getLastError());
			ApplicationHelper.logMessage(session, (Object) ("Transaction Status:" + perm_));

			// link the journal to the invoice
			int jid = ApplicationHelper.toInt(overidereq.getAttribute("NewCustomerJournalID").toString());
			// The journal id comes back in the NewCustomerJournalID attribute and is stored on the
			// invoice as CR_JournalID.
			db.execute("update `invoice` set `CR_JournalID`=" + jid + " where `ID`=" + id);

			db.execute("update `customers` set `CommisionCount`=`CommisionCount`+1  where `ID`=" + customerIdA);
		}

	}

	@Override
	public String getServletInfo() {
		// Returns a fixed servlet name.
		return "Sales_InvoiceWriteBase";
	}
}
