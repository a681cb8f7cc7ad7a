/*
 * Handles sharing requests from the page, chosen by fn. Text goes through an installed app, with a
 * browser share page as fallback, and email goes through a chooser. A capture of the web view is
 * saved to the media store and shared as an image. Only the twitter and facebook paths send a
 * reply, holding just the request's _id, after launching.
 */
package net.jalrovia.hydra.social;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.jalrovia.hydra.js.JSInterface;
import net.jalrovia.hydra.js.XWalkInterface;
import net.jalrovia.hydra.modules.BaseModule;
import net.jalrovia.hydra.modules.Modules;
import net.jalrovia.paperplanes.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkGetBitmapCallback;
import org.xwalk.core.XWalkView;

public class HydraSocial extends BaseModule {

    /**
     * Set when a capture runs, from the activity's view with id activity_main.
     */
    private XWalkView view;
    private Bitmap bitmap;

    @Override
    public void input(JSONObject _data) throws JSONException {
        String fn = _data.getString("fn");
        switch (fn) {
            case "init":
                initialize();
                break;
            case "twitter":
                shareTwitter(_data);
                break;
            case "facebook":
                shareFacebook(_data);
                break;
            case "email":
                shareMail(_data);
                break;
            case "image":
                shareImage(_data);
                break;
        }
    }

    private void initialize() {}

    private void shareTwitter(JSONObject data) throws JSONException {
        // Here params is a plain string, while the facebook and email requests put an object
        // there.
        String tweetText = data.getString("params");
        try {
            // try the Twitter app first, fall back to the web intent
            Intent tweet = new Intent(Intent.ACTION_SEND);
            // An explicit component fails with an exception when that app is absent, which sends
            // control to the browser fallback.
            tweet.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
            tweet.putExtra(Intent.EXTRA_TEXT, tweetText);
            Modules.ACTIVITY.startActivity(tweet);
        } catch (Exception e) {
            try {
                // URLEncoder turns spaces into plus signs, e.g. "hi there" becomes text=hi+there.
                String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetText, "UTF-8");

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Modules.ACTIVITY.startActivity(browserIntent);

                Log.d("HydraSocial", Uri.parse(url).toString());
            } catch (UnsupportedEncodingException e1) {}
        }

        // The reply goes out after either launch path, without waiting for the share to finish.
        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "Social");
        output.put("_id", data.getString("_id"));
        JSInterface.send(output);
    }

    private void shareFacebook(JSONObject data) throws JSONException {

        String shareURL = data.getJSONObject("params").getString("url");

        try {
            Intent fb = new Intent(Intent.ACTION_SEND);
            fb.setType("text/plain");
            fb.putExtra(Intent.EXTRA_TEXT, shareURL);
            // Restricting the package makes startActivity throw when that app is absent, so the
            // catch opens the web share page instead.
            fb.setPackage("com.facebook.katana");
            Modules.ACTIVITY.startActivity(fb);
        } catch(Exception e) {
            try {
                String url = "https://www.facebook.com/sharer/sharer.php?u=" + URLEncoder.encode(shareURL, "UTF-8");
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                Modules.ACTIVITY.startActivity(browserIntent);
            } catch (UnsupportedEncodingException e1) {}
        }

        Map<String, Object> output = new HashMap<>();
        output.put("jsModule", "Social");
        output.put("_id", data.getString("_id"));
        JSInterface.send(output);
    }

    private void shareMail(JSONObject data) throws JSONException {

        JSONObject params = data.getJSONObject("params");
        String subject = params.getString("subject");
        String body = params.getString("body");

        // A mailto URI with an empty address limits ACTION_SENDTO to email apps and leaves the
        // recipient for the user to fill in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        // No reply is sent to the page for email.
        Modules.ACTIVITY.startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    private void shareImage(final JSONObject data) throws JSONException {

        // Without the storage permission only the request is made, and nothing is captured during
        // this call.
        if (ContextCompat.checkSelfPermission(Modules.ACTIVITY, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED){

            ActivityCompat.requestPermissions(Modules.ACTIVITY, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 456);

        } else handlePermissions(true);
    }

    /**
     * Does nothing when enabled is false; when true, captures the web view and offers the image to
     * share apps.
     */
    public void handlePermissions(Boolean enabled) {
        if (enabled) {
            try {
                // The catch covers only the posting; errors inside the runnable occur later on the
                // UI thread and are not caught here.
                XWalkInterface.xWalk.post(new Runnable() {
                    @Override
                    public void run() {
                        view = Modules.ACTIVITY.findViewById(R.id.activity_main);

                        XWalkGetBitmapCallback bitmapCallback = new XWalkGetBitmapCallback() {
                            @Override
                            public void onFinishGetBitmap(Bitmap bitmap, int response) {
                                // insertImage stores the bitmap as a JPEG in the shared image
                                // collection and returns its content URI as a string.
                                String imageMediaPath = MediaStore.Images.Media.insertImage(Modules.ACTIVITY.getApplicationContext().getContentResolver(), bitmap, "Paper Planes", "View Stamps");
                                // Null when the image could not be saved; the page is told.
                                if (imageMediaPath == null) {
                                    XWalkInterface.sendError("The image could not be saved");
                                    return;
                                }

                                Intent share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                // The read grant lets the receiving app open the content URI.
                                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageMediaPath));
                                share.setType("image/jpeg");
                                Modules.ACTIVITY.startActivity(Intent.createChooser(share, "Share Image"));
                            }
                        };

                        view.captureBitmapAsync(bitmapCallback);
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

}
