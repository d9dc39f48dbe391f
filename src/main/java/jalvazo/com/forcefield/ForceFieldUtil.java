/*
 * Tells force-field kinds apart by file name: NeuralMD and Reax names match by a case-sensitive
 * prefix, while the Tersoff and EAM families match a lower-cased name against a list of suffixes.
 */
package jalvazo.com.forcefield;

// names of force-field files for LAMMPS and NeuralMD.
public final class ForceFieldUtil {

    private static final String NEURALMD_FILE_NAME = "ffield.sannp";

    private static final String REAX_FILE_NAME = "ffield.reax";

    private static final String[] TERSOFF_FAMILY_SUFFIXES = { ".tersoff", ".tersoff.mod", ".tersoff.modc", ".tersoff.zbl" };

    private static final String[] EAM_FAMILY_SUFFIXES = { ".eam", ".eam.alloy", ".eam.fs", ".eam.he" };

    private ForceFieldUtil() {
    }

    public static String getNeuralMDFileName() {
        return NEURALMD_FILE_NAME;
    }

    public static String getReaxFileName() {
        return REAX_FILE_NAME;
    }

    // "ffield.sannp" and its variants ("ffield.sannp.ini", "ffield.sannp_Si", ...).
    public static boolean isNeuralMDFileName(String name) {
        return name != null && name.startsWith(NEURALMD_FILE_NAME);
    }

    // "ffield.reax" and its variants ("ffield.reax.cho", ...).
    public static boolean isReaxFileName(String name) {
        return name != null && name.startsWith(REAX_FILE_NAME);
    }

    public static boolean isTersoffFamilyFileName(String name) {
        return hasSuffix(name, TERSOFF_FAMILY_SUFFIXES);
    }

    public static boolean isEAMFamilyFileName(String name) {
        return hasSuffix(name, EAM_FAMILY_SUFFIXES);
    }

    /**
     * returns true on the first suffix that matches; the order of the arrays does not change the
     * answer.
     */
    private static boolean hasSuffix(String name, String[] suffixes) {
        if (name == null) {
            return false;
        }
        String lowerName = name.toLowerCase();
        for (String suffix : suffixes) {
            // the name must be longer than the suffix, so "Si.tersoff" or "CuNi.EAM.Alloy" match
            // but a bare ".tersoff" does not.
            if (lowerName.endsWith(suffix) && lowerName.length() > suffix.length()) {
                return true;
            }
        }
        return false;
    }
}
