/*
 * LivingReader reads a file that is still being written. When no full line is available, readLine
 * returns null, and a later call picks up the text appended since then.
 */
package jalvazo.com.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LivingReaderTest {

    @TempDir
    Path temp;

    @Test
    void readsGrowingFile() throws Exception {
        File file = this.temp.resolve("log").toFile();
        // The first line ends in CRLF, so "1" comes back without the '\r'; "2" has no line end
        // yet.
        Files.writeString(file.toPath(), "1\r\n2");

        try (LivingReader reader = new LivingReader(file)) {
            assertEquals("1", reader.readLine());
            // the writer finishes line 2 before the reader gets to it: no broken line
            Files.writeString(file.toPath(), "3\n4\n", StandardOpenOption.APPEND);
            // The unread "2" and the appended "3\n" had no newline between them, so they come back
            // as the single line "23".
            assertEquals("23", reader.readLine());
            assertEquals("4", reader.readLine());
            // Here null means only that nothing more is available yet; the next append is read
            // through the same reader.
            assertNull(reader.readLine());

            Files.writeString(file.toPath(), "5\n\nlast", StandardOpenOption.APPEND);
            assertEquals("5", reader.readLine());
            // The blank line between two newlines is returned as "", distinct from null.
            assertEquals("", reader.readLine());
            // "last" is returned although it has no newline, because nothing follows it when it is
            // asked for.
            assertEquals("last", reader.readLine());
            assertNull(reader.readLine());
        }
    }
}
