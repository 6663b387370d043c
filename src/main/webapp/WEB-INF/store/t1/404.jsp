<% String title = "Page not found"; %><%@ include file="header.jspf" %>
<% response.setStatus(404); %>
<p>The page you asked for is not in this store. <a href="<%= h(base) %>">Go to the home page</a>.</p>
<%@ include file="footer.jspf" %>
