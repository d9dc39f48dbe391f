/*
 * Decides whether an Exabyte-style license holds by reading an encrypted code from the license
 * file, decrypting it and checking the result against the expected product, an expiry date and the
 * current user. For each product name, readCode finds a line starting with "FEATURE" whose second
 * token is that name and takes the next line as the code. createSource decrypts that code into an
 * ExabyteLicenseSource. resolveAccepteds caches one result each for "nanolabo", "nanopro" and
 * "nanojupyter" in fields. The decide methods read those cached fields.
 */
package jalvazo.com.license.exabyte;

import jalvazo.com.crypt.Crypter;
import jalvazo.com.duplex.DuplexMonitor;
import jalvazo.com.env.Environments;
import jalvazo.com.license.License;
import jalvazo.com.license.LicenseAccepted;
import jalvazo.com.license.LicenseFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public final class ExabyteLicense extends License {

    /**
     * Key for every decryption in createSource.
     */
    private static final String CRYPT_KEY = "CRYPT_KEY_PLACEHOLDER";

    /**
     * Cached result for "nanolabo"; null means not resolved yet, so the license file is read for
     * it only once per instance.
     */
    private LicenseAccepted acceptedNanoLabo;
    private LicenseAccepted acceptedNanoLaboPro;
    /**
     * Boxed so that null can mean "not resolved"; once set to true or false it is never
     * recomputed.
     */
    private Boolean acceptedJupyter;

    public ExabyteLicense () {
        super();

        this.acceptedNanoLabo = null;
        this.acceptedNanoLaboPro = null;
        this.acceptedJupyter = null;
    }

    /**
     * Only fields that are still null get filled, and resolveAccepted never returns null for these
     * non-blank names, so each product is resolved once. Jupyter is checked with withVersion
     * false, so its version token is never tested.
     */
    private void resolveAccepteds() {
        if (this.acceptedNanoLabo == null) {
            this.acceptedNanoLabo = this.resolveAccepted("nanolabo");
        }

        if (this.acceptedNanoLaboPro == null) {
            this.acceptedNanoLaboPro = this.resolveAccepted("nanopro");
        }

        if (this.acceptedJupyter == null) {
            ExabyteLicenseSource source = this.createSource("nanojupyter", false);
            this.acceptedJupyter = source == null ? false : source.isCorrectSource();
        }
    }

    /**
     * Tries a strict check first, then a loose one. If the decrypted version token is "abc", it
     * parses to nothing: the strict check fails and the loose one passes, giving
     * ACCEPTED_BUT_ILLEGAL_VERSION. If the token is "2.0", the first check already gives ACCEPTED.
     */
    private LicenseAccepted resolveAccepted(String product) {
        if ((product == null) || product.isBlank()) {
            return LicenseAccepted.NOT_ACCEPTED;
        }

        LicenseAccepted accepted = null;
        ExabyteLicenseSource source = null;

        source = this.createSource(product, true);
        if ((source != null) && source.isCorrectSource()) {
            accepted = LicenseAccepted.ACCEPTED;
            return accepted;
        }

        source = this.createSource(product, false);
        if ((source != null) && source.isCorrectSource()) {
            accepted = LicenseAccepted.ACCEPTED_BUT_ILLEGAL_VERSION;
            return accepted;
        }

        accepted = LicenseAccepted.NOT_ACCEPTED;
        return accepted;
    }

    /**
     * Returns null when the product is blank, no code line is found, reading fails or decryption
     * yields nothing; callers treat null as not accepted. The returned object has only been
     * parsed, and isCorrectSource does the actual check.
     */
    private ExabyteLicenseSource createSource(String product, boolean withVersion) {
        product = (product == null) ? null : product.trim();
        if ((product == null) || product.isEmpty()) {
            return null;
        }

        String code = null;
        try {
            code = this.readCode(product);
            code = (code == null) ? null : code.trim();
        } catch (IOException e) {
            e.printStackTrace();
            code = null;
        }
        if ((code == null) || code.isEmpty()) {
            return null;
        }

        String source = null;
        try {
            Crypter crypter = new Crypter(CRYPT_KEY);
            source = crypter.decrypt(code);
            source = (source == null) ? null : source.trim();
        } catch (Exception e) {
            e.printStackTrace();
            source = null;
        }
        if ((source == null) || source.isEmpty()) {
            return null;
        }

        ExabyteLicenseSource sourceObj = new ExabyteLicenseSource(product, withVersion);
        sourceObj.setSource(source);

        return sourceObj;
    }

    @Override
    protected boolean decideAvailable() {
        // Available only on Linux.
        if (Environments.isLinux()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected LicenseAccepted decideAccepted() {
        // This check comes before any file access. While mayDuplex is true, the result is
        // NOT_ACCEPTED and the cached fields stay unresolved.
        DuplexMonitor jobMonitor = DuplexMonitor.getInstance();
        if (jobMonitor.mayDuplex()) {
            return LicenseAccepted.NOT_ACCEPTED;
        }

        this.resolveAccepteds();

        // "nanolabo" wins over "nanopro" when both hold, and ACCEPTED_BUT_ILLEGAL_VERSION counts
        // as accepted here.
        if ((this.acceptedNanoLabo != null) && (this.acceptedNanoLabo != LicenseAccepted.NOT_ACCEPTED)) {
            return this.acceptedNanoLabo;
        }

        if ((this.acceptedNanoLaboPro != null) && (this.acceptedNanoLaboPro != LicenseAccepted.NOT_ACCEPTED)) {
            return this.acceptedNanoLaboPro;
        }

        return LicenseAccepted.NOT_ACCEPTED;
    }

    @Override
    protected boolean decideProMode() {
        this.resolveAccepteds();

        // Pro mode depends only on the "nanopro" result, whatever "nanolabo" gives.
        if ((this.acceptedNanoLaboPro != null) && (this.acceptedNanoLaboPro != LicenseAccepted.NOT_ACCEPTED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean decideWithJupyter() {
        this.resolveAccepteds();

        // Jupyter needs one base product accepted as well as its own valid entry; the Boolean is
        // non-null here because resolveAccepteds has just run.
        if (((this.acceptedNanoLabo != null) && (this.acceptedNanoLabo != LicenseAccepted.NOT_ACCEPTED))
                || ((this.acceptedNanoLaboPro != null) && (this.acceptedNanoLaboPro != LicenseAccepted.NOT_ACCEPTED))) {
            return this.acceptedJupyter;
        } else {
            return false;
        }
    }

    /**
     * Nothing to release: the file reader is closed inside readCode.
     */
    @Override
    public void stop() {
    }

    @Override
    public void update() {
    }

    private String readCode(String product) throws IOException {
        product = (product == null) ? null : product.trim();
        if ((product == null) || product.isEmpty()) {
            return null;
        }

        // A license file that is missing or not a regular file gives null rather than an
        // exception.
        File file = LicenseFile.getInstance().getFile();
        try {
            if (file == null || !file.isFile()) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        String code = null;

        String line = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            // The loop ends either at a break, leaving line on the matching FEATURE line, or at
            // end of file with line null; the check below relies on this, so with no match the
            // code stays null.
            while ((line = reader.readLine()) != null) {
                // The line must start with "FEATURE" with no leading blanks; for "FEATURE nanopro
                // x", the second token "nanopro" is compared.
                if (!line.startsWith("FEATURE")) {
                    continue;
                }

                String[] strList = line.split("\\s+");
                if ((strList == null) || (strList.length <= 1)) {
                    continue;
                }

                if (product.equals(strList[1])) {
                    break;
                }
            }

            // the encrypted code is on the line following the matching FEATURE line
            if (line != null) {
                code = reader.readLine();
                if (code != null) {
                    code = code.trim();
                }
            }
        } catch (FileNotFoundException e) {
            // I/O errors reach createSource, which prints them and treats the product as having no
            // code.
            throw e;
        } catch (IOException e) {
            throw e;
        } finally {
            // Runs on every path, so the file handle is closed even after a match or an error.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    throw e;
                }
            }
        }

        return code;
    }
}
