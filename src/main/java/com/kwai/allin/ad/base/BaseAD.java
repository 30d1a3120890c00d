package com.kwai.allin.ad.base;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.allin.ad.ADApi;
import com.kwai.allin.ad.ADCell;
import com.kwai.allin.ad.ADCode;
import com.kwai.allin.ad.ADControl;
import com.kwai.allin.ad.ADHandler;
import com.kwai.allin.ad.LifeUtil;
import com.kwai.allin.ad.OnADListener;
import com.kwai.allin.ad.OnADRewardListener;
import com.kwai.allin.ad.Param;
import com.kwai.allin.ad.Position;
import com.kwai.allin.ad.loadstrategy.ADLoadStrategy;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shared part of the channel implementations: init with the app id, the dispatch of a load by ad
 * type on the main thread, the requests in flight per slot (a later request for a slot in flight
 * takes over its result), and the handlers of banner and full-screen ads.
 */
public abstract class BaseAD implements IAD {

    protected String mAppId;
    private volatile boolean mInit;
    private final Map<String, ADCell> mPending = new ConcurrentHashMap<>();

    /** Initialises the channel's SDK; false when it fails. */
    protected abstract boolean onInit(Context context, String appId);

    @Override
    public boolean isInit() {
        return mInit;
    }

    @Override
    public void initParam(Param param) {
        if (param != null && !TextUtils.isEmpty(param.getAppId())) {
            mAppId = param.getAppId();
            mInit = onInit(ADApi.getApi().getContext(), mAppId);
        }
    }

    @Override
    public void loadRewardVideo(int callFrom, String slotId, Map<String, Object> extra, OnADRewardListener listener) {
        ADCell cell = ADControl.createCell(slotId, 3, callFrom, getSDKChannel(), listener);
        cell.params = extra;
        loadAD(cell);
    }

    @Override
    public void loadAD(final ADCell cell) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (!mInit) {
                    result(cell, ADCode.NOT_INIT, ADCode.code2msg(ADCode.NOT_INIT), null);
                    return;
                }
                switch (cell.type) {
                    case 0:
                        loadBanner(cell);
                        break;
                    case 1:
                        loadInteraction(cell);
                        break;
                    case 2:
                        loadVideo(cell);
                        break;
                    case 3:
                        loadReward(cell);
                        break;
                    case 4:
                        loadSplash(cell);
                        break;
                    default:
                        notServed(cell);
                }
            }
        });
    }

    protected void loadBanner(ADCell cell) {
        notServed(cell);
    }

    protected void loadInteraction(ADCell cell) {
        notServed(cell);
    }

    protected void loadVideo(ADCell cell) {
        notServed(cell);
    }

    protected void loadReward(ADCell cell) {
        notServed(cell);
    }

    protected void loadSplash(ADCell cell) {
        notServed(cell);
    }

    private void notServed(ADCell cell) {
        result(cell, ADCode.LOAD_ERROR, getSDKChannel() + " serves no ad type " + cell.type, null);
    }

    /**
     * Registers the request; true when the SDK must be asked, false when a request of the slot is
     * in flight already (its result then goes to this request).
     */
    protected boolean begin(ADCell cell) {
        boolean inFlight = mPending.containsKey(key(cell.type, cell.slotId));
        mPending.put(key(cell.type, cell.slotId), cell);
        return !inFlight;
    }

    /** Ends the request in flight of the slot: the latest request made for it. */
    protected ADCell end(int type, String slotId) {
        ADLoadStrategy.getInstance().removeLoadingSlotId(this, slotId, type);
        return mPending.remove(key(type, slotId));
    }

    private static String key(int type, String slotId) {
        return type + "_" + slotId;
    }

    /** Tells the request's listener the load result and leaves the loading state. */
    protected void result(ADCell cell, int code, String msg, ADHandler handler) {
        ADLoadStrategy.getInstance().removeLoadingSlotId(this, cell.slotId, cell.type);
        if (cell.listener != null) {
            cell.listener.onAdDidLoad(cell.type, cell.callFrom, getSDKChannel(), cell.slotId, code, msg, handler);
        }
    }

    protected static Activity activity() {
        Activity activity = ADApi.getApi().getMainActivity();
        return activity != null ? activity : LifeUtil.getInstance().getCurrentActivity();
    }

    protected static void tell(OnADListener listener, int type, int callFrom, String channel, String slotId, String event) {
        if (listener == null) {
            return;
        }
        if ("show".equals(event)) {
            listener.onAdDidShow(type, callFrom, channel, slotId);
        } else if ("click".equals(event)) {
            listener.onAdDidClick(type, callFrom, channel, slotId);
        } else if ("close".equals(event)) {
            listener.onAdDidClose(type, callFrom, channel, slotId);
        }
    }

    /** Handler of a full-screen ad: shown once, never hidden. */
    public abstract static class ShowHandler implements ADHandler {
        @Override
        public boolean isHidden() {
            return false;
        }

        @Override
        public void setHidden(boolean hidden) {
        }
    }

    /** Handler of a banner view: placed over the activity at its position, hidden by visibility. */
    public static class BannerHandler implements ADHandler {
        private final View view;
        private final Position position;

        public BannerHandler(View view, Position position) {
            this.view = view;
            this.position = position;
        }

        @Override
        public boolean show(Activity activity) {
            if (view == null || activity == null) {
                return false;
            }
            if (view.getParent() == null) {
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                        activity.getResources().getDisplayMetrics());
                int gravity = position != null ? position.getGravity() : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                activity.addContentView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity));
            }
            view.setVisibility(View.VISIBLE);
            return true;
        }

        @Override
        public boolean isHidden() {
            return view.getVisibility() != View.VISIBLE;
        }

        @Override
        public void setHidden(boolean hidden) {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }
}
