/*
 * For each line of the message file, reports what changed since the previous report: new messages
 * to the page, a change in the view's visibility, new notifications, a newly shown alert dialog
 * with its items and buttons, and activities started since. The fields below hold what was already
 * printed, so each report prints only what is new, and they rely on report being called after
 * every post.
 */
package net.jalrovia.paperplanes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs MainActivity in Robolectric, its host here, and plays the page's part. It posts
 * each line of the file named by -Dmessages (one JSON object a line, as the page passes to
 * nativeHydra.postMessage) and prints what the app sends to the page and the notifications,
 * dialogs and activities that it makes. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PageStart {

    private MainActivity activity;
    private Page page;
    /**
     * How many notifications have already been printed.
     */
    private int notifications = 0;
    /**
     * The dialog seen at the last report, so the same dialog is not printed twice.
     */
    private Dialog dialog;
    /**
     * Starts as INVISIBLE, the view's state after launch, so only real changes are printed.
     */
    private int visibility = View.INVISIBLE;

    @Test
    public void run() throws Exception {
        // Sends the app's log lines to standard output, mixed in order with the report lines.
        ShadowLog.stream = System.out;
        page = Page.launch(null);
        activity = page.activity;
        System.out.println("app loaded " + page.view.getUrl());
        report();
        // Without -Dmessages the file defaults to the resources path below, taken relative to the
        // working directory.
        String messages = System.getProperty("messages", "src/test/resources/messages.jsonl");
        for (String line : Files.readAllLines(Paths.get(messages))) {
            // Blank lines are skipped because they would not parse as JSON.
            if (line.trim().isEmpty()) continue;
            System.out.println("page> " + line);
            page.post(line);
            report();
        }
    }

    private void report() throws Exception {
        for (JSONObject message : page.next()) System.out.println("app>  " + message);
        if (page.view.getVisibility() != visibility) {
            visibility = page.view.getVisibility();
            System.out.println(visibility == View.VISIBLE ? "view shown" : "view hidden");
        }

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Math.min keeps subList valid if the list shrank since the last report. For example, with
        // 3 printed and 1 posted it becomes subList(1, 1), which is empty rather than an
        // exception.
        for (Notification n : posted.subList(Math.min(notifications, posted.size()), posted.size())) {
            System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        }
        notifications = posted.size();

        Dialog latest = ShadowDialog.getLatestDialog();
        // Only AlertDialogs are printed, and only one different from the dialog seen last time.
        if (latest != null && latest != dialog && latest instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) latest;
            StringBuilder text = new StringBuilder("dialog:");
            ListView list = alert.getListView();
            // A plain alert may have no list or no adapter, so both are checked before items are
            // counted.
            for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                text.append(" [").append(list.getAdapter().getItem(i)).append("]");
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                // Buttons the dialog never set have empty text and are left out.
                if (button != null && button.getText().length() > 0) text.append(" [").append(button.getText()).append("]");
            }
            System.out.println(text);
        }
        // Recorded even when the latest dialog is not an AlertDialog, so it is compared against
        // next time.
        dialog = latest;

        Intent started;
        // Drains every activity started since the last report. A chooser is printed together with
        // the intent it wraps.
        while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            System.out.println("activity: " + started + (started.hasExtra(Intent.EXTRA_INTENT) ? " of " + started.getParcelableExtra(Intent.EXTRA_INTENT) : ""));
        }
    }
}
