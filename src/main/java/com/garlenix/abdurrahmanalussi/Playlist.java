package com.garlenix.abdurrahmanalussi;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current index, as the playlist manager loads, expands and
 * saves it.
 */
public class Playlist
{
    public String id;
    public String fileName;
    public String title;
    public String description;
    public String trackType;
    public String folder;
    /** The activity class this playlist belongs to; never null. */
    public String className = "";
    /** Part of that class name, matched with contains; never null. */
    public String classNameFragment = "";
    /** Kept by AudioService for the playlist it plays. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    private Playlist()
    {
    }

    /**
     * Builds the playlist that the store holds, after load.
     */
    public Playlist(final PlaylistStore store, final Context context)
    {
        Playlist source = store.playlist;
        id = source.id;
        fileName = source.fileName;
        title = source.title;
        description = source.description;
        trackType = source.trackType;
        folder = source.folder;
        className = source.className;
        classNameFragment = source.classNameFragment;
        items.addAll(source.items);
    }

    public int size()
    {
        return items.size();
    }

    /** Returns null when index lies outside the list. */
    public AudioItem getItem(final int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(final int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Returns -1 when no item is current. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(final int index)
    {
        currentIndex = index;
    }

    /** Returns null when no item is current. */
    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** True when other is a playlist with the same id. */
    public boolean matches(final Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id);
    }

    public void add(final AudioItem item)
    {
        items.add(item);
    }

    /**
     * Reads a playlist from a private app file and writes one to a stream. The file holds the
     * time of writing, the playlist's fields and its items; null strings are written as "".
     */
    public static class PlaylistStore
    {
        enum StoreState
        {
            LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
        }

        /** Set from other threads to cancel, hence volatile. */
        volatile StoreState state;
        /** When the playlist was written, in milliseconds since the epoch. */
        long timestamp;
        private final Playlist playlist;

        public PlaylistStore()
        {
            this(new Playlist());
        }

        public PlaylistStore(final Playlist playlist)
        {
            this.playlist = playlist;
        }

        boolean isCancelled()
        {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads the private file fileName. Throws FileNotFoundException when it is absent and
         * IOException when it cannot be read; either leaves the state FAILED. A store cancelled
         * while loading stays CANCELLED.
         */
        void load(final Context context, final String fileName) throws IOException
        {
            state = StoreState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
            {
                timestamp = in.readLong();
                playlist.id = in.readUTF();
                playlist.fileName = in.readUTF();
                playlist.title = in.readUTF();
                playlist.description = in.readUTF();
                playlist.trackType = in.readUTF();
                playlist.folder = in.readUTF();
                playlist.className = in.readUTF();
                playlist.classNameFragment = in.readUTF();
                for (int count = in.readInt(); count > 0; count--)
                {
                    AudioItem item = new AudioItem();
                    item.uri = in.readUTF();
                    item.title = in.readUTF();
                    item.description = in.readUTF();
                    item.artist = in.readUTF();
                    item.album = in.readUTF();
                    item.pubDate = in.readUTF();
                    item.trackType = in.readUTF();
                    item.duration = in.readInt();
                    playlist.items.add(item);
                }
            }
            catch (IOException e)
            {
                state = StoreState.FAILED;
                throw e;
            }
            if (state != StoreState.CANCELLED)
            {
                state = StoreState.LOADED;
            }
        }

        /**
         * Writes the playlist with the current time as its timestamp. The caller sets the state
         * and closes the stream.
         */
        void write(final DataOutputStream out) throws IOException
        {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.fileName);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            writeString(out, playlist.trackType);
            writeString(out, playlist.folder);
            writeString(out, playlist.className);
            writeString(out, playlist.classNameFragment);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items)
            {
                writeString(out, item.uri);
                writeString(out, item.title);
                writeString(out, item.description);
                writeString(out, item.artist);
                writeString(out, item.album);
                writeString(out, item.pubDate);
                writeString(out, item.trackType);
                out.writeInt(item.duration);
            }
        }

        private static void writeString(final DataOutputStream out, final String value) throws IOException
        {
            out.writeUTF(value == null ? "" : value);
        }
    }

    /**
     * Builds a playlist from parallel string arrays, one item per index. The fields title,
     * description, trackType and folder hold the playlist's own title, description, track type
     * and folder. A cancel stops the expansion before the next item.
     */
    public static class PlaylistExpander
    {
        enum ExpanderState
        {
            NEW, RUNNING, DONE, CANCELLED
        }

        /** Set from other threads to cancel, hence volatile. */
        volatile ExpanderState state = ExpanderState.NEW;
        String title;
        String description;
        String trackType;
        String folder;
        private final String id;
        private final String fileName;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(final String id, final String fileName)
        {
            this.id = id;
            this.fileName = fileName;
        }

        void cancel()
        {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Adds an item for each index of files, with the uri, title, description and track type
         * at that index of the four arrays.
         */
        PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes)
        {
            if (!isCancelled())
            {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                items.add(item);
            }
            if (!isCancelled())
            {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /** The new playlist; its classNameFragment is its id. */
        Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.fileName = fileName;
            playlist.title = title;
            playlist.description = description;
            playlist.trackType = trackType;
            playlist.folder = folder;
            playlist.classNameFragment = id;
            playlist.items.addAll(items);
            return playlist;
        }
    }
}
