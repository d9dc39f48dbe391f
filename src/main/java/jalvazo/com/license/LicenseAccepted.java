/*
 * Outcomes of the acceptance check; only NOT_ACCEPTED counts as refused.
 */
package jalvazo.com.license;

public enum LicenseAccepted {

    ACCEPTED,

    ACCEPTED_BUT_ILLEGAL_VERSION,

    NOT_ACCEPTED;
}
