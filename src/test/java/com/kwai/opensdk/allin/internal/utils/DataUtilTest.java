/*
 * Checks that DataUtil hands out one non-empty device id, keeps it in the allin_sdk_data
 * preferences, and places the log root directly under the root directory.
 */
package com.kwai.opensdk.allin.internal.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.kwai.opensdk.allin.internal.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {

    @Test
    public void deviceIdIsStoredOnceAndStaysTheSame() {
        Application app = RuntimeEnvironment.getApplication();
        // getDeviceId is called only after GlobalData has the application context.
        GlobalData.setContext(app);

        String id = DataUtil.getDeviceId();

        assertFalse(id.isEmpty());
        assertEquals(id, DataUtil.getDeviceId());
        // what a restarted process reads back
        assertEquals(id, app.getSharedPreferences("allin_sdk_data", Context.MODE_PRIVATE)
                .getString(Constant.KWAI_ANDROID_ID, null));
    }

    @Test
    public void logRootIsASubdirectoryOfTheRootDir() {
        Application app = RuntimeEnvironment.getApplication();

        // Compares the parent with the root, so a log root nested two levels deep fails.
        assertEquals(DataUtil.getRootDir(app), DataUtil.getLogRootDir(app).getParentFile());
    }
}
