package devicepush;

import android.content.Context;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's push service: registering an app issues it a push token for its
 * package (the same one each time) and hands it to the app's listener.
 */
public class DevicePush {
    /** Issued tokens per package. */
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();

    public interface TokenListener {
        void onToken(String token);
    }

    public static void register(Context context, TokenListener listener) {
        String packageName = context.getPackageName();
        listener.onToken(tokens.computeIfAbsent(packageName, p -> p + ":" + UUID.randomUUID()));
    }
}
