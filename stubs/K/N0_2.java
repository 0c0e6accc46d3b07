/*
 * Stand-in for the camera library's output settings; e is the default that CaptureRequests passes.
 */
package K;

public final class N0_2 {
    public static final N0_2 e = new N0_2();
}
