package jalvazo.com.license.craft;

import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;
import jalvazo.com.license.LicenseFile;

/**
 * Craft licensing: not offered by this build, so every licence is refused.
 */
public final class CraftLicense extends License {

    public CraftLicense() {
        super();
    }

    @Override
    protected boolean decideAvailable() {
        return LicenseFile.getInstance().getFile() != null;
    }

    @Override
    protected LicenseAccepted decideAccepted() {
        System.err.println("[CraftLicense] craft licensing is not supported: the license is refused.");
        return LicenseAccepted.NOT_ACCEPTED;
    }

    @Override
    protected boolean decideProMode() {
        return LicenseFile.getInstance().isNanolaboPro();
    }

    @Override
    protected boolean decideWithJupyter() {
        return LicenseFile.getInstance().isWithJupyter();
    }

    @Override
    public void update() {
        // no licence was acquired: nothing to renew
    }

    @Override
    public void stop() {
        // no licence was acquired: nothing to release
    }
}
