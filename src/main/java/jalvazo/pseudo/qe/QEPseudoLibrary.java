package jalvazo.pseudo.qe;

import jalvazo.com.env.Environments;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The pseudopotential files (*.UPF) of the pseudopotentials folder.
 */
public final class QEPseudoLibrary {

    private static final String UPF_EXT = ".upf";

    private static QEPseudoLibrary instance = null;

    public static synchronized QEPseudoLibrary getInstance() {
        if (instance == null) {
            instance = new QEPseudoLibrary();
        }
        return instance;
    }

    private volatile List<String> pseudoNames;

    private QEPseudoLibrary() {
        this.pseudoNames = Collections.emptyList();
        this.reload();
    }

    // reads again the pseudopotentials folder, after files are imported or deleted
    public void reload() {
        String path = Environments.getFilePaths().getPseudosPath();
        File[] files = path == null ? null : new File(path).listFiles(
                file -> file.isFile() && file.getName().toLowerCase().endsWith(UPF_EXT));

        List<String> names = new ArrayList<String>();
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }

        Collections.sort(names);
        this.pseudoNames = Collections.unmodifiableList(names);
    }

    // names of the pseudopotential files of an element ("Si.pbe-n-rrkjus.UPF" is of Si), or all of them for null
    public List<String> getPseudoNames(String element) {
        element = element == null ? null : element.trim();
        if (element == null || element.isEmpty()) {
            return this.pseudoNames;
        }

        List<String> names = new ArrayList<String>();
        for (String name : this.pseudoNames) {
            String[] pieces = name.split("[._-]", 2);
            if (pieces.length > 1 && element.equalsIgnoreCase(pieces[0])) {
                names.add(name);
            }
        }

        return names;
    }
}
