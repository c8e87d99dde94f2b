/*
 * Stand-in for Crosswalk's XWalkExtensionClient (Crosswalk is served by no registry): an external extension, which
 * the runtime view creates from extensions-config.json and hands the page's messages.
 */
package org.xwalk.app.runtime.extension;

public abstract class XWalkExtensionClient {
    final String name;
    private final XWalkExtensionContextClient context;

    /**
     * jsApi is dropped in this stub; in Crosswalk it is the script that gives the page the
     * extension's JavaScript API.
     */
    public XWalkExtensionClient(String name, String jsApi, XWalkExtensionContextClient context) {
        this.name = name;
        this.context = context;
    }

    public abstract void onMessage(int instanceId, String message);

    public abstract String onSyncMessage(int instanceId, String message);

    public void postMessage(int instanceId, String message) {
        context.postMessage(this, instanceId, message);
    }
}
