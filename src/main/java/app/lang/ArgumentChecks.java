/*
 * Null and equality checks for the app's classes, handed on to Kotlin's Intrinsics.
 */
package app.lang;

import kotlin.jvm.internal.Intrinsics;

public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    public static void checkParameterNotNull(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }
}
