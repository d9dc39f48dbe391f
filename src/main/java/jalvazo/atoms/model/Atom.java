/*
 * Represents one named atom at Cartesian coordinates, optionally attached to a Cell. Renaming or
 * moving an attached atom makes that cell notify its listeners. The cell sets and clears the
 * back-reference through setCell as atoms are added or removed.
 */
package jalvazo.atoms.model;

import jalvazo.atoms.element.ElementUtil;

public class Atom {

    private String name;

    private double x;
    private double y;
    private double z;

    /**
     * Null while detached; changes made in that state notify nobody.
     */
    private Cell cell;

    public Atom(String name, double x, double y, double z) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("name is empty.");
        }

        this.name = name.trim();
        this.x = x;
        this.y = y;
        this.z = z;
        this.cell = null;
    }

    protected void setCell(Cell cell) {
        this.cell = cell;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // Unlike the constructor, this ignores a blank or null name instead of throwing.
        if (name == null || name.trim().isEmpty()) {
            return;
        }

        this.name = name.trim();
        if (this.cell != null) {
            this.cell.fireCellChanged();
        }
    }

    public int getAtomNum() {
        return ElementUtil.toAtomNum(this.name);
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        if (this.cell != null) {
            this.cell.fireCellChanged();
        }
    }
}
