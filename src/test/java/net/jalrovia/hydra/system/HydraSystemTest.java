/*
 * Posts each System call once to a freshly launched page and checks the result: replies to the
 * page for domReady and reachability, and direct changes to the activity, window, vibrator and
 * started intents for the rest.
 */
package net.jalrovia.hydra.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;

import net.jalrovia.paperplanes.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HydraSystemTest {

    @Test
    public void systemCallsAnswerThePageAndChangeTheDevice() throws Exception {
        Page page = Page.launch(null);

        page.post("{\"nativeModule\": \"System\", \"fn\": \"domReady\"}");
        // Under Robolectric the deviceInfo reply is expected to give "robolectric" as the system
        // name.
        assertEquals("robolectric", page.last("deviceInfo").getString("systemName"));

        page.post("{\"nativeModule\": \"System\", \"fn\": \"reachability\", \"_id\": \"r7\"}");
        JSONObject reach = page.last(null);
        assertEquals("r7", reach.getString("_id"));
        // Reachability echoes the caller's "_id" and, in the test environment, reports the network
        // as reachable.
        assertTrue(reach.getBoolean("reachable"));

        page.post("{\"nativeModule\": \"System\", \"fn\": \"orientation\", \"params\": 1}");
        // A "params" value of 1 maps to landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());

        page.post("{\"nativeModule\": \"System\", \"fn\": \"openURL\", \"params\": \"https://planes.example/map\"}");
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://planes.example/map", browser.getDataString());

        page.post("{\"nativeModule\": \"System\", \"fn\": \"vibrate\", \"params\": 300}");
        // The number given in "params" is the vibration length in milliseconds.
        assertEquals(300, shadowOf((Vibrator) page.activity.getSystemService(Vibrator.class)).getMilliseconds());

        page.post("{\"nativeModule\": \"System\", \"fn\": \"statusBarColor\", \"params\": \"#336699\"}");
        assertEquals(Color.parseColor("#336699"), page.activity.getWindow().getStatusBarColor());

        page.post("{\"nativeModule\": \"System\", \"fn\": \"toggleStatusBar\", \"params\": false}");
        // Hiding the status bar sets exactly the fullscreen flag. Showing it again at the next
        // step clears every flag back to visible.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, page.activity.getWindow().getDecorView().getSystemUiVisibility());
        page.post("{\"nativeModule\": \"System\", \"fn\": \"toggleStatusBar\", \"params\": true}");
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, page.activity.getWindow().getDecorView().getSystemUiVisibility());
    }
}
