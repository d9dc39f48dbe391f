package jalvazo.app.project.viewer.result.manyqe.download;

import jalvazo.project.Project;

// told when the user allows (true) or inhibits (false) downloading the results of a ManyQE project; whether it is
// allowed, the listener and the message shown while it is inhibited are kept with the project while it is open.
@FunctionalInterface
public interface Endownloadabled {

	public static final String KEY_DOWNLOADABLE = "Endownloadabled.downloadable";

	public static final String KEY_LISTENER = "Endownloadabled.listener";

	public static final String KEY_OFF_MESSAGE = "Endownloadabled.offMessage";

	public void onEndownloadabled(boolean downloadable);

	// allowed unless set otherwise
	public static boolean isDownloadable(Project project) {
		// A null project or no stored value means allowed; only a stored Boolean.FALSE forbids.
		return project == null || !Boolean.FALSE.equals(project.getAnyObject(KEY_DOWNLOADABLE));
	}

	public static void setDownloadable(Project project, boolean downloadable) {
		if (project != null) {
			project.setAnyObject(KEY_DOWNLOADABLE, downloadable);
		}
	}

	public static void setOnEndownloadabled(Project project, Endownloadabled onEndownloadabled) {
		if (project != null) {
			project.setAnyObject(KEY_LISTENER, onEndownloadabled);
		}
	}

	public static void setOffMessage(Project project, String message) {
		if (project != null) {
			project.setAnyObject(KEY_OFF_MESSAGE, message);
		}
	}

	public static String getOffMessage(Project project) {
		Object message = project == null ? null : project.getAnyObject(KEY_OFF_MESSAGE);
		// A missing or non-String value gives null.
		return message instanceof String ? (String) message : null;
	}

	// the user's choice: kept, and told to the listener
	public static void changeDownloadable(Project project, boolean downloadable) {
		// With no change, or a null project, the listener is not told.
		if (project == null || isDownloadable(project) == downloadable) {
			return;
		}

		setDownloadable(project, downloadable);
		Object listener = project.getAnyObject(KEY_LISTENER);
		// A stored object of another type is ignored.
		if (listener instanceof Endownloadabled) {
			((Endownloadabled) listener).onEndownloadabled(downloadable);
		}
	}
}
