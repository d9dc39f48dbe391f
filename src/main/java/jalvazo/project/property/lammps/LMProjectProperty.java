package jalvazo.project.property.lammps;

import jalvazo.project.property.SubProjectProperty;

import java.io.IOException;

// properties of a LAMMPS calculation: its status (kept in .lammps.status) and the thermo data read from its log
public final class LMProjectProperty extends SubProjectProperty {

    private static final String FILE_NAME_STATUS = ".lammps.status";

    // the number of calculations done, and whether one is going on
    private static class Status {
        private int calcCount = 0;
        private boolean calculating = false;
    }

    private Status status;

    private LMProjectThermoList thermoList;

    public LMProjectProperty(String directoryPath) {
        super(directoryPath);

        this.status = null;
        this.thermoList = new LMProjectThermoList();
    }

    public LMProjectThermoList getThermoList() {
        return this.thermoList;
    }

    // energies in kcal/mol for `units real', else eV (metal, and the others shown as they are)
    public boolean isRealUnits() {
        return "real".equals(this.thermoList.getUnits());
    }

    private synchronized Status getStatus() {
        if (this.status == null) {
            try {
                this.status = this.readFile(FILE_NAME_STATUS, Status.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.status = this.status == null ? new Status() : this.status;
        }

        return this.status;
    }

    // a calculation starts (true) or ends (false, counted); the status is saved
    public synchronized void setCalculating(boolean calculating) {
        Status currentStatus = this.getStatus();
        if (currentStatus.calculating && !calculating) {
            currentStatus.calcCount++;
        }
        currentStatus.calculating = calculating;

        try {
            this.writeFile(FILE_NAME_STATUS, currentStatus);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
