package com.solbedex.utils;

import android.content.Context;

/**
 * Reads the settings that SolbeDex stores in the "SolbeDexPrefs" preferences.
 */
public class ReadProperties {

	private static final String PREF = "SolbeDexPrefs";

	/**
	 * @return the value stored under key, or "" when it is unset
	 */
	public static String readProperties(Context ctx, String key) {
		return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * @return the number in value, or fallback when value is not a number
	 */
	public static int parseInteger(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
