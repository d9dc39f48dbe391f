/*
 * One class serves every lattice graph button, parameterised by a lattice type whose constant name
 * picks the subtitle, the settings file and the controller kind.
 */
package jalvazo.app.project.viewer.result.tb3.graph.opt;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphViewerController;
import jalvazo.project.property.tb3.TB3ProjectProperty;
import jalvazo.project.tb3.TB3Project;

import java.util.Locale;

// a lattice constant (a, b, c) or the angles of the lattice through a relaxation
public final class TB3FXOptLatticeButton extends TB3FXOptButton {

    /**
     * Kept for createController; its name has to match a Kind constant.
     */
    private TB3LatticeViewerType latticeType;

    public static NLFXResultButtonWrapper<TB3FXOptLatticeButton> getWrapper(NLFXProjectController projectController,
            TB3Project project, TB3LatticeViewerType latticeType) {
        TB3ProjectProperty projectProperty = getPropertyWithSteps(projectController, project);
        // A null type gives no wrapper, since the constructor calls latticeType.name().
        return projectProperty == null || latticeType == null ? null
                : () -> new TB3FXOptLatticeButton(projectController, project, projectProperty, latticeType);
    }

    private TB3FXOptLatticeButton(NLFXProjectController projectController, TB3Project project, TB3ProjectProperty projectProperty,
            TB3LatticeViewerType latticeType) {
        // A type named B gives subtitle ".b" and file ".nanolabo.graph.tb3opt.lattice.b".
        // Locale.ROOT keeps the lower-casing the same under any default locale.
        super(projectController, project, projectProperty, "." + latticeType.name().toLowerCase(Locale.ROOT),
                ".nanolabo.graph.tb3opt.lattice." + latticeType.name().toLowerCase(Locale.ROOT));
        this.latticeType = latticeType;
    }

    @Override
    protected NLFXGraphViewerController createController() {
        // Kind.valueOf throws IllegalArgumentException when the type's name has no matching Kind,
        // so the names here have to be A, B, C or ANGLE.
        return new TB3FXOptViewerController(this.projectController, this.projectProperty,
                TB3FXOptViewerController.Kind.valueOf(this.latticeType.name()));
    }
}
