// Stand-in for the log helper of Umeng's share SDK (no registry serves it): hands on to
// android.util.Log.
package com.umeng.socialize.utils;

public class Log {
	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}
}
