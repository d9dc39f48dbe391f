/*
 * Gives the parsed frames of one XYZ file and rereads the file only when a stamp built from its
 * modification time and length changes. getMovieData keeps the last parsed XYZMovieData together
 * with the stamp it was parsed at. isFileExisting only checks that the file is there and is not
 * empty, without parsing it.
 */
package jalvazo.project.property.nnm.movie;

import jalvazo.com.filoide.Filoide;
import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.data.ProjectAbstractData;
import jalvazo.project.property.xyz.XYZMovieData;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// the geometries of one replica, read from its XYZ file again whenever the file has grown or changed
public final class NNMProjectMovie extends ProjectAbstractData {

    /**
     * Path of the XYZ file, resolved through getFiloide against the base paths handed to the
     * superclass.
     */
    private String fileName;

    private XYZMovieData movieData;

    /**
     * Stays 0 until a parse succeeds and is only tested for equality.
     */
    private long fileStamp;

    public NNMProjectMovie(String localPathBase, String remotePathBase, SSHServer sshServer, String fileName) {
        super(localPathBase, remotePathBase, sshServer);

        if (fileName == null) {
            throw new IllegalArgumentException("fileName is null.");
        }

        this.fileName = fileName;
        this.movieData = null;
        this.fileStamp = 0L;
    }

    public boolean isFileExisting() {
        Filoide filoide = this.getFiloide(this.fileName);
        return filoide != null && filoide.isFile() && filoide.length() > 0L;
    }

    public synchronized XYZMovieData getMovieData() {
        Filoide filoide = this.getFiloide(this.fileName);
        // With no regular local file, the last parsed data is returned as it is, which is null if
        // nothing was ever parsed.
        File file = filoide == null || !filoide.isFile() ? null : filoide.getFile();
        if (file == null) {
            return this.movieData;
        }

        // For example, lastModified 1000 and length 500 give 1000 * 31 + 500 = 31500.
        long stamp = file.lastModified() * 31L + file.length();
        // The stamp is stored only after a successful parse, so a failed read is tried again on
        // the next call.
        if (this.movieData == null || stamp != this.fileStamp) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                this.movieData = new XYZMovieData(reader);
                this.fileStamp = stamp;
            } catch (IOException e) {
                // a frame being written: the frames read before are kept
                e.printStackTrace();
            }
        }

        return this.movieData;
    }
}
