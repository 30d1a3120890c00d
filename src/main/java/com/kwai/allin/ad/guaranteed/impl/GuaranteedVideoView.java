/*
 * Builds the fallback reward screen from the guaranteed_view_video layout, fills it from one
 * LocalADConfig and adds it over the activity's content. show() wires up the buttons and starts
 * the video when a URL is set. It then tells the listener the ad showed and runs tick, which
 * counts down once a second on a main-looper handler and then reports completion and reward.
 * close() stops the count-down and the video, removes the view and reports the close, so closing
 * before the count-down ends gives no reward. The download button works through
 * GameApkDownloadManager and shows the download's progress in its own text.
 */
package com.kwai.allin.ad.guaranteed.impl;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.kwai.allin.ad.ADConstant;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.base.HttpUtil;
import com.kwai.allin.ad.base.NetworkUtil;
import com.kwai.allin.ad.base.ResUtil;
import com.kwai.allin.ad.base.ViewUtil;
import com.kwai.allin.ad.config.model.LocalADConfig;

import java.io.File;

/**
 * The fallback reward video over the activity: the promoted game's video, name and description,
 * a count-down after which the reward is given, a voice switch, a close button and the download
 * (then install) button of the game's APK.
 */
class GuaranteedVideoView {

    /**
     * Where the count-down starts; the reward comes about this many seconds after the screen
     * shows.
     */
    static final int REWARD_SECONDS = 15;

    private final Activity activity;
    private final LocalADConfig config;
    private final OnADRewardListener listener;
    private final int callFrom;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View root;
    private TextView playTime;
    private TextView download;
    /**
     * Set only once the video is prepared. Until then the voice switch changes just the flag and
     * the icon.
     */
    private MediaPlayer player;
    private boolean muted;
    /**
     * Seconds left, as shown by tick; it ends at -1 once the reward has been given.
     */
    private int left = REWARD_SECONDS;
    /** Held here, as the download manager keeps only a weak reference. */
    private GameApkDownloadListener downloadListener;

    private GuaranteedVideoView(Activity activity, LocalADConfig config, OnADRewardListener listener, int callFrom) {
        this.activity = activity;
        this.config = config;
        this.listener = listener;
        this.callFrom = callFrom;
    }

    static void show(Activity activity, LocalADConfig config, OnADRewardListener listener, int callFrom) {
        new GuaranteedVideoView(activity, config, listener, callFrom).show();
    }

    /**
     * Looks up a view inside root by its resource name through ViewUtil, so it works only after
     * show() has inflated root.
     */
    private <T extends View> T find(String name) {
        return root.findViewById(ViewUtil.getId(activity, name));
    }

    private void show() {
        root = LayoutInflater.from(activity).inflate(ResUtil.getLayout(activity, "guaranteed_view_video"), null);
        // A clickable root takes the touches itself, so taps don't reach the activity's views
        // under the overlay. The tag links root back to this instance.
        root.setClickable(true);
        root.setTag(this);
        ((TextView) find("tv_apk_name")).setText(config.name);
        ((TextView) find("tv_apk_desc")).setText(config.desc);
        playTime = find("play_time");
        download = find("download_bt");
        download.setText(ResUtil.getString(activity, "guaranteed_download"));
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadClick();
            }
        });
        TextView close = find("tv_close");
        close.setText(ResUtil.getString(activity, "guaranteed_close_video"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        final ImageView voice = find("iv_voice");
        voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muted = !muted;
                voice.setImageResource(ResUtil.getDrawable(activity, muted ? "guaranteed_voice_close" : "guaranteed_voice_open"));
                if (player != null) {
                    player.setVolume(muted ? 0 : 1, muted ? 0 : 1);
                }
            }
        });
        VideoView video = find("video");
        // Returning true marks playback errors as handled, so VideoView shows no error dialog and
        // the count-down and the reward go on without the video.
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });
        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player = mp;
                // Looping keeps the video playing for as long as the screen stays, which can be
                // longer than the count-down.
                mp.setLooping(true);
            }
        });
        // With no video URL the screen still shows, with its texts and its count-down.
        if (!TextUtils.isEmpty(config.videoUrl)) {
            video.setVideoURI(Uri.parse(HttpUtil.redirect(config.videoUrl)));
            video.start();
        }
        activity.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdDidShow(3, callFrom, ADConstant.GUARANTEED, config.appId);
        // The first tick runs at once and shows "15s" before any delay.
        tick.run();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            playTime.setText(left + "s");
            // The decrement comes after the check. With left at 1 the check passes and 0 is shown
            // next; with left at 0 it fails and the reward is given. So the values 15 down to 0
            // are shown over 15 one-second waits.
            if (left-- > 0) {
                handler.postDelayed(this, 1000);
            } else {
                listener.onAdDidCompletion(config.appId, 3, callFrom, ADConstant.GUARANTEED, 0, "success");
                listener.onAdDidReward(callFrom, ADConstant.GUARANTEED, config.appId, 0, "success");
            }
        }
    };

    private void onDownloadClick() {
        GameApkDownloadManager manager = GameApkDownloadManager.getInstance();
        String path = manager.getFilePath(activity, config.apkUrl);
        // If an APK already sits at the manager's path for this URL, it is installed instead of
        // downloaded again, and the md5 is passed along to the install call.
        if (new File(path).exists()) {
            manager.gotoInstallApk(activity, config.md5, path);
            return;
        }
        // With no network only a toast is shown, and the download below is still started.
        if (!NetworkUtil.hasNetwork(activity)) {
            Toast.makeText(activity, ResUtil.getString(activity, "guaranteed_network_tip"), Toast.LENGTH_SHORT).show();
        }
        // Each click makes a new listener and replaces the one held before. Its callbacks set the
        // button text to the percent, to the install label when done, or back to the download
        // label on error.
        downloadListener = new GameApkDownloadListener() {
            @Override
            public void onProgress(int progress) {
                download.setText(progress + "%");
            }

            @Override
            public void onFinish() {
                download.setText(ResUtil.getString(activity, "guaranteed_install"));
            }

            @Override
            public void onError() {
                download.setText(ResUtil.getString(activity, "guaranteed_download"));
            }
        };
        manager.startDownloadGame(activity, config.appId, config.apkUrl, config.md5, downloadListener);
    }

    private void close() {
        // The pending tick is removed first, so no completion or reward can arrive after the
        // close.
        handler.removeCallbacks(tick);
        ((VideoView) find("video")).stopPlayback();
        // The parent check lets close run even when root is no longer attached.
        if (root.getParent() != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
        listener.onAdDidClose(3, callFrom, ADConstant.GUARANTEED, config.appId);
    }
}
