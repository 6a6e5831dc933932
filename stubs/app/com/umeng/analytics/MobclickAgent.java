// Stand-in for Umeng's analytics agent: the served SDK fails the bytecode verifier under
// Robolectric. It records nothing and sends nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
