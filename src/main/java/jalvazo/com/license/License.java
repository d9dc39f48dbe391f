/*
 * Abstract base for license checks, with one subclass picked lazily for the process.
 * ExabyteLicense is chosen when its system property is true and the host name matches; otherwise
 * CraftLicense when its property is true; otherwise FlexNetLicense. Each public getter first runs
 * start once, which asks the subclass hooks in a fixed order (available, then accepted, then pro
 * mode and the withJupyter flag) and logs each result. It then registers stop to run on the Life
 * dead event and notifies listeners. Listeners added after that first getter call are never
 * notified.
 */
package jalvazo.com.license;

import jalvazo.com.license.craft.CraftLicense;
import jalvazo.com.license.exabyte.ExabyteLicense;
import jalvazo.com.license.flexnet.FlexNetLicense;
import jalvazo.com.life.Life;

import java.util.ArrayList;
import java.util.List;

public abstract class License {

    public final static String LICENSE_FILE_NAME = "nanolabo.lic";

    public final static String PRODUCT_NAME_NANOLABO = "nanolabo";

    public final static String PRODUCT_NAME_NANOLABO_PRO = "nanopro";

    public final static String PRODUCT_NAME_JUPYTER = "nanojupyter";

    /**
     * A value of "true" in any letter case, read through Boolean.parseBoolean, enables the
     * ExabyteLicense check.
     */
    private final static String PROP_EXABYTE_LICENSE = "exabyteLicense";

    private final static String PROP_CRAFT_LICENSE = "craftLicense";

    /**
     * Set once by getInstance; later property changes do not switch the subclass.
     */
    private static License instance = null;

    public static License getInstance() {
        if (instance == null) {
            if (checkExabyteMode()) {
                instance = new ExabyteLicense();
            } else if (checkCraftMode()) {
                instance = new CraftLicense();
            } else {
                instance = new FlexNetLicense();
            }
        }
        return instance;
    }

    private static boolean checkExabyteMode() {
        boolean mode = false;
        String strExabyte = System.getProperty(PROP_EXABYTE_LICENSE, null);
        if (strExabyte != null && !strExabyte.isEmpty()) {
            mode = Boolean.parseBoolean(strExabyte);
        }
        // Returning here avoids resolving the host name, which may start a child process, when the
        // property is off.
        if (!mode) {
            return false;
        }

        String hostName = HostData.getInstance().getName();
        if (hostName == null || hostName.isEmpty()) {
            return false;
        }

        // Both ends must match, e.g. a name starting "login" with the expected domain suffix.
        if (hostName.startsWith("login") && hostName.endsWith(".exabyte.io")) {
            return true;
        }

        return false;
    }

    private static boolean checkCraftMode() {
        boolean mode = false;
        String strCraft = System.getProperty(PROP_CRAFT_LICENSE, null);
        if (strCraft != null && !strCraft.isEmpty()) {
            mode = Boolean.parseBoolean(strCraft);
        }

        return mode;
    }

    /**
     * Guards start so the subclass hooks run at most once per instance.
     */
    private boolean started;

    private boolean available;

    private LicenseAccepted accepted;

    private boolean proMode;

    private boolean withJupyter;

    private List<Licensed> licenseds;

    protected License() {
        this.started = false;
        this.available = false;
        this.accepted = null;
        this.proMode = false;
        this.withJupyter = false;
        this.licenseds = null;
    }

    public final boolean isAvailable() {
        this.start();
        return available;
    }

    /**
     * ACCEPTED and ACCEPTED_BUT_ILLEGAL_VERSION both count as accepted here.
     */
    public final boolean isAccepted() {
        LicenseAccepted accepted = this.getAccepted();
        if (accepted == null || accepted == LicenseAccepted.NOT_ACCEPTED) {
            return false;
        } else {
            return true;
        }
    }

    public final LicenseAccepted getAccepted() {
        this.start();
        return accepted;
    }

    public final boolean isProMode() {
        this.start();
        return proMode;
    }

    public final boolean isWithJupyter() {
        this.start();
        return withJupyter;
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice.
     */
    public final void addOnLicensed(Licensed licensed) {
        if (licensed == null) {
            return;
        }

        if (licenseds == null) {
            licenseds = new ArrayList<>();
        }

        licenseds.add(licensed);
    }

    public final void removeOnLicensed(Licensed licensed) {
        if (licensed == null) {
            return;
        }

        if (licenseds == null || licenseds.isEmpty()) {
            return;
        }

        licenseds.remove(licensed);
    }

    private void start() {
        if (started) {
            return;
        }
        // Set before the hooks run, so a hook that calls a getter does not enter start again.
        started = true;

        available = this.decideAvailable();

        if (available) {
            System.out.println("[License] the license file is available.");

        } else {
            System.out.println("[License] the license file is NOT available.");
        }

        // decideAccepted is asked only when available; a null answer becomes NOT_ACCEPTED, so
        // accepted is never null afterwards.
        accepted = null;
        if (available) {
            accepted = this.decideAccepted();
        }
        if (accepted == null) {
            accepted = LicenseAccepted.NOT_ACCEPTED;
        }

        if (accepted != LicenseAccepted.NOT_ACCEPTED) {
            System.out.println("[License] the license file is accepted.");

        } else {
            System.out.println("[License] the license file is NOT accepted.");
        }

        proMode = false;
        // Pro mode and the withJupyter flag stay false unless the license is available and
        // accepted in either form.
        if (available && accepted != LicenseAccepted.NOT_ACCEPTED) {
            proMode = this.decideProMode();
        }

        if (proMode) {
            System.out.println("[License] this is NanoLabo Pro.");

        } else {
            System.out.println("[License] this is NOT NanoLabo Pro.");
        }

        withJupyter = false;
        if (available && accepted != LicenseAccepted.NOT_ACCEPTED) {
            withJupyter = this.decideWithJupyter();
        }
        if (withJupyter) {
            System.out.println("[License] Jupyter Interface is available.");

        } else {
            System.out.println("[License] Jupyter Interface is NOT available.");
        }

        if (available && accepted != LicenseAccepted.NOT_ACCEPTED) {
            // stop is tied to the Life dead event only when the license was taken.
            Life.getInstance().addOnDead(() -> {
                this.stop();
            });
        }

        // Listeners receive the pro-mode flag and are skipped entirely when the check failed.
        if (available && accepted != LicenseAccepted.NOT_ACCEPTED && licenseds != null) {
            for (Licensed licensed : licenseds) {
                if (licensed == null) {
                    continue;
                }
                licensed.onLicensed(proMode);
            }
        }
    }

    protected abstract boolean decideAvailable();

    protected abstract LicenseAccepted decideAccepted();

    protected abstract boolean decideProMode();

    protected abstract boolean decideWithJupyter();

    public abstract void update();

    public abstract void stop();

    public native int riLXiASUzf();

    public native int wYiujwbS2e(String product, String version, int count);

    public native int EUctBnZtLZ();

    public native int sYkN8EhGc3(String key);

    public native int gZVQzTGHBP();

    /**
     * These type checks reveal which subclass getInstance picked.
     */
    public final boolean withFlexNet() {
        return this instanceof FlexNetLicense;
    }

    public final boolean onExabytePlatform() {
        return this instanceof ExabyteLicense;
    }

    public final boolean isCraftLicensing() {
        return this instanceof CraftLicense;
    }
}
