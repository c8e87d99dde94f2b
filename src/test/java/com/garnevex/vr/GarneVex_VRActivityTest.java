/*
 * Robolectric tests of GarneVex_VRActivity. A normal launch shows the web app's start page in a
 * fullscreen, immersive runtime view. A missing runtime view is replaced by an error text, and the
 * back key walks the WebView history. An NFC tag launch goes ahead only while the home screen's
 * process is in the foreground. The static helpers are also used by ExtensionTest to launch the
 * activity and reach its WebView.
 */
package com.garnevex.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GarneVex_VRActivityTest {
	static GarneVex_VRActivity launch(Intent intent) {
		intent.setClassName("com.garnevex.vr", GarneVex_VRActivity.class.getName());
		// setup() runs the whole create, start and resume sequence, so the returned activity
		// already has its content view and loaded page.
		return Robolectric.buildActivity(GarneVex_VRActivity.class, intent).setup().get();
	}

	static GarneVex_VRActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static WebView webView(GarneVex_VRActivity activity) {
		// The runtime view holds its WebView as its first child.
		return (WebView) activity.getRuntimeView().getChildAt(0);
	}

	static View content(GarneVex_VRActivity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launchShowsTheStartPageFullscreen() {
		GarneVex_VRActivity activity = launch();

		assertSame(activity.getRuntimeView(), content(activity));
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
		int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Masking with the three flags ignores any other visibility bits while requiring all three
		// to be set.
		assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
	}

	@Test
	public void withoutRuntimeViewTellsCrosswalkFailed() {
		GarneVex_VRActivity activity = launch();
		// This calls the hook directly with null, just as the base activity does when constructing
		// the runtime view threw.
		activity.didTryLoadRuntimeView(null);

		assertEquals("Crosswalk failed to initialize.", ((TextView) content(activity)).getText().toString());
	}

	@Test
	public void backKeyGoesBackInTheWebApp() {
		GarneVex_VRActivity activity = launch();
		WebView webView = webView(activity);
		shadowOf(webView).pushEntryToHistory("file:///android_asset/www/index.html");
		shadowOf(webView).pushEntryToHistory("file:///android_asset/www/second.html");

		// With two history entries, back returns to the first one and is reported as handled; any
		// other key is left unhandled.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("file:///android_asset/www/index.html", webView.getUrl());
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}

	/**
	 * This makes com.example.home the activity that resolves HOME and gives it one running process
	 * of the given importance. It then launches the activity through a TAG_DISCOVERED intent
	 * carrying a mock tag.
	 */
	private static GarneVex_VRActivity launchByTagWhileHomeRuns(int importance) {
		Context app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo home = new PackageInfo();
		home.packageName = "com.example.home";
		pm.installPackage(home);
		ResolveInfo homeActivity = new ResolveInfo();
		homeActivity.activityInfo = new ActivityInfo();
		homeActivity.activityInfo.packageName = home.packageName;
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), homeActivity);
		RunningAppProcessInfo process = new RunningAppProcessInfo(home.packageName, 1, null);
		process.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

		// The mock tag has a four-byte id and no technologies.
		Tag tag = Tag.createMockTag(new byte[] {1, 2, 3, 4}, new int[0], new Bundle[0], 0);
		return launch(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	@Test
	public void tagStartsTheAppOverTheHomeScreen() {
		GarneVex_VRActivity activity = launchByTagWhileHomeRuns(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

		// This checks that the package's declared activities route TAG_DISCOVERED to this
		// activity.
		ResolveInfo taker = activity.getPackageManager().resolveActivity(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED), PackageManager.MATCH_DEFAULT_ONLY);
		assertEquals(GarneVex_VRActivity.class.getName(), taker.activityInfo.name);
		assertFalse(activity.isFinishing());
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void tagDoesNotStartTheAppOverAnotherApp() {
		GarneVex_VRActivity activity = launchByTagWhileHomeRuns(RunningAppProcessInfo.IMPORTANCE_CACHED);

		// With the home process only cached, the activity finishes without ever creating a runtime
		// view, which matches the blockLaunch path in the base class.
		assertTrue(activity.isFinishing());
		assertNull(activity.getRuntimeView());
	}
}
