/*
 * Tests the privacy remind that the server options turn on, the phone-state request that follows
 * agreement, the storage hint, and how permission hints load. MainActivity is driven on
 * Robolectric, and dialogs are found by their text through the Screen helpers. The class setup
 * serves privacy_remind and identifier_collection as true for the app key. The last test briefly
 * points the allin.server property at a bare server whose reply has no list, and restores
 * StandInServer afterwards.
 */
package com.kwai.common.permission;

import static com.kwai.opensdk.allin.internal.view.Screen.find;
import static com.kwai.opensdk.allin.internal.view.Screen.waitFor;
import static com.kwai.opensdk.allin.internal.view.Screen.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.kwai.common.permission.model.PermissionModel;
import com.kwai.opensdk.allin.internal.activity.AllInImeiPermissionRequestActivity;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.my.sytem.MainActivity;
import com.my.sytem.R;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.CoreEndpoints;
import standin.StandInServer;

/** The privacy remind the global config asks for, the phone-state request that follows it, and the permission hints. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRemindManagerTest {

    @BeforeClass
    public static void configAsksForPrivacyRemind() throws Exception {
        StandInServer.startForTests();
        CoreEndpoints.options.put("ks_game_demo_10001", new JSONObject().put("privacy_remind", true)
                .put("identifier_collection", true));
    }

    @Test
    public void disagreeThenAgreeAsksForPhoneStateWithTheServersHint() throws Exception {
        // The tasks run in list order: once this one has its init success, the IMEI upload has asked.
        final boolean[] initTasksDone = {false};
        // The task is registered before MainActivity is built, so it is in the list when init
        // succeeds.
        TaskDespatchManager.registerTask(new TaskDespatchManager.Task() {
            @Override
            public void onInitSuccess() {
                initTasksDone[0] = true;
            }
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog remind = waitForDialog("温馨提示");
        // The lambda returns null to keep waiting and true to stop, so the wait ends once the
        // registered task has seen init success.
        waitFor("init tasks", () -> initTasksDone[0] ? true : null);
        // A first refusal opens a confirm dialog. Its positive button returns to the remind
        // dialog, and no activity has been started by then.
        remind.findViewById(R.id.tv_negative).performClick();
        Dialog confirm = waitForDialog("才能继续使用");
        confirm.findViewById(R.id.tv_positive).performClick();
        remind = waitForDialog("温馨提示");
        assertNull(shadowOf(main).getNextStartedActivity());
        remind.findViewById(R.id.tv_positive).performClick();
        // Idling runs the work the agree click posted, which stores the flag and starts the
        // permission request.
        ShadowLooper.idleMainLooper();

        assertEquals("true", DataUtil.getSPValue("all_in_privacy_agree"));
        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(AllInImeiPermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        // Robolectric records the intent without starting it, so the requester activity is built
        // from that intent by hand.
        Activity requester = Robolectric.buildActivity(AllInImeiPermissionRequestActivity.class, request).setup().get();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(requester).getLastRequestedPermission().requestedPermissions[0]);
        Dialog hint = waitForDialog("电话状态权限");

        // Granting the permission dismisses the phone-state hint and finishes the requester.
        requester.onRequestPermissionsResult(shadowOf(requester).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(hint.isShowing());
        assertTrue(requester.isFinishing());
    }

    @Test
    public void storageHintClosesOnceTheGamesActivityGetsTheAnswer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The remind comes once the server's permission hints are in.
        waitForDialog("温馨提示");

        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request goes through PermissionUtil, so its storage hint is shown for the game's own
        // activity.
        PermissionUtil.requestPermissions(main, storage, PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE);
        Dialog hint = waitForDialog("存储权限");
        // A denial delivered to MainActivity still closes the hint, because the answer alone is
        // what closes it.
        main.onRequestPermissionsResult(PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode(),
                storage, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(hint.isShowing());
    }

    @Test
    public void disagreeTwiceExitsTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        waitForDialog("温馨提示").findViewById(R.id.tv_negative).performClick();
        Dialog confirm = waitForDialog("才能继续使用");
        assertNotNull(find(confirm.getWindow().getDecorView(), "暂不"));
        // Refusing twice, first in the remind dialog and then in the confirm dialog, finishes
        // MainActivity.
        confirm.findViewById(R.id.tv_negative).performClick();

        assertTrue(main.isFinishing());
    }

    @Test
    public void aReplyWithoutTheListKeepsTheHintsAndStillCallsBack() throws Exception {
        // The hints the stand-in serves, then a server whose reply has no list.
        PermissionModel.getInstance().requestPermissionsInfo("", null);
        StandInServer bare = new StandInServer(0);
        bare.on("/game/permissions", request -> StandInServer.Reply.json("{}"));
        // The system property sends the next hints request to the bare server.
        System.setProperty("allin.server", bare.base());
        final boolean[] calledBack = {false};
        try {
            PermissionModel.getInstance().requestPermissionsInfo("", () -> calledBack[0] = true);
        } finally {
            // The finally block puts StandInServer back before the bare server stops, even if the
            // call throws.
            StandInServer.startForTests();
            bare.stop();
        }
        // The callback has run by the time requestPermissionsInfo returns, even though the reply
        // had no list.
        assertTrue(calledBack[0]);
        // The hints loaded earlier survive a reply that has no list.
        assertNotNull(PermissionModel.getInstance().findPermissionHint(Manifest.permission.READ_PHONE_STATE));
    }
}
