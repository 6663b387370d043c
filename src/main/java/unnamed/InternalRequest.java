package unnamed;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request handed to a nested servlet: the extra parameters given here come before those of the
 * original request, and attributes set on it stay on this object, so the nested call neither sees
 * nor changes the caller's attributes except those it reads through.
 */
public class InternalRequest extends HttpServletRequestWrapper {

	private final Map<String, String[]> extraParams = new LinkedHashMap<>();
	private final Map<String, Object> attributes = new HashMap<>();
	private final Set<String> removed = new HashSet<>();

	public InternalRequest(HttpServletRequest request, Map<String, String[]> params) {
		super(request);
		if (params != null) {
			extraParams.putAll(params);
		}
	}

	@Override
	public String getParameter(String name) {
		String[] v = extraParams.get(name);
		if (v != null) {
			return v.length > 0 ? v[0] : null;
		}
		return super.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] v = extraParams.get(name);
		return v != null ? v : super.getParameterValues(name);
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> all = new LinkedHashMap<>(super.getParameterMap());
		all.putAll(extraParams);
		return Collections.unmodifiableMap(all);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	@Override
	public Object getAttribute(String name) {
		if (attributes.containsKey(name)) {
			return attributes.get(name);
		}
		if (removed.contains(name)) {
			return null;
		}
		return super.getAttribute(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		Set<String> names = new LinkedHashSet<>(Collections.list(super.getAttributeNames()));
		names.removeAll(removed);
		names.addAll(attributes.keySet());
		return Collections.enumeration(names);
	}

	@Override
	public void setAttribute(String name, Object value) {
		if (value == null) {
			removeAttribute(name);
			return;
		}
		removed.remove(name);
		attributes.put(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
		removed.add(name);
	}
}
