/*
 * Checks the Notifications module: a local notification and what its tap tells the page; alert
 * dialogs in the two styles and the reply each sends; and a tap delivered before the page
 * listened, replayed by init. Taps are simulated by handing intents to the running activity
 * through the controller.
 */
package net.jalrovia.hydra.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import net.jalrovia.paperplanes.MainActivity;
import net.jalrovia.paperplanes.Page;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HydraNotificationsTest {

    /**
     * Two actions in order. The alert style puts the first on the positive button and the second
     * on the negative one, and the sheet style lists them in order.
     */
    private static final String ACTIONS = "\"actions\": [{\"name\": \"Throw\"}, {\"name\": \"Keep\"}]";

    @Test
    public void aLocalNotificationIsPostedAndItsTapTellsThePage() throws Exception {
        Page page = Page.launch(null);
        page.post("{\"nativeModule\": \"Notifications\", \"fn\": \"localNotification\", \"action\": \"Plane landed\", \"body\": \"A plane reached you\", \"localData\": \"landed-7\"}");

        NotificationManager manager = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Plane landed", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A plane reached you", notification.extras.getString(Notification.EXTRA_TEXT));

        // The notification's pending intent targets MainActivity. Delivering its saved intent
        // through newIntent acts as the tap, and the page then gets a "fired" message carrying the
        // localData as userInfo.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        page.controller.newIntent(tap);
        Page.settle();
        assertEquals("landed-7", page.last("fired").getString("userInfo"));
    }

    @Test
    public void alertsAnswerTheChosenActionWithTheCallersId() throws Exception {
        Page page = Page.launch(null);
        // Posted from a thread of its own, as the runtime's bridge does, so showing the dialog
        // must work even though the call does not come in on the main thread.
        page.postFromBridge("{\"nativeModule\": \"Notifications\", \"fn\": \"alert\", \"_id\": \"a1\", \"message\": \"Throw it?\", \"config\": {\"style\": \"alert\"}, " + ACTIONS + "}");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Keep", alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Page.settle();
        // The reply carries the caller's "_id" and names the chosen action as "title".
        assertEquals("a1", page.last(null).getString("_id"));
        assertEquals("Throw", page.last(null).getString("title"));

        page.postFromBridge("{\"nativeModule\": \"Notifications\", \"fn\": \"alert\", \"_id\": \"s1\", \"title\": \"Your plane\", \"config\": {\"style\": \"sheet\"}, " + ACTIONS + "}");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 chooses the second action, "Keep".
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Page.settle();
        assertEquals("s1", page.last(null).getString("_id"));
        assertEquals("Keep", page.last(null).getString("title"));

        Dialog shown = ShadowDialog.getLatestDialog();
        // An alert with no "actions" throws JSONException straight out of the post, and assertSame
        // shows that no new dialog was shown.
        assertThrows(JSONException.class, () -> page.post("{\"nativeModule\": \"Notifications\", \"fn\": \"alert\", \"_id\": \"n1\", \"message\": \"?\", \"config\": {\"style\": \"alert\"}}"));
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aTapBeforeThePageListenedIsReplayedOnceByInit() throws Exception {
        // The launch intent carries a "path" extra, which reaches the page as userInfo only once
        // init is posted.
        Intent tap = new Intent().putExtra("path", "new");
        Page page = Page.launch(tap);
        page.next();

        page.post("{\"nativeModule\": \"Notifications\", \"fn\": \"init\"}");
        assertEquals("new", page.next().get(0).getString("userInfo"));
        page.post("{\"nativeModule\": \"Notifications\", \"fn\": \"init\"}");
        // A second init sends nothing, so the pending tap is replayed once only.
        assertTrue(page.next().isEmpty());

        // A later tap on the reminder, then the app is left and brought back: the page stays on it.
        page.controller.newIntent(new Intent().putExtra("path", "catch"));
        // Leaving and coming back must not replay the launch tap over the later one: the last
        // "fired" message still holds "catch".
        page.controller.pause().stop().restart().resume();
        Page.settle();
        assertEquals("catch", page.last("fired").getString("userInfo"));
    }
}
