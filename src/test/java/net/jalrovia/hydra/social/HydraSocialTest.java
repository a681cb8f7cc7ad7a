/*
 * Checks the Social module's share calls: twitter and facebook links opened in the only installed
 * browser, mail and image shares sent through a chooser, and an error when the media store saves
 * nothing. The image share waits for a storage permission prompt before anything is started.
 */
package net.jalrovia.hydra.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import net.jalrovia.paperplanes.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class HydraSocialTest {

    /**
     * A media store that saves nothing: every insert answers null.
     */
    public static class FullMediaStore extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so resolver calls reach the null-returning
         * insert below.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void sharesOpenTheBrowserMailAndTheImageChooser() throws Exception {
        Page page = Page.launch(null);
        // Only a browser is installed: starting any other app fails, as on a device.
        shadowOf(page.activity.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        // The default category is needed because implicit intents passed to startActivity only
        // match filters that declare it.
        packages.addIntentFilterForActivity(browser, web);

        page.post("{\"nativeModule\": \"Social\", \"fn\": \"twitter\", \"_id\": \"t1\", \"params\": \"Caught one & folded it\"}");
        // The text is form-encoded into the link: spaces become "+" and "&" becomes "%26", so it
        // cannot split the query.
        assertEquals("https://twitter.com/intent/tweet?text=Caught+one+%26+folded+it", shadowOf(page.activity).getNextStartedActivity().getDataString());
        assertEquals("t1", page.last(null).getString("_id"));

        page.post("{\"nativeModule\": \"Social\", \"fn\": \"facebook\", \"_id\": \"f1\", \"params\": {\"url\": \"https://x.example/p?a=1&b=2\"}}");
        Uri sharer = shadowOf(page.activity).getNextStartedActivity().getData();
        // The shared URL, with its own "?", "&" and "=", comes back whole from the "u" parameter,
        // so it was encoded as a single value.
        assertEquals("https://x.example/p?a=1&b=2", sharer.getQueryParameter("u"));
        assertEquals("f1", page.last(null).getString("_id"));

        // Checking is turned off because no installed app handles mailto. The mail intent arrives
        // wrapped in a chooser as EXTRA_INTENT.
        shadowOf(page.activity.getApplication()).checkActivities(false);
        page.post("{\"nativeModule\": \"Social\", \"fn\": \"email\", \"params\": {\"subject\": \"My plane\", \"body\": \"Catch it\"}}");
        Intent mail = shadowOf(page.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("My plane", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Catch it", mail.getStringExtra(Intent.EXTRA_TEXT));

        page.post("{\"nativeModule\": \"Social\", \"fn\": \"image\"}");
        PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(456, request.requestCode);
        // The test expects request code 456. The chooser is started only after the grant is
        // answered.
        page.activity.onRequestPermissionsResult(456, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Page.settle();
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));

        // The media store takes nothing: the page is told and nothing is shared.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new FullMediaStore());
        page.post("{\"nativeModule\": \"Social\", \"fn\": \"image\"}");
        // Discards any activity already queued, so the null check below covers only what this
        // second grant starts.
        shadowOf(page.activity).getNextStartedActivity();
        page.activity.onRequestPermissionsResult(456, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Page.settle();
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        // The failure reaches the page as an "_error" message.
        assertNotNull(page.last("_error"));
    }
}
