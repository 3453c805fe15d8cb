package com.solbedex.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.solbedex.async.SolbedexAsyncTask;
import com.solbedex.async.IBeaconAsyncTask;
import com.solbedex.ibeacon.IBeacon;
import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.logic.SolbedexLocation;
import com.solbedex.utils.ReadProperties;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import java.text.ParseException;
import java.util.Date;

 /**
 * this is how SolbeDex works on Android
 * - the SDK detects the user's motion activity and/or nearby iBeacons
 * - then we capture the lat & lng
 * - then send the data to the server
 * 
 * This version of the SDK checks also for battery status & configuration parameters.
 * 
 * If the device battery level is low (less than 5%) or the device is charging, the SDK will stop the LocationService unless you are in dev_mode
 * 
 */

public class SolbedexNotifyService extends Service
implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	
	Handler mMainThreadHandler = null;
	Context mCtx = null;

	protected final static boolean DEBUG = false;
	private final String TAG = "SolbedexNotifyService";
	
	static final String ACTION = "NotifyServiceAction";  
	static final String STOP_SERVICE = ""; 
	
	static final int RQS_STOP_SERVICE = 1;
	
	// store settings here.
	private static final String PREF = "SolbeDexPrefs";

	// stored setting ids.
	private final String SETTING_REG_ID = "regID";
	private final String SETTING_TAGS = "tags";
	private final String SETTING_LNG = "longitude";
	private final String SETTING_LAT = "latitude";

	// timer values.
	private static final int THREE_MINUTES_MILLIS = 180000;
	private static final int THIRTY_SECONDS = 30; // seconds
	private static final int FIFTEEN_SECONDS = 15; // seconds
	private final int MIN_BATTERY_LEVEL = 5; //percent
	private final int ACTIVITY_DELAY = 10000; //milliseconds
	private final int IBEACON_DETECTION_DELAY = 7000; //milliseconds
	// my current location.
	Location mLocation = null;

	// asyncTask for sending lat & lng to SolbeDex.
	SolbedexAsyncTask mTask = null;
	
	// battery values.
	float mBatteryPct;
	
	// Activity recognition detection interval
	public static final int MILLISECONDS_PER_SECOND = 1000;
    public static final int DETECTION_INTERVAL_SECONDS = 60;
	public static final int DETECTION_INTERVAL_MILLISECONDS =
      MILLISECONDS_PER_SECOND * DETECTION_INTERVAL_SECONDS;
    /*
     * Store the PendingIntent used to send activity recognition events
     * back to the app
     */
    private PendingIntent mActivityRecognitionPendingIntent = null;
    /*
     * Store the current activity recognition client and a flag that
     * indicates the state of a request
     */
	private GoogleApiClient mActivityRecognitionClient = null;
	private boolean mActivityRecognitionInProgress;
	private boolean isActivityRecognitionRegistered = false;
	private boolean isIBeaconReceiverRegistered = false;
	private Handler ActivityHandler;
	private Handler IBeaconHandler;
	private Runnable IBeaconRunnable;
	private Runnable ActivityRunnable;
	public IBeacon iBeacon;
	public boolean iBeaconRequestSent;
	//DEBUG MODE: only for testing purposes
	boolean mode;
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.mCtx = this;
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		iBeaconRequestSent = false;
		isIBeaconReceiverRegistered = false;
		mActivityRecognitionInProgress = false;
		mode = false;
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    Intent batteryStatus = mCtx.registerReceiver(null, ifilter);
	    // Battery level in percent
	    int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	    int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
	    float batteryPct = level / (float)scale;
	    float mBatteryPct = batteryPct*100;
	    // Are we below the battery minimum level?
	    boolean lowBattery = (mBatteryPct < MIN_BATTERY_LEVEL);
	    // Are we charging / charged?
	    int btState = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
	    boolean isCharging = (btState == BatteryManager.BATTERY_STATUS_CHARGING || btState == BatteryManager.BATTERY_STATUS_FULL);
	    String dev_mode = ReadProperties.readProperties(mCtx, "mode");
	    if(dev_mode.length() <= 0 ) {
	    	dev_mode = "false";
	    }
	    // Are we in indoor and/or outdoor mode?
	    String indoor = ReadProperties.readProperties(mCtx, "indoor");
		if(indoor.length() <= 0 ) {
			indoor = "false";
		}
		String outdoor = ReadProperties.readProperties(mCtx, "outdoor");
	    if(outdoor.length() <= 0 ) {
	    	outdoor = "true";
	    }
	    // If we are in dev mode, ignore battery level and charging rules...!!!
		if(dev_mode.equals("true")) {
			mode = true;
			lowBattery = false;
			isCharging = false;
		}
	    // Check battery first
	    if (lowBattery && !mode) {
	    	Log.w(TAG, "Low Level Battery - Skipping location update...");
	    }	
	    if (isCharging && !mode) {
	    	Log.w(TAG, "Device is charging - Skipping location update and stopping Notification Service");
	    }
	    // Now check indoor/outdoor values in order to start the correct location services
		if (!lowBattery && !isCharging) {
			if(indoor.equals("false") && outdoor.equals("true")) {
				// Just Outdoor
				this.startDetectionActivity();
			}
			if(indoor.equals("true") && outdoor.equals("false")) {
				// Just Indoor
				this.startDetectionImmediately();
			}
			if(indoor.equals("true") && outdoor.equals("true")) {
				int currentInterval = ReadProperties.parseInteger(ReadProperties.readProperties(getApplicationContext(), "interval"), 0);
				Date currentDate = new Date();
				try {
					if ((currentInterval > FIFTEEN_SECONDS) && (getLatestTimestamp().getTime() <= 0 || (currentDate.getTime() - getLatestTimestamp().getTime()) < THREE_MINUTES_MILLIS)) {
						// Standard; so we need to check if we need to run iBeacon Service
						// Basically follow the same protocol for outdoor only here!
						this.startDetectionActivity();
					} else {
						// Expensive but we force an update here...
						this.startDetectionImmediately();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
			}
			if(!(outdoor.equals("true")) && !(indoor.equals("true"))) {
				Log.e(TAG, "Check your configuration. Looks like indoor/outdoor properties are not set properly. Use SolbeDex.setIndoorLocationService() and SolbeDex.setOutdoorLocationService()");
        		this.stopSelf();
			}
		} else 
		{
			this.stopSelf();
		}
		return START_NOT_STICKY;
	}
	

	private void startDetectionActivity() {
		if (!this.mActivityRecognitionInProgress) {
			this.startActivityRecognition();
			ActivityRunnable = new Runnable() {
				
				@Override
				public void run() {
					// Stops the service once the activity detection delay has passed
					stopSelf();
				}
			};
			ActivityHandler = new Handler();
			ActivityHandler.postDelayed(ActivityRunnable, ACTIVITY_DELAY);
		}
	}
	
	private void startDetectionImmediately() {
		String indoor = ReadProperties.readProperties(mCtx, "indoor");
		if(indoor.length() <= 0 ) {
			indoor = "false";
		}
	    String outdoor = ReadProperties.readProperties(mCtx, "outdoor");
	    if(outdoor.length() <= 0 ) {
	    	outdoor = "false";
	    }
	    if (indoor.equals("true") && outdoor.equals("false")) {
	    	try {
				Date currentDate = new Date();
				int currentInterval = ReadProperties.parseInteger(ReadProperties.readProperties(getApplicationContext(), "interval"), 0);
				if (getLatestTimestamp().getTime() <= 0) {
					Log.d(TAG, "Initialisation Counter - Indoor only");
					storeLatestTimestamp();
				}
            	if ((currentInterval <= FIFTEEN_SECONDS) || (getLatestTimestamp().getTime() > 0 && (currentDate.getTime() - getLatestTimestamp().getTime()) >= THREE_MINUTES_MILLIS)) {
            		// Run Service!
            		this.startIBeaconService();
                	this.startIBeaconDetection();
                    // Reset timestamp
                    storeLatestTimestamp();
            	}
            } catch (ParseException e) {
                e.printStackTrace();
            }
	    }
	    if (indoor.equals("true") && outdoor.equals("true")) {
	    		// Check API version
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	    			if (!checkBlueToothLEAvailability()) {
	    				// iBeacon service not available - Standard Outdoor mode (Activity Recognition) and GPS/Network only triggered if needed...
	    				try {
	    					SolbedexLocation myLocation = new SolbedexLocation();
							myLocation.init(mCtx, locationResult);
	    				} catch (InterruptedException e) {
							e.printStackTrace();
						}
	    			} else {
	    				// Checking the timer for iBeacon (coming from both Device Counter & the iBeacon service callback detection)
	    				try {
							Date currentDate = new Date();
							int currentInterval = ReadProperties.parseInteger(ReadProperties.readProperties(getApplicationContext(), "interval"), 0);
							if (getLatestTimestamp().getTime() <= 0) {
								Log.d(TAG, "Initialisation Counter - Hybrid");
								storeLatestTimestamp();
							}
		                	if ((currentInterval > FIFTEEN_SECONDS) && (getLatestTimestamp().getTime() <= 0 || (currentDate.getTime() - getLatestTimestamp().getTime()) < THREE_MINUTES_MILLIS)) {
								// Standard; so we need to check if we need to run iBeacon Service or anything else
		                		if (currentInterval > FIFTEEN_SECONDS) {
									SolbedexLocation myLocation = new SolbedexLocation();
									myLocation.init(mCtx, locationResult);
		                		}
							} else {
								// Expensive but we force an update here...
								// Run Service!
								this.startIBeaconService();
			                    this.startIBeaconAndOutdoorDetection();
			                    // Reset counter
			                    storeLatestTimestamp();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ParseException e) {
		                    e.printStackTrace();
		                }
	    			}
	    		} else {
	    			// iBeacon service not available - Standard Outdoor mode (Activity Recognition) and GPS/Network only triggered if needed...
	    			try {
    					SolbedexLocation myLocation = new SolbedexLocation();
						myLocation.init(mCtx, locationResult);
    				} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    		}
	    }
	} 
	
	private void startIBeaconDetection() {
		if (!isIBeaconReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbedex.ibeacon.detected");
			registerReceiver(iBeaconReceiver,filter);
			isIBeaconReceiverRegistered = true;
		}
		IBeaconRunnable = new Runnable() {
			
			@Override
			public void run() {
				// The runnable will be executed only in case iBeaconReceiver didn't cancel it
				// so stopping the service meanwhile...
				stopSelf();
			}
		};
		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable,IBEACON_DETECTION_DELAY);
	}
	
	private void startIBeaconAndOutdoorDetection() {
		if (!isIBeaconReceiverRegistered) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.solbedex.ibeacon.detected");
			registerReceiver(iBeaconReceiver,filter);
			isIBeaconReceiverRegistered = true;
			Log.d(TAG, "iBeaconReceiver Started!");
		}
		IBeaconRunnable = new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "startIBeaconDetection - TimeOut!");
				if (isIBeaconReceiverRegistered) {
					Log.d(TAG, "Runnable - Unregistering iBeacon Receiver");
		        	unregisterReceiver(iBeaconReceiver);
		        	isIBeaconReceiverRegistered = false;
				}
				if (ActivityHandler != null) {
					Log.d(TAG, "Stopping startActivityRecognition()...");
					ActivityHandler.removeCallbacks(ActivityRunnable);
				}
				// Unregister Activity Receiver
				if (isActivityRecognitionRegistered) {
					Log.d(TAG, "onDestroy - Unregistering onActivity Receiver");
					unregisterReceiver(onSolbedexActivityReceiver);
					isActivityRecognitionRegistered = false;
				}
				// Do Location
				try {
					SolbedexLocation myLocation = new SolbedexLocation();
					myLocation.init(mCtx, locationResult);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		IBeaconHandler = new Handler();
		IBeaconHandler.postDelayed(IBeaconRunnable,IBEACON_DETECTION_DELAY);
	}
	
	private void startActivityRecognition() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mCtx);
        if (resultCode == ConnectionResult.SUCCESS) {
        	// Connect to the location services client
        	mActivityRecognitionClient = new GoogleApiClient.Builder(mCtx)
						    				.addApi(ActivityRecognition.API)
						    				.addConnectionCallbacks(this)
						    				.addOnConnectionFailedListener(this)
						    				.build();
        	if (!mActivityRecognitionInProgress) {
	        	mActivityRecognitionInProgress = true;
	        	isActivityRecognitionRegistered = true;
	            IntentFilter iff = new IntentFilter();
	            iff.addAction("com.solbedex.activity.detected");
	            registerReceiver(onSolbedexActivityReceiver, iff);
	            // Start running
	            Intent i = new Intent(mCtx, SolbedexActivityService.class);
	            mActivityRecognitionPendingIntent = PendingIntent.getService(mCtx, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	            mActivityRecognitionClient.connect();
        	} else {
        		Log.d(TAG, "A request is already underway - Disconnecting...");
        		mActivityRecognitionInProgress = false;
        		mActivityRecognitionClient.disconnect();
        	}
        } else {
        	Log.d(TAG, "Google Play Service is not available...");
        }
	}
	
	@Override 
	public void onDestroy() {
		super.onDestroy();
		
		this.mActivityRecognitionInProgress=false;
		if (ActivityHandler != null) {
			ActivityHandler.removeCallbacks(ActivityRunnable);
		}
		if (IBeaconHandler != null ) {
			IBeaconHandler.removeCallbacks(IBeaconRunnable);
		}
		if (isIBeaconReceiverRegistered) {
			unregisterReceiver(iBeaconReceiver);
			isIBeaconReceiverRegistered = false;
		}
		if (isActivityRecognitionRegistered) {
			unregisterReceiver(onSolbedexActivityReceiver);
			isActivityRecognitionRegistered = false;
		}
		// Stopping ActivityRecognition
		if (mActivityRecognitionClient != null) {
			mActivityRecognitionClient.disconnect();
			mActivityRecognitionClient = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// we are not going to bind.
		return null;
	}

	// read the last timestamp. Needed for device counter
	private Date getLatestTimestamp() throws ParseException {
        SharedPreferences sp = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return new Date(sp.getLong("LastCounterTimestamp", 0));
    }
	
	// store the current time as last timestamp
	private void storeLatestTimestamp() throws ParseException {
        SharedPreferences sp = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = sp.edit();
        prefEditor.putLong("LastCounterTimestamp", new Date().getTime());
        prefEditor.apply();        
    }
	
	public void startIBeaconService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
	    {
			if (checkBlueToothLEAvailability()) {
				Intent iBeaconService = new Intent(mCtx, IBeaconService.class);
				mCtx.startService(iBeaconService);
			}
	    }
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mActivityRecognitionInProgress = false;
        /*
         * Errors that have a resolution are ignored here;
         * the others are logged.
         */
		if (connectionResult.hasResolution()) {
            return;
        } else {
        	int errorCode = connectionResult.getErrorCode();
            Log.e(TAG, "Connection Error: " + errorCode);
        }
	}

	@Override
	public void onConnected(Bundle bundle) {
		/*
         * Request activity recognition updates using the
         * preset detection interval and PendingIntent.
         */
		ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mActivityRecognitionClient, DETECTION_INTERVAL_MILLISECONDS, mActivityRecognitionPendingIntent);
        mActivityRecognitionInProgress=false;
        mActivityRecognitionClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "Connection suspended");
		mActivityRecognitionClient.connect();
	}
	
	// iBeacon broadcast receiver
	private BroadcastReceiver iBeaconReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if (action.equals("com.solbedex.ibeacon.detected")) {
        		if (ActivityHandler != null) {
        			ActivityHandler.removeCallbacks(ActivityRunnable);
        		}
        		if (IBeaconHandler != null ) {
        			IBeaconHandler.removeCallbacks(IBeaconRunnable);
        		}
        		// Getting iBeacon object...
        		iBeacon = intent.getParcelableExtra("iBeacon");
        		if (iBeacon != null) {
	        		SharedPreferences settingsActivity = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
	        		// send the iBeacon details to SolbeDex with:
	        		// - iBeacon UUID, major, minor, RSSI, TX power, accuracy
	        		// - Device RegID
	        		// - Device AndroidID
	        		// - API Key
	        		// - User TAGs
	        		String tags = getUserTags();
	        		String business_key = ReadProperties.readProperties(SolbedexNotifyService.this.mCtx, "api_key");
	        		String regID = settingsActivity.getString(SETTING_REG_ID, null);
	        		String androidID = Settings.Secure.getString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID); 
	        		if (!iBeaconRequestSent) {
	        			Log.i(TAG, "Sending iBeacon info to the SolbeDex server...");
	        			new IBeaconAsyncTask(mCtx).execute(iBeacon.getProximityUuid(), iBeacon.getMajor(), iBeacon.getMinor(), iBeacon.getRssi(), iBeacon.getTxPower(), iBeacon.getAccuracy(), regID, androidID, business_key, tags);
	        			iBeaconRequestSent = true;
	        		}
        		}
        	}
        }
	};
	
	// Activity recognition broadcast receiver
	private BroadcastReceiver onSolbedexActivityReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
        	if (mActivityRecognitionClient != null) {
    			mActivityRecognitionClient.disconnect();
    			mActivityRecognitionClient = null;
    		}
        	if (!mActivityRecognitionInProgress) {
        		String activityName = intent.getStringExtra("activityName");
        		// ok now I have to check if this activity name matches the one requested by user in the config...
        		String motion_filter = ReadProperties.readProperties(mCtx, "motion");
        		if (motion_filter.length() < 5) {
        			// This should not happen but just in case...
        			Log.e(TAG, "Error in motion filter configuration - Setting up to 'walking' for now...");
        			motion_filter = "on_foot";
        		}
        		// Map the configured motion names to the activity names
        		motion_filter = motion_filter.replace("walking", "on_foot");
        		motion_filter = motion_filter.replace("still", "still");
        		motion_filter = motion_filter.replace("driving", "in_vehicle");
        		motion_filter = motion_filter.replace("tilting", "tilting");
        		motion_filter = motion_filter.replace("cycling", "on_bicycle");
        		if (activityName.matches(motion_filter)) {
		    	    String indoor = ReadProperties.readProperties(mCtx, "indoor");
		    		if(indoor.length() <= 0 ) {
		    			indoor = "false";
		    		}
		    	    String outdoor = ReadProperties.readProperties(mCtx, "outdoor");
		    	    if(outdoor.length() <= 0 ) {
		    	    	outdoor = "false";
		    	    }
		    	    if (indoor.equals("true") && outdoor.equals("false")) {
		    	    	try {
		        			Date currentDate = new Date();
		        			int currentInterval = ReadProperties.parseInteger(ReadProperties.readProperties(getApplicationContext(), "interval"), 0);
		        			if (getLatestTimestamp().getTime() <= 0) {
		        				Log.d(TAG, "Initialisation Counter - Indoor only");
		        				storeLatestTimestamp();
		        			}
		                	if ((currentInterval <= FIFTEEN_SECONDS) || (getLatestTimestamp().getTime() > 0 && (currentDate.getTime() - getLatestTimestamp().getTime()) >= THREE_MINUTES_MILLIS)) {
		                		// Run Service!
		                		SolbedexNotifyService.this.startIBeaconService();
		                    	SolbedexNotifyService.this.startIBeaconDetection();
		                        // Reset timestamp
		                        storeLatestTimestamp();
		                	}
		                } catch (ParseException e) {
		                    e.printStackTrace();
		                }
		    	    }
		    	    if (indoor.equals("false") && outdoor.equals("true")) {
		    	    	try {
		    				SolbedexLocation myLocation = new SolbedexLocation();
		    				myLocation.init(mCtx, locationResult);
		    			} catch (InterruptedException e) {
		    				e.printStackTrace();
		    			}
		    	    }
		    	    if (indoor.equals("true") && outdoor.equals("true")) {
		    	    		// Check API version
		    	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
		    	    			if (!checkBlueToothLEAvailability()) {
		    	    				// iBeacon service not available - Standard Outdoor mode (Activity Recognition) and GPS/Network only triggered if needed...
		    	    				try {
		    	    					SolbedexLocation myLocation = new SolbedexLocation();
		    							myLocation.init(mCtx, locationResult);
		    	    				} catch (InterruptedException e) {
		    							e.printStackTrace();
		    						}
		    	    			} else {
		    	    				// Checking the timer for iBeacon (coming from both Device Counter & the iBeacon service callback detection)
		    	    				try {
		    							Date currentDate = new Date();
		    							int currentInterval = ReadProperties.parseInteger(ReadProperties.readProperties(getApplicationContext(), "interval"), 0);
		    							if (getLatestTimestamp().getTime() <= 0) {
		    								Log.d(TAG, "Initialisation Counter - Hybrid");
		    								storeLatestTimestamp();
		    							}
			    	                	if ((currentInterval > FIFTEEN_SECONDS) && (getLatestTimestamp().getTime() <= 0 || (currentDate.getTime() - getLatestTimestamp().getTime()) < THREE_MINUTES_MILLIS)) {
			    	                		if (currentInterval > FIFTEEN_SECONDS) {
					    	                	SolbedexLocation myLocation = new SolbedexLocation();
				    	    					myLocation.init(mCtx, locationResult);
			    	                		}
			    								// Standard; so we need to check if we need to run iBeacon Service or anything else
			    							} else {
			    								// Expensive but we force an update here...
			    								// Run Service!
			    								SolbedexNotifyService.this.startIBeaconService();
			    								SolbedexNotifyService.this.startIBeaconAndOutdoorDetection();
			    			                    // Reset counter
			    			                    storeLatestTimestamp();
			    							}
			    						} catch (InterruptedException e) {
			    							e.printStackTrace();
			    						} catch (ParseException e) {
			    		                    e.printStackTrace();
			    		                }
		    	    			}
		    	    		} else {
		    	    			// iBeacon service not available - Standard Outdoor mode (Activity Recognition) and GPS/Network only triggered if needed...
		    	    			try {
		        					SolbedexLocation myLocation = new SolbedexLocation();
		    						myLocation.init(mCtx, locationResult);
		        				} catch (InterruptedException e) {
		    						e.printStackTrace();
		    					}
		    	    		}
		    	    }
        		} else {
        			// wrong filter, so stopping immediately the service...
        			stopSelf();
        		}
        	}
        }
	};
    
	SolbedexLocation.LocationResult locationResult = new SolbedexLocation.LocationResult(){
		@Override
		public void gotLocation(Location location, float accuracy, float speed, boolean useGPS){
			if (location != null) {
				// let's store the location
				Log.i(TAG, "Sending location update to SolbeDex server...");
				String regID = null;
				String myLatitude = Double.toString(location.getLatitude());
				String myLongitude = Double.toString(location.getLongitude());
				SharedPreferences settingsActivity = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
				final SharedPreferences.Editor prefEditor = settingsActivity.edit();
				prefEditor.putString(SETTING_LNG, myLongitude);
				prefEditor.putString(SETTING_LAT, myLatitude);
				prefEditor.commit();
				String androidID = Settings.Secure.getString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID); 
				if (settingsActivity.contains(SETTING_REG_ID)) {
					regID = settingsActivity.getString(SETTING_REG_ID, null);
				}
				// send the location to SolbeDex
				String tags = getUserTags();
				String business_key = ReadProperties.readProperties(SolbedexNotifyService.this.mCtx, "api_key");
				new SolbedexAsyncTask(mCtx).execute(myLatitude, myLongitude, tags, regID, accuracy, business_key); 
			} else {
				Log.e(TAG, "Returned location is NULL");
			}
			
		}
	};
    
	private String getUserTags() {
		SharedPreferences settingsActivity = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
		if (settingsActivity.contains(SETTING_TAGS)) {
			return settingsActivity.getString(SETTING_TAGS, "");
		} 
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public boolean checkBlueToothLEAvailability() {
	
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		    Log.w("SolbedexNotifyService", "Bluetooth LE not supported by this device");
		} else {
			 BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		    if (bluetoothManager.getAdapter().isEnabled()) {
		    	return true;
		    }
		}
		Log.w("SolbedexNotifyService", "Bluetooth LE is not enabled on this device");
	    return false;
	}
	
}
