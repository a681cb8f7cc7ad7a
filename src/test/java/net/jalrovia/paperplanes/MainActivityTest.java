/*
 * Checks what one launch of MainActivity sets up: a stored launch time, a scheduled alarm, the
 * bridge object, the hidden page from the assets and portrait orientation. It also checks the
 * messages sent to the page on start and on going to the background, and that back does not finish
 * the activity.
 */
package net.jalrovia.paperplanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import net.jalrovia.hydra.js.XWalkInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsTheHiddenPageAndTellsItTheAppState() throws Exception {
        Page page = Page.launch(null);
        MainActivity activity = page.activity;

        // The "date" preference is written on launch with a value above zero, so 0 here means it
        // was never set.
        assertTrue(activity.getSharedPreferences("paperplanes", 0).getLong("date", 0) > 0);
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertTrue(page.view.getJavascriptInterface("nativeHydra") instanceof XWalkInterface);
        assertEquals("file:///android_asset/index.html", page.view.getUrl());
        assertTrue(activity.getAssets().open("index.html").read() > 0);
        assertEquals(View.INVISIBLE, page.view.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The subscriptionId sent at start must equal the token the messaging library hands out.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), page.last("subscriptionId").getString("subscriptionId"));
        assertNotNull(page.last("appActive"));

        // Pausing and then stopping makes the app tell the page "appInBackground".
        page.controller.pause().stop();
        Page.settle();
        assertNotNull(page.last("appInBackground"));

        activity.onBackPressed();
        // Back must not finish the activity.
        assertFalse(activity.isFinishing());
    }
}
