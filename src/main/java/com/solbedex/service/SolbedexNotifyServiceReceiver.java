package com.solbedex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solbedex.logic.SolbedexStartService;
import com.solbedex.utils.ReadProperties;

/**
 * Target of SolbedexStartService's repeating alarm: each tick starts SolbedexNotifyService.
 * After the phone boots it starts SolbedexStartService again when SolbeDex.setReboot(true) was
 * called, since a restart clears the alarm.
 */
public class SolbedexNotifyServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (ReadProperties.readProperties(context, "reboot").equals("true")) {
				context.startService(new Intent(context, SolbedexStartService.class));
			}
		} else {
			context.startService(new Intent(context, SolbedexNotifyService.class));
		}
	}
}
