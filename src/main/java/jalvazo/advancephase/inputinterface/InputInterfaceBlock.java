package jalvazo.advancephase.inputinterface;

/**
 * A block of an AdvancePHASE input file (name{ ... }), holding entries and blocks.
 */
public interface InputInterfaceBlock extends InputInterfaceData {
}
