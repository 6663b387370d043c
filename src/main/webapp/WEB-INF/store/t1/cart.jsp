<% String title = "Shopping Cart"; %><%@ include file="header.jspf" %>
<%
	List<Map<String, String>> lines = cartLines(u, c);
	if (lines.isEmpty()) {
%>
<p class="empty">Your cart is empty. <a href="<%= h(base) %>products">Browse the products</a>.</p>
<%
	} else {
		double amt = 0;
%>
<table class="cart">
<tr><th>Item</th><th>Price</th><th>Quantity</th><th>Amount</th></tr>
<%
		for (Map<String, String> line : lines) {
			double price = num(line.get("price"));
			int qty = ApplicationHelper.parseIntSafe(line.get("qty"));
			amt += price * qty;
%>
<tr>
<td><%= h(line.get("name")) %></td>
<td><%= money(u, price) %></td>
<td><form method="post" action="<%= h(base) %>updatecart" target="cartreply"><input type="hidden" name="psid" value="<%= h(line.get("psid")) %>"><input type="hidden" name="price" value="<%= Math.round(price) %>"><input type="number" name="qty" value="<%= qty %>" min="0" style="width:4em"> <button type="submit">Update</button></form></td>
<td><%= money(u, price * qty) %></td>
</tr>
<%		}
		double discount = cartDiscount(u, amt);
%>
<tr><th colspan="3">Subtotal</th><th class="subtotal"><%= money(u, amt) %></th></tr>
<% if (discount > 0) { %><tr><th colspan="3">Discount (<%= h(u.getValue("s_cart_discount_code")) %>)</th><th>-<%= money(u, discount) %></th></tr><% } %>
<tr><th colspan="3">Total</th><th class="total"><%= money(u, amt - discount) %></th></tr>
</table>
<p><iframe name="cartreply" class="reply" title="cart" onload="if (this.contentDocument && this.contentDocument.body && this.contentDocument.body.innerHTML) location.reload();"></iframe>
A quantity of 0 takes the item out. <a href="<%= h(base) %>cart">Refresh the cart</a> after an update.</p>
<form method="post" action="<%= h(base) %>applydvoucher">
<label>Discount voucher <input type="text" name="dvoucher" value="<%= h(u.getValue("s_cart_discount_code")) %>"> <button type="submit">Apply</button></label>
</form>
<% if (!u.getValue("s_cart_discount_error").isEmpty()) { %><p class="error"><%= h(u.getValue("s_cart_discount_error")) %></p><% } %>
<p><a href="<%= h(base) %>checkout"><strong>Proceed to checkout</strong></a></p>
<%	} %>
<%@ include file="footer.jspf" %>
