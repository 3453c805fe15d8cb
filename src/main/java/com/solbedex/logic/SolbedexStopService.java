/*
 * Shuts down the location engine when started: it cancels the repeating alarm that
 * SolbedexStartService scheduled for SolbedexNotifyServiceReceiver, then stops
 * SolbedexNotifyService and SolbedexStartService. On JELLY_BEAN_MR2 or later with Bluetooth LE
 * enabled it also stops IBeaconService, and it finally stops itself.
 */
package com.solbedex.logic;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.solbedex.ibeacon.service.IBeaconService;
import com.solbedex.service.SolbedexNotifyService;
import com.solbedex.service.SolbedexNotifyServiceReceiver;

/**
 * Stops the SolbedexNotifyService.
 *
 */
public class SolbedexStopService extends Service 
{
	private static final String TAG = "SolbedexStopService";
	

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{

        {
            AlarmManager Alarmservice = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(getApplicationContext(), SolbedexNotifyServiceReceiver.class);

            // Same receiver and request code 0 as SolbedexStartService, so this cancels its
            // repeating alarm.
            PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, i,PendingIntent.FLAG_UPDATE_CURRENT);
            Alarmservice.cancel(pending);
            Log.i(TAG, "Stopping SolbeDex service...");
            stopService(new Intent(this, SolbedexNotifyService.class));
            stopService(new Intent(this, SolbedexStartService.class));
			// The IBeaconService stop is sent only on JELLY_BEAN_MR2 or later, where the Bluetooth
			// LE classes used by checkBlueToothLEAvailability exist, and only when that check
			// returns true.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				// Check if Bluetooth is available
				if (checkBlueToothLEAvailability()) {
					Log.i(TAG, "Stopping SolbeDex IBeacon service...");
					stopService(new Intent(this, IBeaconService.class));
				}
			}

            // Ends this one-shot service after its stop requests are sent; START_NOT_STICKY keeps
            // the system from recreating it if it is killed.
            stopSelf();


		}
		
		return START_NOT_STICKY;
	}

	/**
	 * Check if we have Bluetooth available
	 * @return TRUE: BT is available, FALSE: not available
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean checkBlueToothLEAvailability()
	{
		// Returns true only when the device reports the Bluetooth LE feature and its adapter is
		// enabled; every other case falls through to false.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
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
	
}
