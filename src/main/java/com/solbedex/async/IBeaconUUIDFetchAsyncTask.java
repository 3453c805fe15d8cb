/*
 * Fetches the list of monitored iBeacon UUIDs from the REST service on a background thread and
 * stores it under "uuids" in SolbeDexPrefs. IBeaconService checks each detected beacon against
 * that list. The execute arguments are ignored.
 */
package com.solbedex.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class IBeaconUUIDFetchAsyncTask extends AsyncTask<Object,Void, Void>{
	
	/**
	 * Kept so that preferences can be opened from the background thread.
	 */
	Context mCtx;

	public IBeaconUUIDFetchAsyncTask(Context ctx){
		mCtx = ctx;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		
		try {
			// The result is a single string, and the literal "error" marks a failed call.
			String uuids = new SolbedexRESTService().getIBeaconRegions();
			// Stored lower-cased, as SolbeDex.setUUID does; a failed call keeps the current ones.
			if (!uuids.equals("error")) {
				SharedPreferences.Editor prefEditor = mCtx.getSharedPreferences("SolbeDexPrefs", Context.MODE_PRIVATE).edit();
				prefEditor.putString("uuids", uuids.toLowerCase(Locale.getDefault()));
				prefEditor.apply();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected void onPostExecute() {}
}
