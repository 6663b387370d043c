<% String title = "Reset Password"; %><%@ include file="header.jspf" %>
<p>Give the e-mail and mobile number of your account: a new password goes to your e-mail.</p>
<form method="post" action="<%= h(base) %>resetpassword">
<label>E-mail <input type="email" name="email" required></label>
<label>Mobile number <input type="tel" name="mobile" required></label>
<label>Name <input type="text" name="name"></label>
<p><img src="<%= h(String.valueOf(request.getAttribute("__sitebasebase"))) %>/captcha.png" alt="security code"></p>
<label>Security code <input type="text" name="captcha" required autocomplete="off"></label>
<button type="submit" name="add_save" value="1">Reset password</button>
</form>
<%@ include file="footer.jspf" %>
