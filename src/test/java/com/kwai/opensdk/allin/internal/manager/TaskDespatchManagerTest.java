/*
 * Checks, under Robolectric, three things. SDK work started by init, a channel login and a
 * download report reaches the server with the expected identifiers. A monitor record enqueued
 * right after MonitorReporter.init can be read back through MonitorProvider. TaskDespatchManager
 * delivers lifecycle events in call order on one non-main worker, even past a task that throws.
 * Much of the work runs on other threads and posts back to the main looper, so tests poll with
 * waitFor before asserting on recorded requests, captured logs or cursors.
 */
package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.internal.AllInSdkClient;
import com.kwai.opensdk.allin.internal.monitor.MonitorProvider;
import com.kwai.opensdk.allin.internal.monitor.MonitorReporter;
import com.kwai.opensdk.allin.client.SdkStartTest;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.my.sytem.MainActivity;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.CoreEndpoints;
import standin.StandInServer;

/** The background tasks on their events, and the rules of their dispatch. */
@RunWith(RobolectricTestRunner.class)
public class TaskDespatchManagerTest {
    /**
     * Shared by every test; server.last(path) returns the latest request recorded for that path,
     * or null when none has arrived yet.
     */
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startForTests();
    }

    /**
     * Polls at most 250 times with a 20 ms sleep, about 5 s, idling the main looper each round so
     * posted callbacks can run; it returns quietly on timeout, so the caller's own assertions are
     * what fail.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) return true;
        }
        return false;
    }

    @Test
    public void backgroundTasksReachTheServerOnTheirEvents() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a device starts the app's providers with the app; Robolectric makes them on first use
        Robolectric.setupContentProvider(MonitorProvider.class, "com.my.sytem.monitor");
        // The READ_PHONE_STATE grant and the shadow device id let the SDK read a telephony id; the
        // /app/ad/active body is later checked for an imei field.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000017");
        final List<Boolean> replies = Collections.synchronizedList(new ArrayList<Boolean>());
        AllInFeedBackClient.setAllInFeedBackListener(replies::add);

        Robolectric.buildActivity(MainActivity.class).setup();
        AllInSDKClient.init(true, new AllInInitListener() {
            public void onSuccess(String channel) {
            }

            public void onError(int code, String msg) {
            }
        }, "game", new int[]{1});
        SdkStartTest.wifi();
        // A successful channel login reply with game_id g1, which the abtest and user_info queries
        // and the monitor record's uid are later expected to carry.
        AllInServer.getInstance().checkUserInfoAsync("ks", "{\"result\":1,\"game_id\":\"g1\",\"game_token\":\"t1\",\"token_sign\":\"s1\"}", false);
        // Moves the main looper clock forward 20 s so callbacks posted with delays up to that run
        // now.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        AllInSdkClient.reportDownload("http://cdn.example/p.zip", "/sdcard/p.zip", "p.zip", "h", DownloadStatusType.SUCCESS,
                "com.x", 1, DownloadResourceType.values()[0], 10, 10, 5, 0, "ok", "", "m");

        // waitFor ends only when each path has a recorded request, a feedback reply arrived and
        // the download was logged.
        final List<String> paths = Arrays.asList("/game/options", "/app/ad/drift", "/game/report", "/app/ad/active",
                "/game/abtest/client_conf/all", "/game/user-status", "/game/user_info", "/app/channel/version", "/game/feedback/has-new");
        waitFor(() -> {
            for (String p : paths) if (server.last(p) == null) return false;
            return !replies.isEmpty() && logged("allin_sdk_cdn_download");
        });
        // Asserted again since waitFor does not fail on timeout; the path is the message, so a
        // missing endpoint is named in the failure.
        for (String p : paths) assertNotNull(p, server.last(p));
        assertTrue(replies.contains(false));
        // The SDK logs JSON with slashes escaped as \/, hence the doubled backslashes in this Java
        // literal.
        assertTrue(logged("\"url\":\"http:\\/\\/cdn.example\\/p.zip\",\"host\":\"cdn.example\""));
        String appId = "ks_game_demo_10001";
        assertEquals(appId, server.last("/game/options").query.get("app_id"));
        assertEquals("g1", server.last("/game/abtest/client_conf/all").query.get("game_id"));
        assertEquals(DataUtil.getDeviceId(), server.last("/game/report").header("device-id"));
        assertTrue(new JSONObject(server.last("/app/ad/active").body).has("imei"));
        assertEquals("g1", server.last("/game/user_info").query.get("game_id"));
        assertTrue(logged("action=allin_sdk_init"));

        // Advances the main looper clock five minutes so delayed monitor work becomes due before
        // the records are polled.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        final List<JSONObject> monitored = new ArrayList<>();
        waitFor(() -> {
            // Monitor records keep cmd URL-encoded, so /game/user_info is matched as
            // %2Fgame%2Fuser_info; a match may be added on several polls, and only the first is
            // read.
            for (JSONObject r : CoreEndpoints.monitorRecords) if ("%2Fgame%2Fuser_info".equals(r.optString("cmd"))) monitored.add(r);
            return !monitored.isEmpty();
        });
        assertEquals("g1", monitored.get(0).getString("uid"));
        assertEquals(appId, monitored.get(0).getString("gameAppId"));
        assertEquals(DataUtil.getDeviceId(), new JSONObject(server.last("/rest/gamecloud/gw/monitor").body).getString("deviceId"));
    }

    @Test
    public void monitorRecordEnqueuedRightAfterInitIsStoredAndReadWithAnyProjection() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MonitorProvider.class, "com.my.sytem.monitor");
        // a fresh process: init starts a new upload thread and a request is monitored at once
        java.lang.reflect.Constructor<MonitorReporter.UploadThread> make = MonitorReporter.UploadThread.class.getDeclaredConstructor();
        make.setAccessible(true);
        java.lang.reflect.Field thread = MonitorReporter.class.getDeclaredField("uploadThread");
        thread.setAccessible(true);
        // The target is null because uploadThread is static; the new thread object replaces any
        // one an earlier test in this process started.
        thread.set(null, make.newInstance());
        MonitorReporter.init(app);
        ContentValues values = new ContentValues();
        values.put("call_id", 7L);
        values.put("cmd", "early");
        // Enqueued at once after init; the record must still reach the provider while the new
        // thread is only starting.
        MonitorReporter.enqueue(values);

        final String[] early = {"early"};
        waitFor(() -> {
            Cursor all = app.getContentResolver().query(MonitorProvider.getContentUri(), null, "cmd=?", early, null);
            return all != null && all.getCount() > 0;
        });
        Cursor all = app.getContentResolver().query(MonitorProvider.getContentUri(), null, "cmd=?", early, null);
        assertTrue(all.moveToFirst());
        assertEquals(7L, all.getLong(all.getColumnIndex("call_id")));
        // With an explicit projection the columns come back in the order asked, so index 0 is cmd
        // and index 1 is call_id.
        Cursor two = app.getContentResolver().query(MonitorProvider.getContentUri(), new String[]{"cmd", "call_id"}, "cmd=?", early, null);
        assertTrue(two.moveToFirst());
        assertEquals("early", two.getString(0));
        assertEquals(7L, two.getLong(1));
    }

    @Test
    public void eventsRunInOrderOnOneWorkerPastAFailingTask() throws Exception {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());
        // This task throws on login; the second task must still hear login, so a failing task
        // cannot stop the tasks and events behind it.
        TaskDespatchManager.registerTask(new TaskDespatchManager.Task() {
            @Override
            public void onLoginSuccess() {
                throw new IllegalStateException("task failure");
            }
        });
        TaskDespatchManager.registerTask(new TaskDespatchManager.Task() {
            // Records each event's name and the thread it ran on; callbacks not overridden keep
            // the Task defaults.
            private void on(String event) {
                seen.add(event);
                threads.add(Thread.currentThread());
            }

            public void onLoginSuccess() { on("login"); }

            public void onLogout() { on("logout"); }

            public void onForeground() { on("fg"); }

            public void onBackground() { on("bg"); }

            public void onForegroundDelay20SecondMainProcess() { on("fg20"); }
        });
        TaskDespatchManager.onLoginSuccess();
        TaskDespatchManager.onLogoff();
        TaskDespatchManager.onForeground();
        TaskDespatchManager.onBackground();
        // Two foregrounds, each followed by 20 s, yet only one fg20 is expected: background came
        // before the first one's 20 s passed.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        TaskDespatchManager.onForeground();
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        waitFor(() -> seen.size() >= 6);
        assertEquals(Arrays.asList("login", "logout", "fg", "bg", "fg", "fg20"), seen);
        // All six callbacks ran on a single thread, and the next assertion shows it is not the
        // main looper's.
        assertEquals(1, new java.util.HashSet<>(threads).size());
        assertNotEquals(Looper.getMainLooper().getThread(), threads.get(0));
        assertNotNull(threads.get(0));
    }
}
