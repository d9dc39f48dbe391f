package jalvazo.input.qe;

// an input made from a parent input: its structure (lattice, atoms, ATOMIC_SPECIES) is the parent's own
public class QESecondaryInput extends QEInput {

    private QEInput parentInput;

    // the namelists, K_POINTS and other cards start as the parent's
    public QESecondaryInput(QEInput parentInput) {
        super(parentInput == null ? null : parentInput.geometry);
        this.parentInput = parentInput;
        new QEInputCopier(parentInput).copyTo(this, false);
    }

    public QEInput getParentInput() {
        return this.parentInput;
    }
}
