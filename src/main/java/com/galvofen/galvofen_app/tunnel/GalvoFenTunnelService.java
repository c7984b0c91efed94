/*
 * Runs the Android VPN service that starts, reloads and stops a libbox proxy core, and mirrors
 * each step into TunnelStateStore and a foreground notification. Companion.start packs a
 * TunnelConnectRequest into a START intent. onStartCommand rebuilds the request, records a
 * connecting snapshot, goes foreground and hands the request to startCore on a new thread.
 * startCore builds the config, swaps in a new command server, launches startOrReloadService on a
 * daemon thread and waits up to 45 seconds for onTunEstablished to release the latch it published
 * in pendingTunEstablished. Success records a connected snapshot; a failure or any stop goes
 * through stopCore, then records disconnected and leaves the foreground.
 */
package com.galvofen.galvofen_app.tunnel;

import compat.NotificationBuilderApi26;
import compat.PlatformApi26;
import compat.ServiceApi34;

import platform.NotificationBuilderApi36;

import text.TextChecks;

import android.app.NotificationManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import io.nekohasekai.libbox.CommandServerHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sets.HashedArraySet;

import arrays.EmptyArrays;

import support.NotificationBuilderApi29;

import collections.CollectionJoins;
import collections.EmptyReadOnlyMap;

import results.ResultFailures;

/**
 * Acts both as the VpnService and as the libbox CommandServerHandler, so each command server
 * created in startCore calls serviceStop and serviceReload back on this same instance.
 */
public final class GalvoFenTunnelService extends VpnService implements CommandServerHandler {

    /**
     * Only these two actions are routed by onStartCommand; any other action, or none, stops the
     * tunnel.
     */
    public static final String ACTION_START = "com.galvofen.galvofen_app.tunnel.START";
    public static final String ACTION_STOP = "com.galvofen.galvofen_app.tunnel.STOP";

    /**
     * These keys are written by Companion.start and read back by startTunnelFromIntent. A key
     * changed on one side only makes the reader fall back to its default: an empty string,
     * "smart", true, or an empty map.
     */
    public static final String EXTRA_NODE_ID = "nodeId";
    public static final String EXTRA_NODE_NAME = "nodeName";
    public static final String EXTRA_REGION_CODE = "regionCode";
    public static final String EXTRA_PROTOCOL = "protocol";
    public static final String EXTRA_PROXY_MODE = "proxyMode";
    public static final String EXTRA_ALLOW_AUTO_FAILOVER = "allowAutoFailover";
    public static final String EXTRA_CONNECTION_CONFIG = "connectionConfig";

    /**
     * Every startForeground call reuses this ID, so a status update replaces the one visible
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2415;
    /**
     * Total budget for waitForTunEstablished, which polls in 250 ms slices, so a start that never
     * succeeds gives up after about 180 polls.
     */
    private static final long START_TIMEOUT_SECONDS = 45;

    public static final Companion Companion = new Companion();

    /**
     * Static, so it is shared by every instance of the service in the process; Libbox.setup
     * therefore runs at most once, even when the system destroys and recreates the service.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean libboxSetup =
        new java.util.concurrent.atomic.AtomicBoolean(false);

    /**
     * Swapped with getAndSet, so each server is closed exactly once, by the start that replaces it
     * or by stopCore, even when they run on different threads.
     */
    private final java.util.concurrent.atomic.AtomicReference<io.nekohasekai.libbox.CommandServer>
        commandServer = new java.util.concurrent.atomic.AtomicReference<>();
    /**
     * Once stored, it is owned by this service: stopCore closes it and sets it back to null.
     */
    private android.os.ParcelFileDescriptor tunDescriptor;
    /**
     * The request that serviceReload restarts. stopCore does not clear it, so it keeps pointing at
     * the last started node.
     */
    private TunnelConnectRequest activeRequest;
    /**
     * Holds the latch of the startup that is waiting for the TUN interface, or null;
     * onTunEstablished counts down whatever latch is here at the time of the call.
     */
    private final java.util.concurrent.atomic.AtomicReference<java.util.concurrent.CountDownLatch>
        pendingTunEstablished = new java.util.concurrent.atomic.AtomicReference<>();

    public static final class Companion {
        private Companion() {
        }

        /**
         * On API 26 and above, startForegroundService obliges the service to call startForeground
         * soon after; startTunnelFromIntent does this before it spawns the core thread.
         */
        public void start(android.content.Context context, TunnelConnectRequest request) {
            android.content.Intent intent = new android.content.Intent(context, GalvoFenTunnelService.class);
            intent.setAction(GalvoFenTunnelService.ACTION_START);
            intent.putExtra(GalvoFenTunnelService.EXTRA_NODE_ID, request.getNodeId());
            intent.putExtra(GalvoFenTunnelService.EXTRA_NODE_NAME, request.getNodeName());
            intent.putExtra(GalvoFenTunnelService.EXTRA_REGION_CODE, request.getRegionCode());
            // The protocol travels as its wire name and is turned back into an enum by
            // fromWireName on the receiving side.
            intent.putExtra(GalvoFenTunnelService.EXTRA_PROTOCOL, request.getProtocol().getWireName());
            intent.putExtra(GalvoFenTunnelService.EXTRA_PROXY_MODE, request.getProxyMode());
            intent.putExtra(GalvoFenTunnelService.EXTRA_ALLOW_AUTO_FAILOVER, request.getAllowAutoFailover());
            // 复制为可序列化的 HashMap 后放入 Intent。
            intent.putExtra(
                GalvoFenTunnelService.EXTRA_CONNECTION_CONFIG,
                new HashMap<>(request.getConnectionConfig())
            );

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlatformApi26.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }

        /**
         * Uses plain startService, so the service is created if needed only to handle STOP, which
         * records disconnected and calls stopSelf.
         */
        public void stop(android.content.Context context) {
            android.content.Intent intent = new android.content.Intent(context, GalvoFenTunnelService.class);
            intent.setAction(GalvoFenTunnelService.ACTION_STOP);
            context.startService(intent);
        }
    }

    public android.os.ParcelFileDescriptor getTunDescriptor() {
        return tunDescriptor;
    }

    /**
     * Whatever descriptor is stored here is closed by the next stopCore call.
     */
    public void setTunDescriptor(android.os.ParcelFileDescriptor descriptor) {
        tunDescriptor = descriptor;
    }

    @Override
    public void onCreate() {
        // The channel is created before any notification is built, and libbox is set up before
        // startCore constructs its first CommandServer.
        super.onCreate();
        android.util.Log.i(TUNNEL_TAG, "GalvoFenTunnelService onCreate.");
        ensureNotificationChannel();
        ensureLibboxSetup();
    }

    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        android.util.Log.i(TUNNEL_TAG, "GalvoFenTunnelService onStartCommand action=" + (intent != null ? intent.getAction() : null) + ".");
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case ACTION_START:
                    startTunnelFromIntent(intent);
                    return START_STICKY;
                case ACTION_STOP:
                    stopTunnel("当前连接路径已断开。");
                    return START_STICKY;
            }
        }
        stopTunnel("Android VPN 服务收到未知请求，已断开。");
        return START_STICKY;
    }

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        String stage = TunnelStateStore.INSTANCE.getLastSnapshot().getStage();
        String message = TunnelStateStore.INSTANCE.getLastSnapshot().getMessage();
        android.util.Log.i(TUNNEL_TAG, "GalvoFenTunnelService onDestroy stage=" + stage + " message=" + (message != null ? message : ""));
        // If a stop or failure path has already recorded disconnected, only the core and the
        // foreground are released, so the earlier message is not overwritten; otherwise a new
        // disconnected state is recorded.
        if ("disconnected".equals(TunnelStateStore.INSTANCE.getLastSnapshot().getStage())) {
            stopCore();
            stopForegroundCompat();
        } else {
            stopTunnel("Android VPN 服务已关闭。");
        }
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Called by the system when the VPN permission is taken away, for example when another VPN
        // app is prepared.
        stopTunnel("Android VPN 权限已被系统撤销。");
        super.onRevoke();
    }

    /**
     * Runs on the main thread and does no blocking work: it normalizes the extras, publishes the
     * connecting state, enters the foreground and leaves the core startup to a separate thread.
     */
    private void startTunnelFromIntent(android.content.Intent intent) {
        String nodeId = intent.getStringExtra(EXTRA_NODE_ID);
        String safeNodeId = nodeId != null ? nodeId : "";
        String nodeName = intent.getStringExtra(EXTRA_NODE_NAME);
        String safeNodeName = nodeName != null ? nodeName : "";
        String regionCode = intent.getStringExtra(EXTRA_REGION_CODE);
        String safeRegionCode = regionCode != null ? regionCode : "";
        TunnelProtocolName protocol = TunnelProtocolName.Companion.fromWireName(
            intent.getStringExtra(EXTRA_PROTOCOL)
        );
        String proxyMode = intent.getStringExtra(EXTRA_PROXY_MODE);
        String safeProxyMode = proxyMode != null ? proxyMode : "";
        // 未指定 proxyMode 时回退到 smart。
        if (TextChecks.isBlank(safeProxyMode)) {
            safeProxyMode = "smart";
        }
        // A missing flag means failover is allowed.
        boolean allowAutoFailover = intent.getBooleanExtra(EXTRA_ALLOW_AUTO_FAILOVER, true);

        Map connectionConfig;
        java.io.Serializable extra = intent.getSerializableExtra(EXTRA_CONNECTION_CONFIG);
        // A missing extra (null) or a value of any other type falls back to an empty read-only
        // map, so the config builder always receives a map.
        if (extra instanceof Map) {
            // Serializable HashMap placed by Companion.start
            connectionConfig = (Map) extra;
        } else {
            connectionConfig = EmptyReadOnlyMap.INSTANCE;
        }

        TunnelConnectRequest request = new TunnelConnectRequest(
            safeNodeId,
            safeNodeName,
            safeRegionCode,
            protocol,
            safeProxyMode,
            allowAutoFailover,
            connectionConfig
        );
        // Kept for serviceReload, which restarts the core with the same request.
        activeRequest = request;
        android.util.Log.i(TUNNEL_TAG, "startTunnelFromIntent node=" + request.getNodeId()
            + " mode=" + request.getProxyMode()
            + " configKeys=" + CollectionJoins.joinToString(request.getConnectionConfig().keySet(), ",", null, null, null, 62));

        TunnelStateStore.INSTANCE.setLastRequest(request);
        // The connecting snapshot takes a fresh session ID from nextSessionId; startCore reuses
        // that ID when the connection succeeds.
        TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot(
            "connecting",
            TunnelProtocolName.VLESS_WS,
            TunnelStateStore.INSTANCE.nextSessionId(),
            request.getNodeName(),
            TunnelClock.INSTANCE.nowIso(),
            null,
            null,
            null,
            "正在启动 Android VPN 代理内核。",
            request.getNodeId(),
            request.getRegionCode()
        ));

        // Entering the foreground here, before the slow start, meets the startForegroundService
        // deadline even when the core needs the full 45 seconds.
        startGalvoFenForeground("examplevpn 正在连接");
        // startCore can block for up to START_TIMEOUT_SECONDS, so it runs off the main thread;
        // being synchronized, a second request queues behind it.
        new Thread(() -> startCore(request)).start();
    }

    /**
     * Synchronized, so a second connect or a reload waits for the startup in progress instead of
     * sharing its command server, latch and TUN descriptor.
     */
    private synchronized void startCore(TunnelConnectRequest request) {
        // Each attempt gets its own latch, so a countdown meant for one attempt never releases a
        // later one.
        java.util.concurrent.CountDownLatch launchLatch =
            new java.util.concurrent.CountDownLatch(1);
        try {
            android.util.Log.i(TUNNEL_TAG, "startCore building sing-box config for node=" + request.getNodeId() + ".");
            // If building the config throws, the catch below runs before any command server
            // exists, so stopCore only clears the TUN descriptor.
            String configJson = SingBoxConfigBuilder.INSTANCE.build(request);

            // Any command server from an earlier start or reload is closed before the new one
            // starts.
            io.nekohasekai.libbox.CommandServer server =
                new io.nekohasekai.libbox.CommandServer(this, new AndroidLibboxPlatform(this));
            // getAndSet makes this start the only closer of the previous server; stopCore takes
            // servers out of the same reference.
            io.nekohasekai.libbox.CommandServer previous = commandServer.getAndSet(server);
            if (previous != null) {
                previous.close();
            }

            android.util.Log.i(TUNNEL_TAG, "Starting libbox command server.");
            server.start();

            java.util.concurrent.atomic.AtomicReference<Exception> startError =
                new java.util.concurrent.atomic.AtomicReference<>();
            // The latch is published before the launch thread starts, so a TUN establishment that
            // happens right away still finds a latch to release.
            pendingTunEstablished.set(launchLatch);
            // startOrReloadService runs on its own daemon thread, so this thread can keep polling
            // for both the latch and a reported error.
            Thread launchThread = new Thread(() -> runStartOrReloadService(server, configJson, startError));
            launchThread.setName("examplevpn-libbox-service");
            launchThread.setDaemon(true);
            launchThread.start();

            // A false result means only a timeout; an error reported while waiting is thrown from
            // inside the wait and lands in the catch.
            if (!waitForTunEstablished(launchLatch, startError)) {
                android.util.Log.e(TUNNEL_TAG, "Timed out waiting for Android VPN interface establishment.");
                throw new IllegalStateException("Android VPN 接口建立超时，请切换节点或重新打开应用后重试。");
            }
            // The latch can open before the launch thread reports a failure, so the error slot is
            // checked once more after the wait.
            Exception error = startError.get();
            if (error != null) {
                throw error;
            }

            String nowIso = TunnelClock.INSTANCE.nowIso();
            // The session ID from the connecting snapshot is kept. Only when the last snapshot has
            // none, for example after a failed start set it to null, is a new one drawn.
            TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot(
                "connected",
                TunnelProtocolName.VLESS_WS,
                TunnelStateStore.INSTANCE.getLastSnapshot().getSessionId() != null
                    ? TunnelStateStore.INSTANCE.getLastSnapshot().getSessionId()
                    : TunnelStateStore.INSTANCE.nextSessionId(),
                request.getNodeName(),
                nowIso,
                nowIso,
                null,
                null,
                "Android VPN 已通过真实代理内核连接。",
                request.getNodeId(),
                request.getRegionCode()
            ));
            // Re-posts the foreground notification under the same ID, which replaces its title.
            updateStatusNotification("examplevpn 已连接");
            android.util.Log.i(TUNNEL_TAG, "Android VPN connected via libbox.");
        } catch (Exception error) {
            // Order matters: the core and descriptor are released before the disconnected state is
            // published, and only then does the service leave the foreground and stop itself.
            android.util.Log.e(TUNNEL_TAG, "Android VPN startup failed.", error);
            stopCore();
            TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot(
                "disconnected",
                TunnelProtocolName.VLESS_WS,
                null,
                request.getNodeName(),
                TunnelClock.INSTANCE.nowIso(),
                null,
                null,
                null,
                "Android VPN 启动失败：" + (error.getMessage() != null ? error.getMessage() : "未知错误"),
                request.getNodeId(),
                request.getRegionCode()
            ));
            stopForegroundCompat();
            stopSelf();
        } finally {
            // Clears the slot only while it still holds this attempt's latch; after that,
            // onTunEstablished finds null and does nothing.
            pendingTunEstablished.compareAndSet(launchLatch, null);
        }
    }

    /**
     * Runs on the launch thread and reports failure only through errorRef; it catches Exception,
     * so anything else thrown ends the thread without filling errorRef, and startCore then waits
     * for the timeout.
     */
    private static void runStartOrReloadService(
        io.nekohasekai.libbox.CommandServer server,
        String configJson,
        java.util.concurrent.atomic.AtomicReference<Exception> errorRef
    ) {
        try {
            android.util.Log.i(TUNNEL_TAG, "Calling startOrReloadService.");
            server.startOrReloadService(configJson, new io.nekohasekai.libbox.OverrideOptions());
        } catch (Exception e) {
            android.util.Log.e(TUNNEL_TAG, "startOrReloadService failed.", e);
            errorRef.set(e);
        }
    }

    // Returns true once the TUN interface is up; rethrows a startup error reported by the launch thread.
    private boolean waitForTunEstablished(
        java.util.concurrent.CountDownLatch launchLatch,
        java.util.concurrent.atomic.AtomicReference<Exception> startError
    ) throws Exception {
        long startedAt = System.nanoTime();
        // The deadline uses System.nanoTime, which is monotonic, so changes to the wall clock
        // neither shorten nor extend the 45 second wait.
        long deadline = java.util.concurrent.TimeUnit.SECONDS.toNanos(START_TIMEOUT_SECONDS) + startedAt;
        // The error slot is checked before every 250 ms wait. A launch that fails 1.1 s in is
        // therefore reported at the next check, by about 1.25 s, not after 45 s.
        while (System.nanoTime() < deadline) {
            Exception error = startError.get();
            if (error != null) {
                throw error;
            }
            // await returns true at once if the latch was already counted down before this call.
            if (launchLatch.await(250, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the protocol, session ID, node and region of the last snapshot, so the disconnected
     * state still names the session that ended; only the time and the message change.
     */
    private void stopTunnel(String message) {
        TunnelSessionSnapshot previous = TunnelStateStore.INSTANCE.getLastSnapshot();
        stopCore();
        TunnelStateStore.INSTANCE.transitionTo(new TunnelSessionSnapshot(
            "disconnected",
            previous.getProtocol(),
            previous.getSessionId(),
            previous.getNodeName(),
            TunnelClock.INSTANCE.nowIso(),
            null,
            null,
            null,
            message,
            previous.getNodeId(),
            previous.getRegionCode()
        ));
        stopForegroundCompat();
        stopSelf();
    }

    /**
     * Can be called more than once: a second call finds no server and a null descriptor. Each
     * close runs in its own try, so a failure in one still lets the others run; failures are
     * wrapped by createFailure and dropped.
     */
    private void stopCore() {
        android.util.Log.i(TUNNEL_TAG, "Stopping libbox core.");
        io.nekohasekai.libbox.CommandServer server = commandServer.getAndSet(null);
        // closeService is called before close, so the running service is shut down before its
        // server is closed.
        try { if (server != null) server.closeService(); } catch (Throwable t) { ResultFailures.createFailure(t); }
        try { if (server != null) server.close(); } catch (Throwable t) { ResultFailures.createFailure(t); }
        try { if (tunDescriptor != null) tunDescriptor.close(); } catch (Throwable t) { ResultFailures.createFailure(t); }
        tunDescriptor = null;
    }

    // ---- CommandServerHandler implementation ----

    @Override
    public void serviceStop() {
        stopTunnel("代理核心已停止。");
    }

    @Override
    public void serviceReload() {
        // Runs startCore on the caller's thread with the last request. Because startCore is
        // synchronized, it waits for any startup in progress; if no start has happened in this
        // instance, it does nothing.
        TunnelConnectRequest req = activeRequest;
        if (req == null) return;
        startCore(req);
    }

    @Override
    public void writeDebugMessage(String message) {
        android.util.Log.d(TUNNEL_TAG, message);
    }

    @Override
    public io.nekohasekai.libbox.SystemProxyStatus getSystemProxyStatus() {
        // Returns a new default status object on every call.
        return new io.nekohasekai.libbox.SystemProxyStatus();
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
        // Intentionally a no-op.
    }

    // Releases the pending startup wait once the TUN interface is established.
    public void onTunEstablished() {
        java.util.concurrent.CountDownLatch latch = pendingTunEstablished.get();
        if (latch != null) {
            latch.countDown();
        }
    }

    // ---- One-time libbox bootstrap ----

    private void ensureLibboxSetup() {
        // compareAndSet lets only the first caller in the process go on, even when two service
        // instances race.
        if (!libboxSetup.compareAndSet(false, true)) {
            return;
        }
        // The base and working paths share a folder under the files directory, while temp files go
        // to a folder under the cache directory; mkdirs is harmless when the folder already
        // exists.
        java.io.File baseDir = new java.io.File(getFilesDir(), "libbox");
        baseDir.mkdirs();
        java.io.File tempDir = new java.io.File(getCacheDir(), "libbox");
        tempDir.mkdirs();

        io.nekohasekai.libbox.SetupOptions options = new io.nekohasekai.libbox.SetupOptions();
        options.setBasePath(baseDir.getAbsolutePath());
        options.setWorkingPath(baseDir.getAbsolutePath());
        options.setTempPath(tempDir.getAbsolutePath());
        options.setFixAndroidStack(true);
        options.setCommandServerListenPort(0);
        options.setCommandServerSecret("COMMAND_SERVER_SECRET_PLACEHOLDER");
        options.setLogMaxLines(300);
        options.setDebug(false);

        io.nekohasekai.libbox.Libbox.setup(options);
    }

    // ---- Notifications ----

    private void startGalvoFenForeground(String message) {
        android.app.Notification notification = buildNotification(message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceApi34.startForeground(this, NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Status text is changed by re-entering the foreground with a newly built notification.
     */
    public void updateStatusNotification(String message) {
        startGalvoFenForeground(message);
    }

    /**
     * The title is the message, cut to 0x1400 (5120) characters; the text is fixed; a tap opens
     * the app's launch activity. actionList, personList, invisibleActions and peopleList start
     * empty here, so the branches that walk them do not add anything.
     */
    private android.app.Notification buildNotification(String message) {
        CharSequence title = message;
        ArrayList<Object> actionList = new ArrayList<>();
        ArrayList<Object> personList = new ArrayList<>();
        ArrayList<Object> invisibleActions = new ArrayList<>();
        android.app.Notification notification = new android.app.Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = android.app.Notification.STREAM_DEFAULT;
        ArrayList<Object> peopleList = new ArrayList<>();
        notification.icon = android.R.drawable.stat_sys_download_done;
        // For example, a 6000-character message keeps only its first 5120 characters as the title.
        if (message != null && message.length() > 0x1400) {
            title = message.subSequence(0, 0x1400);
        }
        CharSequence text = "examplevpn Android 代理连接正在运行";
        if (text.length() > 0x1400) {
            text = text.subSequence(0, 0x1400);
        }
        notification.flags |= android.app.Notification.FLAG_ONGOING_EVENT;
        int requestCode = 0;
        // requestCode 0 with FLAG_UPDATE_CURRENT makes each rebuild reuse and update one
        // PendingIntent; FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
        int flags = android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT;
        android.app.PendingIntent launchIntent = android.app.PendingIntent.getActivity(
            this,
            requestCode,
            getPackageManager().getLaunchIntentForPackage(getPackageName()),
            flags
        );
        Bundle extras = new Bundle();

        int sdk = Build.VERSION.SDK_INT;
        android.app.Notification.Builder builder;
        if (sdk >= Build.VERSION_CODES.O) {
            builder = NotificationBuilderApi26.newBuilder(this);
        } else {
            builder = new android.app.Notification.Builder(this);
        }

        // Most values come from a blank Notification and so pass their defaults; only the time,
        // the icon, the ongoing flag, the title, the text and the content intent carry set values.
        builder.setWhen(notification.when)
            .setSmallIcon(notification.icon, notification.iconLevel)
            .setContent(notification.contentView)
            .setTicker(notification.tickerText, null)
            .setVibrate(notification.vibrate)
            .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
            .setOngoing((notification.flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((notification.flags & android.app.Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(notification.defaults)
            .setContentTitle(title)
            .setContentText(text)
            .setContentInfo(null)
            .setContentIntent(launchIntent)
            .setDeleteIntent(notification.deleteIntent)
            .setFullScreenIntent(
                null,
                (notification.flags & android.app.Notification.FLAG_HIGH_PRIORITY) != 0
            )
            .setNumber(0)
            .setProgress(0, 0, false);

        builder.setLargeIcon((android.graphics.drawable.Icon) null);
        builder.setSubText(null)
            .setUsesChronometer(false)
            .setPriority(android.app.Notification.PRIORITY_DEFAULT);

        Iterator<Object> actionIterator = actionList.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            throw new ClassCastException();
        }

        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        builder.setCategory(null);
        builder.setColor(android.app.Notification.COLOR_DEFAULT);
        builder.setVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);

        // Below API 28, named persons are merged into peopleList; with both lists empty, capacity
        // is 0 and the set keeps its shared empty arrays.
        if (sdk < Build.VERSION_CODES.P) {
            ArrayList<Object> personNames = new ArrayList<>(personList.size());
            Iterator<Object> personIterator = personList.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
            int capacity = peopleList.size() + personNames.size();
            HashedArraySet mergedPeople = new HashedArraySet();
            mergedPeople.hashes = EmptyArrays.INTS;
            mergedPeople.values = EmptyArrays.OBJECTS;
            if (capacity > 0) {
                mergedPeople.hashes = new int[capacity];
                mergedPeople.values = new Object[capacity];
            }
            mergedPeople.addAll(personNames);
            mergedPeople.addAll(peopleList);
            peopleList = new ArrayList<>(mergedPeople);
        }

        if (!peopleList.isEmpty()) {
            for (Object person : peopleList) {
                builder.addPerson((String) person);
            }
        }

        android.os.Bundle usedExt;
        // With no invisible actions, usedExt stays null and the car-extension bundles are not
        // built.
        if (invisibleActions.size() > 0) {
            usedExt = new android.os.Bundle();
            android.os.Bundle carExt = usedExt.getBundle("android.car.EXTENSIONS");
            if (carExt == null) {
                carExt = new android.os.Bundle();
            }
            android.os.Bundle visibleExt = new android.os.Bundle(carExt);
            android.os.Bundle invisibleExt = new android.os.Bundle();
            if (invisibleActions.size() > 0) {
                Integer.toString(0);
                if (invisibleActions.get(0) == null) {
                    new android.os.Bundle();
                    throw null;
                }
                throw new java.lang.ClassCastException();
            }
            carExt.putBundle("invisible_actions", invisibleExt);
            visibleExt.putBundle("invisible_actions", invisibleExt);
            usedExt.putBundle("android.car.EXTENSIONS", carExt);
            extras.putBundle("android.car.EXTENSIONS", visibleExt);
        } else {
            usedExt = null;
        }
        int level = Build.VERSION.SDK_INT;
        builder.setExtras(usedExt);
        builder.setRemoteInputHistory((java.lang.CharSequence[]) null);
        if (level >= Build.VERSION_CODES.O) {
            NotificationBuilderApi26.applyBadgeIconType(builder);
            NotificationBuilderApi26.applySettingsText(builder);
            NotificationBuilderApi26.applyShortcutId(builder);
            NotificationBuilderApi26.applyTimeoutAfter(builder);
            NotificationBuilderApi26.applyGroupAlertBehavior(builder);
            String channelId = CHANNEL_ID;
            if (!TextUtils.isEmpty(channelId)) {
                // CHANNEL_ID is a non-empty constant, so on API 26 and above sound, defaults,
                // lights and vibration are always cleared, and the channel's own settings apply
                // instead.
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (level >= Build.VERSION_CODES.P) {
            Iterator<Object> iter = personList.iterator();
            if (iter.hasNext()) {
                iter.next().getClass();
                throw new ClassCastException();
            }
        }
        if (level >= Build.VERSION_CODES.Q) {
            NotificationBuilderApi29.applyContextualActions(builder);
            NotificationBuilderApi29.applyBubbleMetadata(builder);
        }
        // 36 is the API level from which NotificationBuilderApi36 is applied.
        if (level >= 36) {
            NotificationBuilderApi36.applyRequestPromotedOngoing(builder);
        }

        return builder.build();
    }

    private void ensureNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Called on every onCreate; creating a channel whose ID already exists does not make a
        // duplicate.
        manager.createNotificationChannel(PlatformApi26.newTunnelChannel(CHANNEL_ID));
    }

    private void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the status notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private static final String CHANNEL_ID = "galvofen_connection";
    private static final String TUNNEL_TAG = "ExampleVpnTunnel";
}
