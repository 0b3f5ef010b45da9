package com.elrania.mobile.vaultsync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Host;
import stubs.DriveServer;

/** The two-way mirror between the vault and the "Numid" folder. */
@RunWith(RobolectricTestRunner.class)
public class VaultSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private DriveServer server;
    private Host host;
    private File mirror;

    @After
    public void stop() {
        if (server != null) server.close();
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private void syncing() throws Exception {
        server = DriveServer.start(0, "secret", folder.newFolder("vault").toPath());
        server.write("Contrats/bail-2026.pdf", bytes("%PDF bail"));
        server.write("notes.txt", bytes("notes v1"));
        host = Host.start();
        host.call("VaultSync", "configure", "{\"apiUrl\":\"" + server.url() + "\",\"token\":\"secret\",\"wifiOnly\":false}");
        assertTrue(host.call("VaultSync", "start", "{}").getBoolean("success"));
        host.runDueWork();
        mirror = VaultSyncFolder.INSTANCE.root(host.context);
    }

    private void syncNow() throws Exception {
        assertTrue(host.call("VaultSync", "syncNow", "{}").getBoolean("success"));
        host.runDueWork();
    }

    private JSONObject status() throws Exception {
        return host.call("VaultSync", "status", "{}").getJSONObject("data");
    }

    @Test
    public void pullsTheVaultThenPushesLocalChanges() throws Exception {
        syncing();
        assertEquals("Numid", mirror.getName());
        assertArrayEquals(bytes("%PDF bail"), Files.readAllBytes(new File(mirror, "Contrats/bail-2026.pdf").toPath()));
        assertArrayEquals(bytes("notes v1"), Files.readAllBytes(new File(mirror, "notes.txt").toPath()));
        JSONObject status = status();
        assertTrue(status.getBoolean("enabled"));
        assertEquals(2, status.getInt("files"));
        assertEquals(2, status.getInt("lastApplied"));
        assertFalse(status.getString("lastRunAt").isEmpty());

        Files.writeString(new File(mirror, "notes.txt").toPath(), "notes v2, edited on the phone");
        Files.write(new File(mirror, "scan.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        syncNow();
        assertArrayEquals(bytes("notes v2, edited on the phone"), server.read("notes.txt"));
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, server.read("scan.png"));
    }

    @Test
    public void aConflictKeepsBothVersions() throws Exception {
        syncing();
        server.write("notes.txt", bytes("changed on the vault"));
        Files.writeString(new File(mirror, "notes.txt").toPath(), "changed on the phone");
        syncNow();
        assertArrayEquals(bytes("changed on the vault"), Files.readAllBytes(new File(mirror, "notes.txt").toPath()));
        assertArrayEquals(bytes("changed on the phone"), Files.readAllBytes(new File(mirror, "notes (conflit).txt").toPath()));
        assertArrayEquals(bytes("changed on the phone"), server.read("notes (conflit).txt"));
        assertArrayEquals(bytes("changed on the vault"), server.read("notes.txt"));
    }

    @Test
    public void deletionsReachTheVaultButAMassDeletionWaitsForConfirmation() throws Exception {
        syncing();
        assertTrue(new File(mirror, "notes.txt").delete());
        syncNow();
        assertNull(server.read("notes.txt"));

        for (int i = 0; i < 19; i++) Files.writeString(new File(mirror, "doc" + i + ".txt").toPath(), "doc " + i);
        syncNow();
        assertEquals(20, server.paths().size());
        for (int i = 0; i < 12; i++) assertTrue(new File(mirror, "doc" + i + ".txt").delete());
        syncNow();
        assertEquals(20, server.paths().size());
        assertEquals(12, status().getInt("pendingDeletions"));

        assertTrue(host.call("VaultSync", "confirmDeletions", "{}").getBoolean("success"));
        host.runDueWork();
        assertEquals(8, server.paths().size());
        assertEquals(0, status().getInt("pendingDeletions"));
    }

    @Test
    public void aRemoteDeletionRemovesOnlyAnUnchangedCopy() throws Exception {
        syncing();
        Files.writeString(new File(mirror, "notes.txt").toPath(), "kept: changed on the phone");
        server = deletedByAnotherDevice(server, "notes.txt", "Contrats/bail-2026.pdf");
        syncNow();
        assertFalse(new File(mirror, "Contrats/bail-2026.pdf").exists());
        assertArrayEquals(bytes("kept: changed on the phone"), Files.readAllBytes(new File(mirror, "notes.txt").toPath()));
    }

    /** Deletes the paths through the protocol, as another device would. */
    private DriveServer deletedByAnotherDevice(DriveServer server, String... paths) throws Exception {
        okhttp3.OkHttpClient http = new okhttp3.OkHttpClient();
        for (String path : paths) {
            http.newCall(new okhttp3.Request.Builder().url(server.url() + "/api/drive/sync")
                    .header("Authorization", "Bearer secret")
                    .post(okhttp3.RequestBody.create(new JSONObject().put("action", "delete").put("path", path).toString(),
                            okhttp3.MediaType.get("application/json")))
                    .build()).execute().close();
        }
        return server;
    }

    @Test
    public void callsOutsideTheSyncAreRejectedOrReported() throws Exception {
        host = Host.start();
        JSONObject early = host.call("VaultSync", "syncNow", "{}");
        assertEquals("sync is not configured", early.getJSONObject("error").getString("message"));
        assertEquals("apiUrl and token are required",
                host.call("VaultSync", "configure", "{\"apiUrl\":\"http://127.0.0.1:1\"}").getJSONObject("error").getString("message"));
        host.call("VaultSync", "configure", "{\"apiUrl\":\"http://127.0.0.1:1\",\"token\":\"t\"}");
        host.call("VaultSync", "start", "{}");
        assertTrue(status().getBoolean("enabled"));
        host.call("VaultSync", "stop", "{}");
        assertFalse(status().getBoolean("enabled"));
    }

    @Test
    public void theLegacyFolderIsMovedOrMerged() throws Exception {
        File base = folder.newFolder("files");
        File legacy = new File(base, VaultSyncFolder.LEGACY_NAME);
        assertTrue(new File(legacy, "a").mkdirs());
        Files.writeString(new File(legacy, "a/one.txt").toPath(), "1");
        assertEquals(VaultSyncFolder.Migration.RENAMED, VaultSyncFolder.INSTANCE.migrate(base));
        assertTrue(new File(base, "Numid/a/one.txt").isFile());

        assertTrue(new File(legacy, "a").mkdirs());
        Files.writeString(new File(legacy, "a/two.txt").toPath(), "2");
        assertEquals(VaultSyncFolder.Migration.MERGED, VaultSyncFolder.INSTANCE.migrate(base));
        assertTrue(new File(base, "Numid/a/two.txt").isFile());
        assertFalse(legacy.exists());

        assertTrue(legacy.mkdirs());
        Files.writeString(new File(legacy, "a").toPath(), "a file where the mirror has a folder");
        assertEquals(VaultSyncFolder.Migration.KEPT_BOTH, VaultSyncFolder.INSTANCE.migrate(base));
        assertTrue(new File(legacy, "a").isFile());
    }
}
