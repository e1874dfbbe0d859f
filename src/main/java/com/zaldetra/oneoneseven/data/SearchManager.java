/*
 * Runs a keyword search over downloaded comics and over a paged network search, and hands the
 * results to a subclass through three abstract callbacks. doSearch resets paging when the keywords
 * change. For a first page it runs SearchLocalTask in the background, and that task's callback
 * starts searchNet. Load-more, or a still-needed storage permission, goes straight to searchNet.
 * searchNet enqueues an OkHttp call and remembers it as currentCall; results are checked against
 * it and posted to the UI thread, where currentPage, pageCount, currentSearchResult and
 * isLoadingMore are updated. resetSearch cancels the call, and resumeSearch restores paging state
 * kept elsewhere.
 */
package com.zaldetra.oneoneseven.data;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zaldetra.oneoneseven.App;
import com.zaldetra.oneoneseven.data.bean.Comic;
import com.zaldetra.oneoneseven.data.bean.detail.ComicDetail;
import com.zaldetra.oneoneseven.data.bean.detail.ResponseRoot;
import com.zaldetra.oneoneseven.data.bean.search.SearchResult;
import com.zaldetra.oneoneseven.util.FileUtils;
import com.zaldetra.oneoneseven.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class SearchManager {

    private OkHttpClient okHttpClient;
    /**
     * One-based number of the last page merged into currentSearchResult; a load-more requests
     * currentPage + 1, and this only advances once that page has arrived.
     */
    private int currentPage = 1;
    private boolean isLoadingMore = false;
    private boolean hasSearchedNet;
    /**
     * Stays -1 until a first-page network result or resumeSearch sets it, so hasMore() is true
     * before any result.
     */
    private int pageCount = -1;
    private String currentKeyWords;
    private Activity activity;
    /**
     * The most recently enqueued call; isCurrentCall compares against it so replies to earlier
     * calls are not delivered.
     */
    private Call currentCall;
    private SearchResult currentSearchResult;

    public SearchManager(Activity activity) {
        this.activity = activity;
        this.okHttpClient = App.getOkHttpClient();
    }

    public void doSearch(final String keyWords, final boolean isLoadMore) {
        // Repeating the same keywords, as loadMore does, keeps currentPage and hasSearchedNet; new
        // keywords start again at page 1.
        if (!keyWords.equals(currentKeyWords)) {
            this.currentKeyWords = keyWords;
            currentPage = 1;
            hasSearchedNet = false;
        }
        // Set before searchNet runs, because the request URL reads this field to choose the page
        // number.
        isLoadingMore = isLoadMore;
        // The local search reads the download folder, so it is skipped while storage permission is
        // still needed, and also on load-more, where only network pages are added.
        if (isLoadMore || Utils.checkNeedsStoragePermission(activity)) {
            searchNet(keyWords, isLoadMore);
        } else {
            // search downloaded comics first, then the network
            SearchCallback searchCallback = new SearchCallback() {
                @Override
                public void onSearched(List<Comic> comics) {
                    onGetLocalResult(comics, isLoadMore);
                    searchNet(keyWords, isLoadMore);
                }
            };
            SearchLocalTask task = new SearchLocalTask(keyWords, searchCallback);
            task.execute();
        }
    }

    private void searchNet(final String keyWords, final boolean isLoadMore) {
        Request request = new Request.Builder()
                .url("http://app.u17.com/v3/app/android/phone/search/rslist?q="
                        + Uri.encode(keyWords) + "&page=" + (isLoadingMore ? currentPage + 1 : currentPage))
                .addHeader("User-Agent", "Mozilla/5.0 (X11; Linux x86_64; rv:50.0)" +
                        " Gecko/20100101 Firefox/50.0")
                .build();
        Call call = okHttpClient.newCall(request);
        // Storing the call makes any earlier in-flight call fail isCurrentCall from now on.
        currentCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                Log.e("", "search failed");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failure of a replaced call is dropped and leaves isLoadingMore to the
                        // newer call.
                        if (!isCurrentCall(call)) return;
                        isLoadingMore = false;
                        onSearchFailure(e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // A stale response is closed without reading its body.
                if (!isCurrentCall(call)) {
                    response.close();
                    return;
                }
                if (response == null || response.body() == null) return;
                // The body is read and parsed on OkHttp's background thread; only the state
                // updates and callbacks are posted to the UI thread.
                final String json = response.body().string();
                try {
                    Gson gson = new Gson();
                    final SearchResult searchResult = gson.fromJson(json, SearchResult.class);
                    // A missing level anywhere down to the comic list counts as a failure and is
                    // reported with an empty message.
                    if (searchResult == null || searchResult.data == null
                            || searchResult.data.returnData == null || searchResult.getComics() == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isCurrentCall(call)) return;
                                isLoadingMore = false;
                                onSearchFailure("");
                            }
                        });
                        return;
                    }
                    if (!isCurrentCall(call)) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isLoadMore) {
                                // Load-more appends to the earlier result, so a first-page result
                                // or resumeSearch must have set currentSearchResult.
                                currentSearchResult.getComics().addAll(searchResult.getComics());
                                currentPage++;
                                Log.e("", "loaded more");
                            } else {
                                currentSearchResult = searchResult;
                                hasSearchedNet = true;
                                // The page count comes from the first page only; later pages are
                                // merged without changing it.
                                pageCount = searchResult.getPageCount();
                            }
                            onGetNetResult(searchResult, isLoadMore);
                            // Cleared after the subclass callback, so isLoadingMore() still
                            // returns true while onGetNetResult runs.
                            isLoadingMore = false;
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, json, Toast.LENGTH_LONG).show();
                            if (!isCurrentCall(call)) return;
                            isLoadingMore = false;
                            onSearchFailure("");
                        }
                    });
                }
            }
        });
    }

    private boolean isCurrentCall(Call call) {
        return call != null && currentCall != null && call.equals(currentCall);
    }

    public abstract void onGetLocalResult(List<Comic> comics,
                                          boolean isLoadingMore);

    public abstract void onGetNetResult(SearchResult searchResult,
                                        boolean isLoadingMore);

    public abstract void onSearchFailure(String msg);

    public void loadMore() {
        doSearch(currentKeyWords, true);
    }

    public boolean isLoadingMore() {
        return isLoadingMore;
    }

    public boolean hasSearchedNet() {
        return hasSearchedNet;
    }

    public boolean hasMore() {
        // Example: with currentPage 3 and pageCount 3 there is nothing more; with pageCount still
        // -1 this returns true.
        return currentPage != pageCount;
    }

    public String getCurrentKeyWords() {
        return currentKeyWords;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public SearchResult getCurrentSearchResult() {
        return currentSearchResult;
    }

    public void resetSearch() {
        // Once currentCall is nulled, the cancelled call's onFailure and any late response fail
        // isCurrentCall and are ignored. A null currentKeyWords makes the next doSearch reset
        // paging.
        if (currentCall != null && !currentCall.isCanceled()) currentCall.cancel();
        currentCall = null;
        currentPage = 1;
        currentKeyWords = null;
    }

    /**
     * sr must be non-null because its page count is read; hasSearchedNet is left unchanged.
     */
    public void resumeSearch(SearchResult sr, String kw, int page) {
        this.currentSearchResult = sr;
        this.currentKeyWords = kw;
        this.currentPage = page;
        pageCount = sr.getPageCount();
    }

    /**
     * Scans each subfolder of the download path for a data file holding comic detail JSON. It
     * keeps comics whose name, author name or description contains the keywords as a
     * case-sensitive substring. The callback runs in onPostExecute on the UI thread.
     */
    class SearchLocalTask extends AsyncTask<Void, Void, Void> {

        private String keyWords;
        private List<Comic> comics = new ArrayList<>();
        private SearchCallback callback;
        private DownloadManager dm;

        public SearchLocalTask(String kw, SearchCallback sc) {
            this.keyWords = kw;
            this.callback = sc;
            dm = DownloadManager.getInstance(activity.getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            List<ComicDetail> cds = new ArrayList<>();
            File directory = new File(FileUtils.getDownloadPath());

            if (directory.exists()) {
                for (File f : directory.listFiles()) {
                    if (f.isDirectory()) {
                        File dataFile = new File(f.getAbsoluteFile() + "/data");
                        if (dataFile.exists()) {
                            String json = FileUtils.readFile(dataFile);
                            // Unreadable files and JSON that fails to parse are skipped, so one
                            // bad folder does not stop the scan.
                            if (json == null) continue;
                            ResponseRoot responseRoot;
                            try {
                                responseRoot = new Gson().fromJson(json, ResponseRoot.class);
                            } catch (JsonParseException e) {
                                continue;
                            }
                            if (responseRoot == null
                                    || responseRoot.data == null
                                    || responseRoot.data.returnData == null
                                    || responseRoot.data.returnData.chapter_list == null) continue;
                            // Local entries get nickname from the author name and chapter_num from
                            // the stored chapter list, so a list of 12 chapters gives chapter_num
                            // 12.
                            responseRoot.data.returnData.comic.nickname =
                                    responseRoot.data.returnData.comic.author.name;
                            responseRoot.data.returnData.comic.chapter_num =
                                    responseRoot.data.returnData.chapter_list.size();
                            cds.add(responseRoot.data.returnData);
                        }
                    }
                }
            } else return null;
            for (ComicDetail cd : cds) {
                // A null field counts as no match, and the comic is skipped only when none of the
                // three fields contains the keywords.
                if ((cd.comic.name == null || !cd.comic.name.contains(keyWords))
                        && (cd.comic.author.name == null || !cd.comic.author.name.contains(keyWords))
                        && (cd.comic.description == null || !cd.comic.description.contains(keyWords))) continue;
                comics.add(cd.comic);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (callback != null) {
                callback.onSearched(comics);
            }
        }
    }

    interface SearchCallback {
        void onSearched(List<Comic> comics);
    }
}
