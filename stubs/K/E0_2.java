/*
 * Stand-in for the camera library's capture session: f is its error callback, or null.
 */
package K;

public class E0_2 {
    public B0_2 f;
}
