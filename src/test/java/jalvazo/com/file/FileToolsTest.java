/*
 * Checks how FileTools copies single files and whole trees and how it deletes recursively, each
 * time in a fresh temporary folder that JUnit provides for each test.
 */
package jalvazo.com.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileToolsTest {

    @TempDir
    Path temp;

    /**
     * Creates the parent folders first, so nested test files can be written in one call.
     */
    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void copyIntoFolderOrToPath() throws Exception {
        File src = write(this.temp.resolve("src/a.UPF").toFile(), "A");
        File folder = this.temp.resolve("pseudos").toFile();
        folder.mkdirs();

        // A folder as the target keeps the source name, a file path as the target uses that name,
        // and a missing source returns false.
        assertTrue(FileTools.copyFile(src, folder, false));
        assertEquals("A", Files.readString(new File(folder, "a.UPF").toPath()));
        assertTrue(FileTools.copyFile(src, new File(folder, "b.UPF"), false));
        assertTrue(new File(folder, "b.UPF").isFile());
        assertFalse(FileTools.copyFile(new File(folder, "none"), folder, false));

        write(this.temp.resolve("src/sub/c.txt").toFile(), "C");
        File srcDir = src.getParentFile();
        // With a target path, the contents of src go under model; the two-argument form below
        // copies the src folder itself into the target.
        assertTrue(FileTools.copyAllFiles(srcDir, new File(folder, "model"), false));
        assertEquals("C", Files.readString(new File(folder, "model/sub/c.txt").toPath()));
        assertTrue(FileTools.copyAllFiles(srcDir, folder));
        assertTrue(new File(folder, "src/sub/c.txt").isFile());
    }

    @Test
    void deleteTreeButNotWhatLinksPointTo() throws Exception {
        File outside = write(this.temp.resolve("keep/k.txt").toFile(), "K");
        File dir = this.temp.resolve("dir").toFile();
        write(new File(dir, "sub/x.txt"), "X");
        // A symbolic link inside dir points at keep, so deleting dir must remove the link without
        // following it, and k.txt survives.
        Files.createSymbolicLink(new File(dir, "link").toPath(), outside.getParentFile().toPath());

        assertTrue(FileTools.deleteAllFiles(dir, false));
        assertFalse(dir.exists());
        assertTrue(outside.isFile());
    }
}
