/*
 * Holds the atoms viewer's drawing settings and their defaults. Sizes are clamped to a small
 * positive minimum, and null colours are ignored. Per-element colours are stored under the
 * canonical symbol from ElementUtil, so labels such as "fe2" and "Fe" share one entry, and lookups
 * fall back to the element's default colour. copy gives a design with its own colour map, so a
 * viewer can keep settings apart from the caller's object.
 */
package jalvazo.atoms.design;

import jalvazo.atoms.element.ElementUtil;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.paint.Color;

// how the atoms viewer draws a cell: sizes, bonds, lattice box and colours
public class Design {

    private double atomScale;

    private double bondWidth;

    private boolean showingBonds;

    private boolean showingCell;

    private Color backColor;

    /**
     * Keyed by element symbol; an empty map means every element is drawn in its default colour.
     */
    private Map<String, Color> atomColors;

    public Design() {
        this.atomScale = 0.5;
        this.bondWidth = 0.12;
        this.showingBonds = true;
        this.showingCell = true;
        this.backColor = Color.WHITE;
        this.atomColors = new HashMap<>();
    }

    /**
     * The entries go into the new design's own map, so a later setAtomColor on either design
     * leaves the other unchanged.
     */
    public Design copy() {
        Design design = new Design();
        design.atomScale = this.atomScale;
        design.bondWidth = this.bondWidth;
        design.showingBonds = this.showingBonds;
        design.showingCell = this.showingCell;
        design.backColor = this.backColor;
        design.atomColors.putAll(this.atomColors);
        return design;
    }

    public double getAtomScale() {
        return this.atomScale;
    }

    public void setAtomScale(double atomScale) {
        // Values below 0.01, e.g. 0 or -1, become 0.01, which keeps the sphere radii derived from
        // this scale positive.
        this.atomScale = Math.max(0.01, atomScale);
    }

    public double getBondWidth() {
        return this.bondWidth;
    }

    public void setBondWidth(double bondWidth) {
        // Same lower bound as the atom scale, so bond cylinders keep a positive radius.
        this.bondWidth = Math.max(0.01, bondWidth);
    }

    public boolean isShowingBonds() {
        return this.showingBonds;
    }

    public void setShowingBonds(boolean showingBonds) {
        this.showingBonds = showingBonds;
    }

    public boolean isShowingCell() {
        return this.showingCell;
    }

    public void setShowingCell(boolean showingCell) {
        this.showingCell = showingCell;
    }

    public Color getBackColor() {
        return this.backColor;
    }

    public void setBackColor(Color backColor) {
        if (backColor != null) {
            this.backColor = backColor;
        }
    }

    // colour of an element, the default one unless set
    public Color getAtomColor(String name) {
        // An unknown label gives atom number 0, and its element name is null. setAtomColor never
        // stores a null key, so the lookup misses and getDefaultColor returns HOTPINK.
        int atomNum = ElementUtil.toAtomNum(name);
        Color color = this.atomColors.get(ElementUtil.toElementName(atomNum));
        return color != null ? color : ElementUtil.getDefaultColor(atomNum);
    }

    public void setAtomColor(String name, Color color) {
        // Labels that resolve to no element are ignored, and so are null colours.
        String element = ElementUtil.toElementName(ElementUtil.toAtomNum(name));
        if (element != null && color != null) {
            this.atomColors.put(element, color);
        }
    }
}
