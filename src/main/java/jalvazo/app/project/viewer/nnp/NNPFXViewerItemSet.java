/*
 * Builds the menu items of the NNP viewer. When a parent mode is given, the menu offers a return
 * item with the editor, input file and save items; without one it offers import, split, run and
 * result items instead of the return item. The items defined here are created on first request and
 * cached in fields, and their handlers build a new FileImporter or FileSplitter for the controller
 * passed at selection time.
 */
package jalvazo.app.project.viewer.nnp;

import jalvazo.app.NLFXMainController;
import jalvazo.app.project.viewer.NLFXViewerItem;
import jalvazo.app.project.viewer.NLFXViewerItemSet;
import jalvazo.com.svg.SVGLibrary;
import jalvazo.project.Project;
import jalvazo.project.ProjectMode;

public final class NNPFXViewerItemSet extends NLFXViewerItemSet {

    /**
     * Applied to the two import items and the split item.
     */
    private static final String SMALL_FONT_STYLE = "-fx-font-size: 0.916667em";

    /**
     * Mode to return to; null selects the full menu without the return item.
     */
    private ProjectMode parentMode;

    private NLFXViewerItem backToParentItem;
    private NLFXViewerItem importTrainingItem;
    private NLFXViewerItem importTestingItem;
    private NLFXViewerItem splitTrainingItem;

    public NNPFXViewerItemSet(ProjectMode parentMode) {
        super();
        this.parentMode = parentMode;
        this.backToParentItem = null;
        this.importTrainingItem = null;
        this.importTestingItem = null;
        this.splitTrainingItem = null;
    }

    @Override
    public NLFXViewerItem[] getItems() {
        if (this.parentMode != null) {
            return new NLFXViewerItem[] { this.getAlternativeEditorItem(),
                    this.getBackToParentItem(), this.getInputFileItem(), this.getSaveFileItem(), this.getSaveAsFileItem() };
        } else {
            return new NLFXViewerItem[] { this.getAlternativeEditorItem(),
                    this.getInputFileItem(), this.getImportTestingItem(), this.getImportTrainingItem(), this.getSplitTrainingItem(),
                    this.getSaveFileItem(), this.getSaveAsFileItem(), this.getRunItem(), this.getResultItem() };
        }
    }

    private NLFXViewerItem getBackToParentItem() {
        if (this.backToParentItem == null) {
            // The fallback label applies only if parentMode is null, and getItems requests this
            // item only when it is not.
            String parentName = this.parentMode == null ? "????" : this.parentMode.getShortName();
            this.backToParentItem = new NLFXViewerItem(SVGLibrary.SVGData.ARROW_LEFT, "Return to " + parentName);
            this.backToParentItem.setOnSelected(controller -> {
                if (controller == null) {
                    return;
                }

                if (this.parentMode != null) {
                    Project project = controller.getProject();
                    if (project != null) {
                        // Switches the project back to the parent mode, then refreshes the
                        // explorer entry so the change appears there.
                        project.setMode(this.parentMode);

                        NLFXMainController mainController = controller.getMainController();
                        if (mainController != null) {
                            mainController.refreshProjectOnExplorer(project);
                        }
                    }
                }
            });
        }

        return this.backToParentItem;
    }

    private NLFXViewerItem getImportTrainingItem() {
        if (this.importTrainingItem == null) {
            this.importTrainingItem = new NLFXViewerItem(SVGLibrary.SVGData.INTO, "Import TRAIN-data");
            this.importTrainingItem.setStyle(SMALL_FONT_STYLE);
            this.importTrainingItem.setOnSelected(controller -> {
                if (controller == null) {
                    return;
                }

                FileImporter fileImporter = new FileImporter(controller);
                // False here pairs with the TRAIN label; the test item passes true.
                fileImporter.importFileOfNNP(false);
            });
        }
        return this.importTrainingItem;
    }

    private NLFXViewerItem getImportTestingItem() {
        if (this.importTestingItem == null) {
            this.importTestingItem = new NLFXViewerItem(SVGLibrary.SVGData.INTO, "Import TEST-data");
            this.importTestingItem.setStyle(SMALL_FONT_STYLE);
            this.importTestingItem.setOnSelected(controller -> {
                if (controller == null) {
                    return;
                }

                FileImporter fileImporter = new FileImporter(controller);
                fileImporter.importFileOfNNP(true);
            });
        }
        return this.importTestingItem;
    }

    private NLFXViewerItem getSplitTrainingItem() {
        if (this.splitTrainingItem == null) {
            this.splitTrainingItem = new NLFXViewerItem(SVGLibrary.SVGData.SPLIT, "Split TRAIN-data");
            this.splitTrainingItem.setStyle(SMALL_FONT_STYLE);
            this.splitTrainingItem.setOnSelected(controller -> {
                if (controller == null) {
                    return;
                }

                // A new splitter per selection, holding nothing but the controller.
                FileSplitter fileSplitter = new FileSplitter(controller);
                fileSplitter.splitFileOfNNP();
            });
        }
        return this.splitTrainingItem;
    }
}
