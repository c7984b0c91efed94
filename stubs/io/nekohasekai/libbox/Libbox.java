// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

public final class Libbox {

    /** The options of the last setup. */
    public static SetupOptions setupOptions;

    private Libbox() {
    }

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }
}
