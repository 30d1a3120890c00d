package com.kwai.allin.plugin;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import dalvik.system.DexClassLoader;

/**
 * Loads plugin dex/apk files from an assets path into a class loader over the app's one. With no
 * plugin files, the app's own class loader is handed on, so implementations built into the app
 * are found.
 */
public class Pm {

    public static void init(PluginConfig config) {
        PluginListener listener = config.getListener();
        if (listener != null) {
            listener.onLoadStart();
        }
        Context context = config.getContext();
        ClassLoader loader = Pm.class.getClassLoader();
        try {
            String[] files = config.getPath() == null ? null : context.getAssets().list(config.getPath());
            if (files != null) {
                File dir = new File(context.getCodeCacheDir(), "allin_plugin");
                for (String name : files) {
                    if (name.endsWith(".dex") || name.endsWith(".apk") || name.endsWith(".jar")) {
                        File file = copy(context, config.getPath() + "/" + name, new File(dir, name));
                        loader = new DexClassLoader(file.getAbsolutePath(), dir.getAbsolutePath(), null, loader);
                    }
                }
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onLoadError(String.valueOf(e));
            }
        }
        if (listener != null) {
            listener.onLoadFinish(loader);
        }
    }

    private static File copy(Context context, String asset, File target) throws Exception {
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return target;
    }

    /** A new instance of the class if it loads and is of the type, else null. */
    public static <T> T loadClass(String name, Class<T> type, ClassLoader classLoader) {
        try {
            Class<?> clazz = Class.forName(name, true, classLoader);
            return type.isAssignableFrom(clazz) ? type.cast(clazz.newInstance()) : null;
        } catch (Throwable e) {
            return null;
        }
    }
}
