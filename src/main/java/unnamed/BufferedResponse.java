package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * A response that keeps everything written to it in memory, so that the caller can read what a
 * nested servlet produced (getContent). Status, headers and redirects stay in this object and do
 * not reach the client; the wrapped response, if any, only answers URL encoding and locale.
 */
public class BufferedResponse implements HttpServletResponse {

	private final HttpServletResponse base;
	private StringWriter text = new StringWriter();
	private PrintWriter writer = new PrintWriter(text);
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private ServletOutputStream stream;
	private final Map<String, List<String>> headers = new LinkedHashMap<>();
	private String contentType;
	private String characterEncoding = "UTF-8";
	private Locale locale = Locale.getDefault();
	private int status = SC_OK;
	private String redirect;
	private int bufferSize = 8192;
	private boolean committed = false;

	public BufferedResponse() {
		this(null);
	}

	public BufferedResponse(HttpServletResponse response) {
		this.base = response;
		if (response != null) {
			locale = response.getLocale();
		}
	}

	/** Everything written so far, through the writer and the output stream. */
	public String getContent() {
		writer.flush();
		return text.toString() + new String(bytes.toByteArray(), charset());
	}

	public String getOutput() { return getContent(); }

	/** Drops what was written so far, so that the response can be used again. */
	public void clearOutput() {
		writer.flush();
		text.getBuffer().setLength(0);
		bytes.reset();
	}

	public String getRedirectLocation() {
		return redirect;
	}

	public String getHeader(String name) {
		List<String> v = headers.get(name.toLowerCase());
		return v == null || v.isEmpty() ? null : v.get(0);
	}

	public Collection<String> getHeaders(String name) {
		List<String> v = headers.get(name.toLowerCase());
		return v == null ? new ArrayList<>() : new ArrayList<>(v);
	}

	public Collection<String> getHeaderNames() {
		return new ArrayList<>(headers.keySet());
	}

	private Charset charset() {
		try {
			return Charset.forName(characterEncoding);
		} catch (Exception e) {
			return StandardCharsets.UTF_8;
		}
	}

	@Override
	public PrintWriter getWriter() {
		return writer;
	}

	@Override
	public ServletOutputStream getOutputStream() {
		if (stream == null) {
			stream = new ServletOutputStream() {
				@Override
				public void write(int b) {
					bytes.write(b);
				}

				@Override
				public void write(byte[] b, int off, int len) {
					bytes.write(b, off, len);
				}

				@Override
				public boolean isReady() {
					return true;
				}

				@Override
				public void setWriteListener(WriteListener listener) {
				}
			};
		}
		return stream;
	}

	@Override
	public void addCookie(Cookie cookie) {
	}

	@Override
	public boolean containsHeader(String name) {
		return headers.containsKey(name.toLowerCase());
	}

	@Override
	public String encodeURL(String url) {
		return base != null ? base.encodeURL(url) : url;
	}

	@Override
	public String encodeRedirectURL(String url) {
		return base != null ? base.encodeRedirectURL(url) : url;
	}

	@Override
	@SuppressWarnings("deprecation")
	public String encodeUrl(String url) {
		return encodeURL(url);
	}

	@Override
	@SuppressWarnings("deprecation")
	public String encodeRedirectUrl(String url) {
		return encodeRedirectURL(url);
	}

	@Override
	public void sendError(int sc, String msg) {
		status = sc;
		committed = true;
	}

	@Override
	public void sendError(int sc) {
		sendError(sc, null);
	}

	@Override
	public void sendRedirect(String location) {
		redirect = location;
		status = SC_FOUND;
		committed = true;
	}

	@Override
	public void setDateHeader(String name, long date) {
		setHeader(name, String.valueOf(date));
	}

	@Override
	public void addDateHeader(String name, long date) {
		addHeader(name, String.valueOf(date));
	}

	@Override
	public void setHeader(String name, String value) {
		List<String> v = new ArrayList<>();
		v.add(value);
		headers.put(name.toLowerCase(), v);
	}

	@Override
	public void addHeader(String name, String value) {
		headers.computeIfAbsent(name.toLowerCase(), k -> new ArrayList<>()).add(value);
	}

	@Override
	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	@Override
	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	@Override
	public void setStatus(int sc) {
		status = sc;
	}

	@Override
	@SuppressWarnings("deprecation")
	public void setStatus(int sc, String sm) {
		status = sc;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getCharacterEncoding() {
		return characterEncoding;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public void setCharacterEncoding(String charset) {
		if (charset != null) characterEncoding = charset;
	}

	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void setContentType(String type) {
		contentType = type;
		if (type != null) {
			int i = type.toLowerCase().indexOf("charset=");
			if (i > -1) characterEncoding = type.substring(i + 8).trim();
		}
	}

	@Override
	public void setBufferSize(int size) {
		bufferSize = size;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public void flushBuffer() {
		writer.flush();
	}

	@Override
	public void resetBuffer() {
		clearOutput();
	}

	@Override
	public boolean isCommitted() {
		return committed;
	}

	@Override
	public void reset() {
		clearOutput();
		headers.clear();
		status = SC_OK;
		contentType = null;
	}

	@Override
	public void setLocale(Locale loc) {
		locale = loc;
	}

	@Override
	public Locale getLocale() {
		return locale;
	}
}
