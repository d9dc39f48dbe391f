package jalvazo.app.upgrade;

// this version compared with the latest release
public enum VersionStatus {
	LATEST, OLDER, NEWER, UNKNOWN;
}
