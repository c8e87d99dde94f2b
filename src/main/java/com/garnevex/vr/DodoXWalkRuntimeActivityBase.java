/*
 * Base activity that, unless blockLaunch returns true, creates the Crosswalk runtime view in
 * onCreate and hands it to the subclass through didTryLoadRuntimeView. If construction threw, the
 * subclass gets null instead.
 */
package com.garnevex.vr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import org.xwalk.app.runtime.XWalkRuntimeView;

public abstract class DodoXWalkRuntimeActivityBase extends Activity {
	private static final String TAG = "dodocasevr";

	protected Intent lastIntent;

	private XWalkRuntimeView runtimeView;

	protected boolean blockLaunch() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (blockLaunch()) {
			finish();
			return;
		}

		try {
			runtimeView = new XWalkRuntimeView(this);
		} catch (Exception e) {
			Log.e(TAG, "Unable to create the runtime view", e);
		}
		// This runs even after a failed constructor, so the subclass can show a fallback. A
		// blocked launch never reaches it.
		didTryLoadRuntimeView(runtimeView);
	}

	public XWalkRuntimeView getRuntimeView() {
		return runtimeView;
	}

	protected abstract void didTryLoadRuntimeView(View runtimeView);
}
