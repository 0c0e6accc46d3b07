/*
 * Stand-in for the camera library's lazy config, holding the initializer that would build it.
 */
package k4;

public final class j_2 {
    public final Object initializer;

    public j_2(Object initializer) {
        this.initializer = initializer;
    }
}
