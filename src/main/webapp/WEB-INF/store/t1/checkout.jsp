<% String title = "Checkout"; %><%@ include file="header.jspf" %>
<%
	List<Map<String, String>> lines = cartLines(u, c);
	double amt = 0;
	for (Map<String, String> line : lines) {
		amt += num(line.get("price")) * ApplicationHelper.parseIntSafe(line.get("qty"));
	}
	double discount = cartDiscount(u, amt);
	// a logged-in customer's details fill the form; otherwise what was posted (a refused order comes back here)
	Map<String, String> who = new HashMap<String, String>();
	for (String f : new String[] { "FirstName", "LastName", "CompanyName", "Address", "State_Region", "Country", "MobileNumber", "Email" }) {
		who.put(f, ApplicationHelper.getParam(request, f));
	}
	if (customer) {
		for (Map<String, String> row : rows(c, "SELECT * FROM `customers` WHERE `ID`=?", u.getIntAttr("s_customer_id"))) {
			who.putAll(row);
		}
	}
%>
<table class="cart">
<tr><th>Item</th><th>Quantity</th><th>Amount</th></tr>
<% for (Map<String, String> line : lines) { %>
<tr><td><%= h(line.get("name")) %></td><td><%= h(line.get("qty")) %></td><td><%= money(u, num(line.get("price")) * ApplicationHelper.parseIntSafe(line.get("qty"))) %></td></tr>
<% } %>
<% if (discount > 0) { %><tr><th colspan="2">Discount (<%= h(u.getValue("s_cart_discount_code")) %>)</th><th>-<%= money(u, discount) %></th></tr><% } %>
<tr><th colspan="2">Total</th><th class="total"><%= money(u, amt - discount) %></th></tr>
</table>
<form method="post" action="<%= h(base) %>placeorder">
<fieldset><legend>Your details</legend>
<label>First name <input type="text" name="FirstName" value="<%= h(who.get("FirstName")) %>" required></label>
<label>Last name <input type="text" name="LastName" value="<%= h(who.get("LastName")) %>"></label>
<label>Company <input type="text" name="CompanyName" value="<%= h(who.get("CompanyName")) %>"></label>
<label>Address <input type="text" name="Address" value="<%= h(who.get("Address")) %>" required></label>
<label>State/Region <input type="text" name="State_Region" value="<%= h(who.get("State_Region")) %>"></label>
<label>Country <input type="text" name="Country" value="<%= h(who.get("Country")) %>"></label>
<label>Mobile number <input type="tel" name="MobileNumber" value="<%= h(who.get("MobileNumber")) %>" required></label>
<label>E-mail <input type="email" name="Email" value="<%= h(who.get("Email")) %>" required></label>
<label>Order notes <textarea name="Order_Notes"><%= ApplicationHelper.getEscapedParam(request, "Order_Notes") %></textarea></label>
</fieldset>
<% if (!customer && u.getIntAttr("s_ForceCustomerReg") == 1) { %>
<fieldset><legend>Your account</legend>
<input type="hidden" name="createaccount" value="1">
<label>Choose a password <input type="password" name="Password" required></label>
</fieldset>
<% } else if (!customer && canLogin) { %>
<fieldset><legend>Your account</legend>
<p>Already registered? <a href="<%= h(base) %>login">Log in</a>.</p>
<label><input type="checkbox" name="createaccount" value="1"> Create an account with these details</label>
<label>Choose a password <input type="password" name="Password"></label>
</fieldset>
<% } %>
<%
	List<Map<String, String>> shipping = rows(c, "SELECT `SN`, `Name`, `Cost` FROM `shipping_locations_cost` WHERE `Status`=1 AND `LocationID`=? ORDER BY `Name`", u.getIntAttr("s_configid"));
	if (!shipping.isEmpty()) {
%>
<fieldset><legend>Delivery</legend>
<select name="shipping_location">
<option value="0">Pick up at the store</option>
<% for (Map<String, String> s : shipping) { %><option value="<%= h(s.get("SN")) %>"><%= h(s.get("Name")) %> (<%= money(u, num(s.get("Cost"))) %>)</option><% } %>
</select>
</fieldset>
<%	} %>
<fieldset><legend>Payment</legend>
<%
	boolean first = true;
	for (Map<String, String> g : rows(c, "SELECT `Gw_No`, `Name`, `Desc` FROM `payment_gateways` WHERE `Status`=1 ORDER BY `Gw_No`")) {
%>
<label><input type="radio" name="poption" value="<%= h(g.get("Gw_No")) %>" <%= first ? "checked" : "" %>> <%= h(g.get("Name")) %> <small><%= h(g.get("Desc")) %></small></label>
<%
		first = false;
	}
	if (first) {
%><p>The store takes no payment online: you pay as the store tells you.</p><%
	}
%>
</fieldset>
<p><button type="submit">Place order</button></p>
</form>
<%@ include file="footer.jspf" %>
