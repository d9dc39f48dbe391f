package jalvazo.input.lammps.gnn;

import java.io.File;

/**
 * M3GNet models: the model folders imported into the additional directory.
 */
public final class M3GNetModelType extends GNNModelType {

    private static final String DIR_NAME = "m3gnet_models";

    public static String nameOfAdditionalDirectory() {
        return DIR_NAME;
    }

    public static File getAdditionalDirectory() {
        return getDirectory(DIR_NAME);
    }

    // after a model is imported or deleted: the program keeps no list of the models (a LAMMPS input names the path)
    public static void updateAdditionalModelTypes() {
    }
}
