/*
 * Stand-in for Crosswalk's XWalkRuntimeView (Crosswalk is served by no registry): a View holding Android's own
 * WebView, which loads a web app from its manifest and takes the back key into the WebView's history. It creates the
 * external extensions that assets/extensions-config.json lists, and the page reaches each one through the
 * ExtensionChannel added to the WebView under the extension's name.
 */
package org.xwalk.app.runtime;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.app.runtime.extension.XWalkExtensionClient;
import org.xwalk.app.runtime.extension.XWalkExtensionContextClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class XWalkRuntimeView extends FrameLayout {
    private static final String TAG = "XWalkRuntimeView";
    private static final String ASSET_URL = "file:///android_asset/";

    private final WebView webView;

    public XWalkRuntimeView(Activity activity) {
        super(activity);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        addView(webView);
        loadExtensions(new XWalkExtensionContextClient(activity, webView));
    }

    private void loadExtensions(XWalkExtensionContextClient context) {
        try {
            JSONArray config = new JSONArray(readAsset("extensions-config.json"));
            for (int i = 0; i < config.length(); i++) {
                JSONObject entry = config.getJSONObject(i);
                String name = entry.getString("name");
                String jsApi = entry.has("jsapi") ? readAsset(entry.getString("jsapi")) : null;
                XWalkExtensionClient extension = (XWalkExtensionClient) Class.forName(entry.getString("class"))
                        .getConstructor(String.class, String.class, XWalkExtensionContextClient.class)
                        .newInstance(name, jsApi, context);
                webView.addJavascriptInterface(new ExtensionChannel(extension), name);
            }
        } catch (IOException | JSONException | ReflectiveOperationException e) {
            Log.e(TAG, "Unable to load the extensions", e);
        }
    }

    public void loadAppFromManifest(String manifestUrl) {
        try {
            JSONObject manifest = new JSONObject(readAsset(manifestUrl.substring(ASSET_URL.length())));
            String startUrl = URI.create(manifestUrl).resolve(manifest.getString("start_url")).toString();
            // java.net.URI drops the empty authority of file:/// URLs
            webView.loadUrl(startUrl.replaceFirst("^file:/+", "file:///"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to load the app from " + manifestUrl, e);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private String readAsset(String path) throws IOException {
        try (InputStream in = getContext().getAssets().open(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static class ExtensionChannel {
        private final XWalkExtensionClient extension;

        ExtensionChannel(XWalkExtensionClient extension) {
            this.extension = extension;
        }

        @JavascriptInterface
        public void postMessage(int instanceId, String message) {
            extension.onMessage(instanceId, message);
        }

        @JavascriptInterface
        public String sendSyncMessage(int instanceId, String message) {
            return extension.onSyncMessage(instanceId, message);
        }
    }
}
