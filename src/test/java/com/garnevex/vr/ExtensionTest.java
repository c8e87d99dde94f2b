/*
 * Robolectric tests of the app's JavaScript extension, which is registered on the runtime view's
 * WebView under the name garnevex. Each test encodes an ExtensionRequest as JSON, passes it
 * through the channel's sendSyncMessage and decodes the ExtensionResponse. The tests cover app
 * listing, launching and store actions, copying assets into filesDir/wwwcache, refusing unknown
 * actions and paths that climb out with .., asynchronous answers through postMessage, and a single
 * background refresh of touched assets from an HTTPS content server.
 */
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
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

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
    /**
     * This is the object the runtime view added to the WebView as a JavaScript interface; it is
     * cast because the shadow returns it as a plain Object.
     */
    private XWalkRuntimeView.ExtensionChannel channel;

    /**
     * This runs before every test, so each test gets a newly launched activity and its own
     * channel.
     */
    @Before
    public void launch() {
        activity = GarneVex_VRActivityTest.launch();
        channel = (XWalkRuntimeView.ExtensionChannel)
                shadowOf(GarneVex_VRActivityTest.webView(activity)).getJavascriptInterface("garnevex");
    }

    /**
     * The id is always r7, and send relies on the response echoing it back.
     */
    private String request(String action, String param) {
        ExtensionRequest request = new ExtensionRequest();
        request.id = "r7";
        request.action = action;
        request.param = param;
        return gson.toJson(request);
    }

    /**
     * This uses instance id 1 and fails the test unless the answer carries the request's id, so
     * every decoded response is known to belong to its request.
     */
    private ExtensionResponse send(String action, String param) {
        ExtensionResponse response = gson.fromJson(channel.sendSyncMessage(1, request(action, param)), ExtensionResponse.class);
        assertEquals("r7", response.id);
        return response;
    }

    /**
     * This installs the game with a Main activity filtered for MAIN and LAUNCHER, so that a
     * launch-intent lookup for the package can resolve to GAME_MAIN.
     */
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

    /**
     * The shadow keeps started intents in a queue and this removes the oldest, so each start is
     * seen only once.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * This is where the extension is expected to copy an asset, keeping its relative path under
     * filesDir/wwwcache.
     */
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
        // The data is the file: URI of the cached copy; for example, demo/one.txt becomes
        // filesDir/wwwcache/demo/one.txt.
        assertEquals(cached("demo/one.txt").toURI().toString(), response.data);
        assertEquals("one\n", read(new File(URI.create(response.data))));
        // A missing asset still gets an answer, but its data is null.
        assertNull(send(ExtensionRequest.ACTION_GET_RESOURCE, "demo/missing.txt").data);
        // This creates a real file just above wwwcache, which ../notes.txt would reach, so the
        // refusal shows that the path is rejected for climbing out and not merely because nothing
        // was found.
        Files.write(new File(activity.getFilesDir(), "notes.txt").toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        assertFalse(send(ExtensionRequest.ACTION_GET_RESOURCE, "../notes.txt").okay);
    }

    @Test
    public void cacheResourceDirCopiesTheTree() throws Exception {
        // The reply echoes the directory name, and every file below it is copied, including files
        // in nested directories.
        assertEquals("demo", send(ExtensionRequest.ACTION_CACHE_RESOURCE_DIR, "demo").data);
        assertEquals("one\n", read(cached("demo/one.txt")));
        assertEquals("two\n", read(cached("demo/nested/two.txt")));
        assertFalse(send(ExtensionRequest.ACTION_CACHE_RESOURCE_DIR, "../demo").okay);
    }

    @Test
    public void launchAppStartsTheLaunchIntent() {
        installGame();
        // The started component is the one found through the package's MAIN/LAUNCHER filter; a
        // package that is not installed is refused.
        assertTrue(send(ExtensionRequest.ACTION_LAUNCH_APP, GAME).okay);
        assertEquals(GAME_MAIN, nextStarted().getComponent());
        assertFalse(send(ExtensionRequest.ACTION_LAUNCH_APP, "com.example.absent").okay);
    }

    @Test
    public void downloadAppOpensTheStore() {
        // Robolectric's default lets startActivity succeed even though no activity handles the
        // market: URI.
        assertTrue(send(ExtensionRequest.ACTION_DOWNLOAD_APP, GAME).okay);
        assertEquals(MARKET_PAGE, nextStarted().getData());

        // With activity checking on, starting an intent that nothing resolves throws. The market:
        // page therefore fails, and since the web store page has no handler either, the whole
        // request is refused.
        shadowOf(activity.getApplication()).checkActivities(true);
        Uri storePage = Uri.parse("http://play.google.com/store/apps/details?id=" + GAME);
        assertFalse(send(ExtensionRequest.ACTION_DOWNLOAD_APP, GAME).okay);
        // Once something resolves the http store page, the extension falls back to that URL and
        // succeeds.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, storePage),
                new ResolveInfo());
        assertTrue(send(ExtensionRequest.ACTION_DOWNLOAD_APP, GAME).okay);
        assertEquals(storePage, nextStarted().getData());
    }

    @Test
    public void launchOrDownloadAppLaunchesOnlyInstalledApps() {
        // While the game is not installed, the request opens its market page.
        assertTrue(send(ExtensionRequest.ACTION_LAUNCH_OR_DOWNLOAD_APP, GAME).okay);
        assertEquals(MARKET_PAGE, nextStarted().getData());
        installGame();
        // After installation, the same request starts the game's launcher activity instead.
        assertTrue(send(ExtensionRequest.ACTION_LAUNCH_OR_DOWNLOAD_APP, GAME).okay);
        assertEquals(GAME_MAIN, nextStarted().getComponent());
    }

    @Test
    public void badRequestsAreRefused() {
        ExtensionResponse unknown = send("fly", null);
        assertFalse(unknown.okay);
        assertEquals("Unknown action", unknown.info);
        // A null action is refused with an answer rather than by throwing, which would fail the
        // test inside sendSyncMessage.
        assertFalse(send(null, null).okay);
    }

    @Test
    public void postMessageAnswersThroughThePage() {
        String request = request(ExtensionRequest.ACTION_GET_RESOURCE, "demo/one.txt");
        // postMessage answers asynchronously: the reply is evaluated as JavaScript through a task
        // posted to the WebView, so the main looper must be idled before checking.
        channel.postMessage(3, request);
        shadowOf(Looper.getMainLooper()).idle();

        // The synchronous answer to the same request is the expected payload, quoted as a JSON
        // string, with instance id 3 passed back to the page.
        String answer = channel.sendSyncMessage(3, request);
        String expected = "xwalkExtensionMessage(\"garnevex\", 3, " + JSONObject.quote(answer) + ")";
        assertEquals(expected, shadowOf(GarneVex_VRActivityTest.webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void touchedAssetsAreRefreshedOnceFromTheContentServer() throws Exception {
        // The key is self-signed for content.example. The server counts every request by path in
        // fetched and answers with "fresh " plus that path, so a cached file's content shows which
        // URL refreshed it.
        SSLContext tls = contentServerTls();
        Map<String, Integer> fetched = new ConcurrentHashMap<>();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String url = exchange.getRequestURI().toString();
            fetched.merge(url, 1, Integer::sum);
            byte[] body = ("fresh " + url).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The JVM-wide https.proxyHost and https.proxyPort properties send the app's HTTPS
        // connections to this tunnel, which ends at the local server. The default socket factory
        // is swapped for one that trusts the generated key.
        ServerSocket proxy = tunnelTo(server.getAddress());
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        // The properties and the socket factory are process-wide, so the finally block restores
        // them for later tests.
        try {
            send(ExtensionRequest.ACTION_CACHE_RESOURCE_DIR, "demo");
            send(ExtensionRequest.ACTION_GET_RESOURCE, "demo/one.txt");
            send(ExtensionRequest.ACTION_GET_RESOURCE, "index.html");
            File last = cached("index.html");
            // This polls up to 100 times 100 ms, 10 s in total, until the last touched file holds
            // fetched content, because the refresh does not finish within the request.
            for (int i = 0; i < 100 && !read(last).startsWith("fresh"); i++) {
                Thread.sleep(100);
            }

            // Server paths are /appcontent/ plus the asset path; for example, demo/one.txt is
            // fetched as /appcontent/demo/one.txt.
            String content = "/appcontent/";
            assertEquals("fresh " + content + "demo/one.txt", read(cached("demo/one.txt")));
            assertEquals("fresh " + content + "demo/nested/two.txt", read(cached("demo/nested/two.txt")));
            assertEquals("fresh " + content + "index.html", read(last));
            // Each touched asset was fetched exactly once and nothing else was requested. This
            // includes demo/one.txt, which both the directory copy and getResource touched.
            assertEquals(Map.of(content + "demo/one.txt", 1, content + "demo/nested/two.txt", 1, content + "index.html", 1),
                    fetched);
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            proxy.close();
            server.stop(0);
        }
    }

    // A key for the content server's host name, made by the JDK's keytool, that the server serves and the app trusts
    private static SSLContext contentServerTls() throws Exception {
        File store = new File("target/content-server.p12");
        // keytool -genkeypair fails if its alias already exists in the store, so a store left from
        // an earlier run is deleted first.
        Files.deleteIfExists(store.toPath());
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "password", "-keyalg", "RSA", "-dname", "CN=content.example", "-ext", "SAN=dns:content.example")
                .inheritIO().start().waitFor();
        char[] password = "password".toCharArray();
        KeyStore keys = KeyStore.getInstance(store, password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store feeds both the key managers and the trust managers, so the server
        // presents the self-signed certificate and the client accepts it as a trusted root.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    // An https proxy: answers each CONNECT, then carries the bytes both ways between the app and the server
    private static ServerSocket tunnelTo(InetSocketAddress server) throws IOException {
        // Port 0 picks any free port, and binding to loopback keeps the proxy local.
        ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket app = proxy.accept();
                    // This reads the CONNECT request up to its blank line. The counter ends counts
                    // consecutive CR and LF bytes and resets on any other byte, so \r\n\r\n
                    // reaches 4 and stops the loop. The requested target is ignored because every
                    // tunnel goes to the given server.
                    for (int c, ends = 0; ends < 4 && (c = app.getInputStream().read()) >= 0; ) {
                        ends = c == '\r' || c == '\n' ? ends + 1 : 0;
                    }
                    app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    // Each client gets its own upstream socket and two copying threads, one for
                    // each direction.
                    Socket upstream = new Socket(server.getAddress(), server.getPort());
                    new Thread(() -> pipe(app, upstream)).start();
                    new Thread(() -> pipe(upstream, app)).start();
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
        return proxy;
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            // After end of stream, only the writing half is shut down, so the reader on the other
            // side sees the end while the reverse direction keeps flowing.
            to.shutdownOutput();
        } catch (IOException closed) {
            // either side has hung up
        }
    }
}
