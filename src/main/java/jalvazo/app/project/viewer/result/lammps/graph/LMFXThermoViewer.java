package jalvazo.app.project.viewer.result.lammps.graph;

import jalvazo.app.project.viewer.result.graph.NLFXGraphViewer;

import java.io.IOException;

// a graph of a thermo value of LAMMPS against the step
public abstract class LMFXThermoViewer<C extends LMFXThermoViewerController> extends NLFXGraphViewer<C> {

    protected LMFXThermoViewer(C controller) throws IOException {
        super(controller);
    }
}
