package jalvazo.project.property.xyz;

import jalvazo.project.property.ReadOnlyGeometry;

public final class ReadOnlyXYZGeometry implements ReadOnlyGeometry {

    private XYZGeometry geometry;

    public ReadOnlyXYZGeometry(XYZGeometry geometry) {
        if (geometry == null) {
            throw new IllegalArgumentException("geometry is null.");
        }

        this.geometry = geometry;
    }

    @Override
    public int numAtoms() {
        return this.geometry.numAtoms();
    }

    @Override
    public double[][] getLattice() {
        return this.geometry.getLattice();
    }

    @Override
    public String[] getNames() {
        return this.geometry.getNames();
    }

    @Override
    public double[] getCoordinates() {
        return this.geometry.getCoordinates();
    }
}
