/*
 * A callback, usable as a lambda, told whether pro mode holds.
 */
package jalvazo.com.license;

@FunctionalInterface
public interface Licensed {

    public void onLicensed(boolean proMode);
}
