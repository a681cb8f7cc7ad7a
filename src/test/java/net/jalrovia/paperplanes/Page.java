package net.jalrovia.paperplanes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import net.jalrovia.hydra.js.XWalkInterface;
import net.jalrovia.hydra.modules.Modules;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.xwalk.core.XWalkView;

/**
 * Plays the page's part: posts bridge messages through the object the app registered as
 * "nativeHydra" and reads what the app passed to Mobile.NativeCore.receive.
 */
public class Page {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final XWalkView view;
    /**
     * Index of the first message that next() has not yet returned.
     */
    private int read = 0;

    /**
     * Starts MainActivity as its host does, in a new process: the modules are made anew.
     */
    public static Page launch(Intent intent) {
        // Cleared first, so this launch does not reuse what an earlier launch kept statically.
        Modules.ACTIVITY = null;
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    public Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        view = activity.findViewById(R.id.activity_main);
        // Background tasks run as soon as they are started, so settle() sees their replies.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Settled right away, so the launch messages are already there when a test starts reading.
        settle();
    }

    public void post(String message) throws Exception {
        ((XWalkInterface) view.getJavascriptInterface("nativeHydra")).postMessage(message);
        settle();
    }

    /**
     * Posts as the web runtime's bridge does, from a thread of its own.
     */
    public void postFromBridge(final String message) throws Exception {
        Thread bridge = new Thread(() -> {
            try {
                ((XWalkInterface) view.getJavascriptInterface("nativeHydra")).postMessage(message);
            } catch (JSONException e) {
                // The lambda cannot throw the checked JSONException. Anything thrown here stays on
                // the bridge thread and does not fail the caller's join.
                throw new IllegalStateException(e);
            }
        });
        bridge.start();
        bridge.join();
        settle();
    }

    /**
     * Runs the main looper's work, with its clock moved on a second for delayed work.
     */
    public static void settle() {
        // The clock moves on one second, so work delayed by up to a second runs and longer delays
        // stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Every message the page has been sent so far.
     */
    public List<JSONObject> received() throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        for (String script : view.getEvaluatedScripts()) {
            int start = script.indexOf("receive(") + "receive(".length();
            // Each script is expected to hold "receive(" and end in "); }". lastIndexOf keeps
            // brackets inside the JSON from cutting it short.
            messages.add(new JSONObject(script.substring(start, script.lastIndexOf("); }"))));
        }
        return messages;
    }

    /**
     * The messages sent since the last call.
     */
    public List<JSONObject> next() throws Exception {
        List<JSONObject> all = received();
        // received() builds a new list on every call, so this view is not changed by later posts.
        List<JSONObject> fresh = all.subList(read, all.size());
        read = all.size();
        return fresh;
    }

    /**
     * The last message the page got with this "fn" (null: the last of all), or null.
     */
    public JSONObject last(String fn) throws Exception {
        JSONObject found = null;
        for (JSONObject message : received()) {
            // Later matches overwrite earlier ones, so the last one wins. Messages with no fn give
            // "" and match only a null fn.
            if (fn == null || fn.equals(message.optString("fn"))) found = message;
        }
        return found;
    }
}
