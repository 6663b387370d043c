<% String title = "Product"; %><%@ include file="header.jspf" %>
<%
	// the product the path names: "p" and the product's ID, or another letter and the ID of one of its stocks (as the cart reads them)
	String type = String.valueOf(request.getAttribute("producttype"));
	String id = String.valueOf(request.getAttribute("productid"));
	Map<String, String> filter = new HashMap<String, String>();
	filter.put("LocationID", u.getLocationId() + "");
	filter.put("WareHouseEnabled", "1");
	filter.put("Status", "1");
	filter.put(type.equals("p") ? "PID" : "ID", id);
	QueryResult stock = c.query(" SELECT " + (type.equals("p") ? SqlBuilder.storefrontProductQuery(filter) : SqlBuilder.storefrontStockQuery(filter)));
	int stockId = stock.next() ? stock.getInt("ID") : 0;
	double price = stockId > 0 ? stock.getDouble("SellingPriceGlobal") : 0;
	stock.close();
	List<Map<String, String>> found = rows(c, "SELECT `products`.*, `stocks`.`UnitsInStock`, `categories`.`Name` AS `Category` FROM `stocks` JOIN `products` ON `products`.`ID`=`stocks`.`PID`"
			+ " LEFT JOIN `categories` ON `categories`.`CategoryID`=`products`.`CategoryID` WHERE `stocks`.`ID`=?", stockId);
	if (found.isEmpty()) {
%>
<p>This product is not available.</p>
<%
	} else {
		Map<String, String> p = found.get(0);
%>
<article class="product">
<h3><%= h(p.get("Name")) %></h3>
<% if (!p.get("ThumbImage").isEmpty()) { %><img src="<%= h(p.get("ThumbImage")) %>" alt="" style="max-width:300px"><% } %>
<p><%= h(p.get("Description")) %></p>
<% if (!p.get("Category").isEmpty()) { %><p>Category: <a href="<%= h(base) %>category/<%= h(p.get("CategoryID")) %>"><%= h(p.get("Category")) %></a></p><% } %>
<% if (u.getIntAttr("s_ShowItemPrice") == 1) { %><p>Price: <span class="price"><%= money(u, price) %></span></p><% } %>
<% if (u.getIntAttr("s_ShowItemQty") == 1) { %><p>In stock: <%= ApplicationHelper.formatCount(num(p.get("UnitsInStock"))) %> <%= h(p.get("Measure")) %></p><% } %>
<% if (u.getIntAttr("s_AllowItemOrderPlacement") == 1) { %>
<form method="post" action="<%= h(base) %>addtocart" target="cartreply">
<input type="hidden" name="psid" value="<%= h(type + id) %>">
<input type="hidden" name="price" value="<%= Math.round(price) %>">
<label>Quantity <input type="number" name="qty" value="1" min="1" style="width:4em"></label>
<button type="submit">Add to cart</button>
</form>
<p>Cart: <iframe name="cartreply" class="reply" title="cart"></iframe> <a href="<%= h(base) %>cart">View cart</a></p>
<% } %>
</article>
<%	} %>
<%@ include file="footer.jspf" %>
