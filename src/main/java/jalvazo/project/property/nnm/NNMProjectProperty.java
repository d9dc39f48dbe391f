/*
 * Loads the status and the runtime from their dot files on first access. When a file is missing or
 * unreadable, a new object is made instead. setReplicas replaces the replica map as a whole, and
 * getReplicas hands out copies. The version counts only these replacements. The methods that touch
 * the status, runtime or replicas hold this object's lock.
 */
package jalvazo.project.property.nnm;

import jalvazo.project.nnm.NNMProject;
import jalvazo.project.property.SubProjectProperty;
import jalvazo.project.property.nnm.movie.NNMProjectMovies;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// the results of NN Metropolis: status and runtime (dot files of the project folder), the walk of each replica read
// from the log (rows of step, energy, adopted ratio), and the movies of the replicas
public final class NNMProjectProperty extends SubProjectProperty {

    private static final String FILE_NAME_STATUS = ".nnm.status";

    private static final String FILE_NAME_RUNTIME = ".nnm.runtime";

    private NNMProjectStatus status = null;

    private NNMProjectRuntime runtime = null;

    private NNMProjectMovies movies;

    private Map<Integer, List<double[]>> replicas;

    private int version;

    public NNMProjectProperty(String directoryPath, String movieDirectoryName) {
        super(directoryPath);

        this.movies = new NNMProjectMovies(directoryPath, movieDirectoryName);
        // A TreeMap keeps the replicas in ascending order of their number.
        this.replicas = new TreeMap<>();
        this.version = 0;
    }

    public synchronized NNMProjectStatus getStatus() {
        if (this.status == null) {
            try {
                // A missing file gives null and an unreadable one throws; both cases end in a new
                // status below.
                this.status = this.readFile(FILE_NAME_STATUS, NNMProjectStatus.class);
            } catch (IOException e) {
                this.status = null;
            }

            if (this.status == null) {
                this.status = new NNMProjectStatus();
            }
            // Applied to a read status and a new one alike, before it is cached, so no caller gets
            // a status that has skipped this step.
            this.status.resolveGeometryOption();
        }

        return this.status;
    }

    public NNMProjectRuntime getRuntime() {
        // Without a project, the cached or read runtime is returned unchanged.
        return this.getRuntime(null);
    }

    /**
     * The file is read only once. Each later call with a project still copies that project's
     * current cell options into the cached runtime, overwriting what the file held. A project with
     * no cell changes nothing.
     */
    public synchronized NNMProjectRuntime getRuntime(NNMProject nnmProject) {
        if (this.runtime == null) {
            try {
                this.runtime = this.readFile(FILE_NAME_RUNTIME, NNMProjectRuntime.class);
            } catch (IOException e) {
                this.runtime = null;
            }

            if (this.runtime == null) {
                this.runtime = new NNMProjectRuntime();
            }
        }

        if (nnmProject != null) {
            this.runtime.fromProject(nnmProject);
        }

        return this.runtime;
    }

    public synchronized void saveStatus() {
        try {
            // Going through getStatus makes sure there is a status to write, even if it was never
            // loaded.
            this.writeFile(FILE_NAME_STATUS, this.getStatus());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void saveRuntime() {
        try {
            // This uses the field directly: if the runtime was never loaded, the field is null,
            // writeFile skips it, and the file stays as it was.
            this.writeFile(FILE_NAME_RUNTIME, this.runtime);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public NNMProjectMovies getMovies() {
        return this.movies;
    }

    // the rows of each replica (by its number) as the log has them now
    public synchronized void setReplicas(Map<Integer, List<double[]>> replicas) {
        // The map is copied, so later changes to the caller's map do not reach here, but the row
        // lists inside it are the caller's own lists.
        this.replicas = new TreeMap<>(replicas);
        this.version++;
    }

    public synchronized Map<Integer, List<double[]>> getReplicas() {
        Map<Integer, List<double[]>> copied = new TreeMap<>();
        // Each row list is copied, so callers can change the lists freely, but the double[] rows
        // themselves are shared arrays.
        this.replicas.forEach((index, rows) -> copied.put(index, new ArrayList<>(rows)));
        return copied;
    }

    // changes whenever the log is read anew
    public synchronized int getVersion() {
        // Only setReplicas changes this; saving or loading the status or runtime does not.
        return this.version;
    }
}
