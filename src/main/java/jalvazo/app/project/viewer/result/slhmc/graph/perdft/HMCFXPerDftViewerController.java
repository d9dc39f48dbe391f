/*
 * Base for the per-DFT graphs of the hybrid Monte Carlo run. Final methods pin the data source to
 * the per-DFT factory, together with the title, step name and step offset. Subclasses supply only
 * the axis label, the series name and the per-step value.
 */
package jalvazo.app.project.viewer.result.slhmc.graph.perdft;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.app.project.viewer.result.slhmc.graph.HMCFXGraphViewerController;
import jalvazo.project.property.slhmc.HMCProjectAbstractDataFactory;
import jalvazo.project.property.slhmc.HMCProjectProperty;
import jalvazo.project.property.slhmc.perdft.HMCPerDftData;
import jalvazo.project.property.slhmc.perdft.HMCProjectPerDft;

public abstract class HMCFXPerDftViewerController extends HMCFXGraphViewerController<HMCPerDftData, HMCProjectPerDft> {

    /**
     * twoSeries is passed unchanged to the base class; the temperature, energy and volume buttons
     * all pass false.
     */
    protected HMCFXPerDftViewerController(NLFXProjectController projectController, HMCProjectProperty projectProperty,
            boolean twoSeries) {
        super(projectController, projectProperty, twoSeries);

        this.setSeriesColor("limegreen");
    }

    @Override
    protected final HMCProjectAbstractDataFactory<HMCProjectPerDft> getProjectDataFactory(HMCProjectProperty projectProperty) {
        // Each hook tolerates null: a null property gives no factory, null project data gives no
        // data, and null data counts as zero steps.
        return projectProperty == null ? null : projectProperty.getPerDftFactory();
    }

    @Override
    protected final HMCPerDftData getData(HMCProjectPerDft projectData) {
        return projectData == null ? null : projectData.getPerDftData();
    }

    @Override
    protected final String getGraphTitle() {
        return "Hybrid Monte Carlo";
    }

    @Override
    protected final String getStepsName() {
        return "DFT";
    }

    @Override
    protected final int getNumOfSteps(HMCPerDftData data) {
        return data == null ? 0 : data.numPoints();
    }

    @Override
    protected final int getOffsetOfStep() {
        return 1;
    }
}
