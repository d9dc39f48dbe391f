/*
 * Decides a FlexNet-style license through a native library chosen per operating system.
 * decideAvailable sets the library path, and decideAccepted loads the library and runs initialize,
 * so they must be called in that order. initialize picks the base product from the license file,
 * tries it first with and then without a version, and optionally acquires "nanojupyter". It
 * records the results that decideProMode, decideWithJupyter and stop later read. Each native check
 * is a random challenge whose reply must pass the modular test in power.
 */
package jalvazo.com.license.flexnet;

import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;
import jalvazo.com.license.LicenseFile;

import java.io.File;
import java.security.SecureRandom;

public final class FlexNetLicense extends License {

    /**
     * Shared by all instances; supplies the challenge keys used in initLicense.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Set by decideAvailable and read by decideAccepted. The directory is relative and is resolved
     * against the working directory by getAbsolutePath.
     */
    private String libPath;

    /**
     * Set in initialize; it chooses both the product checked there and the product released in
     * stop.
     */
    private boolean proLicenseFile;

    private boolean acceptedJupyter;

    public FlexNetLicense() {
        super();

        this.libPath = null;
        this.proLicenseFile = false;
        this.acceptedJupyter = false;
    }

    @Override
    protected boolean decideAvailable() {
        File execDir = null;
        File flexDir = null;

        boolean available = false;

        if (Environments.isWindows()) {
            available = true;
            execDir = new File("exec.WIN");
            flexDir = new File(execDir, "flex");
            this.libPath = new File(flexDir, "flex.dll").getAbsolutePath();
        } else if (Environments.isLinux()) {
            available = true;
            execDir = new File("exec.LINUX");
            flexDir = new File(execDir, "flex");
            this.libPath = new File(flexDir, "libflex.so").getAbsolutePath();
        } else {
            available = false;
            this.libPath = null;
        }

        return available;
    }

    @Override
    protected LicenseAccepted decideAccepted() {
        // Remains null if libPath is unset or the file is absent, so decideAvailable must run
        // first. Any Throwable from loading the library or from the native calls gives
        // NOT_ACCEPTED.
        LicenseAccepted accepted = null;

        try {
            if ((this.libPath != null) && !this.libPath.isEmpty() && new File(this.libPath).isFile()) {
                System.load(this.libPath);

                accepted = this.initialize();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            accepted = LicenseAccepted.NOT_ACCEPTED;
        }

        return accepted;
    }

    @Override
    protected boolean decideProMode() {
        return this.proLicenseFile;
    }

    @Override
    protected boolean decideWithJupyter() {
        return this.acceptedJupyter;
    }

    private LicenseAccepted initialize() {
        // On Linux the server must start first; if it fails, the method returns before
        // proLicenseFile or acceptedJupyter is updated.
        if (Environments.isLinux()) {
            boolean status = FlexNetLinux.getInstance().startServer();
            if (!status) {
                return LicenseAccepted.NOT_ACCEPTED;
            }
        }

        this.proLicenseFile = LicenseFile.getInstance().isNanolaboPro();

        String product = null;
        if (!this.proLicenseFile) {
            product = "nanolabo";
        } else {
            product = "nanopro";
        }

        LicenseAccepted accepted = null;

        boolean acceptedNanoLabo = false;

        // The first call passes true and the second false, matching ACCEPTED and
        // ACCEPTED_BUT_ILLEGAL_VERSION.
        acceptedNanoLabo = this.initLicense(product, true);
        if (acceptedNanoLabo) {
            accepted = LicenseAccepted.ACCEPTED;
        } else {
            acceptedNanoLabo = this.initLicense(product, false);
            if (acceptedNanoLabo) {
                accepted = LicenseAccepted.ACCEPTED_BUT_ILLEGAL_VERSION;
            } else {
                accepted = LicenseAccepted.NOT_ACCEPTED;
            }
        }

        // Jupyter is tried only when the base product was accepted in either way and the license
        // file enables it.
        if (acceptedNanoLabo && LicenseFile.getInstance().isWithJupyter()) {
            this.acceptedJupyter = this.initLicense("nanojupyter", false);
        } else {
            this.acceptedJupyter = false;
        }

        return accepted;
    }

    @Override
    public void stop() {
        try {
            String product = null;
            // Releases the same product that initialize chose.
            if (!this.proLicenseFile) {
                product = "nanolabo";
            } else {
                product = "nanopro";
            }

            this.releaseLicense(product);

            // "nanojupyter" is released only if it was acquired, and cleanup runs last.
            if (this.acceptedJupyter) {
                this.releaseLicense("nanojupyter");
            }

            this.cleanupLicense();

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private boolean initLicense(String product, boolean withVersion) {
        // Both branches format 0.0, giving "  0.000000", which is trimmed to "0.000000" before the
        // native call.
        String version = String.format("%10.6f", withVersion ? 0.0 : 0.0);
        version = version.trim();

        super.riLXiASUzf();

        // the native check must answer the random challenge so that its modular power gives back the key
        int key = RANDOM.nextInt(25197);
        if (this.power(super.wYiujwbS2e(product, version, key), 271, 25199) == key) {
            return true;
        } else {
            return false;
        }
    }

    private void releaseLicense(String product) {
        super.sYkN8EhGc3(product);
    }

    private void cleanupLicense() {
        super.gZVQzTGHBP();
    }

    @Override
    public void update() {
        super.EUctBnZtLZ();
    }

    // modular exponentiation: a^k mod n, by repeated squaring
    private int power(int a, int k, int n) {
        // A zero base or modulus gives 0, and a zero exponent gives 1 % n.
        if ((a == 0) || (n == 0)) {
            return 0;
        }

        if (k == 0) {
            return 1 % n;
        }

        // Both operands of each product stay below n, so with n = 25199 a product stays under 635
        // million and fits in an int. For example, power(3, 5, 7) starts with value 3, squares to
        // 2 and then 4, and ends with 3*4 % 7 = 5, which equals 243 mod 7.
        int currentMod = a % n;
        int currentValue = ((k & 1) > 0) ? currentMod : 1;

        k >>>= 1;
        while (k > 0) {
            currentMod = (currentMod * currentMod) % n;
            if ((k & 1) > 0) {
                currentValue = (currentValue * currentMod) % n;
            }
            k >>>= 1;
        }

        return currentValue;
    }
}
