/*
 * Gathers the program's view of its host: the operating system from os.name, the locale at class
 * load, the CPU count, and folders under user.home made on demand (a projects folder, a system
 * folder inside it, and named subfolders of that). The Prop settings are built once from a
 * properties file in the system folder and save themselves on each change, unless another running
 * copy holds the lock. TempFiles records reserved temporary paths in a list file in the system
 * folder, so deleteTemporaryFiles can remove them at a later start. The other nested singletons
 * group fixed names, links and settings flags.
 */
package jalvazo.com.env;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jalvazo.com.cpu.CPUInfo;
import jalvazo.com.duplex.DuplexMonitor;
import jalvazo.com.file.FileTools;

/**
 * The program's environment: operating system, folders derived from user.home, settings, web sites.
 */
public final class Environments {

    /**
     * Lower-cased once at class load; an absent os.name gives an empty string, so every isLinux,
     * isMac and isWindows test then returns false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /**
     * Captured when the class loads, which is before toEnglishLocale can run, so isJapanese still
     * reports the user's own language after the switch to English.
     */
    private static final Locale ORIGINAL_LOCALE = Locale.getDefault();

    private static final String PROJECTS_NAME = "NanoLaboProjects";

    private static final String SYSTEM_NAME = ".system";

    private static final String PROP_FILE_NAME = "nanolabo.properties";

    private static final String TEMP_LIST_NAME = "temporary_files.txt";

    /**
     * Built by the first getProp call. If the system folder can't be made then, its file stays
     * null and the settings live in memory only for the rest of the run.
     */
    private static Prop prop = null;

    private Environments() {
    }

    public static boolean isLinux() {
        return OS_NAME.contains("linux");
    }

    public static boolean isMac() {
        return OS_NAME.contains("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.contains("windows");
    }

    public static boolean isJapanese() {
        return Locale.JAPANESE.getLanguage().equals(ORIGINAL_LOCALE.getLanguage());
    }

    /**
     * Debug mode would skip the licence check: it is never on.
     */
    public static boolean isDebug() {
        return false;
    }

    public static void toEnglishLocale() {
        Locale.setDefault(Locale.ENGLISH);
    }

    public static int getMaxCPUs() {
        CPUInfo cpuInfo = CPUInfo.getInstance();
        // A missing CPUInfo falls back to the runtime count; otherwise the reported count is
        // raised to at least one, so callers never get zero.
        return cpuInfo == null ? Runtime.getRuntime().availableProcessors() : Math.max(1, cpuInfo.getNumCPUs());
    }

    /**
     * Returns the folder's path, creating it and any missing parents first. It returns null when
     * the path is neither an existing folder nor could be made, for example when a plain file
     * already has that name.
     */
    private static String getFolder(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return directory.getPath();
    }

    public static String getProjectsPath() {
        return getFolder(new File(System.getProperty("user.home"), PROJECTS_NAME));
    }

    /**
     * The canonical form resolves symbolic links and relative parts; if that lookup fails, the
     * plain path is returned.
     */
    public static String getProjectsPathRegular() {
        String path = getProjectsPath();
        try {
            return path == null ? null : new File(path).getCanonicalPath();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
    }

    /**
     * Each call checks again and re-creates the projects and system folders if they are missing,
     * so a folder removed while running comes back on the next access.
     */
    public static String getSystemPath() {
        String path = getProjectsPath();
        return path == null ? null : getFolder(new File(path, SYSTEM_NAME));
    }

    private static String getSystemPath(String name) {
        String path = getSystemPath();
        return path == null ? null : getFolder(new File(path, name));
    }

    /**
     * Synchronized so two threads can't each build a Prop and load the file twice.
     */
    public static synchronized Prop getProp() {
        if (prop == null) {
            String path = getSystemPath();
            prop = new Prop(path == null ? null : new File(path, PROP_FILE_NAME));
        }
        return prop;
    }

    public static TempFiles getTempFiles() {
        return TempFiles.INSTANCE;
    }

    public static FilePaths getFilePaths() {
        return FilePaths.INSTANCE;
    }

    public static Websites getWebsites() {
        return Websites.INSTANCE;
    }

    public static AdvanceSoft getAdvanceSoft() {
        return AdvanceSoft.INSTANCE;
    }

    public static Debug getDebug() {
        return Debug.INSTANCE;
    }

    public static MacOS getMacOS() {
        return MacOS.INSTANCE;
    }

    /**
     * Application settings, saved into the system folder whenever a value changes.
     */
    public static class Prop extends Properties {

        private static final long serialVersionUID = 1L;

        /**
         * Null when there was no system folder; then save does nothing.
         */
        private final File file;

        private Prop(File file) {
            this.file = file;
            // A missing file just starts the settings empty; a read error is printed and the
            // constructor still completes.
            if (file != null && file.isFile()) {
                try (InputStream stream = new FileInputStream(file)) {
                    this.load(stream);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // another copy of the program running on this machine keeps the settings: they are not saved here
        private synchronized void save() {
            if (this.file == null || DuplexMonitor.getInstance().mayDuplex()) {
                return;
            }
            // Rewrites the whole file from the current table on each change, with no comment line
            // since the comment argument is null.
            try (OutputStream stream = new FileOutputStream(this.file)) {
                this.store(stream, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public synchronized Object setProperty(String key, String value) {
            // A null value removes the key instead of reaching Properties, which rejects nulls.
            // Unlike removeProperty, this path saves even when the key was absent.
            Object old = value == null ? super.remove(key) : super.setProperty(key, value);
            this.save();
            return old;
        }

        /**
         * Stores the decimal text, e.g. 8 becomes "8", which getIntProperty parses back.
         */
        public void setProperty(String key, int value) {
            this.setProperty(key, Integer.toString(value));
        }

        public void setProperty(String key, boolean value) {
            this.setProperty(key, Boolean.toString(value));
        }

        public boolean hasProperty(String key) {
            return key != null && this.getProperty(key) != null;
        }

        public synchronized void removeProperty(String key) {
            // Saves only when something was really removed, so removing a missing key writes no
            // file.
            if (key != null && super.remove(key) != null) {
                this.save();
            }
        }

        public List<String> getKeys() {
            // A sorted copy of the names, defaults included; changing the list does not touch the
            // settings.
            List<String> keys = new ArrayList<>(this.stringPropertyNames());
            Collections.sort(keys);
            return keys;
        }

        public int getIntProperty(String key, int defValue) {
            try {
                String value = this.getProperty(key);
                // Trims before parsing, so " 4 " gives 4, while "4.0" or "abc" gives defValue.
                return value == null ? defValue : Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }

        public double getDoubleProperty(String key, double defValue) {
            try {
                String value = this.getProperty(key);
                return value == null ? defValue : Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                return defValue;
            }
        }

        public boolean getBoolProperty(String key, boolean defValue) {
            String value = this.getProperty(key);
            // Boolean.parseBoolean ignores case and treats anything other than "true" as false, so
            // a misspelt value yields false rather than defValue.
            return value == null ? defValue : Boolean.parseBoolean(value.trim());
        }

        /**
         * The value for a Unix host: "key_unix" where it is set, else "key".
         */
        public String getUnixProperty(String key) {
            String value = this.getProperty(key + "_unix");
            return value != null ? value : this.getProperty(key);
        }
    }

    /**
     * Temporary files, listed in the system folder and deleted at the next start.
     */
    public static class TempFiles {

        private static final TempFiles INSTANCE = new TempFiles();

        /**
         * Recomputed on every call, which also re-creates the system folder if it was removed.
         */
        private File getListFile() {
            String path = getSystemPath();
            return path == null ? null : new File(path, TEMP_LIST_NAME);
        }

        /**
         * Only picks a free name and records it; the file itself is not created here. With name
         * "out" and existing files out and out.1, the result is out.2.
         */
        public synchronized File getTemporaryFile(File directory, String name) throws IOException {
            if (directory == null || name == null) {
                return null;
            }
            File file = new File(directory, name);
            for (int i = 1; file.exists(); i++) {
                file = new File(directory, name + "." + i);
            }
            File listFile = this.getListFile();
            if (listFile != null) {
                // Appends one absolute path per line, creating the list on first use; a write
                // error propagates to the caller.
                Files.writeString(listFile.toPath(), file.getAbsolutePath() + System.lineSeparator(), StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            return file;
        }

        /**
         * Deletes each listed path, recursively for folders, then the list itself. A path that
         * fails to delete is printed by FileTools and still dropped with the list. If reading the
         * list fails, the list is kept for the next attempt.
         */
        public synchronized void deleteTemporaryFiles() {
            File listFile = this.getListFile();
            if (listFile == null || !listFile.isFile()) {
                return;
            }
            try {
                for (String line : Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8)) {
                    // Blank lines are skipped; the others are trimmed before being turned into a
                    // path.
                    if (!line.isBlank()) {
                        FileTools.deleteAllFiles(new File(line.trim()));
                    }
                }
                Files.delete(listFile.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static class FilePaths {

        private static final FilePaths INSTANCE = new FilePaths();

        public String getProjectsName() {
            return PROJECTS_NAME;
        }

        public String getSystemName() {
            return SYSTEM_NAME;
        }

        /**
         * Named subfolders of the system folder, created on demand; null when they can't be made.
         */
        public String getPseudosPath() {
            return getSystemPath("pseudos");
        }

        public String getForceFieldPath() {
            return getSystemPath("forcefield");
        }
    }

    public static class Websites {

        private static final Websites INSTANCE = new Websites();

        /**
         * Base for the reference pages; the getMan methods for INPUT_ pages append a file name to
         * it.
         */
        private static final String QE_DOC = "https://www.quantum-espresso.org/Doc/";

        public String getWebdataPath() {
            // Same on-demand pattern as FilePaths: a system subfolder, or null.
            return getSystemPath("webdata");
        }

        public String getAdvanceSoftWebsite() {
            return "https://www.advancesoft.jp/";
        }

        public String getAdvanceNanoLaboWebsiteEN() {
            return "https://www.advancesoft.jp/en/product/advance_nanolabo/";
        }

        public String getAdvanceNanoLaboWebsiteJP() {
            return "https://www.advancesoft.jp/product/advance_nanolabo/";
        }

        public String getAdvanceNanoLaboPdfWebsiteEN() {
            return this.getAdvanceNanoLaboWebsiteEN() + "download/manual_en.pdf";
        }

        public String getAdvanceNanoLaboPdfWebsiteJP() {
            return this.getAdvanceNanoLaboWebsiteJP() + "download/manual_jp.pdf";
        }

        public String getAdvanceNeuralMDPdfWebsiteEN() {
            return "https://www.advancesoft.jp/en/product/advance_neuralmd/download/manual_en.pdf";
        }

        public String getAdvanceNeuralMDPdfWebsiteJP() {
            return "https://www.advancesoft.jp/product/advance_neuralmd/download/manual_jp.pdf";
        }

        public String getAdvanceNeuralMDFfdbWebsite() {
            return "https://www.advancesoft.jp/product/advance_neuralmd/ffdb/";
        }

        public String getAdvancePhaseWebsite() {
            return "https://www.advancesoft.jp/product/advance_phase/";
        }

        public String getDocumentsWebsiteEN(boolean latest) {
            // latest picks the docs/latest/ subpath instead of docs/.
            return this.getAdvanceNanoLaboWebsiteEN() + (latest ? "docs/latest/" : "docs/");
        }

        public String getDocumentsWebsiteJP(boolean latest) {
            return this.getAdvanceNanoLaboWebsiteJP() + (latest ? "docs/latest/" : "docs/");
        }

        public String getMatlantisWebsiteEN() {
            return "https://matlantis.com/";
        }

        public String getMatlantisWebsiteJP() {
            return "https://matlantis.com/ja/";
        }

        public String getEspressoWebsite() {
            return "https://www.quantum-espresso.org/";
        }

        public String getPseudoWebsite() {
            return "https://www.quantum-espresso.org/pseudopotentials/";
        }

        // the search of the Materials Project: a formula or material id follows
        public String getMaterialsProjectWebsite() {
            return "https://next-gen.materialsproject.org/materials?formula=";
        }

        public String getLammpsWebsite() {
            return "https://www.lammps.org/";
        }

        public String getManLammpsWebsite() {
            return "https://docs.lammps.org/";
        }

        public String getThreeBodyTBWebsite() {
            return "https://github.com/usnistgov/ThreeBodyTB.jl";
        }

        public String getManThreeBodyTBWebsite() {
            return "https://pages.nist.gov/ThreeBodyTB.jl/";
        }

        public String getManPwscfWebsite() {
            return QE_DOC + "INPUT_PW.html";
        }

        public String getManPhWebsite() {
            return QE_DOC + "INPUT_PH.html";
        }

        public String getManDosWebsite() {
            return QE_DOC + "INPUT_DOS.html";
        }

        public String getManProjwfcWebsite() {
            return QE_DOC + "INPUT_PROJWFC.html";
        }

        public String getManBandsWebsite() {
            return QE_DOC + "INPUT_BANDS.html";
        }

        public String getManPPWebsite() {
            return QE_DOC + "INPUT_PP.html";
        }

        public String getManNebWebsite() {
            return QE_DOC + "INPUT_NEB.html";
        }

        public String getManCPWebSite() {
            return QE_DOC + "INPUT_CP.html";
        }

        public String getManDynmatWebsite() {
            return QE_DOC + "INPUT_DYNMAT.html";
        }

        public String getManMatdynWebsite() {
            return QE_DOC + "INPUT_MATDYN.html";
        }

        public String getManQ2rWebsite() {
            return QE_DOC + "INPUT_Q2R.html";
        }

        public String getManTurboLanczosWebsite() {
            return QE_DOC + "INPUT_Lanczos.html";
        }

        public String getManTurboEelsWebsite() {
            return QE_DOC + "INPUT_EELS.html";
        }

        public String getManTurboSpectrumWebsite() {
            return QE_DOC + "INPUT_Spectrum.html";
        }
    }

    public static class AdvanceSoft {

        private static final AdvanceSoft INSTANCE = new AdvanceSoft();

        public String getOfficialMail() {
            return "nanolabo@advancesoft.jp";
        }

        public boolean useAdvancePHASE() {
            // Off unless the matching key in the settings reads true.
            return getProp().getBoolProperty("use_advancephase", false);
        }
    }

    /**
     * The debug pane and dialog have their own settings; they don't touch the licence check.
     */
    public static class Debug {

        private static final Debug INSTANCE = new Debug();

        public boolean isDebugPane() {
            // Both flags read the settings on every call, so a change made through Prop takes
            // effect at once; a missing key means false.
            return getProp().getBoolProperty("debug_pane", false);
        }

        public boolean isDebugDialog() {
            return getProp().getBoolProperty("debug_dialog", false);
        }
    }

    public static class MacOS {

        private static final MacOS INSTANCE = new MacOS();

        public File getApplicationSupportDirectory(String dirName) {
            // Null on other systems or for a null name. On a Mac it is Library/Application
            // Support/dirName under user.home, returned whether or not it exists.
            if (!isMac() || dirName == null) {
                return null;
            }
            return new File(System.getProperty("user.home"), "Library/Application Support/" + dirName);
        }
    }
}
