/*
 * Sets or removes one variable in a named namelist of the input selected by the mode, with the
 * project opened for modification.
 */
package jalvazo.inquiry.event.qe;

import jalvazo.input.qe.QEInput;
import jalvazo.input.qe.namelist.QENamelist;
import jalvazo.input.qe.namelist.QEValueBase;
import jalvazo.project.qe.QEInputMode;

public class QENamelistSetInquiry extends QEInputInquiry {

    private String keyNamelist;
    private String keyValue;
    private String value;

    /**
     * Unlike the two keys, the value may be null; null means the variable is removed instead of
     * set.
     */
    public QENamelistSetInquiry(String path, QEInputMode inputMode,
            String keyNamelist, String keyValue, String value) {
        super(path, true, inputMode);

        if (keyNamelist == null || keyNamelist.isEmpty()) {
            throw new IllegalArgumentException("keyNamelist is null.");
        }

        if (keyValue == null || keyValue.isEmpty()) {
            throw new IllegalArgumentException("keyValue is null.");
        }

        this.keyNamelist = keyNamelist.toUpperCase();
        this.keyValue = keyValue;
        this.value = value;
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

        // A non-null value is wrapped by QEValueBase.getInstance under the key and stored with
        // setValue, e.g. value "30.0" for key "ecutwfc".
        if (this.value != null) {
            namelist.setValue(QEValueBase.getInstance(this.keyValue, this.value));

        } else {
            namelist.removeValue(this.keyValue);
        }

        return null;
    }
}
