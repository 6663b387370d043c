<% String title = "My Orders"; %><%@ include file="header.jspf" %>
<%
	List<Map<String, String>> orders = rows(c, "SELECT `online_payments`.*, `invoicep`.`Notes` FROM `online_payments` LEFT JOIN `invoicep` ON `invoicep`.`ID`=`online_payments`.`QuotationID`"
			+ " WHERE `online_payments`.`CustomerID`=? ORDER BY `online_payments`.`SN` DESC", u.getIntAttr("s_customer_id"));
	if (orders.isEmpty()) {
%>
<p>You have no orders yet.</p>
<%	} else { %>
<table class="orders">
<tr><th>Order No</th><th>Date</th><th>Description</th><th>Amount</th><th>Payment</th><th><%= h(u.getProformaLabel()) %></th><th><%= h(u.getInvoiceLabel()) %></th></tr>
<%		for (Map<String, String> o : orders) {
			int status = ApplicationHelper.parseIntSafe(o.get("Status")); // 0 pending, 1 paid, 2 paid and invoiced
%>
<tr class="order">
<td><%= h(o.get("SN")) %></td>
<td><%= h(o.get("datetime")) %></td>
<td><%= h(o.get("Desc")) %><% if (!o.get("Notes").isEmpty()) { %><br><small><%= h(o.get("Notes")) %></small><% } %></td>
<td><%= h(o.get("Currency")) %><%= ApplicationHelper.formatDecimal(num(o.get("Amount")), 2) %></td>
<td><%= status == 0 ? "Not paid" : "Paid" %></td>
<td><% if (!"0".equals(o.get("QuotationID"))) { %><a href="<%= h(base) %>transactiondetails/0/<%= h(o.get("QuotationID")) %>"><%= h(o.get("QuotationID")) %></a><% } %></td>
<td><% if (!"0".equals(o.get("InvoiceID"))) { %><a href="<%= h(base) %>transactiondetails/1/<%= h(o.get("InvoiceID")) %>"><%= h(o.get("InvoiceID")) %></a><% } %></td>
</tr>
<%		} %>
</table>
<%	} %>
<%@ include file="footer.jspf" %>
