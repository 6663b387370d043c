/*
 * Loads license state on a worker thread: run reads the manager's reply through
 * SingleInstanceGate, parses it into an AppConfig and copies four flags and an error string into
 * fields read by the getters. loading starts true, so callers should wait for isLoading to return
 * false before trusting them.
 */
package unnamed;

public class LicenseChecker implements Runnable {
	private boolean demo = false;
	private boolean licensed = false;
	private boolean loading = true;
	private boolean activated = false;
	private boolean expired = false;
	private AppConfig properties = null;
	private String licenseError = "";
	public String configPath;
	public String configPathOverride;

	public LicenseChecker() {
		this.configPath = "\\config.prop";
		this.configPathOverride = null;

		this.properties = new AppConfig();
	}

	@Override
	public void run() {
		this.loading = true;
		String response = SingleInstanceGate.readManagerReply();
		// A null reply keeps every flag false, the error empty and the constructor's AppConfig.
		if (response != null) {
			this.properties = new AppConfig(response);
			this.demo = parseFlag(this.properties.getProperty("isDemo"));
			this.licensed = parseFlag(this.properties.getProperty("islicensed"));
			this.activated = parseFlag(this.properties.getProperty("isactivated"));
			this.expired = parseFlag(this.properties.getProperty("expired"));
			this.licenseError = this.properties.getProperty("licenseerror");
		}
		this.loading = false;
	}

	public synchronized boolean isLoading() {
		return this.loading;
	}

	public boolean isDemo() {
		return this.demo;
	}

	public boolean isActivated() {
		return this.activated;
	}

	public boolean isExpired() {
		return this.expired;
	}

	public boolean isLicensed() {
		return this.licensed;
	}

	public AppConfig getProperties() {
		return this.properties;
	}

	public String getLicenseError() {
		return this.licenseError;
	}

	/**
	 * Only a case-insensitive "true" gives true; null or other text gives false.
	 */
	public boolean parseFlag(String input) {
		return Boolean.parseBoolean(input);
	}
}
