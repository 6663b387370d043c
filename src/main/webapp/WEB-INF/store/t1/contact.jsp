<% String title = "Contact Us"; %><%@ include file="header.jspf" %>
<p><%= h(u.getValue("s_Address")) %><br>Phone: <%= h(u.getValue("s_ContactPhoneNumber")) %><br>E-mail: <%= h(u.getValue("s_ContactEmail")) %></p>
<form method="post" action="<%= h(base) %>sendcontactus">
<input type="hidden" name="tpfs1" value="<%= ApplicationHelper.nowSeconds() %>">
<label style="display:none">Leave this empty <input type="text" name="EmailAddress_" value="" autocomplete="off"></label>
<label>Subject <input type="text" name="Subject" required></label>
<label>Your name <input type="text" name="Name" required></label>
<label>Your e-mail <input type="email" name="Email" required></label>
<label>Your mobile number <input type="tel" name="Mobile"></label>
<label>Message <textarea name="Message" rows="6" cols="50" required></textarea></label>
<button type="submit">Send</button>
</form>
<%@ include file="footer.jspf" %>
