/*
 * Turns a push message string into a PushMessageData. The text may be one JSON object, or an array
 * of objects whose keys are merged into a single object. Every field is then read through
 * getStringValue, which turns a missing key into an empty string instead of an error. Malformed
 * nested notification content is only logged, and a bad badge value falls back to -1. Malformed
 * top-level text throws JSONException to the caller.
 */
package com.kwai.opensdk.allin.internal.push;

import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.internal.log.Flog;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushMessageParser {

    public static PushMessageData parse(String pushMessage) throws JSONException {
        PushMessageData data = new PushMessageData();
        try {
            // Starts empty, so a top-level value that is neither an object nor an array, such as a
            // bare string or number, yields "{}" and empty fields.
            JSONObject object = new JSONObject();
            JSONTokener jsonParser = new JSONTokener(pushMessage);

            // Malformed text makes nextValue throw JSONException, which reaches the caller.
            Object value = jsonParser.nextValue();
            if (value instanceof JSONObject) {
                object = (JSONObject) value;
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // Each element must be a JSON object, and every value is stored in its string
                // form. A key repeated in a later element overwrites the earlier value. For
                // example, [{"id":1},{"id":2,"uri":"a"}] merges to {"id":"2","uri":"a"}.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject items = (JSONObject) array.get(i);
                    @SuppressWarnings("unchecked") Iterator<String> keys = items.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        object.putOpt(key, items.getString(key));
                    }
                }
            }

            data.mPayloadJson = object.toString();
            // parseBoolean is true only for the text "true", ignoring case, so a missing key ("")
            // or any other value gives false.
            data.mPayloadToPushChannel = Boolean.parseBoolean(getStringValue(object, PushMessageData.CLICK_PAYLOAD));

            data.mId = getStringValue(object, PushMessageData.ID);
            data.mPushId = getStringValue(object, PushMessageData.PUSH_ID);
            data.mUri = getStringValue(object, PushMessageData.URI);
            // No Content is set yet at this point, so setTitle fills only the top-level title. An
            // empty value here lets getTitle fall back to the nested content parsed below.
            data.setTitle(getStringValue(object, PushMessageData.TITLE));
            data.setBody(getStringValue(object, PushMessageData.BODY));
            data.mSound = getStringValue(object, PushMessageData.SOUND);
            data.mServerKey = getStringValue(object, PushMessageData.SERVER_KEY);
            data.mPushInfo = getStringValue(object, PushMessageData.PUSH_BACK);

            // A malformed notification content is only logged, not rethrown
            try {
                // The nested object arrives as its JSON text through getStringValue, so it is
                // parsed again here. A missing key gives the empty string, which skips this block.
                String content = getStringValue(object, PushMessageData.PUSH_CONTENT);
                if (!TextUtils.isEmpty(content)) {
                    PushMessageData.Content pushContent = new PushMessageData.Content();
                    JSONObject jsonContent = new JSONObject(content);
                    pushContent.mTitle = getStringValue(jsonContent, PushMessageData.TITLE);
                    pushContent.mBody = getStringValue(jsonContent, PushMessageData.BODY);
                    data.setPushContent(pushContent);
                }
            } catch (JSONException e) {
                Log.e("push_create", e.getMessage());
            }

            try {
                // A missing key gives "", and a non-integer such as "3.5" throws
                // NumberFormatException; both leave -1. The text "5" gives 5.
                data.mBadgeCount = Integer.valueOf(getStringValue(object, PushMessageData.PUSH_BADGE));
            } catch (NumberFormatException e) {
                data.mBadgeCount = -1;
            }

        } catch (JSONException e) {
            throw e;
        }

        return data;
    }

    /**
     * A missing key is only logged and yields "". A JSON null yields "null", and numbers, booleans
     * and nested objects yield their text form through String.valueOf.
     */
    public static String getStringValue(JSONObject o, String key) {
        String value = "";
        try {
            value = String.valueOf(o.get(key));
        } catch (JSONException e) {
            Flog.d("push", "get push info:" + e.getMessage());
        }
        return value;
    }
}
