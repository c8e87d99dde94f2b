/*
 * Stand-in for Crosswalk's XWalkExtensionContextClient (Crosswalk is served by no registry): what an extension
 * reaches the runtime through. An extension's answer reaches the page as the JavaScript call
 * xwalkExtensionMessage(extensionName, instanceId, message), evaluated in the runtime view's WebView.
 */
package org.xwalk.app.runtime.extension;

import android.content.Context;
import android.webkit.WebView;

import org.json.JSONObject;

public class XWalkExtensionContextClient {
    private final Context context;
    private final WebView webView;

    public XWalkExtensionContextClient(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    public Context getContext() {
        return context;
    }

    void postMessage(XWalkExtensionClient extension, int instanceId, String message) {
        String script = "xwalkExtensionMessage(" + JSONObject.quote(extension.name) + ", " + instanceId + ", "
                + JSONObject.quote(message) + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
