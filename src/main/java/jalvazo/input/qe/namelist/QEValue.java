package jalvazo.input.qe.namelist;

// a value of a namelist, read as its callers want it; toString() gives "name = literal"
public interface QEValue {

    String getName();

    int getIntegerValue();

    double getRealValue();

    boolean getLogicalValue();

    // the text of a character value, or the literal of another value
    String getCharacterValue();
}
