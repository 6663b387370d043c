<% String title = "Change Password"; %><%@ include file="header.jspf" %>
<form method="post" action="<%= h(base) %>changepassword">
<label>Current password <input type="password" name="cpass" required></label>
<label>New password <input type="password" name="npass" required></label>
<label>New password again <input type="password" name="npass2" required></label>
<button type="submit" name="add_save" value="1">Change password</button>
</form>
<%@ include file="footer.jspf" %>
