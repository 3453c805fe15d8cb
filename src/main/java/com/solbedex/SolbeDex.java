/*
 * Stores SDK settings as strings in one private preferences file and starts or stops the SDK by
 * sending intents to two services. Each setter opens the same file, writes one key with apply()
 * and returns, replacing that key's earlier value without reading or checking it. The key
 * constants are public so that other code can read the same entries. IBeaconService and
 * IBeaconUUIDFetchAsyncTask use this file too: they read the "uuids" key and write the "interval"
 * key.
 */
package com.solbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solbedex.logic.SolbedexStartService;
import com.solbedex.logic.SolbedexStopService;

import java.util.Locale;

/**
 * Static facade over the "SolbeDexPrefs" preferences file and the start and stop services. init
 * must run before any other method here, because each of them uses the stored context.
 */
public class SolbeDex extends Activity {

	/**
	 * Must match the "SolbeDexPrefs" literal that IBeaconService and IBeaconUUIDFetchAsyncTask
	 * use, or the settings split across two files.
	 */
	private static final String PREF = "SolbeDexPrefs";
	/**
	 * These strings are the stored key names, so renaming one leaves values already saved under
	 * the old name unread.
	 */
	public static final String SETTING_TAGS = "tags";
	public static final String SETTINGS_API_KEY = "api_key";
	public static final String SETTINGS_INTERVAL = "interval";
	public static final String SETTINGS_CURRENT_INTERVAL = "currentInterval";
	public static final String SETTINGS_MOTION = "motion";
	public static final String SETTINGS_MODE = "mode";
	public static final String SETTINGS_INDOOR = "indoor";
	public static final String SETTINGS_OUTDOOR = "outdoor";
	public static final String SETTINGS_SILENCE_START = "silence_start";
	public static final String SETTINGS_SILENCE_STOP = "silence_stop";
	/**
	 * Also written as a literal in IBeaconUUIDFetchAsyncTask and IBeaconService, so all three must
	 * change together.
	 */
	public static final String SETTING_UUIDS = "uuids";
	public static final String SETTINGS_REBOOT = "reboot";

	/**
	 * Stays null until init runs and then holds whichever context was passed last, for as long as
	 * the class stays loaded.
	 */
	private static Context mCtx;

	/**
	 * With true, SolbedexNotifyServiceReceiver starts the SDK again once the phone has booted.
	 */
	public static void setReboot(boolean reboot) {
		SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		// Stored as the string "true" or "false", not as a boolean, so getBoolean on this key
		// would throw ClassCastException.
		prefEditor.putString(SETTINGS_REBOOT, String.valueOf(reboot));
		prefEditor.apply();
	}

	public static void setTags(String tags){
		// apply() updates the in-memory copy at once and writes to disk in the background, so a
		// later read in this process already sees the new value.
		SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putString(SETTING_TAGS, tags);
		prefEditor.apply();
	}

	public static void init(Context ctx) {
		// A later call replaces the stored context, so every method after it uses the new one.
		mCtx = ctx;
       	}

	public static void start() {
		// The SDK is started by launching SolbedexStartService, not by calling its code directly.
		mCtx.startService(new Intent(mCtx, SolbedexStartService.class));
	}

	public static void stop() {
		// Stopping also goes through startService, which runs SolbedexStopService rather than
		// stopping the start service.
		mCtx.startService(new Intent(mCtx, SolbedexStopService.class));
	}

	public static void setApiKey(String key) {
		SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putString(SETTINGS_API_KEY, key);
		prefEditor.apply();
	}
	
	public static void setSilenceTimeStart(String start) {
		SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putString(SETTINGS_SILENCE_START, start);
		prefEditor.apply();
	}
	
	public static void setSilenceTimeStop(String stop) {
		SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putString(SETTINGS_SILENCE_STOP, stop);
		prefEditor.apply();
	}
	
	public static void setMotionFilter(String motionFilter){
			SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
			prefEditor.putString(SETTINGS_MOTION, motionFilter);
			prefEditor.apply();
	}

	public static void setDevMode(String devMode){
		SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		prefEditor.putString(SETTINGS_MODE, devMode);
		prefEditor.apply();
	}
	
	
	/**
	 * IBeaconService overwrites this same key with "15" or "60" as it adapts scanning, so a value
	 * set here lasts only until that happens.
	 */
	public static void setUpdateInterval(String interval){
			SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
			prefEditor.putString(SETTINGS_INTERVAL, interval);
			prefEditor.apply();
	}

	public static void setIndoorLocationService(String indoor){
			SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
			prefEditor.putString(SETTINGS_INDOOR, indoor);
			prefEditor.apply();
	}

	public static void setOutdoorLocationService(String outdoor){
			SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
			prefEditor.putString(SETTINGS_OUTDOOR, outdoor);
			prefEditor.apply();
	}
	
	/*
		Store the UUIDs in lower case in SharedPreferences,
		replacing any previous value. Multiple UUIDs are given as a comma delimited String
	*/
	public static void setUUID(String uuid) {
		SharedPreferences mySharedPreferences = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = mySharedPreferences.edit();
		// IBeaconService compares exact strings after splitting on commas, so spaces are not
		// trimmed: "a, b" gives the entries "a" and " b". A null argument throws at toLowerCase
		// before anything is written.
		prefEditor.putString(SETTING_UUIDS, uuid.toLowerCase(Locale.getDefault()));
		prefEditor.apply();
	}
}
