/*
 * Checks, in the background, whether the app has gone unused and, if so, posts a notification with
 * the worldwide plane count. onHandleIntent runs on IntentService's worker thread, one intent at a
 * time, so the blocking HTTP call does not touch the UI. It compares the "date" timestamp that
 * MainActivity writes with the current time. Past three days, it fetches the count with
 * getPlaneCount, shows it with fireNotification, and then resets the timestamp so the next check
 * waits another three days.
 */
package net.jalrovia.paperplanes.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Date;

import net.jalrovia.paperplanes.AppConfig;
import net.jalrovia.paperplanes.MainActivity;
import net.jalrovia.paperplanes.R;

import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundService extends IntentService {

    public BackgroundService() {
        super("BackgroundService");
    }

    /**
     * Sends a GET to the stats server's planeCount path, reads the whole body and parses it as a
     * JSON object. It returns null when no response stream can be opened or when the body is not
     * valid JSON; an empty body also fails parsing and gives null.
     */
    private JSONObject getPlaneCount() {
        URL url = null;
        try {
            url = new URL(AppConfig.STATS_URL + "/api/analytics/planeCount");
        }
        catch (MalformedURLException e) {
        }

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
        }
        catch (IOException e) {
        }

        try {
            urlConnection.setRequestMethod("GET");
        }
        catch (ProtocolException e) {
        }

        // Both timeouts are in milliseconds: 10 s for reads and 15 s to connect.
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        // No body is sent: output on would turn the GET into a POST.
        urlConnection.setDoOutput(false);
        try {
            urlConnection.connect();
        }
        catch (IOException e) {
        }

        BufferedReader br = null;
        try {
            // The body is read through the connection configured above, with its timeouts.
            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        }
        catch (IOException e) {
        }
        // No stream when the request failed, e.g. while offline
        if (br == null) {
            return null;
        }
        String line;
        StringBuilder sb = new StringBuilder();

        // try-with-resources closes the reader, and with it the response stream, even if reading
        // fails.
        try (BufferedReader reader = br) {
            while ((line = reader.readLine()) != null) {
                // readLine strips line ends, so a newline is added back; JSON parsing treats it as
                // whitespace.
                sb.append(line+"\n");
            }
        }
        catch (IOException e) {
        }

        String jsonString = sb.toString();
        JSONObject json = null;

        try {
            json = new JSONObject(jsonString);
        }
        catch (JSONException e) {
        }

        return json;
    }

    /**
     * days is widened to long because ms is a long, so the product cannot overflow int: 3 gives 3
     * × 86,400,000 = 259,200,000.
     */
    private long convertDays(int days) {
        long ms = DateUtils.DAY_IN_MILLIS;
        return days * ms;
    }

    /**
     * DecimalFormat groups digits, so 1234567 is shown as "1,234,567". count also feeds setNumber.
     */
    private void fireNotification(int count) {
        Uri sound = Uri.parse("android.resource://net.jalrovia.paperplanes/" + R.raw.notification);

        Bitmap icon = BitmapFactory.decodeResource(
                this.getBaseContext().getResources(),
                R.drawable.ic_notification
        );

        DecimalFormat df = new DecimalFormat("###,###,###");

        Intent catchPlaneIntent = new Intent(this, MainActivity.class);
        // "path" is the extra that MainActivity.handleIntent routes. The two intents differ only
        // in extras, so the separate request codes 2 and 3 keep them as distinct PendingIntents;
        // with a shared code, FLAG_UPDATE_CURRENT would overwrite one intent's extras with the
        // other's.
        catchPlaneIntent.putExtra("path", "catch");
        catchPlaneIntent.putExtra("type", "catch");
        catchPlaneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent catchPlanePendingIntent = PendingIntent.getActivity(this, 2, catchPlaneIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent newPlaneIntent = new Intent(this, MainActivity.class);
        newPlaneIntent.putExtra("path", "new");
        newPlaneIntent.putExtra("type", "new");
        newPlaneIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent newPlanePendingIntent = PendingIntent.getActivity(this, 3, newPlaneIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String title = "Paper Planes";
        String body = "There are " + df.format(count) + " planes flying around the world.";

        // Tapping the notification body opens the same "catch" path as the first action button,
        // and auto-cancel removes the notification after the tap.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setColor(Color.parseColor("#ff959cd5"))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_planes))
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(body)
                .setSubText("Tap to open")
                .setNumber(count)
                .setAutoCancel(true)
                .setSound(sound)
                .setContentIntent(catchPlanePendingIntent)
                .addAction(R.drawable.ic_notification, "Catch A Plane", catchPlanePendingIntent)
                .addAction(R.drawable.ic_notification, "Fold A New Plane", newPlanePendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d("BackgroundService", "Fire notification");

        // The fixed id 1 makes each new notification replace the last one instead of stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * "date" defaults to 0 when never written, so the difference is huge and the check passes.
     * Example: last use four days ago gives 345,600,000 ms, which is more than 259,200,000, so a
     * fetch follows.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences settings = getApplicationContext().getSharedPreferences("paperplanes", Context.MODE_PRIVATE);
        long date = settings.getLong("date", 0);
        long time = new Date().getTime();

        long difference = time - date;

        if (difference > convertDays(3)) {
            JSONObject planeCount = getPlaneCount();

            if (planeCount != null) {
                try {
                    // A body without "count" throws here; no notification is posted, but the
                    // timestamp below is still reset.
                    int count = planeCount.getInt("count");
                    Log.i("BackgroundService", "Plane count: " + String.valueOf(count));
                    fireNotification(count);
                }
                catch (JSONException e) {

                }
            }

            // The timestamp is reset whether or not the fetch and notification succeeded, so the
            // next attempt comes three days later or after the app is next opened.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("date", new Date().getTime());
            editor.apply();
        }
    }
}
