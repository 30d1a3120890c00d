/*
 * Extends the Pangolin express reward-video activity with a once-per-second check that can reveal
 * the close button. onCreate starts a self-rescheduling handler message and onDestroy removes it.
 * Each tick looks up the close views by resource name.
 */
package com.kwai.allin.ad.impl.pangolin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity;
import com.kwai.allin.ad.base.ViewUtil;

public class TTRewardExpressVideoProxyActivity extends TTRewardExpressVideoActivity {

    private static final int MESSAGE_TYPE_CHECK_NEED_SHOW_CLOSE = 1;
    private static final int ACTIVITY_SHOW_TIME = 9;
    /**
     * Counts completed ticks. It is checked before it is incremented, so the first check sees 0.
     */
    private int nowTime = 0;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainThreadHandler.sendEmptyMessageDelayed(MESSAGE_TYPE_CHECK_NEED_SHOW_CLOSE, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing pending messages ends the loop, which would otherwise keep rescheduling itself
        // after the activity is gone.
        mainThreadHandler.removeMessages(MESSAGE_TYPE_CHECK_NEED_SHOW_CLOSE);
    }

    private Handler mainThreadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            View closeArea = findViewById(ViewUtil.getId(TTRewardExpressVideoProxyActivity.this,"tt_video_ad_close_layout"));
            ImageView closeIv = findViewById(ViewUtil.getId(TTRewardExpressVideoProxyActivity.this,"tt_video_ad_close"));
            switch (msg.what) {
                case MESSAGE_TYPE_CHECK_NEED_SHOW_CLOSE: {
                    // The close views are shown only when M() is at most zero, nowTime exceeds
                    // ACTIVITY_SHOW_TIME and the close area is still GONE. Example: tick k sees
                    // nowTime k-1, so this first holds at tick 11, about 11 s after onCreate.
                    if ((M() <= 0)&&(nowTime > ACTIVITY_SHOW_TIME)) {
                        if(closeArea!=null && closeArea.getVisibility()==View.GONE){
                            //说明是倒计时结束了
                            closeArea.setVisibility(View.VISIBLE);
                            if (closeIv != null) {
                                closeIv.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                    nowTime = nowTime+1;
                    sendEmptyMessageDelayed(MESSAGE_TYPE_CHECK_NEED_SHOW_CLOSE, 1000);
                    break;
                }
            }
        }
    };
}
