// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

public final class StringBox {

    public String value;

    public StringBox(String value) {
        this.value = value;
    }
}
