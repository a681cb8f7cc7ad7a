/*
 * Checks the bridge object: a message to an unknown module gets no reply and only a log line,
 * PushNotifications init and reload show and hide the view, and the static error and reload calls
 * reach the page and the view.
 */
package net.jalrovia.hydra.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import net.jalrovia.paperplanes.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XWalkInterfaceTest {

    @Test
    public void messagesReachTheirModuleAndTheAnswersReachTheView() throws Exception {
        Page page = Page.launch(null);
        // Drains the messages sent at startup, so the next call returns only what each post
        // produced.
        page.next();

        page.post("{\"nativeModule\": \"Radar\", \"fn\": \"scan\"}");
        assertTrue(page.next().isEmpty());
        assertEquals("Module not found: Radar", ShadowLog.getLogsForTag("Module").get(0).msg);

        page.post("{\"nativeModule\": \"PushNotifications\", \"fn\": \"init\"}");
        assertEquals(View.VISIBLE, page.view.getVisibility());
        assertEquals("subscriptionId", page.next().get(0).getString("fn"));

        page.post("{\"nativeModule\": \"PushNotifications\", \"fn\": \"reload\"}");
        assertEquals(View.INVISIBLE, page.view.getVisibility());

        // Both calls are made directly rather than through the bridge. Their effects show up only
        // after the main looper is settled.
        XWalkInterface.sendError("folded wrong");
        XWalkInterface.reload();
        Page.settle();
        assertEquals("folded wrong", page.last("_error").getString("message"));
        assertEquals(1, page.view.getReloadCount());
    }
}
