/*
 * getQEInput runs createInput through FXInputFactory for the project held since construction.
 * createInput follows the project's parent to its QE project and SCF input, returning null at any
 * missing link. It then reparses that input and sets three CONTROL values.
 */
package jalvazo.run.slhmc;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.qe.QEProject;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.FXInputFactory;

import java.io.IOException;

// the input of the DFT steps: a copy of the SCF input of the project's QE, giving forces and stress
public final class HMCFXInputModulatorQE extends FXInputFactory<HMCProject, QEInput> {

    /**
     * Set once in the constructor; getQEInput always builds from it.
     */
    private HMCProject project;

    public HMCFXInputModulatorQE(HMCProject project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
    }

    public QEInput getQEInput() {
        return this.getInput(this.project);
    }

    @Override
    protected QEInput createInput(HMCProject project) {
        Project rootProject = project.getParent();
        QEProject qeProject = rootProject == null ? null : rootProject.getQEProject();
        QEInput scfInput = qeProject == null ? null : qeProject.getQEInputScf();
        if (scfInput == null) {
            return null;
        }

        try {
            // Reparsing the text keeps the QE project's own SCF input unchanged. If the parse
            // fails, the result is null.
            QEInput input = new QEInput(scfInput.toString());
            QENamelist control = input.getNamelist("CONTROL");
            // Without CONTROL the three settings cannot be made, so no input is given.
            if (control == null) {
                return null;
            }
            // calculation is forced to 'scf' whatever the SCF input says; tprnfor and tstress make
            // pw.x print the forces and the stress.
            control.setValue(QEValueBase.getInstance("calculation", "'scf'"));
            control.setValue(QEValueBase.getInstance("tprnfor", true));
            control.setValue(QEValueBase.getInstance("tstress", true));
            return input;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
