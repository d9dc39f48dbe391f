package jalvazo.project.property;

// status of a calculation, saved as JSON in the project folder
public abstract class SubProjectStatus {

    private GeometryOption geometryOption = null;

    // the date of a calculation is not kept: nothing reads it
    protected synchronized void updateDate() {
    }

    // a status read from an older file may lack its geometry option
    public synchronized void resolveGeometryOption() {
        if (this.geometryOption == null) {
            this.geometryOption = new GeometryOption();
        }
    }
}
