package unnamed;

import static unnamed.ApplicationHelper.*;

public class EmailUtil  {

	public static boolean isValidEmail(String address) { return SmtpMailer.isValidEmail(address); }
}
