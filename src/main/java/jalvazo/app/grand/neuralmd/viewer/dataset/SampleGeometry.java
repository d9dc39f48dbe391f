package jalvazo.app.grand.neuralmd.viewer.dataset;

import jalvazo.project.Project;
import jalvazo.project.grand.neuralmd.NMDProject;

// the sample geometry of a NeuralMD grand project, with its project (the reference of its random geometries)
public final class SampleGeometry {

    private NMDProject nmdProject;

    public SampleGeometry(NMDProject nmdProject) {
        if (nmdProject == null) {
            throw new IllegalArgumentException("nmdProject is null.");
        }

        this.nmdProject = nmdProject;
    }

    public Project getProject() {
        return this.nmdProject.getSampleProject();
    }
}
