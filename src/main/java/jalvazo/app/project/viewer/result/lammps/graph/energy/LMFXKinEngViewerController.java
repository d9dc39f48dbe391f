/*
 * Supplies the kinetic-energy parts of the thermo graph to the shared base controller: the title,
 * a unit label picked by the base's isRealUnits check, and the kinetic energy read from each
 * thermo entry.
 */
package jalvazo.app.project.viewer.result.lammps.graph.energy;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.lammps.graph.LMFXThermoViewerController;
import jalvazo.project.property.lammps.LMProjectProperty;
import jalvazo.project.property.lammps.LMProjectThermo;

public class LMFXKinEngViewerController extends LMFXThermoViewerController {

    public LMFXKinEngViewerController(NLFXProjectController projectController, LMProjectProperty projectProperty) {
        super(projectController, projectProperty);
    }

    @Override
    protected String getTitle() {
        return "Kinetic energy";
    }

    @Override
    protected String getUnit() {
        if (this.isRealUnits()) {
            return "(kcal/mol)";
        } else {
            return "(eV)";
        }
    }

    @Override
    protected double getValue(LMProjectThermo projectThermo) {
        // A null thermo entry is plotted as 0.0 rather than causing an error.
        return projectThermo == null ? 0.0 : projectThermo.getKinEng();
    }
}
