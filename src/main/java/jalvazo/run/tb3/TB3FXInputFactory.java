package jalvazo.run.tb3;

import jalvazo.input.qe.QEInput;
import jalvazo.project.tb3.TB3Project;
import jalvazo.run.FXInputFactory;
import jalvazo.run.tb3.type.TB3RunningType;

// the input of a ThreeBodyTB job: the project's input of the job's mode, resolved with the atoms
public class TB3FXInputFactory extends FXInputFactory<TB3Project, QEInput> {

    private TB3RunningType tb3Type;

    public TB3FXInputFactory(TB3RunningType tb3Type) {
        if (tb3Type == null) {
            throw new IllegalArgumentException("tb3Type is null.");
        }

        this.tb3Type = tb3Type;
    }

    @Override
    protected QEInput createInput(TB3Project project) {
        return project.getTB3Input(this.tb3Type.getInputMode());
    }
}
