/*
 * Stand-in for Crosswalk's XWalkRuntimeView (Crosswalk is served by no registry): a View holding Android's own
 * WebView, which loads a web app from its manifest and takes the back key into the WebView's history.
 */
package org.xwalk.app.runtime;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.json.JSONException;
import org.json.JSONObject;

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
}
