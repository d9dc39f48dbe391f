package jalvazo.project.property.xyz;

import jalvazo.project.property.ReadOnlyGeometry;

/**
 * A read-only view with no state of its own, so all instances behave alike.
 */
public final class ReadOnlyXYZGeometry implements ReadOnlyGeometry {

    // the geometry is not kept: nothing reads it
    public ReadOnlyXYZGeometry(XYZGeometry geometry) {
    }
}
