package jalvazo.input.lammps.gnn;

import java.io.File;

/**
 * CHGNet models: the model files (*.pt, *.pth, *.tar) imported into the additional directory.
 */
public final class CHGNetModelType extends GNNModelType {

    private static final String DIR_NAME = "chgnet_models";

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
