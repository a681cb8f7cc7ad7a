/*
 * Drives the Files module through the page bridge in three tests: a full write, read, locate and
 * delete cycle; a "../" path refused for each operation; and a download served by a local stats
 * server. Each test launches a fresh Page, so the module state starts anew, and every reply is
 * read back from what the app sent to the page.
 */
package net.jalrovia.hydra.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import net.jalrovia.paperplanes.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stats.PlaneStatsServer;

@RunWith(RobolectricTestRunner.class)
public class HydraFilesTest {

    private Page page;

    /**
     * Builds the message by splicing strings: "_id" is set to the function name, and `fields` goes
     * in after a comma as it stands, so it must be one or more whole JSON members with no trailing
     * comma. The reply is taken as the last message of any kind, so this relies on `post` settling
     * the main looper before it returns.
     */
    private JSONObject call(String fn, String fields) throws Exception {
        page.post("{\"nativeModule\": \"Files\", \"fn\": \"" + fn + "\", \"_id\": \"" + fn + "\", " + fields + "}");
        return page.last(null);
    }

    @Test
    public void filesAreWrittenReadLocatedAndDeletedInsideTheFilesDirectory() throws Exception {
        page = Page.launch(null);
        File dir = page.activity.getFilesDir();

        assertTrue(call("writeFile", "\"file\": \"log.txt\", \"content\": \"three folds\"").getBoolean("success"));
        assertEquals("three folds", call("readFile", "\"file\": \"log.txt\"").getString("content"));
        assertEquals(dir.getAbsolutePath() + "/log.txt", call("getPath", "\"file\": \"log.txt\"").getString("path"));
        assertTrue(call("deleteFile", "\"file\": \"log.txt\"").getBoolean("success"));
        // After the delete, both a read and a second delete report failure, so a missing file is
        // not counted as success.
        assertFalse(call("readFile", "\"file\": \"log.txt\"").getBoolean("success"));
        assertFalse(call("deleteFile", "\"file\": \"log.txt\"").getBoolean("success"));
    }

    @Test
    public void aPathOutsideTheFilesDirectoryIsRefused() throws Exception {
        page = Page.launch(null);
        // This is where "../x" would land if it were resolved against the files directory: a
        // sibling named "x" in that directory's parent.
        File outside = new File(page.activity.getFilesDir().getParentFile(), "x");

        assertFalse(call("writeFile", "\"file\": \"../x\", \"content\": \"escaped\"").getBoolean("success"));
        // Checks the disk as well as the reply, so a write that reported failure but still created
        // the file would fail the test.
        assertFalse(outside.exists());
        assertFalse(call("readFile", "\"file\": \"../x\"").getBoolean("success"));
        assertFalse(call("deleteFile", "\"file\": \"../x\"").getBoolean("success"));
    }

    @Test
    public void aDownloadIsSavedUnderItsNameOnce() throws Exception {
        page = Page.launch(null);
        // Port 0 lets the system pick a free port, read back through getAddress. The 42 is the
        // count the server answers with, as the body checked below shows.
        HttpServer server = PlaneStatsServer.start(0, 42);
        try {
            String fields = "\"url\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/api/analytics/planeCount\", \"fileName\": \"planeCount\"";
            assertTrue(call("downloadFile", fields).getBoolean("success"));
            assertEquals("{\"count\": 42}", HydraFilesIO.read(new File(page.activity.getFilesDir(), "planeCount").getPath()));
            // The same download again reports failure once a file of that name exists.
            assertFalse(call("downloadFile", fields).getBoolean("success"));
        } finally {
            // Stopping in `finally` frees the port even when an assertion fails; 0 means no delay.
            server.stop(0);
        }
    }
}
