/*
 * Renders a read-only details page for one product after the login and module-privilege checks.
 * Only the default branch of the rpMode switch builds content. That branch loads the product row
 * by the ID parameter. It appends a table of the product's fields, then optional rows, an
 * attributes and images block, and custom fields, all into one StringBuilder. Whatever was built,
 * possibly nothing, is passed to outputPage with a translated "Details" title and the same rpMode.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registered under both the servlet path and the .jsp path, so a request to either URL reaches
 * renderPage.
 */
@SuppressWarnings("serial")
@WebServlet(name = "Prod_ViewDetails", urlPatterns = {"/Prod_ViewDetails",
		"/Prod_ViewDetails.jsp"})
public class ProdViewDetailsServlet extends ApplicationServlet {

	// Both checks run before any parameter is read or any query is issued.
	@Override
	public void renderPage(HttpServletRequest request,
			HttpServletResponse response, DbConnection conn, UserSession session) {

		// Make sure the user is logged in
		ApplicationHelper.checkAccess(request, response, session, conn);
		// Check Module Access Privilege
		ApplicationHelper.checkModulePrivilege(request, session, conn, "94,95", true);
		// Used as the id prefix of the attributes div and passed to both pickers, which tie their
		// markup to this page.
		String scriptName = ApplicationHelper.getScriptName(request);

		StringBuilder pageHtml = new StringBuilder();

		/**
		 * Start Product Properties Building
		 */
		int rpMode = ApplicationHelper.getIntParam(request, "rpMode");
		// Values 1 to 5 fall straight through with an empty pageHtml, yet still reach outputPage;
		// for example rpMode=3 outputs an empty body with mode 3. Every other value builds the
		// details.
		switch (rpMode) {
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		default:
			// The product ID is wrapped in a map because SqlBuilder.productByIdQuery takes named
			// parameters.
			String title = ApplicationHelper.getParam(request, "ID");

			Map<String, String> params1 = new HashMap<String, String>();

			params1.put("ID", title);

			// The builder's output must supply everything after the SELECT keyword, meaning the
			// column list and the FROM and WHERE parts.
			String query = "SELECT " + SqlBuilder.productByIdQuery(params1);

			QueryResult product = conn.query(query);
			// With no matching row the result is closed and the switch is left, so the page is
			// output with an empty body rather than failing.
			if (!product.next()) {
				product.closeQuietly();
				break;
			}
			// Privilege 243 gates the cost-price and percent-markup rows appended at the end of
			// the first table.
			int showPrice = 0;
			if (session.hasPrivilege(243)) {
				showPrice = 1;
			}

			// The table is left open so that the optional free-quantity and location rows can be
			// added before it is closed. A Status or Taxable byte of 1 shows Enabled or YES, and
			// any other value shows Disabled or NO. The Taxable row is always emitted but gets the
			// hide class when the TaxEnabled setting is 0.
			ApplicationHelper.appendHtml(pageHtml, "<table class=\"table table-condensed table-striped\"><tr><td>"
                    + session.getAppName() + " ID: </td><td><span > "
                    + product.getString("ID")
                    + "</span> &nbsp;&nbsp;&nbsp;&nbsp;<a href=\"Prod_Edit.jsp?_durl=1&ID="
                    + product.getString("ID")
                    + "\" title=\""
                    + ApplicationHelper.translate(session, "Edit") + " "
                    + ApplicationHelper.translate(session, session.getAppName())
                    + " with ID:" + product.getString("ID") + "\">"
                    + ApplicationHelper.translate(session, "Edit")
                    + "</a>"
                    + "</td></tr>"

                    + "<tr><td>"
                    + session.getAppName()
                    + " Name:</td><td><span > "
                    + ApplicationHelper.escapeHtml(product.getString("Name"))
                    + "</span></td></tr>"
                    + "<tr><td>"
                    + ApplicationHelper.translate(session, "Unit Of Measure")
                    + ": </td><td><span > "
                    + ApplicationHelper.escapeHtml(product.getString("Measure"))
                    + "</span></td></tr>"
                    + "     <tr><td>"
                    + ApplicationHelper.translate(session, "Barcode")
                    + ": </td><td><span > "
                    + ApplicationHelper.escapeHtml(product.getString("Barcode"))
                    + "</span></td></tr>"
                    + "     <tr><td>"
                    + ApplicationHelper.translate(session, "Barcode Variations")
                    + ": </td><td><span > "
                    + ApplicationHelper.escapeHtml(product.getString("BarcodeVaried"))
                    + "</span></td></tr>"
                    + "     <tr><td>"
                    + ApplicationHelper.translate(session, "Description")
                    + ": </td><td><span > "
                    + ApplicationHelper.nullToEmpty(product.getString("Description"))
                    + "</span></td></tr>"
                    + "\t<tr><td>"
                    + ApplicationHelper.translate(session, "ReOder Level")
                    + ": </td><td><span > "
                    + product.getString("ReOderLevel")
                    + "</span> </td></tr>"
                    + "    <tr><td>"
                    + ApplicationHelper.translate(session, "Status")
                    + ": </td><td><span > "
                    + ((product.getByte("Status") == 1) ? " Enabled "
                    : "Disabled")
                    + "</span></td></tr>"
                    + "    <tr class=\""
                    + ((session.getSettingInt("TaxEnabled") == 0) ? "hide" : "")
                    + "\"><td>"
                    + ApplicationHelper.translate(session, "Taxable")
                    + ": </td><td><span >  "
                    + ((product.getByte("Taxable") == 1) ? "YES " : "NO")
                    + "</span> </td></tr>"

                    + "\t<tr><td>"
                    + ApplicationHelper.translate(session, "Default Selling Price")
                    + ": </td><td>"
                    + session.getCurrencySymbol()
                    + "<span > "
                    + product.getString("Price")
                    + "</span></td></tr>"

                    + (showPrice == 1 ? "<tr><td>"
				+ ApplicationHelper.translate(session, "Default Cost Price") + ": </td><td>"
				+ session.getCurrencySymbol() + "<span > "
				+ product.getString("CPrice") + "</span> </td></tr>"
				+ "<tr><td>" + ApplicationHelper.translate(session, "Percent Markup")
				+ ": </td><td><span > " + product.getString("PMarkup")
					+ "%</span> </td></tr>" : "") + "");

			// NXgetNFree holds "buy:free". For example, "3:1" with Measure "Box" renders "Buy 3
			// Box get 1 Box FREE". An empty value renders NONE.
			if (session.getSettingInt("BuyNXqtyGetNFree") == 1) {
				ApplicationHelper.appendHtml(pageHtml, "<tr><td>"
                        + ApplicationHelper.translate(session, "Free Quantity On Sales")
                        + ": </td><td><span > "
                        + (product.getString("NXgetNFree").isEmpty() ? "NONE"
                        : "Buy "
                        + product.getString("NXgetNFree").split(":")[0]
                        + " " + product.getString("Measure")
                        + " get "
                        + product.getString("NXgetNFree").split(
                        ":")[1] + " "
                        + product.getString("Measure") + " FREE")
                        + "</span></td></tr>");

			}

			// The location row is added only when the session has locations enabled.
			if (session.isLocationEnabled()) {
				ApplicationHelper.appendHtml(pageHtml, "<tr><td>" + session.getLocationLabel()
                        + " ID:</td><td><span>"
                        + product.getString("LocationID")
                        + "</span></td></tr>");
			}
			// The heading and the productproperties div are always written, but both get
			// display:none unless UseProductsAttributes is 1. The div is closed after the optional
			// pickers and images.
			ApplicationHelper.appendHtml(pageHtml, "</table>  "
                    + "\n     "
                    + "\n<h5 style='"
                    + ((session.getSettingInt("UseProductsAttributes") == 1) ? ""
                    : "display:none")
                    + "' class='underline'>"
                    + ApplicationHelper.translate(session, "Other") + " " + session.getAppName()
                    + " " + ApplicationHelper.translate(session, "Attributes") + "</h5>"
                    + "<div id=\""
                    + scriptName
                    + "productproperties\" style='"
                    + ((session.getSettingInt("UseProductsAttributes") == 1) ? ""
                    : "display:none")
                    + "'>");

			// The pickers and images go inside the div only when the setting is 1, so when it is
			// off the hidden div stays empty.
			if (session.getSettingInt("UseProductsAttributes") == 1) {
				ApplicationHelper.appendCategoryPickerWithValue(
							pageHtml,
							session,
						conn,
						scriptName, 
						product.getString("CategoryID"));

				ApplicationHelper.appendClassPickerWithValue(
						pageHtml,
						session,
						conn,
						scriptName,
                        product.getString("ClassID"));

				// Each image column is shown only when non-blank, and its value is appended as a
				// file name under res/img/items/.
				if (ApplicationHelper.isNotBlank( product.getString("ThumbImage"))) {
					ApplicationHelper.appendHtml(pageHtml,	"<h3>Thumb Image</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/"
							+ product.getString("ThumbImage") + "\"  alt=\"\"  /> "); 
				}
				if (ApplicationHelper.isNotBlank( product.getString("Image1"))) {
					ApplicationHelper.appendHtml(pageHtml,	"<h3>Image 1</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/"
							+ product.getString("Image1") + "\"  alt=\"\"  /> ");
				}
				if (ApplicationHelper.isNotBlank( product.getString("Image2"))) {
					ApplicationHelper.appendHtml(pageHtml,	"<h3>Image 2</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/"
							+ product.getString("Image2") + "\"  alt=\"\"  /> ");
				}

				if (ApplicationHelper.isNotBlank( product.getString("Image3"))) {
					ApplicationHelper.appendHtml(pageHtml,	"<h3>Image 3</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/"
							+ product.getString("Image3") + "\"  alt=\"\"  /> ");
				}
				if (ApplicationHelper.isNotBlank( product.getString("Image4"))) {
					ApplicationHelper.appendHtml(pageHtml,	"<h3>Image 4</h3><img  class=\"img-squared ThumbImage\" src=\"res/img/items/"
							+ product.getString("Image4") + "\"  alt=\"\"  /> ");
				}
			}
			// Closes the productproperties div whether or not anything was placed inside it.
			ApplicationHelper.appendHtml(pageHtml,"</div>");
			ApplicationHelper.appendHtml(pageHtml,"<h3 class=\"underline\">" + ApplicationHelper.translate(session, "Additional Information") + "</h3>"
                    +"     <table class=\"table table-condensed table-striped\" >");

			// Receives the still-open result positioned on the product row, so it must run before
			// the result is closed below.
			ApplicationHelper.renderCustomFields("products", 3, product, request, pageHtml,
							session, conn);

			ApplicationHelper.appendHtml(pageHtml,"     </table>        ");

			// Closed only after the last read from the row.
			product.closeQuietly();
			break;

		}

		/**
		 * End Product Properties Building
		 */

		ApplicationHelper.outputPage(request, response, conn, session, session.getAppName() + " "
				+ ApplicationHelper.translate(session, "Details"), pageHtml, rpMode);

	}

	@Override
	public String getServletInfo() {
		// Returns "Prod_View".
		return "Prod_View";
	}

}
