/*
 * Stand-in for the camera library's output combination: the outputs that a session opens together,
 * in the order a adds them.
 */
package K;

import J.f_2;

import java.util.ArrayList;
import java.util.List;

public final class I0_2 {
    public final List<f_2> outputs = new ArrayList<>();

    public void a(f_2 output) {
        outputs.add(output);
    }
}
