/*
 * Checks FileUtils' download layout under external storage's 117/download: one folder per comic id
 * holding data and cover, and one folder per chapter holding data and pictures. deleteChapter and
 * deleteComic return true when they remove a folder and false when it is already gone. Removing
 * one chapter leaves the comic's other chapters in place.
 */
package com.zaldetra.oneoneseven.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Test
    public void downloadLayoutAndDeletion() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "117/download");
        assertEquals(root.getAbsolutePath() + "/", FileUtils.getDownloadPath());
        assertEquals(new File(root, "7/data"), FileUtils.getComicDataCacheFile("7"));
        assertEquals(new File(root, "7/cover"), FileUtils.getComicCoverCacheFile("7"));
        assertEquals(new File(root, "7/70/data"), FileUtils.getChapterDataCacheFile("7", "70"));
        File pic = FileUtils.getDownloadPicFile("7", "70", 12);
        // A picture is named by the hash of its index as a string, so index 12 gives
        // "12".hashCode(), which is 1569.
        assertEquals(new File(root, "7/70/" + "12".hashCode()), pic);
        assertEquals(pic, FileUtils.getDownloadedPicFile("7", "70", 12));
        FileUtils.writeFile("x", pic);
        FileUtils.writeFile("x", FileUtils.getDownloadPicFile("7", "71", 0));
        FileUtils.writeFile("{}", FileUtils.getComicDataCacheFile("7"));

        assertTrue(FileUtils.deleteChapter(7, "70"));
        assertFalse(new File(root, "7/70").exists());
        assertTrue(FileUtils.getDownloadedPicFile("7", "71", 0).exists());
        assertFalse(FileUtils.deleteChapter(7, "70"));
        assertTrue(FileUtils.deleteComic(7));
        assertFalse(new File(root, "7").exists());
    }
}
