package com.kuaishou.dfp;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.kuaishou.android.security.KSecurity;
import com.kuaishou.android.security.adapter.common.KSecurityContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** init runs once a process, so its null-context case has a class (and a run) of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KWEGIDDFPNullContextTest {

    /** With no context given, init works with the security SDK's and fetches an EGID. */
    @Test
    public void initWithoutContextUsesTheSecuritySdksOne() throws Exception {
        StandInServer.startForTests();
        Application app = RuntimeEnvironment.getApplication();
        KSecurity.Initialize(app, "key", "secret", "game-app", "device", null, KSecurityContext.Mode.SYNC);
        KWEGIDDFP dfp = KWEGIDDFP.instance();
        dfp.init(null, "game-app", "secret");
        String egid = "";
        for (int i = 0; i < 100 && egid.isEmpty(); i++) {
            Thread.sleep(50);
            egid = dfp.getEGidLocal(app, "game-app", true);
        }
        assertFalse(egid.isEmpty());
    }
}
