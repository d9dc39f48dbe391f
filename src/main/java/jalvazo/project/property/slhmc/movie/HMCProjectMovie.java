/*
 * Reads the project's movie file, named HMCProject.MOVIE_FILE_NAME, through readData and parses it
 * into XYZ frames.
 */
package jalvazo.project.property.slhmc.movie;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.slhmc.HMCProjectAbstractData;
import jalvazo.project.property.xyz.XYZMovieData;
import jalvazo.project.slhmc.HMCProject;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class HMCProjectMovie extends HMCProjectAbstractData {

    protected HMCProjectMovie(String localPathBase, String remotePathBase, SSHServer sshServer) {
        super(localPathBase, remotePathBase, sshServer);
    }

    public XYZMovieData getMovieData() {
        return this.readData(HMCProject.MOVIE_FILE_NAME, filoide -> {
            // Reads the local file from getFile as UTF-8 and try-with-resources closes the reader;
            // an IOException leaves the lambda for readData to deal with.
            try (Reader reader = Files.newBufferedReader(filoide.getFile().toPath(), StandardCharsets.UTF_8)) {
                return new XYZMovieData(reader);
            }
        });
    }
}
