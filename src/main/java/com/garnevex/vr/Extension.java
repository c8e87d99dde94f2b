/*
 * Answers JSON requests sent from JavaScript through Crosswalk extension messaging. Gson parses
 * each message into an ExtensionRequest, handleMessage dispatches on its action, and the
 * ExtensionResponse is serialized back to JSON, either returned synchronously or posted to the
 * sending instance. Actions list installed packages, launch an app or open its store page, and
 * serve bundled web assets from a private cache under the files directory. Asset requests copy
 * from the APK's www assets into that cache on first use and register each path with one shared
 * FileDownloader, whose worker thread, started in the constructor, later replaces cached files
 * with downloaded copies.
 */
package com.garnevex.vr;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xwalk.app.runtime.extension.XWalkExtensionClient;
import org.xwalk.app.runtime.extension.XWalkExtensionContextClient;

/**
 * This class extends XWalkExtensionClient to handle messages from JavaScript code in
 * the runtime.
 */
public class Extension extends XWalkExtensionClient {
    private static final String TAG = "Extension";

    /**
     * One Gson instance serves both directions in handleMessage: parsing the request and
     * serializing the reply.
     */
    private Gson gson = new Gson();

    final XWalkExtensionContextClient xwalkContext;

    /**
     * Its queue and seen map persist across all requests to this extension, so each asset path is
     * scheduled for download at most once while the extension lives.
     */
    final FileDownloader fileDownloader = new FileDownloader();

    public Extension(String name,
            String jsApi,
            XWalkExtensionContextClient xwalkContext) {
        super(name, jsApi, xwalkContext);

        this.xwalkContext = xwalkContext;

        // The worker starts in the constructor, so paths scheduled by the first resource request
        // already have a consumer waiting on the queue.
        fileDownloader.startWorker();
    }

    protected Context getContext() {
        return xwalkContext.getContext();
    }

    /**
     * PackageManager signals an unknown package by throwing NameNotFoundException, which becomes
     * false; the returned PackageInfo itself is discarded.
     */
    private boolean isPackageInstalled(String packagename) {
        Context context = getContext();
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * An installed package goes only to launchApp, so an installed app without a launcher entry
     * yields false rather than opening its store page.
     */
    protected boolean launchOrDownloadApp(String packageName) {
        if (isPackageInstalled(packageName)) {
        	return launchApp(packageName);
        } else {
        	return launchPlayStore(packageName);
        }
    }

    /**
     * Tries a market: details URI first; if no activity handles it, falls back to the web store
     * page for the same id, and returns false only when neither intent resolves.
     */
    protected boolean launchPlayStore(String packageName) {
        Context context = getContext();
        boolean launched = true;
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
        	try {
        		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        	}
        	catch (ActivityNotFoundException anfe2) {
        		launched = false;
        	}

        }
        return launched;
    }

    /**
     * getLaunchIntentForPackage gives null when the package has no launcher entry, in which case
     * nothing starts and false is returned; an ActivityNotFoundException at start also leaves
     * false.
     */
    protected boolean launchApp(String packageName) {
        boolean launched = false;

        Context context = getContext();

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            try {
                context.startActivity(launchIntent);
                launched = true;
            } catch (ActivityNotFoundException anfe) {
                // ignore
            }

        }

        return launched;
    }

    /**
     * Collects the package name of every installed application, in the order PackageManager
     * reports them.
     */
    public List<String> getInstalledPackages() {
        List<String> packageNames = new ArrayList<String>();

        Context context = getContext();
        List<ApplicationInfo> list = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo applicationInfo : list) {
            packageNames.add(applicationInfo.packageName);
        }

        return packageNames;
    }



    /**
     * Shared by the sync and async paths. The reply echoes the request id so the script can match
     * it. A null action gives okay=false with no info, an unknown action also sets info, launch
     * actions overwrite okay with the launcher's result, and an exception thrown by any handler is
     * logged and reported through info instead of escaping.
     */
    private String handleMessage(String msg) {
        ExtensionRequest message = this.gson.fromJson(msg, ExtensionRequest.class);

        ExtensionResponse response = new ExtensionResponse();
        response.id = message.id;

        if (message.action == null) {
            response.okay = false;
        } else {
            // okay starts true, so list and resource actions report success whenever they return
            // normally; a resource action signals failure only through a null data value.
            response.okay = true;

            try {
                switch (message.action) {
                    case ExtensionRequest.ACTION_LIST_APPS:
                        response.packages = getInstalledPackages();
                        break;
                    case ExtensionRequest.ACTION_GET_RESOURCE:
                        response.data = getResource(message.param);
                        break;
                    case ExtensionRequest.ACTION_CACHE_RESOURCE_DIR:
                        response.data = cacheResourceDir(message.param);
                        break;
                    case ExtensionRequest.ACTION_LAUNCH_APP:
                        response.okay = launchApp(message.param);
                        break;
                    case ExtensionRequest.ACTION_DOWNLOAD_APP:
                        response.okay = launchPlayStore(message.param);
                        break;
                    case ExtensionRequest.ACTION_LAUNCH_OR_DOWNLOAD_APP:
                        response.okay = launchOrDownloadApp(message.param);
                        break;
                    default:
                        response.okay = false;
                        response.info = "Unknown action";
                        break;
                }
            } catch (Exception e) {
                Log.w(TAG, "Unexpected error", e);
                response.okay = false;
                response.info = "Internal error (" + e.toString() + ")";
            }
        }

        return this.gson.toJson(response);
    }

    /**
     * Returns a file: URI for the cached copy of www/<path>, or null when no AssetManager exists
     * or the asset cannot be copied. Example: path "img/a.png" reads asset www/img/a.png and
     * caches it at wwwcache/img/a.png under the files directory. An existing cache file is
     * returned without re-copying.
     */
    private String getResource(String path) throws IOException {
        String uri = null;

        File wwwCacheDir = getWwwCacheDir();

        AssetManager assetManager = getContext().getAssets();
        if (assetManager == null) {
            Log.w(TAG, "AssetManager null");
        } else {
            String assetPath = "www/" + path;

            // Throws IOException when path resolves outside the cache, such as "../x";
            // handleMessage turns that into an error response.
            final File cacheFile = getCacheFile(wwwCacheDir, path);

            // Scheduled before the existence check, so an already-cached file still gets one
            // background refresh per extension lifetime.
            fileDownloader.scheduleUpdate(assetPath, cacheFile);

            if (cacheFile.exists()) {
                // HACK - return the local file straight away
            } else {
                if (syncAsset(assetManager, assetPath, cacheFile)) {
                    // OK
                } else {
                    return uri;
                }
            }

            uri = cacheFile.toURI().toString();
            Log.d(TAG, "Returning URI: " + uri);
        }
        return uri;
    }

    /**
     * Creates parent directories, then copies one asset into cacheFile. Open and copy failures are
     * logged and return false; only a failure to close the stream escapes as IOException.
     */
    private boolean syncAsset(AssetManager assetManager, String assetPath, File cacheFile) throws IOException {
        FileUtils.mkdirs(cacheFile.getParentFile());

        InputStream is = null;
        try {
            is = assetManager.open(assetPath);
            if (is == null) {
                Log.w(TAG, "Could not open asset: " + assetPath);
                return false;
            }

            // TODO: Should we compare timestamps?  We are updating in the background,
            // so there is no forcing the updating.

            Log.i(TAG, "Copying asset file: " + assetPath + " -> " + cacheFile);

            FileUtils.writeFile(is, cacheFile);
        } catch (IOException e) {
            Log.w(TAG, "Error copying asset: " + assetPath, e);
            return false;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return true;
    }

    /**
     * Recursively mirrors asset directory path into cacheFile. A failing entry is logged and
     * rethrown, stopping the rest of the walk, while a false result from syncAsset is ignored
     * here.
     */
    private void syncAssets(AssetManager assetManager, String path, File cacheFile) throws IOException {
        try {
            Log.i(TAG, "Copying assets from: " + path + " -> " + cacheFile);

            String[] files = assetManager.list(path);

            if (files == null) {
                Log.w(TAG, "Asset list null");
            } else {
                for (String f : files) {
                    File childFile = new File(cacheFile, f);

                    // Example: "index.html" is copied if absent and queued for refresh, while
                    // "css" is walked as a subdirectory.
                    if (f.contains(".")) {
                        // HACK - names with an extension are treated as files, others as directories
                        if (childFile.exists()) {
                            // HACK - trust that existing files are up-to-date
                        } else {
                            syncAsset(assetManager, path + "/" + f, childFile);
                        }

                        // TODO: Try to only do this for wwwcache
                        fileDownloader.scheduleUpdate(path + "/" + f, childFile);
                    } else {
                        syncAssets(assetManager, path + "/" + f, childFile);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while syncing files in " + path, e);
            throw e;
        }
    }

    /**
     * Fills the cache with the whole asset tree under www/<path> and returns path unchanged as the
     * response data, or null when no AssetManager is available. getCacheFile validates the target
     * before any copying starts.
     */
    private String cacheResourceDir(String path) throws IOException {
        File wwwCacheDir = getWwwCacheDir();
        File cacheFile = getCacheFile(wwwCacheDir, path);

        AssetManager assetManager = getContext().getAssets();
        if (assetManager == null) {
            Log.w(TAG, "AssetManager null");
            return null;
        } else {
            String prefix = "www/";

            syncAssets(assetManager, prefix + path, cacheFile);
        }

        return path;
    }

    // Keeps a requested path inside the cache directory
    private File getCacheFile(File wwwCacheDir, String path) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so "a/../b" passes and "../b" throws.
        // The separator suffix stops a sibling such as wwwcache2 from matching the wwwcache
        // prefix. The cache root itself is accepted, for example for an empty path.
        File cacheFile = new File(wwwCacheDir, path);
        String dir = wwwCacheDir.getCanonicalPath();
        String file = cacheFile.getCanonicalPath();
        if (!file.equals(dir) && !file.startsWith(dir + File.separator)) {
            throw new IOException("Path outside the cache: " + path);
        }
        return cacheFile;
    }

    /**
     * Runs on every resource request. If a plain file occupies the wwwcache name, it is deleted
     * first so mkdirs can create the directory there.
     */
    private File getWwwCacheDir() {
        File filesDir = getContext().getFilesDir();
        File wwwCacheDir = new File(filesDir, "wwwcache");
        if (wwwCacheDir.exists()) {
            if (wwwCacheDir.isFile()) {
                Log.w(TAG, "Deleting wwwcache file");
                FileUtils.delete(wwwCacheDir);
            }
        }
        FileUtils.mkdirs(wwwCacheDir);
        return wwwCacheDir;
    }

    /**
     * Logs every path under file, recursing into subdirectories; any exception, including a null
     * listing, is logged and ends that level of the walk.
     */
    @SuppressWarnings("unused")
    private void dumpFiles(File file) {
        if (!file.exists()) {
            Log.w(TAG, "Dir does not exist: " + file.getAbsolutePath());
        } else {
            try {
                File[] files = file.listFiles();
                for (File f : files) {
                    Log.w(TAG, "Found file: " + f.getAbsolutePath());
                    if (f.isDirectory()) {
                        dumpFiles(f);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Error while dumping files in " + file, e);
            }
        }
    }

    /**
     * Logs only the names directly under an asset path, without recursing.
     */
    @SuppressWarnings("unused")
    private void dumpAssets(String path) {
        try {
            AssetManager assetManager = getContext().getAssets();
            if (assetManager == null) {
                Log.w(TAG, "AssetManager null");
            } else {
                String[] files;
                try {
                    files = assetManager.list(path);
                } catch (IOException e) {
                    Log.w(TAG, "Error listing assets: " + path, e);
                    return;
                }
                if (files == null) {
                    Log.w(TAG, "Asset list null");
                } else {
                    for (String f : files) {
                        Log.w(TAG, "Found asset: " + f);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error while dumping files in " + path, e);
        }
    }

    /**
     * Handles the message on the calling thread, then posts the JSON reply back to the same
     * instance.
     */
    @Override
    public void onMessage(int instanceId, String msg) {
    	postMessage(instanceId, handleMessage(msg));
    }

    /**
     * Returns the JSON reply directly to the calling script.
     */
    @Override
    public String onSyncMessage(int instanceId, String msg) {
        return handleMessage(msg);
    }
}
