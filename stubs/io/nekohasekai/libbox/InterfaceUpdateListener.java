// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {

    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
