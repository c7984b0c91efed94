// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

public interface CommandServerHandler {

    void serviceStop();

    void serviceReload();

    void writeDebugMessage(String message);

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled) throws Exception;
}
