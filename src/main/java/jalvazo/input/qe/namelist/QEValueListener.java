package jalvazo.input.qe.namelist;

// told when a value of a namelist is set (or removed: the value is null)
@FunctionalInterface
public interface QEValueListener {

    void onValueChanged(QEValue value);
}
