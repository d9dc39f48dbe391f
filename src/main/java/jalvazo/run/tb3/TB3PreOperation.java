package jalvazo.run.tb3;

import jalvazo.input.qe.QEInput;
import jalvazo.project.tb3.TB3Project;

// done when a step of a ThreeBodyTB job is posted or starts
@FunctionalInterface
public interface TB3PreOperation {

    public void operate(TB3Project project, QEInput input);
}
