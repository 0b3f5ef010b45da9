/*
 * Tests the share flow under Robolectric against a local DriveServer. Each test pairs the app
 * through VaultSync.configure (one test skips pairing), shares files with Host.share as a share
 * sheet would, and lets WorkManager run the due upload with runDueWork. It then checks the toast,
 * the work state, the paths and bytes the server holds, and the notice text. Each test starts its
 * own server in a temporary folder, and stop closes it afterwards.
 */
package com.elrania.mobile.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Host;
import stubs.DriveServer;

/** Files shared from another app land in the vault, with a notice. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept in a field so stop can close it; the retry test replaces it with a second server.
     */
    private DriveServer server;

    @After
    public void stop() {
        // Stays null in the test that never pairs.
        if (server != null) server.close();
    }

    /**
     * The server accepts only the token "secret", so passing any other token pairs the app with a
     * token the server refuses.
     */
    private Host paired(String token) throws Exception {
        server = DriveServer.start(0, "secret", folder.newFolder("vault").toPath());
        Host host = Host.start();
        host.call("VaultSync", "configure", "{\"apiUrl\":\"" + server.url() + "\",\"token\":\"" + token + "\",\"wifiOnly\":false}");
        return host;
    }

    private Uri file(String name, String text) throws Exception {
        // Each file gets a folder of its own, so two shared files with the same name would not
        // overwrite each other.
        File file = new File(folder.newFolder(), name);
        Files.writeString(file.toPath(), text);
        return Uri.fromFile(file);
    }

    private String notice(Host host) {
        List<Notification> all = shadowOf(host.context.getSystemService(NotificationManager.class)).getAllNotifications();
        // Returns only the first notification's text, or null when nothing was posted.
        return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void twoSharedFilesLandInTheDefaultFolder() throws Exception {
        Host host = paired("secret");
        host.share(List.of(file("facture-mars.pdf", "%PDF facture"), file("quittance.jpg", "jpeg bytes")));
        assertEquals("Envoi de 2 documents vers votre coffre…", ShadowToast.getTextOfLatestToast());
        // One share enqueues a single upload request, so the first WorkInfo is that run.
        assertEquals(WorkInfo.State.SUCCEEDED, host.runDueWork().get(0).getState());
        assertArrayEquals("%PDF facture".getBytes(StandardCharsets.UTF_8), server.read("À classer par Albert/facture-mars.pdf"));
        assertArrayEquals("jpeg bytes".getBytes(StandardCharsets.UTF_8), server.read("À classer par Albert/quittance.jpg"));
        assertEquals("2 documents déposés. Albert s'en occupe.", notice(host));
    }

    @Test
    public void oneFileGoesToTheChosenDestination() throws Exception {
        Host host = paired("secret");
        host.call("ShareSettings", "setDestination", "{\"destination\":\"Impôts\"}");
        host.share(List.of(file("avis.pdf", "avis")));
        host.runDueWork();
        // List.copyOf compares the exact set of paths, so any extra deposit would fail this check.
        assertEquals(List.of("Impôts/avis.pdf"), List.copyOf(server.paths()));
        assertEquals("Déposé dans votre coffre. Albert s'en occupe.", notice(host));
    }

    @Test
    public void aRefusedTokenDepositsNothing() throws Exception {
        Host host = paired("wrong");
        host.share(List.of(file("avis.pdf", "avis")));
        host.runDueWork();
        assertTrue(server.paths().isEmpty());
        assertEquals("Aucun document n'a pu être déposé.", notice(host));
    }

    @Test
    public void withoutPairingNothingIsSent() throws Exception {
        Host host = Host.start();
        host.share(List.of(file("avis.pdf", "avis")));
        assertEquals("Ouvrez Numid une fois pour connecter ce téléphone.", ShadowToast.getTextOfLatestToast());
        assertTrue(WorkManager.getInstance(host.context).getWorkInfosByTag(ShareUploadWorker.class.getName()).get().isEmpty());
    }

    @Test
    public void aNetworkFailureIsRetriedAndTheFileSentOnceTheServerIsBack() throws Exception {
        Host host = paired("secret");
        String url = server.url();
        // With the server closed, the first run's upload fails and the request goes back to
        // ENQUEUED rather than finishing.
        server.close();
        host.share(List.of(file("avis.pdf", "avis")));
        assertEquals(WorkInfo.State.ENQUEUED, host.runDueWork().get(0).getState());
        // Reuses the port taken after the last colon of the old URL (":51234" gives 51234), so the
        // configured apiUrl reaches the new server. A fresh folder name is needed because "vault"
        // already exists.
        server = DriveServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)), "secret",
                folder.newFolder("vault2").toPath());
        assertEquals(WorkInfo.State.SUCCEEDED, host.runDueWork().get(0).getState());
        assertEquals(List.of("À classer par Albert/avis.pdf"), List.copyOf(server.paths()));
    }
}
