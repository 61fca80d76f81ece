package com.garlenix.abdurrahmanalussi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, since it travels as an extra in the player's broadcasts.
 */
public class AudioItem implements Parcelable
{
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    /** An RSS date string. */
    public String pubDate;
    public String trackType;
    /** In seconds. */
    public int duration;
    /** Set by AudioService: the item it plays or has paused. */
    boolean active;
    /** Set by AudioService: the item it prepares. */
    boolean loading;

    public AudioItem()
    {
    }

    private AudioItem(final Parcel in)
    {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        pubDate = in.readString();
        trackType = in.readString();
        duration = in.readInt();
        active = in.readInt() != 0;
        loading = in.readInt() != 0;
    }

    /** True for an http or https uri. */
    public boolean isDownloadable()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a file or resource uri, or a plain path. */
    public boolean isLocal()
    {
        return uri != null && (uri.startsWith("file:") || uri.startsWith("android.resource:") || uri.startsWith("/"));
    }

    public boolean isActive()
    {
        return active;
    }

    public boolean isLoading()
    {
        return loading;
    }

    /** True when other is an item with the same uri. */
    public boolean isSameAs(final AudioItem other)
    {
        return other != null && TextUtils.equals(uri, other.uri);
    }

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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(pubDate);
        out.writeString(trackType);
        out.writeInt(duration);
        out.writeInt(active ? 1 : 0);
        out.writeInt(loading ? 1 : 0);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
}
