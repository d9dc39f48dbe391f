/*
 * Picks a per-platform subclass to report the CPU count. Each instance computes the count once in
 * its constructor and caches it.
 */
package jalvazo.com.cpu;

import jalvazo.com.env.Environments;

public abstract class CPUInfo {

	private static CPUInfo instance = null;

	private int numCPUs;

	public static CPUInfo getInstance() {
		// Not synchronized. It stays null when the platform is none of Windows, Linux or Mac.
		if (instance == null) {
			if (Environments.isWindows()) {
				instance = new WindowsCPUInfo();
			} else if (Environments.isLinux()) {
				instance = new LinuxCPUInfo();
			} else if (Environments.isMac()) {
				instance = new MacCPUInfo();
			}
		}

		return instance;
	}

	protected CPUInfo() {
		this.numCPUs = this.countNumCPUs();
	}

	public final int getNumCPUs() {
		return this.numCPUs;
	}

	protected abstract int countNumCPUs();
}
