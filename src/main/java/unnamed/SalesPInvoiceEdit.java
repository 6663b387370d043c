/*
 * Serves a page that edits an existing invoice record in `invoicep` and applies the edit when the
 * form is posted back. renderPage first checks access, loads the record through
 * SqlBuilder.editablePInvoiceQuery and rejects it if no row matches or it belongs to another
 * location; rpMode then picks the path. Modes 4 and 5 can update walk-in customer details, or
 * rebuild the invoice: they parse the posted cart, recompute totals and VAT on the server, revert
 * the old record through TransactionRevertServlet inside a database transaction, and reinsert the
 * header and item rows under the same ID. Any other mode renders the form, with JavaScript that
 * edits the cart in the browser and serialises it into the ItemsData field that the save path
 * parses. Either path writes its output into topString, which goes to ApplicationHelper.renderPage
 * at the end.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

/**
 * Maps the servlet to both the plain path and a .jsp-suffixed path, so a request to either URL
 * reaches the same renderPage.
 */
@WebServlet(
	name = "Sales_PInvoiceEdit",
	urlPatterns =
	{
		"/Sales_PInvoiceEdit",
		"/Sales_PInvoiceEdit.jsp"
	}
)
public class SalesPInvoiceEdit extends InvoiceWriteBase
{

	// Builds the whole response for one request, and both branches rely on the invoice row loaded
	// at the start. The save path takes the row's ID, customer, currency, rate and date, and the
	// form path displays it. Exceptions inside the save path are caught and reported through
	// userSessionData. Exceptions raised before the switch, such as the not-found and
	// wrong-location checks, leave the method, which @SneakyThrows allows without a throws clause.
	@Override
	@SneakyThrows
	public void renderPage(HttpServletRequest request, HttpServletResponse response, DbConnection dbConn, UserSession userSessionData)
	{
		// Access and module privilege "230" are both checked before any query touches the invoice.
		ApplicationHelper.checkAccess(request, response, userSessionData, dbConn);

		ApplicationHelper.checkModulePrivilege(request, userSessionData, dbConn, "230", true);

		// renderXML stays empty unless a full save completes, so the reply appended in modes 4 and
		// 5 is empty after any failure or after a name-only save.
		String renderXML = "";
		// scriptname prefixes every generated element id and the pU.ps.<scriptname> JavaScript
		// namespace, so the emitted functions can find their own fields by id.
		String scriptname = ApplicationHelper.getScriptName(request);

		// topString collects all HTML, script and XML output from whichever branch runs. It is
		// also handed to updateCustomer and appendReply, and at the end to
		// ApplicationHelper.renderPage.
		StringBuilder topString = new StringBuilder();

		QueryResult rssalesp;
		QueryResult rssalesitems;
		QueryResult rsservicesitems;

		// ID comes from the request and selects the invoice for the header query and, in the form
		// path, for both item queries.
		int ID = ApplicationHelper.getIntParam(request, "ID");

		Map<String, String> conditions;

		// The conditions limit the editable-invoice query to this ID with Editable 1. When the
		// session lacks privilege 244, the query is also limited to invoices whose UserID is the
		// current user.
		conditions = new HashMap();
		conditions.put("ID", ID + "");
		conditions.put("Editable", "1");
		if (!userSessionData.hasPrivilege(244))
		{
			conditions.put("UserID", "" + userSessionData.getUserId());
		}
		
		// Prepends an Amount column, computed as (Total + Vat) × ToGCRate, to the select that
		// editablePInvoiceQuery builds from the InvoiceRevertionLimit setting and the conditions.
		// For example, Total 100, Vat 16 and ToGCRate 2 give Amount 232. The form path shows this
		// column through getDoubleByLabel("Amount").
		rssalesp = dbConn.query("select ((`Total`+`Vat`)*`ToGCRate`) as `Amount` , " + SqlBuilder.editablePInvoiceQuery(userSessionData.getSetting("InvoiceRevertionLimit"), false, conditions));

		// No row means the invoice does not exist or fails one of the conditions above. The
		// ValidationException is thrown before the try block, so nothing in this method catches
		// it.
		if (dbConn.rowCount(rssalesp) <= 0)
		{
			throw new ValidationException(ApplicationHelper.translate(userSessionData, "Transaction Record not found or no longer editable"));
		}

		// Moves to the first row. Every later read of rssalesp in both branches uses this row,
		// until the save path closes it.
		rssalesp.next();

		// An invoice whose LocationID differs from the session's is refused even when the query
		// found it. This also makes the session LocationID written by the save path equal to the
		// original one.
		if (rssalesp.getInt("LocationID") != userSessionData.getLocationId())
		{
			throw new ValidationException(ApplicationHelper.translate(userSessionData, "The transaction did not occur in your") + " " + ApplicationHelper.translate(userSessionData, userSessionData.getLocationLabel()));
		}

		// rpMode selects the branch. Modes 1 to 3 add no output, 4 and 5 run the save path, and
		// every other value renders the edit form.
		int rpMode = ApplicationHelper.getIntValue(request, "rpMode");

		switch (rpMode)
		{
			// Modes 1 to 3 add nothing to topString, so only the final renderPage call runs for
			// them.
			case 1:
			case 2:
			case 3:
				break;

			// The form from the default branch posts back with rpMode 5 and revertinvoice=1, so an
			// ordinary save arrives here. The savenameonly and revertinvoice blocks are tested
			// independently, and both can run in one request.
			case 4:
			case 5:
				// Reset to empty here so the reply stays empty unless the full save reaches the
				// XML-building steps.
				renderXML = "";
				try
				{
					int CustomerID = 0;
					String CustomerIDA = "";
					int TransactionID = 0;

					// TransactionID is read from the loaded row, not from the request. It becomes
					// the ID of the reinserted invoicep record and the PInvoiceID of every new
					// item row.
					TransactionID = rssalesp.getInt("ID");
					CustomerID = rssalesp.getInt("CustomerID");
					// CustomerIDA is the key of the walk-in record in customers1, as the form
					// path's lookup shows. Here it is passed to updateCustomer and written back
					// unchanged on reinsertion.
					CustomerIDA = rssalesp.getString("CustomerIDA");


					// With savenameonly present, the four contact parameters are read through
					// getLimitedParam with limits 50, 250, 20 and 40. They are applied only when
					// the invoice has CustomerID 0, that is, a walk-in. For a registered customer
					// this block ends without writing anything.
					if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "savenameonly")))
					{

						String NewCustomerName = ApplicationHelper.getLimitedParam(request, "NewCustomerName", 50);
						String NewCustomerAddress = ApplicationHelper.getLimitedParam(request, "NewCustomerAddress", 250);
						String NewCustomerMobile = ApplicationHelper.getLimitedParam(request, "NewCustomerMobile", 20);
						String NewCustomerEmail = ApplicationHelper.getLimitedParam(request, "NewCustomerEmail", 40);
						if (CustomerID == 0)
						{

							// A blank name aborts with a ValidationException, which the catch
							// below turns into the session error message.
							if (ApplicationHelper.isBlank(NewCustomerName))
							{
								throw new ValidationException(ApplicationHelper.translate(userSessionData, "At least the name of the new") + " " + ApplicationHelper.translate(userSessionData, userSessionData.getCustomerLabel()) + " " + ApplicationHelper.translate(userSessionData, "should be provided"));
							}

							// updateCustomer receives the walk-in key and the new details, and may
							// add output to topString. A false result becomes a
							// ValidationException.
							if (!ApplicationHelper.updateCustomer(request, topString, userSessionData, dbConn, CustomerIDA, NewCustomerName, NewCustomerAddress, NewCustomerMobile, NewCustomerEmail))
							{
								throw new ValidationException(ApplicationHelper.translate(userSessionData, "Could not update Walkin") + " " + ApplicationHelper.translate(userSessionData, userSessionData.getCustomerLabel()) + " " + ApplicationHelper.translate(userSessionData, "information"));
							}

						}

					}


					// The full edit has three steps: compute new figures from the posted cart,
					// revert the existing invoice, then reinsert the header and items under the
					// same TransactionID. All validation of the posted cart happens before
					// beginTransaction, so a rejected cart never reaches the revert.
					if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "revertinvoice")))
					{
						rssalesp.getString("DateTime");
						// The original creator's UserID is kept and written back into the new
						// header. The editor is recorded only in the appended notes and the audit
						// text.
						String UserID = rssalesp.getString("UserID");

						rssalesp.getString("UserID");

						// OF_ID becomes either a quoted, escaped literal or the bare keyword NULL,
						// because it is spliced directly into the INSERT statement text.
						String OF_ID = rssalesp.getString("OF_ID");
						if (ApplicationHelper.hasValue(OF_ID))
						{
							OF_ID = "'" + sqlText(OF_ID) + "'";
						}
						else
						{
							OF_ID = "NULL";
						}

						String Datetime = rssalesp.getString("DateTime");
						// The stored date and time columns are joined with a space into one quoted
						// literal. The INSERT writes that literal into both DateTime and
						// DateTime_.
						Datetime = "'" + rssalesp.getString("DateTime") + " " + rssalesp.getString("DateTime_") + "'";


						// The VAT rate and inclusive flag start from the session defaults. Each is
						// replaced only when the request carries a non-empty VatRate or
						// VatInclusive, and the form always posts both from its VAT controls.
						float VatRate = userSessionData.defaultVatRate;
						int VatInclusive = userSessionData.defaultVatInclusive;



						if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "VatRate")))
						{
							VatRate = ApplicationHelper.getFloatParam(request, "VatRate");

						}

						if (ApplicationHelper.hasValue(ApplicationHelper.getParam(request, "VatInclusive")))
						{
							VatInclusive = ApplicationHelper.getIntParam(request, "VatInclusive");

						}



						// Tot and Vat are accumulated in the item loop below. Despite its name,
						// Vat holds the taxable base, not a tax amount.
						double Tot = 0;
						double Vat = 0;
						// Discount stays 0 unless discount mode is 1 and privilege 42 is held.
						// Otherwise a posted Discount is ignored.
						double Discount = 0.00f;


						if ((userSessionData.getDiscountMode() == 1) && (userSessionData.hasPrivilege(42)))
						{
							Discount = ApplicationHelper.getDoubleParam(request, "Discount");
						}
						 
						// The posted Total and Vat are only starting values; the server's own
						// calculation further down overwrites them. WHTax is stored as posted.
						double Total = ApplicationHelper.getDoubleParam(request, "Total");
						double VatV = ApplicationHelper.getDoubleParam(request, "Vat");
						double WHTax = ApplicationHelper.getDoubleParam(request, "WHTax");
						ApplicationHelper.touchParam(request, "Items");
 
						String Items = "";

						// ItemsData holds the cart as the page's Validate function serialised it.
						// Each item takes eight lines in this order: type, ID, quantity, net price
						// after item discount, taxable flag, entered unit price, discount and
						// note.
						Items = ApplicationHelper.decodeItems(ApplicationHelper.getRawParam(request, "ItemsData"));


						int Currency = 0;

						// Currency and ToGCRate are taken from the original invoice, so this path
						// never changes them.
						Currency = rssalesp.getInt("Currency");

						float CurrencyVal = rssalesp.getFloatByLabel("ToGCRate");

						// An invoice with neither a registered customer ID nor a walk-in key is
						// rejected before any item is parsed.
						if (ApplicationHelper.isNullOrZero(CustomerID) && ApplicationHelper.isNullOrZero(rssalesp.getInt("CustomerIDA")))
						{
							throw new ValidationException("No " + userSessionData.getCustomerLabel() + " Selected ");
						}

						

						String Notes = "";
						String QValidTo = "";
						// QValidTo gets the same treatment as OF_ID: a quoted, escaped literal, or
						// NULL when empty.
						QValidTo = ApplicationHelper.getStringParam(request, userSessionData, "QValidTo");
						if (ApplicationHelper.hasValue(QValidTo))
						{
							QValidTo = "'" + sqlText(QValidTo) + "'";
						}
						else
						{
							QValidTo = "NULL";
						}

						// Builds the new notes from the stored notes plus an edit marker: the
						// translated "Edited on", the result of formatDatePattern for the session
						// date format, "by USER" and the editor's numeric ID. Each edit reads the
						// stored notes, so markers accumulate over repeated edits.
						Notes = rssalesp.getString("Notes") + " " + ApplicationHelper.translateLabel(userSessionData, "Edited on") + ":" + ApplicationHelper.formatDatePattern(userSessionData.dateFormat) + " " + ApplicationHelper.translateLabel(userSessionData, "by USER") + ":" + userSessionData.getUserId();

						String[] itemssplited = ApplicationHelper.splitText("\n", Items);

						// The per-field arrays below are sized by integer division of ItemsCount
						// by fieldsPerItem, so a count of 16 gives arrays of 2 entries.
						int ItemsCount = ApplicationHelper.countItems(itemssplited);




						double Amount = 0;
						double Amount_Vat = 0;
						int i = 0;
						int i2 = 0;

						// every item is sent as this many consecutive lines
						int fieldsPerItem = 8;

						// Different Tables for Different Items, Services(0) and Products(1)
						String[] artic_Sel_Type = new String[ItemsCount / fieldsPerItem];
						// The artic_ arrays run in parallel, so index k in every one of them
						// describes the same cart row, filled in the order the client writes the
						// fields.
						int[] artic_Sel_ID = new int[ItemsCount / fieldsPerItem];
						double[] artic_G_Qty = new double[ItemsCount / fieldsPerItem];
						double[] artic_G_UnitPrice = new double[ItemsCount / fieldsPerItem];
						double[] artic_G_UnitPriceA = new double[ItemsCount / fieldsPerItem];
						double[] artic_G_port = new double[ItemsCount / fieldsPerItem];
						String[] artic_G_note = new String[ItemsCount / fieldsPerItem];
						String[] artic_s_Sel_taxable = new String[ItemsCount / fieldsPerItem];
						// drec starts at -1 and is incremented at the top of each pass, so the
						// first item lands at index 0.
						int drec = -1;

						for (i = 0; i < ItemsCount; i += fieldsPerItem)
						{
							drec = drec + 1;
							artic_Sel_Type[drec] = ApplicationHelper.cleanValue(itemssplited[i]);
							artic_Sel_ID[drec] = ApplicationHelper.parseIntValue(ApplicationHelper.cleanValue(itemssplited[i + 1]));
							artic_G_Qty[drec] = ApplicationHelper.parseDoubleValue(ApplicationHelper.cleanValue(itemssplited[i + 2]));
							artic_G_UnitPrice[drec] = ApplicationHelper.parseDoubleValue(ApplicationHelper.cleanValue(itemssplited[i + 3]));
							artic_s_Sel_taxable[drec] = ApplicationHelper.cleanValue(itemssplited[i + 4]);
							artic_G_UnitPriceA[drec] = ApplicationHelper.parseDoubleValue(ApplicationHelper.cleanValue(itemssplited[i + 5]));
							artic_G_port[drec] = ApplicationHelper.parseDoubleValue(ApplicationHelper.cleanValue(itemssplited[i + 6]));
							artic_G_note[drec] = ApplicationHelper.cleanValue(itemssplited[i + 7]);
							// The note is passed through replaceChar with '_', then cut to 249
							// characters by substr. The client appends an underscore after every
							// note when it serialises the cart.
							artic_G_note[drec] = ApplicationHelper.replaceChar(artic_G_note[drec],'_');


							if (artic_G_note[drec].length() > 249)
							{
								artic_G_note[drec] = ApplicationHelper.substr(artic_G_note[drec], 0, 249);
							}

							
							// Tot sums normalised quantity × net unit price over every item. The
							// running example used below has items 2 × 50 taxable and 1 × 30
							// untaxed, which give Tot = 130.
							Tot = Tot + ApplicationHelper.normalize(artic_G_Qty[drec])*ApplicationHelper.normalize(artic_G_UnitPrice[drec]);
							
							// Only rows whose taxable field is "1" add to the taxable base. In the
							// running example that is 2 × 50, so Vat = 100.
							if(ApplicationHelper.equalsValue(artic_s_Sel_taxable[drec], "1")) Vat = Vat + ApplicationHelper.normalize(artic_G_Qty[drec])*ApplicationHelper.normalize(artic_G_UnitPrice[drec]);
							
							
							// A zero or negative quantity aborts the whole save. This happens
							// before beginTransaction, so no row has been changed yet.
							if (artic_G_Qty[drec] <= 0)
							{

								throw new ValidationException("" + ApplicationHelper.translate(userSessionData, "Quantity not provided for one of the items"));
							}

						}

						int ii;
						int nn = artic_Sel_ID.length;
						
						// Without discount mode 1 and privilege 42, every posted per-item discount
						// is cleared, matching the earlier rule that ignores the global Discount
						// in the same case.
						if (userSessionData.getDiscountMode() != 1 || !userSessionData.hasPrivilege(42))
						{
							for (ii = 0; ii < nn; ii++)
							{
								artic_G_port[ii] = 0.0;//item discounts are ignored when not permitted
							}
						}

						// A single positive item discount marks the cart as item-discounted, and
						// the scan stops at the first one found.
						boolean hasItemDiscounts = false;
						for (ii = 0; ii < nn; ii++)
						{
							if(artic_G_port[ii] > 0 ) 
							{
								 hasItemDiscounts = true;
								 break;
							}
						}
						if(hasItemDiscounts) Discount = 0; //item discounts replace the global discount
						
						// NetTotal is the total after the global discount, and Amount is the
						// taxable base after the same discount, floored at 0. With Tot 130, base
						// 100 and Discount 10, NetTotal is 120 and Amount is 90.
						double NetTotal = Tot - Discount;
						Amount = Vat - Discount;
						if(Amount < 0) Amount = 0;
						
						
						// VAT is the rate percentage of Amount, rounded to two decimals by scaling
						// by 100, rounding, then dividing back. With rate 16 and Amount 90: 0.16 ×
						// 90 = 14.4, × 100 = 1440, rounded and divided by 100 gives 14.40.
						Amount_Vat = Math.round(VatRate / 100.0F * Amount * 100.0) / 100.0;
						
						// For inclusive pricing the VAT is carved out of the net total, so 120 −
						// 14.40 = 105.60 in the example. For exclusive pricing NetTotal stays 120.
						if (VatInclusive == 1)
						{
							NetTotal = NetTotal - Amount_Vat;
						}
						// After these two lines the stored Total and Vat equal the server's
						// NetTotal and Amount_Vat in every case. The posted values survive only
						// when they were already identical.
						if(NetTotal != Total) Total = NetTotal;
						if(Amount_Vat != VatV) VatV = Amount_Vat;
						
						// When a global discount exists and no item carries its own, the global
						// discount is spread over the items. Each item gets a per-unit discount
						// proportional to its entered unit price, rounded to the session's decimal
						// places.
						if (!hasItemDiscounts && Discount > 0)//get Item Discount Rates Proportionally Based on the Total Discount Value
						{

							// The denominator adds back what was subtracted, so it equals Tot in
							// both VAT modes. Inclusive: 105.60 + 1 × 14.40 + 10 = 130; exclusive:
							// 120 + 0 × 14.40 + 10 = 130. A ratio of 10/130 ≈ 0.0769 gives an item
							// with unit price 50 a discount of 3.85.
							double discountRatio = Discount / (Total + VatInclusive * VatV + Discount);
							for (ii = 0; ii < nn; ii++)
							{
								artic_G_port[ii] = ApplicationHelper.roundTo(discountRatio * ApplicationHelper.normalize(artic_G_UnitPriceA[ii]), userSessionData.decimalPlaces);
							}
						}


						// The transaction is started before the revert, so removing the old
						// invoice and inserting the new rows all run inside one transaction on
						// dbConn.
						dbConn.beginTransaction();

						ApplicationHelper.logDebug(userSessionData, "calling for deletion of entire invoicep");
						
						// These attributes are set on the shared request for the invoked revert
						// servlet to read. Its output goes to a fresh BufferedResponse, not to
						// this page's response.
						request.setAttribute("ign_pre_called_amodule", true);
						request.setAttribute("TransactionCommit", false);
						request.setAttribute("nosavedeleted", "true");
						// Reverts the existing invoice by running TransactionRevertServlet under
						// the /Cust_TransRevert2.jsp path with the same connection and session.
						// The outcome is read back from the TransactionSuccess request attribute.
						invokeServletQuietly(request, new BufferedResponse(), dbConn, userSessionData, "/Cust_TransRevert2.jsp", TransactionRevertServlet.class);



						// If TransactionSuccess is not true, the edit stops before any insert. The
						// message includes the session's last error.
						if (!ApplicationHelper.isTrueObject(request.getAttribute("TransactionSuccess")))
						{
							throw new ValidationException(ApplicationHelper.translate(userSessionData, "Transfered execution") + " " + ApplicationHelper.translate(userSessionData, "for") + " " + ApplicationHelper.translate(userSessionData, userSessionData.getTransactionName()) + " " + ApplicationHelper.translate(userSessionData, "cancelation failed") + " -- " + userSessionData.getLastError());
						}


						// Reinserts the header with the original ID, OF_ID, date, customer,
						// currency, rate and UserID. It adds the recomputed Total, Vat, Discount
						// and VAT settings, the posted WHTax and the extended notes. String values
						// pass through sqlText; numbers are concatenated as Java prints them.
						dbConn.execute("INSERT INTO `invoicep` (`ID` ,`OF_ID`,`DateTime` ,`DateTime_`,`QValidTo`,`CustomerID` ,`CustomerIDA` ,`Currency`,`Total`,`Vat`,`WHTax`,`Discount` ,`UserID`,`LocationID`,`VatInclusive`,`VatRate`,`ToGCRate`,`Notes`)VALUES (" + TransactionID + " ," + OF_ID + ", " + Datetime + ", " + Datetime + " ," + QValidTo + ", '" + CustomerID + "','" + sqlText(CustomerIDA) + "', '" + Currency + "','" + Total + "', '" + VatV + "', '" +  WHTax + "', '" + Discount + "','" + sqlText(UserID) + "', '" + userSessionData.getLocationId() + "'," + VatInclusive + "," + VatRate + "," + CurrencyVal + ",'" + sqlText(Notes) + "')");


						// Reads the stored date and time back so the XML reply reports them as the
						// database holds them.
						QueryResult rsq = dbConn.query(" select `DateTime`,`DateTime_` from `invoicep`  where  `ID`='" + TransactionID + "'");
						rsq.next();
						String TransactionDateTime = rsq.getString("DateTime") + " " + rsq.getString("DateTime_");


						// Each item is checked against its master table, then inserted into
						// servicesitemsp for type "0" or into productsitemsp for type "1". A row
						// with any other type is neither checked nor inserted.
						int len = artic_Sel_ID.length;
						for (i2 = 0; i2 < len; i2++)
						{

							// Service rows are verified by ID in `services`. Then the note,
							// quantity, net and entered prices, the final item discount and the
							// taxable flag are inserted under this PInvoiceID.
							if (ApplicationHelper.equalsValue(artic_Sel_Type[i2], "0"))//Services
							{
								//check whether the service id is correct

								QueryResult rsservices = dbConn.query("select `ID`,`Price`,`Name` from `services` where `ID`=" + artic_Sel_ID[i2]);
								rsservices.next();
								// An empty ID from the lookup means the service was not found,
								// which aborts the save inside the open transaction.
								if (ApplicationHelper.isBlank(rsservices.getString("ID")))
								{
									throw new ValidationException("The Specified Service Record Not Found");
								}
								// The lookup result is closed before the insert runs on the same
								// connection.
								rsservices.close();

								//insert item
								
								dbConn.execute("INSERT INTO `servicesitemsp` (`PInvoiceID` ,`ServiceID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES ('" + TransactionID + "', '" + artic_Sel_ID[i2] + "', '" + sqlText(artic_G_note[i2]) + "', '" + artic_G_Qty[i2] + "','" + artic_G_UnitPrice[i2] + "', '" + artic_G_UnitPriceA[i2] + "','" + artic_G_port[i2] + "','" + sqlText(artic_s_Sel_taxable[i2]) + "')");



							}//End of services
							else if (ApplicationHelper.equalsValue(artic_Sel_Type[i2], "1"))//products
							{

								//check whether the stock id is correct

								
								conditions = new HashMap();
								
								
								// The product lookup is built from conditions on location and
								// stock ID. It adds an AllowedUserID condition when
								// UsersAttachedToWareHouse is 1, and SqlBuilder.buildWhere turns
								// the map into the rest of the SELECT.
								if (userSessionData.getIntSetting("UsersAttachedToWareHouse") == 1)
								{
									conditions.put("AllowedUserID", userSessionData.getUserId() + "");
								}
								conditions.put("LocationID", userSessionData.getLocationId() + "");
								conditions.put("StockID", artic_Sel_ID[i2] + "");
								QueryResult rsproducts = dbConn.query("SELECT " + SqlBuilder.buildWhere(conditions));
								rsproducts.next();

								// An empty ID means no matching stock record under these
								// conditions, which aborts the save.
								if (ApplicationHelper.isBlank(rsproducts.getString("ID")))
								{
									throw new ValidationException(ApplicationHelper.translate(userSessionData, "the specified") + " " + ApplicationHelper.translate(userSessionData, "stock record") + " " + ApplicationHelper.translate(userSessionData, "not found"));
								}
								rsproducts.close();

								//Insert Item


								dbConn.execute("INSERT INTO `productsitemsp` (`PInvoiceID` ,`StockID` ,`Note` ,`Qty` ,`UnitPrice`,`UnitPriceA`,`ItemDiscount`,`Taxable` )VALUES ('" + TransactionID + "', '" + artic_Sel_ID[i2] + "', '" + sqlText(artic_G_note[i2]) + "', '" + artic_G_Qty[i2] + "','" + artic_G_UnitPrice[i2] + "', '" + artic_G_UnitPriceA[i2] + "','" + artic_G_port[i2] + "','" + sqlText(artic_s_Sel_taxable[i2]) + "')");




							}//End of products
						}



						// After all inserts the submission is logged. Then dbConn.isSuccess() is
						// checked, and its error text becomes the ValidationException message.
						ApplicationHelper.logSubmission(request, dbConn, userSessionData);


						if (!dbConn.isSuccess())
						{
							throw new ValidationException(dbConn.getError());
						}



						String Audit = "";
						// The audit and success texts report NetTotal + Amount_Vat as the amount.
						// That is 105.60 + 14.40 = 120 in the inclusive example, or 120 + 14.40 =
						// 134.40 in the exclusive one.
						Audit = ApplicationHelper.translateLabel(userSessionData, "Edited") + " " + ApplicationHelper.translateLabel(userSessionData, userSessionData.getTransactionName()) + " " + ApplicationHelper.translateLabel(userSessionData, "with") + " ID:" + TransactionID + " " + ApplicationHelper.translateLabel(userSessionData, "for") + " " + ApplicationHelper.translateLabel(userSessionData, userSessionData.getCustomerLabel()) + ": " + CustomerID + " " + ApplicationHelper.translate(userSessionData, "Amount") + ":" + userSessionData.getCurrencySymbol(Currency) + (NetTotal + Amount_Vat);
						ApplicationHelper.logActivity(request, userSessionData, dbConn, Audit);
						// Notification type 36 carries the audit text plus a client action that
						// opens the print popup for this invoice with type=p.
						ApplicationHelper.notifyUsers(userSessionData, dbConn, 36, Audit, "|loadPrintPop('Sales_InvoicePrinter.jsp?rto=1&ID=" + TransactionID + "&type=p','Print " + userSessionData.getTransactionName() + ":" + TransactionID + "'); return false;");
						userSessionData.setSuccessMessage(ApplicationHelper.translate(userSessionData, ApplicationHelper.translate(userSessionData, userSessionData.getTransactionName()) + " " + ApplicationHelper.translate(userSessionData, "with")) + " ID: " + TransactionID + " " + ApplicationHelper.translate(userSessionData, "for") + " " + ApplicationHelper.translate(userSessionData, userSessionData.getCustomerLabel()) + ": " + CustomerID + " " + ApplicationHelper.translate(userSessionData, "Amount") + ":" + userSessionData.getCurrencySymbol(Currency) + (NetTotal + Amount_Vat) + " " + ApplicationHelper.translate(userSessionData, "saved"));

						
						
						// The reply is a single TransactionID element with attributes for the ID,
						// the stored date-time, and the editing user's ID and staff name.
						// appendReply adds it to topString after the try block.
						renderXML = renderXML + "<TransactionID ";
						renderXML = renderXML + "val=\"" + TransactionID + "\" ";
						renderXML = renderXML + "DateTime=\"" + TransactionDateTime + "\" ";
						renderXML = renderXML + "UserID=\"" + userSessionData.getUserId() + "\" ";
						renderXML = renderXML + "StaffName=\"" + userSessionData.getStaffName() + "\" ";
						renderXML = renderXML + " />";


						rsq.close();

						//close main record here
						rssalesp.close();
					}

				}
				catch (SQLException sex)
				{
					// SQL failures are logged with getServletInfo() as the source label. Every
					// other exception, including each ValidationException above, becomes the
					// session error message. In both cases execution continues to appendReply with
					// renderXML still empty.
					ApplicationHelper.logError(dbConn.getLogger(), sex, userSessionData, getServletInfo());
				}
				catch (Exception ex)
				{
					userSessionData.setError(ex.getMessage());
				}
				ApplicationHelper.appendReply(topString, userSessionData, renderXML);
				break;
			// Renders the edit form filled from the invoice, its customer and its items, followed
			// by the JavaScript that edits the cart in the browser.
			default:
				int CCustomerID = rssalesp.getInt("CustomerID");
				int Currency = rssalesp.getInt("Currency");

				// Loads the registered customer's contact details and the three discount settings
				// that the client pricing logic reads later.
				QueryResult rscustomer = dbConn.query(" select `PriceDiscountPercent`,`IADiscount`,`SDiscount`,`Title`,TRIM(concat(`FirstName`,' ',`MiddleName`,' ',`LastName`)) as `CustName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email` from `customers`   where  `ID`='" + CCustomerID + "'");
				rscustomer.next();

				String CName = rscustomer.getString("CustName");
				String CCompany = rscustomer.getString("CompanyName");
				String CEMail = rscustomer.getString("Email");
				String CTitle = ApplicationHelper.formatTitle(rscustomer.getString("Title"));
				String CMobile;
				// The mobile number is preferred, and the phone number is used when the mobile
				// number is empty.
				if (ApplicationHelper.isNonEmpty(rscustomer.getString("MobileNumber")))
				{
					CMobile = rscustomer.getString("MobileNumber");
				}
				else
				{
					CMobile = rscustomer.getString("PhoneNumber");
				}
				// The address shown is the address, region and country joined with spaces.
				String CAddress = rscustomer.getString("Address") + " " + rscustomer.getString("State_Region") + " " + rscustomer.getString("Country");


				String SDiscount = rscustomer.getString("SDiscount");
				String IADiscount = rscustomer.getString("IADiscount");
				String PriceDiscountPercent = rscustomer.getString("PriceDiscountPercent");

				rscustomer.close();

				boolean walkin = false;
				// CustomerID 0 marks a walk-in invoice. Its contact details come from customers1
				// by the CustomerIDA key, and walkin=true makes the name, email, phone and address
				// inputs editable.
				if (ApplicationHelper.equalsIntValue(CCustomerID, "0"))
				{
					//walk-in customer details are kept in customers1
					walkin = true;
					int walkinid = rssalesp.getInt("CustomerIDA");
					QueryResult rswalkin = dbConn.query("select * from `customers1`   where  `ID`='" + walkinid + "'");
					// When no walk-in record exists, the values from the customers query are kept.
					if (rswalkin.next())
					{
						CName = rswalkin.getString("Name");
						CEMail = rswalkin.getString("Email");
						CMobile = rswalkin.getString("Mobile");
						CAddress = rswalkin.getString("Address");
						CCompany = "";
						CTitle = "";
					}
					rswalkin.close();
				}


				// These stored figures are the ones the save path wrote, with Total already net of
				// discount and, for inclusive invoices, of VAT.
				double Total = rssalesp.getDouble("Total");
				double Discount = rssalesp.getDouble("Discount");
				double Vat = rssalesp.getDouble("Vat");
				double WHTax = rssalesp.getDouble("WHTax");


				// SaleMode decides whether the barcode entry and the warehouse selector appear.
				int SaleMode = userSessionData.getSaleMode();


				
				ApplicationHelper.appendHtml(topString, "<script type=\"text/javascript\">");
				
				// The form opens in the VAT mode the invoice was saved with.
				int cVatInclusive = rssalesp.getInt("VatInclusive");
				double VatCalculated = 0;
				// Rebuilds the pre-discount subtotal from the stored figures: RTotal = Total +
				// Discount, plus Vat when inclusive. VatCalculated is the gross before discount.
				// Inclusive, Total 84 with Vat 16 gives RTotal 100 and VatCalculated 100;
				// exclusive, Total 100 with Vat 16 gives 100 and 116.
				double RTotal = Total + Discount;
				
				if (cVatInclusive == 1)
				{
					RTotal = RTotal + Vat;
					VatCalculated = RTotal;
				}
				else
				{

					VatCalculated = RTotal + Vat;

				}
				
				// The displayed VAT rate is derived from the stored amounts rather than from the
				// stored VatRate. It gives 16 / 100 × 100 = 16.00 in both examples, rounded to two
				// places.
				double cVatRate = ApplicationHelper.roundTo((Vat/RTotal) * 100, 2);
				
				// Seeds the page namespace with the values calcTotal_Vat uses: VAT rate, inclusive
				// flag, isinvoice=false and the walk-in flag. It also defines callprint, which
				// opens the printer page for type p.
				ApplicationHelper.appendHtml(topString, 
						"pU.ps." + scriptname + ".VatRate=   " + cVatRate + " ;\n"
								+ "pU.ps." + scriptname + ".VatInclusive=   " + cVatInclusive + " ;\n"
								+ "pU.ps." + scriptname + ".isinvoice=false;\n"
								+ "pU.ps." + scriptname + ".iswalking=" + ApplicationHelper.boolToString(walkin)+";"
								+ " pU.ps." + scriptname + ".callprint=function(PInvoiceID)\n"
								+ "{\n"
								+ "\t\t\t\tloadPrintPop(\"Sales_InvoicePrinter.jsp?_pp=1&rto=1&type=p&ID=\"+PInvoiceID,\"" + ApplicationHelper.translate(userSessionData, "Print") + " \"+UserPreferences['QuotationLabel']+\":\"+PInvoiceID);\n"
								+ "}\n"
				);



				
				String tmpvar = "";
				boolean CanOverride = false;


				// Without privilege 112, tmpvar makes the unit-price inputs readonly in new cart
				// rows and in stored product rows. With it, the stored rows' price inputs carry
				// the priceedited class, which stops editQtyPrice from resetting the price.
				CanOverride = userSessionData.hasPrivilege(112);
				if (!CanOverride)
				{
					tmpvar = "readonly=\"readonly\"";
				}

				ApplicationHelper.appendHtml(topString, "</script>");


				//hidden form fields

				
				
				ApplicationHelper.appendHiddenFields(topString,userSessionData,scriptname,new String[]
				{
						"rpMode", "5",
						"onpostformreset", "pU.ps." + scriptname + ".resetform",
						"validator", "pU.ps." + scriptname + ".Validate",
						"printpophandler", "pU.ps." + scriptname + ".callprint"
					});


				// The hidden fields, together with the rpMode 5 set just above, make the form post
				// into the save path. Validate runs before posting and resetform after it. The
				// customertype radios record whether the invoice has a registered customer, and
				// editQtyPrice checks this before applying customer-specific pricing.
				ApplicationHelper.appendHtml(topString,"<input type=\"hidden\" name=\"revertinvoice\" value=\"1\"/>"
						+ "<input type=\"hidden\" name=\"PInvoiceID\" id=\"" + scriptname + "PInvoiceID\" value=\"" + rssalesp.getInt("ID") + "\"/>"
						+ "<input type=\"hidden\" name=\"CustomerID\" id=\"" + scriptname + "CustomerID\" value=\"" + rssalesp.getInt("CustomerID") + "\"/>"
						+ "<input style='display:none' id=\"" + scriptname + "customertype1\"  rbig=\"1\" type=\"radio\" " + (rssalesp.getInt("CustomerID") > 0 ? "checked" : "") + " name=\"customertype\" value=\"1\"/>"
						+ "<input style='display:none' id=\"" + scriptname + "customertype0\"  rbig=\"1\" type=\"radio\" " + (rssalesp.getInt("CustomerID") == 0 ? "checked" : "") + " name=\"customertype\"  value=\"0\"/>"
						+ "     <table class=\"table table-condensed table-striped\" >"
						+ "       <tbody>"
						+ "<tr><td>" + userSessionData.getTransactionName() + " ID:</td><td>" + rssalesp.getInt("ID") + "</td></tr>"
						+ "<tr><td>" + userSessionData.getCustomerLabel() + " ID:</td><td>" + rssalesp.getInt("CustomerID") + "</td></tr>"
								+ "<tr><td>" + ApplicationHelper.translate(userSessionData, "Email")+":</td> <td><input " + (!walkin ? "readonly" : "") + " type=\"text\" id=\"" + scriptname + "NewCustomerEmail\" name=\"NewCustomerEmail\" value=\"" + ApplicationHelper.escapeHtml(CEMail) + "\"/></td></tr>"
								+ "<tr><td>" + ApplicationHelper.translate(userSessionData, "Phone Number")+":</td> <td><input " + (!walkin ? "readonly" : "") + " type=\"text\" id=\"" + scriptname + "NewCustomerMobile\" name=\"NewCustomerMobile\" value=\"" + ApplicationHelper.escapeHtml(CMobile) + "\"/></td></tr>"
						+ "<tr><td>" + ApplicationHelper.translate(userSessionData, userSessionData.getNameLabel())+":</td><td><input " + (!walkin ? "readonly" : "") + " type=\"text\" id=\"" + scriptname + "NewCustomerName\" name=\"NewCustomerName\" value=\"" + ApplicationHelper.escapeHtml(CTitle) + " " + ApplicationHelper.escapeHtml(CName) + "\" size=\"50\"/> </td></tr>"
						+ "<tr><td>" + ApplicationHelper.translate(userSessionData, userSessionData.getCompanyLabel())+":</td><td>" + ApplicationHelper.escapeHtml(CCompany) + "</td></tr>"
						+ "<tr><td>" + ApplicationHelper.translate(userSessionData, "Address")+":</td><td><input " + (!walkin ? "readonly" : "") + " type=\"text\" id=\"" + scriptname + "NewCustomerAddress\" name=\"NewCustomerAddress\" value=\"" + ApplicationHelper.escapeHtml(CAddress) + "\" size=\"50\"/> </td> </tr>"
						+ "     <tr><td>" + ApplicationHelper.translate(userSessionData, "Date/Time")+":</td><td>" + ApplicationHelper.formatDateTime(userSessionData.dateFormat,userSessionData.getTimeFormat(), rssalesp.getString("DateTime") + " " + rssalesp.getString("DateTime_")) + "</td></tr>"
						+ "<tr><td>" + ApplicationHelper.translate(userSessionData, userSessionData.getLocationLabel())+" ID:</td><td>" + rssalesp.getString("LocationID") + "</td></tr>"
						+ "<tr><td>" + ApplicationHelper.translate(userSessionData, "Amount")+":</td><td>" + ApplicationHelper.formatMoney(rssalesp.getDoubleByLabel("Amount"), userSessionData.getCurrencySymbol(rssalesp.getInt("Currency"))) + "</td></tr>"
						+ "<tr><td>" + ApplicationHelper.translate(userSessionData, userSessionData.getUserLabel())+" ID:</td><td>" + rssalesp.getString("UserID") + "</td></tr>"
						+ "<tr><td>" + ApplicationHelper.translate(userSessionData, "Notes") + "/" + ApplicationHelper.translate(userSessionData, "Remarks") + ":</td><td>" + ApplicationHelper.escapeHtml(rssalesp.getString("Notes")) + "</td></tr>"
								+ "<tr id=\"" + scriptname + "customerinfolabel\"><td></td><td>"
								+ "<span class='hide SDiscount' val='"+SDiscount+"'></span>"
								+ "<span class='hide IADiscount' val='"+IADiscount+"'></span>"
								+ "<span class='hide PriceDiscountPercent' val='"+PriceDiscountPercent+"'></span>"
								+ "</td></tr>"
						+ "</tbody>"
						+ "</table>");


				
				ApplicationHelper.appendHtml(topString, "<hr class=\"clear\" width=\"100%\" />");

				// The left column holds the currency, rate and validity date; the right column
				// holds the barcode entry and the warehouse selector.
				ApplicationHelper.appendHtml(topString, "<div class=\"col-sm-6\" >");


				// The currency and rate controls show the invoice's stored values. The client
				// divides prices by getToGCRate to convert them into the invoice currency.
				ApplicationHelper.writeCurrencyAmount(topString, userSessionData, scriptname, rssalesp.getInt("Currency"), rssalesp.getFloat("ToGCRate"), true, true);

				ApplicationHelper.writeToGcRateFlag(topString, userSessionData, scriptname, rssalesp.getInt("Currency"), rssalesp.getFloat("ToGCRate"), true);

				// QValidTo is prefilled from the invoice and posted back to the save path, which
				// stores it or NULL.
				ApplicationHelper.writeDateField(topString, userSessionData, "QValidTo", rssalesp.getString("QValidTo"), "", ApplicationHelper.translate(userSessionData, "Valid Till"));


				ApplicationHelper.appendHtml(topString, "</div>");

				ApplicationHelper.appendHtml(topString, "<div class=\"col-sm-6\" >");


				// The barcode and stock ID entry appears only for sale modes 1 or 2 together with
				// privilege 53. Enter or the + button calls selectsearchstockid, and the quantity
				// starts at 1 when BarcodeScanner is 1.
				if ((SaleMode == 1 || SaleMode == 2) && userSessionData.hasPrivilege(53))
				{

					ApplicationHelper.appendLabeledHtml(topString, userSessionData,ApplicationHelper.translate(userSessionData, "Barcode /StockID"),"<div class=\"input-group\" >"
							+ "     <input size=\"6\"  type=\"text\" id=\"" + scriptname + "SearchStockID\"  onkeypress=\"doonenter(event,function(){pU.ps." + scriptname + ".selectsearchstockid($$('" + scriptname + "SearchStockID'),$$('" + scriptname + "Qtyf')); return false;})\" />"
							+ "<img src=\"res/img/scan.png\" style=\"height: 25px; vertical-align: middle;margin-left: 5px;margin-right: 5px;cursor: pointer;\" onclick=\"scanbrowser('" + scriptname + "SearchStockID')\"/>"
							+ "     Qty: <input size=\"5\"  type=\"text\" id=\"" + scriptname + "Qtyf\" value=\"" + (userSessionData.getIntSetting("BarcodeScanner") == 1 ? "1" : "") + "\" class=\"numeric\"  />"
							+ "<input type=\"button\"   value=\"+\"   onclick=\"pU.ps." + scriptname + ".selectsearchstockid($$('" + scriptname + "SearchStockID'),$$('" + scriptname + "Qtyf')); return false;\"/>"
							+ "</div>");

				}


				// Any non-zero sale mode shows a warehouse selector listing the enabled warehouses
				// of this location. The session's WareHouseID is preselected, and a change calls
				// togglewarehouse to refresh the item picker.
				if(userSessionData.getSaleMode() != 0)
					{
						ApplicationHelper.writeSelectLabel(topString, userSessionData, ApplicationHelper.translate(userSessionData, userSessionData.getItemLabel()));
						ApplicationHelper.appendHtml(topString, "<select class=\"form-control\" onchange=\"pU.ps." + scriptname + ".togglewarehouse(this.value)\" >"
											+ "<option value=''>" + ApplicationHelper.translate(userSessionData, "Any") + "</option>");
													String ws = "SELECT * FROM `warehouses` where `Enabled`=1 and  `LocationID`='" + userSessionData.getLocationId() + "' ";
													if (userSessionData.getIntSetting("UsersAttachedToWareHouse") == 1)
													{
														// Keeps warehouses with no UserIDS list, or whose
														// comma-separated list contains this user ID.
														// Wrapping both sides in commas makes user 3 match
														// ",1,3," but not ",13,".
														ws = ws + " and ( `warehouses`.`UserIDS` IS NULL  OR concat(',',`warehouses`.`UserIDS`,',') like '%," + userSessionData.getUserId() + ",%'  )";
													}
													String selectedAttr = "";
													QueryResult rswarehouses = dbConn.query(ws);
													while (rswarehouses.next())
													{
														selectedAttr = "";
														if (userSessionData.getIntSetting("WareHouseID") == rswarehouses.getInt("ID"))
														{
															selectedAttr = "selected";
														}
														ApplicationHelper.appendHtml(topString, "<option value='" + rswarehouses.getString("ID") + "' " + selectedAttr + ">" + rswarehouses.getString("Name") + "</option>");
													}
													rswarehouses.close();

						ApplicationHelper.appendHtml(topString, "</select>");
						

						ApplicationHelper.appendSelectEnd(topString, userSessionData);
					}


				ApplicationHelper.appendHtml(topString, "</div>");

				String discountStyle = "";

				
				// The discount columns are hidden with display:none rather than left out. This
				// keeps the cell positions that the JavaScript indexes by number the same whether
				// discounts are shown or not.
				if ((userSessionData.getDiscountMode() == 0) || !userSessionData.hasPrivilege(42))
				{

					discountStyle = " display:none; ";
				}


				// The table's column order is fixed because the scripts address cells by index: 4
				// quantity, 5 unit price, 6 discount, 7 net price, 8 line total, then the hidden
				// cells 10 to 18.
				ApplicationHelper.appendHtml(topString, "<hr class=\"clear\" width=\"100%\" /><div  class=\"scrolldiv table-responsive\">       <table class=\"table table-condensed table-striped SalesItems\"   id=\"" + scriptname + "SalesItems\"   >"
						+ "       \t<thead>"
						+ "<tr>"
						+ "<th>" + ApplicationHelper.translate(userSessionData, "S/N") + "</th>"
						+ "<th>" + ApplicationHelper.translate(userSessionData, "Description") + "</th>"
						+ "<th style=\"" + (userSessionData.getIntSetting("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" >" + userSessionData.getNotesLabel() + "</th>"
						+ "<th>" + ApplicationHelper.translate(userSessionData, userSessionData.getItemLabel()) + "</th>"
						+ "<th>" + ApplicationHelper.translate(userSessionData, "Qty") + "</th>"
						+ "<th>" + ApplicationHelper.translate(userSessionData, "Unit Price") + "</th>  "
						+ "<th style=\"" + discountStyle + "\">" + ApplicationHelper.translate(userSessionData, "Disc") + "</th>  "
						+ "<th style=\"" + discountStyle + "\">" + ApplicationHelper.translate(userSessionData, "Price") + "</th>  "
						+ "<th>" + ApplicationHelper.translate(userSessionData, "Amount") + "</th>"
						+ "<th></th>"
						+ "</tr>"
						+ "</thead>"
						+ "       \t<tbody>"
				);



				//Products

				conditions = new HashMap();
				// Product rows are loaded through SqlBuilder.pInvoiceProductsQuery, ordered by
				// ProductID. The counter i continues across the product rows and then the service
				// rows, so row ids stay unique.
				conditions.put("PInvoiceID", ID + "");
				rssalesitems = dbConn.query("SELECT " + SqlBuilder.pInvoiceProductsQuery("", conditions) + "  order by   `ProductID` ASC");
				int i = 0;


				while (rssalesitems.next())
				{
					i = i + 1;


					// The ssid R_1_<StockID> and barcode R_1_<Barcode> attributes let
					// selectsearchstockid add scanned quantities to this row. Hidden cells 10 to
					// 18 hold the stock ID, entered price, type 1, twice the quantity, the row
					// number, the selling price, SDiscount twice, and the taxable flag. The
					// discount input is empty when the invoice has a global Discount.
					ApplicationHelper.appendHtml(topString, "<tr class=\"item\" id=\"" + scriptname + "item_" + i + "\" ssid=\"R_" + 1 + "_" + rssalesitems.getString("StockID") + "\" barcode=\"R_" + 1 + "_" + rssalesitems.getString("Barcode") + "\" >"
							+ "<td>" + i + "</td>"
							+ "<td class=\"link \" onclick=\"pU.ps." + scriptname + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptname + ".updatecart\"/><span>" + ApplicationHelper.escapeHtml(rssalesitems.getString("Product")) + "</span></td>"
									+ "<td class=\" \"  style=\"" + (userSessionData.getIntSetting("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + ApplicationHelper.escapeHtml(rssalesitems.getString("Note")) + "\" /></td>"
							+ "<td>" + rssalesitems.getString("WareHouse") + "</td>"
							+ "<td class=\" \" ><input class=\"inlineeditor2 numeric valid1\" value=\"" + ApplicationHelper.formatNumber(rssalesitems.getDoubleByLabel("Qty"),2) + "\" " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span>" + ((!ApplicationHelper.hasValue(rssalesitems.getString("Measure")))?"":" "+rssalesitems.getString("Measure")) + "</span></td>"
							+ "<td class=\" \" ><input class=\"inlineeditor " + (CanOverride ? "priceedited" : "") + "  valid1\" value=\"" + ApplicationHelper.formatNumber(rssalesitems.getDoubleByLabel("UnitPriceA"),2) + "\" " + tmpvar + "  " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,false)\" /></td>"
							+ "<td style=\"" + discountStyle + "\" ><input " + ((userSessionData.getIntSetting("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + (rssalesp.getDoubleByLabel("Discount") > 0 ? "" : ApplicationHelper.formatDiscount(rssalesitems.getString("ItemDiscount"),2)) + "\" " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,false)\" /></td>"
							+ "<td style=\"" + discountStyle + "\" >" + ApplicationHelper.formatNumber(rssalesitems.getDoubleByLabel("UnitPrice"),2) + "</td>"
							+ "<td>" + ApplicationHelper.formatNumber((rssalesitems.getDoubleByLabel("Qty") * rssalesitems.getDoubleByLabel("UnitPrice")),2) + "</td>"
							+ "<td><a  onclick=\"pU.ps." + scriptname + ".deletecartitem(" + i + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
							+ "<td class=\"hide\">" + rssalesitems.getString("StockID") + "</td>"
							+ "<td class=\"hide\">" + rssalesitems.getString("UnitPriceA") + "</td>"
							+ "<td class=\"hide\">" + 1 + "</td>"
							+ "<td class=\"hide\">" + (rssalesitems.getDoubleByLabel("Qty") * 2.0) + "</td>"
							+ "<td class=\"hide\">" + i + "</td>"
							+ "<td class=\"hide\">" + ApplicationHelper.formatNumber(rssalesitems.getDoubleByLabel("SellingPrice"), 2)+ "</td>"
							+ "<td class=\"hide\">" + rssalesitems.getString("SDiscount") + "</td>"
							+ "<td class=\"hide\">" + rssalesitems.getString("SDiscount") + "</td>"
							+ "<td class=\"hide\">" + rssalesitems.getString("Taxable") + "</td>"
							+ "</tr>\t\n");


				}//Items
				rssalesitems.close();




				//Services



				rsservicesitems = dbConn.query("SELECT `servicesitemsp`.*,`services`.`Taxable`,`services`.`Name` as `Service` FROM `servicesitemsp`,`services` where  `servicesitemsp`.`ServiceID`=`services`.`ID` and `servicesitemsp`.`PInvoiceID` = '" + ID + "' order by   `servicesitemsp`.`ServiceID` ASC");

				// Service rows join `services` for the taxable flag and name, and are ordered by
				// ServiceID.
				while (rsservicesitems.next())
				{
					i = i + 1;



					// Service rows use ssid R_0_<ServiceID>, with no barcode and no warehouse,
					// type 0 in cell 12, and empty price-level cells. Their quantity input calls
					// editQtyPrice with checklm false, so customer price levels are never applied
					// to them.
					ApplicationHelper.appendHtml(topString, "<tr class=\"item\" id=\"" + scriptname + "item_" + i + "\" ssid=\"R_" + 0 + "_" + rsservicesitems.getString("ServiceID") + "\">"
							+ "<td>" + i + "</td>"
							+ "<td class=\"link \"  onclick=\"pU.ps." + scriptname + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptname + ".updatecart\"/><span>" + ApplicationHelper.escapeHtml(rsservicesitems.getString("Service")) + "</span></td>"
							+ "<td class=\" \"   style=\"" + (userSessionData.getIntSetting("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\"><input class=\"inlineeditor\" maxlength=\"240\" value=\"" + ApplicationHelper.escapeHtml(rsservicesitems.getString("Note")) + "\" /></td>"
							+ "<td></td>"
							+ "<td class=\" \" ><input class=\"inlineeditor numeric valid1\" value=\"" + ApplicationHelper.formatNumber(rsservicesitems.getDoubleByLabel("Qty"),2) + "\" " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,false)\" errmsg=\"Enter the Qty\"/></td>"
							+ "<td class=\" \" ><input class=\"inlineeditor " + (CanOverride ? "priceedited" : "") + " valid1\" value=\"" + ApplicationHelper.formatNumber(rsservicesitems.getDoubleByLabel("UnitPriceA"), 2) + "\"  " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,false)\" /></td>"
							+ "<td style=\"" + discountStyle + "\" ><input " + ((userSessionData.getIntSetting("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor\" value=\"" + (rssalesp.getDoubleByLabel("Discount") > 0 ? "" : (ApplicationHelper.toDisplayValue(rsservicesitems.getString("ItemDiscount")))) + "\" " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,false)\" /></td>"
							+ "<td style=\"" + discountStyle + "\" >" + ApplicationHelper.formatNumber(rsservicesitems.getDoubleByLabel("UnitPrice"),2) + "</td>"
							+ "<td>" + ApplicationHelper.formatNumber(rsservicesitems.getDoubleByLabel("Qty") * rsservicesitems.getDoubleByLabel("UnitPrice"),2) + "</td>"
							+ "<td><a  onclick=\"pU.ps." + scriptname + ".deletecartitem(" + i + ")\"><i class=\"taskicon red fa fa-times \"  /></a></td>"
							+ "<td class=\"hide\">" + rsservicesitems.getString("ServiceID") + "</td>"
							+ "<td class=\"hide\">" + rsservicesitems.getString("UnitPriceA")+ "</td>"
							+ "<td class=\"hide\">" + 0 + "</td>"
							+ "<td class=\"hide\">" + (rsservicesitems.getDoubleByLabel("Qty") * 2.0) + "</td>"
							+ "<td class=\"hide\">" + i + "</td>"
							+ "<td class=\"hide\"></td>"
							+ "<td class=\"hide\"></td>"
							+ "<td class=\"hide\"></td>"
							+ "<td class=\"hide\">" + rsservicesitems.getString("Taxable") + "</td>"
							+ "</tr>\t\n");


				}//Services
				rsservicesitems.close();



				ApplicationHelper.appendHtml(topString, "</tbody></table></div><hr class=\"clear\" width=\"100%\" />");

				// Items, ItemsData and TheTotal start empty. Validate fills Items and ItemsData
				// just before submit, and calcTotal_Vat keeps TheTotal current.
				ApplicationHelper.writeHiddenInput(topString, userSessionData, "Items", "", new String[] {"id", scriptname + "Items"});
				ApplicationHelper.writeHiddenInput(topString, userSessionData, "ItemsData", "", new String[] {"id", scriptname + "ItemsData"});
				ApplicationHelper.writeHiddenInput(topString, userSessionData, "TheTotal", "", new String[] {"id", scriptname + "TheTotal"});

				String discountDivStyle = "";
				// The discount block is hidden only for discount mode 0. The discount columns
				// above are also hidden when privilege 42 is missing.
				if (userSessionData.getDiscountMode() == 0)
				{
					discountDivStyle = " display:none; ";
				}
								


				// Sub Total starts at the rebuilt RTotal. calcTotal_Vat replaces it with the sum
				// of the row totals as soon as the cart is recalculated.
				ApplicationHelper.writeTotalRow(topString, userSessionData, "Total", RTotal , userSessionData.getCurrencySymbol(Currency), ApplicationHelper.translate(userSessionData, "Sub Total"), true, scriptname, new String[] {"id", scriptname + "Total", "readonly", "readonly"});
				

				ApplicationHelper.appendHtml(topString, "<div style=\""+discountDivStyle+"\" id=\"" + scriptname + "DiscountControlDiv\">");

				
				// The global discount and percent inputs are readonly when
				// DirectDiscountEntryAllowed is 0. A percent entry is turned into an amount by
				// calcTotal_Vat.
				ApplicationHelper.appendLabeledHtml(topString, userSessionData, ApplicationHelper.translate(userSessionData, "Discount"), ""
						+ "<div class=\"input-group\" >"
						+ "<input " + (userSessionData.getIntSetting("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + " class=\"inlineeditor2\"  name=\"Discount\"  type=\"text\" id=\"" + scriptname + "Discount\"  value=\"" + Discount + "\" " + eventAttr + "=\"pU.ps." + scriptname + ".calcTotal_Vat()\"  />"

						+ "<input " + (userSessionData.getIntSetting("DirectDiscountEntryAllowed") == 0 ? "readonly" : "") + "  id=\"" + scriptname + "DiscountPercent\" " + eventAttr + "=\"pU.ps." + scriptname + ".calcTotal_Vat()\"  maxlength=\"4\" style=\"max-width:30px;margin-right:0;margin-left:2px;\" >%"
						
						+ "</div>");

				ApplicationHelper.appendHtml(topString, "</div>"); //Discount Div End


						
				// The VAT block is hidden when TaxEnabled is 0 but still posts Vat, VatRate and
				// VatInclusive. Changing the rate or mode updates the JavaScript copies before
				// recalculating.
				ApplicationHelper.appendHtml(topString, "<div style=\"" + ((userSessionData.getIntSetting("TaxEnabled") == 0) ? "display:none;" : "") + " \" >");

						
				ApplicationHelper.appendLabeledHtml(topString, userSessionData, ApplicationHelper.translate(userSessionData, "VAT"), ""
						+ "<div class=\"input-group\" ><span class=\"input-group-addon " + scriptname + "tcurrency\">" + userSessionData.getCurrencySymbol(Currency) + "</span>"
						+ "<input   name=\"Vat\" value=\"" + Vat + "\" type=\"text\" id=\"" + scriptname
						+ "Vat\" readonly=\"readonly\" class=\"form-control\" style=\"max-width:150px;margin-right:10px;margin-left:0;\" />"
						+ "<input   name=\"VatRate\"  type=\"text\" value=\"" + cVatRate + "\" " + eventAttr + "=\"pU.ps." + scriptname + ".VatRate=this.value;pU.ps." + scriptname + ".calcTotal_Vat(true)\"" + " maxlength=\"4\" style=\"max-width:40px;margin-right:0;margin-left:2px;\" />%"
						+ "<select name=\"VatInclusive\" " + eventAttr + "=\"pU.ps." + scriptname + ".VatInclusive=this.value;pU.ps." + scriptname + ".calcTotal_Vat(true)\"" + " style=\"max-width:60px;margin-right:0;margin-left:2px;\">"
							+ "<option value='1' " + ((cVatInclusive == 1) ? " selected " : "") + " >" + ApplicationHelper.translate(userSessionData, "Inclusive") + "</option>"
							+ "<option value='0' " + ((cVatInclusive == 0) ? " selected " : "") + " >" + ApplicationHelper.translate(userSessionData, "Exclusive") + "</option>"
						+ "</select>"
						+ "</div>");
						
				ApplicationHelper.appendHtml(topString, "</div>");

						ApplicationHelper.appendHtml(topString, "<div style=\""+(userSessionData.getIntSetting("WHTaxEnabled") == 0 ? "display:none;" : "") + " \" >");
				// Withholding tax is shown only when WHTaxEnabled is set, and is posted as WHTax,
				// which the save path stores unchanged.
				ApplicationHelper.writeTotalRow(topString, userSessionData, "WHTax", WHTax, userSessionData.getCurrencySymbol(Currency), ApplicationHelper.translate(userSessionData, "WithHolding Tax"), false, scriptname, new String[] {"id", scriptname + "WHTax"});
			
						ApplicationHelper.appendHtml(topString, "</div>");


				// The amount to pay starts as VatCalculated − Discount: 116 − 0 = 116 in the
				// exclusive example, and 100 in the inclusive one.
				ApplicationHelper.writeTotalRow(topString, userSessionData, "ToPay", VatCalculated - Discount, userSessionData.getCurrencySymbol(Currency), ApplicationHelper.translate(userSessionData, "Total"), true, scriptname, new String[] {"id", scriptname + "ToPay", "readonly", "readonly"});


				// Paid is posted as 0, except that calcTotal_Vat copies ToPay into it for walk-in
				// invoices.
				ApplicationHelper.appendHtml(topString, "\t\t\t\t    \n<input  name=\"Paid\" type=\"hidden\" id=\"" + scriptname
						+ "Paid\"  value=\"0\"  />");


				
				// Collects a reason for the edit, at most 150 characters, in two rows.
				ApplicationHelper.writeTextArea(topString, userSessionData, "Reason", "", ApplicationHelper.translate(userSessionData, "Reason/Purpose for Editing"), null, true, new String[] {"maxlength", "150", "rows", "2"});


				ApplicationHelper.writeScriptFooter(topString, userSessionData, scriptname);

				
				// Validate writes eight lines for each row that has an ID in cell 10, in the order
				// the save path reads them; a discount of "10%" on price 50 becomes 5.00. An empty
				// cart, or a cancelled confirmation, stops the post. editQtyPrice with checklm
				// set, and no priceedited mark, resets the price from retail cell 15. It tries the
				// customer's SDiscount entry for the row's PSID, then PriceDiscountPercent, then
				// the quantity tiers in cell 17, and divides by getToGCRate.
				ApplicationHelper.appendHtml(topString, "<script type=\"text/javascript\">"
						+ "if(!pU[\"invoiceitempoppicker\"])        {        pU.createPopupPicker('invoiceitempoppicker','invoiceitempop','InvoiceSalesItemsPopJS.jsp',3,0,null);        }"
					+"if($$$('SaleItemPopShowStockOnly')==1) {            $$('SaleItemPopShowStockOnly').value='';            $('#invoiceitempop_form').submit();}"
					+"pU.ps." + scriptname + ".activerow=null;\n"
					+ " pU.ps." + scriptname + ".Validate=function()\n"
					+ "{\n"
					+ "\t\n"
					+ "\t\n"
					+ "\t\n"
					+ "\t\n"
					+ "\tvar items=  $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
					+ "\tvar len=items.length;\n"
					+ "\tvar itemsdata=\"\";\n"
					+ "\tvar i=1;\n"
                    +"      var ItemsCount=0;"
					+ "\tfor(i=1;i<len;i++)//i=1 because of the table header it self\n"
					+ "\t{\n"
					+ "\t\tvar sitem=$(items[i]).children();\n"
					+"      if(sitem[10].innerHTML=='') continue;\n"
                    +"ItemsCount++; \n"
                    + " var UnitPriceA=filter($(sitem[5]).children().eq(0).val());"
					+ " var PDiscount=$(sitem[6]).children().eq(0).val();"
					+ " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + userSessionData.decimalPlaces + ");"
					+ " else PDiscount=todecimal(filter(PDiscount)," + userSessionData.decimalPlaces + ");"
					+ "\t\tif(itemsdata!=\"\") itemsdata+=\"\\n\";//new line\n"
					+ "\t\titemsdata+=sitem[12].innerHTML+\"\\n\";\n"
					+ "\t\titemsdata+=sitem[10].innerHTML+\"\\n\";\n"
					+ "\t\titemsdata+=filter($(sitem[4]).children().eq(0).val()) +\"\\n\";\n"
					+ "\t\titemsdata+=filter(sitem[7].innerHTML)+\"\\n\";\n"
					+ "\t\titemsdata+=sitem[18].innerHTML+\"\\n\";\n" //taxable
					+ "\t\titemsdata+=UnitPriceA+\"\\n\";\n"
					+ "\t\titemsdata+=PDiscount+\"\\n\";\n"
					+ "\t        itemsdata+=\"\" +$(sitem[2]).children().eq(0).val() + \"_\";\n"
					+ "\t}\n"
					+"$$('"+scriptname+"Items').value=ItemsCount;"
					+"$$('" + scriptname + "ItemsData').value=itemsdata;"
					+ "if(itemsdata=='') {alert('" + ApplicationHelper.translate(userSessionData, "the cart is empty") + "'); return false;}"
					+ "   pU.ps." + scriptname + ".labela=' " + userSessionData.getTransactionName().toUpperCase() + "';\n"
					+ "\tif(!confirm('" + ApplicationHelper.translate(userSessionData, "About to execute") + " "+ApplicationHelper.translate(userSessionData, "EDITED")+" '+pU.ps." + scriptname + ".labela+' " + ApplicationHelper.translate(userSessionData, "Transaction") + " " + ApplicationHelper.translate(userSessionData, "of") + " " + ApplicationHelper.translate(userSessionData, "Amount") + ": '+getcomboattr($$('"+scriptname+"CurrencyID'),'valuesymbol')+' '+$$$('" + scriptname + "Total')"
					+ "+'\\n " + ApplicationHelper.translate(userSessionData, "SHOULD I CONTINUE") + "?'"
					+ "       )) return false;\n"
					+ "return true;"
					+ "\t\n"
					+ "}\n"
					+ " pU.ps." + scriptname + ".editQtyPrice=function(ele,checklm)\n"
					+ "{\n"
					+ " var actrowc=$(ele).parent().parent().children('td');\n"
					+ " var tqty=filter($(actrowc[4]).children().eq(0).val());"
					+"if(checklm){"
					+ " if(  !$(actrowc[5]).children().eq(0).hasClass('priceedited'))"
					+ "{"
					+ " var SDiscountUsed=false;\n"
					+ " var SDiscount='';\n"
					+ "if($$('" + scriptname + "customertype1').checked && $$$('" + scriptname + "CustomerID')>0) SDiscount=$('#" + scriptname + "customerinfolabel span.SDiscount').attr('val')+'';\n"
					+ " if(UserPreferences['CustomersCanProdSpecDiscRate']=='1' && SDiscount!='' ) "
					+ "{"
					+ "       var PSID=actrowc[16].innerHTML ;"
					+ "       var spti1=SDiscount.split(',');\n"
					+ "       var $len=spti1.length;\n"
					+ "       var $i;\n"
					+ "      for($i=0;$i<$len;$i++)\n"
					+ "      {\n"
					+ "var data_=spti1[$i].split(':');\n"
					+ "if( data_[0]==PSID) "
					+ "{"
					+ "SDiscountUsed=true; "
					+ "var defaultprice=filter(actrowc[15].innerHTML);"
					+ " var newprice=todecimal(defaultprice+defaultprice*(data_[1]/100)," + userSessionData.decimalPlaces + ");"
					+ "$(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scriptname + "'),2));"
					+ " break;"
					+ "}\n"
					+ "       }\n"
					+ "}"
					+ "if(!SDiscountUsed)"
					+ "{"
					+ "     var PriceDiscountPercent='';"
					+ "if($$('" + scriptname + "customertype1').checked && $$$('" + scriptname + "CustomerID')>0) PriceDiscountPercent=$('#" + scriptname + "customerinfolabel span.PriceDiscountPercent').attr('val')+'';\n"
					+ "      if(UserPreferences['AllowDiscountPriceLevels']=='1' && PriceDiscountPercent>0 ) "
					+ "{"
					+ "   var defaultprice=filter(actrowc[15].innerHTML);"
					+ "     var newprice=defaultprice;"
					+ "    newprice=todecimal(defaultprice-defaultprice*(PriceDiscountPercent/100)," + userSessionData.decimalPlaces + ");\n"
					+ "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scriptname + "'),2));"
					+ "SDiscountUsed=true; "
					+ "}"
					+ "      else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + scriptname + "'),2));"
					+ " }"
					+ "  if(!SDiscountUsed)"
					+ "{"
					+ "  if(UserPreferences['AllowWholeSalePriceSwitching']=='1' && actrowc[17].innerHTML!='' ) "
					+ "{"
					+ "  var defaultprice=filter(actrowc[15].innerHTML);"
					+ "   var newprice=defaultprice;"
					+ "    var spti1=actrowc[17].innerHTML.split(',');\n"
					+ "     var $len=spti1.length;\n"
					+ "    var $i;\n"
					+ "      for($i=0;$i<$len;$i++)\n"
					+ " {\n"
					+ "     var data_=spti1[$i].split(':');\n"
					+ "     if( tqty>= 1*data_[0]) newprice=todecimal(defaultprice-defaultprice*(data_[1]/100)," + userSessionData.decimalPlaces + ");\n"
					+ " }\n"
					+ "   $(actrowc[5]).children().eq(0).val(todecimal(newprice/getToGCRate('" + scriptname + "'),2));"
					+ "}"
					+ "  else  $(actrowc[5]).children().eq(0).val(todecimal(filter(actrowc[15].innerHTML)/getToGCRate('" + scriptname + "'),2));"
					+ " }"
					+ "}"

					+ "}"
					+ "else {"
					+ "  $(actrowc[5]).children().eq(0).addClass('priceedited');"
					+ "}");

				// The stock alert needs isinvoice true, and this page sets it false. The row
				// discount is read only when the preference and privilege 42 allow, and a discount
				// above the unit price is reset to 0. Net price and line total go into cells 7 and
				// 8. selectsearchstockid upper-cases the code and adds the quantity to a row
				// matching by ssid, barcode or bc_ class. Otherwise it fills the active row from
				// the picker table, or from an XML lookup on InvoiceSalesItemsPopJS.jsp.
				ApplicationHelper.appendHtml(topString, " if(checklm && actrowc[12].innerHTML=='1' && tqty > (filter(actrowc[13].innerHTML)) && pU.ps." + scriptname + ".isinvoice==true){ alert('" + ApplicationHelper.translate(userSessionData, "Units in stock") + ": '+(filter(actrowc[13].innerHTML))+' " + ApplicationHelper.translate(userSessionData, "of stock item") + ": '+unescape(actrowc.eq(1).children().eq(1)[0].innerHTML)+' \\n" + ApplicationHelper.translate(userSessionData, "is lesser than the specified  Qty") + ": '+tqty+'\\n" + ApplicationHelper.translate(userSessionData, "This transaction may not execute") + "!'); }\n"
					+ " var UnitPriceA=filter($(actrowc[5]).children().eq(0).val());"
					+ " var PDiscount=0;"
					+"if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + (userSessionData.hasPrivilege(42)) + "){\n"
					+ "  PDiscount=$(actrowc[6]).children().eq(0).val();"
					+ " if(PDiscount.indexOf('%')>0) PDiscount=todecimal( (filter(PDiscount)/100) * UnitPriceA ," + userSessionData.decimalPlaces + ");"
					+ " else PDiscount=todecimal(filter(PDiscount)," + userSessionData.decimalPlaces + ");"											
					+"}"
					+"if(PDiscount>UnitPriceA) {PDiscount=0; $(actrowc[6]).children().eq(0).val('');}"//item discount must not exceed the item unit price
					+"var pricecalc=UnitPriceA-PDiscount;"
					
					+ "actrowc[7].innerHTML=pricecalc+'';\n"
					+ "actrowc[8].innerHTML= getcomboattr($$('" + scriptname + "CurrencyID'),'valuesymbol')+' '+format( tqty*pricecalc) ;//Total\n"

					+ "\tpU.ps." + scriptname + ".calcTotal_Vat(true);\n"
					+ "}\n"
					+ "pU.ps." + scriptname + ".showItemSelector=function(td)\n"
					+ "{\n"
					+ "pU.ps." + scriptname + ".activerow=$(td).parent();"
					+ "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).val('').keyup();"
					+ "pU.invoiceitempoppicker.setCurrentinstance_Show($(td).children('input').eq(0));"
					+ "pU.invoiceitempoppicker.dpDiv.find('.invoiceitempoptable input.filter').eq(0).focus();"
					+ "};\n"
					+ "  pU.ps." + scriptname + ".focusneeder=function(){"
					+ "  if(!pU.AppClientMobile && $$('" + scriptname + "SearchStockID') && UserPreferences['BarcodeScanner']=='1') $$('" + scriptname + "SearchStockID').focus();\n"
					+ "};\n"
					+ "  pU.ps." + scriptname + ".focusneeder2=function(){"
					+ " pU.ps." + scriptname + ".focusneeder();\n"
					+ "};\n"
					+ "    window.onfocus = function () { \n"
					+ "    if(pU.ps." + scriptname + ")   pU.ps." + scriptname + ".focusneeder();\n"
					+ "      };\n"
					+ " pU.ps." + scriptname + ".selectsearchstockid=function(ele,qty)"
                        + "{\n"

                        + "if(qty.value=='') {alert('Enter a quantity');$('#" + scriptname + "Qtyf').focus();return false;}"
                        + "var dat=filterAlphaNumeric($(ele).val());\n"
                        + "dat=dat.toUpperCase();"
						+"var exists=$(\"tr[ssid='R_1_\"+dat+\"']\",$('#"+scriptname+"SalesItems'));"
						+"if(exists.length==0) "
							+"  exists=$(\"tr[ssid='R_0_\"+dat+\"']\",$('#"+scriptname+"SalesItems'));"
						+"if(exists.length==0) "
							+"exists=$(\"tr[barcode='R_1_\"+dat+\"']\",$('#"+scriptname+"SalesItems'));"
						+"if(exists.length==0) "
							+"exists=$(\"tr[barcode='R_0_\"+dat+\"']\",$('#"+scriptname+"SalesItems'));"
						+"if(exists.length==0) "
							+"exists=$(\"tr.bc_\"+dat,$('#"+scriptname+"SalesItems'));"
						+"if(exists.length>0) "
						+"{"
						+"  var qtyedito=exists.eq(0).children('td').eq(4).children().eq(0);"
						+"    qtyedito.val( (qtyedito.val()*1) + (qty.value*1) );"
						+" qtyedito.blur();"
						+"} "
						+"else{"
                        + "pU.ps." + scriptname + ".activerow.children('td').eq(4).children().eq(0).val(qty.value);"
						+ "  var item=$('.invoiceitempoptable tr.R_1_'+dat);"
						+"if(item.length==0) "
							+"item=$('.invoiceitempoptable tr.R_0_'+dat);"
						+"if(item.length==0) "
							+"item=$('.invoiceitempoptable tr.bc_'+dat).eq(0);"
						+"if(item.length>0) "
                            + "{"
						    + "pU.ps." + scriptname + ".updatecart(null,item);"
						    + "} "
						    + "else{"
                            + "var itemrow=pU.ps." + scriptname + ".activerow;"
                            + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='fa fa-refresh fa-spin'/> " + ApplicationHelper.translate(userSessionData, "Loading") + "...\");"
                            + "itemrow.children('td').eq(10).text(dat);\n"
    
                                                        + "$.ajax({"
                                                        + "    type: 'GET',"
                                                        + "    cache:false,"
                                                        + "   dataType :'xml',"
                                                        + "     url: 'InvoiceSalesItemsPopJS.jsp?rpMode=2&Ctype="+userSessionData.getSaleMode()+"&SOSWUnits=1&BarcodeStockID='+dat,"
                                                        + "     success: function(data, textStatus)"
                                                        + "{"
                                                        +" var Result = data.getElementsByTagName('Result').item(0);"
                                                        + "if(Result==null){ "
                                                                + "itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(userSessionData, "No record found for Barcode  or StockID") + ": \"+dat);"
                                                                + "return;"
                                                            +"}"
                                                        + "itemrow.attr('ssid','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('ID'));\n"
                                                        + "itemrow.attr('barcode','R_'+Result.getAttribute('Type')+'_'+Result.getAttribute('Barcode'));\n"
                                                        + "var actrowc=itemrow.children('td');\n"
                                                        + "$(actrowc[4]).children().eq(1).text(Result.getAttribute('Measure'));"
                                                        + "$(actrowc[4]).children().eq(0).attr('required','required');\n"
                                                        + "var tqty=filter($(actrowc[4]).children().eq(0).val());"
                                                        + " actrowc.eq(1).children().eq(1)[0].innerHTML=Result.getAttribute('Name');//Description\n"
                                                        + " actrowc[3].innerHTML=Result.getAttribute('WareHouse');//WareHouse\n"
                                                        + " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + scriptname + "CurrencyID'),'valuesymbol')+' '+format(filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + scriptname + "')));//UnitPrice\n" 
                                                        + "$(actrowc[5]).children().eq(0).attr('required','required');\n"
                                                        + "actrowc[7].innerHTML=$(actrowc[5]).children().eq(0).val();\n"
                                                        + "actrowc[8].innerHTML= getcomboattr($$('" + scriptname + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(Result.getAttribute('SellingPriceGlobal'))/getToGCRate('" + scriptname + "')) ;//Total\n"

                                                        + " actrowc[10].innerHTML=Result.getAttribute('ID');//Service/StockID\n"
                                                        + " actrowc[11].innerHTML=Result.getAttribute('SellingPriceGlobal');//BaseUnitPrice\n"
                                                        + "actrowc[12].innerHTML=Result.getAttribute('Type');//Type\n"
                                                        + " actrowc[15].innerHTML=Result.getAttribute('SellingPriceGlobal');//reatil price\n"
                                                        + " actrowc[16].innerHTML=Result.getAttribute('PSID');//PSID\n"
                                                        + " actrowc[17].innerHTML=Result.getAttribute('SDiscount');//Whole sale price Discount rates\n"
                                                        + " actrowc[18].innerHTML=Result.getAttribute('Taxable');//Taxable\n"
                                                        + "actrowc[13].innerHTML=Result.getAttribute('UnitsInStock');//UnistInStock\n"
                                                        + "$(actrowc[4]).children().eq(0).blur();\n"
                                                        + "},"
                                                        + "     error: function (XMLHttpreq, textStatus) {itemrow.children('td').eq(1).children().eq(1).html(\"<i class='icon fa fa-warning'/> " + ApplicationHelper.translate(userSessionData, "Barcode or StockID") + ": \"+dat+\" " + ApplicationHelper.translate(userSessionData, "Failed") + ":\"+textStatus);"
                                                        + "  }"
                                                        + "   });"

                        + "pU.ps." + scriptname + ".addcartrow(false);"
						+ "} "
					+"} "
                    + "if(UserPreferences['BarcodeScanner']=='1')qty.value='1'; else qty.value='';\n"
                        + "ele.value='';\n"
                    + "ele.focus();\n"
					+ "}\n"
					+ " pU.ps." + scriptname + ".updatecart=function(active_element,tr_)\n"
					+ "{\n"
					+ "var tr=$(tr_);"
					+ "\t//update object\n"
					+ "pU.ps." + scriptname + ".activerow.attr('ssid',tr.attr('sid'));\n"
					+ "pU.ps." + scriptname + ".activerow.attr('barcode',tr.attr('barcode'));\n"

					+ " var actrowc=pU.ps." + scriptname + ".activerow.children('td');\n"
					+ " var datarowc=tr.children('td');\n"


					+ "var type=datarowc.eq(2).attr('type')*1;"
					+"$(actrowc[4]).children().eq(1).text(datarowc[7].innerHTML);        "//measure



					+ "if(type==1) {var aqty=datarowc[4].innerHTML*1; if(aqty>0 && aqty<1)$(actrowc[4]).children().eq(0).val(aqty);}//fractions\n"
					+ "else { var cur=actrowc.eq(4).children().eq(0).val(); if(cur=='')actrowc.eq(4).children().eq(0).val('1');}"
					+ "var tqty=filter($(actrowc[4]).children().eq(0).val());"
                    + " if(type==1 && tqty > (filter(datarowc[4].innerHTML)) " + " && pU.ps." + scriptname + ".isinvoice==true && UserPreferences['InvoicedItemsAutoSupplied']=='1'){ alert('UnitsInStock: '+(filter(datarowc[4].innerHTML))+' of Stock Item: '+unescape(datarowc[0].innerHTML)+' \\nis lesser than the specified  Qty: '+tqty+'\\n This transaction may not execute!'); return; }\n"
					+ "$(actrowc[4]).children().eq(0).attr('required','required');\n"

					+ " actrowc.eq(1).children().eq(1)[0].innerHTML=datarowc[0].innerHTML;//Description\n"
					+ " actrowc[3].innerHTML=datarowc[5].innerHTML;//WareHouse\n"
					+ " $(actrowc[5]).children().eq(0).val(getcomboattr($$('" + scriptname + "CurrencyID'),'valuesymbol')+' '+format(filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + scriptname + "')));//UnitPrice\n"
					+ "$(actrowc[5]).children().eq(0).attr('required','required');\n"

					+ "actrowc[7].innerHTML=actrowc.eq(5).children().eq(0).val();\n"
					+ "actrowc[8].innerHTML= getcomboattr($$('" + scriptname + "CurrencyID'),'valuesymbol')+' '+format( tqty*filter(datarowc.eq(1).attr('spg'))/getToGCRate('" + scriptname + "')) ;//Total\n"

					+ " actrowc[10].innerHTML=datarowc[3].innerHTML;//Service/StockID\n"
					+ " actrowc[11].innerHTML=datarowc.eq(1).attr('spg');//BaseUnitPrice\n"
					+ "actrowc[12].innerHTML=type;//Type\n"
					+ " actrowc[15].innerHTML=datarowc.eq(1).attr('spg');//reatil price\n"
					+ " actrowc[16].innerHTML=datarowc[9].innerHTML;//PSID\n"
					+ " actrowc[17].innerHTML=datarowc[8].innerHTML;//Whole sale price Discount rates\n"
					+ " actrowc[18].innerHTML=datarowc[6].innerHTML;//Taxable\n"
					+ "if(type==1) actrowc[13].innerHTML=datarowc[4].innerHTML;//UnistInStock\n"

					+ " pU.ps." + scriptname + ".editQtyPrice(actrowc.eq(4).children().eq(0)[0],true);\n"

					+ "actrowc=datarowc=null;\n"
					+ "}\n"
					+ " pU.ps." + scriptname + ".addcartrow=function(fromblur)\n"
					+ "{\n"
					+ "\tvar len= $(\"#" + scriptname + "SalesItems\").find(\"tr\").length;\n"
                    +"var textval='1';\n"
                             +"if(len>1) try{textval= $(\"#" + scriptname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(10).text();}catch(exception){}\n"
					+"if( textval!=''){"
					+ "\t\n"
                                + " var rowlen=0;"
                                + " try{rowlen=1*$(\"#" + scriptname + "SalesItems\").find(\"tr\").eq(len-1).children('td').eq(14).text();}catch(exception){}\n"
                                + "  rowlen+=1;"
					+ "\t\n"
					+ "\t//construct object\n"
					+ " var cartitemid='" + scriptname + "item_'+rowlen;"
					+ " var cartitem='<tr class=\"item\" id=\"'+cartitemid+'\">';\n"
					+ " cartitem +='<td>'+len+'</td>';//S/N\n"
					+ " cartitem +='<td class=\"link \" onclick=\"pU.ps." + scriptname + ".showItemSelector(this)\"><input class=\"hidden-accessible\"  popupcallback=\"pU.ps." + scriptname + ".updatecart\"/><span>" + ApplicationHelper.translate(userSessionData, "Click to select an item") + "</span></td>';//Description\n"
					+ " cartitem +='<td class=\" \"  style=\"" + (userSessionData.getIntSetting("AllowAddNotesToInvoiceItems") == 1 ? "" : "display:none") + "\" ><input class=\"inlineeditor\" maxlength=\"240\" /></td>';//Notes\n"
					+ " cartitem +='<td class=\" \" ></td>';//WareHouse\n"
					+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor2 numeric\" value=\"\" " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,true)\" errmsg=\"Enter the Qty\"/><span></span></td>';//Qty\n"
					+ " cartitem +='<td class=\" \" ><input class=\"inlineeditor\"  " + tmpvar + " " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,false)\" /></td>';//UnitPriceA\n"
					+ " cartitem +='<td style=\"" + (discountStyle) + "\" ><input " + ((userSessionData.getIntSetting("DirectDiscountEntryAllowed") == 0) ? "readonly" : "") + " class=\"inlineeditor2\"  " + eventAttr + "=\"pU.ps." + scriptname + ".editQtyPrice(this,false)\" /></td>';"
					+ " cartitem +='<td style=\"" + (discountStyle) + "\" ></td>';"
					+ " cartitem +='<td></td>';//Total\n"
					+ " cartitem +='<td><a  onclick=\"pU.ps." + scriptname + ".deletecartitem('+rowlen+')\"><i class=\"taskicon red fa fa-times \"  /></a></td>';\n"
					+ " cartitem +='<td class=\"hide\"></td>';//Service/StockID\n"
					+ " cartitem +='<td class=\"hide\"></td>';//BaseUnitPrice\n"
					+ " cartitem +='<td class=\"hide\">0</td>';//Type\n"
					+ " cartitem +='<td class=\"hide\">0</td>';//UnitsInStock\n"
					+ " cartitem +='<td class=\"hide\">'+rowlen+'</td>';//i for porper row numbering\n");

				// Cells 15 to 17 of a new row stay empty until updatecart or the barcode lookup
				// fills in the retail price, PSID and wholesale tiers that editQtyPrice reads.
				// updatecart copies a picked item's name, warehouse, price, IDs and flags into the
				// active row, then calls editQtyPrice.
				ApplicationHelper.appendHtml(topString, " cartitem +='<td class=\"hide\"></td>';//Retail Sale Price\n"
					+ " cartitem +='<td class=\"hide\"></td>';//PSID\n"
					+ " cartitem +='<td class=\"hide\"></td>';//Whole sale price switch rate\n");

				// calcTotal_Vat sums cell 8 into Total and the taxable rows into the VAT base. It
				// applies the discount, then sets Vat = rate × (base − discount), with the base
				// floored at 0. ToPay is Total − Discount when inclusive, and Total + Vat −
				// Discount otherwise, for example 100 + 16 − 0 = 116. addcartrow appends a blank
				// row only when the last row has an item ID. It numbers the new row from cell 14
				// so deletecartitem ids stay unique.
				ApplicationHelper.appendHtml(topString, " cartitem +='<td class=\"hide\"></td>';//Taxable\n"
					+ " cartitem +='</tr>';\t\n"
					+ "\t//inject into table object\n"
					+ "\t$(\"#" + scriptname + "SalesItems\")" + ".append(cartitem);\n"
					+ "cartitem=null;  \n"
					+ " }\n"
					+ "\tpU.ps." + scriptname + ".sortcartitem();\n"
					+ "       pU.ps." + scriptname + ".focusneeder();\n"
					+ "}\n"
					+ " pU.ps." + scriptname + ".calcTotal_Vat=function(fromblur)\n"
					+ "{\n"

					+ "\tvar obj= $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
					+ "\tvar len=obj.length;\n"
					+ "\tvar i=1;"
					+ " var Amount=0;\n"//Subtotal
					+ "  var AmountV=0;\n"//vatable amount
					+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
					+ "\t{\n"
					+ "\t\tAmount+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                    +"\tif(1*filter($(obj[i]).children()[18].innerHTML)==1)\t"
                    +"             AmountV+=(1*filter($(obj[i]).children()[8].innerHTML));\n"
                    +"\t}\n"
					+ "  $$('" + scriptname + "Total').value=Amount;\n"

					+"if(UserPreferences['CustomersCanGetDiscountDuringInvoicing']=='1'  && " + (userSessionData.hasPrivilege(42)) + "){\n"
					+ "var itemspecificdiscount=false;"
					+ "for(i=1;i<len;i++)//i=1 because of the tble header it self\n"
					+ "{\n"
					+ "if(1*filter($(obj[i]).children().eq(6).children().eq(0).val())!=0) {itemspecificdiscount=true;break;}\n"
					+ "}\n"
					+ "if(itemspecificdiscount)"//item discounts replace the global discount
					+"{"
					+ "$$('" + scriptname + "DiscountPercent').value=''; \n"
					+ "$$('" + scriptname + "Discount').value=''; \n"
					+ "$('#" + scriptname + "DiscountControlDiv').addClass('hide');"
					+"}"
					+"else{"
					 +"$('#" + scriptname + "DiscountControlDiv').removeClass('hide');"
					+"}"
					+ " var discountpercent=$$$('" + scriptname + "DiscountPercent');\n"
					+ " if(discountpercent!=''){$$('" + scriptname + "Discount').value=todecimal((discountpercent*1/100)*Amount ," + userSessionData.decimalPlaces + ");}        \n"
					+ " if(filter($$('" + scriptname + "Discount').value)>Amount) $$('" + scriptname + "Discount').value=0;\n"
					+"}\n"
					
					+ " AmountV=AmountV-1*(filter($$('" + scriptname + "Discount').value));\n"
					+"if(AmountV<0) AmountV=0;\n"

					+ "$$('" + scriptname + "Vat').value=todecimal( (pU.ps." + scriptname + ".VatRate/100)*AmountV ,2);\n"

					+ "  if(pU.ps." + scriptname + ".VatInclusive==1) \n"
					+ "  {\n"
					+ "  $$('" + scriptname + "ToPay').value=$$$('" + scriptname + "Total')-1*(filter($$('" + scriptname + "Discount').value));\n"
					+ "  }\n"
					+ "  else\n"
					+ "  {\n"
					+ "\t$$('" + scriptname + "ToPay').value= 1*$$('" + scriptname + "Total').value+ $$('" + scriptname + "Vat').value*1 -1*(filter($$('" + scriptname + "Discount').value)) ;\n"

					+ "  }\n"

					+ "$$('" + scriptname + "Total').value=format($$$('" + scriptname + "Total'));"
					+ "$$('" + scriptname + "Vat').value=format($$$('" + scriptname + "Vat'));"
					+ "$$('" + scriptname + "ToPay').value=format($$$('" + scriptname + "ToPay'));"



					+ "       if( pU.ps." + scriptname + ".iswalking && $$('" + scriptname + "Paid')){ $$('" + scriptname + "Paid').value=$$$('" + scriptname + "ToPay');}"


					+ "  if(pU.ps." + scriptname + ".VatInclusive==1) \n"
					+ "  {\n"
					+ " $$('" + scriptname + "TheTotal').value= filter($$$('" + scriptname + "Total'))-filter($$$('" + scriptname + "Vat'))-1*(filter($$('" + scriptname + "Discount').value));\n"

					+ "  }\n"
					+ "  else\n"
					+ "  {\n"
					+ " $$('" + scriptname + "TheTotal').value= filter($$$('" + scriptname + "Total'))-1*(filter($$('" + scriptname + "Discount').value));\n"

					+ "  }\n"
					+ "pU.ps." + scriptname + ".addcartrow(fromblur);"//decides whether to add a new empty row
					+ "}\n"
					+ "pU.ps." + scriptname + ".deletecartitem=function(ind)\n"
					+ "{\n"
					+ "\t//delete item from table \n"
					+ "\t$(\"#" + scriptname + "item_\"+ind).remove();\n"
					+ "\t\n"
					+ "\tpU.ps." + scriptname + ".calcTotal_Vat();\n"
					+ "\treturn false;\n"
					+ "}\n"
					+ " pU.ps." + scriptname + ".resetform=function()\n"
					+ "{\n"
					+ "\t$(\" .item\",$(\"#" + scriptname + "SalesItems\")).remove();\n"
					+ "\t$$('" + scriptname + "Total').value=\"\";\n"
					+ "\t$$('" + scriptname + "Vat').value=\"\";\n"
					+ "\t$$('" + scriptname + "ToPay').value=\"\";\n"
					+ "      $$('" + scriptname + "Paid').value=\"0\";\n"
					+ "      $$('" + scriptname + "Discount').value=\"\";\n"
					+ "      $$('" + scriptname + "DiscountPercent').value=\"\";\n"
					+ "     if($$('" + scriptname + "PaidCASH')) $$('" + scriptname + "PaidCASH').value=\"0\";\n"
					+ "     if($$('" + scriptname + "PaidBANK')) $$('" + scriptname + "PaidBANK').value=\"0\";\n"
					+ "   if($$('" + scriptname + "Supplied'))   $$('" + scriptname + "Supplied').value='1';\n"

					+ "pU.ps." + scriptname + ".addcartrow();"

					+ "}\n"
                
					+ "  pU.ps." + scriptname + ".togglewarehouse=function(wid){"
					+ "   if($$('SaleItemPopWareHouseID'))   $$('SaleItemPopWareHouseID').value=wid;\n"
					
					+ "pU.ajaxAform($('#invoiceitempop_form'),'','');"
					+ "};\n"
					+ " pU.ps." + scriptname + ".sortcartitem=function()\n"
					+ "{\n"
					+ "//get number of children in SaleItems\n"
					+ "\tvar obj= $(\"#" + scriptname + "SalesItems\").find(\"tr\")\n"
					+ "\tvar len=obj.length;\n"
					+ "\tvar i=1;\n"
					+ "\tfor(i=1;i<len;i++)//i=1 because of the tble header it self\n"
					+ "\t{\n"
					+ "\t\tobj.eq(i).children()[0].innerHTML=(i);\n"
					+ "\t}\n"
					+ "pU.ps." + scriptname + ".activerow=obj.eq(len-1);"
					+ "};\n"
					+ "pU.ps." + scriptname + ".addcartrow();\n"
				+ "\t\t\t\t  </script> \n");
				

				break;

		}
		
		
		// Both switch paths end here. topString and rpMode go to ApplicationHelper.renderPage with
		// the title "Edit" plus the translated transaction name.
		ApplicationHelper.renderPage(request, response, dbConn, userSessionData, ApplicationHelper.translate(userSessionData, "Edit") + " " + ApplicationHelper.translate(userSessionData, userSessionData.getTransactionName()), topString, rpMode, false);

	}


	// Prepares a value for a single-quoted SQL literal by doubling backslashes, then single
	// quotes, so a\b'c becomes a\\b''c. A null value is returned as null.
	private static String sqlText(String value)
	{
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
	}


	// Returns the servlet name, which also serves as the source label when the save path logs SQL
	// errors.
	@Override
	public String getServletInfo()
	{
		return "Sales_PInvoiceEdit";
	}
}
