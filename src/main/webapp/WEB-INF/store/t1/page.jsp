<% String title = "About Us"; %><%@ include file="header.jspf" %>
<%-- the store's own page (page/{pageid}); the store keeps no page texts of its own, so every page id shows the store's details --%>
<div class="content">
<p><strong><%= h(u.getValue("s_StoreName")) %></strong> <%= h(u.getValue("s_StoreSlogan")) %></p>
<p><%= h(u.getValue("s_Address")) %></p>
<p>Phone: <%= h(u.getValue("s_ContactPhoneNumber")) %><br>E-mail: <%= h(u.getValue("s_ContactEmail")) %></p>
<p>
<% for (String s : new String[] { "s_facebook", "s_instagram", "s_twitter", "s_whatsapp", "s_youtube" }) { if (!u.getValue(s).isEmpty()) { %><a href="<%= h(u.getValue(s)) %>"><%= h(s.substring(2)) %></a> <% } } %>
</p>
</div>
<%@ include file="footer.jspf" %>
