/*
 * Checks in the background whether the configured upgrade URL announces a release newer than the
 * built-in version. checkToUpgrade reads the URL from the environment properties and starts a
 * daemon thread. That thread fetches the body of the URL, compares it part by part with the
 * built-in version and stores the result in the singleton's status under the instance lock. Only
 * an OLDER result opens an information dialog, which is built on the JavaFX thread. Until a check
 * finishes, and whenever no URL is set or the answer can't be read, getVersionStatus reports
 * UNKNOWN.
 */
package jalvazo.app.upgrade;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.scene.control.Alert;

// asks the upgrade server (a setting: its URL answers the latest version, e.g. "2.9.1") whether this version is the latest
public final class UpgradeChecker {

	private static final String VERSION = "2.9.1";

	private static final String PROP_UPGRADE_URL = "upgrade_url";

	/**
	 * Connect and read timeouts in milliseconds, so a slow or silent server holds the worker
	 * thread for a bounded time in each phase.
	 */
	private static final int TIMEOUT = 5000;

	/**
	 * Created lazily by getInstance, which is synchronized on the class, so concurrent first calls
	 * still share one instance.
	 */
	private static UpgradeChecker instance = null;

	public static synchronized UpgradeChecker getInstance() {
		if (instance == null) {
			instance = new UpgradeChecker();
		}
		return instance;
	}

	/**
	 * Written by the checking thread and read by any caller, so both sides go through the instance
	 * lock.
	 */
	private VersionStatus versionStatus;

	private UpgradeChecker() {
		this.versionStatus = VersionStatus.UNKNOWN;
	}

	public synchronized VersionStatus getVersionStatus() {
		return this.versionStatus;
	}

	public void checkToUpgrade() {
		String url = Environments.getProp().getProperty(PROP_UPGRADE_URL, "").trim();
		// A missing or blank property starts no thread, and the status stays UNKNOWN.
		if (url.isEmpty()) {
			return;
		}

		Thread thread = new Thread(() -> {
			String latest = readLatestVersion(url);
			VersionStatus status = compareVersions(VERSION, latest);
			synchronized (this) {
				this.versionStatus = status;
			}

			if (status == VersionStatus.OLDER) {
				// Dialogs have to be created on the JavaFX application thread, so the worker hands
				// this part over with runLater.
				Platform.runLater(() -> {
					Alert alert = new Alert(Alert.AlertType.INFORMATION);
					NLFXMain.initializeStyleSheets(alert);
					NLFXMain.initializeDialogOwner(alert);
					alert.setHeaderText("New version " + latest + " of Advance/NanoLabo is released.");
					alert.setContentText("This version is " + VERSION + ".");
					alert.show();
				});
			}
		});

		// As a daemon, a hanging request can't keep the JVM alive after the application closes.
		thread.setDaemon(true);
		thread.start();
	}

	private static String readLatestVersion(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			try (InputStream stream = connection.getInputStream()) {
				return new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim();
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Every failure, whether a malformed URL, a timeout or an HTTP error, becomes null,
			// which compareVersions turns into UNKNOWN.
			return null;
		}
	}

	// version numbers "X.Y.Z" compared part by part; UNKNOWN if the latest can't be read
	private static VersionStatus compareVersions(String version, String latest) {
		// A body that isn't dot-separated digits, such as "v3" or an HTML page, counts as
		// unreadable rather than as a version.
		if (latest == null || !latest.matches("\\d+(\\.\\d+)*")) {
			return VersionStatus.UNKNOWN;
		}

		String[] parts1 = version.split("\\.");
		String[] parts2 = latest.split("\\.");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			// Missing parts count as 0, so "2.9" against "2.9.0" is LATEST. For 2.9.1 against
			// 2.10, the loop stops at the second part (9 < 10) and answers OLDER.
			int value1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
			int value2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
			if (value1 != value2) {
				return value1 < value2 ? VersionStatus.OLDER : VersionStatus.NEWER;
			}
		}

		return VersionStatus.LATEST;
	}
}
