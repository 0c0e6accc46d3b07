/*
 * Stand-in for the camera library's output: one stream of a format, from a source, with its
 * settings; d builds it.
 */
package J;

import K.J0_2;
import K.L0_2;
import K.N0_2;

public final class f_2 {
    public final L0_2 format;
    public final J0_2 source;
    public final N0_2 settings;

    private f_2(L0_2 format, J0_2 source, N0_2 settings) {
        this.format = format;
        this.source = source;
        this.settings = settings;
    }

    public static f_2 d(L0_2 format, J0_2 source, N0_2 settings) {
        return new f_2(format, source, settings);
    }
}
