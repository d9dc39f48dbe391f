/*
 * Loads three objects from hidden files in the project folder on construction, and writes each
 * back when its save method is called. If readFile returns null or throws, a fresh default object
 * is used, so the getters never return null. Each save locks the object while writing it.
 */
package jalvazo.project.property.tb3;

import jalvazo.project.property.SubProjectProperty;

import java.io.IOException;

// properties of a ThreeBodyTB project, kept in .tb3.status, .tb3.scf and .tb3.opt: the status, the last SCF and relaxation
public final class TB3ProjectProperty extends SubProjectProperty {

    private static final String FILE_NAME_STATUS = ".tb3.status";

    private static final String FILE_NAME_SCF = ".tb3.scf";

    private static final String FILE_NAME_OPT = ".tb3.opt";

    private TB3ProjectStatus status;

    private TB3ProjectScfData scfData;

    private TB3ProjectGeometryList optList;

    public TB3ProjectProperty(String directoryPath) {
        super(directoryPath);

        // All three are read before defaults are filled in, and a failure in one does not stop the
        // others.
        this.status = this.read(FILE_NAME_STATUS, TB3ProjectStatus.class);
        this.scfData = this.read(FILE_NAME_SCF, TB3ProjectScfData.class);
        this.optList = this.read(FILE_NAME_OPT, TB3ProjectGeometryList.class);
        this.status = this.status == null ? new TB3ProjectStatus() : this.status;
        this.scfData = this.scfData == null ? new TB3ProjectScfData() : this.scfData;
        this.optList = this.optList == null ? new TB3ProjectGeometryList() : this.optList;
    }

    /**
     * Only IOException is printed and turned into null; other exceptions reach the constructor.
     */
    private <T> T read(String fileName, Class<T> clazz) {
        try {
            return this.readFile(fileName, clazz);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void save(String fileName, Object object) {
        try {
            // For optList this is the same lock that its synchronized methods take, so it cannot
            // change in the middle of a write.
            synchronized (object) {
                this.writeFile(fileName, object);
            }
        } catch (IOException e) {
            // A failed write is only printed; the object in memory stays unchanged.
            e.printStackTrace();
        }
    }

    public String getDirectoryPath() {
        return this.directoryPath;
    }

    public TB3ProjectStatus getStatus() {
        return this.status;
    }

    public void saveStatus() {
        this.save(FILE_NAME_STATUS, this.status);
    }

    public TB3ProjectScfData getScfData() {
        return this.scfData;
    }

    public void saveScfData() {
        this.save(FILE_NAME_SCF, this.scfData);
    }

    public TB3ProjectGeometryList getOptList() {
        return this.optList;
    }

    public void saveOptList() {
        this.save(FILE_NAME_OPT, this.optList);
    }
}
