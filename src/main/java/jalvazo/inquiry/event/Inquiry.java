package jalvazo.inquiry.event;

import jalvazo.app.NLFXMainController;
import jalvazo.com.env.Environments;

import java.io.File;
import java.io.IOException;

// an inquiry of the Python API: executed with the main controller, it answers one line (null if it cannot answer)
public abstract class Inquiry {

    private static final String TEMP_FILE_NAME = "inquiry.tmp";

    public abstract String execute(NLFXMainController controller);

    // a new file for an answer too long for a line (deleted at the next start), or null
    protected File getTemporaryFile() {
        String path = Environments.getSystemPath();
        if (path == null || path.isEmpty()) {
            return null;
        }

        try {
            File file = Environments.getTempFiles().getTemporaryFile(new File(path), TEMP_FILE_NAME);
            return file != null && file.createNewFile() ? file : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
