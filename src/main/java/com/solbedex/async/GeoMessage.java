/*
 * Holds one message tied to a place and a micronode, which Gson fills from the JSON names given in
 * @SerializedName. It can also travel in an Intent as a Parcelable or through Java serialization.
 * A Parcel holds no field names, so writeToParcel and the Parcel constructor must handle the same
 * fields in the same order with matching calls.
 */
package com.solbedex.async;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GeoMessage implements Parcelable, Serializable {
	/**
	 * Fixed so that serialization does not derive an ID from the class shape; changing it makes
	 * previously serialized objects unreadable.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	public int id;

	@SerializedName("title")
	public String title;

	@SerializedName("siteURL")
	public String siteURL;

	@SerializedName("message")
	public String message;

	@SerializedName("imageURL")
	public String imageURL;

	/**
	 * Coordinates stay strings exactly as the JSON gives them; nothing here parses them as
	 * numbers.
	 */
	@SerializedName("latitude")
	public String latitude;

	@SerializedName("longitude")
	public String longitude;
	
	@SerializedName("micronodeName")
	public String micronodeName;
	
	/**
	 * Boxed so that a value missing from the JSON stays null instead of 0.
	 */
	@SerializedName("micronodeProximity")
	public Integer micronodeProximity;

	public GeoMessage(Parcel source) {
		id = source.readInt();
		title = source.readString();
		siteURL = source.readString();
		message = source.readString();
		imageURL = source.readString();
		latitude = source.readString();
		longitude = source.readString();
		micronodeName = source.readString();
		// Read as writeValue wrote it, so a null proximity stays null.
		micronodeProximity = (Integer) source.readValue(Integer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the Parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(title);
		dest.writeString(siteURL);
		dest.writeString(message);
		dest.writeString(imageURL);
		dest.writeString(latitude);
		dest.writeString(longitude);
		// always written so the reading constructor stays aligned
		dest.writeString(micronodeName);
		dest.writeValue(micronodeProximity);
	}

	/**
	 * Android finds this through the public static field named CREATOR to rebuild the object from
	 * a Parcel.
	 */
	public static final Parcelable.Creator<GeoMessage> CREATOR = new Parcelable.Creator<GeoMessage>() {

		@Override
		public GeoMessage createFromParcel(Parcel in) {
			return new GeoMessage(in);
		}

		@Override
		public GeoMessage[] newArray(int size) {
			return new GeoMessage[size];
		}

	};
}
