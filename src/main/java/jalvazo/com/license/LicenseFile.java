/*
 * Answers licence questions by reading the licence file afresh on each call. getFile picks the
 * file, findLine scans it for a line by its leading words, and the getters pick tokens or
 * key=value fields from the SERVER line or from a product's FEATURE line. The main product is the
 * pro one whenever a pro FEATURE line exists, and that choice decides where version, expiry, count
 * and host id are read.
 */
package jalvazo.com.license;

import jalvazo.com.env.Environments;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The FlexNet licence file "nanolabo.lic" (SERVER and FEATURE lines), where one exists.
 */
public final class LicenseFile {

    private static LicenseFile instance = null;

    public static LicenseFile getInstance() {
        if (instance == null) {
            instance = new LicenseFile();
        }
        return instance;
    }

    private LicenseFile() {
    }

    public File getFile() {
        String flexDir = Environments.isWindows() ? "exec.WIN" : (Environments.isMac() ? "exec.MAC" : "exec.LINUX");
        File[] files = {
                new File(Environments.getSystemPath(), License.LICENSE_FILE_NAME),
                new File(new File(flexDir, "flex"), License.LICENSE_FILE_NAME),
                new File(License.LICENSE_FILE_NAME) };

        // the first regular file found wins, in this order: the system path, exec.<OS>/flex
        // relative to the working directory, then the working directory itself; the result is null
        // when none exists.
        for (File file : files) {
            if (file.isFile()) {
                return file;
            }
        }

        return null;
    }

    // the tokens of the first line starting with the given words; FlexNet continues lines with a backslash
    private String[] findLine(String... words) {
        File file = this.getFile();
        if (file == null) {
            return null;
        }

        String text = null;
        try {
            text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            // an unreadable file counts the same as one without the line.
            return null;
        }

        // a backslash before a line break joins the two lines with a space; each line is then
        // split on whitespace and its first tokens compared case-insensitively with the words.
        for (String line : text.replaceAll("\\\\\\r?\\n", " ").split("\\r?\\n")) {
            String[] tokens = line.trim().split("\\s+");
            boolean matched = tokens.length >= words.length;
            for (int i = 0; matched && i < words.length; i++) {
                matched = words[i].equalsIgnoreCase(tokens[i]);
            }
            if (matched) {
                return tokens;
            }
        }

        return null;
    }

    // FEATURE product vendor version expiry count ...
    private String getField(String product, int index) {
        String[] tokens = this.findLine("FEATURE", product);
        // tokens[0] is FEATURE and tokens[1] the product, so index 3 is the version, 4 the expiry
        // and 5 the count; a shorter line gives null.
        return tokens == null || tokens.length <= index ? null : tokens[index];
    }

    private String getMainProduct() {
        return this.isNanolaboPro() ? License.PRODUCT_NAME_NANOLABO_PRO : License.PRODUCT_NAME_NANOLABO;
    }

    // the value of a key=value field of the main feature, e.g. HOSTID=...
    private String getKeyValue(String key) {
        String[] tokens = this.findLine("FEATURE", this.getMainProduct());
        if (tokens == null) {
            return null;
        }

        for (String token : tokens) {
            // the token is upper-cased but the key is not, so callers pass the key upper case; the
            // value keeps its own case, e.g. HOSTID=USER=name yields USER=name.
            if (token.toUpperCase().startsWith(key + "=")) {
                return token.substring(key.length() + 1);
            }
        }

        return null;
    }

    public boolean isNanolaboPro() {
        return this.findLine("FEATURE", License.PRODUCT_NAME_NANOLABO_PRO) != null;
    }

    public boolean isWithJupyter() {
        return this.findLine("FEATURE", License.PRODUCT_NAME_JUPYTER) != null;
    }

    public String getUserName() {
        String hostId = this.getKeyValue("HOSTID");
        // a user-locked host id starts with USER=, and what follows is the name; any other host id
        // gives null.
        return hostId != null && hostId.toUpperCase().startsWith("USER=") ? hostId.substring(5) : null;
    }

    public String getHostName() {
        String[] tokens = this.findLine("SERVER");
        return tokens == null || tokens.length < 2 ? null : tokens[1];
    }

    public String getHostCode() {
        String[] tokens = this.findLine("SERVER");
        // the third token of the SERVER line wins; otherwise the HOSTID of the main feature is
        // used, unless it names a user.
        if (tokens != null && tokens.length > 2) {
            return tokens[2];
        }

        String hostId = this.getKeyValue("HOSTID");
        return hostId == null || hostId.toUpperCase().startsWith("USER=") ? null : hostId;
    }

    public String getVersion() {
        return this.getField(this.getMainProduct(), 3);
    }

    public String getEndingDate() {
        return this.getField(this.getMainProduct(), 4);
    }

    public String getCount() {
        return this.getField(this.getMainProduct(), 5);
    }

    public String getEndingDateJupyter() {
        return this.getField(License.PRODUCT_NAME_JUPYTER, 4);
    }

    public String getCountJupyter() {
        return this.getField(License.PRODUCT_NAME_JUPYTER, 5);
    }
}
