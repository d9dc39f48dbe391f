package jalvazo.run.tb3;

import jalvazo.input.qe.QEInput;
import jalvazo.project.tb3.TB3Project;

// done when a step of a ThreeBodyTB job has ended and its log is read
@FunctionalInterface
public interface TB3PostOperation {

    public void operate(TB3Project project, QEInput input);
}
