/*
 * Thin static wrappers over android.util.Log that take the same arguments, so every log call in
 * the app goes through one class.
 */
package ck.billgo.overlay.log;

import android.util.Log;

/**
 * The app's log, handed on to android.util.Log.
 */
public class OLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
