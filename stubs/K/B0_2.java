/*
 * Stand-in for the camera library's session error callback, which the session's user sets.
 */
package K;

public interface B0_2 {
    void a(E0_2 session, C0_2 error);
}
