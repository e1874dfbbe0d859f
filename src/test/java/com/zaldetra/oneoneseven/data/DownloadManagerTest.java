package com.zaldetra.oneoneseven.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private static String counts(Comic c) {
        return c.downloadedChapterNum + " " + c.downloadChapterNum + " " + c.downloadedPicNum + "/"
                + c.downloadPicNum + " " + c.downloadedPicNumInQueue + "/" + c.downloadQueuePicNum;
    }

    @Test
    public void countsComeFromTheStoredFiles() throws Exception {
        TestApi.use();
        // 200011: 3 of 3 pictures, 200012: 1 of 2, 200013: no chapter data
        StoredComics.store(10001, 3, 1, -1);
        new File(FileUtils.getDownloadPath(), "999").mkdirs();
        DownloadManager manager = new DownloadManager(RuntimeEnvironment.getApplication());
        TestApi.waitFor(manager::hasLoadedDownloads);

        assertEquals(1, manager.getDownloads().size());
        ComicDetail cd = manager.getDownloadComic(10001);
        assertEquals("青木 3 true", cd.comic.nickname + " " + cd.comic.chapter_num + " " + cd.comic.hasChapterJsonDownloaded);
        assertEquals("1 2 4/5 1/2", counts(cd.comic));
        assertEquals(1, cd.chapter_list.get(1).downloadedTotal);
        assertTrue(cd.chapter_list.get(1).hasDownloadedDetailData);
        assertFalse(cd.chapter_list.get(2).hasDownloadedDetailData);

        // the service's bookkeeping as the missing picture arrives and the comic finishes
        manager.setChapterDownloadedNum(10001, "200012");
        assertEquals("2 2 5/5 2/2", counts(cd.comic));
        manager.setFinished(10001);
        assertEquals("2 2 5/5 0/0", counts(cd.comic));
        // a deleted chapter leaves the counts
        manager.removeChapter(10001, "200011");
        assertEquals("1 1 2/2 0/0", counts(cd.comic));
        assertEquals(0, cd.chapter_list.get(0).downloadedTotal);
    }
}
