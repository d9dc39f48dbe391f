/*
 * Plots the per-atom gap between DFT and NNP energies in meV, with one series; the atom count is
 * refreshed before each reload and reloads are refused without atoms.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.HMCProjectRuninfo;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;

public final class HMCFXPerDftErrEngViewerController extends HMCFXPerDftViewerController {

    /**
     * Read once in the constructor, so projectProperty must not be null here.
     */
    private HMCProjectRuninfo projectRuninfo;

    /**
     * Stays 0 until the first beforeOnReloadData call.
     */
    private int numAtoms;

    protected HMCFXPerDftErrEngViewerController(NLFXProjectController projectController,
            HMCProjectProperty projectProperty) {
        super(projectController, projectProperty, false);

        this.numAtoms = 0;
        this.projectRuninfo = projectProperty.getRuninfo();
    }

    @Override
    protected boolean beforeOnReloadData() {
        // Returns true only for a positive atom count; missing run info counts as zero atoms.
        this.numAtoms = this.projectRuninfo == null ? 0 : this.projectRuninfo.getNumAtoms();
        if (this.numAtoms > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected String getGraphLabel() {
        return "E(DFT) - E(NNP) / (meV/atom)";
    }

    @Override
    protected String getSeriesName(boolean seriesFlag) {
        return "E(DFT) - E(NNP)";
    }

    @Override
    protected double getSeriesValue(HMCPerDftData data, int iStep, boolean seriesFlag) {
        // With no positive count the divisor falls back to 1.0 so the value stays finite. Example:
        // DFT -120.50 eV, NNP -120.56 eV, 64 atoms gives 1000 * 0.06 / 64 = 0.9375 meV/atom.
        double numAtoms = this.numAtoms > 0 ? this.numAtoms : 1.0;
        return data == null ? 0.0
                : 1000.0 * (data.getDftEnergy(iStep) - data.getNnpEnergy(iStep)) / numAtoms;
    }
}
