/*
 * A lazily created singleton that, when first made, sends System.out and System.err into two
 * in-memory buffers, so all later console output is kept. The pane is built once from both buffers
 * with the first non-null controller, and the dialog is built once around that pane. Until a
 * controller is given, both getters return null.
 */
package jalvazo.app.debug;

import jalvazo.app.NLFXMainController;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

// holds stdout/stderr from the start (in memory) until the debug pane or dialog shows them.
public final class NLFXDebugFactory {

	private static NLFXDebugFactory instance = null;

	public static synchronized NLFXDebugFactory getInstance() {
		if (instance == null) {
			instance = new NLFXDebugFactory();
		}

		return instance;
	}

	private ByteArrayOutputStream outStream;

	private ByteArrayOutputStream errStream;

	private NLFXDebugPane pane;

	private NLFXDebugDialog dialog;

	private NLFXDebugFactory() {
		this.outStream = new ByteArrayOutputStream();
		this.errStream = new ByteArrayOutputStream();
		this.pane = null;
		this.dialog = null;

		// From here on, console output goes to the buffers only.
		System.setOut(new PrintStream(this.outStream, true));
		System.setErr(new PrintStream(this.errStream, true));
	}

	public synchronized NLFXDebugPane getPane(NLFXMainController controller) {
		if (this.pane == null && controller != null) {
			this.pane = new NLFXDebugPane(controller, this.outStream, this.errStream);
		}

		return this.pane;
	}

	public synchronized NLFXDebugDialog getDialog(NLFXMainController controller) {
		if (this.dialog == null) {
			NLFXDebugPane pane = this.getPane(controller);
			if (pane != null) {
				this.dialog = new NLFXDebugDialog(pane);
			}
		}

		return this.dialog;
	}
}
