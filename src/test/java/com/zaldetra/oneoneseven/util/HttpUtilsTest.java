/*
 * Checks HttpUtils' get and post against the test API. Bodies reach onSuccess; bad paths, refused
 * ports and silent servers reach onFailure; empty or null URLs get no callback at all. Each
 * request is polled with TestApi.waitFor until its Answer has been called. Tests that change
 * http.proxyPort call TestApi.use() again in finally.
 */
package com.zaldetra.oneoneseven.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zaldetra.oneoneseven.TestApi;
import com.zaldetra.oneoneseven.data.bean.search.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
    private static final String SEARCH = "http://api.stub.test/v3/app/android/phone/search/rslist?q=%E4%B8%96%E7%95%8C&page=2";
    private static final String DETAIL = "http://api.stub.test/v3/app/android/phone/comic/detail_static?comicid=10002";

    /** Records the one answer a request gets. */
    static class Answer implements HttpUtils.Callback {
        /**
         * volatile because the callbacks may run on another thread while the test thread polls
         * calls.
         */
        volatile String success;
        volatile String failure;
        volatile int calls;

        @Override
        public void onSuccess(String response) {
            success = response;
            calls++;
        }

        @Override
        public void onFailure(String error) {
            // A null error is kept as an empty string, so failure != null shows that onFailure
            // ran.
            failure = error == null ? "" : error;
            calls++;
        }
    }

    private static Answer get(String url) throws Exception {
        Answer answer = new Answer();
        HttpUtils.get(url, answer);
        TestApi.waitFor(() -> answer.calls > 0);
        return answer;
    }

    @Test
    public void getAndPostDeliverTheBody() throws Exception {
        TestApi.use();
        Answer search = get(SEARCH);
        SearchResult result = new Gson().fromJson(search.success, SearchResult.class);
        // Page 2 reports 4 comics in all and holds 10004 then 10006.
        assertEquals(4, result.getComicCount());
        assertEquals(10004, result.getComics().get(0).comic_id);
        assertEquals(10006, result.getComics().get(1).comic_id);

        Answer post = new Answer();
        HttpUtils.post(DETAIL, "comicid=10002", post);
        TestApi.waitFor(() -> post.calls > 0);
        assertNull(post.failure);
        assertTrue(post.success.contains("\"comic_id\":10002"));
    }

    @Test
    public void failuresReachOnFailureAndEmptyUrlsAreIgnored() throws Exception {
        TestApi.use();
        Answer missing = get("http://api.stub.test/no/such/path");
        assertNull(missing.success);
        assertTrue(missing.failure.contains("/no/such/path"));

        int closedPort;
        // The port is closed when the try ends, so a proxy set to it refuses connections.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            Answer refused = get(SEARCH);
            assertNull(refused.success);
            assertTrue(refused.failure.length() > 0);
            Answer post = new Answer();
            // The post through the same refused port fails too, even with an empty body.
            HttpUtils.post(DETAIL, "", post);
            TestApi.waitFor(() -> post.calls > 0);
            assertNull(post.success);
        } finally {
            TestApi.use();
        }

        Answer ignored = new Answer();
        HttpUtils.get("", ignored);
        HttpUtils.get(null, ignored);
        HttpUtils.post("", "x", ignored);
        HttpUtils.post(null, "x", ignored);
        get(DETAIL); // a later request on the same serial executor
        // The DETAIL answer comes through the same serial executor after the ignored calls, so
        // once it has arrived a count of zero shows they got no callback.
        assertEquals(0, ignored.calls);
    }

    @Test
    public void aServerThatNeverAnswersFailsTheRequestAndFreesTheQueue() throws Exception {
        TestApi.use();
        try (ServerSocket silent = new ServerSocket(0)) { // takes connections, never answers
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            // The request must end in onFailure by itself, since the server never replies.
            Answer stalled = get(SEARCH);
            assertNull(stalled.success);
            assertTrue(stalled.failure.length() > 0);
        } finally {
            TestApi.use();
        }
        // A normal request after the stalled one still gets its body, so the stall did not block
        // the executor.
        assertTrue(get(DETAIL).success.contains("\"comic_id\":10002"));
    }
}
