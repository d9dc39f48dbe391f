package jalvazo.advancephase.inputinterface;

/**
 * An AdvancePHASE input file seen as blocks of entries: the input whose changes the listeners hear of.
 */
public interface InputInterface extends Input {
}
