/*
 * Checks that the pseudopotential, adsorbate and GNN model libraries follow files added to or
 * removed from their folders in the test home. Each test copies files with FileTools, reloads or
 * re-reads the library and checks the names it lists. It then deletes the files and checks they
 * have left the list. Pseudopotentials and model types are refreshed by an explicit reload or
 * update after each change, while adsorbate types are listed again with no reload call.
 */
package jalvazo.app.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.project.viewer.modeler.adsorption.AdsorbateType;
import jalvazo.com.env.Environments;
import jalvazo.com.file.FileTools;
import jalvazo.input.lammps.gnn.CHGNetModelType;
import jalvazo.input.lammps.gnn.GNNModelType;
import jalvazo.input.lammps.gnn.M3GNetModelType;
import jalvazo.pseudo.qe.QEPseudoLibrary;

import java.io.BufferedReader;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Import and Delete of the top menu, after its file chooser: files are copied (FileTools) or deleted, then the list
 * is reloaded as the menu does.
 */
class ImportMenuTest {

    /**
     * Writes the content into a new temporary folder under the given name, as a file the chooser
     * could return.
     */
    private static File source(String name, String content) throws Exception {
        File dir = Files.createTempDirectory("chosen").toFile();
        File file = new File(dir, name);
        Files.writeString(file.toPath(), content);
        return file;
    }

    /**
     * Compares types by their toString names.
     */
    private static List<String> names(List<? extends Object> types) {
        return types.stream().map(Object::toString).collect(Collectors.toList());
    }

    @Test
    void pseudopotentialsAreImportedAndDeletedWithTheLibraryFollowing() throws Exception {
        TestEnv.home();
        File dir = new File(Environments.getFilePaths().getPseudosPath());
        for (String name : new String[] { "Si.pbe-rrkjus.UPF", "Sn_pbe.UPF", "O.pz-mt.upf" }) {
            FileTools.copyFile(source(name, "<UPF/>"), dir, false);
        }
        QEPseudoLibrary.getInstance().reload();
        // Imported names are listed exactly as the files are named, including the lower-case .upf
        // extension.
        assertTrue(QEPseudoLibrary.getInstance().getPseudoNames(null).containsAll(
                List.of("O.pz-mt.upf", "Si.pbe-rrkjus.UPF", "Sn_pbe.UPF")));
        // The filter sn finds Sn_pbe.UPF, so the element match is not strict about case, and the O
        // and Si files are left out.
        assertEquals(List.of("Sn_pbe.UPF"), QEPseudoLibrary.getInstance().getPseudoNames("sn"));

        assertTrue(new File(dir, "Sn_pbe.UPF").delete());
        QEPseudoLibrary.getInstance().reload();
        // After the delete and reload, the Sn filter gives an empty list rather than null.
        assertEquals(List.of(), QEPseudoLibrary.getInstance().getPseudoNames("Sn"));
    }

    @Test
    void adsorbatesAreImportedReadAndDeleted() throws Exception {
        TestEnv.home();
        File dir = AdsorbateType.getAdditionalDirectory();
        // Two-atom XYZ listed under its file name without the extension, NO.
        FileTools.copyFile(source("NO.xyz", "2\nnitric oxide\nN 0 0 0\nO 0 0 1.15\n"), dir, false);
        List<AdsorbateType> types = AdsorbateType.getAdsorbateTypes();
        // The built-in adsorbates come first in this fixed order, and the imported ones follow
        // them.
        assertEquals(List.of("H", "O", "OH", "CO", "H2O"), names(types.subList(0, 5)));
        assertTrue(names(types).contains("NO"));
        // Both the built-in CO and the imported NO must open as XYZ text whose first line is the
        // atom count 2.
        for (AdsorbateType type : List.of(types.get(3), types.get(names(types).indexOf("NO")))) {
            try (BufferedReader reader = type.openAtomsFile()) {
                assertEquals("2", reader.readLine());
            }
        }

        assertTrue(new File(dir, "NO.xyz").delete());
        // No reload is called; the deletion shows up the next time the types are listed.
        assertFalse(names(AdsorbateType.getAdsorbateTypes()).contains("NO"));
    }

    @Test
    void gnnModelsAreImportedAndDeletedWithTheModelTypesFollowing() throws Exception {
        TestEnv.home();
        // The folder holding model.json is the model. It is copied whole into a subfolder of the
        // M3GNet directory under the same name.
        File model = source("model.json", "{}").getParentFile();
        File m3gDir = new File(M3GNetModelType.getAdditionalDirectory(), model.getName());
        FileTools.copyAllFiles(model, m3gDir, false);
        FileTools.copyFile(source("mine.pth", "x"), CHGNetModelType.getAdditionalDirectory(), false);
        // notes.txt is copied into the CHGNet folder as well but must not become a model type,
        // unlike mine.pth.
        FileTools.copyFile(source("notes.txt", "x"), CHGNetModelType.getAdditionalDirectory(), false);
        M3GNetModelType.updateAdditionalModelTypes();
        CHGNetModelType.updateAdditionalModelTypes();

        List<M3GNetModelType> m3gTypes = M3GNetModelType.getModelTypes();
        GNNModelType m3gType = m3gTypes.get(names(m3gTypes).indexOf(model.getName()));
        // An M3GNet model type's file is its folder, which must hold the copied model.json.
        assertTrue(new File(m3gType.getFile(), "model.json").isFile());
        assertTrue(names(CHGNetModelType.getModelTypes()).contains("mine.pth"));
        assertFalse(names(CHGNetModelType.getModelTypes()).contains("notes.txt"));

        // The folder is emptied first because File.delete removes only empty directories.
        for (File file : m3gDir.listFiles()) {
            file.delete();
        }
        assertTrue(m3gDir.delete());
        assertTrue(new File(CHGNetModelType.getAdditionalDirectory(), "mine.pth").delete());
        M3GNetModelType.updateAdditionalModelTypes();
        CHGNetModelType.updateAdditionalModelTypes();
        assertFalse(names(M3GNetModelType.getModelTypes()).contains(model.getName()));
        assertFalse(names(CHGNetModelType.getModelTypes()).contains("mine.pth"));
    }
}
