package com.elrania.mobile.vaultsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The pull's resume rules: the cursor only moves past work that is saved. */
public class VaultSyncDownloadTest {
    private final List<String> committed = new ArrayList<>();
    private final List<String> applied = new ArrayList<>();

    private VaultSyncDownload.Outcome run(Map<String, VaultSyncDownload.Page<String>> pages, boolean saves) {
        return VaultSyncDownload.INSTANCE.run("", 5,
                pages::get,
                entry -> applied.add(entry),
                () -> saves,
                cursor -> {
                    committed.add(cursor);
                    return kotlin.Unit.INSTANCE;
                },
                () -> true,
                () -> false);
    }

    @Test
    public void pagesAreAppliedAndTheirCursorsCommittedInOrder() {
        VaultSyncDownload.Outcome outcome = run(Map.of(
                "", new VaultSyncDownload.Page<>(List.of("a", "b"), "2", true, false),
                "2", new VaultSyncDownload.Page<>(List.of("c"), "3", false, false)), true);
        assertEquals(new VaultSyncDownload.Outcome(3, true), outcome);
        assertEquals(List.of("2", "3"), committed);
    }

    @Test
    public void aFailedSaveKeepsTheOldCursor() {
        VaultSyncDownload.Outcome outcome = run(Map.of(
                "", new VaultSyncDownload.Page<>(List.of("a"), "1", false, false)), false);
        assertFalse(outcome.getComplete());
        assertTrue(committed.isEmpty());
    }

    @Test
    public void aPageThatSaysMoreWithoutANewCursorStops() {
        VaultSyncDownload.Outcome outcome = run(Map.of(
                "", new VaultSyncDownload.Page<>(List.of("a"), null, true, false)), true);
        assertEquals(new VaultSyncDownload.Outcome(0, false), outcome);
        assertTrue(applied.isEmpty());
    }

    @Test
    public void aResyncStartsOverFromAnEmptyCursor() {
        VaultSyncDownload.Outcome outcome = VaultSyncDownload.INSTANCE.run("7", 5,
                cursor -> cursor.equals("7")
                        ? new VaultSyncDownload.Page<String>(List.of(), null, false, true)
                        : new VaultSyncDownload.Page<>(List.of("a"), "1", false, false),
                entry -> applied.add(entry),
                () -> true,
                cursor -> {
                    committed.add(cursor);
                    return kotlin.Unit.INSTANCE;
                },
                () -> true,
                () -> false);
        assertEquals(new VaultSyncDownload.Outcome(1, true), outcome);
        assertEquals(List.of("", "1"), committed);
    }
}
