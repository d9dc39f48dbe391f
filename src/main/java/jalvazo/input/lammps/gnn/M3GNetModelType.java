/*
 * Lists the M3GNet models kept as folders in m3gnet_models under the system folder: each subfolder
 * is one type named after the folder. getModelTypes reads the folder on first use and keeps the
 * list until updateAdditionalModelTypes reads it again.
 */
package jalvazo.input.lammps.gnn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * M3GNet models: the model folders imported into the additional directory.
 */
public final class M3GNetModelType extends GNNModelType {

    private static final String DIR_NAME = "m3gnet_models";


    private static volatile List<M3GNetModelType> additionalTypes = null;

    public static String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }

    public static File getAdditionalDirectory() {
        return getDirectory(DIR_NAME);
    }

    // reads the additional directory again, after a model is imported or deleted
    public static void updateAdditionalModelTypes() {
        List<M3GNetModelType> types = new ArrayList<M3GNetModelType>();
        // Any folder counts as a model, and plain files are skipped; listModels gives the entries
        // sorted by path.
        for (File file : listModels(getAdditionalDirectory(), File::isDirectory)) {
            types.add(new M3GNetModelType(file.getName(), file));
        }

        additionalTypes = Collections.unmodifiableList(types);
    }

    public static List<M3GNetModelType> getModelTypes() {
        if (additionalTypes == null) {
            updateAdditionalModelTypes();
        }

        return additionalTypes;
    }

    private M3GNetModelType(String name, File file) {
        super(name, file);
    }
}
