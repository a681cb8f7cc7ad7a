/*
 * Handles notification page messages, dispatched by their fn field. It shows dialogs and sends the
 * chosen button back to the page, tagged with the request's _id. It also posts local system
 * notifications and delivers launch data. handleIntent and handleDeeplink send a fired or deeplink
 * message at once and also keep the value in a static field, so a later init message can send it
 * again once the page is listening, then clear it. Dialogs and notifications use the activity and
 * settings held in Modules.
 */
package net.jalrovia.hydra.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.jalrovia.hydra.js.JSInterface;
import net.jalrovia.hydra.modules.BaseModule;
import net.jalrovia.hydra.modules.Modules;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HydraNotifications extends BaseModule {

    /**
     * Latest notification payload from handleIntent, held until the next init sends and clears it.
     */
    public static String initialIntent;
    public static String initialDeeplink;

    @Override
    public void input(JSONObject _data) throws JSONException {
        // A missing fn throws JSONException; an unrecognised fn is ignored.
        String fn = _data.getString("fn");
        switch (fn) {
            case "init":
                initialize();
                break;
            case "enable":
                enable();
                break;
            case "localNotification":
                localNotification(_data);
                break;
            case "alert":
                handleAlert(_data);
                break;

        }
    }

    private void  initialize() {
        // fired from init notification
        if (initialIntent != null) {
            // Same message shape as handleIntent, e.g. {jsModule:"Notifications", fn:"fired",
            // userInfo:...}.
            Map<String, Object> output = new HashMap<>();
            output.put("jsModule", "Notifications");
            output.put("fn", "fired");
            output.put("userInfo", initialIntent);
            JSInterface.send(output);
            // Cleared after sending so a second init does not repeat it.
            initialIntent = null;
        }
        // fired from deep linking intent
        if (initialDeeplink != null) {
            Map<String, Object> output = new HashMap<>();
            output.put("jsModule", "Notifications");
            output.put("fn", "deeplink");
            output.put("path", initialDeeplink);
            JSInterface.send(output);
            initialDeeplink = null;
        }
    }

    private void enable() {}

    private void handleAlert(final JSONObject data) throws JSONException {

        // Both branches read actions, and each entry needs a name.
        final JSONArray actions = data.getJSONArray("actions");

        // action sheet
        if (data.getJSONObject("config").getString("style").equals("sheet")) {

            // get actions
            List<String> listItems = new ArrayList<>();
            for (int i = 0; i < actions.length(); i++) {
                listItems.add(actions.getJSONObject(i).getString("name"));
            }
            // The item index passed to onClick is the position in this array, which follows the
            // order of actions.
            final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

            final AlertDialog.Builder builder = new AlertDialog.Builder(Modules.ACTIVITY);
            builder.setTitle(data.getString("title"));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    try {
                        // The reply has no fn; it carries the request's _id and the tapped name as
                        // title.
                        Map<String, Object> output = new HashMap<>();
                        output.put("jsModule", "Notifications");
                        output.put("_id", data.getString("_id"));
                        output.put("title", items[item]);
                        JSInterface.send(output);
                    } catch (JSONException e) {}
                }
            });
            // The bridge calls in off the UI thread; the dialog is made and shown on it.
            Modules.ACTIVITY.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    builder.create().show();
                }
            });
        }

        // alert
        else {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Modules.ACTIVITY);
            alertDialogBuilder.setMessage(data.getString("message"));

            // Needs at least two actions: index 1 becomes the negative button and index 0 the
            // positive one. For example, [{name:"OK"},{name:"Cancel"}] shows OK and Cancel, and
            // tapping Cancel sends title "Cancel".
            alertDialogBuilder.setNegativeButton(actions.getJSONObject(1).getString("name"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        Map<String, Object> output = new HashMap<>();
                        output.put("jsModule", "Notifications");
                        output.put("_id", data.getString("_id"));
                        output.put("title", actions.getJSONObject(1).getString("name"));
                        JSInterface.send(output);
                    } catch (JSONException e) {}
                }
            });

            alertDialogBuilder.setPositiveButton(actions.getJSONObject(0).getString("name"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    try {
                        Map<String, Object> output = new HashMap<>();
                        output.put("jsModule", "Notifications");
                        output.put("_id", data.getString("_id"));
                        output.put("title", actions.getJSONObject(0).getString("name"));
                        JSInterface.send(output);
                    } catch (JSONException e) {}
                }
            });

            Modules.ACTIVITY.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialogBuilder.create().show();
                }
            });
        }
    }

    private void localNotification(JSONObject data) throws JSONException {
        // Maps the page's action to the title, body to the text, and localData to an extra on the
        // tap intent.
        send(data.getString("action"), data.getString("body"), data.getString("localData"));
    }


    public static void send(String _title, String _message, String localData) {
        // The shared intent is modified in place, so its localData extra is the one from the
        // latest call.
        Intent resumeIntent = Modules.RESUME_INTENT;
        resumeIntent.putExtra("localData", localData);

        // The random request code makes each notification's PendingIntent distinct in almost all
        // cases, and FLAG_UPDATE_CURRENT refreshes the extras if one matches. Tapping reopens the
        // activity with the localData extra and, through auto-cancel, removes the notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(Modules.ACTIVITY)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(Modules.ACTIVITY, new Random().nextInt(), resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setSmallIcon(Modules.NOTIFICATION_ICON)
                        .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                        .setContentTitle(_title)
                        .setContentText(_message);

        long time= new Date().getTime();
        String timeStr = String.valueOf(time);
        // Keeps the last five digits of the millisecond time, e.g. 1700000012345
        // gives 12345, so the id is 0..99999 and notifications posted 100000 ms apart can share an
        // id and replace each other.
        String lastFiveDigits = timeStr.substring(timeStr.length() - 5);
        int mNotificationId = Integer.valueOf(lastFiveDigits);

        // Needs Modules.ACTIVITY and NOTIFICATION_ICON set. A repeated id replaces the earlier
        // notification rather than adding one.
        NotificationManager mNotifyMgr = (NotificationManager) Modules.ACTIVITY.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }


    public static void handleIntent(String msg) {
        // Stored before sending so that init can deliver it again if the page was not yet
        // listening for this one.
        initialIntent = msg;
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "Notifications");
        output.put("fn", "fired");
        output.put("userInfo", msg);
        JSInterface.send(output);
    }

    public static void handleDeeplink(String path) {
        // Same pattern as handleIntent, with the path sent as a deeplink message.
        initialDeeplink = path;
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "Notifications");
        output.put("fn", "deeplink");
        output.put("path", path);
        JSInterface.send(output);
    }

}
