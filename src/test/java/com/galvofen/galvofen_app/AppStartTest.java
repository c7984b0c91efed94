/*
 * Checks that a fresh host answers calls on both the tunnel and update channels, with an unknown
 * method on either giving notImplemented. After the activity is paused, stopped and destroyed, the
 * engine's executor is expected to refuse dispatch on both channels by returning false.
 */
package com.galvofen.galvofen_app;

import static org.junit.Assert.*;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startAnswersBothChannelsUntilDestroyed() {
        AppHost.Host host = new AppHost.Host();
        AppHost.Host.Reply status = host.call("galvofen/tunnel", "status", null);
        assertEquals("success", status.kind);
        // With no connection made, status reports the disconnected stage.
        assertEquals("disconnected", ((Map<?, ?>) status.value).get("stage"));
        assertEquals("notImplemented", host.call("galvofen/tunnel", "nosuch", null).kind);
        assertEquals("notImplemented", host.call("galvofen/update", "nosuch", null).kind);

        host.controller.pause().stop().destroy();
        DartExecutor dart = host.activity.getFlutterEngine().getDartExecutor();
        assertFalse(dart.dispatch("galvofen/tunnel", new MethodCall("status", null), host.new Reply()));
        assertFalse(dart.dispatch("galvofen/update", new MethodCall("installApk", null), host.new Reply()));
    }
}
