/*
 * Functional interface mapping a path string to a File, usable as a lambda.
 */
package jalvazo.com.webbrowser;

import java.io.File;

@FunctionalInterface
public interface SavingFileConverter {

    public File convertSavingFile(String path);
}
