<% String title = "My Statement"; %><%@ include file="header.jspf" %>
<form method="post" action="<%= h(base) %>ledger">
<label>From <input type="date" name="startDate" value="<%= ApplicationHelper.getEscapedParam(request, "startDate") %>"></label>
<label>To <input type="date" name="stopDate" value="<%= ApplicationHelper.getEscapedParam(request, "stopDate") %>"></label>
<button type="submit">Show</button>
</form>
<div class="ledger"><%= request.getAttribute("pagecontent") == null ? "" : request.getAttribute("pagecontent") %></div>
<%@ include file="footer.jspf" %>
