<% String title = request.getAttribute("pagetitle") == null ? "Details" : String.valueOf(request.getAttribute("pagetitle")); %><%@ include file="header.jspf" %>
<div class="content"><%= request.getAttribute("pagecontent") == null ? "<p>Nothing to show.</p>" : request.getAttribute("pagecontent") %></div>
<p><a href="<%= h(base) %>vieworders">Back to your orders</a></p>
<%@ include file="footer.jspf" %>
