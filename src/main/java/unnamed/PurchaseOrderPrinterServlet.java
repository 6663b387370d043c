/*
 * Builds a printable purchase order for one porder_b record, either as an HTML page or, in print
 * mode 2, as a PrintOptions XML document sent with PurchaseOrder.xsl. The order ID comes from ID,
 * then POrderID, then, for XML requests, the porder_b row of sequences_id. The order header and
 * its custom-field row, the creating user's staff name and signature, the location and the
 * supplier are loaded, and header layout is handed to the inherited writeInvoice and writeEmpty.
 * The porder_items rows are then listed while quantity and amount are summed. Totals, custom
 * fields and writeFooter follow, and request attributes describing the transaction are set. Any
 * exception becomes the session error message, and whatever output was built is still sent.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

/**
 * Registered under both the servlet path and the .jsp path.
 */
@SuppressWarnings("serial")
@WebServlet(name = "POrder_Printer", urlPatterns = {"/POrder_Printer",
		"/POrder_Printer.jsp"})
public class PurchaseOrderPrinterServlet extends InvoicePrinter {

	// Every value used by the final send is declared before the try block. This lets the response
	// after the catch run even when an exception cut the build short.
	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection conn, UserSession session) {

		// Make sure the user is logged in
		ApplicationHelper.checkAccess(request, response, session, conn);
		// Check Module Access Privilege
		ApplicationHelper.checkModulePrivilege(request, session, conn, "155", true);

		StringBuilder pageHtml = new StringBuilder();

		// Stays null unless the print mode is 2. Both the item loop and the final send use null to
		// mean no XML output.
		PrintOptions pOptions = null;
		int printmode = 0;

		String contactName = "";

		String amountInWords = "";

		String registeredAt = "";
		String orderDate = "";

		String notes = "";
		String supplierID = "";
		// Starts at 0 and grows in the item loop by UnitCostPrice times Qty for each line.
		double amountGrandTotal = 0;

		String staffFirstName = "";

		String supplierPhone = "";

		String supplierAddress = "";
		String invoiceType = "";


		String locationName = "";
		String locationAddress = "";
		String locationPhone = "";
		String locationEmail = "";
		String locationWebsite = "";

		int currencyId = 0;
		// Stays null when porder_b_cust_fields has no rows, which skips the custom-field block
		// near the end.
		List<ColumnDef> custFieldsColDefList = null;
		List<ColumnDef> customFTCustVals = null;

		int showSignature = 0;
		String signaturePath = null;

        // Also forms the output name PurchaseOrder_<ID> in the final send.
        String ID = "";
		try {

			// The ID parameter wins; POrderID is read only when ID is blank.
			ID = ApplicationHelper.getParam(request, "ID");
			if (ApplicationHelper.isBlank(ID)) {
				ID = ApplicationHelper.getParam(request, "POrderID");
			}
			// The sequences_id lookup is used only when no ID was given and getxmldata is 1.
			if (ApplicationHelper.isBlank(ID) && ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
				QueryResult postidrs = conn
							.query(" select `ID` from `sequences_id` where `Name`='porder_b'");
				if (postidrs.next()) {
					ID = postidrs.getString("ID");
				}
				postidrs.closeQuietly();

			}
			if (ApplicationHelper.isBlank(ID)) {
                // Thrown here and caught below, so the message ends up as the session error
                // message.
                throw new ValidationException("Record  reference not provided");
			}
			// the ID is concatenated into the queries below, so only a number is accepted
			if (!ID.matches("-?\\d+")) {
				// For example, "12" and "-3" pass, while "12a" and "1.5" are rejected.
				throw new ValidationException("Record  not found ");
			}
			// When non-blank, the order must also belong to this location.
			String locID = ApplicationHelper.getDefaultLocationId(request, session, conn);

			// Joins the order header to its custom-field row through __ID and pins both sides to
			// the same ID.
			String whqry = " select `porder_b`.*,`porder_b_cust`.* from `porder_b`,`porder_b_cust`  where `porder_b`.`ID`=`porder_b_cust`.`__ID` and `ID`='"
                    + ID + "' and `__ID`='" + ID + "'";

			if (ApplicationHelper.isNotBlank(locID)) {
				// the location ID is concatenated unquoted, so only a number is accepted
				if (!locID.matches("-?\\d+")) {
					throw new ValidationException("Record  not found ");
				}
				whqry += " and `LocationID`=" + locID + "";
			}
			QueryResult brs = conn.query(whqry);

			// A wrong ID and an order from another location both give the same not-found error.
			if (!brs.next()) {
                throw new ValidationException("Record  not found ");
			}

			orderDate = brs.getString("DateofOrder");

			// The date column and the time column are joined with a space; registeredAt keeps that
			// same string for writeInvoice.
			ApplicationHelper.setRegisteredDate(session.dateFormatter, brs.getString("DateRegistered") + " " + brs.getString("DateRegistered_"));
			registeredAt = brs.getString("DateRegistered") + " "
                    + brs.getString("DateRegistered_");

			String UserID = brs.getString("UserID");
			String LocationID = brs.getString("LocationID");

			supplierID = brs.getString("SupplierID");
			// The currency id picks both the currency code shown as invoiceType and the decimal
			// places used for every amount below.
			currencyId = brs.getInt("Currency");
			invoiceType = session.getCurrencyCode(currencyId);
			notes = brs.getString("ANotes");

			String caption = "Purchase Order";

			// Each definition names a column of the still-open brs row, so this loop must finish
			// before brs is closed after it.
			QueryResult cfields = conn.query("SELECT * FROM `porder_b_cust_fields` order by `DataType` asc");

			if (cfields.getRowCount() > 0) {
				if (custFieldsColDefList == null) {
					custFieldsColDefList = new ArrayList<ColumnDef>();
				}
				while (cfields.next()) {
					String fldvl = (brs.getString(cfields.getString("FieldName"))
							+ "").trim();

					// DATETIME values are reformatted with the session's date formatter; other
					// types keep their raw trimmed text.
					if (ApplicationHelper.isType(cfields.getString("DataType") , "DATETIME")) {
                        fldvl = ApplicationHelper.formatDate(session.dateFormatter, fldvl);
					}
					ColumnDef colDef = new ColumnDef(
                            cfields.getString("FieldName"),
                            fldvl, 
                            cfields.getString("DataType"),
							cfields.getString("EditOnPrintPage"),
                            cfields.getString("PrintableOnPrintPage"),
                            cfields.getString("DisplayPosition"),
                            cfields.getString("FieldLabel"),
							cfields.getString("ListValues"));
					custFieldsColDefList.add(colDef);
				}

			}
			cfields.closeQuietly();
			brs.closeQuietly();

			new HashMap<String, String>();
			// Failures here are swallowed, and the three values keep whatever was set before the
			// failure. For example, if users_cust has no row, staffFirstName is already filled
			// while signaturePath stays null and showSignature stays 0.
			try{
				QueryResult userRs = conn
								.query(" select `StaffID` from `users`  where  `UID`='"
                                        + UserID + "'");
				userRs.next();
				QueryResult staffRs = conn
                            .query(" select `Title`,`LastName`,`FirstName`,`LocationID` from `staff`  where  `ID`='"
                                                    + userRs.getString("StaffID") + "'");
				staffRs.next();
				// Title and first name are joined with a space before formatting.
				staffFirstName = ApplicationHelper.formatName(staffRs.getString("Title")+" "+staffRs.getString("FirstName"));
				
				QueryResult userxt = conn
								.query(" select `ShowSignature`,`Signature` from `users_cust`  where  `ID`='"
                                        + UserID + "'");
				userxt.next();
				showSignature = userxt.getInt("ShowSignature");
				signaturePath = userxt.getString("Signature");
				userxt.closeQuietly();
			}catch(Exception px){
				// staff name and signature are optional on the printout
			}

			// Unlike the staff lookup, this query sits in the outer try, so a failure here stops
			// the printout.
			QueryResult locrs = conn
                    .query(" select `Name`,`Address`,`PhoneNumber`,`OfficeEmail`,`OfficeWebsite` from `off_locations`  where  `ID`='"
                            + LocationID + "'");
			locrs.next();

			locationName = locrs.getString("Name");
			locationAddress = locrs.getString("Address");
			locationPhone = locrs.getString("PhoneNumber");
			locationEmail = locrs.getString("OfficeEmail");
			locationWebsite = locrs.getString("OfficeWebsite");

			locrs.closeQuietly();

            // Supplier columns and its suppliers_cust row come back together, so the custom-field
            // loop below can read any supplier field by name.
            QueryResult supplier_rs = conn.query(" select `ContactName`,`Address`,`State_Region`,`Country`,`CompanyName`, `MobileNumber`,`PhoneNumber`,`Email`, `suppliers_cust`.*  from `suppliers`,`suppliers_cust`   where  `ID`='"
                                                    + supplierID
                    + "' and `suppliers`.`ID` = `suppliers_cust`.`__ID`");
            supplier_rs.next();

            contactName = supplier_rs.getString("ContactName");
            String contactCompany = supplier_rs.getString("CompanyName");
            // Stays empty but is still passed to writeInvoice and writeFooter and prefixed to
            // __cname.
            String contactVendorNo = "";

            
            // The mobile number is preferred, and the phone number is used only when the mobile
            // has no value.
            if (ApplicationHelper.hasValue(supplier_rs
                    .getString("MobileNumber"))) {
                supplierPhone = supplier_rs.getString("MobileNumber");

            } else {
                supplierPhone = supplier_rs.getString("PhoneNumber");
            }

            supplierAddress = supplier_rs.getString("Address") + " "
                    + supplier_rs.getString("State_Region") + " "
                    + supplier_rs.getString("Country");

            request.setAttribute("__email",supplier_rs.getString("Email"));
		    request.setAttribute("__trdesc","Payment Voucher"); 
		    // With contact "Sales Desk" and company "Supply Co", this gives " Sales Desk (Supply
		    // Co)", with a leading space from the empty vendor number. A blank company omits the
		    // parentheses.
		    request.setAttribute("__cname",contactVendorNo+" "+contactName+((ApplicationHelper.isNotBlank(contactCompany))?" ("+contactCompany+")":"")); 
            
           String contactLabel = "Contact Name";
           String companyLabel = "Company Name";

            // Only supplier custom fields flagged ShowOnPrintOut appear, in DisplayOrder.
            String whclaus = "SELECT * FROM `suppliers_cust_fields` where `ShowOnPrintOut`=1 order by `DisplayOrder` asc";

            QueryResult customFields =  conn
                    .query(whclaus);
            if (customFields.getRowCount() > 0) {
                customFTCustVals = new ArrayList<ColumnDef>();
                while (customFields.next()) {
                    String fldlable = customFields.getString("FieldLabel");
                    String fldvl = (supplier_rs.getString(customFields
                            .getString("FieldName"))
                            + "").trim();

                    // Empty values are dropped entirely, so their labels do not appear.
                    if (!fldvl.isEmpty()) {
                        String datatype = customFields.getString("DataType");

                        // DATETIME values use the session formatter and time zone. For BOOL, "0"
                        // shows No and anything else shows Yes. For THREESTATES, "1" shows
                        // Completed, "-1" shows Not Yet, and anything else shows In Progress.
                        switch (datatype) {
                        case "DATETIME":
                            fldvl = ApplicationHelper.formatDateTime(session.dateFormatter, session.getTimeZone(), fldvl);
                            break;
                        case "BOOL":
                            fldvl = (fldvl.equals("0")) ? "No" : "Yes";
                            break;
                        case "THREESTATES":
                            switch (fldvl) {
                            case "1":
                                fldvl = "Completed";
                                break;
                            case "-1":
                                fldvl = "Not Yet";
                                break;
                            default:
                                fldvl = "In Progress";
                                break;
                            }
                            break;
                        default:
                         break;
                        }

                        customFTCustVals.add(new ColumnDef(
                                    fldlable,
                                    fldvl));
                    }
                }
            }
            customFields.closeQuietly();
			// The session mode is the default, getxmldata=1 forces 2, and a non-blank PL overrides
			// both. For example, getxmldata=1&PL=0 gives mode 0 and no XML.
			printmode = session.getPrintMode();
			if (ApplicationHelper.getIntParam(request, "getxmldata") == 1) {
				printmode = 2;
			}

			if (ApplicationHelper.isNotBlank(ApplicationHelper.getParamOrNull(request, "PL"))) {
				printmode = ApplicationHelper.getIntParam(request, "PL");
			}

			if (printmode == 2) {
				pOptions = new PrintOptions();
			}
			// Only the presence of these parameters matters, not their values.
			boolean cssForPdf = ApplicationHelper.getParamOrNull(request, "css4pdfprint") != null;
			boolean htmlForMail = ApplicationHelper.getParamOrNull(request, "html4mail") != null;


			// Inherited from InvoicePrinter, it writes the header from the collected values. It
			// also receives the "porder_b" table name and pOptions, which may be null.
			writeInvoice(pageHtml, session, request, conn,
					"porder",
					caption, // caption
					locationName,
					locationPhone,
					locationAddress,
					locationEmail,
					locationWebsite,
					staffFirstName,
							
					contactName,
					contactVendorNo,
					contactCompany,
					supplierPhone,
					supplierAddress,
					orderDate, 
                    supplierID,
                    session.getSupplierIdLabel(),
                    contactLabel ,
                    companyLabel ,
					amountGrandTotal,
					UserID, invoiceType,
					ID,
					null,
					"Purchase Order", 
							printmode, 
							currencyId,
							registeredAt,
                    	customFTCustVals,
					custFieldsColDefList,
					"porder_b", // table

					pOptions // option
			);

			writeEmpty(
				pageHtml,
                orderDate,
            UserID);

			ApplicationHelper.appendHtml(pageHtml,"<div id=\"leftsidecontentifneeded\"></div>");
			// The inline styles are added only when html4mail is present.
			ApplicationHelper.appendHtml(pageHtml,
					"<div id=\"subcontentdiv\" style=\""+ ( (htmlForMail) ? "float:left;width:100%; clear:both;margin-top:10px;" : "")+"\">");
			// The first column is headed "S/N" in print mode 0 and "#" in any other mode.
			ApplicationHelper.appendHtml(pageHtml,					"    <hr class=\"hrclear\" style=\"margin-top:0;margin-bottom:0\" />"
							+ "    <table id=\"SalesItems\" class=\"bold3 \"  style=\""
							+ ( (htmlForMail) ? "border-collapse:separate;border-spacing:0; padding:0; margin:0 0 0 0; text-align:left;width:100%;" : "")+"\"  >"
							+ "       \t<thead>"
							+ "<tr>"
							+ "<th class=\"left\" >"
							+ ((printmode == 0) ? "S/N" : "#")
							+ "</th>"
							+ "<th>"
							+ ApplicationHelper.translate(session, "Description")
						+ "</th>");

			ApplicationHelper.appendHtml(pageHtml,"<th>" + ApplicationHelper.translate(session, "Qty")
                    + "</th>" + "<th>" + ApplicationHelper.translate(session, "Unit Price")
                    + "</th>" + "<th>" + ApplicationHelper.translate(session, "Amount")
						+ "</th>" + "</tr>"

							+ "       \t</thead>"
							+ "       \t<tbody>");

			String itemdesc = "";

			String uom = "";

			double qty = 0;
			int ii = 0;
			double unit = 0;

			// Toggles before each row, so the first row gets 1; rows 1, 2 and 3 get the classes
			// even, odd and even.
			int lastoddeven = 0;
			String[] trClass = { "odd", "even" };
			String[] trStyle = { "", "background-color:#f9f9f9;" };
            // ID was already checked to be digits before reaching this query.
            QueryResult srs = conn.query("select * from `porder_items` where `POrderID`=" + ID);
			while (srs.next()) {
				if (lastoddeven == 1) {
					lastoddeven = 0;
				} else {
					lastoddeven = 1;
				}
				ii += 1;
				// Quantities are summed as raw numbers across all lines, whatever their units.
				qty += srs.getDoubleValue("Qty");

				unit = (srs.getDoubleValue("UnitCostPrice"));

				// For example, a UnitCostPrice of 2.5 with a Qty of 4 adds 10 to the total.
				amountGrandTotal += unit * srs.getDoubleValue("Qty");
				itemdesc = srs.getString("Item");
				uom = srs.getString("UOM");
				int itm_type = 0;
				// When ItemID is positive, the name and unit come from rawmaterials for ItemType 2
				// and from products otherwise. An ItemID of zero or less keeps the line's own Item
				// and UOM text.
				if (srs.getInt("ItemID") > 0) {
					itm_type = srs.getInt("ItemType");
					if (itm_type == 2) {

						QueryResult item = conn
                                .query("select `Name`,`Measure` from `rawmaterials` where `ID`="
                                                + srs.getString("ItemID") + "");

						item.next();

						itemdesc = item.getString("Name");
						uom = item.getString("Measure");

						item.closeQuietly();
					} else {

						QueryResult item = conn
                                .query("select `Name`,`Measure` from `products` where `ID`="
                                                + srs.getString("ItemID") + "");

						item.next();

						itemdesc = item.getString("Name");
						uom = item.getString("Measure");

						item.closeQuietly();
					}
				}

				ApplicationHelper.appendHtml(pageHtml,"<tr class=\""
                        + trClass[lastoddeven] + "\" style=\""
						+ ((htmlForMail) ? trStyle[lastoddeven]
								: "") + "\">"
								+ "<td class=\"left\">"
                                + ii
                                + "</td>"

                                + "<td class=\'name_desc\'>"
                                + itemdesc
                                + "</td>"

                                + "<td class=\"qty\">"
                                + ApplicationHelper.formatNumber(srs.getDoubleValue("Qty"), 2)
                                + " "
                                + uom
                                + "</td>"

                                + "<td class=\"uprice\">"
                                + ApplicationHelper.formatNumber(srs.getDoubleValue("UnitCostPrice"),
												2)
                        + "</td>"

                                + "<td class=\"lamount\">"
										+ ApplicationHelper.formatAmount(
                                (srs.getDoubleValue("UnitCostPrice") * srs
                        .getDoubleValue("Qty")),							session.getDecimalPlaces(currencyId))
								+ "</td>" + "</tr>");

				// In XML mode, each line is mirrored as an Item element in the items section, with
				// the amount formatted to 2 places rather than the currency's places.
				if (pOptions != null) {
					Element itmE = pOptions.createElement("Item");
					pOptions.setValue(itmE, "SN", ii + "");
					pOptions.setValue(itmE, "Type", srs.getString("ItemType"));
					pOptions.setValue(itmE, "ItemID", srs.getString("ItemID"));
					pOptions.setValue(itmE, "Description",
							itemdesc );
					pOptions.setValue(itmE, "Qty", ApplicationHelper.formatNumber(
							srs.getDoubleValue("Qty"), 2));
					pOptions.setValue(itmE, "UM", uom);
					pOptions.setValue(itmE, "Price",
							ApplicationHelper.formatNumber(srs.getDoubleValue("UnitCostPrice"), 2));
					pOptions.setValue(itmE, "Amount", ApplicationHelper.formatNumber(
							(srs.getDoubleValue("Qty") * srs
									.getDoubleValue("UnitCostPrice")), 2));
					pOptions.appendChild(pOptions.getSection("items"), itmE);
					itmE = null;
				}

			}
			srs.closeQuietly();

				// The words come from the rounded grand total, followed by the currency code.
				amountInWords = (ApplicationHelper.amountToWords(ApplicationHelper.roundAmount(amountGrandTotal)) + " " + invoiceType);
				
			    // Newlines in the notes become <br/> so that line breaks survive in HTML.
			    ApplicationHelper.appendHtml(pageHtml,"</tbody></table>"
									+ "<div class=\"thankyou_totals \"  style=\"width:100%; \">"
                                    + "    <div class=\" left\"  style=\"width:50%; float:left\">"
                        + notes.replace("\n", "<br/>")
                        + "    </div>"

                        + "    <div class=\" right\"  style=\"width:49%; float:right\">"
                                + "     <label class=\"row\">"
                        + ApplicationHelper.translate(session, "Total Qty:  ") + "<span  class=\"bold bold2\">"
                        + ApplicationHelper.formatNumber( qty,2 )
                                + "</span></label>"

                                + "     <br/>"

                        + "<label class=\"row\">"
                                + ApplicationHelper.translate(session, "Total Amount:  ")
                                + "<span  class=\"bold bold2\">"
							        + ApplicationHelper.formatAmount(
                                (amountGrandTotal),
									        session.getDecimalPlaces(currencyId))
									+ "</span></label>"

                                + "    </div>"

								+ "</div>");
			
			
			// These attributes carry the formatted total, the order date and the staff name on the
			// request alongside __email and __cname.
			request.setAttribute("__tramount",ApplicationHelper.formatAmount(amountGrandTotal,  session.getDecimalPlaces(currencyId)));
			request.setAttribute("__trdate",orderDate);
			request.setAttribute("__trstaff",staffFirstName);
			
			// In XML mode, the order date, notes, 2-place amount and amount in words are added to
			// the transaction section.
			if (pOptions != null) {

				pOptions.appendChild(pOptions.getSection("transaction"),
						pOptions.createField("DateofOrder", orderDate + ""));

				pOptions.appendChild(pOptions.getSection("transaction"),
						pOptions.createField("ANotes", notes + ""));

				pOptions.appendChild(pOptions.getSection("transaction"),
						pOptions.createField("Amount",
								ApplicationHelper.formatNumber((amountGrandTotal), 2)));

				pOptions.appendChild(pOptions.getSection("transaction"),
						pOptions.createField("AmountinWords",
							amountInWords));

			}
			// Edit rights inside the custom-field block follow privilege 156.
			if(custFieldsColDefList!=null){
				ApplicationHelper.appendHtml(pageHtml,  "       <div id=\"transactioninfobottom\" style=\""+((htmlForMail) ? "margin-top:5px; margin-bottom: 5px;display:block;clear:both;float:left;width:100%;" : "")+"\">");
				
				writeCustomFields(session,pageHtml,custFieldsColDefList,"porder_b",ID,"0",session.hasPrivilege(156),htmlForMail);
				ApplicationHelper.appendHtml(pageHtml,"</div>");
			}
			ApplicationHelper.appendHtml(pageHtml,"</div>");// sub content

			ApplicationHelper.appendHtml(pageHtml,"<div id=\"sidecontentifneeded\"></div>");

			// Passes the staff name, the signature settings and the supplier contact on to the
			// inherited footer writer.
			writeFooter(
					pageHtml,
					session,
					staffFirstName,
					signaturePath,
					showSignature,
					
					contactName,
					contactVendorNo,
					"",
					"",
					printmode,
					htmlForMail,
					cssForPdf
					);
		} catch (Exception e) {

			// The console message is printed only in debug sessions, but the error message is
			// always stored on the session.
			if (session.debug) {
				System.out.println("Purchase Order Printer Exception:"
						+ e.getMessage() + "");
			}
			session.setErrorMessage(e.getMessage());

		}

        // XML is sent only when the mode is 2 and pOptions exists. An exception thrown before
        // pOptions was created falls back to sending the HTML built so far.
        if (printmode == 2 && pOptions != null) {
            respond(request, response, conn, session, "PurchaseOrder_" + ID,
                    "PurchaseOrder.xsl", pOptions, printmode);
        } else {
            sendDocument(request, response, conn, session, "PurchaseOrder_"
                    + ID, pageHtml);
		}

	}

	@Override
	public String getServletInfo() {
		// Returns "Sales_InvoicePrinter".
		return "Sales_InvoicePrinter";
	}

}
