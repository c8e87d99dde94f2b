/*
 * Replaces cached asset files with copies downloaded on one background thread. scheduleUpdate
 * records each asset path only once, queuing it and remembering its target file. The worker takes
 * paths in queue order, maps www/ paths onto a fixed remote base, downloads into a temporary file
 * and renames that over the target. Synchronization on this guards the seen map shared by callers
 * and the worker, while the blocking queue hands paths across threads.
 */
package com.garnevex.vr;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class FileDownloader {
    private static final String TAG = "FileDownloader";

    /**
     * FIFO of asset paths awaiting download; take() blocks the worker while it is empty.
     */
    final LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<>();

    /**
     * Maps each asset path to its target file and also records what was ever scheduled; entries
     * are never removed, so a path is fetched at most once.
     */
    final Map<String, File> seen = new HashMap<>();

    public synchronized void scheduleUpdate(String assetPath, File cacheFile) {
        if (seen.containsKey(assetPath)) {
            // Only schedule once
        } else {
            queue.add(assetPath);
            seen.put(assetPath, cacheFile);
        }
    }

    public void startWorker() {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runWorker();
                } catch (Exception e) {
                    Log.w(TAG, "Error from download worker", e);
                }
            }
        });

        worker.start();
    }

    /**
     * Loops until interrupted. A failed download is not requeued, and the worker sleeps a minute
     * before taking the next path. Paths without the www/ prefix are used as URLs unchanged. An
     * InterruptedException from take or sleep reaches startWorker's handler and ends the thread.
     */
    private void runWorker() throws InterruptedException {
        while (true) {
            String assetPath = queue.take();

            File cacheFile;
            synchronized (this) {
                cacheFile = seen.get(assetPath);
            }

            String url = assetPath;

            if (url.startsWith("www/")) {
                url = "https://content.example/appcontent/" + url.substring(4);
            }

            File tmpFile = null;
            try {

                // The download goes to a temp file first, so the cache file is replaced only after
                // a complete response body is written.
                tmpFile = File.createTempFile("download", "tmp");

                downloadUrl(url, tmpFile);
                tmpFile.renameTo(cacheFile);
                Log.d(TAG, "Downloaded file: " + url + " ->  " + cacheFile);
                tmpFile = null; // Don't delete
            } catch (IOException e) {
                Log.w(TAG, "Error downloading file: " + url, e);
                Thread.sleep(1 * 60 * 1000); // Back off for a minute
            } finally {
                // Still non-null only when the download failed, so only failed temp files are
                // deleted.
                if (tmpFile != null) {
                    FileUtils.delete(tmpFile);
                }
            }
        }
    }

    private void downloadUrl(String urlString, File tmpFile) throws IOException {
        OutputStream os = null;
        try {
            os = new FileOutputStream(tmpFile);
            downloadUrl(urlString, os);
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    // Given a string representation of a URL, sets up a connection and copies the response body to os.
    private void downloadUrl(String urlString, OutputStream os) throws IOException {
        InputStream is = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // A 15 s connect or 20 s read timeout throws IOException, handled like any other
            // download failure.
            conn.setReadTimeout(20000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            int response = conn.getResponseCode();
            // Any status other than 200 raises IOException, so the worker discards the temp file
            // and backs off.
            if(response != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "The response is: " + response);
                throw new IOException("Unexpected response code: " + response);
            }
            is = conn.getInputStream();

            FileUtils.copyStream(is, os);
        } finally {
            if (is != null) {
                is.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
