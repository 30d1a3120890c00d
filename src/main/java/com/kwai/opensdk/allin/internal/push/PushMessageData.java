/*
 * Holds the fields of one push message, which the parser fills from a JSON payload; the class is
 * Serializable so the whole message can be passed along. Title and body are kept in two places: in
 * the object's own fields and in an optional nested Content. The getters and setters keep these
 * two copies in step. Getters return the object's own value and use Content only when that value
 * is empty. Setters write both copies, and getPushContent builds a Content on demand from the
 * current title and body.
 */
package com.kwai.opensdk.allin.internal.push;

import android.text.TextUtils;

import java.io.Serializable;

public class PushMessageData implements Serializable {
    private static final long serialVersionUID = -4846666714020969597L;
    public static final String TITLE = "title";
    public static final String BODY = "body";

    /**
     * Title and body parsed from the separate "push_notification" JSON, kept apart from the
     * top-level title and body.
     */
    public static class Content implements Serializable {
        public String mTitle;
        public String mBody;
    }

    public static final String CLICK_PAYLOAD = "click_payload";
    public static final String ID = "id";
    public static final String URI = "uri";
    public static final String SOUND = "sound";
    public static final String SERVER_KEY = "server_key";
    public static final String PUSH_CONTENT = "push_notification";
    public static final String PUSH_BACK = "push_back";
    public static final String PUSH_ID = "push_msg_id";
    public static final String PUSH_BADGE = "push_badge";

    /**
     * The complete payload, re-serialized by the parser as one JSON object, including keys that
     * have no field here.
     */
    public String mPayloadJson = "";
    public String mPushId;
    /**
     * May be null until the parser finds notification content or getPushContent creates it.
     */
    protected Content mPushContent;

    public boolean mPayloadToPushChannel;

    public String mId;
    public String mUri;
    protected String mTitle;
    protected String mBody;
    public String mSound;

    public String mServerKey;
    public String mPushInfo;
    /**
     * -1 means there is no usable badge count; the parser also sets -1 when the value is missing
     * or not an integer.
     */
    public int mBadgeCount = -1;

    public PushMessageData() {

    }

    public String getTitle() {
        // Example: with mTitle "" and Content title "Sale", this returns "Sale". With mTitle "Hi"
        // it returns "Hi", whatever Content holds. With no Content, an empty mTitle is returned as
        // it is.
        return TextUtils.isEmpty(mTitle) && mPushContent != null ? mPushContent.mTitle : mTitle;
    }

    public String getBody() {
        return TextUtils.isEmpty(mBody) && mPushContent != null ? mPushContent.mBody: mBody;
    }

    /**
     * Writing both copies keeps getTitle and getPushContent in agreement; when Content is null,
     * only the own field changes.
     */
    public void setTitle(String title) {
        if (mPushContent != null) {
            mPushContent.mTitle = title;
        }
        mTitle = title;
    }

    public void setBody(String body) {
        if (mPushContent != null) {
            mPushContent.mBody = body;
        }
        mBody = body;
    }

    /**
     * Created lazily, so callers always get a non-null Content; once created it is kept, and later
     * setTitle or setBody calls update it as well.
     */
    public Content getPushContent() {
        if (mPushContent == null) {
            mPushContent = new Content();
            mPushContent.mTitle = mTitle;
            mPushContent.mBody = mBody;
        }
        return mPushContent;
    }

    public void setPushContent(Content content) {
        mPushContent = content;
    }

    @Override
    public String toString() {
        return "PushMessageData{" +
                "mPayloadJson='" + mPayloadJson + '\'' +
                ", mPushId='" + mPushId + '\'' +
                ", mPushContent=" + mPushContent +
                ", mPayloadToPushChannel=" + mPayloadToPushChannel +
                ", mId='" + mId + '\'' +
                ", mUri='" + mUri + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mBody='" + mBody + '\'' +
                ", mSound='" + mSound + '\'' +
                ", mServerKey='" + mServerKey + '\'' +
                ", mPushInfo='" + mPushInfo + '\'' +
                ", mBadgeCount=" + mBadgeCount + '}';
    }
}
