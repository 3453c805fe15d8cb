package com.solbedex.logic;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.service.SolbedexNotifyServiceReceiver;
import com.solbedex.utils.ReadProperties;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * The service which starts the location retrieval. 
 * Implements the solbedex engine logic and schedules the repeating alarm which triggers the location retrieval and the server call.
 */
public class SolbedexStartService extends Service  {
	private static final String TAG = "SolbedexStartService";

	/**
	 * Static and in seconds. onStartCommand and the interval broadcast set it.
	 */
	private static int updateIntervalSeconds;
	public AlarmManager Alarmservice = null;
	/**
	 * Static; setAlarm reschedules with this same PendingIntent.
	 */
	public static PendingIntent pending = null;
	private static final  String PREF = "SolbeDexPrefs";
	private static final String SDK_VERSION = "2.6";
	private static final boolean DEBUG = false;
	private static String mIndoor;
	private static String mOutdoor;
	private Context mCtx;
	private static boolean error = false;

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
    public void onCreate()
    {		
		super.onCreate();
		mCtx = this;
		
	}

	/** The IntervalUpdateBroadcast sets (from outside) a new update interval in seconds.
	 * The AlarmManager is then reset and restarted with the new time interval.
	  */
	private BroadcastReceiver intervalUpdateReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        // Needs both the action and the extra. A missing int falls back to the current
	        // interval.
	        if("IntervalUpdateBroadcast".equals(action) && intent.hasExtra("intervalUpdate")){
	        	int interval = intent.getIntExtra("intervalUpdate", updateIntervalSeconds);
	        	// Zero or negative would give a repeat interval of 0 ms or less, so it is ignored.
	        	if (interval <= 0) {
	        		Log.w(TAG, "Ignoring non-positive update interval: " + interval);
	        		return;
	        	}
	        	updateIntervalSeconds = interval;
	        	// Uses Alarmservice and pending. The receiver is registered only after
	        	// onStartCommand has set both.
	        	setAlarm(getApplicationContext(), updateIntervalSeconds);
	        }
	    }
	};
	
	
	@Override
	public void onDestroy() {
	    Log.d(TAG, "onDestroy() called!");
		if(intervalUpdateReceiver != null) {
			try {
				// Throws IllegalArgumentException when onStartCommand skipped registration after a
				// failed check.
				unregisterReceiver(intervalUpdateReceiver);
			} catch (IllegalArgumentException e) {
				// The receiver was never registered
			}
		}
	}

	/**
	 * Verify whether we are  running on supported version of Google Play Services
	 * @return true supported, false if not supported
	 */
	private boolean checkPlayServices() {
	    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if(status != ConnectionResult.SUCCESS) {
	        GooglePlayServicesUtil.isUserRecoverableError(status);
	        return false;
	    } else {
	        return true;
	    }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		error = false;

	    ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
        if (!cd.isConnectingToInternet())
        {
            // Internet Connection is not present
            Log.e(TAG, "No working Internet connection... Not proceeding...");
            error = true;
        }
		// Ensure you are working with the right Google Play Services version
		if (!checkPlayServices())
		{
            error = true;
			Log.e(TAG, "Google Play Services are not enabled... Please check your configuration.");
		}


        if (!error) {
            mIndoor = ReadProperties.readProperties(mCtx, "indoor");
            // An empty property counts as "false".
            if (mIndoor.length() <= 0) {
                mIndoor = "false";
                Log.w(TAG, "You missed to call setIndoorLocation()... Default is 'false'");
            }
            mOutdoor = ReadProperties.readProperties(mCtx, "outdoor");
            if (mOutdoor.length() <= 0) {
				mOutdoor = "false";
				Log.w(TAG, "You missed to call setOutdoorLocation()... Default is 'false'");
			}
			// Bluetooth LE needs API 18, so below that only a warning is logged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (mIndoor.equals("true"))
					Log.w(TAG, "Your phone is not compatible with Bluetooth LTE");
            } else {
                // Check if Bluetooth is available
                if (!checkBlueToothLEAvailability()) {
					Log.w(TAG, "Bluetooth not activated!");
				}
            }           

            Log.i(TAG, "Starting SolbeDex service ...");
            final Context context = this;

			// Read the update interval from the properties
            final int default_interval = 30;
            // 30 is the fallback handed to parseInteger.
            int interval = ReadProperties.parseInteger(ReadProperties.readProperties(getApplicationContext(),"interval"),default_interval);
			// Indoor-only forces 15 s whatever the property says. Otherwise anything under 60
			// becomes 30: 45 gives 30, 90 gives 90.
			if (mIndoor.equals("true") && mOutdoor.equals("false")) {
                updateIntervalSeconds = 15; // forced update interval for indoor positioning only
            }
            else 
            {
            	if (interval < 60) updateIntervalSeconds = 30; 
            	else updateIntervalSeconds = interval;
            }
			SharedPreferences sp = getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = sp.edit();
			// Stores the effective interval, not the raw property.
			prefEditor.putString("interval",String.valueOf(updateIntervalSeconds));
			prefEditor.apply();
			
		try {
			storeLatestTimestamp();
		} catch (ParseException e) {
			e.printStackTrace();
		} 

            String dev_mode = ReadProperties.readProperties(context, "mode");
            if (dev_mode.length() <= 0) dev_mode = "false";
            if (dev_mode.equals("true")) Log.i(TAG, "Dev Mode is ON");
            else Log.i(TAG, "Dev Mode is OFF");

            Log.i(TAG, "Android SDK Version: "+SDK_VERSION);

			Alarmservice = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, SolbedexNotifyServiceReceiver.class);
			// Request code 0 and an intent for the same receiver. cancelAlarmIfExists and
			// SolbedexStopService build the identical PendingIntent so their cancel matches this
			// alarm.
			pending = PendingIntent.getBroadcast(context, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar cal = Calendar.getInstance(); 
			// First trigger about 1 s from now. RTC_WAKEUP wakes the device; 30 s repeats every
			// 30000 ms, inexactly.
			cal.add(Calendar.SECOND, 1);
			Alarmservice.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
					cal.getTimeInMillis(), updateIntervalSeconds*1000, pending);

			IntentFilter filter = new IntentFilter();
			filter.addAction("IntervalUpdateBroadcast");
			// Registered last, so setAlarm always finds Alarmservice and pending set.
			registerReceiver(intervalUpdateReceiver, filter);
		} 
		
		// Sticky even when a check failed. The system may restart the service with a null intent,
		// which this method never reads.
		return START_STICKY;
	}

    /**
     * Check if we have Bluetooth available
     * @return TRUE: BT is available, FALSE: not available
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean checkBlueToothLEAvailability()
	{
		// False when the device lacks BLE or the adapter is off.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.e(TAG, "Bluetooth LE not supported by this device");
		}
		else {
			BluetoothManager bluetoothManager =
					(BluetoothManager) getSystemService(
							Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if ( bluetoothAdapter.isEnabled() )
			{
				return true;
			}
		}
		return false;
	}
    
	/**
     * Restart the waiting service
	 * @param ctx The current context
     * @param interval time interval between location updates (in seconds)
     */
    public void setAlarm(Context ctx, int interval){
    	// Cancels the current alarm before scheduling the new interval.
    	cancelAlarmIfExists(ctx);
        Calendar cal = Calendar.getInstance(); 
		// After an interval change the first trigger is about 5 s away.
		cal.add(Calendar.SECOND, 5);
	    Alarmservice.setInexactRepeating(AlarmManager.RTC_WAKEUP, 
				 cal.getTimeInMillis(), interval*1000L, pending);
    }
    
    /**
     * Cancel the waiting service
     * @param context The application context
     */
    public void cancelAlarmIfExists(Context context){
    	try {
	    	AlarmManager am =(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent i = new Intent(context, SolbedexNotifyServiceReceiver.class);
	        // Must match the start intent (same receiver, request code 0), or cancel hits nothing.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	        am.cancel(pendingIntent);
    	} catch (Exception e) {
    		Log.e(TAG, "Error cancelling previous Alarm Manager");
    	}
    }
    
    private void storeLatestTimestamp() throws ParseException
    {
    	SharedPreferences sp = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = sp.edit();
		// Milliseconds since the epoch, rewritten on every start.
		prefEditor.putLong("LatestTimestamp",(new Date()).getTime());
		prefEditor.apply();
    }

}
