/*
 * Carries a shared web page as four public fields, checks them against size limits, and moves them
 * into and out of a Bundle under fixed kwai_bundle_key_media_* keys. checkArgs is the check to run
 * before sending. toBundle and fromBundle write and read the same four keys, so renaming a key in
 * one of them means renaming it in the other.
 */
package com.kwai.opensdk.social.model.media;

import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.social.utils.Utils;

/**
 * A message shared to the Kwai app: a web page with its title, description and thumbnail.
 */
public class KwaiMediaMessage {
    /**
     * Title and description limits count String.length() chars. The thumbnail limit counts bytes:
     * 64 * 1024 = 65536.
     */
    private static final int MAX_TITLE_LENGTH = 512;
    private static final int MAX_DESCRIPTION_LENGTH = 1024;
    private static final int MAX_THUMB_SIZE = 64 * 1024;

    public String title;
    public String description;
    public byte[] thumbData;
    public String webpageUrl;

    /**
     * The page url is needed; title, description and thumbnail have size limits.
     */
    public boolean checkArgs() {
        // A null title, description or thumbnail passes; a null or empty url fails. For example, a
        // 512-char title passes and a 513-char one fails; a 65537-byte thumbnail fails.
        return !TextUtils.isEmpty(webpageUrl)
                && (title == null || title.length() <= MAX_TITLE_LENGTH)
                && (description == null || description.length() <= MAX_DESCRIPTION_LENGTH)
                && (thumbData == null || thumbData.length <= MAX_THUMB_SIZE);
    }

    public static class Builder {

        public static Bundle toBundle(KwaiMediaMessage message) {
            Bundle bundle = new Bundle();
            // A null message gives an empty bundle, not null.
            if (message != null) {
                bundle.putString("kwai_bundle_key_media_title", message.title);
                bundle.putString("kwai_bundle_key_media_description", message.description);
                bundle.putByteArray("kwai_bundle_key_media_thumb", message.thumbData);
                bundle.putString("kwai_bundle_key_media_webpage_url", message.webpageUrl);
            }
            return bundle;
        }

        /**
         * Null when the bundle carries no message.
         */
        public static KwaiMediaMessage fromBundle(Bundle bundle) {
            // The url key marks a message. toBundle writes that key even when webpageUrl is null,
            // so any bundle it built from a non-null message reads back as a message here.
            if (bundle == null || !bundle.containsKey("kwai_bundle_key_media_webpage_url")) {
                return null;
            }
            KwaiMediaMessage message = new KwaiMediaMessage();
            message.title = Utils.getStringExtra(bundle, "kwai_bundle_key_media_title");
            message.description = Utils.getStringExtra(bundle, "kwai_bundle_key_media_description");
            message.thumbData = bundle.getByteArray("kwai_bundle_key_media_thumb");
            message.webpageUrl = Utils.getStringExtra(bundle, "kwai_bundle_key_media_webpage_url");
            return message;
        }
    }
}
