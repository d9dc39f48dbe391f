/*
 * Keeps the proxy settings in the shared properties and pushes them into the running Java VM. Its
 * getters and setters trim values and remove a key when given null or blank, so a missing setting
 * reads back as null, and the password is stored only as Crypter output. initialize reads these
 * settings and sets or clears the http and https proxy system properties and the default
 * Authenticator. The setters do not call it, so a change takes effect in the VM only at the next
 * initialize.
 */
package jalvazo.com.proxy;

import jalvazo.com.crypt.CryptException;
import jalvazo.com.crypt.Crypter;
import jalvazo.com.env.Environments;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * The proxy server: its settings (password kept encrypted) and their use by this Java VM.
 */
public final class ProxyServer {

    private static final String PROP_AVAIL = "proxy_avail";

    private static final String PROP_HOST = "proxy_host";

    private static final String PROP_PORT = "proxy_port";

    private static final String PROP_USER = "proxy_user";

    private static final String PROP_PASSWORD = "proxy_password";

    /**
     * Key handed to Crypter in both getPassword and setPassword, so the two stay paired.
     */
    private static final String CRYPT_KEY = "jalvazoProxyPass";

    private static final String[] SCHEMES = { "http", "https" };

    private static ProxyServer instance = null;

    public static ProxyServer getInstance() {
        if (instance == null) {
            instance = new ProxyServer();
        }
        return instance;
    }

    private ProxyServer() {
    }

    // applies the settings to the Java VM's http(s).proxyHost/proxyPort and proxy authentication
    public void initialize() {
        // When the proxy is off or has no host, host is null, and every proxy property and the
        // authenticator are cleared below.
        String host = this.isAvail() ? this.getHost() : null;
        String port = this.getPort();

        for (String scheme : SCHEMES) {
            if (host == null) {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
                continue;
            }

            System.setProperty(scheme + ".proxyHost", host);
            // A host without a port clears any proxyPort left from an earlier call, so the VM
            // falls back to its default port.
            if (port == null) {
                System.clearProperty(scheme + ".proxyPort");
            } else {
                System.setProperty(scheme + ".proxyPort", port);
            }
        }

        // Credentials are used only when a host is set and a user is stored; a user with no stored
        // password also leaves no authenticator.
        String user = host == null ? null : this.getUser();
        String password = user == null ? null : this.getPassword();
        if (password == null) {
            Authenticator.setDefault(null);
            return;
        }

        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Answers only proxy challenges, so these credentials are not given to the target
                // servers themselves.
                if (this.getRequestorType() != RequestorType.PROXY) {
                    return null;
                }
                return new PasswordAuthentication(user, password.toCharArray());
            }
        });
    }

    private String getValue(String key) {
        String value = Environments.getProp().getProperty(key, null);
        value = value == null ? null : value.trim();
        return value == null || value.isEmpty() ? null : value;
    }

    private void setValue(String key, String value) {
        value = value == null ? null : value.trim();
        if (value == null || value.isEmpty()) {
            Environments.getProp().removeProperty(key);
        } else {
            Environments.getProp().setProperty(key, value);
        }
    }

    public boolean isAvail() {
        // On only when the flag is true and a non-blank host is stored.
        return Environments.getProp().getBoolProperty(PROP_AVAIL, false) && this.getHost() != null;
    }

    public void setAvail(boolean avail) {
        Environments.getProp().setProperty(PROP_AVAIL, avail);
    }

    public String getHost() {
        return this.getValue(PROP_HOST);
    }

    public void setHost(String host) {
        this.setValue(PROP_HOST, host);
    }

    public String getPort() {
        return this.getValue(PROP_PORT);
    }

    public void setPort(String port) {
        this.setValue(PROP_PORT, port);
    }

    public String getUser() {
        return this.getValue(PROP_USER);
    }

    public void setUser(String user) {
        this.setValue(PROP_USER, user);
    }

    public String getPassword() {
        // A decrypt failure is printed and yields null, the same as no stored password.
        String code = this.getValue(PROP_PASSWORD);
        try {
            return code == null ? null : new Crypter(CRYPT_KEY).decrypt(code);
        } catch (CryptException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setPassword(String password) {
        try {
            // An empty password removes the key; if encrypting fails, the stored value is left as
            // it was.
            this.setValue(PROP_PASSWORD, password == null || password.isEmpty() ? null : new Crypter(CRYPT_KEY).encrypt(password));
        } catch (CryptException e) {
            e.printStackTrace();
        }
    }
}
