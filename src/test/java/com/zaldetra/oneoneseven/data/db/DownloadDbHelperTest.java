/*
 * Checks the download table behind DownloadDbHelper: rows added singly or per chapter list, read
 * back as a comic-id to chapter-id map, deleted by exact id pair, and cleared. Each test starts
 * from a fresh helper on the Robolectric application.
 */
package com.zaldetra.oneoneseven.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldetra.oneoneseven.data.bean.Chapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadDbHelperTest {
    private final DownloadDbHelper db = new DownloadDbHelper(RuntimeEnvironment.getApplication());

    private static Chapter chapter(String id) {
        // Only the first three arguments matter to these tests: the title "c" + id, an image total
        // of "2", and the chapter id. The id may be null, which gives the title "cnull".
        return new Chapter("c" + id, "2", id, "0", null, null, null, null, "0", 0, false);
    }

    /**
     * Turns alternating key and value arguments into a map for the assertions. It needs an even
     * count, because an odd one makes pairs[i + 1] run past the end of the array.
     */
    private static Map<String, String> map(String... pairs) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void addListDeleteAndDeleteAll() {
        db.addDownload("10001", "200011");
        db.addDownloads("10002", Arrays.asList(chapter("200021"), chapter("200022")));
        // Comic 10002 has two stored chapters, yet the expected map shows only 200022, the chapter
        // added later.
        assertEquals(map("10001", "200011", "10002", "200022"), db.getDownloads());

        db.deleteDownload("10002", "200022");
        // Deleting 200022 exposes 200021, which shows that both chapters of the list were stored
        // as separate rows.
        assertEquals(map("10001", "200011", "10002", "200021"), db.getDownloads());

        db.deleteAll();
        // deleteAll leaves the table usable, as the add that follows it shows.
        assertTrue(db.getDownloads().isEmpty());
        db.addDownload("10003", "200031");
        assertEquals(map("10003", "200031"), db.getDownloads());
    }

    @Test
    public void deleteMatchesBothIdsAndOddOrMissingIdsAreHandled() {
        db.addDownload("10001", "200011");
        // Ids that contain quote characters must be stored and read back unchanged.
        db.addDownload("1'0", "2\"0");
        db.addDownload(null, "200012");
        db.addDownloads("10004", Collections.<Chapter>emptyList());
        db.addDownloads("10005", Arrays.asList(chapter(null), chapter("200051")));
        // Three rows are missing from the expected map: the row with a null comic id, anything
        // from the empty list, and the chapter with a null id. Its sibling 200051 is kept.
        assertEquals(map("10001", "200011", "1'0", "2\"0", "10005", "200051"), db.getDownloads());

        // Each of these deletes pairs ids that were never stored together, or has a null comic id.
        // Only the quoted pair matches both ids and is removed.
        db.deleteDownload("10001", "200051");
        db.deleteDownload("10005", "200011");
        db.deleteDownload("1'0", "2\"0");
        db.deleteDownload(null, "200051");
        assertEquals(map("10001", "200011", "10005", "200051"), db.getDownloads());

        db.addDownload("10001", "200011");
        db.deleteDownload("10001", "200011");
        // Comic 10001 is gone after adding the same pair again and deleting it once.
        assertEquals(map("10005", "200051"), db.getDownloads());
    }
}
