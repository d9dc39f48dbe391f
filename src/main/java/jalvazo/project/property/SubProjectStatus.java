package jalvazo.project.property;

import java.util.Date;

// status of a calculation, saved as JSON in the project folder
public abstract class SubProjectStatus {

    private Date date = null;

    private GeometryOption geometryOption = null;

    protected synchronized void updateDate() {
        this.date = new Date();
    }

    // a status read from an older file may lack its geometry option
    public synchronized void resolveGeometryOption() {
        if (this.geometryOption == null) {
            this.geometryOption = new GeometryOption();
        }
    }
}
