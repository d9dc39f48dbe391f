/*
 * Copies and deletes file trees with java.nio, reporting true or false instead of throwing;
 * printError decides whether a failure's stack trace is printed. A copy into an existing folder
 * lands inside it under the source's name; otherwise the destination path becomes the copy. Copies
 * follow links to folders and replace existing files. Deletion walks folders without following
 * links and removes children before their parent.
 */
package jalvazo.com.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;

// copying and deleting files and folders; a destination that is an existing folder receives the source inside it.
public final class FileTools {

    private FileTools() {
    }

    // printError: print the stack trace of a failure.
    public static boolean copyFile(File srcFile, File dstFile, boolean printError) {
        // Rejects folders and missing files, so only a regular file goes on to the general copy.
        return srcFile != null && srcFile.isFile() && copyAllFiles(srcFile, dstFile, printError);
    }

    public static boolean copyAllFiles(File srcFile, File dstFile) {
        return copyAllFiles(srcFile, dstFile, true);
    }

    public static boolean copyAllFiles(File srcFile, File dstFile, boolean printError) {
        // A missing source or a null argument gives false with nothing printed.
        if (srcFile == null || dstFile == null || !srcFile.exists()) {
            return false;
        }
        try {
            copyTree(srcFile, toDestination(srcFile, dstFile));
            return true;
        } catch (IOException e) {
            if (printError) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public static boolean deleteAllFiles(File file) {
        return deleteAllFiles(file, true);
    }

    // a symbolic link is deleted itself, never what it points to.
    public static boolean deleteAllFiles(File file, boolean printError) {
        if (file == null) {
            return false;
        }
        try {
            // A path that no longer exists counts as success, since deleteIfExists ignores it.
            deleteTree(file);
            return true;
        } catch (IOException e) {
            if (printError) {
                e.printStackTrace();
            }
            return false;
        }
    }

    private static File toDestination(File srcFile, File dstFile) {
        // E.g. source /a/x.txt and existing folder /b give /b/x.txt; if /b is missing or is a
        // file, the copy is written to /b itself.
        return dstFile.isDirectory() ? new File(dstFile, srcFile.getName()) : dstFile;
    }

    private static void copyTree(File srcFile, File dstFile) throws IOException {
        if (!srcFile.isDirectory()) {
            // REPLACE_EXISTING overwrites a file already at dstFile; COPY_ATTRIBUTES carries over
            // file attributes where the system allows.
            Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
            return;
        }
        Files.createDirectories(dstFile.toPath());
        File[] children = srcFile.listFiles();
        // listFiles gives null on an I/O or permission error. The exception stops the copy and
        // makes the call return false, and whatever was already copied stays.
        if (children == null) {
            throw new IOException("cannot list: " + srcFile.getPath());
        }
        for (File child : children) {
            copyTree(child, new File(dstFile, child.getName()));
        }
    }

    private static void deleteTree(File file) throws IOException {
        if (Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("cannot list: " + file.getPath());
            }
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Runs after the children are gone, because a folder must be empty before it can be
        // deleted.
        Files.deleteIfExists(file.toPath());
    }
}
