/*
 * Makes the NNMProjectMovie for one replica file and carries the replica number that orders the
 * factories. The superclass calls createProjectData with the base paths and the server.
 * isFileExisting delegates to the object that getProjectData returns, and gives false when that is
 * null.
 */
package jalvazo.project.property.nnm.movie;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.data.ProjectAbstractDataFactory;

// the movie of the replica of the index, in the file (a path relative to the project folder)
public final class NNMProjectMovieFactory extends ProjectAbstractDataFactory<NNMProjectMovie>
        implements Comparable<NNMProjectMovieFactory> {

    /**
     * Replica number, used only by getMovieIndex and compareTo.
     */
    private int movieIndex;

    private String fileName;

    public NNMProjectMovieFactory(int movieIndex, String fileName) {
        super();

        if (fileName == null) {
            throw new IllegalArgumentException("fileName is null.");
        }

        this.movieIndex = movieIndex;
        this.fileName = fileName;
    }

    public int getMovieIndex() {
        return this.movieIndex;
    }

    public boolean isFileExisting() {
        NNMProjectMovie projectMovie = this.getProjectData();
        return projectMovie != null && projectMovie.isFileExisting();
    }

    @Override
    protected NNMProjectMovie createProjectData(String localPathBase, String remotePathBase, SSHServer sshServer) {
        return new NNMProjectMovie(localPathBase, remotePathBase, sshServer, this.fileName);
    }

    @Override
    public int compareTo(NNMProjectMovieFactory other) {
        // Integer.compare cannot overflow the way a subtraction could; two factories with the same
        // index compare as equal.
        return Integer.compare(this.movieIndex, other.movieIndex);
    }

    @Override
    public String toString() {
        // The relative path, of the form movieDirectoryName/replica3.xyz when made by
        // NNMProjectMovies.
        return this.fileName;
    }
}
