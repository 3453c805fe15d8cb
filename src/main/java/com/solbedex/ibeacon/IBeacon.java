package com.solbedex.ibeacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One iBeacon advertisement: proximity UUID, major, minor, TX power and the RSSI it was heard at.
 * Parcelable, because IBeaconService hands it to SolbedexNotifyService as an Intent extra.
 */
public class IBeacon implements Parcelable {

	private String proximityUuid;
	private int major;
	private int minor;
	private int txPower;
	private int rssi;

	private IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.txPower = txPower;
		this.rssi = rssi;
	}

	/**
	 * Parses a BLE scan record. Returns null unless one of its advertising structures is Apple
	 * manufacturer data (0x4C 0x00) of iBeacon type 0x02 0x15, followed by the 16-byte proximity
	 * UUID, the major and minor (2 bytes each, big-endian) and the signed 1-byte TX power.
	 */
	public static IBeacon fromScanData(byte[] scanRecord, int rssi) {
		int pos = 0;
		while (scanRecord != null && pos + 1 < scanRecord.length) {
			int length = scanRecord[pos] & 0xff;
			if (length == 0 || pos + length >= scanRecord.length) return null;
			int start = pos + 2;
			if ((scanRecord[pos + 1] & 0xff) == 0xff && length >= 26 && scanRecord[start] == 0x4c
					&& scanRecord[start + 1] == 0x00 && scanRecord[start + 2] == 0x02 && scanRecord[start + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int i = 0; i < 16; i++) {
					if (i == 4 || i == 6 || i == 8 || i == 10) uuid.append('-');
					uuid.append(String.format("%02x", scanRecord[start + 4 + i] & 0xff));
				}
				int major = ((scanRecord[start + 20] & 0xff) << 8) | (scanRecord[start + 21] & 0xff);
				int minor = ((scanRecord[start + 22] & 0xff) << 8) | (scanRecord[start + 23] & 0xff);
				return new IBeacon(uuid.toString(), major, minor, scanRecord[start + 24], rssi);
			}
			pos += length + 1;
		}
		return null;
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getTxPower() {
		return txPower;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	/**
	 * Estimated distance in metres by the log-distance path-loss model (free space, exponent 2):
	 * the TX power is the RSSI at 1 m. -1 when no RSSI was measured.
	 */
	public double getAccuracy() {
		if (rssi == 0) return -1.0;
		return Math.pow(10.0, (txPower - rssi) / 20.0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(proximityUuid);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeInt(txPower);
		dest.writeInt(rssi);
	}

	public static final Parcelable.Creator<IBeacon> CREATOR = new Parcelable.Creator<IBeacon>() {

		@Override
		public IBeacon createFromParcel(Parcel in) {
			return new IBeacon(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
		}

		@Override
		public IBeacon[] newArray(int size) {
			return new IBeacon[size];
		}
	};
}
