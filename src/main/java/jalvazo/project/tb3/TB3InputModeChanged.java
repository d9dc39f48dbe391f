package jalvazo.project.tb3;

// told when the input mode of a ThreeBodyTB project changes
@FunctionalInterface
public interface TB3InputModeChanged {

    public void onInputModeChanged(TB3InputMode inputMode);
}
