/*
 * Holds one title's catalog data, built either from a JSON object sent by the web layer or from a
 * Parcel when passed between Android components. The JSON constructor also opens a BookSession
 * when an openbook path is present; the parcel path never does. toJson writes back only the
 * catalog fields, while writeToParcel also carries active, readingProgress and the two dates.
 */
package com.brivavan.mobile.android.nautilus.data;

import app.reading.BookSession;

import app.bridge.BitmapLoader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.json.JSONObject;

public class TitleMetadata implements Parcelable {

	public String titleId;
	public String title;
	public String creator;
	public String format;
	public String coverUrl = null;
	public long duration;
	public boolean sample;
	public boolean active;

	public String openbookPath;
	public String openPath;

	/**
	 * Dates stay null unless the source gave a positive millisecond time.
	 */
	public Date expireDate = null;  
	public Date accessDate = null;
	public double readingProgress = 0;
	/**
	 * A copy rebuilt from a Parcel always has this null, even when openbookPath is set, because
	 * only the JSON constructor creates it.
	 */
	public BookSession openBook; // not written to the parcel

	public TitleMetadata(JSONObject jTitle) {
		// With null input every field keeps its default, so titleId and the rest stay null.
		if (jTitle == null)
			return;

		titleId = jTitle.optString("id", "active-title"); //default id
		title = jTitle.optString("title");
		creator = jTitle.optString("creator");
		format = jTitle.optString("format");
		coverUrl = jTitle.optString("cover");
		// Read as an int, then widened to the long field.
		duration = jTitle.optInt("duration"); //audiobooks  
		sample = jTitle.optBoolean("sample", false);
		active = jTitle.optBoolean("active", false);

		readingProgress = jTitle.optDouble("readingProgress", 0.0);

		// Times are epoch milliseconds; 0 or a missing key means no date, so an access time of
		// 1700000000000 becomes that Date and 0 leaves accessDate null.
		long accessTime = jTitle.optLong("accessTime", 0);
		if (accessTime > 0) {
		    accessDate = new Date();
		    accessDate.setTime(accessTime);
		}

		long expireTime = jTitle.optLong("expireTime", 0);
		if (expireTime > 0) {
		    expireDate = new Date();
		    expireDate.setTime(expireTime);
		}

		// Paths are nested under "paths"; without that object both path fields stay null.
		JSONObject paths = jTitle.optJSONObject("paths");
		if (paths != null) {
			openPath = paths.optString("open");
			openbookPath = paths.optString("openbook");
		}

		// optString yields an empty string for a missing key, so the emptiness test is what
		// decides whether a session is opened.
		if (openbookPath != null && !openbookPath.isEmpty()) {
			openBook = new BookSession(openbookPath);
		}
	}

	public Uri getCoverUri() {
		return BitmapLoader.buildResourceUri(coverUrl);
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	/**
	 * Omits active, readingProgress and both dates, so a title passed through toJson and back into
	 * the JSON constructor comes back with those at their defaults.
	 */
	public JSONObject toJson() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.accumulate("id", titleId);
			json.accumulate("title", title);
			json.accumulate("creator", creator);
			json.accumulate("format", format);
			json.accumulate("cover", coverUrl);
			json.accumulate("duration", duration);
			json.accumulate("sample", sample);	
			JSONObject paths = new JSONObject();
			paths.accumulate("openbook", openbookPath);
			paths.accumulate("open", openPath);
			json.accumulate("paths", paths);
		} catch (Throwable t) {
		}
		return json;
	}

	public String toString() {
		JSONObject json = toJson();
		return (json != null) ? json.toString() : null;
	}

	public boolean isAudiobook() {
		return (format != null) && format.equalsIgnoreCase("audiobook");
	}

	private Bitmap coverBitmap = null;  
	public void setCoverBitmap(Bitmap bitmap) {
	    coverBitmap = bitmap;
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; booleans travel as 1 or
	 * 0 and dates as milliseconds, with 0 read back as null.
	 */
	protected TitleMetadata(Parcel in) {
		titleId = in.readString();
		title = in.readString();
		creator = in.readString();
		format = in.readString();
		coverUrl = in.readString();
		duration = in.readLong();
		sample = in.readInt() == 1;
		openbookPath = in.readString();
		openPath = in.readString();
		active = in.readInt() == 1;
		readingProgress = in.readDouble();
		long accessTime = in.readLong();
		accessDate = accessTime > 0 ? new Date(accessTime) : null;
		long expireTime = in.readLong();
		expireDate = expireTime > 0 ? new Date(expireTime) : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this order has to be mirrored in the Parcel constructor above.
		dest.writeString(titleId);
		dest.writeString(title);
		dest.writeString(creator);
		dest.writeString(format);
		dest.writeString(coverUrl);
		dest.writeLong(duration);
		dest.writeInt(sample ? 1 : 0);
		dest.writeString(openbookPath);
		dest.writeString(openPath);
		dest.writeInt(active ? 1 : 0);
		dest.writeDouble(readingProgress);
		dest.writeLong(accessDate != null ? accessDate.getTime() : 0);
		dest.writeLong(expireDate != null ? expireDate.getTime() : 0);
	}

	@SuppressWarnings("unused")
	public static final Parcelable.Creator<TitleMetadata> CREATOR = new Parcelable.Creator<TitleMetadata>() {
		@Override
		public TitleMetadata createFromParcel(Parcel in) {
			return new TitleMetadata(in);
		}

		@Override
		public TitleMetadata[] newArray(int size) {
			return new TitleMetadata[size];
		}
	};
}
