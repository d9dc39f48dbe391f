/*
 * Decides whether a LAMMPS project gets a total-energy graph button, and builds that button when
 * it is needed. getWrapper checks the controller, the project property and its thermo list. It
 * then samples a few thermo entries and offers the button only if a sampled total energy differs
 * from the potential energy; otherwise it returns null. The wrapper it returns builds the button
 * later, and the button opens an LMFXTotEngViewer over the same project property.
 */
package jalvazo.app.project.viewer.result.lammps.graph.energy;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.NLFXResultButtonWrapper;
import jalvazo.app.project.viewer.result.graph.NLFXGraphButton;
import jalvazo.project.lammps.LMProject;
import jalvazo.project.property.lammps.LMProjectProperty;
import jalvazo.project.property.lammps.LMProjectThermo;
import jalvazo.project.property.lammps.LMProjectThermoList;

import java.io.File;
import java.io.IOException;

public class LMFXTotEngButton extends NLFXGraphButton<LMFXTotEngViewer> {

    private static final String FILE_NAME = ".nanolabo.graph.toteng";

    private static final String BUTTON_TITLE = "Tot";

    private static final String BUTTON_SUBTITLE = ".Eng";

    private static final String BUTTON_FONT_COLOR = "-fx-text-fill: limegreen";

    private static final String BUTTON_BACKGROUND = "-fx-background-color: snow";

    private static final int NUM_STEP = 4;

    /**
     * A sampled entry counts as having total energy equal to potential energy when the two differ
     * by at most this tolerance.
     */
    private static final double ZERO_THR = 1.0e-10;

    public static NLFXResultButtonWrapper<LMFXTotEngButton> getWrapper(NLFXProjectController projectController,
            LMProject project) {
        if (projectController == null) {
            return null;
        }

        LMProjectProperty projectProperty = project == null ? null : project.getProperty();
        if (projectProperty == null) {
            return null;
        }

        LMProjectThermoList projectThermoList = projectProperty.getThermoList();
        if (projectThermoList == null) {
            return null;
        }

        int numData = projectThermoList.numThermos();
        // An unfinished list leaves its last entry out of the count, so that entry is never
        // sampled; for example, 5 entries not yet done give numData 4.
        if (!projectThermoList.isDone()) {
            numData--;
        }

        if (numData < 1) {
            return null;
        }

        // sample about NUM_STEP points, the last one clamped to the final entry
        int step = Math.max(1, numData / NUM_STEP);
        int loopEnd;
        // This empty loop only moves loopEnd to the first value of 1 + k*step at or above numData;
        // for example, numData 10 with step 2 gives loopEnd 11.
        for (loopEnd = 1; loopEnd < numData; loopEnd += step) {
        }

        boolean allSame = true;
        for (int i = 0; i < loopEnd; i += step) {
            // With numData 10, i runs 0, 2, …, 10 and j takes 0, 2, 4, 6, 8, 9, so the final entry
            // is always sampled. With fewer than 4 entries, every entry is checked.
            int j = Math.min(i, numData - 1);
            LMProjectThermo projectThermo = projectThermoList.getThermo(j);
            // Null entries are skipped, so if every sampled entry is null the button is not
            // offered.
            if (projectThermo != null) {
                double potEng = projectThermo.getPotEng();
                double totEng = projectThermo.getTotEng();
                if (Math.abs(potEng - totEng) > ZERO_THR) {
                    allSame = false;
                    break;
                }
            }
        }

        if (allSame) {
            return null;
        }

        // The button is built only when the wrapper is invoked; if the project has no directory
        // path, it gets no property file.
        return () -> {
            LMFXTotEngButton button = new LMFXTotEngButton(projectController, projectProperty);

            String propPath = project == null ? null : project.getDirectoryPath();
            File propFile = propPath == null ? null : new File(propPath, FILE_NAME);
            if (propFile != null) {
                button.setPropertyFile(propFile);
            }

            return button;
        };
    }

    private LMProjectProperty projectProperty;

    private LMFXTotEngButton(NLFXProjectController projectController, LMProjectProperty projectProperty) {
        super(projectController, BUTTON_TITLE, BUTTON_SUBTITLE);
        if (projectProperty == null) {
            throw new IllegalArgumentException("projectProperty is null.");
        }

        this.projectProperty = projectProperty;
        this.setIconStyle(BUTTON_BACKGROUND);
        this.setTitleStyle(BUTTON_FONT_COLOR);
        this.setCommentStyle(BUTTON_FONT_COLOR);
    }

    @Override
    protected LMFXTotEngViewer createGraphViewer() throws IOException {
        // Returns no viewer when the inherited controller is null; otherwise each call builds a
        // new viewer over the stored property.
        if (this.projectController == null) {
            return null;
        }

        return new LMFXTotEngViewer(this.projectController, this.projectProperty);
    }
}
