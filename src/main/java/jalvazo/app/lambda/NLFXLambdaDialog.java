/*
 * Edits the Lambda job settings: the queue list, the post-job command and the download command.
 * Queues are shown joined by ", " and handed back to Lambda as the raw field text. Both commands
 * go through checkProgram before anything is saved, and setProperties then writes all three
 * fields.
 */
package jalvazo.app.lambda;

import jalvazo.app.NLFXMainController;
import jalvazo.app.setting.NLFXSettingDialog;
import jalvazo.com.lambda.Lambda;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

public class NLFXLambdaDialog extends NLFXSettingDialog {

	@FXML
	private TextField queuesField;

	@FXML
	private TextField postJobField;

	@FXML
	private TextField downloadField;

	public NLFXLambdaDialog(NLFXMainController mainController) {
		super("Lambda");
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		String[] queues = Lambda.getInstance().getQueues();
		// A null queue array leaves the field empty.
		setText(this.queuesField, queues == null ? null : String.join(", ", queues));
		setText(this.postJobField, Lambda.getInstance().getPostJobCommand());
		setText(this.downloadField, Lambda.getInstance().getDownloadCommand());
	}

	@Override
	protected String checkProperties() {
		String message = checkProgram("Post-job command", this.postJobField);
		// The download command is only checked when the post-job command passes, so at most one
		// message is returned.
		return message != null ? message : checkProgram("Download command", this.downloadField);
	}

	@Override
	protected void setProperties() {
		Lambda.getInstance().setQueues(getText(this.queuesField));
		Lambda.getInstance().setPostJobCommand(getText(this.postJobField));
		Lambda.getInstance().setDownloadCommand(getText(this.downloadField));
	}
}
