package unnamed;

/** A record with the same mobile number, email or company name is already registered. */
public class DuplicateRecordException extends RuntimeException {
	public DuplicateRecordException(String message) {
		super(message);
	}
}
