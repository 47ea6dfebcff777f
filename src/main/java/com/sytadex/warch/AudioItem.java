package com.sytadex.warch;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset's file name (relative to the playlist's folder),
 * a file path, or a URL. Parcelable, since it travels in intents and saved instance state.
 */
public class AudioItem implements Parcelable {
	private final String uri;
	private final String title;
	private final String description;
	private final TrackType trackType;
	private String artist;
	private String album;
	private String year;

	public AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	// Items are the same track when their uri, title and type match.
	static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && a.trackType == b.trackType
				&& equal(a.uri, b.uri) && equal(a.title, b.title);
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public TrackType getTrackType() {
		return trackType;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getYear() {
		return year;
	}

	// Filled from the metadata read for the track info dialog.
	void setDetails(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	// Streams of whole files can be downloaded to the cache; live streams never end.
	public boolean isCacheable() {
		return trackType == TrackType.STREAM;
	}

	// The URL of a stream is shown beside its title.
	public boolean hasStreamUrl() {
		return trackType == TrackType.STREAM || trackType == TrackType.LIVE_STREAM;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.setDetails(in.readString(), in.readString(), in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
