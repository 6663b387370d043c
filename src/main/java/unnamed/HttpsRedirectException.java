package unnamed;

public class HttpsRedirectException extends RuntimeException {
	public HttpsRedirectException(String message) {
		super(message);
	}
}
