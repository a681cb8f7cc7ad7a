/*
 * Keeps the push subscription id and reports it to the page, and shows or hides the web view
 * through the activity on init and reload messages. setId may run before the page is ready, so
 * init sends any stored id again. activity must be set before either message arrives.
 */
package net.jalrovia.hydra.plugins;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import net.jalrovia.hydra.js.JSInterface;
import net.jalrovia.hydra.modules.BaseModule;
import net.jalrovia.paperplanes.MainActivity;

import org.chromium.base.Log;
import org.json.JSONException;
import org.json.JSONObject;

public class PushNotifications extends BaseModule {

    private static final String TAG = "PushNot";

    public static MainActivity activity;
    private static String subscriptionId;

    public static void setId(String id) {
        Log.i(TAG, id);
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "PushNotifications");
        output.put("fn", "subscriptionId");
        output.put("subscriptionId", id);
        JSInterface.send(output);
        subscriptionId = id;
    }

    @Override
    public void input(JSONObject _data) throws JSONException {

        String fn = _data.getString("fn");
        switch (fn) {
            case "init":
                initialize();
                break;
            case "reload":
                reload();
                break;
        }
    }

    private void initialize() {

        // Shows the web view 250 ms after init, on the looper of the thread that created this
        // Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.showXWalk();
            }
        }, 250);


        if (subscriptionId != null) setId(subscriptionId);
    }

    private void reload() {
        activity.hideXWalk();
    }

}
