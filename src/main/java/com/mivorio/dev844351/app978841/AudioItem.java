package com.mivorio.dev844351.app978841;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset path or a URL), its texts and its type.
 */
public class AudioItem implements Parcelable {
    /**
     * The type given by a page's track types array ("asset", "remote" or "stream").
     */
    public enum TrackType {
        /**
         * Each constant's name is what parse() matches and what a parcel stores, so renaming one
         * changes both.
         */
        ASSET, REMOTE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** Unknown names count as a remote file. */
        static TrackType parse(String name) {
            for (TrackType type : values()) {
                // equalsIgnoreCase is false for a null name, so a missing type also ends as
                // REMOTE.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no item" sentinel: it has no uri, so it is the same item as none. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", null);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls or the same object match; otherwise only equal non-null uris do, so two items
        // without a uri never match.
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isSameItem(AudioItem other) {
        // Identity rests on the uri alone; texts and type are ignored.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is on the network (a remote file or a live stream). */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** Only whole remote files can be downloaded; a live stream has no end. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes must match the reads in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf needs the exact constant name written by writeToParcel; a null type reads
            // back as null.
            item.type = type != null ? TrackType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
