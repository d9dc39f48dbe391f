/*
 * Lists the CHGNet model files found in chgnet_models under the system folder. getModelTypes
 * builds the list on first use and caches it in a volatile field. updateAdditionalModelTypes
 * rebuilds the list from the folder. Each file becomes one type named after the file.
 */
package jalvazo.input.lammps.gnn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * CHGNet models: the model files (*.pt, *.pth, *.tar) imported into the additional directory.
 */
public final class CHGNetModelType extends GNNModelType {

    private static final String DIR_NAME = "chgnet_models";


    private static final String[] MODEL_EXTS = { ".pt", ".pth", ".tar" };

    /**
     * Null until the list is first read; it is always replaced as a whole by a new unmodifiable
     * list, so a reader gets either the old list or the new one.
     */
    private static volatile List<CHGNetModelType> additionalTypes = null;

    public static String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }

    public static File getAdditionalDirectory() {
        return getDirectory(DIR_NAME);
    }

    // reads the additional directory again, after a model is imported or deleted
    public static void updateAdditionalModelTypes() {
        List<CHGNetModelType> types = new ArrayList<CHGNetModelType>();
        for (File file : listModels(getAdditionalDirectory(), CHGNetModelType::isModelFile)) {
            types.add(new CHGNetModelType(file.getName(), file));
        }

        additionalTypes = Collections.unmodifiableList(types);
    }

    private static boolean isModelFile(File file) {
        // The extension is matched ignoring case, so MODEL.PT counts, but a folder with such a
        // name does not.
        String name = file.getName().toLowerCase();
        for (String ext : MODEL_EXTS) {
            if (name.endsWith(ext)) {
                return file.isFile();
            }
        }

        return false;
    }

    public static List<CHGNetModelType> getModelTypes() {
        if (additionalTypes == null) {
            // A null list means the folder has not been read yet; an empty folder gives an empty
            // list rather than null.
            updateAdditionalModelTypes();
        }

        return additionalTypes;
    }

    private CHGNetModelType(String name, File file) {
        super(name, file);
    }
}
