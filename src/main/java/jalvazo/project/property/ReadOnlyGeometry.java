package jalvazo.project.property;

// a geometry of a result, to be read only
public interface ReadOnlyGeometry {

    public int numAtoms();

    public double[][] getLattice();

    public String[] getNames();

    public double[] getCoordinates();
}
