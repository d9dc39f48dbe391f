package jalvazo.com.io;

import jalvazo.com.filoide.Filoide;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

// reads lines of a file that a running program may still be writing: a last line without its line break is
// waited for a moment before it is given as it is; after the end of the file, lines written later are read too.
public class LivingReader implements Closeable {

    private static final long WAIT_TIME = 50L;

    private static final int NUM_WAITS = 2;

    private InputStream stream;

    private ByteArrayOutputStream line;

    private boolean lastCR;

    public LivingReader(Filoide filoide) throws FileNotFoundException {
        this(filoide == null ? null : filoide.getFile());
    }

    public LivingReader(File file) throws FileNotFoundException {
        if (file == null) {
            throw new FileNotFoundException("file is null.");
        }

        this.stream = new BufferedInputStream(new FileInputStream(file));
        this.line = new ByteArrayOutputStream();
        this.lastCR = false;
    }

    // the next line without its line break (\n, \r\n or \r), or null at the end of the file.
    public String readLine() throws IOException {
        int numWaits = 0;

        while (true) {
            int c = this.stream.read();

            if (c < 0) {
                if (this.line.size() < 1) {
                    return null;
                }
                if (numWaits < NUM_WAITS) {
                    numWaits++;
                    waitWriter();
                    continue;
                }
                return this.takeLine();
            }

            if (this.lastCR) {
                this.lastCR = false;
                if (c == '\n') {
                    continue;
                }
            }

            if (c == '\n') {
                return this.takeLine();
            }
            if (c == '\r') {
                this.lastCR = true;
                return this.takeLine();
            }
            this.line.write(c);
        }
    }

    private String takeLine() {
        String text = this.line.toString(Charset.defaultCharset());
        this.line.reset();
        return text;
    }

    private static void waitWriter() throws IOException {
        try {
            Thread.sleep(WAIT_TIME);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        this.stream.close();
    }
}
