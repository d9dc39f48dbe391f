/*
 * Checks the NNP tab of a small SiO2 project: training and test data are imported from test
 * resources and split by a rate, and the input is edited in the editor and in the input file view.
 * Results are checked as counts of data blocks in the files on disk, as the saved input file and
 * as the parsed namelist. Dialogs are handled in two ways: onDialog keeps queuing itself on the FX
 * thread until a dialog with a given button shows, and press polls from the test thread for a
 * dialog with a given header. openNNP, resource and press are public and share one main window,
 * which is created by the first openNNP call.
 */
package jalvazo.app.project.viewer.nnp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jalvazo.TestEnv;
import jalvazo.app.NLFXMainController;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;
import jalvazo.project.nnp.NNPProject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

// the NNP tab: training and test data imported and split, the input edited in the editor and the input file view
public class NNPDataTest {

    /**
     * Created lazily by the first openNNP call and reused after that, so every project opens in
     * the same window.
     */
    private static NLFXMainController main = null;

    // a project of SiO2 in NNP mode, shown in the main window
    public static NLFXProjectController openNNP(String name) throws Exception {
        TestEnv.startFX();
        if (main == null) {
            main = TestEnv.mainWindow(900, 700);
        }

        // Written under TestEnv.home(), so reusing a name overwrites the earlier file.
        File xyz = new File(TestEnv.home(), name + ".xyz");
        Files.writeString(xyz.toPath(), "3\nLattice=\"4.2 0 0 0 4.2 0 0 0 4.2\" Properties=species:S:1:pos:R:3\n"
                + "Si 0 0 0\nO 2.1 2.1 0\nO 2.1 0 2.1\n");
        return TestEnv.onFX(() -> {
            Project project = main.showFile(xyz);
            project.setMode(ProjectMode.NNP);
            return main.getProjectController(project);
        });
    }

    /**
     * Looked up on the classpath next to this class and turned into a File through its URI.
     */
    public static File resource(String name) throws Exception {
        return new File(NNPDataTest.class.getResource(name).toURI());
    }

    // the newest dialog that has the button, once it shows, is given to the action (on the FX thread)
    private static void onDialog(ButtonType buttonType, Consumer<DialogPane> action) {
        // Runs on the FX thread and, while no matching dialog shows, queues itself again with no
        // limit; reduce keeps the last match, the newest window.
        Platform.runLater(() -> {
            Window window = Window.getWindows().stream().filter(shown -> shown.isShowing() && shown.getScene() != null
                    && shown.getScene().getRoot() instanceof DialogPane
                    && ((DialogPane) shown.getScene().getRoot()).lookupButton(buttonType) != null).reduce((a, b) -> b).orElse(null);
            if (window == null) {
                onDialog(buttonType, action);
            } else {
                action.accept((DialogPane) window.getScene().getRoot());
            }
        });
    }

    // the newest dialog with the header is closed by the button; false if none shows in 10 s
    public static boolean press(ButtonType buttonType, String header) throws Exception {
        for (int i = 0; i < 100; i++) {
            boolean pressed = TestEnv.onFX(() -> {
                List<Window> windows = new ArrayList<>(Window.getWindows());
                // Reversed so the newest window is checked first.
                Collections.reverse(windows);
                for (Window window : windows) {
                    Object root = window.isShowing() && window.getScene() != null ? window.getScene().getRoot() : null;
                    Node button = root instanceof DialogPane ? ((DialogPane) root).lookupButton(buttonType) : null;
                    // Needs both the button type and the exact header; the first window that has
                    // them is pressed.
                    if (button instanceof Button && header.equals(((DialogPane) root).getHeaderText())) {
                        ((Button) button).fire();
                        return true;
                    }
                }
                return false;
            });
            if (pressed) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /**
     * Counts lines that split into exactly two fields, one per data block; the train file gives 10
     * of them after import.
     */
    private static int numBlocks(File file) throws Exception {
        return (int) Files.readAllLines(file.toPath()).stream().filter(line -> line.trim().split("\\s+").length == 2).count();
    }

    private static boolean split(NLFXProjectController controller, double rate, boolean replacing, String header) throws Exception {
        // The split dialog is the one with Cancel; its rate is set and OK fired. When replacing,
        // the YES confirmation shown next is answered too.
        onDialog(ButtonType.CANCEL, pane -> {
            ((Slider) pane.lookup("#rateSlider")).setValue(rate);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            if (replacing) {
                onDialog(ButtonType.YES, alert -> ((Button) alert.lookupButton(ButtonType.YES)).fire());
            }
        });
        // The handler above is queued first because splitFileOfNNP shows the dialog while it runs.
        TestEnv.onFX(() -> new FileSplitter(controller).splitFileOfNNP());
        return press(ButtonType.OK, header);
    }

    @Test
    public void dataAreImportedAndSplitAndTheInputIsEdited() throws Exception {
        NLFXProjectController controller = openNNP("nnp-data");
        NNPProject project = controller.getProject().getNNPProject();
        File train = new File(project.getDirectory(), project.getTrainFileName());
        File test = new File(project.getDirectory(), project.getTestFileName());

        assertTrue(TestEnv.onFX(() -> new FileImporter(controller).importFile(resource("train.data"), false)));
        assertTrue(press(ButtonType.OK, "Training data have been imported."));
        assertTrue(TestEnv.onFX(() -> new FileImporter(controller).importFile(resource("test.data"), true)));
        assertTrue(press(ButtonType.OK, "Testing data have been imported."));
        assertEquals(10, numBlocks(train));
        assertEquals(4, numBlocks(test));
        // A class file is not readable data, so the import returns false and shows an error.
        assertFalse(TestEnv.onFX(() -> new FileImporter(controller).importFile(resource("NNPDataTest.class"), false)));
        assertTrue(press(ButtonType.OK, "Cannot read the data file."));

        // Rate 0.8 of the 10 training blocks keeps 8 and gives 2 to testing; the test file drops
        // from 4 to 2, so the old test data were replaced, which is why YES was answered.
        assertTrue(split(controller, 0.8, true, "Training data have been splitted."));
        assertEquals(8, numBlocks(train));
        assertEquals(2, numBlocks(test));
        // A rate of 0 is rejected and the files stay as they were, 8 training blocks.
        assertTrue(split(controller, 0.0, false, "Splitting rate is incorrect."));
        assertEquals(8, numBlocks(train));

        TestEnv.onFX(() -> {
            controller.showAlternativeEditor();
            Parent editor = (Parent) controller.getNode();
            TextField epochs = (TextField) editor.lookup("#numEpoch");
            epochs.setText("30");
            // The field's action is run directly to commit the typed value.
            epochs.getOnAction().handle(null);
            ((CheckBox) editor.lookup("#withCharge")).setSelected(true);
            TextField weight = (TextField) editor.lookup("#forceWeight");
            weight.setText("-1");
            weight.getOnAction().handle(null);
            // -1 is not taken; the field shows 0.1 afterwards.
            assertEquals("0.1", weight.getText());
        });
        // The editor's changes have been saved to .input.nnp by the time the FX block returns.
        String saved = Files.readString(new File(project.getDirectory(), ".input.nnp").toPath());
        assertTrue(saved.contains("numEpoch = 30") && saved.contains("withCharge = 1"));

        TestEnv.onFX(() -> {
            controller.showInputFile();
            Parent view = (Parent) controller.getNode();
            TextArea area = (TextArea) view.lookup("#inputArea");
            assertTrue(area.getText().contains("numEpoch = 30"));
            area.setText(area.getText().replace("numEpoch = 30", "numEpoch = 12"));
            ((Button) view.lookup("#uploadButton")).fire();
            // The second upload sends input without the needed values; it is rejected, so numEpoch
            // stays 12.
            area.setText("&CONTROL\n/\n");
            ((Button) view.lookup("#uploadButton")).fire();
        });
        assertTrue(press(ButtonType.OK, "The input is not correct."));
        assertEquals(12, project.getNNPInput().getNamelist().getValue("numEpoch").getIntegerValue());
        // A new NNPProject built from the same project reads 12 back, so the value was kept beyond
        // the open one.
        assertTrue(new NNPProject(controller.getProject()).getNNPInput().toString().contains("numEpoch = 12"));
    }
}
