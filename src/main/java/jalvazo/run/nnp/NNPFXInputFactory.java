/*
 * Builds the per-run NNPInputBean by asking the running type for both the NNPInput and the
 * NNPBehler of a project.
 */
package jalvazo.run.nnp;

import jalvazo.input.nnp.NNPBehler;
import jalvazo.input.nnp.NNPInput;
import jalvazo.project.nnp.NNPProject;
import jalvazo.run.FXInputFactory;
import jalvazo.run.nnp.type.NNPRunningType;

public final class NNPFXInputFactory extends FXInputFactory<NNPProject, NNPInputBean> {

    private NNPRunningType type;

    /**
     * The type is required at construction, so createInput never has to check it.
     */
    public NNPFXInputFactory(NNPRunningType type) {
        super();

        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        this.type = type;
    }

    @Override
    protected NNPInputBean createInput(NNPProject project) {
        if (project == null) {
            return null;
        }

        // The bean keeps both objects exactly as the type returns them.
        NNPInput input = this.type.getNNPInput(project);
        NNPBehler behler = this.type.getNNPBehler(project);

        return new NNPInputBean(input, behler);
    }
}
