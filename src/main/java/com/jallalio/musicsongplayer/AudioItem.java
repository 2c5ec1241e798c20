package com.jallalio.musicsongplayer;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name under the playlist's folder, a file path or a
 * web address, as its type says.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry in a screen's track arrays, named there in lower case. */
    public enum TrackType {
        ASSET, FILE, REMOTE, STREAM, PODCAST;

        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        /** A live stream has no end, so it is never downloaded to the cache. */
        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that stands for no track: it is the same as no item of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A live stream, whose address is shown and shared with its title. */
    public boolean isStream() {
        return type.isLiveStream();
    }

    /** A track on the web, which the cache can keep a copy of. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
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
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
