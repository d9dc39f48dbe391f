/*
 * Four constants, A, B, C and ANGLE, with no fields or behaviour.
 */
package jalvazo.app.project.viewer.result.tb3.graph.opt;

public enum TB3LatticeViewerType {

    A, B, C, ANGLE

}
