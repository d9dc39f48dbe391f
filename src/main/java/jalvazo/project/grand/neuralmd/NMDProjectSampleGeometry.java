/*
 * Represents one sample geometry of a project: its project and geometry names, the index of the
 * currently selected random geometry, and an ordered list of NMDProjectRandomGeometry entries. The
 * list stays null until the first addRandomGeometry call, and the count and lookup methods treat
 * null as empty. Methods that change the list are protected, so only this package edits it, while
 * public getters reject bad indices with IndexOutOfBoundsException. The current index is stored
 * apart from the list, and removals and swaps do not adjust it. Equality and hashing use
 * projectName only.
 */
package jalvazo.project.grand.neuralmd;

import java.util.ArrayList;
import java.util.List;

public final class NMDProjectSampleGeometry {

    // project
    private String projectName = null;

    // sample geometry data
    private String geometryName = null;

    // index
    private int currentRandomGeom = -1;

    // random geometries
    private List<NMDProjectRandomGeometry> randomGeoms = null;

    protected NMDProjectSampleGeometry() {
    }

    /**
     * Empties the existing list rather than dropping it. -1 marks that no random geometry is
     * current.
     */
    protected synchronized void clearSampleGeometry() {
        this.projectName = null;
        this.geometryName = null;
        this.currentRandomGeom = -1;
        if (this.randomGeoms != null) {
            this.randomGeoms.clear();
        }
    }

    /**
     * The copy gets its own ArrayList, so adding or removing entries in one does not affect the
     * other. The NMDProjectRandomGeometry elements themselves are the same objects in both lists,
     * so changing a flag on one is seen through both.
     */
    public synchronized NMDProjectSampleGeometry copySampleGeometry() {
        NMDProjectSampleGeometry newNMDSamplGeom = new NMDProjectSampleGeometry();

        newNMDSamplGeom.projectName = this.projectName;
        newNMDSamplGeom.geometryName = this.geometryName;
        newNMDSamplGeom.currentRandomGeom = this.currentRandomGeom;
        if (this.randomGeoms == null) {
            newNMDSamplGeom.randomGeoms = null;
        } else {
            newNMDSamplGeom.randomGeoms = new ArrayList<>(this.randomGeoms);
        }

        return newNMDSamplGeom;
    }

    public synchronized String getProjectName() {
        return this.projectName;
    }

    protected synchronized void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public synchronized String getGeometryName() {
        return this.geometryName;
    }

    public synchronized void setGeometryName(String geometryName) {
        this.geometryName = geometryName;
    }

    public synchronized int getCurrentRandomGeometry() {
        return this.currentRandomGeom;
    }

    public synchronized void setCurrentRandomGeometry(int currentRandomGeom) {
        this.currentRandomGeom = currentRandomGeom;
    }

    /**
     * A list that has never been created counts as 0 entries.
     */
    public synchronized int numRandomGeometries() {
        return this.randomGeoms == null ? 0 : this.randomGeoms.size();
    }

    /**
     * Also throws when nothing has been added yet, because the list is still null.
     */
    public synchronized NMDProjectRandomGeometry getRandomGeometry(int n) throws IndexOutOfBoundsException {
        if (this.randomGeoms == null || n < 0 || n >= this.randomGeoms.size()) {
            throw new IndexOutOfBoundsException("incorrect index of randomGeoms: " + n + ".");
        }

        return this.randomGeoms.get(n);
    }

    protected synchronized void removeRandomGeometry(int index) throws IndexOutOfBoundsException {
        if (this.randomGeoms == null || index < 0 || index >= this.randomGeoms.size()) {
            throw new IndexOutOfBoundsException("incorrect index of randomGeoms: " + index + ".");
        }

        this.randomGeoms.remove(index);
    }

    /**
     * The argument is trimmed before the search. A null or blank name returns false and leaves the
     * list alone, and stored names are compared exactly as returned by getProjectName.
     */
    protected synchronized boolean removeRandomGeometry(String projectName) {
        if (projectName != null) {
            projectName = projectName.trim();
        }

        if (projectName == null || projectName.isEmpty()) {
            return false;
        }

        boolean removed = false;
        // With a null list the count is 0, so the loop body, which would call get on the list,
        // never runs.
        int numRandomGeoms = this.randomGeoms == null ? 0 : this.randomGeoms.size();
        // Walks backwards so that a removal does not shift the entries still to be visited, and
        // every match is removed. For example, [A,B,A] with "A" removes index 2 and then index 0,
        // leaving [B].
        for (int index = numRandomGeoms - 1; index >= 0; --index) {
            NMDProjectRandomGeometry randomGeom = this.randomGeoms.get(index);
            if (projectName.equals(randomGeom.getProjectName())) {
                removed = true;
                this.randomGeoms.remove(index);
            }
        }

        return removed;
    }

    /**
     * Null is rejected, but duplicates are not checked. The list is created on the first add.
     */
    protected synchronized void addRandomGeometry(NMDProjectRandomGeometry randomGeom) {
        if (randomGeom == null) {
            throw new IllegalArgumentException("randomGeom is null.");
        }

        if (this.randomGeoms == null) {
            this.randomGeoms = new ArrayList<>();
        }

        this.randomGeoms.add(randomGeom);
    }

    /**
     * Both indices are checked before anything is removed, so a bad index leaves the list
     * unchanged.
     */
    protected synchronized void swapRandomGeometries(int index1, int index2) throws IndexOutOfBoundsException {
        if (this.randomGeoms == null || index1 < 0 || index1 >= this.randomGeoms.size()) {
            throw new IndexOutOfBoundsException("incorrect index of randomGeoms: " + index1 + ".");
        }

        if (this.randomGeoms == null || index2 < 0 || index2 >= this.randomGeoms.size()) {
            throw new IndexOutOfBoundsException("incorrect index of randomGeoms: " + index2 + ".");
        }

        if (index1 == index2) {
            return;
        }

        // Ordering the indices so that index1 < index2 lets the higher one be removed first, which
        // keeps the lower index valid. For example, [A,B,C,D] with swap(3,1) removes D and then B
        // to give [A,C], then inserts D at 1 and B at 3, giving [A,D,C,B].
        if (index1 > index2) {
            int tmp = index1;
            index1 = index2;
            index2 = tmp;
        }

        NMDProjectRandomGeometry randomGeom2 = this.randomGeoms.remove(index2);
        NMDProjectRandomGeometry randomGeom1 = this.randomGeoms.remove(index1);
        this.randomGeoms.add(index1, randomGeom2);
        this.randomGeoms.add(index2, randomGeom1);
    }

    @Override
    public synchronized String toString() {
        // Formats as "geometry [project]". For example, a null geometry name with project "p1"
        // gives "no-name [p1]".
        String projectNameStr = this.projectName == null ? "no-name" : this.projectName;
        String geometryNameStr = this.geometryName == null ? "no-name" : this.geometryName;

        return geometryNameStr + " [" + projectNameStr + "]";
    }

    @Override
    public synchronized int hashCode() {
        return this.projectName == null ? 0 : this.projectName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (this.getClass() != obj.getClass()) {
            return false;
        }

        NMDProjectSampleGeometry otherNMDSamplGeom = (NMDProjectSampleGeometry) obj;

        String thisProjectName = this.getProjectName();
        String otherProjectName = otherNMDSamplGeom.getProjectName();
        if (thisProjectName == null) {
            if (thisProjectName == otherProjectName) {
                return true;
            } else {
                return false;
            }
        } else {
            return thisProjectName.equals(otherProjectName);
        }
    }
}
