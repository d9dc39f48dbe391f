/*
 * Deferred action run against a project controller when its queue drains.
 */
package jalvazo.app.grand;

@FunctionalInterface
public interface GrandProjectAction {

    void actionOnProject(NLFXGrandProjectController controller);

} // end GrandProjectAction
