/*
 * Builds a panel of controls that edit the Design of an AtomsViewer. Each control starts from the
 * viewer's current design. Every change goes through change, which copies the current design,
 * applies one setting to the copy and sets the copy on the viewer. The list of elements is built
 * once, from the atoms of the viewer's cell, when the panel is made.
 */
package jalvazo.app.project.viewer.designer;

import jalvazo.atoms.design.Design;
import jalvazo.atoms.element.ElementUtil;
import jalvazo.atoms.model.Atom;
import jalvazo.atoms.viewer.AtomsViewer;

import java.util.TreeSet;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.layout.GridPane;

// the designer of a project tab: atom size, bonds, lattice box and colours of the atoms viewer
public final class NLFXDesigner {

	private AtomsViewer atomsViewer;

	private GridPane pane;

	public NLFXDesigner(AtomsViewer atomsViewer) {
		if (atomsViewer == null) {
			throw new IllegalArgumentException("atomsViewer is null.");
		}

		this.atomsViewer = atomsViewer;
		Design design = atomsViewer.getDesign();

		this.pane = new GridPane();
		this.pane.setHgap(6.0);
		this.pane.setVgap(8.0);
		this.pane.setPadding(new Insets(10.0));

		// Atom scale runs from 0.1 to 1.5 and bond width from 0.02 to 0.5.
		Slider atomSlider = new Slider(0.1, 1.5, design.getAtomScale());
		atomSlider.valueProperty().addListener((o, v1, v2) -> this.change(d -> d.setAtomScale(v2.doubleValue())));
		Slider bondSlider = new Slider(0.02, 0.5, design.getBondWidth());
		bondSlider.valueProperty().addListener((o, v1, v2) -> this.change(d -> d.setBondWidth(v2.doubleValue())));
		CheckBox bondCheck = new CheckBox("Bonds");
		bondCheck.setSelected(design.isShowingBonds());
		bondCheck.selectedProperty().addListener((o, v1, v2) -> this.change(d -> d.setShowingBonds(v2)));
		CheckBox cellCheck = new CheckBox("Lattice");
		cellCheck.setSelected(design.isShowingCell());
		cellCheck.selectedProperty().addListener((o, v1, v2) -> this.change(d -> d.setShowingCell(v2)));
		ColorPicker backPicker = new ColorPicker(design.getBackColor());
		backPicker.valueProperty().addListener((o, v1, v2) -> this.change(d -> d.setBackColor(v2)));

		TreeSet<String> elements = new TreeSet<>();
		// Names come from the atomic number, or from the atom's own name when the number has no
		// element; the TreeSet sorts them and removes duplicates, so atoms O, H, H give [H, O].
		for (Atom atom : atomsViewer.getCell().listAtoms(true)) {
			String element = ElementUtil.toElementName(atom.getAtomNum());
			elements.add(element == null ? atom.getName() : element);
		}
		ComboBox<String> elementCombo = new ComboBox<>();
		elementCombo.getItems().setAll(elements);
		ColorPicker atomPicker = new ColorPicker();
		// Setting the picker fires its own listener below, which writes that colour back to the
		// design for the selected element.
		elementCombo.valueProperty().addListener((o, v1, v2) -> atomPicker.setValue(this.atomsViewer.getDesign().getAtomColor(v2)));
		atomPicker.valueProperty().addListener((o, v1, v2) -> {
			String element = elementCombo.getValue();
			// With no element selected, for example when there are no atoms, picker changes are
			// ignored.
			if (element != null) {
				this.change(d -> d.setAtomColor(element, v2));
			}
		});
		// Selection is made after both listeners are in place, so the picker shows the first
		// element's colour.
		elementCombo.getSelectionModel().selectFirst();

		this.pane.addRow(0, new Label("Atom size"), atomSlider);
		this.pane.addRow(1, new Label("Bond width"), bondSlider);
		this.pane.addRow(2, bondCheck, cellCheck);
		this.pane.addRow(3, new Label("Background"), backPicker);
		this.pane.addRow(4, elementCombo, atomPicker);
	}

	private void change(Consumer<Design> changing) {
		// Works on a copy, so the viewer's design changes only through setDesign.
		Design design = this.atomsViewer.getDesign().copy();
		changing.accept(design);
		this.atomsViewer.setDesign(design);
	}

	public Node getNode() {
		return this.pane;
	}
}
