package jalvazo.run.tb3;

import jalvazo.input.qe.QEInput;
import jalvazo.project.tb3.TB3Project;

// whether a step of a ThreeBodyTB job runs for the project and its input
@FunctionalInterface
public interface TB3RunningCondition {

    public boolean toRun(TB3Project project, QEInput input);
}
