package com.garnevex.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.xwalk.app.runtime.XWalkRuntimeView;

@RunWith(RobolectricTestRunner.class)
public class ExtensionTest {
    private static final String GAME = "com.example.game";
    private static final ComponentName GAME_MAIN = new ComponentName(GAME, GAME + ".Main");
    private static final Uri MARKET_PAGE = Uri.parse("market://details?id=" + GAME);

    private final Gson gson = new Gson();
    private GarneVex_VRActivity activity;
    private XWalkRuntimeView.ExtensionChannel channel;

    @Before
    public void launch() {
        activity = GarneVex_VRActivityTest.launch();
        channel = (XWalkRuntimeView.ExtensionChannel)
                shadowOf(GarneVex_VRActivityTest.webView(activity)).getJavascriptInterface("garnevex");
    }

    private String request(String action, String param) {
        ExtensionRequest request = new ExtensionRequest();
        request.id = "r7";
        request.action = action;
        request.param = param;
        return gson.toJson(request);
    }

    private ExtensionResponse send(String action, String param) {
        ExtensionResponse response = gson.fromJson(channel.sendSyncMessage(1, request(action, param)), ExtensionResponse.class);
        assertEquals("r7", response.id);
        return response;
    }

    private void installGame() {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        pm.installPackage(info);
        pm.addActivityIfNotPresent(GAME_MAIN);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(GAME_MAIN, filter);
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private File cached(String path) {
        return new File(activity.getFilesDir(), "wwwcache/" + path);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void listAppsNamesInstalledPackages() {
        installGame();
        assertTrue(send(ExtensionRequest.ACTION_LIST_APPS, null).packages.contains(GAME));
    }

    @Test
    public void getResourceCopiesTheAssetIntoTheCache() throws Exception {
        ExtensionResponse response = send(ExtensionRequest.ACTION_GET_RESOURCE, "demo/one.txt");

        assertTrue(response.okay);
        assertEquals(cached("demo/one.txt").toURI().toString(), response.data);
        assertEquals("one\n", read(new File(URI.create(response.data))));
        assertNull(send(ExtensionRequest.ACTION_GET_RESOURCE, "demo/missing.txt").data);
    }

    @Test
    public void cacheResourceDirCopiesTheTree() throws Exception {
        assertEquals("demo", send(ExtensionRequest.ACTION_CACHE_RESOURCE_DIR, "demo").data);
        assertEquals("one\n", read(cached("demo/one.txt")));
        assertEquals("two\n", read(cached("demo/nested/two.txt")));
    }

    @Test
    public void launchAppStartsTheLaunchIntent() {
        installGame();
        assertTrue(send(ExtensionRequest.ACTION_LAUNCH_APP, GAME).okay);
        assertEquals(GAME_MAIN, nextStarted().getComponent());
        assertFalse(send(ExtensionRequest.ACTION_LAUNCH_APP, "com.example.absent").okay);
    }

    @Test
    public void downloadAppOpensTheStore() {
        assertTrue(send(ExtensionRequest.ACTION_DOWNLOAD_APP, GAME).okay);
        assertEquals(MARKET_PAGE, nextStarted().getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        Uri storePage = Uri.parse("http://play.google.com/store/apps/details?id=" + GAME);
        assertFalse(send(ExtensionRequest.ACTION_DOWNLOAD_APP, GAME).okay);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, storePage),
                new ResolveInfo());
        assertTrue(send(ExtensionRequest.ACTION_DOWNLOAD_APP, GAME).okay);
        assertEquals(storePage, nextStarted().getData());
    }

    @Test
    public void launchOrDownloadAppLaunchesOnlyInstalledApps() {
        assertTrue(send(ExtensionRequest.ACTION_LAUNCH_OR_DOWNLOAD_APP, GAME).okay);
        assertEquals(MARKET_PAGE, nextStarted().getData());
        installGame();
        assertTrue(send(ExtensionRequest.ACTION_LAUNCH_OR_DOWNLOAD_APP, GAME).okay);
        assertEquals(GAME_MAIN, nextStarted().getComponent());
    }

    @Test
    public void badRequestsAreRefused() {
        ExtensionResponse unknown = send("fly", null);
        assertFalse(unknown.okay);
        assertEquals("Unknown action", unknown.info);
        assertFalse(send(null, null).okay);
    }

    @Test
    public void postMessageAnswersThroughThePage() {
        String request = request(ExtensionRequest.ACTION_GET_RESOURCE, "demo/one.txt");
        channel.postMessage(3, request);
        shadowOf(Looper.getMainLooper()).idle();

        String answer = channel.sendSyncMessage(3, request);
        String expected = "xwalkExtensionMessage(\"garnevex\", 3, " + JSONObject.quote(answer) + ")";
        assertEquals(expected, shadowOf(GarneVex_VRActivityTest.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void touchedAssetsAreRefreshedOnceFromTheContentServer() throws Exception {
        Map<String, Integer> fetched = new ConcurrentHashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            fetched.merge(url, 1, Integer::sum);
            byte[] body = ("fresh " + url).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            send(ExtensionRequest.ACTION_CACHE_RESOURCE_DIR, "demo");
            send(ExtensionRequest.ACTION_GET_RESOURCE, "demo/one.txt");
            send(ExtensionRequest.ACTION_GET_RESOURCE, "index.html");
            File last = cached("index.html");
            for (int i = 0; i < 100 && !read(last).startsWith("fresh"); i++) {
                Thread.sleep(100);
            }

            String content = "http://content.example/appcontent/";
            assertEquals("fresh " + content + "demo/one.txt", read(cached("demo/one.txt")));
            assertEquals("fresh " + content + "demo/nested/two.txt", read(cached("demo/nested/two.txt")));
            assertEquals("fresh " + content + "index.html", read(last));
            assertEquals(Map.of(content + "demo/one.txt", 1, content + "demo/nested/two.txt", 1, content + "index.html", 1),
                    fetched);
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
