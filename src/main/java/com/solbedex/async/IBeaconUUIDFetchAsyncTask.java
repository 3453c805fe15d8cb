package com.solbedex.async;

import android.content.Context;
import android.os.AsyncTask;

import com.solbedex.rest.SolbedexRESTService;

import java.io.UnsupportedEncodingException;

public class IBeaconUUIDFetchAsyncTask extends AsyncTask<Object,Void, Void>{
	
	Context mCtx;

	public IBeaconUUIDFetchAsyncTask(Context ctx){
		mCtx = ctx;
	}
	
	@Override
	protected Void doInBackground(Object... params) {
		
		try {
			new SolbedexRESTService().getIBeaconRegions();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected void onPostExecute() {}
}
