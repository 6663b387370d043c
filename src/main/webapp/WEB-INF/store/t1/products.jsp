<% String title = "Products"; %><%@ include file="header.jspf" %>
<%
	int categoryId = ApplicationHelper.parseIntSafe(String.valueOf(request.getAttribute("categoryid")));
	int classId = ApplicationHelper.parseIntSafe(String.valueOf(request.getAttribute("classid")));
	for (Map<String, String> cat : rows(c, "SELECT `Name` FROM `categories` WHERE `CategoryID`=?", categoryId)) {
%><h3><%= h(cat.get("Name")) %></h3><%
	}
%>
<p>Categories:
<% for (Map<String, String> cat : rows(c, "SELECT `CategoryID`, `Name` FROM `categories` WHERE `Status`=1 ORDER BY `Name`")) { %>
<a href="<%= h(base) %>category/<%= h(cat.get("CategoryID")) %>"><%= h(cat.get("Name")) %></a>
<% } %>
</p>
<%@ include file="items.jspf" %>
<%@ include file="footer.jspf" %>
