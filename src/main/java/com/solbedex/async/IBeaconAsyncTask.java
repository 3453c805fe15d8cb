package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;

/**
 * Sends one iBeacon report in the background. Parameters: uuid, major, minor, rssi, txPower,
 * accuracy (Double), regID, androidID, app_key and tags.
 */
public class IBeaconAsyncTask extends AsyncTask<Object, Void, Void> {

	Context mCtx;

	public IBeaconAsyncTask(Context ctx) {
		mCtx = ctx;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			new SolbedexRESTService().sendIBeaconLocation((String) params[0], (Integer) params[1], (Integer) params[2],
					(Integer) params[3], (Integer) params[4], (Double) params[5], (String) params[6],
					(String) params[7], (String) params[8], (String) params[9]);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
