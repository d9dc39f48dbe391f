/*
 * Bytes written are kept in a pending buffer and handed to the text area on flush, as one
 * appendText queued on the JavaFX thread, so writers on other threads never touch the control
 * themselves. The print stream made here flushes automatically, so each println reaches the area.
 * After close, writes and flushes are dropped.
 */
package jalvazo.app.debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

// an output stream shown in a text area, which first shows what the buffer holds (output written before).
public class DebugOutputStream extends OutputStream {

	private TextArea textArea;

	private ByteArrayOutputStream pending;

	private PrintStream printStream;

	private boolean closed;

	public DebugOutputStream(TextArea textArea, ByteArrayOutputStream buffer) {
		super();

		if (textArea == null) {
			throw new IllegalArgumentException("textArea is null.");
		}
		if (buffer == null) {
			throw new IllegalArgumentException("buffer is null.");
		}

		this.textArea = textArea;
		this.pending = new ByteArrayOutputStream();
		this.printStream = new PrintStream(this, true);
		this.closed = false;

		// The buffer is copied once, so output written into it after this point does not show
		// here.
		this.pending.writeBytes(buffer.toByteArray());
		this.flush();
	}

	public PrintStream getPrintStream() {
		return this.printStream;
	}

	@Override
	public synchronized void write(int b) {
		if (!this.closed) {
			this.pending.write(b);
		}
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		if (!this.closed) {
			this.pending.write(b, off, len);
		}
	}

	@Override
	public synchronized void flush() {
		if (this.closed || this.pending.size() < 1) {
			return;
		}

		String text = this.pending.toString();
		// Reset before queueing, so the same bytes are never appended twice.
		this.pending.reset();

		Platform.runLater(() -> this.textArea.appendText(text));
	}

	@Override
	public synchronized void close() throws IOException {
		this.flush();
		this.closed = true;
	}
}
