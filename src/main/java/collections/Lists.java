/*
 * Appends every element of one list to another.
 */
package collections;

import java.util.Collection;
import java.util.List;

public final class Lists {

    private Lists() {
    }

    public static void addAll(List from, Collection into) {
        into.addAll(from);
    }
}
