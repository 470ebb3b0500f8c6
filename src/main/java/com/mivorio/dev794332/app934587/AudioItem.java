/*
 * Describes one playlist track and carries it between components as a Parcelable. Two items are
 * the same track by URL and title through matches and equal, not by object identity. isRemote and
 * isAsset decide where AudioService reads the track from. writeToParcel and createFromParcel must
 * keep the seven fields in the same order.
 */
package com.mivorio.dev794332.app934587;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: an asset file under the playlist's folder, or a remote URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in a section's track_types array ("audio", "live", "playlist").
     * A "playlist" entry is a remote M3U list that PlaylistBuilder expands into its tracks.
     */
    public enum TrackType {
        AUDIO, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** An empty or missing name is a plain AUDIO track. */
        public static TrackType of(String name) {
            // Upper-casing with Locale.US keeps the result independent of the device language,
            // e.g. "live" gives LIVE. An unknown name makes valueOf throw
            // IllegalArgumentException.
            return TextUtils.isEmpty(name) ? AUDIO : valueOf(name.toUpperCase(Locale.US));
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A stand-in that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    public static boolean equal(AudioItem a, AudioItem b) {
        // Two nulls are equal by the identity check. A null a with a non-null b is not equal, and
        // a non-null a with a null b fails inside matches.
        return a == b || (a != null && a.matches(b));
    }

    /** The same track: same non-empty URL and same title. */
    public boolean matches(AudioItem other) {
        // An empty URL never matches, so two empty() items are the same track only if they are one
        // object. Titles compare null-safely, so two null titles match.
        return other != null && !TextUtils.isEmpty(url) && url.equals(other.url) && TextUtils.equals(title, other.title);
    }

    public boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** A bare file name, found under the playlist's folder in the app's assets. */
    public boolean isAsset() {
        // Any colon (a scheme) or a leading slash (an absolute path) rules a URL out: "a.mp3" and
        // "sub/a.mp3" are assets, but "file:a.mp3" and "/sdcard/a.mp3" are not.
        return !TextUtils.isEmpty(url) && url.indexOf(':') < 0 && !url.startsWith("/");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // trackType must be set before parcelling, because its name is written here.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is passed as null here and set last, because writeToParcel puts it after
            // album, artist and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
