package jalvazo.project.property.slhmc;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.data.ProjectAbstractData;

import java.io.IOException;

public abstract class HMCProjectAbstractData extends ProjectAbstractData {

    /**
     * Turns one file into T; readData catches its IOException.
     */
    @FunctionalInterface
    protected interface DataReader<T> {
        T read(Filoide filoide) throws IOException;
    }

    protected HMCProjectAbstractData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        super(localPathBase, remotePathBase, sshServer);
    }

    // the data of the file as it is now (fetched from the server while calculating there), or null if there is none
    protected <T> T readData(String fileName, DataReader<T> reader) {
        Filoide filoide = this.getFiloide(fileName);
        // Missing, non-regular or empty files give null without calling the reader, so readers
        // never see an empty file.
        if (filoide == null || !filoide.isFile() || filoide.length() <= 0L) {
            return null;
        }

        try {
            return reader.read(filoide);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
