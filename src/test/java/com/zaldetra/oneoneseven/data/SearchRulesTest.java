/*
 * Covers search history and command suggestions, which texts run an AppLab command, and
 * SearchManager paging and failure handling against TestApi's search answers. The SearchManager
 * tests subclass it inline and collect each onGetNetResult page in a list, then poll that list's
 * size to wait for each asynchronous page. Calling resetSearch before doSearch makes each search
 * start again from page one.
 */
package com.zaldetra.oneoneseven.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.search.SearchResult;
import com.zaldetra.oneoneseven.util.AppLab;
import com.zaldetra.oneoneseven.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void historyKeepsFiveLatestAndSuggestsMatchesOrCommands() {
        SearchSuggestionManager history = SearchSuggestionManager.getInstance(app);
        // 猫 is added twice: it is kept once, moved to the latest place, and 青木, then the oldest,
        // falls out of the five kept.
        for (String word : new String[]{"猫", "青木", "世界", "花园", "异世界", "猫", "少年"}) {
            history.addHistory(word);
        }
        assertEquals(Arrays.asList("少年", "猫", "异世界", "花园", "世界"), history.getSuggestion(""));
        // 世界 also matches 异世界, so matching is not by prefix alone.
        assertEquals(Arrays.asList("异世界", "世界"), history.getSuggestion("世界"));
        history.removeHistory("异世界");
        assertEquals(Arrays.asList("世界"), history.getSuggestion("世界"));

        // A lone '#' lists every command; longer texts narrow the list, and "#devx" matches none.
        assertEquals(Arrays.asList(AppLab.getCommands()), history.getSuggestion("#"));
        assertEquals(Arrays.asList(AppLab.CLEAR_CACHE, AppLab.CLEAR_MEMORY), history.getSuggestion("#clear"));
        assertEquals(Arrays.asList(AppLab.SWITCH_DEV), history.getSuggestion("#d"));
        assertEquals(Arrays.asList(), history.getSuggestion("#devx"));
    }

    @Test
    public void onlyWholeCommandsAreRun() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String text : new String[]{null, "#", "#DEV", "#dev ", "#clear", "#unknown", "dev", "世界"}) {
            // None of these is a whole command, so each must return false.
            assertFalse(text, AppLab.checkAndExecuteCommand(text, activity));
        }
        // No toast, no dialog and dev mode still off: no command ran even partly.
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertFalse(SharedPreferencesUtils.getDevMode(app));
    }

    @Test
    public void loadMoreAsksTheNextPageUntilTheLast() throws Exception {
        TestApi.use();
        List<SearchResult> pages = new ArrayList<>();
        SearchManager search = new SearchManager(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public void onGetLocalResult(List<Comic> comics, boolean isLoadingMore) {
            }

            @Override
            public void onGetNetResult(SearchResult searchResult, boolean isLoadingMore) {
                pages.add(searchResult);
            }

            @Override
            public void onSearchFailure(String msg) {
                fail(msg);
            }
        };
        search.doSearch("世界", false);
        // 世界 has a second page: it holds 10004 and 10006, and after it hasMore is false.
        TestApi.waitFor(() -> pages.size() == 1);
        assertTrue(search.hasSearchedNet() && search.hasMore());
        search.loadMore();
        TestApi.waitFor(() -> pages.size() == 2);
        assertEquals(Arrays.asList(10004, 10006), ids(pages.get(1).getComics()));
        assertFalse(search.hasMore());

        // a new keyword gets no load-more before its own first page; 少年 has 3 hits, 2 per page
        search.resetSearch();
        search.doSearch("少年", false);
        // Checked before the first page arrives, so the previous keyword's paging state must
        // already be gone.
        assertFalse(search.hasSearchedNet() && search.hasMore());
        TestApi.waitFor(() -> pages.size() == 3);
        assertTrue(search.hasMore());
        search.loadMore();
        TestApi.waitFor(() -> pages.size() == 4);
        // The current result joins both pages, 2 + 1 comics, and the page number is 2.
        assertEquals(Arrays.asList(10001, 10005, 10007), ids(search.getCurrentSearchResult().getComics()));
        assertEquals(2, search.getCurrentPage());
        assertFalse(search.hasMore());
    }

    @Test
    public void brokenAnswersEndTheSearchAndTheNextStartsAtPageOne() throws Exception {
        TestApi.use();
        List<SearchResult> pages = new ArrayList<>();
        List<Boolean> failedOnUi = new ArrayList<>();
        SearchManager search = new SearchManager(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public void onGetLocalResult(List<Comic> comics, boolean isLoadingMore) {
            }

            @Override
            public void onGetNetResult(SearchResult searchResult, boolean isLoadingMore) {
                pages.add(searchResult);
            }

            @Override
            public void onSearchFailure(String msg) {
                failedOnUi.add(Looper.myLooper() == Looper.getMainLooper());
            }
        };
        // an empty page with a positive total is the only page
        try (AutoCloseable broken = TestApi.answerEvery(200,
                "{\"code\":1,\"data\":{\"returnData\":{\"comicNum\":5,\"comicList\":[]}}}")) {
            search.resetSearch();
            search.doSearch("世界", false);
            TestApi.waitFor(() -> pages.size() == 1);
        }
        // With comicNum 5 but an empty list, no further page is offered.
        assertFalse(search.hasMore());

        // answers that hold no search result are failures, told on the UI thread
        String[][] answers = {{"500", "<html>Internal Server Error</html>"}, {"200", ""}, {"200", "{\"code\":1}"}};
        for (String[] answer : answers) {
            try (AutoCloseable broken = TestApi.answerEvery(Integer.parseInt(answer[0]), answer[1])) {
                int before = failedOnUi.size();
                search.resetSearch();
                search.doSearch("世界", false);
                TestApi.waitFor(() -> failedOnUi.size() == before + 1);
            }
        }
        // Each of the three failures was told on the main looper.
        assertEquals(Arrays.asList(true, true, true), failedOnUi);

        // a failed load-more ends loading, and the next search starts at the first page
        search.resetSearch();
        search.doSearch("世界", false);
        TestApi.waitFor(() -> pages.size() == 2);
        assertTrue(search.hasMore());
        try (AutoCloseable broken = TestApi.answerEvery(500, "<html>Internal Server Error</html>")) {
            search.loadMore();
            // isLoadingMore is true right after loadMore and turns false once the failure arrives.
            assertTrue(search.isLoadingMore());
            TestApi.waitFor(() -> failedOnUi.size() == 4);
        }
        assertFalse(search.isLoadingMore());
        search.resetSearch();
        search.doSearch("世界", false);
        TestApi.waitFor(() -> pages.size() == 3);
        // The repeated search gives the same first page as before, on page 1.
        assertEquals(ids(pages.get(1).getComics()), ids(pages.get(2).getComics()));
        assertEquals(1, search.getCurrentPage());

        // nor does a load-more dropped for a newer search
        search.loadMore();
        search.resetSearch();
        search.doSearch("世界", false);
        TestApi.waitFor(() -> pages.size() == 4);
        // The search after the dropped load-more again gives the first page.
        assertEquals(ids(pages.get(1).getComics()), ids(pages.get(3).getComics()));
    }

    private static List<Integer> ids(List<Comic> comics) {
        List<Integer> ids = new ArrayList<>();
        for (Comic comic : comics) {
            ids.add(comic.comic_id);
        }
        return ids;
    }
}
