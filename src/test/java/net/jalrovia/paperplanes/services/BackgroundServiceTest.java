/*
 * Tests a background service that a daily repeating wake-up alarm starts, which reads the "date"
 * stamp from the "paperplanes" preferences and, when that stamp is old enough, fetches the plane
 * count from the stats server and posts it as notification 1. Before each test a stats server
 * reporting 1234567 planes starts on a free local port, and the static AppConfig.STATS_URL is
 * pointed at it.
 */
package net.jalrovia.paperplanes.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.text.DecimalFormat;

import net.jalrovia.hydra.modules.Modules;
import net.jalrovia.paperplanes.AppConfig;
import net.jalrovia.paperplanes.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stats.PlaneStatsServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {

    /**
     * 4 × 86,400,000 ms = 345,600,000 ms, which is past three days.
     */
    private static final long FOUR_DAYS = 4 * AlarmManager.INTERVAL_DAY;

    private HttpServer server;
    private Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs = app.getSharedPreferences("paperplanes", 0);
    private NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startStatsServer() throws Exception {
        server = PlaneStatsServer.start(0, 1234567);
        // STATS_URL is static, so it stays changed for later tests; the second test overwrites it.
        AppConfig.STATS_URL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopStatsServer() {
        server.stop(0);
    }

    @Test
    public void alarmAfterThreeIdleDaysPostsThePlaneCountAndATapTellsThePage() throws Exception {
        // The test expects the alarm peeked below to be scheduled once the page has gone through
        // its lifecycle.
        Page.launch(null).controller.pause().stop().destroy();
        // Left alone for four days: the process is gone and the launch time is old.
        Modules.ACTIVITY = null;
        // commit() writes synchronously, so the service reads the old stamp.
        prefs.edit().putLong("date", System.currentTimeMillis() - FOUR_DAYS).commit();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Under Robolectric, firing the alarm only records the service start, so the test builds
        // the service itself from the recorded intent.
        alarms.fireAlarm(alarm);
        Page.settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);

        Notification notification = null;
        // Polls up to 100 times at 50 ms, about five seconds, until the notification appears.
        for (int i = 0; i < 100 && notification == null; i++) {
            Thread.sleep(50);
            notification = shadowOf(notifications).getNotification(1);
        }
        // The pattern groups 1234567 as 1,234,567 with the default locale's separator.
        assertEquals("There are " + new DecimalFormat("###,###,###").format(1234567) + " planes flying around the world.",
                notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Catch A Plane", notification.actions[0].title);
        assertEquals("Fold A New Plane", notification.actions[1].title);

        assertNotNull(shadowOf(notification.actions[0].actionIntent).getSavedContext());
        Intent tap = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // Launching the page from the first action's intent should fire a "catch" event.
        assertEquals("catch", Page.launch(tap).last("fired").getString("userInfo"));
    }

    @Test
    public void noReminderWithinThreeDaysOrWithoutTheServerButTheTimeIsStamped() throws Exception {
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        long recent = System.currentTimeMillis() - AlarmManager.INTERVAL_DAY;
        prefs.edit().putLong("date", recent).commit();
        // onHandleIntent runs synchronously here, so the stamp can be checked right after.
        service.onHandleIntent(new Intent());
        // A one-day-old stamp is left as it was.
        assertEquals(recent, prefs.getLong("date", 0));

        // A socket opened and closed leaves a port with nothing listening, so the fetch fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        AppConfig.STATS_URL = "http://127.0.0.1:" + closed.getLocalPort();
        prefs.edit().putLong("date", System.currentTimeMillis() - FOUR_DAYS).commit();
        service.onHandleIntent(new Intent());
        // The stamp is renewed even though the fetch failed.
        assertTrue(prefs.getLong("date", 0) > recent);

        assertNull(shadowOf(notifications).getNotification(1));
    }
}
