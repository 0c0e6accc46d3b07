/*
 * Stand-in for the camera library's stream format: the three formats that capture/CaptureRequests
 * names.
 */
package K;

public enum L0_2 {
    PRIV, JPEG, JPEG_R
}
