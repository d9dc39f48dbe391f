/*
 * Holds one random-geometry entry of a NeuralMD grand project for the viewer: the project record
 * it wraps, the sample geometry it belongs to, and its position among the entries. The owner
 * places the entry with setIndex, which notifies the index listener only when the position moves.
 * isRunning first calls the running-query listener with the current index, so that listener can
 * update the flag through setRunning, and then returns the flag. Equality and hashing follow only
 * the wrapped project record, so two wrappers of one record count as the same entry.
 */
package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;
import jalvazo.project.grand.neuralmd.NMDProjectRandomGeometry;

import java.util.function.Consumer;

// one set of random geometries of the sample geometry: its place in the list and its project
public final class RandomGeometry {

    private NMDProject nmdProject;

    private SampleGeometry sampleGeometry;

    private NMDProjectRandomGeometry projectRandomGeometry;

    /**
     * -1 until setIndex places the entry among its siblings.
     */
    private int index;

    private int size;

    private boolean running;

    private Consumer<Integer> onIndexChanged;

    private Consumer<Integer> onRunningAsked;

    public RandomGeometry(NMDProject nmdProject, SampleGeometry sampleGeometry, NMDProjectRandomGeometry projectRandomGeometry) {
        if (nmdProject == null) {
            throw new IllegalArgumentException("nmdProject is null.");
        }

        if (projectRandomGeometry == null) {
            throw new IllegalArgumentException("projectRandomGeometry is null.");
        }

        this.nmdProject = nmdProject;
        // Unlike the other two arguments, the sample geometry is not checked and may be stored as
        // null.
        this.sampleGeometry = sampleGeometry;
        this.projectRandomGeometry = projectRandomGeometry;
        this.index = -1;
        this.size = 0;
        this.running = false;
    }

    public NMDProjectRandomGeometry getProjectRandomGeometry() {
        return this.projectRandomGeometry;
    }

    public SampleGeometry getSampleGeometry() {
        return this.sampleGeometry;
    }

    public Project getProject() {
        // Looked up by name through the grand project on every call, so nothing is cached here.
        return this.nmdProject.getProject(this.projectRandomGeometry.getProjectName());
    }

    public int getIndex() {
        return this.index;
    }

    public int getSize() {
        return this.size;
    }

    // its place among the sets (size of them), told to the listener when it changes
    public void setIndex(int index, int size) {
        // Compared before overwriting: a change of size alone (index 2 stays 2 while size goes
        // from 3 to 4) is stored but fires no notification.
        boolean changed = this.index != index;
        this.index = index;
        this.size = size;
        if (changed && this.onIndexChanged != null) {
            this.onIndexChanged.accept(index);
        }
    }

    public void setOnIndexChanged(Consumer<Integer> onIndexChanged) {
        this.onIndexChanged = onIndexChanged;
    }

    public void setOnRunningAsked(Consumer<Integer> onRunningAsked) {
        this.onRunningAsked = onRunningAsked;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    // whether a calculation of its project runs, as the listener finds
    public boolean isRunning() {
        if (this.onRunningAsked != null) {
            // The listener runs synchronously before the flag is read, so a listener that calls
            // setRunning changes the value returned just below.
            this.onRunningAsked.accept(this.index);
        }

        return this.running;
    }

    @Override
    public int hashCode() {
        return this.projectRandomGeometry.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RandomGeometry && this.projectRandomGeometry.equals(((RandomGeometry) obj).projectRandomGeometry);
    }
}
