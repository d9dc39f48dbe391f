/*
 * Gives subclasses JSON reads and writes of files named relative to one directory path. readFile
 * returns null for a missing file and turns Gson parse errors into IOException, so callers handle
 * one exception type. writeFile skips a null object and otherwise replaces the file's content.
 */
package jalvazo.project.property;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

// properties of a calculation, kept as JSON in dot files of the project folder
public abstract class SubProjectProperty {

    /**
     * One Gson instance serves every property; Gson may be used from several threads at once.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    protected String directoryPath;

    protected SubProjectProperty(String directoryPath) {
        if (directoryPath == null) {
            throw new IllegalArgumentException("directoryPath is null.");
        }

        this.directoryPath = directoryPath;
    }

    // the object in the file, or null if there is no such file
    protected <T> T readFile(String fileName, Class<T> clazz) throws IOException {
        File file = new File(this.directoryPath, fileName);
        // A missing path, or one that is a directory, gives null so the caller can fall back to a
        // new default object; an empty file also yields null from Gson.
        if (!file.isFile()) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, clazz);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }

    protected void writeFile(String fileName, Object object) throws IOException {
        // A null object leaves any existing file untouched rather than writing "null".
        if (object == null) {
            return;
        }

        File file = new File(this.directoryPath, fileName);
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(object, writer);
        }
    }
}
