/*
 * Carries one channel's stream, name, url, icon URL and HD flag, plus an icon Bitmap that is set
 * after loading; writeToParcel and CREATOR turn the five plain fields into a Parcel and back.
 */
package net.telronix.altynasyr.android.MobileTV;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One channel of channel_list.json. It is handed to PlayerActivity as a Parcelable; the icon
 * bitmap stays behind, as the player does not show it.
 */
public class ChannelInfo implements Parcelable {
	private final String stream;
	private final String name;
	private final String url;
	private final String iconURL;
	private final boolean hd;
	private Bitmap bitmap;

	public ChannelInfo(String stream, String name, String url, String iconURL, boolean hd) {
		this.stream = stream;
		this.name = name;
		this.url = url;
		this.iconURL = iconURL;
		this.hd = hd;
	}

	/**
	 * The strings and flag are copied, and the copy shares the same Bitmap reference, so an icon
	 * loaded earlier stays with the channel.
	 */
	public ChannelInfo(ChannelInfo other) {
		this(other.stream, other.name, other.url, other.iconURL, other.hd);
		this.bitmap = other.bitmap;
	}

	public String getStream() { return stream; }
	public String getName() { return name; }
	public String getURL() { return url; }
	public String getIconURL() { return iconURL; }
	public Bitmap getBitmap() { return bitmap; }
	public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Values go out in exactly the order createFromParcel reads them back, so changing one
		// side alone shifts every later field.
		out.writeString(stream);
		out.writeString(name);
		out.writeString(url);
		out.writeString(iconURL);
		out.writeInt(hd ? 1 : 0);
	}

	public static final Parcelable.Creator<ChannelInfo> CREATOR = new Parcelable.Creator<ChannelInfo>() {
		public ChannelInfo createFromParcel(Parcel in) {
			return new ChannelInfo(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() == 1);
		}

		public ChannelInfo[] newArray(int size) {
			return new ChannelInfo[size];
		}
	};
}
