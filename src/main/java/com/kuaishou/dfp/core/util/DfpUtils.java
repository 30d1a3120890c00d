/*
 * Static device helpers used across the SDK; the process and network lookups turn any failure into
 * "" or false instead of throwing.
 */
package com.kuaishou.dfp.core.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;

import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DfpUtils {

    /**
     * The name of a process of this app, or "" when it can't be read.
     */
    public static String getProcessName(int pid) {
        // From API 28 the own process name comes straight from Application; String.valueOf turns a
        // null into "null".
        if (pid == Process.myPid() && Build.VERSION.SDK_INT >= 28) {
            return String.valueOf(Application.getProcessName());
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/" + pid + "/cmdline");
            byte[] buf = new byte[256];
            // On an empty file read returns -1, the loop doesn't run, and the result is "".
            int n = in.read(buf);
            int end = 0;
            while (end < n && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end, "UTF-8").trim();
        } catch (Throwable t) {
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // Connected means traffic can flow now; isNetworkAvailable below only asks whether a
            // connection is possible, which can be true while still connecting.
            return info != null && info.isConnected();
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    public static String toStackString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // An empty array gives true; the loop stops at the first permission not granted to this
        // process.
        for (String permission : permissions) {
            if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
