package jalvazo.run;

// a kind of calculation, wrapping the type of its program (e.g. an NNP or TB3 running type).
public class RunningType {

    private Enum<?> type;

    public RunningType(Enum<?> type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }

        this.type = type;
    }

    @Override
    public String toString() {
        return this.type.toString();
    }
}
