package jalvazo.run.slhmc;

import jalvazo.input.nnp.NNPInput;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.Project;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.FXInputFactory;
import jalvazo.run.nnp.NNPInputBean;

// the input of the trainings: a copy of the project's NNP input (no test data: SLHMC trains on its DFT steps)
// and its symmetry functions
public final class HMCFXInputModulatorNNP extends FXInputFactory<HMCProject, NNPInputBean> {

    private HMCProject project;

    public HMCFXInputModulatorNNP(HMCProject project) {
        if (project == null) {
            throw new IllegalArgumentException("project is null.");
        }

        this.project = project;
    }

    public NNPInputBean getNNPInputBean() {
        return this.getInput(this.project);
    }

    @Override
    protected NNPInputBean createInput(HMCProject project) {
        Project rootProject = project.getParent();
        NNPProject nnpProject = rootProject == null ? null : rootProject.getNNPProject();
        NNPInput input = nnpProject == null ? null : nnpProject.getNNPInput().copy();
        if (input == null) {
            return null;
        }

        input.getNamelist().setValue(QEValueBase.getInstance("insituTest", 0));
        return new NNPInputBean(input, nnpProject.getNNPBehler());
    }
}
