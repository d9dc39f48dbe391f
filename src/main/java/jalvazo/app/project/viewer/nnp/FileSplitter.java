/*
 * Splits the NNP project's training file into a new training file and a testing file, both in the
 * project directory. splitFileOfNNP runs on the JavaFX thread: it checks the project, its
 * directory and both file names, requires the training file to exist, asks for a rate through
 * NNPFXSplitterDialog and confirms overwriting an existing testing file. The work then moves to a
 * new background thread in splitTrainFile, which reads geometry blocks, shuffles them, rewrites
 * the training file with the first part and writes the rest to the testing file. Each alert from
 * that thread is posted back to the JavaFX thread with Platform.runLater.
 */
package jalvazo.app.project.viewer.nnp;

import jalvazo.app.NLFXMain;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.io.LivingReader;
import jalvazo.project.Project;
import jalvazo.project.nnp.NNPProject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;

public final class FileSplitter extends FileOperator {

    /**
     * Margin that keeps the rate strictly inside 0 and 1; a rate within 1.0e-6 of either end is
     * rejected.
     */
    private static final double RATE_THR = 1.0e-6;

    protected FileSplitter(NLFXProjectController controller) {
        super(controller);
    }

    /**
     * Returns silently when the controller, project, NNP sub-project, directory or either file
     * name is missing. Only a missing training file, an out-of-range rate or a declined overwrite
     * produce a dialog. It must run on the JavaFX thread because it blocks in showAndWait.
     */
    protected void splitFileOfNNP() {
        if (this.controller == null) {
            return;
        }

        Project project = this.controller.getProject();
        if (project == null || !project.hasNNPProject()) {
            return;
        }

        NNPProject nnpProject = project.getNNPProject();
        if (nnpProject == null) {
            return;
        }

        File directory = nnpProject.getDirectory();
        if (!this.checkDirectory(directory)) {
            return;
        }

        String trainingFileName = nnpProject.getTrainFileName();
        if (trainingFileName == null || trainingFileName.isEmpty()) {
            return;
        }

        String testingFileName = nnpProject.getTestFileName();
        if (testingFileName == null || testingFileName.isEmpty()) {
            return;
        }

        File trainingFile = new File(directory, trainingFileName);
        boolean existsTrainingFile = false;
        try {
            existsTrainingFile = trainingFile.isFile();
        } catch (Exception e) {
            e.printStackTrace();
            existsTrainingFile = false;
        }
        if (!existsTrainingFile) {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("There is NOT training data.");
            alert.show();
            return;
        }

        NNPFXSplitterDialog splitterDialog = new NNPFXSplitterDialog();

        // Cancel yields an empty Optional through the dialog's result converter, and a dialog
        // whose slider failed to load yields -1.0; both end at the next check without a message.
        Optional<Double> result = splitterDialog.showAndWait();
        Double rateToSplit = null;
        if (result != null && result.isPresent()) {
            rateToSplit = result.get();
        }

        if (rateToSplit == null || rateToSplit < 0.0) {
            return;
        }

        // The dialog clamps to [0, 1], so the ends arrive here: 0.0 <= 1.0e-6 and 0.999999 <= 1.0
        // both give the error alert.
        if (rateToSplit <= RATE_THR || (1.0 - RATE_THR) <= rateToSplit) {
            Alert alert = new Alert(AlertType.ERROR);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Splitting rate is incorrect.");
            alert.show();
            return;
        }

        File testingFile = new File(directory, testingFileName);
        boolean existsTestingFile = false;
        try {
            existsTestingFile = testingFile.isFile();
        } catch (Exception e) {
            e.printStackTrace();
            existsTestingFile = false;
        }
        // Only an existing testing file triggers the question; any answer but YES, including
        // closing the alert, aborts before any file is touched.
        if (existsTestingFile) {
            Alert alert = new Alert(AlertType.WARNING);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            StringBuilder alertBuilder = new StringBuilder();
            alertBuilder.append("There has been testing data.");
            alertBuilder.append(System.lineSeparator());
            alertBuilder.append("Do you replace this testing data with new one ?");
            alert.setHeaderText(alertBuilder.toString());
            alert.getButtonTypes().clear();
            alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
            Optional<ButtonType> optButtonType = alert.showAndWait();
            ButtonType buttonType = null;
            if (optButtonType != null && optButtonType.isPresent()) {
                buttonType = optButtonType.get();
            }
            if (!ButtonType.YES.equals(buttonType)) {
                return;
            }
        }

        // Unboxed into an effectively final local so the lambda can capture it.
        double rateValue = rateToSplit;
        // Reading and writing run off the JavaFX thread; the thread is not joined, so this method
        // returns before the split finishes.
        Thread thread = new Thread(() -> {
            this.splitTrainFile(trainingFile, testingFile, rateValue);
        });
        thread.start();
    }

    /**
     * Runs on the background thread. It stops with an error alert when reading fails or finds no
     * geometries, when either part would be empty, or when a write fails.
     */
    private void splitTrainFile(File trainingFile, File testingFile, double rateToSplit) {
        List<GeometryText> geometryTexts = null;
        try {
            geometryTexts = this.readTrainFile(trainingFile);
        } catch (IOException e) {
            e.printStackTrace();
            geometryTexts = null;
        }
        if (geometryTexts == null || geometryTexts.isEmpty()) {
            Platform.runLater(() -> {
                Alert alert = new Alert(AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("Cannot read the file of training data.");
                alert.show();
            });
            return;
        }

        int numTrainGeoms = geometryTexts.size();

        // The cast truncates toward zero: 25 geometries at rate 0.9 give 22.5, so 22 training and
        // 3 testing; 5 geometries at rate 0.1 give 0 training, and the split is refused.
        int newNumTrainGeoms = (int) (rateToSplit * numTrainGeoms);
        int numTestGeoms = numTrainGeoms - newNumTrainGeoms;
        if (newNumTrainGeoms < 1 || numTestGeoms < 1) {
            Platform.runLater(() -> {
                Alert alert = new Alert(AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("Number of geometries in training data is too less.");
                alert.show();
            });
            return;
        }

        // Shuffles in place so the two parts are a random partition rather than the first and last
        // blocks of the file.
        Collections.shuffle(geometryTexts);

        // The training file is overwritten before the testing file is written, so a failure in the
        // second write leaves the training file already reduced to its share.
        boolean writtenTrain = false;
        try {
            writtenTrain = this.writeTrainOrTestFile(trainingFile, geometryTexts, 0, newNumTrainGeoms);
        } catch (IOException e) {
            e.printStackTrace();
            writtenTrain = false;
        }
        if (!writtenTrain) {
            Platform.runLater(() -> {
                Alert alert = new Alert(AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("Cannot write the file of training data.");
                alert.show();
            });
            return;
        }

        boolean writtenTest = false;
        try {
            // Indices newNumTrainGeoms to numTrainGeoms, e.g. 22 to 25, are the remaining 3
            // geometries, so the two ranges cover the list without overlap.
            writtenTest = this.writeTrainOrTestFile(testingFile, geometryTexts, newNumTrainGeoms, numTrainGeoms);
        } catch (IOException e) {
            e.printStackTrace();
            writtenTest = false;
        }
        if (!writtenTest) {
            Platform.runLater(() -> {
                Alert alert = new Alert(AlertType.ERROR);
                NLFXMain.initializeStyleSheets(alert);
                NLFXMain.initializeDialogOwner(alert);
                alert.setHeaderText("Cannot write the file of testing data.");
                alert.show();
            });
            return;
        }

        // final one message: message dialog
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            NLFXMain.initializeStyleSheets(alert);
            NLFXMain.initializeDialogOwner(alert);
            alert.setHeaderText("Training data have been splitted.");
            StringBuilder messageBuilder = new StringBuilder();
            messageBuilder.append("#Geometries of new training data: ").append(newNumTrainGeoms);
            messageBuilder.append(System.lineSeparator());
            messageBuilder.append("#Geometries of new testing data:  ").append(numTestGeoms);
            alert.setContentText(messageBuilder.toString());
            alert.show();
        });
    }

    /**
     * Reads consecutive geometry blocks until end of file or the first blank line, which ends
     * reading even if more text follows. The first whitespace-separated token of a block's first
     * line is the atom count. A non-numeric token raises an exception that is wrapped in
     * IOException, as is a block cut short by end of file. Returns null only for a null file.
     */
    private List<GeometryText> readTrainFile(File file) throws IOException {
        if (file == null) {
            return null;
        }

        List<GeometryText> list = new ArrayList<GeometryText>();

        LivingReader reader = null;
        try {
            reader = new LivingReader(file);
            String line = null;
            while ((line = reader.readLine()) != null) {
                String trimmedLine = line.trim();
                if (trimmedLine.isEmpty()) {
                    break;
                }
                String[] subLine = trimmedLine.split("\\s+");
                int numAtoms = Integer.parseInt(subLine[0]);

                // a geometry block: the atom-count line, three more lines and one line per atom
                int numLines = 4 + numAtoms;
                // With an atom count of 2 the block holds 6 lines: the count line plus 5 read by
                // the loop below.
                GeometryText geometryText = new GeometryText(numLines);
                // Stores the untrimmed line so the output keeps the original formatting.
                geometryText.lines[0] = line;

                for (int iLine = 1; iLine < numLines; iLine++) {
                    line = reader.readLine();
                    if (line == null) {
                        throw new IOException("not enough lines in the file: " + file.getAbsolutePath());
                    }
                    geometryText.lines[iLine] = line;
                }

                list.add(geometryText);
            }
        } catch (IOException e1) {
            throw e1;
        } catch (Exception e2) {
            throw new IOException(e2);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e3) {
                    throw e3;
                }
            }
        }

        return list;
    }

    /**
     * Overwrites the file with the geometries from istartGeom inclusive to iendGeom exclusive.
     * Returns false without touching the file when the file is null, the list empty, or the range
     * out of bounds or empty; for a list of 25, 0 to 22 and 22 to 25 pass but 25 to 25 fails. Null
     * blocks and null lines are skipped. Only opening the file can throw IOException here, since
     * PrintWriter does not throw on later write failures.
     */
    private boolean writeTrainOrTestFile(File file, List<GeometryText> geometryTexts, int istartGeom, int iendGeom) throws IOException {
        if (file == null) {
            return false;
        }

        if (geometryTexts == null || geometryTexts.isEmpty()) {
            return false;
        }

        if (istartGeom < 0 || geometryTexts.size() <= istartGeom) {
            return false;
        }

        if (iendGeom < 1 || geometryTexts.size() < iendGeom) {
            return false;
        }

        if (iendGeom - istartGeom < 1) {
            return false;
        }

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            for (int iGeom = istartGeom; iGeom < iendGeom; iGeom++) {
                GeometryText geometryText = geometryTexts.get(iGeom);
                if (geometryText != null && geometryText.numLines >= 1) {
                    for (int iLine = 0; iLine < geometryText.numLines; iLine++) {
                        String line = geometryText.lines[iLine];
                        if (line != null) {
                            writer.println(line);
                        }
                    }
                }
            }
        } catch (IOException e1) {
            throw e1;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }

        return true;
    }

    /**
     * One geometry block kept as raw lines; numLines is set to the length of lines.
     */
    private static class GeometryText {

        public int numLines;
        public String[] lines;

        public GeometryText(int numLines) {
            this.numLines = numLines;
            this.lines = new String[numLines];
        }
    }
}
