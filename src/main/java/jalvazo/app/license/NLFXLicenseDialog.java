/*
 * Shows this host's name, ID and user in a dialog and, on Mail, opens a mail to the official
 * address with that text as the body. The constructor sets the buttons and loads the FXML with
 * this object as controller, so initialize fills the label and text area during that load. A load
 * failure leaves an error label as the content. showAndMail blocks until the dialog closes, then
 * hands the mail to a new thread that uses the desktop mail action, or xdg-open on Linux.
 */
package jalvazo.app.license;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;
import jalvazo.com.license.HostData;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;

// the licence request: this host's data, to be mailed to AdvanceSoft
public class NLFXLicenseDialog extends Dialog<ButtonType> implements Initializable {

	private static final ButtonType BUTTON_TYPE_MAIL = new ButtonType("Mail", ButtonBar.ButtonData.OK_DONE);

	private static final String MAIL_SUBJECT = "Request of license file for Advance/NanoLabo";

	@FXML
	private Label mailLabel;

	@FXML
	private TextArea hostArea;

	public NLFXLicenseDialog() {
		super();

		DialogPane dialogPane = this.getDialogPane();
		NLFXMain.initializeStyleSheets(this);
		NLFXMain.initializeDialogOwner(this);

		this.setTitle("License request");
		this.setHeaderText("Please request a license file.");

		// The defaults are cleared so only Mail and Cancel appear.
		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().addAll(BUTTON_TYPE_MAIL, ButtonType.CANCEL);

		Node node = null;
		try {
			// Loading calls initialize on this object, which fills the fields.
			node = this.createContent();

		} catch (Exception e) {
			node = new Label("ERROR: cannot show NLFXLicenseDialog.");
			e.printStackTrace();
		}

		dialogPane.setContent(node);
	}

	private Node createContent() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXLicenseDialog.fxml"));
		fxmlLoader.setController(this);
		return (Node) fxmlLoader.load();
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		if (this.mailLabel != null) {
			this.mailLabel.setText("Send the following data to " + Environments.getAdvanceSoft().getOfficialMail() + " :");
		}

		if (this.hostArea != null) {
			this.hostArea.setText(getHostText());
		}
	}

	/**
	 * Null values become empty text, so a missing name still gives the line "Host Name : ".
	 */
	private static String getHostText() {
		HostData hostData = HostData.getInstance();
		String ls = System.lineSeparator();
		return new StringBuilder()
				.append("Host Name : ").append(toText(hostData.getName())).append(ls)
				.append("Host ID   : ").append(toText(hostData.getCode())).append(ls)
				.append("User Name : ").append(toText(hostData.getUser())).append(ls).toString();
	}

	private static String toText(String value) {
		return value == null ? "" : value;
	}

	// the mail to AdvanceSoft with the host data as its body
	private static URI getMailURI(String hostText) {
		String mail = Environments.getAdvanceSoft().getOfficialMail();
		// Subject and body are percent-encoded into the mailto query.
		return URI.create("mailto:" + mail + "?subject=" + encode(MAIL_SUBJECT) + "&body=" + encode(hostText));
	}

	private static String encode(String text) {
		// URLEncoder writes a space as '+', but a mailto query takes '+' as a literal plus, so it
		// becomes %20: "Host Name" turns into "Host%20Name".
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	public void showAndMail() {
		Optional<ButtonType> optButtonType = this.showAndWait();
		// Cancel, or closing the dialog, returns without mailing.
		if (optButtonType == null || !optButtonType.isPresent() || optButtonType.get() != BUTTON_TYPE_MAIL) {
			return;
		}

		// The text area's content is mailed, so edits by the user go along; fresh host data is
		// used only when the area is missing.
		URI uri = getMailURI(this.hostArea == null ? getHostText() : this.hostArea.getText());
		// The mail client is opened off the FX thread so the UI does not wait on it.
		Thread thread = new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
					Desktop.getDesktop().mail(uri);
				} else if (Environments.isLinux()) {
					new ProcessBuilder("xdg-open", uri.toString()).start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		});

		thread.start();
	}
}
