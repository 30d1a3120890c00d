package com.kwai.opensdk.allin.internal.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.Constant;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.startForTests();
    }

    @Before
    public void setUp() {
        // Gives GlobalData the application as its context before each test.
        GlobalData.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void onceCookieGoesWithTheNextRequestOnly() {
        OkHttpManager.HttpProxyImpl.setOnceCookie(Collections.singletonMap("sid", "s1"));
        OkHttpManager.HttpProxyImpl.get(Constant.getUserHost() + "cookie-once", null, null);
        OkHttpManager.HttpProxyImpl.postFrom(Constant.getUserHost() + "cookie-next", null, Collections.singletonMap("a", "b"));

        // The map's single entry arrives as "name=value"; the recorded path shows the user host
        // ends in /game/.
        assertEquals("sid=s1", server.last("/game/cookie-once").header("Cookie"));
        StandInServer.Request next = server.last("/game/cookie-next");
        assertNull(next.header("Cookie"));
        assertEquals("b", next.form.get("a"));
    }
}
