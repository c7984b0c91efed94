// Stand-in for the sing-box core's libbox binding (an engine that no registry here serves).
package io.nekohasekai.libbox;

public final class ConnectionOwner {

    public int userId;
    public String userName;
    public String androidPackageName;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAndroidPackageName(String androidPackageName) {
        this.androidPackageName = androidPackageName;
    }
}
