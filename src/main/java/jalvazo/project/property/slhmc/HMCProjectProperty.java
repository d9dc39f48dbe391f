/*
 * Holds the per-directory state of an slhmc project: three records kept in hidden files in the
 * project directory, and four factories for its data, all pointed at that directory. Each record
 * is read on its first get, with a fresh default used when the file is missing or unreadable, and
 * the save methods write it back. Remote access is set up by pushing one SSH server and one remote
 * path into all four factories. Most public methods lock on this object.
 */
package jalvazo.project.property.slhmc;

import jalvazo.com.ssh.SSHServer;
import jalvazo.project.property.SubProjectProperty;
import jalvazo.project.property.slhmc.fpmd.HMCProjectFpmd;
import jalvazo.project.property.slhmc.fpmd.HMCProjectFpmdFactory;
import jalvazo.project.property.slhmc.movie.HMCProjectMovie;
import jalvazo.project.property.slhmc.movie.HMCProjectMovieFactory;
import jalvazo.project.property.slhmc.perdft.HMCProjectPerDft;
import jalvazo.project.property.slhmc.perdft.HMCProjectPerDftFactory;
import jalvazo.project.property.slhmc.pertrain.HMCProjectPerTrain;
import jalvazo.project.property.slhmc.pertrain.HMCProjectPerTrainFactory;
import jalvazo.project.slhmc.HMCProject;

import java.io.File;
import java.io.IOException;

public final class HMCProjectProperty extends SubProjectProperty {

    private static final String FILE_NAME_STATUS = ".slhmc.status";

    private static final String FILE_NAME_RUNTIME = ".slhmc.runtime";

    private static final String FILE_NAME_RUNINFO = ".slhmc.runinfo";

    /**
     * Returns false for a null or empty path, for a status file that is missing or is not a
     * regular file, and when the check throws. It only tests that the file exists and does not
     * read it.
     */
    public static boolean hasStatus(String directoryPath) {
        if (directoryPath == null || directoryPath.isEmpty()) {
            return false;
        }

        try {
            File statusFile = new File(directoryPath, FILE_NAME_STATUS);
            if (!statusFile.isFile()) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private HMCProjectStatus status = null;

    private HMCProjectRuntime runtime = null;

    private HMCProjectRuninfo runinfo = null;

    /**
     * Created here instead of in the constructor, unlike the other three; the constructor still
     * gives all four the same local path.
     */
    private HMCProjectFpmdFactory fpmdFactory = new HMCProjectFpmdFactory();

    private HMCProjectPerDftFactory perDftFactory;

    private HMCProjectPerTrainFactory perTrainFactory;

    private HMCProjectMovieFactory movieFactory;

    public HMCProjectProperty(String directoryPath) {
        super(directoryPath);

        this.fpmdFactory.setPath(this.directoryPath);

        this.perDftFactory = new HMCProjectPerDftFactory();
        this.perDftFactory.setPath(this.directoryPath);

        this.perTrainFactory = new HMCProjectPerTrainFactory();
        this.perTrainFactory.setPath(this.directoryPath);

        this.movieFactory = new HMCProjectMovieFactory();
        this.movieFactory.setPath(this.directoryPath);
    }

    /**
     * Takes the other property's objects by reference, so both properties then share them. Calling
     * the other property's getters loads or creates any record it had not yet read. Each adopted
     * factory is pointed at this directory, which also changes the path the other property sees.
     */
    public synchronized void copyProperty(HMCProjectProperty property) {
        if (property == null) {
            return;
        }

        this.status = property.getStatus();
        this.runtime = property.getRuntime();
        this.runinfo = property.getRuninfo();

        this.fpmdFactory = property.getFpmdFactory();
        this.fpmdFactory.setPath(this.directoryPath);

        this.perDftFactory = property.getPerDftFactory();
        this.perDftFactory.setPath(this.directoryPath);

        this.perTrainFactory = property.getPerTrainFactory();
        this.perTrainFactory.setPath(this.directoryPath);

        this.movieFactory = property.getMovieFactory();
        this.movieFactory.setPath(this.directoryPath);
    }

    /**
     * Factories adopted through copyProperty keep whatever server and remote path they had until
     * this method and setDirectoryPathForRemote are called.
     */
    public synchronized void setSSHServer(SSHServer sshServer) {
        this.fpmdFactory.setSSHServer(sshServer);
        this.perDftFactory.setSSHServer(sshServer);
        this.perTrainFactory.setSSHServer(sshServer);
        this.movieFactory.setSSHServer(sshServer);
    }

    public synchronized void setDirectoryPathForRemote(String directoryPathForRemote) {
        this.fpmdFactory.setPathForRemote(directoryPathForRemote);
        this.perDftFactory.setPathForRemote(directoryPathForRemote);
        this.perTrainFactory.setPathForRemote(directoryPathForRemote);
        this.movieFactory.setPathForRemote(directoryPathForRemote);
    }

    /**
     * This method is not synchronized, so another thread can change a record between the three
     * writes, though each write holds the lock.
     */
    public void saveProperty() {
        this.saveStatus();
        this.saveRuntime();
        this.saveRuninfo();
    }

    public synchronized HMCProjectStatus getStatus() {
        if (this.status == null) {
            this.createStatus();
        }

        return this.status;
    }

    public HMCProjectRuntime getRuntime() {
        return this.getRuntime(null);
    }

    /**
     * When a project is given, the geometry is refreshed from its cell on every call, not only on
     * first load. A project with no cell leaves the geometry unchanged.
     */
    public synchronized HMCProjectRuntime getRuntime(HMCProject hmcProject) {
        if (this.runtime == null) {
            this.createRuntime();
        }

        if (hmcProject != null) {
            this.runtime.fromProject(hmcProject);
        }

        return this.runtime;
    }

    public synchronized HMCProjectRuninfo getRuninfo() {
        if (this.runinfo == null) {
            this.createRuninfo();
        }
        return this.runinfo;
    }

    public synchronized HMCProjectFpmdFactory getFpmdFactory() {
        return this.fpmdFactory;
    }

    public synchronized HMCProjectFpmd getFpmd() {
        return this.fpmdFactory == null ? null : this.fpmdFactory.getProjectData();
    }

    public synchronized HMCProjectPerDftFactory getPerDftFactory() {
        return this.perDftFactory;
    }

    public synchronized HMCProjectPerDft getPerDft() {
        return this.perDftFactory == null ? null : this.perDftFactory.getProjectData();
    }

    public synchronized HMCProjectPerTrainFactory getPerTrainFactory() {
        return this.perTrainFactory;
    }

    public synchronized HMCProjectPerTrain getPerTrain() {
        return this.perTrainFactory == null ? null : this.perTrainFactory.getProjectData();
    }

    public synchronized HMCProjectMovieFactory getMovieFactory() {
        return this.movieFactory;
    }

    public synchronized HMCProjectMovie getMovie() {
        return this.movieFactory == null ? null : this.movieFactory.getProjectData();
    }

    /**
     * readFile can return null or throw IOException, and both cases end with a fresh default, so
     * getStatus never returns null. Geometry options are resolved only for a status that was
     * actually read from the file.
     */
    private void createStatus() {
        try {
            this.status = this.readFile(FILE_NAME_STATUS, HMCProjectStatus.class);
            if (this.status != null) {
                this.status.resolveGeometryOption();
            }
        } catch (IOException e) {
            this.status = null;
        }

        if (this.status == null) {
            this.status = new HMCProjectStatus();
        }
    }

    private void createRuntime() {
        try {
            this.runtime = this.readFile(FILE_NAME_RUNTIME, HMCProjectRuntime.class);
        } catch (IOException e) {
            this.runtime = null;
        }

        if (this.runtime == null) {
            this.runtime = new HMCProjectRuntime();
        }
    }

    private void createRuninfo() {
        try {
            this.runinfo = this.readFile(FILE_NAME_RUNINFO, HMCProjectRuninfo.class);
        } catch (IOException e) {
            this.runinfo = null;
        }

        if (this.runinfo == null) {
            this.runinfo = new HMCProjectRuninfo();
        }
    }

    public synchronized void saveStatus() {
        if (this.status == null) {
            this.createStatus();
        }

        try {
            this.writeFile(FILE_NAME_STATUS, this.status);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the field as it is, so if getRuntime was never called nothing has been loaded.
     * saveStatus, by contrast, loads or creates its record before writing.
     */
    public synchronized void saveRuntime() {
        try {
            this.writeFile(FILE_NAME_RUNTIME, this.runtime);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void saveRuninfo() {
        try {
            this.writeFile(FILE_NAME_RUNINFO, this.runinfo);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
