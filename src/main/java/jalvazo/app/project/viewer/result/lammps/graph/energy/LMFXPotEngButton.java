/*
 * Decides whether a LAMMPS project gets a potential-energy graph button, and builds that button
 * when it is needed. Unlike the other energy buttons, it samples no values: the button is offered
 * whenever the thermo list has at least one entry. The wrapper it returns builds the button later,
 * and the button opens an LMFXPotEngViewer over the same project property.
 */
package jalvazo.app.project.viewer.result.lammps.graph.energy;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.property.lammps.LMProjectProperty;
import jalvazo.project.property.lammps.LMProjectThermoList;

import java.io.File;
import java.io.IOException;

public class LMFXPotEngButton extends NLFXGraphButton<LMFXPotEngViewer> {

    private static final String FILE_NAME = ".nanolabo.graph.poteng";

    private static final String BUTTON_TITLE = "Pot";

    private static final String BUTTON_SUBTITLE = ".Eng";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: limegreen";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: snow";

    public static NLFXResultButtonWrapper<LMFXPotEngButton> getWrapper(NLFXProjectController projectController,
            LMProject project) {
        if (projectController == null) {
            return null;
        }

        LMProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        LMProjectThermoList projectThermoList = projectProperty.getThermoList();
        // The raw count is used here without the isDone adjustment, so a single unfinished entry
        // is enough to offer the button.
        if (projectThermoList == null || projectThermoList.numThermos() < 1) {
            return null;
        }

        // The button is built only when the wrapper is invoked; if the project has no directory
        // path, it gets no property file.
        return () -> {
            LMFXPotEngButton button = new LMFXPotEngButton(projectController, projectProperty);

            String propPath = project == null ? null : project.getDirectoryPath();
            File propFile = propPath == null ? null : new File(propPath, FILE_NAME);
            if (propFile != null) {
                button.setPropertyFile(propFile);
            }

            return button;
        };
    }

    private LMProjectProperty projectProperty;

    private LMFXPotEngButton(NLFXProjectController projectController, LMProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);
        // getWrapper never passes null here, but any other caller that does gets an
        // IllegalArgumentException.
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
        this.setCommentStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected LMFXPotEngViewer createGraphViewer() throws IOException {
        // Returns no viewer when the inherited controller is null; otherwise each call builds a
        // new viewer.
        if (this.projectController == null) {
            return null;
        }

        return new LMFXPotEngViewer(this.projectController, this.projectProperty);
    }
}
