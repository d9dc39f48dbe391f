/*
 * Builds a JavaFX tree of a sub-project's folder and opens a file viewer dialog when a file in it
 * is double-clicked. The constructor checks its arguments and that the project folder exists, sets
 * each cell to show its entry's name, and then calls reload to fill the tree. reload wraps the
 * folder in a TrackedFile that also carries its remote path, gets a Filoide for it from
 * FiloideFactory with the SSH server made for the project, and lets addChildren recurse through
 * it. Subclasses narrow the listing by overriding isShown, which is checked at every level of that
 * recursion.
 */
package jalvazo.app.project.editor.result;

import jalvazo.app.fileview.NLFXFileViewDialog;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButton;
import jalvazo.com.filoide.Filoide;
import jalvazo.com.filoide.FiloideFactory;
import jalvazo.com.ssh.TrackedFile;
import jalvazo.project.SubProject;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;

// the files of a calculation's folder (here, or on its server while offline), beside the result explorer;
// a double-click shows a file
public class NLFXResultFileTree<P extends SubProject> {

    protected P project;

    /**
     * The root item is hidden, so the folder's own entries appear as the top rows.
     */
    private TreeView<Filoide> treeView;

    public NLFXResultFileTree(NLFXProjectController projectController, P project) throws IOException {
        if (projectController == null) {
            throw new IllegalArgumentException("projectController is null.");
        }

        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        File directory = project.getDirectory();
        // The folder must exist locally; otherwise an IOException is thrown and no tree is built.
        if (directory == null || !directory.isDirectory()) {
            throw new IOException("no folder of the project.");
        }

        this.project = project;

        this.treeView = new TreeView<>();
        this.treeView.setPrefWidth(300.0);
        this.treeView.setShowRoot(false);
        this.treeView.setCellFactory(view -> new TreeCell<Filoide>() {
            @Override
            protected void updateItem(Filoide filoide, boolean empty) {
                super.updateItem(filoide, empty);
                // Empty or null cells get null text, so a reused cell does not keep the name it
                // showed before.
                this.setText(empty || filoide == null ? null : filoide.getName());
            }
        });
        this.treeView.setOnMouseClicked(event -> {
            // The item comes from the selection rather than from the clicked cell.
            TreeItem<Filoide> item = this.treeView.getSelectionModel().getSelectedItem();
            Filoide filoide = item == null ? null : item.getValue();
            // Only a primary-button double-click on a file opens the dialog; directories and other
            // clicks do nothing.
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && filoide != null && filoide.isFile()) {
                new NLFXFileViewDialog(filoide.getFile()).show();
            }
        });

        this.reload();
    }

    public Node getNode() {
        return this.treeView;
    }

    // lists the files anew
    public void reload() {
        // The TrackedFile holds both the local folder and its path on the remote side, and the
        // factory gets the project's SSH server with it.
        TrackedFile directory = new TrackedFile(this.project.getDirectory());
        directory.setPathForRemote(this.project.getDirectoryPathForRemote());
        Filoide dirFiloide = FiloideFactory.getInstance().getFiloide(directory, NLFXResultButton.createSSHServer(this.project));

        TreeItem<Filoide> root = new TreeItem<>(dirFiloide);
        this.addChildren(root, dirFiloide);
        // A new root replaces the old items, so reload can be called again; the new items start
        // collapsed.
        this.treeView.setRoot(root);
    }

    private void addChildren(TreeItem<Filoide> item, Filoide dirFiloide) {
        // A null directory or a null listing leaves the item without children.
        Filoide[] filoides = dirFiloide == null ? null : dirFiloide.listFiloides();
        if (filoides == null) {
            return;
        }

        // Entries are sorted by name in String order, which is case-sensitive: "B.txt" comes
        // before "a.txt".
        Arrays.sort(filoides, Comparator.comparing(Filoide::getName));
        for (Filoide filoide : filoides) {
            // A directory that fails isShown is skipped together with everything below it.
            if (filoide == null || !this.isShown(filoide.getName())) {
                continue;
            }

            TreeItem<Filoide> child = new TreeItem<>(filoide);
            // Recursion goes as deep as the folder tree does.
            if (filoide.isDirectory()) {
                this.addChildren(child, filoide);
            }
            item.getChildren().add(child);
        }
    }

    // hidden files (settings of the project) are not listed
    protected boolean isShown(String name) {
        // For example, ".settings" is hidden and "nnp.in" is shown; a null name is hidden.
        return name != null && !name.startsWith(".");
    }
}
