/*
 * Builds a form for the NNP namelist entries listed in ENTRIES and writes each edit straight into
 * the namelist, then saves the NNP input. Flags are check boxes that store 1 or 0. Integers and
 * reals are text fields that are committed on Enter or when they lose focus and are checked by
 * toValue; the field is then refilled from the namelist, so rejected text reverts.
 */
package jalvazo.app.project.viewer.input.nnp;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.input.AlternativeEditorAction;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.nnp.NNPProject;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

// the settings of the NNP input as a form; each change is made in the input of the project and kept
public final class NNPAlternativeEditorAction extends AlternativeEditorAction<NNPProject> {

    // name, label, kind: "int", "real" or "flag"
    private static final String[][] ENTRIES = {
            { "numEpoch", "Number of epochs", "int" },
            { "forceWeight", "Weight of forces in training", "real" },
            { "rcutBehler", "Cut-off of symmetry functions (Angstrom)", "real" },
            { "numRadial", "Radial functions per pair of elements", "int" },
            { "numAngular", "Angular functions per triplet", "int" },
            { "withClassical", "Fit a classical (LJ-like) potential first", "flag" },
            { "rcutClassical", "Cut-off of classical potential (Angstrom)", "real" },
            { "numClassical", "Steps of fitting classical potential", "int" },
            { "withCharge", "Train atomic charges", "flag" },
            { "insituTest", "Test in each epoch (with TEST-data)", "flag" } };

    public NNPAlternativeEditorAction(NNPProject project, NLFXProjectController controller) {
        super(project, controller);
    }

    @Override
    protected Node createEditor(NLFXProjectController controller, NNPProject project) {
        // Without a namelist no editor is returned, and AlternativeEditorAction then shows
        // nothing.
        QENamelist namelist = project == null ? null : project.getNNPInput().getNamelist();
        if (namelist == null) {
            return null;
        }

        GridPane grid = new GridPane();
        grid.setHgap(8.0);
        grid.setVgap(6.0);
        grid.setPadding(new Insets(10.0));
        Label title = new Label("Neural Network Potential");
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 1.2em");
        // The title spans both columns of row 0, so entry i is placed in row i+1.
        grid.add(title, 0, 0, 2, 1);

        for (int i = 0; i < ENTRIES.length; i++) {
            String name = ENTRIES[i][0];
            // The value is null when the namelist lacks the entry; a flag then starts unchecked
            // and a field starts empty.
            QEValue value = namelist.getValue(name);
            Node node = null;
            if ("flag".equals(ENTRIES[i][2])) {
                CheckBox checkBox = new CheckBox();
                // Any nonzero integer counts as set.
                checkBox.setSelected(value != null && value.getIntegerValue() != 0);
                checkBox.selectedProperty().addListener((o, oldValue, newValue) -> {
                    // Each toggle is saved at once.
                    namelist.setValue(QEValueBase.getInstance(name, newValue ? 1 : 0));
                    project.saveNNPInput();
                });
                node = checkBox;
            } else {
                boolean integer = "int".equals(ENTRIES[i][2]);
                TextField field = new TextField(value == null ? "" : value.getCharacterValue());
                field.setPrefColumnCount(8);
                Runnable commit = () -> {
                    QEValue newValue = toValue(name, field.getText(), integer);
                    if (newValue != null) {
                        namelist.setValue(newValue);
                        project.saveNNPInput();
                    }
                    // After a commit the field shows what the namelist holds: "-3" entered for
                    // numEpoch is rejected and the earlier value comes back, or an empty field if
                    // there was none.
                    QEValue shown = namelist.getValue(name);
                    field.setText(shown == null ? "" : shown.getCharacterValue());
                };
                field.setOnAction(event -> commit.run());
                // Pressing Enter and then leaving the field commits twice, saving the same value
                // again.
                field.focusedProperty().addListener((o, oldValue, focused) -> {
                    if (!focused) {
                        commit.run();
                    }
                });
                node = field;
            }
            // The id is the namelist name, so a control can be found by its entry.
            node.setId(name);
            grid.add(new Label(ENTRIES[i][1]), 0, i + 1);
            grid.add(node, 1, i + 1);
        }

        return grid;
    }

    // the value of the text, or null if it is not an integer (zero or more) or a real (more than zero)
    private static QEValue toValue(String name, String text, boolean integer) {
        try {
            // Integers go through Integer.parseInt, so "2.5" for an integer entry is rejected
            // rather than truncated.
            double number = integer ? Integer.parseInt(text.trim()) : Double.parseDouble(text.trim());
            // An integer may be 0 (numClassical 0 is accepted), but a real must be above 0
            // (forceWeight 0 is rejected).
            if (integer ? number < 0.0 : number <= 0.0) {
                return null;
            }
            // The cast back to int is exact, because the number was parsed as an int.
            return integer ? QEValueBase.getInstance(name, (int) number) : QEValueBase.getInstance(name, number);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
