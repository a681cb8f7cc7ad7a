/*
 * Acts as the "System" module on the bridge between the JavaScript page and Android. input reads
 * the request's "fn" value and sends it to one handler. Replies and lifecycle events go back
 * through JSInterface.send as maps tagged with jsModule "System". Every handler works on the
 * shared activity held in Modules.ACTIVITY, so that field must be set before any request arrives.
 * Window changes are posted to the UI thread with runOnUiThread. The static setOrientation,
 * onStart and onStop are also called directly by the hosting activity.
 */
package net.jalrovia.hydra.system;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import net.jalrovia.hydra.js.JSInterface;
import net.jalrovia.hydra.modules.BaseModule;
import net.jalrovia.hydra.modules.Modules;

import org.json.JSONException;
import org.json.JSONObject;

public class HydraSystem extends BaseModule {
    /**
     * Any argument is read from "params", and its type depends on the case: for example,
     * {"fn":"vibrate","params":200} vibrates for 200 ms. getString throws JSONException when "fn"
     * is missing. A "fn" value that matches no case does nothing.
     */
    @Override
    public void input(JSONObject inputJson) throws JSONException {
        String fn = inputJson.getString("fn");
        switch (fn) {
            case "init":
                initialize();
                break;
            case "domReady":
                domReady();
                break;
            case "reachability":
                // The request's "_id" is sent back with the answer so the page can match the reply
                // to its request.
                checkReachability(inputJson.getString("_id"));
                break;
            case "orientation":
                setOrientation(inputJson.getInt("params"));
                break;
            case "openURL":
                openURL(inputJson.getString("params"));
                break;
            case "vibrate":
                vibrate(inputJson.getInt("params"));
                break;
            case "statusBarColor":
                setStatusColor(inputJson.getString("params"));
                break;
            case "toggleStatusBar":
                toggleStatusBar(inputJson.getBoolean("params"));
                break;
        }
    }

    /**
     * Accepts "init" without doing any work.
     */
    private void initialize() {

    }

    /**
     * The device details are sent under fn "deviceInfo". "systemName" carries Build.DEVICE, "name"
     * carries Build.PRODUCT, and "model" joins the manufacturer and model with a space, for
     * example "Acme X1".
     */
    private void domReady() throws JSONException {
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "System");
        output.put("fn", "deviceInfo");
        output.put("version", Build.VERSION.RELEASE);
        output.put("systemName", Build.DEVICE);
        output.put("name", Build.PRODUCT);
        output.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        JSInterface.send(output);
    }

    /**
     * reachable is true only when an active network exists and reports itself connected. No active
     * network (null) gives false. The reply has no "fn", only the echoed "_id" and the result.
     */
    private void checkReachability(String _id) {
        ConnectivityManager conMgr = (ConnectivityManager) Modules.ACTIVITY.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        Boolean reachable = activeNetwork != null && activeNetwork.isConnected();

        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "System");
        output.put("_id", _id);
        output.put("reachable", reachable);
        JSInterface.send(output);
    }

    /**
     * Any value other than 0, 1 or 2 leaves the requested orientation unchanged. Case 0 follows
     * the sensor, so the screen can rotate freely.
     */
    public static void setOrientation(int orientation) {
        // 0: ANY, 1: LANDSCAPE, 2: PORTRAIT

        switch(orientation) {
            case 0:
                Modules.ACTIVITY.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            case 1:
                Modules.ACTIVITY.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                Modules.ACTIVITY.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Builds a VIEW intent in the BROWSABLE category. Component and selector are cleared, so the
     * intent resolves only by its action, data and category. startActivity throws
     * ActivityNotFoundException when no app handles the URI.
     */
    private void openURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        browserIntent.setComponent(null);
        browserIntent.setSelector(null);
        Modules.ACTIVITY.startActivity(browserIntent);
    }

    /**
     * time is the vibration length in milliseconds and is widened to the long that
     * Vibrator.vibrate takes.
     */
    private void vibrate(int time) {
        Vibrator v = (Vibrator) Modules.ACTIVITY.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(time);
    }

    /**
     * Window and decor changes must run on the UI thread, so all the work is posted there. Below
     * Jelly Bean, window flags are used. From Jelly Bean on, system UI visibility is used, and the
     * action bar, if there is one, is hidden or shown to match.
     */
    private void toggleStatusBar(final Boolean show) {
        final Boolean hide = !show;
        final Activity act = Modules.ACTIVITY;
        act.runOnUiThread(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    if (hide) {
                        // The mask covers both fullscreen flags, so exactly one of them ends up
                        // set: hiding sets FULLSCREEN and clears FORCE_NOT_FULLSCREEN, and showing
                        // does the reverse.
                        act.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        );
                    }
                    else {
                        act.getWindow().setFlags(
                                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                        );
                    }
                }
                else {
                    View decorView = act.getWindow().getDecorView();
                    ActionBar actionBar = act.getActionBar();
                    if (hide) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                        if (actionBar != null) {
                            actionBar.hide();
                        }
                    }
                    else {
                        // SYSTEM_UI_FLAG_VISIBLE is zero, so this clears every system UI flag set
                        // earlier.
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        if (actionBar != null) {
                            actionBar.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing below Lollipop. color must be a string Color.parseColor accepts, such as
     * "#RRGGBB" or "#AARRGGBB". Parsing happens inside the posted task, so a bad value fails on
     * the UI thread.
     */
    private void setStatusColor(final String color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Activity act = Modules.ACTIVITY;
            act.runOnUiThread(new Runnable() {
                public void run() {
                    Window window = Modules.ACTIVITY.getWindow();
                    // The window must draw the system bar backgrounds itself, or setStatusBarColor
                    // has no visible effect.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.parseColor(color));
                }
            });
        }
    }

    /**
     * Sent as fn "appActive" when the hosting activity starts. onStop sends "appInBackground" in
     * the same form.
     */
    public static void onStart() {
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "System");
        output.put("fn", "appActive");
        JSInterface.send(output);
    }

    public static void onStop() {
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "System");
        output.put("fn", "appInBackground");
        JSInterface.send(output);
    }

}
