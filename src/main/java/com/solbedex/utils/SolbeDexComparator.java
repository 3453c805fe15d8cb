package com.solbedex.utils;

import com.solbedex.ibeacon.IBeacon;

import java.util.Comparator;

/**
 * Orders iBeacons by signal, the strongest (highest RSSI) first.
 */
public class SolbeDexComparator implements Comparator<IBeacon> {

	@Override
	public int compare(IBeacon lhs, IBeacon rhs) {
		return Integer.compare(rhs.getRssi(), lhs.getRssi());
	}
}
