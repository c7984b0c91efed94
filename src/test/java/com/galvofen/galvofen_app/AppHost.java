/*
 * Runs the app under Robolectric, either as a JUnit test fed from standard input, or through main,
 * which runs that test and exits. Host owns the MainActivity controller, the tunnel service
 * controller and the log of activities and notifications. step parses one command, performs it,
 * then calls settle. settle idles the main looper, logs started activities, delivers started
 * service intents and prints new notifications. Other tests build Host directly with output
 * discarded and read its fields instead.
 */
package com.galvofen.galvofen_app;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import com.galvofen.galvofen_app.tunnel.GalvoFenTunnelService;
import com.galvofen.galvofen_app.tunnel.TunnelStateStore;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Starts the app as its users run it: Android (Robolectric) creates MainActivity, and each line of
 * standard input is one step of the Dart side, the system or the user (see README). After each
 * step it does the system's part: it prints the activities the app started, delivers the service
 * intents to GalvoFenTunnelService and prints the notifications. The VPN device is the host's:
 * ShadowVpnDevice stands in for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnDevice.class)
public class AppHost {

    /**
     * Failure stack traces go to stderr, and the exit status is 0 only when the test passed.
     */
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host host = new Host(System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input. Blank lines are skipped and others are trimmed before they
        // run, so each line is one step.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                host.step(line.trim());
            }
        }
    }

    /** The app under its hosts; tests drive it the same way. */
    public static final class Host {
        /**
         * The action of the consent intent that stands as the prepare result while consent is
         * missing.
         */
        public static final String VPN_CONSENT = "android.net.VpnService";
        public final Application app = RuntimeEnvironment.getApplication();
        public final ActivityController<MainActivity> controller;
        public final MainActivity activity;
        /**
         * Every activity intent the app started, in order.
         */
        public final List<Intent> activities = new ArrayList<>();
        public final List<String> notifications = new ArrayList<>();
        /**
         * Null while no tunnel service is alive. It is created by the first started-service intent
         * and cleared when the service stops itself.
         */
        public ServiceController<GalvoFenTunnelService> service;
        private final PrintStream out;
        /**
         * An identity set, so each posted Notification object is printed once, whatever its equals
         * does.
         */
        private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * -1 while no consent dialog is waiting. settle sets it when an activity is started with
         * request code 24150.
         */
        private int consentRequestCode = -1;
        /**
         * Start ids for startCommand, counting up from 1 across the whole run.
         */
        private int startId;

        public Host() {
            // Output is discarded, for tests that only read the recorded fields.
            this(new PrintStream(OutputStream.nullOutputStream()));
        }

        public Host(PrintStream out) {
            this.out = out;
            // Starts from the package's launch intent. setup takes the activity through create,
            // start and resume to a visible state.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            activity = controller.get();
        }

        public void step(String line) throws Exception {
            // $FILES and $CACHE expand to the app's files and cache folders. The line splits into
            // at most three words, so the third keeps its spaces. Example: "file $FILES/a.bin 10"
            // gives file, the expanded path and 10.
            String[] words = line.replace("$FILES", app.getFilesDir().getPath())
                    .replace("$CACHE", app.getCacheDir().getPath()).split(" ", 3);
            switch (words[0]) {
                case "tunnel":
                case "update":
                    // tunnel and update go to the galvofen/tunnel and galvofen/update channels.
                    // The optional third word is JSON, converted to Maps and Lists. call settles
                    // by itself, hence return rather than break.
                    call("galvofen/" + words[0], words[1], words.length > 2 ? toJava(new JSONObject(words[2])) : null);
                    return;
                case "vpn-consent":
                    // answerConsent settles by itself.
                    answerConsent(words[1].equals("grant"));
                    return;
                case "native-core":
                    nativeCore(1 << 20);
                    break;
                case "allow-installs":
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
                    break;
                case "file":
                    file(words[1], Integer.parseInt(words[2]));
                    break;
                case "wait":
                    waitWhileConnecting();
                    break;
                case "revoke":
                    if (service == null) {
                        out.println("no service running");
                        return;
                    }
                    // A revoked VPN also loses consent, so the next prepare asks for the dialog
                    // again.
                    ShadowVpnService.setPrepareResult(new Intent(VPN_CONSENT));
                    service.get().onRevoke();
                    break;
                case "destroy":
                    // Takes the activity through pause, stop and destroy.
                    controller.pause().stop().destroy();
                    break;
                default:
                    // Unknown steps are printed and skip settle.
                    out.println("unknown step: " + line);
                    return;
            }
            settle();
        }

        /** A Dart-side call on the channel; the reply prints when it comes. */
        public Reply call(String channel, String method, Object arguments) {
            // Filled in whenever the app answers. That may be later than this call, such as after
            // a wait step.
            Reply reply = new Reply();
            if (!activity.getFlutterEngine().getDartExecutor().dispatch(channel, new MethodCall(method, arguments), reply)) {
                out.println("no handler on " + channel);
            }
            settle();
            return reply;
        }

        /** The user answers the system's VPN consent dialog. */
        public void answerConsent(boolean grant) {
            // Changes what VpnService.prepare reports from now on. The dialog result is delivered
            // only when the app is waiting for one, and the code is then reset so it is delivered
            // once.
            ShadowVpnService.setPrepareResult(grant ? null : new Intent(VPN_CONSENT));
            if (consentRequestCode >= 0) {
                shadowOf(activity).callOnActivityResult(consentRequestCode,
                        grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                consentRequestCode = -1;
            }
            settle();
        }

        /** The installer puts a libbox.so of this size into the native library folder. */
        public void nativeCore(int bytes) throws Exception {
            // Points nativeLibraryDir at lib under the data folder and writes libbox.so there.
            File dir = new File(app.getDataDir(), "lib");
            app.getApplicationInfo().nativeLibraryDir = dir.getPath();
            file(new File(dir, "libbox.so").getPath(), bytes);
        }

        public File file(String path, int bytes) throws Exception {
            File file = new File(path);
            // Creates missing parent folders. setLength then sizes a new or existing file to
            // exactly that many bytes.
            file.getParentFile().mkdirs();
            try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
                data.setLength(bytes);
            }
            return file;
        }

        public void waitWhileConnecting() throws InterruptedException {
            // One 50-second deadline covers both waits: polling the stage every 20 ms, then
            // joining start threads.
            long deadline = System.currentTimeMillis() + 50_000;
            while ("connecting".equals(TunnelStateStore.INSTANCE.getLastSnapshot().getStage())
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            // The start thread finishes its work (notification, stopSelf) after the stage changes.
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                for (StackTraceElement frame : thread.getValue()) {
                    if (frame.getMethodName().equals("startCore")) {
                        // Joins with the time left, but at least 1 ms, because join(0) would wait
                        // forever.
                        thread.getKey().join(Math.max(1, deadline - System.currentTimeMillis()));
                        break;
                    }
                }
            }
            settle();
        }

        /** The system's part after a step. */
        public void settle() {
            // Runs queued main-thread work first, so what it starts and posts is seen below.
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every started activity; request code 24150 is kept so answerConsent can
            // answer that dialog.
            for (ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                    started != null; started = shadowOf(activity).getNextStartedActivityForResult()) {
                Intent intent = started.intent;
                activities.add(intent);
                out.println("activity " + (intent.getAction() != null ? intent.getAction() : intent.getComponent())
                        + " data=" + intent.getData() + " type=" + intent.getType()
                        + " flags=0x" + Integer.toHexString(intent.getFlags())
                        + (started.requestCode >= 0 ? " requestCode=" + started.requestCode : ""));
                if (started.requestCode == 24150) {
                    consentRequestCode = started.requestCode;
                }
            }
            for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                    intent = shadowOf(app).getNextStartedService()) {
                // The first intent creates the service; later ones go to the same instance.
                if (service == null) {
                    service = Robolectric.buildService(GalvoFenTunnelService.class, intent).create();
                } else {
                    service.withIntent(intent);
                }
                // Each delivery gets a new start id. The service may stop itself during the
                // command, so the check follows each one.
                service.startCommand(0, ++startId);
                stopIfStopped();
            }
            // Checked again for a service that stopped itself outside a start command, such as
            // after revoke or wait.
            stopIfStopped();
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (Notification notification : shadowOf(manager).getAllNotifications()) {
                // Only notifications not seen before are logged and printed, by title.
                if (shown.add(notification)) {
                    String title = notification.extras.getString(Notification.EXTRA_TITLE);
                    notifications.add(title);
                    out.println("notification " + title);
                }
            }
        }

        private void stopIfStopped() {
            // Destroys and forgets a service that called stopSelf, so the next started intent
            // creates a fresh one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }

        /** What the Dart side gets back. */
        public final class Reply implements MethodChannel.Result {
            /**
             * One of success, error or notImplemented; null until the app replies.
             */
            public String kind;
            public Object value;
            public String code;

            @Override
            public void success(Object result) {
                kind = "success";
                value = result;
                out.println("success " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                kind = "error";
                code = errorCode;
                value = errorMessage;
                out.println("error " + errorCode + " " + errorMessage + " " + errorDetails);
            }

            @Override
            public void notImplemented() {
                kind = "notImplemented";
                out.println("notImplemented");
            }
        }
    }

    /**
     * Turns parsed JSON into plain Java values for MethodCall arguments. Objects become
     * LinkedHashMaps in the order keys() gives, arrays become Lists, JSONObject.NULL becomes null,
     * and other values pass through unchanged. Example: {"a":[1,null]} becomes {a=[1, null]}.
     */
    static Object toJava(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext();) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
