/*
 * Runs the app as an interactive session. main() runs this class through JUnit, and its single
 * test builds MainActivity, then reads commands from standard input until the input ends. After
 * each command, settle() advances the main looper in step with real time and calls report().
 * report() prints only what is new, using counters into the growing lists of page calls, toasts
 * and dialogs, and draining started activities. tap() looks for the text in shown dialogs, newest
 * first, then in the activity, and clicks the nearest clickable view.
 */
package com.my.sytem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start command: runs the app under Robolectric (Application and MainActivity built from the
 * manifest) against the stand-in server, and plays the game page's part from standard input.
 * Lines: {@code <interface> <message>} delivers a page call (SDKInitNative, SDKLoginNative,
 * SDKStopSplash, SDKAdButtonShow, SDKWatchVideo, SDKCallVibrator, SDKShowBanner, SDKCloseBanner),
 * {@code back} presses the back key, {@code tap <text>} taps the shown view with that text (latest
 * dialog first, then the activity). It prints what the app sends to the page, toasts, dialogs shown
 * and activities started. Optional argument: the stand-in server's port (default: a free one).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Set only after JUnit returns, so the shutdown hook prints "app exited" when the JVM stops
     * before that, for instance when the app calls System.exit.
     */
    private static boolean ended;

    public static void main(String[] args) {
        if (args.length > 0) {
            // The port goes through a system property because server() runs inside JUnit and
            // receives no arguments.
            System.setProperty("standin.port", args[0]);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!ended) {
                System.out.println("app exited");
            }
        }));
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        ended = true;
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final PrintStream out = System.out;
    private Activity activity;
    private int sent, toasts, dialogs;

    @BeforeClass
    public static void server() throws Exception {
        String port = System.getProperty("standin.port");
        // Without a port, the server is started by startForTests. Either way its base address is
        // published as allin.server for the app.
        StandInServer server = port == null ? StandInServer.startForTests() : new StandInServer(Integer.parseInt(port));
        System.setProperty("allin.server", server.base());
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        out.println("app started; stand-in server " + System.getProperty("allin.server"));
        settle();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("back")) {
                // Both down and up are sent, so handlers reacting to either see a full press.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (line.startsWith("tap ")) {
                tap(line.substring(4).trim());
            } else if (!line.isEmpty()) {
                // Other lines split at the first space, so "SDKCallVibrator 1" calls
                // SDKCallVibrator with "1" and a bare name sends "". A false return means the page
                // has no such interface.
                int space = line.indexOf(' ');
                String name = space < 0 ? line : line.substring(0, space);
                if (!EgretNativeAndroid.of(activity).callFromPage(name, space < 0 ? "" : line.substring(space + 1))) {
                    out.println("no page interface " + name);
                }
            }
            settle();
        }
    }

    /** Lets the main looper and background work run (clock in step with real time) until quiet. */
    private void settle() throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        // Steps in 50 ms until a full second passes with nothing new reported, or 10 s pass in
        // all, so a steady stream of output still returns to the prompt.
        for (long start = quietSince; System.currentTimeMillis() - start < 10000
                && System.currentTimeMillis() - quietSince < 1000; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (report()) {
                quietSince = System.currentTimeMillis();
            }
            // Sleeping as long as the looper was advanced keeps emulated time near wall time and
            // gives background threads real time to finish.
            Thread.sleep(50);
        }
    }

    /** Prints what happened since the last report; true if anything did. */
    private boolean report() {
        boolean any = false;
        List<String[]> calls = EgretNativeAndroid.of(activity).getSent();
        // sent, toasts and dialogs index the first unprinted entry of each list, so each entry is
        // printed once across calls.
        for (; sent < calls.size(); sent++, any = true) {
            out.println("page <- " + calls.get(sent)[0] + " " + calls.get(sent)[1]);
        }
        Application app = RuntimeEnvironment.getApplication();
        List<Toast> shownToasts = shadowOf(app).getShownToasts();
        for (; toasts < shownToasts.size(); toasts++, any = true) {
            // A toast made from text keeps it in its shadow's text field. When that field is null,
            // the shown texts of the toast's view are printed instead.
            Object text = ReflectionHelpers.getField(Shadow.extract(shownToasts.get(toasts)), "text");
            out.println("toast: " + (text != null ? text : String.join(" | ", texts(shownToasts.get(toasts).getView(), new ArrayList<String>()))));
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (; dialogs < shownDialogs.size(); dialogs++, any = true) {
            out.println("dialog: " + String.join(" | ", texts(shownDialogs.get(dialogs).getWindow().getDecorView(), new ArrayList<String>())));
        }
        // getNextStartedActivity removes each intent it returns, so every started activity is
        // printed once.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; any = true) {
            out.println("activity started: " + intent);
        }
        return any;
    }

    /**
     * Adds the texts of shown, non-empty TextViews depth-first to found and returns that same
     * list.
     */
    private static List<String> texts(View view, List<String> found) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private void tap(String text) {
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        View found = null;
        // Searching from the last dialog backwards makes the newest shown dialog win, and hidden
        // dialogs are skipped.
        for (int i = shownDialogs.size() - 1; i >= 0 && found == null; i--) {
            if (shownDialogs.get(i).isShowing()) {
                found = find(shownDialogs.get(i).getWindow().getDecorView(), text);
            }
        }
        if (found == null) {
            found = find(activity.getWindow().getDecorView(), text);
        }
        if (found == null) {
            out.println("nothing shown reads " + text);
            return;
        }
        // A matched label is often not clickable itself. Climbing to the first clickable ancestor
        // clicks the control holding it, or the root view when none is clickable.
        while (!found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    private static View find(View view, String text) {
        // Only shown TextViews whose whole text equals the wanted text match, and the first match
        // depth-first wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
