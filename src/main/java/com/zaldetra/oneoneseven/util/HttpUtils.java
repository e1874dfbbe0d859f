/*
 * Sends HTTP GET and POST requests on AsyncTask worker threads and passes the response text or an
 * error message to a Callback. get and post ignore a null or empty URL; otherwise they start a
 * task. Each task opens a URLConnection with fixed headers and timeouts, reads the body line by
 * line, and reports through onSuccess or onFailure from inside doInBackground. The callback
 * therefore runs on the worker thread, so touching views needs a hop to the main thread. A null
 * callback is accepted, and then failures are only printed.
 */
package com.zaldetra.oneoneseven.util;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

public class HttpUtils {
    // A server that takes the connection but never answers fails the request after this long.
    private static final int TIMEOUT_MILLIS = 10000;

    public static void get(String url, Callback callback) {
        // For a null or empty URL no task starts, and neither callback method is called.
        if (url == null || url.equals("")) {
            return;
        }
        // execute() uses AsyncTask's default serial executor, so queued requests run one after
        // another.
        new HttpGetTask(url, callback).execute();
    }

    public static void post(String url, String param, Callback callback) {
        if (url == null || url.equals("")) {
            return;
        }
        new HttpPostTask(url, param, callback).execute();
    }

    public interface Callback {
        void onSuccess(String response);

        void onFailure(String error);
    }

    private static class HttpPostTask extends AsyncTask<Void, Void, Void> {
        private String mUrl;
        /**
         * Written verbatim as the request body, so the caller supplies it already encoded, e.g.
         * "a=1&b=2".
         */
        private String mParam;
        private Callback mCallback;

        HttpPostTask(String url, String param, Callback callback) {
            mUrl = url;
            mParam = param;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void[] params) {

            PrintWriter out = null;
            BufferedReader in = null;
            String result = "";
            try {
                URL realUrl = new URL(mUrl);
                // 打开和URL之间的连接
                URLConnection conn = realUrl.openConnection();
                // Each timeout applies on its own: one to establishing the connection, one to each
                // wait for data. A reply that keeps trickling in can therefore take longer than 10
                // s in total.
                conn.setConnectTimeout(TIMEOUT_MILLIS);
                conn.setReadTimeout(TIMEOUT_MILLIS);
                // 设置通用的请求属性
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                // 发送POST请求必须设置如下两行
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // 获取URLConnection对象对应的输出流
                out = new PrintWriter(conn.getOutputStream());
                // 发送请求参数
                out.print(mParam);
                // flush输出流的缓冲
                out.flush();
                // 定义BufferedReader输入流来读取URL的ResponseData
                in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // Line breaks are dropped while appending, so a body "a\nb" is delivered as "ab".
                while ((line = in.readLine()) != null) {
                    result += line;
                }
            } catch (Exception e) {
                if (mCallback != null) {
                    // getMessage() can be null, so onFailure may receive null.
                    mCallback.onFailure(e.getMessage());
                }
                e.printStackTrace();
                // Returning here still runs the finally block, which closes both streams.
                return null;
            }
            // 使用finally块来关闭输出流、输入流
            finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                    // A failure while closing becomes a failure result even if the whole body was
                    // read. The return inside finally skips onSuccess.
                    if (mCallback != null) {
                        mCallback.onFailure(ex.getMessage());
                    }
                    ex.printStackTrace();
                    return null;
                }
            }
            // Reached only when sending, reading and closing all succeeded.
            if (mCallback != null) {
                mCallback.onSuccess(result);
            }
            return null;
        }
    }

    private static class HttpGetTask extends AsyncTask<Void, Void, Void> {
        private String mUrl;
        private Callback mCallback;

        HttpGetTask(String url, Callback callback) {
            mUrl = url;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            BufferedReader in = null;
            String result = "";
            try {
                URL realUrl = new URL(mUrl);
                // 打开和URL之间的连接
                URLConnection connection = realUrl.openConnection();
                // Same 10-second connect and read limits as the POST task.
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // 设置通用的请求属性
                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("connection", "Keep-Alive");
                connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                // 建立实际的连接
                connection.connect();
                // 获取所有响应头字段
                connection.getHeaderFields();
                // 定义 BufferedReader输入流来读取URL的响应
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    // As with POST, line breaks are removed from the body.
                    result += line;
                }
            } catch (Exception e) {
                if (mCallback != null) {
                    mCallback.onFailure(e.getMessage());
                }
                e.printStackTrace();
                return null;
            }
            // 使用finally块来关闭输入流
            finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception e2) {
                    // A close failure replaces success with onFailure, because the return in
                    // finally prevents onSuccess.
                    if (mCallback != null) {
                        mCallback.onFailure(e2.getMessage());
                    }
                    e2.printStackTrace();
                    return null;
                }
            }

            if (mCallback != null) {
                mCallback.onSuccess(result);
            }
            return null;
        }
    }

}
