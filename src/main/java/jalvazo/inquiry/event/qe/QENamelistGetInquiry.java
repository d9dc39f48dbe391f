/*
 * Reads one variable from a named namelist of the input selected by the given mode and returns its
 * value as text.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValue;
import jalvazo.project.qe.QEInputMode;

public class QENamelistGetInquiry extends QEInputInquiry {

    private String keyNamelist;
    private String keyValue;

    /**
     * The namelist key is upper-cased, so "system" and "SYSTEM" reach the same namelist; the
     * variable key is kept exactly as given.
     */
    public QENamelistGetInquiry(String path, QEInputMode inputMode, String keyNamelist, String keyValue) {
        super(path, false, inputMode);

        if (keyNamelist == null || keyNamelist.isEmpty()) {
            throw new IllegalArgumentException("keyNamelist is null.");
        }

        if (keyValue == null || keyValue.isEmpty()) {
            throw new IllegalArgumentException("keyValue is null.");
        }

        this.keyNamelist = keyNamelist.toUpperCase();
        this.keyValue = keyValue;
    }

    @Override
    protected String execute(QEInput input) {
        if (input == null) {
            return null;
        }

        QENamelist namelist = input.getNamelist(this.keyNamelist);
        if (namelist == null) {
            return null;
        }

        // A missing namelist or variable gives null, which the base inquiry replaces with the
        // project path.
        QEValue value = namelist.getValue(this.keyValue);
        if (value == null) {
            return null;
        }

        return value.getCharacterValue();
    }
}
