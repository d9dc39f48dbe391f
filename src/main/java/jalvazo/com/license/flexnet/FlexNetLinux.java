package jalvazo.com.license.flexnet;

import java.io.File;

/**
 * FlexNet on Linux: the licence server and the GNU C library loader its programs ask for.
 */
public final class FlexNetLinux {

    private static FlexNetLinux instance = null;

    public static FlexNetLinux getInstance() {
        if (instance == null) {
            instance = new FlexNetLinux();
        }
        return instance;
    }

    private final boolean aarch64;

    private FlexNetLinux() {
        String arch = System.getProperty("os.arch", "");
        this.aarch64 = arch.contains("aarch64") || arch.contains("arm64");
    }

    // the FlexNet programs need the LSB loader
    public String getGlibc() {
        return this.aarch64 ? "/lib/ld-lsb-aarch64.so.3" : "/lib64/ld-lsb-x86-64.so.3";
    }

    // the loader of this system, which serves as the LSB loader through a link
    public String getAlternativeGlibc() {
        return this.aarch64 ? "/lib/ld-linux-aarch64.so.1" : "/lib64/ld-linux-x86-64.so.2";
    }

    public boolean needAlternativeGlibc() {
        File flexLib = new File(new File("exec.LINUX", "flex"), "libflex.so");
        return flexLib.isFile() && !new File(this.getGlibc()).exists() && new File(this.getAlternativeGlibc()).exists();
    }

    public boolean startServer() {
        System.err.println("[FlexNetLinux] no FlexNet license server on this machine: the server is not started.");
        return false;
    }
}
