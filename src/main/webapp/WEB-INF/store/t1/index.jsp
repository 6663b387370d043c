<% String title = "Welcome"; %><%@ include file="header.jspf" %>
<% if (!u.getValue("s_HomeBanner").isEmpty()) { %><img src="<%= h(u.getValue("s_HomeBanner")) %>" alt="" style="max-width:100%"><% } %>
<% int categoryId = 0, classId = 0; %>
<%@ include file="items.jspf" %>
<%@ include file="footer.jspf" %>
