package jalvazo.app.about;

import jalvazo.app.NLFXMain;
import jalvazo.com.env.Environments;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;

public class NLFXAboutDialog extends Dialog<ButtonType> implements Initializable {

	/**
	 * FXMLLoader injects these fields during createContent. Each setup method returns early when
	 * its node is null, so FXML that lacks a given fx:id just skips that step.
	 */
	@FXML
	private ImageView imageView;

	@FXML
	private Text nanolaboText;

	@FXML
	private Label copyrightLabel;

	@FXML
	private TextArea textArea;

	public NLFXAboutDialog() {
		super();

		DialogPane dialogPane = this.getDialogPane();
		// The dialog pane is a Parent, so the Parent overload applies here: only the default
		// sheets are added, not the alert-specific dialog sheets.
		NLFXMain.initializeStyleSheets(dialogPane);
		// This runs in the constructor, so a dialog built before start has set the main stage gets
		// no owner.
		NLFXMain.initializeDialogOwner(this);

		this.setResizable(false);

		this.setTitle("About Advance/NanoLabo 2.9.1");

		// Clearing first makes Close the only button, whatever the pane held before.
		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().add(ButtonType.CLOSE);

		Node node = null;
		// Any load failure is caught, not only IOException, so the dialog still opens and shows
		// the error label.
		try {
			node = this.createContent();

		} catch (Exception e) {
			node = new Label("ERROR: cannot show NLFXAboutDialog.");
			e.printStackTrace();
		}

		dialogPane.setContent(node);

		// Every button, Close included, maps to null, so showAndWait yields an empty Optional.
		this.setResultConverter(buttonType -> null);
	}

	private Node createContent() throws IOException {
		FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getResource("NLFXAboutDialog.fxml"));
		fxmlLoader.setController(this);
		return fxmlLoader.load();
	}

	@Override
	public void initialize(final URL location, final ResourceBundle resources) {
		this.setupImageView();
		this.setupNanolaboText();
		this.setupCopyrightLabel();
		this.setupTextArea();
	}

	private void setupImageView() {
		if (this.imageView == null) {
			return;
		}

		this.imageView
				.setStyle("-fx-effect: dropshadow(gaussian, derive(black, 80.0%), 4.0, 0.3, 0.0em, 0.0em)");

		// The icon is looked up relative to NLFXMain's package. A missing resource, or an Image
		// that fails to construct, leaves the view empty; the failure only prints a trace and
		// nothing is shown to the user.
		final URL url = NLFXMain.class.getResource("resource/image/icon_128.png");
		final String imageName = url == null ? null : url.toExternalForm();
		if (imageName == null || imageName.isEmpty()) {
			return;
		}

		Image image = null;
		try {
			image = new Image(imageName);

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (image != null) {
			// The fit size is set to the image's own size, so it shows unscaled; a 128 by 128
			// image gets a 128 by 128 fit.
			imageView.setFitWidth(image.getWidth());
			imageView.setFitHeight(image.getHeight());
			imageView.setImage(image);
		}
	}

	private void setupNanolaboText() {
		if (this.nanolaboText == null) {
			return;
		}

		final String text0 = this.nanolaboText.getText();
		// A null text becomes empty, so the result is then a space followed by the version.
		final String text1 = text0 == null ? "" : text0;

		this.nanolaboText.setText(new StringBuilder(text1).append(" ")
				.append("2.9.1").toString());
	}

	private void setupCopyrightLabel() {
		if (this.copyrightLabel == null) {
			return;
		}

		final String text0 = this.copyrightLabel.getText();
		if (text0 == null || text0.isEmpty()) {
			return;
		}

		// replaceAll treats the piece as a regular expression. This piece has no special
		// characters, so every literal occurrence is replaced, including one inside a longer word
		// such as email.
		final String piece0 = "mail";
		if (text0.indexOf(piece0) < 0) {
			return;
		}

		final String text1 = text0.replaceAll(piece0, Environments.getAdvanceSoft().getOfficialMail());

		this.copyrightLabel.setText(text1);
	}

	private void setupTextArea() {
		if (this.textArea == null) {
			return;
		}

		// Each line ends with the platform separator, and each blank line comes from appending a
		// bare separator.
		final String ls = System.lineSeparator();

		final String NanoLabo = "Advance/NanoLabo";

		String text = "";

		// Each step builds a new string from the previous one; the result equals a single
		// StringBuilder appending all the lines in order.
		text = new StringBuilder(text).append(NanoLabo)
				.append(" is an integrated material simulation system.").append(ls).toString();
		text = new StringBuilder(text).append(ls).toString();

		text = new StringBuilder(text).append(
				"This system is developed as a JavaFX application, and requires JRE17")
				.append(ls).toString();
		text = new StringBuilder(text).append("or later version of runtime environment.")
				.append(ls).toString();
		text = new StringBuilder(text).append(ls).toString();

		text = new StringBuilder(text).append("The following external libraries are used:")
				.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - JALVAZO    (Apache License 2.0,     https://github.com/JALVAZO-team/jalvazo)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - exp4j    (Apache License 2.0,     http://www.objecthunter.net/exp4j/)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - Gson     (Apache License 2.0,     https://github.com/google/gson)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - JCodec   (FreeBSD License,        http://jcodec.org)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - Log4j    (Apache License 2.0,     https://logging.apache.org/log4j)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - JDOM     (JDOM License,           http://www.jdom.org/)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - JSch     (BSD-style license,      http://www.jcraft.com/jsch/)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - Spglib   (BSD-3-Clause license,   https://atztogo.github.io/spglib/)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - JSME     (BSD license,            http://peter-ertl.com/jsme/)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - NSMenuFX (BSD-3-Clause license,   https://github.com/codecentric/NSMenuFX/)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - curl     (modified MIT/X license, https://curl.haxx.se)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - RDKit    (BSD-3-Clause license,   https://github.com/rdkit/rdkit)")
						.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - JNA      (Apache License 2.0,     https://github.com/java-native-access/jna)")
				.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - JFA      (Apache License 2.0,     https://github.com/0x4a616e/jfa)")
				.append(ls).toString();
		text = new StringBuilder(text).append(
				"  - ACE      (BSD-3-Clause license,   https://github.com/ajaxorg/ace-builds/)")
						.append(ls).toString();

		text = new StringBuilder(text).append(
				"  - JxBrowser(https://teamdev.com/jxbrowser/), which includes some libraries of")
				.append(ls).toString();
		text = new StringBuilder(text).append(
				"    Blink, FFmpeg, libsecret, and Wayland Protocols KDE components, supplied under LGPL.")
				.append(ls).toString();

		text = new StringBuilder(text).append(ls).toString();

		text = new StringBuilder(text).append(
				"All of SVG icons are from FLATICON <http://www.flaticon.com>.")
				.append(ls).toString();

		// The whole text is set once, after every line has been built.
		this.textArea.setText(text);
	}

}
