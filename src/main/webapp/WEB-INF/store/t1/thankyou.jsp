<% String title = "Thank you for your order"; %><%@ include file="header.jspf" %>
<% int quotation = ApplicationHelper.parseIntSafe(String.valueOf(request.getAttribute("QuotationID"))); %>
<% if (quotation > 0) { %><p>Your order is recorded as <%= h(u.getProformaLabel()) %> No: <strong class="order"><%= quotation %></strong>.</p><% } %>
<div class="payment"><%= request.getAttribute("pagecontent") == null ? "" : request.getAttribute("pagecontent") %></div>
<% if (customer) { %><p><a href="<%= h(base) %>vieworders">See your orders</a></p><% } %>
<p><a href="<%= h(base) %>products">Continue shopping</a></p>
<%@ include file="footer.jspf" %>
