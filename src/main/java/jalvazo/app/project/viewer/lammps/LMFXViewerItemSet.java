/*
 * Lists the viewer items for a LAMMPS project in the order getItems returns them: atoms view,
 * input file, modeler, Jupyter, designer, saving, screenshot, run, result, calculation change and
 * grand project.
 */
package jalvazo.app.project.viewer.lammps;

import jalvazo.app.project.viewer.NLFXViewerItem;
import jalvazo.app.project.viewer.NLFXViewerItemSet;

public final class LMFXViewerItemSet extends NLFXViewerItemSet {

    @Override
    public NLFXViewerItem[] getItems() {
        return new NLFXViewerItem[] { this.getAtomsViewerItem(), this.getInputFileItem(), this.getModelerItem(), this.getJupyterItem(), this.getDesignerItem(),
                this.getSaveFileItem(), this.getSaveAsFileItem(), this.getScreenShotItem(), this.getRunItem(), this.getResultItem(), this.getChangeCalcItem(),
                this.getGrandProjectItem() };
    }
}
