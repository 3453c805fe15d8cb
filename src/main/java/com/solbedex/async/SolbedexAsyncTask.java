package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;

/**
 * Sends one location report in the background. Parameters: latitude, longitude, tags, regID,
 * accuracy (Float) and app_key.
 */
public class SolbedexAsyncTask extends AsyncTask<Object, Void, Void> {

	Context mCtx;

	public SolbedexAsyncTask(Context ctx) {
		mCtx = ctx;
	}

	@Override
	protected Void doInBackground(Object... params) {
		try {
			new SolbedexRESTService().sendLocation((String) params[0], (String) params[1], (String) params[2],
					(String) params[3], (Float) params[4], (String) params[5]);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
}
