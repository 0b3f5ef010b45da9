/*
 * Runs the PhotoSync plugin against a local drive server backed by a temporary folder. roll starts
 * the server, adds three photos dated 997 to 999 seconds before now, then configures and starts
 * the plugin with the server's URL and token. Each runDueWork performs one sync run, and the test
 * reads that run's uploads back from the server.
 */
package com.elrania.mobile.photosync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import stubs.DriveServer;
import stubs.MediaStoreStandIn;

/** The camera roll is uploaded by the periodic run. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DriveServer server;
    private Host host;
    private MediaStoreStandIn photos;
    /**
     * Seconds since the epoch, the same unit as the photo dates added below.
     */
    private final long now = System.currentTimeMillis() / 1000;

    @After
    public void stop() {
        if (server != null) server.close();
    }

    private void roll(boolean includeExisting) throws Exception {
        server = DriveServer.start(0, "secret", folder.newFolder().toPath());
        host = Host.start();
        photos = host.photos;
        // Photo i holds the bytes i, 1, 2, so the second photo reads back as 2, 1, 2.
        for (int i = 1; i <= 3; i++) photos.add("IMG_" + i + ".jpg", now - 1000 + i, new byte[] {(byte) i, 1, 2});
        assertTrue(host.call("PhotoSync", "configure", "{\"apiUrl\":\"" + server.url()
                + "\",\"token\":\"secret\",\"wifiOnly\":false,\"includeExisting\":" + includeExisting + "}").getBoolean("success"));
        assertTrue(host.call("PhotoSync", "start", "{}").getBoolean("success"));
    }

    /** The server again on the same port, with an empty vault. */
    private void freshServer() throws Exception {
        // The port is the text after the last colon of the URL, so the restarted server answers at
        // the URL the plugin was configured with.
        int port = Integer.parseInt(server.url().substring(server.url().lastIndexOf(':') + 1));
        server.close();
        server = DriveServer.start(port, "secret", folder.newFolder().toPath());
    }

    private JSONObject status() throws Exception {
        return host.call("PhotoSync", "status", "{}").getJSONObject("data");
    }

    @Test
    public void theRollIsUploadedThenOnlyWhatIsNew() throws Exception {
        roll(true);
        host.runDueWork();
        assertEquals(Set.of("Photos/IMG_1.jpg", "Photos/IMG_2.jpg", "Photos/IMG_3.jpg"), server.paths());
        assertArrayEquals(new byte[] {2, 1, 2}, server.read("Photos/IMG_2.jpg"));
        JSONObject status = status();
        assertTrue(status.getBoolean("enabled"));
        assertEquals(0, status.getInt("pending"));
        assertFalse(status.getString("lastRunAt").isEmpty());

        freshServer();
        // Dated five seconds after now; with an empty vault only this photo shows up, so the
        // earlier three are not sent again.
        photos.add("IMG_4.jpg", now + 5, new byte[] {4});
        host.runDueWork();
        assertEquals(Set.of("Photos/IMG_4.jpg"), server.paths());
    }

    @Test
    public void withoutIncludeExistingOnlyNewerPhotosAreSent() throws Exception {
        roll(false);
        photos.add("IMG_4.jpg", now + 5, new byte[] {4});
        host.runDueWork();
        assertEquals(Set.of("Photos/IMG_4.jpg"), server.paths());
    }

    @Test
    public void photosNotSentStayPendingUntilTheServerIsBack() throws Exception {
        roll(true);
        // While the server is down, all three photos are counted as pending, and the next run
        // sends them once the server is back.
        server.close();
        host.runDueWork();
        assertEquals(3, status().getInt("pending"));
        freshServer();
        host.runDueWork();
        assertEquals(3, server.paths().size());
        assertEquals(0, status().getInt("pending"));
    }

    @Test
    public void configurationPermissionAndStop() throws Exception {
        host = Host.start();
        assertEquals("apiUrl and token are required", host.call("PhotoSync", "configure",
                "{\"apiUrl\":\"http://127.0.0.1:1\"}").getJSONObject("error").getString("message"));
        host.call("PhotoSync", "configure", "{\"apiUrl\":\"http://127.0.0.1:1\",\"token\":\"t\"}");
        // stop also drops the configuration, since start afterwards asks for configure again.
        host.call("PhotoSync", "stop", "{}");
        assertFalse(status().getBoolean("enabled"));
        assertEquals("configure() must be called first",
                host.call("PhotoSync", "start", "{}").getJSONObject("error").getString("message"));
        // Nothing granted beforehand: the request goes through the dialog, which the person allows.
        JSONObject permission = host.call("PhotoSync", "requestPermission", "{}");
        // The whole answer is the assertion message, so a failure shows the error instead of only
        // the data.
        assertEquals(permission.toString(), "{\"granted\":true}", String.valueOf(permission.opt("data")));
    }

    @Test
    public void theCursorStopsBeforeTheFirstFailure() {
        // The cursor is a date and id pair: 10/1 and 10/2 succeed and advance it, the failure at
        // 11/3 holds it, and the later success at 12/4 does not move it past that failure.
        PhotoSyncProgress progress = new PhotoSyncProgress(0, 0);
        progress.record(10, 1, true);
        progress.record(10, 2, true);
        progress.record(11, 3, false);
        progress.record(12, 4, true);
        assertEquals(List.of(10L, 2L), List.of(progress.getDate(), progress.getId()));
        assertEquals(1, progress.getFailures());
    }
}
