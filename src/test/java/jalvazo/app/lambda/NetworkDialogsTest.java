/*
 * Drives the Lambda, proxy and curl setting dialogs through DialogDriver and checks the singleton
 * or static settings each one updates. In each test a first run saves valid entries. Later runs
 * with a missing program, an out-of-range port or an empty host must bring a message. The Lambda
 * and proxy checks also confirm the saved values stay. A last run with blank fields clears or
 * resets the settings.
 */
package jalvazo.app.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.setting.DialogDriver;
import jalvazo.com.curl.Curl;
import jalvazo.com.lambda.Lambda;
import jalvazo.com.proxy.ProxyServer;

import java.io.File;

import org.junit.jupiter.api.Test;

class NetworkDialogsTest {

    @Test
    void lambdaDialogShowsAndSavesCommandsAndRefusesMissingProgram() throws Exception {
        File home = TestEnv.home();
        // The queues and post-job command are set directly, so the values the dialog opens with
        // are known.
        Lambda.getInstance().setQueues("q1,q2");
        Lambda.getInstance().setPostJobCommand(null);
        DialogDriver driver = DialogDriver.run("lambdaMItem",
                "postJobField", "/bin/true", "downloadField", "/bin/echo");
        // The stored comma list is shown with a space after each comma.
        assertEquals("q1, q2", driver.shown.get("queuesField"));
        assertEquals("", driver.shown.get("postJobField"));
        assertNull(driver.message);
        // Saving commands activates Lambda; after the last run clears every field it is no longer
        // activated.
        assertTrue(Lambda.getInstance().isActivated());
        // /bin/true exits successfully, so running the saved post-job command reports true.
        assertTrue(Lambda.getInstance().execPostJobCommand(home, "x"));

        driver = DialogDriver.run("lambdaMItem", "downloadField", "/no/such/program");
        assertEquals("/bin/echo", driver.shown.get("downloadField"));
        assertNotNull(driver.message);
        assertEquals("/bin/echo", Lambda.getInstance().getDownloadCommand());

        // A blank queues entry is stored as null.
        DialogDriver.run("lambdaMItem", "queuesField", " ", "postJobField", "", "downloadField", "");
        assertNull(Lambda.getInstance().getQueues());
        assertFalse(Lambda.getInstance().isActivated());
    }

    @Test
    void proxyDialogSavesAndAppliesServerAndChecksHostAndPort() throws Exception {
        TestEnv.home();
        ProxyServer.getInstance().setAvail(false);
        DialogDriver driver = DialogDriver.run("proxyMItem", "availCheck", "true", "hostField", "proxy.test",
                "portField", "3128", "userField", "u", "passwordField", "p w");
        // The check box opens with the availability set before the run, not with the value
        // entered.
        assertEquals("false", driver.shown.get("availCheck"));
        assertNull(driver.message);
        assertTrue(ProxyServer.getInstance().isAvail());
        assertEquals("p w", ProxyServer.getInstance().getPassword());
        // Saving applies the server to the JVM's https proxy properties.
        assertEquals("3128", System.getProperty("https.proxyPort"));

        // 99999 is above 65535, the largest TCP port.
        driver = DialogDriver.run("proxyMItem", "portField", "99999");
        assertEquals("proxy.test", driver.shown.get("hostField"));
        assertNotNull(driver.message);
        driver = DialogDriver.run("proxyMItem", "hostField", "");
        assertNotNull(driver.message);
        assertEquals("3128", ProxyServer.getInstance().getPort());

        DialogDriver.run("proxyMItem", "availCheck", "false");
        assertFalse(ProxyServer.getInstance().isAvail());
        // Turning the proxy off removes http.proxyHost from the system properties.
        assertNull(System.getProperty("http.proxyHost"));
    }

    @Test
    void curlDialogSavesCommandAndOptionsAndEmptyMeansDefault() throws Exception {
        TestEnv.home();
        Curl.setCommand(null);
        DialogDriver driver = DialogDriver.run("curlMItem", "commandField", "/usr/bin/env",
                "optionsField", "--retry 3");
        // With the command reset to null, the field opens with the default curl.
        assertEquals("curl", driver.shown.get("commandField"));
        assertEquals("/usr/bin/env", Curl.getCommand());
        assertEquals("--retry 3", Curl.getGlobalOptions());

        driver = DialogDriver.run("curlMItem", "commandField", "no-such-curl");
        assertNotNull(driver.message);
        DialogDriver.run("curlMItem", "commandField", "", "optionsField", "");
        assertEquals("curl", Curl.getCommand());
        // An empty command falls back to curl, while empty options are stored as null.
        assertNull(Curl.getGlobalOptions());
    }
}
