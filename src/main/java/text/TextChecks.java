/*
 * Same forwarding to Kotlin's isBlank as StringChecks.isBlank.
 */
package text;

import kotlin.text.StringsKt;

public final class TextChecks {

    private TextChecks() {
    }

    public static boolean isBlank(String text) {
        return StringsKt.isBlank(text);
    }
}
