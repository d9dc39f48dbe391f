/*
 * Base for inquiries that act on one input of a Quantum ESPRESSO project, chosen by the mode fixed
 * at construction. The project-level execute maps the mode to that input and passes it to the
 * subclass's execute(QEInput). When no input is found, null goes back to the project-level caller
 * instead.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.com.license.License;
import jalvazo.input.qe.QEInput;
import jalvazo.project.qe.QEInputMode;
import jalvazo.project.qe.QEProject;

public abstract class QEInputInquiry extends QEProjectInquiry {

    private QEInputMode inputMode;

    /**
     * The mode must be non-null because the switch in execute depends on it.
     */
    protected QEInputInquiry(String path, boolean toModifyProject, QEInputMode inputMode) {
        super(path, toModifyProject);

        if (inputMode == null) {
            throw new IllegalArgumentException("inputMode is null.");
        }
        this.inputMode = inputMode;
    }

    @Override
    protected String execute(QEProject qeProject) {
        if (qeProject == null) {
            return null;
        }

        QEInput input = null;

        // A mode without a case leaves input null, which ends the call.
        switch (this.inputMode) {
        case Geometry:
            input = qeProject.getQEInputGeometry();
            break;
        case SCF:
            input = qeProject.getQEInputScf();
            break;
        case Optimiz:
            input = qeProject.getQEInputOptimiz();
            break;
        case MD:
            input = qeProject.getQEInputMd();
            break;
        case DOS:
            input = qeProject.getQEInputDos();
            break;
        case Band:
            input = qeProject.getQEInputBand();
            break;
        case TDDFT:
            input = qeProject.getQEInputTddft();
            break;
        case XAFS:
            input = qeProject.getQEInputXafs();
            break;
        case GIPAW:
            // The GIPAW input is only reachable in pro mode according to License; otherwise it is
            // treated like a missing input.
            if (License.getInstance().isProMode()) {
                input = qeProject.getQEInputGipaw();
            } else {
                input = null;
            }
            break;
        case Phonon:
            input = qeProject.getQEInputPhonon();
            break;
        case PhDisp:
            input = qeProject.getQEInputPhDisp();
            break;
        case NEB:
            input = qeProject.getQEInputNeb();
            break;
        default:
            break;
        }

        if (input == null) {
            return null;
        }

        return this.execute(input);
    }

    /**
     * Receives a non-null input; a null result makes the base inquiry answer with the project
     * path.
     */
    protected abstract String execute(QEInput input);
}
