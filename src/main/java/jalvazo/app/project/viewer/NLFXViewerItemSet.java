/*
 * Caches menu items by their text, so each getter returns the same NLFXViewerItem on every call.
 * Subclasses choose which items appear, and in what order, through getItems. Each protected getter
 * pairs an icon, a text and a controller call, and the item is built and given its action only on
 * the first call for that text.
 */
package jalvazo.app.project.viewer;

import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.svg.SVGLibrary.SVGData;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

// the items of a project's menu for one calculation kind; each item is made once
public abstract class NLFXViewerItemSet {

	/**
	 * Keyed by item text, the same text that ViewerActions uses to look up hidden menus.
	 */
	private Map<String, NLFXViewerItem> items;

	protected NLFXViewerItemSet() {
		this.items = new HashMap<>();
	}

	public abstract NLFXViewerItem[] getItems();

	/**
	 * computeIfAbsent builds the item only once: a later call with the same text returns the first
	 * item and ignores the icon and action it is given.
	 */
	private NLFXViewerItem getItem(SVGData svgData, String text, Consumer<NLFXProjectController> onSelected) {
		return this.items.computeIfAbsent(text, key -> {
			NLFXViewerItem item = new NLFXViewerItem(svgData, text);
			item.setOnSelected(onSelected);
			return item;
		});
	}

	protected NLFXViewerItem getAtomsViewerItem() {
		return this.getItem(SVGData.ATOMS, "Atoms Viewer", controller -> controller.showAtomsViewer());
	}

	protected NLFXViewerItem getInputFileItem() {
		return this.getItem(SVGData.FILE_TEXT, "Input File", controller -> controller.showInputFile());
	}

	protected NLFXViewerItem getAlternativeEditorItem() {
		return this.getItem(SVGData.EDIT, "Editor", controller -> controller.showAlternativeEditor());
	}

	protected NLFXViewerItem getModelerItem() {
		return this.getItem(SVGData.BUILD, "Modeler", controller -> controller.showModeler());
	}

	protected NLFXViewerItem getJupyterItem() {
		// Unlike most items, this one uploads to Jupyter rather than showing a view.
		return this.getItem(SVGData.OUT, "Jupyter", controller -> controller.uploadToJupyter());
	}

	protected NLFXViewerItem getDesignerItem() {
		return this.getItem(SVGData.PALETTE, "Designer", controller -> controller.showDesigner());
	}

	protected NLFXViewerItem getSaveFileItem() {
		return this.getItem(SVGData.SAVE, "Save", controller -> controller.saveFile());
	}

	protected NLFXViewerItem getSaveAsFileItem() {
		return this.getItem(SVGData.COPY, "Save As", controller -> controller.saveAsFile());
	}

	protected NLFXViewerItem getScreenShotItem() {
		return this.getItem(SVGData.CAMERA, "Screen Shot", controller -> controller.screenShot());
	}

	protected NLFXViewerItem getRunItem() {
		return this.getItem(SVGData.RUN, "Run", controller -> controller.runCalculation());
	}

	protected NLFXViewerItem getResultItem() {
		return this.getItem(SVGData.RESULT, "Result", controller -> controller.showResult());
	}

	protected NLFXViewerItem getChangeCalcItem() {
		return this.getItem(SVGData.ARROW_ROUND, "Change Calculation", controller -> controller.changeCalculation());
	}

	// a NeuralMD grand project made from the project
	protected NLFXViewerItem getGrandProjectItem() {
		return this.getItem(SVGData.GEAR, "Grand Project", controller -> controller.createGrandProject());
	}
}
