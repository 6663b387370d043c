package unnamed;

public class SubscriptionExpiredException extends RuntimeException {
	public SubscriptionExpiredException(String message) {
		super(message);
	}
}
