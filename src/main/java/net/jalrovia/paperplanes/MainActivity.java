/*
 * Hosts the web page in an XWalkView and wires it to the Hydra modules. onCreate first saves a
 * usage timestamp and schedules a daily alarm. It then fills in the shared Modules state, inflates
 * the layout, exposes the "nativeHydra" bridge and loads either the packaged page or the remote
 * one. The timestamp, kept as "date" in the "paperplanes" preferences, is what BackgroundService
 * checks to decide whether to notify. Start and stop events go to HydraSystem. Notification taps,
 * whether they arrive through the launch intent or onNewIntent, go to HydraNotifications, and
 * permission results go to the Social or Geolocation module.
 */
package net.jalrovia.paperplanes;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Date;

import net.jalrovia.hydra.geolocation.HydraGeolocation;
import net.jalrovia.hydra.js.XWalkInterface;
import net.jalrovia.hydra.modules.Modules;
import net.jalrovia.hydra.notifications.HydraNotifications;
import net.jalrovia.hydra.plugins.PushNotifications;
import net.jalrovia.hydra.social.HydraSocial;
import net.jalrovia.hydra.system.HydraSystem;
import net.jalrovia.paperplanes.services.BackgroundAlarmReceiver;

import org.xwalk.core.XWalkActivity;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

public class MainActivity extends XWalkActivity {
    private boolean isLoaded = false;

    /**
     * CLEAR_TOP removes activities above this one, and SINGLE_TOP delivers the intent to
     * onNewIntent instead of creating a second instance.
     */
    private Intent createResumeIntent() {
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    private XWalkView mXWalkView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records this launch before anything else, pushing back BackgroundService's three-day
        // threshold.
        updateUsage();

        initBackgroundAlarm();

        // The Modules state is filled in before super.onCreate and before the page loads, so it is
        // in place when the page first calls the bridge.
        Modules.XWALK = true;
        Modules.init(this);

        // Notifications Controls
        Modules.NOTIFICATION_ICON = R.mipmap.ic_launcher;
        Modules.RESUME_INTENT = createResumeIntent();
        PushNotifications.activity = this;

        // Remote debugging is on only for debuggable builds. Both preferences are set before
        // setContentView creates the view.
        XWalkPreferences.setValue("remote-debugging", (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        XWalkPreferences.setValue("animatable-xwalk-view", false);

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // With AppConfig.ORIENTATION at 2, HydraSystem's mapping locks the screen to portrait.
        HydraSystem.setOrientation(AppConfig.ORIENTATION);

        mXWalkView = findViewById(R.id.activity_main);
        // "nativeHydra" is the global object name the page uses to reach XWalkInterface.
        mXWalkView.addJavascriptInterface(new XWalkInterface(mXWalkView), "nativeHydra");
        mXWalkView.setBackgroundColor(Color.parseColor("#959cd5"));
        // The view stays invisible until showXWalk is called; the background colour matches the
        // one used for notifications.
        mXWalkView.setVisibility(View.INVISIBLE);

        if (AppConfig.LOCAL_BUNDLE) {
            mXWalkView.load("file:///android_asset/index.html", null);
        }
        else {
            mXWalkView.load(AppConfig.REMOTE_URL, null);
        }

        // The token can be null before registration has finished, so it is passed on only when
        // present.
        if (FirebaseInstanceId.getInstance().getToken() != null) {
            PushNotifications.setId(FirebaseInstanceId.getInstance().getToken());
        }
    }

    /**
     * Reusing request code 982016 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every
     * creation, so setRepeating replaces the earlier alarm instead of adding another. The first
     * trigger is the current time, so the receiver fires right away on each creation.
     */
    private void initBackgroundAlarm() {
        Intent intent = new Intent(getApplicationContext(), BackgroundAlarmReceiver.class);
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 982016, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long firstTime = System.currentTimeMillis();

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // Fires from now on once a day, so BackgroundService keeps checking while the app is unused.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, AlarmManager.INTERVAL_DAY, pIntent);

    }

    /**
     * Saves the current time in milliseconds under "date". apply writes to disk asynchronously.
     */
    private void updateUsage() {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("paperplanes", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("date", new Date().getTime());
        editor.apply();
    }

    /**
     * Each start re-handles getIntent(), so the extras of the last delivered intent are routed
     * again every time the app returns to the foreground. The usage time is refreshed as well.
     */
    protected void onStart() {
        super.onStart();
        HydraSystem.onStart();
        handleIntent(getIntent());
        updateUsage();
    }

    protected void onStop() {
        super.onStop();
        HydraSystem.onStop();
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent, so later starts replay this tap, not the launch's.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled
    }

    /**
     * Clears all of the app's shown notifications first. If both keys are present, "path" wins
     * over "localData". An intent with neither key routes nothing.
     */
    private void handleIntent(Intent intent) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("path")) {
                    HydraNotifications.handleIntent(extras.getString("path"));
                }
                else if (extras.containsKey("localData")) {
                    // A local notification's data, set by HydraNotifications.send.
                    HydraNotifications.handleIntent(extras.getString("localData"));
                }
            }
        }
        catch (Error _error) {

        }
    }

    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private boolean isReceiverRegistered;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "MainActivity";

    /**
     * isReceiverRegistered guards against registering the same receiver twice.
     */
    private void registerReceiver(){
        if(!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("registrationComplete"));
            isReceiverRegistered = true;
        }
    }

    @Override
    public void onXWalkReady() {
    }
    /**
     * Can be called from any thread; the visibility change is posted to the UI thread, where views
     * must be changed. showXWalk does the same.
     */
    public void hideXWalk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("MainActivity", "hideXWalk");
                mXWalkView.setVisibility(View.INVISIBLE);
            }
        });
    }

    public void showXWalk() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mXWalkView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Code 456 answers the Social module and 123 the Geolocation module. Only a granted first
     * result counts as a grant, and an empty result array, as when the request is interrupted,
     * counts as a denial. Other codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 456: {
                HydraSocial social = (HydraSocial) Modules.getModule("Social");
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    social.handlePermissions(true);
                } else {
                    social.handlePermissions(false);
                }
                break;
            }
             case 123: {
                 HydraGeolocation geo = (HydraGeolocation)Modules.getModule("Geolocation");
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                     geo.handlePermissions(true);
                 } else {
                    geo.handlePermissions(false);
                }
                 break;
             }
         }
    }
}
