/*
 * Hosts a Crosswalk runtime view in a fullscreen activity. It loads the bundled web app from its
 * asset manifest, or shows an error text when the runtime view could not be created. The
 * blockLaunch override returns true for an intent carrying an NFC tag unless a home-screen app is
 * in the foreground, so a tag read during another app's use does not start this one. Key-up events
 * go to the runtime view first and reach the superclass only when the view does not consume them.
 */
package com.garnevex.vr;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.List;

public class GarneVex_VRActivity extends DodoXWalkRuntimeActivityBase {
	private static final String TAG = "dodocasevr";

	/**
	 * lastIntent falls back to the activity's own intent when unset, and an intent without an NFC
	 * tag extra is never blocked. With a tag, each running process is matched against the packages
	 * that resolve the HOME intent. The launch is allowed only when such a process has the
	 * foreground importance; a process whose name is not a package name throws and is skipped.
	 */
	@Override
	protected boolean blockLaunch() {
		if(lastIntent == null) lastIntent = getIntent();
		Log.d(TAG, "blockLaunch "+lastIntent);
		
		if (lastIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG) != null) {
			Context context = getApplicationContext();
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			PackageManager pm = context.getPackageManager();
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			List<ResolveInfo> homeIntents = pm.queryIntentActivities(startMain, PackageManager.GET_ACTIVITIES);

			boolean homeShowing = false;
			for (RunningAppProcessInfo process : runningProcesses) {

				try {
					ApplicationInfo info = pm.getApplicationInfo(process.processName, PackageManager.GET_META_DATA);
					Log.w("LABEL", "Package '" + info.packageName + "' is running with importance " + process.importance);

					// The threshold is PERCEPTIBLE before Lollipop and FOREGROUND from Lollipop
					// on, and the test is exact equality rather than "at least this important".
					int foregroundImportance = RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						foregroundImportance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
					}

					for(ResolveInfo home : homeIntents) {
						if(info.packageName.equals(home.activityInfo.packageName)) {
							if(process.importance == foregroundImportance) {
								homeShowing = true;
								break;
							}
						}
					}

					if (homeShowing)
						break;

				} catch (Exception ignored) {
				}
			}
			if (homeShowing) {
				Log.w("LABEL", "Home intent package is showing, start app");

				return false;
			} else {
				Log.w("LABEL", "Launcher is NOT showing, don't start app");
				return true;
			}
		}


		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests fullscreen right after the base setup; the immersive flags apply only when the
		// window already carries FLAG_FULLSCREEN.
		setIsFullscreen(true);
	}


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (getRuntimeView() != null && getRuntimeView().onKeyUp(keyCode, event)) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void didTryLoadRuntimeView(View runtimeView) {
		if(runtimeView!=null) {
			
			setContentView(runtimeView);
			
			getRuntimeView().loadAppFromManifest("file:///android_asset/www/manifest.json");

		} else {
			TextView msgText = new TextView(this);
			msgText.setText("Crosswalk failed to initialize.");
			msgText.setTextSize(36);
			msgText.setTextColor(Color.BLACK);

			setContentView(msgText);
		}
	}

	/**
	 * Acts only on KitKat or later, which IMMERSIVE_STICKY needs, and only when the window already
	 * has FLAG_FULLSCREEN; otherwise nothing changes.
	 */
	private void enterFullscreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0) {
				@SuppressWarnings ("deprecation")
				int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE // STABLE so user won't get disoriented
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // avoids resize when navigation bar hides
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // avoids resize when status and action bar hide
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

				getWindow().getDecorView().setSystemUiVisibility(flags);
			}
		}
	}

	/**
	 * Only true has an effect; passing false does not leave fullscreen.
	 */
	public void setIsFullscreen(boolean isFullScreen) {
		if (isFullScreen) {
			enterFullscreen();
		}
	}
}
