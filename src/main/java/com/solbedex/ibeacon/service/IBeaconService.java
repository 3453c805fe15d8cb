/*
 * Scans for BLE iBeacons in one five-second window for each start command and acts on the beacon
 * seen most often. Each advertisement goes through ScanProcessor, which parses it and appends it
 * to trackedBeacons. When the delayed runnable fires, it stops the scan, keeps the beacons with
 * the most frequent minor and averages their RSSI into the first one. If that beacon's UUID is in
 * the stored list, it broadcasts the beacon and sets a 15-second interval; otherwise, once five
 * minutes pass without a monitored beacon, it sets 60 seconds. The runnable never reposts itself,
 * so another window needs another start command.
 */
package com.solbedex.ibeacon.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.ibeacon.IBeacon;
import com.solbedex.utils.SolbeDexComparator;
import com.solbedex.utils.ReadProperties;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * The BluetoothManager and LeScanCallback APIs need level 18; the annotation only tells lint this
 * and adds no runtime check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class IBeaconService extends Service {
	public static final String TAG = "IBeaconService";

	/**
	 * Bound to the main thread that creates the service, so the runnable and
	 * ScanProcessor.onPostExecute both touch trackedBeacons on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable scanCycleRunnable = null;
	protected static final boolean DEBUG = false;

	private BluetoothAdapter bluetoothAdapter;

	/**
	 * Length of one scan window before results are evaluated.
	 */
	private static final long BACKGROUND_SCAN_PERIOD = 5000; // in milliseconds
	private static final long TEN_MINUTES_MILLIS = 600000; //in milliseconds
	/**
	 * Time without a monitored beacon before the interval falls back to 60 seconds.
	 */
	private static final long FIVE_MINUTES_MILLIS = 300000; //in milliseconds
	
	private static final int FIVE_MINUTES_SECONDS = 300; //convert five minutes into seconds
	private static final int THREE_MINUTES_SECONDS = 180; // convert three minutes into seconds
	private static final int ONE_MINUTE_SECONDS = 60; //convert one minute into seconds
	private static final int THIRTY_SECONDS = 30; //convert 30 seconds into seconds
	private static final int FIFTEEN_SECONDS = 15; //convert 15 seconds into seconds
	
    /**
     * Track iBeacons seen during this scan cycle.  Use this list to merge data from individual returned scanRecord data.
     */
    private ArrayList<IBeacon> trackedBeacons;
	
	@Override
	public IBinder onBind(Intent intent) {
			return null;
	}

	Context mCtx;
	/**
	 * Must match SolbeDex.PREF.
	 */
	private static final String PREF = "SolbeDexPrefs";
	private final String SETTING_UUIDS = "uuids";

	@Override
	public void onCreate() {
		mCtx = this;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays null on a device without Bluetooth, and scanLeDevice then logs and returns.
        bluetoothAdapter = bluetoothManager.getAdapter();
        scanLeDevice(true);
        // The system recreates the service after killing it and calls this again with a null
        // intent, which starts a new window because the intent is not used.
        return START_STICKY;
    }
	
    /**
     * Called when Service is destroyed
     */
    @Override
    public void onDestroy() {
            Log.i(TAG, "onDestroy called. Stopping scanning...");
            scanLeDevice(false);
            // Removes a pending runnable so that it does not evaluate results after the service is
            // gone.
            handler.removeCallbacks(scanCycleRunnable);
            
            if (bluetoothAdapter != null )
            	bluetoothAdapter.stopLeScan(leScanCallback);
    }

    /**
     * Class to manage LeScan data returned from iBeacons
     *
     */
    private class ScanData {
        /**
         * Bundles the three callback arguments, because AsyncTask takes a single params type.
         */
        public BluetoothDevice device;
        public int rssi;
        public byte[] scanRecord;

        public ScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
            this.device = device;
            this.rssi = rssi;
            this.scanRecord = scanRecord;
        }
    }

    /**
     * Process returned iBeacon LeScan data
     *
     */
    private class ScanProcessor extends AsyncTask<ScanData, Void, IBeacon> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected IBeacon doInBackground(ScanData... params) {
            ScanData scanData = params[0];
            // Parsed here; added in onPostExecute, on the main thread that scanCycleRunnable runs on.
            return IBeacon.fromScanData(scanData.scanRecord, scanData.rssi);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(IBeacon iBeacon) {
            if (iBeacon != null) {
            	trackedBeacons.add(iBeacon);
            }
        }
    }

    
    private void scanLeDevice(Boolean enable) {
		if (bluetoothAdapter == null) {
			Log.e(TAG, "No bluetooth adapter...  We cannot start scanning for BLE devices.");
			return;
		}

		if (enable) {
			// A new window replaces one still running.
			handler.removeCallbacks(scanCycleRunnable);
			scanCycleRunnable = new Runnable() {
				@Override
				public void run() {
					// Stopped first so that no new results are queued while the list is evaluated.
					bluetoothAdapter.stopLeScan(leScanCallback);
					Date currentDate = new Date();
					// Used below only to skip rewriting and rebroadcasting an interval that
					// already has the target value.
					int currentInterval = ReadProperties.parseInteger(ReadProperties.readProperties(IBeaconService.this.getApplicationContext(), "interval"), 0);
					if (trackedBeacons.size() > 0) {
						Comparator<IBeacon> comparator = new SolbeDexComparator();
						// Sorted with SolbeDexComparator, so after filtering, get(0) is the first
						// beacon of the winning minor in that order.
						Collections.sort(trackedBeacons,comparator);

						List<Integer> listMinor = new ArrayList<Integer>();
						
						//go through every iBeacon result
						ListIterator<IBeacon> itList = trackedBeacons.listIterator();
						while(itList.hasNext()){
							IBeacon ibeacon = itList.next();
							listMinor.add(ibeacon.getMinor());
						}
						
						Set<Integer> unique = new HashSet<Integer>(listMinor);

						// find the minor seen most often in this scan cycle
						boolean first = true;
						// The first key sets tmp_freq to its count, and each later key with an
						// equal or higher count takes over, so a tie goes to whichever key the
						// HashSet yields last. For minors [3,3,7,7,9], either 3 or 7 wins with a
						// count of 2.
						int tmp_freq = 0;
						int minor_max_occurence = 0;
						for (int key : unique) {
							if(first) {
								tmp_freq = Collections.frequency(listMinor, key);
							}
							if (Collections.frequency(listMinor, key) >= tmp_freq) {
								minor_max_occurence = key;
								tmp_freq = Collections.frequency(listMinor, key);
							}
							first = false;
						}
						itList = trackedBeacons.listIterator();
						// Removes every beacon whose minor lost; at least one beacon remains, so
						// the division below never divides by zero.
						while(itList.hasNext()) {
							IBeacon ibeacon = itList.next();
							if(ibeacon.getMinor() != minor_max_occurence) {
								itList.remove();
							}
						}
						int average = 0;
						for (IBeacon e : trackedBeacons) {
							average += e.getRssi();
						}
						// Integer division truncates toward zero: RSSIs -60 and -61 sum to -121,
						// and -121/2 gives -60.
						average = average/(trackedBeacons.size());
						// Only the first entry gets the average, and it is the only entry used
						// from here on.
						trackedBeacons.get(0).setRssi(average);

						Log.i(TAG, "** Beacon Returned: " + trackedBeacons.get(0).getProximityUuid() + " - Major: " + trackedBeacons.get(0).getMajor() + " - Minor: " + trackedBeacons.get(0).getMinor() + " - Rssi: " + trackedBeacons.get(0).getRssi());

						if (isMonitoredRegion(trackedBeacons.get(0).getProximityUuid())) {
							if (currentInterval != FIFTEEN_SECONDS) {
								updateIntervalSeconds(FIFTEEN_SECONDS);
							}			
							try {
								// Only monitored beacons refresh the timestamp, so the five-minute
								// checks measure time since the last monitored beacon.
								storeLatestTimestamp();
							} catch (ParseException e) {
								Log.e(TAG, "storeLatestTimestamp has thrown an exception");
							}

							Intent intent = new Intent();
							intent.setAction("com.solbedex.ibeacon.detected");
							intent.putExtra("iBeacon", trackedBeacons.get(0));
							IBeaconService.this.sendBroadcast(intent);
						} else {
							try {
								// With no stored timestamp, getLong returns 0, so the difference
								// is the whole time since the epoch and the first cycle falls back
								// to 60 seconds at once.
								if ((currentDate.getTime() - getLatestTimestamp().getTime()) >= FIVE_MINUTES_MILLIS) {
									if (currentInterval != ONE_MINUTE_SECONDS) {
										updateIntervalSeconds(ONE_MINUTE_SECONDS);
									}
								}
							} catch (ParseException e) {
								Log.e(TAG, "storeLatestTimestamp has thrown an exception");
							}
						}

					} else {
						Log.i(TAG, "No iBeacon found...");
						try {
							if ((currentDate.getTime() - getLatestTimestamp().getTime()) >= FIVE_MINUTES_MILLIS){
								if (currentInterval != ONE_MINUTE_SECONDS) {
									updateIntervalSeconds(ONE_MINUTE_SECONDS);
								}
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}

					}
				}
				
				/*
				get timestamp from shared preferences
				*/
				private Date getLatestTimestamp() throws ParseException {
					SharedPreferences sp = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
					return new Date(sp.getLong("LatestTimestamp", 0));
				}

				/*
				write latest timestamp to shared preferences
				*/
				private void storeLatestTimestamp() throws ParseException {
					SharedPreferences sp = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = sp.edit();
					prefEditor.putLong("LatestTimestamp", new Date().getTime());
					prefEditor.apply();
				}
				
				/*
				save the new interval and broadcast it
				*/
				private void updateIntervalSeconds(int interval) {

					Log.d(TAG, "Updating Interval Seconds: " + interval);
					
					SharedPreferences sp = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = sp.edit();
					// Written as a string, the same way SolbeDex.setUpdateInterval stores this key,
					// then announced as an int in the "intervalUpdate" extra.
					prefEditor.putString("interval", String.valueOf(interval));
					prefEditor.apply();
					
					Intent intent = new Intent();
					intent.setAction("IntervalUpdateBroadcast");
					// Receivers must listen for the "IntervalUpdateBroadcast" action and read an
					// int extra.
					intent.putExtra("intervalUpdate", interval);
					IBeaconService.this.sendBroadcast(intent);
				}

				/*
				check the UUID against the comma delimited UUIDs in shared preferences
				*/
				private boolean isMonitoredRegion(String proximityUuid) {		
					SharedPreferences sp = mCtx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
					String uuids = sp.getString(SETTING_UUIDS, "");
					// An empty stored string splits into [""], so no beacon UUID matches. Entries
					// are not trimmed, so a match needs the beacon's UUID in the same spelling and
					// case as stored.
					ArrayList<String> uuidList = new ArrayList<String>(Arrays.asList(uuids.split(",")));
					if(uuidList.contains(proximityUuid)!=true) {
						return false;
					}  else {
						return true;
					}
				}

			};

			// Fires once after five seconds.
			handler.postDelayed(scanCycleRunnable, BACKGROUND_SCAN_PERIOD);
			
			// Created after the post but before scanning starts; the runnable reads the field when
			// it runs, so it sees this new list.
			trackedBeacons = new ArrayList<IBeacon>();

			try {
				// Bluetooth Code
				bluetoothAdapter.startLeScan(leScanCallback);
			} catch (Exception e) {
				// If the scan fails to start, the runnable still fires, finds the list empty and
				// takes the no-beacon branch.
				Log.e("TAG", "Exception starting bluetooth scan.  Perhaps bluetooth is disabled or unavailable?");
			}
		} else {
			bluetoothAdapter.stopLeScan(leScanCallback);
		}
	}

	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Each advertisement spawns its own task; AsyncTask's default executor runs these
			// tasks one at a time.
			new ScanProcessor().execute(new ScanData(device, rssi, scanRecord));
		}
	};
}
