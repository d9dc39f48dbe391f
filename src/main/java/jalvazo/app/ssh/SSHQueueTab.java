/*
 * Edits the queues of one server's data through a combo box of queue names and six text controls.
 * setupTab loads the FXML with this object as controller and then wires the listeners, so any
 * change the user makes is written into the selected queue through the server editor. updateTab
 * and updateQueue copy the data back into the controls while the updating flag is set, so the
 * listeners fired by their own setValue and setText calls write nothing back. updateTab rebuilds
 * the combo first and then calls updateQueue, so the fields always show the queue left selected.
 */
package jalvazo.app.ssh;

import jalvazo.com.ssh.SSHData;
import jalvazo.com.ssh.SSHServerEditor;

import java.io.IOException;
import java.util.function.BiConsumer;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;

// the tab of the queues of a server: job-script head and tail, command templates, MPI processes and GPUs.
public class SSHQueueTab extends SSHTab {

	@FXML
	ComboBox<String> queueCombo;

	@FXML
	private Button addQueueButton;

	@FXML
	private Button removeQueueButton;

	@FXML
	private TextArea headArea;

	@FXML
	private TextArea tailArea;

	@FXML
	private TextField mpiField;

	@FXML
	private TextField nonMpiField;

	@FXML
	private TextField procField;

	@FXML
	private TextField gpuField;

	private boolean updating;

	public SSHQueueTab(NLFXSSHDialog dialog, boolean dummyMode) {
		super(dialog, dummyMode);
		this.updating = false;
	}

	@Override
	protected void setupTab() {
		FXMLLoader loader = new FXMLLoader(this.getClass().getResource("SSHQueueTab.fxml"));
		loader.setController(this);
		try {
			this.dialog.addTab("Queues", loader.load());
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		// A choice made by the user reloads the fields; while updateTab refills the combo the flag
		// mutes this, and updateTab calls updateQueue itself.
		this.queueCombo.valueProperty().addListener(o -> {
			if (!this.updating) {
				this.updateQueue();
			}
		});
		// Adds the name typed in the combo's editor, which may differ from the selected value.
		this.addQueueButton.setOnAction(event -> this.addQueue(this.queueCombo.getEditor().getText()));
		this.removeQueueButton.setOnAction(event -> this.removeQueue(this.queueCombo.getValue()));

		this.bind(this.headArea, SSHData.Queue::setHead);
		this.bind(this.tailArea, SSHData.Queue::setTail);
		this.bind(this.mpiField, SSHData.Queue::setMpiTemplate);
		this.bind(this.nonMpiField, SSHData.Queue::setNonMpiTemplate);
		// Text that is not an integer stores 1, e.g. "abc" saves 1 while the field still shows
		// "abc" in error style.
		this.bind(this.procField, (queue, text) -> queue.setNumProcs(SSHServerTab.toInt(text, 1)));
		this.bind(this.gpuField, SSHData.Queue::setGpus);
	}

	private void bind(TextInputControl control, BiConsumer<SSHData.Queue, String> setter) {
		control.textProperty().addListener((o, oldValue, newValue) -> {
			SSHServerEditor editor = this.getSSHServerEditor();
			String name = this.queueCombo.getValue();
			// Nothing is written during a refresh, without an editor, or with no queue selected.
			if (this.updating || editor == null || name == null) {
				return;
			}

			// The queue is looked up again inside the edit and skipped if it is gone; a null text
			// is stored as "".
			editor.edit(data -> {
				SSHData.Queue queue = data.getQueue(name);
				if (queue != null) {
					setter.accept(queue, newValue == null ? "" : newValue);
				}
			});
			this.updateStatusOfTab();
		});
	}

	void addQueue(String name) {
		SSHServerEditor editor = this.getSSHServerEditor();
		SSHData data = this.getSSHData();
		// The name is trimmed, so " q1 " adds "q1"; blank names and names already used are
		// ignored.
		name = name == null ? null : name.trim();
		if (editor == null || data == null || name == null || name.isEmpty() || data.getQueue(name) != null) {
			return;
		}

		String queueName = name;
		editor.edit(data2 -> {
			SSHData.Queue queue = new SSHData.Queue();
			queue.setName(queueName);
			data2.getQueues().add(queue);
		});
		this.updateTab();
		// Set after updateTab, with the flag cleared, so the value listener loads the new queue's
		// fields.
		this.queueCombo.setValue(queueName);
	}

	void removeQueue(String name) {
		SSHServerEditor editor = this.getSSHServerEditor();
		SSHData data = this.getSSHData();
		if (editor == null || data == null || data.getQueue(name) == null) {
			return;
		}

		editor.edit(data2 -> data2.getQueues().remove(data2.getQueue(name)));
		// The removed name is no longer found, so updateTab selects the first remaining queue, or
		// none.
		this.updateTab();
	}

	@Override
	protected void updateTab() {
		SSHData data = this.getSSHData();
		if (data == null) {
			return;
		}

		this.updating = true;
		// Kept before clearing, since clearing the items can reset the value.
		String name = this.queueCombo.getValue();
		this.queueCombo.getItems().clear();
		for (SSHData.Queue queue : data.getQueues()) {
			this.queueCombo.getItems().add(queue.getName());
		}
		// Keeps the old selection if it still exists, else the first item; e.g. items [a, b] after
		// b was removed while selected gives a.
		this.queueCombo.setValue(data.getQueue(name) != null ? name
				: (this.queueCombo.getItems().isEmpty() ? null : this.queueCombo.getItems().get(0)));
		this.updating = false;
		// Called directly because the value listener was muted above.
		this.updateQueue();
	}

	private void updateQueue() {
		SSHData data = this.getSSHData();
		SSHData.Queue queue = data == null ? null : data.getQueue(this.queueCombo.getValue());

		// Without the flag, each setText would trigger the bound listener and write the shown text
		// back into the queue.
		this.updating = true;
		this.headArea.setText(queue == null ? "" : queue.getHead());
		this.tailArea.setText(queue == null ? "" : queue.getTail());
		this.mpiField.setText(queue == null ? "" : queue.getMpiTemplate());
		this.nonMpiField.setText(queue == null ? "" : queue.getNonMpiTemplate());
		this.procField.setText(queue == null ? "" : String.valueOf(queue.getNumProcs()));
		this.gpuField.setText(queue == null ? "" : queue.getGpus());
		this.updating = false;
		this.updateStatusOfTab();
	}

	// marks templates without a command, and a number of processes that is not a number.
	@Override
	protected void updateStatusOfTabKernel() {
		// An empty template lacks "${COMMAND}" too and is warned.
		this.mpiField.setStyle(this.mpiField.getText().contains("${COMMAND}") ? null : WARNING_STYLE);
		this.nonMpiField.setStyle(this.nonMpiField.getText().contains("${COMMAND}") ? null : WARNING_STYLE);
		// The -1 fallback makes non-integers, as well as zero or negative counts, show as errors.
		this.procField.setStyle(SSHServerTab.toInt(this.procField.getText(), -1) > 0 ? null : ERROR_STYLE);
	}
}
