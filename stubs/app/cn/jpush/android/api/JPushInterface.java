// Stand-in for the JPush push service's client (no registry serves it). It keeps the tags and
// the alias that the app gives it and sends nothing.
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
	public static Set<String> tags;
	public static String alias;

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setTags(Context context, Set<String> newTags, Object callback) {
		tags = newTags;
	}

	public static void setAlias(Context context, String newAlias, Object callback) {
		alias = newAlias;
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
