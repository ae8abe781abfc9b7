/*
 * A value object for one track, passed between components as a Parcelable. Equality compares the
 * uri, title, description and type; artist, album and year travel in the parcel but take no part
 * in equality. AudioCacheMap.newFileName uses getBaseUri to strip the query and fragment from a
 * cache key.
 */
package com.calrovio.minionringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for an asset,
 * a path for a file, or a web address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /** The kind of track, as the track types array names it (asset, file, url, live_stream). */
    public enum TrackType
    {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        /** An unknown or missing name reads as ASSET, the kind of the app's own tracks. */
        public static TrackType fromName(String name)
        {
            for (TrackType type : values())
            {
                // Matching ignores case, so "live_stream" from the track types array maps to
                // LIVE_STREAM; a null name matches nothing and gives ASSET.
                if (type.name().equalsIgnoreCase(name))
                    return type;
            }
            return ASSET;
        }
    }

    /**
     * The empty item has a null uri, so hasWebLink and isDownloadable are false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    public boolean hasWebLink()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Only a track on the web can be fetched into the cache. */
    public boolean isDownloadable()
    {
        return hasWebLink();
    }

    /** The uri without its query or fragment: "http://a/b.mp3?x=1" gives "http://a/b.mp3". */
    public static String getBaseUri(String uri)
    {
        if (uri == null)
            return null;
        int end = uri.length();
        int query = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        if (query >= 0)
            end = query;
        if (fragment >= 0 && fragment < end)
            end = fragment;
        return uri.substring(0, end);
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        // Items that are equal by equals have equal uris, so hashing the uri alone keeps the
        // equals and hashCode contract.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type travels by its name. createFromParcel reads the fields back in this same order,
        // so the two methods must be changed together.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A null type written above reads back as ASSET through fromName, not as null.
            item.type = TrackType.fromName(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
