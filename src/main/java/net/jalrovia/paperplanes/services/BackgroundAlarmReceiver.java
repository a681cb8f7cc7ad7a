package net.jalrovia.paperplanes.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the alarm that MainActivity.initBackgroundAlarm schedules; BackgroundService decides
 * whether a reminder is due.
 */
public class BackgroundAlarmReceiver extends BroadcastReceiver {

    /**
     * Runs on every alarm; a service that is already running gets another start command rather
     * than a second instance.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, BackgroundService.class));
    }
}
