package unnamed;

/** a form submission that failed its token or repeat check and is not processed */
public class SubmissionDiscardedException extends Exception {
	public SubmissionDiscardedException(String message) {
		super(message);
	}
}
