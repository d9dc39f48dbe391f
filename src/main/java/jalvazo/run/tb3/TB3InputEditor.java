package jalvazo.run.tb3;

import jalvazo.input.qe.QEInput;

// makes the input of a step of a ThreeBodyTB job from the input of the job
@FunctionalInterface
public interface TB3InputEditor {

    public QEInput editInput(QEInput input);
}
