package jalvazo.app.project.viewer.result;

// makes a button of the result explorer, once the explorer decides to show it
@FunctionalInterface
public interface NLFXResultButtonWrapper<B extends NLFXResultButton<?, ?>> {

    public B createButton();
}
