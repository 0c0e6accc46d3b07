/*
 * Stand-in for the camera library's session error codes: the one that SessionResetAction reports.
 */
package K;

public enum C0_2 {
    SESSION_ERROR_SURFACE_NEEDS_RESET
}
