/*
 * Holds the four inputs that decide how text is measured and broken into lines: a paint, a
 * direction heuristic, a line-break strategy and a hyphenation frequency. The values come either
 * from an existing PrecomputedText.Params or from separate arguments, and are kept as public final
 * fields. equals, hashCode and toString read attributes out of the paint each time they run
 * instead of comparing paint references. So two instances with distinct but identically configured
 * paints compare equal, and changing the paint after construction changes their outcome.
 */
package app.text;

import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {

    public final TextPaint textPaint;
    public final TextDirectionHeuristic textDirection;
    public final int breakStrategy;
    public final int hyphenationFrequency;

    /**
     * PrecomputedText.Params exists only from API 28, so this constructor can only be reached on
     * those levels; each value is taken through the params getters.
     */
    public TextLayoutParams(final PrecomputedText.Params params) {
        this.textPaint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    public TextLayoutParams(
            final TextPaint textPaint,
            final TextDirectionHeuristic textDirection,
            final int breakStrategy,
            final int hyphenationFrequency) {
        // On API 29 and above the arguments also build a PrecomputedText.Params before being stored; the fields
        // below are assigned the same way on every API level and do not use that result.
        if (Build.VERSION.SDK_INT >= 29) {
            new PrecomputedText.Params.Builder(textPaint)
                    .setBreakStrategy(breakStrategy)
                    .setHyphenationFrequency(hyphenationFrequency)
                    .setTextDirection(textDirection)
                    .build();
        }
        this.textPaint = textPaint;
        this.textDirection = textDirection;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    @Override
    public final boolean equals(Object object) {
        if (object == this) return true;
        if (!(object instanceof TextLayoutParams)) return false;
        TextLayoutParams other = (TextLayoutParams) object;
        int otherBreakStrategy = other.breakStrategy;
        TextPaint otherPaint = other.textPaint;
        // Compares paint attributes one at a time: floats with ==, font feature settings with the
        // null-tolerant TextUtils.equals, flags and elegant text height with ==, locales with
        // equals, the typeface null-safely, and the direction heuristic by reference. For example,
        // two separate paints both at text size 14 and scale 1, with all other checked settings
        // matching, make the two instances equal.
        return this.breakStrategy == otherBreakStrategy && this.hyphenationFrequency == other.hyphenationFrequency &&
                this.textPaint.getTextSize() == otherPaint.getTextSize() && this.textPaint.getTextScaleX() == otherPaint.getTextScaleX() &&
                this.textPaint.getTextSkewX() == otherPaint.getTextSkewX() && this.textPaint.getLetterSpacing() == otherPaint.getLetterSpacing() &&
                TextUtils.equals(this.textPaint.getFontFeatureSettings(), otherPaint.getFontFeatureSettings()) &&
                this.textPaint.getFlags() == otherPaint.getFlags() && this.textPaint.isElegantTextHeight() == otherPaint.isElegantTextHeight() &&
                this.textPaint.getTextLocales().equals(otherPaint.getTextLocales()) &&
                ( this.textPaint.getTypeface() == null ? otherPaint.getTypeface() == null : this.textPaint.getTypeface().equals(otherPaint.getTypeface())) &&
                this.textDirection == other.textDirection;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(
                this.textPaint.getTextSize(),
                this.textPaint.getTextScaleX(),
                this.textPaint.getTextSkewX(),
                this.textPaint.getLetterSpacing(),
                this.textPaint.getFlags(),
                this.textPaint.getTextLocales(),
                this.textPaint.getTypeface(),
                this.textPaint.isElegantTextHeight(),
                this.textDirection,
                this.breakStrategy,
                this.hyphenationFrequency
        );
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("textSize=" + this.textPaint.getTextSize());
        builder.append(", textScaleX=" + this.textPaint.getTextScaleX());
        builder.append(", textSkewX=" + this.textPaint.getTextSkewX());
        builder.append(", letterSpacing=" + this.textPaint.getLetterSpacing());
        builder.append(", elegantTextHeight=" + this.textPaint.isElegantTextHeight());
        builder.append(", textLocale=" + this.textPaint.getTextLocales());
        builder.append(", typeface=" + this.textPaint.getTypeface());
        // getFontVariationSettings exists only from API 26, so on older devices that entry is left
        // out of the string.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.append(", variationSettings=" + this.textPaint.getFontVariationSettings());
        }
        builder.append(", textDir=" + this.textDirection);
        builder.append(", breakStrategy=" + this.breakStrategy);
        builder.append(", hyphenationFrequency=" + this.hyphenationFrequency);
        builder.append("}");
        return builder.toString();
    }
}
