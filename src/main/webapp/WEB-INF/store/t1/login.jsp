<% String title = "Login"; %><%@ include file="header.jspf" %>
<form method="post" action="<%= h(base) %>dologin">
<label>E-mail or mobile number <input type="text" name="email" value="<%= ApplicationHelper.getEscapedParam(request, "email") %>" required></label>
<label>Password <input type="password" name="password" required></label>
<button type="submit">Login</button>
</form>
<p><a href="<%= h(base) %>resetpassword">Forgot your password?</a></p>
<p>New here? You register with your first order: fill the cart and tick "Create an account" at the <a href="<%= h(base) %>checkout">checkout</a>.</p>
<%@ include file="footer.jspf" %>
