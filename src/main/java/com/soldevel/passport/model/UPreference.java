/*
 * Static wrappers over one private SharedPreferences file, opened by name from the given context
 * on each call. Getters return def when the key is missing. Setters write one key at a time with
 * commit, which finishes writing before it returns.
 */
package com.soldevel.passport.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own saved values (PassportHelper's fields), kept in one SharedPreferences file.
 */
public class UPreference {
	/**
	 * Values saved under one name can't be read back under another, so changing this leaves
	 * earlier values unreachable.
	 */
	private static final String FILE_NAME = "txwy.passport.helper";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(Context ctx, String key, String def) {
		return prefs(ctx).getString(key, def);
	}

	public static int getInt(Context ctx, String key, int def) {
		return prefs(ctx).getInt(key, def);
	}

	public static boolean getBoolean(Context ctx, String key, boolean def) {
		return prefs(ctx).getBoolean(key, def);
	}

	public static void putString(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).commit();
	}

	public static void putInt(Context ctx, String key, int value) {
		prefs(ctx).edit().putInt(key, value).commit();
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		prefs(ctx).edit().putBoolean(key, value).commit();
	}
}
