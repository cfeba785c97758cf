package com.zaldebex.ahmed.alagamy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is an asset path (relative to the playlist folder) when it
 * has no scheme, or an http(s) or other URI.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of entry the track type arrays name: a plain file, a live stream and a list
	 * (an .m3u that the playlist manager expands into its tracks).
	 */
	public enum Type
	{
		FILE("file"), LIVE_STREAM("live"), LIST("list");

		final String typeName;

		Type(final String typeName)
		{
			this.typeName = typeName;
		}

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		} // isLiveStream()

		/**
		 * A blank or unknown name gives defaultType.
		 */
		static Type fromName(final String name, final Type defaultType)
		{
			if (name != null)
				for (Type type : values())
					if (type.typeName.equalsIgnoreCase(name.trim()))
						return type;
			return defaultType;
		} // fromName()
	} // enum Type

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	String uri;
	String title;
	String description;
	Type type;
	String artist;
	String album;
	String year;

	AudioItem(final String uri, final String title, final String description, final Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	static AudioItem empty()
	{
		return EMPTY;
	} // empty()

	/**
	 * An item without a scheme is a file in the app's assets.
	 */
	boolean isAsset()
	{
		return uri != null && uri.length() > 0 && schemeOf(uri) == null;
	} // isAsset()

	/**
	 * Only http and https items can be fetched to the device.
	 */
	boolean isDownloadable()
	{
		final String scheme = schemeOf(uri);
		return "http".equals(scheme) || "https".equals(scheme);
	} // isDownloadable()

	/**
	 * An address that others can open too, so it goes into shared text.
	 */
	boolean hasShareableUri()
	{
		return isDownloadable();
	} // hasShareableUri()

	/**
	 * Two items are the same track when their normalized URIs match, whatever their titles.
	 */
	static boolean isSame(final AudioItem a, final AudioItem b)
	{
		if (a == null || b == null || a.uri == null || b.uri == null)
			return a == b;
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	} // isSame()

	/**
	 * Trims the URI and drops a trailing slash, so "http://h/a/ " and "http://h/a" compare equal.
	 */
	static String normalizeUri(final String uri)
	{
		String ret = uri == null ? "" : uri.trim();
		while (ret.endsWith("/"))
			ret = ret.substring(0, ret.length() - 1);
		return ret;
	} // normalizeUri()

	private static String schemeOf(final String uri)
	{
		if (uri == null)
			return null;
		final int colon = uri.indexOf("://");
		return colon > 0 ? uri.substring(0, colon).toLowerCase(Locale.US) : null;
	} // schemeOf()

	@Override
	public boolean equals(final Object o)
	{
		if (!(o instanceof AudioItem))
			return false;
		final AudioItem other = (AudioItem) o;
		return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
				&& ObjectUtils.areEqual(description, other.description) && type == other.type;
	} // equals()

	@Override
	public int hashCode()
	{
		return uri == null ? 0 : uri.hashCode();
	} // hashCode()

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	} // writeToParcel()

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(final Parcel in)
		{
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size)
		{
			return new AudioItem[size];
		}
	};
} // class AudioItem
