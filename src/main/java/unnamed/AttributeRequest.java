package unnamed;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request handed to a servlet run inside another one: the values the caller set as attributes
 * are read as its parameters; attributes stay shared with the caller.
 */
public class AttributeRequest extends HttpServletRequestWrapper {

	public AttributeRequest(HttpServletRequest request) {
		super(request);
	}

	@Override
	public String getParameter(String name) {
		Object v = getAttribute(name);
		return v != null ? v.toString() : super.getParameter(name);
	}
}
