package jalvazo.app.project.viewer.result.movie;

// told when a movie shows one of its geometries
@FunctionalInterface
public interface GeometryShown<G> {

    public void onGeometryShown(int index, int numGeometries, G geometry);
}
