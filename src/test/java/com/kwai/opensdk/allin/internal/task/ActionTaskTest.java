/*
 * Checks the upload_log action. With the app id in CoreEndpoints.logUploadWanted, a login's
 * user-status heartbeat makes the SDK zip its logs, upload the file and report its path to
 * /game/log. The test logs a Flog line first, then finds it inside the uploaded zip.
 */
package com.kwai.opensdk.allin.internal.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.client.SdkStartTest;
import com.kwai.opensdk.allin.internal.server.AllInServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import standin.CoreEndpoints;
import standin.StandInServer;

/** The user-status heartbeat and its upload_log action. */
@RunWith(RobolectricTestRunner.class)
public class ActionTaskTest {
    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startForTests();
    }

    @Test
    public void uploadLogActionZipsTheLogsUploadsThemAndRecordsThePath() throws Exception {
        String appId = "ks_game_demo_10001";
        // Added before login so the first heartbeat for this app id already asks for the logs.
        CoreEndpoints.logUploadWanted.add(appId);
        Flog.i("ActionTaskTest", "line for the server");
        SdkStartTest.wifi();
        AllInServer.getInstance().checkUserInfoAsync("ks", "{\"result\":1,\"game_id\":\"g2\",\"game_token\":\"t2\",\"token_sign\":\"s2\"}", false);

        // Polls about 5 s, idling the main looper; it does not fail on timeout, the assertions
        // below do.
        for (int i = 0; i < 250 && !CoreEndpoints.logs.containsKey(appId); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        List<String> logs = CoreEndpoints.logs.get(appId);
        assertEquals(1, logs.size());
        // The path reported to /game/log must be the file that was uploaded.
        assertEquals(logs.get(0), new JSONObject(server.last("/game/log").body).getString("log_file_path"));
        assertEquals(appId, server.last("/game/user-status").query.get("app_id"));

        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(CoreEndpoints.files.get(logs.get(0))));
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Raw bytes of all entries are collected and decoded once at the end, so a character split
        // between reads stays whole.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            for (int n; (n = zip.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
        }
        assertTrue(text.toString("UTF-8").contains("line for the server"));
    }
}
