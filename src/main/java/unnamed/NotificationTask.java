package unnamed;

/**
 * Sends one alert to its subscribers in the background, on a connection of its own that is
 * closed when the task ends.
 */
public class NotificationTask implements Runnable {

	private final UserSession session;
	private final DbConnection conn;
	private final int alertId;
	private final int locationId;
	private final String usersToNotify;
	private final String rawMessage;
	private final String detailsLink;
	private final String userEmails;
	private final boolean csm;

	public NotificationTask(UserSession session, DbConnection conn, int alertId, int locationId, String usersToNotify,
			String rawMessage, String detailsLink, String userEmails, boolean csm) {
		this.session = session;
		this.conn = conn;
		this.alertId = alertId;
		this.locationId = locationId;
		this.usersToNotify = usersToNotify;
		this.rawMessage = rawMessage;
		this.detailsLink = detailsLink;
		this.userEmails = userEmails;
		this.csm = csm;
	}

	@Override
	public void run() {
		try {
			ApplicationHelper.dispatchNotification(session, conn, alertId, locationId, usersToNotify, rawMessage,
					detailsLink, userEmails, csm);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		} finally {
			try {
				if (conn != null) conn.close();
			} catch (Exception e) {
			}
		}
	}
}
