/*
 * Dialog for editing the LAMMPS input and data files that the project keeps in its directory under
 * temporary names. The FXML content is loaded with this object as its controller, initialize fills
 * both text areas from disk, and the result converter writes them back when OK is pressed. The
 * result is true only when both files were written, false when either write fails, and null for
 * Close. Line endings are rewritten to LF when the target is a Linux server.
 */
package jalvazo.app.project.viewer.lammps;

import jalvazo.app.NLFXMain;
import jalvazo.com.io.LivingReader;
import jalvazo.project.lammps.LMProject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;

public final class LMFXInputEditor extends Dialog<Boolean> implements Initializable {

    private LMProject project;

    /**
     * When true, writeFile converts CRLF and lone CR line endings to LF before saving.
     */
    private boolean linuxServer;

    @FXML
    private BorderPane basePane;

    @FXML
    private TextArea inputArea;

    @FXML
    private TextArea dataArea;

    protected LMFXInputEditor(LMProject project, boolean linuxServer) {
        super();

        // Every file path is derived from the project, so a null project is rejected at once.
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }
        this.project = project;
        this.linuxServer = linuxServer;

        DialogPane dialogPane = this.getDialogPane();
        NLFXMain.initializeStyleSheets(dialogPane);
        NLFXMain.initializeDialogOwner(this);

        this.setResizable(true);
        this.setTitle("Input Files of LAMMPS");
        dialogPane.setHeaderText("Edit input files of LAMMPS, if you need.");

        // The default buttons are cleared so that exactly OK and Close are offered.
        dialogPane.getButtonTypes().clear();
        dialogPane.getButtonTypes().addAll(ButtonType.OK);
        dialogPane.getButtonTypes().addAll(ButtonType.CLOSE);

        Node node = null;
        // A failure while loading the FXML is logged and replaced by an error label, so the dialog
        // still opens.
        try {
            node = this.createContent();

        } catch (Exception e) {
            node = new Label("ERROR: cannot show LMFXInputEditor.");
            e.printStackTrace();
        }

        dialogPane.setContent(node);

        // OK writes the input file first and stops at the first failure, so a failed input write
        // leaves the data file untouched; any other button yields null, which showAndWait reports
        // as an empty Optional.
        this.setResultConverter((ButtonType buttonType) -> {
            if (buttonType == ButtonType.OK) {
                if (!this.writeInpFile()) {
                    return false;
                }

                if (!this.writeDatFile()) {
                    return false;
                }

                return true;

            } else {
                return null;
            }
        });
    }

    private Node createContent() throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("LMFXInputEditor.fxml"));
        // With this object as controller, FXMLLoader injects basePane, inputArea and dataArea and
        // calls initialize during load.
        fxmlLoader.setController(this);
        return fxmlLoader.load();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.setupBasePane();
        this.setupInputArea();
        this.setupDataArea();

        // Focus is requested later on the FX thread, because the content is not yet in a shown
        // window while load is running.
        Platform.runLater(() -> {
            if (this.inputArea != null) {
                this.inputArea.requestFocus();
            }
        });
    }

    private void setupBasePane() {
        if (this.basePane == null) {
            return;
        }

        this.basePane.setOnKeyPressed((KeyEvent event) -> {
            // Shortcut+W hides the dialog; the event null check guards the handler.
            if (event != null && event.isShortcutDown() && event.getCode() == KeyCode.W) {
                this.hide();
            }
        });
    }

    private void setupInputArea() {
        if (this.inputArea == null) {
            return;
        }
        this.inputArea.setWrapText(false);

        File file = this.getInpFile();
        if (file != null) {
            String content = this.readFile(file);
            // A missing or unreadable file shows as an empty area.
            this.inputArea.setText(content == null ? "" : content);
        }
    }

    private void setupDataArea() {
        if (this.dataArea == null) {
            return;
        }
        this.dataArea.setWrapText(false);

        File file = this.getDatFile();
        if (file != null) {
            String content = this.readFile(file);
            this.dataArea.setText(content == null ? "" : content);
        }
    }

    private boolean writeInpFile() {
        if (this.inputArea == null) {
            return false;
        }

        String content = this.inputArea.getText();
        // An empty area counts as a failure, so OK with a blank input area returns false and
        // neither file is written.
        if (content == null || content.isEmpty()) {
            return false;
        }

        File file = this.getInpFile();
        if (file == null) {
            return false;
        }

        return this.writeFile(file, content);
    }

    private boolean writeDatFile() {
        if (this.dataArea == null) {
            return false;
        }

        String content = this.dataArea.getText();
        if (content == null || content.isEmpty()) {
            return false;
        }

        File file = this.getDatFile();
        if (file == null) {
            return false;
        }

        return this.writeFile(file, content);
    }

    private File getInpFile() {
        File directory = this.project.getDirectory();
        String name = this.project.getTemporaryInpFileName();

        // Returns null when the project has no directory or no temporary name; readers and writers
        // then treat the file as absent.
        if (directory == null || name == null || name.isEmpty()) {
            return null;
        }

        return new File(directory, name);
    }

    private File getDatFile() {
        File directory = this.project.getDirectory();
        String name = this.project.getTemporaryDatFileName();

        if (directory == null || name == null || name.isEmpty()) {
            return null;
        }

        return new File(directory, name);
    }

    private String readFile(File file) {
        if (file == null) {
            return null;
        }

        try {
            // Missing paths and paths that are not regular files return null; the catch also
            // covers exceptions thrown by the check itself.
            if (!file.isFile()) {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder strBuilder = new StringBuilder();

        LivingReader reader = null;
        try {
            reader = new LivingReader(file);

            String line = null;
            // Each line is re-terminated with the platform separator, so the original endings are
            // replaced and the last line also gets one.
            while ((line = reader.readLine()) != null) {
                strBuilder.append(line);
                strBuilder.append(System.lineSeparator());
            }

        } catch (IOException e) {
            e.printStackTrace();
            return null;

        } finally {

            try {
                if (reader != null) {
                    reader.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return strBuilder.toString();
    }

    private boolean writeFile(File file, String content) {
        if (file == null) {
            return false;
        }

        // CRLF is replaced first so that it becomes a single LF; the second pass turns any
        // remaining lone CR into LF. Example: "a\r\nb\rc" becomes "a\nb\nc".
        if (this.linuxServer && content != null && !content.isEmpty()) {
            content = content.replace("\r\n", "\n");
            content = content.replace("\r", "\n");
        }

        PrintWriter writer = null;

        try {
            // FileWriter truncates an existing file and writes in the platform default charset.
            writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));

            if (content != null) {
                writer.print(content);
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } finally {

            if (writer != null) {
                writer.close();
            }
        }

        // PrintWriter swallows IOExceptions raised by print and close, so checkError is how a
        // write failure reaches the caller.
        return !writer.checkError();
    }
}
