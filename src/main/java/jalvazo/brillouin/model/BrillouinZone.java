/*
 * Empty public class with no fields, methods or state.
 */
package jalvazo.brillouin.model;

public class BrillouinZone {
}
