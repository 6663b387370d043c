package unnamed;

public class SecureUrlRequiredException extends RuntimeException {
	public SecureUrlRequiredException(String message) {
		super(message);
	}
}
