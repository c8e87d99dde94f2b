package com.garnevex.vr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarneVex_VRActivityTest {
	static GarneVex_VRActivity launch(Intent intent) {
		intent.setClassName("com.garnevex.vr", GarneVex_VRActivity.class.getName());
		return Robolectric.buildActivity(GarneVex_VRActivity.class, intent).setup().get();
	}

	static GarneVex_VRActivity launch() {
		return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	static WebView webView(GarneVex_VRActivity activity) {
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
		assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
	}

	@Test
	public void withoutRuntimeViewTellsCrosswalkFailed() {
		GarneVex_VRActivity activity = launch();
		activity.didTryLoadRuntimeView(null);

		assertEquals("Crosswalk failed to initialize.", ((TextView) content(activity)).getText().toString());
	}

	@Test
	public void backKeyGoesBackInTheWebApp() {
		GarneVex_VRActivity activity = launch();
		WebView webView = webView(activity);
		shadowOf(webView).pushEntryToHistory("file:///android_asset/www/index.html");
		shadowOf(webView).pushEntryToHistory("file:///android_asset/www/second.html");

		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals("file:///android_asset/www/index.html", webView.getUrl());
		assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}
}
