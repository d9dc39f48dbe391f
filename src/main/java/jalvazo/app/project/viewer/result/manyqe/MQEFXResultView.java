/*
 * A side panel for a ManyQE project with four parts. A checkbox switches downloading of results
 * for the parent project, and a label gives the reason when downloads are off. Below them are a
 * list of total energies per geometry and the optional file list. The energies are rebuilt from
 * the project on creation, on any change to the file list items, and whenever the running manager
 * reports a node change. That last refresh is posted to the FX thread.
 */
package jalvazo.app.project.viewer.result.manyqe;

import jalvazo.app.project.viewer.result.manyqe.download.Endownloadabled;
import jalvazo.project.Project;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.RunningManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

// the results of a ManyQE project: whether they are downloaded from the server, the energy of each geometry,
// and the files (the energies follow each reload of the files, e.g. after a download, and the end of a run)
public class MQEFXResultView extends VBox {

	private MQEProject project;

	private CheckBox downloadCheck;

	private Label offLabel;

	private ListView<String> energyList;

	/**
	 * fileList may be null, in which case only construction and the run callback refresh the
	 * energies.
	 */
	public MQEFXResultView(MQEProject project, ListView<File> fileList) {
		super(6.0);

		if (project == null) {
			throw new IllegalArgumentException("project is null.");
		}

		this.project = project;
		this.setPadding(new Insets(6.0));
		this.setPrefWidth(320.0);

		Project parent = project.getParent();
		this.downloadCheck = new CheckBox("Download the results");
		this.downloadCheck.setId("downloadCheck");
		// The box starts from the parent's current setting. Toggling it writes the new value back
		// and refreshes the label.
		this.downloadCheck.setSelected(Endownloadabled.isDownloadable(parent));
		this.offLabel = new Label();
		this.offLabel.setWrapText(true);
		this.downloadCheck.selectedProperty().addListener((o, oldValue, newValue) -> {
			Endownloadabled.changeDownloadable(parent, newValue);
			this.updateOffLabel();
		});
		this.updateOffLabel();

		this.energyList = new ListView<>();
		this.energyList.setId("energyList");
		VBox.setVgrow(this.energyList, Priority.ALWAYS);
		this.getChildren().addAll(this.downloadCheck, this.offLabel, new Label("Total energies (Ry)"), this.energyList);

		if (fileList != null) {
			VBox.setVgrow(fileList, Priority.ALWAYS);
			this.getChildren().add(fileList);
			// Any change to the file items triggers a full rebuild of the energy lines.
			fileList.getItems().addListener((ListChangeListener<File>) change -> this.reloadEnergies());
		}
		this.reloadEnergies();

		// The weak reference keeps the registered callback from holding the view alive. Once the
		// view is collected, the callback does nothing.
		WeakReference<MQEFXResultView> view = new WeakReference<>(this);
		RunningManager.getInstance().addOnNodesChanged(() -> Platform.runLater(() -> Optional.ofNullable(view.get()).ifPresent(MQEFXResultView::reloadEnergies)));
	}

	private void updateOffLabel() {
		String message = Endownloadabled.getOffMessage(this.project.getParent());
		// The label shows only while the box is unchecked and a message exists, and
		// setManaged(false) also frees its layout space.
		boolean visible = !this.downloadCheck.isSelected() && message != null;
		this.offLabel.setText(visible ? message : null);
		this.offLabel.setVisible(visible);
		this.offLabel.setManaged(visible);
	}

	public void reloadEnergies() {
		List<String> lines = new ArrayList<>();
		int num = this.project.numGeometries();
		for (int i = 0; i < num; i++) {
			Double energy = this.project.getEnergy(i);
			// Each line is the geometry name plus the energy to eight decimals in the ROOT locale,
			// so the decimal mark is '.', as in -123.45678901. A missing energy shows "-".
			lines.add(MQEProject.getName(i) + "  " + (energy == null ? "-" : String.format(Locale.ROOT, "%.8f", energy)));
		}
		// setAll replaces every line in one list change.
		this.energyList.getItems().setAll(lines);
	}
}
