// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

/**
 * In this stub each setter only fills a public field, while libbox's gomobile class passes values
 * to Go through native accessors.
 */
public final class SetupOptions {

    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public int commandServerListenPort;
    public String commandServerSecret;
    public int logMaxLines;
    public boolean debug;

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setCommandServerListenPort(int commandServerListenPort) {
        this.commandServerListenPort = commandServerListenPort;
    }

    public void setCommandServerSecret(String commandServerSecret) {
        this.commandServerSecret = commandServerSecret;
    }

    public void setLogMaxLines(int logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
