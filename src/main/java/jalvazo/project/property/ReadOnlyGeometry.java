package jalvazo.project.property;

// a geometry of a result, to be read only
public interface ReadOnlyGeometry {
}
