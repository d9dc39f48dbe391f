package jalvazo.run;

import jalvazo.project.ProjectMode;
import jalvazo.project.SubProject;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.nnm.NNMProject;
import jalvazo.project.nnp.NNPProject;
import jalvazo.project.qe.QEProject;
import jalvazo.project.slhmc.HMCProject;
import jalvazo.run.lammps.LMRunningNode;
import jalvazo.run.nnm.NNMRunningNode;
import jalvazo.run.nnp.NNPRunningNode;
import jalvazo.run.nnp.type.NNPRunningType;
import jalvazo.project.manyqe.MQEProject;
import jalvazo.run.manyqe.MQERunningNode;
import jalvazo.run.qe.QERunningNode;
import jalvazo.run.qe.type.QERunningType;
import jalvazo.run.slhmc.HMCRunningNode;

// a kind of calculation: the mode of its project, and the job type of that mode (e.g. SCF of QE) if it has some.
public class RunningType {

    private ProjectMode mode;

    private Enum<?> type;

    public RunningType(ProjectMode mode) {
        this(mode, null);
    }

    public RunningType(NNPRunningType nnpType) {
        this(ProjectMode.NNP, nnpType);
    }

    public RunningType(QERunningType qeType) {
        this(ProjectMode.QuantumESPRESSO, qeType);
    }

    protected RunningType(ProjectMode mode, Enum<?> type) {
        if (mode == null) {
            throw new IllegalArgumentException("mode is null.");
        }

        this.mode = mode;
        this.type = type;
    }

    public ProjectMode getMode() {
        return this.mode;
    }

    // the job type if it is of the class, else null.
    protected <T extends Enum<T>> T getType(Class<T> typeClass) {
        return typeClass.isInstance(this.type) ? typeClass.cast(this.type) : null;
    }

    public NNPRunningType getNNPType() {
        return this.getType(NNPRunningType.class);
    }

    public QERunningType getQEType() {
        return this.getType(QERunningType.class);
    }

    // the name kept with a job (the "type" property of an SSH job): the job type's constant, or the mode's.
    public String getTypeName() {
        return this.type == null ? this.mode.name() : this.type.name();
    }

    // the node that runs it on this machine for the sub-project, or null if this kind cannot run here.
    public RunningSubNode<?> createSubNode(SubProject project) {
        if (this.mode == ProjectMode.NNP && project instanceof NNPProject) {
            NNPRunningNode node = new NNPRunningNode((NNPProject) project);
            node.setType(this.getNNPType());
            return node;
        }

        if (this.mode == ProjectMode.NNMetropolis && project instanceof NNMProject) {
            return new NNMRunningNode((NNMProject) project);
        }

        QERunningType qeType = this.getQEType();
        if (qeType != null && project instanceof QEProject) {
            return new QERunningNode((QEProject) project, qeType);
        }
        if (this.mode == ProjectMode.ManyQE && project instanceof MQEProject) {
            return new MQERunningNode((MQEProject) project);
        }

        if (this.mode == ProjectMode.LAMMPS && project instanceof LMProject) {
            return new LMRunningNode((LMProject) project);
        }

        if (this.mode == ProjectMode.SLHMC && project instanceof HMCProject) {
            return new HMCRunningNode((HMCProject) project);
        }

        return null;
    }

    @Override
    public String toString() {
        return this.type == null ? this.mode.toString() : this.type.toString();
    }
}
