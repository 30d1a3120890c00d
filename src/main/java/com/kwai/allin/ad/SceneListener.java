package com.kwai.allin.ad;

/**
 * Tells for a scene which channel (and ad type) must serve it; null when the scene is free.
 */
public interface SceneListener {

    Info getInfo(String scene);

    class Info {
        public String channel;
        public int adType;
    }
}
