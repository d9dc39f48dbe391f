/*
 * Checks that HostData reports the local host name and the JVM's user name. Without a licence, the
 * License singleton reports withFlexNet and availability, gives NOT_ACCEPTED, and enables neither
 * pro mode nor Jupyter.
 */
package jalvazo.com.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.com.license.craft.CraftLicense;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void hostDataGivesNameAndUser() throws Exception {
        TestEnv.home();
        String name = HostData.getInstance().getName();
        // The stored name may be a shortened form, so a host name that starts with it also passes;
        // the name is the failure message.
        assertTrue(name.equalsIgnoreCase(InetAddress.getLocalHost().getHostName())
                || InetAddress.getLocalHost().getHostName().startsWith(name), name);
        assertEquals(System.getProperty("user.name"), HostData.getInstance().getUser());
    }

    @Test
    void refusesWithoutLicence() {
        TestEnv.home();
        License license = License.getInstance();
        assertTrue(license.withFlexNet());
        assertTrue(license.isAvailable());
        assertEquals(LicenseAccepted.NOT_ACCEPTED, license.getAccepted());
        assertFalse(license.isProMode() || license.isWithJupyter());
        // CraftLicense, checked on its own, also gives NOT_ACCEPTED.
        assertEquals(LicenseAccepted.NOT_ACCEPTED, new CraftLicense().getAccepted());
    }
}
