/*
 * Set and membership helpers over signature arrays, handed on to Kotlin's array functions.
 */
package app.collections;

import android.content.pm.Signature;

import java.util.Set;

import kotlin.collections.ArraysKt;

public final class SignatureUtils {

    private SignatureUtils() {
    }

    public static Set<Signature> toSet(Signature[] signatures) {
        return ArraysKt.toSet(signatures);
    }

    public static boolean contains(Signature[] signatures, Signature signature) {
        return ArraysKt.contains(signatures, signature);
    }
}
