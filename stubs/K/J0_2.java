/*
 * Stand-in for the camera library's stream source, which an output reads its frames from.
 */
package K;

public class J0_2 {
}
