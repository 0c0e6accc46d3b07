/*
 * Builds a message from a prefix, a number and a suffix.
 */
package text;

public final class Strings {

    private Strings() {
    }

    public static String wrap(String prefix, String suffix, int value) {
        return prefix + value + suffix;
    }
}
