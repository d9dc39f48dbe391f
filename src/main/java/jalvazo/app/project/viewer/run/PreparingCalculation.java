package jalvazo.app.project.viewer.run;

// prepares a calculation before it runs (e.g. edits its input); false cancels it.
@FunctionalInterface
public interface PreparingCalculation {

    public boolean prepareCalculation(RunEvent<?> runEvent);
}
