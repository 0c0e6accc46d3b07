/*
 * Stand-in for the camera library's config initializer; kind picks which config it builds.
 */
package R;

public final class a_2 {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }
}
